/*
 * Builds SQL Server query text for a per-site call report grouped by period, runs it through
 * JdbcTemplate and maps each row into a DateSiteCallReportEntity. getCallList picks one of two
 * builders. reportDirectionQueryDelegator sums aggregates that each call direction has already
 * grouped. uniquePersonnelQueryBuilder keeps one row per call so it can also count distinct
 * answering users per period and per site. Both builders derive a day span from the request dates,
 * ask arranger for the period columns and closing text that fit that span, and splice in the
 * request filters. They then switch to the hourly date table for spans under one day and
 * substitute the busy cause codes.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DateSiteCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateSiteCallReportRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring keeps this bean as a singleton, so every request reads the same StringBuilder fields
 * below. The code only appends them to other builders or copies them; none is edited in place, and
 * any new code must keep it that way.
 */
@Repository
public class DateSiteCallReportRepository implements IDateSiteCallReportRepository, LoggerSupport {

    /**
     * Set once by the constructor. jdbcTemplate runs the finished SQL. dateTimeUtility computes
     * the two date differences from the request's start and end dates. dateReportUtility supplies
     * the date fragments, the period expression, the row limit and the days clause.
     */
    private JdbcTemplate jdbcTemplate;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;

    /**
     * Values of request.getDirection() that both builders switch on: all directions, outgoing only
     * or incoming only. Any other value falls into a default branch that leaves an empty query
     * builder.
     */
    private static final int ALL = 0, OUTGOING = 1, INCOMING = 2;

