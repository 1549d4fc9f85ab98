/*
 * Builds and runs SQL Server T-SQL queries that count call legs per department, for a bar chart
 * over time periods and for a pie chart of leg types. getBarChart asks
 * reportBuilderBarChartDepartment for the query text, binds the request's start and end dates as
 * :dateStart and :dateEnd, and maps each row to a BarChartReportEntity using only the period
 * columns the chosen granularity selects. The builder stacks a CTE R that unions incoming,
 * outgoing and both ends of internal calls, then a CTE R2 that keeps the top departments by name
 * and folds the rest into 'other', then a final per-period sum. getStatusPieChart reuses R to
 * total each leg type, and both paths call applyFilterBar for the optional cause-code exclusion.
 * The same date-type and span tests appear in getBarChart, the builder and applyFilterBar, and
 * they must stay in step, or a mapper asks for a column the query never selected.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IDepartmentCauseCodeBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean in the default singleton scope, so one instance, and with
 * it one set of the StringBuilder fragment fields below, serves every request.
 */
@Repository
public class DepartmentCauseCodeBarRepository implements IDepartmentCauseCodeBarRepository, LoggerSupport {
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Joins the four per-leg selects inside CTE R. Plain UNION drops rows that are equal in every
     * column. An internal call whose starter and end department are the same therefore yields one
     * row rather than two. Rows of different leg types never merge, because their three flag
     * columns differ.
     */
    private final StringBuilder union = new StringBuilder(" UNION ");
    private final StringBuilder declareStart = new StringBuilder("DECLARE @STARTDATE DATETIME = CAST (");
    /**
     * Second variable of the same DECLARE statement. Its leading comma continues the declaration
     * list opened by declareStart, so this fragment is only valid right after declareStart,
     * :dateStart and asDateTime.
     */
    private final StringBuilder declareEnd = new StringBuilder(", @ENDDATE DATETIME = CAST(");
    /**
     * Closes each CAST; the trailing space keeps the next fragment from running into the keyword.
     */
    private final StringBuilder asDateTime = new StringBuilder(" AS datetime) ");
    private final StringBuilder companyCountLimit = new StringBuilder(", @limit int = ");
    private final StringBuilder selectDepartmentBar = new StringBuilder(" SELECT CASE WHEN DEPARTMENTNAME IN ( " +
            "SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME,  " +
            " INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT COUNT, ");
    /**
     * Period column names that R exposes through DATEPART aliases. The builder splices them into
     * R2's select list, joined by commas, in the order year, month, day, then hour or weekday.
     * This order keeps R2's columns equal to the partition keys of the inner query F.
     * applyFilterBar only uses these fields to fill a variable it never reads.
     */
    private final StringBuilder datepartYear = new StringBuilder(" YEAR ");
    private final StringBuilder datepartMonth = new StringBuilder(" MONTH ");
    private final StringBuilder datepartDay = new StringBuilder(" DAY ");
    /**
     * Names the DATEPART(dw) column of R. It is passed through unchanged in SQL, and getBarChart
     * remaps its value when it reads the row.
     */
    private final StringBuilder datepartDayofWeek = new StringBuilder(" DAYOFWEEK ");
    private final StringBuilder datepartHour = new StringBuilder(" HOUR ");
    /**
     * First branch of R: one row per incoming call, with INCOMINGLEGCOUNT 1, the other two flags
     * 0, and the year, month, day, weekday and hour of STARTDATETIME. The department comes from a
     * left join, so a call with no matching department keeps a NULL name. The text ends after the
     * joins, so the incoming clause from CallReportWhereClauses can be appended directly.
     */
    private final StringBuilder innerSelectForIncomingDepartment = new StringBuilder(" SELECT ID," +
            "ic.CAUSECODE, dp.DEPARTMENTNAME, "
            + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
            "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
            "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
            "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Outgoing branch of R. It has the same columns as the incoming select, with OUTGOINGLEGCOUNT
     * as the flag. UNION pairs columns by position, so every select must keep the order ID,
     * CAUSECODE, DEPARTMENTNAME, outgoing, incoming, internal, then the period parts.
     */
    private final StringBuilder innerSelectForOutgoingDepartment = new StringBuilder(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
            " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
            "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
            "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
            "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
            "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ");
    /**
     * Internal calls credited to the department in STARTERDEPTID. Together with the next field,
     * each internal call counts once for the starting side and once for the ending side. For
     * example, a call from department A to department B adds one internal leg to A and one to B.
     */
    private final StringBuilder innerSelectForStarterInternalDepartment = new StringBuilder("SELECT ID," +
            " ints.CAUSECODE, dp.DEPARTMENTNAME,"
            + " 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
            "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
            "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls ints LEFT JOIN Department dp " +
            "ON ints.STARTERDEPTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = " +
            "ccd.CAUSECODE ");
    /**
     * The same internal calls credited to ENDDEPTID. These rows differ from the starter rows only
     * in DEPARTMENTNAME. That is why the UNION merge happens exactly when both ends share one
     * department.
     */
    private final StringBuilder innerSelectForEndInternalDepartment = new StringBuilder("SELECT ID," +
            " inte.CAUSECODE, dp.DEPARTMENTNAME,"
            + " 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
            "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
            "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls inte LEFT JOIN Department dp " +
            "ON inte.ENDDEPTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = " +
            "ccd.CAUSECODE ");
    /**
     * Supplies minDfiff. For relative date types, its result plus one decides the chart
     * granularity in all three methods.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<BarChartReportEntity> getBarChart(final CallListReportRequest request, User user, String endpoint) {
        // Binds the two date values and builds the query through reportBuilderBarChartDepartment.
        // It then picks a row mapper with the same chain of tests the builder used, so each mapper
        // reads only the period columns the query selected. The chain is checked in the order
        // hour, weekday, month, year, with day as the fallback. All five branches read USERNAME
        // and COUNT the same way and differ only in the period fields they fill.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("dateStart", request.getDateStart());
        params.addValue("dateEnd", request.getDateEnd());
        // True when the date type is in RELATIVE_DATE_TYPES. Only then does the span matter; fixed
        // types such as 3 or 7 pick their granularity from the type number alone.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for non-relative types. Every span test below is guarded by isRelativeType, so
        // this 0 can never select the hour view on its own.
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // Adds one to the minDfiff result before the thresholds are tested. A result of 1440
            // gives 1441 and passes the hour test (<= 1441); a result of 1441 gives 1442 and falls
            // through to the day view.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // build dynamic query using sb
        StringBuilder query = new StringBuilder("");
        // The query text comes wholly from the builder. For an order column index outside 0 to 9,
        // the builder appends nothing, and an empty string is sent to the template.
        query.append(reportBuilderBarChartDepartment(request, endpoint));
        // append hour filter
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441)) {
            // Hour view, chosen for date types 1 and 2 or a relative minDiff up to 1441. It maps
            // year, month, day and hour; the query selects no weekday here. For example, minDfiff
            // returning 60 gives 61, so the bars are hourly. YEAR and COUNT are read with getInt,
            // and the smaller period values with getShort.
            return jdbcTemplateNamed
                    .query(query.toString(),
                            params,
                            (resultSet, rowNum) -> BarChartReportEntity.builder()
                                    .userName(resultSet.getString("USERNAME"))
                                    .count(resultSet.getInt("COUNT"))
                                    .year(resultSet.getInt("YEAR"))
                                    .month(resultSet.getShort("MONTH"))
                                    .day(resultSet.getShort("DAY"))
                                    .hour(resultSet.getShort("HOUR")).build());
        }// append day of week filter
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday view for date types 3 and 4. The DATEPART(dw) value 1 becomes 7 and every
            // other value drops by one, so 2 becomes 1 and 7 becomes 6. The query rows are per
            // calendar date, each carrying its weekday. Several rows may therefore share the same
            // year, weekday and USERNAME. Month and day are selected but not mapped.
            return jdbcTemplateNamed
                    .query(query.toString(),
                            params,
                            (resultSet, rowNum) -> BarChartReportEntity.builder()
                                    .userName(resultSet.getString("USERNAME"))
                                    .count(resultSet.getInt("COUNT"))
                                    .year(resultSet.getInt("YEAR"))
                                    .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1)).build());
        }
        // append month filter
        else if (request.getDateType() == 7 || (isRelativeType && minDiff > 44641 && minDiff <= 525601)) {
            // Month view for date type 7, or a relative span with minDiff above 44641 and at most
            // 525601. That covers minDfiff results from 44641 through 525600. Results from 1441
            // through 44640 give minDiff 1442 to 44641 and reach the day view instead.
            return jdbcTemplateNamed
                    .query(query.toString(),
                            params,
                            (resultSet, rowNum) -> BarChartReportEntity.builder()
                                    .userName(resultSet.getString("USERNAME"))
                                    .count(resultSet.getInt("COUNT"))
                                    .year(resultSet.getInt("YEAR"))
                                    .month(resultSet.getShort("MONTH")).build());
        }
        // append year filter
        else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Year view for date type 8. minDiff values of 525600 and 525601 also pass this test,
            // but the month test runs first and takes them. For relative types, the year view
            // therefore starts at minDiff 525602. Only YEAR is mapped.
            return jdbcTemplateNamed
                    .query(query.toString(),
                            params,
                            (resultSet, rowNum) -> BarChartReportEntity.builder()
                                    .userName(resultSet.getString("USERNAME"))
                                    .count(resultSet.getInt("COUNT"))
                                    .year(resultSet.getInt("YEAR")).build());
        }
        // append day filter
        else {
            // Day view, the fallback: any date type not listed above, and relative spans with
            // minDiff from 1442 to 44641. It maps year, month and day.
            return jdbcTemplateNamed
                    .query(query.toString(),
                            params,
                            (resultSet, rowNum) -> BarChartReportEntity.builder()
                                    .userName(resultSet.getString("USERNAME"))
                                    .count(resultSet.getInt("COUNT"))
                                    .year(resultSet.getInt("YEAR"))
                                    .month(resultSet.getShort("MONTH"))
                                    .day(resultSet.getShort("DAY")).build());
        }
    }

    /**
     * Builder dynamic query for bar chart department
     *
     * @param request object
     * @return query
     */
    private StringBuilder reportBuilderBarChartDepartment(final CallListReportRequest request, String endpoint) {
        // Builds the whole T-SQL text for one request. First it picks a granularity with the same
        // tests as getBarChart. Then it picks R2's count column from the order column index: 1 or
        // 2 incoming totals, 3 or 4 outgoing, 5 or 6 internal, 7, 8, 0 or 9 the sum of all three.
        // Every branch follows one skeleton of DECLARE prefix, CTE R, CTE R2 and a final windowed
        // sum; only the count column and the period keys change. The four clause strings are each
        // appended right after their own leg select.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // Uses the same formula as getBarChart, so both methods see the same minDiff and agree
            // on which period columns exist.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // build dynamic query using sb
        StringBuilder query = new StringBuilder("");
        // append hour filter
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441)) {
            // Indexes 0 and 9 go to the else branch, and 1 through 8 pick a column pair. Any other
            // value matches no inner branch and leaves query empty.
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9) {
                // The TOP (@limit) ranking in every branch counts all rows of R, not only the legs
                // shown as COUNT. A department with many internal calls can therefore keep its
                // name while showing a small incoming count.
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    // Hour view, incoming totals. In F, window SUMs give each department and clock
                    // hour its three leg totals, and DISTINCT keeps one row per department and
                    // hour. The GROUP BY over all of F's columns leaves those rows as they are. R2
                    // takes INCOMINGTOTALLEGCOUNT as COUNT, and the last select sums rows that now
                    // share a label. As a result, all folded departments become one 'other' total
                    // per hour; two small departments with 4 and 6 incoming legs at 09:00 give one
                    // 'other' row of 10.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INCOMINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM  R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, " +
                                    "YEAR, MONTH, DAY, HOUR FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    // Hour view, outgoing totals. The incoming and outgoing selects are written
                    // out inline; their text matches innerSelectForIncomingDepartment and
                    // innerSelectForOutgoingDepartment, so a change to either field has to be
                    // repeated here. COUNT is OUTGOINGTOTALLEGCOUNT per department and hour.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(" SELECT ID," +
                                    "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                    + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                    "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                    " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                    "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                    "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" OUTGOINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM  R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, " +
                                    "YEAR, MONTH, DAY, HOUR FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    // Hour view, internal totals. Because both ends are credited, 5 calls between
                    // ranked departments A and B show 5 for A and 5 for B. The bars of that hour
                    // then add up to 10, twice the number of calls. Calls inside one department
                    // count once, because UNION merged their two rows.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INTERNALTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM  R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, " +
                                    "YEAR, MONTH, DAY, HOUR FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                    // Hour view with the combined count from selectDepartmentBar, so each bar is
                    // incoming plus outgoing plus internal legs for its label and hour. The ORDER
                    // BY sorts by year, month, day and hour, then by larger COUNT first, and
                    // getBarChart maps rows in that order.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(selectDepartmentBar)
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM  R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, " +
                                    "YEAR, MONTH, DAY, HOUR FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
                }
            } else {
                // Order index 0 or 9 in the hour view. Apart from spacing, this builds the same
                // query as the 7 or 8 branch. The incoming, outgoing and starter-internal selects
                // are inline copies of the fields, and edits must be kept in step with them.
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(" SELECT ID," +
                                "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ID," +
                                " ints.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls ints LEFT JOIN Department dp " +
                                "ON ints.STARTERDEPTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = " +
                                "ccd.CAUSECODE ")
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalDepartment)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectDepartmentBar)
                        .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartHour)
                        .append(" FROM ( SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR, " +
                                " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INCOMINGTOTALLEGCOUNT, " +
                                "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR ) AS INTERNALTOTALLEGCOUNT, " +
                                "1 AS TOTALCAUSECODE FROM  R ")
                        .append(applyFilterBar(request, endpoint))
                        .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, HOUR )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, HOUR) as COUNT, " +
                                "YEAR, MONTH, DAY, HOUR FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, HOUR, COUNT DESC ");
            }
        }// append day of week filter
        else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // In the weekday view, every branch partitions by YEAR, MONTH, DAY and DAYOFWEEK. The
            // buckets are therefore calendar dates that also carry their weekday, and the ORDER BY
            // walks the calendar rather than grouping by weekday.
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9) {
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    // Weekday view, incoming totals. For example, 12 incoming legs on one date for
                    // a ranked department give one row with COUNT 12 and that date's raw
                    // DATEPART(dw) value, which getBarChart remaps. applyFilterBar is called again
                    // here and recomputes minDiff in the same way.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INCOMINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, " +
                                    "YEAR, MONTH, DAY, DAYOFWEEK FROM  R2 ")

                            .append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    // Weekday view, outgoing totals, again with the inline copies of the incoming
                    // and outgoing selects. Within each date, the ORDER BY puts larger counts
                    // first, which fixes the order of entities in the returned list.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(" SELECT ID," +
                                    "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                    + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                    "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                    " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                    "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                    "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" OUTGOINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))

                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, " +
                                    "YEAR, MONTH, DAY, DAYOFWEEK FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    // Weekday view, internal totals. DAYOFWEEK is fully set by the date, so adding
                    // it to the partition keys never splits a bucket further. It only carries the
                    // weekday through to the result.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INTERNALTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, " +
                                    "YEAR, MONTH, DAY, DAYOFWEEK FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                    // Weekday view, combined count. A ranked department with 2 incoming, 1
                    // outgoing and 3 internal legs on one date yields a row with COUNT 6 for that
                    // date.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(selectDepartmentBar)
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))

                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, " +
                                    "YEAR, MONTH, DAY, DAYOFWEEK FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
                }
            } else {
                // Order index 0 or 9 in the weekday view. It produces the same SQL as the 7 or 8
                // branch, only with inline selects and slightly different spacing.
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(" SELECT ID," +
                                "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ID," +
                                " ints.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls ints LEFT JOIN Department dp " +
                                "ON ints.STARTERDEPTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = " +
                                "ccd.CAUSECODE ")
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalDepartment)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectDepartmentBar)
                        .append(datepartYear + "," + datepartMonth + "," + datepartDay + "," + datepartDayofWeek)
                        .append(" FROM ( SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK, " +
                                " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INCOMINGTOTALLEGCOUNT, " +
                                "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS OUTGOINGTOTALLEGCOUNT, " +
                                " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY, DAYOFWEEK ) AS INTERNALTOTALLEGCOUNT, " +
                                "1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY, DAYOFWEEK )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY, DAYOFWEEK) as COUNT, " +
                                "YEAR, MONTH, DAY, DAYOFWEEK FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, COUNT DESC ");
            }
        }// append month filter
        else if (request.getDateType() == 7 || (isRelativeType && minDiff > 44641 && minDiff <= 525601)) {
            // In the month view, DAY, DAYOFWEEK and HOUR are dropped from every list. R still
            // computes them, but F partitions only by department, year and month, so legs from a
            // whole month add into one row.
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9) {
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    // Month view, incoming totals. Incoming legs of one department on three days
                    // of the same month, say 5, 7 and 8, become one F row with
                    // INCOMINGTOTALLEGCOUNT 20.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INCOMINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, " +
                                    "YEAR, MONTH FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    // Month view, outgoing totals. When value filters are present, the filter
                    // clause sits right after FROM R inside F. Legs of excluded cause codes are
                    // therefore removed before the window sums, and the monthly totals shrink
                    // accordingly.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(" SELECT ID," +
                                    "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                    + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                    "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                    " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                    "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                    "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" OUTGOINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, " +
                                    "YEAR, MONTH FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    // Month view, internal totals. R2's GROUP BY names every column of F, and F is
                    // already distinct on them, so each F row forms its own group and COUNT passes
                    // through unchanged.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INTERNALTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, " +
                                    "YEAR, MONTH FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                    // Month view, combined count. With @limit 2 and three departments of 50, 30
                    // and 10 rows in R, the two larger keep their names. The third is labelled
                    // 'other' and summed with any other folded departments per month.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(selectDepartmentBar)
                            .append(datepartYear + "," + datepartMonth)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))

                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, " +
                                    "YEAR, MONTH FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, COUNT DESC ");
                }
            } else {
                // Order index 0 or 9 in the month view; it builds the same query as the 7 or 8
                // branch. Calls with no department row carry a NULL name in R and always appear
                // under 'other' here.
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(" SELECT ID," +
                                "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ID," +
                                " ints.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls ints LEFT JOIN Department dp " +
                                "ON ints.STARTERDEPTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = " +
                                "ccd.CAUSECODE ")
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalDepartment)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectDepartmentBar)
                        .append(datepartYear + "," + datepartMonth)
                        .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, " +
                                " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH ) AS INCOMINGTOTALLEGCOUNT, " +
                                "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS OUTGOINGTOTALLEGCOUNT, " +
                                " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH ) AS INTERNALTOTALLEGCOUNT, " +
                                "1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                "INTERNALTOTALLEGCOUNT, YEAR, MONTH )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH) as COUNT, " +
                                "YEAR, MONTH FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, COUNT DESC ");
            }
        }// append year filter
        else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // The year view keeps only YEAR in the partition and output lists, so each department
            // label gets one row per calendar year covered by the data.
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9) {
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    // Year view, incoming totals. A range that spans two calendar years gives up
                    // to two rows per label, each summing that year's incoming legs.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INCOMINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, " +
                                    "YEAR FROM  R2 ")
                            .append(" ORDER BY YEAR, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    // Year view, outgoing totals, with the inline incoming and outgoing selects. R
                    // still computes month, day, weekday and hour, but nothing past F reads them.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(" SELECT ID," +
                                    "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                    + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                    "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                    " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                    "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                    "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" OUTGOINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, " +
                                    "YEAR FROM  R2 ")
                            .append(" ORDER BY YEAR, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    // Year view, internal totals. A call inside department A adds 1 to A, while a
                    // call from A to B adds 1 to each. The yearly internal sum across all labels
                    // is therefore at least the number of internal calls.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INTERNALTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, " +
                                    "YEAR FROM  R2 ")
                            .append(" ORDER BY YEAR, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                    // Year view, combined count. With a null row value, @limit is 5. A row value
                    // of 0 makes TOP (0) return no departments, so every department is labelled
                    // 'other'.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(selectDepartmentBar)
                            .append(datepartYear)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))

                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, " +
                                    "YEAR FROM  R2 ")
                            .append(" ORDER BY YEAR, COUNT DESC ");
                }
            } else {
                // Order index 0 or 9 in the year view, matching the 7 or 8 branch apart from
                // spacing and inline selects.
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(" SELECT ID," +
                                "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ID," +
                                " ints.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls ints LEFT JOIN Department dp " +
                                "ON ints.STARTERDEPTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = " +
                                "ccd.CAUSECODE ")
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalDepartment)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectDepartmentBar)
                        .append(datepartYear)
                        .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, " +
                                " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR ) AS INCOMINGTOTALLEGCOUNT, " +
                                "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS OUTGOINGTOTALLEGCOUNT, " +
                                " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR ) AS INTERNALTOTALLEGCOUNT, " +
                                "1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                "INTERNALTOTALLEGCOUNT, YEAR )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) as COUNT, " +
                                "YEAR FROM  R2 ")
                        .append(" ORDER BY YEAR, COUNT DESC ");
            }
        }// append day filter
        else {
            // Day view, reached for every date type and span not taken above. Its partitions and
            // output use YEAR, MONTH and DAY, giving one row per label per calendar date.
            if (request.getOrderColumnIndex() != 0 && request.getOrderColumnIndex() != 9) {
                if (request.getOrderColumnIndex() == 1 || request.getOrderColumnIndex() == 2) {
                    // Day view, incoming totals. For example, a department with 9 incoming legs on
                    // one date and 4 on the next yields two rows, 9 and 4, ordered by date.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INCOMINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, " +
                                    "YEAR, MONTH, DAY FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 3 || request.getOrderColumnIndex() == 4) {
                    // Day view, outgoing totals, again using the inline copies of the incoming and
                    // outgoing selects instead of the fields.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(" SELECT ID," +
                                    "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                    + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                    "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                    " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                    "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                    "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                    "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                    "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" OUTGOINGTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, " +
                                    "YEAR, MONTH, DAY FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 5 || request.getOrderColumnIndex() == 6) {
                    // Day view, internal totals. Both ends of each internal call are counted, and
                    // a same-department call only once.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(" SELECT CASE WHEN DEPARTMENTNAME IN ( SELECT TOP (@limit) DEPARTMENTNAME FROM R GROUP BY DEPARTMENTNAME ORDER BY COUNT(*) DESC) THEN DEPARTMENTNAME ELSE 'other' END as USERNAME, ")
                            .append(" INTERNALTOTALLEGCOUNT COUNT, ")
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))
                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, " +
                                    "YEAR, MONTH, DAY FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
                } else if (request.getOrderColumnIndex() == 7 || request.getOrderColumnIndex() == 8) {
                    // Day view, combined count. Every leg type is added per label and date, and
                    // rows within a date are ordered by larger COUNT first.
                    query.append(declareStart)
                            .append(":dateStart")
                            .append(asDateTime)
                            .append(declareEnd)
                            .append(":dateEnd")
                            .append(asDateTime)
                            .append(companyCountLimit)
                            .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                            .append(";WITH R AS ( ")
                            .append(innerSelectForIncomingDepartment)
                            .append(clauses.getIncoming())
                            .append(union)
                            .append(innerSelectForOutgoingDepartment)
                            .append(clauses.getOutgoing())
                            .append(union)
                            .append(innerSelectForStarterInternalDepartment)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(innerSelectForEndInternalDepartment)
                            .append(clauses.getInternalEnd())
                            .append(" ), R2 AS ( ")
                            .append(selectDepartmentBar)
                            .append(datepartYear + "," + datepartMonth + "," + datepartDay)
                            .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, " +
                                    " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, " +
                                    "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT, " +
                                    " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, " +
                                    "1 AS TOTALCAUSECODE FROM R ")
                            .append(applyFilterBar(request, endpoint))

                            .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                    "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY )")
                            .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, " +
                                    "YEAR, MONTH, DAY FROM  R2 ")
                            .append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
                }
            } else {
                // Order index 0 or 9 in the day view; it has the same SQL as the 7 or 8 branch. In
                // this view, applyFilterBar also lists year, month and day in its subquery.
                query.append(declareStart)
                        .append(":dateStart")
                        .append(asDateTime)
                        .append(declareEnd)
                        .append(":dateEnd")
                        .append(asDateTime)
                        .append(companyCountLimit)
                        .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                        .append(";WITH R AS ( ")
                        .append(" SELECT ID," +
                                "ic.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR FROM Incomingcalls ic LEFT JOIN department dp ON " +
                                "ic.DEPARTMENTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ID, oc.CAUSECODE, dp.DEPARTMENTNAME," +
                                " 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM " +
                                "Outgoingcalls oc LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID  LEFT JOIN " +
                                "Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ID," +
                                " ints.CAUSECODE, dp.DEPARTMENTNAME, "
                                + " 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT, DATEPART(yy, STARTDATETIME) AS YEAR, " +
                                "DATEPART(mm, STARTDATETIME) AS MONTH, DATEPART(dd, STARTDATETIME) AS DAY, DATEPART(dw, STARTDATETIME) " +
                                "AS DAYOFWEEK, DATEPART(hh, STARTDATETIME) AS HOUR  FROM Internalcalls ints LEFT JOIN Department dp " +
                                "ON ints.STARTERDEPTID = dp.DEPARTMENTID LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = " +
                                "ccd.CAUSECODE ")
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(innerSelectForEndInternalDepartment)
                        .append(clauses.getInternalEnd())
                        .append(" ), R2 AS ( ")
                        .append(selectDepartmentBar)
                        .append(datepartYear + "," + datepartMonth + "," + datepartDay)
                        .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, YEAR, MONTH, DAY, " +
                                " SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INCOMINGTOTALLEGCOUNT, " +
                                "SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS OUTGOINGTOTALLEGCOUNT, " +
                                " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, YEAR, MONTH, DAY ) AS INTERNALTOTALLEGCOUNT, " +
                                "1 AS TOTALCAUSECODE FROM R ")
                        .append(applyFilterBar(request, endpoint))
                        .append("  ) F GROUP BY DEPARTMENTNAME, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, " +
                                "INTERNALTOTALLEGCOUNT, YEAR, MONTH, DAY )")
                        .append(" SELECT DISTINCT USERNAME, SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR, MONTH, DAY) as COUNT, " +
                                "YEAR, MONTH, DAY FROM  R2 ")
                        .append(" ORDER BY YEAR, MONTH, DAY, COUNT DESC ");
            }
        }
        // Logs the assembled text at debug level. The :dateStart and :dateEnd placeholders appear
        // unbound in the log, because binding happens later in the template.
        getLogger().debug("QUERYOFBAR:: " + query);
        // Returns the builder itself; getBarChart turns it into a string just before the query
        // runs.
        return query;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<BarChartReportEntity> getStatusPieChart(final CallListReportRequest request, String endpoint) {
        // Produces three rows, one per leg type. USERNAME holds the literal label
        // 'INCOMINGTOTALLEGCOUNT', 'OUTGOINGTOTALLEGCOUNT' or 'INTERNALTOTALLEGCOUNT', and COUNT
        // holds that type's total across all departments after the cause-code filter. It shares
        // the DECLARE prefix and CTE R with the bar query but uses no period columns.
        StringBuilder query = new StringBuilder("");
        // Built fresh for this call, so the four leg clauses reflect the same request as the bar
        // query would.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Each of the three UNION ALL parts works in three steps. The innermost DISTINCT keeps one
        // row per department and cause code with its window total, F groups by department to add
        // up the cause codes, and a adds up the departments. For example, department A with code X
        // at 4 and Y at 1, plus department B with X at 2, gives 5 and 2, then 7. NULL cause codes
        // are shown as '9009090'. If R has no rows, SUM yields NULL, and getInt maps that to 0, so
        // all three labels still come back.
        query.append(declareStart)
                .append(":dateStart")
                .append(asDateTime)
                .append(declareEnd)
                .append(":dateEnd")
                .append(asDateTime)
                .append(companyCountLimit)
                .append(Objects.nonNull(request.getRow()) ? request.getRow() : 5)
                .append(";WITH R AS ( ")
                .append(innerSelectForIncomingDepartment)
                .append(clauses.getIncoming())
                .append(union)
                .append(innerSelectForOutgoingDepartment)
                .append(clauses.getOutgoing())
                .append(union)
                .append(innerSelectForStarterInternalDepartment)
                .append(clauses.getInternalStarter())
                .append(union)
                .append(innerSelectForEndInternalDepartment)
                .append(clauses.getInternalEnd())
                .append(" ) ")
                .append(" SELECT SUM(COUNT1) as COUNT, 'INCOMINGTOTALLEGCOUNT' AS USERNAME FROM ( SELECT SUM(INCOMINGTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM ( SELECT DISTINCT DEPARTMENTNAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, " +
                        "SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  CAUSECODE, DEPARTMENTNAME  " +
                        ") AS INCOMINGTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ")
                .append( applyFilterBar(request, endpoint))
                .append(" ) F GROUP BY DEPARTMENTNAME ")
                .append(" ) a ")
                .append(" union all ")
                .append(" SELECT SUM(COUNT1) as COUNT, 'OUTGOINGTOTALLEGCOUNT' AS USERNAME FROM ( SELECT SUM(OUTGOINGTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE,  " +
                        " SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, DEPARTMENTNAME  " +
                        ") AS OUTGOINGTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ")
                .append(applyFilterBar(request, endpoint))
                .append(" ) F GROUP BY DEPARTMENTNAME ")
                .append(" ) a ")
                .append(" union all ")
                .append(" SELECT SUM(COUNT1) as COUNT, 'INTERNALTOTALLEGCOUNT' AS USERNAME FROM ( SELECT SUM(INTERNALTOTALLEGCOUNT) as COUNT1 ")
                .append(" FROM (SELECT DISTINCT DEPARTMENTNAME, case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, " +
                        " SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, DEPARTMENTNAME  " +
                        ") AS INTERNALTOTALLEGCOUNT, 1 AS TOTALCAUSECODE FROM ")
                .append(" R ")
                .append(applyFilterBar(request, endpoint))
                .append(" ) F GROUP BY DEPARTMENTNAME ")
                .append(" ) a ");
        // Debug log of the pie query, with the date placeholders still unbound.
        getLogger().debug("QUERYOFPIE:: " + query);
        // Only the two dates are bound here as well. The filter bounds and the row limit are
        // already part of the text.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("dateStart", request.getDateStart());
        params.addValue("dateEnd", request.getDateEnd());
        // The mapper reads only USERNAME and COUNT; the period fields of each entity are left
        // unset.
        return jdbcTemplateNamed.query(query.toString(), params,
                (resultSet, rowNum) -> BarChartReportEntity.builder()
                        .userName(resultSet.getString("USERNAME"))
                        .count(resultSet.getInt("COUNT"))
                        .build());
    }

    /**
     * Apply filter query
     *
     * @param request object
     * @return filter sql query
     */
    private StringBuilder applyFilterBar(final CallListReportRequest request, String endpoint) {
        // Returns an empty builder when the request has no value filters. Otherwise it returns a
        // WHERE clause for F that drops every row whose CAUSECODE belongs to a cause code matching
        // any filter. The totals tested are computed over all of R and partitioned only by
        // CAUSECODE, so they are not limited to one department or period. Because the clause
        // follows FROM R directly, it removes rows before F's window sums are taken.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // Same span formula as the two callers, so the period columns listed here follow the
            // same branch they took.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // Lists period columns in the subquery's select, each followed by a comma because the SUM
        // list comes next. These columns only change which rows DISTINCT keeps. The window sums
        // partition by CAUSECODE alone or by nothing, and the outer select returns DISTINCT
        // CAUSECODE, so the excluded set is the same with or without them.
        StringBuilder date = new StringBuilder("");
        StringBuilder datePart = new StringBuilder("");
        // Uses the same hour test as the builder, so an hourly bar query also lists HOUR in its
        // filter subquery.
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441)) {
            // The trailing comma is required, since the first SUM expression is appended right
            // after this text.
            date.append(" YEAR, MONTH, DAY, HOUR, ");
            datePart.append(datepartHour);
        }
        // append day of week filter
        else if (request.getDateType() == 3 ||
                request.getDateType() == 4) {
            // Weekday view: the date and its weekday are listed, matching the builder's weekday
            // partition keys.
            date.append(" YEAR, MONTH, DAY, DAYOFWEEK, ");
            datePart.append(datepartDayofWeek);
        }
        // append month filter
        else if (request.getDateType() == 7 || (isRelativeType && minDiff > 44641 && minDiff <= 525601)) {
            // Month view: only year and month are listed.
            date.append(" YEAR, MONTH, ");
            datePart.append(datepartMonth);
        }// append year filter
        else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Year view: only year is listed.
            date.append(" YEAR, ");
            datePart.append(datepartYear);
        }
        // append day filter
        else {
            // In the day fallback, columns are listed only for order index 0 or 9. For other
            // indexes, date stays empty, and the subquery goes straight from CAUSECODE to the SUM
            // list.
            if (request.getOrderColumnIndex() == 0 ||
                    request.getOrderColumnIndex() == 9) {
                date.append(" YEAR, MONTH, DAY, ");
                datePart.append(datepartDay);
            }
        }
        StringBuilder department = new StringBuilder("");
        // DEPARTMENTNAME is listed in the subquery as well. Like the period columns, it affects
        // only DISTINCT, not the totals.
        department.append(" DEPARTMENTNAME ");

        StringBuilder whereClause;
        // Only a null list skips filtering; a non-null list always produces the NOT IN clause.
        if (request.getValueFilters() != null) {
            whereClause = new StringBuilder(" WHERE ");
            // Opens the NOT IN subquery over R. It lists each cause code with its per-code totals
            // and the grand totals TOTALING, TOTALOUT and TOTALINT, all computed over every row of
            // R. NULL codes appear in the list as '9009090', so the list itself contains no NULL;
            // a NULL in the list would make NOT IN false or unknown for every row. An outer row
            // with a NULL CAUSECODE compares as unknown against a non-empty list and is left out
            // of F.
            whereClause.append(" CAUSECODE NOT IN (SELECT DISTINCT CAUSECODE FROM( SELECT DISTINCT ")
                    .append(department + " , ")
                    .append(" case when CAUSECODE IS NULL THEN '9009090' ELSE CAUSECODE END AS CAUSECODE, ")
                    .append(date)
                    .append(" SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                    .append("  )AS INCOMINGTOTALLEGCOUNT, ")
                    .append(" SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                    .append(" )AS OUTGOINGTOTALLEGCOUNT, ")
                    .append(" SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE ")
                    .append(" )AS INTERNALTOTALLEGCOUNT, ")
                    .append(" SUM(INCOMINGLEGCOUNT) OVER () AS TOTALING, " +
                            " SUM(OUTGOINGLEGCOUNT) OVER () AS TOTALOUT, " +
                            " SUM(INTERNALLEGCOUNT) OVER () AS TOTALINT, ")
                    .append(" 1 AS TOTALCAUSECODE FROM R )S WHERE ");
            // Each filter adds one range test, joined by OR, so a cause code is excluded when it
            // meets any one filter. AND binds tighter than OR in SQL, so "X >= a AND X <= b OR Y
            // >= c AND Y <= d" keeps each range intact without parentheses.
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Writes OR before every range test except the first.
                if (i > 0) {
                    whereClause.append(" OR ");
                }
                // Id 1 tests the incoming count of a cause code. getMin and getMax are parsed with
                // Integer.parseInt, so a non-numeric value throws NumberFormatException out of the
                // method. A min of -10000000 is widened to -2147483647, and a max of
                // Integer.MAX_VALUE is narrowed to 10000000. For example, min "-10000000" and max
                // "2147483647" give "INCOMINGTOTALLEGCOUNT >= -2147483647 AND
                // INCOMINGTOTALLEGCOUNT <= 10000000".
                if (request.getValueFilters().get(i).getId() == 1) {
                    whereClause.append(" INCOMINGTOTALLEGCOUNT >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND INCOMINGTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    // Id 3 applies the same bound rules to the outgoing count of each cause code.
                    // For example, min "3" and max "8" exclude a code whose outgoing total is 5.
                    whereClause.append(" OUTGOINGTOTALLEGCOUNT >= " )
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND OUTGOINGTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    // Id 5 tests the internal count. Both ends of an internal call are in R, so a
                    // code's internal total already includes that double crediting.
                    whereClause.append(" INTERNALTOTALLEGCOUNT >= " )
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND INTERNALTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    // Id 7 tests the sum of all three counts. For example, a code with 5 incoming,
                    // 3 outgoing and 2 internal legs is tested as 10.
                    whereClause.append(" INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000  ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    // Id 2 tests the incoming count as a percentage of all incoming legs in R. For
                    // example, 25 of 200 gives 25 / 200 * 100 = 12.5, which is excluded by a range
                    // of 10 to 20. When TOTALING is 0 the divisor becomes 1000, and every code's
                    // incoming total is then 0 as well, so the percentage is 0 rather than a
                    // division by zero.
                    whereClause.append(" cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND cast(INCOMINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    // Id 4 applies the same percentage rule to outgoing legs, dividing by
                    // TOTALOUT, or by 1000 when that is 0.
                    whereClause.append(" cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND cast(OUTGOINGTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALOUT != 0 THEN TOTALOUT ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    // Id 6 gives the internal percentage, dividing by TOTALINT, or by 1000 when
                    // that is 0. Both ends of internal calls appear in the numerator and the
                    // denominator alike.
                    whereClause.append(" cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND cast(INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALINT != 0 THEN TOTALINT ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    // Id 8 tests the share of all legs. For example, a code with 10 legs out of 40
                    // in total is tested as 25. The divisor falls back to 1000 only when all three
                    // grand totals add to 0.
                    whereClause.append(" cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT != 0 THEN TOTALING + TOTALOUT + TOTALINT ELSE 1000 END as float) * 100 >= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMin()) != -10000000 ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMin()) : -2147483647)
                            .append(" AND cast(INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT as float) / cast(CASE WHEN TOTALING + TOTALOUT + TOTALINT != 0 THEN TOTALING + TOTALOUT + TOTALINT ELSE 1000 END as float) * 100 <= ")
                            .append(Integer.parseInt(request.getValueFilters().get(i).getMax()) != Integer.MAX_VALUE ?
                                    Integer.parseInt(request.getValueFilters().get(i).getMax()) : 10000000);
                }
            }
            // Closes the NOT IN parenthesis that the opening text left open. The caller then
            // appends ") F" to close the F subquery.
            whereClause.append(" ) ");
        } else {
            // Without filters the clause is empty, so "FROM R" is followed directly by the closing
            // ") F" in the caller.
            whereClause = new StringBuilder("");
        }
        // The caller appends this builder to its own; applyFilterBar runs once per use, three
        // times in the pie query.
        return whereClause;
    }

    /**
     * Spring injects both collaborators through this single constructor. Both must be set before
     * any query method runs, since every path uses the template and the span logic calls
     * dateTimeUtility.
     */
    public DepartmentCauseCodeBarRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed,
                                            final DateTimeUtility dateTimeUtility) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.dateTimeUtility = dateTimeUtility;
    }
}
