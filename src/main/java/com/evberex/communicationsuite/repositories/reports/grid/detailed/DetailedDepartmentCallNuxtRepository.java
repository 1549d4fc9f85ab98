package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds SQL Server report queries over outgoing, incoming and internal call legs, all read WITH
 * (NOLOCK), so totals can include uncommitted rows. The :busyCode list and the :hidecallcount flag
 * must be bound on every query that uses these fragments. :hidecallcount = 1 forces CALLCOUNT to
 * 0.
 */
@Repository
public class DetailedDepartmentCallNuxtRepository implements IDetailedDepartmentCallNuxtRepository, LoggerSupport {

    /**
     * Call-direction selector values.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;
    private ReportUtility utility;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;

    /**
     * Shared fragments carry their own surrounding spaces so they can be concatenated directly.
     * They live on the repository instance, so appending to them changes every later query that
     * instance builds.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Grand totals over tmp. Average duration divides only by legs that were not missed, e.g. 10
     * legs with 4 missed and 600 seconds give 600 / 6 = 100. Every division returns 0 instead of
     * failing when its divisor is 0.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT COUNT(*) AS rcount, " +
		"SUM(tmp.count) AS LEGCOUNT, " +
        "SUM(tmp.duration) AS duration, " +
        "SUM(tmp.cost) AS cost, " +
        "SUM(tmp.missedcount) AS missedcount, " +
        "CASE WHEN CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) = 0 THEN 0 ELSE SUM(tmp.duration) " +
        "/ CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) END  AS avgduration," +
        "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(COUNT) AS DECIMAL(19, 4)) END AS avgcost," +

        "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.missedcount) " +
        "/ CAST(SUM(COUNT) AS float) END AS missedcallratio," +

        "SUM(tmp.answeredcount) AS answeredcount, " +
        "SUM(tmp.faultcount) AS faultcount, " +
        "SUM(tmp.busycount) AS busycount, " +
        "SUM(tmp.shortAnsweredCount) AS shortAnsweredCount, " +
        "SUM(tmp.usermissedcount) AS usermissedcount, " +
        "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.answeredcount) / CAST(SUM(COUNT) AS float) END  " +
        "   AS answeredcallratio, " +
        "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.faultcount) / CAST(SUM(COUNT) AS float) END  " +
        "   AS faultratio, " +
        "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.busycount) / CAST(SUM(COUNT) AS float) END  " +
        "   AS busyratio, " +
        "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.shortAnsweredCount) / CAST(SUM(COUNT) AS float) END  " +
        "   AS shortAnsweredRatio, " +
        "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.usermissedcount) / CAST(SUM(COUNT) AS float) END  " +
        "   AS usermissedcallratio," +
        "SUM(tmp.CALLCOUNT) AS CALLCOUNT, " +
		"SUM(tmp.ANSWER10CALLSUM)  AS ANSWER10CALLSUM, " +
		"SUM(tmp.NOTANSWER10CALLSUM)  AS NOTANSWER10CALLSUM ");


    /**
     * Regroups the unioned legs per department. ANSWER10CALLSUM becomes a per-leg average here,
     * e.g. 3 answered legs with gaps of 10, 20 and 30 seconds give 60 / 3 = 20. Both CASEs return
     * 0 when the divisor count is 0.
     */
    private final StringBuilder countThen = new StringBuilder(" SELECT tmp2.deptid, SUM(tmp2.count) AS COUNT, " +
        "SUM(tmp2.duration) AS duration, " +
        "SUM(tmp2.cost) AS cost, " +
        "SUM(tmp2.missedcount) AS missedcount, " +
        "SUM(tmp2.answeredcount) AS answeredcount, " +
        "SUM(tmp2.notansweredcount)  AS notansweredcount, " +
        "SUM(tmp2.faultcount) AS faultcount, " +
        "SUM(tmp2.busycount) AS busycount, " +
        "SUM(tmp2.scount) AS shortAnsweredCount, " +
        "SUM(tmp2.usermissedcount) AS usermissedcount, " +
		  "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT, " +
		  "  CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / " +
		  "CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM, " +
		 " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / " +
		 "CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM ");


    /**
     * One row per outgoing leg group. ANSWERCODE 10 means answered and >= 20 means missed. Codes
     * 20 to 29 that are neither faults nor busy are user missed, and >= 30 are short. A NULL
     * CAUSECODE must be tested separately, because NOT IN on NULL is never true.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT " +
        "oc.DEPARTMENTID AS deptid, " +
        "COUNT(*) AS COUNT, " +
        "SUM(oc.DURATION) AS duration, " +
        "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
        "ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
        "AVG(oc.COST) AS avgcost, " +
        "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
        "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
        "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
        "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND " +
        "(CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 " +
        "END)  AS usermissedcount, " +
        "SUM(oc.COST) AS cost, " +
		  "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.DEPARTMENT1ST AS int)) END AS CALLCOUNT, " +
		  " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
		  " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
        "FROM Outgoingcalls oc WITH (NOLOCK)");

    /**
     * Keeps the same column list and order as countOutgoing, because UNION ALL matches columns by
     * position, not by name.
     */
    private final StringBuilder countIncoming = new StringBuilder("SELECT " +
        "ic.DEPARTMENTID AS deptid, " +
        "COUNT(*) AS COUNT, " +
        "SUM(ic.DURATION) AS duration, " +
        "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
        "ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
        "AVG(ic.COST) AS avgcost, " +
        "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
        "SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
        "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
        "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
        "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND " +
        "(CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 " +
        "END)  AS usermissedcount, " +
        "SUM(ic.COST) AS cost, " +
		  "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(ic.DEPARTMENT1ST AS int)) END AS CALLCOUNT, " +
		  " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
		  " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
        "FROM Incomingcalls ic WITH (NOLOCK)");

