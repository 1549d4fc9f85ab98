/*
 * Builds and runs SQL Server queries that turn call records into answered, short-duration, fault,
 * busy, user-missed and missed ratios. The bar report splits them into time buckets, and the gauge
 * reports them as one overall row. getOrganizationRatio and getOrganizationRatioGauge each ask a
 * private builder for the SQL text, then map every result row into a BarChartReportEntity. The bar
 * builder stacks three SELECT levels: per-call flag rows from the outgoing, incoming and internal
 * call tables joined by UNION ALL, a level that sums those flags per TYPE and time bucket, and an
 * outer level that divides each sum by the leg count. Which time columns appear is decided by the
 * same date-type and span test in ratioColumns, the four time distributors, groupByDistributor and
 * the row mapper, so all of them must change together. Each call builds a fresh StringBuilder,
 * pastes the busy cause codes in as text and hands the result to ReportUtility for its archive
 * rewrite.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICallOrganizationRatioBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Every query is built in a local StringBuilder, and the fragment fields below are only appended
 * or copied with toString, never changed, so concurrent calls share no mutable state through them.
 */
@Repository
public class CallOrganizationRatioBarReportRepository implements ICallOrganizationRatioBarReportRepository, LoggerSupport {

  /**
   * Used only to compute the span between the request's start and end when the date type is
   * relative.
   */
  private DateTimeUtility dateTimeUtility;
  /**
   * Read on every query build for the BusyCauseCodes property, whose value replaces each :busyCode
   * placeholder.
   */
  private IPropertiesRepository propertiesRepository;
  /**
   * Applies its archive rewrite as the last step of both builders, after the busy codes are
   * already in the text.
   */
  private ReportUtility utility;
  /**
   * Direction values matched by the builder switches; any other direction value takes the default
   * branch, which unions outgoing and incoming legs.
   */
  private static final int OUTGOING = 1;
  private static final int INCOMING = 2;
  /**
   * Runs the finished text with an empty argument array, so every value is already spliced into
   * the SQL and no bind parameters are used.
   */
  private JdbcTemplate jdbcTemplate;

  /**
   * UNION ALL rather than UNION keeps identical rows from different legs, so each leg row still
   * adds one to LEGCOUNT.
   */
  private final StringBuilder union = new StringBuilder(" UNION ALL ");

  /**
   * Outer SELECT of the bar query. Each ratio divides a summed flag by SUM(LEGCOUNT). Casting both
   * to float avoids integer division, and the CASE returns 0 when the leg count is 0 instead of
   * dividing by zero. Example: 6 answered of 8 legs gives 6.0 / 8.0 = 0.75, stored as
   * DECIMAL(19,4) 0.7500, whereas integer division would give 0. The text ends at YEAR, so the
   * caller must append any extra time columns before sumOfColumns.
   */
  private final StringBuilder selectRatioColumns =
      new StringBuilder(
          "SELECT TYPE,"
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  "
              + "AS answeredcallratio, "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortdurationcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "
              + "AS shortAnsweredRatio, "
              + " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END         "
              + "AS faultratio,   "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END          "
              + "AS busyratio,   "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END    "
              + "AS usermissedcallratio,   "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END        "
              + "AS missedcallratio,"
              + "YEAR ");

  /**
   * Comma-prefixed time column names, appended after YEAR in the outer select, the middle select
   * and both GROUP BY clauses. The leading comma is what lets them follow YEAR directly.
   */
  private final StringBuilder month = new StringBuilder(" ,MONTH ");
  private final StringBuilder day = new StringBuilder(" ,DAY ");
  /**
   * Uses the alias hours, matching the DATEPART alias in the inner selects and the column name the
   * row mapper reads.
   */
  private final StringBuilder hour = new StringBuilder(" ,hours ");
  private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");
  
  /**
   * Middle SELECT: turns the per-call 0/1 flags into counts per TYPE and bucket, renaming isfault
   * to faultcount and bcount to busycount, which are the names the outer ratio columns use. Like
   * selectRatioColumns it stops at YEAR, so the same time columns must be appended after it.
   */
  private final StringBuilder sumOfColumns = 
      new StringBuilder(" FROM (SELECT "
          +"SUM(LEGCOUNT)    AS LEGCOUNT,TYPE,"
          + "   SUM(shortdurationcount)  AS shortdurationcount,"
          + "  SUM(missedcount)   AS missedcount,"
          + "   SUM(answeredcount)    AS answeredcount,"
          + "   SUM(isfault)  AS faultcount,  "
          + "   SUM(bcount)  AS busycount,"
          + "   SUM(usermissedcount)   AS usermissedcount,"
          + "YEAR ");

  /**
   * Opens the derived table that holds the UNION ALL of per-leg selects. It is closed by " ) tmp2
   * " in queryBuilder or by " ) a " in queryBuilderGauge.
   */
  private final StringBuilder from = new StringBuilder(" FROM( ");

  /**
   * Per-call row for outgoing calls. LEGCOUNT is always 1 and every counted column is a 0/1 flag,
   * so summing them counts calls per category. ANSWERCODE 10 counts as answered and anything else
   * as missed, and 30 or more sets shortdurationcount. Codes 20 to 29 count as user-missed only
   * when the call is not a fault and its cause code is outside the busy list. The OR ... IS NULL
   * is needed because NOT IN yields unknown for a null cause code, which would drop such calls
   * from user-missed. COMPANY1ST is swapped for the chosen organization column before use.
   */
  private final StringBuilder outgoingSelect = 
      new StringBuilder( " SELECT 1   AS LEGCOUNT,1 as TYPE,"
          + "  CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
          + "  CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END    AS CALLCOUNT,"
          + "   COUNT(DISTINCT USERID) AS UNIQUEPERSONNELCOUNT,"
          + "  CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END    "
          + "AS avgDurationPersonnel, "
          + "CASE  WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END  AS ANSWER10CALLSUM,"
          + " CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, " +
          "oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
          + "  CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
          + "  CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
          + "  CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
          + " CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount,  "
          + " CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND " +
          "(CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS usermissedcount,"
          + "  DATEPART(yy, oc.STARTDATETIME)  AS YEAR ");

