/*
 * Builds and runs two SQL Server statements for a per-person call report: a paged grid of
 * per-user, per-extension call statistics, and one totals row for the same selection. Both start
 * from the request's direction (all, outgoing or incoming) and may add internal-call branches and
 * zero-valued rows for users without calls. These are joined with UNION ALL, aggregated in outer
 * queries and limited by the request's value filters. The SQL fragments sit in instance fields
 * that are only ever read; each call assembles a fresh builder, substitutes the busy-code list and
 * passes the text through the report utility's archive step before it runs.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a single repository bean shared by all requests, so the StringBuilder
 * fields below serve as read-only templates: they are only appended into local builders or copied
 * through toString, and appending to a field directly would leak text into every later query.
 */
@Repository
public class DetailedPersonCallRepository implements IDetailedPersonCallRepository, LoggerSupport {
    /**
     * Direction codes compared with request.getDirection() in both delegators; any other value
     * reaches the default branch and produces an empty statement.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Executes every assembled statement: getCallList maps many rows, getTotal expects exactly
     * one.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Used only after a statement is fully assembled, to pass it through turnQueryIntoArchive; the
     * builder it returns is what gets logged and run.
     */
    private ReportUtility utility;
    /**
     * Each keyword piece carries spaces on both sides, so appending it between two fragments never
     * fuses tokens, for example a WHERE fragment followed directly by GROUP BY.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ") ;
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ") ;
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ") ;

    /**
     * Opening of the totals statement with three levels: the innermost derived table tmp2 (opened
     * by the trailing FROM ( ) receives the unioned direction rows, the middle SELECT groups them
     * per user and extension into tmp, and this outer SELECT collapses tmp into one row. rcount is
     * the number of tmp rows left after the value filters. Ratios are rebuilt from summed counts,
     * e.g. 30 answered of 40 calls gives 0.75. ANSWER10CALLSUM here adds up the per-group averages
     * from tmp, so groups averaging 15 and 5 give 20.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT COUNT(*) AS rcount, SUM(tmp.count) AS COUNT, SUM(tmp.missedcount) AS missedcount, SUM(tmp.duration) AS duration, SUM(tmp.cost) AS cost, CASE WHEN CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) = 0 THEN 0 ELSE SUM(tmp.duration) / CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) END  AS avgduration,CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(COUNT) AS DECIMAL(19, 4)) END AS avgcost,SUM(tmp.answeredcount) AS answeredcount, SUM(tmp.faultcount) AS faultcount, SUM(tmp.busycount) AS busycount, SUM(tmp.shortdurationcount) AS shortdurationcount, SUM(tmp.usermissedcount) AS usermissedcount, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.answeredcount) / CAST(SUM(COUNT) AS float) END     AS answeredcallratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.faultcount) / CAST(SUM(COUNT) AS float) END     AS faultratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.busycount) / CAST(SUM(COUNT) AS float) END     AS busyratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.shortdurationcount) / CAST(SUM(COUNT) AS float) END     AS shortdurationratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.usermissedcount) / CAST(SUM(COUNT) AS float) END     AS usermissedcallratio,CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.missedcount) / CAST(SUM(COUNT) AS float) END AS missedcallratio, SUM(tmp.ANSWER10CALLSUM)  AS ANSWER10CALLSUM, SUM(tmp.NOTANSWER10CALLSUM)  AS NOTANSWER10CALLSUM FROM (SELECT tmp2.userid, SUM(tmp2.count) AS COUNT, SUM(tmp2.duration) AS duration, SUM(tmp2.missedcount) AS missedcount, SUM(tmp2.answeredcount) AS answeredcount, SUM(tmp2.isfault) AS faultcount, SUM(tmp2.bcount) AS busycount, SUM(tmp2.scount) AS shortdurationcount, SUM(tmp2.usermissedcount) AS usermissedcount, SUM(tmp2.cost) AS cost, " +
            "  CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM, " +
            " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM " +
            "FROM ( ");

    /**
     * Per user and extension aggregate over outgoing calls; the delegator closes it with a WHERE
     * fragment and GROUP BY oc.USERID, oc.EXT. ANSWERCODE ranges split the rows: exactly 10 is
     * answeredcount, 20 or more is missedcount, 30 or more also scount, and 20 to 29 with ISFAULT
     * not 1 and a cause code outside the busy list or null is usermissedcount. A row with
     * ANSWERCODE 25, ISFAULT 0 and a non-busy cause adds 1 to missedcount and 1 to
     * usermissedcount. :busyCode is replaced textually after assembly.
     */
    private final StringBuilder countOutgoing = new StringBuilder(
            "SELECT oc.USERID AS userid, oc.EXT ext, COUNT(*) AS COUNT, " +
                    "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 " +
                    "ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE " +
                    "WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
                    "END AS avgduration, SUM(oc.DURATION) AS duration, SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
                    "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
                    "AS notansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 " +
                    "THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                    "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
                    "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
                    " THEN 1 ELSE 0 END)  AS usermissedcount, SUM(oc.COST) AS cost, " +
                    // additional calculation
                    " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
                    " ELSE 0 END ) AS ANSWER10CALLSUM, " +
                    " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
                    " ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Outgoingcalls oc WITH (NOLOCK)");

