/*
 * Builds and runs raw SQL for the internal-call report grid, broken down by the department that
 * started the call and the person on the other end. getCallList and getTotal each ask a private
 * builder for one query string and map the result rows with a JdbcTemplate lambda. Both builders
 * chain the same fragments in the same order: inherited constants with placeholders filled in,
 * this class's selector fields, the request's WHERE clause and count filters. They differ only in
 * how they wrap that chain: the list adds a dense-rank page window and ORDER BY, while the total
 * adds grand-total wrappers.
 */
package com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department;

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
 * İç görüşme rapor gridinde başlatan departman ve karşı taraftaki kişi kırılımı için repository'dir.
 */

@Repository
public class InternalCallerDepartmentPersonNuxtRepository extends InternalCallReportNuxtRepository
	implements LoggerSupport {

	/**
	 * Runs every query this class builds, with the SQL passed as one literal string and no bind
	 * parameters.
	 */
	private final JdbcTemplate jdbcTemplate;
	/**
	 * Supplies the extra count filter text appended after the min/max unit filter in both
	 * builders.
	 */
	private final InternalCallReportUtility internalCallReportUtility;

	/** TOP SELECTOR - STARTERDEPARTMENTID kolonu için eklenmesi gereken alan **/
	private final StringBuilder topOrgSelector =
		new StringBuilder(
			" STARTERDEPARTMENTNAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERCOMPANYID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDUSERID END ")
			.append(
				"              ENDUSERID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDEMPLOYEERECORDNUMBER END ENDEMPLOYEERECORDNUMBER, ")
			.append("CASE WHEN RROWNO = @limit THEN '0' ELSE ENDTITLE END                ENDTITLE, ")
			.append(
				"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END       ENDDEPARTMENTNAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END             ENDSITENAME, ")
			.append(
				"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END          ENDCOMPANYNAME, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END         ENDDEPARTMENTID, ")
			.append(
				"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END               ENDSITEID, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END            ENDCOMPANYID, ");

	/** TOTAL SELECTOR - STARTERDEPARTMENTID kolonu için eklenmesi gereken alan **/
	private final StringBuilder orgSelector =
		new StringBuilder(
			" STARTERDEPARTMENTNAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERCOMPANYID, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ENDTITLE, ")
			.append("ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID ");

	/** DETAIL SELECTOR - STARTERDEPARTMENTID kolonu için eklenmesi gereken alan **/
	private final StringBuilder mainDetailRowSelector =
		new StringBuilder(" FROM (SELECT ds.DEPARTMENTNAME STARTERNAME, ue.FIRSTNAME ENDNAME, ");

	/** CLOSE TOTAL SELECTOR CONT - STARTERDEPARTMENTID kolonu için eklenmesi gereken alan **/
	private final StringBuilder closeTotalSelectorCont =
		new StringBuilder(
			" STARTERNAME, STARTERDEPARTMENTNAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERCOMPANYID, ENDNAME, ENDUSERID, ENDEMPLOYEERECORDNUMBER, ")
			.append("ENDTITLE, ENDDEPARTMENTNAME, ENDSITENAME, ENDCOMPANYNAME, ENDDEPARTMENTID, ENDSITEID, ENDCOMPANYID, ROWNO, RROWNO, DISTINCTCOUNT) E ");

	/** CLOSE DETAIL TOTAL SELECTOR CONT - STARTERDEPARTMENTID kolonu için eklenmesi gereken alan **/
	private final StringBuilder closeDetailTotalSelectorCont =
		new StringBuilder(
			" STARTERNAME, STARTERDEPARTMENTNAME, STARTERCOMPANYNAME, STARTERDEPARTMENTID, STARTERCOMPANYID, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE ")
			.append(
				"ENDNAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDUSERID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDEMPLOYEERECORDNUMBER END, ")
			.append("CASE WHEN RROWNO = @limit THEN '0' ELSE ENDTITLE END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTNAME END, ")
			.append(
				"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITENAME END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYNAME END, ")
			.append(
				"CASE WHEN RROWNO = @limit THEN '0' ELSE ENDDEPARTMENTID END, CASE WHEN RROWNO = @limit THEN '0' ELSE ENDSITEID END, ")
			.append("CASE WHEN RROWNO = @limit THEN '0' ELSE ENDCOMPANYID END, RROWNO, DISTINCTCOUNT) F ");


	/**
	 * Departman-kişi kırılımındaki iç görüşme satırlarını döndürür.
	 *
	 * @param reportInput server request'inden gelen filter/pagination/sort bilgisi
	 * @return DB sorgusu sonucundan oluşturulan {@code Entity} listesini döndürür
	 */
	@Override
	public List<InternalCallReportNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
		// The query comes back as a StringBuilder; it is turned into a String only when handed to
		// JdbcTemplate.
		StringBuilder query = reportBuilder(reportInput);

		// Maps every result row to one entity. STARTERDEPARTMENTID feeds both starterId and
		// starterDeptId, and ENDUSERID feeds both endId and endUserId, so those pairs always
		// match. Per JDBC, getLong, getDouble and getFloat give 0 for SQL NULL, so missing numbers
		// show up as zero and not null.
		return jdbcTemplate.query(query.toString(),
			(rs, rowNum) ->
				InternalCallReportNuxtEntity.builder()
					.starterName(rs.getString("STARTERNAME"))
					.endName(rs.getString("ENDNAME"))
					.starterId(rs.getLong("STARTERDEPARTMENTID"))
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
					.starterDeptId(rs.getLong("STARTERDEPARTMENTID"))
					.starterComId(rs.getLong("STARTERCOMPANYID"))
					.starterDeptName(rs.getString("STARTERDEPARTMENTNAME"))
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
					.build()
		);
	}

	/**
	 * Rapordaki genel toplamları döndürür.
	 *
	 * @param reportInput server request'inden gelen filter/pagination/sort bilgisi
	 * @return DB sorgusu sonucundan oluşturulan {@code Entity} objesini döndürür
	 */
	@Override
	public CountsOfInternalCallReports getTotal(CallListReportNuxtRequest reportInput) {
		// Uses the same inner SELECT chain as the list query, so the totals are taken over the
		// same filtered rows the grid pages through.
		StringBuilder query = reportTotalBuilder(reportInput);

		// queryForObject expects exactly one row. The grand-total query must return one aggregate
		// row, or Spring throws an IncorrectResultSizeDataAccessException.
		return jdbcTemplate.queryForObject(query.toString(),
			(rs, rowNum) ->
				CountsOfInternalCallReports.builder()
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
					.build()
		);
	}

	/**
	 * Builds the paged list query. Any fragment added or reordered here must also change in
	 * reportTotalBuilder, because the totals must describe the same row set.
	 */
	private StringBuilder reportBuilder(CallListReportNuxtRequest reportInput) {
		// The internal WHERE clause comes from the request filters and is placed right after
		// INTERNAL_CORE.
		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(reportInput);
		StringBuilder query = new StringBuilder();

		// The final ORDER BY text is resolved once, with STARTERNAME as the row column, and
		// appended at the very end.
		final String order = this.setOrderAndSort(reportInput.getSort(), "STARTERNAME").toString();
		// Turns the one-based page number into a rank offset. For example, page 3 with perPage 10
		// gives (3-1)*10 = 20, and page 1 gives 0. The product is computed in int before being
		// widened to long.
		final long offSet = (reportInput.getPage().intValue() - 1) * reportInput.getPerPage().intValue();
		// Sets how many dense ranks one page shows, based on perPage and the request's top value.
		// It forms the upper bound of the rank window.
		final long count = ReportHelper.delegateSizeOfReports((long) reportInput.getPerPage().intValue(), reportInput.getTop());

		// Holds the min/max unit filter; whether it is empty decides how the next filter is
		// joined.
		StringBuilder rowDetailCountFilter = new StringBuilder(super.unitMinMaxWhereString(reportInput));

		// The row count written after DECLARE_START defaults to 5 when the request has none. The
		// outer selectors fill ":rowIdentifier" with STARTERNAME and ":rowDetailIdentifier" with
		// ENDNAME, while TOTAL_SELECTOR fills them with STARTERDEPARTMENTID and ENDUSERID. On rows
		// where RROWNO equals @limit, topOrgSelector and closeDetailTotalSelectorCont swap the
		// end-person columns for '0' and ENDNAME for 'DIGER'. The count filter starts with " WHERE
		// " when the min/max filter is empty and " AND " otherwise, so the two never form a broken
		// clause. The dense-rank window shows ranks offSet+1 through offSet+count; with offset 20
		// and count 10, that is ranks 21 to 30.
		query
			.append(DECLARE_START)
			.append((Objects.nonNull(reportInput.getRow())) ? reportInput.getRow().intValue() : 5)   // Veri setine istediğimiz kadar satır geliyor.
			.append(";").append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERNAME").replace(":rowDetailIdentifier", "ENDNAME"))
			.append(this.topOrgSelector)
			.append(DISTINCT_AND_RANK_OVER)
			.append(ORDER_BY)
			.append(this.setDenseRankOrderAndSort(reportInput.getSort(), "STARTERNAME"))
			.append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERDEPARTMENTID").replace(":rowDetailIdentifier", "ENDUSERID"))
			.append(this.orgSelector)
			.append(this.mainDetailRowSelector)
			.append(INTERNAL_CORE.toString().replace(":sort", this.setOrderAndSortForUnitDistribution(reportInput.getSort())))
			.append(clauses.getInternal())
			.append(CLOSE_TOTAL_SELECTOR)
			.append(this.closeTotalSelectorCont)
			.append(rowDetailCountFilter)
			.append(internalCallReportUtility.addFilterValuesToCount(reportInput, (rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")))
			.append(CLOSE_DETAIL_TOTAL_SELECTOR)
			.append(this.closeDetailTotalSelectorCont)
			.append(" WHERE DENSERANK BETWEEN ").append(offSet + 1).append(" AND ").append(offSet + count)
			.append(ORDER_BY).append(order);

		// The guard keeps String.format from building a long message when debug logging is off.
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("QUERY:: %s", query));
		}

		// The caller turns the builder into a String. Nothing else keeps or reuses it.
		return query;
	}

	/**
	 * Builds the single-row totals query. Its inner chain matches reportBuilder step for step, but
	 * it has no dense-rank window or ORDER BY, so the totals span every rank, not one page.
	 */
	private StringBuilder reportTotalBuilder(CallListReportNuxtRequest reportInput) {
		// The request filters are rebuilt here in the same way as in reportBuilder, so both
		// queries filter alike.
		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(reportInput);
		// A fresh builder is used on each call, so nothing is shared between requests through this
		// method.
		StringBuilder query = new StringBuilder();

		// It plays the same role as in reportBuilder: its emptiness picks " WHERE " or " AND " for
		// the count filter.
		StringBuilder rowDetailCountFilter = new StringBuilder(super.unitMinMaxWhereString(reportInput));

		// GRAND_TOTAL_SELECTOR comes right after the declared row count and before the detail
		// selector, and CLOSE_GRAND_TOTAL closes the chain. These two wrap the whole paged
		// structure to give the GRAND* columns that getTotal reads. The row count again defaults
		// to 5, and the same 'DIGER' and '0' masking applies inside.
		query
			.append(DECLARE_START)
			.append((Objects.nonNull(reportInput.getRow())) ? reportInput.getRow().intValue() : 5)   // Veri setine istediğimiz kadar satır geliyor.
			.append(";").append(GRAND_TOTAL_SELECTOR)
			.append(DETAIL_TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERNAME").replace(":rowDetailIdentifier", "ENDNAME"))
			.append(this.topOrgSelector)
			.append(DISTINCT_AND_RANK_OVER)
			.append(ORDER_BY)
			.append(this.setDenseRankOrderAndSort(reportInput.getSort(), "STARTERNAME"))
			.append(TOTAL_SELECTOR.toString().replace(":rowIdentifier", "STARTERDEPARTMENTID").replace(":rowDetailIdentifier", "ENDUSERID"))
			.append(this.orgSelector)
			.append(this.mainDetailRowSelector)
			.append(INTERNAL_CORE.toString().replace(":sort", this.setOrderAndSortForUnitDistribution(reportInput.getSort())))
			.append(clauses.getInternal())
			.append(CLOSE_TOTAL_SELECTOR)
			.append(this.closeTotalSelectorCont)
			.append(rowDetailCountFilter)
			.append(internalCallReportUtility.addFilterValuesToCount(reportInput, (rowDetailCountFilter.isEmpty() ? " WHERE " : " AND ")))
			.append(CLOSE_DETAIL_TOTAL_SELECTOR)
			.append(this.closeDetailTotalSelectorCont)
			.append(CLOSE_GRAND_TOTAL);

		// Debug output is labelled "COUNT QUERY" so it can be told apart from the list query in
		// the logs.
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("COUNT QUERY:: %s", query));
		}

		// The string is used only by getTotal's single-row mapping.
		return query;
	}

	public InternalCallerDepartmentPersonNuxtRepository(final JdbcTemplate jdbcTemplate,
		final InternalCallReportUtility internalCallReportUtility) {
		// Assigned once here; the final fields are never changed afterwards.
		this.jdbcTemplate = jdbcTemplate;
		// No other setup is done; the selector fields are built at field initialisation before
		// this body runs.
		this.internalCallReportUtility = internalCallReportUtility;
	}
}
