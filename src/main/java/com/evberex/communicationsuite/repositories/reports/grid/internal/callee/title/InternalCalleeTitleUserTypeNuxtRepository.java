/*
 * Builds and runs an internal call grid report that pairs each callee title (ue.TITLE, shown as
 * ENDNAME) with the caller's user type name (ut.TYPENAME, shown as STARTERNAME), plus a one-row
 * grand total over the same data. Both public methods build SQL by joining inherited fragments,
 * fill in their :rowIdentifier, :rowDetailIdentifier and :sort placeholders, and add this class's
 * selector fields. getCallList adds a DENSERANK page window and ordering, while getTotal wraps the
 * whole set in the grand-total fragments instead. The two builders repeat the same inner query
 * text, so an edit to one must be mirrored in the other or the rows and totals will disagree.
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

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose fields are all final and set once, so one instance serves every request
 * as long as the StringBuilder fields are only read and never appended to.
 */
@Repository
public class InternalCalleeTitleUserTypeNuxtRepository extends InternalCallReportNuxtRepository implements LoggerSupport {

    /**
     * Runs the finished SQL text with no bound parameters, so every value, including the page
     * window and the row limit, must already be in the string.
     */
    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies the extra count filter that follows unitMinMaxWhereString; the caller passes the
     * joining keyword.
     */
    private final InternalCallReportUtility internalCallReportUtility;

    private final StringBuilder topOrgSelector =
            new StringBuilder(" CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERUSERTYPEID END STARTERUSERTYPEID, ");
    /**
     * Plain id column for the TOTAL_SELECTOR level, where no row is merged yet.
     */
    private final StringBuilder orgSelector = new StringBuilder(" STARTERUSERTYPEID ");

    /**
     * Opens the innermost FROM subquery. A null or empty type name or title becomes '-', so such
     * rows group under one key instead of splitting between NULL and ''.
     */
    private final StringBuilder mainDetailRowSelector = new StringBuilder(" FROM (SELECT CASE WHEN ut.TYPENAME IS NULL OR ut.TYPENAME = '' THEN '-' ELSE ut.TYPENAME END STARTERNAME, CASE WHEN ue.TITLE IS NULL OR ue.TITLE = '' THEN '-' ELSE ue.TITLE END ENDNAME, ");
    /**
     * Closes the subquery aliased E. It must list every column the outer levels read (ROWNO,
     * RROWNO, DISTINCTCOUNT and the names), or those references fail.
     */
    private final StringBuilder closeTotalSelectorCont = new StringBuilder(" STARTERNAME, STARTERUSERTYPEID, ENDNAME, ROWNO, RROWNO, DISTINCTCOUNT) E ");
    private final StringBuilder closeDetailTotalSelectorCont = new StringBuilder(" CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE STARTERNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERUSERTYPEID END, ENDNAME, RROWNO, DISTINCTCOUNT) F ");

    public InternalCalleeTitleUserTypeNuxtRepository(final JdbcTemplate jdbcTemplate,
                                                     final InternalCallReportUtility internalCallReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.internalCallReportUtility = internalCallReportUtility;
    }

    @Override
    public List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        // The whole SQL text is rebuilt from the request on every call; nothing is cached between
        // calls.
        StringBuilder query = reportBuilder(reportInput);