    /**
     * One zero-valued row per user, so users without calls still form a tmp group and raise
     * rcount. Its columns must match countOutgoing position for position, because UNION ALL pairs
     * columns by position and takes names from the first branch. The non-contact clause text is
     * appended directly after FROM Users u.
     */
    private final StringBuilder countUserNonContact = new StringBuilder(
            "SELECT u.USERID AS userid, '' AS ext, " +
                    "0 AS COUNT," +
                    " 0 AS avgduration, 0 AS duration, 0 AS missedcount, " +
                    "0 AS answeredcount, 0 AS notansweredcount, 0 AS isfault, 0 AS bcount, 0 AS scount, 0  AS usermissedcount, " +
                    "0 AS cost, " +
                    // additional calculation
                    " 0 AS ANSWER10CALLSUM, " +
                    " 0 AS NOTANSWER10CALLSUM FROM " +
                    "  Users u " +
                    "  ");

    /**
     * Incoming counterpart of countOutgoing over Incomingcalls, with identical classification
     * rules and the same column order so the UNION ALL branches line up.
     */
    private final StringBuilder countIncoming = new StringBuilder(
            "SELECT ic.USERID AS userid, ic.EXT ext, COUNT(*) AS COUNT, " +
                    "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
                    "ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
                    "END AS avgduration, SUM(ic.DURATION) AS duration, SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
                    "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10  " +
                    "AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
                    "AS notansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, " +
                    "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                    "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
                    "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
                    " THEN 1 ELSE 0 END)  AS usermissedcount, " +
                    "SUM(ic.COST) AS cost, " +
                    // additional calculation
                    " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
                    " ELSE 0 END ) AS ANSWER10CALLSUM, " +
                    " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
                    " ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Incomingcalls ic WITH (NOLOCK)");

    /**
     * Internal calls credited to the starting side: userid and ext come from STARTERUSERID and
     * STARTEREXT, so the rows land in the caller's group. ANSWER10CALLSUM per row is the span from
     * STARTDATETIME to ENDDATETIME in seconds minus DURATION; a call spanning 120 seconds with
     * DURATION 100 adds 20.
     */
    private final StringBuilder countInts = new StringBuilder(
            "SELECT ints.STARTERUSERID AS userid, ints.STARTEREXT ext, COUNT(*) AS COUNT, " +
                    "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
                    "ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
                    "END AS avgduration, SUM(ints.DURATION) AS duration, SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
                    "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
                    "AS notansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 " +
                    "THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                    "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
                    "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)" +
                    ") THEN 1 ELSE 0 END)  AS usermissedcount, SUM(ints.COST) AS cost, " +
                    // additional calculation
                    " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
                    " ELSE 0 END ) AS ANSWER10CALLSUM, " +
                    " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
                    " ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Internalcalls ints WITH (NOLOCK)");

    /**
     * Internal calls credited to the receiving side through ENDUSERID and ENDEXT. When both
     * internal fragments are unioned, one internal call between two users in scope adds a row to
     * each user's group.
     */
    private final StringBuilder countInte = new StringBuilder(
            "SELECT inte.ENDUSERID AS userid, inte.ENDEXT ext, COUNT(*) AS COUNT, " +
                    "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE " +
                    "(SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
                    "END AS avgduration, SUM(inte.DURATION) AS duration, SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
                    "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
                    "AS notansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 " +
                    "THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
                    "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
                    "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
                    " THEN 1 ELSE 0 END)  AS usermissedcount, " +
                    "SUM(inte.COST) AS cost, " +
                    // additional calculation
                    " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
                    " ELSE 0 END ) AS ANSWER10CALLSUM, " +
                    " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
                    " ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Internalcalls inte WITH (NOLOCK)");
    /**
     * Closes the innermost derived table tmp2, which holds every unioned branch.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    /**
     * Groups tmp2 by user and extension and closes tmp; the WHERE from addFilterValuesToCount
     * follows, so whole groups are filtered before the final sums. Three outgoing and two incoming
     * calls of user 5 on extension 100 merge into one tmp row with COUNT 5.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.userid, tmp2.ext) tmp");

    /**
     * Select list of the grid's middle level, which aggregates the unioned branches (alias usr)
     * per the columns in queryEnd. Averages and ratios are rebuilt from sums: avgduration divides
     * duration by calls with ANSWERCODE below 20, so 700 over 10 calls with 3 missed gives 100;
     * ratios are cast to DECIMAL(19, 4), so 1 of 3 gives 0.3333. The two CALLSUM columns turn
     * summed per-call gaps into averages per answered or not-answered call, e.g. gaps 20 and 10
     * over two answered calls give 15. LASTNAME, site, title and record number are wrapped in
     * ISNULL, so those never reach the mapper as null.
     */
    private final StringBuilder queryStart = new StringBuilder(" ISNULL(usr.LASTNAME, '') AS lastname, SUM(usr.count) AS COUNT, SUM(usr.duration) AS duration, SUM(usr.missedcount) AS missedcount, SUM(usr.answeredcount) AS answeredcount, SUM(usr.isfault) AS faultcount, SUM(usr.bcount) AS busycount, SUM(usr.scount) AS shortdurationcount, SUM(usr.usermissedcount) AS usermissedcount,"
    		+ "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(COUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) / CAST(SUM(COUNT) AS float) AS DECIMAL(19, 4)) END  AS faultratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(bcount) AS float) / CAST(SUM(COUNT) AS float) AS DECIMAL(19, 4)) END  AS busyratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(COUNT) AS float) AS DECIMAL(19, 4)) END  AS shortdurationratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(COUNT) AS float) AS DECIMAL(19, 4)) END  AS usermissedcallratio, usr.defaultdepartmentid AS departmentcode, CASE WHEN SUM(COUNT)-SUM(usr.missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(COUNT)-SUM(usr.missedcount) AS DECIMAL(19, 4)) END AS avgduration, SUM(usr.cost) AS cost, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(usr.cost) / CAST(SUM(COUNT) AS DECIMAL(19, 4)) END AS avgcost, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(COUNT) AS float) AS DECIMAL(19, 4)) END AS missedcallratio, usr.userid AS userid, usr.firstname AS firstname, usr.department AS department, ISNULL(usr.site, '') AS site, ISNULL(usr.usertitle, '') AS usertitle, ISNULL(usr.EMPLOYEERECORDNUMBER, '') AS employeerecordnumber, usr.ext," +
            //additional calc
        "   CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM, " +
            " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM " +
            "FROM ( ");

