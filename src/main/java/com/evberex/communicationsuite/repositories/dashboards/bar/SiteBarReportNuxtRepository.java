/*
 * Builds one SQL Server query that ranks sites by a caller-chosen column over outgoing, incoming
 * and, when enabled, internal call records, runs it, and returns per-site bar-chart rows cut into
 * hour, day, weekday, month or year buckets. getSiteCosts works out the bucket from the request's
 * date type or relative span, gets the SQL from queryBuilder, and maps rows with the mapper for
 * that bucket. queryBuilder picks a direction branch and hands off to the per-direction builders,
 * which call the time distributors and combineCallTableColumns. All of these repeat the same date
 * tests, so they must keep picking the same branch, or the UNION ALL arms and the columns read
 * back stop lining up. The final StringBuilder fields are shared SQL fragments that are only read
 * and never appended to.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Each call keeps its own state in a local StringBuilder. The fields hold either
 * constructor-injected collaborators or SQL fragments that no method changes. Appending to a
 * fragment field would therefore change every later query built by this instance.
 */
@Repository
public class SiteBarReportNuxtRepository implements ISiteBarReportNuxtRepository, LoggerSupport {

    /**
     * Used only to measure the span of a relative date range, which picks the time bucket.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Supplies turnQueryIntoArchive. Its result replaces the assembled query right before it is
     * logged and returned.
     */
    private ReportUtility utility;
    /**
     * Looked up once per query for the BusyCauseCodes property. Its value is pasted into every
     * busy-code placeholder.
     */
    private IPropertiesRepository propertiesRepository;

    /**
     * Direction codes matched against request.getDirection(). Any other value falls into the
     * switch default, which combines incoming, outgoing and optionally internal calls.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Runs the finished SQL text. No bind parameters are passed, so every value has to be inlined
     * into the string beforehand.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps duplicate rows, so the sums and window sums applied later count every row
     * from every arm.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    
    /**
     * Opens the CTE uniquePersonnalCountByOrg, which gives each site's number of distinct users
     * with an answered call. The CASE turns USERID into NULL when ANSWERCODE is not 10, and
     * COUNT(DISTINCT) skips NULLs, so a site with only unanswered calls scores 0. This first inner
     * SELECT fixes the column names USERID and SITEID for every UNION ALL arm added after it.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByOrg AS "
    		+ " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, SITEID FROM "
    		+ "( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,STARTERSITEID AS SITEID FROM ");
    /**
     * The same CTE text, but with a leading comma. It is used when clauses.getWithData() already
     * opened a WITH list, so the CTE becomes the next entry in that list rather than a second
     * WITH.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByOrg AS "
    		+ " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, SITEID FROM "
    		+ "( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,STARTERSITEID AS SITEID FROM ");
    
    /**
     * Table fragments for the CTE arms. The where clause appended after each one is also appended
     * after the aliased FROM fragments below, where the joined Sites alias differs (sites or s),
     * so the clause can rely only on the call-table alias.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    
    /**
     * Grouping by site, user and answer code shrinks the rows fed to the outer count but does not
     * change the distinct user count per site.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY STARTERSITEID,USERID, ANSWERCODE ");
    /**
     * Closes derived table B, groups it by SITEID to produce one count per site, and closes the
     * CTE's parentheses.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by SITEID) ");
    
    /**
     * Reduces each per-source ranking select to one row per site.
     */
    private final StringBuilder subQueryGroupBy = new StringBuilder(" GROUP BY sites.SITENAME,sites.SITECODE, sites.SITEID ");
    /**
     * Closes the union of per-source top-5 lists as sit and sums them again per site. A site that
     * appears in several lists, for example in both incoming and outgoing, is ranked on its
     * combined totals.
     */
    private final StringBuilder subSubQueryOrder = new StringBuilder(") sit GROUP BY sit.sitename,sit.SITECODE, sit.siteid  ");
    /**
     * Closes the top-5 ranking select as sit1; the IN test in combineStart reads only sit1.siteid.
     */
    private final StringBuilder subQueryOrder = new StringBuilder(" ) sit1 ");
    /**
     * SQL Server rejects ORDER BY inside a subquery unless TOP, OFFSET or FOR XML is present, so
     * OFFSET 0 ROWS lets the preceding ORDER BY stand. The CASE then keeps the siteid of top-5
     * sites and sets every other row's siteid to -1.
     */
    private final StringBuilder subQueryAfterOrder = new StringBuilder(" OFFSET 0 ROWS ) THEN siteid ELSE -1 END) AS siteid,");

