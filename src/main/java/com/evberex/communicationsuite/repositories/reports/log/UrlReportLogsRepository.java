/*
 * Builds and runs SQL that reports per-URL usage from NewReportingLogs: each URL's row count,
 * distinct user count, and minimum, maximum and average duration. Both public methods wrap the
 * same nested per-URL subquery, built from the shared StringBuilder fragments plus the request's
 * clause string, and then append value-filter conditions on the derived columns. getLogList adds
 * ordering and paging to return one page of rows, while getCount aggregates the same filtered rows
 * into one summary row. Each filter's placeholders are named filterMin/filterMax plus its list
 * index, so addFilterValuesToCount and bindFilterValues must walk the filter list in the same
 * order.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.filters.reports.ReportLogsFilter;
import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IUrlReportLogsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class UrlReportLogsRepository implements IUrlReportLogsRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    private  NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Innermost level gives each log row a count of 1; window sums then stamp every row with its
     * URL's row count and total duration. DENSE_RANK numbers the users within each URL, so the
     * largest rank is the distinct user count. For example, rows for one URL with durations 10, 20
     * and 30 and users u1, u1, u2 give URLCOUNT 3, TOTALDURATION 60, ranks 1, 1, 2, USERCOUNT 2
     * and AVGDURATION 20.
     */
    private final StringBuilder queryStart = new StringBuilder(
            "SELECT URL, URLCOUNT, MAX(DURATION) MAXDURATION, MIN(DURATION) MINDURATION, TOTALDURATION, " +
                    " CASE WHEN URLCOUNT = 0 THEN 0 ELSE TOTALDURATION / URLCOUNT END AVGDURATION," +
                    " MAX(ROWNO) USERCOUNT FROM (" +
                    " SELECT *, DENSE_RANK() OVER (PARTITION BY URL ORDER BY USERID) AS ROWNO" +
                    " FROM ( SELECT URL, DURATION, USERID, SUM(URLCOUNT) OVER (PARTITION BY URL) URLCOUNT, SUM(DURATION) OVER (PARTITION BY URL) TOTALDURATION" +
                    " FROM ( SELECT URL, DURATION, USERID, 1 AS URLCOUNT FROM NewReportingLogs nrl ");

    /**
     * Closes the three derived tables opened in queryStart, so it must follow the clause string
     * that ends the innermost SELECT.
     */
    private final StringBuilder closeStart = new StringBuilder(" ) A) B) C ");

    /**
     * URLCOUNT and TOTALDURATION are constant within a URL, so grouping on them still yields
     * exactly one row per URL.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY URL, URLCOUNT, TOTALDURATION ");

    /**
     * RCOUNT counts URL rows left after value filters. TOTALUSERCOUNT, the distinct users of those
     * URLs, is appended in reportDirectionCountQueryDelegator.
     */
    private final StringBuilder countSelect = new StringBuilder(" SELECT COUNT(*) RCOUNT, " +
            "SUM(URLCOUNT) TOTALURLCOUNT, MAX(MAXDURATION) MAXDURATION, MIN(MINDURATION) MINDURATION," +
            " CASE WHEN SUM(URLCOUNT) = 0 THEN 0 ELSE SUM(TOTALDURATION) / SUM(URLCOUNT) END TOTALAVGDURATION, ");


    /**
     * Wraps the per-URL query so that value filters and ORDER BY can refer to computed columns
     * such as USERCOUNT and AVGDURATION.
     */
    private final StringBuilder start = new StringBuilder(" SELECT * FROM( ");

    private final StringBuilder close = new StringBuilder(" ) D ");


    @Override
    public ReportLogs getCount(ReportLogsReportRequest request) {

        String query = reportDirectionCountQueryDelegator(request).toString();
        MapSqlParameterSource params = new MapSqlParameterSource();
        bindFilterValues(request, params);
        // An aggregate with no GROUP BY always returns one row, which queryForObject needs. When
        // no URL passes the filters, RCOUNT is 0 and the sums are SQL NULL, which getLong reads as
        // 0.
        return parameterJdbcTemplate.queryForObject(
                query,
                params,
                (resultSet, rowNum) -> {

                    return ReportLogs.builder()
                            .rCount(resultSet.getLong("RCOUNT"))
                            .userSum(resultSet.getLong("TOTALUSERCOUNT"))
                            .operationSum(resultSet.getLong("TOTALURLCOUNT"))
                            .maxDurationSum(resultSet.getLong("MAXDURATION"))
                            .minDurationSum(resultSet.getLong("MINDURATION"))
                            .avgDurationSum(resultSet.getLong("TOTALAVGDURATION"))
                            .build();
                }
        );
    }

    /**
     * Returns one page of per-URL rows: request start is the number of rows skipped and request
     * length is the number of rows fetched.
     */
    @Override
    public List<ReportLogs> getLogList(ReportLogsReportRequest request, ResourceBundle bundle) {

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("offsetRows", request.getStart());
        params.addValue("fetchRows", request.getLength());
        bindFilterValues(request, params);
        StringBuilder query = reportDirectionQueryDelegator(request);
        return parameterJdbcTemplate.query(query.toString(), params, (resultSet, i) -> {
            return ReportLogs.builder()
                    .url(resultSet.getString("URL"))
                    .userCount(resultSet.getLong("USERCOUNT"))
                    .operationCount(resultSet.getLong("URLCOUNT"))
                    .maxDuration(resultSet.getLong("MAXDURATION"))
                    .minDuration(resultSet.getLong("MINDURATION"))
                    .avgDuration(resultSet.getLong("AVGDURATION"))
                    .build();

        });
    }

    /**
     * The fragment fields are only read by append, so each call builds a fresh query and the
     * shared fields stay unchanged.
     */
    private StringBuilder reportDirectionQueryDelegator(ReportLogsReportRequest request){

        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);
        StringBuilder query = new StringBuilder();
        // ORDER BY is appended in every case because OFFSET ... FETCH paging needs an ordering.
        query.append(start).append(queryStart).append(clauses.getClauseString(request))
                .append(closeStart).append(groupBy).append(close).append(valueFilter)
                .append(" ORDER BY ")
                .append(this.setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET :offsetRows ROWS FETCH NEXT :fetchRows ROWS ONLY");

        getLogger().debug("QUERY:: "+query);
        return query;
    }

    /**
     * The per-URL subquery appears twice, once to choose the URLs for the distinct-user count and
     * once as the row source for the totals. The value filter is applied to both, so the totals
     * cover the same URLs that getLogList pages through.
     */
    private StringBuilder reportDirectionCountQueryDelegator(ReportLogsReportRequest request){

        StringBuilder query = new StringBuilder();
        ReportLogsFilter clauses = new ReportLogsFilter();
        StringBuilder valueFilter = addFilterValuesToCount(request);

        // TOTALUSERCOUNT counts distinct users over the URLs that pass the value filters.
        query.append(this.countSelect)
                .append("(SELECT COUNT(DISTINCT U.USERID) FROM (SELECT URL, USERID FROM NewReportingLogs nrl ")
                .append(clauses.getClauseString(request))
                .append(") U WHERE U.URL IN (SELECT URL FROM (").append(this.queryStart)
                .append(clauses.getClauseString(request)).append(closeStart).append(groupBy)
                .append(") E").append(valueFilter).append(")) TOTALUSERCOUNT FROM ( ")
                .append(this.queryStart).append(clauses.getClauseString(request))
                .append(closeStart).append(groupBy).append(close).append(valueFilter);
        getLogger().debug("COUNT QUERY:: "+query);
        return query;
    }

    /**
     * Maps the table's column index to a result column. A null index or a keyword other than
     * asc/desc, in any case, gives "URL desc". Only the checked keyword text goes into the SQL.
     * For example, index 2 with "DESC" gives " URLCOUNT DESC".
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword){
        StringBuilder orderKey = new StringBuilder();
        if( Objects.isNull(rowNo) ){
            orderKey.append("URL desc");
        }else if( Objects.nonNull(orderKeyword) &&
                (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))){
            switch (rowNo) {
                case 0:
                    orderKey.append(" URL ").append(orderKeyword);
                    break;
                case 1:
                    orderKey.append(" USERCOUNT ").append(orderKeyword);
                    break;
                case 2:
                    orderKey.append(" URLCOUNT ").append(orderKeyword);
                    break;
                case 3:
                    orderKey.append(" MINDURATION ").append(orderKeyword);
                    break;
                case 4:
                    orderKey.append(" MAXDURATION ").append(orderKeyword);
                    break;
                case 5:
                    orderKey.append(" AVGDURATION ").append(orderKeyword);
                    break;

                // An index outside 0 to 5 with a valid keyword falls back to URL ascending and
                // ignores the requested direction.
                default:
                    orderKey.append("URL ").append("asc");
                    break;

            }
        }else{
            orderKey.append("URL desc");
        }
        return orderKey;
    }

    /**
     * Produces the WHERE clause shared by the list and count queries. Each filter with id 1 to 5
     * becomes a BETWEEN range on one derived column, and the filters are joined with AND. For
     * example, filters with ids 2 and 5 give "WHERE (URLCOUNT BETWEEN :filterMin0 AND :filterMax0)
     * AND (AVGDURATION BETWEEN :filterMin1 AND :filterMax1)".
     */
    private StringBuilder addFilterValuesToCount( ReportLogsReportRequest request) {

        StringBuilder result = new StringBuilder();

        // A null or empty filter list returns an empty builder, so no WHERE is appended and every
        // URL row is kept.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (i > 0)
                    result.append(" AND ");
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (USERCOUNT BETWEEN :filterMin").append(i).append(" AND :filterMax").append(i).append(")");
                }

                if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (URLCOUNT BETWEEN :filterMin").append(i).append(" AND :filterMax").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (MINDURATION BETWEEN :filterMin").append(i).append(" AND :filterMax").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (MAXDURATION BETWEEN :filterMin").append(i).append(" AND :filterMax").append(i).append(")");
                }
                if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (AVGDURATION BETWEEN :filterMin").append(i).append(" AND :filterMax").append(i).append(")");
                }
                // Any other id adds an always-true condition so the WHERE stays well formed.
                if (request.getValueFilters().get(i).getId() < 1 || request.getValueFilters().get(i).getId() > 5) {
                    result.append(" (1 = 1)");
                }

            }
        }

        return result;
    }

    /**
     * Binds a min/max pair under the same index that addFilterValuesToCount used for that filter.
     * Filters whose id adds no placeholder still get values bound here, and the query simply does
     * not reference them.
     */
    private void bindFilterValues(ReportLogsReportRequest request, MapSqlParameterSource params) {
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                params.addValue("filterMin" + i, request.getValueFilters().get(i).getMin());
                params.addValue("filterMax" + i, request.getValueFilters().get(i).getMax());
            }
        }
    }


    /**
     * Both templates are supplied through the constructor and are assigned once.
     */
    public UrlReportLogsRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
