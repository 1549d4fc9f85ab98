/*
 * Builds and runs the SQL for an internal-call report that pairs each calling person (STARTERNAME,
 * a user's first name) with the department they called (ENDNAME). It returns a page of detail rows
 * and, separately, a single row of grand totals. Both builders place this class's select-list and
 * GROUP BY fragments between fragments inherited from InternalCallReportRepository, insert the
 * filter clauses from FilterSelector, and pass the finished text to the JdbcTemplate. The list
 * query adds dense-rank paging and ordering, while the total query wraps the same inner query in
 * the grand-total fragments.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person;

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
 * Adapts the inherited internal-call report to the person-to-department view by supplying its own
 * SQL fragments; LoggerSupport provides the getLogger used for debug output.
 */
@Repository
public class InternalCallerPersonDepartmentRepository extends InternalCallReportRepository implements LoggerSupport {
    /**
     * Assigned only in the constructor and used by both query methods.
     */
    private JdbcTemplate jdbcTemplate;
    private final StringBuilder topOrgSelector = new StringBuilder(
            " STARTERUSERID, " +
                    "STARTEREMPLOYEERECORDNUMBER, " +
                    "STARTERTITLE, " +
                    "STARTERDEPARTMENTNAME, " +
                    "STARTERSITENAME, " +
                    "STARTERCOMPANYNAME, " +
                    "STARTERDEPARTMENTID, " +
                    "STARTERSITEID, " +
                    "STARTERCOMPANYID, " +
                    "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END ENDDEPARTMENTNAME, " +
                    "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END    ENDCOMPANYNAME, " +
                    "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END   ENDDEPARTMENTID, " +
                    "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END      ENDCOMPANYID, ");
    /**
     * Counterpart of topOrgSelector for the TOTAL_SELECTOR layer, passing the end columns through
     * unchanged. It has no trailing comma because mainDetailRowSelector, which follows, begins
     * with FROM. Every column here also appears in closeTotalSelector's GROUP BY.
     */
    private final StringBuilder orgSelector = new StringBuilder(
            " STARTERUSERID, " +
                    "STARTEREMPLOYEERECORDNUMBER, " +
                    "STARTERTITLE, " +
                    "STARTERDEPARTMENTNAME, " +
                    "STARTERSITENAME, " +
                    "STARTERCOMPANYNAME, " +
                    "STARTERDEPARTMENTID, " +
                    "STARTERSITEID, " +
                    "STARTERCOMPANYID, " +
                    "ENDDEPARTMENTNAME, " +
                    "ENDCOMPANYNAME, " +
                    "ENDDEPARTMENTID, " +
                    "ENDCOMPANYID ");
    /**
     * Opens the innermost derived table and names the report's two axes. The us and de aliases are
     * not defined here, so the text appended after it must introduce them, and the trailing comma
     * hands the select list on to INTERNAL_CORE.
     */
    private final StringBuilder mainDetailRowSelector = new StringBuilder(
            " FROM (SELECT us.FIRSTNAME STARTERNAME, de.DEPARTMENTNAME ENDNAME, ");
    /**
     * Closes derived tables A to D, groups by every non-aggregated column they carry, and closes
     * the result as E. Its parentheses must balance the openings in earlier fragments, and any
     * column added to orgSelector or the core must also be added here. The unit and count filters
     * appended next filter E's rows before the GROUP BY in closeDetailTotalSelector.
     */
    private final StringBuilder closeTotalSelector = new StringBuilder(
            " ) A) B) C) D GROUP BY LEG, DURATION, RESPONSEDURATION, RINGDURATION, ANSWERED, FAULT, BUSY, MISSED, UNANSWERED, STARTERNAME, STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, SHORTDURATION, INDEPARTMENTCALL, INSITECALL, INTERSITECALL, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, ENDNAME, ENDDEPARTMENTNAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");
    private final StringBuilder closeDetailTotalSelector = new StringBuilder(
            " GROUP BY" +
                    " TOTALLEG," +
                    " TOTALDURATION," +
                    " TOTALRESPONSEDURATION," +
                    " TOTALRINGDURATION," +
                    " TOTALANSWERED," +
                    " TOTALFAULT," +
                    " TOTALBUSY," +
                    " TOTALMISSED," +
                    " TOTALUNANSWERED," +
                    " TOTALAVGDURATION," +
                    " TOTALAVGRESPONSEDURATION," +
                    " TOTALAVGRINGDURATION," +
                    " TOTALANSWEREDRATIO," +
                    " TOTALFAULTRATIO," +
                    " TOTALBUSYRATIO," +
                    " TOTALMISSEDRATIO," +
                    " TOTALSHORTDURATION," +
                    " TOTALSHORTDURATIONRATIO," +
                    " TOTALINDEPARTMENTCALL," +
                    " TOTALINSITECALL," +
                    " TOTALINTERSITECALL," +
                    " TOTALUNANSWEREDRATIO," +
                    " STARTERNAME," +
                    " STARTERUSERID," +
                    " STARTEREMPLOYEERECORDNUMBER," +
                    " STARTERTITLE," +
                    " STARTERDEPARTMENTNAME," +
                    " STARTERSITENAME," +
                    " STARTERCOMPANYNAME," +
                    " STARTERDEPARTMENTID," +
                    " STARTERSITEID," +
                    " STARTERCOMPANYID," +
                    " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE ENDNAME END," +
                    " CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END," +
                    " CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END," +
                    " CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END," +
                    " CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END," +
                    " RROWNO," +
                    " DISTINCTCOUNT) F ");

