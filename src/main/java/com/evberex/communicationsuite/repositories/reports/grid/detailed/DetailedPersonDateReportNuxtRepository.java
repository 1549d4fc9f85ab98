/*
 * Builds and runs one SQL Server batch that totals call legs per user and extension and pivots a
 * chosen measure into one column per month, weekday or custom hour block. resolveDColumns must run
 * first: it reads the raw column keys and their display labels from Dim_Date or Dim_Date_Hour and
 * stores both lists on the request. getCallList then reads those keys back out of every result
 * row. reportDirectionQueryDelegator builds the batch in a fixed order: it declares @Columns and
 * @rawColumns, turns them into SUM expressions through temp tables, and wraps the per-direction
 * union, PIVOT, filter, ordering and paging in a string literal that sp_executesql runs. The sum
 * and group-by helpers leave out the pivoted measure, because PIVOT consumes that column.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonDateReportNuxtRepository;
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
 * The StringBuilder fields below are fixed SQL fragments. Every method copies them into new
 * builders, appends them or turns them into strings, and none modifies them. Editing a fragment
 * therefore changes every query built afterwards. Several fragments end mid-clause and rely on the
 * caller to append the date filter and the closing text.
 */
@Repository
public class DetailedPersonDateReportNuxtRepository implements IDetailedPersonDateReportNuxtRepository, LoggerSupport {
    /**
     * Direction codes matched against request.getDirection() in reportDirectionQueryDelegator. Any
     * other value falls to the default branch, which produces an empty query string.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Assigned once through the constructor. It runs both the single-value lookups in
     * resolveDColumns and the row query in getCallList, in both cases without bound parameters.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Spacing is built into these separators so they can be appended between fragments without
     * adding whitespace by hand.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    //COLUMNS
    private final StringBuilder declareDisplayColumns = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); " +
            "SELECT @displayColumns = CAST( STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ')  " +
            "WITHIN GROUP (ORDER BY FirstDate)  AS NVARCHAR(MAX)) " +
            "FROM (  SELECT DISTINCT MonthName, MIN(Year) OVER (PARTITION BY DATEPART(MONTH, Date)) AS Year, MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");
    
    private final StringBuilder declareQuotedColumnsMonthsAgo = new StringBuilder(" DECLARE @Columns NVARCHAR(MAX); " +
            "DECLARE @currentDate DATE = GETDATE(); " +
            "SELECT @Columns = STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') " +
            "FROM (    SELECT DISTINCT DATEPART(MONTH, Date) AS Ay  FROM Dim_Date ");

    private final StringBuilder declareQuotedColumnsDaysAgo = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); " +
            "WITH UniqueWeekdays AS (  SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber  FROM Dim_Date ");

    /**
     * Raw month numbers without brackets, ordered by month number, for example "3, 4, 5". The
     * delegator's default branch uses this form to feed STRING_SPLIT in declareSums and
     * declareGroupedSums.
     */
    private final StringBuilder declareRawColumnsMonthsAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); " +
            "SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY Month) " +
            "FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month FROM Dim_Date ");
    /**
     * Same raw month list, but ordered by the first date each month appears in the range. A range
     * from November to February therefore gives "11, 12, 1, 2" rather than "1, 2, 11, 12".
     * resolveDColumns uses this variant so the raw keys line up by position with the display
     * labels, which are ordered the same way.
     */
    private final StringBuilder declareRawColumnsMonthsAgo2 = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); " +
            "SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) WITHIN GROUP (ORDER BY FirstDate) " +
            "FROM (  SELECT DISTINCT DATEPART(MONTH, Date) AS Month, MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");
    /**
     * Unbracketed weekday numbers, using the same Monday-first formula as
     * declareQuotedColumnsDaysAgo so the raw keys match the PIVOT column names.
     */
    private final StringBuilder declareRawColumnsDaysAgo = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); WITH UniqueWeekdays AS (" +
            "   SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber " +
            "FROM Dim_Date ");

    private final StringBuilder declareSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL " +
            "DROP TABLE #aggColumnsBuilder CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); " +
            "INSERT INTO #aggColumnsBuilder " +
            "SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER () AS ', " +
            "'[SUM', RTRIM(LTRIM(value)), ']')"+
            " FROM STRING_SPLIT(@rawColumns, ',') "+
            "DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #aggColumnsBuilder) ");

    private final StringBuilder declareGroupedSums = new StringBuilder(" IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL " +
            "DROP TABLE #groupAggColumnBuilder  CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  " +
            "INSERT INTO #groupAggColumnBuilder  " +
            "SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION BY USERID,EXTENSION),0) AS ', " +
            "'[', RTRIM(LTRIM(value)), ']') "+
            " FROM STRING_SPLIT(@rawColumns, ',')  " +
            "DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM #groupAggColumnBuilder) ");

    private final StringBuilder declareDynamicPivotQuery = new StringBuilder(" DECLARE @DynamicPivotQuery NVARCHAR(MAX); " +
            "SET @DynamicPivotQuery =' DECLARE @currentDate DATE = GETDATE();' +  " +
            "N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");

    /**
     * Grand totals over the entire result. Each fragment starts with a comma, so sumOfColumns can
     * concatenate them in any order and remove one without leaving a dangling separator.
     */
    private final StringBuilder sumOfLegCount = new StringBuilder(", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");
    private final StringBuilder sumOfCost = new StringBuilder(", SUM(COST) OVER () GRANDTOTALCOST ");
    private final StringBuilder sumOfDuration = new StringBuilder(", SUM(DURATION) OVER () GRANDTOTALDURATION ");
    private final StringBuilder sumOfAnsweredCount = new StringBuilder(", SUM(ANSWEREDCOUNT) OVER () GRANDTOTALANSWEREDCOUNT ");
    private final StringBuilder sumOfMissedCount = new StringBuilder(", SUM(MISSEDCOUNT) OVER () GRANDTOTALMISSEDCOUNT ");
    private final StringBuilder sumOfUserMissedCount = new StringBuilder(", SUM(USERMISSED) OVER () GRANDTOTALUSERMISSED ");
    private final StringBuilder sumOfShortDuration = new StringBuilder(", SUM(SHORTDURATION) OVER () GRANDTOTALSHORTDURATION ");
    private final StringBuilder sumOfBusyCount = new StringBuilder(", SUM(BUSYCOUNT) OVER () GRANDTOTALBUSYCOUNT ");
    private final StringBuilder sumOfFaultCount = new StringBuilder(", SUM(FAULTCOUNT) OVER () GRANDTOTALFAULTCOUNT ");

    private final StringBuilder queryStartSums = new StringBuilder(" FROM (SELECT DISTINCT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE,SITE,DEPARTMENT, EXTENSION, ' + @groupedSums + N' ");
    /**
     * Per-user/extension totals, one per measure. groupedSumOfColumns drops the fragment for the
     * pivoted measure, because that column no longer exists after PIVOT.
     */
    private final StringBuilder sumOfCostPartition = new StringBuilder(", SUM(COST) OVER (PARTITION BY USERID,EXTENSION) COST ");
    private final StringBuilder sumOfDurationPartition = new StringBuilder(", SUM(DURATION)   OVER (PARTITION BY USERID,EXTENSION)  AS DURATION ");
    private final StringBuilder sumOfLegCountPartition = new StringBuilder(", SUM(LEGCOUNT)    OVER (PARTITION BY USERID,EXTENSION)  AS LEGCOUNT ");
    private final StringBuilder sumOfAnsweredCountPartition = new StringBuilder(", SUM(ANSWEREDCOUNT)    OVER (PARTITION BY USERID,EXTENSION)  AS ANSWEREDCOUNT ");
    private final StringBuilder sumOfMissedCountPartition = new StringBuilder(", SUM(MISSEDCOUNT)    OVER (PARTITION BY USERID,EXTENSION)  AS MISSEDCOUNT  ");
    private final StringBuilder sumOfUserMissedCountPartition = new StringBuilder(", SUM(USERMISSED)    OVER (PARTITION BY USERID,EXTENSION)  AS USERMISSED");
    private final StringBuilder sumOfShortDurationPartition = new StringBuilder(", SUM(SHORTDURATION)    OVER (PARTITION BY USERID,EXTENSION)  AS SHORTDURATION ");
    private final StringBuilder sumOfBusyCountPartition = new StringBuilder(", SUM(BUSYCOUNT)    OVER (PARTITION BY USERID,EXTENSION)  AS BUSYCOUNT ");
    private final StringBuilder sumOfFaultCountPartition = new StringBuilder(", SUM(FAULTCOUNT)    OVER (PARTITION BY USERID,EXTENSION)  AS FAULTCOUNT  ");

    /**
     * Innermost aggregation per user, extension, department and period key; the caller appends the
     * key column. ROW_NUMBER gives every aggregated row a distinct PIVOTROWKEY. Without it,
     * PIVOT's implicit grouping over all non-pivoted columns could merge two rows whose totals
     * happen to be identical. With it, each period row becomes its own pivot row with one non-null
     * cell, and the outer partitioned sums add those rows back together.
     */
    private final StringBuilder queryStart = new StringBuilder(" FROM( SELECT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE,SITE,DEPARTMENT, EXTENSION, "
            + "SUM(DURATION) AS DURATION, "
            + "SUM(COST) AS COST, "
            + "SUM(LEGCOUNT)  AS LEGCOUNT, "
            + "SUM(SHORTDURATION)     AS SHORTDURATION, "
            + "SUM(MISSEDCOUNT)      AS MISSEDCOUNT, "
            + "SUM(ANSWEREDCOUNT)     AS ANSWEREDCOUNT, "
            + "SUM(FAULTCOUNT)    AS FAULTCOUNT, "
            + "SUM(BUSYCOUNT)     AS BUSYCOUNT, "
            + "SUM(USERMISSED)      AS USERMISSED, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");

    //OUTGOING
    private final StringBuilder outgoingQuery = new StringBuilder(" 1 AS LEGCOUNT, U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, " +
            "s.SITENAME AS SITE, " +
            " u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            "dbo.getDepartmentsOfExtension(oc.EXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, oc.EXT AS EXTENSION,  " +
            "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 " +
            "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Outgoingcalls oc WITH (NOLOCK) INNER JOIN Users u ON oc.USERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");
    //INCOMING
    private final StringBuilder incomingQuery = new StringBuilder(" 1 AS LEGCOUNT, U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, " +
            "s.SITENAME AS SITE, " +
            " u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            "dbo.getDepartmentsOfExtension(ic.EXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, ic.EXT AS EXTENSION,  " +
            "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) " +
            "NOT IN (17) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Incomingcalls ic WITH (NOLOCK) INNER JOIN Users u ON ic.USERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    //INTERNAL STARTER
    private final StringBuilder starterInternalQuery = new StringBuilder(" 1 AS LEGCOUNT,U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, " +
            "s.SITENAME AS SITE, " +
            "u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            "dbo.getDepartmentsOfExtension(ints.STARTEREXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, " +
            "ints.STARTEREXT AS EXTENSION, " +
            " CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT)" +
            " NOT IN (17) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Internalcalls ints WITH (NOLOCK) INNER JOIN Users u ON ints.STARTERUSERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    //INTERNAL END
    private final StringBuilder endInternalQuery = new StringBuilder(" 1 AS LEGCOUNT, U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, s.SITENAME AS SITE, u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER, dbo.getDepartmentsOfExtension(inte.ENDEXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, " +
            "inte.ENDEXT AS EXTENSION, " +
            " CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATION, " +
            "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END     AS MISSEDCOUNT, " +
            "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS ANSWEREDCOUNT, " +
            "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END   AS FAULTCOUNT, " +
            "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END   AS BUSYCOUNT, " +
            "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT)" +
            " NOT IN (17) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END   AS USERMISSED, " +
            "DURATION     AS DURATION, " +
            "COST         AS COST " +
            "FROM Internalcalls inte WITH (NOLOCK) INNER JOIN Users u ON inte.ENDUSERID=u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Closes the union of call legs as cp and groups it. The caller must append the period key
     * column right after this, because the GROUP BY list is left open for it.
     */
    private final StringBuilder queryEnd = new StringBuilder(") cp " +
            "GROUP BY USERID, FIRSTNAME, SITE,USERTITLE,EMPLOYEERECORDNUMBER,DEPARTMENT,EXTENSION ");

    /**
     * Closes the aggregation as com, the source that PIVOT reads.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" ) com ");

    private final StringBuilder selectCallMonth = new StringBuilder(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS CallMonth, ");
    /**
     * Same Monday-first weekday formula as the Dim_Date column queries, so a call's key equals one
     * of the pivot column names.
     */
    private final StringBuilder selectCallDay = new StringBuilder( " ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST - 2) % 7 + 1) AS CallDayOfWeek, ");

    /**
     * The caller appends the measure column name, taken from
     * CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP for the custom column, between "SUM(" and the
     * matching close fragment.
     */
    private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
    private final StringBuilder closePivotMonthsAgo = new StringBuilder(" ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotDays = new StringBuilder(" ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
    private final StringBuilder closePivotHours = new StringBuilder(" ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");
    private final StringBuilder groupByAll = new StringBuilder(" GROUP BY USERID, FIRSTNAME, SITE,USERTITLE,EMPLOYEERECORDNUMBER,DEPARTMENT,EXTENSION, DURATION,COST,LEGCOUNT,ANSWEREDCOUNT,SHORTDURATION,MISSEDCOUNT,FAULTCOUNT,BUSYCOUNT,USERMISSED, PIVOTROWKEY, ' + @Columns + ' ) C ");
    /**
     * Runs the assembled text. It takes no parameter list, so any value the dynamic query needs
     * has to be written into the text itself.
     */
    private final StringBuilder exec = new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

    /**
     * Fills the request's raw and display date-column lists, which getCallList and setOrderAndSort
     * depend on. It does nothing unless the custom column is set and listed in
     * ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS. It builds two single-value queries for the
     * detail level, runs each with queryForObject, splits the comma-joined result and strips
     * spaces. The two lists are ordered the same way so they line up by position. An unknown
     * detail level or a missing result row raises UnprocessableEntityException.
     */
    @Override
    public void resolveDColumns(CallListReportNuxtRequest request) throws UnprocessableEntityException {
        if (!(StringUtils.hasLength(request.getCustomDateColumn())
                && CallListUtil.ORG_CALL_DETAIL_PERSON_VALUE_FILTER_COLUMNS.contains(request.getCustomDateColumn()))) {
            return;
        }
        // Used only for getDimDateClause, which supplies the WHERE text that limits the date
        // dimension to the requested range.
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        List<Breakdown> breakdownList = request.getBreakdownList();
        String detail = request.getDetail();
        StringBuilder query, displayQuery;
        String dates;
        switch (detail) {
            case "hours":
                // Hour blocks: each breakdown covers the time from the previous block's max up to
                // its own max. For maxima 8, 17 and 24, with indexes a, b and c, the ranges are
                // 00:00:00–08:00:00 → a, 08:00:00–17:00:00 → b and 17:00:00–23:59:59 → c. Because
                // CASE takes the first match, a time exactly on a boundary goes to the earlier
                // block. Times past the last max become 'Other'.
                query = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); " +
                        "WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
                // Lambdas can only capture effectively final locals, so the running lower bound is
                // kept in an AtomicInteger.
                AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    // "24" is mapped to 23:59:59 because 24:00:00 is not a valid TIME. Other
                    // values must parse as integers, or Integer.parseInt throws
                    // NumberFormatException.
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    // The index passes through quoteLiteral so that a quote inside it cannot end
                    // the SQL literal.
                    query.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max).append("'").append(" THEN '").append(quoteLiteral(breakdown.getIndex())).append("' ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                // Ordering by each block's earliest hour keeps the blocks in time order rather
                // than alphabetical order. The trailing SELECT returns the aggregated string as
                // the single value that queryForObject reads.
                query.append("ELSE 'Other' END AS TimeBlock, DATEPART(HOUR, Date) AS BlockHour FROM Dim_Date_Hour ").append(filter.getDimDateClause(request)).append(") " +
                        "SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY StartHour) FROM (SELECT TimeBlock, MIN(BlockHour) AS StartHour FROM DistinctBlocks GROUP BY TimeBlock) AS OrderedBlocks; SELECT @rawColumns");
                // Display labels use whole hours from DATEPART and start each block one hour after
                // the previous max. The maxima 8, 17, 24 give hours 0–8, 9–17 and 18–24. The block
                // title is shown instead of the index.
                AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
                displayQuery = new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); " +
                        "WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
                breakdownList.forEach(breakdown -> {
                    int min = previousMaxForDisplay.get();
                    int max = Integer.parseInt(breakdown.getMax());
                    // String.valueOf turns a null title into the text "null". Embedded quotes are
                    // doubled before the title is placed in a literal.
                    displayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min)
                            .append(" AND ").append(max).append(" THEN '")
                            .append(String.valueOf(breakdown.getTitle()).replace("'", "''")).append("' ");
                    previousMaxForDisplay.set(max + 1);
                });
                displayQuery.append("ELSE 'Other' END AS TimeBlock, DATEPART(HOUR, Date) AS BlockHour " +
                        "FROM Dim_Date_Hour ").append(filter.getDimDateClause(request)).append(") " +
                        "SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY StartHour) FROM (SELECT TimeBlock, MIN(BlockHour) AS StartHour FROM DistinctBlocks GROUP BY TimeBlock) AS OrderedBlocks; SELECT @displayColumns");
                break;
            // Raw keys are weekday numbers 1–7, and display labels are DATENAME values ordered by
            // the same number, so position n in both lists refers to the same day. DATENAME
            // follows the session language.
            case "days":
                query =  new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
                        .append("WITH UniqueWeekdays AS (")
                        .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) AS WeekdayNumber ")
                        .append("FROM Dim_Date ")
                        .append(filter.getDimDateClause(request))
                        .append(") ")
                        .append("SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR(MAX)), ', ') ")
                        .append("WITHIN GROUP (ORDER BY WeekdayNumber) ")
                        .append("FROM UniqueWeekdays; ")
                        .append("SELECT @rawColumns");
                displayQuery =  new StringBuilder("DECLARE @displayColumns NVARCHAR(MAX); ")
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
            // Both month queries order by each month's first date, so raw key and label line up by
            // position across a year boundary. A label reads "MonthName Year", where Year is the
            // earliest year in which that month appears in the range.
            case "months":
                query = new StringBuilder(declareRawColumnsMonthsAgo2.toString()).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @rawColumns");
                displayQuery = new StringBuilder(declareDisplayColumns).append(filter.getDimDateClause(request)).append(") AS UniqueMonths; SELECT @displayColumns ");
                break;
            // Only hours, days and months are accepted here, while reportDirectionQueryDelegator
            // treats any other value as months.
            default:
                throw new UnprocessableEntityException("Invalid detail level: " + detail);
        }
        getLogger().debug("QUERY:: " + query);
        // No parameters are bound; all values are already in the query text.
        try {
            dates = jdbcTemplate.queryForObject(query.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // For example, "11, 12, 1" becomes ["11", "12", "1"]. getCallList uses each entry as a
        // column name and, with a "SUM" prefix, as the grand-total column name.
        request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
        getLogger().debug("QUERY:: " + displayQuery);
        try {
            dates = jdbcTemplate.queryForObject(displayQuery.toString(), new MapSqlParameterSource(), String.class);
        } catch (EmptyResultDataAccessException e) {
            throw new UnprocessableEntityException("Invalid Date");
        }
        // The display list has one label per raw key, in the same order.
        request.setCustomDisplayDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());
    }

    /**
     * Builds the batch through reportDirectionQueryDelegator and maps each row to an entity. It
     * relies on resolveDColumns having filled CustomRawDateColumnList: those keys must match the
     * pivot and [SUMkey] columns the SQL produced, or the column lookups fail. Every flat field
     * for the pivoted measure is set to null, because PIVOT consumed that column and the helpers
     * left out its totals.
     */
    @Override
    public List<DetailedPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportDirectionQueryDelegator(reportInput);

        // Called once per page row. Each call creates its own map and list, so rows share no
        // state.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            String name = resultSet.getString("FIRSTNAME");
            // The numeric user id is passed, together with the first name, to
            // ReportUtility.buildActionableDataValue for the name cell's action.
            Long value = resultSet.getLong("USERID");
            Object v;
            // LinkedHashMap keeps the keys in raw-column order, so the datePivot map and the
            // grandTotalDatePivot list stay aligned with each other and with the display labels.
            Map<String, Object> datePivotValues = new LinkedHashMap<>();
            List<Object> grandTotalDatePivotEntities = new ArrayList<>();
            // For each period key this reads the user's cell, column [key], and the grand total,
            // column [SUMkey]. It formats both according to the measure chosen as the custom
            // column.
            for (String date : reportInput.getCustomRawDateColumnList()) {
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    // A cost cell is read as a double and formatted to the requested number of
                    // decimal digits; a SQL NULL is passed through unchanged.
                    v = resultSet.getObject(date) != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble(date)), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    // A duration cell is converted by DateTimeUtility according to the requested
                    // duration type and precision.
                    v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong(date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else {
                    // Count measures are read as int.
                    v = resultSet.getObject(date) != null ? resultSet.getInt(date) : resultSet.getObject(date);
                }
                datePivotValues.put(date, v);
                // The grand totals get the same treatment, reading the "SUM" + key columns built
                // by declareSums.
                if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject("SUM" + date) != null ? Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("SUM" + date)), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject("SUM" + date);
                } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
                    v = resultSet.getObject(date) != null ? DateTimeUtility.setDurationOfReports(resultSet.getLong("SUM" + date), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()) : resultSet.getObject(date);
                } else {
                    v = resultSet.getObject("SUM" + date) != null ? resultSet.getInt("SUM" + date) : resultSet.getObject("SUM" + date);
                }
                grandTotalDatePivotEntities.add(v);
            }
            // Department, site, title, record number and extension come straight from the row.
            // Each measure is null exactly when it is the pivoted column. The match here uses
            // case-sensitive equals against the custom column name.
            return DetailedPersonCallNuxtEntity.builder()
                    .nameSurname(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "user", name, value)).build())
                    .userId(resultSet.getInt("USERID"))
                    .department(reportInput.getCompanyNameTrim() ? resultSet.getString("DEPARTMENT").substring(resultSet.getString("DEPARTMENT").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENT"))
                    .site(resultSet.getString("SITE"))
                    .title(resultSet.getString("USERTITLE"))
                    .employeeRecordNo(resultSet.getString("EMPLOYEERECORDNUMBER"))
                    .extension(resultSet.getString("EXTENSION"))
                    .duration(reportInput.getCustomDateColumn().equals("duration") ? null : DateTimeUtility.setDurationOfReports(resultSet.getLong("DURATION"), reportInput.getDurationType(), reportInput.getDigitsAfterFloatPoint()))
                    .cost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("COST")), reportInput.getDigitsAfterFloatPoint()))
                    .legCount(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("LEGCOUNT"))
                    .missedCount(reportInput.getCustomDateColumn().equals("missedCallCount") ? null : resultSet.getInt("MISSEDCOUNT"))
                    .answeredCallCount(reportInput.getCustomDateColumn().equals("answeredCallCount") ? null : resultSet.getInt("ANSWEREDCOUNT"))
                    .unansweredCallCount(reportInput.getCustomDateColumn().equals("unansweredCallCount") ? null : resultSet.getInt("USERMISSED"))
                    .shortDurationCallCount(reportInput.getCustomDateColumn().equals("shortDurationCallCount") ? null : resultSet.getInt("SHORTDURATION"))
                    .faultCount(reportInput.getCustomDateColumn().equals("faultCount") ? null : resultSet.getInt("FAULTCOUNT"))
                    .busyCount(reportInput.getCustomDateColumn().equals("busyCount") ? null : resultSet.getInt("BUSYCOUNT"))
                    .datePivot(datePivotValues)
                    .grandTotalDatePivot(grandTotalDatePivotEntities)
                    .grandTotalLegCount(reportInput.getCustomDateColumn().equals("legCount") ? null : resultSet.getLong("GRANDTOTALLEGCOUNT"))
                    .grandTotalDuration(reportInput.getCustomDateColumn().equals("duration") ? null : resultSet.getLong("GRANDTOTALDURATION"))
                    .grandTotalCost(reportInput.getCustomDateColumn().equals("cost") ? null : Formatter.formatFloatingPoint(String.valueOf(resultSet.getDouble("GRANDTOTALCOST")), reportInput.getDigitsAfterFloatPoint()))
                    .grandTotalAnsweredCount(reportInput.getCustomDateColumn().equals("answeredCallCount") ? null : resultSet.getInt("GRANDTOTALANSWEREDCOUNT"))
                    .grandTotalMissedCount(reportInput.getCustomDateColumn().equals("missedCallCount") ? null : resultSet.getInt("GRANDTOTALMISSEDCOUNT"))
                    .grandTotalUnansweredCount(reportInput.getCustomDateColumn().equals("unansweredCallCount") ? null : resultSet.getInt("GRANDTOTALUSERMISSED"))
                    .grandTotalShortDuration(reportInput.getCustomDateColumn().equals("shortDurationCallCount") ? null : resultSet.getInt("GRANDTOTALSHORTDURATION"))
                    .grandTotalBusyCount(reportInput.getCustomDateColumn().equals("busyCount") ? null : resultSet.getInt("GRANDTOTALBUSYCOUNT"))
                    .grandTotalFaultCount(reportInput.getCustomDateColumn().equals("faultCount") ? null : resultSet.getInt("GRANDTOTALFAULTCOUNT"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .build();

        });
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
        // Holds the per-table WHERE text for outgoing, incoming and the two internal legs, plus
        // the hide-call-count flag.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query;
        StringBuilder declareDynamicQuotedColumns, declareDynamicRawColumns, closePivotSegment;
        query = new StringBuilder();
        // Page size derived by ReportHelper from perPage and top; it is used in FETCH NEXT.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        // Internal legs are added only when the request asks for them and ReportHelper allows them
        // for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Written as 0 or 1 in place of any ":hidecallcount" text in the finished query.
        int isHide = 0;
        if(clauses.getHideCallCount()){
            isHide = 1;
        }
        // Strips a leading "-", so "-cost" becomes "cost". setOrderAndSort reads the direction
        // again from the original sort value.
        String tempSort = request.getSort();
        if ((Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")))
            tempSort = request.getSort().substring(1);
        List<Breakdown> breakdownList = request.getBreakdownList();

        // Unlike resolveDColumns, this switch sends every value other than hours and days to the
        // months branch.
        switch(request.getDetail()){
            case "hours":
                // Quoted hour blocks use the same TIME boundaries as the hours CASE in the call
                // selects below, so every computed CallHourOfDay value has a matching pivot
                // column. QUOTENAME turns each index into a bracketed identifier.
                declareDynamicQuotedColumns = new StringBuilder("DECLARE @Columns NVARCHAR(MAX); " +
                        "WITH DistinctBlocks AS ( SELECT DISTINCT CASE ");
                AtomicInteger previousMax = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                    declareDynamicQuotedColumns.append(" WHEN CAST(Date AS TIME) BETWEEN '").append(min).append("' AND '").append(max)
                            .append("' THEN QUOTENAME('").append(quoteLiteral(breakdown.getIndex())).append("') ");
                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                });
                declareDynamicQuotedColumns.append("ELSE QUOTENAME('Other') END AS TimeBlock FROM Dim_Date_Hour ")
                        .append(filter.getDimDateClause(request))
                        .append(") SELECT @Columns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                // The unbracketed block indexes fill @rawColumns, which declareSums and
                // declareGroupedSums split into per-key SUM expressions. The column names
                // therefore come from the breakdown indexes.
                declareDynamicRawColumns = new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); " +
                        "WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
                AtomicInteger previousMaxi = new AtomicInteger(0);
                breakdownList.forEach(breakdown -> {
                    int min = previousMaxi.get();
                    int max = Integer.parseInt(breakdown.getMax());
                    declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min)
                            .append(" AND ").append(max)
                            .append(" THEN '").append(quoteLiteral(breakdown.getIndex())).append("' ");
                    previousMaxi.set(max + 1);
                });
                declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock " +
                                "FROM Dim_Date_Hour\n").append(filter.getDimDateClause(request))
                        .append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");
                // The close fragment must name the same key column as the inner SELECT alias,
                // CallHourOfDay here.
                closePivotSegment = closePivotHours;
                break;
            case "days":
                // Weekday columns: bracketed numbers for the PIVOT IN list and plain numbers for
                // the sum builders, both ordered Monday first.
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsDaysAgo).append(filter.getDimDateClause(request)).append(") " +
                        "SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsDaysAgo).append(filter.getDimDateClause(request)).append(") " +
                        "SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");
                closePivotSegment = closePivotDays;
                break;
            // Months use the month-number-ordered variants; the CTE and subquery are closed here.
            default:
                declareDynamicQuotedColumns = new StringBuilder(declareQuotedColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(") AS UniqueMonths;");
                declareDynamicRawColumns = new StringBuilder(declareRawColumnsMonthsAgo).append(filter.getDimDateClause(request)).append(" ) AS UniqueMonths; ");
                closePivotSegment = closePivotMonthsAgo;
                break;
        }
        // Order matters. @rawColumns must exist before declareSums and declareGroupedSums split
        // it, and @sums must exist before declareDynamicPivotQuery concatenates it. From
        // declareDynamicPivotQuery on, everything is text inside the dynamic literal.
        query.append(declareDynamicQuotedColumns)
                .append(declareDynamicRawColumns)
                .append(declareSums)
                .append(declareGroupedSums)
                .append(declareDynamicPivotQuery)
                .append(sumOfColumns(request));
        // After the grand totals come the partitioned layer with @groupedSums and the per-measure
        // partition sums, then the inner aggregation.
        query.append(queryStartSums).append(groupedSumOfColumns(request)).append(queryStart);
        // Adds the period key to the inner SELECT so that PIVOT can find it after the GROUP BY
        // below.
        switch(request.getDetail()) {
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
        // Opens the union of per-leg selects that the inner aggregation groups.
        query.append(" FROM ( ");
        // ALL unions outgoing and incoming legs and, with includeInternal, both the starter and
        // the end side of internal calls, so an internal call counts once for each participant.
        // OUTGOING adds only the starter side and INCOMING only the end side. Each leg is prefixed
        // with the same period-key expression so the union columns line up.
        switch (request.getDirection()) {
            case ALL :
                query.append(select);
                switch(request.getDetail()){
                    case "hours":
                        // This CASE sits inside the dynamic literal, so its quotes are doubled,
                        // and the index goes through quoteLiteral twice. The index a'b becomes
                        // a''''b in the batch, a''b in @DynamicPivotQuery, and the literal a'b
                        // when executed. The boundaries match the quoted @Columns blocks.
                        AtomicInteger previousMax = new AtomicInteger(0);
                        // An effectively final alias lets the lambda append to the same builder
                        // that query refers to.
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                // The query runs through sp_executesql without parameters, so :startDate and
                // :endDate are replaced by the dates as text wrapped in doubled quotes. For the
                // same reason the quotes in the WHERE clause text are doubled, so it survives
                // inside the literal.
                query.append(outgoingQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd() + "''"))
                        .append(clauses.getOutgoing().toString().replace("'", "''"));
                // UNION ALL keeps duplicate legs, so each call row adds to LEGCOUNT.
                query.append(union).append(select);
                switch(request.getDetail()){
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                query.append(incomingQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd() + "''"))
                        .append(clauses.getIncoming().toString().replace("'", "''"));

                // Internal calls are added only when showInternalCalls is set and ReportHelper allows them for this request.
                if (includeInternal){
                    query.append(union).append(select);
                    switch(request.getDetail()){
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                    query.append(starterInternalQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd() + "''"))
                            .append(clauses.getInternalStarter().toString().replace("'", "''"));
                    query.append(union).append(select);
                    switch(request.getDetail()){
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                    query.append(endInternalQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd() + "''"))
                            .append(clauses.getInternalEnd().toString().replace("'", "''"));
                }

                // The period key completes the GROUP BY left open by queryEnd.
                query.append(queryEnd);
                switch(request.getDetail()) {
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
                // Closes the aggregation as com and pivots the chosen measure column into one
                // column per key in @Columns.
                query.append(queryEnd2).append(pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                // Appends the grouping without the pivoted measure, the value filter from
                // CallListUtil, the ordering and paging, then "' " to close the literal and the
                // exec that runs it.
                query.append(groupByColumns(request))
                        .append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy).append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY")
                        .append("' ").append(exec);
                break;
            // Outgoing legs, plus the internal starter side when includeInternal is set.
            case OUTGOING:
                query.append(select);
                switch(request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                query.append(outgoingQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd() + "''"))
                        .append(clauses.getOutgoing().toString().replace("'", "''"));

                // Only the starter side of internal calls belongs to the outgoing direction.
                if (includeInternal){
                    query.append(union).append(select);
                    switch(request.getDetail()){
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                    query.append(starterInternalQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd() + "''"))
                            .append(clauses.getInternalStarter().toString().replace("'", "''"));
                }
                query.append(queryEnd);
                switch(request.getDetail()) {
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
                query.append(queryEnd2).append(pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment);
                query.append(groupByColumns(request))
                        .append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy).append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY")
                        .append("' ").append(exec);
                break;
            // Incoming legs, plus the internal end side when includeInternal is set.
            case INCOMING:
                query.append(select);
                switch(request.getDetail()) {
                    case "hours":
                        AtomicInteger previousMax = new AtomicInteger(0);
                        StringBuilder finalQuery = query;
                        finalQuery.append(" CASE ");
                        breakdownList.forEach(breakdown -> {
                            String min = String.format("%02d:00:00", previousMax.get());
                            String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                            finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                    .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                query.append(incomingQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd() + "''"))
                        .append(clauses.getIncoming().toString().replace("'", "''"));
                // Only the end side of internal calls belongs to the incoming direction.
                if (includeInternal){
                    query.append(union).append(select);
                    switch(request.getDetail()){
                        case "hours":
                            AtomicInteger previousMax = new AtomicInteger(0);
                            StringBuilder finalQuery = query;
                            finalQuery.append(" CASE ");
                            breakdownList.forEach(breakdown -> {
                                String min = String.format("%02d:00:00", previousMax.get());
                                String max = Objects.equals(breakdown.getMax(), "24") ? "23:59:59" : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));
                                finalQuery.append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''").append(min).append("'' AND ''").append(max).append("''")
                                        .append(" THEN ''").append(quoteLiteral(quoteLiteral(breakdown.getIndex()))).append("'' ");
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
                    query.append(endInternalQuery.toString().replace(":startDate", "''"+request.getDateStart() + "''").replace(":endDate", "''"+request.getDateEnd()+ "''"))
                            .append(clauses.getInternalEnd().toString().replace("'", "''"));
                }

                query.append(queryEnd);
                switch(request.getDetail()) {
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
                query.append(queryEnd2).append(pivot).append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn())).append(closePivotSegment)
                        .append(groupByColumns(request))
                        .append(CallListUtil.callListOrgValueFilterWhereClause(request, false))
                        .append(orderBy).append(setOrderAndSort(request, tempSort))
                        .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(count).append(" ROWS ONLY")
                        .append("' ").append(exec);
                break;
            // An unknown direction yields an empty string, which is what getCallList then sends to
            // the database.
            default:
                query = new StringBuilder();
                break;
        }
        // Substituted as text after assembly, so it applies wherever the placeholder appears,
        // including inside the clause text copied in above.
        query = new StringBuilder(query.toString().replace(":hidecallcount", isHide + ""));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }


    /**
     * Returns the grand-total fragments minus the one for the pivoted measure, whose column is
     * consumed by PIVOT and can no longer be summed. It returns an empty string when no custom
     * column is set. For "cost" the result starts with ", SUM(LEGCOUNT) OVER ()
     * GRANDTOTALLEGCOUNT". Each fragment is distinct text, so replace removes only the targeted
     * one. An unrecognised custom column keeps all nine.
     */
    private String sumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfCost).append(sumOfLegCount).append(sumOfDuration).append(sumOfAnsweredCount).append(sumOfBusyCount)
                .append(sumOfUserMissedCount).append(sumOfMissedCount).append(sumOfFaultCount).append(sumOfShortDuration);

        switch (request.getCustomDateColumn()) {
            case "legCount" -> {
                return sumOfColumns.toString().replace(sumOfLegCount, "");
            }

            case "duration" -> {
                return sumOfColumns.toString().replace(sumOfDuration, "");
            }

            case "answeredCallCount" -> {
                return sumOfColumns.toString().replace(sumOfAnsweredCount, "");
            }

            case "unansweredCallCount" -> {
                return sumOfColumns.toString().replace(sumOfUserMissedCount, "");
            }

            case "shortDurationCallCount" -> {
                return sumOfColumns.toString().replace(sumOfShortDuration, "");
            }

            case "missedCallCount" -> {
                return sumOfColumns.toString().replace(sumOfMissedCount, "");
            }

            case "faultCount" -> {
                return sumOfColumns.toString().replace(sumOfFaultCount, "");
            }

            case "busyCount" -> {
                return sumOfColumns.toString().replace(sumOfBusyCount, "");
            }
            case "cost" -> {
                return sumOfColumns.toString().replace(sumOfCost, "");
            }

            default -> {
                return sumOfColumns.toString();
            }
        }

    }

    /**
     * Same rule as sumOfColumns, applied to the per-user/extension partition sums in the middle
     * layer. The measure removed here must match the one removed from the grand totals and the
     * GROUP BY.
     */
    private String groupedSumOfColumns(CallListReportNuxtRequest request) {
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder sumOfColumns = new StringBuilder();
        sumOfColumns.append(sumOfLegCountPartition).append(sumOfDurationPartition).append(sumOfCostPartition).append(sumOfAnsweredCountPartition)
            .append(sumOfBusyCountPartition).append(sumOfUserMissedCountPartition).append(sumOfMissedCountPartition).append(sumOfFaultCountPartition)
            .append(sumOfShortDurationPartition);
        switch (request.getCustomDateColumn()) {
        case "legCount" -> {
            return sumOfColumns.toString().replace(sumOfLegCountPartition, "");
        }

        case "duration" -> {
            return sumOfColumns.toString().replace(sumOfDurationPartition, "");
        }

        case "cost" -> {
            return sumOfColumns.toString().replace(sumOfCostPartition, "");
        }

        case "answeredCallCount" -> {
            return sumOfColumns.toString().replace(sumOfAnsweredCountPartition, "");
        }

        case "unansweredCallCount" -> {
            return sumOfColumns.toString().replace(sumOfUserMissedCountPartition, "");
        }

        case "shortDurationCallCount" -> {
            return sumOfColumns.toString().replace(sumOfShortDurationPartition, "");
        }

        case "missedCallCount" -> {
            return sumOfColumns.toString().replace(sumOfMissedCountPartition, "");
        }

        case "faultCount" -> {
            return sumOfColumns.toString().replace(sumOfFaultCountPartition, "");
        }

        case "busyCount" -> {
            return sumOfColumns.toString().replace(sumOfBusyCountPartition, "");
        }

        default -> {
            return sumOfColumns.toString();
        }
        }

    }
    /**
     * Removes the pivoted measure from groupByAll. The pattern " DURATION," has a leading space so
     * that it does not also remove the end of "SHORTDURATION,". Every other pattern appears only
     * once in the list. It returns an empty string when no custom column is set.
     */
    private String groupByColumns(CallListReportNuxtRequest request){
        if (!StringUtils.hasLength(request.getCustomDateColumn())) {
            return "";
        }
        StringBuilder groupByColumns = new StringBuilder();
        groupByColumns.append(groupByAll);

        switch (request.getCustomDateColumn()) {
            case "legCount" -> {
                return groupByColumns.toString().replace("LEGCOUNT,", "");
            }

            case "duration" -> {
                return groupByColumns.toString().replace(" DURATION,", "");
            }

            case "cost" -> {
                return groupByColumns.toString().replace("COST,", "");
            }

            case "answeredCallCount" -> {
                return groupByColumns.toString().replace("ANSWEREDCOUNT,", "");
            }

            case "unansweredCallCount" -> {
                return groupByColumns.toString().replace("USERMISSED,", "");
            }

            case "shortDurationCallCount" -> {
                return groupByColumns.toString().replace("SHORTDURATION,", "");
            }

            case "missedCallCount" -> {
                return groupByColumns.toString().replace("MISSEDCOUNT,", "");
            }

            case "faultCount" -> {
                return groupByColumns.toString().replace("FAULTCOUNT,", "");
            }

            case "busyCount" -> {
                return groupByColumns.toString().replace("BUSYCOUNT,", "");
            }

            default -> {
                return groupByColumns.toString();
            }
        }

    }

    /**
     * Maps the stripped sort key to an ORDER BY term; the direction is DESC when the request's
     * sort starts with "-". A key matching one of the raw date columns orders by that pivot
     * column. Any other key, or no sort at all, falls back to FIRSTNAME ascending. The result is
     * placed inside the dynamic literal, right after "ORDER BY".
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
        // Recomputed from the request, with null becoming an empty string; the default branch uses
        // it to compare against the raw date keys.
        String tempSort = (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) ? request.getSort().substring(1) : Objects.toString(request.getSort(), "");
        StringBuilder orderKey = new StringBuilder();
        // A null sort becomes "" here, matches no named case, and reaches the default branch,
        // which gives FIRSTNAME asc without dereferencing the null sort.
        switch (Objects.toString(sort, "")) {
            case "nameSurname" -> {
                orderKey.append("FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "extension" -> {
                orderKey.append("EXTENSION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "employeeRecordNo" -> {
                orderKey.append("EMPLOYEERECORDNUMBER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "title" -> {
                orderKey.append("USERTITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "site" -> {
                orderKey.append("SITE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "department" -> {
                orderKey.append("DEPARTMENT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "legCount" -> {
                orderKey.append(" LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "duration" -> {
                orderKey.append(" DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "cost" -> {
                orderKey.append(" COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }

            case "answeredCallCount" -> {
                orderKey.append("ANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "missedCallCount" -> {
                orderKey.append("MISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "unansweredCallCount" -> {
                orderKey.append("USERMISSED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "shortDurationCallCount" -> {
                orderKey.append("SHORTDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "busyCount" -> {
                orderKey.append("BUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }
            case "faultCount" -> {
                orderKey.append("FAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            }

            default -> {
                // Ordering by a pivot column is allowed only when the key is one of the columns
                // resolveDColumns produced. For example, sort "-3" with raw keys ["1", "2", "3"]
                // gives "[3] DESC".
                if (StringUtils.hasLength(request.getCustomDateColumn())
                    && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
                    && request.getCustomRawDateColumnList().stream().anyMatch(rawDate -> rawDate.equals(tempSort.strip()))
                ) {
                    // Doubling "]" keeps the key inside the bracketed identifier, and quoteLiteral
                    // doubles quotes because this text sits inside the dynamic literal.
                    orderKey.append("  [").append(quoteLiteral(tempSort.replace("]", "]]"))).append("]")
                        .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else {
                    orderKey.append(" FIRSTNAME ").append("asc");
                }
            }
        }
        return orderKey;
    }

    /**
     * Doubles single quotes so a value can sit inside a SQL string literal; a null value becomes
     * the text "null". Applying it twice, as the hours CASE does, covers a literal nested inside
     * another literal.
     */
    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Constructor injection supplies the only mutable field. No other method reassigns it.
     */
    public DetailedPersonDateReportNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
