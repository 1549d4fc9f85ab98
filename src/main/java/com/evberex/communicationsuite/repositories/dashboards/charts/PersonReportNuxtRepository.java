/*
 * Returns a top-five-plus-other breakdown of calls per user. Per-user totals of cost, call legs
 * and duration are ranked by a sort column, and every user past fifth place is folded into one
 * combined row. getPersonCosts assembles nested subqueries from the field fragments: queryStart
 * and queryStart2 open the ranking layers, a per-direction or combined inner query fills them, and
 * innerGroupBy or the inline ALL text closes them before groupBy. Each result row becomes a
 * SummaryPersonCallEntity.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IPersonReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PersonReportNuxtRepository implements IPersonReportNuxtRepository, LoggerSupport {
    /**
     * Direction 0 selects both tables; it is handled by the ALL case in getPersonCosts.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Outer layers: ROW_NUMBER ranks the per-user rows by the chosen column, descending. Ranks 1
     * to 5 pass through, and every later rank is relabelled userid -1, firstname 'other',
     * departmentcode -1 and rowno 6, so the final GROUP BY sums them into one row. With 8 users
     * the result has 6 rows: the top five and one 'other' row.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT " +
            "userid, firstname, departmentcode, rowno, SUM(cost) cost, " +
            "SUM(callleg) callleg, SUM(duration) duration FROM ( " +
            "SELECT CASE WHEN ROWNO <= 5 THEN userid ELSE -1 END userid , " +
            "CASE WHEN ROWNO <= 5 THEN firstname ELSE 'other' END firstname , " +
            "CASE WHEN ROWNO <= 5 THEN departmentcode ELSE -1 END departmentcode , " +
            "CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno , cost , callleg , " +
            "duration FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    /**
     * Closes the OVER clause with DESC and opens subquery A, which the per-direction query fills.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" DESC) rowno FROM (");

    private final StringBuilder outgoingQuery = new StringBuilder("SELECT oc" +
            ".USERID AS userid, users.FIRSTNAME" +
            " AS firstname, users" +
            ".DEFAULTDEPARTMENTID AS departmentcode, SUM(oc.COST) AS cost, COUNT" +
            "(*) AS callleg," +
            " SUM(oc.DURATION) AS duration FROM outgoingcalls oc WITH (NOLOCK) " +
            "JOIN users ON users.USERID = oc.USERID ");
    private final StringBuilder incomingQuery = new StringBuilder("SELECT ic" +
            ".USERID AS userid, users.FIRSTNAME" +
            " AS firstname, users" +
            ".DEFAULTDEPARTMENTID AS departmentcode, SUM(ic.COST) AS cost, COUNT" +
            "(*) AS callleg, " +
            "SUM(ic.DURATION) AS duration FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN users ON users.USERID = ic.USERID ");
    /**
     * Finishes an inner GROUP BY list that already ends in a comma, then closes subqueries A, B
     * and C.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" users.FIRSTNAME, users" +
            ".DEFAULTDEPARTMENTID) A)" +
            " B ) C ");
    /**
     * Merges the relabelled rows and sorts by rank, so the 'other' row, at rowno 6, always comes
     * last.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY userid, firstname, departmentcode, rowno" +
            "  " +
            "ORDER BY" +
            " rowno ");

    @Override
    public List<SummaryPersonCallEntity> getPersonCosts(CallListReportNuxtRequest request) {
        final CallReportWhereClauses where = CallListFilterSelectorNuxt.createWhereClause(request);
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // The sort column is written into the SQL text, so only plain identifiers are accepted
        if (request.getSortCol() != null && !request.getSortCol().matches("\\w*")) {
            throw new IllegalArgumentException("Invalid sort column");
        }
        StringBuilder countQuery = new StringBuilder();
        switch (request.getDirection()) {
            case OUTGOING:
                // A null sort column or "callcount" ranks by callleg. Any other accepted name is
                // written in as is and must be a column of the inner select, such as cost or
                // duration.
                countQuery.append(queryStart).append((request.getSortCol() == null || request.getSortCol().equals("callcount")) ? "callleg" : request.getSortCol()).append(queryStart2).append(outgoingQuery).append(where.getOutgoing()).append(" GROUP BY oc.USERID, ").append(innerGroupBy)
                        .append(groupBy);
                break;
            case INCOMING:
                countQuery.append(queryStart).append((request.getSortCol() == null || request.getSortCol().equals("callcount")) ? "callleg" : request.getSortCol()).append(queryStart2).append(incomingQuery).append(where.getIncoming()).append(" GROUP BY ic.USERID, ").append(innerGroupBy)
                        .append(groupBy);
                break;
            case ALL:
                // Both tables are stacked with UNION ALL inside U and summed again per user, so a
                // user with 3 outgoing and 2 incoming calls is ranked with callleg 5.
                countQuery.append(queryStart).append((request.getSortCol() == null || request.getSortCol().equals("callcount")) ? "callleg" : request.getSortCol()).append(queryStart2)
                        .append(select).append("userid, firstname, departmentcode, SUM(cost) AS cost, SUM(callleg) AS callleg, SUM(duration) AS duration FROM (")
                        .append(outgoingQuery).append(where.getOutgoing()).append(" GROUP BY oc.USERID, users.FIRSTNAME, users.DEFAULTDEPARTMENTID").append(union)
                        .append(incomingQuery).append(where.getIncoming()).append(" GROUP BY ic.USERID, users.FIRSTNAME, users.DEFAULTDEPARTMENTID) U GROUP BY userid, firstname, departmentcode) A) B ) C ")
                        .append(groupBy);
                break;
            default:
                // Unknown direction yields an empty statement.
                countQuery = new StringBuilder();
                break;
        }
        getLogger().debug("QUERY:: " + countQuery.toString());
        // The argument array is empty because every value is already part of the SQL text. cost is
        // converted with Double.toString, so 12.5 becomes "12.5".
        return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (response, rowNum) ->
                SummaryPersonCallEntity.builder()
                        .userId(response.getInt("userid"))
                        .name(response.getString("firstname"))
                        .cost(Double.toString(  response.getDouble("cost")))
                        .legCount(response.getLong("callleg"))
                        .duration(response.getLong("duration"))
                        .departmentId(response.getInt("departmentcode"))
                        .build());
    }

    /**
     * Receives the JdbcTemplate used by getPersonCosts.
     */
    public PersonReportNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
