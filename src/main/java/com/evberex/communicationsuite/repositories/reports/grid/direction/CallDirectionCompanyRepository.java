/*
 * Builds SQL Server report queries over the Outgoingcalls, Incomingcalls and Internalcalls tables
 * and maps the rows into CallDirectionEntity objects for three public reads: a paged per-company
 * grid split by call direction, a direction pie of External versus Internal totals, and a
 * per-company count of distinct answering users. Each public method asks a private builder for the
 * SQL text, runs it once through the injected JdbcTemplate and reads columns by alias, so builder
 * aliases and mapper names must change together. Builders join the constant fragments held in
 * fields with filter text from FilterSelector.createWhereClause, then replace markers such as
 * :busyCode by plain text substitution.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionCompanyRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; the single constructor receives the JdbcTemplate that
 * all three public query methods run their SQL through.
 */
@Repository
public class CallDirectionCompanyRepository implements ICallDirectionCompanyRepository, LoggerSupport {
    /**
     * Direction codes compared with request.getDirection(): the two switch-based builders and the
     * if chain in incomingOutgoingQueryBuilder pick their tables from these, and any other value
     * leaves the query text empty.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Set once by the constructor and only read afterwards.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * UNION ALL keeps every row of every branch, duplicates included, so each leg counts once per
     * branch it passes; in any UNION the result columns take their names from the first branch,
     * which later comments rely on.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder companyCountLimit = new StringBuilder("DECLARE @limit int = 99; ");
    /**
     * Opens one per-leg branch of the grid union; the caller appends a CALLDIRTYPE label fragment
     * next and then a per-leg body that starts with " 1 AS LEGCOUNT", so the three pieces only
     * form valid SQL in that order.
     */
    private final StringBuilder beginInnerSelect = new StringBuilder(" SELECT co.COMPANYNAME AS COMPANYNAME, ");
    /**
     * Plain labels used when showDetails is neither 2 nor 1 with internal calls shown; internal
     * legs also receive them when showDetails is 0, so their totals merge with external legs
     * carrying the same label.
     */
    private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");
    private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");
    /**
     * Labels for showDetails 1: the external variants are chosen only when internal calls are
     * shown, while internal branches take the internal variants whenever showDetails is 1.
     */
    private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");
    private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");

