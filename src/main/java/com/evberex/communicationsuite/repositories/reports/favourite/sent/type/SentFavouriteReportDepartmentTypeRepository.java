/*
 * Builds and runs a SQL Server report that counts queued emails per department and per email
 * status, split into scheduled, export, system notification, system alarm and missed-call
 * notification columns. Both public methods build one nested query from the StringBuilder fields,
 * appending them in a fixed order so that every parenthesis and derived table they open is closed
 * again. getDepartmentReport wraps the grouped rows so it can page them by department rank, while
 * getTotal wraps the same rows in aggregates to get grand totals and the number of ranked
 * departments. Request values (row limit, paging, sort index, value and unit filters) are written
 * into the SQL text itself, and the row limit is declared as @limit at the head of each query.
 */
package com.evberex.communicationsuite.repositories.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.entities.reports.CountsOfSentFavouriteReport;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.type.ISentFavouriteReportDepartmentTypeRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok's generated constructor takes only the JdbcTemplate, because every other field is final
 * and already initialised; the fragment fields are only read by append, never changed, so each
 * call starts from the same text.
 */
@Repository
@AllArgsConstructor
public class SentFavouriteReportDepartmentTypeRepository implements ISentFavouriteReportDepartmentTypeRepository, LoggerSupport {

    /**
     * Runs both finished queries; getDepartmentReport reads a list of rows and getTotal reads
     * exactly one row.
     */
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");

    /**
     * Correlated on eq.USERID, so it only works inside the CROSS APPLY opened at the end of the
     * select fragment; it supplies the user's default site and department, which later decide the
     * department an email is counted under.
     */
    private final StringBuilder selectUsers = new StringBuilder(" SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID as PROFILEID, USERNAME AS USERNAME," +
            "USERTYPE AS USERTYPE, EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID" +
            " FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID ");
    /**
     * Wraps the user lookup and joins it to Sites so each email also gets a COMPANYID; because
     * this runs under CROSS APPLY, an email whose USERID has no USERS row yields no row and is
     * left out of every count.
     */
    private final StringBuilder selectDistinctOrganization = new StringBuilder(" SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, " +
            "tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID FROM ( ");
    private final StringBuilder closeDistinctOrganization = new StringBuilder(" ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");