    /**
     * Per-site ranking aggregates for outgoing calls, attributed to the starter site. callCount
     * counts rows with SITE1ST = 1. Answered means ANSWERCODE 10, short-answered means 30 or
     * above, and missed means 20 to 29, not a fault, and a cause code outside the busy list or
     * null. The induration sums are end minus start in seconds, less DURATION. For example, a call
     * from 10:00:00 to 10:02:00 with DURATION 100 adds 20. The column order has to match the other
     * three ranking fragments for UNION ALL.
     */
    private final StringBuilder outgoingStart = new StringBuilder(
            " sites.SITENAME AS sitename,sites.SITECODE AS SITECODE, "
            + "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " COUNT(*) AS COUNT, SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, "
            + "SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount,  "
            + "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)          AS bcount, "
            + "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration, "
            + "sites.SITEID AS siteid FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites sites ON oc.STARTERSITEID = sites.SITEID ");
    /**
     * Incoming counterpart of outgoingStart, also joined on STARTERSITEID. It uses the same
     * columns in the same order, so either fragment can be an arm of the ranking union.
     */
    private final StringBuilder incomingStart = new StringBuilder(
            " sites.SITENAME AS sitename,sites.SITECODE AS SITECODE,  "
            + "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " COUNT(*) AS COUNT, SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, "
            + "SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, "
            + "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, "
            + "sites.SITEID AS siteid FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites sites ON ic.STARTERSITEID = sites.SITEID ");
    /**
     * Internal calls ranked by the starter site and counting distinct STARTERUSERID. SUM(CAST(0 AS
     * int)) keeps a callCount column at 0, so the arm still lines up column by column with the
     * incoming and outgoing arms.
     */
    private final StringBuilder internalStarterStart = new StringBuilder(
            " sites.SITENAME AS sitename,sites.SITECODE AS SITECODE,  "
            + "COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " COUNT(*) AS COUNT, SUM(CAST(0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, "
            + "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration, "
            + "sites.SITEID AS siteid FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites sites ON ints.STARTERSITEID = sites.SITEID ");
    /**
     * Internal calls ranked by the end site, joined on ENDSITEID and counting distinct ENDUSERID.
     * With both internal fragments in play, one internal call between two sites adds to the
     * starter site and to the end site.
     */
    private final StringBuilder internalEndStart = new StringBuilder(
            " sites.SITENAME AS sitename,sites.SITECODE AS SITECODE, "
            + "COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " COUNT(*) AS COUNT, SUM(CAST(0 AS int))  AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, "
            + "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration, "
            + "sites.SITEID AS siteid FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites sites ON inte.ENDSITEID = sites.SITEID ");

    /**
     * Detail select for outgoing calls per site and year. Its column order (sitename, SITECODE,
     * UNIQUEPERSONNELCOUNT, siteid, COUNT, ...) differs from the ranking fragments and must match
     * the other three detail selects. The time-distributor methods append the bucket columns, the
     * FROM clause and the GROUP BY.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(
            " SELECT s.SITENAME AS sitename,s.SITECODE AS SITECODE,  "
            + "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " s.SITEID as siteid, COUNT(*) AS COUNT, SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, "
            + "SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, "
            + "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, oc.STARTDATETIME) AS YEAR ");
    /**
     * Incoming detail select, column for column the same as outgoingSelect, so it can be unioned
     * with it.
     */
    private final StringBuilder incomingSelect = new StringBuilder(
            " SELECT s.SITENAME AS sitename,s.SITECODE AS SITECODE, "
            + "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " s.SITEID AS siteid, COUNT(*) AS COUNT, SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, "
            + "SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, "
            + "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ic.STARTDATETIME) AS YEAR ");
    /**
     * Internal detail select keyed by the starter site and counting distinct STARTERUSERID.
     * callCount is a constant 0 so the union columns stay aligned.
     */
    private final StringBuilder internalStarterSelect = new StringBuilder(
            " SELECT s.SITENAME AS sitename,s.SITECODE AS SITECODE, "
            + "COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " s.SITEID AS siteid, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, "
            + "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ints.STARTDATETIME) AS YEAR ");
    /**
     * Internal detail select keyed by the end site and counting distinct ENDUSERID. It starts with
     * SELECT and has no leading space, but it is always appended right after the union fragment,
     * which ends in a space.
     */
    private final StringBuilder internalEndSelect = new StringBuilder(
            "SELECT s.SITENAME AS sitename,s.SITECODE AS SITECODE, "
            + "COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT,"
            + " s.SITEID AS siteid, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
            + "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, "
            + "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, "
            + "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, "
            + "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, inte.STARTDATETIME) AS YEAR ");

    /**
     * Opens the outer query: a DISTINCT select whose siteid is a CASE with an IN subquery. That
     * subquery sums the per-source top-5 rows per site, including UNIQUEPERSONNELCOUNT, which is
     * summed across sources rather than counted again. Its derived table is left open for the
     * per-source SELECT * ... t5 arms.
     */
    private final StringBuilder combineStart = new StringBuilder("SELECT DISTINCT sitename,SITECODE, "
            + "(CASE WHEN siteid IN (SELECT sit1.siteid "
            + "FROM (SELECT TOP 5 sit.sitename          AS sitename, "
            + "SUM(sit.count)           AS COUNT, "
            + "SUM(sit.callCount)       AS callCount, "
            + "SUM(sit.duration)        AS duration, "
            + "SUM(sit.cost)            AS cost, "
            + "SUM(answeredcount)        AS answeredcount, "
            + "SUM(unansweredcount)      AS unansweredcount, "
            + "SUM(notansweredcount)      AS notansweredcount, "
            + "SUM(shortansweredcount)   AS shortansweredcount, "
            + "SUM(isfault)              AS isfault, "
            + "SUM(bcount)               AS bcount, "
            + "SUM(missedcount)          AS missedcount, "
            + "SUM(answeredinduration)   AS answeredinduration, "
            + "SUM(unansweredinduration) AS unansweredinduration, "
            + "SUM(UNIQUEPERSONNELCOUNT) AS UNIQUEPERSONNELCOUNT, "
            + "sit.siteid            AS siteid,sit.SITECODE AS SITECODE FROM ( ");

    /**
     * Window sums partitioned by sitename plus the bucket columns filled in for :partition. Each
     * detail row therefore carries the totals of every arm for its site and period. For example,
     * outgoing COUNT 12 and incoming COUNT 8 for one site and hour both become 20, and DISTINCT
     * then collapses them into one row. Rows whose siteid became -1 still partition by their own
     * sitename.
     */
    private final StringBuilder combineSelect = new StringBuilder(" SUM(COUNT) OVER (PARTITION BY sitename, :partition) COUNT, "
            + "SUM(callCount) OVER (PARTITION BY sitename, :partition)            callCount, "
            + "SUM(duration) OVER (PARTITION BY sitename, :partition)             duration, "
            + "SUM(cost) OVER (PARTITION BY sitename, :partition)                 cost, "
            + "SUM(answeredcount) OVER (PARTITION BY sitename, :partition)        answeredcount, "
            + "SUM(unansweredcount) OVER (PARTITION BY sitename, :partition)      unansweredcount, "
            + "SUM(notansweredcount) OVER (PARTITION BY sitename, :partition)      notansweredcount, "
            + "UNIQUEPERSONCOUNTBYORGANIZATION, "
            + "SUM(shortansweredcount) OVER (PARTITION BY sitename, :partition)   shortansweredcount, "
            + "SUM(isfault) OVER (PARTITION BY sitename, :partition)              isfault, "
            + "SUM(bcount) OVER (PARTITION BY sitename, :partition)               bcount, "
            + "SUM(missedcount) OVER (PARTITION BY sitename, :partition)          missedcount, "
            + "SUM(answeredinduration) OVER (PARTITION BY sitename, :partition)   answeredinduration, "
            + "SUM(unansweredinduration) OVER (PARTITION BY sitename, :partition) unansweredinduration, "
            + "YEAR ");

    /**
     * Opens the derived table that holds the UNION ALL of the detail selects.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    
    /**
     * Closes the detail union as c and attaches each site's distinct answered-user count. A row
     * relabelled -1 matches no CTE row unless some site has id -1, so its count is NULL, and
     * getLong reads that as 0.
     */
    private final StringBuilder closeCombineSelect = new StringBuilder(" ) c LEFT JOIN uniquePersonnalCountByOrg UC on UC.SITEID= c.siteid ");

    /**
     * Base grouping by year and site columns. The distributors append the finer DATEPART terms,
     * which must match the bucket columns they add to the select.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, oc.STARTDATETIME) ,oc.STARTERSITEID,s.SITEID,s.SITENAME,s.SITECODE ");
    /**
     * Incoming grouping, keyed by STARTERSITEID like outgoing.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ic.STARTDATETIME) ,ic.STARTERSITEID,s.SITEID,s.SITENAME,s.SITECODE  ");
    /**
     * Internal grouping by the starter site.
     */
    private final StringBuilder internalStarterGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ints.STARTDATETIME) ,ints.STARTERSITEID, s.SITEID, s.SITENAME,s.SITECODE  ");
    /**
     * Internal grouping by the end site, matching the ENDSITEID join in internalEndFrom.
     */
    private final StringBuilder internalEndGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, inte.STARTDATETIME) ,inte.ENDSITEID,s.SITEID,s.SITENAME,s.SITECODE  ");

