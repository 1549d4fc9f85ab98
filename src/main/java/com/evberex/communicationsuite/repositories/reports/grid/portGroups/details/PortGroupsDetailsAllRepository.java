/*
 * Builds and runs SQL Server queries that turn per-leg rows from the Outgoingcalls and
 * Incomingcalls tables into one statistics row per port group, either as a sorted page or as a
 * single grand-total row. getTrunkList and getTotal assemble their SQL from the same shared
 * fragments. An innermost per-leg SELECT turns each leg into 0/1 flags, a grouping layer sums them
 * by port group, and an outer layer derives ratios and averages. The request's direction picks the
 * source tables, FilterSelector supplies text placed inside the per-leg SELECT, and
 * addValueFilters adds a WHERE after the grouped rows. getTrunkList then adds ORDER BY and
 * OFFSET/FETCH paging, while getTotal wraps the whole grouped query in a further aggregate so its
 * totals span every port group, not just one page.
 */
package com.evberex.communicationsuite.repositories.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsAllRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@AllArgsConstructor
@Repository
public class PortGroupsDetailsAllRepository implements IPortGroupsDetailsAllRepository, LoggerSupport {

    /**
     * Executes the page query in getTrunkList and the one-row totals query in getTotal.
     */
    private JdbcTemplate jdbcTemplate;

    /*
        ------ CALL DIRECTION ----
     */
    //all
    private final static int ALL = 0;
    //outgoing
    private final static int OUTGOING = 1;
    //incoming
    private final static int INCOMING = 2;

    /*
        ------ DEFAULT QUERIES ------
     */
    private final static StringBuilder SELECT = new StringBuilder(" SELECT ");
    /**
     * UNION ALL rather than UNION, so identical per-leg rows are all kept; UNION would merge legs
     * whose projected name, number, flags, cost and duration happen to match, and the group would
     * then undercount LEGCOUNT and every other sum.
     */
    private final static StringBuilder UNION = new StringBuilder(" UNION ALL ");

    /**
     * These builders and the query fragments are static and shared by every call; the builder
     * methods only pass them to append, which copies their characters, so each query starts from
     * the same text.
     */
    private final static StringBuilder ORDER_BY = new StringBuilder(" ORDER BY ");
    /**
     * Outer layer of the report, placed after a SELECT keyword. It reads the summed columns of
     * derived table B and adds ratios and averages; each divisor is cast to DECIMAL(19, 4) so
     * integer sums are not divided as integers, and IIF returns 0 instead of dividing by zero. For
     * example ANSWEREDCOUNT 3 over LEGCOUNT 4 gives 0.75 rather than 0, and a group with
     * ANSWEREDCOUNT 0 gets AVGANSWEREDDURATION 0. Its second part is the grouping SELECT that sums
     * the per-leg columns, ending by opening derived table A.
     */
    private final static StringBuilder QUERY_BEGIN = new StringBuilder(" *, " +
            " IIF(LEGCOUNT = 0, 0, ANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                    ANSWEREDRATIO, " +
            " IIF(ANSWEREDCOUNT = 0, 0, ANSWEREDDURATION / CAST(ANSWEREDCOUNT AS DECIMAL(19, 4)))       AVGANSWEREDDURATION, " +
            " IIF(LEGCOUNT = 0, 0, UNANSWEREDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                  UNANSWEREDRATIO, " +
            " IIF(LEGCOUNT = 0, 0, USERMISSEDCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                  USERMISSEDRATIO, " +
            " IIF(UNANSWEREDCOUNT = 0, 0, UNANSWEREDDURATION / CAST(UNANSWEREDCOUNT AS DECIMAL(19, 4))) AVGUNANSWEREDDURATION, " +
            " IIF(LEGCOUNT = 0, 0, SHORTDURATIONCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))               SHORTDURATIONRATIO, " +
            " IIF(LEGCOUNT = 0, 0, BUSYCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                        BUSYRATIO, " +
            " IIF(LEGCOUNT = 0, 0, FAULTCOUNT / CAST(LEGCOUNT AS DECIMAL(19, 4)))                       FAULTRATIO, " +
            " IIF(LEGCOUNT = 0, 0, DURATION / CAST(LEGCOUNT AS DECIMAL(19, 4)))                         AVGDURATION, " +
            " IIF(LEGCOUNT = 0, 0, COST / CAST(LEGCOUNT AS DECIMAL(19, 4)))                             AVGCOST " +
            " FROM (" +
            " SELECT PORTGROUPNAME, " +
            " PORTGROUPNO, " +
            " SUM(CALLCOUNT)          AS CALLCOUNT, " +
            " SUM(LEGCOUNT)           AS LEGCOUNT, " +
            " SUM(ANSWEREDCOUNT)      AS ANSWEREDCOUNT, " +
            " SUM(ANSWEREDDURATION)   AS ANSWEREDDURATION, " +
            " SUM(UNANSWEREDCOUNT)    AS UNANSWEREDCOUNT, " +
            " SUM(UNANSWEREDDURATION) AS UNANSWEREDDURATION, " +
            " SUM(USERMISSEDCOUNT)    AS USERMISSEDCOUNT, " +
            " SUM(SHORTDURATIONCOUNT) AS SHORTDURATIONCOUNT, " +
            " SUM(BUSYCOUNT)          AS BUSYCOUNT, " +
            " SUM(FAULTCOUNT)         AS FAULTCOUNT, " +
            " SUM(DURATION)           AS DURATION, " +
            " SUM(COST)               AS COST " +
            " FROM ( ");

