/*
 * Builds T-SQL for a bar chart of call legs per cause code and time bucket over the Incomingcalls,
 * Outgoingcalls and Internalcalls tables, runs it through NamedParameterJdbcTemplate and maps the
 * rows to BarChartReportEntity. getBarChart picks the bucket size from the request's date type, or
 * for relative types from the span dateTimeUtility gives, then calls one of two private builders.
 * The direction builder keeps the five labels with most legs over the whole range and applies grid
 * value filters via addFilterValuesToQuery. The cause-code builder counts one direction or all,
 * and ranks labels within each bucket.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IAllCauseCodeReportBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring bean whose Lombok all-args constructor takes only the two fields without initializers,
 * the JDBC template and the date utility; the initialized final fields and the static fragments
 * are not constructor parameters. Every call on an instance shares the fragment fields. The shown
 * methods only copy them into a new builder and never append to them, so their text is the same on
 * every call, and any new code has to keep it that way.
 */
@Repository
@AllArgsConstructor

public class AllCauseCodeReportBarRepository implements IAllCauseCodeReportBarRepository, LoggerSupport {

    /**
     * Runs the finished SQL text. No parameter map is passed anywhere in this class, so every
     * filter value must already be written into the text by FilterSelector or ReportUtility before
     * the query reaches this template.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Supplies minDfiff, whose result plus one becomes minDiff, the number by which the relative
     * date types are sorted into hour, day, month or year buckets in all three methods that test
     * dates.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Joins the per-table selects. Plain UNION drops identical rows. The starter and end internal
     * selects read the same Internalcalls row with the same ID, cause code, flags and date parts,
     * so a row matched by both their where clauses yields two identical rows, which are merged
     * into one leg.
     */
    private final StringBuilder union = new StringBuilder(" UNION ");

    /**
     * Direction queries sort by leg count, largest first, then by label. Each caller then appends
     * its time columns, so rows that tie on count and label come out in time order. The yearly
     * branch appends nothing, so the order of such ties across years is left to the database.
     */
    private final StringBuilder orderByDir = new StringBuilder(" ORDER BY COUNT DESC, CAUSECODEWITHFORMAT ");

