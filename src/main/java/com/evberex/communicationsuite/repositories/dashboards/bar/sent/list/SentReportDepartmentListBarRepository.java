/*
 * Builds and runs a SQL Server query that counts queued emails per department, or per email status
 * within departments, bucketed by year and by a period chosen from the request's date type, and
 * maps the rows to bar chart entities. getBarChart picks the period, asks reportBarChartBuilder
 * for the SQL text and valueFilterParameters for the bound values, then reads the columns that
 * period selects. The SQL is layered from static fragments: a per-email projection, a collapsing
 * and grouping layer, window totals per group, optional value filters, then a ranking that
 * relabels groups below the top five per period as 'other'. The period test is repeated in
 * getBarChart and reportBarChartBuilder, and the filter placeholders in the SQL must match the
 * parameter names bound for the same list index.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportDepartmentListBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok generates a constructor over the two final fields, so both are injected; no per-request
 * state is kept, each call builds a fresh query string.
 */
@Repository
@RequiredArgsConstructor
public class SentReportDepartmentListBarRepository implements ISentReportDepartmentListBarRepository, LoggerSupport {
    /**
     * Runs the assembled SQL; placeholders such as :valueFilterMin0 are bound from the parameter
     * source, while :typeOfOrder is replaced as text before the query gets here.
     */
    private final NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Supplies the range length that, for relative date types, decides the period.
     */
    private final DateTimeUtility dateTimeUtility;
    /**
     * Outermost projection. ROW# ranks groups within each period by their total count, so groups
     * ranked sixth or lower are labelled 'other'; because ROW# is in the DISTINCT list they stay
     * separate rows, each with its own count.
     */
    private static final StringBuilder SELECT = new StringBuilder("SELECT DISTINCT " +
            "ROW#, CASE " +
            "WHEN ROW# > 5 THEN 'other' " +
            "ELSE USERNAME " +
            "END as USERNAME, COUNT, YEAR ");

