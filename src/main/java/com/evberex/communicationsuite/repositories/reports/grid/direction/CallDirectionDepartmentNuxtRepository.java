/*
 * Builds SQL Server report queries over call legs grouped by department, runs them through
 * JdbcTemplate and maps each result row to a CallDirectionNuxtEntity. getDepartmentCallList uses
 * reportBuilder, which joins fixed SQL fragments from the fields with filter text from
 * CallListFilterSelectorNuxt. The result is a common table expression of answered users per
 * department, then a union of outgoing, incoming and optional internal legs, then nested
 * aggregation layers, dense-rank paging and an ORDER BY from setOrderAndSort. getInternalPieChart
 * uses incomingOutgoingQueryBuilder, which sums legs into 'External' and 'Internal' rows.
 * Placeholders such as :busyCode are replaced in the text itself, not bound as parameters, so
 * every fragment must be appended in the order shown to keep its parentheses paired.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionDepartmentNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the default singleton scope means one instance serves all requests. Each
 * call builds its own StringBuilder, and the fragment fields are only read by the shown methods,
 * never appended to, so they act as fixed templates.
 */
@Repository
public class CallDirectionDepartmentNuxtRepository implements ICallDirectionDepartmentNuxtRepository, LoggerSupport {

    /**
     * Direction code matched against request.getDirection(). It selects both external tables and,
     * when internal calls are shown, both the starter and end sides of internal calls.
     */
    private static final int ALL = 0;

    /**
     * Direction code that pairs outgoing legs with the starter side of internal calls, both in the
     * grid query and in the pie query.
     */
    private static final int OUTGOING = 1;

    /**
     * Direction code that pairs incoming legs with the end side of internal calls, both in the
     * grid query and in the pie query.
     */
    private static final int INCOMING = 2;

    /**
     * Set once by the constructor and used by both public methods. Queries run with no bound
     * arguments because every placeholder is already substituted.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps duplicate rows, so every leg from every branch reaches the later window sums
     * and counts.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder departmentCountLimit = new StringBuilder("DECLARE @limit int = 99; ");

    /**
     * Opens each branch of the grid union. The department name comes from the LEFT JOIN in the
     * following select fragment, so legs with no matching department row carry a NULL name. The
     * next fragment appended must be a CALLDIRTYPE label ending in a comma.
     */
    private final StringBuilder beginInnerSelect = new StringBuilder(" SELECT de.DEPARTMENTNAME AS DEPARTMENTNAME, ");

    /**
     * Label used when details are off. Internal starter legs reuse it in that case, so their
     * window sums share the (DEPARTMENTNAME, CALLDIRTYPE) partition with external outgoing legs.
     */
    private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");

    /**
     * Counterpart of the plain outgoing label. Internal end legs reuse it when details are off, so
     * they are summed together with external incoming legs.
     */
    private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");

    /**
     * Used when showDetails is 1 and internal calls are shown, so external outgoing legs stay
     * separate from the internal ones.
     */
    private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");

    /**
     * Used when showDetails is 1 and internal calls are shown, so external incoming legs get their
     * own rows.
     */
    private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");

    /**
     * Label for internal starter legs whenever showDetails is 1. Unlike the external labels, it
     * does not also depend on the internal-calls flag, because these branches are only added when
     * that flag is set.
     */
    private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");

    /**
     * Label for internal end legs whenever showDetails is 1.
     */
    private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");

    /**
     * For showDetails 2, the label is built from the leg's own stored CALLDIRTYPE column plus a
     * suffix. For example, a stored value of 3 yields '3 Outgoing', giving one row per stored
     * type.
     */
    private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");

    /**
     * Incoming counterpart of the showDetails 2 label: a stored value of 3 yields '3 Incoming'.
     */
    private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");

    /**
     * Internal starter legs get this fixed label at showDetails 2 instead of the CONCAT form used
     * by external legs.
     */
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");

    /**
     * Internal end legs get this fixed label at showDetails 2.
     */
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");

    /**
     * Closes the subquery that combineSelect opens, giving it the alias comp. It groups by label,
     * so the four branches of the ALL pie query fold into one 'External' row and one 'Internal'
     * row.
     */
    private final StringBuilder groupBy = new StringBuilder(" )comp GROUP BY CALLDIRTYPE ");

    /**
     * Starts the WITH clause used as the first CTE. USERID is NULL unless ANSWERCODE is 10, and
     * COUNT(DISTINCT) skips NULLs, so only users with an answered leg are counted. For example,
     * user A answering twice and user B never answering gives 1. The trailing FROM needs the first
     * table appended directly after it.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByDepartment AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,DEPARTMENTID FROM ");
    /**
     * Same CTE with a leading comma instead of WITH. It is appended right after getWithData(), so
     * that text must already open a WITH list for the comma to continue it.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByDepartment AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, DEPARTMENTID FROM ");
    
    /**
     * Table and alias appended right after a "FROM ". The clause text from CallReportWhereClauses
     * follows it, and the same getter's text is also appended after the aggregate fragments that
     * use this alias.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");

    /**
     * Outgoing table with the oc alias, matching the alias that outgoingSelectInt uses for the
     * same table.
     */
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");

    /**
     * The inte alias matches internalEndSelectInt, and getInternalEnd() text follows it in both
     * queries.
     */
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");

    /**
     * The ints alias matches internalStarterSelectInt, and getInternalStarter() text follows it in
     * both queries.
     */
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");