    /**
     * Outgoing branch of the grid; the delegator places a SELECT keyword before it. Its column
     * order is the layout every other grid branch must copy under UNION ALL.
     * dbo.getDepartmentsOfExtension receives oc.EXT, oc.USERID and the two date literals, and may
     * stay outside GROUP BY only because its inputs are grouped columns or constants. Its own
     * avgduration, avgcost and missedcallratio are not read by queryStart, which recomputes all
     * three from the summed columns.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("  COUNT(*) " +
            "AS COUNT, SUM(oc.DURATION) AS duration, CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 " +
            "ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE " +
            "WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
            "END AS avgduration, SUM(oc.COST) AS cost, AVG(oc.COST) AS avgcost, CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
            "AS notansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 " +
            "THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)  AS usermissedcount, oc.USERID AS userid, " +
            "u.FIRSTNAME AS firstname, u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS site, " +
            " u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "dbo.getDepartmentsOfExtension(oc.EXT,oc.USERID, :startDate, :endDate) AS department, oc.EXT AS ext, " +
            " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            " ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            " ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Outgoingcalls oc WITH (NOLOCK) INNER JOIN Users u ON oc.USERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");


    /**
     * Zero row per user for the grid, with empty department and ext, so the user forms its own
     * group in queryEnd apart from any real extension rows. It joins Sites, so only users whose
     * DEFAULTSITEID matches a site produce a row; the non-contact clause text is appended straight
     * after the join.
     */
    private final StringBuilder userQueryForNonContact = new StringBuilder("  0 " +
            "AS COUNT, 0 AS duration, 0 AS avgduration, 0 AS cost, 0 AS avgcost, 0 AS missedcallratio,0 AS missedcount, 0 AS answeredcount, 0 AS notansweredcount, 0 AS isfault, 0 AS bcount, 0 AS scount, " +
            "0  AS usermissedcount, u.USERID AS userid, " +
            "ISNULL(u.FIRSTNAME,'') AS firstname, ISNULL(u.LASTNAME,'') AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS site, " +
            " u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "'' AS department, '' AS ext, " +
            " 0 AS ANSWER10CALLSUM, " +
            " 0 AS NOTANSWER10CALLSUM " +
            "FROM " +
            " Users u  INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");


