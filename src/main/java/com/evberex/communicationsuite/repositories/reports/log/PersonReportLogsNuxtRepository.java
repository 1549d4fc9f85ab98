/*
 * Builds T-SQL text for a per-user activity report over NewReportingLogs left-joined to Users and
 * runs it with Spring JDBC, classifying each log row by its URL and HTTP method into report,
 * settings, login, export, insert, update, delete and other counters. getLogList runs a sorted,
 * paged list with one row per user. getCount wraps the same unsorted query to get the row count
 * and column sums. getLogDetail runs a deeper query that splits each user into per-detail rows and
 * pages by user rank. Every query is built by appending the final StringBuilder fragments below,
 * which are only read and never modified, together with clause strings from ReportLogsNuxtFilter,
 * an optional value-filter WHERE, and sort text chosen from fixed column names.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.log.PersonReportLogsReport;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsNuxtFilter;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IPersonReportLogsNuxtRepository;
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

/**
 * Spring picks this up as a repository bean, and both templates arrive through the single
 * constructor at the end of the class.
 */
@Repository
public class PersonReportLogsNuxtRepository implements IPersonReportLogsNuxtRepository, LoggerSupport
{
    /**
     * Used only by getCount, whose query has no placeholders and returns exactly one row.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Used by the list and detail queries, which pass an empty parameter source because every
     * value is written straight into the SQL text.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Separator that splices the optional all-personnel branch into the same derived table as the
     * log rows.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Prefix and joiner for the value-filter clause that unitMinMaxValueFilterWhereClause builds.
     */
    private final StringBuilder where = new StringBuilder(" WHERE ");
    private final StringBuilder and = new StringBuilder(" AND ");

    /**
     * Outer part of the list query. It turns per-log flag rows into per-user totals with window
     * sums, partitioning USERID 0 rows by USERNAME and all others by USERID. Every row of a user
     * then carries identical totals, and because URL is not in the select list, DISTINCT collapses
     * them to one row. For example, a user with three log rows, two of them reports and one a
     * login, gets REPORTCOUNT 2, LOGINCOUNT 1 and TOTALINROWCOUNT 3 on all three rows, and
     * DISTINCT keeps one. Empty or NULL usernames are shown as '-'.
     */
    private final StringBuilder queryStart = new StringBuilder("SELECT DISTINCT USERID, TITLE, EMPLOYEERECORDNUMBER, USERNAME, FIRSTNAME, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT FROM ( SELECT USERID, CASE WHEN USERNAME = '' OR USERNAME IS NULL " +
            "THEN '-' ELSE USERNAME END USERNAME, TITLE, EMPLOYEERECORDNUMBER, FIRSTNAME, CASE WHEN USERID = 0 then SUM(REPORTCOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(REPORTCOUNT) OVER (PARTITION BY USERID) END AS  REPORTCOUNT, CASE WHEN USERID = 0 then SUM(SETTINGSCOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(SETTINGSCOUNT) OVER (PARTITION BY USERID) END AS SETTINGSCOUNT, CASE WHEN USERID = 0 then SUM(LOGINCOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(LOGINCOUNT) OVER (PARTITION BY USERID) END AS LOGINCOUNT, CASE WHEN USERID = 0 then SUM(EXPORTCOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(EXPORTCOUNT) OVER (PARTITION BY USERID) END AS EXPORTCOUNT, CASE WHEN USERID = 0 then SUM(INSERTCOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(INSERTCOUNT) OVER (PARTITION BY USERID) END AS INSERTCOUNT, CASE WHEN USERID = 0 then SUM(UPDATECOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(UPDATECOUNT) OVER (PARTITION BY USERID) END AS UPDATECOUNT, CASE WHEN USERID = 0 then SUM(DELETECOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(DELETECOUNT) OVER (PARTITION BY USERID) END AS DELETECOUNT, CASE WHEN USERID = 0 then SUM(OTHERCOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(OTHERCOUNT) OVER (PARTITION BY USERID)  END AS OTHERCOUNT, CASE WHEN USERID = 0 then SUM(TOTALCOUNT) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(TOTALCOUNT) OVER (PARTITION BY USERID)  END AS TOTALINROWCOUNT FROM ( ");

