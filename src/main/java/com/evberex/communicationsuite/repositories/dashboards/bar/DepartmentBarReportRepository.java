/*
 * Builds and runs one SQL Server query that ranks departments by a caller-chosen column and
 * returns per-department call figures split into time buckets for a bar chart. getDepartmentCosts
 * works out the time granularity from the request, asks queryBuilder for the SQL, then maps rows
 * with a mapper whose columns match that granularity. queryBuilder joins fixed StringBuilder
 * fragments held in fields: a CTE that counts distinct answering users per department, an optional
 * value-filter CTE, a top-five ranking subquery, and window sums over a union of per-bucket detail
 * selects. The direction helpers call one another and the four time distributors, all appending to
 * one shared builder, so the order of those calls fixes the SQL text.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose state is its injected collaborators and a set of fixed SQL fragments.
 * The fragments are StringBuilder fields shared by every call on the bean. The code only reads
 * them: append copies their characters, and the :partition and :busyCode substitutions work on
 * toString copies. Any change that edits a fragment in place would carry into every later query.
 */
@Repository
public class DepartmentBarReportRepository implements IDepartmentBarReportRepository, LoggerSupport{
    /**
     * Supplies minDfiff. Its result plus one becomes minDiff, which sizes the buckets for relative
     * date types.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Looked up on every query for the "BusyCauseCodes" value that replaces each :busyCode
     * placeholder.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Post-processes each finished query through turnQueryIntoArchive.
     */
    private ReportUtility utility;
    /**
     * Values of request.getDirection() that pick the outgoing-only or the incoming-only switch
     * branch. Every other value takes the default branch, which reports both directions together.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Runs the query with an empty argument array. Every value, including orderKey, the busy codes
     * and the filter bounds, is already spliced into the SQL text.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Joins union branches with UNION ALL, which keeps identical rows. If incoming and outgoing
     * both give a department exactly the same aggregate row, a plain UNION would merge the two and
     * the dep level would sum only one of them.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Opens the WITH clause that defines uniquePersonnalCountByOrg. The inner select yields USERID
     * only for rows with ANSWERCODE = 10 and NULL otherwise, and COUNT(DISTINCT) skips NULLs. A
     * department where users 5, 5 and 7 answer and user 9 never answers therefore counts 2. The
     * text stops right after FROM, so queryBuilder must append a table alias, that table's where
     * clause and uniquePersonnalCountGroupBy next.
     */
    private final StringBuilder uniquePersonnalCount = new StringBuilder(" WITH uniquePersonnalCountByOrg AS  " +
            "(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID FROM " +
            "( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,DEPARTMENTID FROM ");

    /**
     * Same CTE opening but starting with a comma. It is used when clauses.getWithData() is
     * non-empty and has been written first, and it only parses if that prepended text has already
     * opened the WITH list.
     */
    private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(" ,uniquePersonnalCountByOrg AS  " +
            "(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID FROM " +
            "( SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID,DEPARTMENTID FROM ");

