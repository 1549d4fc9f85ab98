/*
 * Builds and runs the SQL for an internal call report whose rows are callee titles, with null or
 * blank titles shown as '-', broken down by the caller's department. It returns either one page of
 * rows or a single row of grand totals. Both public methods assemble the same nested query from
 * inherited fragments plus this class's column snippets. That query sets an @limit variable from
 * the request's row count, runs a core query with the request's filters, and adds a totals level
 * aliased E and a detail level aliased F. At the detail level the row ranked at @limit is
 * relabelled 'DIGER'. getCallList pages that query by dense rank, and getTotal wraps it in a
 * grand-total select instead.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.callee.title;

import com.evberex.communicationsuite.models.entities.reports.CountsOfInternalCallReports;
import com.evberex.communicationsuite.models.entities.reports.grid.internal.InternalCallReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.InternalCallReportUtility;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * JdbcTemplate and InternalCallReportUtility come in through the Lombok-generated constructor. The
 * StringBuilder fields below are only read here: each call appends them into a fresh query, so
 * concurrent requests share them without changing them.
 */
@Repository
@RequiredArgsConstructor
public class InternalCalleeTitleDepartmentNuxtRepository extends InternalCallReportNuxtRepository implements LoggerSupport {

    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies the extra filter conditions appended after the min/max filter in both builders.
     */
    private final InternalCallReportUtility internalCallReportUtility;

    private final StringBuilder topOrgSelector = new StringBuilder(" CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTNAME END STARTERDEPARTMENTNAME, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END STARTERDEPARTMENTID, ");
    private final StringBuilder orgSelector = new StringBuilder(" STARTERDEPARTMENTNAME, STARTERDEPARTMENTID ");
    /**
     * Opens the innermost select: STARTERNAME is the department name from ds and ENDNAME is the
     * title from ue. Null and empty titles both become '-', so they group under one key instead of
     * two. The trailing comma lets INTERNAL_CORE add the remaining columns.
     */
    private final StringBuilder mainDetailRowSelector = new StringBuilder(" FROM (SELECT ds.DEPARTMENTNAME STARTERNAME, " +
            "CASE WHEN ue.TITLE IS NULL OR ue.TITLE = '' THEN '-' ELSE ue.TITLE END ENDNAME, ");


    /**
     * Closes the totals subquery as E. These names must match the columns the enclosing detail
     * level reads, including ROWNO, RROWNO and DISTINCTCOUNT.
     */
    private final StringBuilder closeTotalSelectorCont = new StringBuilder(" STARTERNAME, STARTERDEPARTMENTNAME, STARTERDEPARTMENTID, ENDNAME, ROWNO, RROWNO, " +
            "DISTINCTCOUNT) E ");
    private final StringBuilder closeDetailTotalSelectorCont = new StringBuilder(" CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE STARTERNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE " +
            "STARTERDEPARTMENTNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END, ENDNAME, RROWNO, DISTINCTCOUNT) F ");

