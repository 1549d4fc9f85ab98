/*
 * Builds and runs SQL for the internal call report that groups calls by starting company and by
 * the end user called, mapping the rows to report entities through JdbcTemplate. Both public
 * methods assemble their query from the same nested fragments: shared constants from the parent
 * repository and the column lists held in this class. getCallList adds dense-rank paging and
 * ordering to return one page of detail rows. getTotal wraps the same nesting in grand-total
 * selectors and returns a single summary row across all groups.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company;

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

@Repository
@AllArgsConstructor
public class InternalCallerCompanyPersonNuxtRepository extends InternalCallReportNuxtRepository implements LoggerSupport {
	private final JdbcTemplate jdbcTemplate;
	private final InternalCallReportUtility internalCallReportUtility;
	// rows ranked at the row limit are collapsed into a single bucket with '0' values
	private final StringBuilder topOrgSelector = new StringBuilder(" STARTERCOMPANYNAME, STARTERCOMPANYID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDUSERID END               ENDUSERID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDEMPLOYEERECORDNUMBER END ENDEMPLOYEERECORDNUMBER, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDTITLE END                ENDTITLE, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END       ENDDEPARTMENTNAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END             ENDSITENAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END          ENDCOMPANYNAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END         ENDDEPARTMENTID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END               ENDSITEID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END            ENDCOMPANYID, ");
	
	// @formatter:off
	private final StringBuilder orgSelector = new StringBuilder(" STARTERCOMPANYNAME, STARTERCOMPANYID, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE, ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID ");
	// @formatter:on
	private final StringBuilder mainDetailRowSelector = new StringBuilder(" FROM (SELECT cs.COMPANYNAME STARTERNAME, ue.FIRSTNAME ENDNAME, ");
	private final StringBuilder closeTotalSelectorCont = new StringBuilder(" STARTERNAME, STARTERCOMPANYNAME, STARTERCOMPANYID, ENDNAME, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE, ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");
	private final StringBuilder closeDetailTotalSelectorCont = new StringBuilder(" STARTERNAME, STARTERCOMPANYNAME, STARTERCOMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE ENDNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDUSERID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDEMPLOYEERECORDNUMBER END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDTITLE END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END, RROWNO, DISTINCTCOUNT) F ");
	
	/**
	 * Each result row becomes one entity. STARTERCOMPANYID fills both starterId and starterComId,
	 * and ENDUSERID fills both endId and endUserId. By JDBC rules, getLong, getDouble and getFloat
	 * return 0 on SQL NULL, and the collapsed bucket's '0' strings read back as 0.
	 */
	@Override
	public List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
		StringBuilder query = reportBuilder(reportInput);
		return jdbcTemplate.query(query.toString(),
				(rs, rowNum) -> InternalCallReportNuxtEntity.builder()
						.starterName(rs.getString("STARTERNAME"))
						.endName(rs.getString("ENDNAME"))
						.starterId(rs.getLong("STARTERCOMPANYID"))
						.endId(rs.getLong("ENDUSERID"))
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
						.starterComId(rs.getLong("STARTERCOMPANYID"))
						.starterComName(rs.getString("STARTERCOMPANYNAME"))
						.endEmployeeRecordNo(rs.getString("ENDEMPLOYEERECORDNUMBER"))
						.endTitle(rs.getString("ENDTITLE"))
						.endUserId(rs.getLong("ENDUSERID"))
						.endDeptId(rs.getLong("ENDDEPARTMENTID"))
						.endSiteId(rs.getLong("ENDSITEID"))
						.endComId(rs.getLong("ENDCOMPANYID"))
						.endDeptName(rs.getString("ENDDEPARTMENTNAME"))
						.endSiteName(rs.getString("ENDSITENAME"))
						.endComName(rs.getString("ENDCOMPANYNAME"))
						.distinctEntityCount(rs.getInt("DISTINCTCOUNT"))
						.build());
	}
	
	/**
	 * Runs the total query built by reportTotalBuilder. Spring's queryForObject needs exactly one
	 * result row and throws a data-access exception on zero or several rows.
	 */
	@Override
	public CountsOfInternalCallReports getTotal(CallListReportNuxtRequest reportInput) {
		StringBuilder query = reportTotalBuilder(reportInput);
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
	 * Fragment order matters: each appended piece opens or closes a nesting level, so a piece
	 * cannot be moved without breaking the SQL.
	 */
	private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		// The final ORDER BY is computed up front from the request sort, with STARTERNAME as the
		// fallback column, and appended last.
		String order = setOrderAndSort(request.getSort(), "STARTERNAME").toString();
		// Zero-based row offset for paging, for example page 3 with 10 per page gives offset 20.
		long offSet = (request.getPage() - 1) * request.getPerPage();
		// Upper bound of the page window, taken from perPage and the requested top value.
		long count = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
		// Min/max filter text, which is also used below to decide whether the next condition needs
		// WHERE or AND.
		StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
		// The row setting, or 5 when the request leaves it null, follows DECLARE_START as its own
		// semicolon-terminated statement ahead of the SELECT. The two selector templates get
		// different placeholders: names for the detail level, ids for the total level. The filter
		// joiner is " WHERE " only when the min/max string is empty, so the count filter never
		// produces two WHERE keywords. The last clause keeps dense ranks offset+1 to offset+count,
		// so offset 20 with count 10 returns ranks 21 through 30.
		query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
				.append(DETAIL_TOTAL_SELECTOR.toString()
				.replace(":rowIdentifier", "STARTERNAME")
						.replace(":rowDetailIdentifier", "ENDNAME"))
				.append(topOrgSelector).append(DISTINCT_AND_RANK_OVER).append(ORDER_BY)
				.append(setDenseRankOrderAndSort(request.getSort(), "STARTERNAME"))
				.append(TOTAL_SELECTOR.toString()
				.replace(":rowIdentifier", "STARTERCOMPANYID")
						.replace(":rowDetailIdentifier", "ENDUSERID"))
				.append(orgSelector).append(mainDetailRowSelector)
				.append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort())))
				.append(clauses.getInternal()).append(CLOSE_TOTAL_SELECTOR).append(closeTotalSelectorCont)
				.append(rowDetailCountFilter).append(internalCallReportUtility.addFilterValuesToCount(request,
				rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(CLOSE_DETAIL_TOTAL_SELECTOR)
				.append(closeDetailTotalSelectorCont).append(" WHERE DENSERANK BETWEEN ").append(offSet + 1).append(" AND ")
				.append(offSet + count).append(ORDER_BY).append(order);
		// The guard avoids formatting the whole query string unless debug logging is on.
		if (getLogger().isDebugEnabled()) getLogger().debug(String.format("QUERY:: %s", query));
		return query;
	}
	
	/**
	 * Builds the same nested query as reportBuilder but without the dense-rank window and final
	 * ORDER BY, so the grand totals cover every group rather than one page. Both builders must
	 * keep the same fragment sequence for the totals to agree with the listed rows.
	 */
	private StringBuilder reportTotalBuilder(CallListReportNuxtRequest request) {
		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		StringBuilder rowDetailCountFilter = new StringBuilder(unitMinMaxWhereString(request));
		// GRAND_TOTAL_SELECTOR opens the outer aggregate right after the declaration, and
		// CLOSE_GRAND_TOTAL closes it where the page filter would otherwise go.
		query.append(DECLARE_START).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append(";")
				.append(GRAND_TOTAL_SELECTOR)
				.append(DETAIL_TOTAL_SELECTOR.toString()
				.replace(":rowIdentifier", "STARTERNAME").replace(
						":rowDetailIdentifier", "ENDNAME"))
				.append(topOrgSelector).append(DISTINCT_AND_RANK_OVER).append(ORDER_BY)
				.append(setDenseRankOrderAndSort(request.getSort(), "STARTERNAME"))
				.append(TOTAL_SELECTOR.toString()
				.replace(":rowIdentifier", "STARTERCOMPANYID")
						.replace(":rowDetailIdentifier", "ENDUSERID"))
				.append(orgSelector).append(mainDetailRowSelector)
				.append(INTERNAL_CORE.toString().replace(":sort", setOrderAndSortForUnitDistribution(request.getSort())))
				.append(clauses.getInternal()).append(CLOSE_TOTAL_SELECTOR).append(closeTotalSelectorCont)
				.append(rowDetailCountFilter).append(internalCallReportUtility.addFilterValuesToCount(request,
				rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")).append(CLOSE_DETAIL_TOTAL_SELECTOR)
				.append(closeDetailTotalSelectorCont).append(CLOSE_GRAND_TOTAL);
		// Logged under a separate prefix from the list query, so the two can be told apart in
		// debug output.
		if (getLogger().isDebugEnabled()) getLogger().debug(String.format("COUNT QUERY:: %s", query));
		return query;
	}
}
