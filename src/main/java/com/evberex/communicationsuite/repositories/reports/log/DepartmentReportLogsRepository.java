/*
 * Reads per-department activity totals from the NewReportingLogs table, both as a paged, sorted
 * list and as one summary row. Each log row is first flagged by category from its URL and HTTP
 * method. The flags are then summed per department with window functions, and the distinct users
 * per department are counted. getLogList pages and sorts these department rows, while getCount
 * wraps the same query in an outer aggregate that totals them. Both queries are built from the
 * shared SQL fragment fields, the clause text from ReportLogsFilter and optional range filters on
 * the aggregated counts. Those range filters are written as :minN/:maxN placeholders by
 * addFilterValuesToCount and bound by addFilterValueParameters, so both must walk the value filter
 * list in the same order.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.filters.reports.ReportLogsFilter;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IDepartmentReportLogsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring keeps one instance of this repository, so the StringBuilder fragment fields are shared by
 * every request. The methods only copy them into fresh builders; appending to a field directly
 * would change every later query.
 */
@Repository
@SuppressWarnings("Duplicates")
public class DepartmentReportLogsRepository implements IDepartmentReportLogsRepository, LoggerSupport {
    
    private JdbcTemplate jdbcTemplate;
    /**
     * Runs both queries, so the named :minN/:maxN placeholders from the range filters can be bound
     * from a MapSqlParameterSource.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Wraps the whole grouped query in a derived table so the range WHERE can refer to aggregated
     * aliases such as USERCOUNT. Its open parenthesis is closed only by the " ) E" that
     * addFilterValuesToCount emits, so it must be added exactly when that text is non-empty.
     */
    private final StringBuilder valueFilterSelector = new StringBuilder("SELECT * FROM ( ");

    /**
     * Opens four nested derived tables, closed as A to D by closeQueries. The innermost level sums
     * the flags per department as window sums, keeping one row per log with its USERID. DISTINCT
     * then leaves one row per department and user, ROW_NUMBER numbers those users, and the outer
     * GROUP BY takes MAX(ROWNO) as the distinct user count. Example: department 7 has logs from
     * users 11, 11 and 12, giving three rows with equal sums, two after DISTINCT, ROWNO 1 and 2,
     * and USERCOUNT 2.
     */
    private final StringBuilder queryStart = new StringBuilder(
            "SELECT DEPARTMENTID, DEPARTMENTNAME, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, " +
            "INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, MAX(ROWNO) AS USERCOUNT FROM ( " +
            "SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY DEPARTMENTID) AS ROWNO FROM ( " +
            "SELECT DISTINCT DEPARTMENTID, DEPARTMENTNAME, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, " +
            "INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, USERID FROM ( " +
            "SELECT DEPARTMENTID, DEPARTMENTNAME, " +
            "SUM(REPORTCOUNT) OVER (PARTITION BY DEPARTMENTID)   REPORTCOUNT, " +
            "SUM(SETTINGSCOUNT) OVER (PARTITION BY DEPARTMENTID) SETTINGSCOUNT, " +
            "SUM(LOGINCOUNT) OVER (PARTITION BY DEPARTMENTID)    LOGINCOUNT, " +
            "SUM(EXPORTCOUNT) OVER (PARTITION BY DEPARTMENTID)   EXPORTCOUNT, " +
            "SUM(INSERTCOUNT) OVER (PARTITION BY DEPARTMENTID)   INSERTCOUNT, " +
            "SUM(UPDATECOUNT) OVER (PARTITION BY DEPARTMENTID)   UPDATECOUNT, " +
            "SUM(DELETECOUNT) OVER (PARTITION BY DEPARTMENTID)   DELETECOUNT, " +
            "SUM(OTHERCOUNT) OVER (PARTITION BY DEPARTMENTID)    OTHERCOUNT, " +
            "SUM(TOTALCOUNT) OVER (PARTITION BY DEPARTMENTID) TOTALINROWCOUNT, USERID FROM ( ");

    /**
     * CHARINDEX gives a 1-based position, or 0 when the text is absent, so "= 1" means the URL
     * starts with the text and "= 0" means it does not contain it. Flags can overlap: a PUT to
     * 'settings/x' gets SETTINGSCOUNT 1 and UPDATECOUNT 1, while TOTALCOUNT stays 1.
     * TOTALINROWCOUNT therefore counts log rows, not the sum of the categories. A POST to a
     * settings URL without 'list' or 'export' moves from SETTINGSCOUNT to INSERTCOUNT. OTHERCOUNT
     * is 1 only when no other category predicate matches.
     */
    private final StringBuilder innerQuery = new StringBuilder(
            " SELECT D.DEPARTMENTID, " +
            "DEPARTMENTNAME, URL, "+
            "CASE WHEN CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT " +
            "METHOD = 'PUT' AND NOT METHOD = 'DELETE' THEN 1 ELSE 0 END     AS REPORTCOUNT, " +
            "CASE WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 "+
            "AND NOT (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0)"+
            "  THEN 1 ELSE 0 END    AS SETTINGSCOUNT, " +
            "CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END  AS LOGINCOUNT, "+
            "CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END      AS EXPORTCOUNT, " +
            "CASE WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' "+
            "AND CHARINDEX('export', URL) = 0 THEN 1 ELSE 0 END AS INSERTCOUNT, " +
            "CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END   AS UPDATECOUNT, " +
            "CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END AS DELETECOUNT, "+
            "CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) "+
            "OR CHARINDEX('export', URL) > 0 OR (CHARINDEX('settings', URL) = 1 AND "+
            "CHARINDEX('export', URL) = 0) OR CHARINDEX('user.login', URL) = 1 OR (METHOD = 'POST' "+
            "AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) "+
            "OR METHOD = 'PUT' OR METHOD = 'DELETE' THEN 0 ELSE 1 END AS OTHERCOUNT, "+
            "1 AS TOTALCOUNT, USERID  AS USERID " +
            "FROM NewReportingLogs nrl LEFT JOIN Department D on nrl.DEPARTMENTID = D.DEPARTMENTID ");

