/*
 * Builds and runs the SQL for an internal call report in which each row pairs a calling site with
 * a called department, returning either one page of rows or a single row of grand totals. Both
 * builders splice the same inherited fragments, in the same order, with this class's column lists,
 * so the page and the totals describe the same filtered data. The total query only adds the
 * grand-total wrapper, and the list query only adds rank paging and ordering. Result columns are
 * read back by alias, so every alias written into these fragments must match the names the row
 * mappers read.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site;

import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Holds no per-request state: each call builds a fresh query from the request, and the fields
 * below are only read while that query is assembled.
 */
@Repository
public class InternalCallerSiteDepartmentRepository extends InternalCallReportRepository implements LoggerSupport {

    /**
     * Assigned once by the constructor and used by both getCallList and getTotal.
     */
    private JdbcTemplate jdbcTemplate;

    private final StringBuilder topOrgSelector = new StringBuilder(" STARTERSITENAME, " +
            "STARTERCOMPANYNAME, " +
            "STARTERSITEID, " +
            "STARTERCOMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END ENDDEPARTMENTNAME, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END    ENDCOMPANYNAME, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END   ENDDEPARTMENTID, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END      ENDCOMPANYID, ");

    /**
     * Plain column list for the total level, with no trailing comma because mainDetailRowSelector
     * follows with its own FROM. Each column here must also appear in the GROUP BY of
     * closeTotalSelector, or the query will not group.
     */
    private final StringBuilder orgSelector = new StringBuilder(" STARTERSITENAME, " +
            "STARTERCOMPANYNAME, " +
            "STARTERSITEID, " +
            "STARTERCOMPANYID, " +
            "ENDDEPARTMENTNAME, " +
            "ENDCOMPANYNAME, " +
            "ENDDEPARTMENTID, " +
            "ENDCOMPANYID ");

    /**
     * Opens the innermost select and labels each row with the site name as STARTERNAME and the
     * department name as ENDNAME. INTERNAL_CORE is appended directly after the trailing comma to
     * supply the remaining columns.
     */
    private final StringBuilder mainDetailRowSelector = new StringBuilder(" FROM (SELECT " +
            "ss.SITENAME STARTERNAME, " +
            "de.DEPARTMENTNAME ENDNAME, ");

    /**
     * Closes the nested subqueries aliased A through D, groups the combined rows by every measure
     * and label column, and closes the result as E. The row-count and filter conditions appended
     * after it then apply to these grouped rows.
     */
    private final StringBuilder closeTotalSelector = new StringBuilder(" ) A) B) C) D " +
            "GROUP BY LEG, " +
            "DURATION, " +
            "RESPONSEDURATION, " +
            "RINGDURATION, " +
            "ANSWERED, " +
            "FAULT, " +
            "BUSY, " +
            "MISSED, " +
            "UNANSWERED, " +
            "SHORTDURATION, " +
            "INDEPARTMENTCALL, " +
            "INSITECALL, " +
            "INTERSITECALL, " +
            "STARTERNAME, " +
            "STARTERSITENAME, " +
            "STARTERCOMPANYNAME, " +
            "STARTERSITEID, " +
            "STARTERCOMPANYID, " +
            "ENDNAME, " +
            "ENDDEPARTMENTNAME, " +
            "ENDCOMPANYNAME, " +
            "ENDDEPARTMENTID, " +
            "ENDCOMPANYID, " +
            "ROWNO, " +
            "RROWNO, " +
            "DISTINCTCOUNT) E ");

    private final StringBuilder closeDetailTotalSelector = new StringBuilder(" GROUP BY TOTALLEG, " +
            "TOTALDURATION, " +
            "TOTALRESPONSEDURATION, " +
            "TOTALRINGDURATION, " +
            "TOTALANSWERED, " +
            "TOTALFAULT, " +
            "TOTALBUSY, " +
            "TOTALMISSED, " +
            "TOTALUNANSWERED, " +
            "TOTALAVGDURATION, " +
            "TOTALAVGRESPONSEDURATION, " +
            "TOTALAVGRINGDURATION, " +
            "TOTALANSWEREDRATIO, " +
            "TOTALFAULTRATIO, " +
            "TOTALBUSYRATIO, " +
            "TOTALMISSEDRATIO, " +
            "TOTALSHORTDURATION, " +
            "TOTALSHORTDURATIONRATIO, " +
            "TOTALINDEPARTMENTCALL, " +
            "TOTALINSITECALL, " +
            "TOTALINTERSITECALL, " +
            "TOTALUNANSWEREDRATIO, " +
            "STARTERNAME, " +
            "STARTERSITENAME, " +
            "STARTERCOMPANYNAME, " +
            "STARTERSITEID, " +
            "STARTERCOMPANYID, " +
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE ENDNAME END, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END, " +
            "RROWNO, " +
            "DISTINCTCOUNT) F ");

