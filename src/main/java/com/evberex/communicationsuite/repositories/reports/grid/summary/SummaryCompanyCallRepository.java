/*
 * Builds and runs the SQL Server text behind a per-company call summary grid and its totals row.
 * getCallList and getTotal each call a private builder. The builder picks source tables from the
 * request direction, unions per-table aggregates of outgoing, incoming and optionally internal
 * call legs, and regroups them per company. Where-clause SQL comes from
 * FilterSelector.createWhereClause, and the request's value filters become a WHERE on the
 * regrouped result. The ':hidecallcount' marker is then replaced with a literal 0 or 1 before
 * ReportUtility.turnQueryIntoArchive receives the finished text. The constant builders held as
 * fields are only appended into fresh builders and never changed, so one instance can serve
 * concurrent requests.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Also implements LoggerSupport, whose getLogger() is used to log each finished query at debug
 * level.
 */
@Repository
public class SummaryCompanyCallRepository implements ISummaryCompanyCallRepository, LoggerSupport {

	/**
	 * These are the values compared against request.getDirection(). Any other value makes both
	 * builders produce an empty query string.
	 */
	private static final int ALL = 0, OUTGOING = 1, INCOMING = 2;
	
	/**
	 * Both collaborators are set once by the constructor and never reassigned.
	 */
	private JdbcTemplate jdbcTemplate;
	private ReportUtility utility;

	/**
	 * Keyword fragments carry their own surrounding spaces, so they can be appended back to back
	 * without separators.
	 */
	private final StringBuilder select = new StringBuilder(" SELECT ");
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

	/**
	 * The outer aggregate runs over the unioned per-table rows, aliased com. A company found in
	 * several sources becomes one row: LEGCOUNT 3 from outgoing and 2 from incoming give LEGCOUNT
	 * 5. The :hidecallcount test is repeated here so CALLCOUNT stays 0 at this level too.
	 */
	private final StringBuilder queryBegin = new StringBuilder(
			" com.companyname AS companyname, SUM(com.LEGCOUNT) AS LEGCOUNT, SUM(com.duration) AS duration, SUM(com.cost) AS cost, com.companyid AS companyid, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(com.CALLCOUNT) END AS CALLCOUNT FROM (");

	/**
	 * In each per-table inner aggregate, COUNT(*) gives the legs and CALLCOUNT sums COMPANY1ST
	 * cast to int. The LEFT JOIN keeps legs with no matching company; those group under a null
	 * name and id, and getInt reads such a null id as 0.
	 */
	private final StringBuilder incomingBaseQuery = new StringBuilder(
			" co.COMPANYNAME AS companyname, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, co.COMPANYID AS companyid, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.COMPANY1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID");

	private final StringBuilder outgoingBaseQuery = new StringBuilder(
			" co.COMPANYNAME AS companyname, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, co.COMPANYID AS companyid, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.COMPANY1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID");

	/**
	 * Internal legs are credited to the starting company here and to the ending company in
	 * endInternalBaseQuery. They always add 0 to CALLCOUNT and ignore the hide flag.
	 */
	private final StringBuilder starterInternalBaseQuery = new StringBuilder(
			" co.COMPANYNAME AS companyname, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, co.COMPANYID AS companyid, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID");

	private final StringBuilder endInternalBaseQuery = new StringBuilder(
			" co.COMPANYNAME AS companyname, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, co.COMPANYID AS companyid, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID");

	/**
	 * Appended after each source's where clause, so each union member yields one row per company
	 * name and id before the outer regrouping.
	 */
	private final StringBuilder innerGroupBy = new StringBuilder(" GROUP BY co.COMPANYNAME, co.COMPANYID ");

	/**
	 * queryEnd closes the com subquery, queryEnd2 closes the paged select as alias c, and
	 * queryEnd3 opens the final ordering. The column for that ordering comes from setOrderAndSort,
	 * so the order key must name a column of c.
	 */
	private final StringBuilder queryEnd = new StringBuilder(") com GROUP BY com.companyname, com.companyid ");
	private final StringBuilder queryEnd2 = new StringBuilder(" ) c");
	private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY c.");

