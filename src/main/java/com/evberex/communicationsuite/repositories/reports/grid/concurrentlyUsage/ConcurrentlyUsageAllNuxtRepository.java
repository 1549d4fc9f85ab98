/*
 * Measures, for a date window, how many seconds each number of simultaneous calls lasted, plus the
 * carried and overflow traffic at each level, in one SQL Server query. Every matching call becomes
 * a +1 event at its start and a -1 event at its end, both clamped to the window, and a running sum
 * of these gives the number of calls in progress between consecutive events.
 * getConcurrentlyUsageAllTotal builds the event unions from CallListFilterSelectorNuxt clauses,
 * adds ordering from setOrderAndSort and paging, binds the two dates and maps rows to
 * ConcurrentlyUsage.
 */
package com.evberex.communicationsuite.repositories.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@AllArgsConstructor
@Repository
public class ConcurrentlyUsageAllNuxtRepository implements IConcurrentlyUsageAllNuxtRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * The window bounds are bound once as named parameters and reused as T-SQL variables in every
     * event select.
     */
    private final StringBuilder declares = new StringBuilder("DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME " +
            "SET @STARTDATETIME = :startdate " +
            "SET @ENDDATETIME = :enddate ;");
    /**
     * For start events, a call that began before the window counts as starting at the window
     * start.
     */
    private final StringBuilder incomingcalls1 = new StringBuilder("SELECT CASE WHEN STARTDATETIME < @STARTDATETIME " +
            "THEN @STARTDATETIME ELSE STARTDATETIME END  DT, " +
            "1 STARTEND " +
            "FROM Incomingcalls ic  ");
    /**
     * For end events, a call that ends after the window counts as ending at the window end.
     */
    private final StringBuilder incomingcalls2 = new StringBuilder("SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, " +
            "-1 STARTEND " +
            "FROM Incomingcalls ic ");
    private final StringBuilder outgoingcalls1 = new StringBuilder("SELECT CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, " +
            "1 STARTEND " +
            "FROM Outgoingcalls oc ");
    private final StringBuilder outgoingcalls2 = new StringBuilder("SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, " +
            "-1 STARTEND FROM Outgoingcalls oc  ");
    /**
     * Internal calls are read twice, under the aliases ints and inte, and each read is filtered by
     * its own clause from getInternalStarter or getInternalEnd.
     */
    private final StringBuilder internalcallsStarter1 = new StringBuilder("SELECT CASE WHEN STARTDATETIME < @STARTDATETIME " +
            "THEN @STARTDATETIME ELSE STARTDATETIME END  DT, " +
            "1 STARTEND FROM  Internalcalls ints   ");
    private final StringBuilder internalcallsStarter2 = new StringBuilder("SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, " +
            "-1 STARTEND FROM  Internalcalls ints  ");
    private final StringBuilder internalcallsEnd1 = new StringBuilder("SELECT CASE WHEN STARTDATETIME < @STARTDATETIME THEN @STARTDATETIME ELSE STARTDATETIME END  DT, " +
            "1 STARTEND FROM  Internalcalls inte  ");
    private final StringBuilder internalcallsEnd2 = new StringBuilder("SELECT CASE WHEN ENDDATETIME > @ENDDATETIME THEN @ENDDATETIME ELSE ENDDATETIME END DT, " +
            "-1 STARTEND FROM  Internalcalls inte  ");
    /**
     * Drops zero-length calls, whose +1 and -1 would land at the same instant.
     */
    private final StringBuilder whereStartDate = new StringBuilder(" AND STARTDATETIME != ENDDATETIME ");
    /**
     * From the innermost level out: LINECOUNT is the running sum of STARTEND ordered by time and
     * then STARTEND, so at a shared instant the -1 comes first and a call ending as another starts
     * is not counted as overlap. SECONDTOTAL sums the seconds to the next event for each level.
     * TRAFFICCARRIED for level n adds SECONDTOTAL of every level n or higher, and TRAFFICOVERFLOW
     * adds TRAFFICCARRIED of the levels above. TOTAL sums LINECOUNT times SECONDTOTAL, and RCOUNT
     * is the number of distinct levels.
     */
    private final StringBuilder start_query = new StringBuilder(" SELECT *,  TRAFFICCARRIED * 100.0 / TOTAL AS TRAFFICCARRIEDRATE, TRAFFICOVERFLOW * 100.0 / TOTAL AS TRAFFICOVERFLOWRATE, " +
            "MAX(DENSERANK) OVER () RCOUNT FROM ( " +
            " SELECT *, CASE WHEN LINECOUNT > 0 THEN ISNULL(SUM(TRAFFICCARRIED) OVER (ORDER BY LINECOUNT ROWS BETWEEN 1 FOLLOWING AND UNBOUNDED FOLLOWING), 0) ELSE 0 END AS TRAFFICOVERFLOW, " +
            "SUM(TOTALUSAGE) OVER () AS TOTAL, " +
            "DATEDIFF(SECOND, @STARTDATETIME, @ENDDATETIME) as DATEDIF, " +
            "DENSE_RANK() OVER (ORDER BY LINECOUNT ASC) DENSERANK FROM ( " +
            "SELECT LINECOUNT, SECONDTOTAL, (LINECOUNT * SECONDTOTAL) AS TOTALUSAGE, CASE WHEN LINECOUNT > 0 THEN SUM(SECONDTOTAL) OVER (ORDER BY LINECOUNT ROWS BETWEEN CURRENT ROW AND UNBOUNDED FOLLOWING) " +
            "ELSE 0 END AS TRAFFICCARRIED  FROM ( " +
            "SELECT LINECOUNT, SUM(DATEDIFF(SECOND, STARTTIME, NEXTTIME)) SECONDTOTAL  " +
            " FROM ( " +
            "SELECT DT STARTTIME, LEAD(DT) OVER (PARTITION BY 1 ORDER BY DT, STARTEND) NEXTTIME,  " +
            " SUM(STARTEND) OVER (PARTITION BY 1 ORDER BY DT, STARTEND ROWS UNBOUNDED PRECEDING) LINECOUNT  " +
            " FROM ( ");

    /**
     * Example: call A from second 0 to 30 and call B from 10 to 20 give counts 1, 2, 1, 0 at
     * seconds 0, 10, 20, 30. Level 1 gets 20 seconds and level 2 gets 10. Carried is 30 and 10,
     * overflow is 10 and 0, and TOTAL is 40, so level 1's carried rate is 75. The last event has
     * no next time and adds nothing.
     */
    private final StringBuilder end_query = new StringBuilder(" ) A ) B  WHERE LINECOUNT >= 0  GROUP BY LINECOUNT) C  )D ) E ");


    @Override
    public List<ConcurrentlyUsage> getConcurrentlyUsageAllTotal(CallListReportNuxtRequest request) {
        // The sort key may carry a leading '-' for descending. The bare key drives the switch in
        // setOrderAndSort, which reads the direction from the original sort.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        query.append(declares);
        // Any WITH text from the clauses sits between the DECLARE and the main select.
        query.append(clauses.getWithData());
        query.append(start_query);

        // All +1 selects come first, each followed by UNION ALL, so the -1 selects below can start
        // without a separator.
        if (request.getDirection() == 2) {
            query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
        }
        if (request.getDirection() == 1) {
            query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
        }
        if (request.getDirection() == 0) {
            query.append(incomingcalls1).append(clauses.getIncoming().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
            query.append(outgoingcalls1).append(clauses.getOutgoing().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
        }

        // Internal calls are included only when the internal-call value is exactly 1; a null value
        // leaves them out.
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(internalcallsStarter1).append(clauses.getInternalStarter().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
            query.append(internalcallsEnd1).append(clauses.getInternalEnd().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
        }

        // The -1 selects mirror the +1 ones and are joined so that the union ends without a
        // trailing UNION ALL.
        if (request.getDirection() == 2) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(whereStartDate);
        }
        if (request.getDirection() == 1) {
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(whereStartDate);
        }
        if (request.getDirection() == 0) {
            query.append(incomingcalls2).append(clauses.getIncoming().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
            query.append(outgoingcalls2).append(clauses.getOutgoing().toString()).append(whereStartDate);
        }

        // The internal end events follow the direction selects, so each one is prefixed with UNION
        // ALL.
        if (request.getInternalCallValue() != null && request.getInternalCallValue() == 1) {
            query.append(" UNION ALL ");
            query.append(internalcallsStarter2).append(clauses.getInternalStarter().toString()).append(whereStartDate);
            query.append(" UNION ALL ");
            query.append(internalcallsEnd2).append(clauses.getInternalEnd().toString()).append(whereStartDate);
        }

        // An ORDER BY is always written because SQL Server needs one for the OFFSET and FETCH that
        // follow; ReportHelper resolves the row window from the request.
        query
                .append(end_query)
                .append("ORDER BY ")
                .append(setOrderAndSort(request, tempSort));

        long calculateSize = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        query
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Without explicit start and end dates, the first entry of the date ranges supplies both.
        mapParams.addValue("startdate", (Objects.isNull(request.getDateStart())) ? request.getDateRanges().get(0).getStartDate() : request.getDateStart());
        mapParams.addValue("enddate", (Objects.isNull(request.getDateEnd())) ? request.getDateRanges().get(0).getEndDate() : request.getDateEnd());

        getLogger().debug("QUERY:: " + query.toString());
        // Only the two dates are bound as parameters; the filters, ordering and paging are already
        // in the SQL text.
        return jdbcTemplate.query(query.toString(), mapParams,
                (resultSet, rowNum) ->
                        ConcurrentlyUsage.builder()
                                .lineCount(resultSet.getInt("LINECOUNT"))
                                .secondTotal(resultSet.getInt("SECONDTOTAL"))
                                .trafficCarried(resultSet.getLong("TRAFFICCARRIED"))
                                .trafficCarriedRate(resultSet.getFloat("TRAFFICCARRIEDRATE"))
                                .trafficOverFlow(resultSet.getLong("TRAFFICOVERFLOW"))
                                .trafficOverflowRate(resultSet.getFloat("TRAFFICOVERFLOWRATE"))
                                .total(resultSet.getLong("TOTAL"))
                                .dateDifference(resultSet.getInt("DATEDIF"))
                                .rCount(resultSet.getLong("RCOUNT"))
                                .build()
        );
    }

    /**
     * Maps the request's sort key to ORDER BY columns. Every named case except concurrency adds
     * LINECOUNT in the same direction as a tiebreak, so '-carriedTraffic' gives 'TRAFFICCARRIED
     * DESC,LINECOUNT DESC'. An unrecognised key falls back to LINECOUNT ascending.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        StringBuilder orderKey = new StringBuilder();

        // a missing sort key falls through to the default ordering
        switch (Objects.isNull(sort) ? "" : sort) {
            case "concurrency":
                orderKey.append(" LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "concurrentUsage":
                orderKey.append(" SECONDTOTAL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "carriedTraffic":
                orderKey.append(" TRAFFICCARRIED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "carriedTrafficRate":
                orderKey.append(" TRAFFICCARRIEDRATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "overflowTraffic":
                orderKey.append(" TRAFFICOVERFLOW ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "overflowTrafficRate":
                orderKey.append(" TRAFFICOVERFLOWRATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",LINECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                orderKey.append(" LINECOUNT ").append("ASC");
                break;
        }
        return orderKey;
    }


}