  /**
   * Same columns as outgoingSelect, read through the ic alias of the incoming table. The two must
   * keep identical column order and count, because UNION ALL matches columns by position.
   */
  private final StringBuilder incomingSelect = 
      new StringBuilder( " SELECT 1   AS LEGCOUNT,1 as TYPE,"
          + "  CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
          + "  CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END    AS CALLCOUNT,"
          + "   COUNT(DISTINCT USERID) AS UNIQUEPERSONNELCOUNT,"
          + "  CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END    "
          + "AS avgDurationPersonnel, "
          + " CASE  WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, " +
          "ic.ENDDATETIME)) - ic.DURATION ELSE 0 END  AS ANSWER10CALLSUM,"
          + " CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, "
          + "ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
          + "  CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
          + "  CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
          + "  CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
          + " CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount, "
          + "  CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND "
          + "(CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))"
          + " THEN 1 ELSE 0 END  AS usermissedcount,  "
          + "DATEPART(yy, ic.STARTDATETIME)  AS YEAR ");

  /**
   * Internal-call row seen from the starting side. CALLCOUNT is fixed at 0 and personnel are
   * counted by STARTERUSERID. The text contains no COMPANY1ST, so the organization replace applied
   * to it changes nothing, and it pairs with groupByInternal, which omits that column.
   */
  private final StringBuilder internalStarterSelect = 
      new StringBuilder( " SELECT 1   AS LEGCOUNT,1 as TYPE,"
          + "  CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
          + "  CAST(0 AS int)   AS CALLCOUNT,"
          + "   COUNT(DISTINCT STARTERUSERID) AS UNIQUEPERSONNELCOUNT,"
          + "  CASE WHEN COUNT(DISTINCT STARTERUSERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT"
          + " STARTERUSERID) AS DECIMAL(19, 4)) END    "
          + "AS avgDurationPersonnel,  "
          + "CASE  WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
          "ELSE 0 END  AS ANSWER10CALLSUM,"
          + " CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(" +
          "SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
          + "  CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
          + "  CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
          + "  CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
          + " CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount,"
          + "   CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 " +
          "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT)" +
          " IS NULL)) THEN 1 ELSE 0 END  AS usermissedcount,"
          + "  DATEPART(yy, ints.STARTDATETIME)  AS YEAR ");

  /**
   * Internal-call row seen from the receiving side: the same shape as internalStarterSelect, but
   * read through the inte alias and counting personnel by ENDUSERID.
   */
  private final StringBuilder internalEndSelect = 
      new StringBuilder( " SELECT 1   AS LEGCOUNT,1 as TYPE,"
          + "  CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
          + "  CAST(0 AS int)    AS CALLCOUNT,"
          + "   COUNT(DISTINCT ENDUSERID) AS UNIQUEPERSONNELCOUNT,"
          + "  CASE WHEN COUNT(DISTINCT ENDUSERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT" +
          " ENDUSERID) AS DECIMAL(19, 4)) END    "
          + "AS avgDurationPersonnel,  "
          + "CASE  WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, " +
          "inte.ENDDATETIME)) - inte.DURATION ELSE 0 END  AS ANSWER10CALLSUM,"
          + " CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, " +
          "inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
          + "  CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
          + "  CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
          + "  CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
          + " CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount, "
          + "  CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND "
          + "(CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS" +
          " NULL)) THEN 1 ELSE 0 END  AS usermissedcount,  "
          + "DATEPART(yy, inte.STARTDATETIME)  AS YEAR ");

