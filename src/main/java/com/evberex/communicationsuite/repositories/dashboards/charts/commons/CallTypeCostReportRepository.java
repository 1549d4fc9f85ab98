/*
 * Builds and runs a SQL Server query that totals calls per call type, by count, duration or cost,
 * for outgoing calls, incoming calls or both. The chosen metric is ranked with ROW_NUMBER, the
 * five highest call types are kept, and the rest fold into one row. generateTableQuery supplies
 * the per-type select for one direction. getCallTypeCosts adds the filter clauses, a GROUP BY on
 * the call type and the fixed ranking shell, then maps each row to a CallTypeCost holding only the
 * chosen metric.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.commons;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons.ICallTypeCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The StringBuilder fields are only copied into new builders, so their text never changes between
 * calls.
 */
@Repository
public class CallTypeCostReportRepository implements ICallTypeCostReportRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer select list; the metric aggregate is appended right after the trailing comma.
     */
    private final StringBuilder query1 = new StringBuilder("SELECT calltype, rowno,");


    /**
     * The alias of each aggregate equals its orderString key, which is the column name the row
     * mappers read.
     */
    private final StringBuilder callCount = new StringBuilder("SUM(count) count ");
    private final StringBuilder duration = new StringBuilder("SUM(duration) duration ");
    private final StringBuilder cost = new StringBuilder("SUM(cost) cost ");

    // keeps the top five call types and folds the rest into a single row
    private final StringBuilder query2 =
            new StringBuilder("FROM ( SELECT CASE WHEN ROWNO <= 5 THEN calltype ELSE -1 END calltype " +
                                      ", CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");

    /**
     * The key goes between query3 and query4 as ORDER BY <key> DESC, so rowno 1 is the call type
     * with the highest value.
     */
    private final StringBuilder query3 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    private final StringBuilder query4 = new StringBuilder(" DESC) rowno  FROM ( ");
    /**
     * Regrouping on calltype and rowno merges every rank of six or more, because all of them
     * became calltype -1 and rowno 6. For example, seven types with counts 40, 30, 20, 10, 8, 5
     * and 2 give six rows, the last being calltype -1 with count 7.
     */
    private final StringBuilder query5 = new StringBuilder(") A) B ) C GROUP BY calltype, rowno ORDER BY rowno");

    /**
     * Builds the per-type select for one direction with no joins: the call type plus one aggregate
     * chosen by orderKey, read from the direction's call table with its matching alias. The caller
     * appends the filter text and the GROUP BY.
     */
    private StringBuilder generateTableQuery(String orderKey, Integer direction) {
        StringBuilder result = new StringBuilder();
        StringBuilder tableShortening = getTableShortening(direction);

        result.append("select ")
                .append(tableShortening).append("CALLTYPE AS calltype, ");

        switch (orderKey) {
            case "count":
                result.append(" COUNT(*) AS count");
                break;
            case "duration":
                result.append(" SUM(").append(tableShortening).append("DURATION) AS duration ");
                break;
            case "cost":
                result.append(" SUM(").append(tableShortening).append("COST) AS cost ");
                break;
        }
        result.append(" FROM ");
        // The alias chosen here must match getTableShortening's prefix for the same direction,
        // since the selected columns use that prefix.
        switch (direction) {
            case OUTGOING:
                result.append(" Outgoingcalls oc ");
                break;
            case INCOMING:
                result.append(" Incomingcalls ic ");
                break;
        }
        result.append(" WITH (NOLOCK) ");
        return result;
    }

    /**
     * Returns the column qualifier for one direction, and an empty prefix for any other value.
     */
    private StringBuilder getTableShortening(Integer direction) {
        if (direction == OUTGOING)
            return new StringBuilder("oc.");
        else if (direction == INCOMING)
            return new StringBuilder("ic.");
        else return new StringBuilder();
    }


    /**
     * Validates the key, builds the query for the requested direction, logs it, and runs it with
     * no bind parameters. The result has at most six rows, in rank order.
     */
    @Override
    public List<CallTypeCost> getCallTypeCosts(final CallListReportRequest request, final String orderString) {

        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        StringBuilder orderType = new StringBuilder();


        // orderString goes into the SQL text, so only the known keys are accepted
        switch (orderString){
            case "count":
                orderType.append(callCount);
                break;
            case "duration":
                orderType.append(duration);
                break;
            case "cost":
                orderType.append(cost);
                break;
            default:
                // An unknown key returns an empty list before any SQL is built.
                return Collections.emptyList();
        }

        switch (request.getDirection()) {
            // Each direction is first grouped by its own CALLTYPE, and the two results are then
            // joined with UNION ALL and regrouped by calltype. A type seen in both directions
            // becomes one row; for example, 10 outgoing and 4 incoming calls of type 3 give count
            // 14 before ranking.
            case ALL:
                countQuery
                        .append(query1)
                        .append(orderType)
                        .append(query2)
                        .append(orderString)
                        .append(query3)
                        .append(orderString)
                        .append(query4)
                        .append(select).append("calltype, ").append(orderType).append(" FROM ( ")
                        .append(generateTableQuery(orderString, OUTGOING))
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append(getTableShortening(OUTGOING)).append("CALLTYPE ")
                        .append(union)
                        .append(generateTableQuery(orderString, INCOMING))
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append(getTableShortening(INCOMING)).append("CALLTYPE ")
                        .append(") U GROUP BY calltype ")
                        .append(query5);
                break;
            // With a single direction, the grouped per-type table feeds the ranking shell
            // directly, with no union layer.
            case OUTGOING:
                countQuery
                        .append(query1)
                        .append(orderType)
                        .append(query2)
                        .append(orderString)
                        .append(query3)
                        .append(orderString)
                        .append(query4)
                        .append(generateTableQuery(orderString, OUTGOING))
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append(getTableShortening(OUTGOING)).append("CALLTYPE ")
                        .append(query5);
                break;
            case INCOMING:
                countQuery
                        .append(query1)
                        .append(orderType)
                        .append(query2)
                        .append(orderString)
                        .append(query3)
                        .append(orderString)
                        .append(query4)
                        .append(generateTableQuery(orderString, INCOMING))
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append(getTableShortening(INCOMING)).append("CALLTYPE ")
                        .append(query5);
                break;
        }

        getLogger().debug("QUERY:: " + countQuery.toString());

        // Only the column named by the key exists in the result, so each key has its own mapper.
        if (orderString.equals("cost")) {
            return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (rs, rowNum) -> {
                return CallTypeCost.builder()
                        .callType(rs.getInt("calltype"))
                        .cost(rs.getDouble("cost"))
                        .build();
            });
        }
        if (orderString.equals("duration")) {
            return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (rs, rowNum) -> {
                return CallTypeCost.builder()
                        .callType(rs.getInt("calltype"))
                        .duration(rs.getLong("duration"))
                        .build();
            });
        }

        // Reached only for "count"; the folded row is read with calltype -1.
        return jdbcTemplate.query(countQuery.toString(), new Object[]{}, (rs, rowNum) -> {
            return CallTypeCost.builder()
                    .callType(rs.getInt("calltype"))
                    .count(rs.getLong("count"))
                    .build();
        });

    }


    /**
     * Spring provides the JdbcTemplate through this constructor.
     */
    public CallTypeCostReportRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
