/*
 * Stages, classifies and commits the rows of an imported bill report against SQL Server through a
 * NamedParameterJdbcTemplate, keeping per-import state in TemporaryBillReport and ImportHistory
 * keyed by IMPORTID. The calls follow a fixed order: importControlAddData records the import and
 * stages well-formed rows with no status and rejected rows with status 3, importControlValidate
 * assigns companies and statuses to the unclassified rows, getControlResult and the two list
 * readers report the outcome, and save copies eligible rows into Lines, BillItems and the GSM line
 * tables. arvdelete moves staged rows of other imports into TemporaryBillReportArv, which is why
 * the list readers union both tables. isAvailable and delete coordinate imports that touch the
 * same companies through the STATUS and COMPANIES columns of ImportHistory. Updater sessions,
 * recognised by a marker in the user name, take their job and source from ClientInfo.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.importHistory.ImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportBillReportRepository;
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
 * Each method builds its SQL text and parameters afresh on every call; the only state kept between
 * calls is the two collaborators passed to the constructor.
 */
@Repository
public class ImportBillReportRepository implements IImportBillReportRepository, LoggerSupport {

    /**
     * Runs every statement; it resolves named parameters such as :importId and expands list values
     * into one placeholder per element, which importControlAddData, addColumnCheck and isAvailable
     * rely on.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private ImportHistoryRepository importHistoryRepository;

    /**
     * Receives both collaborators through this single constructor, which Spring uses to inject
     * them when it creates the repository bean.
     */
    public ImportBillReportRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                      final ImportHistoryRepository importHistoryRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }

    /**
     * Returns every staged row of one import, whether it is still in TemporaryBillReport or has
     * already been moved to TemporaryBillReportArv by arvdelete, so the result does not change
     * when an import is archived.
     */
    @Override
    public List<TemporaryControlBillReportEntity> getListByImportId(final Integer importId) {
        // UNION rather than UNION ALL drops rows that are identical in every column across the two
        // tables, so a row present in both is returned once. Sorting IMPORTSTATUS descending puts
        // status 3 failures first, then 2 and 1; SQL Server sorts NULL lowest, so rows that were
        // never classified come last.
        String myQuery = "SELECT * FROM (SELECT * FROM TemporaryBillReportArv WHERE IMPORTID = :importId " +
                "UNION SELECT * FROM TemporaryBillReport WHERE IMPORTID = :importId) imports ORDER BY IMPORTSTATUS DESC ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);

        // The SQL is logged at trace level; bound values are not part of the text, so the import
        // id does not appear in the log line.
        getLogger().trace("QUERY:: " + myQuery);

        // Only the nine text columns are mapped; the formatted values, status, totals and other
        // entity fields stay at the builder defaults. A null importId compares as unknown in SQL,
        // matches no row and yields an empty list.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, i) -> TemporaryControlBillReportEntity.builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .lineType(resultSet.getString("LINETYPE"))
                .billDate(resultSet.getString("BILLDATE"))
                .level1(resultSet.getString("LEVEL1"))
                .level3(resultSet.getString("LEVEL3"))
                .cost(resultSet.getString("COST"))
                .vat(resultSet.getString("VAT"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    /**
     * Returns only status-3 rows of one import from both the live and the archive table,
     * optionally capped by top; status 3 is what importControlAddData writes for rows failing
     * format checks and what importControlValidate writes for unknown companies and duplicates.
     */
    @Override
    public List<TemporaryControlBillReportEntity> getErroneousListByImportId(Integer importId, Integer top) {
        StringBuilder query = new StringBuilder("SELECT ");
        // A null top adds nothing and yields SELECT * FROM (...); top = 50 yields SELECT TOP 50 *
        // FROM (...). Because top is an Integer, only a number can reach the SQL text here.
        if(Objects.nonNull(top)){
            query.append("TOP ").append(top);
        }
        query.append(" * FROM ( ")
                .append("SELECT * FROM TemporaryBillReportArv WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ")
                .append("UNION SELECT * FROM TemporaryBillReport WHERE IMPORTID = :importId AND IMPORTSTATUS = 3) imports ");

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);

        // Logged at debug level, unlike getListByImportId, so this query appears in logs at a less
        // verbose setting.
        getLogger().debug("QUERY:: " + query);

        // The row mapper is the same as in getListByImportId, so both methods return entities with
        // identical fields filled.
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, i) -> TemporaryControlBillReportEntity.builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .lineType(resultSet.getString("LINETYPE"))
                .billDate(resultSet.getString("BILLDATE"))
                .level1(resultSet.getString("LEVEL1"))
                .level3(resultSet.getString("LEVEL3"))
                .cost(resultSet.getString("COST"))
                .vat(resultSet.getString("VAT"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    /**
     * Classifies the unclassified staged rows of request.getImportId() and writes per-import
     * counts and companies to ImportHistory; it must run after importControlAddData has inserted
     * the rows and before getControlResult or save read the statuses.
     */
    @Override
    public void importControlValidate(ImportOrganizationRequest request) {

        // The user comes from the request-bound ContextManager; updater sessions are recognised
        // only by this marker in the user name, and only they pass a job id, so only they get the
        // company whitelist of the job's client.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        // Runs as one T-SQL batch over the import's rows whose IMPORTSTATUS is still NULL, which
        // are the well-formed rows importControlAddData inserted; rows it inserted as failures
        // already carry status 3 and are left alone. Each classification step only touches rows
        // still NULL, so the order of steps decides which result wins: a duplicated row with an
        // unknown company ends as 'invalid company', never as 'redundant in the file'.
        String myQuery = " DECLARE @process_type bigint, " +
                "    @IMPORTID bigint, " +
                "    @JOBID bigint " +
                "set @process_type = :processType " +
                "set @IMPORTID = :importId " +
                "set @JOBID = :jobid " +

                "DROP TABLE IF EXISTS #validCompanyList " +
                "CREATE TABLE #validCompanyList " +
                "                          (" +
                "                              ID              BIGINT," +
                "                              COMPANYNAME     NVARCHAR(500)," +
                "                              COMPANYFULLNAME NVARCHAR(500)," +
                "                              NORMNAME        NVARCHAR(500)" +
                "                          ) " +

                " IF (SELECT TOP 1 auc.VALIDCOMPANIES " +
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
                "                                STRING_SPLIT(" +
                "                                        (SELECT TOP 1 abc = STUFF(" +
                "                                                (SELECT TOP 1 ',' + auc.VALIDCOMPANIES " +
                "                                                 FROM AutoUpdaterJobs auj WITH (NOLOCK) " +
                "                                                          JOIN AutoUpdaterClients auc WITH (NOLOCK) ON auj.CLIENTID = auc.ID " +
                "                                                 WHERE auj.ID = @JOBID " +
                "                                                 FOR XML PATH ('')), 1, 1, '') " +
                "                                         FROM AutoUpdaterClients WITH (NOLOCK)), ','" +
                "                                )) A ON A.value = c.COMPANYID) " +
                "    END " +

                "CREATE INDEX IX_vcl_companyname ON #validCompanyList (COMPANYNAME) " +
                "CREATE INDEX IX_vcl_normname ON #validCompanyList (NORMNAME) " +

                "DROP TABLE IF EXISTS #nameToCompany " +
                //Fill #nameToCompany
                "SELECT DISTINCT n.COMPANYNAME, vcl.ID " +
                "INTO #nameToCompany " +
                "FROM (SELECT DISTINCT COMPANYNAME " +
                "      FROM TemporaryBillReport WITH (NOLOCK) " +
                "      WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n " +
                "         JOIN #validCompanyList vcl " +
                "              ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR " +
                "                  REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME) " +

                "UPDATE d SET COMPANYID = m.ID " +
                "FROM TemporaryBillReport d " +
                "         JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME " +
                "WHERE d.IMPORTID = @IMPORTID " +
                "  AND d.IMPORTSTATUS IS NULL OPTION (RECOMPILE) " +

                " UPDATE d SET " +
                " IMPORTSTATUS = 3, " +
                " RESULT = 'invalid company' " +
                " FROM " +
                " TemporaryBillReport d " +
                " JOIN ( " +
                " SELECT * FROM TemporaryBillReport tbr WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND COMPANYID IS NULL " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID " +

                " UPDATE d SET " +
                " IMPORTSTATUS = 3, " +
                " RESULT = 'redundant in the file' " +
                " FROM " +
                " TemporaryBillReport d " +
                " JOIN ( " +
                " SELECT " +
                " * " +
                " FROM " +
                " ( " +
                " SELECT " +
                " *, " +
                " DENSE_RANK() OVER ( PARTITION BY COMPANYNAME, GSMNO, LINETYPE, BILLDATE, LEVEL1, LEVEL3, COST, VAT ORDER BY IMPORTROWID) AS SAMECOUNTER " +
                " FROM TemporaryBillReport WITH (NOLOCK) WHERE " +
                " IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +
                " ) A " +
                " WHERE " +
                " SAMECOUNTER > 1 " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +

                " UPDATE d SET " +
                " IMPORTSTATUS = 2, " +
                " RESULT = 'not eligible to update.' " +
                " FROM " +
                " TemporaryBillReport d " +
                " JOIN ( " +
                " SELECT tbr.* FROM TemporaryBillReport tbr WITH (NOLOCK) JOIN Lines l WITH (NOLOCK) ON l.BILLDATE = tbr.BILLASFORMAT AND tbr.GSMNO = l.GSMNO WHERE " +
                " IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +

                " UPDATE TemporaryBillReport SET IMPORTSTATUS = 1, RESULT = 'eligible to insert.' WHERE IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +

                " IF EXISTS(SELECT * FROM TemporaryBillReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL) " +
                "    BEGIN " +
                "        DECLARE @companyName nvarchar(max) = (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) WHERE COMPANYID IN (SELECT TOP 1 COMPANYID FROM TemporaryBillReport d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL)) " +
                "        DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = @IMPORTID) " +
                "        UPDATE ImportHistory SET COMPANIES = (SELECT STRING_AGG(COMPANYID, ',') FROM (SELECT DISTINCT COMPANYID FROM TemporaryBillReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) d) WHERE IMPORTID = @IMPORTID " +
                "          if (@fileName is not null and @fileName != '' and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
                "            begin " +
                "                update ImportHistory set FILENAME = concat(@companyName, ' | ', @fileName) " +
                "                where IMPORTID = @IMPORTID " +
                "            end " +
                "    END " +

                " UPDATE ih SET INSERTEDROWCOUNT = c.INSERTEDROWCOUNT, " +
                "    UPDATEDROWCOUNT  = c.UPDATEDROWCOUNT, " +
                "    DELETEDROWCOUNT  = c.DELETEDROWCOUNT, " +
                "    EXISTINGROWCOUNT = c.EXISTINGROWCOUNT, " +
                "    INVALIDROWCOUNT  = c.INVALIDROWCOUNT, " +
                "    INCOMINGROWCOUNT = c.INCOMINGROWCOUNT " +
                "FROM ImportHistory ih " +
                "     CROSS APPLY (SELECT " +
                "         SUM(CASE WHEN RESULT = 'eligible to insert.' THEN 1 ELSE 0 END) AS INSERTEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to update.' THEN 1 ELSE 0 END) AS UPDATEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to delete.' THEN 1 ELSE 0 END) AS DELETEDROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 THEN 1 ELSE 0 END) AS EXISTINGROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 3 THEN 1 ELSE 0 END) AS INVALIDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT != 'eligible to delete.' THEN 1 ELSE 0 END) AS INCOMINGROWCOUNT " +
                "       FROM TemporaryBillReport WITH (NOLOCK) " +
                "       WHERE IMPORTID = @IMPORTID) c " +
                "WHERE ih.IMPORTID = @IMPORTID OPTION (RECOMPILE) " +

                "DROP TABLE IF EXISTS #validCompanyList " +
                "DROP TABLE IF EXISTS #nameToCompany ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("processType", request.getProgressType());
        param.addValue("importId", request.getImportId());
        // ClientInfo is consulted only for updater sessions; for other users jobid is null, @JOBID
        // stays NULL and every active company is allowed.
        param.addValue("jobid", isClient ? ClientInfo.getClientInfo().getJobId() : null);

        getLogger().debug("QUERY:: " + myQuery);

        // The whole batch, from temp-table setup to the final counts, runs in one call on one
        // connection, which the temp tables need because they live only for that session.
        namedParameterJdbcTemplate.update(myQuery, param);
    }

    /**
     * Collects the company name of each row in input order, keeping duplicates and nulls; callers
     * that bind the names wrap the result in a LinkedHashSet to drop repeats. An empty input gives
     * an empty list, which callers replace with an IN ('') placeholder.
     */
    public List<String> getCompanyListInImportData(LinkedList<TemporaryControlBillReportEntity> temporaryControlBillReportEntities) {
        List<String> data = new ArrayList<>();

        for (TemporaryControlBillReportEntity dep : temporaryControlBillReportEntities) {
            data.add(dep.getCompanyName());
        }
        return data;
    }

    // Doubles single quotes so the value can sit inside an N'...' literal
    private static String escapeSql(String value) {
        // Callers test for null before calling, since String.replace on a null receiver throws.
        // Example: it's becomes it''s, which SQL Server reads back inside the literal as it's.
        return value.replace("'", "''");
    }

    /**
     * Builds, without running them, one or more multi-row INSERT statements that stage rejected
     * rows with IMPORTSTATUS 3 and failMessage as RESULT; importControlValidate never reclassifies
     * them because it only touches rows whose status is NULL.
     */
    public StringBuilder insertFailImportBillReport(List<TemporaryControlBillReportEntity> temporaryControlBillReportEntities, String failMessage) {

        // A new SimpleDateFormat on every call, because SimpleDateFormat keeps mutable state and
        // must not be shared between request threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        StringBuilder result = new StringBuilder();
        int i, j, insertCounter;
        // i counts emitted rows and only advances inside the inner loop, so the outer loop ends
        // once every row is placed. With 2000 rows the passes cover indexes 0-899, 900-1799 and
        // 1800-1999, giving three INSERT statements; 900 stays below the 1000 rows SQL Server
        // accepts in one VALUES list.
        for (i = 0, insertCounter = 0; i < temporaryControlBillReportEntities.size(); ) {
            // insertCounter is the 1-based chunk number: chunk k covers indexes (k-1)*900 up to
            // but not including k*900.
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append("  INSERT INTO TemporaryBillReport (RESULT, IMPORTSTATUS," +
                    "COMPANYNAME,GSMNO,LINETYPE,BILLDATE," +
                    "LEVEL1,LEVEL3,COST,COSTASFORMAT,VAT,VATASFORMAT, BILLASFORMAT,IMPORTID) VALUES  ");

            // rows are inserted in batches of 900 per INSERT statement
            for (j = (insertCounter - 1) * 900; j < temporaryControlBillReportEntities.size() && j < 900 * insertCounter; j++, i++) {
                TemporaryControlBillReportEntity entity = temporaryControlBillReportEntities.get(j);

                // failMessage goes in between plain quotes as given, while the data columns use
                // N'...' literals so non-ASCII text keeps its characters.
                query.append("('").append(failMessage).append("',3,");
                // A null field becomes NULL followed by a comma, so every tuple keeps all fourteen
                // columns in the order of the column list.
                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + escapeSql(entity.getCompanyName()) + "',");
                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + escapeSql(entity.getGsmNo()) + "',");
                query.append(entity.getLineType() == null ? " NULL, " : "N'" + escapeSql(entity.getLineType()) + "',");
                query.append(entity.getBillDate() == null ? " NULL, " : "N'" + escapeSql(entity.getBillDate()) + "',");

                query.append(entity.getLevel1() == null ? " NULL, " : "N'" + escapeSql(entity.getLevel1()) + "',");
                query.append(entity.getLevel3() == null ? " NULL, " : "N'" + escapeSql(entity.getLevel3()) + "',");
                query.append(entity.getCost() == null ? " NULL, " : "N'" + escapeSql(entity.getCost()) + "',");
                // The formatted cost and VAT are appended unquoted through string conversion, so
                // their text must be a valid SQL number; a null becomes NULL.
                query.append(entity.getCostAsFormat() == null ? " NULL, " : entity.getCostAsFormat() + ",");
                query.append(entity.getVat() == null ? " NULL, " : "N'" + escapeSql(entity.getVat()) + "',");
                query.append(entity.getVatAsFormat() == null ? " NULL, " : entity.getVatAsFormat() + ",");
                // The bill date is rendered as yyyy-MM-dd HH:mm:ss inside a quoted literal, a form
                // SQL Server converts to a date-time value.
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");
                // @IMPORTID is a T-SQL variable, not a bound parameter: the returned text only
                // works inside a batch that has declared and set it, as importControlAddData does
                // before appending this text.
                query.append("@IMPORTID").append("),");

            }
            // Removes the comma after the last tuple; every chunk has at least one row because the
            // outer loop only starts another pass while rows remain.
            query.setLength(query.length() - 1);
            // Statements are concatenated back to back; each starts with spaces and T-SQL needs no
            // separator between statements.
            result.append(query);
        }
        return result;
    }

    /**
     * Same chunking as insertFailImportBillReport, for rows that passed the format checks: RESULT
     * and IMPORTSTATUS are left out of the column list, so they stay NULL and
     * importControlValidate classifies these rows later.
     */
    public StringBuilder insertSuccessImportBillReports(List<TemporaryControlBillReportEntity> temporaryControlBillReportEntities) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        StringBuilder result = new StringBuilder();
        int i, j, insertCounter;

        for (i = 0, insertCounter = 0; i < temporaryControlBillReportEntities.size(); ) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            // Twelve columns, matching the twelve values appended for each tuple below.
            query.append("  INSERT INTO TemporaryBillReport (COMPANYNAME,GSMNO,LINETYPE,BILLDATE,LEVEL1,LEVEL3,COST,COSTASFORMAT,VAT,VATASFORMAT, BILLASFORMAT,IMPORTID) VALUES  ");
            // rows are inserted in batches of 900 per INSERT statement
            for (j = (insertCounter - 1) * 900; j < temporaryControlBillReportEntities.size() && j < 900 * insertCounter; j++, i++) {
                TemporaryControlBillReportEntity entity = temporaryControlBillReportEntities.get(j);
                query.append("(");
                // Text fields use N'...' Unicode literals with embedded quotes doubled by
                // escapeSql.
                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + escapeSql(entity.getCompanyName()) + "',");
                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + escapeSql(entity.getGsmNo()) + "',");
                query.append(entity.getLineType() == null ? " NULL, " : "N'" + escapeSql(entity.getLineType()) + "',");
                query.append(entity.getBillDate() == null ? " NULL, " : "N'" + escapeSql(entity.getBillDate()) + "',");

                query.append(entity.getLevel1() == null ? " NULL, " : "N'" + escapeSql(entity.getLevel1()) + "',");
                query.append(entity.getLevel3() == null ? " NULL, " : "N'" + escapeSql(entity.getLevel3()) + "',");
                query.append(entity.getCost() == null ? " NULL, " : "N'" + escapeSql(entity.getCost()) + "',");
                query.append(entity.getCostAsFormat() == null ? " NULL, " : entity.getCostAsFormat() + ",");
                query.append(entity.getVat() == null ? " NULL, " : "N'" + escapeSql(entity.getVat()) + "',");
                query.append(entity.getVatAsFormat() == null ? " NULL, " : entity.getVatAsFormat() + ",");
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");
                query.append("@IMPORTID").append("),");

            }
            query.setLength(query.length() - 1);
            result.append(query);
        }

        return result;
    }

    /**
     * Records the import's metadata on its ImportHistory row and stages every parsed row in
     * TemporaryBillReport in a single batch; the ImportHistory row for request.getImportId() must
     * already exist, since it is only updated here.
     */
    @Override
    public void importControlAddData(List<String> header, ImportBillReportValidatorEntity temporaryControlBillReportEntity, ImportOrganizationRequest request, Integer indexColumn) {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        MapSqlParameterSource param = new MapSqlParameterSource();

        // Each list holds rows rejected for one reason and is written with its own RESULT text; a
        // null or empty list is skipped by the CollectionUtils checks below.
        List<TemporaryControlBillReportEntity> incorrectGsmNoList = temporaryControlBillReportEntity.getIncorrectGsmNoList();
        List<TemporaryControlBillReportEntity> incorrectLineTypeList = temporaryControlBillReportEntity.getIncorrectLineTypeList();
        List<TemporaryControlBillReportEntity> incorrectUpdateDateList = temporaryControlBillReportEntity.getIncorrectUpdateDateList();
        List<TemporaryControlBillReportEntity> incorrectCostList = temporaryControlBillReportEntity.getIncorrectCostList();
        List<TemporaryControlBillReportEntity> incorrectVATList = temporaryControlBillReportEntity.getIncorrectVATList();

        // The well-formed rows supply both the company names used for COMPANIES and the rows
        // inserted as data; rejected rows add no names.
        List<String> companyNames = getCompanyListInImportData(temporaryControlBillReportEntity.getBillReportEntityList());

        // Parsing here makes malformed column JSON throw a JSONException before anything reaches
        // the database; the re-serialised text is what is stored as HEADERS.
        JSONObject headerJson = new JSONObject(request.getColumnJson());

        StringBuilder myQuery = new StringBuilder();

        // The process type and index column are written into the SQL text as their string form
        // rather than bound as parameters.
        myQuery.append(" DECLARE @personnel_id bigint " +
                        "DECLARE @process_type bigint " +
                        "DECLARE @INDEXCOLUMN int ")
                .append(" set @process_type =  ").append(request.getProgressType())
                .append(" set @INDEXCOLUMN =  ").append(indexColumn);

        // Wraps the rest of the batch; the matching END is appended after all inserts.
        myQuery.append(" BEGIN ");

        myQuery.append(" DECLARE @errorCount int =0, @IMPORTID bigint ");
        // Updater sessions record USERID 0 and their source id, other users their own id and a
        // NULL source. CREATEDATETIME is reset to now, which starts the 15-minute window save
        // checks, and ISAVAIBLENOW is set to 0. COMPANIES lists ids of companies whose name
        // matches an imported name ignoring case and accents; with no names the IN list holds a
        // single empty literal so the statement stays valid.
        myQuery.append(" UPDATE ImportHistory SET USERID = ").append(isClient ? "0" : user.getUserId())
                .append(",AUTOUPDATESOURCEID = ").append(isClient ? ClientInfo.getClientInfo().getSourceId() : "NULL")
                .append(", CREATEDATETIME=GETDATE()")
                .append(",HEADERS = ").append(":headerJson")
                .append(",  TYPE = 5")
                .append(", MOD =  ").append(request.getProgressType())
                .append(" , ISAVAIBLENOW = 0,").append("" +
                        " INDEXCOLUMN=@INDEXCOLUMN ")
                .append(" ,COMPANIES = ")
                .append(" (SELECT STRING_AGG (COMPANYID, ',') AS Company FROM Company " +
                        " WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( ")
                .append(companyNames.size() > 0 ? ":companyNames" : "''")
                .append("))")
                .append(" WHERE IMPORTID = ").append(request.getImportId());

        // @IMPORTID has to be set before the inserts below, whose VALUES tuples reference it.
        myQuery.append(" SET @IMPORTID = ").append(request.getImportId()).append(" ");

        //Insert success Records
        if (!CollectionUtils.isEmpty(temporaryControlBillReportEntity.getBillReportEntityList())) {
            myQuery.append(insertSuccessImportBillReports(temporaryControlBillReportEntity.getBillReportEntityList()));
        }
        // Each rejection block carries a fixed reason text that getListByImportId and
        // getErroneousListByImportId later return in RESULT.
        if (!CollectionUtils.isEmpty(incorrectGsmNoList)) {
            myQuery.append(insertFailImportBillReport(incorrectGsmNoList, "incorrect gsm no"));
        }
        if (!CollectionUtils.isEmpty(incorrectLineTypeList)) {
            myQuery.append(insertFailImportBillReport(incorrectLineTypeList, "incorrect line type"));
        }
        if (!CollectionUtils.isEmpty(incorrectUpdateDateList)) {
            myQuery.append(insertFailImportBillReport(incorrectUpdateDateList, "incorrect bill date"));
        }
        if (!CollectionUtils.isEmpty(incorrectCostList)) {
            myQuery.append(insertFailImportBillReport(incorrectCostList, "incorrect cost"));
        }
        if (!CollectionUtils.isEmpty(incorrectVATList)) {
            myQuery.append(insertFailImportBillReport(incorrectVATList, "incorrect vat"));
        }

        // Only :headerJson and, when there are names, :companyNames are bound; every other value
        // was already written into the text.
        param.addValue("headerJson", headerJson.toString());
        if (companyNames.size() > 0) {
            // Spring expands the list into one placeholder per element; the LinkedHashSet drops
            // repeated names while keeping first-seen order, so a file naming one company on 500
            // rows binds a single value.
            param.addValue("companyNames", new ArrayList<>(new LinkedHashSet<>(companyNames)));
        }
        myQuery.append(" END ");

        getLogger().trace("QUERY:: " + myQuery);

        getLogger().debug("Start to insert data bill report");
        // Everything runs in one round trip, so a large import sends one long SQL text made of
        // many 900-row INSERT statements.
        namedParameterJdbcTemplate.update(myQuery.toString(), param);
        getLogger().debug("End to insert data bill report");
    }

    /**
     * Reads the classification counts for one import and returns them as a list; the final SELECT
     * has no FROM clause and consists of scalar subqueries, so the list always holds exactly one
     * element.
     */
    @Override
    public List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        // Every column is an independent COUNT over TemporaryBillReport for this import, so each
        // is 0 rather than NULL when nothing matches. ERRORTOTAL counts status-3 rows other than
        // duplicates; the insert, update and delete totals count status-1 rows by result text;
        // ALREADYEXISTSINLINE counts status-2 rows. REDUNDANTINTHEFILETOTAL counts rank 2 within
        // each group of identical rows, so it counts duplicated groups, not copies: three
        // identical rows add 1.
        String myQuery = "DECLARE @IMPORTID BIGINT," +
                "@JOBID bigint " +
                "set @IMPORTID = :importId " +
                "set @JOBID = :jobId " +
                "DECLARE @validCompanyList TABLE " +
                "(" +
                "ID BIGINT," +
                "COMPANYNAME NVARCHAR(500), " +
                "COMPANYFULLNAME NVARCHAR(500)" +
                ") " +
                "IF (SELECT TOP 1 auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID) IS NULL " +
                "BEGIN " +
                "INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                " (SELECT COMPANYID,COMPANYNAME,COMPANYFULLNAME FROM Company WHERE STATUS = 1) " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                " (SELECT c.COMPANYID,c.COMPANYNAME,c.COMPANYFULLNAME FROM Company c JOIN ( " +
                " SELECT DISTINCT value FROM   " +
                " STRING_SPLIT(  " +
                " (  " +
                " SELECT TOP 1 abc = STUFF(  " +
                " ( SELECT TOP 1 ','+ auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID FOR XML PATH ('')  " +
                "  ), 1, 1,  '' ) FROM   AutoUpdaterClients  " +
                "        ), " +
                " ','  " +
                "           ) " +
                ") A ON A.value = c.COMPANYID) " +
                "END " +

                " SELECT " +
                " (SELECT TOP 1 COUNT(*) " +
                " FROM TemporaryBillReport " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 AND RESULT != 'redundant in the file') AS ERRORTOTAL, " +

                " (SELECT TOP 1 COUNT(*) " +
                " FROM TemporaryBillReport " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND RESULT = 'eligible to insert.') AS INSERTEDTOTAL, " +

                " (SELECT TOP 1 COUNT(*) " +
                " FROM TemporaryBillReport " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND RESULT = 'eligible to update.') AS UPDATEDTOTAL, " +

                " (SELECT TOP 1 COUNT(*) " +
                " FROM TemporaryBillReport " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND RESULT = 'eligible to delete.') AS DELETEDTOTAL, " +

                "  (SELECT COUNT(ROWCOUNTER) FROM ( SELECT *, DENSE_RANK() OVER (PARTITION BY COMPANYNAME,GSMNO,LINETYPE,BILLDATE,LEVEL1,LEVEL3,COST,VAT ORDER BY IMPORTROWID) " +
                " AS ROWCOUNTER " +
                " FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID )A WHERE ROWCOUNTER =2) AS REDUNDANTINTHEFILETOTAL, " +

                " (SELECT TOP 1 COUNT(*) " +
                " FROM TemporaryBillReport " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 2 AND RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE, " +

                " ((SELECT TOP 1 COUNT(*) " +
                " FROM TemporaryBillReport " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 AND RESULT = 'invalid company')) AS COMPANYMISMATCH, " +

                " ((SELECT TOP 1 COUNT(*) " +
                " FROM TemporaryBillReport " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 AND RESULT = 'invalid company')) AS LINEMISSING ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", request.getImportId());
        // The job id is bound only for updater sessions; for other users @JOBID is NULL.
        param.addValue("jobId", isClient ? ClientInfo.getClientInfo().getJobId() : null);

        getLogger().debug("QUERY:: " + myQuery);

        // getObject is checked first because ResultSet.getInt returns 0 for SQL NULL; this way a
        // NULL column becomes a null field instead of 0.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, i) -> OrganizationControlResultEntity.builder()
                .insertedTotal(resultSet.getObject("INSERTEDTOTAL") == null ? null : resultSet.getInt("INSERTEDTOTAL"))
                .updatedTotal(resultSet.getObject("UPDATEDTOTAL") == null ? null : resultSet.getInt("UPDATEDTOTAL"))
                .deletedTotal(resultSet.getObject("DELETEDTOTAL") == null ? null : resultSet.getInt("DELETEDTOTAL"))

                .errorTotal(resultSet.getObject("ERRORTOTAL") == null ? null : resultSet.getInt("ERRORTOTAL"))
                .alreadyExistsInLine(resultSet.getObject("ALREADYEXISTSINLINE") == null ? null : resultSet.getInt("ALREADYEXISTSINLINE"))
                .companyMismatch(resultSet.getObject("COMPANYMISMATCH") == null ? null : resultSet.getInt("COMPANYMISMATCH"))
                .build()
        );
    }

    /**
     * Marks the import as closed by setting ImportHistory.STATUS to 1 and leaves its staged rows
     * in place. isAvailable treats only imports with a NULL STATUS as blocking, so this releases
     * the import's companies for other imports.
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
     * Stores the column mapping of this import in ColumnMatch, with HASHCOLUMN set to a checksum
     * of the sorted file column names, so two files with the same columns in a different order get
     * the same value.
     */
    @Override
    public void addColumnCheck(ImportOrganizationRequest request) {

        User user = ContextManager.get().getUser();
        // When ClientInfo returns null, the check below stores a NULL source id.
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();

        MapSqlParameterSource param = new MapSqlParameterSource();

        // COMPANYID comes from the default site of the user; with userId 0 and no such user the
        // subquery yields NULL. The second statement strips the middle-dot character from
        // MATCHJSON in every ColumnMatch row, not only in the row just inserted.
        String query = "  INSERT ColumnMatch (TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)VALUES" +
                "(5,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u  on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId), :matchJson, CHECKSUM(:checksumString),:auto) " +
                "UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '\u00b7', '')  ";

        // A null context user is stored as USERID 0.
        param.addValue("userId", user != null ? user.getUserId().intValue() : 0);
        param.addValue("matchJson", request.getColumnJson());
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getSourceId() : null);
        // The same column JSON is stored unchanged in MATCHJSON and parsed here only to read the
        // file column names.
        JSONObject headers = new JSONObject(request.getColumnJson());
        List<String> header = new ArrayList<String>();
        
        // getJSONArray throws a JSONException when the JSON has no file_column array, so that key
        // is required.
        JSONArray arr = headers.getJSONArray("file_column");
        for (int i = 0; i<arr.length(); i++) {
            header.add(arr.getString(i));
        }
        // Sorting makes the checksum independent of column order: [B, A] and [A, B] both become
        // [A, B].
        Collections.sort(header);

        // Spring expands the list into comma-separated placeholders, so CHECKSUM receives one
        // argument per file column name.
        param.addValue("checksumString", header);

        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Commits an import: inserts its eligible rows into Lines and BillItems, reconciles
     * AllGSMLines, GSMLogs, GSMLinesHistory and Telnumbers against the bill, refreshes derived
     * line data and queues follow-up jobs. It relies on importControlValidate having set
     * IMPORTSTATUS 1 and COMPANYID, and returns either the count of inserted bill items or a -1
     * marker.
     */
    @Override
    public List<TemporaryControlBillReportEntity> save(Integer importId) {
        User user = ContextManager.get().getUser();
        // Updater sessions are written as user 0 in @UPDATERUSERID.
        boolean isClient = user.getUserName().contains("(Organization Updater)");

		// Setup reads MOD, INDEXCOLUMN and AUTOUPDATEJOBID from ImportHistory, takes @thisBillDate
		// from the first status-1 row with a bill date and @companyBillDay from the company of the
		// first status-1 row with a company. @isLog becomes 1 when there is no job or the job has
		// ADVANCEDLOG = 1; every step below then appends a timestamped line, separated by a line
		// break and '--', to the LOG column of the row with the import's lowest IMPORTROWID.
		String queryWithMap = " DECLARE @IMPORTROWID BIGINT, " +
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
                " @isLog bit " +

				" SET @IMPORTID = :importId " +
				" SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
				" SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                " SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                " SET @thisBillDate = (select top 1 BILLASFORMAT from TemporaryBillReport where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and BILLASFORMAT is not null) " +
				" SET @companyBillDay = (SELECT TCELLBILLDAY FROM Company WHERE COMPANYID=(select top 1 COMPANYID from TemporaryBillReport where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and COMPANYID is not null)) " +
				" SET @previousBillDate = (DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @thisBillDate)), " +
				"                     MONTH(DATEADD(MONTH, -1, @thisBillDate)), " +
				"                     CASE WHEN @companyBillDay <= DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) THEN @companyBillDay " +
				"                         ELSE DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) END)) " +
				" SET @UPDATERUSERID = :userId " +
                " SET @minImportRowId = (SELECT MIN(IMPORTROWID) FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID) " +
                " SET @isLog = 0 " +

                " IF (@JOBID IS NULL " +
                "    OR (@JOBID IS NOT NULL AND (SELECT ADVANCEDLOG FROM AutoUpdaterJobs WHERE ID = @JOBID) = 1)) " +
                "    BEGIN " +
                "        SET @isLog = 1 " +
                "    END " +

				" IF OBJECT_ID('tempdb..#validImports') IS NOT NULL DROP TABLE #validImports; " +
				" CREATE TABLE #validImports ( " +
				"    GSMNO     BIGINT, " +
				"    LINETYPE  TINYINT, " +
				"    BILLASFORMAT  DATE, " +
				"    COMPANYID INT, " +
				"    VATASFORMAT  FLOAT " +
				" ); " +
				" INSERT INTO #validImports " +
				" SELECT DISTINCT GSMNO, " +
				"                 CASE WHEN LINETYPE = 'Ses Hattı' THEN 1 " +
				"                      WHEN LINETYPE = 'Data Hattı' THEN 2 ELSE 4 END, " +
				"                 BILLASFORMAT, " +
				"                 COMPANYID, " +
				"                 VATASFORMAT " +
				" FROM TemporaryBillReport " +
				" WHERE IMPORTSTATUS = 1 " +
				"   AND COSTASFORMAT != 0 " +
				"   AND IMPORTID = @IMPORTID " +

				" DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +

				" IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
				" AND EXISTS(SELECT * FROM #validImports) " +
				" BEGIN " +

                "   IF OBJECT_ID('tempdb..#comMismatchedGSMs') IS NOT NULL DROP TABLE #comMismatchedGSMs; " +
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

                "          insert into #comMismatchedGSMs " +
                "        select DISTINCT GSMNO, BILLASFORMAT " +
                "        from (select DISTINCT GSMNO, BILLASFORMAT, COMPANYID FROM #validImports) import " +
                "                 JOIN Telnumbers T on import.GSMNO = " +
                "                                      (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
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
                "            end " +
                "  IF @isLog = 1 " +
                "BEGIN " +
                "                UPDATE TemporaryBillReport " +
                "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                 'Inserting into Lines') " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId END " +
                " INSERT INTO Lines (GSMNO, LINETYPE, BILLDATE, COMPANYID, SITEID, DEPARTMENTID, USERID, VAT, OPERATORID) " +
                "        SELECT A.GSMNO, A.LINETYPE, BILLASFORMAT, A.COMPANYID, ISNULL(U.DEFAULTSITEID, 0), ISNULL(U.DEFAULTDEPARTMENTID, 0), ISNULL(U.USERID, 0), ISNULL(VATASFORMAT, 0) VATASFORMAT, (select top 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Turkcell') " +
                "        FROM (select DISTINCT GSMNO, BILLASFORMAT, LINETYPE, COMPANYID, VATASFORMAT " +
                "              FROM #validImports) A " +
                "                 LEFT JOIN Telnumbers T on A.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                "                 LEFT JOIN Users U ON U.USERID = T.USERID " +


                " IF @isLog = 1 BEGIN " +
                "                    UPDATE TemporaryBillReport " +
                "                    SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                     'Inserting into BillItems') " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId END " +

				" INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, COSTWOTAX, COST, TARIFFID, ITEMTYPEID, DISCOUNTID, DAYSBILLED) " +
				" OUTPUT inserted.ID, 1, 1, ABS(CHECKSUM(NEWID())) % 100000 INTO @resultTable (total, resulttype, priorityType, importrowid) " +
				" SELECT " +
				"     L.ID, " +
				"     T.LEVEL1, " +
				"     IIF(T.LEVEL3 IS NULL OR T.LEVEL3 = '', T.LEVEL1, T.LEVEL3), " +
				"     NULL, " +
				"     T.COSTASFORMAT, " +
				"     NULL, " +
				"     NULL, " +
				"     NULL, " +
				"     NULL " +
				" FROM " +
				"     TemporaryBillReport T JOIN " +
				"     Lines L ON L.ID = (SELECT MIN(L2.ID) FROM Lines L2 " +
				"     WHERE T.GSMNO = L2.GSMNO AND T.BILLASFORMAT = L2.BILLDATE " +
				"     AND L2.LINETYPE = CASE WHEN T.LINETYPE = 'Ses Hattı' THEN 1 WHEN T.LINETYPE = 'Data Hattı' THEN 2 ELSE 4 END " +
				"     AND (L2.COMPANYID = T.COMPANYID OR (L2.COMPANYID IS NULL AND T.COMPANYID IS NULL)) " +
				"     AND L2.VAT = ISNULL(T.VATASFORMAT, 0) " +
				"     AND NOT EXISTS (SELECT 1 FROM BillItems BI WHERE BI.LINEID = L2.ID)) " +
				" WHERE " +
				"     T.IMPORTSTATUS = 1 " +
				"     AND T.COSTASFORMAT != 0 " +
				"     AND T.IMPORTID = @IMPORTID; " +

				" if ((select top 1 BILLASFORMAT " +
				"         from TemporaryBillReport " +
				"         where IMPORTID = @IMPORTID and BILLASFORMAT is not null) > dateadd(dd, -25, getdate())) begin " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Update AllGSMLines for GSMs with same companyId.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    update agl " +
                "    set LASTBILLDATE=BILLASFORMAT, " +
                "        agl.LINETYPE=sameCompany.LINETYPE " +
                "    from AllGSMLines agl " +
                "             join (select import.GSMNO, import.LINETYPE, import.BILLASFORMAT, import.COMPANYID " +
                "                   from AllGSMLines a with (nolock) " +
                "                            join (select DISTINCT GSMNO, " +
                "                                                  LINETYPE, " +
                "                                                  BILLASFORMAT, " +
                "                                                  COMPANYID " +
                "                                  FROM #validImports) import " +
                "                                 on import.COMPANYID = a.COMPANYID and import.GSMNO = a.GSMNO) sameCompany " +
                "                  on sameCompany.GSMNO = agl.GSMNO and sameCompany.COMPANYID = agl.COMPANYID " +

                "     IF OBJECT_ID('tempdb..#newRecs') IS NOT NULL DROP TABLE #newRecs; " +
                "    CREATE TABLE #newRecs " +
                "    ( " +
                "        GSMNO     BIGINT, " +
                "        LINETYPE  TINYINT, " +
                "        COMPANYID INT, " +
                "        BILLDATE  DATE, " +
                "        isNew     bit, " +
                "    ); " +
                "    IF OBJECT_ID('tempdb..#excludeGSMs') IS NOT NULL DROP TABLE #excludeGSMs; " +
                "    SELECT GSMNO INTO #excludeGSMs FROM GSMLogs WITH (NOLOCK) WHERE DATETIME > @previousBillDate AND OPERATIONCODE = 'terminate' AND OPERATIONDETAIL != 'phonebook' " +

                " IF @isLog = 1 " +
                "    BEGIN " +
                "        UPDATE TemporaryBillReport " +
                "        SET LOG = CONCAT( " +
                "                (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                 FROM TemporaryBillReport " +
                "                 WHERE IMPORTID = @IMPORTID " +
                "                   AND IMPORTROWID = @minImportRowId), " +
                "                '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                'Collect GSMs with new or changed company') " +
                "        WHERE IMPORTID = @IMPORTID " +
                "          AND IMPORTROWID = @minImportRowId " +
                "    END " +
                "  insert into #newRecs " +
                "    select DISTINCT import.GSMNO, import.LINETYPE, import.COMPANYID, import.BILLASFORMAT, 0 as isNew " +
                "    from AllGSMLines a with (nolock) " +
                "             join (select DISTINCT GSMNO, " +
                "                                   LINETYPE, " +
                "                                   BILLASFORMAT, " +
                "                                   COMPANYID " +
                "                   FROM #validImports) import " +
                "                  on import.COMPANYID != a.COMPANYID and import.GSMNO = a.GSMNO and " +
                "                     a.GSMNO not in (SELECT GSMNO FROM #excludeGSMs) " +

                "    insert into #newRecs " +
                "    select DISTINCT GSMNO, " +
                "                    LINETYPE, " +
                "                    COMPANYID, " +
                "                    BILLASFORMAT, " +
                "                    1                                                                as isNew " +
                "    FROM #validImports " +
                "      WHERE GSMNO not in (select GSMNO from AllGSMLines with (nolock)) " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Archive to GSMLinesHistory changed company records.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                                PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                "    select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                                PERMINENTTARIFFS, NOTES, BILLDATE " +
                "    from AllGSMLines a with (nolock) " +
                "             join (select GSMNO, BILLDATE from #newRecs n where n.isNew = 0) import " +
                "                  on import.GSMNO = a.GSMNO " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Delete changed company records from AllGSMLines.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    delete agl " +
                "    from AllGSMLines agl " +
                "             join (select GSMNO " +
                "                   from #newRecs n where n.isNew = 0) diffCompany " +
                "                  on diffCompany.GSMNO = agl.GSMNO " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Insert into AllGSMLines new or changed company records.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    insert into AllGSMLines(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                            LASTBILLDATE) " +
                "    select DISTINCT A.GSMNO, " +
                "                    A.LINETYPE, " +
                "                    (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Turkcell'), " +
                "                    A.COMPANYID, " +
                "                    ISNULL(U.USERID, 0), " +
                "                    BILLDATE, " +
                "                    BILLDATE, " +
                "                    BILLDATE " +
                "    from (select DISTINCT GSMNO, " +
                "                          LINETYPE, " +
                "                          COMPANYID, " +
                "                          BILLDATE " +
                "          FROM #newRecs) A " +
                "             LEFT JOIN Telnumbers T on A.GSMNO = (CASE " +
                "                                                      WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 " +
                "                                                          THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) " +
                "                                                      ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                "             LEFT JOIN Users U ON U.USERID = T.USERID " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Insert into GSMLogs new or changed company records.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                "    select GSMNO, BILLDATE, 0, iif(isNew = 1, 'create', 'Ch.Company'), 'bill' " +
                "    from (select * " +
                "          from #newRecs " +
                "          except " +
                "          select nr.* " +
                "          from #newRecs nr " +
                "                   join GSMLogs gl " +
                "                        on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and " +
                "                           gl.OPERATIONCODE = 'terminate') filter " +
                "    update g " +
                "    set OPERATIONCODE='Ch.Company' " +
                "    from GSMLogs g " +
                "             join (select nr.* " +
                "                   from #newRecs nr " +
                "                            join GSMLogs gl " +
                "                                 on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and " +
                "                                    gl.OPERATIONCODE = 'terminate') filter " +
                "                  on g.GSMNO = filter.GSMNO and cast(filter.BILLDATE as datetime) = g.DATETIME and " +
                "                     g.OPERATIONCODE = 'terminate' " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Delete from Telnumbers GSM found in AllGSMLines but not in this import (after the above operations checking with LASTBILLDATE and COMPANYID is enough. For telnumbers deactivate only those with a.user id != 0') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "     update T " +
                "    set T.TYPE = -1 " +
                "    from Telnumbers T " +
                "             join (select a.GSMNO " +
                "                   from AllGSMLines a with (nolock) " +
                "                            join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                                  FROM #validImports) import " +
                "                                 on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                                    a.COMPANYID = import.COMPANYID and " +
                "                                    a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "                   where FIRSTSEEN <= BILLASFORMAT " +
                "                     and a.USERID != 0) notFound on notFound.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND T.TYPE = 3 " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Archive to GSMLinesHistory GSM found in AllGSMLines but not in this import.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                                PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                "    select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                                LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                                PERMINENTTARIFFS, NOTES, BILLASFORMAT " +
                "    from AllGSMLines a with (nolock) " +
                "             join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                   FROM #validImports) import " +
                "                  on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                     a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "    where FIRSTSEEN <= BILLASFORMAT " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Log to GSMLogs GSM found in AllGSMLines but not in this import.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                "    select DISTINCT a.GSMNO, BILLASFORMAT, 0, 'terminate', 'bill' " +
                "    from AllGSMLines a with (nolock) " +
                "             join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                   FROM #validImports) import " +
                "                  on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                     a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "    where FIRSTSEEN <= BILLASFORMAT " +
                "    IF @isLog = 1 " +
                "        BEGIN " +
                "            UPDATE TemporaryBillReport " +
                "            SET LOG = CONCAT( " +
                "                    (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                     FROM TemporaryBillReport " +
                "                     WHERE IMPORTID = @IMPORTID " +
                "                       AND IMPORTROWID = @minImportRowId), " +
                "                    '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                    'Delete from AllGSMLines GSM found in AllGSMLines but not in this import.') " +
                "            WHERE IMPORTID = @IMPORTID " +
                "              AND IMPORTROWID = @minImportRowId " +
                "        END " +
                "    delete agl " +
                "    from AllGSMLines agl " +
                "             join (select a.GSMNO " +
                "                   from AllGSMLines a with (nolock) " +
                "                            join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                                  FROM #validImports) import " +
                "                                 on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                                    a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "                   where FIRSTSEEN <= BILLASFORMAT) terminate " +
                "                  on agl.GSMNO = terminate.GSMNO " +
                " end " +
				" else begin " +
				"    update agl " +
				"    set agl.FIRSTSEEN = IIF(agl.FIRSTSEEN > sameGsm.BILLASFORMAT, sameGsm.BILLASFORMAT, agl.FIRSTSEEN) " +
				"    from AllGSMLines agl " +
				"             join (select import.GSMNO, import.BILLASFORMAT " +
				"                   from AllGSMLines a with (nolock) " +
				"                            join (select DISTINCT GSMNO, BILLASFORMAT " +
				"                                  FROM #validImports) import on import.GSMNO = a.GSMNO) sameGsm " +
				"                  on sameGsm.GSMNO = agl.GSMNO " +
                " end " +

                " IF @isLog = 1 " +
                "BEGIN " +
                "                                            UPDATE TemporaryBillReport " +
                "                                            SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                                             '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                                             'Update Lines sum of costs') " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId END " +

				" UPDATE Lines SET COST=COSTSUM FROM Lines " +
				"         LEFT JOIN " +
				"      (SELECT L.ID, SUM(COALESCE(BI.COST, 0)) COSTSUM " +
				"       FROM Lines L LEFT JOIN BillItems BI ON BI.LINEID = L.ID " +
				"       WHERE L.ID = BI.LINEID AND L.COST IS NULL " +
				"       GROUP BY L.ID) A " +
				"     ON A.ID = Lines.ID " +
				" WHERE Lines.COST IS NULL " +

                " IF @isLog = 1 " +
                "BEGIN " +
                " UPDATE TemporaryBillReport " +
                " SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                " FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                " '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                " 'update Lines days abroad.') WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId END " +

                " UPDATE L SET L.DAYSABROAD = c.daysAbroad FROM Lines L JOIN " +
                " (SELECT DISTINCT GSMNO, BILLDATE, SUM(daysAbroad) OVER (PARTITION BY GSMNO, BILLENDDATE) daysAbroad FROM " +
                " (SELECT *, CASE " +
                " WHEN BILLDATE is null then 0 " +
                " WHEN BILLDATESTART >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, BILLENDDATE) + 1 " +
                " WHEN BILLDATESTART >= STARTDATE AND BILLDATESTART <= ENDDATE AND " +
                " BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, ENDDATE) + 1  " +
                " WHEN BILLDATESTART < STARTDATE AND BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
                " WHEN BILLDATESTART < STARTDATE AND BILLENDDATE >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, STARTDATE, BILLENDDATE) + 1 " +
                " ELSE 0 END daysAbroad " +
                " FROM (SELECT l.GSMNO, l.BILLDATE, DATEADD(MONTH, -1, BILLDATE) BILLDATESTART, DATEADD(DAY, -1, BILLDATE) BILLENDDATE, STARTDATE, ENDDATE " +
                " FROM Lines l LEFT JOIN Travels t ON l.GSMNO = t.GSMNO " +
                " WHERE l.DAYSABROAD IS NULL) a) b) c ON L.GSMNO = c.GSMNO AND L.BILLDATE = c.BILLDATE " +

                " IF @isLog = 1 " +
                "                                                BEGIN " +
                "                                                    UPDATE TemporaryBillReport " +
                "                                                    SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                                                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                                                     'Update company bill day') " +
                "                                                 WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId END " +
                " UPDATE c SET c.TCELLBILLDAY = B.BILLDAY FROM Company c JOIN (select COMPANYID, DAY(BILLASFORMAT) BILLDAY FROM (select COMPANYID, BILLASFORMAT, row_number() over (partition by COMPANYID order by BILLASFORMAT desc) dateRank " +
                " FROM TemporaryBillReport WHERE IMPORTSTATUS = 1 AND COSTASFORMAT != 0 AND IMPORTID = @IMPORTID group by COMPANYID, BILLASFORMAT) A WHERE dateRank = 1) B ON B.COMPANYID = c.COMPANYID " +
                
                " IF @isLog = 1 " +
                "    BEGIN " +
                "                                                        UPDATE TemporaryBillReport " +
                "                                                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                                                         '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                                                         'Update cached custom dashboards') " +
                "                                                     WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId END " +

                "    DECLARE @TargetIds TABLE (COMPANYID INT); " +

                "    INSERT INTO @TargetIds " +
                "    SELECT DISTINCT COMPANYID " +
                "    FROM TemporaryBillReport " +
                "    WHERE IMPORTSTATUS = 1 " +
                "      AND COSTASFORMAT != 0 " +
                "      AND IMPORTID = @IMPORTID; " +

                "    DELETE cache " +
                "    FROM CustomDashboardCache cache " +
                "        JOIN (SELECT cdc.ID FROM CustomDashboardCache cdc " +
                "        JOIN CustomDashboardItem cdi ON cdc.ITEMID = cdi.ID " +
                "        WHERE cdi.URL LIKE '%report/bill%' AND " +
                "    JSON_QUERY(READPERMISSION, '$') = '{}' " +
                "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.companies')) " +
                "        WHERE value IN (SELECT COMPANYID FROM @TargetIds)) " +
                "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.sites')) " +
                "        WHERE value IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) " +
                "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.departments')) " +
                "        WHERE value IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) " +
                "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.users')) " +
                "        WHERE value in (SELECT USERID FROM  Users WHERE DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))))) tobeDeleted ON tobeDeleted.ID = cache.ID " +

                " INSERT INTO BatchUpdates (USERID,REQUESTSOURCE,UPDATEQUERYSTRING,REQUESTDATETIME) VALUES(0,'Billitem type upt/auto','DECLARE @operatorId INT = (SELECT TOP 1 OPERATORID FROM Operator WHERE TYPE = 2 AND NAME = ''Turkcell'') EXEC UpdateBillItems @processType=0, @operatorId=@operatorId',GETDATE()) " +

                " INSERT INTO BatchUpdates (USERID,REQUESTSOURCE,UPDATEQUERYSTRING,REQUESTDATETIME) VALUES(0,'Discount Recalculate','DECLARE @billDate DATE = ''' + CONVERT(VARCHAR, @previousBillDate, 23) + ''' EXEC UpdateDiscountedItems @billDate=@billDate',DATEADD(MINUTE, 1, GETDATE())) " +

                " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END " +

				" ELSE BEGIN SELECT -1 AS TOTAL, -1 AS resulttype " +
				" END ";

        // The values are spliced into the text instead of bound, so the template is called with an
        // empty parameter source. importId is an Integer, so only its digits replace every
        // occurrence of :importId.
        queryWithMap = queryWithMap.replace(":importId", importId.toString());
        // Updater sessions get user 0 and other users their numeric id; the value fills
        // @UPDATERUSERID.
        queryWithMap = queryWithMap.replace(":userId", isClient ? " 0 " : user.getUserId().toString());

        getLogger().debug("QUERY:: " + queryWithMap);
        // The batch ends in one of two result sets: COUNT(*) grouped by resulttype from
        // @resultTable, normally one row with resulttype 1 whose TOTAL is the number of bill items
        // inserted, or TOTAL -1 and resulttype -1 when the 15-minute or empty-import guard stopped
        // the work. When the guard passes but no bill item is inserted, the list is empty.
        return namedParameterJdbcTemplate.query(queryWithMap, new MapSqlParameterSource(), (resultSet, i) -> TemporaryControlBillReportEntity.builder()
                .total(resultSet.getInt("TOTAL"))
                .resultType(resultSet.getInt("resulttype"))
                .build());
    }

    /**
     * Moves the staged rows of other recent TYPE 5 imports from TemporaryBillReport into
     * TemporaryBillReportArv; thisImportId is excluded, so the rows of the current import stay in
     * the live table.
     */
    @Override
    public void arvdelete(Integer thisImportId) {

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("thisImportId", thisImportId);
        // An import qualifies when fewer whole days than the DeleteImportLogsAfter property have
        // passed since its creation: with a value of 30, one created 29 days ago qualifies and one
        // created 30 days ago does not. Without that property the comparison is against NULL, so
        // no import qualifies and nothing moves.
        List<Integer> importIds = namedParameterJdbcTemplate.queryForList("SELECT IMPORTID FROM ImportHistory WHERE IMPORTID != :thisImportId AND TYPE = 5 AND " +
                "DATEDIFF(DAY, CREATEDATETIME, getdate()) < (SELECT CAST(PVALUE AS INT) FROM Properties WHERE PKEY = 'DeleteImportLogsAfter')", param, Integer.class);
        for(Integer importId : importIds){
            // Copy and delete run together in one call per import; the copy uses SELECT *, so it
            // needs both tables to have the same columns in the same order. An import whose rows
            // were already moved copies and deletes nothing.
            String query =
                "insert into TemporaryBillReportArv select * from TemporaryBillReport where IMPORTID=:importId " +
                "DELETE FROM TemporaryBillReport WHERE IMPORTID = :importId ";
            // A fresh parameter source per import keeps only the current :importId bound.
            param = new MapSqlParameterSource();
            param.addValue("importId", importId);
            getLogger().debug("QUERY:: {}", query);
            namedParameterJdbcTemplate.update(query,param);
        }
    }

    /**
     * Returns true when no other open import, meaning STATUS NULL and a different IMPORTID, lists
     * in COMPANIES any company whose name appears in the well-formed rows, compared ignoring case
     * and accents. COMPANIES is the column importControlAddData and importControlValidate write.
     */
    @Override
    public boolean isAvailable(ImportBillReportValidatorEntity importBillReportValidatorEntity, ImportOrganizationRequest request) {
        List<String> companyNames = getCompanyListInImportData(importBillReportValidatorEntity.getBillReportEntityList());
        StringBuilder query = new StringBuilder();
        // The import id is appended as text while companyNames is bound as a list; with no names
        // the IN list holds one empty literal so the statement stays valid. The batch always ends
        // in SELECT 1 or SELECT 0, so queryForObject receives exactly one row.
        query.append(" IF NOT EXISTS(SELECT DISTINCT value FROM ImportHistory " +
                        "CROSS APPLY STRING_SPLIT(COMPANIES, ',') WHERE (STATUS IS NULL) AND IMPORTID != ")
                .append(request.getImportId()).append(" AND VALUE IN ( ")
                .append(" SELECT COMPANYID FROM Company WHERE COMPANYNAME  COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( ")
                .append(companyNames.size() > 0 ? ":companyNames" : "''")
                .append("))) ")
                .append("SELECT 1 ELSE SELECT 0 ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        // The list is bound only when the SQL text references :companyNames.
        if (companyNames.size() > 0) {
            param.addValue("companyNames", new ArrayList<>(new LinkedHashSet<>(companyNames)));
        }
        getLogger().debug("QUERY:: " + query);
        // 1 means no conflicting open import was found.
        return namedParameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) == 1;
    }
}
