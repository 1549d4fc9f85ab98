/*
 * Builds and runs SQL Server scripts that report call totals per company, with one chosen metric
 * spread across columns for each month, weekday or hour block of the requested date range.
 * resolveDColumns runs first: it queries Dim_Date or Dim_Date_Hour to find which period keys and
 * display labels fall in the range, and stores both lists on the request. getCallList then asks
 * reportDirectionQueryDelegator for a script that declares the pivot column lists, builds a PIVOT
 * query as a string and executes it with sp_executesql; the row mapper reads the period columns by
 * the raw keys stored earlier. The private helpers drop the chosen metric from the total,
 * grouped-total and GROUP BY lists, and turn the sort key into an ORDER BY body. The StringBuilder
 * fields are shared fragments that the methods copy but never modify.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyDateReportNuxtRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring repository over a NamedParameterJdbcTemplate, shared as a singleton bean, so per-request
 * state lives only in local builders and in the request object that resolveDColumns fills. Call
 * order matters: getCallList and setOrderAndSort read the raw date column list that
 * resolveDColumns stores, and the keys in that list must equal the pivot column names the
 * generated SQL produces.
 */
@Repository
public class DetailedCompanyDateReportNuxtRepository implements IDetailedCompanyDateReportNuxtRepository, LoggerSupport {
    /**
     * Direction codes compared with request.getDirection() in reportDirectionQueryDelegator: 0
     * unions outgoing and incoming calls, 1 uses outgoing only and 2 incoming only, with internal
     * calls added when requested. Any other value matches none of the three cases and yields an
     * empty query string.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Set by the constructor and used for the two lookup queries in resolveDColumns and the report
     * query in getCallList, none of which bind named parameters.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Keyword fragments placed between the per-source SELECT statements. Appending a field copies
     * its text, so the field itself is left unchanged; appending to a field directly would alter
     * every later query built by this shared bean.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Month display labels for resolveDColumns: takes each distinct month number in Dim_Date,
     * labels it with MonthName and the smallest Year seen for that month, and joins the labels
     * ordered by the month's first date. Months are keyed by number only, so two Januaries inside
     * one range share a single label showing the earlier year. The subquery is left open; the
     * caller appends the date clause and the closing alias.
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); " + "SELECT @displayColumns = CAST( STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ')  " + "WITHIN GROUP (ORDER BY FirstDate)  AS NVARCHAR(MAX)) " + "FROM (  SELECT DISTINCT MonthName, MIN(Year) OVER (PARTITION BY DATEPART(MONTH, Date)) AS Year, MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");
    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); " + "SELECT @Columns = STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') " + "FROM (    SELECT DISTINCT DATEPART(MONTH, Date) AS Ay " + " FROM Dim_Date ");
    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); WITH UniqueWeekdays AS ( " + " SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber " + " FROM Dim_Date ");
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Month) FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    /**
     * Same month numbers as the field above but ordered by each month's first date in the range,
     * so a range from November to February yields '11, 12, 1, 2'. resolveDColumns uses this order
     * for the raw column list, which in turn fixes the order of the datePivot map in getCallList.
     */
    private final StringBuilder declareRawColumnsMonthsAgo2 =  new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY FirstDate) FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month, MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");
    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); WITH UniqueWeekdays AS (  " + " SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber FROM Dim_Date ");
    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder " + "CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); " + "INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') " + "FROM STRING_SPLIT(@rawColumns, ',') " + "DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");
    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder " + " CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX)); " + " INSERT INTO #groupAggColumnBuilder " + " SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY COMPANYID),0) AS ', '[', RTRIM(LTRIM(value)), ']') " + " FROM STRING_SPLIT(@rawColumns, ',') " + " DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");
    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); " + "SET @DynamicPivotQuery ='" + " DECLARE @currentDate DATE = GETDATE();' + " + " N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");
    /**
     * Grand totals over the whole result, one per metric, picked by sumOfColumns. Their aliases
     * are the GRANDTOTAL names read by getCallList, so renaming one here needs the same change in
     * the row mapper.
     */
    private final StringBuilder sumOfCallCount = new StringBuilder(", SUM(CALLCOUNT) OVER () GRANDTOTALCALLCOUNT ");
    private final StringBuilder sumOfLegCount = new StringBuilder(", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");
    private final StringBuilder sumOfCost = new StringBuilder(", SUM(COST) OVER () GRANDTOTALCOST ");
    private final StringBuilder sumOfDuration = new StringBuilder(", SUM(DURATION) OVER () GRANDTOTALDURATION ");
    private final StringBuilder sumOfAnsweredCount = new StringBuilder(", SUM(ANSWEREDCOUNT) OVER () GRANDTOTALANSWEREDCOUNT ");
    private final StringBuilder sumOfMissedCount = new StringBuilder(", SUM(MISSEDCOUNT) OVER () GRANDTOTALMISSEDCOUNT ");
    private final StringBuilder sumOfUserMissedCount = new StringBuilder(", SUM(USERMISSED) OVER () GRANDTOTALUSERMISSED ");
    private final StringBuilder sumOfShortDuration = new StringBuilder(", SUM(SHORTDURATION) OVER () GRANDTOTALSHORTDURATION ");
    private final StringBuilder sumOfBusyCount = new StringBuilder(", SUM(BUSYCOUNT) OVER () GRANDTOTALBUSYCOUNT ");
    private final StringBuilder sumOfFaultCount = new StringBuilder(", SUM(FAULTCOUNT) OVER () GRANDTOTALFAULTCOUNT ");
    private final StringBuilder queryStartSums = new StringBuilder(" FROM (SELECT DISTINCT COMPANYID,COMPANYNAME,COMPANYCODE, ' + @groupedSums + N' ");
    /**
     * Per-company totals of the non-pivoted metrics, picked by groupedSumOfColumns. Each alias
     * repeats the column name, so the outer SELECT * and the GRANDTOTAL sums see the same names as
     * the inner rows.
     */
    private final StringBuilder sumOfCostPartition = new StringBuilder(", SUM(COST) OVER (PARTITION BY COMPANYID) COST ");
    private final StringBuilder sumOfDurationPartition = new StringBuilder(", SUM(DURATION)   OVER (PARTITION BY COMPANYID)  AS DURATION ");
    private final StringBuilder sumOfCallCountPartition = new StringBuilder(", SUM(CALLCOUNT)    OVER (PARTITION BY COMPANYID)  AS CALLCOUNT ");
    private final StringBuilder sumOfLegCountPartition = new StringBuilder(", SUM(LEGCOUNT)    OVER (PARTITION BY COMPANYID)  AS LEGCOUNT ");
    private final StringBuilder sumOfAnsweredCountPartition = new StringBuilder(", SUM(ANSWEREDCOUNT)    OVER (PARTITION BY COMPANYID)  AS ANSWEREDCOUNT ");
    private final StringBuilder sumOfMissedCountPartition = new StringBuilder(", SUM(MISSEDCOUNT)    OVER (PARTITION BY COMPANYID)  AS MISSEDCOUNT  ");
    private final StringBuilder sumOfUserMissedCountPartition = new StringBuilder(", SUM(USERMISSED)    OVER (PARTITION BY COMPANYID)  AS USERMISSED");
    private final StringBuilder sumOfShortDurationPartition = new StringBuilder(", SUM(SHORTDURATION)    OVER (PARTITION BY COMPANYID)  AS SHORTDURATION ");
    private final StringBuilder sumOfBusyCountPartition = new StringBuilder(", SUM(BUSYCOUNT)    OVER (PARTITION BY COMPANYID)  AS BUSYCOUNT ");
    private final StringBuilder sumOfFaultCountPartition = new StringBuilder(", SUM(FAULTCOUNT)    OVER (PARTITION BY COMPANYID)  AS FAULTCOUNT  ");
    /**
     * Innermost aggregate: one row per company and period, summing the per-call flags from the
     * union below. PIVOTROWKEY numbers these rows in no set order; since PIVOT groups by every
     * column it does not consume, the key keeps each company-period row separate until the window
     * sums above fold them per company. The caller appends the period column before opening the
     * union.
     */
    private final StringBuilder queryStart = new StringBuilder(" FROM( " + "SELECT COMPANYID, COMPANYNAME,COMPANYCODE, SUM(CALLCOUNT)  AS CALLCOUNT, " + "SUM(DURATION) AS DURATION, SUM(COST) AS COST, " + "SUM(LEGCOUNT)  AS LEGCOUNT, " + "SUM(SHORTDURATION)     AS SHORTDURATION, " + "SUM(MISSEDCOUNT)      AS MISSEDCOUNT, " + "SUM(ANSWEREDCOUNT)     AS ANSWEREDCOUNT, " + "SUM(FAULTCOUNT)    AS FAULTCOUNT, " + "SUM(BUSYCOUNT)     AS BUSYCOUNT, " + "SUM(USERMISSED)      AS USERMISSED, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");
    /**
     * Per-call row for outgoing calls, placed after SELECT and the period expression. LEGCOUNT is
     * 1 per row; CALLCOUNT is COMPANY1ST, or 0 once :hidecallcount is replaced by 1. ANSWERCODE 10
     * counts as answered and anything else as missed; 30 or more also counts as short duration; 20
     * to 29 counts as user-missed unless ISFAULT is 1 or CAUSECODE is 17, which counts as busy.
     * ANSWERCODE 25, ISFAULT 0, CAUSECODE 16 gives MISSEDCOUNT 1 and USERMISSED 1. The LEFT JOIN
     * keeps calls without a company row, with null company fields.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("  co.COMPANYNAME AS COMPANYNAME," + "co.COMPANYCODE AS COMPANYCODE, " + "1            AS LEGCOUNT, " + "CASE WHEN 1 = :hidecallcount " + "THEN 0 " +
            "ELSE oc.COMPANY1ST " + " END AS CALLCOUNT,  " +
            "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST, " +
            "co.COMPANYID AS COMPANYID " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID ");
    /**
     * Incoming counterpart of outgoingQuery with the same flag rules over Incomingcalls. The
     * fragment ends after the join so the incoming where clause, with its quotes doubled, can
     * follow directly.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME," + "co.COMPANYCODE AS COMPANYCODE, " + "1            AS LEGCOUNT, " + "CASE WHEN 1 = :hidecallcount THEN 0 " + "ELSE  ic.COMPANY1ST  END AS CALLCOUNT,  " +
            "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST, " +
            "co.COMPANYID AS COMPANYID " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID");
    /**
     * Internal calls credited to the company that started them through STARTERCOMPANYID. CALLCOUNT
     * is fixed at 0 here, so internal legs add to leg counts and the other flags but never to call
     * counts.
     */
    private final StringBuilder starterInternalQuery = new StringBuilder(" " +
            "co.COMPANYNAME AS COMPANYNAME," +
            "co.COMPANYCODE AS COMPANYCODE, " +
            "1            AS LEGCOUNT, " +
            "0          AS CALLCOUNT, " +
            "CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST,  " +
            "co.COMPANYID AS COMPANYID " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID");
    /**
     * The same internal calls credited to the receiving company through ENDCOMPANYID. When both
     * internal fragments are unioned, a call between two companies can appear once under each,
     * subject to their where clauses.
     */
    private final StringBuilder endInternalQuery = new StringBuilder(" " +
            "co.COMPANYNAME AS COMPANYNAME," +
            "co.COMPANYCODE AS COMPANYCODE, " +
            "1            AS LEGCOUNT, " +
            "0           AS CALLCOUNT, " +
            "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST,  " +
            "co.COMPANYID AS COMPANYID " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID");

    /**
     * Closes the union as cp and groups per company; every caller then appends the period column,
     * so the grouping becomes company plus period.
     */
    private final StringBuilder queryEnd = new StringBuilder(") cp GROUP BY COMPANYNAME, COMPANYID,COMPANYCODE ");
    /**
     * Names the aggregated table com, the source of the PIVOT.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) com ");
    private final StringBuilder selectCallMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS CallMonth, ");
    /**
     * Weekday of the call start, Monday = 1 to Sunday = 7, using the same formula as the Dim_Date
     * lists so call rows and pivot columns agree.
     */
    private final StringBuilder selectCallDay = new StringBuilder(" ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");
    /**
     * Opens the PIVOT aggregate; the caller appends the SQL column for the chosen metric from
     * CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP and then one of the closing fragments below.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotDays = new StringBuilder(" ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotHours = new StringBuilder(" ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, DURATION,COST,CALLCOUNT,LEGCOUNT,ANSWEREDCOUNT,SHORTDURATION,MISSEDCOUNT,FAULTCOUNT,BUSYCOUNT,USERMISSED, PIVOTROWKEY, ' + @Columns + ' ) C ");
    /**
     * Runs the assembled text; it has to follow the closing quote so the literal is complete.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Fills the request's raw and display date column lists for the chosen detail level. Nothing
     * happens unless the custom date column is set and belongs to
     * ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS; then two scalar queries run and their comma-joined
     * results are split and stripped, so '11, 12, 1' becomes [11, 12, 1]. An unknown detail throws
     * UnprocessableEntityException, and a null detail makes the String switch throw
     * NullPointerException.
     */
    @Override
    public void resolveDColumns(final CallListReportNuxtRequest request) throws UnprocessableEntityException {
        String customColumn = request.getCustomDateColumn();
        if (StringUtils.hasLength(customColumn) && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(customColumn)) {
            CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
            List<Breakdown> breakdownList = request.getBreakdownList();
            String detail = request.getDetail();
            StringBuilder query;
            StringBuilder displayQuery;

            switch (detail) {
                case "months" -> {
                    // Raw keys are ordered by first date, so they follow the calendar across a
                    // year boundary; the display labels use the same order, keeping the two lists
                    // aligned position for position.
                    query = new StringBuilder(declareRawColumnsMonthsAgo2.toString()).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @rawColumns");
                   displayQuery = new StringBuilder(declareDisplayColumns).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @displayColumns ");
                }
                case "hours" -> {
                    // Each breakdown closes a time range that starts where the previous one ended,
                    // the first from midnight. For maxima 8, 17 and 24 with indexes 1, 2, 3 the
                    // WHENs cover 00:00:00-08:00:00 as '1', 08:00:00-17:00:00 as '2' and
                    // 17:00:00-23:59:59 as '3'; BETWEEN is inclusive and CASE takes the first
                    // match, so 08:00:00 lands in block 1. The list must be in ascending order of
                    // max for the ranges to chain.
                    query = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); " + "WITH DistinctBlocks AS (" + "SELECT DISTINCT CASE ");
                    // AtomicInteger is a mutable holder the lambda can update, since locals
                    // captured by a lambda must be effectively final.
                    AtomicInteger previousMax = new AtomicInteger(0);

                    breakdownList.forEach(breakdown -> {
                        String min = String.format("%02d:00:00", previousMax.get());
                        // A max of "24" is written as 23:59:59 because the TIME type cannot hold
                        // 24:00:00; any other max is parsed as an hour, so a non-numeric value
                        // throws NumberFormatException.
                        String max = Objects.equals(breakdown.getMax(), "24")
                                ? "23:59:59"
                                : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                        query.append(" WHEN CAST(Date AS TIME) BETWEEN '")
                                .append(min)
                                .append("' AND '")
                                .append(max)
                                .append("'")
                                .append(" THEN '")
                                .append(String.valueOf(breakdown.getIndex()).replace("'", "''"))
                                .append("' ");

                        previousMax.set(Integer.parseInt(breakdown.getMax()));
                    });
                    // STRING_AGG orders by TimeBlock as text, so with ten or more blocks '10'
                    // sorts before '2'; 'Other' appears only when some Dim_Date_Hour row falls
                    // outside every range.
                    query.append("ELSE 'Other' END AS TimeBlock " + "FROM Dim_Date_Hour ").append(filter.getDimDateClause(request)).append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks; " + "SELECT @rawColumns");

                    AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
                    // The display query maps whole hours rather than times: each block spans min
                    // to max inclusive and the next starts at max + 1, so maxima 8, 17, 24 give
                    // hours 0-8, 9-17 and 18-24. Labels come from titles but are ordered by
                    // SortKey, the index of the same block.
                    displayQuery = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); " + "WITH DistinctBlocks AS (" + "SELECT DISTINCT CASE ");
                    StringBuilder sortKey = new StringBuilder();
                    breakdownList.forEach(breakdown -> {
                        int min = previousMaxForDisplay.get();
                        int max = Integer.parseInt(breakdown.getMax());

                        // titles are free text, so quotes are doubled for the SQL literal
                        displayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ")
                                .append(min)
                                .append(" AND ")
                                .append(max)
                                .append(" THEN '")
                                .append(String.valueOf(breakdown.getTitle()).replace("'", "''"))
                                .append("' ");
                        sortKey.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                                .append(" THEN '").append(String.valueOf(breakdown.getIndex()).replace("'", "''")).append("' ");

                        // Advancing by one keeps neighbouring hour ranges from overlapping.
                        previousMaxForDisplay.set(max + 1);
                    });
                    displayQuery.append("ELSE 'Other' END AS TimeBlock, CASE ").append(sortKey).append("ELSE 'Other' END AS SortKey " + "FROM Dim_Date_Hour ")
                            .append(filter.getDimDateClause(request))
                            .append(") SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') " +
                                    "WITHIN GROUP (ORDER BY SortKey) FROM DistinctBlocks; " + "SELECT @displayColumns");
                }
                // Weekday keys Monday = 1 to Sunday = 7 become raw columns and the DATENAME of
                // each becomes its display label, both ordered by number so positions line up.
                // DATENAME follows the session language.
                case "days" -> {
                    query = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
                            .append("WITH UniqueWeekdays AS (")
                            .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
                            .append("FROM Dim_Date ")
                            .append(filter.getDimDateClause(request))
                            .append(") ")
                            .append("SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR(MAX)), ', ') ")
                            .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                            .append("FROM UniqueWeekdays; ")
                            .append("SELECT @rawColumns");

                    displayQuery = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); ")
                            .append("WITH UniqueWeekdays AS (")
                            .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber, ")
                            .append("DATENAME(WEEKDAY, Date) AS WeekdayName ")
                            .append("FROM Dim_Date ")
                            .append(filter.getDimDateClause(request))
                            .append(") ")
                            .append("SELECT @displayColumns = STRING_AGG(WeekdayName, ', ') ")
                            .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                            .append("FROM UniqueWeekdays; ")
                            .append("SELECT @displayColumns");
                }
                default -> {
                    throw new UnprocessableEntityException("Invalid detail level: " + detail);
                }
            }

            getLogger().debug("QUERY:: " + query);
            try {
                // queryForObject expects exactly one row; an empty result or a null aggregate, as
                // when no date row matches the clause, both end as UnprocessableEntityException.
                String dates = this.jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
                if (dates == null) {
                    throw new UnprocessableEntityException("Invalid Date");
                }
                request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
            } catch (EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }

            getLogger().debug("QUERY:: " + displayQuery);
            try {
                // Display labels come from the same date range, so they pair by position with the
                // raw keys stored above.
                String dates = this.jdbcTemplate.queryForObject(displayQuery.toString(), new MapSqlParameterSource(), String.class);
                request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
            } catch (EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }
        }
    }



    /**
     * Runs the report script and maps each row, one per company, to an entity. Relies on
     * resolveDColumns having stored the raw date keys: for each key it reads the pivot cell named
     * exactly that key and the grand total named "SUM" + key. Cost values are formatted to the
     * requested decimal places, duration values go through DateTimeUtility with the request's
     * duration type, and other metrics are read as ints; a null cell stays null.
     */
    @Override
    public List<DetailedCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = this.reportDirectionQueryDelegator(reportInput);
        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            // getLong returns 0 for SQL NULL, so the getObject check keeps a missing company id,
            // and name, as null.
            String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
            Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
            // LinkedHashMap keeps the order of the raw key list built by resolveDColumns, so the
            // report columns appear in that order.
            Map<String, Object> datePivotValues = new LinkedHashMap<>();
            List<Object> grandTotalDatePivotEntities = new ArrayList<>();
            for (String date : reportInput.getCustomRawDateColumnList()) {
                Object v;
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject(date) != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(date)), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong(date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else {
                    v = resultSet.getObject(date) != null ? resultSet.getInt(date) : resultSet.getObject(date);
                }
                datePivotValues.put(date, v);

                // Grand totals come from the SUM-prefixed columns built in @sums; for key 3 that
                // is SUM3. They repeat on every row because the window spans the whole result, and
                // are collected as a list in key order.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject("SUM" + date) != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("SUM" + date)), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject("SUM" + date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong("SUM" + date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else {
                    v = resultSet.getObject("SUM" + date) != null ? resultSet.getInt("SUM" + date) : resultSet.getObject("SUM" + date);
                }

                grandTotalDatePivotEntities.add(v);
            }

            // The chosen metric was consumed by PIVOT and is absent from the result, so its flat
            // value and grand total are set to null instead of read. The call-count grand total is
            // 0 whenever internal calls are shown, COMPANYCODE falls back to an empty string, and
            // RCOUNT gives the row count before OFFSET and FETCH. The metric checked here must
            // match the one removed in sumOfColumns, groupedSumOfColumns and groupByColumns.
            return DetailedCompanyCallNuxtEntity.builder().organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "company", name, value)).build()).organizationId(value).organizationCode(resultSet.getObject("COMPANYCODE") == null ? "" : resultSet.getString("COMPANYCODE")).callCount(reportInput.getCustomDateColumn().equals("callCount") ? null : resultSet.getLong("CALLCOUNT")).duration(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATION"), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint())).cost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")), reportInput.getDigitsAfterFloatPoint())).legCount(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("LEGCOUNT")).missedCount(reportInput.getCustomDateColumn().equals("missedCallCount") ? null : resultSet.getInt("MISSEDCOUNT")).answeredCallCount(reportInput.getCustomDateColumn().equals("answeredCallCount") ? null : resultSet.getInt("ANSWEREDCOUNT")).unansweredCallCount(reportInput.getCustomDateColumn().equals("unansweredCallCount") ? null : resultSet.getInt("USERMISSED")).shortDurationCallCount(reportInput.getCustomDateColumn().equals("shortDurationCallCount") ? null : resultSet.getInt("SHORTDURATION")).faultCount(reportInput.getCustomDateColumn().equals("faultCount") ? null : resultSet.getInt("FAULTCOUNT")).busyCount(reportInput.getCustomDateColumn().equals("busyCount") ? null : resultSet.getInt("BUSYCOUNT")).datePivot(datePivotValues).grandTotalDatePivot(grandTotalDatePivotEntities).grandTotalLegCount(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("GRANDTOTALLEGCOUNT")).grandTotalCallCount(reportInput.getCustomDateColumn().equals("callCount") ? null : (reportInput.isShowInternalCalls() ? 0L : resultSet.getLong("GRANDTOTALCALLCOUNT"))).grandTotalDuration(reportInput.getCustomDateColumn().equals("duration") ? null : resultSet.getLong("GRANDTOTALDURATION")).grandTotalCost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCOST")), reportInput.getDigitsAfterFloatPoint())).grandTotalAnsweredCount(reportInput.getCustomDateColumn().equals("answeredCallCount") ? null : resultSet.getInt("GRANDTOTALANSWEREDCOUNT")).grandTotalMissedCount(reportInput.getCustomDateColumn().equals("missedCallCount") ? null : resultSet.getInt("GRANDTOTALMISSEDCOUNT")).grandTotalUnansweredCount(reportInput.getCustomDateColumn().equals("unansweredCallCount") ? null : resultSet.getInt("GRANDTOTALUSERMISSED")).grandTotalShortDuration(reportInput.getCustomDateColumn().equals("shortDurationCallCount") ? null : resultSet.getInt("GRANDTOTALSHORTDURATION")).grandTotalBusyCount(reportInput.getCustomDateColumn().equals("busyCount") ? null : resultSet.getInt("GRANDTOTALBUSYCOUNT")).grandTotalFaultCount(reportInput.getCustomDateColumn().equals("faultCount") ? null : resultSet.getInt("GRANDTOTALFAULTCOUNT")).rCount(resultSet.getLong("RCOUNT")).build();
        });
    }


    // Builds a dynamic PIVOT query run through sp_executesql; literals inside it are quote-doubled.
    private StringBuilder reportDirectionQueryDelegator(final CallListReportNuxtRequest request) {
        // The script is assembled in this order: @Columns and @rawColumns for the detail level,
        // @sums and @groupedSums, then the dynamic string with grand totals, per-company totals,
        // the per-company-period aggregate over a UNION ALL of call sources, PIVOT, GROUP BY, the
        // value filter, ORDER BY and paging, and finally sp_executesql.
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Page size for FETCH NEXT, derived by ReportHelper from perPage and top.
        long count = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
        // Internal calls are added only when the request asks for them and ReportHelper allows
        // them for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Replaces the :hidecallcount placeholder once the text is complete. The placeholder sits
        // inside the literal run by sp_executesql, where a bound parameter would not reach, so it
        // is swapped as text; 1 zeroes CALLCOUNT on every outgoing and incoming row.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // Sort key without its '-' prefix, passed to setOrderAndSort; the direction is read again
        // from the original sort there.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        List<Breakdown> breakdownList = request.getBreakdownList();
        StringBuilder declareDynamicQuotedColumns;
        StringBuilder declareDynamicRawColumns;
        StringBuilder closePivotSegment;
        // Months are the default here, so any detail other than hours or days builds a month
        // report instead of failing as in resolveDColumns. Each case sets the bracketed list, the
        // raw list and the matching PIVOT closer.
        switch (request.getDetail()) {
            default -> {
                declareDynamicQuotedColumns = new StringBuilder(this.declareQuotedColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(") AS UniqueMonths;");
                declareDynamicRawColumns = new StringBuilder(this.declareRawColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(" ) AS UniqueMonths; ");
                closePivotSegment = this.closePivotMonthsAgo;
            }
            case "hours" -> {
                // Bracketed hour-block names for the PIVOT IN list, built from the same time
                // ranges as the per-call CASE below so each call's block name matches a pivot
                // column; index 2 becomes [2] and leftovers become [Other].
                declareDynamicQuotedColumns = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); " + "WITH DistinctBlocks AS ( " + "SELECT DISTINCT CASE ");
                AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    declareDynamicQuotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("' THEN QUOTENAME('").append(String.valueOf(breakdown.getIndex()).replace("'", "''")).append("') ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') END AS TimeBlock FROM Dim_Date_Hour ").append(filter.getDimDateClause(request)).append(") SELECT @Columns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                // Raw hour-block keys for @sums and @groupedSums, taken from whole-hour ranges
                // that advance by max + 1, the same way as the display query in resolveDColumns.
                declareDynamicRawColumns = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); " + "WITH DistinctBlocks AS (" + "SELECT DISTINCT CASE ");
                AtomicInteger previousMaxi = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    int min = previousMaxi.get();
                    int max = Integer.parseInt(breakdown.getMax());
                    declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max).append(" THEN '").append(String.valueOf(breakdown.getIndex()).replace("'", "''")).append("' ");
                    previousMaxi.set(max + 1);
                });
                declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour\n").append(filter.getDimDateClause(request)).append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                closePivotSegment = this.closePivotHours;
            }
            case "days" -> {
                declareDynamicQuotedColumns = new StringBuilder(this.declareQuotedColumnsDaysAgo).append(filter.getDimDateClause(request)).append(") SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                declareDynamicRawColumns = new StringBuilder(this.declareRawColumnsDaysAgo).append(filter.getDimDateClause(request)).append(") SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                closePivotSegment = this.closePivotDays;
            }
        }
        // Declarations come first because the dynamic string is built by concatenating @sums,
        // @groupedSums and @Columns, so each variable needs its value before that concatenation
        // runs.
        query.append(declareDynamicQuotedColumns).append(declareDynamicRawColumns).append(this.declareSums).append(this.declareGroupedSums).append(this.declareDynamicPivotQuery).append(this.sumOfColumns(request));
        query.append(this.queryStartSums).append(this.groupedSumOfColumns(request)).append(this.queryStart);
        // The period column is the one non-aggregated output of the per-company-period select
        // besides the company fields; its alias matches the FOR column of the chosen PIVOT closer.
        switch (request.getDetail()){

            case "hours" -> query.append(" ,CallHourOfDay ");
            case "days" -> query.append(",CallDayOfWeek ");
            default -> query.append(",CallMonth ");
        }
        // Opens the union of call sources; each source gets SELECT, its own period expression, its
        // column fragment and its where clause.
        query.append(" FROM ( ");
        switch (request.getDirection()) {
            case ALL -> {
                query.append(this.select);
                switch (request.getDetail()){
                    case "hours" ->  {
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        // Same time ranges as @Columns, written inside the dynamic literal: each
                        // quote is doubled so that '' becomes ' when sp_executesql runs it, and a
                        // quote inside the index is written as four so it survives as '' in the
                        // executed SQL. An index a'b thus reads a''''b in the script and a'b in
                        // the result.
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24")
                                    ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });
                        // Calls outside every range fall into 'Other', which has a pivot column
                        // only if Dim_Date_Hour also holds a time outside the ranges.
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                    }
                    case "days" ->  query.append(selectCallDay);
                    default -> query.append(this.selectCallMonth);
                }
                // Where clauses from CallListFilterSelectorNuxt.createWhereClause become literal
                // text inside the dynamic string, so their quotes are doubled as well.
                query.append(this.outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''"));
                // UNION ALL keeps duplicate rows, so every call row of each source is counted.
                query.append(this.union).append(this.select);
                switch (request.getDetail()){
                    case "hours" ->  {
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24")
                                    ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                    }
                    case "days" ->  query.append(selectCallDay);
                    default -> query.append(this.selectCallMonth);
                }
                query.append(this.incomingQuery).append(clauses.getIncoming().toString().replace("'", "''"));
                // Internal calls join twice, once for the starting company and once for the
                // receiving company.
                if (includeInternal) {
                    query.append(this.union).append(this.select);
                    switch (request.getDetail()){
                        case "hours" ->  {
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24")
                                        ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        }
                        case "days" ->  query.append(selectCallDay);
                        default -> query.append(this.selectCallMonth);
                    }
                    query.append(this.starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''"));
                    query.append(this.union).append(this.select);
                    switch (request.getDetail()){
                        case "hours" ->  {
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24")
                                        ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        }
                        case "days" ->  query.append(selectCallDay);
                        default -> query.append(selectCallMonth);
                    }
                    query.append(this.endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                // Grouping per company and period ends the innermost level; the PIVOT, value
                // filter, order and paging follow.
                query.append(this.queryEnd);
                switch (request.getDetail()){
                    case "hours" ->  query.append(" ,CallHourOfDay ");
                    case "days" ->  query.append(",CallDayOfWeek ");
                    default -> query.append(",CallMonth ");
                }
                // PIVOT sums the chosen metric into one column per period key; for month detail
                // this executes as PIVOT ( SUM( mapped column ) FOR CallMonth IN ([1], [2]) ) PVT.
                query.append(this.queryEnd2).append(this.pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                // The quote before exec closes the dynamic literal. OFFSET comes from
                // ReportHelper.resolveOffset and FETCH NEXT from count, so a count of 20 ends the
                // text with OFFSET n ROWS FETCH NEXT 20 ROWS ONLY.
                query.append(this.groupByColumns(request)).append(CallListUtil.callListOrgValueFilterWhereClause(request, false)).append(this.orderBy).append(this.setOrderAndSort(request, tempSort)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY").append("' ").append(this.exec);
            }
            // Outgoing calls, plus internal calls credited to the starting company when internal
            // calls are included.
            case OUTGOING -> {
                query.append(this.select);
                switch (request.getDetail()) {
                    case "hours" -> {
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24")
                                    ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                    }
                    case "days" -> query.append(selectCallDay);
                    default -> query.append(this.selectCallMonth);
                }
                query.append(this.outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''"));
                if (includeInternal) {
                    query.append(this.union).append(this.select);
                    switch (request.getDetail()) {
                        case "hours" -> {
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24")
                                        ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        }
                        case "days" -> query.append(selectCallDay);
                        default -> query.append(this.selectCallMonth);
                    }
                    query.append(this.starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''"));
                }
                query.append(this.queryEnd);
                switch (request.getDetail()){
                    case "hours" ->  query.append(" ,CallHourOfDay ");
                    case "days" ->  query.append(",CallDayOfWeek ");
                    default -> query.append(",CallMonth ");
                }
                query.append(this.queryEnd2).
                        append(this.pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                query.append(this.groupByColumns(request)).
                        append(CallListUtil.callListOrgValueFilterWhereClause(request, false)).
                        append(this.orderBy).append(this.setOrderAndSort(request, tempSort)).
                        append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY").append("' ").
                        append(this.exec);
            }
            // Incoming calls, plus internal calls credited to the receiving company when internal
            // calls are included.
            case INCOMING -> {
                query.append(this.select);
                switch (request.getDetail()) {
                    case "hours" -> {
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24")
                                    ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                    }
                    case "days" -> query.append(selectCallDay);
                    default -> query.append(this.selectCallMonth);
                }
                query.append(this.incomingQuery).append(clauses.getIncoming().toString().replace("'", "''"));
                if (includeInternal) {
                    query.append(this.union).append(this.select);
                    switch (request.getDetail()) {
                        case "hours" -> {
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24")
                                        ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''")).append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        }
                        case "days" -> query.append(selectCallDay);
                        default -> query.append(this.selectCallMonth);
                    }
                    query.append(this.endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                query.append(this.queryEnd);
                switch (request.getDetail()){
                    case "hours" ->  query.append(" ,CallHourOfDay ");
                    case "days" ->  query.append(",CallDayOfWeek ");
                    default -> query.append(",CallMonth ");
                }
                query.append(this.queryEnd2).
                        append(this.pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                query.append(this.groupByColumns(request)).
                        append(CallListUtil.callListOrgValueFilterWhereClause(request, false)).
                        append(this.orderBy).append(this.setOrderAndSort(request, tempSort)).
                        append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY").append("' ").
                        append(this.exec);
            }
            // Unknown direction codes produce an empty script.
            default -> query = new StringBuilder();
        }
        // Substitution runs once over the finished text and covers every occurrence in the
        // outgoing and incoming fragments; with hidden call counts they read CASE WHEN 1 = 1 THEN
        // 0.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the grand-total select list with all ten metrics and removes the one the custom date
     * column pivots, because that column no longer exists after PIVOT. For 'cost' the result lacks
     * the GRANDTOTALCOST fragment; an unrecognised column name keeps all ten, and an empty or null
     * custom column returns an empty string.
     */
    private String sumOfColumns(final CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        } else {
            StringBuilder sumOfColumns = new StringBuilder();
            sumOfColumns.append(this.sumOfCost).append(this.sumOfCallCount).append(this.sumOfLegCount).append(this.sumOfDuration).append(this.sumOfAnsweredCount).append(this.sumOfBusyCount).append(this.sumOfUserMissedCount).append(this.sumOfMissedCount).append(this.sumOfFaultCount).append(this.sumOfShortDuration);
            return request.getCustomDateColumn().equals("callCount") ? sumOfColumns.toString().replace(this.sumOfCallCount, "")
                    : (request.getCustomDateColumn().equals("legCount") ? sumOfColumns.toString().replace(this.sumOfLegCount, "")
                    : (request.getCustomDateColumn().equals("duration") ? sumOfColumns.toString().replace(this.sumOfDuration, "")
                    : (request.getCustomDateColumn().equals("answeredCallCount") ? sumOfColumns.toString().replace(this.sumOfAnsweredCount, "")
                    : (request.getCustomDateColumn().equals("unansweredCallCount") ? sumOfColumns.toString().replace(this.sumOfUserMissedCount, "")
                    : (request.getCustomDateColumn().equals("shortDurationCallCount") ? sumOfColumns.toString().replace(this.sumOfShortDuration, "")
                    : (request.getCustomDateColumn().equals("missedCallCount") ? sumOfColumns.toString().replace(this.sumOfMissedCount, "")
                    : (request.getCustomDateColumn().equals("faultCount") ? sumOfColumns.toString().replace(this.sumOfFaultCount, "")
                    : (request.getCustomDateColumn().equals("busyCount") ? sumOfColumns.toString().replace(this.sumOfBusyCount, "")
                    : (request.getCustomDateColumn().equals("cost") ? sumOfColumns.toString().replace(this.sumOfCost, "")
                    : sumOfColumns.toString())))))))));
        }
    }

    /**
     * Per-company counterpart of sumOfColumns using PARTITION BY COMPANYID; again the pivoted
     * metric is removed, so the remaining aliases are the flat per-company values getCallList
     * reads.
     */
    private String groupedSumOfColumns(final CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        } else {
            StringBuilder sumOfColumns = new StringBuilder();
            sumOfColumns.append(this.sumOfCallCountPartition).append(this.sumOfLegCountPartition).append(this.sumOfDurationPartition).append(this.sumOfCostPartition).append(this.sumOfAnsweredCountPartition).append(this.sumOfBusyCountPartition).append(this.sumOfUserMissedCountPartition).append(this.sumOfMissedCountPartition).append(this.sumOfFaultCountPartition).append(this.sumOfShortDurationPartition);
            return request.getCustomDateColumn().equals("callCount") ? sumOfColumns.toString().replace(this.sumOfCallCountPartition, "")
                    : (request.getCustomDateColumn().equals("legCount") ? sumOfColumns.toString().replace(this.sumOfLegCountPartition, "")
                    : (request.getCustomDateColumn().equals("duration") ? sumOfColumns.toString().replace(this.sumOfDurationPartition, "")
                    : (request.getCustomDateColumn().equals("cost") ? sumOfColumns.toString().replace(this.sumOfCostPartition, "")
                    : (request.getCustomDateColumn().equals("answeredCallCount") ? sumOfColumns.toString().replace(this.sumOfAnsweredCountPartition, "")
                    : (request.getCustomDateColumn().equals("unansweredCallCount") ? sumOfColumns.toString().replace(this.sumOfUserMissedCountPartition, "")
                    : (request.getCustomDateColumn().equals("shortDurationCallCount") ? sumOfColumns.toString().replace(this.sumOfShortDurationPartition, "")
                    : (request.getCustomDateColumn().equals("missedCallCount") ? sumOfColumns.toString().replace(this.sumOfMissedCountPartition, "")
                    : (request.getCustomDateColumn().equals("faultCount") ? sumOfColumns.toString().replace(this.sumOfFaultCountPartition, "")
                    : (request.getCustomDateColumn().equals("busyCount") ? sumOfColumns.toString().replace(this.sumOfBusyCountPartition, "")
                    : sumOfColumns.toString())))))))));
        }
    }

    /**
     * Builds the GROUP BY for the per-company level and drops the pivoted metric from it. Each
     * replacement matches the name plus its trailing comma; duration also needs the leading space,
     * so ' DURATION,' is removed while 'SHORTDURATION,' stays. An empty custom column returns an
     * empty string.
     */
    private String groupByColumns(final CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        } else {
            StringBuilder groupByColumns = new StringBuilder();
            groupByColumns.append(this.groupByAll);
            return request.getCustomDateColumn().equals("callCount") ? groupByColumns.toString().replace("CALLCOUNT,", "")
                    : (request.getCustomDateColumn().equals("legCount") ? groupByColumns.toString().replace("LEGCOUNT,", "")
                    : (request.getCustomDateColumn().equals("duration") ? groupByColumns.toString().replace(" DURATION,", "")
                    : (request.getCustomDateColumn().equals("answeredCallCount") ? groupByColumns.toString().replace("ANSWEREDCOUNT,", "")
                    : (request.getCustomDateColumn().equals("unansweredCallCount") ? groupByColumns.toString().replace("USERMISSED,", "")
                    : (request.getCustomDateColumn().equals("shortDurationCallCount") ? groupByColumns.toString().replace("SHORTDURATION,", "")
                    : (request.getCustomDateColumn().equals("missedCallCount") ? groupByColumns.toString().replace("MISSEDCOUNT,", "")
                    : (request.getCustomDateColumn().equals("faultCount") ? groupByColumns.toString().replace("FAULTCOUNT,", "")
                    : (request.getCustomDateColumn().equals("busyCount") ? groupByColumns.toString().replace("BUSYCOUNT,", "")
                    : (request.getCustomDateColumn().equals("cost") ? groupByColumns.toString().replace("COST,", "")
                    : groupByColumns.toString())))))))));
        }
    }

    /**
     * Produces the ORDER BY body. Metric keys sort by their column, all but organization with
     * COMPANYNAME as tie-breaker. Any other key counts as a pivot column only when it equals one
     * of the raw date keys and is then bracketed: sort '-11' with raw keys [11, 12] gives ' [11]
     * DESC'. Everything else falls back to ' COMPANYNAME asc'.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, final String sort) {
        StringBuilder orderKey = new StringBuilder();
        String tempSort;
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        } else {
            tempSort = request.getSort();
        }

        // A null sort is treated as an unknown key.
        // The direction always comes from the "-" prefix of request.getSort(). For example,
        // "-cost" gives " COST DESC,COMPANYNAME ".
        switch(Objects.requireNonNullElse(sort, "")) {
            case "cost" -> orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "organization" -> orderKey.append(" COMPANYNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            case "legCount" -> orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "callCount" -> orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "duration" -> orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "answeredCallCount" -> orderKey.append("ANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "missedCallCount" -> orderKey.append("MISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "unansweredCallCount" -> orderKey.append("USERMISSED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "shortDurationCallCount" -> orderKey.append("SHORTDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "busyCount" -> orderKey.append("BUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            case "faultCount" -> orderKey.append("FAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",COMPANYNAME ");
            default -> {
                // Matching compares the stripped key with the exact strings stored by
                // resolveDColumns, so the bracketed name is one of the pivot columns.
                if (tempSort != null && StringUtils.hasLength(request.getCustomDateColumn()) &&
                        !CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) &&
                        request.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    orderKey.append(" [").append(tempSort).append("]").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else {
                    orderKey.append(" COMPANYNAME ").append("asc");
                }
            }
        }
        return orderKey;
    }

    /**
     * Constructor injection of the JDBC template used by both query methods.
     */
    public DetailedCompanyDateReportNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
