/*
 * Builds and runs one SQL Server query that counts queued e-mails for a bar chart, grouped per
 * site when typeOfOrder is 0 or per e-mail status with per-site totals underneath when it is 1,
 * and bucketed by year plus, depending on the request's date type, month, day, hour or day of
 * week. getBarChart picks the bucket granularity, asks reportBarChartBuilder for the SQL text,
 * then maps rows with a mapper that reads exactly the columns that granularity selects.
 * reportBarChartBuilder stitches the static SQL fragments together, appends the request's where
 * clause and the value filters from addFilterValues, and finally substitutes :typeOfOrder as text.
 * Both methods repeat the same date-type test, so the branch chosen for the SQL and the branch
 * chosen for the mapper must stay identical.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportSiteListBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Bar chart data of sent reports, grouped by site or by e-mail status.
 */
@Repository
public class SentReportSiteListBarRepository implements ISentReportSiteListBarRepository, LoggerSupport {

    /**
     * Runs the finished SQL; no parameter map is passed, so every value must already be inlined in
     * the text.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    /**
     * Supplies minDfiff, whose result plus one, for relative date types only, selects the bucket
     * granularity.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Outermost projection: within each bucket partition, rows ranked above five keep their
     * USERNAME and the rest are relabelled 'other'; USERNAME holds a site name or a status code
     * depending on typeOfOrder. These static builders are only read through append, which copies
     * their text, and changing one would alter every later query.
     */
    private static final StringBuilder SELECT = new StringBuilder("SELECT DISTINCT ROW#, CASE WHEN ROW# > 5 THEN 'other' ELSE USERNAME END as USERNAME, COUNT, YEAR ");
    /**
     * Status grouping: the inner level casts EMAILSTATUS to text under the USERNAME alias and
     * keeps SITENAME, the middle level adds per-site totals of each flag across all buckets, and
     * the branch's later GROUP BY USERNAME sums COUNT and SUMOFTOTALCOUNT over sites. Example:
     * status 3 rows from a site totalling 7 and one totalling 2 in the same bucket give
     * SUMOFTOTALCOUNT 9. Its columns are named explicitly, so the caller must prefix the bucket
     * columns.
     */
    private static final StringBuilder SELECT_STATUS = new StringBuilder("  USERNAME, YEAR, SUM(COUNT) AS COUNT, " +
            " SUM(SUMOFTOTALCOUNT) AS SUMOFTOTALCOUNT " +
            " FROM( SELECT *, SUM(COUNT) OVER ( PARTITION BY SITENAME)         AS SUMOFTOTALCOUNT, " +
            "SUM(PENDING) OVER ( PARTITION BY SITENAME)       AS SUMOFTOTALPENDING, " +
            "SUM(SENDING) OVER ( PARTITION BY SITENAME)       AS SUMOFTOTALSENDING, " +
            "SUM(TRYAGAINLATER) OVER ( PARTITION BY SITENAME) AS SUMOFTOTALTRYAGAINLATER, " +
            "SUM(NODATA) OVER ( PARTITION BY SITENAME)        AS SUMOFTOTALNODATA, " +
            "SUM(FILETOOBIG) OVER ( PARTITION BY SITENAME)    AS SUMOFTOTALFILETOOBIG, " +
            "SUM(SUCCESSFUL) OVER ( PARTITION BY SITENAME)    AS SUMOFTOTALSUCCESSFUL, " +
            "SUM(ERROR) OVER ( PARTITION BY SITENAME)         AS SUMOFTOTALERROR " +
            "FROM( SELECT CAST(EMAILSTATUS as varchar(10)) AS USERNAME, SITENAME, ");

