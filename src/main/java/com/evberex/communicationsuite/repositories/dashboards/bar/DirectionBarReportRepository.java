/*
 * Builds SQL Server query text from fixed StringBuilder fragments and runs it through
 * JdbcTemplate, giving call statistics per call direction split into time buckets for bar charts,
 * and a count of distinct answering users per direction for a pie chart. getDirectionCosts
 * measures a relative date range, asks queryBuilder for the text, then picks a row mapper whose
 * columns match the bucket the query produced. queryBuilder picks one of the direction builders;
 * these nest one another and each ends in a time distributor that appends period columns, FROM,
 * the filter clause and GROUP BY. The busy cause code list and the order key are pasted into the
 * text, so every query runs with no bind arguments. The date-type and range tests are repeated in
 * getDirectionCosts, combineCallTableColumns and each time distributor, and all of them must pick
 * the same branch for a request, or a mapper asks for a column the query never selected.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDirectionBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Each call builds its query in a new StringBuilder. The fragment fields below are only read, by
 * append or by toString().replace, and are never appended to, so changing one in place would alter
 * the text of every later query on this instance.
 */
@Repository
public class DirectionBarReportRepository implements IDirectionBarReportRepository, LoggerSupport {

    /**
     * Used only in getDirectionCosts, to measure a relative range before the bucket size is
     * chosen.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Read on each queryBuilder call for the "BusyCauseCodes" setting that replaces :busyCode.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Case labels for request.getDirection(). Any other value, including 0 when details are
     * requested, takes the default branch, which combines both directions.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * Every query is run with an empty argument array, because all values have already been
     * written into the SQL text.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Labels used when showDetails is neither 1 nor 2. In the internal variants, internal rows get
     * these same labels, so with no details internal calls are merged into the 'Outgoing' or
     * 'Incoming' bucket.
     */
    private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");
    private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");
    /**
     * Labels for showDetails 1, which keep external and internal calls apart under four fixed
     * names.
     */
    private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");
    private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");
    /**
     * Labels for showDetails 2, built from the table's own CALLDIRTYPE column. For example, a row
     * whose column holds 3 is labelled "3 Outgoing". The two internal variants use the fixed
     * values '6' and '7'.
     */
    private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");
    private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");
    private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");
    private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");
    /**
     * Joins the members of both the ranking union and the per-period union. ALL keeps duplicate
     * rows, which the later sums rely on.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder select = new StringBuilder(" SELECT ");

    /**
     * Closes each ranking aggregate. SQL Server does not allow a GROUP BY to refer to a SELECT
     * alias, so this groups on the table's CALLDIRTYPE column; rows that end up with the same
     * label are added up later, one level out, in comp. The order key is appended right after it.
     */
    private final StringBuilder subQueryGroupByDir = new StringBuilder(" GROUP BY CALLDIRTYPE ORDER BY ");

    /**
     * CTE used in CTE mode when clauses.getWithData() is empty. It counts distinct USERID per
     * direction across the whole filtered range, not per period, so each period row of a direction
     * gets the same total after the join.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByOrg " +
            "AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, CALLDIRTYPES FROM (" +
            " SELECT USERID, ");

    /**
     * Same CTE, but starting with a comma, so that it follows the getWithData() text (placed
     * first) as one more common table expression in the same WITH list.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByOrg " +
            "AS  (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, CALLDIRTYPES FROM (" +
            " SELECT USERID, ");

    /**
     * These aliases match outgoingStart, incomingStart and the FROM fields, because the same
     * clause text from CallReportWhereClauses follows each of them.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    /**
     * Yields one row per source CALLDIRTYPE and user. The outer COUNT(DISTINCT USERID) then drops
     * a user who shows up under several source types.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY CALLDIRTYPE,USERID ");
    /**
     * Closes the user union as B and groups by the direction label, which ends the CTE body.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by CALLDIRTYPES) ");
    /**
     * Closes the per-period union as G and attaches the per-direction user total. The 'Outgoing'
     * and 'Incoming' labels on both sides must match exactly, or the joined count comes back NULL.
     */
    private final StringBuilder uniquePersonnelJoin = new StringBuilder(") G left join uniquePersonnalCountByOrg UC on UC.CALLDIRTYPES=G.CALLDIRTYPE ");



    /**
     * The CASE yields USERID only for rows with ANSWERCODE 10 and NULL otherwise, and
     * COUNT(DISTINCT) skips NULLs. Example: a user with outgoing rows coded 10 and 20 gives rows 7
     * and NULL and is counted once; a user with no code-10 row is not counted.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, CALLDIRTYPES FROM (" +
            " SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, ");
    /**
     * Groups the pie union by its label, giving one row per direction that has matching calls.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B GROUP BY B.CALLDIRTYPES ");

    /**
     * Closes the union of ranking aggregates as comp. combineStartDir's sums then add up the
     * members per label and keep the top five by the order key.
     */
    private final StringBuilder subSubQueryOrderDir = new StringBuilder(") comp GROUP BY CALLDIRTYPE ORDER BY ");
    /**
     * Labels outside the top five become '-1'. Example: with six detail labels, the label with the
     * smallest order-key total is returned as '-1'. OFFSET 0 ROWS is there because SQL Server
     * rejects ORDER BY in a derived table unless TOP or OFFSET is also given.
     */
    private final StringBuilder subQueryAfterOrderDir = new StringBuilder(" OFFSET 0 ROWS ) THEN CALLDIRTYPE ELSE '-1' END) AS CALLDIRTYPE, ");
    /**
     * Wraps the top-five list as com so it can be ordered again inside the IN test.
     */
    private final StringBuilder subQueryOrder = new StringBuilder(" )com ORDER BY ");
    /**
     * Opens a ranking member that keeps only the five largest groups by the order key.
     */
    private final StringBuilder beginSelectTopDir = new StringBuilder(" SELECT TOP 5 ");

