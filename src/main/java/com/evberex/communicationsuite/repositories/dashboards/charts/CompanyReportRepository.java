/*
 * Ranks companies by a chosen measure over outgoing calls, incoming calls or both, and returns the
 * top five plus one "other" row for the rest. getCompanyCosts takes filter text from
 * FilterSelector for a CallListReportRequest and places the per-company aggregate inside the
 * shared ranking fragments. It logs the SQL at debug level and maps each row to a
 * SummaryCompanyCallEntity. In the combined case, both directions are stacked with UNION ALL and
 * summed per company before ranking. The fragment fields are only read, never changed.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICompanyReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompanyReportRepository implements ICompanyReportRepository, LoggerSupport {
    /*.. Conditional Query Creation ..*/
    public static final int ALL = 0;

    private static final int OUTGOING  = 1;
    private static final int INCOMING  = 2;

    private JdbcTemplate jdbcTemplate;

    private final StringBuilder select                      = new StringBuilder(" SELECT ");
    private final StringBuilder union                       = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy                     = new StringBuilder(" ORDER BY ");

    /**
     * Orders the totals by the column appended after this fragment, descending. Ranks 1 to 5 keep
     * their id and name; every later rank becomes id -1, name 'other', rank 6, and the outer GROUP
     * BY sums them. Nine companies, for example, yield five named rows and one 'other' row holding
     * ranks 6 to 9.
     */
    private final StringBuilder queryStart                  = new StringBuilder("SELECT companyid, companyname, rowno, SUM(cost) cost, SUM(callleg) callleg, SUM(duration) duration, SUM(callCount) callcount FROM ( SELECT CASE WHEN ROWNO <= 5 THEN companyid ELSE -1 END companyid , CASE WHEN ROWNO <= 5 THEN companyname ELSE 'other' END companyname , CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno , cost , callleg, duration , callcount FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    private final StringBuilder queryStart2                 = new StringBuilder(" DESC) rowno FROM ( ");

    /**
     * Aggregate per company for one direction: callleg is the row count, callcount counts only
     * rows with COMPANY1ST = 1, and the company name comes from the join on COMPANYID.
     */
    private final StringBuilder outgoingQuery              = new StringBuilder("SELECT c.COMPANYID AS companyid, c.COMPANYNAME AS companyname, SUM(oc.COST) AS cost, COUNT(*) AS callleg, SUM(oc.DURATION) AS duration, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount FROM Outgoingcalls oc WITH (NOLOCK) JOIN Company c  ON c.COMPANYID = oc.COMPANYID ");
    private final StringBuilder incomingQuery              = new StringBuilder("SELECT c.COMPANYID AS companyid, c.COMPANYNAME AS companyname, SUM(ic.COST) AS cost, COUNT(*) AS callleg, SUM(ic.DURATION) AS duration, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount FROM Incomingcalls ic WITH (NOLOCK) JOIN Company c  ON c.COMPANYID = ic.COMPANYID ");
    /**
     * Finishes the inner GROUP BY after the alias column the caller writes, then closes the nested
     * selects A, B and C.
     */
    private final StringBuilder innerGroupBy                = new StringBuilder(" c.COMPANYNAME, c.COMPANYID) A) B ) C ");
    private final StringBuilder groupBy                     = new StringBuilder(" GROUP BY companyid, companyname, rowno  ORDER BY rowno ");

    private static final List<String> SORT_COLUMNS = Arrays.asList("companyid", "companyname", "cost", "callleg", "duration", "callcount");

    /**
     * Returns the SORT_COLUMNS spelling of a trimmed, case-insensitive match, so " COST " gives
     * "cost"; null or an unknown name also gives "cost".
     */
    private String getSortColumn(Object sortCol) {
        if (sortCol != null) {
            final String requested = String.valueOf(sortCol).trim();
            for (String column : SORT_COLUMNS) {
                if (column.equalsIgnoreCase(requested))
                    return column;
            }
        }
        return "cost";
    }


    @Override
    public List<SummaryCompanyCallEntity>  getCompanyCosts(CallListReportRequest request) {

        CallReportWhereClauses clauses          = FilterSelector.createWhereClause(request);
        final boolean includeInternal           = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        StringBuilder countQuery                = new StringBuilder();

        // Direction 1 reads outgoing calls, 2 reads incoming calls, and the default branch covers
        // ALL and any other value.
        switch (request.getDirection()) {
            case OUTGOING:
                // OUTGOING
                countQuery = countQuery
                        .append(queryStart)
                        .append(getSortColumn(request.getSortCol()))
                        .append(queryStart2)
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.COMPANYID, ").append(innerGroupBy).append(groupBy);
                break;
            case INCOMING:
                // INCOMING
                countQuery = countQuery
                        .append(queryStart)
                        .append(getSortColumn(request.getSortCol()))
                        .append(queryStart2)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.COMPANYID, ").append(innerGroupBy).append(groupBy);
                break;
            // Each direction is aggregated per company on its own, the two results are stacked by
            // UNION ALL, and they are summed again so that each company gets one combined row
            // before ROW_NUMBER ranks it.
            default:
                // ALL
                countQuery = countQuery
                        .append(queryStart)
                        .append(getSortColumn(request.getSortCol()))
                        .append(queryStart2)
                        .append(select)
                        .append("companyid, companyname, SUM(cost) AS cost, SUM(callleg) AS callleg, SUM(duration) AS duration, SUM(callcount) AS callcount FROM ( ")
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(" GROUP BY oc.COMPANYID, c.COMPANYNAME, c.COMPANYID ")
                        .append(union)
                        .append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(" GROUP BY ic.COMPANYID, c.COMPANYNAME, c.COMPANYID ) U GROUP BY companyid, companyname ) A) B ) C ")
                        .append(groupBy);
                break;
        }

        getLogger().debug("QUERY:: " + countQuery.toString());

        // Runs with an empty argument array. Cost is turned into text with Double.toString, so 7.0
        // becomes "7.0".
        return jdbcTemplate.query(countQuery.toString(), new Object[0], (resultSet, rowNum)
                -> SummaryCompanyCallEntity.builder()
                    .companyId(resultSet.getInt("companyid"))
                    .name(resultSet.getString("companyname"))
                    .cost(Double.toString(resultSet.getDouble("cost")))
                    .callCount(resultSet.getLong("callcount"))
                    .duration(resultSet.getLong("duration"))
                    .legCount(resultSet.getLong("callleg"))
                    .build()
        );
    }

    /**
     * Component Injection using constructor
     */
    public CompanyReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
