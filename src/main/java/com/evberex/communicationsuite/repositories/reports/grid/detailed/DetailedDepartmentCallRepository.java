/*
 * Builds and runs SQL reports that total call legs per department from the outgoing, incoming and
 * internal call tables, returning a paged grid, one totals row and per-department unique-personnel
 * counts for a pie chart. Each public method picks a builder. The plain builders group every table
 * by department inside its branch and regroup the union, while the unique-personnel builders keep
 * one row per leg so COUNT(DISTINCT USERID) can run per department. Every builder joins the
 * read-only fragment fields, swaps the :hidecallcount and :busyCode markers for literals, and
 * passes the text through utility.turnQueryIntoArchive before JdbcTemplate runs it.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok's all-args constructor skips the initialized final fragment fields, so its parameters are
 * only jdbcTemplate and utility, the two values Spring supplies. The fragment fields are only ever
 * appended into new builders and never modified, so every call and every thread reads the same
 * unchanged text.
 */
@Repository
@AllArgsConstructor
public class DetailedDepartmentCallRepository implements IDetailedDepartmentCallRepository, LoggerSupport {

    // Call direction values of the request
    private static final int ALL = 0;
    /**
     * These values are matched by every switch on request.getDirection(). Any other number falls
     * to the default branch, which discards what the builder had collected.
     */
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * The finished SQL is passed as plain text with no bind parameters. That is why each builder
     * replaces the :hidecallcount and :busyCode markers with literal values itself before the
     * query is run.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Every list and total query is handed to utility.turnQueryIntoArchive as the last build step.
     * The builder it returns is the one that is logged and executed.
     */
    private ReportUtility utility;

