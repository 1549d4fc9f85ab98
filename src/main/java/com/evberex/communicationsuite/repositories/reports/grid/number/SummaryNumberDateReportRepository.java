/*
 * Builds and runs SQL Server dynamic-pivot queries that total calls, legs, durations and costs per
 * phone number or description, and that spread one chosen measure across time buckets: hour
 * blocks, weekdays or months. resolveDColumns has to run first on a request. It queries Dim_Date
 * or Dim_Date_Hour for the bucket keys and their display labels and stores both lists on the
 * request. getCallList then has reportDirectionQueryDelegator assemble one T-SQL batch, which
 * declares the column lists as variables, wraps the pivot query in a string literal and runs it
 * with sp_executesql. It maps each result row to a NumberAllCallEntity, reading the pivot columns
 * by the stored raw keys. The StringBuilder fields hold fixed SQL fragments that every method here
 * only copies or appends, never modifies.
 */
package com.evberex.communicationsuite.repositories.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.number.NumberAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.number.ISummaryNumberDateReportRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.NumberCallReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Lombok generates a constructor for the three final fields that have no initializer: the number
 * formatter, the permissions repository and the JDBC template. The SQL fragment fields are built
 * in place.
 */
@Repository
@RequiredArgsConstructor
public class SummaryNumberDateReportRepository implements ISummaryNumberDateReportRepository, LoggerSupport {