    /**
     * Runs the paged query and maps each row to an entity. DETAIL* columns hold the title and
     * department figures, and TOTAL* columns carry the totals level. STARTERDEPARTMENTID fills
     * both starterId and starterDeptId. A SQL NULL in a numeric column reads as 0 through getLong,
     * getDouble and getFloat.
     */
    @Override
    public List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        var query = reportBuilder(reportInput);
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> InternalCallReportNuxtEntity.builder()
                        .starterName(rs.getString("STARTERNAME"))
                        .endName(rs.getString("ENDNAME"))
                        .starterId(rs.getLong("STARTERDEPARTMENTID"))
                        .legCount(rs.getLong("DETAILLEG"))
                        .duration(rs.getLong("DETAILDURATION"))
                        .answeredCount(rs.getLong("DETAILANSWERED"))
                        .faultCount(rs.getLong("DETAILFAULT"))
                        .busyCount(rs.getLong("DETAILBUSY"))
                        .missedCount(rs.getLong("DETAILMISSED"))
                        .unansweredCount(rs.getLong("DETAILUNANSWERED"))
                        .avgDuration(rs.getDouble("DETAILAVGDURATION"))
                        .avgResponseDuration(rs.getDouble("DETAILAVGRESPONSEDURATION"))
                        .avgRingDuration(rs.getDouble("DETAILAVGRINGDURATION"))
                        .answeredRatio(rs.getFloat("DETAILANSWEREDRATIO"))
                        .faultRatio(rs.getFloat("DETAILFAULTRATIO"))
                        .busyRatio(rs.getFloat("DETAILBUSYRATIO"))
                        .missedRatio(rs.getFloat("DETAILMISSEDRATIO"))
                        .unansweredRatio(rs.getFloat("DETAILUNANSWEREDRATIO"))
                        .totalLegCount(rs.getLong("TOTALLEG"))
                        .totalDuration(rs.getLong("TOTALDURATION"))
                        .totalAnsweredCount(rs.getLong("TOTALANSWERED"))
                        .totalFaultCount(rs.getLong("TOTALFAULT"))
                        .totalBusyCount(rs.getLong("TOTALBUSY"))
                        .totalMissedCount(rs.getLong("TOTALMISSED"))
                        .totalUnansweredCount(rs.getLong("TOTALUNANSWERED"))
                        .totalAvgDuration(rs.getDouble("TOTALAVGDURATION"))
                        .totalAvgResponseDuration(rs.getDouble("TOTALAVGRESPONSEDURATION"))
                        .totalAvgRingDuration(rs.getDouble("TOTALAVGRINGDURATION"))
                        .totalAnsweredRatio(rs.getFloat("TOTALANSWEREDRATIO"))
                        .totalFaultRatio(rs.getFloat("TOTALFAULTRATIO"))
                        .totalBusyRatio(rs.getFloat("TOTALBUSYRATIO"))
                        .totalMissedRatio(rs.getFloat("TOTALMISSEDRATIO"))
                        .totalUnansweredRatio(rs.getFloat("TOTALUNANSWEREDRATIO"))
                        .starterDeptId(rs.getLong("STARTERDEPARTMENTID"))
                        .starterDeptName(rs.getString("STARTERDEPARTMENTNAME"))
                        .distinctEntityCount(rs.getInt("DISTINCTCOUNT"))
                        .build()
        );
    }

    /**
     * Runs the grand-total query, which must yield exactly one row, since queryForObject throws
     * when it returns none or several. Besides sums, averages and ratios it maps in-department,
     * in-site, inter-site and short-duration figures that the paged list never reads.
     */
    @Override
    public CountsOfInternalCallReports getTotal(CallListReportNuxtRequest reportInput) {
        var query = reportTotalBuilder(reportInput);
        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> CountsOfInternalCallReports.builder()
                        .rCount(rs.getLong("RCOUNT"))
                        .totalLegCount(rs.getLong("GRANDTOTALLEG"))
                        .totalDuration(rs.getLong("GRANDTOTALDURATION"))
                        .totalAnsweredCount(rs.getLong("GRANDTOTALANSWERED"))
                        .totalFaultCount(rs.getLong("GRANDTOTALFAULT"))
                        .totalBusyCount(rs.getLong("GRANDTOTALBUSY"))
                        .totalMissedCount(rs.getLong("GRANDTOTALMISSED"))
                        .totalUnansweredCount(rs.getLong("GRANDTOTALUNANSWERED"))
                        .totalInDepartmentCall(rs.getDouble("GRANDTOTALINDEPARTMENTCALL"))
                        .totalInSiteCall(rs.getDouble("GRANDTOTALINSITECALL"))
                        .totalInterSiteCall(rs.getDouble("GRANDTOTALINTERSITECALL"))
                        .totalShortDurationCount(rs.getLong("GRANDTOTALSHORTDURATION"))
                        .totalAvgDuration(rs.getDouble("GRANDTOTALAVGDURATION"))
                        .totalAvgResponseDuration(rs.getDouble("GRANDTOTALAVGRESPONSEDURATION"))
                        .totalAvgRingDuration(rs.getDouble("GRANDTOTALAVGRINGDURATION"))
                        .totalAnsweredRatio(rs.getFloat("GRANDTOTALANSWEREDRATIO"))
                        .totalFaultRatio(rs.getFloat("GRANDTOTALFAULTRATIO"))
                        .totalBusyRatio(rs.getFloat("GRANDTOTALBUSYRATIO"))
                        .totalMissedRatio(rs.getFloat("GRANDTOTALMISSEDRATIO"))
                        .totalShortDurationRatio(rs.getFloat("GRANDTOTALSHORTDURATIONRATIO"))
                        .totalUnansweredRatio(rs.getFloat("GRANDTOTALUNANSWEREDRATIO"))
                        .build());
    }

    private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // Computed first but appended last, after the DENSERANK filter, so the final ordering
        // applies to the paged outer rows.
        var order = setOrderAndSort(request.getSort(), "ENDNAME").toString();
        // Zero-based rank offset. For example, page 3 with 20 per page gives 40, so the filter
        // below keeps dense ranks 41 through 40 + count; page 1 starts at rank 1.
        var offSet = (request.getPage() - 1) * request.getPerPage();
        // Number of dense ranks to keep, worked out by ReportHelper from the page size and the
        // request's top value.
        var count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // Min/max condition on the totals level. When it is empty, the extra filter values must
        // open the WHERE clause themselves; otherwise they are joined with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        // The fragments must stay in this order, since each one closes or continues SQL opened by
        // the previous one. The placeholders make the shared templates rank by title, breaking
        // down by department name at the detail level and by department id at the totals level.
        // The row limit defaults to 5 when the request gives none.
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(DETAIL_TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDNAME")
                        .replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getSort(), "ENDNAME"))
                .append(TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDNAME")
                        .replace(":rowDetailIdentifier", "STARTERDEPARTMENTID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort())))
                .append(clauses.getInternal())
                .append(CLOSE_TOTAL_SELECTOR)
                .append(closeTotalSelectorCont)
                .append(rowDetailCountFilter)
                .append(internalCallReportUtility.addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_DETAIL_TOTAL_SELECTOR)
                .append(closeDetailTotalSelectorCont)
                .append(" WHERE DENSERANK BETWEEN ").append(offSet + 1).append(" AND ").append(offSet + count)
                .append(ORDER_BY).append(order);
        // Guarded so the full query text is formatted only when debug logging is on.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }

        return query;
    }

    /**
     * Builds the same nested query as reportBuilder, wrapped between GRAND_TOTAL_SELECTOR and
     * CLOSE_GRAND_TOTAL. It has no DENSERANK paging and no final ORDER BY, so the totals cover
     * every ranked title rather than one page. Any change to the inner fragments must be made in
     * both builders, or the totals stop matching the list.
     */
    private StringBuilder reportTotalBuilder(CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Same min/max filter and WHERE-or-AND choice as in reportBuilder, so both queries filter
        // identically.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
        query.append(DECLARE_START)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";")
                .append(GRAND_TOTAL_SELECTOR)
                .append(DETAIL_TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDNAME")
                        .replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getSort(), "ENDNAME"))
                .append(TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "ENDNAME")
                        .replace(":rowDetailIdentifier", "STARTERDEPARTMENTID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort())))
                .append(clauses.getInternal())
                .append(CLOSE_TOTAL_SELECTOR)
                .append(closeTotalSelectorCont)
                .append(rowDetailCountFilter)
                .append(internalCallReportUtility.addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_DETAIL_TOTAL_SELECTOR)
                .append(closeDetailTotalSelectorCont)
                .append(CLOSE_GRAND_TOTAL);
        // Logged under a separate prefix so the count query can be told apart from the list query
        // in debug output.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }

        return query;
    }
}
