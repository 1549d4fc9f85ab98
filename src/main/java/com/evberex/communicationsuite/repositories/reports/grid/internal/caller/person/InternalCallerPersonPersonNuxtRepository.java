/*
 * Builds and runs the SQL for an internal call report that pairs each calling person with each
 * person they called, returning one page of detail rows and, separately, one grand-total row. Both
 * query builders assemble the same nested statement from inherited constants, this class's
 * selector fragments and the request's filter clauses. Any change to that inner part must be made
 * in both builders, or page rows and totals drift apart. The list query adds a dense-rank page
 * window and ordering, while the total query wraps the statement in the grand-total selector. Rows
 * are read by column name, so aliases in the fragments must match the names used in the mappers.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person;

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
 * Registered as a Spring repository, so one instance and its selector fields are shared by every
 * query it builds; the fields are only read here, and a change to one would reach every later
 * query.
 */
@Repository
public class InternalCallerPersonPersonNuxtRepository extends InternalCallReportNuxtRepository implements LoggerSupport {

  /**
   * Runs the assembled text as-is; no parameters are bound, because every value is concatenated
   * into the SQL string.
   */
  private final JdbcTemplate jdbcTemplate;

  /**
   * Supplies the extra count filter written after the unit min/max filter in both builders.
   */
  private final InternalCallReportUtility internalCallReportUtility;

  // End-side columns collapse to '0' on the overflow row (RROWNO = @limit)
  private final StringBuilder topOrgSelector = new StringBuilder(" STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDUSERID END               ENDUSERID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDEMPLOYEERECORDNUMBER END ENDEMPLOYEERECORDNUMBER, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDTITLE END                ENDTITLE, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END       ENDDEPARTMENTNAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END             ENDSITENAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END          ENDCOMPANYNAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END         ENDDEPARTMENTID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END               ENDSITEID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END            ENDCOMPANYID, ");

  /**
   * Organisation columns for the inner total level, with no overflow substitution; the end columns
   * keep their real values here and are replaced only in the outer selectors.
   */
  private final StringBuilder orgSelector = new StringBuilder(" STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE, ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID ");

  /**
   * Opens the derived table whose first two columns are the starter and end users' first names;
   * the us and ue aliases must be defined by the core query appended after it.
   */
  private final StringBuilder
      mainDetailRowSelector =
      new StringBuilder(" FROM (SELECT us.FIRSTNAME STARTERNAME, ue.FIRSTNAME ENDNAME, ");

  private final StringBuilder closeTotalSelectorContinue = new StringBuilder(" STARTERNAME, STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, ENDNAME, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE, ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");

  private final StringBuilder closeDetailTotalSelectorContinue = new StringBuilder(" STARTERNAME, STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE ENDNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDUSERID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDEMPLOYEERECORDNUMBER END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDTITLE END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END, RROWNO, DISTINCTCOUNT) F ");

