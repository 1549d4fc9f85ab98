/*
 * Builds and runs SQL Server reports of queued emails, grouped by the sending user's default site
 * and by email status, with paging by site and a separate grand-total query. Both public methods
 * assemble one T-SQL batch from the same fragment fields in a fixed order: the @limit declaration,
 * an outer select, the ranked and grouped select, the sort key from setOrderAndSort, the nested
 * subqueries over EmailQueue, the request's sent-email clause and a value filter. getSiteReport
 * pages the ranked rows and maps each to a SentFavouriteReport, while getTotal sums the same
 * grouped rows into one CountsOfSentFavouriteReport. The fragments only parse when appended in
 * this order, because each one closes parentheses opened by earlier ones.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Each call builds its own query, and the fragment fields are only read by append and never
 * changed, so every call to this bean shares them.
 */
@Repository
public class SentFavouriteReportSiteTypeNuxtRepository implements ISentFavouriteReportSiteTypeNuxtRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
    /**
     * Correlated on eq.USERID of the EmailQueue row, so it only parses inside the CROSS APPLY
     * opened at the end of select. The user's default site and department are what attribute each
     * email to a site.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, " +
            "DEFAULTDEPARTMENTID AS DEPARTMENTID, " +
            "PROFILEID as PROFILEID, " +
            "USERTYPE AS USERTYPE, " +
            "USERNAME AS USERNAME," +
            "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
            "TITLE AS TITLE, " +
            "DEFAULTBOSSID AS DEFAULTBOSSID " +
            "FROM USERS u WITH (NOLOCK) WHERE " +
            "USERID = eq.USERID ");
    /**
     * Wraps selectUsers, and closeDistinctOrganization joins the result to Sites to add the
     * company of the default site; if no site matches, COMPANYID is null.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, " +
            "tbl.DEPARTMENTID, " +
            "tbl.PROFILEID, " +
            "tbl.USERTYPE, " +
            "tbl.USERNAME, " +
            "tbl.EMPLOYEERECORDNUMBER, " +
            "tbl.TITLE, " +
            "tbl.DEFAULTBOSSID " +
            "FROM ( ");
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * Outer wrapper used only by getSiteReport, so that the DENSERANK alias can be filtered in the
     * WHERE appended after groupBy closes the inner select as F.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");
    // Rows of a site beyond @limit are merged into a single 'DIGER' row
    private final StringBuilder selectTop = new StringBuilder(" SELECT " +
            "EMAILSTATUS, " +
            "SITEID, " +
            "CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END    SITENAME, " +
            "COMPANYNAME, " +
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
            "SITEROWNO, " +
            "DISTINCTCOUNT, " +
            " DENSE_RANK() OVER ( ");
    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM " +
            "( SELECT *, " +
            "SUM(TOTALSCHEDULED) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) OVER ( PARTITION BY SITEID, DISTINCTCOUNT) SUMOFTOTAL, " +
            "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION " +
            "FROM (SELECT *, " +
            "CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS SITEROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY SITEID)           AS DISTINCTCOUNT " +
            "FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY EMAILSTATUS) AS ROWNO " +
            "FROM (SELECT DISTINCT EMAILSTATUS, " +
            "sentReports.SITEID, " +
            "COMPANYNAME, " +
            "SITENAME, " +
            "SUM(SCHEDULED) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALSCHEDULED, " +
            "SUM(EXPORT) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALEXPORT, " +
            "SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALSYSTEMNOTIFICATION, " +
            "SUM(SYSTEMALARM) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM, " +
            "SUM(MISSEDCALLNOTIFICATION) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) OVER ( PARTITION BY sentReports.SITEID, sentReports.EMAILSTATUS) AS TOTAL, " +
            "MAX(SENTTIME) OVER ( PARTITION BY sentReports.SITEID)                AS MAXSENTTIME, " +
            "MIN(SENTTIME) OVER ( PARTITION BY sentReports.SITEID)                AS MINSENTTIME " +
            "FROM( " +
            "SELECT CASE " +
            "WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) " +
            "ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, " +
            "CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END  EMAILSTATUS, " +
            "eq.SUBJECT NAME, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END   DESCRIPTION, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END    SCHEDULETYPE, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE " +
            "(SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport " +
            "WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, " +
            "CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN " +
            "CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11 WHEN eq.TYPE = 3 THEN 12 ELSE 10 END " +
            "ELSE eq.TYPE END          REPORTTYPE, " +
            "eq.QUEUTIME, eq.SENTTIME, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL THEN 1 ELSE 0 END SCHEDULED, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NULL THEN 1 ELSE 0 END     EXPORT, " +
            "CASE WHEN eq.TYPE = 20 THEN 1 ELSE 0 END                                   SYSTEMNOTIFICATION, " +
            "CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                                   SYSTEMALARM, " +
            "CASE WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                                   MISSEDCALLNOTIFICATION, " +
            "1                AS           TOTAL, " +
            "ert.SERVER, ert.IP, SITEID, COMPANYID, DEPARTMENTID, USERID, USERTYPE, USERNAME, " +
            "EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID " +
            "FROM EmailQueue eq " +
            "LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID " +
            "LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY ( ");
    /**
     * Closes the CROSS APPLY as A. Under CROSS APPLY, an email whose USERID matches no Users row
     * produces no row, so it is left out of every count.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");
    /**
     * Ends the per-email select as sentReports. The request's sent-email clause is appended right
     * after these joins, so it acts on individual email rows before any summing. In that per-email
     * select, a null status counts as 0, and types 20, 21 and 22 each set one flag. Types below 20
     * are counted as scheduled or as export depending on SCHEDULEDREPORTID. Any other type adds
     * only to TOTAL.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports " +
            "LEFT JOIN Users C ON sentReports.USERID = C.USERID " +
            "LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
            "LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID " +
            "LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");
    /**
     * Closes the derived tables B, C, D and E opened in select. In getSiteReport the value filter
     * is appended after E and before groupBy.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY " +
            "EMAILSTATUS, DISTINCTCOUNT, SITEROWNO, SITEID, " +
            "CASE WHEN SITEROWNO = @limit THEN 'DIGER' ELSE SITENAME END, COMPANYNAME, " +
            "SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL ) F ");
    /**
     * Used by getTotal in place of selectAll to add F's rows into one row. The sort keys end in
     * SITEID and otherwise use site-wide values, so each site gets exactly one rank. RCOUNT is
     * therefore the number of sites: three sites give 3, however many status rows they have.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT " +
            "COUNT(DISTINCT DENSERANK) RCOUNT, " +
            "SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) AS GRANDTOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) AS GRANDTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) AS GRANDTOTAL " +
            "FROM ( ");

    /**
     * Used both for the ORDER BY inside DENSE_RANK's OVER clause and for the final page order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Runs the paged query. Each result row is one status row of a site, or the site's merged
     * 'DIGER' row, and it carries the whole site's SUMOF totals repeated on every row of that
     * site. Rows are ordered by DENSERANK and then SITEROWNO, so a site's rows are adjacent and
     * its merged row comes last.
     */
    @Override
    public List<SentFavouriteReport> getSiteReport(SentFavouriteReportRequest request) {
        StringBuilder query = this.reportBuilder(request);
        return jdbcTemplate.query(
                query.toString(),
                (rs, rowNum) ->
                        SentFavouriteReport.builder()
                                .status(rs.getInt("EMAILSTATUS"))
                                .companyName(rs.getString("COMPANYNAME"))
                                .siteName(rs.getString("SITENAME"))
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
                                .build()
        );
    }

    /**
     * Runs the totals query and maps its single row. COUNT gives 0 and getLong reads NULL sums as
     * 0, so a result row with no matching emails maps to all zeros.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(SentFavouriteReportRequest request) {
        StringBuilder query = this.reportTotalBuilder(request);
        return jdbcTemplate.queryForObject(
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
     * Builds the paged query. The sort key orders DENSE_RANK to give the page ranks, and the final
     * ORDER BY follows that rank.
     */
    private StringBuilder reportBuilder(SentFavouriteReportRequest request) {
        // Only the sent-email clause of the returned object is used here.
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // A leading '-' on the sort field means descending. The stripped name picks the sort
        // column, while setOrderAndSort reads the sign from the request itself.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
        // Page size. The page holds DENSERANK resolveOffset + 1 to resolveOffset + count.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // The sort key must land between selectTop's open OVER clause and select's closing
        // parenthesis, and the sent-email clause between secondCloseSelect's joins and
        // restOfCloseSelect. All rows of a site share one rank, so the BETWEEN pages by site: with
        // offset 20 and count 10, the page holds the sites ranked 21 to 30 with all of their rows.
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
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(
                        request, SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS)
                )
                .append(groupBy)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(ReportHelper.resolveOffset(request) + 1)
                .append(" AND ")
                .append(ReportHelper.resolveOffset(request) + count)
                .append(orderBy)
                .append("DENSERANK, SITEROWNO");
        // The logged text is the full SQL, including every value taken from the request.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the same ranked and grouped rows as reportBuilder inside selectGrandTotal, with no
     * page bounds, so RCOUNT and the grand totals cover every page. The sort key is still required
     * because SQL Server's DENSE_RANK needs an ORDER BY. Here the value filter is appended after
     * groupBy rather than before it.
     */
    private StringBuilder reportTotalBuilder(SentFavouriteReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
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
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(groupBy)
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(
                        request, SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS)
                );
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Returns the column list for DENSE_RANK's ORDER BY. Each named case sorts by one per-site
     * SUMOF column and then by SITEID. Without SITEID, two sites with equal totals (say SUMOFTOTAL
     * 8 each) would share one rank and be paged as one.
     */
    private StringBuilder setOrderAndSort(SentFavouriteReportRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();
        // A null sort becomes an empty string, because switching on a null String throws
        // NullPointerException; it then falls to the default case. That case checks getSort for
        // null again, since it is reached with no sort at all.
        switch (Objects.nonNull(sort) ? sort : "") {
            // Reaching a named case means the sort matched, so getSort is non-null here and
            // startsWith is called on it directly.
            case "totalSystemAlarm":
                orderKey.append("SUMOFTOTALSYSTEMALARM ")
                        .append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",SITEID ");
                break;
            case "totalSystemNotification":
                orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ")
                        .append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",SITEID ");
                break;
            case "totalMissedCallNotification":
                orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ")
                        .append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",SITEID ");
                break;
            case "totalScheduled":
                orderKey.append("SUMOFTOTALSCHEDULED ")
                        .append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",SITEID ");
                break;
            case "totalExport":
                orderKey.append("SUMOFTOTALEXPORT ")
                        .append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",SITEID ");
                break;
            case "totalRowTotal":
                orderKey.append("SUMOFTOTAL ")
                        .append((request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",SITEID ");
                break;
            // 'organization', 'siteName' and any unrecognised field all sort by site name.
            case "organization":
            case "siteName":
            default:
                // The site's own name keeps its 'DIGER' row in the same rank, and SITEID separates
                // sites that share a name.
                orderKey.append("MAX(SITENAME) ")
                        .append((Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? "DESC" : "ASC"))
                        .append(",SITEID ");
        }
        return orderKey;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor, and both query methods run their
     * SQL through it.
     */
    public SentFavouriteReportSiteTypeNuxtRepository(
            final JdbcTemplate jdbcTemplate
    ) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
