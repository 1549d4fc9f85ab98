/*
 * Builds and runs one SQL Server query per request that returns per-person call statistics split
 * into time buckets for a bar chart. getPersonCosts derives a span value from the request dates.
 * queryBuilder then assembles the SQL from the fixed fragments held in the fields, choosing the
 * call tables by direction and by the internal-call flag. A RowMapper turns each row into a
 * BarChartReportEntity. The SQL first ranks users by the validated order column to find up to five
 * top users, then takes windowed sums per first name and bucket over a UNION ALL of per-source
 * aggregates, giving every other user the userid -1. The bucket picked from dateType and the span
 * decides which of MONTH, DAY, hours and DAYOFWEEK the inner selects emit, the outer select names
 * and the mapper reads, so all of these must choose alike.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean, so one instance serves every call. The
 * fragment StringBuilder fields are only ever read here, passed to append or turned into strings,
 * so calls share them without changing them. Each call builds its own local query builder.
 */
@Repository
public class PersonBarReportNuxtRepository implements IPersonBarReportNuxtRepository, LoggerSupport {

    /**
     * Supplies minDfiff, used only to derive the span count when the date type is relative.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Queried on every query build for the BusyCauseCodes property, whose value replaces each
     * :busyCode placeholder.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Its turnQueryIntoArchive is applied as the last rewrite of every query, after all
     * placeholders are replaced.
     */
    private ReportUtility utility;
    /**
     * Matched against request.getDirection() in queryBuilder. Any direction other than OUTGOING or
     * INCOMING takes the default branch, which combines both tables.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Whitelist of aliases allowed in the ORDER BY clauses. Each entry matches an alias produced
     * by the Start fragments and by combineStart, so sorting refers to the aggregated column of
     * that name. requireOrderColumn returns the entry from this list, never the caller's text.
     */
    private static final List<String> ORDER_COLUMNS = Arrays.asList("firstname", "COUNT", "duration", "cost",
            "answeredcount", "unansweredcount", "notansweredcount", "shortansweredcount", "isfault", "bcount",
            "missedcount", "answeredinduration", "unansweredinduration", "userid");
    /**
     * Runs the finished SQL with no bind parameters. Every value, including the busy codes and the
     * order column, is already in the query text.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Joins per-source pieces at two levels: the top-five ranking inside derived table A, and the
     * bucket rows inside derived table c. UNION ALL keeps duplicate rows, so a user found in two
     * sources yields two rows that the outer sums add together.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Ends each per-source ranking aggregate, so each source gives one row per first name and user
     * id before its own TOP 5 picks from them.
     */
    private final StringBuilder subQueryGroupBy = new StringBuilder(" GROUP BY u.FIRSTNAME, u.USERID ");
    /**
     * Closes derived table A, the union of the per-source top-five rows. It groups them so a user
     * found in several sources is summed into one row before the overall TOP 5 from combineStart.
     */
    private final StringBuilder subSubQueryOrder = new StringBuilder(") A GROUP BY A.firstname, A.userid ");
    /**
     * Closes derived table B, the overall top five, whose userid column forms the IN list of the
     * CASE opened by combineStart.
     */
    private final StringBuilder subQueryOrder = new StringBuilder(" ) B ");
    /**
     * SQL Server rejects ORDER BY inside a subquery unless TOP, OFFSET or FOR XML is present, so
     * OFFSET 0 ROWS makes the ordering inside the IN subquery legal without skipping rows. The
     * CASE then keeps the userid of a top-five user and returns -1 for everyone else.
     */
    private final StringBuilder subQueryAfterOrder = new StringBuilder(" OFFSET 0 ROWS ) THEN userid ELSE -1 END) AS userid,");


    /**
     * Per-user aggregate over outgoing calls, used only for ranking. The text begins after SELECT
     * TOP 5, so callers prepend that and append the where clause and subQueryGroupBy. Answered
     * means ANSWERCODE 10 and short answered means 30 or above. Missed means 20 to 29 with no
     * fault and a cause code outside :busyCode; a null cause counts because NOT IN alone yields
     * unknown for null. Each in-duration sum is DATEDIFF seconds from start to end minus DURATION;
     * start 10:00:00, end 10:02:00 and DURATION 90 give 120 - 90 = 30.
     */
    private final StringBuilder outgoingStart = new StringBuilder(" u.FIRSTNAME                                                   AS firstname, " +
            "COUNT(*)                                                              AS COUNT, " +
            "SUM(oc.DURATION)                                                      AS duration, " +
            "SUM(oc.COST)                                                          AS cost, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS answeredinduration, " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS unansweredinduration, " +
            "u.USERID                                                     AS userid " +
            "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Users u ON oc.USERID = u.USERID ");