    /**
     * Gives each log row 0/1 flags. CHARINDEX returns a 1-based position or 0, so "= 1" means the
     * URL starts with that text and "> 0" means it contains it. OTHERCOUNT is 1 only when no other
     * rule matches, and TOTALCOUNT is always 1. The categories can overlap: a PUT to a URL
     * starting with 'settings' sets both SETTINGSCOUNT and UPDATECOUNT, so the category columns
     * need not add up to the total. A POST to 'settings/list' fails the insert rule because of
     * '%list%', so it counts as settings.
     */
    private final StringBuilder innerQuery = new StringBuilder(" SELECT u.USERID, " +
            "case when u.USERID = 0 THEN nrl.USERNAME ELSE u.USERNAME END as USERNAME " +
            ", u.TITLE, u.EMPLOYEERECORDNUMBER,u.FIRSTNAME, URL " +
            ", CASE WHEN CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = " +
            "0 AND NOT METHOD = 'PUT' AND NOT METHOD = 'DELETE' THEN 1 ELSE 0 END " +
            "AS REPORTCOUNT, CASE WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 " +
            " AND NOT (METHOD = 'POST' AND URL LIKE '%settings%' AND URL " +
            "NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0)  THEN 1 ELSE 0 END " +
            "AS SETTINGSCOUNT, CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE " +
            "0 END  AS LOGINCOUNT, CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE " +
            "0 END      AS EXPORTCOUNT, CASE WHEN METHOD = 'POST' AND URL " +
            "LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) " +
            "= 0 THEN 1 ELSE 0 END AS INSERTCOUNT, CASE WHEN METHOD = 'PUT' " +
            "THEN 1 ELSE 0 END   AS UPDATECOUNT, CASE WHEN METHOD = 'DELETE' THEN 1 " +
            "ELSE 0 END AS DELETECOUNT, CASE WHEN (CHARINDEX('report', URL) = 1 AND " +
            "CHARINDEX('export', URL) = 0) OR CHARINDEX('export', URL) > 0 OR" +
            " (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) " +
            "OR CHARINDEX('user.login', URL) = 1 OR (METHOD = 'POST' AND " +
            "URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) OR " +
            "METHOD = 'PUT' OR METHOD = 'DELETE' THEN 0 ELSE 1 END AS OTHERCOUNT, 1 AS TOTALCOUNT FROM " +
            "NewReportingLogs nrl LEFT JOIN Users u on nrl.USERID = u.USERID ");

    /**
     * Closes the two derived tables opened in queryStart, named A and B. Any value-filter WHERE
     * appended after this compares per-user totals, not single log rows.
     */
    private final StringBuilder closeQueries = new StringBuilder(" ) A ) B ");

    /**
     * Wraps the whole unsorted list query as derived table D. RCOUNT is the number of user rows
     * across all pages, and the sums are the column totals. Sorting and OFFSET are left out here
     * because SQL Server rejects ORDER BY inside a derived table unless TOP or OFFSET is also
     * present.
     */
    private final StringBuilder selectCount = new StringBuilder(" SELECT COUNT(*) AS RCOUNT, SUM(REPORTCOUNT) AS SUMREPORTCOUNT, SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, " +
            "SUM(LOGINCOUNT) AS SUMLOGINCOUNT, SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, SUM(INSERTCOUNT) AS SUMINSERTCOUNT, " +
            "SUM(UPDATECOUNT) AS SUMUPDATECOUNT, SUM(DELETECOUNT) AS SUMDELETECOUNT, SUM(OTHERCOUNT) AS SUMOTHERCOUNT, " +
            "SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT FROM ( ");

    private final StringBuilder closeCount = new StringBuilder(" ) D ");

    /**
     * UNION ALL branch that emits one zero-count row per Users row, so users without log entries
     * still appear. Its column order must match innerQuery position for position. For users who do
     * have logs, the zero row adds nothing to the window sums and is removed by DISTINCT. The
     * caller prepends " SELECT ".
     */
    private final StringBuilder showAllPersonnel = new StringBuilder(" nrl.USERID,nrl.USERNAME,nrl.TITLE," +
            "nrl.EMPLOYEERECORDNUMBER,nrl.FIRSTNAME, null URL, 0 REPORTCOUNT, 0 SETTINGSCOUNT," +
            "0 LOGINCOUNT, 0 EXPORTCOUNT, 0 INSERTCOUNT, 0 UPDATECOUNT,0 DELETECOUNT, 0 OTHERCOUNT, " +
            "0 TOTALCOUNT FROM Users nrl left join Sites S on S.SITEID = nrl.DEFAULTSITEID ");

