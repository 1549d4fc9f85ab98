/*
 * Builds and runs a paged SQL Server report that totals call legs per port group and per direction
 * label, plus a matching totals query. Both public methods assemble the same DATA CTE from static
 * fragments. Per-leg selects over incoming and/or outgoing calls feed window-function layers that
 * sum per port group and label. A DENSE_RANK then gives every row of one port group the same rank.
 * getTrunkList keeps only one page of ranks, while getTotal aggregates over all ranks.
 * filterArguments binds values in the order that unitMinMaxWhereString and addFilterValuesToCount
 * write placeholders, so these three must change together.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsDirectionRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class PortGroupsDirectionRepository implements IPortGroupsDirectionRepository, LoggerSupport {

    /**
     * Set once in the constructor and used for both the list query and the totals query.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Values of request.getDirection() matched by the switch in both query builders. ALL unions
     * the incoming and outgoing selects; the other two read one table only.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    // SQL Query Templates
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");
    private static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int = 99;");
    /**
     * Opens the DATA CTE, which the last ")" of CLOSE_SELECT closes. SELECT then opens five
     * derived tables that CLOSE_SELECT closes as A to E.
     */
    private static final StringBuilder WITH = new StringBuilder(" WITH DATA AS ( ");

    // Main SELECT structures
    private static final StringBuilder SELECT = new StringBuilder(" SELECT PORTGROUPNO, PORTGROUPNAME, CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE CALLDIRTYPE END PERSONNEL, SUM(LEGCOUNT) AS LEGCOUNT, SUM(CALLCOUNT) AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST, OVERALLLEGCOUNT, OVERALLCALLCOUNT, OVERALLDURATION, OVERALLCOST, DISTINCTCOUNT FROM ( SELECT *, SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT, SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT, SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION, SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST FROM ( SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO, MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT FROM ( SELECT *, ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, CALLDIRTYPE) AS ROWNO FROM( SELECT DISTINCT PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE,  SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS LEGCOUNT, SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS CALLCOUNT, SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS DURATION, SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, CALLDIRTYPE) AS COST FROM ("); // (INNERSELECT) UNION (INNERSELECT)


    // Inner direction SELECT structures
    private static final StringBuilder INNER_SELECT_FOR_INCOMING = new StringBuilder(" ic.PORTGROUPNO,  CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, COST, DURATION FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO");
    /**
     * The detail variants prefix the leg's own CALLDIRTYPE to the direction word, so rows split
     * per type; the plain variants give one fixed label per direction. Each must be followed by
     * its INNER_SELECT_FOR_ fragment, which supplies the rest of the column list and the FROM. In
     * those fragments each leg adds 1 to LEGCOUNT, only LEGORDER 1 legs add to CALLCOUNT, port
     * group -1 is named 'GSM', and a missing name becomes '-'.
     */
    private static final StringBuilder INCOMING_DO_NOT_SHOW_DETAIL = new StringBuilder("SELECT 'Incoming' AS CALLDIRTYPE, ");
    private static final StringBuilder INCOMING_SHOW_DETAIL = new StringBuilder("SELECT CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");
    private static final StringBuilder INNER_SELECT_FOR_OUTGOING = new StringBuilder(" oc.PORTGROUPNO,  CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, COST, DURATION FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO");
    private static final StringBuilder OUTGOING_DO_NOT_SHOW_DETAIL = new StringBuilder("SELECT 'Outgoing' AS CALLDIRTYPE, ");
    private static final StringBuilder OUTGOING_SHOW_DETAIL = new StringBuilder("SELECT CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");

    // Aggregate/Summary structures
    private static final StringBuilder CLOSE_SELECT = new StringBuilder(" ) A) B) C) D) E GROUP BY CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE CALLDIRTYPE END, PORTGROUPNAME, PORTGROUPNO, OVERALLLEGCOUNT, OVERALLCALLCOUNT, OVERALLDURATION, OVERALLCOST, DISTINCTCOUNT ) ");
    /**
     * The rank order (see setDenseRankOrderAndSort) uses only port-group-level keys: overall sums
     * and PORTGROUPNAME. Every label row of one group therefore shares one DENSERANK, so ranks
     * count port groups, not rows.
     */
    private static final StringBuilder SELECT_OUTPUT = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * The unit and value filters are appended right after RANKEDDATA as its WHERE. SQL applies
     * WHERE before the window function, so removed groups leave no gaps in DENSERANK, and paging
     * and RCOUNT see only the remaining groups.
     */
    private static final StringBuilder CLOSE_DENSE_RANK = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    private static final StringBuilder CLOSE_OUTPUT = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Wraps the whole ranked output. MAX(DENSERANK) gives the number of port groups left after
     * filtering, and the sums give grand totals over all label rows. CLOSE_GRAND_TOTAL ends this
     * wrapper.
     */
    private static final StringBuilder SELECT_GRAND_TOTAL = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, SUM(LEGCOUNT) AS GRANDLEGCOUNT, SUM(DURATION)         AS GRANDDURATION, SUM(COST)             AS GRANDCOST, SUM(CALLCOUNT)        AS GRANDCALLCOUNT FROM ( ");
    private static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(" ) F ");

    /**
     * Each result row is one port group and label pair. PERSONNEL holds the direction label or
     * 'DIGER', and the OVERALL columns repeat the group totals on every row of that group.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportRequest request) {
        StringBuilder query = reportQueryBuilder(request);
        Object[] args = filterArguments(request);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> PortGroupsReportEntity.builder().portGroupId(rs.getInt("PORTGROUPNO"))
                .trunkName(rs.getString("PORTGROUPNAME")).personnel(rs.getString("PERSONNEL"))
                .cost(rs.getFloat("COST")).duration(rs.getInt("DURATION"))
                .legCount(rs.getInt("LEGCOUNT")).callCount(rs.getInt("CALLCOUNT"))
                .overallCost(rs.getFloat("OVERALLCOST")).overallDuration(rs.getInt("OVERALLDURATION"))
                .overallLegCount(rs.getInt("OVERALLLEGCOUNT")).overallCallCount(rs.getInt("OVERALLCALLCOUNT"))
                .distinctCount(rs.getInt("DISTINCTCOUNT")).denseRank(rs.getInt("DENSERANK"))
                .build(), args);
    }


    /**
     * queryForObject needs exactly one row. The totals SELECT aggregates with no GROUP BY, so it
     * returns one row even when nothing matches; its NULL values then read as 0 through getLong
     * and getDouble.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {
        StringBuilder query = reportCountQueryBuilder(request);
        Object[] args = filterArguments(request);
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfReports.builder().rCount(rs.getLong("RCOUNT"))
                .legCount(rs.getLong("GRANDLEGCOUNT")).duration(rs.getLong("GRANDDURATION"))
                .cost(rs.getDouble("GRANDCOST")).callCount(rs.getLong("GRANDCALLCOUNT"))
                .build(), args);
    }

    // Bound values in the order of the placeholders written by unitMinMaxWhereString and addFilterValuesToCount
    private Object[] filterArguments(CallListReportRequest request) {
        // Unit bounds go first because their placeholders come before the value-filter
        // placeholders in the query text. Example: unitMin 2, no unitMax, and one filter with id
        // 3, min 60 and max 600 give [2, 60, 600].
        List<Object> args = new ArrayList<>();
        if (request.getUnitMin() != null) {
            args.add(request.getUnitMin());
        }
        if (request.getUnitMax() != null) {
            args.add(request.getUnitMax());
        }
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // This loop condition matches the one in addFilterValuesToCount, so both stop at the
            // first filter whose id is outside 1–4. Filters after it are neither written nor
            // bound. Each kept filter adds min then max, one pair per BETWEEN ? AND ?.
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 5; i++) {
                args.add(request.getValueFilters().get(i).getMin());
                args.add(request.getValueFilters().get(i).getMax());
            }
        }
        return args.toArray();
    }


    /**
     * Assembles the list query: the DATA CTE for the chosen direction, ranking, filters, the rank
     * window from start+1 to start+length, and the final order. Example: start 20 and length 10
     * return port groups ranked 21 to 30, each with all its label rows.
     */
    private StringBuilder reportQueryBuilder(CallListReportRequest request) {
        // The incoming and outgoing clauses from FilterSelector are appended right after their own
        // inner select, so they filter single call legs before any aggregation.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // Unit min max
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        // Final ORDER BY for results
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();

        StringBuilder query = new StringBuilder();
        query.append(DECLARE_START).append(WITH).append(SELECT);

        // Build main FROM clause based on direction
        switch (request.getDirection()) {
            case ALL:
                // A showDetails value of 2 picks the per-type labels; any other value uses the
                // fixed direction labels.
                if (request.getShowDetails().equals(2)) {
                    query.append(INCOMING_SHOW_DETAIL);
                } else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                // For ALL, the incoming clause must come before UNION ALL and the outgoing clause
                // after the outgoing select, so each clause applies only to its own table.
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION);
                if (request.getShowDetails().equals(2)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                } else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query.append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case OUTGOING:
                if (request.getShowDetails().equals(2)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                } else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query.append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case INCOMING:
                if (request.getShowDetails().equals(2)) {
                    query.append(INCOMING_SHOW_DETAIL);
                } else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming());
                break;
        }
        // If no unit filter was written, the value filters open the WHERE themselves; otherwise
        // they join it with AND. The final ORDER BY uses setOrderAndSort rather than the rank
        // order, so rows inside each group also sort by their own metric.
        query.append(CLOSE_SELECT)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1)
                .append(" AND ").append(request.getStart() + request.getLength())
                .append(ORDER_BY).append(order);

        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the same DATA CTE, ranking and filters as reportQueryBuilder, so RCOUNT and the sums
     * describe the same filtered rows the list pages through.
     */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // Unit min max
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        StringBuilder query = new StringBuilder();
        query.append(DECLARE_START).append(WITH).append(SELECT);

        // Build main FROM clause based on direction
        switch (request.getDirection()) {
            case ALL:
                if (request.getShowDetails().equals(2)) {
                    query.append(INCOMING_SHOW_DETAIL);
                } else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION);
                if (request.getShowDetails().equals(2)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                } else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query.append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case OUTGOING:
                if (request.getShowDetails().equals(2)) {
                    query.append(OUTGOING_SHOW_DETAIL);
                } else {
                    query.append(OUTGOING_DO_NOT_SHOW_DETAIL);
                }
                query.append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case INCOMING:
                if (request.getShowDetails().equals(2)) {
                    query.append(INCOMING_SHOW_DETAIL);
                } else {
                    query.append(INCOMING_DO_NOT_SHOW_DETAIL);
                }
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming());
                break;
        }
        // The rank range 0 to Integer.MAX_VALUE keeps every rank. No ORDER BY is added because the
        // result is a single aggregate row.
        query.append(CLOSE_SELECT)
                .append(SELECT_GRAND_TOTAL)
                .append(SELECT_OUTPUT)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ").append(0)
                .append(" AND ").append(Integer.MAX_VALUE)
                .append(CLOSE_GRAND_TOTAL);

        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Writes one BETWEEN ? AND ? per filter on a port-group overall column: id 1 is call count, 2
     * leg count, 3 duration, 4 cost. Clauses are joined with AND after the whereOrAnd prefix.
     * Example: ids 1 and 4 with " AND " give " AND  (OVERALLCALLCOUNT BETWEEN ? AND ?) AND
     * (OVERALLCOST BETWEEN ? AND ?)".
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 5; i++) {
                result.append(i > 0 ? " AND " : "");
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (OVERALLCALLCOUNT BETWEEN ? AND ?)");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (OVERALLLEGCOUNT BETWEEN ? AND ?)");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (OVERALLDURATION BETWEEN ? AND ?)");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (OVERALLCOST BETWEEN ? AND ?)");
                }
            }
        }
        // If no clause was written, the builder holds only the prefix, so an empty builder is
        // returned and no bare WHERE or AND reaches the SQL.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    // DENSE_RANK OVER ORDER BY
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyWord) {
        // Only fixed column names and a keyword checked as asc or desc reach the SQL text; any
        // other index or keyword falls back to PORTGROUPNAME. The trailing PORTGROUPNAME splits
        // ties, so two groups both at OVERALLCOST 50 get ranks 3 and 4 by name instead of sharing
        // rank 3.
        StringBuilder orderKey = new StringBuilder();
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 4) {
            if (Objects.nonNull(orderKeyWord) && (orderKeyWord.equalsIgnoreCase("asc") || orderKeyWord.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyWord);
                        break;
                    case 1:
                        orderKey.append(" OVERALLCALLCOUNT ").append(orderKeyWord).append(", PORTGROUPNAME ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyWord).append(", PORTGROUPNAME ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyWord).append(", PORTGROUPNAME ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLCOST ").append(orderKeyWord).append(", PORTGROUPNAME ");
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            } else {
                orderKey.append(" PORTGROUPNAME ");
            }
        } else {
            orderKey.append(" PORTGROUPNAME ");
        }
        return orderKey;
    }

    /**
     * Builds the final ORDER BY for the page: the same leading keys as the rank order, then the
     * row's own metric in the same direction. Example: index 3 with "desc" gives " OVERALLDURATION
     * desc, PORTGROUPNAME , DURATION desc", so label rows inside each group sort by their own
     * duration.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyWord) {
        StringBuilder orderKey = new StringBuilder();
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 4) {
            if (Objects.nonNull(orderKeyWord) && (orderKeyWord.equalsIgnoreCase("asc") || orderKeyWord.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyWord);
                        break;
                    case 1:
                        orderKey.append(" OVERALLCALLCOUNT ").append(orderKeyWord).append(", PORTGROUPNAME ")
                                .append(", CALLCOUNT ").append(orderKeyWord);
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyWord).append(", PORTGROUPNAME ")
                                .append(", LEGCOUNT ").append(orderKeyWord);
                        break;
                    case 3:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyWord).append(", PORTGROUPNAME ")
                                .append(", DURATION ").append(orderKeyWord);
                        break;
                    case 4:
                        orderKey.append(" OVERALLCOST ").append(orderKeyWord).append(", PORTGROUPNAME ")
                                .append(", COST ").append(orderKeyWord);
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            } else {
                orderKey.append(" PORTGROUPNAME ");
            }
        } else {
            orderKey.append(" PORTGROUPNAME ");
        }
        return orderKey;
    }

    /**
     * Returns an empty builder when neither bound is set, so addFilterValuesToCount then writes
     * the WHERE. The bounds test DISTINCTCOUNT, the uncapped number of label rows in a port group.
     * Example: only unitMax set gives " WHERE  DISTINCTCOUNT <= ?".
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }
        whereClause.append(" WHERE ");
        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ?");
        }
        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ?");
        }

        return whereClause;
    }


    public PortGroupsDirectionRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


}
