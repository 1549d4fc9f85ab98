/*
 * Finds the earliest and the latest call start time that match a call-list report request, across
 * the incoming, outgoing and internal call tables. Both methods build the same SQL from the shared
 * fragment fields. The request's filters become one where clause per table, and the direction
 * picks which tables are unioned. An outer TOP (1) query sorted by date then returns the single
 * extreme value. When nothing matches, the request's own start or end date is returned instead.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The Time distribution utility repository.
 */
@Repository
public class TimeDistributionUtilityRepository implements ITimeDistributionUtilityRepository, LoggerSupport {

	/**
	 * Direction codes compared with getDirection(). Any other value falls to the default branch,
	 * which queries incoming calls.
	 */
	private static final int ALL = 0;
	private static final int OUTGOING = 1;
	private JdbcTemplate jdbcTemplate;
	private DateReportUtility dateReportUtility;

	/**
	 * Fixed SQL fragments that are only read, by being appended into a new builder on every call,
	 * so both methods share them. Each carries its own surrounding spaces so the fragments can be
	 * joined back to back.
	 */
	private final StringBuilder select = new StringBuilder(" SELECT TOP (1) * FROM ( ");
	private final StringBuilder closeSelect = new StringBuilder(" ) A ");
	/**
	 * Each branch selects STARTDATETIME under the alias date, so the union has a single column for
	 * the outer ORDER BY.
	 */
	private final StringBuilder incomingQuery = new StringBuilder(" SELECT ic.STARTDATETIME AS date FROM Incomingcalls ic WITH (NOLOCK) ");
	private final StringBuilder outgoingQuery = new StringBuilder(" SELECT oc.STARTDATETIME AS date FROM Outgoingcalls oc WITH (NOLOCK) ");
	private final StringBuilder internalQuery = new StringBuilder(" SELECT inte.STARTDATETIME AS date FROM Internalcalls inte WITH (NOLOCK) ");
	private final StringBuilder union = new StringBuilder(" UNION ");
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY date ");
	private final StringBuilder asc = new StringBuilder(" ASC ");
	private final StringBuilder desc = new StringBuilder(" DESC ");

	/**
	 * Instantiates a new Time distribution utility repository.
	 *
	 * @param jdbcTemplate       the jdbc template
	 * @param dateReportUtility the date report utility
	 */
	public TimeDistributionUtilityRepository(final JdbcTemplate jdbcTemplate,
	                                         final DateReportUtility dateReportUtility) {
		this.jdbcTemplate = jdbcTemplate;
		this.dateReportUtility = dateReportUtility;

	}

	@Override
	public String getOldestRecordDate(CallListReportRequest callListReportRequest) {

		StringBuilder query = new StringBuilder();
		// Builds the per-table filter clauses from the request, and each one is then passed
		// through getWhereClauseWithoutDate before it is used.
		CallReportWhereClauses where = FilterSelector.createWhereClause(callListReportRequest);

		String incomingWhere = dateReportUtility
				.getWhereClauseWithoutDate(where.getIncoming().toString());
		String outgoingWhere = dateReportUtility
				.getWhereClauseWithoutDate(where.getOutgoing().toString());
		String internalEndWhere = dateReportUtility
				.getWhereClauseWithoutDate(where.getInternalEnd().toString());

		// The getWithData() text goes at the very start of the statement, ahead of the SELECT.
		query.append(where.getWithData());

		// Example: direction 1 with internal calls shown gives SELECT TOP (1) * FROM ( outgoing
		// WHERE ... UNION internal WHERE ... ) A ORDER BY date ASC.
		switch (callListReportRequest.getDirection()) {
			case OUTGOING:
				query.append(select).append(outgoingQuery).append(outgoingWhere);

				if (callListReportRequest.isShowInternalCalls()) {
					query.append(union).append(internalQuery).append(internalEndWhere);
				}

				query.append(closeSelect).append(orderBy).append(asc);

				break;

			case ALL:
				query.append(select).append(incomingQuery).append(incomingWhere)
						.append(union).append(outgoingQuery).append(outgoingWhere);

				if (callListReportRequest.isShowInternalCalls()) {
					query.append(union).append(internalQuery).append(internalEndWhere);
				}

				query.append(closeSelect).append(orderBy).append(asc);

				break;

			default:
				query.append(select).append(incomingQuery).append(incomingWhere);

				if (callListReportRequest.isShowInternalCalls()) {
					query.append(union).append(internalQuery).append(internalEndWhere);
				}

				query.append(closeSelect).append(orderBy).append(asc);

				break;
		}

		getLogger().debug("QUERY:: " + query.toString());
		try {
			// TOP (1) with an ascending sort yields at most one row, the oldest date, which is
			// read back as a String.
			return jdbcTemplate.queryForObject(query.toString(), String.class);
		} catch (EmptyResultDataAccessException e) {
			// When no call matches, queryForObject throws on the empty result, and the request's
			// start date is returned instead.
			return callListReportRequest.getDateStart();
		}

	}

	@Override
	public String getNewestRecordDate(CallListReportRequest callListReportRequest) {

		StringBuilder query = new StringBuilder();
		CallReportWhereClauses where = FilterSelector.createWhereClause(callListReportRequest);

		String incomingWhere = dateReportUtility
				.getWhereClauseWithoutDate(where.getIncoming().toString());
		String outgoingWhere = dateReportUtility
				.getWhereClauseWithoutDate(where.getOutgoing().toString());
		String internalEndWhere = dateReportUtility
				.getWhereClauseWithoutDate(where.getInternalEnd().toString());

		query.append(where.getWithData());

		// Same table choice as getOldestRecordDate, and only the sort direction differs.
		switch (callListReportRequest.getDirection()) {
			case OUTGOING:
				query.append(select).append(outgoingQuery).append(outgoingWhere);

				if (callListReportRequest.isShowInternalCalls()) {
					query.append(union).append(internalQuery).append(internalEndWhere);
				}

				// DESC puts the newest start time first, so TOP (1) picks it.
				query.append(closeSelect).append(orderBy).append(desc);
				break;

			case ALL:
				query.append(select).append(incomingQuery).append(incomingWhere)
						.append(union).append(outgoingQuery).append(outgoingWhere);

				if (callListReportRequest.isShowInternalCalls()) {
					query.append(union).append(internalQuery).append(internalEndWhere);
				}

				query.append(closeSelect).append(orderBy).append(desc);
				break;

			default:
				query.append(select).append(incomingQuery).append(incomingWhere);

				if (callListReportRequest.isShowInternalCalls()) {
					query.append(union).append(internalQuery).append(internalEndWhere);
				}

				query.append(closeSelect).append(orderBy).append(desc);
				break;
		}

		getLogger().debug("QUERY:: " + query.toString());
		try {
			return jdbcTemplate.queryForObject(query.toString(), String.class);
		} catch (EmptyResultDataAccessException e) {
			// With no matching call, the request's end date is returned as the newest date.
			return callListReportRequest.getDateEnd();
		}
	}
}
