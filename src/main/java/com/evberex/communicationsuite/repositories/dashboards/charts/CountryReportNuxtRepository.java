/*
 * Builds and runs one SQL Server query per request that totals call cost, duration and leg count
 * per country, ranks countries by the requested sort column and folds every country past fifth
 * place into a single 'other' row. The fixed fragments query1 to query5 wrap a per-direction inner
 * select built by generateTableQuery. The filter text from CallListFilterSelectorNuxt sits between
 * that select's join and its GROUP BY. For ALL, the outgoing and incoming per-country totals are
 * combined with UNION ALL and summed again before ranking. Rows are mapped to
 * LocationReportEntity, and callcount is read only when the unit type is not PERSON.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICountryReportNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/** Used to generate & execute the country report
 * <p>
 * This class generates, formats and executes the required SQL for the country report
 * 
 */
@Repository
public class CountryReportNuxtRepository implements ICountryReportNuxtRepository, LoggerSupport {

	/**
	 * ALL, OUTGOING and INCOMING are compared with request.getDirection(), while PERSON to COMPANY
	 * are compared with request.getUnitType(), so the two sets reuse the values 1 and 2.
	 */
	private static final int ALL = 0;
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;
	private static final int PERSON = 1;
	private static final int DEPARTMENT = 2;
	private static final int SITE = 3;
	private static final int COMPANY = 4;
	
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * The builder fields are only appended into per-call builders and are never changed
	 * themselves, so every call on this bean starts from the same text; appending to a field
	 * directly would alter all later queries.
	 */
	private final StringBuilder orderBy = new StringBuilder (" ORDER BY ");

	private final StringBuilder groupBy = new StringBuilder (" GROUP BY ");
	
	/**
	 * query1 to query5 are concatenated in order around the inner select: query2 opens the outer
	 * derived table, query3 opens the ranked table and the ROW_NUMBER window, query4 ends the
	 * window with DESC and opens the innermost table, and query5 closes all three as A, B and C.
	 */
	private final StringBuilder query1 = new StringBuilder ("SELECT country,countrycode, rowno,");

	/**
	 * Sums the callleg column; callLegCount below sums callcount.
	 */
	private final StringBuilder callCount = new StringBuilder ("SUM(callleg) callleg ");
	
	private final StringBuilder callLegCount = new StringBuilder ("SUM(callcount) callcount ");
	
	private final StringBuilder duration = new StringBuilder ("SUM(duration) duration ");
	
	private final StringBuilder cost = new StringBuilder ("SUM(cost) cost ");

	/**
	 * Rows ranked 1 to 5 keep their country, code and rank, and every later rank becomes country
	 * 'other', code -1 and rowno 6, so the final GROUP BY merges them; eight countries ranked by
	 * cost give five named rows plus one 'other' row holding the sums of ranks 6 to 8.
	 */
	private final StringBuilder query2 = new StringBuilder ("FROM ( SELECT CASE WHEN ROWNO <= 5 THEN country "
			+ "ELSE 'other' END country , " 
			+ "CASE WHEN ROWNO <= 5 THEN countrycode "
			+ "ELSE -1 END countrycode , "
			+ "CASE WHEN ROWNO <= 5 THEN ROWNO "
			+ "ELSE 6 END rowno, ");
	
	private final StringBuilder query3 = new StringBuilder (" FROM ( SELECT *, "
			+ "ROW_NUMBER() OVER (ORDER BY ");

	private final StringBuilder query4 = new StringBuilder (" DESC) rowno  FROM ( ");

	private final StringBuilder query5 = new StringBuilder (") A) B ) C "
			+ "GROUP BY country,countrycode, rowno ORDER BY rowno");

	/**
	 * Only these six names can reach the ORDER BY text; sortColumn compares the trimmed input
	 * without regard to case and returns the spelling listed here.
	 */
	private static final List<String> SORT_COLUMNS = Arrays.asList(
			"countrycode", "country", "cost", "callleg", "duration", "callcount");

