/*
 * Builds and runs the SQL for an internal-call grid that groups calls by callee (end) site and
 * breaks each row down by caller (starter) site, plus a matching query for the grand totals. Both
 * builders concatenate SQL fragments inherited from the parent repository with the local fragments
 * declared here, filling placeholders and appending request-specific filters. getCallList runs the
 * paged row query built by reportBuilder, and getTotal runs the single-row totals query built by
 * reportTotalBuilder. The two builders share the same inner structure, so a change to one must be
 * mirrored in the other or the totals will stop matching the grid.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site;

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

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The injected JdbcTemplate and utility are the only collaborators, and the fragment fields are
 * never modified, so every request reads the same fragment text.
 */
@Repository
@AllArgsConstructor
public class InternalCalleeSiteSiteNuxtRepository extends InternalCallReportNuxtRepository implements LoggerSupport {

    private final JdbcTemplate jdbcTemplate;
    private final InternalCallReportUtility internalCallReportUtility;

    private final StringBuilder topOrgSelector = new StringBuilder(" CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITENAME END STARTERSITENAME, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END STARTERCOMPANYNAME, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITEID END STARTERSITEID, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END STARTERCOMPANYID, ENDSITENAME, ENDCOMPANYNAME, ENDSITEID, ENDCOMPANYID, "
    );

    private final StringBuilder orgSelector = new StringBuilder(" STARTERSITENAME, STARTERCOMPANYNAME, " +
            "STARTERSITEID, STARTERCOMPANYID, ENDSITENAME, ENDCOMPANYNAME, ENDSITEID, ENDCOMPANYID ");

    /**
     * Opens the derived table that aliases ss.SITENAME as STARTERNAME and se.SITENAME as ENDNAME.
     * The core text appended after it must define the ss and se aliases.
     */
    private final StringBuilder mainDetailRowSelector = new StringBuilder(" FROM (SELECT ss.SITENAME STARTERNAME, se.SITENAME ENDNAME, ");

    /**
     * Closes the inner derived table as E, carrying ROWNO, RROWNO and DISTINCTCOUNT so the outer
     * levels can rank and collapse rows.
     */
    private final StringBuilder closeTotalSelectorCont = new StringBuilder(" STARTERNAME, STARTERSITENAME, STARTERCOMPANYNAME, " +
            "STARTERSITEID, STARTERCOMPANYID, ENDNAME, ENDSITENAME, ENDCOMPANYNAME, ENDSITEID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");

    private final StringBuilder closeDetailTotalSelectorCont = new StringBuilder(" CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE " +
            "STARTERNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITENAME END, " +
            "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITEID END, " +
            "ENDNAME, ENDSITENAME, ENDCOMPANYNAME, ENDSITEID, ENDCOMPANYID, " +
            "RROWNO, DISTINCTCOUNT) F ");

    /**
     * Each result row holds one detail breakdown (DETAIL* columns) alongside the totals of its
     * grid row (TOTAL* columns). starterId and starterSiteId both read STARTERSITEID, and endId
     * and endSiteId both read ENDSITEID.
     */
    @Override
    public List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        // The query text is rebuilt on every call from the request's filters, sort and paging.
        StringBuilder query = reportBuilder(reportInput);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> InternalCallReportNuxtEntity.builder()
                .starterName(rs.getString("STARTERNAME"))
                .endName(rs.getString("ENDNAME"))
                .starterId(rs.getLong("STARTERSITEID"))
                .endId(rs.getLong("ENDSITEID"))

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

                .starterSiteId(rs.getLong("STARTERSITEID"))
                .starterComId(rs.getLong("STARTERCOMPANYID"))
                .starterSiteName(rs.getString("STARTERSITENAME"))
                .starterComName(rs.getString("STARTERCOMPANYNAME"))
                .endSiteId(rs.getLong("ENDSITEID"))
                .endComId(rs.getLong("ENDCOMPANYID"))
                .endSiteName(rs.getString("ENDSITENAME"))
                .endComName(rs.getString("ENDCOMPANYNAME"))
                .distinctEntityCount(rs.getInt("DISTINCTCOUNT"))

