/*
 * Runs one SQL query that ranks users by a chosen column over outgoing calls, incoming calls or
 * both, keeps the top five and folds every other user into one 'other' row. getPersonCosts picks
 * text pieces by direction, splices in the column vetted by checkSortColumn and the filter text
 * from FilterSelector, then maps each row to a SummaryPersonCallEntity. No parameters are bound,
 * so the database sees only the assembled text, and the shared text fields are copied into a fresh
 * builder on each call, never changed.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IPersonReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PersonReportRepository implements IPersonReportRepository, LoggerSupport
{
    /**
     * Values of request.getDirection() that pick the query shape: 0 both directions, 1 outgoing, 2
     * incoming.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Level C maps ranks above 5 to userid -1, firstname 'other', departmentcode -1 and rowno 6,
     * and the outer GROUP BY sums those into one row. Example: with eight users ranked by cost,
     * ranks 6, 7 and 8 become one row holding their summed cost, callleg and duration, so at most
     * six rows return.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT userid, firstname, departmentcode, rowno, SUM(cost) cost, SUM(callleg) callleg, SUM(duration) duration " +
            "FROM ( SELECT CASE WHEN ROWNO <= 5 THEN userid ELSE -1 END userid " +
            ", CASE WHEN ROWNO <= 5 THEN firstname ELSE 'other' END firstname " +
            ", CASE WHEN ROWNO <= 5 THEN departmentcode ELSE -1 END departmentcode " +
            ", CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno " +
            ", cost " +
            ", callleg " +
            ", duration " +
            "FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY " );
    /**
     * Ranking is always descending, so rowno 1 holds the largest value.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" DESC) rowno FROM (");
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT oc.USERID AS userid, users.FIRSTNAME AS firstname, users.DEFAULTDEPARTMENTID AS departmentcode, SUM(oc.COST) AS cost, COUNT(*) AS callleg, SUM(oc.DURATION) AS duration " +
            "FROM outgoingcalls oc WITH (NOLOCK) " +
            "JOIN users ON users.USERID = oc.USERID ");
    private final StringBuilder incomingQuery = new StringBuilder("SELECT ic.USERID AS userid, users.FIRSTNAME AS firstname, users.DEFAULTDEPARTMENTID AS departmentcode, SUM(ic.COST) AS cost, COUNT(*) AS callleg, SUM(ic.DURATION) AS duration " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN users ON users.USERID = ic.USERID ");
    /**
     * Finishes the GROUP BY list the caller starts and closes the three subqueries opened by
     * queryStart and queryStart2, naming them A, B and C; the paren count must match those two
     * pieces.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" users.FIRSTNAME, users.DEFAULTDEPARTMENTID) A) B ) C ");
    /**
     * Rows come back in rank order, so the 'other' row is last.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY userid, firstname, departmentcode, rowno  ORDER BY rowno ");

    @Override
    public List<SummaryPersonCallEntity> getPersonCosts(CallListReportRequest request)
    {
        // Each direction's text lands between the users join and the GROUP BY, so it must be empty
        // or a clause valid there.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection())
        {
            case OUTGOING:
                // "callcount" becomes "callleg" because the per-user rows have no callcount column
                // to rank by.
                countQuery.append(queryStart)
                        .append(checkSortColumn("callcount".equals(request.getSortCol()) ? "callleg" : request.getSortCol()))
                        .append(queryStart2)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.USERID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            case INCOMING:
                countQuery.append(queryStart)
                        .append(checkSortColumn("callcount".equals(request.getSortCol()) ? "callleg" : request.getSortCol()))
                        .append(queryStart2)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.USERID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            case ALL:
                // UNION ALL stacks the outgoing and incoming per-user totals and U sums them
                // again, so a user with calls both ways is ranked once on combined figures. The
                // GROUP BY is written out here because innerGroupBy's closing parens would end the
                // union too early.
                countQuery.append(queryStart)
                        .append(checkSortColumn("callcount".equals(request.getSortCol()) ? "callleg" : request.getSortCol()))
                        .append(queryStart2)
                        .append(select)
                        .append("userid, firstname, departmentcode, SUM(cost) AS cost, SUM(callleg) AS callleg, SUM(duration) AS duration FROM (")
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.USERID, users.FIRSTNAME, users.DEFAULTDEPARTMENTID")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.USERID, users.FIRSTNAME, users.DEFAULTDEPARTMENTID) U GROUP BY userid, firstname, departmentcode) A) B ) C ")
                        .append(groupBy);
                break;
            // Any other direction reaches here and leaves the query text empty.
            default:
                countQuery = new StringBuilder();
        }
        getLogger().debug("QUERY:: " + countQuery.toString());

        // Cost is read as a double and kept as its string form; the 'other' row carries userid -1
        // and departmentcode -1.
        return jdbcTemplate.query(
                countQuery.toString(),
                new Object[] { },
                (rs, rowNum) -> SummaryPersonCallEntity
                        .builder()
                        .userId(rs.getInt("userid"))
                        .name(rs.getString("firstname"))
                        .cost(Double.toString(rs.getDouble("cost")))
                        .legCount(rs.getLong("callleg"))
                        .duration(rs.getLong("duration"))
                        .departmentId(rs.getInt("departmentcode"))
                        .build()
        );
    }

    // The sort column is spliced into ORDER BY, so only a plain identifier is accepted
    private static String checkSortColumn(String column)
    {
        // Only letters, digits and underscores, not starting with a digit: "cost" passes while
        // "cost DESC" throws before any query is sent. A passing name must still be a column of A
        // (userid, firstname, departmentcode, cost, callleg, duration), or the database rejects
        // the query.
        if (column != null && !column.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            throw new IllegalArgumentException("Invalid sort column: " + column);
        }
        // With no sort column, users are ranked by call legs.
        return column == null ? "callleg" : column;
    }

    public PersonReportRepository(final JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }
}
