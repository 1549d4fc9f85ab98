/*
 * Builds and runs SQL Server queries for a company summary report whose chosen measure (call
 * count, leg count, duration or cost) is spread into one column per month, weekday or custom hour
 * block. resolveDColumns must run first: it asks Dim_Date or Dim_Date_Hour which period columns
 * exist for the request and stores their raw keys and display labels on the request. getCallList
 * then has reportDirectionQueryDelegator assemble one T-SQL batch. The batch declares column
 * lists, builds a dynamic PIVOT string and runs it through sp_executesql, and getCallList maps
 * each company row using the stored raw keys. The StringBuilder fields hold fixed SQL fragments
 * that the methods copy or read and never append to.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyDateReportNuxtRepository;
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
 * Spring creates one shared instance, so all per-request state lives in local builders and on the
 * request object, never in fields.
 */
@Repository
public class SummaryCompanyDateReportNuxtRepository implements ISummaryCompanyDateReportNuxtRepository , LoggerSupport {


    /**
     * Direction code for the full report: outgoing and incoming legs, plus both sides of internal
     * calls when internal calls are included.
     */
    private static final int ALL = 0;

    /**
     * Direction code for outgoing legs, joined by the starter side of internal calls when those
     * are included.
     */
    private static final int OUTGOING = 1;

    /**
     * Direction code for incoming legs, joined by the ending side of internal calls when those are
     * included.
     */
    private static final int INCOMING = 2;