    /**
     * Masks GROUPID values that parse as numbers in getCallList, based on the two read permissions
     * looked up for the current user.
     */
    private final PhoneNumberFormat phoneNumberFormat;
    /**
     * Queried twice for every mapped row, once for the number report page and once for the
     * phonebook.
     */
    private final IPermissionsRepository permissionsRepository;
    /**
     * Direction codes matched against request.getDirection() in reportDirectionQueryDelegator; any
     * other value produces an empty query text.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Runs the column queries and the main batch with no bound parameters, so every request value
     * reaches the server as text spliced into the SQL.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Keyword fragments shared by the three direction branches; appending one copies its text, so
     * the same builder can be reused in several places.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Month labels come out one per month number, ordered by number, like the raw list. The caller
     * appends the Dim_Date filter and the closing ") AS UniqueMonths".
     */
    private final StringBuilder declareDisplayColumns = new StringBuilder(
        "DECLARE @displayColumns NVARCHAR(MAX); SELECT @displayColumns = " +
            "CAST( STRING_AGG(CAST(MonthName AS NVARCHAR(MAX)), ', ')  " +
            "WITHIN GROUP (ORDER BY Month)  AS NVARCHAR(MAX)) " +
            "FROM (  " +
            "SELECT DISTINCT MonthName, DATEPART(MONTH, Date) " +
            "AS Month " +
            "FROM Dim_Date "
    );
    /**
     * Quoted month list for the PIVOT IN clause; the caller appends the Dim_Date clause and ") AS
     * UniqueMonths;". With months 1 to 3 it yields "[1], [2], [3]". There is no WITHIN GROUP, so
     * the order is unset, but getCallList reads pivot columns by name and not by position.
     */
    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(
        " DECLARE @Columns NVARCHAR(MAX); " +
            "DECLARE @currentDate DATE = GETDATE(); " +
            "SELECT @Columns = STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') " +
            "FROM (    SELECT DISTINCT DATEPART(MONTH, Date) AS Ay  " +
            "FROM Dim_Date "
    );
    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder(
        "DECLARE @Columns NVARCHAR(MAX); " +
            "WITH UniqueWeekdays AS (  " +
            "SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber  " +
            "FROM Dim_Date "
    );
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder(
        "DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = " +
            "STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY MONTH)" +
            " FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date "
    );
    /**
     * Same month-number query, used by resolveDColumns to produce the raw key list stored on the
     * request. Its order by month matches the month-label query in declareDisplayColumns.
     */
    private final StringBuilder declareRawColumnsMonthsAgo2 = new StringBuilder(
        "DECLARE @rawColumns NVARCHAR(MAX); SELECT @rawColumns = " +
            "STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY MONTH)" +
            " FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date "
    );

    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder(
        "DECLARE @rawColumns NVARCHAR(MAX); " +
            "WITH UniqueWeekdays AS (   " +
            "SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber " +
            "FROM Dim_Date "
    );
    private final StringBuilder declareSums = new StringBuilder(
        " IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder "
            +
            "CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); " +
            "INSERT INTO #aggColumnsBuilder SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM" +
            "(value))), ') OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') " +
            "FROM STRING_SPLIT(@rawColumns, ',') " +
            "DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) "
    );
    private final StringBuilder declareGroupedSums = new StringBuilder(
        " IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL " +
            "DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder" +
            "(ColumnValue NVARCHAR(MAX));  INSERT INTO #groupAggColumnBuilder  SELECT CONCAT" +
            "('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY " +
            "GROUPID,DESCRIPTION),0) AS ', '[', RTRIM(LTRIM(value)), ']')  FROM " +
            "STRING_SPLIT(@rawColumns, ',')  DECLARE @groupedSums nvarchar(max) = " +
            "(SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) "
    );
    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(
        " DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' " +
            "DECLARE @currentDate DATE = GETDATE();' +  N' SELECT DISTINCT *, ' + @sums + N', " +
            "COUNT(*) OVER () RCOUNT "
    );
    /**
     * Grand totals over the whole result before paging. sumOfColumns leaves out the one for the
     * measure being pivoted.
     */
    private final StringBuilder sumOfCallCount = new StringBuilder(
        ", SUM(CALLCOUNT) OVER () GRANDTOTALCALLCOUNT ");
    private final StringBuilder sumOfLegCount = new StringBuilder(
        ", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");
    private final StringBuilder sumOfCost = new StringBuilder(
        ", SUM(COST) OVER () GRANDTOTALCOST ");
    private final StringBuilder sumOfDuration = new StringBuilder(
        ", SUM(DURATION) OVER () GRANDTOTALDURATION ");
    private final StringBuilder queryStartSums = new StringBuilder(
        " FROM (SELECT DISTINCT DESCRIPTION,ISUNDEFINED,GROUPID,OWNER,TYPE,TELNUMBERCOMPANYID" +
            ",TELNUMBERCOMPANYNAME,LABELS, ' + @groupedSums + N' "
    );
    private final StringBuilder sumOfCostPartition = new StringBuilder(
        ", SUM(COST) OVER (PARTITION BY GROUPID,DESCRIPTION) COST ");
    private final StringBuilder sumOfDurationPartition = new StringBuilder(
        ", SUM(DURATION)   OVER (PARTITION BY GROUPID,DESCRIPTION)  AS DURATION ");
    private final StringBuilder sumOfCallCountPartition = new StringBuilder(
        ", SUM(CALLCOUNT)    OVER (PARTITION BY GROUPID,DESCRIPTION)  AS CALLCOUNT ");
    private final StringBuilder sumOfLegCountPartition = new StringBuilder(
        ", SUM(LEGCOUNT)    OVER (PARTITION BY GROUPID,DESCRIPTION)  AS LEGCOUNT ");
    /**
     * Aggregates the union per number and bucket. When :hidecallcount is replaced by 1, CALLCOUNT
     * becomes 0. PIVOTROWKEY gives every row a unique key, so PIVOT does not merge rows that share
     * all other columns; the outer partitioned sums then fold them per number.
     */
    private final StringBuilder queryStart = new StringBuilder(
        " FROM( SELECT num.DESCRIPTION, num.ISUNDEFINED, CASE WHEN 1 = " +
            ":hidecallcount THEN 0 ELSE SUM(num.CALLCOUNT) END AS CALLCOUNT, " +
            "SUM(num.DURATION) AS DURATION, SUM(num.COST) AS COST, num.GROUPID AS GROUPID, " +
            "num.OWNER AS OWNER, num.TYPE AS TYPE, num.TELNUMBERCOMPANYID AS " +
            "TELNUMBERCOMPANYID, num.TELNUMBERCOMPANYNAME AS TELNUMBERCOMPANYNAME," +
            " num.LABELS AS LABELS,SUM(num.LEGCOUNT)  AS LEGCOUNT, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY "
    );
    /**
     * Outgoing half of the source rows. It sits inside the dynamic literal, so '''' is an empty
     * string and ''0'' is '0'. CALLCOUNT counts legs with LEGORDER 1, LEGCOUNT counts every leg,
     * and ISUNDEFINED is 1 for a negative GROUPID. The caller appends the where-clause text right
     * after FROM and joins.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(
        " ISNULL(tn.DESCRIPTION, '''') AS DESCRIPTION, CASE WHEN oc.GROUPID < 0 THEN 1 ELSE " +
            "0 END AS ISUNDEFINED, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN oc.LEGORDER = 1 " +
            "THEN 1 ELSE 0 END) END AS CALLCOUNT,SUM(oc.DURATION) AS DURATION, SUM(oc.COST) " +
            "AS COST, COUNT(*) AS     LEGCOUNT, [dbo].[getUserDefinitionString](oc.GROUPID, " +
            "oc.CALLTYPE) AS GROUPID, ISNULL(tn.USERID, 0) AS OWNER, oc.CALLTYPE AS TYPE, " +
            "ISNULL(tnco.TELNUMBERSCOMPANIESID, ''0'') AS TELNUMBERCOMPANYID, ISNULL" +
            "(tnco.DESCRIPTION, '' '') AS TELNUMBERCOMPANYNAME, ISNULL(tn.LABELS, '' '') " +
            "AS LABELS FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN telnumbers tn ON " +
            "oc.TELNUMBERSID = tn.TELNUMBERSID LEFT JOIN telnumberscompanies tnco ON tn" +
            ".TELNUMBERSCOMPANIESID = tnco.TELNUMBERSCOMPANIESID "
    );
    /**
     * Incoming half, mirroring the outgoing one column for column over Incomingcalls, so the two
     * can be combined with UNION ALL.
     */
    private final StringBuilder incomingQuery = new StringBuilder(
        " ISNULL(tn.DESCRIPTION, '''') AS DESCRIPTION, CASE WHEN ic.GROUPID < 0 THEN 1 " +
            "ELSE 0 END AS ISUNDEFINED, CASE WHEN 1 = 0 THEN 0 ELSE SUM(CASE WHEN ic.LEGORDER " +
            "= 1 THEN 1 ELSE 0 END) END AS CALLCOUNT,SUM(ic.DURATION) AS DURATION, SUM(ic" +
            ".COST) AS COST, COUNT(*) AS     LEGCOUNT, [dbo].[getUserDefinitionString]" +
            "(ic.GROUPID, ic.CALLTYPE) AS GROUPID, ISNULL(tn.USERID, 0) AS OWNER, ic" +
            ".CALLTYPE AS TYPE, ISNULL(tnco.TELNUMBERSCOMPANIESID, ''0'') AS " +
            "TELNUMBERCOMPANYID, ISNULL(tnco.DESCRIPTION, '' '') AS TELNUMBERCOMPANYNAME, " +
            "ISNULL(tn.LABELS, '' '') AS LABELS FROM Incomingcalls ic WITH (NOLOCK) LEFT " +
            "JOIN telnumbers tn ON ic.TELNUMBERSID = tn.TELNUMBERSID LEFT JOIN " +
            "telnumberscompanies tnco ON tn.TELNUMBERSCOMPANIESID = tnco" +
            ".TELNUMBERSCOMPANIESID "
    );
    /**
     * Closes the union subquery and groups it per number. The caller then appends the bucket
     * column name so that each number gets one row per bucket.
     */
    private final StringBuilder queryEnd = new StringBuilder(
        ") num GROUP BY num.GROUPID, num.DESCRIPTION, num.OWNER, num.TYPE, " +
            "num.TELNUMBERCOMPANYNAME, num.TELNUMBERCOMPANYID,num.labels, num.ISUNDEFINED "
    );
    /**
     * Closes the subquery that queryStart opened, so PIVOT can be applied to it as a derived
     * table.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) nums ");
    /**
     * STARTDATETIME is grouped because the bucket expression selected before the outgoing columns
     * is derived from it and must be valid in the grouped select.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder(
        "oc.GROUPID, ISNULL(tn.DESCRIPTION, ''''), tn.USERID, oc.CALLTYPE,  tnco" +
            ".TELNUMBERSCOMPANIESID, tnco.DESCRIPTION, tn.LABELS,STARTDATETIME "
    );
    /**
     * Incoming counterpart of the outgoing group list, keeping STARTDATETIME for the same reason.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder(
        "ic.GROUPID, ISNULL(tn.DESCRIPTION, ''''), tn.USERID, ic.CALLTYPE,  tnco" +
            ".TELNUMBERSCOMPANIESID, tnco.DESCRIPTION, tn.LABELS,STARTDATETIME "
    );
    /**
     * The month number as text. A call in March gives '3', which lands in pivot column [3] and in
     * the raw key "3".
     */
    private final StringBuilder selectCallMonth = new StringBuilder(
        " CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS CallMonth, ");
    /**
     * Monday-first weekday number, matching the Dim_Date formula. A Sunday call gives 7 and lands
     * in pivot column [7].
     */
    private final StringBuilder selectCallDay = new StringBuilder(
        " ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");
    /**
     * The caller appends the SQL column name of the pivoted measure after this and then one of the
     * closers below.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(
        " ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotDays = new StringBuilder(
        " ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotHours = new StringBuilder(
        " ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");
    private final StringBuilder groupByAll = new StringBuilder(
        " GROUP BY DESCRIPTION,ISUNDEFINED,DURATION,COST,CALLCOUNT,GROUPID,OWNER,TYPE," +
            "TELNUMBERCOMPANYID,TELNUMBERCOMPANYNAME,LABELS,LEGCOUNT, PIVOTROWKEY, ' + @Columns + ' ) C ");
    /**
     * Runs the assembled dynamic SQL as the last statement of the batch, so its result set is the
     * one the row mapper reads.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Fills the request's raw bucket keys and display labels, which getCallList and
     * setOrderAndSort read later. It returns without changing the request when the custom date
     * column is empty or is not a pivotable measure. An unknown detail level throws.
     */
    @Override
    public void resolveDColumns(CallListReportNuxtRequest request)
        throws UnprocessableEntityException {
        if (!(StringUtils.hasLength(request.getCustomDateColumn()))) {
            return;
        }

        if (NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS.contains(
            request.getCustomDateColumn())) {
            // Used only to render the date filter for Dim_Date or Dim_Date_Hour from the request.
            final CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
            final List<Breakdown> breakdownList = request.getBreakdownList();
            final StringBuilder query;
            final StringBuilder displayQuery;

            switch (request.getDetail()) {

                // Each breakdown's index becomes a bucket key. The blocks chain: each starts at
                // the previous block's max. With maxes 8, 17 and 24, the blocks are
                // 00:00:00–08:00:00, 08:00:00–17:00:00 and 08... no: 17:00:00–23:59:59. A boundary
                // time such as 08:00:00 matches both neighbours, and CASE takes the first.
                case "hours":
                    // Create dynamic raw columns query using breakdown list
                    query = new StringBuilder(
                        "DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                    // The lambda cannot reassign a local variable, so the running start hour lives
                    // in an AtomicInteger.
                    AtomicInteger previousMax = new AtomicInteger(0);
                    breakdownList.forEach(breakdown -> {
                        String min = String.format("%02d:00:00", previousMax.get()); // Set the previous max as the min for the next block
                        // "24" is mapped to 23:59:59 because TIME cannot hold 24:00:00. Any other
                        // max is formatted as a whole hour, for example "8" as "08:00:00".
                        String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                        query.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '")
                            .append(max).append("'").append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");

                        // Update the previous max for the next block
                        previousMax.set(Integer.parseInt(breakdown.getMax()));
                    });

                    // Times outside every block fall into 'Other'. Keys are ordered as text, so
                    // indexes 1 to 12 come out as 1, 10, 11, 12, 2, and so on.
                    query.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour ")
                         .append(filter.getDimDateClause(request))
                         .append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks; ")
                         .append("SELECT @rawColumns");

                    // Create dynamic display columns query using breakdown list
                    AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
                    final StringBuilder displaySortKeys = new StringBuilder();

                    // The display labels use whole hours, starting each block one hour after the
                    // previous max. With maxes 8, 17 and 24, the blocks are hours 0–8, 9–17 and
                    // 18–24.
                    displayQuery = new StringBuilder(
                        "DECLARE @displayColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                    breakdownList.forEach(breakdown -> {
                        int min = previousMaxForDisplay.get(); // Previous max as min for next block
                        int max = Integer.parseInt(breakdown.getMax());

                        // Quotes in the title are doubled for the literal. String.valueOf turns a
                        // null title into the text "null".
                        displayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min)
                                     .append(" AND ").append(max).append(" THEN '")
                                     .append(String.valueOf(breakdown.getTitle()).replace("'", "''")).append("' ");
                        // The sort key is the same index text the raw query orders by, so the
                        // label list comes out in the same order as the key list.
                        displaySortKeys.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min)
                                       .append(" AND ").append(max).append(" THEN '")
                                       .append(escapeLiteral(breakdown.getIndex())).append("' ");

                        // Update the previous max for the next block
                        previousMaxForDisplay.set(max + 1);
                    });

                    // Both CASE expressions run over each row, so each block yields one label with
                    // its index as the sort key, and 'Other' pairs with 'Other'.
                    displayQuery.append("ELSE 'Other' END AS TimeBlock, CASE ").append(displaySortKeys)
                                .append("ELSE 'Other' END AS SortKey FROM Dim_Date_Hour ")
                                .append(filter.getDimDateClause(request))
                                .append(") SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY SortKey) FROM DistinctBlocks; ")
                                .append("SELECT @displayColumns");
                    break;

                // Raw keys are weekday numbers 1 to 7, Monday first. Display labels are DATENAME
                // values, which follow the session language, ordered by the same number so that
                // positions match the keys.
                case "days":
                    // SQL to generate raw columns (using the actual integer values)
                    query = new StringBuilder(
                        "DECLARE @rawColumns NVARCHAR(MAX); ")
                        .append("WITH UniqueWeekdays AS (")
                        .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
                        .append("FROM Dim_Date ")
                        .append(filter.getDimDateClause(request))
                        .append(") ")
                        .append("SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR(MAX)), ', ') ")
                        .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                        .append("FROM UniqueWeekdays; ")
                        .append("SELECT @rawColumns");

                    // SQL to generate display columns (using string day names)
                    displayQuery = new StringBuilder(
                        "DECLARE @displayColumns NVARCHAR(MAX); ")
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

                // Months reuse the fixed fragments. Raw keys are month numbers in order, and
                // labels are MonthName values ordered by month number, as declareDisplayColumns
                // notes.
                case "months":
                    query = new StringBuilder(declareRawColumnsMonthsAgo2.toString()).append(
                        filter.getDimDateClause(request)
                    ).append(") AS UniqueMonths; " + "SELECT @rawColumns");

                    displayQuery = new StringBuilder(declareDisplayColumns).append(
                        filter.getDimDateClause(request)).append(") AS UniqueMonths; " + "SELECT @displayColumns ");
                    break;

                // Only hours, days and months are accepted here. reportDirectionQueryDelegator
                // instead treats any other detail level as months.
                default:
                    throw new UnprocessableEntityException(
                        "Invalid detail level: " + request.getDetail());
            }

