/*
 * Builds and runs T-SQL queries (CHARINDEX, OFFSET ... FETCH) that sort each row of
 * NewReportingLogs into activity categories and roll them up to one row per company with
 * per-category totals and a distinct-user count. The constructor stores the fixed query fragments
 * once. getLogList and getCount then splice those fragments around the clause from
 * ReportLogsFilter and an optional value-filter block. Both methods bind :min/:max parameters
 * whose names must match the placeholders that addFilterValuesToCount writes for the same filter
 * index. Appending a field StringBuilder copies its characters, so the stored fragments stay
 * unchanged between calls.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.filters.reports.ReportLogsFilter;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ICompanyReportLogsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompanyReportLogsRepository implements ICompanyReportLogsRepository, LoggerSupport {

    /**
     * Used only by the constructor; every query in this class runs through the named-parameter
     * template so the value-filter placeholders can be bound.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    private final StringBuilder valueFilterSelector;
    private final StringBuilder queryStart;
    private final StringBuilder innerQuery;
    private final StringBuilder closeQueries;
    private final StringBuilder selectCount;
    private final StringBuilder closeCount;

    // class constructor
    public CompanyReportLogsRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        // Opens an extra derived table so a WHERE on computed columns such as USERCOUNT can be
        // applied; its open paren is closed by the " ) E " that addFilterValuesToCount emits, so
        // the two must be used together.
        this.valueFilterSelector = new StringBuilder("SELECT * FROM ( ");
        // Opens four nested layers that close in reverse as D, C, B, A. Summing with SUM OVER
        // PARTITION BY COMPANYID keeps USERID, so every row carries its company's totals. DISTINCT
        // then leaves one row per company and user, ROW_NUMBER numbers those users, and MAX(ROWNO)
        // after grouping yields the user count. Example: one company with log rows from users 7, 7
        // and 9 gives two distinct rows numbered 1 and 2, so USERCOUNT is 2.
        this.queryStart = new StringBuilder("SELECT COMPANYID, COMPANYNAME, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, " +
                "EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, MAX(ROWNO) AS USERCOUNT FROM ( " +
                "SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO FROM ( " +
                "SELECT DISTINCT COMPANYID, COMPANYNAME, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, " +
                "INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, USERID FROM ( " +
                "SELECT COMPANYID, COMPANYNAME, SUM(REPORTCOUNT) OVER (PARTITION BY COMPANYID)   REPORTCOUNT, SUM(SETTINGSCOUNT) " +
                "OVER (PARTITION BY COMPANYID) SETTINGSCOUNT, SUM(LOGINCOUNT) OVER (PARTITION BY COMPANYID)    LOGINCOUNT, " +
                "SUM(EXPORTCOUNT) OVER (PARTITION BY COMPANYID)   EXPORTCOUNT, SUM(INSERTCOUNT) OVER (PARTITION BY COMPANYID)   " +
                "INSERTCOUNT, SUM(UPDATECOUNT) OVER (PARTITION BY COMPANYID)   UPDATECOUNT, SUM(DELETECOUNT) OVER " +
                "(PARTITION BY COMPANYID)   DELETECOUNT, SUM(OTHERCOUNT) OVER (PARTITION BY COMPANYID)    OTHERCOUNT, " +
                "SUM(TOTALCOUNT) OVER (PARTITION BY COMPANYID) TOTALINROWCOUNT, USERID FROM ( ");
        // Marks each log row 0 or 1 per category. REPORT means the URL starts with 'report', has
        // no 'export', and is neither PUT nor DELETE. EXPORT means 'export' appears anywhere.
        // INSERT means a POST whose URL contains 'settings' but neither 'list' nor 'export'.
        // SETTINGS means the URL starts with 'settings', has no 'export' and is not an insert.
        // OTHER is 1 only when no other rule matches. A row can still count twice: a PUT on a URL
        // starting with 'settings' adds to both SETTINGS and UPDATE. Because COMPANYID comes from
        // the left-joined Company table, log rows without a matching company get a null COMPANYID.
        this.innerQuery = new StringBuilder(" SELECT c.COMPANYID, COMPANYNAME, URL, " +
                "CASE WHEN CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0 AND " +
                "NOT METHOD = 'PUT' AND NOT METHOD = 'DELETE' THEN 1 ELSE 0 END     AS REPORTCOUNT, " +
                "CASE WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 AND " +
                "NOT (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0)  " +
                "THEN 1 ELSE 0 END    AS SETTINGSCOUNT, " +
                "CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END  AS LOGINCOUNT, " +
                "CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END      AS EXPORTCOUNT, " +
                "CASE WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND " +
                "CHARINDEX('export', URL) = 0 THEN 1 ELSE 0 END AS INSERTCOUNT, " +
                "CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END   AS UPDATECOUNT, " +
                "CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END AS DELETECOUNT, " +
                "CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) OR " +
                "CHARINDEX('export', URL) > 0 OR (CHARINDEX('settings', URL) = 1 AND " +
                "CHARINDEX('export', URL) = 0) OR CHARINDEX('user.login', URL) = 1 OR " +
                "(METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND " +
                "CHARINDEX('export', URL) = 0) OR METHOD = 'PUT' OR METHOD = 'DELETE' THEN 0 ELSE 1 END AS OTHERCOUNT, " +
                "1 AS TOTALCOUNT, USERID  AS USERID FROM NewReportingLogs nrl LEFT JOIN Company c on nrl.COMPANYID = c.COMPANYID ");
        // Closes the derived tables opened in queryStart and groups by every column except ROWNO
        // and USERID, so MAX(ROWNO) is taken per company.
        this.closeQueries = new StringBuilder(" ) A ) B ) C ) D GROUP BY COMPANYID, COMPANYNAME, REPORTCOUNT, " +
                "SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT ");
        // Wraps the per-company result so COUNT(*) gives the number of companies that match and
        // each SUM adds that column across them.
        this.selectCount = new StringBuilder(" SELECT COUNT(*) AS RCOUNT, SUM(REPORTCOUNT) AS SUMREPORTCOUNT, " +
                "SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, SUM(LOGINCOUNT) AS SUMLOGINCOUNT, " +
                "SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, SUM(INSERTCOUNT) AS SUMINSERTCOUNT, " +
                "SUM(UPDATECOUNT) AS SUMUPDATECOUNT, SUM(DELETECOUNT) AS SUMDELETECOUNT, " +
                "SUM(OTHERCOUNT) AS SUMOTHERCOUNT, SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT, " +
                "SUM(USERCOUNT) AS SUMUSERCOUNT FROM ( ");
        // The derived table in the FROM of selectCount needs an alias, which F supplies.
        this.closeCount = new StringBuilder(" ) F ");
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

    // get Summary of Report Logs Company Wise.
    @Override
    public ReportLogs getCount(final ReportLogsReportRequest request) {
        // An aggregate without GROUP BY returns exactly one row even when no company matches,
        // which queryForObject requires; in that case the SUMs are SQL NULL and getLong maps them
        // to 0.
        String query = reportDirectionCountQueryDelegator(request).toString();
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Binds one min/max pair per value filter, named by the same list index that the SQL
        // placeholders use.
        addFilterValueParams(request, params);
        return this.parameterJdbcTemplate.queryForObject(query, params,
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

    // get Report Logs data Company Wise with pagination.
    @Override
    public List<ReportLogs> getLogList(final ReportLogsReportRequest request, final ResourceBundle bundle) {
        // The parameters do not depend on the query text, so binding them before the query is
        // built is harmless.
        MapSqlParameterSource params = new MapSqlParameterSource();
        addFilterValueParams(request, params);
        StringBuilder query = reportDirectionQueryDelegator(request);

        // Maps each grouped company row to one ReportLogs, with COMPANYNAME stored as entityName.
        return this.parameterJdbcTemplate.query(query.toString(), params, (resultSet, rowNum) -> ReportLogs.builder()
                .companyId(resultSet.getInt("COMPANYID"))
                .entityName(resultSet.getString("COMPANYNAME"))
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
     * Creates Query for Company_Wise Report Logs data.
     *
     * @param request is DTO scope containing filters and pagination details.
     */
    private StringBuilder reportDirectionQueryDelegator(final ReportLogsReportRequest request) {

        // The clause it returns is appended directly after the innermost join, so it filters raw
        // log rows before any counting.
        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);
        StringBuilder query = new StringBuilder();

        // The wrapper is added only when a value filter exists, because only then does valueFilter
        // start with the " ) E " that closes it; otherwise the parentheses would not balance.
        if (valueFilter.length() != 0) {
            query.append(this.valueFilterSelector);
        }

        // ORDER BY follows the value filter so it sorts the outermost result, and T-SQL requires
        // ORDER BY before OFFSET. Start and length are appended as given; for example, start 20
        // and length 10 return the 21st to 30th companies.
        query.append(this.queryStart)
                .append(this.innerQuery)
                .append(clauses.getClauseString(request))
                .append(this.closeQueries)
                .append(valueFilter)
                .append(" ORDER BY ")
                .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ")
                .append(request.getStart())
                .append(" ROWS FETCH NEXT ")
                .append(request.getLength())
                .append(" ROWS ONLY");
        // Logs the full SQL text with placeholders only, since parameter values are bound
        // separately.
        getLogger().debug("QUERY:: " + query);
        return query;

    }

    /**
     * Creates Query for Company_Wise Report Logs data Count.
     *
     * @param request is DTO scope containing filters and pagination details.
     */
    private StringBuilder reportDirectionCountQueryDelegator(final ReportLogsReportRequest request) {

        // Same structure as the list query but without ORDER BY and OFFSET, so the totals cover
        // every matching company, not just one page.
        StringBuilder query = new StringBuilder();
        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);

        query.append(this.selectCount);

        // The same rule as the list query: the wrapper must pair with the " ) E " inside
        // valueFilter.
        if (valueFilter.length() != 0) {
            query.append(this.valueFilterSelector);
        }

        // closeCount goes after the value filter so the filtered company rows are what selectCount
        // aggregates.
        query.append(this.queryStart)
                .append(this.innerQuery)
                .append(clauses.getClauseString(request))
                .append(this.closeQueries)
                .append(valueFilter)
                .append(this.closeCount);
        getLogger().debug("COUNT QUERY:: " + query);
        return query;

    }

    /**
     * Creates Sort Key String for ORDER-BY Clause in Query
     *
     * @param rowNo          is index value of column.
     * @param orderKeyword   is sort direction (asc or desc).
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
        final StringBuilder orderKey = new StringBuilder();
        // Without a column index, results are sorted by company name descending.
        if (Objects.isNull(rowNo)) {
            orderKey.append("COMPANYNAME desc");
        } else if (Objects.nonNull(orderKeyword) && ((orderKeyword).equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
            // Indexes 1 to 10 name the same columns as value-filter ids 1 to 10; for example,
            // index 3 with 'asc' yields " REPORTCOUNT asc".
            switch (rowNo) {
                case 0:
                    orderKey.append(" COMPANYNAME ").append(orderKeyword);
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
                    // An unknown index sorts ascending by name, unlike the descending fallbacks
                    // above.
                    orderKey.append("COMPANYNAME ").append("asc");
            }
        } else {
            orderKey.append("COMPANYNAME desc");
        }
        return orderKey;
    }

    /**
     * Creates filter which will get attached to Query if any value filter is active.
     *
     * @param request is DTO scope containing filters and pagination details.
     */
    private StringBuilder addFilterValuesToCount(ReportLogsReportRequest request) {
        StringBuilder result = new StringBuilder();
        // A null or empty filter list returns an empty builder, which tells both query builders to
        // leave out the value-filter wrapper.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            // Closes the paren opened by valueFilterSelector and names that derived table E so the
            // WHERE can test its columns.
            result.append(" ) E  WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (i > 0) {
                    result.append(" AND ");
                }
                // Placeholders are numbered by list position, not by id. Filters with ids 3 then 1
                // give "(REPORTCOUNT BETWEEN :min0 AND :max0) AND (USERCOUNT BETWEEN :min1 AND
                // :max1)". BETWEEN includes both bounds.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (USERCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (LOGINCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (REPORTCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (EXPORTCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (SETTINGSCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (UPDATECOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (INSERTCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (DELETECOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (OTHERCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (TOTALINROWCOUNT BETWEEN :min").append(i).append(" AND :max")
                            .append(i).append(")");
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
     * Binds the min and max values of the active value filters to the query parameters.
     *
     * @param request is DTO scope containing filters and pagination details.
     * @param params  is the parameter source of the query.
     */
    private void addFilterValueParams(final ReportLogsReportRequest request, final MapSqlParameterSource params) {
        // A null list binds nothing. An empty list also binds nothing, because the loop does not
        // run.
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Pairs are bound for every filter, including ids outside 1 to 10; their
                // placeholders never appear in the SQL, so those values are simply unused.
                params.addValue("min" + i, request.getValueFilters().get(i).getMin());
                params.addValue("max" + i, request.getValueFilters().get(i).getMax());
            }
        }
    }
}
