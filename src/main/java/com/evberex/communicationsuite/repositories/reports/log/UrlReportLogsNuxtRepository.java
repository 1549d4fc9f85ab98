/*
 * Builds and runs T-SQL queries that summarize NewReportingLogs rows per URL: a paged list with
 * one row per URL, a detail view that splits each URL by a chosen dimension, and a single row of
 * totals. Each public method assembles its SQL text from the template builders below, the clause
 * string from ReportLogsNuxtFilter and the WHERE text from unitMinMaxValueFilterWhereClause. It
 * then maps the result columns into UrlReportLogsReport. Paging, limits and sort direction are
 * written into the SQL as literals, so the parameter sources passed to the templates stay empty.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.log.UrlReportLogsReport;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsNuxtFilter;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IUrlReportLogsNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ReportLogsReportsUtility;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok leaves out the final fields that have initializers, so the generated constructor takes
 * only the two templates. The StringBuilder fields are only appended into new builders or read
 * through toString, never modified, so every call starts from the same text.
 */
@AllArgsConstructor
@Repository
public class UrlReportLogsNuxtRepository implements IUrlReportLogsNuxtRepository, LoggerSupport {
    /**
     * Used only by getCount, whose query needs no named parameters.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Shared by the value-filter builder: the first condition gets WHERE and every later one gets
     * AND.
     */
    private final StringBuilder where = new StringBuilder(" WHERE ");
    private final StringBuilder and = new StringBuilder(" AND ");

    /**
     * Innermost level gives each log row URLCOUNT 1, then window sums per URL give URLCOUNT and
     * TOTALDURATION. DENSE_RANK by USERID gives ROWNO, whose maximum is the number of distinct
     * users. Example: rows (user 1, 10), (user 1, 20), (user 2, 30) for one URL give URLCOUNT 3,
     * TOTALDURATION 60, MAX 30, MIN 10, AVG 60/3 and ROWNO values 1, 1, 2, so USERCOUNT is 2.
     */
    private final StringBuilder queryStart = new StringBuilder(
        "SELECT URL, URLCOUNT, MAX(DURATION) MAXDURATION, MIN(DURATION) MINDURATION, TOTALDURATION, " +
        " CASE WHEN URLCOUNT = 0 THEN 0 ELSE TOTALDURATION / URLCOUNT END AVGDURATION, MAX(ROWNO) USERCOUNT " +
        "FROM ( " +
        "SELECT *, DENSE_RANK() OVER (PARTITION BY URL ORDER BY USERID) AS ROWNO FROM ( " +
        "SELECT URL, DURATION, USERID, SUM(URLCOUNT) OVER (PARTITION BY URL) URLCOUNT, SUM(DURATION) OVER (PARTITION BY URL) TOTALDURATION " +
        "FROM ( " +
        "SELECT URL, DURATION, USERID, 1 AS URLCOUNT FROM NewReportingLogs nrl "
    );

    /**
     * Closes the three nested derived tables opened by queryStart. The filter clause must be
     * appended just before it, so that it limits the raw log rows.
     */
    private final StringBuilder closeStart = new StringBuilder(" ) A) B) C ");

    /**
     * URLCOUNT and TOTALDURATION hold one value per URL, so grouping on them still yields exactly
     * one row per URL.
     */
    private final StringBuilder groupBy = new StringBuilder(
        " GROUP BY URL, URLCOUNT, TOTALDURATION "
    );

    /**
     * SUM(URLCOUNT) counts all logs across URLs. TOTALAVGDURATION is weighted by log count, not a
     * mean of averages: URL a with 3 logs totalling 60 and URL b with 1 log of 40 give 100/4 = 25,
     * not (20 + 40)/2 = 30. The trailing comma expects the TOTALUSERCOUNT subquery to follow.
     */
    private final StringBuilder countSelect = new StringBuilder(
        " SELECT COUNT(*) RCOUNT, SUM(URLCOUNT) TOTALURLCOUNT, MAX(MAXDURATION) MAXDURATION, " +
        "MIN(MINDURATION) MINDURATION, " +
        "CASE WHEN SUM(URLCOUNT) = 0 THEN 0 ELSE SUM(TOTALDURATION) / SUM(URLCOUNT) END TOTALAVGDURATION, "
    );