    // Per user, detail rows from @limit onward are merged into a single 'DIGER' row
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    private final StringBuilder startQuery = new StringBuilder(" SELECT * FROM (SELECT *, MAX(DENSERANK) over () RCOUNT, " +
            "SUM(REPORTCOUNTDETAIL) OVER ()                                      GRANDTOTALREPORTCOUNT,  " +
            "SUM(SETTINGSCOUNTDETAIL) OVER ()                                    GRANDTOTALSETTINGSCOUNT,  " +
            "SUM(LOGINCOUNTDETAIL) OVER ()                                       GRANDTOTALLOGINCOUNT,  " +
            "SUM(EXPORTCOUNTDETAIL) OVER ()                                      GRANDTOTALEXPORTCOUNT,  " +
            "SUM(INSERTCOUNTDETAIL) OVER ()                                      GRANDTOTALINSERTCOUNT,  " +
            "SUM(UPDATECOUNTDETAIL) OVER ()                                      GRANDTOTALUPDATECOUNT,  " +
            "SUM(DELETECOUNTDETAIL) OVER ()                                      GRANDTOTALDELETECOUNT,  " +
            "SUM(OTHERCOUNTDETAIL) OVER ()                                       GRANDTOTALOTHERCOUNT,  " +
            "SUM(TOTALINROWCOUNTDETAIL) OVER ()                                  GRANDTOTALTOTALINROWCOUNT       " +
            "FROM (SELECT USERID, CASE WHEN USERNAME = '' OR USERNAME IS NULL THEN '-' ELSE USERNAME END USERNAME, FIRSTNAME, CASE WHEN RROWNO = @limit THEN 'DIGER' " +
            "ELSE DETAIL END            DETAIL, SUM(REPORTCOUNTDETAIL)                                               REPORTCOUNTDETAIL, " +
            "SUM(SETTINGSCOUNTDETAIL)                                             SETTINGSCOUNTDETAIL, " +
            "SUM(LOGINCOUNTDETAIL)                                                LOGINCOUNTDETAIL, " +
            "SUM(EXPORTCOUNTDETAIL)                                               EXPORTCOUNTDETAIL, " +
            "SUM(INSERTCOUNTDETAIL)                                               INSERTCOUNTDETAIL, " +
            "SUM(UPDATECOUNTDETAIL)                                               UPDATECOUNTDETAIL, " +
            "SUM(DELETECOUNTDETAIL)                                               DELETECOUNTDETAIL, " +
            "SUM(OTHERCOUNTDETAIL)                                                OTHERCOUNTDETAIL, " +
            "SUM(TOTALINROWCOUNTDETAIL)                                           TOTALINROWCOUNTDETAIL, " +
            "REPORTCOUNT, " +
            "SETTINGSCOUNT, " +
            "LOGINCOUNT, " +
            "EXPORTCOUNT, " +
            "INSERTCOUNT, " +
            "UPDATECOUNT, " +
            "DELETECOUNT, " +
            "OTHERCOUNT, " +
            "TOTALINROWCOUNT, " +
            "DISTINCTCOUNT, " +
            "DENSE_RANK() OVER ( ");