	private String sortColumn(final String sortCol) {
		if (sortCol != null) {
			for (String column : SORT_COLUMNS) {
				if (column.equalsIgnoreCase(sortCol.trim())) {
					return column;
				}
			}
		}
		// Null input and any unmatched name throw IllegalArgumentException while the query is
		// still being built, so nothing is sent to the database.
		throw new IllegalArgumentException("Unsupported sort column: " + sortCol);
	}
	/** 
	 * Constructor. The repository is marked as @Repository and is therefore available as a bean.
	 * 
	 * @param jdbcTemplate The JdbcTemplate used to run the report queries.
	 */	
	public CountryReportNuxtRepository(final JdbcTemplate jdbcTemplate) {		
		this.jdbcTemplate = jdbcTemplate;
	}
	
/**
 * Returns the per-country select for one direction, made of the country code, the country name,
 * summed cost, a row count as callleg and summed duration, plus a callcount column for the
 * DEPARTMENT, SITE and COMPANY unit types; the caller appends the filter and the GROUP BY after
 * the join.
 */
private StringBuilder generateTableQuery(final String orderKey,
			final Integer direction, final  CallListReportNuxtRequest request) {    	
		final StringBuilder result = new StringBuilder ();
		StringBuilder tableShortening = getTableShortening(direction);

		result.append("SELECT ").append(tableShortening).append("COUNTRYCODE AS countrycode, c.COUNTRYNAME AS country ");

		StringBuilder legCountStr = new StringBuilder();
    	// A null unit type becomes 0, which matches no case below, so like PERSON it yields no
    	// callcount column.
    	Integer unitType = request.getUnitType() != null ?
    			request.getUnitType() : 0;
		switch (unitType) {
		case DEPARTMENT:
			legCountStr.append("SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callcount ");
			break;
		case SITE:
			legCountStr.append("SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callcount ");
			break;
		case COMPANY:
			legCountStr.append("SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callcount ");
			break;
		}
		
		result.append(" , SUM(")
		      .append(tableShortening)
		      .append("COST) AS cost ");
		
		result.append(" , COUNT(*) AS callleg ");
		
		result.append(" , SUM(")
		      .append(tableShortening)
		      .append("DURATION) AS duration ");

		// legCountStr stays empty for PERSON and for unlisted unit types, and then neither the
		// comma nor the column is written.
		if (legCountStr != null && legCountStr.length() != 0) {
			result.append(" ,").append(legCountStr.append(" "));
		}
		
		result.append(" FROM ");
		
		switch(direction){
		case OUTGOING:
			result.append(" Outgoingcalls oc ");
			break;
		case INCOMING:
			result.append(" Incomingcalls ic ");
			break;
		}
		
		// WITH (NOLOCK) is a SQL Server table hint that reads the call table without taking shared
		// locks, and the inner join drops calls whose code has no Country row.
		result.append(" WITH (NOLOCK) INNER JOIN Country c ON ").append(tableShortening).append("COUNTRYCODE = c.COUNTRYCODE");
		return result;
	}
			
