/*
 * Supplies the pieces of one T-SQL batch that takes the valid rows of a bill import in
 * TemporaryBillReport, writes them into Lines and BillItems, keeps AllGSMLines, GSMLinesHistory,
 * GSMLogs and Telnumbers in step, and then refreshes costs, days abroad, company bill days,
 * dashboard caches and queued batch updates. The pieces depend on each other. DECLARES must come
 * before SETS, which fills the variables and builds #validImports. PERMISSION_CHECK opens a BEGIN
 * block that only END closes, and END also supplies the ELSE branch. The named parameters
 * :importId and :userId must be bound by the caller before the joined script runs.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.bill;

/**
 * SQL script parts that are joined together when saving imported bill reports as history.
 */
public class SaveImportBillReportSqlStatements {

    public static final String DECLARES = " DECLARE @IMPORTROWID BIGINT, " +
            " @IMPORTID BIGINT, " +
            " @COMPANYID BIGINT, " +
            " @GSMNO NVARCHAR(40), " +
            " @LINETYPE NVARCHAR(400), " +
            " @LEVEL1 NVARCHAR(400), " +
            " @LEVEL3 NVARCHAR(400), " +
            " @COSTASFORMAT FLOAT, " +
            " @BILLASFORMAT DATE, " +
            " @RESULT NVARCHAR(400), " +
            " @MOD bigint, " +
            " @INDEXCOLUMN bigint, " +
            " @UPDATERUSERID bigint, " +
            " @thisBillDate DATE, " +
            " @companyBillDay INT, " +
            " @previousBillDate DATE, " +
            " @JOBID bigint, " +
            " @minImportRowId bigint, " +
            " @isLog bit ";

    public static final String SETS =
            " SET @IMPORTID = :importId " +

                    // get MOD of the import
                    " SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +

                    // get indexColumn of the import
                    " SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +

                    // get JOBID
                    " SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +

                    // get thisBillDate, companyBillDay and previousBillDate
                    " SET @thisBillDate = (select top 1 BILLASFORMAT from TemporaryBillReport where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and BILLASFORMAT is not null) " +
                    " SET @companyBillDay = (SELECT TCELLBILLDAY FROM Company WHERE COMPANYID=(select top 1 COMPANYID from TemporaryBillReport where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and COMPANYID is not null)) " +
                    " SET @previousBillDate = (DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @thisBillDate)), " +
                    "                     MONTH(DATEADD(MONTH, -1, @thisBillDate)), " +
                    "                     CASE WHEN @companyBillDay <= DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) THEN @companyBillDay " +
                    "                         ELSE DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) END)) " +

                    // get USERID
                    " SET @UPDATERUSERID = :userId " +

                    // get minimum import row id
                    " SET @minImportRowId = (SELECT MIN(IMPORTROWID) FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID) " +

                    // set isLog
                    " SET @isLog = 0 " +
                    " IF (@JOBID IS NULL" +
                    " OR (@JOBID IS NOT NULL AND (SELECT ADVANCEDLOG FROM AutoUpdaterJobs WHERE ID = @JOBID) = 1)) " +
                    "     BEGIN " +
                    "         SET @isLog = 1 " +
                    "     END " +

                    // collect the valid import rows, mapping the line type text to its code
                    "IF OBJECT_ID('tempdb..#validImports') IS NOT NULL DROP TABLE #validImports; " +
                    "CREATE TABLE #validImports ( " +
                    "    GSMNO     BIGINT, " +
                    "    LINETYPE  TINYINT, " +
                    "    BILLASFORMAT  DATE, " +
                    "    COMPANYID INT, " +
                    "    VATASFORMAT  FLOAT " +
                    "); " +
                    "INSERT INTO #validImports " +
                    "SELECT DISTINCT GSMNO, CASE WHEN LINETYPE = 'Ses Hatt\u0131' THEN 1 WHEN LINETYPE = 'Data Hatt\u0131' THEN 2 ELSE 4 END, BILLASFORMAT, COMPANYID, VATASFORMAT " +
                    "FROM TemporaryBillReport WHERE IMPORTSTATUS = 1 AND COSTASFORMAT != 0 AND IMPORTID = @IMPORTID ";

