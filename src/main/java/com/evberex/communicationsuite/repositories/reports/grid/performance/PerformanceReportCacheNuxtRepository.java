/*
 * Caches per-user call performance rows in SQL for the rest of the current day and reads them back
 * as paged person, department, site or company reports with grand totals. A caller looks up the
 * request's JSON in ReportCacheLookup. If no row from today matches, it computes the person list
 * elsewhere and passes it to addToCache, which writes one lookup row and then detail rows in
 * PerformanceReportCache under that row's ID. The getCached methods build SQL text from that cache
 * ID, the request's ID filters, custom column formulas, viewer scope and sort key. They return a
 * map holding "list" and "count".
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportNuxtEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PersonPerformanceReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportNuxtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring creates one instance and injects both templates through the only constructor; those
 * fields are assigned only there, so every call works from its own locals and the request it is
 * given.
 */
@Repository
public class PerformanceReportCacheNuxtRepository implements LoggerSupport {

	/**
	 * Runs every statement built by string concatenation: the paged reads, the aggregate totals
	 * query, the batched detail inserts and the cache wipe.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Runs the statements that bind named parameters: both cache lookups, the lookup-row insert
	 * that must return its generated key, and the boss-to-user query.
	 */
	private NamedParameterJdbcTemplate parameterJdbcTemplate;

	/**
	 * Returns the ID of the newest ReportCacheLookup row whose PARAMETERS text equals the request
	 * JSON and which was created today, or null when no such row exists; the caller then reads the
	 * cache with that ID.
	 */
	public Long doesExistInCache(String requestParameter) {

		// Holds the single named parameter bound into the lookup SQL, so the JSON text is sent as
		// a value rather than spliced into the statement.
		MapSqlParameterSource map = new MapSqlParameterSource();

		// Parsing and re-serialising means a match needs the stored PARAMETERS to equal the
		// re-serialised form character for character; text that is not a JSON object makes the
		// JSONObject constructor throw before any SQL runs.
		JSONObject parameters = new JSONObject(requestParameter);

		// The re-serialised text, not the raw argument, is what gets compared, so two inputs that
		// differ only in spacing produce the same parameter value.
		map.addValue("requestParameter", parameters.toString());

		try {

			// The inner CAST turns the current datetime into a day count with a fractional time
			// part, FLOOR drops the fraction and the outer CAST gives midnight of the same day. A
			// row written yesterday at 23:59 therefore stops matching at 00:00. TOP 1 with the
			// descending order picks the newest row when several match.
			return parameterJdbcTemplate.queryForObject(
					"SELECT TOP 1 ID FROM ReportCacheLookup WHERE PARAMETERS = :requestParameter AND CREATEDATETIME >= CAST(FLOOR(CAST(CURRENT_TIMESTAMP AS FLOAT)) AS DATETIME) ORDER BY CREATEDATETIME DESC ",
					map, Long.class);
		} catch (IncorrectResultSizeDataAccessException e) {
			// TOP 1 rules out more than one row, so this exception only means zero rows came back,
			// and the method reports that as null instead of failing.
			return null; // <= not exists
		}
	}

	/**
	 * Same lookup as doesExistInCache, but it first drops the organisation scope keys and the
	 * timestamp from the JSON. Any cache built today for the same report settings therefore
	 * matches, whichever company, site, department or user filter produced it.
	 */
	public Long doesGlobalCacheExist(String requestParameter) {

		MapSqlParameterSource map = new MapSqlParameterSource();

		// A string that is not a JSON object throws here; the removals below change only this
		// parsed copy.
		JSONObject parameters = new JSONObject(requestParameter);
		// These are the same five keys removeAuth strips. A cache stored under removeAuth's output
		// can only be found here if both lists stay identical. Removing a key that is absent does
		// nothing.
		parameters.remove("company");
		parameters.remove("site");
		parameters.remove("department");
		parameters.remove("user");
		parameters.remove("timestamp");

		// The stripped JSON is bound as a named parameter, exactly as in the per-request lookup.
		map.addValue("requestParameter", parameters.toString());

		try {

			// Uses the same today-only window and newest-first order as the per-request lookup, so
			// the two differ only in which JSON text they compare.
			return parameterJdbcTemplate.queryForObject(
					"SELECT TOP 1 ID FROM ReportCacheLookup WHERE PARAMETERS = :requestParameter AND CREATEDATETIME >= CAST(FLOOR(CAST(CURRENT_TIMESTAMP AS FLOAT)) AS DATETIME) ORDER BY CREATEDATETIME DESC ",
					map, Long.class);
		} catch (IncorrectResultSizeDataAccessException e) {
			// As in the other lookup, only zero rows can reach here, and that is reported as null.
			return null; // <= not exists
		}
	}

	/**
	 * Reads one page of per-user rows for the given cache ID, plus one aggregate row over all
	 * matching rows. The rows are already per user, so neither query groups. Returns "list" with
	 * the page and "count" with totals and the total row count, using the same filters and viewer
	 * scope in both queries.
	 */
	public Map<String, Object> getCachedPersonPerformanceReport(CallListReportNuxtRequest request, Long cacheId) {

		// Callers read the keys "list" and "count"; addToCache reads the same "list" key when
		// storing a report.
		Map<String, Object> result = new HashMap<>();

		// These names must match both the columns addToCache writes and the labels the row mapper
		// reads; renaming one side alone breaks the mapping with an SQL error at read time.
		StringBuilder query = new StringBuilder(
				" SELECT USERNAME, TITLE, EMPLOYEERECORDNUMBER, USERTYPE, DEPARTMENTNAME, SITENAME, INCOMINGCALLCOUNT, CONTACTCOUNT, ANSWEREDCOUNT, ANSWEREDRATE, MISSEDCOUNT, MISSEDRATE, CALLBACKCOUNT, CALLBACKRATE, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, SUCCESSFULCONTACTCOUNT, EARNEDCOMMUNICATION, SUCCESSFULCONTACTRATE, GENERALSUCCESSRATE, USERID, DEPARTMENTID, SITEID, COMPANYID, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK, NOTES, INTERACTIONRATE ");

		// Collects the per-row custom column expressions that are pasted into the SELECT list
		// after the fixed columns.
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		// Collects the aggregate custom expressions used in the totals query.
		StringBuilder customGrandTotalColumnNames = new StringBuilder();

		// When the flag is false both fragments stay empty and the queries select only the fixed
		// columns.
		if (request.isHasCustomColumnDefinitions()) {

			// Definitions are appended in list order, which fixes the column order the custom
			// column resolver sees.
			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

				// Each definition adds ", <formula> AS <placeholder>". The formula text goes into
				// the SQL unchanged. The sort methods can order only by placeholders named
				// optional1 to optional5.
				customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula())
						.append(" AS ").append(customColumnDefinition.getColumnPlaceholderName());

				// Adds the aggregate formula under the alias GRANDTOTAL followed by the
				// placeholder, for example GRANDTOTALoptional2. SQL Server accepts the alias
				// without AS.
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
						.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}