    /**
     * This fragment and the three below keep spaces at both ends, so they can be appended between
     * other fragments without extra padding. Appending a StringBuilder copies its characters and
     * leaves the field unchanged.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");

    /**
     * This fragment joins branch SELECTs. Because it is UNION ALL, duplicate rows from different
     * branches are kept, so a leg found in two branches is counted in both, as the later sums
     * need.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * The builders add the grouping columns after this fragment themselves: raw department ids for
     * the plain count branches, and the three department aliases for the unique-personnel count.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Opening of the plain totals query. Branch rows are regrouped by deptid into tmp2, giving one
     * row per department (tmp), and the outer level folds all departments into one row. Every
     * ratio has a CASE that returns 0 when its denominator is 0. ANSWER10CALLSUM is averaged in
     * two stages. If department A has 4 answered legs averaging 5 s and B has 1 averaging 10 s,
     * the outer level computes (5·4 + 10·1) / 5 = 6. Multiplying by answeredcount turns each
     * department average back into its sum, so busy departments weigh more.
     */
    private final StringBuilder countStart = new StringBuilder(
            "SELECT COUNT(*) AS rcount, SUM(tmp.count) AS LEGCOUNT, SUM(tmp.duration) AS duration, SUM(tmp.cost) AS cost, "
                    + "SUM(tmp.missedcount) AS missedcount, " + "CASE WHEN CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) = 0 THEN 0 ELSE SUM(tmp.duration) / CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) END  AS avgduration,"
                    + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(COUNT) AS DECIMAL(19, 4)) END AS avgcost,"
                    + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.missedcount) / CAST(SUM(COUNT) AS float) END AS missedcallratio,"
                    + "SUM(tmp.answeredcount) AS answeredcount, " + "SUM(tmp.faultcount) AS faultcount, "
                    + "SUM(tmp.busycount) AS busycount, " + "SUM(tmp.shortdurationcount) AS shortdurationcount, "
                    + "SUM(tmp.usermissedcount) AS usermissedcount, "
                    + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.answeredcount) / CAST(SUM(COUNT) AS float) END     AS answeredcallratio, "
                    + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.faultcount) / CAST(SUM(COUNT) AS float) END     AS faultratio, "
                    + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.busycount) / CAST(SUM(COUNT) AS float) END     AS busyratio, "
                    + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.shortdurationcount) / CAST(SUM(COUNT) AS float) END     AS shortdurationratio, "
                    + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.usermissedcount) / CAST(SUM(COUNT) AS float) END     AS usermissedcallratio,"
                    + "SUM(tmp.CALLCOUNT) AS CALLCOUNT, "
                    + "CASE WHEN SUM(tmp.answeredcount) = 0 THEN 0 ELSE SUM(tmp.ANSWER10CALLSUM * tmp.answeredcount) / CAST(SUM(tmp.answeredcount) AS float) END AS ANSWER10CALLSUM, "
                    + "CASE WHEN SUM(tmp.notansweredcount) = 0 THEN 0 ELSE SUM(tmp.NOTANSWER10CALLSUM * tmp.notansweredcount) / CAST(SUM(tmp.notansweredcount) AS float) END AS NOTANSWER10CALLSUM FROM (" + "SELECT tmp2.deptid, "
                    + "SUM(tmp2.count) AS COUNT, " + "SUM(tmp2.notansweredcount) AS notansweredcount, " + "SUM(tmp2.duration) AS duration, " + "SUM(tmp2.cost) AS cost, "
                    + "SUM(tmp2.missedcount) AS missedcount, " + "SUM(tmp2.answeredcount) AS answeredcount, "
                    + "SUM(tmp2.isfault) AS faultcount, " + "SUM(tmp2.bcount) AS busycount, "
                    + "SUM(tmp2.scount) AS shortdurationcount, " + "SUM(tmp2.usermissedcount) AS usermissedcount, "
                    + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT, "
                    + "  CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM, "
                    + " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM FROM ( ");

    /**
     * Outgoing branch of the totals query, grouped by oc.DEPARTMENTID by the builder. Answer codes
     * are sorted this way: 10 counts as answered, 20 and above as missed, 30 and above as short
     * duration. Codes 20 to 29 count as usermissed unless the leg is a fault or its cause code is
     * in the busy list. A NULL cause code still counts, because NOT IN alone would be unknown.
     * ANSWER10CALLSUM adds the seconds between start and end not covered by DURATION: a 120 s span
     * with DURATION 100 adds 20.
     */
    private final StringBuilder countOutgoing = new StringBuilder(
            "SELECT oc.DEPARTMENTID AS deptid, COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "AVG(oc.COST) AS avgcost, SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
                    + " SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
                    + " SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
                    + " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault,"
                    + " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount,"
                    + " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + " AS usermissedcount, SUM(oc.COST) AS cost, " + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE "
                    + "SUM(CAST(oc.DEPARTMENT1ST AS int)) END" + " AS CALLCOUNT, "
                    + " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Outgoingcalls oc WITH (NOLOCK)");

    /**
     * Incoming counterpart of countOutgoing with the same answer-code rules. Each leg is credited
     * to ic.DEPARTMENTID, and CALLCOUNT sums the DEPARTMENT1ST flag cast to int, unless the hide
     * marker is 1.
     */
    private final StringBuilder countIncoming = new StringBuilder(
            "SELECT ic.DEPARTMENTID AS deptid, COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "AVG(ic.COST) AS avgcost, SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
                    + " SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
                    + " SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
                    + " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault,"
                    + " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount,"
                    + " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + " AS usermissedcount, SUM(ic.COST) AS cost, " + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE "
                    + "SUM(CAST(ic.DEPARTMENT1ST AS int)) END" + " AS CALLCOUNT, "
                    + " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Incomingcalls ic WITH (NOLOCK)");

    /**
     * Internal legs credited to the starting department (STARTERDEPTID). CALLCOUNT is a constant
     * zero, so internal legs never raise the call count in totals.
     */
    private final StringBuilder countInts = new StringBuilder(
            "SELECT ints.STARTERDEPTID AS deptid, COUNT(*) AS COUNT, SUM(ints.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "AVG(ints.COST) AS avgcost, SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
                    + " SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
                    + " SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
                    + " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault,"
                    + " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount,"
                    + " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + " AS usermissedcount, SUM(ints.COST) AS cost, " + "SUM(CAST( 0 AS int))" + " AS CALLCOUNT, "
                    + " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Internalcalls ints WITH (NOLOCK)");

    /**
     * The same Internalcalls rows again, this time credited to the ending department. When
     * direction is ALL and internal calls are included, both this branch and countInts are
     * unioned, so one internal call counts once for its starting department and once for its
     * ending one.
     */
    private final StringBuilder countInte = new StringBuilder(
            "SELECT inte.ENDDEPTID AS deptid, COUNT(*) AS COUNT, SUM(inte.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "AVG(inte.COST) AS avgcost, SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
                    + " SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
                    + " SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
                    + " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault,"
                    + " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount,"
                    + " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + " AS usermissedcount, SUM(inte.COST) AS cost, " + "SUM(CAST( 0 AS int))" + " AS CALLCOUNT, "
                    + " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Internalcalls inte WITH (NOLOCK)");

    /**
     * Closes the union of branch rows as tmp2. The plain count path follows it with countEnd2,
     * while the unique-personnel count path adds its own GROUP BY over the department aliases.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");

    /**
     * Groups tmp2 by deptid and closes the result as tmp. The value filters from
     * addFilterValuesToCount then refer to tmp columns, so they test per-department totals, not
     * single branches.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.deptid) tmp");

    /**
     * Outer SELECT list of the plain grid query. It recomputes every average and ratio from summed
     * counts instead of averaging branch values. Example: outgoing has 2 legs, 100 s, none missed;
     * incoming has 8 legs, 100 s, 3 missed. avgduration is then 200 / (10 − 3) ≈ 28.57, where
     * averaging the two branch averages would give a different figure. Ratios are cast to
     * DECIMAL(19, 4), so 1 of 3 becomes 0.3333.
     */
    private final StringBuilder queryStart = new StringBuilder(
            " dep.departmentname AS departmentname, SUM(dep.LEGCOUNT) AS LEGCOUNT, SUM(dep.duration) AS duration,"
                    + " CASE WHEN SUM(LEGCOUNT)-SUM(dep.missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT)-SUM(dep.missedcount) AS DECIMAL(19, 4)) END AS avgduration,"
                    + " SUM(dep.cost) AS cost,"
                    + " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS avgcost,"
                    + " dep.departmentid AS departmentid, SUM(dep.missedcount) AS missedcount,"
                    + " SUM(dep.answeredcount) AS answeredcount, SUM(dep.isfault) AS faultcount,"
                    + " SUM(dep.bcount) AS busycount, SUM(dep.scount) AS shortdurationcount,"
                    + " SUM(dep.usermissedcount) AS usermissedcount," + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
                    + "CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
                    + "END  AS answeredcallratio, "
                    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS faultratio, "
                    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(bcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS busyratio, "
                    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS shortdurationratio, "
                    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS usermissedcallratio, "
                    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS missedcallratio,"
                    + " dep.departmentcode AS departmentcode," + " CASE WHEN 1 = :hidecallcount THEN 0 ELSE "
                    + "SUM(dep.CALLCOUNT)" + " END AS CALLCOUNT, "
                    + " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE "
                    + "CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) "
                    + " end   as ANSWER10CALLSUM, "
                    + " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE "
                    + "CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) "
                    + "   end as NOTANSWER10CALLSUM "
                    + "FROM (");

    /**
     * Outgoing branch of the grid, grouped by innerGroupBy. The LEFT JOIN keeps legs whose
     * DEPARTMENTID has no department row; they are grouped under NULL name, id and code. The
     * branch's own avgduration, avgcost and missedcallratio are never read by queryStart, which
     * uses only the summed columns.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "SUM(oc.COST) AS cost, AVG(oc.COST) AS avgcost,"
                    + " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio,"
                    + "dp.DEPARTMENTID AS departmentid, SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, "
                    + "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
                    + "SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
                    + "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
                    + "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + "AS usermissedcount, dp.DEPARTMENTCODE AS departmentcode, " + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE "
                    + "SUM(CAST(oc.DEPARTMENT1ST AS int)) END AS CALLCOUNT, "
                    + "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID");

    /**
     * Incoming branch of the grid, with the same column list and answer-code rules as
     * outgoingQuery, credited to ic.DEPARTMENTID.
     */
    private final StringBuilder incomingQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "SUM(ic.COST) AS cost, AVG(ic.COST)AS avgcost,"
                    + " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio,"
                    + "dp.DEPARTMENTID AS departmentid, SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, "
                    + "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
                    + "SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
                    + "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
                    + "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + "AS usermissedcount, dp.DEPARTMENTCODE AS departmentcode,"  + " CASE WHEN 1 = :hidecallcount THEN 0 ELSE "
                    + "SUM(CAST(ic.DEPARTMENT1ST AS int)) END AS CALLCOUNT, "
                    + "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID");

    /**
     * Internal legs credited to STARTERDEPTID. CALLCOUNT is a constant 0, so the summed CALLCOUNT
     * of a department comes only from outgoing and incoming legs.
     */
    private final StringBuilder intsQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "SUM(ints.COST) AS cost, AVG(ints.COST) AS avgcost,"
                    + " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio,"
                    + "dp.DEPARTMENTID AS departmentid, SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, "
                    + "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
                    + "SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
                    + "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
                    + "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + "AS usermissedcount, dp.DEPARTMENTCODE AS departmentcode, " + "SUM(CAST( 0 AS int))" + " AS CALLCOUNT, "
                    + "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");

    /**
     * Internal legs credited to ENDDEPTID. Like intsQuery, it adds LEGCOUNT and durations but no
     * CALLCOUNT to its department.
     */
    private final StringBuilder inteQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS duration,"
                    + " CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
                    + "SUM(inte.COST) AS cost, AVG(inte.COST) AS avgcost,"
                    + " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio,"
                    + "dp.DEPARTMENTID AS departmentid, SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, "
                    + "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
                    + "SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
                    + "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
                    + "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
                    + "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
                    + "AS usermissedcount, dp.DEPARTMENTCODE AS departmentcode, " + "SUM(CAST( 0 AS int))" + " AS CALLCOUNT, "
                    + "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
                    + "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
                    + "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");

    /**
     * Closes the branch union as dep and merges branch rows that belong to the same department.
     * Both list builders share it, because queryStart and uniquePersonnelQueryStart both expose
     * departmentname, departmentid and departmentcode under these names.
     */
    private final StringBuilder queryEnd = new StringBuilder(
            ") dep GROUP BY dep.departmentname, dep.departmentid, dep.departmentcode ");

    /**
     * Wraps the grouped result as deps so the value filters and ORDER BY can use the computed
     * aliases. A WHERE clause cannot refer to SELECT aliases defined at its own level.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" )deps ");

    /**
     * SQL Server requires ORDER BY before OFFSET … FETCH, so every grid branch appends this and a
     * column from setOrderAndSort before its paging clause.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY deps. ");

    /**
     * Every column a plain branch selects without aggregation must appear here. Adding a
     * non-aggregated column to a branch therefore means adding it to this list.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(
            "GROUP BY dp.DEPARTMENTNAME, dp.DEPARTMENTID, dp.DEPARTMENTCODE ");

    /**
     * Outer level of the unique-personnel totals. rcount counts the department rows that pass the
     * value filters. uniquePersonnelCount is summed over departments, so a user who answered in
     * two departments counts once in each. avgDurationPersonnel divides total duration by that
     * sum. ANSWER10CALLSUM and NOTANSWER10CALLSUM are re-weighted by their counts, as in
     * countStart. The trailing "FROM (SELECT " is completed by uniquePersonnelQueryStart.
     */
    private final StringBuilder uniquePersonnelCountQuery = new StringBuilder(
            "SELECT COUNT(*) AS rcount,"
            + "SUM(uniquePersonnelCount) AS uniquePersonnelCount,"
            + "SUM(LEGCOUNT) AS LEGCOUNT,"
            + "SUM(CALLCOUNT) AS CALLCOUNT,"
            + "SUM(duration) AS duration,"
            + "SUM(cost) AS cost,"
            + "SUM(shortdurationcount) AS shortdurationcount,"
            + "SUM(missedcount) AS missedcount,"
            + "SUM(answeredcount) AS answeredcount,"
            + "SUM(notansweredcount) AS notansweredcount,"
            + "SUM(faultcount) AS faultcount,"
            + "SUM(busycount) AS busycount,"
            + "SUM(usermissedcount) AS usermissedcount,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortdurationcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END                                AS shortdurationratio,"
            + "CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) END                               AS avgDurationPersonnel,"
            + "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END                              AS avgduration,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END         AS faultratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END          AS busyratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                          AS avgcost,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END     AS missedcallratio,"
            + "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM * answeredcount) AS float) / CAST(SUM(answeredcount) AS float) end                                                 AS ANSWER10CALLSUM,"
            + "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM * notansweredcount) AS float) / CAST(SUM(notansweredcount) AS float) end AS NOTANSWER10CALLSUM "
            + "FROM (SELECT ");

    /**
     * Per-department level over one row per leg. COUNT(DISTINCT USERID) ignores NULLs, and the
     * branches set USERID only for legs with answer code 10, so only answering users count.
     * Example: 900 s over legs answered by 3 distinct users gives avgDurationPersonnel 300.
     * ANSWER10CALLSUM here is total seconds divided by answered legs.
     */
    private final StringBuilder uniquePersonnelQueryStart = new StringBuilder(
            " departmentname, departmentid, departmentcode,"
            + "COUNT(DISTINCT USERID) AS uniquePersonnelCount,"
            + "SUM(LEGCOUNT) AS LEGCOUNT,"
            + "SUM(CALLCOUNT) AS CALLCOUNT,"
            + "SUM(duration) AS duration,"
            + "SUM(cost) AS cost,"
            + "SUM(shortAnsweredCount) AS shortdurationcount,"
            + "SUM(missedcount) AS missedcount,"
            + "SUM(answeredcount) AS answeredcount,"
            + "SUM(notansweredcount) AS notansweredcount,"
            + "SUM(isfault) AS faultcount,"
            + "SUM(bcount) AS busycount,"
            + "SUM(usermissedcount) AS usermissedcount,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END                                AS shortdurationratio,"
            + "CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END                               AS avgDurationPersonnel,"
            + "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END                              AS avgduration,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END         AS faultratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(bcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END          AS busyratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                          AS avgcost,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END     AS missedcallratio,"
            + "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end                                                 AS ANSWER10CALLSUM,"
            + "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end                                           AS NOTANSWER10CALLSUM "
            + "FROM( ");

    /**
     * One row per outgoing leg, with no GROUP BY, so that USERID survives for the distinct count.
     * LEGCOUNT is the literal 1, so summing it counts legs. missedcount here counts every code
     * other than 10, while the plain branches count codes of 20 and above.
     */
    private final StringBuilder uniquePersonnelOutgoingQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, "
            + "CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID,"
            + "1                                                                AS LEGCOUNT,"
            + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(oc.DEPARTMENT1ST AS int) END AS CALLCOUNT, "
            + "oc.DURATION                                                      AS duration,"
            + "oc.COST                                                          AS cost,"
            + "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,"
            + "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,"
            + "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,"
            + "CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,"
            + "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
            + "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS bcount,"
            + "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,"
            + "CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,"
            + "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM "
            + "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID");

    /**
     * Incoming per-leg rows, shaped column for column like uniquePersonnelOutgoingQuery. UNION ALL
     * needs the same number and order of columns in every branch.
     */
    private final StringBuilder uniquePersonnelIncomingQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, "
            + "CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID,"
            + "1                                                                AS LEGCOUNT,"
            + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(ic.DEPARTMENT1ST AS int) END AS CALLCOUNT, "
            + "ic.DURATION                                                      AS duration,"
            + "ic.COST                                                          AS cost,"
            + "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,"
            + "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,"
            + "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,"
            + "CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,"
            + "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
            + "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS bcount,"
            + "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,"
            + "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,"
            + "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM "
            + "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID");

    /**
     * Internal per-leg rows for the starting side. USERID comes from STARTERUSERID and CALLCOUNT
     * is a constant 0, so this side never adds to the call count.
     */
    private final StringBuilder uniquePersonnelInternalStarterQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, "
            + "CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END         AS USERID,"
            + "1                                                                AS LEGCOUNT,"
            + "0                                                                AS CALLCOUNT, "
            + "ints.DURATION                                                      AS duration,"
            + "ints.COST                                                          AS cost,"
            + "CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,"
            + "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,"
            + "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,"
            + "CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,"
            + "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
            + "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS bcount,"
            + "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,"
            + "CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,"
            + "CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM "
            + "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");

    /**
     * Internal per-leg rows for the ending side, taking USERID from ENDUSERID and crediting
     * ENDDEPTID. In ALL it is unioned with the starter branch, so both users of an answered
     * internal call can be counted.
     */
    private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder(
            " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, "
            + "CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID,"
            + "1                                                                AS LEGCOUNT,"
            + "0                                                                AS CALLCOUNT,"
            + "inte.DURATION                                                      AS duration,"
            + "inte.COST                                                          AS cost,"
            + "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,"
            + "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,"
            + "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,"
            + "CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,"
            + "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
            + "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS bcount,"
            + "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,"
            + "CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,"
            + "CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM "
            + "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");

    /**
     * Outer pie query: counts distinct answering users in B per department. COUNT(DISTINCT) skips
     * the NULL USERID that unanswered legs produce.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.DEPARTMENTID, D.DEPARTMENTNAME AS DEPARTMENTNAMES FROM ( SELECT ");

    /**
     * Grouping each incoming or outgoing branch by department, answer code and user collapses
     * repeated legs before the union. The distinct count that follows gives the same result with
     * or without it.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY DEPARTMENTID, ANSWERCODE, USERID ");

    /**
     * Names the union B and joins department names to it. B's column names come from the first
     * SELECT of the union, so the internal branches' STARTERDEPTID and ENDDEPTID values appear as
     * B.DEPARTMENTID.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Department AS D ON B.DEPARTMENTID = D.DEPARTMENTID GROUP BY B.DEPARTMENTID, D.DEPARTMENTNAME ");

    /**
     * Returns one grid page of department rows. The boolean decides whether the unique-personnel
     * columns are queried.
     */
    @Override
    public List<DetailedDepartmentCallEntity> getCallList(CallListReportRequest reportInput,
            boolean isUniquePersonnelHidden) {
        // The plain builder groups inside each branch. The unique-personnel builder keeps per-leg
        // rows so distinct users can be counted.
        StringBuilder query = isUniquePersonnelHidden
            ? reportDirectionQueryDelegator(reportInput)
            : uniquePersonnelQueryBuilder(reportInput);
        // Maps each row. With company-name trimming on, the name keeps only the text after the
        // first comma, trimmed: "HQ, Sales" becomes "Sales". A name with no comma gives indexOf
        // −1, so the whole name is kept, only trimmed, and a NULL name skips trimming. callCount
        // is 0 whenever internal calls are shown. The unique-personnel fields are not read when
        // hidden, because the plain query does not select them.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                DetailedDepartmentCallEntity.builder()
                        .name(reportInput.getCompanyNameTrim() && resultSet.getString("departmentname") != null
                                    ? resultSet.getString("departmentname").substring(resultSet.getString("departmentname").indexOf(",") + 1).trim()
                                    : resultSet.getString("departmentname"))
                        .legCount(resultSet.getLong("LEGCOUNT"))
                        .callCount(reportInput.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                        .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : resultSet.getInt("uniquePersonnelCount"))
                        .avgDurationPersonnel(isUniquePersonnelHidden ? 0 : resultSet.getFloat("avgDurationPersonnel"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getString("cost"))
                        .departmentId(resultSet.getInt("departmentid"))
                        .avgCost(resultSet.getFloat("avgcost"))
                        .avgDuration(resultSet.getFloat("avgduration"))
                        .missedCallRatio(resultSet.getFloat("missedcallratio"))
                        .missedCount(resultSet.getInt("missedcount"))
                        .answeredCallCount(resultSet.getInt("answeredcount"))
                        .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                        .unansweredCallCount(resultSet.getInt("usermissedcount"))
                        .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                        .shortDurationCount(resultSet.getLong("shortdurationcount"))
                        .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
                        .faultCount(resultSet.getInt("faultcount"))
                        .faultRatio(resultSet.getFloat("faultratio"))
                        .busyCount(resultSet.getInt("busycount"))
                        .busyRatio(resultSet.getFloat("busyratio"))
                        .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                        .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                        .build());
    }

    /**
     * Returns the single totals row for the same request that getCallList pages through. rcount
     * gives the number of department rows that pass the filters.
     */
    @Override
    public CountsOfReports getTotal(CallListReportRequest reportInput, boolean isUniquePersonnelHidden) {
        StringBuilder query = isUniquePersonnelHidden
            ? reportCountDirectionQueryDelegator(reportInput)
            : uniquePersonnelCountQueryBuilder(reportInput);
        // Both count builders end in an outer SELECT of aggregates without GROUP BY, so exactly
        // one row comes back even when no department passes. In that case the SUMs are SQL NULL.
        // JDBC then returns 0 from getLong, getInt and getFloat, but null from getString, which is
        // used for faultcount and busycount.
        return jdbcTemplate.queryForObject(query.toString(),
                (resultSet, rowNum) -> CountsOfReports.builder()
                        .callCount(reportInput.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .rCount(resultSet.getLong("rcount"))
                        .missedCallRatio(resultSet.getFloat("missedcallratio"))
                        .avgCost(resultSet.getDouble("avgcost"))
                        .avgDuration(resultSet.getFloat("avgduration"))
                        .missedCount(resultSet.getInt("missedcount"))
                        .legCount(resultSet.getLong("LEGCOUNT"))
                        .answeredCallCount(resultSet.getInt("answeredcount"))
                        .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                        .unansweredCallCount(resultSet.getLong("usermissedcount"))
                        .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                        .shortDurationCount(resultSet.getLong("shortdurationcount"))
                        .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
                        .faultCounts(resultSet.getString("faultcount"))
                        .faultRatio(resultSet.getFloat("faultratio"))
                        .busyCount(resultSet.getString("busycount"))
                        .busyRatio(resultSet.getFloat("busyratio"))
                        .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                        .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                        .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : resultSet.getInt("uniquePersonnelCount"))
                        .avgDurationPersonnel(isUniquePersonnelHidden ? 0 : resultSet.getFloat("avgDurationPersonnel"))
                        .build());
    }

    /**
     * Returns distinct answering users per department, largest first, for the pie chart. It fills
     * only name, departmentId and uniquePersonnelCount.
     */
    @Override
    public List<DetailedDepartmentCallEntity> getPersonnelPieChart(CallListReportRequest request) {
        StringBuilder query = personnelPieChart(request);
        // The name column is DEPARTMENTNAMES, the alias from piePersonnelChart. Its comma trimming
        // works as in getCallList.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                DetailedDepartmentCallEntity.builder()
                        .name(request.getCompanyNameTrim() && resultSet.getString("DEPARTMENTNAMES") != null
                            ? resultSet.getString("DEPARTMENTNAMES").substring(resultSet.getString("DEPARTMENTNAMES").indexOf(",") + 1).trim()
                            : resultSet.getString("DEPARTMENTNAMES"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .uniquePersonnelCount(resultSet.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * Builds the totals query for unique-personnel mode. The order is: prefix text, outer totals,
     * per-department level, per-leg branches chosen by direction, close as tmp2, group by
     * department, value filters, marker replacement, archive conversion.
     */
    private StringBuilder uniquePersonnelCountQueryBuilder(final CallListReportRequest request) {
        // Internal legs need both the request flag and ReportHelper.includeInternalForEntry; if
        // either is false, only outgoing and incoming branches are built.
        boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        // This flag only decides whether 0 or 1 replaces :hidecallcount. With 1, every "CASE WHEN
        // 1 = :hidecallcount" turns into "1 = 1" and yields 0.
        int isHide = 0;

        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // The clauses text goes first, ahead of the outer SELECT, and the two opening fragments
        // close with "FROM (SELECT" and "FROM(", which the branch SELECTs complete.
        countQuery.append(clauses.getWithData())
                .append(uniquePersonnelCountQuery)
                .append(uniquePersonnelQueryStart);

        switch (request.getDirection()) {
            // ALL unions outgoing and incoming legs. Each branch is followed directly by its own
            // clause text from FilterSelector, so the clauses apply per table before any grouping.
            case ALL:
                countQuery.append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());

                // Both internal sides are added, so an internal leg is counted once for the
                // starting department and once for the ending one.
                if (includeInternal) {
                    countQuery.append(union)
                        .append(select)
                        .append(uniquePersonnelInternalStarterQuery)
                        .append(clauses.getInternalStarter())
                        .append(union)
                        .append(select)
                        .append(uniquePersonnelInternalEndQuery)
                        .append(clauses.getInternalEnd());
                }
                break;
            case OUTGOING:
                countQuery.append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing());
                // Outgoing reports add only the starting side of internal calls.
                if (includeInternal) {
                    countQuery.append(union)
                        .append(select)
                        .append(uniquePersonnelInternalStarterQuery)
                        .append(clauses.getInternalStarter());
                }
                break;
            case INCOMING:
                countQuery.append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());
                // Incoming reports add only the ending side of internal calls.
                if (includeInternal) {
                    countQuery.append(union)
                        .append(select)
                        .append(uniquePersonnelInternalEndQuery)
                        .append(clauses.getInternalEnd());
                }
                break;
            default:
                // An unknown direction discards everything appended so far, including the prefix
                // and the opening fragments.
                countQuery = new StringBuilder();
                break;
        }

        // The per-leg union is closed as tmp2 and grouped by the department aliases into tmp. The
        // filter text names tmp.COUNT, but this tmp exposes LEGCOUNT, so the text is rewritten:
        // "(tmp.COUNT BETWEEN 1 AND 5)" becomes "(tmp.LEGCOUNT BETWEEN 1 AND 5)", and
        // "NULLIF(tmp.COUNT,0)" is rewritten the same way.
        countQuery
                .append(countEnd)
                .append(groupBy)
                .append(" departmentname, departmentid, departmentcode) tmp ")
                .append(addFilterValuesToCount(request).toString().replace("tmp.COUNT", "tmp.LEGCOUNT"));

        // Markers are replaced after the whole text is assembled, so those in fragments and in
        // filter text are all covered. busyCodeList supplies digits and commas only, or its
        // fallback when the list is empty.
        countQuery = new StringBuilder(countQuery.toString()
                .replace(":hidecallcount", "" + isHide).replace(":busyCode", busyCodeList(request.getBusyArrayStr())));

        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        // The logged text is the final statement, after marker replacement and archive conversion.
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds one grid page in unique-personnel mode. The shape is an outer SELECT * over deps,
     * then the per-department level, then per-leg branches, then filters, ORDER BY and
     * OFFSET/FETCH paging.
     */
    private StringBuilder uniquePersonnelQueryBuilder(final CallListReportRequest request) {
        // Uses the same internal-call gate as the count builder, so the grid page and its totals
        // cover the same branches.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = 0;

        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // "SELECT * FROM (" opens the wrapper that queryEnd2 closes as deps, and the second select
        // starts the per-department level.
        query.append(clauses.getWithData())
                .append(select)
                .append("* FROM (")
                .append(select)
                .append(uniquePersonnelQueryStart);

        switch (request.getDirection()) {
            case ALL:
                query.append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());

                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd());
                }

                // Closes the union as dep grouped per department, wraps it as deps, filters and
                // sorts it, then pages. Example: start 20 and length 10 append "OFFSET 20 ROWS
                // FETCH NEXT 10 ROWS ONLY", which returns rows 21 to 30 of the sorted result.
                query.append(queryEnd)
                        .append(queryEnd2)
                        .append(addFilterValuesToQuery(request))
                        .append(queryEnd3)
                        .append(setOrderAndSort(
                                        request.getOrderColumnIndex(),
                                        request.getOrderSortKeyword()
                                )
                        )
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;
            case OUTGOING:
                query.append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing());
                // With direction OUTGOING only the starter side of internal calls joins the union,
                // as in the count builder, so totals and rows agree.
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter());
                }

                query.append(queryEnd)
                        .append(queryEnd2)
                        .append(addFilterValuesToQuery(request))
                        .append(queryEnd3)
                        .append(setOrderAndSort(
                                        request.getOrderColumnIndex(),
                                        request.getOrderSortKeyword()
                        ))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;
            case INCOMING:
                query.append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());
                // With direction INCOMING only the ending side is unioned, matching
                // uniquePersonnelCountQueryBuilder.
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd());
                }

                query.append(queryEnd)
                        .append(queryEnd2)
                        .append(addFilterValuesToQuery(request))
                        .append(queryEnd3)
                        .append(setOrderAndSort(
                                        request.getOrderColumnIndex(),
                                        request.getOrderSortKeyword()
                        ))
                        .append(" OFFSET ")
                        .append(request.getStart())
                        .append(" ROWS FETCH NEXT ")
                        .append(request.getLength())
                        .append(" ROWS ONLY");
                break;
            default:
                // An unknown direction leaves an empty builder, so the marker replacement below
                // has nothing to change.
                query = new StringBuilder();
                break;
        }

        // Replacement runs on the finished string, so markers inside branch fragments and in
        // queryStart-style fragments are all substituted in one pass.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide)
                .replace(":busyCode", busyCodeList(request.getBusyArrayStr())));

        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the plain totals query. Each branch is grouped by its raw department id inside the
     * union, regrouped by deptid as tmp, filtered per department, and then folded into one row by
     * countStart.
     */
    private StringBuilder reportCountDirectionQueryDelegator(final CallListReportRequest request) {
        boolean includeInternal = request.isShowInternalCalls()
                && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        int isHide = 0;

        // A true hide flag from the clauses makes every CALLCOUNT expression collapse to 0 once
        // the marker is replaced.
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        switch (request.getDirection()) {
            case ALL:
                // Each branch gets its own GROUP BY on the raw id column (oc.DEPARTMENTID,
                // ic.DEPARTMENTID and so on) because the branch selects that column without
                // aggregation. All four resolve to the alias deptid, which tmp2 groups on.
                countQuery.append(clauses.getWithData())
                        .append(countStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.DEPARTMENTID")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.DEPARTMENTID");

                // Adds internal legs for both the starting and the ending department, each grouped
                // on its own id column.
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERDEPTID")
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDDEPTID");
                }

                // countEnd and countEnd2 close tmp2 and tmp. The filters must come after countEnd2
                // so they test per-department sums, before countStart's outer aggregates fold
                // them.
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(addFilterValuesToCount(request));
                break;
            case OUTGOING:
                countQuery.append(clauses.getWithData())
                        .append(countStart)
                        .append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.DEPARTMENTID");
                // For outgoing totals only internal legs grouped by the starter department are
                // added.
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERDEPTID");
                }

                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(addFilterValuesToCount(request));
                break;
            case INCOMING:
                countQuery.append(clauses.getWithData())
                        .append(countStart)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.DEPARTMENTID");
                // For incoming totals only internal legs grouped by the ending department are
                // added.
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDDEPTID");
                }

                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(addFilterValuesToCount(request));
                break;
            default:
                // Unknown direction: the builder is emptied and the steps below work on an empty
                // string.
                countQuery = new StringBuilder();
                break;
        }

        // The count query has no ORDER BY or paging, since it always returns a single aggregate
        // row.
        countQuery = new StringBuilder(countQuery.toString()
                .replace(":hidecallcount", "" + isHide).replace(":busyCode", busyCodeList(request.getBusyArrayStr())));

        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds one page of the plain grid: SELECT * over deps, queryStart's recomputed ratios over
     * dep, and branch SELECTs each grouped by innerGroupBy.
     */
    private StringBuilder reportDirectionQueryDelegator(final CallListReportRequest request) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = 0;

        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        // The second select starts the dep level whose column list is queryStart. queryStart ends
        // with "FROM (", which the first branch SELECT completes.
        query.append(clauses.getWithData())
            .append(select)
            .append("* FROM (")
            .append(select)
            .append(queryStart);

        switch (request.getDirection()) {
            case ALL:
                // Each branch is a full SELECT with its clause text and innerGroupBy. The branch
                // rows then carry partial sums per department for dep to add up.
                query.append(select);
                query.append(outgoingQuery)
                    .append(clauses.getOutgoing())
                    .append(innerGroupBy);

                query.append(union).append(select);
                query.append(incomingQuery)
                    .append(clauses.getIncoming())
                    .append(innerGroupBy);

                // Internal legs are added twice, credited to the starter and to the ending
                // department, when both internal-call checks pass.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery)
                        .append(clauses.getInternalStarter())
                        .append(innerGroupBy);

                    query.append(union).append(select);
                    query.append(inteQuery)
                        .append(clauses.getInternalEnd())
                        .append(innerGroupBy);
                }

                // The closing order is fixed: dep grouping, the deps wrapper, the WHERE over
                // aliases, then ORDER BY, which OFFSET needs.
                query.append(queryEnd);
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request));
                query.append(queryEnd3)
                    .append(setOrderAndSort(
                        request.getOrderColumnIndex(),
                        request.getOrderSortKeyword()
                    ))
                    .append(" OFFSET ")
                    .append(request.getStart())
                    .append(" ROWS FETCH NEXT ")
                    .append(request.getLength())
                    .append(" ROWS ONLY");
                break;
            case OUTGOING:
                query.append(select);
                query.append(outgoingQuery)
                    .append(clauses.getOutgoing())
                    .append(innerGroupBy);
                // Only the starter-side internal branch is used for outgoing pages, as in
                // reportCountDirectionQueryDelegator.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery)
                        .append(clauses.getInternalStarter())
                        .append(innerGroupBy);
                }

                query.append(queryEnd);
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request));
                query.append(queryEnd3)
                    .append(setOrderAndSort(
                            request.getOrderColumnIndex(),
                            request.getOrderSortKeyword()
                    ))
                    .append(" OFFSET ")
                    .append(request.getStart())
                    .append(" ROWS FETCH NEXT ")
                    .append(request.getLength())
                    .append(" ROWS ONLY");
                break;
            case INCOMING:
                query.append(select);
                query.append(incomingQuery)
                    .append(clauses.getIncoming())
                    .append(innerGroupBy);

                // Only the ending-side internal branch is used for incoming pages.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(inteQuery)
                        .append(clauses.getInternalEnd())
                        .append(innerGroupBy);
                }

                query.append(queryEnd);
                query.append(queryEnd2);
                query.append(addFilterValuesToQuery(request));
                query.append(queryEnd3)
                    .append(setOrderAndSort(
                            request.getOrderColumnIndex(),
                            request.getOrderSortKeyword()
                    ))
                    .append(" OFFSET ")
                    .append(request.getStart())
                    .append(" ROWS FETCH NEXT ")
                    .append(request.getLength())
                    .append(" ROWS ONLY");
                break;
            default:
                // Unknown direction: the query becomes empty text.
                query = new StringBuilder();
                break;
        }

        // The busy list is parsed here once per build and substituted at every :busyCode
        // occurrence, including the NOT IN tests of usermissedcount.
        query = new StringBuilder(query.toString()
                .replace(":hidecallcount", "" + isHide)
                .replace(":busyCode", busyCodeList(request.getBusyArrayStr()))
        );

        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the pie query by unioning per-table user lists under piePersonnelChart. These
     * fragments contain no :hidecallcount or :busyCode markers, so no replacement step is needed.
     */
    private StringBuilder personnelPieChart(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Unlike the other builders, this one gates internal legs only on the request flag and
        // does not consult ReportHelper.includeInternalForEntry.
        boolean isShowInternalCalls = request.isShowInternalCalls();

        switch (request.getDirection()) {
            case ALL:
                // Incoming comes first here, so its column names (USERID, DEPARTMENTID) name B's
                // columns for every later branch.
                query.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, DEPARTMENTID FROM Incomingcalls ic ")
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinue)
                        .append(union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, DEPARTMENTID FROM Outgoingcalls oc ")
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinue);
                // Internal branches select STARTERDEPTID and ENDDEPTID without an alias. Their
                // values still land in B.DEPARTMENTID because union column names come from the
                // first SELECT.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERDEPTID FROM Internalcalls ints ")
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERDEPTID")
                            .append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDDEPTID FROM Internalcalls inte ")
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDDEPTID");
                }
                // Closes B, joins department names and orders departments by distinct user count,
                // highest first. No paging is applied, so every department is returned.
                query.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case OUTGOING:
                query.append(piePersonnelChart)
                        .append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, DEPARTMENTID FROM Outgoingcalls oc ")
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERDEPTID FROM Internalcalls ints ")
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERDEPTID");
                }
                query.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            case INCOMING:
                query.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, DEPARTMENTID FROM Incomingcalls ic ")
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinue);
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDDEPTID FROM Internalcalls inte ")
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDDEPTID");
                }
                query.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            default:
                new StringBuilder();
                break;
        }
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Turns the request's busy-code text into a comma list of integers for IN (...). Example:
     * "['17', \"21\"]" splits into "['17'" and " \"21\"]". Stripping quotes, brackets and spaces
     * leaves 17 and 21, so the result is "17,21". Long.toString normalizes the value, so "007"
     * becomes "7", and a token that is not a number throws NumberFormatException.
     */
    private static String busyCodeList(String busyCodes) {
        StringJoiner joiner = new StringJoiner(",");
        // a non-integer value that no cause code can equal
        joiner.setEmptyValue("0.5");
        // defaultString turns a null input into an empty string. StringUtils.split drops empty
        // tokens, so "17,,21" yields only 17 and 21.
        for (String code : StringUtils.split(StringUtils.defaultString(busyCodes), ',')) {
            String value = StringUtils.strip(code, "'\"[] ");
            // A token made only of quotes, brackets or spaces strips to empty and is skipped. If
            // every token is skipped, the joiner returns its empty value.
            if (!StringUtils.isEmpty(value)) {
                joiner.add(Long.toString(Long.parseLong(value)));
            }
        }
        return joiner.toString();
    }

    /**
     * Maps the grid's sort column index to a result alias and accepts only "asc" or "desc", in any
     * case, as the direction. The keyword is echoed as given, so "DESC" stays upper case. Column
     * names come from this fixed list, so the only request text that reaches ORDER BY is one of
     * those two words.
     */
    private StringBuilder setOrderAndSort(Integer rowNo, String orderKeyword) {
        StringBuilder orderKey = new StringBuilder();
        // A null or negative index, like an unrecognized keyword below, sorts by department name
        // ascending. The result is never empty, so the "ORDER BY deps. " prefix is always
        // completed.
        if (!Objects.isNull(rowNo) && rowNo
                >= 0) {
            if (Objects.nonNull(orderKeyword)
                    && (orderKeyword.equalsIgnoreCase("asc")
                    || orderKeyword.equalsIgnoreCase("desc"))) {
                // The indexes line up with the value-filter ids in addFilterValuesToQuery: 1 is
                // CALLCOUNT, 2 is LEGCOUNT, up to 22 for avgcost, with 0 for the department name.
                switch (rowNo) {
                    case 0:
                        orderKey.append("departmentname ").append(orderKeyword);
                        break;
                    case 1:
                        orderKey.append("CALLCOUNT ").append(orderKeyword);
                        break;
                    case 2:
                        orderKey.append("LEGCOUNT ").append(orderKeyword);
                        break;
                    case 3:
                        orderKey.append("answeredcount ").append(orderKeyword);
                        break;
                    case 4:
                        orderKey.append("answeredcallratio ").append(orderKeyword);
                        break;
                    case 5:
                        orderKey.append("ANSWER10CALLSUM ").append(orderKeyword);
                        break;
                    case 6:
                        orderKey.append("missedcount ").append(orderKeyword);
                        break;
                    case 7:
                        orderKey.append("missedcallratio ").append(orderKeyword);
                        break;
                    case 8:
                        orderKey.append("usermissedcount ").append(orderKeyword);
                        break;
                    case 9:
                        orderKey.append("usermissedcallratio ").append(orderKeyword);
                        break;
                    case 10:
                        orderKey.append("NOTANSWER10CALLSUM ").append(orderKeyword);
                        break;
                    case 11:
                        orderKey.append("shortdurationcount ").append(orderKeyword);
                        break;
                    case 12:
                        orderKey.append("shortdurationratio ").append(orderKeyword);
                        break;
                    case 13:
                        orderKey.append("busycount ").append(orderKeyword);
                        break;
                    case 14:
                        orderKey.append("busyratio ").append(orderKeyword);
                        break;
                    case 15:
                        orderKey.append("faultcount ").append(orderKeyword);
                        break;
                    case 16:
                        orderKey.append("faultratio ").append(orderKeyword);
                        break;
                    case 17:
                        orderKey.append("duration ").append(orderKeyword);
                        break;
                    case 18:
                        orderKey.append("avgduration ").append(orderKeyword);
                        break;
                    case 19:
                        // Indexes 19 and 20 name columns that only the unique-personnel grid query
                        // selects.
                        orderKey.append("uniquePersonnelCount ").append(orderKeyword);
                        break;
                    case 20:
                        orderKey.append("avgDurationPersonnel ").append(orderKeyword);
                        break;
                    case 21:
                        orderKey.append("cost ").append(orderKeyword);
                        break;
                    case 22:
                        orderKey.append("avgcost ").append(orderKeyword);
                        break;
                    default:
                        orderKey.append("sitename ").append("asc");
                        break;
                }
            } else {
                orderKey.append("departmentname asc");
            }
        } else {
            orderKey.append("departmentname asc");
        }
        return orderKey;
    }

    /**
     * Builds the WHERE clause over deps for the grid query from the request's value filters. With
     * a non-blank max a filter becomes an inclusive BETWEEN min AND max. With a blank max it
     * becomes "column != min". Bounds pass through ReportUtility.setValueFilters with true as the
     * last argument. Ratio columns are multiplied by 100, so their bounds are percentages.
     */
    private StringBuilder addFilterValuesToQuery(final CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        // A null or empty filter list returns an empty builder, so no WHERE keyword is added and
        // deps is only sorted and paged.
        if ((request.getValueFilters() != null) && (request.getValueFilters().size() != 0)) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Filter ids are matched one by one. An id outside 1 to 22 adds no text.
                if (request.getValueFilters().get(i).getId() == 1) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // If setValueFilters returns 5 and 10 for the bounds, this adds "
                        // (deps.CALLCOUNT BETWEEN 5 AND 10) ". BETWEEN includes both ends, so
                        // departments with exactly 5 or 10 calls are kept.
                        result.append(" (deps.CALLCOUNT BETWEEN ").append(ReportUtility.setValueFilters(
                                request.getValueFilters().get(i).getMin(), "report/call/details/department", true))
                                .append(" AND ").append(ReportUtility.setValueFilters(
                                        request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.CALLCOUNT != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i)
                                .getMin(), "report/call/details/department", true)).append(") ");
                    }
                    // " AND " is added only after a filter that is not the last in the list, so
                    // two filters produce "(a) AND (b)".
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // LEGCOUNT is the number of legs summed across branches, so an internal
                        // call shown for both departments adds to each of them.
                        result.append(" (deps.LEGCOUNT BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.LEGCOUNT != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.answeredcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.answeredcount != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // answeredcallratio is a fraction, so it is scaled to a percentage before
                        // the test: 0.2500 becomes 25 and passes BETWEEN 20 AND 30.
                        result.append(" ((deps.answeredcallratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(ReportUtility.setValueFilters(
                                        request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" ((deps.answeredcallratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // ANSWER10CALLSUM here is the average of seconds outside DURATION per
                        // answered leg, so the bounds are seconds per leg, not a total.
                        result.append(" (deps.ANSWER10CALLSUM BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.ANSWER10CALLSUM != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.missedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.missedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // missedcallratio is scaled the same way; a department with 3 missed of 12
                        // legs is compared as 25.
                        result.append(" ((deps.missedcallratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" ((deps.missedcallratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // usermissedcount counts legs with codes 20 to 29 that are neither faults
                        // nor busy.
                        result.append(" (deps.usermissedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.usermissedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" ((deps.usermissedcallratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" ((deps.usermissedcallratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // NOTANSWER10CALLSUM is the average of seconds outside DURATION over
                        // unanswered legs whose start and end times differ.
                        result.append(" (deps.NOTANSWER10CALLSUM BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.NOTANSWER10CALLSUM != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.shortdurationcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.shortdurationcount != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // shortdurationratio, from codes of 30 and above, is also compared as a
                        // percentage.
                        result.append(" ((deps.shortdurationratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" ((deps.shortdurationratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.busycount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.busycount != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // busyratio counts legs whose cause code is in the busy list and is
                        // compared as a percentage.
                        result.append(" ((deps.busyratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" ((deps.busyratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.faultcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.faultcount != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // faultratio counts legs with ISFAULT = 1 and is compared as a percentage.
                        result.append(" ((deps.faultratio*100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" ((deps.faultratio*100) != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.duration BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.duration != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // avgduration is total duration divided by legs minus missed legs, so the
                        // bounds apply to that per-leg figure.
                        result.append(" (deps.avgduration BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.avgduration != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // deps.uniquePersonnelCount and deps.avgDurationPersonnel exist only in
                        // the unique-personnel grid query.
                        result.append(" (deps.uniquePersonnelCount BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", true))
                                .append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/site", true)).append(") ");
                    } else {
                        result.append(" (deps.uniquePersonnelCount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 20) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (deps.avgDurationPersonnel BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", true))
                                .append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/site", true)).append(") ");
                    } else {
                        result.append(" (deps.avgDurationPersonnel != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 21) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // cost is the summed cost of all legs in the department, not a per-leg
                        // value.
                        result.append(" (deps.cost BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.cost != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 22) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // avgcost is summed cost divided by LEGCOUNT, recomputed in the outer
                        // select.
                        result.append(" (deps.avgcost BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(" AND ").append(
                                ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", true)).append(") ");
                    } else {
                        result.append(" (deps.avgcost != ").append(ReportUtility.setValueFilters(request.getValueFilters()
                                .get(i).getMin(), "report/call/details/department", true)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the WHERE clause over tmp for the totals queries, with the same ids and bound rules
     * as addFilterValuesToQuery but with false as the last argument to setValueFilters. tmp holds
     * sums only, so ratios and averages are recomputed from its counts. NULLIF turns a zero
     * divisor into NULL instead of a division error.
     */
    private StringBuilder addFilterValuesToCount(final CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        // With no filters no WHERE is added, and every department row counts toward the totals and
        // rcount.
        if ((request.getValueFilters() != null) && (request.getValueFilters().size() != 0)) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // CALLCOUNT in tmp is already 0 for every department when the hide marker
                        // is 1, so with the hide flag on a filter like BETWEEN 1 AND 5 excludes
                        // all departments.
                        result.append(" (tmp.CALLCOUNT BETWEEN ").append(ReportUtility.setValueFilters(
                                request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(
                                        ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.CALLCOUNT != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
                else if (request.getValueFilters().get(i).getId() == 2) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // tmp.COUNT is the summed leg count of the plain path.
                        // uniquePersonnelCountQueryBuilder rewrites it to tmp.LEGCOUNT after this
                        // method returns.
                        result.append(" (tmp.COUNT BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.COUNT != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.answeredcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.answeredcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Example: 3 answered of 12 legs gives 3.0 / 12 × 100 = 25. The "tmp.COUNT
                        // = 0 OR" branch keeps departments with no legs, whose ratio would be NULL
                        // and fail BETWEEN.
                        result.append(" (tmp.COUNT = 0 OR  (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100)  BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        // In the "!=" form there is no zero guard, so for a department with COUNT
                        // 0 the comparison is against NULL and the row is dropped.
                        result.append(" ( (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.ANSWER10CALLSUM BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.ANSWER10CALLSUM != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.missedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.missedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // The missed percentage is computed the same way: 4 missed of 16 legs
                        // gives 25.
                        result.append(" (tmp.COUNT = 0 OR  (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" ( (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.usermissedcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.usermissedcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // User-missed percentage, with the same zero-count guard as the other
                        // ratio filters.
                        result.append(" (tmp.COUNT = 0 OR  (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" ( (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.NOTANSWER10CALLSUM BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.NOTANSWER10CALLSUM != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.shortdurationcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.shortdurationcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Short-duration percentage from tmp.shortdurationcount over tmp.COUNT.
                        result.append(" (tmp.COUNT = 0 OR  (CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" ( (CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.busycount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.busycount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Busy percentage from tmp.busycount. busycount comes from the busy-code
                        // list substituted for :busyCode.
                        result.append(" (tmp.COUNT = 0 OR  (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" ( (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 15) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.faultcount BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.faultcount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 16) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Fault percentage from tmp.faultcount over tmp.COUNT.
                        result.append(" (tmp.COUNT = 0 OR  (CAST(tmp.faultcount AS float)/NULLIF(tmp.COUNT,0) * 100) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" ( (CAST(tmp.faultcount AS float)/NULLIF(tmp.COUNT,0) * 100) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 17) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.duration BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.duration != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 18) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // The average duration is recomputed as duration over non-missed legs: 600
                        // / (10 − 4) = 100. A department whose legs were all missed has divisor 0
                        // and passes through the first condition.
                        result.append(" (tmp.COUNT-tmp.missedcount = 0 OR CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 19) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // tmp.uniquePersonnelCount is the per-department distinct-user count from
                        // uniquePersonnelQueryStart.
                        result.append(" (tmp.uniquePersonnelCount BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/site", false))
                                .append(") ");
                    } else {
                        result.append(" (tmp.uniquePersonnelCount != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 20) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Duration per distinct user: 900 over 3 users gives 300. Departments with
                        // no answering user pass through the zero check.
                        result.append(" (tmp.uniquePersonnelCount = 0 OR tmp.duration / NULLIF(tmp.uniquePersonnelCount,0) BETWEEN ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", false))
                                .append(" AND ")
                                .append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/site", false))
                                .append(") ");
                    } else {
                        result.append(" (tmp.duration /NULLIF(tmp.uniquePersonnelCount,0) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/site", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 21) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        result.append(" (tmp.cost BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (tmp.cost != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 22) {
                    if (!StringUtils.isBlank(request.getValueFilters().get(i).getMax())) {
                        // Average cost per leg recomputed as cost over COUNT: cost 50 over 20 legs
                        // gives 2.5.
                        result.append(" (tmp.COUNT = 0 OR CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0) BETWEEN ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(" AND ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMax(), "report/call/details/department", false)).append(") ");
                    } else {
                        result.append(" (CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0) != ").append(ReportUtility.setValueFilters(request.getValueFilters().get(i).getMin(), "report/call/details/department", false)).append(") ");
                    }
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        // The returned text is appended right after the tmp alias by both count builders.
        return result;
    }
}
