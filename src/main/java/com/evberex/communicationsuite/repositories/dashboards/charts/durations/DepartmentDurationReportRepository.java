/*
 * Ranks departments by summed call duration and returns the top five plus a single 'other' row for
 * a dashboard chart. The direction in the request selects an inner per-department aggregation over
 * outgoing calls, incoming calls or both. That query sits inside the ranking layers opened by
 * queryStart and closed by innerGroupBy and groupBy, so those fragments must stay in this order
 * for their parentheses to match.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.durations;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.durations.IDepartmentDurationReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DepartmentDurationReportRepository implements IDepartmentDurationReportRepository, LoggerSupport {

    /**
     * Direction codes for the switch; any code other than 1 or 2 is handled like 0 and merges both
     * call tables.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;

    /**
     * Shared SQL fragments: each call copies their text into a new builder and never appends to
     * them, so every request starts from the same text.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    // Query initial part
    private final StringBuilder queryStart = new StringBuilder("SELECT departmentid, departmentname,  rowno, SUM(duration) duration FROM ( " +
            "SELECT CASE WHEN ROWNO <= 5 THEN departmentid ELSE -1 END departmentid , " +
            "CASE WHEN ROWNO <= 5 THEN departmentname ELSE 'other' END departmentname , " +
            "CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno , " +
            "duration " +
            "FROM ( " +
            "SELECT *, " +
            "ROW_NUMBER() OVER (ORDER BY duration DESC) rowno " +
            "FROM (");

    // Inner aggregation queries per call direction
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT d.DEPARTMENTID AS departmentid, d.DEPARTMENTNAME AS departmentname, " +
            "SUM(oc.DURATION) AS duration FROM outgoingcalls oc WITH (NOLOCK) " +
            "JOIN Department d ON d.DEPARTMENTID = oc.DEPARTMENTID ");

    private final StringBuilder incomingQuery = new StringBuilder("SELECT d.DEPARTMENTID AS departmentid, d.DEPARTMENTNAME AS departmentname, " +
            "SUM(ic.DURATION) AS duration FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN Department d ON d.DEPARTMENTID = ic.DEPARTMENTID ");

    /**
     * Completes the GROUP BY after the id column that the caller appends, then closes derived
     * tables A, B and C opened in queryStart. In the merged case it groups by the alias d given to
     * the union result.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" d.DEPARTMENTNAME, d.DEPARTMENTID) A) B ) C ");

    /**
     * Collapses the relabelled rows: ranks 6 and above all carry id -1, 'other' and rowno 6, so
     * they sum into one row. With eight departments at 50, 45, 40, 35, 30, 20, 10, 5, the 'other'
     * row holds 35 and sorts last.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY departmentid, departmentname, rowno  ORDER BY rowno ");

    @Override
    public List<SummaryDepartmentCallEntity> getDepartmentCosts(CallListReportRequest request) {
        // Filter text goes straight after the department JOIN and before GROUP BY, so it must be
        // SQL that is valid in that spot; the query takes no bind parameters.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()) {
            case OUTGOING:
                countQuery.append(queryStart)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.DEPARTMENTID, ")
                        .append(innerGroupBy).append(groupBy);
                break;

            case INCOMING:
                countQuery.append(queryStart)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.DEPARTMENTID, ")
                        .append(innerGroupBy).append(groupBy);
                break;

            // Each direction is summed per department, the two result sets are stacked with UNION
            // ALL and re-summed under alias d. A department with 120 outgoing and 80 incoming
            // therefore enters the ranking once, with 200.
            case ALL:
            default:
                countQuery.append(queryStart)
                        .append("SELECT d.departmentid, d.departmentname, SUM(d.duration) AS duration FROM (")
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID ")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID) d GROUP BY ")
                        .append(innerGroupBy).append(groupBy);
                break;
        }

        getLogger().debug("QUERY:: " + countQuery.toString());

        // Each row becomes a SummaryDepartmentCallEntity. rowno is dropped, so the 'other' bucket
        // is identified by id -1 and its name, and the list keeps the rowno order.
        return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (resultSet, rowNum) ->
                SummaryDepartmentCallEntity.builder()
                        .departmentId(resultSet.getInt("departmentid"))
                        .name(resultSet.getString("departmentname"))
                        .duration(resultSet.getLong("duration"))
                        .build()
        );
    }

    public DepartmentDurationReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
