/*
 * Builds one SQL Server query of per-site call statistics for bar charts, keeps the five leading
 * detail values by a caller-chosen column and labels the rest Other, then maps the rows according
 * to the date grouping. getSiteCosts quotes the order key, calls queryBuilder and picks one of
 * five row mappers using the same date tests the builders use. queryBuilder writes a CTE counting
 * distinct users per site. One of six direction builders then nests the top-five lists, window
 * totals and per-time detail selects, and one of four time distributors finishes each detail
 * select. Most fragments are final StringBuilder fields that are only read; :detail, :partition
 * and :busyCode are filled in by text replacement.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ISiteBarBreakdownReportRepository;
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
 * Registered as a Spring repository bean, so by default one instance serves every call, and the
 * StringBuilder fields below are shared by all calls. The methods only append these fields into a
 * new query or copy them with toString, never changing them. Keep it that way: calling append or
 * replace on one of these fields would alter the text of every later query. LoggerSupport supplies
 * the getLogger used to print the finished SQL.
 */
@Repository
public class SiteBarBreakdownReportRepository
        implements ISiteBarBreakdownReportRepository, LoggerSupport {

    /**
     * Used only in getSiteCosts, where minDfiff of the request's start and end feeds the minDiff
     * value. For relative date types, minDiff decides between hourly, daily, monthly and yearly
     * grouping.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Looked up on every queryBuilder call for the BusyCauseCodes property, whose value is pasted
     * into each IN (:busyCode) list; nothing in this class caches it.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Supplies turnQueryIntoArchive, which each direction branch of queryBuilder applies to the
     * finished text after the busy codes are filled in; the builder it returns replaces the one
     * built here.
     */
    private ReportUtility utility;
    /**
     * Compared with request.getDirection() in the queryBuilder switch, where 1 builds an
     * outgoing-only query. Any value other than OUTGOING or INCOMING falls to the default branch,
     * which combines incoming and outgoing calls.
     */
    private static final int OUTGOING = 1;
    /**
     * Direction value 2 selects the incoming-only query. There, internal calls, when included, are
     * counted by their end site and end user rather than the starter side.
     */
    private static final int INCOMING = 2;

    /**
     * Runs the assembled SQL with an empty argument array, so every value, including the busy
     * codes and the quoted order key, must already be inside the query text.
     */
    private JdbcTemplate jdbcTemplate;

    // Union
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    // with clause for Unique Personnel Count
    private final StringBuilder uniquePersonnalCount = new StringBuilder(
            " WITH " + "uniquePersonnalCountByOrg AS " +
                    " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, SITEID " +
                    "FROM ( " +
                    "SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS " +
                    "USERID,STARTERSITEID  AS SITEID FROM ");

    /**
     * Used instead of uniquePersonnalCount when the where clauses carry their own WITH data. The
     * leading comma appends this CTE to the list that clauses.getWithData() has opened, so that
     * text has to start a WITH list and must not end with a comma. Apart from the opening, the
     * body is identical to the plain version.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(
            " ," +
                    "uniquePersonnalCountByOrg AS " +
                    " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, SITEID " +
                    "FROM ( " +
                    "SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS " +
                    "USERID,STARTERSITEID AS SITEID FROM ");

    /**
     * Source table for the first member of the unique-personnel CTE; clauses.getIncoming() is
     * appended straight after it, so that clause sees Incomingcalls under the alias ic.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(
            " Incomingcalls ic ");
    /**
     * Outgoing counterpart, aliased oc. In the default branch it follows a UNION ALL and its own
     * inline SELECT, because the SELECT in the opening CTE fragment serves only the first member.
     */
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(
            " Outgoingcalls oc ");
    /**
     * Internal calls aliased inte, read for the end side: the member using it selects ENDUSERID
     * and ENDSITEID, and clauses.getInternalEnd() is appended right after it.
     */
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(
            " Internalcalls inte ");
    /**
     * Internal calls aliased ints, read for the starter side with STARTERUSERID and STARTERSITEID,
     * followed by clauses.getInternalStarter().
     */
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(
            " Internalcalls ints ");
    /**
     * Closes an incoming or outgoing CTE member. Grouping by site, user and answer code turns
     * repeated calls into one row each, while the select's CASE leaves USERID null for any code
     * other than 10, the code answeredcount counts. COUNT(DISTINCT) skips nulls, so only users
     * with a code-10 call are counted. Example: user 7 at site 3 with codes 10 and 20 yields rows
     * (7, 3) and (null, 3), which count as 1 for site 3.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder(
            "GROUP BY STARTERSITEID,USERID, ANSWERCODE ");

    /**
     * Closes derived table B and groups it by SITEID, ending the uniquePersonnalCountByOrg CTE
     * with one row per site. UNION ALL takes column names from its first member, so internal rows
     * selected as STARTERUSERID or ENDUSERID land in USERID and SITEID by position.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(
            ") B group by SITEID) ");

    // group by clause for outgoing and incoming
    private final StringBuilder subQueryGroupBy = new StringBuilder(
            " GROUP BY sites.SITEID ");

    // closes the per-site sub query and groups it by detail and site
    private final StringBuilder subSubQueryOrder = new StringBuilder(
            ") sit GROUP BY DETAIL,siteid ");
    // closes the combined sub query
    private final StringBuilder subQueryOrder = new StringBuilder(
            " )com ");

    // keeps the top details and groups the rest as 'Other'
    private final StringBuilder subQueryAfterOrder = new StringBuilder(
            " OFFSET 0 " +
                    "ROWS ) THEN DETAIL ELSE 'Other' END) AS DETAIL,");

    /* Calculate Site with Outgoing field value and unique Personnel count and group this by siteID,
    based on order key condition */

    private final StringBuilder outgoingStart = new StringBuilder(
            " :detail AS DETAIL, " +
                    "COUNT(DISTINCT oc.USERID) AS                                             " +
                    "UNIQUEPERSONNELCOUNT, COUNT(*)                                                              " +
                    "AS COUNT, " +
                    "SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, " +
                    "SUM(oc.DURATION)                                                      AS duration, " +
                    "SUM(oc.COST)                                                          AS cost, " +
                    "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS " +
                    "answeredcount, " +
                    "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS " +
                    "unansweredcount, " +
                    "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME " +
                    "THEN 1 ELSE 0 END) AS notansweredcount, " +
                    "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
                    "END)                  AS shortansweredcount, " +
                    "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS " +
                    "isfault, " +
                    "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE " +
                    "0 END) AS bcount, " +
                    "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND " +
                    "oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN " +
                    "(:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
                    "                                                   AS missedcount, " +
                    "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN " +
                    "(DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - " +
                    "oc.DURATION ELSE 0 END)                                                   AS " +
                    "answeredinduration, " +
                    "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
                    "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - " +
                    "oc.DURATION ELSE 0 END)                                                   AS " +
                    "unansweredinduration, " +
                    "sites.SITEID                                                     AS siteid " +
                    "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites sites ON oc.STARTERSITEID = sites.SITEID ");

    /* Calculate Site with Incoming field value and unique Personnel count  group this by siteID,
    based on order key condition */
    private final StringBuilder incomingStart = new StringBuilder(
            " :detail AS DETAIL, " +
                    "COUNT(DISTINCT ic.USERID) AS                                             " +
                    "UNIQUEPERSONNELCOUNT, COUNT(*)                                                              " +
                    "AS COUNT, " +
                    "SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, " +
                    "SUM(ic.DURATION)                                                      AS duration, " +
                    "SUM(ic.COST)                                                          AS cost, " +
                    "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS " +
                    "answeredcount, " +
                    "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS " +
                    "unansweredcount, " +
                    "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME " +
                    "THEN 1 ELSE 0 END) AS notansweredcount, " +
                    "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
                    "END)                  AS shortansweredcount, " +
                    "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS " +
                    "isfault, " +
                    "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE " +
                    "0 END) AS bcount, " +
                    "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND " +
                    "ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN " +
                    "(:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
                    "                                                   AS missedcount, " +
                    "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN " +
                    "(DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - " +
                    "ic.DURATION ELSE 0 END)                                                   AS " +
                    "answeredinduration, " +
                    "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
                    "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - " +
                    "ic.DURATION ELSE 0 END)                                                   AS " +
                    "unansweredinduration, " +
                    "sites.SITEID                                                       AS siteid " +
                    "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites sites ON ic.STARTERSITEID = sites.SITEID ");

    /* Calculate Site with Internal Starter field value and unique Personnel count,
    group this by siteID, based on order key condition */
    private final StringBuilder internalStarterStart = new StringBuilder(
            "  :detail AS DETAIL, " +
                    "COUNT(DISTINCT STARTERUSERID) AS                                             " +
                    "UNIQUEPERSONNELCOUNT, COUNT(*)                                                                " +
                    "AS COUNT, " +
                    "SUM(CAST(0 AS int))                                                     AS " +
                    "callCount, " +
                    "SUM(ints.DURATION)                                                      AS duration, " +
                    "SUM(ints.COST)                                                          AS cost, " +
                    "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS " +
                    "answeredcount, " +
                    "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS " +
                    "unansweredcount, " +
                    "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME " +
                    "THEN 1 ELSE 0 END) AS notansweredcount, " +
                    "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
                    "END)                  AS shortansweredcount, " +
                    "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS " +
                    "isfault, " +
                    "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE " +
                    "0 END) AS bcount, " +
                    "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND " +
                    "ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN " +
                    "(:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
                    "                                                     AS missedcount, " +
                    "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN " +
                    "(DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - " +
                    "ints.DURATION ELSE 0 END)                                                     AS " +
                    "answeredinduration, " +
                    "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
                    "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - " +
                    "ints.DURATION ELSE 0 END)                                                     AS " +
                    "unansweredinduration, " +
                    "sites.SITEID                                                       AS siteid " +
                    "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites sites ON ints.STARTERSITEID = sites.SITEID ");

    /* Calculate Site with Internal End field value and unique Personnel count,
    group this by siteID, based on order key condition */
    private final StringBuilder internalEndStart = new StringBuilder(
            " :detail AS DETAIL, " +
                    "COUNT(DISTINCT ENDUSERID) AS                                             " +
                    "UNIQUEPERSONNELCOUNT, COUNT(*)                                                                " +
                    "AS COUNT, " +
                    "SUM(CAST(0 AS int))                                                     AS " +
                    "callCount, " +
                    "SUM(inte.DURATION)                                                      AS duration, " +
                    "SUM(inte.COST)                                                          AS cost, " +
                    "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS " +
                    "answeredcount, " +
                    "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS " +
                    "unansweredcount, " +
                    "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME " +
                    "THEN 1 ELSE 0 END) AS notansweredcount, " +
                    "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
                    "END)                  AS shortansweredcount, " +
                    "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS " +
                    "isfault, " +
                    "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE " +
                    "0 END) AS bcount, " +
                    "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND " +
                    "inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN " +
                    "(:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
                    "                                                     AS missedcount, " +
                    "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN " +
                    "(DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - " +
                    "inte.DURATION ELSE 0 END)                                                     AS " +
                    "answeredinduration, " +
                    "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
                    "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - " +
                    "inte.DURATION ELSE 0 END)                                                     AS " +
                    "unansweredinduration, " +
                    "sites.SITEID                                                       AS siteid " +
                    "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites sites ON inte.ENDSITEID = sites.SITEID ");

    /*to sum of outgoing,incoming,internalStarter,internalEnd column*/
    private final StringBuilder sumOfColumns = new StringBuilder(" SELECT * ," +
            "SUM(COUNT) OVER (PARTITION BY SITEID,:partition)  sumCOUNT, " +
            "SUM(callCount) OVER (PARTITION" +
            " BY " +
            "SITEID, :partition)            sumcallCount, " +
            " SUM(duration) OVER (PARTITION BY SITEID, :partition)             sumduration, " +
            "SUM(cost) OVER (PARTITION BY SITEID, :partition)  sumcost, " +
            "SUM(answeredcount) OVER (PARTITION BY SITEID, :partition)        sumansweredcount," +
            " SUM(unansweredcount) OVER (PARTITION BY SITEID, " +
            ":partition)      sumunansweredcount, " +
            "SUM(notansweredcount) OVER (PARTITION BY SITEID, :partition)     " +
            "sumnotansweredcount, " +
            "SUM(shortansweredcount) OVER (PARTITION BY SITEID, :partition)   " +
            "sumshortansweredcount, " +
            "SUM(isfault) OVER (PARTITION BY SITEID, :partition)              sumisfault, " +
            "SUM(bcount) OVER (PARTITION BY SITEID, :partition) sumbcount, " +
            "SUM(missedcount) OVER (PARTITION BY SITEID, :partition)          summissedcount, " +
            "SUM(answeredinduration) OVER (PARTITION BY SITEID, :partition)   " +
            "sumansweredinduration, " +
            "SUM(unansweredinduration) OVER (PARTITION BY SITEID, :partition) " +
            "sumunansweredinduration " +
            "FROM ( ");

    /**
     * Per-time detail rows for outgoing calls, written without a FROM: the time distributor
     * appends MONTH, DAY, hours or DAYOFWEEK columns and then outgoingFrom, whose Sites alias s
     * supplies s.SITEID. missedcount counts codes from 20 up to but not including 30 that are not
     * faults and whose cause code is outside the busy list or null. The IS NULL test is needed
     * because NOT IN yields unknown for a null. Example: code 25, ISFAULT 0 and CAUSECODE null
     * counts as missed.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" SELECT " +
            " :detail AS DETAIL, " +
            "COUNT(DISTINCT oc.USERID) AS                                             " +
            "UNIQUEPERSONNELCOUNT, s.SITEID                                                                           " +
            "AS siteid," +
            "count" +
            "(*) AS COUNT, SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM" +
            "(oc" +
            ".DURATION) " +
            "AS duration, SUM(oc" +
            ".COST) AS cost, SUM" +
            "(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS " +
            "answeredcount," +
            " SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS " +
            "unansweredcount," +
            " SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0" +
            " END)" +
            " AS notansweredcount," +
            " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
            "END)                                  AS " +
            "shortansweredcount," +
            " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 " +
            "END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "AS bcount," +
            " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 " +
            "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST" +
            "(oc.CAUSECODE AS " +
            "BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN " +
            "(DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) " +
            "AS" +
            " answeredinduration," +
            " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)" +
            " THEN (DATEDIFF" +
            "(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS " +
            "unansweredinduration, " +
            "DATEPART(yy, oc.STARTDATETIME) AS YEAR ");

    /**
     * Incoming version of the same per-time detail select. Its column order and aliases must match
     * outgoingSelect, because the default-direction builders join the two with UNION ALL, which
     * pairs columns by position. answeredinduration subtracts DURATION from the start-to-end gap
     * in seconds: a code-10 call whose start and end are 70 seconds apart, with DURATION 50, adds
     * 20.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" SELECT :detail AS DETAIL, COUNT(DISTINCT ic.USERID) AS                                             " +
            "UNIQUEPERSONNELCOUNT, s.SITEID AS siteid, count(*) AS COUNT, SUM(CASE WHEN SITE1ST" +
            " =" +
            " 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS " +
            "cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS " +
            "answeredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS " +
            "unansweredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1" +
            " ELSE 0" +
            " END)" +
            " AS notansweredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
            "END)                                  AS " +
            "shortansweredcount," +
            " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 " +
            "END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "AS bcount," +
            " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 " +
            "AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST" +
            "(ic.CAUSECODE AS " +
            "BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN " +
            "(DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS" +
            " answeredinduration," +
            " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)" +
            " THEN (DATEDIFF" +
            "(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, " +
            "DATEPART(yy, ic.STARTDATETIME) AS YEAR ");

    /**
     * Internal starter rows use STARTERUSERID for the distinct count and a constant 0 for
     * callCount. Internal calls therefore add nothing to callCount sums but still count in COUNT,
     * duration, cost and the answer-code totals. The column order matches outgoingSelect, with
     * which this select is united.
     */
    private final StringBuilder internalStarterSelect = new StringBuilder(" SELECT " +
            ":detail " +
            "AS " +
            "DETAIL, COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT," +
            " s.SITEID AS siteid, count(*) AS COUNT, SUM(CAST" +
            "( 0 AS int)) AS callCount, " +
            "SUM" +
            "(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS " +
            "answeredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS " +
            "unansweredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1" +
            " ELSE 0" +
            " END)" +
            " AS notansweredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
            "END)                                  AS " +
            "shortansweredcount," +
            " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 " +
            "END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "AS bcount," +
            " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 " +
            "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST" +
            "(ints.CAUSECODE AS " +
            "BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN " +
            "(DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS" +
            " answeredinduration," +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)" +
            " THEN (DATEDIFF" +
            "(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS " +
            "unansweredinduration, " +
            "DATEPART(yy, ints.STARTDATETIME) AS YEAR ");

    /**
     * Internal end rows, counted by ENDUSERID. internalEndFrom joins Sites on ENDSITEID, so these
     * calls are placed at the end site; as in the starter version, callCount is fixed at 0.
     */
    private final StringBuilder internalEndSelect = new StringBuilder(" SELECT :detail AS" +
            " DETAIL, COUNT(DISTINCT ENDUSERID) AS                                             " +
            "UNIQUEPERSONNELCOUNT, s.SITEID AS siteid, count(*) AS COUNT, SUM(CAST( 0" +
            " AS " +
            "int)) AS callCount, " +
            "SUM(inte.DURATION) AS duration, SUM(inte" +
            ".COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS " +
            "answeredcount," +
            " SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS " +
            "unansweredcount," +
            " SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1" +
            " ELSE 0" +
            " END)" +
            " AS notansweredcount," +
            " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 " +
            "END)                                  AS " +
            "shortansweredcount," +
            " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 " +
            "END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "AS bcount," +
            " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 " +
            "AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST" +
            "(inte.CAUSECODE AS " +
            "BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN " +
            "(DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS" +
            " answeredinduration," +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)" +
            " THEN (DATEDIFF" +
            "(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS " +
            "unansweredinduration, " +
            "DATEPART(yy, inte.STARTDATETIME) AS YEAR ");


    // combine statement in sub queries for top 5 details
    private final StringBuilder combineStart = new StringBuilder("SELECT DISTINCT " +
            "(CASE WHEN DETAIL IN " +
            "(SELECT DETAIL FROM (SELECT TOP 5 DETAIL, SUM(sit.count)           AS" +
            " COUNT, " +
            "SUM(sit.callCount)       AS callCount," +
            " SUM(sit.duration)        AS duration," +
            " SUM(sit.cost)            AS cost, SUM(answeredcount)        AS answeredcount," +
            " SUM" +
            "(unansweredcount)      AS unansweredcount, SUM(notansweredcount)      AS " +
            "notansweredcount," +
            " SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS" +
            " isfault," +
            " SUM(bcount)               AS bcount, SUM(missedcount)          AS missedcount," +
            " SUM" +
            "(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS " +
            "unansweredinduration, SUM(UNIQUEPERSONNELCOUNT) AS UNIQUEPERSONNELCOUNT, sit" +
            ".siteid" +
            "            AS siteid " +
            "FROM ( ");

    // main select statement in sub queries for top 5 details
    private final StringBuilder combineSelect = new StringBuilder(" SUM(COUNT) OVER " +
            "(PARTITION" +
            " BY DETAIL,:partition) COUNT," +
            " SUM(callCount) OVER (PARTITION BY DETAIL, :partition)            callCount," +
            " SUM(duration) OVER (PARTITION BY DETAIL, :partition)             " +
            "duration," +
            " SUM(cost) OVER (PARTITION BY DETAIL, :partition)                 cost, SUM" +
            "(answeredcount) " +
            "OVER (PARTITION BY " +
            "DETAIL, :partition)        answeredcount," +
            " SUM(unansweredcount) OVER (PARTITION BY DETAIL, :partition)      unansweredcount," +
            " UNIQUEPERSONCOUNTBYORGANIZATION, SUM(notansweredcount) OVER (PARTITION BY DETAIL, :partition)      notansweredcount," +
            " SUM" +
            "(shortansweredcount) " +
            "OVER (PARTITION BY DETAIL, :partition)   shortansweredcount," +
            " SUM(isfault) OVER (PARTITION BY DETAIL, :partition)              isfault," +
            " SUM(bcount) OVER (PARTITION BY DETAIL, " +
            ":partition)               bcount," +
            " SUM(missedcount) OVER (PARTITION BY DETAIL, :partition)          missedcount," +
            " SUM(answeredinduration) OVER (PARTITION BY DETAIL, :partition)   " +
            "answeredinduration," +
            " SUM(unansweredinduration) OVER (PARTITION BY DETAIL, :partition) " +
            "unansweredinduration, YEAR ");

    // common sub queries from clause for both outgoing and incoming combine Statement
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    // sub queries from clause for both outgoing and incoming combine Statement with join for unique Personnal Count
    private final StringBuilder closeCombineSelect = new StringBuilder(" ) c LEFT JOIN uniquePersonnalCountByOrg UC on UC" +
            ".SITEID= c.siteid) a  ");

    // group by select statement for outgoing,incoming,internalstarter,internalend with Site Data
    private final StringBuilder outgoingGroupBy = new StringBuilder(" GROUP BY DATEPART" +
            "(yy, " +
            "oc" +
            ".STARTDATETIME) ,oc.STARTERSITEID,s.SITEID,s.SITENAME ");

    /**
     * Grouping for the incoming detail select: start year, starter site, and the joined site's id
     * and name. The date-part group-by fragments begin with a comma, so they must come after this
     * fragment and after the detail group-by clause, which is where the time distributors append
     * them.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder(" GROUP BY DATEPART" +
            "(yy, " +
            "ic" +
            ".STARTDATETIME) ,ic.STARTERSITEID,s.SITEID,s.SITENAME ");

    /**
     * Internal starter grouping by start year and STARTERSITEID, together with the Sites columns
     * that internalStarterFrom joins in.
     */
    private final StringBuilder internalStarterGroupBy = new StringBuilder(" GROUP BY DATEPART" +
            "(yy, ints.STARTDATETIME) ,ints.STARTERSITEID,s.SITEID,s.SITENAME ");

    /**
     * Internal end grouping uses ENDSITEID to match the join in internalEndFrom, while the year is
     * still taken from STARTDATETIME.
     */
    private final StringBuilder internalEndGroupBy = new StringBuilder(" GROUP BY DATEPART" +
            "(yy, inte.STARTDATETIME) ,inte.ENDSITEID,s.SITEID,s.SITENAME ");

    // group by select statement for outgoing,incoming,internalstarter,internalend day of week for weekly
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, " +
            "oc.STARTDATETIME)");
    /**
     * Weekly grouping adds the weekday. DATEPART(dw) numbers days from 1 to 7 according to the
     * session's DATEFIRST setting, and the weekly mapper in getSiteCosts shifts that number.
     */
    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, " +
            "ic.STARTDATETIME)");
    /**
     * Starter-side weekday term, appended last in the weekly branch of
     * internalStarterTimeDistributor after the month and day terms.
     */
    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(", DATEPART" +
            "(dw, ints.STARTDATETIME)");
    /**
     * End-side weekday term; like the other end-side parts it reads inte.STARTDATETIME, not an end
     * time.
     */
    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw" +
            ", inte.STARTDATETIME)");

    // select dayofweek for outgoing,incoming,internalstarter,internalend for weekly
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, " +
            "oc" +
            ".STARTDATETIME) AS DAYOFWEEK ");
    /**
     * Weekly select column for incoming rows. DAYOFWEEK is the name that the weekly :partition
     * value and the weekly row mapper both use.
     */
    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic" +
            ".STARTDATETIME) AS DAYOFWEEK ");
    /**
     * Starter-side weekday column; it must appear in the weekly branch of every united select, or
     * UNION ALL would get mismatched column counts.
     */
    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART" +
            "(dw, ints.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw" +
            ", " +
            "inte.STARTDATETIME) AS DAYOFWEEK ");

    // select dayofweek for weekly
    private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");

    // group by select statement for outgoing,incoming,internalstarter,internalend month
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder(", DATEPART(mm, " +
            "oc" +
            ".STARTDATETIME)");
    /**
     * Month grouping term for incoming rows. It is used in the hourly, monthly, weekly and daily
     * branches, but not the yearly one, which groups by year alone.
     */
    private final StringBuilder incomingMonthGroupBy = new StringBuilder(", DATEPART(mm, ic" +
            ".STARTDATETIME)");
    /**
     * Starter-side month grouping, paired with internalStarterSelectMonth in the same branches.
     */
    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(", DATEPART(mm, " +
            "ints.STARTDATETIME)");
    private final StringBuilder internalEndMonthGroupBy = new StringBuilder(", DATEPART(mm, inte" +
            ".STARTDATETIME)");

    // select month for outgoing,incoming,internalstarter,internalend
    private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc" +
            ".STARTDATETIME) AS MONTH ");
    /**
     * Selects the month as MONTH. It must be selected in exactly the branches that group by it,
     * because SQL Server rejects a selected column that is neither grouped nor aggregated.
     */
    private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic" +
            ".STARTDATETIME) AS MONTH ");
    /**
     * Starter-side MONTH column, read by the hourly, monthly and daily mappers.
     */
    private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm," +
            " ints.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte" +
            ".STARTDATETIME) AS MONTH ");

    // month column of the combined select
    private final StringBuilder month = new StringBuilder(" ,MONTH ");

    // group by select statement for outgoing,incoming,internalstarter,internalend day
    private final StringBuilder outgoingDayGroupBy = new StringBuilder(", DATEPART(dd, oc" +
            ".STARTDATETIME)");
    /**
     * Day-of-month grouping for incoming rows, added in the hourly, weekly and daily branches.
     */
    private final StringBuilder incomingDayGroupBy = new StringBuilder(", DATEPART(dd, ic" +
            ".STARTDATETIME)");
    /**
     * Starter-side day-of-month grouping, appended after the month term in the same three
     * branches.
     */
    private final StringBuilder internalStarterDayGroupBy = new StringBuilder(", DATEPART(dd," +
            " " +
            "ints.STARTDATETIME)");
    private final StringBuilder internalEndDayGroupBy = new StringBuilder(", DATEPART(dd, inte" +
            ".STARTDATETIME)");

    // select day for outgoing,incoming,internalstarter,internalend
    private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc" +
            ".STARTDATETIME) AS DAY ");
    /**
     * Day-of-month column DAY, read by the hourly and daily mappers. The weekly branch selects it
     * as well, while the weekly mapper reads only YEAR and DAYOFWEEK.
     */
    private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic" +
            ".STARTDATETIME) AS DAY ");
    /**
     * Starter-side DAY column, selected before internalStarterFrom in the hourly, weekly and daily
     * branches.
     */
    private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd," +
            " " +
            "ints.STARTDATETIME) AS DAY ");
    private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte" +
            ".STARTDATETIME) AS DAY ");

    // day column of the combined select
    private final StringBuilder day = new StringBuilder(" ,DAY ");

    // group by select statement for outgoing,incoming,internalstarter,internalend hour for hourly
    private final StringBuilder incomingHourGroupBy = new StringBuilder(", DATEPART(hh, ic" +
            ".STARTDATETIME)");
    /**
     * Hour grouping for outgoing rows, added only in the hourly branch of outgoingTimeDistributor.
     */
    private final StringBuilder outgoingHourGroupBy = new StringBuilder(" ,DATEPART(hh, oc" +
            ".STARTDATETIME) ");
    /**
     * Starter-side hour grouping, appended last in the hourly branch.
     */
    private final StringBuilder internalStarterHourGroupBy = new StringBuilder(", DATEPART(hh," +
            " " +
            "ints.STARTDATETIME)");
    /**
     * End-side hour grouping, read from inte.STARTDATETIME like the other end-side date parts.
     */
    private final StringBuilder internalEndHourGroupBy = new StringBuilder(", DATEPART(hh, inte" +
            ".STARTDATETIME)");

    // select hour for hourly
    private final StringBuilder outgoingSelectHour = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");
    /**
     * Hour column aliased in lower case as hours. The hourly :partition value, the hour fragment
     * of the combined select and the hourly row mapper all use this same name.
     */
    private final StringBuilder incomingSelectHour = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME) AS hours ");
    /**
     * Starter-side hours column; the column order must match the outgoing and incoming selects,
     * which it joins by UNION ALL.
     */
    private final StringBuilder internalStarterSelectHour = new StringBuilder(" ,DATEPART(hh, ints.STARTDATETIME) AS hours ");
    /**
     * End-side hours column, selected only in the hourly branch of internalEndTimeDistributor.
     */
    private final StringBuilder internalEndSelectHour = new StringBuilder(" ,DATEPART(hh, inte.STARTDATETIME) AS hours ");

    // hours column of the combined select for hourly
    private final StringBuilder hour = new StringBuilder(" ,hours ");

    // sub query from statement with table name and join statement for incoming
    private final StringBuilder incomingFrom = new StringBuilder(
            " FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites s ON ic" +
                    ".STARTERSITEID = s" +
                    ".SITEID ");

    // sub query from statement with table name and join statement for outgoing
    private final StringBuilder outgoingFrom = new StringBuilder(
            " FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites s ON oc" +
                    ".STARTERSITEID = s" +
                    ".SITEID ");
    /**
     * Internal starter source joined to Sites on STARTERSITEID; the detail join and
     * clauses.getInternalStarter() are appended straight after it, so both see the aliases ints
     * and s.
     */
    private final StringBuilder internalStarterFrom = new StringBuilder(" FROM " +
            "Internalcalls " +
            "ints " +
            "WITH (NOLOCK) LEFT " +
            "JOIN Sites s ON ints.STARTERSITEID = s.SITEID ");

    // sub query from statement with table name and join statement for internal end
    private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte " +
            "WITH (NOLOCK) LEFT JOIN Sites s ON inte.ENDSITEID = s" +
            ".SITEID  ");

    // sub query order column
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 ASC, 2 ASC ");


    // to get top 5 site data for graphs based on order key condition on daily,monthly,yearly,week,range
    @Override
    public List<BarChartReportEntity> getSiteCosts(CallListReportNuxtRequest request,
                                                   String orderKey) {
        // The current user comes from ContextManager and is used only for its locale, which
        // selects the messages bundle. ResourceBundle.getBundle throws MissingResourceException if
        // no bundle named messages can be found.
        User user = ContextManager.get().getUser();
        // The bundle serves one purpose: translating the DETAIL value without_call_note in every
        // mapper below.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // A relative date type is one listed in RELATIVE_DATE_TYPES. Only such types consult
        // minDiff, because every minDiff test here and in the builders is paired with
        // isRelativeType.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // Stays 0 for fixed date types, which then choose their grouping from the dateType number
        // alone. A fixed type other than 1, 2, 3, 4, 7 or 8 reaches the daily mapper.
        Long minDiff = 0L;

        // minDiff is minDfiff of start and end plus 1. Example: if minDfiff returns 1440, minDiff
        // is 1441 and the hourly test passes; a result of 1441 gives 1442, which falls through to
        // daily.
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // The order key is quoted before it enters the SQL, where it is written into the ORDER BY
        // of every top-five member and of both regrouping layers. It therefore has to name a
        // column alias that all these layers expose, such as COUNT, cost or duration.
        StringBuilder query = queryBuilder(request, quoteIdentifier(orderKey), minDiff, isRelativeType);

        // Chooses the row mapper using the same tests as combineCallTableColumns and the time
        // distributors. Each mapper reads only the time columns its branch selected, and asking a
        // ResultSet for an absent column throws. The hourly mapper reads YEAR, MONTH, DAY and
        // hours.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) { // hourly
            // Runs the query with no arguments and maps each row to one entity. A DETAIL equal to
            // without_call_note, ignoring case, is replaced by that key's translated text.
            // ResultSet.getInt and getLong return 0 for SQL NULL, so a site absent from the
            // unique-personnel CTE, which arrives as NULL through the LEFT JOIN, maps to a count
            // of 0.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, rowNum) ->
                            BarChartReportEntity.builder()
                                    .type(rs.getString("DETAIL").equalsIgnoreCase("without_call_note") ? resourceBundle.getString("without_call_note") : rs.getString("DETAIL"))
                                    .count(rs.getInt("COUNT"))
                                    .callCount(rs.getInt("callCount"))
                                    .cost(rs.getString("cost"))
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
                                    .year(rs.getInt("YEAR"))
                                    .month(rs.getShort("MONTH"))
                                    .day(rs.getShort("DAY"))
                                    .hour(rs.getShort("hours"))
                                    .build()

            );
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // weekly
            // Weekly mapping reads YEAR and DAYOFWEEK but not MONTH or DAY. Its totals come from a
            // partition by DETAIL and DAYOFWEEK only, so calls on the same weekday number in
            // different weeks are summed together. Example: 3 calls on weekday 2 in one week and 2
            // in the next give COUNT 5 for that weekday.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, rowNum) ->
                            BarChartReportEntity.builder()
                                    .type(rs.getString("DETAIL").equalsIgnoreCase("without_call_note") ? resourceBundle.getString("without_call_note") : rs.getString("DETAIL"))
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
                                    // shift DATEPART(dw) so the week starts on Monday (Sunday becomes 7)
                                    .dayOfWeek((short) (rs.getShort("DAYOFWEEK") == 1 ? 7 : rs.getShort("DAYOFWEEK") - 1))
                                    .build()

            );
        } else if (request.getDateType() == 7 || (isRelativeType && minDiff <= 527041 && minDiff > 44641)) { // Monthly
            // Monthly applies to type 7, or to a relative range with minDiff above 44641 and up to
            // 527041. This test runs before the yearly one, so a relative minDiff between 525600
            // and 527041, such as 526000, is treated as monthly even though it also meets the
            // yearly bound.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, rowNum) ->
                            BarChartReportEntity.builder()
                                    .type(rs.getString("DETAIL").equalsIgnoreCase("without_call_note") ? resourceBundle.getString("without_call_note") : rs.getString("DETAIL"))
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
                                    .build()

            );
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) { // yearly
            // Yearly rows carry no month, day or hour columns, so this mapper reads only YEAR. A
            // relative range reaches this branch when minDiff exceeds 527041, for example 600000,
            // because the monthly test takes smaller values at or above 525600.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (rs, rowNum) ->
                            BarChartReportEntity.builder()
                                    .type(rs.getString("DETAIL").equalsIgnoreCase("without_call_note") ? resourceBundle.getString("without_call_note") : rs.getString("DETAIL"))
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
                                    .build()

            );
        }
        // Daily is the fallback: any fixed type not named above, or a relative minDiff from 1442
        // to 44641. Example: minDiff 10000 fails the hourly test (at most 1441), the monthly test
        // (above 44641) and the yearly test (at least 525600), so its rows are mapped here with
        // YEAR, MONTH and DAY.
        return jdbcTemplate.query(query.toString(), new Object[]{},
                (rs, rowNum) ->
                        BarChartReportEntity.builder()
                                .type(rs.getString("DETAIL").equalsIgnoreCase("without_call_note") ? resourceBundle.getString("without_call_note") : rs.getString("DETAIL"))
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
                                .build()

        );
    }

    // quotes a column alias as a SQL Server delimited identifier
    private static String quoteIdentifier(String name) {
        // Wraps the name in square brackets and doubles any closing bracket inside it, so the
        // whole value reads as one delimited identifier: cost becomes [cost], and a]b becomes
        // [a]]b]. A null name throws NullPointerException from replace.
        return "[" + name.replace("]", "]]") + "]";
    }

    // builds the top 5 site query for the selected direction
    private StringBuilder queryBuilder(CallListReportNuxtRequest request, String orderKey,
                                       Long minDiff, boolean isRelativeType) {

        // The filter helper yields the where-clause text for each call table plus optional WITH
        // data. These strings are appended verbatim after the matching table, both in the
        // unique-personnel CTE and in every detail select, so each part of the query applies the
        // same filters.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // Internal calls are included only when the request asks for them and ReportHelper agrees
        // for this entry. The flag decides both whether the CTE gains internal members and which
        // of two builders runs for the direction.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // The BusyCauseCodes value is substituted as raw text into the IN (...) lists, so it has
        // to read as a SQL list, for example 1,2.
        String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();
        StringBuilder query = new StringBuilder();

        // Each case writes the same parts in order: the unique-personnel CTE, combineStart, a
        // direction builder, closeCombineSelect with the value filter, and the final ORDER BY. The
        // busy codes are then filled in and the archive conversion applied. The two FROM (
        // openings that the builder leaves stay open until closeCombineSelect closes them as c and
        // a.
        switch (request.getDirection()) {
            case OUTGOING:

                // With non-empty WITH data, the CTE joins that list through a leading comma;
                // otherwise a new WITH starts here. Either way the CTE comes first in the
                // statement, ahead of the SELECT that combineStart opens.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }

                // First CTE member: outgoing users by starter site, filtered by the same outgoing
                // where clause that the detail rows use.
                query.append(uniquePersonnalOutgoing)
                        .append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);

                // With internal calls, starter-side internal users are added by UNION ALL; by
                // position, their STARTERUSERID and STARTERSITEID fill the USERID and SITEID
                // columns of the first member.
                if (includeInternal) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERSITEID FROM ")
                            // internal table for counting unique count
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID,ANSWERCODE ");
                }

                // Ends the CTE, then opens the outer SELECT DISTINCT, whose CASE keeps the names
                // of the top five details and labels all others Other.
                query.append(uniquePersonnalCountFinal)
                        .append(combineStart);

                // internalStarterOutgoingQueryBuilder wraps outgoingQueryBuilder and adds
                // starter-side internal rows to both the top-five part and the detail part;
                // without internal calls the plain outgoing builder runs.
                if (includeInternal) {
                    internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType,
                            clauses, query);
                } else {
                    outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                // closeCombineSelect closes the two open derived tables as c and a and left-joins
                // the CTE on siteid, so a site with no counted users still appears, with a NULL
                // personnel count. The value filter from CallListUtil is appended right after
                // alias a.
                query.append(closeCombineSelect)
                        .append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));

                // ORDER BY 1 ASC, 2 ASC sorts by output position: first the DETAIL CASE, then the
                // COUNT window sum, which is the first column of combineSelect.
                query.append(orderBy);
                // Replaces every :busyCode in the assembled text at once, including the copies in
                // each direction's Start and Select fragments, so every bcount and missedcount
                // expression uses the same list.
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                // The archive conversion runs on the finished text after the busy codes are in
                // place, and the builder it returns becomes the query.
                query = utility.turnQueryIntoArchive(query, request);

                break;
            case INCOMING:

                // The incoming case mirrors the outgoing one with the incoming where clause; here
                // the CTE counts incoming users by starter site.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }

                query.append(uniquePersonnalIncoming)
                        .append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy);

                // For incoming, internal users come from the end side, ENDUSERID by ENDSITEID.
                // This matches the internal end rows that internalEndIncomingQueryBuilder adds to
                // the detail part.
                if (includeInternal) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDSITEID FROM ")
                            // internal table for counting unique count
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID,ANSWERCODE ");
                }

                // Same closing of the CTE and opening of the outer select as the outgoing case.
                query.append(uniquePersonnalCountFinal)
                        .append(combineStart);

                // internalEndIncomingQueryBuilder wraps incomingQueryBuilder in the same way that
                // the outgoing case wraps outgoingQueryBuilder.
                if (includeInternal) {
                    internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses,
                            query);
                } else {
                    incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect)
                        .append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));

                query.append(orderBy);
                // Same busy-code substitution as the outgoing case, applied after the whole
                // incoming query is assembled.
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);

                break;
            default:

                // Any other direction value combines both call tables: the CTE unites incoming and
                // outgoing users, and the combined builders add both directions' rows.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }

                // Both members end with uniquePersonnalCountGroupBy. The outer COUNT(DISTINCT) per
                // SITEID therefore counts a user who appears in both tables at the same site only
                // once.
                query.append(uniquePersonnalIncoming)
                        .append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy)
                        .append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, STARTERSITEID FROM ")
                        .append(uniquePersonnalOutgoing)
                        .append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);

                // With internal calls, both sides are added: starter users by starter site and end
                // users by end site, giving four UNION ALL members in the CTE.
                if (includeInternal) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERSITEID FROM ")
                            // internal table for counting unique count
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID,ANSWERCODE ")
                            .append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDSITEID FROM ")
                            // internal table for counting unique count
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID,ANSWERCODE ");
                }

                query.append(uniquePersonnalCountFinal)
                        .append(combineStart);

                // incomingOutgoingInternalQueryBuilder calls incomingOutgoingQueryBuilder partway
                // through its output, so the two share the closing layers and the time
                // distributors.
                if (includeInternal) {
                    incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType,
                            clauses, query);
                } else {
                    incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses,
                            query);
                }
                // As in the other cases, closeCombineSelect must follow the builder directly,
                // because the builder leaves its last detail select unterminated inside the open
                // derived tables.
                query.append(closeCombineSelect)
                        .append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));

                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);

                break;
        }
        // Copies the text into a new builder before logging and returning it, so the caller
        // receives a fresh builder rather than the one returned by the archive step.
        query = new StringBuilder(query.toString());
        // Logs the complete SQL at debug level, with the busy codes and the quoted order key
        // already embedded.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    //Append Proper columns for day, week, month, year
    private void combineCallTableColumns(CallListReportNuxtRequest request,
                                         Long minDiff, boolean isRelativeType, StringBuilder query) {
        // Chooses the :partition value and the trailing time columns for the combined select. The
        // tests must match those in sumOfColumns, the time distributors and getSiteCosts;
        // otherwise the outer select would name columns the detail rows do not have.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) { // hourly
            // The partition is DETAIL plus YEAR, MONTH, DAY and hours, so rows sharing all are summed into
            // one total.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours"))
                    .append(month)
                    .append(day)
                    .append(hour);
        } else if (request.getDateType() == 7 ||
                (isRelativeType && minDiff <= 527041 && minDiff > 44641)) { // Monthly
            // Monthly partitions by DETAIL, MONTH and YEAR and appends only MONTH; the YEAR column
            // is already part of combineSelect.
            query.append(combineSelect.toString().replace(":partition", "MONTH,YEAR"))
                    .append(month);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // weekly
            // Weekly partitions by DETAIL and DAYOFWEEK only, while keeping MONTH, DAY and
            // DAYOFWEEK as output columns.
            query.append(combineSelect.toString().replace(":partition", "DAYOFWEEK"))
                    .append(month)
                    .append(day)
                    .append(dayOfWeek);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) { // yearly
            // Yearly partitions by DETAIL and YEAR with no extra columns; the empty append adds
            // nothing.
            query.append(combineSelect.toString().replace(":partition", "YEAR"))
                    .append("");
        } else { // daily
            // Daily partitions by DETAIL, YEAR, MONTH and DAY and adds the MONTH and DAY columns.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY"))
                    .append(month)
                    .append(day);
        }
    }

    /**
     * Appends the per-site sums of all call columns for the selected date range.
     *
     * @param request
     * @param minDiff
     * @param isRelativeType
     */
    private void sumOfColumns(CallListReportNuxtRequest request,
                              Long minDiff, boolean isRelativeType, StringBuilder query) {
        // Adds a SELECT * that also carries per-site window totals named sum..., partitioned by
        // SITEID plus the same time columns as combineCallTableColumns. Its FROM ( stays open for
        // the detail selects and is closed as c by closeCombineSelect. Example: two daily rows for
        // one site and day, with COUNT 3 and 4, both get sumCOUNT 7.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) { // hourly
            query.append(sumOfColumns.toString().replace(":partition", "YEAR,MONTH,DAY,hours"));
        } else if (request.getDateType() == 7 ||
                (isRelativeType && minDiff <= 527041 && minDiff > 44641)) { // Monthly
            query.append(sumOfColumns.toString().replace(":partition", "MONTH,YEAR"));
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // weekly
            query.append(sumOfColumns.toString().replace(":partition", "DAYOFWEEK"));
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) { // yearly
            query.append(sumOfColumns.toString().replace(":partition", "YEAR"))
                    .append("");
        } else { // daily
            query.append(sumOfColumns.toString().replace(":partition", "YEAR,MONTH,DAY"));
        }
    }

    //Generate outgoing select query on selected date option and add onto top 5 graphs query
    private void outgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey,
                                      Long minDiff, boolean isRelativeType,
                                      CallReportWhereClauses clauses, StringBuilder query) {
        // Starts the innermost top-five list: outgoing rows grouped by site and detail, sorted by
        // the order key, of which SELECT TOP 5 keeps the first five. The :detail placeholder
        // becomes the column from CallListUtil, and the OUTGOING detail join and group-by are
        // added around the where clause.
        query.append("SELECT TOP 5 ");
        //**** creating detail for outgoing data ****
        query.append(outgoingStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                .append(clauses.getOutgoing())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");
        // Closes the member list as sit and regroups it by DETAIL and siteid, so rows from several
        // UNION ALL members for the same detail and site are summed. The TOP 5 opened in
        // combineStart applies to this regrouped list, which is sorted again by the key.
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");
        // Closes that list as com. OFFSET 0 ROWS in subQueryAfterOrder makes the following ORDER
        // BY legal inside the IN subquery. subQueryAfterOrder then ends the CASE, so details found
        // in com keep their name and all others become Other.
        query.append(subQueryOrder);
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ")
                .append(subQueryAfterOrder);
        // date type
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        // Opens the derived table that closeCombineSelect later closes as a.
        query.append(from);
        // The window-totals select is written before the detail rows it reads, and its own FROM (
        // is later closed as c.
        sumOfColumns(request, minDiff, isRelativeType, query);


        // Detail rows for outgoing calls; outgoingTimeDistributor then appends the time columns,
        // FROM, detail join, where clause and grouping to complete this select.
        query.append(outgoingSelect.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "OUTGOING")));
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming mirror of outgoingQueryBuilder: the same layer order and closing fragments, with
     * the incoming Start and Select fragments, the incoming where clause and the INCOMING detail
     * helpers. The internal builders also call it as the last member of a longer union.
     */
    private void incomingQueryBuilder(CallListReportNuxtRequest request, String orderKey,
                                      Long minDiff, boolean isRelativeType,
                                      CallReportWhereClauses clauses, StringBuilder query) {
        query.append("SELECT TOP 5 ");
        //**** creating detail for incoming data ****
        query.append(incomingStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                .append(clauses.getIncoming())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ")
                .append(subQueryAfterOrder);
        // date type
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from);
        sumOfColumns(request, minDiff, isRelativeType, query);


        query.append(incomingSelect.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "INCOMING")));
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Prepends a top-five list of internal starter rows, joined by UNION ALL to the list from
     * outgoingQueryBuilder so that both feed the same sit regrouping. After outgoingQueryBuilder
     * writes the outgoing detail rows, internal starter detail rows are united with them.
     * Everything appended before the outgoingQueryBuilder call belongs to the top-five part, and
     * everything after it to the detail part.
     */
    private void internalStarterOutgoingQueryBuilder(CallListReportNuxtRequest request,
                                                     String orderKey, Long minDiff,
                                                     boolean isRelativeType,
                                                     CallReportWhereClauses clauses,
                                                     StringBuilder query) {
        query.append("SELECT TOP 5 ");
        //**** creating detail for internal starter data ****
        query.append(internalStarterStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                .append(clauses.getInternalStarter())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");
        //**** creating detail for outgoing data ****
        query.append(union);
        // outgoingQueryBuilder adds its own SELECT TOP 5 as the second union member, then closes
        // the sit, com and CASE layers and writes the outgoing detail select.
        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);

        // Appended after outgoingTimeDistributor has completed the outgoing detail select, so this
        // UNION ALL member sits inside the FROM ( that closeCombineSelect closes.
        query.append(union)
                .append(internalStarterSelect.toString().replace(":detail",
                        CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")));
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming counterpart: internal end rows, placed at ENDSITEID, join both the incoming
     * top-five list and the incoming detail rows. This matches the end-side users that
     * queryBuilder adds to the CTE for the incoming direction.
     */
    private void internalEndIncomingQueryBuilder(CallListReportNuxtRequest request,
                                                 String orderKey, Long minDiff,
                                                 boolean isRelativeType,
                                                 CallReportWhereClauses clauses,
                                                 StringBuilder query) {
        query.append("SELECT TOP 5 ");
        //**** creating detail for internal End data ****
        query.append(internalEndStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                .append(clauses.getInternalEnd())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");

        //**** creating detail for Incoming data ****
        query.append(union);
        // incomingQueryBuilder supplies the second top-five member and all closing layers before
        // the internal end detail rows are appended.
        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);

        // The internal end detail select follows the completed incoming detail select as another
        // UNION ALL member.
        query.append(union)
                .append(internalEndSelect.toString().replace(":detail",
                        CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")));
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Handles both directions without internal calls. Two top-five members, incoming then
     * outgoing, share one sit regrouping, so the top five details are chosen across both tables
     * together. The closing layers are written inline here instead of through
     * outgoingQueryBuilder, and the detail part unites outgoing rows with incoming rows.
     */
    private void incomingOutgoingQueryBuilder(CallListReportNuxtRequest request,
                                              String orderKey, Long minDiff,
                                              boolean isRelativeType,
                                              CallReportWhereClauses clauses,
                                              StringBuilder query) {
        //**** creating detail for incoming data ****
        query.append("SELECT TOP 5 ");
        query.append(incomingStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                .append(clauses.getIncoming())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");

        //**** creating detail for outgoing data ****
        query.append(union);
        // Second union member. Its columns line up with the incoming ones because the Start
        // fragments list the same aliases in the same order.
        query.append("SELECT TOP 5 ");
        query.append(outgoingStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                .append(clauses.getOutgoing())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");
        // Closes the two-member list; from here on the sequence matches outgoingQueryBuilder.
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ")
                .append(subQueryAfterOrder);
        // date type
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        // Same FROM ( and window-totals layer as the single-direction builders, both left open for
        // the detail selects.
        query.append(from);
        sumOfColumns(request, minDiff, isRelativeType, query);

        //For Outgoing distributor
        query.append(outgoingSelect.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "OUTGOING")));
        // Outgoing detail rows come first in the detail union and incoming rows after them; the
        // window sums see all of them because UNION ALL keeps every row.
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);

        //for Incoming Distributor
        query.append(union)
                .append(incomingSelect.toString().replace(":detail",
                        CallListUtil.getRowDetailColumnName(request, "INCOMING")));

        // Completes the incoming detail select and leaves both derived tables open for
        // closeCombineSelect.
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Full combination. Internal starter and end top-five members come first;
     * incomingOutgoingQueryBuilder then adds the incoming and outgoing members, closes the
     * top-five layers and writes their detail rows. Internal starter and end detail rows are
     * united on after that, giving four top-five members regrouped together and four detail
     * selects.
     */
    private void incomingOutgoingInternalQueryBuilder(CallListReportNuxtRequest request,
                                                      String orderKey, Long minDiff,
                                                      boolean isRelativeType,
                                                      CallReportWhereClauses clauses,
                                                      StringBuilder query) {
        //**** creating detail for internal starter data ****
        query.append("SELECT TOP 5 ");
        query.append(internalStarterStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                .append(clauses.getInternalStarter())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");

        //**** creating detail for internal end data ****
        query.append(union);
        // Internal end member, counted by end site; it precedes the incoming and outgoing members
        // in the same sit list.
        query.append("SELECT TOP 5 ");
        query.append(internalEndStart.toString().replace(":detail",
                CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                .append(clauses.getInternalEnd())
                .append(subQueryGroupBy)
                .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        //***** Order by selected Key (call count/time series etc..) ******
        query.append(" ORDER BY ")
                .append(orderKey)
                .append(" DESC ");

        // This UNION ALL links to the incoming SELECT TOP 5 that incomingOutgoingQueryBuilder
        // writes first.
        query.append(union);
        //outgoing and incoming
        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses,
                query);

        //for internal starter Distributor
        query.append(union)
                .append(internalStarterSelect.toString().replace(":detail",
                        CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")));

        // Completes the internal starter detail select with the same date branch as the other
        // three.
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);

        //for internal end Distributor
        query.append(union)
                .append(internalEndSelect.toString().replace(":detail",
                        CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")));

        // Last detail select; queryBuilder appends closeCombineSelect directly after it.
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * For Type Only Outgoing
     * appends the date columns, from, where and group by clauses for the selected date range
     */
    private void outgoingTimeDistributor(CallListReportNuxtRequest request, Long minDiff,
                                         boolean isRelativeType, CallReportWhereClauses clauses,
                                         StringBuilder query) {
        // Completes the outgoing detail select. The time columns come first, since outgoingSelect
        // ends at YEAR with no FROM; then come FROM, the detail join, the where clause, base
        // grouping, detail grouping and the matching date-part grouping. Each selected date part
        // is also grouped. The hourly branch adds month, day and hour.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) { // hourly
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingSelectHour)
                    .append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy)
                    .append(outgoingHourGroupBy);
        } else if (request.getDateType() == 7 ||
                (isRelativeType && minDiff <= 527041 && minDiff > 44641)) { // Monthly
            // Monthly adds only the month column and its grouping.
            query.append(outgoingSelectMonth)
                    .append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // weekly
            // Weekly adds month, day and weekday columns and groups by all three.
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingSelectDayOfWeek)
                    .append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy)
                    .append(outgoingDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) { // yearly
            // Yearly selects no extra date columns; outgoingGroupBy already covers the year that
            // outgoingSelect includes.
            query.append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
        } else { // daily
            // Daily adds the month and day columns and groups by both.
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"))
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy);
        }
    }

    /**
     * For Type Only Incoming
     * appends the date columns, from, where and group by clauses for the selected date range
     */
    private void incomingTimeDistributor(CallListReportNuxtRequest request, Long minDiff,
                                         boolean isRelativeType, CallReportWhereClauses clauses,
                                         StringBuilder query) {
        // Same layout as outgoingTimeDistributor with the incoming fragments. The branch tests
        // must stay identical to the outgoing ones, because in the combined direction both selects
        // are united and must have equal column counts.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) { // hourly
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingSelectHour)
                    .append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy)
                    .append(incomingHourGroupBy);
        } else if (request.getDateType() == 7 ||
                (isRelativeType && minDiff <= 527041 && minDiff > 44641)) { // Monthly
            query.append(incomingSelectMonth)
                    .append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // weekly
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingSelectDayOfWeek)
                    .append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy)
                    .append(incomingDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) { // yearly
            query.append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
        } else { // daily
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"))
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy);
        }
    }

    /**
     * For Type Only Internal Starter
     * appends the date columns, from, where and group by clauses for the selected date range
     */
    private void internalStarterTimeDistributor(CallListReportNuxtRequest request,
                                                Long minDiff, boolean isRelativeType,
                                                CallReportWhereClauses clauses, StringBuilder query) {
        // Internal starter version: its where clause comes from clauses.getInternalStarter(), and
        // its grouping uses STARTERSITEID.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) { // hourly
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterSelectHour)
                    .append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy)
                    .append(internalStarterHourGroupBy);
        } else if (request.getDateType() == 7 ||
                (isRelativeType && minDiff <= 527041 && minDiff > 44641)) { // Monthly
            query.append(internalStarterSelectMonth)
                    .append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // weekly
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterSelectDayOfWeek)
                    .append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy)
                    .append(internalStarterDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) { // yearly
            query.append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
        } else { // daily
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy);
        }
    }

    /**
     * For Type Only Internal End
     * appends the date columns, from, where and group by clauses for the selected date range
     */
    private void internalEndTimeDistributor(CallListReportNuxtRequest request, Long minDiff,
                                            boolean isRelativeType, CallReportWhereClauses clauses,
                                            StringBuilder query) {
        // Internal end version: grouping and join use ENDSITEID, while the date parts still come
        // from STARTDATETIME.
        if (request.getDateType() == 1 || request.getDateType() == 2 ||
                (isRelativeType && minDiff <= 1441)) { // hourly
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndSelectHour)
                    .append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy)
                    .append(internalEndHourGroupBy);
        } else if (request.getDateType() == 7 ||
                (isRelativeType && minDiff <= 527041 && minDiff > 44641)) { // Monthly
            query.append(internalEndSelectMonth)
                    .append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) { // weekly
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndSelectDayOfWeek)
                    .append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy)
                    .append(internalEndDayOfWeekGroupBy);
        } else if (request.getDateType() == 8 || (isRelativeType && minDiff >= 525600)) { // yearly
            query.append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
        } else { // daily
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndFrom)
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"))
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy);
        }
    }

    /**
     * Constructor injection: Spring passes the four collaborators, and this class assigns the
     * fields only here.
     */
    public SiteBarBreakdownReportRepository(final DateTimeUtility dateTimeUtility, final IPropertiesRepository propertiesRepository,
                                            final ReportUtility utility, final JdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
        this.utility = utility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
