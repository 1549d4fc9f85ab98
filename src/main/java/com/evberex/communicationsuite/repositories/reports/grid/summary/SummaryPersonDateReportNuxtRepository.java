/*
 * Builds and runs dynamic T-SQL for a per-person call summary in which one measure (leg count,
 * duration or cost) is pivoted into one column per month, weekday or hour block. resolveDColumns
 * queries Dim_Date or Dim_Date_Hour for the pivot keys and their display labels and stores both
 * lists on the request; getCallList reads that key list to name the columns it maps, so a request
 * is expected to pass through resolveDColumns first. reportDirectionQueryDelegator writes one
 * batch: it fills the column-list variables, turns them into window-sum expressions through temp
 * tables, and then concatenates a pivot query into a string that sp_executesql runs. The
 * StringBuilder fields are shared templates that are only copied or appended into new builders.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryPersonDateReportNuxtRepository;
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
 * Spring builds one shared instance through the constructor that takes the
 * NamedParameterJdbcTemplate; getLogger() comes from LoggerSupport.
 */
@Repository
public class SummaryPersonDateReportNuxtRepository implements ISummaryPersonDateReportNuxtRepository, LoggerSupport {

    /**
     * Direction codes matched against request.getDirection(). ALL unions outgoing and incoming
     * legs, OUTGOING and INCOMING each read one table, and internal legs are added to any of them
     * when requested; any other code yields an empty query string.
     */
    private final static int ALL = 0;
    private final static int OUTGOING = 1;
    private final static int INCOMING = 2;