    /**
     * Attributes internal calls to the starting department, while countInte attributes the same
     * rows to the ending department. An internal call between two departments is therefore counted
     * once for each. CALLCOUNT is fixed at 0 for internal legs.
     */
    private final StringBuilder countInts = new StringBuilder("SELECT " +
        "ints.STARTERDEPTID AS deptid, " +
        "COUNT(*) AS COUNT, " +
        "SUM(ints.DURATION) AS duration, " +
        "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
        "ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
        "END AS avgduration, " +
        "AVG(ints.COST) AS avgcost, " +
        "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
        "SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
        "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
        "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
        "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND " +
        "(CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 " +
        "END)  AS usermissedcount, " +
        "SUM(ints.COST) AS cost, " +
		  "SUM(CAST( 0 AS int)) AS CALLCOUNT, " +
        " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
        " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
        "FROM Internalcalls ints WITH (NOLOCK)");

    /**
     * Mirror of countInts keyed on ENDDEPTID. The column order must stay identical for the UNION
     * ALL.
     */
    private final StringBuilder countInte = new StringBuilder("SELECT inte.ENDDEPTID AS deptid, " +
        "COUNT(*) AS COUNT, " +
        "SUM(inte.DURATION) AS duration, " +
        "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
        "ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
        "END AS avgduration, " +
        "AVG(inte.COST) AS avgcost, " +
        "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
        "SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
        "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
        "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
        "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND " +
        "(CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 " +
        "END)  AS usermissedcount, " +
        "SUM(inte.COST) AS cost, " +
		  "SUM(CAST( 0 AS int)) AS CALLCOUNT, " +

		  " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
		  " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
		  "FROM Internalcalls inte WITH (NOLOCK)");


    /**
     * Closes the union as tmp2, which countThen reads from.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    /**
     * Groups tmp2 per department and closes it as tmp, the alias countStart sums over.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.deptid) tmp");

    /**
     * Column list without SELECT, so select must be placed before it. Counts are cast to float
     * before dividing because SQL Server truncates int/int. For 1 answered leg of 3, integer
     * division gives 0, while this gives 0.3333 after rounding to DECIMAL(19, 4).
     */
    private final StringBuilder queryStart = new StringBuilder(
        " dep.departmentname AS departmentname, " +
        "SUM(dep.LEGCOUNT) AS LEGCOUNT, " +
        "SUM(dep.duration) AS duration, " +
        "CASE WHEN SUM(LEGCOUNT)-SUM(dep.missedcount) = 0 THEN 0 ELSE SUM(duration) / " +
        "CAST(SUM(LEGCOUNT)-SUM(dep.missedcount) AS DECIMAL(19, 4)) END AS avgduration, " +
        "SUM(dep.cost) AS cost, " +
        "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS avgcost, " +
        "dep.departmentid AS departmentid, " +
        "SUM(dep.missedcount) AS missedcount, " +
        "SUM(dep.answeredcount) AS answeredcount, " +
        "SUM(dep.faultcount) AS faultcount, " +
        "SUM(dep.busycount) AS busycount, " +
        "SUM(dep.scount) AS shortAnsweredCount, " +
        "SUM(dep.usermissedcount) AS usermissedcount," +
        "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) " +
        "AS DECIMAL(19, 4)) END  AS answeredcallratio, " +
        "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) " +
        "AS DECIMAL(19, 4)) END  AS faultratio, " +
        "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) " +
        "AS DECIMAL(19, 4)) END  AS busyratio, " +
        "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) " +
        "AS DECIMAL(19, 4)) END  AS shortAnsweredRatio, " +
        "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) " +
        "AS DECIMAL(19, 4)) END  AS usermissedcallratio, " +
        "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) " +
        "AS DECIMAL(19, 4)) END AS missedcallratio, " +
        "dep.departmentcode AS departmentcode, " +
		  "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(dep.CALLCOUNT) END AS CALLCOUNT, " +
		  "  CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / " +
		  "CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM, " +
		  " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / " +
		  "CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM ");


    /**
     * Per-department outgoing rows without a leading SELECT. The dp columns are not aggregated, so
     * a GROUP BY on them has to follow. The LEFT JOIN keeps legs whose DEPARTMENTID has no
     * department row, and those rows get a NULL name and code.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, " +
        "COUNT(*) AS LEGCOUNT, " +
        "SUM(oc.DURATION) AS duration, " +
        "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
        "ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
        "SUM(oc.COST) AS cost, " +
        "AVG(oc.COST) AS avgcost, " +
        "CASE WHEN COUNT(*) = 0 THEN 0 " +
        "ELSE CASE WHEN SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 " +
        "ELSE SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
        "END " +
        "END AS missedcallratio," +
        "dp.DEPARTMENTID AS departmentid, " +
        "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
        "SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
        "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
        "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
        "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
        "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND " +
        "(CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 " +
        "END)  AS usermissedcount, " +
        "dp.DEPARTMENTCODE AS departmentcode, " +
		  "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.DEPARTMENT1ST AS int)) END AS CALLCOUNT, " +
		  " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
		  " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
		  "FROM Outgoingcalls oc WITH (NOLOCK)" +
        " LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID");
}