            /**
             * Query to get list of raw dates and store them on the request.
             */
            getLogger().debug("QUERY:: " + query);
            // Holds first the raw key list and then the label list, each read from the final
            // SELECT of its batch.
            String dates;
            try {
                // queryForObject returns the single value of the final SELECT. Spring signals no
                // row with EmptyResultDataAccessException, which is turned into a 422-style
                // "Invalid Date".
                dates = jdbcTemplate.queryForObject(query.toString(),
                                                    new MapSqlParameterSource(), String.class
                );
            } catch (EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }
            // Splits on commas and strips the spaces that the ', ' separator leaves. For example,
            // "1, 2, 3" becomes ["1", "2", "3"].
            request.setCustomRawDateColumnList(Arrays.stream(dates.split(","))
                                                     .map(String::strip)
                                                     .toList()
            );

            /**
             * Query to get display date from raw date columns.
             */
            getLogger().debug("QUERY:: " + displayQuery);
            try {
                dates = jdbcTemplate.queryForObject(displayQuery.toString(),
                                                    new MapSqlParameterSource(), String.class
                );
            } catch (EmptyResultDataAccessException e) {
                throw new UnprocessableEntityException("Invalid Date");
            }
            // Labels are split the same way and stored as a separate list alongside the raw keys.
            request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(","))
                                                         .map(String::strip)
                                                         .toList()
            );
        }
    }

    /**
     * Builds the batch, runs it, and maps each row to an entity. It expects resolveDColumns to
     * have filled the raw key list on the same request, because each key names a pivot column and
     * its "SUM" total.
     */
    @Override
    public List<NumberAllCallEntity> getCallList(
        CallListReportNuxtRequest reportInput
    ) {
        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        return jdbcTemplate.query(
            query.toString(),
            (resultSet, rowNum) -> {
                // Read from the context for every row; its id drives both permission lookups.
                User user = ContextManager.get().getUser();
                // A GROUPID made only of digits, spaces and *#+()- is linked as a "number",
                // anything else as a "description". "+44 (20) 123" matches, while "Sales" does
                // not.
                String numberFormatRegex = "[0-9*#+() -]*";
                Pattern pattern = Pattern.compile(numberFormatRegex);
                Matcher matcher = pattern.matcher(resultSet.getString("GROUPID"));

                // The read level for the number report page is passed to maskNumber together with
                // the phonebook level.
                Integer readF = permissionsRepository.findReadPermissionByUserIdAndPageId(
                    user.getUserId(),
                    "report.call.list.number"
                );
                // Also gates the address-book action further down, which appears only at level 5
                // or higher.
                Integer phoneBookPermission = permissionsRepository.findReadPermissionByUserIdAndPageId(
                    user.getUserId(), "phonebook"
                );
                String phoneNumber;
                // Removes everything except letters, digits and underscore before the parse check.
                // "+1 (555) 0100" becomes "15550100" and is masked, while "Reception" is shown as
                // it is.
                if (NumberUtils.isParsable(resultSet.getObject("GROUPID").toString()
                                               .replaceAll("[^a-zA-Z0-9_]", ""))) {
                    phoneNumber = phoneNumberFormat.maskNumber(
                        resultSet.getObject("GROUPID").toString(),
                        readF,
                        phoneBookPermission
                    );
                } else {
                    phoneNumber = resultSet.getObject("GROUPID").toString();
                }
                // A LinkedHashMap keeps the pivot values in raw key order.
                Map<String, Object> datePivotValues = new LinkedHashMap<>();
                List<Object> grandTotalDatePivotEntities = new ArrayList<>();
                // add a dynamic column
                for (String date : reportInput.getCustomRawDateColumnList()) {
                    // Each raw key is both the name of the per-number bucket column and, prefixed
                    // with "SUM", the name of the whole-result total for that bucket.
                    Object value;

                    // Values are formatted according to the pivoted measure: cost as a decimal
                    // with the requested digits, durations by duration type, anything else as an
                    // int. A SQL NULL stays null instead of turning into 0.
                    if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                        value = resultSet.getObject(date) != null ? Formatter.formatFloatingPoint(
                            String.valueOf(resultSet.getDouble(date)),
                            reportInput.getDigitsAfterFloatPoint()
                        ) : resultSet.getObject(date);
                    } else if ("durations".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                        // Durations are read as a long and rendered with the request's duration
                        // type and digit count.
                        value = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(
                            resultSet.getLong(date),
                            reportInput.getDurationType(),
                            reportInput.getDigitsAfterFloatPoint()
                        ) : resultSet.getObject(date);
                    } else {
                        // Counts are read as an int, but only after getObject shows that the
                        // column is not NULL.
                        value = resultSet.getObject(date) != null ? resultSet.getInt(date) : resultSet.getObject(date);
                    }
                    // The map key is the raw key as stored, for example "3" or a breakdown index.
                    datePivotValues.put(date, value);


                    // Reads the total column that @sums created. Key "3" reads SUM3, and it is
                    // formatted the same way as the per-number value.
                    if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                        value = resultSet.getObject("SUM" + date) != null
                            ? Formatter.formatFloatingPoint(
                            String.valueOf(resultSet.getDouble("SUM" + date)),
                            reportInput.getDigitsAfterFloatPoint()
                        )
                            : resultSet.getObject("SUM" + date);
                    } else if ("durations".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                        value = resultSet.getObject("SUM" + date) != null ? DateTimeUtility.setDurationOfReports(
                            resultSet.getLong("SUM" + date),
                            reportInput.getDurationType(),
                            reportInput.getDigitsAfterFloatPoint()
                        ) : resultSet.getObject("SUM" + date);
                    } else {
                        // The grand totals are built with OVER (), so every row carries the same
                        // values.
                        value = resultSet.getObject("SUM" + date) != null
                            ? resultSet.getInt("SUM" + date)
                            : resultSet.getObject("SUM" + date);
                    }
                    // Stored positionally in raw key order, unlike the per-number values, which
                    // are keyed.
                    grandTotalDatePivotEntities.add(value);
                }

                // The field of the measure being pivoted, and its grand total, are set to null
                // because the query dropped those columns. The call count grand total is 0 when
                // internal calls are shown. The address-book action appears only for undefined
                // numbers with phonebook level 5 or higher.
                return NumberAllCallEntity.builder()
                                          .number(ActionableData.builder()
                                                                .text(phoneNumber)
                                                                .values(
                                                                    ReportUtility.buildActionableDataValue(
                                                                        "phone-number",
                                                                        Boolean.TRUE.equals(
                                                                            matcher.matches()
                                                                        ) ? "number" : "description",
                                                                        phoneNumber
                                                                    )
                                                                )
                                                                .build()
                                          )
                                          .callType(resultSet.getShort("TYPE"))
                                          .companyId(resultSet.getInt("TELNUMBERCOMPANYID"))
                                          .companyName(resultSet.getString("TELNUMBERCOMPANYNAME"))
                                          .sumCallCount(
                                              reportInput.getCustomDateColumn()
                                                  .equals("sumCallCount") ? null : resultSet.getInt("CALLCOUNT")
                                          )
                                          .description(resultSet.getString("DESCRIPTION"))
                                          .durations(
                                              reportInput.getCustomDateColumn()
                                                  .equals("durations") ? null : DateTimeUtility.setDurationOfReports(
                                                  resultSet.getLong("DURATION"),
                                                  reportInput.getDurationType(),
                                                  reportInput.getDigitsAfterFloatPoint()
                                              )
                                          )
                                          .cost(
                                              reportInput.getCustomDateColumn()
                                                  .equals("cost") ? null : Formatter.formatFloatingPoint(
                                                  String.valueOf(resultSet.getDouble("COST")),
                                                  reportInput.getDigitsAfterFloatPoint()
                                              )
                                          )
                                          .label(resultSet.getString("LABELS"))
                                          .owner(resultSet.getInt("OWNER"))
                                          .legCount(
                                              reportInput.getCustomDateColumn()
                                                  .equals("legCount") ? null : resultSet.getInt("LEGCOUNT")
                                          )
                                          .groupId(resultSet.getString("GROUPID"))
                                          .chart("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>")
                                          .actions(Boolean.TRUE.equals(
                                              resultSet.getBoolean("ISUNDEFINED"))
                                                       && (phoneBookPermission >= 5)
                                                       ? "<a href=\"#\"><i class=\"far fa-address-book\"></i></a>" : null)
                                          .datePivot(datePivotValues)
                                          .grandTotalDatePivot(grandTotalDatePivotEntities)
                                          .legCountGrandTotal(
                                              reportInput.getCustomDateColumn()
                                                  .equals("legCount") ? null : resultSet.getLong("GRANDTOTALLEGCOUNT")
                                          )
                                          .callCountGrandTotal(
                                              reportInput.getCustomDateColumn()
                                                  .equals("sumCallCount") ? null : (
                                                  reportInput.isShowInternalCalls() ? 0L : resultSet
                                              .getLong("GRANDTOTALCALLCOUNT")))
                                          .durationGrandTotal(
                                              reportInput.getCustomDateColumn()
                                                  .equals("durations") ? null : DateTimeUtility.setDurationOfReports(
                                                  resultSet.getLong("GRANDTOTALDURATION"),
                                                  reportInput.getDurationType(),
                                                  reportInput.getDigitsAfterFloatPoint()
                                              )
                                          )
                                          .costGrandTotal(
                                              reportInput.getCustomDateColumn()
                                                  .equals("cost") ? null : Formatter.formatFloatingPoint(
                                                  String.valueOf(resultSet.getDouble("GRANDTOTALCOST")),
                                                  reportInput.getDigitsAfterFloatPoint()
                                              )
                                          )

                                          .rCount(resultSet.getLong("RCOUNT"))
                                          .build();
            });
    }

    /**
     * Assembles the whole batch in a fixed order: variable declarations, the literal holding the
     * pivot query, the per-direction source selects, then pivot, grouping, filter, ordering with
     * paging, and exec. Every request-derived piece placed inside the literal must have its quotes
     * doubled.
     */
    private StringBuilder reportDirectionQueryDelegator(
        CallListReportNuxtRequest request
    ) {
        final CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        // Supplies the outgoing and incoming where-clause text and the hide-call-count flag.
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(
            request);
        StringBuilder query = new StringBuilder();
        // The page size comes from perPage and top through ReportHelper and is written as the
        // FETCH NEXT count.
        long count = ReportHelper.delegateSizeOfReports(
            (long) request.getPerPage(), request.getTop());
        // Becomes the value substituted for :hidecallcount at the end, where 1 zeroes CALLCOUNT.
        int isHide = 0;

        // Delegating hide call count to query
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // A leading '-' marks descending order. For example, "-cost" becomes "cost", and
        // setOrderAndSort reads the '-' again from the request.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        // Quoted bucket list for PIVOT IN, unquoted list for @rawColumns, and the PIVOT closer
        // that names the bucket column.
        StringBuilder declareDynamicQuotedColumns;
        StringBuilder declareDynamicRawColumns;
        StringBuilder closePivotSegment;

        // Get breakdownList from the request
        List<Breakdown> breakdownList = request.getBreakdownList();

        switch (request.getDetail()) {
            // Hour blocks are quoted with QUOTENAME, so index 1 becomes [1], which matches the
            // pivot column that selectCallHour produces.
            case "hours":
                declareDynamicQuotedColumns = new StringBuilder(
                    "DECLARE @Columns NVARCHAR(MAX); WITH DistinctBlocks AS ( SELECT DISTINCT CASE ");

                // Initialize the previous max value for the minimum value of the first block
                AtomicInteger previousMax = new AtomicInteger(0);

                // Generate the blocks dynamically using the breakdownList
                breakdownList.forEach(breakdown -> {
                    // Same chained block bounds as in resolveDColumns, where each block starts at
                    // the previous max and "24" becomes 23:59:59.
                    String min = String.format("%02d:00:00", previousMax.get()); // Set the previous max as the min for the next block
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    // The index is escaped once because this CASE runs directly in the batch,
                    // outside the dynamic literal.
                    declareDynamicQuotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '")
                                               .append(max).append("' THEN QUOTENAME('").append(escapeLiteral(breakdown.getIndex())).append("') ");

                    // Update the previous max for the next block
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

                // Finalize the dynamic query
                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') END AS TimeBlock FROM Dim_Date_Hour ")
                                           .append(filter.getDimDateClause(request))
                                           .append(") SELECT @Columns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                // The raw hour list uses whole-hour ranges like the display query in
                // resolveDColumns and orders by key text, as resolveDColumns does for its raw
                // list.
                declareDynamicRawColumns = new StringBuilder(
                    "DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");

                // Dynamic raw columns query
                AtomicInteger previousMaxForRaw = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    // Each block starts one hour after the previous max. Maxes 8 and 17 give hours
                    // 0–8 and 9–17.
                    int min = previousMaxForRaw.get(); // Set previous max as min for next block
                    int max = Integer.parseInt(breakdown.getMax());

                    declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min)
                                            .append(" AND ").append(max).append(" THEN '").append(escapeLiteral(breakdown.getIndex())).append("' ");

                    previousMaxForRaw.set(max + 1); // Update previous max for next block
                });

                // Unmatched hours become 'Other', just as in the quoted list, so both lists name
                // the same buckets.
                declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour\n")
                                        .append(filter.getDimDateClause(request))
                                        .append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                // PIVOT will spread CallHourOfDay, the column selectCallHour builds.
                closePivotSegment = closePivotHours;
                break;

            case "days":
                // Quoted weekday numbers such as [1], [2], ... are ordered Monday first.
                declareDynamicQuotedColumns = new StringBuilder(
                    declareQuotedColumnsDaysAgo)
                    .append(filter.getDimDateClause(request))
                    .append(") " + "SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') " +
                                "WITHIN GROUP (ORDER BY WeekdayNumber) " + "FROM UniqueWeekdays ");

                // Unquoted weekday numbers that declareSums splits into SUM1, SUM2, and so on.
                declareDynamicRawColumns = new StringBuilder(
                    declareRawColumnsDaysAgo)
                    .append(filter.getDimDateClause(request))
                    .append(") " + "SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') " +
                                "WITHIN GROUP (ORDER BY WeekdayNumber) " + "FROM UniqueWeekdays ");
                closePivotSegment = closePivotDays;
                break;

            // Any detail other than hours or days, including "months", falls back to month
            // buckets.
            default:
                declareDynamicQuotedColumns = new StringBuilder(
                    declareQuotedColumnsMonthsAgo)
                    .append(filter.getDimDateClause(request)).append(") AS UniqueMonths;");

                declareDynamicRawColumns = new StringBuilder(declareRawColumnsMonthsAgo)
                    .append(filter.getDimDateClause(request)).append(" ) AS UniqueMonths; ");

                closePivotSegment = closePivotMonthsAgo;
        }

        // The order is required: @rawColumns must exist before declareSums and declareGroupedSums
        // read it. @sums and @groupedSums must be set before SET @DynamicPivotQuery concatenates
        // them into the literal.
        query.append(declareDynamicQuotedColumns)
             .append(declareDynamicRawColumns)
             .append(declareSums)
             .append(declareGroupedSums)
             .append(declareDynamicPivotQuery)
             .append(sumOfColumns(request));

        // Opens the outer per-number select. groupedSumOfColumns adds the partitioned totals of
        // the measures that are not pivoted.
        query.append(queryStartSums);
        query.append(groupedSumOfColumns(request));

        query.append(queryStart);

        // Add the pivot column based on request detail
        switch (request.getDetail()) {
            // Adds the bucket column to queryStart's select list so that PIVOT has a column to
            // spread.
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

        // Opens the union subquery that queryEnd closes.
        query.append(" FROM ( ");

        // Each direction appends the same tail. ALL unions outgoing and incoming rows, while
        // OUTGOING and INCOMING each use one half.
        switch (request.getDirection()) {
            case ALL:
                // The bucket expression comes first because each bucket fragment ends with a comma
                // that joins it to outgoingQuery.
                query.append(select);

                // Time bucket column for outgoing calls
                switch (request.getDetail()) {
                    case "hours":
                        query.append(selectCallHour(breakdownList));
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }

                // Quotes in the where clause are doubled because it lands inside the dynamic
                // literal. The clause must end in a WHERE condition so that " AND oc.GROUPID!=0"
                // extends it.
                query.append(outgoingQuery)
                     .append(clauses.getOutgoing().toString().replace("'", "''"))
                     .append(" AND oc.GROUPID!=0 ")
                     .append(groupBy).append(outgoingGroupBy);

                // UNION ALL keeps duplicate rows, and both halves select the same columns in the
                // same order.
                query.append(union).append(select);

                // Time bucket column for incoming calls
                switch (request.getDetail()) {
                    case "hours":
                        query.append(selectCallHour(breakdownList));
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }

                // Incoming where clause, escaped the same way and extended with the same nonzero
                // GROUPID filter.
                query.append(incomingQuery)
                     .append(clauses.getIncoming().toString().replace("'", "''"))
                     .append(" AND ic.GROUPID!=0 ")
                     .append(groupBy).append(incomingGroupBy);

                // Combine outgoing and incoming queries
                query.append(queryEnd);

                // The bucket column completes queryEnd's GROUP BY, giving one row per number and
                // bucket.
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
                // Closes the derived table opened in queryStart.
                query.append(queryEnd2);

                // The map turns the custom date column key into the SQL measure that PIVOT sums
                // per bucket.
                query.append(pivot).append(NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                // The GROUP BY without the pivoted measure is followed by a min/max filter over
                // the pivotable value columns.
                query.append(groupByColumns(request)).append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
                                                                                                                     NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS
                ));
                // Ordering and paging stay inside the literal. The "' " then closes
                // @DynamicPivotQuery before exec runs it.
                query.append(orderBy)
                     .append(setOrderAndSort(request, tempSort))
                     .append(" OFFSET ")
                     .append(ReportHelper.resolveOffset(request))
                     .append(" ROWS FETCH NEXT ")
                     .append(count)
                     .append(" ROWS ONLY")
                     .append("' ")
                     .append(exec);
                break;

            // Outgoing calls only; the union and the incoming half are left out.
            case OUTGOING:
                query.append(select);

                // Span for outgoing calls, incoming part is omitted
                switch (request.getDetail()) {
                    case "hours":
                        query.append(selectCallHour(breakdownList));
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }

                query.append(outgoingQuery)
                     .append(clauses.getOutgoing().toString().replace("'", "''"))
                     .append(" AND oc.GROUPID!=0 ")
                     .append(groupBy).append(outgoingGroupBy);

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
                        break;
                }
                query.append(queryEnd2);

                query.append(pivot).append(NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                query.append(groupByColumns(request)).append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
                                                                                                                     NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS
                ));
                query.append(orderBy)
                     .append(setOrderAndSort(request, tempSort))
                     .append(" OFFSET ")
                     .append(ReportHelper.resolveOffset(request))
                     .append(" ROWS FETCH NEXT ")
                     .append(count)
                     .append(" ROWS ONLY")
                     .append("' ")
                     .append(exec);
                break;

            // Incoming calls only; the outgoing half is left out.
            case INCOMING:
                query.append(select);

                // Span for incoming calls, outgoing part is omitted
                switch (request.getDetail()) {
                    case "hours":
                        query.append(selectCallHour(breakdownList));
                        break;
                    case "days":
                        query.append(selectCallDay);
                        break;
                    case "months":
                    default:
                        query.append(selectCallMonth);
                        break;
                }

                query.append(incomingQuery)
                     .append(clauses.getIncoming().toString().replace("'", "''"))
                     .append(" AND ic.GROUPID!=0 ")
                     .append(groupBy).append(incomingGroupBy);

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
                        break;
                }
                query.append(queryEnd2);

                query.append(pivot).append(NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_KEY_SQL_COLUMN_NAME_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                query.append(groupByColumns(request)).append(NumberCallReportUtility.unitMinMaxValueFilterWhereClause(request,
                                                                                                                     NumberCallReportUtility.NUMBER_CALL_ALL_VALUE_FILTER_COLUMNS
                ));
                query.append(orderBy)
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
                // An unknown direction discards the declarations already appended, leaving empty
                // query text.
                query = new StringBuilder();
                break;
        }

        // A plain text replacement, since the batch is run without parameters. With hideCallCount
        // set, queryStart reads "CASE WHEN 1 = 1 THEN 0", so every CALLCOUNT becomes 0.
        query = new StringBuilder(query.toString().replace(":hidecallcount",
                                                           "" + isHide
        ));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Returns the whole-result grand total columns, minus the one for the pivoted measure. It
     * returns nothing when no custom date column is set.
     */
    private String sumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        final StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCost)
                    .append(sumOfCallCount)
                    .append(sumOfLegCount)
                    .append(sumOfDuration);

        // For example, "cost" leaves the call count, leg count and duration totals, matching
        // getCallList, which sets costGrandTotal to null.
        switch (request.getCustomDateColumn()) {
            case "sumCallCount":
                return sumOfColumns.toString().replace(sumOfCallCount, "");

            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCount, "");

            case "durations":
                return sumOfColumns.toString().replace(sumOfDuration, "");

            case "cost":
                return sumOfColumns.toString().replace(sumOfCost, "");

            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * Returns the per-number partitioned totals, minus the pivoted measure, which exists only as
     * bucket columns after PIVOT.
     */
    private String groupedSumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        final StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCallCountPartition)
                    .append(sumOfLegCountPartition)
                    .append(sumOfDurationPartition)
                    .append(sumOfCostPartition);

        switch (request.getCustomDateColumn()) {
            case "sumCallCount":
                return sumOfColumns.toString().replace(sumOfCallCountPartition, "");

            case "legCount":
                return sumOfColumns.toString().replace(sumOfLegCountPartition, "");

            case "durations":
                return sumOfColumns.toString().replace(sumOfDurationPartition, "");

            case "cost":
                return sumOfColumns.toString().replace(sumOfCostPartition, "");

            default:
                return sumOfColumns.toString();
        }
    }

    /**
     * For example, "durations" turns "...,ISUNDEFINED,DURATION,COST,..." into
     * "...,ISUNDEFINED,COST,...". Each removed text occurs once in groupByAll.
     */
    private String groupByColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        final StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append(groupByAll);

        switch (request.getCustomDateColumn()) {
            case "sumCallCount":
                return groupByColumns.toString().replace("CALLCOUNT,", "");

            case "legCount":
                return groupByColumns.toString().replace("LEGCOUNT,", "");

            case "durations":
                return groupByColumns.toString().replace("DURATION,", "");

            case "cost":
                return groupByColumns.toString().replace("COST,", "");

            default:
                return groupByColumns.toString();
        }
    }

    /**
     * Builds the ORDER BY list. sort is the request's sort without the '-', and the direction is
     * read from the request's own sort. Named measures and pivot keys get GROUPID as a
     * tie-breaker.
     */
    private StringBuilder setOrderAndSort(
        CallListReportNuxtRequest request,
        String sort
    ) {
        StringBuilder orderKey = new StringBuilder();
        String tempSort;
        // The stripped sort, compared against the raw bucket keys in the default branch. A null
        // sort becomes empty and never matches.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        } else {
            tempSort = Objects.requireNonNullElse(request.getSort(), "");
        }
        switch (Objects.requireNonNullElse(sort, "")) {
            case "number":
                // A named case is reached only when the stripped sort came from a non-null request
                // sort, so startsWith here has a value to test.
                orderKey.append(" GROUPID ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;

            case "legCount":
                orderKey.append(" LEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",GROUPID ");
                break;

            case "sumCallCount":
                orderKey.append(" CALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",GROUPID ");
                break;

            case "durations":
                orderKey.append(" DURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",GROUPID ");
                break;

            case "cost":
                orderKey.append(" COST ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
                        .append(",GROUPID ");
                break;

            default:
                // A sort equal to a raw bucket key orders by that pivot column. Anything else
                // falls back to GROUPID ascending.
                if (StringUtils.hasLength(request.getCustomDateColumn()) && !
                    CollectionUtils.isEmpty(request.getCustomRawDateColumnList()) &&
                    (request.getCustomRawDateColumnList()
                            .stream()
                            .anyMatch(rawDate -> rawDate.equals(tempSort.strip())))) {
                    // Doubling ']' keeps the bracketed identifier intact, and doubling quotes
                    // keeps the literal intact. For example, sort "-3" produces " [3] DESC,GROUPID
                    // ".
                    orderKey.append(" ")
                            .append("[")
                            .append(escapeLiteral(tempSort.replace("]", "]]")))
                            .append("]")
                            .append(request.getSort().startsWith("-") ? " DESC" : " ASC")
                            .append(",GROUPID ");
                } else {
                    orderKey.append(" GROUPID ").append("asc");
                }
        }
        return orderKey;
    }

    /**
     * The CallHourOfDay column: the breakdown index of the call's time block. This CASE runs
     * inside the dynamic literal, so the time literals use doubled quotes. The index is escaped
     * twice: once for the inner literal and once for the outer @DynamicPivotQuery literal.
     * Example: O'B becomes O''B, then O''''B.
     */
    private String selectCallHour(List<Breakdown> breakdownList) {
        // Starts the first block at hour 0. Each later block starts where the previous one ended.
        AtomicInteger previousMax = new AtomicInteger(0);
        StringBuilder column = new StringBuilder(" CASE ");

        breakdownList.forEach(breakdown -> {
            String min = String.format("%02d:00:00", previousMax.get());
            // TIME cannot hold 24:00:00, so a max of "24" becomes 23:59:59. Other values, such as
            // "17", become "17:00:00".
            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

            // CASE takes the first match, so a start time that sits exactly on a boundary goes to
            // the earlier block.
            column.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min)
                  .append("'' AND ''").append(max).append("''")
                  .append(" THEN ''").append(escapeLiteral(escapeLiteral(breakdown.getIndex()))).append("'' ");
            // Parses the max again to carry it forward as the next block's start.
            previousMax.set(Integer.parseInt(breakdown.getMax()));
        });

        // Calls outside every block become 'Other', matching the 'Other' key in the column lists.
        return column.append(" ELSE ''Other'' END AS CallHourOfDay, ").toString();
    }

    /**
     * String.valueOf lets integer or null indexes pass through; null becomes the text "null".
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
