/*
 * Builds and runs SQL Server reports that break call legs down by department and call direction,
 * plus two pie-chart queries. Each public method asks a private builder for a query string, runs
 * it through JdbcTemplate with no bound arguments, and maps every result row into a
 * CallDirectionEntity. The builders join the fixed fragments held in the fields with filter text
 * from FilterSelector.createWhereClause. They must do so in a strict order, because the
 * parentheses and derived-table aliases of the fragments only line up in that order. Where the
 * placeholders :hidecallcount and :busyCode appear, they are replaced as plain text before the
 * query runs, not bound as parameters.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionDepartmentRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. The shown code only reads the fragment fields through append, so each
 * call builds its own query in a fresh StringBuilder and no per-request state is kept between
 * calls.
 */
@Repository
public class CallDirectionDepartmentRepository implements ICallDirectionDepartmentRepository, LoggerSupport {

    /**
     * Values compared with request.getDirection() in every builder. Any other value matches no
     * branch and leaves that builder's query empty.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Set once by the constructor and used by all three public query methods.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Joins the per-leg branches. UNION ALL keeps every row from every branch, so an internal leg
     * read by both the starter and the end branch appears twice. The result's column names always
     * come from the first branch.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder departmentCountLimit = new StringBuilder("DECLARE @limit int = 99; ");

    /**
     * Opens each grid branch. The name comes from the LEFT JOIN on department, so legs without a
     * matching department get a NULL DEPARTMENTNAME and fall into one shared window partition.
     */
    private final StringBuilder beginInnerSelect = new StringBuilder(" SELECT de.DEPARTMENTNAME AS DEPARTMENTNAME, ");
    /**
     * Labels used when showDetails asks for no split. The internal starter branch reuses
     * 'Outgoing' and the internal end branch reuses 'Incoming'. Those legs therefore share window
     * partitions with the external legs of the same department.
     */
    private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");
    private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");
    /**
     * Labels for showDetails 1, which separate external from internal legs. The external labels
     * are only chosen when internal calls are shown; otherwise the plain labels apply.
     */
    private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");

    private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");

    private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");
    /**
     * Labels for showDetails 2. The call table's own CALLDIRTYPE value is cast to text and
     * suffixed, so a stored value of 3 on an outgoing leg becomes '3 Outgoing'. Each stored value
     * therefore gets its own grid row.
     */
    private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");
    /**
     * Fixed labels for internal legs under showDetails 2. They go into the same CALLDIRTYPE column
     * as the CONCAT labels above.
     */
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");
    /**
     * Closes combineSelect's derived table as dept and collapses the four pie branches into one
     * row per CALLDIRTYPE, giving one External row and one Internal row.
     */
    private final StringBuilder groupBy = new StringBuilder(" )dept GROUP BY CALLDIRTYPE ");