    //auxiliary queries for all call direction
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" ID, ic.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT , 0 AS  INTERNALLEGCOUNT ");
    /**
     * Like the incoming fragment above, these raw-code fragments give each leg a 1 in exactly one
     * of the three count columns and 0 in the others, so summing a column counts legs of that
     * direction. The cause-code builder uses them and formats the label only after summing. The
     * two internal fragments differ only in the table alias, ints or inte, which their where
     * clauses are placed after.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" ID, oc.CAUSECODE AS CAUSECODE, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT ");
    /**
     * UNION pairs columns by position, not by name. All four raw fragments and the four formatted
     * ones list ID, cause code, OUTGOINGLEGCOUNT, INCOMINGLEGCOUNT and INTERNALLEGCOUNT in that
     * order, and each query appends its date parts in one fixed order to every branch, so a new
     * column must go in the same place in all of them.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" ID, ints.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT ");
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" ID, inte.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT ");

    // select for filtering by causecode format
    private final StringBuilder innerSelectForIncomingCont = new StringBuilder(" SELECT ID, CASE WHEN ic.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN ic.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + ic.CAUSECODE + ')' END AS CAUSECODE,  0  AS OUTGOINGLEGCOUNT,  1  INCOMINGLEGCOUNT,  0  AS INTERNALLEGCOUNT ");
    /**
     * The formatted variants build the label inside R before any summing. A null code becomes
     * 'Unknown', and a code with no row in Causecodedescriptions stays as it is. A code C with
     * description D becomes 'D (C)', because + concatenates strings in T-SQL. They rely on the
     * LEFT JOIN to Causecodedescriptions under alias ccd that every direction branch adds right
     * after its FROM. The LEFT JOIN keeps calls whose code has no description.
     */
    private final StringBuilder innerSelectForOutgoingCont = new StringBuilder(" SELECT ID, CASE WHEN oc.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN oc.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + oc.CAUSECODE + ')' END AS CAUSECODE,  1   OUTGOINGLEGCOUNT,  0   AS INCOMINGLEGCOUNT,  0   AS INTERNALLEGCOUNT ");
    private final StringBuilder innerSelectForStarterIntCont = new StringBuilder("SELECT ID, CASE WHEN ints.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN ints.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + ints.CAUSECODE + ')' END AS CAUSECODE,  0   AS OUTGOINGLEGCOUNT,  0   AS INCOMINGLEGCOUNT,  1   INTERNALLEGCOUNT ");
    private final StringBuilder innerSelectForEndIntCont = new StringBuilder("SELECT ID, CASE WHEN inte.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN inte.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + inte.CAUSECODE + ')' END AS CAUSECODE,  0   AS OUTGOINGLEGCOUNT,  0   AS INCOMINGLEGCOUNT,  1   INTERNALLEGCOUNT ");

    //select statements for time type
    private static final StringBuilder MONTH = new StringBuilder(" DATEPART(mm, STARTDATETIME) AS MONTH "),
            DAY = new StringBuilder(" DATEPART(dd, STARTDATETIME) AS DAY "),
            HOUR = new StringBuilder(" DATEPART(hh, STARTDATETIME) AS HOUR "),
            DAY_OF_WEEK = new StringBuilder(" DATEPART(dw, STARTDATETIME) AS DAYOFWEEK "),
            YEAR = new StringBuilder(" DATEPART(yy , STARTDATETIME) AS YEAR ");

    /**
     * Cause-code queries start their ORDER BY with this and list only time columns, so their rows
     * come out in time order, not by count or label. The DATEPART fragments above join the select
     * lists through "," + YEAR, which takes their text via toString. Their AS names YEAR, MONTH,
     * DAY, HOUR and DAYOFWEEK are the column names every later layer, the partitions and the row
     * mappers refer to, so renaming one means changing them all.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    //final piece of query responsible for pie chart
    private final StringBuilder selectForPieChart = new StringBuilder(" ) SELECT CASE WHEN CAUSECODE IN (SELECT DISTINCT TOP 5 CAUSECODE FROM R)  THEN CAUSECODE ELSE 'other' END as    CAUSECODEWITHFORMAT, (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) +  SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) +  SUM(INTERNALTOTALLEGS) OVER (PARTITION BY CAUSECODE)) COUNT  FROM (SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE)        INCOMINGTOTALLEGS,  SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE)         OUTGOINGTOTALLEGS,  SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE)     INTERNALTOTALLEGS  FROM (SELECT CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT  FROM (SELECT DISTINCT CAUSECODE,  SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE)        AS INCOMINGTOTALLEGCOUNT,  SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE)        AS OUTGOINGTOTALLEGCOUNT,  SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE)     AS INTERNALTOTALLEGCOUNT,  1 AS TOTALCAUSECODE  FROM  R) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT,  INTERNALTOTALLEGCOUNT, TOTALCAUSECODE) D  GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT,  INTERNALTOTALLEGCOUNT) F  GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS  ORDER BY  COUNT DESC");

    //main query for all call direction
    private final StringBuilder selectForCallDir = new StringBuilder("SELECT CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT ");


    /**
     * Picks a builder, debug-logs the SQL, runs it and maps the rows by bucket size. The direction
     * builder is used when typeOfOrder is 0 or the order column index is 0; otherwise the order
     * column index picks the cause-code query. The mapper branches repeat the direction builder's
     * date tests in the same order, so each mapper reads only columns its query selects. A change
     * to any date test must be made in all three methods, or a mapper will ask for a column the
     * query does not return.
     */
    @Override
    public List<BarChartReportEntity> getBarChart(CallListReportRequest request, int typeOfOrder) {

        // True when the date type is in Constants.Headers.RELATIVE_DATE_TYPES. Only then can the
        // span in minDiff change the branch; fixed types are bucketed by the date type alone.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for fixed date types. Every test that reads minDiff is joined with
        // isRelativeType by a short-circuit AND, so this 0 never picks the hourly branch on its
        // own, although 0 is at most 1441.
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // The span from minDfiff is raised by one before the tests. Worked: for a relative
            // type other than 3, 4, 7 or 8, a result of 1440 gives 1441 and the hourly branch. A
            // result of 1441 gives 1442, which fails the hourly test. It is also not above 44641
            // and not at least 525600, so it falls through to the day branch at the end.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }

        // With typeOfOrder 0 the short circuit skips getOrderColumnIndex. Otherwise equals is
        // called on the index, so it must not be null. Index 0 selects the direction query. Index
        // 1 or 2 gives incoming, 3 or 4 outgoing, 5 or 6 internal, and 7 or 8 all directions,
        // matching the count and percentage pairs in addFilterValuesToQuery. Any other index makes
        // the cause-code builder return an empty query.
        StringBuilder query = (typeOfOrder == 0 || request.getOrderColumnIndex().equals(0))
                ? reportBarChartBuilderByDirection(request) : reportBarChartBuilderByCauseCode(request, request.getOrderColumnIndex());

        // Logs the complete SQL text at debug level before it runs, so the exact statement behind
        // a failing or surprising chart can be read from the log.
        getLogger().debug("QUERYOFBAR :: " + query);

        // Hourly bucket: date types 1 and 2, or a relative span of at most 1441. Both builders
        // select YEAR, MONTH, DAY and HOUR in their matching branch. YEAR is read with getInt and
        // the others with getShort, so a value outside the short range would not fit.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            // CAUSECODEWITHFORMAT is the label, 'Unknown' or 'other', and COUNT is the summed leg
            // count. getInt and getShort return 0 for SQL NULL, so a missing value reaches the
            // entity as 0 rather than as null.
            return jdbcTemplateNamed.query(query.toString(), (resultSet, rowNumber) -> BarChartReportEntity.builder()
                    .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .hour(resultSet.getShort("HOUR"))
                    .build());

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday bucket for date types 3 and 4. Only YEAR and DAYOFWEEK are read, though both
            // queries also return MONTH and DAY. DATEPART(dw) depends on the session's DATEFIRST
            // setting; under SQL Server's default US English setting Sunday is 1, so this remap
            // yields Monday 1 to Sunday 7. Worked: a Wednesday, 4, becomes 3.
            return jdbcTemplateNamed.query(query.toString(), (resultSet, rowNumber) -> BarChartReportEntity.builder()
                    .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    // weekday 1 becomes 7, the others move down by one
                    .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1))
                    .build());

        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
            // Month bucket: date type 7, or a relative span above 44641 up to 525601. This test
            // runs before the yearly one, so spans of 525600 and 525601 are bucketed by month,
            // although the yearly test would also accept them. Only YEAR and MONTH are read.
            return jdbcTemplateNamed.query(query.toString(), (resultSet, rowNumber) -> BarChartReportEntity.builder()
                    .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .build());

        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Year bucket: date type 8, or a relative span of at least 525600. Since the monthly
            // test takes 525600 and 525601 first, relative spans land here from 525602 up. Only
            // YEAR is read, so the builder's month, day and hour setters are not called for these
            // rows.
            return jdbcTemplateNamed.query(query.toString(), (resultSet, rowNumber) -> BarChartReportEntity.builder()
                    .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .build());
        } else {
            // Day bucket for every remaining case: fixed date types other than 1, 2, 3, 4, 7 and
            // 8, and relative spans from 1442 to 44641. Both builders return YEAR, MONTH and DAY
            // in their final branch, and all three are read here.
            return jdbcTemplateNamed.query(query.toString(), (resultSet, rowNumber) -> BarChartReportEntity.builder()
                    .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                    .count(resultSet.getInt("COUNT"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .build());
        }
    }


    /**
     * Builds the query that sums legs per formatted label and bucket across all directions. CTE R
     * unions one row per leg from the four formatted selects. Derived tables B, D and F reduce R
     * to one row per label and bucket holding its three direction totals, and the outer select
     * adds them into COUNT. addFilterValuesToQuery's WHERE is placed on F, after the totals exist
     * and before the last GROUP BY. Labels outside the top five over all of R are shown as
     * 'other'.
     */
    private StringBuilder reportBarChartBuilderByDirection(final CallListReportRequest request) {

        // The four clause strings are appended right after their FROM and LEFT JOIN with nothing
        // in between. Each must therefore carry its own WHERE keyword when it filters, and may use
        // the aliases ic, oc, ints or inte. The cause-code builder places the same strings where
        // ccd is not yet joined, so they cannot depend on ccd.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // A new builder for each call, so no SQL text carries over from one request to the next,
        // and the shared fragment fields are only read into it.
        StringBuilder query = new StringBuilder();

        // These are the same date tests as in getBarChart, recomputed from the same request. The
        // branch taken here decides which time columns the mapper there will read, so these tests
        // must stay equal in outcome to the ones there.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }

        // Hourly: each leg carries YEAR, HOUR, DAY and MONTH, and every window sum is partitioned
        // by label and all four, so a bucket is one clock hour of one date. Worked: if label L has
        // 3 incoming and 2 outgoing legs in one hour, B gives one row (L, 3, 2, 0), and COUNT for
        // that row is 5.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
            // The top-five test ranks labels by their number of R rows over the whole range, not
            // per bucket, and if counts tie at fifth place the query does not fix which label is
            // kept. Labels outside it are renamed 'other' only in the output. The final GROUP BY
            // still uses CAUSECODE, so each such label keeps its own row, and several 'other' rows
            // can share a bucket.
            query
                    .append(" WITH R AS ( ")
                    .append(innerSelectForIncomingCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH).append(" FROM Incomingcalls ic")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(innerSelectForOutgoingCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH).append(" FROM Outgoingcalls oc")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(innerSelectForStarterIntCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH).append(" FROM Internalcalls ints")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalStarter())
                    .append(union)
                    .append(innerSelectForEndIntCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH).append(" FROM Internalcalls inte")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalEnd())
                    .append(") SELECT CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) ")
                    .append("THEN CAUSECODE ELSE 'other' END as CAUSECODEWITHFORMAT, ")
                    .append("SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR, HOUR, MONTH, DAY FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append(" ,YEAR, HOUR, MONTH, DAY ")
                    .append(" FROM ( ")
                    .append("SELECT DISTINCT CAUSECODE, ")
                    .append("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)        AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append(" YEAR, HOUR, MONTH, DAY ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE, YEAR, HOUR, MONTH, DAY ) D")
                    .append(" GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, HOUR, MONTH, DAY ) F ")
                    .append(addFilterValuesToQuery(request))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR, HOUR, MONTH, DAY ")
                    .append(orderByDir)
                    .append(" ,YEAR ASC , MONTH ASC, DAY ASC, HOUR ASC");

        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday: legs carry YEAR, DAYOFWEEK, DAY and MONTH, and sums are partitioned by all
            // of them. A date has one weekday, so a bucket is still one calendar date tagged with
            // its weekday. In B, SELECT DISTINCT over window sums keeps one row per label and
            // bucket, since every row of a partition carries the same sums. D's GROUP BY and F's
            // window sums then leave those values unchanged, so F's INCOMINGTOTALLEGS equals B's
            // INCOMINGTOTALLEGCOUNT.
            query
                    .append(" WITH R AS ( ")
                    .append(innerSelectForIncomingCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Incomingcalls ic ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getIncoming()).append(union)
                    .append(innerSelectForOutgoingCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Outgoingcalls oc ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(innerSelectForStarterIntCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Internalcalls ints ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalStarter())
                    .append(union)
                    .append(innerSelectForEndIntCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Internalcalls inte ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalEnd())
                    .append(") SELECT CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) ")
                    .append("THEN CAUSECODE ELSE 'other' END as CAUSECODEWITHFORMAT ,")
                    .append("SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT ,YEAR, DAYOFWEEK, MONTH, DAY FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append(" ,YEAR, DAYOFWEEK, MONTH, DAY ")
                    .append(" FROM ( ")
                    .append("SELECT DISTINCT CAUSECODE, ")
                    .append("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)        AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append(" YEAR, DAYOFWEEK, MONTH, DAY ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE, YEAR, DAYOFWEEK, MONTH, DAY ) D")
                    .append(" GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, DAYOFWEEK, MONTH, DAY ) F ")
                    .append(addFilterValuesToQuery(request))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR, DAYOFWEEK, MONTH, DAY ")
                    .append(orderByDir)
                    .append(", YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");

        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
            // Monthly: legs carry YEAR and MONTH only, so buckets are calendar months, and ties in
            // count and label are ordered by year, then month. F's per-month INCOMINGTOTALLEGS,
            // OUTGOINGTOTALLEGS and INTERNALTOTALLEGS are what the count filters compare, so a
            // filter range applies to each month's count, not to the label's total over the whole
            // range.
            query
                    .append(" WITH R AS ( ")
                    .append(innerSelectForIncomingCont).append("," + YEAR + "," + MONTH).append(" FROM Incomingcalls ic ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(innerSelectForOutgoingCont).append("," + YEAR + "," + MONTH).append(" FROM Outgoingcalls oc ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(innerSelectForStarterIntCont).append("," + YEAR + "," + MONTH).append(" FROM Internalcalls ints ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalStarter())
                    .append(union)
                    .append(innerSelectForEndIntCont).append("," + YEAR + "," + MONTH).append(" FROM Internalcalls inte ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalEnd())
                    .append(") SELECT CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) ")
                    .append("THEN CAUSECODE ELSE 'other' END as CAUSECODEWITHFORMAT ,")
                    .append("SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR, MONTH FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append("  ,YEAR, MONTH ")
                    .append(" FROM ( ")
                    .append("SELECT DISTINCT CAUSECODE, ")
                    .append("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)        AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append("  YEAR, MONTH ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE,  YEAR, MONTH ) D")
                    .append(" GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT,  YEAR, MONTH ) F ")
                    .append(addFilterValuesToQuery(request))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS,  YEAR, MONTH ")
                    .append(orderByDir).append(" ,YEAR ASC, MONTH ASC");

        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly: legs carry YEAR only, the window sums are partitioned by label and year, and
            // nothing follows orderByDir. Each row is one label in one year, with COUNT holding
            // that year's legs over all three directions.
            query
                    .append(" WITH R AS ( ")
                    .append(innerSelectForIncomingCont).append("," + YEAR).append(" FROM Incomingcalls ic ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(innerSelectForOutgoingCont).append("," + YEAR).append(" FROM Outgoingcalls oc ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(innerSelectForStarterIntCont).append("," + YEAR).append(" FROM Internalcalls ints ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalStarter())
                    .append(union)
                    .append(innerSelectForEndIntCont).append("," + YEAR).append(" FROM Internalcalls inte ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalEnd())
                    .append(") SELECT CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) ")
                    .append("THEN CAUSECODE ELSE 'other' END as CAUSECODEWITHFORMAT ,")
                    .append("SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append(" ,YEAR ")
                    .append(" FROM ( ")
                    .append("SELECT DISTINCT CAUSECODE, ")
                    .append("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)        AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append(" YEAR ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE, YEAR ) D")
                    .append(" GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR ) F ")
                    .append(addFilterValuesToQuery(request))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR ")
                    .append(orderByDir);

        } else {
            // Daily fallback: legs carry YEAR, DAY and MONTH, and buckets are calendar dates. The
            // percentage columns of addFilterValuesToQuery divide by sums over all of R and are
            // correlated on the label only. A percentage filter therefore compares a label's share
            // of the whole range, while the count filters compare the per-day values held in F.
            query
                    .append(" WITH R AS ( ")
                    .append(innerSelectForIncomingCont).append("," + YEAR + "," + DAY + "," + MONTH).append(" FROM Incomingcalls ic ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(innerSelectForOutgoingCont).append("," + YEAR + "," + DAY + "," + MONTH).append(" FROM Outgoingcalls oc ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(innerSelectForStarterIntCont).append("," + YEAR + "," + DAY + "," + MONTH).append(" FROM Internalcalls ints ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalStarter())
                    .append(union)
                    .append(innerSelectForEndIntCont).append("," + YEAR + "," + DAY + "," + MONTH).append(" FROM Internalcalls inte ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ")
                    .append(clauses.getInternalEnd())
                    .append(") SELECT CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) ")
                    .append("THEN CAUSECODE ELSE 'other' END as CAUSECODEWITHFORMAT ,")
                    .append("SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR, MONTH, DAY FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append("  ,YEAR, MONTH, DAY ")
                    .append(" FROM ( ")
                    .append("SELECT DISTINCT CAUSECODE, ")
                    .append("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)        AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append("  YEAR, MONTH, DAY ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE,  YEAR, MONTH, DAY ) D")
                    .append(" GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT,  YEAR, MONTH, DAY ) F ")
                    .append(addFilterValuesToQuery(request))
                    .append(" GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS,  YEAR, MONTH, DAY ")
                    .append(orderByDir).append(", YEAR ASC, MONTH ASC, DAY ASC");
        }

        // The last branch is an unconditional else, so every date type produces a complete,
        // non-empty query here, unlike the cause-code builder.
        return query;
    }

    /**
     * Builds one query for a single direction or for all, chosen by rowNo: 1 or 2 incoming, 3 or 4
     * outgoing, 5 or 6 both internal sides, 7 or 8 all four selects. B counts raw cause codes per
     * bucket. C joins descriptions and formats the label after the counting. D numbers the labels
     * by count within a partition column, and the outer select turns every rank above five into
     * 'other'. No value filters are applied. A rowNo outside 1 to 8 appends nothing, so the
     * builder returned is empty.
     */
    private StringBuilder reportBarChartBuilderByCauseCode(final CallListReportRequest request, final Integer rowNo) {

        // Here each clause follows the FROM directly, with no description join before it, because
        // the join is done later on B. The clauses are the same strings the direction builder uses
        // after its LEFT JOIN.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // Same date tests as getBarChart, but here the monthly test comes before the weekday one.
        // Any change to either test must keep the branch chosen for every date type and span equal
        // to the one in getBarChart and the direction builder.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }

        // Hourly buckets: B sums per raw code and year, month, day and hour, but ROW_NUMBER and
        // MAX(ROWNO) are partitioned by HOUR alone. Ranks are therefore counted over all rows
        // sharing an hour of day across every date in the range. Worked: if hour 9 holds seven
        // label rows spread over two dates, they are numbered 1 to 7 together, and the two with
        // the lowest counts become 'other'.
        if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {

            // Incoming only: A is one row per incoming leg from innerSelectForIncoming, B sums
            // INCOMINGLEGCOUNT per raw code and bucket, and C names that sum COUNT. C builds the
            // label from B.CAUSECODE and the joined description, which is why it groups by both.
            // The final GROUP BY uses F's label and ROWNO, so 'other' rows are not merged, and one
            // bucket can hold several. Rows come back in time order.
            if (rowNo.equals(1) || rowNo.equals(2)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY HOUR ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, YEAR, MONTH, DAY, HOUR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)  AS INCOMINGTOTALLEGS , YEAR, MONTH, DAY, HOUR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, DAY, HOUR, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, HOUR, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, HOUR, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");
            }
            // Outgoing only: the same layers as the incoming query, fed by innerSelectForOutgoing
            // and the outgoing where clause, with OUTGOINGTOTALLEGS reported as COUNT and ranked
            // within each hour of day.
            if (rowNo.equals(3) || rowNo.equals(4)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY HOUR ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY, HOUR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR, DAY, HOUR FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION,  OUTGOINGTOTALLEGS, DAY, HOUR, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, HOUR, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, HOUR, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");
            }
            // Internal: the starter and end selects over Internalcalls are unioned in A, and both
            // set INTERNALLEGCOUNT to 1. Their sum per raw code and hour becomes COUNT. A call row
            // matched by both clauses yields two identical rows there, and UNION keeps only one of
            // them.
            if (rowNo.equals(5) || rowNo.equals(6)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT AS COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY HOUR ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append("INTERNALTOTALLEGS AS COUNT , MONTH, YEAR, DAY, HOUR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR) AS INTERNALTOTALLEGS ")
                        .append(" ,YEAR, MONTH, DAY, HOUR FROM( ").append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, CCD.CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, DAY, HOUR, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, HOUR, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, HOUR, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");
            }
            // All directions: A unions the four raw selects. B gives each code and bucket its
            // incoming, outgoing and internal sums, and C adds them into TOTALLEGS, which D ranks
            // and the outer select reports as COUNT. Worked: a code with 4 incoming, 1 outgoing
            // and 2 internal legs in one hour of one date has TOTALLEGS 7.
            if (rowNo.equals(7) || rowNo.equals(8)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY HOUR ORDER BY TOTALLEGS DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, HOUR) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, HOUR) + SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, HOUR)) TOTALLEGS , MONTH, YEAR, DAY, HOUR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)         AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)         AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)      AS INTERNALTOTALLEGS")
                        .append(" ,YEAR, MONTH, DAY, HOUR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd()).append(" ) A ) B ")
                        .append("LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE")
                        .append(" GROUP BY B.CAUSECODE, INCOMINGTOTALLEGS, CAUSECODEDESCRIPTION, CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, DAY, HOUR, MONTH, YEAR ")
                        .append(" ) C ) D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, HOUR, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, DAY, HOUR, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");
            }
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
            // Monthly buckets: sums are per raw code, year and month, but ranking is partitioned
            // by MONTH alone. When a range spans two years, the same month number in both years is
            // ranked as one group, and the top five are picked across both.
            if (rowNo.equals(1) || rowNo.equals(2)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, MONTH, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)  AS INCOMINGTOTALLEGS ,MONTH, YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, INCOMINGTOTALLEGS,CAUSECODEDESCRIPTION,  MONTH, YEAR ")
                        .append(" ) C ) D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC ");
            }
            // Outgoing per month: the same shape as the incoming monthly query, with
            // OUTGOINGTOTALLEGS as COUNT and the outgoing where clause on Outgoingcalls.
            if (rowNo.equals(3) || rowNo.equals(4)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, OUTGOINGTOTALLEGS, CAUSECODEDESCRIPTION, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC ");
            }
            // Internal per month: both internal sides are unioned before the per-month sum, as in
            // the hourly internal query.
            if (rowNo.equals(5) || rowNo.equals(6)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT, MONTH, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)  AS INTERNALTOTALLEGS ,MONTH, YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC ");
            }
            // All directions per month. Only YEAR and MONTH exist at every layer, matching the
            // monthly row mapper, and TOTALLEGS adds the three per-month direction sums before
            // ranking.
            if (rowNo.equals(7) || rowNo.equals(8)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM, MONTH, YEAR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY TOTALLEGS DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH) + SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH)) TOTALLEGS, MONTH, YEAR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH) AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)         AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)      AS INTERNALTOTALLEGS")
                        .append(" ,MONTH, YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming()).append(union)
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd()).append(" ) A ) B ")
                        .append("LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE,CAUSECODEDESCRIPTION,  INCOMINGTOTALLEGS, CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, MONTH, YEAR ")
                        .append(" ) C ) D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC");
            }
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday buckets: B sums per raw code, year, month, day and weekday, so each bucket
            // is one date. ROWNO is numbered per DAYOFWEEK, while MAX(ROWNO) here is taken per
            // MONTH. The final CASE reads only ROWNO, so the 'other' cut is made per weekday
            // across every date that falls on it. Worked: eight label rows on three Mondays are
            // numbered 1 to 8 together, and ranks 6 to 8 become 'other'.
            if (rowNo.equals(1) || rowNo.equals(2)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, DAYOFWEEK ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)  AS INCOMINGTOTALLEGS , YEAR ,MONTH, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION,  INCOMINGTOTALLEGS, DAY, DAYOFWEEK, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");
            }
            // Outgoing per date with its weekday; both numbering windows here are partitioned by
            // DAYOFWEEK.
            if (rowNo.equals(3) || rowNo.equals(4)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ,MONTH, DAY, DAYOFWEEK ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAYOFWEEK ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, DAY, DAYOFWEEK, YEAR, MONTH ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");
            }
            // Internal per date with its weekday, both sides unioned. The end-internal clause
            // follows the alias inte with no space between them, so when it is not empty it must
            // begin with whitespace.
            if (rowNo.equals(5) || rowNo.equals(6)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ,MONTH, DAY, DAYOFWEEK ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAYOFWEEK ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT, MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)  AS INTERNALTOTALLEGS ,MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, DAY, DAYOFWEEK, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");
            }
            // All directions per date with its weekday, with TOTALLEGS ranked per DAYOFWEEK. The
            // mapper keeps only YEAR and DAYOFWEEK, so rows from different dates with the same
            // weekday and label reach the chart as separate entities.
            if (rowNo.equals(7) || rowNo.equals(8)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, DAYOFWEEK ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAYOFWEEK ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY TOTALLEGS DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) + SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)) TOTALLEGS , MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)         AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)      AS INTERNALTOTALLEGS")
                        .append(" ,YEAR, MONTH, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd()).append(" ) A ) B ")
                        .append("LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, DAY, DAYOFWEEK, YEAR, MONTH ")
                        .append(" ) C ) D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");
            }
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Yearly buckets: sums and both windows are per YEAR, so the top five are chosen
            // within each year, and the remaining labels of that year become 'other'.
            if (rowNo.equals(1) || rowNo.equals(2)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)  AS INCOMINGTOTALLEGS ,YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION,  INCOMINGTOTALLEGS, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC ");
            }
            // Outgoing per year: the same shape as the incoming yearly query, with
            // OUTGOINGTOTALLEGS as COUNT.
            if (rowNo.equals(3) || rowNo.equals(4)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)  AS OUTGOINGTOTALLEGS ,YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC ");
            }
            // Internal per year: both internal sides are unioned before the per-year sum.
            if (rowNo.equals(5) || rowNo.equals(6)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT , YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)  AS INTERNALTOTALLEGS ,YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC ");
            }
            // All directions per year; TOTALLEGS adds the three per-year direction sums, and only
            // YEAR is selected, matching the yearly mapper.
            if (rowNo.equals(7) || rowNo.equals(8)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM, YEAR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY TOTALLEGS DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR) + SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR)) TOTALLEGS , YEAR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR) AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)         AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)      AS INTERNALTOTALLEGS")
                        .append(" ,YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd()).append(" ) A ) B ")
                        .append("LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR ")
                        .append(" ) C ) D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS , YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC ");
            }
        } else {
            // Daily fallback: sums are per raw code, year, month and day, but ranking is
            // partitioned by DAY alone. Worked: the 3rd of two different months share one
            // partition, so their label rows are numbered together, and only five of them across
            // both dates keep their own label.
            if (rowNo.equals(1) || rowNo.equals(2)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" , YEAR, MONTH, DAY ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAY ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)  AS INCOMINGTOTALLEGS ,MONTH, YEAR, DAY FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, DAY, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC ");
            }
            // Outgoing per date: the same shape as the incoming daily query, with
            // OUTGOINGTOTALLEGS as COUNT.
            if (rowNo.equals(3) || rowNo.equals(4)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAY ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR, DAY FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, DAY, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC ");
            }
            // Internal per date: both internal sides are unioned before the per-day sum.
            if (rowNo.equals(5) || rowNo.equals(6)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAY ORDER BY COUNT DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT, MONTH, YEAR, DAY FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)  AS INTERNALTOTALLEGS ,MONTH, YEAR, DAY FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, DAY, MONTH, YEAR ").append(" ) C ) D ")
                        .append("GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAY, MONTH, YEAR ").append(" ) F")
                        .append(" GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, MONTH, YEAR, ROWNO ").append(" ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC ");
            }
            // All directions per date: TOTALLEGS adds the three per-day direction sums and is
            // ranked per DAY number.
            if (rowNo.equals(7) || rowNo.equals(8)) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR,MONTH, DAY ").append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT ")
                        .append("FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DAY ORDER BY TOTALLEGS DESC) AS ROWNO FROM ")
                        .append("(SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY) + SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY)) TOTALLEGS, MONTH, YEAR, DAY FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY) AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)         AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)      AS INTERNALTOTALLEGS")
                        .append(" ,MONTH, YEAR, DAY FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union)
                        .append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd()).append(" ) A ) B ")
                        .append("LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE ")
                        .append(" GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, DAY, MONTH, YEAR ")
                        .append(" ) C ) D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, DAY, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC");
            }
        }
        return query;
    }

    /**
     * Turns the request's value filters into a WHERE clause over F in the direction queries, or
     * returns an empty builder when there are none. The expressions refer to F and to the CTE R,
     * so they only fit the direction queries. Each filter's id picks an entry of columnList, id 1
     * being the first. A non-blank max gives BETWEEN min AND max, and a blank max gives != min.
     * Each bound passes through ReportUtility.setValueFilters with the grid endpoint and true, and
     * the conditions are joined with AND.
     */
    private StringBuilder addFilterValuesToQuery(final CallListReportRequest request) {
        // Position plus one is the filter id: ids 1 to 8 alternate a count and its percentage for
        // incoming, outgoing, internal and all directions. An id below 1 or above 8 makes get
        // throw IndexOutOfBoundsException, so adding, removing or reordering an entry changes what
        // every id means.
        List<String> columnList = new ArrayList<>();
        // F has the leg counts of each direction only: totals are their sum, and a ratio is the
        // cause code's share in percent of all legs of R (0 when there are none), as in the grid.
        columnList.add("INCOMINGTOTALLEGS");
        // Worked: if R holds 40 incoming legs and label L has 10 of them, this gives 10 * 100.0 /
        // 40 = 25.0. The 100.0 literal makes the division decimal rather than integer, so shares
        // below 1 percent do not round down to 0.
        columnList.add("(SELECT COALESCE(SUM(INCOMINGLEGCOUNT) * 100.0 / NULLIF((SELECT SUM(INCOMINGLEGCOUNT) FROM R), 0), 0) FROM R WHERE R.CAUSECODE = F.CAUSECODE)");
        columnList.add("OUTGOINGTOTALLEGS");
        // The subquery is correlated on F.CAUSECODE, so it is evaluated for each F row and
        // measures the label's share over the whole range, not within that row's bucket.
        columnList.add("(SELECT COALESCE(SUM(OUTGOINGLEGCOUNT) * 100.0 / NULLIF((SELECT SUM(OUTGOINGLEGCOUNT) FROM R), 0), 0) FROM R WHERE R.CAUSECODE = F.CAUSECODE)");
        columnList.add("INTERNALTOTALLEGS");
        columnList.add("(SELECT COALESCE(SUM(INTERNALLEGCOUNT) * 100.0 / NULLIF((SELECT SUM(INTERNALLEGCOUNT) FROM R), 0), 0) FROM R WHERE R.CAUSECODE = F.CAUSECODE)");
        // Built from F's three per-bucket direction counts, so it equals the COUNT the outer
        // select reports for the same row.
        columnList.add("(INCOMINGTOTALLEGS + OUTGOINGTOTALLEGS + INTERNALTOTALLEGS)");
        // Worked: 12 legs of label L among 48 legs of all directions in R gives 12 * 100.0 / 48 =
        // 25.0, whichever directions those legs belong to.
        columnList.add("(SELECT COALESCE(SUM(INCOMINGLEGCOUNT + OUTGOINGLEGCOUNT + INTERNALLEGCOUNT) * 100.0 / NULLIF((SELECT SUM(INCOMINGLEGCOUNT + OUTGOINGLEGCOUNT + INTERNALLEGCOUNT) FROM R), 0), 0) FROM R WHERE R.CAUSECODE = F.CAUSECODE)");

        // Stays empty when the request has no value filters, so nothing is inserted between F and
        // the GROUP BY that follows it.
        StringBuilder result = new StringBuilder();
        // Identifies the cause-code grid to ReportUtility.setValueFilters, which receives it with
        // every min and max bound.
        String endpoint = "report/grid/ccodes/list/all";

        // A null list and an empty list are treated alike, and no WHERE is written. A non-empty
        // list writes WHERE once, before the first condition.
        if (request.getValueFilters() != null && !request.getValueFilters().isEmpty()) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // StringUtils.isBlank counts null, empty and whitespace-only as blank. Worked: id
                // 7 with min 5 and max 9 compares the summed total BETWEEN the two converted
                // bounds, and BETWEEN includes both ends. Id 7 with min 5 and no max keeps only
                // rows whose total is not equal to the converted 5.
                if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                    //between min and max
                    result.append(" (").append(columnList.get(request.getValueFilters().get(i).getId() - 1)).append(" BETWEEN  ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), endpoint, true)).append(" AND ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), endpoint, true)).append(") ");
                } else // different
                    result.append(" (").append(columnList.get(request.getValueFilters().get(i).getId() - 1)).append(" != ")
                            .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), endpoint, true)).append(") ");

                // AND follows every condition but the last, so n filters are joined by n - 1 ANDs
                // and the clause never ends in a dangling AND.
                if (request.getValueFilters().size() - 1 > i)
                    result.append(" AND ");
            }

            if (request.getUnitMin() != null || request.getUnitMax() != null) {
                // The chart's query has no per-unit count column, so unit bounds add no condition here.
            } else return result;
        }

        return result;
    }
}
