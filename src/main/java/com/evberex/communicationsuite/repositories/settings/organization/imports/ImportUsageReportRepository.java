/*
 * Stages, checks and applies a usage-report import through SQL Server batches run on a
 * NamedParameterJdbcTemplate. Rows first go into TemporaryUsageReport through
 * importControlAddData, which also stamps the import's ImportHistory row. importControlValidate
 * then gives each row still without IMPORTSTATUS either status 3 with a reason or status 1, and
 * writes counts back to ImportHistory. getControlResult, isLinesMissing and the list readers
 * report on that staged state, and save copies status 1 amounts into Lines. isAvailable, delete
 * and arvdelete work across imports through ImportHistory.STATUS, COMPANIES and the archive table
 * that the list readers also read.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportUsageReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlUsageReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.importHistory.ImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUsageReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean; IMPORTID is the key that ties staged rows in TemporaryUsageReport and
 * TemporaryUsageReportArv to their ImportHistory row, and every statement runs through the one
 * injected template.
 */
@Repository
public class ImportUsageReportRepository implements IImportUsageReportRepository, LoggerSupport {
    /**
     * Runs every statement here; values are bound from a MapSqlParameterSource as :name
     * parameters, except in save, where they are pasted into the SQL text before the call.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private ImportHistoryRepository importHistoryRepository;

    /**
     * Reads all staged rows of one import from both the archive and the live table, so rows moved
     * by arvdelete stay visible here. UNION drops rows that are identical in every column across
     * both tables, and ORDER BY IMPORTSTATUS DESC puts status 3 rows ahead of status 1 rows.
     */
    @Override
    public List<TemporaryControlUsageReportEntity> getListByImportId(Integer importId) {
        String myQuery = "SELECT * FROM " +
                "(SELECT * FROM TemporaryUsageReportArv WHERE IMPORTID = :importId " +
                "UNION " +
                "SELECT * FROM TemporaryUsageReport WHERE IMPORTID = :importId) imports " +
                "ORDER BY IMPORTSTATUS DESC ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + myQuery);
        // Each row maps to an entity holding only the six text columns as strings; status, ids and
        // the formatted amount and date are not read back.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> TemporaryControlUsageReportEntity.builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .usageType(resultSet.getString("USAGETYPE"))
                .billDate(resultSet.getString("BILLDATE"))
                .usageAmount(resultSet.getString("USAGEAMOUNT"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    /**
     * Same read as getListByImportId, limited to status 3 rows and with an optional row limit. A
     * null top gives a plain SELECT *, while top 50 gives SELECT TOP 50 *; the query has no ORDER
     * BY, so which 50 rows return is left to the database.
     */
    @Override
    public List<TemporaryControlUsageReportEntity> getErroneousListByImportId(Integer importId, Integer top) {
        StringBuilder query = new StringBuilder("SELECT ");
        // The leading space in the next append separates the TOP value from the star, so both
        // branches produce valid text.
        if (Objects.nonNull(top)) {
            query.append("TOP ").append(top);
        }
        query
                .append(" * FROM ( ")
                .append("SELECT * FROM TemporaryUsageReportArv WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ")
                .append("UNION SELECT * FROM TemporaryUsageReport WHERE IMPORTID = :importId AND IMPORTSTATUS = 3) imports ");

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, rowNum) -> TemporaryControlUsageReportEntity.builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .usageType(resultSet.getString("USAGETYPE"))
                .billDate(resultSet.getString("BILLDATE"))
                .usageAmount(resultSet.getString("USAGEAMOUNT"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    /**
     * Classifies, in one server batch, every row of the import whose IMPORTSTATUS is still NULL.
     * Each check only touches rows still NULL, so a row keeps the first reason it fails: invalid
     * company, then missing line, then redundant in the file. Whatever is left becomes status 1
     * 'eligible to insert.'. It needs importControlAddData to have staged the rows first, because
     * good rows arrive there without IMPORTSTATUS while failed ones already carry status 3.
     */
    @Override
    public void importControlValidate(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        // A session counts as a client only when its user name contains this marker; only then is
        // a job id bound below, which can narrow the company list.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // When @JOBID is NULL or the job's client has no VALIDCOMPANIES, #validCompanyList holds
        // every Company with STATUS = 1; otherwise it holds only the ids split out of that
        // comma-separated list. An uploaded name matches on the exact name ignoring case and
        // accents, or on the full name after spaces and dots are removed from both: 'A.B. Tel Ltd'
        // and 'AB Tel Ltd' both become 'ABTelLtd'. Matched rows get COMPANYID, and rows left
        // without one fail as 'invalid company'.
        String myQuery = " DECLARE @process_type bigint, @IMPORTID bigint, @JOBID bigint " +
                " set @process_type = :processType " +
                "set @IMPORTID = :importId " +
                "set @JOBID = :jobid " +
                "DROP TABLE IF EXISTS #validCompanyList " +
                "CREATE TABLE #validCompanyList " +
                "                           ( " +
                "                               ID              BIGINT, " +
                "                               COMPANYNAME     NVARCHAR(500), " +
                "                               COMPANYFULLNAME NVARCHAR(500), " +
                "                               NORMNAME        NVARCHAR(500) " +
                "                           ) " +
                "" +
                "IF (SELECT TOP 1 auc.VALIDCOMPANIES " +
                "    FROM AutoUpdaterJobs auj WITH (NOLOCK) " +
                "             JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID " +
                "    WHERE auj.ID = @JOBID) IS NULL " +
                "    BEGIN " +
                "        INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME) " +
                "            (SELECT COMPANYID, COMPANYNAME, COMPANYFULLNAME, " +
                "                    REPLACE(REPLACE(COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI " +
                "             FROM Company WITH (NOLOCK) WHERE STATUS = 1) " +
                "    END ELSE " +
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
                "" +
                "CREATE INDEX IX_vcl_companyname ON #validCompanyList (COMPANYNAME) " +
                "CREATE INDEX IX_vcl_normname ON #validCompanyList (NORMNAME) " +
                "" +
                "DROP TABLE IF EXISTS #nameToCompany " +
                "SELECT DISTINCT n.COMPANYNAME, vcl.ID INTO #nameToCompany " +
                "FROM (SELECT DISTINCT COMPANYNAME " +
                "      FROM TemporaryUsageReport WITH (NOLOCK) " +
                "      WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n " +
                "         JOIN #validCompanyList vcl " +
                "              ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR " +
                "                  REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME) " +
                "" +
                "UPDATE d SET COMPANYID = m.ID FROM TemporaryUsageReport d " +
                "         JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME WHERE d.IMPORTID = @IMPORTID " +
                "  AND d.IMPORTSTATUS IS NULL OPTION (RECOMPILE) " +
                "" +
                " UPDATE d SET " +
                " IMPORTSTATUS = 3, " +
                " RESULT = 'invalid company' " +
                " FROM " +
                " TemporaryUsageReport d " +
                " JOIN ( " +
                " SELECT * FROM TemporaryUsageReport tbr WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND COMPANYID IS NULL " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
                "  " +
                " UPDATE d SET " +
                " IMPORTSTATUS = 3, " +
                " RESULT = 'missing line' FROM " +
                " TemporaryUsageReport d " +
                " JOIN ( " +
                " SELECT tbr.* FROM TemporaryUsageReport tbr WITH (NOLOCK) " +
                " LEFT JOIN Lines l WITH (NOLOCK) " +
                " ON tbr.BILLASFORMAT = l.BILLDATE AND tbr.GSMNO = l.GSMNO where IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND l.ID IS NULL " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE)" +
                " " +
                "UPDATE d SET IMPORTSTATUS = 3, RESULT = 'redundant in the file' FROM " +
                " TemporaryUsageReport d " +
                " JOIN ( " +
                " SELECT " +
                " * " +
                " FROM " +
                " ( " +
                " SELECT " +
                " *, " +
                " DENSE_RANK() OVER ( PARTITION BY COMPANYNAME, GSMNO, USAGETYPE, BILLDATE, " +
                " USAGEAMOUNT ORDER BY IMPORTROWID) AS SAMECOUNTER " +
                " FROM TemporaryUsageReport WITH (NOLOCK) " +
                " WHERE " +
                " IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +
                " ) A " +
                " WHERE " +
                " SAMECOUNTER > 1 " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +
                "    " +
                " UPDATE " +
                "  d SET " +
                "  IMPORTSTATUS = 3, " +
                "  RESULT = 'does not exists in lines' FROM " +
                "  TemporaryUsageReport d " +
                "  JOIN ( " +
                " SELECT tur.* FROM TemporaryUsageReport tur WITH (NOLOCK) LEFT JOIN Lines l WITH (NOLOCK) ON (tur.GSMNO = l.GSMNO AND tur.BILLASFORMAT = l.BILLDATE) " +
                " WHERE IMPORTID = @IMPORTID " +
                "  AND IMPORTSTATUS IS NULL AND l.ID IS NULL " +
                "  ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +
                " UPDATE TemporaryUsageReport SET IMPORTSTATUS = 1, RESULT = 'eligible to insert.' WHERE IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +
                " IF EXISTS(SELECT * FROM TemporaryUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL) " +
                "    BEGIN " +
                "        DECLARE @companyName nvarchar(max) = (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) WHERE COMPANYID IN (SELECT TOP 1 COMPANYID FROM TemporaryUsageReport d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL)) " +
                "        DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = @IMPORTID) " +
                "        UPDATE ImportHistory SET COMPANIES = (SELECT STRING_AGG(COMPANYID, ',') FROM (SELECT DISTINCT COMPANYID FROM TemporaryUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) d) WHERE IMPORTID = @IMPORTID " +
                "         " +
                "        if (@fileName is not null and @fileName != '' and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
                "            begin " +
                "                update ImportHistory set FILENAME = concat(@companyName, ' | ', @fileName) " +
                "                where IMPORTID = @IMPORTID " +
                "            end " +
                "    END " +
                " " +
                " UPDATE ih SET INSERTEDROWCOUNT = c.INSERTEDROWCOUNT, " +
                "    UPDATEDROWCOUNT  = c.UPDATEDROWCOUNT, " +
                "    DELETEDROWCOUNT  = c.DELETEDROWCOUNT, " +
                "    EXISTINGROWCOUNT = c.EXISTINGROWCOUNT, " +
                "    INVALIDROWCOUNT  = c.INVALIDROWCOUNT, " +
                "    INCOMINGROWCOUNT = c.INCOMINGROWCOUNT FROM ImportHistory ih " +
                "     CROSS APPLY (SELECT " +
                "         SUM(CASE WHEN RESULT = 'eligible to insert.' THEN 1 ELSE 0 END) AS INSERTEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to update.' THEN 1 ELSE 0 END) AS UPDATEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to delete.' THEN 1 ELSE 0 END) AS DELETEDROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 THEN 1 ELSE 0 END) AS EXISTINGROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 3 THEN 1 ELSE 0 END) AS INVALIDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT != 'eligible to delete.' THEN 1 ELSE 0 END) AS INCOMINGROWCOUNT " +
                "       FROM TemporaryUsageReport WITH (NOLOCK) " +
                "       WHERE IMPORTID = @IMPORTID) c WHERE ih.IMPORTID = @IMPORTID OPTION (RECOMPILE) " +
                " " +
                " DROP TABLE IF EXISTS #validCompanyList " +
                " DROP TABLE IF EXISTS #nameToCompany ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("processType", request.getProgressType());
        param.addValue("importId", request.getImportId());
        // Non-client callers bind NULL, so the VALIDCOMPANIES lookup yields NULL and the batch
        // compares against all active companies.
        param.addValue("jobid", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        getLogger().debug("QUERY:: " + myQuery);
        // Among rows equal in company, GSM number, type, bill date and amount, DENSE_RANK over
        // IMPORTROWID ranks the lowest id 1: rows 7, 9 and 12 rank 1, 2, 3, so only 9 and 12
        // become 'redundant in the file'. If the stored file name lacks the first eligible
        // company's name, it becomes 'Name | file'. The temp tables are dropped before creation
        // and again at the end.
        namedParameterJdbcTemplate.update(myQuery, param);
    }

    /**
     * Builds one BEGIN…END batch that stamps this import's ImportHistory row and stages all parsed
     * rows in TemporaryUsageReport. Good rows are inserted for importControlValidate to classify
     * later, while each list of incorrect rows goes in at once as status 3 with its own RESULT
     * text. Everything runs in a single update call at the end.
     */
    @Override
    public void importControlAddData(List<String> header, ImportUsageReportValidatorEntity importUsageReportValidatorEntity, ImportOrganizationRequest request, Integer indexColumn) {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        MapSqlParameterSource param = new MapSqlParameterSource();
        List<TemporaryControlUsageReportEntity> incorrectGsmNoList = importUsageReportValidatorEntity.getIncorrectGsmNoList();
        List<TemporaryControlUsageReportEntity> incorrectLineTypeList = importUsageReportValidatorEntity.getIncorrectUsageTypeList();
        List<TemporaryControlUsageReportEntity> incorrectUpdateDateList = importUsageReportValidatorEntity.getIncorrectUpdateDateList();
        List<TemporaryControlUsageReportEntity> incorrectCostList = importUsageReportValidatorEntity.getIncorrectCostList();
        // Names come only from the good rows and keep duplicates here; they are deduplicated
        // before binding below.
        List<String> companyNames = getCompanyListInImportData(importUsageReportValidatorEntity.getUsageReportEntityList());
        // Throws if the column JSON is not an object; the re-serialized text is what gets stored
        // in HEADERS through :headerJson.
        JSONObject headerJson = new JSONObject(request.getColumnJson());
        StringBuilder myQuery = new StringBuilder();

        myQuery.append(" DECLARE @personnel_id bigint " +
                "DECLARE @process_type bigint " +
                "DECLARE @INDEXCOLUMN int ");
        // indexColumn is pasted into the text, so a null Integer becomes the word null, which the
        // server reads as NULL.
        myQuery.append(" set @process_type = :processType set @INDEXCOLUMN =  " + indexColumn);
        myQuery.append(" BEGIN ");
        myQuery.append(" DECLARE @errorCount int =0, @IMPORTID bigint ");

        // Client runs store USERID 0 and the ClientInfo source id, others the user id and a NULL
        // source. COMPANIES gets the comma-joined ids of every Company whose name matches an
        // uploaded name ignoring case and accents, and TYPE = 6 is the value arvdelete later
        // selects on.
        myQuery.
                append(" UPDATE ImportHistory SET USERID = ")
                .append(isClient ? "0" : user.getUserId())
                .append(",AUTOUPDATESOURCEID = ")
                .append(isClient ? ClientInfo.getClientInfo().getSourceId() : "NULL")
                .append(", CREATEDATETIME=GETDATE(),HEADERS = ")
                .append(":headerJson")
                .append(",  TYPE = 6, MOD = :processType , ISAVAIBLENOW = 0,")
                .append(" INDEXCOLUMN=@INDEXCOLUMN ")
                .append(" ,COMPANIES = ")
                .append(" (SELECT STRING_AGG (COMPANYID, ',') AS Company FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( " + (companyNames.size() > 0 ? ":companyNames" : "''") + ")) ")
                .append(" WHERE IMPORTID = :importId");
        // The insert statements appended below read IMPORTID from this variable, so it has to be
        // set before them in the batch.
        myQuery.append(" SET @IMPORTID = :importId ");
        param.addValue("processType", request.getProgressType());
        param.addValue("importId", request.getImportId());
        if (companyNames.size() > 0) {
            // The LinkedHashSet removes repeated names while keeping first-seen order; Spring
            // expands the list into one bind parameter per name inside the IN clause.
            param.addValue("companyNames", new ArrayList<>(new LinkedHashSet<>(companyNames)));
        }
        if (CollectionUtils.isEmpty(importUsageReportValidatorEntity.getUsageReportEntityList()) == false) {
            // Good rows go first, then the four failure lists, each tagged with its own RESULT
            // text; a row present in several lists is inserted once per list.
            myQuery.append(insertSuccessImportUsageReports(importUsageReportValidatorEntity.getUsageReportEntityList()));
        }
        if (CollectionUtils.isEmpty(incorrectGsmNoList) == false) {
            myQuery.append(insertFailImportUsageReport(incorrectGsmNoList, "incorrect gsm no"));
        }
        if (CollectionUtils.isEmpty(incorrectLineTypeList) == false) {
            myQuery.append(insertFailImportUsageReport(incorrectLineTypeList, "incorrect line type"));
        }
        if (CollectionUtils.isEmpty(incorrectUpdateDateList) == false) {
            myQuery.append(insertFailImportUsageReport(incorrectUpdateDateList, "incorrect bill date"));
        }
        if (CollectionUtils.isEmpty(incorrectCostList) == false) {
            myQuery.append(insertFailImportUsageReport(incorrectCostList, "incorrect cost"));
        }
        param.addValue("headerJson", headerJson.toString());

        myQuery.append(" END ");
        getLogger().trace("QUERY:: " + myQuery);
        getLogger().debug("Start to insert data usage report");
        // A failure in any statement of the batch surfaces from this call as a Spring
        // DataAccessException.
        namedParameterJdbcTemplate.update(myQuery.toString(), param);
        getLogger().debug("End to insert data usage report");
    }

    /**
     * Summarizes a validated import as one row of counts. ERRORTOTAL counts status 3 rows except
     * redundant ones, the insert, update and delete totals count status 1 rows by RESULT text, and
     * LINEMISMATCH counts 'missing line' rows. COMPANYMISMATCH counts status 1 rows whose GSMNO
     * equals a Telnumbers area code followed by its number, where TYPE is neither -1 nor 3 and the
     * owning company is outside the valid list: area code 532 with TELNO 1234567 matches GSMNO
     * '5321234567'.
     */
    @Override
    public List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // @validCompanyList is rebuilt with the same rule as the temp table in
        // importControlValidate, without the normalized name, because only ids are compared here.
        String myQuery = "DECLARE @IMPORTID BIGINT," +
                "@JOBID bigint " +
                "set @IMPORTID = :importId " +
                "set @JOBID = :jobId " +
                "DECLARE @validCompanyList TABLE (ID BIGINT," +
                "COMPANYNAME NVARCHAR(500), " +
                "COMPANYFULLNAME NVARCHAR(500)) " +
                "IF (SELECT top 1 auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID) IS NULL " +
                "BEGIN " +
                " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                " (SELECT COMPANYID,COMPANYNAME,COMPANYFULLNAME FROM Company where STATUS = 1) " +
                "END ELSE " +
                "BEGIN " +
                " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                " (SELECT c.COMPANYID,c.COMPANYNAME,c.COMPANYFULLNAME FROM Company c JOIN " +
                " (" +
                " SELECT DISTINCT value FROM " +
                "   STRING_SPLIT( " +
                "   ( " +
                "   SELECT TOP 1 abc = STUFF( " +
                "   ( SELECT top 1 ','+ auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID FOR XML PATH ('') " +
                "   ), 1, 1,  '' ) FROM " +
                "   AutoUpdaterClients " +
                "   ),  ',' " +
                "   ) ) A ON A.value = c.COMPANYID) END " +
                " " +
                " SELECT (SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT != 'redundant in the file') AS ERRORTOTAL, " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to insert.') AS INSERTEDTOTAL, " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to update.') AS UPDATEDTOTAL, " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to delete.') AS DELETEDTOTAL, " +
                "  " +
                "  (SELECT COUNT(ROWCOUNTER) from ( " +
                " SELECT *, DENSE_RANK() OVER (PARTITION BY COMPANYNAME,GSMNO,USAGETYPE,BILLDATE,USAGEAMOUNT ORDER BY IMPORTROWID) " +
                " AS ROWCOUNTER " +
                " FROM TemporaryUsageReport WHERE IMPORTID = @IMPORTID )A WHERE ROWCOUNTER =2 " +
                " ) AS REDUNDANTINTHEFILETOTAL, " +
                "  " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE, " +
                "  " +
                "  (SELECT TOP 1  COUNT(*) " +
                " FROM " +
                " TemporaryUsageReport tbr " +
                " JOIN Telnumbers T on tbr.GSMNO = CAST(T.AREACODE AS nvarchar(30))+ CAST(T.TELNO AS nvarchar(30))       " +
                " LEFT JOIN @validCompanyList vcl ON T.COMPANYID = vcl.ID " +
                "    " +
                "      WHERE " +
                "      T.TYPE != -1  and T.TYPE != 3 " +
                "  AND vcl.ID IS NULL AND IMPORTID = @IMPORTID AND IMPORTSTATUS = 1) AS COMPANYMISMATCH, " +
                " ( SELECT TOP 1 COUNT(*) FROM TemporaryUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'missing line') AS LINEMISMATCH " +
                " ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", request.getImportId());
        // Only client sessions bind a job id, so a non-client check measures mismatches against
        // all active companies.
        param.addValue("jobId", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        getLogger().debug("QUERY:: " + myQuery);
        // The getObject checks turn a SQL NULL into a null Integer instead of getInt's 0; the
        // COUNT subqueries here yield a number even when no row matches.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> OrganizationControlResultEntity.builder()
                .insertedTotal(resultSet.getObject("INSERTEDTOTAL") == null ? null : resultSet.getInt("INSERTEDTOTAL"))
                .updatedTotal(resultSet.getObject("UPDATEDTOTAL") == null ? null : resultSet.getInt("UPDATEDTOTAL"))
                .deletedTotal(resultSet.getObject("DELETEDTOTAL") == null ? null : resultSet.getInt("DELETEDTOTAL"))
                .errorTotal(resultSet.getObject("ERRORTOTAL") == null ? null : resultSet.getInt("ERRORTOTAL"))
                .alreadyExistsInLine(resultSet.getObject("ALREADYEXISTSINLINE") == null ? null : resultSet.getInt("ALREADYEXISTSINLINE"))
                .companyMismatch(resultSet.getObject("COMPANYMISMATCH") == null ? null : resultSet.getInt("COMPANYMISMATCH"))
                .lineMismatch(resultSet.getObject("LINEMISMATCH") == null ? null : resultSet.getInt("LINEMISMATCH"))
                .build());
    }

    /**
     * Marks the import with STATUS = 1 instead of removing anything. isAvailable only considers
     * imports whose STATUS is NULL, so after this call the import no longer blocks its companies;
     * its staged rows stay in place.
     */
    @Override
    public void delete(Integer importId) {
        String query = "UPDATE ImportHistory SET STATUS = 1 WHERE IMPORTID = :importId ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Stores the column mapping of an import as a ColumnMatch row of TYPE 6. COMPANYID comes from
     * the user's default site and HASHCOLUMN is a CHECKSUM over the file column names. A null user
     * binds 0, and a null ClientInfo binds a NULL source id.
     */
    @Override
    public void addColumnCheck(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        MapSqlParameterSource param = new MapSqlParameterSource();
        // The second statement has no WHERE clause, so the escaped character is stripped from
        // MATCHJSON in every ColumnMatch row, not only in the row just inserted.
        String query = "  INSERT ColumnMatch (TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)" +
                "VALUES(6,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u  on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId), :matchJson, CHECKSUM(:checksumString),:auto) " +
                "UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '\u00b7', '')  ";
        param.addValue("userId", user != null ? user.getUserId().intValue() : 0);
        param.addValue("matchJson", request.getColumnJson());
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getSourceId() : null);
        JSONObject headers = new JSONObject(request.getColumnJson());
        List<String> header = new ArrayList<>();
        // getJSONArray throws if file_column is missing or is not an array.
        JSONArray arr = headers.getJSONArray("file_column");

        int i = 0;
        for (i = 0; i < arr.length(); i++) {
            header.add(arr.getString(i));
        }
        // Sorting makes the checksum independent of column order: ["b","a"] and ["a","b"] both
        // bind as a, b. Spring expands the list into one parameter per name, so CHECKSUM receives
        // each name as a separate argument.
        Collections.sort(header);
        param.addValue("checksumString", header);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Returns 1 only when the import has invalid rows and every one of them is a 'missing line'
     * row, otherwise 0. With INVALIDROWCOUNT 5, five such rows give 1, three give 0, and a count
     * of 0 gives 0. The count is written by importControlValidate; before that it is NULL, the
     * comparison is not true and the result is 0.
     */
    @Override
    public Integer isLinesMissing(Integer importId) {
        String query = "IF (SELECT COUNT(*) FROM TemporaryUsageReport where IMPORTID = :importId AND IMPORTSTATUS = 3 and RESULT = 'missing line') = (SELECT INVALIDROWCOUNT FROM ImportHistory WHERE IMPORTID = :importId) AND (SELECT INVALIDROWCOUNT FROM ImportHistory WHERE IMPORTID = :importId) != 0 BEGIN  " +
                "SELECT 1 END " +
                "ELSE " +
                "BEGIN " +
                "SELECT  0 " +
                "END ";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("importId", importId);
        return namedParameterJdbcTemplate.queryForObject(query, map, Integer.class);
    }

    @Override
    public List<TemporaryControlUsageReportEntity> save(Integer importId) {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // DATEDIFF(MINUTE, created, now minus 15) is negative only for imports created within the
        // last 15 minutes: created 10 minutes ago gives -5 and runs the cursor, while created 20
        // minutes ago gives 5 and takes the ELSE branch.
        String queryWithMap = " DECLARE @IMPORTROWID BIGINT, " +
                "@IMPORTID BIGINT, " +
                "@COMPANYID BIGINT, " +
                "@GSMNO NVARCHAR(40), " +
                "@USAGETYPE NVARCHAR(400), " +
                "@USAGETYPEASINT BIGINT, " +
                "@USAGEAMOUNTASFORMAT FLOAT, " +
                "@BILLASFORMAT DATE, " +
                "@RESULT NVARCHAR(400), " +
                "@MOD bigint, " +
                "@INDEXCOLUMN bigint, " +
                "@UPDATERUSERID bigint, " +
                "@JOBID bigint " +
                " " +
                "SET @IMPORTID = :importId " +
                "SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                "SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                "SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                "SET @UPDATERUSERID = :userId " +
                "" +
                "DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +
                " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
                "  BEGIN " +
                "  " +
                "  DECLARE db_cursor CURSOR FOR " +
                "SELECT IMPORTROWID,COMPANYID,GSMNO,USAGETYPE,USAGETYPEASINT, USAGEAMOUNTASFORMAT,BILLASFORMAT,RESULT,IMPORTID " +
                "FROM temporaryUsageReport " +
                "WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID " +
                " " +
                " OPEN db_cursor " +
                " FETCH NEXT FROM db_cursor INTO @IMPORTROWID,@COMPANYID,@GSMNO,@USAGETYPE,@USAGETYPEASINT,@USAGEAMOUNTASFORMAT,@BILLASFORMAT,@RESULT,@IMPORTID " +
                " " +
                " WHILE @@FETCH_STATUS = 0 " +
                "  BEGIN " +
                "  " +
                "    IF (@USAGETYPEASINT = 12) " +
                " UPDATE Lines " +
                " set  CROSSNETWORKVOICE = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 22) " +
                " UPDATE Lines " +
                " set  CROSSNETWORKSMS = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 2) " +
                " UPDATE Lines " +
                " set  SPECIALSERVICE = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 13) " +
                " UPDATE Lines " +
                " set  FIXEDVOICE = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 23) " +
                " UPDATE Lines " +
                " set  FIXEDSMS = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 11) " +
                " UPDATE Lines " +
                " set  INNETWORKVOICE = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 1) " +
                " UPDATE Lines " +
                " set  INTERNALVOICE = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 21) " +
                " UPDATE Lines " +
                " set  INNETWORKSMS = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 54) " +
                " UPDATE Lines " +
                " set  ROAMINGINTERNET = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 42) " +
                " UPDATE Lines " +
                " set  INTERNATIONALSMS = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 53) " +
                " UPDATE Lines " +
                " set  ROAMINGSMS = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 52) " +
                " UPDATE Lines " +
                " set  ROAMINGINCOMING = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 51) " +
                " UPDATE Lines " +
                " set  ROAMINGOUTGOING = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 41) " +
                " UPDATE Lines " +
                " set  INTERNATIONALVOICE = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "    IF (@USAGETYPEASINT = 31) " +
                " UPDATE Lines " +
                " set  DOMESTICINTERNET = @USAGEAMOUNTASFORMAT " +
                " OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) " +
                " WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +
                "  " +
                "    FETCH NEXT FROM db_cursor INTO  @IMPORTROWID,@COMPANYID,@GSMNO,@USAGETYPE,@USAGETYPEASINT,@USAGEAMOUNTASFORMAT,@BILLASFORMAT,@RESULT,@IMPORTID " +
                "  END " +
                " CLOSE db_cursor  " +
                " DEALLOCATE db_cursor  " +
                " " +
                " " +
                " " +
                "SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable " +
                " " +
                " GROUP BY resulttype " +
                " END ELSE BEGIN SELECT -1 AS TOTAL, -1 AS resulttype " +
                " END ";

        // Values are pasted into the text instead of bound, so the call below passes an empty
        // parameter source; a null importId throws here on toString.
        queryWithMap = queryWithMap.replace(":importId", importId.toString());
        // Client sessions are written as user 0, others as their own user id.
        queryWithMap = queryWithMap.replace(":userId", isClient ? " 0 " : user.getUserId().toString());
        getLogger().debug("QUERY:: " + queryWithMap);
        // Maps each grouped row of the result to an entity carrying only the total and its result
        // type.
        return namedParameterJdbcTemplate.query(queryWithMap, new MapSqlParameterSource(), (resultSet, rowNum) -> TemporaryControlUsageReportEntity.builder()
                .total(resultSet.getInt("TOTAL"))
                .resultType(resultSet.getInt("resulttype"))
                .build()
        );
    }


    /**
     * Moves the staged rows of other usage-report imports (TYPE 6, excluding thisImportId) into
     * TemporaryUsageReportArv. An import qualifies when its age in whole days is below the
     * DeleteImportLogsAfter property: with the property at 30, an import created 3 days ago is
     * moved and one created 40 days ago is not.
     */
    @Override
    public void arvdelete(Integer thisImportId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("thisImportId", thisImportId);
        // The CAST fails if the property value is not a whole number; if the property row is
        // absent the subquery is NULL, the comparison is not true and no import is selected.
        List<Integer> importIds = namedParameterJdbcTemplate.queryForList("SELECT IMPORTID FROM ImportHistory WHERE IMPORTID != :thisImportId AND TYPE = 6 AND DATEDIFF(DAY, CREATEDATETIME, getdate()) < (SELECT CAST(PVALUE AS INT) FROM Properties WHERE PKEY = 'DeleteImportLogsAfter')", param, Integer.class);
        // Each import is copied and then deleted in its own call, so an error on one import leaves
        // the earlier ones already moved. SELECT * inserts by position, so the archive table has
        // to match the live table's column layout.
        for (Integer importId : importIds) {
            String query = "insert into TemporaryUsageReportArv select * from TemporaryUsageReport where IMPORTID=:importId " +
                    "DELETE FROM TemporaryUsageReport WHERE IMPORTID = :importId ";
            param = new MapSqlParameterSource();
            param.addValue("importId", importId);
            getLogger().debug("QUERY:: {}", query);
            namedParameterJdbcTemplate.update(query, param);
        }
    }

    /**
     * Returns true when no other open import (STATUS NULL) lists, in its comma-separated
     * COMPANIES, a company whose name matches one in the upload ignoring case and accents.
     * Example: another open import with COMPANIES '4,7' blocks an upload naming company 7, giving
     * false; after delete sets that import's STATUS to 1 it no longer blocks.
     */
    @Override
    public boolean isAvailable(ImportUsageReportValidatorEntity importUsageReportValidatorEntity, ImportOrganizationRequest request) {
        List<String> companyNames = getCompanyListInImportData(importUsageReportValidatorEntity.getUsageReportEntityList());
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource param = new MapSqlParameterSource();
        // STRING_SPLIT turns each COMPANIES value into separate ids, which are compared against
        // the ids looked up by the uploaded names.
        query.append(" IF NOT EXISTS(SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') ")
                .append("WHERE (STATUS IS NULL) AND IMPORTID != ")
                .append(":importId")
                .append(" AND VALUE IN ( ")
                .append(" SELECT COMPANYID FROM Company WHERE COMPANYNAME  COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( " + (companyNames.size() > 0 ? ":companyNames" : "''") + ")")
                .append(")) ")
                .append("SELECT 1 ELSE SELECT 0 ");
        param.addValue("importId", request.getImportId());
        if (companyNames.size() > 0) {
            param.addValue("companyNames", new ArrayList<>(new LinkedHashSet<>(companyNames)));
        }
        getLogger().debug("QUERY:: " + query);
        // queryForObject expects exactly one row, which the IF/ELSE form always returns as 1 or 0.
        return namedParameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) == 1;
    }

    /**
     * Collects each row's company name in list order, keeping nulls and duplicates; the loop
     * throws on a null list.
     */
    public List<String> getCompanyListInImportData(LinkedList<TemporaryControlUsageReportEntity> temporaryControlUsageReportEntities) {
        List<String> data = new ArrayList<>();
        for (TemporaryControlUsageReportEntity dep : temporaryControlUsageReportEntities) {
            data.add(dep.getCompanyName());
        }
        return data;
    }

    public StringBuilder insertFailImportUsageReport(List<TemporaryControlUsageReportEntity> temporaryControlUsageReportEntities, String failMessage) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder result = new StringBuilder();
        int i = 0;
        int insertCounter = 0;
        // rows are written as INSERT statements of at most 900 value rows each
        while (i < temporaryControlUsageReportEntities.size()) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append("  INSERT INTO TemporaryUsageReport (RESULT, IMPORTSTATUS,COMPANYNAME,GSMNO,USAGETYPE,BILLDATE,USAGEAMOUNT,USAGEAMOUNTASFORMAT,BILLASFORMAT,IMPORTID) VALUES  ");
            // Batch n covers indexes (n−1)·900 up to n·900−1: with 2,000 rows the loop builds
            // three statements for 0–899, 900–1799 and 1800–1999. i grows once per row, which ends
            // the outer loop after the final partial batch.
            for (int j = (insertCounter - 1) * 900; j < temporaryControlUsageReportEntities.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlUsageReportEntity entity = temporaryControlUsageReportEntities.get(j);
                query.append("('").append(failMessage).append("',3,");
                // Doubling each single quote keeps the value inside one literal: A'B is written
                // N'A''B'.
                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + entity.getCompanyName().replace("'", "''") + "',");
                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + entity.getGsmNo().replace("'", "''") + "',");
                query.append(entity.getUsageType() == null ? " NULL, " : "N'" + entity.getUsageType().replace("'", "''") + "',");
                query.append(entity.getBillDate() == null ? " NULL, " : "N'" + entity.getBillDate().replace("'", "''") + "',");
                query.append(entity.getUsageAmount() == null ? " NULL, " : "N'" + entity.getUsageAmount().replace("'", "''") + "',");
                query.append(entity.getUsageAmountAsFormat() == null ? " NULL, " : entity.getUsageAmountAsFormat() + ",");
                // The date goes in as text formatted by a SimpleDateFormat created per call, which
                // uses the JVM default time zone.
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");
                query.append("@IMPORTID").append("),");
            }
            // Every value row ends with a comma, including the NULL branches, so removing the last
            // character drops exactly the trailing comma.
            query.setLength(query.length() - 1);
            result.append(query);
        }
        return result;
    }

    /**
     * Same 900-row batching and literal rendering as insertFailImportUsageReport, but IMPORTSTATUS
     * and RESULT are left out of the column list, and importControlValidate only classifies rows
     * whose IMPORTSTATUS is NULL. It also writes USAGETYPEASINT, the code save uses to pick the
     * Lines column.
     */
    public StringBuilder insertSuccessImportUsageReports(List<TemporaryControlUsageReportEntity> temporaryControlUsageReportEntities) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder result = new StringBuilder();
        int i = 0;
        int insertCounter = 0;
        // rows are written as INSERT statements of at most 900 value rows each
        while (i < temporaryControlUsageReportEntities.size()) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append("  INSERT INTO TemporaryUsageReport (COMPANYNAME,GSMNO,USAGETYPE,BILLDATE,USAGEAMOUNT,USAGEAMOUNTASFORMAT,BILLASFORMAT,USAGETYPEASINT,IMPORTID) VALUES  ");
            for (int j = (insertCounter - 1) * 900; j < temporaryControlUsageReportEntities.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlUsageReportEntity entity = temporaryControlUsageReportEntities.get(j);
                query.append("(");
                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + entity.getCompanyName().replace("'", "''") + "',");
                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + entity.getGsmNo().replace("'", "''") + "',");
                query.append(entity.getUsageType() == null ? " NULL, " : "N'" + entity.getUsageType().replace("'", "''") + "',");
                query.append(entity.getBillDate() == null ? " NULL, " : "N'" + entity.getBillDate().replace("'", "''") + "',");
                query.append(entity.getUsageAmount() == null ? " NULL, " : "N'" + entity.getUsageAmount().replace("'", "''") + "',");
                query.append(entity.getUsageAmountAsFormat() == null ? " NULL, " : entity.getUsageAmountAsFormat() + ",");
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");
                // The usage type index goes in as a bare number; save compares it with its fixed
                // list of codes.
                query.append(entity.getUsageTypeIndex() == null ? " NULL, " : entity.getUsageTypeIndex() + "  ,");
                query.append("@IMPORTID").append("),");
            }
            query.setLength(query.length() - 1);
            result.append(query);
        }
        return result;
    }

    /**
     * Receives both collaborators through constructor injection; only the template is used by the
     * queries in this class.
     */
    public ImportUsageReportRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                       final ImportHistoryRepository importHistoryRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }


}
