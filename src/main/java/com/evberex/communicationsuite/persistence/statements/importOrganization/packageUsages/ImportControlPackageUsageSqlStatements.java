/*
 * Holds two SQL Server batches, stored as string constants, that check a staged usage import whose
 * rows sit in TemporaryCurrentUsage under one IMPORTID. VALIDATE works out each row's company and
 * user, marks each row that still has no status as status 3 'invalid company' or status 1
 * 'eligible to insert.', and writes row counts and a company-prefixed file name to ImportHistory.
 * GET_CONTROL_RESULT_STRING only reads those rows back and returns a single row of totals. Its
 * insert and invalid-company figures therefore reflect VALIDATE only when it runs afterwards for
 * the same import. Both batches take the import and job ids as named parameters, and the job's
 * client limits which companies count as valid.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.packageUsages;

/**
 * Holds only static String constants and no state. Each SQL fragment ends in a space before the
 * next one is concatenated, and dropping that space would fuse two keywords or names. Callers must
 * bind the named placeholders before running a batch. The job placeholder is spelled :jobid in
 * VALIDATE and :jobId in GET_CONTROL_RESULT_STRING, so the binding name must match each one
 * exactly.
 */
public class ImportControlPackageUsageSqlStatements {

    /**
     * Steps run in this order. First it fills #validCompanyList: with every status-1 company when
     * the client has no VALIDCOMPANIES, otherwise with the comma-split ids from that list. If no
     * row has a COMPANYNAME, it copies in the company owning most of 50 of the file's GSMNO lines
     * billed within one, then two, months before the first row's DATEFORMATTED. Names match case-
     * and accent-insensitively, either exactly or with spaces and dots removed. TELNO shorter than
     * 7 with COUNTRYCODE 90 is zero-padded, so area 532, number 12345 gives 5320012345. Unmatched
     * USERID becomes 0. Companyless rows get status 3 and the rest get status 1. ImportHistory
     * receives counts and a prefixed FILENAME.
     */
    public static final String VALIDATE = " DECLARE @process_type bigint,     @IMPORTID bigint,     @JOBID bigint set @process_type = :processType set @IMPORTID = :importId " +
            "set @JOBID = :jobid " +
            "DROP TABLE IF EXISTS #validCompanyList " +

            "CREATE TABLE #validCompanyList                           (                               ID              BIGINT,                               COMPANYNAME     NVARCHAR(500),                               COMPANYFULLNAME NVARCHAR(500),                               NORMNAME        NVARCHAR(500)                           ) " +

            "IF (SELECT TOP 1 auc.VALIDCOMPANIES " +
            "    FROM AutoUpdaterJobs auj WITH (NOLOCK) " +
            "             JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID " +
            "    WHERE auj.ID = @JOBID) IS NULL " +
            "    BEGIN " +
            "        INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME) " +
            "            (SELECT COMPANYID, COMPANYNAME, COMPANYFULLNAME, " +
            "                    REPLACE(REPLACE(COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI " +
            "             FROM Company WITH (NOLOCK) WHERE STATUS = 1) " +
            "    END " +
            "ELSE " +
            "    BEGIN " +
            "        INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME) " +
            "            (SELECT c.COMPANYID, c.COMPANYNAME, c.COMPANYFULLNAME, " +
            "                    REPLACE(REPLACE(c.COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI " +
            "             FROM Company c WITH (NOLOCK) " +
            "                      JOIN (SELECT DISTINCT value " +
            "                            FROM " +
            "                                STRING_SPLIT( " +
            "                                        (SELECT TOP 1 abc = STUFF( " +
            "                                                (SELECT TOP 1 ',' + auc.VALIDCOMPANIES " +
            "                                                 FROM AutoUpdaterJobs auj WITH (NOLOCK) " +
            "                                                          JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID " +
            "                                                 WHERE auj.ID = @JOBID " +
            "                                                 FOR XML PATH ('')), 1, 1, '') " +
            "                                         FROM AutoUpdaterClients WITH (NOLOCK)), ',' " +
            "                                )) A ON A.value = c.COMPANYID) " +
            "    END " +

            "CREATE INDEX IX_vcl_companyname ON #validCompanyList (COMPANYNAME) " +
            "CREATE INDEX IX_vcl_normname ON #validCompanyList (NORMNAME) " +