    /**
     * Same ranking aggregate over Incomingcalls, joined on USERID. The metric rules must stay
     * identical across all four Start fragments, because their rows are unioned and summed column
     * by column.
     */
    private final StringBuilder incomingStart = new StringBuilder(" u.FIRSTNAME                                                   AS firstname, " +
            "COUNT(*)                                                              AS COUNT, " +
            "SUM(ic.DURATION)                                                      AS duration, " +
            "SUM(ic.COST)                                                          AS cost, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS answeredinduration, " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS unansweredinduration, " +
            "u.USERID                                                     AS userid " +
            "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u ON ic.USERID = u.USERID ");


    /**
     * Ranking aggregate over Internalcalls that credits each call to the user in STARTERUSERID.
     * internalEndStart reads the same rows through ENDUSERID, so one internal call can count for
     * two different users.
     */
    private final StringBuilder internalStarterStart = new StringBuilder(" u.FIRSTNAME                                                     AS firstname, " +
            "COUNT(*)                                                                AS COUNT, " +
            "SUM(ints.DURATION)                                                      AS duration, " +
            "SUM(ints.COST)                                                          AS cost, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS answeredinduration, " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS unansweredinduration, " +
            "u.USERID                                                       AS userid " +
            "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON ints.STARTERUSERID = u.USERID ");


    /**
     * Ranking aggregate over Internalcalls credited through ENDUSERID, used when incoming calls or
     * both directions include internal calls.
     */
    private final StringBuilder internalEndStart = new StringBuilder(" u.FIRSTNAME                                                     AS firstname, " +
            "COUNT(*)                                                                AS COUNT, " +
            "SUM(inte.DURATION)                                                      AS duration, " +
            "SUM(inte.COST)                                                          AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS answeredinduration, " +
            "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS unansweredinduration, " +
            "u.USERID                                                       AS userid " +
            "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON inte.ENDUSERID = u.USERID ");


    /**
     * Bucket-level aggregate for outgoing calls; its base grouping gives at least one row per user
     * and year. outgoingTimeDistributor appends any further bucket columns, then FROM, the where
     * clause and GROUP BY. Its aliases must match the names combineSelect sums and the mapper
     * reads.
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" SELECT u.FIRSTNAME AS firstname, u.USERID AS userid, count(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration, " +
            "DATEPART(yy, oc.STARTDATETIME) AS YEAR ");


    /**
     * Bucket-level aggregate for incoming calls, completed by incomingTimeDistributor with the
     * same column layout as outgoingSelect so the union lines up by position.
     */
    private final StringBuilder incomingSelect = new StringBuilder(" SELECT u.FIRSTNAME AS firstname, u.USERID AS userid, count(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, " +
            "DATEPART(yy, ic.STARTDATETIME) AS YEAR ");


    /**
     * Bucket-level aggregate for internal calls credited to the starting user, completed by
     * internalStarterTimeDistributor.
     */
    private final StringBuilder internalStarterSelect = new StringBuilder(" SELECT u.FIRSTNAME AS firstname, u.USERID AS userid, count(*) AS COUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration, " +
            "DATEPART(yy, ints.STARTDATETIME) AS YEAR ");


    /**
     * Bucket-level aggregate for internal calls credited to the end user, completed by
     * internalEndTimeDistributor.
     */
    private final StringBuilder internalEndSelect = new StringBuilder(" SELECT u.FIRSTNAME AS firstname, u.USERID AS userid, count(*) AS COUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration, " +
            "DATEPART(yy, inte.STARTDATETIME) AS YEAR ");

    /**
     * Opens the outer query: SELECT DISTINCT over the rows of c. The userid column is replaced by
     * a CASE whose IN list comes from TOP 5 over derived table A. A sums each metric per first
     * name and user id across the unioned per-source top fives, and the later ORDER BY on the
     * order key refers to these summed aliases.
     */
    private final StringBuilder combineStart = new StringBuilder("SELECT DISTINCT firstname, (CASE WHEN userid IN (SELECT B.userid FROM (SELECT TOP 5 A.firstname          AS firstname, " +
            "SUM(A.count)           AS COUNT, " +
            "SUM(A.duration)        AS duration, " +
            "SUM(A.cost)            AS cost, " +
            "SUM(answeredcount)        AS answeredcount, " +
            "SUM(unansweredcount)      AS unansweredcount, " +
            "SUM(notansweredcount)      AS notansweredcount, " +
            "SUM(shortansweredcount)   AS shortansweredcount, " +
            "SUM(isfault)              AS isfault, " +
            "SUM(bcount)               AS bcount, " +
            "SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration, " +
            "SUM(unansweredinduration) AS unansweredinduration, " +
            "A.userid            AS userid FROM ( ");

