/*
 * Builds and runs SQL Server report queries that summarise call legs per company and per call
 * direction, plus a small per-direction summary for a pie chart. Query text is assembled by
 * appending the fixed StringBuilder fragments held in the fields, together with filter text from
 * CallListFilterSelectorNuxt, in an order that opens and then closes nested derived tables A to G.
 * The fragments are only read, never changed, so one instance serves every call.
 * getCompanyCallList runs reportBuilder's query and maps each row to CallDirectionNuxtEntity,
 * while getInternalPieChart does the same with incomingOutgoingQueryBuilder. Both bind the busy
 * cause codes as the named list parameter busyCode through a NamedParameterJdbcTemplate wrapped
 * around the injected JdbcTemplate.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionCompanyNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. reportBuilder and incomingOutgoingQueryBuilder compose the SQL,
 * setOrderAndSort supplies the ORDER BY text, and busyCodeParameters binds busyCode, which is the
 * only placeholder left when a query runs.
 */
@Repository
public class CallDirectionCompanyNuxtRepository implements ICallDirectionCompanyNuxtRepository, LoggerSupport {
    /**
     * Direction codes compared with request.getDirection(). Any other value makes reportBuilder
     * produce an empty query and makes incomingOutgoingQueryBuilder append nothing.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Set by the constructor. Each query call wraps it in a new NamedParameterJdbcTemplate so the
     * :busyCode list can be expanded.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Every fragment field is appended into a local builder and never modified; appending a
     * StringBuilder copies its characters, so the same text is reused by every call on the shared
     * bean.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder companyCountLimit = new StringBuilder("DECLARE @limit int = 99; ");

    /**
     * Opens each inner UNION ALL branch. The label fragment appended next supplies CALLDIRTYPE,
     * and the select fragment after it supplies the remaining per-leg columns and the FROM clause.
     */
    private final StringBuilder beginInnerSelect = new StringBuilder(" SELECT co.COMPANYNAME AS COMPANYNAME, ");
    /**
     * Plain labels, used when showDetails is neither 1 nor 2, and for external legs when
     * showDetails is 1 without internal calls. Internal branches then get the same 'Outgoing' or
     * 'Incoming' text, so their legs share the COMPANYNAME, CALLDIRTYPE partition with external
     * legs and are summed together.
     */
    private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");
    private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");
    /**
     * showDetails 1 labels. For external legs they are chosen only when internal calls are shown,
     * so external and internal legs of one direction land in separate rows.
     */
    private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");
    private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");
    /**
     * showDetails 2 labels for external legs read the table's own CALLDIRTYPE column and append
     * the direction, so a stored value v becomes 'v Outgoing'. One row is produced per distinct
     * stored value.
     */
    private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");
    /**
     * showDetails 2 labels for internal legs are fixed strings, which keep starter-side and
     * end-side legs in two separate groups.
     */
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");
    /**
     * Closes combineSelect's derived table comp and sums the branches by their 'External' or
     * 'Internal' label.
     */
    private final StringBuilder groupBy = new StringBuilder(" )comp GROUP BY CALLDIRTYPE ");
    /**
     * Opens the uniquePersonnalCountByCompany CTE. The inner select turns USERID into NULL unless
     * ANSWERCODE is 10, and COUNT(DISTINCT USERID) ignores NULLs, so per COMPANYID it counts only
     * users with at least one leg whose ANSWERCODE is 10. This variant opens the WITH itself and
     * is used when the clauses bring no leading text.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByCompany AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,COMPANYID FROM ");
    /**
     * The same CTE but starting with a comma. It is used when clauses.getWithData() is not empty,
     * so the count follows the text that getter supplies.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByCompany AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, COMPANYID FROM ");
    /**
     * Table and alias for a CTE branch. Each is followed directly by the filter text that
     * CallReportWhereClauses returns for that table.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    /**
     * Internal-call CTE branches read the starter or end user and company. In a UNION ALL the
     * first branch names the columns, so these values are counted as USERID and COMPANYID.
     */
    private final StringBuilder uniquePersonnelInternalStartSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERCOMPANYID FROM ");
    private final StringBuilder uniquePersonnelInternalEndSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDCOMPANYID FROM ");
    private final StringBuilder uniquePersonnelSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, COMPANYID FROM ");
    /**
     * Reduces each CTE branch to one row per user, company and ANSWERCODE before the distinct
     * count runs in the enclosing select.
     */
    private final StringBuilder uniquePersonnelInternalEndGroupBy = new StringBuilder("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
    private final StringBuilder uniquePersonnelInternalStartGroupBy = new StringBuilder("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ");
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY COMPANYID,USERID,ANSWERCODE ");
    /**
     * Closes derived table B and the CTE. The CTE yields one row per COMPANYID carrying
     * UNIQUEPERSONCOUNTBYORGANIZATION, which is later joined to levels F and G.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by COMPANYID) ");
    /**
     * Pie-chart branch over outgoing legs. It aggregates without GROUP BY, so it returns exactly
     * one row labelled 'External' even when the filter matches nothing; counts are then 0 and the
     * SUM columns are NULL, which getLong and getDouble read as 0.
     */
    private final StringBuilder outgoingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration FROM Outgoingcalls oc ");
    /**
     * answeredinduration adds, for each leg with ANSWERCODE 10, the seconds between STARTDATETIME
     * and ENDDATETIME minus DURATION; a leg whose times are 120 seconds apart with DURATION 90
     * adds 30. missedcount takes ANSWERCODE 20 to 29 legs where ISFAULT is not 1 and the cause
     * code is not a busy code or is NULL.
     */
    private final StringBuilder incomingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration FROM Incomingcalls ic ");
    /**
     * Internal pie branches set callCount to 0 with SUM(CAST(0 AS int)), so the pie's call count
     * comes only from external legs with COMPANY1ST 1.
     */
    private final StringBuilder internalStarterSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration FROM Internalcalls ints ");
    private final StringBuilder internalEndSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration FROM Internalcalls inte ");
    /**
     * Used only for the ALL direction. It sums the four one-row branches by label, which gives one
     * 'External' row and one 'Internal' row.
     */
    private final StringBuilder combineSelect = new StringBuilder("SELECT CALLDIRTYPE, SUM(comp.count)           AS COUNT, SUM(comp.callCount)       AS callCount, SUM(comp.duration)        AS duration, SUM(comp.cost)            AS cost, SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault, SUM(bcount)               AS bcount,SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration FROM ( ");
    /**
     * Per-leg columns for the report's innermost union. LEGCOUNT is 1 per leg and each CASE yields
     * a 0/1 flag or a per-leg seconds value that the window sums in select add up per COMPANYNAME
     * and CALLDIRTYPE. The LEFT JOIN keeps legs that have no matching company row, giving them a
     * NULL COMPANYID. UNANSWEREDDURATION needs STARTDATETIME before ENDDATETIME.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, CASE WHEN (COMPANY1ST IS NULL) THEN 0 ELSE COMPANY1ST END AS COMPANY1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, co.COMPANYID AS COMPANYID FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID ");
    /**
     * Same columns over Incomingcalls. The union takes column names from its first branch, so
     * every branch must list its columns in this exact order.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, CASE WHEN (COMPANY1ST IS NULL) THEN 0 ELSE COMPANY1ST END AS COMPANY1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, co.COMPANYID AS COMPANYID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID ");
    /**
     * Starter-side internal legs join company on STARTERCOMPANYID and fix COMPANY1ST to 0, so
     * internal legs never add to TOTALCOMPANYCOUNT. STARTERUSERID sits in the USERID position and
     * is read as USERID by the outer levels.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  STARTERUSERID  END   AS    STARTERUSERID, CAST(0 AS INT) AS COMPANY1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, co.COMPANYID AS COMPANYID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID ");
    /**
     * End-side internal legs join company on ENDCOMPANYID, so they are reported under the end
     * side's company.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN  ENDUSERID  END   AS    ENDUSERID, CAST(0 AS INT) AS COMPANY1ST, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, co.COMPANYID AS COMPANYID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID ");
    /**
     * Opens the nested report levels, read from the inside out. B is a SELECT DISTINCT over union
     * A with window sums per COMPANYNAME and CALLDIRTYPE. C collapses to one row per company,
     * direction and totals, with COUNT(DISTINCT USERID) as USERID. D numbers those rows per
     * company as ROWNO. E adds CALLDIRROWNO and DISTINCTCALLDIRCOUNT, the largest ROWNO of the
     * company. F adds company-wide window totals and per-row ratios. The outer level groups F and
     * ranks companies by name as DENSERANK.
     */
    private final StringBuilder select = new StringBuilder(" SELECT COMPANYNAME AS COMPANYNAMES, F.COMPANYID AS COMPANYID, CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END CALLDIRTYPE, SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALCOMPANYCOUNT) END TOTALCOMPANYCOUNT, CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATION, SUM(TOTALDURATION) TOTALDURATION, CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(TOTALANSWEREDCOUNT) AS float) END AS ANSWER10CALLSUM, CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / CAST(SUM(TOTALUNANSWERED) AS float) END AS TOTALAVGUNANSWEREDDURATION, CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOST, SUM(TOTALCOST) TOTALCOST, SUM(TOTALANSWEREDCOUNT) TOTALANSWEREDCOUNT, SUM(TOTALSHORTANSWEREDCOUNT) TOTALSHORTANSWEREDCOUNT,SUM(TOTALUSERMISSEDCOUNT) TOTALUSERMISSEDCOUNT, SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT,SUM(TOTALUNANSWERED) TOTALUNANSWERED, SUM(ISNULL(UNIQUEPERSONNELCOUNT, 0))  AS UNIQUEPERSONNELCOUNT,  CASE WHEN SUM(UNIQUEPERSONNELCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(TOTALDURATION) AS float) / CAST(SUM(UNIQUEPERSONNELCOUNT) AS float) AS DECIMAL(19, 4)) END  AS AVGDURATIONPERSONNEL, CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 THEN 0 ELSE CAST(CAST(TOTALDURATIONS AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END  AS AVGDURATIONPERSONNELMAIN,DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float)  END AS TOTALANSWER10CALLSUM, CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) / CAST(TOTALUNANSWEREDCALLS AS float) END AS TOTALAVGUNANSWEREDDURATIONS,CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOSTS, TOTALCOSTS, TOTALUNANSWEREDCALLS, CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALUNANSWEREDCALLS/CAST(TOTALLEGS AS DECIMAL(19,4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMMISSEDCALLRATIO,MISSEDCALLRATIO AS MISSEDCALLRATIO,TOTALANSWEREDCOUNTS, TOTALSHORTANSWEREDCOUNTS, SHORTANSWEREDCALLRATIO, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGS - TOTALSHORTANSWEREDCOUNTS) > 0 THEN CAST(TOTALSHORTANSWEREDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMSHORTANSWEREDCALLRATIO, CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 THEN CAST(TOTALANSWEREDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMANSWEREDCALLRATIO, ANSWEREDCALLRATIO AS ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 THEN CAST(TOTALFAULTCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMFAULTRATIO, FAULTRATIO AS FAULTRATIO, CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 THEN CAST(TOTALBUSYCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMBUSYRATIO, BUSYRATIO AS BUSYRATIO, CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 THEN CAST(TOTALUSERMISSEDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMUSERMISSEDCALLRATIO, USERMISSEDCALLRATIO AS USERMISSEDCALLRATIO,DENSE_RANK() OVER (ORDER BY COMPANYNAME) AS DENSERANK FROM (SELECT *, SUM(TOTALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALLEGS, SUM(USERID) AS  UNIQUEPERSONNELCOUNT,CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALCOMPANYCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) END TOTALCOMPANYCALLCOUNT, SUM(TOTALDURATION) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALDURATIONS, SUM(TOTALCOST) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALCOSTS, SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALANSWER10CALLSUM, SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDDURATIONS, SUM(TOTALUNANSWERED) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDCALLS, SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALANSWEREDCOUNTS, SUM(TOTALSHORTANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALSHORTANSWEREDCOUNTS, SUM(TOTALFAULTCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALFAULTCOUNTS, SUM(TOTALBUSYCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALBUSYCOUNTS, SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN CAST(TOTALANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALSHORTANSWEREDCOUNT) > 0 THEN CAST(TOTALSHORTANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SHORTANSWEREDCALLRATIO,CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 THEN CAST(TOTALFAULTCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  FAULTRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 THEN CAST(TOTALBUSYCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS BUSYRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 THEN CAST(TOTALUSERMISSEDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  USERMISSEDCALLRATIO,CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 THEN CAST(TOTALUNANSWERED/CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS MISSEDCALLRATIO FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYNAME) AS DISTINCTCALLDIRCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYNAME ORDER BY COMPANYNAME) AS ROWNO FROM (SELECT COMPANYNAME, COMPANYID, CALLDIRTYPE, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALCOMPANYCOUNT END TOTALCOMPANYCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT,TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, COUNT(DISTINCT USERID) AS USERID FROM (SELECT DISTINCT *, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(COMPANY1ST) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) END AS TOTALCOMPANYCOUNT, SUM(LEGCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALLEGCOUNT, SUM(DURATION) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALDURATION, SUM(ANSWER10CALL) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS ANSWER10CALLSUM, SUM(UNANSWEREDDURATION) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION, SUM(COST) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALCOST, SUM(ANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALANSWEREDCOUNT, SUM(ISFAULT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALFAULTCOUNT, SUM(BCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALBUSYCOUNT, SUM(USERMISSEDCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALUSERMISSEDCOUNT, SUM(UNANSWERED) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALUNANSWERED, SUM(SHORTANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALSHORTANSWEREDCOUNT FROM ( ");
    /**
     * Outermost level G. Its SUM OVER () grand totals run after the WHERE that reportBuilder
     * appends, so they cover only the rows whose DENSERANK falls in the requested page.
     * GRANDTOTALUNIQUEPERSONCOUNT and GRANDTOTALAVGDURATIONPERSONNEL are summed per CALLDIRTYPE
     * instead.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT *,  SUM(TOTALLEGCOUNT) OVER () as GRANDTOTALLEGCOUNT,  SUM(TOTALCOMPANYCOUNT) OVER () as GRANDTOTALCOMPANYCOUNT,  SUM(TOTALDURATION) OVER () as GRANDTOTALDURATION,  SUM(ANSWER10CALLSUM) OVER () as GRANDANSWER10CALLSUM,  SUM(TOTALAVGUNANSWEREDDURATION) OVER () as GRANDTOTALUNANSWEREDDURATION,  SUM(TOTALCOST) OVER () as GRANDTOTALCOST,  SUM(TOTALAVGCOST) OVER () as GRANDTOTALAVGCOST,  SUM(TOTALANSWEREDCOUNT) OVER () as GRANDTOTALANSWEREDCOUNT,  SUM(TOTALFAULTCOUNT) OVER () as GRANDTOTALFAULTCOUNT,  SUM(TOTALBUSYCOUNT) OVER () as GRANDTOTALBUSYCOUNT,  SUM(TOTALUSERMISSEDCOUNT) OVER () as GRANDTOTALUSERMISSEDCOUNT,  SUM(TOTALUNANSWERED) OVER () as GRANDTOTALUNANSWERED,  SUM(TOTALAVGDURATION) OVER () AS GRANDTOTALAVGDURATION,  SUM(TOTALAVGDURATION) OVER (PARTITION BY COMPANYNAMES) AS TOTALAVGDURATIONS,  SUM(TOTALSHORTANSWEREDCOUNT) OVER () as GRANDTOTALSHORTANSWEREDCOUNT, SUM(UNIQUEPERSONCOUNTBYORGANIZATION) OVER (PARTITION BY  CALLDIRTYPE) as GRANDTOTALUNIQUEPERSONCOUNT,  SUM(AVGDURATIONPERSONNELMAIN) OVER (PARTITION BY  CALLDIRTYPE)  as GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");
    /**
     * Closes union A and window level B. reportBuilder then puts the CallListUtil organisation
     * filter text right after B, ahead of the GROUP BY of level C.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A) B ");
    /**
     * Ends C with the GROUP BY that produces COUNT(DISTINCT USERID) per company and direction,
     * closes D, then groups and closes E; including ROWNO in E's grouping keeps one E row per D
     * row.
     */
    private final StringBuilder closeGroupByDetails = new StringBuilder("GROUP BY COMPANYNAME, COMPANYID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALCOMPANYCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT) C) D GROUP BY COMPANYNAME, COMPANYID, USERID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALCOMPANYCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT) E ");
    /**
     * Ends F and joins the CTE by COMPANYID. The ratios in F use the ELSE branch when the count
     * equals the legs: 3 answered of 4 legs gives ANSWEREDCALLRATIO 0.7500, while 4 of 4 gives 1.
     */
    private final StringBuilder getCloseGroupByDetails2 = new StringBuilder(" GROUP BY COMPANYNAME,COMPANYID,CALLDIRTYPE,TOTALLEGCOUNT,TOTALCOMPANYCOUNT,TOTALDURATION,ANSWER10CALLSUM,TOTALUNANSWEREDDURATION,  TOTALCOST,TOTALANSWEREDCOUNT,TOTALFAULTCOUNT,TOTALBUSYCOUNT,TOTALUSERMISSEDCOUNT,TOTALUNANSWERED,TOTALSHORTANSWEREDCOUNT,USERID,  ROWNO,CALLDIRROWNO,DISTINCTCALLDIRCOUNT) F  LEFT JOIN uniquePersonnalCountByCompany UC on UC.COMPANYID = F.COMPANYID");
    private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(" GROUP BY COMPANYNAME, F.COMPANYID, CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END, DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, TOTALDURATIONS, TOTALANSWER10CALLSUM, TOTALUNANSWEREDDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALUSERMISSEDCOUNTS, ANSWEREDCALLRATIO, FAULTRATIO, BUSYRATIO, USERMISSEDCALLRATIO, TOTALSHORTANSWEREDCOUNTS, SHORTANSWEREDCALLRATIO,UNIQUEPERSONCOUNTBYORGANIZATION ");
    /**
     * Closes the report levels as G and joins the CTE a second time. This join supplies the
     * UNIQUEPERSONCOUNTBYORGANIZATION column that the row mapper reads, because G's select list
     * uses it only inside AVGDURATIONPERSONNELMAIN. reportBuilder completes the trailing WHERE
     * with the DENSERANK range.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) G LEFT JOIN uniquePersonnalCountByCompany UC on UC.COMPANYID = G.COMPANYID WHERE ");
    /**
     * Followed by the text from setOrderAndSort, which emits only column names written in its own
     * switch.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");


    /**
     * Runs reportBuilder's query with the busy codes bound and maps each row to one entity. The
     * entity carries per-direction values, company totals from level F, grand totals from G and
     * DENSERANK, so one company spans several rows, one per CALLDIRTYPE.
     */
    @Override
    public List<CallDirectionNuxtEntity> getCompanyCallList(final CallListReportNuxtRequest reportInput) {
        final StringBuilder query = reportBuilder(reportInput);
        // The new NamedParameterJdbcTemplate expands the busyCode list into each IN list. No other
        // placeholder remains, because reportBuilder already replaced :hidecallcount with text.
        return new NamedParameterJdbcTemplate(jdbcTemplate).query(query.toString(), busyCodeParameters(reportInput), (resultSet, rowNum) -> {
            String companyName = resultSet.getString("COMPANYNAMES");
            // getObject is checked first because getLong returns 0 for SQL NULL. COMPANYID is NULL
            // for legs whose company row is missing from the LEFT JOIN, and that null flows into
            // organizationId and into the actionable data value.
            Long value = resultSet.getObject("COMPANYID") == null ? null : resultSet.getLong("COMPANYID");
            // averageDuration reads TOTALAVGDURATION, which is duration divided by legs minus
            // unanswered legs: 10 legs with 4 unanswered and 600 seconds give 100.0000, and it is
            // 0 when every leg is unanswered.
            return CallDirectionNuxtEntity.builder().organization(ActionableData.builder().text(companyName)
                    .values(ReportUtility.buildActionableDataValue("organization",
                    "site", companyName, value)).build())
                    .organizationId(value).grandCallCount(resultSet.getLong("GRANDTOTALCOMPANYCOUNT"))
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
                    .callCount(resultSet.getLong("TOTALCOMPANYCOUNT"))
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
                    .totalCallCount(resultSet.getLong("TOTALCOMPANYCALLCOUNT"))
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
                    .grandTotalAvgDurationPerPersonnel(resultSet.getDouble("GRANDTOTALAVGDURATIONPERSONNEL"))
                    .uniquePersonnelCount(resultSet.getLong("UNIQUEPERSONNELCOUNT"))
                    .uniquePersonnelCountByOrganization(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .grandTotalUniquePersonnelCount(resultSet.getLong("GRANDTOTALUNIQUEPERSONCOUNT"))
                    .denseRank(resultSet.getLong("DENSERANK")).build();
        });
    }

    /**
     * Builds the direction pie. Each row is a direction label with counts, durations and cost,
     * read through the lowercase aliases defined by the pie select fragments. When
     * incomingOutgoingQueryBuilder appends nothing, the query text passed here is empty.
     */
    @Override
    public List<CallDirectionNuxtEntity> getInternalPieChart(final CallListReportNuxtRequest request) {
        final StringBuilder query = incomingOutgoingQueryBuilder(request);
        // legCount comes from COUNT and callCount from the COMPANY1ST sum. NULL sums from branches
        // that match no legs are read as 0.
        return new NamedParameterJdbcTemplate(jdbcTemplate).query(query.toString(), busyCodeParameters(request), (resultSet, rowNum) -> CallDirectionNuxtEntity.builder()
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
                .cost(resultSet.getDouble("cost")).build());
    }

    /**
     * Turns the comma-separated busy code string into a list of Longs bound as :busyCode, skipping
     * blank pieces: " 17, 34,," gives [17, 34]. A piece that is not a whole number makes
     * Long.valueOf throw NumberFormatException, and a null string makes split throw
     * NullPointerException.
     */
    private MapSqlParameterSource busyCodeParameters(final CallListReportNuxtRequest request) {
        final List<Long> busyCodes = new ArrayList<>();
        for (String code : request.getBusyArrayStr().split(",")) {
            if (!code.trim().isEmpty()) {
                // Trimming first lets spaced input such as "17, 34" parse. Duplicates are kept,
                // which only repeats a value inside the IN list.
                busyCodes.add(Long.valueOf(code.trim()));
            }
        }
        // Spring expands a List value into one placeholder per element, so every :busyCode
        // occurrence in the query becomes an IN list of the same codes.
        return new MapSqlParameterSource("busyCode", busyCodes);
    }

    /**
     * Builds the company grid SQL for the request's direction. It appends the CTE branches and the
     * inner union branches using the same direction and internal-call choices, then the fixed
     * closing fragments, the organisation filter, the DENSERANK page range and the ORDER BY. Each
     * closing fragment closes a derived table that an earlier fragment opened, so any added branch
     * must keep every UNION ALL between complete selects with the same column order.
     */
    private StringBuilder reportBuilder(final CallListReportNuxtRequest request) {
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // tempSort drops a leading '-' so setOrderAndSort can match the field name. The sign
        // itself is read again from request.getSort() there to choose DESC.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // The page holds DENSERANK offset + 1 to offset + count, so this counts ranks, not rows.
        final long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        // showDetails selects the CALLDIRTYPE labels: 2 uses the detailed fragments, 1 uses the
        // _external and _Internal names (for external legs only when internal calls are shown),
        // and any other value uses plain Outgoing or Incoming.
        final int showDetails = request.getShowDetails();
        // Substituted into the SQL as text at the end. A value of 1 makes every CASE WHEN 1 =
        // :hidecallcount return 0 for the company call counts.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        switch (request.getDirection()) {
            case OUTGOING:
                // Each case starts with the @limit declaration and the unique-personnel CTE, which
                // is filtered with the same clause text as the report body, so the CTE counts
                // people from the same filtered legs.
                query.append(companyCountLimit);
                // getWithData() decides whether the CTE opens the WITH itself or follows that
                // clause's leading text after a comma; all three cases make the same test.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // The OUTGOING CTE reads Outgoingcalls with the outgoing filter. The starter side
                // of internal calls is added only when internal calls are shown, matching the
                // branches of the report body below.
                query.append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    query.append(union).append(uniquePersonnelInternalStartSelect).append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append(uniquePersonnelInternalStartGroupBy);
                }
                // Closes the CTE, then opens G, the report levels and the first union branch, in
                // that order.
                query.append(uniquePersonnalCountFinal).append(selectAll).append(select).append(beginInnerSelect);
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                // outgoingSelect supplies the FROM with alias oc, and the outgoing filter text
                // follows it directly.
                query.append(outgoingSelect).append(clauses.getOutgoing());
                // Internal starter legs join the union as a second branch. With a showDetails
                // value other than 1 or 2 they carry the plain 'Outgoing' label and merge with the
                // external outgoing legs.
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
                // Closing sequence shared by all three cases. If resolveOffset returns 20 and
                // count is 10, the WHERE keeps DENSERANK 21 to 30, so ten whole companies with all
                // their direction rows are returned, and ORDER BY then sorts those rows.
                query.append(closeSelect).append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false)).append(closeGroupByDetails).append(getCloseGroupByDetails2).append(closeSelectAndGroupByTotals).append(closeSelectAll).append(" DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1).append(" AND ").append(ReportHelper.resolveOffset(request) + count).append(orderBy).append(setOrderAndSort(request, tempSort));
                break;
            // INCOMING mirrors OUTGOING, using Incomingcalls, the incoming filter and the end side
            // of internal calls (ENDUSERID and ENDCOMPANYID).
            case INCOMING:
                query.append(companyCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    query.append(union).append(uniquePersonnelInternalEndSelect).append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd()).append(uniquePersonnelInternalEndGroupBy);
                }
                query.append(uniquePersonnalCountFinal).append(selectAll).append(select).append(beginInnerSelect);
                // For incoming legs, showDetails 2 appends ' Incoming' to the stored CALLDIRTYPE.
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                query.append(incomingSelect).append(clauses.getIncoming());
                // End-side internal legs form the second branch; with the plain label they merge
                // with the external incoming legs.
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
                // Same closing sequence and page range as the OUTGOING case.
                query.append(closeSelect).append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false)).append(closeGroupByDetails).append(getCloseGroupByDetails2).append(closeSelectAndGroupByTotals).append(closeSelectAll).append(" DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1).append(" AND ").append(ReportHelper.resolveOffset(request) + count).append(orderBy).append(setOrderAndSort(request, tempSort));
                break;
            // ALL puts incoming, outgoing and, when shown, both internal sides into one CTE, so
            // within a company a user who appears in several directions is counted once.
            case ALL:
                query.append(companyCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // The first CTE branch is the SELECT inside uniquePersonnalCount over
                // Incomingcalls. The outgoing branch needs uniquePersonnelSelect because it
                // follows a UNION ALL and must start its own select.
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy).append(union).append(uniquePersonnelSelect).append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    // Starter and end users of internal calls are each counted against their own
                    // side's company.
                    query.append(union).append(uniquePersonnelInternalStartSelect).append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append(uniquePersonnelInternalStartGroupBy).append(union).append(uniquePersonnelInternalEndSelect).append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd()).append(uniquePersonnelInternalEndGroupBy);
                }
                query.append(uniquePersonnalCountFinal).append(selectAll).append(select).append(beginInnerSelect);
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                // The body has two external branches, outgoing then incoming, each with its own
                // label, so each company gets separate outgoing and incoming rows.
                query.append(outgoingSelect).append(clauses.getOutgoing()).append(union).append(beginInnerSelect);
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                query.append(incomingSelect).append(clauses.getIncoming());
                // Both internal sides are added when shown, so one internal call can appear twice:
                // once under its starter company and once under its end company.
                if (isShowInternalCalls) {
                    query.append(union).append(beginInnerSelect);
                    if (showDetails == 2) {
                        query.append(internalStartDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalStartDetailRowShowDetail1);
                    } else {
                        query.append(outgoingNoDetailShow);
                    }
                    // The end-side internal branch follows the starter one. With a showDetails
                    // value other than 1 or 2 it is labelled 'Incoming' and merges with the
                    // external incoming legs.
                    query.append(innerSelectForStarterInternal).append(clauses.getInternalStarter()).append(union).append(beginInnerSelect);
                    if (showDetails == 2) {
                        query.append(internalEndDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalEndDetailRowShowDetail1);
                    } else {
                        query.append(incomingNoDetailShow);
                    }
                    query.append(innerSelectForEndInternal).append(clauses.getInternalEnd());
                }
                // Same closing sequence. DENSERANK orders only by COMPANYNAME, so a company's page
                // position depends only on which company names are present, not on which
                // directions they have.
                query.append(closeSelect).append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false)).append(closeGroupByDetails).append(getCloseGroupByDetails2).append(closeSelectAndGroupByTotals).append(closeSelectAll).append(" DENSERANK BETWEEN ").append(ReportHelper.resolveOffset(request) + 1).append(" AND ").append(ReportHelper.resolveOffset(request) + count).append(orderBy).append(setOrderAndSort(request, tempSort));
                break;
            // An unmatched direction leaves the query empty; only the replacement and the logging
            // below still run.
            default:
                query = new StringBuilder();
                break;
        }
        // :hidecallcount is replaced as text, not bound, and isHide is always 0 or 1. For 1, each
        // CASE WHEN 1 = 1 THEN 0 sets TOTALCOMPANYCOUNT and TOTALCOMPANYCALLCOUNT to 0.
        query = new StringBuilder(query.toString()
                .replace(":hidecallcount", isHide + ""));
        // Logged at debug level with the busy codes still shown as :busyCode placeholders.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Builds the pie query only when internal calls are requested and
     * ReportHelper.includeInternalForEntry allows them. OUTGOING and INCOMING give two rows: the
     * external one and the matching internal side. ALL wraps all four branches in combineSelect
     * and groups them into one External row and one Internal row. In every other case the returned
     * builder is empty.
     */
    private StringBuilder incomingOutgoingQueryBuilder(final CallListReportNuxtRequest request) {
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Both conditions must hold. A false result skips every branch below, whatever the
        // direction.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Outgoing legs are paired with the starter side of internal calls, each branch followed
        // by its own filter text.
        if (request.getDirection() == OUTGOING && includeInternal) {
            query.append(outgoingSelectInt).append(clauses.getOutgoing()).append(union)
                    .append(internalStarterSelectInt).append(clauses.getInternalStarter());
        } else if (request.getDirection() == INCOMING && includeInternal) {
            query.append(incomingSelectInt).append(clauses.getIncoming()).append(union)
                    .append(internalEndSelectInt).append(clauses.getInternalEnd());
        } else if (request.getDirection() == ALL && includeInternal) {
            // The branch order has no effect on the result, because groupBy sums the branches by
            // their label.
            query.append(combineSelect)
                    .append(incomingSelectInt).append(clauses.getIncoming()).append(union)
                    .append(outgoingSelectInt).append(clauses.getOutgoing()).append(union)
                    .append(internalEndSelectInt).append(clauses.getInternalEnd()).append(union)
                    .append(internalStarterSelectInt).append(clauses.getInternalStarter())
                    .append(groupBy);
        }
        query = new StringBuilder(query.toString());
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Maps the request's sort field to ORDER BY text; a '-' on request.getSort() gives DESC and
     * anything else gives ASC. Most keys emit two columns: a company-level total from level F
     * first, then the per-direction value that orders rows within equal totals.
     * uniquePersonnelCount and avgDurationPerPerson put the per-direction column first.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, final String tempSort) {
        final StringBuilder orderKey = new StringBuilder();
        // Objects.toString turns a null sort into "", which reaches the default branch, so
        // request.getSort() is non-null in every named case.
        switch (Objects.toString(tempSort, "")) {
            case "organization":
                // Example: sort "-organization" gives tempSort "organization" and the text
                // "COMPANYNAMES DESC ".
                orderKey.append("COMPANYNAMES ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "callCount":
                // The first column ends with ", " so the second column continues the same ORDER BY
                // list.
                orderKey.append("TOTALCOMPANYCALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALCOMPANYCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "legCount":
                orderKey.append("TOTALLEGS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALLEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "answeredCallCount":
                orderKey.append("TOTALANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "answeredCallRatioStr":
                orderKey.append("TOTALANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                // This key orders first by the company's total answered count, not by a ratio, and
                // then by the per-direction ratio.
                orderKey.append("ANSWEREDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgResponseTime":
                orderKey.append("TOTALANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("ANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "missedCallCount":
                orderKey.append("TOTALUNANSWEREDCALLS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALUNANSWERED ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "missedCallRatioStr":
                orderKey.append("TOTALUNANSWEREDCALLS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                // Like the other ratio keys, it orders by the company's total count first and only
                // then by the per-direction ratio.
                orderKey.append("MISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "unansweredCallCount":
                orderKey.append("TOTALUSERMISSEDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALUSERMISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "unansweredCallRatioStr":
                orderKey.append("TOTALUSERMISSEDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("USERMISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgUnansweredTime":
                orderKey.append("TOTALAVGUNANSWEREDDURATIONS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                // TOTALAVGUNANSWEREDDURATIONS is the company-level average computed in G's select
                // list; TOTALAVGUNANSWEREDDURATION is the per-direction average.
                orderKey.append("TOTALAVGUNANSWEREDDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallCount":
                orderKey.append("TOTALSHORTANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALSHORTANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "shortDurationCallRatioStr":
                orderKey.append("TOTALSHORTANSWEREDCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("SHORTANSWEREDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "busyCount":
                orderKey.append("TOTALBUSYCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALBUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "busyRatioStr":
                orderKey.append("TOTALBUSYCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("BUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "faultCount":
                orderKey.append("TOTALFAULTCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALFAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "faultRatioStr":
                orderKey.append("TOTALFAULTCOUNTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("FAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "duration":
                orderKey.append("TOTALDURATIONS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALDURATION ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgDuration":
                orderKey.append("TOTALAVGDURATIONS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                // TOTALAVGDURATIONS is summed in selectAll per company name, so it is available
                // only at the outermost level, where this ORDER BY applies.
                orderKey.append("TOTALAVGDURATION ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "uniquePersonnelCount":
                orderKey.append("UNIQUEPERSONNELCOUNT ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                // Here the per-direction UNIQUEPERSONNELCOUNT comes first and the CTE's
                // per-company count second.
                orderKey.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgDurationPerPerson":
                orderKey.append("AVGDURATIONPERSONNEL ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("AVGDURATIONPERSONNELMAIN ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "cost":
                orderKey.append("TOTALCOSTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALCOST ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgCost":
                orderKey.append("TOTALAVGCOSTS ").append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALAVGCOST ").append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            default:
                // Unknown or null sort keys fall back to ascending company name, ignoring any '-'.
                orderKey.append(" COMPANYNAMES ").append(" asc ");
                break;
        }
        return orderKey;
    }

    /**
     * Constructor injection. Nothing else assigns the field, so every query uses this same
     * JdbcTemplate.
     */
    public CallDirectionCompanyNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
