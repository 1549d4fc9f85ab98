/*
 * Builds and runs two T-SQL queries over the email queue that count sent items per user. One
 * returns a page of per-user, per-status rows; the other returns grand totals for the same
 * filtered set. Both are assembled from the same fixed SQL fragments in the same nesting order,
 * with the request's row limit, sort, filter clause and value-range filter spliced in, so a page's
 * DENSERANK values and the total's RCOUNT line up. getPersonReport maps each row into a
 * SentFavouriteReport and getTotal maps the single aggregate row into a
 * CountsOfSentFavouriteReport. The fragments are shared by every call and only ever appended,
 * never changed.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportPersonTypeNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL as final StringBuilder fragments that each call copies into a new builder. Any
 * edit to a fragment must keep the parentheses opened in one fragment closed by a later one, in
 * both builders.
 */
@Repository
public class SentFavouriteReportPersonTypeNuxtRepository implements ISentFavouriteReportPersonTypeNuxtRepository, LoggerSupport {
    /**
     * Set once by the constructor and used for both queries.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");

    /**
     * Innermost query of the CROSS APPLY, correlated on eq.USERID: for each queue row it pulls
     * that user's default site, department and profile columns. It only compiles inside `select`,
     * which supplies the eq alias.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT " +
            "DEFAULTSITEID AS SITEID, " +
            "DEFAULTDEPARTMENTID AS DEPARTMENTID, " +
            "PROFILEID as PROFILEID, " +
            "USERTYPE AS USERTYPE, " +
            "USERNAME AS USERNAME," +
            "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
            "TITLE AS TITLE, " +
            "DEFAULTBOSSID AS DEFAULTBOSSID " +
            "FROM USERS u " +
            "WITH (NOLOCK) " +
            "WHERE USERID = eq.USERID ");


    /**
     * Wraps selectUsers as tbl and adds the site's COMPANYID through closeDistinctOrganization;
     * DISTINCT collapses duplicate rows the join may produce.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, " +
            "tbl.SITEID, " +
            "tbl.DEPARTMENTID, " +
            "tbl.PROFILEID, " +
            "tbl.USERTYPE, " +
            "tbl.USERNAME, " +
            "tbl.EMPLOYEERECORDNUMBER, " +
            "tbl.TITLE, " +
            "tbl.DEFAULTBOSSID " +
            "FROM ( ");
    /**
     * Closes the tbl subquery; the LEFT JOIN keeps users whose site has no Sites row, with
     * COMPANYID left null.
     */
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN " +
            "Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * Outer wrapper for the page query, closed as F by groupBy, so the page WHERE can filter on
     * DENSERANK; SQL Server does not allow a window function's result in the WHERE of the same
     * SELECT that computes it.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");