    /**
     * Labels for showDetails 2: the leg's own stored CALLDIRTYPE column is cast to text and
     * suffixed, so a stored value v becomes 'v Outgoing' or 'v Incoming' and each stored value
     * produces its own grid row per side.
     */
    private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");
    /**
     * Under showDetails 2 internal starter and end legs get the fixed labels '6' and '7' instead
     * of a label built from the stored column.
     */
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");
    /**
     * Closes the derived table comp that combineSelect opens and sums its branches per label,
     * leaving one 'External' and one 'Internal' row in the ALL direction pie.
     */
    private final StringBuilder groupBy = new StringBuilder(" )comp GROUP BY CALLDIRTYPE ");
    /**
     * Opens the uniquePersonnalCountByCompany expression the grid joins to: per company,
     * COUNT(DISTINCT USERID) over legs with ANSWERCODE 10 only, because the CASE yields NULL for
     * other codes and COUNT DISTINCT skips NULL. Example: users 5, 5 and 8 on code-10 legs plus
     * user 9 on another code give 2. This variant starts its own WITH and is used when the filter
     * supplies no extra expressions.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByCompany AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,COMPANYID FROM ");
    /**
     * Same expression led by a comma, so it continues the WITH list that clauses.getWithData()
     * opens; the two variants are mutually exclusive in each builder.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByCompany AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, COMPANYID FROM ");
    /**
     * Table and alias pieces for the personnel-count branches; the aliases ic, oc, ints and inte
     * are the same ones the per-leg grid selects and the pie selects use, and the filter text is
     * appended right after them.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    /**
     * Collapses legs to one row per company, user and answer code before the union; the CASE only
     * reads grouped columns, and the distinct count per company comes out the same as without this
     * grouping.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY COMPANYID,USERID,ANSWERCODE ");
    /**
     * Closes the union as B, counts distinct users per COMPANYID and closes the expression; rows
     * from internal branches land under USERID and COMPANYID because the first branch names the
     * union columns.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by COMPANYID) ");
    /**
     * One aggregate row labelled 'External' for outgoing legs; with no GROUP BY it yields a row
     * even when no leg matches, COUNT 0 and SUMs NULL. missedcount takes codes 20 to 29 that are
     * not faults and whose cause code is outside :busyCode or null. answeredinduration adds, per
     * code-10 leg, elapsed seconds minus DURATION: a leg spanning 120 seconds with DURATION 90
     * adds 30.
     */
    private final StringBuilder outgoingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, " +
            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
            "SUM(oc.DURATION) AS duration, " +
            "SUM(oc.COST) AS cost, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 " +
            "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Outgoingcalls oc ");
    /**
     * Same aggregate shape over Incomingcalls, also labelled 'External', so the ALL pie sums
     * incoming and outgoing legs into one External row; callCount counts legs whose COMPANY1ST is
     * 1.
     */
    private final StringBuilder incomingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, " +
            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
            "SUM(ic.DURATION) AS duration, " +
            "SUM(ic.COST) AS cost, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 " +
            "AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Incomingcalls ic ");
    /**
     * Aggregate over internal calls seen from the starter side, labelled 'Internal'; callCount is
     * summed from a constant 0 because no COMPANY1ST is read here.
     */
    private final StringBuilder internalStarterSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, " +
            "SUM(CAST( 0 AS int)) AS callCount, " +
            "SUM(ints.DURATION) AS duration, " +
            "SUM(ints.COST) AS cost, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 " +
            "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Internalcalls ints ");
    /**
     * Internal calls seen from the end side with the same shape; in the ALL pie both internal
     * branches are summed, so an Internalcalls row passing both filters adds two legs to the
     * Internal row.
     */
    private final StringBuilder internalEndSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, " +
            "count(*) AS COUNT, " +
            "SUM(CAST( 0 AS int)) AS callCount, " +
            "SUM(inte.DURATION) AS duration, " +
            "SUM(inte.COST) AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 " +
            "AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Internalcalls inte ");
    /**
     * Wraps the four aggregate branches of the ALL pie in derived table comp and re-sums every
     * measure, closed by groupBy; used only for the ALL direction.
     */
    private final StringBuilder combineSelect = new StringBuilder("SELECT CALLDIRTYPE, " +
            "SUM(comp.count)           AS COUNT, " +
            "SUM(comp.callCount)       AS callCount, " +
            "SUM(comp.duration)        AS duration, " +
            "SUM(comp.cost)            AS cost, " +
            "SUM(answeredcount)        AS answeredcount, " +
            "SUM(unansweredcount)      AS unansweredcount, " +
            "SUM(shortansweredcount)   AS shortansweredcount, " +
            "SUM(isfault)              AS isfault, " +
            "SUM(bcount)               AS bcount,"+
            "SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration, " +
            "SUM(unansweredinduration) AS unansweredinduration " +
            "FROM ( ");

    /**
     * Per-leg row for outgoing legs: LEGCOUNT 1, USERID kept only on code-10 legs, COMPANY1ST
     * mapped from NULL to 0 so its window sum is 0 rather than NULL when every leg lacks it, and
     * unanswered time counted only when STARTDATETIME precedes ENDDATETIME. WITH (NOLOCK) reads
     * without taking shared locks; the LEFT JOIN keeps legs with no matching company, giving them
     * null name and id.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" 1 AS LEGCOUNT, " +
            "CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, " +
            "CASE WHEN (COMPANY1ST IS NULL) THEN 0 ELSE COMPANY1ST END AS COMPANY1ST, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT," +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
            "DURATION AS DURATION, " +
            "COST AS COST, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, " +
            "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN " +
            "(DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 " +
            "AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
            "co.COMPANYID AS COMPANYID " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID ");

    /**
     * Same per-leg columns for incoming legs, joined to company on the leg's COMPANYID; the caller
     * appends the incoming filter directly after this join.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" 1 AS LEGCOUNT, " +
            "CASE WHEN ANSWERCODE = 10 THEN  USERID  END   AS    USERID, " +
            "CASE WHEN (COMPANY1ST IS NULL) THEN 0 ELSE COMPANY1ST END AS COMPANY1ST, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT," +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
            "DURATION AS DURATION, " +
            "COST AS COST, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, " +
            "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN " +
            "(DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 " +
            "AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
            "co.COMPANYID AS COMPANYID " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID ");

    /**
     * Per-leg row for internal calls credited to the starter company: the user column is
     * STARTERUSERID, yet it surfaces as USERID to outer levels because an outgoing or incoming
     * branch always comes first in the union. COMPANY1ST is a constant 0.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" 1 AS LEGCOUNT, " +
            "CASE WHEN ANSWERCODE = 10 THEN  STARTERUSERID  END   AS    STARTERUSERID, " +
            "CAST(0 AS INT) AS COMPANY1ST, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT," +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
            "DURATION AS DURATION, " +
            "COST AS COST, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  " +
            "ELSE 0 END AS ANSWER10CALL, " +
            "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
            "ELSE 0 END AS UNANSWEREDDURATION, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 " +
            "AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) " +
            "THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, co.COMPANYID AS COMPANYID " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN company co " +
            "ON ints.STARTERCOMPANYID = co.COMPANYID ");

    /**
     * Internal calls credited to the end company through ENDCOMPANYID with ENDUSERID as user, so
     * one internal call can count for two companies when both sides are included.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" 1 AS LEGCOUNT, " +
            "CASE WHEN ANSWERCODE = 10 THEN  ENDUSERID  END   AS    ENDUSERID, " +
            "CAST(0 AS INT) AS COMPANY1ST, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT," +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
            "DURATION AS DURATION, " +
            "COST AS COST, " +
            "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, " +
            "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  " +
            "ELSE 0 END AS ANSWER10CALL, " +
            "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
            "ELSE 0 END AS UNANSWEREDDURATION, " +
            "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, " +
            "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, " +
            "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 " +
            "AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) " +
            "THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, co.COMPANYID AS COMPANYID " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN company co " +
            "ON inte.ENDCOMPANYID = co.COMPANYID ");
    /**
     * Outer levels of the grid query; the per-leg union follows the final FROM ( . Inward-out: B
     * adds window totals per COMPANYNAME and CALLDIRTYPE; C keeps one row per company and label
     * with COUNT(DISTINCT USERID); D numbers labels per company as ROWNO; E caps it into
     * CALLDIRROWNO and takes the highest ROWNO as DISTINCTCALLDIRCOUNT; F adds company-wide totals
     * and per-label ratios; the outermost level averages, derives SUM ratios from company totals
     * and ranks companies by name. Ratio example: 10 legs, 3 unanswered give MISSEDCALLRATIO
     * 0.3000.
     */
    private final StringBuilder select = new StringBuilder(" SELECT COMPANYNAME AS COMPANYNAMES, COMPANYID AS COMPANYID, " +
            "CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END CALLDIRTYPE, " +
            "SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALCOMPANYCOUNT) END TOTALCOMPANYCOUNT, " +
            "CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN " +
            "CAST(SUM(TOTALDURATION) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATION, " +
            "SUM(TOTALDURATION) TOTALDURATION, " +
            "CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(TOTALANSWEREDCOUNT) AS float) END AS ANSWER10CALLSUM, " +
            "CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / CAST(SUM(TOTALUNANSWERED) AS float) END AS TOTALAVGUNANSWEREDDURATION, " +
            "CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN " +
            "CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOST, " +
            "SUM(TOTALCOST) TOTALCOST, " +
            "SUM(TOTALANSWEREDCOUNT) TOTALANSWEREDCOUNT, " +
            "SUM(TOTALSHORTANSWEREDCOUNT) TOTALSHORTANSWEREDCOUNT,"+
            "SUM(TOTALUSERMISSEDCOUNT) TOTALUSERMISSEDCOUNT, " +
            "SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, " +
            "SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT," +
            "SUM(TOTALUNANSWERED) TOTALUNANSWERED, " +
            "SUM(ISNULL(UNIQUEPERSONNELCOUNT, 0))  AS UNIQUEPERSONNELCOUNT,  " +
            "CASE WHEN SUM(UNIQUEPERSONNELCOUNT) = 0 THEN 0 " +
            "ELSE CAST(CAST(SUM(TOTALDURATION) AS float) / CAST(SUM(UNIQUEPERSONNELCOUNT) AS float) AS DECIMAL(19, 4)) END  AS AVGDURATIONPERSONNEL," +
            "DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, " +
            "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN " +
            "CAST(TOTALDURATIONS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATIONS, " +
            "TOTALDURATIONS, " +
            "CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 " +
            "ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float)  END AS TOTALANSWER10CALLSUM, " +
            "CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 " +
            "ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) / CAST(TOTALUNANSWEREDCALLS AS float) END AS TOTALAVGUNANSWEREDDURATIONS,"+
            "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN " +
            "CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOSTS, " +
            "TOTALCOSTS, " +
            "TOTALUNANSWEREDCALLS, " +
            "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 " +
            "THEN CAST(TOTALUNANSWEREDCALLS/CAST(TOTALLEGS AS DECIMAL(19,4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS SUMMISSEDCALLRATIO," +
            "MISSEDCALLRATIO AS MISSEDCALLRATIO," +
            "TOTALANSWEREDCOUNTS, " +
            "TOTALSHORTANSWEREDCOUNTS, " +
            "SHORTANSWEREDCALLRATIO, " +
            "TOTALFAULTCOUNTS, " +
            "TOTALBUSYCOUNTS, " +
            "TOTALUSERMISSEDCOUNTS, " +
            "CASE WHEN (TOTALLEGS - TOTALSHORTANSWEREDCOUNTS) > 0 " +
            "THEN CAST(TOTALSHORTANSWEREDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS SUMSHORTANSWEREDCALLRATIO, " +
            "CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 " +
            "THEN CAST(TOTALANSWEREDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS SUMANSWEREDCALLRATIO, " +
            "ANSWEREDCALLRATIO AS ANSWEREDCALLRATIO, " +
            "CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 " +
            "THEN CAST(TOTALFAULTCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS SUMFAULTRATIO, " +
            "FAULTRATIO AS FAULTRATIO, " +
            "CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 " +
            "THEN CAST(TOTALBUSYCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS SUMBUSYRATIO, " +
            "BUSYRATIO AS BUSYRATIO, " +
            "CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 " +
            "THEN CAST(TOTALUSERMISSEDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS SUMUSERMISSEDCALLRATIO, " +
            "USERMISSEDCALLRATIO AS USERMISSEDCALLRATIO,"+
            "DENSE_RANK() OVER (ORDER BY COMPANYNAME) AS DENSERANK " +
            "FROM (SELECT *, " +
            "SUM(TOTALLEGCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALLEGS, " +
            "SUM(USERID) AS  UNIQUEPERSONNELCOUNT,"+
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALCOMPANYCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) END TOTALCOMPANYCALLCOUNT, " +
            "SUM(TOTALDURATION) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALDURATIONS, " +
            "SUM(TOTALCOST) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALCOSTS, " +
            "SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALANSWER10CALLSUM, " +
            "SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDDURATIONS, " +
            "SUM(TOTALUNANSWERED) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDCALLS, " +
            "SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALANSWEREDCOUNTS, " +
            "SUM(TOTALSHORTANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALSHORTANSWEREDCOUNTS, " +
            "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALFAULTCOUNTS, " +
            "SUM(TOTALBUSYCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALBUSYCOUNTS, " +
            "SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY COMPANYNAME, DISTINCTCALLDIRCOUNT) TOTALUSERMISSEDCOUNTS, " +
            "CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN " +
            "CAST(TOTALANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS  ANSWEREDCALLRATIO, " +
            "CASE WHEN (TOTALLEGCOUNT - TOTALSHORTANSWEREDCOUNT) > 0 " +
            "THEN CAST(TOTALSHORTANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS SHORTANSWEREDCALLRATIO," +
            "CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 " +
            "THEN CAST(TOTALFAULTCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS  FAULTRATIO, " +
            "CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 " +
            "THEN CAST(TOTALBUSYCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS BUSYRATIO, " +
            "CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 " +
            "THEN CAST(TOTALUSERMISSEDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS  USERMISSEDCALLRATIO," +
            "CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 " +
            "THEN CAST(TOTALUNANSWERED/CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
            "ELSE 1 " +
            "END AS MISSEDCALLRATIO " +
            "FROM (SELECT *, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO, MAX(ROWNO) OVER (PARTITION BY COMPANYNAME) AS DISTINCTCALLDIRCOUNT " +
            "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYNAME " +
            "ORDER BY COMPANYNAME) AS ROWNO " +
            "FROM (SELECT COMPANYNAME, COMPANYID, CALLDIRTYPE, TOTALLEGCOUNT, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALCOMPANYCOUNT END TOTALCOMPANYCOUNT, " +
            "TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT," +
            " TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT,TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT," +
            " COUNT(DISTINCT USERID) AS USERID FROM (SELECT DISTINCT *, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
            "SUM(COMPANY1ST) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) END AS TOTALCOMPANYCOUNT," +
            " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALLEGCOUNT, " +
            "SUM(DURATION) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALDURATION, " +
            "SUM(ANSWER10CALL) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS ANSWER10CALLSUM, " +
            "SUM(UNANSWEREDDURATION) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION, " +
            "SUM(COST) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALCOST, " +
            "SUM(ANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALANSWEREDCOUNT, " +
            "SUM(ISFAULT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALFAULTCOUNT, " +
            "SUM(BCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALBUSYCOUNT, " +
            "SUM(USERMISSEDCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALUSERMISSEDCOUNT, " +
            "SUM(UNANSWERED) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALUNANSWERED," +
            " SUM(SHORTANSWEREDCOUNT) OVER (PARTITION BY COMPANYNAME, CALLDIRTYPE) AS TOTALSHORTANSWEREDCOUNT " +
            "FROM ( ");

    /**
     * Wraps the grid in derived table G so DENSERANK, a window alias, can be filtered in the WHERE
     * after the join; a window result cannot be referenced in the WHERE of the SELECT that
     * computes it.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");
    /**
     * Closes the nested levels in order: A ends the leg union, B the window totals, then C groups
     * by company, id, label and every total, which are constant within one label, so one row
     * remains per company and label. The later groupings include ROWNO, unique within a company,
     * so each of their groups holds one row.
     */
    private final StringBuilder closeSelectAndGroupByDetails = new StringBuilder(" ) A) B " +
            "GROUP BY COMPANYNAME, COMPANYID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALCOMPANYCOUNT, TOTALDURATION, " +
            "ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, " +
            "TOTALCOST, TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, " +
            "TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT) C) D " +
            "GROUP BY COMPANYNAME, COMPANYID, USERID,CALLDIRTYPE, TOTALLEGCOUNT, TOTALCOMPANYCOUNT, TOTALDURATION, " +
            "ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, " +
            "TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, " +
            "TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT) E " +
            "GROUP BY COMPANYNAME,COMPANYID, CALLDIRROWNO,DISTINCTCALLDIRCOUNT," +
            "CALLDIRTYPE,TOTALLEGCOUNT," +
            "TOTALCOMPANYCOUNT, TOTALDURATION ," +
            "ANSWER10CALLSUM," +
            "TOTALUNANSWEREDDURATION," +
            "TOTALCOST,USERID," +
            "TOTALANSWEREDCOUNT,TOTALFAULTCOUNT, " +
            "TOTALBUSYCOUNT,TOTALUSERMISSEDCOUNT,TOTALUNANSWERED,TOTALSHORTANSWEREDCOUNT ,ROWNO) F ");
    private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(" GROUP BY COMPANYNAME, COMPANYID, CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END," +
            " DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALCOMPANYCALLCOUNT, " +
            "TOTALDURATIONS, TOTALANSWER10CALLSUM, TOTALUNANSWEREDDURATIONS, " +
            "TOTALCOSTS, TOTALUNANSWEREDCALLS, MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALUSERMISSEDCOUNTS, " +
            "ANSWEREDCALLRATIO, FAULTRATIO, BUSYRATIO, USERMISSEDCALLRATIO, TOTALSHORTANSWEREDCOUNTS, SHORTANSWEREDCALLRATIO ");
    /**
     * Joins each grid row to the personnel expression by COMPANYID; the LEFT JOIN keeps companies
     * with no code-10 user, whose UNIQUEPERSONCOUNTBYORGANIZATION is NULL. The WHERE is left open
     * for the DENSERANK range reportBuilder appends.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) G LEFT JOIN uniquePersonnalCountByCompany UC " +
            "on UC.COMPANYID = G.COMPANYID WHERE ");
    /**
     * Leading and trailing spaces let the sort text from setOrderAndSort or a fixed column follow
     * directly.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Personnel pie: counts distinct code-10 users per company over the unioned branches and
     * attaches the company name after counting.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, " +
            "B.COMPANYID, C.COMPANYNAME AS COMPANYNAMES FROM ( " +
            "SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID FROM ");

    /**
     * Same per-company, user and answer-code grouping as the grid's personnel expression, applied
     * to each pie branch.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY COMPANYID, USERID,ANSWERCODE ");
    /**
     * Closes the union as B; the LEFT JOIN keeps company ids without a Company row, reported with
     * a null name.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Company AS C ON B.COMPANYID = C.COMPANYID " +
            "GROUP BY B.COMPANYID, C.COMPANYNAME ");


    /**
     * Constructor injection by Spring; no other code assigns the field.
     */
    public CallDirectionCompanyRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Builds the grid SQL and maps each row to one entity in the order set by setOrderAndSort.
     * CALLDIRTYPE is '-1' on capped rows; UNIQUEPERSONCOUNTBYORGANIZATION comes from the joined
     * expression, the rest from G. getLong, getDouble and getFloat return 0 for SQL NULL, so
     * companies missing from the join map to 0. Ratio example: 10 legs with 7 on code 10 give
     * answeredRatio 0.7; with all 10 the guard (10 − 10 > 0) fails and ELSE 1 yields 1, equal to
     * 10/10.
     */
    @Override
    public List<CallDirectionEntity> getCompanyCallList(final CallListReportRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                CallDirectionEntity.builder()
                        .entityName(resultSet.getString("COMPANYNAMES"))
                        .entityId(resultSet.getLong("COMPANYID"))
                        .callDirection(resultSet.getString("CALLDIRTYPE"))
                        .legCount(resultSet.getLong("TOTALLEGCOUNT"))
                        .callCount(resultSet.getLong("TOTALCOMPANYCOUNT"))
                        .duration(resultSet.getLong("TOTALDURATION"))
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
                        .totalAvgDuration(resultSet.getDouble("TOTALAVGDURATIONS"))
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
                        .avgUnansweredDuration(resultSet.getFloat("TOTALAVGUNANSWEREDDURATION"))
                        .totalAvgUnansweredDuration(resultSet.getFloat("TOTALAVGUNANSWEREDDURATIONS"))
                        .uniquePersonnelCount(resultSet.getLong("UNIQUEPERSONNELCOUNT"))
                        .avgDurationPerPersonnel(resultSet.getDouble("AVGDURATIONPERSONNEL"))
                        .uniquePersonnelCountByCompany(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * All three directions build the same skeleton: DECLARE, personnel expression, SELECT * over
     * the grid levels, labelled per-leg union, closers, paging WHERE and ORDER BY, then marker
     * substitution. They differ only in which tables feed the expression and the union.
     */
    private StringBuilder reportBuilder(final CallListReportRequest request) {
        // Created once and reused for both the personnel expression and the per-leg union, so both
        // parts filter each table the same way.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int showDetails = request.getShowDetails();
        // Substituted for :hidecallcount, so with 1 every CASE WHEN 1 = :hidecallcount branch
        // yields 0 for the company call counts.
        int isHide = 0;
        if(clauses.getHideCallCount()) {
            isHide = 1;
        }
        switch (request.getDirection()) {
            case ALL:
                // Opens the batch for this direction; see companyCountLimit for why it precedes
                // the WITH.
                query.append(companyCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData())
                            .append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Incoming comes first, so its USERID and COMPANYID name the union columns that
                // the count and its GROUP BY by COMPANYID read.
                query.append(uniquePersonnalIncoming)
                        .append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy)
                        .append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, COMPANYID FROM ")
                        .append(uniquePersonnalOutgoing)
                        .append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);
                // Adds both internal sides: starter users under the starter company and end users
                // under the end company.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERCOMPANYID FROM ")
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ")
                            .append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDCOMPANYID FROM ")
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
                }
                // Closes the personnel expression and opens G with the grid levels and the first
                // per-leg branch.
                query.append(uniquePersonnalCountFinal)
                        .append(selectAll)
                        .append(select)
                        .append(beginInnerSelect);
                // showDetails 2 wins over 1; with 1 but internal calls hidden, the plain label is
                // used.
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                // Outgoing is the first union branch here, so its column names, including USERID,
                // are what the grid levels read.
                query.append(outgoingSelect)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(beginInnerSelect);
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                query.append(incomingSelect)
                        .append(clauses.getIncoming());
                if (isShowInternalCalls) {
                    query.append(union)
                            .append(beginInnerSelect);
                    // With showDetails 0 starter legs take the plain 'Outgoing' label and are
                    // totalled together with external outgoing legs.
                    if (showDetails == 2) {
                        query.append(internalStartDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalStartDetailRowShowDetail1);
                    } else {
                        query.append(outgoingNoDetailShow);
                    }
                    query.append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(beginInnerSelect);
                    // End legs mirror the starter choice, falling back to the plain 'Incoming'
                    // label.
                    if (showDetails == 2) {
                        query.append(internalEndDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalEndDetailRowShowDetail1);
                    } else {
                        query.append(incomingNoDetailShow);
                    }
                    query.append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                }
                // Pages by company, not row: start 20 and length 10 give DENSERANK BETWEEN 21 AND
                // 30, so companies ranked 21 to 30 by name come back with all their direction
                // rows, and only then are those rows sorted by the chosen column.
                query.append(closeSelectAndGroupByDetails)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // Outgoing legs plus, when shown, internal calls credited to their starter company.
            case OUTGOING:
                query.append(companyCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData())
                            .append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query.append(uniquePersonnalOutgoing)
                        .append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERCOMPANYID FROM ")
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE  ");
                }
                query.append(uniquePersonnalCountFinal)
                        .append(selectAll)
                        .append(select)
                        .append(beginInnerSelect);
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }
                query.append(outgoingSelect)
                        .append(clauses.getOutgoing());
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
                    query.append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter());
                }
                query.append(closeSelectAndGroupByDetails)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // Incoming legs plus, when shown, internal calls credited to their end company.
            case INCOMING:
                query.append(companyCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData())
                            .append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query.append(uniquePersonnalIncoming)
                        .append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDCOMPANYID FROM ")
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal)
                        .append(selectAll)
                        .append(select)
                        .append(beginInnerSelect);
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }
                query.append(incomingSelect)
                        .append(clauses.getIncoming());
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
                    query.append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                }
                query.append(closeSelectAndGroupByDetails)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength())
                        .append(orderBy)
                        .append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // An unknown direction leaves empty text, which still passes the substitutions and is
            // what getCompanyCallList runs.
            default:
                query = new StringBuilder();
        }
        // Plain textual replacement of every occurrence, not parameter binding. Example: isHide 1
        // and busy text " 17, 021" make the SQL read "1 = 1" and "IN (17,21)".
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        // Logs the full SQL text at debug level through getLogger.
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;
    }
    /**
     * Builds the direction pie SQL only when internal calls are included: OUTGOING returns an
     * External row and an Internal starter row, INCOMING an External row and an Internal end row,
     * and ALL sums four branches into one External and one Internal row. Otherwise the text stays
     * empty.
     */
    private StringBuilder incomingOutgoingQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Both the request flag and ReportHelper.includeInternalForEntry must hold.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        if(request.getDirection() == OUTGOING && includeInternal) { // Outgoing + internal
            query.append(outgoingSelectInt)
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(internalStarterSelectInt)
                    .append(clauses.getInternalStarter());
        } else if(request.getDirection() == INCOMING && includeInternal) { // Incoming + internal
            query.append(incomingSelectInt)
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(internalEndSelectInt)
                    .append(clauses.getInternalEnd());
        } else if(request.getDirection() == ALL && includeInternal) { // All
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
        // Only :busyCode is replaced; the pie fragments contain no :hidecallcount.
        query = new StringBuilder(query.toString().replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Runs the direction pie query and maps one entity per label row; names carry no company, only
     * direction totals, answered and unanswered in-call seconds and cost.
     */
    @Override
    public List<CallDirectionEntity> getInternalPieChart(final CallListReportRequest request) {
        StringBuilder query = incomingOutgoingQueryBuilder(request);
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
                        .build());
    }

    /**
     * Maps one entity per company with its distinct code-10 user count, largest first.
     */
    @Override
    public List<CallDirectionEntity> getPersonnelPieChart(CallListReportRequest request) {
        StringBuilder query = personnelPieChart(request);
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                CallDirectionEntity.builder()
                        .entityName(resultSet.getString("COMPANYNAMES"))
                        .entityId(resultSet.getLong("COMPANYID"))
                        .uniquePersonnelCountByCompany(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * Builds the personnel pie SQL with the same branch choice per direction as the grid's
     * personnel expression; no marker substitution runs, and an unknown direction returns empty
     * text.
     */
    private StringBuilder personnelPieChart(final CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int isHide = 0;
        if(clauses.getHideCallCount()) {
            isHide = 1;
        }
        switch (request.getDirection()) {
            case ALL:
                query.append(piePersonnelChart)
                        .append(uniquePersonnalIncoming)
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinue)
                        .append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID FROM ")
                        .append(uniquePersonnalOutgoing)
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinue);
                // Both internal sides join the union, each user counted under the company of its
                // side.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ")
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE")
                            .append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ")
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDCOMPANYID,ANSWERCODE ");
                }
                query.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case OUTGOING:
                query.append(piePersonnelChart)
                        .append(uniquePersonnalOutgoing)
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERCOMPANYID FROM ")
                            .append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERCOMPANYID,ANSWERCODE ");
                }
                query.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case INCOMING:
                query.append(piePersonnelChart)
                        .append(uniquePersonnalIncoming)
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDCOMPANYID FROM ")
                            .append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE");
                }
                query.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            default:
                query = new StringBuilder();
        }
        this.getLogger().debug("QUERY:: " + query.toString());
        return query;
    }
    /**
     * Normalises a comma-separated code list for the IN (:busyCode) lists: each entry is trimmed,
     * empties are skipped and the rest are parsed as long and reprinted, so " 17, 021,,5 " becomes
     * "17,21,5". A non-numeric entry throws NumberFormatException and a null argument throws
     * NullPointerException at split.
     */
    private static String busyCodeList(final String busyCodes) {
        StringJoiner codes = new StringJoiner(",");
        for (String code : busyCodes.split(",")) {
            String trimmed = code.trim();
            if (!trimmed.isEmpty()) {
                codes.add(Long.toString(Long.parseLong(trimmed)));
            }
        }
        // An all-empty list returns "-1" so the SQL reads IN (-1) rather than IN (), which is a
        // syntax error.
        if (codes.length() == 0) {
            return "-1";
        }
        return codes.toString();
    }
    /**
     * Turns a grid column index and sort keyword into ORDER BY text built only from fixed column
     * names and the keyword ASC or DESC.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // Null, negative or above-22 indexes fall back to company name ascending before the
        // keyword is read.
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 22) {
            orderKey.append("COMPANYNAMES ASC");
        } else if (Objects.nonNull(orderKeyword) && (orderKeyword.equalsIgnoreCase("ASC") || orderKeyword.equalsIgnoreCase("DESC"))) {
            // Indexes 1 to 22 pick a company-wide column with company name as tie-breaker; index 6
            // with "desc" gives "TOTALUNANSWEREDCALLS desc, COMPANYNAMES ASC ".
            switch (rowNo) {
                case 1:
                    orderKey.append("TOTALCOMPANYCALLCOUNT ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 2:
                    orderKey.append("TOTALLEGS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 3:
                    orderKey.append("TOTALANSWEREDCOUNTS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 4:
                    orderKey.append("SUMANSWEREDCALLRATIO ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 5:
                    orderKey.append("TOTALANSWER10CALLSUM ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 6:
                    orderKey.append("TOTALUNANSWEREDCALLS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 7:
                    orderKey.append("SUMMISSEDCALLRATIO ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 8:
                    orderKey.append("TOTALUSERMISSEDCOUNTS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 9:
                    orderKey.append("SUMUSERMISSEDCALLRATIO ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 10:
                    orderKey.append("TOTALSHORTANSWEREDCOUNTS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 11:
                    orderKey.append("TOTALAVGUNANSWEREDDURATIONS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 12:
                    orderKey.append("SUMSHORTANSWEREDCALLRATIO ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 13:
                    orderKey.append("TOTALBUSYCOUNTS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 14:
                    orderKey.append("SUMBUSYRATIO ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 15:
                    orderKey.append("TOTALFAULTCOUNTS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 16:
                    orderKey.append("SUMFAULTRATIO ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 17:
                    orderKey.append("TOTALDURATIONS ").append(orderKeyword).append(", COMPANYNAMES ASC ");
                    break;
                case 18:
                    orderKey.append("TOTALAVGDURATIONS ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 19:
                    orderKey.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 20:
                    orderKey.append("AVGDURATIONPERSONNEL ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 21:
                    orderKey.append("TOTALCOSTS ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                case 22:
                    orderKey.append("TOTALAVGCOSTS ").append(orderKeyword).append(", COMPANYNAMES asc ");
                    break;
                // Index 0 sorts by company name in the requested direction.
                default:
                    orderKey.append("COMPANYNAMES ").append(orderKeyword);
            }
        } else {
            orderKey.append("COMPANYNAMES ASC");
        }
        return orderKey;
    }
}
