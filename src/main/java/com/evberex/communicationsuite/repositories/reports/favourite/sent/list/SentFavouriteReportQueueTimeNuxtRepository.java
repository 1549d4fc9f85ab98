/*
 * Builds and runs SQL Server queries that report queued report emails per scheduled report and per
 * queue time, with one count for each delivery status. The text fragments held in the fields are
 * joined in one fixed order by reportBuilder and reportTotalBuilder. Each fragment opens or closes
 * a subquery that a later fragment finishes, so the order of the appends must stay as it is.
 * getQueueTimeReport returns one page of rows, paged by a DENSE_RANK value. getTotal runs the same
 * inner query and sums it into one row of grand totals and a rank count.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.list.ISentFavouriteReportQueueTimeNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose only mutable state is the injected JdbcTemplate; the SQL fragments below
 * are only ever read, so every call assembles its query from the same text.
 */
@Repository
public class SentFavouriteReportQueueTimeNuxtRepository implements ISentFavouriteReportQueueTimeNuxtRepository, LoggerSupport {

    /**
     * Assigned once by the constructor and used by both public methods to run the assembled SQL.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    /**
     * Correlated user lookup. Its reference to eq.USERID only resolves because it is placed inside
     * the CROSS APPLY that ends the select fragment.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, " +
                                                    "DEFAULTDEPARTMENTID AS DEPARTMENTID, " +
                                                    "PROFILEID as PROFILEID, " +
                                                    "USERNAME AS USERNAME," +
                                                    "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
                                                    "TITLE AS TITLE, " +
                                                    "DEFAULTBOSSID AS DEFAULTBOSSID, " +
                                                    "USERTYPE AS USERTYPE FROM USERS u WITH (NOLOCK) " +
                                                    "WHERE USERID = eq.USERID ");
    /**
     * Wraps the user lookup as tbl and adds the site's COMPANYID. DISTINCT removes duplicate user
     * rows that the Sites join could produce.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(
            " SELECT DISTINCT " +
            "Sites.COMPANYID, " +
            "tbl.SITEID, " +
            "tbl.DEPARTMENTID, " +
            "tbl.PROFILEID, " +
            "tbl.USERNAME, " +
            "tbl.EMPLOYEERECORDNUMBER, " +
            "tbl.TITLE, " +
            "tbl.DEFAULTBOSSID, " +
            "tbl.USERTYPE " +
            "FROM ( "
    );
    /**
     * Closes the tbl subquery. With a LEFT JOIN, a user whose site has no Sites row is kept with a
     * null COMPANYID.
     */
    private final StringBuilder closeDistinctOrganization = new StringBuilder(
            " ) tbl " +
            "LEFT JOIN Sites ON " +
            "tbl.SITEID = Sites.SITEID "
    );

    private final StringBuilder selectTop = new StringBuilder(
            " SELECT " +
            "SCHEDULEDREPORTID, " +
            "NAME, " +
            "CASE WHEN QUQUETIMEROWNO = @limit THEN 'DIGER' ELSE CONVERT(VARCHAR(23), QUEUTIME, 121) END QUEUTIME, " +
            "SENDINGDURATION, " +
            "SCHEDULETYPE, " +
            "SCHEDULEDAYS, " +
            "TIME, " +
            "REPORTTYPE, " +
            "SERVER, " +
            "IP, " +
            "SUM(TOTALPENDING) TOTALPENDING, " +
            "SUM(TOTALSENDING) TOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER) TOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) TOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) TOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) TOTALFILETOOBIG, " +
            "SUM(TOTALERROR) TOTALERROR, " +
            "SUMOFTOTALPENDING, " +
            "SUMOFTOTALSENDING, " +
            "SUMOFTOTALTRYAGAINLATER, " +
            "SUMOFTOTALSUCCESSFUL, " +
            "SUMOFTOTALNODATA, " +
            "SUMOFTOTALFILETOOBIG, " +
            "SUMOFTOTALERROR, " +
            "DISTINCTQUEUETIMECOUNT, " +
            "DENSE_RANK() OVER ( "
    );

