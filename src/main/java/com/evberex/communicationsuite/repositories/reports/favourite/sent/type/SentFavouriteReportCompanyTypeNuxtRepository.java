/*
 * Builds and runs a SQL Server query that counts sent emails per company, split by email status
 * and by kind: scheduled report, export, system notification, system alarm and missed-call
 * notification. Both public methods assemble the same nested query from the shared StringBuilder
 * fragments in one fixed order. Request-driven pieces are spliced in between them: the per-company
 * row limit, the ranking order, the filter clauses and, for the paged call, the page window.
 * getCompanyReport returns one page of per-company rows, while getTotal wraps the same query in an
 * aggregate to give grand totals and the number of ranked companies.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportNuxtFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportCompanyTypeNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SentFavouriteReportCompanyTypeNuxtRepository implements ISentFavouriteReportCompanyTypeNuxtRepository, LoggerSupport {

    /**
     * Set once by the constructor; every query in this class runs through it.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");

    /**
     * Correlated on eq.USERID, so it only resolves inside the CROSS APPLY that select opens at its
     * end; it yields the sending user's default site, department, profile and identity fields.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");

    /**
     * Wraps the user row and left-joins Sites so each email gets the COMPANYID of the user's
     * default site; a site with no match leaves COMPANYID null.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");

    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * Opens the wrapper that groupBy closes as F, so the final WHERE can filter on DENSERANK,
     * which cannot be referenced in the SELECT that computes it.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");

    private final StringBuilder selectTop = new StringBuilder(" SELECT EMAILSTATUS, COMPANYID, CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END    COMPANYNAME, SUM(TOTALSCHEDULED) TOTALSCHEDULED, SUM(TOTALEXPORT) TOTALEXPORT, SUM(TOTALSYSTEMNOTIFICATION)        "
            + "                                TOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM)                                           TOTALSYSTEMALARM, SUM(TOTALMISSEDCALLNOTIFICATION)  TOTALMISSEDCALLNOTIFICATION, SUM(TOTAL)                       "
            + "                                    TOTAL, SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL, COMPANYROWNO, DISTINCTCOUNT, "
            + " DENSE_RANK() OVER ( ");

    private final StringBuilder select = new StringBuilder(" ) DENSERANK FROM ( SELECT *, SUM(TOTALSCHEDULED) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALSCHEDULED, SUM(TOTALEXPORT) OVER ( PARTITION "
            + "BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALEXPORT, SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY "
            + "COMPANYID, DISTINCTCOUNT) SUMOFTOTALSYSTEMALARM, SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY COMPANYID, DISTINCTCOUNT) SUMOFTOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) OVER ( PARTITION "
            + "BY COMPANYID, DISTINCTCOUNT) SUMOFTOTAL, DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION FROM (SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS COMPANYROWNO, "
            + "MAX(ROWNO) OVER (PARTITION BY COMPANYID)           AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY EMAILSTATUS) AS ROWNO FROM (SELECT DISTINCT "
            + "EMAILSTATUS, sentReports.COMPANYID, COMPANYNAME, SUM(SCHEDULED) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALSCHEDULED, SUM(EXPORT) OVER ( PARTITION BY "
            + "sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALEXPORT, SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS "
            + "TOTALSYSTEMNOTIFICATION, SUM(SYSTEMALARM) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM, SUM(MISSEDCALLNOTIFICATION) OVER ( "
            + "PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) AS TOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) OVER ( PARTITION BY sentReports.COMPANYID, sentReports.EMAILSTATUS) "
            + "AS TOTAL, MAX(SENTTIME) OVER ( PARTITION BY sentReports.COMPANYID)                AS MAXSENTTIME, MIN(SENTTIME) OVER ( PARTITION BY sentReports.COMPANYID)                AS MINSENTTIME FROM( "
            + "SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END  "
            + "EMAILSTATUS, eq.SUBJECT NAME, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END   DESCRIPTION, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE"
            + " END    SCHEDULETYPE, CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END"
            + " AS FAVCOUNT, CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11  WHEN eq.TYPE = 3 THEN 12 ELSE 10 END  ELSE eq.TYPE END          "
            + "REPORTTYPE, eq.QUEUTIME, eq.SENTTIME, CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL THEN 1 ELSE 0 END SCHEDULED, CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS "
            + "NULL THEN 1 ELSE 0 END     EXPORT, CASE WHEN eq.TYPE = 20 THEN 1 ELSE 0 END                                   SYSTEMNOTIFICATION, CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                                   SYSTEMALARM, CASE "
            + "WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                                   MISSEDCALLNOTIFICATION, 1                AS           TOTAL, ert.SERVER, ert.IP, COMPANYID, SITEID, DEPARTMENTID, USERID, "
            + "USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID FROM EmailQueue eq LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID LEFT JOIN ScheduledReport sr ON "
            + "eq.SCHEDULEDREPORTID = sr.ID CROSS APPLY ( ");

    /**
     * Closes the CROSS APPLY as alias A, whose columns supply COMPANYID, SITEID and the user
     * fields selected above.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");

    /**
     * Ends the per-email subquery as sentReports; the sent-email clause appended next follows
     * these joins, so it can refer to the aliases C, D, S and Co.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports LEFT JOIN Users C ON sentReports.USERID = C.USERID LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID "
            + "LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

    /**
     * Closes the nested aliases B, C, D and E opened inside select; in reportBuilder the value
     * filter appended after it applies to the per-status rows of E.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");

    /**
     * Repeats the CASE label expression because SQL Server does not accept a select alias in GROUP
     * BY. The SUMOF and DISTINCTCOUNT columns are constant within a company, so grouping by them
     * keeps them in the output without splitting rows.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY EMAILSTATUS, DISTINCTCOUNT, COMPANYROWNO, COMPANYID, CASE WHEN COMPANYROWNO = @limit THEN 'DIGER' ELSE COMPANYNAME END, SUMOFTOTALSCHEDULED, SUMOFTOTALEXPORT, "
            + "SUMOFTOTALSYSTEMNOTIFICATION, SUMOFTOTALSYSTEMALARM, SUMOFTOTALMISSEDCALLNOTIFICATION, SUMOFTOTAL ) F ");

    /**
     * Takes the place of selectAll in getTotal and aggregates over every ranked row with no page
     * window, so RCOUNT counts distinct ranks, one per company.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED, SUM(TOTALEXPORT) AS GRANDTOTALEXPORT, SUM(TOTALSYSTEMNOTIFICATION)"
            + " AS GRANDTOTALSYSTEMNOTIFICATION, SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, SUM(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, SUM(TOTAL) AS GRANDTOTAL FROM ( ");

    /**
     * Used twice in reportBuilder: inside DENSE_RANK ahead of the sort key, and at the very end
     * ahead of the final ordering.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<SentFavouriteReport> getCompanyReport(final SentFavouriteReportRequest request) {
        // The row mapper below reads columns by the aliases set in selectTop and select, so
        // renaming one there breaks this mapping.
        final StringBuilder query = reportBuilder(request);

        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            // Each row is one status row of one company, or its merged remainder row; the SUMOF
            // values carry the company totals so the caller can show them beside each group.
            return SentFavouriteReport.builder()
                    .status(rs.getInt("EMAILSTATUS"))
                    .companyName(rs.getString("COMPANYNAME"))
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
                    .build();
        });
    }

    @Override
    public CountsOfSentFavouriteReport getTotal(final SentFavouriteReportRequest request) {
        final StringBuilder query = reportTotalBuilder(request);

        // queryForObject needs exactly one row; the outer SELECT is an aggregate with no GROUP BY,
        // so it returns one row even when no email matches, and getLong reads the null sums as 0.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> {
            return CountsOfSentFavouriteReport.builder()
                    .rCount(rs.getLong("RCOUNT"))
                    .systemAlarmCount(rs.getLong("GRANDTOTALSYSTEMALARM"))
                    .systemNotificationCount(rs.getLong("GRANDTOTALSYSTEMNOTIFICATION"))
                    .missedCallNotificationCount(rs.getLong("GRANDTOTALMISSEDCALLNOTIFICATION"))
                    .scheduledCount(rs.getLong("GRANDTOTALSCHEDULED"))
                    .exportCount(rs.getLong("GRANDTOTALEXPORT"))
                    .totalCount(rs.getLong("GRANDTOTAL"))
                    .build();
        });
    }

    private StringBuilder reportBuilder(final SentFavouriteReportRequest request) {
        // The where clauses come from the request filters; only the sent-email clause is used in
        // this query.
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        // A leading minus marks descending order; it is stripped so the switch in setOrderAndSort
        // can match the bare key, while setOrderAndSort rereads the original sort for the
        // direction.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Page size counted in ranks, not rows, since all status rows of one company share one
        // DENSERANK. perPage must be non-null because intValue is called on it.
        final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());

        // With no row limit in the request, 5 is used. The page window keeps ranks from offset
        // plus one to offset plus count: with an offset of 20 and a count of 10, DENSERANK runs
        // from 21 to 30, ordered by company rank and then by status row.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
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
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS))
                .append(groupBy)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(ReportHelper.resolveOffset(request) + 1)
                .append(" AND ")
                .append(ReportHelper.resolveOffset(request) + count)
                .append(orderBy)
                .append("DENSERANK, COMPANYROWNO");

        // Logs the full assembled SQL at debug level before it runs.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Same assembly as reportBuilder but with selectGrandTotal in place of selectAll and with no
     * page window or final ordering, so the totals span all companies rather than one page.
     */
    private StringBuilder reportTotalBuilder(final SentFavouriteReportRequest request) {
        final SentFavouriteReportWhereClauses clauses = SentFavouriteReportNuxtFilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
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
                .append(SentReportsUtil.unitMinMaxValueFilterWhereClause(request, SentReportsUtil.SENT_FAV_REPORTS_TYPE_ORG_VALUE_FILTER_COLUMNS));

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Turns the sort key into the ORDER BY of DENSE_RANK, which decides which company ranks first.
     * Each branch ends with COMPANYID so companies with equal totals still get separate ranks and
     * their rows stay together. For example, the sort "-totalExport" arrives as "totalExport" and
     * yields "SUMOFTOTALEXPORT DESC,COMPANYID ".
     */
    private StringBuilder setOrderAndSort(final SentFavouriteReportRequest request, final String sort) {
        final StringBuilder orderKey = new StringBuilder();
        switch (Objects.nonNull(sort) ? sort : "") {
            // The named branches call request.getSort() without a null check; they are reached
            // only when sort is non-null, which means the request sort is non-null too.
            case "totalSystemAlarm":
                orderKey.append("SUMOFTOTALSYSTEMALARM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYID ");
                break;
            case "totalSystemNotification":
                orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYID ");
                break;
            case "totalMissedCallNotification":
                orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYID ");
                break;
            case "totalScheduled":
                orderKey.append("SUMOFTOTALSCHEDULED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYID ");
                break;
            case "totalExport":
                orderKey.append("SUMOFTOTALEXPORT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYID ");
                break;
            case "totalRowTotal":
                orderKey.append("SUMOFTOTAL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYID ");
                break;
            // Organization, a null or empty sort and any unknown key all rank by company name. MAX
            // is needed because this expression sits in a grouped SELECT, and it gives the same
            // name for every row of one company.
            case "organization":
            default:
                orderKey.append("MAX(COMPANYNAME) ").append(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYID ");
                break;
        }

        return orderKey;
    }

    /**
     * Spring passes the JdbcTemplate in through this constructor.
     */
    public SentFavouriteReportCompanyTypeNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
