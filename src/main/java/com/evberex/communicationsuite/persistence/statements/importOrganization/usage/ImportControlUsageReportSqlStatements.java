/*
 * Holds two SQL Server batches that check an imported usage report. Both take named parameters and
 * read the TemporaryUsageReport rows of one import id. VALIDATE sets COMPANYID, IMPORTSTATUS and
 * RESULT on rows that still have no status, then writes row counters and company details into
 * ImportHistory. GET_CONTROL_RESULT_STRING reads those statuses and result texts back as one row
 * of totals, so it finds nothing until VALIDATE has run, and the result strings in the two batches
 * must stay identical. Each batch takes its valid companies from the job's client list of company
 * ids, or from every company with STATUS 1 when that list is null.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.usage;

/**
 * In VALIDATE each check updates only rows whose IMPORTSTATUS is still null, so a row keeps the
 * first failure it meets (invalid company, then missing line, then redundant in the file), and
 * rows left over become status 1, eligible to insert. A name matches either COMPANYNAME directly,
 * ignoring case and accents, or the full name with spaces and dots removed, so 'A.B Trade' and 'AB
 * Trade' both become 'ABTrade'. If duplicate rows have IMPORTROWIDs 5, 9 and 12, they rank 1, 2
 * and 3, so VALIDATE marks rows 9 and 12 redundant. REDUNDANTINTHEFILETOTAL counts only rank 2,
 * which gives one per group.
 */
