/*
 * Runs the department cost chart query. It lists the five departments with the highest call cost
 * and folds every other department into one "other" row. FilterSelector supplies the WHERE text.
 * The direction picks outgoing calls, incoming calls, or both added together. Each branch puts its
 * per-department totals inside the same ranking SQL and then ends it with the shared closing
 * fragments.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.costs;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.costs.IDepartmentCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Department cost report repository class.
 */

@Repository
public class DepartmentCostReportRepository implements IDepartmentCostReportRepository, LoggerSupport {

    /**
     * ALL and default share one branch, so any direction other than 1 or 2 adds both tables
     * together.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Opens three nested derived tables. The innermost has one cost per department. ROW_NUMBER
     * ranks them by cost, highest first. Ranks above 5 become id -1, name 'other' and rowno 6, and
     * the outer GROUP BY adds those rows into one. Example: 7 departments give 6 rows, the sixth
     * holding the cost of ranks 6 and 7.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT " +
            "departmentid, " +
            "departmentname, " +
            "rowno, " +
            "SUM(cost) cost " +
            "FROM ( " +
            "SELECT " +
            "CASE WHEN ROWNO <= 5 THEN departmentid ELSE -1 END departmentid ," +
            " CASE WHEN ROWNO <= 5 THEN departmentname ELSE 'other' END departmentname ," +
            " CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno ," +
            " cost " +
            "FROM ( " +
            "SELECT *, ROW_NUMBER() OVER (ORDER BY cost DESC) rowno " +
            "FROM (");

    /**
     * The inner join leaves out calls whose DEPARTMENTID matches no Department row.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT " +
            "d.DEPARTMENTID AS departmentid, " +
            "d.DEPARTMENTNAME AS departmentname, " +
            "sum(oc.COST) AS cost " +
            "FROM outgoingcalls oc WITH (NOLOCK) " +
            "JOIN Department d  ON d.DEPARTMENTID = oc.DEPARTMENTID ");

    private final StringBuilder incomingQuery = new StringBuilder("SELECT " +
            "d.DEPARTMENTID AS departmentid, " +
            "d.DEPARTMENTNAME AS departmentname, " +
            "SUM(ic.COST) AS cost " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN Department d  ON d.DEPARTMENTID = ic.DEPARTMENTID ");

    /**
     * Ends the inner GROUP BY, after the caller has added oc.DEPARTMENTID or ic.DEPARTMENTID, then
     * closes the derived tables opened in queryStart as A, B and C.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("  d.DEPARTMENTNAME, d.DEPARTMENTID) A) B ) C ");

    /**
     * Regroups on rowno so all the 'other' rows become one, and sorts it last with rowno 6.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY departmentid, departmentname, rowno  ORDER BY rowno ");

    /**
     * Gets the queries associated with Department Cost Graph and returns to Service layer.
     * @return List of SummaryDepartmentCallEntity model.
     */
    @Override
    public List<SummaryDepartmentCallEntity> getDepartmentCosts(CallListReportRequest request) {

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()){

            case OUTGOING:

                // Outgoing only: the order of the appends makes the parentheses and GROUP BY
                // pieces line up with queryStart.
                countQuery
                        .append(queryStart)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.DEPARTMENTID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            case INCOMING:

                countQuery
                        .append(queryStart)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.DEPARTMENTID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            case ALL:
            default:
                // Each table's per-department totals are joined by UNION ALL into U and summed
                // again per department, so a department with both incoming and outgoing calls is
                // ranked on their total. The last literal closes U, A, B and C in one go, so it
                // cannot reuse innerGroupBy.
                countQuery
                        .append(queryStart)
                        .append(select)
                        .append("departmentid, departmentname, SUM(cost) AS cost FROM (")
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID) U GROUP BY departmentid, departmentname) A) B ) C ")
                        .append(groupBy);
                break;
        }

        getLogger().debug("QUERY:: "+countQuery.toString());
        // Cost comes back as a string through Double.toString, so 3.0 becomes "3.0"; a NULL id or
        // cost reads as 0.
        return jdbcTemplate.query(countQuery.toString(),
                new Object[] {},
                (resultSet, rowNum) ->  SummaryDepartmentCallEntity.builder()
                        .departmentId(resultSet.getInt("departmentid"))
                        .name(resultSet.getString("departmentname"))
                        .cost(Double.toString(resultSet.getDouble("cost")))
                        .build());
    }

    public DepartmentCostReportRepository(final JdbcTemplate jdbcTemplate){
        this.jdbcTemplate = jdbcTemplate;
    }
}