    private final StringBuilder remainingQuery = new StringBuilder(" )         DENSERANK      FROM" +
            " (SELECT *, CASE WHEN USERID = 0 then SUM(REPORTCOUNTDETAIL) OVER (PARTITION BY USERNAME)" +
            " ELSE SUM(REPORTCOUNTDETAIL) OVER (PARTITION BY USERID) END AS  REPORTCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(SETTINGSCOUNTDETAIL) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(SETTINGSCOUNTDETAIL) OVER (PARTITION BY USERID) " +
            "END AS SETTINGSCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(LOGINCOUNTDETAIL) OVER (PARTITION BY USERNAME)" +
            " ELSE SUM(LOGINCOUNTDETAIL) OVER (PARTITION BY USERID) " +
            "END AS LOGINCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(EXPORTCOUNTDETAIL) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(EXPORTCOUNTDETAIL) OVER (PARTITION BY USERID) " +
            "END AS EXPORTCOUNT, CASE WHEN USERID = 0 then SUM(INSERTCOUNTDETAIL) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(INSERTCOUNTDETAIL) OVER (PARTITION BY USERID) END AS INSERTCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(UPDATECOUNTDETAIL) OVER (PARTITION BY USERNAME)" +
            " ELSE SUM(UPDATECOUNTDETAIL) OVER (PARTITION BY USERID) END AS UPDATECOUNT, " +
            "CASE WHEN USERID = 0 then SUM(DELETECOUNTDETAIL) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(DELETECOUNTDETAIL) OVER (PARTITION BY USERID) END AS DELETECOUNT, " +
            "CASE WHEN USERID = 0 then SUM(OTHERCOUNTDETAIL) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(OTHERCOUNTDETAIL) OVER (PARTITION BY USERID)  " +
            "END AS OTHERCOUNT, " +
            "CASE WHEN USERID = 0 then SUM(TOTALINROWCOUNTDETAIL) OVER (PARTITION BY USERNAME) " +
            "ELSE SUM(TOTALINROWCOUNTDETAIL) OVER (PARTITION BY USERID)  END AS TOTALINROWCOUNT,  " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,  " +
            "MAX(ROWNO) OVER (PARTITION BY USERID)                AS DISTINCTCOUNT       " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID ORDER BY " +
            "TOTALINROWCOUNTDETAIL DESC, DETAIL) AS ROWNO    FROM (SELECT DISTINCT USERID, USERNAME, FIRSTNAME, " +
            "DETAIL, REPORTCOUNTDETAIL, SETTINGSCOUNTDETAIL, LOGINCOUNTDETAIL, EXPORTCOUNTDETAIL, " +
            "INSERTCOUNTDETAIL, UPDATECOUNTDETAIL, DELETECOUNTDETAIL, " +
            "OTHERCOUNTDETAIL, TOTALINROWCOUNTDETAIL FROM (SELECT USERID, " +
            " USERNAME, " +
            " FIRSTNAME, " +
            " DETAIL, " +
            " SUM(REPORTCOUNT) OVER (PARTITION BY USERID, DETAIL)   REPORTCOUNTDETAIL, " +
            " SUM(SETTINGSCOUNT) OVER (PARTITION BY USERID, DETAIL) SETTINGSCOUNTDETAIL, " +
            " SUM(LOGINCOUNT) OVER (PARTITION BY USERID, DETAIL)    LOGINCOUNTDETAIL, " +
            " SUM(EXPORTCOUNT) OVER (PARTITION BY USERID, DETAIL)   EXPORTCOUNTDETAIL, " +
            " SUM(INSERTCOUNT) OVER (PARTITION BY USERID, DETAIL)   INSERTCOUNTDETAIL, " +
            " SUM(UPDATECOUNT) OVER (PARTITION BY USERID, DETAIL)   UPDATECOUNTDETAIL, " +
            " SUM(DELETECOUNT) OVER (PARTITION BY USERID, DETAIL)   DELETECOUNTDETAIL, " +
            " SUM(OTHERCOUNT) OVER (PARTITION BY USERID, DETAIL)    OTHERCOUNTDETAIL, " +
            " SUM(TOTALCOUNT) OVER (PARTITION BY USERID, DETAIL)    TOTALINROWCOUNTDETAIL" +
            "      FROM (SELECT U.USERID, CASE WHEN U.USERID = 0 THEN nrl.USERNAME ELSE U.USERNAME END as USERNAME, U.FIRSTNAME, :detail " +
            "                                                  AS DETAIL, CASE " +
            "    WHEN CHARINDEX('report', URL) = 1 AND  " +
            "  CHARINDEX('export', URL) = 0 AND  " +
            "  NOT METHOD = 'PUT' AND NOT METHOD = 'DELETE'  THEN 1    " +
            " ELSE 0 END                                               AS REPORTCOUNT," +
            " CASE WHEN CHARINDEX('settings', URL) = 1 AND  " +
            "  CHARINDEX('export', URL) = 0 AND  " +
            "  NOT (METHOD = 'POST' AND  " +
            "  URL LIKE '%settings%' AND  " +
            "  URL NOT LIKE '%list%' AND  " +
            "  CHARINDEX('export', URL) = 0) THEN 1    " +
            " ELSE 0 END                                               AS SETTINGSCOUNT," +
            " CASE WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END AS LOGINCOUNT," +
            " CASE WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END     AS EXPORTCOUNT," +
            " CASE    " +
            " WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND  " +
            "  URL NOT LIKE '%list%' AND  " +
            "  CHARINDEX('export', URL) = 0 THEN 1    " +
            " ELSE 0 END                                               AS INSERTCOUNT, " +
            " CASE WHEN METHOD = 'PUT' THEN 1 ELSE 0 END                   AS UPDATECOUNT," +
            " CASE WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END                AS DELETECOUNT," +
            " CASE WHEN (CHARINDEX('report', URL) = 1 AND  CHARINDEX('export', URL) = 0) OR" +
            "   CHARINDEX('export', URL) > 0 OR" +
            "   (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) OR" +
            "   CHARINDEX('user.login', URL) = 1 OR" +
            "   (METHOD = 'POST' AND URL LIKE '%settings%' AND " +
            "    URL NOT LIKE '%list%' AND" +
            "    CHARINDEX('export', URL) = 0) OR" +
            "   METHOD = 'PUT' OR  METHOD = 'DELETE' THEN 0     " +
            "ELSE 1 END                                               AS OTHERCOUNT," +
            " 1                                                            AS TOTALCOUNT     " +
            "FROM NewReportingLogs nrl   LEFT JOIN Users U on nrl.USERID = U.USERID ");

