/*
 * Builds SQL Server queries that turn EmailQueue rows into bar-chart buckets of sent reports per
 * time period, runs them and returns BarChartReportEntity rows. getBarChartListDate picks one of
 * two private builders from typeOfOrder, runs the statement, and maps the result with a row mapper
 * whose columns must match the bucket size the builder chose. Both builders join the same shared
 * SQL fragments, in a fixed order, into one statement. They add the filter text from
 * SentFavouriteReportFilterSelector and addFilterValuesAndUnitCount, and the statement runs with
 * an empty parameter source. The fragment fields are only ever read, so every call starts from the
 * same text.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.SentFavouriteReportFilterSelector;
import com.evberex.communicationsuite.models.reports.SentFavouriteReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentFavouriteReportDateBarRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring manages this class as a bean; every call builds its own StringBuilder and parameter
 * source, so nothing written during one call carries over to the next.
 */
@Repository
public class SentFavouriteReportDateBarRepository implements ISentFavouriteReportDateBarRepository, LoggerSupport {

  /**
   * Runs each finished statement with the row mapper chosen in getBarChartListDate; assigned only
   * in the constructor.
   */
  private NamedParameterJdbcTemplate jdbcTemplateNamed;
  /**
   * Its minDfiff result, plus one, is the span that decides bucket size whenever the date type is
   * relative.
   */
  private DateTimeUtility dateTimeUtility;

  private final StringBuilder declareRowLimit = new StringBuilder("DECLARE @limit int = ");
  /**
   * Select-list fragment for the status-group builder: it sums the seven per-report status totals
   * read from the common table expression R into the SUMOFTOTAL columns that
   * addFilterValuesAndUnitCount tests, and carries SENDINGDURATION along unaggregated. That is
   * allowed only because every enclosing query groups by QUEUTIME and SENDINGDURATION. It ends in
   * a comma because each use appends QUEUTIME straight after it.
   */
  private final String statusGroupTotals = " SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, " +
      "SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR, SENDINGDURATION, ";
  /**
   * Correlated user lookup placed inside the CROSS APPLY of select: it reads the queued email's
   * own user through eq.USERID and keeps only rows whose [Status] is 1. CROSS APPLY drops outer
   * rows that have no match, so an email whose user has no such row never reaches any chart. It
   * has no closing parenthesis; closeDistinctOrganization supplies one.
   */
  private final StringBuilder selectUsers = new StringBuilder(
      " SELECT " +
          "DEFAULTSITEID AS SITEID, " +
          "DEFAULTDEPARTMENTID AS DEPARTMENTID, " +
          "PROFILEID as PROFILEID, " +
          "USERNAME AS USERNAME," +
          "EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, " +
          "TITLE AS TITLE, " +
          "DEFAULTBOSSID AS DEFAULTBOSSID, " +
          "USERTYPE AS USERTYPE " +
          "FROM USERS u WITH (NOLOCK) " +
          "WHERE " +
          "USERID = eq.USERID AND [Status] = 1 ");

  /**
   * Wraps selectUsers so that each user row gains COMPANYID from Sites, with DISTINCT collapsing
   * identical rows. It leaves a FROM ( open that only closeDistinctOrganization closes, so these
   * two must bracket selectUsers.
   */
  private final StringBuilder selectDistinctOrganization = new StringBuilder(
      " SELECT DISTINCT Sites.COMPANYID, tbl.SITEID, tbl.DEPARTMENTID, tbl.PROFILEID, tbl.USERNAME, tbl.EMPLOYEERECORDNUMBER, tbl.TITLE, tbl.DEFAULTBOSSID, tbl.USERTYPE " +
          "FROM ( ");

  /**
   * Closes the derived table opened by selectDistinctOrganization as tbl and left-joins Sites on
   * SITEID, so a user with no matching site still appears, with a null COMPANYID.
   */
  private final StringBuilder closeDistinctOrganization = new StringBuilder(
      " ) tbl " +
          "LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID ");


