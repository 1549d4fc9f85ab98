/*
 * Holds two T-SQL batches, as Java strings with named parameters, that validate one staged usage
 * import and then report on it. VALIDATE works on the TemporaryVodafoneUsageReport rows of
 * :importId. It resolves each row's company, flags rejected rows with IMPORTSTATUS 3 and a RESULT
 * reason, marks the remaining rows 1 'eligible to insert.', and writes the counts into
 * ImportHistory. GET_CONTROL_RESULT_STRING counts rows by the RESULT texts that VALIDATE writes,
 * so it is meant to run after VALIDATE for the same import. The job parameter is spelled :jobid in
 * the first batch and :jobId in the second, and the caller must bind each name exactly as written.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.usage;

/**
 * In VALIDATE the order of steps matters: names are mapped to COMPANYID before unmatched rows are
 * rejected, and the bill date is checked before BILLASFORMAT is built, because the 'missing line'
 * join matches Lines on BILLASFORMAT. Any row whose IMPORTSTATUS is still null at the end becomes
 * eligible. Among exact duplicate rows, the one with the lowest IMPORTROWID keeps DENSE_RANK 1 and
 * stays; the other copies are rejected. For example, BILLDATE '202402' with VFONEBILLDAY 31 gives
 * 2024-02-29, because the day is capped at the end of the month. A null VFONEBILLDAY gives day 1.
 */
public class ImportControlVodafoneUsageReportSqlStatements {

    // Marks each imported usage row as invalid or eligible to insert and stores the row counts in ImportHistory.
    public static final String VALIDATE =
            " DECLARE @process_type bigint, @IMPORTID bigint, @JOBID bigint " +
            " set @process_type = :processType " +
            " set @IMPORTID = :importId set @JOBID = :jobid " +
            " DROP TABLE IF EXISTS #validCompanyList " +
            " CREATE TABLE #validCompanyList " +
            "                           ( " +
            "                               ID              BIGINT, " +
            "                               COMPANYNAME     NVARCHAR(500), " +
            "                               COMPANYFULLNAME NVARCHAR(500), " +
            "                               NORMNAME        NVARCHAR(500) " +
            "                           ) " +
            " IF (SELECT TOP 1 auc.VALIDCOMPANIES " +
            "     FROM AutoUpdaterJobs auj WITH (NOLOCK) " +
            "              JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID " +
            "     WHERE auj.ID = @JOBID) IS NULL " +
            "     BEGIN " +
            "         INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME) " +
            "             (SELECT COMPANYID, COMPANYNAME, COMPANYFULLNAME, " +
            "                     REPLACE(REPLACE(COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI " +
            "              FROM Company WITH (NOLOCK) WHERE STATUS = 1) " +
            "     END " +
            " ELSE " +
            "     BEGIN " +
            "         INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME) " +
            "             (SELECT c.COMPANYID, c.COMPANYNAME, c.COMPANYFULLNAME, " +
            "                     REPLACE(REPLACE(c.COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI " +
            "              FROM Company c WITH (NOLOCK) " +
            "                       JOIN (SELECT DISTINCT value " +
            "                             FROM " +
            "                                 STRING_SPLIT( " +
            "                                         (SELECT TOP 1 abc = STUFF( " +
            "                                                 (SELECT TOP 1 ',' + auc.VALIDCOMPANIES " +
            "                                                  FROM AutoUpdaterJobs auj WITH (NOLOCK) " +
            "                                                           JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID " +
            "                                                  WHERE auj.ID = @JOBID " +
            "                                                  FOR XML PATH ('')), 1, 1, '') " +
            "                                          FROM AutoUpdaterClients WITH (NOLOCK)), ',' " +
            "                                 )) A ON A.value = c.COMPANYID) " +
            "     END " +
            " CREATE INDEX IX_vcl_companyname ON #validCompanyList (COMPANYNAME) " +
            " CREATE INDEX IX_vcl_normname ON #validCompanyList (NORMNAME) " +
            " IF NOT EXISTS(SELECT * FROM TemporaryVodafoneUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND COMPANYNAME IS NOT NULL) " +
            " BEGIN " +
            " UPDATE d " +
            " SET COMPANYNAME = (SELECT COMPANYNAME " +
            "                     FROM Company WITH (NOLOCK) " +
            "                     WHERE COMPANYID IN (SELECT COMPANYID " +
            "                                         FROM (SELECT TOP 1 COMPANYID, COUNT(COMPANYID) COMPANYCOUNT " +
            "                                               FROM Lines L WITH (NOLOCK) " +
            "                                               WHERE GSMNO IN (SELECT TOP 50 GSMNO FROM TemporaryVodafoneUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
            "                                                 AND BILLDATE BETWEEN DATEADD(MONTH, -2, GETDATE()) AND GETDATE() " +
            "                                              GROUP BY COMPANYID " +
            "                                               ORDER BY COMPANYCOUNT DESC) A)) " +
            " FROM TemporaryVodafoneUsageReport d " +
            " WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +
            " END " +
            " DROP TABLE IF EXISTS #nameToCompany SELECT DISTINCT n.COMPANYNAME, vcl.ID INTO #nameToCompany FROM (SELECT DISTINCT COMPANYNAME " +
            "       FROM TemporaryVodafoneUsageReport WITH (NOLOCK) " +
            "       WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n " +
            "          JOIN #validCompanyList vcl " +
            "               ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR " +
            "                   REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME) " +
            " UPDATE d SET COMPANYID = m.ID FROM TemporaryVodafoneUsageReport d " +
            "         JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME WHERE d.IMPORTID = @IMPORTID " +
            "  AND d.IMPORTSTATUS IS NULL OPTION (RECOMPILE) " +