                .build());
    }

    /**
     * Returns grand totals across all grid rows, ignoring the paging window, so the UI can show
     * overall counts and the row count RCOUNT.
     */
    @Override
    public CountsOfInternalCallReports getTotal(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);

        // queryForObject expects exactly one row; if the SQL returns none or several, Spring
        // throws instead of returning null.
        return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfInternalCallReports.builder()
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

    /**
     * Fragment order matters, because each appended piece opens or closes a nested SELECT started
     * by an earlier one.
     */
    private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
        // The where clauses are derived from the request filters; only their internal part is
        // appended, right after the core join text.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The final ORDER BY defaults to ENDNAME, so callee-site name orders the grid when the
        // request gives no other sort.
        String order = setOrderAndSort(request.getSort(), "ENDNAME").toString();
        // Page numbers are 1-based: page 1 gives offset 0, and page 3 with perPage 20 gives offset
        // 40.
        long offSet = (request.getPage() - 1) * request.getPerPage();
        // Page size is decided by ReportHelper from perPage and the request's top value, so it can
        // differ from perPage.
        long count = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
        // Held as a builder so the next step can test whether it is empty and choose the keyword
        // that joins the count filters.
        StringBuilder rowDetailCountFilter = new StringBuilder(this.unitMinMaxWhereString(request));

        // @limit defaults to 5 when the request has no row value. The callee name and id fill
        // :rowIdentifier, and the caller name and id fill :rowDetailIdentifier. If
        // rowDetailCountFilter is empty, the count filters start with WHERE; otherwise they
        // continue it with AND. With offset 40 and a count of 20, only DENSERANK 41 through 60 is
        // returned, so a page value below 1 would shift the window below rank 1.
        query
                .append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDNAME").replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getSort(), "ENDNAME"))
                .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDSITEID").replace(":rowDetailIdentifier", "STARTERSITEID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort())))
                .append(clauses.getInternal())
                .append(CLOSE_TOTAL_SELECTOR)
                .append(closeTotalSelectorCont)
                .append(rowDetailCountFilter)
                .append(this.internalCallReportUtility.addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_DETAIL_TOTAL_SELECTOR)
                .append(closeDetailTotalSelectorCont)
                .append(" WHERE DENSERANK BETWEEN ").append(offSet + 1).append(" AND ").append(offSet + count)
                .append(ORDER_BY).append(order);

        // The level check keeps String.format from building a large string when debug logging is
        // off.
        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("QUERY:: %s", query));
        return query;
    }

    /**
     * Wraps the same nested query as reportBuilder in GRAND_TOTAL_SELECTOR and CLOSE_GRAND_TOTAL.
     * It has no DENSERANK window or final ORDER BY, so totals cover every rank rather than just
     * the current page.
     */
    private StringBuilder reportTotalBuilder(final CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Gives the same WHERE-or-AND choice as in reportBuilder, so the filters behave
        // identically in both queries.
        StringBuilder rowDetailCountFilter = new StringBuilder(this.unitMinMaxWhereString(request));

        // Apart from the grand-total wrapper, the fragment sequence and placeholder values must
        // stay identical to reportBuilder for the totals to match the paged rows.
        query
                .append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
                .append(GRAND_TOTAL_SELECTOR)
                .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDNAME").replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(request.getSort(), "ENDNAME"))
                .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "ENDSITEID").replace(":rowDetailIdentifier", "STARTERSITEID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort())))
                .append(clauses.getInternal())
                .append(CLOSE_TOTAL_SELECTOR)
                .append(closeTotalSelectorCont)
                .append(rowDetailCountFilter)
                .append(this.internalCallReportUtility.addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_DETAIL_TOTAL_SELECTOR)
                .append(closeDetailTotalSelectorCont)
                .append(CLOSE_GRAND_TOTAL);

        // The log prefix differs from the row query's, so the two statements can be told apart in
        // debug output.
        if (getLogger().isDebugEnabled()) getLogger().debug(String.format("COUNT QUERY:: %s", query));
        return query;
    }

}