    /**
     * Runs the paged list query and maps each row to an entity. DETAIL* columns fill the row's own
     * figures and TOTAL* columns the total-prefixed fields. Neither label comes from this class's
     * fragments, so both must come from the inherited ones. STARTERUSERID fills both starterId and
     * starterUserId, and ENDDEPARTMENTID fills both endId and endDeptId. The numeric getters
     * return 0 for SQL NULL, so a missing count or id reads as zero.
     */
    @Override
    public List<InternalCallReportEntity> getCallList(CallListReportRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);

        // A query that matches nothing yields an empty list, not an exception.
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> InternalCallReportEntity.builder()
                        .starterName(rs.getString("STARTERNAME"))
                        .endName(rs.getString("ENDNAME"))
                        .starterId(rs.getLong("STARTERUSERID"))
                        .endId(rs.getLong("ENDDEPARTMENTID"))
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
                        .starterEmployeeRecordNo(rs.getString("STARTEREMPLOYEERECORDNUMBER"))
                        .starterTitle(rs.getString("STARTERTITLE"))
                        .starterUserId(rs.getLong("STARTERUSERID"))
                        .starterDeptId(rs.getLong("STARTERDEPARTMENTID"))
                        .starterSiteId(rs.getLong("STARTERSITEID"))
                        .starterComId(rs.getLong("STARTERCOMPANYID"))
                        .starterDeptName(rs.getString("STARTERDEPARTMENTNAME"))
                        .starterSiteName(rs.getString("STARTERSITENAME"))
                        .starterComName(rs.getString("STARTERCOMPANYNAME"))
                        .endDeptId(rs.getLong("ENDDEPARTMENTID"))
                        .endComId(rs.getLong("ENDCOMPANYID"))
                        .endDeptName(rs.getString("ENDDEPARTMENTNAME"))
                        .endComName(rs.getString("ENDCOMPANYNAME"))
                        .distinctEntityCount(rs.getInt("DISTINCTCOUNT"))
                        .build());
    }

    /**
     * Runs the unpaged total query and reads RCOUNT plus the GRANDTOTAL* columns. queryForObject
     * throws when it gets no row or more than one, so the grand-total wrapper must reduce
     * everything to exactly one row. The in-department, in-site and inter-site totals are read as
     * doubles; the other counts are read as longs.
     */
    @Override
    public CountsOfInternalCallReports getTotal(CallListReportRequest reportInput) {
        StringBuilder query = reportTotalBuilder(reportInput);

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

    /**
     * Assembles the list query by following the SQL nesting inward and back out, so no fragment
     * can be moved without breaking parenthesis or clause order. For example, start 20 and length
     * 10 give DENSERANK BETWEEN 21 AND 30, the third page of ten ranks. Several rows can share one
     * dense rank, so a page may hold more than length rows. A null start or length throws on
     * intValue.
     */
    private StringBuilder reportBuilder(CallListReportRequest reportInput) {
        // The internal filter text is appended directly after INTERNAL_CORE with no separator
        // between them.
        CallReportWhereClauses whereClauses = FilterSelector.createWhereClause(reportInput);
        StringBuilder query = new StringBuilder();

        // STARTERNAME is passed to the order helper here and to setDenseRankOrderAndSort below, so
        // the ranking and the final ordering are driven by the same request settings.
        String order = setOrderAndSort(reportInput.getOrderColumnIndex(), reportInput.getOrderSortKeyword(),
                "STARTERNAME").toString();

        // Kept as a StringBuilder so its emptiness can pick the connector for
        // addFilterValuesToCount: with no unit filter the count filter opens its own WHERE,
        // otherwise it joins with AND.
        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(reportInput));

        // The row count goes right after DECLARE_START and ends with a semicolon, so it forms a
        // separate statement before the select; a null row falls back to 5. The detail layer is
        // keyed by names (STARTERNAME, ENDNAME) and the total layer by ids (STARTERUSERID,
        // ENDDEPARTMENTID).
        query.append(DECLARE_START)
                .append(Objects.nonNull(reportInput.getRow()) ? reportInput.getRow().intValue() : 5)
                .append(";")
                .append(DETAIL_TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "STARTERNAME")
                        .replace(":rowDetailIdentifier", "ENDNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(reportInput.getOrderColumnIndex(), reportInput.getOrderSortKeyword(),
                        "STARTERNAME"))
                .append(TOTAL_SELECTOR.toString()
                        .replace(":rowIdentifier", "STARTERUSERID")
                        .replace(":rowDetailIdentifier", "ENDDEPARTMENTID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE).append(whereClauses.getInternal())
                .append(closeTotalSelector)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(reportInput, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeDetailTotalSelector)
                .append(" WHERE DENSERANK BETWEEN ").append(reportInput.getStart().intValue() + 1).append(" AND ").append(reportInput.getStart().intValue() + reportInput.getLength().intValue())
                .append(ORDER_BY).append(order);
        // The guard means the long query is formatted only when debug logging is on.
        if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug(String.format("QUERY:: %s", query));
        }

        return query;
    }

    /**
     * Builds the grand-total query from the same inner chain as reportBuilder, wrapped in
     * GRAND_TOTAL_SELECTOR and CLOSE_GRAND_TOTAL. It leaves out the DENSERANK range and the final
     * ORDER BY, so the totals cover every ranked row rather than one page, and start and length
     * are never read. A change to either builder's inner chain must be repeated in the other, or
     * the totals will stop matching the list.
     */
    private StringBuilder reportTotalBuilder(CallListReportRequest reportInput) {
        CallReportWhereClauses whereClauses = FilterSelector.createWhereClause(reportInput);
        StringBuilder query = new StringBuilder();

        StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(reportInput));

        // The dense-rank ordering is still appended so that the ranked inner text matches the list
        // query exactly, even though no page is cut here.
        query.append(DECLARE_START).
                append(Objects.nonNull(reportInput.getRow()) ? reportInput.getRow().intValue() : 5)
                .append(";")
                .append(GRAND_TOTAL_SELECTOR)
                .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERNAME").replace(":rowDetailIdentifier", "ENDNAME"))
                .append(topOrgSelector)
                .append(DISTINCT_AND_RANK_OVER)
                .append(ORDER_BY)
                .append(setDenseRankOrderAndSort(reportInput.getOrderColumnIndex(), reportInput.getOrderSortKeyword(),
                        "STARTERNAME"))
                .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERUSERID").replace(":rowDetailIdentifier", "ENDDEPARTMENTID"))
                .append(orgSelector)
                .append(mainDetailRowSelector)
                .append(INTERNAL_CORE).append(whereClauses.getInternal())
                .append(closeTotalSelector)
                .append(rowDetailCountFilter)
                .append(addFilterValuesToCount(reportInput, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
                .append(closeDetailTotalSelector)
                .append(CLOSE_GRAND_TOTAL);
        // Same debug guard as the list builder, with a different label so the two queries can be
        // told apart in the log.
        if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug(String.format("COUNT QUERY:: %s", query));
        }

        return query;
    }

    /**
     * The only place jdbcTemplate is assigned, so both query methods depend on receiving it here.
     */
    public InternalCallerPersonDepartmentRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