    /**
     * Incoming counterpart of outgoingQuery with the same columns in the same order; its GROUP BY
     * in the delegator lists every non-aggregated column except the department function, whose
     * inputs are already grouped.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" COUNT(*) AS COUNT, SUM(ic.DURATION) " +
            "AS duration, CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE " +
            "(SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
            "END AS avgduration, " +
            "SUM(ic.COST) AS cost, AVG(ic.COST) AS avgcost, CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
            "AS notansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 " +
            "THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)  AS usermissedcount, ic.USERID AS userid, " +
            "u.FIRSTNAME AS firstname, u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS site, " +
            " u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "dbo.getDepartmentsOfExtension(ic.EXT,ic.USERID, :startDate, :endDate) AS department, ic.EXT AS ext, " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            " ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            " ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "INNER JOIN Users u ON ic.USERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Internal calls seen from the starting side: user data and department come from STARTERUSERID
     * and STARTEREXT, joined to Users on the starter id, and the column order matches
     * outgoingQuery.
     */
    private final StringBuilder intsQuery = new StringBuilder(" COUNT(ints.ID) AS COUNT, SUM(ints.DURATION) " +
            "AS duration, CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE " +
            "(SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
            "END AS avgduration, " +
            "SUM(ints.COST) AS cost, AVG(ints.COST) AS avgcost, CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
            "AS notansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 " +
            "THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)  AS usermissedcount, ints.STARTERUSERID AS userid, " +
            "u.FIRSTNAME AS firstname, u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS site, " +
            "u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "dbo.getDepartmentsOfExtension(ints.STARTEREXT,ints.STARTERUSERID, :startDate, :endDate) AS department, ints.STARTEREXT AS ext, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            " ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            " ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls ints WITH (NOLOCK)" +
            " INNER JOIN Users u ON ints.STARTERUSERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Internal calls seen from the receiving side, joined to Users on ENDUSERID. In the ALL
     * direction this and the starter branch are both unioned, so an internal call appears under
     * both parties.
     */
    private final StringBuilder inteQuery = new StringBuilder(" COUNT(inte.ID) AS COUNT, SUM(inte.DURATION) " +
            "AS duration, CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
            "ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
            "END AS avgduration, " +
            "SUM(inte.COST) AS cost, AVG(inte.COST) AS avgcost, CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) " +
            "AS notansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 " +
            "THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)  AS usermissedcount, inte.ENDUSERID AS userid, " +
            "u.FIRSTNAME AS firstname, u.LASTNAME AS lastname, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS site, " +
            "u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            " dbo.getDepartmentsOfExtension(inte.ENDEXT,inte.ENDUSERID, :startDate, :endDate) AS department, inte.ENDEXT AS ext, " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            " ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            " ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls inte WITH (NOLOCK)" +
            " INNER JOIN Users u ON inte.ENDUSERID=u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Closes the union as usr and groups by user id, descriptive columns, department text and
     * extension, so outgoing, incoming and internal rows for the same user and extension with the
     * same department text merge into one grid row.
     */
    private final StringBuilder queryEnd = new StringBuilder(") usr GROUP BY usr.userid, usr.firstname, usr.defaultdepartmentid, usr.lastname," +
            " usr.department, usr.site, usr.usertitle, usr.EMPLOYEERECORDNUMBER, usr.ext ");

    /**
     * Wraps the aggregated rows as person so the filter WHERE and ORDER BY can refer to computed
     * aliases such as answeredcallratio, which SQL Server does not allow in the WHERE of the
     * SELECT that defines them.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" )person ");

    /**
     * Only one sort column follows, taking the person prefix; setOrderAndSort supplies exactly one
     * column name and a direction.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY person.");

    /**
     * Both collaborators arrive through constructor injection and are set once here; nothing else
     * assigns them.
     */
    public DetailedPersonCallRepository(JdbcTemplate jdbcTemplate, ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        utility = reportUtility;
    }

    /**
     * Runs the paged grid statement and maps each person row. The name is firstname, a space and
     * lastname; firstname is defaulted to empty because only the non-contact branch wraps it in
     * ISNULL, while lastname is never null thanks to ISNULL in queryStart. When
     * getCompanyNameTrim() is true the department keeps only the trimmed text after the first
     * comma, so "HQ, Sales" becomes "Sales"; with no comma indexOf gives -1 and the whole string
     * is kept. usermissedcount feeds the unanswered fields.
     */
    @Override
    public List<DetailedPersonCallEntity> getCallList(CallListReportRequest reportInput) {
        // The statement is built per call from the request; the mapper below reads columns by the
        // aliases of the person level, so renaming an alias in queryStart requires the same change
        // here.
        StringBuilder query = reportDirectionQueryDelegator(reportInput);
        // jdbcTemplate.query with a row mapper yields one entity per row and an empty list when
        // the offset runs past the last row. cost is read as text while avgCost and the ratios are
        // read as floats.
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> DetailedPersonCallEntity.builder()
                        .name(StringUtils.defaultString(resultSet.getString("firstname")).concat(" ".concat(resultSet.getString("lastname"))))
                        .callCount(resultSet.getLong("COUNT"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getString("cost"))
                        .departmentId(resultSet.getInt("departmentcode"))
                        .userId(resultSet.getInt("userid"))
                        .department((reportInput.getCompanyNameTrim()) ?
                                resultSet.getString("department").substring(resultSet.getString("department")
                                        .indexOf(",") + 1).trim() : resultSet.getString("department"))
                        .site(resultSet.getString("site"))
                        .title(resultSet.getString("usertitle"))
                        .employeeRecordNo(resultSet.getString("employeerecordnumber"))
                        .avgCost(resultSet.getFloat("avgcost"))
                        .avgDuration(resultSet.getFloat("avgduration"))
                        .missedCallRatio(resultSet.getFloat("missedcallratio"))
                        .missedCount(resultSet.getInt("missedcount"))
                        .extension(resultSet.getString("ext"))
                        .answeredCallCount(resultSet.getInt("answeredcount"))
                        .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                        .unansweredCallCount(resultSet.getInt("usermissedcount"))
                        .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                        .shortDurationCount(resultSet.getInt("shortdurationcount"))
                        .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
                        .faultCount(resultSet.getInt("faultcount"))
                        .faultRatio(resultSet.getFloat("faultratio"))
                        .busyCount(resultSet.getInt("busycount"))
                        .busyRatio(resultSet.getFloat("busyratio"))
                        .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                        .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                        .build());
    }

    /**
     * Runs the totals statement through queryForObject, which requires exactly one row. The outer
     * aggregate has no GROUP BY, so a row comes back even when nothing matches; its NULL sums read
     * through getLong, getInt and getDouble become 0, while faultcount and busycount are read with
     * getString and so come back null in that case.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput) {
        // Built from the same request fields as the grid, so direction, internal-call and
        // non-contact choices are identical for both statements.
        StringBuilder query = reportCountDirectionQueryDelegator(reportInput);
        return jdbcTemplate.queryForObject(query.toString(),
                (resultSet, rowNum) -> CountsOfReports.builder()
                        .callCount(resultSet.getLong("COUNT"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .rCount(resultSet.getLong("rcount"))
                        .missedCallRatio(resultSet.getFloat("missedcallratio"))
                        .avgCost(resultSet.getDouble("avgcost"))
                        .avgDuration(resultSet.getFloat("avgduration"))
                        .missedCount(resultSet.getInt("missedcount"))
                        .answeredCallCount(resultSet.getInt("answeredcount"))
                        .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                        .unansweredCallCount(resultSet.getLong("usermissedcount"))
                        .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                        .shortDurationCount(resultSet.getLong("shortdurationcount"))
                        .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
                        .faultCounts(resultSet.getString("faultcount"))
                        .faultRatio(resultSet.getFloat("faultratio"))
                        .busyCount(resultSet.getString("busycount"))
                        .busyRatio(resultSet.getFloat("busyratio"))
                        .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                        .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                        .build());
    }

    /**
     * Assembles the totals statement. Every branch keeps one order: the clauses' WITH text,
     * countStart, one or more direction fragments each followed by its WHERE text and a GROUP BY
     * on user and extension, optional non-contact rows, then countEnd, countEnd2 and the value
     * filters. No ORDER BY or paging is added because the result is a single row.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportRequest request) {
        // Internal branches need both the request flag and ReportHelper.includeInternalForEntry to
        // be true; otherwise only the direction's own call table is read.
        boolean includeInternal = request.isShowInternalCalls() &&
                ReportHelper.includeInternalForEntry(request);

        // Two clause sets are built: one carries per-table filter text for the call tables and the
        // leading WITH text, the other supplies through getUser() the filter for the Users rows of
        // the non-contact branch.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        CallReportWhereClauses clausesForNonContact = FilterSelector.createWhereClauseForNonContact(request);
        StringBuilder countQuery = new StringBuilder();
        switch (request.getDirection()) {
            // All directions: outgoing and incoming are both unioned, each grouped by its own user
            // and extension columns before the middle level merges them.
            case ALL:
                countQuery.append(clauses.getWithData())
                        .append(countStart).append(countOutgoing).append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID").append(",oc.EXT")
                        .append(union)
                        .append(countIncoming).append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID").append(",ic.EXT");

                // Both internal views are added here, so an internal call counts once for its
                // starter and once for its receiver.
                if (includeInternal) {
                    countQuery.append(union).append(countInts).append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID").append(",ints.STARTEREXT")
                            .append(union)
                            .append(countInte).append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID").append(",inte.ENDEXT");
                }

                // Only the presence of either show-all flag is checked, not its value; any
                // non-null flag adds the zero rows.
                if (request.getShowAllExtensions() != null
                        || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact)
                            .append(clausesForNonContact.getUser());
                }
                // The value-filter text must follow countEnd2 so it attaches to the outer SELECT
                // reading tmp, where per-group columns such as tmp.COUNT exist.
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(addFilterValuesToCount(request));
// select without order by and fetch
                break;
            // Incoming direction: incoming calls plus, when enabled, internal calls received,
            // mirroring the incoming grid branch.
            case INCOMING:
                countQuery.append(clauses.getWithData()).append(countStart).append(countIncoming).append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID").append(",ic.EXT");
                // Only the receiving-side internal fragment is used, crediting internal calls to
                // the user who took them.
                if (includeInternal) {
                    countQuery.append(union).append(countInte).append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID").append(",inte.ENDEXT");
                }
                // Zero-valued users are added under the same presence test as in the other
                // directions.
                if (request.getShowAllExtensions() != null
                        || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact)
                            .append(clausesForNonContact.getUser());
                }
                // Closing pieces and filters follow in the same order as for all directions.
                countQuery.append(countEnd).append(countEnd2)
//select without order by and fetch
                        .append(addFilterValuesToCount(request));
                break;
            // Outgoing direction: outgoing calls plus, when enabled, internal calls the user
            // started.
            case OUTGOING:
                countQuery.append(clauses.getWithData())
                        .append(countStart).append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID").append(",oc.EXT");
                // Only the starter-side internal fragment is added, crediting internal calls to
                // the caller.
                if (includeInternal) {
                    countQuery.append(union).append(countInts).append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID").append(",ints.STARTEREXT");
                }
                // Zero-valued users join under the same presence test.
                if (request.getShowAllExtensions() != null
                        || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact)
                            .append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd).append(countEnd2)
//select without order by and fetch
                        .append(addFilterValuesToCount(request));
                break;

            // An unknown direction leaves an empty builder, which still passes through the
            // substitution and archive steps below.
            default:
                countQuery = new StringBuilder();
                break;

        }

        // :busyCode occurs in several fragments; replacing it on the finished text fills every
        // occurrence at once, so this must stay after all appends. getBusyArrayStr() is inserted
        // verbatim inside IN (...).
        countQuery = new StringBuilder(countQuery.toString().replace(":busyCode", request.getBusyArrayStr()));
        // turn query into archive query when needed
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        // The statement is logged at debug level after the archive step, so the log shows exactly
        // the text that runs.
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }


    /**
     * Assembles the grid statement in three nested levels: direction branches unioned as usr,
     * grouped by queryStart and queryEnd, then wrapped as person for value filtering, sorting and
     * OFFSET/FETCH paging. Unlike the totals, the date range is inlined into each call branch for
     * the department function, and an ORDER BY always precedes OFFSET, as SQL Server requires.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {

        // Same internal-call rule as the totals, so the grid and its totals count the same calls.
        boolean includeInternal = request.isShowInternalCalls() &&
                ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        CallReportWhereClauses clausesForNonContact = FilterSelector.createWhereClauseForNonContact(request);
        // Starts empty; every fragment is appended to this local builder and never to the shared
        // fields.
        StringBuilder query = new StringBuilder();

        // The WITH text must come first, then SELECT * FROM ( SELECT; queryStart fills that second
        // SELECT.
        query.append(clauses.getWithData())
                .append(select).append("* FROM (").append(select);

        // queryStart ends with FROM (, opening the derived table that queryEnd later closes as
        // usr.
        query.append(queryStart);

        // Each branch below writes its own SELECT keyword because the branch fragments begin at
        // their column lists.
        switch (request.getDirection()) {
            case OUTGOING:
                query.append(select);
                // The date placeholders are replaced on a copy of the field's text, leaving the
                // shared template unchanged; toSqlLiteral quotes each date value. The GROUP BY
                // lists every non-aggregated column except the department function.
                query.append(outgoingQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                        .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID, oc.EXT ,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                // Internal calls the user started join the outgoing grid.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                            .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID, ints.STARTEREXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                }
                // Zero-call users are unioned whenever either show-all flag is present.
                if (request.getShowAllExtensions() != null
                        || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact)
                            .append(clausesForNonContact.getUser());
                }
                // Closes usr and groups it; queryEnd2 then closes the outer derived table as
                // person.
                query.append(queryEnd);
                // Paging uses the request's start as row offset and length as page size: start 20
                // and length 10 give OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY, i.e. rows 21 to 30 of
                // the sorted person rows.
                query.append(queryEnd2)
                        .append(addFilterValuesToQuery(request))
                        .append(queryEnd3).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart())
                        .append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

                //select with order by and fetch
                break;
            // Incoming direction: incoming calls plus, when enabled, internal calls received.
            case INCOMING:
                query.append(select);
                query.append(incomingQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                        .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID, ic.EXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                // Internal calls ending at the user join the incoming grid.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(inteQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                            .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID, inte.ENDEXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                }
                // Zero-call users join under the same presence test.
                if (request.getShowAllExtensions() != null
                        || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact)
                            .append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                // Filters, sort and paging follow exactly as in the outgoing branch.
                query.append(queryEnd2).append(addFilterValuesToQuery(request))
                        .append(queryEnd3).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart())
                        .append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

                //select with order by and fetch
                break;
            // All directions: outgoing and incoming are always both present; with internal calls
            // enabled both internal views are added, so up to four call branches plus the zero
            // rows are unioned.
            case ALL:
                query.append(select);
                query.append(outgoingQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                        .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID, oc.EXT ,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE");
                // UNION ALL keeps every branch row, including repeats, so a user's outgoing and
                // incoming rows for one extension are later summed rather than deduplicated.
                query.append(union).append(select);
                query.append(incomingQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                        .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID, ic.EXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                // Both internal views are added, so an internal call shows up under starter and
                // receiver alike.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                            .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID, ints.STARTEREXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                    query.append(union).append(select);
                    query.append(inteQuery.toString().replace(":startDate", toSqlLiteral(request.getDateStart()))
                            .replace(":endDate", toSqlLiteral(request.getDateEnd()))).append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID, inte.ENDEXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE");
                }
                // Zero-call users join under the same presence test.
                if (request.getShowAllExtensions() != null
                        || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact)
                            .append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                // Filters, sort and paging are appended exactly as in the single-direction
                // branches.
                query.append(queryEnd2).append(addFilterValuesToQuery(request))
                        .append(queryEnd3).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                        .append(" OFFSET ").append(request.getStart())
                        .append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

                //select with order by and fetch
                break;

            // Any other direction value yields an empty statement.
            default:
                query = new StringBuilder();
                break;

        }

        // Same late busy-code substitution as the totals, applied once to the whole grid text.
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));
        // turn query into archive query when needed
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns a value into a quoted SQL string literal by doubling single quotes, so it's becomes
     * 'it''s'. String.valueOf writes a null argument as the text null, and other types appear in
     * their toString form.
     */
    private static String toSqlLiteral(Object value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Maps the grid's column index and direction to one column of person. A null or negative
     * index, a keyword other than asc or desc in any case, or an index outside 0 to 24 all give
     * firstname asc. Index 6 with DESC gives "count DESC", completing ORDER BY person.count DESC.
     * Only these fixed names and the checked keyword ever reach the ORDER BY text. Indexes 6 to 24
     * name the same columns as the value-filter ids in the two filter builders.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Null is tested first so the comparison with 0 never unboxes a null Integer.
        if (Objects.isNull(rowNo) || rowNo < 0) {
            orderKey.append("firstname ").append("asc");
        } else {
            // The keyword is checked before the index, so an unrecognised keyword ignores the
            // index entirely and the else branch applies.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("asc") || orderKeyword.equalsIgnoreCase("desc"))) {
                switch (rowNo) {
                    case 0:
                        orderKey.append("firstname ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append("ext ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append("employeerecordnumber ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append("usertitle ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append("site ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append("department ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append("count ").append(orderKeyword); //count
                        break;
                    case 7:
                        orderKey.append("answeredcount ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append("answeredcallratio ").append(orderKeyword);
                        break;
                    case 9:
                        // ANSWER10CALLSUM and NOTANSWER10CALLSUM sort by the per-call averages
                        // computed in queryStart, not by raw sums.
                        orderKey.append("ANSWER10CALLSUM ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append("missedcount ").append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append("missedcallratio ").append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append("usermissedcount ").append(orderKeyword);
                        break;
                    case 13:
                        orderKey.append("usermissedcallratio ").append(orderKeyword);
                        break;
                    case 14:
                        orderKey.append("NOTANSWER10CALLSUM ").append(orderKeyword);
                        break;
                    case 15:
                        orderKey.append("shortdurationcount ").append(orderKeyword);
                        break;
                    case 16:
                        orderKey.append("shortdurationratio ").append(orderKeyword);
                        break;
                    case 17:
                        orderKey.append("busycount ").append(orderKeyword);
                        break;
                    case 18:
                        orderKey.append("busyratio ").append(orderKeyword);
                        break;
                    case 19:
                        orderKey.append("faultcount ").append(orderKeyword);
                        break;
                    case 20:
                        orderKey.append("faultratio ").append(orderKeyword);
                        break;
                    case 21:
                        orderKey.append("duration ").append(orderKeyword);
                        break;
                    case 22:
                        orderKey.append("avgduration ").append(orderKeyword);
                        break;
                    case 23:
                        orderKey.append("cost ").append(orderKeyword);
                        break;
                    case 24:
                        orderKey.append("avgcost ").append(orderKeyword);
                        break;
                    // Indexes above 24 fall back to the default order rather than raising an
                    // error.
                    default:
                        orderKey.append("firstname ").append("asc");
                        break;
                }
            } else {
                orderKey.append("firstname asc");
            }
        }
        return orderKey;
    }

    /**
     * Builds the WHERE on the person level of the grid. Each filter id picks one column; a
     * non-blank max gives BETWEEN min AND max, a blank max gives an inequality against min. Ratio
     * columns are multiplied by 100 so bounds are percentages: min 40 and max 60 keep a row with
     * answeredcallratio 0.45, since 45 lies between. A null or empty list returns an empty
     * builder, so nothing follows the person alias.
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null) {
            if (request.getValueFilters().size() != 0) {
                // WHERE is written once, before the loop, and only when the list has at least one
                // element.
                result.append(" WHERE ");
                for (int i = 0; i < request.getValueFilters().size(); i++) {
                    // Filter ids use the same numbering as setOrderAndSort: 6 is COUNT, 7
                    // answeredcount, and so on up to 24 for avgcost.
                    if (request.getValueFilters().get(i).getId() == 6) {

                        //              calledCount - COUNT -- 6
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {

                            // Both bounds pass through ReportUtility.setValueFilters with the
                            // report path and true, and its result is inserted into the SQL text
                            // as returned.
                            result.append(" (person.COUNT BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            // Without a max, rows are kept when the value differs from min; if min
                            // converts to 0, only people with at least one call remain.
                            result.append(" (person.COUNT != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        // A separating AND follows every handled filter except the one at the last
                        // list index.
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 7) {

                        // ansCount - answeredcount -- 7
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // answeredcount is the person's summed count of rows with ANSWERCODE
                            // 10.
                            result.append(" (person.answeredcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.answeredcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 8) {
//                            Answered Call Ratio (%) - answeredcallratio -- 8

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // answeredcallratio is a DECIMAL fraction from queryStart, so scaling
                            // by 100 lets the bounds be written as percentages.
                            result.append(" ((person.answeredcallratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" ((person.answeredcallratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 9) {
//                            avgResponseTime - ANSWER10CALLSUM -- 9

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // ANSWER10CALLSUM here is already the average gap per answered call
                            // from queryStart, so the bounds apply per call.
                            result.append(" (person.ANSWER10CALLSUM BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.ANSWER10CALLSUM != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 10) {
//                              missedCount - missedcount -- 10

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // missedcount sums every row with ANSWERCODE 20 or more, including
                            // those also counted as short or busy.
                            result.append(" (person.missedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.missedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 11) {
//                            missedCallRatio - missedcallratio -- 11

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // A range of 10 to 20 keeps people whose missed share is 0.10 to 0.20
                            // of their calls.
                            result.append(" ((person.missedcallratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" ((person.missedcallratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 12) {
//                            unansweredCount - usermissedcount -- 12

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // usermissedcount is the subset of missed rows with ANSWERCODE 20 to
                            // 29, no fault and a cause code outside the busy list.
                            result.append(" (person.usermissedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.usermissedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 13) {
//                              unansweredCallRatio (%) - usermissedcallratio -- 13

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            result.append(" ((person.usermissedcallratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" ((person.usermissedcallratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 14) {
//                              avgunansweredTime - NOTANSWER10CALLSUM -- 14
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // NOTANSWER10CALLSUM is the average gap per not-answered call from
                            // queryStart.
                            result.append(" (person.NOTANSWER10CALLSUM BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.NOTANSWER10CALLSUM != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 15) {
//                              shortcallCount - shortdurationcount -- 15

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            result.append(" (person.shortdurationcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.shortdurationcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 16) {
//                              shortcallRatio (%) - shortdurationratio -- 16

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // shortdurationratio is scount over COUNT, scaled to a percentage
                            // here.
                            result.append(" ((person.shortdurationratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" ((person.shortdurationratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 17) {
//                              busyCount - busycount -- 17

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // busycount counts rows whose cause code is in the busy list, whatever
                            // their ANSWERCODE.
                            result.append(" (person.busycount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.busycount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 18) {
//                              busyRatio (%) - busyratio -- 18

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            result.append(" ((person.busyratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" ((person.busyratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 19) {
//                              faultCount - faultcount -- 19

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            result.append(" (person.faultcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.faultcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 20) {
//                              faultRatio (%) - faultratio -- 20

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            result.append(" ((person.faultratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" ((person.faultratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 21) {
//                              duration - duration -- 21

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // duration is the summed DURATION of all the person's calls in the
                            // group, not an average.
                            result.append(" (person.duration BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.duration != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 22) {
//                              avgDuration - avgduration -- 22

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // avgduration excludes missed calls from its divisor and is 0 when
                            // every call was missed.
                            result.append(" (person.avgduration BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.avgduration != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 23) {
//                              cost - cost -- 23

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // cost is the summed cost of the group.
                            result.append(" (person.cost BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.cost != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 24) {
//                              avgCost - avgcost -- 24

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // avgcost divides the summed cost by all calls, missed ones included.
                            result.append(" (person.avgcost BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", true)).append(") ");
                        } else {

                            result.append(" (person.avgcost != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", true)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    }
                }
            }
        }
        // The returned text is appended right after the person alias, before ORDER BY.
        return result;
    }

    /**
     * Builds the WHERE on the tmp level of the totals statement, using the same ids and bound
     * rules as the grid filters but passing false to ReportUtility.setValueFilters. tmp holds only
     * counts, sums and the two CALLSUM averages, so ratio and average filters recompute their
     * value from those columns, with NULLIF turning a zero divisor into NULL instead of a division
     * error.
     */
    private StringBuilder addFilterValuesToCount(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null) {
            if (request.getValueFilters().size() != 0) {
                // As in the grid, WHERE is written only for a non-empty list.
                result.append(" WHERE ");
                for (int i = 0; i < request.getValueFilters().size(); i++) {
                    if (request.getValueFilters().get(i).getId() == 6) {

                        //              calledCount - COUNT -- 6
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // tmp.COUNT is the summed call count of one user and extension group.
                            result.append(" (tmp.COUNT BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            // Without a max the group stays when its count differs from the
                            // converted min.
                            result.append(" (tmp.COUNT != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 7) {

                        // ansCount - answeredcount -- 7
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            result.append(" (tmp.answeredcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.answeredcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 8) {
//                            Answered Call Ratio (%) - answeredcallratio -- 8
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // tmp.COUNT = 0 keeps zero-call groups in any ratio range; otherwise
                            // the share is answeredcount over COUNT as a percentage, so 3 of 4
                            // gives 75.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            // With COUNT 0, NULLIF makes the divisor NULL, the ratio NULL and the
                            // comparison not true, so such groups drop out of this inequality.
                            result.append(" ((CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100)!= ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 9) {
//                            avgResponseTime - ANSWER10CALLSUM -- 9
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // tmp.ANSWER10CALLSUM is already the per-group average from the middle
                            // level, so it is compared directly.
                            result.append("  (tmp.ANSWER10CALLSUM BETWEEN  ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.ANSWER10CALLSUM != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 10) {
//                              missedCount - missedcount -- 10
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // missedcount is the group's summed count of rows with ANSWERCODE 20
                            // or more.
                            result.append(" (tmp.missedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.missedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 11) {
//                            missedCallRatio - missedcallratio -- 11
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // Missed share as a percentage: 2 missed of 8 calls gives 25;
                            // zero-call groups pass the range.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" ((CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 12) {
//                              unansweredCount - usermissedcount -- 12
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // usermissedcount is compared as the group's summed count.
                            result.append(" (tmp.usermissedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.usermissedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 13) {
//                              unansweredCallRatio (%) - usermissedcallratio -- 13

                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // Unanswered share as a percentage of all calls in the group.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" ((CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 14) {
//                              avgunansweredTime - NOTANSWER10CALLSUM -- 14
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // tmp.NOTANSWER10CALLSUM is the per-group average gap per not-answered
                            // call.
                            result.append(" (tmp.NOTANSWER10CALLSUM BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.NOTANSWER10CALLSUM  != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 15) {
//                              shortcallCount - shortdurationcount -- 15
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // shortdurationcount is the group's count of rows with ANSWERCODE 30
                            // or more.
                            result.append(" (tmp.shortdurationcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.shortdurationcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 16) {
//                              shortcallRatio (%) - shortdurationratio -- 16
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // Short-call share: 1 of 5 calls gives 20.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" ((CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100)  != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 17) {
//                              busyCount - busycount -- 17
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // busycount is compared as the group's summed count.
                            result.append(" (tmp.busycount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.busycount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 18) {
//                              busyRatio (%) - busyratio -- 18
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // Busy share as a percentage; zero-call groups pass the range.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" ((CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 19) {
//                              faultCount - faultcount -- 19
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // faultcount sums rows with ISFAULT 1.
                            result.append(" (tmp.faultcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.faultcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 20) {
//                              faultRatio (%) - faultratio -- 20
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // Fault share as a percentage of the group's calls.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.faultcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" ((CAST(tmp.faultcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 21) {
//                              duration - duration -- 21
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // duration is compared as the group's summed DURATION.
                            result.append(" (tmp.duration BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.duration != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 22) {
//                              avgDuration - avgduration -- 22
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // Average duration is recomputed as duration over calls not counted as
                            // missed: 700 over 10 calls with 3 missed gives 100. Groups where
                            // every call is missed, including zero-call groups, pass the range.
                            result.append(" (tmp.COUNT-tmp.missedcount = 0 OR (CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0)) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" ((CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0)) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 23) {
//                              cost - cost -- 23
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // cost is compared as the group's summed cost.
                            result.append("  (tmp.cost BETWEEN  ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            result.append(" (tmp.cost != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }

                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    } else if (request.getValueFilters().get(i).getId() == 24) {
//                              avgCost - avgcost -- 24
                        if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                            // Average cost is cost over COUNT, so 12.5 over 5 calls gives 2.5;
                            // zero-call groups pass.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0)) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(" AND ")
                                    .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/person", false)).append(") ");
                        } else {
                            // The COUNT = 0 test keeps zero-call groups in this inequality form as
                            // well.
                            result.append(" (tmp.COUNT = 0 OR (CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0))!= ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/person", false)).append(") ");
                        }
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    }
                }
            }
        }
        // The returned text follows the tmp alias in the totals statement.
        return result;
    }

    /**
     * Builds a Users filter from the two show-all flags, each tested for the value 1: personnel
     * selects rows with UPDATETYPE not 0, extensions selects rows with UPDATETYPE 0, and both
     * exclude USERTYPE 2 and 3.
     */
    private String getAllExtensionsOrUsers(CallListReportRequest request) {
        List<String> filters = new ArrayList<>();
        // A null flag is skipped before the comparison with 1, so no null Integer is unboxed.
        if (request.getShowAllPersonnel() != null) {
            if (request.getShowAllPersonnel() == 1) {
                filters.add("  ( u.UPDATETYPE !=0 AND not USERTYPE in (2,3)) ");
            }
        }

        if (request.getShowAllExtensions() != null) {
            if (request.getShowAllExtensions() == 1) {
                filters.add("  ( u.UPDATETYPE =0 AND not USERTYPE in (2,3)) ");
            }
        }

        // With both flags at 1 the conditions are ORed inside parentheses, since no row can have
        // UPDATETYPE both 0 and not 0; ANDing them would match nothing.
        if (filters.size() == 2) {
            return " AND (" + String.join(" OR ", filters) + " ) ";
        }
        // With a single flag at 1 this gives AND followed by that one condition.
        return "AND " + String.join(" AND ", filters);

    }

}
