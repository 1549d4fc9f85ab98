/*
 * Runs one SQL query that ranks sites by a chosen column over outgoing calls, incoming calls or
 * both, keeps the top five and folds the rest into one 'other' row. getSiteCosts picks text pieces
 * by direction, adds the column vetted by checkSortColumn and the filter text from
 * CallListFilterSelectorNuxt, then maps each row to a SummarySiteCallEntity. Calls count toward
 * the site in STARTERSITEID, and nothing is bound as a parameter, so all values travel inside the
 * query text.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ISiteReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SiteReportNuxtRepository implements ISiteReportNuxtRepository, LoggerSupport
{
    /**
     * Values of request.getDirection(): 0 both directions, 1 outgoing, 2 incoming; any other value
     * leaves the query text empty.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Ranks above 5 become siteid -1, sitename 'other' and rowno 6, and the outer GROUP BY sums
     * them. Example: with seven sites ranked by cost, sites 6 and 7 merge into one row whose cost,
     * callleg, duration and callcount are their sums, so at most six rows return.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT siteid, sitename, rowno, SUM(cost) cost, SUM(callleg) callleg, SUM(duration) duration, SUM(callCount) callcount " +
            "FROM ( SELECT CASE WHEN ROWNO <= 5 THEN siteid ELSE -1 END siteid " +
            ", CASE WHEN ROWNO <= 5 THEN sitename ELSE 'other' END sitename " +
            ", CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno " +
            ", cost " +
            ", callleg " +
            ", duration " +
            ", callcount " +
            "FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY " );
    /**
     * Ranking is always descending, so rowno 1 is the largest value.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" DESC) rowno FROM (");
    /**
     * callleg counts every joined call row, while callcount adds 1 only for rows with COMPANY1ST =
     * 1.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT s.SITEID AS siteid, s.SITENAME AS sitename, " +
            "SUM(oc.COST) AS cost, " +
            "COUNT(*) AS callleg, " +
            "SUM(oc.DURATION) AS duration, " +
            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "JOIN Sites s ON s.SITEID = oc.STARTERSITEID ");
    private final StringBuilder incomingQuery = new StringBuilder("SELECT s.SITEID AS siteid, s.SITENAME AS sitename, " +
            "SUM(ic.COST) AS cost, " +
            "COUNT(*) AS callleg, " +
            "SUM(ic.DURATION) AS duration, " +
            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN Sites s ON s.SITEID = ic.STARTERSITEID ");
    /**
     * Ends the GROUP BY list that the caller starts with the STARTERSITEID column and closes the
     * three subqueries as A, B and C; its parens must match those opened by queryStart and
     * queryStart2.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" s.SITENAME, s.SITEID) A) B ) C ");
    /**
     * Rows come back in rank order, with the 'other' row last.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY siteid, sitename, rowno  ORDER BY rowno ");


    @Override
    public List<SummarySiteCallEntity> getSiteCosts(CallListReportNuxtRequest request)
    {
        // The outgoing and incoming texts go between the Sites join and the GROUP BY, so each must
        // be empty or a clause valid there.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection())
        {
            case OUTGOING:

                countQuery.append(queryStart)
                        .append(checkSortColumn(request.getSortCol()))
                        .append(queryStart2)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.STARTERSITEID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            case INCOMING:
                countQuery.append(queryStart)
                        .append(checkSortColumn(request.getSortCol()))
                        .append(queryStart2)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.STARTERSITEID, ")
                        .append(innerGroupBy)
                        .append(groupBy);
                break;
            case ALL:
                // UNION ALL stacks the outgoing and incoming site totals and U sums them again, so
                // a site is ranked once on both directions combined. The GROUP BY is written out
                // because innerGroupBy's parens would close the union too early.
                countQuery.append(queryStart)
                        .append(checkSortColumn(request.getSortCol()))
                        .append(queryStart2)
                        .append(select)
                        .append("siteid, sitename, SUM(cost) AS cost, SUM(callleg) AS callleg, SUM(duration) AS duration, SUM(callcount) AS callcount FROM (")
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.STARTERSITEID, s.SITENAME, s.SITEID")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.STARTERSITEID, s.SITENAME, s.SITEID) U GROUP BY siteid, sitename) A) B ) C ")
                        .append(groupBy);
                break;
            default:
                countQuery = new StringBuilder();
        }
        getLogger().debug("QUERY:: " + countQuery.toString());

        // Cost is read as a double and kept as its string form; the 'other' row has siteid -1.
        return jdbcTemplate.query(
                countQuery.toString(),
                new Object[] { },
                ( rs, rowNum) -> SummarySiteCallEntity.builder()
                        .siteId(rs.getInt("siteid"))
                        .name(rs.getString("sitename"))
                        .cost(Double.toString(rs.getDouble("cost")))
                        .callCount(rs.getLong("callcount"))
                        .duration(rs.getLong("duration"))
                        .legCount(rs.getLong("callleg"))
                        .build()
        );
    }

    // The sort column is spliced into ORDER BY, so only a plain identifier is accepted
    private static String checkSortColumn(String column)
    {
        // Without a sort column, sites are ranked by cost.
        if (column == null)
        {
            return "cost";
        }
        // Only letters, digits and underscores, not starting with a digit: "callcount" passes,
        // "cost DESC" throws before any query runs. A passing name must still be a column of A
        // (siteid, sitename, cost, callleg, duration, callcount) or the database rejects it.
        if (!column.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            throw new IllegalArgumentException("Invalid sort column: " + column);
        }
        return column;
    }


    public SiteReportNuxtRepository(final JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }
}