    /**
     * Opens the derived table that groupBy closes as F; the extra level is needed because
     * DENSERANK is a window result and can only be filtered in an outer WHERE.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");
    private final StringBuilder selectTop = new StringBuilder(" SELECT EMAILSTATUS, " +
            "DEPARTMENTID, " +
            "CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END  " +
            "  DEPARTMENTNAME, " +
            "COMPANYNAME, " +
            "SUM(TOTALSCHEDULED) TOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) TOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) " +
            "                                       TOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) " +
            "                                          TOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION)  TOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) " +
            "                                          TOTAL, " +
            "SUMOFTOTALSCHEDULED, " +
            "SUMOFTOTALEXPORT, " +
            "SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUMOFTOTALSYSTEMALARM, " +
            "SUMOFTOTALMISSEDCALLNOTIFICATION, " +
            "SUMOFTOTAL, " +
            "DEPARTMENTROWNO, " +
            "DISTINCTCOUNT,  " +
            "DENSE_RANK() OVER ( ");


    private final StringBuilder select = new StringBuilder(" ) DENSERANK " +
            "FROM ( " +
            "SELECT *, " +
            "SUM(TOTALSCHEDULED) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTALSCHEDULED, " +
            "SUM(TOTALEXPORT) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTALEXPORT, " +
            "SUM(TOTALSYSTEMNOTIFICATION) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) OVER ( PARTITION BY DEPARTMENTID, DISTINCTCOUNT) SUMOFTOTAL, " +
            "DATEDIFF(SECOND, MINSENTTIME, MAXSENTTIME) AS  SENDINGDURATION " +
            "FROM (SELECT *, " +
            "CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS DEPARTMENTROWNO, " +
            "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID)           AS DISTINCTCOUNT " +
            "FROM (SELECT *, " +
            "ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY EMAILSTATUS) AS ROWNO " +
            "FROM (SELECT DISTINCT EMAILSTATUS, " +
            "sentReports.DEPARTMENTID, " +
            "COMPANYNAME, " +
            "DEPARTMENTNAME, " +
            "SUM(SCHEDULED) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS TOTALSCHEDULED, " +
            "SUM(EXPORT) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS TOTALEXPORT, " +
            "SUM(SYSTEMNOTIFICATION) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS TOTALSYSTEMNOTIFICATION, " +
            "SUM(SYSTEMALARM) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS TOTALSYSTEMALARM, " +
            "SUM(MISSEDCALLNOTIFICATION) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS TOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) OVER ( PARTITION BY sentReports.DEPARTMENTID, sentReports.EMAILSTATUS) AS TOTAL, " +
            "MAX(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)                AS MAXSENTTIME, " +
            "MIN(SENTTIME) OVER ( PARTITION BY sentReports.DEPARTMENTID)                AS MINSENTTIME " +
            "FROM( " +
            "SELECT CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, " +
            "CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END  EMAILSTATUS, " +
            "eq.SUBJECT NAME, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END   DESCRIPTION, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END    SCHEDULETYPE, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport " +
            "WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, " +
            "CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 WHEN eq.TYPE = 6 THEN 11  " +
            "WHEN eq.TYPE = 3 THEN 12 ELSE 10 END  ELSE eq.TYPE END          REPORTTYPE, " +
            "eq.QUEUTIME, " +
            "eq.SENTTIME, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NOT NULL THEN 1 ELSE 0 END SCHEDULED, " +
            "CASE WHEN eq.TYPE < 20 AND SCHEDULEDREPORTID IS NULL THEN 1 ELSE 0 END     EXPORT, " +
            "CASE WHEN eq.TYPE = 20 THEN 1 ELSE 0 END                                   SYSTEMNOTIFICATION, " +
            "CASE WHEN eq.TYPE = 21 THEN 1 ELSE 0 END                                   SYSTEMALARM, " +
            "CASE WHEN eq.TYPE = 22 THEN 1 ELSE 0 END                                   MISSEDCALLNOTIFICATION, " +
            "1                AS           TOTAL, " +
            "ert.SERVER, ert.IP, DEPARTMENTID, COMPANYID, SITEID, USERID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, A.TITLE, DEFAULTBOSSID " +
            "FROM EmailQueue eq " +
            "LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID " +
            "LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY ( ");

    /**
     * Closes the CROSS APPLY opened at the end of select.
     */
    private final StringBuilder firstCloseSelect = new StringBuilder(" ) A ");

