/*
 * Builds and runs T-SQL queries that turn request-log rows into per-department activity counts: a
 * paged department grid, one totals row over that grid, and a paged per-department breakdown by a
 * chosen detail column. Each query is made by appending the constant SQL fragments held in the
 * StringBuilder fields around the request's filter clause, value filter, sort and paging text, so
 * the fragments must go in the exact order the builder methods use, or the parentheses and
 * derived-table aliases stop matching. The list and count queries share the same inner SQL, so the
 * totals row sums exactly the departments the grid pages through. getLogList and getLogDetail run
 * through the named-parameter template, getCount through the plain one, and each maps rows into
 * DepartmentReportLogsReport builders.
 */
package com.evberex.communicationsuite.repositories.reports.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.log.DepartmentReportLogsReport;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsNuxtFilter;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.log.IDepartmentReportLogsNuxtRepository;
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

/**
 * Spring repository whose fragment fields are never changed after construction: each builder
 * copies them into a new StringBuilder with append, or reads them with toString before replacing
 * text, so every call starts from the same SQL.
 */
@Repository
public class DepartmentReportLogsNuxtRepository implements IDepartmentReportLogsNuxtRepository, LoggerSupport {
    /**
     * Used only by getCount, whose query has no bound parameters.
     */
    private JdbcTemplate                jdbcTemplate;
    /**
     * Used by getLogList and getLogDetail; only the detail query binds a value (:limit) through
     * it.
     */
    private NamedParameterJdbcTemplate  parameterJdbcTemplate;

