/*
 * Stages, checks and commits imported package-usage rows for organizations in a SQL Server
 * database through a NamedParameterJdbcTemplate. importControlAddData first writes the uploaded
 * rows to TemporaryCurrentUsage, giving accepted rows no status and rejected rows status 3 with a
 * reason. importControlValidate then resolves each unchecked row's company and user and marks it
 * eligible (1) or invalid (3), and getControlResult and the two list readers report those
 * outcomes. save moves eligible rows into CurrentUsage and the line tables, and arvdelete moves
 * rows of other recent imports into TemporaryCurrentUsageArv. Every step is keyed by one IMPORTID,
 * whose ImportHistory row holds the counters, company list and headers shared by these calls.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportPackageUsageValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPackageUsageEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.importHistory.ImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportPackageUsageRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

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
 * Spring repository bean. Several methods decide whether the current user is the automatic client
 * by looking for "(Organization Updater)" in the user name. When it is there, user ids become 0,
 * and job and source ids are read from ClientInfo.
 */
@Repository
public class ImportPackageUsageRepository implements IImportPackageUsageRepository, LoggerSupport {

    /**
     * Shared template for every statement; multi-statement T-SQL batches are sent in one call, so
     * variables declared in a batch exist only for that call.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private ImportHistoryRepository importHistoryRepository;
    /**
     * Reads every row of one import from both the archive table and the live table. UNION also
     * drops rows that are identical in both tables, so a row that was copied to the archive but is
     * still live comes back once. Rows are returned highest IMPORTSTATUS first, so status 3 rows
     * come before status 1 rows and NULL statuses sort last. An unknown importId yields an empty
     * list.
     */
    @Override
    public List<TemporaryControlPackageUsageEntity> getListByImportId(Integer importId) {
        final String myQuery = "SELECT * FROM " +
                "(SELECT * FROM TemporaryCurrentUsageArv WHERE IMPORTID = :importId " +
                "UNION " +
                "SELECT * FROM TemporaryCurrentUsage WHERE IMPORTID = :importId) imports " +
                "ORDER BY IMPORTSTATUS DESC ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().trace("QUERY:: " + myQuery);
        // Only the display columns are mapped, and they use the raw text columns as stored from
        // the file, not the formatted numeric ones; the DATE column feeds activationDate.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> TemporaryControlPackageUsageEntity
                .builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .activationDate(resultSet.getString("DATE"))
                .packageName(resultSet.getString("PACKAGENAME"))
                .usedAmount(resultSet.getString("USEDAMOUNT"))
                .remainingAmount(resultSet.getString("LEFTAMOUNT"))
                .remainingPercent(resultSet.getString("LEFTPERCENT"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    /**
     * Returns only the invalid rows (IMPORTSTATUS 3) of an import, drawn from both archive and
     * live tables and optionally capped. There is no ORDER BY, so the database decides which rows
     * a TOP limit keeps.
     */
    @Override
    public List<TemporaryControlPackageUsageEntity> getErroneousListByImportId(Integer importId, Integer top) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        // top is appended as a number, so top = 20 gives "SELECT TOP 20 * FROM ( ...". A null top
        // gives "SELECT  * FROM ( ..." and returns every invalid row.
        if (Objects.nonNull(top)) query.append("TOP ").append(top);
        query.append(" * FROM ( ")
                .append("SELECT * FROM TemporaryCurrentUsageArv WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ")
                .append("UNION ")
                .append("SELECT * FROM TemporaryCurrentUsage WHERE IMPORTID = :importId AND IMPORTSTATUS = 3) imports ");

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, rowNum) -> TemporaryControlPackageUsageEntity
                .builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .activationDate(resultSet.getString("DATE"))
                .packageName(resultSet.getString("PACKAGENAME"))
                .usedAmount(resultSet.getString("USEDAMOUNT"))
                .remainingAmount(resultSet.getString("LEFTAMOUNT"))
                .remainingPercent(resultSet.getString("LEFTPERCENT"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    /**
     * Classifies every still unchecked row (IMPORTSTATUS NULL) of the request's import in one
     * T-SQL batch and writes the resulting counters into ImportHistory. It must run after
     * importControlAddData has staged the rows and before getControlResult or save read the
     * statuses. It returns nothing; all results stay in TemporaryCurrentUsage and ImportHistory.
     */
    @Override
    public void importControlValidate(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        // Only the automatic client gets a non-null job id bound below, which limits company
        // matching to that client's own company list.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // First builds #validCompanyList, the companies a row may be matched to. If the job's
        // client has no VALIDCOMPANIES value, or no job id is given so the lookup finds no row,
        // every company with STATUS 1 is allowed. Otherwise only the ids in the comma-separated
        // VALIDCOMPANIES text are allowed, split with STRING_SPLIT. NORMNAME is the full name with
        // spaces and dots removed under an accent- and case-insensitive collation, so "A.B Co" and
        // "AB Co" both become "ABCo". Indexes on both name columns serve the joins below.
        final String myQuery =
                " DECLARE @process_type bigint," +
                "     @IMPORTID bigint," +
                "     @JOBID bigint " +

                "set @process_type = :processType " +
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

                "IF (SELECT TOP 1 auc.VALIDCOMPANIES" +
                "    FROM AutoUpdaterJobs auj WITH (NOLOCK)" +
                "             JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID" +
                "    WHERE auj.ID = @JOBID) IS NULL" +
                "    BEGIN" +
                "        INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME)" +
                "            (SELECT COMPANYID, COMPANYNAME, COMPANYFULLNAME, " +
                "                    REPLACE(REPLACE(COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI " +
                "             FROM Company WITH (NOLOCK) WHERE STATUS = 1)" +
                "    END " +
                "ELSE" +
                "    BEGIN" +
                "        INSERT INTO #validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME, NORMNAME)" +
                "            (SELECT c.COMPANYID, c.COMPANYNAME, c.COMPANYFULLNAME, " +
                "                    REPLACE(REPLACE(c.COMPANYFULLNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI " +
                "             FROM Company c WITH (NOLOCK)" +
                "                      JOIN (SELECT DISTINCT value" +
                "                            FROM" +
                "                                STRING_SPLIT(" +
                "                                        (SELECT TOP 1 abc = STUFF(" +
                "                                                (SELECT TOP 1 ',' + auc.VALIDCOMPANIES" +
                "                                                 FROM AutoUpdaterJobs auj WITH (NOLOCK)" +
                "                                                          JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID" +
                "                                                 WHERE auj.ID = @JOBID" +
                "                                                 FOR XML PATH ('')), 1, 1, '')" +
                "                                         FROM AutoUpdaterClients WITH (NOLOCK)), ','" +
                "                                )) A ON A.value = c.COMPANYID)" +
                "    END " +

                "CREATE INDEX IX_vcl_companyname ON #validCompanyList (COMPANYNAME) " +
                "CREATE INDEX IX_vcl_normname ON #validCompanyList (NORMNAME) " +

                "IF NOT EXISTS(SELECT * FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND COMPANYNAME IS NOT NULL) " +
                "    BEGIN " +
                "    UPDATE d " +
                "    SET COMPANYNAME = (SELECT COMPANYNAME " +
                "                       FROM Company WITH (NOLOCK) " +
                "                       WHERE COMPANYID IN (SELECT COMPANYID " +
                "                                           FROM (SELECT TOP 1 COMPANYID, COUNT(COMPANYID) COMPANYCOUNT " +
                "                                                 FROM Lines L WITH (NOLOCK) " +
                "                                                 WHERE GSMNO IN (SELECT TOP 50 GSMNO FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
                "                                                   AND BILLDATE BETWEEN DATEADD(MONTH, -1, (SELECT TOP 1 DATEFORMATTED " +
                "                                                                                            FROM TemporaryCurrentUsage WITH (NOLOCK) " +
                "                                                                                            WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3))) " +
                "                                                     AND (SELECT TOP 1 DATEFORMATTED " +
                "                                                          FROM TemporaryCurrentUsage WITH (NOLOCK) " +
                "                                                          WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
                "                                                 GROUP BY COMPANYID " +
                "                                                 ORDER BY COMPANYCOUNT DESC) A)) " +
                "    FROM TemporaryCurrentUsage d " +
                "    WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +
                "    END " +

                "IF NOT EXISTS(SELECT * FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND COMPANYNAME IS NOT NULL) " +
                "    BEGIN " +
                "    UPDATE d " +
                "    SET COMPANYNAME = (SELECT COMPANYNAME " +
                "                       FROM Company WITH (NOLOCK) " +
                "                       WHERE COMPANYID IN (SELECT COMPANYID " +
                "                                           FROM (SELECT TOP 1 COMPANYID, COUNT(COMPANYID) COMPANYCOUNT " +
                "                                                 FROM Lines L WITH (NOLOCK) " +
                "                                                 WHERE GSMNO IN (SELECT TOP 50 GSMNO FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
                "                                                   AND BILLDATE BETWEEN DATEADD(MONTH, -2, (SELECT TOP 1 DATEFORMATTED " +
                "                                                                                            FROM TemporaryCurrentUsage WITH (NOLOCK) " +
                "                                                                                            WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3))) " +
                "                                                     AND (SELECT TOP 1 DATEFORMATTED " +
                "                                                          FROM TemporaryCurrentUsage WITH (NOLOCK) " +
                "                                                          WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3)) " +
                "                                                 GROUP BY COMPANYID " +
                "                                                 ORDER BY COMPANYCOUNT DESC) A)) " +
                "    FROM TemporaryCurrentUsage d " +
                "    WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS IS NULL OR IMPORTSTATUS != 3) " +
                "    END " +

                "DROP TABLE IF EXISTS #nameToCompany " +
                "SELECT DISTINCT n.COMPANYNAME, vcl.ID " +
                "INTO #nameToCompany " +
                "FROM (SELECT DISTINCT COMPANYNAME " +
                "      FROM TemporaryCurrentUsage WITH (NOLOCK) " +
                "      WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n " +
                "         JOIN #validCompanyList vcl " +
                "              ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR " +
                "                  REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME) " +

                "UPDATE d " +
                "SET COMPANYID = m.ID " +
                "FROM TemporaryCurrentUsage d " +
                "         JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME " +
                "WHERE d.IMPORTID = @IMPORTID  AND d.IMPORTSTATUS IS NULL " +
                "OPTION (RECOMPILE) " +

                "DROP TABLE IF EXISTS #tel " +
                "SELECT T.COMPANYID, " +
                "       (CASE " +
                "            WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 " +
                "                THEN CONCAT(T.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(T.TELNO AS VARCHAR(7)), 7)) " +
                "            ELSE CONCAT(T.AREACODE, T.TELNO) END) AS KEYGSMNO, " +
                "       T.USERID " +
                "INTO #tel " +
                "FROM Telnumbers T WITH (NOLOCK) " +
                "WHERE T.TYPE = 3 " +
                "  AND T.COMPANYID IN (SELECT DISTINCT COMPANYID " +
                "                      FROM TemporaryCurrentUsage WITH (NOLOCK) " +
                "                      WHERE IMPORTID = @IMPORTID " +
                "                        AND COMPANYID IS NOT NULL) " +

                "CREATE INDEX IX_tel_company_gsmno ON #tel (COMPANYID, KEYGSMNO) INCLUDE (USERID) " +

                "UPDATE d " +
                "SET d.USERID = A.USERID " +
                "FROM TemporaryCurrentUsage d " +
                "JOIN " +
                "     (SELECT DISTINCT tcu.IMPORTROWID, t.USERID " +
                "      FROM TemporaryCurrentUsage tcu WITH (NOLOCK) " +
                "               JOIN #tel t ON t.COMPANYID = tcu.COMPANYID AND tcu.GSMNO = t.KEYGSMNO " +
                "      WHERE tcu.IMPORTID = @IMPORTID  AND tcu.COMPANYID IS NOT NULL) A " +
                "    ON d.IMPORTROWID = A.IMPORTROWID AND d.IMPORTID = @IMPORTID " +
                "OPTION (RECOMPILE) " +

                "UPDATE d " +
                "SET d.USERID = 0 " +
                "FROM TemporaryCurrentUsage d " +
                "WHERE IMPORTID = @IMPORTID AND d.USERID IS NULL " +

                "UPDATE d " +
                "SET IMPORTSTATUS = 3, " +
                "    RESULT       = 'invalid company' " +
                "FROM TemporaryCurrentUsage d " +
                "         JOIN (SELECT * " +
                "               FROM TemporaryCurrentUsage tbr WITH (NOLOCK) " +
                "               WHERE IMPORTID = @IMPORTID  AND IMPORTSTATUS IS NULL AND COMPANYID IS NULL) C" +
                "              ON C.IMPORTROWID = d.IMPORTROWID " +

                "UPDATE TemporaryCurrentUsage  " +
                "SET IMPORTSTATUS = 1, " +
                "    RESULT       = 'eligible to insert.' " +
                "WHERE IMPORTID = @IMPORTID " +
                "  AND IMPORTSTATUS IS NULL " +

                "IF EXISTS(SELECT * FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL) " +
                "   BEGIN " +
                "       DECLARE @companyName nvarchar(max) = (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) WHERE COMPANYID IN (SELECT TOP 1 COMPANYID FROM TemporaryCurrentUsage d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL)) " +
                "       DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = @IMPORTID) " +
                "       UPDATE ImportHistory SET COMPANIES = (SELECT STRING_AGG(COMPANYID, ',') FROM (SELECT DISTINCT COMPANYID FROM TemporaryCurrentUsage WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) d) WHERE IMPORTID = @IMPORTID " +
                "        if (@fileName is not null and @fileName != '' and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
                "           begin " +
                "               update ImportHistory set FILENAME = concat(@companyName, ' | ', @fileName) " +
                "               where IMPORTID = @IMPORTID " +
                "           end " +
                "   END " +

                "UPDATE ih " +
                "   SET INSERTEDROWCOUNT = c.INSERTEDROWCOUNT, " +
                "       UPDATEDROWCOUNT  = c.UPDATEDROWCOUNT, " +
                "       DELETEDROWCOUNT  = c.DELETEDROWCOUNT, " +
                "       EXISTINGROWCOUNT = c.EXISTINGROWCOUNT, " +
                "       INVALIDROWCOUNT  = c.INVALIDROWCOUNT, " +
                "       INCOMINGROWCOUNT = c.INCOMINGROWCOUNT " +
                "FROM ImportHistory ih " +
                "         CROSS APPLY (SELECT " +
                "         SUM(CASE WHEN RESULT = 'eligible to insert.' THEN 1 ELSE 0 END) AS INSERTEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to update.' THEN 1 ELSE 0 END) AS UPDATEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to delete.' THEN 1 ELSE 0 END) AS DELETEDROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 THEN 1 ELSE 0 END) AS EXISTINGROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 3 THEN 1 ELSE 0 END) AS INVALIDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT != 'eligible to delete.' THEN 1 ELSE 0 END) AS INCOMINGROWCOUNT " +
                "       FROM TemporaryCurrentUsage WITH (NOLOCK) " +
                "       WHERE IMPORTID = @IMPORTID) c " +
                "WHERE ih.IMPORTID = @IMPORTID " +
                "OPTION (RECOMPILE) " +

                "DROP TABLE IF EXISTS #validCompanyList " +
                "DROP TABLE IF EXISTS #nameToCompany " +
                "DROP TABLE IF EXISTS #tel ";

        // processType, importId and jobid are bound as parameters. A non-client call binds jobid
        // as null, which selects the fallback of all active companies.
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("processType", request.getProgressType());
        param.addValue("importId", request.getImportId());
        param.addValue("jobid", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        getLogger().debug("QUERY:: " + myQuery);
        namedParameterJdbcTemplate.update(myQuery, param);
    }

    @Override
    public void importControlAddData(List<String> header,
                                     final ImportPackageUsageValidatorEntity temporaryControlPackageUsageEntity,
                                     ImportOrganizationRequest request, Integer indexColumn) {

        User user = ContextManager.get().getUser();
        // For the automatic client, USERID is written as 0 and AUTOUPDATESOURCEID as the client's
        // source id; otherwise they are the user's own id and NULL.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        MapSqlParameterSource param = new MapSqlParameterSource();

        List<TemporaryControlPackageUsageEntity> incorrectGsmNoList = temporaryControlPackageUsageEntity.getIncorrectGsmNoList();
        List<TemporaryControlPackageUsageEntity> incorrectUpdateDateList = temporaryControlPackageUsageEntity.getIncorrectUpdateDateList();
        // Distinct company names of the accepted rows in first-seen order, with LinkedHashSet
        // dropping repeats. The list is bound as one collection parameter, which the template
        // expands into one placeholder per name.
        List<String> companyNames = new ArrayList<>(new LinkedHashSet<>(getCompanyListInImportData(temporaryControlPackageUsageEntity.getPackageUsageEntityList())));

        // The column mapping is parsed and written back with toString before binding, so HEADERS
        // holds the JSON as org.json prints it, and its key order and spacing may differ from the
        // request text.
        JSONObject headerJson = new JSONObject(request.getColumnJson());

        StringBuilder myQuery = new StringBuilder();
        // Progress type and index column go into the text as T-SQL variable assignments. A null
        // indexColumn becomes the word null, which T-SQL reads as NULL.
        myQuery.append(" DECLARE @personnel_id bigint " +
                "DECLARE @process_type bigint " +
                "DECLARE @INDEXCOLUMN int "

                + " set @process_type =  " + request.getProgressType() + " set @INDEXCOLUMN =  " + indexColumn);
        myQuery.append(" BEGIN ");
        // @IMPORTID is declared here and assigned below from the request. The INSERT builders
        // refer to it by name, so their text must come after that SET.
        myQuery.append(" DECLARE @errorCount int =0, @IMPORTID bigint ");
        // COMPANIES receives the comma-joined ids of companies whose names equal any imported name
        // under an accent- and case-insensitive collation. With no names, a single empty literal
        // replaces the list so the IN clause stays valid SQL. importControlValidate later
        // overwrites COMPANIES with the companies actually matched.
        myQuery.append(" UPDATE ImportHistory SET USERID = ").append(isClient ? "0" : user.getUserId()).append(",")
                .append("AUTOUPDATESOURCEID = ").append(isClient ? ClientInfo.getClientInfo().getSourceId() : "NULL").append(", ")
                .append("CREATEDATETIME=GETDATE()" + ",")
                .append("HEADERS = ").append(":headerJson").append(", ")
                .append(" TYPE = 7" + ",")
                .append("MOD = " )
                .append(request.getProgressType()).append(" , ISAVAIBLENOW = 0,")
                .append(" INDEXCOLUMN=@INDEXCOLUMN ")
                .append(" ,COMPANIES = ")
                .append(" (SELECT STRING_AGG (COMPANYID, ',') AS Company " +
                        "FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI " +
                        " IN ( ")
                .append((companyNames.size() > 0 ? ":companyNames" : "''"))
                .append("))")
                .append(" WHERE IMPORTID = ").append(request.getImportId());
        myQuery.append(" SET @IMPORTID = ").append(request.getImportId()).append(" ");
        // CollectionUtils.isEmpty treats null as empty, so a missing list adds no INSERT. Accepted
        // rows are written before rejected ones.
        if (!CollectionUtils.isEmpty(temporaryControlPackageUsageEntity.getPackageUsageEntityList()))
            myQuery.append(insertSuccessImportPackageUsage(temporaryControlPackageUsageEntity.getPackageUsageEntityList()));

        // A rejected row carries its reason as RESULT text, which getErroneousListByImportId later
        // returns for display.
        if (!CollectionUtils.isEmpty(incorrectGsmNoList))
            myQuery.append(insertFailImportPackageUsage(incorrectGsmNoList, "incorrect gsm no"));

        if (!CollectionUtils.isEmpty(incorrectUpdateDateList))
            myQuery.append(insertFailImportPackageUsage(incorrectUpdateDateList, "incorrect bill date"));

        // headerJson is always bound, but companyNames only when present, which matches the
        // placeholder choice made while building the UPDATE.
        param.addValue("headerJson", headerJson.toString());
        if (companyNames.size() > 0)
            param.addValue("companyNames", companyNames);


        // Closes the BEGIN opened above; the complete text, with every row, is logged only at
        // trace level.
        myQuery.append(" END ");
        getLogger().trace("QUERY:: " + myQuery);
        getLogger().debug("Start to insert data package usage.");
        // One update call sends the whole batch, so its SQL text grows with the row count, while
        // each INSERT inside holds at most 900 rows.
        namedParameterJdbcTemplate.update(myQuery.toString(), param);
        getLogger().debug("End to insert data package usage.");
    }

    /**
     * Returns the outcome counters of one import as a one-element list, read after
     * importControlValidate. Errors are status 3 rows other than 'redundant in the file', and the
     * inserted, updated and deleted totals are status 1 rows counted by RESULT text. Separate
     * counts cover status 3 rows marked 'not eligible to update.' and 'invalid company'. A status
     * 3 row with a NULL RESULT is not counted as an error, because the != test fails on NULL.
     */
    @Override
    public List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        final String myQuery = " DECLARE @IMPORTID BIGINT,@JOBID bigint " +

                "set @IMPORTID = :importId " +
                "set @JOBID = :jobId " +

                "DECLARE @validCompanyList TABLE " +
                "                           ( " +
                "                               ID              BIGINT, " +
                "                               COMPANYNAME     NVARCHAR(500), " +
                "                               COMPANYFULLNAME NVARCHAR(500) " +
                "                           ) " +

                "IF (SELECT TOP 1 auc.VALIDCOMPANIES" +
                "    FROM AutoUpdaterJobs auj" +
                "             JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID" +
                "    WHERE auj.ID = @JOBID) IS NULL" +
                "    BEGIN" +
                "        INSERT INTO @validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME)" +
                "            (SELECT COMPANYID, COMPANYNAME, COMPANYFULLNAME FROM Company WHERE STATUS = 1)" +
                "    END " +
                "ELSE" +
                "    BEGIN" +
                "        INSERT INTO @validCompanyList (ID, COMPANYNAME, COMPANYFULLNAME)" +
                "            (SELECT c.COMPANYID, c.COMPANYNAME, c.COMPANYFULLNAME" +
                "             FROM Company c" +
                "                      JOIN (SELECT DISTINCT value" +
                "                            FROM" +
                "                                STRING_SPLIT(" +
                "                                        (SELECT TOP 1 abc = STUFF(" +
                "                                                (SELECT TOP 1 ',' + auc.VALIDCOMPANIES" +
                "                                                 FROM AutoUpdaterJobs auj" +
                "                                                          JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID" +
                "                                                 WHERE auj.ID = @JOBID" +
                "                                                 FOR XML PATH ('')), 1, 1, '')" +
                "                                         FROM AutoUpdaterClients), ','" +
                "                                )) A ON A.value = c.COMPANYID)" +
                "    END " +

                "SELECT" +
                " (SELECT TOP 1  COUNT(*)" +
                "         FROM TemporaryCurrentUsage" +
                "         WHERE IMPORTID = @IMPORTID" +
                "           AND IMPORTSTATUS = 3" +
                "           AND RESULT != 'redundant in the file')  AS ERRORTOTAL," +
                "        (SELECT TOP 1  COUNT(*)" +
                "         FROM TemporaryCurrentUsage" +
                "         WHERE IMPORTID = @IMPORTID" +
                "           AND IMPORTSTATUS = 1" +
                "           AND RESULT = 'eligible to insert.')     AS INSERTEDTOTAL," +
                "        (SELECT TOP 1  COUNT(*)" +
                "         FROM TemporaryCurrentUsage" +
                "         WHERE IMPORTID = @IMPORTID" +
                "           AND IMPORTSTATUS = 1" +
                "           AND RESULT = 'eligible to update.')     AS UPDATEDTOTAL," +
                "        (SELECT TOP 1  COUNT(*)" +
                "         FROM TemporaryCurrentUsage" +
                "         WHERE IMPORTID = @IMPORTID" +
                "           AND IMPORTSTATUS = 1" +
                "           AND RESULT = 'eligible to delete.') AS DELETEDTOTAL, " +

                "        (SELECT COUNT(ROWCOUNTER)" +
                "         FROM (SELECT *," +
                "                      DENSE_RANK() OVER (PARTITION BY COMPANYNAME, GSMNO, DATE, PACKAGENAME, USEDAMOUNT, LEFTAMOUNT, LEFTPERCENT ORDER BY IMPORTROWID) AS ROWCOUNTER" +
                "               FROM TemporaryCurrentUsage" +
                "               WHERE IMPORTID = @IMPORTID) A" +
                "         WHERE ROWCOUNTER = 2) " +
                "                    AS REDUNDANTINTHEFILETOTAL," +
                "        (SELECT TOP 1  COUNT(*)" +
                "         FROM TemporaryCurrentUsage" +
                "         WHERE IMPORTID = @IMPORTID" +
                "           AND IMPORTSTATUS = 3" +
                "           AND RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE," +
                "        ((SELECT TOP 1 COUNT(*)" +
                "         FROM TemporaryCurrentUsage" +
                "         WHERE IMPORTID = @IMPORTID" +
                "           AND IMPORTSTATUS = 3" +
                "           AND RESULT = 'invalid company'))      " +
                " AS COMPANYMISMATCH ";



        // The job id is bound only for the automatic client, as in importControlValidate.
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", request.getImportId());
        param.addValue("jobId", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        getLogger().debug("QUERY:: " + myQuery);
        // Every column comes from a COUNT subquery and so holds a number; the null checks would
        // keep a missing value as null rather than turning it into 0.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> OrganizationControlResultEntity
                .builder()
                .insertedTotal(resultSet.getObject("INSERTEDTOTAL") == null ?
                        null : resultSet.getInt("INSERTEDTOTAL"))
                .updatedTotal(resultSet.getObject("UPDATEDTOTAL") == null ?
                        null : resultSet.getInt("UPDATEDTOTAL"))
                .deletedTotal(resultSet.getObject("DELETEDTOTAL") == null ?
                        null : resultSet.getInt("DELETEDTOTAL"))
                .errorTotal(resultSet.getObject("ERRORTOTAL") == null ? null : resultSet.getInt("ERRORTOTAL"))
                .alreadyExistsInLine(resultSet.getObject("ALREADYEXISTSINLINE") == null ? null : resultSet.getInt("ALREADYEXISTSINLINE"))
                .companyMismatch(resultSet.getObject("COMPANYMISMATCH") == null ? null : resultSet.getInt("COMPANYMISMATCH"))
                .build());
    }

    /**
     * Moves the staging rows of other recent type-7 imports from TemporaryCurrentUsage into
     * TemporaryCurrentUsageArv, one import at a time. The import named by thisImportId is always
     * left in place. If the 'DeleteImportLogsAfter' property is missing, the comparison becomes
     * NULL and no import is selected.
     */
    @Override
    public void arvdelete(Integer thisImportId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("thisImportId", thisImportId);
        // Picks imports younger than the configured number of days. With PVALUE 30, an import
        // created 10 days ago gives DATEDIFF 10 < 30 and is moved, while one created 40 days ago
        // is not. PVALUE must convert to INT, or the query fails.
        List<Integer> importIds = namedParameterJdbcTemplate.queryForList("SELECT IMPORTID FROM ImportHistory " +
                "WHERE IMPORTID != :thisImportId AND TYPE = 7 AND DATEDIFF(DAY, CREATEDATETIME, getdate()) < (SELECT CAST(PVALUE AS INT) " +
                "FROM Properties WHERE PKEY = 'DeleteImportLogsAfter')", param, Integer.class);
        for (Integer importId : importIds ){
            // Copy and delete go in one batch per import. SELECT * requires the archive and live
            // tables to have the same columns in the same order. Once an import's live rows are
            // gone, a later run copies nothing more for it.
            String query = "insert into TemporaryCurrentUsageArv select * from TemporaryCurrentUsage where IMPORTID=:importId " +
                    "DELETE FROM TemporaryCurrentUsage WHERE IMPORTID = :importId ";
            param = new MapSqlParameterSource();
            param.addValue("importId", importId);
            getLogger().debug("QUERY:: {}", query);
            namedParameterJdbcTemplate.update(query, param);
        }
    }

    @Override
    public void addColumnCheck(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        // ClientInfo may yield null here, in which case the source id is bound as null.
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();

        MapSqlParameterSource param = new MapSqlParameterSource();
        // COMPANYID comes from the site that the user's DEFAULTSITEID points to, and is NULL when
        // there is no such site. checksumString is bound as a list, so CHECKSUM(:checksumString)
        // expands to CHECKSUM(?, ?, ...) with one argument per column name.
        String query = ("  INSERT ColumnMatch ")
                .concat("(TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)")
                .concat("VALUES")
                .concat("(7,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u ")
                .concat("on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId) , :matchJson, CHECKSUM(:checksumString),:auto) ")
                .concat("UPDATE ColumnMatch SET " +
                        "MATCHJSON = REPLACE(MATCHJSON, '\u00b7', '') ");

        // With no user in context, 0 is bound both as USERID and as the key of the default-site
        // lookup.
        param.addValue("userId", user != null ? user.getUserId().intValue() : 0);
        param.addValue("matchJson", request.getColumnJson());
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getSourceId() : null);

        // The request's column JSON must hold a "file_column" array of strings; otherwise org.json
        // throws JSONException before anything is written.
        JSONObject headers = new JSONObject(request.getColumnJson());
        List<String> header = new ArrayList<>();
        JSONArray arr = headers.getJSONArray("file_column");
        for (int i = 0; i < arr.length(); i++) {
            header.add(arr.getString(i));
        }
        // Sorting makes the checksum independent of column order: a file with columns GSM, Date
        // and one with Date, GSM both compute CHECKSUM('Date', 'GSM').
        Collections.sort(header);
        param.addValue("checksumString", header);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    @Override
    public List<TemporaryControlPackageUsageEntity> save(final Integer importId) {

        User user = ContextManager.get().getUser();
        // The client marker decides whether :userId is replaced by 0 or by the user's own id.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // @lastBillDate is the company's latest BILLDATE in Lines. It moves forward by whole
        // months when it falls in an earlier month than @date, on a day not after @date's day. For
        // example, a bill on day 5 two months before an @date on day 10 becomes day 5 of @date's
        // month. @firstInBillPeriodImportDate is the earliest stored usage date of the company on
        // or after that bill date, or @date when there is none or no bill date at all.
        String queryWithMap =
                " DECLARE @IMPORTROWID BIGINT, " +
                " @IMPORTID BIGINT, " +
                " @MOD bigint, " +
                " @INDEXCOLUMN bigint, " +
                " @UPDATERUSERID bigint, " +
                " @JOBID bigint, @companyId bigint, @date datetime, @lastBillDate datetime,  @firstInBillPeriodImportDate datetime, @isFirstInBillPeriod bit, " +
                " @billDay int, @billDate datetime    " +
                " SET @IMPORTID = :importId" +
                " SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                " SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                " SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +

                " set @companyId = (select top 1 COMPANYID" +
                " from (select COMPANYID, count(COMPANYID) count from TemporaryCurrentUsage" +
                " where IMPORTSTATUS = 1 AND IMPORTID=@IMPORTID group by COMPANYID) a" +
                " order by count desc)" +

                " set @date = (select top 1 DATEFORMATTED" +
                " from TemporaryCurrentUsage" +
                " where IMPORTSTATUS = 1 AND IMPORTID=@IMPORTID and DATEFORMATTED is not null)" +

                " set @lastBillDate = (select top 1 BILLDATE from Lines where COMPANYID=@companyId order by BILLDATE desc) " +
                " set @lastBillDate = case when @lastBillDate < @date and DAY(@lastBillDate) <= DAY(@date) and MONTH(@lastBillDate) <> MONTH(@date) " +
                " then DATEADD(MONTH, DATEDIFF(MONTH, @lastBillDate, @date), @lastBillDate) else @lastBillDate end " +

                " if @lastBillDate is not null " +
                "     begin " +
                "        set @firstInBillPeriodImportDate = (select top 1 DATE from CurrentUsage where DATE is not null and DATE >= @lastBillDate and COMPANYID = @companyId order by DATE asc) " +
                "        if @firstInBillPeriodImportDate is null " +
                "             begin " +
                "                 set @firstInBillPeriodImportDate = @date " +
                "             end " +
                "     end " +
                " else " +
                "begin  " +
                "   set @firstInBillPeriodImportDate = @date " +
                "end " +

                " set @isFirstInBillPeriod = case when datediff(dd, @firstInBillPeriodImportDate, @date) <= 0 and datediff(dd, @lastBillDate, @firstInBillPeriodImportDate) >= 0 then 1 else 0 end " +

                " SET @billDay = (select TCELLBILLDAY from Company where COMPANYID=@companyId) " +
                " SET @billDate = IIF(DAY(@date) >= @billDay, " +
                "                 DATEFROMPARTS(YEAR(@date), MONTH(@date), @billDay), " +
                "                 DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @date)), MONTH(DATEADD(MONTH, -1, @date)), " +
                "                               IIF(@billDay > DAY(EOMONTH(@date, -1)), DAY(EOMONTH(@date, -1)), @billDay))) " +

                " SET @UPDATERUSERID = :userId" +

                " UPDATE tcu" +
                " SET PACKAGENAME = '-', TYPE = 0, USEDAMOUNTFORMATTED = 0, LEFTAMOUNTFORMATTED = 0, LEFTPERCENTFORMATTED = 0, TARIFFDETAILID = 0" +
                " FROM TemporaryCurrentUsage tcu" +
                " WHERE GSMNO IN" +
                "   (SELECT GSMNO" +
                "    FROM (SELECT GSMNO, COUNT(GSMNO) GSMNOCOUNT" +
                "          FROM TemporaryCurrentUsage t1" +
                "          WHERE (LEFTAMOUNTFORMATTED IS NULL OR LEFTPERCENTFORMATTED IS NULL)" +
                "            AND LEFTAMOUNT COLLATE Latin1_General_CI_AI = '-'" +
                "            AND IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID" +
                "          GROUP BY GSMNO) A" +
                "    WHERE GSMNOCOUNT = 1) AND IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID" +

                " delete from CurrentUsage where DATE < dateadd(dd, -62, @date) and COMPANYID = @companyId " +

                "    DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ," +
                " resulttype BIGINT, priorityType BIGINT,importrowid BIGINT)" +

                " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0  " +
                " and  (not exists(select * from CurrentUsage where COMPANYID=@companyId) or datediff(dd, (select top 1 DATE from CurrentUsage where COMPANYID=@companyId order by DATE desc), @date) >= 0) " +
                " BEGIN"+

                " if exists(select * from CurrentUsage where COMPANYID=@companyId) and datediff(dd, (select top 1 DATE from CurrentUsage where COMPANYID=@companyId order by DATE desc), @date) = 0" +
                " begin" +
                "     delete from CurrentUsage where COMPANYID in (@companyId) and DATE = @date" +
                "     delete from CurrentTariffs where COMPANYID in (@companyId) and DATE = @date" +
                " end" +

                " IF OBJECT_ID('tempdb..#cMismatchedGSMs') IS NOT NULL" +
                "     DROP TABLE #cMismatchedGSMs;" +

                " CREATE TABLE #cMismatchedGSMs (" +
                "     GSMNO       BIGINT," +
                "     DATE        DATE" +
                " );" +

                " insert into #cMismatchedGSMs" +
                " select tcu.GSMNO, DATEFORMATTED from" +
                "     (SELECT DISTINCT GSMNO, COMPANYID, USERID, DATEFORMATTED" +
                "      FROM TemporaryCurrentUsage tc" +
                "      WHERE IMPORTSTATUS = 1 AND (LEFTAMOUNTFORMATTED IS NOT NULL AND LEFTPERCENTFORMATTED IS NOT NULL)" +
                "        AND IMPORTID = @IMPORTID) tcu" +
                "         JOIN Telnumbers T on tcu.GSMNO = " +

                " (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, " +
                " RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE," +
                " TELNO) END) AND T.TYPE = 3 " +

                " JOIN Sites S on S.SITEID=T.SITEID " +
                " where tcu.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1" +

                " update tel set tel.TYPE = -1 from Telnumbers tel join" +
                "     (select tcu.*, S.SITEID, T.COMPANYID tcom, T.TELNUMBERSID from" +
                "         (SELECT DISTINCT GSMNO, COMPANYID, USERID, DATEFORMATTED" +
                "          FROM TemporaryCurrentUsage tc" +
                "          WHERE IMPORTSTATUS = 1 AND (LEFTAMOUNTFORMATTED IS NOT NULL AND LEFTPERCENTFORMATTED IS NOT NULL)" +
                "            AND IMPORTID = @IMPORTID) tcu" +
                "             JOIN Telnumbers T on tcu.GSMNO = " +

                " (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, " +
                " RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE," +
                " TELNO) END) AND T.TYPE = 3 " +

                " JOIN Sites S on S.SITEID=T.SITEID" +
                "      where tcu.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1) differentCompany " +
                " on differentCompany.TELNUMBERSID=tel.TELNUMBERSID " +

                " update TemporaryCurrentUsage set USERID=0 where IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID AND GSMNO in (select GSMNO from #cMismatchedGSMs) " +

                " if exists(select * from AllGSMLines a join #cMismatchedGSMs mm on a.GSMNO=mm.GSMNO)" +
                "     begin" +
                "         insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, " +
                "                                 FIRSTSEEN, LASTSEEN, LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, " +
                "                                 DOMESTICCOSTLIMIT, PERMINENTTARIFFS, NOTES, ARCHIVEDATE)" +
                "         select a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, " +
                "                                 FIRSTSEEN, LASTSEEN, LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, " +
                "                                 DOMESTICCOSTLIMIT, PERMINENTTARIFFS, NOTES, mm.DATE " +
                "                                 from AllGSMLines a with (nolock) join #cMismatchedGSMs mm on a.GSMNO=mm.GSMNO " +

                "         insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
                "         select a.GSMNO, a.LASTSEEN, 0, 'terminate', 'bill' from AllGSMLines a " +
                "                                 with (nolock) join #cMismatchedGSMs mm on a.GSMNO=mm.GSMNO " +

                "         delete agl" +
                "         from AllGSMLines agl join #cMismatchedGSMs mm on agl.GSMNO=mm.GSMNO" +
                "     end else" +
                "     begin" +
                "         insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
                "         select GSMNO, DATE, 0, 'terminate', 'bill' FROM #cMismatchedGSMs" +
                "     end " +

                " INSERT INTO CurrentUsage(GSMNO,COMPANYID,USERID,DATE,PACKAGENAME,TYPE,LEFTAMOUNT,LEFTPERCENT,TARIFFDETAILID, USEDAMOUNT, SCOPE, OFFSETAMOUNT)" +
                "         select *," +
                "                IIF(exists(select *" +
                "                           from CurrentUsage" +
                "                           where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME" +
                "                             and GSMNO = a.GSMNO)," +
                "                    IIF((select top 1 USEDAMOUNT" +
                "                         from CurrentUsage" +
                "                         where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME" +
                "                           and GSMNO = a.GSMNO" +
                "                         order by date desc) <= a.USEDAMOUNT," +
                "                        IIF(@isFirstInBillPeriod = 1, " +
                "                            (select top 1 USEDAMOUNT" +
                "                                                       from CurrentUsage" +
                "                                                       where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME" +
                "                                                         and GSMNO = a.GSMNO" +
                "                                                       order by date desc), " +
                "                            (select top 1 OFFSETAMOUNT" +
                "                                                                             from CurrentUsage" +
                "                                                                             where PACKAGENAME collate Latin1_General_CI_AI = a.PACKAGENAME" +
                "                                                                               and GSMNO = a.GSMNO" +
                "                                                                             order by date desc)), 0), 0)" +
                "         from (SELECT GSMNO, COMPANYID, USERID, DATEFORMATTED, PACKAGENAME, A.TYPE, LEFTAMOUNTFORMATTED, LEFTPERCENTFORMATTED, IIF(TARIFFDETAILID IS NULL, T.ID, TARIFFDETAILID) AS TARIFFDETAILID, " +
                "       CASE WHEN USEDAMOUNTFORMATTED IS NULL THEN " +
                "            CASE WHEN T.ID IS NOT NULL THEN T.VOLUME - A.LEFTAMOUNTFORMATTED " +
                "            ELSE CASE WHEN A.LEFTPERCENTFORMATTED = 0 THEN 0 ELSE A.LEFTAMOUNTFORMATTED / A.LEFTPERCENTFORMATTED * A.USEDPERCENT END END " +
                "       ELSE USEDAMOUNTFORMATTED END AS USEDAMOUNT, T.SCOPE  " +
                "       FROM      (SELECT DISTINCT GSMNO, COMPANYID, USERID, DATEFORMATTED, PACKAGENAME, TYPE, LEFTAMOUNTFORMATTED, LEFTPERCENTFORMATTED, USEDAMOUNTFORMATTED, " +
                "                                  100 - LEFTPERCENTFORMATTED USEDPERCENT, TARIFFDETAILID " +
                "      FROM TemporaryCurrentUsage " +
                "      WHERE IMPORTSTATUS = 1 AND (LEFTAMOUNTFORMATTED IS NOT NULL AND LEFTPERCENTFORMATTED IS NOT NULL) " +
                "        AND IMPORTID = @IMPORTID) A LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                " WHERE NOT (DAILYUSAGEITEM IS NOT NULL AND T.TARIFFID IS NULL)) a " +

                " DELETE FROM CurrentTariffs WHERE DATE < DATEADD(DD, -62, @date) " +

                " DECLARE @today datetime = getdate()" +

                " DECLARE @startDate datetime = (select top 1 BILLDATE FROM Lines L where L.COMPANYID in (@companyId) order by BILLDATE desc), " +
                "     @endDate datetime = @date,  " +
                "     @lastFoundDate datetime = isnull((select top 1 DATE from CurrentUsage where COMPANYID in (@companyId) and DATE != @date order by DATE desc), @today);" +
                "     set @startDate = case when @lastFoundDate is not null and @endDate != @startDate then @lastFoundDate else @startDate end" +

                " if (@startDate is null and @endDate is not null) or (@startDate > @endDate) " +
                "     begin " +
                "         set @startDate = @endDate " +
                "     end " +

                " if @startDate is not null and @endDate is not null " +
                "     begin " +
                "     update c set LASTUSED  = (IIF(rn = 1 OR (bills_in_date_order > bills_bigger_than_this AND (lead_bucket_count < bucket_count OR (bucket_count = 1 AND lead_used_amount < A.USEDAMOUNT))), 1, 0)) " +
                "     from CurrentUsage c " +
                "      join " +
                "          (select *, lead (bucket_count) over (PARTITION BY B.GSMNO, B.PACKAGENAME ORDER BY B. DATE, B.USEDAMOUNT) lead_bucket_count, " +
                "         lead(B.USEDAMOUNT) over (PARTITION BY B.GSMNO, B.PACKAGENAME ORDER BY B.DATE, B.USEDAMOUNT) lead_used_amount " +
                "     from (select ID, GSMNO, DATE, PACKAGENAME, USEDAMOUNT, LASTUSED, " +
                "          DENSE_RANK() over (PARTITION BY GSMNO, PACKAGENAME ORDER BY DATE DESC) AS rn, " +
                "          COUNT(*) over (PARTITION BY GSMNO, DATE, PACKAGENAME)  as bucket_count, " +
                "          row_number() over (PARTITION BY GSMNO, DATE, PACKAGENAME ORDER BY USEDAMOUNT) bills_in_date_order, " +
                "          (SELECT COUNT(*) " +
                "       FROM   CurrentUsage c2 " +
                "       WHERE  c2.GSMNo = c1.GSMNo " +
                "         AND    c2.PackageName = c1.PackageName " +
                "         AND    c2.DATE > c1.DATE " +
                "         AND    c2.USEDAMOUNT >= c1.USEDAMOUNT AND c2.COMPANYID = @companyId AND c2.DATE between @startDate and @endDate) AS bills_bigger_than_this " +
                "     from CurrentUsage c1 " +
                "     where c1.COMPANYID = @companyId AND c1.DATE between @startDate and @endDate) B) A on c.ID = A.ID " +

                "     update CurrentUsage" +
                "     set LASTUSED=0" +
                "     where PACKAGENAME = '-' and TYPE = 0 and LEFTAMOUNT = 0 and LEFTAMOUNT = 0 and LEFTPERCENT = 0 and " +
                "     TARIFFDETAILID = 0 and DATE between @startDate and @endDate" +
                "     end " +
                "  " +
                " update old set old.LASTUSED = 0" +
                " from" +
                "     (select GSMNO, DATE from" +
                "             (select *, row_number() over (partition by GSMNO order by DATE desc) rn" +
                "              from (select distinct ct.GSMNO, ct.DATE" +
                "                    from CurrentTariffs ct " +
                "    join CurrentUsage cu on cu.GSMNO = ct.GSMNO and cu.COMPANYID = ct.COMPANYID and cu.DATE=@date " +
                "        where ct.STATUS=255 and ct.DATE >= @billDate and ct.DATE < @date and ct.COMPANYID = @companyId) closedLines) closedLinesDateOrder" +
                "      where rn = 1) closedLinesLatestDate" +
                "     join CurrentUsage old on old.GSMNO=closedLinesLatestDate.GSMNO and old.DATE=closedLinesLatestDate.DATE " +
                "     join CurrentUsage new on new.GSMNO= old.GSMNO and new.PACKAGENAME= old.PACKAGENAME and new.DATE= @date" +
                " where old.LASTUSED = 1" +

                " update agl set LASTSEEN=DATEFORMATTED" +
                " from AllGSMLines agl join" +
                " (SELECT DISTINCT GSMNO, DATEFORMATTED from" +
                " (select GSMNO, DATEFORMATTED, PACKAGENAME FROM TemporaryCurrentUsage WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID) A " +
                "    LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                " where DAILYUSAGEITEM is null or T.TARIFFID is not null ) b on b.GSMNO=agl.GSMNO" +

                " insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
                " select distinct GSMNO,DATEFORMATTED, 0, 'create', 'currentUsage' from" +
                " (select GSMNO, DATEFORMATTED, PACKAGENAME from TemporaryCurrentUsage" +
                " where IMPORTSTATUS = 1 and IMPORTID = @IMPORTID" +
                " and GSMNO not in (select GSMNO from AllGSMLines with (nolock))) A " +
                "    LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                "    where DAILYUSAGEITEM is null or T.TARIFFID is not null" +

                " insert into AllGSMLines(GSMNO, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN)" +
                " SELECT DISTINCT GSMNO, (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME='Turkcell'), " +
                " COMPANYID, USERID, DATEFORMATTED, DATEFORMATTED from (select GSMNO, DATEFORMATTED, PACKAGENAME, COMPANYID, USERID" +
                " FROM TemporaryCurrentUsage WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID" +
                " and GSMNO not in (select GSMNO from AllGSMLines with (nolock))) A " +
                "    LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM " +
                " where DAILYUSAGEITEM is null or T.TARIFFID is not null " +

                " IF OBJECT_ID('tempdb..#newRecs') IS NOT NULL " +
                "     DROP TABLE #newRecs; " +
                " CREATE TABLE #newRecs (" +
                "     GSMNO       BIGINT," +
                "     COMPANYID   INT," +
                "     USERID   INT," +
                "     DATEFORMATTED    DATE," +
                "     isNew       bit," +
                " ); " +

                " insert into #newRecs" +
                " select distinct b.GSMNO, b.COMPANYID, b.USERID, DATEFORMATTED, 0 as isNew from AllGSMLines a with (nolock) join" +
                " (SELECT DISTINCT GSMNO, DATEFORMATTED, COMPANYID, USERID from (select GSMNO, DATEFORMATTED, PACKAGENAME, COMPANYID, USERID" +
                "  FROM TemporaryCurrentUsage" +
                "  WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID) A " +
                "     LEFT JOIN TariffDetails T ON  A.PACKAGENAME COLLATE Latin1_General_CI_AI = T.DAILYUSAGEITEM" +
                " where DAILYUSAGEITEM is null or T.TARIFFID is not null ) b on a.GSMNO=b.GSMNO and a.COMPANYID!=b.COMPANYID" +

                " insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, " +
                "                       FIRSTSEEN, LASTSEEN, LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, " +
                "                       DOMESTICCOSTLIMIT, PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                " select distinct a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, " +
                "                                 FIRSTSEEN, LASTSEEN, LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, " +
                "                                 DOMESTICCOSTLIMIT, PERMINENTTARIFFS, NOTES, DATEFORMATTED" +
                " from AllGSMLines a with (nolock) join (SELECT GSMNO, COMPANYID, DATEFORMATTED FROM #newRecs) b on a.GSMNO=b.GSMNO and a.COMPANYID!=b.COMPANYID" +

                " insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
                " select b.GSMNO, DATEFORMATTED, 0, 'Ch.Company', 'currentUsage'" +
                " from #newRecs b" +

                " delete from AllGSMLines where GSMNO in (select GSMNO from #newRecs)" +

                " insert into AllGSMLines(GSMNO, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN)" +
                " SELECT b.GSMNO, (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME='Turkcell')," +
                " b.COMPANYID, b.USERID, DATEFORMATTED, DATEFORMATTED from #newRecs b  " +

                " UPDATE A SET A.LINETYPE = T.LINETYPE FROM AllGSMLines A " +
                " JOIN CurrentUsage CU ON CU.GSMNO = A.GSMNO " +
                " JOIN TariffDetails TD ON TD.ID = CU.TARIFFDETAILID " +
                " JOIN Tariffs T ON T.ID = TD.TARIFFID " +
                " WHERE A.LINETYPE IS NULL AND T.LINETYPE > 0 AND CU.[DATE] = @date AND CU.COMPANYID = @companyId" +

                " EXEC [dbo].[ChildUpdateCurrentTariffs] @date = @date, @companyId = @companyId" +

                " EXEC [dbo].[UpdateLinesTariffs]" +

                " EXEC [dbo].[UpdateLinesFromAllGSM]" +

                " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype  " +

                " END " +

                " else if exists(select * from CurrentUsage where COMPANYID=@companyId) and datediff(dd, (select top 1 DATE from CurrentUsage where COMPANYID=@companyId order by DATE desc), @date) < 0 " +
                "    begin" +
                "        UPDATE TemporaryCurrentUsage" +
                "        SET IMPORTSTATUS = 2, RESULT = 'not eligible to update.'" +
                "        WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1" +
                "        UPDATE ImportHistory SET EXISTINGROWCOUNT=(SELECT COUNT(*) FROM TemporaryCurrentUsage WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 2), INSERTEDROWCOUNT = 0" +
                "        WHERE IMPORTID = @IMPORTID" +

                "        SELECT -2 AS TOTAL, -2 AS resulttype" +
                "    end ELSE BEGIN SELECT -1 AS TOTAL, -1 AS resulttype " +
                " END";

        // The import id and user id are written into the text by plain string replacement, and the
        // query runs with an empty parameter source. Every ":importId" occurrence is replaced, so
        // that text must not appear anywhere else in the batch.
        queryWithMap = queryWithMap.replace(":importId", importId.toString());
        queryWithMap = queryWithMap.replace(":userId", isClient ? " 0 " : user.getUserId().toString());
        getLogger().debug("QUERY:: " + queryWithMap);

        // Each result row yields an entity with only total and resultType set.
        return namedParameterJdbcTemplate.query(queryWithMap, new MapSqlParameterSource(),
                (resultSet, rowNum) -> TemporaryControlPackageUsageEntity.builder()
                        .total(resultSet.getInt("TOTAL"))
                        .resultType(resultSet.getInt("resulttype"))
                        .build());
    }

    /**
     * Rebuilds four named indexes on CurrentTariffs and CurrentUsage, each only if it exists, with
     * fill factor 90 as online, resumable operations. Each rebuild has its own TRY/CATCH with an
     * empty CATCH. An error on one index is therefore discarded, the next rebuild still runs, and
     * the Java caller never sees the error.
     */
    @Override
    public void rebuildIndices() {
        namedParameterJdbcTemplate.getJdbcTemplate().execute(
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

                "BEGIN TRY " +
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

                "BEGIN TRY " +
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

                "BEGIN TRY " +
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
                "END CATCH; "
        );
    }

    @Override
    public void resumePausedRebuilds() {
        namedParameterJdbcTemplate.getJdbcTemplate().execute(
                " DECLARE @sql NVARCHAR(MAX) = ''; " +
                "SELECT @sql += ' " +
                "BEGIN TRY " +
                "    ALTER INDEX [' + i.name + '] ON [' + s.name + '].[' + o.name + '] RESUME; " +
                "END TRY " +
                "BEGIN CATCH " +
                "    PRINT ''Resume failed for index ' + QUOTENAME(i.name) + ' on table ' + QUOTENAME(s.name) + '.' + QUOTENAME(o.name) + ': '' + ERROR_MESSAGE(); " +
                "END CATCH; " +
                "' " +
                "FROM sys.index_resumable_operations r " +
                "JOIN sys.indexes i ON r.index_id = i.index_id AND r.object_id = i.object_id " +
                "JOIN sys.objects o ON i.object_id = o.object_id " +
                "JOIN sys.schemas s ON o.schema_id = s.schema_id " +
                "WHERE r.state_desc = 'PAUSED'; " +
                "EXEC sp_executesql @sql; "
        );
    }


    /**
     * Returns true when no other ImportHistory row with NULL STATUS lists, in its comma-separated
     * COMPANIES, the id of any company named in the import data. Company names are compared
     * accent- and case-insensitively and bound as one expanded list. With no names, an empty
     * literal keeps the IN clause valid. The current import id is written into the text.
     */
    @Override
    public boolean isAvailable(ImportPackageUsageValidatorEntity importPackageUsageValidatorEntity, ImportOrganizationRequest request) {
        List<String> companyNames = new ArrayList<>(new LinkedHashSet<>(getCompanyListInImportData(importPackageUsageValidatorEntity.getPackageUsageEntityList())));
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        query.append(" IF NOT EXISTS(SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') " +
                        "WHERE (STATUS IS NULL) AND IMPORTID != ").append(request.getImportId()).append(" AND VALUE IN ( ")
                    .append(" SELECT COMPANYID FROM Company WHERE COMPANYNAME  COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( ")
                    .append((companyNames.size() > 0 ? ":companyNames" : "''"))
                    .append("))) ").append("SELECT 1 ELSE SELECT 0 ");
        if (companyNames.size() > 0)
            param.addValue("companyNames", companyNames);

        getLogger().debug("QUERY:: " + query);
        // The batch always selects exactly one value, 1 or 0, so queryForObject gets a single row;
        // 1 means the import may proceed.
        return namedParameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) == 1;
    }


    /**
     * Collects the company name of each row in list order, keeping duplicates and nulls; callers
     * pass the result through a LinkedHashSet to get distinct names.
     */
    public List<String> getCompanyListInImportData(LinkedList<TemporaryControlPackageUsageEntity> temporaryControlPackageUsageEntities) {
        List<String> data = new ArrayList<>();
        for (TemporaryControlPackageUsageEntity dep : temporaryControlPackageUsageEntities) {
            data.add(dep.getCompanyName());
        }
        return data;
    }

    // Doubles single quotes so the value can be placed inside an N'...' literal
    private static String escapeSqlLiteral(Object value) {
        // String.valueOf lets non-string fields be quoted too, and "it's" becomes "it''s". Every
        // caller here tests for null first, so the text "null" never reaches this method from
        // them.
        return String.valueOf(value).replace("'", "''");
    }

    public StringBuilder insertFailImportPackageUsage(List<TemporaryControlPackageUsageEntity> temporaryControlPackageUsageEntities,
                                                      String failMessage) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads; dates are written as yyyy-MM-dd HH:mm:ss text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder result = new StringBuilder();
        int i = 0;
        int insertCounter = 0;
        // i counts rows written across all chunks, and insertCounter numbers the current chunk.
        // Chunk n covers indexes (n−1)×900 through n×900−1, and the loop ends once every row is
        // written.
        while (i < temporaryControlPackageUsageEntities.size()) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append("  INSERT INTO TemporaryCurrentUsage (RESULT, IMPORTSTATUS,COMPANYNAME,GSMNO,DATE,DATEFORMATTED,PACKAGENAME,TYPE,USEDAMOUNT,USEDAMOUNTFORMATTED,LEFTAMOUNT,LEFTAMOUNTFORMATTED,LEFTPERCENT,LEFTPERCENTFORMATTED,IMPORTID) VALUES  ");
            for (int j = (insertCounter - 1) * 900; j < temporaryControlPackageUsageEntities.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlPackageUsageEntity entity = temporaryControlPackageUsageEntities.get(j);
                // Values per row must follow the INSERT column list: result, status, name, number,
                // raw date, formatted date, package, type, raw and formatted used amount, raw and
                // formatted left amount, raw and formatted left percent, import id.
                query.append("(").append("'").append(failMessage).append("',").append(3).append(",");
                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getCompanyName()) + "',");
                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getGsmNo()) + "'" + ",");
                query.append(entity.getActivationDate() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getActivationDate()) + "'" + ",");
                query.append(entity.getActivationDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getActivationDateAsFormat()) + "'" + ",");
                query.append(entity.getPackageName() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getPackageName()) + "'" + ",");
                query.append(entity.getPackageType() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getPackageType()) + "'" + ",");
                query.append(entity.getUsedAmount() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getUsedAmount()) + "'" + ",");
                // The formatted used and remaining amounts are written unquoted, as their string
                // form, while the formatted percent is quoted; any null field becomes NULL.
                query.append(entity.getUsedAmountAsFormat() == null ? " NULL, " : entity.getUsedAmountAsFormat() + ",");
                query.append(entity.getRemainingAmount() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getRemainingAmount()) + "'" + ",");
                query.append(entity.getRemainingAmountAsFormat() == null ? " NULL, " : entity.getRemainingAmountAsFormat() + ",");
                query.append(entity.getRemainingPercent() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getRemainingPercent()) + "'" + ",");
                query.append(entity.getRemainingPercentAsFormat() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getRemainingPercentAsFormat()) + "'" + ",");
                query.append("@IMPORTID").append("),");
            }

            // Removes the comma after the last row. Every chunk has at least one row, because a
            // chunk starts only while rows remain. The next INSERT's leading spaces separate the
            // statements.
            query.setLength(query.length() - 1);
            result.append(query);
        }
        return result;
    }

    /**
     * The same chunked INSERT builder, for accepted rows. RESULT and IMPORTSTATUS are not written,
     * so these rows keep the column defaults until importControlValidate classifies those whose
     * status is NULL. 900 rows give exactly one statement, and 901 rows give two, the second
     * holding a single row.
     */
    public StringBuilder insertSuccessImportPackageUsage(List<TemporaryControlPackageUsageEntity> temporaryControlPackageUsageEntities) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder result = new StringBuilder();
        int i = 0;
        int insertCounter = 0;
        while (i < temporaryControlPackageUsageEntities.size()) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append("  INSERT INTO TemporaryCurrentUsage (COMPANYNAME,GSMNO,DATE,DATEFORMATTED,PACKAGENAME,TYPE,USEDAMOUNT,USEDAMOUNTFORMATTED,LEFTAMOUNT,LEFTAMOUNTFORMATTED,LEFTPERCENT,LEFTPERCENTFORMATTED,IMPORTID) VALUES  ");
            for (int j = (insertCounter - 1) * 900; j < temporaryControlPackageUsageEntities.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlPackageUsageEntity entity = temporaryControlPackageUsageEntities.get(j);
                // Values per row follow the INSERT column list above, which is the failure layout
                // without the result and status columns.
                query.append("(");
                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getCompanyName()) + "',");
                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getGsmNo()) + "'" + ",");
                query.append(entity.getActivationDate() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getActivationDate()) + "'" + ",");
                // The parsed date goes in as yyyy-MM-dd HH:mm:ss text beside the raw date text;
                // DATEFORMATTED is what validation and save later use.
                query.append(entity.getActivationDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getActivationDateAsFormat()) + "'" + ",");
                query.append(entity.getPackageName() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getPackageName()) + "'" + ",");
                query.append(entity.getPackageType() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getPackageType()) + "'" + ",");
                query.append(entity.getUsedAmount() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getUsedAmount()) + "'" + ",");
                query.append(entity.getUsedAmountAsFormat() == null ? " NULL, " : entity.getUsedAmountAsFormat() + ",");
                query.append(entity.getRemainingAmount() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getRemainingAmount()) + "'" + ",");
                query.append(entity.getRemainingAmountAsFormat() == null ? " NULL, " : entity.getRemainingAmountAsFormat() + ",");
                query.append(entity.getRemainingPercent() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getRemainingPercent()) + "'" + ",");
                query.append(entity.getRemainingPercentAsFormat() == null ? " NULL, " : "N'" + escapeSqlLiteral(entity.getRemainingPercentAsFormat()) + "'" + ",");
                query.append("@IMPORTID").append("),");
            }

            // Removes the trailing comma of the chunk's last row, exactly as in the failure
            // builder.
            query.setLength(query.length() - 1);
            result.append(query);
        }
        return result;
    }


    /**
     * Spring supplies both dependencies through this constructor.
     */
    public ImportPackageUsageRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                        final ImportHistoryRepository importHistoryRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }

}