    private final StringBuilder combineStartFilterValue = new StringBuilder("SELECT DISTINCT firstname, (CASE WHEN userid IN (SELECT TOP 5 x.userid FROM (SELECT  firstname, " +
            "userid,  " +
            "SUM(COUNT) OVER (PARTITION BY firstname)                countsum,  " +
            "SUM(answeredcount) OVER (PARTITION BY firstname)        answeredsum,   " +
            "SUM(answeredinduration) OVER (PARTITION BY firstname)   answeredindurationsum,   " +
            "SUM(unansweredcount) OVER (PARTITION BY firstname)      unansweredcountsum,   " +
            "SUM(notansweredcount) OVER (PARTITION BY firstname)      notansweredcountsum,   " +
            "SUM(missedcount) OVER (PARTITION BY firstname)          missedcountsum,   " +
            "SUM(unansweredinduration) OVER (PARTITION BY firstname) unansweredindurationsum,   " +
            "SUM(shortansweredcount) OVER (PARTITION BY firstname)   shortansweredcountsum,   " +
            "SUM(bcount) OVER (PARTITION BY firstname)               bcountsum,   " +
            "SUM(isfault) OVER (PARTITION BY firstname)              isfaultsum,   " +
            "SUM(duration) OVER (PARTITION BY firstname)             durationsum,   " +
            "SUM(cost) OVER (PARTITION BY firstname)                 costsum  FROM (SELECT A.firstname          AS firstname, " +
            "SUM(A.count)           AS COUNT, " +
            "SUM(A.duration)        AS duration, " +
            "SUM(A.cost)            AS cost, " +
            "SUM(answeredcount)        AS answeredcount, " +
            "SUM(unansweredcount)      AS unansweredcount, " +
            "SUM(notansweredcount)      AS notansweredcount, " +
            "SUM(shortansweredcount)   AS shortansweredcount, " +
            "SUM(isfault)              AS isfault, " +
            "SUM(bcount)               AS bcount, " +
            "SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration, " +
            "SUM(unansweredinduration) AS unansweredinduration, " +
            "A.userid            AS userid FROM ( ");


    /**
     * Window sums partitioned by firstname plus the columns put in place of :partition. Each
     * output row thus carries the total for that name and bucket across every unioned source; the
     * partition YEAR gives one total per name and year. YEAR is always selected, and the other
     * bucket columns are appended by combineCallTableColumns.
     */
    private final StringBuilder combineSelect = new StringBuilder(" SUM(COUNT) OVER (PARTITION BY firstname, :partition) COUNT, " +
            "SUM(duration) OVER (PARTITION BY firstname, :partition)             duration, " +
            "SUM(cost) OVER (PARTITION BY firstname, :partition)                 cost, " +
            "SUM(answeredcount) OVER (PARTITION BY firstname, :partition)        answeredcount, " +
            "SUM(unansweredcount) OVER (PARTITION BY firstname, :partition)      unansweredcount, " +
            "SUM(notansweredcount) OVER (PARTITION BY firstname, :partition)      notansweredcount, " +
            "SUM(shortansweredcount) OVER (PARTITION BY firstname, :partition)   shortansweredcount, " +
            "SUM(isfault) OVER (PARTITION BY firstname, :partition)              isfault, " +
            "SUM(bcount) OVER (PARTITION BY firstname, :partition)               bcount, " +
            "SUM(missedcount) OVER (PARTITION BY firstname, :partition)          missedcount, " +
            "SUM(answeredinduration) OVER (PARTITION BY firstname, :partition)   answeredinduration, " +
            "SUM(unansweredinduration) OVER (PARTITION BY firstname, :partition) unansweredinduration, " +
            "YEAR ");

    /**
     * Opens derived table c, the union of bucket-level aggregates that the window sums in
     * combineSelect read.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    /**
     * Closes c. The value-filter text from CallListUtil and then orderBy follow directly after
     * this alias.
     */
    private final StringBuilder closeCombineSelect = new StringBuilder(" ) c ");

