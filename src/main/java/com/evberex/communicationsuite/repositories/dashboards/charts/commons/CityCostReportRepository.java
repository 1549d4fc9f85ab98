/*
 * Builds and runs one SQL report that ranks cities by call cost, call count or total duration for
 * a single call direction, returning the top five cities plus one merged remainder row.
 * getCityCosts picks the aggregate from the order key and assembles a nested query from the fixed
 * fragments and from generateTableQuery. It then appends the request's where clause and, when no
 * countries are given, a home-country filter. It runs the query through the plain or the
 * named-parameter template, depending on whether that filter was added. The fragment fields are
 * only read as arguments to append, never changed, so repeated calls build the same text.
 */
package com.evberex.communicationsuite.repositories.dashboards.charts.commons;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons.ICityCostReportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CityCostReportRepository implements ICityCostReportRepository, LoggerSupport {
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
	/**
	 * Appended after the alias prefix, so it reads as oc.CALLDIRTYPE or ic.CALLDIRTYPE and keeps
	 * only rows whose type is 1 or 2.
	 */
	private final StringBuilder whereCityType = new StringBuilder(" CALLDIRTYPE in (1,2) ");
	/**
	 * Also prefixed with the alias; it limits rows to the country of the viewer's default site and
	 * is the only fragment that puts the :userId placeholder into the SQL, which only the
	 * named-parameter template can bind.
	 */
	private final StringBuilder addWhereMyCountry = new StringBuilder(
			"COUNTRYCODE IN (SELECT SITECOUNTRYCODE FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId))");
	private final StringBuilder query1 = new StringBuilder(
			" SELECT city.CITYNAME, city.CITYCODE, city.COUNTRYCODE, ");
	private final StringBuilder addedQuery = new StringBuilder(
			" FROM City city INNER JOIN (SELECT rowno, areacode, countrycode,");
	private final StringBuilder callCount = new StringBuilder( " SUM(count) count ");
	private final StringBuilder duration = new StringBuilder(	" SUM(duration) duration ");
	private final StringBuilder cost = new StringBuilder(" SUM(cost) cost ");
	/**
	 * Rows ranked 1 to 5 keep their codes and rank, and every later row gets codes -1 and rank 6,
	 * so the enclosing GROUP BY merges them. With eight ranked cities, ranks 6, 7 and 8 become one
	 * row whose metric is their sum.
	 */
	private final StringBuilder query2 = new StringBuilder(
			"FROM (SELECT  CASE WHEN ROWNO <= 5 THEN countrycode ELSE -1 END countrycode, CASE WHEN ROWNO <= 5 THEN areacode ELSE -1 END areacode, CASE WHEN ROWNO <= 5 THEN ROWNO ELSE 6 END rowno, ");
	private final StringBuilder query3 = new StringBuilder(
			" FROM ( SELECT *, ROW_NUMBER() OVER (ORDER BY ");
	private final StringBuilder query4 = new StringBuilder(
			" DESC) rowno  FROM ( ");
	/**
	 * Closes the derived tables opened by query2, query3 and query4, then inner-joins the ranked
	 * rows to City on area and country code, so a row with no matching City entry is dropped;
	 * ORDER BY rowno keeps rank order.
	 */
	private final StringBuilder query5 = new StringBuilder(
			") A) B ) C GROUP BY areacode, countrycode, rowno) AS table1 ON table1.areacode = city.CITYCODE AND table1.countrycode = city.COUNTRYCODE ORDER BY rowno");

	/**
	 * Produces the innermost SELECT, one row per country and area code once the caller appends its
	 * GROUP BY. The aggregate is aliased with the order key so the outer ROW_NUMBER and SUM can
	 * name it. The text ends after the table hint, and the caller must supply the where clause.
	 */
	private StringBuilder generateTableQuery(String orderKey, Integer direction) {
		StringBuilder result = new StringBuilder();
		StringBuilder tableShortening = getTableShortening(direction);
		result.append("SELECT ").append(tableShortening).append("AREACODE AS areacode, ")
				.append(tableShortening).append("COUNTRYCODE AS countrycode, ");
		// No default branch: an unknown key would add no aggregate, but getCityCosts rejects such
		// keys before calling this.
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
	 * The prefix must match the alias chosen in generateTableQuery; any direction other than 1 or
	 * 2 gets an empty prefix. The Integer is unboxed for the comparison, so a null direction
	 * throws NullPointerException.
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
	public List<LocationReportEntity> getCityCosts(final CallListReportRequest request, final String orderString) {
		final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
		StringBuilder countQuery = new StringBuilder();
		StringBuilder orderType = new StringBuilder();
		StringBuilder tableShortening = getTableShortening(request.getDirection());
		// Any key other than cost, count or duration throws here, before orderString is
		// concatenated into the SQL as a column name in several places below.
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
				// For cost this yields SELECT city.CITYNAME, city.CITYCODE, city.COUNTRYCODE, cost
				// FROM City city INNER JOIN (SELECT rowno, areacode, countrycode, SUM(cost) cost
				// FROM (... ROW_NUMBER() OVER (ORDER BY cost DESC) ...)). The FilterSelector text
				// is appended as is, and the AND after it assumes that text already opens a
				// condition list.
				countQuery.append(query1)
						.append(orderString).append(addedQuery)
						.append(orderType).append(query2)
						.append(orderString).append(query3)
						.append(orderString).append(query4)
						.append(generateTableQuery(orderString, OUTGOING))
						.append(clauses.getOutgoing())
						.append(" AND ")
						.append(tableShortening)
						.append(whereCityType);

				// Without a country list, results are limited to the viewer's own country; this is
				// the only case in which the query needs a parameter.
				if (request.getCountries() == null) {
					countQuery.append(" AND ").append(tableShortening)
							.append(addWhereMyCountry);
				}

				// Groups the innermost SELECT by its two non-aggregated columns, and query5 then
				// closes all the nesting.
				countQuery.append(groupBy)
						.append(tableShortening).append("COUNTRYCODE,")
						.append(tableShortening).append("AREACODE ")
						.append(query5);
				break;
			case INCOMING:
				countQuery.append(query1)
						.append(orderString).append(addedQuery)
						.append(orderType).append(query2)
						.append(orderString).append(query3)
						.append(orderString).append(query4)
						.append(generateTableQuery(orderString, INCOMING))
						.append(clauses.getIncoming())
						.append(" AND ")
						.append(tableShortening)
						.append(whereCityType);

				if (request.getCountries() == null) {
					countQuery.append(" AND ").append(tableShortening)
							.append(addWhereMyCountry);
				}

				countQuery.append(groupBy)
						.append(tableShortening).append("COUNTRYCODE,")
						.append(tableShortening).append("AREACODE ")
						.append(query5);
				break;
			default:
				countQuery = new StringBuilder();
				break;
		}


		// Each key has its own mapper because the result set only has the aggregate column named
		// by that key.
		if(orderString.equals("cost")) {
			try {
				// This check must mirror the one that added :userId: with countries present the
				// SQL has no placeholder and needs no parameters, while without them the named
				// template must bind userId.
				if (request.getCountries() != null) {
					getLogger().debug("QUERY:: " + countQuery.toString());
					return jdbcTemplate.query(countQuery.toString(), new Object[]{},
							(rs, rowNum) ->
									LocationReportEntity.builder()
											.cost(rs.getDouble("cost"))
											.cityName(rs.getString("cityname"))
											.cityCode(rs.getString("citycode"))
											.countryCode(rs.getString("countrycode"))
											.build());
				} else {
					MapSqlParameterSource mapParams = new MapSqlParameterSource();
					// The cost path binds the user id in its string form, while the duration and
					// count paths below bind the value returned by getViewerUserId as is.
					mapParams.addValue("userId", request.getViewerUserId().toString());

					getLogger().debug("QUERY:: " + countQuery.toString());
					getLogger().debug(getParameterString(mapParams));

					return namedParameterJdbcTemplate.query(countQuery.toString(), mapParams,
							(rs, rowNum) ->
									LocationReportEntity.builder()
											.cost(rs.getDouble("cost"))
											.cityName(rs.getString("cityname"))
											.cityCode(rs.getString("citycode"))
											.countryCode(rs.getString("countrycode"))
											.build());
				}
			} catch (TransientDataAccessResourceException exception) {
				// A TransientDataAccessResourceException yields an empty list instead of
				// propagating, the same as a report with no rows.
				return new ArrayList<>();
			}
		}

		if(orderString.equals("duration")) {
			try {
				RowMapper<LocationReportEntity> durationMapper = (rs, rowNum) ->
						LocationReportEntity.builder()
								.duration(rs.getLong("duration"))
								.cityName(rs.getString("cityname"))
								.cityCode(rs.getString("citycode"))
								.countryCode(rs.getString("countrycode"))
								.build();
				if (request.getCountries() != null) {
					return jdbcTemplate.query(countQuery.toString(), new Object[]{}, durationMapper);
				}
				// without selected countries the query filters by the named :userId parameter
				return namedParameterJdbcTemplate.query(countQuery.toString(),
						new MapSqlParameterSource("userId", request.getViewerUserId()), durationMapper);
			} catch (TransientDataAccessResourceException exception) {
				return new ArrayList<>();
			}
		}
		else {
			// Only count reaches this branch, because the key was validated before the query was
			// built.
			try {
				RowMapper<LocationReportEntity> countMapper = (rs, rowNum) ->
						LocationReportEntity.builder()
								.count(rs.getLong("count"))
								.cityName(rs.getString("cityname"))
								.cityCode(rs.getString("citycode"))
								.countryCode(rs.getString("countrycode"))
								.build();
				if (request.getCountries() != null) {
					return jdbcTemplate.query(countQuery.toString(), new Object[]{}, countMapper);
				}
				// without selected countries the query filters by the named :userId parameter
				return namedParameterJdbcTemplate.query(countQuery.toString(),
						new MapSqlParameterSource("userId", request.getViewerUserId()), countMapper);
			} catch (TransientDataAccessResourceException exception) {
				return new ArrayList<>();
			}
		}
	}

	public CityCostReportRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}
}