    public static final String PERMISSION_CHECK =
            // create a tmp table for append resulting report
            " DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT" +
                    " ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +
            // continue only if the import was created within the last 15 minutes and has valid rows
            " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
            " AND EXISTS(SELECT * FROM #validImports) " +
            " BEGIN   ";

    /**
     * Imported GSMs whose TYPE 3 Telnumbers row belongs to a site of another company, or to a site
     * whose STATUS is not 1, are collected first and then set to TYPE -1. The collection must come
     * before the update, because the join only matches TYPE 3 rows. A Telnumbers row is compared
     * through AREACODE plus TELNO. For COUNTRYCODE 90, a TELNO under 7 characters is zero-padded
     * to 7, so AREACODE 212 with TELNO 4567 gives 2120004567. The branch is chosen once for the
     * whole set: if any collected GSM is in AllGSMLines, those rows are archived, logged and
     * deleted. Otherwise a log row is written from the bill date.
     */
    public static final String TERMINATE_TEL_NUMBER_MISMATCHED_COMPANY =
            // Terminate telnumbers whose site is inactive or belongs to another company than the imported line
            " IF OBJECT_ID('tempdb..#comMismatchedGSMs') IS NOT NULL DROP TABLE #comMismatchedGSMs; " +
                    "        CREATE TABLE #comMismatchedGSMs " +
                    "        ( " +
                    "            GSMNO    BIGINT, " +
                    "            BILLDATE DATE " +
                    "        ); " +
                    "        IF @isLog = 1 " +
                    "            BEGIN " +
                    "                UPDATE TemporaryBillReport " +
                    "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                                  FROM TemporaryBillReport " +
                    "                                  WHERE IMPORTID = @IMPORTID " +
                    "                                    AND IMPORTROWID = @minImportRowId), " +
                    "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                 'Fetching GSM with different companyId in Telnumbers table.') " +
                    "                WHERE IMPORTID = @IMPORTID " +
                    "                  AND IMPORTROWID = @minImportRowId " +
                    "            END " +
                    "        insert into #comMismatchedGSMs " +
                    "        select DISTINCT GSMNO, BILLASFORMAT " +
                    "        from (select DISTINCT GSMNO, BILLASFORMAT, COMPANYID FROM #validImports) import " +
                    "                 JOIN Telnumbers T on import.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                    "                 JOIN Sites S on S.SITEID = T.SITEID " +
                    "        where import.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1 " +
                    "        IF @isLog = 1 " +
                    "            BEGIN " +
                    "                UPDATE TemporaryBillReport " +
                    "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                                  FROM TemporaryBillReport " +
                    "                                  WHERE IMPORTID = @IMPORTID " +
                    "                                    AND IMPORTROWID = @minImportRowId), " +
                    "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                 'Deleting GSM with different companyId in Telnumbers table.') " +
                    "                WHERE IMPORTID = @IMPORTID " +
                    "                  AND IMPORTROWID = @minImportRowId " +
                    "            END " +
                    "        update tel set tel.TYPE = -1 " +
                    "        from Telnumbers tel join " +
                    "            (select T.TELNUMBERSID, GSMNO, BILLASFORMAT, import.COMPANYID importCompanyId, S.COMPANYID  telCompanyId " +
                    "                       from (select DISTINCT GSMNO, BILLASFORMAT, COMPANYID FROM #validImports) import " +
                    "                                JOIN Telnumbers T on import.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                    "                                JOIN Sites S on S.SITEID = T.SITEID " +
                    "                       where import.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1) differentCompany on differentCompany.TELNUMBERSID = tel.TELNUMBERSID " +
                    "        if exists(select * " +
                    "                  from AllGSMLines a " +
                    "                           join #comMismatchedGSMs mm on a.GSMNO = mm.GSMNO) " +
                    "            begin " +
                    "                IF @isLog = 1 " +
                    "                    BEGIN " +
                    "                        UPDATE TemporaryBillReport " +
                    "                        SET LOG = CONCAT( " +
                    "                                (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                                 FROM TemporaryBillReport " +
                    "                                 WHERE IMPORTID = @IMPORTID " +
                    "                                   AND IMPORTROWID = @minImportRowId), " +
                    "                                '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                'Archiving GSM with different companyId to GSMLinesHistory table. Logging as ''terminated'' in GSMLogs. Deleting from AllGSMLines.') " +
                    "                        WHERE IMPORTID = @IMPORTID " +
                    "                          AND IMPORTROWID = @minImportRowId " +
                    "                    END " +
                    "                insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                            LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                            PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                    "                select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                PERMINENTTARIFFS, NOTES, mm.BILLDATE " +
                    "                from AllGSMLines a with (nolock) " +
                    "                         join #comMismatchedGSMs mm on a.GSMNO = mm.GSMNO " +
                    "                insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "                select DISTINCT a.GSMNO, a.LASTSEEN, 0, 'terminate', 'bill' " +
                    "                from AllGSMLines a with (nolock) " +
                    "                         join #comMismatchedGSMs mm on a.GSMNO = mm.GSMNO " +
                    "                delete agl " +
                    "                from AllGSMLines agl " +
                    "                         join #comMismatchedGSMs mm on agl.GSMNO = mm.GSMNO " +
                    "            end " +
                    "        else " +
                    "            begin " +
                    "                IF @isLog = 1 " +
                    "                    BEGIN " +
                    "                        UPDATE TemporaryBillReport " +
                    "                        SET LOG = CONCAT( " +
                    "                                (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                                 FROM TemporaryBillReport " +
                    "                                 WHERE IMPORTID = @IMPORTID " +
                    "                                   AND IMPORTROWID = @minImportRowId), " +
                    "                                '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                'Deleting GSM with different companyId from AllGSMLines only.') " +
                    "                        WHERE IMPORTID = @IMPORTID " +
                    "                          AND IMPORTROWID = @minImportRowId " +
                    "                    END " +
                    "                insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "                select DISTINCT GSMNO, BILLDATE, 0, 'terminate', 'bill' " +
                    "                FROM #comMismatchedGSMs " +
                    "            end  ";