    /**
     * Set once by the constructor and used for both the column-list lookups and the report query.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Every StringBuilder field in this class is only appended into, or copied into, a new builder
     * and is never appended to itself. Keep it that way: text appended to a field would stay in it
     * and turn up in every later query built by this shared bean.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    /**
     * Display labels, one month name per month number, ordered by number like the raw list. Like
     * the other declare fragments it leaves its subquery open; the caller appends the Dim_Date
     * filter and the closing ") AS UniqueMonths".
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); ")
            .append("SELECT @displayColumns = ")
            .append("CAST( ")
            .append("STRING_AGG(CAST(MonthName AS NVARCHAR(MAX)), ', ') ")
            .append(" WITHIN GROUP (ORDER BY Month) ")
            .append(" AS NVARCHAR(MAX)) ")
            .append("FROM")
            .append(" ( ")
            .append(" SELECT DISTINCT MonthName, DATEPART(MONTH, Date) AS Month FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); ")
            .append("DECLARE @currentDate DATE = GETDATE(); ")
            .append("SELECT @Columns = ")
            .append("STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') ")
            .append("FROM ")
            .append("( ")
            .append("   SELECT DISTINCT DATEPART(MONTH, Date) AS Ay ")
            .append(" FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); ")
            .append("WITH UniqueWeekdays AS (  ")
            .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
            .append(" FROM Dim_Date ");

    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
            .append("SELECT @rawColumns = ")
            .append("STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) ")
            .append("WITHIN GROUP (ORDER BY Month) ")
            .append("FROM")
            .append(" ( ")
            .append(" SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");

    private final StringBuilder declareRawColumnsMonthsAgo2 = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
            .append("SELECT @rawColumns = ")
            .append("STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) ")
            .append("WITHIN GROUP (ORDER BY Month) ")
            .append("FROM")
            .append(" ( ")
            .append(" SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");

    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
            .append("WITH UniqueWeekdays AS ( ")
            .append("  SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber FROM Dim_Date ");

    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL")
            .append(" DROP TABLE #aggColumnsBuilder")
            .append(" CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); ")
            .append("INSERT INTO #aggColumnsBuilder")
            .append(" SELECT ")
            .append("CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') FROM STRING_SPLIT(@rawColumns, ',') ")
            .append("DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");

    /**
     * Same pattern for per-user totals: "1" becomes ISNULL(SUM([1]) OVER (PARTITION BY USERID),0)
     * AS [1]. A bucket with no calls for a user then reads 0 instead of NULL, and each pivot
     * column keeps its bare name, which getCallList looks up.
     */
    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL")
            .append(" DROP TABLE #groupAggColumnBuilder ")
            .append(" CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX)); ")
            .append(" INSERT INTO #groupAggColumnBuilder ")
            .append(" SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY USERID),0) AS ', '[', RTRIM(LTRIM(value)), ']') ")
            .append(" FROM STRING_SPLIT(@rawColumns, ',') ")
            .append(" DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");

    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX);")
            .append(" SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();'")
            .append(" +  N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");

    /**
     * Grand totals of the measures that are not pivoted, summed over every user row. sumOfColumns
     * leaves out the pivoted one by matching this exact text.
     */
    private final StringBuilder sumOfLegCount = new StringBuilder(", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");

    private final StringBuilder sumOfCost = new StringBuilder(", SUM(COST) OVER () GRANDTOTALCOST ");

    private final StringBuilder sumOfDuration = new StringBuilder(", SUM(DURATION) OVER () GRANDTOTALDURATION ");

    private final StringBuilder queryStartSums = new StringBuilder(" FROM (SELECT DISTINCT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE, ' + @groupedSums + N' ");

    /**
     * Per-user totals of the measures that are not pivoted, aliased back to their plain names so
     * the outer grand totals and ORDER BY can use them; groupedSumOfColumns removes the pivoted
     * one.
     */
    private final StringBuilder sumOfCostPartition = new StringBuilder(", SUM(COST) OVER (PARTITION BY USERID) COST ");

    private final StringBuilder sumOfDurationPartition = new StringBuilder(", SUM(DURATION)   OVER (PARTITION BY USERID)  AS DURATION ");

    private final StringBuilder sumOfLegCountPartition = new StringBuilder(", SUM(LEGCOUNT)    OVER (PARTITION BY USERID)  AS LEGCOUNT ");

    /**
     * Innermost aggregate: groups the unioned call legs by user and bucket, so LEGCOUNT becomes
     * the number of legs because each leg contributes 1. ROW_NUMBER gives each grouped row its own
     * PIVOTROWKEY, which stops PIVOT from merging rows that match in every other column. Without
     * it, a user with two months both at DURATION 60 would collapse into one row, and the per-user
     * sum would give 60 instead of 120.
     */
    private final StringBuilder queryStart = new StringBuilder(" FROM( SELECT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE, SUM(DURATION) AS DURATION, SUM(COST) AS COST, SUM(LEGCOUNT)  AS LEGCOUNT, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");

    /**
     * One row per outgoing call leg carrying LEGCOUNT 1 and the user's fields. The bucket
     * expression is appended just before this text, and the outgoing filter from
     * CallReportWhereClauses just after it, with quotes doubled.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" 1 AS LEGCOUNT, " +
            "U.USERID AS USERID, " +
            "u.FIRSTNAME AS FIRSTNAME, " +
            " u.TITLE AS USERTITLE, " +
            "u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "INNER JOIN Users u ON oc.USERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Incoming legs, joined to the user on ic.USERID, with the same column list as the outgoing
     * branch so that UNION ALL lines up.
     */
    private final StringBuilder incomingQuery = new StringBuilder("  1AS LEGCOUNT, " +
            "U.USERID AS USERID, " +
            "u.FIRSTNAME AS FIRSTNAME, " +
            " u.TITLE AS USERTITLE, " +
            "u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "INNER JOIN Users u ON ic.USERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Internal legs credited to the user who started the call.
     */
    private final StringBuilder starterInternalQuery = new StringBuilder(" 1 AS LEGCOUNT," +
            "U.USERID AS USERID, " +
            "u.FIRSTNAME AS FIRSTNAME, " +
            "u.TITLE AS USERTITLE, " +
            "u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "INNER JOIN Users u ON ints.STARTERUSERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Internal legs credited to the user who received the call. When both internal branches are
     * unioned, a call between two users counts once for each side.
     */
    private final StringBuilder endInternalQuery = new StringBuilder(" 1 AS LEGCOUNT, " +
            "U.USERID AS USERID, " +
            "u.FIRSTNAME AS FIRSTNAME, " +
            "u.TITLE AS USERTITLE, " +
            "u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "INNER JOIN Users u ON inte.ENDUSERID=u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Closes the union and groups by user; the caller appends the bucket column (",CallMonth",
     * ",CallDayOfWeek" or " ,CallHourOfDay") so this GROUP BY matches the SELECT in queryStart.
     */
    private final StringBuilder queryEnd = new StringBuilder(") cp GROUP BY USERID, FIRSTNAME,USERTITLE,EMPLOYEERECORDNUMBER ");

    /**
     * Closes the grouped derived table so PIVOT can be applied to it as com.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) com ");

    /**
     * Month as text, e.g. "3", so call rows match the pivot column names built from
     * DATEPART(MONTH) on Dim_Date.
     */
    private final StringBuilder selectCallMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS CallMonth, ");

    /**
     * Same weekday normalisation as the Dim_Date lists, so a call on a Monday lands in column 1.
     */
    private final StringBuilder selectCallDay = new StringBuilder(" ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");

    /**
     * The caller appends the measure's SQL column from CallListUtil's map, followed by one of the
     * closePivot fragments.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");

    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR CallMonth IN (' + @Columns + ') ) PVT ");

    private final StringBuilder closePivotDays = new StringBuilder(" ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");

    private final StringBuilder closePivotHours = new StringBuilder(" ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");

    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY USERID, FIRSTNAME,USERTITLE,EMPLOYEERECORDNUMBER, " +
            "DURATION," +
            "COST," +
            "LEGCOUNT, PIVOTROWKEY, ")
            .append(" ' + @Columns + '")
            .append(" ) C ");

    /**
     * Runs the assembled string; the quote appended just before this closes the literal.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Fills the request's raw and display pivot column lists only when customDateColumn is
     * non-empty and listed in ORG_CALL_PERSON_VALUE_FILTER_COLUMNS; otherwise the request is left
     * unchanged. Each of the two queries returns one comma-joined string, which is split on ","
     * and stripped. Both lists are ordered by the same key, so a raw key and its label share a
     * position.
     */
    @Override
    public void resolveDColumns(CallListReportNuxtRequest request) throws UnprocessableEntityException {
        String customColumn = request.getCustomDateColumn();
        if (StringUtils.hasLength(customColumn) && CallListUtil.ORG_CALL_PERSON_VALUE_FILTER_COLUMNS.contains(customColumn)) {
            CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
            StringBuilder query, displayQuery;
            String dates;

            List<Breakdown> breakdownList = request.getBreakdownList();
            String detail = request.getDetail();

            // Unlike reportDirectionQueryDelegator, which treats any other detail as months, this
            // switch rejects everything but hours, days and months with
            // UnprocessableEntityException. A null detail throws NullPointerException from the
            // String switch.
            switch (detail) {
                case "hours":
                    query = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
                            .append("WITH DistinctBlocks AS (")
                            .append("SELECT DISTINCT CASE ");

                    // Each range starts at the previous breakdown's max, e.g. maxes 8, 18, 24 give
                    // 00:00:00–08:00:00, 08:00:00–18:00:00 and 18:00:00–23:59:59. A max of "24"
                    // becomes 23:59:59 because 24:00:00 is not a valid TIME literal. Where two
                    // ranges share a bound, the first WHEN that matches wins. AtomicInteger
                    // carries the running bound into the lambda.
                    final AtomicInteger previousMax = new AtomicInteger(0);
                    // Alias that the forEach lambda appends to.
                    StringBuilder rawQuery = query;
                    breakdownList.forEach(breakdown -> {
                        String min = String.format("%02d:00:00", previousMax.get());
                        String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                        // This text runs directly rather than inside a dynamic literal, so the
                        // index needs only one level of quote doubling.
                        rawQuery.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("'")
                                .append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");
                        // Integer.parseInt throws NumberFormatException for a non-numeric max and
                        // stops the whole method.
                        previousMax.set(Integer.parseInt(breakdown.getMax()));
                    });

                    // Times outside every range become 'Other'. ORDER BY TimeBlock sorts the index
                    // values as text, so an index of "10" sorts before "2".
                    query.append("ELSE 'Other' ")
                            .append("END AS TimeBlock ")
                            .append("FROM Dim_Date_Hour ")
                            .append(filter.getDimDateClause(request))
                            .append(") ")
                            .append("SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') ")
                            .append("WITHIN GROUP (ORDER BY TimeBlock) ")
                            .append("FROM DistinctBlocks; ")
                            .append("SELECT @rawColumns");

                    // Labels come from each breakdown's title, while SortKey carries its index.
                    // Ordering by SortKey therefore lists the labels in the same order as the raw
                    // keys sorted by TimeBlock. Ranges here are whole hours, with min set one
                    // above the previous max: maxes 8, 18, 24 give 0–8, 9–18 and 19–24.
                    final AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
                    final StringBuilder displaySortKey = new StringBuilder();
                    displayQuery = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); ")
                            .append("WITH DistinctBlocks AS (")
                            .append("SELECT DISTINCT CASE ");
                    StringBuilder finalDisplayQuery = displayQuery;
                    breakdownList.forEach(breakdown -> {
                        int min = previousMaxForDisplay.get();
                        int max = Integer.parseInt(breakdown.getMax());
                        finalDisplayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                                .append(" THEN '").append(escapeLiteral(breakdown.getTitle())).append("' ");
                        displaySortKey.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                                .append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");
                        // The next range starts one hour after this max.
                        previousMaxForDisplay.set(max + 1);
                    });
                    displayQuery.append("ELSE 'Other' ")
                            .append("END AS TimeBlock, CASE ").append(displaySortKey).append("ELSE 'Other' END AS SortKey ")
                            .append("FROM Dim_Date_Hour ")
                            .append(filter.getDimDateClause(request))
                            .append(") ")
                            .append("SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') ")
                            .append("WITHIN GROUP (ORDER BY SortKey) ")
                            .append("FROM DistinctBlocks; ")
                            .append("SELECT @displayColumns");

                    break;

                // Raw weekday numbers and their names, both ordered by the normalised number, so
                // "1" pairs with Monday's name. DATENAME follows the session language.
                case "days":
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
                    break;

                // Months reuse the shared templates by copying them, then add the Dim_Date filter,
                // close the derived table and select the variable.
                case "months":
                    query = new StringBuilder(declareRawColumnsMonthsAgo2.toString())
                            .append(filter.getDimDateClause(request))
                            .append(") AS UniqueMonths; SELECT @rawColumns");

                    displayQuery = new StringBuilder(declareDisplayColumns)
                            .append(filter.getDimDateClause(request))
                            .append(") AS UniqueMonths; SELECT @displayColumns ");
                    break;

                default:
                    throw new UnprocessableEntityException("Invalid detail level: " + detail);
            }

            // Logs the full SQL text at debug level.
            getLogger().debug("QUERY:: " + query);
            try {
                // The batch ends with SELECT @rawColumns, so its only result row is that variable;
                // a query that returns no row at all is reported as "Invalid Date".
                dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
            } catch (EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }
            // For example "1, 2, 3" becomes ["1", "2", "3"]; strip removes the space after each
            // separator.
            request.setCustomRawDateColumnList(
                    Arrays.stream(dates.split(",")).map(String::strip).toList()
            );

            getLogger().debug("QUERY:: " + displayQuery);
            try {
                dates = jdbcTemplate.queryForObject(displayQuery.toString(), new MapSqlParameterSource(), String.class);
            } catch (EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }
            // Display labels in the same order as the raw list, so index n labels raw key n.
            request.setCustomDisplayDateColumnList(
                    Arrays.stream(dates.split(",")).map(String::strip).toList()
            );
        }
    }

    /**
     * Runs the query from reportDirectionQueryDelegator and maps each row, one per user on the
     * requested page, to a SummaryPersonCallNuxtEntity. The measure named by customDateColumn
     * exists only as pivot columns, so its flat field and its grand total are set to null. The
     * other two measures come from the per-user and GRANDTOTAL columns.
     */
    @Override
    public List<SummaryPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportDirectionQueryDelegator(reportInput);
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            Object v;
            String name = resultSet.getString("FIRSTNAME");
            Long value = resultSet.getLong("USERID");

            // The LinkedHashMap keeps keys in raw-list order, and the list is filled in the same
            // loop, so entry n of grandTotalDatePivotEntities is the total for the n-th map key.
            Map<String, Object> datePivotValues = new LinkedHashMap<>();
            List<Object> grandTotalDatePivotEntities = new ArrayList<>();
            // Each raw key is also a result column name. For months, "3" reads column 3, the
            // user's total for March from declareGroupedSums, and SUM3, the all-user total from
            // declareSums.
            for (String date : reportInput.getCustomRawDateColumnList()) {

                // Cost is formatted to digitsAfterFloatPoint, duration is converted by
                // durationType, and any other measure is read as int; an SQL NULL stays null.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject(date) != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(date)), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong(date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else {
                    v = resultSet.getObject(date) != null ? resultSet.getInt(date) : resultSet.getObject(date);
                }

                datePivotValues.put(date, v);


                // The SUM-prefixed value comes from SUM() OVER () with no partition, so it is the
                // same on every row of the result.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject("SUM" + date) != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("SUM" + date)), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject("SUM" + date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong("SUM" + date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else {
                    v = resultSet.getObject("SUM" + date) != null ? resultSet.getInt("SUM" + date) : resultSet.getObject("SUM" + date);
                }
                grandTotalDatePivotEntities.add(v);
            }

            // nameSurname wraps the first name together with the values ReportUtility builds from
            // "organization", "user", the name and USERID.
            return SummaryPersonCallNuxtEntity.builder()
                    .nameSurname(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "user", name, value)).build())
                    .userId(resultSet.getInt("USERID"))
                    .title(resultSet.getString("USERTITLE"))
                    .employeeRecordNo(resultSet.getString("EMPLOYEERECORDNUMBER"))
                    .duration(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATION"),
                            reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()))
                    .cost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")), reportInput.getDigitsAfterFloatPoint()))
                    .legCount(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("LEGCOUNT"))
                    .datePivot(datePivotValues)
                    .grandTotalDatePivot(grandTotalDatePivotEntities)
                    .legCountGrandTotal(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("GRANDTOTALLEGCOUNT"))
                    .durationGrandTotal(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(resultSet.getLong("GRANDTOTALDURATION"),
                            reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()))
                    .costGrandTotal(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCOST")), reportInput.getDigitsAfterFloatPoint()))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .build();
        });
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Number of rows for FETCH NEXT, derived from perPage and top.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
        // Internal legs are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also allows them.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        StringBuilder declareDynamicQuotedColumns, declareDynamicRawColumns, closePivotSegment;
        // Substituted for the :hidecallcount placeholder in the final text: 1 when the where
        // clauses hide the call count, otherwise 0.
        int isHide = 0;
        if (clauses.getHideCallCount()) isHide = 1;

        // Sort name without its direction sign, e.g. "-cost" becomes "cost"; setOrderAndSort reads
        // the direction from request.getSort() itself.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        List<Breakdown> breakdownList = request.getBreakdownList();

        // Any detail other than hours or days takes the month branch here.
        switch (request.getDetail()) {
            case "hours":

                // Builds @Columns from bracket-quoted block indexes, so an index A gives [A], plus
                // [Other] for times outside every range. It uses the same CAST(Date AS TIME)
                // ranges as the CASE applied to call rows below, so the PIVOT IN list names the
                // blocks that calls fall into.
                declareDynamicQuotedColumns = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); ")
                        .append("WITH DistinctBlocks AS ( ")
                        .append("SELECT DISTINCT CASE ");

                final AtomicInteger previousMax = new AtomicInteger(0);
                // Alias for the lambda, since the builder is appended to from inside forEach.
                StringBuilder quotedColumns = declareDynamicQuotedColumns;
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    quotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("' ")
                            .append("THEN QUOTENAME('").append(escapeLiteral(breakdown.getIndex())).append("') ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') ")
                        .append("END AS TimeBlock ")
                        .append("FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") ")
                        .append("SELECT @Columns = STRING_AGG(TimeBlock, ', ') ")
                        .append("WITHIN GROUP (ORDER BY TimeBlock) ")
                        .append("FROM DistinctBlocks ");


                // @rawColumns for hours uses whole-hour DATEPART ranges with min set to the
                // previous max plus one, the same form as the display list in resolveDColumns.
                declareDynamicRawColumns = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
                        .append("WITH DistinctBlocks AS (")
                        .append("SELECT DISTINCT CASE ");
                final AtomicInteger previousMaxi = new AtomicInteger(0);
                StringBuilder rawColumns = declareDynamicRawColumns;
                breakdownList.forEach(breakdown -> {
                    int min = previousMaxi.get();
                    int max = Integer.parseInt(breakdown.getMax());
                    rawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min).append(" AND ").append(max)
                            .append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");
                    previousMaxi.set(max + 1);
                });
                declareDynamicRawColumns.append("ELSE 'Other' ")
                        .append("END AS TimeBlock ")
                        .append("FROM Dim_Date_Hour\n")
                        .append(filter.getDimDateClause(request))
                        .append(") ")
                        .append("SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') ")
                        .append("WITHIN GROUP (ORDER BY TimeBlock) ")
                        .append("FROM DistinctBlocks ");

                // Holds a reference to the shared field, which is only appended below.
                closePivotSegment = closePivotHours;
                break;

            // Copies the weekday templates and completes each CTE with its own STRING_AGG: quoted
            // numbers for the PIVOT IN list, bare numbers for the sum builders.
            case "days":
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsDaysAgo)
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') ")
                        .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                        .append("FROM UniqueWeekdays ");

                declareDynamicRawColumns = new StringBuilder(declareRawColumnsDaysAgo)
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') ")
                        .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                        .append("FROM UniqueWeekdays ");

                closePivotSegment = closePivotDays;
                break;

            // Copies the month templates and closes each derived table with the same Dim_Date
            // filter.
            default:  //"months"
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsMonthsAgo)
                        .append(filter.getDimDateClause(request))
                        .append(") AS UniqueMonths;");

                declareDynamicRawColumns = new StringBuilder(declareRawColumnsMonthsAgo)
                        .append(filter.getDimDateClause(request))
                        .append(" ) AS UniqueMonths; ");

                closePivotSegment = closePivotMonthsAgo;
                break;
        }
        // Outer batch: column lists, then the sum builders, then the opening of the dynamic string
        // and its grand-total columns.
        query.append(declareDynamicQuotedColumns)
                .append(declareDynamicRawColumns)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request)); // grand totals of the non-pivoted columns

        // Middle and inner SELECT heads; the bucket column is appended next so it follows
        // PIVOTROWKEY.
        query.append(queryStartSums)
                .append(groupedSumOfColumns(request)) // per-user sums of the non-pivoted columns
                .append(queryStart);

        switch (request.getDetail()) {
            case "hours":
                query.append(" ,CallHourOfDay ");
                break;
            case "days":
                query.append(",CallDayOfWeek ");
                break;
            default:
                query.append(",CallMonth ");
                break;
        }
        // Opens the derived table cp that holds the unioned call legs.
        query.append(" FROM ( ");

        // From here on the text is part of the dynamic SQL literal, so single quotes are doubled
        switch (request.getDirection()) {
            // Outgoing UNION ALL incoming, plus internal legs credited to both the starting and
            // the receiving user when includeInternal is set.
            case ALL:
                query.append(select);

                // The bucket expression is written before the leg columns, because each leg
                // fragment starts with "1 AS LEGCOUNT".
                switch (request.getDetail()) {
                    case "hours":
                        // Same time ranges as @Columns, but written inside the dynamic literal, so
                        // quotes are doubled and the index is escaped twice. An index O'x becomes
                        // O''''x in the batch, O''x once the outer literal is read, and O'x when
                        // the dynamic CASE runs, matching the [O'x] that QUOTENAME produces in
                        // @Columns.
                        final AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        break;

                    case "days":
                        query.append(selectCallDay);
                        break;

                    default:
                        query.append(selectCallMonth);
                        break;
                }

                // The where clause is doubled as well, because it sits inside the dynamic literal.
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing().toString().replace("'", "''"));

                // UNION ALL keeps identical rows from different legs, so each leg is counted.
                query.append(union).append(select);

                switch (request.getDetail()) {
                    case "hours":
                        final AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                            previousMax.set(Integer.parseInt(breakdown.getMax()));
                        });
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        break;

                    case "days":
                        query.append(selectCallDay);
                        break;

                    default:
                        query.append(selectCallMonth);
                        break;
                }

                query.append(incomingQuery)
                        .append(clauses.getIncoming().toString().replace("'", "''"));

                // Internal legs appear twice, once per participant, each in the same three-way
                // bucket switch.
                if (includeInternal) {
                    query.append(union).append(select);

                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax1 = new AtomicInteger(0);
                            StringBuilder finalQuery1 = query;
                            finalQuery1.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax1.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery1.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                        .append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                                previousMax1.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;

                        default:
                            query.append(selectCallMonth);
                            break;
                    }

                    // Internal calls filtered by the starter clause and credited to the starting
                    // user.
                    query.append(starterInternalQuery)
                            .append(clauses.getInternalStarter().toString().replace("'", "''"));


                    query.append(union).append(select);

                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax1 = new AtomicInteger(0);
                            StringBuilder finalQuery1 = query;
                            finalQuery1.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax1.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery1.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                        .append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                                previousMax1.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;
                        default:
                            query.append(selectCallMonth);
                            break;
                    }

                    // Internal calls filtered by the end clause and credited to the receiving
                    // user.
                    query.append(endInternalQuery)
                            .append(clauses.getInternalEnd().toString().replace("'", "''"));

                }

                // Closes cp, groups per user, and names the same bucket column that was selected
                // in queryStart.
                query.append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ,CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    default:
                        query.append(",CallMonth ");
                        break;
                }
                // Pivots the measure that CallListUtil's map gives for customDateColumn over the
                // bucket column, with the IN list spliced from @Columns.
                query.append(queryEnd2)
                        .append(pivot)
                        .append(CallListUtil.CALL_LIST_ORG_VALUE_FILTER_KEY_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
                        .append(closePivotSegment);

                // The value filter from CallListUtil is applied to C, the one-row-per-user set,
                // before paging. OFFSET/FETCH needs an ORDER BY, and setOrderAndSort always
                // returns a key. The appended quote ends the dynamic literal, and exec runs it.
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

            // Outgoing legs plus internal legs credited to the starting user; otherwise the same
            // closing steps as ALL.
            case OUTGOING:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        final AtomicInteger previousMax2 = new AtomicInteger(0);
                        StringBuilder finalQuery2 = query;
                        finalQuery2.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax2.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery2.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                            previousMax2.set(Integer.parseInt(breakdown.getMax()));
                        });
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    default:
                        query.append(selectCallMonth);
                        break;
                }
                query.append(outgoingQuery).append(clauses.getOutgoing().toString().replace("'", "''"));
                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax2 = new AtomicInteger(0);
                            StringBuilder finalQuery2 = query;
                            finalQuery2.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax2.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery2.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                                        .append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                                previousMax2.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;
                        default:
                            query.append(selectCallMonth);
                            break;
                    }

                    query.append(starterInternalQuery)
                            .append(clauses.getInternalStarter().toString().replace("'", "''"));
                }
                query.append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ,CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    default:
                        query.append(",CallMonth ");
                        break;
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

            // Incoming legs plus internal legs credited to the receiving user; otherwise the same
            // closing steps as ALL.
            case INCOMING:
                query.append(select);
                switch (request.getDetail()) {
                    case "hours":
                        final AtomicInteger previousMax3 = new AtomicInteger(0);
                        StringBuilder finalQuery3 = query;
                        finalQuery3.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax3.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery3.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                            previousMax3.set(Integer.parseInt(breakdown.getMax()));
                        });
                        query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    default:
                        query.append(selectCallMonth);
                        break;
                }

                query.append(incomingQuery).append(clauses.getIncoming().toString().replace("'", "''"));
                if (includeInternal) {
                    query.append(union).append(select);
                    switch (request.getDetail()) {
                        case "hours":
                            final AtomicInteger previousMax3 = new AtomicInteger(0);
                            StringBuilder finalQuery3 = query;
                            finalQuery3.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax3.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery3.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
                                previousMax3.set(Integer.parseInt(breakdown.getMax()));
                            });
                            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
                            break;
                        case "days":
                            query.append(selectCallDay);
                            break;
                        default:
                            query.append(selectCallMonth);
                            break;
                    }

                    query.append(endInternalQuery)
                            .append(clauses.getInternalEnd().toString().replace("'", "''"));
                }
                query.append(queryEnd);
                switch (request.getDetail()) {
                    case "hours":
                        query.append(" ,CallHourOfDay ");
                        break;
                    case "days":
                        query.append(",CallDayOfWeek ");
                        break;
                    default:
                        query.append(",CallMonth ");
                        break;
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
            // Any other direction code produces an empty query string.
            default:
                query = new StringBuilder();
                break;
        }

        // Replaces every :hidecallcount in the assembled text, including any that come from the
        // where clauses, with the 0 or 1 computed above.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Returns an empty string when there is no custom column. Otherwise it returns all three grand
     * totals minus the pivoted measure, removed by matching the fragment's exact text: for "cost"
     * only the leg-count and duration totals remain. An unrecognised name keeps all three.
     */
    private String sumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }

        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCost).append(sumOfLegCount).append(sumOfDuration);

        switch (request.getCustomDateColumn()) {
            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCount, "");
            case "duration":
                return sumOfColumns.toString().replace(sumOfDuration, "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfCost, "");
            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Per-user counterpart of sumOfColumns, removing the pivoted measure's partition sum; the
     * removal again relies on the fragment text matching exactly.
     */
    private String groupedSumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }

        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfLegCountPartition).append(sumOfDurationPartition).append(sumOfCostPartition);

        switch (request.getCustomDateColumn()) {
            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCountPartition, "");
            case "duration":
                return sumOfColumns.toString().replace(sumOfDurationPartition, "");
            case "cost":
                return sumOfColumns.toString().replace(sumOfCostPartition, "");
            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Removes the pivoted measure from the GROUP BY by its text followed by a comma, e.g. "COST,",
     * because PIVOT drops that column from its output.
     */
    private String groupByColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }

        StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append(groupByAll);
        switch (request.getCustomDateColumn()) {
            case "legCount":
                return groupByColumns.toString().replace("LEGCOUNT,", "");
            case "duration":
                return groupByColumns.toString().replace("DURATION,", "");
            case "cost":
                return groupByColumns.toString().replace("COST,", "");
            default:
                return groupByColumns.toString();
        }
    }

    /**
     * The direction comes from the leading '-' of request.getSort(); sort is the name without it.
     * A null sort takes the fallback order.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        // tempSort here is used only for matching against the raw pivot keys in the default
        // branch.
        String tempSort;
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        } else {
            tempSort = Objects.requireNonNullElse(request.getSort(), "");
        }

        StringBuilder orderKey = new StringBuilder();
        // Fixed sort names map to the per-user columns, with DESC when request.getSort() starts
        // with "-".
        switch (Objects.requireNonNullElse(sort, "")) {
            case "nameSurname":
                orderKey.append("FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "employeeRecordNo":
                orderKey.append("EMPLOYEERECORDNUMBER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "title":
                orderKey.append("USERTITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // A raw pivot key can be a sort column. "-3" with raw keys [1, 2, 3] gives " [3]
            // DESC". "]" is doubled for the bracketed identifier and "'" because the text sits
            // inside the dynamic literal. Anything else falls back to FIRSTNAME asc, which keeps
            // ORDER BY non-empty as OFFSET requires.
            default:
                if (StringUtils.hasLength(request.getCustomDateColumn())
                        && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                        && request.getCustomRawDateColumnList().stream().
                        anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {
                    orderKey.append(" [").append(tempSort.replace("]", "]]").replace("'", "''")).append("]")
                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else orderKey.append(" FIRSTNAME ").append("asc");
        }
        return orderKey;
    }

    /**
     * Doubles single quotes for one level of T-SQL string literal; String.valueOf turns null into
     * "null".
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Constructor injection of the JDBC template used by every query in this class.
     */
    public SummaryPersonDateReportNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