            " UPDATE d SET " +
            " IMPORTSTATUS = 3, " +
            " RESULT = 'invalid company' FROM " +
            " TemporaryVodafoneUsageReport d " +
            " JOIN ( " +
            " SELECT * FROM TemporaryVodafoneUsageReport tbr WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND COMPANYID IS NULL " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d SET IMPORTSTATUS = 3, RESULT = 'redundant in the file' FROM " +
            " TemporaryVodafoneUsageReport d " +
            " JOIN ( " +
            " SELECT " +
            " * " +
            " FROM " +
            " ( " +
            " SELECT " +
            " *, " +
            " DENSE_RANK() OVER ( PARTITION BY COMPANYNAME, GSMNO, BILLDATE,INTERNALVOICE,INNETWORKVOICE,CROSSNETWORKVOICE, " +
            "                     FIXEDVOICE,ROAMINGOUTGOING,ROAMINGINCOMING,INTERNATIONALVOICE,INNETWORKSMS,CROSSNETWORKSMS, " +
            "                     FIXEDSMS,ROAMINGSMS,INTERNATIONALSMS,DOMESTICINTERNET,ROAMINGINTERNET ORDER BY IMPORTROWID) AS SAMECOUNTER " +
            " FROM TemporaryVodafoneUsageReport WITH (NOLOCK) " +
            " WHERE " +
            " IMPORTID = @IMPORTID " +
            " AND IMPORTSTATUS IS NULL " +
            " ) A " +
            " WHERE " +
            " SAMECOUNTER > 1 " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +
            " UPDATE T SET " +
            "    T.IMPORTSTATUS = 3, " +
            "    T.RESULT = 'invalid GSMNO' FROM TemporaryVodafoneUsageReport T WHERE T.IMPORTID = @IMPORTID AND GSMNO IS NULL " +
            " UPDATE T SET " +
            "    T.IMPORTSTATUS = 3, " +
            "    T.RESULT = 'incorrect bill date' FROM TemporaryVodafoneUsageReport T WHERE T.IMPORTID = @IMPORTID AND " +
            "(LEN(T.BILLDATE) <> 6 " +
            "   OR TRY_CAST(T.BILLDATE AS INT) IS NULL " +
            "   OR TRY_CAST(LEFT(T.BILLDATE, 4) AS INT) < 1900 " +
            "   OR TRY_CAST(RIGHT(T.BILLDATE, 2) AS INT) NOT BETWEEN 1 AND 12) OPTION (RECOMPILE); " +
            " UPDATE T SET " +
            "    T.BILLASFORMAT = " +
            "        DATEFROMPARTS( " +
            "                Y.YearVal, " +
            "                Y.MonthVal, " +
            "                CASE " +
            "                    WHEN ISNULL(C.VFONEBILLDAY, 1) > " +
            "                         DAY(EOMONTH(DATEFROMPARTS(Y.YearVal, Y.MonthVal, 1))) " +
            "                        THEN DAY(EOMONTH(DATEFROMPARTS(Y.YearVal, Y.MonthVal, 1))) " +
            "                    ELSE ISNULL(C.VFONEBILLDAY, 1) " +
            "                    END " +
            "        ) FROM TemporaryVodafoneUsageReport T " +
            "         JOIN Company C ON C.COMPANYID = T.COMPANYID " +
            "         CROSS APPLY ( SELECT TRY_CAST(LEFT(T.BILLDATE, 4) AS INT)  AS YearVal, TRY_CAST(RIGHT(T.BILLDATE, 2) AS INT) AS MonthVal ) Y " +
            "WHERE LEN(T.BILLDATE) = 6  " +
            "  AND TRY_CAST(T.BILLDATE AS INT) IS NOT NULL  " +
            "  AND Y.YearVal >= 1900  " +
            "  AND Y.MonthVal BETWEEN 1 AND 12  " +
            "  AND T.IMPORTSTATUS IS NULL  " +
            "  AND T.IMPORTID = @IMPORTID OPTION (RECOMPILE); " +
            " UPDATE d SET " +
            " IMPORTSTATUS = 3, " +
            " RESULT = 'missing line' FROM " +
            " TemporaryVodafoneUsageReport d " +
            " JOIN ( " +
            " SELECT tbr.* FROM TemporaryVodafoneUsageReport tbr WITH (NOLOCK) " +
            " LEFT JOIN Lines l WITH (NOLOCK) " +
            " ON tbr.BILLASFORMAT = l.BILLDATE AND tbr.GSMNO = l.GSMNO where IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND l.ID IS NULL " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +
            " UPDATE TemporaryVodafoneUsageReport SET IMPORTSTATUS = 1, RESULT = 'eligible to insert.' WHERE IMPORTID = @IMPORTID " +
            " AND IMPORTSTATUS IS NULL " +
            " IF EXISTS(SELECT * FROM TemporaryVodafoneUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL) " +
            "     BEGIN " +
            "         DECLARE @companyName nvarchar(max) = (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) WHERE COMPANYID IN (SELECT TOP 1 COMPANYID FROM TemporaryVodafoneUsageReport d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL)) " +
            "         DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = @IMPORTID) " +
            "         UPDATE ImportHistory SET COMPANIES = (SELECT TOP 1 COMPANYID FROM TemporaryVodafoneUsageReport d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) WHERE IMPORTID = @IMPORTID " +
            "         if (@fileName is not null and @fileName != '' and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
            "             begin " +
            "                 update ImportHistory set FILENAME = concat(@companyName, ' | ', @fileName) " +
            "                 where IMPORTID = @IMPORTID " +
            "             end " +
            "     END " +
            " UPDATE ih SET INSERTEDROWCOUNT = c.INSERTEDROWCOUNT, " +
            "     UPDATEDROWCOUNT  = c.UPDATEDROWCOUNT, " +
            "     DELETEDROWCOUNT  = c.DELETEDROWCOUNT, " +
            "     EXISTINGROWCOUNT = c.EXISTINGROWCOUNT, " +
            "     INVALIDROWCOUNT  = c.INVALIDROWCOUNT, " +
            "     INCOMINGROWCOUNT = c.INCOMINGROWCOUNT FROM ImportHistory ih  " +
            "     CROSS APPLY (SELECT  " +
            "         SUM(CASE WHEN RESULT = 'eligible to insert.' THEN 1 ELSE 0 END) AS INSERTEDROWCOUNT, " +
            "         SUM(CASE WHEN RESULT = 'eligible to update.' THEN 1 ELSE 0 END) AS UPDATEDROWCOUNT, " +
            "         SUM(CASE WHEN RESULT = 'eligible to delete.' THEN 1 ELSE 0 END) AS DELETEDROWCOUNT, " +
            "         SUM(CASE WHEN IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 THEN 1 ELSE 0 END) AS EXISTINGROWCOUNT, " +
            "         SUM(CASE WHEN IMPORTSTATUS = 3 THEN 1 ELSE 0 END) AS INVALIDROWCOUNT, " +
            "         SUM(CASE WHEN RESULT != 'eligible to delete.' THEN 1 ELSE 0 END) AS INCOMINGROWCOUNT " +
            "       FROM TemporaryVodafoneUsageReport WITH (NOLOCK) " +
            "       WHERE IMPORTID = @IMPORTID) c WHERE ih.IMPORTID = @IMPORTID OPTION (RECOMPILE) " +
            " DROP TABLE IF EXISTS #validCompanyList DROP TABLE IF EXISTS #nameToCompany ";



