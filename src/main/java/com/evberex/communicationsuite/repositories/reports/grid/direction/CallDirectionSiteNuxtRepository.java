/*
 * Assembles T-SQL report text by appending fixed fragment fields around per-table filter text from
 * CallListFilterSelectorNuxt, runs it through JdbcTemplate and maps each row to a
 * CallDirectionNuxtEntity. getSiteCallList takes reportBuilder's query, which has four parts: a
 * uniquePersonnalCountBySite CTE of distinct answering users per site; nested selects that total
 * legs per site and direction label and add site-wide window totals; a DENSE_RANK over site names
 * used for paging; and grand-total window sums. getInternalPieChart takes
 * incomingOutgoingQueryBuilder's External and Internal aggregate rows. Fragments open and close
 * parentheses in separate appends, so their order in each branch must be kept. :hidecallcount and
 * :busyCode are filled in last by text replacement.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionSiteNuxtRepository;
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
 * A Spring repository bean. The StringBuilder fields below are fixed SQL fragments shared by every
 * call, and this class only ever passes them to append, so editing one changes every query that
 * appends it.
 */
@Repository
public class CallDirectionSiteNuxtRepository implements ICallDirectionSiteNuxtRepository, LoggerSupport {
    /**
     * Compared with request.getDirection() to pick which call tables feed a query; any other value
     * makes both builders produce no SQL.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Set once by the constructor and used for both report queries.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * UNION ALL keeps duplicate rows, so every leg from every branch reaches the window sums; a
     * plain UNION would merge identical leg rows first.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Declares the per-site row cap read by the select fragment. Its trailing semicolon ends the
     * DECLARE, so the WITH that follows starts a new statement, as T-SQL requires for a CTE that
     * is not first in a batch.
     */
    private final StringBuilder siteCountLimit = new StringBuilder("DECLARE @limit int = 99; ");

    /**
     * Opens each leg branch of the grid union. It is always followed by one CALLDIRTYPE label
     * fragment and then a per-leg column list, so every branch shares the column order SITENAME,
     * CALLDIRTYPE, LEGCOUNT, user id, SITE1ST and the rest.
     */
    private final StringBuilder beginInnerSelect = new StringBuilder(" SELECT si.SITENAME AS SITENAME, ");

