/*
 * Builds and runs SQL Server batches that turn call records into a per-department grid whose
 * columns are time blocks: hour ranges, weekdays or months, chosen by the request's detail level.
 * resolveDColumns first queries the date dimension for the raw column keys and their display
 * labels, and stores both lists on the request. getCallList then reads the raw list to map each
 * result row. reportDirectionQueryDelegator assembles one batch: it computes column lists into
 * variables, builds a dynamic PIVOT statement as a string and runs it with sp_executesql, so all
 * text placed inside that string has its quotes doubled. After construction, the shared
 * StringBuilder fields are only read or copied.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDepartmentDateReportNuxtRepository;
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

@Repository
public class SummaryDepartmentDateReportNuxtRepository implements ISummaryDepartmentDateReportNuxtRepository, LoggerSupport {
    /**
     * Direction codes compared with request.getDirection(). ALL unions outgoing and incoming rows,
     * while OUTGOING and INCOMING use one call table each. Internal call rows may be added to any
     * of the three.
     */
    private static final int ALL = 0, OUTGOING = 1, INCOMING = 2;
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Fragments shared by every query. Each call builds its own StringBuilder and only appends
     * these into it, so their text is the same on every call.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder declareDisplayColumns = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); ")
        .append(
            "SELECT @displayColumns = CAST( "
                + "STRING_AGG(CAST(MonthName AS NVARCHAR(MAX)), ', ') "
                + " WITHIN GROUP (ORDER BY Month) "
                + " AS NVARCHAR(MAX)) FROM ( "
                + " SELECT DISTINCT MonthName, DATEPART(MONTH, Date) AS Month FROM Dim_Date "
        );
    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); ")
            .append("DECLARE @currentDate DATE = GETDATE(); ")
            .append("SELECT @Columns = STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') ")
            .append("FROM (    SELECT DISTINCT DATEPART(MONTH, Date) AS Ay ")
            .append(" FROM Dim_Date ");
    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); ")
            .append("WITH UniqueWeekdays AS ( ")
            .append(" SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
            .append(" FROM Dim_Date ");
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
            .append("SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) ")
            .append("WITHIN GROUP (ORDER BY Month) FROM ( ")
            .append(" SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    /**
     * Same text as declareRawColumnsMonthsAgo. resolveDColumns copies this one and adds a trailing
     * SELECT, so the list comes back as a single string result.
     */
    private final StringBuilder declareRawColumnsMonthsAgo2 = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
        .append("SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) ")
        .append("WITHIN GROUP (ORDER BY Month) FROM ( ")
        .append(" SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
        .append("WITH UniqueWeekdays AS (  ")
        .append(" SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
        .append("FROM Dim_Date ");
    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL ")
            .append("DROP TABLE #aggColumnsBuilder ")
            .append("CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); ")
            .append("INSERT INTO #aggColumnsBuilder ")
            .append("SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') ")
            .append("FROM STRING_SPLIT(@rawColumns, ',') ")
            .append("DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");
    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  " +
        "CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  " +
            "INSERT INTO #groupAggColumnBuilder  " +
            "SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY DEPARTMENTID),0) AS ', '[', RTRIM(LTRIM(value)), ']')  " +
            "FROM STRING_SPLIT(@rawColumns, ',')  " +
            "DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");

    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); ")
            .append("SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' + ")
            .append(" N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");
    /**
     * Grand totals of the four measures over all filtered rows. Window functions are evaluated
     * before OFFSET/FETCH, so these totals cover every page and not just the fetched one.
     * sumOfColumns drops whichever measure is pivoted.
     */
    private final StringBuilder sumOfCallCount = new StringBuilder(", SUM(CALLCOUNT) OVER () GRANDTOTALCALLCOUNT ");
    private final StringBuilder sumOfLegCount = new StringBuilder(", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");
    private final StringBuilder sumOfCost = new StringBuilder(", SUM(COST) OVER () GRANDTOTALCOST ");
    private final StringBuilder sumOfDuration = new StringBuilder(", SUM(DURATION) OVER () GRANDTOTALDURATION ");
    private final StringBuilder queryStartSums = new StringBuilder(" FROM (SELECT DISTINCT DEPARTMENTID,DEPARTMENTNAME,DEPARTMENTCODE, ' + @groupedSums + N' ");
    /**
     * Per-department measure totals. After PIVOT a department still has one row per source group,
     * so these PARTITION BY DEPARTMENTID sums give the department total, and DISTINCT then keeps
     * it once. groupedSumOfColumns leaves out the pivoted measure because PIVOT consumes that
     * column.
     */
    private final StringBuilder sumOfCostPartition = new StringBuilder(", SUM(COST) OVER (PARTITION BY DEPARTMENTID) COST ");
    private final StringBuilder sumOfDurationPartition = new StringBuilder(", SUM(DURATION) ")
            .append("  OVER (PARTITION BY DEPARTMENTID) ")
            .append(" AS DURATION ");
    private final StringBuilder sumOfCallCountPartition = new StringBuilder(", SUM(CALLCOUNT) ")
            .append("   OVER (PARTITION BY DEPARTMENTID) ")
            .append(" AS CALLCOUNT ");
    private final StringBuilder sumOfLegCountPartition = new StringBuilder(", SUM(LEGCOUNT) ")
            .append("   OVER (PARTITION BY DEPARTMENTID) ")
            .append(" AS LEGCOUNT ");

    /**
     * Aggregates the union rows per department and time block. ROW_NUMBER gives every aggregated
     * row a distinct PIVOTROWKEY. PIVOT groups by all columns it does not consume, so this key
     * keeps one output row per input row instead of merging rows with equal measures. Callers
     * append the block column name right after this fragment.
     */
    private final StringBuilder queryStart = new StringBuilder(" FROM( SELECT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, ")
            .append("SUM(CALLCOUNT) ")
            .append(" AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST, SUM(LEGCOUNT) ")
            .append(" AS LEGCOUNT, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");

    /**
     * Outgoing rows, each counted as one leg. CALLCOUNT is DEPARTMENT1ST unless :hidecallcount is
     * replaced by 1, which forces 0. The LEFT JOIN keeps calls whose department has no match, with
     * null department columns.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME,")
                  .append("dp.DEPARTMENTCODE AS DEPARTMENTCODE, 1            AS LEGCOUNT, ")
                  .append("CASE WHEN 1 = :hidecallcount THEN 0 ELSE oc.DEPARTMENT1ST  END AS CALLCOUNT, ")
                  .append("DURATION     AS DURATION, COST         AS COST, dp.DEPARTMENTID AS DEPARTMENTID ")
                  .append("FROM Outgoingcalls oc WITH (NOLOCK) ")
                  .append("LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID");
    /**
     * Incoming counterpart of outgoingQuery, with the same LEGCOUNT of 1 and the same
     * :hidecallcount switch on CALLCOUNT.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME,")
                  .append("dp.DEPARTMENTCODE AS DEPARTMENTCODE, 1            AS LEGCOUNT, ")
                  .append("CASE WHEN 1 = :hidecallcount THEN 0 ELSE  ic.DEPARTMENT1ST  END AS CALLCOUNT, ")
                  .append("DURATION     AS DURATION, COST         AS COST, dp.DEPARTMENTID AS DEPARTMENTID ")
                  .append("FROM Incomingcalls ic WITH (NOLOCK) ")
                  .append("LEFT JOIN department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID");
    /**
     * Internal calls credited to the starting department. CALLCOUNT is fixed at 0, so these rows
     * add legs, duration and cost but no calls. Used by ALL and OUTGOING.
     */
    private final StringBuilder starterInternalQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME,")
                .append("dp.DEPARTMENTCODE AS DEPARTMENTCODE, 1            AS LEGCOUNT, 0          AS CALLCOUNT, ")
                .append("DURATION     AS DURATION, COST         AS COST, dp.DEPARTMENTID AS DEPARTMENTID ")
                .append("FROM Internalcalls ints WITH (NOLOCK) ")
                .append("LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");

    /**
     * Internal calls credited to the ending department, with CALLCOUNT fixed at 0. Used by ALL and
     * INCOMING.
     */
    private final StringBuilder endInternalQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME,")
                .append("dp.DEPARTMENTCODE AS DEPARTMENTCODE, 1            AS LEGCOUNT, 0           AS CALLCOUNT, ")
                .append("DURATION     AS DURATION, COST         AS COST, dp.DEPARTMENTID AS DEPARTMENTID ")
                .append("FROM Internalcalls inte WITH (NOLOCK) ")
                .append("LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");

    /**
     * Closes the union derived table cp. Callers then append the time-block column, so the
     * grouping is per department and block.
     */
    private final StringBuilder queryEnd = new StringBuilder(") cp GROUP BY DEPARTMENTNAME, DEPARTMENTID,DEPARTMENTCODE ");
    /**
     * Alias of the aggregated derived table that PIVOT reads from.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) com ");

    private final StringBuilder selectCallMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME)) ")
        .append(" AS CallMonth, ");
    /**
     * Weekday number with the same Monday = 1 rule as the column lists, so each call lands in one
     * of the listed pivot columns.
     */
    private final StringBuilder selectCallDay = new StringBuilder(" ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");
    /**
     * Opens PIVOT. The caller appends the SQL column mapped from the custom date column, then one
     * of the close fragments below.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");

    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotDays = new StringBuilder(" ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotHours = new StringBuilder(" ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");
    /**
     * Groups the pivoted rows again, keeping PIVOTROWKEY so each source row survives, and closes
     * derived table C. groupByColumns removes the measure PIVOT consumed, because that column no
     * longer exists after the pivot.
     */
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,DURATION,COST,CALLCOUNT,LEGCOUNT, PIVOTROWKEY, ")
            .append("' + @Columns + ' ) C ");
    /**
     * Runs the finished string. The quote appended just before this fragment closes the literal
     * opened in declareDynamicPivotQuery.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Fills the request's raw and display column lists for the custom date column. It returns
     * without changes when that column is empty or not in ORG_CALL_ALL_VALUE_FILTER_COLUMNS. For
     * the detail level it builds two date-dimension queries, filtered by getDimDateClause. One
     * returns the comma-joined keys (block index, weekday number or month number); the other
     * returns the labels (block title, weekday name or month name). An unknown detail throws
     * UnprocessableEntityException.
     */
    @Override
    public void resolveDColumns(
        CallListReportNuxtRequest request
    ) throws UnprocessableEntityException {
        String customColumn = request.getCustomDateColumn();
        String detail = request.getDetail();
        StringBuilder query, displayQuery;
        // check if custom column is valid
        if (
            !StringUtils.hasLength(customColumn)
                || !CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(customColumn)
        ) {
            return;
        }

        // Only getDimDateClause is used from this selector; its text filters the dimension rows
        // for this request.
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        List<Breakdown> breakdownList = request.getBreakdownList();
        switch (detail) {
            case "hours":
                query = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
                    .append("WITH DistinctBlocks AS (")
                    .append("SELECT DISTINCT CASE ");
                // Hour blocks are contiguous, each starting at the previous block's max. For maxes
                // 8, 17 and 24 the blocks are 00:00:00–08:00:00, 08:00:00–17:00:00 and
                // 17:00:00–23:59:59, since 24 is not a valid TIME. BETWEEN is inclusive and CASE
                // takes the first match, so 08:00:00 falls into the first block.
                AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    query.append(" WHEN CAST(Date AS TIME) BETWEEN '")
                        .append(min)
                        .append("' AND '")
                        .append(max)
                        .append("'").append(" THEN '")
                        .append(escapeLiteral(breakdown.getIndex()))
                        .append("' ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                // Times outside every block go to 'Other'. Keys are joined in TimeBlock order, the
                // same order reportDirectionQueryDelegator uses for @rawColumns.
                query.append("ELSE 'Other' END AS TimeBlock ")
                    .append("FROM Dim_Date_Hour ").append(filter.getDimDateClause(request))
                    .append(") ")
                    .append("SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') ")
                    .append("WITHIN GROUP (ORDER BY TimeBlock) ")
                    .append("FROM DistinctBlocks; ")
                    .append("SELECT @rawColumns");

                // The label query works on whole hours and starts each block one hour after the
                // previous max, so maxes 8, 17 and 24 give hours 0–8, 9–17 and 18–24. SortKey
                // carries the block index, so labels are ordered like the raw keys rather than
                // alphabetically by title.
                AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
                StringBuilder displaySortKey = new StringBuilder();
                displayQuery = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); ").
                    append("WITH DistinctBlocks AS (").
                    append("SELECT DISTINCT CASE ");
                breakdownList.forEach(breakdown -> {
                    int min = previousMaxForDisplay.get();
                    int max = Integer.parseInt(breakdown.getMax());
                    displayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ")
                        .append(min)
                        .append(" AND ")
                        .append(max)
                        .append(" THEN '")
                        .append(String.valueOf(breakdown.getTitle()).replace("'", "''"))
                        .append("' ");
                    displaySortKey.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                        .append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");
                    previousMaxForDisplay.set(max + 1);
                });
                displayQuery.append("ELSE 'Other' END AS TimeBlock, CASE ").append(displaySortKey).append("ELSE 'Other' END AS SortKey ")
                    .append("FROM Dim_Date_Hour ").append(filter.getDimDateClause(request))
                    .append(") ")
                    .append("SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') ")
                    .append("WITHIN GROUP (ORDER BY SortKey) ")
                    .append("FROM DistinctBlocks; ")
                    .append("SELECT @displayColumns");
                break;


            case "days":
                // Raw keys are weekday numbers from 1 to 7, Monday first. Only weekdays present in
                // the filtered dimension appear.
                query = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
                    .append("WITH UniqueWeekdays AS (")
                    .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
                    .append("FROM Dim_Date ").append(filter.getDimDateClause(request)).append(") ")
                    .append("SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR(MAX)), ', ') ")
                    .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                    .append("FROM UniqueWeekdays; ")
                    .append("SELECT @rawColumns");
                // Labels come from DATENAME in the same weekday-number order, so label n lines up
                // with raw key n.
                displayQuery =
                    new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); ")
                        .append("WITH UniqueWeekdays AS (")
                        .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber, ")
                        .append("DATENAME(WEEKDAY, Date) AS WeekdayName ")
                        .append("FROM Dim_Date ").append(filter.getDimDateClause(request)).append(") ")
                        .append("SELECT @displayColumns = STRING_AGG(WeekdayName, ', ') ")
                        .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                        .append("FROM UniqueWeekdays; ")
                        .append("SELECT @displayColumns");
                break;
            case "months":
                // Months copy the shared fragments, so the fields stay unchanged. The trailing
                // SELECT returns the variable as the single row read below.
                query =
                    new StringBuilder(declareRawColumnsMonthsAgo2.toString()).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @rawColumns");
                displayQuery =
                    new StringBuilder(declareDisplayColumns).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @displayColumns ");
                break;
            default:
                throw new UnprocessableEntityException("Invalid detail level: " + detail);
        }
        getLogger().debug("QUERY:: " + query);
        // Each query is read as one string. An empty result is reported as
        // UnprocessableEntityException "Invalid Date".
        String dates;
        try {
            dates =
                jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // The list is split on "," and each entry stripped, so "1, 2, 3" becomes [1, 2, 3]. These
        // keys are also the result column names that getCallList reads.
        request.setCustomRawDateColumnList(
            Arrays.stream(dates.split(",")).map(String::strip).toList()
        );

        getLogger().debug("QUERY:: " + displayQuery);
        try {
            dates =
                jdbcTemplate.queryForObject(
                    displayQuery.toString(), new MapSqlParameterSource(), String.class
                );
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // Labels are stored apart from the raw keys. Ordering the two queries alike keeps index n
        // of both lists on the same column.
        request.setCustomDisplayDateColumnList(
            Arrays.stream(dates.split(",")).map(String::strip).toList()
        );
    }

    /**
     * Runs the generated batch and maps each department row. For every key in
     * customRawDateColumnList it reads the cell and its grand total from "SUM" + key. Cost is
     * formatted with digitsAfterFloatPoint, duration goes through setDurationOfReports, and other
     * measures become ints; null cells stay null. The raw list is iterated directly, so
     * resolveDColumns must have filled it first.
     */
    @Override
    public List<SummaryDepartmentCallNuxtEntity> getCallList(
            CallListReportNuxtRequest reportInput
    ) {

        // The whole batch, variable setup and sp_executesql included, runs as one statement text
        // with no bound parameters.
        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        return jdbcTemplate.query(
                query.toString(),
                (resultSet, rowNum) -> {
                    // getObject is checked first because getLong would turn a SQL NULL
                    // DEPARTMENTID into 0.
                    String name = resultSet.getObject("DEPARTMENTNAME") == null ? null : resultSet.getString("DEPARTMENTNAME");
                    Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
                    // When showUnitCode is true and the code is non-empty, the code is appended in
                    // brackets, e.g. "Sales" with code "S1" becomes "Sales (S1)".
                    if(Objects.nonNull(reportInput.getShowUnitCode()) && reportInput.getShowUnitCode() && !StringUtils.isEmpty(resultSet.getString("DEPARTMENTCODE"))){
                        name = name != null ? name.concat(" (").concat(resultSet.getString("DEPARTMENTCODE")).concat(")") : null;
                    }
                    Object v;
                    // LinkedHashMap keeps the raw list order, so datePivot and grandTotalDatePivot
                    // line up position by position.
                    Map<String, Object> datePivotValues = new LinkedHashMap<>();
                    List<Object> grandTotalDatePivotEntities = new ArrayList<>();
                    for (String date : reportInput.getCustomRawDateColumnList()) {
                        if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())){
                            // Cost reaches Formatter as the text of a double, e.g. 12.5 is passed
                            // as "12.5" with the configured digit count.
                            v = resultSet.getObject(date) != null ? Formatter.formatFloatingPoint(resultSet.getDouble(date) + "",reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                        }else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                            v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong(date),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()): resultSet.getObject(date);
                        }else{
                            v = resultSet.getObject(date) != null ? resultSet.getInt(date) : resultSet.getObject(date);
                        }
                        datePivotValues.put(date, v);

                        // Grand totals come from the [SUMx] columns that declareSums builds for
                        // each raw key.
                        if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())){
                            v = resultSet.getObject("SUM" + date) != null ? Formatter.formatFloatingPoint(resultSet.getDouble("SUM" + date) + "",reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject("SUM" + date);
                        }else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                            v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong("SUM" + date),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()): resultSet.getObject(date);
                        }else{
                            v = resultSet.getObject("SUM" + date) != null ? resultSet.getInt("SUM" + date) : resultSet.getObject("SUM" + date);
                        }
                        grandTotalDatePivotEntities.add(v);
                    }

                    // The measure chosen as custom date column is pivoted away, so its plain value
                    // and its grand total are set to null. callCountGrandTotal is 0 whenever
                    // internal calls are requested. rCount carries the filtered row count used for
                    // paging.
                    return SummaryDepartmentCallNuxtEntity.builder()
                        .organization(
                            ActionableData
                                    .builder()
                                    .text(name)
                                    .values(
                                            ReportUtility.buildActionableDataValue("organization", "department", name, value)
                                    )
                                    .build()
                        )
                            .organizationId(value)
                            .callCount(reportInput.getCustomDateColumn().equals("callCount") ? null : resultSet.getLong("CALLCOUNT"))
                            .duration(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATION"),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()))
                            .cost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(resultSet.getDouble("COST") + "",reportInput.getDigitsAfterFloatPoint()))
                            .legCount(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("LEGCOUNT"))
                            .datePivot(datePivotValues)
                                .grandTotalDatePivot(grandTotalDatePivotEntities)
                            .legCountGrandTotal(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("GRANDTOTALLEGCOUNT"))
                            .callCountGrandTotal(reportInput.getCustomDateColumn().equals("callCount") ? null : reportInput.isShowInternalCalls() ? 0L : resultSet.getLong("GRANDTOTALCALLCOUNT"))
                            .durationGrandTotal(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(resultSet.getLong("GRANDTOTALDURATION"),reportInput.getDurationType(),reportInput.getDigitsAfterFloatPoint()))
                            .costGrandTotal(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(resultSet.getDouble("GRANDTOTALCOST") + "",reportInput.getDigitsAfterFloatPoint()))
                        .rCount(
                            resultSet.getLong("RCOUNT")
                        )
                        .build();
                }
        );
    }

    private StringBuilder reportDirectionQueryDelegator(
            CallListReportNuxtRequest request
    ) {
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        StringBuilder declareDynamicQuotedColumns, declareDynamicRawColumns, closePivotSegment;
        // Page size derived from perPage and top; it becomes the FETCH NEXT count.
        final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());

        // Internal rows are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also returns true.
        boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);

        // Set to 1 when the where clauses ask to hide the call count. It is substituted for
        // :hidecallcount, which forces CALLCOUNT to 0.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // Sort key without its leading '-', so "-cost" becomes "cost". setOrderAndSort reads the
        // direction again from the request.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        List<Breakdown> breakdownList = request.getBreakdownList();
        switch (request.getDetail()) {
            case "hours":
                // The quoted hour list wraps each block index in QUOTENAME for the PIVOT IN list.
                // It uses the same contiguous TIME ranges as resolveDColumns.
                declareDynamicQuotedColumns = new StringBuilder(
                    "DECLARE @Columns NVARCHAR(MAX); " +
                        "WITH DistinctBlocks AS ( " +
                        "SELECT DISTINCT CASE "
                );
                AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    declareDynamicQuotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN '")
                        .append(min)
                        .append("' AND '")
                        .append(max)
                        .append("' THEN QUOTENAME('").append(escapeLiteral(breakdown.getIndex())).append("') ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') END AS TimeBlock ") // No need to check for detail because this query is for hours only
                    .append("FROM Dim_Date_Hour ").append(filter.getDimDateClause(request))
                    .append(") ")
                    .append("SELECT @Columns = STRING_AGG(TimeBlock, ', ') ")
                    .append("WITHIN GROUP (ORDER BY TimeBlock) ")
                    .append("FROM DistinctBlocks ");


                // The raw hour list uses whole-hour DATEPART ranges, each block starting at max +
                // 1. It feeds @sums and @groupedSums, whose names must match the quoted list's
                // columns.
                declareDynamicRawColumns = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
                AtomicInteger previousMaxi = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    int min = previousMaxi.get();
                    int max = Integer.parseInt(breakdown.getMax());
                    declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max).append(" THEN '").
                        append(escapeLiteral(breakdown.getIndex())).append("' ");
                    previousMaxi.set(max + 1);
                });
                declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock ")
                    .append("FROM Dim_Date_Hour\n")
                    .append(filter.getDimDateClause(request))
                    .append(") ")
                    .append("SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') ")
                    .append("WITHIN GROUP (ORDER BY TimeBlock) ")
                    .append("FROM DistinctBlocks ");
                // closePivotSegment must match the block alias used in the selects: CallHourOfDay
                // for hours, CallDayOfWeek for days, CallMonth otherwise.
                closePivotSegment = closePivotHours;
                break;
            case "days":
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsDaysAgo)
                    .append(filter.getDimDateClause(request))
                    .append(") ")
                    .append("SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') ")
                    .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                    .append("FROM UniqueWeekdays ");
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsDaysAgo)
                    .append(filter.getDimDateClause(request))
                    .append(") ")
                    .append("SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') ")
                    .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                    .append("FROM UniqueWeekdays ");
                closePivotSegment = closePivotDays;
                break;
            case "months":
            // Any detail value other than hours or days takes the months path here, whereas
            // resolveDColumns throws for unknown values.
            default:
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsMonthsAgo)
                    .append(filter.getDimDateClause(request))
                    .append(") AS UniqueMonths;");
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(" ) AS UniqueMonths; ");
                closePivotSegment = closePivotMonthsAgo;
        }


        // The variable declarations come first because the SET of @DynamicPivotQuery concatenates
        // @sums, @groupedSums and @Columns.
        query.append(declareDynamicQuotedColumns)
                .append(declareDynamicRawColumns)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request))
                .append(queryStartSums)
                .append(groupedSumOfColumns(request))
                .append(queryStart);
        // Carries the block column through the aggregation so that PIVOT can spread it into
        // columns.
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
        }
        // Opens derived table cp, which holds the union of direction rows closed by queryEnd.
        query.append(" FROM ( ");
        switch (request.getDirection()) {
            case ALL: // all
                // ALL: outgoing rows, then incoming rows, plus both internal sides when
                // includeInternal is true. Each branch selects the block column before the
                // direction's row fragment.
                query.append(select);
                // add the custom column here
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        // The hour CASE is written inside the dynamic literal, so its quotes are
                        // doubled. The index is escaped once for its own SQL literal and again for
                        // the enclosing string, so O'X becomes O''''X in the batch text and O'X
                        // when the inner query runs.
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                    .append(min)
                                    .append("'' AND ''")
                                    .append(max)
                                    .append("''")
                                    .append(" THEN ''")
                                    .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                }
                // Where clauses are quote-doubled for the same reason: they run inside the dynamic
                // string.
                query
                        .append(outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''"));

                query.append(union).append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                    .append(min)
                                    .append("'' AND ''")
                                    .append(max)
                                    .append("''")
                                    .append(" THEN ''")
                                    .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                }
                query.append(incomingQuery).append(clauses.getIncoming().toString().replace("'", "''"));
                // With internal calls included, each internal call adds two legs, one credited to
                // the starting department and one to the ending department.
                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                        .append(min)
                                        .append("'' AND ''")
                                        .append(max)
                                        .append("''")
                                        .append(" THEN ''")
                                        .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                    }
                    query
                            .append(starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''"));

                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                        .append(min)
                                        .append("'' AND ''")
                                        .append(max)
                                        .append("''")
                                        .append(" THEN ''")
                                        .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                    }
                    query
                            .append(endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                query.append(queryEnd);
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
                }
                // Looks up the measure to pivot from the custom date column; its total per block
                // becomes each pivot cell.
                query.append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);

                // After the pivot come the grouping (without the pivoted measure), the value
                // filter, ORDER BY, and OFFSET/FETCH. The "' " closes the literal before exec.
                query.append(groupByColumns(request))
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
            // OUTGOING: outgoing rows, plus internal calls credited to the starting department
            // when includeInternal is true.
            case OUTGOING: // outgoing only
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                    .append(min)
                                    .append("'' AND ''")
                                    .append(max)
                                    .append("''")
                                    .append(" THEN ''")
                                    .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                }
                query.append(outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''"));

                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                        .append(min)
                                        .append("'' AND ''")
                                        .append(max)
                                        .append("''")
                                        .append(" THEN ''")
                                        .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                    }
                    query
                            .append(starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''"));
                }
                query.append(queryEnd);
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
                }
                query.append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);
                query.append(groupByColumns(request))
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
            // INCOMING: incoming rows, plus internal calls credited to the ending department when
            // includeInternal is true.
            case INCOMING: // incoming only
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                    .append(min)
                                    .append("'' AND ''")
                                    .append(max)
                                    .append("''")
                                    .append(" THEN ''")
                                    .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                }
                query.append(incomingQuery).append(clauses.getIncoming().toString().replace("'", "''"));
                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                        .append(min)
                                        .append("'' AND ''")
                                        .append(max)
                                        .append("''")
                                        .append(" THEN ''")
                                        .append(escapeLiteral(escapeLiteral(breakdown.getIndex())))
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
                    }
                    query
                            .append(endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                query.append(queryEnd);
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
                }
                query.append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);
                query.append(groupByColumns(request))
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
                query = new StringBuilder();
                break;
        }
        // The 0/1 flag is substituted as text at every :hidecallcount, including those inside the
        // dynamic literal that sp_executesql later runs as separate text.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Grand-total columns for the outer select; returns "" when no custom column is set. The
     * custom column's own measure is removed because PIVOT consumed it, so "cost" keeps only the
     * call, leg and duration totals.
     */
    private String sumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCost).append(sumOfCallCount).append(sumOfLegCount).append(sumOfDuration);

        return switch(request.getCustomDateColumn()) {
            case "callCount" -> sumOfColumns.toString().replace(sumOfCallCount, "");
            case "legCount" -> sumOfColumns.toString().replace(sumOfLegCount, "");
            case "duration" -> sumOfColumns.toString().replace(sumOfDuration, "");
            case "cost" -> sumOfColumns.toString().replace(sumOfCost, "");
            default -> sumOfColumns.toString();
        };
    }
    /**
     * Same removal for the per-department sums, e.g. "duration" keeps the call count, leg count
     * and cost partitions.
     */
    private String groupedSumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCallCountPartition).append(sumOfLegCountPartition).append(sumOfDurationPartition).append(sumOfCostPartition);

        return switch(request.getCustomDateColumn()) {
            case "callCount" -> sumOfColumns.toString().replace(sumOfCallCountPartition, "");
            case "legCount" -> sumOfColumns.toString().replace(sumOfLegCountPartition, "");
            case "duration" -> sumOfColumns.toString().replace(sumOfDurationPartition, "");
            case "cost" -> sumOfColumns.toString().replace(sumOfCostPartition, "");
            default -> sumOfColumns.toString();
        };
    }

    /**
     * Removes the pivoted measure's "NAME," from groupByAll. CALLCOUNT, LEGCOUNT, DURATION and
     * COST each appear once there followed by a comma, so exactly that column goes. Any other
     * custom column leaves the list unchanged.
     */
    private String groupByColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append(groupByAll);
        return switch(request.getCustomDateColumn()) {
            case "callCount" -> groupByColumns.toString().replace("CALLCOUNT,", "");
            case "legCount" -> groupByColumns.toString().replace("LEGCOUNT,", "");
            case "duration" -> groupByColumns.toString().replace("DURATION,", "");
            case "cost" -> groupByColumns.toString().replace("COST,", "");
            default -> groupByColumns.toString();
        };
    }

    /**
     * sort is the key without '-'. Direction is read from the request's own sort; a null sort
     * takes the fallback order. Every measure sort adds DEPARTMENTNAME as tie-breaker to keep
     * paging order stable.
     */
    private StringBuilder setOrderAndSort(
            CallListReportNuxtRequest request, String sort
    ) {
        // tempSort is assigned exactly once in either branch, so it is effectively final and the
        // lambda below can read it. A null sort becomes "".
        String tempSort;
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        } else {
            tempSort = Objects.requireNonNullElse(request.getSort(), "");
        }

        StringBuilder orderKey = new StringBuilder();
        switch (Objects.requireNonNullElse(sort, "")) {
            case "organization" -> {
                orderKey.append(" DEPARTMENTNAME ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "legCount" -> {
                orderKey.append(" LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",DEPARTMENTNAME ");
            }
            case "callCount" -> {
                orderKey.append(" CALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",DEPARTMENTNAME ");
            }
            case "duration" -> {
                orderKey.append(" DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",DEPARTMENTNAME ");
            }
            case "cost" -> {
                orderKey.append(" COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",DEPARTMENTNAME ");
            }
            // A key equal to one of the raw pivot columns orders by that column. ']' is doubled
            // for the bracketed identifier and quotes are doubled for the literal, so "-3" gives "
            // [3] DESC". Any other key falls back to department name ascending.
            default -> {
                if (StringUtils.hasLength(request.getCustomDateColumn())
                        && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                        && request.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(tempSort.strip()))
                ) {
                    orderKey.append(" [").append(escapeLiteral(tempSort.replace("]", "]]"))).append("]").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else {
                    orderKey.append(" DEPARTMENTNAME ").append("asc");
                }
            }
        }
        return orderKey;
    }

    /**
     * Doubles single quotes after String.valueOf, so a null index becomes the text "null".
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * The template comes in through the constructor; both query methods pass it no real
     * parameters.
     */
    public SummaryDepartmentDateReportNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