    /**
     * Per-leg projection for outgoing calls, placed after a SELECT and followed by the outgoing
     * filter text. Each leg gives LEGCOUNT 1 and 0/1 flags that the grouping SUMs turn into
     * counts: CALLCOUNT only for LEGORDER 1, ANSWEREDCOUNT for ANSWERCODE 10, USERMISSEDCOUNT for
     * codes 20 to 29 that are not faults and not cause code 17; the IS NULL test is needed because
     * NOT IN on a NULL cause is unknown, not true. Port group -1 is named 'GSM' and a number
     * without a Portgroups row gets '-'. Durations are seconds from start to end minus DURATION.
     */
    private final static StringBuilder OUTGOING_QUERY = new StringBuilder(" " +
            " CASE WHEN oc.PORTGROUPNO = -1 THEN 'GSM' ELSE  IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END          AS PORTGROUPNAME, " +
            " oc.PORTGROUPNO                                                      AS PORTGROUPNO, " +
            " 1                                                                   AS LEGCOUNT, " +
            " CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END                            AS CALLCOUNT, " +
            " CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END                         AS ANSWEREDCOUNT, " +
            " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END                                                          AS ANSWEREDDURATION, " +
            " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END                        AS UNANSWEREDCOUNT, " +
            " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END                                                          AS UNANSWEREDDURATION, " +
            " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                          AS USERMISSEDCOUNT, " +
            " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, " +
            " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, " +
            " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, " +
            " COST                                                                AS COST, " +
            " DURATION                                                            AS DURATION " +
            " FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Portgroups pg on oc.PORTGROUPNO = pg.PORTGROUPNO");

    /**
     * Same projection over Incomingcalls. It must keep OUTGOING_QUERY's columns in the same order,
     * since UNION ALL pairs columns by position and the grouping SELECT reads them by these
     * aliases. Unanswered legs add to UNANSWEREDDURATION only when start precedes end; answered
     * legs have no such test.
     */
    private final static StringBuilder INCOMING_QUERY = new StringBuilder(" " +
            " CASE WHEN ic.PORTGROUPNO = -1 THEN 'GSM' ELSE  IIF((pg.PORTGROUPNAME) IS NULL, '-', pg.PORTGROUPNAME) END          AS PORTGROUPNAME, " +
            " ic.PORTGROUPNO                                                      AS PORTGROUPNO, " +
            " 1                                                                   AS LEGCOUNT, " +
            " CASE WHEN LEGORDER = 1 THEN 1 ELSE 0 END                            AS CALLCOUNT, " +
            " CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END                         AS ANSWEREDCOUNT, " +
            " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END                                                          AS ANSWEREDDURATION, " +
            " CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END                        AS UNANSWEREDCOUNT, " +
            " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END                                                          AS UNANSWEREDDURATION, " +
            " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (17) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                          AS USERMISSEDCOUNT, " +
            " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END                        AS SHORTDURATIONCOUNT, " +
            " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END       AS BUSYCOUNT, " +
            " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END                             AS FAULTCOUNT, " +
            " COST                                                                AS COST, " +
            " DURATION                                                            AS DURATION " +
            " FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Portgroups pg on ic.PORTGROUPNO = pg.PORTGROUPNO");

