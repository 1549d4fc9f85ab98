/*
 * Builds and runs one SQL query that totals call cost, duration and leg count per call type,
 * reading the outgoing table, the incoming table or both. For department, site and company unit
 * types it also adds a per-unit call count. getCallTypeCosts picks the branch by direction, embeds
 * the grouped SELECT from generateTableQuery inside the fragment fields, and maps each row to a
 * CallTypeCost. The wrapping ranks call types by the chosen sort column, keeps the top five and
 * folds every other call type into one row. The fragment fields are shared but only read, since
 * each call copies them into a fresh builder.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallTypeReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CallTypeReportNuxtRepository implements ICallTypeReportNuxtRepository, LoggerSupport {

    /**
     * Direction codes matched against request.getDirection(); ALL also stands in for a null unit
     * type in generateTableQuery.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Unit type codes; hasCallCount accepts only DEPARTMENT, SITE and COMPANY.
     */
    private static final int PERSON = 1;
    private static final int DEPARTMENT = 2;
    private static final int SITE = 3;
    private static final int COMPANY = 4;
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * query3 and query4 number the grouped rows by the sort column, highest first. query2 keeps
     * ranks 1 to 5 and turns every later rank into call type -1 with rank 6. query5 then sums by
     * call type and rank. Example: with eight call types, ranks 6, 7 and 8 return as one row with
     * call type -1 and rowno 6.
     */
    private final StringBuilder query1 = new StringBuilder("SELECT calltype, rowno,");
    private final StringBuilder count = new StringBuilder("SUM(callleg) callleg ");
    private final StringBuilder callCount = new StringBuilder("SUM(callCount) callcount ");
    private final StringBuilder duration = new StringBuilder("SUM(duration) duration ");
    private final StringBuilder cost = new StringBuilder("SUM(cost) cost ");
    private final StringBuilder query2 = new StringBuilder("FROM ( SELECT CASE WHEN ROWNO <= 5 THEN calltype ELSE -1 END calltype " +
            ", CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");
    private final StringBuilder query3 = new StringBuilder(" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
    private final StringBuilder query4 = new StringBuilder(" DESC) rowno  FROM ( ");
    private final StringBuilder query5 = new StringBuilder(") A) B ) C GROUP BY calltype, rowno ORDER BY rowno");
    /**
     * getSortColumn lowercases its input before this check, so entries must stay lowercase.
     */
    private static final List<String> SORT_COLUMNS = Arrays.asList("calltype", "cost", "callleg", "duration", "callcount");

    /**
     * Returns the trimmed name with its original casing when its lowercase form is listed, else
     * "cost". Example: " Duration " gives "Duration"; null, "" or "name" give "cost".
     */
    private String getSortColumn(Object sortCol) {
        String column = sortCol != null ? sortCol.toString().trim() : "";
        return SORT_COLUMNS.contains(column.toLowerCase(Locale.ROOT)) ? column : "cost";
    }

    /**
     * True only for 2 to 4; null, ALL, PERSON or any other number give false, and callCount is
     * then left out of every layer of the query.
     */
    private boolean hasCallCount(Integer unitType) {
        return unitType != null && unitType >= DEPARTMENT && unitType <= COMPANY;
    }

    /**
     * Innermost SELECT for one direction, holding call type, summed cost, COUNT(*) as callleg,
     * summed duration and, for unit types 2 to 4, callCount. The caller must follow it with that
     * direction's filter and GROUP BY on CALLTYPE.
     */
    private StringBuilder generateTableQuery(String orderKey, Integer direction, CallListReportNuxtRequest request) {
        StringBuilder result = new StringBuilder();
        StringBuilder tableShortening = getTableShortening(direction);

        result.append("SELECT ").append(tableShortening).append("CALLTYPE AS calltype ");

        StringBuilder legCountStr = new StringBuilder();
        // A null unit type falls to ALL, which matches no case, so legCountStr stays empty.
        Integer unitType = request.getUnitType() != null ? request.getUnitType() : CallTypeReportNuxtRepository.ALL;
        switch (unitType) {
            case DEPARTMENT:
                // callCount counts only rows flagged DEPARTMENT1ST = 1, while callleg counts every
                // row.
                legCountStr.append("SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
            case SITE:
                legCountStr.append("SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
            case COMPANY:
                legCountStr.append("SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount ");
                break;
        }

        result
                .append(" , SUM(").append(tableShortening).append("COST) AS cost ")
                .append(" , COUNT(*) AS callleg ")
                .append(" , SUM(").append(tableShortening).append("DURATION) AS duration ");

        // Same test as the caller's, so the inner callCount exists exactly when the outer
        // SUM(callCount) is selected.
        if (hasCallCount(unitType)) { result.append(", ").append(legCountStr.append(" ")); }

        result.append(" FROM ");
        // Any other direction adds no table name; getCallTypeCosts passes only OUTGOING or
        // INCOMING.
        switch (direction) {
            case CallTypeReportNuxtRepository.OUTGOING:
                result.append(" Outgoingcalls oc ");
                break;
            case CallTypeReportNuxtRepository.INCOMING:
                result.append(" Incomingcalls ic ");
                break;
        }
        // SQL Server hint: reads take no shared locks, so rows of uncommitted transactions may be
        // counted.
        result.append(" WITH (NOLOCK) ");

        return result;
    }

    /**
     * Prefix matching the alias chosen in generateTableQuery; empty for any other direction.
     */
    private StringBuilder getTableShortening(Integer direction) {
        if (direction == CallTypeReportNuxtRepository.OUTGOING) {
            return new StringBuilder("oc.");
        } else if (direction == CallTypeReportNuxtRepository.INCOMING) {
            return new StringBuilder("ic.");
        } else {
            return new StringBuilder();
        }
    }

    @Override public List<CallTypeCost> getCallTypeCosts(CallListReportNuxtRequest request) {
        Integer unitType = request.getUnitType();
        StringBuilder orderString = new StringBuilder("cost, callleg, duration ");
        if (hasCallCount(unitType)) { orderString.append(", callCount "); }
        // Without a callCount column a "callcount" sort ranks by callleg instead.
        String sortColumn = getSortColumn(request.getSortCol());
        if (!hasCallCount(unitType) && sortColumn.equalsIgnoreCase("callcount")) { sortColumn = "callleg"; }

        // The outgoing and incoming filter texts are each spliced between FROM ... WITH (NOLOCK)
        // and GROUP BY.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder countQuery = new StringBuilder();
        StringBuilder orderType = new StringBuilder();

        // Outer sums of cost, duration and callleg, plus callCount for unit types 2 to 4; the ALL
        // branch reuses them to merge both directions.
        orderType.append(cost).append(", ").append(duration).append(", ").append(count);

        if (hasCallCount(unitType)) { orderType.append(", ").append(callCount); }

        switch (request.getDirection()) {
            case CallTypeReportNuxtRepository.OUTGOING:
                countQuery.append(query1).append(orderType)
                        .append(query2).append(orderString.toString())
                        .append(query3).append(sortColumn).append(query4)
                        .append(generateTableQuery(orderString.toString(), CallTypeReportNuxtRepository.OUTGOING, request))
                        .append(clauses.getOutgoing())
                        .append(groupBy).append(getTableShortening(CallTypeReportNuxtRepository.OUTGOING)).append("CALLTYPE ")
                        .append(query5);
                break;
            case CallTypeReportNuxtRepository.INCOMING:
                countQuery.append(query1).append(orderType)
                        .append(query2).append(orderString.toString())
                        .append(query3).append(sortColumn).append(query4)
                        .append(generateTableQuery(orderString.toString(), CallTypeReportNuxtRepository.INCOMING, request))
                        .append(clauses.getIncoming())
                        .append(groupBy).append(getTableShortening(CallTypeReportNuxtRepository.INCOMING)).append("CALLTYPE ")
                        .append(query5);
                break;
            case CallTypeReportNuxtRepository.ALL:
                // Each direction is grouped by call type and joined with UNION ALL, and U sums
                // them per call type before ranking. Example: cost 10 outgoing and 4 incoming rank
                // as 14.
                countQuery.append(query1).append(orderType)
                        .append(query2).append(orderString.toString())
                        .append(query3).append(sortColumn).append(query4)
                        .append(select).append("calltype, ").append(orderType).append(" FROM (")
                        .append(generateTableQuery(orderString.toString(), CallTypeReportNuxtRepository.OUTGOING, request))
                        .append(clauses.getOutgoing())
                        .append(groupBy).append(getTableShortening(CallTypeReportNuxtRepository.OUTGOING)).append("CALLTYPE ")
                        .append(union)
                        .append(generateTableQuery(orderString.toString(), CallTypeReportNuxtRepository.INCOMING, request))
                        .append(clauses.getIncoming())
                        .append(groupBy).append(getTableShortening(CallTypeReportNuxtRepository.INCOMING)).append("CALLTYPE ")
                        .append(") U GROUP BY calltype")
                        .append(query5);
                break;
            default:
                // Any other direction leaves the SQL text empty.
                countQuery = new StringBuilder();
                break;
        }
        getLogger().debug("QUERY:: " + countQuery.toString());
        // The two mappers differ only in reading callcount, which the result holds only on this
        // branch.
        if (hasCallCount(unitType)) {
            return jdbcTemplate.query(countQuery.toString(), new Object[]{},
                    (resultSet, rowNum) -> CallTypeCost.builder()
                            .callType(resultSet.getInt("calltype"))
                            .cost(resultSet.getDouble("cost"))
                            .duration(resultSet.getLong("duration"))
                            .count(resultSet.getLong("callleg"))
                            .callCount(resultSet.getLong("callcount"))
                            .build());
        } else {
            return jdbcTemplate.query(countQuery.toString(), new Object[]{},
                    (resultSet, rowNum) -> CallTypeCost.builder()
                            .callType(resultSet.getInt("calltype"))
                            .cost(resultSet.getDouble("cost"))
                            .duration(resultSet.getLong("duration"))
                            .count(resultSet.getLong("callleg"))
                            .build());
        }
    }

    /**
     * Spring supplies the template through this constructor; every query runs on it.
     */
    public CallTypeReportNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
