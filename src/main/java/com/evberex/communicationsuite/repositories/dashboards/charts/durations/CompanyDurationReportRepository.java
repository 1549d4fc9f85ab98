/*
 * Ranks companies by total call duration and returns the five largest plus one combined 'other'
 * row for a dashboard chart. The request's direction picks the inner aggregation over
 * outgoingcalls, Incomingcalls or both. That query is wrapped by queryStart, innerGroupBy and
 * groupBy, which must be appended in this order because queryStart opens the derived tables that
 * the later fragments close.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.durations;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.durations.ICompanyDurationReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompanyDurationReportRepository implements ICompanyDurationReportRepository, LoggerSupport {

    /**
     * Direction codes matched against request.getDirection(): 0 merges both call tables, 1 reads
     * outgoing calls only, 2 reads incoming calls only.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    // Query initial part
    private final StringBuilder queryStart = new StringBuilder("SELECT companyid, companyname,  rowno, SUM(duration) duration FROM ( " +
            "SELECT CASE WHEN ROWNO <= 5 THEN companyid ELSE -1 END companyid , " +
            "CASE WHEN ROWNO <= 5 THEN companyname ELSE 'other' END companyname , " +
            "CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno , " +
            "duration " +
            "FROM ( " +
            "SELECT *, " +
            "ROW_NUMBER() OVER (ORDER BY duration DESC) rowno " +
            "FROM (");

    // Inner aggregation queries per call direction
    private final StringBuilder outgoingQuery = new StringBuilder("SELECT c.COMPANYID AS companyid, c.COMPANYNAME AS companyname, " +
            "SUM(oc.DURATION) AS duration FROM outgoingcalls oc WITH (NOLOCK) " +
            "JOIN Company c ON c.COMPANYID = oc.COMPANYID ");

    private final StringBuilder incomingQuery = new StringBuilder("SELECT c.COMPANYID AS companyid, c.COMPANYNAME AS companyname, " +
            "SUM(ic.DURATION) AS duration FROM Incomingcalls ic WITH (NOLOCK) " +
            "JOIN Company c ON c.COMPANYID = ic.COMPANYID ");

    /**
     * Ends the inner GROUP BY after the id column and trailing comma that the caller appends. It
     * then closes derived tables A (per-company sums), B (row numbers) and C (top-five CASE).
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" c.COMPANYNAME, c.COMPANYID) A) B ) C ");

    /**
     * Outer step of the ranking: rows numbered above 5 were relabelled id -1, 'other', rowno 6, so
     * grouping here sums them into one row. Durations 100, 90, 80, 70, 60, 50, 40 give five named
     * rows plus 'other' with 90, which sorts last by rowno.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY companyid, companyname, rowno  ORDER BY rowno ");

    @Override
    public List<SummaryCompanyCallEntity> getCompanyCosts(CallListReportRequest request) {
        // Each direction's filter text is spliced between the JOIN and the inner GROUP BY, so it
        // must be SQL that is valid there, such as a WHERE clause on oc or ic.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        StringBuilder countQuery = new StringBuilder();

        switch (request.getDirection()) {
            case OUTGOING:
                countQuery.append(queryStart)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.COMPANYID, ")
                        .append(innerGroupBy).append(groupBy);
                break;

            case INCOMING:
                countQuery.append(queryStart)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.COMPANYID, ")
                        .append(innerGroupBy).append(groupBy);
                break;

            // Sums each direction per company, stacks the two results with UNION ALL and re-sums
            // them in U, so a company with calls both ways is ranked once; 300 outgoing plus 200
            // incoming ranks as 500. The closing text replaces innerGroupBy because U must also be
            // closed.
            case ALL:
                countQuery.append(queryStart)
                        .append(select).append("companyid, companyname, SUM(duration) AS duration FROM (")
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.COMPANYID, c.COMPANYNAME, c.COMPANYID")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.COMPANYID, c.COMPANYNAME, c.COMPANYID")
                        .append(") U GROUP BY companyid, companyname) A) B ) C ")
                        .append(groupBy);
                break;

            // Any other direction code leaves the SQL text empty.
            default:
                countQuery = new StringBuilder();
                break;
        }

        getLogger().debug("QUERY:: " + countQuery.toString());

        // Runs with no bind arguments. rowno is not read, so the 'other' row is known only by id
        // -1 and the name 'other', and the list order follows rowno.
        return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (resultSet, rowNum) ->
                SummaryCompanyCallEntity.builder()
                        .companyId(resultSet.getInt("companyid"))
                        .name(resultSet.getString("companyname"))
                        .duration(resultSet.getLong("duration"))
                        .build()
        );
    }

    public CompanyDurationReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