        // Maps each result row to one entity. JDBC getLong, getDouble and getFloat return 0 for
        // SQL NULL, so a missing metric reads as zero instead of failing. No endId is set because
        // this query selects no callee id column.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> InternalCallReportNuxtEntity.builder()
                .starterName(resultSet.getString("STARTERNAME"))
                .endName(resultSet.getString("ENDNAME"))
                .starterId(resultSet.getLong("STARTERUSERTYPEID"))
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
                .distinctEntityCount(resultSet.getInt("DISTINCTCOUNT"))
                .build()

        );
    }

    @Override
    public CountsOfInternalCallReports getTotal(final CallListReportNuxtRequest reportInput) {
        // Uses the unpaged builder so the totals cover every rank, not just the page that
        // getCallList returns.
        StringBuilder query = reportTotalBuilder(reportInput);

        // queryForObject needs exactly one row: if the grand-total level yields none or several,
        // Spring throws IncorrectResultSizeDataAccessException instead of returning.
        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> CountsOfInternalCallReports.builder()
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


    private StringBuilder reportBuilder(final CallListReportNuxtRequest reportInput) {
        // Filter text derived from the request, spliced into the innermost query through
        // getInternal().
        CallReportWhereClauses where = CallListFilterSelectorNuxt.createWhereClause(reportInput);
        StringBuilder query = new StringBuilder();
        // Worked out up front because it is appended last. ENDNAME is the column argument passed
        // to the inherited sort helper.
        final String order = setOrderAndSort(reportInput.getSort(), "ENDNAME").toString();
        // Zero-based rank offset: page 1 gives 0, and page 3 with perPage 20 gives 40. A page
        // below 1 gives a negative offset.
        final long offSet = (reportInput.getPage() - 1) * reportInput.getPerPage();
        // Number of ranks on one page, taken from ReportHelper given perPage and top.
        final long count = ReportHelper.delegateSizeOfReports((long) reportInput.getPerPage(), reportInput.getTop());
        // Kept as its own builder because whether it is empty decides if the next filter begins
        // with WHERE or AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(this.unitMinMaxWhereString(reportInput));

        // The request's row value, or 5 when it has none, goes right after DECLARE_START and ends
        // with ';'. The fragments below compare RROWNO with @limit. The outer level keys on
        // ENDNAME and STARTERNAME, the inner on ENDNAME and STARTERUSERTYPEID. The page window
        // keeps ranks offSet+1 to offSet+count, so page 3, perPage 20 and a count of 20 give
        // BETWEEN 41 AND 60.
        query.append(DECLARE_START)
                .append(Objects.nonNull(reportInput.getRow()) ? reportInput.getRow() : 5)
                .append(";")
                .append(
                        DETAIL_TOTAL_SELECTOR.toString()
                                .replace(":rowIdentifier", "ENDNAME")
                                .replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(this.setDenseRankOrderAndSort(reportInput.getSort(), "ENDNAME"))
                .append(
                        TOTAL_SELECTOR.toString()
                                .replace(":rowIdentifier", "ENDNAME")
                                .replace(":rowDetailIdentifier", "STARTERUSERTYPEID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE.toString().replace(":sort", this.setOrderAndSortForUnitDistribution(reportInput.getSort())))
                .append(where.getInternal())
                .append(CLOSE_TOTAL_SELECTOR)
                .append(closeTotalSelectorCont)
                .append(rowDetailCountFilter)
                .append(this.internalCallReportUtility.addFilterValuesToCount(reportInput, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_DETAIL_TOTAL_SELECTOR)
                .append(closeDetailTotalSelectorCont)
                .append(" WHERE DENSERANK BETWEEN ")
                .append(offSet + 1)
                .append(" AND ")
                .append(offSet + count)
                .append(ORDER_BY)
                .append(order);

        // Guarded so the long query text is formatted only when debug logging is on.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY:: %s", query));
        }

        return query;
    }

    private StringBuilder reportTotalBuilder(final CallListReportNuxtRequest reportInput) {
        // Same filter source as reportBuilder, so the totals match the rows the list query ranks.
        CallReportWhereClauses where = CallListFilterSelectorNuxt.createWhereClause(reportInput);
        StringBuilder query = new StringBuilder();
        // Same WHERE-or-AND choice as in reportBuilder, driven by whether the unit min/max text is
        // empty.
        StringBuilder rowDetailCountFilter = new StringBuilder(this.unitMinMaxWhereString(reportInput));

        // Same limit prefix and inner levels as reportBuilder, but GRAND_TOTAL_SELECTOR opens
        // first and CLOSE_GRAND_TOTAL closes last. No DENSERANK window or ORDER BY is added, so
        // the aggregate covers every rank.
        query.append(DECLARE_START)
                .append(Objects.nonNull(reportInput.getRow()) ? reportInput.getRow() : 5)
                .append(";")
                .append(GRAND_TOTAL_SELECTOR)

                .append(
                        DETAIL_TOTAL_SELECTOR.toString()
                                .replace(":rowIdentifier", "ENDNAME")
                                .replace(":rowDetailIdentifier", "STARTERNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(this.setDenseRankOrderAndSort(reportInput.getSort(), "ENDNAME"))
                .append(
                        TOTAL_SELECTOR.toString()
                                .replace(":rowIdentifier", "ENDNAME")
                                .replace(":rowDetailIdentifier", "STARTERUSERTYPEID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE.toString().replace(":sort", this.setOrderAndSortForUnitDistribution(reportInput.getSort())))
                .append(where.getInternal())
                .append(CLOSE_TOTAL_SELECTOR)
                .append(closeTotalSelectorCont)
                .append(rowDetailCountFilter)
                .append(this.internalCallReportUtility.addFilterValuesToCount(reportInput, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(CLOSE_DETAIL_TOTAL_SELECTOR)
                .append(closeDetailTotalSelectorCont)
                .append(CLOSE_GRAND_TOTAL);

        // Same debug guard as the list query, with a distinct prefix so the two texts can be told
        // apart in the log.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }

        return query;
    }
}
