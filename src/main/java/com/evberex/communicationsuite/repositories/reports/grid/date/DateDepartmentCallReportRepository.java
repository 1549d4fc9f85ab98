/*
 * Builds one large Transact-SQL statement per request and runs it through JdbcTemplate to return
 * per-department call statistics, bucketed by hour, day, month or year. getCallList picks one of
 * two builders. reportDirectionQueryDelegator unions per-direction aggregates under an outer
 * SUM-and-ratio select. uniquePersonnelQueryBuilder adds a department-wide distinct-user CTE and a
 * per-user middle layer so it can also count personnel. Both builders splice the read-only
 * StringBuilder fragments below with FilterSelector clauses, DateReportUtility date pieces and
 * arranger's date columns, which must agree across every layer. Each then swaps in the hourly date
 * table for sub-day ranges and substitutes the busy cause codes as text, and the row mapper reads
 * columns whose presence depends on the same day count.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DateDepartmentCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateDepartmentCallReportRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring creates one instance and shares it across requests, so the StringBuilder fields below act
 * as constants. The methods here only append them to a local builder or copy them before editing,
 * and that must stay so, or one request would change the SQL of the next.
 */
@Repository
public class DateDepartmentCallReportRepository implements IDateDepartmentCallReportRepository, LoggerSupport {
    /**
     * Set once by the constructor and used with the query(String, RowMapper) overload, which takes
     * no bind parameters, so every value must already be in the SQL text.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Supplies dayDiff, whose result drives the bucket granularity in every layer, and dateDiff,
     * which only feeds the TOP row count.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Supplies the date-dependent SQL pieces: the date-part expression, the TOP count, the three
     * positional fragments (1, 2, 3) spliced around each call source, the day clause and the
     * filter with its date condition removed.
     */
    private DateReportUtility dateReportUtility;
    /**
     * Values of request.getDirection() that choose the switch branch. 0 takes incoming and
     * outgoing, 1 outgoing plus the starting side of internal calls, and 2 incoming plus the
     * receiving side; any other value empties the query builder.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Keyword fragments are only appended, never modified, so one instance can appear many times
     * within a single statement.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    /**
     * Outer aggregate over the unioned per-direction rows, aliased dep. It re-sums the counts per
     * department and bucket and derives each ratio only after summing, so ratios are weighted by
     * legs rather than averaged across directions. Every division is guarded so that a zero
     * denominator yields 0. Example: 40 legs with 30 answered give answeredcallratio 0.7500;
     * duration 900 over 10 legs with 4 unanswered gives avgduration 900/6 = 150.0000. Sums are
     * cast to float or DECIMAL before dividing, because integer division would turn 3/4 into 0.
     * The text ends with an open FROM ( that the direction selects fill.
     */
    private final StringBuilder queryBegin = new StringBuilder(
        " dep.departmentname AS departmentname, "
            + " dep.date AS date, "
            + "SUM(ISNULL(dep.callLeg,0)) AS callLeg, "
            + "SUM(ISNULL(dep.unansweredCalls,0)) AS unansweredCalls, "
            + "SUM(ISNULL(dep.callCount,0)) AS callCount, "
            + "SUM(ISNULL(dep.duration,0)) AS duration, "
            + "SUM(ISNULL(dep.cost,0)) AS cost, "
            + "dep.departmentid AS departmentid, "
            + "SUM(dep.answeredcount)   AS answeredcount, "
            + " SUM(dep.isfault)         AS faultcount, "
            + " SUM(dep.bcount)          AS busycount, "
            + " SUM(dep.scount)          AS shortdurationcount, "
            + " SUM(dep.usermissedcount) AS usermissedcount, "
            + " CASE WHEN SUM(callLeg) = 0 THEN 0 "
            + "ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END   AS answeredcallratio, "
            + " CASE WHEN SUM(callLeg) = 0 THEN 0 "
            + "ELSE CAST(CAST(SUM(isfault) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END         AS faultratio, "
            + " CASE WHEN SUM(callLeg) = 0 THEN 0 "
            + "ELSE CAST(CAST(SUM(bcount) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END          AS busyratio, "
            + " CASE WHEN SUM(callLeg) = 0 THEN 0 "
            + "ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END          AS shortdurationratio, "
            + " CASE WHEN SUM(callLeg) = 0 THEN 0 "
            + "ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio, "
            + "case when sum(ISNULL(dep.callLeg, 0))=0 then 0 else cast(sum(ISNULL(dep.unansweredCalls, 0))/sum(ISNULL(cast(dep.callLeg as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as missedcallratio, "
            + " case when sum(ISNULL(dep.callLeg, 0))=0 then 0 else cast(sum(ISNULL(dep.cost, 0))/sum(ISNULL(cast(dep.callLeg as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as avgcost, "
            + " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(dep.answer10callsum) AS float) / CAST(SUM(answeredcount) AS float)  END   AS answer10callsum, "
            + " CASE WHEN SUM(unansweredCalls) = 0 THEN 0 ELSE CAST(SUM(notanswer10callsum) AS float) / CAST(SUM(unansweredCalls) AS float) "
            + "   end as notanswer10callsum, "
            + " case when sum(ISNULL(dep.callLeg-dep.unansweredCalls, 0))=0 then 0 else cast(sum(ISNULL(dep.duration, 0))/sum(ISNULL(cast(dep.callLeg-dep.unansweredCalls as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as avgduration, "
            + " dep.departmentcode AS departmentcode "
            + "FROM ("
    );

