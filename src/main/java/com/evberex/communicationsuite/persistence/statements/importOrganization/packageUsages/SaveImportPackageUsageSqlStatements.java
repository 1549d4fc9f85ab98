/*
 * Holds only string constants, each a piece of one SQL Server batch, and none of them runs alone.
 * DECLARES and SETS must come first, since every other piece reads the variables they declare and
 * fill, and the caller binds the named parameters :importId and :userId in SETS. PERMISSION_CHECK
 * opens an IF ... BEGIN block and declares @resultTable, and END closes that block and adds the
 * else branches, so pieces placed between those two run only when the guard passes. The pieces
 * work on the import's pending rows, those with IMPORTSTATUS = 1 and the given IMPORTID.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.packageUsages;

/**
 * SQL fragments that are put together to move an imported package usage batch
 * from TemporaryCurrentUsage into CurrentUsage and the related line tables.
 */
public class SaveImportPackageUsageSqlStatements {

    /**
     * Declares every batch-level variable the other pieces share. T-SQL variables live for the
     * whole batch and cannot be declared twice in it, so this piece must appear exactly once and
     * before SETS.
     */
    public static final String DECLARES = " DECLARE @IMPORTROWID BIGINT,  @IMPORTID BIGINT,  @MOD bigint,  @INDEXCOLUMN bigint,  @UPDATERUSERID bigint,  @JOBID bigint, @companyId bigint, @date datetime, @lastBillDate datetime,  @firstInBillPeriodImportDate datetime, @isFirstInBillPeriod bit,  @billDay int, @billDate datetime ";
    public static final String SETS =
            " SET @IMPORTID = :importId " +
            "SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            "SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            "SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            "set @companyId = (select top 1 COMPANYID from " +
            "(select COMPANYID, count(COMPANYID) count from TemporaryCurrentUsage where IMPORTSTATUS = 1 " +
            "AND IMPORTID=@IMPORTID group by COMPANYID) a order by count desc) " +
            "set @date = (select top 1 DATEFORMATTED from TemporaryCurrentUsage where IMPORTSTATUS = 1 " +
            "AND IMPORTID=@IMPORTID and DATEFORMATTED is not null) " +
            "set @lastBillDate = (select top 1 BILLDATE from Lines where COMPANYID=@companyId order by BILLDATE desc) " +
            "set @lastBillDate = case when @lastBillDate < @date " +
            "and DAY(@lastBillDate) <= DAY(@date) " +
            "and MONTH(@lastBillDate) <> MONTH(@date) " +
            "then DATEADD(MONTH, DATEDIFF(MONTH, @lastBillDate, @date), @lastBillDate)" +
            " else @lastBillDate end " +
            "if @lastBillDate is not null " +
            "     begin " +
            "        set @firstInBillPeriodImportDate = (select top 1 DATE from CurrentUsage " +
            "where DATE is not null " +
            "and DATE >= @lastBillDate " +
            "and COMPANYID = @companyId " +
            "order by DATE asc) " +
            "        if @firstInBillPeriodImportDate is null " +
            "             begin " +
            "                 set @firstInBillPeriodImportDate = @date " +
            "             end " +
            "     end " +
            "else " +
            "begin " +
            "     set @firstInBillPeriodImportDate = @date " +
            "end " +
            " set @isFirstInBillPeriod = case when datediff(dd, @firstInBillPeriodImportDate, @date) <= 0 " +
            "and datediff(dd, @lastBillDate, @firstInBillPeriodImportDate) >= 0 " +
            "then 1 else 0 end " +
            " SET @billDay = (select TCELLBILLDAY from Company where COMPANYID=@companyId) " +
            " SET @billDate = IIF(DAY(@date) >= @billDay, DATEFROMPARTS(YEAR(@date), MONTH(@date), @billDay), " +
            "                                 DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @date)), MONTH(DATEADD(MONTH, -1, @date)), " +
            "                                               IIF(@billDay > DAY(EOMONTH(@date, -1)), DAY(EOMONTH(@date, -1)), @billDay))) " +
            " SET @UPDATERUSERID = :userId ";
    /**
     * Turns a number into a placeholder when its pending rows hold exactly one row with LEFTAMOUNT
     * '-' and a missing left amount or percent. Every pending row of that number, not only the '-'
     * row, then gets package '-' and zeros. A number with two such rows is left as it is. The
     * zeros fill the formatted left columns, so these rows pass the not-null filter of
     * INSERT_CURRENT_USAGE, and LAST_USED_PACKAGE later finds them by the same '-' and zero
     * values. The COLLATE makes the '-' test case- and accent-insensitive.
     */
    public static final String UPDATE_IN_USAGE_PACKAGES_WITH_NO_DEFINITION = " UPDATE tcu SET PACKAGENAME = '-', TYPE = 0, USEDAMOUNTFORMATTED = 0, LEFTAMOUNTFORMATTED = 0, LEFTPERCENTFORMATTED = 0, TARIFFDETAILID = 0 FROM TemporaryCurrentUsage tcu WHERE GSMNO IN " +
                                                                            "  (SELECT GSMNO " +
                                                                            "   FROM (SELECT GSMNO, COUNT(GSMNO) GSMNOCOUNT " +
                                                                            "         FROM TemporaryCurrentUsage t1 " +
                                                                            "         WHERE (LEFTAMOUNTFORMATTED IS NULL OR LEFTPERCENTFORMATTED IS NULL) " +
                                                                            "           AND LEFTAMOUNT COLLATE Latin1_General_CI_AI = '-' " +
                                                                            "           AND IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID " +
                                                                            "         GROUP BY GSMNO) A " +
                                                                            "   WHERE GSMNOCOUNT = 1) AND IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID ";
    public static final String DELETE_OLD_RECORDS = " delete from CurrentUsage where DATE < dateadd(dd, -62, @date) and COMPANYID = @companyId ";
    public static final String PERMISSION_CHECK =
            " DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +
                    " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
                    " and  (not exists(select * from CurrentUsage where COMPANYID=@companyId) or datediff(dd, (select top 1 DATE from CurrentUsage where COMPANYID=@companyId order by DATE desc), @date) >= 0) " +
                    "BEGIN " +
                    "  ";
    public static final String DELETE_MOST_RECENT_UPLOAD_IF_EXISTS =
        " if exists(select * from CurrentUsage where COMPANYID=@companyId) and datediff(dd, (select top 1 DATE from CurrentUsage where COMPANYID=@companyId order by DATE desc), @date) = 0 " +
            "  begin " +
            "       delete from CurrentUsage where COMPANYID in (@companyId) and DATE = @date " +
            "       delete from CurrentTariffs where COMPANYID in (@companyId) and DATE = @date " +
            "   end ";
    /**
     * Finds imported numbers whose Telnumbers entry of type 3 sits on a site of another company,
     * or on a site whose STATUS is null or not 1. A number is matched by joining area code and
     * TELNO, with TELNO left-padded with zeros to seven digits when it is shorter and the country
     * code is 90: area code 123 with TELNO 45 gives 1230000045. The temp table is filled before
     * TYPE becomes -1, because both queries need TYPE 3. The pending rows of these numbers get
     * USERID 0. The if branch is chosen once for the whole set: when any number is in AllGSMLines,
     * only those are archived, logged with their LASTSEEN and removed; otherwise every number is
     * logged with the import date.
     */
    public static final String TERMINATE_TEL_NUMBER_MISMATCHED_COMPANY =
            " IF OBJECT_ID('tempdb..#cMismatchedGSMs') IS NOT NULL " +
                    "    DROP TABLE #cMismatchedGSMs; " +
                    " CREATE TABLE #cMismatchedGSMs ( " +
                    "    GSMNO       BIGINT, " +
                    "    DATE        DATE " +
                    "); " +
                    " insert into #cMismatchedGSMs " +
                    "select tcu.GSMNO, DATEFORMATTED " +
                    "from " +
                    "    (SELECT DISTINCT GSMNO, COMPANYID, USERID, DATEFORMATTED " +
                    "     FROM TemporaryCurrentUsage tc " +
                    "     WHERE IMPORTSTATUS = 1 AND (LEFTAMOUNTFORMATTED IS NOT NULL AND LEFTPERCENTFORMATTED IS NOT NULL) " +
                    "       AND IMPORTID = @IMPORTID) tcu " +
                    "        JOIN Telnumbers T on tcu.GSMNO =  (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND T.TYPE = 3 " +
                    "        JOIN Sites S on S.SITEID=T.SITEID" +
                    " where tcu.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1 " +
                    " update tel set tel.TYPE = -1" +
                    " from Telnumbers tel " +
                    "join     " +
                    "    (select tcu.*, S.SITEID, T.COMPANYID tcom, T.TELNUMBERSID " +
                    "    from " +
                    "        (SELECT DISTINCT GSMNO, COMPANYID, USERID, DATEFORMATTED " +
                    "         FROM TemporaryCurrentUsage tc " +
                    "         WHERE IMPORTSTATUS = 1 AND (LEFTAMOUNTFORMATTED IS NOT NULL AND LEFTPERCENTFORMATTED IS NOT NULL) " +
                    "           AND IMPORTID = @IMPORTID) tcu " +
                    "            JOIN Telnumbers T on tcu.GSMNO =  (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND T.TYPE = 3 " +
                    "            JOIN Sites S on S.SITEID=T.SITEID " +
                    "     where tcu.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1) differentCompany " +
                    "on differentCompany.TELNUMBERSID=tel.TELNUMBERSID " +
                    " update TemporaryCurrentUsage set USERID=0 where IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID" +
                    " AND GSMNO in (select GSMNO from #cMismatchedGSMs) " +
                    " if exists(select * from AllGSMLines a join #cMismatchedGSMs mm on a.GSMNO=mm.GSMNO) " +
                    "    begin " +
                    "        insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                    LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                    PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                    "        select a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                PERMINENTTARIFFS, NOTES, mm.DATE " +
                    "        from AllGSMLines a with (nolock) " +
                    "        join #cMismatchedGSMs mm on a.GSMNO=mm.GSMNO " +
                    "        " +
                    "        insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "        select a.GSMNO, a.LASTSEEN, 0, 'terminate', 'bill' " +
                    "        from AllGSMLines a with (nolock) " +
                    "        join #cMismatchedGSMs mm on a.GSMNO=mm.GSMNO " +
                    "        " +
                    "        delete agl " +
                    "        from AllGSMLines agl " +
                    "        join #cMismatchedGSMs mm on agl.GSMNO=mm.GSMNO " +
                    "    end " +
                    " else " +
                    "    begin " +
                    "        insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "        select GSMNO, DATE, 0, 'terminate', 'bill' FROM #cMismatchedGSMs " +
                    "    end ";

    public static final String INSERT_CURRENT_USAGE =
            " INSERT INTO CurrentUsage(GSMNO,COMPANYID,USERID,DATE,PACKAGENAME,TYPE,LEFTAMOUNT,LEFTPERCENT,TARIFFDETAILID, USEDAMOUNT, SCOPE, OFFSETAMOUNT) " +
                    "        select *, " +
                    "               IIF(exists(select * " +
                    "                          from CurrentUsage " +
                    "                          where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME " +
                    "                            and GSMNO = a.GSMNO), " +
                    "                   IIF((select top 1 USEDAMOUNT " +
                    "                        from CurrentUsage " +
                    "                        where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME " +
                    "                          and GSMNO = a.GSMNO " +
                    "                        order by date desc) <= a.USEDAMOUNT, " +
                    "                       IIF(@isFirstInBillPeriod = 1, (select top 1 USEDAMOUNT " +
                    "                                                      from CurrentUsage " +
                    "                                                      where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME " +
                    "                                                        and GSMNO = a.GSMNO " +
                    "                                                      order by date desc), (select top 1 OFFSETAMOUNT " +
                    "                                                                            from CurrentUsage " +
                    "                                                                            where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME " +
                    "                                                                              and GSMNO = a.GSMNO " +
                    "                                                                            order by date desc)), 0), 0)" +
                    "        from (SELECT GSMNO, COMPANYID, USERID, DATEFORMATTED, PACKAGENAME, A.TYPE, LEFTAMOUNTFORMATTED, LEFTPERCENTFORMATTED, IIF(TARIFFDETAILID IS NULL, T.ID, TARIFFDETAILID) AS TARIFFDETAILID, " +
                    "       CASE WHEN USEDAMOUNTFORMATTED IS NULL THEN " +
                    "            CASE WHEN T.ID IS NOT NULL THEN T.VOLUME - A.LEFTAMOUNTFORMATTED " +
                    "            ELSE CASE WHEN A.LEFTPERCENTFORMATTED = 0 THEN 0 ELSE A.LEFTAMOUNTFORMATTED / A.LEFTPERCENTFORMATTED * A.USEDPERCENT END END " +
                    "       ELSE USEDAMOUNTFORMATTED END AS USEDAMOUNT, T.SCOPE " +
                    "      FROM (SELECT DISTINCT GSMNO, COMPANYID, USERID, DATEFORMATTED, PACKAGENAME, TYPE, LEFTAMOUNTFORMATTED, LEFTPERCENTFORMATTED, USEDAMOUNTFORMATTED, 100 - LEFTPERCENTFORMATTED USEDPERCENT, TARIFFDETAILID " +
                    "      FROM TemporaryCurrentUsage " +
                    "      WHERE IMPORTSTATUS = 1 AND (LEFTAMOUNTFORMATTED IS NOT NULL AND LEFTPERCENTFORMATTED IS NOT NULL) " +
                    "        AND IMPORTID = @IMPORTID) A LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM WHERE NOT (DAILYUSAGEITEM IS NOT NULL AND T.TARIFFID IS NULL)) a ";
    public static final String DELETE_OLD_CURRENT_TARIFFS_RECORDS = " DELETE FROM CurrentTariffs WHERE DATE < DATEADD(DD, -62, @date) ";
    public static final String LAST_USED_PACKAGE =
            "DECLARE @today datetime = getdate() " +
                    "DECLARE @startDate datetime = (select top 1 BILLDATE FROM Lines L where L.COMPANYID in (@companyId) order by BILLDATE desc), " +
                    "    @endDate datetime = @date, " +
                    "    @lastFoundDate datetime = isnull((select top 1 DATE from CurrentUsage where COMPANYID in (@companyId) and DATE != @date order by DATE desc), @today); " +
                    "    set @startDate = case when @lastFoundDate is not null and @endDate != @startDate then @lastFoundDate else @startDate end " +
                    " if (@startDate is null and @endDate is not null) or (@startDate > @endDate) " +
                    "    begin " +
                    "        set @startDate = @endDate " +
                    "    end " +
                    " if @startDate is not null and @endDate is not null " +
                    "    begin " +
                    "    update c " +
                    "        set LASTUSED  = (IIF(rn = 1 OR (bills_in_date_order > bills_bigger_than_this AND (lead_bucket_count < bucket_count OR (bucket_count = 1 AND lead_used_amount < A.USEDAMOUNT))), 1, 0)) " +
                    "     from CurrentUsage c " +
                    "    join  " +
                    "          (select *, " +
                    "                  lead (bucket_count) over (PARTITION BY B.GSMNO, B.PACKAGENAME ORDER BY B. DATE, B.USEDAMOUNT) lead_bucket_count, " +
                    "                  lead(B.USEDAMOUNT) over (PARTITION BY B.GSMNO, B.PACKAGENAME ORDER BY B.DATE, B.USEDAMOUNT) lead_used_amount " +
                    "             from (select ID, GSMNO, DATE, PACKAGENAME, USEDAMOUNT, LASTUSED, " +
                    "                          DENSE_RANK() over (PARTITION BY GSMNO, PACKAGENAME ORDER BY DATE DESC) AS rn, " +
                    "                          COUNT(*) over (PARTITION BY GSMNO, DATE, PACKAGENAME)  as bucket_count, " +
                    "                          row_number() over (PARTITION BY GSMNO, DATE, PACKAGENAME ORDER BY USEDAMOUNT) bills_in_date_order, " +
                    "                          (SELECT COUNT(*)  " +
                    "                              FROM CurrentUsage c2  " +
                    "                              WHERE c2.GSMNo = c1.GSMNo  " +
                    "                                AND c2.PackageName = c1.PackageName  " +
                    "                                AND c2.DATE > c1.DATE  " +
                    "                                AND c2.USEDAMOUNT >= c1.USEDAMOUNT  " +
                    "                                AND c2.COMPANYID = @companyId AND c2.DATE between @startDate and @endDate) AS bills_bigger_than_this " +
                    "                     FROM CurrentUsage c1         " +
                    "                     where c1.COMPANYID = @companyId AND c1.DATE between @startDate and @endDate) B) A on c.ID = A.ID " +
                    "     " +
                    "         update CurrentUsage set LASTUSED=0 where PACKAGENAME = '-' and TYPE = 0 and LEFTAMOUNT = 0 and LEFTAMOUNT = 0 and LEFTPERCENT = 0 and " +
                    "                                                                                                                                         TARIFFDETAILID = 0 and DATE between @startDate and @endDate " +
                    "    end " +
                    "  " +
                    " update old set old.LASTUSED = 0 from (select GSMNO, DATE from (select *, row_number() over (partition by GSMNO order by DATE desc) rn from (select distinct ct.GSMNO, ct.DATE " +
                    "    from CurrentTariffs ct " +
                    "    join CurrentUsage cu on cu.GSMNO = ct.GSMNO and cu.COMPANYID = ct.COMPANYID and cu.DATE=@date " +
                    "        where ct.STATUS=255 and ct.DATE >= @billDate and ct.DATE < @date and ct.COMPANYID = @companyId) closedLines) closedLinesDateOrder where rn = 1) closedLinesLatestDate " +
                    "    join CurrentUsage old on old.GSMNO=closedLinesLatestDate.GSMNO and old.DATE=closedLinesLatestDate.DATE " +
                    "    join CurrentUsage new " +
                    "         on new.GSMNO= old.GSMNO and new.PACKAGENAME= old.PACKAGENAME and new.DATE= @date " +
                    "where old.LASTUSED = 1 ";
    /**
     * Keeps the line registry in step with the import, using every pending row whose package
     * matches no tariff detail, or matches one that has a TARIFFID. Known numbers get LASTSEEN set
     * to the import date. New numbers are logged as create before they are inserted, because both
     * steps select numbers not yet in AllGSMLines, and the log step would find none after the
     * insert. Numbers stored under another company are collected in #newRecs and archived to
     * GSMLinesHistory while the old row still exists. They are then logged as Ch.Company, deleted,
     * and inserted again under the imported company, with FIRSTSEEN and LASTSEEN both set to the
     * import date.
     */
    public static final String UPDATE_ALL_GSM_LINES_HISTORY_AND_LOGS =
            " update agl set LASTSEEN=DATEFORMATTED from AllGSMLines agl " +
                    "join (SELECT DISTINCT GSMNO, DATEFORMATTED from (select GSMNO, DATEFORMATTED, PACKAGENAME FROM TemporaryCurrentUsage WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID) A " +
                    "    LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                    "    where DAILYUSAGEITEM is null or T.TARIFFID is not null ) b on b.GSMNO=agl.GSMNO " +
                    " insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "select distinct GSMNO,DATEFORMATTED, 0, 'create', 'currentUsage' from  " +
                    "(select GSMNO, DATEFORMATTED, PACKAGENAME from TemporaryCurrentUsage where IMPORTSTATUS = 1 and IMPORTID = @IMPORTID and GSMNO not in (select GSMNO from AllGSMLines with (nolock))) A " +
                    "    LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                    "where DAILYUSAGEITEM is null or T.TARIFFID is not null " +
                    " insert into AllGSMLines(GSMNO, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN) " +
                    "SELECT DISTINCT GSMNO, (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME='Turkcell'), COMPANYID, USERID, DATEFORMATTED, DATEFORMATTED from " +
                    "(select GSMNO, DATEFORMATTED, PACKAGENAME, COMPANYID, USERID FROM TemporaryCurrentUsage WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID and GSMNO not in (select GSMNO from AllGSMLines with (nolock))) A " +
                    "    LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                    "where DAILYUSAGEITEM is null or T.TARIFFID is not null " +
                    " IF OBJECT_ID('tempdb..#newRecs') IS NOT NULL " +
                    "    DROP TABLE #newRecs; " +
                    " CREATE TABLE #newRecs ( " +
                    "    GSMNO       BIGINT, " +
                    "    COMPANYID   INT, " +
                    "    USERID   INT, " +
                    "    DATEFORMATTED    DATE, " +
                    "    isNew       bit, " +
                    "); " +
                    "insert into #newRecs " +
                    "select distinct b.GSMNO, b.COMPANYID, b.USERID, DATEFORMATTED, 0 as isNew from AllGSMLines a with (nolock) " +
                    "join " +
                    "(SELECT DISTINCT GSMNO, DATEFORMATTED, COMPANYID, USERID from (select GSMNO, DATEFORMATTED, PACKAGENAME, COMPANYID, USERID " +
                    " FROM TemporaryCurrentUsage " +
                    " WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID) A " +
                    "    LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                    " where DAILYUSAGEITEM is null or T.TARIFFID is not null ) b on a.GSMNO=b.GSMNO and a.COMPANYID!=b.COMPANYID " +
                    " insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                    LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                    PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                    "select distinct a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                PERMINENTTARIFFS, NOTES, DATEFORMATTED " +
                    "from AllGSMLines a with (nolock) " +
                    "join (SELECT GSMNO, COMPANYID, DATEFORMATTED FROM #newRecs) b on a.GSMNO=b.GSMNO and a.COMPANYID!=b.COMPANYID " +
                    " insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "select b.GSMNO, DATEFORMATTED, 0, 'Ch.Company', 'currentUsage' from #newRecs b " +
                    " delete from AllGSMLines where GSMNO in (select GSMNO from #newRecs) " +
                    " insert into AllGSMLines(GSMNO, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN) " +
                    "SELECT b.GSMNO, (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME='Turkcell'), b.COMPANYID, b.USERID, DATEFORMATTED, DATEFORMATTED from #newRecs b ";
    public static final String UPDATE_MISSING_LINE_TYPE_FROM_TARIFFS =
            " UPDATE A SET A.LINETYPE = T.LINETYPE " +
                    "FROM AllGSMLines A " +
                    "JOIN CurrentUsage CU ON CU.GSMNO = A.GSMNO " +
                    "JOIN TariffDetails TD ON TD.ID = CU.TARIFFDETAILID " +
                    "JOIN Tariffs T ON T.ID = TD.TARIFFID " +
                    "WHERE A.LINETYPE IS NULL " +
                    "AND T.LINETYPE > 0 " +
                    "AND CU.[DATE] = @date " +
                    "AND CU.COMPANYID = @companyId ";
    public static final String INSERT_CURRENT_TARIFFS = " EXEC [dbo].[ChildUpdateCurrentTariffs] @date = @date, @companyId = @companyId ";
    /**
     * Runs the stored procedure with no arguments, so none of this batch's variables reaches it as
     * a parameter.
     */
    public static final String UPDATE_LINES_TARIFFS = " EXEC [dbo].[UpdateLinesTariffs] ";
    /**
     * Like UPDATE_LINES_TARIFFS, passes nothing from the batch to the procedure.
     */
    public static final String UPDATE_LINES_FROM_ALL_GSM_TABLE = " EXEC [dbo].[UpdateLinesFromAllGSM] ";
    /**
     * Rebuilds four indexes on CurrentTariffs and CurrentUsage, each only when sys.indexes lists
     * it for that table, so a missing index is skipped. Each rebuild has its own TRY with an empty
     * CATCH. A failing rebuild is therefore swallowed, the next one still runs, and no error
     * leaves this piece. FILLFACTOR = 90 leaves a tenth of each leaf page free. ONLINE keeps the
     * table usable during the rebuild. RESUMABLE lets a stopped rebuild sit paused until
     * RESUME_PAUSED_REBUILDS picks it up.
     */
    public static final String REBUILD_INDICES =
            " BEGIN TRY " +
                    "    IF EXISTS ( " +
                    "        SELECT 1 " +
                    "        FROM sys.indexes " +
                    "        WHERE name = 'companyId_gsmNo_date' " +
                    "          AND object_id = OBJECT_ID('dbo.CurrentTariffs') " +
                    "    ) " +
                    "        BEGIN " +
                    "            ALTER INDEX [companyId_gsmNo_date] ON [dbo].[CurrentTariffs] " +
                    "                REBUILD WITH (FILLFACTOR = 90, ONLINE = ON, RESUMABLE = ON); " +
                    "        END " +
                    "END TRY " +
                    "BEGIN CATCH " +
                    "END CATCH; " +
                    " BEGIN TRY " +
                    "    IF EXISTS ( " +
                    "        SELECT 1 " +
                    "        FROM sys.indexes " +
                    "        WHERE name = 'IX_CurrentTariffs_GSMNO_DATE' " +
                    "          AND object_id = OBJECT_ID('dbo.CurrentTariffs') " +
                    "    ) " +
                    "        BEGIN " +
                    "            ALTER INDEX [IX_CurrentTariffs_GSMNO_DATE] ON [dbo].[CurrentTariffs] " +
                    "                REBUILD WITH (FILLFACTOR = 90, ONLINE = ON, RESUMABLE = ON); " +
                    "        END " +
                    "END TRY " +
                    "BEGIN CATCH " +
                    "END CATCH; " +
                    " BEGIN TRY " +
                    "    IF EXISTS ( " +
                    "        SELECT 1 " +
                    "        FROM sys.indexes " +
                    "        WHERE name = 'gsmno_date' " +
                    "          AND object_id = OBJECT_ID('dbo.CurrentUsage') " +
                    "    ) " +
                    "        BEGIN " +
                    "            ALTER INDEX [gsmno_date] ON [dbo].[CurrentUsage] " +
                    "                REBUILD WITH (FILLFACTOR = 90, ONLINE = ON, RESUMABLE = ON); " +
                    "        END " +
                    "END TRY " +
                    "BEGIN CATCH " +
                    "END CATCH; " +
                    " BEGIN TRY " +
                    "    IF EXISTS ( " +
                    "        SELECT 1 " +
                    "        FROM sys.indexes " +
                    "        WHERE name = 'idx_CurrentUsage_TariffDetailID' " +
                    "          AND object_id = OBJECT_ID('dbo.CurrentUsage') " +
                    "    ) " +
                    "        BEGIN " +
                    "            ALTER INDEX [idx_CurrentUsage_TariffDetailID] ON [dbo].[CurrentUsage] " +
                    "                REBUILD WITH (FILLFACTOR = 90, ONLINE = ON, RESUMABLE = ON); " +
                    "        END " +
                    "END TRY " +
                    "BEGIN CATCH " +
                    "END CATCH; ";
    public static final String RESUME_PAUSED_REBUILDS =
            " DECLARE @sql NVARCHAR(MAX) = ''; " +
                    "SELECT @sql += ' BEGIN TRY " +
                    "    ALTER INDEX [' + i.name + '] ON [' + s.name + '].[' + o.name + '] RESUME; " +
                    "END TRY BEGIN CATCH " +
                    "    PRINT ''Resume failed for index ' + QUOTENAME(i.name) + ' on table ' + QUOTENAME(s.name) + '.' + QUOTENAME(o.name) + ': '' + ERROR_MESSAGE(); " +
                    "END CATCH; ' " +
                    "FROM sys.index_resumable_operations r " +
                    "JOIN sys.indexes i ON r.index_id = i.index_id AND r.object_id = i.object_id " +
                    "JOIN sys.objects o ON i.object_id = o.object_id " +
                    "JOIN sys.schemas s ON o.schema_id = s.schema_id " +
                    "WHERE r.state_desc = 'PAUSED'; " +
                    "EXEC sp_executesql @sql; ";
    public static final String END =
            " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END " +
                    "else if exists(select * from CurrentUsage where COMPANYID=@companyId) and datediff(dd, (select top 1 DATE from CurrentUsage where COMPANYID=@companyId order by DATE desc), @date) < 0 " +
                    "    begin " +
                    "        UPDATE TemporaryCurrentUsage " +
                    "        SET IMPORTSTATUS = 2, RESULT = 'not eligible to update.' " +
                    "        WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 " +
                    "        UPDATE ImportHistory SET EXISTINGROWCOUNT=(SELECT COUNT(*) FROM TemporaryCurrentUsage WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 2), INSERTEDROWCOUNT = 0 " +
                    "        WHERE IMPORTID = @IMPORTID " +
                    " " +
                    "        SELECT -2 AS TOTAL, -2 AS resulttype " +
                    "    end " +
                    "ELSE " +
                    "BEGIN " +
                    "SELECT -1 AS TOTAL, -1 AS resulttype  END ";
}