public class ImportControlUsageReportSqlStatements
{
	// Resolves companies for the imported usage rows, marks each row's import status and result,
	// and updates the row counters of the import history entry.
	public static final String VALIDATE =
		" DECLARE  "
		+ "@process_type bigint, "
		+ "@IMPORTID bigint, "
		+ "@JOBID bigint "
		+ " set @process_type = :processType "
		+ "set @IMPORTID = :importId "
		+ "set @JOBID = :jobid "
		+ "DROP TABLE IF EXISTS #validCompanyList "
		+ "CREATE TABLE #validCompanyList"
		+ "                          "
		+ " (   "
		+ "  ID              BIGINT,"
		+ "   COMPANYNAME     NVARCHAR(500),"
		+ "    COMPANYFULLNAME NVARCHAR(500),     NORMNAME        NVARCHAR(500)  )  "
		+ "IF (SELECT TOP 1 auc.VALIDCOMPANIES    FROM" + " AutoUpdaterJobs auj WITH (NOLOCK)"
		+ "             JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID "
		+ "    WHERE auj.ID = @JOBID) IS NULL    "
		+ " BEGIN        INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME)   "
		+ "          (SELECT COMPANYID, COMPANYNAME, COMPANYFULLNAME,"
		+ "                    REPLACE(REPLACE(COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI   "
		+ "           FROM Company WITH (NOLOCK) WHERE STATUS = 1)    "
		+ " END "
		+ "ELSE     "
		+ "BEGIN        INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME)        "
		+ "    (SELECT c.COMPANYID, c.COMPANYNAME, c.COMPANYFULLNAME,                    REPLACE(REPLACE(c.COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI"
		+ "   FROM Company c WITH (NOLOCK)                     JOIN (SELECT DISTINCT value                            FROM "
		+ "                               STRING_SPLIT(                                        (SELECT TOP 1 abc = STUFF(   "
		+ "              (SELECT TOP 1 ',' + auc.VALIDCOMPANIES          "
		+ "                        FROM AutoUpdaterJobs auj WITH (NOLOCK)   "
		+ "                                JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID          "
		+ "       WHERE auj.ID = @JOBID                           "
		+ "       FOR XML PATH ('')), 1, 1, '')            "
		+ "                              FROM AutoUpdaterClients WITH (NOLOCK)), ',')) A ON A.value = c.COMPANYID) END "
		+ " CREATE INDEX IX_vcl_companyname ON #validCompanyList (COMPANYNAME) "
		+ "   CREATE INDEX IX_vcl_normname ON #validCompanyList (NORMNAME)  "
		+ "DROP TABLE IF EXISTS #nameToCompany  "
		+ "SELECT DISTINCT n.COMPANYNAME, vcl.ID INTO #nameToCompany"
		+ " FROM (SELECT DISTINCT COMPANYNAME       FROM TemporaryUsageReport WITH (NOLOCK)       "
		+ "WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n    "
		+ "      JOIN #validCompanyList vcl                       "
		+ "ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR               "
		+ "         REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME)    "
		+ "   UPDATE d SET COMPANYID = m.ID FROM TemporaryUsageReport d  "
		+ "        JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME  "
		+ "WHERE d.IMPORTID = @IMPORTID   AND d.IMPORTSTATUS IS NULL OPTION (RECOMPILE)   "
		+ "UPDATE d SET  IMPORTSTATUS = 3,  RESULT = 'invalid company'  FROM  TemporaryUsageReport d "
		+ " JOIN (  SELECT * FROM TemporaryUsageReport tbr WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND COMPANYID IS NULL  ) C "
		+ "ON C.IMPORTROWID = d.IMPORTROWID   UPDATE d SET  IMPORTSTATUS = 3,  RESULT = 'missing line' FROM  TemporaryUsageReport d  "
		+ "JOIN (  SELECT tbr.* FROM TemporaryUsageReport tbr WITH (NOLOCK)  "
		+ "LEFT JOIN Lines l WITH (NOLOCK)  "
		+ "ON tbr.BILLASFORMAT = l.BILLDATE AND tbr.GSMNO = l.GSMNO where IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND l.ID IS NULL  ) C "
		+ "ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) UPDATE d SET IMPORTSTATUS = 3, RESULT = 'redundant in the file' "
		+ "FROM  TemporaryUsageReport d  JOIN (  SELECT  *  FROM  (  SELECT  *,  "
		+ "DENSE_RANK() OVER ( "
		+ "PARTITION BY COMPANYNAME, GSMNO, USAGETYPE, BILLDATE,  USAGEAMOUNT ORDER BY IMPORTROWID) AS SAMECOUNTER  FROM TemporaryUsageReport WITH (NOLOCK)  WHERE  IMPORTID = @IMPORTID  AND IMPORTSTATUS IS NULL  ) A  WHERE  SAMECOUNTER > 1  ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE)    "
		+ "  UPDATE   d SET   IMPORTSTATUS = 3,   RESULT = 'does not exists in lines' "
		+ "FROM   TemporaryUsageReport d   JOIN (  "
		+ "SELECT tur.* FROM TemporaryUsageReport tur WITH (NOLOCK) "
		+ "LEFT JOIN Lines l WITH (NOLOCK) "
		+ "ON (tur.GSMNO = l.GSMNO AND tur.BILLASFORMAT = l.BILLDATE)  WHERE IMPORTID = @IMPORTID   "
		+ "AND IMPORTSTATUS IS NULL AND l.ID IS NULL   ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE)  UPDATE TemporaryUsageReport SET IMPORTSTATUS = 1, RESULT = 'eligible to insert.' WHERE IMPORTID = @IMPORTID  "
		+ "AND IMPORTSTATUS IS NULL  "
		+ "IF EXISTS(SELECT * FROM TemporaryUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL)    "
		+ " BEGIN        DECLARE @companyName nvarchar(max) " +
		"= (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) " +
		"WHERE COMPANYID IN (SELECT TOP 1 COMPANYID FROM TemporaryUsageReport d WITH (NOLOCK) " +
		"WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL))        " +
		" DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory " +
		"WITH (NOLOCK) where IMPORTID = @IMPORTID)         " +
		"UPDATE ImportHistory SET COMPANIES = " +
		"(SELECT TOP 1 COMPANYID FROM TemporaryUsageReport d WITH (NOLOCK) " +
		"WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) " +
		"WHERE IMPORTID = @IMPORTID " +
		"         if (@fileName is not null " +
		"and @fileName != '' " +
		"and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%')            " +
		" begin                 " +
		"update ImportHistory " +
		"set FILENAME = concat(@companyName, ' | ', @fileName)                 " +
		"where IMPORTID = @IMPORTID             end    "
		+ " END  "
		+ "UPDATE ih SET INSERTEDROWCOUNT = c.INSERTEDROWCOUNT,     "
		+ " UPDATEDROWCOUNT  = c.UPDATEDROWCOUNT,     "
		+ "DELETEDROWCOUNT  = c.DELETEDROWCOUNT,     "
		+ "EXISTINGROWCOUNT = c.EXISTINGROWCOUNT,     "
		+ "INVALIDROWCOUNT  = c.INVALIDROWCOUNT,     "
		+ "INCOMINGROWCOUNT = c.INCOMINGROWCOUNT FROM ImportHistory ih      "
		+ " CROSS APPLY (SELECT          SUM(CASE WHEN RESULT = 'eligible to insert.' THEN 1 ELSE 0 END) AS INSERTEDROWCOUNT, "
		+ "         SUM(CASE WHEN RESULT = 'eligible to update.' THEN 1 ELSE 0 END) AS UPDATEDROWCOUNT, "
		+ "         SUM(CASE WHEN RESULT = 'eligible to delete.' THEN 1 ELSE 0 END) AS DELETEDROWCOUNT, "
		+ "         SUM(CASE WHEN IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 THEN 1 ELSE 0 END) AS EXISTINGROWCOUNT, "
		+ "         SUM(CASE WHEN IMPORTSTATUS = 3 THEN 1 ELSE 0 END) AS INVALIDROWCOUNT, "
		+ "         SUM(CASE WHEN RESULT != 'eligible to delete.' THEN 1 ELSE 0 END) AS INCOMINGROWCOUNT        "
		+ "FROM TemporaryUsageReport WITH (NOLOCK)        WHERE IMPORTID = @IMPORTID) c "
		+ "WHERE ih.IMPORTID = @IMPORTID OPTION (RECOMPILE)  "
		+ "DROP TABLE IF EXISTS #validCompanyList "
		+ "DROP TABLE IF EXISTS #nameToCompany ";