	/**
	 * Gives the column prefix of the table alias, "oc." for OUTGOING and "ic." for INCOMING, and
	 * an empty prefix for any other value.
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
	public List<LocationReportEntity> getCountryCosts(CallListReportNuxtRequest request) {
			
		Integer unitType = request.getUnitType();		
		// orderString serves as the list of columns passed through the middle select after the
		// rank expression, and it gains callcount for every unit type except PERSON so that it
		// names the same columns that coreSubQuery sums.
		StringBuilder orderString = new StringBuilder ("cost, callleg, duration ");

		if (unitType != PERSON) {
			orderString.append(", callcount");
		}
		
		final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);	

		StringBuilder query = new StringBuilder();

		StringBuilder coreSubQuery = new StringBuilder ();

		// These are the outer aggregates, summing cost, duration, callleg and, except for PERSON,
		// callcount; the ALL case reuses them to add the union rows together.
		coreSubQuery.append(cost)
					.append(", ")
					.append(duration)
					.append(", ")
					.append(callCount);
		

		if (unitType != PERSON) {
		   coreSubQuery.append(", ").append(callLegCount);
		}
				
		// Only OUTGOING, INCOMING and ALL build SQL. Any other direction leaves the query empty.
		switch (request.getDirection()) {
		case OUTGOING:
			
			// For OUTGOING with PERSON and sort column cost, the text reads: SELECT
			// country,countrycode, rowno, SUM(cost) cost , SUM(duration) duration , SUM(callleg)
			// callleg FROM ( ...CASE columns..., cost, callleg, duration FROM ( SELECT *,
			// ROW_NUMBER() OVER (ORDER BY cost DESC) rowno FROM ( inner select, filter, GROUP BY
			// oc.COUNTRYCODE,c.COUNTRYNAME ) A) B ) C GROUP BY country,countrycode, rowno ORDER BY
			// rowno.
			query.append(query1)
			     .append(coreSubQuery)
			     .append(query2)		
			     .append(orderString.toString())
			     .append(query3)
			     .append(sortColumn(request.getSortCol()))
				 .append(query4)
				 .append(generateTableQuery(orderString.toString(), OUTGOING, request))
				 .append(clauses.getOutgoing())
				 .append(groupBy).append(getTableShortening(OUTGOING)).append("COUNTRYCODE,c.COUNTRYNAME ")
				 .append(query5);
		
			break;

		case INCOMING:
			
			// This query has the same layout as OUTGOING but reads Incomingcalls, uses the
			// incoming filter and groups on the "ic." columns.
			query.append(query1)
			     .append(coreSubQuery)
			     .append(query2)			
			     .append(orderString)
				 .append(query3)				
				 .append(sortColumn(request.getSortCol()))
				 .append(query4)
			     .append(generateTableQuery(orderString.toString(), INCOMING, request))
			     .append(clauses.getIncoming())
			     .append(groupBy).append(getTableShortening(INCOMING)).append("COUNTRYCODE,c.COUNTRYNAME ")
			     .append(query5);

			break;

		case ALL:
			// ALL: each country's outgoing and incoming rows, summed
			query.append(query1)
			     .append(coreSubQuery)
			     .append(query2)
			     .append(orderString)
				 .append(query3)
				 .append(sortColumn(request.getSortCol()))
				 .append(query4)
			     .append("SELECT countrycode, country, ").append(coreSubQuery).append(" FROM (")
			     .append(generateTableQuery(orderString.toString(), OUTGOING, request))
			     .append(clauses.getOutgoing())
			     .append(groupBy).append(getTableShortening(OUTGOING)).append("COUNTRYCODE,c.COUNTRYNAME ")
			     .append(" UNION ALL ")
			     .append(generateTableQuery(orderString.toString(), INCOMING, request))
			     .append(clauses.getIncoming())
			     .append(groupBy).append(getTableShortening(INCOMING)).append("COUNTRYCODE,c.COUNTRYNAME ")
			     .append(") U GROUP BY countrycode, country")
			     .append(query5);

			break;

		default:
			query = new StringBuilder();
		}
			
		// The full SQL text is logged at debug level.
		getLogger().debug("QUERY:: " + query.toString());
		
		// Only non-PERSON queries select callcount, so only this mapper reads it. JDBC getDouble
		// and getLong return 0 for SQL NULL, and the 'other' row's code comes back as the string
		// "-1".
		if (unitType != PERSON) {

			return jdbcTemplate.query(query.toString(), new Object[]{}, (rs,rowNum) -> LocationReportEntity.builder()
					.countryName(rs.getString("country"))
					.countryCode(rs.getString("countrycode"))
					.cost(rs.getDouble("cost"))
					.duration(rs.getLong("duration"))
					.count(rs.getLong("callleg"))
					.callCount(rs.getLong("callcount"))
					.build());
		}
		
		return jdbcTemplate.query(query.toString(), new Object[]{}, (rs,rowNum) -> LocationReportEntity.builder()
				.countryName(rs.getString("country"))
				.countryCode(rs.getString("countrycode"))
				.cost(rs.getDouble("cost"))
				.duration(rs.getLong("duration"))
				.count(rs.getLong("callleg"))
				.build());
	}
}
