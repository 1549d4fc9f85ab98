/*
 * Counts call legs per cause code for a bar chart, in buckets of hour, day, day of week, month or
 * year, by building SQL Server text and running it through Spring JDBC. getBarChart picks one of
 * two builders from typeOfOrder and the sort key. One ranks the five busiest labels across all
 * call directions. The other ranks labels within each time bucket for a single leg kind. Both turn
 * the request into per-table filter clauses and choose a time granularity with the same date-type
 * and span tests getBarChart uses to choose its row mapper; the SQL fragment fields are only ever
 * read.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.causecode;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IAllCauseCodeReportBarNuxtRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.util.List;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring keeps one instance of this class. Apart from the two injected collaborators, its only
 * state is the read-only SQL fragments, and each query is assembled in its own StringBuilder.
 * LoggerSupport supplies the getLogger used for the debug trace of the SQL.
 */
@Repository
public class AllCauseCodeReportBarNuxtRepository implements IAllCauseCodeReportBarNuxtRepository, LoggerSupport {

    /**
     * Runs the finished text through the query(sql, rowMapper) overload, which binds no
     * parameters, so every filter value from the clause builders is already embedded in the SQL
     * string.
     */
    private final NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Source of the span value: minDfiff on the request's start and end, plus one, is the number
     * that every relative-date threshold in this class is compared against.
     */
    private final DateTimeUtility dateTimeUtility;