    /**
     * Each log step in the script appends to LOG of the row with the smallest IMPORTROWID. When
     * LOG is already filled, a CRLF and "--" come before a bracketed timestamp; CONCAT turns the
     * NULL for a first entry into nothing. One Lines row is inserted per distinct GSM, bill date,
     * line type, company and VAT of #validImports. A GSM with no matching Telnumbers row gets 0
     * for site, department and user, and a NULL VAT becomes 0. The line's VAT must match the
     * ISNULL used in CURSOR, or items find no line.
     */
    public static final String INSERT_LINES =
            " IF @isLog = 1 " +
                    "BEGIN " +
                    "                UPDATE TemporaryBillReport " +
                    "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                    "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                 'Inserting into Lines') " +
                    " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                    "END " +
                    // get the bill lines from #validImports and insert to the Lines table
                    "INSERT INTO Lines (GSMNO, LINETYPE, BILLDATE, COMPANYID, SITEID, DEPARTMENTID, USERID, VAT, OPERATORID) " +
                    "        SELECT A.GSMNO, A.LINETYPE, BILLASFORMAT, A.COMPANYID, ISNULL(U.DEFAULTSITEID, 0), ISNULL(U.DEFAULTDEPARTMENTID, 0), ISNULL(U.USERID, 0), ISNULL(VATASFORMAT, 0) VATASFORMAT, (select top 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Turkcell') " +
                    "        FROM (select DISTINCT GSMNO, BILLASFORMAT, LINETYPE, COMPANYID, VATASFORMAT " +
                    "              FROM #validImports) A " +
                    "                 LEFT JOIN Telnumbers T on A.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                    "                 LEFT JOIN Users U ON U.USERID = T.USERID ";

    /**
     * Each valid TemporaryBillReport row becomes one BillItems row attached to the smallest Lines
     * ID that matches on GSM, bill date, line type code, company (NULL equals NULL) and VAT, and
     * that had no items. The NOT EXISTS check is part of this single INSERT, so it sees BillItems
     * as they were before the statement, and several rows of one import can share a line. A blank
     * or NULL LEVEL3 is replaced by LEVEL1. OUTPUT stores the new item ID in total, 1 in both type
     * columns, and a value from 0 to 99999 in importrowid, which END counts.
     */
    public static final String CURSOR =
            " IF @isLog = 1 " +
                    "BEGIN " +
                    "                    UPDATE TemporaryBillReport " +
                    "                    SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                    "                                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                     'Inserting into BillItems') " +
                    " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                    "END " +

                    // insert bill items into BillItems and record each inserted id in the result table
                    " INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, COSTWOTAX, COST, TARIFFID, ITEMTYPEID, DISCOUNTID, DAYSBILLED) " +
                    "OUTPUT inserted.ID, 1, 1, ABS(CHECKSUM(NEWID())) % 100000 " +
                    "INTO @resultTable (total, resulttype, priorityType, importrowid) " +
                    "SELECT " +
                    "     L.ID, " +
                    "     T.LEVEL1, " +
                    "     IIF(T.LEVEL3 IS NULL OR T.LEVEL3 = '', T.LEVEL1, T.LEVEL3), " +
                    "     NULL, " +
                    "     T.COSTASFORMAT, " +
                    "     NULL, " +
                    "     NULL, " +
                    "     NULL, " +
                    "     NULL " +
                    "FROM " +
                    "     TemporaryBillReport T " +
                    "JOIN " +
                    "     Lines L ON L.ID = (SELECT MIN(L2.ID) FROM Lines L2 " +
                    "     WHERE T.GSMNO = L2.GSMNO AND T.BILLASFORMAT = L2.BILLDATE " +
                    "     AND L2.LINETYPE = CASE WHEN T.LINETYPE = 'Ses Hatt\u0131' THEN 1 WHEN T.LINETYPE = 'Data Hatt\u0131' THEN 2 ELSE 4 END " +
                    "     AND (L2.COMPANYID = T.COMPANYID OR (L2.COMPANYID IS NULL AND T.COMPANYID IS NULL)) " +
                    "     AND L2.VAT = ISNULL(T.VATASFORMAT, 0) " +
                    "     AND NOT EXISTS (SELECT 1 FROM BillItems BI WHERE BI.LINEID = L2.ID)) " +
                    "WHERE " +
                    "     T.IMPORTSTATUS = 1 " +
                    "     AND T.COSTASFORMAT != 0 " +
                    "     AND T.IMPORTID = @IMPORTID; ";

    public static final String UPDATE_ALL_GSM_LINES_HISTORY_AND_LOGS =
            // Update AllGSMLines, GSMLinesHistory and GSMLogs
            " if ((select top 1 BILLASFORMAT " +
                    "              from TemporaryBillReport " +
                    "              where IMPORTID = @IMPORTID and BILLASFORMAT is not null) > dateadd(dd, -25, getdate())) begin " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Update AllGSMLines for GSMs with same companyId.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     update agl " +
                    "     set LASTBILLDATE=BILLASFORMAT, " +
                    "         agl.LINETYPE=sameCompany.LINETYPE " +
                    "     from AllGSMLines agl " +
                    "              join (select import.GSMNO, import.LINETYPE, import.BILLASFORMAT, import.COMPANYID " +
                    "                    from AllGSMLines a with (nolock) " +
                    "                             join (select DISTINCT GSMNO, " +
                    "                                                   LINETYPE, " +
                    "                                                   BILLASFORMAT, " +
                    "                                                   COMPANYID " +
                    "                                   FROM #validImports) import " +
                    "                                  on import.COMPANYID = a.COMPANYID and import.GSMNO = a.GSMNO) sameCompany " +
                    "                   on sameCompany.GSMNO = agl.GSMNO and sameCompany.COMPANYID = agl.COMPANYID " +
                    "     IF OBJECT_ID('tempdb..#newRecs') IS NOT NULL DROP TABLE #newRecs; " +
                    "     CREATE TABLE #newRecs " +
                    "     ( " +
                    "         GSMNO     BIGINT, " +
                    "         LINETYPE  TINYINT, " +
                    "         COMPANYID INT, " +
                    "         BILLDATE  DATE, " +
                    "         isNew     bit, " +
                    "     ); " +
                    "     IF OBJECT_ID('tempdb..#excludeGSMs') IS NOT NULL DROP TABLE #excludeGSMs; " +
                    "     SELECT GSMNO INTO #excludeGSMs FROM GSMLogs WITH (NOLOCK) WHERE DATETIME > @previousBillDate AND OPERATIONCODE = 'terminate' AND OPERATIONDETAIL != 'phonebook' " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Collect GSMs with new or changed company') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     insert into #newRecs " +
                    "     select DISTINCT import.GSMNO, import.LINETYPE, import.COMPANYID, import.BILLASFORMAT, 0 as isNew " +
                    "     from AllGSMLines a with (nolock) " +
                    "              join (select DISTINCT GSMNO, " +
                    "                                    LINETYPE, " +
                    "                                    BILLASFORMAT, " +
                    "                                    COMPANYID " +
                    "                    FROM #validImports) import " +
                    "                   on import.COMPANYID != a.COMPANYID and import.GSMNO = a.GSMNO and " +
                    "                      a.GSMNO not in (SELECT GSMNO FROM #excludeGSMs) " +
                    "     insert into #newRecs " +
                    "     select DISTINCT GSMNO, " +
                    "                     LINETYPE, " +
                    "                     COMPANYID, " +
                    "                     BILLASFORMAT, " +
                    "                     1                                                                as isNew " +
                    "     FROM #validImports " +
                    "       WHERE GSMNO not in (select GSMNO from AllGSMLines with (nolock)) " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Archive to GSMLinesHistory changed company records.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                 LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                 PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                    "     select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                 LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                 PERMINENTTARIFFS, NOTES, BILLDATE " +
                    "     from AllGSMLines a with (nolock) " +
                    "              join (select GSMNO, BILLDATE from #newRecs n where n.isNew = 0) import " +
                    "                   on import.GSMNO = a.GSMNO " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Delete changed company records from AllGSMLines.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     delete agl " +
                    "     from AllGSMLines agl " +
                    "              join (select GSMNO " +
                    "                    from #newRecs n where n.isNew = 0) diffCompany " +
                    "                   on diffCompany.GSMNO = agl.GSMNO " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Insert into AllGSMLines new or changed company records.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     insert into AllGSMLines(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                             LASTBILLDATE) " +
                    "     select DISTINCT A.GSMNO, " +
                    "                     A.LINETYPE, " +
                    "                     (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Turkcell'), " +
                    "                     A.COMPANYID, " +
                    "                     ISNULL(U.USERID, 0), " +
                    "                     BILLDATE, " +
                    "                     BILLDATE, " +
                    "                     BILLDATE " +
                    "     from (select DISTINCT GSMNO, " +
                    "                           LINETYPE, " +
                    "                           COMPANYID, " +
                    "                           BILLDATE " +
                    "           FROM #newRecs) A " +
                    "              LEFT JOIN Telnumbers T on A.GSMNO = (CASE " +
                    "                                                       WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 " +
                    "                                                           THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) " +
                    "                                                       ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                    "              LEFT JOIN Users U ON U.USERID = T.USERID " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Insert into GSMLogs new or changed company records.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "     select GSMNO, BILLDATE, 0, iif(isNew = 1, 'create', 'Ch.Company'), 'bill' " +
                    "     from (select * " +
                    "           from #newRecs " +
                    "           except " +
                    "           select nr.* " +
                    "           from #newRecs nr " +
                    "                    join GSMLogs gl " +
                    "                         on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and " +
                    "                            gl.OPERATIONCODE = 'terminate') filter " +
                    "     update g " +
                    "     set OPERATIONCODE='Ch.Company' " +
                    "     from GSMLogs g " +
                    "              join (select nr.* " +
                    "                    from #newRecs nr " +
                    "                             join GSMLogs gl " +
                    "                                  on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and " +
                    "                                     gl.OPERATIONCODE = 'terminate') filter " +
                    "                   on g.GSMNO = filter.GSMNO and cast(filter.BILLDATE as datetime) = g.DATETIME and " +
                    "                      g.OPERATIONCODE = 'terminate' " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Delete from Telnumbers GSM found in AllGSMLines but not in this import (after the above operations checking with LASTBILLDATE and COMPANYID is enough. For telnumbers deactivate only those with a.user id != 0') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "      update T " +
                    "     set T.TYPE = -1 " +
                    "     from Telnumbers T " +
                    "              join (select a.GSMNO " +
                    "                    from AllGSMLines a with (nolock) " +
                    "                             join (select DISTINCT BILLASFORMAT, COMPANYID " +
                    "                                   FROM #validImports) import " +
                    "                                  on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                    "                                     a.COMPANYID = import.COMPANYID and " +
                    "                                     a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                    "                    where FIRSTSEEN <= BILLASFORMAT " +
                    "                      and a.USERID != 0) notFound on notFound.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND T.TYPE = 3 " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Archive to GSMLinesHistory GSM found in AllGSMLines but not in this import.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                 LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                 PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                    "     select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                    "                                 LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                    "                                 PERMINENTTARIFFS, NOTES, BILLASFORMAT " +
                    "     from AllGSMLines a with (nolock) " +
                    "              join (select DISTINCT BILLASFORMAT, COMPANYID " +
                    "                    FROM #validImports) import " +
                    "                   on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                    "                      a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                    "     where FIRSTSEEN <= BILLASFORMAT " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Log to GSMLogs GSM found in AllGSMLines but not in this import.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                    "     select DISTINCT a.GSMNO, BILLASFORMAT, 0, 'terminate', 'bill' " +
                    "     from AllGSMLines a with (nolock) " +
                    "              join (select DISTINCT BILLASFORMAT, COMPANYID " +
                    "                    FROM #validImports) import " +
                    "                   on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                    "                      a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                    "     where FIRSTSEEN <= BILLASFORMAT " +
                    "     IF @isLog = 1 " +
                    "         BEGIN " +
                    "             UPDATE TemporaryBillReport " +
                    "             SET LOG = CONCAT( " +
                    "                     (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    "                      FROM TemporaryBillReport " +
                    "                      WHERE IMPORTID = @IMPORTID " +
                    "                        AND IMPORTROWID = @minImportRowId), " +
                    "                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                     'Delete from AllGSMLines GSM found in AllGSMLines but not in this import.') " +
                    "             WHERE IMPORTID = @IMPORTID " +
                    "               AND IMPORTROWID = @minImportRowId " +
                    "         END " +
                    "     delete agl " +
                    "     from AllGSMLines agl " +
                    "              join (select a.GSMNO " +
                    "                    from AllGSMLines a with (nolock) " +
                    "                             join (select DISTINCT BILLASFORMAT, COMPANYID " +
                    "                                   FROM #validImports) import " +
                    "                                  on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                    "                                     a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                    "                    where FIRSTSEEN <= BILLASFORMAT) terminate " +
                    "                   on agl.GSMNO = terminate.GSMNO " +
                    "end " +
                    "        else begin " +
                    "    update agl " +
                    "    set agl.FIRSTSEEN = IIF(agl.FIRSTSEEN > sameGsm.BILLASFORMAT, sameGsm.BILLASFORMAT, agl.FIRSTSEEN) " +
                    "    from AllGSMLines agl " +
                    "             join (select import.GSMNO, import.BILLASFORMAT " +
                    "                   from AllGSMLines a with (nolock) " +
                    "                            join (select DISTINCT GSMNO, BILLASFORMAT " +
                    "                                  FROM #validImports) import on import.GSMNO = a.GSMNO) sameGsm " +
                    "                  on sameGsm.GSMNO = agl.GSMNO " +
                    "end ";


    /**
     * Only Lines with a NULL COST are touched, across all imports and not only this one. Each gets
     * the sum of its items' COST, with a NULL item counted as 0, so items of 10.5 and NULL give
     * 10.5. The WHERE L.ID = BI.LINEID turns the inner LEFT JOIN into a match on items only. A
     * line without items therefore gets no row in A, and COST is set to NULL again, so it is
     * picked up on a later run.
     */
    public static final String UPDATE_LINES_SUM_OF_COST =
            // Update Lines sum of costs
            " IF @isLog = 1 " +
                    "BEGIN " +
                    "                                            UPDATE TemporaryBillReport " +
                    "                                            SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                    "                                                             '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                                             'Update Lines sum of costs') " +
                    " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                    "END " +
                    "UPDATE Lines SET COST=COSTSUM FROM Lines " +
                    "         LEFT JOIN " +
                    "      (SELECT L.ID, SUM(COALESCE(BI.COST, 0)) COSTSUM " +
                    "      FROM Lines L LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
                    "      WHERE L.ID = BI.LINEID AND L.COST IS NULL " +
                    "      GROUP BY L.ID) A " +
                    "     ON A.ID = Lines.ID WHERE Lines.COST IS NULL ";

    /**
     * For each Lines row with a NULL DAYSABROAD, the bill period runs from one month before
     * BILLDATE to the day before BILLDATE. The inclusive overlap with each Travels row is counted
     * and summed per GSM and period. For a travel that starts on the period's 26th day and ends
     * after the period's 30th and last day, the fifth case gives DATEDIFF(day 26, day 30) + 1 = 5.
     * A GSM with no travel has NULL dates, so every WHEN fails and it counts 0, as does a travel
     * wholly outside the period.
     */
    public static final String UPDATE_LINES_DAYS_ABROAD =
            // Update Lines days abroad
            " IF @isLog = 1 " +
                    "BEGIN " +
                    " UPDATE TemporaryBillReport " +
                    " SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                    " FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    " 'update Lines days abroad.') WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                    "END " +
                    " UPDATE L SET L.DAYSABROAD = c.daysAbroad FROM Lines L JOIN " +
                    " (SELECT DISTINCT GSMNO, BILLDATE, SUM(daysAbroad) OVER (PARTITION BY GSMNO, BILLENDDATE) daysAbroad FROM " +
                    " (SELECT *, CASE " +
                    " WHEN BILLDATE is null then 0 " +
                    " WHEN BILLDATESTART >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, BILLENDDATE) + 1 " +
                    " WHEN BILLDATESTART >= STARTDATE AND BILLDATESTART <= ENDDATE AND " +
                    " BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, ENDDATE) + 1  " +
                    " WHEN BILLDATESTART < STARTDATE AND BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
                    "WHEN BILLDATESTART < STARTDATE AND BILLENDDATE >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, STARTDATE, BILLENDDATE) + 1 " +
                    " ELSE 0 END daysAbroad " +
                    " FROM (SELECT l.GSMNO, l.BILLDATE, DATEADD(MONTH, -1, BILLDATE) BILLDATESTART, DATEADD(DAY, -1, BILLDATE) BILLENDDATE, STARTDATE, ENDDATE " +
                    " FROM Lines l LEFT JOIN Travels t ON l.GSMNO = t.GSMNO " +
                    " WHERE l.DAYSABROAD IS NULL) a) b) c ON L.GSMNO = c.GSMNO AND L.BILLDATE = c.BILLDATE ";

    public static final String UPDATE_COMPANY_BILL_DAY =
            // Update company bill day
            " IF @isLog = 1 " +
                    "BEGIN " +
                    "                                                    UPDATE TemporaryBillReport " +
                    "                                                    SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                    "                                                                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                                                     'Update company bill day') " +
                    " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                    "END " +
                    "UPDATE c SET c.TCELLBILLDAY = B.BILLDAY FROM Company c JOIN " +
                    "(select COMPANYID, DAY(BILLASFORMAT) BILLDAY FROM " +
                    "(select COMPANYID, BILLASFORMAT, row_number() over (partition by COMPANYID order by BILLASFORMAT desc) dateRank  " +
                    "FROM TemporaryBillReport WHERE IMPORTSTATUS = 1 AND COSTASFORMAT != 0 AND IMPORTID = @IMPORTID group by COMPANYID, BILLASFORMAT) A " +
                    "WHERE dateRank = 1) B ON B.COMPANYID = c.COMPANYID ";

    /**
     * The companies of the import's valid rows are the targets. A cache row is deleted when its
     * item URL contains 'report/bill' and its READPERMISSION is an empty JSON object, or lists a
     * target company, a site or department of one, or a user whose default site belongs to one.
     * OPENJSON over a path that is absent reads no rows, so a missing key only drops that one
     * test.
     */
    public static final String DELETE_CACHED_CUSTOM_DASHBOARDS =

            // Delete cached custom dashboard data
            " IF @isLog = 1 " +
                    "BEGIN " +
                    "                                                        UPDATE TemporaryBillReport " +
                    "                                                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                    "                                                                         '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                    "                                                                         'Update cached custom dashboards') " +
                    " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                    "END " +
                    // target ids are companys that are imported and success and it is new bill report
                    "DECLARE @TargetIds TABLE (COMPANYID INT); " +
                    "INSERT INTO @TargetIds " +
                    "SELECT DISTINCT COMPANYID " +
                    "FROM TemporaryBillReport " +
                    "WHERE IMPORTSTATUS = 1 " +
                    "AND COSTASFORMAT != 0 " +
                    "AND IMPORTID = @IMPORTID; " +

                    // delete cache if there are any authorization for bill report
                    "DELETE cache " +
                    "FROM CustomDashboardCache cache " +
                    "JOIN (SELECT cdc.ID " +
                    "FROM CustomDashboardCache cdc " +
                    "JOIN CustomDashboardItem cdi ON cdc.ITEMID = cdi.ID " +
                    "WHERE cdi.URL LIKE '%report/bill%'" +
                    " AND (" +
                    "    JSON_QUERY(READPERMISSION, '$') = '{}' " +
                    "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.companies')) " +
                    "        WHERE value IN (SELECT COMPANYID FROM @TargetIds)) " +
                    "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.sites')) " +
                    "        WHERE value IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) " +
                    "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.departments')) " +
                    "        WHERE value IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) " +
                    "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.users')) " +
                    "        WHERE value in (SELECT USERID FROM  Users WHERE DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds)))))) tobeDeleted ON tobeDeleted.ID = cache.ID ";

    /**
     * Queues the item-type update for later execution and stores it as query text with user 0 and
     * the current time. The doubled quotes are SQL escapes, so the stored text holds single quotes
     * around the operator name.
     */
    public static final String BATCH_UPDATE_BILL_ITEM_TYPES =
            // insert batchupdate to update bill item types
    " INSERT INTO BatchUpdates (USERID,REQUESTSOURCE,UPDATEQUERYSTRING,REQUESTDATETIME) VALUES(0,'Billitem type upt/auto','DECLARE @operatorId INT = (SELECT TOP 1 OPERATORID FROM Operator WHERE TYPE = 2 AND NAME = ''Turkcell'') EXEC UpdateBillItems @processType=0, @operatorId=@operatorId',GETDATE()) ";

    public static final String BATCH_UPDATE_DISCOUNTED_COST =
            // insert batchupdate to update discounts
    " INSERT INTO BatchUpdates (USERID,REQUESTSOURCE,UPDATEQUERYSTRING,REQUESTDATETIME) VALUES(0,'Discount Recalculate','DECLARE @billDate DATE = ''' + CONVERT(VARCHAR, @previousBillDate, 23) + ''' EXEC UpdateDiscountedItems @billDate=@billDate',DATEADD(MINUTE, 1, GETDATE())) ";

    /**
     * The first SELECT and END close the block opened by PERMISSION_CHECK. The result has one row
     * per resulttype, and CURSOR only writes 1, so a successful run returns the inserted bill item
     * count with type 1. If no item was inserted the result has no rows. A rejected import,
     * meaning one that is too old or has no valid rows, returns the single row -1, -1.
     */
    public static final String END =
            // return resulting report
            " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END " +
                    "ELSE " +
                    "BEGIN SELECT -1 AS TOTAL, -1 AS resulttype  END ";
}