    /**
     * Closes the per-email rows and joins the name tables; the caller appends the sent-email WHERE
     * clause right after this, so that clause filters individual emails before any summing.
     */
    private final StringBuilder secondCloseSelect = new StringBuilder("  ) sentReports " +
            "LEFT JOIN Users C ON sentReports.USERID = C.USERID " +
            "LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
            "LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID " +
            "LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

    /**
     * Closes the derived tables B, C, D and E in that order; the report builder places its value
     * and unit filters right after this, and the totals builder places them after groupBy.
     */
    private final StringBuilder restOfCloseSelect = new StringBuilder(" ) B) C) D) E ");

    /**
     * The CASE must repeat the select list's expression exactly so the 'DIGER' rows group
     * together. The SUMOF columns are the same on every row of a department, so grouping by them
     * does not split groups. The trailing ") F" closes whichever wrapper was opened first.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY EMAILSTATUS, " +
            "DISTINCTCOUNT, " +
            "DEPARTMENTROWNO, " +
            "DEPARTMENTID, " +
            "CASE WHEN DEPARTMENTROWNO = @limit THEN 'DIGER' ELSE DEPARTMENTNAME END, " +
            "COMPANYNAME, " +
            "SUMOFTOTALSCHEDULED, " +
            "SUMOFTOTALEXPORT, " +
            "SUMOFTOTALSYSTEMNOTIFICATION, " +
            "SUMOFTOTALSYSTEMALARM, " +
            "SUMOFTOTALMISSEDCALLNOTIFICATION, " +
            "SUMOFTOTAL " +
            ") F ");
    /**
     * RCOUNT counts distinct dense ranks, which is the number of departments left after filtering.
     * The grand sums add up the grouped rows, which together cover each counted email exactly
     * once.
     */
    private final StringBuilder selectGrandTotal = new StringBuilder(" SELECT COUNT(DISTINCT DENSERANK) RCOUNT, " +
            "SUM(TOTALSCHEDULED) AS GRANDTOTALSCHEDULED," +
            " SUM(TOTALEXPORT) AS GRANDTOTALEXPORT," +
            " SUM(TOTALSYSTEMNOTIFICATION) AS GRANDTOTALSYSTEMNOTIFICATION, " +
            "SUM(TOTALSYSTEMALARM) AS GRANDTOTALSYSTEMALARM, " +
            "SUM(TOTALMISSEDCALLNOTIFICATION) GRANDTOTALMISSEDCALLNOTIFICATION, " +
            "SUM(TOTAL) AS GRANDTOTAL " +
            "FROM ( ");
    /**
     * Used twice in the report query: once inside DENSE_RANK() OVER and once for the final row
     * order.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    @Override
    public List<SentFavouriteReport> getDepartmentReport(CallListReportRequest request) {
        StringBuilder query = reportBuilder(request);

        // Column names must match the aliases in selectTop; DENSERANK is the department's position
        // in the requested sort order, shared by all of its rows.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->
                SentFavouriteReport.builder()
                        .status(rs.getInt("EMAILSTATUS"))
                        .companyName(rs.getString("COMPANYNAME"))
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
                        .build()
        );
    }

    /**
     * Returns one row of totals over every department that passes the filters, ignoring paging.
     */
    @Override
    public CountsOfSentFavouriteReport getTotal(CallListReportRequest request) {
        StringBuilder query = reportTotalBuilder(request);

        // queryForObject needs exactly one row, which an aggregate without GROUP BY always
        // returns; when nothing matches, the SUMs are NULL and getLong turns them into 0, and
        // RCOUNT is 0.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
                CountsOfSentFavouriteReport.builder()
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
     * Assembles the paged report query; the append order must stay as written, or the parentheses
     * and derived-table aliases stop matching.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        // The sent-email clause from here is placed after secondCloseSelect, where it can refer to
        // the per-email columns and the joined name tables.
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Paging works on departments, not rows: start 10 and length 10 keep DENSERANK 11 to 20,
        // meaning ten departments, each with every one of its rows. The final ORDER BY lists a
        // department's rows by their capped row number, so a 'DIGER' row always comes last.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(selectAll)
                .append(selectTop)
                .append(orderBy)
                .append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(this.addFilterValuesAndUnitCount(request))
                .append(groupBy)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(request.getStart() + 1)
                .append(" AND ")
                .append(request.getStart() + request.getLength())
                .append(orderBy)
                .append("DENSERANK, DEPARTMENTROWNO");
        // Logs the full SQL text, with the request values already written into it, at debug level.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Builds the same inner query as reportBuilder, but under selectGrandTotal and without the
     * DENSERANK paging, so the totals cover all pages.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest request) {
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Here the value and unit filters go after groupBy, so they apply to F's rows; this works
        // because F carries DISTINCTCOUNT and every SUMOF column.
        query.append(declareRowLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(selectGrandTotal)
                .append(selectTop)
                .append(orderBy)
                .append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(select)
                .append(selectDistinctOrganization)
                .append(selectUsers)
                .append(closeDistinctOrganization)
                .append(firstCloseSelect)
                .append(secondCloseSelect)
                .append(clauses.getSentEmailClause().toString())
                .append(restOfCloseSelect)
                .append(groupBy)
                .append(this.addFilterValuesAndUnitCount(request));
        // Logs the totals SQL at debug level, the same way reportBuilder does.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns a column index and direction into the DENSE_RANK ORDER BY text. Indexes 1 to 6 pick a
     * department-wide SUMOF column, and 0 picks the department name. DEPARTMENTID is always added
     * as a tie-breaker so that two departments with equal sums never share a rank.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A missing index or one outside 0..6 falls back to ordering by department name in
        // ascending order, ignoring the keyword.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 6) {
            orderKey.append("MIN(DEPARTMENTNAME),DEPARTMENTID ");
        } else {
            // Only "asc" or "desc" (in any case) is accepted, and the keyword is copied into the
            // SQL as given; any other keyword, or none, gives the ascending name order below.
            if (Objects.nonNull(orderKeyword) &&
                    (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                // The index values match the value filter ids in addFilterValuesAndUnitCount (1
                // alarm, 2 notification, 3 missed call, 4 scheduled, 5 export, 6 total).
                switch (rowNo) {
                    case 4:
                        orderKey.append("SUMOFTOTALSCHEDULED ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 5:
                        orderKey.append("SUMOFTOTALEXPORT ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 6:
                        orderKey.append("SUMOFTOTAL ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 3:
                        orderKey.append("SUMOFTOTALMISSEDCALLNOTIFICATION ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 2:
                        orderKey.append("SUMOFTOTALSYSTEMNOTIFICATION ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    case 1:
                        orderKey.append("SUMOFTOTALSYSTEMALARM ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                    // Only index 0 can reach this branch, since 1 to 6 have their own cases and
                    // other values were handled above.
                    default:
                        orderKey.append("MIN(DEPARTMENTNAME) ").append(orderKeyword).append(",DEPARTMENTID ");
                        break;
                }
            } else {
                orderKey.append("MIN(DEPARTMENTNAME),DEPARTMENTID ");
            }
        }
        return orderKey;
    }

    /**
     * Builds the WHERE text that limits departments by value ranges and by their number of
     * distinct statuses; it returns an empty builder when the request sets neither.
     */
    private StringBuilder addFilterValuesAndUnitCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();

        // Each known filter adds a "column BETWEEN min AND max" test on a department-wide SUMOF
        // column, and the tests are joined with AND.
        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            result.append(" WHERE ");

            // The " AND " after a filter depends only on its position in the list, not on whether
            // any later filter has a known id, so the text handed to dropDanglingCondition can end
            // with " AND ".
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Filter ids match the sort indexes in setOrderAndSort; an id outside 1 to 6 adds
                // nothing.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (SUMOFTOTALSYSTEMALARM")
                            .append(" BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (SUMOFTOTALSYSTEMNOTIFICATION")
                            .append(" BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (SUMOFTOTALMISSEDCALLNOTIFICATION")
                            .append(" BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (SUMOFTOTALSCHEDULED")
                            .append(" BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SUMOFTOTALEXPORT")
                            .append(" BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (SUMOFTOTAL")
                            .append(" BETWEEN ")
                            .append(request.getValueFilters().get(i).getMin())
                            .append(" AND ")
                            .append(request.getValueFilters().get(i).getMax())
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
            SentReportsUtil.dropDanglingCondition(result);
        }

        // DISTINCTCOUNT is the department's number of distinct email statuses, so these bounds
        // keep departments by how many statuses they have. For example, min 2 and max 4 give "
        // WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 4".
        if (request.getUnitMin() != null || request.getUnitMax() != null) {
            // The result's length decides whether the unit bounds open the WHERE or extend the
            // value filters.
            result.append(result.length() == 0 ? " WHERE " : " AND ");

            if (request.getUnitMin() != null) {
                result.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
            }
            // Either bound may be given alone; the joining AND is added only when both are
            // present.
            if (request.getUnitMax() != null) {
                if (request.getUnitMin() != null) {
                    result.append(" AND ");
                }
                result.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
            }
        }
        return result;
    }

}
