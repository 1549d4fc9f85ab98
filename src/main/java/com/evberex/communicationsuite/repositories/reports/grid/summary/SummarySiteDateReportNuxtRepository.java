/*
 * Builds and runs SQL Server reports that total call measures per site and spread one chosen
 * measure over date buckets (hour blocks, weekdays or months) as pivot columns. resolveDColumns
 * reads the date dimension for the request's date filter and stores the bucket names on the
 * request as a raw list and a display list. getCallList reads those bucket names from each result
 * row, so resolveDColumns has to have run for the same request first. getCallList gets one T-SQL
 * batch from reportDirectionQueryDelegator, which declares column lists from the date dimension,
 * builds a pivot query as a string and runs it through sp_executesql. The helper methods drop the
 * pivoted measure from the total, per-site and GROUP BY lists, and setOrderAndSort turns the sort
 * key into the ORDER BY.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteDateReportNuxtRepository;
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
 * Spring repository bean; LoggerSupport supplies the getLogger() used to debug-log each built
 * query.
 */
@Repository
public class SummarySiteDateReportNuxtRepository implements ISummarySiteDateReportNuxtRepository, LoggerSupport {
    /**
     * Direction codes matched against request.getDirection(). ALL unions outgoing and incoming
     * calls; OUTGOING and INCOMING each start from one call table.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Runs every query here with an empty parameter source, because all values are written into
     * the SQL text itself.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * The methods here only read this fragment and the fields below it: they append them to new
     * builders or copy them, and never append to the fields themselves.
     */
    private final StringBuilder select = new StringBuilder().append(" SELECT ");
    private final StringBuilder union = new StringBuilder().append(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder().append(" ORDER BY ");
    /**
     * Prefix for the month display list. It joins distinct month names ordered by month number;
     * the caller appends the date filter and closes the subquery.
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder().append("DECLARE @displayColumns NVARCHAR(MAX); " +
            "SELECT @displayColumns = CAST( STRING_AGG(CAST(MonthName AS NVARCHAR(MAX)), ', ')  " +
            "WITHIN GROUP (ORDER BY Month)  AS NVARCHAR(MAX)) " +
            "FROM (  SELECT DISTINCT MonthName, DATEPART(MONTH, Date) AS Month FROM Dim_Date ");


    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder().append(" DECLARE @Columns NVARCHAR(MAX); " +
            "DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') " +
            "FROM (    SELECT DISTINCT DATEPART(MONTH, Date) AS Ay  FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder().append("DECLARE @Columns NVARCHAR(MAX); WITH UniqueWeekdays AS (  " +
            "SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber  " +
            "FROM Dim_Date ");

    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder().append("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Month) " +
            "FROM ( " +
            " SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    /**
     * Same text as declareRawColumnsMonthsAgo; resolveDColumns copies this field for its months
     * case.
     */
    private final StringBuilder declareRawColumnsMonthsAgo2 = new StringBuilder().append("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Month) " +
            "FROM ( " +
            " SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");


    /**
     * Weekday counterpart of the raw month prefix, with the same Monday = 1 numbering as the
     * quoted weekday list, so both lists name the same pivot columns.
     */
    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder().append("DECLARE @rawColumns NVARCHAR(MAX); " +
            "WITH UniqueWeekdays AS ( " +
            "  SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber " +
            "FROM Dim_Date ");


    private final StringBuilder declareSums = new StringBuilder().append(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder " +
            "CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); " +
            "INSERT INTO #aggColumnsBuilder " +
            "SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', " +
            "'[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') " +
            "DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");

    /**
     * Builds per-site totals for each bucket, e.g. ISNULL(SUM([1]) OVER (PARTITION BY SITEID),0)
     * AS [1]. A site with no calls in a bucket therefore shows 0 rather than NULL, and each total
     * keeps the bucket's own name as its column name.
     */
    private final StringBuilder declareGroupedSums = new StringBuilder().append(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder " +
            " CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX)); " +
            " INSERT INTO #groupAggColumnBuilder " +
            " SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY SITEID),0) AS ', " +
            "'[', RTRIM(LTRIM(value)), ']') " +
            " FROM STRING_SPLIT(@rawColumns, ',') " +
            " DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");

    private final StringBuilder declareDynamicPivotQuery = new StringBuilder().append(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); " +
            "SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' " +
            "+  N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");

