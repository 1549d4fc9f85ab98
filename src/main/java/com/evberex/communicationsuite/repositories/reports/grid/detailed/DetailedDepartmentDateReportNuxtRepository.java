/*
 * Builds and runs SQL Server batches that report call legs per department, with one metric pivoted
 * into date buckets: configurable hour blocks, weekdays numbered 1 to 7 from Monday, or months.
 * resolveDColumns has to run first for a request. It queries Dim_Date or Dim_Date_Hour once for
 * the raw bucket keys and once for their display labels, and stores both lists on the request.
 * reportDirectionQueryDelegator stitches the string fields into one batch that declares column
 * lists, builds a dynamic PIVOT query as a quoted string and runs it with sp_executesql.
 * getCallList runs that batch and maps each department row, reading the pivoted columns by the raw
 * keys stored earlier. The shown methods only copy or append from the StringBuilder fields and
 * never edit them.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentDateReportRepository;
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
 * A Spring repository whose StringBuilder fields are fixed fragments of one T-SQL batch. Where a
 * fragment lands decides its quoting: every fragment appended after declareDynamicPivotQuery sits
 * inside the quoted dynamic query, so any single quote it carries must be written as two.
 */
@Repository
public class DetailedDepartmentDateReportNuxtRepository
        implements IDetailedDepartmentDateReportRepository, LoggerSupport {

  /**
   * Direction codes. 0 unions the outgoing and incoming arms, 1 uses the outgoing arm only and 2
   * the incoming arm only. Each may add internal arms.
   */
  private static final int ALL = 0;
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;
  /**
   * Set once by the constructor. Every query here runs with an empty parameter source or none,
   * because the only named placeholder is replaced in the text beforehand.
   */
  private NamedParameterJdbcTemplate jdbcTemplate;

  /**
   * Plain keywords placed between the SELECT arms of the call union and before the sort key. UNION
   * ALL keeps duplicates, so an internal call shown from both sides counts once for the starting
   * department and once for the ending one.
   */
  private final StringBuilder select = new StringBuilder(" SELECT ");
  private final StringBuilder union = new StringBuilder(" UNION ALL ");
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
  /**
   * Produces labels of the form MonthName followed by Year, one per month number with the year of
   * its first date, ordered by that first date like declareRawColumnsMonthsAgo2. Casting to
   * NVARCHAR(MAX) before STRING_AGG keeps the result from being capped at 8000 bytes. The caller
   * appends the Dim_Date filter and closes the subquery.
   */
  private final StringBuilder declareDisplayColumns =
      new StringBuilder(
          "DECLARE @displayColumns NVARCHAR(MAX); "
              + "SELECT @displayColumns = CAST( "
              + "STRING_AGG(CAST(CONCAT(MonthName, ' ', Year) AS NVARCHAR(MAX)), ', ') "
              + " WITHIN GROUP (ORDER BY FirstDate)  AS NVARCHAR(MAX)) FROM ( "
              + " SELECT DISTINCT MonthName, MIN(Year) OVER (PARTITION BY DATEPART(MONTH, Date)) AS Year,"
              + " MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate FROM Dim_Date ");
  private final StringBuilder declareQuotedColumnsMonthsAgo =
      new StringBuilder(
          " DECLARE @Columns NVARCHAR(MAX); "
              + "DECLARE @currentDate DATE = GETDATE(); "
              + "SELECT @Columns = "
              + "STRING_AGG(QUOTENAME(CONVERT(NVARCHAR, Ay)), ', ') FROM ( "
              + "   SELECT DISTINCT DATEPART(MONTH, Date) AS Ay "
              + " FROM Dim_Date ");

  private final StringBuilder declareQuotedColumnsDaysAgo =
      new StringBuilder(
          "DECLARE @Columns NVARCHAR(MAX); "
              + "WITH UniqueWeekdays AS ( "
              + " SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) "
              + "AS WeekdayNumber "
              + " FROM Dim_Date ");

  private final StringBuilder declareRawColumnsMonthsAgo =
      new StringBuilder(
          "DECLARE @rawColumns NVARCHAR(MAX); "
              + "SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) "
              + "WITHIN GROUP (ORDER BY Month) "
              + "FROM ( "
              + " SELECT DISTINCT DATEPART(MONTH, Date) AS Month "
              + "FROM Dim_Date ");

  /**
   * Same month list, but ordered by each month's first date in the filtered range, so a range from
   * November to February yields 11, 12, 1, 2 instead of 1, 2, 11, 12.
   */
  private final StringBuilder declareRawColumnsMonthsAgo2 =
      new StringBuilder(
          "DECLARE @rawColumns NVARCHAR(MAX); "
              + "SELECT @rawColumns = STRING_AGG(CAST(Month AS NVARCHAR(MAX)), ', ' ) "
              + "WITHIN GROUP (ORDER BY FirstDate) "
              + "FROM ( "
              + " SELECT DISTINCT DATEPART(MONTH, Date) AS Month, "
              + "MIN(Date) OVER (PARTITION BY DATEPART(MONTH, Date)) AS FirstDate "
              + "FROM Dim_Date ");

  private final StringBuilder declareRawColumnsDaysAgo =
      new StringBuilder(
          "DECLARE @rawColumns NVARCHAR(MAX); "
              + "WITH UniqueWeekdays AS ( "
              + "  SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) "
              + "AS WeekdayNumber FROM Dim_Date ");

  private final StringBuilder declareSums =
      new StringBuilder(
          " IF OBJECT_ID(N'tempdb..#aggColumnsBuilder') IS NOT NULL DROP TABLE #aggColumnsBuilder "
              + "CREATE TABLE #aggColumnsBuilder (ColumnValue NVARCHAR(MAX)); "
              + "INSERT INTO #aggColumnsBuilder "
              + "SELECT CONCAT('SUM(', QUOTENAME(RTRIM(LTRIM(value))), ')"
              + " OVER () AS ', '[SUM', RTRIM(LTRIM(value)), ']') "
              + "FROM STRING_SPLIT(@rawColumns, ',') "
              + "DECLARE @sums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') "
              + "FROM #aggColumnsBuilder) ");

  private final StringBuilder declareGroupedSums =
      new StringBuilder(
          " IF OBJECT_ID(N'tempdb..#groupAggColumnBuilder') IS NOT NULL DROP TABLE #groupAggColumnBuilder  "
              + "CREATE TABLE #groupAggColumnBuilder(ColumnValue NVARCHAR(MAX));  "
              + "INSERT INTO #groupAggColumnBuilder  "
              + "SELECT CONCAT('ISNULL(SUM(', QUOTENAME(RTRIM(LTRIM(value))), ') OVER (PARTITION"
              + " BY DEPARTMENTID),0) AS ', '[', RTRIM(LTRIM(value)), ']') "
              + " FROM STRING_SPLIT(@rawColumns, ',') "
              + " DECLARE @groupedSums nvarchar(max) = (SELECT STRING_AGG(ColumnValue, ',') FROM"
              + " #groupAggColumnBuilder) ");

  private final StringBuilder declareDynamicPivotQuery =
      new StringBuilder(
          " DECLARE @DynamicPivotQuery NVARCHAR(MAX); SET @DynamicPivotQuery =' "
              + "DECLARE @currentDate DATE = GETDATE();' + "
              + " N' SELECT DISTINCT *, ' + @sums + N', COUNT(*) OVER () RCOUNT ");
  /**
   * Grand totals over every row of the final result, appended by sumOfColumns. The total for the
   * metric named by the custom column is cut out again, since derived table C has no column for
   * that metric.
   */
  private final StringBuilder sumOfCallCount =
      new StringBuilder(", SUM(CALLCOUNT) OVER () GRANDTOTALCALLCOUNT ");
  private final StringBuilder sumOfLegCount =
      new StringBuilder(", SUM(LEGCOUNT) OVER () GRANDTOTALLEGCOUNT ");
  private final StringBuilder sumOfCost = new StringBuilder(", SUM(COST) OVER () GRANDTOTALCOST ");
  private final StringBuilder sumOfDuration =
      new StringBuilder(", SUM(DURATION) OVER () GRANDTOTALDURATION ");
  private final StringBuilder sumOfAnsweredCount =
      new StringBuilder(", SUM(ANSWEREDCOUNT) OVER () GRANDTOTALANSWEREDCOUNT ");
  private final StringBuilder sumOfMissedCount =
      new StringBuilder(", SUM(MISSEDCOUNT) OVER () GRANDTOTALMISSEDCOUNT ");
  private final StringBuilder sumOfUserMissedCount =
      new StringBuilder(", SUM(USERMISSED) OVER () GRANDTOTALUSERMISSED ");
  private final StringBuilder sumOfShortDuration =
      new StringBuilder(", SUM(SHORTDURATION) OVER () GRANDTOTALSHORTDURATION ");
  private final StringBuilder sumOfBusyCount =
      new StringBuilder(", SUM(BUSYCOUNT) OVER () GRANDTOTALBUSYCOUNT ");
  private final StringBuilder sumOfFaultCount =
      new StringBuilder(", SUM(FAULTCOUNT) OVER () GRANDTOTALFAULTCOUNT ");
  private final StringBuilder queryStartSums =
      new StringBuilder(
          " FROM (SELECT DISTINCT DEPARTMENTID,DEPARTMENTNAME,DEPARTMENTCODE, ' + @groupedSums +"
              + " N' ");

  /**
   * Per-department totals of each metric across all pivot rows of that department.
   * groupedSumOfColumns drops the one for the custom column's metric.
   */
  private final StringBuilder sumOfCostPartition =
      new StringBuilder(", SUM(COST) OVER (PARTITION BY DEPARTMENTID) COST ");

  private final StringBuilder sumOfDurationPartition =
      new StringBuilder(", SUM(DURATION) "
          + "  OVER (PARTITION BY "
          + "DEPARTMENTID)  AS DURATION ");

  private final StringBuilder sumOfCallCountPartition =
      new StringBuilder(", SUM(CALLCOUNT) "
          + "   OVER (PARTITION BY DEPARTMENTID)  AS "
          + "CALLCOUNT ");

  private final StringBuilder sumOfLegCountPartition =
      new StringBuilder(", SUM(LEGCOUNT) "
          + "   OVER (PARTITION BY DEPARTMENTID)  AS "
          + "LEGCOUNT ");

  private final StringBuilder sumOfAnsweredCountPartition =
      new StringBuilder(", SUM(ANSWEREDCOUNT) "
          + "   OVER (PARTITION BY DEPARTMENTID)  AS "
          + "ANSWEREDCOUNT ");

  private final StringBuilder sumOfMissedCountPartition =
      new StringBuilder(", SUM(MISSEDCOUNT) "
          + "   OVER (PARTITION BY DEPARTMENTID)  "
          + "AS MISSEDCOUNT  ");
  private final StringBuilder sumOfUserMissedCountPartition =
      new StringBuilder(", SUM(USERMISSED) "
          + "   OVER (PARTITION BY DEPARTMENTID)  "
          + "AS USERMISSED");
  private final StringBuilder sumOfShortDurationPartition =
      new StringBuilder(", SUM(SHORTDURATION) "
          + "   OVER (PARTITION BY DEPARTMENTID)  "
          + "AS SHORTDURATION ");
  private final StringBuilder sumOfBusyCountPartition =
      new StringBuilder(", SUM(BUSYCOUNT) "
          + "   OVER (PARTITION BY DEPARTMENTID)  "
          + "AS BUSYCOUNT ");
  private final StringBuilder sumOfFaultCountPartition =
      new StringBuilder(", SUM(FAULTCOUNT) "
          + "   OVER (PARTITION BY DEPARTMENTID)  "
          + "AS FAULTCOUNT  ");
  /**
   * Innermost grouped level, closed by queryEnd, which sums each metric per department and bucket.
   * The bucket column is appended right after this text. PIVOT groups implicitly by every column
   * it does not pivot, and PIVOTROWKEY gives each grouped row its own value. Two buckets of one
   * department with equal metrics therefore stay two rows, and the later per-department sums count
   * both.
   */
  private final StringBuilder queryStart =
      new StringBuilder(
          " FROM( SELECT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, "
              + "SUM(CALLCOUNT)  AS CALLCOUNT, SUM(DURATION) AS DURATION, SUM(COST) AS COST, "
              + "SUM(LEGCOUNT)  AS LEGCOUNT, SUM(SHORTDURATION)  "
              + "   AS SHORTDURATION, SUM(MISSEDCOUNT)   "
              + "   AS MISSEDCOUNT, SUM(ANSWEREDCOUNT)   "
              + "  AS ANSWEREDCOUNT, SUM(FAULTCOUNT) "
              + "   AS FAULTCOUNT, SUM(BUSYCOUNT)  "
              + "   AS BUSYCOUNT, SUM(USERMISSED)   "
              + "   AS USERMISSED, ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ");
  /**
   * One row per outgoing call leg. LEGCOUNT is 1, so sums count legs, and CALLCOUNT takes
   * DEPARTMENT1ST unless :hidecallcount is 1. ANSWERCODE 10 goes to ANSWEREDCOUNT and any other
   * value to MISSEDCOUNT. Codes of 30 or more go to SHORTDURATION, and CAUSECODE 17 goes to
   * BUSYCOUNT. USERMISSED needs a code from 20 to 29, no fault and a cause code other than 17. The
   * IS NULL test is needed because NOT IN yields unknown, not true, for a NULL cause. The LEFT
   * JOIN keeps legs without a department, with NULL department columns.
   */
  private final StringBuilder outgoingQuery =
      new StringBuilder(
          "  " + "dp.DEPARTMENTNAME AS DEPARTMENTNAME,"
                  + "dp.DEPARTMENTCODE AS DEPARTMENTCODE, "
                  + "1            AS LEGCOUNT, "
                  + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE oc.DEPARTMENT1ST  END"
                  + " AS CALLCOUNT, "
                  + " CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END  "
                  + "AS SHORTDURATION, CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END    "
                  + " AS MISSEDCOUNT, CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END    "
                  + "AS ANSWEREDCOUNT, CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END  "
                  + " AS FAULTCOUNT, CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0"
                  + " END   AS BUSYCOUNT, CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND"
                  + " oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (17) OR "
                  + "CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  "
                  + " AS USERMISSED, DURATION     "
                  + "AS DURATION, COST         "
                  + "AS COST, dp.DEPARTMENTID AS DEPARTMENTID "
                  + "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN department dp ON oc.DEPARTMENTID"
                  + " = dp.DEPARTMENTID");
  /**
   * Same per-leg metrics as outgoingQuery, taken from Incomingcalls and joined on its own
   * DEPARTMENTID.
   */
  private final StringBuilder incomingQuery =
      new StringBuilder(
          " dp.DEPARTMENTNAME AS DEPARTMENTNAME,"
              + "dp.DEPARTMENTCODE AS DEPARTMENTCODE, "
              + "1            AS LEGCOUNT, "
              + "CASE WHEN 1 = :hidecallcount THEN 0 "
              + "ELSE  ic.DEPARTMENT1ST  END"
              + " AS CALLCOUNT, "
              + " CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END  "
              + "AS SHORTDURATION, CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END    "
              + " AS MISSEDCOUNT, CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END    "
              + "AS ANSWEREDCOUNT, CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END  "
              + " AS FAULTCOUNT, CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0"
              + " END   AS BUSYCOUNT, CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND"
              + " ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (17) OR "
              + "CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  "
              + " AS USERMISSED, DURATION     "
              + "AS DURATION, COST         "
              + "AS COST, dp.DEPARTMENTID AS DEPARTMENTID "
              + "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN department dp ON ic.DEPARTMENTID"
              + " = dp.DEPARTMENTID");
  /**
   * Internal leg credited to the department that started it, through STARTERDEPTID. CALLCOUNT is
   * fixed at 0, so internal legs add to LEGCOUNT and to the outcome counts but never to CALLCOUNT.
   */
  private final StringBuilder starterInternalQuery =
      new StringBuilder(
          "  "
                  + "dp.DEPARTMENTNAME AS DEPARTMENTNAME,"
                  + "dp.DEPARTMENTCODE AS DEPARTMENTCODE, "
                  + "1            AS LEGCOUNT, "
                  + "0          AS CALLCOUNT, "
                  + " CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END"
                  + "  AS SHORTDURATION, CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END    "
                  + " AS MISSEDCOUNT, CASE WHEN ints.ANSWERCODE = 10 "
                  + "THEN 1 ELSE 0 END    "
                  + "AS ANSWEREDCOUNT, CASE WHEN ints.ISFAULT = 1 "
                  + "THEN 1 ELSE 0 END"
                  + "   AS FAULTCOUNT, CASE WHEN CAST(ints.CAUSECODE AS"
                  + " BIGINT) IN (17) THEN 1 ELSE 0"
                  + " END   AS BUSYCOUNT, CASE "
                  + "WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND"
                  + " ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT)"
                  + " NOT IN (17) OR "
                  + "CAST(ints.CAUSECODE AS BIGINT) IS NULL)) "
                  +
                  "THEN 1 ELSE 0 END   "
                  + "AS USERMISSED, DURATION     "
                  + "AS DURATION, COST         "
                  + "AS COST, "
                  + "dp.DEPARTMENTID AS DEPARTMENTID FROM Internalcalls ints WITH (NOLOCK) "
                  +
                  "LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");

  /**
   * The same internal legs credited to the ending department through ENDDEPTID. When both internal
   * arms run, one internal call adds a leg to each side.
   */
  private final StringBuilder endInternalQuery =
      new StringBuilder(
          "  dp.DEPARTMENTNAME AS DEPARTMENTNAME,"
              + "dp.DEPARTMENTCODE AS DEPARTMENTCODE, "
              + "1            AS LEGCOUNT, "
              + "0           AS CALLCOUNT, "
              + " CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END  "
              + "AS SHORTDURATION, CASE WHEN inte.ANSWERCODE != 10"
              + " THEN 1 ELSE 0 END    "
              + " AS MISSEDCOUNT, CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END    "
              + "AS ANSWEREDCOUNT, CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END"
              + "   AS FAULTCOUNT, CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN"
              + " (17) THEN 1 ELSE 0"
              + " END   AS BUSYCOUNT, CASE WHEN (inte.ANSWERCODE >= 20 AND "
              + "inte.ANSWERCODE < 30 AND"
              + " inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT"
              + " IN (17) OR CAST(inte.CAUSECODE AS BIGINT) "
              + "IS NULL)) THEN 1 ELSE 0 END  "
              + " AS USERMISSED, DURATION     "
              + "AS DURATION, COST         "
              + "AS COST, dp.DEPARTMENTID AS DEPARTMENTID "
              + "FROM Internalcalls inte WITH (NOLOCK) "
              + "LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");
  /**
   * Closes the union as derived table cp and groups it by department. The caller appends the
   * bucket column to finish the GROUP BY.
   */
  private final StringBuilder queryEnd =
      new StringBuilder(") cp GROUP BY DEPARTMENTNAME, DEPARTMENTID,DEPARTMENTCODE ");
  /**
   * Names the grouped level com, which is the input of the PIVOT that follows.
   */
  private final StringBuilder queryEnd2 = new StringBuilder(" ) com ");
  private final StringBuilder selectCallMonth =
      new StringBuilder(" CONVERT(NVARCHAR, DATEPART(MONTH, STARTDATETIME))  AS " + "CallMonth, ");

  /**
   * Bucket key for day detail. It uses the same DATEFIRST-independent formula as the weekday
   * column lists, so its values match the PIVOT IN list.
   */
  private final StringBuilder selectCallDay =
      new StringBuilder(
          " ((DATEPART(WEEKDAY, STARTDATETIME) + @@DATEFIRST"
              + " - 2) % 7 + 1) AS CallDayOfWeek, ");

  /**
   * PIVOT opener. The caller appends the metric column from
   * CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP and then one of the closers below.
   */
  private final StringBuilder pivot = new StringBuilder(" PIVOT ( SUM( ");
  private final StringBuilder closePivotMonthsAgo =
      new StringBuilder(
          " ) FOR CallMonth IN (' + @Columns + ') ) PVT ");
  private final StringBuilder closePivotDays =
      new StringBuilder(
          " ) FOR CallDayOfWeek IN (' + @Columns + ') ) PVT ");
  private final StringBuilder closePivotHours =
      new StringBuilder(
          " ) FOR CallHourOfDay IN (' + @Columns + ') ) PVT ");

  private final StringBuilder groupByAll =
      new StringBuilder(
          " GROUP BY DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, DURATION,"
              + "COST,CALLCOUNT,LEGCOUNT,ANSWEREDCOUNT,"
              + "SHORTDURATION,MISSEDCOUNT,FAULTCOUNT,BUSYCOUNT,USERMISSED, PIVOTROWKEY, ' + @Columns"
              + " + ' ) C ");
  private final StringBuilder exec =
      new StringBuilder(" exec sp_executesql @DynamicPivotQuery ");

  /**
   * Fills the request's raw and display bucket lists, which getCallList and setOrderAndSort rely
   * on. Nothing happens unless a custom date column is set and listed in
   * ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS. Each detail level builds two batches that each end by
   * selecting one aggregated string, which is split on commas and stripped. The raw list holds the
   * keys used as pivot column names. The display list holds labels in the same order, so the Nth
   * label names the Nth key.
   */
  @Override
  public void resolveDColumns(CallListReportNuxtRequest request)
      throws UnprocessableEntityException {

    String customColumn = request.getCustomDateColumn();

    if (StringUtils.hasLength(customColumn)
        && CallListUtil.ORG_CALL_DETAIL_VALUE_FILTER_COLUMNS.contains(customColumn)) {

      CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();

      List<Breakdown> breakdownList = request.getBreakdownList();

      String dates;

      String detail = request.getDetail();

      StringBuilder query;
      StringBuilder displayQuery;
      // An unknown detail level throws UnprocessableEntityException. Switching on a null detail
      // throws NullPointerException before any case is tried.
      switch (detail) {
        case "hours" -> {
          query =
              new StringBuilder(
                  "DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS ("
                      + "SELECT DISTINCT CASE ");

          // Mutable holder for the previous block's upper bound, because the lambda cannot assign
          // a captured local. Each block starts where the last one ended.
          AtomicInteger previousMax = new AtomicInteger(0);

          breakdownList.forEach(
              breakdown -> {
                // Blocks compare time of day, inclusive at both ends. Maxima 8, 17, 24 give
                // 00:00:00–08:00:00, 08:00:00–17:00:00 and 17:00:00–23:59:59, with 24 mapped to
                // 23:59:59 because a TIME value cannot hold 24:00. A time on a boundary, such as
                // 08:00:00, falls into the earlier block, since CASE takes the first matching
                // WHEN.
                String min = String.format("%02d:00:00", previousMax.get());
                String max =
                    Objects.equals(breakdown.getMax(), "24")
                        ? "23:59:59" // Last hour of the day
                        : String.format(
                            "%02d:00:00", Integer.parseInt(breakdown.getMax()));

                // The block's index, with its quotes doubled for the literal, becomes the raw key
                // for that block.
                query
                    .append(" WHEN CAST(Date AS TIME) BETWEEN '")
                    .append(min)
                    .append("' AND '")
                    .append(max)
                    .append("'")
                    .append(" THEN '")
                    .append(escapeSqlLiteral(breakdown.getIndex()))
                    .append("' ");

                // Stores the numeric max as the next block's start. A max that is not an integer
                // string throws NumberFormatException here or in the format call above.
                previousMax.set(Integer.parseInt(breakdown.getMax()));
              });

          // Rows matching no block become 'Other'. Keys are aggregated in the text order of the
          // index, so indexes 1, 2 and 10 come out as 1, 10, 2. The display query sorts by the
          // same index text, which keeps both lists aligned.
          query
              .append("ELSE 'Other' END AS TimeBlock ")
              .append("FROM Dim_Date_Hour ")
              .append(filter.getDimDateClause(request))
              .append(") ")
              .append("SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') ")
              .append("WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks; ")
              .append("SELECT @rawColumns");

          AtomicInteger previousMaxForDisplay = new AtomicInteger(0);
          // A second CASE over the same blocks computes each label's index, so the labels can be
          // sorted by index rather than by title.
          StringBuilder displayOrder = new StringBuilder(", CASE ");

          displayQuery =
              new StringBuilder(
                  "DECLARE @displayColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT "
                      + "CASE ");
          breakdownList.forEach(
              breakdown -> {
                // Unlike the raw query, these blocks compare whole hours, and the next block
                // starts at max + 1. Maxima 8, 17, 24 give hours 0–8, 9–17 and 18–24.
                int min = previousMaxForDisplay.get();
                int max = Integer.parseInt(breakdown.getMax());
                displayQuery.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min)
                    .append(" AND ").append(max).append(" THEN '")
                    .append(escapeSqlLiteral(breakdown.getTitle())).append("' ");
                displayOrder.append("WHEN DATEPART(HOUR, Date) BETWEEN ").append(min)
                    .append(" AND ").append(max).append(" THEN '")
                    .append(escapeSqlLiteral(breakdown.getIndex())).append("' ");
                previousMaxForDisplay.set(max + 1);
              });

          // Titles are aggregated in BlockIndex order, the same text order the raw keys use, so
          // the Nth label belongs to the Nth key.
          displayQuery.append("ELSE 'Other' END AS TimeBlock ")
              .append(displayOrder).append("ELSE 'Other' END AS BlockIndex ")
              .append("FROM Dim_Date_Hour ").append(filter.getDimDateClause(request))
              .append(") ").append("SELECT @displayColumns = STRING_AGG(TimeBlock, ', ') ")
              .append("WITHIN GROUP (ORDER BY BlockIndex) FROM DistinctBlocks; ")
              .append("SELECT @displayColumns");
        }
        // Raw keys are weekday numbers 1 to 7 from Monday, ordered numerically. Only weekdays
        // present in the filtered Dim_Date rows appear.
        case "days" -> {
          query =
              new StringBuilder("DECLARE @rawColumns NVARCHAR(MAX); ")
                  .append("WITH UniqueWeekdays AS (")
                  .append("SELECT DISTINCT ((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1) ")
                  .append("AS WeekdayNumber ").append("FROM Dim_Date ").append(filter
                      .getDimDateClause(request)).append(") ")
                  .append(
                      "SELECT @rawColumns = STRING_AGG(CAST"
                          + "(WeekdayNumber AS NVARCHAR(MAX)), ', ') ")
                  .append(
                      "WITHIN GROUP (ORDER BY WeekdayNumber) ")
                  .append("FROM UniqueWeekdays; ")
                  .append("SELECT @rawColumns");

          // Labels come from DATENAME, which follows the session language. They are ordered by the
          // same weekday number, so they pair with the raw keys.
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
        }
        // Month keys come from declareRawColumnsMonthsAgo2 and labels from declareDisplayColumns.
        // Both order by each month's first date, so a range spanning a year end keeps calendar
        // order in both lists.
        case "months" -> {
          query =
              new StringBuilder(declareRawColumnsMonthsAgo2.toString())
                  .append(filter.getDimDateClause(request))
                  .append(") AS UniqueMonths; SELECT @rawColumns");

          displayQuery =
              new StringBuilder(declareDisplayColumns)
                  .append(filter.getDimDateClause(request))
                  .append(") AS UniqueMonths; SELECT @displayColumns ");
        }
        default -> throw new UnprocessableEntityException("Invalid detail level: " + detail);
      }

      getLogger().debug("QUERY:: " + query);
      try {
        // The batch's final SELECT returns the aggregated string as one column. A result with no
        // row at all raises EmptyResultDataAccessException, which is reported as an invalid date.
        dates =
            jdbcTemplate.queryForObject(
                query.toString(), new MapSqlParameterSource(), String.class);
      } catch (EmptyResultDataAccessException e) {
        throw new UnprocessableEntityException("Invalid Date");
      }
      // Splits on commas and strips, so '11, 12, 1' becomes [11, 12, 1]. getCallList later uses
      // these strings as result-set column names.
      request.setCustomRawDateColumnList(Arrays.stream(dates.split(",")).map(String::strip).toList());

      getLogger().debug("QUERY:: " + displayQuery);
      try {
        dates =
            jdbcTemplate.queryForObject(
                displayQuery.toString(), new MapSqlParameterSource(), String.class);
      } catch (EmptyResultDataAccessException e) {
        throw new UnprocessableEntityException("Invalid Date");
      }
      // Stored separately from the raw keys. getCallList reads only the raw list.
      request.setCustomDisplayDateColumnList(
          Arrays.stream(dates.split(",")).map(String::strip).toList());
    }
  }

  /**
   * Runs the batch from reportDirectionQueryDelegator and maps each department row to an entity.
   * For every raw key it reads the pivoted column of that name and the grand-total column named
   * SUM plus the key. Both are formatted by the custom column: cost as a fixed-decimal string,
   * duration through setDurationOfReports, anything else as an int. A NULL value stays null
   * instead of becoming 0.
   */
  @Override
  public List<DetailedDepartmentCallNuxtEntity> getCallList(CallListReportNuxtRequest reportInput) {

    StringBuilder query = reportDirectionQueryDelegator(reportInput);

    return jdbcTemplate.query(
        query.toString(),
        (resultSet, rowNum) -> {
          // Department columns can be NULL because every call arm LEFT JOINs department.
          String name =
              resultSet.getObject("DEPARTMENTNAME") == null
                  ? null
                  : resultSet.getString("DEPARTMENTNAME");
          // getLong would turn a NULL department id into 0, so getObject is checked first to keep
          // null for legs without a department.
          Long value =
              resultSet.getObject("DEPARTMENTID") == null
                  ? null
                  : resultSet.getLong("DEPARTMENTID");

          // LinkedHashMap keeps the raw key order, and the grand-total list is filled in that same
          // order. Entry N of the list therefore matches the Nth map entry.
          Map<String, Object> datePivotValues = new LinkedHashMap<>();
          List<Object> grandTotalDatePivotEntities = new ArrayList<>();

          for (String date : reportInput.getCustomRawDateColumnList()) {
            Object v;

            // Cost values are read as double and passed to formatFloatingPoint with the request's
            // number of digits after the point.
            if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
              v = resultSet.getObject(date) != null
                      ? Formatter.formatFloatingPoint(String.valueOf(
                         resultSet.getDouble(date)), reportInput.getDigitsAfterFloatPoint()) :
                  resultSet.getObject(date);
            } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
              // Duration values are read as long and converted by setDurationOfReports, using the
              // request's duration type and digits.
              v =
                  resultSet.getObject(date) != null
                      ? DateTimeUtility.setDurationOfReports(
                          resultSet.getLong(date),
                          reportInput.getDurationType(),
                          reportInput.getDigitsAfterFloatPoint())
                      : resultSet.getObject(date);
            } else {
              // Every other metric is a count and is read as int.
              v =
                  resultSet.getObject(date) != null
                      ? resultSet.getInt(date) :resultSet.getObject(date);
            }
            datePivotValues.put(date, v);

            // The grand total for the same key sits in the column SUM plus the key, for example
            // SUM3 for key 3, as built by declareSums.
            if ("cost".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
              v = resultSet.getObject("SUM" + date) != null ? Formatter.formatFloatingPoint(String.valueOf(
                  resultSet.getDouble("SUM" + date)), reportInput.getDigitsAfterFloatPoint()) :
                  resultSet.getObject("SUM" + date);
            } else if ("duration".equalsIgnoreCase(reportInput.getCustomDateColumn())) {
              v =
                  resultSet.getObject("SUM" + date) != null
                      ? DateTimeUtility.setDurationOfReports(
                          resultSet.getLong("SUM" + date),
                          reportInput.getDurationType(),
                          reportInput.getDigitsAfterFloatPoint())
                      : resultSet.getObject("SUM" + date);
            } else {
              v =
                  resultSet.getObject("SUM" + date) != null
                      ? resultSet.getInt("SUM" + date)
                      : resultSet.getObject("SUM" + date);
            }
            grandTotalDatePivotEntities.add(v);
          }

          // Each scalar metric equal to the custom date column is set to null without being read,
          // because sumOfColumns and groupedSumOfColumns leave that metric's column and grand
          // total out of the result set. unansweredCallCount maps to the USERMISSED columns. The
          // grand-total call count is 0 whenever internal calls are shown. RCOUNT comes from
          // COUNT(*) OVER (), which is evaluated before OFFSET and FETCH, so it counts every row
          // passing the filter rather than one page.
          return DetailedDepartmentCallNuxtEntity.builder()
              .organization(
                  ActionableData.builder()
                      .text(name)
                      .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                      .build())
              .organizationId(value)
              .organizationCode(
                  resultSet.getObject("DEPARTMENTCODE") == null
                      ? ""
                      : resultSet.getString("DEPARTMENTCODE"))
              .callCount(
                  (reportInput.getCustomDateColumn().equals("callCount"))
                      ? null
                      : resultSet.getLong("CALLCOUNT"))
              .duration(
                  (reportInput.getCustomDateColumn().equals("duration"))
                      ? null
                      : DateTimeUtility.setDurationOfReports(
                          resultSet.getLong("DURATION"), reportInput.getDurationType(),
                          reportInput.getDigitsAfterFloatPoint()))
              .cost(
                  (reportInput.getCustomDateColumn().equals("cost"))
                      ? null
                      : Formatter.formatFloatingPoint(String.valueOf(
                      resultSet.getDouble("COST")), reportInput.getDigitsAfterFloatPoint()))
              .legCount(
                  reportInput.getCustomDateColumn().equals("legCount")
                      ? null
                      : resultSet.getLong("LEGCOUNT"))
              .missedCount(
                  (reportInput.getCustomDateColumn().equals("missedCallCount"))
                      ? null
                      : resultSet.getInt("MISSEDCOUNT"))
              .answeredCallCount(
                  (reportInput.getCustomDateColumn().equals("answeredCallCount"))
                      ? null
                      : resultSet.getInt("ANSWEREDCOUNT"))
              .unansweredCallCount(
                  (reportInput.getCustomDateColumn().equals("unansweredCallCount"))
                      ? null
                      : resultSet.getInt("USERMISSED"))
              .shortDurationCallCount(
                  (reportInput.getCustomDateColumn().equals("shortDurationCallCount"))
                      ? null
                      : resultSet.getInt("SHORTDURATION"))
              .faultCount(
                  (reportInput.getCustomDateColumn().equals("faultCount"))
                      ? null
                      : resultSet.getInt("FAULTCOUNT"))
              .busyCount(
                  (reportInput.getCustomDateColumn().equals("busyCount"))
                      ? null
                      : resultSet.getInt("BUSYCOUNT"))
              .datePivot(datePivotValues)
              .grandTotalDatePivot(grandTotalDatePivotEntities)
              .grandTotalLegCount(
                  reportInput.getCustomDateColumn().equals("legCount")
                      ? null
                      : resultSet.getLong("GRANDTOTALLEGCOUNT"))
              .grandTotalCallCount(
                  (reportInput.getCustomDateColumn().equals("callCount"))
                      ? null
                      : (reportInput.isShowInternalCalls()
                      ? 0L
                      : resultSet.getLong("GRANDTOTALCALLCOUNT")))
              .grandTotalDuration(
                  (reportInput.getCustomDateColumn().equals("duration"))
                      ? null
                      : resultSet.getLong("GRANDTOTALDURATION"))
              .grandTotalCost(
                  (reportInput.getCustomDateColumn().equals("cost"))
                      ? null
                      : Formatter.formatFloatingPoint(String.valueOf(
                      resultSet.getDouble("GRANDTOTALCOST")), reportInput.getDigitsAfterFloatPoint()))
              .grandTotalAnsweredCount(
                  (reportInput.getCustomDateColumn().equals("answeredCallCount"))
                      ? null
                      : resultSet.getInt("GRANDTOTALANSWEREDCOUNT"))
              .grandTotalMissedCount(
                  (reportInput.getCustomDateColumn().equals("missedCallCount"))
                      ? null
                      : resultSet.getInt("GRANDTOTALMISSEDCOUNT"))
              .grandTotalUnansweredCount(
                  (reportInput.getCustomDateColumn().equals("unansweredCallCount"))
                      ? null
                      : resultSet.getInt("GRANDTOTALUSERMISSED"))
              .grandTotalShortDuration(
                  (reportInput.getCustomDateColumn().equals("shortDurationCallCount"))
                      ? null
                      : resultSet.getInt("GRANDTOTALSHORTDURATION"))
              .grandTotalBusyCount(
                  (reportInput.getCustomDateColumn().equals("busyCount"))
                      ? null
                      : resultSet.getInt("GRANDTOTALBUSYCOUNT"))
              .grandTotalFaultCount(
                  (reportInput.getCustomDateColumn().equals("faultCount"))
                      ? null
                      : resultSet.getInt("GRANDTOTALFAULTCOUNT"))
              .rCount(resultSet.getLong("RCOUNT"))
              .build();
        });
  }

  private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
    CallListFilterSelectorNuxt filter = new CallListFilterSelectorNuxt();
    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    // Rows per page for FETCH NEXT, derived by ReportHelper from perPage and top.
    long count = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
    // Internal call arms are added only when internal calls are shown and ReportHelper allows them
    // for this request.
    boolean includeInternal =
        request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
    // Becomes the literal substituted for :hidecallcount at the end. A value of 1 makes every
    // outgoing and incoming CALLCOUNT 0.
    int isHide = 0;
    if (clauses.getHideCallCount()) {

      isHide = 1;
    }

    String tempSort = request.getSort();

    // Drops a leading minus, so tempSort holds the bare key passed to setOrderAndSort. For -cost
    // it becomes cost.
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    }

    List<Breakdown> breakdownList = request.getBreakdownList();
    StringBuilder declareDynamicQuotedColumns;
    StringBuilder declareDynamicRawColumns;
    StringBuilder closePivotSegment;

    // This switch decides only the column-list declarations and the PIVOT closer. Any detail other
    // than hours or days is handled as months here, whereas resolveDColumns rejects it.
    switch (request.getDetail()) {
      case "hours" -> {
        declareDynamicQuotedColumns =
            new StringBuilder(
                "DECLARE @Columns NVARCHAR(MAX); "
                    + "WITH DistinctBlocks AS ( "
                    + "SELECT DISTINCT CASE ");
        // Uses the same time-of-day blocks as resolveDColumns, but wraps each key in QUOTENAME, so
        // @Columns holds bracketed names such as [1], [2] for the PIVOT IN list.
        AtomicInteger previousMax = new AtomicInteger(0);

        breakdownList.forEach(
            breakdown -> {
              String min = String.format("%02d:00:00", previousMax.get());
              String max =
                  Objects.equals(breakdown.getMax(), "24")
                      ? "23:59:59" // Last hour of the day
                      : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

              declareDynamicQuotedColumns
                  .append(" WHEN CAST(Date AS TIME) BETWEEN '")
                  .append(min)
                  .append("' AND '")
                  .append(max)
                  .append("' THEN QUOTENAME('")
                  .append(escapeSqlLiteral(breakdown.getIndex()))
                  .append("') ");

              previousMax.set(Integer.parseInt(breakdown.getMax()));
            });

        // The ordering here only decides the column order of SELECT *. getCallList reads columns
        // by name.
        declareDynamicQuotedColumns
            .append("ELSE QUOTENAME('Other') END AS TimeBlock ")
            .append("FROM Dim_Date_Hour ")
            .append(filter.getDimDateClause(request))
            .append(") ")
            .append("SELECT @Columns = STRING_AGG(TimeBlock, ', ') ")
            .append("WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");

        // @rawColumns here uses whole-hour blocks, with the next block starting at max + 1, like
        // the display query in resolveDColumns. It only feeds the sum builders, whose column names
        // must match the keys in @Columns.
        declareDynamicRawColumns =
            new StringBuilder(
                "DECLARE @rawColumns NVARCHAR(MAX); WITH DistinctBlocks AS (SELECT DISTINCT CASE ");
        AtomicInteger previousMaxi = new AtomicInteger(0);
        breakdownList.forEach(
            breakdown -> {
              int min = previousMaxi.get();
              int max = Integer.parseInt(breakdown.getMax());
              declareDynamicRawColumns.append("WHEN DATEPART(HOUR, Date) BETWEEN ")
                  .append(min).append(" AND ").append(max).append(" THEN '")
                  .append(escapeSqlLiteral(breakdown.getIndex())).append("' ");
              previousMaxi.set(max + 1);
            });

        declareDynamicRawColumns.append("ELSE 'Other' END AS TimeBlock FROM Dim_Date_Hour\n")
            .append(filter.getDimDateClause(request))
            .append(") SELECT @rawColumns = STRING_AGG(TimeBlock, ', ') "
                + "WITHIN GROUP (ORDER BY TimeBlock) FROM DistinctBlocks ");

        // The hours closer pivots on CallHourOfDay, the CASE column each call arm computes below.
        closePivotSegment = closePivotHours;
      }
      // Weekday numbers are bracketed for @Columns and left plain for @rawColumns, both ordered
      // numerically. CAST to NVARCHAR without a length defaults to 30 characters, which holds one
      // digit easily.
      case "days" -> {
        declareDynamicQuotedColumns =
            new StringBuilder(declareQuotedColumnsDaysAgo)
                .append(filter.getDimDateClause(request))
                .append(
                    ") SELECT @Columns = STRING_AGG(QUOTENAME(CAST(WeekdayNumber AS NVARCHAR)), "
                        + "', ') WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");

        declareDynamicRawColumns =
            new StringBuilder(declareRawColumnsDaysAgo)
                .append(filter.getDimDateClause(request))
                .append(
                    ") SELECT @rawColumns = STRING_AGG(CAST(WeekdayNumber AS NVARCHAR), ', ')"
                        + " WITHIN GROUP (ORDER BY WeekdayNumber) FROM UniqueWeekdays ");

        closePivotSegment = closePivotDays;
      }
      // Months for any other detail: bracketed numbers in @Columns and plain ones in @rawColumns,
      // both from the filtered Dim_Date rows.
      default -> {
        declareDynamicQuotedColumns =
            new StringBuilder(declareQuotedColumnsMonthsAgo)
                .append(filter.getDimDateClause(request))
                .append(") AS UniqueMonths;");
        declareDynamicRawColumns =
            new StringBuilder(declareRawColumnsMonthsAgo)
                .append(filter.getDimDateClause(request))
                .append(" ) AS UniqueMonths; ");

        closePivotSegment = closePivotMonthsAgo;
      }
    }

    // The order matters. @rawColumns must be set before declareSums and declareGroupedSums read
    // it, and sumOfColumns has to follow declareDynamicPivotQuery because it continues that
    // literal's SELECT list.
    query
        .append(declareDynamicQuotedColumns)
        .append(declareDynamicRawColumns)
        .append(declareSums)
        .append(declareGroupedSums)
        .append(declareDynamicPivotQuery)
        .append(sumOfColumns(request));

    // Adds derived table C's select list, then opens the grouped level whose bucket column is
    // appended next.
    query.append(queryStartSums).append(groupedSumOfColumns(request)).append(queryStart);

    switch (request.getDetail()) {
      case "hours" -> query.append(" ,CallHourOfDay ");
      case "days" -> query.append(",CallDayOfWeek ");
      default -> query.append(",CallMonth ");
    }
    // Opens the union of call arms. Each arm starts with select and its own bucket column, so all
    // arms share one column layout for UNION ALL.
    query.append(" FROM ( ");

    // Direction 0 unions the outgoing and incoming arms plus, when internal calls are included,
    // both internal sides. Direction 1 uses the outgoing arm plus the starting internal side.
    // Direction 2 uses the incoming arm plus the ending internal side.
    switch (request.getDirection()) {
      case 0 -> {
        query.append(select);
        switch (request.getDetail()) {
          case "hours" -> {
            AtomicInteger previousMax = new AtomicInteger(0);
            // Alias so the lambda captures an effectively final variable. query itself is
            // reassigned later in this method, so the lambda cannot use it directly.
            StringBuilder finalQuery = query;
            finalQuery
                .append(" CASE ");
            breakdownList.forEach(
                breakdown -> {
                  String min = String.format("%02d:00:00", previousMax.get());
                  String max =
                      Objects.equals(breakdown.getMax(), "24")
                          ? "23:59:59" // Last hour of the day
                          : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                  // Quotes are doubled because this CASE sits inside the dynamic literal, and the
                  // index is escaped twice. A single quote in it becomes four here, two in the
                  // executed text and one in the value. The bucket value then equals the index
                  // that @Columns brackets.
                  finalQuery
                      .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                      .append(min)
                      .append("'' AND ''")
                      .append(max)
                      .append("''")
                      .append(" THEN ''")
                      .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                      .append("'' ");

                  previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

            // Call times outside every block land in 'Other', matching the ELSE branch of the
            // column lists.
            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
          }
          case "days" -> {
            query.append(selectCallDay);
          }
          default -> {
            query.append(selectCallMonth);
          }
        }
        // The where clause is built as plain SQL, so its quotes are doubled to survive inside the
        // dynamic literal.
        query
            .append(outgoingQuery)
            .append(clauses.getOutgoing().toString().replace("'", "''"));

        // The incoming arm is built the same way as the outgoing arm, with the same bucket column.
        query.append(union).append(select);
        switch (request.getDetail()) {
          case "hours" -> {
            AtomicInteger previousMax = new AtomicInteger(0);
            StringBuilder finalQuery = query;
            finalQuery
                .append(" CASE ");
            breakdownList.forEach(
                breakdown -> {
                  String min = String.format("%02d:00:00", previousMax.get());
                  String max =
                      Objects.equals(breakdown.getMax(), "24")
                          ? "23:59:59" // Last hour of the day
                          : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                  finalQuery
                      .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                      .append(min)
                      .append("'' AND ''")
                      .append(max)
                      .append("''")
                      .append(" THEN ''")
                      .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                      .append("'' ");

                  previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
          }
          case "days" -> {
            query.append(selectCallDay);
          }
          default -> {
            query.append(selectCallMonth);
          }
        }
        query
            .append(incomingQuery)
            .append(clauses.getIncoming().toString().replace("'", "''"));

        // Both internal arms follow only when includeInternal is true. The starting and ending
        // sides each add their own legs.
        if (includeInternal) {
          query.append(union).append(select);
          switch (request.getDetail()) {
            case "hours" -> {
              AtomicInteger previousMax = new AtomicInteger(0);
              StringBuilder finalQuery = query;
              finalQuery
                  .append(" CASE ");
              breakdownList.forEach(
                  breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max =
                        Objects.equals(breakdown.getMax(), "24")
                            ? "23:59:59" // Last hour of the day
                            : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    finalQuery
                        .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                        .append(min)
                        .append("'' AND ''")
                        .append(max)
                        .append("''")
                        .append(" THEN ''")
                        .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                        .append("'' ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                  });

              query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
            }
            case "days" -> {
              query.append(selectCallDay);
            }
            default -> {
              query.append(selectCallMonth);
            }
          }
          query
              .append(starterInternalQuery)
              .append(clauses.getInternalStarter().toString().replace("'", "''"));
          query.append(union).append(select);
          switch (request.getDetail()) {
            case "hours" -> {
              AtomicInteger previousMax = new AtomicInteger(0);
              StringBuilder finalQuery = query;
              finalQuery
                  .append(" CASE ");
              breakdownList.forEach(
                  breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max =
                        Objects.equals(breakdown.getMax(), "24")
                            ? "23:59:59" // Last hour of the day
                            : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    finalQuery
                        .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                        .append(min)
                        .append("'' AND ''")
                        .append(max)
                        .append("''")
                        .append(" THEN ''")
                        .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                        .append("'' ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                  });

              query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
            }
            case "days" -> {
              query.append(selectCallDay);
            }
            default -> {
              query.append(selectCallMonth);
            }
          }
          query
              .append(endInternalQuery)
              .append(clauses.getInternalEnd().toString().replace("'", "''"));
        }

        query.append(queryEnd);

        // The bucket column must appear both in the grouped select list and in this GROUP BY, or
        // SQL Server rejects the select list.
        switch (request.getDetail()) {
          case "hours" -> query.append(" ,CallHourOfDay ");
          case "days" -> query.append(",CallDayOfWeek ");
          default -> query.append(",CallMonth ");
        }
        // Pivots the metric that the map gives for the custom column over the bucket column. A
        // custom column missing from the map makes append write the text null.
        query
            .append(queryEnd2)
            .append(pivot)
            .append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
            .append(closePivotSegment);

        // The value filter, sort key and paging all apply to derived table C. The appended quote
        // closes @DynamicPivotQuery just before exec.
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
      }
      // Outgoing direction: the outgoing arm, then the internal starter arm when internal calls
      // are included.
      case 1 -> {
        query.append(select);

        switch (request.getDetail()) {
          case "hours" -> {
            AtomicInteger previousMax = new AtomicInteger(0);
            StringBuilder finalQuery = query;
            finalQuery
                .append(" CASE ");
            breakdownList.forEach(
                breakdown -> {
                  String min = String.format("%02d:00:00", previousMax.get());
                  String max =
                      Objects.equals(breakdown.getMax(), "24")
                          ? "23:59:59" // Last hour of the day
                          : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                  finalQuery
                      .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                      .append(min)
                      .append("'' AND ''")
                      .append(max)
                      .append("''")
                      .append(" THEN ''")
                      .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                      .append("'' ");

                  previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
          }
          case "days" -> {
            query.append(selectCallDay);
          }
          default -> {
            query.append(selectCallMonth);
          }
        }
        query
            .append(outgoingQuery)
            .append(clauses.getOutgoing().toString().replace("'", "''"));
        if (includeInternal) {

          query.append(union).append(select);

          switch (request.getDetail()) {
            case "hours" -> {
              AtomicInteger previousMax = new AtomicInteger(0);
              StringBuilder finalQuery = query;
              finalQuery
                  .append(" CASE ");
              breakdownList.forEach(
                  breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max =
                        Objects.equals(breakdown.getMax(), "24")
                            ? "23:59:59" // Last hour of the day
                            : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    finalQuery
                        .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                        .append(min)
                        .append("'' AND ''")
                        .append(max)
                        .append("''")
                        .append(" THEN ''")
                        .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                        .append("'' ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                  });

              query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
            }
            case "days" -> {
              query.append(selectCallDay);
            }
            default -> {
              query.append(selectCallMonth);
            }
          }
          query
              .append(starterInternalQuery)
              .append(clauses.getInternalStarter().toString().replace("'", "''"));
        }
        query.append(queryEnd);

        switch (request.getDetail()) {
          case "hours" -> query.append(" ,CallHourOfDay ");
          case "days" -> query.append(",CallDayOfWeek ");
          default -> query.append(",CallMonth ");
        }
        query
            .append(queryEnd2)
            .append(pivot)
            .append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
            .append(closePivotSegment)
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
      }
      // Incoming direction: the incoming arm, then the internal ending arm when internal calls are
      // included.
      case 2 -> {
        query.append(select);

        switch (request.getDetail()) {
          case "hours" -> {
            AtomicInteger previousMax = new AtomicInteger(0);
            StringBuilder finalQuery = query;
            finalQuery
                .append(" CASE ");
            breakdownList.forEach(
                breakdown -> {
                  String min = String.format("%02d:00:00", previousMax.get());
                  String max =
                      Objects.equals(breakdown.getMax(), "24")
                          ? "23:59:59" // Last hour of the day
                          : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                  finalQuery
                      .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                      .append(min)
                      .append("'' AND ''")
                      .append(max)
                      .append("''")
                      .append(" THEN ''")
                      .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                      .append("'' ");

                  previousMax.set(Integer.parseInt(breakdown.getMax()));
                });

            query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
          }
          case "days" -> {
            query.append(selectCallDay);
          }
          default -> {
            query.append(selectCallMonth);
          }
        }
        query
            .append(incomingQuery)
            .append(clauses.getIncoming().toString().replace("'", "''"));
        if (includeInternal) {
          query.append(union).append(select);
          switch (request.getDetail()) {
            case "hours" -> {
              AtomicInteger previousMax = new AtomicInteger(0);
              StringBuilder finalQuery = query;
              finalQuery
                  .append(" CASE ");
              breakdownList.forEach(
                  breakdown -> {
                    String min = String.format("%02d:00:00", previousMax.get());
                    String max =
                        Objects.equals(breakdown.getMax(), "24")
                            ? "23:59:59" // Last hour of the day
                            : String.format("%02d:00:00", Integer.parseInt(breakdown.getMax()));

                    finalQuery
                        .append(" WHEN CAST(STARTDATETIME AS TIME) BETWEEN ''")
                        .append(min)
                        .append("'' AND ''")
                        .append(max)
                        .append("''")
                        .append(" THEN ''")
                        .append(escapeSqlLiteral(escapeSqlLiteral(breakdown.getIndex())))
                        .append("'' ");

                    previousMax.set(Integer.parseInt(breakdown.getMax()));
                  });

              query.append(" ELSE ''Other'' END AS CallHourOfDay, ");
            }
            case "days" -> {
              query.append(selectCallDay);
            }
            default -> {
              query.append(selectCallMonth);
            }
          }
          query
              .append(endInternalQuery)
              .append(clauses.getInternalEnd().toString().replace("'", "''"));
        }
        query.append(queryEnd);

        switch (request.getDetail()) {
          case "hours" -> query.append(" ,CallHourOfDay ");
          case "days" -> query.append(",CallDayOfWeek ");
          default -> query.append(",CallMonth ");
        }
        query
            .append(queryEnd2)
            .append(pivot)
            .append(CallListUtil.CALL_DETAIL_ORG_PIVOT_SQL_COLUMN_NAME_LIST_MAP.get(request.getCustomDateColumn()))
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
      }
      // Any other direction produces an empty batch.
      default -> query = new StringBuilder();
    }
    // The placeholder sits inside the quoted dynamic query, so it is replaced textually with 0 or
    // 1 rather than bound. Every occurrence across all arms is replaced.
    query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));

    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Builds the grand-total list for the outer SELECT, and an empty custom column yields nothing.
   * Otherwise all ten totals are joined, and the one for the custom column's metric is removed by
   * its exact fragment text. For cost, ', SUM(COST) OVER () GRANDTOTALCOST ' disappears. An
   * unrecognised custom column keeps all ten.
   */
  private String sumOfColumns(CallListReportNuxtRequest request) {

    if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";

    StringBuilder sumOfColumns = new StringBuilder();

    sumOfColumns
        .append(sumOfCost)
        .append(sumOfCallCount)
        .append(sumOfLegCount)
        .append(sumOfDuration)
        .append(sumOfAnsweredCount)
        .append(sumOfBusyCount)
        .append(sumOfUserMissedCount)
        .append(sumOfMissedCount)
        .append(sumOfFaultCount)
        .append(sumOfShortDuration);
    switch (request.getCustomDateColumn()) {
      case "callCount" -> {
        return sumOfColumns.toString().replace(sumOfCallCount, "");
      }
      case "legCount" -> {
        return sumOfColumns.toString().replace(sumOfLegCount, "");
      }
      case "duration" -> {
        return sumOfColumns.toString().replace(sumOfDuration, "");
      }
      case "answeredCallCount" -> {
        return sumOfColumns.toString().replace(sumOfAnsweredCount, "");
      }
      // The unanswered count is the USERMISSED column, so its total is the one removed.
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
   * Follows the same scheme for the per-department partition sums in C. Ten fragments are joined,
   * minus the one for the custom column's metric, which matches the null the mapper sets for it.
   * An empty custom column yields nothing.
   */
  private String groupedSumOfColumns(CallListReportNuxtRequest request) {

    if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";

    StringBuilder sumOfColumns = new StringBuilder();

    sumOfColumns
        .append(sumOfCallCountPartition)
        .append(sumOfLegCountPartition)
        .append(sumOfDurationPartition)
        .append(sumOfCostPartition)
        .append(sumOfAnsweredCountPartition)
        .append(sumOfBusyCountPartition)
        .append(sumOfUserMissedCountPartition)
        .append(sumOfMissedCountPartition)
        .append(sumOfFaultCountPartition)
        .append(sumOfShortDurationPartition);
    switch (request.getCustomDateColumn()) {
      case "callCount" -> {
        return sumOfColumns.toString().replace(sumOfCallCountPartition, "");
      }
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
   * GROUP BY for the pivoted rows, minus the metric named by the custom column, removed by
   * matching its name followed by a comma. An empty custom column yields no GROUP BY text at all.
   */
  private String groupByColumns(CallListReportNuxtRequest request) {

    if (!StringUtils.hasLength(request.getCustomDateColumn())) return "";

    StringBuilder groupByColumns = new StringBuilder();

    groupByColumns.append(groupByAll);
    switch (request.getCustomDateColumn()) {
      case "callCount" -> {
        return groupByColumns.toString().replace("CALLCOUNT,", "");
      }
      case "legCount" -> {
        return groupByColumns.toString().replace("LEGCOUNT,", "");
      }
      case "duration" -> {
        // The leading space keeps this from also matching SHORTDURATION, which ends in DURATION
        // followed by a comma.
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
        // USERMISSED does not contain MISSEDCOUNT, so only the missed count column is removed.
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
   * Metric keys add DEPARTMENTNAME as a second key, so equal values keep a fixed order across
   * OFFSET pages. A leading "-" in request.getSort() selects DESC. A null sort falls back to
   * DEPARTMENTNAME ascending.
   */
  private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String sort) {
    // The sort parameter already arrives without its minus. tempSort is recomputed from the
    // request for the pivot-column check below, and it is assigned once per branch, so the lambda
    // can capture it.
    String tempSort;
    if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
      tempSort = request.getSort().substring(1);
    } else {
      tempSort = request.getSort();
    }

    StringBuilder orderKey = new StringBuilder();
    // Keys are the request's metric names. unansweredCallCount sorts by USERMISSED, and
    // organization sorts by DEPARTMENTNAME alone.
    switch (Objects.requireNonNullElse(sort, "")) {
      case "organization" -> orderKey.append(" DEPARTMENTNAME ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
      case "legCount" -> orderKey.append(" LEGCOUNT ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");

      case "callCount" -> orderKey.append(" CALLCOUNT ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");

      case "duration" -> orderKey.append(" DURATION ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");

      case "cost" -> orderKey.append(" COST ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");
      case "answeredCallCount" -> orderKey.append("ANSWEREDCOUNT ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");
      case "missedCallCount" -> orderKey.append("MISSEDCOUNT ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");
      case "unansweredCallCount" -> orderKey.append("USERMISSED ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");
      case "shortDurationCallCount" -> orderKey.append("SHORTDURATION ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");
      case "busyCount" -> orderKey.append("BUSYCOUNT ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");
      case "faultCount" -> orderKey.append("FAULTCOUNT ")
          .append(request.getSort().startsWith("-") ? "DESC" : "ASC")
          .append(",DEPARTMENTNAME ");
      // Any other key counts as a bucket only if it equals one of the raw keys after stripping.
      // Sort -3 with keys [1, 2, 3] gives [3] DESC, and anything else falls back to the department
      // name.
      default -> {
        if (Objects.nonNull(tempSort) && StringUtils.hasLength(request.getCustomDateColumn())
            && !CollectionUtils.isEmpty(request.getCustomRawDateColumnList())
            && request.getCustomRawDateColumnList().stream()
            .anyMatch(rawDate -> rawDate.equals(tempSort.strip()))) {

          // Closing brackets are doubled as QUOTENAME does, and quotes are doubled because this
          // ORDER BY sits inside the dynamic literal.
          orderKey
              .append(" [")
              .append(escapeSqlLiteral(tempSort.replace("]", "]]")))
              .append("]")
              .append(request.getSort().startsWith("-") ? " DESC" : " ASC");

        } else orderKey.append(" DEPARTMENTNAME ").append("asc");
      }
    }

    return orderKey;
  }

  /**
   * Doubles single quotes for a T-SQL string literal. String.valueOf turns null into the text
   * null, and applying the method twice prepares a value for a literal nested one level deeper.
   */
  private static String escapeSqlLiteral(Object value) {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Constructor injection of the template that both public methods run their batches through.
   */
  public DetailedDepartmentDateReportNuxtRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }
}