    private final StringBuilder selectTop = new StringBuilder(" SELECT EMAILSTATUS, " +
            "USERID, " +
            "TITLE, " +
            "EMPLOYEERECORDNUMBER, " +
            "CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END    USERNAME, " +
            "COMPANYNAME, " +
            "SITENAME, " +
            "DEPARTMENTNAME, " +
            "PROFILEID, " +
            "SUM(TOTALSCHEDULED) TOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) TOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION)                                        TOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM)                                           TOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION)  TOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL)                                           TOTAL, " +
            "SUMOFTOTALSCHEDULED, " +
            "SUMOFTOTALEXPORT, " +
            "SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUMOFTOTALSYSTEMALARM, " +
            "SUMOFTOTALMISSEDCALLNOTIFICATION, " +
            "SUMOFTOTAL, " +
            "USERROWNO, " +
            "DISTINCTCOUNT,  DENSE_RANK() OVER ( ");
    private final StringBuilder select = new StringBuilder(" ) DENSERANK " +
            "FROM " +
            "( SELECT *, " +
            "SUM(TOTALSCHEDULED) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) OVER ( PARTITION BY USERID, DISTINCTCOUNT) SUMOFTOTAL, " +
            "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION " +
            "FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS USERROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY USERID)           AS DISTINCTCOUNT " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID ORDER BY EMAILSTATUS) AS ROWNO FROM (SELECT DISTINCT EMAILSTATUS, " +
            "sentReports.USERID, " +
            "COALESCE(FIRSTNAME, CAST(sentReports.USERID AS VARCHAR))             AS USERNAME, " +
            "COMPANYNAME, " +
            "sentReports.TITLE, " +
            "sentReports.EMPLOYEERECORDNUMBER," +
            "SITENAME, " +
            "DEPARTMENTNAME, " +
            "sentReports.PROFILEID, " +
            "SUM(SCHEDULED) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALSCHEDULED, " +
            "SUM(EXPORT) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALEXPORT, " +
            "SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALSYSTEMNOTIFICATION, " +
            "SUM(SYSTEMALARM) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM, " +
            "SUM(MISSEDCALLNOTIFICATION) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) OVER ( PARTITION BY sentReports.USERID, sentReports.EMAILSTATUS) AS TOTAL, " +
            "MAX(SENTTIME) OVER ( PARTITION BY sentReports.USERID)                AS MAXSENTTIME, " +
            "MIN(SENTTIME) OVER ( PARTITION BY sentReports.USERID)                AS MINSENTTIME " +
            "FROM" +
            "( SELECT CASE " +
            "WHEN eq.SCHEDULEDREPORTID IS NULL " +
            "THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID " +
            "END SCHEDULEDREPORTID, " +
            "CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END  EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN " +
            "eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END   DESCRIPTION, CASE WHEN " +
            "eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END    SCHEDULETYPE, CASE WHEN " +
            "eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM " +
            "ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, CASE WHEN " +
            "eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 " +
            " WHEN eq.TYPE = 3 THEN 12 ELSE 10 END  ELSE eq.TYPE END          REPORTTYPE, " +
            "eq.QUEUTIME, " +
            "eq.SENTTIME, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL THEN 1 ELSE 0 END SCHEDULED, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NULL THEN 1 ELSE 0 END     EXPORT, " +
            "CASE WHEN eq.TYPE = 20 THEN 1 ELSE 0 END                                   SYSTEMNOTIFICATION, " +
            "CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                                   SYSTEMALARM, " +
            "CASE WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                                   MISSEDCALLNOTIFICATION, " +
            "1                AS           TOTAL, " +
            "ert.SERVER, ert.IP, USERID, PROFILEID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, " +
            "EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID" +
            " FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON " +
            "eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");