    /**
     * Per-bucket aggregate for incoming calls. Dim_Date is cross-joined to Department through ON
     * 1=1 and then narrowed by an inner join to the departments that have matching calls. The
     * calls themselves come through the later LEFT JOIN, so a bucket without calls still yields a
     * row: COUNT(ic.ID) is 0 and every CASE sum falls to 0 through its ELSE branch. callLeg counts
     * every leg and callCount only the legs flagged DEPARTMENT1ST. The string ends inside the open
     * WHERE of the DISTINCT subquery, which the builder completes with date fragment 1 and the
     * renamed filter.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder(
        " dp.DEPARTMENTNAME AS departmentname,"
            + " COUNT(ic.ID) AS callLeg,"
            + " SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount,"
            + " SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls,"
            + " SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
            + " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
            + " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION "
            + " ELSE 0 END ) AS answer10callsum, "
            + " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)"
            + " THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION "
            + " ELSE 0 END ) AS notanswer10callsum, "
            + " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 "
            + "AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) "
            + "OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            + " AS usermissedcount, "
            + " SUM(ISNULL(ic.DURATION,0)) AS duration, SUM(ISNULL(ic.COST,0)) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode "
            + "FROM Dim_Date d "
            + "JOIN Department dp ON 1=1 "
            + "JOIN (SELECT DISTINCT DEPARTMENTID FROM Incomingcalls ic1 WHERE "
    );
    /**
     * Mirrors the incoming block with alias oc. Answer codes are classified by range: 10 is
     * answered, 20 and above unanswered, 30 and above also short-duration, and 20 to 29
     * user-missed only when the leg is not faulted and not busy. The NOT IN test is OR-ed with IS
     * NULL because NOT IN on a NULL cause code yields unknown, which would drop those legs from
     * usermissedcount. answer10callsum adds, for answered legs, the start-to-end span in seconds
     * minus DURATION. The :busyCode placeholder is replaced in the finished text.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(
        " dp.DEPARTMENTNAME AS departmentname,"
            + " COUNT(oc.ID) AS callLeg,"
            + " SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount,"
            + " SUM(CASE WHEN oc.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls,"
            + " SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
            + " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
            + " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION "
            + " ELSE 0 END ) AS answer10callsum, "
            + " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)"
            + " THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION "
            + " ELSE 0 END ) AS notanswer10callsum, "
            + " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 "
            + "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) "
            + "OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            + " AS usermissedcount, "
            + " SUM(ISNULL(oc.DURATION,0)) AS duration, SUM(ISNULL(oc.COST,0)) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode "
            + "FROM Dim_Date d "
            + "JOIN Department dp ON 1=1 "
            + "JOIN (SELECT DISTINCT DEPARTMENTID FROM Outgoingcalls oc1 WHERE "
    );

    /**
     * Internal-call block keyed on STARTERDEPTID, so each internal call is credited to the
     * department that started it. The end block credits the same call to ENDDEPTID as well. Unlike
     * the external blocks, callCount equals callLeg because every internal leg counts and there is
     * no DEPARTMENT1ST test.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder(
        " dp.DEPARTMENTNAME AS departmentname,"
            + " COUNT(ints.ID) AS callLeg,"
            + " COUNT(ints.ID) AS callCount,"
            + " SUM(CASE WHEN ints.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls,"
            + " SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
            + " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
            + " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION "
            + " ELSE 0 END ) AS answer10callsum, "
            + " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)"
            + " THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION "
            + " ELSE 0 END ) AS notanswer10callsum, "
            + " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 "
            + "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) "
            + "OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            + " AS usermissedcount, "
            + " SUM(ISNULL(ints.DURATION,0)) AS duration, SUM(ISNULL(ints.COST,0)) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode "
            + "FROM Dim_Date d "
            + "JOIN Department dp ON 1=1 "
            + "JOIN (SELECT DISTINCT STARTERDEPTID FROM Internalcalls ints1 WHERE "
    );
    /**
     * Same as the starter block under alias inte, matched to the receiving department through
     * ENDDEPTID. Once the outer select sums the union, these rows merge with the other directions
     * by department and bucket.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(
        " dp.DEPARTMENTNAME AS departmentname,"
            + " COUNT(inte.ID) AS callLeg,"
            + " COUNT(inte.ID) AS callCount,"
            + " SUM(CASE WHEN inte.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS unansweredCalls,"
            + " SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
            + " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
            + " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION "
            + " ELSE 0 END ) AS answer10callsum, "
            + " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)"
            + " THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION "
            + " ELSE 0 END ) AS notanswer10callsum, "
            + " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 "
            + "AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) "
            + "OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
            + " AS usermissedcount, "
            + " SUM(ISNULL(inte.DURATION,0)) AS duration, SUM(ISNULL(inte.COST,0)) AS cost, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode "
            + "FROM Dim_Date d "
            + "JOIN department dp ON 1=1 "
            + "JOIN (SELECT DISTINCT ENDDEPTID FROM Internalcalls inte1 WHERE "
    );
    /**
     * Opens the per-bucket call join. The builder appends date fragment 2 as the upper bound, then
     * the department match, then the full filter with WHERE turned into AND. Because the filter
     * sits in ON rather than in a WHERE, it narrows the joined calls without removing empty
     * buckets. NOLOCK reads without shared locks and can return uncommitted rows.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(
        " LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < "
    );
    /**
     * Incoming counterpart: a leg falls into a bucket when its STARTDATETIME is at or after the
     * bucket's Date and before the bound from fragment 2.
     */
    private final StringBuilder incomingJoinQuery = new StringBuilder(
        " LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < "
    );
    /**
     * Internal counterpart for the starting side, matched to the department through
     * ints.STARTERDEPTID.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(
        " LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < "
    );
    /**
     * Internal counterpart for the receiving side, matched through inte.ENDDEPTID. A separate
     * alias keeps it apart from the starter join of the same table in the union.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(
        " LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < "
    );
    /**
     * Head of the inner GROUP BY built by arranger's innerGroupBy case. The date columns and the
     * date-part expression go after it, and every non-aggregated column of a base select must
     * appear here or SQL Server rejects the statement.
     */
    private final StringBuilder innerGroupByStart = new StringBuilder(
        " GROUP BY dp.DEPARTMENTNAME, "
    );
    /**
     * Tail of the inner GROUP BY, matching the id and code each base select returns. A department
     * column added to a base select must be added here too.
     */
    private final StringBuilder innerGroupByEnd = new StringBuilder(
        " dp.DEPARTMENTID, dp.DEPARTMENTCODE"
    );

    /**
     * Opens CTE AA, which counts distinct answering users per department over the whole filtered
     * period rather than per bucket. When the filter supplied its own WITH block, the builder
     * copies this fragment and replaces its first six characters, " WITH ", with a comma, so "
     * WITH AA AS (" becomes ", AA AS (" and AA joins that block as one more CTE.
     */
    private final StringBuilder uniquePersonnelOuterQueryStart = new StringBuilder(
        " WITH AA AS (SELECT COUNT(Distinct USERID) uniquePersonnelCountByDepartment, DEPARTMENTID FROM("
    );

    /**
     * USERID is non-null only for answered legs and COUNT(DISTINCT) skips NULLs, so a user is
     * counted only after at least one answered call.
     */
    private final StringBuilder uniquePersonnelOuterQueryOutgoing = new StringBuilder(
        "SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, DEPARTMENTID FROM Outgoingcalls oc ");

