/*
 * Builds and runs SQL Server report queries that break call legs down by site and call direction.
 * There are three reports: a paged site grid, an external-versus-internal pie and a per-site pie
 * of unique personnel. Each public method hands the request to a private builder, which takes
 * filter text from FilterSelector.createWhereClause and splices it after fixed SQL fragments held
 * in StringBuilder fields. The grid and internal-pie builders then replace the :hidecallcount and
 * :busyCode tokens as plain text, because JdbcTemplate runs the finished string with no bound
 * parameters. The row mappers read columns by the aliases those fragments define, so renaming an
 * alias means changing the matching getter call too.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionSiteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose only injected state is the JdbcTemplate. Every StringBuilder field below
 * is a fragment that the builders copy into a new local query and never modify, so each call
 * starts from the same text.
 */
@Repository
public class CallDirectionSiteRepository implements ICallDirectionSiteRepository, LoggerSupport {

    /**
     * Values of request.getDirection().
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Set once by the constructor. Each public method passes it plain SQL with no arguments, so
     * every token must already be substituted by the builder.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps duplicate rows, which the leg-level grid branches rely on, since two legs
     * with identical column values must both add to the sums. In the personnel branches duplicates
     * do no harm because those branches end in COUNT(DISTINCT).
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder siteCountLimit = new StringBuilder("DECLARE @limit int = 99; ");

    /**
     * Opens each leg-level branch of the grid union. A label fragment must follow, then one of the
     * per-leg column fragments, in that order, so that columns line up across the UNION ALL
     * branches.
     */
    private final StringBuilder beginInnerSelect = new StringBuilder(" SELECT si.SITENAME AS SITENAME, ");
    /**
     * Labels used when details are off, and for internal legs when showDetails is neither 1 nor 2.
     * Internal starter legs then merge into the Outgoing row of their site and internal end legs
     * into the Incoming row.
     */
    private final StringBuilder outgoingNoDetailShow=new StringBuilder(" \'Outgoing\' AS CALLDIRTYPE, ");
    private final StringBuilder incomingNoDetailShow =new StringBuilder(" \'Incoming\' AS CALLDIRTYPE, ");

    /**
     * Labels for external legs, used only when showDetails is 1 and internal calls are shown, so
     * that external and internal legs land on separate rows of a site.
     */
    private final StringBuilder outgoingDetailRowShowDetail1=new StringBuilder(" \'Outgoing_external\' AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail1=new StringBuilder(" \'Incoming_external\' AS CALLDIRTYPE, ");

    /**
     * Labels for internal legs when showDetails is 1, giving starter-side legs and end-side legs
     * their own rows.
     */
    private final StringBuilder internalStartDetailRowShowDetail1=new StringBuilder(" \'Outgoing_Internal\' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail1=new StringBuilder(" \'Incoming_Internal\' AS CALLDIRTYPE, ");

    /**
     * Labels for showDetails 2: the leg's own CALLDIRTYPE column from the call table, cast to
     * text, plus a direction suffix, so each stored value and direction gets its own row per site.
     * A NULL value yields just the suffix, because CONCAT treats NULL as empty text.
     */
    private final StringBuilder outgoingDetailRowShowDetail2=new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), \' Outgoing\') AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail2=new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), \' Incoming\') AS CALLDIRTYPE, ");

    /**
     * Fixed labels for internal starter and end legs when showDetails is 2. They are string
     * literals, so every union branch produces a text CALLDIRTYPE.
     */
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" \'6\' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" \'7\' AS CALLDIRTYPE, ");

    /**
     * Closes the derived table opened by combineSelect and sums its one-row aggregates into one
     * row per CALLDIRTYPE label.
     */
    private final StringBuilder groupBy =new StringBuilder(" )site GROUP BY CALLDIRTYPE ");

    /**
     * Opens the uniquePersonnalCountBySite CTE. The inner select sets USERID to NULL unless
     * ANSWERCODE is 10, and COUNT(DISTINCT) ignores NULLs, so only users on legs with code 10 are
     * counted per STARTERSITEID. A table fragment, its filter text, uniquePersonnalCountGroupBy
     * and uniquePersonnalCountFinal must follow.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountBySite AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYSITE, STARTERSITEID FROM ( " +
                                                                        "SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,STARTERSITEID FROM ");
    /**
     * Same CTE, but starting with a comma so it continues the WITH list already opened by
     * clauses.getWithData(); reportBuilder uses it only when that text is not empty.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountBySite AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYSITE, STARTERSITEID FROM ( " +
                                                                                "SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,STARTERSITEID FROM ");
    /**
     * Table fragments that set the aliases. The filter text for the matching direction (incoming,
     * outgoing, internal end, internal starter) is appended right after each one.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    /**
     * Deduplicates by site, user and answer code before the distinct count. The internal branches
     * write their own GROUP BY using STARTERUSERID or ENDUSERID instead.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY STARTERSITEID, USERID, ANSWERCODE ");
    /**
     * Closes derived table B, groups the distinct count by STARTERSITEID and closes the CTE. UNION
     * ALL takes column names from its first branch, so internal end rows read by ENDSITEID appear
     * here under STARTERSITEID.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by STARTERSITEID) ");

    /**
     * One-row aggregate over filtered outgoing legs for the internal pie. ANSWERCODE 10 counts
     * toward answeredcount and 30 or more toward shortansweredcount. Codes 20 to 29 count toward
     * missedcount when ISFAULT != 1 and CAUSECODE is either outside the busy list or NULL. Both
     * induration sums are elapsed seconds minus DURATION, and callCount counts legs with SITE1ST =
     * 1. With no GROUP BY it returns exactly one row even when no leg matches: COUNT is 0 and the
     * sums are NULL.
     */
    private final StringBuilder outgoingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, " +
                                                                      "SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
            "SUM(oc.DURATION) AS duration, " +
            "SUM(oc.COST) AS cost, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) " +
            "AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END) " +
            "AS unansweredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) " +
            "AS shortansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) " +
            "AS isfault, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) " +
            "IN (:busyCode) THEN 1 ELSE 0 END)" +
            " AS bcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) " +
            "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Outgoingcalls oc ");

