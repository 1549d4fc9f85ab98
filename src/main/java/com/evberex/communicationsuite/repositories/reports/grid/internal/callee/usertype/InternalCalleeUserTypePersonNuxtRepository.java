/*
 * Builds and runs the SQL for an internal-call report in which each row is an end-side user type
 * (ENDNAME comes from ute.TYPENAME) with the starting person (STARTERNAME comes from us.FIRSTNAME)
 * as detail rows. getCallList and getTotal each get their SQL from a private builder and map the
 * result with JdbcTemplate. Each builder joins fragments inherited from
 * InternalCallReportNuxtRepository with this class's own column lists, in the same nested order.
 * The list query then pages by dense rank and sorts, while the total query wraps the same layers
 * in grand-total fragments. The StringBuilder fields are only read, so calls share no changing
 * state.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.callee.usertype;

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
 * Spring repository that overrides the list and total queries of the parent with the
 * callee-user-type and person layout.
 */
@Repository
public class InternalCalleeUserTypePersonNuxtRepository extends
    InternalCallReportNuxtRepository implements LoggerSupport {

  /**
   * Constructor-injected and used to run both generated queries.
   */
  private final JdbcTemplate jdbcTemplate;
  /**
   * Supplies the extra count-filter text that both builders append after the unit min/max filter.
   */
  private final InternalCallReportUtility internalCallReportUtility;

  private final StringBuilder topOrgSelector = new StringBuilder(
      " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERUSERID END STARTERUSERID,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTEREMPLOYEERECORDNUMBER END STARTEREMPLOYEERECORDNUMBER,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERTITLE END STARTERTITLE,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTNAME END STARTERDEPARTMENTNAME,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITENAME END STARTERSITENAME,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END STARTERCOMPANYNAME,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END STARTERDEPARTMENTID,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITEID END STARTERSITEID,"
          + " CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END STARTERCOMPANYID,"
          + " ENDUSERTYPEID, ");

  /**
   * The same starter columns with no CASE masking, listed right after the inner total selector so
   * that the raw values reach the outer layers.
   */
  private final StringBuilder orgSelector = new StringBuilder(
      " STARTERUSERID, STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, ENDUSERTYPEID ");
  /**
   * Opens the innermost subquery; a null or empty type name becomes '-', so ENDNAME is never blank
   * when it is used for grouping and sorting.
   */
  private final StringBuilder mainDetailRowSelector = new StringBuilder(
      " FROM (SELECT us.FIRSTNAME STARTERNAME, "
          + "CASE WHEN ute.TYPENAME IS NULL OR ute.TYPENAME = '' THEN '-' ELSE ute.TYPENAME END ENDNAME, ");

  /**
   * Column list that closes the total layer as alias E; it must name every column the outer layers
   * read, such as ROWNO, RROWNO and DISTINCTCOUNT.
   */
  private final StringBuilder closeTotalSelectorCont = new StringBuilder(" STARTERNAME, STARTERUSERID, "
      + "STARTEREMPLOYEERECORDNUMBER, STARTERTITLE, STARTERDEPARTMENTNAME, STARTERSITENAME, STARTERCOMPANYNAME,"
      + " STARTERDEPARTMENTID, STARTERSITEID, STARTERCOMPANYID, ENDNAME, ENDUSERTYPEID, ROWNO, RROWNO, DISTINCTCOUNT) E ");

  private final StringBuilder closeDetailTotalSelectorCont = new StringBuilder(
      " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE STARTERNAME END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERUSERID END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTEREMPLOYEERECORDNUMBER END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERTITLE END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYNAME END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERCOMPANYID END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITENAME END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERSITEID END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTNAME END, "
          + "CASE WHEN RROWNO = @limit THEN '0' ELSE STARTERDEPARTMENTID END, "
          + "ENDNAME, ENDUSERTYPEID, RROWNO, DISTINCTCOUNT) F ");

  /**
   * Returns one page of rows; each row has its detail figures (DETAIL*) next to the totals of its
   * group (TOTAL*).
   */
  @Override
  public List<InternalCallReportNuxtEntity> getCallList(
      final CallListReportNuxtRequest reportInput) {
    final var query = reportBuilder(reportInput);
    // STARTERUSERID is read into both starterId and starterUserId; on the masked rows it holds
    // '0', so both end up as 0.
    return jdbcTemplate.query(query.toString(),
        (resultSet, i) -> InternalCallReportNuxtEntity.builder()
            .starterName(resultSet.getString("STARTERNAME"))
            .endName(resultSet.getString("ENDNAME"))
            .starterId(resultSet.getLong("STARTERUSERID"))
            .endId(resultSet.getLong("ENDUSERTYPEID"))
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
            .distinctEntityCount(resultSet.getInt("DISTINCTCOUNT"))
            .build()
    );
  }

  /**
   * Returns the grand totals and RCOUNT for the same filters the list uses, so paging and summary
   * figures agree.
   */
  @Override
  public CountsOfInternalCallReports getTotal(
      final CallListReportNuxtRequest reportInput) {
    final var query = reportTotalBuilder(reportInput);
    // queryForObject expects exactly one row; Spring throws if the query returns none or more than
    // one.
    return jdbcTemplate.queryForObject(query.toString(), (resultSet, i) ->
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
            .build()
    );
  }

  /**
   * Output of setOrderAndSort, used in the final ORDER BY.
   */
  private StringBuilder reportBuilder(final CallListReportNuxtRequest request) {
    // The request filters become the internal WHERE text, which goes right after INTERNAL_CORE.
    final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    final StringBuilder query = new StringBuilder();
    // The final ORDER BY text comes from the request sort, with ENDNAME passed as the row
    // identifier.
    final String order = setOrderAndSort(request.getSort(), "ENDNAME").toString();
    // The page number is 1-based, so for example page 3 with 20 per page gives offSet = (3 - 1) *
    // 20 = 40.
    final long offSet = 
        (request.getPage().intValue() - 1) * request.getPerPage().intValue();
    // ReportHelper derives the page size from perPage and the request's top value; this size sets
    // the upper end of the rank window.
    final long count = ReportHelper
        .delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
    // Kept as a builder so that its emptiness can pick the connector for the extra count filters.
    final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    // The value right after DECLARE_START is the request row, or 5 when it is null; the CASE masks
    // compare RROWNO with @limit. Outer detail totals are keyed by names (ENDNAME/STARTERNAME) and
    // inner totals by ids (ENDUSERTYPEID/STARTERUSERID). The later fragments have to keep this
    // order, since each one closes a subquery the previous one opened. With an offSet of 40, the
    // WHERE clause selects DENSERANK from 41 to 40 + count.
    query.append(DECLARE_START)
        .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
        .append(";")
        .append(DETAIL_TOTAL_SELECTOR.toString()
            .replace(":rowIdentifier", "ENDNAME")
            .replace(":rowDetailIdentifier", "STARTERNAME")
        )
        .append(topOrgSelector)
        .append(DISTINCT_AND_RANK_OVER)
        .append(ORDER_BY)
        .append(setDenseRankOrderAndSort(request.getSort(), "ENDNAME"))
        .append(TOTAL_SELECTOR.toString()
            .replace(":rowIdentifier", "ENDUSERTYPEID")
            .replace(":rowDetailIdentifier", "STARTERUSERID")
        )
        .append(orgSelector)
        .append(mainDetailRowSelector)
        .append(INTERNAL_CORE.toString()
            .replace(":sort", setOrderAndSortForUnitDistribution(request.getSort()))
        )
        .append(clauses.getInternal())
        .append(CLOSE_TOTAL_SELECTOR)
        .append(closeTotalSelectorCont)
        .append(rowDetailCountFilter)
        .append(internalCallReportUtility.addFilterValuesToCount(request,
            rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
        .append(CLOSE_DETAIL_TOTAL_SELECTOR)
        .append(closeDetailTotalSelectorCont)
        .append(" WHERE DENSERANK BETWEEN ")
        .append(offSet + 1)
        .append(" AND ")
        .append(offSet + count)
        .append(ORDER_BY)
        .append(order);
    // The guard means the full query is only formatted when debug logging is on.
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("QUERY:: %s", query));
    }
    return query;
  }

  /**
   * Emits the same nested layers as reportBuilder, between GRAND_TOTAL_SELECTOR and
   * CLOSE_GRAND_TOTAL and with no rank window or ORDER BY, so the totals cover every group and not
   * one page. A change to the layers in one builder must be made in the other too.
   */
  private StringBuilder reportTotalBuilder(final CallListReportNuxtRequest request) {
    final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    final StringBuilder query = new StringBuilder();
    // If this filter is empty, the utility's filter text opens with WHERE; if it is not, the text
    // is joined with AND.
    final StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
    query.append(DECLARE_START)
        .append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5)
        .append(";")
        .append(GRAND_TOTAL_SELECTOR)
        .append(DETAIL_TOTAL_SELECTOR.toString()
            .replace(":rowIdentifier", "ENDNAME")
            .replace(":rowDetailIdentifier", "STARTERNAME")
        )
        .append(topOrgSelector)
        .append(DISTINCT_AND_RANK_OVER)
        .append(ORDER_BY)
        .append(setDenseRankOrderAndSort(request.getSort(), "ENDNAME"))
        .append(TOTAL_SELECTOR.toString()
            .replace(":rowIdentifier", "ENDUSERTYPEID")
            .replace(":rowDetailIdentifier", "STARTERUSERID")
        )
        .append(orgSelector)
        .append(mainDetailRowSelector)
        .append(INTERNAL_CORE.toString()
            .replace(":sort", setOrderAndSortForUnitDistribution(request.getSort()))
        )
        .append(clauses.getInternal())
        .append(CLOSE_TOTAL_SELECTOR)
        .append(closeTotalSelectorCont)
        .append(rowDetailCountFilter)
        .append(internalCallReportUtility.addFilterValuesToCount(request,
            rowDetailCountFilter.isEmpty() ? " WHERE " : " AND "))
        .append(CLOSE_DETAIL_TOTAL_SELECTOR)
        .append(closeDetailTotalSelectorCont)
        .append(CLOSE_GRAND_TOTAL);
    // Logged with a label of its own, so that the count query can be told apart from the list
    // query.
    if (getLogger().isDebugEnabled()) {
      getLogger().debug(String.format("COUNT QUERY:: %s", query));
    }
    return query;
  }

  /**
   * Both dependencies are set once here and never reassigned.
   */
  public InternalCalleeUserTypePersonNuxtRepository(final JdbcTemplate jdbcTemplate,
      final InternalCallReportUtility internalCallReportUtility) {
    this.jdbcTemplate = jdbcTemplate;
    this.internalCallReportUtility = internalCallReportUtility;
  }
}