    private final StringBuilder uniquePersonnelOuterQueryIncoming = new StringBuilder(
        "SELECT CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, DEPARTMENTID FROM Incomingcalls ic ");

    /**
     * Internal starter branch of the AA union. UNION ALL takes its column names from the first
     * select, so STARTERDEPTID lands by position in the DEPARTMENTID column that AA groups on.
     */
    private final StringBuilder uniquePersonnelOuterQueryInternalStarter = new StringBuilder(
        "SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERDEPTID FROM Internalcalls ints ");

    /**
     * Receiving-side branch: ENDUSERID and ENDDEPTID fill USERID and DEPARTMENTID by position, as
     * in the starter branch.
     */
    private final StringBuilder uniquePersonnelOuterQueryInternalEnd = new StringBuilder(
        "SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDDEPTID FROM Internalcalls inte ");

    /**
     * Closes each external AA branch, followed by ", USERID, ANSWERCODE" so repeated user rows
     * collapse before the union. It also closes the wrapper B, giving one AA row per department.
     */
    private final StringBuilder uniquePersonnelOuterQueryGroupBy = new StringBuilder(
        "GROUP BY DEPARTMENTID");

    /**
     * Outermost select of the personnel query, over the per-user rows B. uniquePersonnelCount is
     * summed across users, and avgDurationPerPersonnel divides summed duration by it: 1200 seconds
     * over 3 users gives 400.0000, and a zero count gives 0. uniquePersonnelCountByDepartment is a
     * per-department constant from AA, so it is not summed and is listed in uniquePersonnelGroupBy
     * instead. The other ratios use queryBegin's guards and casts. The text ends with FROM( SELECT
     * date, so the next appended pieces form the middle select.
     */
    private final StringBuilder uniquePersonnelQueryBegin =
        new StringBuilder(" departmentname, "
        + "departmentid, "
        + "SUM(ISNULL(uniquePersonnelCount, 0)) "
        + "AS uniquePersonnelCount, "
        + "ISNULL(uniquePersonnelCountByDepartment, 0) AS uniquePersonnelCountByDepartment, "
        + "SUM(ISNULL(callLeg, 0))  AS callLeg,"
        + "SUM(ISNULL(callCount, 0))  AS callCount,"
        + "SUM(ISNULL(duration, 0))  AS duration,"
        + "SUM(ISNULL(cost, 0))  AS cost,"
        + "SUM(shortDurationCalls)  AS shortdurationcount,"
        + "SUM(answeredCount)  AS answeredcount,"
        + "SUM(unansweredCount)  AS unansweredCalls,"
        + "SUM(isfault)  AS faultcount,"
        + "SUM(busy)  AS busycount,"
        + "SUM(usermissedcount)  AS usermissedcount,"

        + "CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 "
        + "ELSE CAST(CAST(SUM(duration) AS float) "
        + "/CAST(SUM(uniquePersonnelCount) AS float) "
        + "AS DECIMAL(19, 4)) "
        + "END                       AS avgDurationPerPersonnel,"

        + "CASE WHEN SUM(callLeg) = 0 THEN 0 "
        + "ELSE CAST(CAST(SUM(shortDurationCalls) AS float) "
        + "/CAST(SUM(callLeg) AS float) "
        + "AS DECIMAL(19, 4)) "
        + "END                                    AS shortdurationratio,"


        + "CASE WHEN SUM(callLeg) = 0 THEN 0 "
        + "ELSE CAST(CAST(SUM(answeredCount) AS float) "
        + "/CAST(SUM(callLeg) AS float) "
        + "AS DECIMAL(19, 4)) "
        + "END AS answeredcallratio,"

        + "CASE WHEN SUM(callLeg) = 0 THEN 0 "
        + "ELSE CAST(CAST(SUM(isfault) AS float) "
        + "/CAST(SUM(callLeg) AS float) "
        + "AS DECIMAL(19, 4)) "
        + "END      AS faultratio,"

        + "CASE WHEN SUM(callLeg) = 0 THEN 0 "
        + "ELSE CAST(CAST(SUM(busy) AS float) "
        + "/CAST(SUM(callLeg) AS float) "
        + "AS DECIMAL(19, 4)) "
        + "END         AS busyratio,"

        + "CASE WHEN SUM(callLeg) = 0 THEN 0 "
        + "ELSE CAST(CAST(SUM(usermissedcount) AS float) "
        + "/CAST(SUM(callLeg) AS float) "
        + "AS DECIMAL(19, 4)) "
        + "END   AS usermissedcallratio,"

        + "CASE WHEN SUM(ISNULL(callLeg, 0)) = 0 THEN 0 "
        + "ELSE CAST(SUM(ISNULL(unansweredCount, 0)) "
        + "/SUM(ISNULL(cast(callLeg as DECIMAL(19, 4)), 0)) "
        + "as DECIMAL(19, 4)) "
        + "end                as missedcallratio,"

        + "case when sum(ISNULL(callLeg, 0)) = 0 then 0 "
        + "else cast(sum(ISNULL(cost, 0)) "
        + "/sum(ISNULL(cast(callLeg as DECIMAL(19, 4)), 0)) "
        + "as DECIMAL(19, 4)) "
        + "end                as avgcost,"

        + "case when sum(ISNULL(callLeg - unansweredCount, 0)) = 0 then 0 "
        + "else cast(sum(ISNULL(duration, 0)) "
        + "/sum(ISNULL(cast(callLeg - unansweredCount as DECIMAL(19, 4)), 0)) "
        + "as DECIMAL(19, 4)) "
        + "end as avgduration,"

        + "CASE WHEN SUM(answeredCount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALL) AS float) "
        + "/CAST(SUM(answeredCount) AS float) END                                            AS ANSWER10CALLSUM,"
        + "CASE WHEN SUM(unansweredCount) = 0 THEN 0 "
        + "ELSE CAST(SUM(NOTANSWER10CALL) AS float) "
        + "/CAST(SUM(unansweredCount) AS float) "
        + "end                                           as NOTANSWER10CALLSUM "

        + "FROM( "
        + "SELECT date, ");