    /**
     * A UNION ALL branch takes its column names from the first branch. So STARTERUSERID and
     * STARTERDEPTID are read as USERID and DEPARTMENTID by the COUNT in the CTE, crediting the
     * answered starter to the starter's department.
     */
    private final StringBuilder uniquePersonnelInternalStartSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERDEPTID FROM ");

    /**
     * Same renaming through the union applies here: ENDUSERID and ENDDEPTID credit the answered
     * end user to the end department.
     */
    private final StringBuilder uniquePersonnelInternalEndSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDDEPTID FROM ");

    /**
     * Only used when the outgoing table is a second branch (the ALL case). In the other cases, the
     * first branch's SELECT comes from the CTE opener itself.
     */
    private final StringBuilder uniquePersonnelSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, DEPARTMENTID FROM ");

    /**
     * Collapses repeated user/department/answer-code combinations before the outer
     * COUNT(DISTINCT). This does not change the distinct count.
     */
    private final StringBuilder uniquePersonnelInternalEndGroupBy = new StringBuilder("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");

    /**
     * Grouping for the internal starter branch; it must name the starter columns because those are
     * the ones that branch selects.
     */
    private final StringBuilder uniquePersonnelInternalStartGroupBy = new StringBuilder("GROUP BY STARTERUSERID, STARTERDEPTID, ANSWERCODE ");

    /**
     * Grouping shared by the incoming and outgoing CTE branches.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY DEPARTMENTID,USERID,ANSWERCODE ");

    /**
     * Closes the CTE union as B, counts distinct answered users per DEPARTMENTID, and closes the
     * CTE body. The main SELECT fragments must follow directly.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by DEPARTMENTID) ");

    /**
     * Pie-chart branch giving one aggregate row labelled 'External'. bcount counts cause codes in
     * the busy list. missedcount counts answer codes 20 to 29 with no fault and a cause that is
     * outside the busy list or NULL. answeredinduration adds, per answered leg, the seconds from
     * start to end minus DURATION: 120 seconds with DURATION 90 adds 30.
     */
    private final StringBuilder outgoingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration FROM Outgoingcalls oc ");

    /**
     * Incoming twin of the outgoing pie branch, with the ic alias, so getIncoming() text appended
     * after it filters the same table.
     */
    private final StringBuilder incomingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration FROM Incomingcalls ic ");

    /**
     * Internal starter pie branch labelled 'Internal'. callCount is a sum of zeros, so internal
     * legs never add to the call count. For unanswered legs, only those whose start and end differ
     * add to unansweredinduration.
     */
    private final StringBuilder internalStarterSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration FROM Internalcalls ints ");

    /**
     * Internal end pie branch, also labelled 'Internal'. In the ALL query it is combined with the
     * starter branch under the same label.
     */
    private final StringBuilder internalEndSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration FROM Internalcalls inte ");

    /**
     * Outer wrapper for the ALL pie query. It sums each metric across the union of four branches;
     * groupBy closes it and sets the one-row-per-label grouping.
     */
    private final StringBuilder combineSelect = new StringBuilder("SELECT CALLDIRTYPE, SUM(comp.count)           AS COUNT, SUM(comp.callCount)       AS callCount, SUM(comp.duration)        AS duration, SUM(comp.cost)            AS cost, SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault, SUM(bcount)               AS bcount,SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration FROM ( ");