  /**
   * Core of every query. The inner SELECT turns each EmailQueue row into 0/1 status flags: a null
   * status is pending, 1 to 5 map to sending through file too big, and anything else, 0 included,
   * is an error. The outer DISTINCT, with window sums partitioned by QUEUTIME and
   * SCHEDULEDREPORTID, collapses these to one row per queue time and report. Example: three emails
   * queued together for report 7 with statuses 3, 3 and null give TOTALSUCCESSFUL 2 and
   * TOTALPENDING 1. SENDINGDURATION is the latest minus the earliest SENTTIME in that partition.
   * Emails with no report id are keyed by BINARY_CHECKSUM of their subject.
   */
  private final StringBuilder select = new StringBuilder(
      " SELECT DISTINCT SCHEDULEDREPORTID, REPORTTYPE, SCHEDULETYPE, QUEUTIME, SERVER, NAME, " +
          "SUM(PENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALPENDING, " +
          "SUM(SENDING) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALSENDING, " +
          "SUM(TRYAGAINLATER) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALTRYAGAINLATER, " +
          "SUM(SUCCESSFUL) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALSUCCESSFUL, " +
          "SUM(NODATA) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALNODATA, " +
          "SUM(FILETOOBIG) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALFILETOOBIG, " +
          "SUM(ERROR) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID) AS TOTALERROR, " +
          "MAX(SENTTIME) OVER (PARTITION BY QUEUTIME, SCHEDULEDREPORTID) - MIN(SENTTIME) OVER ( PARTITION BY QUEUTIME, SCHEDULEDREPORTID ) AS SENDINGDURATION " +
          "FROM (" +
          "SELECT " +
          "eq.USERID, " +
          "CASE " +
          "WHEN eq.SCHEDULEDREPORTID IS NULL THEN BINARY_CHECKSUM(eq.SUBJECT) " +
          "ELSE eq.SCHEDULEDREPORTID END " +
          "SCHEDULEDREPORTID, " +
          "CASE WHEN eq.STATUS IS NULL THEN 0 ELSE eq.STATUS END EMAILSTATUS, " +
          "eq.SUBJECT NAME, " +
          "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN eq.PARAMS ELSE sr.DESCRIPTION  END DESCRIPTION, " +
          " sr.TIME, " +
          " sr.SCHEDULEDAYS, " +
          "CASE " +
          "WHEN eq.SCHEDULEDREPORTID IS NULL THEN -1 " +
          "WHEN eq.SCHEDULEDREPORTID = 1 OR eq.SCHEDULEDREPORTID = 2 OR eq.SCHEDULEDREPORTID = 24 OR eq.SCHEDULEDREPORTID = 3 OR " +
          "eq.SCHEDULEDREPORTID = 4 OR eq.SCHEDULEDREPORTID = 5 OR eq.SCHEDULEDREPORTID = 6 THEN 1 " +
          "WHEN eq.SCHEDULEDREPORTID = 10 OR eq.SCHEDULEDREPORTID = 11 OR eq.SCHEDULEDREPORTID = 12 THEN 10 " +
          "WHEN eq.SCHEDULEDREPORTID = 20 OR eq.SCHEDULEDREPORTID = 21 THEN 20 " +
          "ELSE sr.SCHEDULETYPE " +
          "END SCHEDULETYPE, " +
          "CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN 0 ELSE (SELECT COUNT(FAVOURITEREPORTID) FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = eq.SCHEDULEDREPORTID) END AS FAVCOUNT, " +
          "CASE " +
          "WHEN eq.REPORTEXPORTID IS NOT NULL THEN " +
          "CASE " +
          "WHEN eq.TYPE = 2 OR eq.TYPE = 4 THEN 10 " +
          "WHEN eq.TYPE = 6 THEN 11 " +
          "WHEN eq.TYPE = 3 THEN 12 " +
          "ELSE 10 END " +
          "ELSE eq.TYPE " +
          "END  " +
          "REPORTTYPE, " +
          "eq.QUEUTIME, " +
          "eq.SENTTIME, " +
          "CASE WHEN eq.STATUS IS NULL THEN 1 ELSE 0 END PENDING, " +
          "CASE WHEN eq.STATUS = 1 THEN 1 ELSE 0 END SENDING, " +
          "CASE WHEN eq.STATUS = 2 THEN 1 ELSE 0 END TRYAGAINLATER, " +
          "CASE WHEN eq.STATUS = 3 THEN 1 ELSE 0 END SUCCESSFUL, " +
          "CASE WHEN eq.STATUS = 4 THEN 1 ELSE 0 END NODATA, " +
          "CASE WHEN eq.STATUS = 5 THEN 1 ELSE 0 END FILETOOBIG, " +
          "CASE WHEN (eq.STATUS < 1 OR eq.STATUS > 5) THEN 1 ELSE 0 END ERROR, " +
          "CASE WHEN ert.SERVER IS NULL THEN '-1' ELSE ert.SERVER END AS SERVER, " +
          "DEPARTMENTID, SITEID, COMPANYID, USERTYPE, USERNAME, A.TITLE, EMPLOYEERECORDNUMBER, DEFAULTBOSSID " +
          "FROM EmailQueue eq " +
          "LEFT JOIN EngineRunTime ert ON eq.EngineID = ert.ID " +
          "LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID " +
          "CROSS APPLY ( ");

  /**
   * Closes the CROSS APPLY as A and the per-email derived table as sentReports, then left-joins
   * Users, Department, Sites and Company on the columns the apply produced. The sent-email clause
   * is appended right after this text, so it applies to the window-sum query in select. SQL
   * evaluates window functions after WHERE, so a condition placed there changes the totals, not
   * just the rows shown. Every builder appends select, selectDistinctOrganization, selectUsers,
   * closeDistinctOrganization and then this fragment; any other order leaves the parentheses
   * unbalanced.
   */
  private final StringBuilder firstCloseSelect = new StringBuilder(
      " ) A ) sentReports " +
          "LEFT JOIN Users C ON sentReports.USERID = C.USERID " +
          " LEFT JOIN Department D ON sentReports.DEPARTMENTID = D.DEPARTMENTID " +
          " LEFT JOIN Sites S ON sentReports.SITEID = S.SITEID " +
          " LEFT JOIN Company Co ON sentReports.COMPANYID = Co.COMPANYID ");