    /**
     * Day-of-week grouping terms, added only in the weekday bucket next to their select columns
     * below.
     */
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, oc.STARTDATETIME)");
    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME)");
    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, inte.STARTDATETIME)");
    /**
     * DAYOFWEEK select columns. The mapper converts the value so that Monday is 1.
     */
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK ");
    /**
     * Outer column list entry so DAYOFWEEK passes through the combine select.
     */
    private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");

    /**
     * Month grouping terms, used in the hourly, weekday, monthly and daily buckets.
     */
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder(", DATEPART(mm, oc.STARTDATETIME)");
    private final StringBuilder incomingMonthGroupBy = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME)");
    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(", DATEPART(mm, ints.STARTDATETIME)");
    private final StringBuilder internalEndMonthGroupBy = new StringBuilder(", DATEPART(mm, inte.STARTDATETIME)");
    /**
     * MONTH select columns for the detail arms.
     */
    private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");
    private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm, ints.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte.STARTDATETIME) AS MONTH ");

    /**
     * Outer column list entry for MONTH.
     */
    private final StringBuilder month = new StringBuilder(" ,MONTH ");

    /**
     * Day-of-month grouping terms, used in the hourly, weekday and daily buckets.
     */
    private final StringBuilder outgoingDayGroupBy = new StringBuilder(", DATEPART(dd, oc.STARTDATETIME)");
    private final StringBuilder incomingDayGroupBy = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME)");
    private final StringBuilder internalStarterDayGroupBy = new StringBuilder(", DATEPART(dd, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayGroupBy = new StringBuilder(", DATEPART(dd, inte.STARTDATETIME)");
    /**
     * DAY select columns for the detail arms.
     */
    private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");
    private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME) AS DAY ");
    private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd, ints.STARTDATETIME) AS DAY ");
    private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte.STARTDATETIME) AS DAY ");

    /**
     * Outer column list entry for DAY.
     */
    private final StringBuilder day = new StringBuilder(" ,DAY ");

    /**
     * Hour grouping terms, used only in the hourly bucket.
     */
    private final StringBuilder incomingHourGroupBy = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME)");
    private final StringBuilder outgoingHourGroupBy = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) ");
    private final StringBuilder internalStarterHourGroupBy = new StringBuilder(", DATEPART(hh, ints.STARTDATETIME)");
    private final StringBuilder internalEndHourGroupBy = new StringBuilder(", DATEPART(hh, inte.STARTDATETIME)");
    /**
     * Hour select columns, aliased hours, which is the name the hourly mapper reads.
     */
    private final StringBuilder outgoingSelectHour = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");
    private final StringBuilder incomingSelectHour = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME) AS hours ");
    private final StringBuilder internalStarterSelectHour = new StringBuilder(" ,DATEPART(hh, ints.STARTDATETIME) AS hours ");
    private final StringBuilder internalEndSelectHour = new StringBuilder(" ,DATEPART(hh, inte.STARTDATETIME) AS hours ");

    /**
     * Outer column list entry for hours.
     */
    private final StringBuilder hour = new StringBuilder(" ,hours ");

    /**
     * FROM clauses for the detail selects. They join Sites as s to match the s. columns in the
     * detail fragments, and each applies the direction's where clause right after.
     */
    private final StringBuilder incomingFrom = new StringBuilder(" FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites s ON ic.STARTERSITEID = s.SITEID ");
    private final StringBuilder outgoingFrom = new StringBuilder(" FROM Outgoingcalls oc WITH (NOLOCK)  LEFT JOIN Sites s ON oc.STARTERSITEID = s.SITEID ");
    private final StringBuilder internalStarterFrom = new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites s ON ints.STARTERSITEID = s.SITEID ");
    private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites s ON inte.ENDSITEID = s.SITEID ");
    /**
     * Ordinal sort on the first two output columns, sitename then SITECODE.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 ASC, 2 ASC ");

    /**
     * Builds the query, then runs it with the mapper that reads exactly the bucket columns the
     * query selected. The branch tests here repeat those in the distributors, so a change to one
     * range has to be made in every method.
     */
    @Override
    public List<BarChartReportEntity> getSiteCosts(CallListReportNuxtRequest request, String orderKey) {
        // Relative date types take their bucket from the length of the range instead of from a
        // fixed date type.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for non-relative types. Every use of minDiff is guarded by isRelativeType, so
        // that 0 is never compared.
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // The thresholds below are day counts times 24*60, so the span is compared in minutes.
            // The +1 lets a span of exactly one day, 1440, become 1441 and still count as hourly.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1;
        }
        StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType);
        // Hourly bucket, for date types 1 or 2, or a relative span of at most 1441.
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 24 * 60 + 1)) {
            // An empty argument array means no placeholders are bound. Busy codes and everything
            // else are already part of the text.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, i) -> {
                        // getObject detects a SQL NULL name, so the site name stays null rather
                        // than being read as a string.
                        String name = rs.getObject("sitename") == null ? null : rs.getString("sitename");
                        // Appends the site code only when the flag is present and true and the
                        // row's SITECODE is neither null nor empty. For example, Main with code HQ
                        // becomes "Main (HQ)"; a null name stays null.
                        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE"))) {
                            name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
                        }
                        // The hourly query selects YEAR, MONTH, DAY and hours, so all four are
                        // read here.
                        return BarChartReportEntity.builder()
                                .siteId(rs.getInt("siteid"))
                                .siteName(name)
                                .count(rs.getInt("COUNT"))
                                .callCount(rs.getInt("callCount"))
                                .duration(rs.getLong("duration"))
                                .cost(rs.getString("cost"))
                                .answeredCount(rs.getInt("answeredcount"))
                                .unansweredCount(rs.getInt("unansweredcount"))
                                .notAnsweredCount(rs.getInt("notansweredcount"))
                                .shortAnsweredCount(rs.getInt("shortansweredcount"))
                                .faultCount(rs.getInt("isfault"))
                                .busyCount(rs.getInt("bcount"))
                                .missedCount(rs.getInt("missedcount"))
                                .answeredDuration(rs.getLong("answeredinduration"))
                                .unansweredDuration(rs.getLong("unansweredinduration"))
                                .uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                                .year(rs.getInt("YEAR"))
                                .month(rs.getShort("MONTH"))
                                .day(rs.getShort("DAY"))
                                .hour(rs.getShort("hours"))
                                .build();
                    });
        }

        // Weekday bucket. MONTH and DAY are also selected, but only YEAR and DAYOFWEEK are read.
        if (request.getDateType() == 3 || request.getDateType() == 4) {
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, i) -> {
                        String name = rs.getObject("sitename") == null ? null : rs.getString("sitename");
                        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE"))) {
                            name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
                        }
                        return BarChartReportEntity.builder()
                                .siteId(rs.getInt("siteid"))
                                .siteName(name)
                                .count(rs.getInt("COUNT"))
                                .callCount(rs.getInt("callCount"))
                                .duration(rs.getLong("duration"))
                                .answeredCount(rs.getInt("answeredcount"))
                                .unansweredCount(rs.getInt("unansweredcount"))
                                .notAnsweredCount(rs.getInt("notansweredcount"))
                                .shortAnsweredCount(rs.getInt("shortansweredcount"))
                                .faultCount(rs.getInt("isfault"))
                                .busyCount(rs.getInt("bcount"))
                                .missedCount(rs.getInt("missedcount"))
                                .answeredDuration(rs.getLong("answeredinduration"))
                                .unansweredDuration(rs.getLong("unansweredinduration"))
                                .uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                                .cost(rs.getString("cost"))
                                .year(rs.getInt("YEAR"))
                                // DATEPART(dw) counts Sunday as 1; shift so Monday is 1 and Sunday is 7
                                .dayOfWeek((rs.getShort("DAYOFWEEK") == 1 ? (short) 7 : (short) (rs.getShort("DAYOFWEEK") - 1)))
                                .build();
                    });
        }

        // Monthly bucket, for date type 7 or a relative span above 44641 (31 days plus 1) and up
        // to 527041 (366 days plus 1).
        if (request.getDateType() == 7
                || (isRelativeType && minDiff > 31 * 24 * 60 + 1 && minDiff <= 366 * 24 * 60 + 1)) {
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, i) -> {
                        String name = rs.getObject("sitename") == null ? null : rs.getString("sitename");
                        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE"))) {
                            name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
                        }
                        return BarChartReportEntity.builder()
                                .siteId(rs.getInt("siteid"))
                                .siteName(name)
                                .count(rs.getInt("COUNT"))
                                .callCount(rs.getInt("callCount"))
                                .duration(rs.getLong("duration"))
                                .answeredCount(rs.getInt("answeredcount"))
                                .unansweredCount(rs.getInt("unansweredcount"))
                                .notAnsweredCount(rs.getInt("notansweredcount"))
                                .shortAnsweredCount(rs.getInt("shortansweredcount"))
                                .faultCount(rs.getInt("isfault"))
                                .busyCount(rs.getInt("bcount"))
                                .missedCount(rs.getInt("missedcount"))
                                .answeredDuration(rs.getLong("answeredinduration"))
                                .unansweredDuration(rs.getLong("unansweredinduration"))
                                .uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                                .cost(rs.getString("cost"))
                                .year(rs.getInt("YEAR"))
                                .month(rs.getShort("MONTH"))
                                .build();
                    });
        }

        // Yearly bucket. Relative spans from 525600 to 527041 are already taken by the monthly
        // test above, so a relative range reaches this branch only above 527041.
        if (request.getDateType() == 8 || (isRelativeType && minDiff >= 365 * 24 * 60)) {
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, i) -> {
                        String name = rs.getObject("sitename") == null ? null : rs.getString("sitename");
                        if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE"))) {
                            name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
                        }
                        return BarChartReportEntity.builder()
                                .siteId(rs.getInt("siteid"))
                                .siteName(name)
                                .count(rs.getInt("COUNT"))
                                .callCount(rs.getInt("callCount"))
                                .duration(rs.getLong("duration"))
                                .answeredCount(rs.getInt("answeredcount"))
                                .unansweredCount(rs.getInt("unansweredcount"))
                                .notAnsweredCount(rs.getInt("notansweredcount"))
                                .shortAnsweredCount(rs.getInt("shortansweredcount"))
                                .faultCount(rs.getInt("isfault"))
                                .busyCount(rs.getInt("bcount"))
                                .missedCount(rs.getInt("missedcount"))
                                .answeredDuration(rs.getLong("answeredinduration"))
                                .unansweredDuration(rs.getLong("unansweredinduration"))
                                .uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                                .cost(rs.getString("cost"))
                                .year(rs.getInt("YEAR"))
                                .build();
                    });
        }

        // Daily fallback. For example, a relative seven-day span gives 10081, which is above 1441
        // and not above 44641, so rows are read with MONTH and DAY.
        return jdbcTemplate.query(query.toString(), new Object[]{},
                (rs, i) -> {
                    String name = rs.getObject("sitename") == null ? null : rs.getString("sitename");
                    if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("SITECODE"))) {
                        name = name != null ? name.concat(" (").concat(rs.getString("SITECODE")).concat(")") : null;
                    }
                    
                    return BarChartReportEntity.builder()
                            .siteId(rs.getInt("siteid"))
                            .siteName(name)
                            .count(rs.getInt("COUNT"))
                            .callCount(rs.getInt("callCount"))
                            .duration(rs.getLong("duration"))
                            .answeredCount(rs.getInt("answeredcount"))
                            .unansweredCount(rs.getInt("unansweredcount"))
                            .notAnsweredCount(rs.getInt("notansweredcount"))
                            .shortAnsweredCount(rs.getInt("shortansweredcount"))
                            .faultCount(rs.getInt("isfault"))
                            .busyCount(rs.getInt("bcount"))
                            .missedCount(rs.getInt("missedcount"))
                            .answeredDuration(rs.getLong("answeredinduration"))
                            .unansweredDuration(rs.getLong("unansweredinduration"))
                            .uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(rs.getString("cost"))
                            .year(rs.getInt("YEAR"))
                            .month(rs.getShort("MONTH"))
                            .day(rs.getShort("DAY"))
                            .build();
                });
    }

    // QUERY BUILDER METHODS START
    private StringBuilder queryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType) {

        // The one set of where clauses built here feeds every CTE arm, ranking arm and detail arm,
        // so all parts of the query filter the same calls.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // The ORDER BY key is inserted as a bracketed identifier. It must name a column alias
        // found both in the ranking fragments and in combineStart's sums, or the SQL fails.
        orderKey = quoteIdentifier(orderKey);
        // Internal calls take part only when the request asks for them and ReportHelper also
        // allows them for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Read on every call, so a change to the property applies to the next query.
        String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();

        StringBuilder query = new StringBuilder();

        // Every branch follows the same order. First the CTE, then combineStart, then the
        // direction builder, then the join and value filter, then the sort, the busy-code
        // substitution and the archive rewrite.
        switch (request.getDirection()) {
            case OUTGOING:
            	
            	// A non-empty withData string must leave a WITH list open, because the CTE text
            	// used here begins with a comma.
            	if(!clauses.getWithData().isEmpty()) {
            		query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
            	}else {
            		query.append(uniquePersonnalCount);
            	}
            	
                // Outgoing answered users are counted at their starter site.
                query.append(uniquePersonnalOutgoing)
                    .append(clauses.getOutgoing())
                    .append(uniquePersonnalCountGroupBy);
            	
                // The internal arm names its columns STARTERUSERID and STARTERSITEID, but UNION
                // ALL takes its names from the first arm, so the outer query still sees USERID and
                // SITEID.
                if (includeInternal) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERSITEID FROM ")
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID,ANSWERCODE ");
                }
                
                // Closes the CTE and opens the outer select with its top-5 subquery.
                query.append(uniquePersonnalCountFinal).append(combineStart);
                
                // With internal calls on, the internal starter rows join both the ranking union
                // and the detail union.
                if (includeInternal) {
                    internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }

                // Closes the detail union, attaches the unique-user counts and appends the value
                // filter from CallListUtil.
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                // A plain text replace after assembly, so every :busyCode in every fragment
                // receives the same property value. The value must be a list that fits inside IN
                // (...); for example, 17,21 gives IN (17,21).
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                // The archive rewrite receives the fully substituted query, and its result is what
                // gets logged and run.
                query = utility.turnQueryIntoArchive(query, request);
                break;
            case INCOMING:
            	
            	// Same WITH handling as the outgoing branch.
            	if(!clauses.getWithData().isEmpty()) {
            		query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
            	}else {
            		query.append(uniquePersonnalCount);
            	}
            	
                // Incoming answered users are also counted at STARTERSITEID, through
                // uniquePersonnalCountGroupBy.
                query.append(uniquePersonnalIncoming)
                    .append(clauses.getIncoming())
                    .append(uniquePersonnalCountGroupBy);
            	
                // For incoming, internal calls count their end user at the end site, mirroring
                // internalEndIncomingQueryBuilder below.
                if (includeInternal) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDSITEID FROM ")
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID,ANSWERCODE ");
                }
                
                // Closes the CTE and opens the outer select.
                query.append(uniquePersonnalCountFinal).append(combineStart);
                
                // Chooses between incoming alone and incoming plus internal calls by end site.
                if (includeInternal) {
                    internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }

                // Same closing sequence as the outgoing branch.
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                // Busy codes are substituted before the archive rewrite, as in the outgoing
                // branch.
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            // INCOMING & OUTGOING, plus INTERNAL when included
            default:
            	
            	// Same WITH handling as the other branches.
            	if(!clauses.getWithData().isEmpty()) {
            		query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
            	}else {
            		query.append(uniquePersonnalCount);
            	}
            	
                // The incoming arm comes first, so its USERID and SITEID names label the whole CTE
                // union.
                query.append(uniquePersonnalIncoming)
                    .append(clauses.getIncoming())
                    .append(uniquePersonnalCountGroupBy)
                    .append(union)
                    .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, STARTERSITEID FROM ")
                    .append(uniquePersonnalOutgoing)
                    .append(clauses.getOutgoing())
                    .append(uniquePersonnalCountGroupBy);
                
                // Adds both internal views, so an internal call can count a user at the starter
                // site and another at the end site.
                if (includeInternal) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERSITEID FROM ")
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID,ANSWERCODE ")
                            .append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDSITEID FROM ")
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID,ANSWERCODE ");
                }
                
                // Closes the CTE and opens the outer select.
                query.append(uniquePersonnalCountFinal).append(combineStart);
                
                // Chooses between the two-direction and the four-arm builder.
                if (includeInternal) {
                    incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                } else {
                    incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }

                // Same closing sequence as the other branches.
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
        }

        // Logs the final SQL after substitution and archive rewriting, which is the exact text
        // jdbcTemplate runs.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * The internal top-5 arm has to come before outgoingQueryBuilder, because that method closes
     * the ranking union right after its own arm. The internal detail arm has to come after it,
     * because that method leaves the detail union open.
     */
    private void internalStarterOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    	// Each source contributes its own top 5 by the order key. A site that ranks sixth or lower
    	// in every source can never reach the combined top 5.
    	query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalStarterStart)
                .append(clauses.getInternalStarter())
                .append(subQueryGroupBy);
        // TOP 5 needs this ORDER BY to pick the highest values of the order key.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        query.append(union);
        // Appends the outgoing ranking arm, closes the ranking and the CASE, writes the window
        // columns, and opens the detail union with the outgoing rows.
        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Adds internal starter detail rows to the same union, so the window sums include them.
        query.append(union).append(internalStarterSelect);
        // The bucket chosen here must match the one chosen for the outgoing arm, so both arms have
        // the same number of columns.
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Writes the last ranking arm, closes the top-5 machinery, writes the combine columns and then
     * the outgoing detail arm. Callers that add arms must put ranking arms before this call and
     * detail arms after it.
     */
    private void outgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        
    	// The per-source top-5 list for outgoing calls.
    	query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(outgoingStart)
                .append(clauses.getOutgoing())
                .append(subQueryGroupBy);
        // Closes this source's top-5 select as t5.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        // Closes the ranking union as sit and re-aggregates it per site.
        query.append(subSubQueryOrder);
        // Orders sit's per-site sums so that its TOP 5 keeps the highest.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        // Closes the ranking select as sit1.
        query.append(subQueryOrder);
        // The ORDER BY with OFFSET closes the IN subquery and finishes the siteid CASE. The
        // trailing comma leads into the window columns.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        
        // The window partition and the outer bucket columns depend on the same date tests as the
        // distributor called below.
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        // Opens the detail union with the outgoing rows.
        query.append(from).append(outgoingSelect);
        // Completes the outgoing detail arm with bucket columns, FROM, where clause and GROUP BY.
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming counterpart of outgoingQueryBuilder, with the same placement rule for any arms
     * added around it.
     */
    private void incomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        
    	// The per-source top-5 list for incoming calls.
    	query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(incomingStart)
                .append(clauses.getIncoming())
                .append(subQueryGroupBy);
        // Closes this arm as t5. The lines below close the ranking union exactly as in the
        // outgoing builder.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        
        // Writes the window columns for the chosen bucket.
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        // Opens the detail union with the incoming rows.
        query.append(from).append(incomingSelect);
        // Completes the incoming detail arm.
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Internal calls by end site are joined to the incoming report. Their ranking arm goes before
     * the incoming builder and their detail arm after it.
     */
    private void internalEndIncomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    	
    	// Top 5 sites by the order key among internal calls at their end site.
    	query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalEndStart)
                .append(clauses.getInternalEnd())
                .append(subQueryGroupBy);
        // Closes the internal arm as t5, and the union joins it to the incoming arm that follows.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        query.append(union);
        // Adds the incoming ranking arm, closes the ranking, and opens the detail union with
        // incoming rows.
        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Internal end-site detail rows join the incoming ones in the same union.
        query.append(union).append(internalEndSelect);
        // Must choose the same bucket as the incoming arm, so the unioned columns match.
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Joins the incoming and outgoing top-5 lists in one ranking union, then puts outgoing and
     * incoming detail rows in one detail union. The first detail arm is outgoing, so it names the
     * union's columns.
     */
    private void incomingOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
    	
    	// Incoming top-5 list, the first ranking arm.
    	query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(incomingStart)
                .append(clauses.getIncoming())
                .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        
        // Joins the incoming list to the outgoing list that follows.
        query.append(union);
        
        // Outgoing top-5 list, the last ranking arm before the ranking union is closed.
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(outgoingStart)
                .append(clauses.getOutgoing())
                .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        
        // The ranking sums below add each site's incoming and outgoing values before the combined
        // top 5 is taken.
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        
        // Window columns for the chosen bucket. Each detail row later sums both directions for its
        // site and period.
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        // Outgoing rows open the detail union.
        query.append(from).append(outgoingSelect);
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        // Incoming rows are appended to the same detail union.
        query.append(union).append(incomingSelect);
        // Must choose the same bucket as the outgoing arm.
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Four ranking arms (internal starter, internal end, incoming, outgoing) and four detail arms.
     * The internal ranking arms go first, because incomingOutgoingQueryBuilder closes the ranking
     * union after its outgoing arm.
     */
    private void incomingOutgoingInternalQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        
    	// Top 5 among internal calls by starter site.
    	query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalStarterStart)
                .append(clauses.getInternalStarter())
                .append(subQueryGroupBy);
        // Closes the arm as t5, and the union leads into the internal end-site list.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        query.append(union);
        
        // Top 5 among internal calls by end site.
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalEndStart)
                .append(clauses.getInternalEnd())
                .append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) t5 ");
        // Leads into the incoming and outgoing ranking arms written by the next call.
        query.append(union);
        
        // Finishes ranking and combine columns, and writes the outgoing and incoming detail arms.
        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Internal starter detail rows follow the two direction arms.
        query.append(union).append(internalStarterSelect);
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        // Internal end-site detail rows come last in the detail union.
        query.append(union).append(internalEndSelect);
        // Uses the same bucket as the other three arms, so all four arms have the same column
        // count.
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Completes an outgoing detail select. Every branch appends the same number and order of
     * bucket columns as the other three distributors, which the UNION ALL requires.
     */
    private void outgoingTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 24 * 60 + 1)) {

            // Hourly: MONTH, DAY and hours columns, grouped by year, month, day and hour.
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingSelectHour)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy)
                    .append(outgoingHourGroupBy);

        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 31 * 24 * 60 + 1 && minDiff <= 366 * 24 * 60 + 1)) {
            // Monthly: only MONTH is added, so each site gets one row per year and month.
            query.append(outgoingSelectMonth)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday: MONTH, DAY and DAYOFWEEK are added, and grouping includes all three.
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingSelectDayOfWeek)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy)
                    .append(outgoingDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 365 * 24 * 60)) {
            // Yearly: no extra columns. The base GROUP BY already splits by year.
            query.append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy);
        } else {
            // Daily fallback: MONTH and DAY columns with matching grouping.
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy);
        }
    }

    /**
     * Incoming counterpart of outgoingTimeDistributor, with the same branch tests in the same
     * order.
     */
    private void incomingTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 24 * 60 + 1)) {

            // Hourly incoming columns and grouping.
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingSelectHour)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy)
                    .append(incomingHourGroupBy);

        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 31 * 24 * 60 + 1 && minDiff <= 366 * 24 * 60 + 1)) {
            // Monthly incoming columns and grouping.
            query.append(incomingSelectMonth)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday incoming columns and grouping.
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingSelectDayOfWeek)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy)
                    .append(incomingDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 365 * 24 * 60)) {
            // Yearly incoming rows, grouped by year and site only.
            query.append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy);
        } else {
            // Daily incoming columns and grouping.
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy);
        }
    }

    /**
     * Internal starter-site counterpart, keyed by STARTERSITEID through internalStarterFrom.
     */
    private void internalStarterTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 24 * 60 + 1)) {

            // Hourly internal starter columns and grouping.
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterSelectHour)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy)
                    .append(internalStarterHourGroupBy);

        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 31 * 24 * 60 + 1 && minDiff <= 366 * 24 * 60 + 1)) {
            // Monthly internal starter columns and grouping.
            query.append(internalStarterSelectMonth)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday internal starter columns and grouping.
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterSelectDayOfWeek)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy)
                    .append(internalStarterDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 365 * 24 * 60)) {
            // Yearly internal starter rows.
            query.append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy);
        } else {
            // Daily internal starter columns and grouping.
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy);
        }
    }

    /**
     * Internal end-site counterpart, keyed by ENDSITEID through internalEndFrom.
     */
    private void internalEndTimeDistributor(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 24 * 60 + 1)) {
            // Hourly internal end-site columns and grouping.
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndSelectHour)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy)
                    .append(internalEndHourGroupBy);

        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 31 * 24 * 60 + 1 && minDiff <= 366 * 24 * 60 + 1)) {
            // Monthly internal end-site columns and grouping.
            query.append(internalEndSelectMonth)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday internal end-site columns and grouping.
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndSelectDayOfWeek)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy)
                    .append(internalEndDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 365 * 24 * 60)) {
            // Yearly internal end-site rows.
            query.append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy);
        } else {
            // Daily internal end-site columns and grouping.
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy);
        }
    }

    /**
     * Writes the outer window sums for the chosen bucket and lists the bucket columns, so the
     * outer select passes them through to the mappers. toString().replace builds a new string each
     * time and leaves the shared combineSelect unchanged.
     */
    private void combineCallTableColumns(CallListReportNuxtRequest request, Long minDiff, boolean isRelativeType, StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 24 * 60 + 1)) {
            // Hourly: the partition is by sitename, YEAR, MONTH, DAY and hours.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours"))
                    .append(month)
                    .append(day)
                    .append(hour);
        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 31 * 24 * 60 + 1 && minDiff <= 366 * 24 * 60 + 1)) {
            // Monthly: totals per site, month and year, plus the MONTH column.
            query.append(combineSelect.toString().replace(":partition", "MONTH,YEAR"))
                    .append(month);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday: totals are partitioned by sitename and DAYOFWEEK only, while MONTH and DAY
            // are still listed in the output.
            query.append(combineSelect.toString().replace(":partition", "DAYOFWEEK"))
                    .append(month)
                    .append(day)
                    .append(dayOfWeek);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 365 * 24 * 60)) {
            // Yearly: totals per site and year. YEAR is already in combineSelect, so nothing more
            // is listed.
            query.append(combineSelect.toString().replace(":partition", "YEAR"))
                    .append("");
        } else {
            // Daily fallback: totals per site, year, month and day, plus the MONTH and DAY
            // columns.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY"))
                    .append(month)
                    .append(day);
        }
    }

    /**
     * Wraps the order key in square brackets for SQL Server and doubles any closing bracket inside
     * it. A null key comes back as null.
     */
    private static String quoteIdentifier(String name) {
        if (name == null) {
            return null;
        }
        // For example, cost becomes [cost] and a]b becomes [a]]b].
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * Constructor injection. As the only constructor, it is the one Spring uses to supply the four
     * collaborators.
     */
    public SiteBarReportNuxtRepository(final DateTimeUtility dateTimeUtility
            , final ReportUtility utility
            , final IPropertiesRepository propertiesRepository
            , final JdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.utility = utility;
        this.propertiesRepository = propertiesRepository;
        this.jdbcTemplate = jdbcTemplate;
    }
}