    private final StringBuilder select = new StringBuilder(
            " ) DENSERANK " +
            "FROM (" +
            "SELECT " +
            "*, " +
            "SUM(TOTALPENDING) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "SCHEDULEDREPORTID, " +
            "DISTINCTQUEUETIMECOUNT" +
            ") " +
            "SUMOFTOTALPENDING, " +
            "SUM(TOTALSENDING) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "SCHEDULEDREPORTID, " +
            "DISTINCTQUEUETIMECOUNT" +
            ") " +
            "SUMOFTOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER)" +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "SCHEDULEDREPORTID, " +
            "DISTINCTQUEUETIMECOUNT" +
            ") " +
            "SUMOFTOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "SCHEDULEDREPORTID, " +
            "DISTINCTQUEUETIMECOUNT" +
            ") " +
            "SUMOFTOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "SCHEDULEDREPORTID, " +
            "DISTINCTQUEUETIMECOUNT" +
            ") " +
            "SUMOFTOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "SCHEDULEDREPORTID, " +
            "DISTINCTQUEUETIMECOUNT" +
            ") " +
            "SUMOFTOTALFILETOOBIG, " +
            "SUM(TOTALERROR) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "SCHEDULEDREPORTID, " +
            "DISTINCTQUEUETIMECOUNT" +
            ") " +
            "SUMOFTOTALERROR, " +
            "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS SENDINGDURATION " +
            "FROM " +
            "( " +
            "SELECT " +
            "*,  " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS QUQUETIMEROWNO,  " +
            "MAX(ROWNO) " +
            "OVER " +
            "(PARTITION BY SCHEDULEDREPORTID) AS DISTINCTQUEUETIMECOUNT " +
            "FROM " +
            "(" +
            "SELECT " +
            "*, " +
            "ROW_NUMBER() " +
            "OVER " +
            "(PARTITION BY SCHEDULEDREPORTID ORDER BY QUEUTIME) AS ROWNO FROM (SELECT " +
            "SCHEDULEDREPORTID, " +
            "NAME, " +
            "REPORTTYPE, " +
            "SCHEDULETYPE, " +
            "SCHEDULEDAYS, " +
            "TIME, " +
            "QUEUTIME, " +
            "SERVER, " +
            "IP, " +
            "TOTALPENDING, " +
            "TOTALSENDING, " +
            "TOTALTRYAGAINLATER, " +
            "TOTALSUCCESSFUL, " +
            "TOTALNODATA, " +
            "TOTALFILETOOBIG, " +
            "TOTALERROR, " +
            "MAXSENTTIME, " +
            "MINSENTTIME " +
            "FROM (" +
            "SELECT DISTINCT " +
            "SCHEDULEDREPORTID, " +
            "NAME, " +
            "REPORTTYPE, " +
            "SCHEDULETYPE, " +
            "SCHEDULEDAYS, " +
            "TIME, " +
            "QUEUTIME, " +
            "SERVER, " +
            "IP, " +
            "SUM(PENDING) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID) " +
            "AS TOTALPENDING, " +
            "SUM(SENDING) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS TOTALSENDING, " +
            "SUM(TRYAGAINLATER) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS TOTALTRYAGAINLATER, " +
            "SUM(SUCCESSFUL) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS TOTALSUCCESSFUL, " +
            "SUM(NODATA) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS TOTALNODATA, " +
            "SUM(FILETOOBIG) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS TOTALFILETOOBIG, " +
            "SUM(ERROR) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS TOTALERROR, " +
            "MAX(SENTTIME) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS MAXSENTTIME, " +
            "MIN(SENTTIME) " +
            "OVER " +
            "( " +
            "PARTITION BY " +
            "QUEUTIME, " +
            "SCHEDULEDREPORTID" +
            ") " +
            "AS MINSENTTIME " +
            "FROM " +
            "(" +
            "SELECT " +
            "eq.USERID, " +
            "CASE " +
                "WHEN " +
                "eq.SCHEDULEDREPORTID IS NULL " +
                "THEN " +
                "BINARY_CHECKSUM(eq.SUBJECT) " +
                "ELSE " +
                "eq.SCHEDULEDREPORTID " +
                "END SCHEDULEDREPORTID, " +
            "CASE " +
                "WHEN " +
                "eq.STATUS IS NULL " +
                "THEN " +
                "0 " +
                "ELSE " +
                "eq.STATUS " +
                "END EMAILSTATUS, " +
            "eq.SUBJECT NAME, " +
            "CASE " +
                "WHEN " +
                "eq.SCHEDULEDREPORTID IS NULL " +
                "THEN " +
                "eq.PARAMS " +
                "ELSE " +
                "sr.DESCRIPTION " +
                " END DESCRIPTION, " +
            " sr.TIME, " +
            " sr.SCHEDULEDAYS, " +
            "CASE " +
                "WHEN " +
                "eq.SCHEDULEDREPORTID IS NULL " +
                "THEN " +
                "-1 " +
                "ELSE " +
                "sr.SCHEDULETYPE " +
                "END SCHEDULETYPE, " +
            "CASE " +
                "WHEN " +
                "eq.SCHEDULEDREPORTID IS NULL " +
                "THEN " +
                "0 " +
                "ELSE " +
                "(" +
                    "SELECT " +
                    "COUNT(FAVOURITEREPORTID) " +
                    "FROM " +
                    "ScheduledFavouriteReport " +
                    "WHERE " +
                    "SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID" +
                ") " +
                "END AS FAVCOUNT, " +
            "CASE " +
                "WHEN " +
                "eq.REPORTEXPORTID IS NOT NULL " +
                "THEN " +
                "CASE " +
                        "WHEN " +
                        "eq.TYPE = 2 " +
                        "OR " +
                        "eq.TYPE = 4 " +
                        "THEN " +
                        "10 " +
                        "WHEN " +
                        "eq.TYPE = 6 " +
                        "THEN " +
                        "11 " +
                        "WHEN " +
                        "eq.TYPE = 3 " +
                        "THEN " +
                        "12 " +
                        "ELSE " +
                        "10 " +
                        "END " +
            "ELSE " +
                "eq.TYPE " +
                "END  REPORTTYPE, " +
            "eq.QUEUTIME, " +
            "eq.SENTTIME, " +
            "CASE " +
                "WHEN " +
                "eq.STATUS IS NULL" +
                " THEN 1 " +
                "ELSE " +
                "0 " +
                "END PENDING, " +
            "CASE " +
                "WHEN " +
                "eq.STATUS = 1 " +
                "THEN " +
                "1 " +
                "ELSE " +
                "0 " +
                "END SENDING, " +
            "CASE WHEN " +
                "eq.STATUS = 2 " +
                "THEN " +
                "1 " +
                "ELSE " +
                "0 " +
                "END TRYAGAINLATER, " +
            "CASE " +
                "WHEN " +
                "eq.STATUS = 3 " +
                "THEN 1 " +
                "ELSE " +
                "0 " +
                "END SUCCESSFUL, " +
            "CASE " +
                "WHEN " +
                "eq.STATUS = 4 " +
                "THEN " +
                "1 " +
                "ELSE " +
                "0 " +
                "END NODATA, " +
            "CASE " +
                "WHEN " +
                "eq.STATUS = 5 " +
                "THEN 1 " +
                "ELSE " +
                "0 " +
                "END FILETOOBIG, " +
            "CASE " +
                "WHEN " +
                "(" +
                    "eq.STATUS < 1 " +
                    "OR " +
                    "eq.STATUS > 5" +
                ") " +
                "THEN " +
                "1 " +
                "ELSE " +
                "0 " +
                "END ERROR, " +
            "ert.SERVER, " +
            "ert.IP, " +
            "PROFILEID, " +
            "SITEID, " +
            "COMPANYID, " +
            "DEPARTMENTID, " +
            "USERNAME, " +
            "USERTYPE, " +
            "EMPLOYEERECORDNUMBER, " +
            "A.TITLE, " +
            "DEFAULTBOSSID, " +
            "EMAIL " +
            "FROM " +
            "EmailQueue eq " +
            "LEFT JOIN EngineRunTime ert " +
            "ON eq.EngineID = ert.ID " +
            "LEFT JOIN ScheduledReport sr " +
            "ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY ( "
    );