    /**
     * Wrapping the grouped query lets the value filter test aggregated columns. That filter is
     * applied before the page is fetched.
     */
    private final StringBuilder start = new StringBuilder(" SELECT * FROM( ");
    private final StringBuilder close = new StringBuilder(" ) D ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder startQuery = new StringBuilder(
        " SELECT * FROM (SELECT *, " +
        "MAX(DENSERANK) OVER ()                                                      RCOUNT, " +
        "SUM(URLCOUNTDETAIL) OVER ()                                                 GRANDTOTALURLCOUNT, " +
        "SUM(TOTALDURATIONDETAIL) OVER ()                                            GRANDTOTALTOTALDURATION, " +
        "MAX(MAXDURATION) OVER ()                                                    GRANDTOTALMAXDURATION, " +
        "MIN(MINDURATION) OVER ()                                                    GRANDTOTALMINDURATION, " +
        "CASE WHEN SUM(URLCOUNTDETAIL) OVER () = 0 THEN 0 " +
        " ELSE SUM(TOTALDURATIONDETAIL) OVER () / SUM(URLCOUNTDETAIL) OVER () END GRANDTOTALAVGDURATION " +
        "      FROM (SELECT URL,  " +
        "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END          DETAIL, " +
        " SUM(URLCOUNTDETAIL)                                             URLCOUNTDETAIL, " +
        " SUM(TOTALDURATIONDETAIL)                                        TOTALDURATIONDETAIL, " +
        " MAX(MAXDURATIONDETAIL)                                          MAXDURATIONDETAIL, " +
        " MIN(MINDURATIONDETAIL)                                          MINDURATIONDETAIL, " +
        " CASE WHEN SUM(URLCOUNTDETAIL) = 0 THEN 0 " +
        "     ELSE SUM(TOTALDURATIONDETAIL)  / SUM(URLCOUNTDETAIL) END AVGDURATIONDETAIL, " +
        " CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END    USERCOUNTDETAIL, " +
        " URLCOUNT, " +
        " TOTALDURATION, " +
        " MAXDURATION, " +
        " MINDURATION, " +
        " CASE WHEN URLCOUNT = 0 THEN 0 ELSE TOTALDURATION / URLCOUNT END AVGDURATION, " +
        " USERCOUNT, " +
        " DISTINCTCOUNT, " +
        " DENSE_RANK() OVER ( " +
        " "
    );

    private final StringBuilder remainingQuery = new StringBuilder(
        " )                          DENSERANK " +
        "            FROM (SELECT *, " +
        " SUM(URLCOUNTDETAIL) OVER (PARTITION BY URL)                URLCOUNT, " +
        " SUM(TOTALDURATIONDETAIL) OVER (PARTITION BY URL)           TOTALDURATION, " +
        " MAX(MAXDURATIONDETAIL) OVER (PARTITION BY URL)             MAXDURATION, " +
        " MIN(MINDURATIONDETAIL) OVER (PARTITION BY URL)             MINDURATION, " +
        " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
        " MAX(ROWNO) OVER (PARTITION BY URL)                      AS DISTINCTCOUNT " +
        "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY URL ORDER BY URLCOUNTDETAIL DESC, DETAIL) AS ROWNO " +
        "      FROM (SELECT DISTINCT URL, " +
        "   DETAIL, " +
        "   URLCOUNTDETAIL, " +
        "   TOTALDURATIONDETAIL, " +
        "   MAXDURATIONDETAIL, " +
        "   MINDURATIONDETAIL, " +
        "   CASE " +
        "  WHEN URLCOUNTDETAIL = 0 THEN 0 " +
        "  ELSE TOTALDURATIONDETAIL / URLCOUNTDETAIL END AVGDURATIONDETAIL, " +
        "   USERCOUNTDETAIL, " +
        "   USERCOUNT " +
        "FROM (SELECT URL, DETAIL, SUM(URLCOUNT) OVER (PARTITION BY URL, DETAIL) URLCOUNTDETAIL, " +
        "SUM(DURATION) OVER (PARTITION BY URL, DETAIL) TOTALDURATIONDETAIL, " +
        "MAX(DURATION) OVER (PARTITION BY URL, DETAIL) MAXDURATIONDETAIL, MIN(DURATION) OVER " +
        "(PARTITION BY URL, DETAIL) MINDURATIONDETAIL, USERCOUNTDETAIL, USERCOUNT" +
        "       FROM (SELECT *, " +
        " MAX(UCOUNTDETAIL) OVER (PARTITION BY URL, DETAIL) USERCOUNTDETAIL, " +
        " MAX(UCOUNT) OVER (PARTITION BY URL)               USERCOUNT" +
        "             FROM (SELECT *, DENSE_RANK() OVER (PARTITION BY URL, DETAIL ORDER BY URL, USERID, DETAIL) UCOUNTDETAIL, DENSE_RANK() OVER (PARTITION BY URL ORDER BY URL, USERID)                 UCOUNT " +
        "FROM (SELECT URL, :detail AS DETAIL, DURATION, nrl.USERID, 1           AS URLCOUNT" +
        "       FROM NewReportingLogs nrl "
    );