    /**
     * Site grouping: SITENAME is aliased as USERNAME and each SUMOFTOTAL column sums a flag over
     * every bucket of that site, so a site with 3 mails in hour 9 and 4 in hour 10 carries
     * SUMOFTOTALCOUNT 7 on both rows. The leading * carries the bucket columns upward, so no
     * prefix is needed.
     */
    private static final StringBuilder SELECT_SITE = new StringBuilder(" *, SUM(COUNT) OVER ( PARTITION BY USERNAME)         AS SUMOFTOTALCOUNT, " +
            "SUM(PENDING) OVER ( PARTITION BY USERNAME)       AS SUMOFTOTALPENDING, " +
            "SUM(SENDING) OVER ( PARTITION BY USERNAME)       AS SUMOFTOTALSENDING, " +
            "SUM(TRYAGAINLATER) OVER ( PARTITION BY USERNAME) AS SUMOFTOTALTRYAGAINLATER, " +
            "SUM(NODATA) OVER ( PARTITION BY USERNAME)        AS SUMOFTOTALNODATA, " +
            "SUM(FILETOOBIG) OVER ( PARTITION BY USERNAME)    AS SUMOFTOTALFILETOOBIG, " +
            "SUM(SUCCESSFUL) OVER ( PARTITION BY USERNAME)    AS SUMOFTOTALSUCCESSFUL, " +
            "SUM(ERROR) OVER ( PARTITION BY USERNAME)         AS SUMOFTOTALERROR " +
            "FROM( SELECT SITENAME AS USERNAME,");

    /**
     * One row per EmailQueue entry with TOTAL 1 and at most one status flag set: null is PENDING,
     * 1 SENDING, 2 TRYAGAINLATER, 3 SUCCESSFUL, 4 NODATA, 5 FILETOOBIG, and 6, 7, 8 or -1 ERROR;
     * EMAILSTATUS folds those error codes into 6 and null into 0. Entries without
     * SCHEDULEDREPORTID use BINARY_CHECKSUM of the subject as their id, so equal subjects group
     * together. CROSS APPLY drops any entry whose user has no row with Status 1.
     */
    private static final StringBuilder INNER_SELECT = new StringBuilder(" FROM( SELECT CASE WHEN eq.SCHEDULEDREPORTID IS  NULL THEN BINARY_CHECKSUM(eq.SUBJECT) ELSE eq.SCHEDULEDREPORTID END SCHEDULEDREPORTID, " +
            "CASE WHEN eq.STATUS IS NULL THEN 0 " +
            "WHEN (eq.STATUS = 6 OR eq.STATUS = 7 OR eq.STATUS = 8 OR eq.STATUS = -1) THEN 6 " +
            "ELSE eq.STATUS END EMAILSTATUS, " +
            "eq.SUBJECT NAME," +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION END DESCRIPTION, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, " +
            "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 ELSE sr.SCHEDULETYPE END SCHEDULETYPE, " +
            "CASE WHEN eq.REPORTEXPORTID IS NOT NULL THEN " +
            "CASE WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 " +
            "WHEN eq.TYPE = 6 THEN 11 " +
            "WHEN eq.TYPE = 3 THEN 12 ELSE 10 END ELSE eq.TYPE END REPORTTYPE, " +
            "eq.QUEUTIME, 1 AS TOTAL, USERID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, DEFAULTBOSSID, A.TITLE, " +
            " CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END                           PENDING, " +
            "CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END                               SENDING, " +
            "CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END                               TRYAGAINLATER, " +
            "CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END                               SUCCESSFUL, " +
            "CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END                               NODATA, " +
            "CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END                               FILETOOBIG, " +
            "CASE WHEN (eq.STATUS = 6 OR eq.STATUS = 7 OR eq.STATUS = 8 OR eq.STATUS = -1) THEN 1 ELSE 0 END ERROR " +
            "FROM EmailQueue eq " +
            "LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID " +
            "LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY (SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID " +
            " FROM (SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID AS PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME," +
            "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
            "TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID  FROM USERS u WITH (NOLOCK) WHERE USERID = eq.USERID AND [Status] = 1) tbl " +
            "LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID) A) sentReports " +
            "LEFT JOIN Users C ON sentReports.USERID = C.USERID " +
            "LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
            "LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID " +
            "LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID");

    /**
     * Closes subquery B; each branch must append DATEPART groupings matching every DATEPART column
     * it selected, or SQL Server rejects the non-aggregated columns.
     */
    private static final StringBuilder GROUP_BY = new StringBuilder(" )B GROUP BY :typeOfOrder, DATEPART(yy, QUEUTIME) ");

