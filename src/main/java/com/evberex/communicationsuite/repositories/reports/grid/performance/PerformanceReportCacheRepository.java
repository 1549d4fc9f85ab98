/*
 * Caches a per-person call performance report in two database tables and serves person,
 * department, site and company views from the cached rows. addToCache writes one ReportCacheLookup
 * row holding the request's parameter text and creation time, then writes the
 * PerformanceReportCache detail rows tagged with that row's generated id, which it returns.
 * doesExistInCache and doesGlobalCacheExist return the newest id created today whose stored
 * parameter text matches; the second strips the same scope keys that removeAuth strips from a
 * request. The four readers take that id, narrow rows with IN filters built from the request, sort
 * by a column index mapped through a private switch, and page with OFFSET and FETCH. Each reader
 * returns a map with a "list" of rows and a "count" of totals. deleteAllCache empties both tables.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.CompanyPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.DepartmentPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PersonPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.SitePerformanceReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
@AllArgsConstructor
public class PerformanceReportCacheRepository {

  /**
   * Runs statements whose values are spliced into the SQL text. It also runs the batched insert,
   * whose text values bind to positional ? placeholders.
   */
  private JdbcTemplate jdbcTemplate;

  /**
   * Runs the statements that bind values by name: both cache lookups, the lookup-row insert that
   * returns a generated key, and the boss user list.
   */
  private NamedParameterJdbcTemplate parameterJdbcTemplate;


  /**
   * Returns the id of today's newest lookup row whose PARAMETERS text equals the given parameters,
   * or null when there is none. The readers take that id as their cacheId.
   */
  public Long doesExistInCache(String requestParameter) {
    MapSqlParameterSource map = new MapSqlParameterSource();
    // Parsing comes first, so a requestParameter that is not JSON object text fails here with
    // JSONException before any query runs.
    JSONObject parameters =  new JSONObject(requestParameter);

    // The bound value is JSONObject's own serialization of the parsed object, not the raw input,
    // so the comparison is against that form.
    map.addValue("requestParameter", parameters.toString());

    try {
      // Casting CURRENT_TIMESTAMP to FLOAT gives days since 1900-01-01 with the time of day as a
      // fraction. FLOOR drops the fraction, so the bound is midnight today on the database clock.
      // At 14:30, an entry from 23:59 the day before is ignored. TOP 1 with ORDER BY
      // CREATEDATETIME DESC picks the newest of today's matches.
      return parameterJdbcTemplate.queryForObject("SELECT TOP 1 ID FROM ReportCacheLookup WHERE PARAMETERS = :requestParameter "
              + "AND CREATEDATETIME >= CAST(FLOOR(CAST(CURRENT_TIMESTAMP AS FLOAT)) AS DATETIME) " + "ORDER BY CREATEDATETIME DESC ", map, Long.class);
    } catch (IncorrectResultSizeDataAccessException e) {
      // queryForObject throws this when no row comes back, so null here means no matching entry
      // was created today. TOP 1 keeps the too-many-rows case from arising.
      return null;
    }
  }

  /**
   * Same lookup as doesExistInCache, but keyed on the parameters with the scope keys removed. It
   * finds an entry stored under scope-free parameter text and returns null when none was created
   * today.
   */
  public Long doesGlobalCacheExist(String requestParameter) {
    MapSqlParameterSource map = new MapSqlParameterSource();
    JSONObject parameters =  new JSONObject(requestParameter);

    // These seven keys are the same ones removeAuth strips. The two lists have to stay identical,
    // or the text looked up here stops matching the text produced there. Removing an absent key
    // does nothing, so partial parameter sets are accepted.
    parameters.remove("subscribers");
    parameters.remove("company[]");
    parameters.remove("site[]");
    parameters.remove("department[]");
    parameters.remove("user[]");
    parameters.remove("logged_in");
    parameters.remove("title[]");

    // Serialization happens after the removals, so the bound text holds only the remaining keys.
    map.addValue("requestParameter", parameters.toString());

    try {
      // The same today-only, newest-first query as doesExistInCache; only the bound text differs.
      return parameterJdbcTemplate.queryForObject("SELECT TOP 1 ID FROM ReportCacheLookup WHERE PARAMETERS = :requestParameter "
              + "AND CREATEDATETIME >= CAST(FLOOR(CAST(CURRENT_TIMESTAMP AS FLOAT)) AS DATETIME) " + "ORDER BY CREATEDATETIME DESC ", map, Long.class);
    } catch (IncorrectResultSizeDataAccessException e) {
      return null;
    }
  }

  /**
   * Returns one page of cached per-person rows under "list" and totals over every matching row
   * under "count". Two queries run against the same cacheId with the same filters and viewer
   * scope: one paged, one aggregated. Because of that, the totals do not depend on start or
   * length.
   */
  public Map<String, Object> getCachedPersonPerformanceReport(CallListReportRequest request, Long cacheId) {
    Map<String, Object> result = new HashMap<>();

    // The row mapper below reads these columns back by name, so a column renamed here must be
    // renamed there too. The text ends at CACHEID= because the id is appended next.
    StringBuilder query =  new StringBuilder(" SELECT USERNAME, TITLE, EMPLOYEERECORDNUMBER, DEPARTMENTNAME, SITENAME, INCOMINGCALLCOUNT, CONTACTCOUNT, ANSWEREDCOUNT, ANSWEREDRATE, MISSEDCOUNT, MISSEDRATE, " + "CALLBACKCOUNT, CALLBACKRATE, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, SUCCESSFULCONTACTCOUNT, EARNEDCOMMUNICATION, SUCCESSFULCONTACTRATE, GENERALSUCCESSRATE, USERID, DEPARTMENTID, " + "SITEID, COMPANYID, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK, NOTES, INTERACTIONRATE FROM PerformanceReportCache prc WHERE CACHEID= ");

    // Each non-empty request list adds an IN condition that joins its elements' toString values
    // with commas; a null or empty list adds nothing. For example, companies [3, 7] with an empty
    // site list gives " AND COMPANYID IN ( 3,7) " and no site condition.
    query.append(cacheId)
            .append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND COMPANYID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") :"")
            .append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

    // The viewer scope goes after the IN filters and before ORDER BY because it contributes
    // further AND conditions to the WHERE clause.
    appendViewerScope(query, request);

    // OFFSET/FETCH is only valid after an ORDER BY, and the helper always supplies one. With start
    // 20 and length 10, the query returns the 21st to 30th rows in that order.
    query.append(" ORDER BY ").append(orderByClauseForPersonReport(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

    // When getCompanyNameTrim is TRUE, department and site names keep only the trimmed text after
    // the first comma, so "North, Sales" becomes "Sales". A name without a comma is only trimmed,
    // since indexOf returns -1 and substring(0) keeps it all. A null flag counts as false. SQL
    // NULL counts and rates read as 0, and null NOTES become "".
    List<PersonPerformanceReportEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> PersonPerformanceReportEntity.builder()
            .name(resultSet.getString("USERNAME"))
            .title(resultSet.getString("TITLE"))
            .recordNo(resultSet.getString("EMPLOYEERECORDNUMBER"))
            .departmentName(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("DEPARTMENTNAME") != null ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME"))
            .siteName(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("SITENAME") != null ? resultSet.getString("SITENAME").substring(resultSet.getString("SITENAME").indexOf(",") + 1).trim(): resultSet.getString("SITENAME"))
            .userId(resultSet.getInt("USERID"))
            .departmentId(resultSet.getLong("DEPARTMENTID"))
            .siteId(resultSet.getLong("SITEID"))
            .companyId(resultSet.getLong("COMPANYID"))
            .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT"))
            .contactCount(resultSet.getInt("CONTACTCOUNT"))
            .answeredCallCount(resultSet.getInt("ANSWEREDCOUNT"))
            .answeredCallRate(resultSet.getDouble("ANSWEREDRATE"))
            .missedCallCount(resultSet.getInt("MISSEDCOUNT"))
            .missedCallRate(resultSet.getDouble("MISSEDRATE"))
            .callbackCount(resultSet.getInt("CALLBACKCOUNT"))
            .callbackRate(resultSet.getDouble("CALLBACKRATE"))
            .unsuccessContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
            .unsuccessContactRate(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
            .successContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT"))
            .earnedCommunication(resultSet.getInt("EARNEDCOMMUNICATION"))
            .successContactRate(resultSet.getDouble("SUCCESSFULCONTACTRATE"))
            .generalSuccessRate(resultSet.getDouble("GENERALSUCCESSRATE"))
            .shortCallBack(resultSet.getInt("FRAUDCALLBACK"))
            .unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
            .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
            .notes(resultSet.getString("NOTES") == null ? "" : resultSet.getString("NOTES")).build());

    // Rates are recomputed from the summed counts rather than averaged from per-row rates. Rows
    // answering 5 of 10 and 0 of 30 contacts give 5 / 40 * 100 = 12.5, not 25. Each CASE returns 0
    // when a divisor or numerator sum is 0. The callback rate divides by missed calls, and the
    // interaction rate is answered plus callbacks over contacts. RCOUNT counts every matching row,
    // for paging.
    query = new StringBuilder("SELECT COUNT(*) RCOUNT, " +
            "SUM(INCOMINGCALLCOUNT) TOTALINCOMINGCALLCOUNT, " +
            "SUM(CONTACTCOUNT) TOTALCONTACTCOUNT, " +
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
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END TOTALGENERALSUCCESSRATE, " +
            "SUM(FRAUDCALLBACK) TOTALFRAUDCALLBACKCOUNT, " +
            " SUM(UNSUCCESSFULLCALLBACK) TOTALUNSUCCESSFULLCALLBACKCOUNT, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE " +
            " FROM PerformanceReportCache prc WHERE CACHEID= ");
    // These filters repeat the list query's exactly. If the two ever differ, the totals and row
    // count no longer describe the rows the list pages through.
    query.append(cacheId)
            .append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND COMPANYID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

    // The totals are narrowed as the list above is.
    appendViewerScope(query, request);

    // An aggregate with no GROUP BY returns exactly one row, so queryForObject does not throw when
    // nothing matches. In that case RCOUNT is 0 and the sums and rates are SQL NULL, which getInt
    // and getDouble read as 0.
    PerformanceReportCounts counts =
            jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) ->
                    PerformanceReportCounts.builder()
                            .rowCount(resultSet.getLong("RCOUNT"))
                            .incomingCallCount(resultSet.getInt("TOTALINCOMINGCALLCOUNT"))
                            .contactCount(resultSet.getInt("TOTALCONTACTCOUNT"))
                            .answeredContactCount(resultSet.getInt("TOTALANSWEREDCOUNT"))
                            .answeredContactRatio(resultSet.getDouble("TOTALANSWEREDRATE"))
                            .missedCount(resultSet.getInt("TOTALMISSEDCOUNT"))
                            .missedRatio(resultSet.getDouble("TOTALMISSEDRATE"))
                            .callBackCount(resultSet.getInt("TOTALCALLBACKCOUNT"))
                            .callBackRatio(resultSet.getDouble("TOTALCALLBACKRATE"))
                            .unsuccessfulContactCount(resultSet.getInt("TOTALUNSUCCESSFULCONTACTCOUNT"))
                            .unsuccessfulContactRatio(resultSet.getDouble("TOTALUNSUCCESSFULCONTACTRATE"))
                            .successfulContactCount(resultSet.getInt("TOTALSUCCESSFULCONTACTCOUNT"))
                            .earnedCount(resultSet.getInt("TOTALEARNEDCOMMUNICATION"))
                            .successfulContactRatio(resultSet.getDouble("TOTALSUCCESSFULCONTACTRATE"))
                            .totalSuccessRatio(resultSet.getDouble("TOTALGENERALSUCCESSRATE"))
                            .shortCallBack(resultSet.getInt("TOTALFRAUDCALLBACKCOUNT"))
                            .unsuccessfullCallBack(resultSet.getInt("TOTALUNSUCCESSFULLCALLBACKCOUNT"))
                            .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
                            .build());


    // addToCache also looks for the rows it stores under this "list" key.
    result.put("list", list);
    result.put("count", counts);

    return result;
  }

  /**
   * Returns one page of department lines under "list" and the Grand Total under "count", both from
   * a single statement. Unlike the person report, no viewer scope is applied here; only the
   * request's IN filters narrow the rows.
   */
  public Map<String, Object> getCachedDepartmentPerformanceReport(CallListReportRequest request, Long cacheId) {
    Map<String, Object> result = new HashMap<>();

    // MainLines holds every matching department, and GrandTotal sums over MainLines. So the totals
    // and ROWCOUNT describe all lines, while PagedLines holds the requested page. For example,
    // start 0 and length 10 over 25 departments gives the first 10 lines and a ROWCOUNT of 25.
    StringBuilder query =  new StringBuilder("WITH MainLines AS (SELECT DEPARTMENTNAME, DEPARTMENTID, COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, SUM(MISSEDCOUNT) AS MISSEDCOUNT, " +
            "SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, SUM(CALLBACKCOUNT) " +
            "AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, SUM(UNSUCCESSFULCONTACTCOUNT) " +
            "AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
            "SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE FROM PerformanceReportCache WHERE CACHEID = ");
    // Filters act on the person rows before grouping, so with users [5] each department line sums
    // only that user's rows.
    query.append(cacheId)
            .append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND COMPANYID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

    // Produces one line per distinct department id, name and company id. The same department id
    // stored under two names would give two lines.
    query.append(" GROUP BY DEPARTMENTID, DEPARTMENTNAME, COMPANYID ");

    // Closes the MainLines CTE; the comma lets the GrandTotal CTE follow in the same WITH clause.
    query.append("),");

    // The final UNION ALL uses SELECT *, which pairs columns by position, so this list must match
    // MainLines column for column in order and count. The 'Grand Total' label must equal the
    // string checked in the row callback. Rates are recomputed from the MainLines sums, as in the
    // person totals.
    query.append("GrandTotal AS (SELECT 'Grand Total' AS DEPARTMENTNAME, NULL AS DEPARTMENTID, NULL AS COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, SUM(MISSEDCOUNT) " +
            "AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, SUM(CALLBACKCOUNT) " +
            "AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, SUM(UNSUCCESSFULCONTACTCOUNT) " +
            "AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
            "SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE FROM MainLines) ");

    // ORDER BY inside a CTE is accepted only together with OFFSET or TOP, so the sort and the
    // paging sit together here. The sort columns are MainLines aliases, which the department order
    // helper names.
    query.append(", PagedLines AS (SELECT * FROM MainLines ORDER BY ").append(orderByClauseForDepartmentReport(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY) ");
    // Page rows carry ROWCOUNT 0, and the single GrandTotal row carries the count of all
    // MainLines, so one result set brings back the page, the totals and the line count. ROWCOUNT
    // is a keyword, so the brackets let it serve as a column name.
    query.append("SELECT 0 AS [ROWCOUNT], * FROM PagedLines UNION ALL SELECT (SELECT COUNT(*) FROM MainLines) AS [ROWCOUNT], * FROM GrandTotal;");

    // The lambda below can only capture effectively final locals, so this list and the
    // AtomicReference act as holders it fills. GrandTotal always yields one row, so countsRef is
    // set by the time the query returns.
    List<DepartmentPerformanceReportEntity> list = new ArrayList<>();
    AtomicReference<PerformanceReportCounts> countsRef = new AtomicReference<>(null);

    // the 'Grand Total' row carries the totals and the row count, all other rows are report lines
    jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
      // Rows are told apart by label, not by their position in the result. A null department name
      // goes to the list branch, since equals(null) is false.
      if("Grand Total".equals(resultSet.getString("DEPARTMENTNAME"))){
        // ROWCOUNT on this row is the count of all MainLines, the total a pager needs.
        countsRef.set(PerformanceReportCounts.builder().rowCount(resultSet.getLong("ROWCOUNT"))
                .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT")).contactCount(resultSet.getInt("CONTACTCOUNT"))
                .answeredContactCount(resultSet.getInt("ANSWEREDCOUNT")).answeredContactRatio(resultSet.getDouble("ANSWEREDRATE"))
                .missedCount(resultSet.getInt("MISSEDCOUNT")).missedRatio(resultSet.getDouble("MISSEDRATE"))
                .callBackCount(resultSet.getInt("CALLBACKCOUNT")).callBackRatio(resultSet.getDouble("CALLBACKRATE"))
                .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT")).unsuccessfulContactRatio(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
                .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT")).earnedCount(resultSet.getInt("EARNEDCOMMUNICATION"))
                .successfulContactRatio(resultSet.getDouble("SUCCESSFULCONTACTRATE")).totalSuccessRatio(resultSet.getDouble("GENERALSUCCESSRATE"))
                .shortCallBack(resultSet.getInt("FRAUDCALLBACK"))
                .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
                .unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK")).build());
      }else{
        // Builder methods are used as they stand; each takes the MainLines column of the same
        // metric. Department names get the same after-the-first-comma trim as in the person report
        // when getCompanyNameTrim is TRUE.
        list.add(DepartmentPerformanceReportEntity.builder().genelBasariOrani(resultSet.getDouble("GENERALSUCCESSRATE")).cevaplananCagriOrani(resultSet.getDouble("ANSWEREDRATE")).iletisimBasariOrani(resultSet.getDouble("SUCCESSFULCONTACTRATE")).basarisizIletisimOrani(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
                .ilkAndaCevaplanamayanOrani(resultSet.getDouble("MISSEDRATE"))
                .geriDonusOrani(resultSet.getDouble("CALLBACKRATE")).ilkAndaCevaplanamayan(resultSet.getInt("MISSEDCOUNT")).departmentName(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("DEPARTMENTNAME") != null ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME")).gelenCagriSayisi(resultSet.getInt("INCOMINGCALLCOUNT"))
                .iletisimSayisi(resultSet.getInt("CONTACTCOUNT")).kazanilan(resultSet.getInt("EARNEDCOMMUNICATION")).basarisizIletisimSayisi(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                .geriDonusSayisi(resultSet.getInt("CALLBACKCOUNT")).iletisimBasariSayisi(resultSet.getInt("SUCCESSFULCONTACTCOUNT")).cevaplamaSayisi(resultSet.getInt("ANSWEREDCOUNT"))
                .departmentId(resultSet.getInt("DEPARTMENTID")).companyId(resultSet.getInt("COMPANYID")).shortCallBack(resultSet.getInt("FRAUDCALLBACK")).unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                .interactionRate(resultSet.getDouble("INTERACTIONRATE")).build());
      }
      // Rows are collected through side effects, so the mapper returns null, and the list of nulls
      // that query returns is discarded.
      return null;
    });

    // The list holds at most length lines. Callers read the totals and the full line count from
    // the "count" entry instead.
    result.put("list", list);
    result.put("count", countsRef.get());

    return result;
  }

  /**
   * Has the same single-statement shape as the department report, grouped by site instead. It
   * returns a paged line list under "list" and a Grand Total with the line count under "count",
   * narrowed only by the IN filters.
   */
  public Map<String, Object> getCachedSitePerformanceReport(CallListReportRequest request, Long cacheId) {
    Map<String, Object> result = new HashMap<>();

    StringBuilder query =  new StringBuilder("WITH MainLines AS (SELECT SITENAME, SITEID, COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, SUM(MISSEDCOUNT) AS MISSEDCOUNT, " +
            "SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, SUM(CALLBACKCOUNT) " +
            "AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, SUM(UNSUCCESSFULCONTACTCOUNT) " +
            "AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
            "SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE FROM PerformanceReportCache WHERE CACHEID = ");
    // These filters apply to person rows before grouping, as in the department report.
    query.append(cacheId)
            .append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND COMPANYID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

    // Produces one line per distinct site id, site name and company id.
    query.append(" GROUP BY SITEID, SITENAME, COMPANYID ");

    query.append("),");

    // Must match the site MainLines column by column for the positional UNION ALL. The 'Grand
    // Total' label goes in SITENAME, where the callback looks for it.
    query.append("GrandTotal AS (SELECT 'Grand Total' AS SITENAME, NULL AS SITEID, NULL AS COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, SUM(MISSEDCOUNT) " +
            "AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, SUM(CALLBACKCOUNT) " +
            "AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, SUM(UNSUCCESSFULCONTACTCOUNT) " +
            "AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, " +
            "SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE FROM MainLines) ");

    // Sorting uses the site helper, whose index 0 is SITENAME. Paging only trims PagedLines, so
    // the totals still cover every site line.
    query.append(", PagedLines AS (SELECT * FROM MainLines ORDER BY ").append(orderByClauseForSiteReport(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY) ");
    // Gives the same page-plus-total result set as the department report: page lines with ROWCOUNT
    // 0, then one total row carrying the MainLines count.
    query.append("SELECT 0 AS [ROWCOUNT], * FROM PagedLines UNION ALL SELECT (SELECT COUNT(*) FROM MainLines) AS [ROWCOUNT], * FROM GrandTotal;");

    List<SitePerformanceReportEntity> list = new ArrayList<>();
    // Filled once by the total row, which the aggregate GrandTotal CTE always produces.
    AtomicReference<PerformanceReportCounts> countsRef = new AtomicReference<>(null);

    jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
      // The total row is detected by its SITENAME label; a null site name is treated as an
      // ordinary line.
      if("Grand Total".equals(resultSet.getString("SITENAME"))){
        countsRef.set(PerformanceReportCounts.builder().rowCount(resultSet.getLong("ROWCOUNT"))
                .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT")).contactCount(resultSet.getInt("CONTACTCOUNT"))
                .answeredContactCount(resultSet.getInt("ANSWEREDCOUNT")).answeredContactRatio(resultSet.getDouble("ANSWEREDRATE"))
                .missedCount(resultSet.getInt("MISSEDCOUNT")).missedRatio(resultSet.getDouble("MISSEDRATE"))
                .callBackCount(resultSet.getInt("CALLBACKCOUNT")).callBackRatio(resultSet.getDouble("CALLBACKRATE"))
                .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT")).unsuccessfulContactRatio(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
                .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT")).earnedCount(resultSet.getInt("EARNEDCOMMUNICATION"))
                .successfulContactRatio(resultSet.getDouble("SUCCESSFULCONTACTRATE")).totalSuccessRatio(resultSet.getDouble("GENERALSUCCESSRATE"))
                .shortCallBack(resultSet.getInt("FRAUDCALLBACK"))
                .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
                .unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK")).build());
      }else{
        // Site names get the same after-the-first-comma trim when getCompanyNameTrim is TRUE.
        list.add(SitePerformanceReportEntity.builder().genelBasariOrani(resultSet.getDouble("GENERALSUCCESSRATE")).cevaplananCagriOrani(resultSet.getDouble("ANSWEREDRATE")).iletisimBasariOrani(resultSet.getDouble("SUCCESSFULCONTACTRATE")).basarisizIletisimOrani(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
                .ilkAndaCevaplanamayanOrani(resultSet.getDouble("MISSEDRATE"))
                .geriDonusOrani(resultSet.getDouble("CALLBACKRATE")).ilkAndaCevaplanamayan(resultSet.getInt("MISSEDCOUNT")).siteName(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("SITENAME") != null ? resultSet.getString("SITENAME").substring(resultSet.getString("SITENAME").indexOf(",") + 1).trim() : resultSet.getString("SITENAME")).gelenCagriSayisi(resultSet.getInt("INCOMINGCALLCOUNT"))
                .iletisimSayisi(resultSet.getInt("CONTACTCOUNT")).kazanilan(resultSet.getInt("EARNEDCOMMUNICATION")).basarisizIletisimSayisi(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                .geriDonusSayisi(resultSet.getInt("CALLBACKCOUNT")).iletisimBasariSayisi(resultSet.getInt("SUCCESSFULCONTACTCOUNT")).cevaplamaSayisi(resultSet.getInt("ANSWEREDCOUNT"))
                .siteId(resultSet.getInt("SITEID")).companyId(resultSet.getInt("COMPANYID")).shortCallBack(resultSet.getInt("FRAUDCALLBACK")).unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                .interactionRate(resultSet.getDouble("INTERACTIONRATE")).build());
      }
      // The mapper's own results are discarded; list and countsRef carry the output.
      return null;
    });

    result.put("list", list);
    result.put("count", countsRef.get());

    return result;
  }

  /**
   * Returns company lines and a Grand Total like the other grouped reports, taking company names
   * from the Company table through a LEFT JOIN. A company id with no Company row still gets a
   * line, with a null name.
   */
  public Map<String, Object> getCachedCompanyPerformanceReport(CallListReportRequest request, Long cacheId) {
    Map<String, Object> result = new HashMap<>();

    StringBuilder query =  new StringBuilder("WITH MainLines AS (SELECT C.COMPANYNAME, prc.COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +
            "SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, SUM(CALLBACKCOUNT) " +
            "AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, SUM(UNSUCCESSFULCONTACTCOUNT) " +
            "AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, SUM(SUCCESSFULCONTACTCOUNT) " +
            "AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE" +
            " FROM PerformanceReportCache prc LEFT JOIN Company C on prc.COMPANYID = C.COMPANYID WHERE CACHEID = ");
    // COMPANYID is qualified with prc because both joined tables have that column, and an
    // unqualified name would be ambiguous. The other filter columns are left unqualified.
    query.append(cacheId)
            .append(!CollectionUtils.isEmpty(request.getCompanies()) ? " AND prc.COMPANYID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getCompanies())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getSites()) ? " AND SITEID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getSites())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getDepartments()) ? " AND DEPARTMENTID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getDepartments())).concat(") ") : "")
            .append(!CollectionUtils.isEmpty(request.getUsers()) ? " AND USERID IN ( " .concat(StringUtils.collectionToCommaDelimitedString(request.getUsers())).concat(") ") : "");

    // Grouping includes the joined name so it can be selected, giving one line per company id and
    // name pair.
    query.append(" GROUP BY prc.COMPANYID, C.COMPANYNAME ");

    query.append("),");

    // Same positional rule: this column list must match MainLines in order and count. The label
    // must match the COMPANYNAME check in the row callback. Totals cover all company lines, not
    // only the page.
    query.append("GrandTotal AS (SELECT 'Grand Total' AS COMPANYNAME, NULL AS COMPANYID, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, " +
            "SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(ANSWEREDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(ANSWEREDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS ANSWEREDRATE, SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(MISSEDCOUNT) = 0 THEN 0 ELSE (CAST(SUM(MISSEDCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS MISSEDRATE, SUM(CALLBACKCOUNT) " +
            "AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT) = 0 OR SUM(CALLBACKCOUNT) = 0 THEN 0 ELSE (CAST(SUM(CALLBACKCOUNT) AS FLOAT) / SUM(MISSEDCOUNT) * 100) END AS CALLBACKRATE, SUM(UNSUCCESSFULCONTACTCOUNT) " +
            "AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(UNSUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS UNSUCCESSFULCONTACTRATE, SUM(SUCCESSFULCONTACTCOUNT) " +
            "AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS SUCCESSFULCONTACTRATE, " +
            "CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
            " CASE WHEN SUM(CONTACTCOUNT) = 0 OR SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST(SUM(SUCCESSFULCONTACTCOUNT) + SUM(EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT) * 100) END AS GENERALSUCCESSRATE FROM MainLines) ");

    // Paging is applied after grouping. The company helper sorts by COMPANYNAME when no index is
    // given.
    query.append(", PagedLines AS (SELECT * FROM MainLines ORDER BY ").append(orderByClauseForCompanyReport(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY) ");
    // Yields the page lines with ROWCOUNT 0, then the total row with the count of all company
    // lines.
    query.append("SELECT 0 AS [ROWCOUNT], * FROM PagedLines UNION ALL SELECT (SELECT COUNT(*) FROM MainLines) AS [ROWCOUNT], * FROM GrandTotal;");

    List<CompanyPerformanceReportEntity> list = new ArrayList<>();
    AtomicReference<PerformanceReportCounts> countsRef = new AtomicReference<>(null);

    jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
      // The total row is recognised by COMPANYNAME. A company line whose name is null because no
      // Company row matched goes to the list.
      if("Grand Total".equals(resultSet.getString("COMPANYNAME"))){
        countsRef.set(PerformanceReportCounts.builder().rowCount(resultSet.getLong("ROWCOUNT"))
                .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT")).contactCount(resultSet.getInt("CONTACTCOUNT"))
                .answeredContactCount(resultSet.getInt("ANSWEREDCOUNT")).answeredContactRatio(resultSet.getDouble("ANSWEREDRATE"))
                .missedCount(resultSet.getInt("MISSEDCOUNT")).missedRatio(resultSet.getDouble("MISSEDRATE"))
                .callBackCount(resultSet.getInt("CALLBACKCOUNT")).callBackRatio(resultSet.getDouble("CALLBACKRATE"))
                .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT")).unsuccessfulContactRatio(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
                .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT")).earnedCount(resultSet.getInt("EARNEDCOMMUNICATION"))
                .successfulContactRatio(resultSet.getDouble("SUCCESSFULCONTACTRATE")).totalSuccessRatio(resultSet.getDouble("GENERALSUCCESSRATE"))
                .shortCallBack(resultSet.getInt("FRAUDCALLBACK"))
                .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
                .unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK")).build());
      }else{
        // Company names are passed through unchanged; unlike department and site names, they get
        // no comma trim.
        list.add(CompanyPerformanceReportEntity.builder().genelBasariOrani(resultSet.getDouble("GENERALSUCCESSRATE")).cevaplananCagriOrani(resultSet.getDouble("ANSWEREDRATE")).iletisimBasariOrani(resultSet.getDouble("SUCCESSFULCONTACTRATE")).basarisizIletisimOrani(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
                .ilkAndaCevaplanamayanOrani(resultSet.getDouble("MISSEDRATE"))
                .geriDonusOrani(resultSet.getDouble("CALLBACKRATE")).ilkAndaCevaplanamayan(resultSet.getInt("MISSEDCOUNT")).companyName(resultSet.getString("COMPANYNAME")).gelenCagriSayisi(resultSet.getInt("INCOMINGCALLCOUNT"))
                .iletisimSayisi(resultSet.getInt("CONTACTCOUNT")).kazanilan(resultSet.getInt("EARNEDCOMMUNICATION")).basarisizIletisimSayisi(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                .geriDonusSayisi(resultSet.getInt("CALLBACKCOUNT")).iletisimBasariSayisi(resultSet.getInt("SUCCESSFULCONTACTCOUNT")).cevaplamaSayisi(resultSet.getInt("ANSWEREDCOUNT"))
                .companyId(resultSet.getInt("COMPANYID")).shortCallBack(resultSet.getInt("FRAUDCALLBACK")).unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                .interactionRate(resultSet.getDouble("INTERACTIONRATE")).build());
      }
      return null;
    });

    result.put("list", list);
    result.put("count", countsRef.get());

    return result;
  }


  /**
   * Stores the person rows from reportResponse's "list" and returns the new lookup id. With an
   * empty list, no rows of either kind are written and 0 comes back.
   */
  public Long addToCache(Map<String, Object> reportResponse, String requestParameter) {
    GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
    MapSqlParameterSource map = new MapSqlParameterSource();

    // The cast is unchecked, so the list is assumed to hold PersonPerformanceReportEntity items. A
    // mismatch surfaces only when an element is read below.
    List<PersonPerformanceReportEntity> entityList = (List<PersonPerformanceReportEntity>) reportResponse.get("list");

    // The parameter text is stored exactly as passed in, with no JSON re-serialization. This is
    // the text the lookups later compare against.
    map.addValue("requestParameter", requestParameter);
    // GETDATE() stamps the database clock, the same clock the lookups take their midnight bound
    // from.
    StringBuilder query = new StringBuilder("INSERT INTO ReportCacheLookup(CREATEDATETIME, PARAMETERS)" + " VALUES (GETDATE(), :requestParameter)");
    // Stays 0 when there are no rows, because the lookup insert is then skipped.
    Long cacheId = 0L;
    if (!CollectionUtils.isEmpty(entityList)) {
      // The lookup row is inserted before any detail row because each detail row needs its
      // generated id.
      parameterJdbcTemplate.update(query.toString(), map, keyHolder);
      // getKey returns the identity generated for the lookup row, which becomes CACHEID on every
      // detail row.
      cacheId = keyHolder.getKey().longValue();
    }

    // rows are inserted in batches of 25, text values are bound as parameters
    int i = 0;
    // Each pass writes up to 25 rows in one multi-row INSERT. With 60 entities, the passes cover
    // indexes 0 to 24, 25 to 49 and 50 to 59: three statements in all.
    while(i < entityList.size()) {
      List<Object> args = new ArrayList<>();
      // The column list fixes the order in which the loop below must append values. Adding a
      // column means adding its value at the same position in every row.
      query = new StringBuilder("INSERT INTO PerformanceReportCache(CACHEID, USERID, TITLE, EMPLOYEERECORDNUMBER, DEPARTMENTID, SITEID, COMPANYID, USERNAME, DEPARTMENTNAME,"
              + " SITENAME, INCOMINGCALLCOUNT, CONTACTCOUNT, ANSWEREDCOUNT, ANSWEREDRATE, MISSEDCOUNT, "
              + "MISSEDRATE, CALLBACKCOUNT, CALLBACKRATE, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, SUCCESSFULCONTACTCOUNT, EARNEDCOMMUNICATION," +
                " SUCCESSFULCONTACTRATE, GENERALSUCCESSRATE, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK, NOTES, INTERACTIONRATE)" + " VALUES ");

      // Math.min stops the last batch at the end of the list.
      for(int j = i; j < Math.min(i + 25, entityList.size()); j++) {
        // The cache id and the numeric values are written straight into the text; each row opens
        // with "( ".
        query.append("( ").append(cacheId).append(", ");
        query.append(entityList.get(j).getUserId()).append(", ");
        query.append("?, ");
        // A null title is stored as an empty string, bound to the ? just appended.
        args.add(Objects.isNull(entityList.get(j).getTitle()) ? "" : entityList.get(j).getTitle());
        query.append("?, ");
        // The record number follows the same rule: null becomes "".
        args.add(Objects.isNull(entityList.get(j).getRecordNo()) ? "" : entityList.get(j).getRecordNo());
        query.append(entityList.get(j).getDepartmentId()).append(", ");
        query.append(entityList.get(j).getSiteId()).append(", ");
        query.append(entityList.get(j).getCompanyId()).append(", ");
        query.append("?, ");
        // String.valueOf turns a null name into the four-letter text "null", and that text is what
        // gets stored. The department and site names below follow the same rule.
        args.add(String.valueOf(entityList.get(j).getName()));
        query.append("?, ");
        args.add(String.valueOf(entityList.get(j).getDepartmentName()));
        query.append("?, ");
        args.add(String.valueOf(entityList.get(j).getSiteName()));
        query.append(entityList.get(j).getIncomingCallCount()).append(", ");
        query.append(entityList.get(j).getContactCount()).append(", ");
        query.append(entityList.get(j).getAnsweredCallCount()).append(", ");
        // Doubles are appended through Double.toString, so a rate of 12.5 is written as 12.5.
        query.append(entityList.get(j).getAnsweredCallRate()).append(", ");
        query.append(entityList.get(j).getMissedCallCount()).append(", ");
        query.append(entityList.get(j).getMissedCallRate()).append(", ");
        query.append(entityList.get(j).getCallbackCount()).append(", ");
        query.append(entityList.get(j).getCallbackRate()).append(", ");
        query.append(entityList.get(j).getUnsuccessContactCount()).append(", ");
        query.append(entityList.get(j).getUnsuccessContactRate()).append(", ");
        query.append(entityList.get(j).getSuccessContactCount()).append(", ");
        query.append(entityList.get(j).getEarnedCommunication()).append(", ");
        query.append(entityList.get(j).getSuccessContactRate()).append(", ");
        query.append(entityList.get(j).getGeneralSuccessRate()).append(", ");
        query.append(entityList.get(j).getShortCallBack()).append(", ");
        query.append(entityList.get(j).getUnsuccessfullCallBack()).append(", ");
        // This is the notes placeholder. A null note is stored as the text "null", and the person
        // reader returns it as is, because only SQL NULL becomes "".
        query.append("?").append(", ");
        args.add(String.valueOf(entityList.get(j).getNotes()));
        // The interaction rate is written as a quoted literal, so the database converts that text
        // to the column's type. Every row ends with "), ", which the trim below relies on.
        query.append("'").append(entityList.get(j).getInteractionRate()).append("'").append("), ");
      }

      // Cuts at the last ", ", which is the separator after the final row. For example, "... (1,
      // 2), (3, 4), " becomes "... (1, 2), (3, 4)".
      query = new StringBuilder(query.substring(0, query.lastIndexOf(", ")));
      // Advances to the first entity of the next batch.
      i = Math.min(i + 25, entityList.size());

      // args holds six values per row, in placeholder order: title, record number, name,
      // department name, site name and notes. A full batch of 25 rows therefore binds 150 values.
      jdbcTemplate.update(query.toString(), args.toArray());
    }

    // Returns 0 when the list was empty.
    return cacheId;
  }

  /**
   * Both deletes are sent as one batch separated by a semicolon, clearing lookups and detail rows
   * together. Every later lookup misses until addToCache runs again.
   */
  public void deleteAllCache() {
    String query = "DELETE FROM ReportCacheLookup; DELETE FROM PerformanceReportCache";
    jdbcTemplate.update(query);
  }

  /**
   * Maps a grid column index to an ORDER BY fragment for the person query. A null index sorts by
   * USERNAME ascending. A null sort keyword, a keyword other than asc or desc in any case, or an
   * index outside 0 to 20 sorts by USERNAME descending. Only a keyword that passes that check is
   * appended, as given, so index 7 with "DESC" yields " ANSWEREDRATE DESC".
   */
  private StringBuilder orderByClauseForPersonReport(Integer orderColumnIndex, String orderSortKeyword) {
    StringBuilder orderByBuild = new StringBuilder();
    if (Objects.isNull(orderColumnIndex)) {
      orderByBuild.append(" USERNAME  asc");
    } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
      // Indexes follow the person grid's column order, which differs from the grouped reports:
      // here 1 is NOTES, and 12 and 13 are the two callback columns.
      switch (orderColumnIndex) {
        case 0:
          orderByBuild.append(" USERNAME ").append(orderSortKeyword);
          break;
        case 1:
          orderByBuild.append(" NOTES ").append(orderSortKeyword);
          break;
        case 2:
          orderByBuild.append(" DEPARTMENTNAME ").append(orderSortKeyword);
          break;
        case 3:
          orderByBuild.append(" SITENAME ").append(orderSortKeyword);
          break;
        case 4:
          orderByBuild.append(" INCOMINGCALLCOUNT ").append(orderSortKeyword);
          break;
        case 5:
          orderByBuild.append(" CONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 6:
          orderByBuild.append(" ANSWEREDCOUNT ").append(orderSortKeyword);
          break;
        case 7:
          orderByBuild.append(" ANSWEREDRATE ").append(orderSortKeyword);
          break;
        case 8:
          orderByBuild.append(" MISSEDCOUNT ").append(orderSortKeyword);
          break;
        case 9:
          orderByBuild.append(" MISSEDRATE ").append(orderSortKeyword);
          break;
        case 10:
          orderByBuild.append(" CALLBACKCOUNT ").append(orderSortKeyword);
          break;
        case 11:
          orderByBuild.append(" CALLBACKRATE ").append(orderSortKeyword);
          break;
        case 12:
          orderByBuild.append(" UNSUCCESSFULLCALLBACK ").append(orderSortKeyword);
          break;
        case 13:
          orderByBuild.append(" FRAUDCALLBACK ").append(orderSortKeyword);
          break;
        case 14:
          orderByBuild.append(" UNSUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 15:
          orderByBuild.append(" UNSUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 16:
          orderByBuild.append(" SUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 17:
          orderByBuild.append(" EARNEDCOMMUNICATION ").append(orderSortKeyword);
          break;
        case 18:
          orderByBuild.append(" SUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 19:
          orderByBuild.append(" GENERALSUCCESSRATE ").append(orderSortKeyword);
          break;
        case 20:
          orderByBuild.append(" INTERACTIONRATE ").append(orderSortKeyword);
          break;
        // An unknown index falls back to USERNAME descending, not to the ascending default used
        // for a null index.
        default:
          orderByBuild.append(" USERNAME desc");
      }
    } else {
      orderByBuild.append(" USERNAME desc");
    }
    return orderByBuild;
  }

  /**
   * Follows the same rules as the person helper over indexes 0 to 17, with DEPARTMENTNAME as the
   * fallback column: ascending for a null index, descending for an unknown index or keyword. The
   * names are MainLines aliases, so they resolve inside the PagedLines CTE.
   */
  private StringBuilder orderByClauseForDepartmentReport(Integer orderColumnIndex, String orderSortKeyword) {
    StringBuilder orderByBuild = new StringBuilder();
    if (Objects.isNull(orderColumnIndex)) {
      orderByBuild.append(" DEPARTMENTNAME  asc");
    } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
      // With only one name column, the metrics start at index 1 here rather than 4 as in the
      // person mapping, so the same index names a different column in each.
      switch (orderColumnIndex) {
        case 0:
          orderByBuild.append(" DEPARTMENTNAME ").append(orderSortKeyword);
          break;
        case 1:
          orderByBuild.append(" INCOMINGCALLCOUNT ").append(orderSortKeyword);
          break;
        case 2:
          orderByBuild.append(" CONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 3:
          orderByBuild.append(" ANSWEREDCOUNT ").append(orderSortKeyword);
          break;
        case 4:
          orderByBuild.append(" ANSWEREDRATE ").append(orderSortKeyword);
          break;
        case 5:
          orderByBuild.append(" MISSEDCOUNT ").append(orderSortKeyword);
          break;
        case 6:
          orderByBuild.append(" MISSEDRATE ").append(orderSortKeyword);
          break;
        case 7:
          orderByBuild.append(" CALLBACKCOUNT ").append(orderSortKeyword);
          break;
        case 8:
          orderByBuild.append(" CALLBACKRATE ").append(orderSortKeyword);
          break;
        case 9:
          orderByBuild.append(" UNSUCCESSFULLCALLBACK ").append(orderSortKeyword);
          break;
        case 10:
          orderByBuild.append(" FRAUDCALLBACK ").append(orderSortKeyword);
          break;
        case 11:
          orderByBuild.append(" UNSUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 12:
          orderByBuild.append(" UNSUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 13:
          orderByBuild.append(" SUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 14:
          orderByBuild.append(" EARNEDCOMMUNICATION ").append(orderSortKeyword);
          break;
        case 15:
          orderByBuild.append(" SUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 16:
          orderByBuild.append(" GENERALSUCCESSRATE ").append(orderSortKeyword);
          break;
        case 17:
          orderByBuild.append(" INTERACTIONRATE ").append(orderSortKeyword);
          break;
        default:
          orderByBuild.append(" DEPARTMENTNAME desc");
      }
    } else {
      orderByBuild.append(" DEPARTMENTNAME desc");
    }
    return orderByBuild;
  }

  /**
   * Uses the same mapping as the department helper, with SITENAME in place of DEPARTMENTNAME at
   * index 0 and in every fallback.
   */
  private StringBuilder orderByClauseForSiteReport(Integer orderColumnIndex, String orderSortKeyword) {
    StringBuilder orderByBuild = new StringBuilder();
    if (Objects.isNull(orderColumnIndex)) {
      orderByBuild.append(" SITENAME  asc");
    } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
      switch (orderColumnIndex) {
        case 0:
          orderByBuild.append(" SITENAME ").append(orderSortKeyword);
          break;
        case 1:
          orderByBuild.append(" INCOMINGCALLCOUNT ").append(orderSortKeyword);
          break;
        case 2:
          orderByBuild.append(" CONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 3:
          orderByBuild.append(" ANSWEREDCOUNT ").append(orderSortKeyword);
          break;
        case 4:
          orderByBuild.append(" ANSWEREDRATE ").append(orderSortKeyword);
          break;
        case 5:
          orderByBuild.append(" MISSEDCOUNT ").append(orderSortKeyword);
          break;
        case 6:
          orderByBuild.append(" MISSEDRATE ").append(orderSortKeyword);
          break;
        case 7:
          orderByBuild.append(" CALLBACKCOUNT ").append(orderSortKeyword);
          break;
        case 8:
          orderByBuild.append(" CALLBACKRATE ").append(orderSortKeyword);
          break;
        case 9:
          orderByBuild.append(" UNSUCCESSFULLCALLBACK ").append(orderSortKeyword);
          break;
        case 10:
          orderByBuild.append(" FRAUDCALLBACK ").append(orderSortKeyword);
          break;
        case 11:
          orderByBuild.append(" UNSUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 12:
          orderByBuild.append(" UNSUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 13:
          orderByBuild.append(" SUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 14:
          orderByBuild.append(" EARNEDCOMMUNICATION ").append(orderSortKeyword);
          break;
        case 15:
          orderByBuild.append(" SUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 16:
          orderByBuild.append(" GENERALSUCCESSRATE ").append(orderSortKeyword);
          break;
        case 17:
          orderByBuild.append(" INTERACTIONRATE ").append(orderSortKeyword);
          break;
        default:
          orderByBuild.append(" SITENAME desc");
      }
    } else {
      orderByBuild.append(" SITENAME desc");
    }
    return orderByBuild;
  }

  /**
   * Uses the same mapping with COMPANYNAME, the name taken from the Company join, at index 0 and
   * in the fallbacks.
   */
  private StringBuilder orderByClauseForCompanyReport(Integer orderColumnIndex, String orderSortKeyword) {
    StringBuilder orderByBuild = new StringBuilder();
    if (Objects.isNull(orderColumnIndex)) {
      orderByBuild.append(" COMPANYNAME  asc");
    } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
      switch (orderColumnIndex) {
        case 0:
          orderByBuild.append(" COMPANYNAME ").append(orderSortKeyword);
          break;
        case 1:
          orderByBuild.append(" INCOMINGCALLCOUNT ").append(orderSortKeyword);
          break;
        case 2:
          orderByBuild.append(" CONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 3:
          orderByBuild.append(" ANSWEREDCOUNT ").append(orderSortKeyword);
          break;
        case 4:
          orderByBuild.append(" ANSWEREDRATE ").append(orderSortKeyword);
          break;
        case 5:
          orderByBuild.append(" MISSEDCOUNT ").append(orderSortKeyword);
          break;
        case 6:
          orderByBuild.append(" MISSEDRATE ").append(orderSortKeyword);
          break;
        case 7:
          orderByBuild.append(" CALLBACKCOUNT ").append(orderSortKeyword);
          break;
        case 8:
          orderByBuild.append(" CALLBACKRATE ").append(orderSortKeyword);
          break;
        case 9:
          orderByBuild.append(" UNSUCCESSFULLCALLBACK ").append(orderSortKeyword);
          break;
        case 10:
          orderByBuild.append(" FRAUDCALLBACK ").append(orderSortKeyword);
          break;
        case 11:
          orderByBuild.append(" UNSUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 12:
          orderByBuild.append(" UNSUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 13:
          orderByBuild.append(" SUCCESSFULCONTACTCOUNT ").append(orderSortKeyword);
          break;
        case 14:
          orderByBuild.append(" EARNEDCOMMUNICATION ").append(orderSortKeyword);
          break;
        case 15:
          orderByBuild.append(" SUCCESSFULCONTACTRATE ").append(orderSortKeyword);
          break;
        case 16:
          orderByBuild.append(" GENERALSUCCESSRATE ").append(orderSortKeyword);
          break;
        case 17:
          orderByBuild.append(" INTERACTIONRATE ").append(orderSortKeyword);
          break;
        default:
          orderByBuild.append(" COMPANYNAME desc");
      }
    } else {
      orderByBuild.append(" COMPANYNAME desc");
    }
    return orderByBuild;
  }

  /**
   * Returns the USERID values listed under the given BOSSID in Usersforboss, or an empty list when
   * there are none. The DEPEND_ME viewer scope reads the same table through a subquery.
   */
  public List<Integer> getSubscribersUserList(Integer bossId) {
    MapSqlParameterSource parameters = new MapSqlParameterSource();
    parameters.addValue("bossId", bossId);

    return parameterJdbcTemplate.queryForList("SELECT USERID FROM Usersforboss WHERE BOSSID = :bossId", parameters, Integer.class);

  }


  /**
   * Strips the same seven scope keys from the parameter JSON as doesGlobalCacheExist and clears
   * the matching request fields in place, returning the scope-free text. Afterwards the readers
   * add no IN filters and appendViewerScope adds nothing, since every list and the subscribers
   * value are null.
   */
  public String removeAuth(CallListReportRequest request, String requestParameter) {
    JSONObject parameters =  new JSONObject(requestParameter);

    parameters.remove("subscribers");
    parameters.remove("company[]");
    parameters.remove("site[]");
    parameters.remove("department[]");
    parameters.remove("user[]");
    parameters.remove("logged_in");
    parameters.remove("title[]");

    // Clearing subscribers switches off the viewer scope. Clearing the lists removes every IN
    // filter, because CollectionUtils.isEmpty treats null as empty.
    request.setSubscribers(null);
    request.setUsers(null);
    request.setCompanies(null);
    request.setSites(null);
    request.setDepartments(null);
    request.setLoggedIn(null);
    request.setTitles(null);

    // The text is serialized after the removals, the same step doesGlobalCacheExist performs
    // before its lookup.
    return parameters.toString();
  }

  /**
   * Narrows the person query to the viewer's scope. MYSELF keeps the viewer's own row. DEPEND_ME
   * keeps users listed under the viewer as BOSSID in usersforboss. Any other value, or a null
   * subscribers or viewer id, adds nothing.
   */
  private void appendViewerScope(StringBuilder query, CallListReportRequest request) {
    // Both values must be present, because equals is called on subscribers and toString on the
    // viewer id.
    if(Objects.nonNull(request.getSubscribers()) && Objects.nonNull(request.getViewerUserId())){
      if (request.getSubscribers().equals(SubscriberEnums.MYSELF.getValue())) {
        query.append(" AND ");
        // The id is written into the SQL text, so viewer 42 gives " AND (USERID IN (42)) ".
        query.append("(").append("USERID IN (").append(request.getViewerUserId().toString()).append(")) ");
      } else if (request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
        query.append(" AND ");
        // Viewer 42 gives " AND (USERID IN (SELECT DISTINCT USERID FROM usersforboss WHERE BOSSID
        // = 42)) ", keeping only the rows of users listed under that boss.
        query.append("(").append("USERID IN (SELECT DISTINCT USERID FROM usersforboss ")
                .append("WHERE BOSSID = ").append(request.getViewerUserId().toString()).append(")) ");
      }
    }
  }
}