    /**
     * One of these joins is chosen by request.getDetail(); the detail expression spliced into
     * remainingQuery is evaluated against NewReportingLogs and that joined table.
     */
    private final StringBuilder leftJoinCompany = new StringBuilder(
        " LEFT JOIN Company c on nrl.COMPANYID = c.COMPANYID "
    );

    private final StringBuilder leftJoinSite = new StringBuilder(
        " LEFT JOIN Sites s on nrl.SITEID = s.SITEID "
    );

    private final StringBuilder leftJoinDepartment = new StringBuilder(
        " LEFT JOIN Department D on nrl.DEPARTMENTID = D.DEPARTMENTID "
    );

    private final StringBuilder leftJoinUser = new StringBuilder(
        " LEFT JOIN Users u on nrl.USERID = u.USERID "
    );

    /**
     * Closes the seven derived tables opened in remainingQuery. The value filter comes right after
     * it, so it tests the per-URL window columns, DISTINCTCOUNT among them, before the DIGER
     * grouping.
     */
    private final StringBuilder closeInnerQueries = new StringBuilder(
        " ) A) B) C) D) E) F) G "
    );

    private final StringBuilder groupByQuery = new StringBuilder(
        " GROUP BY URL, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, URLCOUNT, TOTALDURATION, " +
        "   MAXDURATION, MINDURATION, CASE WHEN URLCOUNT = 0 THEN 0 ELSE TOTALDURATION / URLCOUNT END, " +
        "   CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END, USERCOUNT, DISTINCTCOUNT) H) I "
    );

    @Override
    public List<UrlReportLogsReport> getLogList(ReportLogsReportNuxtRequest request) {
        // Stays empty: every value is written into the SQL text while it is built.
        MapSqlParameterSource params = new MapSqlParameterSource();

        StringBuilder query = reportDirectionQueryDelegator(request);

        // Each result row is one URL. Its URL also becomes the url entry of a page-parameters
        // action on the ActionableData.
        return parameterJdbcTemplate.query(query.toString(), params, (resultSet, rowNum) -> {
            String url = resultSet.getString("URL");
            return UrlReportLogsReport.builder()
                .url(ActionableData.builder()
                    .text(url)
                    .values(ReportUtility.buildActionableDataValue("page-parameters", "url", url))
                    .build()
                )
                .userCount(resultSet.getInt("USERCOUNT"))
                .operationCount(resultSet.getInt("URLCOUNT"))
                .maxDuration(resultSet.getInt("MAXDURATION"))
                .minDuration(resultSet.getInt("MINDURATION"))
                .avgDuration(resultSet.getInt("AVGDURATION"))
                .build();
        });
    }