    /**
     * Per-leg columns of an outgoing grid branch. LEGCOUNT is 1 so sums count legs, and USERID is
     * kept only when answered. A NULL DEPARTMENT1ST becomes 0. ANSWER10CALL is the seconds from
     * start to end minus DURATION for answered legs. UNANSWEREDDURATION is only taken when start
     * is earlier than end.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, CASE WHEN (DEPARTMENT1ST IS NULL) THEN 0 ELSE DEPARTMENT1ST END AS DEPARTMENT1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, de.DEPARTMENTID AS DEPARTMENTID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN department de ON oc.DEPARTMENTID = de.DEPARTMENTID  ");

    /**
     * Incoming copy of the per-leg column list. Its column order must stay identical to the other
     * branches, because UNION ALL matches columns by position.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, CASE WHEN (DEPARTMENT1ST IS NULL) THEN 0 ELSE DEPARTMENT1ST END AS DEPARTMENT1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, de.DEPARTMENTID AS DEPARTMENTID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN department de ON ic.DEPARTMENTID = de.DEPARTMENTID  ");

    /**
     * Internal starter per-leg columns. DEPARTMENT1ST is fixed at 0, and the department join uses
     * STARTERDEPTID, so this leg is credited to the caller's department. The answered user column
     * is STARTERUSERID but is read as USERID through the union.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  STARTERUSERID  END   AS    STARTERUSERID, CAST(0 AS INT) AS DEPARTMENT1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, de.DEPARTMENTID AS DEPARTMENTID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN department de ON ints.STARTERDEPTID = de.DEPARTMENTID ");

    /**
     * Internal end per-leg columns, joined on ENDDEPTID. In the ALL case, an internal call can
     * therefore appear once under the starter's department and once under the end department.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  ENDUSERID  END   AS    ENDUSERID, CAST(0 AS INT) AS DEPARTMENT1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, de.DEPARTMENTID AS DEPARTMENTID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN department de ON inte.ENDDEPTID = de.DEPARTMENTID ");

    /**
     * Opens five nested layers over the union. B sums each metric over (department, label). C
     * counts distinct answered users. D numbers rows per department. E sets CALLDIRROWNO, and
     * DISTINCTCALLDIRCOUNT as the highest row number. F computes department totals, partitioned by
     * department and that constant count, plus per-row ratios. A ratio is count/legs when legs
     * exceed the count, else 1: 4 answered of 10 gives 0.4000, 10 of 10 gives 1. TOTALAVGDURATION
     * divides by answered legs: 600 seconds over 10 legs with 4 unanswered gives 100.0000.
     */
    private final StringBuilder select = new StringBuilder(" SELECT DEPARTMENTNAME AS DEPARTMENTNAMES, F.DEPARTMENTID AS DEPARTMENTID, CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END CALLDIRTYPE, SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALDEPARTMENTCOUNT) END TOTALDEPARTMENTCOUNT, CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATION, SUM(TOTALDURATION) TOTALDURATION, CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(TOTALANSWEREDCOUNT) AS float) END AS ANSWER10CALLSUM, CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / CAST(SUM(TOTALUNANSWERED) AS float) END AS TOTALAVGUNANSWEREDDURATION, CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOST, SUM(TOTALCOST) TOTALCOST, SUM(TOTALANSWEREDCOUNT) TOTALANSWEREDCOUNT, SUM(TOTALSHORTANSWEREDCOUNT) TOTALSHORTANSWEREDCOUNT,SUM(TOTALUSERMISSEDCOUNT) TOTALUSERMISSEDCOUNT, SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT,SUM(TOTALUNANSWERED) TOTALUNANSWERED, SUM(ISNULL(UNIQUEPERSONNELCOUNT, 0))  AS UNIQUEPERSONNELCOUNT,  CASE WHEN SUM(UNIQUEPERSONNELCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(TOTALDURATION) AS float) / CAST(SUM(UNIQUEPERSONNELCOUNT) AS float) AS DECIMAL(19, 4)) END  AS AVGDURATIONPERSONNEL, CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 THEN 0 ELSE CAST(CAST(TOTALDURATIONS AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END  AS AVGDURATIONPERSONNELMAIN," +
            "DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float)  END AS TOTALANSWER10CALLSUM, CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) / CAST(TOTALUNANSWEREDCALLS AS float) END AS TOTALAVGUNANSWEREDDURATIONS,CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOSTS, TOTALCOSTS, TOTALUNANSWEREDCALLS, CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALUNANSWEREDCALLS/CAST(TOTALLEGS AS DECIMAL(19,4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMMISSEDCALLRATIO,MISSEDCALLRATIO AS MISSEDCALLRATIO,TOTALANSWEREDCOUNTS, " +
            "TOTALSHORTANSWEREDCOUNTS, SHORTANSWEREDCALLRATIO, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGS - TOTALSHORTANSWEREDCOUNTS) > 0 THEN CAST(TOTALSHORTANSWEREDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMSHORTANSWEREDCALLRATIO, CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 THEN CAST(TOTALANSWEREDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMANSWEREDCALLRATIO, ANSWEREDCALLRATIO AS ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 THEN CAST(TOTALFAULTCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMFAULTRATIO, FAULTRATIO AS FAULTRATIO, CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 THEN CAST(TOTALBUSYCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMBUSYRATIO, BUSYRATIO AS BUSYRATIO, CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 THEN CAST(TOTALUSERMISSEDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMUSERMISSEDCALLRATIO, USERMISSEDCALLRATIO AS USERMISSEDCALLRATIO,DENSE_RANK() OVER (ORDER BY DEPARTMENTNAME) AS DENSERANK FROM (SELECT *, SUM(TOTALLEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALLEGS, SUM(USERID) AS  UNIQUEPERSONNELCOUNT,CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALDEPARTMENTCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) END TOTALDEPARTMENTCALLCOUNT, SUM(TOTALDURATION) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALDURATIONS, SUM(TOTALCOST) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALCOSTS, SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALANSWER10CALLSUM, SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDDURATIONS, SUM(TOTALUNANSWERED) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDCALLS, SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALANSWEREDCOUNTS, SUM(TOTALSHORTANSWEREDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALSHORTANSWEREDCOUNTS, SUM(TOTALFAULTCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALFAULTCOUNTS, SUM(TOTALBUSYCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALBUSYCOUNTS, SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, DISTINCTCALLDIRCOUNT) TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN CAST(TOTALANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALSHORTANSWEREDCOUNT) > 0 THEN CAST(TOTALSHORTANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SHORTANSWEREDCALLRATIO," +
            "CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 THEN CAST(TOTALFAULTCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  FAULTRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 THEN CAST(TOTALBUSYCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS BUSYRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 THEN CAST(TOTALUSERMISSEDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  USERMISSEDCALLRATIO,CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 THEN CAST(TOTALUNANSWERED/CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS MISSEDCALLRATIO FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO, MAX(ROWNO) OVER (PARTITION BY DEPARTMENTNAME) AS DISTINCTCALLDIRCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTNAME ORDER BY DEPARTMENTNAME) AS ROWNO FROM (SELECT DEPARTMENTNAME, DEPARTMENTID, CALLDIRTYPE, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALDEPARTMENTCOUNT END TOTALDEPARTMENTCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT,TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, COUNT(DISTINCT USERID) AS USERID FROM (SELECT DISTINCT *, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(DEPARTMENT1ST) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) END AS TOTALDEPARTMENTCOUNT, SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALLEGCOUNT, SUM(DURATION) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALDURATION, SUM(ANSWER10CALL) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS ANSWER10CALLSUM, SUM(UNANSWEREDDURATION) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION, SUM(COST) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALCOST, SUM(ANSWEREDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALANSWEREDCOUNT, SUM(ISFAULT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALFAULTCOUNT, SUM(BCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALBUSYCOUNT, SUM(USERMISSEDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALUSERMISSEDCOUNT, SUM(UNANSWERED) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALUNANSWERED, SUM(SHORTANSWEREDCOUNT) OVER (PARTITION BY DEPARTMENTNAME, CALLDIRTYPE) AS TOTALSHORTANSWEREDCOUNT FROM ( ");

