package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RestController;

// Holds the call-type constants, the helpers and the SQL fragment builders
// used to assemble detailed person call reports.
@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {

    /**
     * Call-type selectors. Each value must stay distinct.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    private JdbcTemplate jdbcTemplate;
    private ReportUtility utility;
    private DateTimeUtility dateTimeUtility;
    private DateReportUtility dateReportUtility;

    /**
     * Each fragment carries its own leading and trailing spaces, so pieces can be appended back to
     * back without extra separators.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer totals over tmp. Average duration divides by answered legs only (LEGCOUNT minus
     * missedcount): 300 s over 10 legs with 4 missed gives 50. Ratios are cast to float so 3 of 4
     * legs yields 0.75 rather than integer 0, and every divisor is checked for zero first. The two
     * ANSWER10CALLSUM columns here add up the per-row averages produced by countThen.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT COUNT(*) AS rcount, SUM(tmp.LEGCOUNT) AS LEGCOUNT, SUM(tmp.missedcount) AS missedcount, SUM(tmp.duration) AS duration, "
            + "SUM(tmp.cost) AS cost, "
            + "CASE WHEN CAST(SUM(tmp.LEGCOUNT)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) = 0 THEN 0 ELSE "
            + "SUM(tmp.duration) / CAST(SUM(tmp.LEGCOUNT)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) END "
            + " AS avgduration,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
            + "SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS avgcost,"
            + "SUM(tmp.answeredcount) AS answeredcount, "
            + "SUM(tmp.faultcount) AS faultcount, SUM(tmp.busycount) AS busycount, "
            + "SUM(tmp.shortAnsweredCount) AS shortAnsweredCount, "
            + "SUM(tmp.usermissedcount) AS usermissedcount, "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
            + "SUM(tmp.answeredcount) / CAST(SUM(LEGCOUNT) AS float) END "
            + "    AS answeredcallratio, "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
            + "SUM(tmp.faultcount) / CAST(SUM(LEGCOUNT) AS float) END "
            + "    AS faultratio, "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
            + "SUM(tmp.busycount) / CAST(SUM(LEGCOUNT) AS float) END "
            + "    AS busyratio, "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
            + "SUM(tmp.shortAnsweredCount) / CAST(SUM(LEGCOUNT) AS float) END "
            + "    AS shortdurationratio, "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
            + "SUM(tmp.usermissedcount) / CAST(SUM(LEGCOUNT) AS float) END "
            + "    AS usermissedcallratio,"
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
            + "SUM(tmp.missedcount) / CAST(SUM(LEGCOUNT) AS float) END "
            + "AS missedcallratio,"
            + " SUM(tmp.ANSWER10CALLSUM) "
            + " AS ANSWER10CALLSUM,"
            + " SUM(tmp.NOTANSWER10CALLSUM) "
            + " AS NOTANSWER10CALLSUM "
    );

    /**
     * Middle level that collapses the unioned branches into one row per user and extension (see
     * countEnd2). Here ANSWER10CALLSUM and NOTANSWER10CALLSUM turn from sums into averages per
     * answered or not-answered leg: 120 s over 4 answered legs gives 30. The zero check keeps rows
     * with no such legs at 0.
     */
    private final StringBuilder countThen = new StringBuilder(" SELECT tmp2.userid, SUM(tmp2.LEGCOUNT) AS LEGCOUNT, SUM(tmp2.duration) AS duration, "
            + "SUM(tmp2.missedcount) AS missedcount, "
            + "SUM(tmp2.answeredcount) AS answeredcount, "
            + "SUM(tmp2.notansweredcount)  AS notansweredcount, "
            + "SUM(tmp2.faultcount) AS faultcount, "
            + "SUM(tmp2.busycount) AS busycount, "
            + "SUM(tmp2.scount) AS shortAnsweredCount, "
            + "SUM(tmp2.usermissedcount) AS usermissedcount, "
            + "SUM(tmp2.cost) AS cost, "
            + "  CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE "
            + "CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) "
            + " end  "
            + " as ANSWER10CALLSUM, "
            + " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE "
            + "CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) "
            + "   end as NOTANSWER10CALLSUM ");

    /**
     * Answer-code ranges drive every counter: 10 is answered, 20 and up is missed, 30 and up is
     * missed and also counted as scount, and 20 to 29 without a fault or busy cause is usermissed.
     * The IS NULL test is needed because NOT IN yields unknown for a NULL cause code, which would
     * drop those rows from usermissedcount. notansweredcount skips legs whose start equals their
     * end. ANSWER10CALLSUM adds the seconds between start and end not covered by DURATION: 75 s
     * elapsed with DURATION 60 adds 15.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.USERID AS userid, oc.EXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(oc.DURATION) AS duration, SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(oc.COST) AS cost, "
            + " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"
            + " FROM Outgoingcalls oc WITH (NOLOCK)");

    /**
     * Zero-filled row per user, so users without calls still appear once the branches are unioned
     * and summed. Its column list and order must stay identical to the call branches, since UNION
     * ALL matches columns by position, not by name.
     */
    private final StringBuilder countUserNonContact = new StringBuilder("SELECT u.USERID AS userid, '' AS ext, 0 AS LEGCOUNT, " +
            "0 AS avgduration, 0 AS duration, 0 AS missedcount, " +
            "0 AS answeredcount, 0 AS notansweredcount, 0 AS faultcount, 0 AS busycount, 0 AS scount, 0  " +
            "AS usermissedcount, 0 AS cost, " +
            " 0 AS ANSWER10CALLSUM, " +
            " 0 AS NOTANSWER10CALLSUM " +
            "FROM   Users u   ");

    /**
     * Same counters and code ranges as the outgoing branch, credited to ic.USERID and ic.EXT.
     */
    private final StringBuilder countIncoming = new StringBuilder("SELECT ic.USERID AS userid, ic.EXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(ic.DURATION) AS duration, SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(ic.COST) AS cost, "

            + " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"

            + " FROM Incomingcalls ic WITH (NOLOCK)");
    /**
     * Internal calls are read twice from the same table. This branch credits the starting user and
     * extension, and the next one credits the ending user and extension, so one internal call adds
     * a leg for both parties.
     */
    private final StringBuilder countInts = new StringBuilder("SELECT ints.STARTERUSERID AS userid, ints.STARTEREXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(ints.DURATION) AS duration, SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(ints.COST) AS cost, "

            + " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"

            + " FROM Internalcalls ints WITH (NOLOCK)");
    /**
     * Same counters as the starter branch but keyed on ENDUSERID and ENDEXT. The column order must
     * match the other branches because UNION ALL pairs columns by position.
     */
    private final StringBuilder countInte = new StringBuilder("SELECT inte.ENDUSERID AS userid, inte.ENDEXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(inte.DURATION) AS duration, SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(inte.COST) AS cost, "

            + " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"

            + " FROM Internalcalls inte WITH (NOLOCK)");
    /**
     * Closes the derived table tmp2 that holds the unioned branch rows.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    /**
     * Groups tmp2 and closes it as tmp, the table countStart reads. ext is grouped on but not
     * selected by countThen.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.userid, tmp2.ext) tmp");

    /**
     * Select list without the SELECT keyword, reading from the alias usr. Ratios are rounded to
     * four decimals, so 2 of 3 legs gives 0.6667. The non-aggregated usr columns (names,
     * department, site, title, ext and the rest) must all appear in the GROUP BY that follows, or
     * SQL Server rejects the query.
     */
    private final StringBuilder queryStart = new StringBuilder(" ISNULL(usr.LASTNAME, '') AS lastname, SUM(usr.legcount) AS LEGCOUNT, "
        + "SUM(usr.duration) AS duration, SUM(usr.missedcount) AS missedcount, SUM(usr.answeredcount) AS answeredcount, "
        + "SUM(usr.faultcount) AS faultcount, SUM(usr.busycount) AS busycount, SUM(usr.scount) AS shortAnsweredCount, "
        + "SUM(usr.usermissedcount) AS usermissedcount,"
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 "
        + "ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
        + "END  "
        + "AS answeredcallratio, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
        + "CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  "
        + "AS faultratio, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
        + "CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  "
        + "AS busyratio, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
        + "CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  "
        + "AS shortdurationratio, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
        + "CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  "
        + "AS usermissedcallratio, "
        + "usr.defaultdepartmentid AS departmentcode, "
        + "CASE WHEN SUM(LEGCOUNT)-SUM(usr.missedcount) = 0 THEN 0 ELSE "
        + "SUM(duration) / CAST(SUM(LEGCOUNT)-SUM(usr.missedcount) AS DECIMAL(19, 4)) END "
        + "AS avgduration, SUM(usr.cost) AS cost, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
        + "SUM(usr.cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END "
        + "AS avgcost, "
        + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE "
        + "CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS missedcallratio, usr.userid AS userid, "
        + "usr.firstname AS firstname, usr.department AS department, ISNULL(usr.site, '') AS site, "
        + "ISNULL(usr.usertitle, '') AS usertitle, ISNULL(usr.EMPLOYEERECORDNUMBER, '') AS employeerecordnumber, "
        + "usr.ext,  "
        + " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE "
        + "CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  "
        + "end   "
        + "as ANSWER10CALLSUM,  "
        + "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE "
        + "CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) "
        + "   end as NOTANSWER10CALLSUM "
         );

    /**
     * A usr branch for outgoing calls that supplies the column names queryStart reads. The inner
     * joins drop calls whose user has no Users row or whose default site has no Sites row. It
     * mixes aggregates with plain columns, so a GROUP BY on the user, extension and joined columns
     * must follow. :startDate and :endDate are also passed to dbo.getDepartmentsOfExtension.
     */
    private final StringBuilder outgoingQuery = new StringBuilder("  COUNT(*) AS LEGCOUNT, "
            + "SUM(oc.DURATION) AS duration, "
            + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE "
            + "(SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END "
            + "AS avgduration, "
            + "SUM(oc.COST) AS cost, "
            + "AVG(oc.COST) AS avgcost, "
            + "CASE WHEN COUNT(*) = 0 THEN 0 ELSE "
            + "CASE WHEN SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE "
            + "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END "
            + "END AS missedcallratio,"
            + "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE != 10" + "  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END)" + " AS notansweredcount, "
            + "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, "
            + "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, "
            + "oc.USERID AS userid, u.FIRSTNAME AS firstname, u.LASTNAME AS lastname, "
            + "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS site, "
            + " u.TITLE AS usertitle, u.EMPLOYEERECORDNUMBER AS employeerecordnumber,"
            + "dbo.getDepartmentsOfExtension(oc.EXT,oc.USERID, :startDate, :endDate) AS department, oc.EXT AS ext, "
            + " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"

            + " FROM Outgoingcalls oc WITH (NOLOCK)" + " INNER JOIN Users u "
            + "ON oc.USERID = u.USERID INNER JOIN" + " Sites s ON u.DEFAULTSITEID= s.SITEID ");
}