    /**
     * The ReportLogsFilter clause text is appended just before this, inside the innermost derived
     * table, so it acts on raw log rows before any summing. Grouping by every window-sum column is
     * possible because those sums are already equal within a department.
     */
    private final StringBuilder closeQueries = new StringBuilder(
            " ) A ) B ) C ) D GROUP BY DEPARTMENTID, DEPARTMENTNAME, " +
            "REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, " +
            "OTHERCOUNT, TOTALINROWCOUNT ");

    /**
     * Wraps the department rows as derived table F: COUNT(*) is how many departments pass all
     * filters, and each SUM totals one column across them. With no GROUP BY it always yields one
     * row; when no department matches, COUNT is 0 and the sums are NULL.
     */
    private final StringBuilder selectCount = new StringBuilder(" SELECT COUNT(*) AS RCOUNT, SUM(REPORTCOUNT) " +
            "AS SUMREPORTCOUNT, SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, SUM(LOGINCOUNT) AS SUMLOGINCOUNT, "+
            "SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, SUM(INSERTCOUNT) AS SUMINSERTCOUNT, "+
            "SUM(UPDATECOUNT) AS SUMUPDATECOUNT, SUM(DELETECOUNT) AS SUMDELETECOUNT, "+
            "SUM(OTHERCOUNT) AS SUMOTHERCOUNT, SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT, "+
            "SUM(USERCOUNT) AS SUMUSERCOUNT FROM ( ");
    private final StringBuilder closeCount = new StringBuilder(" ) F ");