    /**
     * Status mode body. The innermost select exposes the email status as text under USERNAME next
     * to DEPARTMENTNAME, the window sums total each department over the whole range so value
     * filters act on departments, and the GROUP BY the branch appends then merges departments per
     * status and period, summing their totals into SUMOFTOTALCOUNT for the ranking.
     */
    private static final StringBuilder SELECT_STATUS = new StringBuilder("  USERNAME, YEAR, SUM(COUNT) AS COUNT,  SUM(SUMOFTOTALCOUNT) AS SUMOFTOTALCOUNT  " +
            "FROM( SELECT *, SUM(COUNT) OVER ( PARTITION BY DEPARTMENTNAME)         AS SUMOFTOTALCOUNT, " +
            "SUM(PENDING) OVER ( PARTITION BY DEPARTMENTNAME)       AS SUMOFTOTALPENDING, " +
            "SUM(SENDING) OVER ( PARTITION BY DEPARTMENTNAME)       AS SUMOFTOTALSENDING, " +
            "SUM(TRYAGAINLATER) OVER ( PARTITION BY DEPARTMENTNAME) AS SUMOFTOTALTRYAGAINLATER, " +
            "SUM(NODATA) OVER ( PARTITION BY DEPARTMENTNAME)        AS SUMOFTOTALNODATA, " +
            "SUM(FILETOOBIG) OVER ( PARTITION BY DEPARTMENTNAME)    AS SUMOFTOTALFILETOOBIG, " +
            "SUM(SUCCESSFUL) OVER ( PARTITION BY DEPARTMENTNAME)    AS SUMOFTOTALSUCCESSFUL, " +
            "SUM(ERROR) OVER ( PARTITION BY DEPARTMENTNAME)         AS SUMOFTOTALERROR " +
            "FROM( SELECT CAST(EMAILSTATUS as varchar(10)) AS USERNAME, DEPARTMENTNAME, ");
    /**
     * Department mode body: the department name is exposed as USERNAME and each SUMOFTOTAL column
     * totals that department over every period in the range. Example: 3 emails in March and 4 in
     * April give SUMOFTOTALCOUNT 7 on both month rows, so filters and ranking treat the department
     * as a whole.
     */
    private static final StringBuilder SELECT_DEPARTMENT = new StringBuilder(" *, SUM(COUNT) OVER ( PARTITION BY USERNAME)         AS SUMOFTOTALCOUNT, " +
            "SUM(PENDING) OVER ( PARTITION BY USERNAME)       AS SUMOFTOTALPENDING, " +
            "SUM(SENDING) OVER ( PARTITION BY USERNAME)       AS SUMOFTOTALSENDING, " +
            "SUM(TRYAGAINLATER) OVER ( PARTITION BY USERNAME) AS SUMOFTOTALTRYAGAINLATER, " +
            "SUM(NODATA) OVER ( PARTITION BY USERNAME)        AS SUMOFTOTALNODATA, " +
            "SUM(FILETOOBIG) OVER ( PARTITION BY USERNAME)    AS SUMOFTOTALFILETOOBIG, " +
            "SUM(SUCCESSFUL) OVER ( PARTITION BY USERNAME)    AS SUMOFTOTALSUCCESSFUL, " +
            "SUM(ERROR) OVER ( PARTITION BY USERNAME)         AS SUMOFTOTALERROR " +
            "FROM( SELECT DEPARTMENTNAME AS USERNAME,");
    /**
     * One row per queued email with TOTAL 1 and at most one status flag set: null is pending, 1
     * sending, 2 try again later, 3 successful, 4 no data, 5 file too big, and 6, 7, 8 or -1
     * error, which EMAILSTATUS also folds into 6. Emails without a scheduled report take a
     * checksum of their subject as id, so equal subjects share one. CROSS APPLY drops any email
     * whose user has no row with Status 1.
     */
    private static final StringBuilder INNER_SELECT = new StringBuilder(" FROM" +
            "( SELECT " +
            "CASE " +
            "WHEN eq.SCHEDULEDREPORTID IS  NULL THEN BINARY_CHECKSUM(eq.SUBJECT) " +
            "ELSE eq.SCHEDULEDREPORTID " +
            "END SCHEDULEDREPORTID, " +
            "CASE " +
            "WHEN eq.STATUS IS NULL THEN 0 " +
            "WHEN (eq.STATUS = 6 OR eq.STATUS = 7 OR eq.STATUS = 8 OR eq.STATUS = -1) THEN 6 " +
            "ELSE eq.STATUS " +
            "END EMAILSTATUS, " +
            "eq.SUBJECT NAME," +
            "CASE " +
            "WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS " +
            "ELSE sr.DESCRIPTION " +
            "END DESCRIPTION, " +
            "CASE " +
            "WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 " +
            "ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) " +
            "END AS FAVCOUNT, " +
            "CASE " +
            "WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 " +
            "ELSE sr.SCHEDULETYPE " +
            "END SCHEDULETYPE, " +
            "CASE " +
            "WHEN eq.REPORTEXPORTID IS NOT NULL THEN " +
            "CASE " +
            "WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 " +
            "WHEN eq.TYPE = 6 THEN 11 " +
            "WHEN eq.TYPE = 3 THEN 12 " +
            "ELSE 10 " +
            "END ELSE eq.TYPE END REPORTTYPE, eq.QUEUTIME, 1 AS TOTAL, USERID, COMPANYID, SITEID, DEPARTMENTID, USERTYPE, USERNAME, EMPLOYEERECORDNUMBER, DEFAULTBOSSID, A.TITLE,  " +

            "CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 " +
            "END                           PENDING, " +
            "CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 " +
            "END                               SENDING, " +
            "CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 " +
            "END                               TRYAGAINLATER, " +
            "CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 " +
            "END                               SUCCESSFUL, " +
            "CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 " +
            "END                               NODATA, " +
            "CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 " +
            "END                               FILETOOBIG, " +
            "CASE WHEN (eq.STATUS = 6 OR eq.STATUS = 7 OR eq.STATUS = 8 OR eq.STATUS = -1) THEN 1 ELSE 0 " +
            "END ERROR " +
            "FROM EmailQueue eq " +
            "LEFT JOIN EngineRunTime ert " +
            "ON eq.EngineID = ert.ID " +
            "LEFT JOIN ScheduledReport sr " +
            "ON eq.SCHEDULEDREPORTID = sr.ID " +
            "CROSS APPLY " +
            "(SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERTYPE, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID " +
            " FROM " +
            "(SELECT DEFAULTSITEID AS SITEID, DEFAULTDEPARTMENTID AS DEPARTMENTID, PROFILEID AS PROFILEID, USERTYPE AS USERTYPE, USERNAME AS USERNAME,EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
            "TITLE AS TITLE, DEFAULTBOSSID AS DEFAULTBOSSID  FROM USERS u " +
            "WITH (NOLOCK) " +
            "WHERE USERID = eq.USERID AND " +
            "[Status] = 1) tbl " +
            "LEFT JOIN Sites " +
            "ON tbl.SITEID = Sites.SITEID) A) sentReports " +
            "LEFT JOIN Users C " +
            "ON sentReports.USERID = C.USERID " +
            "LEFT JOIN Department D " +
            "ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
            "LEFT JOIN Sites S " +
            "ON sentReports.SITEID = S.SITEID " +
            "LEFT JOIN Company Co " +
            "ON sentReports.COMPANYID = Co.COMPANYID");