  /**
   * Day-of-week parts, one per table alias. DATEPART(dw) numbering depends on the server's
   * DATEFIRST setting; getOrganizationRatio remaps the value 1 to 7 and shifts the rest down by
   * one.
   */
  private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, oc.STARTDATETIME) " +
      "AS DAYOFWEEK ");
  private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic" +
      ".STARTDATETIME) AS DAYOFWEEK ");
  private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, " +
      "ints.STARTDATETIME) AS DAYOFWEEK ");
  private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, inte" +
      ".STARTDATETIME) AS DAYOFWEEK ");

  /**
   * Month parts per alias. Each inner select gets only the part that matches its own alias, since
   * the aliases differ between legs.
   */
  private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");
  private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic" +
      ".STARTDATETIME) AS MONTH ");
  private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm, " +
      "ints.STARTDATETIME) AS MONTH ");
  private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte" +
      ".STARTDATETIME) AS MONTH ");

  /**
   * Day-of-month parts per alias, used by the hourly, day-of-week and default bucketings.
   */
  private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");
  private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic" +
      ".STARTDATETIME) AS DAY ");
  private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd, " +
      "ints.STARTDATETIME) AS DAY ");
  private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte" +
      ".STARTDATETIME) AS DAY ");

  /**
   * Hour parts per alias, aliased hours to match the hour fragment and the mapper.
   */
  private final StringBuilder outgoingSelectHour = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");
  private final StringBuilder incomingSelectHour = new StringBuilder(", DATEPART(hh, ic" +
      ".STARTDATETIME) AS hours ");
  private final StringBuilder internalStarterSelectHour = new StringBuilder(" ,DATEPART(hh, " +
      "ints.STARTDATETIME) AS hours ");
  private final StringBuilder internalEndSelectHour = new StringBuilder(" ,DATEPART(hh, inte" +
      ".STARTDATETIME) AS hours ");

  /**
   * FROM fragments carry the table hint WITH (NOLOCK), which on SQL Server reads without taking
   * shared locks. They are appended after the time parts, so the time columns always come before
   * FROM in the inner select.
   */
  private final StringBuilder incomingFrom = new StringBuilder(" FROM Incomingcalls ic WITH " +
      "(NOLOCK) ");
  private final StringBuilder outgoingFrom = new StringBuilder(" FROM Outgoingcalls oc WITH " +
      "(NOLOCK) ");
  private final StringBuilder internalStarterFrom = new StringBuilder(" FROM Internalcalls ints " +
      "WITH (NOLOCK) ");
  private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte WITH " +
      "(NOLOCK) ");

  /**
   * closedQuery is the middle level's GROUP BY. closedQuery2 closes that level as tmp and groups
   * the outer level. The same time columns are appended after each.
   */
  private final StringBuilder closedQuery = new StringBuilder(" GROUP BY TYPE,YEAR ");
  private final StringBuilder closedQuery2 = new StringBuilder(" ) tmp GROUP BY TYPE,YEAR ");
  /**
   * Needed because the per-call select uses COUNT(DISTINCT USERID), an aggregate, so every other
   * column it reads must be grouped. STARTDATETIME is listed so the DATEPART time columns are
   * allowed. COMPANY1ST is replaced by the same organization column as in the select; replacing it
   * in only one place would leave an ungrouped column, and SQL Server would reject the query.
   */
  private final StringBuilder groupBy =
      new StringBuilder( " GROUP BY ANSWERCODE, COMPANY1ST, DURATION, ISFAULT, CAUSECODE, STARTDATETIME, ENDDATETIME ");
  /**
   * Internal variant without the organization column, matching internal selects that emit a
   * constant CALLCOUNT.
   */
  private final StringBuilder groupByInternal = new StringBuilder(" GROUP BY ANSWERCODE, DURATION, ISFAULT, CAUSECODE, STARTDATETIME, ENDDATETIME ");
  /**
   * Orders by the first and second select columns: TYPE then answeredcallratio in the bar query,
   * and answeredcallratio then shortAnsweredRatio in the gauge query.
   */
  private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 ASC, 2 ASC ");
  
  
  /**
   * Gauge counterpart of selectRatioColumns plus sumOfColumns in one fragment, with no TYPE or
   * time columns. Neither level has a GROUP BY, so the whole filtered set collapses into a single
   * row of ratios, with the same zero-leg guard and float division.
   */
  private final StringBuilder selectRatioColumnsGauge =
      new StringBuilder("SELECT "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  "
              + "AS answeredcallratio, "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortdurationcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "
              + "AS shortAnsweredRatio, "
              + " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END         "
              + "AS faultratio,   "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END          "
              + "AS busyratio,   "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END    "
              + "AS usermissedcallratio,   "
              + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END        "
              + "AS missedcallratio "
              +" FROM (SELECT "
              +"SUM(LEGCOUNT)    AS LEGCOUNT,"
              + "   SUM(shortdurationcount)  AS shortdurationcount,"
              + "  SUM(missedcount)   AS missedcount,"
              + "   SUM(answeredcount)    AS answeredcount,"
              + "   SUM(isfault)  AS faultcount,  "
              + "   SUM(bcount)  AS busycount,"
              + "   SUM(usermissedcount)   AS usermissedcount ");
  
  /**
   * Gauge per-call rows: the same flags as the bar selects but without TYPE or YEAR, since the
   * gauge is not bucketed. Column order must still match across the unioned gauge selects.
   */
  private final StringBuilder outgoingSelectGauge =
      new StringBuilder( " SELECT 1   AS LEGCOUNT,"
              + "  CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
              + "  CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END    AS CALLCOUNT,"
              + "   COUNT(DISTINCT USERID) AS UNIQUEPERSONNELCOUNT,"
              + "  CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END    "
              + "AS avgDurationPersonnel, "
              + "CASE  WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END  AS ANSWER10CALLSUM,"
              + " CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, " +
              "oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
              + "  CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
              + "  CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
              + "  CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
              + " CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount,  "
              + " CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND " +
              "(CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS usermissedcount ");

  private final StringBuilder incomingSelectGauge =
      new StringBuilder( " SELECT 1   AS LEGCOUNT,"
              + "  CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
              + "  CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END    AS CALLCOUNT,"
              + "   COUNT(DISTINCT USERID) AS UNIQUEPERSONNELCOUNT,"
              + "  CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END    "
              + "AS avgDurationPersonnel, "
              + " CASE  WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, " +
              "ic.ENDDATETIME)) - ic.DURATION ELSE 0 END  AS ANSWER10CALLSUM,"
              + " CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, "
              + "ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
              + "  CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
              + "  CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
              + "  CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
              + " CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount, "
              + "  CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND "
              + "(CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))"
              + " THEN 1 ELSE 0 END  AS usermissedcount ");

  /**
   * Internal gauge rows repeat internalStarterSelect and internalEndSelect without the time
   * column. Both are grouped with groupByInternal.
   */
  private final StringBuilder internalStarterSelectGauge =
      new StringBuilder( " SELECT 1   AS LEGCOUNT,"
              + "  CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
              + "  CAST(0 AS int)    AS CALLCOUNT,"
              + "   COUNT(DISTINCT STARTERUSERID) AS UNIQUEPERSONNELCOUNT,"
              + "  CASE WHEN COUNT(DISTINCT STARTERUSERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT"
              + " STARTERUSERID) AS DECIMAL(19, 4)) END    "
              + "AS avgDurationPersonnel,  "
              + "CASE  WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
              "ELSE 0 END  AS ANSWER10CALLSUM,"
              + " CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(" +
              "SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
              + "  CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
              + "  CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
              + "  CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
              + " CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount,"
              + "   CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 " +
              "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT)" +
              " IS NULL)) THEN 1 ELSE 0 END  AS usermissedcount ");

  private final StringBuilder internalEndSelectGauge =
      new StringBuilder( " SELECT 1   AS LEGCOUNT,"
              + "  CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END   AS shortdurationcount,"
              + "  CAST(0 AS int)    AS CALLCOUNT,"
              + "   COUNT(DISTINCT ENDUSERID) AS UNIQUEPERSONNELCOUNT,"
              + "  CASE WHEN COUNT(DISTINCT ENDUSERID) = 0 THEN 0 ELSE DURATION / CAST(COUNT(DISTINCT" +
              " ENDUSERID) AS DECIMAL(19, 4)) END    "
              + "AS avgDurationPersonnel,  "
              + "CASE  WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, " +
              "inte.ENDDATETIME)) - inte.DURATION ELSE 0 END  AS ANSWER10CALLSUM,"
              + " CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, " +
              "inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END   AS NOTANSWER10CALLSUM,"
              + "  CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END  AS missedcount,"
              + "  CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END    AS answeredcount,"
              + "  CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END  AS isfault,  "
              + " CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS bcount, "
              + "  CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND "
              + "(CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS" +
              " NULL)) THEN 1 ELSE 0 END  AS usermissedcount ");

  /**
   * Returns one entity per TYPE and time bucket. The date type, and for relative types the span
   * from minDfiff, choose the bucketing. The query is built once, then the if-chain picks a mapper
   * that reads only the columns that bucketing selected, because reading a column missing from the
   * result set makes the JDBC driver throw.
   */
  @Override
  public List<BarChartReportEntity> getOrganizationRatio(CallListReportNuxtRequest request,
                                                         String orderKey, String report) {
    // The user's locale string is read on the next line, so a user must be present in the
    // ContextManager context when this runs.
    User user = ContextManager.get().getUser();
    ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    // Only relative date types bucket by span. For all others minDiff stays 0, and every span test
    // below is short-circuited by isRelativeType.
    boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
    Long minDiff = 0L;
    if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
      // The span from minDfiff plus one. A span of 1440 becomes 1441, which still passes the <=
      // 1441 hourly test, while 1441 becomes 1442 and falls to a coarser bucketing.
      minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
    }
    // queryBuilder applies the same tests as the if-chain below, so the columns it selects line up
    // with the branch taken here for the same request.
    StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType, report);
    // Hourly buckets: YEAR, MONTH, DAY and hours are all selected, so this mapper may read them
    // all. Example: a relative request whose minDiff is 1000 lands here.
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && minDiff <= 1441L)) {
      return jdbcTemplate.query(query.toString(), new Object[0], (rs, rowNum) -> {
        return BarChartReportEntity.builder()
            .type(rs.getString("TYPE"))
            .answeredCallRatio(rs.getFloat("answeredcallratio"))
            .shortAnsweredRatio(rs.getFloat("shortAnsweredRatio"))
            .faultRatio(rs.getFloat("faultratio"))
            .busyRatio(rs.getFloat("busyratio"))
            .usermissedCallRatio(rs.getFloat("usermissedcallratio"))
            .missedCallRatio(rs.getFloat("missedcallratio"))
            .year(rs.getInt("YEAR"))
            .month(rs.getShort("MONTH"))
            .day(rs.getShort("DAY"))
            .hour(rs.getShort("hours"))
            .build();
      });
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      // Day-of-week buckets. DAYOFWEEK 1 maps to 7 and any other value d maps to d - 1, so 2
      // becomes 1 and 7 becomes 6. The cast is needed because Java promotes the subtraction to
      // int.
      return jdbcTemplate.query(query.toString(), new Object[0], (rs, rowNum) -> {
        return BarChartReportEntity.builder()
            .type(rs.getString("TYPE"))
            .answeredCallRatio(rs.getFloat("answeredcallratio"))
            .shortAnsweredRatio(rs.getFloat("shortAnsweredRatio"))
            .faultRatio(rs.getFloat("faultratio"))
            .busyRatio(rs.getFloat("busyratio"))
            .usermissedCallRatio(rs.getFloat("usermissedcallratio"))
            .missedCallRatio(rs.getFloat("missedcallratio"))
            .year(rs.getInt("YEAR"))
            .dayOfWeek((rs.getShort("DAYOFWEEK") == 1 ? 7 : (short) (rs.getShort("DAYOFWEEK") - 1))).build();
      });
    } else if (request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041L && minDiff > 44641L))) {
      // Monthly buckets. This range is tested before the yearly one, so a value such as 526000,
      // which also satisfies >= 525600, still maps by month. 44641 itself is excluded by the
      // strict > and falls to the day mapper at the end.
      return jdbcTemplate.query(query.toString(), new Object[0], (rs, rowNum) -> {
        return BarChartReportEntity.builder()
            .type(rs.getString("TYPE"))
            .answeredCallRatio(rs.getFloat("answeredcallratio"))
            .shortAnsweredRatio(rs.getFloat("shortAnsweredRatio"))
            .faultRatio(rs.getFloat("faultratio"))
            .busyRatio(rs.getFloat("busyratio"))
            .usermissedCallRatio(rs.getFloat("usermissedcallratio"))
            .missedCallRatio(rs.getFloat("missedcallratio"))
            .year(rs.getInt("YEAR")).month(rs.getShort("MONTH"))
            .build();
      });
    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600L)) {
      // Yearly buckets, reading only TYPE, the ratios and YEAR. For relative types this is reached
      // when minDiff exceeds 527041, e.g. 600000; smaller values at or above 525600 were already
      // taken by the monthly branch.
      return jdbcTemplate.query(query.toString(), new Object[0], (rs, rowNum) -> {
        return BarChartReportEntity.builder()
            .type(rs.getString("TYPE"))
            .answeredCallRatio(rs.getFloat("answeredcallratio"))
            .shortAnsweredRatio(rs.getFloat("shortAnsweredRatio"))
            .faultRatio(rs.getFloat("faultratio"))
            .busyRatio(rs.getFloat("busyratio"))
            .usermissedCallRatio(rs.getFloat("usermissedcallratio"))
            .missedCallRatio(rs.getFloat("missedcallratio"))
            .year(rs.getInt("YEAR"))
            .build();
      });
    } else {
      // Every remaining case uses year, month and day buckets, matching the final else in
      // ratioColumns. This includes relative spans from 1442 through 44641 and date types not
      // named above.
      return jdbcTemplate.query(query.toString(), new Object[0], (rs, rowNum) -> {
        return BarChartReportEntity.builder()
            .type(rs.getString("TYPE"))
            .answeredCallRatio(rs.getFloat("answeredcallratio"))
            .shortAnsweredRatio(rs.getFloat("shortAnsweredRatio"))
            .faultRatio(rs.getFloat("faultratio"))
            .busyRatio(rs.getFloat("busyratio"))
            .usermissedCallRatio(rs.getFloat("usermissedcallratio"))
            .missedCallRatio(rs.getFloat("missedcallratio"))
            .year(rs.getInt("YEAR")).month(rs.getShort("MONTH"))
            .day(rs.getShort("DAY"))
            .build();
      });
    }
  }

  /**
   * Builds an ungrouped ratio query over all matching calls and maps each row to an entity that
   * carries only the six ratios.
   */
  @Override
  public List<BarChartReportEntity> getOrganizationRatioGauge(CallListReportNuxtRequest request, String orderKey,
                                                              String report) {
    StringBuilder query = queryBuilderGauge(request, report);
    // With no matching calls the aggregates still return one row, but its sums are NULL. The zero
    // guard is then not taken and each ratio is NULL, which getFloat reports as 0.0.
    return jdbcTemplate.query(query.toString(), new Object[0], (rs, rowNum) -> {
      return BarChartReportEntity.builder()
          .answeredCallRatio(rs.getFloat("answeredcallratio"))
          .shortAnsweredRatio(rs.getFloat("shortAnsweredRatio"))
          .faultRatio(rs.getFloat("faultratio"))
          .busyRatio(rs.getFloat("busyratio"))
          .usermissedCallRatio(rs.getFloat("usermissedcallratio"))
          .missedCallRatio(rs.getFloat("missedcallratio"))
          .build();
    });
  }

  /**
   * Assembles the gauge SQL in order: optional leading text from the where-clause object, the
   * gauge ratio heads, and the unioned per-leg rows chosen by direction and the internal-call
   * switch. Then come the closing aliases, the value filter and ORDER BY. Busy codes are
   * substituted before the archive rewrite, so that rewrite sees finished text.
   */
  private StringBuilder queryBuilderGauge(CallListReportNuxtRequest request, String report) {
    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    // Internal legs are added only when the request asks for them and ReportHelper also allows
    // them for this entry; both must be true.
    boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
    // The property value is pasted verbatim into every IN (:busyCode) list. It must therefore be
    // text SQL Server accepts inside IN (...) against CAUSECODE cast to BIGINT, such as
    // comma-separated integers.
    String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();
    report = report.toLowerCase();
    // Lower-casing first makes the match case-insensitive, so "Site" becomes "site" and selects
    // SITE1ST. Any value other than site, department or user falls back to COMPANY1ST, and a null
    // report throws at toLowerCase.
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" : report.equals("department") ? "DEPARTMENT1ST" : report.equals("user") ? "USER1ST" : "COMPANY1ST";
    StringBuilder query = new StringBuilder();
    // Text from the where-clause object goes ahead of the SELECT only when it is non-empty. The
    // per-leg where clauses appended later come from the same object.
    if (!clauses.getWithData().isEmpty()) {
      query.append(clauses.getWithData());
    }

    // The gauge heads end inside the summing level's select list, so the next fragment must be the
    // from opening.
    query.append(selectRatioColumnsGauge);
    // OUTGOING uses the outgoing table plus internal calls from the starting side. INCOMING uses
    // the incoming table plus the receiving side. Any other direction unions all of them.
    switch (request.getDirection()) {
      case OUTGOING:
        if (includeInternal) {
          // The organization replace is applied to both the select and groupBy, so the column
          // inside CALLCOUNT is also grouped. The internal leg uses groupByInternal unchanged.
          query.append(from).append(outgoingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery))
              .append(outgoingFrom)
              .append(clauses.getOutgoing())
              .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery))
              .append(union).append(internalStarterSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery))
              .append(internalStarterFrom)
              .append(clauses.getInternalStarter())
              .append(groupByInternal);
        } else {
          query.append(from).append(outgoingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(outgoingFrom)
              .append(clauses.getOutgoing())
              .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery));
        }
        break;
      case INCOMING:
        if (includeInternal) {
          query.append(from).append(incomingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(incomingFrom)
              .append(clauses.getIncoming())
              .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery))
              .append(union).append(internalEndSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery))
              .append(internalEndFrom)
              .append(clauses.getInternalEnd())
              .append(groupByInternal);
        } else {
          query.append(from).append(incomingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(incomingFrom)
              .append(clauses.getIncoming())
              .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery));
        }
        break;
      default:
        // Combined direction with internal calls: four legs in the order outgoing, incoming,
        // internal starter, internal end. Each is followed by its own where clause and GROUP BY
        // before the next UNION ALL.
        if (includeInternal) {
          query.append(from).append(outgoingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery))
          .append(outgoingFrom)
          .append(clauses.getOutgoing())
          .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(union)
          .append(incomingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(incomingFrom).append(clauses.getIncoming())
          .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(union)
          .append(internalStarterSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery))
          .append(internalStarterFrom)
          .append(clauses.getInternalStarter())
          .append(groupByInternal).append(union)
          .append(internalEndSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(internalEndFrom)
          .append(clauses.getInternalEnd())
          .append(groupByInternal);
        } else {
          // Combined direction without internal calls: only the outgoing and incoming legs.
          query.append(from)
          .append(outgoingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(outgoingFrom)
          .append(clauses.getOutgoing())
          .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery))
          .append(union).append(incomingSelectGauge.toString().replace("COMPANY1ST", organizationTitleForQuery)).append(incomingFrom)
          .append(clauses.getIncoming())
          .append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery));
        }
        break;
    }
    // Closes the inner union as a. The value filter that follows applies to those per-call rows
    // before they are summed.
    query.append(" ) a  ");
    // The filter text is followed by " ) b ", which closes the summing level opened by
    // selectRatioColumnsGauge, so the outer ratio select reads one summed row.
    query.append(CallListUtil.callDetailsGaugeValueFilterWhereClause(request))
        .append(" ) b ");
    // Sorts by the first two ratio columns. With the single result row this query returns, the
    // output is unchanged.
    query.append(orderBy);
    // A plain text replace across the whole query, reaching every bcount and usermissedcount
    // expression in every leg at once.
    query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
    // The archive rewrite receives the finished text, and its result replaces the builder that is
    // logged and returned.
    query = utility.turnQueryIntoArchive(query, request);
    getLogger().debug("QUERY:: " + query.toString());
    return query;
  }

  /**
   * Assembles the bar SQL in four steps: the outer and middle select heads from ratioColumns, the
   * unioned per-leg selects with their time parts, the closing alias and value filter, and then
   * groupByDistributor and ORDER BY. Each step appends to the same builder, so the order cannot
   * change. The three direction branches differ only in which leg builder they call.
   */
  private StringBuilder queryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff,
                                     boolean isRelativeType, String report) {

    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
    String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();
    report = report.toLowerCase();
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" : report.equals("department") ? "DEPARTMENT1ST" : report.equals("user") ? "USER1ST" : "COMPANY1ST";
    StringBuilder query = new StringBuilder();

    if (!clauses.getWithData().isEmpty()) {
      query.append(clauses.getWithData());
    }

    // Must run before any leg builder. It writes the outer and middle select heads, and the middle
    // head ends where the leg builders' " FROM( " begins.
    ratioColumns(request, minDiff, isRelativeType, query);

    switch (request.getDirection()) {
      case OUTGOING:
        if (includeInternal) {
          // Both the plain and the internal variant leave the derived table open for the closing
          // alias appended after the if.
          internalStarterOutgoingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
        } else {
          outgoingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
        }
        // Closes the unioned per-call rows as tmp2. The value filter that follows applies per
        // call, before the middle level sums them.
        query.append(" ) tmp2 ");
        query.append(CallListUtil.callDetailsGaugeValueFilterWhereClause(request));
        // Adds the middle GROUP BY, closes the middle level as tmp and adds the outer GROUP BY,
        // each with the same time columns that ratioColumns selected.
        groupByDistributor(request, minDiff, isRelativeType, query);
        query.append(orderBy);
        // Replacing variables in query
        query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
        // Busy codes were replaced just above, so the archive rewrite receives text without
        // placeholders.
        query = utility.turnQueryIntoArchive(query, request);
        break;
      case INCOMING:
        if (includeInternal) {
          // Incoming legs pair with the receiving side of internal calls, counted by ENDUSERID.
          internalEndIncomingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
        } else {
          incomingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
        }
        query.append(" ) tmp2 ");
        query.append(CallListUtil.callDetailsGaugeValueFilterWhereClause(request));
        groupByDistributor(request, minDiff, isRelativeType, query);
        query.append(orderBy);
        // Replacing variables in query
        query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
        query = utility.turnQueryIntoArchive(query, request);
        break;
      // Any direction other than OUTGOING or INCOMING reports both directions together.
      default:
        if (includeInternal) {
          incomingOutgoingInternalQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
        } else {
          incomingOutgoingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
        }
        query.append(" ) tmp2 ");
        query.append(CallListUtil.callDetailsGaugeValueFilterWhereClause(request));
        groupByDistributor(request, minDiff, isRelativeType, query);
        query.append(orderBy);
        // Replacing variables in query
        query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
        query = utility.turnQueryIntoArchive(query, request);
        break;
    }
    getLogger().debug("QUERY:: " + query.toString());

    return query;
  }

  /**
   * Writes the outer and middle select heads with matching time columns, using the five-way
   * bucketing test that the time distributors and groupByDistributor repeat. Branch order decides
   * overlaps: minDiff 526000 hits the monthly branch before the yearly one.
   */
  private void ratioColumns(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, StringBuilder query) {
    if (request.getDateType() == 1 || request.getDateType() ==  2 || (isRelativeType && (minDiff <= 1441L))) {
      // Hourly: MONTH, DAY and hours follow YEAR in both heads.
      query.append(selectRatioColumns).append(month).append(day).append(hour).append(sumOfColumns).append(month).append(day).append(hour);
    } else if ((request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041L && minDiff > 44641L)))) {
      query.append(selectRatioColumns).append(month).append(sumOfColumns).append(month);
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      // Day-of-week: the heads also carry MONTH and DAY, so rows are grouped by date as well as by
      // weekday.
      query.append(selectRatioColumns).append(month).append(day).append(dayOfWeek).append(sumOfColumns).append(month).append(day)
          .append(dayOfWeek);
    } else if ((request.getDateType() == 8 || (isRelativeType && minDiff >= 525600L))){
      // Yearly: only YEAR, so no time fragment goes between the heads.
      query.append(selectRatioColumns).append(sumOfColumns);
    } else {
      // Default: YEAR, MONTH and DAY.
      query.append(selectRatioColumns).append(month).append(day).append(sumOfColumns).append(month).append(day);
    }
  }

  /**
   * Appends one outgoing leg: the derived-table opening, the per-call select with the organization
   * column swapped in, the time parts and FROM with its where clause from outgoingTimeDistributor,
   * and then the GROUP BY. It leaves the derived table open for more UNION ALL legs.
   */
  private void outgoingQueryBuilder(CallListReportNuxtRequest request, String report, Long minDiff,
                                    boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    report = report.toLowerCase();
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" : report.equals("department") ? "DEPARTMENT1ST" : report.equals("user") ? "USER1ST" : "COMPANY1ST";
    // The select text ends at YEAR, so the distributor must add the time parts right after this,
    // before FROM.
    query.append(from).append(outgoingSelect.toString().replace("COMPANY1ST", organizationTitleForQuery));

    outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);

    // The same organization swap as in the select is required here, so the column inside CALLCOUNT
    // stays in the GROUP BY.
    query.append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery));
  }

  /**
   * Incoming counterpart of outgoingQueryBuilder, using the ic alias fragments and the incoming
   * where clause.
   */
  private void incomingQueryBuilder(CallListReportNuxtRequest request, String report, Long minDiff,
                                    boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    report = report.toLowerCase();
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" :
        report.equals("department") ? "DEPARTMENT1ST" :
            report.equals("user") ? "USER1ST" : "COMPANY1ST";
    query.append(from).append(incomingSelect.toString().replace("COMPANY1ST",
        organizationTitleForQuery));

    incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);

    query.append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery));
  }

  /**
   * Outgoing leg followed by an internal-starter leg joined with UNION ALL. It relies on
   * outgoingQueryBuilder having opened the derived table, so it does not append from again.
   */
  private void internalStarterOutgoingQueryBuilder(CallListReportNuxtRequest request, String report,
                                                   Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    report = report.toLowerCase();
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" : report.equals("department") ? "DEPARTMENT1ST" : report.equals("user") ? "USER1ST" : "COMPANY1ST";
    outgoingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
    // The replace has no effect on internalStarterSelect, which contains no COMPANY1ST.
    query.append(union).append(internalStarterSelect.toString().replace("COMPANY1ST", organizationTitleForQuery));

    internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    query.append(groupByInternal);
  }

  /**
   * Incoming leg followed by an internal-end leg joined with UNION ALL, mirroring
   * internalStarterOutgoingQueryBuilder.
   */
  private void internalEndIncomingQueryBuilder(CallListReportNuxtRequest request, String report,
                                               Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    report = report.toLowerCase();
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" : report.equals("department") ? "DEPARTMENT1ST" : report.equals("user") ? "USER1ST" : "COMPANY1ST";
    incomingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
    query.append(union).append(internalEndSelect.toString().replace("COMPANY1ST", organizationTitleForQuery));

    internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    query.append(groupByInternal);
  }

  /**
   * Outgoing and incoming legs in one derived table. The outgoing leg must come first because only
   * it is preceded by from; the incoming leg follows after UNION ALL.
   */
  private void incomingOutgoingQueryBuilder(CallListReportNuxtRequest request, String report,
                                            Long minDiff,
                                            boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    report = report.toLowerCase();
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" :
        report.equals("department") ? "DEPARTMENT1ST" : report.equals("user") ? "USER1ST" : "COMPANY1ST";
    query.append(from).append(outgoingSelect.toString().replace("COMPANY1ST", organizationTitleForQuery));
    outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    query.append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery))
        .append(union).append(incomingSelect.toString().replace("COMPANY1ST", organizationTitleForQuery));

    incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    query.append(groupBy.toString().replace("COMPANY1ST", organizationTitleForQuery));
  }

  /**
   * Extends incomingOutgoingQueryBuilder with internal-starter and internal-end legs, each joined
   * with UNION ALL and grouped by groupByInternal, for four legs in total.
   */
  private void incomingOutgoingInternalQueryBuilder(CallListReportNuxtRequest request, String report,
                                                    Long minDiff,
                                                    boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    report = report.toLowerCase();
    String organizationTitleForQuery = report.equals("site") ? "SITE1ST" :
        report.equals("department") ? "DEPARTMENT1ST" : report.equals("user") ? "USER1ST" : "COMPANY1ST";
    incomingOutgoingQueryBuilder(request, report, minDiff, isRelativeType, clauses, query);
    query.append(union).append(internalStarterSelect.toString().replace("COMPANY1ST", organizationTitleForQuery));
    internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    query.append(groupByInternal);
    query.append(union).append(internalEndSelect.toString().replace("COMPANY1ST", organizationTitleForQuery));
    internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    query.append(groupByInternal);
  }

  /**
   * Closes both summing levels: closedQuery groups the middle level, and closedQuery2 closes it as
   * tmp and groups the outer level. Each is followed by the same time columns ratioColumns put in
   * the select heads; a mismatch would leave a selected column ungrouped.
   */
  private void groupByDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, StringBuilder query) {
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && (minDiff <= 1441L))) {
      query.append(closedQuery).append(month).append(day).append(hour).append(closedQuery2).append(month).append(day).append(hour);
    } else if (request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041L && minDiff > 44641L))) {
      query.append(closedQuery).append(month).append(closedQuery2).append(month);
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      query.append(closedQuery).append(month).append(day).append(dayOfWeek).append(closedQuery2).append(month).append(day)
          .append(dayOfWeek);
    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600L)) {
      // Yearly: both levels group by TYPE and YEAR only.
      query.append(closedQuery).append(closedQuery2);
    } else {
      query.append(closedQuery).append(month).append(day).append(closedQuery2).append(month).append(day);
    }
  }

  /**
   * Appends the outgoing leg's time parts, FROM and where clause. The branches repeat the tests of
   * ratioColumns in the same order, so the inner select emits exactly the columns the middle level
   * sums and groups by. SQL Server rejects the query if a column named in the middle head is
   * missing here.
   */
  private void outgoingTimeDistributor(CallListReportNuxtRequest request, Long minDiff,
                                       boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && (minDiff <= 1441L))) {
      // Hourly: the month, day and hour parts of STARTDATETIME.
      query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectHour).append(outgoingFrom).append(clauses.getOutgoing());
    } else if (request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041L && minDiff > 44641L))) {
      query.append(outgoingSelectMonth).append(outgoingFrom).append(clauses.getOutgoing());
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectDayOfWeek).append(outgoingFrom).append(clauses.getOutgoing());
    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600L)){
      // Yearly: YEAR is already in the select text, so only FROM and the where clause follow.
      query.append(outgoingFrom).append(clauses.getOutgoing());
    } else {
      query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingFrom).append(clauses.getOutgoing());
    }
  }

  /**
   * Incoming copy of outgoingTimeDistributor using the ic alias fragments. Its branch tests must
   * stay identical to the others.
   */
  private void incomingTimeDistributor(CallListReportNuxtRequest request, Long minDiff,
                                       boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && (minDiff <= 1441L))) {
      query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectHour).append(incomingFrom).append(clauses.getIncoming());
    } else if (request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041L && minDiff > 44641L))) {
      query.append(incomingSelectMonth).append(incomingFrom).append(clauses.getIncoming());
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectDayOfWeek).append(incomingFrom)
          .append(clauses.getIncoming());
    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600L)){
      query.append(incomingFrom).append(clauses.getIncoming());
    } else {
      query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingFrom).append(clauses.getIncoming());
    }
  }

  /**
   * Internal-starter copy using the ints alias fragments and the internal-starter where clause.
   */
  private void internalStarterTimeDistributor(CallListReportNuxtRequest request, Long minDiff,
                                              boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && (minDiff <= 1441L))) {
      query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectHour)
          .append(internalStarterFrom).append(clauses.getInternalStarter());
    } else if (request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041L && minDiff > 44641L))) {
      query.append(internalStarterSelectMonth).append(internalStarterFrom).append(clauses.getInternalStarter());
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectDayOfWeek)
          .append(internalStarterFrom).append(clauses.getInternalStarter());
    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600L)){
      query.append(internalStarterFrom).append(clauses.getInternalStarter());
    } else {
      query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterFrom)
          .append(clauses.getInternalStarter());
    }
  }

  /**
   * Internal-end copy using the inte alias fragments and the internal-end where clause.
   */
  private void internalEndTimeDistributor(CallListReportNuxtRequest request, Long minDiff,
                                          boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    if (request.getDateType() == 1 || request.getDateType() == 2 || (isRelativeType && (minDiff <= 1441L))) {
      query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectHour)
          .append(internalEndFrom).append(clauses.getInternalEnd());
    } else if (request.getDateType() == 7 || (isRelativeType && (minDiff <= 527041L && minDiff > 44641L))) {
      query.append(internalEndSelectMonth).append(internalEndFrom).append(clauses.getInternalEnd());
    } else if (request.getDateType() == 3 || request.getDateType() == 4) {
      query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectDayOfWeek)
          .append(internalEndFrom).append(clauses.getInternalEnd());
    } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600L)){
      query.append(internalEndFrom).append(clauses.getInternalEnd());
    } else {
      query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndFrom)
          .append(clauses.getInternalEnd());
    }
  }

  /**
   * All four collaborators arrive through this constructor and are assigned once; nothing in the
   * class reassigns them.
   */
  public CallOrganizationRatioBarReportRepository(final DateTimeUtility dateTimeUtility,
                                                  final IPropertiesRepository propertiesRepository,
                                                  final ReportUtility utility,
                                                  final JdbcTemplate jdbcTemplate) {
    this.dateTimeUtility = dateTimeUtility;
    this.propertiesRepository = propertiesRepository;
    this.utility = utility;
    this.jdbcTemplate = jdbcTemplate;
  }
}
