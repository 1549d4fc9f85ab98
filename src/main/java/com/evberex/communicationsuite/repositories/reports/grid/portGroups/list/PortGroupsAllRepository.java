/*
 * Builds and runs SQL Server queries that total call legs, calls, duration and cost per port group
 * (trunk) for a paged grid report, drawing on outgoing calls, incoming calls or both. getTrunkList
 * and getTotal each assemble SQL from the shared static fragments plus the where text from
 * FilterSelector, then bind the same positional parameters from valueFilterParams. The value
 * filters become a WHERE on already summed columns. The "?" placeholders written by
 * addValueFilters must match, in count and order, the min/max pairs that valueFilterParams
 * returns. getTrunkList returns one ordered page of rows, and getTotal returns a single summary
 * row for the same filters.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsAllRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class PortGroupsAllRepository implements IPortGroupsAllRepository, LoggerSupport {

    /**
     * This is the only instance field, so the Lombok-generated constructor takes just this
     * template, which lets Spring inject it.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * These are compared with request.getDirection() to choose which call tables feed the query; 0
     * combines both tables.
     */
    private static final int ALL = 0,
            OUTGOING = 1,
            INCOMING = 2;
    /**
     * The fragments are only copied into a fresh builder by append and are never appended to
     * themselves. Because they are static and shared by every call, mutating one would change
     * every later query.
     */
    private static final StringBuilder SELECT = new StringBuilder(" SELECT ");
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");

    /**
     * This outer level re-sums the rows of a subquery it opens with "FROM (". Callers close it
     * with QUERY_END and add GROUP BY TRUNKNAME, PORTGROUPNO.
     */
    private static final StringBuilder QUERY_BEGIN = new StringBuilder(" " +
            "TRUNKNAME, " +
            "SUM(LEGCOUNT) AS LEGCOUNT, " +
            "SUM(CALLCOUNT) AS CALLCOUNT, " +
            "SUM(DURATION) AS DURATION, " +
            "SUM(COST) AS COST, " +
            "PORTGROUPNO " +
            "FROM ( ");
    /**
     * Per-group totals over outgoing legs. PORTGROUPNO -1 is labelled 'GSM', and a number with no
     * Portgroups row (the left join yields a null name) is labelled '-'. LEGCOUNT counts every leg
     * row, while CALLCOUNT counts only rows with LEGORDER 1, so a three-leg call adds 3 and 1.
     * NOLOCK reads without shared locks, so uncommitted rows can be counted.
     */
    private static final StringBuilder OUTGOING_QUERY = new StringBuilder(" " +
            "CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE  IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS TRUNKNAME, " +
            "SUM(1) AS LEGCOUNT, " +
            "SUM(oc.DURATION) AS DURATION, " +
            "SUM(oc.COST) AS COST, " +
            "oc.PORTGROUPNO AS PORTGROUPNO, " +
            "SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) AS CALLCOUNT " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN Portgroups pg on oc.PORTGROUPNO = pg.PORTGROUPNO");
    /**
     * This must follow clauses.getOutgoing(), because FilterSelector's where text has to sit
     * between the FROM/JOIN and the GROUP BY.
     */
    private static final StringBuilder OUTGOING_GROUP_BY = new StringBuilder(" GROUP BY pg.PORTGROUPNAME, oc.PORTGROUPNO");

    /**
     * This has the same column order as the outgoing fragment, so the two can be combined with
     * UNION ALL.
     */
    private static final StringBuilder INCOMING_QUERY = new StringBuilder(" " +
            "CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE  IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS TRUNKNAME, " +
            "SUM(1) AS LEGCOUNT, " +
            "SUM(ic.DURATION) AS DURATION, " +
            "SUM(ic.COST) AS COST, " +
            "ic.PORTGROUPNO AS PORTGROUPNO, " +
            "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) AS CALLCOUNT " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Portgroups pg on ic.PORTGROUPNO = pg.PORTGROUPNO");
    private static final StringBuilder INCOMING_GROUP_BY = new StringBuilder(" GROUP BY pg.PORTGROUPNAME, ic.PORTGROUPNO");
    /**
     * SQL Server requires an alias on a derived table, hence the name A.
     */
    private static final StringBuilder QUERY_END = new StringBuilder(" ) A ");

    /**
     * Wraps the report query. COUNT(*) counts the trunk rows that pass the value filters, giving
     * the total the grid pages through, and the sums give grand totals.
     */
    private static final StringBuilder COUNT_QUERY_BEGIN = new StringBuilder(" " +
            "COUNT(*) AS RCOUNT, " +
            "SUM(LEGCOUNT) AS LEGCOUNT, " +
            "SUM(CALLCOUNT) AS CALLCOUNT, " +
            "SUM(DURATION)  AS DURATION, " +
            "SUM(COST)      AS COST " +
            "FROM (");
    /**
     * Closes the inner report query with its own GROUP BY. No ORDER BY or OFFSET is added, since
     * the count covers every row rather than one page.
     */
    private static final StringBuilder COUNT_QUERY_END = new StringBuilder(" GROUP BY TRUNKNAME, PORTGROUPNO ) A2 ");

    /**
     * Runs the paged report query and maps each row to a PortGroupsReportEntity, reading duration
     * as int and cost as float.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportRequest request) {
        StringBuilder query = reportQueryBuilder(request);
        // The parameter array binds to the placeholders in the order addValueFilters wrote them.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> PortGroupsReportEntity.builder()
                .trunkName(rs.getString("TRUNKNAME"))
                .portGroupId(rs.getInt("PORTGROUPNO"))
                .callCount(rs.getInt("CALLCOUNT"))
                .legCount(rs.getInt("LEGCOUNT"))
                .duration(rs.getInt("DURATION"))
                .cost(rs.getFloat("COST"))
                .build(), valueFilterParams(request));
    }

    /**
     * Runs the count query with the same filters as getTrunkList, so the totals match the grid.
     * The outermost SELECT has aggregates and no GROUP BY, so it returns exactly one row, as
     * queryForObject needs. With no matching data, COUNT(*) is 0 and the SUMs are NULL, which
     * getLong and getDouble read as 0.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {
        StringBuilder query = reportCountQueryBuilder(request);
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfReports.builder()
                .rCount(rs.getLong("RCOUNT"))
                .callCount(rs.getLong("CALLCOUNT"))
                .legCount(rs.getLong("LEGCOUNT"))
                .duration(rs.getLong("DURATION"))
                .cost(rs.getDouble("COST"))
                .build(), valueFilterParams(request));
    }

    private StringBuilder reportQueryBuilder(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // This prefix opens the outer level; the direction then decides what goes inside it.
        query.append(SELECT)
                .append(QUERY_BEGIN);
        switch (request.getDirection()) {
            // Outgoing and incoming group rows are merged with UNION ALL and summed once per
            // TRUNKNAME/PORTGROUPNO in an inner level. The value filter WHERE then tests combined
            // totals: a trunk with 40 outgoing and 30 incoming calls is checked with CALLCOUNT 70.
            case ALL -> query.append(SELECT)
                    .append(QUERY_BEGIN)
                    .append(SELECT)
                    .append(OUTGOING_QUERY)
                    .append(clauses.getOutgoing())
                    .append(OUTGOING_GROUP_BY)
                    .append(UNION)
                    .append(SELECT)
                    .append(INCOMING_QUERY)
                    .append(clauses.getIncoming())
                    .append(INCOMING_GROUP_BY)
                    .append(QUERY_END)
                    .append(" GROUP BY TRUNKNAME, PORTGROUPNO ")
                    .append(QUERY_END)
                    .append(addValueFilters(request))
                    .append(" GROUP BY TRUNKNAME, PORTGROUPNO ")
                    .append(ORDER_BY)
                    .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(" OFFSET ")
                    .append(request.getStart())
                    .append(" ROWS FETCH NEXT ")
                    .append(request.getLength())
                    .append(" ROWS ONLY");
            // A single direction has no inner regrouping level. The per-group rows go straight
            // into the outer level, where the value filters and GROUP BY apply.
            case OUTGOING -> query.append(SELECT)
                    .append(OUTGOING_QUERY)
                    .append(clauses.getOutgoing())
                    .append(OUTGOING_GROUP_BY)
                    .append(QUERY_END)
                    .append(addValueFilters(request))
                    .append(" GROUP BY TRUNKNAME, PORTGROUPNO ")
                    .append(ORDER_BY)
                    .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(" OFFSET ")
                    .append(request.getStart())
                    .append(" ROWS FETCH NEXT ")
                    .append(request.getLength())
                    .append(" ROWS ONLY");
            // Every branch ends with ORDER BY before OFFSET/FETCH, which SQL Server requires for
            // paging. For example, start 20 with length 10 returns the 21st to 30th ordered rows.
            case INCOMING -> query.append(SELECT)
                    .append(INCOMING_QUERY)
                    .append(clauses.getIncoming())
                    .append(INCOMING_GROUP_BY)
                    .append(QUERY_END)
                    .append(addValueFilters(request))
                    .append(" GROUP BY TRUNKNAME, PORTGROUPNO ")
                    .append(ORDER_BY)
                    .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(" OFFSET ")
                    .append(request.getStart())
                    .append(" ROWS FETCH NEXT ")
                    .append(request.getLength())
                    .append(" ROWS ONLY");
        }
        // Parameter values are not part of this text, since they are bound separately.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the same nested query as reportQueryBuilder, without ordering or paging, inside
     * COUNT_QUERY_BEGIN.
     */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses=FilterSelector.createWhereClause(request);
        // This opens the count wrapper and then the report's outer level; the both-directions
        // branch also adds the inner regrouping level.
        query.append(SELECT)
                .append(COUNT_QUERY_BEGIN)
                .append(SELECT)
                .append(QUERY_BEGIN);
        switch (request.getDirection()) {
            case ALL -> query.append(SELECT)
                    .append(QUERY_BEGIN)
                    .append(SELECT)
                    .append(OUTGOING_QUERY)
                    .append(clauses.getOutgoing())
                    .append(OUTGOING_GROUP_BY)
                    .append(UNION)
                    .append(SELECT)
                    .append(INCOMING_QUERY)
                    .append(clauses.getIncoming())
                    .append(INCOMING_GROUP_BY)
                    .append(QUERY_END)
                    .append(" GROUP BY TRUNKNAME, PORTGROUPNO ")
                    .append(QUERY_END)
                    .append(addValueFilters(request))
                    .append(COUNT_QUERY_END);
            case OUTGOING -> query.append(SELECT)
                    .append(OUTGOING_QUERY)
                    .append(clauses.getOutgoing())
                    .append(OUTGOING_GROUP_BY)
                    .append(QUERY_END)
                    .append(addValueFilters(request))
                    .append(COUNT_QUERY_END);
            case INCOMING -> query.append(SELECT)
                    .append(INCOMING_QUERY)
                    .append(clauses.getIncoming())
                    .append(INCOMING_GROUP_BY)
                    .append(QUERY_END)
                    .append(addValueFilters(request))
                    .append(COUNT_QUERY_END);
        }
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Maps a grid column index to an ORDER BY column: 0 TRUNKNAME, 1 CALLCOUNT, 2 LEGCOUNT, 3
     * DURATION, 4 COST. For example, index 3 with "desc" gives "DURATION desc".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderAndSort = new StringBuilder();
        // A missing or out-of-range index, such as 7, falls back to sorting by trunk name
        // ascending.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 4) {
            orderAndSort.append("TRUNKNAME ASC");
            return orderAndSort;
        }
        // only a plain ASC/DESC keyword is put into the ORDER BY clause
        if (Objects.nonNull(orderKeyword)
                && (orderKeyword.equalsIgnoreCase("ASC") || orderKeyword.equalsIgnoreCase("DESC"))) {
            switch (rowNo) {
                case 0:
                    orderAndSort.append("TRUNKNAME ").append(orderKeyword);
                    break;
                case 1:
                    orderAndSort.append("CALLCOUNT ").append(orderKeyword);
                    break;
                case 2:
                    orderAndSort.append("LEGCOUNT ").append(orderKeyword);
                    break;
                case 3:
                    orderAndSort.append("DURATION ").append(orderKeyword);
                    break;
                case 4:
                    orderAndSort.append("COST ").append(orderKeyword);
                    break;
                default:
                    orderAndSort.append("TRUNKNAME ").append(orderKeyword);
                    break;
            }
        } else {
            // An unrecognised keyword also falls back to TRUNKNAME ASC rather than leaving ORDER
            // BY empty, since OFFSET needs it.
            orderAndSort.append("TRUNKNAME ASC");
        }
        return orderAndSort;
    }

    /**
     * Turns the request's value filters into BETWEEN ranges with placeholders, where ids 1 to 4
     * select CALLCOUNT, LEGCOUNT, DURATION and COST. A null or empty list returns an empty
     * builder, so no WHERE is added. The ranges are joined with AND, and BETWEEN includes both
     * ends.
     */
    private StringBuilder addValueFilters(CallListReportRequest request) {
        StringBuilder valueFiltersString = new StringBuilder();
        if (Objects.nonNull(request.getValueFilters()) && request.getValueFilters().size() != 0) {
            valueFiltersString.append(" WHERE ");
            // Each recognised filter adds exactly two placeholders. For example, ids 1 and 4 give
            // "(CALLCOUNT BETWEEN ? AND ?) AND (COST BETWEEN ? AND ?)".
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId().equals(1)) {
                    valueFiltersString.append(" (CALLCOUNT BETWEEN ? AND ?")
                            .append(") ");
                    // AND is added after every filter except the one at the last index.
                    if (request.getValueFilters().size() - 1 > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(2)) {
                    valueFiltersString.append(" (LEGCOUNT BETWEEN ? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(3)) {
                    valueFiltersString.append(" (DURATION BETWEEN ? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(4)) {
                    valueFiltersString.append(" (COST BETWEEN ? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        valueFiltersString.append(" AND ");
                    }
                }
            }
        }
        return valueFiltersString;
    }

    /**
     * Collects the values for addValueFilters' placeholders: a min then a max per filter, in list
     * order, for the same ids 1 to 4. For ids 1 and 4 this gives [min1, max1, min4, max4].
     * Changing which ids one method handles without changing the other would shift every later
     * binding.
     */
    private Object[] valueFilterParams(CallListReportRequest request) {
        List<Object> params = new ArrayList<>();
        if (Objects.nonNull(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                Integer id = request.getValueFilters().get(i).getId();
                if (id.equals(1) || id.equals(2) || id.equals(3) || id.equals(4)) {
                    params.add(request.getValueFilters().get(i).getMin());
                    params.add(request.getValueFilters().get(i).getMax());
                }
            }
        }
        // With no filters the array is empty, which matches a query with no placeholders.
        return params.toArray();
    }
}