    /**
     * Closes derived table A, groups the legs by both name and number so two port groups sharing a
     * name stay separate rows, and closes derived table B; value filters and ORDER BY are appended
     * directly after it.
     */
    private final static StringBuilder QUERY_END = new StringBuilder(" ) A GROUP BY PORTGROUPNAME, PORTGROUPNO ) B ");

    //TOTAL COUNT QUERY BEGIN
    private final static StringBuilder COUNT_QUERY_BEGIN = new StringBuilder(" SELECT *, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDANSWEREDCOUNT / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))                    GRANDANSWEREDRATIO, " +
            " IIF(GRANDANSWEREDCOUNT = 0, 0, GRANDANSWEREDDURATION / CAST(GRANDANSWEREDCOUNT AS DECIMAL(19, 4)))       GRANDAVGANSWEREDDURATION, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDUNANSWEREDCOUNT / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))                  GRANDUNANSWEREDRATIO, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDUSERMISSEDCOUNT / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))                  GRANDUSERMISSEDRATIO, " +
            " IIF(GRANDUNANSWEREDCOUNT = 0, 0, GRANDUNANSWEREDDURATION / CAST(GRANDUNANSWEREDCOUNT AS DECIMAL(19, 4))) GRANDAVGUNANSWEREDDURATION, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDSHORTDURATIONCOUNT / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))               GRANDSHORTDURATIONRATIO, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDBUSYCOUNT / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))                        GRANDBUSYRATIO, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDFAULTCOUNT / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))                       GRANDFAULTRATIO, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDDURATION / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))                         GRANDAVGDURATION, " +
            " IIF(GRANDLEGCOUNT = 0, 0, GRANDCOST / CAST(GRANDLEGCOUNT AS DECIMAL(19, 4)))                             GRANDAVGCOST " +
            " FROM( " +
            " SELECT COUNT(*) AS RCOUNT, " +
            " SUM(CALLCOUNT)          AS GRANDCALLCOUNT, " +
            " SUM(LEGCOUNT)           AS GRANDLEGCOUNT, " +
            " SUM(ANSWEREDCOUNT)      AS GRANDANSWEREDCOUNT, " +
            " SUM(ANSWEREDDURATION)   AS GRANDANSWEREDDURATION, " +
            " SUM(UNANSWEREDCOUNT)    AS GRANDUNANSWEREDCOUNT, " +
            " SUM(UNANSWEREDDURATION) AS GRANDUNANSWEREDDURATION, " +
            " SUM(USERMISSEDCOUNT)    AS GRANDUSERMISSEDCOUNT, " +
            " SUM(SHORTDURATIONCOUNT) AS GRANDSHORTDURATIONCOUNT, " +
            " SUM(BUSYCOUNT)          AS GRANDBUSYCOUNT, " +
            " SUM(FAULTCOUNT)         AS GRANDFAULTCOUNT, " +
            " SUM(DURATION)           AS GRANDDURATION, " +
            " SUM(COST)               AS GRANDCOST " +
            " FROM("
    );

    /**
     * Closes the derived tables opened by COUNT_QUERY_BEGIN: C is the full grouped report, one row
     * per port group, and D is the single row of totals. COUNT_QUERY_BEGIN aggregates C without
     * GROUP BY, so it returns exactly one row, with RCOUNT equal to the number of port-group rows
     * in C; the GRAND ratios divide the summed totals rather than averaging the per-group ratios.
     */
    private final static StringBuilder COUNT_QUERY_END = new StringBuilder(")C ) D");