    /**
     * Closes the five derived tables C to G opened in remainingQuery. The filter clause appended
     * just before this lands at raw-log level inside C, and the value filter appended after it is
     * applied to G's per-user totals.
     */
    private final StringBuilder closeInnerQueries = new StringBuilder(" ) C) D) E) F) G ");

    private final StringBuilder groupByQuery = new StringBuilder(" GROUP BY USERID, USERNAME," +
            "FIRSTNAME, CASE WHEN RROWNO = @limit THEN 'DIGER' " +
            "ELSE DETAIL END, REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, EXPORTCOUNT, INSERTCOUNT, " +
            "UPDATECOUNT, DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT, DISTINCTCOUNT) H) I ");

    /**
     * Returns one page of per-user rows. getApi() must be non-null, and when it equals 1 the user
     * link is left as null.
     */
    @Override
    public List<PersonReportLogsReport> getLogList(ReportLogsReportNuxtRequest request) {

        // Empty on purpose, because queryBuilder writes every value into the text and leaves no
        // named placeholders.
        final MapSqlParameterSource params = new MapSqlParameterSource();

        final StringBuilder query = queryBuilder(request);

        return this.parameterJdbcTemplate.query(
                query.toString(),
                params,
                (resultSet, rowNum) ->
                {
                    final String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
                    final String userName = resultSet.getObject("USERNAME") == null ? null : resultSet.getString("USERNAME");
                    // getLong maps SQL NULL to 0, so the null check keeps a missing USERID
                    // distinct from 0 in the link value. userId below still uses getInt and
                    // becomes 0 in that case.
                    final Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");

                    return PersonReportLogsReport
                            .builder()
                            .userId(resultSet.getInt("USERID"))
                            .user(request.getApi().equals((short) 1) ? null : ActionableData
                                    .builder()
                                    .text(name)
                                    .values(ReportUtility
                                            .buildActionableDataValue("organization", "user",
                                                    name, value))
                                    .build())
                            .userName(ActionableData
                                    .builder()
                                    .text(userName)
                                    .values(ReportUtility
                                            .buildActionableDataValue("personal-info", "userName",
                                                    userName))
                                    .build())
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
                });
    }