    /**
     * Set once by the constructor. Every query in this class runs through it with no bound
     * parameters, since all values are spliced into the SQL text.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * These fragments are shared by all requests. Methods append them to fresh builders or copy
     * them, so their text stays the same between calls. Leading and trailing spaces keep
     * neighbouring fragments from running together.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Collects the distinct MonthName values from Dim_Date into one comma list ordered by month
     * number. Callers append the date filter and close the derived table, so a range covering
     * months 1 to 3 yields those three names in month order.
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); SELECT @displayColumns = CAST( STRING_AGG(CAST(MonthName AS NVARCHAR(MAX)), ', ')  WITHIN GROUP (ORDER BY Month)  AS NVARCHAR(MAX)) FROM (  SELECT DISTINCT MonthName, DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') FROM (    SELECT DISTINCT DATEPART(MONTH, Date) AS Ay  FROM Dim_Date ");
    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); WITH UniqueWeekdays AS (  SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber  FROM Dim_Date ");
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Month) FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    /**
     * Same month-number list, used by resolveDColumns, which adds a trailing SELECT so the value
     * comes back as a single row.
     */
    private final StringBuilder declareRawColumnsMonthsAgo2 = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Month) FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); WITH UniqueWeekdays AS (   SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber FROM Dim_Date ");
    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");
    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY COMPANYID),0) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");
    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");
    /**
     * Grand totals over all companies for each base measure. sumOfColumns leaves out the measure
     * being pivoted, because the pivot consumes that column.
     */
    private final StringBuilder sumOfCallCount = new StringBuilder(", SUM(CALLCOUNT) OVER () GRANDTOTALCALLCOUNT ");
    private final StringBuilder sumOfLegCount = new StringBuilder(", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");
    private final StringBuilder sumOfCost = new StringBuilder(", SUM(COST) OVER () GRANDTOTALCOST ");
    private final StringBuilder sumOfDuration = new StringBuilder(", SUM(DURATION) OVER () GRANDTOTALDURATION ");
    private final StringBuilder queryStartSums = new StringBuilder(" FROM (SELECT DISTINCT COMPANYID,COMPANYNAME,COMPANYCODE, ' + @groupedSums + N' ");
    /**
     * Per-company totals of the measures that stay as plain columns; groupedSumOfColumns drops the
     * pivoted one.
     */
    private final StringBuilder sumOfCostPartition = new StringBuilder(", SUM(COST) OVER (PARTITION BY COMPANYID) COST ");
    private final StringBuilder sumOfDurationPartition = new StringBuilder(", SUM(DURATION)   OVER (PARTITION BY COMPANYID)  AS DURATION ");
    private final StringBuilder sumOfCallCountPartition = new StringBuilder(", SUM(CALLCOUNT)    OVER (PARTITION BY COMPANYID)  AS CALLCOUNT ");
    private final StringBuilder sumOfLegCountPartition = new StringBuilder(", SUM(LEGCOUNT)    OVER (PARTITION BY COMPANYID)  AS LEGCOUNT ");
    /**
     * Innermost aggregate: one row per company and period, with summed measures. PIVOTROWKEY gives
     * each of those rows its own number. PIVOT groups by every column it does not pivot, so each
     * row stays separate, and the partitioned sums above then fold them back per company.
     */
    private final StringBuilder queryStart = new StringBuilder(" FROM( SELECT COMPANYID, COMPANYNAME,COMPANYCODE, SUM(CALLCOUNT)  AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST, SUM(LEGCOUNT)  AS LEGCOUNT, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");
    /**
     * One outgoing leg per row, counted as LEGCOUNT 1. The :hidecallcount placeholder is replaced
     * with 0 or 1 as text at the end of assembly; with 1, every call count becomes 0. The LEFT
     * JOIN keeps legs with no matching company row, with null company columns.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("  co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE oc.COMPANY1ST  END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID ");
    /**
     * Incoming counterpart of the outgoing leg selection. It has the same placeholder and the same
     * columns in the same order, so the UNION ALL lines up.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE  ic.COMPANY1ST  END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID");
    /**
     * Internal calls attributed to the starting company. They add legs, duration and cost but
     * never calls, since CALLCOUNT is fixed at 0.
     */
    private final StringBuilder starterInternalQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, 1            AS LEGCOUNT, 0          AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID");
    /**
     * Internal calls attributed to the ending company, so with both sides included an internal
     * call adds one leg to each company.
     */
    private final StringBuilder endInternalQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, 1            AS LEGCOUNT, 0           AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, co.COMPANYID AS COMPANYID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID");
    /**
     * Closes the leg union and groups it per company. The caller appends the period column right
     * after, which is why the text ends without a trailing comma.
     */
    private final StringBuilder queryEnd = new StringBuilder(") cp GROUP BY COMPANYNAME, COMPANYID,COMPANYCODE ");
    /**
     * Alias for the grouped source that the PIVOT reads.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) com ");
    private final StringBuilder selectCallMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS CallMonth, ");
    /**
     * Period key for daily detail, using the same Monday-first numbering as the weekday column
     * lists.
     */
    private final StringBuilder selectCallDay = new StringBuilder(" ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");
    /**
     * Opens the PIVOT aggregate. The caller appends the SQL column of the chosen measure and then
     * one of the closing fragments below.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotDays = new StringBuilder(" ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotHours = new StringBuilder(" ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE,DURATION,COST,CALLCOUNT,LEGCOUNT, PIVOTROWKEY, ' + @Columns + ' ) C ");
    /**
     * Closes the batch by running the finished string. The declarations before it must already
     * have set every variable it concatenates.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");


    /**
     * Fills the request with the period columns for the report: the raw keys that name the pivot
     * columns and, in matching order, the labels shown to the user. Months and days come from
     * Dim_Date and custom hour blocks from Dim_Date_Hour, each restricted by the date clause built
     * from the request. Both lists are read later by getCallList and setOrderAndSort, so this must
     * run before them.
     */
    @Override
    public void resolveDColumns(CallListReportNuxtRequest request) throws UnprocessableEntityException {
        // Nothing is resolved when no custom column is set or it is not in
        // CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS; the request lists then stay as they
        // were.
        String customColumn = request.getCustomDateColumn();
        if (!StringUtils.hasLength(customColumn) || !CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(customColumn)) {
            return;
        }

        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        List<Breakdown> breakdownList = request.getBreakdownList();

        String detail = request.getDetail();
        StringBuilder query;
        StringBuilder displayQuery;

        // Switching on a null detail throws NullPointerException. Any value other than months,
        // days or hours is rejected by the default branch.
        switch (detail) {
            case "months":
                // The fixed prefix is copied so the shared field is not changed. The final SELECT
                // returns the aggregated variable as the single result row.
                query = new StringBuilder(declareRawColumnsMonthsAgo2.toString()).
                        append(filter.getDimDateClause(request)).
                        append(") AS UniqueMonths; SELECT @rawColumns");
                // Month names are ordered by month number, the same key as the raw list, so the
                // i-th name labels the i-th raw column.
                displayQuery = new StringBuilder(declareDisplayColumns).
                        append(filter.getDimDateClause(request)).
                        append(") AS UniqueMonths; SELECT @displayColumns ");
                break;

            case "days":
                // Weekday numbers use the Monday-first formula, giving a list such as 1, 2, 3, 4,
                // 5 for a Monday-to-Friday range.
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

                // Pairs each weekday number with DATENAME, whose text follows the session
                // language, and orders the names by weekday number so they line up with the raw
                // list.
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

                break;

            case "hours":
                // Each breakdown entry closes a time block that starts where the previous one
                // ended. The CASE maps every Dim_Date_Hour row to the index of its block.
                query = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                // An AtomicInteger carries the previous upper bound between lambda calls, because
                // a plain local int captured by the lambda could not be reassigned.
                AtomicInteger previousMax = new AtomicInteger(0);

                breakdownList.forEach(breakdown -> {
                    // The block starts at the previous max (0 for the first entry), written as a
                    // TIME literal: a previous max of 8 gives 08:00:00.
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max;

                    // 24 cannot be written as a TIME literal, so the last block ends at 23:59:59
                    // instead. Any other max must parse as an integer, or parseInt throws
                    // NumberFormatException.
                    if (Objects.equals(breakdown.getMax(), "24")) {
                        max = "23:59:59";
                    } else {
                        max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    }

                    // Quotes in the index are doubled because it becomes a SQL string literal. A
                    // row on a shared boundary matches the first WHEN that covers it, since CASE
                    // stops at its first true branch.
                    query.append(" WHEN CAST(Date AS TIME) BETWEEN ")
                            .append("'").append(min).append("'")
                            .append(" AND ").append("'").append(max).append("'")
                            .append(" THEN ").append("'").append(String.valueOf(breakdown.getIndex()).replace("'", "''")).append("' ");

                    // The next block starts at this max, not max + 1. With maxes 8, 17 and 24 the
                    // blocks are 00:00:00 to 08:00:00, 08:00:00 to 17:00:00 and 17:00:00 to
                    // 23:59:59, and 08:00:00 falls into the first.
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

                // Rows outside every block become Other. The block keys are aggregated in
                // TimeBlock order and returned by the trailing SELECT.
                query.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks; ").append("SELECT @rawColumns");

                // The display list needs two CASE expressions over the same hour ranges: one for
                // the block titles and one for the indexes used to order them.
                AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
                StringBuilder displaySortKey = new StringBuilder();

                displayQuery = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                breakdownList.forEach(breakdown -> {
                    // Here the bounds are whole hours from DATEPART, so each range includes both
                    // ends and the next block starts one hour later.
                    int min = previousMaxForDisplay.get();
                    int max = Integer.parseInt(breakdown.getMax());

                    displayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ")
                            .append(min)
                            .append(" AND ")
                            .append(max)
                            .append(" THEN ")
                            .append("'").append(String.valueOf(breakdown.getTitle()).replace("'", "''")).append("'")
                            .append(" ");
                    // Sorting the titles by index, not by title text, keeps them in the same order
                    // as the raw keys, which are ordered by index too.
                    displaySortKey.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                            .append(" THEN '").append(String.valueOf(breakdown.getIndex()).replace("'", "''")).append("' ");

                    // With maxes 8, 17 and 24, the hour ranges become 0 to 8, 9 to 17 and 18 to
                    // 24.
                    previousMaxForDisplay.set(max + 1);
                });

                // The sort-key CASE is spliced in after the title CASE, so both columns come from
                // the same DISTINCT row.
                displayQuery.append("ELSE 'Other' END AS TimeBlock, CASE ").append(displaySortKey).append("ELSE 'Other' END AS SortKey FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY SortKey) FROM DistinctBlocks; ").append("SELECT @displayColumns");

                break;

            default:
                // Unknown detail levels are reported as unprocessable here, whereas
                // reportDirectionQueryDelegator treats them as months.
                throw new UnprocessableEntityException("Invalid detail level: " + detail);
        }

        getLogger().debug("QUERY:: " + query);
        String dates;
        try {
            // queryForObject expects exactly one row, which the trailing SELECT of the variable
            // supplies. The parameter source is empty because the SQL has no named parameters.
            dates = jdbcTemplate
                    .queryForObject(
                            query.toString(),
                            new MapSqlParameterSource(),
                            String.class
                    );
        } catch (EmptyResultDataAccessException e) {
            // A result with no rows is turned into the report's own validation error.
            throw new UnprocessableEntityException("Invalid Date");
        }

        // STRING_AGG joins with a comma and a space, so splitting on commas and stripping each
        // part turns 1, 2, 3 into the keys 1, 2 and 3.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());

        getLogger().debug("QUERY:: " + displayQuery);
        try {
            dates = jdbcTemplate
                    .queryForObject(
                            displayQuery.toString(),
                            new MapSqlParameterSource(),
                            String.class
                    );
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // The labels are split the same way and stored beside the raw keys, matched by position.
        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
    }

    /**
     * Runs the assembled pivot query and maps each row to one company. It reads the period columns
     * named in the request's raw key list, so resolveDColumns must have filled that list first.
     * Each key k is read both as column k and as its grand-total column SUMk.
     */
    @Override
    public List<SummaryCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportDirectionQueryDelegator(reportInput);
        return jdbcTemplate
                .query(
                        query.toString(),
                        (resultSet, rowNum) -> {
                            // getLong returns 0 for SQL NULL, so the id is checked with getObject
                            // first. This keeps a missing company, which the LEFT JOIN allows, as
                            // null instead of id 0.
                            String name = resultSet.getObject("COMPANYNAME") == null ? null : resultSet.getString("COMPANYNAME");
                            Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
                            // Only an explicit true appends the company code: a company named
                            // North with code N1 is shown as North (N1). An empty code or a null
                            // name leaves the name unchanged.
                            if (Objects.nonNull(reportInput.getShowUnitCode())) {
                                if (reportInput.getShowUnitCode()) {
                                    if (!StringUtils.isEmpty(resultSet.getString("COMPANYCODE"))) {
                                        name = name != null
                                                ? name.concat(" ")
                                                .concat("(")
                                                .concat(resultSet.getString("COMPANYCODE"))
                                                .concat(")")
                                                : null;
                                    }
                                }
                            }
                            // A LinkedHashMap keeps the period values in the order of the raw key
                            // list, which is the order the column lists were built in.
                            Map<String, Object> datePivotValues = new LinkedHashMap<>();
                            Object v;
                            List<Object> grandTotalDatePivotEntities = new ArrayList<>();
                            // Each raw key is also the name of a result column, because the pivot
                            // names its output columns after the values in @Columns.
                            for (String date : reportInput.getCustomRawDateColumnList()) {
                                // Cost cells are rendered with the requested number of decimals; a
                                // null cell is passed through unchanged.
                                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                                    v = resultSet.getObject(date) != null
                                            ? Formatter
                                            .formatFloatingPoint(
                                                    String.valueOf(resultSet.getDouble(date)),
                                                    reportInput.getDigitsAfterFloatPoint()
                                            )
                                            : resultSet.getObject(date);
                                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                                    // Duration cells go through setDurationOfReports with the
                                    // requested unit and precision.
                                    v = resultSet.getObject(date) != null
                                            ? DateTimeUtility
                                            .setDurationOfReports(
                                                    resultSet.getLong(date),
                                                    reportInput.getDurationType(),
                                                    reportInput.getDigitsAfterFloatPoint())
                                            : resultSet.getObject(date);
                                } else {
                                    // Count measures are read as int.
                                    v = resultSet.getObject(date) != null
                                            ? resultSet.getInt(date)
                                            : resultSet.getObject(date);
                                }
                                datePivotValues.put(date, v);

                                // The grand total for the same period comes from the SUMk column
                                // that @sums added, and is formatted the same way as the cell.
                                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                                    v = resultSet.getObject("SUM" + date) != null
                                            ? Formatter
                                            .formatFloatingPoint(
                                                    String.valueOf(resultSet.getDouble("SUM" + date)),
                                                    reportInput.getDigitsAfterFloatPoint()
                                            )
                                            : resultSet.getObject("SUM" + date);
                                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                                    v = resultSet.getObject(date) != null
                                            ? DateTimeUtility
                                            .setDurationOfReports(
                                                    resultSet.getLong("SUM" + date),
                                                    reportInput.getDurationType(),
                                                    reportInput.getDigitsAfterFloatPoint())
                                            : resultSet.getObject(date);
                                } else {
                                    v = resultSet.getObject("SUM" + date) != null
                                            ? resultSet.getInt("SUM" + date)
                                            : resultSet.getObject("SUM" + date);
                                }
                                // The totals list is positional: its i-th entry belongs to the
                                // i-th raw key, which the map keys also follow.
                                grandTotalDatePivotEntities.add(v);

                            }

                            // The measure chosen as the custom column is spread over datePivot, so
                            // its plain and grand-total fields are left null; the result set has
                            // no such plain column after the pivot. When internal calls are shown,
                            // the call-count grand total is reported as 0. RCOUNT gives the number
                            // of rows matching the filter before paging.
                            return SummaryCompanyCallNuxtEntity
                                    .builder()
                                    .organization(ActionableData
                                            .builder()
                                            .text(name)
                                            .values(ReportUtility.buildActionableDataValue("organization", "company", name, value))
                                            .build())
                                    .organizationId(value)
                                    .callCount(reportInput.getCustomDateColumn().equals("callCount") ? null : resultSet.getLong("CALLCOUNT"))
                                    .duration(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility
                                            .setDurationOfReports(
                                                    resultSet.getLong("DURATION"),
                                                    reportInput.getDurationType(),
                                                    reportInput.getDigitsAfterFloatPoint()))
                                    .cost(reportInput.getCustomDateColumn().equals("cost") ?
                                            null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")), reportInput.getDigitsAfterFloatPoint())
                                    )
                                    .legCount(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("LEGCOUNT"))
                                    .datePivot(datePivotValues)
                                    .grandTotalDatePivot(grandTotalDatePivotEntities)
                                    .legCountGrandTotal(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("GRANDTOTALLEGCOUNT"))
                                    .callCountGrandTotal(reportInput.getCustomDateColumn().equals("callCount") ? null : (reportInput.isShowInternalCalls() ? 0L : resultSet.getLong("GRANDTOTALCALLCOUNT")))
                                    .durationGrandTotal(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility
                                            .setDurationOfReports(
                                                    resultSet.getLong("GRANDTOTALDURATION"),
                                                    reportInput.getDurationType(),
                                                    reportInput.getDigitsAfterFloatPoint()))
                                    .costGrandTotal(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCOST")), reportInput.getDigitsAfterFloatPoint()))
                                    .rCount(resultSet.getLong("RCOUNT"))
                                    .build();
                        }
                );
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        // The where clauses for each leg source come from the request and have their quotes
        // doubled when spliced into the dynamic string.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // count, the number of rows fetched after OFFSET, comes from the page size and the top
        // setting through ReportHelper.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // Internal legs are added only when the request asks for them and ReportHelper allows them
        // for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        // The hide-call-count flag becomes the literal 0 or 1 that later replaces the
        // :hidecallcount placeholder.
        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;
        // A leading minus marks a descending sort. The stripped name selects the ORDER BY column
        // in setOrderAndSort, which reads the minus again from the request.
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        List<Breakdown> breakdownList = request.getBreakdownList();


        // Each of these is assigned exactly once in the switch below, which lets the hour lambdas
        // capture them.
        StringBuilder declareDynamicQuotedColumns;
        StringBuilder declareDynamicRawColumns;
        StringBuilder closePivotSegment;

        // Unlike in resolveDColumns, any detail other than hours or days builds month columns.
        switch (request.getDetail()) {
            case "hours":
                // Hour blocks for @Columns, with the same TIME boundaries as the raw key query in
                // resolveDColumns. Each index is wrapped with QUOTENAME so the list can serve
                // directly as pivot column names: indexes 1, 2, 3 give [1], [2], [3].
                declareDynamicQuotedColumns = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); WITH DistinctBlocks AS ( SELECT DISTINCT CASE ");
                AtomicInteger previousMax = new AtomicInteger(0);

                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max;

                    if (Objects.equals(breakdown.getMax(), "24")) {
                        max = "23:59:59";
                    } else {
                        max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    }

                    declareDynamicQuotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN ").append("'").append(min).append("'").append(" AND ").append("'").append(max).append("'")
                            .append(" THEN ").append("QUOTENAME('").append(String.valueOf(breakdown.getIndex()).replace("'", "''")).append("')").append(" ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                // Rows outside every block become [Other], and the bracketed names are ordered by
                // their text.
                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') END AS TimeBlock FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") " +
                                "SELECT @Columns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");

                // Unbracketed keys for @rawColumns. They use whole-hour DATEPART ranges in which
                // each block starts one hour after the previous max, as in the display query of
                // resolveDColumns.
                declareDynamicRawColumns = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
                AtomicInteger previousMaxi = new AtomicInteger(0);

                breakdownList.forEach(breakdown -> {
                    int min = previousMaxi.get();
                    int max = Integer.parseInt(breakdown.getMax());
                    // The index is a plain SQL string literal here, so its quotes are doubled
                    // once.
                    declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max).append(" THEN ").append("'").append(String.valueOf(breakdown.getIndex()).replace("'", "''")).append("'").append(" ");

                    previousMaxi.set(max + 1);
                });

                // The newline separates the table name from the appended date clause.
                declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour\n").append(filter.getDimDateClause(request)).append(") " +
                        "SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");

                // Hour detail pivots on the CallHourOfDay key produced by the leg selects.
                closePivotSegment = closePivotHours;

                break;
            case "days":
                // Weekday numbers for @Columns, bracketed and ordered Monday first.
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsDaysAgo)
                        .append(filter.getDimDateClause(request))
                        .append(") " +
                                "SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");

                // The same weekday numbers, unbracketed, for @rawColumns.
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsDaysAgo)
                        .append(filter.getDimDateClause(request))
                        .append(") " +
                                "SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");

                closePivotSegment = closePivotDays;
                break;
            case "months":
            default:
                // Month numbers, bracketed, for @Columns. The fragment opens a derived table,
                // which this code closes with the UniqueMonths alias.
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsMonthsAgo)
                        .append(filter.getDimDateClause(request))
                        .append(") AS UniqueMonths;");

                // Unbracketed month numbers for @rawColumns.
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsMonthsAgo)
                        .append(filter.getDimDateClause(request))
                        .append(" ) AS UniqueMonths; ");

                closePivotSegment = closePivotMonthsAgo;
                break;
        }

        // Order matters: @Columns and @rawColumns must be set before the temp-table steps read
        // @rawColumns, and all four variables must be set before @DynamicPivotQuery concatenates
        // them. sumOfColumns adds the grand-total window columns inside the open literal.
        query.append(declareDynamicQuotedColumns)
                .append(declareDynamicRawColumns)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request));

        // The middle SELECT gets the per-company partition sums, then the innermost aggregate
        // begins. The period column is added next so it survives the grouping and feeds the PIVOT.
        query.append(queryStartSums).append(groupedSumOfColumns(request))
                .append(queryStart);
        switch (request.getDetail()) {
            case "hours":
                query.append(" ,CallHourOfDay ");
                break;
            case "days":
                query.append(",CallDayOfWeek ");
                break;
            case "months":
            default:
                query.append(",CallMonth ");
                break;

        }
        // Opens the derived table that holds the UNION ALL of leg selects.
        query.append(" FROM ( ");
        // Everything below is part of the dynamic pivot query string, so quotes are doubled.
        switch (request.getDirection()) {
            // Full report: outgoing and incoming legs always, then starter and ending internal
            // legs when includeInternal is true. Each leg select starts with its period key,
            // because the shared leg fragments begin right after that key's trailing comma.
            case ALL:
                query
                        .append(select);
                // For hours, the key is a CASE over the call's start time with the same TIME
                // boundaries as @Columns, so each leg lands in the pivot column of its block.
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        // query is reassigned later in this method, so the lambda captures this
                        // alias instead, which is never reassigned.
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");

                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max;

                            if (Objects.equals(breakdown.getMax(), "24")) {
                                max = "23:59:59";
                            } else {
                                max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            }

                            // Quotes are doubled because this text sits inside the dynamic string,
                            // where '' becomes one quote when sp_executesql receives it. Inside
                            // the index literal a single quote has to survive two levels, so it is
                            // written as four.
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                    .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                    .append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });

                        // Legs outside every block get the key Other.
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }
                // Outgoing legs with their where clause, whose quotes are doubled for the dynamic
                // string.
                query
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing().toString().replace("'", "''"));

                // UNION ALL keeps every leg, even one identical to another, so counts and sums are
                // not reduced.
                query.append(union)
                        .append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");

                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max;

                            if (Objects.equals(breakdown.getMax(), "24")) {
                                max = "23:59:59";
                            } else {
                                max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            }

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                    .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                    .append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });

                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }
                // Incoming legs with the incoming where clause.
                query
                        .append(incomingQuery)
                        .append(clauses.getIncoming().toString().replace("'", "''"));
                // Each internal call adds a starter-side leg and an ending-side leg, joined to
                // their respective companies.
                if (includeInternal) {
                    query.
                            append(union)
                            .append(select);

                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");

                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max;

                                if (Objects.equals(breakdown.getMax(), "24")) {
                                    max = "23:59:59";
                                } else {
                                    max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                }

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                        .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                        .append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });

                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;
                        case "months":
                        default:
                            query.append(selectCallMonth);
                            break;
                    }
                    // Starter side of internal calls, attributed to STARTERCOMPANYID.
                    query
                            .append(starterInternalQuery)
                            .append(clauses.getInternalStarter().toString().replace("'", "''"));

                    query.
                            append(union)
                            .append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");

                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max;

                                if (Objects.equals(breakdown.getMax(), "24")) {
                                    max = "23:59:59";
                                } else {
                                    max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                }

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                        .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                        .append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });

                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;
                        case "months":
                        default:
                            query.append(selectCallMonth);
                            break;
                    }
                    // Ending side of internal calls, attributed to ENDCOMPANYID.
                    query
                            .append(endInternalQuery)
                            .append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                // Groups the union per company; the period column appended next makes each group
                // one company in one period.
                query
                        .append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ,CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    case "months":
                    default:
                        query.append(",CallMonth ");
                        break;

                }
                // Pivots the chosen measure, whose SQL column is looked up from the custom column
                // key, into one column per period. The closing fragment splices @Columns into the
                // literal.
                query
                        .append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);
               // Adds the grouping, the measure filter from CallListUtil, the sort, and paging:
               // OFFSET from ReportHelper.resolveOffset, then FETCH NEXT count rows. The closing
               // quote ends the dynamic literal, and exec runs it.
               query
                        .append(groupByColumns(request))
                        .append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy)
                        .append(setOrderAndSort(request, tempSort))
                       .append(" OFFSET ")
                       .append(ReportHelper.resolveOffset(request))
                       .append(" ROWS FETCH NEXT ")
                        .append(count)
                        .append(" ROWS ONLY")
                        .append("' ")
                        .append(exec);

                break;
            // Outgoing report: outgoing legs plus, when included, only the starter side of
            // internal calls.
            case OUTGOING:

                query
                        .append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");

                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max;

                            if (Objects.equals(breakdown.getMax(), "24")) {
                                max = "23:59:59";
                            } else {
                                max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            }

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                    .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                    .append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });

                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");

                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }
                query
                        .append(outgoingQuery)
                        .append(clauses.getOutgoing().toString().replace("'", "''"));

                // Only internal calls started by a company count toward an outgoing report.
                if (includeInternal) {
                    query
                            .append(union)
                            .append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");

                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max;

                                if (Objects.equals(breakdown.getMax(), "24")) {
                                    max = "23:59:59";
                                } else {
                                    max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                }

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                        .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                        .append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });

                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");

                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;
                        case "months":
                        default:
                            query.append(selectCallMonth);
                            break;
                    }
                    query
                            .append(starterInternalQuery)
                            .append(clauses.getInternalStarter().toString().replace("'", "''"));
                }
                // From here on the tail matches the full report: grouping, pivot, filter, sort,
                // paging and exec.
                query
                        .append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ,CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    case "months":
                    default:
                        query.append(",CallMonth ");
                        break;

                }
                query
                        .append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);
                query
                        .append(groupByColumns(request))
                        .append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy)
                        .append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ")
                        .append(ReportHelper.resolveOffset(request))
                        .append(" ROWS FETCH NEXT ")
                        .append(count)
                        .append(" ROWS ONLY")
                        .append("' ")
                        .append(exec);
                break;

            // Incoming report: incoming legs plus, when included, only the ending side of internal
            // calls.
            case INCOMING:
                query
                        .append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");

                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max;

                            if (Objects.equals(breakdown.getMax(), "24")) {
                                max = "23:59:59";
                            } else {
                                max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            }

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                    .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                    .append("'' ");

                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });

                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }
                query
                        .append(incomingQuery)
                        .append(clauses.getIncoming().toString().replace("'", "''"));
                // Only internal calls ending at a company count toward an incoming report.
                if (includeInternal) {
                    query.
                            append(union)
                            .append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");

                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max;

                                if (Objects.equals(breakdown.getMax(), "24")) {
                                    max = "23:59:59";
                                } else {
                                    max = String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                }

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ").append("''").append(min).append("''")
                                        .append(" AND ").append("''").append(max).append("''").append(" THEN ").append("''").append(String.valueOf(breakdown.getIndex()).replace("'", "''''"))
                                        .append("'' ");

                                previousMax.set(Integer.parseInt(breakdown.getMax()));
                            });

                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;
                        case "months":
                        default:
                            query.append(selectCallMonth);
                            break;
                    }
                    query
                            .append(endInternalQuery)
                            .append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                // The tail matches the other directions.
                query
                        .append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ,CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    case "months":
                    default:
                        query.append(",CallMonth ");
                        break;

                }
                query
                        .append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);
                query
                        .append(groupByColumns(request))
                        .append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy)
                        .append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ")
                        .append(ReportHelper.resolveOffset(request))
                        .append(" ROWS FETCH NEXT ")
                        .append(count)
                        .append(" ROWS ONLY")
                        .append("' ")
                        .append(exec);
                break;
            default:
                // Any other direction value replaces the query with an empty builder.
                query = new StringBuilder();
        }

        // The placeholder lies inside the dynamic string literal, where a named parameter could
        // not be bound, so it is replaced as text. With hidden call counts, CASE WHEN 1 =
        // :hidecallcount becomes CASE WHEN 1 = 1, and every call count is 0.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));

        // The full batch is logged at debug level before it is returned.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Returns the grand-total window columns for the three measures not being pivoted, or an empty
     * string when no custom column is set.
     */
    private String sumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns
                .append(sumOfCost)
                .append(sumOfCallCount)
                .append(sumOfLegCount)
                .append(sumOfDuration);
        // Each case removes the fragment of its own measure by text: for cost, only the call
        // count, leg count and duration totals remain. An unmatched custom column keeps all four.
        switch (request.getCustomDateColumn()) {
            case "callCount":
                return sumOfColumns.toString().replace(sumOfCallCount, "");
            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCount, "");
            case "duration":
                return sumOfColumns.toString().replace(sumOfDuration, "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfCost, "");
        }
        return sumOfColumns.toString();
    }

    /**
     * Same pattern, for the per-company partition sums placed in the middle SELECT.
     */
    private String groupedSumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns
                .append(sumOfCallCountPartition)
                .append(sumOfLegCountPartition)
                .append(sumOfDurationPartition)
                .append(sumOfCostPartition);
        switch (request.getCustomDateColumn()) {
            case "callCount":
                return sumOfColumns.toString().replace(sumOfCallCountPartition, "");
            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCountPartition, "");
            case "duration":
                return sumOfColumns.toString().replace(sumOfDurationPartition, "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfCostPartition, "");
        }
        return sumOfColumns.toString();
    }

    /**
     * Returns the middle SELECT's GROUP BY without the pivoted measure, or an empty string when no
     * custom column is set.
     */
    private String groupByColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append(groupByAll);
        // Columns are removed by name plus comma: for duration, DURATION,COST,CALLCOUNT,LEGCOUNT,
        // becomes COST,CALLCOUNT,LEGCOUNT,. PIVOTROWKEY follows in the list, so no dangling comma
        // is left.
        switch (request.getCustomDateColumn()) {
            case "callCount":
                return groupByColumns.toString().replace("CALLCOUNT,", "");
            case "legCount":
                return groupByColumns.toString().replace("LEGCOUNT,", "");
            case "duration":
                return groupByColumns.toString().replace("DURATION,", "");
            case "cost":
                return groupByColumns.toString().replace("COST,", "");
        }
        return groupByColumns.toString();
    }


    /**
     * Builds the ORDER BY list. The sort argument is the name without its minus sign; the
     * direction is always read from the request's own sort, where a leading minus means
     * descending.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        // tempSort is recomputed from the request so it can be checked against the pivot column
        // keys below; a null sort becomes an empty string.
        String tempSort;
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);
        else
            tempSort = Objects.requireNonNullElse(request.getSort(), "");

        StringBuilder orderKey = new StringBuilder();
        // A null sort name reaches the default branch.
        switch (Objects.requireNonNullElse(sort, "")) {
            // The company-name sort has no tie-breaker.
            case "organization":
                orderKey
                        .append(" COMPANYNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Measure sorts break ties by company name, which is ascending by default.
            case "legCount":
                orderKey
                        .append(" LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",COMPANYNAME ");
                break;
            case "callCount":
                orderKey
                        .append(" CALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",COMPANYNAME ");
                break;
            case "duration":
                orderKey
                        .append(" DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",COMPANYNAME ");

                break;
            case "cost":
                orderKey
                        .append(" COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",COMPANYNAME ");
                break;
            default:
                // A sort name equal to one of the resolved raw keys sorts by that pivot column:
                // with keys 1, 2, 3, a sort of -3 gives [3] DESC.
                if (StringUtils.hasLength(request.getCustomDateColumn()) &&
                        !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                        && request.getCustomRawDateColumnList()
                        .stream()
                        .anyMatch(rawDate -> rawDate.equals(tempSort.strip()))
                ) {
                    // Inside brackets a closing bracket is doubled, and quotes are doubled for the
                    // dynamic string literal that the ORDER BY lives in.
                    orderKey
                            .append(" [")
                            .append(tempSort.replace("]", "]]").replace("'", "''"))
                            .append("]")
                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    break;
                }
                // Anything else, including no sort, orders by company name ascending.
                orderKey.append(" COMPANYNAME ").append("asc");
                break;
        }
        return orderKey;
    }

    /**
     * Spring injects the template through this constructor.
     */
    public SummaryCompanyDateReportNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