            "IF NOT EXISTS(SELECT * FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND COMPANYNAME IS NOT NULL) " +
            "    BEGIN " +
            "    UPDATE d " +
            "SET COMPANYNAME = (SELECT COMPANYNAME " +
            "                   FROM Company WITH (NOLOCK) " +
            "                   WHERE COMPANYID IN (SELECT COMPANYID " +
            "                                       FROM (SELECT TOP 1 COMPANYID, COUNT(COMPANYID) COMPANYCOUNT " +
            "                                             FROM Lines L WITH (NOLOCK) " +
            "                                             WHERE GSMNO IN (SELECT TOP 50 GSMNO FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
            "                                               AND BILLDATE BETWEEN DATEADD(MONTH, -1, (SELECT TOP 1 DATEFORMATTED " +
            "                                                                                        FROM TemporaryCurrentUsage WITH (NOLOCK) " +
            "                                                                                        WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3))) " +
            "                                                 AND (SELECT TOP 1 DATEFORMATTED " +
            "                                                      FROM TemporaryCurrentUsage WITH (NOLOCK) " +
            "                                                      WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
            "                                             GROUP BY COMPANYID " +
            "                                             ORDER BY COMPANYCOUNT DESC) A)) " +
            "    FROM TemporaryCurrentUsage d " +
            "    WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +

            "    END " +

            "IF NOT EXISTS(SELECT * FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND COMPANYNAME IS NOT NULL) " +
            "    BEGIN " +
            "    UPDATE d " +
            "SET COMPANYNAME = (SELECT COMPANYNAME " +
            "                   FROM Company WITH (NOLOCK) " +
            "                   WHERE COMPANYID IN (SELECT COMPANYID " +
            "                                       FROM (SELECT TOP 1 COMPANYID, COUNT(COMPANYID) COMPANYCOUNT " +
            "                                             FROM Lines L WITH (NOLOCK) " +
            "                                             WHERE GSMNO IN (SELECT TOP 50 GSMNO FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
            "                                               AND BILLDATE BETWEEN DATEADD(MONTH, -2, (SELECT TOP 1 DATEFORMATTED " +
            "                                                                                         FROM TemporaryCurrentUsage WITH (NOLOCK) " +
            "                                                                                         WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3))) " +
            "                                                 AND (SELECT TOP 1 DATEFORMATTED " +
            "                                                      FROM TemporaryCurrentUsage WITH (NOLOCK) " +
            "                                                      WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
            "                                             GROUP BY COMPANYID " +
            "                                             ORDER BY COMPANYCOUNT DESC) A)) " +
            "    FROM TemporaryCurrentUsage d " +
            "    WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +

            "    END " +

            "DROP TABLE IF EXISTS #nameToCompany " +
            "SELECT DISTINCT n.COMPANYNAME, vcl.ID INTO #nameToCompany " +
            "FROM (SELECT DISTINCT COMPANYNAME " +
            "      FROM TemporaryCurrentUsage WITH (NOLOCK) " +
            "      WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n " +
            "         JOIN #validCompanyList vcl " +
            "              ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR " +
            "                  REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME) "+

            "UPDATE d SET COMPANYID = m.ID FROM TemporaryCurrentUsage d         " +
            " JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME WHERE d.IMPORTID = @IMPORTID  "+
            "  AND d.IMPORTSTATUS IS NULL OPTION (RECOMPILE)  "+


            "DROP TABLE IF EXISTS #tel " +
            "SELECT T.COMPANYID, " +
            "       (CASE " +
            "            WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 " +
            "                THEN CONCAT(T.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(T.TELNO AS VARCHAR(7)), 7)) " +
            "            ELSE CONCAT(T.AREACODE, T.TELNO) END) AS KEYGSMNO, " +
            "       T.USERID INTO #tel " +
            "FROM Telnumbers T WITH (NOLOCK) " +
            "WHERE T.TYPE = 3 " +
            "  AND T.COMPANYID IN (SELECT DISTINCT COMPANYID FROM TemporaryCurrentUsage WITH (NOLOCK) " +
            "                      WHERE IMPORTID = @IMPORTID AND COMPANYID IS NOT NULL) "+


            "CREATE INDEX IX_tel_company_gsmno ON #tel (COMPANYID, KEYGSMNO) INCLUDE (USERID)  "+

            "UPDATE d SET d.USERID = A.USERID FROM TemporaryCurrentUsage d " +
            "JOIN      (SELECT DISTINCT tcu.IMPORTROWID, t.USERID " +
            "      FROM TemporaryCurrentUsage tcu WITH (NOLOCK) " +
            "               JOIN #tel t ON t.COMPANYID = tcu.COMPANYID AND tcu.GSMNO = t.KEYGSMNO " +
            "      WHERE tcu.IMPORTID = @IMPORTID AND tcu.COMPANYID IS NOT NULL) A ON d.IMPORTROWID = A.IMPORTROWID AND d.IMPORTID = @IMPORTID  "+
            " OPTION (RECOMPILE)  "+

