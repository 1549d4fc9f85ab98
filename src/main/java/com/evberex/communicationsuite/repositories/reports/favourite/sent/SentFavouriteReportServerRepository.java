/*
 * Builds and runs SQL Server queries that count queued emails per scheduled report and per sending
 * server, either split by queue time or merged across queue times. Each public method uses the
 * isQueueTimeHidden flag to pick a builder, which joins the shared SQL fragment fields in a fixed
 * order with request-derived ordering, paging and value filters, and then maps the result with
 * JdbcTemplate. The list query pages by a dense rank over report groups rather than by rows. The
 * total query reuses the same inner SQL to count those groups and add up their status totals. The
 * fragments only parse when appended in exactly the order the builders use.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.ISentFavouriteReportServerRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Every call builds its own query buffer and only reads the fragment fields below, which nothing
 * in this class modifies after construction.
 */
@Repository
public class SentFavouriteReportServerRepository implements ISentFavouriteReportServerRepository, LoggerSupport {

    /**
     * Injected through the constructor and used for both the multi-row list query and the
     * single-row total query.
     */
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    /**
     * Correlated on eq.USERID from the enclosing EmailQueue select, so it only parses inside the
     * CROSS APPLY that select and selectWithoutQueueTime leave open at their end. CROSS APPLY
     * yields nothing when its right side is empty, so an email whose USERID has no USERS row drops
     * out of the report.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    /**
     * Wraps selectUsers so each user row gains its site's COMPANYID. closeDistinctOrganization
     * supplies the matching parenthesis and the Sites join.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");
    /**
     * The LEFT JOIN keeps a user whose SITEID has no Sites row, with COMPANYID left null.
     */
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");
    private final StringBuilder selectTopWithoutQueueTime = new StringBuilder(" SELECT " +
            "SCHEDULEDREPORTID, CONCAT(NAME, ' (', DIFFQUEUETIMECOUNT, ')') AS NAME," +
            " CASE WHEN SERVERROWNO = @limit THEN 'DIGER' ELSE SERVERNAME END SERVERNAME, " +
            "SENDINGDURATION, REPORTTYPE, SCHEDULETYPE, SERVER, IP, SUM(TOTALPENDING) TOTALPENDING, " +
            "SUM(TOTALSENDING) TOTALSENDING, SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) " +
            "TOTALSUCCESSFUL, SUM(TOTALNODATA) TOTALNODATA, SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, SUM(TOTALERROR) TOTALERROR, " +
            "SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, " +
            "DISTINCTSERVERCOUNT, DENSE_RANK() OVER ( ");
    /**
     * Same projection as selectTopWithoutQueueTime, but it keeps QUEUTIME as its own column and
     * leaves NAME unchanged, so each report and queue time pair forms its own group of server
     * lines.
     */
    private final StringBuilder selectTop = new StringBuilder(" SELECT " +
            "SCHEDULEDREPORTID, NAME," +
            " CASE WHEN SERVERROWNO = @limit THEN 'DIGER' ELSE SERVERNAME END SERVERNAME, " +
            "QUEUTIME, SENDINGDURATION, REPORTTYPE, SCHEDULETYPE, SERVER, IP, SUM(TOTALPENDING) TOTALPENDING, " +
            "SUM(TOTALSENDING) TOTALSENDING, SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) TOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) TOTALNODATA, SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, SUM(TOTALERROR) TOTALERROR, " +
            "SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, " +
            "DISTINCTSERVERCOUNT, DENSE_RANK() OVER ( ");
    /**
     * Derivation, read innermost first. Each EmailQueue row becomes one-hot status flags, summed
     * per report, type and server. SENDINGDURATION is the seconds between the first and last
     * SENTTIME of a queue time, or 0 when nothing was sent. DIFFQUEUETIMECOUNT counts the
     * queue-time rows left after DISTINCT, and durations are then added up across queue times.
     * ROW_NUMBER numbers the servers per report and type; MAX of it gives DISTINCTSERVERCOUNT. The
     * SUMOF window sums repeat the group total on every server line.
     */
    private final StringBuilder selectWithoutQueueTime = new StringBuilder(" ) DENSERANK  FROM (" +
            "SELECT *, " +
            "SUM(TOTALPENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, DISTINCTSERVERCOUNT, REPORTTYPE) SUMOFTOTALPENDING, " +
            "SUM(TOTALSENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, DISTINCTSERVERCOUNT, REPORTTYPE) SUMOFTOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER) OVER ( PARTITION BY SCHEDULEDREPORTID,  DISTINCTSERVERCOUNT, REPORTTYPE) SUMOFTOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) OVER ( PARTITION BY SCHEDULEDREPORTID, DISTINCTSERVERCOUNT, REPORTTYPE) SUMOFTOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) OVER ( PARTITION BY SCHEDULEDREPORTID, DISTINCTSERVERCOUNT, REPORTTYPE) SUMOFTOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) OVER ( PARTITION BY SCHEDULEDREPORTID, DISTINCTSERVERCOUNT, REPORTTYPE) SUMOFTOTALFILETOOBIG, " +
            "SUM(TOTALERROR) OVER ( PARTITION BY SCHEDULEDREPORTID, DISTINCTSERVERCOUNT, REPORTTYPE) SUMOFTOTALERROR " +
            "FROM (" +
            "SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS SERVERROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE) AS DISTINCTSERVERCOUNT " +
            "FROM (" +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE ORDER BY SCHEDULEDREPORTID) AS ROWNO FROM " +
            "(SELECT " +
            "SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE, SERVERNAME, SERVER, IP, TOTALPENDING, TOTALSENDING, TOTALTRYAGAINLATER, TOTALSUCCESSFUL, TOTALNODATA, " +
            "TOTALFILETOOBIG, TOTALERROR, DIFFQUEUETIMECOUNT, SUM(SENDINGDURATION) AS SENDINGDURATION " +
            "FROM (SELECT DISTINCT SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE, SERVERNAME, SERVER, IP, SENDINGDURATION, " +
            "TOTALPENDING, TOTALSENDING, TOTALTRYAGAINLATER, TOTALSUCCESSFUL, TOTALNODATA, TOTALFILETOOBIG, TOTALERROR, COUNT( SCHEDULEDREPORTID )" +
            " OVER (PARTITION BY SCHEDULEDREPORTID, NAME, REPORTTYPE) AS DIFFQUEUETIMECOUNT " +
            "FROM (SELECT DISTINCT SCHEDULEDREPORTID, NAME, QUEUTIME, REPORTTYPE, SCHEDULETYPE, SERVERNAME, SERVER, IP," +
            " SUM(PENDING) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, SERVER)                                       TOTALPENDING," +
            " SUM(SENDING) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, SERVER)                                       TOTALSENDING," +
            " SUM(TRYAGAINLATER) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, SERVER)                                 TOTALTRYAGAINLATER," +
            " SUM(SUCCESSFUL) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, SERVER)                                    TOTALSUCCESSFUL," +
            " SUM(NODATA) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, SERVER)                                        TOTALNODATA," +
            " SUM(FILETOOBIG) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, SERVER)                                    TOTALFILETOOBIG," +
            " SUM(ERROR) OVER (PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, SERVER)                                         TOTALERROR," +
            " CASE WHEN DATEDIFF(SECOND, MIN(SENTTIME) OVER ( PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, QUEUTIME)," +
            " MAX(SENTTIME) OVER ( PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, QUEUTIME)) IS NULL THEN 0 ELSE DATEDIFF(SECOND, MIN(SENTTIME) OVER ( PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, QUEUTIME)," +
            " MAX(SENTTIME) OVER ( PARTITION BY SCHEDULEDREPORTID, REPORTTYPE, QUEUTIME)) END AS" +
            "                       SENDINGDURATION FROM" +
            " (SELECT SCHEDULEDREPORTID, NAME, QUEUTIME, REPORTTYPE, SCHEDULETYPE, SERVERNAME, SERVER, IP, PENDING, SENDING, TRYAGAINLATER, SUCCESSFUL, NODATA," +
            " FILETOOBIG, ERROR, SENTTIME FROM (SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID," +
            " CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION " +
            " END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE," +
            " CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport" +
            " WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10" +
            " WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, eq.QUEUTIME, eq.SENTTIME," +
            " CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING," +
            " CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL," +
            " CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG," +
            " CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, " +
            "ert.SERVER, ert.IP, CONCAT(CONCAT(CONCAT(SERVER, CONCAT(' ('," +
            "IP)),')'), CONCAT(',', ''))  AS SERVERNAME, USERID, PROFILEID, SITEID, COMPANYID, DEPARTMENTID, EngineID" +
            " FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID" +
            " LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");
    /**
     * Queue-time variant. Servers are numbered per report and QUEUTIME, flags are summed per
     * report, queue time and server, and SENDINGDURATION spans MIN to MAX SENTTIME within that
     * queue time, or 0 if none was sent. A null status counts as pending and statuses 1 to 5 map
     * to sending through file too big. Statuses below 1 or above 5 count as errors. An email
     * without SCHEDULEDREPORTID takes BINARY_CHECKSUM of its SUBJECT as its id and SCHEDULETYPE
     * -1, so ad hoc emails with equal subjects share one group.
     */
    private final StringBuilder select = new StringBuilder(" ) DENSERANK  FROM (" +
            "SELECT *, " +
            "SUM(TOTALPENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTSERVERCOUNT) SUMOFTOTALPENDING, " +
            "SUM(TOTALSENDING) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTSERVERCOUNT) SUMOFTOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTSERVERCOUNT) SUMOFTOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTSERVERCOUNT) SUMOFTOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTSERVERCOUNT) SUMOFTOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTSERVERCOUNT) SUMOFTOTALFILETOOBIG, " +
            "SUM(TOTALERROR) OVER ( PARTITION BY SCHEDULEDREPORTID, QUEUTIME, DISTINCTSERVERCOUNT) SUMOFTOTALERROR, " +
            "CASE WHEN DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) IS NULL THEN 0 ELSE DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME)" +
            " END AS SENDINGDURATION FROM" +
            " (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS SERVERROWNO, MAX(ROWNO) OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME) AS DISTINCTSERVERCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SCHEDULEDREPORTID, QUEUTIME ORDER BY SCHEDULEDREPORTID) AS ROWNO" +
            " FROM (SELECT " +
            "SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE, SERVERNAME, QUEUTIME, SERVER, IP, SUM(PENDING) TOTALPENDING, SUM(SENDING) TOTALSENDING, SUM(TRYAGAINLATER) TOTALTRYAGAINLATER, SUM(SUCCESSFUL) TOTALSUCCESSFUL, SUM(NODATA) TOTALNODATA, SUM(FILETOOBIG) TOTALFILETOOBIG," +
            " SUM(ERROR) TOTALERROR, MAXSENTTIME, MINSENTTIME FROM (SELECT DISTINCT SCHEDULEDREPORTID, NAME, sentReports.TITLE, sentReports.EMPLOYEERECORDNUMBER, sentReports.USERID, COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR))" +
            "            AS USERNAME, sentReports.COMPANYID, sentReports.PROFILEID, REPORTTYPE, SCHEDULETYPE, SERVERNAME, QUEUTIME, SERVER, IP, PENDING, SENDING, TRYAGAINLATER, SUCCESSFUL, NODATA, FILETOOBIG," +
            " ERROR, MAX(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MAXSENTTIME, MIN(SENTTIME)" +
            " OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS MINSENTTIME FROM (" +
            "SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID," +
            " CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION " +
            " END DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE," +
            " CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport" +
            " WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10" +
            " WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END  REPORTTYPE, eq.QUEUTIME, eq.SENTTIME," +
            " CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING," +
            " CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL," +
            " CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG," +
            " CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, " +
            "ert.SERVER, ert.IP, CONCAT(CONCAT(CONCAT(SERVER, CONCAT(' ('," +
            "IP)),')'), CONCAT(',', ''))  AS SERVERNAME, USERID, PROFILEID, SITEID, COMPANYID, DEPARTMENTID, EngineID, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID" +
            " FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID" +
            " LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");
    private final StringBuilder selectWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");
    /**
     * Closes the CROSS APPLY subquery as A, so it must come right after closeDistinctOrganization.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Closes the EmailQueue select as sentReports. The Users join supplies FIRSTNAME, and when no
     * user matches, USERNAME falls back to the USERID text. The builders append the filter text
     * from getSentEmailClause directly after this join, inside derived table C.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID ");
    /**
     * Closes the queue-time nesting from C through G and groups per report, queue time and server,
     * which turns the summed flags into the TOTAL columns. In the list query, value filters are
     * appended right after G and test its SUMOF, SENDINGDURATION and DISTINCTSERVERCOUNT columns.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) C GROUP BY SCHEDULEDREPORTID, NAME, REPORTTYPE, SCHEDULETYPE," +
            " SERVERNAME, QUEUTIME, SERVER, IP, MAXSENTTIME, MINSENTTIME) D) E ) F) G ");
    /**
     * Closes the nesting without queue time. Its GROUP BY merges queue times per report, type and
     * server while summing SENDINGDURATION, so each server keeps one line per report.
     */
    private final StringBuilder restOfCloseSelectWithoutQueueTime = new StringBuilder(" ) C) CD) " +
            "DD GROUP BY SCHEDULEDREPORTID, NAME, DIFFQUEUETIMECOUNT, REPORTTYPE," +
            " SCHEDULETYPE, SERVERNAME, SERVER, IP, TOTALPENDING, TOTALSENDING, " +
            "TOTALTRYAGAINLATER, TOTALSUCCESSFUL, TOTALNODATA, TOTALFILETOOBIG, TOTALERROR ) D) E ) F) G ");
    /**
     * Outer GROUP BY for the hidden-queue-time projection. It repeats the 'DIGER' CASE from the
     * select list so servers past the limit collapse into one line while the SUM(TOTAL...)
     * aggregates add up their counts.
     */
    private final StringBuilder groupByWithoutQueueTime = new StringBuilder(" GROUP BY SCHEDULEDREPORTID," +
            " NAME, REPORTTYPE, SCHEDULETYPE, SENDINGDURATION, SERVER, IP, DIFFQUEUETIMECOUNT," +
            "SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL, " +
            "SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTSERVERCOUNT," +
            " CASE WHEN SERVERROWNO = @limit THEN 'DIGER' ELSE SERVERNAME END ");
    /**
     * Queue-time counterpart of groupByWithoutQueueTime. QUEUTIME stays a grouping key, so merging
     * past the limit happens separately within each queue time.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY SCHEDULEDREPORTID," +
            " NAME, REPORTTYPE, SCHEDULETYPE, QUEUTIME, SENDINGDURATION, SERVER, IP," +
            " SUMOFTOTALPENDING, SUMOFTOTALSENDING, SUMOFTOTALTRYAGAINLATER, SUMOFTOTALSUCCESSFUL," +
            " SUMOFTOTALNODATA, SUMOFTOTALFILETOOBIG, SUMOFTOTALERROR, DISTINCTSERVERCOUNT," +
            " CASE WHEN SERVERROWNO = @limit THEN 'DIGER' ELSE SERVERNAME END ");
    /**
     * Wraps the ranked select so the paging WHERE after closeRanker can filter on DENSERANK. A
     * window result cannot be filtered in the WHERE of the select that computes it.
     */
    private final StringBuilder rankSelector = new StringBuilder(" SELECT * FROM ( ");
    /**
     * Closes the ranked wrapper as H; the paging WHERE and final ORDER BY apply to H.
     */
    private final StringBuilder closeRanker = new StringBuilder(" ) H ");
    /**
     * Head of the total query. The inner select adds up the TOTAL columns per DENSERANK, and the
     * outer one counts the distinct ranks as RCOUNT, the number of report groups across all pages.
     * Example: two groups with pending counts 3 and 4 give RCOUNT 2 and GRANDTOTALPENDING 7.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT " +
            "COUNT(DISTINCT DENSERANK) RCOUNT, SUM(SUMOFTOTALPENDING) GRANDTOTALPENDING, SUM(SUMOFTOTALSENDING) GRANDTOTALSENDING, " +
            "SUM(SUMOFTOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, SUM(SUMOFTOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, SUM(SUMOFTOTALNODATA) GRANDTOTALNODATA, " +
            "SUM(SUMOFTOTALFILETOOBIG) GRANDTOTALFILETOOBIG, SUM(SUMOFTOTALERROR) GRANDTOTALERROR FROM (" +
            " SELECT DENSERANK, SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR FROM ( ");

    /**
     * Closes the unpaged ranked row set as I. Value filters appended after it test I's columns
     * before rows are grouped by rank.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) I ");
    /**
     * Groups the filtered rows per rank and closes the result as J for the grand-total aggregates
     * above it.
     */
    private final StringBuilder groupByRank = new StringBuilder(" GROUP BY DENSERANK ) J ");
    /**
     * Used twice in each list query, once inside DENSE_RANK() OVER and once for the final row
     * order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    public SentFavouriteReportServerRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public List<SentFavouriteReport> getServerReport(final CallListReportRequest request, final Boolean isQueueTimeHidden) {
        // Only Boolean.TRUE picks the hidden variant; null or false falls back to the queue-time
        // query.
        StringBuilder query = Boolean.TRUE.equals(isQueueTimeHidden) ? reportBuilderWithoutQueueTime(request) : reportBuilder(request);

        // Each row is one server line, or one merged 'DIGER' line, of a report group. TOTAL
        // columns hold that line's counts, SUMOF columns the whole group's, and DENSERANK the
        // group's position. QUEUTIME is read only for the queue-time query, because the other
        // projection has no such column and reading it would throw.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder()
                .scheduledReportId(rs.getLong("SCHEDULEDREPORTID"))
                .reportName(rs.getString("NAME"))
                .organizationName(rs.getString("SERVERNAME"))
                .queueTime(Boolean.TRUE.equals(isQueueTimeHidden) ? null : rs.getString("QUEUTIME"))
                .sendingDuration(rs.getLong("SENDINGDURATION"))
                .reportType(rs.getString("REPORTTYPE"))
                .scheduleType(rs.getInt("SCHEDULETYPE"))
                .serverName(rs.getString("SERVER"))
                .serverIp(rs.getString("IP"))
                .pending(rs.getLong("TOTALPENDING"))
                .sending(rs.getLong("TOTALSENDING"))
                .tryAgainLater(rs.getLong("TOTALTRYAGAINLATER"))
                .success(rs.getLong("TOTALSUCCESSFUL"))
                .noData(rs.getLong("TOTALNODATA"))
                .fileTooBig(rs.getLong("TOTALFILETOOBIG"))
                .error(rs.getLong("TOTALERROR"))
                .totalPending(rs.getLong("SUMOFTOTALPENDING"))
                .totalSending(rs.getLong("SUMOFTOTALSENDING"))
                .totalTryAgainLater(rs.getLong("SUMOFTOTALTRYAGAINLATER"))
                .totalSuccess(rs.getLong("SUMOFTOTALSUCCESSFUL"))
                .totalNoData(rs.getLong("SUMOFTOTALNODATA"))
                .totalFileTooBig(rs.getLong("SUMOFTOTALFILETOOBIG"))
                .totalError(rs.getLong("SUMOFTOTALERROR"))
                .distinctEntityCount(rs.getLong("DISTINCTSERVERCOUNT"))
                .denseRank(rs.getLong("DENSERANK"))
                .build());
    }

    @Override
    public CountsOfSentFavouriteReport getTotal(final CallListReportRequest request, final Boolean isQueueTimeHidden) {
        // Uses the same flag rule as getServerReport, so the totals follow the same grouping as
        // the page they accompany.
        StringBuilder query = Boolean.TRUE.equals(isQueueTimeHidden) ?reportTotalBuilderWithoutQueueTime(request) :  reportTotalBuilder(request);

        // The outermost aggregate select has no GROUP BY, so it returns exactly one row, as
        // queryForObject requires. When no rows survive, RCOUNT is 0 and the SUMs are NULL, which
        // getLong reads as 0.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
                .rCount(rs.getLong("RCOUNT"))
                .pendingCount(rs.getLong("GRANDTOTALPENDING"))
                .sendingCount(rs.getLong("GRANDTOTALSENDING"))
                .tryAgainLaterCount(rs.getLong("GRANDTOTALTRYAGAINLATER"))
                .successCount(rs.getLong("GRANDTOTALSUCCESSFUL"))
                .noDataCount(rs.getLong("GRANDTOTALNODATA"))
                .fileTooBigCount(rs.getLong("GRANDTOTALFILETOOBIG"))
                .errorCount(rs.getLong("GRANDTOTALERROR"))
                .build());
    }

    /**
     * Builds the paged list query split by queue time. The append order mirrors how the fragments
     * nest and cannot be rearranged. Example: start 20 and length 10 return only the groups ranked
     * 21 to 30, with every server line of each group.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {
        // Computed per call from the request; this builder uses only getSentEmailClause from it.
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();

        // A null row gives a limit of 5. Removing ", SERVERNAME" from the ranking order makes all
        // server lines of one report and queue time share one DENSERANK, so paging counts groups.
        // The final ORDER BY keeps SERVERNAME to sort lines within a group. Example: "NAME
        // asc,SCHEDULEDREPORTID, QUEUTIME, SERVERNAME " ranks on "NAME asc,SCHEDULEDREPORTID,
        // QUEUTIME ".
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(rankSelector)
                .append(selectTop)
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", SERVERNAME", ""))
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(addFilterValuesAndUnitCount(request))
                .append(groupBy)
                .append(closeRanker)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));

        // Logs the complete SQL text at debug level, including every filter value that was
        // appended.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Same shape as reportBuilder, but queue times are merged, so one group is one report and type
     * and NAME carries the queue-time count.
     */
    private StringBuilder reportBuilderWithoutQueueTime(final CallListReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();

        // Ordering comes from setOrderAndSortWithoutQueueTime because QUEUTIME does not exist in
        // this projection. Naming it in either ORDER BY would make the query fail.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(rankSelector)
                .append(selectTopWithoutQueueTime)
                .append(orderBy)
                .append(setOrderAndSortWithoutQueueTime(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", SERVERNAME", ""))
                .append(selectWithoutQueueTime)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelectWithoutQueueTime)
                .append(addFilterValuesAndUnitCount(request))
                .append(groupByWithoutQueueTime)
                .append(closeRanker)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(orderBy)
                .append(setOrderAndSortWithoutQueueTime(request.getOrderColumnIndex(), request.getOrderSortKeyword()));

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Totals for the hidden variant. It has no paging WHERE, so RCOUNT covers every group that
     * passes the value filters, not just one page.
     */
    private StringBuilder reportTotalBuilderWithoutQueueTime(final CallListReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();

        // Here groupByWithoutQueueTime closes the ranked select directly, and value filters come
        // after closeGrandTotal, so they test the rows of I.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(selectGrandTotal)
                .append(selectTopWithoutQueueTime)
                .append(orderBy)
                .append(setOrderAndSortWithoutQueueTime(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", SERVERNAME", ""))
                .append(selectWithoutQueueTime)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelectWithoutQueueTime)
                .append(groupByWithoutQueueTime)
                .append(closeGrandTotal)
                .append(addFilterValuesAndUnitCount(request))
                .append(groupByRank);

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Totals for the queue-time variant, built the same way as reportTotalBuilderWithoutQueueTime
     * from the queue-time fragments.
     */
    private StringBuilder reportTotalBuilder(final CallListReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();

        // The DENSE_RANK ordering is kept even without paging, because RCOUNT counts distinct
        // ranks and each rank must stand for exactly one report and queue time group.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(selectGrandTotal)
                .append(selectTop)
                .append(orderBy)
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString().replace(", SERVERNAME", ""))
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(groupBy)
                .append(closeGrandTotal)
                .append(addFilterValuesAndUnitCount(request))
                .append(groupByRank);

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Maps a column index and direction to an ORDER BY list without QUEUTIME. Every branch ends
     * with SCHEDULEDREPORTID and SERVERNAME, so equal sort values still keep one report's lines
     * together. Example: index 7 with "DESC" gives "SUMOFTOTALSUCCESSFUL DESC,SCHEDULEDREPORTID,
     * SERVERNAME ".
     */
    private StringBuilder setOrderAndSortWithoutQueueTime(final Integer rowNo, final String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        // A null index or one outside 0 to 10 ignores the keyword and uses the default list
        // without a direction, which SQL Server sorts ascending.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 10) {
            // Only asc or desc, in any letter case, reach the SQL text; any other keyword falls
            // back to the default list.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 2:
                        orderKey.append("REPORTTYPE ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 3:
                        orderKey.append("SENDINGDURATION ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 4:
                        orderKey.append("SUMOFTOTALPENDING ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 5:
                        orderKey.append("SUMOFTOTALSENDING ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 6:
                        orderKey.append("SUMOFTOTALTRYAGAINLATER ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 7:
                        orderKey.append("SUMOFTOTALSUCCESSFUL ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 8:
                        orderKey.append("SUMOFTOTALNODATA ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 9:
                        orderKey.append("SUMOFTOTALFILETOOBIG ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 10:
                        orderKey.append("SUMOFTOTALERROR ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    // Index 0, and here also index 1 since this variant has no case for it, sorts
                    // by NAME.
                    default:
                        orderKey.append("NAME ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                }
            } else {
                // A valid index with a missing or unknown keyword also gets the default list.
                orderKey.append("SCHEDULEDREPORTID, SERVERNAME ");
            }
        } else {
            orderKey.append("SCHEDULEDREPORTID, SERVERNAME ");
        }

        return orderKey;
    }

    /**
     * Queue-time counterpart of setOrderAndSortWithoutQueueTime. Index 1 sorts by QUEUTIME, and
     * the other branches place QUEUTIME after SCHEDULEDREPORTID so one report's queue times stay
     * adjacent. Example: index 4 with "desc" gives "SUMOFTOTALPENDING desc,SCHEDULEDREPORTID,
     * QUEUTIME, SERVERNAME ".
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        // The range and keyword checks work the same as in the variant without queue time.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 10) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    // QUEUTIME is listed first here, so it appears only once in the list.
                    case 1:
                        orderKey.append("QUEUTIME ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, SERVERNAME ");
                        break;
                    case 2:
                        orderKey.append("REPORTTYPE ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 3:
                        orderKey.append("SENDINGDURATION ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 4:
                        orderKey.append("SUMOFTOTALPENDING ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 5:
                        orderKey.append("SUMOFTOTALSENDING ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 6:
                        orderKey.append("SUMOFTOTALTRYAGAINLATER ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 7:
                        orderKey.append("SUMOFTOTALSUCCESSFUL ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 8:
                        orderKey.append("SUMOFTOTALNODATA ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 9:
                        orderKey.append("SUMOFTOTALFILETOOBIG ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    case 10:
                        orderKey.append("SUMOFTOTALERROR ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                    default:
                        orderKey.append("NAME ")
                                .append(orderKeyword)
                                .append(",SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
                        break;
                }
            } else {
                // Default list used when the keyword is missing or unknown.
                orderKey.append("SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
            }
        } else {
            orderKey.append("SCHEDULEDREPORTID, QUEUTIME, SERVERNAME ");
        }

        return orderKey;
    }

    /**
     * Builds the WHERE text for value filters and server-count bounds. It returns an empty builder
     * when neither is given, so nothing is appended to the query. A filter id picks a column from
     * columnList counting from 1: 1 is SENDINGDURATION, 2 to 8 the SUMOF status totals, and 9
     * their sum. An id below 1 or above 9 makes ArrayList.get throw IndexOutOfBoundsException.
     */
    private StringBuilder addFilterValuesAndUnitCount(final CallListReportRequest request) {
        List<String> columnList = new ArrayList<>();
        columnList.add("SENDINGDURATION");
        columnList.add("SUMOFTOTALPENDING");
        columnList.add("SUMOFTOTALSENDING");
        columnList.add("SUMOFTOTALTRYAGAINLATER");
        columnList.add("SUMOFTOTALSUCCESSFUL");
        columnList.add("SUMOFTOTALNODATA");
        columnList.add("SUMOFTOTALFILETOOBIG");
        columnList.add("SUMOFTOTALERROR");
        // Id 9 filters on the group's total email count across all statuses.
        columnList.add("(SUMOFTOTALPENDING + SUMOFTOTALSENDING + SUMOFTOTALTRYAGAINLATER + SUMOFTOTALSUCCESSFUL + SUMOFTOTALNODATA + SUMOFTOTALFILETOOBIG + SUMOFTOTALERROR)");

        StringBuilder result = new StringBuilder();

        // Passed to ReportUtility.setValueFilters with each bound; what that does with it is
        // defined there.
        String endpoint = "report/favourite/sent/list/xxx";

        // Filters are joined with AND. Example: two filters give " WHERE  (A BETWEEN  x AND y)
        // AND  (B != z) ".
        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // A non-blank max gives an inclusive BETWEEN range, while a blank max turns the
                // min into an exclusion with !=.
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                    result.append(" (");
                    result.append(columnList.get(request.getValueFilters().get(i).getId() - 1));
                    result.append(" BETWEEN  ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), endpoint, true));
                    result.append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), endpoint, true)).append(") ");
                } else {
                    // A blank max keeps only the groups whose column differs from the min value.
                    result.append(" (");
                    result.append(columnList.get(request.getValueFilters().get(i).getId() - 1));
                    result.append(" != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), endpoint, true)).append(") ");
                }
                // Writes AND between filters but not after the last one.
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            }
        }

        // DISTINCTSERVERCOUNT counts every server line in a group, including those later merged
        // into 'DIGER', so the bounds test the real server count.
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            // Chooses WHERE or AND depending on whether value filters already wrote text. Example:
            // unitMin 2 and unitMax 5 with no value filters give " WHERE  DISTINCTSERVERCOUNT >= 2
            // AND  DISTINCTSERVERCOUNT <= 5".
            result.append(result.length() == 0 ? " WHERE " : " AND ");
            if (request.getUnitMin() != null) {
                result.append(" DISTINCTSERVERCOUNT >= ").append(request.getUnitMin());
            }
            if (request.getUnitMax() != null) {
                // AND is needed only when both bounds are present; a lone max follows WHERE or AND
                // directly.
                if (request.getUnitMin() != null) {
                    result.append(" AND ");
                }
                result.append(" DISTINCTSERVERCOUNT <= ").append(request.getUnitMax());
            }
        }

        return result;
    }
}
