/*
 * Stages the rows of an uploaded usage report in a temporary SQL Server table, checks them there
 * with T-SQL, and then copies the accepted usage figures onto existing Lines records.
 * importControlAddData stamps the import's ImportHistory row and inserts every parsed row in one
 * batch. Rows that failed a field check go in already marked IMPORTSTATUS 3 with a reason; the
 * rest go in unmarked. importControlValidate runs next and classifies the unmarked rows, marking
 * each either 3 with a RESULT text or 1 'eligible to insert.', and writes counters back to
 * ImportHistory. getControlResult, isLinesMissing and the two list readers report that outcome,
 * and save then updates Lines from status 1 rows. The ImportHistory row keyed by IMPORTID is the
 * state all steps share, and a user name containing "(Organization Updater)" switches between the
 * client's job and source ids and the user's own id.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneUsageReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneUsageReportEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.importHistory.ImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportVodafoneUsageReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.math.BigDecimal;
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
 * Spring picks this class up as a repository bean, and both collaborators arrive through the
 * single constructor.
 */
@Repository
public class ImportVodafoneUsageReportRepository implements IImportVodafoneUsageReportRepository, LoggerSupport {

    //region CONSTRUCTOR
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private ImportHistoryRepository importHistoryRepository;

    public ImportVodafoneUsageReportRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            final ImportHistoryRepository importHistoryRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }

    //endregion

    //region METHOD
    @Override
    public List<TemporaryControlVodafoneUsageReportEntity> getListByImportId(Integer importId) {
        // Reads one import's rows from both the archive table and the live staging table, because
        // arvdelete moves staged rows into the archive. UNION also drops rows that are identical
        // in every column across the two tables. Sorting IMPORTSTATUS descending lists status 3
        // (invalid) before status 1 (eligible), and SQL Server puts rows with a NULL status, which
        // are not yet classified, last.
        String myQuery = "SELECT * FROM (SELECT * FROM TemporaryVodafoneUsageReportArv WHERE IMPORTID = :importId " +
                "UNION SELECT * FROM TemporaryVodafoneUsageReport WHERE IMPORTID = :importId) imports ORDER BY IMPORTSTATUS DESC ";

        // The one named value serves both :importId occurrences in the query.
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + myQuery);

        // Only the raw text columns and RESULT are mapped, so the entities carry each value as it
        // was uploaded, without the numeric *ASFORMAT columns, the IDs or the status.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> TemporaryControlVodafoneUsageReportEntity.builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .billDate(resultSet.getString("BILLDATE"))
                .internalVoice(resultSet.getString("INTERNALVOICE"))
                .inNetworkVoice(resultSet.getString("INNETWORKVOICE"))
                .crossNetworkVoice(resultSet.getString("CROSSNETWORKVOICE"))
                .fixedVoice(resultSet.getString("FIXEDVOICE"))
                .roamingOutgoing(resultSet.getString("ROAMINGOUTGOING"))
                .roamingIncoming(resultSet.getString("ROAMINGINCOMING"))
                .internationalVoice(resultSet.getString("INTERNATIONALVOICE"))

                .inNetworkSms(resultSet.getString("INNETWORKSMS"))
                .crossNetworkSms(resultSet.getString("CROSSNETWORKSMS"))
                .fixedSms(resultSet.getString("FIXEDSMS"))
                .roamingSms(resultSet.getString("ROAMINGSMS"))
                .internationalSms(resultSet.getString("INTERNATIONALSMS"))

                .domesticInternet(resultSet.getString("DOMESTICINTERNET"))
                .roamingInternet(resultSet.getString("ROAMINGINTERNET"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    @Override
    public List<TemporaryControlVodafoneUsageReportEntity> getErroneousListByImportId(Integer importId, Integer top) {
        // Uses the same union as getListByImportId, limited to status 3 rows and optionally
        // capped: a top of 100 yields SELECT TOP 100 * FROM (...), while a null top leaves the row
        // count unlimited.
        StringBuilder query = new StringBuilder("SELECT ");

        if (Objects.nonNull(top)) {
            query.append("TOP ").append(top);
        }

        // The leading space keeps TOP n apart from *; without top the text is just SELECT  * FROM.
        query.append(" * FROM ( ")
                .append("SELECT * FROM TemporaryVodafoneUsageReportArv WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ")
                .append("UNION SELECT * FROM TemporaryVodafoneUsageReport WHERE IMPORTID = :importId AND IMPORTSTATUS = 3) imports ");

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);

        getLogger().debug("QUERY:: " + query);

        // Maps the same columns as getListByImportId, so both lists have the same shape.
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, rowNum) -> TemporaryControlVodafoneUsageReportEntity.builder()
                .companyName(resultSet.getString("COMPANYNAME"))
                .gsmNo(resultSet.getString("GSMNO"))
                .billDate(resultSet.getString("BILLDATE"))
                .internalVoice(resultSet.getString("INTERNALVOICE"))
                .inNetworkVoice(resultSet.getString("INNETWORKVOICE"))
                .crossNetworkVoice(resultSet.getString("CROSSNETWORKVOICE"))
                .fixedVoice(resultSet.getString("FIXEDVOICE"))
                .roamingOutgoing(resultSet.getString("ROAMINGOUTGOING"))
                .roamingIncoming(resultSet.getString("ROAMINGINCOMING"))
                .internationalVoice(resultSet.getString("INTERNATIONALVOICE"))

                .inNetworkSms(resultSet.getString("INNETWORKSMS"))
                .crossNetworkSms(resultSet.getString("CROSSNETWORKSMS"))
                .fixedSms(resultSet.getString("FIXEDSMS"))
                .roamingSms(resultSet.getString("ROAMINGSMS"))
                .internationalSms(resultSet.getString("INTERNATIONALSMS"))

                .domesticInternet(resultSet.getString("DOMESTICINTERNET"))
                .roamingInternet(resultSet.getString("ROAMINGINTERNET"))
                .result(resultSet.getString("RESULT"))
                .build());
    }

    /**
     * Runs one T-SQL batch that classifies the import's staged rows; most steps touch only rows
     * whose IMPORTSTATUS is still NULL, so rows that importControlAddData already marked 3 keep
     * their reason. The batch first builds #validCompanyList. It holds every company with STATUS 1
     * when the job's client has no VALIDCOMPANIES or there is no job. Otherwise it holds only the
     * companies whose ids appear in that comma-separated list. NORMNAME is the full name with
     * spaces and dots removed under an accent- and case-insensitive collation, so 'Acme Co.' and
     * 'ACME CO' both compare equal to AcmeCo.
     */
    @Override
    public void importControlValidate(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        // Only a client run binds a job id; with a null @JOBID the VALIDCOMPANIES lookup finds no
        // row, and the full list of active companies is used.
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        //noinspection SpellCheckingInspection
        String myQuery = " DECLARE @process_type bigint, @IMPORTID bigint, @JOBID bigint  " +
                " set @process_type = :processType " +
                " set @IMPORTID = :importId " +
                " set @JOBID = :jobid " +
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
                " DROP TABLE IF EXISTS #nameToCompany " +
                " SELECT DISTINCT n.COMPANYNAME, vcl.ID " +
                " INTO #nameToCompany " +
                " FROM (SELECT DISTINCT COMPANYNAME " +
                "       FROM TemporaryVodafoneUsageReport WITH (NOLOCK) " +
                "       WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) n " +
                "          JOIN #validCompanyList vcl " +
                "               ON (n.COMPANYNAME COLLATE Latin1_General_CI_AI = vcl.COMPANYNAME OR " +
                "                   REPLACE(REPLACE(n.COMPANYNAME, ' ', ''), '.', '') COLLATE Latin1_General_CI_AI = vcl.NORMNAME) " +

                " UPDATE d " +
                " SET COMPANYID = m.ID " +
                " FROM TemporaryVodafoneUsageReport d " +
                "          JOIN #nameToCompany m ON m.COMPANYNAME = d.COMPANYNAME " +
                " WHERE d.IMPORTID = @IMPORTID " +
                "   AND d.IMPORTSTATUS IS NULL " +
                " OPTION (RECOMPILE) " +

                " UPDATE d SET  " +
                " IMPORTSTATUS = 3, " +
                " RESULT = 'invalid company' " +
                " FROM  " +
                " TemporaryVodafoneUsageReport d " +
                " JOIN ( " +
                " SELECT * FROM TemporaryVodafoneUsageReport tbr WITH (NOLOCK) where IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +
                " AND COMPANYID IS NULL " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
                " UPDATE d SET " +
                " IMPORTSTATUS = 3, " +
                " RESULT = 'redundant in the file' " +
                " FROM  " +
                " TemporaryVodafoneUsageReport d " +
                " JOIN ( " +
                " SELECT  " +
                " * " +
                " FROM  " +
                " ( " +
                " SELECT  " +
                " *, " +
                " DENSE_RANK() OVER ( PARTITION BY COMPANYNAME, GSMNO, BILLDATE,INTERNALVOICE,INNETWORKVOICE,CROSSNETWORKVOICE, " +
                "                     FIXEDVOICE,ROAMINGOUTGOING,ROAMINGINCOMING,INTERNATIONALVOICE,INNETWORKSMS,CROSSNETWORKSMS, " +
                "                     FIXEDSMS,ROAMINGSMS,INTERNATIONALSMS,DOMESTICINTERNET,ROAMINGINTERNET ORDER BY IMPORTROWID) AS SAMECOUNTER " +
                " FROM TemporaryVodafoneUsageReport WITH (NOLOCK) " +
                " WHERE  " +
                " IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +
                " ) A " +
                " WHERE  " +
                " SAMECOUNTER > 1 " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +
                "  " +
                " UPDATE T SET " +
                "    T.IMPORTSTATUS = 3, " +
                "    T.RESULT = 'invalid GSMNO' " +
                " FROM TemporaryVodafoneUsageReport T WHERE T.IMPORTID = @IMPORTID AND GSMNO IS NULL " +
                " " +
                " UPDATE T SET " +
                "    T.IMPORTSTATUS = 3, " +
                "    T.RESULT = 'incorrect bill date' " +
                " FROM TemporaryVodafoneUsageReport T WHERE T.IMPORTID = @IMPORTID " +
                "AND (LEN(T.BILLDATE) <> 6 " +
                "   OR TRY_CAST(T.BILLDATE AS INT) IS NULL " +
                "   OR TRY_CAST(LEFT(T.BILLDATE, 4) AS INT) < 1900 " +
                "   OR TRY_CAST(RIGHT(T.BILLDATE, 2) AS INT) NOT BETWEEN 1 AND 12) OPTION (RECOMPILE); " +
                " " +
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
                "        ) " +
                " FROM TemporaryVodafoneUsageReport T " +
                "          JOIN Company C ON C.COMPANYID = T.COMPANYID " +
                "          CROSS APPLY ( SELECT TRY_CAST(LEFT(T.BILLDATE, 4) AS INT)  AS YearVal, TRY_CAST(RIGHT(T.BILLDATE, 2) AS INT) AS MonthVal ) Y " +
                "WHERE LEN(T.BILLDATE) = 6 " +
                "  AND TRY_CAST(T.BILLDATE AS INT) IS NOT NULL " +
                "  AND Y.YearVal >= 1900 " +
                "  AND Y.MonthVal BETWEEN 1 AND 12 " +
                "  AND T.IMPORTSTATUS IS NULL " +
                "  AND T.IMPORTID = @IMPORTID OPTION (RECOMPILE); " +

                " UPDATE d SET " +
                " IMPORTSTATUS = 3, " +
                " RESULT = 'missing line' " +
                " FROM " +
                " TemporaryVodafoneUsageReport d " +
                " JOIN ( " +
                " SELECT tbr.* FROM TemporaryVodafoneUsageReport tbr WITH (NOLOCK) " +
                " LEFT JOIN Lines l WITH (NOLOCK) " +
                " ON tbr.BILLASFORMAT = l.BILLDATE AND tbr.GSMNO = l.GSMNO where IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL AND l.ID IS NULL " +
                " ) C ON C.IMPORTROWID = d.IMPORTROWID OPTION (RECOMPILE) " +
                " " +
                " UPDATE TemporaryVodafoneUsageReport SET IMPORTSTATUS = 1, RESULT = 'eligible to insert.' WHERE IMPORTID = @IMPORTID " +
                " AND IMPORTSTATUS IS NULL " +
                " IF EXISTS(SELECT * FROM TemporaryVodafoneUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND COMPANYID IS NOT NULL) " +
                "    BEGIN " +
                "        DECLARE @companyName nvarchar(max) = (SELECT TOP 1 COMPANYNAME FROM Company WITH (NOLOCK) WHERE COMPANYID IN (SELECT TOP 1 COMPANYID FROM TemporaryVodafoneUsageReport d WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL)) " +
                "        DECLARE @fileName nvarchar(max) = (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = @IMPORTID) " +
                "        UPDATE ImportHistory SET COMPANIES = (SELECT STRING_AGG(COMPANYID, ',') FROM (SELECT DISTINCT COMPANYID FROM TemporaryVodafoneUsageReport WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS= 1 AND COMPANYID IS NOT NULL) d) WHERE IMPORTID = @IMPORTID " +
                " " +
                "         if (@fileName is not null and @fileName != '' and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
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
                "    INCOMINGROWCOUNT = c.INCOMINGROWCOUNT FROM ImportHistory ih " +
                "     CROSS APPLY (SELECT " +
                "         SUM(CASE WHEN RESULT = 'eligible to insert.' THEN 1 ELSE 0 END) AS INSERTEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to update.' THEN 1 ELSE 0 END) AS UPDATEDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT = 'eligible to delete.' THEN 1 ELSE 0 END) AS DELETEDROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 THEN 1 ELSE 0 END) AS EXISTINGROWCOUNT, " +
                "         SUM(CASE WHEN IMPORTSTATUS = 3 THEN 1 ELSE 0 END) AS INVALIDROWCOUNT, " +
                "         SUM(CASE WHEN RESULT != 'eligible to delete.' THEN 1 ELSE 0 END) AS INCOMINGROWCOUNT " +
                "       FROM TemporaryVodafoneUsageReport WITH (NOLOCK) " +
                "       WHERE IMPORTID = @IMPORTID) c WHERE ih.IMPORTID = @IMPORTID OPTION (RECOMPILE) " +

                " DROP TABLE IF EXISTS #validCompanyList " +
                " DROP TABLE IF EXISTS #nameToCompany ";


        // If no row of the import has a COMPANYNAME, the script fills one in on every row not
        // marked 3. It takes up to 50 of their GSM numbers and counts, per company, the Lines
        // records of those numbers billed in the last two months. It then uses the name of the
        // company with the highest count. Next, the names of unclassified rows are matched to
        // #validCompanyList by exact name or by normalized full name, and COMPANYID is set through
        // #nameToCompany.
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Rows still without a COMPANYID become status 3 'invalid company'. Duplicates come next:
        // DENSE_RANK over all data columns, ordered by IMPORTROWID, gives the first copy rank 1.
        // So of three identical rows with ids 10, 11 and 12, rows 11 and 12 get 'redundant in the
        // file' and row 10 stays unclassified.
        param.addValue("processType", request.getProgressType());
        // The 'invalid GSMNO' and 'incorrect bill date' updates do not filter on IMPORTSTATUS, so
        // they also overwrite the RESULT of rows that are already invalid. A bill date passes only
        // as six digits in yyyyMM form, with a year of at least 1900 and a month from 1 to 12:
        // 202403 passes, 2024-3 fails on length and 202413 fails on month.
        param.addValue("importId", request.getImportId());
        // BILLASFORMAT is built only for still-unclassified rows that have a COMPANYID. It is the
        // date in that year and month on the company's VFONEBILLDAY (1 when NULL), clamped to the
        // month's last day. For example, 202402 with bill day 31 becomes 2024-02-29, and 202404
        // with no bill day becomes 2024-04-01.
        param.addValue("jobid", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        // A still-unclassified row becomes 'missing line' when no Lines record has its GSMNO with
        // a BILLDATE equal to its BILLASFORMAT. Every row left after that is marked 1, 'eligible
        // to insert.', which is the status that save reads.
        getLogger().debug("QUERY:: " + myQuery);
        // When eligible rows with a company exist, ImportHistory.COMPANIES becomes their distinct
        // company ids joined by commas, which isAvailable reads later. A non-empty file name is
        // prefixed as 'Company | file' unless it already contains that company's name. The counter
        // columns are then recomputed from RESULT and IMPORTSTATUS over all the import's rows, and
        // the whole script runs in this one call.
        namedParameterJdbcTemplate.update(myQuery, param);
    }

    @Override
    public void importControlAddData(List<String> header, ImportVodafoneUsageReportValidatorEntity importUsageReportValidatorEntity, ImportOrganizationRequest request, Integer indexColumn) {
        User user = ContextManager.get().getUser();
        // A client run is recognized by the marker in the user name; it stores USERID 0 and the
        // client's source id instead of the user's id.
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        MapSqlParameterSource param = new MapSqlParameterSource();

        //invalid list
        List<TemporaryControlVodafoneUsageReportEntity> incorrectGsmNoList = importUsageReportValidatorEntity.getIncorrectGsmNoList();
        importUsageReportValidatorEntity.getIncorrectUpdateDateList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectInternalVoiceList = importUsageReportValidatorEntity.getIncorrectInternalVoiceList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectInNetworkVoiceList = importUsageReportValidatorEntity.getIncorrectInNetworkVoiceList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectCrossNetworkVoiceList = importUsageReportValidatorEntity.getIncorrectCrossNetworkVoiceList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectFixedVoiceList = importUsageReportValidatorEntity.getIncorrectFixedVoiceList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingOutgoingList = importUsageReportValidatorEntity.getIncorrectRoamingOutgoingList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingIncomingList = importUsageReportValidatorEntity.getIncorrectRoamingIncomingList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectInternationalVoiceList = importUsageReportValidatorEntity.getIncorrectInternationalVoiceList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectInNetworkSmsList = importUsageReportValidatorEntity.getIncorrectInNetworkSmsList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectCrossNetworkSmsList = importUsageReportValidatorEntity.getIncorrectCrossNetworkSmsList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectFixedSmsList = importUsageReportValidatorEntity.getIncorrectFixedSmsList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingSmsList = importUsageReportValidatorEntity.getIncorrectRoamingSmsList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectInternationalSmsList = importUsageReportValidatorEntity.getIncorrectInternationalSmsList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectDomesticInternetList = importUsageReportValidatorEntity.getIncorrectDomesticInternetList();
        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingInternetList = importUsageReportValidatorEntity.getIncorrectRoamingInternetList();

        List<String> companyNames = new ArrayList<>();

        // Parsing the column JSON here makes a malformed value fail with JSONException before
        // anything is sent. The stored HEADERS text is the JSONObject's own serialization, bound
        // below as the :headerJson parameter.
        JSONObject headerJson = new JSONObject(request.getColumnJson());

        StringBuilder query = new StringBuilder();

        // Progress type and index column are written into the batch as literals; a null index
        // appends the text null, which T-SQL reads as NULL.
        query.append(" DECLARE @personnel_id bigint DECLARE @process_type bigint DECLARE @INDEXCOLUMN int ").append(" set @process_type =  ").append(request.getProgressType()).append(" set @INDEXCOLUMN =  ").append(indexColumn);

        // This BEGIN is closed by the END appended after all inserts, so the whole batch reads as
        // one block.
        query.append(" BEGIN ");
        query.append(" DECLARE @errorCount int =0, @IMPORTID bigint ");
        // Updates the existing ImportHistory row rather than inserting one, so a row for this
        // IMPORTID must already exist. TYPE 9 is the same value addColumnCheck and arvdelete use
        // for this kind of import, and ISAVAIBLENOW is reset to 0.
        query.append(" UPDATE ImportHistory SET USERID = ").append(isClient ? "0" : user.getUserId()).append(",AUTOUPDATESOURCEID = ").append(isClient ? ClientInfo.getClientInfo().getSourceId() : "NULL").append(", CREATEDATETIME=GETDATE(),HEADERS = ").append(":headerJson").append(",  TYPE = 9, MOD =  ").append(request.getProgressType()).append(" , ISAVAIBLENOW = 0,").append(" INDEXCOLUMN=@INDEXCOLUMN ").append(" ,COMPANIES = ").append(" (SELECT STRING_AGG (COMPANYID, ',') AS Company FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( ").append(!companyNames.isEmpty() ? ReportUtility.separatedCommaValueInListStringWithQuates(companyNames) : "''").append(")) WHERE IMPORTID = ").append(request.getImportId());
        // Must come before the inserts, since every generated VALUES row ends with @IMPORTID.
        query.append(" SET @IMPORTID = ").append(request.getImportId()).append(" ");

        // Parsed rows go in without RESULT or IMPORTSTATUS, leaving both NULL, which
        // importControlValidate treats as not yet classified.
        if (!CollectionUtils.isEmpty(importUsageReportValidatorEntity.getUsageReportEntityList())) {
            query.append(insertSuccessImportUsageReports(importUsageReportValidatorEntity.getUsageReportEntityList()));
        }

        // Each failing list becomes rows with IMPORTSTATUS 3 and its message in RESULT. An entity
        // that sits in more than one list is inserted once per list.
        if (!CollectionUtils.isEmpty(incorrectGsmNoList)) {
            query.append(insertFailImportUsageReport(incorrectGsmNoList, "incorrect gsm no"));
        }

        if (!CollectionUtils.isEmpty(incorrectInternalVoiceList)) {
            query.append(insertFailImportUsageReport(incorrectInternalVoiceList, "incorrect internal voice"));
        }

        if (!CollectionUtils.isEmpty(incorrectInNetworkVoiceList)) {
            query.append(insertFailImportUsageReport(incorrectInNetworkVoiceList, "incorrect in network voice"));
        }

        if (!CollectionUtils.isEmpty(incorrectCrossNetworkVoiceList)) {
            query.append(insertFailImportUsageReport(incorrectCrossNetworkVoiceList, "incorrect cross network voice"));
        }

        if (!CollectionUtils.isEmpty(incorrectFixedVoiceList)) {
            query.append(insertFailImportUsageReport(incorrectFixedVoiceList, "incorrect fixed voice"));
        }

        if (!CollectionUtils.isEmpty(incorrectRoamingOutgoingList)) {
            query.append(insertFailImportUsageReport(incorrectRoamingOutgoingList, "incorrect roaming outgoing"));
        }

        if (!CollectionUtils.isEmpty(incorrectRoamingIncomingList)) {
            query.append(insertFailImportUsageReport(incorrectRoamingIncomingList, "incorrect roaming incoming"));
        }

        if (!CollectionUtils.isEmpty(incorrectInternationalVoiceList)) {
            query.append(insertFailImportUsageReport(incorrectInternationalVoiceList, "incorrect international voice"));
        }

        if (!CollectionUtils.isEmpty(incorrectInNetworkSmsList)) {
            query.append(insertFailImportUsageReport(incorrectInNetworkSmsList, "incorrect in network sms"));
        }

        if (!CollectionUtils.isEmpty(incorrectCrossNetworkSmsList)) {
            query.append(insertFailImportUsageReport(incorrectCrossNetworkSmsList, "incorrect cross network sms"));
        }

        if (!CollectionUtils.isEmpty(incorrectFixedSmsList)) {
            query.append(insertFailImportUsageReport(incorrectFixedSmsList, "incorrect fixed sms"));
        }

        if (!CollectionUtils.isEmpty(incorrectRoamingSmsList)) {
            query.append(insertFailImportUsageReport(incorrectRoamingSmsList, "incorrect roaming sms"));
        }

        if (!CollectionUtils.isEmpty(incorrectInternationalSmsList)) {
            query.append(insertFailImportUsageReport(incorrectInternationalSmsList, "incorrect international sms"));
        }

        if (!CollectionUtils.isEmpty(incorrectDomesticInternetList)) {
            query.append(insertFailImportUsageReport(incorrectDomesticInternetList, "incorrect domestic internet"));
        }

        if (!CollectionUtils.isEmpty(incorrectRoamingInternetList)) {
            query.append(insertFailImportUsageReport(incorrectRoamingInternetList, "incorrect roaming internet"));
        }

        // This is the only bound parameter; every other value in the batch is written into the
        // text.
        param.addValue("headerJson", headerJson.toString());

        query.append(" END ");

        // Logged at trace rather than debug, since the text grows with the number of rows.
        getLogger().trace("QUERY:: " + query);
        getLogger().debug("Start to insert data usage report");
        // The ImportHistory update and all the inserts reach the database in this one call.
        namedParameterJdbcTemplate.update(query.toString(), param);
        getLogger().debug("End to insert data usage report");
    }

    /**
     * Returns one row of counters for the import, read from the staging rows after
     * importControlValidate. The valid-company set is rebuilt here as a table variable, in the
     * same way as in importControlValidate but without the normalized name, because here it is
     * only matched by company id.
     */
    @Override
    public List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        // As in importControlValidate, only a client run binds a job id, and without one every
        // company with STATUS 1 counts as valid.
        boolean isClient = user.getUserName().contains("(Organization Updater)");

        // ERRORTOTAL counts invalid rows other than duplicates within the file, and LINEMISMATCH
        // counts 'missing line' rows. COMPANYMISMATCH counts eligible rows whose GSM number equals
        // a Telnumbers area code followed by its number (area code 12 and number 3456 give
        // 123456). It counts only entries whose TYPE is neither -1 nor 3 and whose company is
        // outside the valid set.
        String myQuery = "DECLARE @IMPORTID BIGINT," +
                "@JOBID bigint set @IMPORTID = :importId " +
                "set @JOBID = :jobId " +

                " DECLARE @validCompanyList TABLE (ID BIGINT," +
                "COMPANYNAME NVARCHAR(500), " +
                "COMPANYFULLNAME NVARCHAR(500)) " +

                " IF (SELECT top 1 auc.VALIDCOMPANIES " +
                "FROM AutoUpdaterJobs auj " +
                "JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID " +
                "WHERE auj.ID = @JOBID) IS NULL " +
                "BEGIN " +
                " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                " (SELECT COMPANYID,COMPANYNAME,COMPANYFULLNAME FROM Company where STATUS = 1) " +
                "END ELSE " +
                "BEGIN " +
                " INSERT INTO @validCompanyList (ID,COMPANYNAME,COMPANYFULLNAME) " +
                " (SELECT c.COMPANYID,c.COMPANYNAME,c.COMPANYFULLNAME FROM Company c JOIN ( " +

                " SELECT DISTINCT value FROM   " +
                " STRING_SPLIT( " +
                " ( " +
                " SELECT TOP 1 abc = STUFF( " +
                " ( SELECT top 1 ','+ auc.VALIDCOMPANIES FROM " +
                "AutoUpdaterJobs auj JOIN AutoUpdaterClients auc ON auj.CLIENTID = auc.ID WHERE auj.ID = @JOBID " +
                " FOR XML PATH ('') " +
                "  ), 1, 1,  '' ) " +
                "FROM   AutoUpdaterClients " +
                " ),  ','  " +
                " ) " +
                ") A ON A.value = c.COMPANYID) " +
                "END " +


                "SELECT (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT != 'redundant in the file') AS ERRORTOTAL, " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to insert.') AS INSERTEDTOTAL, " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to update.') AS UPDATEDTOTAL, " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to delete.') AS DELETEDTOTAL, " +
                "  " +
                " (SELECT COUNT(ROWCOUNTER) from ( " +
                " SELECT *, DENSE_RANK() OVER (PARTITION BY COMPANYNAME,GSMNO,USAGETYPE,BILLDATE,USAGEAMOUNT ORDER BY IMPORTROWID)  " +
                " AS ROWCOUNTER " +
                " FROM TemporaryVodafoneUsageReport WHERE IMPORTID = @IMPORTID " +
                ")A WHERE ROWCOUNTER =2 " +
                " ) AS REDUNDANTINTHEFILETOTAL,  " +
                " (SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not eligible to update.') AS ALREADYEXISTSINLINE,  " +
                " (SELECT TOP 1  COUNT(*) " +
                "FROM  " +
                "TemporaryVodafoneUsageReport tbr " +
                "JOIN Telnumbers T on tbr.GSMNO = CAST(T.AREACODE AS nvarchar(30))+ CAST(T.TELNO AS nvarchar(30))" +
                "       LEFT JOIN @validCompanyList vcl ON T.COMPANYID = vcl.ID " +
                "     WHERE  T.TYPE != -1  and T.TYPE != 3  " +
                "  AND vcl.ID IS NULL AND IMPORTID = @IMPORTID AND IMPORTSTATUS = 1) AS COMPANYMISMATCH, " +
                " ( SELECT TOP 1 COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'missing line') AS LINEMISMATCH " +
                " ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", request.getImportId());
        param.addValue("jobId", isClient ? ClientInfo.getClientInfo().getJobId() : null);

        getLogger().debug("QUERY:: " + myQuery);
        // getInt returns 0 for SQL NULL, so each column is checked with getObject first to keep
        // NULL as a null Integer; only these seven counters are mapped.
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


    @Override
    public void delete(Integer importId) {
        // Deleting an import only sets ImportHistory.STATUS to 1, and the staged rows stay in
        // place. Because isAvailable considers only imports whose STATUS is NULL, a deleted import
        // stops blocking its companies.
        String query = " UPDATE ImportHistory SET STATUS = 1 WHERE IMPORTID = :importId ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);

        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Records the column mapping of an upload in ColumnMatch with TYPE 9. The row holds the acting
     * user (0 when the context has none), the company of that user's default site, the mapping
     * JSON, a checksum of the file's column names and the client's source id when present.
     */
    @Override
    public void addColumnCheck(ImportOrganizationRequest request) {
        User user = ContextManager.get().getUser();
        // ClientInfo may give null outside a client run, in which case the source id binds as
        // NULL.
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();

        MapSqlParameterSource param = new MapSqlParameterSource();

        // The trailing UPDATE has no WHERE clause, so it strips the '·' character from MATCHJSON
        // in every ColumnMatch row, not only in the one just inserted.
        String query = "  INSERT ColumnMatch (TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)" +
                "VALUES(9,GETDATE(),GETDATE()," +
                ":userId" +
                ",(SELECT COMPANYID FROM Sites s JOIN Users u " +
                " on u.DEFAULTSITEID = s.SITEID " +
                "where u.USERID = " +
                ":userId" +
                ")," +
                " :matchJson, CHECKSUM(:checksumString)," +
                ":auto" +
                ") " +

                " UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '·', '') ";

        param.addValue("userId", user != null ? user.getUserId() : 0);
        param.addValue("matchJson", request.getColumnJson());
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getSourceId() : null);

        JSONObject headers = new JSONObject(request.getColumnJson());
        List<String> header = new ArrayList<>();
        // getJSONArray throws JSONException when file_column is missing or is not an array, before
        // any SQL runs.
        JSONArray arr = headers.getJSONArray("file_column");

        int i = 0;
        for (i = 0; i < arr.length(); i++) {
            header.add(arr.getString(i));
        }
        // Sorting makes the checksum independent of column order: files headed b,a and a,b both
        // produce the list a,b.
        Collections.sort(header);
        // Spring expands a List parameter into one placeholder per element, so two columns give
        // CHECKSUM(?, ?), which hashes the names together.
        param.addValue("checksumString", header);

        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    @Override
    public Integer isLinesMissing(Integer importId) {

        // Returns 1 only when the import has invalid rows and every one of them is a 'missing
        // line' row. An INVALIDROWCOUNT of 5 with 5 such rows gives 1, 5 with 3 gives 0, and 0
        // gives 0. The result depends on INVALIDROWCOUNT written by importControlValidate; without
        // an ImportHistory row the comparisons are not true, and 0 is returned.
        String query = " IF (SELECT COUNT(*) FROM TemporaryVodafoneUsageReport where IMPORTID = :importId AND IMPORTSTATUS = 3 and RESULT = 'missing line') = (SELECT INVALIDROWCOUNT FROM ImportHistory WHERE IMPORTID = :importId) " +
                "AND (SELECT INVALIDROWCOUNT FROM ImportHistory WHERE IMPORTID = :importId) != 0 " +
                "BEGIN  SELECT 1 END ELSE BEGIN SELECT  0 END ";

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("importId", importId);
        // The IF/ELSE always selects exactly one value, so queryForObject receives a single row.
        return namedParameterJdbcTemplate.queryForObject(query, map, Integer.class);
    }

    @Override
    public List<TemporaryControlVodafoneUsageReportEntity> save(Integer importId) {
        User user = ContextManager.get().getUser();

        boolean isClient = user.getUserName().contains("(Organization Updater)");

        // The update runs only when the import was created less than 15 minutes ago and has status
        // 1 rows. DATEDIFF from CREATEDATETIME to now minus 15 minutes is negative just then. An
        // import created at 10:00 and saved at 10:10 gives -5 and proceeds, while saving at 10:20
        // gives 5 and yields one row with TOTAL -1 and resulttype -1. Otherwise each Lines record
        // matching a status 1 row on GSMNO and on BILLDATE equal to BILLASFORMAT takes the
        // fourteen numeric *ASFORMAT values.
        String queryWithMap = " DECLARE @IMPORTROWID BIGINT, " +
                " @IMPORTID BIGINT, " +
                " @COMPANYID BIGINT, " +
                " @GSMNO NVARCHAR(40), " +
                " @USAGETYPE NVARCHAR(400), " +
                " @USAGETYPEASINT BIGINT, " +
                " @USAGEAMOUNTASFORMAT FLOAT, " +
                " @BILLASFORMAT DATE, " +
                " @RESULT NVARCHAR(400), " +
                " @MOD bigint, " +
                " @INDEXCOLUMN bigint, " +
                " @UPDATERUSERID bigint, " +
                " @JOBID bigint " +
                " SET @IMPORTID = :importId " +
                " SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                " SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                " SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                " SET @UPDATERUSERID = :userId " +
                " DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ," +
                "resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +
                " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
                " AND EXISTS(SELECT * FROM TemporaryVodafoneUsageReport WHERE IMPORTID=@IMPORTID AND IMPORTSTATUS=1) " +
                " BEGIN " +
                " UPDATE l SET l.INTERNALVOICE=t.INTERNALVOICEASFORMAT, l.INNETWORKVOICE=t.INNETWORKVOICEASFORMAT, l.CROSSNETWORKVOICE=t.CROSSNETWORKVOICEASFORMAT,    l.FIXEDVOICE=t.FIXEDVOICEASFORMAT, l.ROAMINGOUTGOING=t.ROAMINGOUTGOINGASFORMAT, l.ROAMINGINCOMING=t.ROAMINGINCOMINGASFORMAT,    l.INTERNATIONALVOICE=t.INTERNATIONALVOICEASFORMAT, l.INNETWORKSMS=t.INNETWORKSMSASFORMAT, l.CROSSNETWORKSMS=t.CROSSNETWORKSMSASFORMAT,    l.FIXEDSMS=t.FIXEDSMSASFORMAT, l.ROAMINGSMS=t.ROAMINGSMSASFORMAT, l.INTERNATIONALSMS=t.INTERNATIONALSMSASFORMAT, l.DOMESTICINTERNET=t.DOMESTICINTERNETASFORMAT, l.ROAMINGINTERNET=t.ROAMINGINTERNETASFORMAT OUTPUT inserted.ID, 1, 1, t.IMPORTROWID into @resultTable (total, resulttype, priorityType, importrowid)  FROM Lines l " +
                " JOIN TemporaryVodafoneUsageReport t  ON t.GSMNO=l.GSMNO AND t.BILLASFORMAT=l.BILLDATE AND t.IMPORTSTATUS=1 AND t.IMPORTID=@IMPORTID " +
                " WHERE IMPORTID=@IMPORTID AND IMPORTSTATUS=1 " +
                "  SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype " +
                " END ELSE BEGIN SELECT -1 AS TOTAL, -1 AS resulttype " +
                " END ";

        // Values are substituted into the text instead of bound, and an empty parameter source is
        // passed, so after replacement no :name placeholders remain for the template to resolve.
        // importId must not be null, since toString is called on it.
        queryWithMap = queryWithMap.replace(":importId", importId.toString());
        // A client run writes 0 as the updater id; otherwise the context user's id is used.
        queryWithMap = queryWithMap.replace(":userId", isClient ? " 0 " : user.getUserId().toString());

        getLogger().debug("QUERY:: " + queryWithMap);
        // OUTPUT records each updated Lines ID with resulttype 1. The final SELECT therefore
        // returns one row with the count of updated lines, or no row when nothing matched.
        return namedParameterJdbcTemplate.query(queryWithMap, new MapSqlParameterSource(), (resultSet, rowNum) -> TemporaryControlVodafoneUsageReportEntity.builder()
                .total(resultSet.getInt("TOTAL"))
                .resultType(resultSet.getInt("resulttype"))
                .build());

    }

    @Override
    public void arvdelete(Integer thisImportId) {

        MapSqlParameterSource param = new MapSqlParameterSource();

        param.addValue("thisImportId", thisImportId);
        // Selects the other TYPE 9 imports created fewer than N days ago, N being the integer
        // PVALUE of the DeleteImportLogsAfter property. With N at 30 that covers imports 0 to 29
        // days old, and never the current one.
        List<Integer> importIds = namedParameterJdbcTemplate.queryForList("SELECT IMPORTID FROM ImportHistory WHERE IMPORTID != :thisImportId AND TYPE = 9 AND DATEDIFF(DAY, CREATEDATETIME, getdate()) < (SELECT CAST(PVALUE AS INT) FROM Properties WHERE PKEY = 'DeleteImportLogsAfter')", param, Integer.class);
        for (Integer importId : importIds) {
            // Copies the import's staged rows into the archive with SELECT *, which requires both
            // tables to have the same columns in the same order, then removes them from the live
            // table. The read methods union both tables, so these rows stay visible.
            String query = "insert into TemporaryVodafoneUsageReportArv select * from TemporaryVodafoneUsageReport where IMPORTID=:importId " +
                    "DELETE FROM TemporaryVodafoneUsageReport WHERE IMPORTID = :importId ";
            // Each import gets a fresh parameter source holding only its own id.
            param = new MapSqlParameterSource();

            param.addValue("importId", importId);
            getLogger().debug("QUERY:: {}", query);
            namedParameterJdbcTemplate.update(query, param);
        }
    }

    @Override
    public boolean isAvailable(ImportVodafoneUsageReportValidatorEntity importUsageReportValidatorEntity, ImportOrganizationRequest request) {
        List<String> companyNames = new ArrayList<>();
        // Only the parsed rows contribute company names; rows in the failure lists do not count.
        if (!CollectionUtils.isEmpty(importUsageReportValidatorEntity.getUsageReportEntityList())) {
            companyNames.addAll(getCompanyListInImportData(new LinkedList<>(importUsageReportValidatorEntity.getUsageReportEntityList())));
        }
        StringBuilder query = new StringBuilder();
        // Returns true when no other import whose STATUS is NULL lists, in its comma-separated
        // COMPANIES, the id of any company named in this file, with names compared accent- and
        // case-insensitively. With no names, a literal stands in for the list, because an empty IN
        // () is not valid SQL.
        query.append(" IF NOT EXISTS(SELECT DISTINCT value FROM ImportHistory ").append("CROSS APPLY STRING_SPLIT(COMPANIES, ',') WHERE (STATUS IS NULL) AND IMPORTID != ").append(request.getImportId()).append(" AND VALUE IN ( ").append(" SELECT COMPANYID FROM Company WHERE COMPANYNAME  COLLATE SQL_Latin1_General_CP1_CI_AI  IN ( ").append((companyNames.size() > 0) ? ":companyNames"
                : "''").append("))) ").append("SELECT 1 ELSE SELECT 0 ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        if (companyNames.size() > 0) {
            // Duplicates are removed in first-seen order, and Spring expands the list into one
            // placeholder per name.
            param.addValue("companyNames", new ArrayList<>(new LinkedHashSet<>(companyNames)));
        }
        getLogger().debug("QUERY:: " + query);

        // The IF/ELSE returns 1 or 0 in a single row.
        int isAvailable = namedParameterJdbcTemplate.queryForObject(query.toString(), param, Integer.class);
        return isAvailable == 1;
    }


    //endregion METHOD

    //region SPEC METHOD
    public List<String> getCompanyListInImportData(LinkedList<TemporaryControlVodafoneUsageReportEntity> temporaryControlUsageReportEntities) {
        // Keeps the entities' order and passes null and repeated names through; isAvailable
        // removes the repeats.
        List<String> data = new ArrayList<>();
        for (TemporaryControlVodafoneUsageReportEntity dep : temporaryControlUsageReportEntities) {
            data.add(dep.getCompanyName());

        }
        return data;
    }

    public StringBuilder insertFailImportUsageReport(List<TemporaryControlVodafoneUsageReportEntity> temporaryControlUsageReportEntities, String failMessage) {
        // Created per call and never shared, since SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder result = new StringBuilder();
        int i = 0; //for all entity
        int insertCounter = 0; //for create insert statement
        // i counts consumed entities and advances inside the for loop, so the while ends once
        // every chunk is written; an empty list yields an empty builder.
        while (i < temporaryControlUsageReportEntities.size()) {// i is counter
            insertCounter++;

            StringBuilder query = new StringBuilder();
            // Each statement starts with two spaces, which keeps consecutive statements apart when
            // they are concatenated.
            query.append("  INSERT INTO TemporaryVodafoneUsageReport (RESULT,IMPORTSTATUS,COMPANYNAME,GSMNO,BILLDATE,BILLASFORMAT,INTERNALVOICE," +
                    "INTERNALVOICEASFORMAT,INNETWORKVOICE,INNETWORKVOICEASFORMAT,CROSSNETWORKVOICE,CROSSNETWORKVOICEASFORMAT,FIXEDVOICE,FIXEDVOICEASFORMAT," +
                    "ROAMINGOUTGOING,ROAMINGOUTGOINGASFORMAT,ROAMINGINCOMING,ROAMINGINCOMINGASFORMAT,INTERNATIONALVOICE,INTERNATIONALVOICEASFORMAT," +
                    "INNETWORKSMS,INNETWORKSMSASFORMAT,CROSSNETWORKSMS,CROSSNETWORKSMSASFORMAT,FIXEDSMS,FIXEDSMSASFORMAT," +
                    "ROAMINGSMS,ROAMINGSMSASFORMAT,INTERNATIONALSMS,INTERNATIONALSMSASFORMAT,DOMESTICINTERNET,DOMESTICINTERNETASFORMAT," +
                    "ROAMINGINTERNET,ROAMINGINTERNETASFORMAT,IMPORTID) VALUES  ");

            // Chunk number insertCounter covers indexes (insertCounter-1)*900 through
            // 900*insertCounter-1, cut short at the end of the list.
            for (int j = (insertCounter - 1) * 900; j < temporaryControlUsageReportEntities.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlVodafoneUsageReportEntity entity = temporaryControlUsageReportEntities.get(j);

                // Values must follow the column list order exactly: RESULT, IMPORTSTATUS, company,
                // GSM number, raw bill date and formatted bill date, then each raw text value
                // followed by its numeric form.
                query.append("('").append(failMessage).append("',3,");

                // A null becomes NULL with its own trailing comma; text goes into N'...' literals
                // with its quotes doubled by escapeSql.
                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + escapeSql(entity.getCompanyName()) + "',");

                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + escapeSql(entity.getGsmNo()) + "',");
                query.append(entity.getBillDate() == null ? " NULL, " : "N'" + escapeSql(entity.getBillDate()) + "',");
                // The formatted bill date is sent as text in yyyy-MM-dd HH:mm:ss form for the
                // BILLASFORMAT column.
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");

                query.append(entity.getInternalVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getInternalVoice()) + "',");
                // toPlainString avoids exponent notation, so a double value of 1.0E7 is written as
                // 10000000.
                query.append(entity.getInternalVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInternalVoiceFormat()).toPlainString() + ",");
                query.append(entity.getInNetworkVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getInNetworkVoice()) + "',");
                query.append(entity.getInNetworkVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInNetworkVoiceFormat()).toPlainString() + ",");
                query.append(entity.getCrossNetworkVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getCrossNetworkVoice()) + "',");
                query.append(entity.getCrossNetworkVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getCrossNetworkVoiceFormat()).toPlainString() + ",");
                query.append(entity.getFixedVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getFixedVoice()) + "',");
                query.append(entity.getFixedVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getFixedVoiceFormat()).toPlainString() + ",");
                query.append(entity.getRoamingOutgoing() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingOutgoing()) + "',");
                query.append(entity.getRoamingOutgoingFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingOutgoingFormat()).toPlainString() + ",");
                query.append(entity.getRoamingIncoming() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingIncoming()) + "',");
                query.append(entity.getRoamingIncomingFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingIncomingFormat()).toPlainString() + ",");
                query.append(entity.getInternationalVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getInternationalVoice()) + "',");
                query.append(entity.getInternationalVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInternationalVoiceFormat()).toPlainString() + ",");

                query.append(entity.getInNetworkSms() == null ? " NULL, " : "N'" + escapeSql(entity.getInNetworkSms()) + "',");
                query.append(entity.getInNetworkSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInNetworkSmsFormat()).toPlainString() + ",");
                query.append(entity.getCrossNetworkSms() == null ? " NULL, " : "N'" + escapeSql(entity.getCrossNetworkSms()) + "',");
                query.append(entity.getCrossNetworkSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getCrossNetworkSmsFormat()).toPlainString() + ",");
                query.append(entity.getFixedSms() == null ? " NULL, " : "N'" + escapeSql(entity.getFixedSms()) + "',");
                query.append(entity.getFixedSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getFixedSmsFormat()).toPlainString() + ",");
                query.append(entity.getRoamingSms() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingSms()) + "',");
                query.append(entity.getRoamingSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingSmsFormat()).toPlainString() + ",");
                query.append(entity.getInternationalSms() == null ? " NULL, " : "N'" + escapeSql(entity.getInternationalSms()) + "',");
                query.append(entity.getInternationalSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInternationalSmsFormat()).toPlainString() + ",");

                query.append(entity.getDomesticInternet() == null ? " NULL, " : "N'" + escapeSql(entity.getDomesticInternet()) + "',");
                query.append(entity.getDomesticInternetFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getDomesticInternetFormat()).toPlainString() + ",");
                query.append(entity.getRoamingInternet() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingInternet()) + "',");
                query.append(entity.getRoamingInternetFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingInternetFormat()).toPlainString() + ",");
                // Every tuple ends with a comma, including the last one in the chunk.
                query.append("@IMPORTID").append("),");

            }

            // Removes the comma after the last tuple; the while condition guarantees that each
            // chunk holds at least one row.
            query.setLength(query.length() - 1);

            result.append(query);

        }
        return result;
    }

    /**
     * Uses the same chunking and column order as insertFailImportUsageReport, but without RESULT
     * and IMPORTSTATUS. These rows therefore start with both columns NULL, for
     * importControlValidate to classify.
     */
    public StringBuilder insertSuccessImportUsageReports(List<TemporaryControlVodafoneUsageReportEntity> temporaryControlUsageReportEntities) {
        // eligible to insert
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder result = new StringBuilder();
        int i = 0; //for all entity
        int insertCounter = 0; //for create insert statement
        while (i < temporaryControlUsageReportEntities.size()) {// i is counter
            insertCounter++;

            StringBuilder query = new StringBuilder();
            query.append("  INSERT INTO TemporaryVodafoneUsageReport (COMPANYNAME,GSMNO,BILLDATE,BILLASFORMAT,INTERNALVOICE," +
                    "INTERNALVOICEASFORMAT,INNETWORKVOICE,INNETWORKVOICEASFORMAT,CROSSNETWORKVOICE,CROSSNETWORKVOICEASFORMAT,FIXEDVOICE,FIXEDVOICEASFORMAT," +
                    "ROAMINGOUTGOING,ROAMINGOUTGOINGASFORMAT,ROAMINGINCOMING,ROAMINGINCOMINGASFORMAT,INTERNATIONALVOICE,INTERNATIONALVOICEASFORMAT," +
                    "INNETWORKSMS,INNETWORKSMSASFORMAT,CROSSNETWORKSMS,CROSSNETWORKSMSASFORMAT,FIXEDSMS,FIXEDSMSASFORMAT," +
                    "ROAMINGSMS,ROAMINGSMSASFORMAT,INTERNATIONALSMS,INTERNATIONALSMSASFORMAT,DOMESTICINTERNET,DOMESTICINTERNETASFORMAT," +
                    "ROAMINGINTERNET,ROAMINGINTERNETASFORMAT,IMPORTID) VALUES  ");

            for (int j = (insertCounter - 1) * 900; j < temporaryControlUsageReportEntities.size() && j < 900 * insertCounter; j++) {
                i++;
                TemporaryControlVodafoneUsageReportEntity entity = temporaryControlUsageReportEntities.get(j);

                query.append("(");

                query.append(entity.getCompanyName() == null ? " NULL, " : "N'" + escapeSql(entity.getCompanyName()) + "',");

                query.append(entity.getGsmNo() == null ? " NULL, " : "N'" + escapeSql(entity.getGsmNo()) + "',");
                query.append(entity.getBillDate() == null ? " NULL, " : "N'" + escapeSql(entity.getBillDate()) + "',");
                query.append(entity.getBillDateAsFormat() == null ? " NULL, " : "N'" + formatter.format(entity.getBillDateAsFormat()) + "',");
                query.append(entity.getInternalVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getInternalVoice()) + "',");
                query.append(entity.getInternalVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInternalVoiceFormat()).toPlainString() + ",");
                query.append(entity.getInNetworkVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getInNetworkVoice()) + "',");
                query.append(entity.getInNetworkVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInNetworkVoiceFormat()).toPlainString() + ",");
                query.append(entity.getCrossNetworkVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getCrossNetworkVoice()) + "',");
                query.append(entity.getCrossNetworkVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getCrossNetworkVoiceFormat()).toPlainString() + ",");
                query.append(entity.getFixedVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getFixedVoice()) + "',");
                query.append(entity.getFixedVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getFixedVoiceFormat()).toPlainString() + ",");
                query.append(entity.getRoamingOutgoing() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingOutgoing()) + "',");
                query.append(entity.getRoamingOutgoingFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingOutgoingFormat()).toPlainString() + ",");
                query.append(entity.getRoamingIncoming() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingIncoming()) + "',");
                query.append(entity.getRoamingIncomingFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingIncomingFormat()).toPlainString() + ",");
                query.append(entity.getInternationalVoice() == null ? " NULL, " : "N'" + escapeSql(entity.getInternationalVoice()) + "',");
                query.append(entity.getInternationalVoiceFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInternationalVoiceFormat()).toPlainString() + ",");

                query.append(entity.getInNetworkSms() == null ? " NULL, " : "N'" + escapeSql(entity.getInNetworkSms()) + "',");
                query.append(entity.getInNetworkSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInNetworkSmsFormat()).toPlainString() + ",");
                query.append(entity.getCrossNetworkSms() == null ? " NULL, " : "N'" + escapeSql(entity.getCrossNetworkSms()) + "',");
                query.append(entity.getCrossNetworkSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getCrossNetworkSmsFormat()).toPlainString() + ",");
                query.append(entity.getFixedSms() == null ? " NULL, " : "N'" + escapeSql(entity.getFixedSms()) + "',");
                query.append(entity.getFixedSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getFixedSmsFormat()).toPlainString() + ",");
                query.append(entity.getRoamingSms() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingSms()) + "',");
                query.append(entity.getRoamingSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingSmsFormat()).toPlainString() + ",");
                query.append(entity.getInternationalSms() == null ? " NULL, " : "N'" + escapeSql(entity.getInternationalSms()) + "',");
                query.append(entity.getInternationalSmsFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getInternationalSmsFormat()).toPlainString() + ",");

                query.append(entity.getDomesticInternet() == null ? " NULL, " : "N'" + escapeSql(entity.getDomesticInternet()) + "',");
                query.append(entity.getDomesticInternetFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getDomesticInternetFormat()).toPlainString() + ",");

                query.append(entity.getRoamingInternet() == null ? " NULL, " : "N'" + escapeSql(entity.getRoamingInternet()) + "',");
                query.append(entity.getRoamingInternetFormat() == null ? " NULL, " : BigDecimal.valueOf(entity.getRoamingInternetFormat()).toPlainString() + ",");

                query.append("@IMPORTID").append("),");

            }

            // Drops the comma left by the last tuple of the chunk.
            query.setLength(query.length() - 1);

            result.append(query);

        }
        return result;
    }

    // doubles single quotes so the value can be embedded in an N'...' literal
    private static String escapeSql(String value) {
        // Callers check for null before calling; a value of it's becomes it''s.
        return value.replace("'", "''");
    }

    //endregion

}
