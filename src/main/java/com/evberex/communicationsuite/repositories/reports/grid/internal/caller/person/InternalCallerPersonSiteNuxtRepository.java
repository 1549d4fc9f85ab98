/*
 * Builds and runs the SQL behind an internal-call grid that pairs each calling person with the
 * site at the other end of the call, plus a single-row grand total over the same data. Both public
 * methods pass the request to a private builder. The builder joins the parent class's shared SQL
 * fragments with this class's column lists. The text then runs through JdbcTemplate, and columns
 * are mapped by name. The two builders emit the same nested body: the list query adds a dense-rank
 * page window and ORDER BY, while the total query wraps that body in grand-total aggregation.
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

import lombok.RequiredArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@SuppressWarnings("LineLength")
@Repository
@RequiredArgsConstructor
public class InternalCallerPersonSiteNuxtRepository extends InternalCallReportNuxtRepository implements LoggerSupport {

  private final JdbcTemplate jdbcTemplate;
  /**
   * Supplies the extra count filter that both builders append after the row-detail min/max filter.
   */
  private final InternalCallReportUtility internalCallReportUtility;

  private final StringBuilder topOrgSelector = new StringBuilder(
    " STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, "
    + "STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, "
    + "STARTERCOMPANYID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END ENDSITENAME, "
    + "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END    ENDCOMPANYNAME, "
    + "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END   ENDSITEID, "
    + "CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END      ENDCOMPANYID, ");
  /**
   * Same starter and end columns without the CASE rewriting, used at the TOTAL_SELECTOR level,
   * where rows still hold real site values.
   */
  private final StringBuilder orgSelector = new StringBuilder(
    " STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, "
    + "STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, "
    + "STARTERCOMPANYID, ENDSITENAME, ENDCOMPANYNAME, ENDSITEID, ENDCOMPANYID ");
  /**
   * Opens the innermost subquery, taking the caller's first name as STARTERNAME and the end site's
   * name as ENDNAME. The us and se aliases are resolved by the table sources that follow in the
   * query.
   */
  private final StringBuilder mainDetailRowSelector = new StringBuilder(
    " FROM (SELECT us.FIRSTNAME STARTERNAME, se.SITENAME ENDNAME, ");
  /**
   * Closes the total-level subquery as alias E. Its column names must stay in step with what the
   * outer levels read, including ROWNO, RROWNO and DISTINCTCOUNT.
   */
  private final StringBuilder closeTotalSelectorCont = new StringBuilder(
    " STARTERNAME, STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, "
      + "STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, "
      + "STARTERSITEID, STARTERCOMPANYID, ENDNAME, ENDSITENAME, ENDCOMPANYNAME, "
      + "ENDSITEID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");
  private final StringBuilder closeDetailTotalSelectorCont = new StringBuilder(
    " STARTERNAME, STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, "
      +"STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, "
      +"STARTERSITEID, STARTERCOMPANYID, "
      +"CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE ENDNAME END, "
      +"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END, "
      +"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END, "
      +"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END, "
      +"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END, "
      +"RROWNO, DISTINCTCOUNT) F ");

  /**
   * Maps each result row to an entity: DETAIL columns give the per-destination figures and TOTAL
   * columns the caller's totals. STARTERUSERID feeds both starterId and starterUserId, and
   * ENDSITEID feeds both endId and endSiteId. The numeric ResultSet getters turn SQL NULL into 0.
   */
  @Override
  public List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
    final StringBuilder query = reportBuilder(reportInput);
    return jdbcTemplate.query(query.toString(),
      (resultSet, rowNum) ->  InternalCallReportNuxtEntity.builder()
        .starterName(resultSet.getString("STARTERNAME"))
        .endName(resultSet.getString("ENDNAME"))
        .starterId(resultSet.getLong("STARTERUSERID"))
        .endId(resultSet.getLong("ENDSITEID"))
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
        .starterEmployeeRecordNo(resultSet.getString("STARTEREMPLOYEERECORDNUMBER"))
        .starterTitle(resultSet.getString("STARTERTITLE"))
        .starterUserId(resultSet.getLong("STARTERUSERID"))
        .starterDeptId(resultSet.getLong("STARTERDEPARTMENTID"))
        .starterSiteId(resultSet.getLong("STARTERSITEID"))
        .starterComId(resultSet.getLong("STARTERCOMPANYID"))
        .starterDeptName(resultSet.getString("STARTERDEPARTMENTNAME"))
        .starterSiteName(resultSet.getString("STARTERSITENAME"))
        .starterComName(resultSet.getString("STARTERCOMPANYNAME"))
        .endSiteId(resultSet.getLong("ENDSITEID"))
        .endComId(resultSet.getLong("ENDCOMPANYID"))
        .endSiteName(resultSet.getString("ENDSITENAME"))
        .endComName(resultSet.getString("ENDCOMPANYNAME"))
        .distinctEntityCount(resultSet.getInt("DISTINCTCOUNT"))
        .build()
    );
  }

  /**
   * Returns the grand totals and RCOUNT from the single row of the total query. queryForObject
   * throws if the query yields no row or more than one row.
   */
  @Override
  public CountsOfInternalCallReports getTotal(CallListReportNuxtRequest reportInput) {
    final StringBuilder query = reportTotalBuilder(reportInput);
    return jdbcTemplate.queryForObject(query.toString(),
      (resultSet, rowNum) ->
        CountsOfInternalCallReports.builder().rCount(resultSet.getLong("RCOUNT"))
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
          .totalUnansweredRatio(resultSet.getFloat("GRANDTOTALUNANSWEREDRATIO")).build()
    );
  }

  private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
    final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    final StringBuilder query = new StringBuilder();
    // Final ORDER BY text, built from the request's sort with STARTERNAME as the named column.
    final String order = setOrderAndSort(request.getSort(), "STARTERNAME").toString();
    // Pages are 1-based: page 3 with perPage 20 gives offSet 40, so the window starts at rank 41.
    final long offSet = (request.getPage() - 1) * request.getPerPage();
    // Number of ranks per page, chosen by ReportHelper from perPage and top. The window below runs
    // from offSet + 1 to offSet + count, for example ranks 41 to 60 when count is 20.
    final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(),
      request.getTop());
    // Min/max filter for the row-detail level. Whether it is empty decides if the following count
    // filter starts with WHERE or AND, so the two join into one valid condition.
    final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    // @limit is the request's row value, or 5 when that is null, and the CASE rewrites compare
    // RROWNO against it. The placeholder replacement gives the detail level name columns as its
    // row and detail identifiers, and the total level id columns.
    query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
        .append(";")
        .append(DETAIL_TOTAL_SELECTOR.toString()
          .replace(":rowIdentifier","STARTERNAME")
          .replace(":rowDetailIdentifier","ENDNAME"))
      .append(topOrgSelector)
      .append(DISTINCT_AND_RANK_OVER).append(ORDER_BY)
        .append(setDenseRankOrderAndSort(request.getSort(), "STARTERNAME"))
      .append(TOTAL_SELECTOR.toString()
          .replace(":rowIdentifier","STARTERUSERID")
          .replace(":rowDetailIdentifier","ENDSITEID"))
      .append(orgSelector)
      .append(mainDetailRowSelector)
      .append(INTERNAL_CORE.toString().replace(":sort",
        setOrderAndSortForUnitDistribution(request.getSort())))
        .append(clauses.getInternal()).append(CLOSE_TOTAL_SELECTOR)
        .append(closeTotalSelectorCont)
      .append(rowDetailCountFilter)
      .append(
        internalCallReportUtility.addFilterValuesToCount(request,
          rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
      .append(CLOSE_DETAIL_TOTAL_SELECTOR)
      .append(closeDetailTotalSelectorCont)
      .append(" WHERE DENSERANK BETWEEN ")
      .append(offSet + 1).append(" AND ").append(offSet + count)
      .append(ORDER_BY)
      .append(order);
    // Formats the long query text only when debug logging is on.
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("QUERY:: %s", query));
    }
    return query;
  }

  /**
   * Builds the grand-total query from the same body as reportBuilder, wrapped by
   * GRAND_TOTAL_SELECTOR and CLOSE_GRAND_TOTAL. It has no DENSERANK window or ORDER BY, so the
   * totals span every page. A change to the body in one builder needs the same change in the
   * other, or the list and its totals will disagree.
   */
  private StringBuilder reportTotalBuilder(CallListReportNuxtRequest request) {
    final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    final StringBuilder query = new StringBuilder();
    // Same min/max filter as the list query, so both count rows under identical conditions.
    final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    // Uses the same @limit default of 5 as the list query, so the limit row is collapsed the same
    // way in both.
    query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
        .append(";").append(GRAND_TOTAL_SELECTOR)
      .append(
        DETAIL_TOTAL_SELECTOR.toString()
          .replace(":rowIdentifier","STARTERNAME")
          .replace(":rowDetailIdentifier","ENDNAME"))
      .append(topOrgSelector)
      .append(DISTINCT_AND_RANK_OVER).append(ORDER_BY)
      .append(setDenseRankOrderAndSort(request.getSort(), "STARTERNAME"))
      .append(TOTAL_SELECTOR.toString()
          .replace(":rowIdentifier","STARTERUSERID")
          .replace(":rowDetailIdentifier","ENDSITEID"))
      .append(orgSelector)
      .append(mainDetailRowSelector)
      .append(INTERNAL_CORE.toString().replace(":sort",
        setOrderAndSortForUnitDistribution(request.getSort())))
      .append(clauses.getInternal()).append(CLOSE_TOTAL_SELECTOR)
      .append(closeTotalSelectorCont)
      .append(rowDetailCountFilter)
      .append(internalCallReportUtility.addFilterValuesToCount(request,
          rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
      .append(CLOSE_DETAIL_TOTAL_SELECTOR)
      .append(closeDetailTotalSelectorCont)
      .append(CLOSE_GRAND_TOTAL);
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("COUNT QUERY:: %s", query));
    }
    return query;
  }
}