  @Override
  public List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
    final StringBuilder query = reportBuilder(reportInput);
    // starterId and starterUserId both come from STARTERUSERID, and endId and endUserId from
    // ENDUSERID; JDBC getLong, getInt and getDouble return 0 for SQL NULL, so missing numbers
    // arrive as zero, not null.
    return jdbcTemplate.query(query.toString(), (rs, rowNum) -> InternalCallReportNuxtEntity.builder().starterName(rs.getString("STARTERNAME")).endName(rs.getString("ENDNAME"))
        .starterId(rs.getLong("STARTERUSERID")).endId(rs.getLong("ENDUSERID")).legCount(rs.getLong("DETAILLEG")).duration(rs.getLong("DETAILDURATION"))
        .answeredCount(rs.getLong("DETAILANSWERED")).faultCount(rs.getLong("DETAILFAULT")).busyCount(rs.getLong("DETAILBUSY")).missedCount(rs.getLong("DETAILMISSED"))
        .unansweredCount(rs.getLong("DETAILUNANSWERED")).avgDuration(rs.getDouble("DETAILAVGDURATION")).avgResponseDuration(rs.getDouble("DETAILAVGRESPONSEDURATION"))
        .avgRingDuration(rs.getDouble("DETAILAVGRINGDURATION")).answeredRatio(rs.getFloat("DETAILANSWEREDRATIO")).faultRatio(rs.getFloat("DETAILFAULTRATIO"))
        .busyRatio(rs.getFloat("DETAILBUSYRATIO")).missedRatio(rs.getFloat("DETAILMISSEDRATIO")).unansweredRatio(rs.getFloat("DETAILUNANSWEREDRATIO"))
        .totalLegCount(rs.getLong("TOTALLEG")).totalDuration(rs.getLong("TOTALDURATION")).totalAnsweredCount(rs.getLong("TOTALANSWERED")).totalFaultCount(rs.getLong("TOTALFAULT"))
        .totalBusyCount(rs.getLong("TOTALBUSY")).totalMissedCount(rs.getLong("TOTALMISSED")).totalUnansweredCount(rs.getLong("TOTALUNANSWERED"))
        .totalAvgDuration(rs.getDouble("TOTALAVGDURATION")).totalAvgResponseDuration(rs.getDouble("TOTALAVGRESPONSEDURATION")).totalAvgRingDuration(rs.getDouble("TOTALAVGRINGDURATION"))
        .totalAnsweredRatio(rs.getFloat("TOTALANSWEREDRATIO")).totalFaultRatio(rs.getFloat("TOTALFAULTRATIO")).totalBusyRatio(rs.getFloat("TOTALBUSYRATIO"))
        .totalMissedRatio(rs.getFloat("TOTALMISSEDRATIO")).totalUnansweredRatio(rs.getFloat("TOTALUNANSWEREDRATIO"))
        .starterEmployeeRecordNo(rs.getString("STARTEREMPLOYEERECORDNUMBER")).starterTitle(rs.getString("STARTERTITLE")).starterUserId(rs.getLong("STARTERUSERID")).starterDeptId(rs.getLong("STARTERDEPARTMENTID"))
        .starterSiteId(rs.getLong("STARTERSITEID")).starterComId(rs.getLong("STARTERCOMPANYID")).starterDeptName(rs.getString("STARTERDEPARTMENTNAME")).starterSiteName(rs.getString("STARTERSITENAME"))
        .starterComName(rs.getString("STARTERCOMPANYNAME")).endEmployeeRecordNo(rs.getString("ENDEMPLOYEERECORDNUMBER")).endTitle(rs.getString("ENDTITLE")).endUserId(rs.getLong("ENDUSERID"))
        .endDeptId(rs.getLong("ENDDEPARTMENTID")).endSiteId(rs.getLong("ENDSITEID")).endComId(rs.getLong("ENDCOMPANYID")).endDeptName(rs.getString("ENDDEPARTMENTNAME")).endSiteName(rs.getString("ENDSITENAME"))
        .endComName(rs.getString("ENDCOMPANYNAME")).distinctEntityCount(rs.getInt("DISTINCTCOUNT")).build());
  }

  @Override
  public CountsOfInternalCallReports getTotal(CallListReportNuxtRequest reportInput) {
    final StringBuilder query = reportTotalBuilder(reportInput);
    // queryForObject requires exactly one row; if the grand-total query returns none or several,
    // JdbcTemplate throws instead of returning null.
    return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfInternalCallReports.builder().rCount(rs.getLong("RCOUNT")).totalLegCount(rs.getLong("GRANDTOTALLEG"))
        .totalDuration(rs.getLong("GRANDTOTALDURATION")).totalAnsweredCount(rs.getLong("GRANDTOTALANSWERED")).totalFaultCount(rs.getLong("GRANDTOTALFAULT"))
        .totalBusyCount(rs.getLong("GRANDTOTALBUSY")).totalMissedCount(rs.getLong("GRANDTOTALMISSED")).totalUnansweredCount(rs.getLong("GRANDTOTALUNANSWERED"))
        .totalInDepartmentCall(rs.getDouble("GRANDTOTALINDEPARTMENTCALL")).totalInSiteCall(rs.getDouble("GRANDTOTALINSITECALL")).totalInterSiteCall(rs.getDouble("GRANDTOTALINTERSITECALL"))
        .totalShortDurationCount(rs.getLong("GRANDTOTALSHORTDURATION")).totalAvgDuration(rs.getDouble("GRANDTOTALAVGDURATION"))
        .totalAvgResponseDuration(rs.getDouble("GRANDTOTALAVGRESPONSEDURATION")).totalAvgRingDuration(rs.getDouble("GRANDTOTALAVGRINGDURATION"))
        .totalAnsweredRatio(rs.getFloat("GRANDTOTALANSWEREDRATIO")).totalFaultRatio(rs.getFloat("GRANDTOTALFAULTRATIO")).totalBusyRatio(rs.getFloat("GRANDTOTALBUSYRATIO"))
        .totalMissedRatio(rs.getFloat("GRANDTOTALMISSEDRATIO")).totalShortDurationRatio(rs.getFloat("GRANDTOTALSHORTDURATIONRATIO"))
        .totalUnansweredRatio(rs.getFloat("GRANDTOTALUNANSWEREDRATIO")).build());
  }

  private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
    // Only the internal clause of the result is used, appended right after the core query.
    final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    final StringBuilder query = new StringBuilder();
    // STARTERNAME is passed as the column argument for the final ORDER BY text.
    final String order = setOrderAndSort(request.getSort(), "STARTERNAME").toString();
    // Pages are 1-based: page 3 with 20 per page gives offSet 40, so the rank window starts at 41.
    final long offSet = (request.getPage() - 1) * request.getPerPage();
    // Window length depends on both perPage and top; if it came back as 20, the window for page 3
    // would be ranks 41 to 60.
    final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
    // May be empty, and its emptiness decides which connector the next filter gets.
    StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    // The row value after DECLARE_START defaults to 5 when the request has none. The
    // :rowIdentifier placeholders are filled with names in the detail selector and with user ids
    // in the total selector. addFilterValuesToCount gets " WHERE " when the min/max filter is
    // empty and " AND " otherwise, so it can either open or extend the condition list.
    query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";")
        .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERNAME").replace(":rowDetailIdentifier", "ENDNAME")).append(topOrgSelector).append(DISTINCT_AND_RANK_OVER)
        .append(ORDER_BY).append(setDenseRankOrderAndSort(request.getSort(), "STARTERNAME"))
        .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERUSERID").replace(":rowDetailIdentifier", "ENDUSERID")).append(orgSelector).append(mainDetailRowSelector)
        .append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort()))).append(clauses.getInternal()).append(CLOSE_TOTAL_SELECTOR)
        .append(closeTotalSelectorContinue).append(rowDetailCountFilter)
        .append(internalCallReportUtility.addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(CLOSE_DETAIL_TOTAL_SELECTOR).append(closeDetailTotalSelectorContinue)
        .append(" WHERE DENSERANK BETWEEN ").append(offSet + 1).append(" AND ").append(offSet + count).append(ORDER_BY).append(order);
    // The full SQL is formatted and logged only when debug is enabled.
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("QUERY:: %s", query));
    }
    return query;
  }


  /**
   * Builds the count query from the same inner statement and default row value as reportBuilder,
   * but with no dense-rank window or ORDER BY, wrapped between GRAND_TOTAL_SELECTOR and
   * CLOSE_GRAND_TOTAL so it covers all pages.
   */
  private StringBuilder reportTotalBuilder(CallListReportNuxtRequest request) {
    final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    final StringBuilder query = new StringBuilder();
    StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append(";").append(GRAND_TOTAL_SELECTOR)
        .append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERNAME").replace(":rowDetailIdentifier", "ENDNAME")).append(topOrgSelector).append(DISTINCT_AND_RANK_OVER)
        .append(ORDER_BY).append(setDenseRankOrderAndSort(request.getSort(), "STARTERNAME"))
        .append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERUSERID").replace(":rowDetailIdentifier", "ENDUSERID")).append(orgSelector).append(mainDetailRowSelector)
        .append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort()))).append(clauses.getInternal()).append(CLOSE_TOTAL_SELECTOR)
        .append(closeTotalSelectorContinue).append(rowDetailCountFilter)
        .append(internalCallReportUtility.addFilterValuesToCount(request, rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(CLOSE_DETAIL_TOTAL_SELECTOR).append(closeDetailTotalSelectorContinue)
        .append(CLOSE_GRAND_TOTAL);
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("COUNT QUERY:: %s", query));
    }
    return query;
  }

  /**
   * Spring injects both dependencies through this single constructor.
   */
  public InternalCallerPersonPersonNuxtRepository(final JdbcTemplate jdbcTemplate, final InternalCallReportUtility internalCallReportUtility) {
    this.jdbcTemplate = jdbcTemplate;
    this.internalCallReportUtility = internalCallReportUtility;
  }

}