	// Returns the per-category totals of a validated usage import.
	public static final String GET_CONTROL_RESULT_STRING =  "DECLARE @IMPORTID BIGINT,@JOBID bigint " +
		"set @IMPORTID = :importId set @JOBID = :jobId  " +
		"DECLARE @validCompanyList TABLE (ID BIGINT,COMPANYNAME NVARCHAR(500), COMPANYFULLNAME NVARCHAR(500))  " +
		"IF (SELECT top 1 auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID) IS NULL " +
		"BEGIN  INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME)  " +
		"(SELECT COMPANYID,COMPANYNAME,COMPANYFULLNAME FROM Company where STATUS = 1) END  " +
		"ELSE BEGIN  INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME)  " +
		"(SELECT c.COMPANYID,c.COMPANYNAME,c.COMPANYFULLNAME " +
		"FROM Company c JOIN (  SELECT DISTINCT value " +
		"FROM    STRING_SPLIT(   " +
		"(   SELECT TOP 1 abc = STUFF(   ( SELECT top 1 ','+ auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc " +
		"ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID FOR XML PATH ('')   ), 1, 1,  '' ) " +
		"FROM    AutoUpdaterClients   ),  ','   ) ) A ON A.value = c.COMPANYID) END  " +
		"SELECT (SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport " +
		"where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT != 'redundant in the file') AS ERRORTOTAL,  " +
		"(SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport " +
		"where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to insert.') AS INSERTEDTOTAL,  " +
		"(SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport " +
		"where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to update.') AS UPDATEDTOTAL,  " +
		"(SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport " +
		"where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to delete.') AS DELETEDTOTAL,   " +
		"(SELECT COUNT(ROWCOUNTER) from (  " +
		"SELECT *, DENSE_RANK() OVER (PARTITION BY COMPANYNAME,GSMNO,USAGETYPE,BILLDATE,USAGEAMOUNT ORDER BY IMPORTROWID)  " +
		"AS ROWCOUNTER  FROM TemporaryUsageReport WHERE IMPORTID = @IMPORTID )A WHERE ROWCOUNTER =2  ) " +
		"AS REDUNDANTINTHEFILETOTAL,   (SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport " +
		"where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE,  " +
		" (SELECT TOP 1  COUNT(*) FROM  " +
		"TemporaryUsageReport tbr  JOIN Telnumbers T on tbr.GSMNO = CAST(T.AREACODE AS nvarchar(30))+ CAST(T.TELNO AS nvarchar(30))        " +
		"LEFT JOIN @validCompanyList vcl ON T.COMPANYID = vcl.ID      " +
		"WHERE  T.TYPE != -1  and T.TYPE != 3   AND vcl.ID IS NULL AND IMPORTID = @IMPORTID AND IMPORTSTATUS = 1) AS COMPANYMISMATCH,  " +
		"( SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport " +
		"where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'missing line') AS LINEMISMATCH  ";
}