    @Override
    public ReportLogs getCount(ReportLogsReportRequest request) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Binds :minN/:maxN under the same list indices that addFilterValuesToCount writes into
        // the SQL.
        addFilterValueParameters(request, params);
        String query = reportDirectionCountQueryDelegator(request).toString();
        // queryForObject needs exactly one row, which the ungrouped aggregate always returns; NULL
        // sums from an empty result come back as 0 through getLong.
        return parameterJdbcTemplate.queryForObject(query, params, (RowMapper<ReportLogs>)
                (resultSet, rowNum) -> ReportLogs.builder()
                .rCount(resultSet.getLong("RCOUNT"))
                .userSum(resultSet.getLong("SUMUSERCOUNT"))
                .loginSum(resultSet.getLong("SUMLOGINCOUNT"))
                .reportSum(resultSet.getLong("SUMREPORTCOUNT"))
                .exportSum(resultSet.getLong("SUMEXPORTCOUNT"))
                .settingsSum(resultSet.getLong("SUMSETTINGSCOUNT"))
                .updateSum(resultSet.getLong("SUMUPDATECOUNT"))
                .insertSum(resultSet.getLong("SUMINSERTCOUNT"))
                .deleteSum(resultSet.getLong("SUMDELETECOUNT"))
                .otherSum(resultSet.getLong("SUMOTHERCOUNT"))
                .totalInrowSum(resultSet.getLong("SUMTOTALINROWCOUNT"))
                .build());
    }

    @Override
    public List<ReportLogs> getLogList(ReportLogsReportRequest request, ResourceBundle bundle) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        addFilterValueParameters(request, params);
        // Read once outside the row mapper, and the lambda captures it for every row.
        boolean companyNameTrim = request.getCompanyNameTrim();
        StringBuilder query = reportDirectionQueryDelegator(request);
        // getInt yields 0 for a NULL DEPARTMENTID, which the LEFT JOIN gives to logs with no
        // matching department. With trimming on and a comma in the name, only the text after the
        // first comma is kept, trimmed: "North, Sales" becomes "Sales" and "Sales," becomes "".
        // NULL names and names without a comma pass through unchanged.
        return parameterJdbcTemplate.query(query.toString(), params, (RowMapper<ReportLogs>)
                (resultSet, rowNum) -> ReportLogs.builder()
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .entityName((companyNameTrim && Objects.nonNull(resultSet.getString("DEPARTMENTNAME")) &&
                                resultSet.getString("DEPARTMENTNAME").contains(",") && resultSet.getString( "DEPARTMENTNAME")
                                .indexOf(',') < resultSet.getString("DEPARTMENTNAME").length() ?
                                resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString( "DEPARTMENTNAME")
                                        .indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME")))
                        .userCount(resultSet.getLong("USERCOUNT"))
                        .loginCount(resultSet.getLong("LOGINCOUNT"))
                        .reportCount(resultSet.getLong("REPORTCOUNT"))
                        .exportCount(resultSet.getLong("EXPORTCOUNT"))
                        .settingsCount(resultSet.getLong("SETTINGSCOUNT"))
                        .updateCount(resultSet.getLong("UPDATECOUNT"))
                        .insertCount(resultSet.getLong("INSERTCOUNT"))
                        .deleteCount(resultSet.getLong("DELETECOUNT"))
                        .otherCount(resultSet.getLong("OTHERCOUNT"))
                        .totalInrowCount(resultSet.getLong("TOTALINROWCOUNT"))
                        .build());
    }

    /**
     * Appends, in order: the optional SELECT * FROM (, queryStart, innerQuery, the filter clauses,
     * closeQueries, the optional " ) E WHERE ...", ORDER BY, then OFFSET/FETCH paging. SQL
     * Server's OFFSET/FETCH requires an ORDER BY, which setOrderAndSort always supplies. Example:
     * start 20 and length 10 return the 21st to 30th department rows in sorted order.
     */
    private StringBuilder reportDirectionQueryDelegator(ReportLogsReportRequest request) {
        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);
        StringBuilder query = new StringBuilder();
        // Must mirror whether addFilterValuesToCount emitted " ) E", or the parentheses would not
        // balance.
        if (valueFilter.length() != 0) {
            query.append(valueFilterSelector);
        }
        query.append(queryStart).append(innerQuery)
                .append(clauses.getClauseString(request))
                .append(closeQueries).append(valueFilter)
                .append(" ORDER BY ").append(setOrderAndSort(request.getOrderColumnIndex(),
                request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ")
                .append(request.getLength()).append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the same department query without ORDER BY or paging, so RCOUNT and the sums cover
     * all pages, not only the one shown.
     */
    private StringBuilder reportDirectionCountQueryDelegator(ReportLogsReportRequest request) {
        StringBuilder query = new StringBuilder();
        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);
        query.append(selectCount);
        if (valueFilter.length() != 0) {
            query.append(valueFilterSelector);
        }
        query.append(queryStart).append(innerQuery)
                .append(clauses.getClauseString(request))
                .append(closeQueries).append(valueFilter).append(closeCount);
        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    /**
     * Maps a column index to its sort column. The keyword reaches the SQL only after it matches
     * asc or desc case-insensitively. A null index or any other keyword gives DEPARTMENTNAME desc,
     * and an index outside 0 to 10 with a valid keyword gives DEPARTMENTNAME asc. Example: (3,
     * "ASC") gives " REPORTCOUNT ASC".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo)) {
            orderKey.append("DEPARTMENTNAME desc");
        } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") ||
                orderKeyword.equalsIgnoreCase("desc"))) {
            switch (rowNo) {
                case 0:
                    orderKey.append(" DEPARTMENTNAME ").append(orderKeyword);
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
                    orderKey.append("DEPARTMENTNAME ").append("asc");
                    break;
            }
        } else {
            orderKey.append("DEPARTMENTNAME desc");
        }
        return orderKey;
    }

    /**
     * Returns an empty builder for a null or empty list. Otherwise it opens " ) E WHERE " and adds
     * one inclusive BETWEEN per filter, joined by AND. The placeholder suffix is the list
     * position, not the id. Example: [{id 2}, {id 10}] gives "(LOGINCOUNT BETWEEN :min0 AND :max0)
     * AND (TOTALINROWCOUNT BETWEEN :min1 AND :max1)".
     */
    private StringBuilder addFilterValuesToCount(ReportLogsReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) { /*userCount, loginCount, reportCount, exportCount, settingsCount,
            updateCount, insertCount, deleteCount, otherCount, totalInrowCount*/
            result.append(" ) E  WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (i > 0) {
                    result.append(" AND ");
                }
                // Ids 1 to 10 name the same columns as sort indices 1 to 10 in setOrderAndSort.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (USERCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (LOGINCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (REPORTCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (EXPORTCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SETTINGSCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (UPDATECOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (INSERTCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (DELETECOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (OTHERCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (TOTALINROWCOUNT BETWEEN ").append(":min").append(i)
                            .append(" AND :max").append(i).append(")");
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
     * Binds min and max for every filter, including ids outside 1 to 10. Names match the SQL only
     * because this loop and addFilterValuesToCount use the same index i over the same list. A null
     * list binds nothing.
     */
    private void addFilterValueParameters(ReportLogsReportRequest request, MapSqlParameterSource params) {
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                params.addValue("min" + i, request.getValueFilters().get(i).getMin());
                params.addValue("max" + i, request.getValueFilters().get(i).getMax());
            }
        }
    }

    /**
     * Spring supplies both templates through this constructor.
     */
    public DepartmentReportLogsRepository(JdbcTemplate jdbcTemplate, NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