    /**
     * Middle select, grouped per bucket, department and USERID. Because USERID is grouped,
     * COUNT(DISTINCT A.USERID) is 1 on a user's row and 0 on the NULL-user row. Users 7 and 9
     * answering on one day, plus some unanswered legs, give rows 1, 1 and 0, which the outer SUM
     * turns into 2. COUNT(callLeg) counts call ids, so empty buckets from the LEFT JOIN add 0
     * legs. The text ends with FROM( so the per-call selects follow.
     */
    private final StringBuilder uniquePersonnelQueryCont =
        new StringBuilder(" departmentname, " +
                          " A.departmentid as departmentid," +

                          "COUNT(callLeg)             as callLeg," +
                          "SUM(callCount)             as callCount," +
                          "SUM(shortdurationcall)             as shortdurationcalls," +
                          "SUM(unansweredcall)             as unansweredCount," +
                          "SUM(answeredcall)             as answeredCount," +
                          "SUM(isfault)             as isfault," +
                          "SUM(busy)             as busy," +
                          "SUM(usermissed)             as usermissedcount," +
                          "SUM(duration)             as duration," +
                          "SUM(cost)             as cost," +
                          "SUM(ANSWER10CALL)             as ANSWER10CALL," +
                          "SUM(NOTANSWER10CALL)             as NOTANSWER10CALL," +
                          "COUNT(DISTINCT A.USERID) AS uniquePersonnelCount," +
                          "uniquePersonnelCountByDepartment " +
                          "FROM( ");

    /**
     * Per-call row source for the personnel query. Unlike outgoingBaseQuery it does not aggregate:
     * it emits one row per leg, or one row with NULL call columns per empty bucket, so the middle
     * select can group by user. Here unansweredcall counts every code other than 10, while the
     * aggregate blocks count codes of 20 and above. DURATION and COST stay raw, and SUM skips
     * their NULLs.
     */
    private final StringBuilder uniquePersonnelOutgoingBaseQuery = new StringBuilder(
        "dp.DEPARTMENTNAME AS departmentname," +
            "dp.DEPARTMENTID   AS departmentid," +

            "oc.ID AS callLeg," +

            "CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END                    AS callCount," +
            "CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID," +

            "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall," +
            "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +

            "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +

            "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 " +
            "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   AS usermissed," +

            "oc.DURATION                                                      AS duration," +
            "oc.COST                                                          AS cost," +

            "CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END                                                   AS ANSWER10CALL," +

            "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END                                                   AS NOTANSWER10CALL " +

            "FROM Dim_Date d " +
            "JOIN department dp ON 1=1 " +
            "JOIN (SELECT DISTINCT DEPARTMENTID FROM Outgoingcalls oc1 WHERE ");

    /**
     * Incoming per-call source with the same columns in the same order as the outgoing one. UNION
     * ALL matches columns by position, so a column change must be made in all four per-call
     * sources.
     */
    private final StringBuilder uniquePersonnelIncomingBaseQuery = new StringBuilder(
        "dp.DEPARTMENTNAME AS departmentname," +
            "dp.DEPARTMENTID   AS departmentid," +

            "ic.ID AS callLeg," +

            "CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END                    AS callCount," +
            "CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID," +

            "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall," +
            "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +

            "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +

            "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 " +
            "AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   AS usermissed," +

            "ic.DURATION                                                      AS duration," +
            "ic.COST                                                          AS cost," +

            "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END                                                   AS ANSWER10CALL," +

            "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END                                                   AS NOTANSWER10CALL " +

            "FROM Dim_Date d " +
            "JOIN department dp ON 1=1 " +
            "JOIN (SELECT DISTINCT DEPARTMENTID FROM Incomingcalls ic1 WHERE ");

    /**
     * Internal starter per-call source. callCount is NULL for an empty bucket and 1 for a real
     * leg, so summing it counts legs without a DEPARTMENT1ST flag. USERID comes from
     * STARTERUSERID.
     */
    private final StringBuilder uniquePersonnelInternalStarterBaseQuery = new StringBuilder(
        "dp.DEPARTMENTNAME AS departmentname, " +
            " dp.DEPARTMENTID   AS departmentid," +

            "ints.ID AS callLeg," +

            "CASE WHEN ints.ID IS NULL THEN null ELSE 1 END AS callCount," +
            "CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END         AS USERID," +

            "CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall," +
            "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +

            "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +

            "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 " +
            "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   AS usermissed," +

            "ints.DURATION                                                      AS duration," +
            "ints.COST                                                          AS cost," +

            "CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END                                                   AS ANSWER10CALL," +

            "CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END                                                   AS NOTANSWER10CALL " +

            "FROM Dim_Date d " +
            "JOIN department dp ON 1=1 " +
            "JOIN (SELECT DISTINCT STARTERDEPTID FROM Internalcalls ints1 WHERE ");

    /**
     * Receiving-side mirror of the starter source, taking USERID from ENDUSERID and joining the
     * department through ENDDEPTID.
     */
    private final StringBuilder uniquePersonnelInternalEndBaseQuery = new StringBuilder(
        "dp.DEPARTMENTNAME AS departmentname, " +
            " dp.DEPARTMENTID   AS departmentid," +

            "inte.ID AS callLeg," +

            "CASE WHEN inte.ID IS NULL THEN null ELSE 1 END AS callCount," +
            "CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID," +

            "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall," +
            "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall," +
            "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall," +
            "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault," +

            "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy," +

            "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 " +
            "AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   AS usermissed," +

            "inte.DURATION                                                      AS duration," +
            "inte.COST                                                          AS cost," +

            "CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            "ELSE 0 END                                                   AS ANSWER10CALL," +

            "CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            "ELSE 0 END                                                   AS NOTANSWER10CALL " +

            "FROM Dim_Date d " +
            "JOIN department dp ON 1=1 " +
            "JOIN (SELECT DISTINCT ENDDEPTID FROM Internalcalls inte1 WHERE ");

    /**
     * Common tail of both GROUP BYs in the personnel query, following arranger's endUnique
     * columns. The date alias and uniquePersonnelCountByDepartment are selected without
     * aggregation, so both must be grouped.
     */
    private final StringBuilder uniquePersonnelGroupBy = new StringBuilder(
            "date, departmentname, uniquePersonnelCountByDepartment");


