/*
 * Stages Vodafone bill report rows for an import in TemporaryVodafoneBillReport and validates them
 * there. It then writes the accepted rows into Lines, BillItems and the GSM line tables, keeping
 * the ImportHistory row in step. The calls depend on each other in order: importControlAddData
 * inserts parsed rows, valid ones with no status and rejected ones with status 3.
 * importControlValidate then classifies the rows still without a status, getControlResult and the
 * list readers report the outcome, and save applies the status 1 rows. Every step finds its rows
 * through the same import id. isAvailable and delete work through ImportHistory STATUS and
 * COMPANIES, and arvdelete moves rows of other recent imports into the archive table that the list
 * readers also search.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneBillReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.importHistory.ImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportVodafoneBillReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
 * this class is used for handling import Vodafone bill report operation
 */
@Repository
public class ImportVodafoneBillReportRepository implements IImportVodafoneBillReportRepository, LoggerSupport {

    /**
     * namedParameterJdbcTemplate : for interacting with db
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * importHistoryRepository : for interacting with db about import history operation
     */
    private ImportHistoryRepository importHistoryRepository;

    /**
     * constructor for creating class object
     *
     * @param namedParameterJdbcTemplate
     * @param importHistoryRepository
     */
    public ImportVodafoneBillReportRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate, final ImportHistoryRepository importHistoryRepository) {
        // Spring supplies both collaborators through this constructor, and every query in this
        // class runs through the named-parameter template.
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }

    /**
     * this method return list of imported bill report rows with their control result
     *
     * @param importId
     * @return {List<TemporaryControlVodafoneBillReportEntity>}
     */
    @Override
    public List<TemporaryControlVodafoneBillReportEntity> getListByImportId(final Integer importId) {
        // Reads both the archive table and the live staging table, because arvdelete moves rows of
        // other imports into the archive. UNION also drops rows that are identical in both. Both
        // SELECT * branches need the two tables to share one column layout, which arvdelete's
        // INSERT ... SELECT * relies on too. Sorting IMPORTSTATUS descending lists status 3 rows
        // first, then 2 and 1. SQL Server sorts NULL lowest, so rows not yet validated come last.
        final String myQuery = "SELECT * FROM " +
                "(SELECT * FROM TemporaryVodafoneBillReportArv WHERE IMPORTID = :importId UNION SELECT * FROM TemporaryVodafoneBillReport WHERE IMPORTID = :importId) imports " +
                "ORDER BY IMPORTSTATUS DESC ";

        final MapSqlParameterSource param = new MapSqlParameterSource();
        // The one :importId placeholder is used in both UNION branches, so a single binding serves
        // both.
        param.addValue("importId", importId);
        getLogger().trace("QUERY:: " + myQuery);
        // Each result row becomes one entity carrying the raw text columns and the RESULT message;
        // the numeric *ASFORMAT columns are not read. An import with no rows in either table
        // yields an empty list.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> {
            return TemporaryControlVodafoneBillReportEntity.builder()
                    .companyName(resultSet.getString("COMPANYNAME"))
                    .gsmNo(resultSet.getString("GSMNO"))
                    .billDate(resultSet.getString("BILLDATE"))
                    .type(resultSet.getString("TYPE"))
                    .billItem1(resultSet.getString("BILLITEM1"))
                    .billItem2(resultSet.getString("BILLITEM2"))
                    .cost(resultSet.getString("COST"))
                    .discount(resultSet.getString("DISCOUNT"))
                    .vat(resultSet.getString("VAT"))
                    .result(resultSet.getString("RESULT"))
                    .build();
        });
    }

    /**
     * Returns only erroneous (import_status = 3) rows for the given import.
     * top == null → all erroneous rows.
     */
    @Override
    public List<TemporaryControlVodafoneBillReportEntity> getErroneousListByImportId(final Integer importId, final Integer top) {
        // The select list is assembled piece by piece because the TOP clause is optional. With top
        // = 50 the text starts "SELECT TOP 50 * FROM ( ...". With null it starts "SELECT  * FROM (
        // ...", and every matching row is returned.
        final StringBuilder query = new StringBuilder("SELECT ");
        if (Objects.nonNull(top)) {
            // top is an Integer, so appending it is safe
            query.append("TOP ").append(top);
        }
        // Status 3 is what importControlAddData and importControlValidate write for rejected rows,
        // so this union collects every rejection of the import from both the live and the archived
        // rows. No ORDER BY is given, so the database decides which rows a TOP limit keeps.
        query.append(" * FROM ( ")
                .append("SELECT * FROM TemporaryVodafoneBillReportArv WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ")
                .append("UNION SELECT * FROM TemporaryVodafoneBillReport WHERE IMPORTID = :importId AND IMPORTSTATUS = 3) imports ");

        // Keep binding values to params; do NOT concatenate them into SQL
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);

        // Logs the text before execution; the import id is bound, so it does not appear in the
        // logged SQL.
        getLogger().debug("QUERY:: " + query);

        // The row mapping is the same as in getListByImportId: raw text columns plus RESULT, one
        // entity per rejected row.
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, rowNum) ->
                TemporaryControlVodafoneBillReportEntity.builder()
                        .companyName(resultSet.getString("COMPANYNAME"))
                        .gsmNo(resultSet.getString("GSMNO"))
                        .billDate(resultSet.getString("BILLDATE"))
                        .type(resultSet.getString("TYPE"))
                        .billItem1(resultSet.getString("BILLITEM1"))
                        .billItem2(resultSet.getString("BILLITEM2"))
                        .cost(resultSet.getString("COST"))
                        .discount(resultSet.getString("DISCOUNT"))
                        .vat(resultSet.getString("VAT"))
                        .result(resultSet.getString("RESULT"))
                        .build()
        );
    }

    /**
     * this method validates the imported bill report rows (company, duplicates, gsm no, bill date, existing lines)
     * and updates their import status and result
     *
     * @param request
     */
    @Override
    public void importControlValidate(final ImportOrganizationRequest request) {
        // The caller comes from the request context; if it holds no user, getUserName() throws
        // NullPointerException before any SQL runs.
        final User user = ContextManager.get().getUser();
        // Updater accounts are recognised only by this marker inside the user name. For them the
        // job id from ClientInfo decides which companies count as valid; for everyone else the job
        // id stays null.
        final boolean isClient = user.getUserName().contains("(Organization Updater)");

        // The batch first builds the allowed companies in #validCompanyList, each with a NORMNAME:
        // the full name with spaces and dots removed, under a case- and accent-insensitive
        // collation. A distinct file company name maps to a company when it equals COMPANYNAME
        // under that collation, or when it equals NORMNAME after the same stripping. For example,
        // 'A.B Co' becomes 'ABCo' and matches a full name 'A.B. Co'. Duplicate detection ranks
        // rows that share every value column by IMPORTROWID. With distinct ids, three equal rows
        // rank 1, 2 and 3, and only the first stays unmarked.
        final String myQuery =
                " DECLARE @process_type bigint, " +
                        "    @IMPORTID bigint, " +
                        "    @JOBID bigint " +
                        "set @process_type = :processType " +
                        "set @IMPORTID = :importId " +
                        "set @JOBID = :jobid " +
                        "DROP TABLE IF EXISTS #validCompanyList " +
                        "CREATE TABLE #validCompanyList " +
                        "                          ( " +
                        "                              ID              BIGINT, " +
                        "                              COMPANYNAME     NVARCHAR(500), " +
                        "                              COMPANYFULLNAME NVARCHAR(500), " +
                        "                              NORMNAME        NVARCHAR(500) " +
                        "                          ) " +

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
                        "      FROM TemporaryVodafoneBillReport WITH (NOLOCK) " +
                        "      WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n " +
                        "         JOIN #validCompanyList vcl " +
                        "              ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR " +
                        "                  REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME) " +
                        "" +
                        "UPDATE d SET COMPANYID = m.ID FROM TemporaryVodafoneBillReport d " +
                        "         JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME WHERE d.IMPORTID = @IMPORTID " +
                        "  AND d.IMPORTSTATUS IS NULL OPTION (RECOMPILE) " +
                        "" +
                        "UPDATE d SET  IMPORTSTATUS = 3,  RESULT = 'invalid company' FROM  TemporaryVodafoneBillReport d " +
                        " JOIN ( SELECT * FROM TemporaryVodafoneBillReport tbr WITH (NOLOCK) WHERE IMPORTID = @IMPORTID " +
                        "AND IMPORTSTATUS IS NULL AND COMPANYID IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +

                        " UPDATE d SET IMPORTSTATUS = 3, RESULT = 'redundant in the file' FROM  TemporaryVodafoneBillReport d " +
                        " JOIN ( " +
                        " SELECT " +
                        " * " +
                        " FROM " +
                        " ( " +
                        " SELECT " +
                        " *, " +
                        " DENSE_RANK() OVER ( PARTITION BY COMPANYNAME, GSMNO, LINETYPE, BILLDATE, TYPE, BILLITEM1, BILLITEM2, COST, DISCOUNT, VAT ORDER BY IMPORTROWID) AS SAMECOUNTER " +
                        " FROM TemporaryVodafoneBillReport WITH (NOLOCK) WHERE " +
                        " IMPORTID = @IMPORTID " +
                        " AND IMPORTSTATUS IS NULL " +
                        " ) A " +
                        " WHERE " +
                        " SAMECOUNTER > 1 " +
                        " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +
                        "" +
                        "UPDATE T SET " +
                        "    T.IMPORTSTATUS = 3, " +
                        "    T.RESULT = 'invalid GSMNO' FROM TemporaryVodafoneBillReport T WHERE T.IMPORTID = @IMPORTID AND GSMNO IS NULL " +
                        "" +
                        "UPDATE T SET " +
                        "    T.IMPORTSTATUS = 3, " +
                        "    T.RESULT = 'incorrect bill date' FROM TemporaryVodafoneBillReport T WHERE T.IMPORTID = @IMPORTID AND (LEN(T.BILLDATE) <> 6 " +
                        "    OR TRY_CAST(T.BILLDATE AS INT) IS NULL " +
                        "   OR TRY_CAST(LEFT(T.BILLDATE, 4) AS INT) < 1900 " +
                        "   OR TRY_CAST(RIGHT(T.BILLDATE, 2) AS INT) NOT BETWEEN 1 AND 12) OPTION (RECOMPILE) " +

                        "UPDATE T SET " +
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
                        "        ) " +
                        "FROM TemporaryVodafoneBillReport T " +
                        "         JOIN Company C ON C.COMPANYID = T.COMPANYID " +
                        "         CROSS APPLY ( SELECT TRY_CAST(LEFT(T.BILLDATE, 4) AS INT)  AS YearVal, TRY_CAST(RIGHT(T.BILLDATE, 2) AS INT) AS MonthVal ) Y " +
                        "WHERE LEN(T.BILLDATE) = 6 " +
                        "  AND TRY_CAST(T.BILLDATE AS INT) IS NOT NULL " +
                        "  AND Y.YearVal >= 1900 " +
                        "  AND Y.MonthVal BETWEEN 1 AND 12 " +
                        "  AND T.IMPORTSTATUS IS NULL " +
                        "  AND T.IMPORTID = @IMPORTID OPTION (RECOMPILE)  " +


                        "" +
                        "UPDATE d SET IMPORTSTATUS = 2, RESULT = 'not eligible to update.' FROM  TemporaryVodafoneBillReport d " +
                        "JOIN (  SELECT tbr.* FROM TemporaryVodafoneBillReport tbr WITH (NOLOCK) JOIN Lines l WITH (NOLOCK) ON l.BILLDATE = tbr.BILLASFORMAT " +
                        "AND tbr.GSMNO = l.GSMNO WHERE  IMPORTID = @IMPORTID  AND IMPORTSTATUS IS NULL  ) " +
                        "C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE)  " +

                        "" +
                        "UPDATE TemporaryVodafoneBillReport SET IMPORTSTATUS = 1, RESULT = 'eligible to insert.' WHERE IMPORTID = @IMPORTID " +
                        " AND IMPORTSTATUS IS NULL  " +
                        "" +
                        "IF EXISTS(SELECT * FROM TemporaryVodafoneBillReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL) " +
                        "    BEGIN " +
                        "        DECLARE @companyName nvarchar(max) = " +
                        "            (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) WHERE COMPANYID IN " +
                        "                                                                        (SELECT TOP 1 COMPANYID FROM TemporaryVodafoneBillReport d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL)) " +
                        "        DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = @IMPORTID) " +
                        "        UPDATE ImportHistory SET COMPANIES = (SELECT STRING_AGG(COMPANYID, ',') FROM (SELECT DISTINCT COMPANYID FROM TemporaryVodafoneBillReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) d) WHERE IMPORTID = @IMPORTID " +
                        "            if (@fileName is not null and @fileName != '' and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
                        "            begin " +
                        "                update ImportHistory set FILENAME = concat(@companyName, ' | ', @fileName) " +
                        "                where IMPORTID = @IMPORTID " +
                        "            end " +
                        "    END " +
                        "" +
                        "UPDATE ih SET INSERTEDROWCOUNT = c.INSERTEDROWCOUNT, " +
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
                        "       FROM TemporaryVodafoneBillReport WITH (NOLOCK) " +
                        "       WHERE IMPORTID = @IMPORTID) c WHERE ih.IMPORTID = @IMPORTID OPTION (RECOMPILE) " +
                        "" +
                        "    DROP TABLE IF EXISTS #validCompanyList " +
                        "    DROP TABLE IF EXISTS #nameToCompany ";


        // The DECLARE/SET header copies the bound values into T-SQL variables once, so every later
        // statement in the batch reuses @IMPORTID and @JOBID instead of repeating placeholders.
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("processType", request.getProgressType());
        // @IMPORTID scopes every update, including the ImportHistory row. Once status 1 rows with
        // a company exist, COMPANIES becomes the comma list of their distinct ids. FILENAME is
        // prefixed with one such company's name plus ' | ' unless that name already appears in it.
        // The counters written last are computed from all rows of this import after the marking
        // above, so they reflect this run. A row whose RESULT is NULL is left out of
        // INCOMINGROWCOUNT, because != yields unknown for it.
        param.addValue("importId", request.getImportId());
        // For interactive users the job id is null, so the VALIDCOMPANIES lookup finds no row and
        // yields NULL, and the whitelist becomes every company with STATUS = 1. For an updater job
        // whose client lists VALIDCOMPANIES such as '4,9', only companies 4 and 9 are allowed,
        // without any STATUS filter.
        param.addValue("jobid", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        getLogger().debug("QUERY:: " + myQuery);
        // Executing the batch classifies rows in this order. First come the company lookup and
        // 'invalid company'. Next, later copies of identical rows become 'redundant in the file'.
        // Then every row of the import with a null GSMNO, or a BILLDATE that is not six digits
        // with year at least 1900 and month 1–12, gets status 3; '189912' and '190013' both fail.
        // BILLASFORMAT is then built from year, month and the company's VFONEBILLDAY, clamped to
        // the month's last day, so day 31 in month 4 gives 30. Rows already in Lines for that GSM
        // and date become status 2, and the rest become status 1.
        namedParameterJdbcTemplate.update(myQuery, param);


    }

    /**
     * this method updates the import history and inserts the valid and invalid bill report rows into the temporary table
     *
     * @param TemporaryControlBillReportEntity
     * @param request
     */
    @Override
    public void importControlAddData(final List<String> header, final ImportVodafoneBillReportValidatorEntity TemporaryControlBillReportEntity, final ImportOrganizationRequest request,
                                     final Integer indexColumn) {
        // The same context user lookup as elsewhere; a missing user throws NullPointerException
        // here.
        final User user = ContextManager.get().getUser();
        // Updater accounts get USERID 0 and the ClientInfo source id on the history row; other
        // users get their own id and a NULL source.
        final boolean isClient = user.getUserName().contains("(Organization Updater)");

        // Only headerJson and companyNames are bound. The import id, process type, index column
        // and user values are written into the SQL text directly.
        final MapSqlParameterSource param = new MapSqlParameterSource();

        // The validator has already split the parsed rows into the valid list and separate lists
        // per failed check. Each non-empty failure list is written below with its own RESULT
        // message.
        final List<TemporaryControlVodafoneBillReportEntity> incorrectGsmNoList = TemporaryControlBillReportEntity.getIncorrectGsmNoList();
        final List<TemporaryControlVodafoneBillReportEntity> incorrectDiscountList = TemporaryControlBillReportEntity.getIncorrectDiscountList();
        final List<TemporaryControlVodafoneBillReportEntity> incorrectUpdateDateList = TemporaryControlBillReportEntity.getIncorrectUpdateDateList();
        final List<TemporaryControlVodafoneBillReportEntity> incorrectCostList = TemporaryControlBillReportEntity.getIncorrectCostList();
        final List<TemporaryControlVodafoneBillReportEntity> incorrectVATList = TemporaryControlBillReportEntity.getIncorrectVATList();
        // Company names are taken only from the valid rows, one per row with duplicates kept. They
        // are used to fill ImportHistory.COMPANIES by name lookup.
        final List<String> companyNames = getCompanyListInImportData(TemporaryControlBillReportEntity.getBillReportEntityList());
        // request.getColumnJson() must be JSON object text, or org.json throws JSONException
        // before anything reaches the database. The parsed object is re-serialised into the
        // HEADERS column.
        final JSONObject headerJson = new JSONObject(request.getColumnJson());
        // The history update and all row inserts are collected into one text and sent as a single
        // batch.
        final StringBuilder query = new StringBuilder();


        // The process type and index column are appended as text. A null Integer becomes the word
        // null, which T-SQL accepts as NULL in these SET statements.
        query.append(" DECLARE @personnel_id bigint " +
                "DECLARE @process_type bigint " +
                "DECLARE @INDEXCOLUMN int ")
                .append(" set @process_type =  " + request.getProgressType() + " set @INDEXCOLUMN =  " + indexColumn);

        // BEGIN/END only groups the statements; in T-SQL it does not open a transaction.
        query.append(" BEGIN ");
        query.append(" DECLARE @errorCount int =0, @IMPORTID bigint ");
        // TYPE 8 is the same value arvdelete filters history rows on. The row also gets a fresh
        // CREATEDATETIME, which save later compares against its 15-minute window. COMPANIES is
        // rebuilt from the file's names: if names 'X' and 'Y' match companies 3 and 7, it becomes
        // '3,7' in no fixed order. When the list is empty, a fixed literal replaces the OPENJSON
        // subquery so the IN list stays complete.
        query.append(" UPDATE ImportHistory SET USERID = ").append(isClient ? "0" : user.getUserId())
                .append(",AUTOUPDATESOURCEID = ").append(isClient ? ClientInfo.getClientInfo().getSourceId() : "NULL").append(", CREATEDATETIME=GETDATE(),HEADERS = ").append(":headerJson")
                .append(",  TYPE = 8, MOD =  ").append(request.getProgressType()).append(" , ISAVAIBLENOW = 0,")
                .append(" INDEXCOLUMN=@INDEXCOLUMN ")
                .append(" ,COMPANIES = ")
                .append(" (SELECT STRING_AGG (COMPANYID, ',') AS Company FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( ")
                .append(companyNames.size() > 0 ? "SELECT value FROM OPENJSON(:companyNames)" : "''")
                .append("))")
                .append(" WHERE IMPORTID = ").append(request.getImportId());

        // @IMPORTID must be set before the inserts, because every VALUES tuple refers to the
        // variable instead of repeating the id.
        query.append(" SET @IMPORTID = ").append(request.getImportId()).append(" ");

        // Valid rows are inserted with no IMPORTSTATUS or RESULT. That empty status is exactly
        // what importControlValidate selects when it classifies them later.
        if (!CollectionUtils.isEmpty(TemporaryControlBillReportEntity.getBillReportEntityList())) {
            query.append(insertSuccessImportBillReports(TemporaryControlBillReportEntity.getBillReportEntityList()));
        }
        // Each failure list is inserted with status 3 and its message. A row present in two lists
        // is inserted once per list.
        if (!CollectionUtils.isEmpty(incorrectGsmNoList)) {

            query.append(insertFailImportBillReport(incorrectGsmNoList, "incorrect gsm no"));
        }
        if (!CollectionUtils.isEmpty(incorrectDiscountList)) {
            query.append(insertFailImportBillReport(incorrectDiscountList, "incorrect discount"));
        }
        if (!CollectionUtils.isEmpty(incorrectCostList)) {
            query.append(insertFailImportBillReport(incorrectCostList, "incorrect cost"));
        }
        if (!CollectionUtils.isEmpty(incorrectVATList)) {

            query.append(insertFailImportBillReport(incorrectVATList, "incorrect vat"));
        }


        // Both bound values are plain JSON text. companyNames becomes a JSON array string that
        // OPENJSON unpacks into a value column, so ["X","Y"] yields two rows.
        param.addValue("headerJson", headerJson.toString());
        param.addValue("companyNames", new JSONArray(companyNames).toString());

        query.append(" END ");

        getLogger().trace("QUERY:: {}", query);

        getLogger().debug("Start to insert data bill report");

        // The whole batch runs in one call; the returned update count is not used.
        namedParameterJdbcTemplate.update(query.toString(), param);

        getLogger().debug("End to insert data bill report");

    }

    /**
     * this method return list of control result for bill report import
     *
     * @param request
     * @return {List<OrganizationControlResultEntity>}
     */
    @Override
    public List<OrganizationControlResultEntity> getControlResult(final ImportOrganizationRequest request) {

        final User user = ContextManager.get().getUser();
        // Marks updater accounts; only for them is the ClientInfo job id passed to the query.
        final boolean isClient = user.getUserName().contains("(Organization Updater)");
        // Returns one row of counts for this import, read only from the live table, so rows moved
        // to the archive by arvdelete are not counted. ERRORTOTAL counts status 3 rows except
        // 'redundant in the file'. REDUNDANTINTHEFILETOTAL counts only rows ranked 2 within groups
        // equal in its partition columns, so three copies add 1. INSERTEDTOTAL, UPDATEDTOTAL and
        // DELETEDTOTAL count status 1 rows by RESULT text. ALREADYEXISTSINLINE counts status 2
        // rows, and COMPANYMISMATCH counts 'invalid company' rows.
        final String myQuery =
                "DECLARE @IMPORTID BIGINT,@JOBID bigint " +
                        "set @IMPORTID = :importId " +
                        "set @JOBID = :jobId " +
                        "DECLARE @validCompanyList TABLE (ID BIGINT,COMPANYNAME NVARCHAR(500), COMPANYFULLNAME NVARCHAR(500)) " +

                        "IF (SELECT TOP 1 auc.VALIDCOMPANIES FROM AutoUpdaterJobs auj " +
                        "JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID) IS NULL " +
                        "BEGIN " +
                        " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                        " (SELECT COMPANYID,COMPANYNAME,COMPANYFULLNAME FROM Company WHERE STATUS = 1) " +
                        "END ELSE " +
                        "BEGIN " +
                        " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                        " (SELECT c.COMPANYID,c.COMPANYNAME,c.COMPANYFULLNAME FROM Company c " +
                        "JOIN ( " +
                        " SELECT DISTINCT value FROM  " +
                        "  STRING_SPLIT( " +
                        "  ( " +
                        "  SELECT TOP 1 abc = STUFF( " +
                        "  ( SELECT TOP 1 ','+ auc.VALIDCOMPANIES " +
                        " FROM AutoUpdaterJobs auj " +
                        "JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID " +
                        "WHERE auj.ID = @JOBID " +
                        "FOR XML PATH ('') " +
                        "  ), 1, 1,  '' ) FROM  " +
                        "  AutoUpdaterClients " +
                        "  ),  ',' " +
                        "  ) " +
                        ") A ON A.value = c.COMPANYID) " +
                        "END " +
                        " SELECT " +
                        "(SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 AND RESULT != 'redundant in the file') AS ERRORTOTAL, " +
                        " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND RESULT = 'eligible to insert.') AS INSERTEDTOTAL, " +
                        " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND RESULT = 'eligible to update.') AS UPDATEDTOTAL, " +
                        " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND RESULT = 'eligible to delete.') AS DELETEDTOTAL, " +
                        "  (SELECT COUNT(ROWCOUNTER) FROM ( " +
                        " SELECT *, DENSE_RANK() OVER (PARTITION BY COMPANYNAME,GSMNO,LINETYPE,BILLDATE,LEVEL1,LEVEL3,COST,VAT ORDER BY IMPORTROWID)  " +
                        " AS ROWCOUNTER " +
                        " FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID )A WHERE ROWCOUNTER =2 " +
                        " ) AS REDUNDANTINTHEFILETOTAL, " +
                        "  (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 2 AND RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE, " +
                        "  ((SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 AND RESULT = 'invalid company')) AS COMPANYMISMATCH, " +
                        " ((SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 AND RESULT = 'invalid company')) AS LINEMISSING ";

        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", request.getImportId());
        // Non-updater callers bind NULL, so the valid-company table is filled with all companies
        // of STATUS 1.
        param.addValue("jobId", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        getLogger().debug("QUERY:: " + myQuery);
        // The query yields a single row, so the list holds one entity. Six columns are copied into
        // it, each becoming null only when the database returned SQL NULL.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> {
            return OrganizationControlResultEntity.builder()
                    .insertedTotal(resultSet.getObject("INSERTEDTOTAL") == null ? null : resultSet.getInt("INSERTEDTOTAL"))
                    .updatedTotal(resultSet.getObject("UPDATEDTOTAL") == null ? null : resultSet.getInt("UPDATEDTOTAL"))
                    .deletedTotal(resultSet.getObject("DELETEDTOTAL") == null ? null : resultSet.getInt("DELETEDTOTAL"))
                    .errorTotal(resultSet.getObject("ERRORTOTAL") == null ? null : resultSet.getInt("ERRORTOTAL"))
                    .alreadyExistsInLine(resultSet.getObject("ALREADYEXISTSINLINE") == null ? null : resultSet.getInt("ALREADYEXISTSINLINE"))
                    .companyMismatch(resultSet.getObject("COMPANYMISMATCH") == null ? null : resultSet.getInt("COMPANYMISMATCH"))
                    .build();
        });
    }

    /**
     * this method mark the import status {STATUS} as deleted = 1
     *
     * @param importId
     */
    @Override
    public void delete(final Integer importId) {
        // A soft delete: the history row is kept with STATUS 1, and its staging rows are left in
        // place. isAvailable treats only rows with STATUS NULL as active, so a deleted import
        // stops blocking its companies.
        final String query = "UPDATE ImportHistory SET STATUS = 1 WHERE IMPORTID = :importId ";
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: {}", query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * this method saves the column match of the import
     *
     * @param request
     */
    @Override
    public void addColumnCheck(final ImportOrganizationRequest request) {
        // No null check is made on the user here. A missing user stores USERID 0 and looks up the
        // company through user 0.
        final User user = ContextManager.get().getUser();
        // When ClientInfo holds no entity, the AUTOUPDATERSOURCESID column receives NULL.
        final AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        final MapSqlParameterSource param = new MapSqlParameterSource();
        // Stores one ColumnMatch row of TYPE 8 holding the column JSON, the company of the user's
        // default site, and a checksum of the file's column names. The trailing UPDATE removes a
        // fixed character from MATCHJSON in every ColumnMatch row, not only the new one.
        final String query = "  INSERT ColumnMatch (TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)" +
                "VALUES(8,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u  " +
                "on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId), :matchJson, CHECKSUM(:checksumString),:auto)  " +
                "UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '\u00b7', '')  ";
        param.addValue("userId", user != null ? user.getUserId().intValue() : 0);
        param.addValue("matchJson", request.getColumnJson());
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getSourceId() : null);
        // The column JSON must hold a "file_column" array of strings; otherwise getJSONArray or
        // getString throws JSONException before the insert runs.
        final JSONObject headers = new JSONObject(request.getColumnJson());
        final List<String> header = new ArrayList<>();
        final JSONArray arr = headers.getJSONArray("file_column");
        for (int i = 0; i < arr.length(); i++) {
            header.add(arr.getString(i));
        }
        // Sorting makes the checksum independent of column order, so files with columns [B, A] and
        // [A, B] produce the same HASHCOLUMN.
        Collections.sort(header);
        // Given a List value, NamedParameterJdbcTemplate expands :checksumString into one
        // placeholder per element. CHECKSUM therefore receives each column name as a separate
        // argument.
        param.addValue("checksumString", header);

        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }


    /**
     * this method saves the valid imported rows to Lines and BillItems and updates the GSM lines
     *
     * @param importId
     */
    @Override
    public List<TemporaryControlVodafoneBillReportEntity> save(Integer importId) {

        // Needs a user in the context. Its id becomes @UPDATERUSERID, except for updater accounts,
        // which are recorded as 0.
        final User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");


        // The batch reads MOD, INDEXCOLUMN and AUTOUPDATEJOBID from ImportHistory. It takes
        // @thisBillDate and the company's VFONEBILLDAY (default 1) from the first status 1 row.
        // From these it derives @previousBillDate one month earlier, clamped to that month's
        // length: bill date day 31 of month 3 with bill day 31 gives day 28 of month 2 in a
        // non-leap year. @isLog is 1 when no job is linked or the job has ADVANCEDLOG = 1. Each
        // logged step then appends a timestamped line, after '--', to the LOG of the lowest
        // IMPORTROWID row.
        String queryWithMap = " DECLARE @IMPORTROWID BIGINT, " +

                "  @IMPORTID BIGINT, " +
                "  @COMPANYID BIGINT, " +
                "  @GSMNO NVARCHAR(40), " +
                "  @LINETYPE NVARCHAR(400), " +
                "  @LEVEL1 NVARCHAR(400), " +
                "  @LEVEL3 NVARCHAR(400), " +
                "  @COSTASFORMAT FLOAT, " +
                "  @BILLASFORMAT DATE, " +
                "  @RESULT NVARCHAR(400), " +
                "  @MOD bigint, " +
                "  @INDEXCOLUMN bigint, " +
                "  @UPDATERUSERID bigint, " +
                "  @thisBillDate DATE, " +
                "  @companyBillDay INT, " +
                "  @previousBillDate DATE, " +
                "  @JOBID bigint, " +

                "  @minImportRowId bigint, " +
                "  @isLog bit " +

                "  SET @IMPORTID = :importId " +

                "SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                "SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                "SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                "SET @thisBillDate = (select top 1 BILLASFORMAT from TemporaryVodafoneBillReport where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and BILLASFORMAT is not null)" +
                "SET @companyBillDay = (SELECT ISNULL(VFONEBILLDAY, 1) FROM Company WHERE COMPANYID=(select top 1 COMPANYID from TemporaryVodafoneBillReport where IMPORTID=@IMPORTID and IMPORTSTATUS = 1 and COMPANYID is not null))" +
                "SET @previousBillDate = (DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, @thisBillDate)), " +
                "                     MONTH(DATEADD(MONTH, -1, @thisBillDate)), " +
                "                     CASE WHEN @companyBillDay <= DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) THEN @companyBillDay " +
                "                         ELSE DAY(EOMONTH(DATEADD(MONTH, -1, @thisBillDate))) END)) " +

                "SET @UPDATERUSERID = :userId " +
                "SET @minImportRowId = (SELECT MIN(IMPORTROWID) FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID) " +
                "SET @isLog = 0 " +

                "IF (@JOBID IS NULL " +
                "OR (@JOBID IS NOT NULL AND (SELECT ADVANCEDLOG FROM AutoUpdaterJobs WHERE ID = @JOBID) = 1)) " +
                "    BEGIN " +

                "        SET @isLog = 1 " +
                "    END" +

                " IF OBJECT_ID('tempdb..#validImports') IS NOT NULL " +
                "    DROP TABLE #validImports; " +

                "  CREATE TABLE #validImports " +
                "  ( " +
                "      GSMNO     BIGINT, " +
                "      LINETYPE  TINYINT, " +
                "      BILLASFORMAT  DATE, " +
                "      COMPANYID INT, " +
                "      VATASFORMAT  FLOAT " +
                "  ); " +

                "  INSERT INTO #validImports " +
                "  SELECT " +
                "     DISTINCT GSMNO, " +
                "              1, " +
                "              BILLASFORMAT, " +
                "              COMPANYID, " +
                "     SUM(VATASFORMAT) OVER (PARTITION BY GSMNO) AS VATASFORMAT " +
                "  FROM TemporaryVodafoneBillReport " +
                "  WHERE  " +
                "       IMPORTSTATUS = 1 " +
                "       AND COSTASFORMAT != 0 " +
                "       AND IMPORTID = @IMPORTID " +





                "  DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +

                "  IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
                "  AND EXISTS(SELECT * FROM #validImports) " +
                "  BEGIN " +
                "    IF OBJECT_ID('tempdb..#comMismatchedGSMs') IS NOT NULL " +
                "        DROP TABLE #comMismatchedGSMs; " +
                "        CREATE TABLE #comMismatchedGSMs " +
                "        ( " +
                "            GSMNO    BIGINT, " +
                "            BILLDATE DATE " +
                "        ); " +
                "        IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                                  FROM TemporaryVodafoneBillReport " +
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
                "                 JOIN Telnumbers T on import.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                "                 JOIN Sites S on S.SITEID = T.SITEID " +
                "        where import.COMPANYID != S.COMPANYID or S.STATUS is null or S.STATUS != 1 " +
                "        IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                                  FROM TemporaryVodafoneBillReport " +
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
                "                        UPDATE TemporaryVodafoneBillReport " +
                "                        SET LOG = CONCAT( " +
                "                                (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                                 FROM TemporaryVodafoneBillReport " +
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
                "                        UPDATE TemporaryVodafoneBillReport " +
                "                        SET LOG = CONCAT( " +
                "                                (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                                 FROM TemporaryVodafoneBillReport " +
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
                "        BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                 '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                 'Inserting into Lines') " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                "    END" +
                " INSERT INTO Lines (GSMNO, LINETYPE, BILLDATE, COMPANYID, SITEID, DEPARTMENTID, USERID, VAT, OPERATORID) " +
                "        SELECT A.GSMNO, A.LINETYPE, BILLASFORMAT, A.COMPANYID, ISNULL(U.DEFAULTSITEID, 0), ISNULL(U.DEFAULTDEPARTMENTID, 0), ISNULL(U.USERID, 0), ISNULL(VATASFORMAT, 0) VATASFORMAT, " +
                "          (select top 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Vodafone') " +
                "        FROM (select DISTINCT GSMNO, BILLASFORMAT, LINETYPE, COMPANYID, VATASFORMAT " +
                "              FROM #validImports) A " +
                "                 LEFT JOIN Telnumbers T on A.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                "                 LEFT JOIN Users U ON U.USERID = T.USERID " +

                "  IF @isLog = 1 " +
                "                BEGIN " +
                "                    UPDATE TemporaryVodafoneBillReport " +
                "                    SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                     '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                     'Inserting into BillItems') " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                "                END" +

                " INSERT INTO BillItems (LINEID, LEVEL1, LEVEL3, COSTWOTAX, COST, TARIFFID, ITEMTYPEID, DISCOUNTID, DAYSBILLED, DISCOUNTEDCOST) " +
                "            OUTPUT inserted.ID, 1, 1, ABS(CHECKSUM(NEWID())) % 100000 INTO @resultTable (total, resulttype, priorityType, importrowid) " +
                "            SELECT " +
                "                L.ID, " +
                "                T.TYPE, " +
                "                CASE WHEN T.BILLITEM1 IS NULL AND T.BILLITEM2 IS NOT NULL THEN T.BILLITEM2 " +
                "               WHEN T.BILLITEM2 IS NULL THEN N'Di\u011fer' " +
                "               WHEN LTRIM(RTRIM(T.BILLITEM1)) = LTRIM(RTRIM(T.BILLITEM2)) " +
                "                   THEN LTRIM(RTRIM(T.BILLITEM2)) " +
                "               WHEN LTRIM(RTRIM(T.BILLITEM2)) LIKE '%' + LTRIM(RTRIM(T.BILLITEM1)) + '%' " +
                "                   THEN LTRIM(RTRIM(T.BILLITEM2)) " +
                "               ELSE LTRIM(RTRIM(T.BILLITEM1)) + ' / ' + LTRIM(RTRIM(T.BILLITEM2)) END, " +
                "                NULL, " +
                "                T.COSTASFORMAT, " +
                "                NULL, " +
                "                NULL, " +
                "                NULL, " +
                "                NULL, " +
                "               ISNULL(T.COSTASFORMAT, 0) + ISNULL(T.DISCOUNTASFORMAT, 0) " +
                "            FROM " +
                "                TemporaryVodafoneBillReport T JOIN " +
                "                Lines L ON T.GSMNO = L.GSMNO AND T.BILLASFORMAT = L.BILLDATE " +
                "            WHERE " +
                "                T.IMPORTSTATUS = 1 " +
                "                AND T.COSTASFORMAT != 0 " +
                "                AND T.IMPORTID = @IMPORTID; " +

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
                "                                                                and COMPANYID is not null))) " +
                "    begin " +
                "        IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Update AllGSMLines for GSMs with same companyId.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        update agl " +
                "        set LASTBILLDATE=BILLASFORMAT, " +
                "            agl.LINETYPE=sameCompany.LINETYPE " +
                "        from AllGSMLines agl " +
                "                 join (select import.GSMNO, import.LINETYPE, import.BILLASFORMAT, import.COMPANYID " +
                "                       from AllGSMLines a with (nolock) " +
                "                                join (select DISTINCT GSMNO, " +
                "                                                      LINETYPE, " +
                "                                                      BILLASFORMAT, " +
                "                                                      COMPANYID " +
                "                                      FROM #validImports) import " +
                "                                     on import.COMPANYID = a.COMPANYID and import.GSMNO = a.GSMNO) sameCompany " +
                "                      on sameCompany.GSMNO = agl.GSMNO and sameCompany.COMPANYID = agl.COMPANYID " +

                "         IF OBJECT_ID('tempdb..#newRecs') IS NOT NULL " +
                "            DROP TABLE #newRecs; " +
                "        CREATE TABLE #newRecs " +
                "        ( " +
                "            GSMNO     BIGINT, " +
                "            LINETYPE  TINYINT, " +
                "            COMPANYID INT, " +
                "            BILLDATE  DATE, " +
                "            isNew     bit, " +
                "        ); " +
                "        IF OBJECT_ID('tempdb..#excludeGSMs') IS NOT NULL " +
                "            DROP TABLE #excludeGSMs; " +
                "        SELECT GSMNO INTO #excludeGSMs FROM GSMLogs WITH (NOLOCK) WHERE DATETIME > @previousBillDate AND OPERATIONCODE = 'terminate' AND OPERATIONDETAIL != 'phonebook' " +
                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Collect GSMs with new or changed company') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        insert into #newRecs " +
                "        select DISTINCT import.GSMNO, import.LINETYPE, import.COMPANYID, import.BILLASFORMAT, 0 as isNew " +
                "        from AllGSMLines a with (nolock) " +
                "                 join (select DISTINCT GSMNO, " +
                "                                       LINETYPE, " +
                "                                       BILLASFORMAT, " +
                "                                       COMPANYID " +
                "                       FROM #validImports) import " +
                "                      on import.COMPANYID != a.COMPANYID and import.GSMNO = a.GSMNO and " +
                "                         a.GSMNO not in (SELECT GSMNO FROM #excludeGSMs) " +
                "        insert into #newRecs " +
                "        select DISTINCT GSMNO, " +
                "                        LINETYPE, " +
                "                        COMPANYID, " +
                "                        BILLASFORMAT, " +
                "                        1                                                                as isNew " +
                "        FROM #validImports " +
                "          WHERE GSMNO not in (select GSMNO from AllGSMLines with (nolock)) " +


                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Archive to GSMLinesHistory changed company records.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                                    LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                                    PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                "        select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                        LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                        PERMINENTTARIFFS, NOTES, BILLDATE " +
                "        from AllGSMLines a with (nolock) " +
                "                 join (select GSMNO, BILLDATE from #newRecs n where n.isNew = 0) import " +
                "                      on import.GSMNO = a.GSMNO " +

                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Delete changed company records from AllGSMLines.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        delete agl " +
                "        from AllGSMLines agl " +
                "                 join (select GSMNO " +
                "                       from #newRecs n where n.isNew = 0) diffCompany " +
                "                      on diffCompany.GSMNO = agl.GSMNO " +

                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Insert into AllGSMLines new or changed company records.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        insert into AllGSMLines(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                                LASTBILLDATE) " +
                "        select DISTINCT A.GSMNO, " +
                "                        A.LINETYPE, " +
                "                        (select TOP 1 OPERATORID from Operator where TYPE = 2 AND NAME = 'Vodafone'), " +
                "                        A.COMPANYID, " +
                "                        ISNULL(U.USERID, 0), " +
                "                        BILLDATE, " +
                "                        BILLDATE, " +
                "                        BILLDATE " +
                "        from (select DISTINCT GSMNO, " +
                "                              LINETYPE, " +
                "                              COMPANYID, " +
                "                              BILLDATE " +
                "              FROM #newRecs) A " +
                "                 LEFT JOIN Telnumbers T on A.GSMNO = (CASE " +
                "                                                          WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = 90 " +
                "                                                              THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) " +
                "                                                          ELSE CONCAT(AREACODE, TELNO) END) AND TYPE = 3 " +
                "                 LEFT JOIN Users U ON U.USERID = T.USERID " +

                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Insert into GSMLogs new or changed company records.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                "        select GSMNO, BILLDATE, 0, iif(isNew = 1, 'create', 'Ch.Company'), 'bill' " +
                "        from (select * " +
                "              from #newRecs " +
                "              except " +
                "              select nr.* " +
                "              from #newRecs nr " +
                "                       join GSMLogs gl " +
                "                            on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and " +
                "                               gl.OPERATIONCODE = 'terminate') filter " +
                "        update g " +
                "        set OPERATIONCODE='Ch.Company' " +
                "        from GSMLogs g " +
                "                 join (select nr.* " +
                "                       from #newRecs nr " +
                "                                join GSMLogs gl " +
                "                                     on nr.GSMNO = gl.GSMNO and cast(nr.BILLDATE as datetime) = gl.DATETIME and " +
                "                                        gl.OPERATIONCODE = 'terminate') filter " +
                "                      on g.GSMNO = filter.GSMNO and cast(filter.BILLDATE as datetime) = g.DATETIME and " +
                "                         g.OPERATIONCODE = 'terminate' " +

                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Delete from Telnumbers GSM found in AllGSMLines but not in this import (after the above operations checking with LASTBILLDATE and COMPANYID is enough. For telnumbers deactivate only those with a.user id != 0') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "         update T " +
                "        set T.TYPE = -1 " +
                "        from Telnumbers T " +
                "                 join (select a.GSMNO " +
                "                       from AllGSMLines a with (nolock) " +
                "                                join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                                      FROM #validImports) import " +
                "                                     on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                                        a.COMPANYID = import.COMPANYID and " +
                "                                        a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "                       where FIRSTSEEN <= BILLASFORMAT " +
                "                         and a.USERID != 0) notFound on notFound.GSMNO = (CASE WHEN LEN(T.TELNO) < 7 AND T.COUNTRYCODE = " +
                "                        90 THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) " +
                "        AND T.TYPE = 3 " +

                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Archive to GSMLinesHistory GSM found in AllGSMLines but not in this import.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        insert into GSMLinesHistory(GSMNO, LINETYPE, OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                                    LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                                    PERMINENTTARIFFS, NOTES, ARCHIVEDATE) " +
                "        select DISTINCT a.GSMNO, LINETYPE, OPERATORID, a.COMPANYID, USERID, FIRSTSEEN, LASTSEEN, " +
                "                        LASTBILLDATE, MINDATA, MAXDATA, DATALIMIT, VOICELIMIT, DOMESTICCOSTLIMIT, " +
                "                        PERMINENTTARIFFS, NOTES, BILLASFORMAT " +
                "        from AllGSMLines a with (nolock) " +
                "                 join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                       FROM #validImports) import " +
                "                      on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                         a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "        where FIRSTSEEN <= BILLASFORMAT " +

                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Log to GSMLogs GSM found in AllGSMLines but not in this import.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        insert into GSMLogs(GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                "        select DISTINCT a.GSMNO, BILLASFORMAT, 0, 'terminate', 'bill' " +
                "        from AllGSMLines a with (nolock) " +
                "                 join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                       FROM #validImports) import " +
                "                      on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                         a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "        where FIRSTSEEN <= BILLASFORMAT " +

                "         IF @isLog = 1 " +
                "            BEGIN " +
                "                UPDATE TemporaryVodafoneBillReport " +
                "                SET LOG = CONCAT( " +
                "                        (SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                "                         FROM TemporaryVodafoneBillReport " +
                "                         WHERE IMPORTID = @IMPORTID " +
                "                           AND IMPORTROWID = @minImportRowId), " +
                "                        '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                        'Delete from AllGSMLines GSM found in AllGSMLines but not in this import.') " +
                "                WHERE IMPORTID = @IMPORTID " +
                "                  AND IMPORTROWID = @minImportRowId " +
                "            END " +
                "        delete agl " +
                "        from AllGSMLines agl " +
                "                 join (select a.GSMNO " +
                "                       from AllGSMLines a with (nolock) " +
                "                                join (select DISTINCT BILLASFORMAT, COMPANYID " +
                "                                      FROM #validImports) import " +
                "                                     on (a.LASTBILLDATE is null or a.LASTBILLDATE < import.BILLASFORMAT) and " +
                "                                        a.COMPANYID = import.COMPANYID and a.GSMNO not in (select GSMNO from #excludeGSMs) " +
                "                       where FIRSTSEEN <= BILLASFORMAT) terminate " +
                "                      on agl.GSMNO = terminate.GSMNO " +

                "    end " +
                "        else begin " +
                "    update agl " +
                "    set agl.FIRSTSEEN = IIF(agl.FIRSTSEEN > sameGsm.BILLASFORMAT, sameGsm.BILLASFORMAT, agl.FIRSTSEEN) " +
                "    from AllGSMLines agl " +
                "             join (select import.GSMNO, import.BILLASFORMAT " +
                "                   from AllGSMLines a with (nolock) " +
                "                            join (select DISTINCT GSMNO, BILLASFORMAT " +
                "                                  FROM #validImports) import on import.GSMNO = a.GSMNO) sameGsm " +
                "                  on sameGsm.GSMNO = agl.GSMNO " +
                "end " +

                "  IF @isLog = 1 " +
                "BEGIN " +
                " UPDATE TemporaryVodafoneBillReport " +
                " SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END " +
                " FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                " '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "  'update Lines days abroad.') " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                "END " +
                " UPDATE L SET L.DAYSABROAD = c.daysAbroad FROM Lines L JOIN " +
                " (SELECT DISTINCT GSMNO, BILLDATE, SUM(daysAbroad) OVER (PARTITION BY GSMNO, BILLENDDATE) daysAbroad FROM  " +
                " (SELECT *, CASE  " +
                " WHEN BILLDATE is null then 0 " +
                " WHEN BILLDATESTART >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, BILLENDDATE) + 1  " +
                " WHEN BILLDATESTART >= STARTDATE AND BILLDATESTART <= ENDDATE AND BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, BILLDATESTART, ENDDATE) + 1  " +
                " WHEN BILLDATESTART < STARTDATE AND BILLENDDATE > ENDDATE THEN DATEDIFF(DAY, STARTDATE, ENDDATE) + 1 " +
                " WHEN BILLDATESTART < STARTDATE AND BILLENDDATE >= STARTDATE AND BILLENDDATE <= ENDDATE THEN DATEDIFF(DAY, STARTDATE, BILLENDDATE) + 1  " +
                " ELSE 0 END daysAbroad  " +
                " FROM (SELECT l.GSMNO, l.BILLDATE, DATEADD(MONTH, -1, BILLDATE) BILLDATESTART, DATEADD(DAY, -1, BILLDATE) BILLENDDATE, STARTDATE, ENDDATE " +
                " FROM Lines l LEFT JOIN Travels t ON l.GSMNO = t.GSMNO WHERE l.DAYSABROAD IS NULL) a) b) c ON L.GSMNO = c.GSMNO AND L.BILLDATE = c.BILLDATE " +

                " IF @isLog = 1 " +
                "                                                        BEGIN " +
                "                                                        UPDATE TemporaryVodafoneBillReport " +
                "                                                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, CHAR(13) + CHAR(10) + '--') END FROM TemporaryVodafoneBillReport WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId), " +
                "                                                                         '[' + FORMAT(GETDATE(), 'yyyy-MM-dd HH:mm:ss.fff') + '] ', " +
                "                                                                         'Update cached custom dashboards') " +
                " WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @minImportRowId " +
                "                                                END" +


                " DECLARE @TargetIds TABLE (COMPANYID INT); INSERT INTO @TargetIds SELECT DISTINCT COMPANYID FROM TemporaryVodafoneBillReport WHERE IMPORTSTATUS = 1 AND COSTASFORMAT != 0 AND IMPORTID = @IMPORTID; " +
                " DELETE cache FROM CustomDashboardCache cache JOIN (SELECT cdc.ID FROM CustomDashboardCache cdc JOIN CustomDashboardItem cdi ON cdc.ITEMID = cdi.ID WHERE cdi.URL LIKE '%report/bill%' AND " +
                "    JSON_QUERY(READPERMISSION, '$') = '{}' " +
                "   OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.companies')) " +
                " WHERE value IN (SELECT COMPANYID FROM @TargetIds)) " +
                " OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.sites')) " +
                " WHERE value IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) " +
                " OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.departments')) " +
                " WHERE value IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))) " +
                " OR EXISTS (SELECT 1 FROM OPENJSON(JSON_QUERY(READPERMISSION, '$.users')) " +
                " WHERE value in (SELECT USERID FROM  Users WHERE DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (SELECT COMPANYID FROM @TargetIds))))) tobeDeleted ON tobeDeleted.ID = cache.ID " +
                "  INSERT INTO BatchUpdates (USERID, REQUESTSOURCE, UPDATEQUERYSTRING, REQUESTDATETIME) VALUES (0, 'Billitem type upt/auto vodafone', 'DECLARE @operatorId INT = (SELECT TOP 1 OPERATORID FROM Operator WHERE TYPE = 2 AND NAME = ''Vodafone'') EXEC UpdateBillItems @processType=0, @operatorId=@operatorId;'" +
                " + N' INSERT INTO BillItems(LINEID, LEVEL1, LEVEL3, COSTWOTAX, COST, TARIFFID, ITEMTYPEID, DISCOUNTID, DAYSBILLED, DISCOUNTEDCOST) SELECT DISTINCT L.ID, N''\u0130ND\u0130R\u0130MLER'' AS LEVEL1, " +
                "REPLACE(CONCAT(COALESCE(C.CleanLevel3, HT.Result), N'' \u0130ndirimleri''), ''%'', '''') AS LEVEL3, NULL AS COSTWOTAX, " +
                "SUM(T.DISCOUNTASFORMAT) OVER (PARTITION BY L.ID, BI.ITEMTYPEID,          REPLACE(CONCAT(COALESCE(C.CleanLevel3, HT.Result), N'' \u0130ndirimleri''), ''%'','''')) AS COST, " +
                "NULL, BI.ITEMTYPEID, 0, NULL, 0 FROM TemporaryVodafoneBillReport T JOIN Lines L ON T.GSMNO = L.GSMNO AND T.BILLASFORMAT = L.BILLDATE JOIN BillItems BI ON L.ID = BI.LINEID " +
                "JOIN BillItemTypes BIT ON BI.ITEMTYPEID = BIT.ID OUTER APPLY (     SELECT STRING_AGG(value, '' '') AS CleanLevel3     FROM STRING_SPLIT(TRIM(ISNULL(BIT.LEVEL3,'''')), '' '')     WHERE LEN(value) > 1 ) C " +
                "OUTER APPLY dbo.fn_GetTypeHierarchyText(     BIT.TYPE1,     BIT.TYPE2,     BIT.TYPE3,     '' / '' ) HT OUTER APPLY (     SELECT  CASE             WHEN T.BILLITEM1 IS NULL AND T.BILLITEM2 IS NOT NULL THEN T.BILLITEM2             " +
                "WHEN T.BILLITEM2 IS NULL THEN N''Di\u011fer''             WHEN LTRIM(RTRIM(T.BILLITEM1)) = LTRIM(RTRIM(T.BILLITEM2))                 THEN LTRIM(RTRIM(T.BILLITEM2))             WHEN LTRIM(RTRIM(T.BILLITEM2)) LIKE ''%'' + LTRIM(RTRIM(T.BILLITEM1)) + ''%''                 " +
                "THEN LTRIM(RTRIM(T.BILLITEM2))             ELSE LTRIM(RTRIM(T.BILLITEM1)) + '' / '' + LTRIM(RTRIM(T.BILLITEM2))             END AS ComputedLevel3 ) X WHERE T.IMPORTSTATUS = 1   AND ISNULL(T.DISCOUNTASFORMAT,0) <> 0   AND ISNULL(T.DISCOUNTASFORMAT,0) < " +
                "ISNULL(T.COSTASFORMAT,0)   AND T.IMPORTID = :importId   AND BI.LEVEL3 = X.ComputedLevel3; '  + N' UPDATE Lines SET COST=COSTSUM FROM Lines LEFT JOIN (SELECT L.ID, SUM(COALESCE(BI.COST, 0)) COSTSUM FROM Lines L LEFT JOIN BillItems BI ON BI.LINEID = L.ID WHERE L.ID = BI.LINEID AND L.COST IS NULL GROUP BY L.ID) A ON A.ID = Lines.ID WHERE Lines.COST IS NULL ', GETDATE()) " +
                "  INSERT INTO BatchUpdates (USERID,REQUESTSOURCE,UPDATEQUERYSTRING,REQUESTDATETIME) VALUES(0,'Discount Recalculate','DECLARE @billDate DATE = ''' + CONVERT(VARCHAR, @previousBillDate, 23) + ''' EXEC UpdateDiscountedItems @billDate=@billDate',DATEADD(MINUTE, 1, GETDATE()))" +
                "  SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype " +
                "END" +

                " ELSE " +
                " BEGIN " +
                " SELECT -1 AS TOTAL, -1 AS resulttype " +
                " END "

                ;


        // Placeholders are replaced as text rather than bound, so the id is spliced in with
        // toString(), and a null importId throws NullPointerException here. The replacement also
        // rewrites the :importId inside the text queued in BatchUpdates, which therefore carries
        // the literal id when it runs later.
        queryWithMap = queryWithMap.replace(":importId", importId.toString());

        // :userId appears once, in SET @UPDATERUSERID; updater accounts get 0 and others their own
        // id.
        queryWithMap = queryWithMap.replace(":userId", isClient ? " 0 " : user.getUserId().toString());
        // Logs the final text, which is exactly what runs, since nothing is bound.
        getLogger().debug("QUERY:: " + queryWithMap);

        // The batch fills #validImports with one row per distinct GSM, bill date and company from
        // status 1 rows with non-zero cost, with LINETYPE fixed at 1 and VAT summed per GSM. Work
        // proceeds only if the history row was created within the last 15 minutes and
        // #validImports is not empty. If it was created 10 minutes ago, DATEDIFF(MINUTE, created,
        // now minus 15) is -5, below 0, so the batch proceeds. At 20 minutes the value is 5, and
        // the single row TOTAL -1, resulttype -1 is returned instead.
        return namedParameterJdbcTemplate.query(queryWithMap, new MapSqlParameterSource(), (resultSet, rowNum) -> {
            // Every BillItems row the batch inserts is OUTPUT into @resultTable with resulttype 1.
            // A completed run therefore returns one row whose TOTAL is the number of bill items
            // added. When no items were added it returns no row, because GROUP BY over an empty
            // table yields nothing. Only total and resultType are set on each entity.
            return TemporaryControlVodafoneBillReportEntity.builder()
                    .total(resultSet.getInt("TOTAL"))
                    .resultType(resultSet.getInt("resulttype"))
                    .build();
        });
    }


    /**
     * this method change imported data from TemporaryVodafoneBillReport table to TemporaryVodafoneBillReportArv
     *
     * @param thisImportId
     */
    @Override
    public void arvdelete(Integer thisImportId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("thisImportId", thisImportId);
        // Picks other history rows of type 8 created fewer days ago than the DeleteImportLogsAfter
        // property. With the property at 30, an import created 29 days ago is picked and one
        // created 30 days ago is not. If the property row is missing, the comparison is unknown
        // and nothing is picked. The current import is excluded, so its rows stay in the live
        // table.
        List<Integer> importIds = namedParameterJdbcTemplate.queryForList("SELECT IMPORTID FROM ImportHistory " +
                        "WHERE IMPORTID != :thisImportId AND TYPE = 8 AND DATEDIFF(DAY, CREATEDATETIME, getdate()) < " +
                        "(SELECT CAST(PVALUE AS INT) FROM Properties WHERE PKEY = 'DeleteImportLogsAfter')", param, Integer.class

        );
        // Each import is moved with its own update call; an empty id list does nothing.
        for (Integer importId : importIds) {

            // The copy must come before the delete so the archive receives the rows before they
            // are removed. SELECT * needs the archive to have the same columns in the same order.
            // Running it again for an id already moved finds no live rows and changes nothing.
            String myQuery = "insert into TemporaryVodafoneBillReportArv select * from TemporaryVodafoneBillReport where IMPORTID=:importId " +
                    "DELETE FROM TemporaryVodafoneBillReport WHERE IMPORTID = :importId ";

            // A fresh parameter source per import, so only the current :importId is bound.
            param = new MapSqlParameterSource();
            param.addValue("importId", importId);

            getLogger().debug("QUERY:: {}", myQuery);
            namedParameterJdbcTemplate.update(myQuery, param);

        }
    }

    /**
     * this method checks that no other active import contains the companies of this import
     *
     * @param importBillReportValidatorEntity
     * @param request
     * @return {boolean}
     */
    @Override
    public boolean isAvailable(final ImportVodafoneBillReportValidatorEntity importBillReportValidatorEntity, final ImportOrganizationRequest request) {
        // Names come only from the valid rows, the same source importControlAddData uses for
        // COMPANIES.
        final List<String> companyNames = this.getCompanyListInImportData(importBillReportValidatorEntity.getBillReportEntityList());
        final StringBuilder query = new StringBuilder();

        // The query yields 1 when no other active history row (STATUS NULL) lists, in its
        // comma-separated COMPANIES, the id of a company named in this file. The names are
        // compared case- and accent-insensitively. For example, another open import with COMPANIES
        // '3,7' and this file naming company 7 yields 0. With no names, a fixed literal replaces
        // the OPENJSON subquery so the IN list stays complete.
        query.append(" IF NOT EXISTS(SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') WHERE (STATUS IS NULL) AND IMPORTID != ")
                .append(request.getImportId())
                .append(" AND VALUE IN ( ")
                .append(" SELECT COMPANYID FROM Company WHERE COMPANYNAME  COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( ")
                .append(companyNames.size() > 0 ? "SELECT value FROM OPENJSON(:companyNames)" : "''")
                .append("))) ")
                .append("SELECT 1 ELSE SELECT 0 ");

        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("companyNames", new JSONArray(companyNames).toString());

        getLogger().debug("QUERY:: {}", query);
        // The IF/ELSE always selects exactly one value, which queryForObject requires; true means
        // the import may proceed.
        return namedParameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class) == 1;
    }

    /**
     * this method return list of company name in import data
     *
     * @param TemporaryControlSiteEntities
     * @return {List<String>}
     */
    public List<String> getCompanyListInImportData(final LinkedList<TemporaryControlVodafoneBillReportEntity> TemporaryControlSiteEntities) {
        // Returns one entry per row in list order, duplicates and null names included. A null list
        // throws NullPointerException in the loop.
        final List<String> data = new ArrayList<>();

        for (final TemporaryControlVodafoneBillReportEntity dep : TemporaryControlSiteEntities) {
            data.add(dep.getCompanyName());
        }
        return data;
    }

    /**
     * this method create query of insert fail import for bill reports
     *
     * @param TemporaryControlBillReportEntities
     * @param failMessage
     * @return {StringBuilder}
     */
    public StringBuilder insertFailImportBillReport(final List<TemporaryControlVodafoneBillReportEntity> TemporaryControlBillReportEntities,
                                                    final String failMessage) {

        // SimpleDateFormat is not thread-safe, so this instance is kept local to the call.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final StringBuilder result = new StringBuilder();
        // i counts the rows already emitted, and insertCounter numbers the INSERT statements built
        // so far.
        int i = 0, insertCounter = 0;

        // Rows go out in INSERT statements of at most 900 VALUES tuples. For example, 1900 rows
        // give three statements covering indexes 0–899, 900–1799 and 1800–1899. An empty list
        // leaves the loop unrun and returns an empty builder.
        while (i < TemporaryControlBillReportEntities.size()) {
            insertCounter++;
            final StringBuilder query = new StringBuilder();
            query.append("  INSERT INTO TemporaryVodafoneBillReport (RESULT, IMPORTSTATUS,COMPANYNAME,GSMNO,TYPE,BILLDATE,BILLITEM1,BILLITEM2,COST,COSTASFORMAT,DISCOUNT,DISCOUNTASFORMAT,VAT,VATASFORMAT, " +
                    "BILLASFORMAT,IMPORTID) " +
                    "VALUES  ");

            // j runs over the slice that belongs to batch insertCounter. i rises with it, so the
            // outer loop stops once every row has been written.
            for (int j = (insertCounter - 1) * 900; j < TemporaryControlBillReportEntities.size() && j < 900 * insertCounter; j++) {
                i++;
                final TemporaryControlVodafoneBillReportEntity entity = TemporaryControlBillReportEntities.get(j);
                // failMessage is placed between quotes without escaping, so it must contain no
                // single quote; the callers pass fixed texts. Status 3 marks the row as rejected.
                query.append("('")
                        .append(failMessage)
                        .append("',3,");

                // The values must follow the INSERT column list exactly. Each helper call adds one
                // value and its trailing comma.
                query.append(toNStringLiteral(entity.getCompanyName()));
                query.append(toNStringLiteral(entity.getGsmNo()));
                query.append(toNStringLiteral(entity.getType()));
                query.append(toNStringLiteral(entity.getBillDate()));
                query.append(toNStringLiteral(entity.getBillItem1()));
                query.append(toNStringLiteral(entity.getBillItem2()));
                query.append(toNStringLiteral(entity.getCost()));
                // Numeric formatted values are appended in their string form without quotes; null
                // becomes NULL.
                query.append(entity.getCostAsFormat() == null ? " NULL, " : entity.getCostAsFormat() + ",");
                query.append(toNStringLiteral(entity.getDiscount()));
                query.append(entity.getDiscountAsFormat() == null ? " NULL, " : entity.getDiscountAsFormat() + ",");
                query.append(toNStringLiteral(entity.getVat()));
                query.append(entity.getVatAsFormat() == null ? " NULL, " : entity.getVatAsFormat() + ",");
                // Dates are written as N'yyyy-MM-dd HH:mm:ss' text for the BILLASFORMAT column.
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");
                // @IMPORTID must already be declared and set in the enclosing batch, as
                // importControlAddData does before appending these statements.
                query.append("@IMPORTID")
                        .append("),");
            }

            // Each tuple ends with "),", so dropping the last character leaves ")" and a complete
            // statement.
            query.setLength(query.length() - 1);

            // Statements are simply concatenated; the leading spaces before INSERT keep them apart
            // in the batch.
            result.append(query);
        }
        return result;
    }

    /**
     * this method create query of insert success import for bill report
     *
     * @param TemporaryControlBillReportEntities
     * @return {StringBuilder}
     */
    public StringBuilder insertSuccessImportBillReports(final List<TemporaryControlVodafoneBillReportEntity> TemporaryControlBillReportEntities) {

        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final StringBuilder result = new StringBuilder();
        int i = 0, insertCounter = 0;

        // Uses the same 900-row batching as insertFailImportBillReport, here with i advanced in
        // the for header.
        while (i < TemporaryControlBillReportEntities.size()) {

            insertCounter++;
            final StringBuilder query = new StringBuilder();
            // RESULT and IMPORTSTATUS are left out, so these rows stay unclassified until
            // importControlValidate processes them.
            query.append("  INSERT INTO TemporaryVodafoneBillReport (COMPANYNAME,GSMNO,TYPE,BILLDATE,BILLITEM1,BILLITEM2,COST,COSTASFORMAT,DISCOUNT,DISCOUNTASFORMAT,VAT,VATASFORMAT,BILLASFORMAT,IMPORTID) " +
                    "VALUES  ");

            for (int j = (insertCounter - 1) * 900; j < TemporaryControlBillReportEntities.size() && j < 900 * insertCounter; j++, i++) {
                final TemporaryControlVodafoneBillReportEntity entity = TemporaryControlBillReportEntities.get(j);
                query.append("(");

                query.append(toNStringLiteral(entity.getCompanyName()));
                query.append(toNStringLiteral(entity.getGsmNo()));
                query.append(toNStringLiteral(entity.getType()));
                query.append(toNStringLiteral(entity.getBillDate()));
                query.append(toNStringLiteral(entity.getBillItem1()));
                query.append(toNStringLiteral(entity.getBillItem2()));
                query.append(toNStringLiteral(entity.getCost()));
                //costAsFormat
                query.append(entity.getCostAsFormat() == null ? " NULL, " : entity.getCostAsFormat() + ",");
                query.append(toNStringLiteral(entity.getDiscount()));
                query.append(entity.getDiscountAsFormat() == null ? " NULL, " : entity.getDiscountAsFormat() + ",");
                query.append(toNStringLiteral(entity.getVat()));
                query.append(entity.getVatAsFormat() == null ? " NULL, " : entity.getVatAsFormat() + ",");
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");
                query.append("@IMPORTID")
                        .append("),");
            }
            // Removes the trailing comma after the last tuple of this statement.
            query.setLength(query.length() - 1);

            result.append(query);
        }
        return result;
    }

    /**
     * writes the value as a unicode string literal followed by a comma, or NULL when it is missing
     *
     * @param value
     * @return {String}
     */
    private static String toNStringLiteral(final String value) {
        // Doubling each quote keeps the value inside the literal, so it's becomes N'it''s',. The N
        // prefix keeps the text Unicode, and the trailing comma lets callers chain values.
        return value == null ? " NULL, " : "N'" + value.replace("'", "''") + "',";
    }

}