	// TOTAL COUNT QUERY
	private final StringBuilder countIncoming = new StringBuilder(
			"SELECT ic.COMPANYID AS companyid, COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.COMPANY1ST AS int)) END AS CALLCOUNT FROM Incomingcalls ic WITH (NOLOCK)");

	/**
	 * The per-source count selects group by the company id column alone and join no company table.
	 * Their union is regrouped by id in tmp2, so a company found in several sources counts once.
	 */
	private final StringBuilder countOutgoing = new StringBuilder(
			"SELECT oc.COMPANYID AS companyid, COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( oc.COMPANY1ST AS int)) END AS CALLCOUNT FROM Outgoingcalls oc WITH (NOLOCK)");

	private final StringBuilder countInternalStarter = new StringBuilder(
			"SELECT ints.STARTERCOMPANYID AS companyid, COUNT(*) AS COUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls ints WITH (NOLOCK)");

	private final StringBuilder countInternalEnd = new StringBuilder(
			"SELECT inte.ENDCOMPANYID AS companyid, COUNT(*) AS COUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CAST( 0 AS int)) AS CALLCOUNT FROM Internalcalls inte WITH (NOLOCK)");

	/**
	 * The count query has two levels. tmp2 regroups the unioned rows per companyid, then the outer
	 * select sums them, with rcount being the number of companies left after any value filters.
	 * For example, companies 4 and 9 in outgoing and 4 in incoming give rcount 2.
	 */
	private final StringBuilder countBegin = new StringBuilder(
			"SELECT COUNT(*) AS rcount, SUM(tmp.count) AS LEGCOUNT, SUM(tmp.duration) AS duration, SUM(tmp.cost) AS cost, SUM(tmp.CALLCOUNT)AS CALLCOUNT FROM (SELECT tmp2.companyid, SUM(tmp2.count) AS COUNT, SUM(tmp2.duration) AS duration, SUM(tmp2.cost) AS cost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT FROM ( ");

	/**
	 * countEnd closes the union as tmp2, and countEnd2 ends the per-company grouping as tmp.
	 * addFilterValuesToCount may then append a WHERE on tmp.
	 */
	private final StringBuilder countEnd = new StringBuilder(") tmp2 ");