  /**
   * Entry point: typeOfOrder 2 builds the per-status query, and any other value builds the ranked
   * grouped query (0 groups by email subject, 1 by report type and schedule type). The date-type
   * tests below then choose a row mapper that reads only the columns the matching builder branch
   * selects. These tests and the ones in both builders must therefore stay identical; otherwise
   * the mapper asks for a column the statement lacks, such as HOUR, and the query fails. Each
   * result row becomes one BarChartReportEntity.
   */
  @Override
  public List<BarChartReportEntity> getBarChartListDate(final CallListReportRequest request, final User user, final int typeOfOrder) {
    StringBuilder query;
    // Stays empty: the filter bounds and the row limit are already written into the SQL text, so
    // there are no named parameters to bind.
    MapSqlParameterSource params = new MapSqlParameterSource();
    // Set when the date type is one of RELATIVE_DATE_TYPES; only then does the measured span,
    // rather than the date type alone, choose the bucket size.
    boolean isRelativeType = false;
    // Stays 0 for other date types; every span test below is also guarded by isRelativeType, so
    // this 0 never selects a bucket on its own.
    Long minDiff = 0L;
    if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
      isRelativeType = true;
    }
    // Only relative date types reach the minDfiff call; for all others minDiff keeps its 0.
    if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
      // One is added to the minDfiff result before the thresholds are compared. Example: a result
      // of 1440 gives 1441, which still passes minDiff <= 1441 and selects hourly buckets; a
      // result of 1441 gives 1442, which fails that test and falls through to daily buckets.
      minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
    }

    // typeOfOrder 2 gets one series per delivery status; every other value goes to the grouped
    // builder, where the grouping columns and the overflow label depend on typeOfOrder.
    if (typeOfOrder == 2)
      query = reportBuilderBarChartListDateStatusGroup(request);
    else query = reportBuilderBarChartListDate(request, typeOfOrder);

    // rows are grouped by hour, day of week, month or year; anything else is grouped by day
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
      // Hourly buckets: YEAR, MONTH, DAY and HOUR are read. SCHEDULETYPE is read only when
      // typeOfOrder is 1, because only that query selects it; otherwise scheduleType stays null.
      // For typeOfOrder 2 the USERNAME column holds a status label such as Successful instead of a
      // group value.
      return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) ->
          BarChartReportEntity.builder().
              userName(resultSet.getString("USERNAME")).
              scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null).
              count(resultSet.getInt("COUNT")).
              year(resultSet.getInt("YEAR")).
              month(resultSet.getShort("MONTH")).
              day(resultSet.getShort("DAY")).
              hour(resultSet.getShort("HOUR")).
              build()
      );
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      // Day-of-week buckets: the raw DAYOFWEEK is rotated so that 1 becomes 7 and 2 to 7 become 1
      // to 6; for example 2 maps to 1. The query also selects MONTH and DAY, but they are not
      // mapped here.
      return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) ->
          BarChartReportEntity.builder().
              userName(resultSet.getString("USERNAME")).
              scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null).
              count(resultSet.getInt("COUNT")).
              year(resultSet.getInt("YEAR")).
              dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : (resultSet.getShort("DAYOFWEEK") - 1))).
              build()
      );
    } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {
      // Monthly buckets, chosen for date type 7 or for a relative span from 44642 up to 525601;
      // only YEAR and MONTH are mapped.
      return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) ->
          BarChartReportEntity.builder().
              userName(resultSet.getString("USERNAME")).
              scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null).
              count(resultSet.getInt("COUNT")).
              year(resultSet.getInt("YEAR")).
              month(resultSet.getShort("MONTH")).
              build()
      );

    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
      // Yearly buckets for date type 8 or a relative span of at least 525600. Spans of 525600 and
      // 525601 already matched the monthly test above, so relative spans reach this branch only
      // from 525602 upward.
      return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) ->
          BarChartReportEntity.builder().
              userName(resultSet.getString("USERNAME")).
              scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null).
              count(resultSet.getInt("COUNT")).
              year(resultSet.getInt("YEAR")).
              build()
      );
    }
    // Daily buckets: any date type and span not matched above, such as a relative span from 1442
    // to 44641, maps YEAR, MONTH and DAY.
    return jdbcTemplateNamed.query(query.toString(), params, (resultSet, rowNum) ->
        BarChartReportEntity.builder().
            userName(resultSet.getString("USERNAME")).
            scheduleType(typeOfOrder == 1 ? resultSet.getInt("SCHEDULETYPE") : null).
            count(resultSet.getInt("COUNT")).
            year(resultSet.getInt("YEAR")).
            month(resultSet.getShort("MONTH")).
            day(resultSet.getShort("DAY")).
            build()
    );
  }

  private StringBuilder reportBuilderBarChartListDate(final CallListReportRequest request, final int typeOfOrder) {
    // The sent-email part of this clause is spliced in directly after firstCloseSelect, inside Z,
    // so it limits which emails feed every sum above it.
    SentFavouriteReportWhereClauses whereClause = SentFavouriteReportFilterSelector.createWhereClause(request);
    // A fresh builder for each call; the shared fragment fields are appended into it and never
    // changed.
    StringBuilder query = new StringBuilder();
    // Used as the displayed label when typeOfOrder is 1, so the series is named by report type
    // while grouping still keeps schedule types apart.
    String reportType = " REPORTTYPE ";
    String group;
    String other;
    // typeOfOrder 0 groups by NAME, which select takes from the email subject, and gives overflow
    // rows the text label 'other'.
    if (typeOfOrder == 0) {
      group = " NAME ";
      other = " 'other' ";
    } else if (typeOfOrder == 1) {
      // For typeOfOrder 1 both columns go into every GROUP BY, and overflow rows get -1. In
      // select, SCHEDULETYPE is -1 for emails with no report id, 1 for ids 1 to 6 and 24, 10 for
      // 10 to 12, 20 for 20 and 21, and otherwise the ScheduledReport row's value. REPORTTYPE is
      // TYPE, except that exported emails turn TYPE 2 or 4 into 10, 6 into 11, 3 into 12 and any
      // other value into 10.
      group = " REPORTTYPE , SCHEDULETYPE ";
      other = "-1";
    } else {
      // getBarChartListDate sends typeOfOrder 2 to the status-group builder, so this branch sees
      // only values other than 0, 1 and 2.
      group = "";
      other = "";
    }
    boolean isRelativeType = false;
    Long minDiff = 0L;
    if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
      isRelativeType = true;
    }
    if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
      // This span computation and the thresholds below must match getBarChartListDate, whose
      // mapper reads the columns this method's chosen branch selects.
      minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
    }

    // Hourly branch: rank1 numbers the groups within each hour of day, across every date that
    // shares that hour, and restarts at 1 for the next hour. Example: with @limit 5 and seven
    // groups in hour 9, the rows numbered 6 and 7 take the overflow label. They keep their own
    // COUNT and rank1, so the outer DISTINCT leaves them as separate rows instead of merging them
    // into one.
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
      // The request's row count, or 5 when it is null, completes the DECLARE begun by
      // declareRowLimit; it is written into the statement as text.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" SELECT DISTINCT " +
              "CASE " +
              "WHEN rank1 > @limit THEN " + other + " " +
              "ELSE " + (typeOfOrder == 1 ? reportType : group) + " " +
              "END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").
          append(
              " rank1, COUNT, YEAR, MONTH, DAY, HOUR" +
                  " FROM ( SELECT " + group + " , " +
                  "SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT, " +
                  " row_number() over (partition by DATEPART(hh, QUEUTIME) order by DATEPART(hh, QUEUTIME) ASC) as rank1, " +
                  "DATEPART(yy, QUEUTIME) AS YEAR, " +
                  "DATEPART(mm, QUEUTIME) AS MONTH, " +
                  "DATEPART(dd, QUEUTIME) AS DAY, " +
                  "DATEPART(hh, QUEUTIME) AS HOUR " +
                  " FROM ( ").
          append(" SELECT * FROM ( SELECT  SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
              " SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR, SENDINGDURATION, ").append(group).
          append(" , QUEUTIME FROM ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) Z").

          append(" GROUP BY ").append(group).append(" , " +
          "QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(")L " +
              "GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              group + " )X " // group by
          ).
          append(
              " ORDER BY YEAR ASC, MONTH ASC, DAY ASC, HOUR ASC , COUNT DESC , USERNAME ");
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      // Day-of-week branch: the same layering as the hourly one, with DATEPART(dw) used for
      // partitioning, grouping and ordering. The raw dw value is returned and rotated later by the
      // mapper. Because YEAR, MONTH and DAY are also grouped, each calendar date still yields its
      // own row under its weekday.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" SELECT DISTINCT " +
              "CASE " +
              "WHEN rank1 > @limit THEN " + other + " " +
              "ELSE " + (typeOfOrder == 1 ? reportType : group) + " " +
              "END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").
          append(
              " rank1, COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT " + group + " , " +
                  "SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT, " +
                  " row_number() over (partition by DATEPART(dw, QUEUTIME) order by DATEPART(dw, QUEUTIME) ASC) as rank1, " +
                  "DATEPART(yy, QUEUTIME) AS YEAR, " +
                  "DATEPART(mm, QUEUTIME) AS MONTH, " +
                  "DATEPART(dd, QUEUTIME) AS DAY, " +
                  "DATEPART(dw, QUEUTIME) AS DAYOFWEEK " +
                  " FROM ( ").
          append(" SELECT * FROM ( SELECT  SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
              " SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR, SENDINGDURATION, ").append(group).
          append(" , QUEUTIME FROM ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) Z").

          append(" GROUP BY ").append(group).append(" , " +
          "QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(")L " +
              "GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              group + " )X "
          ). // group by
          append(
              " ORDER BY YEAR ASC, MONTH ASC, DAY ASC, DAYOFWEEK ASC , COUNT DESC , USERNAME ");
    } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {

      // Monthly branch: groups by year and month, while rank1 restarts per month number only, so
      // the same month in two different years shares one numbering.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" SELECT DISTINCT " +
              "CASE " +
              "WHEN rank1 > @limit THEN " + other + " " +
              "ELSE " + (typeOfOrder == 1 ? reportType : group) + " " +
              "END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").
          append(
              " rank1, COUNT, YEAR, MONTH  FROM ( SELECT " + group + " , " +
                  "SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT, " +
                  " row_number() over (partition by DATEPART(mm, QUEUTIME) order by DATEPART(mm, QUEUTIME) ASC) as rank1, " +
                  "DATEPART(yy, QUEUTIME) AS YEAR, " +
                  "DATEPART(mm, QUEUTIME) AS MONTH " +
                  " FROM ( ").
          append(" SELECT * FROM ( SELECT  SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
              " SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR, SENDINGDURATION, ").append(group).
          append(" , QUEUTIME FROM ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) Z").

          append(" GROUP BY ").append(group).append(" , " +
          "QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(")L " +
              "GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              group + " )X "
          ). // group by
          append(
              " ORDER BY YEAR ASC, MONTH ASC, COUNT DESC , USERNAME ");
    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {
      // Yearly branch: the buckets and the rank1 partitions coincide here, so @limit directly caps
      // the number of named groups kept per year.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" SELECT DISTINCT " +
              "CASE " +
              "WHEN rank1 > @limit THEN " + other + " " +
              "ELSE " + (typeOfOrder == 1 ? reportType : group) + " " +
              "END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").
          append(
              " rank1, COUNT, YEAR  FROM ( SELECT " + group + " , " +
                  "SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT, " +
                  " row_number() over (partition by DATEPART(yy, QUEUTIME) order by DATEPART(yy, QUEUTIME) ASC) as rank1, " +
                  "DATEPART(yy, QUEUTIME) AS YEAR " +
                  " FROM ( ").
          append(" SELECT * FROM ( SELECT  SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
              " SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR, SENDINGDURATION, ").append(group).
          append(" , QUEUTIME FROM ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) Z").

          append(" GROUP BY ").append(group).append(" , " +
          "QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(")L " +
              "GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              group + " )X "
          ). // group by
          append(
              " ORDER BY YEAR ASC, COUNT DESC , USERNAME ");
    } else {
      // Daily fallback: groups by year, month and day, while rank1 restarts per day-of-month
      // number only, so the 3rd of two different months shares one numbering.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" SELECT DISTINCT " +
              "CASE " +
              "WHEN rank1 > @limit THEN " + other + " " +
              "ELSE " + (typeOfOrder == 1 ? reportType : group) + " " +
              "END as USERNAME, ").append(typeOfOrder == 1 ? " SCHEDULETYPE, " : "").
          append(
              " rank1, COUNT, YEAR, MONTH, DAY  FROM ( SELECT " + group + " , " +
                  "SUM(SUMOFTOTALPENDING) + SUM(SUMOFTOTALSENDING) + SUM(SUMOFTOTALTRYAGAINLATER) + SUM(SUMOFTOTALSUCCESSFUL) + SUM(SUMOFTOTALNODATA) + SUM(SUMOFTOTALFILETOOBIG) + SUM(SUMOFTOTALERROR) as COUNT, " +
                  " row_number() over (partition by DATEPART(dd, QUEUTIME) order by DATEPART(dd, QUEUTIME) ASC) as rank1, " +
                  "DATEPART(yy, QUEUTIME) AS YEAR, " +
                  "DATEPART(mm, QUEUTIME) AS MONTH, " +
                  "DATEPART(dd, QUEUTIME) AS DAY " +
                  " FROM ( ").
          append(" SELECT * FROM ( SELECT  SUM(TOTALPENDING) SUMOFTOTALPENDING, SUM(TOTALSENDING) SUMOFTOTALSENDING, SUM(TOTALTRYAGAINLATER) SUMOFTOTALTRYAGAINLATER, SUM(TOTALSUCCESSFUL) SUMOFTOTALSUCCESSFUL, " +
              " SUM(TOTALNODATA) SUMOFTOTALNODATA, SUM(TOTALFILETOOBIG) SUMOFTOTALFILETOOBIG, SUM(TOTALERROR) SUMOFTOTALERROR, SENDINGDURATION, ").append(group).
          append(" , QUEUTIME FROM ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) Z").

          append(" GROUP BY ").append(group).append(" , " +
          "QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(")L " +
              "GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              group + " )X "
          ). // group by
          append(
              " ORDER BY YEAR ASC, MONTH ASC, DAY ASC, COUNT DESC , USERNAME ");
    }

    // The finished statement, including the inlined filter bounds and row limit, is logged at
    // debug level before it is returned for execution.
    getLogger().debug("QUERYOFBAR:: " + query);
    return query;
  }

  /**
   * Builds the per-status query. The shared per-report rows are computed once in the common table
   * expression R, and seven UNION ALL blocks then read R, one per status total. Each block tags
   * its rows with a fixed label (Pending, In_progress, Try_again_later, Successful, No_data,
   * File_too_big, Error) in the USERNAME column, so the mapper handles statuses like named groups.
   * Each block regroups R per queue time and duration, applies the same value filters, sums its
   * own total per date bucket, then window-sums by label and bucket. No rank column is produced.
   */
  private StringBuilder reportBuilderBarChartListDateStatusGroup(final CallListReportRequest request) {

    // Its sent-email clause closes the body of R, so a single clause filters all seven blocks at
    // once.
    SentFavouriteReportWhereClauses whereClause = SentFavouriteReportFilterSelector.createWhereClause(request);
    StringBuilder query = new StringBuilder();


    boolean isRelativeType = false;
    Long minDiff = 0L;

    if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
      isRelativeType = true;
    }
    // Same span rule as in the other two methods; all three must keep identical thresholds for the
    // mapper's columns to exist.
    if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
      minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
    }


    // Hourly status branch: inside each block, X groups by the date parts and by the status total
    // itself, so different total values in one hour give separate rows. v then sums COUNT over
    // rows that share that total value and hour, and the outer DISTINCT sums per label and hour.
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441)) {
      // The semicolon before WITH ends the DECLARE statement, because T-SQL requires the statement
      // preceding a common table expression to be terminated.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" ;WITH R AS ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) ").
          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, HOUR) COUNT, YEAR, MONTH, DAY, HOUR,USERNAME FROM ( ").
          append(" SELECT 'Pending' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALPENDING , HOUR) COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT SUMOFTOTALPENDING,  SUM(SUMOFTOTALPENDING) COUNT, DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  FROM ( SELECT * FROM ( SELECT " + statusGroupTotals +
              "QUEUTIME FROM R " +
              " GROUP BY  QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              "SUMOFTOTALPENDING )X )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, HOUR) COUNT, YEAR, MONTH, DAY, HOUR,USERNAME FROM ( ").
          append(" SELECT 'In_progress' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSENDING , HOUR) COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT SUMOFTOTALSENDING,  SUM(SUMOFTOTALSENDING) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME FROM  R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              "SUMOFTOTALSENDING )X )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, HOUR) COUNT, YEAR, MONTH, DAY, HOUR,USERNAME FROM ( ").
          append(" SELECT 'Try_again_later' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALTRYAGAINLATER , HOUR) COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT SUMOFTOTALTRYAGAINLATER,  " +
              "SUM(SUMOFTOTALTRYAGAINLATER) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  FROM (SELECT * FROM ( SELECT " + statusGroupTotals +
              "QUEUTIME FROM R " +
              " GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              "SUMOFTOTALTRYAGAINLATER )X )v  ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, HOUR) COUNT, YEAR, MONTH, DAY, HOUR,USERNAME FROM ( ").
          append(" SELECT 'Successful' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSUCCESSFUL , HOUR) COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT SUMOFTOTALSUCCESSFUL,  " +
              "SUM(SUMOFTOTALSUCCESSFUL) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  FROM (SELECT * FROM ( SELECT " + statusGroupTotals +
              "QUEUTIME FROM R" +
              " GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              "SUMOFTOTALSUCCESSFUL )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, HOUR) COUNT, YEAR, MONTH, DAY, HOUR,USERNAME FROM ( ").
          append(" SELECT 'No_data'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALNODATA , HOUR) COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT SUMOFTOTALNODATA,  SUM(SUMOFTOTALNODATA) COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  FROM (SELECT * FROM " +
              "( SELECT " + statusGroupTotals + "QUEUTIME FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              "SUMOFTOTALNODATA )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, HOUR) COUNT, YEAR, MONTH, DAY, HOUR,USERNAME FROM ( ").
          append(" SELECT 'File_too_big' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALFILETOOBIG , HOUR) COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT SUMOFTOTALFILETOOBIG,  " +
              "SUM(SUMOFTOTALFILETOOBIG) COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              "SUMOFTOTALFILETOOBIG )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, HOUR) COUNT, YEAR, MONTH, DAY, HOUR,USERNAME FROM ( ").
          append(" SELECT 'Error' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALERROR , HOUR) COUNT, YEAR, MONTH, DAY, HOUR FROM ( SELECT SUMOFTOTALERROR, " +
              " SUM(SUMOFTOTALERROR) COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(hh, QUEUTIME) AS HOUR  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(hh, QUEUTIME), " +
              "SUMOFTOTALERROR )X )v").
          append(" ORDER BY COUNT DESC, USERNAME  ");


    } else if (request.getDateType() == 3 || request.getDateType() == 4) {

      // Day-of-week status branch: the same seven blocks with DATEPART(dw) as the bucket; the raw
      // dw value goes back to the mapper to be rotated.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" ;WITH R AS ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) ").
          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK, USERNAME FROM ( ").
          append(" SELECT 'Pending' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALPENDING , DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT SUMOFTOTALPENDING,  SUM(SUMOFTOTALPENDING) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  " +
              "FROM ( SELECT * FROM ( SELECT " + statusGroupTotals +
              "QUEUTIME FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              "SUMOFTOTALPENDING )X )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK, USERNAME FROM ( ").
          append(" SELECT 'In_progress' as USERNAME,  SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSENDING , DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT SUMOFTOTALSENDING,  SUM(SUMOFTOTALSENDING) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME FROM R " +
              "GROUP BY  QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              "SUMOFTOTALSENDING )X )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK, USERNAME FROM ( ").
          append(" SELECT 'Try_again_later' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALTRYAGAINLATER , DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT " +
              "SUMOFTOTALTRYAGAINLATER,  SUM(SUMOFTOTALTRYAGAINLATER) COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              "SUMOFTOTALTRYAGAINLATER )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK, USERNAME FROM ( ").
          append(" SELECT 'Successful' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSUCCESSFUL , DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT SUMOFTOTALSUCCESSFUL,  SUM(SUMOFTOTALSUCCESSFUL) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              "SUMOFTOTALSUCCESSFUL )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK, USERNAME FROM ( ").
          append(" SELECT  'No_data'  as USERNAME,  SUM(COUNT) OVER (PARTITION BY SUMOFTOTALNODATA , DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT SUMOFTOTALNODATA,  SUM(SUMOFTOTALNODATA) COUNT, " +
              "DATEPART(yy, " +
              "QUEUTIME) " +
              "AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              "SUMOFTOTALNODATA )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK, USERNAME FROM ( ").
          append(" SELECT 'File_too_big' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALFILETOOBIG , DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT SUMOFTOTALFILETOOBIG,  SUM(SUMOFTOTALFILETOOBIG) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              "SUMOFTOTALFILETOOBIG )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK, USERNAME FROM ( ").
          append(" SELECT 'Error' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALERROR , DAYOFWEEK) COUNT, YEAR, MONTH, DAY, DAYOFWEEK FROM ( SELECT SUMOFTOTALERROR,  SUM(SUMOFTOTALERROR) " +
              "COUNT, DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY, DATEPART(dw, QUEUTIME) AS DAYOFWEEK  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "DATEPART(dw, QUEUTIME), " +
              "SUMOFTOTALERROR )X )v").
          append(" ORDER BY COUNT ASC, USERNAME  ");

    } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 525601 && minDiff > 44641)) {

      // Monthly status branch: buckets are year and month, and the final ordering is by year,
      // month and then COUNT descending within each month.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" ;WITH R AS ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) ").
          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, MONTH) COUNT, YEAR, MONTH, USERNAME FROM ( ").
          append(" SELECT 'Pending'  as USERNAME,  SUM(COUNT) OVER (PARTITION BY SUMOFTOTALPENDING , MONTH) COUNT, YEAR, MONTH FROM ( SELECT SUMOFTOTALPENDING,  SUM(SUMOFTOTALPENDING) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  " +
              "FROM ( SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "SUMOFTOTALPENDING )X )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, MONTH) COUNT, YEAR, MONTH, USERNAME FROM ( ").
          append(" SELECT 'In_progress' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSENDING , MONTH) COUNT, YEAR, MONTH FROM ( SELECT SUMOFTOTALSENDING,  SUM(SUMOFTOTALSENDING) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "SUMOFTOTALSENDING )X  )v").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, MONTH) COUNT, YEAR, MONTH, USERNAME FROM ( ").
          append(" SELECT 'Try_again_later'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALTRYAGAINLATER , MONTH) COUNT, YEAR, MONTH FROM ( SELECT " +
              "SUMOFTOTALTRYAGAINLATER,  SUM(SUMOFTOTALTRYAGAINLATER) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "SUMOFTOTALTRYAGAINLATER )X )v ").
          append(" UNION ALL ").


          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, MONTH) COUNT, YEAR, MONTH, USERNAME FROM ( ").
          append(" SELECT 'Successful' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSUCCESSFUL , MONTH) COUNT, YEAR, MONTH FROM ( SELECT SUMOFTOTALSUCCESSFUL,  SUM(SUMOFTOTALSUCCESSFUL) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "SUMOFTOTALSUCCESSFUL )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, MONTH) COUNT, YEAR, MONTH, USERNAME FROM ( ").
          append(" SELECT 'No_data' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALNODATA , MONTH) COUNT, YEAR, MONTH FROM ( SELECT SUMOFTOTALNODATA,  SUM(SUMOFTOTALNODATA) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  " +
              "FROM ( SELECT * FROM (SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "SUMOFTOTALNODATA )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, MONTH) COUNT, YEAR, MONTH, USERNAME FROM ( ").
          append(" SELECT 'File_too_big' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALFILETOOBIG , MONTH) COUNT, YEAR, MONTH FROM ( SELECT SUMOFTOTALFILETOOBIG,  SUM(SUMOFTOTALFILETOOBIG) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "SUMOFTOTALFILETOOBIG )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, MONTH) COUNT, YEAR, MONTH, USERNAME FROM ( ").
          append(" SELECT 'Error' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALERROR , MONTH) COUNT, YEAR, MONTH FROM ( SELECT SUMOFTOTALERROR,  SUM(SUMOFTOTALERROR) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "SUMOFTOTALERROR )X )v").
          append(" ORDER BY YEAR ASC, MONTH ASC , COUNT DESC , USERNAME ");

    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) {

      // Yearly status branch: each block reduces to COUNT per label and year, ordered by year and
      // then larger counts first.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" ;WITH R AS ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) ").
          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) COUNT, YEAR, USERNAME FROM ( ").
          append(" SELECT 'Pending' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALPENDING , YEAR) COUNT, YEAR FROM ( SELECT SUMOFTOTALPENDING,  SUM(SUMOFTOTALPENDING) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR  " +
              "FROM ( SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R " +
              "GROUP BY QUEUTIME, SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "SUMOFTOTALPENDING )X )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) COUNT, YEAR, USERNAME FROM ( ").
          append(" SELECT 'In_progress'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSENDING , YEAR) COUNT, YEAR FROM ( SELECT SUMOFTOTALSENDING,  SUM(SUMOFTOTALSENDING) " +
              "COUNT, " +
              "DATEPART(yy, " +
              "QUEUTIME) AS YEAR  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "SUMOFTOTALSENDING )X )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) COUNT, YEAR, USERNAME FROM ( ").
          append(" SELECT 'Try_again_later'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALTRYAGAINLATER , YEAR) COUNT, YEAR FROM ( SELECT SUMOFTOTALTRYAGAINLATER,  " +
              "SUM(SUMOFTOTALTRYAGAINLATER) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals +
              "QUEUTIME FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "SUMOFTOTALTRYAGAINLATER )X  )v ").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) COUNT, YEAR, USERNAME FROM ( ").
          append(" SELECT 'Successful'  as USERNAME,  SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSUCCESSFUL , YEAR) COUNT, YEAR FROM ( SELECT SUMOFTOTALSUCCESSFUL,  SUM(SUMOFTOTALSUCCESSFUL) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "SUMOFTOTALSUCCESSFUL )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) COUNT, YEAR, USERNAME FROM ( ").
          append(" SELECT 'No_data' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALNODATA , YEAR) COUNT, YEAR FROM ( SELECT SUMOFTOTALNODATA,  SUM(SUMOFTOTALNODATA) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "SUMOFTOTALNODATA )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) COUNT, YEAR, USERNAME FROM ( ").
          append(" SELECT 'File_too_big'  as USERNAME,  SUM(COUNT) OVER (PARTITION BY SUMOFTOTALFILETOOBIG , YEAR) COUNT, YEAR FROM ( SELECT SUMOFTOTALFILETOOBIG,  SUM(SUMOFTOTALFILETOOBIG) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "SUMOFTOTALFILETOOBIG )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, YEAR) COUNT, YEAR, USERNAME FROM ( ").
          append(" SELECT 'Error' as USERNAME,  SUM(COUNT) OVER (PARTITION BY SUMOFTOTALERROR , YEAR) COUNT, YEAR FROM ( SELECT SUMOFTOTALERROR,  SUM(SUMOFTOTALERROR) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "SUMOFTOTALERROR )X )v").
          append(" ORDER BY YEAR ASC , COUNT DESC, USERNAME  ");


    } else {

      // Daily fallback status branch: buckets are year, month and day, matching the daily mapper,
      // which reads YEAR, MONTH and DAY.
      query.append(declareRowLimit).append(Objects.nonNull(request.getRow()) ? request.getRow() : 5).
          append(" ;WITH R AS ( ").
          append(select).
          append(selectDistinctOrganization).
          append(selectUsers).
          append(closeDistinctOrganization).
          append(firstCloseSelect).
          append(whereClause.getSentEmailClause().toString()).
          append(" ) ").
          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAY) COUNT, YEAR, MONTH, DAY, USERNAME FROM ( ").
          append(" SELECT 'Pending'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALPENDING , DAY) COUNT, YEAR, MONTH, DAY FROM ( SELECT SUMOFTOTALPENDING,  SUM(SUMOFTOTALPENDING) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  " +
              "FROM ( SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "SUMOFTOTALPENDING )X )v").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAY) COUNT, YEAR, MONTH, DAY, USERNAME FROM ( ").
          append(" SELECT 'In_progress'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSENDING , DAY) COUNT, YEAR, MONTH, DAY FROM ( SELECT SUMOFTOTALSENDING,  SUM(SUMOFTOTALSENDING) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              " SUMOFTOTALSENDING )X )v").
          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAY) COUNT, YEAR, MONTH, DAY, USERNAME FROM ( ").
          append(" SELECT 'Try_again_later'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALTRYAGAINLATER , DAY) COUNT, YEAR, MONTH, DAY FROM ( SELECT " +
              "SUMOFTOTALTRYAGAINLATER,  SUM(SUMOFTOTALTRYAGAINLATER) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "SUMOFTOTALTRYAGAINLATER )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAY) COUNT, YEAR, MONTH, DAY, USERNAME FROM ( ").
          append(" SELECT 'Successful' as USERNAME,  SUM(COUNT) OVER (PARTITION BY SUMOFTOTALSUCCESSFUL , DAY) COUNT, YEAR, MONTH, DAY FROM ( SELECT SUMOFTOTALSUCCESSFUL,  SUM(SUMOFTOTALSUCCESSFUL) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "SUMOFTOTALSUCCESSFUL )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAY) COUNT, YEAR, MONTH, DAY, USERNAME FROM ( ").
          append(" SELECT 'No_data'  as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALNODATA , DAY) COUNT, YEAR, MONTH, DAY FROM ( SELECT SUMOFTOTALNODATA,  SUM(SUMOFTOTALNODATA) COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "SUMOFTOTALNODATA )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAY) COUNT, YEAR, MONTH, DAY, USERNAME FROM ( ").
          append(" SELECT 'File_too_big' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALFILETOOBIG , DAY) COUNT, YEAR, MONTH, DAY FROM ( SELECT SUMOFTOTALFILETOOBIG,  SUM(SUMOFTOTALFILETOOBIG) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "SUMOFTOTALFILETOOBIG )X )v ").

          append(" UNION ALL ").

          append("SELECT DISTINCT SUM(COUNT) OVER (PARTITION BY USERNAME, DAY) COUNT, YEAR, MONTH, DAY, USERNAME FROM ( ").
          append(" SELECT 'Error' as USERNAME, SUM(COUNT) OVER (PARTITION BY SUMOFTOTALERROR , DAY) COUNT, YEAR, MONTH, DAY FROM ( SELECT SUMOFTOTALERROR,  SUM(SUMOFTOTALERROR) " +
              "COUNT, " +
              "DATEPART(yy, QUEUTIME) AS YEAR, DATEPART(mm, QUEUTIME) AS MONTH, DATEPART(dd, QUEUTIME) AS DAY  " +
              "FROM (SELECT * FROM ( SELECT " + statusGroupTotals + "QUEUTIME " +
              "FROM R GROUP BY QUEUTIME, " +
              "SENDINGDURATION )P ").
          append(addFilterValuesAndUnitCount(request)).
          append(" )L " +
              " GROUP BY " +
              "DATEPART(yy, QUEUTIME), " +
              "DATEPART(mm, QUEUTIME), " +
              "DATEPART(dd, QUEUTIME), " +
              "SUMOFTOTALERROR )X )v").
          append(" ORDER BY YEAR ASC, MONTH ASC, DAY ASC , COUNT DESC, USERNAME  ");

    }

    getLogger().debug("QUERYOFBAR:: " + query);
    return query;

  }


  /**
   * Turns the request's value filters into a WHERE clause. Every builder appends it right after
   * the P derived table, so each condition tests per-queue-time sums, not individual emails. Ids 1
   * to 8 each pick one column and id 9 picks the sum of all seven status totals; any other id adds
   * nothing. A null or empty list yields an empty builder, which leaves the query unfiltered. It
   * is rebuilt at each call site, so the status-group builder produces it seven times per branch.
   */
  private StringBuilder addFilterValuesAndUnitCount(final CallListReportRequest request) {
    // Returned even when nothing is appended; callers append the result unconditionally, so an
    // empty builder has to mean no WHERE at all.
    StringBuilder result = new StringBuilder();

    // The null check comes first, so a missing list never reaches size().
    if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
      // WHERE is written once; the loop then adds conditions joined with AND.
      result.append(" WHERE ");
      // Filters are visited in list order, so the conditions appear in the SQL in the order the
      // request gives them.
      for (int i = 0; i < request.getValueFilters().size(); i++) {

        // Id 1 bounds SENDINGDURATION, the gap between the first and last send of one report at
        // one queue time. Example: min 0 and max 60 produce (SENDINGDURATION BETWEEN 0 AND 60).
        if (request.getValueFilters().get(i).getId() == 1) {
          // Min and max are appended in their text form, so the bounds become part of the
          // statement itself; BETWEEN includes both ends.
          result.append(" (SENDINGDURATION BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          // A separator follows a condition whenever later list entries remain. Example: ids 2 and
          // 9 produce (SUMOFTOTALPENDING BETWEEN ...) AND (SUMOFTOTALPENDING + ... BETWEEN ...).
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 2) {
          // Id 2 bounds emails whose status was null, the ones select counts as pending.
          result.append(" (SUMOFTOTALPENDING BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 3) {
          // Id 3 bounds emails with status 1, summed as SUMOFTOTALSENDING.
          result.append(" (SUMOFTOTALSENDING BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 4) {
          // Id 4 bounds emails with status 2, summed as SUMOFTOTALTRYAGAINLATER.
          result.append(" (SUMOFTOTALTRYAGAINLATER BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 5) {
          // Id 5 bounds emails with status 3; for example, min 1 and max 1 keep only queue times
          // where exactly one email succeeded for that report.
          result.append(" (SUMOFTOTALSUCCESSFUL BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 6) {
          // Id 6 bounds emails with status 4, summed as SUMOFTOTALNODATA.
          result.append(" (SUMOFTOTALNODATA BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 7) {
          // Id 7 bounds emails with status 5, summed as SUMOFTOTALFILETOOBIG.
          result.append(" (SUMOFTOTALFILETOOBIG BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 8) {
          // Id 8 bounds the error total, which counts any status below 1 or above 5.
          result.append(" (SUMOFTOTALERROR BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");

        } else if (request.getValueFilters().get(i).getId() == 9) {
          // Id 9 bounds the total across all seven statuses, the same sum the grouped builder
          // reports as COUNT; for example, 2 pending plus 5 successful makes 7, which passes min 5
          // and max 10.
          result.append(" (SUMOFTOTALPENDING + SUMOFTOTALSENDING + SUMOFTOTALTRYAGAINLATER + SUMOFTOTALSUCCESSFUL + SUMOFTOTALNODATA + SUMOFTOTALFILETOOBIG + SUMOFTOTALERROR BETWEEN ")
              .append(request.getValueFilters().get(i).getMin())
              .append(" AND ")
              .append(request.getValueFilters().get(i).getMax())
              .append(") ");
          if (request.getValueFilters().size() - 1 > i)
            result.append(" AND ");
        }
      }
    }

    if (request.getUnitMin() != null || request.getUnitMax() != null) {
      // The chart's query has no per-unit count column, so unit bounds add no condition here.
    }
    // Either empty or beginning with WHERE, ready to follow the closing parenthesis of P.
    return result;
  }

  /**
   * Spring injects both collaborators through this single constructor; the fragment fields are
   * already initialised by the time its body runs.
   */
  public SentFavouriteReportDateBarRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed,
                                              final DateTimeUtility dateTimeUtility) {
    this.jdbcTemplateNamed = jdbcTemplateNamed;
    this.dateTimeUtility = dateTimeUtility;
  }


}