    /**
     * Each returned row is one detail bucket of a URL. The URL-level and grand-total columns
     * repeat on every row of the same URL and page.
     */
    @Override
    public List<UrlReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest request) {
        MapSqlParameterSource params = new MapSqlParameterSource();

        StringBuilder query = detailQueryBuilder(request);

        // getInt returns 0 for SQL NULL, so a DIGER row reports USERCOUNTDETAIL as 0.
        return parameterJdbcTemplate.query(query.toString(), params, (resultSet, rowNum) -> {
            String url = resultSet.getString("URL");
            return UrlReportLogsReport.builder()
                .url(ActionableData.builder()
                    .text(url)
                    .values(ReportUtility.buildActionableDataValue("page-parameters", "url", url))
                    .build()
                )
                .userCount(resultSet.getInt("USERCOUNT"))
                .operationCount(resultSet.getInt("URLCOUNT"))
                .maxDuration(resultSet.getInt("MAXDURATION"))
                .minDuration(resultSet.getInt("MINDURATION"))
                .avgDuration(resultSet.getInt("AVGDURATION"))

                .detail(resultSet.getString("DETAIL"))
                .userCountDetail(resultSet.getInt("USERCOUNTDETAIL"))
                .operationCountDetail(resultSet.getInt("URLCOUNTDETAIL"))
                .maxDurationDetail(resultSet.getInt("MAXDURATIONDETAIL"))
                .minDurationDetail(resultSet.getInt("MINDURATIONDETAIL"))
                .avgDurationDetail(resultSet.getInt("AVGDURATIONDETAIL"))

                .operationCountGrand(resultSet.getInt("GRANDTOTALURLCOUNT"))
                .maxDurationGrand(resultSet.getInt("GRANDTOTALMAXDURATION"))
                .minDurationGrand(resultSet.getInt("GRANDTOTALMINDURATION"))
                .avgDurationGrand(resultSet.getInt("GRANDTOTALAVGDURATION"))

                .rCount(resultSet.getInt("RCOUNT"))
                .distinctCount(resultSet.getInt("DISTINCTCOUNT"))

                .denseRank(resultSet.getInt("DENSERANK"))
                .build();
        });
    }

    /**
     * The query aggregates without GROUP BY, so it always yields exactly one row, as
     * queryForObject requires. With no matching logs COUNT gives 0 and the SUMs give NULL, which
     * getInt reads as 0.
     */
    @Override
    public UrlReportLogsReport getCount(ReportLogsReportNuxtRequest request) {
        String query = reportDirectionCountQueryDelegator(request).toString();

        // TOTALUSERCOUNT counts each user once across URLs, so it can be lower than the sum of the
        // per-URL user counts.
        return jdbcTemplate.queryForObject(query, (resultSet, rowNum) ->
            UrlReportLogsReport.builder()
                .rCount(resultSet.getInt("RCOUNT"))
                .userCount(resultSet.getInt("TOTALUSERCOUNT"))
                .operationCount(resultSet.getInt("TOTALURLCOUNT"))
                .maxDuration(resultSet.getInt("MAXDURATION"))
                .minDuration(resultSet.getInt("MINDURATION"))
                .avgDuration(resultSet.getInt("TOTALAVGDURATION"))
                .build()
        );
    }

    /**
     * The SELECT * FROM( wrapper must come first, so that close and the value filter apply to the
     * grouped URL rows.
     */
    private StringBuilder reportDirectionQueryDelegator(ReportLogsReportNuxtRequest request) {
        ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
        StringBuilder valueFilter = unitMinMaxValueFilterWhereClause(request);

        // A leading minus means descending. Example: -maxDuration becomes maxDuration, and sort
        // then appends DESC. getSort must not be null.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1)
            : request.getSort();

        StringBuilder query = new StringBuilder();

        query
            .append(start)
            .append(queryStart)
            .append(clauses.getClauseString(request))
            .append(closeStart)
            .append(groupBy)
            .append(close)
            .append(valueFilter);

        // T-SQL allows OFFSET only after ORDER BY, and sort appends an ORDER BY in every case,
        // including the URL ASC fallback.
        sort(request, query, tempSort);

        // Pages count from 1: page 3 with perPage 20 gives OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY.
        query
            .append(" OFFSET ")
            .append((request.getPage() - 1) * request.getPerPage())
            .append(" ROWS FETCH NEXT ")
            .append(request.getPerPage())
            .append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);

        return query;
    }


    /**
     * Pages by URL rather than by row: DENSERANK numbers URLs, and the WHERE below keeps whole
     * ranks, so a page holds every detail row of its URLs.
     */
    private StringBuilder detailQueryBuilder(ReportLogsReportNuxtRequest request) {
        ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
        StringBuilder valueFilter = unitMinMaxValueFilterWhereClause(request);

        StringBuilder query = new StringBuilder();

        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1)
            : request.getSort();

        String detail = ReportLogsReportsUtility.getRowDetailColumnName(request);

        // Without a row value the limit is 5, so each URL shows at most four named buckets plus
        // DIGER.
        query
            .append(declareLimit)
            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
            .append("; ")
            .append(startQuery);

        // Must be appended right after startQuery, whose DENSE_RANK OVER ( is left open for this
        // ORDER BY.
        sortDenseRank(request, query, tempSort);

        // The detail column is inserted as SQL text by plain string replacement, so the
        // placeholder never reaches the template as a named parameter.
        query.append(remainingQuery.toString().replace(":detail", detail));

        // Any value other than company, site or department falls through to the user join.
        switch (request.getDetail()) {
            case "company":
                query.append(leftJoinCompany);
                break;
            case "site":
                query.append(leftJoinSite);
                break;
            case "department":
                query.append(leftJoinDepartment);
                break;
            default:
                query.append(leftJoinUser);
                break;
        }

        query
            .append(clauses.getClauseString(request))
            .append(closeInnerQueries)
            .append(valueFilter)
            .append(groupByQuery);

        // count is how many URL ranks a page spans; ReportHelper works it out from perPage and
        // top.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(),
            request.getTop());

        // Ranks are 1-based and the range is inclusive: offset 20 with count 10 keeps ranks 21 to
        // 30.
        query
            .append(" WHERE DENSERANK BETWEEN ")
            .append(ReportHelper.resolveOffset(request) + 1)
            .append(" AND ")
            .append(ReportHelper.resolveOffset(request) + count);

        // The final ORDER BY sorts rows within the page; the rank filter above has already chosen
        // which URLs appear.
        sortDetails(request, query, tempSort);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Reuses queryStart, closeStart and groupBy three times, so the counted URLs, the URLs whose
     * users are counted and the paged list all use the same filter clause and grouping.
     */
    private StringBuilder reportDirectionCountQueryDelegator(ReportLogsReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
        StringBuilder valueFilter = unitMinMaxValueFilterWhereClause(request);

        // TOTALUSERCOUNT counts distinct users over the URLs that pass the value filters.
        query
            .append(countSelect)
            .append("(SELECT COUNT(DISTINCT U.USERID) FROM (SELECT URL, USERID FROM NewReportingLogs nrl ")
            .append(clauses.getClauseString(request))
            .append(") U WHERE U.URL IN (SELECT URL FROM (").append(queryStart)
            .append(clauses.getClauseString(request)).append(closeStart).append(groupBy)
            .append(") E").append(valueFilter).append(")) TOTALUSERCOUNT FROM ( ")
            .append(queryStart)
            .append(clauses.getClauseString(request))
            .append(closeStart)
            .append(groupBy)
            .append(close)
            .append(valueFilter);

        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    /**
     * Maps the client sort key to a column of the wrapped list query. Unknown keys fall back to
     * URL ASC.
     */
    private void sort(ReportLogsReportNuxtRequest request, StringBuilder result, String tmpSort) {
        switch (tmpSort) {
            case "url":
                result.append(" ORDER BY URL ").append(request.getSort().startsWith("-") ? "DESC"
                    : "ASC");
                break;
            case "userCount":
                result
                    .append(" ORDER BY USERCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "operationCount":
                result
                    .append(" ORDER BY URLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "maxDuration":
                result
                    .append(" ORDER BY MAXDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "minDuration":
                result
                    .append(" ORDER BY MINDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDuration":
                result
                    .append(" ORDER BY AVGDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                result.append(" ORDER BY URL ASC ");
                break;
        }
    }

    /**
     * Adds URL as a tie-breaker after each metric, so URLs with equal values still get separate
     * ranks and pages don't merge them. The url and fallback cases need none, since URL is unique
     * per group.
     */
    private void sortDenseRank(ReportLogsReportNuxtRequest request, StringBuilder query, String tmpSort) {
        switch (tmpSort) {
            case "url":
                query.append(" ORDER BY URL ").append(request.getSort().startsWith("-") ? "DESC"
                    : "ASC");
                break;
            case "userCount":
                query
                    .append(" ORDER BY USERCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL ");
                break;
            case "operationCount":
                query
                    .append(" ORDER BY URLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL ");
                break;
            case "maxDuration":
                query
                    .append(" ORDER BY MAXDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL ");
                break;
            case "minDuration":
                query
                    .append(" ORDER BY MINDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL ");
                break;
            case "avgDuration":
                // Uses the full expression, not AVGDURATION, because the alias is defined in the
                // same SELECT as this DENSE_RANK and can't be referenced there.
                query
                    .append(" ORDER BY CASE WHEN URLCOUNT = 0 THEN 0 ELSE TOTALDURATION / URLCOUNT END ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL ");
                break;
            default:
                query.append(" ORDER BY URL ");
                break;
        }
    }

    /**
     * Keeps each URL's rows together by ordering on the URL metric, then URL, then the matching
     * detail metric in the same direction. A DIGER row sorts by its merged totals.
     */
    private void sortDetails(ReportLogsReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "url":
                query
                    .append(" ORDER BY URL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", DETAIL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "userCount":
                query
                    .append(" ORDER BY USERCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL, USERCOUNTDETAIL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(" ");
                break;
            case "operationCount":
                query
                    .append(" ORDER BY URLCOUNT ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL, URLCOUNTDETAIL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(" ");
                break;
            case "maxDuration":
                query
                    .append(" ORDER BY MAXDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL, MAXDURATIONDETAIL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(" ");
                break;
            case "minDuration":
                query
                    .append(" ORDER BY MINDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL, MINDURATIONDETAIL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(" ");
                break;
            case "avgDuration":
                query
                    .append(" ORDER BY AVGDURATION ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(", URL, AVGDURATIONDETAIL ")
                    .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                    .append(" ");
                break;
            default:
                query.append(" ORDER BY URL ");
                break;
        }
    }

    /**
     * Returns an empty builder when no condition applies, so callers can append the result
     * unconditionally.
     */
    private StringBuilder unitMinMaxValueFilterWhereClause(ReportLogsReportNuxtRequest request) {


        StringBuilder whereClause = new StringBuilder();

        List<ValueFilters> valueFilters = ReportUtility.getValidValueFilters(request,
            ReportLogsReportsUtility.REPORT_LOGS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);
        // Only the filters that ReportUtility accepts against the key-to-column map are used, and
        // getValueFilterCondition turns each one into SQL.
        if (!valueFilters.isEmpty()) {
            whereClause.append(where);
            for (int i = 0; i < valueFilters.size(); i++) {
                ValueFilters valueFilter = valueFilters.get(i);
                if (i > 0) {
                    whereClause.append(and);
                }
                whereClause.append(ReportLogsReportsUtility.getValueFilterCondition(valueFilter));
            }
        }

        String unitMin = request.getUnitMin();
        String unitMax = request.getUnitMax();

        // Adds AND if value filters were already written, otherwise WHERE. Example: no value
        // filters with bounds 2 and 4 give WHERE DISTINCTCOUNT >= 2 AND DISTINCTCOUNT <= 4.
        if (unitMin != null || unitMax != null) {
            whereClause.append(whereClause.length() > 0 ? and : where);
            // Bounds are parsed as numbers so that only numeric literals reach the SQL text
            if (unitMin != null) {
                // A value that isn't a number makes new BigDecimal throw NumberFormatException
                // before any query is built. toPlainString turns 1E+1 into 10.
                whereClause.append(" DISTINCTCOUNT >= " + new BigDecimal(unitMin.trim()).toPlainString() + " ");
            }
            if (unitMax != null) {
                if (unitMin != null) {
                    whereClause.append(and);
                }
                whereClause.append(" DISTINCTCOUNT <= " + new BigDecimal(unitMax.trim()).toPlainString() + " ");
            }
        }
        return whereClause;
    }

}
