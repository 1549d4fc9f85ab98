/*
 * Tallies request log rows from NewReportingLogs per site into activity categories (report,
 * settings, login, export, insert, update, delete, other) and serves three SQL Server reports from
 * them: a paged per-site list, a single row of totals for that list, and a per-site breakdown by a
 * chosen detail column. Each report is assembled by appending fixed SQL fragments held in fields,
 * plus clauses built from the request, into a fresh StringBuilder. The fragments open and close
 * nested subqueries, so their append order is what keeps the parentheses and aliases balanced. The
 * list and count queries share the same site-level core, so the count's RCOUNT matches the number
 * of rows the list pages through.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.log.SiteReportLogsReport;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsNuxtFilter;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.ISiteReportLogsNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.ReportLogsReportsUtility;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class SiteReportLogsNuxtRepository implements ISiteReportLogsNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Opened only when the min/max value filter is non-empty; the builders then close it with " )
     * E " before the filter text, so the filter applies to the grouped per-site rows.
     */
    private final StringBuilder valueFilterSelector = new StringBuilder(
            "SELECT * FROM ( ");

    /**
     * Outer levels of the per-site query, innermost last. Per-site sums of every flag are spread
     * onto each log row, DISTINCT then keeps one row per site and user, ROW_NUMBER numbers those
     * rows, and MAX(ROWNO) gives the distinct user count. Example: site 7 with three logs from
     * user 10 and two from user 11 gives TOTALINROWCOUNT 5, two distinct rows numbered 1 and 2,
     * and USERCOUNT 2. It leaves four subqueries open, which closeQueries later closes as A to D.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT SITEID, SITENAME," +
            "SITECODE, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, " +
            "DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, MAX(ROWNO) AS " +
            "USERCOUNT FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY " +
            "SITEID ORDER BY SITEID) AS ROWNO FROM ( SELECT " +
            "DISTINCT SITEID, SITENAME,SITECODE, REPORTCOUNT, SETTINGSCOUNT, " +
            "LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, " +
            "DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, USERID " +
            "FROM ( SELECT SITEID, SITENAME,SITECODE, SUM(REPORTCOUNT) OVER (PARTITION BY SITEID)   " +
            "REPORTCOUNT, SUM(SETTINGSCOUNT) OVER (PARTITION BY " +
            "SITEID) SETTINGSCOUNT, SUM(LOGINCOUNT) OVER (PARTITION BY SITEID)    " +
            "LOGINCOUNT, SUM(EXPORTCOUNT) OVER (PARTITION BY SITEID)   EXPORTCOUNT, " +
            "SUM(INSERTCOUNT) OVER (PARTITION BY SITEID)   INSERTCOUNT, " +
            "SUM(UPDATECOUNT) OVER (PARTITION BY SITEID)   UPDATECOUNT, " +
            "SUM(DELETECOUNT) OVER (PARTITION BY SITEID)   DELETECOUNT, " +
            "SUM(OTHERCOUNT) OVER (PARTITION BY SITEID)    OTHERCOUNT, " +
            "SUM(TOTALCOUNT) OVER (PARTITION BY SITEID) TOTALINROWCOUNT, USERID " +
            "FROM ( ");

    /**
     * Turns each log row into 0/1 flags. CHARINDEX(...) = 1 means the URL starts with that text
     * and > 0 means it contains it. The categories can overlap: a PUT to "settings/x" sets both
     * SETTINGSCOUNT and UPDATECOUNT, so the category sums need not add up to TOTALCOUNT.
     * OTHERCOUNT is 1 only when none of the other conditions hold. The LEFT JOIN keeps log rows
     * with no matching site, and those get NULL site columns.
     */
    private final StringBuilder innerQuery = new StringBuilder(
            " SELECT s.SITEID, SITENAME,SITECODE, URL, CASE WHEN CHARINDEX('report', URL) = 1 AND " +
            "CHARINDEX('export', URL) = 0 AND NOT METHOD = 'PUT' " +
            "AND NOT METHOD = 'DELETE' THEN 1 ELSE 0 END     AS REPORTCOUNT, " +
            "CASE WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 AND " +
            "NOT (METHOD = 'POST' AND URL LIKE '%settings%' AND URL " +
            "NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) " +
            "THEN 1 ELSE 0 END    AS SETTINGSCOUNT, CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END  " +
            "AS LOGINCOUNT, CASE WHEN CHARINDEX('export', URL) > 0 " +
            "THEN 1 ELSE 0 END      AS EXPORTCOUNT, CASE WHEN METHOD = 'POST' AND " +
            "URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0 " +
            "THEN 1 ELSE 0 END AS INSERTCOUNT, CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END   AS " +
            "UPDATECOUNT, CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END " +
            "AS DELETECOUNT, CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) " +
            "OR CHARINDEX('export', URL) > 0 OR (CHARINDEX('settings', URL) = 1 AND " +
            "CHARINDEX('export', URL) = 0) OR CHARINDEX('user.login', URL) = 1 OR (METHOD = 'POST' AND URL LIKE '%settings%' AND " +
            "URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) OR " +
            "METHOD = 'PUT' OR METHOD = 'DELETE' THEN 0 ELSE 1 END AS " +
            "OTHERCOUNT, 1 AS TOTALCOUNT, USERID  AS USERID " +
            "FROM NewReportingLogs nrl LEFT JOIN Sites s on nrl.SITEID = s.SITEID ");

    /**
     * Closes the four subqueries opened by queryStart plus the one opened by innerQuery, then
     * groups by every site-level column so each site becomes one row carrying the MAX(ROWNO) user
     * count.
     */
    private final StringBuilder closeQueries = new StringBuilder(
            " ) A ) B ) C ) D GROUP BY SITEID, " +
            "SITENAME, SITECODE,REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, " +
            "INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT ");

    /**
     * Wraps the whole per-site query so that COUNT(*) gives the number of site rows the list can
     * page through and each SUM adds a column across all sites. SUMUSERCOUNT adds the per-site
     * user counts, so a user active at two sites is counted twice.
     */
    private final StringBuilder selectCount = new StringBuilder(
            " SELECT COUNT(*) AS RCOUNT, SUM(REPORTCOUNT) AS SUMREPORTCOUNT, SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, " +
            "SUM(LOGINCOUNT) AS SUMLOGINCOUNT, SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, SUM(INSERTCOUNT) AS SUMINSERTCOUNT, " +
            "SUM(UPDATECOUNT) AS SUMUPDATECOUNT, " +
            "SUM(DELETECOUNT) AS SUMDELETECOUNT, SUM(OTHERCOUNT) AS SUMOTHERCOUNT, SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT, " +
            "SUM(USERCOUNT) AS SUMUSERCOUNT FROM ( ");

    /**
     * Closes the subquery opened by selectCount.
     */
    private final StringBuilder closeCount = new StringBuilder(" ) F ");

    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder startQuery = new StringBuilder(" SELECT * FROM " +
            "(SELECT *, MAX(DENSERANK) over () RCOUNT, SUM(REPORTCOUNTDETAIL) OVER () " +
            "                                     GRANDTOTALREPORTCOUNT,  SUM(SETTINGSCOUNTDETAIL) OVER ()                                  " +
            "  GRANDTOTALSETTINGSCOUNT,  SUM(LOGINCOUNTDETAIL) OVER ()                                     " +
            "  GRANDTOTALLOGINCOUNT,  SUM(EXPORTCOUNTDETAIL) OVER ()                                    " +
            "  GRANDTOTALEXPORTCOUNT,  SUM(INSERTCOUNTDETAIL) OVER ()                                    " +
            "  GRANDTOTALINSERTCOUNT,  SUM(UPDATECOUNTDETAIL) OVER ()                                    " +
            "  GRANDTOTALUPDATECOUNT,  SUM(DELETECOUNTDETAIL) OVER ()                                    " +
            "  GRANDTOTALDELETECOUNT,  SUM(OTHERCOUNTDETAIL) OVER ()                                     " +
            "  GRANDTOTALOTHERCOUNT,  SUM(TOTALINROWCOUNTDETAIL) OVER ()                                " +
            "  GRANDTOTALTOTALINROWCOUNT       " +
            "FROM (SELECT SITEID, SITENAME,SITECODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END " +
            "           DETAIL, SUM(REPORTCOUNTDETAIL)                                              " +
            " REPORTCOUNTDETAIL, SUM(SETTINGSCOUNTDETAIL)                                            " +
            " SETTINGSCOUNTDETAIL, SUM(LOGINCOUNTDETAIL)                                               " +
            " LOGINCOUNTDETAIL, SUM(EXPORTCOUNTDETAIL)                                              " +
            " EXPORTCOUNTDETAIL, SUM(INSERTCOUNTDETAIL)                                              " +
            " INSERTCOUNTDETAIL, SUM(UPDATECOUNTDETAIL)                                              " +
            " UPDATECOUNTDETAIL, SUM(DELETECOUNTDETAIL)                                              " +
            " DELETECOUNTDETAIL, SUM(OTHERCOUNTDETAIL)                                               " +
            " OTHERCOUNTDETAIL, SUM(TOTALINROWCOUNTDETAIL)                                          " +
            " TOTALINROWCOUNTDETAIL, CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END USERCOUNTDETAIL, REPORTCOUNT, SETTINGSCOUNT, " +
            "LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, " +
            "TOTALINROWCOUNT, USERCOUNT, DISTINCTCOUNT, DENSE_RANK() OVER ( " );

    private final StringBuilder remainingQuery = new StringBuilder(
            " ) " +
            "        DENSERANK      FROM (SELECT *,  SUM(REPORTCOUNTDETAIL) OVER (PARTITION BY SITEID)   " +
            "          REPORTCOUNT,  SUM(SETTINGSCOUNTDETAIL) OVER (PARTITION BY SITEID)      " +
            "     SETTINGSCOUNT,  SUM(LOGINCOUNTDETAIL) OVER (PARTITION BY SITEID)      " +
            "        LOGINCOUNT,  SUM(EXPORTCOUNTDETAIL) OVER (PARTITION BY SITEID)        " +
            "     EXPORTCOUNT,  SUM(INSERTCOUNTDETAIL) OVER (PARTITION BY SITEID)      " +
            "       INSERTCOUNT,  SUM(UPDATECOUNTDETAIL) OVER (PARTITION BY SITEID)   " +
            "          UPDATECOUNT,  SUM(DELETECOUNTDETAIL) OVER (PARTITION BY SITEID)     " +
            "       DELETECOUNT,  SUM(OTHERCOUNTDETAIL) OVER (PARTITION BY SITEID)      " +
            "        OTHERCOUNT,  SUM(TOTALINROWCOUNTDETAIL) OVER (PARTITION BY SITEID) " +
            "     TOTALINROWCOUNT,  CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,  " +
            "MAX(ROWNO) OVER (PARTITION BY SITEID)                AS DISTINCTCOUNT       " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY TOTALINROWCOUNTDETAIL DESC, DETAIL) AS ROWNO    " +
            "FROM (SELECT DISTINCT SITEID, SITENAME,SITECODE, DETAIL, REPORTCOUNTDETAIL, SETTINGSCOUNTDETAIL, " +
            "LOGINCOUNTDETAIL, EXPORTCOUNTDETAIL, INSERTCOUNTDETAIL, UPDATECOUNTDETAIL, DELETECOUNTDETAIL, OTHERCOUNTDETAIL, " +
            "TOTALINROWCOUNTDETAIL, USERCOUNTDETAIL, USERCOUNT FROM (SELECT SITEID,  SITENAME,SITECODE,  " +
            "DETAIL,  SUM(REPORTCOUNT) OVER (PARTITION BY SITEID, DETAIL)   REPORTCOUNTDETAIL,  " +
            "SUM(SETTINGSCOUNT) OVER (PARTITION BY SITEID, DETAIL) SETTINGSCOUNTDETAIL,  " +
            "SUM(LOGINCOUNT) OVER (PARTITION BY SITEID, DETAIL)    LOGINCOUNTDETAIL,  " +
            "SUM(EXPORTCOUNT) OVER (PARTITION BY SITEID, DETAIL)   EXPORTCOUNTDETAIL,  " +
            "SUM(INSERTCOUNT) OVER (PARTITION BY SITEID, DETAIL)   INSERTCOUNTDETAIL,  " +
            "SUM(UPDATECOUNT) OVER (PARTITION BY SITEID, DETAIL)   UPDATECOUNTDETAIL,  " +
            "SUM(DELETECOUNT) OVER (PARTITION BY SITEID, DETAIL)   DELETECOUNTDETAIL,  " +
            "SUM(OTHERCOUNT) OVER (PARTITION BY SITEID, DETAIL)    OTHERCOUNTDETAIL,  " +
            "SUM(TOTALCOUNT) OVER (PARTITION BY SITEID, DETAIL)    TOTALINROWCOUNTDETAIL,  " +
            "USERCOUNTDETAIL,  USERCOUNT       FROM (SELECT *,    MAX(UCOUNTDETAIL) OVER (PARTITION BY SITEID, DETAIL) " +
            "USERCOUNTDETAIL,    MAX(UCOUNT) OVER (PARTITION BY SITEID)               " +
            "USERCOUNT      FROM (SELECT *,   DENSE_RANK() OVER (PARTITION BY SITEID, DETAIL ORDER BY SITEID, USERID, DETAIL) " +
            "UCOUNTDETAIL,   DENSE_RANK() OVER (PARTITION BY SITEID ORDER BY SITEID, USERID)                 UCOUNT      FROM (SELECT S.SITEID, " +
            "SITENAME,SITECODE, :detail" +
            "                                                  AS DETAIL, CASE     WHEN CHARINDEX('report', URL) = 1 AND   CHARINDEX('export', URL) = 0 AND   NOT METHOD = 'PUT' AND NOT METHOD = 'DELETE'  THEN 1     ELSE 0 END     " +
            "                                          AS REPORTCOUNT, CASE WHEN CHARINDEX('settings', URL) = 1 AND   CHARINDEX('export', URL) = 0 AND   NOT (METHOD = 'POST' AND   " +
            "URL LIKE '%settings%' AND   URL NOT LIKE '%list%' AND   CHARINDEX('export', URL) = 0) THEN 1     ELSE 0 END                                               AS " +
            "SETTINGSCOUNT, CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END AS LOGINCOUNT, CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END     " +
            "AS EXPORTCOUNT, CASE     WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND   URL NOT LIKE '%list%' AND   CHARINDEX('export', URL) = 0 THEN 1     ELSE 0 END     " +
            "                                          AS INSERTCOUNT, CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END                   AS UPDATECOUNT, CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END                AS " +
            "DELETECOUNT, CASE WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) OR   CHARINDEX('export', URL) > 0 OR   (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) OR   " +
            "CHARINDEX('user.login', URL) = 1 OR   (METHOD = 'POST' AND " +
            "URL LIKE '%settings%' AND    URL NOT LIKE '%list%' AND    CHARINDEX('export', URL) = 0) OR   METHOD = 'PUT' OR   METHOD = 'DELETE' THEN 0     " +
            "ELSE 1 END                                               AS OTHERCOUNT, 1                                                            AS TOTALCOUNT, USERID                                                       AS USERID     " +
            "FROM NewReportingLogs nrl   LEFT JOIN Sites S on nrl.SITEID = S.SITEID ");

    /**
     * Closes the seven subqueries opened in remainingQuery, innermost first, as A to G.
     */
    private final StringBuilder closeInnerQueries = new StringBuilder(" ) A) B) C) D) E) F) G ");

    /**
     * Must repeat both CASE expressions from startQuery exactly, so that the folded rows of one
     * site collapse into a single 'DIGER' row. It then closes the two subqueries that startQuery
     * opened, as H and I.
     */
    private final StringBuilder groupByQuery = new StringBuilder(" GROUP BY SITEID, SITENAME,SITECODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE " +
            "DETAIL END, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, " +
            "TOTALINROWCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END, USERCOUNT, DISTINCTCOUNT) H) I ");

    public SiteReportLogsNuxtRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

    /**
     * Returns one page of per-site rows.
     */
    @Override
    public List<SiteReportLogsReport> getLogList(ReportLogsReportNuxtRequest request) {
        // The parameter source stays empty; every value reaches the SQL through the text that
        // queryBuilder appends.
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder query = queryBuilder(request);
        final boolean companyNameTrim = request.getCompanyNameTrim();

        // Maps each site row. SITENAME is read afresh on every check, and a trailing comma yields
        // an empty name. Example: "Group, Unit A" becomes "Unit A" when trimming is on.
        return parameterJdbcTemplate.query(query.toString(), params, ((resultSet, rowNum) -> {

            // When trimming is requested, keep only the part of the site name after the first comma
            String name = companyNameTrim && Objects.nonNull(resultSet.getString("SITENAME")) &&
                    resultSet.getString("SITENAME").contains(",") && resultSet.getString("SITENAME").indexOf(',') <
                    resultSet.getString("SITENAME").length() ?
                    resultSet.getString("SITENAME").substring(resultSet.getString("SITENAME").indexOf(",") + 1).trim()
                    : resultSet.getString("SITENAME");

            // Read through getObject first because getLong returns 0 for SQL NULL; log rows
            // without a matching site come back with a NULL SITEID.
            Long value = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");


            // getShowUnitCode may be null, which counts as false. Example: name "Unit A" with
            // SITECODE "U1" becomes "Unit A (U1)"; a null name stays null.
            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("SITECODE")))
                name = name != null ? name.concat(" (").concat(resultSet.getString("SITECODE")).concat(")") : null;


            return SiteReportLogsReport.builder()
                    .siteId(resultSet.getInt("SITEID"))
                    .site(ActionableData.builder().text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "site", name, value))
                            .build())
                    .userCount(resultSet.getInt("USERCOUNT"))
                    .loginCount(resultSet.getInt("LOGINCOUNT"))
                    .reportCount(resultSet.getInt("REPORTCOUNT"))
                    .exportCount(resultSet.getInt("EXPORTCOUNT"))
                    .settingsCount(resultSet.getInt("SETTINGSCOUNT"))
                    .updateCount(resultSet.getInt("UPDATECOUNT"))
                    .insertCount(resultSet.getInt("INSERTCOUNT"))
                    .deleteCount(resultSet.getInt("DELETECOUNT"))
                    .otherCount(resultSet.getInt("OTHERCOUNT"))
                    .total(resultSet.getInt("TOTALINROWCOUNT"))
                    .build();
        }));
    }

    /**
     * Returns one row of totals for the same filters as getLogList, without sorting or paging.
     */
    @Override
    public SiteReportLogsReport getCount(ReportLogsReportNuxtRequest request) {
        String query = reportDirectionCountQueryDelegator(request).toString();

        // The outer query is an aggregate without GROUP BY, so it always yields exactly one row.
        // When no sites match, the SUMs are NULL and getInt maps them to 0.
        return jdbcTemplate.queryForObject(query, (resultSet, rowNum) ->
                SiteReportLogsReport.builder()
                        .rCount(resultSet.getInt("RCOUNT"))
                        .userCount(resultSet.getInt("SUMUSERCOUNT"))
                        .loginCount(resultSet.getInt("SUMLOGINCOUNT"))
                        .reportCount(resultSet.getInt("SUMREPORTCOUNT"))
                        .exportCount(resultSet.getInt("SUMEXPORTCOUNT"))
                        .settingsCount(resultSet.getInt("SUMSETTINGSCOUNT"))
                        .updateCount(resultSet.getInt("SUMUPDATECOUNT"))
                        .insertCount(resultSet.getInt("SUMINSERTCOUNT"))
                        .deleteCount(resultSet.getInt("SUMDELETECOUNT"))
                        .otherCount(resultSet.getInt("SUMOTHERCOUNT"))
                        .total(resultSet.getInt("SUMTOTALINROWCOUNT"))
                        .build());
    }

    @Override
    public List<SiteReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest request) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder query = detailQueryBuilder(request);

        // Maps every breakdown row. On a folded 'DIGER' row USERCOUNTDETAIL is NULL, so
        // userCountDetail reads as 0.
        return parameterJdbcTemplate.query(query.toString(), params, ((resultSet, rowNum) -> {

            String name = resultSet.getObject("SITENAME") == null ? null : resultSet.getString("SITENAME");
            Long value = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");

            if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("SITECODE")))
                name = name != null ? name.concat(" (").concat(resultSet.getString("SITECODE")).concat(")") : null;


            return SiteReportLogsReport.builder()
                    .siteId(resultSet.getInt("SITEID"))
                    .site(ActionableData.builder().text(name)
                    .values(ReportUtility.buildActionableDataValue("organization", "site", name, value))
                    .build())
                    .userCount(resultSet.getInt("USERCOUNT"))
                    .loginCount(resultSet.getInt("LOGINCOUNT"))
                    .reportCount(resultSet.getInt("REPORTCOUNT"))
                    .exportCount(resultSet.getInt("EXPORTCOUNT"))
                    .settingsCount(resultSet.getInt("SETTINGSCOUNT"))
                    .updateCount(resultSet.getInt("UPDATECOUNT"))
                    .insertCount(resultSet.getInt("INSERTCOUNT"))
                    .deleteCount(resultSet.getInt("DELETECOUNT"))
                    .otherCount(resultSet.getInt("OTHERCOUNT"))
                    .total(resultSet.getInt("TOTALINROWCOUNT"))
                    .detail(resultSet.getString("DETAIL"))
                    .userCountDetail(resultSet.getInt("USERCOUNTDETAIL"))
                    .loginCountDetail(resultSet.getInt("LOGINCOUNTDETAIL"))
                    .reportCountDetail(resultSet.getInt("REPORTCOUNTDETAIL"))
                    .exportCountDetail(resultSet.getInt("EXPORTCOUNTDETAIL"))
                    .settingsCountDetail(resultSet.getInt("SETTINGSCOUNTDETAIL"))
                    .updateCountDetail(resultSet.getInt("UPDATECOUNTDETAIL"))
                    .insertCountDetail(resultSet.getInt("INSERTCOUNTDETAIL"))
                    .deleteCountDetail(resultSet.getInt("DELETECOUNTDETAIL"))
                    .otherCountDetail(resultSet.getInt("OTHERCOUNTDETAIL"))
                    .totalDetail(resultSet.getInt("TOTALINROWCOUNTDETAIL"))
                    .loginCountGrand(resultSet.getInt("GRANDTOTALLOGINCOUNT"))
                    .reportCountGrand(resultSet.getInt("GRANDTOTALREPORTCOUNT"))
                    .exportCountGrand(resultSet.getInt("GRANDTOTALEXPORTCOUNT"))
                    .settingsCountGrand(resultSet.getInt("GRANDTOTALSETTINGSCOUNT"))
                    .updateCountGrand(resultSet.getInt("GRANDTOTALUPDATECOUNT"))
                    .insertCountGrand(resultSet.getInt("GRANDTOTALINSERTCOUNT"))
                    .deleteCountGrand(resultSet.getInt("GRANDTOTALDELETECOUNT"))
                    .otherCountGrand(resultSet.getInt("GRANDTOTALOTHERCOUNT"))
                    .totalGrand(resultSet.getInt("GRANDTOTALTOTALINROWCOUNT"))
                    .rCount(resultSet.getInt("RCOUNT"))
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .build();
        }));
    }

    /**
     * Builds the paged list query: an optional wrapper, the shared core with the request's
     * clauses, the optional value filter, ORDER BY, and finally OFFSET/FETCH.
     */
    private StringBuilder queryBuilder(final ReportLogsReportNuxtRequest request) {
        final ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
        // An empty result means no value filter, and that choice decides both the opening wrapper
        // and the " ) E " close.
        final StringBuilder valueFilter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
        StringBuilder query = new StringBuilder();
        // getSort() must not be null. A leading '-' means descending and is stripped to get the
        // column key, so "-loginCount" gives "loginCount" with DESC.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        if (valueFilter.length() != 0)
            query.append(valueFilterSelector);

        // The request's clause is appended straight after the join in innerQuery, so it lands
        // inside subquery A before any grouping happens.
        query.append(queryStart)
                .append(innerQuery).append(clauses.getClauseString(request))
                .append(closeQueries).append(valueFilter.length() != 0 ? " ) E " : "").append(valueFilter);

        // OFFSET/FETCH in SQL Server requires an ORDER BY, and sort appends one for every key,
        // including unknown ones.
        sort(request, query, tempSort);

        // Page numbers are 1-based. Example: page 3 with perPage 20 gives OFFSET 40 ROWS FETCH
        // NEXT 20 ROWS ONLY; page 0 would produce a negative offset, which SQL Server rejects.
        query.append(" OFFSET ").append ((request.getPage().intValue() - 1) * request.getPerPage().intValue())
                .append(" ROWS FETCH NEXT ").append(request.getPerPage()).append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the totals query by wrapping the same core as queryBuilder in selectCount. Both must
     * keep the same fragments and filters, or RCOUNT will stop matching the rows the list returns.
     */
    private StringBuilder reportDirectionCountQueryDelegator(final ReportLogsReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        final ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
        final StringBuilder valueFilter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
        // selectCount must come before the optional valueFilterSelector, because it is the
        // outermost level and closeCount closes it last.
        query.append(selectCount);

        if (valueFilter.length() != 0)
            query.append(valueFilterSelector);

        query.append(queryStart)
                .append(innerQuery).append(clauses.getClauseString(request))
                .append(closeQueries).append(valueFilter.length() != 0 ? " ) E " : "").append(valueFilter).append(closeCount);

        getLogger().debug("COUNT QUERY:: " + query);

        return query;
    }

    private StringBuilder detailQueryBuilder(final ReportLogsReportNuxtRequest request) {
        final ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
        final StringBuilder valueFilter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
        // The result replaces ':detail' as raw SQL text rather than as a bound parameter, so it
        // must be a valid column expression for the innermost SELECT.
        String detail = ReportLogsReportsUtility.getRowDetailColumnName(request);

        // @limit caps the detail rows per site; the rest are folded into one 'DIGER' row
        query.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow().intValue() : 5).append("; ").append(startQuery);

        // Fills the DENSE_RANK ordering left open by startQuery. Every case except the default
        // adds SITEID as a tie-breaker, so two sites with equal totals still get different ranks.
        sortDenseRank(request, query, tempSort);

        // Here the value filter is appended after G and before groupByQuery, so it applies to the
        // per-detail rows before folding, not to the grouped site rows as in queryBuilder.
        query.append(remainingQuery.toString().replace(":detail", detail)).append(clauses.getClauseString(request))
                .append(closeInnerQueries).append(valueFilter).append(groupByQuery);

        // The number of sites per page comes from perPage and the request's top value through
        // ReportHelper.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());

        // Pages by site rank instead of by row, so all detail rows of a site stay on the same
        // page. Example: an offset of 20 with a count of 10 keeps DENSERANK 21 through 30.
        query.append(" WHERE DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1).append(" AND ").append(ReportHelper.resolveOffset(request) + count);

        // This ORDER BY sorts only the final rows; which sites appear on the page was already
        // decided by DENSERANK.
        sortDetails(request, query, tempSort);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Maps a sort key to a site-level column with the direction taken from the original sort
     * string. An unknown key falls back to SITENAME ascending, whatever the prefix.
     */
    private void sort(final ReportLogsReportNuxtRequest request, StringBuilder result, String tmpSort) {
        switch (tmpSort) {
            case "site":
                result.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "userCount":
                result.append(" ORDER BY USERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "loginCount":
                result.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "reportCount":
                result.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "exportCount":
                result.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "settingsCount":
                result.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "updateCount" :
                result.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "insertCount" :
                result.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deleteCount" :
                result.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "otherCount" :
                result.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "total":
                result.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                result.append(" ORDER BY SITENAME ASC ");
        }
    }

    /**
     * Writes the ORDER BY inside DENSE_RANK() OVER (...), which sets the order in which sites are
     * numbered and therefore which sites fall on each page.
     */
    private void sortDenseRank(final ReportLogsReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "site":
                query.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "userCount":
                query.append(" ORDER BY USERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "loginCount":
                query.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "reportCount":
                query.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "exportCount":
                query.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "settingsCount":
                query.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "updateCount" :
                query.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "insertCount" :
                query.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "deleteCount" :
                query.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "otherCount" :
                query.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            case "total":
                query.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", SITEID ");
                break;
            // The default has no direction and no SITEID tie-breaker, so ranking follows SITENAME
            // ascending.
            default:
                query.append(" ORDER BY SITENAME ");
        }
    }

    /**
     * Orders the final detail rows first by the site-level column, then by SITEID so each site's
     * rows stay together, then by the matching per-detail column in the same direction.
     */
    private void sortDetails(final ReportLogsReportNuxtRequest request, StringBuilder query, String tempSort) {
        switch (tempSort) {
            // Sorting by site orders the detail labels in the same direction as the site names and
            // uses SITEID last.
            case "site":
                query.append(" ORDER BY SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                query.append(", SITEID ");
                break;
            case "userCount":
                query.append(" ORDER BY USERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, USERCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "loginCount":
                query.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, LOGINCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "reportCount":
                query.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, REPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "exportCount":
                query.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, EXPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "settingsCount":
                query.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, SETTINGSCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "updateCount" :
                query.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, UPDATECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "insertCount" :
                query.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, INSERTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deleteCount" :
                query.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, DELETECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "otherCount" :
                query.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, OTHERCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "total":
                query.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", SITEID, TOTALINROWCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // An unknown key orders by SITENAME only, so the rows within a site come in no set
            // order.
            default:
                query.append(" ORDER BY SITENAME ");
        }
    }

}
