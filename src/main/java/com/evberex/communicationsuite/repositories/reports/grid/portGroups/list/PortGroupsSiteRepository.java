/*
 * Builds and runs SQL Server queries that total call legs per port group and starting site, keep
 * the top sites of each group by name and merge the rest into one 'DIGER' row. getTrunkList pages
 * the result by port group and maps each row to an entity; getTotal runs the same pipeline unpaged
 * and returns one row of grand totals. Both queries are built from the shared static fragments by
 * nearly identical builders and bound by queryArguments. The positional arguments must follow the
 * order in which placeholders are appended: the row limit first, then the unit bounds, then one
 * min/max pair per accepted value filter.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsSiteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class PortGroupsSiteRepository implements IPortGroupsSiteRepository, LoggerSupport {

    /**
     * Set only by the constructor; every query in this class runs through it.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Direction codes compared against request.getDirection() in both builders to choose which
     * call tables feed the query.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");

    private static final StringBuilder DECLARE_START = new StringBuilder("DECLARE @limit int =  ");
    private static final StringBuilder WITH = new StringBuilder(" WITH DATA AS ( ");
    private static final StringBuilder SELECT = new StringBuilder(" SELECT PORTGROUPNO, PORTGROUPNAME, CASE WHEN GROUPROWNO = @limit THEN 'DIGER' " +
            "ELSE SITENAME END PERSONNEL, SUM(LEGCOUNT) AS LEGCOUNT, SUM(CALLCOUNT) AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST," +
            " OVERALLLEGCOUNT, OVERALLCALLCOUNT, " +
            "OVERALLDURATION, OVERALLCOST, " +
            "DISTINCTCOUNT " +
            "FROM ( " +
            "SELECT *, " +
            "SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT, " +
            "SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT, " +
            "SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION, " +
            "SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST " +
            "FROM ( " +
            "SELECT *, " +
            "CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO, " +
            "MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT FROM (" +
            " SELECT *, ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, SITENAME) AS ROWNO FROM( " +
            "SELECT DISTINCT PORTGROUPNO, PORTGROUPNAME, SITENAME, " +
            " SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS LEGCOUNT, " +
            "SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS CALLCOUNT, " +
            "SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS DURATION, " +
            "SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, SITENAME) AS COST FROM (");
    /**
     * Emits one row per incoming leg: LEGCOUNT is always 1 and CALLCOUNT is 1 only for the leg
     * with LEGORDER 1, so the sums count legs and calls separately. Port group -1 is labelled
     * 'GSM', and a number with no Portgroups match (left join) is labelled '-'.
     */
    private static final StringBuilder INNER_SELECT_FOR_INCOMING = new StringBuilder(" SELECT ic.PORTGROUPNO,  " +
            "CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' " +
            "ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, SITENAME,  1 AS LEGCOUNT, " +
            "CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT," +
            " COST, DURATION FROM Incomingcalls ic WITH (NOLOCK) JOIN Sites s on ic.STARTERSITEID = s.SITEID LEFT JOIN " +
            "Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO");
    /**
     * Same column list and order as the incoming fragment, so the two can be joined with UNION ALL
     * when both directions are requested.
     */
    private static final StringBuilder INNER_SELECT_FOR_OUTGOING = new StringBuilder(" SELECT oc.PORTGROUPNO,  " +
            "CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' " +
            "ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, SITENAME,  1 AS LEGCOUNT, " +
            "CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT," +
            " COST, DURATION " +
            "FROM Outgoingcalls oc WITH (NOLOCK) JOIN Sites s on oc.STARTERSITEID = s.SITEID LEFT JOIN " +
            "Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO");
    /**
     * Closes derived tables A–E and the CTE. The grouping repeats the 'DIGER' CASE expression so
     * that all capped sites of a group fold into a single row.
     */
    private static final StringBuilder CLOSE_SELECT = new StringBuilder(" ) A) B) C) D) E GROUP BY " +
            "CASE WHEN GROUPROWNO = @limit THEN 'DIGER' " +
            "ELSE SITENAME END, PORTGROUPNAME, PORTGROUPNO, OVERALLLEGCOUNT, OVERALLCALLCOUNT, OVERALLDURATION, OVERALLCOST, " +
            "DISTINCTCOUNT ) ");

    /**
     * DENSE_RANK gives every row of one port group the same rank, because each ORDER BY key built
     * by setDenseRankOrderAndSort is constant within a group. Paging by rank therefore keeps a
     * group's site rows together.
     */
    private static final StringBuilder SELECT_OUTPUT = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    /**
     * The unit and value filters are appended right after RANKEDDATA. WHERE is evaluated before
     * window functions, so ranks are assigned only to groups that pass the filters and stay
     * contiguous from 1.
     */
    private static final StringBuilder CLOSE_DENSE_RANK = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    private static final StringBuilder CLOSE_OUTPUT = new StringBuilder(" ) DATAWRAPPER ");


    /**
     * RCOUNT is the highest dense rank, i.e. the number of port groups left after filtering. The
     * GRAND sums add up every site and 'DIGER' row.
     */
    private static final StringBuilder SELECT_GRAND_TOTAL = new StringBuilder(" SELECT MAX(DENSERANK) AS RCOUNT, " +
            "SUM(LEGCOUNT) AS GRANDLEGCOUNT, " +
            "SUM(DURATION)         AS GRANDDURATION, " +
            "SUM(COST)             AS GRANDCOST, " +
            "SUM(CALLCOUNT)        AS GRANDCALLCOUNT " +
            "FROM ( ");

    private static final StringBuilder CLOSE_GRAND_TOTAL = new StringBuilder(" ) F ");

    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportRequest request) {
        StringBuilder query = reportQueryBuilder(request);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> PortGroupsReportEntity.builder()
                .portGroupId(rs.getInt("PORTGROUPNO"))
                .trunkName(rs.getString("PORTGROUPNAME"))
                .personnel(rs.getString("PERSONNEL"))
                .cost(rs.getFloat("COST"))
                .duration(rs.getInt("DURATION"))
                .legCount(rs.getInt("LEGCOUNT"))
                .callCount(rs.getInt("CALLCOUNT"))
                .overallCost(rs.getFloat("OVERALLCOST"))
                .overallDuration(rs.getInt("OVERALLDURATION"))
                .overallLegCount(rs.getInt("OVERALLLEGCOUNT"))
                .overallCallCount(rs.getInt("OVERALLCALLCOUNT"))
                .distinctCount(rs.getInt("DISTINCTCOUNT"))
                .denseRank(rs.getInt("DENSERANK"))
                .build(), queryArguments(request));
    }

    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {
        StringBuilder query = reportCountQueryBuilder(request);
        return jdbcTemplate.queryForObject(query.toString(), (rs,rowNum) -> CountsOfReports.builder()
                .rCount(rs.getLong("RCOUNT"))
                .legCount(rs.getLong("GRANDLEGCOUNT"))
                .callCount(rs.getLong("GRANDCALLCOUNT"))
                .duration(rs.getLong("GRANDDURATION"))
                .cost(rs.getDouble("GRANDCOST"))
                .build(), queryArguments(request));
    }

    private Object[] queryArguments(CallListReportRequest request) {
        List<Object> args = new ArrayList<>();
        // A null row count falls back to 5, so four named sites per group plus one 'DIGER' row.
        args.add(Objects.nonNull(request.getRow()) ? request.getRow() : 5);
        if (request.getUnitMin() != null) args.add(request.getUnitMin());
        if (request.getUnitMax() != null) args.add(request.getUnitMax());
        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The loop stops at the first filter whose id is outside 1–4, using the same condition
            // as addFilterValuesToCount, so the number of argument pairs matches the number of
            // BETWEEN clauses.
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 5; i++) {
                args.add(request.getValueFilters().get(i).getMin());
                args.add(request.getValueFilters().get(i).getMax());
            }
        }
        return args.toArray();
    }

    private StringBuilder reportQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();
        StringBuilder query = new StringBuilder();
        // This placeholder feeds @limit and takes the first argument.
        query.append(DECLARE_START).append("?").append(";")
             .append(WITH).append(SELECT);
        // Direction is unboxed for the switch, so it must be non-null. ALL unions both tables,
        // each followed by its own where clause from FilterSelector.
        switch (request.getDirection()) {
            case ALL:
                query.append(INNER_SELECT_FOR_INCOMING)
                     .append(clauses.getIncoming())
                     .append(UNION)
                     .append(INNER_SELECT_FOR_OUTGOING)
                     .append(clauses.getOutgoing());
                break;
            case OUTGOING:
                query.append(INNER_SELECT_FOR_OUTGOING)
                     .append(clauses.getOutgoing());
                break;
            case INCOMING:
                query.append(INNER_SELECT_FOR_INCOMING)
                     .append(clauses.getIncoming());
                break;
        }
        // The final WHERE pages by port group rank, not by row. Example: start 20 and length 10
        // keep ranks 21–30, even if those groups return more than 10 site rows. The outer ORDER BY
        // then sorts rows using setOrderAndSort.
        query.append(CLOSE_SELECT)
                .append(SELECT_OUTPUT)
                    .append(ORDER_BY)
                    .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(CLOSE_DENSE_RANK)
                    .append(rowDetailCountFilter)
                    .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
                .append(ORDER_BY)
                .append(order);
        getLogger().debug("QUERY:: "+query);
        return query;
    }

    /**
     * Mirrors reportQueryBuilder up to the ranked output, so totals reflect the same filters as
     * the list. Only the paging and final ordering are left out.
     */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request){
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        StringBuilder query = new StringBuilder();
        query.append(DECLARE_START).append("?").append(";")
                .append(WITH).append(SELECT);
        switch (request.getDirection().intValue()) {
            case ALL:
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming())
                        .append(UNION)
                        .append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case OUTGOING:
                query.append(INNER_SELECT_FOR_OUTGOING)
                        .append(clauses.getOutgoing());
                break;
            case INCOMING:
                query.append(INNER_SELECT_FOR_INCOMING)
                        .append(clauses.getIncoming());
                break;
        }
        // The range 0 to Integer.MAX_VALUE keeps every rank, and the grand-total select wraps the
        // ranked rows as table F.
        query.append(CLOSE_SELECT)
                .append(SELECT_GRAND_TOTAL)
                    .append(SELECT_OUTPUT)
                        .append(ORDER_BY)
                        .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(CLOSE_DENSE_RANK)
                        .append(rowDetailCountFilter)
                        .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                    .append(CLOSE_OUTPUT).append(" WHERE DENSERANK BETWEEN ").append(0).append(" AND ").append(Integer.MAX_VALUE)
                .append(CLOSE_GRAND_TOTAL);
        getLogger().debug("QUERY:: "+query);
        return query;
    }

    /**
     * Returns the value-filter conditions with the given prefix, " WHERE " when no unit filter
     * exists and " AND " otherwise. Each filter id from 1 to 4 maps to a BETWEEN on the matching
     * group total.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);
        if(request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 5; i++) {
                // Filters after the first are joined with AND, so all value filters must hold
                // together.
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
        // If no condition was added, the result equals the bare prefix, and an empty builder is
        // returned so no dangling WHERE or AND reaches the SQL.
        return result.toString().equals(whereOrAnd) ?  new StringBuilder() : result;
    }

    /**
     * Builds the DENSE_RANK ordering from a column index 0–4 and a direction. A null or
     * out-of-range index, or a keyword other than asc/desc (any case), falls back to PORTGROUPNAME
     * ascending. Because only asc or desc is ever appended, the keyword cannot carry other text
     * into the SQL.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if(Objects.isNull(rowNo) || rowNo < 0 || rowNo > 4 ){
            orderKey.append(" PORTGROUPNAME ");
        }else{
            if(Objects.nonNull(orderKeyword) &&
                    (orderKeyword.equalsIgnoreCase("asc")
                            || orderKeyword.equalsIgnoreCase("desc"))){
                switch (rowNo) {
                    case 0:
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        // Groups with equal totals are separated by name. Example: index 1 with
                        // desc gives " OVERALLCALLCOUNT desc, PORTGROUPNAME ".
                        orderKey.append(" OVERALLCALLCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 3:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    case 4:
                        orderKey.append(" OVERALLCOST ").append(orderKeyword).append(", PORTGROUPNAME ");
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            }else{
                orderKey.append(" PORTGROUPNAME ");
            }
        }
        return orderKey;
    }

    /**
     * Same choices as setDenseRankOrderAndSort, so the final row order follows the rank order. It
     * also sorts site rows within a group by their own value.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if(Objects.isNull(rowNo) || rowNo < 0 || rowNo > 4 ){
            orderKey.append(" PORTGROUPNAME ");
        }else{
            if(Objects.nonNull(orderKeyword) &&
                    (orderKeyword.equalsIgnoreCase("asc")
                            || orderKeyword.equalsIgnoreCase("desc"))){
                switch (rowNo) {
                    case 0:
                        orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        // Example: index 1 with "desc" yields " OVERALLCALLCOUNT desc,
                        // PORTGROUPNAME , CALLCOUNT desc".
                        orderKey.append(" OVERALLCALLCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", CALLCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", LEGCOUNT ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", DURATION ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" OVERALLCOST ").append(orderKeyword).append(", PORTGROUPNAME ").append(", COST ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append(" PORTGROUPNAME ");
                        break;
                }
            }else{
                orderKey.append(" PORTGROUPNAME ");
            }
        }
        return orderKey;
    }

    /**
     * Filters groups by their site count (DISTINCTCOUNT), counted before sites are merged into
     * 'DIGER'. With both bounds set, it yields " WHERE  DISTINCTCOUNT >= ? AND  DISTINCTCOUNT <=
     * ?".
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();

        // An empty result tells the callers to open the value filters with WHERE instead of AND.
        if(request.getUnitMin() == null && request.getUnitMax() == null) return whereClause;

        whereClause.append(" WHERE ");
        if(request.getUnitMin() != null) whereClause.append(" DISTINCTCOUNT >= ?");
        if(request.getUnitMax() != null) {
            if(request.getUnitMin() != null) whereClause.append(" AND ");
            whereClause.append(" DISTINCTCOUNT <= ?");
        }
        return whereClause;
    }

    public PortGroupsSiteRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
