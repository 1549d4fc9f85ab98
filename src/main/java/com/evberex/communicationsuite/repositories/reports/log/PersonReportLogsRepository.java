/*
 * Builds and runs SQL Server queries that total each user's request-log rows into per-category
 * activity counts, returning either one page of per-user rows or a single row of grand totals.
 * rowsQuery assembles the shared body from the fixed fragments: per-log flags, optional zero-count
 * rows for every user, then range filters on the per-user totals. reportDirectionQueryDelegator
 * adds ordering and paging for getLogList. reportDirectionCountQueryDelegator wraps the same body
 * in sums for getCount. Every request value is written into the SQL text, so neither query binds
 * parameters.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.filters.reports.ReportLogsFilter;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IPersonReportLogsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PersonReportLogsRepository implements IPersonReportLogsRepository, LoggerSupport {

    /**
     * getCount runs through this plain template; getLogList runs through the named-parameter one.
     * Both are set only by the constructor.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * The SQL fragments below are never modified in this class: each query copies them into a new
     * builder, so building one query leaves them unchanged for the next.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Per log row, sums each flag over all rows of the same user with a window SUM, so every row
     * of a user carries that user's totals and SELECT DISTINCT then keeps one row per user. Rows
     * with USERID 0 are totalled per USERNAME, others per USERID; a blank or null name is shown as
     * '-'. Log rows with no matching user have a null USERID and are totalled together.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT DISTINCT USERID, TITLE, EMPLOYEERECORDNUMBER, USERNAME, FIRSTNAME, " +
            "REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT FROM ( " +
            "SELECT USERID, CASE WHEN USERNAME = '' OR USERNAME IS NULL THEN '-' ELSE USERNAME END USERNAME, TITLE, EMPLOYEERECORDNUMBER, FIRSTNAME, " +
            "CASE WHEN USERID = 0 then SUM(REPORTCOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(REPORTCOUNT) OVER (PARTITION BY USERID) END AS  REPORTCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(SETTINGSCOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(SETTINGSCOUNT) OVER (PARTITION BY USERID) END AS SETTINGSCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(LOGINCOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(LOGINCOUNT) OVER (PARTITION BY USERID) END AS LOGINCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(EXPORTCOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(EXPORTCOUNT) OVER (PARTITION BY USERID) END AS EXPORTCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(INSERTCOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(INSERTCOUNT) OVER (PARTITION BY USERID) END AS INSERTCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(UPDATECOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(UPDATECOUNT) OVER (PARTITION BY USERID) END AS UPDATECOUNT, " +
            "CASE WHEN USERID = 0 then SUM(DELETECOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(DELETECOUNT) OVER (PARTITION BY USERID) END AS DELETECOUNT, " +
            "CASE WHEN USERID = 0 then SUM(OTHERCOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(OTHERCOUNT) OVER (PARTITION BY USERID)  END AS OTHERCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(TOTALCOUNT) OVER (PARTITION BY USERNAME) ELSE SUM(TOTALCOUNT) OVER (PARTITION BY USERID)  END AS TOTALINROWCOUNT FROM ( ");
    /**
     * CHARINDEX is 1-based and returns 0 when the text is absent, so "= 1" means the URL starts
     * with the word and "> 0" means it appears anywhere. Example: POST to "settings.user" sets
     * INSERTCOUNT and not SETTINGSCOUNT, while POST to "settings.list" sets SETTINGSCOUNT. Flags
     * can overlap: a PUT to a URL starting with "settings" sets SETTINGSCOUNT and UPDATECOUNT, so
     * category totals can exceed TOTALINROWCOUNT, which counts every row once.
     */
    private final StringBuilder innerQuery = new StringBuilder(" SELECT u.USERID, " +
            "case when u.USERID = 0 THEN nrl.USERNAME ELSE u.USERNAME END as USERNAME , u.TITLE, u.EMPLOYEERECORDNUMBER," +
            "u.FIRSTNAME, URL, " +
            "CASE WHEN CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT METHOD = 'PUT' AND NOT METHOD = 'DELETE' THEN 1 ELSE 0 END     AS REPORTCOUNT, " +
            "CASE WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0)  THEN 1 ELSE 0 END    AS SETTINGSCOUNT, " +
            "CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END  AS LOGINCOUNT, " +
            "CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END      AS EXPORTCOUNT, " +
            "CASE WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0 THEN 1 ELSE 0 END AS INSERTCOUNT, " +
            "CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END   AS UPDATECOUNT, " +
            "CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END AS DELETECOUNT, " +
            "CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) OR CHARINDEX('export', URL) > 0" +
            " OR (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) OR CHARINDEX('user.login', URL) = 1" +
            " OR (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0)" +
            " OR METHOD = 'PUT' OR METHOD = 'DELETE' THEN 0 ELSE 1 END AS OTHERCOUNT," +
            " 1 AS TOTALCOUNT FROM NewReportingLogs nrl LEFT JOIN Users u on nrl.USERID = u.USERID ");
    /**
     * Closes the two derived tables opened by queryStart; the aliases A and B are required by SQL
     * Server. B is the per-user result that the value filters and ORDER BY refer to.
     */
    private final StringBuilder closeQueries = new StringBuilder(" ) A ) B ");
    /**
     * Wraps the whole per-user query: RCOUNT is the number of user rows left after the value
     * filters, and each SUM adds those users' totals.
     */
    private final StringBuilder selectCount = new StringBuilder(" SELECT COUNT(*) AS RCOUNT, " +
            "SUM(REPORTCOUNT) AS SUMREPORTCOUNT, " +
            "SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, " +
            "SUM(LOGINCOUNT) AS SUMLOGINCOUNT, " +
            "SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, " +
            "SUM(INSERTCOUNT) AS SUMINSERTCOUNT, " +
            "SUM(UPDATECOUNT) AS SUMUPDATECOUNT, " +
            "SUM(DELETECOUNT) AS SUMDELETECOUNT, " +
            "SUM(OTHERCOUNT) AS SUMOTHERCOUNT, " +
            "SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT FROM ( ");
    private final StringBuilder closeCount = new StringBuilder(" ) D ");
    /**
     * Selects each Users row with every count at 0, so these rows add nothing to any window sum. A
     * user with no log rows still appears, with all-zero counts.
     */
    private final StringBuilder showAllPersonnel = new StringBuilder(
            " nrl.USERID,nrl.USERNAME,nrl.TITLE,nrl.EMPLOYEERECORDNUMBER,nrl.FIRSTNAME," +
                    " null URL, 0 REPORTCOUNT, 0 SETTINGSCOUNT," +
                    "0 LOGINCOUNT, 0 EXPORTCOUNT, 0 INSERTCOUNT, 0 UPDATECOUNT," +
                    "0 DELETECOUNT, 0 OTHERCOUNT, 0 TOTALCOUNT FROM Users nrl left join Sites S on S.SITEID = nrl.DEFAULTSITEID ");

    /**
     * Builds the count query from the same body as the list, so the totals use the same rows,
     * filters and show-all setting as the pages.
     */
    @Override
    public ReportLogs getCount(ReportLogsReportRequest request) {
        String query = reportDirectionCountQueryDelegator(request).toString();
        // The outer SUMs produce exactly one row, as queryForObject needs. When no rows match, the
        // SUMs are NULL and getLong reads them as 0, while RCOUNT is 0.
        return jdbcTemplate.queryForObject(query, (resultSet, rowNum) -> {
            return ReportLogs.builder()
                    .rCount(resultSet.getLong("RCOUNT"))
                    .loginSum(resultSet.getLong("SUMLOGINCOUNT"))
                    .reportSum(resultSet.getLong("SUMREPORTCOUNT"))
                    .exportSum(resultSet.getLong("SUMEXPORTCOUNT"))
                    .settingsSum(resultSet.getLong("SUMSETTINGSCOUNT"))
                    .updateSum(resultSet.getLong("SUMUPDATECOUNT"))
                    .insertSum(resultSet.getLong("SUMINSERTCOUNT"))
                    .deleteSum(resultSet.getLong("SUMDELETECOUNT"))
                    .otherSum(resultSet.getLong("SUMOTHERCOUNT"))
                    .totalInrowSum(resultSet.getLong("SUMTOTALINROWCOUNT")).build();
        });
    }

    /**
     * Returns one page of per-user rows, in the order and slice given by the request.
     */
    @Override
    public List<ReportLogs> getLogList(ReportLogsReportRequest request, ResourceBundle bundle) {
        // Left empty because all values are already inlined in the SQL text.
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder query = reportDirectionQueryDelegator(request);
        // FIRSTNAME fills entityName. TITLE and EMPLOYEERECORDNUMBER are checked with getObject so
        // that a SQL NULL stays null in the result.
        return parameterJdbcTemplate.query(query.toString(), params, (resultSet, rowNum) -> {
            return ReportLogs.builder()
                    .userId(resultSet.getLong("USERID"))
                    .entityName(resultSet.getString("FIRSTNAME"))
                    .userName(resultSet.getString("USERNAME"))
                    .loginCount(resultSet.getLong("LOGINCOUNT"))
                    .reportCount(resultSet.getLong("REPORTCOUNT"))
                    .exportCount(resultSet.getLong("EXPORTCOUNT"))
                    .settingsCount(resultSet.getLong("SETTINGSCOUNT"))
                    .updateCount(resultSet.getLong("UPDATECOUNT"))
                    .insertCount(resultSet.getLong("INSERTCOUNT"))
                    .deleteCount(resultSet.getLong("DELETECOUNT"))
                    .otherCount(resultSet.getLong("OTHERCOUNT"))
                    .totalInrowCount(resultSet.getLong("TOTALINROWCOUNT"))
                    .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                    .recordNo(resultSet.getObject("EMPLOYEERECORDNUMBER") == null ? null : resultSet.getString("EMPLOYEERECORDNUMBER"))
                    .build();
        });
    }

    /**
     * The rows both the list and its count read: the logs, the personnel without logs when
     * show-all is set, and the value filters.
     */
    private StringBuilder rowsQuery(ReportLogsReportRequest request) {
        StringBuilder query = new StringBuilder();
        ReportLogsFilter clauses = new ReportLogsFilter();
        // The filter clause from ReportLogsFilter must follow innerQuery directly, so it applies
        // to the log rows before the UNION and before any totals are taken.
        query.append(queryStart)
                .append(innerQuery)
                .append(clauses.getClauseString(request).toString());
        // Any non-null value turns show-all on, whatever it holds.
        if (request.getShowAllPersonnel() != null) {
            query.append(union)
                    .append(" SELECT ").append(showAllPersonnel).append(
                    clauses.getShowAllPersonnelClause(request));
        }
        // The value filters come after closeQueries, so they test per-user totals in B, not single
        // log rows.
        return query.append(closeQueries)
                .append(addFilterValuesToCount(request));
    }

    private StringBuilder reportDirectionQueryDelegator(ReportLogsReportRequest request) {
        // SQL Server needs ORDER BY before OFFSET ... FETCH. setOrderAndSort always returns a
        // non-empty key, so the clause is always well formed. Example: start 20 and length 10 give
        // " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY", rows 21 to 30.
        StringBuilder query = rowsQuery(request)
                .append(" ORDER BY ")
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart())
                .append(" ROWS FETCH NEXT ").append(request.getLength())
                .append(" ROWS ONLY");
        // Logs the full SQL, with every inlined value, at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Has no ORDER BY or paging, so the totals cover every matching user, not just the current
     * page.
     */
    private StringBuilder reportDirectionCountQueryDelegator(ReportLogsReportRequest request) {
        StringBuilder query = new StringBuilder();
        query.append(selectCount)
                .append(rowsQuery(request))
                .append(closeCount);
        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    /**
     * Turns a column index and a direction into an ORDER BY key. Only "asc" or "desc", in any
     * case, is ever copied into the SQL.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A missing index gives "USERNAME desc", the same as a missing or invalid direction.
        if (Objects.isNull(rowNo))
            orderKey.append("USERNAME desc");
        else {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                // The indexes follow the list's column order. Example: index 3 with "DESC" gives "
                // REPORTCOUNT DESC". These indexes differ from the value-filter ids, where 1 is
                // LOGINCOUNT.
                switch (rowNo) {
                    case 0:
                        orderKey.append(" FIRSTNAME ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append(" USERNAME ").append(orderKeyword);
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
                    // An index outside 0 to 10 with a valid direction sorts by USERNAME ascending
                    // and ignores the requested direction.
                    default:
                        orderKey.append("USERNAME ").append("asc");
                        break;
                }
            } else {
                orderKey.append("USERNAME desc");
            }
        }
        return orderKey;
    }

    /**
     * Builds a WHERE clause of inclusive BETWEEN ranges on the per-user totals. A null or empty
     * filter list gives an empty string, so rowsQuery appends nothing.
     */
    private StringBuilder addFilterValuesToCount(ReportLogsReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() == null || request.getValueFilters().size() == 0) {
            return result;
        }
        result.append(" WHERE ");
        // Each filter adds exactly one condition, and conditions after the first are joined with
        // AND. Example: [{id 1, min 2, max 5}, {id 3, min 0, max 1}] gives " WHERE  (LOGINCOUNT
        // BETWEEN 2 AND 5) AND  (EXPORTCOUNT BETWEEN 0 AND 1)".
        for (int i = 0; i < request.getValueFilters().size(); i++) {
            if (i > 0) {
                result.append(" AND ");
            }
            // Ids 1 to 9 stand for login, report, export, settings, update, insert, delete, other
            // and total. Min and max are written into the SQL exactly as their string form.
            if (request.getValueFilters().get(i).getId() == 1) {
                result.append(" (LOGINCOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 2) {
                result.append(" (REPORTCOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 3) {
                result.append(" (EXPORTCOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 4) {
                result.append(" (SETTINGSCOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 5) {
                result.append(" (UPDATECOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 6) {
                result.append(" (INSERTCOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 7) {
                result.append(" (DELETECOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 8) {
                result.append(" (OTHERCOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            if (request.getValueFilters().get(i).getId() == 9) {
                result.append(" (TOTALINROWCOUNT BETWEEN ")
                        .append(request.getValueFilters().get(i).getMin()).append(" AND ")
                        .append(request.getValueFilters().get(i).getMax()).append(")");
            }
            // Any other id adds an always-true condition so the WHERE stays well formed.
            if (request.getValueFilters().get(i).getId() < 1 || request.getValueFilters().get(i).getId() > 9) {
                result.append(" (1 = 1)");
            }
        }
        return result;
    }

    /**
     * Spring supplies both templates here, since the class has only this constructor.
     */
    public PersonReportLogsRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