    //************************* Unique Personnel and Department-based Unique Personnel count *************************//
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByDepartment AS " +
            " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYDEPARTMENT, DEPARTMENTID " +
            "FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,DEPARTMENTID FROM ");
    /**
     * Comma-led form of the unique-personnel common table expression. It follows non-empty
     * getWithData() text as a further entry of the same WITH list, while the form above opens the
     * list itself. Both count the distinct USERID values per DEPARTMENTID. USERID is NULL unless
     * ANSWERCODE is 10, and COUNT(DISTINCT) ignores NULL, so a department with no ANSWERCODE 10
     * legs gets 0.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(",uniquePersonnalCountByDepartment AS " +
            " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYDEPARTMENT, DEPARTMENTID " +
            "FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,DEPARTMENTID FROM ");

    /**
     * Table names with the aliases that the CallReportWhereClauses text is appended after. The
     * same fragments also feed personnelPieChart.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    /**
     * Groups each unioned branch by department, user and answer code before the outer distinct
     * count. This only removes repeated rows and does not change that count.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY DEPARTMENTID,USERID,ANSWERCODE  ");
    /**
     * Closes derived table B with its per-department GROUP BY, then closes the CTE's own
     * parenthesis. The main SELECT must therefore follow directly.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by DEPARTMENTID) ");

    //************************* Pie Chart for Internal/External ************************************//
    private final StringBuilder outgoingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND " +
            "(CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration " +
            "FROM Outgoingcalls oc ");
    /**
     * Pie-chart aggregate fragment; the outgoing one above has the same form and the same
     * 'External' label. Each fragment has aggregates and no GROUP BY, so it yields exactly one row
     * even when the filter matches nothing. In that case COUNT is 0 and the SUMs are NULL, which
     * the row mapper's getters read as 0. External fragments count rows with DEPARTMENT1ST = 1 as
     * callCount.
     */
    private final StringBuilder incomingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND " +
            "(CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration " +
            "FROM Incomingcalls ic ");
    /**
     * Internal fragments carry the 'Internal' label. Their callCount is the SUM of a constant 0,
     * so it stays 0 however many rows match.
     */
    private final StringBuilder internalStarterSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND " +
            "(CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration " +
            "FROM Internalcalls ints ");
    /**
     * End-side counterpart of the starter fragment above. Both read Internalcalls, under the
     * aliases ints and inte respectively.
     */
    private final StringBuilder internalEndSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND " +
            "(CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration " +
            "FROM Internalcalls inte ");

    /**
     * Used only for direction ALL. It wraps the four pie branches in a derived table and sums
     * every measure, so the two External rows merge into one and the two Internal rows merge into
     * one. Example: incoming External COUNT 40 and outgoing External COUNT 25 give one External
     * row with COUNT 65.
     */
    private final StringBuilder combineSelect = new StringBuilder("SELECT CALLDIRTYPE, " +
            "SUM(dept.count)           AS COUNT, SUM(dept.callCount)       AS callCount, " +
            "SUM(dept.duration)        AS duration, SUM(dept.cost)            AS cost, " +
            "SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, " +
            "SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault, " +
            "SUM(bcount)               AS bcount," +
            "SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration " +
            "FROM ( ");

    /**
     * Per-leg columns for the outgoing grid branch, appended after beginInnerSelect and a
     * CALLDIRTYPE label. Every leg adds LEGCOUNT 1, and USERID is kept only for ANSWERCODE 10.
     * ANSWER10CALL is the elapsed seconds minus DURATION: start to end 70 s with DURATION 50 gives
     * 20. Column order must match every other branch, since UNION ALL pairs columns by position.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" 1 AS LEGCOUNT, " +
            "CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, " +
            "CASE WHEN (DEPARTMENT1ST IS NULL) THEN 0 ELSE DEPARTMENT1ST END AS DEPARTMENT1ST, " +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
            "DURATION AS DURATION, COST AS COST, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, " +
            "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR " +
            "CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
            "de.DEPARTMENTID AS DEPARTMENTID " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN department de ON oc.DEPARTMENTID = de.DEPARTMENTID ");

    /**
     * Incoming twin of outgoingSelect, with the same column list and order. Only the source table
     * and its alias differ.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" 1 AS LEGCOUNT, " +
        "CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, " +
        "CASE WHEN (DEPARTMENT1ST IS NULL) THEN 0 ELSE DEPARTMENT1ST END AS DEPARTMENT1ST, " +
        "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
        "DURATION AS DURATION, COST AS COST, " +
        "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
        "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
        " ELSE 0 END AS ANSWER10CALL, " +
        "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
        "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
        "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END   AS BCOUNT, " +
        "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
        "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR " +
        "CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
        "de.DEPARTMENTID AS DEPARTMENTID " +
        "FROM Incomingcalls ic WITH (NOLOCK) " +
        "LEFT JOIN department de ON ic.DEPARTMENTID = de.DEPARTMENTID ");

    /**
     * Starter side of internal legs. The department comes from STARTERDEPTID, and STARTERUSERID
     * takes the name USERID from the first union branch. DEPARTMENT1ST is fixed at 0, so internal
     * legs never add to TOTALDEPARTMENTCOUNT.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" 1 AS LEGCOUNT, " +
        "CASE WHEN ANSWERCODE = 10 THEN  STARTERUSERID  END   AS    STARTERUSERID, " +
        "CAST(0 AS INT) AS DEPARTMENT1ST, " +
        "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
        "DURATION AS DURATION, COST AS COST, " +
        "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
        "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
        " ELSE 0 END AS ANSWER10CALL, " +
        "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
        "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
        "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END   AS BCOUNT, " +
        "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
        "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR " +
        "CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
        "de.DEPARTMENTID AS DEPARTMENTID " +
        "FROM Internalcalls ints WITH (NOLOCK) " +
        "LEFT JOIN department de ON ints.STARTERDEPTID = de.DEPARTMENTID ");

    /**
     * End side of internal legs, joined on ENDDEPTID. When both internal branches are unioned,
     * each internal leg counts for its starting and its ending department.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" 1 AS LEGCOUNT, " +
        "CASE WHEN ANSWERCODE = 10 THEN  ENDUSERID  END   AS    ENDUSERID, " +
        "CAST(0 AS INT) AS DEPARTMENT1ST, " +
        "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
        "DURATION AS DURATION, COST AS COST, " +
        "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
        "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
        " ELSE 0 END AS ANSWER10CALL, " +
        "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
        "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
        "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT, " +
        "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
        "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR " +
        "CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
        "de.DEPARTMENTID AS DEPARTMENTID " +
        "FROM Internalcalls inte WITH (NOLOCK) " +
        "LEFT JOIN department de ON inte.ENDDEPTID = de.DEPARTMENTID ");


    private final StringBuilder select = new StringBuilder(" SELECT DEPARTMENTNAME AS DEPARTMENTNAMES, " +
        "DEPARTMENTID AS DEPARTMENTID, " +
        "CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END CALLDIRTYPE, " +
        "SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALDEPARTMENTCOUNT) END TOTALDEPARTMENTCOUNT, " +
        "CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN " +
        "CAST(SUM(TOTALDURATION) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 " +
        "END AS TOTALAVGDURATION, " +
        "SUM(TOTALDURATION) TOTALDURATION, " +
        "CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(TOTALANSWEREDCOUNT) AS float)  END AS ANSWER10CALLSUM, " +
        "CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / CAST(SUM(TOTALUNANSWERED) AS float) END AS TOTALAVGUNANSWEREDDURATION, " +
        "CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOST, " +
        "SUM(TOTALCOST) TOTALCOST, " +
        "SUM(TOTALANSWEREDCOUNT) TOTALANSWEREDCOUNT," +
        " SUM(TOTALUSERMISSEDCOUNT) TOTALUSERMISSEDCOUNT, " +
        "SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT," +
        " SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, " +
        "SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT," +
        "SUM(TOTALUNANSWERED) TOTALUNANSWERED, " +
        "SUM(ISNULL(UNIQUEPERSONNELCOUNT, 0))  AS UNIQUEPERSONNELCOUNT, " +
        " CASE WHEN SUM(UNIQUEPERSONNELCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(TOTALDURATION) AS float) / CAST(SUM(UNIQUEPERSONNELCOUNT) AS float) AS DECIMAL(19, 4)) END " +
        " AS AVGDURATIONPERSONNEL," +
        "DISTINCTCALLDIRCOUNT, TOTALLEGS, " +
        "TOTALDEPARTMENTCALLCOUNT, CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALDURATIONS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATIONS, TOTALDURATIONS, " +
        "CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float)  END AS TOTALANSWER10CALLSUM, " +
        "CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) / CAST(TOTALUNANSWEREDCALLS AS float) END AS TOTALAVGUNANSWEREDDURATIONS," +
        "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOSTS, " +
        "TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
        "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN " +
        "CAST(TOTALUNANSWEREDCALLS/cast(TOTALLEGS AS DECIMAL(19,4)) AS DECIMAL(19, 4)) " +
        "ELSE 1 END AS SUMMISSEDCALLRATIO, MISSEDCALLRATIO AS MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, " +
        "TOTALSHORTDURATIONCOUNTS, TOTALUSERMISSEDCOUNTS, " +
        "CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 THEN " +
        "CAST(TOTALANSWEREDCOUNTS / cast(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
        "ELSE 1 END AS SUMANSWEREDCALLRATIO, ANSWEREDCALLRATIO AS ANSWEREDCALLRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 THEN " +
        "CAST(TOTALFAULTCOUNTS / cast(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
        "ELSE 1 END AS SUMFAULTRATIO, FAULTRATIO AS FAULTRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 THEN " +
        "CAST(TOTALBUSYCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
        "ELSE 1 END AS SUMBUSYRATIO, BUSYRATIO AS BUSYRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALSHORTDURATIONCOUNTS) > 0 THEN " +
        "CAST(TOTALSHORTDURATIONCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
        "ELSE 1 END AS SUMSHORTDURATIONRATIO, SHORTDURATIONRATIO AS SHORTDURATIONRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 THEN " +
        "CAST(TOTALUSERMISSEDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
        "ELSE 1 END AS SUMUSERMISSEDCALLRATIO, USERMISSEDCALLRATIO AS USERMISSEDCALLRATIO," +
        "DENSE_RANK() OVER (ORDER BY DEPARTMENTNAME) AS DENSERANK " +
        "FROM (SELECT *, SUM(TOTALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALLEGS, " +
        "SUM(USERID) AS  UNIQUEPERSONNELCOUNT," +
        "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALDEPARTMENTCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) END TOTALDEPARTMENTCALLCOUNT, " +
        "SUM(TOTALDURATION) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALDURATIONS, " +
        "SUM(TOTALCOST) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALCOSTS, " +
        "SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALANSWER10CALLSUM, " +
        "SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDDURATIONS, " +
        "SUM(TOTALUNANSWERED) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDCALLS, " +
        "SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALANSWEREDCOUNTS, " +
        "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALFAULTCOUNTS, " +
        "SUM(TOTALBUSYCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALBUSYCOUNTS, " +
        "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALSHORTDURATIONCOUNTS, " +
        "SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALUSERMISSEDCOUNTS, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN CAST(TOTALANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  ANSWEREDCALLRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 THEN CAST(TOTALFAULTCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  FAULTRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 THEN CAST(TOTALBUSYCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS BUSYRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALSHORTDURATIONCOUNT) > 0 THEN CAST(TOTALSHORTDURATIONCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SHORTDURATIONRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 THEN CAST(TOTALUSERMISSEDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  USERMISSEDCALLRATIO," +
        "CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 THEN CAST(TOTALUNANSWERED/CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS MISSEDCALLRATIO " +
        "FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO, " +
        "MAX(ROWNO) OVER (PARTITION BY DEPARTMENTNAME) AS DISTINCTCALLDIRCOUNT " +
        "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTNAME ORDER BY DEPARTMENTNAME) AS ROWNO " +
        "FROM (SELECT DEPARTMENTNAME, DEPARTMENTID, CALLDIRTYPE, TOTALLEGCOUNT, " +
        "CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALDEPARTMENTCOUNT END TOTALDEPARTMENTCOUNT, " +
        "TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, " +
        "TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT,TOTALUNANSWERED, COUNT(DISTINCT USERID) AS USERID " +
        "FROM (SELECT DISTINCT *, " +
        "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(DEPARTMENT1ST) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) END AS TOTALDEPARTMENTCOUNT, " +
        "SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALLEGCOUNT, " +
        "SUM(DURATION) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALDURATION, " +
        "SUM(ANSWER10CALL) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS ANSWER10CALLSUM, " +
        "SUM(UNANSWEREDDURATION) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION, " +
        "SUM(COST) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALCOST, " +
        "SUM(ANSWEREDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALANSWEREDCOUNT, " +
        "SUM(ISFAULT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALFAULTCOUNT, " +
        "SUM(BCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALBUSYCOUNT, " +
        "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALSHORTDURATIONCOUNT, " +
        "SUM(USERMISSEDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALUSERMISSEDCOUNT, " +
        "SUM(UNANSWERED) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALUNANSWERED " +
        "FROM ( ");

    /**
     * Wraps the finished grid query as G. This lets the unique-personnel CTE be joined and the
     * DENSERANK page range be applied to final rows.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");

    /**
     * Closes the levels in order: A and B, then C's GROUP BY, then C and D, then E's GROUP BY,
     * then E, F's GROUP BY and F. E's and F's lists include DEPARTMENTNAME and ROWNO, so each
     * group is one row, and SUM(USERID) in F equals that row's distinct-user count. F's ratios use
     * that row's own totals: 10 legs with 4 unanswered give MISSEDCALLRATIO 0.4000, while 3 legs
     * all unanswered fall to the ELSE and give 1.
     */
    private final StringBuilder closeSelectAndGroupByDetails = new StringBuilder(" ) A) B GROUP BY DEPARTMENTNAME, DEPARTMENTID, CALLDIRTYPE, TOTALLEGCOUNT, " +
        "TOTALDEPARTMENTCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALUNANSWERED, " +
        "TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) " +
        "C) D GROUP BY DEPARTMENTNAME, DEPARTMENTID, USERID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALDEPARTMENTCOUNT, " +
        "TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, " +
        "TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) " +
        "E GROUP BY DEPARTMENTNAME,DEPARTMENTID, " +
        "CALLDIRROWNO,DISTINCTCALLDIRCOUNT,CALLDIRTYPE,TOTALLEGCOUNT,TOTALDEPARTMENTCOUNT, TOTALDURATION ," +
        "ANSWER10CALLSUM,TOTALUNANSWEREDDURATION,TOTALCOST,USERID,TOTALANSWEREDCOUNT," +
        "TOTALFAULTCOUNT, TOTALBUSYCOUNT,TOTALUSERMISSEDCOUNT,TOTALUNANSWERED,TOTALSHORTDURATIONCOUNT ," +
        "ROWNO) F ");

    private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(" GROUP BY DEPARTMENTNAME, DEPARTMENTID, " +
        "CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END, DISTINCTCALLDIRCOUNT, TOTALLEGS, " +
        "TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALANSWER10CALLSUM, TOTALUNANSWEREDDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
        "MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALSHORTDURATIONCOUNTS, " +
        "TOTALUSERMISSEDCOUNTS, ANSWEREDCALLRATIO, FAULTRATIO, BUSYRATIO, SHORTDURATIONRATIO, USERMISSEDCALLRATIO ");


    /**
     * Closes the wrapper as G and joins the per-department distinct-user counts from the CTE.
     * SELECT * then returns two DEPARTMENTID columns, and JDBC getters by label take the first,
     * which is G's. The WHERE is left open because reportBuilder appends the DENSERANK range right
     * after it.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) G LEFT JOIN uniquePersonnalCountByDepartment UC on UC.DEPARTMENTID = G.DEPARTMENTID WHERE ");
    /**
     * Shared by the grid and the personnel pie chart. The text after it comes from setOrderAndSort
     * or from a fixed descending sort.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    //******************************************************************************************************
    // handling personnel pieChart
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, " +
            "B.DEPARTMENTID, D.DEPARTMENTNAME AS DEPARTMENTNAMES FROM " +
            "( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID FROM ");

    /**
     * Inner GROUP BY for the outgoing and incoming personnel branches. Internal branches append
     * their own GROUP BY on their starter or end columns.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY DEPARTMENTID, USERID, ANSWERCODE ");

    /**
     * Closes derived table B and counts distinct users per department. The LEFT JOIN keeps
     * DEPARTMENTIDs that have no Department row, giving them a NULL DEPARTMENTNAMES.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B " +
            "LEFT JOIN Department AS D ON B.DEPARTMENTID = D.DEPARTMENTID " +
            "GROUP BY B.DEPARTMENTID, D.DEPARTMENTNAME ");
    //******************************************************************************************************

    public CallDirectionDepartmentRepository(final JdbcTemplate jdbcTemplate) {
        // Spring passes the JdbcTemplate in through this constructor.
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Maps each grid row to one department-and-direction entry. A department yields several rows,
     * and its department-wide totals repeat on each of them.
     */
    @Override
    public List<CallDirectionEntity> getDepartmentCallList(final CallListReportRequest reportInput) {

        // Returns the complete SQL with its placeholders already replaced.
        final StringBuilder query = reportBuilder(reportInput);

        // When getCompanyNameTrim() is set, everything up to and including the first comma is
        // dropped and the rest is trimmed, so 'North, Sales' becomes 'Sales'. A name without a
        // comma makes indexOf return -1, so substring(0) keeps it whole, only trimmed. A NULL
        // numeric column, such as UNIQUEPERSONCOUNTBYDEPARTMENT after an unmatched join, reads as
        // 0.
        return jdbcTemplate.query(query.toString(),(resultSet, rowNum) ->
                    CallDirectionEntity.builder()
                            .entityName(reportInput.getCompanyNameTrim() && resultSet.getString("DEPARTMENTNAMES") != null ? resultSet.getString("DEPARTMENTNAMES").
                                    substring(resultSet.getString("DEPARTMENTNAMES").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAMES"))
                            .entityId(resultSet.getLong("DEPARTMENTID"))
                            .callDirection(resultSet.getString("CALLDIRTYPE"))
                            .legCount(resultSet.getLong("TOTALLEGCOUNT"))
                            .callCount(resultSet.getLong("TOTALDEPARTMENTCOUNT"))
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
                            .totalCallCount(resultSet.getLong("TOTALDEPARTMENTCALLCOUNT"))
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
                            .avgUnansweredDuration(resultSet.getFloat("TOTALAVGUNANSWEREDDURATION"))
                            .totalAvgUnansweredDuration(resultSet.getFloat("TOTALAVGUNANSWEREDDURATIONS"))
                            .uniquePersonnelCount(resultSet.getLong("UNIQUEPERSONNELCOUNT"))
                            .avgDurationPerPersonnel(resultSet.getDouble("AVGDURATIONPERSONNEL"))
                            .uniquePersonnelCountByDepartment(resultSet.getLong("UNIQUEPERSONCOUNTBYDEPARTMENT"))
                            .build()
            );

    }

    private StringBuilder reportBuilder(final CallListReportRequest request){

        // The filter text for every leg table and the hide-call-count flag come from this one
        // object. Its strings are appended directly after the FROM fragments and their aliases.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // Decides whether internal branches join both the CTE and the main query.
        final boolean isShowInternalCalls = request.isShowInternalCalls();
        // Only 1 and 2 are tested; any other value gets the plain 'Outgoing' and 'Incoming'
        // labels.
        final int showDetails = request.getShowDetails();
        // Text value for :hidecallcount. A value of 1 makes every department call count in the
        // query 0.
        int isHide = 0;
        if (clauses.getHideCallCount()) isHide = 1;

        switch (request.getDirection()){
            case ALL:
                // ALL unions incoming and outgoing legs in both the CTE and the main query. It
                // adds both internal sides when internal calls are shown.
                query.append(this.departmentCountLimit);

                // If getWithData() returns text, the comma-led CTE form continues it. Otherwise
                // the CTE opens its own WITH.
                if(!clauses.getWithData().isEmpty()) query.append(clauses.getWithData()).append(this.uniquePersonnalCountWithData);
                else query.append(this.uniquePersonnalCount);

                // The SELECT after the union repeats the prefix held inside uniquePersonnalCount,
                // because that fragment only opens the first branch.
                query.append(this.uniquePersonnalIncoming).append(clauses.getIncoming()).append(this.uniquePersonnalCountGroupBy)
                        .append(this.union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, DEPARTMENTID FROM ")
                        .append(this.uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(this.uniquePersonnalCountGroupBy);
                // The internal branches select starter and end users and departments. UNION ALL
                // places these under USERID and DEPARTMENTID from the first branch, so an internal
                // user counts in both departments.
                if (isShowInternalCalls){
                    query.append(this.union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERDEPTID FROM ")
                            .append(this.uniquePersonnalInternalStart).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERDEPTID,ANSWERCODE ")
                            .append(this.union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDDEPTID FROM ")
                            .append(this.uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                // Closes the CTE, then opens the wrapper, the main select and the first labelled
                // outgoing branch.
                query.append(this.uniquePersonnalCountFinal).append(this.selectAll).append(this.select).append(this.beginInnerSelect);
                // Label choice: 2 splits by the stored CALLDIRTYPE; 1 with internal calls shown
                // marks the leg external; anything else gives the plain label.
                if(showDetails == 2) query.append(this.outgoingDetailRowShowDetail2);
                else if (showDetails == 1 && isShowInternalCalls) query.append(this.outgoingDetailRowShowDetail1);
                else query.append(this.outgoingNoDetailShow);
                // Outgoing filter, then the incoming branch. Both external branches always appear
                // in ALL.
                query.append(this.outgoingSelect).append(clauses.getOutgoing()).append(this.union).append(this.beginInnerSelect);
                if(showDetails == 2) query.append(this.incomingDetailRowShowDetail2);
                else if (showDetails == 1 && isShowInternalCalls) query.append(this.incomingDetailRowShowDetail1);
                else query.append(this.incomingNoDetailShow);
                query.append(this.incomingSelect).append(clauses.getIncoming());
                // The internal labels under showDetails 1 need no isShowInternalCalls check,
                // because this block already requires it.
                if(isShowInternalCalls) {
                    query.append(this.union).append(this.beginInnerSelect);
                    if (showDetails == 2) query.append(this.internalStartDetailRowShowDetail2);
                    else if (showDetails == 1) query.append(this.internalStartDetailRowShowDetail1);
                    else query.append(this.outgoingNoDetailShow);
                    // Starter side, then end side. In ALL each internal leg therefore reaches the
                    // grid twice, once for each of its departments.
                    query.append(this.innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(this.union).append(this.beginInnerSelect);
                    if (showDetails == 2) query.append(this.internalEndDetailRowShowDetail2);
                    else if (showDetails == 1) query.append(this.internalEndDetailRowShowDetail1);
                    else query.append(this.incomingNoDetailShow);
                    query.append(this.innerSelectForEndInternal).append(clauses.getInternalEnd());
                }
                // Pages by department. DENSERANK ranks by DEPARTMENTNAME, so start 0 with length
                // 10 keeps every row of the first ten names. The chosen sort then orders only
                // those rows.
                query.append(this.closeSelectAndGroupByDetails).append(this.closeSelectAndGroupByTotals).append(this.closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ")
                        .append(request.getStart() + request.getLength())
                        .append(this.orderBy).append(setOrderAndSort(request.getOrderColumnIndex(),request.getOrderSortKeyword()));
                break;

            // OUTGOING takes outgoing legs, plus the starter side of internal legs when internal
            // calls are shown, in both the CTE and the main query.
            case OUTGOING:
                query.append(this.departmentCountLimit);

                if(!clauses.getWithData().isEmpty()) query.append(clauses.getWithData()).append(this.uniquePersonnalCountWithData);
                else query.append(this.uniquePersonnalCount);

                // Outgoing is the first CTE branch here, so its column names carry over to the
                // starter branch.
                query.append(this.uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(this.uniquePersonnalCountGroupBy);
                if (isShowInternalCalls){
                    query.append(this.union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERDEPTID FROM ")
                            .append(this.uniquePersonnalInternalStart).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERDEPTID, ANSWERCODE ");
                }
                query.append(this.uniquePersonnalCountFinal).append(this.selectAll).append(this.select)
                .append(this.beginInnerSelect);
                if(showDetails == 2) query.append(this.outgoingDetailRowShowDetail2);
                else if (showDetails == 1 && isShowInternalCalls) query.append(this.outgoingDetailRowShowDetail1);
                else query.append(this.outgoingNoDetailShow);
                // When the internal block is skipped, no union follows, and the outgoing branch
                // alone fills derived table A.
                query.append(this.outgoingSelect).append(clauses.getOutgoing());
                if(isShowInternalCalls){
                    query.append(this.union).append(this.beginInnerSelect);
                    if (showDetails == 2) query.append(this.internalStartDetailRowShowDetail2);
                    else if (showDetails == 1) query.append(this.internalStartDetailRowShowDetail1);
                    else query.append(this.outgoingNoDetailShow);
                    query.append(this.innerSelectForStarterInternal).append(clauses.getInternalStarter());

                }

                // Same paging and ORDER BY construction as ALL.
                query.append(this.closeSelectAndGroupByDetails).append(this.closeSelectAndGroupByTotals).append(this.closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1)
                        .append(" AND ").append(request.getStart() + request.getLength())
                        .append(this.orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // INCOMING mirrors OUTGOING, using incoming legs and the end side of internal legs.
            case INCOMING:
                query.append(this.departmentCountLimit);
                if(!clauses.getWithData().isEmpty()) query.append(clauses.getWithData()).append(this.uniquePersonnalCountWithData);
                else query.append(this.uniquePersonnalCount);

                // Incoming comes first here, so the end-side internal branch takes its USERID and
                // DEPARTMENTID names.
                query.append(this.uniquePersonnalIncoming).append(clauses.getIncoming()).append(this.uniquePersonnalCountGroupBy);
                if (isShowInternalCalls){
                    query.append(this.union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDDEPTID FROM ")
                            .append(this.uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                // Closes the CTE and opens the main query with the incoming branch as the first
                // member of A.
                query.append(this.uniquePersonnalCountFinal).append(this.selectAll).append(this.select).append(this.beginInnerSelect);
                if(showDetails == 2) query.append(this.incomingDetailRowShowDetail2);
                else if (showDetails == 1 && isShowInternalCalls) query.append(this.incomingDetailRowShowDetail1);
                else query.append(this.incomingNoDetailShow);
                query.append(this.incomingSelect).append(clauses.getIncoming());
                if (isShowInternalCalls){
                    query.append(this.union).append(this.beginInnerSelect);
                    if (showDetails == 2) query.append(this.internalEndDetailRowShowDetail2);
                    else if (showDetails == 1) query.append(this.internalEndDetailRowShowDetail1);
                    else query.append(this.incomingNoDetailShow);
                    query.append(this.innerSelectForEndInternal).append(clauses.getInternalEnd());
                }

                query.append(this.closeSelectAndGroupByDetails).append(this.closeSelectAndGroupByTotals).append(this.closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1)
                        .append(" AND ").append(request.getStart() + request.getLength())
                        .append(this.orderBy).append(setOrderAndSort(request.getOrderColumnIndex(),request.getOrderSortKeyword()));
                break;
            // Any other direction appends nothing, and the empty text still passes through the
            // replacements and is returned.
            default:
                break;
        }

        // Replacement runs after assembly because the tokens sit inside the fixed fragments, and
        // every occurrence is replaced. For example, :hidecallcount becomes 1 when the clauses ask
        // to hide call counts. :busyCode receives getBusyArrayStr() as raw text inside each IN
        // list.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide)
                .replace(":busyCode", request.getBusyArrayStr()));

        // Logs the final SQL at debug level.
        getLogger().debug("QUERY:: "+query.toString());
        return query;
    }

    /**
     * Builds the internal/external pie query. It emits text only when internal calls are shown and
     * ReportHelper.includeInternalForEntry approves; otherwise the builder stays empty.
     */
    private StringBuilder incomingOutgoingQueryBuilder(final CallListReportRequest request){

        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // includeInternalForEntry is consulted only when internal calls are shown, because &&
        // stops at a false first operand.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        // OUTGOING and INCOMING each union one external and one internal aggregate, which directly
        // gives two rows, External and Internal.
        if (request.getDirection() == OUTGOING && includeInternal){
            query.append(this.outgoingSelectInt).append(clauses.getOutgoing()).append(this.union)
                    .append(this.internalStarterSelectInt).append(clauses.getInternalStarter());
        }
        else if (request.getDirection() == INCOMING && includeInternal){
            query.append(this.incomingSelectInt).append(clauses.getIncoming()).append(this.union)
                    .append(this.internalEndSelectInt).append(clauses.getInternalEnd());
        }
        else if (request.getDirection() == ALL && includeInternal){
            // ALL needs combineSelect and groupBy around the four branches, because each label
            // appears in two of them. The result is still one External row and one Internal row.
            query.append(this.combineSelect)
                    .append(this.incomingSelectInt).append(clauses.getIncoming()).append(this.union)
                    .append(this.outgoingSelectInt).append(clauses.getOutgoing()).append(this.union)
                    .append(this.internalEndSelectInt).append(clauses.getInternalEnd()).append(this.union)
                    .append(this.internalStarterSelectInt).append(clauses.getInternalStarter())
                    .append(this.groupBy);
        }

        // Only :busyCode occurs in these fragments, so :hidecallcount needs no replacement here.
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));
        getLogger().debug("QUERY:: "+query.toString());
        return query;
    }

    /**
     * The column names read here are the aliases shared by all four aggregate fragments, so every
     * branch must keep them unchanged.
     */
    @Override
    public List<CallDirectionEntity> getInternalPieChart(final CallListReportRequest request){

        final StringBuilder query = incomingOutgoingQueryBuilder(request);

        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                CallDirectionEntity.builder()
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
                        .build()
        );
    }

    /**
     * Returns one entry per department with its distinct ANSWERCODE 10 user count, ordered by that
     * count, highest first.
     */
    @Override
    public List<CallDirectionEntity> getPersonnelPieChart(final CallListReportRequest request){
        final StringBuilder query = personnelPieChart(request);

        // Name trimming works as in getDepartmentCallList.
        return jdbcTemplate.query(query.toString(),(resultSet, rowNum) ->
                CallDirectionEntity.builder()
                        .entityName(request.getCompanyNameTrim() && resultSet.getString("DEPARTMENTNAMES") != null ? resultSet.getString("DEPARTMENTNAMES").
                                substring(resultSet.getString("DEPARTMENTNAMES").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAMES"))
                        .entityId(resultSet.getLong("DEPARTMENTID"))
                        .uniquePersonnelCountByDepartment(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build()
        );
    }

    /**
     * Builds the personnel pie query. Derived table B unions the chosen leg tables, and the final
     * fragment counts distinct users per department and joins their names. No placeholder
     * replacement is applied, since none of the fixed fragments used here contains :busyCode or
     * :hidecallcount.
     */
    private StringBuilder personnelPieChart(final CallListReportRequest request){

        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        final StringBuilder query = new StringBuilder();

        final boolean isShowInternalCalls = request.isShowInternalCalls();

        switch (request.getDirection()) {
            case ALL:
                // ALL: incoming legs, then outgoing legs, each filtered and grouped by department,
                // user and answer code.
                query.append(this.piePersonnelChart).append(this.uniquePersonnalIncoming).append(clauses.getIncoming()).append(this.piePersonnelChartContinue)
                        .append(this.union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID FROM ")
                        .append(this.uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(this.piePersonnelChartContinue);

                // Internal branches again fall under USERID and DEPARTMENTID from the first
                // branch, so an internal user counts in both the starting and the ending
                // department.
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERDEPTID FROM ")
                            .append(this.uniquePersonnalInternalStart).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERDEPTID,ANSWERCODE ")
                            .append(this.union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDDEPTID FROM ")
                            .append(this.uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                query.append(this.piePersonnelChartFinal).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;

            case OUTGOING:
                // OUTGOING uses outgoing legs and the starter side of internal legs.
                query.append(this.piePersonnelChart).append(this.uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(this.piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERDEPTID FROM ")
                            .append(this.uniquePersonnalInternalStart).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERDEPTID,ANSWERCODE ");
                }
                query.append(this.piePersonnelChartFinal).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;

            case INCOMING:
                // INCOMING uses incoming legs and the end side of internal legs.
                query.append(this.piePersonnelChart).append(this.uniquePersonnalIncoming).append(clauses.getIncoming())
                        .append(this.piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDDEPTID FROM ")
                            .append(this.uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDDEPTID,ANSWERCODE ");
                }
                query.append(this.piePersonnelChartFinal).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;

            // Any other direction returns an empty builder.
            default:
                break;
        }
        getLogger().debug("QUERY:: "+query.toString());
        return query;
    }

    /**
     * Turns the grid's sort column index and direction into ORDER BY text over the outer column
     * aliases. Each column sort adds DEPARTMENTNAMES ASC as a tie-breaker. For example, index 6
     * with 'desc' gives 'TOTALUNANSWEREDCALLS desc, DEPARTMENTNAMES ASC '.
     */
    private StringBuilder setOrderAndSort(final Integer rowNo, final String orderKeyword) {
        final StringBuilder orderKey = new StringBuilder();

        // Accepts indexes 0 to 22 only. Anything else, including null, sorts by name ascending.
        if (!Objects.isNull(rowNo) && (rowNo >= 0 && rowNo <= 22)) {
            // Only ASC or DESC, compared ignoring case, can reach the query text. The keyword is
            // appended exactly as received, so 'desc' stays lower case.
            if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("ASC") || orderKeyword.equalsIgnoreCase("DESC"))
            ) {
                /*
                 * maps the column index to the name of the column to sort by,
                 * followed by the order direction (ASC or DESC)
                 */
                switch (rowNo) {
                    case 1:
                        orderKey.append("TOTALDEPARTMENTCALLCOUNT ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 2:
                        orderKey.append("TOTALLEGS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 3:
                        orderKey.append("TOTALANSWEREDCOUNTS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 4:
                        orderKey.append("SUMANSWEREDCALLRATIO ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 5:
                        orderKey.append("TOTALANSWER10CALLSUM ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 6:
                        orderKey.append("TOTALUNANSWEREDCALLS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 7:
                        orderKey.append("SUMMISSEDCALLRATIO ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 8:
                        orderKey.append("TOTALUSERMISSEDCOUNTS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 9:
                        orderKey.append("SUMUSERMISSEDCALLRATIO ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 10:
                        orderKey.append("TOTALSHORTDURATIONCOUNTS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 11:
                        orderKey.append("TOTALAVGUNANSWEREDDURATIONS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;

                    case 12:
                        orderKey.append("SUMSHORTDURATIONRATIO ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 13:
                        orderKey.append("TOTALBUSYCOUNTS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 14:
                        orderKey.append("SUMBUSYRATIO ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 15:
                        orderKey.append("TOTALFAULTCOUNTS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 16:
                        orderKey.append("SUMFAULTRATIO ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 17:
                        orderKey.append("TOTALDURATIONS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 18:
                        orderKey.append("TOTALAVGDURATIONS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;

                        // UNIQUEPERSONCOUNTBYDEPARTMENT comes from the joined CTE rather than the
                        // grid levels. It can be sorted on here because the wrapper selects every
                        // column with SELECT *.
                        case 19:
                            orderKey.append("UNIQUEPERSONCOUNTBYDEPARTMENT ").append(orderKeyword).append(", DEPARTMENTNAMES asc ");
                        break;

                        case 20:
                            orderKey.append("AVGDURATIONPERSONNEL ").append(orderKeyword).append(", DEPARTMENTNAMES asc ");
                        break;

                    case 21:
                        orderKey.append("TOTALCOSTS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;
                    case 22:
                        orderKey.append("TOTALAVGCOSTS ").append(orderKeyword).append(", DEPARTMENTNAMES ASC ");
                        break;

                    // Reached only for index 0, the one value in range without its own case, and
                    // it sorts by name in the requested direction.
                    default:
                        orderKey.append("DEPARTMENTNAMES ").append(orderKeyword);
                        break;
                }
            }
            else orderKey.append("DEPARTMENTNAMES ASC");
        }
        else orderKey.append("DEPARTMENTNAMES ASC");

        return orderKey;
    }

}