		// The WHERE clause always pins CACHEID. Each non-empty ID list then adds " AND <column> IN
		// ( a,b,c) ", for example companies [3, 7] giving " AND COMPANYID IN ( 3,7) ". A null or
		// empty list adds nothing, because CollectionUtils.isEmpty is true for both. Values are
		// joined through their toString.
		query.append(customColumnFormulasAndNames).append(" FROM PerformanceReportCache prc ").append("WHERE CACHEID = ").append(cacheId).append(
						!CollectionUtils.isEmpty(request.getCompanies())
								? " AND COMPANYID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ")
								: "").append(
						!CollectionUtils.isEmpty(request.getSites())
								? " AND SITEID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ")
								: "").append(
						!CollectionUtils.isEmpty(request.getDepartments())
								? " AND DEPARTMENTID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ")
								: "").append(
						!CollectionUtils.isEmpty(request.getUsers())
								? " AND USERID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ")
								: "");

		final long remainingRecord = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
		final boolean existsTop = (!request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop());

		// Must run after the WHERE conditions because it starts with " AND ", and before ORDER BY,
		// which has to come last.
		appendViewerScope(query, request);

		// SQL Server allows OFFSET and FETCH only after an ORDER BY, so the sort key is always
		// present. Each sort method falls back to a name column when the request's key is unknown.
		query.append(" ORDER BY ").append(setOrderAndSortPerson(request)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

		// Maps each page row to a person entity; the stored rate numbers are turned back into
		// display strings here.
		List<PersonPerformanceReportNuxtEntity> list = jdbcTemplate.query(query.toString(), (rs, rowNum) -> {

			// The entity has five optional slots, so at most five custom values are mapped. With
			// seven definitions all seven are selected but only the first five reach the entity;
			// with the flag off no slot is read.
			int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

			// A scratch model that the custom column resolver fills from the current row; only its
			// optional value array is read afterwards.
			ReportModel tmp = new ReportModel();

			// The paged query passes false as the last argument and reads
			// getOptionalValueCollector, while the totals query passes true and reads the
			// grand-total collector.
			PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);

			// When companyNameTrim is TRUE, department and site names lose everything up to and
			// including the first comma, so "Acme, Sales" becomes "Sales"; with no comma, indexOf
			// gives -1 and the whole name is kept. A null flag counts as false. A zero rate shows
			// "-", any other rate is formatted to the requested digits with "%" appended, and null
			// notes become an empty string. addToCache reverses this format.
			return PersonPerformanceReportNuxtEntity.builder()

					.name(rs.getString("USERNAME"))
					.title(rs.getString("TITLE"))
					.recordNo(rs.getString("EMPLOYEERECORDNUMBER"))
					.department(Boolean.TRUE.equals(request.getCompanyNameTrim()) && rs.getString("DEPARTMENTNAME") != null ? rs.getString("DEPARTMENTNAME").substring(rs.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : rs.getString("DEPARTMENTNAME"))
					.site(Boolean.TRUE.equals(request.getCompanyNameTrim()) && rs.getString("SITENAME") != null ? rs.getString("SITENAME").substring(rs.getString("SITENAME").indexOf(",") + 1).trim() : rs.getString("SITENAME"))
					.userId(rs.getInt("USERID"))
					.typeName(rs.getString("USERTYPE"))
					.departmentId(rs.getLong("DEPARTMENTID"))
					.siteId(rs.getLong("SITEID"))
					.companyId(rs.getLong("COMPANYID"))

					.incomingCallCount(rs.getInt("INCOMINGCALLCOUNT"))
					.contactCount(rs.getInt("CONTACTCOUNT"))
					.answeredCallCount(rs.getInt("ANSWEREDCOUNT"))

					.answeredCallCount(rs.getInt("ANSWEREDCOUNT"))
					.answeredCallRate(rs.getDouble("ANSWEREDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("ANSWEREDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
					.missed(rs.getInt("MISSEDCOUNT"))
					.missedRate(rs.getDouble("MISSEDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("MISSEDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
					.callBackCount(rs.getInt("CALLBACKCOUNT"))
					.callBackRate(rs.getDouble("CALLBACKRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("CALLBACKRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

					.unsuccessfulContactCount(rs.getInt("UNSUCCESSFULCONTACTCOUNT"))
					.unsuccessfulContactRate(rs.getDouble("UNSUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("UNSUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
					.unsuccessfulCallBack(rs.getInt("UNSUCCESSFULLCALLBACK"))
					.interactionRate(rs.getDouble("INTERACTIONRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("INTERACTIONRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

					.fraudCallBack(rs.getInt("FRAUDCALLBACK"))
					.successfulContactCount(rs.getInt("SUCCESSFULCONTACTCOUNT"))
					.earnedCommunication(rs.getInt("EARNEDCOMMUNICATION"))
					.successfulContactRate(rs.getDouble("SUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("SUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

					.generalSuccessRate(rs.getDouble("GENERALSUCCESSRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("GENERALSUCCESSRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
					.title(rs.getObject("TITLE") == null ? null : rs.getString("TITLE"))
					.recordNo(rs.getObject("EMPLOYEERECORDNUMBER") == null ? null : rs.getString("EMPLOYEERECORDNUMBER"))
					.notes(rs.getString("Notes") == null ? "" : rs.getString("Notes"))

					.optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
					.optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
					.optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
					.optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
					.optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

					.build();
		});

		// Totals over every matching row, not just the page. Rates are recomputed from summed
		// counts, not averaged: 5 of 10 answered plus 9 of 90 gives 14 of 100, or 14, not 30. The
		// FLOAT cast avoids integer division, which would give 0. The CASE guards return 0 instead
		// of dividing by zero. Callback rate divides by missed count, not contact count.
		query = new StringBuilder(
				"SELECT COUNT(*) RCOUNT, SUM(INCOMINGCALLCOUNT) TOTALINCOMINGCALLCOUNT, SUM(CONTACTCOUNT) TOTALCONTACTCOUNT, " +
						"SUM(ANSWEREDCOUNT) TOTALANSWEREDCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END TOTALANSWEREDRATE, " +
						"SUM(MISSEDCOUNT) TOTALMISSEDCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END TOTALMISSEDRATE, " +
						"SUM(CALLBACKCOUNT) TOTALCALLBACKCOUNT, " +
						"CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END TOTALCALLBACKRATE, " +
						"SUM(UNSUCCESSFULCONTACTCOUNT) TOTALUNSUCCESSFULCONTACTCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END TOTALUNSUCCESSFULCONTACTRATE, " +
						"SUM(SUCCESSFULCONTACTCOUNT) TOTALSUCCESSFULCONTACTCOUNT, " +
						"SUM(EARNEDCOMMUNICATION) TOTALEARNEDCOMMUNICATION, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END TOTALSUCCESSFULCONTACTRATE, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END TOTALGENERALSUCCESSRATE, "
						+ "SUM(FRAUDCALLBACK) TOTALFRAUDCALLBACKCOUNT, "
						+ " SUM(UNSUCCESSFULLCALLBACK) TOTALUNSUCCESSFULLCALLBACKCOUNT, "
						+ " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) "
						+ "END AS INTERACTIONRATE "
						+ " ").append(customGrandTotalColumnNames).append(" " +
						"FROM PerformanceReportCache prc ").
						append(" WHERE CACHEID = ").
						append(cacheId).
						append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND COMPANYID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

		// The totals need the same viewer scope as the page query; otherwise RCOUNT and the sums
		// would include users the page cannot show.
		appendViewerScope(query, request);

		// Logs the final totals SQL at debug level, custom formulas and filter lists included.
		getLogger().debug("QUERY::  {}", query);

		// An aggregate without GROUP BY always returns exactly one row, so queryForObject does not
		// throw for an empty match. COUNT is then 0 and the SUMs are NULL, which JDBC getInt and
		// getDouble read as 0.
		PerformanceReportCounts counts = jdbcTemplate.queryForObject(query.toString(), (rs, rowNum) -> {

			// Uses the same cap of five as the page mapper, so the total slots line up with the
			// column slots.
			final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

			ReportModel tmp = new ReportModel();

			// The true last argument pairs with reading getGrandTotalOptionalValueCollector below;
			// the GRANDTOTAL-prefixed aliases exist only in this query.
			PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, true);

			// RCOUNT is the number of matching user rows before paging, which the caller can use
			// for page counts. shortCallBack is filled from the FRAUDCALLBACK sum.
			return PerformanceReportCounts.builder()

					.rowCount(rs.getLong("RCOUNT"))
					.incomingCallCount(rs.getInt("TOTALINCOMINGCALLCOUNT"))
					.contactCount(rs.getInt("TOTALCONTACTCOUNT"))
					.answeredContactCount(rs.getInt("TOTALANSWEREDCOUNT"))
					.answeredContactRatio(rs.getDouble("TOTALANSWEREDRATE"))
					.missedCount(rs.getInt("TOTALMISSEDCOUNT"))
					.missedRatio(rs.getDouble("TOTALMISSEDRATE"))
					.callBackCount(rs.getInt("TOTALCALLBACKCOUNT"))
					.callBackRatio(rs.getDouble("TOTALCALLBACKRATE"))
					.unsuccessfulContactCount(rs.getInt("TOTALUNSUCCESSFULCONTACTCOUNT"))
					.unsuccessfulContactRatio(rs.getDouble("TOTALUNSUCCESSFULCONTACTRATE"))
					.successfulContactCount(rs.getInt("TOTALSUCCESSFULCONTACTCOUNT"))
					.earnedCount(rs.getInt("TOTALEARNEDCOMMUNICATION"))
					.successfulContactRatio(rs.getDouble("TOTALSUCCESSFULCONTACTRATE"))
					.totalSuccessRatio(rs.getDouble("TOTALGENERALSUCCESSRATE"))
					.shortCallBack(rs.getInt("TOTALFRAUDCALLBACKCOUNT"))
					.unsuccessfullCallBack(rs.getInt("TOTALUNSUCCESSFULLCALLBACKCOUNT"))
					.interactionRate(rs.getDouble("INTERACTIONRATE"))

					.grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
					.grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
					.grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
					.grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
					.grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)

					.build();
		});

		// The page of person entities, in the order set by the sort key.
		result.put("list", list);
		// Always non-null here, since the aggregate query always yields one row.
		result.put("count", counts);

		return result;
	}

	/**
	 * Builds one statement with three CTEs: MainLines groups cache rows per department, PagedLines
	 * sorts and slices them, and GrandTotal sums over all of MainLines. The final UNION ALL
	 * returns the page rows plus one total row. The mapper splits them by name into "list" and
	 * "count". No viewer-scope clause is added here.
	 */
	public Map<String, Object> getCachedDepartmentPerformanceReport(CallListReportNuxtRequest request, Long cacheId) {

		// Filled with "list" and "count" once the single query has streamed every row.
		Map<String, Object> result = new HashMap<>();

		// Per-department custom formulas; they run inside a grouped SELECT, so by SQL's grouping
		// rules they must be aggregates or use only grouped columns.
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();

		// With no definitions both fragments stay empty and the UNION columns are only the fixed
		// ones.
		if (request.isHasCustomColumnDefinitions()) {

			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

				// Adds ", <formula> AS <placeholder>" to the MainLines select list.
				customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula())
						.append(" AS ").append(customColumnDefinition.getColumnPlaceholderName());

				// Adds the aggregate formula aliased GRANDTOTAL plus the placeholder; it is later
				// evaluated over MainLines inside GrandTotal.
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
						.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}

		// Sums the stored per-user counts by department and recomputes each rate from those sums,
		// with the same zero guards and float casts as the person totals query. The column order
		// here fixes the order that GrandTotal has to reproduce for the UNION.
		StringBuilder query = new StringBuilder(
				"WITH MainLines AS (SELECT DEPARTMENTNAME, DEPARTMENTID, COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +
						"SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, " +
						"SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, " +
						"SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK," +
						" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, "
						+ "SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, " +
						"SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
						"SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, " +
						"SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
						" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE "
						+ "").append(customColumnFormulasAndNames)
						.append(" FROM PerformanceReportCache " +
						"WHERE CACHEID = ")
						.append(cacheId)
						.append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND COMPANYID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "")
						.append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "")
						.append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "")
						.append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

		// Grouping on ID, name and company gives one MainLines row per department; the name and
		// company columns are grouped so they can be selected.
		query.append(" GROUP BY DEPARTMENTID, DEPARTMENTNAME, COMPANYID ");

		final long remainingRecord = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
		final boolean existsTop = (!request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop());

		// SQL Server allows ORDER BY inside a CTE only together with OFFSET/FETCH or TOP, which is
		// why paging happens here. The trailing comma opens the next CTE.
		query.append("), PagedLines AS (SELECT * FROM MainLines ORDER BY ").append(setOrderAndSortDepartment(request)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY").append("),");

		// Sums over all of MainLines, not just PagedLines, so the totals cover every filtered
		// department. Sums of department sums equal the sums over users. NULL IDs and the literal
		// 'Grand Total' fill the first three columns so each column lines up with MainLines;
		// adding a MainLines column means adding one at the same position here.
		query.append("GrandTotal AS (SELECT " +
				"'Grand Total' AS DEPARTMENTNAME, " +
				"NULL AS DEPARTMENTID, " +
				"NULL AS COMPANYID, " +
				"SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, " +
				"SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +
				"SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, " +
				"SUM(MISSEDCOUNT) AS MISSEDCOUNT, " +
				"SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, " +
				"SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, " +
				"SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, " +
				"CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, " +
				"SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
				"SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, " +
				"SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
				" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE "
				+ "").append(customGrandTotalColumnNames).append(" FROM MainLines) ");

		// Page rows get ROWCOUNT 0 and the total row gets the number of MainLines rows, which is
		// the department count before paging. UNION ALL takes column names from its first SELECT,
		// so the total row's custom values come back under the placeholder names. ROWCOUNT is
		// bracketed because it is a T-SQL keyword. With no matching rows the total row still
		// appears, with count 0.
		query.append("SELECT 0 AS [ROWCOUNT], * FROM PagedLines UNION ALL SELECT (SELECT COUNT(*) FROM MainLines) AS [ROWCOUNT], * FROM GrandTotal;");

		// Logs the whole CTE statement at debug level.
		getLogger().debug("QUERY::  {}", query);

		// Filled as a side effect of the row callback, because the total row must be kept out of
		// the page list.
		List<PerformanceReportNuxtEntity> list = new ArrayList<>();
		// A lambda cannot assign a local variable, so this holder carries the totals out of the
		// callback; it stays null only if no total row is read.
		AtomicReference<PerformanceReportCounts> countsRef = new AtomicReference<>(null);

		// The rows the mapper returns are all null and the list from query is discarded; only the
		// side effects on list and countsRef matter.
		jdbcTemplate.query(query.toString(), (rs, rowNum) -> {

			// The total row is recognised by its fixed label rather than by position, since UNION
			// ALL without ORDER BY sets no row order.
			if ("Grand Total".equals(rs.getString("DEPARTMENTNAME"))) {

				// Capped at five, like the person report, to match the five grand-total slots.
				final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

				ReportModel tmp = new ReportModel();

				// The same false/false call as the detail rows: after the UNION, the total row's
				// custom values sit under the placeholder aliases, so the per-row collector holds
				// them.
				PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);

				// rowCount comes from the total row's ROWCOUNT, so it counts departments, not
				// users.
				countsRef.set(
						PerformanceReportCounts.builder()
								.rowCount(rs.getLong("ROWCOUNT"))
								.incomingCallCount(rs.getInt("INCOMINGCALLCOUNT"))
								.contactCount(rs.getInt("CONTACTCOUNT"))
								.answeredContactCount(rs.getInt("ANSWEREDCOUNT"))
								.answeredContactRatio(rs.getDouble("ANSWEREDRATE"))
								.missedCount(rs.getInt("MISSEDCOUNT"))
								.missedRatio(rs.getDouble("MISSEDRATE"))
								.callBackCount(rs.getInt("CALLBACKCOUNT"))
								.callBackRatio(rs.getDouble("CALLBACKRATE"))
								.unsuccessfulContactCount(rs.getInt("UNSUCCESSFULCONTACTCOUNT"))
								.unsuccessfulContactRatio(rs.getDouble("UNSUCCESSFULCONTACTRATE"))
								.successfulContactCount(rs.getInt("SUCCESSFULCONTACTCOUNT"))
								.earnedCount(rs.getInt("EARNEDCOMMUNICATION"))
								.successfulContactRatio(rs.getDouble("SUCCESSFULCONTACTRATE"))
								.totalSuccessRatio(rs.getDouble("GENERALSUCCESSRATE"))
								.shortCallBack(rs.getInt("FRAUDCALLBACK"))
								.interactionRate(rs.getDouble("INTERACTIONRATE"))
								.unsuccessfullCallBack(rs.getInt("UNSUCCESSFULLCALLBACK"))

								.grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
								.grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
								.grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
								.grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
								.grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

								.build()
				);
			} else {

				// Each department row maps at most five custom values, the same as the total row.
				final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

				ReportModel tmp = new ReportModel();

				PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);

				// Read once so the trim below and the actionable data share the same text.
				String departmentName = rs.getString("DEPARTMENTNAME");
				// Here the flag is unboxed directly, so it has to be non-null. With the flag on
				// and a comma present, "Acme, Sales" becomes "Sales"; names without a comma are
				// kept whole.
				String organization = request.getCompanyNameTrim() && departmentName != null && departmentName.contains(",") ? departmentName.substring(departmentName.indexOf(",") + 1).trim() : departmentName;
				// getLong would turn a NULL ID into 0, so getObject is checked first and a real
				// null goes into the actionable data.
				final Long value = rs.getObject("DEPARTMENTID") == null ? null : rs.getLong("DEPARTMENTID");

				// The organization cell carries the display name and an actionable value tagged
				// "organization"/"department" built from that name and ID. Rates use the same "-"
				// or "%" formatting as the person rows.
				list.add(PerformanceReportNuxtEntity.builder()
						.incomingCallCount(rs.getInt("INCOMINGCALLCOUNT"))
						.contactCount(rs.getInt("CONTACTCOUNT"))
						.answeredCallCount(rs.getInt("ANSWEREDCOUNT"))
						.answeredCallRate(rs.getDouble("ANSWEREDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("ANSWEREDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.missed(rs.getInt("MISSEDCOUNT"))
						.missedRate(rs.getDouble("MISSEDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("MISSEDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.callBackCount(rs.getInt("CALLBACKCOUNT"))
						.callBackRate(rs.getDouble("CALLBACKRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("CALLBACKRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.unsuccessfulContactCount(rs.getInt("UNSUCCESSFULCONTACTCOUNT"))
						.unsuccessfulContactRate(rs.getDouble("UNSUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("UNSUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.unsuccessfulCallBack(rs.getInt("UNSUCCESSFULLCALLBACK"))
						.fraudCallBack(rs.getInt("FRAUDCALLBACK"))
						.successfulContactCount(rs.getInt("SUCCESSFULCONTACTCOUNT"))
						.earnedCommunication(rs.getInt("EARNEDCOMMUNICATION"))
						.successfulContactRate(rs.getDouble("SUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("SUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.generalSuccessRate(rs.getDouble("GENERALSUCCESSRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("GENERALSUCCESSRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.interactionRate(rs.getDouble("INTERACTIONRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("INTERACTIONRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

						.organization(ActionableData.builder()
								.text(organization)
								.values(ReportUtility.buildActionableDataValue("organization", "department", organization, value))
								.build())

						.id(rs.getLong("DEPARTMENTID"))
						.companyId(rs.getLong("COMPANYID"))

						.optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
						.optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
						.optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
						.optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
						.optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

						.build());
			}

			// The RowMapper needs a return value, but the results are already collected through
			// list and countsRef.
			return null;
		});

		// The page rows only; the 'Grand Total' row was routed to countsRef.
		result.put("list", list);
		// Non-null in practice, because GrandTotal always yields one row even when nothing
		// matches.
		result.put("count", countsRef.get());

		return result;
	}

	/**
	 * The same three-CTE approach as the department report, grouped by site. Custom columns in
	 * both MainLines and GrandTotal come from the grand-total formulas with the GRANDTOTAL text
	 * removed, so both use the bare placeholder aliases.
	 */
	public Map<String, Object> getCachedSitePerformanceReport(CallListReportNuxtRequest request, Long cacheId) {

		Map<String, Object> result = new HashMap<>();

		// Only this fragment is built; the per-row formulas are not used in the site query.
		StringBuilder customGrandTotalColumnNames = new StringBuilder();

		if (request.isHasCustomColumnDefinitions()) {

			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

				// Removing "GRANDTOTAL" later turns each alias back into the bare placeholder
				// name, such as optional1.
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
						.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}

		// Sums the stored per-user counts per site and recomputes the rates from those sums, with
		// zero guards. The column order must stay in step with the site GrandTotal CTE.
		StringBuilder query = new StringBuilder(
				"WITH MainLines AS (SELECT SITENAME, SITEID, COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +

						"SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, " +
						"SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, " +
						"SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, " +
						"SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, " +

						"SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
						"SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, " +
						"SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +

						"CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
						" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE "

						+ "").append(customGrandTotalColumnNames.toString().replace("GRANDTOTAL", "")).append(" " +
						"FROM PerformanceReportCache " +

						"WHERE CACHEID = ").
						append(cacheId).
						append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND COMPANYID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

		// One MainLines row per site ID, name and company combination.
		query.append(" GROUP BY SITEID, SITENAME, COMPANYID ");

		final long remainingRecord = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
		final boolean existsTop = (!request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop());

		// Pages the grouped sites inside the CTE; setOrderAndSortSite maps the sort key to a
		// MainLines column.
		query.append("), PagedLines AS (SELECT * FROM MainLines ORDER BY ").append(setOrderAndSortSite(request)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY").append("),");

		// Totals over all filtered sites. The literal label and NULL IDs keep the columns aligned
		// with MainLines for the UNION, and the custom formulas are evaluated over MainLines.
		query.append("GrandTotal AS (SELECT " +

				"'Grand Total' AS SITENAME, " +
				"NULL AS SITEID, " +
				"NULL AS COMPANYID, " +

				"SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, " +
				"SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +
				"SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, " +
				"SUM(MISSEDCOUNT) AS MISSEDCOUNT, " +
				"SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, " +
				"SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, " +
				"SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, " +
				"CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, " +

				"SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
				"SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, " +
				"SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
				" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE "

				+ "").append(customGrandTotalColumnNames.toString().replace("GRANDTOTAL", "")).append(" FROM MainLines) ");

		// ROWCOUNT is 0 on page rows and holds the site count on the total row, which is always
		// present.
		query.append("SELECT 0 AS [ROWCOUNT], * FROM PagedLines UNION ALL SELECT (SELECT COUNT(*) FROM MainLines) AS [ROWCOUNT], * FROM GrandTotal;");

		getLogger().debug("QUERY::  {}", query);

		List<PerformanceReportNuxtEntity> list = new ArrayList<>();
		AtomicReference<PerformanceReportCounts> countsRef = new AtomicReference<>(null);

		// The results are discarded, as in the department report; rows are routed by name instead.
		jdbcTemplate.query(query.toString(), (rs, rowNum) -> {

			// A site row is treated as the total only when its name is exactly 'Grand Total'.
			if ("Grand Total".equals(rs.getString("SITENAME"))) {

				final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

				ReportModel tmp = new ReportModel();
				// Reads the custom values under the placeholder aliases that the UNION gives the
				// total row.
				PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);

				// rowCount is the number of grouped sites before paging.
				countsRef.set(
						PerformanceReportCounts.builder()
								.rowCount(rs.getLong("ROWCOUNT"))
								.incomingCallCount(rs.getInt("INCOMINGCALLCOUNT"))
								.contactCount(rs.getInt("CONTACTCOUNT"))
								.answeredContactCount(rs.getInt("ANSWEREDCOUNT"))
								.answeredContactRatio(rs.getDouble("ANSWEREDRATE"))
								.missedCount(rs.getInt("MISSEDCOUNT"))
								.missedRatio(rs.getDouble("MISSEDRATE"))
								.callBackCount(rs.getInt("CALLBACKCOUNT"))
								.callBackRatio(rs.getDouble("CALLBACKRATE"))
								.unsuccessfulContactCount(rs.getInt("UNSUCCESSFULCONTACTCOUNT"))
								.unsuccessfulContactRatio(rs.getDouble("UNSUCCESSFULCONTACTRATE"))
								.successfulContactCount(rs.getInt("SUCCESSFULCONTACTCOUNT"))
								.earnedCount(rs.getInt("EARNEDCOMMUNICATION"))
								.successfulContactRatio(rs.getDouble("SUCCESSFULCONTACTRATE"))
								.totalSuccessRatio(rs.getDouble("GENERALSUCCESSRATE"))
								.shortCallBack(rs.getInt("FRAUDCALLBACK"))
								.unsuccessfullCallBack(rs.getInt("UNSUCCESSFULLCALLBACK"))
								.interactionRate(rs.getDouble("INTERACTIONRATE"))

								.grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
								.grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
								.grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
								.grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
								.grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

								.build()
				);
			} else {

				final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

				ReportModel tmp = new ReportModel();
				// Fills the five optional slots for this site row from its placeholder columns.
				PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);

				// Read once for both the trim and the actionable data.
				String siteName = rs.getString("SITENAME");
				// The flag is unboxed directly here too, so it has to be non-null. Text up to the
				// first comma is dropped only when a comma exists.
				String organization = request.getCompanyNameTrim() && siteName != null && siteName.contains(",") ? siteName.substring(siteName.indexOf(",") + 1).trim() : siteName;
				// Keeps a NULL SITEID as null instead of the 0 that getLong would return.
				final Long value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");
				// The organization cell is tagged "site". id and companyId come from getLong, so
				// NULLs there become 0.
				list.add(PerformanceReportNuxtEntity.builder()

						.incomingCallCount(rs.getInt("INCOMINGCALLCOUNT"))
						.contactCount(rs.getInt("CONTACTCOUNT"))
						.answeredCallCount(rs.getInt("ANSWEREDCOUNT"))
						.answeredCallRate(rs.getDouble("ANSWEREDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("ANSWEREDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.missed(rs.getInt("MISSEDCOUNT"))
						.missedRate(rs.getDouble("MISSEDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("MISSEDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.callBackCount(rs.getInt("CALLBACKCOUNT"))
						.callBackRate(rs.getDouble("CALLBACKRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("CALLBACKRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.unsuccessfulContactCount(rs.getInt("UNSUCCESSFULCONTACTCOUNT"))
						.unsuccessfulCallBack(rs.getInt("UNSUCCESSFULLCALLBACK"))
						.fraudCallBack(rs.getInt("FRAUDCALLBACK"))
						.unsuccessfulContactRate(rs.getDouble("UNSUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("UNSUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.interactionRate(rs.getDouble("INTERACTIONRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("INTERACTIONRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.successfulContactCount(rs.getInt("SUCCESSFULCONTACTCOUNT"))
						.earnedCommunication(rs.getInt("EARNEDCOMMUNICATION"))
						.successfulContactRate(rs.getDouble("SUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("SUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.generalSuccessRate(rs.getDouble("GENERALSUCCESSRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("GENERALSUCCESSRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.interactionRate(rs.getDouble("INTERACTIONRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("INTERACTIONRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

						.organization(ActionableData.builder()
								.text(organization)
								.values(ReportUtility.buildActionableDataValue("organization", "site", organization, value))
								.build())

						.id(rs.getLong("SITEID"))
						.companyId(rs.getLong("COMPANYID"))

						.optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
						.optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
						.optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
						.optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
						.optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

						.build());
			}

			// The return value is unused; list and countsRef carry the results.
			return null;
		});

		// Page rows only; the total row went to countsRef.
		result.put("list", list);
		result.put("count", countsRef.get());

		return result;
	}

	/**
	 * The same three-CTE pattern grouped per company. Names come from a LEFT JOIN to the Company
	 * table, so a cache company without a Company row still appears, with a NULL name. Custom
	 * columns use the grand-total formulas with the GRANDTOTAL text stripped, as in the site
	 * report.
	 */
	public Map<String, Object> getCachedCompanyPerformanceReport(CallListReportNuxtRequest request, Long cacheId) {

		Map<String, Object> result = new HashMap<>();

		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();

		if (request.isHasCustomColumnDefinitions()) {

			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {

				customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula())
						.append(" AS ").append(customColumnDefinition.getColumnPlaceholderName());

				// Only this fragment feeds the company SQL, in both MainLines and GrandTotal.
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula())
						.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}

		// COMPANYID is qualified with prc because both joined tables have that column, and an
		// unqualified name would be ambiguous. The column order must match the company GrandTotal
		// CTE.
		StringBuilder query = new StringBuilder(
				"WITH MainLines AS (SELECT C.COMPANYNAME, prc.COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +

						"SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
						" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, " +
						"SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, " +
						"SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK," +
						" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, " +
						"SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, " +

						"SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
						"SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, " +
						"SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
						"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +

						"CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
						" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE "

						+ "").append(customGrandTotalColumnNames.toString().replace("GRANDTOTAL", "")).append(" " +
						"FROM PerformanceReportCache prc " +
						"LEFT JOIN Company C on prc.COMPANYID = C.COMPANYID " +

						"WHERE CACHEID = ").
						append(cacheId).
						append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND prc.COMPANYID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "").
						append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( ".concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

		// One row per company ID and joined name.
		query.append(" GROUP BY prc.COMPANYID, C.COMPANYNAME ");

		final long remainingRecord = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
		final boolean existsTop = (!request.getPage().equals(1) && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop());

		// Pages the grouped companies; setOrderAndSortCompany supplies the key over MainLines
		// columns.
		query.append("), PagedLines AS (SELECT * FROM MainLines ORDER BY ").append(setOrderAndSortCompany(request)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY").append("),");

		// Only two label columns lead here, because company MainLines has no site or department
		// columns; the rest line up with MainLines for the UNION.
		query.append("GrandTotal AS (SELECT 'Grand Total' AS COMPANYNAME, NULL AS COMPANYID, " +
				"SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +
				"SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, " +
				"SUM(MISSEDCOUNT) AS MISSEDCOUNT, " +
				"SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, " +
				"SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK," +
				" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, " +
				"SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, " +
				"SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
				"SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
				"CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
				" CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE "

				+ customGrandTotalColumnNames.toString().replace("GRANDTOTAL", "") + " FROM MainLines) ");

		// The total row carries the company count in ROWCOUNT; page rows carry 0.
		query.append("SELECT 0 AS [ROWCOUNT], * FROM PagedLines UNION ALL SELECT (SELECT COUNT(*) FROM MainLines) AS [ROWCOUNT], * FROM GrandTotal;");

		getLogger().debug("QUERY::  {}", query);

		List<PerformanceReportNuxtEntity> list = new ArrayList<>();
		AtomicReference<PerformanceReportCounts> countsRef = new AtomicReference<>(null);

		// Results are routed by name into list and countsRef, and the returned list is ignored.
		jdbcTemplate.query(query.toString(), (rs, rowNum) -> {

			// A company whose joined name is NULL is never mistaken for the total row, because the
			// equals call is on the literal.
			if ("Grand Total".equals(rs.getString("COMPANYNAME"))) {

				final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

				ReportModel tmp = new ReportModel();
				// The total row's custom values are under the placeholder aliases, so the per-row
				// collector is read.
				PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);

				// rowCount here is the number of grouped companies before paging.
				countsRef.set(
						PerformanceReportCounts.builder()
								.rowCount(rs.getLong("ROWCOUNT"))
								.incomingCallCount(rs.getInt("INCOMINGCALLCOUNT"))
								.contactCount(rs.getInt("CONTACTCOUNT"))
								.answeredContactCount(rs.getInt("ANSWEREDCOUNT"))
								.answeredContactRatio(rs.getDouble("ANSWEREDRATE"))
								.missedCount(rs.getInt("MISSEDCOUNT"))
								.missedRatio(rs.getDouble("MISSEDRATE"))
								.callBackCount(rs.getInt("CALLBACKCOUNT"))
								.callBackRatio(rs.getDouble("CALLBACKRATE"))
								.unsuccessfulContactCount(rs.getInt("UNSUCCESSFULCONTACTCOUNT"))
								.unsuccessfulContactRatio(rs.getDouble("UNSUCCESSFULCONTACTRATE"))
								.successfulContactCount(rs.getInt("SUCCESSFULCONTACTCOUNT"))
								.earnedCount(rs.getInt("EARNEDCOMMUNICATION"))
								.successfulContactRatio(rs.getDouble("SUCCESSFULCONTACTRATE"))
								.totalSuccessRatio(rs.getDouble("GENERALSUCCESSRATE"))
								.shortCallBack(rs.getInt("FRAUDCALLBACK"))
								.unsuccessfullCallBack(rs.getInt("UNSUCCESSFULLCALLBACK"))
								.interactionRate(rs.getDouble("INTERACTIONRATE"))

								.grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
								.grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
								.grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
								.grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
								.grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

								.build()
				);

			} else {

				final int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

				ReportModel tmp = new ReportModel();
				PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, false);

				// No comma trimming is applied to company names; a missing Company row leaves the
				// name null.
				String name = rs.getObject("COMPANYNAME") == null ? null : rs.getString("COMPANYNAME");
				// Keeps a NULL COMPANYID as null for the actionable data, instead of 0.
				final Long value = rs.getObject("COMPANYID") == null ? null : rs.getLong("COMPANYID");

				// The organization cell is tagged "company". id comes from getLong, so a NULL ID
				// becomes 0. No companyId is set, since the row is the company itself.
				list.add(PerformanceReportNuxtEntity.builder()
						.incomingCallCount(rs.getInt("INCOMINGCALLCOUNT"))
						.contactCount(rs.getInt("CONTACTCOUNT"))
						.answeredCallCount(rs.getInt("ANSWEREDCOUNT"))
						.answeredCallRate(rs.getDouble("ANSWEREDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("ANSWEREDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.missed(rs.getInt("MISSEDCOUNT"))
						.missedRate(rs.getDouble("MISSEDRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("MISSEDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.callBackCount(rs.getInt("CALLBACKCOUNT"))
						.callBackRate(rs.getDouble("CALLBACKRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("CALLBACKRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

						.unsuccessfulContactCount(rs.getInt("UNSUCCESSFULCONTACTCOUNT"))
						.unsuccessfulContactRate(rs.getDouble("UNSUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("UNSUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.interactionRate(rs.getDouble("INTERACTIONRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("INTERACTIONRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

						.successfulContactCount(rs.getInt("SUCCESSFULCONTACTCOUNT"))
						.earnedCommunication(rs.getInt("EARNEDCOMMUNICATION"))
						.unsuccessfulCallBack(rs.getInt("UNSUCCESSFULLCALLBACK"))
						.fraudCallBack(rs.getInt("FRAUDCALLBACK"))
						.successfulContactRate(rs.getDouble("SUCCESSFULCONTACTRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("SUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
						.generalSuccessRate(rs.getDouble("GENERALSUCCESSRATE") == 0.0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(rs.getDouble("GENERALSUCCESSRATE")), request.getDigitsAfterFloatPoint()).concat("%"))

						.organization(ActionableData.builder()
								.text(name)
								.values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
								.build())

						.id(rs.getLong("COMPANYID"))

						.optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
						.optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
						.optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
						.optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
						.optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)

						.build());
			}

			// The return value is unused; results travel through list and countsRef.
			return null;
		});

		// Page rows only.
		result.put("list", list);
		result.put("count", countsRef.get());

		return result;
	}

	/**
	 * Stores a computed person report: one lookup row holding the request parameters, then the
	 * entities from "list" in batches of 25 rows per INSERT, all under the new lookup ID. Returns
	 * that ID, or 0 when the list is empty. The map must hold a non-null "list" of person
	 * entities, since its size is read unconditionally.
	 */
	public Long addToCache(Map<String, Object> reportResponse, String requestParameter) {

		// Receives the identity value the database generates for the new lookup row.
		GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
		MapSqlParameterSource map = new MapSqlParameterSource();

		// Unchecked cast; a list of any other element type fails only when an element is read as a
		// person entity.
		List<PersonPerformanceReportNuxtEntity> entityList = (List<PersonPerformanceReportNuxtEntity>) reportResponse.get("list");

		// Stored exactly as passed. A later lookup matches only if its re-serialised JSON equals
		// this text, so callers pass either the request JSON or the stripped form from removeAuth.
		map.addValue("requestParameter", requestParameter);

		// GETDATE() stamps the row with database time, which the today-only window in both lookups
		// is compared against.
		StringBuilder query = new StringBuilder("INSERT INTO ReportCacheLookup(CREATEDATETIME, PARAMETERS) VALUES (GETDATE(), :requestParameter)");

		// Returned unchanged when there is nothing to store.
		Long cacheId = 0L;

		// No lookup row is written for an empty report, so empty results are never served from
		// cache.
		if (!CollectionUtils.isEmpty(entityList)) {

			parameterJdbcTemplate.update(query.toString(), map, keyHolder);
			// The new ID becomes CACHEID on every detail row and is returned to the caller for the
			// read methods.
			cacheId = keyHolder.getKey().longValue();
		}

		// The step is capped at the list size. For 60 rows, batches start at 0, 25 and 50 and
		// cover rows 0-24, 25-49 and 50-59; i then becomes 60 and the loop ends. An empty list
		// skips the loop.
		for (int i = 0; i < entityList.size(); i = Math.min(i + 25, entityList.size())) {

			// The column order here must match the order values are appended below, one value per
			// column.
			query = new StringBuilder("INSERT INTO " +
					"PerformanceReportCache(CACHEID, USERID, TITLE, EMPLOYEERECORDNUMBER, USERTYPE, DEPARTMENTID, SITEID, COMPANYID, USERNAME, DEPARTMENTNAME, " +
					"SITENAME, INCOMINGCALLCOUNT, CONTACTCOUNT, ANSWEREDCOUNT, ANSWEREDRATE, MISSEDCOUNT, MISSEDRATE, CALLBACKCOUNT, CALLBACKRATE, " +
					"UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, SUCCESSFULCONTACTCOUNT, EARNEDCOMMUNICATION, SUCCESSFULCONTACTRATE, GENERALSUCCESSRATE, " +
					"FRAUDCALLBACK, UNSUCCESSFULLCALLBACK, NOTES, INTERACTIONRATE) VALUES ");

			// Appends one parenthesised VALUES tuple per entity in this batch.
			for (var j = i; j < Math.min(i + 25, entityList.size()); j++) {

				// Every tuple starts with the cache ID, so all rows of this report share it.
				query.append("( ").append(cacheId).append(", ");
				// Numbers are appended as text; a null boxed value appends "null", which SQL reads
				// as NULL.
				query.append(entityList.get(j).getUserId()).append(", ");
				// A null title is stored as an empty string rather than NULL. Other text has its
				// single quotes doubled so it stays inside the literal.
				query.append(Objects.isNull(entityList.get(j).getTitle()) ?

						         "''" : "'" + escapeQuotes(entityList.get(j).getTitle()) + "'").append(", ");
				query.append(Objects.isNull(entityList.get(j).getRecordNo()) ?

						         "''" : "'" + escapeQuotes(entityList.get(j).getRecordNo()) + "'").append(", ");
				query.append(Objects.isNull(entityList.get(j).getTypeName()) ?

						         "''" : "'" + escapeQuotes(entityList.get(j).getTypeName()) + "'").append(", ");
				// IDs are written unquoted, as numbers; the read queries filter on these columns
				// with IN lists.
				query.append(entityList.get(j).getDepartmentId()).append(", ");
				query.append(entityList.get(j).getSiteId()).append(", ");
				query.append(entityList.get(j).getCompanyId()).append(", ");
				// Name, department and site are always quoted. A null value passes through
				// escapeQuotes as null and is appended as the text null between quotes.
				query.append("'").append(escapeQuotes(entityList.get(j).getName())).append("', ");
				query.append("'").append(escapeQuotes(entityList.get(j).getDepartment())).append("', ");
				query.append("'").append(escapeQuotes(entityList.get(j).getSite())).append("', ");
				// The counts are written as plain integers; the read queries sum them for the
				// grouped reports.
				query.append(entityList.get(j).getIncomingCallCount()).append(", ");
				query.append(entityList.get(j).getContactCount()).append(", ");
				query.append(entityList.get(j).getAnsweredCallCount()).append(", ");
				// Reverses the mapper's display format: "-" becomes 0, otherwise "%" is removed
				// and the rest is parsed, so " 42.5% " is stored as 42.5. A null rate string
				// throws, and text that does not parse as a float throws NumberFormatException
				// before this batch runs.
				query.append((entityList.get(j).getAnsweredCallRate().strip().equals("-") ?

						         0f : Float.parseFloat(entityList.get(j).getAnsweredCallRate().replace("%", "").strip()))).append(", ");
				// The missed count is stored as-is; the grouped rates later divide by it or by the
				// contact count.
				query.append(entityList.get(j).getMissed()).append(", ");
				query.append((entityList.get(j).getMissedRate().strip().equals("-") ?

						         0f : Float.parseFloat(entityList.get(j).getMissedRate().replace("%", "").strip()))).append(", ");
				query.append(entityList.get(j).getCallBackCount()).append(", ");
				// Stored callback rates are shown only in the person report; the grouped reports
				// recompute the rate from summed callback and missed counts.
				query.append((entityList.get(j).getCallBackRate().strip().equals("-") ?

						         0f : Float.parseFloat(entityList.get(j).getCallBackRate().replace("%", "").strip()))).append(", ");
				query.append(entityList.get(j).getUnsuccessfulContactCount()).append(", ");
				query.append((entityList.get(j).getUnsuccessfulContactRate().strip().equals("-") ?

						         0f : Float.parseFloat(entityList.get(j).getUnsuccessfulContactRate().replace("%", "").strip()))).append(", ");
				// Both counts feed the general success rate, which the grouped queries recompute
				// as (successful + earned) / contacts.
				query.append(entityList.get(j).getSuccessfulContactCount()).append(", ");
				query.append(entityList.get(j).getEarnedCommunication()).append(", ");
				query.append((entityList.get(j).getSuccessfulContactRate().strip().equals("-") ?

						         0f : Float.parseFloat(entityList.get(j).getSuccessfulContactRate().replace("%", "").strip()))).append(", ");
				// The same "-" to 0 rule applies to the general success rate.
				query.append((entityList.get(j).getGeneralSuccessRate().strip().equals("-") ?

						         0f : Float.parseFloat(entityList.get(j).getGeneralSuccessRate().replace("%", "").strip()))).append(", ");
				// Written as integers; the totals queries sum them as the fraud and unsuccessful
				// callback totals.
				query.append(entityList.get(j).getFraudCallBack()).append(", ");
				query.append(entityList.get(j).getUnsuccessfulCallBack()).append(", ");
				// Notes are always quoted. The mappers turn null notes into an empty string, so
				// rows that passed through them never write the text null here.
				query.append("'").append(escapeQuotes(entityList.get(j).getNotes())).append("'").append(", ");
				// The interaction rate is written inside quotes, unlike the other rates, and ends
				// the tuple with "), ".
				query.append("'").append((entityList.get(j).getInteractionRate().strip().equals("-") ?

						0f : Float.parseFloat(entityList.get(j).getInteractionRate().replace("%", "").strip()))).append("'").append("), ");
			}

			// Cuts from the last ", ", which is the separator after the final tuple's closing
			// parenthesis, so "(...), (...), " becomes "(...), (...)".
			query = new StringBuilder(query.substring(0, query.lastIndexOf(", ")));
			// Each batch is executed as its own statement, so one SQL call handles up to 25 rows.
			jdbcTemplate.update(query.toString());
		}

		// 0 for an empty list, otherwise the generated lookup ID.
		return cacheId;
	}

	// Doubles single quotes so text values can sit inside SQL string literals.
	private static String escapeQuotes(String value) {

		// For example O'Brien becomes O''Brien, which SQL Server reads back as O'Brien; null is
		// returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Empties both cache tables in one call; afterwards both lookups return null until addToCache
	 * runs again.
	 */
	public void deleteAllCache() {

		// Two statements sent as one batch, which SQL Server accepts; the lookup rows are removed
		// first.
		String query = "DELETE FROM ReportCacheLookup; " +
				"DELETE FROM PerformanceReportCache";

		jdbcTemplate.update(query);
	}

	/**
	 * Turns the request's sort key into ORDER BY text for the person query. A leading "-" means
	 * descending, so "-missedRate" gives " MISSEDRATE DESC". Only fixed column names or an
	 * optional placeholder ever reach the SQL, never the raw key. The sort value must be non-null.
	 */
	private StringBuilder setOrderAndSortPerson(CallListReportNuxtRequest request) {

		StringBuilder orderKey = new StringBuilder();
		// Descending is decided only by a leading dash.
		boolean rev = request.getSort().startsWith("-");
		// Everything after the first dash is used, so "-name" becomes "name"; without a dash the
		// key is used as given.
		String sort = request.getSort().startsWith("-") ? request.getSort().substring(request.getSort().indexOf("-") + 1) : request.getSort();

		// Keys not listed, including "generalSuccessRate" and "interactionRate", fall to the
		// default branch.
		switch (sort) {
			case "name":
				orderKey.append(" USERNAME ").append(rev ? "DESC" : "ASC");
				break;
			case "title":
				orderKey.append(" TITLE ").append(rev ? "DESC" : "ASC");
				break;
			case "typeName":
				orderKey.append(" USERTYPE ").append(rev ? "DESC" : "ASC");
				break;
			case "notes":
				orderKey.append(" Notes ").append(rev ? "DESC" : "ASC");
				break;
			case "department":
				orderKey.append(" DEPARTMENTNAME ").append(rev ? "DESC" : "ASC");
				break;
			case "site":
				orderKey.append(" SITENAME ").append(rev ? "DESC" : "ASC");
				break;

			case "incomingCallCount":
				orderKey.append(" INCOMINGCALLCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "contactCount":
				orderKey.append(" CONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallCount":
				orderKey.append(" ANSWEREDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallRate":
				orderKey.append(" ANSWEREDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "missed":
				orderKey.append(" MISSEDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "missedRate":
				orderKey.append(" MISSEDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackCount":
				orderKey.append(" CALLBACKCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackRate":
				orderKey.append(" CALLBACKRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulCallBack":
				orderKey.append(" UNSUCCESSFULLCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "fraudCallBack":
				orderKey.append(" FRAUDCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactCount":
				orderKey.append(" UNSUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactRate":
				orderKey.append(" UNSUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactCount":
				orderKey.append(" SUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "earnedCommunication":
				orderKey.append(" EARNEDCOMMUNICATION ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactRate":
				orderKey.append(" SUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;

			// The default branch handles optional placeholders and any unknown key.
			default:

				// A placeholder can be sorted on only when a custom definition uses it, because
				// only then does the alias exist in the SELECT; for example "-optional2" gives
				// "optional2 DESC" when a definition is named optional2.
				if (request.isHasCustomColumnDefinitions()) {

					// The request key must match a definition's placeholder exactly; a matching
					// key without a matching definition falls through to the name sort.
					if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

						orderKey.append("optional1").append(rev ? " DESC" : " ASC");
					} else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

						orderKey.append("optional2").append(rev ? " DESC" : " ASC");
					} else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

						orderKey.append("optional3").append(rev ? " DESC" : " ASC");
					} else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

						orderKey.append("optional4").append(rev ? " DESC" : " ASC");
					} else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

						orderKey.append("optional5").append(rev ? " DESC" : " ASC");
					} else {

						// Unknown keys sort by name ascending, and a leading dash is ignored.
						orderKey.append(" USERNAME ASC");
					}

					// Without this break, execution would continue into the append below and
					// produce two column names with no comma between them, which is invalid ORDER
					// BY text.
					break;
				}

				// With no custom definitions, every unknown key sorts by user name ascending.
				orderKey.append(" USERNAME ").append("ASC");
		}

		return orderKey;
	}

	/**
	 * The department version of the key mapping; its columns refer to MainLines inside PagedLines,
	 * and the name column is reached through the key "organization".
	 */
	private StringBuilder setOrderAndSortDepartment(CallListReportNuxtRequest request) {

		StringBuilder orderKey = new StringBuilder();
		boolean rev = request.getSort().startsWith("-");
		// As in the person version, only a leading dash marks descending and is removed from the
		// key.
		String sort = request.getSort().startsWith("-") ? request.getSort().substring(request.getSort().indexOf("-") + 1) : request.getSort();

		// Keys not listed, including the general success and interaction rates, use the default
		// branch.
		switch (sort) {
			// The UI's organization column maps to the grouped department name.
			case "organization":
				orderKey.append(" DEPARTMENTNAME ").append(rev ? "DESC" : "ASC");
				break;
			case "incomingCallCount":
				orderKey.append(" INCOMINGCALLCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "contactCount":
				orderKey.append(" CONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallCount":
				orderKey.append(" ANSWEREDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallRate":
				orderKey.append(" ANSWEREDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "missed":
				orderKey.append(" MISSEDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "missedRate":
				orderKey.append(" MISSEDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackCount":
				orderKey.append(" CALLBACKCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackRate":
				orderKey.append(" CALLBACKRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulCallBack":
				orderKey.append(" UNSUCCESSFULLCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "fraudCallBack":
				orderKey.append(" FRAUDCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactCount":
				orderKey.append(" UNSUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactRate":
				orderKey.append(" UNSUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactCount":
				orderKey.append(" SUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "earnedCommunication":
				orderKey.append(" EARNEDCOMMUNICATION ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactRate":
				orderKey.append(" SUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;
			// Optional placeholders are accepted only when a definition declares them; anything
			// else sorts by department name ascending.
			default:

				// Within this branch, a key that matches no declared placeholder still sorts by
				// name, and the break below stops a second append.
				if (request.isHasCustomColumnDefinitions()) {

					if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

						orderKey.append("optional1").append(rev ? " DESC" : " ASC");
					} else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

						orderKey.append("optional2").append(rev ? " DESC" : " ASC");
					} else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

						orderKey.append("optional3").append(rev ? " DESC" : " ASC");
					} else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

						orderKey.append("optional4").append(rev ? " DESC" : " ASC");
					} else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

						orderKey.append("optional5").append(rev ? " DESC" : " ASC");
					} else {

						// Unknown keys ignore the dash and sort ascending.
						orderKey.append(" DEPARTMENTNAME ASC");
					}

					break;
				}

				// Used when the request has no custom definitions.
				orderKey.append(" DEPARTMENTNAME ").append("ASC");
		}

		return orderKey;
	}

	/**
	 * Site version of the key mapping over the site MainLines columns; "organization" maps to
	 * SITENAME.
	 */
	private StringBuilder setOrderAndSortSite(CallListReportNuxtRequest request) {

		StringBuilder orderKey = new StringBuilder();
		boolean rev = request.getSort().startsWith("-");
		String sort = request.getSort().startsWith("-") ? request.getSort().substring(request.getSort().indexOf("-") + 1) : request.getSort();

		switch (sort) {
			// The key must be "organization", not "site", to sort the site report by name.
			case "organization":
				orderKey.append(" SITENAME ").append(rev ? "DESC" : "ASC");
				break;
			case "incomingCallCount":
				orderKey.append(" INCOMINGCALLCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "contactCount":
				orderKey.append(" CONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallCount":
				orderKey.append(" ANSWEREDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallRate":
				orderKey.append(" ANSWEREDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "missed":
				orderKey.append(" MISSEDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "missedRate":
				orderKey.append(" MISSEDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackCount":
				orderKey.append(" CALLBACKCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackRate":
				orderKey.append(" CALLBACKRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulCallBack":
				orderKey.append(" UNSUCCESSFULLCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "fraudCallBack":
				orderKey.append(" FRAUDCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactCount":
				orderKey.append(" UNSUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactRate":
				orderKey.append(" UNSUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactCount":
				orderKey.append(" SUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "earnedCommunication":
				orderKey.append(" EARNEDCOMMUNICATION ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactRate":
				orderKey.append(" SUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;
			// Optional placeholders follow the same declared-only rule; every other key sorts by
			// site name ascending.
			default:

				if (request.isHasCustomColumnDefinitions()) {

					if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

						orderKey.append("optional1").append(rev ? " DESC" : " ASC");
					} else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

						orderKey.append("optional2").append(rev ? " DESC" : " ASC");
					} else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

						orderKey.append("optional3").append(rev ? " DESC" : " ASC");
					} else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

						orderKey.append("optional4").append(rev ? " DESC" : " ASC");
					} else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

						orderKey.append("optional5").append(rev ? " DESC" : " ASC");
					} else {

						orderKey.append(" SITENAME ASC");
					}

					break;
				}

				// The fallback when no custom definitions exist.
				orderKey.append(" SITENAME ").append("ASC");
		}

		return orderKey;
	}

	/**
	 * Company version of the key mapping; "organization" maps to the joined COMPANYNAME, and the
	 * other keys use the company MainLines aliases.
	 */
	private StringBuilder setOrderAndSortCompany(CallListReportNuxtRequest request) {

		StringBuilder orderKey = new StringBuilder();
		boolean rev = request.getSort().startsWith("-");
		String sort = request.getSort().startsWith("-") ? request.getSort().substring(request.getSort().indexOf("-") + 1) : request.getSort();

		switch (sort) {
			// Companies with no Company row have a NULL name and sort together under this key.
			case "organization":
				orderKey.append(" COMPANYNAME ").append(rev ? "DESC" : "ASC");
				break;
			case "incomingCallCount":
				orderKey.append(" INCOMINGCALLCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "contactCount":
				orderKey.append(" CONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallCount":
				orderKey.append(" ANSWEREDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "answeredCallRate":
				orderKey.append(" ANSWEREDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "missed":
				orderKey.append(" MISSEDCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "missedRate":
				orderKey.append(" MISSEDRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackCount":
				orderKey.append(" CALLBACKCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "callBackRate":
				orderKey.append(" CALLBACKRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulCallBack":
				orderKey.append(" UNSUCCESSFULLCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "fraudCallBack":
				orderKey.append(" FRAUDCALLBACK ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactCount":
				orderKey.append(" UNSUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "unsuccessfulContactRate":
				orderKey.append(" UNSUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactCount":
				orderKey.append(" SUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
				break;
			case "earnedCommunication":
				orderKey.append(" EARNEDCOMMUNICATION ").append(rev ? "DESC" : "ASC");
				break;
			case "successfulContactRate":
				orderKey.append(" SUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
				break;
			// Declared optional placeholders are sortable; other keys fall back to company name
			// ascending.
			default:

				if (request.isHasCustomColumnDefinitions()) {

					if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {

						orderKey.append("optional1").append(rev ? " DESC" : " ASC");
					} else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {

						orderKey.append("optional2").append(rev ? " DESC" : " ASC");
					} else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {

						orderKey.append("optional3").append(rev ? " DESC" : " ASC");
					} else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {

						orderKey.append("optional4").append(rev ? " DESC" : " ASC");
					} else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {

						orderKey.append("optional5").append(rev ? " DESC" : " ASC");
					} else {

						orderKey.append(" COMPANYNAME ASC");
					}

					break;
				}

				// The fallback when no custom definitions exist.
				orderKey.append(" COMPANYNAME ").append("ASC");
		}

		return orderKey;
	}

	/**
	 * Returns the user IDs listed under this boss in the Usersforboss table, which the DEPEND_ME
	 * scope also reads; queryForList gives an empty list when there are none.
	 */
	public List<Integer> getSubscribersUserList(Integer bossId) {

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("bossId", bossId);

		// The boss ID is bound as a named parameter; a null ID binds NULL, and no row equals NULL
		// in SQL.
		return parameterJdbcTemplate.queryForList("SELECT USERID FROM Usersforboss WHERE BOSSID = :bossId", parameters, Integer.class);
	}

	/**
	 * Switches a request to the shared cache form. It strips the scope keys and timestamp from the
	 * JSON, like doesGlobalCacheExist, and clears the request's four ID filters in place, so the
	 * read queries span every company, site, department and user in that cache. Viewer scope
	 * fields are left untouched.
	 */
	public String removeAuth(CallListReportNuxtRequest request, String requestParameter) {

		// Invalid JSON throws here, before the request is changed.
		JSONObject parameters = new JSONObject(requestParameter);
		parameters.remove("company");
		parameters.remove("site");
		parameters.remove("department");
		parameters.remove("user");
		parameters.remove("timestamp");

		// Null lists make CollectionUtils.isEmpty true, so no IN filters are added; the caller's
		// request stays changed after this method returns.
		request.setUsers(null);
		request.setCompanies(null);
		request.setSites(null);
		request.setDepartments(null);

		// The returned text is the key under which a shared cache is stored and then found again
		// by doesGlobalCacheExist.
		return parameters.toString();
	}

	/**
	 * The only constructor, so Spring injects both templates here.
	 */
	public PerformanceReportCacheNuxtRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {

		this.jdbcTemplate = jdbcTemplate;
		this.parameterJdbcTemplate = parameterJdbcTemplate;
	}

	/**
	 * Narrows the person query to the viewer's scope. MYSELF keeps the viewer's own row. DEPEND_ME
	 * keeps users listed under the viewer as BOSSID in usersforboss.
	 */
	private void appendViewerScope(StringBuilder query, CallListReportNuxtRequest request) {
		// Both values must be present; otherwise no scope clause is added and every cached user
		// stays visible.
		if ((Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId()))) {

			// The enum value is cast to short and compared with equals, so only a boxed value of
			// the same type and number matches; other subscriber values add nothing.
			if (request.getSubscribers().equals((short) SubscriberEnums.MYSELF.getValue())) {

				// Starts with AND, so the WHERE clause with the CACHEID condition must already be
				// in the query.
				query.append(" AND ");
				// For viewer 42 this adds " AND (USERID IN (42)) ".
				query.append("(").append("USERID IN (").append(request.getViewerUserId()).append(")) ");
			} else if (request.getSubscribers().equals((short) SubscriberEnums.DEPEND_ME.getValue())) {

				// Same AND prefix, relying on the earlier WHERE.
				query.append(" AND ");
				// For viewer 42 this keeps users whose usersforboss row has BOSSID 42; DISTINCT
				// drops duplicate links, and a boss with no linked users yields an empty report.
				query.append("(").append("USERID IN (SELECT DISTINCT USERID FROM usersforboss ").append("WHERE BOSSID = ").append(request.getViewerUserId()).append(")) ");
			}
		}
	}
}
