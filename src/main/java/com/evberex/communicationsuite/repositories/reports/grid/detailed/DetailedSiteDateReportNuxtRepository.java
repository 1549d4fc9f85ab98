/*
 * Builds and runs SQL Server queries for a per-site call report in which one chosen metric is
 * spread across time-bucket columns (custom hour blocks, weekdays or months) while the other
 * metrics appear as per-site totals and grand totals. resolveDColumns must run first: it queries
 * the date dimension for the bucket keys and their display labels and stores both lists on the
 * request. getCallList then has reportDirectionQueryDelegator assemble one T-SQL batch that
 * declares the bucket lists, builds a pivot query as a string and runs it through sp_executesql.
 * The row mapper then reads the pivot cells by the stored raw keys, and the helper methods drop
 * the pivoted metric from the sums, GROUP BY and ORDER BY.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedSiteCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteDateReportNuxtRepository;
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
@AllArgsConstructor
public class DetailedSiteDateReportNuxtRepository implements IDetailedSiteDateReportNuxtRepository, LoggerSupport {
    /**
     * Values of request.getDirection(). ALL unions outgoing, incoming and, when allowed, both
     * internal views; OUTGOING adds only the internal-starter view; INCOMING adds only the
     * internal-end view.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Runs both the column-resolving queries and the report batch; no named parameters are bound,
     * because the one placeholder is replaced as text before execution.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * These fragments are appended or copied into new builders and never modified by the methods
     * here, so one instance can serve repeated calls without the text growing.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * This produces labels such as "MonthName Year", one per month number with the year of its first
     * date, ordered by that first date like the raw month list. The caller appends the date filter
     * and closes the subquery with ") AS UniqueMonths".
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); SELECT @displayColumns = CAST( STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ')  WITHIN GROUP (ORDER BY FirstDate)  AS NVARCHAR(MAX)) FROM (  SELECT DISTINCT MonthName, MIN(Year) OVER (PARTITION BY DATEPART(MONTH, Date)) AS Year, MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); DECLARE @currentDate DATE = GETDATE(); SELECT @Columns = STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') FROM (    SELECT DISTINCT DATEPART(MONTH, Date) AS Ay  FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); WITH UniqueWeekdays AS (  SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber  FROM Dim_Date ");

    /**
     * Raw month numbers are ordered by their first date in the range. The caller closes the
     * subquery with ") AS UniqueMonths".
     */
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY FirstDate) FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month, MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");
    private final StringBuilder declareRawColumnsMonthsAgo2 = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY FirstDate) FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month, MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");
    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); WITH UniqueWeekdays AS (   SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber FROM Dim_Date ");

    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");

    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY SITEID),0) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");

    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");

    /**
     * Grand totals over all sites for each metric, chosen by sumOfColumns. They are appended
     * inside the open literal and read by the mapper as GRANDTOTAL* columns.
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

    private final StringBuilder queryStartSums = new StringBuilder(" FROM (SELECT DISTINCT SITEID,SITENAME,SITECODE, ' + @groupedSums + N' ");

    /**
     * Per-site totals for the non-pivoted metrics, chosen by groupedSumOfColumns. They repeat on
     * every pivot row of a site until DISTINCT collapses that site into a single row.
     */
    private final StringBuilder sumOfCostPartition = new StringBuilder(", SUM(COST) OVER (PARTITION BY SITEID) COST ");
    private final StringBuilder sumOfDurationPartition = new StringBuilder(", SUM(DURATION)   OVER (PARTITION BY SITEID)  AS DURATION ");
    private final StringBuilder sumOfCallCountPartition = new StringBuilder(", SUM(CALLCOUNT)    OVER (PARTITION BY SITEID)  AS CALLCOUNT ");
    private final StringBuilder sumOfLegCountPartition = new StringBuilder(", SUM(LEGCOUNT)    OVER (PARTITION BY SITEID)  AS LEGCOUNT ");
    private final StringBuilder sumOfAnsweredCountPartition = new StringBuilder(", SUM(ANSWEREDCOUNT)    OVER (PARTITION BY SITEID)  AS ANSWEREDCOUNT ");
    private final StringBuilder sumOfMissedCountPartition = new StringBuilder(", SUM(MISSEDCOUNT)    OVER (PARTITION BY SITEID)  AS MISSEDCOUNT  ");
    private final StringBuilder sumOfUserMissedCountPartition = new StringBuilder(", SUM(USERMISSED)    OVER (PARTITION BY SITEID)  AS USERMISSED");
    private final StringBuilder sumOfShortDurationPartition = new StringBuilder(", SUM(SHORTDURATION)    OVER (PARTITION BY SITEID)  AS SHORTDURATION ");
    private final StringBuilder sumOfBusyCountPartition = new StringBuilder(", SUM(BUSYCOUNT)    OVER (PARTITION BY SITEID)  AS BUSYCOUNT ");
    private final StringBuilder sumOfFaultCountPartition = new StringBuilder(", SUM(FAULTCOUNT)    OVER (PARTITION BY SITEID)  AS FAULTCOUNT  ");


    /**
     * Innermost aggregation, closed by queryEnd: it sums the union rows per site and time bucket.
     * ROW_NUMBER gives every grouped row a unique PIVOTROWKEY, so PIVOT keeps each (site, bucket)
     * row separate rather than merging rows that share all other values.
     */
    private final StringBuilder queryStart = new StringBuilder(" FROM( SELECT SITEID, SITENAME,SITECODE, SUM(CALLCOUNT)  AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST, SUM(LEGCOUNT)  AS LEGCOUNT, SUM(SHORTDURATION)     AS SHORTDURATION, SUM(MISSEDCOUNT)      AS MISSEDCOUNT, SUM(ANSWEREDCOUNT)     AS ANSWEREDCOUNT, SUM(FAULTCOUNT)    AS FAULTCOUNT, SUM(BUSYCOUNT)     AS BUSYCOUNT, SUM(USERMISSED)      AS USERMISSED, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");

    /**
     * One row per outgoing call leg: LEGCOUNT is 1, and the CASE expressions turn ANSWERCODE,
     * ISFAULT and CAUSECODE into 0/1 flags for summing. :hidecallcount is replaced textually by 0
     * or 1, so CALLCOUNT becomes 0 when it is 1. The LEFT JOIN keeps legs with no matching site,
     * which yields null site columns.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("  si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE oc.SITE1ST  END AS CALLCOUNT,  CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID ");

    /**
     * Incoming counterpart of the outgoing fragment, with identical flag rules and joined on the
     * starter site.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE  ic.SITE1ST  END AS CALLCOUNT,  CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID ");

    /**
     * Internal legs credited to the starting site. CALLCOUNT is fixed at 0, so internal legs add
     * to leg counts but never to call counts.
     */
    private final StringBuilder starterInternalQuery = new StringBuilder(" si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, 0          AS CALLCOUNT,  CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID ");

    /**
     * Internal legs credited to the end site, joined on ENDSITEID instead of STARTERSITEID;
     * otherwise it matches the starter fragment.
     */
    private final StringBuilder endInternalQuery = new StringBuilder(" si.SITENAME AS SITENAME,si.SITECODE AS SITECODE, 1            AS LEGCOUNT, 0           AS CALLCOUNT,  CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, DURATION     AS DURATION, COST         AS COST, si.SITEID AS SITEID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID ");

    /**
     * Closes the union as cp and groups it by site; the caller appends the bucket column so that
     * the grouping is per site and bucket.
     */
    private final StringBuilder queryEnd = new StringBuilder(") cp GROUP BY SITENAME, SITEID,SITECODE ");

    /**
     * Aliases the per-site-per-bucket aggregation as com, the source of PIVOT.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) com ");

    /**
     * Month bucket key as text, so that values such as "3" match the raw column names that PIVOT
     * produces.
     */
    private final StringBuilder selectCallMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS CallMonth, ");
    /**
     * Weekday bucket key using the same Monday = 1 formula as the Dim_Date lists, so the call keys
     * and the pivot column names agree.
     */
    private final StringBuilder selectCallDay = new StringBuilder(" ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");

    /**
     * The caller appends the metric column to aggregate, looked up from CallListUtil by the custom
     * date column, and then one of the closePivot fragments.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotDays = new StringBuilder(" ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotHours = new StringBuilder(" ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");

    /**
     * Collapses the PVT rows before the partition sums. groupByColumns removes the pivoted metric
     * from this list, because PIVOT consumes that column and it no longer exists in PVT. The
     * closing ") C" names the derived table that the outer SELECT DISTINCT reads.
     */
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY SITEID, SITENAME,SITECODE, DURATION,COST,CALLCOUNT,LEGCOUNT,ANSWEREDCOUNT,SHORTDURATION,MISSEDCOUNT,FAULTCOUNT,BUSYCOUNT,USERMISSED, PIVOTROWKEY, ' + @Columns + ' ) C ");


    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Fills the request's raw and display column lists for the custom date column, and does
     * nothing when that column is empty or not in CallListUtil's accepted set. Each list comes
     * from a separate batch whose last SELECT returns one comma-joined string; an empty result
     * raises UnprocessableEntityException.
     */
    @Override
    public void resolveDColumns(final CallListReportNuxtRequest request) throws UnprocessableEntityException {
        final var customColumn = request.getCustomDateColumn();
        if (StringUtils.hasLength(customColumn) && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(customColumn)) {

            // Only used to build the Dim_Date WHERE clause from the request.
            final var filter = new CallListFilterSelectorNuxt();

            final List<Breakdown> breakdownList = request.getBreakdownList();

            StringBuilder query;
            StringBuilder displayQuery;


            // Any detail other than hours, days or months is rejected here, before either query
            // runs.
            switch (request.getDetail()) {
                case "hours":
                    query = new StringBuilder();
                    // Hour blocks are chained: each block starts where the previous block's max
                    // ended. With maxes "8", "17", "24" the ranges are 00:00:00–08:00:00,
                    // 08:00:00–17:00:00 and 17:00:00–23:59:59; CASE takes the first match, so
                    // 08:00:00 itself belongs to the first block.
                    query.append("DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
                    final AtomicInteger previousMax = new AtomicInteger(0);
                    breakdownList.forEach(breakdown -> {
                        final var min = String.format("%02d:00:00", previousMax.get());
                        // A max of "24" becomes 23:59:59, because a TIME value cannot hold
                        // 24:00:00; any other value must parse as an integer, or parseInt throws.
                        final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                        // Block indexes are string literals in this statement, so embedded single
                        // quotes are doubled once.
                        query.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("'").append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");
                        previousMax.set(Integer.parseInt(breakdown.getMax()));
                    });
                    // Raw keys are ordered by TimeBlock as text. The PIVOT @Columns list built in
                    // reportDirectionQueryDelegator uses the same ordering, so both lists agree;
                    // times outside every block fall into 'Other'.
                    query.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour ").append(filter.getDimDateClause(request)).append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks; ").append("SELECT @rawColumns");

                    // The counter is reset so that the display pass starts its first block at hour
                    // 0 again.
                    previousMax.set(0);
                    displayQuery = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
                    final StringBuilder displayOrder = new StringBuilder(", CASE ");

                    // The display pass works on whole hours, so each next block starts at max + 1.
                    // With maxes 8, 17, 24 the ranges are 0–8, 9–17 and 18–24, and an hour-8 row
                    // lands in the first block, as the time-based ranges above place 08:00:00.
                    breakdownList.forEach(breakdown -> {
                        int min = previousMax.get();
                        int max = Integer.parseInt(breakdown.getMax());
                        displayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ")
                                .append(max).append(" THEN '")
                                .append(String.valueOf(breakdown.getTitle()).replace("'", "''")).append("' ");
                        displayOrder.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ")
                                .append(max).append(" THEN '")
                                .append(escapeLiteral(breakdown.getIndex())).append("' ");
                        previousMax.set(max + 1);
                    });

                    // The display titles are ordered by BlockIndex, the block index as text, which
                    // is the same ordering the raw query applies to TimeBlock, so each title lines
                    // up with its raw key at the same position.
                    displayQuery.append("ELSE 'Other' END AS TimeBlock").append(displayOrder).append("ELSE 'Other' END AS BlockIndex FROM Dim_Date_Hour ").append(filter.getDimDateClause(request)).append(") SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY BlockIndex) FROM DistinctBlocks; ").append("SELECT @displayColumns");

                    break;
                // Both lists are ordered by weekday number, so the raw key "1" and the first
                // display name refer to the same day, Monday under the formula above.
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
                    displayQuery = new StringBuilder()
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
                    // Month keys and "MonthName Year" labels are both ordered by each month's
                    // first date in the range, so a range running from month 11 to month 2 yields
                    // "11, 12, 1, 2" alongside matching labels.
                    query = new StringBuilder(declareRawColumnsMonthsAgo2.toString()).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @rawColumns");
                    displayQuery = new StringBuilder(declareDisplayColumns).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @displayColumns ");
                    break;
                default:
                    throw new UnprocessableEntityException("Invalid detail level: " + request.getDetail());

            }

            getLogger().debug("QUERY:: " + query);
            String dates;
            try {
                // The result is one comma-joined string such as "1, 2, 3", returned by the
                // trailing SELECT @rawColumns.
                dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
            } catch (final EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }
            // Splitting on "," leaves the space from the ", " separator, which strip removes; "1,
            // 2" becomes ["1", "2"], the exact names used for the pivot columns.
            request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());


            getLogger().debug("QUERY:: " + displayQuery);
            try {
                dates = jdbcTemplate.queryForObject(displayQuery.toString(), new MapSqlParameterSource(), String.class);
            } catch (final EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }
            // The display list runs parallel to the raw list by position.
            request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());

        }
    }

    /**
     * Maps one row per site. The raw column list set by resolveDColumns drives which pivot cells
     * are read, and the metric named by the custom date column is left null in the totals because
     * it exists only as pivot columns.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getCallList(final CallListReportNuxtRequest reportInput) {
        // The SQL already contains every literal value, so the query runs with no parameter
        // source.
        final var query = reportDirectionQueryDelegator(reportInput);
        return jdbcTemplate.query(query.toString(), (rs, rowNum) -> {
            // getObject is checked first because getLong returns 0 for SQL NULL, and a leg whose
            // LEFT JOIN matched no site has a null SITEID.
            final var name = rs.getObject("SITENAME") == null ? null : rs.getString("SITENAME");
            final var value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");

            // LinkedHashMap keeps the cells in raw-column order, the same order as the display
            // labels.
            final var datePivotValues = new LinkedHashMap<String, Object>();
            final var grandTotalDatePivotEntities = new ArrayList<>();
            Object v;
            for (final String date : reportInput.getCustomRawDateColumnList()) {

                // Cost cells become formatted strings with the requested decimal digits, duration
                // cells are converted by DateTimeUtility using the requested duration type, and
                // all other metrics are read as ints. A null cell stays null.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = rs.getObject(date) != null ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble(date)), reportInput.getDigitsAfterFloatPoint()) : rs.getObject(date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = rs.getObject(date) != null ? DateTimeUtility.setDurationOfReports(rs.getLong(date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : rs.getObject(date);
                } else {
                    v = rs.getObject(date) != null ? rs.getInt(date) : rs.getObject(date);
                }
                datePivotValues.put(date, v);

                // Each bucket's grand total is read from the "SUM" + key column produced by @sums,
                // so for key "3" the column is "SUM3"; the list is positionally aligned with
                // datePivot.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = rs.getObject("SUM" + date) != null ? Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("SUM" + date)), reportInput.getDigitsAfterFloatPoint()) : rs.getObject("SUM" + date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = rs.getObject(date) != null ? DateTimeUtility.setDurationOfReports(rs.getLong("SUM" + date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : rs.getObject(date);
                } else {
                    v = rs.getObject("SUM" + date) != null ? rs.getInt("SUM" + date) : rs.getObject("SUM" + date);
                }
                grandTotalDatePivotEntities.add(v);
            }

            // The pivoted metric's own total and grand total are set to null because that column
            // was removed from the sums. grandTotalCallCount is forced to 0 when internal calls
            // are shown, and RCOUNT carries the total row count across all pages.
            return DetailedSiteCallNuxtEntity.builder().organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "site", name, value)).build()).organizationId(value).organizationCode(rs.getObject("SITECODE") == null ? "" : rs.getString("SITECODE")).callCount(reportInput.getCustomDateColumn().equals("callCount") ? null : rs.getLong("CALLCOUNT")).duration(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(rs.getLong("DURATION"), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint())).cost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COST")), reportInput.getDigitsAfterFloatPoint())).legCount(reportInput.getCustomDateColumn().equals("legCount") ? null : rs.getLong("LEGCOUNT")).missedCount(reportInput.getCustomDateColumn().equals("missedCallCount") ? null : rs.getInt("MISSEDCOUNT")).answeredCallCount(reportInput.getCustomDateColumn().equals("answeredCallCount") ? null : rs.getInt("ANSWEREDCOUNT")).unansweredCallCount(reportInput.getCustomDateColumn().equals("unansweredCallCount") ? null : rs.getInt("USERMISSED")).shortDurationCallCount(reportInput.getCustomDateColumn().equals("shortDurationCallCount") ? null : rs.getInt("SHORTDURATION")).faultCount(reportInput.getCustomDateColumn().equals("faultCount") ? null : rs.getInt("FAULTCOUNT")).busyCount(reportInput.getCustomDateColumn().equals("busyCount") ? null : rs.getInt("BUSYCOUNT")).datePivot(datePivotValues).grandTotalDatePivot(grandTotalDatePivotEntities).grandTotalLegCount(reportInput.getCustomDateColumn().equals("legCount") ? null : rs.getLong("GRANDTOTALLEGCOUNT")).grandTotalCallCount(reportInput.getCustomDateColumn().equals("callCount") ? null : (reportInput.isShowInternalCalls() ? 0L : rs.getLong("GRANDTOTALCALLCOUNT"))).grandTotalDuration(reportInput.getCustomDateColumn().equals("duration") ? null : rs.getLong("GRANDTOTALDURATION")).grandTotalCost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("GRANDTOTALCOST")), reportInput.getDigitsAfterFloatPoint())).grandTotalAnsweredCount(reportInput.getCustomDateColumn().equals("answeredCallCount") ? null : rs.getInt("GRANDTOTALANSWEREDCOUNT")).grandTotalMissedCount(reportInput.getCustomDateColumn().equals("missedCallCount") ? null : rs.getInt("GRANDTOTALMISSEDCOUNT")).grandTotalUnansweredCount(reportInput.getCustomDateColumn().equals("unansweredCallCount") ? null : rs.getInt("GRANDTOTALUSERMISSED")).grandTotalShortDuration(reportInput.getCustomDateColumn().equals("shortDurationCallCount") ? null : rs.getInt("GRANDTOTALSHORTDURATION")).grandTotalBusyCount(reportInput.getCustomDateColumn().equals("busyCount") ? null : rs.getInt("GRANDTOTALBUSYCOUNT")).grandTotalFaultCount(reportInput.getCustomDateColumn().equals("faultCount") ? null : rs.getInt("GRANDTOTALFAULTCOUNT")).rCount(rs.getLong("RCOUNT")).build();
        });
    }

    private StringBuilder reportDirectionQueryDelegator(final CallListReportNuxtRequest request) {

        final var filter = new CallListFilterSelectorNuxt();

        // The direction-specific WHERE clauses and the hide-call-count flag come from
        // CallListFilterSelectorNuxt. They are appended inside the dynamic literal, which is why
        // their quotes are doubled further down.
        final var clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        final StringBuilder query = new StringBuilder();

        // Row limit for FETCH NEXT, derived by ReportHelper from the page size and the top value.
        final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // Internal legs are added only when the request asks for them and ReportHelper also allows
        // them for this request.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Becomes the textual replacement for :hidecallcount at the end: 1 makes every outgoing
        // and incoming CALLCOUNT 0.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        // A leading "-" marks descending order; it is stripped so that the sort key can be matched
        // by name.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        final List<Breakdown> breakdownList = request.getBreakdownList();

        final StringBuilder declareDynamicQuotedColumns;
        final StringBuilder declareDynamicRawColumns;
        final StringBuilder closePivotSegment;
        // Picks the pair of column-list declarations and the matching PIVOT closer for the detail
        // level; unlike resolveDColumns, any unknown detail falls back to months here.
        switch (request.getDetail()) {
            case "hours":
                declareDynamicQuotedColumns = new StringBuilder();

                // Same block chaining as the raw list in resolveDColumns, but each key is wrapped
                // in QUOTENAME, so an index of 2 yields "[2]" for the PIVOT IN list.
                declareDynamicQuotedColumns.append("DECLARE @Columns NVARCHAR(MAX); WITH DistinctBlocks AS ( SELECT DISTINCT CASE ");

                final AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    final var min = String.format("%02d:00:00", previousMax.get());
                    final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    declareDynamicQuotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("'").append(" THEN QUOTENAME('").append(escapeLiteral(breakdown.getIndex())).append("') ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                // Ordering by TimeBlock here sorts the bracketed names, which for keys of the same
                // kind follows the raw list's order.
                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') END AS TimeBlock FROM Dim_Date_Hour ").append(filter.getDimDateClause(request)).append(") SELECT @Columns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");

                declareDynamicRawColumns = new StringBuilder();

                // Uses whole-hour ranges with max + 1 starts, the same as the display pass in
                // resolveDColumns, to produce the unquoted keys that @sums and @groupedSums split.
                declareDynamicRawColumns.append("DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                final AtomicInteger previousMaxi = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    final int min = previousMaxi.get();
                    final int max = Integer.parseInt(breakdown.getMax());
                    declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max).append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");
                    previousMaxi.set(max + 1);
                });
                declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour\n").append(filter.getDimDateClause(request)).append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                closePivotSegment = closePivotHours;
                break;
            case "days":
                // Quoted and raw weekday lists, both ordered by weekday number.
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsDaysAgo).append(filter.getDimDateClause(request)).append(") SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsDaysAgo).append(filter.getDimDateClause(request)).append(") SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                closePivotSegment = closePivotDays;
                break;
            default:
                // Months are the fallback for every detail other than hours and days.
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(") AS UniqueMonths;");
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(" ) AS UniqueMonths; ");
                closePivotSegment = closePivotMonthsAgo;
                break;

        }

        // The declarations must precede the SET, because @sums and @rawColumns are concatenated
        // into @DynamicPivotQuery when it is assigned.
        query.append(declareDynamicQuotedColumns).append(declareDynamicRawColumns).append(declareSums).append(declareGroupedSums).append(declareDynamicPivotQuery).append(sumOfColumns(request));
        query.append(queryStartSums).append(groupedSumOfColumns(request)).append(queryStart);

        // The bucket column is added to queryStart's select list; the same name must also be added
        // to the GROUP BY after queryEnd and to the PIVOT FOR clause.
        switch (request.getDetail()) {
            case "hours":
                query.append(" ," +
                        "CallHourOfDay ");
                break;
            case "days":
                query.append(",CallDayOfWeek ");
                break;
            case "months":
            default:
                query.append(",CallMonth ");
                break;
        }

        query.append(" FROM ( ");

        // The inner query is embedded in the @DynamicPivotQuery string literal, so single quotes are doubled
        switch (request.getDirection()) {
            // Outgoing and incoming legs are unioned, and then the starter and end internal views
            // when allowed; each branch repeats the bucket expression because every SELECT in a
            // UNION ALL needs the bucket column in the same position.
            case ALL:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        final AtomicInteger previousMax = new AtomicInteger(0);
                        query.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            final var min = String.format("%02d:00:00", previousMax.get());
                            final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            // The index is escaped twice: once for the SQL literal and once
                            // because that literal sits inside @DynamicPivotQuery. An index of A'B
                            // becomes A''''B in the batch, which the dynamic text reads as 'A''B',
                            // the value A'B.
                            query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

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
                // The filter text is appended inside the dynamic literal, so its single quotes are
                // doubled here.
                query.append(outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''"));
                query.append(union).append(select);
                switch (request.getDetail()) {
                    case "hours":
                        final AtomicInteger previousMax1 = new AtomicInteger(0);
                        query.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            final var min = String.format("%02d:00:00", previousMax1.get());
                            final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

                            previousMax1.set(Integer.parseInt(breakdown.getMax()));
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
                query.append(incomingQuery).append(clauses.getIncoming().toString().replace("'", "''"));

                // Both internal views are added in ALL mode, crediting each internal leg once to
                // its starting site and once to its ending site.
                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax1 = new AtomicInteger(0);
                            query.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                final var min = String.format("%02d:00:00", previousMax1.get());
                                final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

                                previousMax1.set(Integer.parseInt(breakdown.getMax()));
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
                    query.append(starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''"));
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax1 = new AtomicInteger(0);
                            query.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                final var min = String.format("%02d:00:00", previousMax1.get());
                                final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

                                previousMax1.set(Integer.parseInt(breakdown.getMax()));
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
                    query.append(endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                // Groups the union per site and bucket, so that each com row holds one site's
                // metrics for one bucket.
                query.append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ," +
                                "CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    case "months":
                    default:
                        query.append(",CallMonth ");
                        break;
                }
                // The metric aggregated by PIVOT comes from CallListUtil's map keyed by the custom
                // date column; PVT then has one column per key in @Columns.
                query.append(queryEnd2).append(pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                // The value filter follows ") C", so it filters the collapsed per-site rows.
                // OFFSET/FETCH pages after ORDER BY, and "' " closes the literal just before exec.
                query.append(groupByColumns(request)).append(CallListUtil.callListOrgValueFilterWhereClause(request, false)).append(orderBy).append(setOrderAndSort(request, tempSort)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY").append("' ").append(exec);
                break;
            // Outgoing legs plus, when allowed, internal legs credited to their starting site.
            case OUTGOING:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        final AtomicInteger previousMax1 = new AtomicInteger(0);
                        query.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            final var min = String.format("%02d:00:00", previousMax1.get());
                            final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

                            previousMax1.set(Integer.parseInt(breakdown.getMax()));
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
                query.append(outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''"));

                // Only the starter-site internal view is added for this direction.
                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax1 = new AtomicInteger(0);
                            query.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                final var min = String.format("%02d:00:00", previousMax1.get());
                                final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

                                previousMax1.set(Integer.parseInt(breakdown.getMax()));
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
                    query.append(starterInternalQuery).append(clauses.getInternalStarter().toString().replace("'", "''"));
                }
                query.append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ," +
                                "CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    case "months":
                    default:
                        query.append(",CallMonth ");
                        break;
                }
                query.append(queryEnd2).append(pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                query.append(groupByColumns(request)).append(CallListUtil.callListOrgValueFilterWhereClause(request, false)).append(orderBy).append(setOrderAndSort(request, tempSort)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY").append("' ").append(exec);
                break;
            // Incoming legs plus, when allowed, internal legs credited to their ending site.
            case INCOMING:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        final AtomicInteger previousMax1 = new AtomicInteger(0);
                        query.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            final var min = String.format("%02d:00:00", previousMax1.get());
                            final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

                            previousMax1.set(Integer.parseInt(breakdown.getMax()));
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
                query.append(incomingQuery).append(clauses.getIncoming().toString().replace("'", "''"));
                // Only the end-site internal view is added for this direction.
                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax1 = new AtomicInteger(0);
                            query.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                final var min = String.format("%02d:00:00", previousMax1.get());
                                final var max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                query.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''").append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");

                                previousMax1.set(Integer.parseInt(breakdown.getMax()));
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
                    query.append(endInternalQuery).append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                query.append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ," +
                                "CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    case "months":
                    default:
                        query.append(",CallMonth ");
                        break;
                }
                query.append(queryEnd2).append(pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                query.append(groupByColumns(request)).append(CallListUtil.callListOrgValueFilterWhereClause(request, false)).append(orderBy).append(setOrderAndSort(request, tempSort)).append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY").append("' ").append(exec);
                break;
            default:
                // Any other direction clears the builder, so the returned query is empty.
                query.setLength(0);
                break;
        }

        // Swaps the placeholder for 0 or 1 as plain text; all occurrences in every union branch
        // are replaced at once.
        final StringBuilder finalQuery = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));

        getLogger().debug("QUERY:: " + finalQuery.toString());

        return finalQuery;
    }

    /**
     * Builds the grand-total window sums for every metric except the pivoted one, which PIVOT has
     * consumed. For "cost" the ", SUM(COST) OVER () GRANDTOTALCOST " fragment is cut from the
     * joined text; an unknown column keeps all ten, and an empty column yields nothing.
     */
    private String sumOfColumns(final CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";
        final StringBuilder sumOfColumns = new StringBuilder();
        // Removal works by matching each fragment's exact text, so each fragment has to appear
        // exactly once in this joined string.
        sumOfColumns.append(sumOfCost).append(sumOfCallCount).append(sumOfLegCount).append(sumOfDuration).append(sumOfAnsweredCount).append(sumOfBusyCount).append(sumOfUserMissedCount).append(sumOfMissedCount).append(sumOfFaultCount).append(sumOfShortDuration);

        switch (request.getCustomDateColumn()) {
            case "callCount":
                return sumOfColumns.toString().replace(sumOfCallCount, "");
            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCount, "");
            case "duration":
                return sumOfColumns.toString().replace(sumOfDuration, "");
            case "answeredCallCount":
                return sumOfColumns.toString().replace(sumOfAnsweredCount, "");
            case "unansweredCallCount":
                return sumOfColumns.toString().replace(sumOfUserMissedCount, "");
            case "shortDurationCallCount":
                return sumOfColumns.toString().replace(sumOfShortDuration, "");
            case "missedCallCount":
                return sumOfColumns.toString().replace(sumOfMissedCount, "");
            case "faultCount":
                return sumOfColumns.toString().replace(sumOfFaultCount, "");
            case "busyCount":
                return sumOfColumns.toString().replace(sumOfBusyCount, "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfCost, "");
            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Per-site partition sums follow the same rule: the pivoted metric is left out, because PVT no
     * longer has that column.
     */
    private String groupedSumOfColumns(final CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";
        final StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCallCountPartition).append(sumOfLegCountPartition).append(sumOfDurationPartition).append(sumOfCostPartition).append(sumOfAnsweredCountPartition).append(sumOfBusyCountPartition).append(sumOfUserMissedCountPartition).append(sumOfMissedCountPartition).append(sumOfFaultCountPartition).append(sumOfShortDurationPartition);

        switch (request.getCustomDateColumn()) {
            case "callCount":
                return sumOfColumns.toString().replace(sumOfCallCountPartition, "");
            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCountPartition, "");
            case "duration":
                return sumOfColumns.toString().replace(sumOfDurationPartition, "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfCostPartition, "");
            case "answeredCallCount":
                return sumOfColumns.toString().replace(sumOfAnsweredCountPartition, "");
            case "unansweredCallCount":
                return sumOfColumns.toString().replace(sumOfUserMissedCountPartition, "");
            case "shortDurationCallCount":
                return sumOfColumns.toString().replace(sumOfShortDurationPartition, "");
            case "missedCallCount":
                return sumOfColumns.toString().replace(sumOfMissedCountPartition, "");
            case "faultCount":
                return sumOfColumns.toString().replace(sumOfFaultCountPartition, "");
            case "busyCount":
                return sumOfColumns.toString().replace(sumOfBusyCountPartition, "");
            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Strips the pivoted metric from groupByAll, matching the name followed by a comma.
     */
    private String groupByColumns(final CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";
        final StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append(groupByAll);

        switch (request.getCustomDateColumn()) {
            case "callCount":
                return groupByColumns.toString().replace("CALLCOUNT,", "");
            case "legCount":
                return groupByColumns.toString().replace("LEGCOUNT,", "");
            case "duration":
                // The leading space stops the match from hitting "SHORTDURATION,", which also
                // contains "DURATION,"; in groupByAll only the plain column is preceded by a
                // space.
                return groupByColumns.toString().replace(" DURATION,", "");
            case "cost":
                return groupByColumns.toString().replace("COST,", "");
            case "answeredCallCount":
                return groupByColumns.toString().replace("ANSWEREDCOUNT,", "");
            case "unansweredCallCount":
                return groupByColumns.toString().replace("USERMISSED,", "");
            case "shortDurationCallCount":
                return groupByColumns.toString().replace("SHORTDURATION,", "");
            case "missedCallCount":
                return groupByColumns.toString().replace("MISSEDCOUNT,", "");
            case "faultCount":
                return groupByColumns.toString().replace("FAULTCOUNT,", "");
            case "busyCount":
                return groupByColumns.toString().replace("BUSYCOUNT,", "");
            default:
                return groupByColumns.toString();
        }
    }

    /**
     * Builds the ORDER BY body. Direction comes from the "-" prefix of request.getSort(), and the
     * column comes from the de-dashed sort argument. Named metrics sort by their column with
     * SITENAME as the tiebreaker.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, String sort) {
        final String tempSort;
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        } else {
            tempSort = request.getSort();
        }
        final StringBuilder orderKey = new StringBuilder();
        // A null sort becomes "" and falls to the default branch, which orders by SITENAME
        // ascending.
        switch (Objects.requireNonNullElse(sort, "")) {
            case "organization":
                // These cases are reached only when request.getSort() is non-null, because sort is
                // derived from it, so startsWith is called on a value that exists.
                orderKey.append(" SITENAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "callCount":
                orderKey.append(" CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "duration":
                orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "cost":
                orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "answeredCallCount":
                orderKey.append("ANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "missedCallCount":
                orderKey.append("MISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "unansweredCallCount":
                orderKey.append("USERMISSED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "shortDurationCallCount":
                orderKey.append("SHORTDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "busyCount":
                orderKey.append("BUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            case "faultCount":
                orderKey.append("FAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC").append(",").append("SITENAME ");
                break;
            default:
                // Only pivot columns that were resolved from the date dimension are accepted as sort keys
                if (Objects.nonNull(request.getSort()) && StringUtils.hasLength(request.getCustomDateColumn()) && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) && request.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    // A bucket key is bracketed with "]" doubled, and its quotes are doubled for
                    // the dynamic literal; a sort of "-3" with raw keys ["1", "2", "3"] gives "[3]
                    // DESC".
                    orderKey.append("  [").append(escapeLiteral(tempSort.replace("]", "]]"))).append("]").append((request.getSort().startsWith("-") ? " DESC" : " ASC"));
                } else {
                    // Any other key, including one naming a bucket outside the resolved list,
                    // falls back to site name ascending.
                    orderKey.append(" SITENAME ").append("asc");
                }
                break;
        }
        return orderKey;
    }

    /**
     * Doubles single quotes so that a value can sit inside a T-SQL string literal; a null value
     * becomes the text "null".
     */
    private static String escapeLiteral(final Object value) {
        return String.valueOf(value).replace("'", "''");
    }

}