    /**
     * Grand totals of the plain measures over the whole result. sumOfColumns leaves out the
     * pivoted one, since PIVOT consumes that column.
     */
    private final StringBuilder sumOfCallCount = new StringBuilder().append(", SUM(CALLCOUNT) OVER () GRANDTOTALCALLCOUNT ");
    private final StringBuilder sumOfLegCount = new StringBuilder().append(", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");
    private final StringBuilder sumOfCost = new StringBuilder().append(", SUM(COST) OVER () GRANDTOTALCOST ");
    private final StringBuilder sumOfDuration = new StringBuilder().append(", SUM(DURATION) OVER () GRANDTOTALDURATION ");
    private final StringBuilder queryStartSums = new StringBuilder().append(" FROM (SELECT DISTINCT SITEID,SITENAME,SITECODE, ' + @groupedSums + N' ");
    /**
     * Per-site totals of the plain measures; groupedSumOfColumns drops the pivoted one.
     */
    private final StringBuilder sumOfCostPartition = new StringBuilder().append(", SUM(COST) OVER (PARTITION BY SITEID) COST ");
    private final StringBuilder sumOfDurationPartition = new StringBuilder().append(", SUM(DURATION)   OVER (PARTITION BY SITEID)  AS DURATION ");
    private final StringBuilder sumOfCallCountPartition = new StringBuilder().append(", SUM(CALLCOUNT)    OVER (PARTITION BY SITEID)  AS CALLCOUNT ");
    private final StringBuilder sumOfLegCountPartition = new StringBuilder().append(", SUM(LEGCOUNT)    OVER (PARTITION BY SITEID)  AS LEGCOUNT ");
    /**
     * Innermost grouped level: one row per site and date bucket, with summed measures. ROW_NUMBER
     * gives each such row its own PIVOTROWKEY. PIVOT groups by every column it does not pivot, so
     * each row stays a separate output row instead of merging with rows that have equal measures.
     */
    private final StringBuilder queryStart = new StringBuilder().append(" FROM( SELECT SITEID, SITENAME,SITECODE, SUM(CALLCOUNT)  AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST, SUM(LEGCOUNT)  AS LEGCOUNT, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");

    /**
     * Select-list tail for outgoing calls, placed after SELECT and the bucket column. Each row
     * counts as one leg. CALLCOUNT is SITE1ST unless :hidecallcount is 1; the delegator writes
     * that value into the text at the end. The LEFT JOIN keeps calls whose starter site has no
     * match, with NULL site columns.
     */
    private final StringBuilder outgoingQuery = new StringBuilder().append("  si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE oc.SITE1ST  END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN sites si ON oc.STARTERSITEID = si.SITEID  ");
    /**
     * Incoming counterpart of the outgoing tail, joined on the incoming row's STARTERSITEID.
     */
    private final StringBuilder incomingQuery = new StringBuilder().append("  si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE  ic.SITE1ST  END AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN sites si ON ic.STARTERSITEID = si.SITEID ");
    /**
     * Internal calls credited to their starter site. They add legs, duration and cost, but
     * CALLCOUNT is always 0. Added alongside outgoing rows.
     */
    private final StringBuilder starterInternalQuery = new StringBuilder().append("  si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, 0          AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN sites si ON ints.STARTERSITEID = si.SITEID");
    /**
     * Internal calls credited to their end site, also with CALLCOUNT 0. Added alongside incoming
     * rows.
     */
    private final StringBuilder endInternalQuery = new StringBuilder().append("  si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, 0           AS CALLCOUNT, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN sites si ON inte.ENDSITEID = si.SITEID");

    /**
     * Closes the union of call rows and groups it by site; the delegator appends the bucket column
     * to this GROUP BY.
     */
    private final StringBuilder queryEnd = new StringBuilder().append(") cp GROUP BY SITENAME, SITEID,SITECODE ");
    /**
     * Closes the grouped level; PIVOT is applied to this alias.
     */
    private final StringBuilder queryEnd2 = new StringBuilder().append(" ) com ");