    /**
     * Builds the SQL with the builder chosen by isUniquePersonnelHidden and maps each row to a
     * DateDepartmentCallReportEntity. The ternary unboxes the flag, so it must not be null. JDBC
     * matches column labels case-insensitively, so the personnel query's ANSWER10CALLSUM answers
     * the answer10callsum lookup.
     */
    @Override
    public List<DateDepartmentCallReportEntity> getCallList(CallListReportRequest reportInput,
                                                            Boolean isUniquePersonnelHidden) {

        // True selects the plain direction union, whose result has no personnel columns. False
        // selects the query with the AA CTE and per-user grouping.
        StringBuilder query = isUniquePersonnelHidden ?
                              reportDirectionQueryDelegator(reportInput) :
                              uniquePersonnelQueryBuilder(reportInput);
        // Only the text before the first space is used; a value without a space is used whole.
        String[] start = reportInput.getDateStart().split(" ");
        String[] end = reportInput.getDateEnd().split(" ");
        // Recomputed with the same call the builders use, so the mapper expects the columns the
        // SQL returns. WeekDayName is selected only when this is 1 to 31, and reading it otherwise
        // would fail with a missing column.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        // With companyNameTrim set, the name keeps the text after the first comma, trimmed, so
        // "HQ, Support" becomes "Support". Without a comma indexOf returns -1 and the whole name
        // is kept, trimmed. When personnel is hidden, the three personnel fields get fixed 1
        // values because those columns are absent from that result. MonthName can always be read:
        // outside 1 to 366 days, arranger selects "-" in its place.
        return jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> DateDepartmentCallReportEntity.builder()
                        .month(resultSet.getString("MonthName"))
                        .year(resultSet.getString("Year"))
                        .weekDayName(dateDifference<32 && dateDifference>=1 ? resultSet.getString("WeekDayName"):null)
                        .date(resultSet.getInt("date"))
                        .name(reportInput.getCompanyNameTrim() ? resultSet.getString("departmentname").
                                substring(resultSet.getString("departmentname").indexOf(",") + 1).trim() : resultSet.getString("departmentname"))
                        .callLeg(resultSet.getLong("callLeg"))
                        .callCount(resultSet.getLong("callCount"))
                        .uniquePersonnelCountByDepartment(Boolean.TRUE.equals(isUniquePersonnelHidden) ? 1L :
                                resultSet.getLong("uniquePersonnelCountByDepartment"))
                        .uniquePersonnelCount(Boolean.TRUE.equals(isUniquePersonnelHidden) ? 1L :
                                resultSet.getLong("uniquePersonnelCount"))
                        .avgDurationPerPersonnel(Boolean.TRUE.equals(isUniquePersonnelHidden) ? 1F :
                                resultSet.getFloat("avgDurationPerPersonnel"))
                        .unansweredCall(resultSet.getLong("unansweredCalls"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .departmentId(resultSet.getInt("departmentid"))
                        .avgCost(resultSet.getFloat("avgcost"))
                        .avgDuration(resultSet.getFloat("avgduration"))
                        .answer10CallSum(resultSet.getDouble("answer10callsum"))
                        .missedCallRatio(resultSet.getFloat("missedcallratio"))
                        .answeredCall(resultSet.getLong("answeredcount"))
                        .answeredRatio(resultSet.getFloat("answeredcallratio"))
                        .userUnansweredCall(resultSet.getLong("usermissedcount"))
                        .userMissedCallRatio(resultSet.getFloat("usermissedcallratio"))
                        .averageUnansweredTimeSum(resultSet.getDouble("notanswer10callsum"))
                        .shortDurationCount(resultSet.getLong("shortdurationcount"))
                        .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
                        .faultCount(resultSet.getLong("faultcount"))
                        .faultRatio(resultSet.getFloat("faultratio"))
                        .busyCount(resultSet.getLong("busycount"))
                        .busyRatio(resultSet.getFloat("busyratio"))
                        .build());
    }

    /**
     * Assembles the personnel query in layers. First the AA CTE of distinct answering users per
     * department, then an outer select with the TOP limit over a middle per-user grouping, then a
     * UNION ALL of per-call rows for the chosen directions, left-joined to AA by department. The
     * direction branches differ only in which sources take part, and all of them must close A and
     * B the same way. Afterwards the method appends the ORDER BY, applies the hourly table and
     * substitutes busy codes.
     */
    private StringBuilder uniquePersonnelQueryBuilder(CallListReportRequest request) {

        // Only the date part before the first space feeds the day counts.
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");

        // timeRange is used only for the TOP count. dateDifference chooses granularity, the date
        // fragments and the date-part expression.
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // Bucket expression aliased as date. arranger strips "AS date" from it for GROUP BY, where
        // an alias cannot be used.
        String datePart = dateReportUtility.getDatePartString(dateDifference);

        // TOP count derived from paging (length and start) and the range. In this builder it ends
        // up only on the outermost select.
        StringBuilder topQuery =
                new StringBuilder("TOP ").append(
                        dateReportUtility.getTopNumber(
                                request.getLength(), request.getStart(), dateDifference, timeRange));
        // Internal calls take part only when the request asks for them and ReportHelper allows
        // them for this entry. The same flag gates the AA branches and the per-call branches,
        // keeping the two sets of sources aligned.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Holds one clause per source (incoming, outgoing, internal starter, internal end) plus an
        // optional leading WITH block. The full clauses go into AA and the call joins, and the
        // date-less versions go into the department subqueries.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The department subquery names its table ic1, so filter references to the outer alias are
        // rewritten: "ic.USERID" becomes "ic1.USERID". The word boundary in the pattern leaves
        // longer names that merely end in "ic" untouched.
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        // Same renaming for the other sources: oc to oc1, ints to ints1 and inte to inte1,
        // matching the aliases inside each base fragment's subquery.
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");

        // The filter's WITH block must lead the statement, because AA is attached after it with a
        // comma whenever it is non-empty.
        query.append(clauses.getWithData());

        // Row limit applies to the grouped rows, not to the per-call rows
        String outerTopQuery = topQuery.toString();
        // Every later append(topQuery) in the per-call selects now adds an empty string. The clear
        // must come before them, since append copies the builder's content at the moment it is
        // called.
        topQuery.setLength(0);

        int direction = request.getDirection();
        switch (direction) {
            case ALL:
                // AA sources for the ALL view: incoming and outgoing always, and both internal
                // sides when enabled. Each branch groups by department, user and answer code
                // before the union.
                query.append(clauses.getWithData().length() > 0 ? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") : uniquePersonnelOuterQueryStart)
                        .append(uniquePersonnelOuterQueryIncoming).append(clauses.getIncoming())
                        .append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE  ")
                        .append(union).append(uniquePersonnelOuterQueryOutgoing)
                        .append(clauses.getOutgoing()).append(uniquePersonnelOuterQueryGroupBy)
                        .append(", USERID, ANSWERCODE  ");

                // Internal sides join AA only under the same flag that adds the internal per-call
                // selects below, so the personnel count and the rows cover the same calls.
                if(includeInternal) {
                    query.append(union).append(uniquePersonnelOuterQueryInternalStarter).
                    append(clauses.getInternalStarter()).append(groupBy).append("STARTERDEPTID, STARTERUSERID, ANSWERCODE ")
                    .append(union).append(uniquePersonnelOuterQueryInternalEnd)
                    .append(clauses.getInternalEnd()).append(groupBy).append("ENDDEPTID, ENDUSERID, ANSWERCODE  ");
                }

                // Closes AA, then opens the outer select with the saved TOP, the middle select and
                // the outgoing per-call select. Each per-call select completes its department
                // subquery with date fragment 1 and the date-less filter; a leading WHERE becomes
                // AND because the base text already opened a WHERE. It then left-joins the calls
                // bounded by fragment 2 with the full filter, and adds fragment 3 and, when days
                // are set, the day clause.
                query.append(") B ").append(uniquePersonnelOuterQueryGroupBy)
                        .append(") SELECT ").append(outerTopQuery).append(" date, ").append(arranger(dateDifference, "begin", datePart))
                        .append(uniquePersonnelQueryBegin).append(arranger(dateDifference, "begin", datePart))
                        .append(uniquePersonnelQueryCont).append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelOutgoingBaseQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") :
                                outgoingWhereClause)
                        .append(") occ ON dp.DEPARTMENTID = occ.DEPARTMENTID")
                        .append(outgoingJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                        .append(union)// UNION
                        .append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelIncomingBaseQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                incomingWhereClause)
                        .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID")
                        .append(incomingJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");

                // Internal sides join on STARTERDEPTID and ENDDEPTID, so in the ALL view an
                // internal call counts for both its starting and its receiving department.
                if (includeInternal) {
                    query.append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelInternalStarterBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                    internalStartWhereClause)
                            .append(") intsc ON dp.DEPARTMENTID = intsc.STARTERDEPTID")
                            .append(internalStarterJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                            .append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelInternalEndBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                                    internalEndWhereClause)
                            .append(") intec ON dp.DEPARTMENTID = intec.ENDDEPTID")
                            .append(internalEndJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND dp.DEPARTMENTID = inte.ENDDEPTID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "");
                }//if internal includes

                // Closes A and left-joins AA, so a department with no answering user keeps its
                // rows with a NULL count, which the outer ISNULL turns into 0. The first GROUP BY
                // forms the per-user rows B, and the second groups B per bucket and department for
                // the outermost select.
                query.append(") A LEFT JOIN AA on AA.DEPARTMENTID = A.departmentid ")
                        .append(groupBy).append(arranger(dateDifference, "endUnique", datePart))
                        .append(uniquePersonnelGroupBy).append(", A.departmentid, USERID) B")
                        .append(groupBy).append(arranger(dateDifference, "endUnique", datePart))
                        .append(uniquePersonnelGroupBy).append(", departmentid");
                break;

            case OUTGOING:
                // Outgoing view: AA counts users from outgoing calls and, when enabled, from
                // internal calls by their starting department.
                query.append(clauses.getWithData().length() > 0 ? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") : uniquePersonnelOuterQueryStart)
                     .append(uniquePersonnelOuterQueryOutgoing).append(clauses.getOutgoing())
                     .append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE  ");

                if(includeInternal) {
                    query.append(union).append(uniquePersonnelOuterQueryInternalStarter).
                            append(clauses.getInternalStarter()).append(groupBy).append("STARTERDEPTID, STARTERUSERID, ANSWERCODE  ")
                    ;// Internal Starter
                }

                // Same layering as the ALL case, with the outgoing per-call select as the only
                // external source.
                query.append(" ) B ").append(uniquePersonnelOuterQueryGroupBy)
                     .append(") SELECT ").append(outerTopQuery).append(" date, ").append(arranger(dateDifference, "begin", datePart))
                     .append(uniquePersonnelQueryBegin).append(arranger(dateDifference, "begin", datePart))
                     .append(uniquePersonnelQueryCont).append(select).append(topQuery).append(datePart)
                     .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelOutgoingBaseQuery)
                     .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                     .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") :
                             outgoingWhereClause)
                     .append(") occ ON dp.DEPARTMENTID = occ.DEPARTMENTID")
                     .append(outgoingJoinQuery)
                     .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                     .append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                     .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                     .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                ;// OUTGOING

                // Only the starting side of internal calls pairs with the outgoing view; the
                // receiving side is left out.
                if (includeInternal) {
                    query.append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelInternalStarterBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                    internalStartWhereClause)
                            .append(") intsc ON dp.DEPARTMENTID = intsc.STARTERDEPTID")
                            .append(internalStarterJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                    ;// Internal Starter
                }//if internal includes

                // Closing text identical to the other branches, because the outermost and middle
                // select text is shared by all directions.
                query.append(") A LEFT JOIN AA on AA.DEPARTMENTID = A.departmentid ")
                        .append(groupBy).append(arranger(dateDifference, "endUnique", datePart))
                        .append(uniquePersonnelGroupBy).append(", A.departmentid, USERID) B")
                        .append(groupBy).append(arranger(dateDifference, "endUnique", datePart))
                        .append(uniquePersonnelGroupBy).append(", departmentid");
                break;

            case INCOMING:

                // Incoming view: AA takes users from incoming calls and, when enabled, from the
                // receiving side of internal calls.
                query.append(clauses.getWithData().length() > 0 ? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") : uniquePersonnelOuterQueryStart)
                        .append(uniquePersonnelOuterQueryIncoming).append(clauses.getIncoming())
                        .append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE  ");

                if(includeInternal) {
                    query.append(union).append(uniquePersonnelOuterQueryInternalEnd).
                            append(clauses.getInternalEnd()).append(groupBy).append("ENDDEPTID, ENDUSERID, ANSWERCODE  ");
                }

                // Same layering as the other cases, with the incoming per-call select as the only
                // external source.
                query.append(" ) B ").append(uniquePersonnelOuterQueryGroupBy)
                        .append(") SELECT ").append(outerTopQuery).append(" date, ").append(arranger(dateDifference, "begin", datePart))
                        .append(uniquePersonnelQueryBegin).append(arranger(dateDifference, "begin", datePart))
                        .append(uniquePersonnelQueryCont).append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelIncomingBaseQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                incomingWhereClause)
                        .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID")
                        .append(incomingJoinQuery)
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                ;// Incoming

                // Only the receiving side of internal calls pairs with the incoming view, joined
                // through ENDDEPTID.
                if(includeInternal) {
                    query.append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(uniquePersonnelInternalEndBaseQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                                    internalEndWhereClause)
                            .append(") intec ON dp.DEPARTMENTID = intec.ENDDEPTID")
                            .append(internalEndJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND dp.DEPARTMENTID = inte.ENDDEPTID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays()) ? dateReportUtility.clauseDays(request, false) : "")
                    ;// Internal End
                }//if internal includes

                // Same two-level grouping and AA join as the other directions.
                query.append(") A LEFT JOIN AA on AA.DEPARTMENTID = A.departmentid ")
                        .append(groupBy).append(arranger(dateDifference, "endUnique", datePart))
                        .append(uniquePersonnelGroupBy).append(", A.departmentid, USERID) B")
                        .append(groupBy).append(arranger(dateDifference, "endUnique", datePart))
                        .append(uniquePersonnelGroupBy).append(", departmentid");
                break;
            default:
                // For an unknown direction the builder is emptied, so what follows consists only
                // of the ORDER BY text.
                query = new StringBuilder();
        }