    /**
     * Ranking aggregates for outgoing calls. The aliases must match the ones combineStartDir sums
     * from comp. answeredcount counts ANSWERCODE 10, and missedcount counts codes 20 to 29 that
     * are not faults and not busy. A NULL ISFAULT makes "!= 1" unknown, so such a row is not
     * counted as missed. answeredinduration adds elapsed seconds minus DURATION: start 10:00:00,
     * end 10:02:00, DURATION 90 adds 30. unansweredinduration does the same for unanswered rows
     * whose start and end differ.
     */
    private final StringBuilder outgoingStart = new StringBuilder("COUNT(DISTINCT USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, COUNT(*)          AS COUNT, " +
            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, " +
            "SUM(oc.DURATION)                                                      AS duration, " +
            "SUM(oc.COST)                                                          AS cost, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1" +
            " AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
            "                                                   AS missedcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)" +
            "                                                   AS answeredinduration, " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)" +
            "                                                   AS unansweredinduration FROM Outgoingcalls oc WITH (NOLOCK) ");
    /**
     * Incoming counterpart of outgoingStart. The only difference is the ic alias and the
     * Incomingcalls table, so a change to one metric must be made in all four Start fields.
     */
    private final StringBuilder incomingStart = new StringBuilder("COUNT(DISTINCT USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, COUNT(*)                                                              AS COUNT, " +
            "SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, " +
            "SUM(ic.DURATION)                                                      AS duration, " +
            "SUM(ic.COST)                                                          AS cost, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1" +
            " AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
            "                                                   AS missedcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)" +
            "                                                   AS answeredinduration, " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)" +
            "                                                   AS unansweredinduration FROM Incomingcalls ic WITH (NOLOCK) ");
    /**
     * Ranking aggregates for internal calls counted from the starting side. callCount is fixed at
     * 0, and distinct people come from STARTERUSERID.
     */
    private final StringBuilder internalStarterStart = new StringBuilder("COUNT(DISTINCT STARTERUSERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, COUNT(*)                                                                AS COUNT, " +
            "SUM(CAST(0 AS int))                                                     AS callCount, " +
            "SUM(ints.DURATION)                                                      AS duration, " +
            "SUM(ints.COST)                                                          AS cost, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1" +
            " AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
            "                                                     AS missedcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)" +
            "                                                     AS answeredinduration, " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)" +
            "                                                     AS unansweredinduration FROM Internalcalls ints WITH (NOLOCK) ");
    /**
     * Ranking aggregates for internal calls counted from the receiving side, with distinct people
     * taken from ENDUSERID and callCount fixed at 0.
     */
    private final StringBuilder internalEndStart = new StringBuilder("COUNT(DISTINCT ENDUSERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, COUNT(*)                                                                AS COUNT, " +
            "SUM(CAST(0 AS int))                                                     AS callCount, " +
            "SUM(inte.DURATION)                                                      AS duration, " +
            "SUM(inte.COST)                                                          AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1" +
            " AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)" +
            "                                                     AS missedcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)" +
            "                                                     AS answeredinduration, " +
            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)" +
            "                                                     AS unansweredinduration FROM Internalcalls inte WITH (NOLOCK) ");

    /**
     * Per-period columns for outgoing rows. It names the distinct count UNIQUEPERSONNELCOUNT,
     * which combineSelectDir sums into UNIQUEPERSONCOUNTBYORGANIZATION. It ends after YEAR with no
     * FROM, because a time distributor appends further period columns and then the FROM.
     */
    private final StringBuilder outgoingSelect = new StringBuilder("COUNT(DISTINCT USERID) AS UNIQUEPERSONNELCOUNT, count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, oc.STARTDATETIME) AS YEAR ");


    /**
     * Incoming per-period columns. They must keep the same order and aliases as outgoingSelect,
     * because both are members of one UNION ALL.
     */
    private final StringBuilder incomingSelect = new StringBuilder("COUNT(DISTINCT USERID) AS UNIQUEPERSONNELCOUNT, count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ic.STARTDATETIME) AS YEAR ");

    /**
     * Per-period columns for internal starter rows, matching outgoingSelect column for column so
     * the union lines up. callCount is fixed at 0.
     */
    private final StringBuilder internalStarterSelect = new StringBuilder("COUNT(DISTINCT STARTERUSERID) AS UNIQUEPERSONNELCOUNT, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ints.STARTDATETIME) AS YEAR ");
    /**
     * Per-period columns for internal end rows, aligned with the other three per-period selects.
     */
    private final StringBuilder internalEndSelect = new StringBuilder("COUNT(DISTINCT ENDUSERID) AS UNIQUEPERSONNELCOUNT, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, " +
            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, inte.STARTDATETIME) AS YEAR ");


    /**
     * Outermost SELECT DISTINCT. Its CASE tests each per-period row's label against the top-five
     * labels taken from the ranking union that follows.
     */
    private final StringBuilder combineStartDir = new StringBuilder("SELECT DISTINCT (CASE WHEN CALLDIRTYPE IN (SELECT CALLDIRTYPE FROM " +
            "(SELECT TOP 5 CALLDIRTYPE, SUM(comp.count)           AS COUNT, SUM(comp.callCount)       AS callCount, " +
            "SUM(comp.duration)        AS duration, SUM(comp.cost)            AS cost, SUM(answeredcount)        AS answeredcount, " +
            "SUM(unansweredcount)      AS unansweredcount, SUM(shortansweredcount)   AS shortansweredcount, " +
            "SUM(isfault)              AS isfault, SUM(bcount)               AS bcount, SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration, SUM(UNIQUEPERSONCOUNTBYORGANIZATION) AS UNIQUEPERSONCOUNTBYORGANIZATION " +
            "FROM ( ");

    /**
     * Window sums per label and per the period columns written in place of :partition. Per-period
     * rows are grouped by the source CALLDIRTYPE, so one label can have several rows in a period.
     * Each gets the same windowed total and DISTINCT keeps one. Example: two source types both
     * labelled 'Outgoing_external' with COUNT 4 and 6 in one hour both show 10, and one row
     * remains.
     */
    private final StringBuilder combineSelectDir = new StringBuilder(" SUM(COUNT) OVER (PARTITION BY CALLDIRTYPE, :partition) COUNT, " +
            "SUM(callCount) OVER (PARTITION BY CALLDIRTYPE, :partition)            callCount, " +
            "SUM(duration) OVER (PARTITION BY CALLDIRTYPE, :partition)             duration, " +
            "SUM(cost) OVER (PARTITION BY CALLDIRTYPE, :partition)                 cost, " +
            "SUM(answeredcount) OVER (PARTITION BY CALLDIRTYPE, :partition)        answeredcount, " +
            "SUM(unansweredcount) OVER (PARTITION BY CALLDIRTYPE, :partition)      unansweredcount, " +
            "SUM(shortansweredcount) OVER (PARTITION BY CALLDIRTYPE, :partition)   shortansweredcount, " +
            "SUM(isfault) OVER (PARTITION BY CALLDIRTYPE, :partition)              isfault, " +
            "SUM(bcount) OVER (PARTITION BY CALLDIRTYPE, :partition)               bcount, " +
            "SUM(missedcount) OVER (PARTITION BY CALLDIRTYPE, :partition)          missedcount, " +
            "SUM(answeredinduration) OVER (PARTITION BY CALLDIRTYPE, :partition)   answeredinduration, " +
            "SUM(unansweredinduration) OVER (PARTITION BY CALLDIRTYPE, :partition) unansweredinduration, " +
            "SUM(UNIQUEPERSONNELCOUNT) OVER (PARTITION BY CALLDIRTYPE, :partition) UNIQUEPERSONCOUNTBYORGANIZATION, YEAR ");
    /**
     * Opens the per-period union that becomes c.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    /**
     * Closes the per-period union, after which queryBuilder appends the final ordering.
     */
    private final StringBuilder closeCombineSelect = new StringBuilder(" ) c ");
    /**
     * Per-period grouping by year and source CALLDIRTYPE. Each time distributor appends the finer
     * date parts for its branch after it.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, oc.STARTDATETIME) ,CALLDIRTYPE ");
    private final StringBuilder incomingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ic.STARTDATETIME) ,CALLDIRTYPE ");
    private final StringBuilder internalStarterGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ints.STARTDATETIME) ,CALLDIRTYPE ");
    private final StringBuilder internalEndGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, inte.STARTDATETIME) ,CALLDIRTYPE ");

    /**
     * DATEPART(dw) numbering depends on the session's DATEFIRST setting. The type 3/4 mapper turns
     * value 1 into 7 and lowers the others by one.
     */
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, oc.STARTDATETIME)");
    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME)");
    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, inte.STARTDATETIME)");
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK ");
    /**
     * The outer column names appended after combineSelectDir's YEAR. They must be aliases that the
     * chosen time distributor selected into c.
     */
    private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");

    /**
     * Month parts for the two external tables. The internal month GROUP BY parts are declared
     * further down, next to the day parts.
     */
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder(", DATEPART(mm, oc.STARTDATETIME)");
    private final StringBuilder incomingMonthGroupBy = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME)");
    private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");
    private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm, ints.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte.STARTDATETIME) AS MONTH ");
    private final StringBuilder month = new StringBuilder(" ,MONTH ");

    /**
     * Day-of-month parts. Each SELECT alias here needs a GROUP BY part in the same time
     * distributor branch, or SQL Server rejects the non-aggregated column.
     */
    private final StringBuilder outgoingDayGroupBy = new StringBuilder(", DATEPART(dd, oc.STARTDATETIME)");
    private final StringBuilder incomingDayGroupBy = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME)");
    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(", DATEPART(mm, ints.STARTDATETIME)");
    private final StringBuilder internalEndMonthGroupBy = new StringBuilder(", DATEPART(mm, inte.STARTDATETIME)");
    private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");
    private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME) AS DAY ");
    private final StringBuilder internalStarterDayGroupBy = new StringBuilder(", DATEPART(dd, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayGroupBy = new StringBuilder(", DATEPART(dd, inte.STARTDATETIME)");
    private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd, ints.STARTDATETIME) AS DAY ");
    private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte.STARTDATETIME) AS DAY ");
    private final StringBuilder day = new StringBuilder(" ,DAY ");

    /**
     * Hour parts, used only in the hourly branch. The outer column is named hours, and the hourly
     * mapper reads that name.
     */
    private final StringBuilder incomingHourGroupBy = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME)");
    private final StringBuilder outgoingHourGroupBy = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) ");
    private final StringBuilder internalStarterHourGroupBy = new StringBuilder(", DATEPART(hh, ints.STARTDATETIME)");
    private final StringBuilder internalEndHourGroupBy = new StringBuilder(", DATEPART(hh, inte.STARTDATETIME)");
    private final StringBuilder outgoingSelectHour = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");
    private final StringBuilder incomingSelectHour = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME) AS hours ");
    private final StringBuilder internalStarterSelectHour = new StringBuilder(" ,DATEPART(hh, ints.STARTDATETIME) AS hours ");
    private final StringBuilder internalEndSelectHour = new StringBuilder(" ,DATEPART(hh, inte.STARTDATETIME) AS hours ");
    private final StringBuilder hour = new StringBuilder(" ,hours ");

    /**
     * Plain FROM clauses for the per-period rows. Unlike the ranking Start fields, they carry no
     * NOLOCK hint.
     */
    private final StringBuilder incomingFrom = new StringBuilder(" FROM Incomingcalls ic ");
    private final StringBuilder outgoingFrom = new StringBuilder(" FROM Outgoingcalls oc ");
    private final StringBuilder internalStarterFrom = new StringBuilder(" FROM Internalcalls ints ");
    private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte ");
    /**
     * Orders the final rows by their first two output columns, the label and then COUNT.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 ASC, 2 ASC ");

    /**
     * Returns one entity per label and period. Which date fields are set depends on the bucket:
     * hourly sets year, month, day and hour; types 3 and 4 set year and day of week; monthly sets
     * year and month; yearly sets year only; the default sets year, month and day.
     */
    @Override
    public List<BarChartReportEntity> getDirectionCosts(CallListReportRequest request, String orderKey) {
        // Whether the date type is in RELATIVE_DATE_TYPES. Only relative requests use the measured
        // range; the others are chosen by dateType alone.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long minDiff = 0L;
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // Adds one to the difference from minDfiff. minDiff stays 0 for non-relative types,
            // and every range test is guarded by isRelativeType.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // The text is built before the branch below picks a mapper, and both use the same tests,
        // so the columns read here are the ones selected there.
        StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType);
        // For relative ranges: up to 1441 is hourly; above 44641 up to 527041 is monthly; 527042
        // and above is yearly; 1442 to 44641 falls to the daily default. From 525600 to 527041 the
        // monthly test comes first and wins. Example: minDiff 50000 is monthly.
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && minDiff <= 1441L)) {
            // Hourly mapper. It reads MONTH, DAY and hours, which only the hourly time distributor
            // branch selects.
            return jdbcTemplate.query(query.toString(), new Object[]{}, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .callDirection(resultSet.getString("CALLDIRTYPE"))
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
                    .cost(resultSet.getString("cost"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .day(resultSet.getShort("DAY"))
                    .hour(resultSet.getShort("hours"))
                    .build());
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            // Mapper for types 3 and 4. Those queries also select MONTH and DAY, but only
            // DAYOFWEEK and YEAR are read here.
            return jdbcTemplate.query(query.toString(), new Object[]{}, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .callDirection(resultSet.getString("CALLDIRTYPE"))
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
                    .cost(resultSet.getString("cost"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .year(resultSet.getInt("YEAR"))
                    // weekday 1 from the database becomes 7, all others move down by one
                    .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1))
                    .build());
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
            // Monthly mapper. Reading DAY here would fail, because that branch selects no DAY
            // column.
            return jdbcTemplate.query(query.toString(), new Object[]{}, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .callDirection(resultSet.getString("CALLDIRTYPE"))
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .cost(resultSet.getString("cost"))
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .year(resultSet.getInt("YEAR"))
                    .month(resultSet.getShort("MONTH"))
                    .build());
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && minDiff >= 525600L)) {
            // Yearly mapper. That branch selects no period column other than YEAR.
            return jdbcTemplate.query(query.toString(), new Object[]{}, (resultSet, rowNum) -> BarChartReportEntity.builder()
                    .callDirection(resultSet.getString("CALLDIRTYPE"))
                    .count(resultSet.getInt("COUNT"))
                    .callCount(resultSet.getInt("callCount"))
                    .duration(resultSet.getLong("duration"))
                    .answeredCount(resultSet.getInt("answeredcount"))
                    .unansweredCount(resultSet.getInt("unansweredcount"))
                    .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                    .faultCount(resultSet.getInt("isfault"))
                    .busyCount(resultSet.getInt("bcount"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .answeredDuration(resultSet.getLong("answeredinduration"))
                    .unansweredDuration(resultSet.getLong("unansweredinduration"))
                    .cost(resultSet.getString("cost"))
                    .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .year(resultSet.getInt("YEAR"))
                    .build());
        }
        // Daily default mapper, matching the time distributor's last branch, which selects MONTH
        // and DAY.
        return jdbcTemplate.query(query.toString(), new Object[]{}, (resultSet, rowNum) -> BarChartReportEntity.builder()
                .callDirection(resultSet.getString("CALLDIRTYPE"))
                .count(resultSet.getInt("COUNT"))
                .callCount(resultSet.getInt("callCount"))
                .duration(resultSet.getLong("duration"))
                .answeredCount(resultSet.getInt("answeredcount"))
                .unansweredCount(resultSet.getInt("unansweredcount"))
                .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                .faultCount(resultSet.getInt("isfault"))
                .busyCount(resultSet.getInt("bcount"))
                .missedCount(resultSet.getInt("missedcount"))
                .answeredDuration(resultSet.getLong("answeredinduration"))
                .unansweredDuration(resultSet.getLong("unansweredinduration"))
                .cost(resultSet.getString("cost"))
                .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                .year(resultSet.getInt("YEAR"))
                .month(resultSet.getShort("MONTH"))
                .day(resultSet.getShort("DAY"))
                .build());
    }

    /**
     * Assembles the full bar-chart SQL. It resolves the filter clauses, the busy code list and
     * whether internal calls are included, then dispatches on direction and detail level and
     * substitutes :busyCode. The returned builder is new on each call.
     */
    private StringBuilder queryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType) {
        // Each builder appends the matching clause text from this object right after its table
        // alias, so every piece must be text that can follow that alias.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // The setting's value is pasted as-is into every "IN (:busyCode)", so it must form a valid
        // list there. For example, "17,21" gives IN (17,21).
        final String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();
        // Internal calls are joined in only when the request asks for them and
        // ReportHelper.includeInternalForEntry agrees.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        final int showDetails = request.getShowDetails();
        StringBuilder query = new StringBuilder();
        // Direction 0 with no details takes CTE mode. It has no top-five wrapper and no closing ")
        // c" with ORDER BY, so those rows are not relabelled to '-1'.
        if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
            incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        } else {
            switch (request.getDirection()) {
                case OUTGOING:
                    // Opens the top-five wrapper; the nested builder must close the ranking union
                    // inside it.
                    query.append(combineStartDir);
                    if (includeInternal) {
                        // OUTGOING + INTERNAL //
                        if (showDetails == 2) {
                            // Opens the first ranking member. internalStarterOutgoingQueryBuilder
                            // fills it with the internal starter aggregate and then adds the
                            // outgoing member.
                            query.append(beginSelectTopDir).append(internalStartDetailRowShowDetail2);
                        } else if (showDetails == 1) {
                            query.append(beginSelectTopDir).append(internalStartDetailRowShowDetail1);
                        } else {
                            // With no details there is a single label. This member opens without
                            // TOP 5, unlike the no-detail case without internal calls below.
                            query.append(select).append(outgoingNoDetailShow);
                        }
                        // Writes the internal starter ranking, then the outgoing ranking, the
                        // window columns, and per-period rows for outgoing and then for internal
                        // starter.
                        internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    } else {
                        // ONLY OUTGOING //
                        if (showDetails == 2) {
                            query.append(beginSelectTopDir).append(outgoingDetailRowShowDetail2);
                        } else if (showDetails == 1) {
                            query.append(beginSelectTopDir).append(outgoingDetailRowShowDetail1);
                        } else {
                            // Opens the only ranking member, which outgoingQueryBuilder completes
                            // and then closes.
                            query.append(beginSelectTopDir).append(outgoingNoDetailShow);
                        }
                        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }
                    // Closes the per-period union and orders by label and COUNT.
                    query.append(closeCombineSelect).append(orderBy);
                    query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                    break;
                case INCOMING:
                    // Same structure as the outgoing case, with internal end rows in place of
                    // internal starter rows.
                    query.append(combineStartDir);
                    if (includeInternal) {
                        // INCOMING + INTERNAL //
                        if (showDetails == 2) {
                            query.append(beginSelectTopDir).append(internalEndDetailRowShowDetail2);
                        } else if (showDetails == 1) {
                            query.append(beginSelectTopDir).append(internalEndDetailRowShowDetail1);
                        } else {
                            query.append(select).append(incomingNoDetailShow);
                        }
                        // Writes the internal end ranking, then the incoming ranking and window
                        // columns, then per-period rows for incoming and then for internal end.
                        internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    } else {
                        // ONLY INCOMING //
                        if (showDetails == 2) {
                            query.append(beginSelectTopDir).append(incomingDetailRowShowDetail2);
                        } else if (showDetails == 1) {
                            query.append(beginSelectTopDir).append(incomingDetailRowShowDetail1);
                        } else {
                            query.append(beginSelectTopDir).append(incomingNoDetailShow);
                        }
                        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }
                    query.append(closeCombineSelect).append(orderBy);
                    query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                    break;
                default:
                    // Reached only when the CTE-mode test above is false, so
                    // incomingOutgoingQueryBuilder always takes its ranking branch from here.
                    query.append(combineStartDir);
                    if (includeInternal) {
                        // INCOMING + OUTGOING + INTERNAL //
                        incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    } else {
                        // INCOMING + OUTGOING //
                        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }
                    query.append(closeCombineSelect).append(orderBy);
                    break;
            }
        }
        // Substitutes the busy list for every path, including CTE mode and the default case, which
        // are not replaced inside the switch.
        query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
        // Logs the complete SQL, busy codes and filter text included, at debug level.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Writes the windowed metric columns and outer period columns for the current bucket. The same
     * tests in the same order as the time distributors keep the partition and the outer columns
     * equal to what c selects.
     */
    private void combineCallTableColumns(CallListReportRequest request,Long minDiff, boolean isRelativeType, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && minDiff <= 1441L)) {
            // Hourly: ":partition" becomes "YEAR,MONTH,DAY,hours", giving for example "SUM(COUNT)
            // OVER (PARTITION BY CALLDIRTYPE, YEAR,MONTH,DAY,hours) COUNT".
            query.append(combineSelectDir.toString().replace(":partition", "YEAR,MONTH,DAY,hours")).append(month).append(day).append(hour);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
            // Monthly: partitioned by MONTH only, so rows with the same month number share one
            // total and YEAR is not part of the partition.
            query.append(combineSelectDir.toString().replace(":partition", "MONTH")).append(month);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            // Types 3 and 4: partitioned by DAYOFWEEK only, so the sums run across every date with
            // the same dw value, while MONTH and DAY are still output.
            query.append(combineSelectDir.toString().replace(":partition", "DAYOFWEEK")).append(month).append(day).append(dayOfWeek);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && minDiff >= 525600L)) {
            // Yearly: only YEAR is output, and the empty append adds no further column.
            query.append(combineSelectDir.toString().replace(":partition", "YEAR")).append("");
        } else {
            // Daily default: totals per year, month and day.
            query.append(combineSelectDir.toString().replace(":partition", "YEAR,MONTH,DAY")).append(month).append(day);
        }
    }

    /**
     * Completes an outgoing ranking member whose "SELECT TOP 5 <label>" the caller has already
     * written. It then closes comp, com and the CASE, adds the window columns, and opens c with
     * outgoing per-period rows. The caller must add any further union members and then ") c".
     */
    private void outgoingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        final int showDetails = request.getShowDetails();
        // orderKey is appended raw at three levels, so it must name an alias present in the
        // aggregate, in comp and in com, such as COUNT or cost.
        query.append(outgoingStart).append(clauses.getOutgoing()).append(subQueryGroupByDir)
                .append(orderKey).append(" DESC ").append(subSubQueryOrderDir)
                .append(orderKey).append(" DESC ").append(subQueryOrder)
                .append(orderKey).append(" DESC ").append(subQueryAfterOrderDir);
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from);
        query.append(select);
        // The per-period label must equal the one used in the ranking member. Otherwise the CASE
        // never matches and every row comes out as '-1'.
        if (showDetails == 2) {
            query.append(outgoingDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(outgoingDetailRowShowDetail1);
        } else {
            query.append(outgoingNoDetailShow);
        }
        query.append(outgoingSelect);
        // Appends the period columns, FROM, filter and GROUP BY for the outgoing rows of c.
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming mirror of outgoingQueryBuilder. It completes a ranking member the caller opened and
     * opens c with incoming per-period rows.
     */
    private void incomingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        final int showDetails = request.getShowDetails();
        query.append(incomingStart).append(clauses.getIncoming()).append(subQueryGroupByDir)
                .append(orderKey).append(" DESC ").append(subSubQueryOrderDir)
                .append(orderKey).append(" DESC ").append(subQueryOrder)
                .append(orderKey).append(" DESC ").append(subQueryAfterOrderDir);
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        query.append(from);
        query.append(select);
        // Uses the same showDetails choice as the caller's opening, so the ranking and per-period
        // labels agree.
        if (showDetails == 2) {
            query.append(incomingDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(incomingDetailRowShowDetail1);
        } else {
            query.append(incomingNoDetailShow);
        }
        query.append(incomingSelect);
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Appends the internal starter ranking aggregate into a member the caller opened, then opens
     * the outgoing member and lets outgoingQueryBuilder close the ranking and start c. After that
     * it adds internal starter per-period rows to c.
     */
    private void internalStarterOutgoingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        final int showDetails = request.getShowDetails();
        query.append(internalStarterStart).append(clauses.getInternalStarter()).append(subQueryGroupByDir);
        // The internal starter member ends with its ORDER BY, and the union moves on to the
        // outgoing member.
        query.append(orderKey).append(" DESC ").append(union);
        // Writes the opening that outgoingQueryBuilder expects for its ranking member.
        if (showDetails == 2) {
            query.append(beginSelectTopDir).append(outgoingDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(beginSelectTopDir).append(outgoingDetailRowShowDetail1);
        } else {
            query.append(select).append(outgoingNoDetailShow);
        }
        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Appended after the outgoing per-period rows, so the internal starter rows become the
        // second member of c.
        query.append(union);
        query.append(select);
        if (showDetails == 2) {
            query.append(internalStartDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(internalStartDetailRowShowDetail1);
        } else {
            // With no details the internal starter rows are labelled 'Outgoing', so their totals
            // fold into the outgoing bucket.
            query.append(outgoingNoDetailShow);
        }
        // internalStarterSelect's columns line up with outgoingSelect's for the union.
        query.append(internalStarterSelect);
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Mirror of internalStarterOutgoingQueryBuilder for the receiving side: internal end ranking,
     * then incoming ranking and window columns, then incoming and internal end per-period rows.
     */
    private void internalEndIncomingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        final int showDetails = request.getShowDetails();
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // The caller has already written the opening SELECT and label for this member.
        query.append(internalEndStart).append(clauses.getInternalEnd()).append(subQueryGroupByDir);
        query.append(orderKey).append(" DESC ").append(union);
        if (showDetails == 2) {
            query.append(beginSelectTopDir).append(incomingDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(beginSelectTopDir).append(incomingDetailRowShowDetail1);
        } else {
            query.append(select).append(incomingNoDetailShow);
        }
        // Completes the incoming ranking member, closes the ranking and opens c.
        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        query.append(union).append(select);
        if (showDetails == 2) {
            query.append(internalEndDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(internalEndDetailRowShowDetail1);
        } else {
            // With no details internal end rows take the 'Incoming' label and merge with incoming
            // calls.
            query.append(incomingNoDetailShow);
        }
        query.append(internalEndSelect);
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Writes all four ranking members in the order internal starter, internal end, incoming,
     * outgoing. Per-period rows follow in c in the order outgoing, incoming, internal starter,
     * internal end.
     */
    private void incomingOutgoingInternalQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        final int showDetails = request.getShowDetails();
        if (showDetails == 2) {
            query.append(beginSelectTopDir).append(internalStartDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(beginSelectTopDir).append(internalStartDetailRowShowDetail1);
        } else {
            // No-detail internal starter ranking is labelled 'Outgoing' and opens without TOP 5.
            query.append(select).append(outgoingNoDetailShow);
        }
        // Ends with a union, ready for the internal end member.
        query.append(internalStarterStart).append(clauses.getInternalStarter()).append(subQueryGroupByDir).append(orderKey).append(" DESC ").append(union);
        if (showDetails == 2) {
            query.append(beginSelectTopDir).append(internalEndDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(beginSelectTopDir).append(internalEndDetailRowShowDetail1);
        } else {
            query.append(select).append(incomingNoDetailShow);
        }
        // Ends with a union, so incomingOutgoingQueryBuilder's ranking branch continues the same
        // union.
        query.append(internalEndStart).append(clauses.getInternalEnd()).append(subQueryGroupByDir).append(orderKey).append(" DESC ").append(union);
        // Called only from the default case, where the CTE-mode condition is false, so this adds
        // the incoming and outgoing ranking members, the window columns, and the outgoing and
        // incoming per-period rows.
        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // The internal starter per-period rows follow the incoming ones inside c.
        query.append(union);
        query.append(select);
        if (showDetails == 2) {
            query.append(internalStartDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(internalStartDetailRowShowDetail1);
        } else {
            query.append(outgoingNoDetailShow);
        }
        query.append(internalStarterSelect);
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        // Internal end rows are the last member of c; queryBuilder then appends ") c" and the
        // ordering.
        query.append(union);
        query.append(select);
        if (showDetails == 2) {
            query.append(internalEndDetailRowShowDetail2);
        } else if (showDetails == 1) {
            query.append(internalEndDetailRowShowDetail1);
        } else {
            query.append(incomingNoDetailShow);
        }
        query.append(internalEndSelect);
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Has two modes. In CTE mode it writes the distinct-user CTE and then G, the outgoing and
     * incoming per-period rows, followed by the join. Otherwise it completes a ranking union with
     * incoming and outgoing members and opens c with the same two sets of rows.
     */
    private void incomingOutgoingQueryBuilder(CallListReportRequest request, String orderKey, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        final int showDetails = request.getShowDetails();
        // Same test as queryBuilder's first branch, so CTE mode is used only on the direct call
        // from there.
        if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
            // A non-empty getWithData() is placed first, with the comma-led CTE after it.
            if (!clauses.getWithData().isEmpty()) {
                query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
            } else {
                query.append(uniquePersonnalCount);
            }
            // The user CTE's union and close are followed by the opening of G with the outgoing
            // per-period columns.
            query.append(" 'Outgoing' AS CALLDIRTYPES FROM ").append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy)
                    .append(union).append("SELECT USERID, 'Incoming' AS CALLDIRTYPES FROM ").append(uniquePersonnalIncoming).append(clauses.getIncoming())
                    .append(uniquePersonnalCountGroupBy).append(uniquePersonnalCountFinal)
                    .append("SELECT * FROM ( ").append(select).append(outgoingNoDetailShow).append(outgoingSelect);
        } else {
            // Ranking mode opens the incoming member. When reached from
            // incomingOutgoingInternalQueryBuilder it continues a union already in progress.
            if (showDetails == 2) {
                query.append(beginSelectTopDir).append(incomingDetailRowShowDetail2);
            } else if (showDetails == 1) {
                query.append(beginSelectTopDir).append(incomingDetailRowShowDetail1);
            } else {
                query.append(select).append(incomingNoDetailShow);
            }
            // The incoming member ends with its ORDER BY followed by a union.
            query.append(incomingStart).append(clauses.getIncoming()).append(subQueryGroupByDir).append(orderKey).append(" DESC ");
            query.append(union);
            if (showDetails == 2) {
                query.append(beginSelectTopDir).append(outgoingDetailRowShowDetail2);
            } else if (showDetails == 1) {
                query.append(beginSelectTopDir).append(outgoingDetailRowShowDetail1);
            } else {
                query.append(select).append(outgoingNoDetailShow);
            }
            // The outgoing member is the last ranking member, so it closes comp, com and the CASE.
            query.append(outgoingStart).append(clauses.getOutgoing()).append(subQueryGroupByDir)
                    .append(orderKey).append(" DESC ").append(subSubQueryOrderDir)
                    .append(orderKey).append(" DESC ").append(subQueryOrder)
                    .append(orderKey).append(" DESC ").append(subQueryAfterOrderDir);
            // Window columns and outer period columns, followed by the opening of c.
            combineCallTableColumns(request, minDiff, isRelativeType, query);
            query.append(from).append(select);
            if (showDetails == 2) {
                query.append(outgoingDetailRowShowDetail2);
            } else if (showDetails == 1) {
                query.append(outgoingDetailRowShowDetail1);
            } else {
                query.append(outgoingNoDetailShow);
            }
            query.append(outgoingSelect);
        }
        // Period columns, FROM, filter and GROUP BY for the outgoing rows, in both modes.
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        query.append(union).append(select);
        // CTE mode labels incoming rows 'Incoming' regardless of detail settings, to match the
        // CTE's CALLDIRTYPES for the join.
        if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
            query.append(incomingNoDetailShow).append(incomingSelect);
        } else {
            if (showDetails == 2) {
                query.append(incomingDetailRowShowDetail2);
            } else if (showDetails == 1) {
                query.append(incomingDetailRowShowDetail1);
            } else {
                query.append(incomingNoDetailShow);
            }
            query.append(incomingSelect);
        }
        // Incoming period columns. The branch choice must match the outgoing call above so the two
        // union members have the same columns.
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        // Only CTE mode closes here. In ranking mode the caller appends the remaining members and
        // ") c".
        if (request.getDirection().equals(0) && (request.getShowDetails().equals(0) || Objects.isNull(request.getShowDetails()))) {
            query.append(uniquePersonnelJoin);
        }
    }

    /**
     * Returns one entry per direction with its count of distinct users who have at least one
     * answered call. Rows come back largest first.
     */
    @Override
    public List<CallDirectionEntity> getPersonnelPieChart(CallListReportRequest request) {
        StringBuilder query = personnelPieChart(request);
        // Runs with no arguments. The text has no :busyCode, so no substitution is needed.
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> CallDirectionEntity.builder()
                        .callDirection(resultSet.getString("CALLDIRTYPES"))
                        .uniquePersonnelCountByCompany(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * Builds the pie SQL from the outgoing and incoming clause texts only. getWithData() is not
     * used here, unlike in CTE mode.
     */
    private StringBuilder personnelPieChart(CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // ANSWERCODE is added to GROUP BY because the CASE in the select list reads it. Without
        // it, SQL Server rejects the non-aggregated column.
        query.append(piePersonnelChart).append(" 'Outgoing' AS CALLDIRTYPES FROM ").append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy).append(",ANSWERCODE ")
                .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, 'Incoming' AS CALLDIRTYPES FROM ").append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy).append(",ANSWERCODE ")
                .append(piePersonnelChartFinal).append("ORDER BY UNIQUEPERSONCOUNTBYORGANIZATION DESC");
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Appends the outgoing period columns, FROM, filter and GROUP BY for the bucket chosen by the
     * same tests as combineCallTableColumns. Example: dateType 7 adds MONTH and groups by year and
     * month.
     */
    private void outgoingTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        // Hourly: MONTH, DAY and hours are selected, and each has a GROUP BY part.
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && minDiff <= 1441L)) {
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectHour).append(outgoingFrom).append(clauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
            query.append(outgoingSelectMonth).append(outgoingFrom).append(clauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            // Types 3 and 4 also select MONTH and DAY, so each weekday value appears once per date
            // rather than once overall.
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectDayOfWeek).append(outgoingFrom).append(clauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && minDiff >= 525600L)) {
            // Yearly: no period column beyond the YEAR already in outgoingSelect.
            query.append(outgoingFrom).append(clauses.getOutgoing())
                    .append(outgoingGroupBy);
        } else {
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingFrom).append(clauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy).append(outgoingDayGroupBy);
        }
    }

    /**
     * Incoming counterpart of outgoingTimeDistributor. Its columns must match the outgoing member
     * of the same union branch by branch.
     */
    private void incomingTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && minDiff <= 1441L)) {
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectHour).append(incomingFrom).append(clauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
            query.append(incomingSelectMonth).append(incomingFrom).append(clauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectDayOfWeek).append(incomingFrom).append(clauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && minDiff >= 525600L)) {
            query.append(incomingFrom).append(clauses.getIncoming())
                    .append(incomingGroupBy);
        } else {
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingFrom).append(clauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy).append(incomingDayGroupBy);
        }
    }

    /**
     * Internal starter counterpart. It uses the ints-aliased parts and the internal starter
     * clause.
     */
    private void internalStarterTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && minDiff <= 1441L)) {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectHour).append(internalStarterFrom).append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
            query.append(internalStarterSelectMonth).append(internalStarterFrom).append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectDayOfWeek).append(internalStarterFrom).append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && minDiff >= 525600L)) {
            query.append(internalStarterFrom).append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy);
        } else {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterFrom).append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy);
        }
    }

    /**
     * Internal end counterpart. It uses the inte-aliased parts and the internal end clause.
     */
    private void internalEndTimeDistributor(CallListReportRequest request, Long minDiff, boolean isRelativeType, CallReportWhereClauses clauses, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && minDiff <= 1441L)) {
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectHour).append(internalEndFrom).append(clauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
            query.append(internalEndSelectMonth).append(internalEndFrom).append(clauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectDayOfWeek).append(internalEndFrom).append(clauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && minDiff >= 525600L)) {
            query.append(internalEndFrom).append(clauses.getInternalEnd())
                    .append(internalEndGroupBy);
        } else {
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndFrom).append(clauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy).append(internalEndDayGroupBy);
        }
    }

    /**
     * Single constructor, so Spring injects all three collaborators through it. None of them is
     * checked for null here.
     */
    public DirectionBarReportRepository(final DateTimeUtility dateTimeUtility,
                                        final IPropertiesRepository propertiesRepository,
                                        final JdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
        this.jdbcTemplate = jdbcTemplate;
    }

}