    /**
     * Closes the CROSS APPLY, whose columns are read through alias A. Unlike the LEFT JOINs around
     * it, CROSS APPLY drops queue rows whose USERID matches no user row.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Closes the per-queue-row source as sentReports and joins the display names: Users for
     * FIRSTNAME (COALESCE falls back to the USERID as text), Department, Sites and Company. The
     * filter clause from createWhereClause is appended right after, so it filters at this level,
     * before the DISTINCT and the window sums in B.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports " +
            "LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN " +
            "Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID LEFT JOIN Sites S ON sentReports.SITEID = " +
            "S.SITEID LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

    /**
     * Closes B, C, D and E in that order; these must match the four subqueries opened in `select`.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");

    /**
     * Groups E's rows and closes F. The USERNAME CASE is repeated because SQL Server cannot group
     * by a select-list alias. Every non-aggregated column of selectTop, including those used in
     * the rank's ORDER BY, must appear here or the query fails.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY EMAILSTATUS, DISTINCTCOUNT, USERROWNO, USERID, " +
            "CASE WHEN USERROWNO = @limit THEN 'DIGER' ELSE USERNAME END, COMPANYNAME, SITENAME, DEPARTMENTNAME, " +
            "TITLE, EMPLOYEERECORDNUMBER, PROFILEID, SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, " +
            "SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL " +
            ") F ");

    /**
     * Aggregates all of F into one row. RCOUNT counts distinct ranks, the same unit the page WHERE
     * uses, so with pages of 10 ranks an RCOUNT of 23 spans three pages. SUM over an empty F gives
     * NULL, which getLong reads as 0.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, " +
            "SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) AS GRANDTOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) AS GRANDTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) AS GRANDTOTAL " +
            "FROM ( ");

    /**
     * Used both for the rank's ORDER BY and for the final ordering of the page.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    public SentFavouriteReportPersonTypeNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Runs the page query and maps each result row, one per user and status group, into a
     * SentFavouriteReport. Numeric columns read with getLong give 0 for SQL NULL, while TITLE and
     * EMPLOYEERECORDNUMBER are checked with getObject so a NULL stays null. The list is empty when
     * no rank falls inside the page.
     */
    @Override
    public List<SentFavouriteReport> getPersonReport(SentFavouriteReportRequest request) {

        // Create query for using in request and return result of query //
        StringBuilder query = reportBuilder(request);
            return jdbcTemplate
                    .query(
                            query.toString(),
                            (rs, rowNum) -> SentFavouriteReport.builder()
                                    .status(rs.getInt("EMAILSTATUS"))
                                    .userId(rs.getLong("USERID"))
                                    .profileId(rs.getInt("PROFILEID"))
                                    .userName(rs.getString("USERNAME"))
                                    .companyName(rs.getString("COMPANYNAME"))
                                    .siteName(rs.getString("SITENAME"))
                                    .departmentName(rs.getString("DEPARTMENTNAME"))
                                    .systemAlarm(rs.getLong("TOTALSYSTEMALARM"))
                                    .systemNotification(rs.getLong("TOTALSYSTEMNOTIFICATION"))
                                    .missedCallNotification(rs.getLong("TOTALMISSEDCALLNOTIFICATION"))
                                    .scheduled(rs.getLong("TOTALSCHEDULED"))
                                    .export(rs.getLong("TOTALEXPORT"))
                                    .rowTotal(rs.getLong("TOTAL"))
                                    .totalSystemAlarm(rs.getLong("SUMOFTOTALSYSTEMALARM"))
                                    .totalSystemNotification(rs.getLong("SUMOFTOTALSYSTEMNOTIFICATION"))
                                    .totalMissedCallNotification(rs.getLong("SUMOFTOTALMISSEDCALLNOTIFICATION"))
                                    .totalScheduled(rs.getLong("SUMOFTOTALSCHEDULED"))
                                    .totalExport(rs.getLong("SUMOFTOTALEXPORT"))
                                    .totalRowTotal(rs.getLong("SUMOFTOTAL"))
                                    .distinctEntityCount(rs.getLong("DISTINCTCOUNT"))
                                    .denseRank(rs.getLong("DENSERANK"))
                                    .title(rs.getObject("TITLE") == null ? null : rs.getString("TITLE"))
                                    .recordNo(rs.getObject("EMPLOYEERECORDNUMBER") == null ? null : rs.getString("EMPLOYEERECORDNUMBER"))
                                    .build()
                    );

    }