    /**
     * Table-and-alias texts placed right after the CTE's FROM. Each is followed directly by the
     * matching where-clause text from CallReportWhereClauses.
     */
    private final StringBuilder uniquePersonnalIncoming = new StringBuilder(" Incomingcalls ic ");
    private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(" Outgoingcalls oc ");
    private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(" Internalcalls inte ");
    private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(" Internalcalls ints ");
    /**
     * Groups the incoming and outgoing CTE branches by department, user and answer code, so each
     * combination reaches the distinct count once. The internal branches append their own GROUP BY
     * on the starter or end columns instead.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY DEPARTMENTID,USERID,ANSWERCODE ");
    /**
     * Closes derived table B and the CTE. B's columns take the names USERID and DEPARTMENTID from
     * the first branch of the UNION ALL. The STARTERUSERID and ENDUSERID aliases in the internal
     * branches therefore do not change what the outer COUNT and GROUP BY read.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by DEPARTMENTID) ");
    /**
     * Groups each per-table ranking select by department. Through the LEFT JOIN, calls whose
     * department id has no Department row form one group with NULL name and id.
     */
    private final StringBuilder subQueryGroupBy   = new StringBuilder(" GROUP BY department.DEPARTMENTNAME, department.DEPARTMENTID ");
    /**
     * Closes the union of per-table ranking selects as dep and aggregates it again per department.
     * A department that appears in both the incoming and the outgoing select ends up as one summed
     * row.
     */
    private final StringBuilder subSubQueryOrder = new StringBuilder(") dep GROUP BY dep.departmentname, dep.departmentid ");
    /**
     * Closes the top-five select as deps. In the plain path the helpers follow it with ORDER BY
     * and subQueryAfterOrder; in the value-filter path they follow it with groupByValueFilter.
     */
    private final StringBuilder subQueryOrder = new StringBuilder(" )deps ");
    /**
     * Ends the IN list and the CASE. SQL Server rejects ORDER BY in a subquery that has no TOP or
     * OFFSET, so OFFSET 0 ROWS lets the ordering stand without dropping any rows. Departments the
     * subquery does not return get departmentid -1, while their name and figures stay in the
     * result.
     */
    private final StringBuilder subQueryAfterOrder = new StringBuilder(" OFFSET 0 ROWS ) THEN departmentid ELSE -1 END) AS departmentid,");
    /**
     * Per-department ranking select over outgoing calls. It is preceded by SELECT TOP 5 or a plain
     * SELECT and followed by the where clause and subQueryGroupBy. Its columns must stay in the
     * same order as the other Start fragments, because UNION ALL matches columns by position.
     * missedcount counts answer codes 20 to 29 that are not faults and whose cause code is not a
     * busy code. The IS NULL test is needed because NULL NOT IN (...) is unknown, not true.
     */
    private final StringBuilder outgoingStart=new StringBuilder(" department.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT USERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, COUNT(*)                                                              AS COUNT, SUM(CASE WHEN " +
            "DEPARTMENT1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, SUM(oc.DURATION)                                                      AS duration, " +
            "SUM(oc.COST)                                                          AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount," +
            " SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME" +
            " != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount," +
            " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT)" +
            " IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1" +
            " AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) " +
            "IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END)                                                   AS answeredinduration, SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END)                                                   AS unansweredinduration, department.DEPARTMENTID                                                     AS departmentid FROM outgoingcalls oc WITH (NOLOCK) LEFT JOIN Department department ON oc.DEPARTMENTID = department.DEPARTMENTID ");
    /**
     * Incoming version of outgoingStart, with the same columns in the same order. The in-duration
     * sums take DATEDIFF in seconds minus DURATION: a start of 10:00:00, an end of 10:02:30 and a
     * DURATION of 120 add 150 − 120 = 30. notansweredcount leaves out non-answered rows whose
     * start equals their end, which still count toward unansweredcount.
     */
    private final StringBuilder incomingStart=new StringBuilder(" department.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT USERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, COUNT(*)                                                              AS COUNT, SUM(CASE WHEN " +
            "DEPARTMENT1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, SUM(ic.DURATION)                                                      AS duration, " +
            "SUM(ic.COST)                                                          AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE "+
            "AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND " +
            "ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) " +
            "NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  " +
            " AS missedcount, SUM(CASE WHEN " +
            "(ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END)                                                   AS answeredinduration, SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)" +
            " THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
            "ELSE 0 END)                                                   AS unansweredinduration, " +
            "department.DEPARTMENTID                                                     AS departmentid FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Department department ON ic.DEPARTMENTID = department.DEPARTMENTID ");
    /**
     * Ranking select for internal calls seen from the starting side. Personnel are counted by
     * STARTERUSERID and the department comes from STARTERDEPTID. callCount is a summed zero, so
     * internal rows add nothing to that figure while keeping the union's column count and order in
     * line with outgoingStart.
     */
    private final StringBuilder internalStarterStart=new StringBuilder(" department.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT STARTERUSERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, COUNT(*)                                                                AS COUNT, " +
            "SUM(CAST(0 AS int))                                                     AS callCount, SUM(ints.DURATION)                                                      AS duration," +
            " SUM(ints.COST)                                                          AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)" +
            "                   AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                " +
            "  AS unansweredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) " +
            "AS notansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount," +
            " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE" +
            " AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (ints" +
            ".ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT)" +
            " NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)                                                     AS missedcount, " +
            "SUM(CASE WHEN " +
            "(ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END)                                                     AS answeredinduration, SUM(CASE WHEN (ints.ANSWERCODE" +
            " != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END)                                                     AS unansweredinduration, " +
            "department.DEPARTMENTID                                                     " +
            "AS departmentid FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Department department ON ints.STARTERDEPTID = department.DEPARTMENTID ");
    /**
     * Mirror of internalStarterStart for the receiving side. It counts ENDUSERID and joins
     * Department on ENDDEPTID, so when both internal fragments are unioned, one internal call can
     * count toward two different departments.
     */
    private final StringBuilder internalEndStart=new StringBuilder(" department.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT ENDUSERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, COUNT(*)                                                                AS COUNT," +
            " SUM(CAST(0 AS int))                                                     AS callCount, SUM(inte.DURATION)                                                      AS duration, " +
            "SUM(inte.COST)                                                          AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)               " +
            "    AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)             " +
            "     AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME" +
            " THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)    " +
            "              AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)  " +
            "                     AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT)" +
            " IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT)" +
            " NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)   " +
            "  AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte." +
            "STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)   " +
            "  AS answeredinduration, SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN" +
            " (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)  " +
            "   AS unansweredinduration, department.DEPARTMENTID                                  " +
            "   AS departmentid FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Department department" +
            " ON inte.ENDDEPTID = department.DEPARTMENTID ");
    /**
     * Outgoing detail select that feeds the window sums. YEAR is always its last column.
     * outgoingTimeDistributor then appends MONTH, DAY, hours or DAYOFWEEK, followed by FROM, the
     * where clause and the GROUP BY. Its columns must stay in the same order as incomingSelect and
     * both internal Select fragments, which are unioned with it.
     */
    private final StringBuilder outgoingSelect=new StringBuilder(" SELECT d.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT USERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, d.DEPARTMENTID AS departmentid, count(*) AS COUNT, SUM(CASE WHEN DEPARTMENT1ST = 1" +
            " THEN 1 ELSE 0 END) AS callCount, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)  " +
            "                 AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)   " +
            "               AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END)" +
            " AS notansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)     " +
            "             AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)" +
            "                 AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) " +
            "IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "  AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 " +
            "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN " +
            "(oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
            "ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, " +
            "oc.ENDDATETIME)) - " +
            "oc.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, oc.STARTDATETIME) AS YEAR ");
    /**
     * Incoming detail select with the same column positions as outgoingSelect.
     * incomingTimeDistributor completes it.
     */
    private final StringBuilder incomingSelect=new StringBuilder(" SELECT d.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT USERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, d.DEPARTMENTID AS departmentid, count(*) AS COUNT, SUM(CASE WHEN DEPARTMENT1ST = 1" +
            " THEN 1 ELSE 0 END) AS callCount, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)  " +
            "                 AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)   " +
            "               AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END)" +
            " AS notansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)     " +
            "             AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)" +
            "                 AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) " +
            "IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "  AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND " +
            "(CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, " +
            "ic.STARTDATETIME, ic.ENDDATETIME)) - " +
            "ic.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != " +
            "ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)" +
            " AS unansweredinduration, DATEPART(yy, ic.STARTDATETIME) AS YEAR ");
    /**
     * Starter-side internal detail select. callCount is a cast zero, as in internalStarterStart,
     * and internalStarterFrom supplies the join of d on STARTERDEPTID.
     */
    private final StringBuilder internalStarterSelect=new StringBuilder(" SELECT d.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT STARTERUSERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, d.DEPARTMENTID AS departmentid," +
            " count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, " +
            "SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)  " +
            "                 AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)   " +
            "               AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END)" +
            " AS notansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)     " +
            "             AS shortansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)" +
            "                 AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) " +
            "IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "  AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1" +
            " AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN " +
            "(ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
            "ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, " +
            "ints.ENDDATETIME)) - " +
            "ints.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ints.STARTDATETIME) AS YEAR ");
    /**
     * End-side internal detail select. internalEndTimeDistributor completes it and joins d on
     * ENDDEPTID.
     */
    private final StringBuilder internalEndSelect=new StringBuilder(" SELECT d.DEPARTMENTNAME AS departmentname, COUNT(DISTINCT ENDUSERID) AS " +
            "                                            UNIQUEPERSONNELCOUNT, d.DEPARTMENTID AS departmentid," +
            " count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)  " +
            "                 AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)   " +
            "               AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END)" +
            " AS notansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)     " +
            "             AS shortansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)" +
            "                 AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) " +
            "IN (:busyCode) THEN 1 ELSE 0 END)                 " +
            "  AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 " +
            "AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, " +
            "inte.STARTDATETIME, inte.ENDDATETIME)) - " +
            "inte.DURATION ELSE 0 END) AS answeredinduration, SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME)" +
            " THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - " +
            "inte.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, inte.STARTDATETIME) AS YEAR ");
    /**
     * Opens the outer select for the path without value filters: SELECT DISTINCT plus a CASE that
     * keeps a department's id only if it is in a nested TOP 5. That nested select sums each figure
     * over dep, built from the per-table ranking selects appended next. Ordering by orderKey
     * therefore ranks departments on their totals across every unioned table.
     */
    private final StringBuilder combineStart=new StringBuilder("SELECT DISTINCT departmentname, (CASE WHEN departmentid IN " +
            "(SELECT deps.departmentid FROM (SELECT TOP 5 dep.departmentname          AS departmentname, " +
            "SUM(dep.count)           AS COUNT, SUM(dep.callCount)       AS callCount, " +
            "SUM(dep.duration)        AS duration, SUM(dep.cost)            AS cost, " +
            "SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, " +
            "SUM(notansweredcount)      AS notansweredcount, SUM(shortansweredcount)   AS shortansweredcount, " +
            "SUM(isfault)              AS isfault, SUM(bcount)               AS bcount, " +
            "SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) AS unansweredinduration, SUM(UNIQUEPERSONNELCOUNT) AS UNIQUEPERSONNELCOUNT, dep.departmentid            AS departmentid FROM ( ");