    /**
     * Runs the paged list query and maps every returned row to one entity; an empty result gives
     * an empty list. starterId and starterSiteId are both read from STARTERSITEID, and endId and
     * endDeptId are both read from ENDDEPARTMENTID.
     */
    @Override
    public List<InternalCallReportEntity> getCallList(final CallListReportRequest reportInput) {

        StringBuilder query = reportBuilder(reportInput);

        // The mapper reads DETAIL*, TOTAL* and organisation columns by alias, so renaming an alias
        // in any fragment breaks the mapping at run time rather than at compile time.
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) ->
                        InternalCallReportEntity.builder()
                                .starterName(resultSet.getString("STARTERNAME"))
                                .endName(resultSet.getString("ENDNAME"))
                                .starterId(resultSet.getLong("STARTERSITEID"))
                                .endId(resultSet.getLong("ENDDEPARTMENTID"))
                                .legCount(resultSet.getLong("DETAILLEG"))
                                .duration(resultSet.getLong("DETAILDURATION"))
                                .answeredCount(resultSet.getLong("DETAILANSWERED"))
                                .faultCount(resultSet.getLong("DETAILFAULT"))
                                .busyCount(resultSet.getLong("DETAILBUSY"))
                                .missedCount(resultSet.getLong("DETAILMISSED"))
                                .unansweredCount(resultSet.getLong("DETAILUNANSWERED"))
                                .avgDuration(resultSet.getDouble("DETAILAVGDURATION"))
                                .avgResponseDuration(resultSet.getDouble("DETAILAVGRESPONSEDURATION"))
                                .avgRingDuration(resultSet.getDouble("DETAILAVGRINGDURATION"))
                                .answeredRatio(resultSet.getFloat("DETAILANSWEREDRATIO"))
                                .faultRatio(resultSet.getFloat("DETAILFAULTRATIO"))
                                .busyRatio(resultSet.getFloat("DETAILBUSYRATIO"))
                                .missedRatio(resultSet.getFloat("DETAILMISSEDRATIO"))
                                .unansweredRatio(resultSet.getFloat("DETAILUNANSWEREDRATIO"))
                                .totalLegCount(resultSet.getLong("TOTALLEG"))
                                .totalDuration(resultSet.getLong("TOTALDURATION"))
                                .totalAnsweredCount(resultSet.getLong("TOTALANSWERED"))
                                .totalFaultCount(resultSet.getLong("TOTALFAULT"))
                                .totalBusyCount(resultSet.getLong("TOTALBUSY"))
                                .totalMissedCount(resultSet.getLong("TOTALMISSED"))
                                .totalUnansweredCount(resultSet.getLong("TOTALUNANSWERED"))
                                .totalAvgDuration(resultSet.getDouble("TOTALAVGDURATION"))
                                .totalAvgResponseDuration(resultSet.getDouble("TOTALAVGRESPONSEDURATION"))
                                .totalAvgRingDuration(resultSet.getDouble("TOTALAVGRINGDURATION"))
                                .totalAnsweredRatio(resultSet.getFloat("TOTALANSWEREDRATIO"))
                                .totalFaultRatio(resultSet.getFloat("TOTALFAULTRATIO"))
                                .totalBusyRatio(resultSet.getFloat("TOTALBUSYRATIO"))
                                .totalMissedRatio(resultSet.getFloat("TOTALMISSEDRATIO"))
                                .totalUnansweredRatio(resultSet.getFloat("TOTALUNANSWEREDRATIO"))
                                .starterSiteId(resultSet.getLong("STARTERSITEID"))
                                .starterComId(resultSet.getLong("STARTERCOMPANYID"))
                                .starterSiteName(resultSet.getString("STARTERSITENAME"))
                                .starterComName(resultSet.getString("STARTERCOMPANYNAME"))
                                .endDeptId(resultSet.getLong("ENDDEPARTMENTID"))
                                .endComId(resultSet.getLong("ENDCOMPANYID"))
                                .endDeptName(resultSet.getString("ENDDEPARTMENTNAME"))
                                .endComName(resultSet.getString("ENDCOMPANYNAME"))
                                .distinctEntityCount(resultSet.getInt("DISTINCTCOUNT"))
                                .build());
    }

    /**
     * Returns the single grand-total row for the same filters as getCallList, with no paging
     * applied.
     */
    @Override
    public CountsOfInternalCallReports getTotal(final CallListReportRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);

        // queryForObject requires exactly one row; Spring throws an incorrect-result-size
        // exception when the query returns none or more than one.
        return jdbcTemplate.queryForObject(query.toString(),
                (resultSet, rowNum) ->
                        CountsOfInternalCallReports.builder()
                                .rCount(resultSet.getLong("RCOUNT"))
                                .totalLegCount(resultSet.getLong("GRANDTOTALLEG"))
                                .totalDuration(resultSet.getLong("GRANDTOTALDURATION"))
                                .totalAnsweredCount(resultSet.getLong("GRANDTOTALANSWERED"))
                                .totalFaultCount(resultSet.getLong("GRANDTOTALFAULT"))
                                .totalBusyCount(resultSet.getLong("GRANDTOTALBUSY"))
                                .totalMissedCount(resultSet.getLong("GRANDTOTALMISSED"))
                                .totalUnansweredCount(resultSet.getLong("GRANDTOTALUNANSWERED"))
                                .totalInDepartmentCall(resultSet.getDouble("GRANDTOTALINDEPARTMENTCALL"))
                                .totalInSiteCall(resultSet.getDouble("GRANDTOTALINSITECALL"))
                                .totalInterSiteCall(resultSet.getDouble("GRANDTOTALINTERSITECALL"))
                                .totalShortDurationCount(resultSet.getLong("GRANDTOTALSHORTDURATION"))
                                .totalAvgDuration(resultSet.getDouble("GRANDTOTALAVGDURATION"))
                                .totalAvgResponseDuration(resultSet.getDouble("GRANDTOTALAVGRESPONSEDURATION"))
                                .totalAvgRingDuration(resultSet.getDouble("GRANDTOTALAVGRINGDURATION"))
                                .totalAnsweredRatio(resultSet.getFloat("GRANDTOTALANSWEREDRATIO"))
                                .totalFaultRatio(resultSet.getFloat("GRANDTOTALFAULTRATIO"))
                                .totalBusyRatio(resultSet.getFloat("GRANDTOTALBUSYRATIO"))
                                .totalMissedRatio(resultSet.getFloat("GRANDTOTALMISSEDRATIO"))
                                .totalShortDurationRatio(resultSet.getFloat("GRANDTOTALSHORTDURATIONRATIO"))
                                .totalUnansweredRatio(resultSet.getFloat("GRANDTOTALUNANSWEREDRATIO"))
                                .build());
    }

    /**
     * Assembles the list query. The inherited selectors are filled in with the name columns at the
     * detail level and the ID columns at the total level.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {
        // The internal where clause built from the request filters is placed straight after
        // INTERNAL_CORE, so it limits the raw rows before any grouping.
        CallReportWhereClauses whereClauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Both this final ORDER BY and the dense-rank ordering below use the same column index and
        // sort keyword, with STARTERNAME as the fallback, so the rank order and the displayed
        // order agree.
        String order = setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "STARTERNAME").toString();
        // Its content decides whether addFilterValuesToCount must open a new WHERE or extend the
        // existing one with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(this.unitMinMaxWhereString(request));

        // The number written right after DECLARE_START falls back to 5 when the request gives no
        // row value. String.replace substitutes every occurrence of each placeholder.
        query
                .append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERNAME").replace(":rowDetailIdentifier", "ENDNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER).append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "STARTERNAME"))
                .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERSITEID").replace(":rowDetailIdentifier", "ENDDEPARTMENTID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE)
                .append(whereClauses.getInternal())
                .append(closeTotalSelector)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeDetailTotalSelector)
                .append(" WHERE DENSERANK BETWEEN ")
                .append((request.getStart() + 1))
                .append(" AND ")
                .append((request.getStart() + request.getLength()))
                .append(ORDER_BY)
                .append(order);

        // The level check skips building the formatted string when debug logging is off.
        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("QUERY:: %s", query));

        return query;
    }

    /**
     * Mirrors reportBuilder step for step, minus the ordering and the DENSERANK range, and wrapped
     * between GRAND_TOTAL_SELECTOR and CLOSE_GRAND_TOTAL. Any change to one builder's fragments or
     * their order must be made in the other, or the totals will stop matching the list.
     */
    private StringBuilder reportTotalBuilder(final CallListReportRequest request) {
        CallReportWhereClauses whereClauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // As in reportBuilder, this decides whether the count filter starts with WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(this.unitMinMaxWhereString(request));

        query
                .append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(GRAND_TOTAL_SELECTOR)
                .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERNAME").replace(":rowDetailIdentifier", "ENDNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER).append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword(), "STARTERNAME"))
                .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERSITEID").replace(":rowDetailIdentifier", "ENDDEPARTMENTID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE)
                .append(whereClauses.getInternal())
                .append(closeTotalSelector)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeDetailTotalSelector)
                .append(CLOSE_GRAND_TOTAL);

        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("COUNT QUERY:: %s", query));

        return query;
    }

    /**
     * Being the only constructor, it is the one Spring uses to supply the JdbcTemplate for this
     * repository bean.
     */
    public InternalCallerSiteDepartmentRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