    /**
     * Runs the grand-total query for the same request; queryForObject requires exactly one row,
     * which the ungrouped aggregate of selectGrandTotal supplies.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request) {
        // Create query for using in request and return result of query //
        StringBuilder query = reportTotalBuilder(request);
        return jdbcTemplate
                .queryForObject(
                        query.toString(),
                        (rs, rowNum) -> CountsOfSentFavouriteReport.builder()
                                .rCount(rs.getLong("RCOUNT"))
                                .systemAlarmCount(rs.getLong("GRANDTOTALSYSTEMALARM"))
                                .systemNotificationCount(rs.getLong("GRANDTOTALSYSTEMNOTIFICATION"))
                                .missedCallNotificationCount(rs.getLong("GRANDTOTALMISSEDCALLNOTIFICATION"))
                                .scheduledCount(rs.getLong("GRANDTOTALSCHEDULED"))
                                .exportCount(rs.getLong("GRANDTOTALEXPORT"))
                                .totalCount(rs.getLong("GRANDTOTAL"))
                                .build()
                );
    }

    /**
     * Assembles the page query: fragments open subqueries outer to inner and close them inner to
     * outer, with the row cap, rank order, filter clause and value-range filter slotted in
     * between. getPerPage() must be non-null because intValue is called on it. The value-range
     * filter is placed after ') E', inside the grouped query. The final WHERE keeps ranks offset +
     * 1 to offset + count; offset 20 and count 10 give DENSERANK BETWEEN 21 AND 30, ordered by
     * rank and then USERROWNO so each user's status rows stay in order.
     */
    private StringBuilder reportBuilder(SentFavouriteReportRequest request) {
        // create where clause for request  //
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        // Strips a leading '-' so the switch in setOrderAndSort sees the bare key; the direction
        // is read again from request.getSort(). A null sort stays null and takes the default
        // ordering.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // page size; the requested page holds dense ranks offset + 1 to offset + count //
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        // build query from request //
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(selectAll)
                .append(selectTop)
                .append(orderBy)
                .append(setOrderAndSort(request, tempSort))
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                // append where clause generated from separate method //
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request,
                        SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS))
                .append(groupBy)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(ReportHelper.resolveOffset(request) + 1)
                .append(" AND ")
                .append(ReportHelper.resolveOffset(request) + count)
                .append(orderBy)
                .append("DENSERANK, USERROWNO");

        // Logs the full SQL at debug level, including the spliced request values.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the grand-total query from the same fragments and the same rank order as
     * reportBuilder, so its DENSERANK groups match those of the page query; it has no page WHERE
     * and no final ORDER BY. Here the value-range filter follows groupBy, so it lands after ') F'
     * in the outer aggregate query.
     */
    private StringBuilder reportTotalBuilder(SentFavouriteReportRequest request) {
        // create where clause for request  //
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();

        // Same prefix stripping as reportBuilder; it is needed because the rank order decides how
        // many distinct ranks RCOUNT counts.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // build query from request //
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(selectGrandTotal)
                .append(selectTop)
                .append(orderBy)
                .append(setOrderAndSort(request, tempSort))
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                // append where clause generated from separate method //
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(groupBy)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request,
                        SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS));
        // Logs the assembled grand-total SQL at debug level.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Returns the ORDER BY body for DENSE_RANK. The sort key without its '-' picks the column, and
     * a '-' on request.getSort() gives DESC, otherwise ASC; unknown keys and null fall to the
     * default. For example, "-totalExport" yields "SUMOFTOTALEXPORT DESC,USERID ".
     */
    private StringBuilder setOrderAndSort(SentFavouriteReportRequest request, String sort) {
        // create order for sorting query //
        StringBuilder orderKey = new StringBuilder();

        // decide which column to use for sorting //
        switch (Objects.toString(sort, "")) {
            // Orders by DEPARTMENTNAME alone with no USERID tie-breaker, so every user of one
            // department gets the same rank and the page window counts departments, not users.
            // request.getSort() is non-null here because a named case matched.
            case "organization":
                orderKey.append("DEPARTMENTNAME ")
                        .append(
                                request.getSort().startsWith("-") ? "DESC" : "ASC"
                        );
                break;
            // Each total sort ranks by a per-user sum from E; the trailing USERID separates users
            // with equal sums so each user keeps a rank of its own.
            case "totalSystemAlarm":
                orderKey.append("SUMOFTOTALSYSTEMALARM ")
                        .append(
                                request.getSort().startsWith("-") ? "DESC" : "ASC"
                        ).append(",USERID ");
                break;
            case "totalSystemNotification":
                orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ")
                        .append(
                                request.getSort().startsWith("-") ? "DESC" : "ASC"
                        ).append(",USERID ");
                break;
            case "totalMissedCallNotification":
                orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ")
                        .append(
                                request.getSort().startsWith("-") ? "DESC" : "ASC"
                        ).append(",USERID ");
                break;
            case "totalScheduled":
                orderKey.append("SUMOFTOTALSCHEDULED ")
                        .append(
                                request.getSort().startsWith("-") ? "DESC" : "ASC"
                        ).append(",USERID ");
                break;
            case "totalExport":
                orderKey.append("SUMOFTOTALEXPORT ")
                        .append(
                                request.getSort().startsWith("-") ? "DESC" : "ASC"
                        ).append(",USERID ");
                break;
            case "totalRowTotal":
                orderKey.append("SUMOFTOTAL ")
                        .append(
                                request.getSort().startsWith("-") ? "DESC" : "ASC"
                        ).append(",USERID ");
                break;
            // MIN(USERNAME) aggregates each group's source USERNAME, taken before the 'DIGER'
            // replacement, so a user's capped rows still rank with that user's other rows. The
            // null check covers the case where no sort was sent.
            default:
                orderKey.append("MIN(USERNAME) ")
                        .append(
                                Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? "DESC" : "ASC"
                        ).append(",USERID ");
        }
        // The caller appends this text right after orderBy, inside the DENSE_RANK() OVER ( that
        // selectTop opened.
        return orderKey;
    }
}