            "UPDATE d SET d.USERID = 0 FROM TemporaryCurrentUsage d WHERE IMPORTID = @IMPORTID AND d.USERID IS NULL " +

            "UPDATE d SET IMPORTSTATUS = 3, " +
            "             RESULT       = 'invalid company' " +
            " FROM TemporaryCurrentUsage d " +
            "          JOIN (SELECT * " +
            "                FROM TemporaryCurrentUsage tbr WITH (NOLOCK) " +
            "                WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND COMPANYID IS NULL) C " +
            "               ON C.IMPORTROWID = d.IMPORTROWID " +

            "UPDATE TemporaryCurrentUsage SET IMPORTSTATUS = 1, " +
            "                                 RESULT       = 'eligible to insert.' " +
            "WHERE IMPORTID = @IMPORTID " +
            "  AND IMPORTSTATUS IS NULL " +

            "IF EXISTS(SELECT * FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL) " +
            "    BEGIN " +
            "        DECLARE @companyName nvarchar(max) = (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) WHERE COMPANYID IN (SELECT TOP 1 COMPANYID FROM TemporaryCurrentUsage d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL)) " +
            "        DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = @IMPORTID) " +
            "        UPDATE ImportHistory SET COMPANIES = (SELECT TOP 1 COMPANYID FROM TemporaryCurrentUsage d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) WHERE IMPORTID = @IMPORTID " +
            " " +
            "        if (@fileName is not null and @fileName != '' and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
            "            begin " +
            "                update ImportHistory set FILENAME = concat(@companyName, ' | ', @fileName) " +
            "                where IMPORTID = @IMPORTID " +
            "            end " +
            "    END " +

            "UPDATE ih SET INSERTEDROWCOUNT = c.INSERTEDROWCOUNT, " +
            "              UPDATEDROWCOUNT  = c.UPDATEDROWCOUNT, " +
            "              DELETEDROWCOUNT  = c.DELETEDROWCOUNT, " +
            "              EXISTINGROWCOUNT = c.EXISTINGROWCOUNT, " +
            "              INVALIDROWCOUNT  = c.INVALIDROWCOUNT, " +
            "              INCOMINGROWCOUNT = c.INCOMINGROWCOUNT " +
            "FROM ImportHistory ih " +
            "         CROSS APPLY (SELECT " +
            "                         SUM(CASE WHEN RESULT = 'eligible to insert.' THEN 1 ELSE 0 END) AS INSERTEDROWCOUNT, " +
            "                         SUM(CASE WHEN RESULT = 'eligible to update.' THEN 1 ELSE 0 END) AS UPDATEDROWCOUNT, " +
            "                         SUM(CASE WHEN RESULT = 'eligible to delete.' THEN 1 ELSE 0 END) AS DELETEDROWCOUNT, " +
            "                         SUM(CASE WHEN IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 THEN 1 ELSE 0 END) AS EXISTINGROWCOUNT, " +
            "                         SUM(CASE WHEN IMPORTSTATUS = 3 THEN 1 ELSE 0 END) AS INVALIDROWCOUNT, " +
            "                         SUM(CASE WHEN RESULT != 'eligible to delete.' THEN 1 ELSE 0 END) AS INCOMINGROWCOUNT " +
            "                       FROM TemporaryCurrentUsage WITH (NOLOCK) " +
            "                       WHERE IMPORTID = @IMPORTID) c " +
            "WHERE ih.IMPORTID = @IMPORTID OPTION (RECOMPILE)  " +

            "DROP TABLE IF EXISTS #validCompanyList " +
            "DROP TABLE IF EXISTS #nameToCompany " +
            "DROP TABLE IF EXISTS #tel ";