        // Orders the outermost result; Year comes from arranger's columns and date from the
        // date-part alias.
        query.append(" ORDER BY departmentname, Year, date ");

        // A day count below 1 switches to hourly buckets by renaming every Dim_Date to
        // Dim_Date_Hour in the finished text, which covers all per-call selects at once. Since 0
        // is outside 1 to 366, arranger has already chosen its year-only columns.
        if (dateDifference < 1) {
            String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
            query.replace(0, query.length(), tableChange);
        }

        // :busyCode appears many times across the fragments. Substituting the list string as text
        // lets one value serve them all, and it is required because the query overload used takes
        // no named parameters.
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));

        // Logs the full SQL at debug level, after substitution, as it will run.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Assembles the plain report as SELECT * over a TOP-limited outer aggregate (queryBegin), over
     * a UNION ALL of per-direction aggregate selects. Each of these is already grouped by bucket
     * and department through arranger's innerGroupBy. arranger's end case closes the derived
     * tables dep and deps, re-groups and orders. Unlike the personnel builder, topQuery is not
     * cleared here, so every inner select carries the same TOP.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {
        String[] start = request.getDateStart().split(" ");
        String[] end = request.getDateEnd().split(" ");

        // timeRange feeds only the TOP count; dateDifference chooses the granularity band used by
        // every arranger call below.
        Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        String datePart = dateReportUtility.getDatePartString(dateDifference);

        StringBuilder topQuery =
                new StringBuilder("TOP ").append(
                        dateReportUtility.getTopNumber(
                                request.getLength(), request.getStart(), dateDifference, timeRange));
        // Same gate as in the personnel builder; it controls both internal union members in the
        // ALL case.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");

        // Statement head: the filter's WITH block, the SELECT * wrapper, and the outer aggregate
        // with its TOP and date columns. queryBegin ends with FROM ( so the union follows
        // directly.
        query.append(clauses.getWithData())
                .append(select).append("* FROM (").append(select).append(topQuery)
                .append(arranger(dateDifference, "begin", datePart)).append(queryBegin);
        int direction = request.getDirection();
        switch (direction) {
            case ALL:// ALL
                // Each direction select has, in order: TOP and bucket columns, the base aggregate,
                // the department subquery with fragment 1 and the date-less filter, the call LEFT
                // JOIN bounded by fragment 2 with the full filter, fragment 3, the optional day
                // clause, and its own GROUP BY. UNION ALL keeps rows that are identical across
                // directions, so the outer SUM adds them.
                query.append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart)).append(outgoingBaseQuery).
                        append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") :
                                outgoingWhereClause)
                        .append(") ocd ON dp.DEPARTMENTID = ocd.DEPARTMENTID")
                        .append(outgoingJoinQuery)//LEFT JOIN
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays())
                                ? dateReportUtility.clauseDays(request, false) : "")// WHERE
                        .append(arranger(dateDifference, "innerGroupBy", datePart))
                        .append(union)// UNION
                        .append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart)).append(incomingBaseQuery).
                        append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                incomingWhereClause)
                        .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID")
                        .append(incomingJoinQuery)// LEFT JOIN
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays())
                                ? dateReportUtility.clauseDays(request, false) : "")
                        .append(arranger(dateDifference, "innerGroupBy", datePart));

                // Internal starter and end selects, each grouped on its own before joining the
                // union; together they credit an internal call to both departments.
                if (includeInternal) {
                    query.append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(starterInternalBaseQuery).
                            append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                    internalStartWhereClause)
                            .append(") intsd ON dp.DEPARTMENTID = intsd.STARTERDEPTID")
                            .append(internalStarterJoinQuery)// LEFT JOIN
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays())
                                    ? dateReportUtility.clauseDays(request, false) : "")// WHERE
                            .append(arranger(dateDifference, "innerGroupBy", datePart)).append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(endInternalBaseQuery).
                            append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                                    internalEndWhereClause)
                            .append(") inted ON dp.DEPARTMENTID = inted.ENDDEPTID")
                            .append(internalEndJoinQuery)// LEFT JOIN
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND dp.DEPARTMENTID = inte.ENDDEPTID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays())
                                    ? dateReportUtility.clauseDays(request, false) : "")// WHERE
                            .append(arranger(dateDifference, "innerGroupBy", datePart));
                }//if internal includes

                // Closes dep and deps. Its GROUP BY columns must match the begin columns that the
                // outer aggregate selects for the same day count.
                query.append(arranger(dateDifference, "end", datePart));
                break;

            case OUTGOING:// OUTGOING
                query.append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart)).append(outgoingBaseQuery).
                        append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") :
                                outgoingWhereClause)
                        .append(") ocd ON dp.DEPARTMENTID = ocd.DEPARTMENTID")
                        .append(outgoingJoinQuery)//LEFT JOIN
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays())
                                ? dateReportUtility.clauseDays(request, false) : "")// WHERE
                        .append(arranger(dateDifference, "innerGroupBy", datePart));

                // In the outgoing view, internal calls contribute only through their starting
                // department.
                if (includeInternal) {
                    query.append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(starterInternalBaseQuery).
                            append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                    internalStartWhereClause)
                            .append(") intsd ON dp.DEPARTMENTID = intsd.STARTERDEPTID")
                            .append(internalStarterJoinQuery)// LEFT JOIN
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                            .append(Objects.nonNull(request.getDays())
                                    ? dateReportUtility.clauseDays(request, false) : "")// WHERE
                            .append(arranger(dateDifference, "innerGroupBy", datePart));
                }//if internal includes

                // Same closing as the ALL case, since the outer aggregate was opened identically.
                query.append(arranger(dateDifference, "end", datePart));
                break;

            case INCOMING:// INCOMING
                query.append(select).append(topQuery).append(datePart)
                        .append(arranger(dateDifference, "inner", datePart)).append(incomingBaseQuery).
                        append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                        .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                incomingWhereClause)
                        .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID")
                        .append(incomingJoinQuery)// LEFT JOIN
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                        .append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                        .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                        .append(Objects.nonNull(request.getDays())
                                ? dateReportUtility.clauseDays(request, false) : "")// WHERE
                        .append(arranger(dateDifference, "innerGroupBy", datePart));

                // In the incoming view, internal calls contribute only through their receiving
                // department.
                if(includeInternal) {
                    query.append(union)// UNION
                            .append(select).append(topQuery).append(datePart)
                            .append(arranger(dateDifference, "inner", datePart)).append(endInternalBaseQuery).
                    append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                    .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                            internalEndWhereClause)
                    .append(") inted ON dp.DEPARTMENTID = inted.ENDDEPTID")
                    .append(internalEndJoinQuery)// LEFT JOIN
                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                    .append(" AND dp.DEPARTMENTID = inte.ENDDEPTID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end))
                    .append(Objects.nonNull(request.getDays())
                            ? dateReportUtility.clauseDays(request, false) : "")// WHERE
                    .append(arranger(dateDifference, "innerGroupBy", datePart));
                }//if internal includes

                query.append(arranger(dateDifference, "end", datePart));
                break;
            default:
                // An unknown direction empties the builder, leaving an empty statement after the
                // later replacements.
                query = new StringBuilder();
        }

        // Under one day the buckets come from Dim_Date_Hour, applied to the finished text as in
        // the personnel builder.
        if (dateDifference < 1) {
            String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
            query.replace(0, query.length(), tableChange);
        }

        // Textual substitution of every :busyCode occurrence, needed because no parameters are
        // passed to JdbcTemplate.
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Returns the date-column fragment for one query position, chosen by dateDifference. 1 to 31
     * days gives month, year and weekday; 32 to 366 gives month and year; anything else, including
     * 0 and negatives, gives year only. So 7 days keeps WeekDayName, 90 drops it and 400 keeps
     * only Year. All positions must fall in the same band for one query, or a selected column
     * would be missing from a GROUP BY or an inner select. An unknown position yields an empty
     * string.
     */
    private String arranger(Integer dateDifference, String query, String datePart) {
        StringBuilder arrangedQueryPart = new StringBuilder();
        switch (query) {
            // Columns for the outer selects. In the year band MonthName is a "-" literal, so the
            // row mapper can always read it.
            case "begin":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return " MonthName, Month, Year, WeekDayName, ";
                    } else {
                        return " MonthName, Month, Year, ";
                    }
                } else {
                    return " '-' AS MonthName, Year, ";
                }
            // Qualified d. columns for each per-direction or per-call select, aliased to the names
            // the outer layers select and group on.
            case "inner":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year, d.WeekDayName AS WeekDayName, ";
                    } else {
                        return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year, ";
                    }
                } else {
                    return " d.Year AS Year, ";
                }
            // GROUP BY for each aggregate block: the department name, the band's columns and the
            // date-part expression with its "AS date" alias removed, since GROUP BY cannot use an
            // alias, then the department id and code.
            case "innerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return arrangedQueryPart.append(innerGroupByStart).
                                append(" Month, MonthName, Year,WeekDayName, ").append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();
                    } else {
                        return arrangedQueryPart.append(innerGroupByStart).
                                append(" Month, MonthName, Year, ").append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();
                    }
                } else {
                    return arrangedQueryPart.append(innerGroupByStart).
                            append(" Year, ").append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();
                }
            // Same as innerGroupBy but without the department id and code tail, so the caller must
            // add any remaining grouped columns.
            case "innerGroupByCount":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return arrangedQueryPart.append(innerGroupByStart).
                                append(" Month, MonthName, Year,WeekDayName, ").append(datePart.replace("AS date", "")).toString();
                    } else {
                        return arrangedQueryPart.append(innerGroupByStart).
                                append(" Month, MonthName, Year, ").append(datePart.replace("AS date", "")).toString();
                    }
                } else {
                    return arrangedQueryPart.append(innerGroupByStart).
                            append(" Year, ").append(datePart.replace("AS date", "")).toString();
                }
            // Ordering fragment by band: month then date within 1 to 366 days, date alone
            // otherwise.
            case "outerGroupBy":
                if (dateDifference >= 1 && dateDifference < 367) {
                    return " Month, date ASC";
                } else {
                    return " date ASC";
                }
            // Closes the union as dep, groups it by department and the band's columns, closes the
            // result as deps and orders by department, then time. The grouped columns match what
            // begin selected in the outer aggregate for the same band.
            case "end":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return ") dep GROUP BY dep.departmentname, dep.Month, dep.date, dep.Year, dep.MonthName,dep.WeekDayName, dep.departmentid, dep.departmentcode) deps" +
                                " ORDER BY  deps.departmentname, deps.Month, deps.Year, deps.date asc ";
                    } else {
                        return ") dep GROUP BY dep.departmentname, dep.Month, dep.date, dep.Year, dep.MonthName, dep.departmentid, dep.departmentcode) deps" +
                                " ORDER BY  deps.departmentname, deps.Month, deps.Year, deps.date asc ";
                    }
                } else {
                    return arrangedQueryPart.append(") dep GROUP BY dep.departmentname, dep.Year, date, dep.departmentid, dep.departmentcode) deps ORDER BY ").
                            append(" deps.departmentname, deps.Year, deps.date asc ").toString();
                }

            // Unqualified columns for the two GROUP BYs of the personnel query. They mirror begin,
            // except that the year band omits MonthName, whose "-" literal needs no grouping.
            case "endUnique":
                if (dateDifference >= 1 && dateDifference < 367) {
                    if (dateDifference < 32) {
                        return " MonthName, Month, Year, WeekDayName, ";
                    } else {
                        return " MonthName, Month, Year, ";
                    }
                } else {
                    return " Year, ";
                }
            default:
                return "";
        }
    }

    /**
     * Spring injects the three collaborators through this single constructor, and no method here
     * replaces them afterwards.
     */
    public DateDepartmentCallReportRepository(final JdbcTemplate jdbcTemplate, final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }
}