    /**
     * Closes derived table B and groups by the group column or columns that :typeOfOrder expands
     * to, plus year; each branch appends the DATEPART expressions of its period so the grouping
     * matches the period columns it selects.
     */
    private static final StringBuilder GROUP_BY = new StringBuilder(" )B GROUP BY :typeOfOrder, " +
            "DATEPART(yy, QUEUTIME) ");

    /**
     * Follows the period columns: year, summed flags and COUNT per group and period. The table
     * beneath uses DISTINCT over window sums partitioned by queue time, report id and group, so
     * emails sharing all three collapse first; two such emails become one row with TOTAL 2, and
     * COUNT still reaches 2.
     */
    private static final StringBuilder OUTER_SELECT = new StringBuilder(" " +
            "DATEPART(yy, QUEUTIME) AS YEAR,   " +
            "SUM(PENDING)           AS PENDING, " +
            "SUM(SENDING)           AS SENDING, " +
            "SUM(TRYAGAINLATER)     AS TRYAGAINLATER, " +
            "SUM(SUCCESSFUL)        AS SUCCESSFUL, " +
            "SUM(NODATA)            AS NODATA, " +
            "SUM(FILETOOBIG)        AS FILETOOBIG, " +
            "SUM(ERROR)             AS ERROR, " +
            "SUM(TOTAL) AS COUNT FROM( SELECT DISTINCT SCHEDULEDREPORTID, QUEUTIME,  " +
            "SUM(PENDING) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS PENDING, " +
            "SUM(SENDING) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS SENDING, " +
            "SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS TRYAGAINLATER, " +
            "SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS SUCCESSFUL, " +
            "SUM(NODATA) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS NODATA, " +
            "SUM(FILETOOBIG) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS FILETOOBIG, " +
            "SUM(ERROR) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS ERROR, " +
            "SUM(TOTAL) OVER ( PARTITION BY QUEUTIME, sentReports.SCHEDULEDREPORTID, :typeOfOrder) AS TOTAL, " +
            ":typeOfOrder");

    /**
     * Sorts by year, then largest count first; each branch appends its period columns as the last
     * keys.
     */
    private static final StringBuilder ORDER_BY = new StringBuilder(" ORDER BY YEAR ASC, COUNT DESC, USERNAME ");

    /**
     * Each period fragment ends in a comma because OUTER_SELECT follows it starting with YEAR.
     */
    private static final StringBuilder MONTH = new StringBuilder(" DATEPART(mm, QUEUTIME) AS MONTH, ");
    private static final StringBuilder DAY = new StringBuilder(" DATEPART(dd, QUEUTIME) AS DAY, ");
    private static final StringBuilder HOUR = new StringBuilder(" DATEPART(hh, QUEUTIME) AS HOUR, ");
    /**
     * DATEPART dw depends on the server's first-day-of-week setting; getBarChart remaps the number
     * it returns.
     */
    private static final StringBuilder DAY_OF_WEEK = new StringBuilder(" DATEPART(dw, QUEUTIME) AS DAYOFWEEK, ");

