/*
 * Builds SQL Server query text for a per-user call-direction report and for a direction summary
 * chart. It runs the text through a NamedParameterJdbcTemplate and maps each row to a
 * CallDirectionEntity. reportBuilder joins the final fragment fields in a fixed order: the @limit
 * declaration, the request's withData clause, the nested outer select, one per-leg branch per call
 * table joined by UNION ALL, the closing GROUP BY fragments and an ORDER BY from setOrderAndSort.
 * incomingOutgoingQueryBuilder joins per-table aggregate selects instead. Both take WHERE text
 * from FilterSelector, and queryParameters binds the startDate, endDate and busyCode names the
 * fragments use.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose state is the JDBC templates and the fragment builders below. Each query
 * call appends those fragments into a new StringBuilder, or copies them through toString, and
 * never edits them, so every call starts from the same text.
 */
@Repository
public class CallDirectionPersonRepository implements ICallDirectionPersonRepository, LoggerSupport {
    /**
     * Values compared with request.getDirection(). Both builders branch on them, and any other
     * direction value yields an empty query.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;
    /**
     * Every query goes through this template, so :startDate, :endDate and :busyCode resolve from
     * queryParameters. A List bound to :busyCode is expanded into one placeholder per element, so
     * IN (:busyCode) becomes IN (?, ?) for two codes.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Separator between branches. UNION ALL keeps identical rows. Two per-leg rows with equal
     * values must both reach the window sums, and two chart branches labelled 'External' with
     * equal aggregates must both reach combineSelect.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder usersCountLimit = new StringBuilder("DECLARE @limit int = 99; ");
    /**
     * Starts every per-leg branch. USERNAME is FIRSTNAME or, when that is null, USERID cast to
     * text, so user 42 with no first name is listed as '42'. The trailing comma requires a
     * CALLDIRTYPE fragment and then a per-leg select to follow.
     */
    private final StringBuilder beginInnerSelect = new StringBuilder(" SELECT COALESCE(u.FIRSTNAME, CAST(u.USERID AS VARCHAR)) AS USERNAME, ");
    /**
     * Label for external outgoing legs when showDetails is neither 1 nor 2, or is 1 with internal
     * calls off. reportBuilder also gives it to internal legs by starter when showDetails is
     * neither 1 nor 2, so their counts merge into the same per-user 'Outgoing' row.
     */
    private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");
    /**
     * Counterpart for incoming legs and, when showDetails is neither 1 nor 2, for internal legs by
     * end user.
     */
    private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");
    /**
     * showDetails 1 labels. External tables get them only when internal calls are also shown.
     * Internal tables get them whenever they are included. External and internal legs then form
     * separate rows per user.
     */
    private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");
    private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");
    /**
     * showDetails 2 label built from the call table's own CALLDIRTYPE column, so a stored value 3
     * becomes '3 Outgoing' and each stored value gives its own report row.
     */
    private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");
    /**
     * Internal legs under showDetails 2 get fixed, distinct labels instead of a concatenation, so
     * starter-side and end-user-side legs stay in separate rows.
     */
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");
    /**
     * Closes combineSelect's FROM ( under the alias pers and groups by label. In ALL mode the
     * branches are labelled External, External, Internal and Internal, so the result has two rows.
     * For example, 30 incoming and 20 outgoing external legs give COUNT 50.
     */
    private final StringBuilder groupBy = new StringBuilder(" )pers GROUP BY CALLDIRTYPE ");
    /**
     * Chart branch that folds all filtered outgoing legs into one 'External' row, with the
     * FilterSelector text appended right after the alias oc. callCount counts legs with COMPANY1ST
     * = 1. The missed test adds OR ... IS NULL because NOT IN on a null CAUSECODE is unknown and
     * would drop those legs. answeredinduration is elapsed seconds minus DURATION: 45 s between
     * start and end with DURATION 30 adds 15.
     */
    private final StringBuilder outgoingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, "
            + "count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))"
            + "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration "
            + "FROM Outgoingcalls oc ");
    /**
     * Same aggregates over Incomingcalls, also labelled 'External'. In ALL mode combineSelect
     * merges this row with the outgoing external row. In INCOMING mode it stays a row of its own.
     */
    private final StringBuilder incomingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, "
            + "count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))"
            + "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration "
            + "FROM Incomingcalls ic ");
    /**
     * Internal legs filtered by clauses.getInternalStarter(), labelled 'Internal'. callCount is a
     * sum of zeros, so internal rows always report 0 there.
     */
    private final StringBuilder internalStarterSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, "
            + "count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))"
            + "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration "
            + "FROM Internalcalls ints ");
    /**
     * Same internal aggregates under the alias inte, followed by clauses.getInternalEnd(). In ALL
     * mode combineSelect sums this row and the starter row into one 'Internal' row.
     */
    private final StringBuilder internalEndSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, "
            + "count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))"
            + "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration "
            + "FROM Internalcalls inte ");
    /**
     * Wraps the four ALL-mode chart branches and re-sums every aggregate per CALLDIRTYPE. It
     * leaves FROM ( open and is valid only once groupBy follows the last branch.
     */
    private final StringBuilder combineSelect = new StringBuilder("SELECT CALLDIRTYPE, SUM(pers.count)           AS COUNT, SUM(pers.callCount)       AS callCount, SUM(pers.duration)        AS duration, SUM(pers.cost)            AS cost, SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault, SUM(bcount)               AS bcount,SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration FROM ( ");

    /**
     * Per-leg branch for outgoing calls: one row per leg, with LEGCOUNT 1 and 0/1 flags that the
     * outer select sums per user and label. UNANSWEREDDURATION counts only unanswered legs whose
     * end is after their start, so 20 seconds of ringing with DURATION 0 adds 20. The bare
     * startDate and endDate words become named parameters in reportBuilder. The LEFT JOIN on
     * oc.USERID keeps legs with no matching user, with null user columns.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST  AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE<30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s.SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u.USERID, startDate, endDate) AS DEPARTMENT FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Users u ON oc.USERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");
    /**
     * Incoming counterpart, joined to Users on ic.USERID.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE<30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s.SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u.USERID, startDate, endDate) AS DEPARTMENT FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u ON ic.USERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");
    /**
     * Internal counterpart attributed to the starting user through STARTERUSERID.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE<30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s.SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u.USERID, startDate, endDate) AS DEPARTMENT FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON ints.STARTERUSERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");
    /**
     * Internal counterpart attributed to the end user through ENDUSERID.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE<30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s.SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u.USERID, startDate, endDate) AS DEPARTMENT FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON inte.ENDUSERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");
    /**
     * Outer report select, best read from the innermost level out. The innermost level sums each
     * leg per USERNAME, USERID and CALLDIRTYPE with window functions. The GROUP BY in
     * closeSelectAndGroupByDetails then collapses the per-leg rows to one row per user and
     * direction. That collapse must happen before ROW_NUMBER, so that ROWNO counts directions and
     * not legs. MAX(ROWNO) becomes DISTINCTCALLDIRCOUNT, the number of direction rows for the
     * user. The TOTAL*S columns are per-user sums over all those rows: a user with 6 Outgoing and
     * 4 Incoming legs gets TOTALLEGS 10 on both rows. Each ratio returns 1 when no leg falls
     * outside its category. Its guard also keeps the divisor above zero, so 5 legs with 2 answered
     * give 0.4000 and 5 of 5 give 1. Averages divide by legs minus unanswered and fall back to 0
     * when that is zero: 600 seconds over 10 legs with 4 unanswered gives 100.0000. The text ends
     * inside an open FROM ( and is only valid once the union branches and the closing fragments
     * are appended.
     */
    private final StringBuilder select = new StringBuilder(" SELECT USERNAME AS USERNAMES, USERID AS USERID,  TITLE AS TITLE, EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER, SITE AS SITE, DEPARTMENT AS DEPARTMENT,  CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END CALLDIRTYPE,  SUM(TOTALLEGCOUNT)      TOTALLEGCOUNT,  CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATION,  SUM(TOTALDURATION)      TOTALDURATION,  CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(TOTALANSWEREDCOUNT) AS float)  END AS ANSWER10CALLSUM, CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / CAST(SUM(TOTALUNANSWERED) AS float) END AS TOTALAVGUNANSWEREDDURATION,  CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOST,  SUM(TOTALCOST)          TOTALCOST, SUM(TOTALANSWEREDCOUNT) TOTALANSWEREDCOUNT, SUM(TOTALUSERMISSEDCOUNT)      TOTALUSERMISSEDCOUNT, SUM(TOTALSHORTDURATIONCOUNT)      TOTALSHORTDURATIONCOUNT, SUM(TOTALBUSYCOUNT)      TOTALBUSYCOUNT, SUM(TOTALFAULTCOUNT)      TOTALFAULTCOUNT, SUM(TOTALUNANSWERED)    TOTALUNANSWERED,  DISTINCTCALLDIRCOUNT,  TOTALLEGS,  CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALDURATIONS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATIONS,  TOTALDURATIONS,  CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float)  END AS TOTALANSWER10CALLSUM, CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) / CAST(TOTALUNANSWEREDCALLS AS float) END AS TOTALAVGUNANSWEREDDURATIONS, CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOSTS,  TOTALCOSTS,  TOTALUNANSWEREDCALLS,  CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALUNANSWEREDCALLS/cast(TOTALLEGS as DECIMAL(19,4))  AS DECIMAL(19, 4)) ELSE 1 END AS SUMMISSEDCALLRATIO, MISSEDCALLRATIO as MISSEDCALLRATIO,TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALSHORTDURATIONCOUNTS, TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 THEN CAST(TOTALANSWEREDCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMANSWEREDCALLRATIO, ANSWEREDCALLRATIO          as         ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 THEN CAST(TOTALFAULTCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMFAULTRATIO, FAULTRATIO          as          FAULTRATIO, CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 THEN CAST(TOTALBUSYCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMBUSYRATIO, BUSYRATIO          as          BUSYRATIO, CASE WHEN (TOTALLEGS - TOTALSHORTDURATIONCOUNTS) > 0 THEN CAST(TOTALSHORTDURATIONCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMSHORTDURATIONRATIO, SHORTDURATIONRATIO          as          SHORTDURATIONRATIO, CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 THEN CAST(TOTALUSERMISSEDCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMUSERMISSEDCALLRATIO, USERMISSEDCALLRATIO          as          USERMISSEDCALLRATIO, DENSE_RANK() OVER (ORDER BY USERNAME) AS DENSERANK FROM (SELECT *,         SUM(TOTALLEGCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)     TOTALLEGS,         SUM(TOTALDURATION) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)     TOTALDURATIONS,         SUM(TOTALCOST) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)         TOTALCOSTS,         SUM(ANSWER10CALLSUM) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)         TOTALANSWER10CALLSUM, SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)      TOTALUNANSWEREDDURATIONS,         SUM(TOTALUNANSWERED) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)   TOTALUNANSWEREDCALLS, SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALANSWEREDCOUNTS, SUM(TOTALFAULTCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALFAULTCOUNTS, SUM(TOTALBUSYCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALBUSYCOUNTS, SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALSHORTDURATIONCOUNTS, SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN CAST(TOTALANSWEREDCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 THEN CAST(TOTALFAULTCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  FAULTRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 THEN CAST(TOTALBUSYCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS BUSYRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALSHORTDURATIONCOUNT) > 0 THEN CAST(TOTALSHORTDURATIONCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SHORTDURATIONRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 THEN CAST(TOTALUSERMISSEDCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  USERMISSEDCALLRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 THEN CAST(TOTALUNANSWERED/cast(TOTALLEGCOUNT AS DECIMAL(19, 4))  AS DECIMAL(19, 4)) ELSE 1 END AS MISSEDCALLRATIO FROM (SELECT *,         CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO,         MAX(ROWNO) OVER (PARTITION BY USERNAME, USERID)          AS DISTINCTCALLDIRCOUNT  FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERNAME, USERID ORDER BY USERNAME) AS ROWNO  FROM (SELECT USERNAME, USERID,   CALLDIRTYPE,   TOTALLEGCOUNT,   TOTALDURATION,   ANSWER10CALLSUM, TOTALUNANSWEREDDURATION,   TOTALCOST,    TOTALANSWEREDCOUNT,    TOTALFAULTCOUNT,    TOTALBUSYCOUNT,    TOTALSHORTDURATIONCOUNT,    TOTALUSERMISSEDCOUNT,  TOTALUNANSWERED, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT  FROM (SELECT DISTINCT *,    SUM(LEGCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)   AS TOTALLEGCOUNT,    SUM(DURATION) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)   AS TOTALDURATION,    SUM(ANSWER10CALL) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)   AS ANSWER10CALLSUM, SUM(UNANSWEREDDURATION) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION,    SUM(COST) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)       AS TOTALCOST, SUM(ANSWEREDCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)                     AS TOTALANSWEREDCOUNT, SUM(ISFAULT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)       AS TOTALFAULTCOUNT, SUM(BCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)       AS TOTALBUSYCOUNT, SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)       AS TOTALSHORTDURATIONCOUNT, SUM(USERMISSEDCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)         AS TOTALUSERMISSEDCOUNT,    SUM(UNANSWERED) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE) AS TOTALUNANSWERED    FROM ( ");
    /**
     * Wraps the whole report so the ORDER BY appended last sorts finished rows by output names
     * such as USERNAMES and SUMBUSYRATIO. closeSelectAll closes it as G.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");
    /**
     * Closes the nested levels of select in turn. A ends the union. The first GROUP BY, over
     * source B, is that of the level selecting USERNAME and the totals. C feeds ROW_NUMBER. The
     * second GROUP BY, over source D, belongs to the level computing CALLDIRROWNO. E and F feed
     * the ratio level and the outer level. These six parentheses plus closeSelectAll match the six
     * opened in select and the one in selectAll.
     */
    private final StringBuilder closeSelectAndGroupByDetails = new StringBuilder(" ) A) B GROUP BY USERNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT, CALLDIRTYPE, TOTALLEGCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) C) D GROUP BY USERNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT, CALLDIRTYPE, TOTALLEGCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) E) F ");
    /**
     * GROUP BY of the outermost level in select. T-SQL cannot group by a select-list alias, so the
     * '-1' relabelling is repeated as a full CASE expression and must stay identical to the one in
     * select. Each per-user total and per-row ratio is listed so it can appear unaggregated in the
     * select list.
     */
    private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(" GROUP BY USERNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT, CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END, DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALANSWER10CALLSUM, TOTALUNANSWEREDDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALSHORTDURATIONCOUNTS, TOTALUSERMISSEDCOUNTS, ANSWEREDCALLRATIO, FAULTRATIO, BUSYRATIO, SHORTDURATIONRATIO, USERMISSEDCALLRATIO ");
    private final StringBuilder closeSelectAll = new StringBuilder(" ) G ");
    /**
     * Always followed by setOrderAndSort output, which is never empty, so the statement never ends
     * in a bare ORDER BY.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * @see com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonRepository#getPersonCallList(com.evberex.communicationsuite.models.reports.requests.CallListReportRequest)
     */
    @Override
    public List<CallDirectionEntity> getPersonCallList(CallListReportRequest reportInput) {
        // reportBuilder decides from the direction and flags which call tables contribute
        // branches.
        StringBuilder query = reportBuilder(reportInput);
        // Maps one row per user and label. JDBC getters return 0 for SQL NULL numbers, so a null
        // aggregate reads as 0, while TITLE, EMPLOYEERECORDNUMBER and DEPARTMENT are turned into
        // empty strings explicitly. With getCompanyNameTrim set, DEPARTMENT keeps only the trimmed
        // text after its first comma, so 'HQ, Sales' becomes 'Sales'. Text without a comma is only
        // trimmed, because indexOf returns -1 and the substring starts at 0.
        return namedParameterJdbcTemplate.query(query.toString(), queryParameters(reportInput), (resultSet, rowNum) -> CallDirectionEntity.builder()
                .entityName(resultSet.getString("USERNAMES"))
                .entityId(resultSet.getLong("USERID"))
                .callDirection(resultSet.getString("CALLDIRTYPE"))
                .legCount(resultSet.getLong("TOTALLEGCOUNT"))
                .duration(resultSet.getLong("TOTALDURATION"))
                .cost(resultSet.getDouble("TOTALCOST"))
                .unansweredCall(resultSet.getLong("TOTALUNANSWERED"))
                .answeredCall(resultSet.getLong("TOTALANSWEREDCOUNT"))
                .faultCount(resultSet.getLong("TOTALFAULTCOUNT"))
                .busyCount(resultSet.getLong("TOTALBUSYCOUNT"))
                .shortDurationCount(resultSet.getLong("TOTALSHORTDURATIONCOUNT"))
                .userUnansweredCall(resultSet.getLong("TOTALUSERMISSEDCOUNT"))
                .distinctEntityCount(resultSet.getInt("DISTINCTCALLDIRCOUNT"))
                .totalLegCount(resultSet.getLong("TOTALLEGS"))
                .totalDuration(resultSet.getLong("TOTALDURATIONS"))
                .totalCost(resultSet.getDouble("TOTALCOSTS"))
                .totalUnansweredCall(resultSet.getLong("TOTALUNANSWEREDCALLS"))
                .totalAnsweredCall(resultSet.getLong("TOTALANSWEREDCOUNTS"))
                .totalFaultCount(resultSet.getLong("TOTALFAULTCOUNTS"))
                .totalBusyCount(resultSet.getLong("TOTALBUSYCOUNTS"))
                .totalShortDurationCount(resultSet.getLong("TOTALSHORTDURATIONCOUNTS"))
                .totalUserUnansweredCall(resultSet.getLong("TOTALUSERMISSEDCOUNTS"))
                .averageDuration(resultSet.getDouble("TOTALAVGDURATION"))
                .totalAvgDuration(resultSet.getDouble("TOTALAVGDURATIONS"))
                .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                .sumAnswer10CallSum(resultSet.getDouble("TOTALANSWER10CALLSUM"))
                .avgUnansweredDuration(resultSet.getFloat("TOTALAVGUNANSWEREDDURATION"))
                .totalAvgUnansweredDuration(resultSet.getFloat("TOTALAVGUNANSWEREDDURATIONS"))
                .averageCost(resultSet.getDouble("TOTALAVGCOST"))
                .totalAvgCost(resultSet.getDouble("TOTALAVGCOSTS"))
                .missedCallRatio(resultSet.getFloat("MISSEDCALLRATIO"))
                .answeredRatio(resultSet.getFloat("ANSWEREDCALLRATIO"))
                .faultRatio(resultSet.getFloat("FAULTRATIO"))
                .busyRatio(resultSet.getFloat("BUSYRATIO"))
                .shortDurationRatio(resultSet.getFloat("SHORTDURATIONRATIO"))
                .userMissedCallRatio(resultSet.getFloat("USERMISSEDCALLRATIO"))
                .sumMissedCallRatio(resultSet.getFloat("SUMMISSEDCALLRATIO"))
                .sumAnsweredRatio(resultSet.getFloat("SUMANSWEREDCALLRATIO"))
                .sumFaultRatio(resultSet.getFloat("SUMFAULTRATIO"))
                .sumBusyRatio(resultSet.getFloat("SUMBUSYRATIO"))
                .sumShortDurationRatio(resultSet.getFloat("SUMSHORTDURATIONRATIO"))
                .sumUserMissedCallRatio(resultSet.getFloat("SUMUSERMISSEDCALLRATIO"))
                .title(resultSet.getObject("TITLE") == null ? "" : resultSet.getString("TITLE"))
                .employeeRecordNo(resultSet.getObject("EMPLOYEERECORDNUMBER") == null ? "" : resultSet.getString("EMPLOYEERECORDNUMBER"))
                .site(resultSet.getString("SITE"))
                .department(resultSet.getObject("DEPARTMENT") == null ? "" : reportInput.getCompanyNameTrim() ? resultSet.getString("DEPARTMENT").substring(resultSet.getString("DEPARTMENT").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENT"))
                .build());
    }

    /**
     * Builds the chart query. It gives one aggregate row per branch, or two rows in ALL mode after
     * combineSelect and groupBy. Each branch is followed directly by its WHERE text from
     * FilterSelector.
     */
    private StringBuilder incomingOutgoingQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Both conditions must hold. Otherwise, or for a direction outside the three constants, no
        // branch is appended and the returned builder stays empty.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // OUTGOING yields two rows, 'External' from outgoing legs and 'Internal' from internal
        // legs by starter. The labels differ, so no outer grouping is applied.
        if (request.getDirection() == OUTGOING && includeInternal) {
            query.append(outgoingSelectInt).append(clauses.getOutgoing())
                    .append(union)
                    .append(internalStarterSelectInt).append(clauses.getInternalStarter());
        } else if (request.getDirection() == INCOMING && includeInternal) {
            // INCOMING pairs incoming legs with internal legs by end user in the same way.
            query.append(incomingSelectInt).append(clauses.getIncoming())
                    .append(union)
                    .append(internalEndSelectInt).append(clauses.getInternalEnd());
        } else if (request.getDirection() == ALL && includeInternal) {
            // ALL unions four branches inside combineSelect, and groupBy reduces them to one
            // External and one Internal row.
            query.append(combineSelect).append(incomingSelectInt).append(clauses.getIncoming())
                    .append(union)
                    .append(outgoingSelectInt).append(clauses.getOutgoing())
                    .append(union)
                    .append(internalEndSelectInt).append(clauses.getInternalEnd())
                    .append(union)
                    .append(internalStarterSelectInt).append(clauses.getInternalStarter())
                    .append(groupBy);
        }
        // Logs the full SQL text at debug level; parameter values are bound separately and are not
        // part of it.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    private MapSqlParameterSource queryParameters(CallListReportRequest request) {
        // Parses the comma-separated busy cause codes. Entries are trimmed and blank ones dropped,
        // so ' 17, 21,,' gives [17, 21]. Long.valueOf throws NumberFormatException on a
        // non-numeric entry, and since this runs while the query arguments are evaluated, no SQL
        // is sent.
        List<Long> busyCodes = Arrays.stream(request.getBusyArrayStr().split(","))
                .map(String::trim)
                .filter(code -> !code.isEmpty())
                .map(Long::valueOf)
                .collect(Collectors.toList());
        // Binds the three names any fragment may reference; the template looks up only the names
        // that occur in the statement it runs.
        return new MapSqlParameterSource()
                .addValue("startDate", request.getDateStart())
                .addValue("endDate", request.getDateEnd())
                .addValue("busyCode", busyCodes);
    }

    /**
     * @see com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonRepository#getInternalPieChart(com.evberex.communicationsuite.models.reports.requests.CallListReportRequest)
     */
    @Override
    public List<CallDirectionEntity> getInternalPieChart(CallListReportRequest request) {
        // Runs the chart query built from the per-table aggregate selects.
        StringBuilder query = incomingOutgoingQueryBuilder(request);
        // Column names follow the lower-case aliases of the *SelectInt fragments. COUNT is the
        // number of legs, and callCount is the COMPANY1ST count, always 0 for internal rows.
        return namedParameterJdbcTemplate.query(query.toString(), queryParameters(request), (resultSet, rowNum) -> CallDirectionEntity.builder()
                .callDirection(resultSet.getString("CALLDIRTYPE"))
                .legCount(resultSet.getLong("COUNT"))
                .callCount(resultSet.getLong("callCount"))
                .duration(resultSet.getLong("duration"))
                .answeredCall(resultSet.getLong("answeredcount"))
                .unansweredCall(resultSet.getLong("unansweredcount"))
                .shortDurationCount(resultSet.getLong("shortansweredcount"))
                .faultCount(resultSet.getLong("isfault"))
                .busyCount(resultSet.getLong("bcount"))
                .userUnansweredCall(resultSet.getLong("missedcount"))
                .answeredDuration(resultSet.getLong("answeredinduration"))
                .unansweredDuration(resultSet.getLong("unansweredinduration"))
                .cost(resultSet.getDouble("cost"))
                .build());
    }

    /**
     * Assembles the report text. Every direction uses the same skeleton and differs only in which
     * branches sit between select and closeSelectAndGroupByDetails.
     */
    private StringBuilder reportBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // isShowInternalCalls decides whether internal branches are added and, together with
        // showDetails, which label the external branches get.
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int showDetails = request.getShowDetails();

        // For example, ALL with internal calls and showDetails 1 yields four branches labelled
        // Outgoing_external, Incoming_external, Outgoing_Internal and Incoming_Internal, giving up
        // to four rows per user.
        switch (request.getDirection()) {
            case ALL:
                // outgoing row
                query.append(usersCountLimit).append(clauses.getWithData()).append(selectAll).append(select).append(beginInnerSelect);
                // showDetails 2 takes precedence. showDetails 1 gives the '_external' label only
                // with internal calls on; with them off it falls through to plain 'Outgoing'.
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                // String.replace is case-sensitive, so only the lower-case startDate and endDate
                // arguments of the department function become named parameters, and the
                // STARTDATETIME and ENDDATETIME columns stay intact. The separator and the next
                // beginInnerSelect follow because an incoming branch always comes next in ALL
                // mode.
                query.append(outgoingSelect.toString()
                                .replace("startDate", ":startDate")
                                .replace("endDate", ":endDate"))
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(beginInnerSelect);

                // incoming row
                if (showDetails == 2) {
                    // Incoming labels follow the same rule: '<stored value> Incoming' for 2,
                    // 'Incoming_external' for 1 with internal calls on, otherwise 'Incoming'.
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                // The incoming branch ends without a separator, so the union stays valid when
                // internal calls are off. The internal block adds its own UNION ALL only when it
                // runs.
                query.append(incomingSelect.toString()
                        .replace("startDate", ":startDate")
                        .replace("endDate", ":endDate"))
                        .append(clauses.getIncoming());

                // internal row
                if (isShowInternalCalls) {
                    // The starter-side internal branch comes first, then the end-user branch, each
                    // after its own separator.
                    query.append(union).append(beginInnerSelect);
                    // Internal labels depend on showDetails alone. Any value other than 1 or 2
                    // files internal legs by starter under 'Outgoing', merging them with the
                    // user's external outgoing legs.
                    if (showDetails == 2) {
                        query.append(internalStartDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalStartDetailRowShowDetail1);
                    } else {
                        query.append(outgoingNoDetailShow);
                    }
                    query.append(innerSelectForStarterInternal.toString()
                            .replace("startDate", ":startDate")
                            .replace("endDate", ":endDate"))
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(beginInnerSelect);

                    // incoming internal row
                    if (showDetails == 2) {
                        // Internal legs by end user get 'Incoming_Internal' for 1, '7' for 2, and
                        // are otherwise merged under 'Incoming'.
                        query.append(internalEndDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalEndDetailRowShowDetail1);
                    } else {
                        query.append(incomingNoDetailShow);
                    }
                    query.append(innerSelectForEndInternal.toString()
                            .replace("startDate", ":startDate")
                            .replace("endDate", ":endDate"))
                            .append(clauses.getInternalEnd());
                }

                // close select and add group by
                query.append(closeSelectAndGroupByDetails)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;

            case OUTGOING:
                // OUTGOING keeps outgoing legs and, with internal calls shown, internal legs by
                // their starter, so per-user totals cover only calls the user placed.
                query.append(usersCountLimit).append(clauses.getWithData()).append(selectAll).append(select).append(beginInnerSelect);
                // outgoing row
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                // Unlike ALL, no separator follows the outgoing branch. The internal block below
                // appends one only when it runs.
                query.append(outgoingSelect.toString()
                        .replace("startDate", ":startDate")
                        .replace("endDate", ":endDate"))
                        .append(clauses.getOutgoing());

                // internal row
                if (isShowInternalCalls) {
                    query.append(union)
                            .append(beginInnerSelect);
                    if (showDetails == 2) {
                        query.append(internalStartDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalStartDetailRowShowDetail1);
                    } else {
                        query.append(outgoingNoDetailShow);
                    }
                    query.append(innerSelectForStarterInternal.toString()
                            .replace("startDate", ":startDate")
                            .replace("endDate", ":endDate"))
                            .append(clauses.getInternalStarter());
                }
                // Same closing sequence as ALL. The ORDER BY follows the outer wrapper, so it
                // sorts whole report rows.
                query.append(closeSelectAndGroupByDetails)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;

            case INCOMING:
                // INCOMING mirrors OUTGOING with incoming legs and internal legs attributed to the
                // end user.
                query.append(usersCountLimit).append(clauses.getWithData()).append(selectAll).append(select).append(beginInnerSelect);
                // incoming row
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                query.append(incomingSelect.toString()
                        .replace("startDate", ":startDate")
                        .replace("endDate", ":endDate"))
                        .append(clauses.getIncoming());

                // internal row
                if (isShowInternalCalls) {
                    query.append(union)
                            .append(beginInnerSelect);
                    if (showDetails == 2) {
                        query.append(internalEndDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalEndDetailRowShowDetail1);
                    } else {
                        query.append(incomingNoDetailShow);
                    }
                    query.append(innerSelectForEndInternal.toString()
                            .replace("startDate", ":startDate")
                            .replace("endDate", ":endDate"))
                            .append(clauses.getInternalEnd());
                }
                query.append(closeSelectAndGroupByDetails)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // Any other direction leaves the query empty, and getPersonCallList still passes that
            // text to the template.
            default:
                query = new StringBuilder();
        }
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * This method is used to build the order by clause and sort.
     *
     * @param rowNo sort row number
     * @param orderKeyword asc or desc
     * @return order by query
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Column indexes 0 to 23 are accepted. A null or out-of-range index falls back to
        // USERNAMES ASC, as does a keyword other than ASC or DESC in any letter case. orderKeyword
        // is concatenated into the SQL only after it has matched one of those two words.
        if (!Objects.isNull(rowNo) && (rowNo >= 0 && rowNo <= 23)) {
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("ASC") || orderKeyword.equalsIgnoreCase("DESC"))) {
                // Each index maps to an output column of the outer select, with USERNAMES
                // ascending as tiebreaker, so rowNo 5 with 'desc' gives 'TOTALLEGS desc, USERNAMES
                // ASC '. The keys are per-user values, so all rows of one user share the same key.
                switch (rowNo) {
                    case 1:
                        orderKey.append("EMPLOYEERECORDNUMBER " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 2:
                        orderKey.append("TITLE " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 3:
                        orderKey.append("SITE " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 4:
                        orderKey.append("DEPARTMENT " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 5:
                        orderKey.append("TOTALLEGS " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 6:
                        orderKey.append("TOTALANSWEREDCOUNTS " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 7:
                        orderKey.append("SUMANSWEREDCALLRATIO " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 8:
                        orderKey.append("TOTALANSWER10CALLSUM " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 9:
                        orderKey.append("TOTALUNANSWEREDCALLS " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 10:
                        orderKey.append("SUMMISSEDCALLRATIO " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 11:
                        orderKey.append("TOTALUSERMISSEDCOUNTS " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 12:
                        orderKey.append("SUMUSERMISSEDCALLRATIO " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 13:
                        orderKey.append("TOTALAVGUNANSWEREDDURATIONS " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 14:
                        orderKey.append("TOTALSHORTDURATIONCOUNTS " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 15:
                        orderKey.append("SUMSHORTDURATIONRATIO " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 16:
                        orderKey.append("TOTALBUSYCOUNTS " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 17:
                        orderKey.append("SUMBUSYRATIO " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 18:
                        orderKey.append("TOTALFAULTCOUNTS " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 19:
                        orderKey.append("SUMFAULTRATIO " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 20:
                        orderKey.append("TOTALDURATIONS " + orderKeyword + ", USERNAMES ASC ");
                        break;
                    case 21:
                        orderKey.append("TOTALAVGDURATIONS " + orderKeyword + ", USERNAMES asc ");
                        break;

                    case 22:
                        orderKey.append("TOTALCOSTS " + orderKeyword + ", USERNAMES asc ");
                        break;
                    case 23:
                        orderKey.append("TOTALAVGCOSTS " + orderKeyword + ", USERNAMES asc ");
                        break;
                    // Index 0 lands here and sorts by USERNAMES in the requested direction, so 0
                    // with 'DESC' gives 'USERNAMES DESC'.
                    default:
                        orderKey.append("USERNAMES " + orderKeyword);
                }
            } else {
                orderKey.append("USERNAMES ASC");
            }
        } else {
            orderKey.append("USERNAMES ASC");
        }
        return orderKey;
    }

    /**
     * Spring supplies the JdbcTemplate. The named-parameter template wraps it, and statements run
     * through that wrapped template.
     */
    public CallDirectionPersonRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
    }
}