    /**
     * Outermost layer, adding grand totals over the rows below. The DENSERANK filter is this same
     * SELECT's WHERE, and SQL evaluates window functions after WHERE. So the grand totals cover
     * only the departments on the requested page. The unique-person grand totals are partitioned
     * by CALLDIRTYPE instead of over all rows.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT *,  SUM(TOTALLEGCOUNT) OVER () as GRANDTOTALLEGCOUNT,  SUM(TOTALDEPARTMENTCOUNT) OVER () as GRANDTOTALDEPARTMENTCOUNT,  SUM(TOTALDURATION) OVER () as GRANDTOTALDURATION,  SUM(ANSWER10CALLSUM) OVER () as GRANDANSWER10CALLSUM,  SUM(TOTALAVGUNANSWEREDDURATION) OVER () as GRANDTOTALUNANSWEREDDURATION,  SUM(TOTALCOST) OVER () as GRANDTOTALCOST,  SUM(TOTALAVGCOST) OVER () as GRANDTOTALAVGCOST,  SUM(TOTALANSWEREDCOUNT) OVER () as GRANDTOTALANSWEREDCOUNT,  SUM(TOTALFAULTCOUNT) OVER () as GRANDTOTALFAULTCOUNT,  SUM(TOTALBUSYCOUNT) OVER () as GRANDTOTALBUSYCOUNT,  SUM(TOTALUSERMISSEDCOUNT) OVER () as GRANDTOTALUSERMISSEDCOUNT,  SUM(TOTALUNANSWERED) OVER () as GRANDTOTALUNANSWERED,  SUM(TOTALAVGDURATION) OVER () AS GRANDTOTALAVGDURATION,  SUM(TOTALAVGDURATION) OVER (PARTITION BY DEPARTMENTNAMES) AS TOTALAVGDURATIONS,  SUM(TOTALSHORTANSWEREDCOUNT) OVER () as GRANDTOTALSHORTANSWEREDCOUNT, SUM(UNIQUEPERSONCOUNTBYORGANIZATION) OVER (PARTITION BY  CALLDIRTYPE) as GRANDTOTALUNIQUEPERSONCOUNT,  SUM(AVGDURATIONPERSONNELMAIN) OVER (PARTITION BY  CALLDIRTYPE)  as GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");

    /**
     * Closes the union as A and the DISTINCT window layer as B. The window sums run before
     * DISTINCT, so collapsing identical rows leaves the totals unchanged. The text from
     * CallListUtil.callDetailsOrgValueFilterWhereClause is appended right after this.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A) B ");

    /**
     * Groups layer C into one row per department and label, carrying COUNT(DISTINCT USERID) as
     * USERID. It then closes C and the ROW_NUMBER layer D, and groups and closes the CALLDIRROWNO
     * layer E.
     */
    private final StringBuilder closeGroupByDetails = new StringBuilder("GROUP BY DEPARTMENTNAME, DEPARTMENTID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALDEPARTMENTCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT) C) D GROUP BY DEPARTMENTNAME, DEPARTMENTID,USERID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALDEPARTMENTCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT) E ");

    /**
     * Grouping for the ratio layer, closed as F. It then joins the CTE on DEPARTMENTID so the
     * outer select can read UNIQUEPERSONCOUNTBYORGANIZATION, which is 0 when a department had no
     * answered user.
     */
    private final StringBuilder getCloseGroupByDetails2 =  new StringBuilder(" GROUP BY DEPARTMENTNAME,DEPARTMENTID,CALLDIRTYPE,TOTALLEGCOUNT,TOTALDEPARTMENTCOUNT,TOTALDURATION,ANSWER10CALLSUM,TOTALUNANSWEREDDURATION,  TOTALCOST,TOTALANSWEREDCOUNT,TOTALFAULTCOUNT,TOTALBUSYCOUNT,TOTALUSERMISSEDCOUNT,TOTALUNANSWERED,TOTALSHORTANSWEREDCOUNT,USERID,  ROWNO,CALLDIRROWNO,DISTINCTCALLDIRCOUNT) F  LEFT JOIN uniquePersonnalCountByDepartment UC on UC.DEPARTMENTID = F.DEPARTMENTID");

    /**
     * Outer GROUP BY. It repeats the CASE from the select list so rows numbered 99 or more merge
     * into one '-1' row per department. UNIQUEPERSONCOUNTBYORGANIZATION is listed because the
     * outer select uses it unaggregated.
     */
    private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(" GROUP BY DEPARTMENTNAME, F.DEPARTMENTID, CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END, DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALDEPARTMENTCALLCOUNT, TOTALDURATIONS, TOTALANSWER10CALLSUM, TOTALUNANSWEREDDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALUSERMISSEDCOUNTS, ANSWEREDCALLRATIO, FAULTRATIO, BUSYRATIO, USERMISSEDCALLRATIO, TOTALSHORTANSWEREDCOUNTS, SHORTANSWEREDCALLRATIO,UNIQUEPERSONCOUNTBYORGANIZATION ");