    /**
     * Innermost aggregation: SELECT DISTINCT with window sums partitioned by QUEUTIME, report id
     * and :typeOfOrder collapses entries sharing those values, so two successful entries of one
     * report queued at the same time for one site become a single row with SUCCESSFUL 2 and TOTAL
     * 2. The outer part then sums those rows per group and exposes TOTAL as COUNT.
     */
    private static final StringBuilder OUTER_SELECT = new StringBuilder(" DATEPART(yy, QUEUTIME) AS YEAR,  " +
            " SUM(PENDING)           AS PENDING, " +
            "SUM(SENDING)           AS SENDING, " +
            "SUM(TRYAGAINLATER)     AS TRYAGAINLATER, " +
            "SUM(SUCCESSFUL)        AS SUCCESSFUL, " +
            "SUM(NODATA)            AS NODATA, " +
            "SUM(FILETOOBIG)        AS FILETOOBIG, " +
            "SUM(ERROR)             AS ERROR, SUM(TOTAL) AS COUNT " +
            "FROM( SELECT DISTINCT SCHEDULEDREPORTID, QUEUTIME,  SUM(PENDING) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder)" +
            " AS PENDING, SUM(SENDING) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS SENDING, SUM(TRYAGAINLATER) " +
            "OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS TRYAGAINLATER, SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, " +
            "sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS SUCCESSFUL, SUM(NODATA) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, " +
            ":typeOfOrder) AS NODATA, SUM(FILETOOBIG) " +
            "OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS FILETOOBIG, " +
            "SUM(ERROR) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS ERROR, " +
            "SUM(TOTAL) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS TOTAL, :typeOfOrder");

    /**
     * Year ascending first, then the largest COUNT; each branch appends its own bucket columns
     * after USERNAME.
     */
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY YEAR ASC, COUNT DESC, USERNAME ");

    private static final StringBuilder MONTH = new StringBuilder(" DATEPART(mm, QUEUTIME) AS MONTH, ");

    private static final StringBuilder DAY = new StringBuilder(" DATEPART(dd, QUEUTIME) AS DAY, ");

    private static final StringBuilder HOUR = new StringBuilder(" DATEPART(hh, QUEUTIME) AS HOUR, ");

    /**
     * DATEPART(dw) depends on the server's first-day setting; getBarChart remaps the value it
     * returns.
     */
    private static final StringBuilder DAY_OF_WEEK = new StringBuilder(" DATEPART(dw, QUEUTIME) AS DAYOFWEEK, ");

