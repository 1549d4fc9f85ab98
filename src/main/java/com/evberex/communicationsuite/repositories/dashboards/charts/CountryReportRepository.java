/*
 * Builds and runs one SQL Server query per request that totals call cost, duration and leg count
 * per country, ranks countries by the requested sort column and collapses every country below
 * fifth place into one 'other' row. Fixed fragments query1 to query5 wrap a per-direction inner
 * select from generateTableQuery. The filter text from FilterSelector is inserted between that
 * select's join and its GROUP BY. The ALL direction combines the outgoing and incoming per-country
 * totals with UNION ALL and sums them again before ranking. Each row becomes a
 * LocationReportEntity, and callcount is read only when the unit type is not PERSON.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICountryReportRepository;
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
public class CountryReportRepository implements ICountryReportRepository, LoggerSupport {

	/**
	 * The first three constants are direction codes matched against request.getDirection(), and
	 * the last four are unit-type codes matched against request.getUnitType(), so the values 1 and
	 * 2 appear in both sets.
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
	 * These builders are copied into a fresh builder on each call and are never modified, which
	 * keeps the query text identical for every call on this bean; changing one in place would
	 * affect all later reports.
	 */
	private final StringBuilder orderBy = new StringBuilder (" ORDER BY ");

	private final StringBuilder groupBy = new StringBuilder (" GROUP BY ");
	
	/**
	 * query1 to query5 are joined in order around the inner select: query2 opens the outer derived
	 * table, query3 the ranked table and the ROW_NUMBER window, query4 closes the window with DESC
	 * and opens the innermost table, and query5 closes the three as A, B and C.
	 */
	private final StringBuilder query1 = new StringBuilder ("SELECT country,countrycode, rowno,");

	/**
	 * Sums the callleg column; callLegCount sums callcount.
	 */
	private final StringBuilder callCount = new StringBuilder ("SUM(callleg) callleg ");
	
	private final StringBuilder callLegCount = new StringBuilder ("SUM(callcount) callcount ");
	
	private final StringBuilder duration = new StringBuilder ("SUM(duration) duration ");
	
	private final StringBuilder cost = new StringBuilder ("SUM(cost) cost ");

	/**
	 * Ranks 1 to 5 keep their own country, code and rank, while any later rank is rewritten to
	 * 'other', -1 and 6, so the last GROUP BY collapses them; seven countries ranked by duration
	 * give five named rows and one 'other' row with the totals of ranks 6 and 7.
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
	 * This list is the set of allowed sort columns: sortColumn trims the input, compares it here
	 * ignoring case and returns the listed spelling, so no other text is inserted into the ORDER
	 * BY.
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
		// Null input and any name not in the list raise IllegalArgumentException during query
		// building, before the database is called.
		throw new IllegalArgumentException("Unsupported sort column: " + sortCol);
	}
	/** 
	 * Constructor. The repository is marked as @Repository and is therefore available as a bean.
	 * 
	 * @param jdbcTemplate The JdbcTemplate used to run the report queries.
	 */	
	public CountryReportRepository(final JdbcTemplate jdbcTemplate) {		
		this.jdbcTemplate = jdbcTemplate;
	}
	
	/**
	 * Builds the grouped select for one direction from the country code, the country name, summed
	 * cost, a row count as callleg and summed duration, adding callcount only for DEPARTMENT, SITE
	 * and COMPANY; the filter and the GROUP BY are appended by the caller.
	 */
	private StringBuilder generateTableQuery(final String orderKey,
			final Integer direction, final  CallListReportRequest request) {    	
		final StringBuilder result = new StringBuilder ();
		
		StringBuilder tableShortening = getTableShortening(direction);
		result.append("SELECT ")
		      .append(tableShortening)
		      .append("COUNTRYCODE AS countrycode, c.COUNTRYNAME AS country ");

		StringBuilder legCountStr = new StringBuilder();
    	// A null unit type is read as 0, which no case matches, so like PERSON it yields no
    	// callcount.
    	Integer unitType = request.getUnitType() != null ?
    			request.getUnitType() : 0;
		// Each listed unit type counts the rows whose DEPARTMENT1ST, SITE1ST or COMPANY1ST flag
		// equals 1.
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

		// The comma and callcount column are written only when one of the unit-type cases above
		// filled legCountStr.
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
		
		// WITH (NOLOCK) is a SQL Server hint for reading without shared locks, and the inner join
		// keeps only calls whose code has a Country row.
		result.append(" WITH (NOLOCK) INNER JOIN Country c ON ").append(tableShortening).append("COUNTRYCODE = c.COUNTRYCODE");
		return result;
	}
			
	/**
	 * The result is used both inside the select and in the GROUP BY, so the aggregate columns and
	 * the grouping columns always carry the same alias prefix.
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
	public List<LocationReportEntity> getCountryCosts(CallListReportRequest request) {
			
		Integer unitType = request.getUnitType();		
		// Despite its name, orderString is the list of pass-through columns in the middle select,
		// placed after rowno; callcount is added for every unit type except PERSON so that this
		// list matches coreSubQuery.
		StringBuilder orderString = new StringBuilder ("cost, callleg, duration ");

		if (unitType != PERSON) {
			orderString.append(", callcount");
		}
		
		final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);	

		StringBuilder query = new StringBuilder();

		StringBuilder coreSubQuery = new StringBuilder ();

		// These outer aggregates sum cost, duration, callleg and, for non-PERSON unit types,
		// callcount, and the ALL case also uses them to re-sum the union.
		coreSubQuery.append(cost)
					.append(", ")
					.append(duration)
					.append(", ")
					.append(callCount);
		

		if (unitType != PERSON) {
		   coreSubQuery.append(", ").append(callLegCount);
		}
				
		// SQL is built only for OUTGOING, INCOMING and ALL. Other directions leave the query empty.
		switch (request.getDirection()) {
		case OUTGOING:
			
			// The sort column is validated here, mid-build, so a bad name aborts before the inner
			// select is generated.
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
			
			// This query has the same layout as OUTGOING, but over Incomingcalls with the incoming
			// filter and "ic." grouping columns.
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
			
		// The SQL is written to the debug log before it runs.
		getLogger().debug("QUERY:: " + query.toString());
		
		// Only non-PERSON queries produce a callcount column, so only this mapper reads it. NULL
		// sums come back as 0 from getDouble and getLong, and the 'other' row's code is read as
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
