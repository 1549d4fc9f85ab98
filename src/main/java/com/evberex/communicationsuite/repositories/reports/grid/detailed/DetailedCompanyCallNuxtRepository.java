package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds SQL Server text for per-company call reports from fixed fragments. The fragments bind the
 * named parameters :busyCode and :hidecallcount, and use T-SQL syntax such as DATEDIFF and WITH
 * (NOLOCK).
 */
@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport {

    // Call type filter values
    private static final int ALL = 0;

    private static final int OUTGOING = 1;

    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;

    private ReportUtility utility;

    private DateTimeUtility dateTimeUtility;

    private DateReportUtility dateReportUtility;

    /**
     * The builders are fields of a single repository instance and are shared by every call. Copy
     * them into a fresh builder before appending, or text from one query carries into the next.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder all = new StringBuilder(" * ");

    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Totals row over the per-company derived table tmp, so rcount is the number of companies.
     * Every ratio is guarded against a zero divisor, and the float or DECIMAL cast avoids integer
     * division. For example, count 8, missedcount 2 and duration 600 give avgduration 600 / (8 -
     * 2) = 100.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT COUNT(*) AS rcount, SUM(tmp.count) AS LEGCOUNT, SUM(tmp.duration) AS duration, "
        + " SUM(tmp.cost) AS cost, SUM(tmp.missedcount) AS missedcount, SUM(tmp.shortAnsweredCount) AS shortAnsweredCount,"
        + " CASE WHEN CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4))=0 THEN 0 ELSE SUM(tmp.duration) / "
        + "CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) END  AS avgduration, "
        + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(COUNT) AS DECIMAL(19, 4)) END AS avgcost, "
        + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.missedcount) / CAST(SUM(COUNT) AS float) END AS missedcallratio, "
        + "SUM(tmp.answeredcount) AS answeredcount, SUM(tmp.faultcount) AS faultcount, SUM(tmp.busycount) AS busycount,"
        + " SUM(tmp.usermissedcount) AS usermissedcount, "
        + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.answeredcount) / CAST(SUM(COUNT) AS float) END    "
        + " AS answeredcallratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.shortAnsweredCount) / CAST(SUM(COUNT) "
        + "AS float) END    "
        + " AS shortAnsweredRatio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.faultcount) / CAST(SUM(COUNT) AS float) END    "
        + " AS faultratio, "
        + "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.busycount) / CAST(SUM(COUNT) AS float) END    "
        + " AS busyratio, CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.usermissedcount) / CAST(SUM(COUNT) AS float) "
        + "END    "
        + " AS usermissedcallratio,SUM(tmp.CALLCOUNT) AS CALLCOUNT, SUM(tmp.ANSWER10CALLSUM)  AS ANSWER10CALLSUM, SUM"
        + "(tmp.NOTANSWER10CALLSUM)  AS NOTANSWER10CALLSUM ");

    /**
     * Merges the per-source rows of tmp2 into one row per company. ANSWER10CALLSUM becomes an
     * average here: summed seconds over answered legs divided by answeredcount. For example, 40 /
     * 4 = 10. NOTANSWER10CALLSUM likewise divides by notansweredcount.
     */
    private final StringBuilder countThen = new StringBuilder(" SELECT tmp2.companyid, SUM(tmp2.count) AS COUNT, "
        + "SUM(tmp2.duration) AS duration, SUM(tmp2.cost) AS cost, SUM(tmp2.missedcount) AS missedcount, "
        + "SUM(tmp2.answeredcount) AS answeredcount, SUM(tmp2.notansweredcount)  AS notansweredcount, SUM(tmp2.shortAnsweredCount) AS shortAnsweredCount, "
        + "SUM(tmp2.faultcount) AS faultcount, SUM(tmp2.busycount) AS busycount,"
        + " SUM(tmp2.usermissedcount) AS usermissedcount, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT,  "
        + " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / "
        + "CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM, "
        + " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM ");

    /**
     * One row per company from Outgoingcalls. The code counts ANSWERCODE 10 as answered and
     * anything else as missed, so a leg with code 30 or higher is in both shortAnsweredCount and
     * missedcount. The OR ... IS NULL keeps legs with a NULL CAUSECODE in usermissedcount, because
     * NOT IN on NULL is never true. The time sums are DATEDIFF seconds minus DURATION. NOLOCK
     * reads uncommitted rows, so totals can shift between runs.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.COMPANYID AS companyid, COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, "
        + "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, "
        + "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN "
        + "1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
        + " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) "
        + "IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 "
        + "AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))"
        + " THEN 1 ELSE 0 END)  AS usermissedcount, "
        + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/"
        + "(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
        + "AVG(oc.cost) AS avgcost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.COMPANY1ST AS int)) END AS "
        + "CALLCOUNT,  "
        + "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) "
        + "AS ANSWER10CALLSUM, "
        + " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, "
        + "oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Outgoingcalls oc WITH (NOLOCK)LEFT JOIN "
        + "company co ON oc.COMPANYID = co.COMPANYID ");

    /**
     * Same columns and rules as the outgoing fragment, read from Incomingcalls. Keep the column
     * list and order identical, or the UNION ALL into tmp2 fails or misaligns.
     */
    private final StringBuilder countIncoming = new StringBuilder("SELECT ic.COMPANYID AS companyid, COUNT(*) AS COUNT, "
        + "SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS "
        + "shortAnsweredCount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN ic.ANSWERCODE"
        + " = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) "
        + "AS notansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(ic.CAUSECODE "
        + "AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 "
        + "AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))"
        + " THEN 1 ELSE 0 END)  AS usermissedcount, "
        + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/"
        + "(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
        + "AVG(ic.cost) AS avgcost, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(ic.COMPANY1ST AS int)) END AS "
        + "CALLCOUNT,  "
        + "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) "
        + "AS ANSWER10CALLSUM, "
        + " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, "
        + "ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Incomingcalls ic WITH (NOLOCK)LEFT JOIN "
        + "company co ON ic.COMPANYID = co.COMPANYID ");

    /**
     * Internal calls keyed by the starting company. CALLCOUNT is always 0 here, so internal legs
     * never add to the call count.
     */
    private final StringBuilder countInts = new StringBuilder("SELECT ints.STARTERCOMPANYID AS companyid, COUNT(*) AS COUNT, "
        + "SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
        + "AS shortAnsweredCount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN ints"
        + ".ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!"
        + "=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS "
        + "faultcount, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) "
        + "AS busycount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST"
        + "(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)"
        + "  AS usermissedcount, "
        + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/"
        + "(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, AVG(ints.cost) AS avgcost,"
        + " SUM(CAST( 0 AS int)) AS CALLCOUNT,  SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN "
        + "(DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  "
        + "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME,"
        + " ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Internalcalls ints WITH (NOLOCK)LE"
        + "FT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID ");

    /**
     * The same Internalcalls rows keyed by the ending company. If this fragment and the
     * starter-keyed one are unioned together, a call whose starter and end company match adds two
     * legs to that company.
     */
    private final StringBuilder countInte = new StringBuilder("SELECT inte.ENDCOMPANYID AS companyid, COUNT(*) AS COUNT,"
        + " SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) "
        + "AS shortAnsweredCount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN inte"
        + ".ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!"
        + "=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS "
        + "faultcount, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) "
        + "AS busycount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST"
        + "(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)"
        + "  AS usermissedcount, "
        + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/"
        + "(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, AVG(inte.cost) AS avgcost,"
        + " SUM(CAST( 0 AS int)) AS CALLCOUNT,  SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN "
        + "(DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS "
        + "ANSWER10CALLSUM,  SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) "
        + "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) "
        + "AS NOTANSWER10CALLSUM FROM Internalcalls inte WITH (NOLOCK)LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID ");

    /**
     * Closes the UNION ALL of the per-source fragments as tmp2. countThen must come before that
     * union, so its GROUP BY can follow.
     */
    private final StringBuilder countEnd = new StringBuilder(" )tmp2 ");

    /**
     * Closes the derived table that countStart aggregates as tmp. The grouping must stay on
     * companyid, or rcount stops counting companies.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.companyid) tmp");

    /**
     * Per-company select over the derived rows aliased com. avgduration divides by LEGCOUNT minus
     * missedcount, not by legs below code 20 as the per-source fragments do, so the two averages
     * can differ for the same data. Ratios are rounded to DECIMAL(19, 4).
     */
    private final StringBuilder queryStart = new StringBuilder("com.companyname AS companyname,com.COMPANYCODE "
        + "AS COMPANYCODE,  SUM(com.LEGCOUNT) AS LEGCOUNT, SUM(com.duration) AS duration, SUM(com.cost) AS cost, com.companyid AS companyid, "
        + "SUM(com.missedcount) AS missedcount, "
        + "CASE WHEN SUM(LEGCOUNT)-SUM(com.missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT)-SUM"
        + "(com.missedcount) AS DECIMAL(19, 4)) END AS avgduration, SUM(com.answeredcount) AS answeredcount, SUM(com"
        + ".shortAnsweredCount) AS shortAnsweredCount, SUM(com.faultcount) AS faultcount, SUM(com.busycount) AS busycount, SUM(com.usermissedcount) AS"
        + " usermissedcount,"
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "
        + " AS answeredcallratio, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
        + "END "
        + " AS shortAnsweredRatio, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "
        + " AS faultratio, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "
        + " AS busyratio, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) "
        + "AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END "
        + " AS usermissedcallratio, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "
        + "AS avgcost, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) "
        + "AS float) AS DECIMAL(19, 4)) END AS missedcallratio, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(com.CALLCOUNT) "
        + "END AS CALLCOUNT,   CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   "
        + "as ANSWER10CALLSUM,  CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)  "
        + "  end as NOTANSWER10CALLSUM ");

    /**
     * Select list without the leading SELECT, which the select builder supplies. The company name,
     * code and id are not aggregated, so the query needs a GROUP BY on all three. Through the LEFT
     * JOIN, calls with no matching company row group together under NULL company columns.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" co.COMPANYNAME AS companyname,co.COMPANYCODE "
        + "AS COMPANYCODE, co.COMPANYID AS companyid, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) "
        + "AS cost, "
        + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/"
        + "(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, AVG(oc.COST) AS avgcost, "
        + "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, SUM(CASE WHEN oc.ANSWERCODE != 10 "
        + "THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
        + "SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM"
        + "(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN "
        + "(:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND "
        + "oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) "
        + "THEN 1 ELSE 0 END)  AS usermissedcount, CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.COMPANY1ST AS int)) END AS CALLCOUNT,  "
        + "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  "
        + "ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != "
        + "ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID ");
}
