/*
 * Runs one SQL query that ranks sites by a chosen column over outgoing calls, incoming calls or
 * both, keeps the top five and merges the others into a single 'other' row. getSiteCosts selects
 * text pieces by direction, inserts the column checked by checkSortColumn and the filter text from
 * FilterSelector, then turns each row into a SummarySiteCallEntity. Calls are credited to the site
 * in STARTERSITEID, and the finished text is sent with no bound parameters.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ISiteReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SiteReportRepository implements ISiteReportRepository, LoggerSupport
{
    /**
     * Values of request.getDirection(): 0 both directions, 1 outgoing, 2 incoming; others yield an
     * empty query text.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Ranks above 5 turn into siteid -1, sitename 'other' and rowno 6, which the outer GROUP BY
     * adds together. Example: with nine sites ranked by duration, sites 6 to 9 collapse into one
     * row holding their summed figures, so no more than six rows come back.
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
     * The ranking is descending, so rowno 1 carries the highest value.
     */
    private final StringBuilder queryStart2 = new StringBuilder(" DESC) rowno FROM (");
    /**
     * callleg counts all joined call rows; callcount adds 1 only where COMPANY1ST = 1.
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
     * Completes the GROUP BY that the caller opens with the STARTERSITEID column and closes
     * subqueries A, B and C; its parens must balance those of queryStart and queryStart2.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" s.SITENAME, s.SITEID) A) B ) C ");
    /**
     * Results are returned in rank order, the 'other' row last.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY siteid, sitename, rowno  ORDER BY rowno ");



    @Override
    public List<SummarySiteCallEntity> getSiteCosts(CallListReportRequest request)
    {
        // Each direction's filter text sits between the Sites join and the GROUP BY, so it must be
        // empty or valid in that position.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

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
                // Outgoing and incoming totals are stacked with UNION ALL and re-summed in U, so
                // each site is ranked once on both directions. The GROUP BY is spelled out since
                // innerGroupBy would shut the union early.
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

        // Cost is read as a double and stored as text; the 'other' row comes back with siteid -1.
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
        // Accepts only letters, digits and underscores, not starting with a digit, so "cost"
        // passes and "cost DESC" throws before the query runs; the name must still be a column of
        // A.
        if (column != null && !column.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            throw new IllegalArgumentException("Invalid sort column: " + column);
        }
        // With no sort column the ranking uses "(SELECT NULL)", a constant, so no column decides
        // which five sites are kept and the database may choose any. This value skips the pattern
        // because it is returned only for null.
        return column == null ? "(SELECT NULL)" : column;
    }


    public SiteReportRepository(final JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }
}
