/*
 * Builds and runs a T-SQL report of call legs grouped by port group and by person, for the grid's
 * paged list and its totals. Both query builders produce the same CTE named DATA: call legs from
 * the incoming table, the outgoing table or both, summed per person, ranked within each port
 * group, and cut off at @limit. The list query gives each port group a DENSE_RANK and keeps one
 * page of ranks. The count query sums over every rank. The filter helpers return SQL fragments,
 * and the emptiness of one fragment decides whether the next starts with WHERE or AND.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list.IPortGroupsPersonRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Holds no per-request state. Every query is assembled in a fresh StringBuilder from the shared
 * constant fragments below, which are only ever read.
 */
@Repository
public class PortGroupsPersonRepository implements IPortGroupsPersonRepository, LoggerSupport {

    private JdbcTemplate                            jdbcTemplate;

    /**
     * Direction codes matched against request.getDirection() in both builders' switch statements.
     */
    private static final int                        ALL                                   = 0;
    private static final int                        OUTGOING                              = 1;
    private static final int                        INCOMING                              = 2;

    private static final StringBuilder              UNION                                 = new StringBuilder(" UNION ALL ");
    private static final StringBuilder              ORDER_BY                              = new StringBuilder(" ORDER BY ");
    /**
     * The declared variable is read three times inside SELECT and CLOSE_SELECT, so it must come
     * first in the batch, ahead of the WITH.
     */
    private static final StringBuilder              DECLARE_START                         = new StringBuilder("DECLARE @limit int =  ");

    private static final StringBuilder              WITH                                  = new StringBuilder(" WITH DATA AS ( ");

    // Persons beyond @limit within a port group are folded into a single 'DIGER' row
    private static final StringBuilder              SELECT                                = new StringBuilder(
            " SELECT PORTGROUPNO, PORTGROUPNAME, CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE FIRSTNAME EnD PERSONNEL, SUM(LEGCOUNT) AS LEGCOUNT, SUM(CALLCOUNT) AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST, OVERALLLEGCOUNT, OVERALLCALLCOUNT, OVERALLDURATION, OVERALLCOST, DISTINCTCOUNT FROM ( SELECT *, SUM(LEGCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLLEGCOUNT, SUM(CALLCOUNT)  OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCALLCOUNT, SUM(DURATION) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLDURATION, SUM(COST) OVER ( PARTITION BY PORTGROUPNAME, DISTINCTCOUNT) OVERALLCOST FROM ( SELECT *, CASE WHEN ROWNO > @limit THEN @limit ELSE ROWNO END AS GROUPROWNO, MAX(ROWNO) OVER ( PARTITION BY PORTGROUPNAME) AS DISTINCTCOUNT FROM ( SELECT *, ROW_NUMBER() over (PARTITION BY PORTGROUPNAME ORDER BY CALLCOUNT DESC, LEGCOUNT DESC, FIRSTNAME) AS ROWNO FROM( SELECT DISTINCT PORTGROUPNO, PORTGROUPNAME, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, SUM(LEGCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS LEGCOUNT, SUM(CALLCOUNT) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS CALLCOUNT, SUM(DURATION) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS DURATION, SUM(COST) OVER ( PARTITION BY PORTGROUPNO, PORTGROUPNAME, FIRSTNAME) AS COST FROM (");
    /**
     * Each row is one call leg. LEGCOUNT is always 1, and CALLCOUNT is 1 only for LEGORDER 1, so a
     * call with three legs adds 3 legs but 1 call. PORTGROUPNO -1 is labelled 'GSM', and a port
     * group with no name row is labelled '-'.
     */
    private static final StringBuilder              INNER_SELECT_FOR_INCOMING             = new StringBuilder(
            " SELECT ic.PORTGROUPNO,  CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, COST, DURATION FROM Incomingcalls ic WITH (NOLOCK) JOIN Users us on ic.USERID = us.USERID LEFT JOIN Portgroups pg on pg.PORTGROUPNO = ic.PORTGROUPNO");
    /**
     * Same column list and order as the incoming select, so the two can be joined with UNION ALL.
     */
    private static final StringBuilder              INNER_SELECT_FOR_OUTGOING             = new StringBuilder(
            " SELECT oc.PORTGROUPNO,  CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END AS PORTGROUPNAME, FIRSTNAME, TITLE, EMPLOYEERECORDNUMBER, 1 AS LEGCOUNT, CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END AS CALLCOUNT, COST, DURATION FROM Outgoingcalls oc WITH (NOLOCK) JOIN Users us on oc.USERID = us.USERID LEFT JOIN Portgroups pg on pg.PORTGROUPNO = oc.PORTGROUPNO");
    private static final StringBuilder              CLOSE_SELECT                          = new StringBuilder(
            " ) A) B) C) D) E GROUP BY CASE WHEN GROUPROWNO = @limit THEN 'DIGER' ELSE FIRSTNAME END, PORTGROUPNAME, PORTGROUPNO, OVERALLLEGCOUNT, OVERALLCALLCOUNT, OVERALLDURATION, OVERALLCOST, DISTINCTCOUNT ) ");
    /**
     * The unit and value filters sit in the same SELECT as DENSE_RANK. WHERE is applied before
     * window functions, so ranks are numbered only over groups that pass and stay contiguous for
     * paging.
     */
    private static final StringBuilder              SELECT_OUTPUT                         = new StringBuilder(" SELECT * FROM (SELECT *, DENSE_RANK() OVER ( ");
    private static final StringBuilder              CLOSE_DENSE_RANK                      = new StringBuilder(" ) AS DENSERANK FROM (SELECT * FROM DATA) RANKEDDATA ");
    private static final StringBuilder              CLOSE_OUTPUT                          = new StringBuilder(" ) DATAWRAPPER ");