    /**
     * Runs the count query, which is an aggregate without GROUP BY and so always returns exactly
     * one row, as queryForObject requires. When no users match, RCOUNT is 0 and the SUM columns
     * are NULL, which getInt reads as 0.
     */
    @Override
    public PersonReportLogsReport getCount(ReportLogsReportNuxtRequest request) {
        final String query = reportDirectionCountQueryDelegator(request).toString();

        return this.jdbcTemplate.queryForObject(
                query,
                (resultSet, rowNum) ->
                        PersonReportLogsReport
                                .builder()
                                .rCount(resultSet.getInt("RCOUNT"))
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

    /**
     * Returns one row per user and detail, or per user and 'DIGER', for the users on the requested
     * page. Each row carries the user totals, the detail counts, the whole-result grand totals,
     * RCOUNT, DISTINCTCOUNT and the shared DENSERANK, so all rows of one user have the same rank.
     */
    @Override
    public List<PersonReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest request) {
        // Also empty: :detail has already been replaced as plain text before execution.
        final MapSqlParameterSource params = new MapSqlParameterSource();

        final StringBuilder query = detailQueryBuilder(request);

        return this.parameterJdbcTemplate.query(
                query.toString(),
                params,
                (resultSet, rowNum) ->
                {
                    final String name = resultSet.getObject("FIRSTNAME") == null ? null : resultSet.getString("FIRSTNAME");
                    final String userName = resultSet.getObject("USERNAME") == null ? null : resultSet.getString("USERNAME");
                    final Long value = resultSet.getObject("USERID") == null ? null : resultSet.getLong("USERID");

                    return PersonReportLogsReport
                            .builder()
                            .userId(resultSet.getInt("USERID"))
                            .user(request.getApi().equals((short) 1) ? null : ActionableData
                                    .builder()
                                    .text(name)
                                    .values(ReportUtility
                                            .buildActionableDataValue("organization", "user",
                                                    name, value))
                                    .build())
                            .userName(ActionableData
                                    .builder()
                                    .text(userName)
                                    .values(ReportUtility
                                            .buildActionableDataValue("personal-info", "userName",
                                                    userName))
                                    .build())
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
                });
    }

    /**
     * Assembles the list query in a fixed order: outer select, flag query, filter clause, optional
     * all-personnel branch, closing parentheses, value filter, ORDER BY, then OFFSET/FETCH. OFFSET
     * is only valid after an ORDER BY, and sort always appends one, including its default.
     */
    private StringBuilder queryBuilder(final ReportLogsReportNuxtRequest request){
        final ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();

        final StringBuilder valueFilter = this.unitMinMaxValueFilterWhereClause(request);

        final StringBuilder query = new StringBuilder();

        // A leading '-' marks a descending sort and is stripped to get the key, so "-loginCount"
        // becomes "loginCount". getSort() must be non-null.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        query.append(queryStart).append(innerQuery).append(clauses.getClauseString(request));
        // Any non-null value adds the all-personnel branch; the value itself is not inspected
        // here.
        if(request.getShowAllPersonnel() != null)
            query.append(union).append(" SELECT ").append(showAllPersonnel).append(clauses.getShowAllPersonnelClause(request));
        query.append(closeQueries).append(valueFilter);

        sort(request, query, tempSort);

        // Page numbers are 1-based. Page 3 with perPage 20 gives OFFSET 40 ROWS FETCH NEXT 20 ROWS
        // ONLY, while page 0 would produce a negative offset, which SQL Server rejects.
        query.append(" OFFSET ").append((request.getPage() - 1) * request.getPerPage()).append(" ROWS FETCH NEXT ").append(request.getPerPage()).append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Uses the same FROM, filters, union and value filter as queryBuilder but leaves out sort and
     * paging, so the totals cover every page. It must be kept in step with queryBuilder whenever
     * the filters change.
     */
    private StringBuilder reportDirectionCountQueryDelegator(final ReportLogsReportNuxtRequest request)
    {
        final StringBuilder query = new StringBuilder();
        final ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();

        final StringBuilder valueFilter = this.unitMinMaxValueFilterWhereClause(request);

        query.append(selectCount).append(queryStart).append(innerQuery).append(clauses.getClauseString(request));
        if(request.getShowAllPersonnel() != null)
            query.append(union).append(" SELECT ").append(showAllPersonnel).append(clauses.getShowAllPersonnelClause(request));
        query.append(closeQueries).append(valueFilter).append(closeCount);

        getLogger().debug("COUNT QUERY:: " + query);

        return query;
    }


    private StringBuilder detailQueryBuilder(final ReportLogsReportNuxtRequest request){
        final ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();

        final StringBuilder valueFilter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);

        final StringBuilder query = new StringBuilder();

        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        final String detail = (ReportLogsReportsUtility.getRowDetailColumnName(request));

        // When the request has no row value, @limit defaults to 5, so at most four named details
        // plus one merged row are kept per user.
        query.append(declareLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).append("; ").append(startQuery);

        sortDenseRank(request, query, tempSort);

        // :detail is swapped by plain text replacement with the column name from
        // getRowDetailColumnName; it is not bound as a JDBC parameter.
        query.append(remainingQuery.toString().replace(":detail", detail)).append(clauses.getClauseString(request)).append(closeInnerQueries)
                .append(valueFilter).append(groupByQuery);

        long count = ReportHelper.delegateSizeOfReports(Long.valueOf((long) request.getPerPage()), request.getTop());

        // Paging counts users, not rows. With a resolved offset of 20 and a count of 10, ranks 21
        // to 30 are kept, and each of those users may bring several detail rows.
        query.append(" WHERE DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1).append(" AND ").append(ReportHelper.resolveOffset(request) + count);


        // Orders the rows within the page after the rank filter.
        sortDetails(request, query, tempSort);

        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Maps an API sort key to a fixed column name, so only those names, never the key text, reach
     * the SQL. Unknown keys, and an empty key, fall back to FIRSTNAME ASC, which ignores any '-'.
     */
    private void sort(final ReportLogsReportNuxtRequest request, final StringBuilder result, String tmpSort) {
        switch (tmpSort) {
            case ("user"):
                result.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("userName"):
                result.append(" ORDER BY USERNAME ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("loginCount"):
                result.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("reportCount"):
                result.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("exportCount"):
                result.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("settingsCount"):
                result.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("updateCount"):
                result.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("insertCount"):
                result.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("deleteCount"):
                result.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("otherCount"):
                result.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            case ("total"):
                result.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ?
                        "DESC" : "ASC");
                break;

            default:
                result.append(" ORDER BY FIRSTNAME ASC ");
        }
    }


    /**
     * Sets the order that DENSE_RANK uses to number users. Counter sorts add USERID so that users
     * with equal totals get separate ranks rather than sharing one page slot. The default orders
     * by USERNAME ascending.
     */
    private void sortDenseRank(final ReportLogsReportNuxtRequest request, final StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "user":
                query.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("userName"):
                query.append(" ORDER BY USERNAME ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("loginCount"):
                query.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("reportCount"):
                query.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("exportCount"):
                query.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("settingsCount"):
                query.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("updateCount"):
                query.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("insertCount"):
                query.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("deleteCount"):
                query.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("otherCount"):
                query.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            case ("total"):
                query.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID ");
                break;

            default:
                query.append(" ORDER BY USERNAME ");
        }
    }

    /**
     * Final row order. The user-level column comes first, USERID keeps each user's rows together,
     * and the detail column orders rows inside a user in the same direction. "userName" has no
     * case here, so it uses the default ORDER BY USERNAME.
     */
    private void sortDetails(final ReportLogsReportNuxtRequest request, final StringBuilder query, String tempSort) {
        switch (tempSort) {
            case "user":
                query.append(" ORDER BY FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                query.append(", USERID ");
                break;

            case ("loginCount"):
                query.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, LOGINCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("reportCount"):
                query.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, REPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("exportCount"):
                query.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, EXPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("settingsCount"):
                query.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, SETTINGSCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("updateCount"):
                query.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, UPDATECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("insertCount"):
                query.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, INSERTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("deleteCount"):
                query.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, DELETECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("otherCount"):
                query.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, OTHERCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            case ("total"):
                query.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC").append(", USERID, TOTALINROWCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC"
                        : "ASC");
                break;

            default:
                query.append(" ORDER BY USERNAME ");
        }

    }

    /**
     * Returns an empty builder when there are no valid value filters, so callers can append it
     * unconditionally. Two filters give " WHERE c1 AND c2", with each condition text coming from
     * getValueFilterCondition and only filters whose keys appear in the column-name map kept.
     */
    private StringBuilder unitMinMaxValueFilterWhereClause(final ReportLogsReportNuxtRequest request)
    {
        final StringBuilder whereClause = new StringBuilder();

        final List<ValueFilters> valueFilters = ReportUtility
                .getValidValueFilters(request, ReportLogsReportsUtility
                        .REPORT_LOGS_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP);

        if(!valueFilters.isEmpty())
        {
            whereClause.append(where);

            for(int i = 0; i < valueFilters.size(); i++)
            {
                final ValueFilters valueFilter = valueFilters.get(i);

                if(i > 0)
                    whereClause.append(and);

                whereClause.append(ReportLogsReportsUtility.getValueFilterCondition(valueFilter));
            }
        }

        return whereClause;
    }

    /**
     * Single constructor, so Spring uses it to inject both templates.
     */
    public PersonReportLogsNuxtRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
