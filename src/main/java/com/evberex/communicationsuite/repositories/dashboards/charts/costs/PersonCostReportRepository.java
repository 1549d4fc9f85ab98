/*
 * Runs the person cost chart query. It lists the five users with the highest call cost, each with
 * a department code, and folds every other user into one "other" row. FilterSelector supplies the
 * WHERE text. The direction picks outgoing calls, incoming calls, or both added together. All
 * branches use the same ranking SQL, so rows come back by rank, with "other" last.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.costs;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.costs.IPersonCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Person cost report repository class.
 */

@Repository
public class PersonCostReportRepository implements IPersonCostReportRepository, LoggerSupport {

    /**
     * ALL is not a case in the switch: any direction other than 1 or 2, 0 included, takes the
     * default branch and adds both tables.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Opens three nested derived tables. The innermost has one cost per user. ROW_NUMBER ranks
     * them by cost, highest first. Ranks 1–5 keep userid, firstname and departmentcode. Higher
     * ranks become -1, 'other', -1 and rowno 6, and are then added into one row. With 9 users the
     * sixth row holds the cost of ranks 6 to 9.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT " +
            "userid, " +
            "firstname, " +
            "departmentcode, " +
            "rowno, " +
            "SUM(cost) cost " +
            "FROM ( " +
            "SELECT " +
            "CASE WHEN ROWNO <= 5 THEN userid ELSE -1 END userid ," +
            " CASE WHEN ROWNO <= 5 THEN firstname ELSE 'other' END firstname ," +
            " CASE WHEN ROWNO <= 5 THEN departmentcode ELSE -1 END departmentcode ," +
            " CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno ," +
            " cost " +
            "FROM ( " +
            "SELECT *, ROW_NUMBER() OVER (ORDER BY cost DESC) rowno " +
            "FROM (");

    /**
     * The user's default department is reported as departmentcode. The inner join leaves out calls
     * whose USERID matches no users row.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT " +
            "oc.USERID AS userid, " +
            "users.FIRSTNAME AS firstname, " +
            "users.DEFAULTDEPARTMENTID AS departmentcode, " +
            "SUM(oc.COST) AS cost " +
            "FROM outgoingcalls oc WITH (NOLOCK) " +
            "JOIN users ON users.USERID = oc.USERID ");

    private final StringBuilder incomingQuery = new StringBuilder("SELECT " +
            "ic.USERID AS userid, " +
            "users.FIRSTNAME AS firstname, " +
            "users.DEFAULTDEPARTMENTID AS departmentcode, " +
            "SUM(ic.COST) AS cost " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN users ON users.USERID = ic.USERID ");

    /**
     * Ends the inner GROUP BY. The caller must add the table-specific USERID column before it,
     * because userid comes from the call table, not from users.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("  users.FIRSTNAME, users.DEFAULTDEPARTMENTID) A) B ) C ");

    /**
     * departmentcode is part of the outer grouping, so the 'other' rows, all with -1, still fold
     * into one row with rowno 6.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY userid, firstname, departmentcode, rowno  ORDER BY rowno ");


    /**
     * Gets the queries associated with Person Cost Graph and returns to Service layer.
     * @return List of SummaryPersonCallEntity model.
     */
    @Override
    public List<SummaryPersonCallEntity> getPersonCosts(CallListReportRequest request) {

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()){

            case OUTGOING:

                // Outgoing only: the order of the appends must match the nesting opened by
                // queryStart.
                countQuery
                        .append(queryStart)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.USERID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            case INCOMING:

                countQuery
                        .append(queryStart)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.USERID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            default:
                // Each table's per-user totals are joined by UNION ALL into U and summed again per
                // user, so a user's incoming and outgoing costs are ranked as one total. The
                // literal ") U ... C" closes U and the three derived tables in one step.
                countQuery
                        .append(queryStart)
                        .append(select)
                        .append("userid, firstname, departmentcode, SUM(cost) AS cost FROM (")
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.USERID, users.FIRSTNAME, users.DEFAULTDEPARTMENTID")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.USERID, users.FIRSTNAME, users.DEFAULTDEPARTMENTID")
                        .append(") U GROUP BY userid, firstname, departmentcode) A) B ) C ")
                        .append(groupBy);
                break;
        }

        getLogger().debug("QUERY:: "+countQuery.toString());
        // Cost is returned as text through Double.toString. userid and departmentcode read as 0
        // when NULL, and the 'other' row carries -1 for both.
        return jdbcTemplate.query(countQuery.toString(),
                new Object[] {},
                (resultSet, rowNum) ->  SummaryPersonCallEntity.builder()
                        .userId(resultSet.getInt("userid"))
                        .name(resultSet.getString("firstname"))
                        .cost(Double.toString(resultSet.getDouble("cost")))
                        .departmentId(resultSet.getInt("departmentcode"))
                        .build());
    }

    public PersonCostReportRepository(final JdbcTemplate jdbcTemplate){
        this.jdbcTemplate = jdbcTemplate;
    }
}