    /**
     * Keyword fragments padded with spaces so they can sit between other fragments without extra
     * separators. union is UNION ALL, so identical rows from different branches are all kept,
     * which the outer SUMs depend on.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer aggregate of the per-direction query over the UNION ALL of branches, aliased sit.
     * Counts are summed across branches and every ratio is recomputed from those sums, with a CASE
     * that yields 0 when the denominator sum is zero. Example: branches with callLeg 8 and 2 and
     * answeredcount 6 and 3 give answeredcallratio 9 / 10 = 0.9000. ANSWER10CALLSUM becomes the
     * branch total divided by the answered count, so it is an average per answered call. The text
     * ends in 'FROM ( ', so the first branch SELECT must follow directly.
     */
    private final StringBuilder queryBegin = new StringBuilder(" sit.sitename AS sitename, sit.date AS date, " +
            "SUM(ISNULL(sit.callLeg,0)) AS callLeg, SUM(ISNULL(sit.unansweredCalls,0)) AS unansweredCalls, SUM(ISNULL(sit.callCount,0)) AS callCount, SUM(ISNULL(sit.duration,0)) AS duration, " +
            "SUM(ISNULL(sit.cost,0)) AS cost, sit.siteid AS siteid, " +
            " SUM(sit.answeredcount)   AS answeredcount, " +
            " SUM(sit.isfault)         AS faultcount, " +
            " SUM(sit.bcount)          AS busycount, " +
            " SUM(sit.usermissedcount) AS usermissedcount, " +
            " SUM(sit.shortcallcount)  AS shortcallcount, " +
            "  CASE WHEN SUM(answeredcount) = 0 " +
            "THEN 0 " +
            "ELSE CAST( SUM(ANSWER10CALLSUM) AS float ) / CAST( SUM(answeredcount) AS float ) end as ANSWER10CALLSUM, " +
            " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / " +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END   AS answeredcallratio, " +
            " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) / " +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END         AS faultratio, " +
            " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(bcount) AS float) /" +
            " CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END          AS busyratio, " +
            " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / " +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio," +
            " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(shortcallcount) AS float)/ " +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19,4)) END AS shortcallcountratio, " +
            "case when sum(ISNULL(sit.callLeg, 0))=0 then 0 else cast(sum(ISNULL(sit.unansweredCalls, 0))/sum(ISNULL(cast(sit.callLeg as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as missedcallratio, " +
            " case when sum(ISNULL(sit.callLeg, 0))=0 then 0 else cast(sum(ISNULL(sit.cost, 0))/sum(ISNULL(cast(sit.callLeg as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as avgcost, " +
            " case when sum(ISNULL(sit.callLeg-sit.unansweredCalls, 0))=0 then 0 else cast(sum(ISNULL(sit.duration, 0))/sum(ISNULL(cast(sit.callLeg-sit.unansweredCalls as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as avgduration," +
            " sit.sitecode AS sitecode FROM ( ");

    /**
     * Outgoing branch of the per-direction query, aggregated per period and site. callLeg counts
     * call IDs, so a period without calls (null ID from the LEFT JOIN) adds 0. callCount counts
     * rows with SITE1ST = 1. Answer code 10 counts as answered, 20 and above as unanswered, and 30
     * and above as short. usermissedcount keeps codes 20 to 29 that are not faults and not busy,
     * and a null cause code counts as not busy. For answered calls, ANSWER10CALLSUM adds the
     * seconds from start to end minus DURATION; a 40 s span with a 30 s duration adds 10.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(oc.ID) " +
            "AS callLeg, SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE <30 AND oc.ISFAULT != 1 AND" +
            " (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) " +
            " AS usermissedcount, " +
            " SUM(CASE WHEN (oc.ANSWERCODE >= 30) THEN 1 ELSE 0 END) AS shortcallcount, " +
            " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF( SECOND, oc.STARTDATETIME, oc.ENDDATETIME) ) - oc.DURATION ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN ( oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME ) THEN ( DATEDIFF( SECOND, oc.STARTDATETIME, oc.ENDDATETIME)  ) - oc.DURATION ELSE 0 END ) AS NOTANSWER10CALLSUM, " +
            " SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, si.SITEID AS siteid, si.SITECODE AS sitecode FROM Dim_Date d JOIN Sites si ON 1=1" +
            " JOIN (SELECT DISTINCT STARTERSITEID FROM Outgoingcalls oc1 WHERE ");

    /**
     * Same aggregates over Incomingcalls. The FROM text pairs every Dim_Date row with every site
     * through ON 1=1. It then joins a DISTINCT list of starter sites taken from calls that pass
     * the filters. Only sites with at least one matching call appear, and each gets a row for
     * every period in range. The text ends in 'WHERE ', so the caller must append a condition
     * next, which is the first getArrangedDateAddString fragment.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(ic.ID) " +
            "AS callLeg, SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE <30 AND ic.ISFAULT != 1 AND " +
            "(CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) " +
            " AS usermissedcount, " +
            " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortcallcount, " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF( SECOND, ic.STARTDATETIME, ic.ENDDATETIME) )" +
            " - ic.DURATION ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME ) THEN ( DATEDIFF( SECOND, ic.STARTDATETIME, ic.ENDDATETIME)  )" +
            " - ic.DURATION ELSE 0 END ) AS NOTANSWER10CALLSUM, " +

            " SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, si.SITEID AS siteid, si.SITECODE AS sitecode FROM Dim_Date d JOIN Sites si " +
            "ON 1=1 JOIN (SELECT DISTINCT STARTERSITEID FROM Incomingcalls ic1 WHERE ");

    /**
     * Internal calls attributed to their starting site through STARTERSITEID. Unlike the external
     * branches, callCount here is the plain COUNT of call IDs, so every internal call counts both
     * as a leg and as a call.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(ints.ID) " +
            "AS callLeg, COUNT(ints.ID) AS callCount, SUM(CASE WHEN ints.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND " +
            "(CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) " +
            " AS usermissedcount, " +
            " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortcallcount, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF( SECOND, ints.STARTDATETIME, ints.ENDDATETIME) )" +
            " - ints.DURATION ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME ) THEN ( DATEDIFF( SECOND, ints.STARTDATETIME, ints.ENDDATETIME)  )" +
            " - ints.DURATION ELSE 0 END ) AS NOTANSWER10CALLSUM, " +

            " SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, si.SITEID AS siteid, si.SITECODE AS sitecode FROM Dim_Date d JOIN Sites si " +
            "ON 1=1 JOIN (SELECT DISTINCT STARTERSITEID FROM Internalcalls ints1 WHERE ");

    /**
     * Internal calls attributed to their ending site through ENDSITEID. The second column is
     * aliased COUNT, and there is no callCount alias. UNION ALL matches columns by position and
     * takes names from the first branch, so the first COUNT(inte.ID) fills the callLeg slot and
     * the second fills callCount. Keep the column order identical across all branches when editing
     * any of them.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(" si.SITENAME AS sitename, COUNT(inte.ID) AS COUNT, " +
            "COUNT(inte.ID) AS callLeg, SUM(CASE WHEN inte.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
            " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND " +
            "(CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) " +
            " AS usermissedcount, " +
            " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortcallcount, " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF( SECOND, inte.STARTDATETIME, inte.ENDDATETIME) )" +
            " - inte.DURATION ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME ) THEN ( DATEDIFF( SECOND, inte.STARTDATETIME, inte.ENDDATETIME)  )" +
            " - inte.DURATION ELSE 0 END ) AS NOTANSWER10CALLSUM, " +

            " SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, si.SITEID AS siteid, si.SITECODE AS sitecode FROM Dim_Date d JOIN Sites si " +
            "ON 1=1 JOIN (SELECT DISTINCT ENDSITEID FROM Internalcalls inte1 WHERE ");

    /**
     * LEFT JOIN fragments that attach calls starting at or after each date row's start. They stop
     * after 'STARTDATETIME <', so the second getArrangedDateAddString fragment must supply the
     * upper bound. Because these are LEFT joins, a period without calls still yields one row with
     * null call columns. COUNT ignores those nulls, and the CASE expressions turn them into 0.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME <" +
            " ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME <" +
            " ");
    /**
     * The aliases ints and inte must match the column references in the corresponding base queries
     * and the ints1 and inte1 rewrites applied to the filter clauses.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME <" +
            " ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME <" +
            " ");

    /**
     * Opening and closing text of a branch GROUP BY. arranger places the period columns and the
     * date expression between them, so the opening text ends with a comma and the closing text
     * carries none.
     */
    private final StringBuilder innerGroupByStart = new StringBuilder(" GROUP BY si.SITENAME,");
    private final StringBuilder innerGroupByEnd = new StringBuilder(" si.SITEID, si.SITECODE  ");

    /**
     * Opens a CTE named AA that counts distinct answering users per site. Its selects take the
     * full filters with the date included, so the count covers the whole requested range rather
     * than each period. If the request already has WITH data, the builders copy this text and
     * replace its first six characters, ' WITH ', with a comma. ' WITH AA AS (' becomes ', AA AS
     * (', and AA joins the existing CTE list.
     */
    private final StringBuilder uniquePersonnelOuterQueryStart = new StringBuilder(" WITH AA AS (SELECT COUNT(Distinct USERID) uniquePersonnelCountBySite, STARTERSITEID FROM(");

    /**
     * USERID is filled only for answer code 10 and is NULL otherwise. COUNT(DISTINCT USERID) skips
     * NULLs, so only users with an answered call are counted. Example: answered rows for users 4,
     * 4 and 7 plus one unanswered row give 2.
     */
    private final StringBuilder uniquePersonnelOuterQueryOutgoing = new StringBuilder("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, STARTERSITEID FROM Outgoingcalls oc ");

    private final StringBuilder uniquePersonnelOuterQueryIncoming = new StringBuilder("SELECT CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, STARTERSITEID FROM Incomingcalls ic ");

    private final StringBuilder uniquePersonnelOuterQueryInternalStarter = new StringBuilder("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERSITEID FROM Internalcalls ints ");

    /**
     * This select names its site column ENDSITEID. Inside the UNION, though, the column takes the
     * name STARTERSITEID from the first select, which in every switch case is the incoming or
     * outgoing select. The outer GROUP BY STARTERSITEID therefore also groups ending sites.
     */
    private final StringBuilder uniquePersonnelOuterQueryInternalEnd = new StringBuilder("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDSITEID FROM Internalcalls inte ");

    /**
     * Used inside the incoming and outgoing selects of AA, followed by ', USERID, ANSWERCODE', and
     * again after the closing ') B' to yield one count per site.
     */
    private final StringBuilder uniquePersonnelOuterQueryGroupBy = new StringBuilder("GROUP BY STARTERSITEID");

    /**
     * Outermost layer of the per-user query, aggregating the per-user groups B.
     * uniquePersonnelCount is summed because each group holds at most one user, giving the number
     * of distinct answering users per period and site. avgDurationPerPersonnel divides total
     * duration by that count; 600 s over 3 users gives 200.0000. uniquePersonnelCountBySite is not
     * aggregated, so it must stay in the GROUP BY built from uniquePersonnelGroupBy. The text ends
     * in 'FROM( SELECT date, ', so the 'begin' period columns must follow.
     */
    private final StringBuilder uniquePersonnelQueryBegin = new StringBuilder(" sitename, siteid, " +
            "SUM(ISNULL(uniquePersonnelCount, 0)) AS uniquePersonnelCount, ISNULL(uniquePersonnelCountBySite, 0) AS uniquePersonnelCountBySite, " +
            "SUM(ISNULL(callLeg, 0))  AS callLeg," +
            "SUM(ISNULL(callCount, 0))  AS callCount," +
            "SUM(ISNULL(duration, 0))  AS duration," +
            "SUM(ISNULL(cost, 0))  AS cost," +
            "SUM(shortDurationCalls)  AS shortcallcount," +
            "SUM(answeredCount)  AS answeredcount," +
            "SUM(unansweredCount)  AS unansweredCalls," +
            "SUM(isfault)  AS faultcount," +
            "SUM(busy)  AS busycount," +
            "SUM(usermissedcount)  AS usermissedcount," +
            "CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE CAST(CAST(SUM(duration) AS float) /" +
            "CAST(SUM(uniquePersonnelCount) AS float) AS DECIMAL(19, 4)) END                       AS avgDurationPerPersonnel," +
            "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(shortDurationCalls) AS float) /" +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END                                    AS shortcallcountratio," +
            "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredCount) AS float) /" +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END AS answeredcallratio," +
            "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) /" +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END      AS faultratio," +
            "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(busy) AS float) /" +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END         AS busyratio," +
            "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) /" +
            "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END   AS usermissedcallratio," +
            "CASE WHEN " +
            "SUM(ISNULL(callLeg, 0)) = 0 " +
            "THEN 0 " +
            "ELSE " +
            "CAST(SUM(ISNULL(unansweredCount, 0)) /" +
            "SUM(ISNULL(cast(callLeg as DECIMAL(19, 4)), 0)) as DECIMAL(19, 4)) end                as missedcallratio," +
            "case when sum(ISNULL(callLeg, 0)) = 0 then 0 else " +
            "cast(sum(ISNULL(cost, 0)) /" +
            "sum(ISNULL(cast(callLeg as DECIMAL(19, 4)), 0)) as DECIMAL(19, 4)) end                as avgcost," +
            "case when sum(ISNULL(callLeg - unansweredCount, 0)) = 0 then 0 else cast(" +
            "sum(ISNULL(duration, 0)) /" +
            "sum(ISNULL(cast(callLeg - unansweredCount as DECIMAL(19, 4)), 0)) as DECIMAL(19, 4)) end as avgduration," +
            "CASE WHEN SUM(answeredCount) = 0 THEN 0 ELSE " +
            "CAST(SUM(ANSWER10CALL) AS float) /" +
            "CAST(SUM(answeredCount) AS float) END                                            AS ANSWER10CALLSUM," +
            "CASE WHEN SUM(unansweredCount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALL) AS float) /" +
            "CAST(SUM(unansweredCount) AS float) end                                           as NOTANSWER10CALLSUM FROM( " +
            "SELECT date, ");

    /**
     * Middle layer, grouped by period, site and USERID. COUNT(callLeg) counts non-null call IDs,
     * so empty periods give 0. COUNT(DISTINCT A.USERID) is 1 for a group with an answering user
     * and 0 for the NULL-user group. uniquePersonnelCountBySite comes from AA through the LEFT
     * JOIN on siteid. A site missing from AA gets NULL, which the outer ISNULL turns into 0.
     */
    private final StringBuilder uniquePersonnelQueryCont = new StringBuilder(" sitename,  A.siteid as siteid," +
            "COUNT(callLeg)             as callLeg," +
            "SUM(callCount)             as callCount," +
            "SUM(shortdurationcall)             as shortdurationcalls," +
            "SUM(unansweredcall)             as unansweredCount," +
            "SUM(answeredcall)             as answeredCount," +
            "SUM(isfault)             as isfault," +
            "SUM(busy)             as busy," +
            "SUM(usermissed)             as usermissedcount," +
            "SUM(duration)             as duration," +
            "SUM(cost)             as cost," +
            "SUM(ANSWER10CALL)             as ANSWER10CALL," +
            "SUM(NOTANSWER10CALL)             as NOTANSWER10CALL," +
            "COUNT(DISTINCT A.USERID) AS uniquePersonnelCount," +
            "uniquePersonnelCountBySite FROM( ");

    /**
     * Per-call outgoing rows for the per-user query. Nothing is aggregated here: each call becomes
     * one row of 0/1 flags plus its duration, cost and answering user, so the layers above can
     * group by user. unansweredcall here flags every code other than 10, and usermissed keeps
     * codes 20 to 29 that are neither faults nor busy. A period without calls yields one row with
     * callLeg NULL and all flags 0.
     */
    private final StringBuilder uniquePersonnelOutgoingBaseQuery = new StringBuilder("si.SITENAME AS sitename," +
            "si.SITEID   AS siteid," +
            "oc.ID AS callLeg," +
            "CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END                          AS callCount," +
            "CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID,"+
            "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"+
            "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +
            "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +
            "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND" +
            " (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   " +
            "AS usermissed," +
            "oc.DURATION                                                      AS duration," +
            "oc.COST                                                          AS cost," +
            "CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END                                                   " +
            "AS ANSWER10CALL," +
            "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END                                                   " +
            "AS NOTANSWER10CALL " +
            "FROM Dim_Date d JOIN Sites si ON 1=1 " +
            "JOIN (SELECT DISTINCT STARTERSITEID FROM Outgoingcalls oc1 WHERE ");

    /**
     * Same per-call layout over Incomingcalls. It ends inside the DISTINCT starter-site subquery
     * at 'WHERE '. The caller completes it with the first date fragment, the filters and the
     * closing ') icd ON ...'.
     */
    private final StringBuilder uniquePersonnelIncomingBaseQuery = new StringBuilder("si.SITENAME AS sitename,  " +
            "si.SITEID   AS siteid," +
            "ic.ID AS callLeg," +
            "CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END                          AS callCount," +
            "CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID,"+
            "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"+
            "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +
            "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +
            "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND" +
            " (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   " +
            "AS usermissed," +
            "ic.DURATION                                                      AS duration," +
            "ic.COST                                                          AS cost," +
            "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END                                                   " +
            "AS ANSWER10CALL," +
            "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END                                                   " +
            "AS NOTANSWER10CALL " +
            "FROM Dim_Date d JOIN Sites si " +
            "ON 1=1 JOIN (SELECT DISTINCT STARTERSITEID FROM Incomingcalls ic1 WHERE ");

    /**
     * callCount is NULL for the empty-period row and 1 for each call, so SUM gives the number of
     * internal calls. USERID is the starting user, matching the STARTERUSERID that AA counts for
     * this leg.
     */
    private final StringBuilder uniquePersonnelInternalStarterBaseQuery = new StringBuilder("si.SITENAME AS sitename,  " +
            "si.SITEID   AS siteid," +
            "ints.ID AS callLeg," +
            "CASE WHEN ints.ID IS NULL THEN null ELSE 1 END AS callCount," +
            "CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END         AS USERID,"+
            "CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"+
            "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +
            "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +
            "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1" +
            " AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   " +
            "AS usermissed," +
            "ints.DURATION                                                      AS duration," +
            "ints.COST                                                          AS cost," +
            "CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END                                                   " +
            "AS ANSWER10CALL," +
            "CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END                                                   " +
            "AS NOTANSWER10CALL " +
            "FROM Dim_Date d JOIN Sites si " +
            "ON 1=1 JOIN (SELECT DISTINCT STARTERSITEID FROM Internalcalls ints1 WHERE ");

    /**
     * Ending leg: the answering user is ENDUSERID and the site join goes through ENDSITEID, so
     * each call is attributed to the site where it ended.
     */
    private final StringBuilder uniquePersonnelInternalEndBaseQuery = new StringBuilder("si.SITENAME AS sitename,  " +
            "si.SITEID   AS siteid," +
            "inte.ID AS callLeg," +
            "CASE WHEN inte.ID IS NULL THEN null ELSE 1 END AS callCount," +
            "CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID,"+
            "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"+
            "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +
            "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +
            "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND" +
            " (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   " +
            "AS usermissed," +
            "inte.DURATION                                                      AS duration," +
            "inte.COST                                                          AS cost," +
            "CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END                                                   " +
            "AS ANSWER10CALL," +
            "CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END                                                   " +
            "AS NOTANSWER10CALL " +
            "FROM Dim_Date d JOIN Sites si " +
            "ON 1=1 JOIN (SELECT DISTINCT ENDSITEID FROM Internalcalls inte1 WHERE ");

    /**
     * Grouping columns shared by the middle and outer layers. The middle layer adds A.siteid and
     * USERID, and the outer layer adds siteid; both put the 'endUnique' period columns in front.
     */
    private final StringBuilder uniquePersonnelGroupBy = new StringBuilder("date, sitename, uniquePersonnelCountBySite");

    /**
     * Runs one of the two builders and maps each row. true selects the per-direction query and
     * false the per-user query. Only the per-user query has the personnel columns, so when the
     * flag is true those fields are set to 1 instead of being read. Every other column name read
     * below must match an alias produced by the builders.
     */
    @Override
    public List<DateSiteCallReportEntity> getCallList(CallListReportRequest request, Boolean isUniquePersonnelHidden) {
        // isUniquePersonnelHidden must not be null, because this ternary unboxes it.
        StringBuilder query = isUniquePersonnelHidden ? reportDirectionQueryDelegator(request) : uniquePersonnelQueryBuilder(request);
        // Only the text before the first space of each date string is used, and a string without a
        // space is used whole. dayDiff is recomputed here from the same inputs as in the builders,
        // because it decides whether the WeekDayName column exists.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // With getCompanyNameTrim set, the site name keeps only the text after its first comma,
        // trimmed: 'North, Depot 3' becomes 'Depot 3'. A name without a comma gives indexOf -1, so
        // the substring starts at 0 and the whole name is trimmed. WeekDayName is read only for
        // spans of 1 to 31 days, the only range in which arranger emits it. MonthName is always
        // present because arranger 'begin' aliases '-' as MonthName for the other spans.
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) ->
                        DateSiteCallReportEntity.builder()
                                .name(request.getCompanyNameTrim() ? rs.getString("sitename").substring(rs.getString("sitename").indexOf(",")+1).trim() : rs.getString("sitename"))
                                .month(rs.getString("MonthName"))
                                .weekDayName(dateDifference < 32 && dateDifference >=1 ? rs.getString("WeekDayName") : null)
                                .year(rs.getString("Year"))
                                .date(rs.getInt("date"))
                                .callLeg(rs.getLong("callLeg"))
                                .callCount(rs.getLong("callCount"))
                                .uniquePersonnelCountBySite(Boolean.TRUE.equals(isUniquePersonnelHidden) ? 1l : rs.getLong("uniquePersonnelCountBySite"))
                                .uniquePersonnelCount(Boolean.TRUE.equals(isUniquePersonnelHidden) ? 1l : rs.getLong("uniquePersonnelCount"))
                                .avgDurationPerPersonnel(Boolean.TRUE.equals(isUniquePersonnelHidden) ? 1f : rs.getFloat("avgDurationPerPersonnel"))
                                .unansweredCall(rs.getLong("unansweredCalls"))
                                .duration(rs.getLong("duration"))
                                .cost(rs.getDouble("cost"))
                                .siteId(rs.getInt("siteid"))
                                .avgCost(rs.getFloat("avgcost"))
                                .answer10CallSum(rs.getLong("ANSWER10CALLSUM"))
                                .avgDuration(rs.getFloat("avgduration"))
                                .missedCallRatio(rs.getFloat("missedcallratio"))
                                .answeredCall(rs.getLong("answeredcount"))
                                .answeredRatio(rs.getFloat("answeredcallratio"))
                                .userUnansweredCall(rs.getLong("usermissedcount"))
                                .userMissedCallRatio(rs.getFloat("usermissedcallratio"))
                                .shortDurationCount(rs.getLong("shortcallcount"))
                                .shortDurationRatio(rs.getFloat("shortcallcountratio"))
                                .faultCount(rs.getLong("faultcount"))
                                .faultRatio(rs.getFloat("faultratio"))
                                .busyCount(rs.getLong("busycount"))
                                .busyRatio(rs.getFloat("busyratio"))
                                .build()
        );
    }

    /**
     * Builds the per-user variant in layers, innermost first. Per-call rows of each direction are
     * joined with UNION ALL into A. A is left-joined to the AA CTE and grouped per period, site
     * and user into B. B is then grouped per period and site, the ratios are computed, and the
     * result is limited by TOP and sorted.
     */
    private StringBuilder uniquePersonnelQueryBuilder(CallListReportRequest request) {
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        // timeRange (from dateDiff) only feeds the row limit. dateDifference (from dayDiff)
        // chooses the period grain through getDatePartString and arranger, and triggers the hourly
        // table switch at the end.
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        // datePart is the period expression aliased as date. Every branch selects it first, and
        // the branch GROUP BY texts reuse it without its alias.
        String datePart = dateReportUtility.getDatePartString(dateDifference);

        // TOP n, where getTopNumber derives n from the page length, the page start and both date
        // differences.
        StringBuilder topQuery = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));
        // Internal calls are included only when the request asks for them and ReportHelper allows
        // it for this request. Otherwise every internal branch and every internal AA select is
        // skipped.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // clauses holds one filter text per call alias (ic, oc, ints, inte) plus WITH data that
        // may be empty. That WITH data has to open the statement, because a CTE list can only
        // start a query.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // getWhereClauseWithoutDate removes the date condition from these subquery copies, leaving
        // the date limits to the getArrangedDateAddString fragments. The alias is also renamed to
        // the subquery's own table, so 'WHERE ic.USERID = 5' becomes 'WHERE ic1.USERID = 5'. The
        // word boundary in the pattern stops longer names that end in 'ic.' from being rewritten.
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        // Each of these clauses is later appended after an existing condition, so a leading WHERE
        // is turned into AND. String.replace makes that change at every occurrence of the word in
        // the clause.
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");

        // WITH data goes first, so any CTE it opens comes before the AA CTE that each case
        // appends.
        query.append(clauses.getWithData());

        // Row limit applies to the grouped rows, not to the per-call rows
        String outerTopQuery = topQuery.toString();
        // Clearing the same builder makes every later append(topQuery) add nothing, so only the
        // outer SELECT carries outerTopQuery.
        topQuery.setLength(0);

        // Each case appends the AA CTE for the selected directions, then the outer SELECT and the
        // per-call branches for the same directions, then the two GROUP BY layers. Branch order
        // matters, because the first UNION member names the columns.
        switch (request.getDirection()) {
            case ALL:
                // The replacement works on a new builder, so the shared field keeps its ' WITH '
                // text for later calls.
                query.append(clauses.getWithData().length() > 0 ? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") : uniquePersonnelOuterQueryStart)
                        .append(uniquePersonnelOuterQueryIncoming).append(clauses.getIncoming()).append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE  ")
                        .append(union).append(uniquePersonnelOuterQueryOutgoing).append(clauses.getOutgoing()).append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE  ");
                // For ALL, both internal legs feed AA, so starting and ending users are both
                // counted. Their GROUP BY lists STARTERUSERID or ENDUSERID, because in these
                // selects USERID is only an alias and GROUP BY refers to table columns.
                if(includeInternal) {
                    query.append(union).append(uniquePersonnelOuterQueryInternalStarter).append(clauses.getInternalStarter()).append(groupBy).append("STARTERSITEID, STARTERUSERID, ANSWERCODE  ")
                            .append(union).append(uniquePersonnelOuterQueryInternalEnd).append(clauses.getInternalEnd()).append(groupBy).append("ENDSITEID, ENDUSERID, ANSWERCODE  ");
                }
                // Closes the AA union and CTE, then opens the outer SELECT with the saved TOP. The
                // 'begin' columns are appended twice, once before uniquePersonnelQueryBegin and
                // once before uniquePersonnelQueryCont, because both layers select them. Each
                // branch then completes the DISTINCT-site subquery with the first date fragment
                // and the rewritten filters. Next comes the LEFT JOIN with the second date
                // fragment, the site match and the full filters as join conditions. Calls that
                // fail a filter therefore become null rows without removing the period row. The
                // third date fragment and the days clause, added only when request.getDays() is
                // set, close the branch.
                query.append(") B ").append(uniquePersonnelOuterQueryGroupBy).append(") SELECT ").append(outerTopQuery).append(" date, ")
                        .append(arranger(dateDifference, "begin", datePart)).append(uniquePersonnelQueryBegin)
                        .append(arranger(dateDifference, "begin", datePart)).append(uniquePersonnelQueryCont)
                        .append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(uniquePersonnelOutgoingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause).append(") occ ON si.SITEID = occ.STARTERSITEID")
                        .append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = oc.STARTERSITEID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(uniquePersonnelIncomingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause).append(") icd ON si.SITEID = icd.STARTERSITEID")
                        .append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = ic.STARTERSITEID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");
                // Internal branches for ALL come after incoming, so the outgoing branch still
                // names the UNION columns. Each is a complete per-call branch, aliased intsc or
                // intec.
                if(includeInternal) {
                    query.append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                            .append(uniquePersonnelInternalStarterBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause).append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                            .append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = ints.STARTERSITEID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                            .append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                            .append(uniquePersonnelInternalEndBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause).append(") intec ON si.SITEID = intec.ENDSITEID")
                            .append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = inte.ENDSITEID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");
                }
                // Closes the union as A and joins AA by site. The first GROUP BY forms B with one
                // group per period, site and user, and the second drops USERID to give one row per
                // period and site. Example: if users 4 and 7 answer at a site on one day and some
                // calls go unanswered, B holds three groups (4, 7, NULL) with uniquePersonnelCount
                // 1, 1 and 0, which sum to 2.
                query.append(") A LEFT JOIN AA on AA.STARTERSITEID = A.siteid ").append(groupBy)
                        .append(arranger(dateDifference, "endUnique", datePart)).append(uniquePersonnelGroupBy)
                        .append(", A.siteid, USERID) B").append(groupBy)
                        .append(arranger(dateDifference, "endUnique", datePart)).append(uniquePersonnelGroupBy)
                        .append(", siteid");
                break;

            // Outgoing only: AA and the branches use outgoing calls plus, when included, internal
            // calls counted at their starting site.
            case OUTGOING:
                query.append(clauses.getWithData().length() > 0 ? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") : uniquePersonnelOuterQueryStart)
                        .append(uniquePersonnelOuterQueryOutgoing).append(clauses.getOutgoing()).append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE  ");
                        if(includeInternal) {
                            query.append(union).append(uniquePersonnelOuterQueryInternalStarter).append(clauses.getInternalStarter()).append(groupBy).append("STARTERSITEID, STARTERUSERID, ANSWERCODE  ");
                        }
                        query.append(" ) B ").append(uniquePersonnelOuterQueryGroupBy).append(") SELECT ").append(outerTopQuery).append(" date, ")
                        .append(arranger(dateDifference, "begin", datePart)).append(uniquePersonnelQueryBegin)
                        .append(arranger(dateDifference, "begin", datePart)).append(uniquePersonnelQueryCont)
                        .append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(uniquePersonnelOutgoingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause).append(") occ ON si.SITEID = occ.STARTERSITEID")
                        .append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = oc.STARTERSITEID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");
                        if(includeInternal) {
                            query.append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                                    .append(uniquePersonnelInternalStarterBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                    .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause).append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                                    .append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                    .append(" AND si.SITEID = ints.STARTERSITEID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                    .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");
                        }
                        // The closing text is identical in all three cases, so a change to the
                        // layering must be made in each.
                        query.append(") A LEFT JOIN AA on AA.STARTERSITEID = A.siteid ").append(groupBy)
                        .append(arranger(dateDifference, "endUnique", datePart)).append(uniquePersonnelGroupBy)
                        .append(", A.siteid, USERID) B").append(groupBy)
                        .append(arranger(dateDifference, "endUnique", datePart)).append(uniquePersonnelGroupBy)
                        .append(", siteid");
                break;

            // Incoming only: incoming calls are paired with internal calls counted at their ending
            // site, using ENDUSERID in AA and ENDSITEID in the branch join.
            case INCOMING:
                query.append(clauses.getWithData().length() > 0 ? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") : uniquePersonnelOuterQueryStart)
                        .append(uniquePersonnelOuterQueryIncoming).append(clauses.getIncoming()).append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE  ");
                        if(includeInternal) {
                            query.append(union).append(uniquePersonnelOuterQueryInternalEnd).append(clauses.getInternalEnd()).append(groupBy).append("ENDSITEID, ENDUSERID, ANSWERCODE  ");
                        }
                        query.append(" ) B ").append(uniquePersonnelOuterQueryGroupBy).append(") SELECT ").append(outerTopQuery).append(" date, ")
                        .append(arranger(dateDifference, "begin", datePart)).append(uniquePersonnelQueryBegin)
                        .append(arranger(dateDifference, "begin", datePart)).append(uniquePersonnelQueryCont)
                        .append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(uniquePersonnelIncomingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause).append(") icd ON si.SITEID = icd.STARTERSITEID")
                        .append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = ic.STARTERSITEID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");
                        if(includeInternal) {
                            query.append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                            .append(uniquePersonnelInternalEndBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause).append(") intec ON si.SITEID = intec.ENDSITEID")
                            .append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = inte.ENDSITEID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");
                        }
                        query.append(") A LEFT JOIN AA on AA.STARTERSITEID = A.siteid ").append(groupBy)
                        .append(arranger(dateDifference, "endUnique", datePart)).append(uniquePersonnelGroupBy)
                        .append(", A.siteid, USERID) B").append(groupBy)
                        .append(arranger(dateDifference, "endUnique", datePart)).append(uniquePersonnelGroupBy)
                        .append(", siteid");
                break;

            // Any other direction leaves the query empty. The ORDER BY text below is still
            // appended, so the method then returns only that text.
            default: query = new StringBuilder();
        }

        // Sorts by the outer SELECT's output names. sitename, Year and date exist for every span.
        query.append(" ORDER BY sitename, Year, date ");

        // For spans under one day, the same SQL runs against Dim_Date_Hour. String.replace swaps
        // every occurrence of the table name, including those inside the branch subqueries.
        if (dateDifference < 1) {
            String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");

            query.replace(0, query.length(), tableChange);
        }
        // The busy cause codes are spliced in as text, not bound as parameters: each '(:busyCode)'
        // becomes '(' plus getBusyArrayStr() plus ')'. That string must therefore already be a
        // valid list for SQL IN. This step runs after the table swap and before logging, so the
        // logged text is exactly what is executed.
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the per-direction variant. Each direction branch is grouped per period and site, and
     * the branches are stacked with UNION ALL as sit. sit is summed again per period and site and
     * wrapped in SELECT * FROM (...) sites for the final ordering.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        String datePart = dateReportUtility.getDatePartString(dateDifference);

        // Here topQuery is not cleared, so the outer SELECT and every branch SELECT each carry the
        // same TOP n.
        StringBuilder topQuery = new StringBuilder("TOP ").append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));
        // Internal inclusion, filters and subquery clauses are derived the same way as in
        // uniquePersonnelQueryBuilder.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");


        // Opens the statement with any WITH data, then SELECT * FROM (, then SELECT TOP n with the
        // 'begin' columns and queryBegin. queryBegin's trailing 'FROM ( ' expects the first branch
        // next. arranger 'end' closes both parentheses later, so every case must finish with it.
        query.append(clauses.getWithData()).append(select).append("* FROM (")
                .append(select).append(topQuery).append(arranger(dateDifference, "begin", datePart)).append(queryBegin);


        // Each case appends one grouped branch per direction. Every branch ends with the
        // 'innerGroupBy' text, because the base queries aggregate and need a GROUP BY over site
        // and period columns.
        switch (request.getDirection()) {
            case ALL:
                // The outgoing branch comes first, so its aliases name the columns of sit.
                query.append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(outgoingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause).append(") ocs ON si.SITEID = ocs.STARTERSITEID")
                        .append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = oc.STARTERSITEID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart))
                        .append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(incomingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause).append(") ics ON si.SITEID = ics.STARTERSITEID")
                        .append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = ic.STARTERSITEID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart));

                        // For ALL, both internal legs are added, so an internal call counts once
                        // at its starting site and once at its ending site.
                        if(includeInternal) {

                            query.append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                                    .append(starterInternalBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                    .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause).append(") intss ON si.SITEID = intss.STARTERSITEID")
                                    .append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                    .append(" AND si.SITEID = ints.STARTERSITEID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                    .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                                    .append(arranger(dateDifference, "innerGroupBy", datePart))

                                    .append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                                    .append(endInternalBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                    .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause).append(") intes ON si.SITEID = intes.ENDSITEID")
                                    .append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                    .append(" AND si.SITEID = inte.ENDSITEID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                    .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                                    .append(arranger(dateDifference, "innerGroupBy", datePart));
                        }

                // The 'end' text groups sit by the period columns of the same span, so it has to
                // match what 'begin' and 'inner' emitted.
                query.append(arranger(dateDifference, "end", datePart));
                break;


            // Outgoing only, plus internal calls counted at their starting site when included.
            case OUTGOING:
                query.append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(outgoingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause).append(") ocs ON si.SITEID = ocs.STARTERSITEID")
                        .append(outgoingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = oc.STARTERSITEID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart));

                        if(includeInternal) {
                            query.append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                                    .append(starterInternalBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                    .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause).append(") intss ON si.SITEID = intss.STARTERSITEID")
                                    .append(internalStarterJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                    .append(" AND si.SITEID = ints.STARTERSITEID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                    .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                                    .append(arranger(dateDifference, "innerGroupBy", datePart));
                        }
                query.append(arranger(dateDifference, "end", datePart));
                break;

            // Incoming only, plus internal calls counted at their ending site when included.
            case INCOMING:
                query.append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                        .append(incomingBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause).append(") ics ON si.SITEID = ics.STARTERSITEID")
                        .append(incomingJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND si.SITEID = ic.STARTERSITEID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart));

                        if(includeInternal) {
                            query.append(union).append(select).append(topQuery).append(datePart).append(arranger(dateDifference, "inner", datePart))
                                    .append(endInternalBaseQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                    .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause).append(") intes ON si.SITEID = intes.ENDSITEID")
                                    .append(internalEndJoinQuery).append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                    .append(" AND si.SITEID = inte.ENDSITEID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                                    .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                                    .append(arranger(dateDifference, "innerGroupBy", datePart));
                        }
                query.append(arranger(dateDifference, "end", datePart));

                break;

            // Any other direction returns an empty builder, and getCallList hands that to
            // jdbcTemplate unchanged.
            default: query = new StringBuilder();
        }

        // Same hourly table switch as the per-user builder, applied after every branch has been
        // appended so their joins are switched too.
        if (dateDifference < 1) {
            String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");

            query.replace(0, query.length(), tableChange);
        }

        // The placeholder appears in the busy count and in the user-missed count of every branch,
        // so the substitution has to run after the full assembly.
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    // Builds the date-dependent SQL fragment for the given query part:
    // under 1 day hourly, under 32 days with week day names, under 367 days monthly, otherwise yearly.
    private String arranger(Integer dateDifference, String query, String datePart) {
        // query picks the kind of fragment and dateDifference picks the span. datePart is used
        // only by the GROUP BY kinds, which need the date expression without its alias. Spans
        // below 1 fail the first test in every case and get the yearly layout; their hourly grain
        // comes from datePart and the Dim_Date_Hour switch.
        StringBuilder arrangedQueryPart = new StringBuilder();

        switch (query) {
            // Columns for the outer layers, which read them by name from the inner rows. Example:
            // 0 days gives "'-' AS MonthName, Year", 31 days adds WeekDayName, 32 to 366 days give
            // MonthName, Month and Year, and 367 or more give the '-' form again.
            case "begin":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) return " MonthName, Month, Year, WeekDayName, ";

                    return " MonthName, Month, Year, ";
                }
                return " '-' AS MonthName, Year, ";

            // Columns for the branch SELECTs, read from Dim_Date d. The yearly form selects only
            // d.Year, which is why 'begin' supplies a constant MonthName instead of reading one.
            case "inner":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year, d.WeekDayName AS WeekDayName, ";

                    return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year, ";
                }
                return " d.Year AS Year, ";

            // GROUP BY for an aggregating branch: site name, period columns, the date expression
            // with 'AS date' removed, then site id and code. Example: a datePart of 'X AS date, '
            // contributes 'X , ', which goes just before innerGroupByEnd.
            case "innerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32)
                        return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year,WeekDayName, ").append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();

                    return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year, ").append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();
                }
                return arrangedQueryPart.append(innerGroupByStart).append(" Year, ").append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();

            case "innerGroupByCount":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32)
                        return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year,WeekDayName, ").append(datePart.replace("AS date", "")).toString();

                    return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year, ").append(datePart.replace("AS date", "")).toString();
                }
                return arrangedQueryPart.append(innerGroupByStart).append(" Year, ").append(datePart.replace("AS date", "")).toString();


            case "outerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) return " Month, date ASC";

                return " date ASC";

            // Closing text for the per-direction query. It closes sit, groups it by site and
            // period, closes sites, and orders by site name, year, month where selected, then date
            // ascending. Month appears in the ORDER BY only for the spans whose 'begin' text
            // selects it.
            case "end":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32)
                        return " ) sit GROUP BY sit.sitename, Month, MonthName, WeekDayName, sit.date, sit.Year, sit.siteid, " +
                                "sit.sitecode) sites ORDER BY  sites.sitename, sites.Year, Month, sites.date asc ";

                    return " ) sit GROUP BY sit.sitename, Month, MonthName, sit.date, sit.Year, sit.siteid, " +
                            "sit.sitecode) sites ORDER BY  sites.sitename, sites.Year, Month, sites.date asc ";
                }
                return arrangedQueryPart.append(" ) sit GROUP BY sit.sitename, sit.Year, sit.date, sit.siteid, " +
                        "sit.sitecode) sites ORDER BY ").append(" sites.sitename, sites.Year, sites.date asc ").toString();
          // Period columns for the two GROUP BY layers of the per-user query. They carry no d.
          // prefix because those layers group the branch output rather than Dim_Date itself.
          case "endUnique":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32)
                        return " MonthName, Month, Year,WeekDayName, ";

                    return " MonthName, Month, Year, ";
                }
                return " Year, ";
            // Unknown kinds return an empty string rather than throwing.
            default:
                return "";
        }
    }

    /**
     * Constructor injection; Spring supplies all three collaborators when it creates the
     * repository bean.
     */
    public DateSiteCallReportRepository(final JdbcTemplate jdbcTemplate,
                                        final DateTimeUtility dateTimeUtility,
                                        final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }
}