	private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.companyid) tmp");

	/**
	 * Each result row becomes one company entry. callCount is forced to 0 whenever internal calls
	 * are shown, whatever the query returned. cost is read as text here, while getTotal reads it
	 * as a double.
	 */
	@Override
	public List<SummaryCompanyCallEntity> getCallList(CallListReportRequest reportInput) {
		StringBuilder query = reportDirectionQueryDelegator(reportInput);
		return jdbcTemplate.query(query.toString(), (rs, rowNum) -> SummaryCompanyCallEntity.builder()
				.name(rs.getString("companyname"))
				.legCount(rs.getLong("LEGCOUNT"))
				.callCount(reportInput.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNT"))
				.duration(rs.getLong("duration"))
				.cost(rs.getString("cost"))
				.companyId(rs.getInt("companyid"))
				.build());
	}

	/**
	 * queryForObject needs exactly one row. The outer aggregate has no GROUP BY, so it returns one
	 * row even when no company matches; SUM over no rows then gives nulls, which getLong and
	 * getDouble read as 0.
	 */
	@Override
	public CountsOfReports getTotal(CallListReportRequest reportInput) {
		StringBuilder query = reportCountDirectionQueryDelegator(reportInput);
		return jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> CountsOfReports.builder()
				.callCount(reportInput.isShowInternalCalls() ? 0L : rs.getLong("CALLCOUNT"))
				.duration(rs.getLong("duration")).cost(rs.getDouble("cost")).rCount(rs.getLong("rcount"))
				.legCount(rs.getLong("LEGCOUNT")).build());
	}

	private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {

		// The inner TOP keeps enough rows for the final OFFSET/FETCH to page through. With start
		// 20 and length 10 it is TOP 30, and OFFSET 20 ROWS FETCH NEXT 10 then returns the last
		// ten of them.
		StringBuilder topQuery = new StringBuilder("TOP ").append(request.getLength() + request.getStart());

		// Internal legs join the union only when the request asks for them and
		// ReportHelper.includeInternalForEntry also returns true for this request.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

		CallReportWhereClauses where = FilterSelector.createWhereClause(request);

		// This flag becomes the literal substituted for :hidecallcount, because the text runs
		// through JdbcTemplate without named parameters.
		int isHide = 0;
		if (where.getHideCallCount()) {
			isHide = 1;
		}

		// query with datatable filter
		StringBuilder query = new StringBuilder();
		// Text from getWithData is placed ahead of the first SELECT of the query.
		query.append(where.getWithData());
		// The resulting shape is SELECT * FROM ( SELECT [TOP n] outer aggregate FROM ( union ) com
		// GROUP BY ... [ORDER BY] ) c [WHERE] ORDER BY c.x OFFSET ... FETCH.
		query.append(select).append("* FROM (").append(select); // top of the main query
		// TOP is added only when value filters are null, the same test that guards the inner ORDER
		// BY below. SQL Server rejects ORDER BY inside a derived table without TOP, so the two
		// tests have to change together. With filters, rows are paged only after the WHERE on c.
		if (request.getValueFilters() == null) {
			query.append(topQuery);
		}
		// query with group by for outgoing, incoming and internal
		query.append(queryBegin);

		// ALL unions outgoing and incoming, plus both internal sides when includeInternal holds.
		// OUTGOING adds only the starter side and INCOMING only the end side, so each internal leg
		// is credited to the company that started or ended it.
		switch (request.getDirection()) {
		case ALL:
			// outgoing
			query.append(select);
			query.append(outgoingBaseQuery).append(where.getOutgoing()).append(innerGroupBy);
			// incoming
			query.append(union).append(select);
			query.append(incomingBaseQuery).append(where.getIncoming()).append(innerGroupBy);
			if (includeInternal) {
				// internalStarter
				query.append(union).append(select);
				query.append(starterInternalBaseQuery).append(where.getInternalStarter()).append(innerGroupBy);
				// internalEnd
				query.append(union).append(select);
				query.append(endInternalBaseQuery).append(where.getInternalEnd()).append(innerGroupBy);
			}
			// inner query end
			query.append(queryEnd);
			// The inner ORDER BY uses unqualified aliases of the com aggregate, which
			// setOrderAndSort names to match.
			if (request.getValueFilters() == null) {
				query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(),
						request.getOrderSortKeyword()));
			}
			// end
			query.append(queryEnd2);
			// addFilterValuesToQuery returns an empty builder when there are no filters, so in
			// that case the final ORDER BY follows the c alias directly.
			query.append(addFilterValuesToQuery(request)).append(queryEnd3)
					.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
					.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

			break;
		case OUTGOING:
			// outgoing
			query.append(select);
			query.append(outgoingBaseQuery).append(where.getOutgoing()).append(innerGroupBy);
			if (includeInternal) {
				// internal
				query.append(union).append(select);
				query.append(starterInternalBaseQuery).append(where.getInternalStarter()).append(innerGroupBy);

			}
			// inner query end
			query.append(queryEnd);
			if (request.getValueFilters() == null) {
				query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(),
						request.getOrderSortKeyword()));
			}
			// end
			query.append(queryEnd2);
			query.append(addFilterValuesToQuery(request)).append(queryEnd3)
					.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
					.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

			break;
		case INCOMING:
			// incoming
			query.append(select);
			query.append(incomingBaseQuery).append(where.getIncoming()).append(innerGroupBy);
			if (includeInternal) {
				// internal
				query.append(union).append(select);
				query.append(endInternalBaseQuery).append(where.getInternalEnd()).append(innerGroupBy);

			}
			// inner query end
			query.append(queryEnd);
			if (request.getValueFilters() == null) {
				query.append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(),
						request.getOrderSortKeyword()));
			}
			// end
			query.append(queryEnd2);
			query.append(addFilterValuesToQuery(request)).append(queryEnd3)
					.append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
					.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
			break;
		// An unknown direction yields an empty string, which still goes through the placeholder
		// replacement and turnQueryIntoArchive.
		default:
			query = new StringBuilder();
			break;
		}

		// Replaces every occurrence of :hidecallcount, including any inside the where-clause text,
		// with 0 or 1. With 1, each CASE yields 0 for CALLCOUNT.
		query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
		// Archive conversion runs last, on the finished text, and the builder it returns is what
		// getCallList executes.
		query = utility.turnQueryIntoArchive(query, request);

		// The logged SQL is the final text, after substitution and archive conversion.
		getLogger().debug("QUERY :: " + query.toString());
		return query;
	}

	/**
	 * Builds the single-row totals query for getTotal. It uses the same direction split, where
	 * clauses and internal-leg rule as the list builder, but has no paging.
	 */
	private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {

		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

		CallReportWhereClauses where = FilterSelector.createWhereClause(request);

		StringBuilder countQuery = new StringBuilder();

		int isHide = 0;
		if (where.getHideCallCount()) {
			isHide = 1;
		}

		// Each source groups by the company id column it credits: oc and ic COMPANYID, ints
		// STARTERCOMPANYID, or inte ENDCOMPANYID.
		switch (request.getDirection()) {

		case ALL:
			// For ALL the text is the WITH data, then countBegin, outgoing grouped by
			// oc.COMPANYID, UNION ALL, incoming grouped by ic.COMPANYID, and optionally both
			// internal sides.
			countQuery.append(where.getWithData()).append(countBegin).append(countOutgoing).append(where.getOutgoing())
					.append(groupBy).append("oc.COMPANYID").append(union).append(countIncoming)
					.append(where.getIncoming()).append(groupBy).append("ic.COMPANYID");
			if (includeInternal) {
				countQuery.append(union).append(countInternalStarter).append(where.getInternalStarter()).append(groupBy)
						.append("ints.STARTERCOMPANYID").append(union).append(countInternalEnd)
						.append(where.getInternalEnd()).append(groupBy).append("inte.ENDCOMPANYID");

			}
			// No TOP or ORDER BY is added here, because the totals cover every filtered company
			// rather than one page.
			countQuery.append(countEnd).append(countEnd2).append(addFilterValuesToCount(request));

			break;
		case OUTGOING:
			countQuery.append(where.getWithData()).append(countBegin).append(countOutgoing).append(where.getOutgoing())
					.append(groupBy).append("oc.COMPANYID");
			if (includeInternal) {
				countQuery.append(union).append(countInternalStarter).append(where.getInternalStarter()).append(groupBy)
						.append("ints.STARTERCOMPANYID");

			}
			countQuery.append(countEnd).append(countEnd2).append(addFilterValuesToCount(request));

			break;
		case INCOMING:
			countQuery.append(where.getWithData()).append(countBegin).append(countIncoming).append(where.getIncoming())
					.append(groupBy).append("ic.COMPANYID");
			if (includeInternal) {
				countQuery.append(union).append(countInternalEnd).append(where.getInternalEnd()).append(groupBy)
						.append("inte.ENDCOMPANYID");

			}
			countQuery.append(countEnd).append(countEnd2).append(addFilterValuesToCount(request));

			break;
		default:
			countQuery = new StringBuilder();
			break;
		}

		// Uses the same literal substitution and archive step as the list query, so list and
		// totals handle hiding alike.
		countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide));
		countQuery = utility.turnQueryIntoArchive(countQuery, request);

		getLogger().debug("QUERY:: " + countQuery.toString());

		return countQuery;
	}

	/**
	 * Maps a grid column index to a sort column: 0 is companyname, 1 CALLCOUNT, 2 LEGCOUNT, 3
	 * duration and 4 cost. A null or out-of-range index gives companyname asc.
	 */
	private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
		StringBuilder orderKey = new StringBuilder();
		if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 4) {
			orderKey.append("companyname ").append("asc");
			return orderKey;
		}
		// Only asc or desc, in any letter case, pass this check; anything else, or null, falls
		// back to companyname asc.
		if (Objects.isNull(orderKeyword)
				|| (!orderKeyword.equalsIgnoreCase("asc") && !orderKeyword.equalsIgnoreCase("desc"))) {
			orderKey.append("companyname ").append("asc");
			return orderKey;
		}
		// The keyword is appended exactly as sent, so (3, "DESC") yields "duration DESC".
		switch (rowNo) {
		case 0:
			orderKey.append("companyname ").append(orderKeyword);
			break;
		case 1:
			orderKey.append("CALLCOUNT ").append(orderKeyword);
			break;
		case 2:
			orderKey.append("LEGCOUNT ").append(orderKeyword);
			break;
		case 3:
			orderKey.append("duration ").append(orderKeyword);
			break;
		case 4:
			orderKey.append("cost ").append(orderKeyword);
			break;
		default:
			orderKey.append("companyname ").append("asc");
			break;
		}
		return orderKey;
	}

	/**
	 * Each value filter's id picks a column of c: 1 is CALLCOUNT, 2 LEGCOUNT, 3 duration and 4
	 * cost. A non-blank max gives BETWEEN min AND max, and a blank max gives != min. Each bound
	 * first passes through ReportUtility.setValueFilters with true as the last argument.
	 */
	private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {

		StringBuilder result = new StringBuilder();

		// Null and empty lists both add nothing.
		if (request.getValueFilters() == null || request.getValueFilters().size() == 0) {
			return result;
		}

		result.append(" WHERE ");
		// Conditions are joined with AND, which is added after every entry except the one at the
		// last index. Ids other than 1 to 4 add no condition. For id 2 with a max, then id 4
		// without, the text reads WHERE (c.LEGCOUNT BETWEEN a AND b) AND (c.cost != m), with a, b
		// and m the converted bounds.
		for (int i = 0; i < request.getValueFilters().size(); i++) {
			if (request.getValueFilters().get(i).getId() == 1) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					result.append(" (c.CALLCOUNT BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", true))
							.append(") ");
				} else {
					result.append(" (c.CALLCOUNT != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			} else if (request.getValueFilters().get(i).getId() == 2) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					result.append(" (c.LEGCOUNT BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", true))
							.append(") ");
				} else {
					result.append(" (c.LEGCOUNT != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			} else if (request.getValueFilters().get(i).getId() == 3) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					result.append(" (c.duration BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", true))
							.append(") ");
				} else {
					result.append(" (c.duration != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			} else if (request.getValueFilters().get(i).getId() == 4) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					result.append(" (c.cost BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", true))
							.append(") ");
				} else {
					result.append(" (c.cost != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", true))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			}
		}
		return result;
	}

	/**
	 * Follows the same rules as addFilterValuesToQuery but applies them to tmp in the count query,
	 * and passes false as setValueFilters' last argument.
	 */
	private StringBuilder addFilterValuesToCount(CallListReportRequest request) {

		StringBuilder result = new StringBuilder();

		if (request.getValueFilters() == null || request.getValueFilters().size() == 0) {
			return result;
		}

		result.append(" WHERE ");
		for (int i = 0; i < request.getValueFilters().size(); i++) {
			if (request.getValueFilters().get(i).getId() == 1) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					result.append(" (tmp.CALLCOUNT BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", false))
							.append(") ");
				} else {
					result.append(" (tmp.CALLCOUNT != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			} else if (request.getValueFilters().get(i).getId() == 2) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					// Leg counts are filtered as tmp.COUNT here, because the count query keeps the
					// per-source COUNT alias instead of LEGCOUNT.
					result.append(" (tmp.COUNT BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", false))
							.append(") ");
				} else {
					result.append(" (tmp.COUNT != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			} else if (request.getValueFilters().get(i).getId() == 3) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					result.append(" (tmp.duration BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", false))
							.append(") ");
				} else {
					result.append(" (tmp.duration != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			} else if (request.getValueFilters().get(i).getId() == 4) {
				if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
					result.append(" (tmp.cost BETWEEN ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(" AND ").append(ReportUtility.setValueFilters(
									request.getValueFilters().get(i).getMax(), "report/call/list/company", false))
							.append(") ");
				} else {
					result.append(" (tmp.cost != ").append(ReportUtility
							.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/list/company", false))
							.append(") ");
				}
				if ((request.getValueFilters().size() - 1) > i) {
					result.append(" AND ");
				}
			}
		}
		return result;
	}

	/**
	 * Spring supplies both dependencies through this sole constructor.
	 */
	public SummaryCompanyCallRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility) {
		this.jdbcTemplate = jdbcTemplate;
		this.utility = utility;
	}

}