    //region [ Constants ]
    private final StringBuilder valueFilterSelector = new StringBuilder("SELECT * FROM ( ");
    /**
     * Outer four levels of the department query, read from the inside out. The level that ends
     * this fragment sums the per-row flags over each DEPARTMENTID with window functions but keeps
     * one row per log entry and its USERID. SELECT DISTINCT then leaves one row per department and
     * user, ROW_NUMBER numbers those users within each department, and MAX(ROWNO) yields the
     * distinct user count. For example, a department with 10 log rows from 3 users gives 10 rows,
     * then 3, then ROWNO 1 to 3, so USERCOUNT is 3.
     */
    private final StringBuilder queryStart          = new StringBuilder(
            "SELECT " +
                    "DEPARTMENTID, " +
                    "DEPARTMENTNAME," +
                    "DEPARTMENTCODE, " +
                    "REPORTCOUNT, " +
                    "SETTINGSCOUNT, " +
                    "LOGINCOUNT, " +
                    "EXPORTCOUNT, " +
                    "INSERTCOUNT, " +
                    "UPDATECOUNT, " +
                    "DELETECOUNT, " +
                    "OTHERCOUNT, " +
                    "TOTALINROWCOUNT, " +
                    "MAX(ROWNO) AS USERCOUNT " +
                    "FROM ( " +
                    "SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY DEPARTMENTID) AS ROWNO " +
                    "FROM ( " +
                    "SELECT DISTINCT " +
                    "DEPARTMENTID, " +
                    "DEPARTMENTNAME, " +
                    "DEPARTMENTCODE," +
                    "REPORTCOUNT, " +
                    "SETTINGSCOUNT, " +
                    "LOGINCOUNT, " +
                    "EXPORTCOUNT, " +
                    "INSERTCOUNT, " +
                    "UPDATECOUNT, " +
                    "DELETECOUNT, " +
                    "OTHERCOUNT, " +
                    "TOTALINROWCOUNT, " +
                    "USERID " +
                    "FROM ( " +
                    "SELECT " +
                    "DEPARTMENTID, " +
                    "DEPARTMENTNAME," +
                    "DEPARTMENTCODE, " +
                    "SUM(REPORTCOUNT) OVER (PARTITION BY DEPARTMENTID)   REPORTCOUNT, " +
                    "SUM(SETTINGSCOUNT) OVER (PARTITION BY DEPARTMENTID) SETTINGSCOUNT, " +
                    "SUM(LOGINCOUNT) OVER (PARTITION BY DEPARTMENTID)    LOGINCOUNT, " +
                    "SUM(EXPORTCOUNT) OVER (PARTITION BY DEPARTMENTID)   EXPORTCOUNT, " +
                    "SUM(INSERTCOUNT) OVER (PARTITION BY DEPARTMENTID)   INSERTCOUNT, " +
                    "SUM(UPDATECOUNT) OVER (PARTITION BY DEPARTMENTID)   UPDATECOUNT, " +
                    "SUM(DELETECOUNT) OVER (PARTITION BY DEPARTMENTID)   DELETECOUNT, " +
                    "SUM(OTHERCOUNT) OVER (PARTITION BY DEPARTMENTID)    OTHERCOUNT, " +
                    "SUM(TOTALCOUNT) OVER (PARTITION BY DEPARTMENTID) TOTALINROWCOUNT, " +
                    "USERID " +
                    "FROM ( "
    );
    /**
     * Innermost level: one row per log entry with 0/1 flags picked from URL and METHOD. CHARINDEX
     * returns a 1-based position or 0, so "= 1" means the URL starts with the word and "= 0" means
     * it does not contain it. The flags can overlap: a PUT to "settings/x" sets SETTINGSCOUNT and
     * UPDATECOUNT, while OTHERCOUNT is 1 only when no other flag's condition holds. TOTALCOUNT is
     * always 1 per row, so totals count rows rather than flags. The LEFT JOIN keeps log rows with
     * no matching department, giving them a null D.DEPARTMENTID, and the filter clause appended
     * right after it restricts raw log rows before anything is summed.
     */
    private final StringBuilder innerQuery    = new StringBuilder(
            " SELECT D.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, URL, " +
                    "CASE " +
                    "WHEN CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT METHOD = 'PUT' AND NOT METHOD = 'DELETE' THEN 1 " +
                    "ELSE 0 END     AS REPORTCOUNT, " +
                    "CASE " +
                    "WHEN CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0 AND NOT (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0)  " +
                    "THEN 1 " +
                    "ELSE 0 END    AS SETTINGSCOUNT, " +
                    "CASE " +
                    "WHEN CHARINDEX('user.login', URL) = 1 THEN 1 ELSE 0 END  AS LOGINCOUNT, " +
                    "CASE " +
                    "WHEN CHARINDEX('export', URL) > 0 THEN 1 ELSE 0 END      AS EXPORTCOUNT, " +
                    "CASE " +
                    "WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0 THEN 1 ELSE 0 END AS INSERTCOUNT, " +
                    "CASE " +
                    "WHEN METHOD = 'PUT' THEN 1 ELSE 0 END   AS UPDATECOUNT, " +
                    "CASE " +
                    "WHEN METHOD = 'DELETE' THEN 1 ELSE 0 END AS DELETECOUNT, " +
                    "CASE " +
                    "WHEN (CHARINDEX('report', URL) = 1 AND CHARINDEX('export', URL) = 0) " +
                    "OR CHARINDEX('export', URL) > 0 " +
                    "OR (CHARINDEX('settings', URL) = 1 AND CHARINDEX('export', URL) = 0) " +
                    "OR CHARINDEX('user.login', URL) = 1 " +
                    "OR (METHOD = 'POST' AND URL LIKE '%settings%' AND URL NOT LIKE '%list%' AND CHARINDEX('export', URL) = 0) " +
                    "OR METHOD = 'PUT' " +
                    "OR METHOD = 'DELETE' " +
                    "THEN 0 " +
                    "ELSE 1 " +
                    "END AS OTHERCOUNT, " +
                    "1 AS TOTALCOUNT, USERID  AS USERID " +
                    "FROM " +
                    "NewReportingLogs nrl " +
                    "LEFT JOIN Department D on nrl.DEPARTMENTID = D.DEPARTMENTID "
    );
    /**
     * Closes the four derived tables in order, so the innermost level is A and the DISTINCT level
     * is C. The count columns are identical on every row of a department, so grouping by all of
     * them collapses the per-user rows into one row per department, while MAX(ROWNO) still sees
     * all of them.
     */
    private final StringBuilder closeQueries           = new StringBuilder(
            " ) A ) B ) C ) D " +
                    "GROUP BY DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, " +
                    "REPORTCOUNT, SETTINGSCOUNT, LOGINCOUNT, " +
                    "EXPORTCOUNT, INSERTCOUNT, UPDATECOUNT, " +
                    "DELETECOUNT, OTHERCOUNT, TOTALINROWCOUNT "
    );
    /**
     * Wraps the complete department query (without ORDER BY or OFFSET) as a derived table. RCOUNT
     * is the number of department rows left after filtering, and each SUM adds up one grid column.
     * The totals always come back as one row; with no departments RCOUNT is 0 and the sums are SQL
     * NULL.
     */
    private final StringBuilder selectCount            = new StringBuilder(
            " SELECT " +
                    "COUNT(*) AS RCOUNT, " +
                    "SUM(REPORTCOUNT) AS SUMREPORTCOUNT, " +
                    "SUM(SETTINGSCOUNT) AS SUMSETTINGSCOUNT, " +
                    "SUM(LOGINCOUNT) AS SUMLOGINCOUNT, " +
                    "SUM(EXPORTCOUNT) AS SUMEXPORTCOUNT, " +
                    "SUM(INSERTCOUNT) AS SUMINSERTCOUNT, " +
                    "SUM(UPDATECOUNT) AS SUMUPDATECOUNT, " +
                    "SUM(DELETECOUNT) AS SUMDELETECOUNT, " +
                    "SUM(OTHERCOUNT) AS SUMOTHERCOUNT, " +
                    "SUM(TOTALINROWCOUNT) AS SUMTOTALINROWCOUNT, " +
                    "SUM(USERCOUNT) AS SUMUSERCOUNT " +
                    "FROM ( "
    );
    /**
     * Alias for the derived table opened by selectCount; T-SQL requires every derived table to
     * have one.
     */
    private final StringBuilder closeCount             = new StringBuilder(" ) F ");
    private final StringBuilder declareLimit           = new StringBuilder(" DECLARE @limit int = :limit");
    private final StringBuilder startQuery             = new StringBuilder(
            " SELECT * " +
                    "FROM " +
                    "(SELECT *, MAX(DENSERANK) over () RCOUNT, " +
                    "SUM(REPORTCOUNTDETAIL) OVER ()                                      GRANDTOTALREPORTCOUNT, " +
                    " SUM(SETTINGSCOUNTDETAIL) OVER ()                                    GRANDTOTALSETTINGSCOUNT, " +
                    " SUM(LOGINCOUNTDETAIL) OVER ()                                       GRANDTOTALLOGINCOUNT, " +
                    " SUM(EXPORTCOUNTDETAIL) OVER ()                                      GRANDTOTALEXPORTCOUNT, " +
                    " SUM(INSERTCOUNTDETAIL) OVER ()                                      GRANDTOTALINSERTCOUNT, " +
                    " SUM(UPDATECOUNTDETAIL) OVER ()                                      GRANDTOTALUPDATECOUNT, " +
                    " SUM(DELETECOUNTDETAIL) OVER ()                                      GRANDTOTALDELETECOUNT, " +
                    " SUM(OTHERCOUNTDETAIL) OVER ()                                       GRANDTOTALOTHERCOUNT, " +
                    " SUM(TOTALINROWCOUNTDETAIL) OVER ()                                  GRANDTOTALTOTALINROWCOUNT " +
                    "      FROM (SELECT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END            DETAIL, " +
                    " SUM(REPORTCOUNTDETAIL)                                               REPORTCOUNTDETAIL, " +
                    " SUM(SETTINGSCOUNTDETAIL)                                             SETTINGSCOUNTDETAIL, " +
                    " SUM(LOGINCOUNTDETAIL)                                                LOGINCOUNTDETAIL, " +
                    " SUM(EXPORTCOUNTDETAIL)                                               EXPORTCOUNTDETAIL, " +
                    " SUM(INSERTCOUNTDETAIL)                                               INSERTCOUNTDETAIL, " +
                    " SUM(UPDATECOUNTDETAIL)                                               UPDATECOUNTDETAIL, " +
                    " SUM(DELETECOUNTDETAIL)                                               DELETECOUNTDETAIL, " +
                    " SUM(OTHERCOUNTDETAIL) " +
                    "                                               OTHERCOUNTDETAIL, " +
                    " SUM(TOTALINROWCOUNTDETAIL)                                           TOTALINROWCOUNTDETAIL, " +
                    " CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END USERCOUNTDETAIL, " +
                    " REPORTCOUNT, " +
                    "SETTINGSCOUNT, " +
                    "LOGINCOUNT, " +
                    "EXPORTCOUNT, " +
                    "INSERTCOUNT, " +
                    "UPDATECOUNT, " +
                    "DELETECOUNT, " +
                    "OTHERCOUNT, " +
                    "TOTALINROWCOUNT, " +
                    "USERCOUNT, " +
                    "DISTINCTCOUNT, " +
                    "DENSE_RANK() OVER ( "
    );
    // :detail is replaced with the detail column name before the query is run
    private final StringBuilder remainingQuery         = new StringBuilder(
            " ) " +
                    "        DENSERANK " +
                    "      FROM (SELECT *, " +
                    " SUM(REPORTCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)             REPORTCOUNT, " +
                    " SUM(SETTINGSCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)           SETTINGSCOUNT, " +
                    " SUM(LOGINCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)              LOGINCOUNT, " +
                    " SUM(EXPORTCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)             EXPORTCOUNT, " +
                    " SUM(INSERTCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)             INSERTCOUNT, " +
                    " SUM(UPDATECOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)             UPDATECOUNT, " +
                    " SUM(DELETECOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)             DELETECOUNT, " +
                    " SUM(OTHERCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)              OTHERCOUNT, " +
                    " SUM(TOTALINROWCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID)         TOTALINROWCOUNT, " +
                    " CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
                    " MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID)                AS DISTINCTCOUNT " +
                    "      FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY TOTALINROWCOUNTDETAIL DESC, DETAIL) AS ROWNO " +
                    "    FROM (SELECT DISTINCT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, DETAIL, REPORTCOUNTDETAIL, SETTINGSCOUNTDETAIL, LOGINCOUNTDETAIL, EXPORTCOUNTDETAIL, INSERTCOUNTDETAIL, UPDATECOUNTDETAIL, DELETECOUNTDETAIL, OTHERCOUNTDETAIL, TOTALINROWCOUNTDETAIL, USERCOUNTDETAIL, USERCOUNT " +
                    "      FROM (SELECT DEPARTMENTID, " +
                    " DEPARTMENTNAME,DEPARTMENTCODE, " +
                    " DETAIL, " +
                    " SUM(REPORTCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)   REPORTCOUNTDETAIL, " +
                    " SUM(SETTINGSCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL) SETTINGSCOUNTDETAIL, " +
                    " SUM(LOGINCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)    LOGINCOUNTDETAIL, " +
                    " SUM(EXPORTCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)   EXPORTCOUNTDETAIL, " +
                    " SUM(INSERTCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)   INSERTCOUNTDETAIL, " +
                    " SUM(UPDATECOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)   UPDATECOUNTDETAIL, " +
                    " SUM(DELETECOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)   DELETECOUNTDETAIL, " +
                    " SUM(OTHERCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)    OTHERCOUNTDETAIL, " +
                    " SUM(TOTALCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)    TOTALINROWCOUNTDETAIL, " +
                    " USERCOUNTDETAIL, " +
                    " USERCOUNT " +
                    "      FROM (SELECT *, " +
                    " " +
                    "   MAX(UCOUNTDETAIL) OVER (PARTITION BY DEPARTMENTID, DETAIL) USERCOUNTDETAIL, " +
                    "   MAX(UCOUNT) OVER (PARTITION BY DEPARTMENTID)               USERCOUNT " +
                    " " +
                    "      FROM (SELECT *, " +
                    " " +
                    "   DENSE_RANK() OVER (PARTITION BY DEPARTMENTID, DETAIL ORDER BY DEPARTMENTID, USERID, DETAIL) UCOUNTDETAIL, " +
                    "   DENSE_RANK() OVER (PARTITION BY DEPARTMENTID ORDER BY DEPARTMENTID, USERID)                 UCOUNT " +
                    " " +
                    "      FROM (SELECT D.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, :detail " +
                    "                                                   AS DETAIL, " +
                    " CASE " +
                    "     WHEN CHARINDEX('report', URL) = 1 AND " +
                    "   CHARINDEX('export', URL) = 0 AND " +
                    "   NOT METHOD = 'PUT' AND " +
                    "   NOT METHOD = 'DELETE' " +
                    "   THEN 1 " +
                    "     ELSE 0 " +
                    "     END                                               AS REPORTCOUNT, " +
                    " CASE " +
                    "     WHEN CHARINDEX('settings', URL) = 1 AND " +
                    "   CHARINDEX('export', URL) = 0 AND " +
                    "   NOT (METHOD = 'POST' AND " +
                    "   URL LIKE '%settings%' AND " +
                    "   URL NOT LIKE '%list%' AND " +
                    "   CHARINDEX('export', URL) = 0) " +
                    "   THEN 1 " +
                    "     ELSE 0 " +
                    "     END                                               AS SETTINGSCOUNT, " +
                    " CASE " +
                    "     WHEN CHARINDEX('user.login', URL) = 1 THEN 1 " +
                    "     ELSE 0 " +
                    "     END                                               AS LOGINCOUNT, " +
                    " CASE " +
                    "     WHEN CHARINDEX('export', URL) > 0 THEN 1 " +
                    "     ELSE 0 " +
                    "     END                                               AS EXPORTCOUNT, " +
                    " CASE " +
                    "     WHEN METHOD = 'POST' AND URL LIKE '%settings%' AND " +
                    "   URL NOT LIKE '%list%' AND " +
                    "   CHARINDEX('export', URL) = 0 THEN 1 " +
                    "     ELSE 0 " +
                    "     END                                               AS INSERTCOUNT, " +
                    " CASE " +
                    "     WHEN METHOD = 'PUT' THEN 1 " +
                    "     ELSE 0 " +
                    "     END                                               AS UPDATECOUNT, " +
                    " CASE " +
                    "     WHEN METHOD = 'DELETE' THEN 1 " +
                    "     ELSE 0 " +
                    "     END                                               AS DELETECOUNT, " +
                    " CASE " +
                    "     WHEN (CHARINDEX('report', URL) = 1 AND " +
                    "       CHARINDEX('export', URL) = 0) OR " +
                    "   CHARINDEX('export', URL) > 0 OR " +
                    "   (CHARINDEX('settings', URL) = 1 AND " +
                    "     CHARINDEX('export', URL) = 0) OR " +
                    "   CHARINDEX('user.login', URL) = 1 OR " +
                    "   (METHOD = 'POST' AND URL LIKE '%settings%' AND " +
                    "    URL NOT LIKE '%list%' AND " +
                    "    CHARINDEX('export', URL) = 0) OR " +
                    "   METHOD = 'PUT' OR " +
                    "   METHOD = 'DELETE' " +
                    "     THEN 0 " +
                    "     ELSE 1 " +
                    "     END                                               AS OTHERCOUNT, " +
                    "      1                                                            AS TOTALCOUNT, " +
                    "      USERID                                                       AS USERID " +
                    "     FROM " +
                    "     NewReportingLogs nrl " +
                    "     LEFT JOIN Department D on nrl.DEPARTMENTID = D.DEPARTMENTID "
    );
    /**
     * Closes the seven derived tables of remainingQuery, innermost first: A holds one row per log
     * entry with its DETAIL value, and G adds department totals, RROWNO and DISTINCTCOUNT. Any
     * value filter text is appended right after G.
     */
    private final StringBuilder closeInnerQueries      = new StringBuilder(" ) A) B) C) D) E) F) G ");
    private final StringBuilder groupByQuery           = new StringBuilder(
            " GROUP BY DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, REPORTCOUNT, " +
                    "SETTINGSCOUNT, " +
                    "LOGINCOUNT, " +
                    "EXPORTCOUNT, " +
                    "INSERTCOUNT, " +
                    "UPDATECOUNT, " +
                    "DELETECOUNT, " +
                    "OTHERCOUNT, " +
                    "TOTALINROWCOUNT, " +
                    "CASE WHEN RROWNO = @limit THEN NULL ELSE USERCOUNTDETAIL END, " +
                    "USERCOUNT, " +
                    "DISTINCTCOUNT) H) I "
    );