    // Returns the per-category row totals of a validated import.
    public static final String GET_CONTROL_RESULT_STRING =
            "DECLARE @IMPORTID BIGINT,@JOBID bigint set @IMPORTID = :importId set @JOBID = :jobId " +
            " DECLARE @validCompanyList TABLE (ID BIGINT,COMPANYNAME NVARCHAR(500), COMPANYFULLNAME NVARCHAR(500)) " +
            " IF (SELECT top 1 auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID) IS NULL " +
            "BEGIN " +
            " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
            " (SELECT COMPANYID,COMPANYNAME,COMPANYFULLNAME FROM Company where STATUS = 1) " +
            "END " +
            "ELSE " +
            "BEGIN " +
            " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
            " (SELECT c.COMPANYID,c.COMPANYNAME,c.COMPANYFULLNAME FROM Company c JOIN ( " +
            " SELECT DISTINCT value FROM   " +
            " STRING_SPLIT(  " +
            "  (  " +
            "  SELECT TOP 1 abc = STUFF(  " +
            "  ( SELECT top 1 ','+ auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID FOR XML PATH ('')  " +
            "  ), 1, 1,  '' ) FROM   " +
            "  AutoUpdaterClients  " +
            "  ),  " +
            " ','  " +
            "  ) " +
            " ) A ON A.value = c.COMPANYID) " +
            "END " +
            " SELECT (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT != 'redundant in the file') AS ERRORTOTAL, " +
            " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to insert.') AS INSERTEDTOTAL, " +
            " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to update.') AS UPDATEDTOTAL, " +
            " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to delete.') AS DELETEDTOTAL,  " +
            "  " +
            "  (SELECT COUNT(*) FROM TemporaryVodafoneUsageReport " +
            " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'redundant in the file' " +
            " ) AS REDUNDANTINTHEFILETOTAL,  " +
            "  (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE,  " +
            "  " +
            "  (SELECT TOP 1  " +
            " COUNT(*) FROM  " +
            " TemporaryVodafoneUsageReport tbr  " +
            " JOIN Telnumbers T on tbr.GSMNO = CAST(T.AREACODE AS nvarchar(30))+ CAST(T.TELNO AS nvarchar(30))  " +
            "       LEFT JOIN @validCompanyList vcl ON T.COMPANYID = vcl.ID  " +
            "     WHERE  T.TYPE != -1 " +
            "  and T.TYPE != 3  " +
            "  AND vcl.ID IS NULL AND IMPORTID = @IMPORTID AND IMPORTSTATUS = 1) AS COMPANYMISMATCH, " +
            " ( SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'missing line') AS LINEMISMATCH " +
            " ";

}