    private final StringBuilder selectWhere = new StringBuilder(" WHERE SCHEDULEDREPORTID IS NOT NULL OR (SCHEDULEDREPORTID IS NULL AND REPORTEXPORTID IS NULL) ");
    /**
     * Closes the CROSS APPLY subquery and names it A, whose TITLE the select list reads as
     * A.TITLE.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Closes the per-email subquery as sentReports. The clauses appended right after it filter on
     * that alias.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports ");
    /**
     * Closes five levels in turn: C, the DISTINCT per-queue-time sums; D, a GROUP BY over every
     * column of C that leaves one row per combination; E, the row numbers; F, the capped numbers
     * and the queue-time count; and G, the report-wide window sums. It leaves the text back in the
     * FROM clause of selectTop.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" " +
            ") C " +
            "GROUP BY " +
            "SCHEDULEDREPORTID, " +
            "NAME, " +
            "REPORTTYPE, " +
            "QUEUTIME, " +
            "SCHEDULETYPE, " +
            "SCHEDULEDAYS, " +
            "TIME, " +
            "SERVER, " +
            "IP, " +
            "TOTALPENDING, " +
            "TOTALSENDING, " +
            "TOTALTRYAGAINLATER, " +
            "TOTALSUCCESSFUL, " +
            "TOTALNODATA, " +
            "TOTALFILETOOBIG, " +
            "TOTALERROR, " +
            "MAXSENTTIME, " +
            "MINSENTTIME) D) E " +
            ") F" +
            ") G ");

    /**
     * Must list every non-aggregated column of selectTop, with the same CASE text, or SQL Server
     * rejects the query. Capped queue times merge into one 'DIGER' row only when the other listed
     * columns also match, such as SENDINGDURATION, SERVER and IP.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY " +
            "SCHEDULEDREPORTID, " +
            "NAME, " +
            "REPORTTYPE, " +
            "QUEUTIME, " +
            "SENDINGDURATION, " +
            "SCHEDULETYPE, " +
            "SCHEDULEDAYS, " +
            "TIME, " +
            "SERVER, " +
            "IP, " +
            "SUMOFTOTALPENDING, " +
            "SUMOFTOTALSENDING, " +
            "SUMOFTOTALTRYAGAINLATER, " +
            "SUMOFTOTALSUCCESSFUL, " +
            "SUMOFTOTALNODATA, " +
            "SUMOFTOTALFILETOOBIG, " +
            "SUMOFTOTALERROR, " +
            "DISTINCTQUEUETIMECOUNT, " +
            "CASE WHEN QUQUETIMEROWNO = @limit THEN 'DIGER' ELSE CONVERT(VARCHAR(23), QUEUTIME, 121) END ");

    /**
     * Wraps the ranked rows so that the DENSERANK alias can be filtered in an outer WHERE; it
     * cannot be filtered in the same SELECT that defines it.
     */
    private final StringBuilder rankSelector = new StringBuilder(" SELECT * FROM ( ");
    /**
     * Closes the ranking wrapper as H, and the BETWEEN paging filter follows it.
     */
    private final StringBuilder closeRanker = new StringBuilder(" ) H ");

