/*
 * Builds and runs a SQL report that totals call cost, count or duration per call type value for
 * one call direction and returns the rows in rank order. getGlobalDirectionCosts chooses the
 * aggregate from the order key and nests the per-type query from generateTableQuery inside the
 * shared top-five ranking fragments. It maps each row into a DirectionCost with only the matching
 * metric set. At most five types keep their own row, and any others are merged into one remainder
 * row with direction -1.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.commons;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons.IDirectionCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DirectionCostReportRepository implements IDirectionCostReportRepository, LoggerSupport {
	public  static final int ALL = 0;
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;

	private JdbcTemplate jdbcTemplate;

	private final StringBuilder select = new StringBuilder(" SELECT ");
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
	private final StringBuilder query1 = new StringBuilder(
			"SELECT direction, rowno,");
	private final StringBuilder callCount = new StringBuilder( "SUM(count) count ");
	private final StringBuilder duration = new StringBuilder( "SUM(duration) duration ");
	private final StringBuilder cost = new StringBuilder( "SUM(cost) cost ");
	/**
	 * Ranks above 5 become direction -1 and rank 6, and query5 groups by direction and rank, so
	 * they collapse into one summed row. Ranks 1 to 5 are unique, so their outer SUM just returns
	 * their own value.
	 */
	private final StringBuilder query2 = new StringBuilder(
			"FROM ( SELECT CASE WHEN ROWNO <= 5 THEN direction ELSE -1 END direction , CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");
	private final StringBuilder query3 = new StringBuilder(
			" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
	private final StringBuilder query4 = new StringBuilder(
			" DESC) rowno  FROM ( ");
	private final StringBuilder query5 = new StringBuilder(
			") A) B ) C GROUP BY direction, rowno ORDER BY rowno");

	/**
	 * Groups calls of the single table chosen by direction on CALLDIRTYPE and aliases the
	 * aggregate with the order key so the ranking and the outer SUM can name it. The caller must
	 * append the where clause and GROUP BY.
	 */
	private StringBuilder generateTableQuery(String orderKey, Integer direction) {
		StringBuilder result = new StringBuilder();
		StringBuilder tableShortening = getTableShortening(direction);
		result.append("SELECT ").append(tableShortening).append("CALLDIRTYPE AS direction, ");
		// No default branch; getGlobalDirectionCosts has already rejected every key except cost,
		// count and duration.
		switch(orderKey) {
			case "cost":
				result.append(" SUM(").append(tableShortening).append("COST) AS cost ");
				break;
			case "count":
				result.append(" COUNT(*) AS count");
				break;
			case "duration":
				result.append(" SUM(").append(tableShortening).append("DURATION) AS duration ");
				break;
		}
		result.append(" FROM ");
		switch (direction) {
			case OUTGOING:
				result.append(" Outgoingcalls oc ");
				break;
			case INCOMING:
				result.append(" Incomingcalls ic ");
				break;

		}
		result.append(" WITH (NOLOCK) ");
		return result;
	}

	/**
	 * The prefix must match the alias used in generateTableQuery; the Integer is unboxed for
	 * comparison, so a null direction throws NullPointerException.
	 */
	private StringBuilder getTableShortening(Integer direction) {
		if (direction == OUTGOING) {
			return new StringBuilder("oc.");
		} else if (direction == INCOMING) {
			return new StringBuilder("ic.");
		}
		return new StringBuilder();
	}

	@Override
	public List<DirectionCost> getGlobalDirectionCosts(final CallListReportRequest request, final String orderString) {
		final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder countQuery = new StringBuilder();
		StringBuilder orderType = new StringBuilder();
		// Validation happens here because orderString is later spliced into the SQL as a column
		// name and alias.
		switch (orderString) {
			case "cost":
				orderType.append(cost);
				break;
			case "count":
				orderType.append(callCount);
				break;
			case "duration":
				orderType.append(duration);
				break;
			default:
				throw new IllegalArgumentException("Unsupported order: " + orderString);
		}
		switch (request.getDirection()) {
			case OUTGOING:
				// The filter text is followed directly by GROUP BY on CALLDIRTYPE, the only
				// non-aggregated column of the inner SELECT.
				countQuery.append(query1)
						.append(orderType)
						.append(query2)
						.append(orderString).append(query3)
						.append(orderString).append(query4)
						.append(generateTableQuery(orderString, OUTGOING))
						.append(clauses.getOutgoing())
						.append(groupBy)
						.append(getTableShortening(OUTGOING))
						.append("CALLDIRTYPE ")
						.append(query5);
				break;
			case INCOMING:
				countQuery.append(query1)
						.append(orderType)
						.append(query2)
						.append(orderString).append(query3)
						.append(orderString).append(query4)
						.append(generateTableQuery(orderString, INCOMING))
						.append(clauses.getIncoming())
						.append(groupBy)
						.append(getTableShortening(INCOMING))
						.append("CALLDIRTYPE ")
						.append(query5);
				break;
			default:
				countQuery = new StringBuilder();
				break;
		}

		getLogger().debug("QUERY:: " + countQuery.toString());

		if(orderString.equals("cost")) {
			// The direction column is read as an int, so the merged remainder row comes back with
			// directionType -1.
			return jdbcTemplate.query(countQuery.toString(), new Object[]{},
					(rs, rowNum) ->
							DirectionCost.builder()
									.directionType(rs.getInt("direction"))
									.cost(rs.getDouble("cost"))
									.build());
		}
		else if(orderString.equals("duration")) {
			return jdbcTemplate.query(countQuery.toString(), new Object[]{},
					(rs, rowNum) ->
							DirectionCost.builder()
									.directionType(rs.getInt("direction"))
									.duration(rs.getLong("duration"))
									.build());
		}
		else {
			return jdbcTemplate.query(countQuery.toString(), new Object[]{},
					(rs, rowNum) ->
							DirectionCost.builder()
									.directionType(rs.getInt("direction"))
									.count(rs.getLong("count"))
									.build());
		}
	}

	public DirectionCostReportRepository(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

}