    private final StringBuilder selectCallMonth = new StringBuilder().append(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS CallMonth, ");
    /**
     * Weekday bucket numbered Monday = 1 through Sunday = 7, the same expression the weekday
     * column lists use.
     */
    private final StringBuilder selectCallDay = new StringBuilder().append(" ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");
    /**
     * Opens PIVOT; the delegator appends the SQL column of the chosen measure inside SUM( ).
     */
    private final StringBuilder pivot = new StringBuilder().append(" PIVOT ( SUM( ");
    private final StringBuilder closePivotMonthsAgo = new StringBuilder().append(" ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotDays = new StringBuilder().append(" ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotHours = new StringBuilder().append(" ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");
    private final StringBuilder groupByAll = new StringBuilder().append(" GROUP BY SITEID, SITENAME,SITECODE,DURATION,COST,CALLCOUNT,LEGCOUNT, PIVOTROWKEY, ' + @Columns + ' ) C ");

    /**
     * sp_executesql runs the assembled string in its own scope, where the outer batch's variables
     * are not visible. That is why their values are spliced into the text instead of being
     * referenced.
     */
    private final StringBuilder exec = new StringBuilder().append(" exec sp_executesql @DynamicPivotQuery ");

    public SummarySiteDateReportNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Fills the request's raw and display date-column lists. It returns without changes unless the
     * custom date column is non-empty and listed in
     * CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS. For the detail level it builds two queries
     * over the date dimension, limited by the filter's date clause, runs each one and splits the
     * comma-joined result into a trimmed list. A detail other than hours, days or months throws
     * UnprocessableEntityException, and so does an empty result from either query.
     */
    @Override
    public void resolveDColumns(CallListReportNuxtRequest request) throws UnprocessableEntityException {
        String customColumn = request.getCustomDateColumn();
        if (!(StringUtils.hasLength(customColumn) && CallListUtil.ORG_CALL_ALL_VALUE_FILTER_COLUMNS.contains(customColumn))) {
            return;
        }
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        List<Breakdown> breakdownList = request.getBreakdownList();
        String detail = request.getDetail();
        StringBuilder query;
        StringBuilder displayquery;

        // A null detail throws NullPointerException here, as any switch on a null String does.
        switch (detail) {
            case "hours":
                query = new StringBuilder()
                        .append("DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                // Start of the current block. Each block runs from the previous block's max up to
                // its own max.
                AtomicInteger previousMax = new AtomicInteger(0);

                breakdownList.forEach(breakdown -> {
                    // Example: maxes 8, 17, 24 give the ranges 00:00:00–08:00:00,
                    // 08:00:00–17:00:00 and 17:00:00–23:59:59. A max of '24' becomes 23:59:59
                    // because TIME stops before 24:00. A boundary such as 08:00:00 fits two
                    // ranges, and CASE takes the first WHEN that matches. A non-numeric max throws
                    // NumberFormatException.
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                            : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    // The block's index becomes the raw column name; its quotes are doubled
                    // because it sits inside a SQL string literal.
                    query.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("'")
                            .append(" THEN '")
                            .append(quoteLiteral(breakdown.getIndex()))
                            .append("' ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

                // Times outside every range fall into 'Other'. STRING_AGG orders by the block
                // text, so the order is textual: indices '1', '10', '2' come out in that order.
                query.append("ELSE 'Other' END AS TimeBlock ")
                        .append("FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks; ")
                        .append("SELECT @rawColumns");

                // The display list uses whole hours rather than TIME values, and each block starts
                // one hour after the previous max: maxes 8, 17, 24 give hours 0–8, 9–17 and 18–24.
                AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
                StringBuilder displaySortKey = new StringBuilder();

                displayquery = new StringBuilder()
                        .append("DECLARE @displayColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                breakdownList.forEach(breakdown -> {
                    int min = previousMaxForDisplay.get();
                    int max = Integer.parseInt(breakdown.getMax());

                    // The title is the shown name, with its quotes doubled. The parallel SortKey
                    // CASE yields the block's index, so the titles can be ordered by index.
                    displayquery.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                            .append(" THEN '").append(String.valueOf(breakdown.getTitle()).replace("'", "''")).append("' ");
                    displaySortKey.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                            .append(" THEN '").append(quoteLiteral(breakdown.getIndex())).append("' ");

                    previousMaxForDisplay.set(max + 1);
                });

                // Ordering by SortKey sorts the titles by index text, the same key the raw list is
                // sorted by.
                displayquery.append("ELSE 'Other' END AS TimeBlock, CASE ").append(displaySortKey).append("ELSE 'Other' END AS SortKey ")
                        .append("FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY SortKey) FROM DistinctBlocks; ")
                        .append("SELECT @displayColumns");
                break;

            // Raw weekday columns are the numbers Monday = 1 through Sunday = 7 whatever
            // @@DATEFIRST is, e.g. '1, 2, 3'.
            case "days":
                query = new StringBuilder()
                        .append("DECLARE @rawColumns NVARCHAR(MAX); ")
                        .append("WITH UniqueWeekdays AS (")
                        .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
                        .append("FROM Dim_Date ")
                        .append(filter.getDimDateClause(request))
                        .append(") ")
                        .append("SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR(MAX)), ', ') ")
                        .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                        .append("FROM UniqueWeekdays; ")
                        .append("SELECT @rawColumns");

                // The display names come from DATENAME, so their language follows the session
                // language. They are ordered by the same weekday number as the raw list.
                displayquery = new StringBuilder()
                        .append("DECLARE @displayColumns NVARCHAR(MAX); ")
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

            case "months":
                // Raw month columns are month numbers 1–12 in numeric order, matching CallMonth.
                // The display list has one month name per month number, in the same order.
                query = new StringBuilder(declareRawColumnsMonthsAgo2.toString())
                        .append(filter.getDimDateClause(request))
                        .append(") AS UniqueMonths; SELECT @rawColumns");

                // Copies the month display prefix; the appended text closes its derived table
                // under the alias UniqueMonths.
                displayquery = new StringBuilder(declareDisplayColumns)
                        .append(filter.getDimDateClause(request))
                        .append(") AS UniqueMonths; SELECT @displayColumns ");
                break;

            default:
                throw new UnprocessableEntityException("Invalid detail level: " + detail);
        }

        getLogger().debug("QUERY:: " + query);
        String dates;
        // queryForObject expects exactly one row. Only the final SELECT of the batch returns a
        // result set, because SELECT @var = ... assigns a value without returning rows.
        try {
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // The aggregate joins with ', ', so splitting on ',' and stripping turns '1, 2, 3' into
        // [1, 2, 3]. These names are the pivot column names that getCallList later reads from each
        // row.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());

        getLogger().debug("QUERY:: " + displayquery);

        try {
            dates = jdbcTemplate.queryForObject(displayquery.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // The second query result becomes the display list. It is split and trimmed the same way
        // as the raw list.
        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
    }


    /**
     * Runs the pivot query for the request and maps each row to one site entity. Bucket values and
     * their grand totals are read by the names in the request's raw date-column list, so that list
     * has to be filled first. The measure chosen as the custom date column appears only per
     * bucket; its plain total and grand total are set to null because the query removed that
     * column.
     */
    @Override
    public List<SummarySiteCallNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        var query = reportDirectionQueryDelegator(reportInput);

        return jdbcTemplate.query(query.toString(), (rs, rowNum) ->
        {
            // getObject is checked first because getLong returns 0 for SQL NULL, which would hide
            // a missing site id.
            String name = rs.getObject("SITENAME") == null ? null : rs.getString("SITENAME");
            Long value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");
            // When unit codes are shown, a non-empty code is added in parentheses: name 'Main'
            // with code 'MN' gives 'Main (MN)'.
            if (Objects.nonNull(reportInput.getShowUnitCode()) && reportInput.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE"))) {
                name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
            }
            // The LinkedHashMap keeps the order of the raw column list, and the grand-total list
            // follows the same order by position.
            Map<String, Object> datePivotValues = new LinkedHashMap<>();
            List<Object> grandTotalDatePivotEntities = new ArrayList<>();
            Object v;
            for (String s : reportInput.getCustomRawDateColumnList()) {
                // Each bucket cell is formatted like the pivoted measure: cost to the requested
                // decimals, duration through the report duration formatter, anything else as an
                // int. A NULL cell stays null.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = (rs.getObject(s) != null) ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(s)), reportInput.getDigitsAfterFloatPoint()) : rs.getObject(s);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = (rs.getObject(s) != null) ? DateTimeUtility.setDurationOfReports(rs.getLong(s), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : rs.getObject(s);
                } else {
                    v = rs.getObject(s) != null ? rs.getInt(s) : rs.getObject(s);
                }
                datePivotValues.put(s, v);
                // The matching grand total comes from the column named SUM plus the bucket name:
                // bucket '3' reads [SUM3], which @sums produced.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = (rs.getObject("SUM" + s) != null) ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("SUM" + s)), reportInput.getDigitsAfterFloatPoint()) : rs.getObject("SUM" + s);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = (rs.getObject(s) != null) ? DateTimeUtility.setDurationOfReports(rs.getLong("SUM" + s), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : rs.getObject(s);
                } else {
                    v = (rs.getObject("SUM" + s) != null) ? rs.getInt("SUM" + s) : rs.getObject("SUM" + s);
                }
                grandTotalDatePivotEntities.add(v);
            }

            // The organization cell pairs the shown name with the site id through
            // ReportUtility.buildActionableDataValue. The call-count grand total is 0 whenever
            // internal calls are shown, and RCOUNT gives the row count before paging.
            return SummarySiteCallNuxtEntity.builder()
                    .organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "site", name, value)).build())
                    .organizationId(value)
                    .callCount(reportInput.getCustomDateColumn().equals("callCount") ? null : rs.getLong("CALLCOUNT"))
                    .duration(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(rs.getLong("DURATION"), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()))
                    .cost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), reportInput.getDigitsAfterFloatPoint()))
                    .legCount(reportInput.getCustomDateColumn().equals("legCount") ? null : rs.getLong("LEGCOUNT"))
                    .datePivot(datePivotValues)
                    .grandTotalDatePivot(grandTotalDatePivotEntities)
                    .legCountGrandTotal(reportInput.getCustomDateColumn().equals("legCount") ? null : rs.getLong("GRANDTOTALLEGCOUNT"))
                    .callCountGrandTotal(reportInput.getCustomDateColumn().equals("callCount") ? null : (reportInput.isShowInternalCalls() ? 0L : rs.getLong("GRANDTOTALCALLCOUNT")))
                    .durationGrandTotal(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(rs.getLong("GRANDTOTALDURATION"), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()))
                    .costGrandTotal((reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCOST")), reportInput.getDigitsAfterFloatPoint())))
                    .rCount(rs.getLong("RCOUNT"))
                    .build();
        });
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // Page size comes from perPage and top through ReportHelper and becomes the FETCH NEXT
        // count.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // Internal-call branches are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also agrees.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Set to 1 when the where clauses ask to hide call counts; it is written into the SQL text
        // in place of :hidecallcount.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        // Sort key without a leading '-': '-cost' gives 'cost'. setOrderAndSort reads the
        // direction from the request again.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        StringBuilder declareDynamicQuotedColumns;
        StringBuilder declareDynamicRawColumns;
        StringBuilder closePivotSegment;

        List<Breakdown> breakdownList = request.getBreakdownList();

        // Unlike resolveDColumns, any detail other than hours or days is treated as months here.
        switch (request.getDetail()) {
            case "hours":
                // The quoted hour list wraps each block index in QUOTENAME, so index 1 gives [1]
                // and the list can serve as the PIVOT IN list. It uses the same TIME ranges as
                // resolveDColumns.
                declareDynamicQuotedColumns = new StringBuilder()
                        .append("DECLARE @Columns NVARCHAR(MAX); WITH DistinctBlocks AS ( SELECT DISTINCT CASE ");

                AtomicInteger previousMax = new AtomicInteger(0);

                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                            : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    declareDynamicQuotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("'")
                            .append(" THEN QUOTENAME('").append(quoteLiteral(breakdown.getIndex())).append("') ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') END AS TimeBlock FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @Columns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");

                // The raw hour list groups by whole hours, each range starting one hour after the
                // previous max: maxes 8, 17 give hours 0–8 and 9–17. Its names feed @sums and
                // @groupedSums.
                declareDynamicRawColumns = new StringBuilder()
                        .append("DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                AtomicInteger previousMaxi = new AtomicInteger(0);

                breakdownList.forEach(breakdown -> {
                    int min = previousMaxi.get();
                    int max = Integer.parseInt(breakdown.getMax());

                    declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                            .append(" THEN '").append(quoteLiteral(breakdown.getIndex())).append("' ");

                    previousMaxi.set(max + 1);
                });
                declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour\n")
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                // The chosen closing fragment names the bucket column that the call branches add
                // later.
                closePivotSegment = closePivotHours;
                break;

            case "days":
                // Weekday lists: @Columns as [1], [2], … and @rawColumns as 1, 2, …, both in
                // weekday order.
                declareDynamicQuotedColumns = new StringBuilder().append(declareQuotedColumnsDaysAgo).append(filter.getDimDateClause(request))
                        .append(") SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                declareDynamicRawColumns = new StringBuilder().append(declareRawColumnsDaysAgo).append(filter.getDimDateClause(request))
                        .append(") SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                closePivotSegment = closePivotDays;
                break;

            case "months":
            default:
                // Month lists, used for months and for any unrecognised detail.
                declareDynamicQuotedColumns = new StringBuilder().append(declareQuotedColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(") AS UniqueMonths;");
                declareDynamicRawColumns = new StringBuilder().append(declareRawColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(" ) AS UniqueMonths; ");
                closePivotSegment = closePivotMonthsAgo;
                break;
        }

        // The declarations come in this order because @sums and @groupedSums are built from
        // @rawColumns, and the dynamic text splices in all three variables plus @Columns.
        query.append(declareDynamicQuotedColumns)
                .append(declareDynamicRawColumns)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request));

        // The bucket column is carried out of the grouped level so that PIVOT can spread it.
        query.append(queryStartSums).append(groupedSumOfColumns(request)).append(queryStart);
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
        // Opens the union of call rows. Each branch is SELECT, its bucket column, a table-specific
        // tail and the matching where clause.
        query.append(" FROM ( ");

        // The inner query is embedded in a dynamic SQL literal, so single quotes are doubled
        switch (request.getDirection()) {
            // Incoming rows, plus internal rows credited to their end site when internal calls are
            // included.
            case INCOMING:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        // These are the same TIME ranges as the quoted list, written inside the
                        // dynamic literal. The quotes around times are doubled, and the index is
                        // doubled twice: a'b becomes a''''b, which the literal turns back into
                        // a''b and the inner SQL into a'b. Times outside all ranges become
                        // 'Other'.
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {

                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                // The where clause is doubled the same way, because it is pasted into the dynamic
                // literal.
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
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                    query.append(endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                // Closes the branches and groups by site; the bucket column that follows gives
                // each site one row per bucket.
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
                // PIVOT sums the SQL column that CallListUtil maps from the custom date column;
                // the mapped name is appended as text.
                query.append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);

                // The filter clause, ORDER BY and OFFSET/FETCH apply to the outer per-site rows.
                // The closing quote then ends the dynamic literal before exec.
                query.append(groupByColumns(request)).append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy).append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY")
                        .append("' ").append(exec);
                break;
            // Outgoing rows, plus internal rows credited to their starter site when internal calls
            // are included; the rest is built like the incoming case.
            case OUTGOING:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {

                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                    query.append(starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''"));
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

                query.append(groupByColumns(request)).append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy).append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY")
                        .append("' ").append(exec);
                break;
            // Outgoing UNION ALL incoming. With internal calls, both internal branches are added
            // too, so an internal call adds a leg to its starter site and another to its end site.
            case ALL:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {

                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                // UNION ALL keeps duplicate rows, so identical rows from the two tables are each
                // counted.
                query.append(outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''")).append(union).append(select);
                switch (request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {

                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                    : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                            StringBuilder finalQuery1 = query;
                            finalQuery1.append(" CASE ");
                            breakdownList.forEach(breakdown -> {

                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery1.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                    query.append(starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''")).append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery1 = query;
                            finalQuery1.append(" CASE ");
                            breakdownList.forEach(breakdown -> {

                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59"
                                        : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                                finalQuery1.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");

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
                    query.append(endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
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

                query.append(groupByColumns(request)).append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy).append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY")
                        .append("' ").append(exec);
                break;
            // Any other direction leaves the query string empty.
            default:
                query = new StringBuilder();
        }

        // The placeholder is replaced as text. With hidden call counts, CASE WHEN 1 =
        // :hidecallcount becomes CASE WHEN 1 = 1, so every outgoing and incoming branch reports
        // CALLCOUNT 0.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Grand-total columns of the plain measures for the outer SELECT. It returns an empty string
     * when there is no custom date column; otherwise it removes the pivoted measure's fragment, so
     * 'cost' keeps the call count, leg count and duration totals.
     */
    private String sumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCost).append(sumOfCallCount).append(sumOfLegCount).append(sumOfDuration);
        return switch (request.getCustomDateColumn()) {
            case "callCount" -> sumOfColumns.toString().replace(sumOfCallCount, "");
            case "legCount" -> sumOfColumns.toString().replace(sumOfLegCount, "");
            case "duration" -> sumOfColumns.toString().replace(sumOfDuration, "");
            case "cost" -> sumOfColumns.toString().replace(sumOfCost, "");
            default -> sumOfColumns.toString();
        };
    }

    /**
     * Per-site totals of the plain measures, by the same rule: empty without a custom date column,
     * and the pivoted measure left out.
     */
    private String groupedSumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCallCountPartition).append(sumOfLegCountPartition).append(sumOfDurationPartition).append(sumOfCostPartition);
        return switch (request.getCustomDateColumn()) {
            case "callCount" -> sumOfColumns.toString().replace(sumOfCallCountPartition, "");
            case "legCount" -> sumOfColumns.toString().replace(sumOfLegCountPartition, "");
            case "duration" -> sumOfColumns.toString().replace(sumOfDurationPartition, "");
            case "cost" -> sumOfColumns.toString().replace(sumOfCostPartition, "");
            default -> sumOfColumns.toString();
        };
    }

    /**
     * GROUP BY for the per-site level. Removing the measure name with its trailing comma drops the
     * pivoted column, so 'cost' removes 'COST,'. An unknown custom column keeps all four measures.
     */
    private String groupByColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append(groupByAll);
        return switch (request.getCustomDateColumn()) {
            case "callCount" -> groupByColumns.toString().replace("CALLCOUNT,", "");
            case "legCount" -> groupByColumns.toString().replace("LEGCOUNT,", "");
            case "duration" -> groupByColumns.toString().replace("DURATION,", "");
            case "cost" -> groupByColumns.toString().replace("COST,", "");
            default -> groupByColumns.toString();
        };
    }

    /**
     * sort is the key without "-", while the direction is read from request.getSort(); a null
     * sort takes the fallback order. Known measures use SITENAME as the tie-breaker.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        // Key recomputed from the request; it is used only to match and write a date-column sort.
        String tempSort;
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        } else {
            tempSort = Objects.requireNonNullElse(request.getSort(), "");
        }

        StringBuilder orderKey = new StringBuilder();
        switch (Objects.requireNonNullElse(sort, "")) {
            case "organization":
                // Direction comes from the request's sort, not from the sort argument:
                // '-organization' gives SITENAME DESC.
                orderKey.append(" SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ");
                break;
            case "callCount":
                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ");
                break;
            case "duration":
                orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ");
                break;
            case "cost":
                orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",SITENAME ");
                break;
            default:
                // A date-column sort is allowed only when the key equals one of the raw column
                // names: '-3' with raw list [1, 2, 3] gives [3] DESC. Closing brackets are doubled
                // for the bracketed name, and quotes for the dynamic literal.
                if (StringUtils.hasLength(request.getCustomDateColumn())
                        && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                        &&
                        request.getCustomRawDateColumnList()
                                .stream()
                                .anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    orderKey.append(" [").append(quoteLiteral(tempSort.replace("]", "]]"))).append("]").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else {
                    // Any other key, including a date key missing from the raw list, sorts by site
                    // name ascending.
                    orderKey.append(" SITENAME ").append("asc");
                }
        }
        return orderKey;
    }

    /**
     * Doubles single quotes for a SQL string literal, e.g. it's → it''s. A null value becomes the
     * text null through String.valueOf.
     */
    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

}