    //QUERY FETCHING
    @Override
    public List<PortGroupsReportEntity> getTrunkList(final CallListReportRequest request) {

        // The query text already holds the paging, sort and filter values, so it is run with no
        // bind parameters.
        StringBuilder query = reportQueryBuilder(request);

        // Maps each grouped row to one entity; the column labels read here must match the aliases
        // in QUERY_BEGIN and its grouping SELECT. Ratios are read as double and averages as float,
        // and these numeric JDBC getters return 0 for a SQL NULL.
        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->
                PortGroupsReportEntity.builder()
                        .trunkName(rs.getString("PORTGROUPNAME"))
                        .portGroupId(rs.getInt("PORTGROUPNO"))
                        .legCount(rs.getInt("LEGCOUNT"))
                        .callCount(rs.getInt("CALLCOUNT"))
                        .answeredCount(rs.getInt("ANSWEREDCOUNT"))
                        .answeredRatio(rs.getDouble("ANSWEREDRATIO"))
                        .avgAnsweredDuration(rs.getFloat("AVGANSWEREDDURATION"))
                        .unansweredCount(rs.getInt("UNANSWEREDCOUNT"))
                        .unansweredRatio(rs.getDouble("UNANSWEREDRATIO"))
                        .avgUnansweredDuration(rs.getFloat("AVGUNANSWEREDDURATION"))
                        .userMissedCount(rs.getInt("USERMISSEDCOUNT"))
                        .userMissedRatio(rs.getDouble("USERMISSEDRATIO"))
                        .shortDurationCount(rs.getInt("SHORTDURATIONCOUNT"))
                        .shortDurationRatio(rs.getDouble("SHORTDURATIONRATIO"))
                        .busyCount(rs.getInt("BUSYCOUNT"))
                        .busyRatio(rs.getDouble("BUSYRATIO"))
                        .faultCount(rs.getInt("FAULTCOUNT"))
                        .faultRatio(rs.getDouble("FAULTRATIO"))
                        .duration(rs.getInt("DURATION"))
                        .avgDuration(rs.getFloat("AVGDURATION"))
                        .cost(rs.getFloat("COST"))
                        .avgCost(rs.getFloat("AVGCOST"))
                        .build());
    }

    /**
     * Returns grand totals for the same direction, row filters and value filters as getTrunkList
     * but without paging, so the counts cover every port group rather than the current page.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest request) {

        StringBuilder query = reportCountQueryBuilder(request);

        // queryForObject requires exactly one row, which the ungrouped aggregate in
        // COUNT_QUERY_BEGIN always yields. When no leg matches, RCOUNT is 0 and the SUMs are NULL;
        // each IIF then compares NULL with 0, which is not true, so the ratios are NULL as well,
        // and the numeric getters turn them into 0. GRANDBUSYCOUNT and GRANDFAULTCOUNT are read
        // with getString, which gives null in that case.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) ->
                CountsOfReports.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .legCount(rs.getLong("GRANDLEGCOUNT"))
                        .callCount(rs.getLong("GRANDCALLCOUNT"))
                        .answeredCallCount(rs.getInt("GRANDANSWEREDCOUNT"))
                        .answeredCallRatio(rs.getFloat("GRANDANSWEREDRATIO"))
                        .answer10CallSum(rs.getDouble("GRANDAVGANSWEREDDURATION"))
                        .unansweredCallCount(rs.getLong("GRANDUNANSWEREDCOUNT"))
                        .unansweredCallRatio(rs.getFloat("GRANDUNANSWEREDRATIO"))
                        .averageUnansweredTimeSum(rs.getDouble("GRANDAVGUNANSWEREDDURATION"))
                        .missedCount(rs.getInt("GRANDUSERMISSEDCOUNT"))
                        .missedCallRatio(rs.getFloat("GRANDUSERMISSEDRATIO"))
                        .shortDurationCount(rs.getLong("GRANDSHORTDURATIONCOUNT"))
                        .shortDurationRatio(rs.getFloat("GRANDSHORTDURATIONRATIO"))
                        .busyCount(rs.getString("GRANDBUSYCOUNT"))
                        .busyRatio(rs.getFloat("GRANDBUSYRATIO"))
                        .faultCounts(rs.getString("GRANDFAULTCOUNT"))
                        .faultRatio(rs.getFloat("GRANDFAULTRATIO"))
                        .duration(rs.getLong("GRANDDURATION"))
                        .avgDuration(rs.getFloat("GRANDAVGDURATION"))
                        .cost(rs.getDouble("GRANDCOST"))
                        .avgCost(rs.getDouble("GRANDAVGCOST"))
                        .build());
    }

    /* QUERY BUILDER */
    private StringBuilder reportQueryBuilder(CallListReportRequest request) {

        // Assembles the page query: SELECT plus QUERY_BEGIN, the per-leg SELECTs for the chosen
        // direction with their filter text, QUERY_END, value filters, ORDER BY and OFFSET/FETCH.
        // For direction OUTGOING with sort index 1 and 'DESC', start 20 and length 10, the tail
        // reads ') B  ORDER BY CALLCOUNT DESC OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY', returning
        // grouped rows 21 to 30.
        StringBuilder query = new StringBuilder();
        // Each of the two clauses is appended directly after its table's FROM and LEFT JOIN, so
        // its text lands at the end of that per-leg SELECT, before the legs are grouped.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // Opens the outer ratio layer; the direction branch below must supply the contents of
        // derived table A and QUERY_END to close it.
        query.append(SELECT).append(QUERY_BEGIN);

        // Direction 0 reads both tables, 1 only outgoing and 2 only incoming; the three branches
        // differ only in the source part and end with the same filters, sort and paging.
        switch (request.getDirection()) {

            case ALL:
                // The outgoing and incoming SELECTs each carry their own filter text before UNION
                // ALL joins them into derived table A, so a port group with legs in both tables is
                // summed into a single row.
                query.append(SELECT).append(OUTGOING_QUERY).append(clauses.getOutgoing()).append(UNION).append(SELECT).append(INCOMING_QUERY).append(clauses.getIncoming()).append(QUERY_END).append(addValueFilters(request))
                        .append(ORDER_BY).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;

            case OUTGOING:
                // ORDER BY is always written because SQL Server accepts OFFSET and FETCH only
                // after an ORDER BY; setOrderAndSort never returns an empty string.
                query.append(SELECT).append(OUTGOING_QUERY).append(clauses.getOutgoing()).append(QUERY_END).append(addValueFilters(request))
                        .append(ORDER_BY).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;

            case INCOMING:
                // start and length are appended as given: OFFSET is how many sorted grouped rows
                // to skip and FETCH NEXT caps how many follow.
                query.append(SELECT).append(INCOMING_QUERY).append(clauses.getIncoming()).append(QUERY_END).append(addValueFilters(request))
                        .append(ORDER_BY).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
                break;
        }

        // Logs the full SQL text, including every inlined filter and paging value, at debug level.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /* COUNT QUERY BUILDER */
    private StringBuilder reportCountQueryBuilder(CallListReportRequest request) {

        // Assembles the totals query: COUNT_QUERY_BEGIN, then the same grouped report as
        // reportQueryBuilder, then COUNT_QUERY_END. No ORDER BY or OFFSET is added, since the
        // totals cover the whole grouped result and SQL Server rejects ORDER BY inside a derived
        // table unless TOP, OFFSET or FOR XML accompanies it.
        StringBuilder query = new StringBuilder();
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // COUNT_QUERY_BEGIN ends with 'FROM(', so the following SELECT and QUERY_BEGIN become
        // derived table C, and each branch below must end with COUNT_QUERY_END to close C and D.
        query.append(COUNT_QUERY_BEGIN).append(SELECT).append(QUERY_BEGIN);

        switch (request.getDirection()) {

            case ALL:
                // Value filters sit inside C, right after derived table B, so RCOUNT and the GRAND
                // sums take in only the port-group rows that the WHERE keeps.
                query.append(SELECT).append(OUTGOING_QUERY).append(clauses.getOutgoing()).append(UNION).append(SELECT).append(INCOMING_QUERY).append(clauses.getIncoming()).append(QUERY_END).append(addValueFilters(request)).append(COUNT_QUERY_END);
                break;

            case OUTGOING:
                query.append(SELECT).append(OUTGOING_QUERY).append(clauses.getOutgoing()).append(QUERY_END).append(addValueFilters(request)).append(COUNT_QUERY_END);
                break;

            case INCOMING:
                query.append(SELECT).append(INCOMING_QUERY).append(clauses.getIncoming()).append(QUERY_END).append(addValueFilters(request)).append(COUNT_QUERY_END);
                break;
        }

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Turns the column index and sort word into an ORDER BY term. Indexes 0 to 20 pick a column,
     * with 1 to 20 naming the same columns as value filter ids 1 to 20; a null or out-of-range
     * index, or a null or rejected keyword, yields 'PORTGROUPNAME ASC'. For example 4 and 'desc'
     * give 'ANSWEREDRATIO desc', while 4 and 'up' give 'PORTGROUPNAME ASC'.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {

        StringBuilder orderAndSort = new StringBuilder();

        // Only ASC or DESC may reach the ORDER BY clause
        if (Objects.nonNull(orderKeyword) && !orderKeyword.trim().equalsIgnoreCase("ASC")
                && !orderKeyword.trim().equalsIgnoreCase("DESC")) {
            // The keyword is tested trimmed but appended as received, so ' DESC ' passes and keeps
            // its spaces, which SQL ignores.
            orderKeyword = null;
        }

        // The null check comes first so a null index short-circuits before the comparisons, which
        // would otherwise throw while unboxing it.
        if (!Objects.isNull(rowNo) && rowNo >= 0 && rowNo <= 20) {
            if (Objects.nonNull(orderKeyword)) {
                switch (rowNo) {
                    case 0:
                        // Computed columns such as the ratios can be named here because SQL Server
                        // lets ORDER BY use aliases from the outer select list.
                        orderAndSort.append("PORTGROUPNAME ").append(orderKeyword);
                        break;
                    case 1:
                        orderAndSort.append("CALLCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderAndSort.append("LEGCOUNT ").append(orderKeyword);
                        break;
                    case 3:
                        orderAndSort.append("ANSWEREDCOUNT ").append(orderKeyword);
                        break;
                    case 4:
                        orderAndSort.append("ANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 5:
                        orderAndSort.append("AVGANSWEREDDURATION ").append(orderKeyword);
                        break;
                    case 6:
                        orderAndSort.append("UNANSWEREDCOUNT ").append(orderKeyword);
                        break;
                    case 7:
                        orderAndSort.append("UNANSWEREDRATIO ").append(orderKeyword);
                        break;
                    case 8:
                        orderAndSort.append("USERMISSEDCOUNT ").append(orderKeyword);
                        break;
                    case 9:
                        orderAndSort.append("USERMISSEDRATIO ").append(orderKeyword);
                        break;
                    case 10:
                        orderAndSort.append("AVGUNANSWEREDDURATION ").append(orderKeyword);
                        break;
                    case 11:
                        orderAndSort.append("SHORTDURATIONCOUNT ").append(orderKeyword);
                        break;
                    case 12:
                        orderAndSort.append("SHORTDURATIONRATIO ").append(orderKeyword);
                        break;
                    case 13:
                        orderAndSort.append("BUSYCOUNT ").append(orderKeyword);
                        break;
                    case 14:
                        orderAndSort.append("BUSYRATIO ").append(orderKeyword);
                        break;
                    case 15:
                        orderAndSort.append("FAULTCOUNT ").append(orderKeyword);
                        break;
                    case 16:
                        orderAndSort.append("FAULTRATIO ").append(orderKeyword);
                        break;
                    case 17:
                        orderAndSort.append("DURATION ").append(orderKeyword);
                        break;
                    case 18:
                        orderAndSort.append("AVGDURATION ").append(orderKeyword);
                        break;
                    case 19:
                        orderAndSort.append("COST ").append(orderKeyword);
                        break;
                    case 20:
                        orderAndSort.append("AVGCOST ").append(orderKeyword);
                        break;
                    default:
                        orderAndSort.append("PORTGROUPNAME ").append(orderKeyword);
                        break;

                }
            } else {
                // A valid index with no usable keyword still sorts, by name ascending, so the
                // ORDER BY that OFFSET needs is never empty.
                orderAndSort.append("PORTGROUPNAME ASC");
            }
        } else {
            orderAndSort.append("PORTGROUPNAME ASC");
        }

        return orderAndSort;

    }

    // Lets only plain numbers into the SQL text; anything else becomes NULL
    private static String numericLiteral(String value) {
        // Accepts an optional minus sign, digits and an optional fractional part after trimming: '
        // 12.5 ' becomes '12.5' and '-3' stays '-3', while '1e3', '.5', '5.' and an empty string
        // become NULL.
        if (Objects.nonNull(value) && value.trim().matches("-?\\d+(\\.\\d+)?")) {
            return value.trim();
        }
        // A NULL bound makes BETWEEN false or unknown for every row, so a filter whose min or max
        // is missing or not numeric keeps no port groups.
        return "NULL";
    }

    /*
        Value filters
        I - CALLCOUNT
        II - LEGCOUNT
        III - ANSWEREDCOUNT
        IV - ANSWEREDRATIO
        V - AVGANSWEREDDURATION
        VI - UNANSWEREDCOUNT
        VII - UNANSWEREDRATIO
        VIII - USERMISSEDCOUNT
        IX - USERMISSEDRATIO
        X - AVGUNANSWEREDDURATION
        XI - SHORTDURATIONCOUNT
        XII - SHORTDURATIONRATIO
        XIII - BUSYCOUNT
        XIV - BUSYRATIO
        XV - FAULTCOUNT
        XVI - FAULTRATIO
        XVII - DURATION
        XVIII - AVGDURATION
        XIX - COST
        XX - AVGCOST
     */

    private StringBuilder addValueFilters(CallListReportRequest request) {

        // Builds the WHERE text placed after derived table B from request.getValueFilters(); a
        // null or empty list returns an empty builder, so no WHERE is written. Each filter's id
        // picks a column as listed above, and its min and max become inclusive BETWEEN bounds via
        // numericLiteral. For example ids 1 (min 5, max 10) and 19 (min 0, max 2.5) give ' WHERE
        // (CALLCOUNT BETWEEN 5 AND 10)  AND  (COST BETWEEN 0 AND 2.5) '.
        StringBuilder valueFiltersString = new StringBuilder();

        if (Objects.nonNull(request.getValueFilters()) && request.getValueFilters().size() != 0) {

            valueFiltersString.append(" WHERE ");

            // Filters are handled in list order; an id outside 1 to 20 matches no branch and adds
            // no condition of its own.
            for (int i = 0; i < request.getValueFilters().size(); i++) {

                if (request.getValueFilters().get(i).getId().equals(1)) {
                    // Count filters compare the summed per-group totals directly: min '5' and max
                    // '10' keep groups with 5 to 10 calls.
                    valueFiltersString.append(" (CALLCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    // The joiner depends on list position alone: each filter except the last one
                    // in the list is followed by AND.
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(2)) {
                    valueFiltersString.append(" (LEGCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(3)) {
                    valueFiltersString.append(" (ANSWEREDCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(4)) {
                    // Ratio filters take percentages, so the 0 to 1 ratio column is multiplied by
                    // 100: min "25" and max "50" give ANSWEREDRATIO * 100 BETWEEN 25 AND 50. The
                    // bounds go through numericLiteral like the others, so a missing one is NULL.
                    valueFiltersString.append(" (ANSWEREDRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(5)) {
                    // Average duration, duration, average and cost filters compare the raw values
                    // with no percent scaling, unlike the ratio ids.
                    valueFiltersString.append(" (AVGANSWEREDDURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(6)) {
                    valueFiltersString.append(" (UNANSWEREDCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(7)) {
                    // Scaled to a percentage in the same way as the other ratio filters, ids 4, 9,
                    // 12, 14 and 16.
                    valueFiltersString.append(" (UNANSWEREDRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(8)) {
                    valueFiltersString.append(" (USERMISSEDCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(9)) {
                    valueFiltersString.append(" (USERMISSEDRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(10)) {
                    valueFiltersString.append(" (AVGUNANSWEREDDURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(11)) {
                    valueFiltersString.append(" (SHORTDURATIONCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(12)) {
                    valueFiltersString.append(" (SHORTDURATIONRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(13)) {
                    valueFiltersString.append(" (BUSYCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(14)) {
                    valueFiltersString.append(" (BUSYRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(15)) {
                    valueFiltersString.append(" (FAULTCOUNT BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(16)) {
                    valueFiltersString.append(" (FAULTRATIO * 100 BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(")");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(17)) {
                    // DURATION here is the sum of the DURATION column over the group's legs,
                    // compared unscaled.
                    valueFiltersString.append(" (DURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(18)) {
                    valueFiltersString.append(" (AVGDURATION BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(19)) {
                    valueFiltersString.append(" (COST BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId().equals(20)) {
                    valueFiltersString.append(" (AVGCOST BETWEEN ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMin()))
                            .append(" AND ")
                            .append(numericLiteral(request.getValueFilters().get(i).getMax()))
                            .append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        valueFiltersString.append(" AND ");
                    }
                }

            }

        }

        // The caller appends this straight after ') B ', before ORDER BY or COUNT_QUERY_END.
        return valueFiltersString;
    }

}