    /**
     * Returns one row of counts for the import. It builds a table variable of valid companies in
     * the same way as VALIDATE. ERRORTOTAL counts status-3 rows whose RESULT is not 'redundant in
     * the file', and a NULL RESULT fails that test, so those rows are not counted. INSERTEDTOTAL,
     * UPDATEDTOTAL and DELETEDTOTAL count status-1 rows by their RESULT text. ALREADYEXISTSINLINE
     * and COMPANYMISMATCH count status-3 rows with the matching RESULT. REDUNDANTINTHEFILETOTAL
     * ranks rows that share COMPANYNAME, GSMNO, DATE, PACKAGENAME and the three amounts by
     * IMPORTROWID, then counts rank 2. With distinct IMPORTROWIDs, a group of three identical rows
     * therefore adds 1 and a unique row adds 0.
     */
    public static final String GET_CONTROL_RESULT_STRING = " DECLARE @IMPORTID BIGINT,@JOBID bigint set @IMPORTID = :importId set @JOBID = :jobId " +
            "DECLARE @validCompanyList TABLE                           (                               ID              BIGINT,                               COMPANYNAME     NVARCHAR(500),                               COMPANYFULLNAME NVARCHAR(500)                           ) " +
            "IF (SELECT TOP 1 auc.VALIDCOMPANIES " +
            "    FROM AutoUpdaterJobs auj " +
            "             JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID " +
            "    WHERE auj.ID = @JOBID) IS NULL " +
            "    BEGIN " +
            "        INSERT INTO @validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME) " +
            "            (SELECT COMPANYID, COMPANYNAME, COMPANYFULLNAME FROM Company WHERE STATUS = 1) " +
            "    END " +
            "ELSE " +
            "    BEGIN " +
            "        INSERT INTO @validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME) " +
            "            (SELECT c.COMPANYID, c.COMPANYNAME, c.COMPANYFULLNAME " +
            "             FROM Company c " +
            "                      JOIN (SELECT DISTINCT value " +
            "                            FROM " +
            "                                STRING_SPLIT( " +
            "                                        (SELECT TOP 1 abc = STUFF( " +
            "                                                (SELECT TOP 1 ',' + auc.VALIDCOMPANIES " +
            "                                                 FROM AutoUpdaterJobs auj " +
            "                                                          JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID " +
            "                                                 WHERE auj.ID = @JOBID " +
            "                                                 FOR XML PATH ('')), 1, 1, '') " +
            "                                         FROM AutoUpdaterClients), ',' " +
            "                                )) A ON A.value = c.COMPANYID) " +
            "    END " +
            "SELECT (SELECT TOP 1 COUNT(*) " +
            "        FROM TemporaryCurrentUsage " +
            "        WHERE IMPORTID = @IMPORTID " +
            "          AND IMPORTSTATUS = 3 " +
            "          AND RESULT != 'redundant in the file')  AS ERRORTOTAL, " +
            "       (SELECT TOP 1 COUNT(*) " +
            "        FROM TemporaryCurrentUsage " +
            "        WHERE IMPORTID = @IMPORTID " +
            "          AND IMPORTSTATUS = 1 " +
            "          AND RESULT = 'eligible to insert.')     AS INSERTEDTOTAL, " +
            "       (SELECT TOP 1 COUNT(*) " +
            "        FROM TemporaryCurrentUsage " +
            "        WHERE IMPORTID = @IMPORTID " +
            "          AND IMPORTSTATUS = 1 " +
            "          AND RESULT = 'eligible to update.')     AS UPDATEDTOTAL, " +
            "       (SELECT TOP 1 COUNT(*) " +
            "        FROM TemporaryCurrentUsage " +
            "        WHERE IMPORTID = @IMPORTID " +
            "          AND IMPORTSTATUS = 1 " +
            "          AND RESULT = 'eligible to delete.')     AS DELETEDTOTAL, " +
            "       (SELECT COUNT(ROWCOUNTER) " +
            "        FROM (SELECT *, " +
            "                     DENSE_RANK() OVER (PARTITION BY COMPANYNAME, GSMNO, DATE, PACKAGENAME, USEDAMOUNT, LEFTAMOUNT, LEFTPERCENT ORDER BY IMPORTROWID) AS ROWCOUNTER " +
            "              FROM TemporaryCurrentUsage " +
            "              WHERE IMPORTID = @IMPORTID) A " +
            "        WHERE ROWCOUNTER = 2)                    AS REDUNDANTINTHEFILETOTAL, " +
            "       (SELECT TOP 1 COUNT(*) " +
            "        FROM TemporaryCurrentUsage " +
            "        WHERE IMPORTID = @IMPORTID " +
            "          AND IMPORTSTATUS = 3 " +
            "          AND RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE, " +
            "       ((SELECT TOP 1 COUNT(*) " +
            "         FROM TemporaryCurrentUsage " +
            "         WHERE IMPORTID = @IMPORTID " +
            "           AND IMPORTSTATUS = 3 " +
            "           AND RESULT = 'invalid company'))      AS COMPANYMISMATCH ";

}
