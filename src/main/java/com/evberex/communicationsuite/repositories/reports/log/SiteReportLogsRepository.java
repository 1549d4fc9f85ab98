/*
 * Builds and runs SQL Server queries that classify each row of NewReportingLogs by URL and HTTP
 * method, total those flags per site, and return either one page of per-site rows or a single
 * summary row. getLogList and getCount assemble the same chain of fixed fragments: queryStart,
 * innerQuery, the clause text from ReportLogsFilter, closeQueries and an optional value-filter
 * WHERE. getLogList then adds ordering and OFFSET/FETCH paging, while getCount wraps the whole
 * chain in column sums. Both bind the same named parameters from buildQueryParameters, and the
 * placeholder names must match the ones addFilterValuesToCount writes into the SQL.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.filters.reports.ReportLogsFilter;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ISiteReportLogsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SiteReportLogsRepository implements ISiteReportLogsRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * Runs both queries, so the :start, :length, :minN and :maxN placeholders are bound by name.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Opens an outer derived table so the value filters can test aggregated columns such as
     * USERCOUNT. It must be added only when addFilterValuesToCount returns text, because that text
     * holds the matching " ) E"; otherwise the parentheses would not balance.
     */
    private final StringBuilder valueFilterSelector = new StringBuilder("SELECT * FROM ( ");
    /**
     * Builds four nested levels, from the innermost outward. Windowed SUMs give every log row its
     * site's totals plus its USERID. DISTINCT keeps one row per site and user. ROW_NUMBER numbers
     * those users within the site. MAX(ROWNO) then yields the distinct user count. Example: site 7
     * with logs from users 10, 10 and 12 gives two distinct rows, ROWNO 1 and 2, so USERCOUNT is
     * 2.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT SITEID, " +
            "SITENAME, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, " +
            "UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, MAX(ROWNO) AS USERCOUNT " +
            "FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY SITEID) AS ROWNO " +
            "FROM ( SELECT DISTINCT " +
            "SITEID, SITENAME, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, " +
            "UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, " +
            "USERID FROM ( SELECT SITEID, SITENAME, " +
            "SUM(REPORTCOUNT) OVER (PARTITION BY SITEID)   REPORTCOUNT, " +
            "SUM(SETTINGSCOUNT) OVER (PARTITION BY SITEID) SETTINGSCOUNT, " +
            "SUM(LOGINCOUNT) OVER (PARTITION BY SITEID)    LOGINCOUNT, " +
            "SUM(EXPORTCOUNT) OVER (PARTITION BY SITEID)   EXPORTCOUNT, " +
            "SUM(INSERTCOUNT) OVER (PARTITION BY SITEID)   INSERTCOUNT, " +
            "SUM(UPDATECOUNT) OVER (PARTITION BY SITEID)   UPDATECOUNT, " +
            "SUM(DELETECOUNT) OVER (PARTITION BY SITEID)   DELETECOUNT, " +
            "SUM(OTHERCOUNT) OVER (PARTITION BY SITEID)    OTHERCOUNT, " +
            "SUM(TOTALCOUNT) OVER (PARTITION BY SITEID) TOTALINROWCOUNT, " +
            "USERID FROM ( ");

    /**
     * Gives each log row 0/1 flags plus TOTALCOUNT 1. CHARINDEX(...) = 1 means the URL starts with
     * the text, and > 0 means it contains it. OTHERCOUNT is 1 only when none of the other
     * conditions match. The flags can overlap: a PUT to 'settings/x' sets both SETTINGSCOUNT and
     * UPDATECOUNT, so the category sums can exceed TOTALCOUNT. A GET of 'reports/export' sets only
     * EXPORTCOUNT. Log rows with no matching site keep a null SITEID and SITENAME because of the
     * LEFT JOIN.
     */
    private final StringBuilder innerQuery = new StringBuilder(" SELECT s.SITEID, SITENAME, " +
            "URL, CASE WHEN CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT " +
            "METHOD = 'PUT' AND NOT METHOD = 'DELETE' THEN 1 ELSE 0 END     AS REPORTCOUNT, " +
            "CASE WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT " +
            "(METHOD = 'POST' AND URL LIKE '%settings%' AND " +
            "URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) " +
            "THEN 1 ELSE 0 END    AS SETTINGSCOUNT, CASE WHEN CHARINDEX('user.login', URL) = 1 " +
            "THEN 1 ELSE 0 END  AS LOGINCOUNT, CASE WHEN CHARINDEX('export', URL) > 0 " +
            "THEN 1 ELSE 0 END      AS EXPORTCOUNT, " +
            "CASE WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND " +
            "URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0 THEN 1 ELSE 0 END AS INSERTCOUNT, " +
            "CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END   AS UPDATECOUNT, " +
            "CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END AS DELETECOUNT, " +
            "CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) OR " +
            "CHARINDEX('export', URL) > 0 OR (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) OR " +
            "CHARINDEX('user.login', URL) = 1 OR (METHOD = 'POST' AND URL LIKE '%settings%' AND " +
            "URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) OR " +
            "METHOD = 'PUT' OR METHOD = 'DELETE' THEN 0 ELSE 1 END AS OTHERCOUNT, " +
            "1 AS TOTALCOUNT, USERID  AS USERID " +
            "FROM NewReportingLogs nrl LEFT JOIN Sites s on nrl.SITEID = s.SITEID ");

    /**
     * Closes the four "FROM (" levels of queryStart as A to D. Grouping by every column except
     * USERCOUNT collapses each site to one row, because the windowed sums are identical within a
     * site.
     */
    private final StringBuilder closeQueries = new StringBuilder(" ) A ) B ) C ) D " +
            "GROUP BY SITEID, SITENAME, REPORTCOUNT, " +
            "SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, " +
            "OTHERCOUNT, TOTALINROWCOUNT ");

    /**
     * Wraps the per-site result in aggregates. RCOUNT is the number of sites left after value
     * filtering. SUMUSERCOUNT adds per-site counts, so a user active at two sites is counted
     * twice.
     */
    private final StringBuilder selectCount = new StringBuilder(" SELECT COUNT(*) AS RCOUNT, " +
            "SUM(REPORTCOUNT) AS SUMREPORTCOUNT, SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, " +
            "SUM(LOGINCOUNT) AS SUMLOGINCOUNT, SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, " +
            "SUM(INSERTCOUNT) AS SUMINSERTCOUNT, SUM(UPDATECOUNT) AS SUMUPDATECOUNT, " +
            "SUM(DELETECOUNT) AS SUMDELETECOUNT, SUM(OTHERCOUNT) AS SUMOTHERCOUNT, " +
            "SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT, SUM(USERCOUNT) AS SUMUSERCOUNT FROM ( ");

    /**
     * Closes the derived table that selectCount opened.
     */
    private final StringBuilder closeCount = new StringBuilder(" ) F ");


    /**
     * Aggregates without GROUP BY always return exactly one row, which queryForObject requires.
     * SUMs over no rows are SQL NULL, and JDBC getLong reads them as 0.
     */
    @Override
    public ReportLogs getCount(ReportLogsReportRequest request) {
        String query = reportDirectionCountQueryDelegator(request).toString();
        return parameterJdbcTemplate.queryForObject(query, buildQueryParameters(request), (resultSet, rowNum) ->
                ReportLogs.builder().rCount(resultSet.getLong("RCOUNT"))
                        .userSum(resultSet.getLong("SUMUSERCOUNT"))
                        .loginSum(resultSet.getLong("SUMLOGINCOUNT"))
                        .reportSum(resultSet.getLong("SUMREPORTCOUNT"))
                        .exportSum(resultSet.getLong("SUMEXPORTCOUNT"))
                        .settingsSum(resultSet.getLong("SUMSETTINGSCOUNT"))
                        .updateSum(resultSet.getLong("SUMUPDATECOUNT"))
                        .insertSum(resultSet.getLong("SUMINSERTCOUNT"))
                        .deleteSum(resultSet.getLong("SUMDELETECOUNT"))
                        .otherSum(resultSet.getLong("SUMOTHERCOUNT"))
                        .totalInrowSum(resultSet.getLong("SUMTOTALINROWCOUNT")).build());
    }

    /**
     * Returns one page of per-site rows, filtered, ordered and paged as the request asks.
     */
    @Override
    public List<ReportLogs> getLogList(ReportLogsReportRequest request,
                                       ResourceBundle bundle) {

        MapSqlParameterSource params = buildQueryParameters(request);
        // Read once here so the row mapper does not call the request again for every row.
        final boolean companyNameTrim = request.getCompanyNameTrim();
        StringBuilder query = reportDirectionQueryDelegator(request);
        // With trimming on, "North, Site A" maps to "Site A", while a null name or one without a
        // comma passes through unchanged.
        return parameterJdbcTemplate.query(query.toString(), params, (RowMapper)
                (resultSet, rowNum) -> ReportLogs.builder()
                        .siteId(resultSet.getInt("SITEID"))
                        // when trimming is requested, drop everything up to the first comma of the site name
                        .entityName(companyNameTrim
                                && Objects.nonNull(resultSet.getString("SITENAME"))
            && resultSet.getString("SITENAME").contains(",") &&
            resultSet.getString("SITENAME").indexOf(',')
                        < resultSet.getString("SITENAME").length() ?
                resultSet.getString("SITENAME")
                        .substring(resultSet.getString("SITENAME").indexOf(",")
                                +1).trim()
                : resultSet.getString("SITENAME"))
                        .userCount(resultSet.getLong("USERCOUNT"))
                        .loginCount(resultSet.getLong("LOGINCOUNT"))
                        .reportCount(resultSet.getLong("REPORTCOUNT"))
                        .exportCount(resultSet.getLong("EXPORTCOUNT"))
                        .settingsCount(resultSet.getLong("SETTINGSCOUNT"))
                        .updateCount(resultSet.getLong("UPDATECOUNT"))
                        .insertCount(resultSet.getLong("INSERTCOUNT"))
                        .deleteCount(resultSet.getLong("DELETECOUNT"))
                        .otherCount(resultSet.getLong("OTHERCOUNT"))
                        .totalInrowCount(resultSet.getLong("TOTALINROWCOUNT")).build()
        );
    }

    /**
     * The order is fixed: optional outer select, nested aggregation, row clauses inside the
     * innermost query, group closing, value filter, then ORDER BY. The value filter has to come
     * after closeQueries because it tests the aggregated columns.
     */
    private StringBuilder reportDirectionQueryDelegator(ReportLogsReportRequest request) {

        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);
        StringBuilder query = new StringBuilder();

        // An empty valueFilter means the request had no value filters, so the extra outer level is
        // skipped.
        if (valueFilter.length() != 0) {
            query.append(valueFilterSelector);
        }

        // SQL Server accepts OFFSET/FETCH only after an ORDER BY. :start is the number of rows to
        // skip and :length is the page size, both taken from buildQueryParameters.
        query.append(queryStart)
                .append(innerQuery)
                .append(clauses.getClauseString(request))
                .append(closeQueries)
                .append(valueFilter)
                .append(" ORDER BY ")
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET :start")
                .append(" ROWS FETCH NEXT :length")
                .append(" ROWS ONLY");

        // Logs the SQL with its placeholders, not the bound values.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Builds the same chain as the list query but without ordering or paging. selectCount comes
     * first so that its derived table F encloses the filter level E.
     */
    private StringBuilder reportDirectionCountQueryDelegator(ReportLogsReportRequest request) {

        StringBuilder query = new StringBuilder();
        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);

        query.append(selectCount);

        if (valueFilter.length() != 0) {
            query.append(valueFilterSelector);
        }

        query.append(queryStart)
                .append(innerQuery)
                .append(clauses.getClauseString(request))
                .append(closeQueries)
                .append(valueFilter)
                .append(closeCount);

        getLogger().debug("COUNT QUERY:: " + query);

        return query;
    }


    /**
     * Maps a table column index to a sort column. The keyword is put into the SQL only when it
     * equals asc or desc, ignoring case. Example: (3, "DESC") gives " REPORTCOUNT DESC". A null
     * index or any other keyword falls back to SITENAME desc, and an index outside 0 to 10 with a
     * valid keyword gives SITENAME asc.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();

        if (Objects.isNull(rowNo)) {
            orderKey.append("SITENAME desc");
        } else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") ||
                    orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append(" SITENAME ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" USERCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append(" LOGINCOUNT ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append(" REPORTCOUNT ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append(" EXPORTCOUNT ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append(" SETTINGSCOUNT ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append(" UPDATECOUNT ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append("INSERTCOUNT ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append(" DELETECOUNT ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append(" OTHERCOUNT ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append(" TOTALINROWCOUNT ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append("SITENAME ").append("asc");
                }
            } else {
                orderKey.append("SITENAME desc");
            }
        }
        return orderKey;
    }

    /**
     * Binds minN and maxN under the list index i of each filter, the same index
     * addFilterValuesToCount writes into the placeholders, so both must walk the list in the same
     * order. Parameters are bound even for filter ids outside 1 to 10.
     */
    private MapSqlParameterSource buildQueryParameters(ReportLogsReportRequest request) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("start", request.getStart())
                .addValue("length", request.getLength());
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                params.addValue("min" + i, request.getValueFilters().get(i).getMin())
                        .addValue("max" + i, request.getValueFilters().get(i).getMax());
            }
        }
        return params;
    }

    /**
     * Turns each value filter into an inclusive BETWEEN on the column picked by its id and joins
     * the conditions with AND. Example: filters with id 1 then id 4 give " ) E WHERE  (USERCOUNT
     * BETWEEN :min0 AND :max0) AND  (EXPORTCOUNT BETWEEN :min1 AND :max1)".
     */
    private StringBuilder addFilterValuesToCount(ReportLogsReportRequest request) {

        StringBuilder result = new StringBuilder();

        // A null or empty list returns an empty builder, and callers use that emptiness to leave
        // out valueFilterSelector.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" ) E WHERE ");
            for(int i = 0; i < request.getValueFilters().size(); i++){

                if(i > 0){
                    result.append(" AND ");
                }

                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (USERCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }

                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (LOGINCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (REPORTCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (EXPORTCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SETTINGSCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (UPDATECOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (INSERTCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (DELETECOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (OTHERCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (TOTALINROWCOUNT BETWEEN ")
                            .append(":min").append(i)
                            .append(" AND :max").append(i)
                            .append(")");
                }
                // Any other id adds an always-true condition so the WHERE stays well formed.
                if (request.getValueFilters().get(i).getId() < 1 || request.getValueFilters().get(i).getId() > 10) {
                    result.append(" (1 = 1)");
                }

            }
        }
        return result;
    }


    /**
     * Both templates come in through the constructor, and the parameterJdbcTemplate runs every
     * query.
     */
    public SiteReportLogsRepository(final JdbcTemplate jdbcTemplate,
                                    final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

}