    /**
     * Plain labels. Internal branches reuse them when no detail level is asked, so internal legs
     * then share the Outgoing or Incoming partition and are totalled in the same row as external
     * legs.
     */
    private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");
    private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");
    /**
     * Level-1 labels keep external and internal legs apart: with showDetails 1 and internal calls
     * shown, external branches take the _external labels and internal branches the _Internal ones.
     */
    private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");
    private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");
    /**
     * Level-2 labels are built from a CALLDIRTYPE column of the joined tables, e.g. a stored 3
     * becomes the text 3 Outgoing, so each distinct stored value becomes its own grid row per
     * site.
     */
    private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");
    /**
     * At detail level 2 the internal branches get these fixed literal labels instead of a value
     * read from the table.
     */
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");
    /**
     * Closes the FROM ( opened by combineSelect under the alias comp and sums its rows per label.
     * In the ALL pie chart this adds the incoming and outgoing rows under External and the two
     * internal rows under Internal.
     */
    private final StringBuilder groupBy = new StringBuilder(" )comp GROUP BY CALLDIRTYPE ");
    /**
     * Opens the uniquePersonnalCountBySite CTE. The inner select keeps USERID only where
     * ANSWERCODE is 10 and NULL otherwise, and COUNT(DISTINCT) skips NULLs, so each STARTERSITEID
     * gets the number of distinct users with at least one such leg. The table, filter and GROUP BY
     * are appended after it.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountBySite AS  " +
            "(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, STARTERSITEID FROM " +
            "( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID,STARTERSITEID FROM ");
    /**
     * The same CTE opened with a leading comma, used right after the text from getWithData(),
     * which then has to end in an earlier CTE definition for the WITH list to parse.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountBySite AS  " +
            "(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, STARTERSITEID FROM " +
            "( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, STARTERSITEID FROM ");

    /**
     * Table names with the aliases ic, oc, inte and ints, appended after each CTE select; the
     * per-leg and pie-chart fragments use the same aliases.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    /**
     * Internal CTE branches select STARTERUSERID or ENDUSERID. A UNION ALL takes its column names
     * from its first branch, so these values land in USERID and STARTERSITEID, and internal-end
     * users are counted under their ENDSITEID.
     */
    private final StringBuilder uniquePersonnelInternalStartSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 " +
            "THEN STARTERUSERID END  AS STARTERUSERID, STARTERSITEID FROM ");
    private final StringBuilder uniquePersonnelInternalEndSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 " +
            "THEN ENDUSERID END  AS ENDUSERID, ENDSITEID FROM ");
    /**
     * Select for the second and later external branches of the CTE; the first branch's select is
     * already part of the CTE opener.
     */
    private final StringBuilder uniquePersonnelSelect = new StringBuilder("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  " +
            "AS USERID, STARTERSITEID FROM ");
    /**
     * Each CTE branch groups by user, site and ANSWERCODE before the outer COUNT(DISTINCT); this
     * only drops repeated rows and leaves the distinct count unchanged.
     */
    private final StringBuilder uniquePersonnelInternalEndGroupBy = new StringBuilder("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
    private final StringBuilder uniquePersonnelInternalStartGroupBy = new StringBuilder("GROUP BY STARTERUSERID," +
            " STARTERSITEID, ANSWERCODE ");
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY STARTERSITEID,USERID,ANSWERCODE ");
    /**
     * Closes derived table B, counts per STARTERSITEID and closes the CTE body; the next fragment
     * appended must be the SELECT that uses the CTE.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by STARTERSITEID) ");

    /**
     * Pie-chart aggregate over outgoing legs; with no GROUP BY it returns a single row. callCount
     * counts SITE1ST 1; the ANSWERCODE tests give answeredcount (10), unansweredcount (not 10),
     * shortansweredcount (30 and up) and missedcount (20 to 29, not a fault, CAUSECODE outside the
     * busy list or NULL). answeredinduration adds span seconds minus DURATION, e.g. a 45 s span
     * with DURATION 30 adds 15. The filter text is appended after the alias.
     */
    private final StringBuilder outgoingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT," +
            " SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost," +
            " SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount," +
            " SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount," +
            " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount," +
            " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount," +
            " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) " +
            "NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION" +
            " ELSE 0 END) AS answeredinduration," +
            " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME," +
            " oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration FROM Outgoingcalls oc ");

    /**
     * Mirror of outgoingSelectInt over Incomingcalls. Both carry the label External, so they are
     * summed together only inside the combineSelect wrapper; otherwise each stays its own row.
     */
    private final StringBuilder incomingSelectInt = new StringBuilder("SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT," +
            " SUM(CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost," +
            " SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount," +
            " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount," +
            " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT)" +
            " NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION" +
            " ELSE 0 END) AS answeredinduration," +
            " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME," +
            " ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration FROM Incomingcalls ic ");

    /**
     * Internal aggregate over the starter side. callCount is a constant 0 here, which keeps the
     * column list aligned with the External branches it is joined to.
     */
    private final StringBuilder internalStarterSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT," +
            " SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost," +
            " SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount," +
            " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount," +
            " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND " +
            "(CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION" +
            " ELSE 0 END) AS answeredinduration," +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN " +
            "(DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration" +
            " FROM Internalcalls ints ");

    /**
     * The same aggregate over Internalcalls under the alias inte, followed by the getInternalEnd()
     * filter text; the ALL pie chart sums it with the starter row under Internal.
     */
    private final StringBuilder internalEndSelectInt = new StringBuilder("SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT," +
            " SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost," +
            " SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount," +
            " SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount," +
            " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount," +
            " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault," +
            " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount," +
            " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND " +
            "(CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION" +
            " ELSE 0 END) AS answeredinduration," +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN " +
            "(DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration" +
            " FROM Internalcalls inte ");

    /**
     * Wraps the four ALL-direction aggregates in a derived table; each branch yields one row, and
     * groupBy sums them per CALLDIRTYPE. The aliases here must match the column labels that
     * getInternalPieChart reads.
     */
    private final StringBuilder combineSelect = new StringBuilder("SELECT CALLDIRTYPE, SUM(comp.count)           AS COUNT," +
            " SUM(comp.callCount)       AS callCount, SUM(comp.duration)        AS duration, SUM(comp.cost)" +
            "            AS cost, SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount," +
            " SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault," +
            " SUM(bcount)               AS bcount,SUM(missedcount)          AS missedcount," +
            " SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration FROM ( ");

    /**
     * Per-leg columns for outgoing legs: LEGCOUNT 1 and 0-or-1 flags that the select fragment sums
     * per site and label. A NULL SITE1ST becomes 0, and USERID is NULL unless ANSWERCODE is 10.
     * ANSWER10CALL is the STARTDATETIME-to-ENDDATETIME span in seconds minus DURATION on such
     * legs, e.g. a 50 s span with DURATION 40 gives 10. The LEFT JOIN keeps legs with no matching
     * Sites row, with NULL SITENAME and SITEID.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN " +
            " USERID  END   AS    USERID, CASE WHEN (SITE1ST IS NULL) THEN 0 ELSE SITE1ST END AS SITE1ST," +
            " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT,CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0" +
            " END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END " +
            " AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, " +
            "ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL," +
            " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION," +
            " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT," +
            " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT," +
            " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND" +
            " (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) " +
            "THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, si.SITEID AS SITEID FROM Outgoingcalls oc WITH (NOLOCK)" +
            " LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID ");
    /**
     * The same columns for incoming legs, attributed by STARTERSITEID. The column order must match
     * outgoingSelect exactly, because UNION ALL pairs columns by position.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN " +
            " USERID  END   AS    USERID, CASE WHEN (SITE1ST IS NULL) THEN 0 ELSE SITE1ST END AS SITE1ST," +
            " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT," +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST," +
            " CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT," +
            " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END " +
            "AS ANSWER10CALL," +
            " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME))" +
            " - DURATION ELSE 0 END AS UNANSWEREDDURATION," +
            " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT," +
            " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT," +
            " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT)" +
            " NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT," +
            " si.SITEID AS SITEID FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID ");
    /**
     * Internal starter legs: SITE1ST is a constant 0, so these legs add nothing to TOTALSITECOUNT,
     * and each leg is attributed to its STARTERSITEID. STARTERUSERID fills the user column by
     * position.
     */
    private final StringBuilder innerSelectForStarterInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN " +
            " STARTERUSERID  END   AS    STARTERUSERID, CAST(0 AS INT) AS SITE1ST," +
            " CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT," +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION," +
            " COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  " +
            "AS ANSWEREDCOUNT," +
            " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END" +
            " AS ANSWER10CALL," +
            " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME))" +
            " - DURATION ELSE 0 END AS UNANSWEREDDURATION," +
            " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT," +
            " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT," +
            " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT)" +
            " NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT," +
            " si.SITEID AS SITEID FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID ");
    /**
     * Internal end legs join Sites on ENDSITEID, so they are attributed to the end site rather
     * than the starting one; ENDUSERID fills the user column by position.
     */
    private final StringBuilder innerSelectForEndInternal = new StringBuilder(" 1 AS LEGCOUNT, CASE WHEN ANSWERCODE = 10 THEN " +
            " ENDUSERID  END   AS    ENDUSERID, CAST(0 AS INT) AS SITE1ST, " +
            "CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END AS SHORTANSWEREDCOUNT," +
            "CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION," +
            " COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  " +
            "AS ANSWEREDCOUNT," +
            " CASE WHEN (ANSWERCODE = 10) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END " +
            "AS ANSWER10CALL," +
            " CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME))" +
            " - DURATION ELSE 0 END AS UNANSWEREDDURATION," +
            " CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT," +
            " CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT," +
            " CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE < 30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) " +
            "NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT," +
            " si.SITEID AS SITEID FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID ");

    /**
     * Grid levels, from the inside out. B adds per-site, per-label window totals to every leg and
     * then keeps distinct rows. C groups those totals and counts distinct answering users. D
     * numbers a site's rows with ROW_NUMBER. E maps ROWNO 99 and up to CALLDIRROWNO 99 and takes
     * DISTINCTCALLDIRCOUNT as the site's highest ROWNO. F adds site-wide window totals and per-row
     * ratios. The outermost level averages, labels capped rows '-1' and ranks sites by name with
     * DENSE_RANK. Substituting 1 for :hidecallcount zeroes every site count.
     */
    private final StringBuilder select = new StringBuilder(" SELECT SITENAME AS SITENAMES, F.SITEID AS SITEID, " +
            "CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END CALLDIRTYPE, SUM(TOTALLEGCOUNT) TOTALLEGCOUNT," +
            " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALSITECOUNT) END TOTALSITECOUNT," +
            " CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / " +
            "(SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATION, " +
            "SUM(TOTALDURATION) TOTALDURATION, CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) " +
            "AS float) / CAST(SUM(TOTALANSWEREDCOUNT) AS float) END AS ANSWER10CALLSUM, " +
            "CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / " +
            "CAST(SUM(TOTALUNANSWERED) AS float) END AS TOTALAVGUNANSWEREDDURATION, CASE WHEN (SUM(TOTALLEGCOUNT) " +
            "- SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) " +
            "AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOST, SUM(TOTALCOST) TOTALCOST, " +
            "SUM(TOTALANSWEREDCOUNT) TOTALANSWEREDCOUNT, SUM(TOTALSHORTANSWEREDCOUNT) TOTALSHORTANSWEREDCOUNT," +
            "SUM(TOTALUSERMISSEDCOUNT) TOTALUSERMISSEDCOUNT, SUM(TOTALBUSYCOUNT) TOTALBUSYCOUNT, " +
            "SUM(TOTALFAULTCOUNT) TOTALFAULTCOUNT,SUM(TOTALUNANSWERED) TOTALUNANSWERED, " +
            "SUM(ISNULL(UNIQUEPERSONNELCOUNT, 0))  AS UNIQUEPERSONNELCOUNT, " +
            " CASE WHEN SUM(UNIQUEPERSONNELCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(TOTALDURATION) AS float) " +
            "/ CAST(SUM(UNIQUEPERSONNELCOUNT) AS float) AS DECIMAL(19, 4)) END  AS AVGDURATIONPERSONNEL," +
            " CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 THEN 0 ELSE " +
            "CAST(CAST(TOTALDURATIONS AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) " +
            "AS DECIMAL(19, 4)) END  AS AVGDURATIONPERSONNELMAIN," +
            "DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALSITECALLCOUNT, TOTALDURATIONS, " +
            "CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float)" +
            "  END AS TOTALANSWER10CALLSUM, " +
            "CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) / CAST(TOTALUNANSWEREDCALLS AS float)" +
            " END AS TOTALAVGUNANSWEREDDURATIONS," +
            "CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) " +
            "AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOSTS, " +
            "TOTALCOSTS, TOTALUNANSWEREDCALLS, CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALUNANSWEREDCALLS/CAST" +
            "(TOTALLEGS AS DECIMAL(19,4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMMISSEDCALLRATIO," +
            "MISSEDCALLRATIO AS MISSEDCALLRATIO," +
            "TOTALANSWEREDCOUNTS, TOTALSHORTANSWEREDCOUNTS, SHORTANSWEREDCALLRATIO," +
            " TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALUSERMISSEDCOUNTS," +
            " CASE WHEN (TOTALLEGS - TOTALSHORTANSWEREDCOUNTS) > 0 THEN CAST(TOTALSHORTANSWEREDCOUNTS / CAST(TOTALLEGS AS" +
            " DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMSHORTANSWEREDCALLRATIO," +
            " CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 THEN CAST(TOTALANSWEREDCOUNTS / CAST(TOTALLEGS AS " +
            "DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMANSWEREDCALLRATIO," +
            " ANSWEREDCALLRATIO AS ANSWEREDCALLRATIO," +
            " CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 THEN CAST(TOTALFAULTCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) AS" +
            " DECIMAL(19, 4)) ELSE 1 END AS SUMFAULTRATIO, FAULTRATIO AS FAULTRATIO," +
            " CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 THEN CAST(TOTALBUSYCOUNTS / CAST(TOTALLEGS AS DECIMAL(19, 4)) " +
            "AS DECIMAL(19, 4)) ELSE 1 END AS SUMBUSYRATIO, BUSYRATIO AS BUSYRATIO," +
            " CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 THEN CAST(TOTALUSERMISSEDCOUNTS / CAST(TOTALLEGS AS DECIMAL" +
            "(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMUSERMISSEDCALLRATIO," +
            " USERMISSEDCALLRATIO AS USERMISSEDCALLRATIO," +
            "DENSE_RANK() OVER (ORDER BY SITENAME) AS DENSERANK" +
            " FROM (SELECT *, SUM(TOTALLEGCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALLEGS, " +
            "SUM(USERID) AS  UNIQUEPERSONNELCOUNT," +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(TOTALSITECOUNT) OVER (PARTITION BY SITENAME, " +
            "DISTINCTCALLDIRCOUNT) END TOTALSITECALLCOUNT, " +
            "SUM(TOTALDURATION) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALDURATIONS, " +
            "SUM(TOTALCOST) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALCOSTS," +
            " SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALANSWER10CALLSUM," +
            " SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDDURATIONS," +
            " SUM(TOTALUNANSWERED) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALUNANSWEREDCALLS," +
            " SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALANSWEREDCOUNTS," +
            " SUM(TOTALSHORTANSWEREDCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALSHORTANSWEREDCOUNTS," +
            " SUM(TOTALFAULTCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALFAULTCOUNTS," +
            " SUM(TOTALBUSYCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALBUSYCOUNTS," +
            " SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY SITENAME, DISTINCTCALLDIRCOUNT) TOTALUSERMISSEDCOUNTS," +
            " CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN CAST(TOTALANSWEREDCOUNT / " +
            "CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  " +
            "ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALSHORTANSWEREDCOUNT) > 0 THEN CAST" +
            "(TOTALSHORTANSWEREDCOUNT / CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 " +
            "END AS SHORTANSWEREDCALLRATIO," +
            "CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 THEN CAST(TOTALFAULTCOUNT / " +
            "CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  FAULTRATIO," +
            " CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 THEN CAST(TOTALBUSYCOUNT / " +
            "CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS BUSYRATIO," +
            " CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 THEN CAST(TOTALUSERMISSEDCOUNT / " +
            "CAST(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  USERMISSEDCALLRATIO," +
            "CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 THEN CAST(TOTALUNANSWERED/CAST(TOTALLEGCOUNT" +
            " AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS MISSEDCALLRATIO FROM (SELECT *, " +
            "CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO, MAX(ROWNO) OVER " +
            "(PARTITION BY SITENAME) AS DISTINCTCALLDIRCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITENAME ORDER BY" +
            " SITENAME) AS ROWNO FROM (SELECT SITENAME, SITEID, CALLDIRTYPE," +
            " TOTALLEGCOUNT, CASE WHEN 1 = :hidecallcount THEN 0 ELSE TOTALSITECOUNT END TOTALSITECOUNT," +
            " TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST," +
            " TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT,TOTALUNANSWERED," +
            " TOTALSHORTANSWEREDCOUNT, COUNT(DISTINCT USERID) AS USERID " +
            "FROM (SELECT DISTINCT *, CASE WHEN 1 = :hidecallcount THEN 0 ELSE " +
            "SUM(SITE1ST) OVER (PARTITION BY SITENAME, CALLDIRTYPE) END AS TOTALSITECOUNT, " +
            "SUM(LEGCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALLEGCOUNT," +
            " SUM(DURATION) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALDURATION, " +
            "SUM(ANSWER10CALL) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS ANSWER10CALLSUM," +
            " SUM(UNANSWEREDDURATION) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION," +
            " SUM(COST) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALCOST, " +
            "SUM(ANSWEREDCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALANSWEREDCOUNT," +
            " SUM(ISFAULT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALFAULTCOUNT," +
            " SUM(BCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALBUSYCOUNT," +
            " SUM(USERMISSEDCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALUSERMISSEDCOUNT," +
            " SUM(UNANSWERED) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALUNANSWERED," +
            " SUM(SHORTANSWEREDCOUNT) OVER (PARTITION BY SITENAME, CALLDIRTYPE) AS TOTALSHORTANSWEREDCOUNT FROM ( ");
    /**
     * Outermost wrapper, adding GRAND columns as window sums over all rows with no partition, plus
     * TOTALAVGDURATIONS per site and per-label sums of the CTE count and per-person average. The
     * DENSERANK WHERE appended after closeSelectAll belongs to this same SELECT, and SQL applies
     * WHERE before window functions, so these sums cover only the rows that are kept.
     */
    private final StringBuilder selectAll = new StringBuilder(" SELECT *," +
            "  SUM(TOTALLEGCOUNT) OVER () as GRANDTOTALLEGCOUNT," +
            "  SUM(TOTALSITECOUNT) OVER () as GRANDTOTALSITECOUNT," +
            "  SUM(TOTALDURATION) OVER () as GRANDTOTALDURATION," +
            "  SUM(ANSWER10CALLSUM) OVER () as GRANDANSWER10CALLSUM," +
            "  SUM(TOTALAVGUNANSWEREDDURATION) OVER () as GRANDTOTALUNANSWEREDDURATION," +
            "  SUM(TOTALCOST) OVER () as GRANDTOTALCOST," +
            "  SUM(TOTALAVGCOST) OVER () as GRANDTOTALAVGCOST," +
            "  SUM(TOTALANSWEREDCOUNT) OVER () as GRANDTOTALANSWEREDCOUNT," +
            "  SUM(TOTALFAULTCOUNT) OVER () as GRANDTOTALFAULTCOUNT," +
            "  SUM(TOTALBUSYCOUNT) OVER () as GRANDTOTALBUSYCOUNT," +
            "  SUM(TOTALUSERMISSEDCOUNT) OVER () as GRANDTOTALUSERMISSEDCOUNT," +
            "  SUM(TOTALUNANSWERED) OVER () as GRANDTOTALUNANSWERED," +
            "  SUM(TOTALAVGDURATION) OVER () AS GRANDTOTALAVGDURATION," +
            "  SUM(TOTALAVGDURATION) OVER (PARTITION BY SITENAMES) AS TOTALAVGDURATIONS," +
            "  SUM(TOTALSHORTANSWEREDCOUNT) OVER () as GRANDTOTALSHORTANSWEREDCOUNT," +
            " SUM(UNIQUEPERSONCOUNTBYORGANIZATION) OVER (PARTITION BY  CALLDIRTYPE) " +
            "as GRANDTOTALUNIQUEPERSONCOUNT, " +
            " SUM(AVGDURATIONPERSONNELMAIN) OVER (PARTITION BY  CALLDIRTYPE) " +
            " as GRANDTOTALAVGDURATIONPERSONNEL " +
            " FROM ( ");
    /**
     * Closes the union as A and the distinct window level as B; the organization filter text
     * appended next lands in level C, the level that counts distinct users.
     */
    private final StringBuilder closeSelect = new StringBuilder(" ) A) B ");
    /**
     * Ends level C with a GROUP BY on all of its totals, so COUNT(DISTINCT USERID) gives one
     * distinct answering-user count per site and label. Then it closes D and groups level E by all
     * of D's columns, ROWNO included.
     */
    private final StringBuilder closeGroupByDetails = new StringBuilder("GROUP BY SITENAME, SITEID, CALLDIRTYPE," +
            " TOTALLEGCOUNT, TOTALSITECOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, " +
            "TOTALCOST, TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT," +
            " TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, " +
            "TOTALUSERMISSEDCOUNT) C) D GROUP BY SITENAME, SITEID, USERID,CALLDIRTYPE, TOTALLEGCOUNT, " +
            "TOTALSITECOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, ROWNO, " +
            "TOTALUNANSWERED, TOTALSHORTANSWEREDCOUNT, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, " +
            "TOTALBUSYCOUNT, TOTALUSERMISSEDCOUNT) E ");
    /**
     * Closes level F, grouping by all of E's columns. E's rows are unique per site and ROWNO, so
     * F's SUM(USERID) is just that row's distinct-user count. F's ratios divide a count by the
     * row's legs only when the count is below the legs: 7 answered of 10 legs gives
     * ANSWEREDCALLRATIO 0.7000, while 10 of 10 falls to the ELSE value 1. F is then left-joined to
     * the CTE on site id.
     */
    private final StringBuilder getCloseGroupByDetails2 = new StringBuilder(" GROUP BY " +
            "SITENAME,SITEID,CALLDIRTYPE,TOTALLEGCOUNT,TOTALSITECOUNT,TOTALDURATION,ANSWER10CALLSUM,TOTALUNANSWEREDDURATION, " +
            " TOTALCOST,TOTALANSWEREDCOUNT,TOTALFAULTCOUNT,TOTALBUSYCOUNT,TOTALUSERMISSEDCOUNT,TOTALUNANSWERED," +
            "TOTALSHORTANSWEREDCOUNT,USERID, " +
            " ROWNO,CALLDIRROWNO,DISTINCTCALLDIRCOUNT) F  " +
            "LEFT JOIN uniquePersonnalCountBySite UC on UC.STARTERSITEID = F.SITEID");
    /**
     * Groups the outermost level. The capped-label CASE is repeated exactly as in the select list,
     * because the select applies it to columns that are not grouped. Averages divide by legs minus
     * unanswered: 600 seconds over 10 legs with 4 unanswered gives TOTALAVGDURATION 100.0000, and
     * no answered legs gives 0.
     */
    private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(" GROUP BY SITENAME, SITEID, " +
            "CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END, DISTINCTCALLDIRCOUNT, " +
            "TOTALLEGS, TOTALSITECALLCOUNT, TOTALDURATIONS, TOTALANSWER10CALLSUM, TOTALUNANSWEREDDURATIONS, " +
            "TOTALCOSTS, TOTALUNANSWEREDCALLS, MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, " +
            "TOTALBUSYCOUNTS, TOTALUSERMISSEDCOUNTS, ANSWEREDCALLRATIO, FAULTRATIO, BUSYRATIO, " +
            "USERMISSEDCALLRATIO, TOTALSHORTANSWEREDCOUNTS, SHORTANSWEREDCALLRATIO,UNIQUEPERSONCOUNTBYORGANIZATION ");
    /**
     * Closes the grand-total wrapper as G and joins the CTE again. The level below uses
     * UNIQUEPERSONCOUNTBYORGANIZATION only inside expressions and its GROUP BY and does not return
     * it, so this join supplies it to the grand window sum and the mapper. The WHERE is completed
     * by the DENSERANK range appended next.
     */
    private final StringBuilder closeSelectAll = new StringBuilder(" ) G LEFT JOIN uniquePersonnalCountBySite UC on UC.STARTERSITEID = G.SITEID WHERE ");
    /**
     * Followed by the clause from setOrderAndSort, which orders the outermost rows after the
     * DENSERANK filter.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Each result row becomes one entity. Per JDBC, an SQL NULL read through getLong, getDouble or
     * getFloat comes back as 0, so missing values map to zero; SITEID is the exception, handled
     * below.
     */
    @Override
    public List<CallDirectionNuxtEntity> getSiteCallList(CallListReportNuxtRequest reportInput) {
        // The query text is already complete, with its placeholders replaced, so it runs without
        // bind parameters.
        StringBuilder query = reportBuilder(reportInput);
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> {
                    String siteName = rs.getString("SITENAMES");
                    // getLong would turn a NULL SITEID, from a leg with no matching Sites row,
                    // into 0; checking getObject first keeps it null.
                    Long value = rs.getObject("SITEID") == null ? null : rs.getLong("SITEID");
                    // The organization cell carries the site name as text plus a value built from
                    // the site name and id.
                    return CallDirectionNuxtEntity.builder().organization(ActionableData.builder()
                                    .text(siteName)
                                    .values(ReportUtility.buildActionableDataValue("organization", "site", siteName, value))
                                    .build())
                            .organizationId(value)
                            .grandCallCount(rs.getLong("GRANDTOTALSITECOUNT"))
                            .grandLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
                            .grandAnsweredCall(rs.getLong("GRANDTOTALANSWEREDCOUNT"))
                            .grandAnswer10Call(rs.getLong("GRANDANSWER10CALLSUM"))
                            .grandUnanswered(rs.getLong("GRANDTOTALUNANSWERED"))
                            .grandDuration(rs.getLong("GRANDTOTALDURATION"))
                            .grandAvgDuration(rs.getLong("GRANDTOTALAVGDURATION"))
                            .grandUserUnanswered(rs.getLong("GRANDTOTALUSERMISSEDCOUNT"))
                            .grandAvgUnansweredDuration(rs.getLong("GRANDTOTALUNANSWEREDDURATION"))
                            .grandBusyCount(rs.getLong("GRANDTOTALBUSYCOUNT"))
                            .grandFaultCount(rs.getLong("GRANDTOTALFAULTCOUNT"))
                            .grandShortAnsweredCount(rs.getLong("GRANDTOTALSHORTANSWEREDCOUNT"))
                            .grandCost(rs.getLong("GRANDTOTALCOST"))
                            .grandAvgCost(rs.getString("GRANDTOTALAVGCOST"))
                            .callDirection(rs.getString("CALLDIRTYPE"))
                            .legCount(rs.getLong("TOTALLEGCOUNT"))
                            .callCount(rs.getLong("TOTALSITECOUNT"))
                            .duration(rs.getString("TOTALDURATION"))
                            .cost(rs.getDouble("TOTALCOST"))
                            .unansweredCall(rs.getLong("TOTALUNANSWERED"))
                            .answeredCall(rs.getLong("TOTALANSWEREDCOUNT"))
                            .shortDurationCount(rs.getLong("TOTALSHORTANSWEREDCOUNT"))
                            .faultCount(rs.getLong("TOTALFAULTCOUNT"))
                            .busyCount(rs.getLong("TOTALBUSYCOUNT"))
                            .userUnansweredCall(rs.getLong("TOTALUSERMISSEDCOUNT"))
                            .distinctEntityCount(rs.getInt("DISTINCTCALLDIRCOUNT"))
                            .totalLegCount(rs.getLong("TOTALLEGS"))
                            .totalCallCount(rs.getLong("TOTALSITECALLCOUNT"))
                            .totalDuration(rs.getLong("TOTALDURATIONS"))
                            .totalCost(rs.getDouble("TOTALCOSTS"))
                            .totalUnansweredCall(rs.getLong("TOTALUNANSWEREDCALLS"))
                            .totalAnsweredCall(rs.getLong("TOTALANSWEREDCOUNTS"))
                            .totalShortDurationCount(rs.getLong("TOTALSHORTANSWEREDCOUNTS"))
                            .totalFaultCount(rs.getLong("TOTALFAULTCOUNTS"))
                            .totalBusyCount(rs.getLong("TOTALBUSYCOUNTS"))
                            .totalUserUnansweredCall(rs.getLong("TOTALUSERMISSEDCOUNTS"))
                            .averageDuration(rs.getDouble("TOTALAVGDURATION"))
                            .totalAvgDuration(rs.getLong("TOTALAVGDURATIONS"))
                            .averageCost(rs.getDouble("TOTALAVGCOST"))
                            .totalAvgCost(rs.getDouble("TOTALAVGCOSTS"))
                            .missedCallRatio(rs.getFloat("MISSEDCALLRATIO"))
                            .answeredRatio(rs.getFloat("ANSWEREDCALLRATIO"))
                            .shortDurationRatio(rs.getFloat("SHORTANSWEREDCALLRATIO"))
                            .faultRatio(rs.getFloat("FAULTRATIO"))
                            .busyRatio(rs.getFloat("BUSYRATIO"))
                            .userMissedCallRatio(rs.getFloat("USERMISSEDCALLRATIO"))
                            .sumMissedCallRatio(rs.getFloat("SUMMISSEDCALLRATIO"))
                            .sumAnsweredRatio(rs.getFloat("SUMANSWEREDCALLRATIO"))
                            .sumShortDurationRatio(rs.getFloat("SUMSHORTANSWEREDCALLRATIO"))
                            .sumFaultRatio(rs.getFloat("SUMFAULTRATIO"))
                            .sumBusyRatio(rs.getFloat("SUMBUSYRATIO"))
                            .sumUserMissedCallRatio(rs.getFloat("SUMUSERMISSEDCALLRATIO"))
                            .answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
                            .sumAnswer10CallSum(rs.getDouble("TOTALANSWER10CALLSUM"))
                            .avgUnansweredDuration(rs.getDouble("TOTALAVGUNANSWEREDDURATION"))
                            .totalAvgUnansweredDuration(rs.getFloat("TOTALAVGUNANSWEREDDURATIONS"))
                            .avgDurationPerPersonnel(rs.getDouble("AVGDURATIONPERSONNEL"))
                            .avgDurationPerPersonnelMain(rs.getDouble("AVGDURATIONPERSONNELMAIN"))
                            .grandTotalAvgDurationPerPersonnel(rs.getDouble("GRANDTOTALAVGDURATIONPERSONNEL"))
                            .uniquePersonnelCount(rs.getLong("UNIQUEPERSONNELCOUNT"))
                            .uniquePersonnelCountByOrganization(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .grandTotalUniquePersonnelCount(rs.getLong("GRANDTOTALUNIQUEPERSONCOUNT"))
                            .denseRank(rs.getLong("DENSERANK"))
                            .build();
                });
    }

    /**
     * Maps each External or Internal aggregate row. The labels read here are the aliases of the
     * *SelectInt fragments, which combineSelect repeats for the ALL case.
     */
    @Override
    public List<CallDirectionNuxtEntity> getInternalPieChart(CallListReportNuxtRequest request) {
        // The query comes back empty when internal calls are excluded for this request or the
        // direction is not one of the three constants.
        StringBuilder query = incomingOutgoingQueryBuilder(request);
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> CallDirectionNuxtEntity.builder()
                        .callDirection(rs.getString("CALLDIRTYPE"))
                        .legCount(rs.getLong("COUNT"))
                        .callCount(rs.getLong("callCount"))
                        .duration(rs.getString("duration"))
                        .answeredCall(rs.getLong("answeredcount"))
                        .unansweredCall(rs.getLong("unansweredcount"))
                        .shortDurationCount(rs.getLong("shortansweredcount"))
                        .faultCount(rs.getLong("isfault"))
                        .busyCount(rs.getLong("bcount"))
                        .userUnansweredCall(rs.getLong("missedcount"))
                        .answeredDuration(rs.getLong("answeredinduration"))
                        .unansweredDuration(rs.getLong("unansweredinduration"))
                        .cost(rs.getDouble("cost"))
                        .build());
    }

    private StringBuilder reportBuilder(CallListReportNuxtRequest request) {
        // Supplies the filter text per table, the optional leading WITH text and the
        // hide-call-count flag, all derived from the request.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        // A leading minus means descending. The stripped name picks the sort columns, and
        // setOrderAndSort reads the minus again from the request: -cost gives tempSort cost.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // getPerPage() must be non-null; it is narrowed to int before widening back to long. The
        // page holds DENSERANK offset + 1 to offset + this result.
        long count = ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());
        StringBuilder query = new StringBuilder();
        // Read once; every case uses these two to decide whether to add internal union branches
        // and which CALLDIRTYPE labels to write.
        boolean isShowInternalCalls = request.isShowInternalCalls();
        int showDetails = request.getShowDetails();
        // Becomes 0 or 1 and replaces :hidecallcount in the SQL; with 1, every CASE WHEN 1 =
        // :hidecallcount returns 0 for the site counts.
        int isHide = 0;

        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // Each case writes a complete query with the same skeleton and different tables, so the
        // three stay in step only if they are edited together.
        switch (request.getDirection()) {
            // ALL: incoming and outgoing legs, plus both internal sides when internal calls are
            // shown.
            case ALL:
                query.append(siteCountLimit);
                // When the filter supplies extra WITH text, the comma form of the CTE follows it;
                // otherwise the CTE opens its own WITH.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // CTE branches: incoming legs come first, so that select gives the union its
                // column names, then outgoing legs follow.
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                        .append(union)
                        .append(uniquePersonnelSelect).append(uniquePersonnalOutgoing).append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);

                // Internal users join the CTE when internal calls are shown: starters under the
                // starter filter, ends under the end filter, both landing in the USERID and
                // STARTERSITEID columns.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append(uniquePersonnelInternalStartSelect).append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter()).append(uniquePersonnelInternalStartGroupBy)
                            .append(union)
                            .append(uniquePersonnelInternalEndSelect).append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd()).append(uniquePersonnelInternalEndGroupBy);
                }
                // Closes the CTE, then opens the grand-total wrapper, the nested grid levels and
                // the first union branch, in that order; their closers are appended at the end of
                // the case.
                query.append(uniquePersonnalCountFinal)
                        .append(selectAll)
                        .append(select)
                        .append(beginInnerSelect);

                // Label rule for outgoing legs: detail level 2 always uses the stored CALLDIRTYPE,
                // level 1 adds the _external suffix only when internal legs are also in the union,
                // and any other value uses the plain label.
                if (showDetails == 2) {
                    query.append(outgoingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(outgoingDetailRowShowDetail1);
                } else {
                    query.append(outgoingNoDetailShow);
                }

                // The outgoing filter text follows the FROM and LEFT JOIN in outgoingSelect
                // directly, and then the next branch opens.
                query.append(outgoingSelect)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(beginInnerSelect);

                // Incoming legs follow the same label rule as outgoing ones.
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }

                // Incoming legs are joined to Sites by STARTERSITEID, the same key the CTE groups
                // by.
                query.append(incomingSelect)
                        .append(clauses.getIncoming());

                // Inside this block internal calls are shown, so level 1 picks the _Internal
                // labels with no further check.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append(beginInnerSelect);
                    if (showDetails == 2) {
                        query.append(internalStartDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalStartDetailRowShowDetail1);
                    } else {
                        // With no detail level, internal starter legs are labelled Outgoing and so
                        // are totalled in the same site row as external outgoing legs.
                        query.append(outgoingNoDetailShow);
                    }

                    // Starter legs take the internal-starter filter text.
                    query.append(innerSelectForStarterInternal)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(beginInnerSelect);

                    if (showDetails == 2) {
                        query.append(internalEndDetailRowShowDetail2);
                    } else if (showDetails == 1) {
                        query.append(internalEndDetailRowShowDetail1);
                    } else {
                        // In the same way, internal end legs are labelled Incoming when no detail
                        // level is asked.
                        query.append(incomingNoDetailShow);
                    }

                    // End legs take the internal-end filter text and finish the union; closeSelect
                    // follows.
                    query.append(innerSelectForEndInternal)
                            .append(clauses.getInternalEnd());
                }
                // Closes the union and level B, places the organization filter at level C, closes
                // levels C to G, then keeps sites ranked offset + 1 to offset + count. With offset
                // 20 and count 10 the range is 21 to 30, so a page holds ten sites with all of
                // their direction rows.
                query.append(closeSelect)
                        .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, Boolean.FALSE))
                        .append(closeGroupByDetails)
                        .append(getCloseGroupByDetails2)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ")
                        .append(ReportHelper.resolveOffset(request) + 1)
                        .append(" AND ")
                        .append(ReportHelper.resolveOffset(request) + count)
                        .append(orderBy)
                        .append(setOrderAndSort(request, tempSort));
                break;
            // OUTGOING: outgoing legs plus, when shown, internal starter legs only; the CTE counts
            // users from the same tables.
            case OUTGOING:
                query.append(siteCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // Here the outgoing table directly follows the CTE opener, so its select names the
                // union's columns.
                query.append(uniquePersonnalOutgoing)
                        .append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append(uniquePersonnelInternalStartSelect).append(uniquePersonnalInternalStart)
                            .append(clauses.getInternalStarter()).append(uniquePersonnelInternalStartGroupBy);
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

                query.append(outgoingSelect).append(clauses.getOutgoing());

                // Only the starter side of internal calls belongs to the outgoing view.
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

                // The closers are the same in all three cases; only the union content above them
                // differs.
                query.append(closeSelect)
                        .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, Boolean.FALSE))
                        .append(closeGroupByDetails)
                        .append(getCloseGroupByDetails2)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ")
                        .append(ReportHelper.resolveOffset(request) + 1)
                        .append(" AND ")
                        .append(ReportHelper.resolveOffset(request) + count)
                        .append(orderBy)
                        .append(setOrderAndSort(request, tempSort));
                break;
            // INCOMING: incoming legs plus, when shown, internal end legs attributed by ENDSITEID.
            case INCOMING:
                query.append(siteCountLimit);
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                query.append(uniquePersonnalIncoming)
                        .append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy);
                // The CTE adds internal end users, counted under ENDSITEID by position in the
                // union.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append(uniquePersonnelInternalEndSelect).append(uniquePersonnalInternalEnd)
                            .append(clauses.getInternalEnd()).append(uniquePersonnelInternalEndGroupBy);
                }
                query.append(uniquePersonnalCountFinal)
                        .append(selectAll)
                        .append(select)
                        .append(beginInnerSelect);

                // Incoming labels follow the same rule as in the ALL case.
                if (showDetails == 2) {
                    query.append(incomingDetailRowShowDetail2);
                } else if (showDetails == 1 && isShowInternalCalls) {
                    query.append(incomingDetailRowShowDetail1);
                } else {
                    query.append(incomingNoDetailShow);
                }

                query.append(incomingSelect).append(clauses.getIncoming());

                // Only the end side of internal calls belongs to the incoming view.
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

                    query.append(innerSelectForEndInternal).append(clauses.getInternalEnd());
                }

                query.append(closeSelect)
                        .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, Boolean.FALSE))
                        .append(closeGroupByDetails)
                        .append(getCloseGroupByDetails2)
                        .append(closeSelectAndGroupByTotals)
                        .append(closeSelectAll)
                        .append(" DENSERANK BETWEEN ")
                        .append(ReportHelper.resolveOffset(request) + 1)
                        .append(" AND ")
                        .append(ReportHelper.resolveOffset(request) + count)
                        .append(orderBy)
                        .append(setOrderAndSort(request, tempSort));
                break;
            // Any other direction appends nothing, so the query text stays empty.
            default:
                new StringBuilder();
                break;
        }

        // Placeholders are replaced in the finished text instead of being bound: :hidecallcount
        // becomes 0 or 1, and every :busyCode becomes the list from busyCodeList, e.g. 17,21. Both
        // replacements run after all appends, so fragments added in any case are covered.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide)
                .replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        // The finished SQL is logged at debug level.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Builds the pie-chart query from one aggregate select per table, joined with UNION ALL and
     * each followed by its filter text. OUTGOING and INCOMING give two rows, External and
     * Internal; ALL wraps four selects in combineSelect and groups them by label, which also gives
     * two rows. When includeInternal is false, or the direction is none of the three, no branch
     * runs and the query stays empty.
     */
    private StringBuilder incomingOutgoingQueryBuilder(CallListReportNuxtRequest request) {
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Internal calls must be allowed both by the request flag and by
        // ReportHelper.includeInternalForEntry; every branch below requires this.
        boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);
        // Outgoing pairs external outgoing legs with internal starter legs.
        if (request.getDirection() == OUTGOING && includeInternal) {
            query.append(outgoingSelectInt)
                    .append(clauses.getOutgoing())
                    .append(union)
                    .append(internalStarterSelectInt)
                    .append(clauses.getInternalStarter());
        } else if (request.getDirection() == INCOMING && includeInternal) {
            // Incoming pairs external incoming legs with internal end legs.
            query.append(incomingSelectInt)
                    .append(clauses.getIncoming())
                    .append(union)
                    .append(internalEndSelectInt)
                    .append(clauses.getInternalEnd());
        } else if (request.getDirection() == ALL && includeInternal) {
            // All four selects sit inside combineSelect's FROM (, and groupBy closes it as comp,
            // summing each label's rows.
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
        // Only :busyCode is replaced here, since these fragments contain no :hidecallcount.
        query = new StringBuilder(query.toString()
                .replace(":busyCode", busyCodeList(request.getBusyArrayStr())));
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns a comma-separated string into the list placed in each IN (:busyCode). Each token is
     * parsed as a long and written back, so only a decimal number reaches the SQL: " 17, 021"
     * gives 17,21. A token that is not a number throws NumberFormatException, and a null argument
     * fails at split.
     */
    private static String busyCodeList(String busyArrayStr) {
        StringJoiner codes = new StringJoiner(",");
        // Blank pieces, such as the gap between two adjacent commas, are skipped instead of being
        // parsed.
        for (String code : busyArrayStr.split(",")) {
            String trimmed = code.trim();
            if (!trimmed.isEmpty()) {
                codes.add(String.valueOf(Long.parseLong(trimmed)));
            }
        }
        // With no tokens, IN () would be empty and would not parse, so -1 is returned to fill it;
        // " , " gives -1.
        if (codes.length() == 0) {
            return "-1";
        }
        return codes.toString();
    }

    /**
     * Maps the stripped sort name to one or two ORDER BY columns and takes the direction from the
     * minus on the original sort. Most names order first by a site-wide column from level F, then
     * by the row's own value: -cost gives TOTALCOSTS DESC, TOTALCOST DESC.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
        StringBuilder orderKey = new StringBuilder();
        // A missing sort key falls through to the default ordering
        switch (tempSort == null ? "" : tempSort) {
            // Orders by site name alone; DENSERANK already numbers sites by name, so ascending
            // order follows the ranks.
            case "organization":
                orderKey.append("SITENAMES ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "callCount":
                orderKey.append("TOTALSITECALLCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALSITECOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "legCount":
                orderKey.append("TOTALLEGS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALLEGCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "answeredCallCount":
                orderKey.append("TOTALANSWEREDCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALANSWEREDCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            // Ratio sorts order first by the site-wide count, then by the row's ratio from level
            // F.
            case "answeredCallRatioStr":
                orderKey.append("TOTALANSWEREDCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("ANSWEREDCALLRATIO ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            // TOTALANSWER10CALLSUM is the site-wide ANSWER10CALL average per answered leg, and
            // ANSWER10CALLSUM is the row's own average.
            case "avgResponseTime":
                orderKey.append("TOTALANSWER10CALLSUM ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("ANSWER10CALLSUM ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "missedCallCount":
                orderKey.append("TOTALUNANSWEREDCALLS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALUNANSWERED ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "missedCallRatioStr":
                orderKey.append("TOTALUNANSWEREDCALLS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("MISSEDCALLRATIO ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "unansweredCallCount":
                orderKey.append("TOTALUSERMISSEDCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALUSERMISSEDCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "unansweredCallRatioStr":
                orderKey.append("TOTALUSERMISSEDCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("USERMISSEDCALLRATIO ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgUnansweredTime":
                orderKey.append("TOTALAVGUNANSWEREDDURATIONS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALAVGUNANSWEREDDURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallCount":
                orderKey.append("TOTALSHORTANSWEREDCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALSHORTANSWEREDCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "shortDurationCallRatioStr":
                orderKey.append("TOTALSHORTANSWEREDCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("SHORTANSWEREDCALLRATIO ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "busyCount":
                orderKey.append("TOTALBUSYCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALBUSYCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "busyRatioStr":
                orderKey.append("TOTALBUSYCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("BUSYRATIO ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "faultCount":
                orderKey.append("TOTALFAULTCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALFAULTCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "faultRatioStr":
                orderKey.append("TOTALFAULTCOUNTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("FAULTRATIO ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "duration":
                orderKey.append("TOTALDURATIONS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALDURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgDuration":
                orderKey.append("TOTALAVGDURATIONS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALAVGDURATION ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            // UNIQUEPERSONNELCOUNT is the row's count of distinct answering users, and
            // UNIQUEPERSONCOUNTBYORGANIZATION is the CTE count for the whole site.
            case "uniquePersonnelCount":
                orderKey.append("UNIQUEPERSONNELCOUNT ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("UNIQUEPERSONCOUNTBYORGANIZATION ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            // Per-person averages: first the row's duration over its distinct users, then the
            // site-wide duration over the CTE count.
            case "avgDurationPerPerson":
                orderKey.append("AVGDURATIONPERSONNEL ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("AVGDURATIONPERSONNELMAIN ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "cost":
                orderKey.append("TOTALCOSTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            case "avgCost":
                orderKey.append("TOTALAVGCOSTS ")
                        .append(request.getSort().startsWith("-") ? "DESC, " : "ASC, ");
                orderKey.append("TOTALAVGCOST ")
                        .append(request.getSort().startsWith("-") ? "DESC " : "ASC ");
                break;
            // Unknown names also land here and give site name ascending.
            default:
                orderKey.append(" SITENAMES ").append(" asc ");
                break;
        }
        return orderKey;
    }

    /**
     * Spring supplies the JdbcTemplate through this single constructor.
     */
    public CallDirectionSiteNuxtRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