    /**
     * Returns one entity per row, in query order. Date types 1 or 2 give hours, 3 or 4 weekdays, 7
     * months, 8 years, anything else days; a relative date type is instead placed by range length.
     * Each branch reads exactly the columns its query selects, so these conditions must stay
     * identical to reportBarChartBuilder.
     */
    @Override
    public List<BarChartReportEntity> getBarChart(CallListReportRequest request, int typeOfOrder) {
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        // The +1 shifts each threshold below by one: a difference of 1440 becomes 1441 and still
        // selects hours; 1442 to 44641 fall to days, 44642 to 525601 to months, larger values to
        // years, since the month test runs before the year test.
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        String query = reportBarChartBuilder(request, typeOfOrder);
        MapSqlParameterSource parameters = valueFilterParameters(request);
        // Logs the full SQL text, without parameter values, at debug level.
        getLogger().debug("QUERYOFBAR :: " + query);
        // Hourly: reads MONTH, DAY and HOUR alongside group, count and year.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            return jdbcTemplateNamed.query(query, parameters, (rs,rowNum)-> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME")).count(rs.getInt("COUNT")).year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH")).day(rs.getShort("DAY")).hour(rs.getShort("HOUR"))
                    .build());
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // DATEPART dw is remapped so 1 becomes 7 and every other value drops by one, so 2
            // becomes 1 and 7 becomes 6.
            return jdbcTemplateNamed.query(query, parameters, (rs,rowNum)-> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME")).count(rs.getInt("COUNT")).year(rs.getInt("YEAR"))
                    .dayOfWeek((short) (rs.getShort("DAYOFWEEK") == 1 ? 7 : rs.getShort("DAYOFWEEK") - 1))
                    .build());
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641) ) {
            // Monthly: a relative range needs more than 44641 and at most 525601 here.
            return jdbcTemplateNamed.query(query, parameters, (rs,rowNum)-> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME")).count(rs.getInt("COUNT")).year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH"))
                    .build());
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly: the query has no period columns, so only group, count and year are read.
            return jdbcTemplateNamed.query(query, parameters, (rs, rowNum) -> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME")).count(rs.getInt("COUNT")).year(rs.getInt("YEAR"))
                    .build());
        } else {
            // Daily: covers relative ranges from 1442 to 44641 and any date type not named above.
            return jdbcTemplateNamed.query(query, parameters, (rs,rowNum)-> BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME")).count(rs.getInt("COUNT")).year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH")).day(rs.getShort("DAY"))
                    .build());
        }
    }
    /**
     * Binds valueFilterMin plus the filter's list index for every filter, and the matching max
     * name only when max is not blank, mirroring the names addFilterValues writes. Values go
     * through ReportUtility.setValueFilters with a fixed endpoint label; a null filter list yields
     * an empty source.
     */
    private MapSqlParameterSource valueFilterParameters(CallListReportRequest request) {
        String endpoint = "report/favourite/sent/list/xxx";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                parameters.addValue("valueFilterMin" + i,
                        ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), endpoint, true));
                // A blank max makes addFilterValues write a != test that uses only the min, so no
                // max is bound.
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                    parameters.addValue("valueFilterMax" + i,
                            ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), endpoint, true));
                }
            }
        }
        return parameters;
    }
    /**
     * Each branch nests the same layers: SELECT, a ranking partitioned by its period, the mode
     * body, period columns, OUTER_SELECT, INNER_SELECT, the sent email clause, GROUP_BY with
     * matching DATEPARTs, the filter WHERE, then closing parentheses and ORDER BY. typeOfOrder 0
     * takes department mode and 1 status mode.
     */
    private String reportBarChartBuilder( CallListReportRequest request, int typeOfOrder ){
        // The sent email clause is pasted as raw text right after the joins, so it must read as
        // valid SQL there.
        SentFavouriteReportWhereClauses clauses = SentFavouriteReportFilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // Hourly branch; ROW# restarts for each HOUR value.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            query.append(SELECT)
                    .append(" ,MONTH, DAY, HOUR FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY HOUR ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# " +
                            "FROM (SELECT ")
                    .append(typeOfOrder == 1 ? " HOUR, DAY, MONTH, " : " ")
                    .append(typeOfOrder == 0 ? SELECT_DEPARTMENT : SELECT_STATUS)
                    .append(HOUR)
                    .append(DAY)
                    .append(MONTH)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(clauses.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME), DATEPART(hh, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));
            // Department rows from D are already one per group and period, so E closes directly;
            // status rows are still split by department and are regrouped by status and period
            // first.
            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH, DAY, HOUR )E )F ");
            }
            query.append(ORDER_BY)
                    .append(", MONTH ASC, DAY ASC, HOUR ASC");
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday branch; it also selects MONTH and DAY, and the ranking restarts for each
            // DAYOFWEEK value.
            query.append(SELECT)
                    .append(" ,MONTH, DAY, DAYOFWEEK FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# " +
                            "FROM(SELECT ")
                    .append(typeOfOrder == 1 ? " DAYOFWEEK, DAY, MONTH, " : " ")
                    .append(typeOfOrder == 0 ? SELECT_DEPARTMENT : SELECT_STATUS)
                    .append(DAY_OF_WEEK)
                    .append(DAY)
                    .append(MONTH)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(clauses.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME), DATEPART(dw, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));
            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK )E )F ");
            }
            query.append(ORDER_BY)
                    .append(", MONTH ASC, DAY ASC, DAYOFWEEK ASC");
        } else if ((request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641))) {
            // Monthly branch; ranking restarts for each MONTH value.
            query.append(SELECT)
                    .append(" ,MONTH FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# " +
                            "FROM( SELECT ")
                    .append(typeOfOrder == 1 ? " MONTH, " : " ")
                    .append(typeOfOrder == 0 ? SELECT_DEPARTMENT : SELECT_STATUS)
                    .append(MONTH)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(clauses.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));
            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH)E )F ");
            }
            query.append(ORDER_BY)
                    .append(", MONTH ASC");
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600) ) {
            // Yearly branch: no period columns, so the ranking partitions by YEAR and GROUP_BY
            // gets no extra DATEPART.
            query.append(SELECT)
                    .append(" FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# " +
                            "FROM( SELECT ")
                    .append(typeOfOrder == 0 ? SELECT_DEPARTMENT : SELECT_STATUS)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(clauses.getSentEmailClause().toString())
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
            // Daily branch; ranking restarts for each DAY value.
            query.append(SELECT)
                    .append(" ,MONTH, DAY FROM (")
                    .append(" SELECT *, ROW_NUMBER() OVER (PARTITION BY DAY ORDER BY SUMOFTOTALCOUNT DESC, USERNAME DESC) AS ROW# " +
                            "FROM (SELECT  ")
                    .append(typeOfOrder == 1 ? " DAY, MONTH, " : " ")
                    .append(typeOfOrder == 0 ? SELECT_DEPARTMENT : SELECT_STATUS)
                    .append(DAY)
                    .append(MONTH)
                    .append(OUTER_SELECT)
                    .append(INNER_SELECT)
                    .append(clauses.getSentEmailClause().toString())
                    .append(GROUP_BY)
                    .append(", DATEPART(mm, QUEUTIME), DATEPART(dd, QUEUTIME) )C)D ")
                    .append(addFilterValues(request));
            if (typeOfOrder == 0) {
                query.append(" )E");
            } else {
                query.append(" GROUP BY USERNAME, YEAR, MONTH, DAY)E )F ");
            }
            query.append(ORDER_BY)
                    .append(", MONTH ASC, DAY ASC ");
        }
        // :typeOfOrder is replaced as text, not bound. In status mode GROUP BY :typeOfOrder,
        // DATEPART(yy, QUEUTIME) becomes GROUP BY EMAILSTATUS, DEPARTMENTNAME , DATEPART(yy,
        // QUEUTIME), and the window partitions gain both columns.
        return query.toString().replace(":typeOfOrder", typeOfOrder == 0 ? "DEPARTMENTNAME" : " EMAILSTATUS, DEPARTMENTNAME ");
    }
    /**
     * Builds a WHERE over the SUMOFTOTAL columns of table D, so filtering happens before ranking;
     * a filter id picks the column at id minus 1, so ids must lie in 1 to 8 and be non-null.
     */
    private StringBuilder addFilterValues(CallListReportRequest request){
        List<String> columnList = new ArrayList<>();
        columnList.add("SUMOFTOTALPENDING");        //1
        columnList.add("SUMOFTOTALSENDING");        //2
        columnList.add("SUMOFTOTALTRYAGAINLATER");  //3
        columnList.add("SUMOFTOTALSUCCESSFUL");     //4
        columnList.add("SUMOFTOTALNODATA");         //5
        columnList.add("SUMOFTOTALFILETOOBIG");     //6
        columnList.add("SUMOFTOTALERROR");          //7
        columnList.add("SUMOFTOTALCOUNT");          //8
        StringBuilder result = new StringBuilder();
        // A null or empty filter list leaves the builder empty, so the query gets no WHERE.
        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Example: id 8 with min 10 and max 50 at index 0 writes (SUMOFTOTALCOUNT BETWEEN
                // :valueFilterMin0 AND :valueFilterMax0).
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                    result.append(" (")
                            .append(columnList.get(request.getValueFilters().get(i).getId().intValue() - 1))
                            .append(" BETWEEN  ")
                            .append(":valueFilterMin").append(i)
                            .append(" AND ")
                            .append(":valueFilterMax").append(i)
                            .append(") ");
                }else{
                    // Without a max, the column is compared with != against the min alone.
                    result.append(" (")
                            .append(columnList.get(request.getValueFilters().get(i).getId().intValue() - 1))
                            .append(" != ")
                            .append(":valueFilterMin").append(i)
                            .append(") ");
                }
                // AND joins conditions, with none after the last, so two filters give (cond0) AND
                // (cond1).
                if (request.getValueFilters().size() - 1 > i) {
                    result.append(" AND ");
                }
            }
            if (request.getUnitMin() == null && request.getUnitMax() == null){
                return result;
            }
            // The chart's query has no per-unit count column, so unit bounds add no condition here.
        }
        if (request.getUnitMin() == null && request.getUnitMax() == null){
            return result;
        }
        // The chart's query has no per-unit count column, so unit bounds add no condition here.
        return result;
    }
}
