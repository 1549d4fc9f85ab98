/*
 * Returns department totals for the dashboard as the top five departments by the requested sort
 * column plus one 'other' row for the rest. queryStart and queryStart2 hold the ranking and
 * folding layers, and outgoingQuery and incomingQuery hold the per-direction aggregates joined to
 * Department. innerGroupBy ends each inner grouping and closes the three derived tables, after
 * which groupBy merges the folded rows. The filter text from CallListFilterSelectorNuxt sits
 * between each join and its GROUP BY. ALL sums both directions per department before ranking, and
 * any other direction returns an empty list without querying.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDepartmentReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/** Report and charts repository departments
 * <p>
 * This repository is responsible for returning the summary data for the departments on the dashboard
 * 
 */
@Repository
public class DepartmentReportNuxtRepository implements IDepartmentReportNuxtRepository, LoggerSupport {

	public static final int ALL = 0;
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;
	
	private JdbcTemplate jdbcTemplate;
	/**
	 * These fragments are copied into a new builder per call and are never altered, so they can be
	 * shared by every call on this bean.
	 */
	private final StringBuilder select = new StringBuilder (" SELECT ");
	private final StringBuilder union = new StringBuilder (" UNION ALL ");
	private final StringBuilder orderBy = new StringBuilder (" ORDER BY ");
	/**
	 * Ranks 1 to 5 keep their id, name and rank, and later ranks become id -1, name 'other' and
	 * rowno 6, so the outer GROUP BY sums them into one row; nine departments give five named rows
	 * and an 'other' row with the totals of ranks 6 to 9.
	 */
	private final StringBuilder queryStart = new StringBuilder ("SELECT departmentid, "
			+ "departmentname, rowno, SUM(cost) cost, SUM(callleg) callleg, "
			+ "SUM(duration) duration, "
			+ "SUM(callCount) callcount "
			+ "FROM ( SELECT CASE WHEN ROWNO <= 5 THEN departmentid "
			+ "ELSE -1 END departmentid , "
			+ "CASE WHEN ROWNO <= 5 THEN departmentname ELSE 'other' "
			+ "END departmentname , CASE WHEN ROWNO <= 5 THEN ROWNO "
			+ "ELSE 6 END rowno ,"
			+ " cost , callleg , duration , callcount "
			+ "FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
	private final StringBuilder queryStart2 = new StringBuilder (" DESC) rowno FROM (");
	/**
	 * Here callcount counts the rows with COMPANY1ST equal to 1 whatever the request's unit type,
	 * and the join drops calls whose DEPARTMENTID has no Department row.
	 */
	private final StringBuilder outgoingQuery = new StringBuilder ("SELECT d.DEPARTMENTID AS departmentid,"
			+ " d.DEPARTMENTNAME AS departmentname, SUM(oc.COST) AS cost, COUNT(*) AS callleg, "
			+ "SUM(oc.DURATION) AS duration, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount "
			+ "FROM Outgoingcalls oc WITH (NOLOCK) "
			+ "JOIN Department d ON d.DEPARTMENTID = oc.DEPARTMENTID ");
	private final StringBuilder incomingQuery = new StringBuilder ("SELECT d.DEPARTMENTID AS departmentid,"
			+ " d.DEPARTMENTNAME AS departmentname, SUM(ic.COST) AS cost, COUNT(*) AS callleg, "
			+ "SUM(ic.DURATION) AS duration, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount "
			+ "FROM Incomingcalls ic WITH (NOLOCK) "
			+ "JOIN Department d ON d.DEPARTMENTID = ic.DEPARTMENTID ");
	/**
	 * This fragment completes the inner GROUP BY list and closes derived tables A, B and C, so it
	 * must directly follow a GROUP BY prefix ending in a comma.
	 */
	private final StringBuilder innerGroupBy = new StringBuilder (" d.DEPARTMENTNAME, d.DEPARTMENTID) A) B ) C ");
	private final StringBuilder groupBy = new StringBuilder
			(" GROUP BY departmentid, departmentname, rowno  ORDER BY rowno ");

	/**
	 * Only these six names can enter the ORDER BY; the match ignores case and surrounding spaces
	 * and returns the listed spelling.
	 */
	private static final List<String> SORT_COLUMNS = Arrays.asList(
			"departmentid", "departmentname", "cost", "callleg", "duration", "callcount");

	private String sortColumn(final String sortCol) {
		if (sortCol != null) {
			for (String column : SORT_COLUMNS) {
				if (column.equalsIgnoreCase(sortCol.trim())) {
					return column;
				}
			}
		}
		// Null and unmatched names throw IllegalArgumentException before the query is run.
		throw new IllegalArgumentException("Unsupported sort column: " + sortCol);
	}
	
	
	/** Returns summary based on the filter parameters
	 *
	 * @param request A filter object containing all of the parameters used for the filtering of data
	 * @return a List of SummaryDepartmentCallEntity
	 */	
	@Override
	public List<SummaryDepartmentCallEntity> getDepartmentCosts (final CallListReportNuxtRequest request) {

		final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

		final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

		StringBuilder query = new StringBuilder ();

		// Only OUTGOING, INCOMING and ALL build SQL. The filter is appended directly after the join and
		// before the inner GROUP BY.
		switch (request.getDirection()) {
		// The outgoing filter lands between the Department join and the GROUP BY, which groups on
		// both oc.DEPARTMENTID and d.DEPARTMENTID; the join makes these two equal.
		case OUTGOING:
			query.append(queryStart)
			     .append(sortColumn(request.getSortCol()))
			     .append(queryStart2)
			     .append(outgoingQuery)			
				 .append(clauses.getOutgoing())							 
			     .append(" GROUP BY oc.DEPARTMENTID, ").append(innerGroupBy)
				 .append(groupBy);							 

			break;

		case INCOMING:
			query.append(queryStart)
			     .append(sortColumn(request.getSortCol()))
			     .append(queryStart2)
			     .append(incomingQuery)			
				 .append(clauses.getIncoming())							 
			     .append(" GROUP BY ic.DEPARTMENTID, ").append(innerGroupBy)
				 .append(groupBy);							 

			break;

		// Each direction is grouped per department, UNION ALL keeps both rows, and u is joined to
		// Department again and summed, so 3 outgoing legs and 2 incoming legs give callleg 5
		// before ranking.
		case ALL:
			query.append(queryStart)
			     .append(sortColumn(request.getSortCol()))
			     .append(queryStart2)
			     .append("SELECT d.DEPARTMENTID AS departmentid, d.DEPARTMENTNAME AS departmentname, "
			     		+ "SUM(u.cost) AS cost, SUM(u.callleg) AS callleg, SUM(u.duration) AS duration, "
			     		+ "SUM(u.callcount) AS callcount FROM (")
			     .append(outgoingQuery)
				 .append(clauses.getOutgoing())
			     .append(" GROUP BY oc.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID")
			     .append(union)
			     .append(incomingQuery)
				 .append(clauses.getIncoming())
			     .append(" GROUP BY ic.DEPARTMENTID, d.DEPARTMENTNAME, d.DEPARTMENTID) u ")
			     .append("JOIN Department d ON d.DEPARTMENTID = u.departmentid GROUP BY ").append(innerGroupBy)
				 .append(groupBy);

			break;

		default:
			query = new StringBuilder();
			// Unlisted directions return an empty list, so no SQL is logged or run.
			return Collections.emptyList();
		}

		getLogger().debug("QUERY:: " + query.toString());

		// Cost is turned into text with Double.toString, so 12.5 becomes "12.5". NULL sums read as
		// 0, and the 'other' row has departmentId -1.
		return jdbcTemplate.query(query.toString(), new Object[]{}, (rs, rowNum) -> SummaryDepartmentCallEntity.builder()
				.departmentId(rs.getInt("departmentid"))
				.name(rs.getString("departmentname"))
				.cost(Double.toString(rs.getDouble("cost")))
				.callCount(rs.getLong("callcount"))
				.duration(rs.getLong("duration"))
				.legCount(rs.getLong("callleg"))
				.build());

	}
	
	/** 
	 * Constructor. The repository is marked as @Repository and is therefore available as a bean.
	 *
	 * @param jdbcTemplate The JdbcTemplate used to run the report queries.
	 */	
	public DepartmentReportNuxtRepository(final JdbcTemplate jdbcTemplate) {		
		this.jdbcTemplate = jdbcTemplate;
	}
}