    /**
     * Value-filter version of combineStart, written inside the addvaluefilter CTE. It does not
     * take TOP 5 directly over dep. Derived table x first computes per-department window totals
     * (countsum, answeredsum and the rest), so the addFilterValuesToQuery conditions can act on
     * them before TOP 5 x.departmentid is chosen. Here the summed UNIQUEPERSONNELCOUNT is renamed
     * UNIQUEPERSONCOUNTBYORGANIZATION.
     */
    private final StringBuilder combineStartFilterValue=new StringBuilder("SELECT DISTINCT departmentname, (CASE WHEN " +
            "departmentid IN (SELECT TOP 5 x.departmentid FROM (SELECT  departmentname, departmentid, " +
            " SUM(COUNT) OVER (PARTITION BY departmentname)                countsum, " +
            " SUM(callCount) OVER (PARTITION BY departmentname)                callcountsum, " +
            " SUM(answeredcount) OVER (PARTITION BY departmentname)        answeredsum,  " +
            " SUM(answeredinduration) OVER (PARTITION BY departmentname)   answeredindurationsum,  " +
            " SUM(unansweredcount) OVER (PARTITION BY departmentname)      unansweredcountsum,  " +
            " SUM(notansweredcount) OVER (PARTITION BY departmentname)      notansweredcountsum, " +
            " SUM(missedcount) OVER (PARTITION BY departmentname)          missedcountsum,  " +
            " SUM(UNIQUEPERSONCOUNTBYORGANIZATION) OVER (PARTITION BY departmentname)      UNIQUEPERSONCOUNTBYORGANIZATION, " +
            " SUM(unansweredinduration) OVER (PARTITION BY departmentname) unansweredindurationsum, " +
            " SUM(shortansweredcount) OVER (PARTITION BY departmentname)   shortansweredcountsum,  " +
            " SUM(bcount) OVER (PARTITION BY departmentname)               bcountsum,  " +
            " SUM(isfault) OVER (PARTITION BY departmentname)              isfaultsum,  " +
            " SUM(duration) OVER (PARTITION BY departmentname)             durationsum,  " +
            " SUM(cost) OVER (PARTITION BY departmentname)                 costsum " +
            " FROM (SELECT dep.departmentname          AS departmentname, " +
            "SUM(dep.count)           AS COUNT, SUM(dep.callCount)       AS callCount, " +
            "SUM(dep.duration)        AS duration, SUM(dep.cost)            AS cost, " +
            "SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, " +
            "SUM(notansweredcount)      AS notansweredcount, SUM(shortansweredcount)   AS shortansweredcount, " +
            "SUM(isfault)              AS isfault, SUM(bcount)               AS bcount, " +
            "SUM(missedcount)          AS missedcount, " +
            "SUM(answeredinduration)   AS answeredinduration," +
            " SUM(unansweredinduration) AS unansweredinduration, SUM(UNIQUEPERSONNELCOUNT)   AS UNIQUEPERSONCOUNTBYORGANIZATION, dep.departmentid            AS departmentid FROM ( ");


    /**
     * Window sums over the detail rows in d. combineCallTableColumns replaces :partition with the
     * time columns of the chosen granularity, for example "YEAR,MONTH,DAY,hours". Each department
     * then carries one total per bucket, repeated on every row of that bucket, and the outer
     * SELECT DISTINCT keeps one copy. UNIQUEPERSONCOUNTBYORGANIZATION is not summed: it comes from
     * the joined CTE row, one value per department for the whole range.
     */
    private final StringBuilder combineSelect=new StringBuilder(" SUM(COUNT) OVER (PARTITION BY departmentname, :partition) COUNT, " +
            "SUM(callCount) OVER (PARTITION BY departmentname, :partition)            callCount, " +
            "SUM(duration) OVER (PARTITION BY departmentname, :partition)             duration, " +
            "SUM(cost) OVER (PARTITION BY departmentname, :partition)                 cost, " +
            "SUM(answeredcount) OVER (PARTITION BY departmentname, :partition)        answeredcount, " +
            "SUM(unansweredcount) OVER (PARTITION BY departmentname, :partition)      unansweredcount, UNIQUEPERSONCOUNTBYORGANIZATION, " +
            "SUM(notansweredcount) OVER (PARTITION BY departmentname, :partition)      notansweredcount, " +
            "SUM(shortansweredcount) OVER (PARTITION BY departmentname, :partition)   shortansweredcount, " +
            "SUM(isfault) OVER (PARTITION BY departmentname, :partition)              isfault, " +
            "SUM(bcount) OVER (PARTITION BY departmentname, :partition)               bcount, " +
            "SUM(missedcount) OVER (PARTITION BY departmentname, :partition)          missedcount, " +
            "SUM(answeredinduration) OVER (PARTITION BY departmentname, :partition)   answeredinduration, " +
            "SUM(unansweredinduration) OVER (PARTITION BY departmentname, :partition) unansweredinduration, YEAR ");

    /**
     * Adds per-department totals across all buckets, in the value-filter path only. They let the
     * final SELECT * FROM addvaluefilter be filtered on the same column names that are used inside
     * x.
     */
    private final StringBuilder combineSelectValueFilter=new StringBuilder(" ,SUM(COUNT) OVER (PARTITION BY departmentname) countsum, " +
            " SUM(answeredcount) OVER (PARTITION BY departmentname)               answeredsum, " +
            " SUM(callCount) OVER (PARTITION BY departmentname)               callcountsum,  " +
            " SUM(answeredinduration) OVER (PARTITION BY departmentname)          answeredindurationsum,  " +
            " SUM(unansweredcount) OVER (PARTITION BY departmentname)             unansweredcountsum,  " +
            " SUM(notansweredcount) OVER (PARTITION BY departmentname)             notansweredcountsum,  " +
            " SUM(missedcount) OVER (PARTITION BY departmentname)                 missedcountsum,  " +
            " SUM(unansweredinduration) OVER (PARTITION BY departmentname)        unansweredindurationsum,  " +
            " SUM(shortansweredcount) OVER (PARTITION BY departmentname)          shortansweredcountsum, "+
            " SUM(UNIQUEPERSONCOUNTBYORGANIZATION) OVER (PARTITION BY departmentname)               UNIQUEPERSONCOUNTBYORGANIZATION,  " +
            " SUM(bcount) OVER (PARTITION BY departmentname)    bcountsum,  " +
            " SUM(isfault) OVER (PARTITION BY departmentname)   isfaultsum,  " +
            " SUM(duration) OVER (PARTITION BY departmentname)  durationsum,  " +
            " SUM(cost) OVER (PARTITION BY departmentname)                        costsum ");


    /**
     * Opens derived table d, which holds the unioned detail selects; closeCombineSelect closes it
     * after the helpers return.
     */
    private final StringBuilder from=new StringBuilder(" FROM ( ");
    /**
     * Closes d and attaches the distinct answering-user count per department with a LEFT JOIN. A
     * department with no answered call gets NULL there, and ResultSet.getLong reads that NULL as
     * 0.
     */
    private final StringBuilder closeCombineSelect=new StringBuilder(" ) d LEFT JOIN uniquePersonnalCountByOrg UC on UC.DEPARTMENTID= d.departmentid ");
    /**
     * Base GROUP BY for outgoing detail rows: year plus department. The time distributors append
     * month, day, hour or weekday parts after it, and every DATEPART placed in the select must
     * also be grouped here, or SQL Server rejects the query. The next three fragments do the same
     * for the other tables.
     */
    private final StringBuilder outgoingGroupBy=new StringBuilder(" GROUP BY DATEPART(yy, oc.STARTDATETIME) ,oc.DEPARTMENTID,d.DEPARTMENTID,d.DEPARTMENTNAME ");
    private final StringBuilder incomingGroupBy=new StringBuilder(" GROUP BY DATEPART(yy, ic.STARTDATETIME) ,ic.DEPARTMENTID,d.DEPARTMENTID,d.DEPARTMENTNAME ");
    private final StringBuilder internalStarterGroupBy=new StringBuilder(" GROUP BY DATEPART(yy, ints.STARTDATETIME) ,ints.STARTERDEPTID,d.DEPARTMENTID,d.DEPARTMENTNAME ");
    private final StringBuilder internalEndGroupBy=new StringBuilder(" GROUP BY DATEPART(yy, inte.STARTDATETIME) ,inte.ENDDEPTID,d.DEPARTMENTID,d.DEPARTMENTNAME ");