    /**
     * Base grouping for outgoing bucket rows: year, the call's USERID, and the joined user's id
     * and first name. The comma-prefixed month, day, hour and weekday parts are appended after it,
     * so it must come first.
     */
    private final StringBuilder outgoingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, oc.STARTDATETIME) ,oc.USERID,u.USERID,u.FIRSTNAME ");

    /**
     * Base grouping for incoming bucket rows, with the same layout as outgoingGroupBy.
     */
    private final StringBuilder incomingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ic.STARTDATETIME) ,ic.USERID,u.USERID,u.FIRSTNAME ");

    /**
     * Base grouping for starter-side internal rows, keyed on STARTERUSERID to match the join in
     * internalStarterFrom.
     */
    private final StringBuilder internalStarterGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ints.STARTDATETIME) ,ints.STARTERUSERID,u.USERID,u.FIRSTNAME ");

    /**
     * Base grouping for end-side internal rows, keyed on ENDUSERID to match the join in
     * internalEndFrom.
     */
    private final StringBuilder internalEndGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, inte.STARTDATETIME) ,inte.ENDUSERID,u.USERID,u.FIRSTNAME ");

    /**
     * Weekday grouping parts, appended only in the dateType 3 or 4 branch, after the month and day
     * parts.
     */
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, oc.STARTDATETIME)");

    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME)");

    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ints.STARTDATETIME)");

    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, inte.STARTDATETIME)");

    /**
     * Select-side weekday columns aliased DAYOFWEEK. They follow MONTH and DAY in the select list
     * so the select and GROUP BY cover the same expressions.
     */
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK ");

    /**
     * Outer column naming the inner DAYOFWEEK alias. It may only be appended when the inner
     * selects emit that column, or the outer select names a column c lacks.
     */
    private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");


    /**
     * Month grouping parts, appended in every branch except the year-only one.
     */
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder(", DATEPART(mm, oc.STARTDATETIME)");

    private final StringBuilder incomingMonthGroupBy = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME)");

    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(", DATEPART(mm, ints.STARTDATETIME)");

    private final StringBuilder internalEndMonthGroupBy = new StringBuilder(", DATEPART(mm, inte.STARTDATETIME)");

    /**
     * Select-side month columns aliased MONTH, which the outer month column and the mapper read.
     */
    private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");
    private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm, ints.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte.STARTDATETIME) AS MONTH ");

    /**
     * Outer column naming the inner MONTH alias. It is appended by combineCallTableColumns in the
     * same branches where the distributors select MONTH.
     */
    private final StringBuilder month = new StringBuilder(" ,MONTH ");

    /**
     * Day-of-month grouping parts, used in the hourly, weekday and default branches.
     */
    private final StringBuilder outgoingDayGroupBy = new StringBuilder(", DATEPART(dd, oc.STARTDATETIME)");

    private final StringBuilder incomingDayGroupBy = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME)");

    private final StringBuilder internalStarterDayGroupBy = new StringBuilder(", DATEPART(dd, ints.STARTDATETIME)");

    private final StringBuilder internalEndDayGroupBy = new StringBuilder(", DATEPART(dd, inte.STARTDATETIME)");

    /**
     * Select-side day-of-month columns aliased DAY.
     */
    private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");
    private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME) AS DAY ");
    private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd, ints.STARTDATETIME) AS DAY ");
    private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte.STARTDATETIME) AS DAY ");

    /**
     * Outer column naming the inner DAY alias.
     */
    private final StringBuilder day = new StringBuilder(" ,DAY ");

    /**
     * Hour grouping parts, used only in the hourly branch.
     */
    private final StringBuilder incomingHourGroupBy = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME)");

    private final StringBuilder outgoingHourGroupBy = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) ");

    private final StringBuilder internalStarterHourGroupBy = new StringBuilder(", DATEPART(hh, ints.STARTDATETIME)");

    private final StringBuilder internalEndHourGroupBy = new StringBuilder(", DATEPART(hh, inte.STARTDATETIME)");

    /**
     * Select-side hour columns aliased hours, the name the hourly mapper reads.
     */
    private final StringBuilder outgoingSelectHour = new StringBuilder(" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");
    private final StringBuilder incomingSelectHour = new StringBuilder(", DATEPART(hh, ic.STARTDATETIME) AS hours ");
    private final StringBuilder internalStarterSelectHour = new StringBuilder(" ,DATEPART(hh, ints.STARTDATETIME) AS hours ");
    private final StringBuilder internalEndSelectHour = new StringBuilder(" ,DATEPART(hh, inte.STARTDATETIME) AS hours ");

    /**
     * Outer column naming the inner hours alias, appended only in the hourly branch.
     */
    private final StringBuilder hour = new StringBuilder(" ,hours ");

    /**
     * FROM clauses for the bucket-level selects. Each uses the same join as the matching Start
     * fragment, so the ranking and bucket levels read the same rows under the same where clause.
     */
    private final StringBuilder incomingFrom = new StringBuilder(" FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u ON ic.USERID = u.USERID ");

    private final StringBuilder outgoingFrom = new StringBuilder(" FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Users u ON oc.USERID = u.USERID ");

    private final StringBuilder internalStarterFrom = new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Users u ON ints.STARTERUSERID = u.USERID ");

    private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users u ON inte.ENDUSERID = u.USERID ");

    /**
     * Orders the output by column positions 1 and 2, the first name and then the CASE userid, so
     * rows of a non-top user with id -1 sort beside those of a top user with the same name.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 ASC, 2 ASC ");

    private final StringBuilder groupByValueFilter = new StringBuilder("GROUP BY B.firstname, B.userid, COUNT, answeredcount, answeredinduration, unansweredcount, notansweredcount, missedcount, unansweredinduration, shortansweredcount, bcount, isfault, duration, cost ) x ");

    /**
     * Builds the SQL through queryBuilder and runs it, picking a RowMapper that reads only the
     * bucket columns selected for that case. Reading a column the result lacks makes the JDBC
     * driver throw. An orderKey outside ORDER_COLUMNS throws IllegalArgumentException before any
     * query runs.
     */
    @Override
    public List<BarChartReportEntity> getPersonCosts(CallListReportNuxtRequest request, String orderKey) {
        // Relative date types are judged by the span between the request dates instead of by the
        // dateType value alone.
        boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        Long count;
        // count is minDfiff of start and end plus one. It stays 0 for non-relative types, which
        // leaves the span tests inert because each also requires isRelativeType.
        if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            count = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd())+1;
        } else {
            count = 0L;
        }
        // The same count and flag go into queryBuilder, so the bucket chosen there matches the
        // mapper chosen below.
        StringBuilder query = queryBuilder(request, orderKey, count, isRelativeType);

        // Hourly bucket. A minDfiff of 1440 gives count 1441 and lands here. A minDfiff of 1441
        // gives 1442, which fails every span test and falls through to the final year, month and
        // day branch.
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && count <= 1441L)) {
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                    BarChartReportEntity.builder()
                            .userId(resultSet.getInt("userid"))
                            .userName(resultSet.getString("firstname"))
                            .count(resultSet.getInt("COUNT"))
                            .cost(resultSet.getString("cost"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount"))
                            .missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .day(resultSet.getShort("DAY"))
                            .hour(resultSet.getShort("hours"))
                            .build());
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            // Weekday bucket for dateType 3 or 4. The query also selects MONTH and DAY, but this
            // mapper reads only YEAR and DAYOFWEEK.
            return jdbcTemplate.query(query.toString(),
                    ((resultSet, rowNum) -> BarChartReportEntity.builder()
                            .userId(resultSet.getInt("userid"))
                            .userName(resultSet.getString("firstname"))
                            .count(resultSet.getInt("COUNT"))
                            .cost(resultSet.getString("cost"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount"))
                            .missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .year(resultSet.getInt("YEAR"))
                            // DATEPART(dw) starts the week on Sunday (1); shift so Monday is 1 and Sunday is 7
                            .dayOfWeek((short) (resultSet.getShort("DAYOFWEEK") == 1 ? 7 : resultSet.getShort("DAYOFWEEK") - 1))
                            .build()));
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && count > 44641L && count <= 527041L)) {
            // Month bucket. A relative count of 526000 passes both this test and the year test
            // below, but lands here because this branch is checked first. Only relative counts
            // above 527041 reach the year-only branch.
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
                        return BarChartReportEntity.builder()
                                .userId(resultSet.getInt("userid"))
                                .userName(resultSet.getString("firstname"))
                                .count(resultSet.getInt("COUNT"))
                                .cost(resultSet.getString("cost"))
                                .duration(resultSet.getLong("duration"))
                                .answeredCount(resultSet.getInt("answeredcount"))
                                .unansweredCount(resultSet.getInt("unansweredcount"))
                                .notAnsweredCount(resultSet.getInt("notansweredcount"))
                                .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                                .faultCount(resultSet.getInt("isfault"))
                                .busyCount(resultSet.getInt("bcount"))
                                .missedCount(resultSet.getInt("missedcount"))
                                .answeredDuration(resultSet.getLong("answeredinduration"))
                                .unansweredDuration(resultSet.getLong("unansweredinduration"))
                                .year(resultSet.getInt("YEAR"))
                                .month(resultSet.getShort("MONTH"))
                                .build();
                    }
            );
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && count >= 525600L)) {
            // Year-only bucket. The query selects no MONTH, DAY or hours here, so this mapper
            // reads none of them.
            return jdbcTemplate.query(query.toString(),
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .userId(resultSet.getInt("userid"))
                            .userName(resultSet.getString("firstname"))
                            .count(resultSet.getInt("COUNT"))
                            .cost(resultSet.getString("cost"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount"))
                            .missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .year(resultSet.getInt("YEAR"))
                            .build());
        } else {
            // Default bucket of year, month and day. It covers relative counts from 1442 to 44641
            // inclusive and any other dateType not named above.
            return jdbcTemplate.query(query.toString(),
                    (resultSet, rowNum) -> BarChartReportEntity.builder()
                            .userId(resultSet.getInt("userid"))
                            .userName(resultSet.getString("firstname"))
                            .count(resultSet.getInt("COUNT"))
                            .cost(resultSet.getString("cost"))
                            .duration(resultSet.getLong("duration"))
                            .answeredCount(resultSet.getInt("answeredcount"))
                            .unansweredCount(resultSet.getInt("unansweredcount"))
                            .notAnsweredCount(resultSet.getInt("notansweredcount"))
                            .shortAnsweredCount(resultSet.getInt("shortansweredcount"))
                            .faultCount(resultSet.getInt("isfault"))
                            .busyCount(resultSet.getInt("bcount"))
                            .missedCount(resultSet.getInt("missedcount"))
                            .answeredDuration(resultSet.getLong("answeredinduration"))
                            .unansweredDuration(resultSet.getLong("unansweredinduration"))
                            .year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .day(resultSet.getShort("DAY"))
                            .build());
        }
    }


    /**
     * Trims the key and compares it case-insensitively with ORDER_COLUMNS, returning the list's
     * own spelling; " Cost " returns "cost". A null, empty or unlisted key throws
     * IllegalArgumentException, so only listed aliases are ever concatenated into the ORDER BY
     * clauses.
     */
    private static String requireOrderColumn(String orderKey) {
        if (orderKey != null) {
            String key = orderKey.trim();
            for (String column : ORDER_COLUMNS) {
                if (column.equalsIgnoreCase(key)) {
                    return column;
                }
            }
        }
        throw new IllegalArgumentException("Unsupported order key: " + orderKey);
    }

    /**
     * Assembles the full SQL text. It always starts with combineStart, then the direction-specific
     * builder adds the ranking and bucket pieces. The builder is followed by the closing alias,
     * the value filter and the ordering, then the busy-code substitution and the archive rewrite.
     */
    private StringBuilder queryBuilder(CallListReportNuxtRequest request, String orderKey, Long count, boolean isRelativeType) {
        // This must run before any builder, since the builders splice the returned canonical name
        // straight into their ORDER BY clauses.
        orderKey = requireOrderColumn(orderKey);
        // One set of where clauses per source table, reused at both the ranking level and the
        // bucket level so both count the same calls.
        CallReportWhereClauses whereClauses = CallListFilterSelectorNuxt.createWhereClause(request);

        // Internal calls are added only when the request flag and
        // ReportHelper.includeInternalForEntry both return true.
        boolean enterInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        // This property value is put into the query as plain text at every :busyCode, inside IN (
        // ), so it must read as a comma-separated list of numbers for the SQL to parse.
        String busyCode = propertiesRepository.findByKey("BusyCauseCodes").getValue();
        StringBuilder query = new StringBuilder();

        switch (request.getDirection()) {
            case OUTGOING:
                // combineStart goes first because every builder continues text that it opens, up
                // to the IN subquery and the FROM of A.
                query.append(combineStart);

                // With internal calls, the outgoing direction adds the starter side of
                // Internalcalls.
                if (enterInternal) {
                    internalStarterOutgoingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
                } else {
                    outgoingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
                }

                // Closing c must follow the builder, because the builder's last output is the
                // GROUP BY of the final bucket-level select.
                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsPersonValueFilterWhereClause(request));
                query.append(orderBy);

                // Substitution waits until the whole text exists, because fragments from several
                // builders contain :busyCode. String.replace swaps every occurrence, and the
                // result is what turnQueryIntoArchive receives.
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            case INCOMING:
                query.append(combineStart);

                // With internal calls, the incoming direction adds the end side of Internalcalls.
                if (enterInternal) {
                    internalEndIncomingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
                } else {
                    incomingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
                }

                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsPersonValueFilterWhereClause(request));
                query.append(orderBy);

                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            // Any other direction value unions incoming and outgoing, plus both internal sides
            // when enterInternal holds.
            default:
                query.append(combineStart);

                if (enterInternal) {
                    incomingOutgoingInternalQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
                } else {
                    incomingOutgoingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
                }

                query.append(closeCombineSelect).append(CallListUtil.callDetailsGraphsPersonValueFilterWhereClause(request));
                query.append(orderBy);

                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
        }

        // Logs the final SQL at debug level, after the archive rewrite, so the logged text is what
        // jdbcTemplate runs.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Appends the window sums and the outer bucket columns. Its branch tests and their order match
     * the four time distributors, so the outer select names exactly the columns the inner selects
     * emit. Each :partition replacement lists the bucket columns the sums are split by.
     */
    private void combineCallTableColumns(CallListReportNuxtRequest request, Long count, boolean isRelativeType, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && count <= 1441L)) {
            // PARTITION BY firstname, YEAR, MONTH, DAY, hours. SELECT DISTINCT later collapses rows that the window
            // sums make identical; for example, the same user and hour arriving from both the
            // incoming and the outgoing branch become one row.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours")).append(month).append(day).append(hour);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && count > 44641L && count <= 527041L)) {
            // Month bucket: sums per name, month and year, with only MONTH added beside YEAR.
            query.append(combineSelect.toString().replace(":partition", "MONTH,YEAR")).append(month);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            // Weekday bucket: sums are partitioned by DAYOFWEEK alone, across all years and
            // months. MONTH and DAY still appear as columns, so DISTINCT keeps one row per
            // distinct month and day.
            query.append(combineSelect.toString().replace(":partition", "DAYOFWEEK")).append(month).append(day).append(dayOfWeek);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && count >= 525600L)) {
            // Year bucket: no outer bucket column beyond the YEAR that combineSelect already
            // selects.
            query.append(combineSelect.toString().replace(":partition", "YEAR")).append("");
        } else {
            // Default bucket: sums per name, year, month and day.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY")).append(month).append(day);
        }
    }

    /**
     * Appends the outgoing ranking piece, closes derived tables A and B, and finishes the CASE. It
     * then appends the outer sums and opens c with the outgoing bucket select. Callers may put
     * other ranking pieces joined by union before it and other bucket selects joined by union
     * after it, because this method closes A and leaves c open.
     */
    private void outgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(outgoingStart).append(whereClauses.getOutgoing()).append(subQueryGroupBy);
        // Alias orr names this source's top-five rows inside the union that makes up A.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) orr ");
        query.append(subSubQueryOrder);
        // This ordering belongs to the TOP 5 over A opened in combineStart, and decides which
        // users count as overall top five.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        // Orders B inside the IN subquery. subQueryAfterOrder adds the OFFSET that makes this
        // legal and then closes the CASE.
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        // The outer sums must come after the CASE and before the FROM that opens c.
        combineCallTableColumns(request, count, isRelativeType, query);
        query.append(from).append(outgoingSelect);
        outgoingTimeDistributor(request, count, isRelativeType, whereClauses, query);
    }

    /**
     * Incoming counterpart of outgoingQueryBuilder, with the same rule about what may come before
     * and after it.
     */
    private void incomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(incomingStart).append(whereClauses.getIncoming()).append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) ir ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        combineCallTableColumns(request, count, isRelativeType, query);
        query.append(from).append(incomingSelect);
        incomingTimeDistributor(request, count, isRelativeType, whereClauses, query);
    }

    /**
     * Puts the starter-side internal ranking piece first, so it joins A through the union before
     * outgoingQueryBuilder closes A. The starter-side bucket select is appended after that call,
     * so it joins c through the union while c is still open.
     */
    private void internalStarterOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalStarterStart).append(whereClauses.getInternalStarter()).append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) isr ");
        query.append(union);
        outgoingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
        // Appending here adds this select to c, because outgoingQueryBuilder ended with the
        // outgoing bucket select's GROUP BY.
        query.append(union).append(internalStarterSelect);
        internalStarterTimeDistributor(request, count, isRelativeType, whereClauses, query);
    }

    /**
     * Same ordering as the starter-side variant: the end-side ranking piece goes before
     * incomingQueryBuilder closes A, and the end-side bucket select goes after it, into c.
     */
    private void internalEndIncomingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalEndStart).append(whereClauses.getInternalEnd()).append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) ier ");
        query.append(union);
        incomingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
        query.append(union).append(internalEndSelect);
        internalEndTimeDistributor(request, count, isRelativeType, whereClauses, query);
    }

    /**
     * Both directions without internal calls. The incoming ranking piece is unioned ahead of the
     * outgoing one inside A. Inside c, the outgoing bucket select comes first and the incoming one
     * is unioned after it.
     */
    private void incomingOutgoingQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        /******** Incoming ********/
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(incomingStart).append(whereClauses.getIncoming()).append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) ir ");
        // Only the outgoing piece carries the A and B closing text, so the incoming ranking piece
        // must sit before it.
        query.append(union);
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(outgoingStart).append(whereClauses.getOutgoing()).append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) orr ");
        query.append(subSubQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        query.append(subQueryOrder);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        // The outer sums follow the closed CASE, exactly as in outgoingQueryBuilder.
        combineCallTableColumns(request, count, isRelativeType, query);
        query.append(from).append(outgoingSelect);
        outgoingTimeDistributor(request, count, isRelativeType, whereClauses, query);
        // The incoming bucket select is unioned into c after the outgoing one, so both directions
        // feed the same window sums.
        query.append(union).append(incomingSelect);
        incomingTimeDistributor(request, count, isRelativeType, whereClauses, query);
    }

    /**
     * Both directions plus both internal sides. The two internal ranking pieces come before
     * incomingOutgoingQueryBuilder, which closes A, and the two internal bucket selects come after
     * it, into c. In all, A unions four ranking pieces and c unions four bucket selects.
     */
    private void incomingOutgoingInternalQueryBuilder(CallListReportNuxtRequest request, String orderKey, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalStarterStart).append(whereClauses.getInternalStarter()).append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) isr ");
        query.append(union);
        query.append("SELECT * FROM (SELECT TOP 5 ");
        query.append(internalEndStart).append(whereClauses.getInternalEnd()).append(subQueryGroupBy);
        query.append(" ORDER BY ").append(orderKey).append(" DESC ) ier ");
        query.append(union);
        incomingOutgoingQueryBuilder(request, orderKey, count, isRelativeType, whereClauses, query);
        // The starter-side and end-side bucket selects both read Internalcalls, so an internal
        // call adds to the starter's totals and to the end user's totals.
        query.append(union).append(internalStarterSelect);
        internalStarterTimeDistributor(request, count, isRelativeType, whereClauses, query);
        query.append(union).append(internalEndSelect);
        internalEndTimeDistributor(request, count, isRelativeType, whereClauses, query);
    }

    /**
     * Completes the outgoing bucket select with the bucket columns, FROM, the where clause and the
     * GROUP BY for the chosen case. The branch order matches combineCallTableColumns; a relative
     * count of 50000 takes the month branch, selecting MONTH and grouping by year, ids, name and
     * month.
     */
    private void outgoingTimeDistributor(CallListReportNuxtRequest request, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && count <= 1441L)) {
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectHour).append(outgoingFrom).append(whereClauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && count > 44641L && count <= 527041L)) {
            query.append(outgoingSelectMonth).append(outgoingFrom).append(whereClauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingSelectDayOfWeek).append(outgoingFrom).append(whereClauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy).append(outgoingDayGroupBy).append(outgoingDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && count >= 525600L)) {
            // Year-only case: no extra select columns, so the row has only the YEAR already in
            // outgoingSelect.
            query.append(outgoingFrom).append(whereClauses.getOutgoing()).append(outgoingGroupBy);
        } else {
            query.append(outgoingSelectMonth).append(outgoingSelectDay).append(outgoingFrom).append(whereClauses.getOutgoing())
                    .append(outgoingGroupBy).append(outgoingMonthGroupBy).append(outgoingDayGroupBy);
        }
    }

    /**
     * Incoming counterpart of outgoingTimeDistributor. Its branches must select the same columns
     * in the same order, because its rows are unioned with outgoing rows in c.
     */
    private void incomingTimeDistributor(CallListReportNuxtRequest request, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && count <= 1441L)) {
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectHour).append(incomingFrom).append(whereClauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && count > 44641L && count <= 527041L)) {
            query.append(incomingSelectMonth).append(incomingFrom).append(whereClauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingSelectDayOfWeek).append(incomingFrom).append(whereClauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy).append(incomingDayGroupBy).append(incomingDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && count >= 525600L)) {
            query.append(incomingFrom).append(whereClauses.getIncoming()).append(incomingGroupBy);
        } else {
            query.append(incomingSelectMonth).append(incomingSelectDay).append(incomingFrom).append(whereClauses.getIncoming())
                    .append(incomingGroupBy).append(incomingMonthGroupBy).append(incomingDayGroupBy);
        }
    }

    /**
     * Starter-side internal counterpart, with the same column order so it can be unioned into c.
     */
    private void internalStarterTimeDistributor(CallListReportNuxtRequest request, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && count <= 1441L)) {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectHour).append(internalStarterFrom).append(whereClauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && count > 44641L && count <= 527041L)) {
            query.append(internalStarterSelectMonth).append(internalStarterFrom).append(whereClauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterSelectDayOfWeek).append(internalStarterFrom).append(whereClauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy).append(internalStarterDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && count >= 525600L)) {
            query.append(internalStarterFrom).append(whereClauses.getInternalStarter()).append(internalStarterGroupBy);
        } else {
            query.append(internalStarterSelectMonth).append(internalStarterSelectDay).append(internalStarterFrom).append(whereClauses.getInternalStarter())
                    .append(internalStarterGroupBy).append(internalStarterMonthGroupBy).append(internalStarterDayGroupBy);
        }
    }

    /**
     * End-side internal counterpart, with the same column order so it can be unioned into c.
     */
    private void internalEndTimeDistributor(CallListReportNuxtRequest request, Long count, boolean isRelativeType, CallReportWhereClauses whereClauses, StringBuilder query) {
        if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2 || (isRelativeType && count <= 1441L)) {
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectHour).append(internalEndFrom).append(whereClauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndHourGroupBy);
        } else if (request.getDateType().intValue() == 7 || (isRelativeType && count > 44641L && count <= 527041L)) {
            query.append(internalEndSelectMonth).append(internalEndFrom).append(whereClauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy);
        } else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndSelectDayOfWeek).append(internalEndFrom).append(whereClauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy).append(internalEndDayGroupBy).append(internalEndDayOfWeekGroupBy);
        } else if (request.getDateType().intValue() == 8 || (isRelativeType && count >= 525600L)) {
            query.append(internalEndFrom).append(whereClauses.getInternalEnd()).append(internalEndGroupBy);
        } else {
            query.append(internalEndSelectMonth).append(internalEndSelectDay).append(internalEndFrom).append(whereClauses.getInternalEnd())
                    .append(internalEndGroupBy).append(internalEndMonthGroupBy).append(internalEndDayGroupBy);
        }
    }

    /**
     * Receives all four collaborators through the constructor. None is replaced afterwards.
     */
    public PersonBarReportNuxtRepository(final DateTimeUtility dateTimeUtility,
                                         final IPropertiesRepository propertiesRepository,
                                         final ReportUtility utility,
                                         final JdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
        this.utility = utility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