    /**
     * Runs the query and picks a row mapper whose conditions mirror reportBarChartBuilder; a
     * mapper reading a column the chosen SQL does not select would throw on getShort.
     */
    @Override
    public List<BarChartReportEntity> getBarChart(final CallListReportRequest request, final int typeOfOrder) {
        final long minDiff;
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDiff is nonzero only for relative date types; fixed types are routed by their
        // dateType alone.
        minDiff = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ? dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1 : 0;
        final String query = reportBarChartBuilder(request, typeOfOrder);
        getLogger().debug("QUERYOFBAR :: " + query);

        // Example: a relative range for which minDfiff returns 1440 gives minDiff 1441 and takes
        // this hourly branch, while 1441 gives 1442 and falls through to the final day branch.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            return jdbcTemplateNamed.query(query, (rs, rowNum) ->

                    BarChartReportEntity.builder()
                            .userName(rs.getString("USERNAME"))
                            .count(rs.getInt("COUNT"))
                            .year(rs.getInt("YEAR"))
                            .month(rs.getShort("MONTH"))
                            .day(rs.getShort("DAY"))
                            .hour(rs.getShort("HOUR"))
                            .build());

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // DAYOFWEEK is shifted so 1 becomes 7 and every other value drops by one, e.g. 2
            // becomes 1 and 7 becomes 6.
            return jdbcTemplateNamed.query(query, (rs, rowNum) ->

                    BarChartReportEntity.builder()
                            .userName(rs.getString("USERNAME"))
                            .count(rs.getInt("COUNT"))
                            .year(rs.getInt("YEAR"))
                            .dayOfWeek((rs.getShort("DAYOFWEEK") == 1) ? 7 : (short) (rs.getShort("DAYOFWEEK") - 1))
                            .build());

        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
            // Month buckets for type 7 or relative minDiff from 44642 to 525601; a minDiff of
            // 525600 or 525601 lands here rather than in the yearly branch because this test comes
            // first.
            return jdbcTemplateNamed.query(query, (rs, rowNum) ->
                    BarChartReportEntity.builder()
                            .userName(rs.getString("USERNAME"))
                            .count(rs.getInt("COUNT"))
                            .year(rs.getInt("YEAR"))
                            .month(rs.getShort("MONTH"))
                            .build());
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly totals only, for type 8 or relative minDiff above 525601 by the time this
            // test is reached.
            return jdbcTemplateNamed.query(query, (rs, rowNum) ->
                    BarChartReportEntity.builder()
                            .userName(rs.getString("USERNAME"))
                            .count(rs.getInt("COUNT"))
                            .year(rs.getInt("YEAR"))
                            .build());
        }
        // Fallback for date types not tested above and relative minDiff from 1442 to 44641: day
        // buckets with their month.
        return jdbcTemplateNamed.query(query, (rs, rowNum) ->
                BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("COUNT"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .day(rs.getShort("DAY"))
                        .build());
    }

    /**
     * Every branch nests the same pieces: ranking query, grouping fragment, DATEPART columns,
     * OUTER_SELECT, INNER_SELECT, caller where clause, GROUP_BY with matching DATEPART groupings,
     * value filters, closing parentheses and ORDER BY. The value filters become a WHERE on derived
     * table D, where the SUMOFTOTAL columns exist, so they remove rows before ROW_NUMBER ranks
     * them.
     */
    private String reportBarChartBuilder(final CallListReportRequest request, final int typeOfOrder) {
        // Its text follows the last join of INNER_SELECT with no separator added.
        final SentFavouriteReportWhereClauses whereClause = SentFavouriteReportFilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();
        final long minDiff;
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        minDiff = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType()) ? dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1 : 0;
        // Ranking partitions by HOUR alone, so the top five are chosen per hour value across all
        // days and months in the range.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            // For status grouping the bucket columns are listed ahead of SELECT_STATUS; site
            // grouping gets them through its *.
            query.append(SELECT)
                    .append(" ,MONTH, DAY, HOUR FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY HOUR ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# FROM (SELECT ")
                    .append((typeOfOrder == 1) ? " HOUR, DAY, MONTH, " : " ")
                    .append((typeOfOrder == 0) ? SELECT_SITE : SELECT_STATUS)
                    .append(HOUR)
                    .append(DAY)
                    .append(MONTH)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(whereClause.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME), DATEPART(hh, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));
            // Site grouping is already one row per site and bucket, so it only closes E; status
            // grouping must regroup the per-site rows by status and bucket and needs the extra F
            // level for the outer FROM.
            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH, DAY, HOUR )E )F ");
            }
            query.append(ORDER_BY)
                    .append(", MONTH ASC, DAY ASC, HOUR ASC");
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {

            // Ranking partitions by DAYOFWEEK, so the top five are chosen separately for each
            // weekday value.
            query.append(SELECT).append(" ,MONTH, DAY, DAYOFWEEK FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# FROM(SELECT ")
                    .append((typeOfOrder == 1) ? " DAYOFWEEK, DAY, MONTH, " : " ")
                    .append((typeOfOrder == 0) ? SELECT_SITE : SELECT_STATUS)
                    .append(DAY_OF_WEEK)
                    .append(DAY)
                    .append(MONTH)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(whereClause.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME), DATEPART(dw, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));

            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK )E )F ");
            }

            query.append(ORDER_BY).append(", MONTH ASC, DAY ASC, DAYOFWEEK ASC");
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff >44641)) {
            // Month buckets: DAY and HOUR are neither selected nor grouped, so the matching mapper
            // reads MONTH only.
            query.append(SELECT).append(" ,MONTH FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# FROM( SELECT ")
                    .append((typeOfOrder == 1) ? " MONTH, " : " ")
                    .append((typeOfOrder == 0) ? SELECT_SITE : SELECT_STATUS)
                    .append(MONTH)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(whereClause.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));
            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH)E )F ");
            }
            query.append(ORDER_BY).append(", MONTH ASC");

        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Year only: no DATEPART columns are added and the year grouping of GROUP_BY is closed
            // with just the C and D parentheses.
            query.append(SELECT).append(" FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# FROM (SELECT ")
                    .append((typeOfOrder == 0) ? SELECT_SITE : SELECT_STATUS)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(whereClause.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(")C)D ")
                    .append(addFilterValues(request));

            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR)E )F ");
            }
            query.append(ORDER_BY);
        } else {

            // Default day buckets, ranked per DAY value across all months in the range.
            query.append(SELECT).append(" ,MONTH, DAY FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY DAY ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# FROM (SELECT  ")
                    .append(typeOfOrder == 1 ? " DAY, MONTH, " : " ")
                    .append((typeOfOrder == 0) ? SELECT_SITE : SELECT_STATUS)
                    .append(DAY).append(MONTH).append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(whereClause.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));

            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH, DAY)E )F ");
            }

            query.append(ORDER_BY).
                    append(", MONTH ASC, DAY ASC ");
        }

        // :typeOfOrder is replaced as text rather than bound, because the query runs without
        // parameters; it becomes SITENAME for site grouping or EMAILSTATUS, SITENAME otherwise, in
        // PARTITION BY, GROUP BY and the selected columns alike.
        return query.toString().replace(":typeOfOrder", ((typeOfOrder == 0) ? "SITENAME" : " EMAILSTATUS, SITENAME "));
    }

    /**
     * Builds a WHERE over the SUMOFTOTAL columns from the request's value filters, joined with
     * AND, and returns an empty builder when the list is null or empty.
     */
    private StringBuilder addFilterValues(final CallListReportRequest sentCallListReportRequest) {
        // Order matters: a filter id n picks entry n-1, so 1 is SUMOFTOTALPENDING and 8
        // SUMOFTOTALCOUNT; an id outside 1 to 8 throws IndexOutOfBoundsException.
        final List<String> columnList = new ArrayList<>();
        columnList.add("SUMOFTOTALPENDING");
        columnList.add("SUMOFTOTALSENDING");
        columnList.add("SUMOFTOTALTRYAGAINLATER");
        columnList.add("SUMOFTOTALSUCCESSFUL");
        columnList.add("SUMOFTOTALNODATA");
        columnList.add("SUMOFTOTALFILETOOBIG");
        columnList.add("SUMOFTOTALERROR");
        columnList.add("SUMOFTOTALCOUNT");
        final StringBuilder result = new StringBuilder();
        // Passed unchanged to ReportUtility.setValueFilters along with each bound.
        final String endpoint = "report/favourite/sent/list/xxx";
        if (sentCallListReportRequest.getValueFilters() != null && !sentCallListReportRequest.getValueFilters().isEmpty()) {
            result.append(" WHERE ");
            for (int i = 0; i < sentCallListReportRequest.getValueFilters().size(); i++) {
                // A non-blank max gives an inclusive BETWEEN range over the converted min and max;
                // otherwise the column must differ from the converted min. Example: id 8 with a
                // max yields SUMOFTOTALCOUNT BETWEEN followed by both converted bounds.
                if (!StringUtils.isBlank(sentCallListReportRequest.getValueFilters().get(i).getMax())) {
                    result.append(" (").append(columnList.get(sentCallListReportRequest.getValueFilters().get(i).getId() - 1)).append(" BETWEEN  ").append(ReportUtility.setValueFilters(sentCallListReportRequest.getValueFilters().get(i).getMin(), endpoint, true)).append(" AND ").append(ReportUtility.setValueFilters(sentCallListReportRequest.getValueFilters().get(i).getMax(), endpoint, true)).append(") ");
                } else {
                    result.append(" (").append(columnList.get(sentCallListReportRequest.getValueFilters().get(i).getId() - 1)).append(" != ").append(ReportUtility.setValueFilters(sentCallListReportRequest.getValueFilters().get(i).getMin(), endpoint, true)).append(") ");
                }
                // AND goes between filters but not after the last one.
                if (sentCallListReportRequest.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            }
            if (sentCallListReportRequest.getUnitMin() != null || sentCallListReportRequest.getUnitMax() != null) {
                // The chart's query has no per-unit count column, so unit bounds add no condition here.
            } else {
                return result;
            }
        }
        if (sentCallListReportRequest.getUnitMin() != null || sentCallListReportRequest.getUnitMax() != null) {
            // The chart's query has no per-unit count column, so unit bounds add no condition here.
        } else {
            return result;
        }
        // Every path returns the same builder, so unit bounds never change the output.
        return result;
    }


    /**
     * Spring supplies both collaborators through this constructor.
     */
    public SentReportSiteListBarRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed, final DateTimeUtility dateTimeUtility) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.dateTimeUtility = dateTimeUtility;
    }
}