    //endregion

    //region [ Departments ]
    @Override
    public List<DepartmentReportLogsReport> getLogList(ReportLogsReportNuxtRequest request) {
        // Stays empty: all values this query needs, including paging, are written into the SQL
        // text by queryBuilder.
        final MapSqlParameterSource  params     = new MapSqlParameterSource();
        final StringBuilder          query      = queryBuilder(request);
        // Read once, outside the row mapper, and used on every mapped row.
        final boolean                companyNameTrim = request.getCompanyNameTrim();
        return parameterJdbcTemplate.query(query.toString(),
                params, (resultSet, rowNum) -> {
                    // With trimming on, a name containing a comma keeps only the trimmed text
                    // after its first comma. For example, "Acme, Sales" becomes "Sales", while a
                    // name without a comma, or a null name, is returned unchanged.
                    String text = companyNameTrim
                            && Objects.nonNull(resultSet.getString("DEPARTMENTNAME"))
                            && resultSet.getString("DEPARTMENTNAME").contains(",")
                            && resultSet.getString("DEPARTMENTNAME").indexOf(',') < resultSet.getString("DEPARTMENTNAME").length()
                            ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",")+1).trim()
                            : resultSet.getString("DEPARTMENTNAME");
                    // Kept null for log rows with no matching department, because getLong would
                    // turn SQL NULL into 0. departmentId below uses getInt and so gets 0 for those
                    // rows.
                    Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
                    // Adds the unit code only when showUnitCode is TRUE and the code is neither
                    // null nor empty. For example, "Sales" with code "S01" becomes "Sales (S01)".
                    // A null name stays null.
                    if(Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))){
                        text = text != null ? text.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null;
                    }
                    // The department cell carries both the display text and a value built from the
                    // raw id. Every count is read with getInt, which returns 0 for SQL NULL.
                    return DepartmentReportLogsReport
                            .builder()
                            .departmentId(resultSet.getInt("DEPARTMENTID"))
                            .department(ActionableData.builder().text(text).values(ReportUtility.buildActionableDataValue("organization", "department", text, value)).build())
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
                });
    }

    /**
     * Returns the totals row for the same filtered department set that getLogList pages through.
     */
    @Override
    public DepartmentReportLogsReport getCount(ReportLogsReportNuxtRequest request) {
        // Built without ORDER BY or paging, so it covers every matching department.
        final String    query = reportDirectionCountQueryDelegator(request).toString();
        // queryForObject expects exactly one row, which the aggregate-only outer SELECT always
        // returns. On empty input RCOUNT is 0 and each NULL sum is read as 0.
        return jdbcTemplate.queryForObject(query, (resultSet, rowNum) -> DepartmentReportLogsReport
                .builder()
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

    /**
     * Returns one page of departments, each with up to limit detail rows, including the merged
     * 'DIGER' row.
     */
    @Override
    public List<DepartmentReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest request) {
        final MapSqlParameterSource params = new MapSqlParameterSource();
        // limit bounds how many detail rows each department shows, with the last one merging the
        // rest; it defaults to 5 when the request gives no row count.
        params.addValue("limit", Objects.nonNull(request.getRow()) ? request.getRow() : 5);
        final StringBuilder query = detailQueryBuilder(request);
        return parameterJdbcTemplate.query(query.toString(),
                params, (resultSet, rowNum) -> {
                    // Unlike getLogList, the detail grid never trims the department name at a
                    // comma.
                    String text = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
                    Long value = resultSet.getObject("DEPARTMENTID")    == null ? null : resultSet.getLong("DEPARTMENTID");
                    if(Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))){
                        text = text != null ? text.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null;
                    }
                    // Every row repeats its department's totals alongside its own detail counts
                    // and the grand totals over all departments. On the 'DIGER' row
                    // USERCOUNTDETAIL is NULL, so userCountDetail reads 0. denseRank is the same
                    // for all rows of one department.
                    return DepartmentReportLogsReport
                            .builder()
                            .departmentId(resultSet.getInt("DEPARTMENTID"))
                            .department(ActionableData.builder().text(text).values(ReportUtility.buildActionableDataValue("organization", "department", text, value)).build())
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
                });
    }
    //endregion

    //region [ utility ]
    private StringBuilder queryBuilder(ReportLogsReportNuxtRequest request) {
        // Holds no state here; a new instance is created per query only to produce the clause text
        // for the request.
        final ReportLogsNuxtFilter      clauses = new ReportLogsNuxtFilter();
        final StringBuilder             filter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
        final StringBuilder             query = new StringBuilder();
        // Strips a leading '-', which marks descending order. For example "-total" becomes
        // "total". request.getSort() must not be null.
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        // When there is value filter text, the grouped query is wrapped as derived table E so the
        // filter can follow it and act on the grouped columns. Without filter text, neither the
        // wrapper nor the " ) E " is added.
        if(filter.length() != 0)
            query.append(valueFilterSelector);
        query.append(queryStart)
                .append(innerQuery)
                .append(clauses.getClauseString(request))
                .append(closeQueries)
                .append(filter.length() != 0 ? " ) E " : "")
                .append(filter);

        // Must come before OFFSET: T-SQL accepts OFFSET/FETCH only after ORDER BY, and sort
        // appends an ORDER BY in every case, including the default.
        sort(request, query, tempSort);

        // Page is 1-based. For example, page 3 with perPage 20 gives OFFSET 40 ROWS FETCH NEXT 20
        // ROWS ONLY, that is departments 41 to 60 in the chosen order.
        query.append(" OFFSET ")
                .append((request.getPage() - 1) * request.getPerPage())
                .append(" ROWS FETCH NEXT ")
                .append(request.getPerPage())
                .append(" ROWS ONLY");

        // Logs the complete SQL text, with the filter and paging values already in it.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Repeats queryBuilder's assembly inside selectCount, so the count query changes whenever the
     * list query's fragments, clause or filter change.
     */
    private StringBuilder reportDirectionCountQueryDelegator(ReportLogsReportNuxtRequest request) {
        final StringBuilder             query = new StringBuilder();
        final ReportLogsNuxtFilter      clauses = new ReportLogsNuxtFilter();
        final StringBuilder             filter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);

        // No sort or OFFSET is appended: T-SQL rejects ORDER BY inside a derived table unless TOP
        // or OFFSET comes with it, and the totals need every row anyway.
        query.append(selectCount);

        if(filter.length() != 0)
            query.append(valueFilterSelector);
        query.append(queryStart)
                .append(innerQuery)
                .append(clauses.getClauseString(request))
                .append(closeQueries)
                .append(filter.length() != 0 ? " ) E " : "")
                .append(filter)
                .append(closeCount);

        getLogger().debug("COUNT QUERY:: " + query);
        return query;
    }

    /**
     * Builds the detail query as one T-SQL batch: the variable declaration, then a single SELECT
     * paged by department rank instead of by row.
     */
    private StringBuilder detailQueryBuilder(ReportLogsReportNuxtRequest request) {
        final ReportLogsNuxtFilter clauses = new ReportLogsNuxtFilter();
        final StringBuilder filter = ReportLogsReportsUtility.unitMinMaxValueFilterWhereClause(request);
        final StringBuilder query = new StringBuilder();
        String tempSort = request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();
        // Column whose values become DETAIL; its name is inserted into the SQL text below.
        final String detail = ReportLogsReportsUtility.getRowDetailColumnName(request);
        // The semicolon ends the DECLARE statement so the SELECT runs as the next statement of the
        // same batch.
        query.append(declareLimit)
                .append("; ")
                .append(startQuery);
        // startQuery ends inside "DENSE_RANK() OVER ( " and remainingQuery begins with the closing
        // parenthesis, so the ranking ORDER BY must be appended exactly here.
        sortDenseRank(request, query, tempSort);
        // Replaced before execution: if ":detail" were left in, NamedParameterJdbcTemplate would
        // read it as a named parameter that has no value. The value filter lands after derived
        // table G, before the GROUP BY.
        query.append(remainingQuery.toString().replace(":detail", detail))
                .append(clauses.getClauseString(request))
                .append(closeInnerQueries)
                .append(filter)
                .append(groupByQuery);

        // The page size in ranks, derived from perPage and top.
        long    count = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());

        // Paging is by department rank, so a department's rows are never split across pages. For
        // example, an offset of 20 and a count of 10 select ranks 21 to 30, whatever number of
        // detail rows those departments have. RCOUNT and the grand totals are computed before this
        // WHERE, so they still cover every department.
        query.append(" WHERE DENSERANK BETWEEN ")
                .append(ReportHelper.resolveOffset(request) + 1)
                .append(" AND ")
                .append(ReportHelper.resolveOffset(request) + count);

        // Orders the rows of the selected page; the rank ordering above only decides which
        // departments fall on the page.
        sortDetails(request, query, tempSort);

        getLogger().debug("QUERY:: " + query);

        return query;

    }

    //region [ sort ]
    private void sort(ReportLogsReportNuxtRequest request, StringBuilder result, String tmpSort){
        // Maps a grid column key to its SQL column; a leading '-' on the raw sort gives DESC,
        // otherwise ASC. For example "-total" appends " ORDER BY TOTALINROWCOUNT DESC".
        switch(tmpSort){
            case "department":
                result.append(" ORDER BY DEPARTMENTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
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
            case "updateCount":
                result.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "insertCount":
                result.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deleteCount":
                result.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "otherCount":
                result.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "total":
                result.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Unknown or empty keys fall back to ascending department name, so OFFSET still has an
            // ORDER BY.
            default:
                result.append(" ORDER BY DEPARTMENTNAME ASC ");
        }
    }

    /**
     * Each branch adds DEPARTMENTID as a tie-break, so two departments with equal values, such as
     * TOTALINROWCOUNT 30 and 30, still get separate consecutive ranks. Every detail row of one
     * department carries the same department-level value, so they all share one rank.
     */
    private void sortDenseRank(ReportLogsReportNuxtRequest request, StringBuilder query, String tempSort){
        switch(tempSort){
            case "department":
                query.append(" ORDER BY DEPARTMENTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "userCount":
                query.append(" ORDER BY USERCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "loginCount":
                query.append(" ORDER BY LOGINCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "reportCount":
                query.append(" ORDER BY REPORTCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "exportCount":
                query.append(" ORDER BY EXPORTCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "settingsCount":
                query.append(" ORDER BY SETTINGSCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "updateCount":
                query.append(" ORDER BY UPDATECOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "insertCount":
                query.append(" ORDER BY INSERTCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "deleteCount":
                query.append(" ORDER BY DELETECOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "otherCount":
                query.append(" ORDER BY OTHERCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            case "total":
                query.append(" ORDER BY TOTALINROWCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DEPARTMENTID ");
                break;
            // Fallback with no direction and no DEPARTMENTID tie-break: departments with the same
            // name share one rank.
            default:
                query.append(" ORDER BY DEPARTMENTNAME ");
        }
    }
    /**
     * Each branch orders by the chosen department-level column, then keeps each department's rows
     * together, then orders its detail rows by the matching detail column in the same direction.
     */
    private void sortDetails(ReportLogsReportNuxtRequest request, StringBuilder query, String tempSort){
        switch(tempSort){
            case "department":
                query.append(" ORDER BY DEPARTMENTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(", DETAIL ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                ;
                // Sorting by name, DETAIL comes before DEPARTMENTID, so two departments with the
                // same name have their detail rows ordered by DETAIL across both.
                query.append(", DEPARTMENTID ");
                break;
            case "userCount":
                // For example "-userCount" gives " ORDER BY USERCOUNT DESC, DEPARTMENTID,
                // USERCOUNTDETAIL DESC". The 'DIGER' row's NULL USERCOUNTDETAIL sorts last in DESC
                // and first in ASC, because T-SQL treats NULL as the lowest value.
                query.append(" ORDER BY USERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, USERCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "loginCount":
                query.append(" ORDER BY LOGINCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, LOGINCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "reportCount":
                query.append(" ORDER BY REPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, REPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "exportCount":
                query.append(" ORDER BY EXPORTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, EXPORTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "settingsCount":
                query.append(" ORDER BY SETTINGSCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, SETTINGSCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "updateCount":
                query.append(" ORDER BY UPDATECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, UPDATECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "insertCount":
                query.append(" ORDER BY INSERTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, INSERTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "deleteCount":
                query.append(" ORDER BY DELETECOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, DELETECOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "otherCount":
                query.append(" ORDER BY OTHERCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, OTHERCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "total":
                query.append(" ORDER BY TOTALINROWCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(", DEPARTMENTID, TOTALINROWCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                query.append(" ORDER BY DEPARTMENTNAME ");
        }
    }
    //endregion
    //endregion
    public DepartmentReportLogsNuxtRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate){
        // Both templates come in through the constructor: the plain one serves getCount and the
        // named-parameter one serves the list and detail queries.
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
