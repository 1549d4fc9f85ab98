/*
 * Builds and runs the queries behind a paged report of request log entries, plus a matching totals
 * query. Both queries are assembled from the fixed SQL fragments held in the fields, with the
 * filter clause from ReportLogsNuxtFilter inserted once into each of three nested subqueries.
 * getLogList binds the user's localized type labels as named parameters, runs the query built by
 * reportDirectionQueryDelegator, and maps each row to a ReportLogsReport. getCount reuses the
 * request-count join fragments to total rows, durations and sizes. The fragment builders are only
 * ever appended to other builders, never modified, so the shared fields keep their text across
 * calls.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.log.ReportLogsReport;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsNuxtFilter;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IReportLogsNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ReportLogsReportsUtility;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ReportLogsNuxtRepository implements IReportLogsNuxtRepository, LoggerSupport {
    /**
     * Used only by getCount, whose query has no named parameters; getLogList needs
     * parameterJdbcTemplate because the TYPE CASE expression refers to :export, :insert and the
     * other label placeholders.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;


    /**
     * Appended by unitMinMaxValueFilterWhereClause before the first value filter condition, with
     * the AND fragment below placed between later conditions.
     */
    private final StringBuilder where = new StringBuilder(" WHERE ");
    private final StringBuilder and = new StringBuilder(" AND ");

    /**
     * The two outer levels of the list query, collapsing all log rows that share a TIMESTAMP into
     * one entry. The inner level takes the smallest ID, LOGDATE and URLPARAM and the largest
     * DURATION and RESPONSESIZE per timestamp, together with the minimum and maximum HTTPSTATUS.
     * The outer level turns HTTPSTATUS into -1 when those two differ. For example, statuses 200
     * and 500 under one timestamp give -1, while 200 and 200 keep 200. The trailing "FROM ( " is
     * closed by the " ) D" in groupBy.
     */
    private final StringBuilder queryOut = new StringBuilder("SELECT ID,        " +
            "LOGDATE,        " +
            "DURATION,        " +
            "RESPONSESIZE,        " +
            "USERID,        " +
            "USERNAME,        " +
            "FULLNAME,        " +
            "URL,        " +
            "URLPARAM,        " +
            "RIGHTS,        " +
            "IPADDRESS,        " +
            "METHOD,        " +
            "API,        " +
            "TYPE,        " +
            "PARAMETER,        " +
            "RESPONSE,        " +
            "TIMESTAMP,        " +
            "NUMBEROFREQUESTS,        " +
            "IIF(MINHTTPSTATUS = MAXHTTPSTATUS, HTTPSTATUS, -1) AS HTTPSTATUS FROM (SELECT DISTINCT              " +
            "MIN(ID)           OVER (PARTITION BY TIMESTAMP) AS ID,              " +
            "MIN(LOGDATE)      OVER (PARTITION BY TIMESTAMP) AS LOGDATE,              " +
            "MAX(DURATION)     OVER (PARTITION BY TIMESTAMP) AS DURATION,              " +
            "MAX(RESPONSESIZE) OVER (PARTITION BY TIMESTAMP) AS RESPONSESIZE,              " +
            "USERID,              " +
            "USERNAME,              " +
            "FULLNAME,              " +
            "URL,              " +
            "MIN(URLPARAM)     OVER (PARTITION BY TIMESTAMP) AS URLPARAM,              " +
            "RIGHTS,              " +
            "IPADDRESS,              " +
            "METHOD,              " +
            "API,              " +
            "TYPE,              " +
            "PARAMETER,              " +
            "RESPONSE,              " +
            "TIMESTAMP,              " +
            "NUMBEROFREQUESTS,              " +
            "HTTPSTATUS,              " +
            "MIN(HTTPSTATUS) OVER (PARTITION BY TIMESTAMP) MINHTTPSTATUS,              " +
            "MAX(HTTPSTATUS) OVER (PARTITION BY TIMESTAMP) MAXHTTPSTATUS FROM ( ");

    /**
     * Innermost select, one row per log entry. FULLNAME falls back to empty strings for missing
     * first or last names, and the inner join drops log rows without a matching Users row. TYPE is
     * a CASE whose WHEN branches are tested in order, so the first match wins. For example, a URL
     * containing ".export" is labelled :export even if it also contains "report". PARAMETER and
     * RESPONSE become 'empty' when the column is null or shorter than 3 bytes.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT nrl.ID AS ID, " +
            "nrl.USERID AS USERID, " +
            "nrl.USERNAME AS USERNAME, " +
            "ISNULL (us.FIRSTNAME, '')+' '+ISNULL (us.LASTNAME, '') AS FULLNAME, " +
            "nrl.URL AS URL, " +
            "nrl.LOGDATE AS LOGDATE, " +
            "nrl.URL_PARAM AS URLPARAM, " +
            "nrl.RIGHTS AS RIGHTS, " +
            "nrl.DURATION AS DURATION, " +
            "nrl.HTTPSTATUS AS HTTPSTATUS, " +
            "nrl.LENGTH AS RESPONSESIZE, " +
            "nrl.IPADDRESS AS IPADDRESS, " +
            "nrl.METHOD AS METHOD,nrl.API,CASE WHEN nrl.URL LIKE '%.export%' THEN :export WHEN " +
            "nrl.METHOD='POST' AND (URL LIKE '%settings%' OR " +
            "URL like 'report.favourite' OR " +
            "URL like '%comparison%' OR URL " +
            "like '%report.summary%' OR " +
            "URL like '%custom-dashboard%' " +
            "OR URL like '%scheduled%' OR " +
            "URL LIKE '%travels%' OR " +
            "(URL LIKE '%phonebook%' AND URL NOT LIKE 'qsearch%')) " +
            "AND nrl.URL NOT LIKE '%list%' " +
            "AND nrl.URL NOT LIKE '%export%' " +
            "AND nrl.URL NOT LIKE '%.get' THEN :insert " +
            "WHEN " +
            "(nrl.URL LIKE '%report%' AND URL NOT LIKE '%export%' AND nrl.METHOD!= 'PUT' AND nrl.METHOD!='DELETE' AND URL NOT LIKE '%metadata%') OR (nrl.METHOD='PUT' AND nrl.URL LIKE '%settings.pbx%')  OR " +
            "(nrl.METHOD = 'POST' AND (nrl.URL LIKE 'frequent%' OR nrl.URL LIKE 'qsearch%' OR nrl.URL LIKE '%job-orders%')) OR " +
            "(nrl.METHOD = 'GET' AND (nrl.URL LIKE '%custom-dashboard%' OR nrl.URL LIKE 'job-orders')) " +
            "THEN :report WHEN  nrl.URL NOT LIKE '%close%' AND nrl.METHOD='DELETE' THEN :delete WHEN nrl.METHOD='PUT' " +
            "AND nrl.URL NOT LIKE '%settings.pbx%' THEN :update WHEN nrl.URL LIKE 'user.%' THEN :login " +
            "WHEN ((nrl.METHOD='GET' AND nrl.URL LIKE 'settings%' AND nrl.URL NOT LIKE '%export%' " +
            "AND nrl.URL NOT LIKE '%.get') OR " +
            "(nrl.METHOD='POST' " +
            "AND nrl.URL LIKE '%settings%' AND nrl.URL LIKE ('%list%')) OR (nrl.URL='settings.personnel.mobile')) " +
            "THEN :settings " +
            "WHEN nrl.URL LIKE '%mobile%' AND URL NOT LIKE 'settings.%' THEN :mobile " +
            "ELSE :other " +
            "END AS TYPE, " +
            "CASE WHEN DATALENGTH(nrl.PARAMETERS)<3 OR nrl.PARAMETERS IS NULL THEN 'empty' ELSE 'full' END AS PARAMETER, " +
            "CASE WHEN DATALENGTH(nrl.RESPONSE)<3 OR nrl.RESPONSE IS NULL THEN 'empty' ELSE 'full' END AS RESPONSE, " +
            "nrl.TIMESTAMP, " +
            "NUMBEROFREQUESTS " +
            "FROM NewReportingLogs nrl INNER JOIN Users us ON nrl.USERID = us.USERID");

    /**
     * Opens the join that supplies NUMBEROFREQUESTS. ROW_NUMBER numbers the rows within each
     * TIMESTAMP, and the MAX of those numbers is the row count. For example, three rows sharing
     * one timestamp are numbered 1, 2 and 3, which gives 3. Each filter clause placed after this
     * fragment sits inside its own subquery, so only filtered rows are counted.
     */
    private final StringBuilder joinNoOfReq = new StringBuilder(" LEFT JOIN (SELECT NUMBEROFREQUESTS, nrl.TIMESTAMP FROM NewReportingLogs " +
                                                                        "nrl LEFT JOIN (SELECT " +
                                                                        "MAX(COUNT) NUMBEROFREQUESTS, TIMESTAMP " +
                                                                        "               FROM (SELECT ROW_NUMBER () " +
                                                                        "OVER (PARTITION BY TIMESTAMP ORDER BY TIMESTAMP) " +
                                                                        "AS COUNT, TIMESTAMP                      FROM NewReportingLogs nrl ");

    /**
     * Closes the numbering subquery A and groups it into b, one count per timestamp, which is then
     * joined back to the log rows by timestamp.
     */
    private final StringBuilder closeJoinNoOfReq = new StringBuilder(" ) A  GROUP BY TIMESTAMP) b ON nrl.TIMESTAMP=b.TIMESTAMP ");
    /**
     * Used only by getCount: closes the derived table that the COUNT and SUM aggregate over.
     */
    private final StringBuilder closeJoinNoOfReqCount = new StringBuilder(" ) A ");
    /**
     * Joins the per-timestamp counts to the outer log rows as c. A timestamp with n rows matches n
     * rows of c, so rows repeat until the GROUP BY in groupBy removes them.
     */
    private final StringBuilder joinOnNoOfReq = new StringBuilder(" ) c ON nrl.TIMESTAMP = c.TIMESTAMP ");
    /**
     * Closes level D and groups on every selected column, which removes the identical rows
     * produced by the join with c.
     */
    private final StringBuilder groupBy = new StringBuilder(" ) D GROUP BY ID, LOGDATE, DURATION, RESPONSESIZE, URLPARAM, " +
                                                                    "USERID, USERNAME, FULLNAME, URL, RIGHTS, HTTPSTATUS, IPADDRESS, METHOD, API, TYPE, PARAMETER, " +
                                                                    "RESPONSE, TIMESTAMP, NUMBEROFREQUESTS ");

    /**
     * Closes level E. Grouping on the IIF expression rather than raw HTTPSTATUS merges the rows
     * that DISTINCT kept apart only because their individual statuses differed.
     */
    private final StringBuilder groupByLast = new StringBuilder(" ) E GROUP BY ID, LOGDATE, DURATION, " +
                                                                        "RESPONSESIZE, USERID, USERNAME, FULLNAME, URL, URLPARAM, RIGHTS, IPADDRESS, " +
                                                                        "METHOD, API, TYPE, PARAMETER, RESPONSE, TIMESTAMP, NUMBEROFREQUESTS, " +
                                                                        "IIF(MINHTTPSTATUS = MAXHTTPSTATUS, HTTPSTATUS, -1) ");


    /**
     * The :label parameters are bound to translated strings, so TYPE comes back already localized.
     * The row mapper then derives display text and link values from each row.
     */
    @Override
    public List<ReportLogsReport> getLogList(ReportLogsReportNuxtRequest request) {
        // The locale comes from the user in the current request context. getReportLogType reads
        // the same bundle keys so that labels map back to the same codes.
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();

        params.addValue("mobile", bundle.getString("Mobile"));
        params.addValue("export", bundle.getString("Export"));
        params.addValue("report", bundle.getString("Report"));
        params.addValue("delete", bundle.getString("delete"));
        params.addValue("update", bundle.getString("update"));
        params.addValue("login", bundle.getString("Login"));
        params.addValue("settings", bundle.getString("Settings"));
        params.addValue("insert", bundle.getString("insert"));
        params.addValue("other", bundle.getString("Other"));

        StringBuilder query = reportDirectionQueryDelegator(request);
        // Nullable columns are checked with getObject first, because getLong and getString alone
        // cannot tell SQL NULL apart from a value.
        return parameterJdbcTemplate.query(query.toString(), params, (resultSet, rowNum) -> {
            final String name = resultSet.getObject("FULLNAME") == null ? null : resultSet.getString("FULLNAME");
            final Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");
            final String url = resultSet.getObject("URL") == null ? null : resultSet.getString("URL");
            // "-1" is the marker from the outer IIF for a timestamp group with mixed statuses,
            // shown here as "!".
            final String httpStatus = resultSet.getObject("HTTPSTATUS") == null
                    ? null
                    : resultSet.getString("HTTPSTATUS").equals("-1") ? "!" : resultSet.getString("HTTPSTATUS");
            final String type = resultSet.getObject("TYPE") == null ? null : resultSet.getString("TYPE");
            // For non-API rows representing several requests, the URL text gets the count
            // appended. For example, URL "report.calls" with NUMBEROFREQUESTS 3 becomes
            // "report.calls (3)", while the link value keeps the bare URL.
            return ReportLogsReport.builder()
                    .id(resultSet.getInt("ID"))
                    .userId(resultSet.getInt("USERID"))
                    .user(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                            .build())
                    .userName(resultSet.getString("USERNAME"))
                    .url(ActionableData.builder()
                            .text(resultSet.getInt("API") != 1 && resultSet.getInt("NUMBEROFREQUESTS") > 1 ? url + " (" + resultSet.getInt("NUMBEROFREQUESTS") + ")" : url)
                            .values(ReportUtility.buildActionableDataValue("page-parameters", "url", url))
                            .build())
                    .logDate(resultSet.getString("LOGDATE"))
                    .urlParameters(resultSet.getString("URLPARAM"))
                    .type(ActionableData.builder()
                            .text(type)
                            .values(ReportUtility.buildActionableDataValue("page-parameters", "interface", getReportLogType(type)))
                            .build())
                    .rights(resultSet.getString("RIGHTS"))
                    .duration(resultSet.getInt("DURATION"))
                    .httpStatus(ActionableData.builder()
                            .text(httpStatus)
                            .values(ReportUtility.buildActionableDataValue("page-parameters", "httpStatus", httpStatus))
                            .build())
                    .responseSize(resultSet.getInt("RESPONSESIZE"))
                    .ipAddress(resultSet.getString("IPADDRESS"))
                    .parameter(resultSet.getString("PARAMETER"))
                    .response(resultSet.getString("RESPONSE"))
                    .timestamp(resultSet.getInt("TIMESTAMP"))
                    .noOfReqs(resultSet.getInt("NUMBEROFREQUESTS"))
                    .build();
        });
    }

    /**
     * Totals for the same filter as the list: one row per timestamp via DISTINCT, carrying that
     * timestamp's largest DURATION and LENGTH, then counted and summed. The aggregate has no GROUP
     * BY, so exactly one row comes back, which queryForObject requires. The value filter and
     * paging from the list query are not applied here.
     */
    @Override
    public ReportLogsReport getCount(ReportLogsReportNuxtRequest request) {
        // getClauseString is called separately for each subquery, because each one declares its
        // own nrl alias and needs its own copy of the condition.
        ReportLogsNuxtFilter whereClause = new ReportLogsNuxtFilter();

        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(*) AS COUNT, SUM(DURATION) AS DURATION, SUM(LENGTH) AS RESPONSE FROM (SELECT DISTINCT MAX(DURATION) OVER (PARTITION BY nrl.TIMESTAMP) DURATION, MAX(LENGTH) OVER (PARTITION BY nrl.TIMESTAMP) LENGTH, nrl.TIMESTAMP FROM NewReportingLogs nrl INNER JOIN Users us ON nrl.USERID = us.USERID ")
                .append(joinNoOfReq)
                .append(whereClause.getClauseString(request).toString())
                .append(closeJoinNoOfReq)
                .append(whereClause.getClauseString(request).toString())
                .append(joinOnNoOfReq)
                .append(whereClause.getClauseString(request).toString())
                .append(closeJoinNoOfReqCount);
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.queryForObject(query.toString(), (((resultSet, i) ->
                ReportLogsReport.builder()
                        .rCount(resultSet.getInt("COUNT"))
                        .duration(resultSet.getInt("DURATION"))
                        .responseSize(resultSet.getInt("RESPONSE"))
                        .build()
        )));
    }

    /**
     * Assembles the full list query. The filter goes into the three inner subqueries, the value
     * filter goes on the outermost derived table F so that it sees the aggregated columns, and
     * ORDER BY and paging are added last.
     */
    private StringBuilder reportDirectionQueryDelegator(ReportLogsReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        ReportLogsNuxtFilter whereClause = new ReportLogsNuxtFilter();

        // Returns an empty builder when there are no valid value filters, so appending it adds
        // nothing.
        final StringBuilder valueFilter = unitMinMaxValueFilterWhereClause(request);
        // A leading "-" means descending and is stripped to find the column key. For example,
        // "-duration" selects the duration case in sort, which then appends DESC.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        query.append("SELECT * FROM (").append(queryOut)
                .append(queryStart)
                .append(joinNoOfReq)
                .append(whereClause.getClauseString(request).toString())
                .append(closeJoinNoOfReq)
                .append(whereClause.getClauseString(request).toString())
                .append(joinOnNoOfReq)
                .append(whereClause.getClauseString(request).toString())
                .append(groupBy)
                .append(groupByLast)
                .append(" ) F")
                .append(valueFilter);
        // Must come before OFFSET because SQL Server only allows OFFSET/FETCH after an ORDER BY,
        // which sort supplies on every path.
        sort(request, query, tempSort);

        Long pIndex = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());

        Boolean isLimitBreak = !request.getPage().equals(1) &&
                Objects.nonNull(request.getTop()) &&
                (request.getPerPage() * request.getPage()) > request.getTop();


        // Offset and row count are resolved by ReportHelper from the request's page settings.
        query.append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");


        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Maps the request's sort key to a column alias of the outermost select. Only the listed
     * aliases are ever appended, and the direction comes from the "-" prefix of the raw sort
     * value.
     */
    private void sort(ReportLogsReportNuxtRequest request, StringBuilder result, String tmpSort) {
        switch (tmpSort) {
            case "user":
                // the users table alias is not visible outside the nested selects, so sort by the computed column
                result.append(" ORDER BY FULLNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "userName":
                result.append(" ORDER BY USERNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "url":
                result.append(" ORDER BY URL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "type":
                result.append(" ORDER BY TYPE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "logDate":
                result.append(" ORDER BY LOGDATE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "rights":
                result.append(" ORDER BY RIGHTS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "httpStatus":
                result.append(" ORDER BY HTTPSTATUS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                result.append(" ORDER BY DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "responseSize":
                result.append(" ORDER BY RESPONSESIZE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "urlParameters":
                result.append(" ORDER BY URLPARAM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "ipAddress":
                result.append(" ORDER BY IPADDRESS ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Any unrecognised key, including an empty one, falls back to newest first.
            default:
                result.append(" ORDER BY LOGDATE DESC");
                break;
        }
    }


    /**
     * Produces " WHERE c1 AND c2 ..." from the filters that ReportUtility accepts for the column
     * map. Each condition text comes from ReportLogsReportsUtility.
     */
    private StringBuilder unitMinMaxValueFilterWhereClause(ReportLogsReportNuxtRequest request) {
        StringBuilder whereClause = new StringBuilder();

        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request, ReportLogsReportsUtility.REPORT_LOGS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        if (!valueFilters.isEmpty()) {
            whereClause.append(where);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                // The separator goes before every condition except the first, so a single filter
                // yields just " WHERE c1".
                if (i > 0) {
                    whereClause.append(and);
                }
                whereClause.append(ReportLogsReportsUtility.getValueFilterCondition(valueFilter));
            }
        }

        return whereClause;
    }

    // Maps the localized log type label back to its numeric type code, -1 if unknown
    private Integer getReportLogType(String logTypeString) {
        // The checks run in order and the first match returns. For example, if the Export
        // translation equals the text, the result is 2.
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (logTypeString.equals(bundle.getString("Report")))
            return 1;
        if (logTypeString.equals(bundle.getString("Export")))
            return 2;
        if (logTypeString.equals(bundle.getString("Settings")))
            return 3;
        if (logTypeString.equals(bundle.getString("insert")))
            return 4;
        if (logTypeString.equals(bundle.getString("delete")))
            return 5;
        if (logTypeString.equals(bundle.getString("update")))
            return 6;
        if (logTypeString.equals(bundle.getString("Login")))
            return 7;
        if (logTypeString.equals(bundle.getString("Mobile")))
            return 8;
        if (logTypeString.equals(bundle.getString("Other")))
            return 9;
        return -1;
    }

    public ReportLogsNuxtRepository(final JdbcTemplate jdbcTemplate,
                                    final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;

    }

}