    /**
     * Day-of-week fragments used only for date types 3 and 4: DATEPART(dw) is grouped and selected
     * as DAYOFWEEK. The number DATEPART(dw) returns depends on the session's DATEFIRST setting.
     */
    private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, oc.STARTDATETIME)");
    private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME)");
    private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(", DATEPART(dw, inte.STARTDATETIME)");
    /**
     * The selected alias DAYOFWEEK must match both dayOfWeek below and the label the weekday
     * mapper reads.
     */
    private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK ");
    private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(" ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK ");
    /**
     * Outer column names appended after the window sums by combineCallTableColumns. Each must
     * match an alias produced by the Select fragments and the label a row mapper reads.
     */
    private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");

    /**
     * Month fragments used by every granularity except the year-only one.
     */
    private final StringBuilder outgoingMonthGroupBy = new StringBuilder(", DATEPART(mm, oc.STARTDATETIME)");
    private final StringBuilder incomingMonthGroupBy = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME)");
    private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(", DATEPART(mm, ints.STARTDATETIME)");
    private final StringBuilder internalEndMonthGroupBy = new StringBuilder(", DATEPART(mm, inte.STARTDATETIME)");
    private final StringBuilder outgoingSelectMonth = new StringBuilder(" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");
    private final StringBuilder incomingSelectMonth = new StringBuilder(", DATEPART(mm, ic.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalStarterSelectMonth = new StringBuilder(" ,DATEPART(mm, ints.STARTDATETIME) AS MONTH ");
    private final StringBuilder internalEndSelectMonth = new StringBuilder(" ,DATEPART(mm, inte.STARTDATETIME) AS MONTH ");
    private final StringBuilder month = new StringBuilder(" ,MONTH ");

    /**
     * Day-of-month fragments used by the hourly, weekday and daily granularities.
     */
    private final StringBuilder outgoingDayGroupBy = new StringBuilder(", DATEPART(dd, oc.STARTDATETIME)");
    private final StringBuilder incomingDayGroupBy = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME)");
    private final StringBuilder internalStarterDayGroupBy = new StringBuilder(", DATEPART(dd, ints.STARTDATETIME)");
    private final StringBuilder internalEndDayGroupBy = new StringBuilder(", DATEPART(dd, inte.STARTDATETIME)");
    private final StringBuilder outgoingSelectDay = new StringBuilder(" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");
    private final StringBuilder incomingSelectDay = new StringBuilder(", DATEPART(dd, ic.STARTDATETIME) AS DAY ");
    private final StringBuilder internalStarterSelectDay = new StringBuilder(" ,DATEPART(dd, ints.STARTDATETIME) AS DAY ");
    private final StringBuilder internalEndSelectDay = new StringBuilder(" ,DATEPART(dd, inte.STARTDATETIME) AS DAY ");
    private final StringBuilder day = new StringBuilder(" ,DAY ");

    /**
     * Hour fragments used only by the hourly granularity. The alias is lower-case hours, which is
     * the label the hourly mapper reads.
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
     * FROM clauses for the detail selects. Each aliases Department as d to match the
     * d.DEPARTMENTNAME and d.DEPARTMENTID columns in the Select fragments, and the table's where
     * clause is appended right after. WITH (NOLOCK) reads without shared locks, so rows being
     * written at the same moment may or may not be seen.
     */
    private final StringBuilder incomingFrom = new StringBuilder(" FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Department d ON ic.DEPARTMENTID=d.DEPARTMENTID ");
    private final StringBuilder outgoingFrom = new StringBuilder(" FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Department d ON oc.DEPARTMENTID=d.DEPARTMENTID ");
    private final StringBuilder internalStarterFrom = new StringBuilder(" FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Department d ON ints.STARTERDEPTID=d.DEPARTMENTID ");
    private final StringBuilder internalEndFrom = new StringBuilder(" FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Department d ON inte.ENDDEPTID=d.DEPARTMENTID ");
    /**
     * Final ordering by the first selected column, departmentname, descending. It comes after the
     * value-filter WHERE when that is present.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 desc");
    /**
     * Closes derived table x in the value-filter path. Grouping on the name, the id and every
     * total column leaves one row per department with its totals, ready for the filter WHERE and
     * the TOP 5 ordering appended after it.
     */
    private final StringBuilder groupByValueFilter = new StringBuilder("GROUP BY deps.departmentname, deps.departmentid, COUNT, callCount, answeredcount, answeredinduration, unansweredcount, " +
            "notansweredcount, missedcount, unansweredinduration, shortansweredcount, bcount, isfault, duration, cost, UNIQUEPERSONCOUNTBYORGANIZATION ) x ");


    /**
     * Entry point. It builds the query and then picks the row mapper whose columns match the
     * granularity queryBuilder chose. Each branch condition must match one in
     * combineCallTableColumns and the time distributors. If they disagree, a mapper asks for a
     * column such as MONTH that the query does not return, and the driver's error comes out of
     * JdbcTemplate as a DataAccessException.
     */
    @Override
    public List<BarChartReportEntity> getDepartmentCosts(final CallListReportRequest request, final String orderKey) {
        // Relative date types are those listed in Constants.Headers.RELATIVE_DATE_TYPES. For them
        // the bucket size comes from the length of the range rather than from the type code.
        final boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
        // minDiff stays 0 for absolute date types. Every minDiff test below is paired with
        // isRelativeType, so this 0 never chooses a branch by itself.
        Long minDiff = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
            // Adds one to minDfiff's result. For a relative type that no type-code test matches, a
            // result of 1440 gives 1441 and stays hourly, while 1441 gives 1442 and falls to the
            // daily mapper.
            minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
        }
        // The same minDiff and isRelativeType go to queryBuilder, so the SQL and the mapper below
        // take matching branches.
        final StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType);

        // The row mapping follows the time granularity chosen for the date range
        if( request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441L)) {
            // Hourly mapper, reading YEAR, MONTH, DAY and hours. It is used for types 1 and 2 and
            // for relative ranges with minDiff up to 1441.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, i) -> BarChartReportEntity.builder()
                            .departmentId(resultSet.getInt("departmentid"))
                            .departmentName(resultSet.getString("departmentname"))
                            .count(resultSet.getInt("COUNT"))
                            .callCount(resultSet.getInt("callCount"))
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
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost"))
                            .year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .day(resultSet.getShort("DAY"))
                            .hour(resultSet.getShort("hours"))
                            .build());
        }
        else if ( request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday mapper for types 3 and 4. The query also returns MONTH and DAY in this case,
            // but they are not read here.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, i) -> BarChartReportEntity.builder()
                            .departmentId(resultSet.getInt("departmentid"))
                            .departmentName(resultSet.getString("departmentname"))
                            .count(resultSet.getInt("COUNT"))
                            .callCount(resultSet.getInt("callCount"))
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
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost"))
                            .year(resultSet.getInt("YEAR"))
                            // shift the database day number (1 = Sunday) so that Sunday becomes 7
                            .dayOfWeek((short) ((resultSet.getShort("DAYOFWEEK") == 1) ? 7 : resultSet.getShort("DAYOFWEEK")-1))
                            .build());
        }
        else if ( request.getDateType() == 7
                || ( isRelativeType && minDiff > 44641L && minDiff <= 527041L )) {
            // Monthly mapper for type 7 or a relative minDiff from 44642 to 527041. For example,
            // minDiff 100000 and minDiff 526000 both land here.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, i) -> BarChartReportEntity.builder()
                            .departmentId(resultSet.getInt("departmentid"))
                            .departmentName(resultSet.getString("departmentname"))
                            .count(resultSet.getInt("COUNT"))
                            .callCount(resultSet.getInt("callCount"))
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
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost"))
                            .year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .build());
        }
        else if ( request.getDateType() != 8 && ( !isRelativeType || minDiff < 525600L )) {
            // Daily mapper for any type other than 8 that no earlier branch caught, except
            // relative ranges of 525600 or more. Tracing relative minDiff 20000: it is not ≤ 1441,
            // not > 44641, and it is < 525600, so it lands here.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, i) -> BarChartReportEntity.builder()
                            .departmentId(resultSet.getInt("departmentid"))
                            .departmentName(resultSet.getString("departmentname"))
                            .count(resultSet.getInt("COUNT"))
                            .callCount(resultSet.getInt("callCount"))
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
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost"))
                            .year(resultSet.getInt("YEAR"))
                            .month(resultSet.getShort("MONTH"))
                            .day(resultSet.getShort("DAY"))
                            .build());
        }
        else {
            // Yearly mapper for type 8 and for relative minDiff above 527041. Tracing 600000: it
            // misses the monthly range and is not < 525600, so it arrives here. Only YEAR is read
            // besides the figures.
            return jdbcTemplate.query(query.toString(), new Object[]{},
                    (resultSet, i) -> BarChartReportEntity.builder()
                            .departmentId(resultSet.getInt("departmentid"))
                            .departmentName(resultSet.getString("departmentname"))
                            .count(resultSet.getInt("COUNT"))
                            .callCount(resultSet.getInt("callCount"))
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
                            .uniquePersonnalCount(resultSet.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .cost(resultSet.getString("cost"))
                            .year(resultSet.getInt("YEAR"))
                            .build());
        }
    }

    /**
     * Builds the SQL in a fixed order: the unique-personnel CTE, the optional addvaluefilter
     * opening, the ranking and window body from a direction helper, the closing join, the optional
     * filter WHERE and ORDER BY. It then substitutes :busyCode and runs the archive
     * post-processing. The three switch branches differ only in which call tables feed the CTE and
     * which helper writes the body.
     */
    private StringBuilder queryBuilder(final CallListReportRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType) {
        // Where-clause texts for each call table, and the optional leading WITH text, all come
        // from this one object. The CTE, the ranking selects and the detail selects therefore
        // share the same filters.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Internal calls are added only when the request flag and
        // ReportHelper.includeInternalForEntry both allow them.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Read on every call. The value replaces each :busyCode verbatim inside IN (...) next to
        // CAST(... AS BIGINT), so it must be text that is valid as an IN list of integers.
        final String busyCode = this.propertiesRepository.findByKey("BusyCauseCodes").getValue();
        StringBuilder query = new StringBuilder();

        switch(request.getDirection()) {
            case OUTGOING:
                // A non-empty getWithData is written first, and the comma form of the CTE opening
                // then continues its WITH list. Otherwise uniquePersonnalCount starts the WITH
                // itself.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                } else {
                    query.append(uniquePersonnalCount);
                }
                // In the outgoing-only branch the CTE reads Outgoingcalls, plus starter-side
                // internal calls when they are included. These match the tables used by the
                // ranking and detail selects that follow.
                query.append(uniquePersonnalOutgoing).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERDEPTID FROM ").append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERDEPTID,ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal);
                // A non-null getValueFilters chooses the filter shape even when the list is empty.
                // In that case addFilterValuesToQuery returns an empty builder and no WHERE is
                // added.
                if(request.getValueFilters() != null) {
                    query.append(", addvaluefilter as ( ").append(combineStartFilterValue);
                }else {
                    query.append(combineStart);
                }
                    // The internal helper writes the starter-side ranking select first and then
                    // calls outgoingQueryBuilder, so the outgoing body is written on both paths.
                    if (includeInternal) {
                        internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }
                    else {
                        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                    }
                // Appended only after the helper has written every detail select into d.
                query.append(closeCombineSelect);
                // Closes the addvaluefilter CTE and filters its rows with the same conditions
                // already applied inside x.
                if(request.getValueFilters() != null) {
                    query.append(" ) SELECT * FROM addvaluefilter").append(addFilterValuesToQuery(request));
                }
                query.append(orderBy);
                // Substitution runs once on the finished text, so every :busyCode from every
                // fragment and helper is replaced in a single pass. The field fragments themselves
                // keep the placeholder.
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                // The builder returned by turnQueryIntoArchive, which also receives the request,
                // replaces the query.
                query = utility.turnQueryIntoArchive(query, request);

                break;
            // The incoming-only branch mirrors the outgoing one, using Incomingcalls and end-side
            // internal calls.
            case INCOMING :
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                }
                else {
                    query.append(uniquePersonnalCount);
                }
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy);
                // The end-side internal branch of the CTE groups on ENDUSERID, ENDDEPTID and
                // ANSWERCODE, matching the columns it selects.
                if(includeInternal) {
                    query.append(union)
                            .append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDDEPTID FROM ")
                            .append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDDEPTID,ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal);
                if(request.getValueFilters() != null) {
                    query.append(", addvaluefilter as ( ").append(combineStartFilterValue);
                }else {
                    query.append(combineStart);
                }
                if(includeInternal) {
                    internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                else {
                    incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect);
                if(request.getValueFilters() != null) {
                    query.append(" ) SELECT * FROM addvaluefilter").append(addFilterValuesToQuery(request));
                }
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
            // The default branch covers both directions. The CTE unions incoming and outgoing
            // rows, and adds both internal sides when they are included.
            default:
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(uniquePersonnalCountWithData);
                }
                else {
                    query.append(uniquePersonnalCount);
                }
                // The outgoing CTE branch writes its own SELECT here, because uniquePersonnalCount
                // only opens the first branch.
                query.append(uniquePersonnalIncoming).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy).append(union).
                        append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID FROM ").append(uniquePersonnalOutgoing).
                        append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                // Both internal sides are unioned, so one internal call can add its starting user
                // to the starter's department and its end user to the end's department.
                if(includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERDEPTID FROM ")
                            .append(uniquePersonnalInternalStart).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERDEPTID,ANSWERCODE ").
                            append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDDEPTID FROM ").
                            append(uniquePersonnalInternalEnd).append(clauses.getInternalEnd()).
                            append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal);
                if(request.getValueFilters() != null) {
                    query.append(", addvaluefilter as ( ").append(combineStartFilterValue);
                }else {
                    query.append(combineStart);
                }
                // The four-table helper writes both internal ranking selects and then calls
                // incomingOutgoingQueryBuilder. The plain helper writes only the incoming and
                // outgoing ones.
                if(includeInternal) {
                    incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                else {
                    incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
                }
                query.append(closeCombineSelect);
                if(request.getValueFilters() != null) {
                    query.append(" ) SELECT * FROM addvaluefilter").append(addFilterValuesToQuery(request));
                }
                query.append(orderBy);
                query = new StringBuilder(query.toString().replace(":busyCode", busyCode));
                query = utility.turnQueryIntoArchive(query, request);
                break;
        }
        // Logs the complete SQL at debug level after substitution and archive processing.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Appends the window sums with :partition filled in, then the outer time columns, choosing the
     * granularity with the same conditions as the time distributors. The partition list sets which
     * rows share a total, and the appended names set which time columns the outer select returns.
     */
    private void combineCallTableColumns(final CallListReportRequest request, final Long minDiff,
                                         final boolean isRelativeType, final StringBuilder query) {
        if( request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441L)) {
            // For the hourly case the window reads "PARTITION BY departmentname,
            // YEAR,MONTH,DAY,hours", so each department gets one total per hour of each day.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours"))
                    .append(month)
                    .append(day)
                    .append(hour);
        }
        else if ( request.getDateType() == 7
                || ( isRelativeType && minDiff > 44641L && minDiff <= 527041L )) {
            // Partitions by MONTH only, so the monthly totals add up every row in that month
            // number within the range.
            query.append(combineSelect.toString().replace(":partition", "MONTH"))
                    .append(month);
        }
        else if ( request.getDateType() == 3 || request.getDateType() == 4) {
            // Partitions by DAYOFWEEK only, so each department's totals add up every row on the
            // same weekday across the range.
            query.append(combineSelect.toString().replace(":partition", "DAYOFWEEK"))
                    .append(month)
                    .append(day)
                    .append(dayOfWeek);
        }
        else if ( request.getDateType() != 8 && ( !isRelativeType || minDiff < 525600L )) {
            // Daily totals per year, month and day, with MONTH and DAY returned beside YEAR.
            query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY"))
                    .append(month)
                    .append(day);
        }
        else {
            // Year-only partition. The window fragment already ends with YEAR, so no further time
            // column is added.
            query.append(combineSelect.toString().replace(":partition", "YEAR"))
                    .append("");
        }
    }

    /**
     * Writes the outgoing ranking select, closes dep and deps, finishes the CASE, adds the window
     * sums, then opens d with the outgoing detail select. It must be called right after
     * combineStart or combineStartFilterValue, or after another ranking select followed by UNION
     * ALL. The caller closes d with closeCombineSelect.
     */
    private void outgoingQueryBuilder(final CallListReportRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        // TOP 5 is used only in the plain path. The value-filter path keeps every department here
        // so that x can filter on the totals before ranking.
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
                query.append("SELECT TOP 5 ");
            }
            // The where clause sits between the FROM … JOIN in outgoingStart and the GROUP BY, so
            // it applies before aggregation.
            query.append(outgoingStart).append(clauses.getOutgoing()).append(subQueryGroupBy);
            // orderKey is inserted verbatim and must name a column alias present here, in dep and
            // in deps, for example cost. Tracing the ranking: if incoming's top five are A–E and
            // outgoing's are B, F, G, H, I, dep holds nine departments and deps keeps the five
            // best by summed value. A department ranked sixth in outgoing adds only its incoming
            // figures to that sum.
            if (request.getValueFilters() == null) {
                    query.append(" ORDER BY ").append(orderKey).append(" DESC ");
                }
            query.append(subSubQueryOrder);
            // The second ORDER BY belongs to the TOP 5 over dep and decides which five ids enter
            // the IN list.
            if (request.getValueFilters() == null) {
                query.append(" ORDER BY ").append(orderKey).append(" DESC ");
            }
            query.append(subQueryOrder);
            // The value-filter path closes x, applies the filter WHERE to the per-department
            // totals, and orders for TOP 5 x.departmentid. It then ends the IN list and CASE by
            // hand without OFFSET, because that subquery already has TOP.
            if(request.getValueFilters() != null) {
                query.append(groupByValueFilter).append(addFilterValuesToQuery(request)).append(" ORDER BY ").append(orderKey).append(" DESC ").append(" ) THEN departmentid ELSE -1 END) AS departmentid,");
            }
            if(request.getValueFilters() == null) {
                // The plain path orders deps by orderKey and closes the IN list and CASE through
                // subQueryAfterOrder.
                query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
            }
            // The window sums come after the departmentid CASE, so the outer columns are
            // departmentname, departmentid, the sums and then the time columns.
            combineCallTableColumns(request, minDiff, isRelativeType, query);
            if(request.getValueFilters() != null) {
                // The value-filter totals are appended after the time columns, still inside the
                // addvaluefilter select list.
                query.append(combineSelectValueFilter);
            }
            // d opens with the outgoing detail rows. Any internal or incoming detail selects are
            // unioned after them by the calling helper.
            query.append(from).append(outgoingSelect);
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Incoming counterpart of outgoingQueryBuilder, using the same calling order and fragments but
     * with incoming where clauses and time parts.
     */
    private void incomingQueryBuilder(final CallListReportRequest request, final String orderKey, final Long minDiff, final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
            query.append("SELECT TOP 5 ");
        }
        query.append(incomingStart).append(clauses.getIncoming()).append(subQueryGroupBy);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(subSubQueryOrder);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(subQueryOrder);
        if(request.getValueFilters() != null) {
            query.append(groupByValueFilter).append(addFilterValuesToQuery(request)).append(" ORDER BY ").append(orderKey).append(" DESC ").append(" ) THEN departmentid ELSE -1 END) AS departmentid,");
        }
        if(request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        }
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        if(request.getValueFilters() != null) {
            query.append(combineSelectValueFilter);
        }
        query.append(from).append(incomingSelect);
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Starter-side internal calls plus outgoing calls. The starter ranking select must come first,
     * joined by UNION ALL, because outgoingQueryBuilder closes dep after writing its own select.
     * After it returns, d is still open for the starter detail rows.
     */
    private void internalStarterOutgoingQueryBuilder(final CallListReportRequest request, final String orderKey, final Long minDiff,
                                                     final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
            query.append("SELECT TOP 5 ");
        }query.append(internalStarterStart).append(clauses.getInternalStarter()).append(subQueryGroupBy);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(union);
        outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
            // Unions starter-side internal detail rows into d beside the outgoing detail rows
            // written by outgoingQueryBuilder.
            query.append(union).append(internalStarterSelect);
            internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * End-side internal calls plus incoming calls, using the same ordering rule as
     * internalStarterOutgoingQueryBuilder.
     */
    private void internalEndIncomingQueryBuilder(final CallListReportRequest request, final String orderKey, final Long minDiff,
                                                 final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
            query.append("SELECT TOP 5 ");
        }query.append(internalEndStart).append(clauses.getInternalEnd()).append(subQueryGroupBy);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(union);
        incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
            // Unions end-side internal detail rows into d after the incoming detail rows.
            query.append(union).append(internalEndSelect);
            internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Both directions without internal calls. It writes the incoming and outgoing ranking selects,
     * closes them once, and then fills d with outgoing detail rows followed by incoming ones.
     * Their order inside the union does not change the window sums, but their column positions
     * must line up.
     */
    private void incomingOutgoingQueryBuilder(final CallListReportRequest request, final String orderKey, final Long minDiff,
                                              final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
            query.append("SELECT TOP 5 ");
        }
        query.append(incomingStart).append(clauses.getIncoming()).append(subQueryGroupBy);if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        // The incoming and outgoing ranking selects become branches of one dep union, so the
        // department totals combine both directions.
        query.append(union);
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
            query.append("SELECT TOP 5 ");
        }
        query.append(outgoingStart).append(clauses.getOutgoing()).
                append(subQueryGroupBy);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(subSubQueryOrder);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(subQueryOrder);
        if(request.getValueFilters() != null) {
            query.append(groupByValueFilter).append(addFilterValuesToQuery(request)).append(" ORDER BY ").append(orderKey).append(" DESC ").append(" ) THEN departmentid ELSE -1 END) AS departmentid,");
        }
        if(request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ").append(subQueryAfterOrder);
        }
        // The window sums are written once and cover all detail rows unioned into d.
        combineCallTableColumns(request, minDiff, isRelativeType, query);
        if(request.getValueFilters() != null) {
            query.append(combineSelectValueFilter);
        }
        query.append(from).append(outgoingSelect);
        outgoingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        // Incoming detail rows join the outgoing ones in d, completed by incomingTimeDistributor.
        query.append(union).append(incomingSelect);
        incomingTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Both directions plus both internal sides. The two internal ranking selects are written
     * first, joined by UNION ALL, and then incomingOutgoingQueryBuilder adds the incoming and
     * outgoing ranking selects and closes dep. The internal detail selects are unioned into d
     * after the incoming and outgoing ones.
     */
    private void incomingOutgoingInternalQueryBuilder(final CallListReportRequest request, final String orderKey, final Long minDiff,
                                                      final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
            query.append("SELECT TOP 5 ");
        }
        query.append(internalStarterStart).append(clauses.getInternalStarter()).append(subQueryGroupBy);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(union);
        if(request.getValueFilters() != null){
            query.append(" SELECT ");
        }else {
            query.append("SELECT TOP 5 ");
        }
        query.append(internalEndStart).append(clauses.getInternalEnd()).
                append(subQueryGroupBy);
        if (request.getValueFilters() == null) {
            query.append(" ORDER BY ").append(orderKey).append(" DESC ");
        }
        query.append(union);
        // This call writes the window sums, opens d, and leaves it open after the incoming detail
        // rows.
        incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, clauses, query);
        // Starter-side internal detail rows, then end-side ones, are added while d is still open.
        query.append(union).append(internalStarterSelect);
        internalStarterTimeDistributor(request, minDiff, isRelativeType, clauses, query);
        query.append(union).append(internalEndSelect);
        internalEndTimeDistributor(request, minDiff, isRelativeType, clauses, query);
    }

    /**
     * Completes the outgoing detail select: it adds the time columns, the FROM with join, the
     * where clause, the base GROUP BY and the matching DATEPART grouping. The branches are checked
     * in the order hourly, monthly, weekday, daily and yearly, with the same conditions as
     * combineCallTableColumns. Every DATEPART selected is also grouped.
     */
    private void outgoingTimeDistributor(final CallListReportRequest request, final Long minDiff,
                                         final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441L)) {
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingSelectHour)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy)
                    .append(outgoingHourGroupBy);
        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 44641L && minDiff <= 527041L)) {
            // Monthly rows group by year and month only, so all days of a month roll up into one
            // row.
            query.append(outgoingSelectMonth)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            // Weekday rows group by month, day and weekday. The outer window then sums them per
            // weekday.
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingSelectDayOfWeek)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy)
                    .append(outgoingDayOfWeekGroupBy);
        } else if (request.getDateType() != 8 && (!isRelativeType || minDiff < 525600L)) {
            // Daily rows group by year, month and day.
            query.append(outgoingSelectMonth)
                    .append(outgoingSelectDay)
                    .append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy)
                    .append(outgoingMonthGroupBy)
                    .append(outgoingDayGroupBy);
        } else {
            // Year-only rows use just the YEAR column already in outgoingSelect and the base GROUP
            // BY.
            query.append(outgoingFrom)
                    .append(clauses.getOutgoing())
                    .append(outgoingGroupBy);

        }
    }

    /**
     * Same branches as outgoingTimeDistributor for the incoming alias ic. The conditions in all
     * four distributors must stay identical, or the unioned selects in d would have different
     * column counts.
     */
    private void incomingTimeDistributor(final CallListReportRequest request, final Long minDiff,
                                            final boolean isRelativeType,final CallReportWhereClauses clauses, final StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441L)) {
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingSelectHour)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy)
                    .append(incomingHourGroupBy);
        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 44641L && minDiff <= 527041L)) {
            query.append(incomingSelectMonth)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingSelectDayOfWeek)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy)
                    .append(incomingDayOfWeekGroupBy);
        } else if (request.getDateType() != 8 && (!isRelativeType || minDiff < 525600L)) {
            query.append(incomingSelectMonth)
                    .append(incomingSelectDay)
                    .append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy)
                    .append(incomingMonthGroupBy)
                    .append(incomingDayGroupBy);
        } else {
            query.append(incomingFrom)
                    .append(clauses.getIncoming())
                    .append(incomingGroupBy);
        }
    }

    /**
     * Same branches for the starter-side internal alias ints, joined on STARTERDEPTID.
     */
    private void internalStarterTimeDistributor(final CallListReportRequest request, final Long minDiff,
                                         final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441L)) {
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterSelectHour)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy)
                    .append(internalStarterHourGroupBy);
        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 44641L && minDiff <= 527041L)) {
            query.append(internalStarterSelectMonth)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterSelectDayOfWeek)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy)
                    .append(internalStarterDayOfWeekGroupBy);
        } else if (request.getDateType() != 8 && (!isRelativeType || minDiff < 525600L)) {
            query.append(internalStarterSelectMonth)
                    .append(internalStarterSelectDay)
                    .append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy)
                    .append(internalStarterMonthGroupBy)
                    .append(internalStarterDayGroupBy);
        } else {
            query.append(internalStarterFrom)
                    .append(clauses.getInternalStarter())
                    .append(internalStarterGroupBy);
        }
    }

    /**
     * Same branches for the end-side internal alias inte, joined on ENDDEPTID.
     */
    private void internalEndTimeDistributor(final CallListReportRequest request, final Long minDiff,
                                         final boolean isRelativeType, final CallReportWhereClauses clauses, final StringBuilder query) {
        if (request.getDateType() == 1 || request.getDateType() == 2
                || (isRelativeType && minDiff <= 1441L)) {
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndSelectHour)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy)
                    .append(internalEndHourGroupBy);
        } else if (request.getDateType() == 7
                || (isRelativeType && minDiff > 44641L && minDiff <= 527041L)) {
            query.append(internalEndSelectMonth)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy);
        } else if (request.getDateType() == 3 || request.getDateType() == 4) {
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndSelectDayOfWeek)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy)
                    .append(internalEndDayOfWeekGroupBy);
        } else if (request.getDateType() != 8 && (!isRelativeType || minDiff < 525600L)) {
            query.append(internalEndSelectMonth)
                    .append(internalEndSelectDay)
                    .append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy)
                    .append(internalEndMonthGroupBy)
                    .append(internalEndDayGroupBy);
        } else {
            query.append(internalEndFrom)
                    .append(clauses.getInternalEnd())
                    .append(internalEndGroupBy);
        }
    }


    /**
     * Turns the request's value filters into a WHERE over the per-department totals computed in x
     * and in combineSelectValueFilter. It returns an empty builder when the list is null or empty.
     * Each known id produces one parenthesised condition, in list order, joined by AND. Callers in
     * the value-filter path append its result twice: once inside x before TOP 5, and once on
     * SELECT * FROM addvaluefilter.
     */
    private StringBuilder addFilterValuesToQuery(final CallListReportRequest request) {
        final StringBuilder result = new StringBuilder();
        if( request.getValueFilters() != null && request.getValueFilters().size() != 0 ) {
            result.append(" WHERE ");
            // Handles ids 1 to 20. An id outside that range appends neither a condition nor a
            // separator.
            for(int i = 0 ; i < request.getValueFilters().size() ; i++) {
                if(request.getValueFilters().get(i).getId() == 1 ) {
                    // If max is blank (null, empty or whitespace, per StringUtils.isBlank), the
                    // condition becomes "not equal to min". Otherwise it is an inclusive BETWEEN
                    // min AND max. Both bounds pass through ReportUtility.setValueFilters with the
                    // fixed path argument and true before they are inserted.
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (countsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        // With a blank max, the condition keeps departments whose count total
                        // differs from the rendered min.
                        result.append(" (countsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    // The separator is added only when i is not the last index. Filters with ids
                    // 1, 3 and 19 give "(countsum …) AND (answeredsum …) AND (costsum …)".
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 2 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 2 filters the summed callCount. Internal rows add zero to that sum.
                        result.append(" (callcountsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (callcountsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 3 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 3 filters the total of answered rows, those with ANSWERCODE = 10.
                        result.append(" (answeredsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (answeredsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 4 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 4 filters the answered percentage. CAST to float avoids integer
                        // division, where 30/40 would give 0. NULLIF turns a zero countsum into
                        // NULL, so the division gives NULL instead of an error. The leading
                        // "countsum = 0 OR" keeps zero-call departments in the BETWEEN form.
                        // Tracing 30 answered of 40: the value is 75.0, which passes bounds of 50
                        // and 80.
                        result.append(" (countsum = 0 OR  (CAST(answeredsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        // The not-equal form has no countsum = 0 escape. NULL != value is unknown,
                        // so departments with a zero countsum are dropped.
                        result.append(" ((CAST(answeredsum AS float)/NULLIF(countsum,0) * 100)  != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 5 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 5 filters the average answered in-duration per answered call. Tracing
                        // 600 seconds over 20 answered calls gives 30.0. NULLIF makes the ratio
                        // NULL when no call was answered.
                        result.append(" (CAST(answeredindurationsum AS float)/NULLIF(answeredsum,0) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (CAST(answeredindurationsum AS float)/NULLIF(answeredsum,0) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 6 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 6 filters the total of rows whose ANSWERCODE is not 10.
                        result.append(" (unansweredcountsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (unansweredcountsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 7 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 7 filters the unanswered percentage of all calls. Tracing 10
                        // unanswered of 40 gives 25.0.
                        result.append(" (countsum = 0 OR  (CAST(unansweredcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" ((CAST(unansweredcountsum AS float)/NULLIF(countsum,0) * 100)  != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 8 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 8 filters the missed total defined in the Start fragments.
                        result.append(" (missedcountsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (missedcountsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 9 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 9 filters the missed percentage. Tracing 4 missed of 40 gives 10.0.
                        result.append(" (countsum = 0 OR  (CAST(missedcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" ((CAST(missedcountsum AS float)/NULLIF(countsum,0) * 100)  != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 10 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 10 divides unanswered in-duration by notansweredcountsum, the
                        // non-answered calls whose start and end differ. Tracing 90 seconds over 3
                        // such calls gives 30.0.
                        result.append(" (notansweredcountsum = 0 OR (CAST(unansweredindurationsum AS float) / NULLIF(notansweredcountsum, 0)) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (CAST(unansweredindurationsum AS float) / NULLIF(notansweredcountsum, 0) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 11 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 11 filters the total of rows with ANSWERCODE of 30 or more.
                        result.append(" (shortansweredcountsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (shortansweredcountsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 12 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 12 filters that short-answered total as a percentage of countsum.
                        result.append(" (countsum = 0 OR  (CAST(shortansweredcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" ((CAST(shortansweredcountsum AS float)/NULLIF(countsum,0) * 100)  != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 13 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 13 filters the total of rows whose cause code is in the busy list.
                        result.append(" (bcountsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (bcountsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 14 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 14 filters the busy total as a percentage of countsum.
                        result.append(" (countsum = 0 OR  (CAST(bcountsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" ((CAST(bcountsum AS float)/NULLIF(countsum,0) * 100)  != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 15 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 15 filters the total of rows with ISFAULT = 1.
                        result.append(" (isfaultsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (isfaultsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 16 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 16 filters the fault total as a percentage of countsum.
                        result.append(" (countsum = 0 OR  (CAST(isfaultsum AS float)/NULLIF(countsum,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" ((CAST(isfaultsum AS float)/NULLIF(countsum,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 17 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 17 filters the summed DURATION.
                        result.append(" (durationsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (durationsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 18 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 18 filters the duration per non-missed call. Tracing durationsum 900,
                        // countsum 40 and missedcountsum 10 gives 900 / 30 = 30.0. NULLIF yields
                        // NULL when every call was missed.
                        result.append(" (CAST(durationsum AS float)/NULLIF(countsum-missedcountsum,0) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (CAST(durationsum AS float)/NULLIF(countsum-missedcountsum,0) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 19 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 19 filters the summed COST.
                        result.append(" (costsum BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (costsum != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
                else if(request.getValueFilters().get(i).getId() == 20 ) {
                    if(!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Id 20 filters the average cost per call. Tracing costsum 120 over
                        // countsum 40 gives 3.0.
                        result.append(" (CAST(costsum AS float)/NULLIF(countsum,0) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/xxx/xxx", true)).append(") ");
                    }
                    else {
                        result.append(" (CAST(costsum AS float)/NULLIF(countsum,0) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/xxx/xxx", true))
                                .append(") ");
                    }
                    if(request.getValueFilters().size()-1 > i )
                        result.append(" AND ");
                }
            }
        }
        // The empty builder returned for a null or empty list appends nothing, so the SQL is the
        // same as having no filter WHERE.
        return result;
    }

    /**
     * The only constructor, so Spring supplies all four collaborators through it, and each is
     * stored unchanged in its field.
     */
    public DepartmentBarReportRepository(final DateTimeUtility dateTimeUtility,
                                              final IPropertiesRepository propertiesRepository,
                                              final ReportUtility utility,
                                            final JdbcTemplate jdbcTemplate) {
        this.dateTimeUtility = dateTimeUtility;
        this.propertiesRepository = propertiesRepository;
        this.utility = utility;
        this.jdbcTemplate = jdbcTemplate;
    }
}
