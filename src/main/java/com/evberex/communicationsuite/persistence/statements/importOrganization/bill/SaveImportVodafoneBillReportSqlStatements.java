/*
 * Builds, as string constants, one SQL Server batch that loads a staged phone bill import into the
 * live billing tables. The fragments share T-SQL variables declared in DECLARES and filled in SETS
 * from the :importId and :userId parameters. They also share the temp table #validImports, which
 * holds one row per billed number, bill date and company. PERMISSION_CHECK opens an IF block that
 * END closes, so the steps between them run only for a recent import with valid rows. Those steps
 * insert lines and bill items, reconcile the line registry, history and logs, refresh abroad days
 * and dashboard caches, and queue follow-up jobs.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.bill;

public class SaveImportVodafoneBillReportSqlStatements {

    public static final String DECLARES =
                    " DECLARE @IMPORTROWID BIGINT,  " +
                                    " @IMPORTID BIGINT,  " +
                                    " @COMPANYID BIGINT,  " +
                                    " @GSMNO NVARCHAR(40),  " +
                                    " @LINETYPE NVARCHAR(400),  " +
                                    " @LEVEL1 NVARCHAR(400),  " +
                                    " @LEVEL3 NVARCHAR(400),  " +
                                    " @COSTASFORMAT FLOAT,  " +
                                    " @BILLASFORMAT DATE,  " +
                                    " @RESULT NVARCHAR(400),  " +
                                    " @MOD bigint, " +
                                    " @INDEXCOLUMN bigint, " +
                                    " @UPDATERUSERID bigint, " +
                                    " @thisBillDate DATE,  " +
                                    " @companyBillDay INT,  " +
                                    " @previousBillDate DATE,  " +
                                    " @JOBID bigint,  " +
                                    " @minImportRowId bigint,  " +
                                    " @isLog bit ";

    public static final String SETS =
    " SET @IMPORTID = :importId " +
            " SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            " SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            " SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            " SET @thisBillDate = (select top 1 BILLASFORMAT from TemporaryVodafoneBillReport " +
            "where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and BILLASFORMAT is not null) " +
            " SET @companyBillDay = (SELECT ISNULL(VFONEBILLDAY, 1) FROM Company WHERE COMPANYID=(select top 1 COMPANYID from TemporaryVodafoneBillReport " +
            "where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and COMPANYID is not null)) " +
            " SET @previousBillDate = (DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @thisBillDate)),"+
            "         MONTH(DATEADD(MONTH, -1, @thisBillDate)), "+
            "         CASE WHEN @companyBillDay <= DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) THEN @companyBillDay " +
            "             ELSE DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) END)) "+
            " SET @UPDATERUSERID = :userId " +
            " SET @minImportRowId = (SELECT MIN(IMPORTROWID) FROM TemporaryVodafoneBillReport " +
            "WHERE IMPORTID = @IMPORTID) " +
            " SET @isLog = 0 " +
            " IF (@JOBID IS NULL OR (@JOBID IS NOT NULL AND (SELECT ADVANCEDLOG FROM AutoUpdaterJobs WHERE ID = @JOBID) = 1)) " +
            "     BEGIN " +
            "         SET @isLog = 1 " +
            "     END "+
            " IF OBJECT_ID('tempdb..#validImports') IS NOT NULL DROP TABLE #validImports; " +
            " CREATE TABLE #validImports ( " +
            "     GSMNO     BIGINT, " +
            "     LINETYPE  TINYINT, " +
            "     BILLASFORMAT  DATE, " +
            "     COMPANYID INT, " +
            "     VATASFORMAT  FLOAT " +
            " ); "+
            " INSERT INTO #validImports "+
            " SELECT DISTINCT GSMNO, 1, BILLASFORMAT, COMPANYID, "+
            "SUM(VATASFORMAT) OVER (PARTITION BY GSMNO) AS VATASFORMAT "+
            "FROM TemporaryVodafoneBillReport " +
        "WHERE IMPORTSTATUS = 1 AND COSTASFORMAT != 0 AND IMPORTID = @IMPORTID ";

    public static final String PERMISSION_CHECK =
            " DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) "
            + " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 "+
                    " AND EXISTS(SELECT * FROM #validImports) "
            + " BEGIN ";

    /**
     * Handles billed numbers that Telnumbers lists with TYPE 3 under a site of another company, or
     * under a site whose STATUS is not 1. A number matches when it equals AREACODE followed by
     * TELNO; for COUNTRYCODE 90, a TELNO shorter than 7 characters is zero-padded to 7, so area
     * code 532 and TELNO 12345 give 5320012345. The matches are saved to #comMismatchedGSMs before
     * their Telnumbers rows are set to TYPE -1, because after that update the TYPE = 3 join finds
     * nothing. Numbers present in AllGSMLines are archived at the bill date, logged as terminated
     * at LASTSEEN and removed; if none is present, each gets only a terminate log at its bill
     * date.
     */
    public static final String TERMINATE_TEL_NUMBER_MISMATCHED_COMPANY =
            " IF OBJECT_ID('tempdb..#comMismatchedGSMs') IS NOT NULL DROP TABLE #comMismatchedGSMs;" +
            "        CREATE TABLE #comMismatchedGSMs" +
            "        (" +
            "            GSMNO    BIGINT," +
            "            BILLDATE DATE" +
            "        );" +
            "        IF @isLog = 1" +
            "            BEGIN" +
            "                UPDATE TemporaryVodafoneBillReport" +
            "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                                  FROM TemporaryVodafoneBillReport" +
            "                                  WHERE IMPORTID = @IMPORTID" +
            "                                    AND IMPORTROWID = @minImportRowId)," +
            "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                                 'Fetching GSM with different companyId in Telnumbers table.')" +
            "                WHERE IMPORTID = @IMPORTID" +
            "                  AND IMPORTROWID = @minImportRowId" +
            "            END" +
            "          insert into #comMismatchedGSMs" +
            "        select DISTINCT GSMNO, BILLASFORMAT" +
            "        from (select DISTINCT GSMNO, BILLASFORMAT, COMPANYID FROM #validImports) import" +
            "                 JOIN Telnumbers T on import.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3" +
            "                 JOIN Sites S on S.SITEID = T.SITEID" +
            "        where import.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1" +
            "        IF @isLog = 1" +
            "            BEGIN" +
            "                UPDATE TemporaryVodafoneBillReport" +
            "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                                  FROM TemporaryVodafoneBillReport" +
            "                                  WHERE IMPORTID = @IMPORTID" +
            "                                    AND IMPORTROWID = @minImportRowId)," +
            "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                                 'Deleting GSM with different companyId in Telnumbers table.')" +
            "                WHERE IMPORTID = @IMPORTID" +
            "                  AND IMPORTROWID = @minImportRowId" +
            "            END" +
            "        update tel set tel.TYPE = -1" +
            "        from Telnumbers tel join" +
            "            (select T.TELNUMBERSID, GSMNO, BILLASFORMAT, import.COMPANYID importCompanyId, S.COMPANYID  telCompanyId" +
            "                       from (select DISTINCT GSMNO, BILLASFORMAT, COMPANYID" +
            "                            FROM #validImports) import" +
            "                                JOIN Telnumbers T on import.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3" +
            "                                JOIN Sites S on S.SITEID = T.SITEID" +
            "                       where import.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1) differentCompany on differentCompany.TELNUMBERSID = tel.TELNUMBERSID" +
            "        if exists(select *" +
            "                  from AllGSMLines a" +
            "                           join #comMismatchedGSMs mm on a.GSMNO = mm.GSMNO)" +
            "            begin" +
            "                IF @isLog = 1" +
            "                    BEGIN" +
            "                        UPDATE TemporaryVodafoneBillReport" +
            "                        SET LOG = CONCAT(" +
            "                                (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                                 FROM TemporaryVodafoneBillReport" +
            "                                 WHERE IMPORTID = @IMPORTID" +
            "                                   AND IMPORTROWID = @minImportRowId)," +
            "                                '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                                'Archiving GSM with different companyId to GSMLinesHistory table. Logging as ''terminated'' in GSMLogs. Deleting from AllGSMLines.')" +
            "                        WHERE IMPORTID = @IMPORTID" +
            "                          AND IMPORTROWID = @minImportRowId" +
            "                    END" +
            "                insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN," +
            "                                            LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT," +
            "                                            PERMINENTTARIFFS, NOTES, ARCHIVEDATE)" +
            "                select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN," +
            "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT," +
            "                                PERMINENTTARIFFS, NOTES, mm.BILLDATE" +
            "                from AllGSMLines a with (nolock)" +
            "                         join #comMismatchedGSMs mm on a.GSMNO = mm.GSMNO" +
            "                insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
            "                select DISTINCT a.GSMNO, a.LASTSEEN, 0, 'terminate', 'bill'" +
            "                from AllGSMLines a with (nolock)" +
            "                         join #comMismatchedGSMs mm on a.GSMNO = mm.GSMNO" +
            "                delete agl" +
            "                from AllGSMLines agl" +
            "                         join #comMismatchedGSMs mm on agl.GSMNO = mm.GSMNO" +
            "            end" +
            "        else" +
            "            begin" +
            "                IF @isLog = 1" +
            "                    BEGIN" +
            "                        UPDATE TemporaryVodafoneBillReport" +
            "                        SET LOG = CONCAT(" +
            "                                (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                                 FROM TemporaryVodafoneBillReport" +
            "                                 WHERE IMPORTID = @IMPORTID" +
            "                                   AND IMPORTROWID = @minImportRowId)," +
            "                                '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                                'Deleting GSM with different companyId from AllGSMLines only.')" +
            "                        WHERE IMPORTID = @IMPORTID" +
            "                          AND IMPORTROWID = @minImportRowId" +
            "                    END" +
            "                insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
            "                select DISTINCT GSMNO, BILLDATE, 0, 'terminate', 'bill'" +
            "                FROM #comMismatchedGSMs" +
            "            end ";

    public static final String INSERT_LINES =
        " IF @isLog = 1 "+
        " BEGIN "+
        "                 UPDATE TemporaryVodafoneBillReport " +
        "                 SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
        "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
        "                                 'Inserting into Lines') " +
        " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
        "END "+
        "INSERT INTO Lines (GSMNO, LINETYPE, BILLDATE, COMPANYID, SITEID, DEPARTMENTID, USERID, VAT, OPERATORID) " +
        "        SELECT A.GSMNO, A.LINETYPE, BILLASFORMAT, A.COMPANYID, ISNULL(U.DEFAULTSITEID, 0), ISNULL(U.DEFAULTDEPARTMENTID, 0), ISNULL(U.USERID, 0), ISNULL(VATASFORMAT, 0) VATASFORMAT, (select top 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Vodafone')" +
        "        FROM (select DISTINCT GSMNO, BILLASFORMAT, LINETYPE, COMPANYID, VATASFORMAT " +
        "              FROM #validImports) A " +
        "                 LEFT JOIN Telnumbers T on A.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3" +
        "                 LEFT JOIN Users U ON U.USERID = T.USERID ";

    public static final String CURSOR =
        " IF @isLog = 1 "+
        " BEGIN "+
        "                     UPDATE TemporaryVodafoneBillReport " +
        "                     SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
        "                                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
        "                                     'Inserting into BillItems') " +
        " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
        "END "+
        " INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, COSTWOTAX, COST, TARIFFID, ITEMTYPEID, DISCOUNTID, DAYSBILLED, DISCOUNTEDCOST) " +
        "OUTPUT inserted.ID, 1, 1, ABS(CHECKSUM(NEWID())) % 100000 INTO @resultTable (total, resulttype, priorityType, importrowid) "+
        "SELECT " +
        "     L.ID, " +
        "     T.TYPE, " +
        "     CASE WHEN T.BILLITEM1 IS NULL AND T.BILLITEM2 IS NOT NULL THEN T.BILLITEM2 " +
        "    WHEN T.BILLITEM2 IS NULL THEN N'Diğer' " +
        "    WHEN LTRIM(RTRIM(T.BILLITEM1)) = LTRIM(RTRIM(T.BILLITEM2)) " +
        "        THEN LTRIM(RTRIM(T.BILLITEM2))  " +
        "    WHEN LTRIM(RTRIM(T.BILLITEM2)) LIKE '%' + LTRIM(RTRIM(T.BILLITEM1)) + '%' " +
        "         THEN LTRIM(RTRIM(T.BILLITEM2)) " +
        "ELSE LTRIM(RTRIM(T.BILLITEM1)) + ' / ' + LTRIM(RTRIM(T.BILLITEM2)) END, " +
        "     NULL, " +
        "     T.COSTASFORMAT, " +
        "     NULL, " +
        "     NULL, " +
        "     NULL, " +
        "     NULL, " +
        "    ISNULL(T.COSTASFORMAT, 0) + ISNULL(T.DISCOUNTASFORMAT, 0) FROM " +
        "     TemporaryVodafoneBillReport T JOIN " +
        "     Lines L ON T.GSMNO = L.GSMNO AND T.BILLASFORMAT = L.BILLDATE WHERE " +
        "     T.IMPORTSTATUS = 1 " +
        "     AND T.COSTASFORMAT != 0 " +
        "     AND T.IMPORTID = @IMPORTID; ";

    public static final String UPDATE_ALL_GSM_LINES_HISTORY_AND_LOGS =
            " if ((select top 1 BILLASFORMAT " +
                    "     from TemporaryVodafoneBillReport " +
                    "     where IMPORTID = @IMPORTID and BILLASFORMAT is not null) > dateadd(dd, -25, getdate()) " +
                    "    OR (select top 1 BILLASFORMAT " +
                    "        from TemporaryVodafoneBillReport " +
                    "        where IMPORTID = @IMPORTID " +
                    "          and BILLASFORMAT is not null) = (SELECT MAX(BILLDATE) " +
                    "                                           FROM Lines " +
                    "                                           WHERE COMPANYID = (select top 1 COMPANYID " +
                    "                                                              from TemporaryVodafoneBillReport " +
                    "                                                              where IMPORTID = @IMPORTID " +
                    "                                                                and IMPORTSTATUS = 1 " +
                    "                                                                and COMPANYID is not null))) begin" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Update AllGSMLines for GSMs with same companyId.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    update agl" +
            "    set LASTBILLDATE=BILLASFORMAT," +
            "        agl.LINETYPE=sameCompany.LINETYPE" +
            "    from AllGSMLines agl" +
            "             join (select import.GSMNO, import.LINETYPE, import.BILLASFORMAT, import.COMPANYID" +
            "                   from AllGSMLines a with (nolock)" +
            "                            join (select DISTINCT GSMNO," +
            "                                                  LINETYPE," +
            "                                                  BILLASFORMAT," +
            "                                                  COMPANYID" +
            "                                  FROM #validImports) import" +
            "                                 on import.COMPANYID = a.COMPANYID and import.GSMNO = a.GSMNO) sameCompany" +
            "                  on sameCompany.GSMNO = agl.GSMNO and sameCompany.COMPANYID = agl.COMPANYID" +
            "     IF OBJECT_ID('tempdb..#newRecs') IS NOT NULL DROP TABLE #newRecs;" +
            "    CREATE TABLE #newRecs" +
            "    (" +
            "        GSMNO     BIGINT," +
            "        LINETYPE  TINYINT," +
            "        COMPANYID INT," +
            "        BILLDATE  DATE," +
            "        isNew     bit," +
            "    );" +
            "    IF OBJECT_ID('tempdb..#excludeGSMs') IS NOT NULL DROP TABLE #excludeGSMs;" +
            "    SELECT GSMNO INTO #excludeGSMs FROM GSMLogs WITH (NOLOCK) WHERE DATETIME > @previousBillDate AND OPERATIONCODE = 'terminate' AND OPERATIONDETAIL != 'phonebook'" +
            "     IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Collect GSMs with new or changed company')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    insert into #newRecs" +
            "    select DISTINCT import.GSMNO, import.LINETYPE, import.COMPANYID, import.BILLASFORMAT, 0 as isNew" +
            "    from AllGSMLines a with (nolock)" +
            "             join (select DISTINCT GSMNO," +
            "                                   LINETYPE," +
            "                                   BILLASFORMAT," +
            "                                   COMPANYID" +
            "                   FROM #validImports) import" +
            "                  on import.COMPANYID != a.COMPANYID and import.GSMNO = a.GSMNO and" +
            "                     a.GSMNO not in (SELECT GSMNO FROM #excludeGSMs)" +
            "    insert into #newRecs" +
            "    select DISTINCT GSMNO," +
            "                    LINETYPE," +
            "                    COMPANYID," +
            "                    BILLASFORMAT," +
            "                    1                                                                as isNew" +
            "    FROM #validImports " +
            "      WHERE GSMNO not in (select GSMNO from AllGSMLines with (nolock))" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Archive to GSMLinesHistory changed company records.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN," +
            "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT," +
            "                                PERMINENTTARIFFS, NOTES, ARCHIVEDATE)" +
            "    select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN," +
            "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT," +
            "                                PERMINENTTARIFFS, NOTES, BILLDATE" +
            "    from AllGSMLines a with (nolock)" +
            "             join (select GSMNO, BILLDATE from #newRecs n where n.isNew = 0) import" +
            "                  on import.GSMNO = a.GSMNO" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Delete changed company records from AllGSMLines.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    delete agl" +
            "    from AllGSMLines agl" +
            "             join (select GSMNO" +
            "                   from #newRecs n where n.isNew = 0) diffCompany" +
            "                  on diffCompany.GSMNO = agl.GSMNO" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Insert into AllGSMLines new or changed company records.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    insert into AllGSMLines(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN," +
            "                            LASTBILLDATE)" +
            "    select DISTINCT A.GSMNO," +
            "                    A.LINETYPE," +
            "                    (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Vodafone')," +
            "                    A.COMPANYID," +
            "                    ISNULL(U.USERID, 0)," +
            "                    BILLDATE," +
            "                    BILLDATE," +
            "                    BILLDATE" +
            "    from (select DISTINCT GSMNO," +
            "                          LINETYPE," +
            "                          COMPANYID," +
            "                          BILLDATE" +
            "          FROM #newRecs) A" +
            "             LEFT JOIN Telnumbers T on A.GSMNO = (CASE" +
            "                                                      WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90" +
            "                                                          THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7))" +
            "                                                      ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3" +
            "             LEFT JOIN Users U ON U.USERID = T.USERID" +
            "     IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Insert into GSMLogs new or changed company records.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
            "    select GSMNO, BILLDATE, 0, iif(isNew = 1, 'create', 'Ch.Company'), 'bill'" +
            "    from (select *" +
            "          from #newRecs" +
            "          except" +
            "          select nr.*" +
            "          from #newRecs nr" +
            "                   join GSMLogs gl" +
            "                        on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and" +
            "                           gl.OPERATIONCODE = 'terminate') filter" +
            "    update g" +
            "    set OPERATIONCODE='Ch.Company'" +
            "    from GSMLogs g" +
            "             join (select nr.*" +
            "                   from #newRecs nr" +
            "                            join GSMLogs gl" +
            "                                 on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and" +
            "                                    gl.OPERATIONCODE = 'terminate') filter" +
            "                  on g.GSMNO = filter.GSMNO and cast(filter.BILLDATE as datetime) = g.DATETIME and" +
            "                     g.OPERATIONCODE = 'terminate'" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Delete from Telnumbers GSM found in AllGSMLines but not in this import (after the above operations checking with LASTBILLDATE and COMPANYID is enough. For telnumbers deactivate only those with a.user id != 0')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "     update T" +
            "    set T.TYPE = -1" +
            "    from Telnumbers T" +
            "             join (select a.GSMNO" +
            "                   from AllGSMLines a with (nolock)" +
            "                            join (select DISTINCT BILLASFORMAT, COMPANYID" +
            "                                  FROM #validImports) import" +
            "                                 on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and" +
            "                                    a.COMPANYID = import.COMPANYID and" +
            "                                    a.GSMNO not in (select GSMNO from #excludeGSMs)" +
            "                   where FIRSTSEEN <= BILLASFORMAT" +
            "                     and a.USERID != 0) notFound on notFound.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND T.TYPE = 3" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Archive to GSMLinesHistory GSM found in AllGSMLines but not in this import.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN," +
            "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT," +
            "                                PERMINENTTARIFFS, NOTES, ARCHIVEDATE)" +
            "    select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN," +
            "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT," +
            "                                PERMINENTTARIFFS, NOTES, BILLASFORMAT" +
            "    from AllGSMLines a with (nolock)" +
            "             join (select DISTINCT BILLASFORMAT, COMPANYID" +
            "                   FROM #validImports) import" +
            "                  on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and" +
            "                     a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs)" +
            "    where FIRSTSEEN <= BILLASFORMAT" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Log to GSMLogs GSM found in AllGSMLines but not in this import.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
            "    select DISTINCT a.GSMNO, BILLASFORMAT, 0, 'terminate', 'bill'" +
            "    from AllGSMLines a with (nolock)" +
            "             join (select DISTINCT BILLASFORMAT, COMPANYID" +
            "                   FROM #validImports) import" +
            "                  on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and" +
            "                     a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs)" +
            "    where FIRSTSEEN <= BILLASFORMAT" +
            "    IF @isLog = 1" +
            "        BEGIN" +
            "            UPDATE TemporaryVodafoneBillReport" +
            "            SET LOG = CONCAT(" +
            "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END" +
            "                     FROM TemporaryVodafoneBillReport" +
            "                     WHERE IMPORTID = @IMPORTID" +
            "                       AND IMPORTROWID = @minImportRowId)," +
            "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] '," +
            "                    'Delete from AllGSMLines GSM found in AllGSMLines but not in this import.')" +
            "            WHERE IMPORTID = @IMPORTID" +
            "              AND IMPORTROWID = @minImportRowId" +
            "        END" +
            "    delete agl" +
            "    from AllGSMLines agl" +
            "             join (select a.GSMNO" +
            "                   from AllGSMLines a with (nolock)" +
            "                            join (select DISTINCT BILLASFORMAT, COMPANYID" +
            "                                  FROM #validImports) import" +
            "                                 on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and" +
            "                                    a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs)" +
            "                   where FIRSTSEEN <= BILLASFORMAT) terminate" +
            "                  on agl.GSMNO = terminate.GSMNO" +
            "end " +
            "        else begin" +
            "    update agl" +
            "    set agl.FIRSTSEEN = IIF(agl.FIRSTSEEN > sameGsm.BILLASFORMAT, sameGsm.BILLASFORMAT, agl.FIRSTSEEN)" +
            "    from AllGSMLines agl" +
            "             join (select import.GSMNO, import.BILLASFORMAT" +
            "                   from AllGSMLines a with (nolock)" +
            "                            join (select DISTINCT GSMNO, BILLASFORMAT" +
            "                                  FROM #validImports) import on import.GSMNO = a.GSMNO) sameGsm" +
            "                  on sameGsm.GSMNO = agl.GSMNO end ";

   /**
    * Fills DAYSABROAD for every Lines row where it is NULL, not only for this import's rows. The
    * billed period runs from BILLDATE minus one month to BILLDATE minus one day, and each Travels
    * row of the number adds its inclusive overlap with that period. No travel, or no overlap,
    * counts 0. For a bill on the 15th, the period runs from the 15th to the 14th. A trip from the
    * 10th to the 20th of the first month overlaps the 15th to the 20th: DATEDIFF 5 plus 1 gives 6.
    * Overlaps are summed per number and period end.
    */
   public static final String UPDATE_LINES_DAYS_ABROAD =
           " IF @isLog = 1 "+
            "BEGIN "+
            " UPDATE TemporaryVodafoneBillReport " +
            " SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
            " FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
            "'[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
            " 'update Lines days abroad.') WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
            "END "+
            " UPDATE L SET L.DAYSABROAD = c.daysAbroad FROM Lines L JOIN ( "+
    "SELECT DISTINCT GSMNO, BILLDATE, SUM(daysAbroad) OVER (PARTITION BY GSMNO, BILLENDDATE) daysAbroad FROM " +
            "(SELECT *, CASE " +
            "WHEN BILLDATE is null then 0 " +
            "WHEN BILLDATESTART >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, BILLENDDATE) + 1 " +
    "WHEN BILLDATESTART >= STARTDATE AND BILLDATESTART <= ENDDATE AND " +
            "BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, ENDDATE) + 1  " +
            "WHEN BILLDATESTART < STARTDATE AND BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
    "WHEN BILLDATESTART < STARTDATE AND BILLENDDATE >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, STARTDATE, BILLENDDATE) + 1" +
            " " +
            "ELSE 0 END daysAbroad " +
            " FROM (SELECT l.GSMNO, l.BILLDATE, DATEADD(MONTH, -1, BILLDATE) BILLDATESTART, DATEADD(DAY, -1, BILLDATE) BILLENDDATE, STARTDATE, ENDDATE " +
            " FROM Lines l LEFT JOIN Travels t ON l.GSMNO = t.GSMNO " +
            " WHERE l.DAYSABROAD IS NULL) a) b) c ON L.GSMNO = c.GSMNO AND L.BILLDATE = c.BILLDATE ";

   public static final String DELETE_CACHED_CUSTOM_DASHBOARDS =
        " IF @isLog = 1 "+
         "BEGIN "+
                                                        "UPDATE TemporaryVodafoneBillReport " +
                                                        "SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                                                        "'[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ',"+
                                                        "'Update cached custom dashboards')  " +
        "WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId "+
        "END "+
        "DECLARE @TargetIds TABLE (COMPANYID INT); "+
         "INSERT INTO @TargetIds SELECT DISTINCT COMPANYID FROM TemporaryVodafoneBillReport " +
        "WHERE IMPORTSTATUS = 1 AND COSTASFORMAT != 0 AND IMPORTID = @IMPORTID; "+
         "DELETE cache FROM CustomDashboardCache cache JOIN "+
        "(SELECT cdc.ID FROM CustomDashboardCache cdc JOIN CustomDashboardItem cdi ON cdc.ITEMID = cdi.ID WHERE cdi.URL LIKE '%report/bill%' "+
        "AND JSON_QUERY(READPERMISSION, '$') = '{}' "+
        "OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.companies')) WHERE value IN (SELECT COMPANYID FROM @TargetIds)) "+
        "OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.sites')) WHERE value IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) "+
        "OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.departments')) WHERE value IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) "+
        "OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.users')) WHERE value in (SELECT USERID FROM  Users WHERE DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))))) tobeDeleted "+
                                                        "ON tobeDeleted.ID = cache.ID ";

    public static final String BATCH_UPDATE_BILL_ITEM_TYPES =
        " INSERT INTO BatchUpdates (USERID, REQUESTSOURCE, UPDATEQUERYSTRING, REQUESTDATETIME) "+
         "VALUES ("+
                         "0, "+
                         "'Billitem type upt/auto vodafone', " +
                         "'DECLARE @operatorId INT = (SELECT TOP 1 OPERATORID FROM Operator WHERE TYPE = 2 AND NAME = ''Vodafone'') "+
                         "EXEC UpdateBillItems @processType=0, @operatorId=@operatorId;'"+
         " + N' INSERT INTO BillItems(LINEID, LEVEL1, LEVEL3, COSTWOTAX, COST, TARIFFID, ITEMTYPEID, DISCOUNTID, DAYSBILLED, DISCOUNTEDCOST) "+
         "SELECT DISTINCT L.ID, N''İNDİRİMLER'' AS LEVEL1, "+
                         "REPLACE(CONCAT(COALESCE(C.CleanLevel3, HT.Result), N'' İndirimleri''), ''%'', '''') AS LEVEL3, " +
                         "NULL AS COSTWOTAX, " +
                         "SUM(T.DISCOUNTASFORMAT) OVER (PARTITION BY L.ID, BI.ITEMTYPEID, "+
         "         REPLACE(CONCAT(COALESCE(C.CleanLevel3, HT.Result), N'' İndirimleri''), ''%'','''')) AS COST, " +
                         "NULL, BI.ITEMTYPEID, 0, NULL, 0 " +
         "FROM TemporaryVodafoneBillReport T "+
         "JOIN Lines L ON T.GSMNO = L.GSMNO AND T.BILLASFORMAT = L.BILLDATE "+
         "JOIN BillItems BI ON L.ID = BI.LINEID "+
         "JOIN BillItemTypes BIT ON BI.ITEMTYPEID = BIT.ID "+
         "OUTER APPLY ( SELECT STRING_AGG(value, '' '') AS CleanLevel3 "+
                                         "FROM STRING_SPLIT(TRIM(ISNULL(BIT.LEVEL3,'''')), '' '') "+
                                         "WHERE LEN(value) > 1 " +
                                     ") C "+
                         "OUTER APPLY dbo.fn_GetTypeHierarchyText( " +
                                         "BIT.TYPE1, " +
                                         "BIT.TYPE2, " +
                                         "BIT.TYPE3, " +
                                         "'' / '' " +
                                     ") HT "+
                         "OUTER APPLY ( SELECT CASE WHEN T.BILLITEM1 IS NULL AND T.BILLITEM2 IS NOT NULL THEN T.BILLITEM2 "+
                                                     "WHEN T.BILLITEM2 IS NULL THEN N''Diğer'' "+
                                                     "WHEN LTRIM(RTRIM(T.BILLITEM1)) = LTRIM(RTRIM(T.BILLITEM2)) "+
                                                         "THEN LTRIM(RTRIM(T.BILLITEM2)) " +
                                                     "WHEN LTRIM(RTRIM(T.BILLITEM2)) LIKE ''%'' + LTRIM(RTRIM(T.BILLITEM1)) + ''%'' "+
                                                         "THEN LTRIM(RTRIM(T.BILLITEM2)) " +
                                                     "ELSE LTRIM(RTRIM(T.BILLITEM1)) + '' / '' + LTRIM(RTRIM(T.BILLITEM2)) "+
                                                     "END AS ComputedLevel3 " +
                                     ") X "+
         "WHERE T.IMPORTSTATUS = 1 "+
                         "  AND ISNULL(T.DISCOUNTASFORMAT,0) <> 0 "+
                         "  AND ISNULL(T.DISCOUNTASFORMAT,0) < ISNULL(T.COSTASFORMAT,0) "+
         "  AND T.IMPORTID = ' + CONVERT(NVARCHAR(20), @IMPORTID) + N' "+
                         "  AND BI.LEVEL3 = X.ComputedLevel3; ' "+
         " + N' UPDATE Lines SET COST=COSTSUM FROM Lines LEFT JOIN (SELECT L.ID, SUM(COALESCE(BI.COST, 0)) COSTSUM FROM Lines L LEFT JOIN BillItems BI ON BI.LINEID = L.ID WHERE L.ID = BI.LINEID AND L.COST IS NULL GROUP BY L.ID) A "+
         "ON A.ID = Lines.ID WHERE Lines.COST IS NULL ', " +
             "GETDATE()) ";

    public static final String BATCH_UPDATE_DISCOUNTED_COST =
        " INSERT INTO BatchUpdates (USERID,REQUESTSOURCE,UPDATEQUERYSTRING,REQUESTDATETIME) " +
                "VALUES(0,'Discount Recalculate'," +
                "'DECLARE @billDate DATE = ''' + CONVERT(VARCHAR, @previousBillDate, 23) + ''' " +
                "EXEC UpdateDiscountedItems @billDate=@billDate',DATEADD(MINUTE, 1, GETDATE())) ";


    public static final String END =  " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype " +
            "END " +
            "ELSE "+
            "BEGIN "+
            "SELECT -1 AS TOTAL, -1 AS resulttype  " +
            "END ";
}