    /**
     * Same aggregate over incoming legs. The fragment ends at the alias ic so the incoming filter
     * text can follow directly.
     */
    private final StringBuilder incomingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, " +
                                                                      "SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
            "SUM(ic.DURATION) AS duration, " +
            "SUM(ic.COST) AS cost, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 " +
            "ELSE 0 END) " +
            "AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) " +
            "AS unansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) " +
            "AS shortansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) " +
            "AS isfault, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode)" +
            " THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Incomingcalls ic ");

    /**
     * Internal starter-side aggregate. callCount is fixed at 0, so internal legs add to the leg
     * count and other sums but never to the call count.
     */
    private final StringBuilder internalStarterSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, " +
                                                                             "SUM(CAST( 0 AS int)) AS callCount, " +
            "SUM(ints.DURATION) AS duration, " +
            "SUM(ints.COST) AS cost, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) " +
            "AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END) " +
            "AS unansweredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) " +
            "AS shortansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) " +
            "AS isfault, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) " +
            "IN (:busyCode) THEN 1 ELSE 0 END)" +
            " AS bcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE = 10) " +
            "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Internalcalls ints ");

    /**
     * Internal end-side aggregate of the same shape. It is also labelled 'Internal', so under
     * combineSelect and groupBy both internal sides merge into one Internal row.
     */
    private final StringBuilder internalEndSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, " +
                                                                         "SUM(CAST( 0 AS int)) AS callCount, " +
            "SUM(inte.DURATION) AS duration, " +
            "SUM(inte.COST) AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) " +
            "AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END) " +
            "AS unansweredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) " +
            "AS shortansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) " +
            "AS isfault, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) " +
            "IN (:busyCode) THEN 1 ELSE 0 END)" +
            " AS bcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) " +
            "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            "ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            "ELSE 0 END) AS unansweredinduration " +
            "FROM Internalcalls inte ");

    /**
     * Wraps the four aggregates used for direction ALL so that groupBy can sum them per label.
     * Example: incoming external COUNT 5 and outgoing external COUNT 7 give one External row with
     * COUNT 12.
     */
    private final StringBuilder combineSelect = new StringBuilder("SELECT " +
            "CALLDIRTYPE, " +
            "SUM(site.count)           AS COUNT, " +
            "SUM(site.callCount)       AS callCount, " +
            "SUM(site.duration)        AS duration, " +
            "SUM(site.cost)            AS cost, " +
            "SUM(answeredcount)        AS answeredcount, " +
            "SUM(unansweredcount)      AS unansweredcount, " +
            "SUM(shortansweredcount)   AS shortansweredcount, " +
            "SUM(isfault)              AS isfault, " +
            "SUM(bcount)               AS bcount," +
            "SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration, " +
            "SUM(unansweredinduration) AS unansweredinduration " +
            "FROM ( ");

    /**
     * Per-leg columns for outgoing legs in the grid union. Each leg gives LEGCOUNT 1, its USERID
     * only when ANSWERCODE is 10, SITE1ST with NULL read as 0, and 0/1 flags that the outer levels
     * sum. ANSWER10CALL is elapsed seconds minus DURATION on code-10 legs; UNANSWEREDDURATION does
     * the same for other legs, but only when end is after start. Because of the LEFT JOIN on
     * STARTERSITEID, a leg with no matching site still counts, under a NULL SITENAME.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(
            " 1 AS LEGCOUNT, " +
                    "CASE WHEN ANSWERCODE = 10 THEN " +
                    " USERID " +
                    " END  " +
                    " AS " +
                    "   USERID, " +
                    "CASE WHEN (SITE1ST IS NULL) THEN 0 ELSE SITE1ST END AS SITE1ST, " +
                    "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
                    "DURATION AS DURATION, " +
                    "COST AS COST, " +
                    "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
                    " ELSE 0 END AS ANSWER10CALL, " +
                    "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
                    "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT," +
                    " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) " +
                    "THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
                    "si.SITEID AS SITEID " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID ");
    /**
     * Incoming counterpart of outgoingSelect. It also joins Sites on STARTERSITEID, so each
     * incoming leg is credited to the site held in that column.
     */
    private final StringBuilder incomingSelect = new StringBuilder(
            " 1 AS LEGCOUNT, " +
                    "CASE WHEN ANSWERCODE = 10 THEN " +
                    " USERID " +
                    " END  " +
                    " AS " +
                    "   USERID, " +
                    "CASE WHEN (SITE1ST IS NULL) THEN 0 ELSE SITE1ST END AS SITE1ST, " +
                    "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
                    "DURATION AS DURATION, " +
                    "COST AS COST, " +
                    "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
                    " ELSE 0 END AS ANSWER10CALL, " +
                    "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
                    "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END " +
                    "  AS BCOUNT," +
                    " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) " +
                    "THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
                    "si.SITEID AS SITEID " +
                    "FROM Incomingcalls ic WITH (NOLOCK) " +
                    "LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID ");

    /**
     * Internal starter-side legs. STARTERUSERID sits in the USERID position of the union, and
     * SITE1ST is 0, so these legs never raise TOTALSITECOUNT.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
            " 1 AS LEGCOUNT, " +
                    "CASE WHEN ANSWERCODE = 10 THEN " +
                    " STARTERUSERID " +
                    " END  " +
                    " AS " +
                    "   STARTERUSERID, " +
                    "CAST(0 AS INT) AS SITE1ST, " +
                    "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
                    "DURATION AS DURATION, " +
                    "COST AS COST, " +
                    "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
                    " ELSE 0 END AS ANSWER10CALL, " +
                    "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
                    "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END " +
                    "  AS BCOUNT," +
                    " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) " +
                    "THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
                    "si.SITEID AS SITEID " +
                    "FROM Internalcalls ints WITH (NOLOCK) " +
                    "LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID ");

    /**
     * Internal end-side legs, joined to Sites on ENDSITEID so each leg counts for the receiving
     * site, with ENDUSERID in the USERID position.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(
            " 1 AS LEGCOUNT, " +
                    "CASE WHEN ANSWERCODE = 10 THEN " +
                    " ENDUSERID " +
                    " END  " +
                    " AS " +
                    "   ENDUSERID, " +
                    "CAST(0 AS INT) AS SITE1ST, " +
                    "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, " +
                    "DURATION AS DURATION, " +
                    "COST AS COST, " +
                    "CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END AS ANSWEREDCOUNT, " +
                    "CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION " +
                    " ELSE 0 END AS ANSWER10CALL, " +
                    "CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, " +
                    "CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END AS ISFAULT, " +
                    "CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS BCOUNT," +
                    " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, " +
                    "CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) " +
                    "THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, " +
                    "si.SITEID AS SITEID " +
                    "FROM Internalcalls inte WITH (NOLOCK) " +
                    "LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID ");

    /**
     * Nested grid select, read from the innermost level outward. Windowed sums per SITENAME and
     * CALLDIRTYPE put type totals on each leg row. The next level keeps one row per type with
     * COUNT(DISTINCT USERID). ROW_NUMBER numbers the types within a site, and MAX of that number
     * gives DISTINCTCALLDIRCOUNT. Windowed sums over SITENAME plus that per-site constant give the
     * site totals. The outermost level regroups, adds averages and ratios, and ranks sites. Ratios
     * divide by a DECIMAL cast to avoid integer division: 8 answered of 10 legs gives 0.8000,
     * while 10 of 10 hits the ELSE branch and gives 1.
     */
    private final StringBuilder select = new StringBuilder(" SELECT SITENAME AS SITENAMES, SITEID AS SITEID, CASE WHEN CALLDIRROWNO = @limit THEN \'-1\' ELSE CALLDIRTYPE END CALLDIRTYPE, " +
                                                           "SUM(TOTALLEGCOUNT) TOTALLEGCOUNT, " +
                                                          "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALSITECOUNT) END TOTALSITECOUNT, " +
                                                          "CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) " +
                                                          "ELSE 0 END AS TOTALAVGDURATION, SUM(TOTALDURATION) TOTALDURATION, " +
                                                          "CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 " +
                                                          "ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(TOTALANSWEREDCOUNT) AS float) " +
                                                          " END AS ANSWER10CALLSUM, " +
                                                          "CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 " +
                                                          "ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / CAST(SUM(TOTALUNANSWERED) AS float) END AS TOTALAVGUNANSWEREDDURATION, " +
                                                          "CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) " +
                                                          "ELSE 0 END AS TOTALAVGCOST, SUM(TOTALCOST) TOTALCOST, " +
                                                          "SUM(TOTALANSWEREDCOUNT) TOTALANSWEREDCOUNT, " +
                                                          "SUM(TOTALUSERMISSEDCOUNT) TOTALUSERMISSEDCOUNT, " +
                                                          "SUM(TOTALSHORTDURATIONCOUNT) TOTALSHORTDURATIONCOUNT, " +
                                                          "SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, " +
                                                          "SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT," +
                                                          "SUM(TOTALUNANSWERED) TOTALUNANSWERED, " +
                                                          "SUM(ISNULL(UNIQUEPERSONNELCOUNT, 0))  AS UNIQUEPERSONNELCOUNT, " +
                                                          " CASE WHEN SUM(UNIQUEPERSONNELCOUNT) = 0 THEN 0" +
                                                          " ELSE CAST(CAST(SUM(TOTALDURATION) AS float) / CAST(SUM(UNIQUEPERSONNELCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                                                          " AS AVGDURATIONPERSONNEL," +
                                                          "DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALSITECALLCOUNT, " +
        "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALDURATIONS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATIONS, TOTALDURATIONS, " +
                                                          "CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 " +
                                                          "ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float) " +
                                                          " END AS TOTALANSWER10CALLSUM, " +
                                                          "CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 " +
                                                          "ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) / CAST(TOTALUNANSWEREDCALLS AS float) END AS TOTALAVGUNANSWEREDDURATIONS," +
                                                          "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOSTS, TOTALCOSTS, " +
        "TOTALUNANSWEREDCALLS, " +
        "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALUNANSWEREDCALLS/cast(TOTALLEGS AS DECIMAL(19,4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMMISSEDCALLRATIO, " +
        "MISSEDCALLRATIO AS MISSEDCALLRATIO, " +
                                                          "TOTALANSWEREDCOUNTS, " +
                                                          "TOTALFAULTCOUNTS, " +
                                                          "TOTALBUSYCOUNTS, " +
                                                          "TOTALSHORTDURATIONCOUNTS, " +
                                                          "TOTALUSERMISSEDCOUNTS, " +
        "CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 THEN CAST(TOTALANSWEREDCOUNTS / cast(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMANSWEREDCALLRATIO, " +
        "ANSWEREDCALLRATIO AS ANSWEREDCALLRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 THEN CAST(TOTALFAULTCOUNTS / cast(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMFAULTRATIO, " +
        "FAULTRATIO AS FAULTRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 THEN CAST(TOTALBUSYCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMBUSYRATIO, " +
        "BUSYRATIO AS BUSYRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALSHORTDURATIONCOUNTS) > 0 THEN CAST(TOTALSHORTDURATIONCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMSHORTDURATIONRATIO, " +
        "SHORTDURATIONRATIO AS SHORTDURATIONRATIO, " +
        "CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 THEN CAST(TOTALUSERMISSEDCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMUSERMISSEDCALLRATIO, " +
        "USERMISSEDCALLRATIO AS USERMISSEDCALLRATIO," +
                                                          "DENSE_RANK() OVER (ORDER BY SITENAME) AS DENSERANK " +
        "FROM (SELECT *, SUM(TOTALLEGCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALLEGS, " +
        "SUM(USERID) AS  UNIQUEPERSONNELCOUNT," +
        "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALSITECOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) END TOTALSITECALLCOUNT, " +
        "SUM(TOTALDURATION) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALDURATIONS, " +
        "SUM(TOTALCOST) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALCOSTS, " +
        "SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALANSWER10CALLSUM, " +
        "SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDDURATIONS, " +
        "SUM(TOTALUNANSWERED) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDCALLS, " +
        "SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALANSWEREDCOUNTS, " +
        "SUM(TOTALFAULTCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALFAULTCOUNTS, " +
        "SUM(TOTALBUSYCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALBUSYCOUNTS, " +
        "SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALSHORTDURATIONCOUNTS, " +
        "SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALUSERMISSEDCOUNTS, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN CAST(TOTALANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  ANSWEREDCALLRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 THEN CAST(TOTALFAULTCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  FAULTRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 THEN CAST(TOTALBUSYCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS BUSYRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALSHORTDURATIONCOUNT) > 0 THEN CAST(TOTALSHORTDURATIONCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SHORTDURATIONRATIO, " +
        "CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 THEN CAST(TOTALUSERMISSEDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  USERMISSEDCALLRATIO," +
        "CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 THEN CAST(TOTALUNANSWERED/CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS MISSEDCALLRATIO " +
        "FROM (SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO, MAX(ROWNO) OVER (PARTITION BY SITENAME) AS DISTINCTCALLDIRCOUNT " +
        "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITENAME ORDER BY SITENAME) AS ROWNO " +
        "FROM (SELECT SITENAME, SITEID, CALLDIRTYPE, TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALSITECOUNT END TOTALSITECOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT,TOTALUNANSWERED, COUNT(DISTINCT USERID) AS USERID " +
        "FROM (SELECT DISTINCT *, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(SITE1ST) OVER (PARTITION BY SITENAME, CALLDIRTYPE) END AS TOTALSITECOUNT, " +
        "SUM(LEGCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALLEGCOUNT, " +
        "SUM(DURATION) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALDURATION, " +
        "SUM(ANSWER10CALL) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS ANSWER10CALLSUM, " +
        "SUM(UNANSWEREDDURATION) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION, " +
        "SUM(COST) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALCOST, " +
        "SUM(ANSWEREDCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALANSWEREDCOUNT, " +
        "SUM(ISFAULT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALFAULTCOUNT, " +
        "SUM(BCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALBUSYCOUNT, " +
        "SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALSHORTDURATIONCOUNT, " +
        "SUM(USERMISSEDCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALUSERMISSEDCOUNT, " +
        "SUM(UNANSWERED) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALUNANSWERED " +
        "FROM ( ");

    /**
     * Outer wrapper, so the grid result (alias G) can be left-joined to the personnel CTE and
     * filtered on DENSERANK. A window alias cannot be used in the WHERE of the select that defines
     * it.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM ( ");
    /**
     * Closes the nesting opened by select, from the inside out. A is the leg union; the GROUP BY
     * after B belongs to the distinct-user level; C feeds ROW_NUMBER; the GROUP BY after D belongs
     * to the CALLDIRROWNO level and the one after E to the site-totals level; F is read by the
     * outermost select. Each bracket here pairs with a FROM ( in select, so adding a level there
     * needs a matching close here.
     */
    private final StringBuilder closeSelectAndGroupByDetails = new StringBuilder(" ) A) B GROUP BY SITENAME, SITEID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALSITECOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) C) D GROUP BY SITENAME, SITEID, USERID, CALLDIRTYPE, TOTALLEGCOUNT, TOTALSITECOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) E GROUP BY SITENAME,SITEID, CALLDIRROWNO,DISTINCTCALLDIRCOUNT,CALLDIRTYPE," +
                                                                                                                                                                                                                                                                                                         "TOTALLEGCOUNT,TOTALSITECOUNT, TOTALDURATION ,ANSWER10CALLSUM," +
                                                                                                                                                                                                                                                                                                         "TOTALUNANSWEREDDURATION,TOTALCOST," +
                                                                                                                                                                                                                                                                                                         "USERID,TOTALANSWEREDCOUNT,TOTALFAULTCOUNT," +
                                                                                                                                                                                                                                                                                                         " TOTALBUSYCOUNT,TOTALUSERMISSEDCOUNT," +
                                                                                                                                                                                                                                                                                                         "TOTALUNANSWERED,TOTALSHORTDURATIONCOUNT ,ROWNO) F ");
    private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(" GROUP BY SITENAME, SITEID, CASE WHEN CALLDIRROWNO = @limit THEN \'-1\' ELSE CALLDIRTYPE END, " +
            "DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALSITECALLCOUNT, " +
            "TOTALDURATIONS, " +
            "TOTALANSWER10CALLSUM, " +
            "TOTALUNANSWEREDDURATIONS, " +
            "TOTALCOSTS, TOTALUNANSWEREDCALLS, " +
            "MISSEDCALLRATIO, " +
            "TOTALANSWEREDCOUNTS, " +
            "TOTALFAULTCOUNTS, " +
            "TOTALBUSYCOUNTS, " +
            "TOTALSHORTDURATIONCOUNTS, " +
            "TOTALUSERMISSEDCOUNTS, " +
            "ANSWEREDCALLRATIO, " +
            "FAULTRATIO, " +
            "BUSYRATIO, " +
            "SHORTDURATIONRATIO, " +
            "USERMISSEDCALLRATIO ");
    /**
     * Closes the outer wrapper as G and left-joins the personnel CTE on site id. Sites with no
     * code-10 legs are kept, with UNIQUEPERSONCOUNTBYSITE left NULL. The WHERE condition is
     * appended by reportBuilder.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) G LEFT JOIN uniquePersonnalCountBySite UC on UC.STARTERSITEID = G.SITEID WHERE ");
    /**
     * Followed by a sort list. The grid appends setOrderAndSort output after its page filter; the
     * personnel pie appends a fixed descending count after its final GROUP BY.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Opens the personnel pie query, which counts distinct users on code-10 legs per SITEID and
     * takes site names from a LEFT JOIN to Sites. Later UNION ALL branches take the USERID and
     * SITEID names of this first branch.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.SITEID, D.SITENAME AS SITENAMES " +
                                                                      "FROM ( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, SITEID FROM ");
    /**
     * Deduplicates per site, user and answer code before the outer distinct count. Internal
     * branches supply their own GROUP BY text.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY SITEID, USERID, ANSWERCODE ");
    /**
     * Closes derived table B, joins site names and groups per site, so each output row is one site
     * with its distinct user count.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Sites AS D ON B.SITEID = D.SITEID " +
                                                                           "GROUP BY B.SITEID, D.SITENAME ");

    /**
     * Runs the grid query and maps one entity per site-and-direction row. Per-row values and site
     * totals come from the same result row, so every row of a site repeats that site's totals.
     * JDBC getters return 0 for SQL NULL, so a site absent from the personnel CTE maps to
     * uniquePersonnelCountBySite 0.
     */
    @Override
    public List<CallDirectionEntity> getSiteCallList(CallListReportRequest reportInput) {
        StringBuilder query = reportBuilder(reportInput);
        // With getCompanyNameTrim set, the name keeps the trimmed text after its first comma:
        // 'North, Depot A' becomes 'Depot A'. A name without a comma is kept whole, since indexOf
        // returns -1 and substring then starts at 0.
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> CallDirectionEntity.builder()
                        .entityName(reportInput.getCompanyNameTrim() && resultSet.getString("SITENAMES") != null ? resultSet.getString("SITENAMES").substring(resultSet.getString("SITENAMES").indexOf(",") + 1).trim() : resultSet.getString("SITENAMES"))
                        .entityId(resultSet.getLong("SITEID"))
                        .callDirection(resultSet.getString("CALLDIRTYPE"))
                        .legCount(resultSet.getLong("TOTALLEGCOUNT"))
                        .callCount(resultSet.getLong("TOTALSITECOUNT"))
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
                        .totalCallCount(resultSet.getLong("TOTALSITECALLCOUNT"))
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
                        .uniquePersonnelCountBySite(resultSet.getLong("UNIQUEPERSONCOUNTBYSITE"))
                        .build());
    }

    private StringBuilder reportBuilder(CallListReportRequest request) {
        // One clauses object supplies every filter, so the CTE and the leg union get identical
        // filter text for each table.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int  showDetails=request.getShowDetails();
        // Becomes the literal that replaces :hidecallcount; a value of 1 zeroes every
        // TOTALSITECOUNT and TOTALSITECALLCOUNT column.
        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;

        switch (request.getDirection()) {
            case OUTGOING:
                query.append(siteCountLimit);
                // Non-empty WITH data has already opened the WITH list, so the comma-led CTE
                // variant is needed here.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query
                        .append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);

                // Internal starter legs join the outgoing personnel count only when internal calls
                // are shown, matching the grid union below.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERSITEID FROM ").
                                    append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERSITEID, ANSWERCODE ");
                }
                // The CTE ends here. The first union branch appended after this point fixes the
                // column names for the whole union.
                query.append(uniquePersonnalCountFinal).append(selectAll).append(select).append(beginInnerSelect);

                // Label precedence for outgoing external legs: showDetails 2 wins; the external
                // label needs both showDetails 1 and internal calls shown; otherwise the plain
                // Outgoing label is used.
                if(showDetails == 2){
                    query.append(outgoingDetailRowShowDetail2);
                }
                else if(showDetails == 1 && isShowInternalCalls){
                    query.append(outgoingDetailRowShowDetail1);
                }
                else {
                    query.append(outgoingNoDetailShow);
                }
                query.append(outgoingSelect).append(clauses.getOutgoing());

                // Internal starter legs join the outgoing grid, and with details off they reuse
                // the Outgoing label. Example: 3 external and 2 internal legs at one site give one
                // Outgoing row with TOTALLEGCOUNT 5 when showDetails is 0, but separate rows of 3
                // and 2 when it is 1.
                if (isShowInternalCalls) {
                    query.append(union).append(beginInnerSelect);

                    if(showDetails==2){
                        query.append(internalStartDetailRowShowDetail2);
                    }
                    else if(showDetails == 1){
                        query.append(internalStartDetailRowShowDetail1);
                    }
                    else
                        query.append(outgoingNoDetailShow);
                    query
                            .append(innerSelectForStarterInternal).append(clauses.getInternalStarter());
                }
                // Pages by site, not by row. DENSERANK numbers sites by name, so start 0 and
                // length 25 give BETWEEN 1 AND 25 and keep every direction row of the first 25
                // site names. The ORDER BY then sorts only the rows on that page.
                query.append(closeSelectAndGroupByDetails).append(closeSelectAndGroupByTotals).append(closeSelectAll)
                         .append(" DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength()).append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // Mirror of OUTGOING, using incoming legs and, when shown, internal end legs.
            case INCOMING:
                query.append(siteCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query
                        .append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy);


                // End-side internal legs count users by ENDUSERID and sites by ENDSITEID. The
                // union stores them under the first branch's STARTERSITEID name, which is what the
                // final join reads.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDSITEID FROM ").append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(selectAll).append(select).append(beginInnerSelect);

                if(showDetails==2){
                    query.append(incomingDetailRowShowDetail2);
                }
                else if(showDetails == 1 && isShowInternalCalls){
                    query.append(incomingDetailRowShowDetail1);
                }
                else{
                    query.append(incomingNoDetailShow);
                }
                query.append(incomingSelect).append(clauses.getIncoming());

                // Internal end legs reuse the Incoming label when details are off, so they merge
                // into the Incoming row of their site.
                if (isShowInternalCalls) {
                    query.append(union).append(beginInnerSelect);

                    if(showDetails==2){
                        query.append(internalEndDetailRowShowDetail2);
                    }
                    else if(showDetails==1){
                        query.append(internalEndDetailRowShowDetail1);
                    }
                    else{
                        query.append(incomingNoDetailShow);
                    }
                    query
                            .append(innerSelectForEndInternal).append(clauses.getInternalEnd());
                }
                query.append(closeSelectAndGroupByDetails).append(closeSelectAndGroupByTotals).append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength()).append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            // ALL puts incoming and outgoing legs into both the CTE and the leg union, plus both
            // internal sides when shown. The outgoing leg branch comes first, so its column names
            // label the grid union.
            case ALL:
                query.append(siteCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Incoming is the first CTE branch here, so the outgoing and internal branches
                // after it are read under its USERID and STARTERSITEID names.
                query
                        .append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                        .append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, STARTERSITEID FROM ").
                                append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);

                // Both internal sides add to site users: starter legs by their starter site, end
                // legs by their end site.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERSITEID FROM ").
                            append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).
                            append("GROUP BY STARTERUSERID, STARTERSITEID,ANSWERCODE ")
                            .append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDSITEID FROM ").append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(selectAll).append(select).append(beginInnerSelect);

                if(showDetails==2){
                    query.append(outgoingDetailRowShowDetail2);
                }
                else if(showDetails == 1 && isShowInternalCalls){
                    query.append(outgoingDetailRowShowDetail1);
                }
                else{
                    query.append(outgoingNoDetailShow);
                }
                // Labels for each direction are chosen independently, with the same precedence as
                // in the single-direction branches.
                query
                        .append(outgoingSelect).append(clauses.getOutgoing()).
                        append(union).append(beginInnerSelect);
                if(showDetails == 2){
                    query.append(incomingDetailRowShowDetail2);
                }
                else if(showDetails==1 && isShowInternalCalls){
                    query.append(incomingDetailRowShowDetail1);
                }
                else{
                    query.append(incomingNoDetailShow);
                }
                query
                        .append(incomingSelect).append(clauses.getIncoming());

                // Internal starter legs take the outgoing labels and end legs the incoming labels,
                // so with details off they merge into the Outgoing and Incoming rows.
                if (isShowInternalCalls) {
                    query.append(union).
                            append(beginInnerSelect);
                    if(showDetails == 2){
                        query.append(internalStartDetailRowShowDetail2);
                    }
                    else if(showDetails == 1){
                        query.append(internalStartDetailRowShowDetail1);
                    }
                    else{
                        query.append(outgoingNoDetailShow);
                    }
                    query
                            .append(innerSelectForStarterInternal).append(clauses.getInternalStarter())
                            .append(union).append(beginInnerSelect);

                    if(showDetails == 2){
                        query.append(internalEndDetailRowShowDetail2);
                    }
                    else if(showDetails==1){
                        query.append(internalEndDetailRowShowDetail1);
                    }
                    else{
                        query.append(incomingNoDetailShow);
                    }
                    query
                            .append(innerSelectForEndInternal).append(clauses.getInternalEnd()
                            );
                }
                // Same closing sequence, page filter and ORDER BY as in the other branches.
                query.append(closeSelectAndGroupByDetails).append(closeSelectAndGroupByTotals).append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ").append(request.getStart() + 1).append(" AND ").append(request.getStart() + request.getLength()).append(orderBy).append(setOrderAndSort(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
                break;
            default:
                query = new StringBuilder();
        }
        // Tokens are substituted as text because the query runs without parameters: :hidecallcount
        // becomes 0 or 1, and :busyCode becomes the list rebuilt by busyCodeList, e.g. '17,34,5'.
        // The replacement runs over the whole text, so a token inside filter clauses is replaced
        // as well.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        // Logs the final SQL at debug level, after substitution.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the internal pie query from one-row aggregates joined by UNION ALL. OUTGOING pairs
     * outgoing legs with internal starter legs, and INCOMING pairs incoming legs with internal end
     * legs; each gives one External row and one Internal row. ALL feeds all four aggregates
     * through combineSelect and groupBy, which also ends in those two rows.
     */
    private StringBuilder incomingOutgoingQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // Both the request flag and ReportHelper.includeInternalForEntry must be true for any
        // branch to append text.
        boolean includeInternal = request.isShowInternalCalls() &&
                ReportHelper.includeInternalForEntry(request);

        if (request.getDirection() == OUTGOING && includeInternal) {
            query.
                    append(outgoingSelectInt).append(clauses.getOutgoing()).append(union).append(internalStarterSelectInt).append(clauses.getInternalStarter());
        } else if (request.getDirection() == INCOMING && includeInternal) {
            query.
                    append(incomingSelectInt).append(clauses.getIncoming()).append(union).append(internalEndSelectInt).append(clauses.getInternalEnd());

        } else if (request.getDirection() == ALL && includeInternal) {
            query
                    .append(combineSelect).append(incomingSelectInt).append(clauses.getIncoming()).append(union).append(outgoingSelectInt).append(clauses.getOutgoing())
                    .append(union).append(internalEndSelectInt).append(clauses.getInternalEnd()).append(union)
                    .append(internalStarterSelectInt).append(clauses.getInternalStarter())
                    .append(groupBy);

        }
        // These fragments contain :busyCode but not :hidecallcount, so only the busy list is
        // substituted.
        query = new StringBuilder(query.toString().replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Rebuilds the comma-separated busy code list from parsed longs, so only digits, minus signs
     * and commas reach the SQL text. Example: " 17, 034,5" becomes "17,34,5". A non-numeric entry
     * throws NumberFormatException before any query runs. Null input is returned unchanged, and
     * input without any code gives the services' "-1".
     */
    private static String busyCodeList(String busyArrayStr) {
        if (busyArrayStr == null) {
            return busyArrayStr;
        }
        // Blank entries, such as the gap in '1,,2', are skipped rather than parsed.
        StringJoiner codes = new StringJoiner(",");
        for (String code : busyArrayStr.split(",")) {
            if (!code.trim().isEmpty()) {
                codes.add(Long.toString(Long.parseLong(code.trim())));
            }
        }
        return codes.length() == 0 ? "-1" : codes.toString();
    }

    /**
     * Maps each External or Internal row, reading the lower-case aliases defined by the aggregate
     * fragments. NULL sums from a side with no legs map to 0.
     */
    @Override
    public List<CallDirectionEntity> getInternalPieChart(CallListReportRequest request) {
        StringBuilder query = incomingOutgoingQueryBuilder(request);
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) ->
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
     * Runs the personnel pie query and maps one entity per site with its distinct user count,
     * applying the same first-comma name trim as the grid.
     */
    @Override
    public List<CallDirectionEntity> getPersonnelPieChart(CallListReportRequest request) {
        StringBuilder query = personnelPieChart(request);
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> CallDirectionEntity.builder()
                        .entityName(request.getCompanyNameTrim() && resultSet.getString("SITENAMES") != null ? resultSet.getString("SITENAMES").substring(resultSet.getString("SITENAMES").indexOf(",") + 1).trim() : resultSet.getString("SITENAMES"))
                        .entityId(resultSet.getLong("SITEID"))
                        .uniquePersonnelCountBySite(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * Builds the personnel pie SQL per direction. It uses the same table and filter choices as the
     * grid's personnel CTE, but counts per SITEID and orders by the count, highest first. The pie
     * fragments hold no tokens, so no substitution step follows.
     */
    private StringBuilder personnelPieChart(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        boolean isShowInternalCalls = request.isShowInternalCalls();

        switch (request.getDirection()) {
            case OUTGOING:
                query
                        .append(piePersonnelChart).append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERSITEID FROM ").
                            append(uniquePersonnalInternalStart).append(clauses.getInternalStarter())
                    .append("GROUP BY STARTERUSERID, STARTERSITEID,ANSWERCODE ");
                }
                query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case INCOMING:
                query
                        .append(piePersonnelChart).append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDSITEID FROM ").
                            append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID,ANSWERCODE ");
                }
                query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");

                break;
            // ALL counts incoming and outgoing legs, plus both internal sides when shown. Every
            // later branch is named by the first branch's USERID and SITEID columns.
            case ALL:
                query
                        .append(piePersonnelChart)
                        .append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(piePersonnelChartContinue)
                        .append(union)
                        .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, SITEID FROM ")
                        .
                                append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query
                            .append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERSITEID FROM ").
                            append(uniquePersonnalInternalStart).append(clauses.getInternalStarter())
                    .append("GROUP BY STARTERUSERID, STARTERSITEID,ANSWERCODE ")
                            .append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDSITEID FROM ").
                            append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                    .append("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
                }
                query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            default:
                query = new StringBuilder();
        }
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns a grid column index and sort keyword into an ORDER BY list built only from fixed
     * column aliases, with SITENAMES ASC as the tie-breaker. Example: index 2 with 'desc' gives
     * 'TOTALLEGS desc, SITENAMES ASC '. A null index, an index outside 0 to 22, or a keyword other
     * than ASC or DESC gives 'SITENAMES ASC'.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        if (Objects.isNull(rowNo) || rowNo < 0 || rowNo > 22) {
            orderKey.append("SITENAMES ASC");
            return orderKey;
        }
        // Only ASC/DESC are let into the query text
        if (Objects.isNull(orderKeyword) || !(orderKeyword.equalsIgnoreCase("ASC") || orderKeyword.equalsIgnoreCase("DESC"))) {
            orderKey.append("SITENAMES ASC");
            return orderKey;
        }
        switch (rowNo) {
            case 1:
                orderKey.append("TOTALSITECALLCOUNT ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 2:
                orderKey.append("TOTALLEGS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 3:
                orderKey.append("TOTALANSWEREDCOUNTS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 4:
                orderKey.append("SUMANSWEREDCALLRATIO ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 5:
                orderKey.append("TOTALANSWER10CALLSUM ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 6:
                orderKey.append("TOTALUNANSWEREDCALLS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 7:
                orderKey.append("SUMMISSEDCALLRATIO ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 8:
                orderKey.append("TOTALUSERMISSEDCOUNTS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 9:
                orderKey.append("SUMUSERMISSEDCALLRATIO ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 10:
                orderKey.append("TOTALSHORTDURATIONCOUNTS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 11:
                orderKey.append("TOTALAVGUNANSWEREDDURATIONS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 12:
                orderKey.append("SUMSHORTDURATIONRATIO ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 13:
                orderKey.append("TOTALBUSYCOUNTS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 14:
                orderKey.append("SUMBUSYRATIO ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 15:
                orderKey.append("TOTALFAULTCOUNTS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 16:
                orderKey.append("SUMFAULTRATIO ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 17:
                orderKey.append("TOTALDURATIONS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 18:
                orderKey.append("TOTALAVGDURATIONS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 19:
                // UNIQUEPERSONCOUNTBYSITE comes from the joined personnel CTE, not from the nested
                // select, and is NULL for sites missing from that CTE.
                orderKey.append("UNIQUEPERSONCOUNTBYSITE ").append(orderKeyword).append(", SITENAMES asc ");
                break;
            case 20:
                 orderKey.append("AVGDURATIONPERSONNEL ").append(orderKeyword).append(", SITENAMES asc ");
                 break;
            case 21:
                orderKey.append("TOTALCOSTS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;
            case 22:
                orderKey.append("TOTALAVGCOSTS ").append(orderKeyword).append(", SITENAMES ASC ");
                break;

            // Index 0 has no case of its own, so it lands here and sorts by site name in the
            // requested direction.
            default:
                orderKey.append("SITENAMES ").append(orderKeyword);
        }
        return orderKey;
    }

    /**
     * Constructor injection: Spring passes the JdbcTemplate when it creates this repository bean.
     */
    public CallDirectionSiteRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