    /**
     * Closes the outer aggregation as G and joins the CTE again. The trailing WHERE is completed
     * by the DENSERANK range appended in reportBuilder.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) G LEFT JOIN uniquePersonnalCountByDepartment UC on UC.DEPARTMENTID = G.DEPARTMENTID WHERE ");

    /**
     * Must be followed by the text from setOrderAndSort, which always supplies at least a default
     * column.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    /**
     * Returns one entity per department and label for the requested page, with per-row metrics,
     * department totals, grand totals and DENSERANK. The SQL comes from reportBuilder, and the
     * column names read here must match the aliases in select and selectAll.
     */
    @Override
    public List<CallDirectionNuxtEntity> getDepartmentCallList(CallListReportNuxtRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);

        // Runs the SQL as plain text with no arguments, since reportBuilder has already replaced
        // :hidecallcount and :busyCode.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            String departmentName = resultSet.getString("DEPARTMENTNAMES");
            // Checked through getObject because JDBC getLong returns 0 for SQL NULL. Rows whose
            // legs matched no department row keep a null id instead of 0.
            Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");
            // The same name and id feed both the display text and
            // ReportUtility.buildActionableDataValue, under the "organization" and "department"
            // keys.
            return CallDirectionNuxtEntity.builder()
                    .organization(ActionableData.builder()
                            .text(departmentName)
                            .values(ReportUtility.buildActionableDataValue("organization",
                                    "department", departmentName, value))
                            .build())
                    .organizationId(value)
                    .grandCallCount(resultSet.getLong("GRANDTOTALDEPARTMENTCOUNT"))
                    .grandLegCount(resultSet.getLong("GRANDTOTALLEGCOUNT"))
                    .grandAnsweredCall(resultSet.getLong("GRANDTOTALANSWEREDCOUNT"))
                    .grandAnswer10Call(resultSet.getLong("GRANDANSWER10CALLSUM"))
                    .grandUnanswered(resultSet.getLong("GRANDTOTALUNANSWERED"))
                    .grandDuration(resultSet.getLong("GRANDTOTALDURATION"))
                    .grandAvgDuration(resultSet.getLong("GRANDTOTALAVGDURATION"))
                    .grandUserUnanswered(resultSet.getLong("GRANDTOTALUSERMISSEDCOUNT"))
                    .grandAvgUnansweredDuration(resultSet.getLong("GRANDTOTALUNANSWEREDDURATION"))
                    .grandBusyCount(resultSet.getLong("GRANDTOTALBUSYCOUNT"))
                    .grandFaultCount(resultSet.getLong("GRANDTOTALFAULTCOUNT"))
                    .grandShortAnsweredCount(resultSet.getLong("GRANDTOTALSHORTANSWEREDCOUNT"))
                    .grandCost(resultSet.getLong("GRANDTOTALCOST"))
                    .grandAvgCost(resultSet.getString("GRANDTOTALAVGCOST"))
                    .callDirection(resultSet.getString("CALLDIRTYPE"))
                    .legCount(resultSet.getLong("TOTALLEGCOUNT"))
                    .callCount(resultSet.getLong("TOTALDEPARTMENTCOUNT"))
                    .duration(resultSet.getString("TOTALDURATION"))
                    .cost(resultSet.getDouble("TOTALCOST"))
                    .unansweredCall(resultSet.getLong("TOTALUNANSWERED"))
                    .answeredCall(resultSet.getLong("TOTALANSWEREDCOUNT"))
                    .shortDurationCount(resultSet.getLong("TOTALSHORTANSWEREDCOUNT"))
                    .faultCount(resultSet.getLong("TOTALFAULTCOUNT"))
                    .busyCount(resultSet.getLong("TOTALBUSYCOUNT"))
                    .userUnansweredCall(resultSet.getLong("TOTALUSERMISSEDCOUNT"))
                    .distinctEntityCount(resultSet.getInt("DISTINCTCALLDIRCOUNT"))
                    .totalLegCount(resultSet.getLong("TOTALLEGS"))
                    .totalCallCount(resultSet.getLong("TOTALDEPARTMENTCALLCOUNT"))
                    .totalDuration(resultSet.getLong("TOTALDURATIONS"))
                    .totalCost(resultSet.getDouble("TOTALCOSTS"))
                    .totalUnansweredCall(resultSet.getLong("TOTALUNANSWEREDCALLS"))
                    .totalAnsweredCall(resultSet.getLong("TOTALANSWEREDCOUNTS"))
                    .totalShortDurationCount(resultSet.getLong("TOTALSHORTANSWEREDCOUNTS"))
                    .totalFaultCount(resultSet.getLong("TOTALFAULTCOUNTS"))
                    .totalBusyCount(resultSet.getLong("TOTALBUSYCOUNTS"))
                    .totalUserUnansweredCall(resultSet.getLong("TOTALUSERMISSEDCOUNTS"))
                    .averageDuration(resultSet.getDouble("TOTALAVGDURATION"))
                    .totalAvgDuration(resultSet.getLong("TOTALAVGDURATIONS"))
                    .averageCost(resultSet.getDouble("TOTALAVGCOST"))
                    .totalAvgCost(resultSet.getDouble("TOTALAVGCOSTS"))
                    .missedCallRatio(resultSet.getFloat("MISSEDCALLRATIO"))
                    .answeredRatio(resultSet.getFloat("ANSWEREDCALLRATIO"))
                    .shortDurationRatio(resultSet.getFloat("SHORTANSWEREDCALLRATIO"))
                    .faultRatio(resultSet.getFloat("FAULTRATIO"))
                    .busyRatio(resultSet.getFloat("BUSYRATIO"))
                    .userMissedCallRatio(resultSet.getFloat("USERMISSEDCALLRATIO"))
                    .sumMissedCallRatio(resultSet.getFloat("SUMMISSEDCALLRATIO"))
                    .sumAnsweredRatio(resultSet.getFloat("SUMANSWEREDCALLRATIO"))
                    .sumShortDurationRatio(resultSet.getFloat("SUMSHORTANSWEREDCALLRATIO"))
                    .sumFaultRatio(resultSet.getFloat("SUMFAULTRATIO"))
                    .sumBusyRatio(resultSet.getFloat("SUMBUSYRATIO"))
                    .sumUserMissedCallRatio(resultSet.getFloat("SUMUSERMISSEDCALLRATIO"))
                    .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                    .sumAnswer10CallSum(resultSet.getDouble("TOTALANSWER10CALLSUM"))
                    .avgUnansweredDuration(resultSet.getDouble("TOTALAVGUNANSWEREDDURATION"))
                    .totalAvgUnansweredDuration(resultSet.getFloat("TOTALAVGUNANSWEREDDURATIONS"))
                    .avgDurationPerPersonnel(resultSet.getDouble("AVGDURATIONPERSONNEL"))
                    .avgDurationPerPersonnelMain(resultSet.getDouble("AVGDURATIONPERSONNELMAIN"))
                    .grandTotalAvgDurationPerPersonnel((resultSet.getDouble("GRANDTOTALAVGDURATIONPERSONNEL")))
                    .uniquePersonnelCount(resultSet.getLong("UNIQUEPERSONNELCOUNT"))
                    .uniquePersonnelCountByOrganization(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .grandTotalUniquePersonnelCount((resultSet.getLong("GRANDTOTALUNIQUEPERSONCOUNT")))
                    .denseRank(resultSet.getLong("DENSERANK"))
                    .build();
        });

    }

    /**
     * Returns the 'External' and 'Internal' aggregate rows for the pie chart, from the SQL built
     * by incomingOutgoingQueryBuilder. Column labels read here are the lowercase aliases of the
     * Int fragments and combineSelect.
     */
    @Override
    public List<CallDirectionNuxtEntity> getInternalPieChart(CallListReportNuxtRequest request) {
        // When internal calls are excluded, or the direction is not one of the three codes, the
        // builder produces empty text, and that is what gets sent to query.
        StringBuilder query = incomingOutgoingQueryBuilder(request);
        return
                jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                        CallDirectionNuxtEntity.builder()
                                .callDirection(resultSet.getString("CALLDIRTYPE"))
                                .legCount(resultSet.getLong("COUNT"))
                                .callCount(resultSet.getLong("callCount"))
                                .duration(resultSet.getString("duration"))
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
     * Assembles the full grid SQL for one request: the CTE, the grand-total and aggregation
     * layers, the union branches for the chosen direction, the closing groupings, paging and
     * ordering. It then substitutes the two placeholders and logs the result at debug level.
     */
    private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
        // The clause object supplies the text appended after each table, the optional WITH prefix
        // and the hide-call-count flag used below.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        // A leading '-' marks descending order. It is removed here so setOrderAndSort can match
        // the bare key, which reads the original sort again to pick DESC. For example, "-cost"
        // becomes "cost".
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Page width used for the DENSERANK range below, as returned by
        // ReportHelper.delegateSizeOfReports from per-page and top values.
        long count = ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int showDetails = request.getShowDetails();
        // Substituted for :hidecallcount. With 1, every "CASE WHEN 1 = :hidecallcount" becomes "1
        // = 1", zeroing the department call counts at every layer.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // An unmatched direction falls to default and leaves the query empty.
        switch (request.getDirection()) {

            // ALL: the CTE and the grid union both cover incoming and outgoing legs, plus both
            // internal legs when shown.
            case ALL:
                // The DECLARE must come before the WITH clause that follows it.
                query.append(departmentCountLimit);
                // A non-empty WITH prefix takes the comma variant of the CTE; otherwise the CTE
                // opens its own WITH.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Incoming is the CTE's first branch, so its columns name the union. Outgoing is
                // added with an explicit SELECT.
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                        .append(union).append(uniquePersonnelSelect).append(uniquePersonnalOutgoing).append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);
                // Adds the starter and end internal branches, crediting answered users on both
                // sides of an internal call.
                if (isShowInternalCalls) {
                    query.append(union).append(uniquePersonnelInternalStartSelect).append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter()).append(uniquePersonnelInternalStartGroupBy).append(union)
                            .append(uniquePersonnelInternalEndSelect).append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append(uniquePersonnelInternalEndGroupBy);
                }
                // Closes the CTE, then opens the grand-total layer, the nested aggregation layers
                // and the first grid branch, in that order.
                query.append(uniquePersonnalCountFinal).append(selectAll)
                        .append(select).append(beginInnerSelect);
                // Label choice: 2 selects per-type labels; 1 selects the external label only when
                // internal rows are also present; otherwise the plain direction label.
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                // Outgoing leg rows with their clause text, then the union separator and the
                // opener for the incoming branch.
                query.append(outgoingSelect).append(clauses.getOutgoing()).append(union).append(beginInnerSelect);
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                // With internal calls off, the incoming branch is the last in the union.
                query.append(incomingSelect).append(clauses.getIncoming());
                // Internal branches go inside the same union, so they share the aggregation layers
                // and the row numbering with external legs.
                if (isShowInternalCalls) {
                    query.append(union).append(beginInnerSelect);
                    // With details off, starter legs take the plain outgoing label and are summed
                    // with external outgoing rows.
                    if (showDetails == 2) {
                        query.append(internalStartDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalStartDetailRowShowDetail1);
                    } else {
                        query.append(outgoingNoDetailShow);
                    }
                    // Starter leg rows, then the opener for the end-side branch.
                    query.append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(union).append(beginInnerSelect);
                    // With details off, end legs take the plain incoming label.
                    if (showDetails == 2) {
                        query.append(internalEndDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalEndDetailRowShowDetail1);
                    } else {
                        query.append(incomingNoDetailShow);
                    }
                    query.append(innerSelectForEndInternal).append(clauses.getInternalEnd());
                }

                // The closing order is fixed by the parentheses the opening fragments left open.
                // The page covers ranks resolveOffset+1 to resolveOffset+count, so with an offset
                // of 20 and a count of 10 it covers departments 21 to 30 with all their rows.
                query.append(closeSelect)
                        .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                        .append(closeGroupByDetails).append(getCloseGroupByDetails2).append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll).append(" DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1)
                        .append(" AND ").append(ReportHelper.resolveOffset(request) + count)
                        .append(orderBy).append(setOrderAndSort(request, tempSort));
                // The three direction cases differ only in which tables feed the CTE and the
                // union.
                break;
            // OUTGOING: outgoing legs, plus internal starter legs when internal calls are shown.
            case OUTGOING:
                query.append(departmentCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Outgoing is the CTE's first branch here, so it is appended directly after the
                // trailing FROM of the CTE opener.
                query.append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    // Only the starter side of internal calls is counted for unique users in this
                    // direction.
                    query.append(union).append(uniquePersonnelInternalStartSelect).append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append(uniquePersonnelInternalStartGroupBy);
                }
                query.append(uniquePersonnalCountFinal).append(selectAll)
                        .append(select).append(beginInnerSelect);
                // Same label rules as the outgoing branch of the ALL case.
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                query.append(outgoingSelect).append(clauses.getOutgoing());
                // Only the starter side of internal calls joins the union here, credited to the
                // starter's department.
                if (isShowInternalCalls) {
                    query.append(union).append(beginInnerSelect);
                    if (showDetails == 2) {
                        query.append(internalStartDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalStartDetailRowShowDetail1);
                    } else {
                        query.append(outgoingNoDetailShow);
                    }
                    query.append(innerSelectForStarterInternal).append(clauses.getInternalStarter());
                }
                // Identical closing sequence; the open parentheses match the ALL case.
                query.append(closeSelect)
                        .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                        .append(closeGroupByDetails).append(getCloseGroupByDetails2).append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll).append(" DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1)
                        .append(" AND ").append(ReportHelper.resolveOffset(request) + count)
                        .append(orderBy).append(setOrderAndSort(request, tempSort));
                break;
            // INCOMING: incoming legs, plus internal end legs when internal calls are shown.
            case INCOMING:
                query.append(departmentCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Incoming is the CTE's first branch, as in the ALL case.
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    // Only the end side of internal calls is counted for unique users in this
                    // direction.
                    query.append(union).append(uniquePersonnelInternalEndSelect).append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd()).append(uniquePersonnelInternalEndGroupBy);
                }
                query.append(uniquePersonnalCountFinal).append(selectAll)
                        .append(select).append(beginInnerSelect);
                // Incoming labels follow the same showDetails rules as the outgoing ones.
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                query.append(incomingSelect).append(clauses.getIncoming());
                // Only the end side of internal calls joins the union here.
                if (isShowInternalCalls) {
                    query.append(union).append(beginInnerSelect);
                    if (showDetails == 2) {
                        query.append(internalEndDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalEndDetailRowShowDetail1);
                    } else {
                        query.append(incomingNoDetailShow);
                    }
                    query.append(innerSelectForEndInternal).append(clauses.getInternalEnd());
                }

                // Identical closing sequence to the other two directions.
                query.append(closeSelect)
                        .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                        .append(closeGroupByDetails).append(getCloseGroupByDetails2).append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll).append(" DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1)
                        .append(" AND ").append(ReportHelper.resolveOffset(request) + count)
                        .append(orderBy).append(setOrderAndSort(request, tempSort));
                break;
            default:
                // Unknown direction codes produce empty SQL, and the replacements below then have
                // nothing to change.
                query = new StringBuilder();

        }

        // Plain text replacement of every occurrence of each placeholder: :hidecallcount becomes 0
        // or 1, and :busyCode becomes the normalized list from busyCodeList.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", busyCodeList(request.getBusyArrayStr())));

        // Logs the final SQL after substitution, so the logged text is exactly what is executed.
        getLogger().debug("QUERY:: " + query);
        return query;
    }


    /**
     * Builds the pie SQL only when internal calls are included. OUTGOING and INCOMING each give
     * two ungrouped branches; ALL wraps four branches in combineSelect and groups by label. Every
     * other combination returns empty text.
     */
    private StringBuilder incomingOutgoingQueryBuilder(CallListReportNuxtRequest request) {

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Both the request flag and ReportHelper.includeInternalForEntry must be true; otherwise
        // none of the three branches below runs.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        // Each branch is an aggregate with no GROUP BY, so the union gives exactly one 'External'
        // and one 'Internal' row.
        if (request.getDirection() == OUTGOING && includeInternal) {
            query.append(outgoingSelectInt)
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(internalStarterSelectInt).append(clauses.getInternalStarter());
        } else if (request.getDirection() == INCOMING && includeInternal) {
            // Pairs incoming legs with the end side of internal calls.
            query.append(incomingSelectInt)
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(internalEndSelectInt)
                    .append(clauses.getInternalEnd());
        } else if (request.getDirection() == ALL && includeInternal) {
            // Includes both internal sides under the single 'Internal' label, so an internal call
            // matched by both clause strings adds to that row twice.
            query.append(combineSelect)
                    .append(incomingSelectInt)
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(outgoingSelectInt)
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(internalEndSelectInt)
                    .append(clauses.getInternalEnd())
                    .append(union)
                    .append(internalStarterSelectInt)
                    .append(clauses.getInternalStarter())
                    .append(groupBy);
        }

        // Only :busyCode occurs in the pie fragments, so :hidecallcount needs no replacement here.
        query = new StringBuilder(query.toString().replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        getLogger().debug("QUERY:: " + query.toString());

        return query;

    }

    /**
     * Normalizes a comma-separated list of busy cause codes into SQL IN-list text. Returns null
     * for null input, "-1" when no code is present, and otherwise the codes re-rendered as plain
     * longs joined by commas.
     */
    private static String busyCodeList(String busyArrayStr) {
        if (busyArrayStr == null) {
            return busyArrayStr;
        }
        StringJoiner codes = new StringJoiner(",");
        // Splitting on commas and trimming means " 17, 21,,34 " becomes "17,21,34", with empty
        // pieces skipped.
        for (String code : busyArrayStr.split(",")) {
            String trimmed = code.trim();
            if (!trimmed.isEmpty()) {
                // Parsing and re-printing keeps only numeric text: "007" becomes "7" and "+5"
                // becomes "5". Any piece that is not a long throws NumberFormatException and stops
                // the query build.
                codes.add(Long.toString(Long.parseLong(trimmed)));
            }
        }
        // With nothing parsed, "-1" keeps "IN (-1)" valid SQL instead of an empty "IN ()".
        if (codes.length() == 0) {
            return "-1";
        }
        return codes.toString();
    }


    /**
     * Maps the bare sort key to ORDER BY columns. Most keys give the department-level total first
     * and the per-row value second, both in the direction set by a leading '-' on the original
     * sort. Unknown or null keys order by department name ascending.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {

        StringBuilder orderKey = new StringBuilder();
        // a missing sort key falls through to the default order
        switch (tempSort == null ? "" : tempSort) {
            // request.getSort() is only read inside named cases, which are reached only when the
            // sort was non-null, so these startsWith calls see a real string.
            case "organization":
                 orderKey.append("DEPARTMENTNAMES ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");  break;

            // For "-callCount" this yields "TOTALDEPARTMENTCALLCOUNT DESC, TOTALDEPARTMENTCOUNT
            // DESC ", so departments are ranked by their total and rows within a department by
            // their own count.
            case "callCount":
                orderKey.append("TOTALDEPARTMENTCALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALDEPARTMENTCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "legCount":
                orderKey.append("TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALLEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "answeredCallCount":
                orderKey.append("TOTALANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            // Ratio keys order first by the department's total count, then by the row's ratio.
            case "answeredCallRatioStr":
                orderKey.append("TOTALANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("ANSWEREDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            // Orders by the department sum and the row average of answer-to-start seconds, the
            // values that the outer select exposes as TOTALANSWER10CALLSUM and ANSWER10CALLSUM.
            case "avgResponseTime":
                orderKey.append("TOTALANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("ANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "missedCallCount":
                orderKey.append("TOTALUNANSWEREDCALLS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALUNANSWERED ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "missedCallRatioStr":
                orderKey.append("TOTALUNANSWEREDCALLS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("MISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "unansweredCallCount":
                orderKey.append("TOTALUSERMISSEDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALUSERMISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "unansweredCallRatioStr":
                orderKey.append("TOTALUSERMISSEDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("USERMISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            // This text is the last part of the query, so the missing trailing space after ASC or
            // DESC does not run into anything.
            case "avgUnansweredTime":
                orderKey.append("TOTALAVGUNANSWEREDDURATIONS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append( "TOTALAVGUNANSWEREDDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC"); break;

            case "shortDurationCallCount":
                orderKey.append("TOTALSHORTANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALSHORTANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "shortDurationCallRatioStr":
                orderKey.append("TOTALSHORTANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("SHORTANSWEREDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "busyCount":
                orderKey.append("TOTALBUSYCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALBUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "busyRatioStr":
                orderKey.append("TOTALBUSYCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("BUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "faultCount":
                orderKey.append("TOTALFAULTCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALFAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "faultRatioStr":
                orderKey.append("TOTALFAULTCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("FAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "duration":
                orderKey.append("TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALDURATION ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "avgDuration":
                orderKey.append("TOTALAVGDURATIONS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALAVGDURATION ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            // Orders first by the summed distinct answered users of the row, then by the
            // department count taken from the CTE.
            case "uniquePersonnelCount":
                orderKey.append("UNIQUEPERSONNELCOUNT ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            // Orders by the per-row duration per answered user, then by the department-wide value
            // computed from the CTE count.
            case "avgDurationPerPerson":
                orderKey.append("AVGDURATIONPERSONNEL ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("AVGDURATIONPERSONNELMAIN ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "cost":
                orderKey.append("TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALCOST ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            case "avgCost":
                orderKey.append("TOTALAVGCOSTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALAVGCOST ").append(request.getSort().startsWith("-") ? "DESC " : "ASC "); break;

            // Also reached when tempSort is null, through the empty-string switch value.
            default:
                orderKey.append(" DEPARTMENTNAMES ").append(" asc ");
                break;
        }

        return orderKey;
    }

    /**
     * Spring passes the JdbcTemplate through this sole constructor; both public query methods rely
     * on it being non-null.
     */
    public CallDirectionDepartmentNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


}