    /**
     * Wraps the ranked output. MAX(DENSERANK) is the number of ranked port groups, which the
     * caller needs to count list pages.
     */
    private static final StringBuilder              SELECT_GRAND_TOTAL                    = new StringBuilder(
            " SELECT MAX(DENSERANK) AS RCOUNT, SUM(LEGCOUNT) AS GRANDLEGCOUNT, SUM(DURATION)         AS GRANDDURATION, SUM(COST)             AS GRANDCOST, SUM(CALLCOUNT)        AS GRANDCALLCOUNT FROM ( ");
    private static final StringBuilder              CLOSE_GRAND_TOTAL                     = new StringBuilder(" ) F ");

    /**
     * Each returned row is one person, or the folded row, within a port group. Rows of the same
     * group share DENSERANK and the OVERALL values.
     */
    @Override
    public List<PortGroupsReportEntity> getTrunkList(CallListReportRequest request) {

        // List of Request
        StringBuilder query = reportQueryBuilder(request);

        // Result of List
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> PortGroupsReportEntity.builder().portGroupId(rs.getInt("PORTGROUPNO"))
                        .trunkName(rs.getString("PORTGROUPNAME")).personnel(rs.getString("PERSONNEL"))
                        .cost(rs.getFloat("COST"))
                        .duration(rs.getInt("DURATION"))
                        .legCount(rs.getInt("LEGCOUNT"))
                        .overallCost(rs.getFloat("OVERALLCOST"))
                        .overallDuration(rs.getInt("OVERALLDURATION"))
                        .overallLegCount(rs.getInt("OVERALLLEGCOUNT"))
                        .distinctCount(rs.getInt("DISTINCTCOUNT"))
                        .denseRank(rs.getInt("DENSERANK")).build());
    }

    /**
     * The outer aggregate has no GROUP BY, so it returns exactly one row even when no group
     * matches. Its sums are then NULL, which JDBC getLong and getDouble read as 0.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {

        // Total count of Reports
        StringBuilder query = reportCountQueryBuilder(request);

        // Result of Total count of Reports
        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> CountsOfReports.builder().rCount(rs.getLong("RCOUNT"))
                        .legCount(rs.getLong("GRANDLEGCOUNT"))
                        .duration(rs.getLong("GRANDDURATION"))
                        .cost(rs.getDouble("GRANDCOST")).build());
    }

    private StringBuilder reportQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Built before the rest of the query because its emptiness decides whether the value
        // filters open with WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // The final ORDER BY differs from the DENSE_RANK key only by a per-row tie-break, so rows
        // still come out in rank order.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString();

        StringBuilder query = new StringBuilder();
        // With the default of 5, persons ranked 1 to 4 keep their names and persons ranked 5 and
        // beyond are folded into one row, so a group's fifth person is folded even when there is
        // no sixth.
        query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";").append(WITH).append(SELECT);
        switch (request.getDirection()) {
        case ALL:
            // UNION ALL keeps every leg from both tables, so a leg can never be dropped as a
            // duplicate of one from the other side.
            query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming()).append(UNION).append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
            break;
        case OUTGOING:
            query.append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
            break;
        case INCOMING:
            query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming());
            break;
        default:
            break;
        }
        // Paging is by port group, not by row. For example, start 20 and length 10 keep DENSERANK
        // 21 to 30, which is ten whole groups with all their person rows.
        query.append(CLOSE_SELECT).append(SELECT_OUTPUT).append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(CLOSE_DENSE_RANK).append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(CLOSE_OUTPUT)
                .append(" WHERE DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength()).append(ORDER_BY).append(order);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Builds the same DATA and the same filters as reportQueryBuilder, so the totals match what
     * the list pages over. The rank still needs an ORDER BY, because DENSE_RANK cannot be used
     * without one.
     */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));

        StringBuilder query = new StringBuilder();
        query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";").append(WITH).append(SELECT);
        switch (request.getDirection()) {
        case ALL:
            query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming()).append(UNION).append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
            break;
        case OUTGOING:
            query.append(INNER_SELECT_FOR_OUTGOING).append(clauses.getOutgoing());
            break;
        case INCOMING:
            query.append(INNER_SELECT_FOR_INCOMING).append(clauses.getIncoming());
            break;
        default:
            break;
        }

        // The range 0 to Integer.MAX_VALUE keeps every rank, so the grand totals cover all
        // filtered groups rather than one page.
        query.append(CLOSE_SELECT).append(SELECT_GRAND_TOTAL).append(SELECT_OUTPUT).append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(CLOSE_DENSE_RANK).append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(CLOSE_OUTPUT).append(" WHERE DENSERANK BETWEEN ")
                .append(0).append(" AND ").append(Integer.MAX_VALUE).append(CLOSE_GRAND_TOTAL);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Adds BETWEEN filters on group-wide totals: id 1 filters OVERALLLEGCOUNT, id 2
     * OVERALLDURATION, and id 3 OVERALLCOST.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request, String whereOrAnd) {
        StringBuilder result = new StringBuilder(whereOrAnd);

        if (request.getValueFilters() != null && !CollectionUtils.isEmpty(request.getValueFilters())) {
            // The loop condition ends the loop at the first filter whose id is outside 1 to 3, so
            // later filters are ignored. For example, ids [1, 5, 2] apply only the leg-count
            // filter.
            for (int i = 0; i < request.getValueFilters().size() && request.getValueFilters().get(i).getId() > 0 && request.getValueFilters().get(i).getId() < 4; i++) {
                // With ids [1, 3] and bounds 10 to 50 and 0 to 9.5, the result is " WHERE
                // (OVERALLLEGCOUNT BETWEEN 10 AND 50) AND  (OVERALLCOST BETWEEN 0 AND 9.5)".
                result.append(i > 0 ? " AND " : "");
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (OVERALLLEGCOUNT BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax())
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (OVERALLDURATION BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax())
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (OVERALLCOST BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").append(request.getValueFilters().get(i).getMax())
                            .append(")");
                }
            }
        }
        // When nothing was added past the prefix, an empty builder is returned, so no bare WHERE
        // or AND reaches the SQL.
        return result.toString().equals(whereOrAnd) ? new StringBuilder() : result;
    }

    /**
     * Produces the DENSE_RANK key from group-level columns only, so every row of a port group gets
     * the same rank.
     */
    private StringBuilder setDenseRankOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null column index, or one outside 0 to 3, falls back to ascending PORTGROUPNAME.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 3) {
            orderKey.append(" ").append("PORTGROUPNAME").append(" ");
        } else {
            // The sort keyword is appended to the SQL only when it equals asc or desc, ignoring
            // case. Any other value falls back to the name.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                // TRUNK NAME
                case 0:
                    orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                    break;
                // LEG COUNT
                case 1:
                    // PORTGROUPNAME is the tie-break, so two groups with equal totals but
                    // different names get separate ranks.
                    orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ");
                    break;
                // DURATION
                case 2:
                    orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PORTGROUPNAME ");
                    break;
                // COST
                case 3:
                    orderKey.append(" OVERALLCOST ").append(orderKeyword).append(", PORTGROUPNAME ");
                    break;
                default:
                    orderKey.append(" PORTGROUPNAME ");
                }
            } else {
                orderKey.append(" PORTGROUPNAME ");
            }
        }

        return orderKey;
    }

    /**
     * Final ORDER BY for the list. It uses the same group keys as the rank, then the row's own
     * metric, so persons inside a group follow the chosen direction.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 3) {
            orderKey.append(" ").append("PORTGROUPNAME").append(" ");
        } else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                // TRUNK NAME
                case 0:
                    orderKey.append(" PORTGROUPNAME ").append(orderKeyword);
                    break;
                // LEG COUNT
                case 1:
                    // For index 1 with "desc" this yields " OVERALLLEGCOUNT desc, PORTGROUPNAME ,
                    // LEGCOUNT desc".
                    orderKey.append(" OVERALLLEGCOUNT ").append(orderKeyword).append(", PORTGROUPNAME ").append(", LEGCOUNT ").append(orderKeyword);
                    break;
                // DURATION
                case 2:
                    orderKey.append(" OVERALLDURATION ").append(orderKeyword).append(", PORTGROUPNAME ").append(", DURATION ").append(orderKeyword);
                    break;
                // COST
                case 3:
                    orderKey.append(" OVERALLCOST ").append(orderKeyword).append(", PORTGROUPNAME ").append(", COST ").append(orderKeyword);
                    break;
                default:
                    orderKey.append(" PORTGROUPNAME ");
                }
            } else {
                orderKey.append(" PORTGROUPNAME ");
            }
        }

        return orderKey;
    }

    /**
     * Filters port groups by DISTINCTCOUNT, the number of person rows in the group before folding.
     * For example, min 2 and max 10 give " WHERE  DISTINCTCOUNT >= 2 AND  DISTINCTCOUNT <= 10".
     */
    private StringBuilder unitMinMaxWhereString(CallListReportRequest request) {

        StringBuilder whereClause = new StringBuilder();

        // With neither bound set, it returns an empty fragment, and the value filters then open
        // with their own WHERE.
        if (request.getUnitMin() == null && request.getUnitMax() == null) {
            return whereClause;
        }

        whereClause.append(" WHERE ");

        if (request.getUnitMin() != null) {
            whereClause.append(" DISTINCTCOUNT >= ").append(request.getUnitMin());
        }

        if (request.getUnitMax() != null) {
            if (request.getUnitMin() != null) {
                whereClause.append(" AND ");
            }
            whereClause.append(" DISTINCTCOUNT <= ").append(request.getUnitMax());
        }

        return whereClause;
    }

    /**
     * Spring supplies the JdbcTemplate through this constructor, and every query in the class runs
     * on it.
     */
    public PortGroupsPersonRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