    /**
     * Opens two levels for the totals query. The inner level J sums the per-row counts within each
     * DENSERANK. The outer level adds those sums and counts the distinct ranks. That rank count is
     * the same number that reportBuilder pages over.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(
            " SELECT " +
            "COUNT(DISTINCT DENSERANK) RCOUNT, " +
            "SUM(SUMOFTOTALPENDING) GRANDTOTALPENDING, " +
            "SUM(SUMOFTOTALSENDING) GRANDTOTALSENDING, " +
            "SUM(SUMOFTOTALTRYAGAINLATER) GRANDTOTALTRYAGAINLATER, " +
            "SUM(SUMOFTOTALSUCCESSFUL) GRANDTOTALSUCCESSFUL, " +
            "SUM(SUMOFTOTALNODATA) GRANDTOTALNODATA, " +
            "SUM(SUMOFTOTALFILETOOBIG) GRANDTOTALFILETOOBIG, " +
            "SUM(SUMOFTOTALERROR) GRANDTOTALERROR " +
            "FROM ( SELECT DENSERANK, " +
            "SUM(TOTALPENDING) SUMOFTOTALPENDING, " +
            "SUM(TOTALSENDING) SUMOFTOTALSENDING, " +
            "SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, " +
            "SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
            "SUM(TOTALNODATA) SUMOFTOTALNODATA, " +
            "SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, " +
            "SUM(TOTALERROR) SUMOFTOTALERROR " +
            "FROM ( ");

    /**
     * Closes the ranked report query as I; in the totals query the value filter is appended after
     * this alias.
     */
    private final StringBuilder closeGrandTotal = new StringBuilder(" ) I ");