    /**
     * Both collaborators arrive through constructor injection and are kept in final fields; every
     * other field is set up by its own declaration.
     */
    public AllCauseCodeReportBarNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed,
                                               final DateTimeUtility dateTimeUtility) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.dateTimeUtility = dateTimeUtility;
    }
    /**
     * UNION, not UNION ALL, so the database drops rows that are identical in every selected
     * column. The ID column in each leg select keeps two calls with the same label and date parts
     * from collapsing into one row.
     */
    private final StringBuilder union = new StringBuilder(" UNION ");
    /**
     * Ends every per-direction query: bars with the highest COUNT come first and ties are broken
     * by the label text. Callers append the time columns after a comma as further tie-breakers.
     */
    private final StringBuilder orderByDir = new StringBuilder(" ORDER BY COUNT DESC, CAUSECODEWITHFORMAT ");

    /**
     * Plain incoming row for the per-leg-type builder. The raw code stays unformatted so the
     * description join can happen after aggregation, and only INCOMINGLEGCOUNT is 1, so summing
     * that column counts incoming legs. Callers prefix SELECT and append the date-part columns.
     */
    private final StringBuilder innerSelectForIncoming = new StringBuilder(" ID, ic.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 1 INCOMINGLEGCOUNT , 0 AS  INTERNALLEGCOUNT ");
    /**
     * Outgoing counterpart. OUTGOINGLEGCOUNT is the only flag set, so in the total-legs union an
     * outgoing row adds 1 to the outgoing sum and 0 to the other two.
     */
    private final StringBuilder innerSelectForOutgoing = new StringBuilder(" ID, oc.CAUSECODE AS CAUSECODE, 1 OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 0 AS INTERNALLEGCOUNT ");
    /**
     * Starter-side row read from Internalcalls through the ints alias and filtered by the starter
     * clause. It sets only INTERNALLEGCOUNT, the same column the end-side select sets.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" ID, ints.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT ");
    /**
     * End-side row whose output columns match the starter select column for column. When one
     * Internalcalls row passes both the starter and the end clause, the two resulting rows are
     * identical and UNION keeps only one of them.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" ID, inte.CAUSECODE AS CAUSECODE, 0 AS OUTGOINGLEGCOUNT, 0 AS INCOMINGLEGCOUNT, 1 INTERNALLEGCOUNT ");

    /**
     * Formatted incoming row for the per-direction CTE. It already contains SELECT and builds the
     * final label before aggregation: a null code gives 'Unknown', a code with no description row
     * gives the code itself, and code X with description Y gives 'Y (X)'. The + operator is T-SQL
     * string concatenation, and the caller writes the LEFT JOIN that supplies CCD.
     */
    private final StringBuilder innerSelectForIncomingCont = new StringBuilder(" SELECT ID, CASE WHEN ic.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN ic.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + ic.CAUSECODE + ')' END AS CAUSECODE, " +
            " 0  AS OUTGOINGLEGCOUNT, " +
            " 1  INCOMINGLEGCOUNT, " +
            " 0  AS INTERNALLEGCOUNT ");
    /**
     * Outgoing counterpart with the same label rules applied to oc.CAUSECODE. Only
     * OUTGOINGLEGCOUNT is 1 here, so each outgoing leg adds one to the outgoing total of its
     * label.
     */
    private final StringBuilder innerSelectForOutgoingCont = new StringBuilder(" SELECT ID, CASE WHEN oc.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN oc.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + oc.CAUSECODE + ')' END AS CAUSECODE, " +
            " 1   OUTGOINGLEGCOUNT, " +
            " 0   AS INCOMINGLEGCOUNT, " +
            " 0   AS INTERNALLEGCOUNT ");

    /**
     * Formatted starter-side internal row. It has no leading space, which works because it always
     * follows the trailing space of the union fragment.
     */
    private final StringBuilder innerSelectForStarterIntCont = new StringBuilder("SELECT ID, CASE WHEN ints.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN ints.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + ints.CAUSECODE + ')' END AS CAUSECODE, " +
            " 0   AS OUTGOINGLEGCOUNT, " +
            " 0   AS INCOMINGLEGCOUNT, " +
            " 1   INTERNALLEGCOUNT ");
    /**
     * Formatted end-side internal row. Its label, flags and STARTDATETIME-based date parts match
     * the starter row for the same Internalcalls record. An internal call that passes both
     * internal clauses therefore becomes one row after UNION and counts as one internal leg, not
     * two.
     */
    private final StringBuilder innerSelectForEndIntCont = new StringBuilder("SELECT ID, CASE WHEN inte.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN inte.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + inte.CAUSECODE + ')' END AS CAUSECODE, " +
            " 0   AS OUTGOINGLEGCOUNT, " +
            " 0   AS INCOMINGLEGCOUNT, " +
            " 1   INTERNALLEGCOUNT ");


    /**
     * Date-part fragments are joined with "," + FRAGMENT string concatenation, which uses their
     * toString. Each fragment opens and closes with a space, so the surrounding SQL keeps its
     * separators. The alias is the name that the outer query layers and the row mappers read.
     */
    private static final StringBuilder MONTH = new StringBuilder(" DATEPART(mm, STARTDATETIME) AS MONTH ");
    /**
     * DAY is the day of the month, so in daily buckets it must travel with MONTH and YEAR. Without
     * them, for example, the 5th of two different months could not be told apart.
     */
    private static final StringBuilder DAY = new StringBuilder(" DATEPART(dd, STARTDATETIME) AS DAY ");
    /**
     * HOUR comes from STARTDATETIME, like every other date part here, so a leg is bucketed by its
     * start time.
     */
    private static final StringBuilder HOUR = new StringBuilder(" DATEPART(hh, STARTDATETIME) AS HOUR ");
    /**
     * DATEPART dw depends on the session's DATEFIRST setting. getBarChart turns 1 into 7 and
     * lowers every other value by one, so 2 becomes 1 and 7 becomes 6.
     */
    private static final StringBuilder DAY_OF_WEEK = new StringBuilder(" DATEPART(dw, STARTDATETIME) AS DAYOFWEEK ");
    /**
     * Every query shape in both builders selects YEAR, so all five row mappers in getBarChart can
     * read it with getInt.
     */
    private static final StringBuilder YEAR = new StringBuilder(" DATEPART(yy , STARTDATETIME) AS YEAR ");

    /**
     * Bare ORDER BY for the per-leg-type builder. Callers follow it directly with time columns
     * only, so the results are chronological and the label order within one bucket is not fixed.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final  StringBuilder selectForPieChart = new StringBuilder(
            " ) " +
                    "SELECT CASE WHEN CAUSECODE IN (SELECT DISTINCT TOP 5 CAUSECODE FROM R)  THEN CAUSECODE ELSE 'other' END as " +
                    "   CAUSECODEWITHFORMAT, (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) +  " +
                    "SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY CAUSECODE) +  SUM(INTERNALTOTALLEGS) OVER (PARTITION BY CAUSECODE)) COUNT " +
                    " FROM (" +
                    "SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE)   " +
                    "     INCOMINGTOTALLEGS,  " +
                    "SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE)        OUTGOINGTOTALLEGS,  " +
                    "SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE)     INTERNALTOTALLEGS  " +
                    "FROM (" +
                    "SELECT CAUSECODE, INCOMINGTOTALLEGCOUNT, " +
                    "OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT  " +
                    "FROM (" +
                    "SELECT DISTINCT CAUSECODE,  " +
                    "SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE) " +
                    "       AS INCOMINGTOTALLEGCOUNT," + " " +
                    " SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE)  " +
                    "      AS OUTGOINGTOTALLEGCOUNT,  " +
                    "SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE)   " +
                    "  AS INTERNALTOTALLEGCOUNT,  " +
                    "1 AS TOTALCAUSECODE  " +
                    "FROM  R) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, " +
                    "OUTGOINGTOTALLEGCOUNT,  INTERNALTOTALLEGCOUNT, " +
                    "TOTALCAUSECODE) D  GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, " +
                    "OUTGOINGTOTALLEGCOUNT,  " +
                    "INTERNALTOTALLEGCOUNT) F  " +
                    "GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS" +
                    " ORDER BY  COUNT DESC");


    /**
     * Middle layer of the per-direction query; it reads the per-code totals produced by subquery
     * B. Callers add the time columns after a leading comma, and these must be the same columns B
     * partitions by so the GROUP BY in D can bind them.
     */
    private final  StringBuilder selectForCallDir = new StringBuilder(
            "SELECT CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT ");

    /**
     * The sort key must be non-null, because isEmpty and startsWith are called on it directly and
     * a null would throw NullPointerException before any SQL is built. The mapper branches repeat
     * the builders' granularity tests in the same form. Each mapper reads only columns that the
     * matching query selects, because reading a column the query lacks fails when the rows are
     * mapped.
     */
    @Override
    public List<BarChartReportEntity> getBarChart(CauseCodeReportRequest request, int typeOfOrder) {
        // An empty sort key falls back to the label key, which routes to the per-direction query.
        // For example, sort "" gives tempSort "causeCodeWithFormat".
        String tempSort = request.getSort().isEmpty() ? "causeCodeWithFormat" : request.getSort();
        // A leading minus only marks descending order and is cut off, so "-totalLeg" becomes
        // "totalLeg". The sign reaches neither builder, since both use fixed ORDER BY clauses.
        if (request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Membership in RELATIVE_DATE_TYPES decides whether the span thresholds below apply at
        // all; the explicit type numbers are matched regardless of it.
        final boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for non-relative types. Every threshold test is also guarded by isRelativeType,
        // so this 0 never selects a branch on its own.
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // The +1 moves the raw span up by one before the comparisons. A raw span of 1440 gives
            // 1441 and still takes the hourly branch, while 1441 gives 1442 and does not.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // typeOfOrder 0 always gives the per-direction query; otherwise the sort key decides. With
        // typeOfOrder 1 and sort "-incomingLeg", the per-leg builder receives "incomingLeg". Any
        // key that contains "causeCodeWithFormat" as a substring stays on the per-direction query.
        StringBuilder query = typeOfOrder != 0 && !tempSort.contains("causeCodeWithFormat")  ?
                reportBarChartBuilderByCauseCode(request, tempSort) :
                reportBarChartBuilderByDirection(request);
        // Debug trace of the complete SQL, filter values included, because none of them is bound
        // as a parameter.
        this.getLogger().debug("QUERYOFBAR :: "+query);
        // Hourly mapping covers explicit types 1 and 2, or a relative span whose shifted value is
        // at most 1441. This test runs first, so a short relative span is mapped here even if a
        // later test would also match it.
        if(request.getDateType() == 1 || request.getDateType() == 2  || (isRelativeType && minDiff <= 1441)) {
            // Reads YEAR, MONTH, DAY and HOUR, which the hourly branches of both builders select.
            // getShort is wide enough for these DATEPART results, since none exceeds 31.
            return jdbcTemplateNamed.query(query.toString(),
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                            .count(resultSet.getInt("COUNT"))
                            .year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .day(resultSet.getShort("DAY"))
                            .hour(resultSet.getShort("HOUR"))
                            .build());

        } else if(request.getDateType() == 3 || request.getDateType() == 4) {
            // Types 3 and 4 are mapped by day of week. The query also returns MONTH and DAY, but
            // only YEAR and the remapped DAYOFWEEK reach the entity, so two dates with the same
            // weekday value come back as separate entries with equal year and weekday.
            return jdbcTemplateNamed.query(query.toString(),
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                            .count(resultSet.getInt("COUNT"))
                            .year(resultSet.getInt("YEAR"))
                            .dayOfWeek(resultSet.getShort("DAYOFWEEK") == 1 ? (short) 7 : (short) (resultSet.getShort("DAYOFWEEK") - 1))
                            .build());
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {//Ranges of roughly a month up to a year are grouped by month
            // A shifted span of 50000 is above 44641 and at most 525601, so it lands in this month
            // mapping, and only YEAR and MONTH are read.
            return jdbcTemplateNamed.query(query.toString(),
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                            .count(resultSet.getInt("COUNT"))
                            .year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .build());

        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600))  {
            // Yearly mapping. The month test runs first and already takes shifted spans of 525600
            // and 525601. Only relative spans of 525602 or more, or explicit type 8, reach this
            // branch.
            return jdbcTemplateNamed.query(query.toString(),
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                            .count(resultSet.getInt("COUNT"))
                            .year(resultSet.getInt("YEAR"))
                            .build());
        }
        // Daily fallback for any type whose earlier tests all failed, which is always true for
        // non-relative types other than 1, 2, 3, 4, 7 and 8. For relative types it covers shifted
        // spans from 1442 to 44641; a span of 10000, for example, is mapped here with YEAR, MONTH
        // and DAY.
        return jdbcTemplateNamed.query(query.toString(),
                (resultSet, rowNum) -> BarChartReportEntity.builder()
                        .causeCodeWithFormat(resultSet.getString("CAUSECODEWITHFORMAT"))
                        .count(resultSet.getInt("COUNT"))
                        .year(resultSet.getInt("YEAR"))
                        .month(resultSet.getShort("MONTH"))
                        .day(resultSet.getShort("DAY"))
                        .build());
    }

    /**
     * Builds the all-direction query. CTE R unions the four leg sources, each row carrying the
     * finished label and exactly one flag set. The outer layers total the legs per label and time
     * bucket, and labels outside the five most frequent are shown as 'other'. The granularity
     * branch mirrors getBarChart's choice of mapper, and each branch selects the columns that
     * mapper reads, sometimes plus extras it ignores.
     */
    private StringBuilder reportBarChartBuilderByDirection(CauseCodeReportRequest request) {
        // convertValue copies the cause-code request into the call-list request type property by
        // property. This is the only way the filter fields reach CallListFilterSelectorNuxt, so
        // any field used for filtering needs the same property name in both types.
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson reports a property it cannot convert as an IllegalArgumentException thrown from
        // this call, before any SQL exists.
        CallListReportNuxtRequest requestForClauses = objectMapper.convertValue(request, CallListReportNuxtRequest.class);
        // Yields one clause text per leg source: incoming, outgoing, internal starter and internal
        // end. Each text is spliced directly after its table's LEFT JOIN, at the position where a
        // WHERE clause belongs.
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(requestForClauses);
        // A fresh builder per call, so concurrent requests never share query text.
        final StringBuilder query = new StringBuilder();
        // Same span computation as in getBarChart. The two must stay identical, or the SQL branch
        // and the mapper branch could disagree and the mapper would ask for a column the query
        // does not select.
        final boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }

        // Hourly shape, using the same condition as getBarChart's first mapper test.
        if(request.getDateType() == 1 || request.getDateType() == 2  || (isRelativeType && minDiff <= 1441)) {
            // R holds one row per matching leg with ID, label, flags and YEAR, HOUR, DAY, MONTH. B
            // takes distinct label-and-bucket rows with windowed flag sums, D and F regroup them,
            // and the outer SELECT adds the three totals. The top-five subquery counts R rows per
            // label over the whole range: with labels at 40, 30, 20, 10, 5 and 3 rows, only the
            // last becomes 'other'. Grouping stays on CAUSECODE, so several folded labels give
            // several 'other' rows per bucket.
            query.append(" WITH R AS ( ").append(innerSelectForIncomingCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                    .append(" FROM Incomingcalls ic")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ").append(clauses.getIncoming())
                    .append(union).append(innerSelectForOutgoingCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                    .append(" FROM Outgoingcalls oc")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ").append(clauses.getOutgoing())
                    .append(union).append(innerSelectForStarterIntCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                    .append(" FROM Internalcalls ints")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalStarter())
                    .append(union).append(innerSelectForEndIntCont).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                    .append(" FROM Internalcalls inte")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalEnd())
                    .append(") SELECT CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) THEN CAUSECODE ELSE 'other' END as " +
                            "CAUSECODEWITHFORMAT, SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR, HOUR, MONTH, DAY FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)     INTERNALTOTALLEGS ")
                    .append("FROM (")
                    .append(selectForCallDir).append(" ,YEAR, HOUR, MONTH, DAY ")
                    .append(" FROM ( SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR) ").append("       AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append(" YEAR, HOUR, MONTH, DAY ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, ")
                    .append("INTERNALTOTALLEGCOUNT, TOTALCAUSECODE, YEAR, HOUR, MONTH, DAY ) D ")
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, ")
                    .append("INTERNALTOTALLEGCOUNT, YEAR, HOUR, MONTH, DAY ) F ")
                    .append(CauseCodeReportUtility.valueFilterWhereClause(request, true))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR, HOUR, MONTH, DAY ")
                    .append(orderByDir).append(" ,YEAR ASC , MONTH ASC, DAY ASC, HOUR ASC");

        } else if(request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week shape. Partitions use YEAR, MONTH, DAY and DAYOFWEEK, and since the
            // weekday follows from the date, each bucket is still one calendar date. The value
            // filter from CauseCodeReportUtility sits between F and GROUP BY, so it acts on
            // per-bucket totals. The text after it starts with GROUP BY without a space, so a
            // non-empty filter must end in whitespace.
            query.append(" WITH R AS ( ").append(innerSelectForIncomingCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                    .append(" FROM Incomingcalls ic ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ").append(clauses.getIncoming())
                    .append(union).append(innerSelectForOutgoingCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                    .append(" FROM Outgoingcalls oc ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ").append(clauses.getOutgoing())
                    .append(union).append(innerSelectForStarterIntCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                    .append(" FROM Internalcalls ints ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalStarter())
                    .append(union).append(innerSelectForEndIntCont).append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH)
                    .append(" FROM Internalcalls inte ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalEnd())
                    .append(") SELECT CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) THEN CAUSECODE ELSE 'other' END as " +
                            "CAUSECODEWITHFORMAT ,SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT ,YEAR, DAYOFWEEK, " +
                            "MONTH, DAY FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append(" ,YEAR, DAYOFWEEK, MONTH, DAY ")
                    .append(" FROM ( SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) ").append("       AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append(" YEAR, DAYOFWEEK, MONTH, DAY ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE, ")
                    .append("YEAR, DAYOFWEEK, MONTH, DAY ) D ")
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR, DAYOFWEEK, ")
                    .append("MONTH, DAY ) F ")
                    .append(CauseCodeReportUtility.valueFilterWhereClause(request, true))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR, DAYOFWEEK, MONTH, DAY ")
                    .append(orderByDir).append(", YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");

        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {

            // Month shape: R carries only YEAR and MONTH, so all legs of one label in one calendar
            // month fall into a single bucket. YEAR keeps, for example, March of two different
            // years apart. Rows come out ordered by count, then label, then year and month.
            query.append(" WITH R AS ( ").append(innerSelectForIncomingCont).append("," + YEAR + "," + MONTH)
                    .append(" FROM Incomingcalls ic")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ").append(clauses.getIncoming())
                    .append(union).append(innerSelectForOutgoingCont).append("," + YEAR + "," + MONTH)
                    .append(" FROM Outgoingcalls oc")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ").append(clauses.getOutgoing())
                    .append(union).append(innerSelectForStarterIntCont).append("," + YEAR + "," + MONTH)
                    .append(" FROM Internalcalls ints")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalStarter())
                    .append(union).append(innerSelectForEndIntCont).append("," + YEAR + "," + MONTH)
                    .append(" FROM Internalcalls inte")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalEnd())
                    .append(") SELECT " +
                            "CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) THEN CAUSECODE ELSE 'other' END as " +
                            "CAUSECODEWITHFORMAT ,SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR, MONTH FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append("  ,YEAR, MONTH ")
                    .append(" FROM ( SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH) ").append("       AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append(" YEAR, MONTH ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE,  " +
                            "YEAR, MONTH ) D ")
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT,  YEAR, MONTH ) F ")
                    .append(CauseCodeReportUtility.valueFilterWhereClause(request, true))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS,  YEAR, MONTH ")
                    .append(orderByDir).append(" ,YEAR ASC, MONTH ASC");

        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Year shape: R carries YEAR alone, and the query ends with orderByDir only, so rows
            // are ordered by count and label with no time tie-breaker. A label present in two
            // years yields two rows.
            query.append(" WITH R AS ( ").append(innerSelectForIncomingCont).append("," + YEAR)
                    .append(" FROM Incomingcalls ic ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ").append(clauses.getIncoming())
                    .append(union).append(innerSelectForOutgoingCont).append("," + YEAR)
                    .append(" FROM Outgoingcalls oc ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ").append(clauses.getOutgoing())
                    .append(union).append(innerSelectForStarterIntCont).append("," + YEAR)
                    .append(" FROM Internalcalls ints ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalStarter())
                    .append(union).append(innerSelectForEndIntCont).append("," + YEAR)
                    .append(" FROM Internalcalls inte ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalEnd())
                    .append(") SELECT " +
                            "CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) THEN CAUSECODE ELSE 'other' END as " +
                            "CAUSECODEWITHFORMAT ,SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append(" ,YEAR ")
                    .append(" FROM ( SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR) ").append("       AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append(" YEAR ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE, " +
                            "YEAR ) D ")
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, YEAR ) F ")
                    .append(CauseCodeReportUtility.valueFilterWhereClause(request, true))
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR ")
                    .append(orderByDir);
        } else {
            // Daily fallback shape, matching getBarChart's last mapper. Buckets are YEAR, MONTH
            // and DAY, and here the GROUP BY text starts with its own space.
            query.append(" WITH R AS ( ").append(innerSelectForIncomingCont).append("," + YEAR + "," + DAY + "," + MONTH)
                    .append(" FROM Incomingcalls ic ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ic.CAUSECODE = ccd.CAUSECODE ").append(clauses.getIncoming())
                    .append(union).append(innerSelectForOutgoingCont).append("," + YEAR + "," + DAY + "," + MONTH)
                    .append(" FROM Outgoingcalls oc ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON oc.CAUSECODE = ccd.CAUSECODE ").append(clauses.getOutgoing())
                    .append(union).append(innerSelectForStarterIntCont).append("," + YEAR + "," + DAY + "," + MONTH)
                    .append(" FROM Internalcalls ints ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON ints.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalStarter())
                    .append(union).append(innerSelectForEndIntCont).append("," + YEAR + "," + DAY + "," + MONTH)
                    .append(" FROM Internalcalls inte ")
                    .append(" LEFT JOIN Causecodedescriptions ccd ON inte.CAUSECODE = ccd.CAUSECODE ").append(clauses.getInternalEnd())
                    .append(") SELECT " +
                            "CASE WHEN CAUSECODE IN (SELECT TOP 5 CAUSECODE FROM R GROUP BY CAUSECODE ORDER BY COUNT(*) DESC) THEN CAUSECODE ELSE 'other' END as " +
                            "CAUSECODEWITHFORMAT ,SUM(INCOMINGTOTALLEGCOUNT) + SUM(OUTGOINGTOTALLEGCOUNT) + SUM(INTERNALTOTALLEGCOUNT) COUNT, YEAR, MONTH, DAY FROM (")
                    .append(" SELECT *, SUM(INCOMINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY) INCOMINGTOTALLEGS, ")
                    .append("SUM(OUTGOINGTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)        OUTGOINGTOTALLEGS, ")
                    .append("SUM(INTERNALTOTALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)     INTERNALTOTALLEGS ")
                    .append("FROM (").append(selectForCallDir).append("  ,YEAR, MONTH, DAY ")
                    .append(" FROM ( SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY) ").append("       AS INCOMINGTOTALLEGCOUNT, ")
                    .append("SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)        AS OUTGOINGTOTALLEGCOUNT,")
                    .append("SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)     AS INTERNALTOTALLEGCOUNT, 1  AS TOTALCAUSECODE, ")
                    .append("  YEAR, MONTH, DAY ")
                    .append("FROM R ) B GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT, TOTALCAUSECODE,  " +
                            "YEAR, MONTH, DAY ) D ")
                    .append("GROUP BY CAUSECODE, INCOMINGTOTALLEGCOUNT, OUTGOINGTOTALLEGCOUNT, INTERNALTOTALLEGCOUNT,  YEAR, MONTH, DAY ) F ")
                    .append(CauseCodeReportUtility.valueFilterWhereClause(request, true))
                    .append(" GROUP BY CAUSECODE, INCOMINGTOTALLEGS, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS,  YEAR, MONTH, DAY ")
                    .append(orderByDir).append(", YEAR ASC, MONTH ASC, DAY ASC");
        }
        // The query is only assembled here; getBarChart logs and runs it.
        return query;
    }

    /**
     * Builds a query for the single leg kind named by row. Each branch sums the chosen legs per
     * raw code and bucket, joins descriptions to form the label, ranks labels by count with
     * ROW_NUMBER, and relabels rank 6 onward as 'other'. ROWNUM, a DENSE_RANK over the labels, is
     * selected but not read by getBarChart's mappers. Each of the four recognised keys has a
     * "Ratio" twin that produces exactly the same SQL.
     */
    private StringBuilder reportBarChartBuilderByCauseCode(CauseCodeReportRequest request, String row) {

        // Same request conversion as the per-direction builder: a new mapper per call, with
        // property names that must match between the two request types.
        ObjectMapper objectMapper = new ObjectMapper();
        CallListReportNuxtRequest requestForClauses = objectMapper.convertValue(request, CallListReportNuxtRequest.class);
        // Only the clause texts of the tables the chosen leg kind reads are spliced in; an
        // incoming query, for example, uses only the incoming clause.
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(requestForClauses);
        final StringBuilder query = new StringBuilder();
        // Must match getBarChart's span computation so that this builder's granularity agrees with
        // the chosen mapper.
        final boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // Hourly branch. The leg-kind tests below are separate ifs, but the keys are distinct
        // strings, so at most one of them appends to the query.
        if(request.getDateType() == 1 || request.getDateType() == 2  || (isRelativeType && minDiff <= 1441)) {
            // Incoming by hour: A selects flagged incoming legs with their date parts, B sums them
            // per code and hour bucket, C formats the label, and D numbers labels by count.
            // ROW_NUMBER partitions by HOUR alone, so over a two-day range the 10:00 buckets of
            // both days are ranked together. With five labels on each day there are ten ranks, and
            // ranks six to ten become 'other'.
            if (row.equals("incomingLeg") || row.equals("incomingLegRatio")) {
                // DISTINCTCOMPANYCOUNT, the highest rank per HOUR, is constant within its
                // partition and appears only in F's GROUP BY, where it splits nothing; the outer
                // SELECT does not return it.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) " +
                        "AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, " +
                                "ROW_NUMBER() OVER (PARTITION BY HOUR ORDER BY COUNT DESC) AS ROWNO FROM (SELECT " +
                                "CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' " +
                                "END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, YEAR, MONTH, DAY, HOUR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)  AS INCOMINGTOTALLEGS , YEAR, MONTH, DAY, " +
                                "HOUR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, DAY, HOUR, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, HOUR, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, HOUR, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");
            }
            // Outgoing by hour mirrors the incoming query over Outgoingcalls with the outgoing
            // clause. B lists MONTH before YEAR, which does not matter because every layer refers
            // to columns by name.
            if (row.equals("outgoingLeg") || row.equals("outgoingLegRatio")) {
                // Relabelled rows keep their own COUNT, and nothing sums them after relabelling,
                // so one bucket can return several 'other' rows.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F." +
                        "CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY " +
                                "HOUR ORDER BY COUNT DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY, HOUR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR, " +
                                "DAY, HOUR FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION,  OUTGOINGTOTALLEGS, DAY, HOUR, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, HOUR, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, HOUR, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");

            }
            // Internal by hour: A unions the starter and end selections of Internalcalls, so an
            // internal call counts once for each side whose clause it passes, except when both
            // sides produce identical rows that UNION merges.
            if (row.equals("internalLeg") || row.equals("internalLegRatio")) {
                // The label CASE is written inline because the description join happens in C,
                // after B has aggregated raw codes. Its rules match the formatted selects used by
                // the per-direction query.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT AS COUNT, DENSE_RANK() OVER " +
                        "(ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER " +
                                "(PARTITION BY HOUR ORDER BY COUNT DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")

                        .append("INTERNALTOTALLEGS AS COUNT , MONTH, YEAR, DAY, HOUR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR) AS INTERNALTOTALLEGS ")
                        .append(" ,YEAR, MONTH, DAY, HOUR FROM( ").append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE  " +
                                "GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, CCD.CAUSECODEDESCRIPTION, " +
                                "INTERNALTOTALLEGS, DAY, HOUR, MONTH, YEAR ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, HOUR, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, HOUR, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");
            }
            // Total by hour: A unions all four leg sources, B sums each flag per code and bucket,
            // and C adds the three sums as TOTALLEGS. With one description row per code, each
            // window sum in C sees a single B row. A code with 3 incoming, 2 outgoing and 1
            // internal leg in an hour therefore gets TOTALLEGS 6.
            if (row.equals("totalLeg") || row.equals("totalLegRatio")) {
                // Ranking and relabelling use TOTALLEGS instead of COUNT. It is renamed COUNT only
                // in the outermost SELECT, which is the name getBarChart's mapper reads.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() " +
                        "OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, HOUR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY HOUR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER " +
                                "(PARTITION BY HOUR ORDER BY TOTALLEGS DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, HOUR) + SUM(OUTGOINGTOTALLEGS) OVER " +
                                "(PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, HOUR) + " +
                                "SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, HOUR)) TOTALLEGS , MONTH, YEAR, DAY, HOUR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) " +
                                "OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR) " +
                                "        AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION " +
                                "BY CAUSECODE, YEAR, MONTH, DAY, HOUR)         " +
                                "AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) " +
                                "OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, HOUR)      AS " +
                                "INTERNALTOTALLEGS")
                        .append(" ,YEAR, MONTH, DAY, HOUR FROM( ").append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming()).append(union).append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing()).append(union).append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter()).append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + HOUR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, INCOMINGTOTALLEGS, " +
                                "CAUSECODEDESCRIPTION, CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, DAY, " +
                                "HOUR, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, HOUR, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, DAY, HOUR, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC");
            }
        } else if(request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
            // Month branch: buckets are YEAR and MONTH, but ranks restart only per MONTH value, so
            // the same month of two years is ranked as one pool.
            if (row.equals("incomingLeg") || row.equals("incomingLegRatio")) {
                // Incoming by month selects only YEAR and MONTH besides the label, count and rank,
                // which matches what the month mapper reads.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER " +
                        "(ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY COUNT DESC) " +
                                "AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, MONTH, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)  AS INCOMINGTOTALLEGS ,MONTH, YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, INCOMINGTOTALLEGS," +
                                "CAUSECODEDESCRIPTION,  MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC");

            }
            // Outgoing by month uses the same layering as the incoming query, with
            // OUTGOINGTOTALLEGS as the count.
            if (row.equals("outgoingLeg") || row.equals("outgoingLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F." +
                        "CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY COUNT DESC) " +
                                "AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, OUTGOINGTOTALLEGS, " +
                                "CAUSECODEDESCRIPTION, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC");
            }
            // Internal by month unions the starter and end selections before summing, so both
            // sides of an internal call feed the same monthly total.
            if (row.equals("internalLeg") || row.equals("internalLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) " +
                        "AS ROWNUM ")
                        .append(" ,YEAR, MONTH ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER " +
                                "(PARTITION BY MONTH ORDER BY COUNT DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT, MONTH, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)  AS INTERNALTOTALLEGS ,MONTH, YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE  " +
                                "GROUP BY B.CAUSECODE, " +
                                "CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, MONTH, YEAR ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC");

            }
            // Total by month: TOTALLEGS adds the three monthly sums, so 120 incoming, 80 outgoing
            // and 15 internal legs give 215. Labels ranked sixth or lower within a month are shown
            // as 'other'.
            if (row.equals("totalLeg") || row.equals("totalLegRatio")) {
                // MONTH and YEAR appear on the first SELECT line in this query; the mapper reads
                // them by name, so their position does not matter.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() OVER (ORDER BY F." +
                        "CAUSECODEWITHFORMAT) AS ROWNUM, MONTH, YEAR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY MONTH ORDER BY TOTALLEGS DESC) AS ROWNO FROM (SELECT " +
                                "CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS " +
                                "CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH) + SUM(INTERNALTOTALLEGS) OVER " +
                                "(PARTITION BY B.CAUSECODE, YEAR, MONTH)) TOTALLEGS, MONTH, YEAR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH) " +
                                "AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)         " +
                                "AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH)      AS INTERNALTOTALLEGS")
                        .append(" ,MONTH, YEAR FROM( ").append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming()).append(union).append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing()).append(union).append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter()).append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE,CAUSECODEDESCRIPTION,  INCOMINGTOTALLEGS, " +
                                "CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC");
            }
        } else if(request.getDateType() == 3 || request.getDateType() == 4) {
            // Day-of-week branch. getBarChart's mapper keeps only YEAR and the remapped DAYOFWEEK,
            // although MONTH and DAY are also returned.
            if (row.equals("incomingLeg") || row.equals("incomingLegRatio")) {
                // Incoming by weekday: ROW_NUMBER partitions by DAYOFWEEK, so every date sharing a
                // weekday value is ranked in one pool. Over a two-week range, both dates with
                // weekday value 3 compete for the five named places.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER " +
                        "(ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, DAYOFWEEK ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY MONTH ) AS DISTINCTCOMPANYCOUNT FROM " +
                                "(SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY COUNT DESC) AS ROWNO FROM (SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD" +
                                ".CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS " +
                                "CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)  AS INCOMINGTOTALLEGS , YEAR ,MONTH, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION,  INCOMINGTOTALLEGS, DAY, DAYOFWEEK, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");

            }
            // Outgoing by weekday reads Outgoingcalls with the outgoing clause; both the ranking
            // and its maximum partition by DAYOFWEEK.
            if (row.equals("outgoingLeg") || row.equals("outgoingLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() " +
                        "OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ,MONTH, DAY, DAYOFWEEK ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAYOFWEEK ) AS DISTINCTCOMPANYCOUNT FROM " +
                                "(SELECT *, ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY COUNT DESC) AS ROWNO FROM (SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS " +
                                "NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, " +
                                "OUTGOINGTOTALLEGS, DAY, DAYOFWEEK, YEAR, MONTH " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");
            }
            // Internal by weekday unions both internal sides in A, carrying YEAR, DAYOFWEEK, DAY
            // and MONTH, so that B can sum per calendar date.
            if (row.equals("internalLeg") || row.equals("internalLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER " +
                        "(ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ,MONTH, DAY, DAYOFWEEK ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAYOFWEEK ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, " +
                                "ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY COUNT DESC) AS ROWNO FROM (SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS " +
                                "NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT, MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)  AS INTERNALTOTALLEGS ,MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Internalcalls inte").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, " +
                                "CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, DAY, DAYOFWEEK, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");
            }
            // Total by weekday: a four-leg union in A, per-date sums in B, TOTALLEGS in C, and
            // ranking per DAYOFWEEK by TOTALLEGS. ROW_NUMBER numbers equal TOTALLEGS values in no
            // fixed order, so which of two tied labels falls past rank 5 can vary between runs.
            if (row.equals("totalLeg") || row.equals("totalLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() " +
                        "OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY, DAYOFWEEK ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAYOFWEEK ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, " +
                                "ROW_NUMBER() OVER (PARTITION BY DAYOFWEEK ORDER BY TOTALLEGS DESC) AS ROWNO FROM (SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL " +
                                "THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) + SUM(INTERNALTOTALLEGS) OVER " +
                                "(PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)) TOTALLEGS , MONTH, YEAR, DAY, DAYOFWEEK FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK) AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, " +
                                "YEAR, MONTH, DAY, DAYOFWEEK)         AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY, DAYOFWEEK)      AS INTERNALTOTALLEGS")
                        .append(" ,YEAR, MONTH, DAY, DAYOFWEEK FROM( ").append(" SELECT ").append(innerSelectForIncoming)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Incomingcalls ic ").append(clauses.getIncoming()).append(union).append(" SELECT ").append(innerSelectForOutgoing)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing()).append(union).append(" SELECT ").append(innerSelectForStarterInternal)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Internalcalls ints ").append(clauses.getInternalStarter()).append(union).append(" SELECT ").append(innerSelectForEndInternal)
                        .append("," + YEAR + "," + DAY_OF_WEEK + "," + DAY + "," + MONTH).append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, CCD.CAUSECODEDESCRIPTION," +
                                " OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, DAY, DAYOFWEEK, YEAR, MONTH " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, DAYOFWEEK, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, DAY, DAYOFWEEK, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC");
            }
        } else if(request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
            // Year branch: buckets and rank partitions are both per YEAR, so 'other' here means
            // outside the top five labels of that year.
            if (row.equals("incomingLeg") || row.equals("incomingLegRatio")) {
                // Incoming by year returns YEAR as its only time column, which is all the year
                // mapper reads.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY COUNT DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' " +
                                "END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)  AS INCOMINGTOTALLEGS ,YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION,  " +
                                "INCOMINGTOTALLEGS, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC ");
            }
            // Outgoing by year uses the same four-layer shape with the outgoing clause.
            if (row.equals("outgoingLeg") || row.equals("outgoingLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, " +
                                "ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY COUNT DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' " +
                                "END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)  AS OUTGOINGTOTALLEGS ,YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, " +
                                "OUTGOINGTOTALLEGS, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, YEAR, ROWNO  ")
                        .append(orderBy).append(" YEAR ASC ");
            }
            // Internal by year unions the starter and end sides in A before the yearly sum.
            if (row.equals("internalLeg") || row.equals("internalLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY COUNT DESC) " +
                                "AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' " +
                                "END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT, YEAR FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)  AS INTERNALTOTALLEGS ,YEAR FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE  " +
                                "GROUP BY B.CAUSECODE, " +
                                "CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC ");
            }
            // Total by year: a code with 1000 incoming, 600 outgoing and 50 internal legs in one
            // year gets TOTALLEGS 1650 and is ranked against the other codes of that year.
            if (row.equals("totalLeg") || row.equals("totalLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM, YEAR ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY YEAR ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR ORDER BY TOTALLEGS DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' " +
                                "END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR) + SUM(OUTGOINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR) + SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR)) TOTALLEGS " +
                                ", YEAR FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR) AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)         " +
                                "AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR)      AS INTERNALTOTALLEGS")
                        .append(" ,YEAR FROM( ").append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming()).append(union).append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing()).append(union).append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter()).append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE  " +
                                "GROUP BY B.CAUSECODE, " +
                                "CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS , YEAR, ROWNO  ")
                        .append(orderBy).append(" YEAR ASC ");
            }
        } else {
            // Daily fallback: buckets are YEAR, MONTH and DAY, but ranking partitions by DAY
            // alone, so the 5th of two different months is ranked in one pool.
            if (row.equals("incomingLeg") || row.equals("incomingLegRatio")) {
                // Incoming by day selects YEAR, MONTH and DAY, the three columns the fallback
                // mapper reads.
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F.CAUSECODEWITHFORMAT) " +
                        "AS ROWNUM ")
                        .append(" , YEAR, MONTH, DAY ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, " +
                                "ROW_NUMBER() OVER (PARTITION BY DAY ORDER BY COUNT DESC) AS ROWNO FROM (SELECT " +
                                "CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE CCD.CAUSECODEDESCRIPTION + ' (' + B.CAUSECODE + ')' " +
                                "END AS CAUSECODEWITHFORMAT, ")
                        .append(" INCOMINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)  AS INCOMINGTOTALLEGS ,MONTH, YEAR, " +
                                "DAY FROM( ")
                        .append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, DAY, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC ");
            }
            // Outgoing by day uses the same layering with Outgoingcalls and the outgoing clause.
            if (row.equals("outgoingLeg") || row.equals("outgoingLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER (ORDER BY F." +
                        "CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY " +
                                "DAY ORDER BY COUNT DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" OUTGOINGTOTALLEGS AS COUNT, MONTH, YEAR, DAY FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)  AS OUTGOINGTOTALLEGS ,MONTH, YEAR, " +
                                "DAY FROM( ")
                        .append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, DAY, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC ");
            }
            // Internal by day unions both internal sides, then sums per code and date.
            if (row.equals("internalLeg") || row.equals("internalLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, COUNT, DENSE_RANK() OVER " +
                        "(ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR, MONTH, DAY ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER " +
                                "(PARTITION BY DAY ORDER BY COUNT DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" INTERNALTOTALLEGS AS COUNT, MONTH, YEAR, DAY FROM( ")
                        .append("SELECT DISTINCT CAUSECODE, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)  AS INTERNALTOTALLEGS ,MONTH, YEAR, DAY FROM( ")
                        .append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter())
                        .append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE  " +
                                "GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INTERNALTOTALLEGS, DAY, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, COUNT, ROWNO, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, COUNT, DAY, MONTH, YEAR, ROWNO  ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC ");
            }
            // Total by day: TOTALLEGS is computed per code and date and ranked within each DAY
            // value. With twelve labels on one day, labels ranked 6 to 12 come back as 'other',
            // each with its own count.
            if (row.equals("totalLeg") || row.equals("totalLegRatio")) {
                query.append("SELECT CASE WHEN ROWNO > 5 THEN 'other' ELSE F.CAUSECODEWITHFORMAT END as CAUSECODEWITHFORMAT, TOTALLEGS AS COUNT, DENSE_RANK() " +
                        "OVER (ORDER BY F.CAUSECODEWITHFORMAT) AS ROWNUM ")
                        .append(" ,YEAR,MONTH, DAY ")
                        .append("FROM (SELECT *, MAX(ROWNO) OVER (PARTITION BY DAY ) AS DISTINCTCOMPANYCOUNT FROM (SELECT *, ROW_NUMBER() OVER " +
                                "(PARTITION BY DAY ORDER BY TOTALLEGS DESC) AS ROWNO FROM (" +
                                "SELECT CASE WHEN B.CAUSECODE IS NULL THEN 'Unknown' WHEN CCD.CAUSECODEDESCRIPTION IS NULL THEN B.CAUSECODE ELSE " +
                                "CCD.CAUSECODEDESCRIPTION + ' (' + " +
                                "B.CAUSECODE + ')' END AS CAUSECODEWITHFORMAT, ")
                        .append(" (SUM(INCOMINGTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY) + SUM(OUTGOINGTOTALLEGS) OVER " +
                                "(PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY) + " +
                                "SUM(INTERNALTOTALLEGS) OVER (PARTITION BY B.CAUSECODE, YEAR, MONTH, DAY)) TOTALLEGS, MONTH, YEAR, DAY FROM( ")
                        .append(" SELECT DISTINCT CAUSECODE, SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY) " +
                                "AS INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)         " +
                                "AS OUTGOINGTOTALLEGS, SUM(INTERNALLEGCOUNT) OVER (PARTITION BY CAUSECODE, YEAR, MONTH, DAY)      AS INTERNALTOTALLEGS")
                        .append(" ,MONTH, YEAR, DAY FROM( ").append(" SELECT ").append(innerSelectForIncoming).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Incomingcalls ic ").append(clauses.getIncoming()).append(union).append(" SELECT ").append(innerSelectForOutgoing).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Outgoingcalls oc ").append(clauses.getOutgoing()).append(union).append(" SELECT ").append(innerSelectForStarterInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls ints ").append(clauses.getInternalStarter()).append(union).append(" SELECT ").append(innerSelectForEndInternal).append("," + YEAR + "," + DAY + "," + MONTH)
                        .append(" FROM Internalcalls inte ").append(clauses.getInternalEnd())
                        .append(" ) A ) B LEFT JOIN Causecodedescriptions ccd ON ccd.CAUSECODE = B.CAUSECODE " +
                                " GROUP BY B.CAUSECODE, CAUSECODEDESCRIPTION, INCOMINGTOTALLEGS, " +
                                "CCD.CAUSECODEDESCRIPTION, OUTGOINGTOTALLEGS, INTERNALTOTALLEGS, DAY, MONTH, YEAR " +
                                " ) C ")
                        .append(") D GROUP BY CAUSECODEWITHFORMAT, TOTALLEGS, ROWNO, DAY, MONTH, YEAR ")
                        .append(" ) F GROUP BY CAUSECODEWITHFORMAT,DISTINCTCOMPANYCOUNT, TOTALLEGS, DAY, MONTH, YEAR, ROWNO ")
                        .append(orderBy).append(" YEAR ASC, MONTH ASC, DAY ASC");
            }
        }
        // Returned without being run; getBarChart logs and executes it.
        return query;
    }

}