    private final StringBuilder groupByRank = new StringBuilder(" GROUP BY DENSERANK ) J ");

    /**
     * Used twice in reportBuilder: inside the DENSE_RANK window and as the final ORDER BY. Both
     * use the same sort key, so page order follows rank order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Runs the paged query and maps each row. QUEUTIME is read as a string because it holds either
     * a formatted timestamp or 'DIGER'. The SUMOF columns repeat the same report-wide totals on
     * every row of a report.
     */
    @Override
    public List<SentFavouriteReport> getQueueTimeReport(SentFavouriteReportRequest request) {
        StringBuilder query = reportBuilder(request);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> SentFavouriteReport.builder()
                .scheduledReportId(rs.getLong("SCHEDULEDREPORTID"))
                .reportName(rs.getString("NAME"))
                .queueTime(rs.getString("QUEUTIME"))
                .scheduleType(rs.getInt("SCHEDULETYPE"))
                .scheduleDays(rs.getString("SCHEDULEDAYS"))
                .scheduleTime(rs.getString("TIME"))
                .sendingDuration(rs.getLong("SENDINGDURATION"))
                .reportType(rs.getString("REPORTTYPE"))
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
                .distinctEntityCount(rs.getLong("DISTINCTQUEUETIMECOUNT"))
                .denseRank(rs.getLong("DENSERANK"))
                .build());
    }
    /**
     * Runs the totals query. The outer SELECT aggregates with no GROUP BY, so it returns exactly
     * one row even when nothing matches, which is what queryForObject needs. On empty input RCOUNT
     * is 0 and the SUM columns are NULL, which getLong reads as 0.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request) {
        StringBuilder query = reportTotalBuilder(request);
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
     * Builds the paged report SQL by appending the fragments in the order that balances their
     * parentheses. The where clauses come from the request and are placed inside the sentReports
     * level. The value filter comes after G, before the GROUP BY.
     */
    private StringBuilder reportBuilder(SentFavouriteReportRequest request) {
        // Builds the request-specific filter text that is appended after the sentReports alias.
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Removes a leading minus so the switch in setOrderAndSort can match the field name. The
        // direction is still read from the untouched request.getSort().
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // Calls getPerPage().intValue() without a null check, so the request must carry a page
        // size. The returned count sets how many ranks one page covers.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        // Appends the ranking wrapper and the report query, then keeps only ranks from offset+1 to
        // offset+count. For example, an offset of 20 and a count of 10 give DENSERANK BETWEEN 21
        // AND 30. A rank groups rows with equal sort values and the same SCHEDULEDREPORTID, so a
        // page can return more rows than count. The same sort key is passed to the window and to
        // the final ORDER BY.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(rankSelector).append(selectTop)
                .append(orderBy).append(setOrderAndSort(tempSort, request).toString())
                .append(select).append(selectDistinctOrganization)
                .append(selectUsers).append(closeDistinctOrganization)
                .append(firstCloseSelect).append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(" AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') ")
                .append(restOfCloseSelect).append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_LIST_DATE_VALUE_FILTER_COLUMNS))
                .append(groupBy).append(closeRanker)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(ReportHelper.resolveOffset(request) + 1).append(" AND ").append(ReportHelper.resolveOffset(request) + count)
                .append(orderBy)
                .append(setOrderAndSort(tempSort, request));


        // The full SQL text is logged at error level before it is returned.
        getLogger().error("QUERY:: " + query.toString());
        return query;

    }

    /**
     * Builds the totals SQL. It uses the same inner fragments as reportBuilder, but without the H
     * wrapper and the paging filter. Here the value filter is appended after alias I, so it
     * applies to the grouped report rows rather than to G.
     */
    private StringBuilder reportTotalBuilder(SentFavouriteReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // The sort key is still needed here because DENSE_RANK requires an ORDER BY. It changes
        // which rows share a rank and therefore RCOUNT.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(selectGrandTotal).append(selectTop)
                .append(orderBy).append(setOrderAndSort(tempSort, request).toString())
                .append(select).append(selectDistinctOrganization)
                .append(selectUsers).append(closeDistinctOrganization)
                .append(firstCloseSelect).append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(" AND (sentReports.EMAIL IS NOT NULL AND sentReports.EMAIL != '') ")
                .append(restOfCloseSelect).append(groupBy).append(closeGrandTotal)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_LIST_DATE_VALUE_FILTER_COLUMNS))
                .append(groupByRank);

        // This variant logs its SQL at debug level, unlike reportBuilder.
        getLogger().debug("QUERY:: " + query.toString());
        return query;

    }

    /**
     * Maps a sort field name to SQL ORDER BY text. It takes DESC when the raw request sort starts
     * with a minus and ASC otherwise. SCHEDULEDREPORTID is always appended last with no direction,
     * so ties fall back to ascending id. For example, "-totalError" gives "SUMOFTOTALERROR
     * DESC,SCHEDULEDREPORTID".
     */
    private StringBuilder setOrderAndSort(String sort, SentFavouriteReportRequest request) {
        StringBuilder orderKey = new StringBuilder();
        // Objects.toString turns a null sort into an empty string, so a null falls to the default
        // branch. In every named case the sort matched a field name, which means request.getSort()
        // is non-null there.
        switch (Objects.toString(sort, "")) {
            case "scheduleTime":
                // The schedule sort orders by three columns in the same direction: type, then
                // days, then time.
                orderKey.append("SCHEDULETYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDAYS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",TIME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "reportType":
                orderKey.append("REPORTTYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "totalPending":
                orderKey.append("SUMOFTOTALPENDING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "totalSending":
                orderKey.append("SUMOFTOTALSENDING ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "totalTryAgainLater":
                orderKey.append("SUMOFTOTALTRYAGAINLATER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "totalSuccess":
                orderKey.append("SUMOFTOTALSUCCESSFUL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "totalNoData":
                orderKey.append("SUMOFTOTALNODATA ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "totalFileTooBig":
                orderKey.append("SUMOFTOTALFILETOOBIG ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            case "totalError":
                orderKey.append("SUMOFTOTALERROR ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
            // A null, unknown or empty sort orders by NAME. Objects.toString is needed here
            // because request.getSort() may be null in this branch.
            default:
                orderKey.append("NAME ").append(Objects.toString(request.getSort(), "").startsWith("-") ? "DESC" : "ASC")
                        .append(",SCHEDULEDREPORTID ");
                break;
        }
        return orderKey;
    }

    /**
     * Constructor injection supplies the JdbcTemplate; the repository does not check it for null.
     */
    public SentFavouriteReportQueueTimeNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
