/*
 * Builds SQL Server report queries that total call legs for each call-note header, then runs them.
 * A page query returns one page of grid rows, and a totals query returns a single grand-total row.
 * Each public method picks one of two builders from its flag: the plain builders aggregate per
 * header inside each call table, while the personnel builders keep one row per leg so
 * COUNT(DISTINCT USERID) can count answering users per note. Builders join the shared fragment
 * fields into UNION ALL subqueries chosen by direction, wrap them in per-note grouping, and
 * replace :hidecallcount and :busyCode as text. The result passes through
 * ReportUtility.turnQueryIntoArchive, and JdbcTemplate runs it, with row mappers copying named
 * columns into report entities.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedNoteCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedNoteCallRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import com.evberex.communicationsuite.utilities.reports.NotesCallReportsUtility;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class DetailedNoteCallRepository implements IDetailedNoteCallRepository, LoggerSupport {
    /**
     * Direction codes matched against request.getDirection() in all four builders. 0 reads
     * outgoing and incoming legs, plus both internal sides when internal calls are included. 1
     * reads outgoing legs, plus the internal starter side. 2 reads incoming legs, plus the
     * internal end side.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Runs the finished text. Busy codes and the call-count flag are written into the SQL itself,
     * so the query is executed with no bind parameters.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Its turnQueryIntoArchive method receives each finished query together with the request, and
     * whatever it returns is the text that actually runs and gets logged.
     */
    private ReportUtility utility;

    /**
     * The SQL fragments below are per-instance final fields that the builders only ever read by
     * passing them to append, so a single repository instance serves every request. Appending into
     * one of these fields directly would leave that text in every later query.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    /**
     * select followed by all and from opens the outer "SELECT * FROM (" wrapper of both page
     * queries. Its closing ")B" comes from queryEnd2.
     */
    private final StringBuilder all = new StringBuilder(" * ");
    /**
     * Opens every derived table. Each use has to be matched later by a closing fragment such as
     * countEnd, countEnd2, queryEnd or queryEnd2, or the assembled text no longer parses.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    /**
     * Joins the per-source selects. UNION ALL pairs columns by position and keeps duplicate rows,
     * so every fragment of one family must list the same columns in the same order. Every leg row
     * from every table is then counted.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Used bare in the plain count builder with a hand-written column list. The personnel count
     * builder also uses it to group the per-leg rows by NOTE and NOTEID.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outermost select of the plain grand-total query, reading the per-note rows named tmp, so
     * rcount is the number of grid rows. Ratios are recomputed from summed counts. The tmp
     * wait-time columns are already per-note averages, so each is multiplied back by its count
     * before dividing. Example: note A averages 10 s over 2 answered legs and note B averages 40 s
     * over 1, giving (10*2 + 40*1) / 3 = 20 s. The zero-count CASE guards return 0 instead of
     * dividing by zero.
     */
    private final StringBuilder countStart = new StringBuilder("SELECT COUNT(*) AS rcount, " +
            "SUM(tmp.LEGCOUNT) AS LEGCOUNT, " +
            "SUM(tmp.duration) AS duration,  " +
            "SUM(tmp.cost) AS cost, " +
            "SUM(tmp.missedcount) AS missedcount, " +
            "SUM(tmp.shortAnsweredCount) AS shortAnsweredCount, " +
            "CASE WHEN CAST(SUM(tmp.LEGCOUNT)-SUM(tmp.missedcount) AS DECIMAL(19, 4))=0 THEN 0 ELSE " +
            "SUM(tmp.duration) / CAST(SUM(tmp.LEGCOUNT)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) END  " +
            "AS avgduration, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END " +
            "AS avgcost, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(tmp.missedcount) / CAST(SUM(LEGCOUNT) AS float) END " +
            "AS missedcallratio, " +
            "SUM(tmp.answeredcount) AS answeredcount, " +
            "SUM(tmp.faultcount) AS faultcount, " +
            "SUM(tmp.busycount) AS busycount, " +
            "SUM(tmp.usermissedcount) AS usermissedcount, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(tmp.answeredcount) / CAST(SUM(LEGCOUNT) AS float) END     " +
            "AS answeredcallratio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(tmp.shortAnsweredCount) / CAST(SUM(LEGCOUNT) AS float) END     " +
            "AS shortAnsweredRatio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(tmp.faultcount) / CAST(SUM(LEGCOUNT) AS float) END     " +
            "AS faultratio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(tmp.busycount) / CAST(SUM(LEGCOUNT) AS float) END     " +
            "AS busyratio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(tmp.usermissedcount) / CAST(SUM(LEGCOUNT) AS float) END     " +
            "AS usermissedcallratio," +
            "SUM(tmp.CALLCOUNT) AS CALLCOUNT, " +
            "CASE WHEN SUM(tmp.answeredcount) = 0 THEN 0 ELSE SUM(tmp.ANSWER10CALLSUM * tmp.answeredcount) / CAST(SUM(tmp.answeredcount) AS float) END AS ANSWER10CALLSUM, " +
            "CASE WHEN SUM(tmp.notansweredcount) = 0 THEN 0 ELSE SUM(tmp.NOTANSWER10CALLSUM * tmp.notansweredcount) / CAST(SUM(tmp.notansweredcount) AS float) END AS NOTANSWER10CALLSUM ");

    /**
     * Middle level of the plain grand-total query. Together with countEnd2 it groups the tmp2
     * source rows by NOTEID, turning summed wait seconds into a per-note average per answered or
     * unanswered leg. notansweredcount is carried upward only so countStart can weight
     * NOTANSWER10CALLSUM. :hidecallcount becomes 0 or 1 before execution, and 1 forces CALLCOUNT
     * to 0.
     */
    private final StringBuilder countThen = new StringBuilder(" SELECT tmp2.NOTEID, " +
            "SUM(tmp2.LEGCOUNT) AS LEGCOUNT, SUM(tmp2.duration) AS duration, " +
            "SUM(tmp2.cost) AS cost, " +
            "SUM(tmp2.missedcount) AS missedcount, " +
            "SUM(tmp2.answeredcount) AS answeredcount, " +
            "SUM(tmp2.notansweredcount)                                                                    AS notansweredcount, " +
            "SUM(tmp2.shortAnsweredCount) AS shortAnsweredCount, " +
            "SUM(tmp2.faultcount) AS faultcount, " +
            "SUM(tmp2.busycount) AS busycount, " +
            "SUM(tmp2.usermissedcount) AS usermissedcount, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT,   " +
            "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM,  " +
            "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM ");

    /**
     * Per-source aggregate over Outgoingcalls for the plain grand total; the builder appends the
     * filter and GROUP BY nh.ID, nh.HEADER, USERID. Legs are classified as follows: ANSWERCODE 10
     * is answered and anything else is missed; 30 or more is short answered; 20 to 29 with ISFAULT
     * not 1 and a cause code outside the busy list, or null, is user missed. Categories overlap.
     * For example, a leg with code 25, no fault and a non-busy cause adds 1 to missedcount and 1
     * to usermissedcount. LEGORDER 1 marks the legs counted as calls.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END " +
            " AS NOTEID, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 " +
            "ELSE 0 END) AS shortAnsweredCount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1  " +
            "ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1  " +
            "ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 " +
            "ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount," +
            " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR" +
            " CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 " +
            "ELSE 0 END) " +
            " AS usermissedcount," +
            " CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(oc.cost) AS avgcost," +
            " SUM(CASE WHEN oc.LEGORDER = 1 THEN 1  " +
            "ELSE 0 END)   AS CALLCOUNT, " +
            " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Outgoingcalls oc WITH (NOLOCK)" +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Same columns, in the same order as countOutgoing, but read from Incomingcalls, because UNION
     * ALL pairs them by position. ANSWER10CALLSUM adds, for each answered leg, the seconds between
     * STARTDATETIME and ENDDATETIME minus DURATION. For example, 150 s between start and end with
     * DURATION 120 contributes 30. NOTANSWER10CALLSUM does the same for unanswered legs whose
     * start and end differ, and those legs are counted in notansweredcount.
     */
    private final StringBuilder countIncoming = new StringBuilder("SELECT CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        " +
            "AS NOTEID, COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1  ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1  " +
            "ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount," +
            " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode)" +
            " OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) " +
            "THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
            "ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(ic.cost) AS avgcost, " +
            "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END)   AS CALLCOUNT,  " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  " +
            "ELSE 0 END ) AS ANSWER10CALLSUM, " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN " +
            "(DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Incomingcalls ic WITH (NOLOCK)" +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Internal-call aggregate seen from the starter side; the builder groups it by STARTERUSERID.
     * In the NOTEID expression, a NULL nh.ID fails "!= 0" and falls to ELSE. Legs without a note,
     * notes whose title matches no header, and header ID 0 therefore all share NOTEID 0. The LEFT
     * JOINs keep legs that have no note. The note TITLE is converted to a BIGINT header ID, so it
     * has to hold numeric text for the conversion to succeed.
     */
    private final StringBuilder countInts = new StringBuilder("SELECT CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END " +
            " AS NOTEID, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 " +
            "ELSE 0 END) AS shortAnsweredCount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1  " +
            "ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1  " +
            "ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 " +
            "ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount," +
            " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN " +
            "(:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 " +
            "ELSE 0 END) " +
            " AS usermissedcount," +
            " CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(ints.cost) AS avgcost," +
            " SUM(CASE WHEN ints.LEGORDER = 1 THEN 1  " +
            "ELSE 0 END)   AS CALLCOUNT, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls ints WITH (NOLOCK)" +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = ints.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Reads Internalcalls again under the alias inte, from the end side, and the builder groups it
     * by ENDUSERID. With direction ALL and internal calls included, both sides are unioned, so
     * each internal leg contributes one starter-side row and one end-side row to the totals.
     */
    private final StringBuilder countInte = new StringBuilder("SELECT  CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        " +
            "AS NOTEID, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1  " +
            "ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1  ELSE 0 END) AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10  AND " +
            "STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount," +
            " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount," +
            " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) " +
            "THEN 1 ELSE 0 END)  AS usermissedcount," +
            " CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, AVG(inte.cost) AS avgcost,  " +
            "SUM(CASE WHEN inte.LEGORDER = 1 THEN 1 ELSE 0 END)   AS CALLCOUNT,  " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - " +
            "inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls inte WITH (NOLOCK)" +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = inte.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * GROUP BY list for the personnel outgoing fragment, which selects plain per-leg columns next
     * to its single SUM. SQL Server requires every non-aggregated column to appear in GROUP BY,
     * which is why the list names USERID, DURATION, COST, ANSWERCODE, LEGORDER, the times, ISFAULT
     * and CAUSECODE. A plain column added to that fragment must be added here and in
     * queryEndOutgoing too.
     */
    private final StringBuilder countEndOutgoing = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, oc.USERID, oc.DURATION, oc.COST, " +
            "oc.ANSWERCODE, oc.LEGORDER, oc.STARTDATETIME, oc.ENDDATETIME, oc.ISFAULT, oc.CAUSECODE ");
    /**
     * Incoming counterpart of countEndOutgoing, naming the ic columns that
     * uniquePersonnelIncomingQuery selects without aggregation.
     */
    private final StringBuilder countEndIncoming = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, ic.USERID, ic.DURATION, ic.COST, " +
            "ic.ANSWERCODE, ic.LEGORDER, ic.STARTDATETIME, ic.ENDDATETIME, ic.ISFAULT, ic.CAUSECODE ");
    /**
     * Starter-side list groups by STARTERUSERID because uniquePersonnelInternalStarterQuery takes
     * its user from that column.
     */
    private final StringBuilder countEndInts = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, ints.STARTERUSERID, ints.DURATION, ints.COST, " +
            "ints.ANSWERCODE, ints.LEGORDER, ints.STARTDATETIME, ints.ENDDATETIME, ints.ISFAULT, ints.CAUSECODE ");
    /**
     * End-side list groups by ENDUSERID, the user column read by uniquePersonnelInternalEndQuery.
     */
    private final StringBuilder countEndInte = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, inte.ENDUSERID, inte.DURATION, inte.COST, " +
            "inte.ANSWERCODE, inte.LEGORDER, inte.STARTDATETIME, inte.ENDDATETIME, inte.ISFAULT, inte.CAUSECODE ");

    /**
     * Closes the innermost union as tmp2. Both count builders depend on that alias: countThen
     * reads tmp2 columns, and the personnel count builder groups tmp2 into per-note rows.
     */
    private final StringBuilder countEnd = new StringBuilder(" )tmp2 ");

    /**
     * Plain count only: groups tmp2 by NOTEID alone and closes the per-note level as tmp. Headers
     * that resolve to NOTEID 0 therefore collapse into one row.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.NOTEID) tmp");

    /**
     * Middle level of the plain page query, summing per-source rows for each note after queryEnd
     * groups A by NOTE and NOTEID. avgduration divides duration by legs minus missed legs: 10
     * legs, 4 missed and 1200 s give 1200 / 6 = 200. Ratios divide as float and are cast to
     * DECIMAL(19, 4): 3 answered out of 8 legs gives 0.3750. Wait-time columns become per-note
     * averages here.
     */
    private final StringBuilder queryStart = new StringBuilder(" NOTE AS NOTE,  SUM(A.LEGCOUNT) AS LEGCOUNT, " +
            "SUM(A.duration) AS duration, SUM(A.cost) AS cost, NOTEID  AS NOTEID, SUM(A.missedcount) AS missedcount, " +
            "CASE WHEN SUM(LEGCOUNT)-SUM(A.missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT)-SUM(A.missedcount) AS DECIMAL(19, 4)) END " +
            "AS avgduration, SUM(A.answeredcount) AS answeredcount, SUM(A.shortAnsweredCount) AS shortAnsweredCount, " +
            "SUM(A.faultcount) AS faultcount, SUM(A.busycount) AS busycount, SUM(A.usermissedcount) AS usermissedcount," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS shortAnsweredRatio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS faultratio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS busyratio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS usermissedcallratio, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS avgcost, " +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS missedcallratio, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(A.CALLCOUNT) END AS CALLCOUNT,   " +
            "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM,  " +
            "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM ");

    /**
     * Per-source select for the plain page query, grouped by innerGroupBy so each header yields
     * one row per source table. Legs without a usable header get the marker 'without_call_note',
     * which the row mapper replaces with localized text. The column order must match
     * incomingQuery, intsQuery and inteQuery for the UNION ALL to line up.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE," +
            " CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(oc.COST) AS avgcost, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1  ELSE 0 END) AS shortAnsweredCount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1   ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1   ELSE 0 END) AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1  ELSE 0 END) AS notansweredcount," +
            " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1  " +
            "ELSE 0 END)  AS usermissedcount," +
            " SUM(CASE WHEN oc.LEGORDER = 1 THEN 1   ELSE 0 END)   AS CALLCOUNT,  " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  " +
            "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, " +
            "oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Incoming counterpart of outgoingQuery. The user-missed test needs its explicit "IS NULL"
     * branch: casting a NULL cause code gives NULL, and NOT IN against NULL is unknown, which
     * would drop legs with no cause code.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE, " +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, " +
            "COUNT(*) AS LEGCOUNT, " +
            "SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/" +
            "(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, AVG(ic.COST) AS avgcost, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1  ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1  ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1  ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS " +
            "BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1  ELSE 0 END)  AS usermissedcount, " +
            "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1   ELSE 0 END)   AS CALLCOUNT,  " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) " +
            "- ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Incomingcalls ic " +
            "WITH (NOLOCK) LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Internal starter-side select for the plain page query. CALLCOUNT counts only legs with
     * LEGORDER 1, so a call split into 3 legs adds 3 to LEGCOUNT but 1 to CALLCOUNT.
     */
    private final StringBuilder intsQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE," +
            " CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS duration," +
            " SUM(ints.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, AVG(ints.COST) AS avgcost, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1  ELSE 0 END) AS shortAnsweredCount, SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1   ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1   ELSE 0 END) AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1  ELSE 0 END) AS notansweredcount," +
            " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1  " +
            "ELSE 0 END)  AS usermissedcount," +
            " SUM(CASE WHEN ints.LEGORDER = 1 THEN 1   ELSE 0 END)   AS CALLCOUNT,  SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  " +
            "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, " +
            "ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = ints.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Internal end-side select for the plain page query. It is unioned with incoming legs for
     * direction INCOMING, and with all other sources for ALL.
     */
    private final StringBuilder inteQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE, " +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS duration," +
            " SUM(inte.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, AVG(inte.COST) AS avgcost," +
            " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1  ELSE 0 END) AS shortAnsweredCount, SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1   ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1   ELSE 0 END) AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1  ELSE 0 END) AS notansweredcount," +
            " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1  " +
            "ELSE 0 END)  AS usermissedcount," +
            " SUM(CASE WHEN inte.LEGORDER = 1 THEN 1   ELSE 0 END)   AS CALLCOUNT," +
            "  SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
            " ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN " +
            "(DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = inte.NOTEID LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Same column list as countEndOutgoing, used by the personnel page builder. Both must change
     * together with uniquePersonnelOutgoingQuery.
     */
    private final StringBuilder queryEndOutgoing = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, oc.USERID, oc.DURATION, " +
            "oc.COST, oc.ANSWERCODE, oc.LEGORDER, oc.STARTDATETIME, oc.ENDDATETIME, oc.ISFAULT, oc.CAUSECODE ");
    /**
     * Incoming grouping for the personnel page query, kept in step with countEndIncoming.
     */
    private final StringBuilder queryEndIncoming = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, ic.USERID, ic.DURATION, ic.COST," +
            " ic.ANSWERCODE, ic.LEGORDER, ic.STARTDATETIME, ic.ENDDATETIME, ic.ISFAULT, ic.CAUSECODE ");
    /**
     * Starter-side grouping for the personnel page query, grouping by STARTERUSERID.
     */
    private final StringBuilder queryEndInts = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, ints.STARTERUSERID, ints.DURATION," +
            " ints.COST, ints.ANSWERCODE, ints.LEGORDER, ints.STARTDATETIME, ints.ENDDATETIME, ints.ISFAULT, ints.CAUSECODE ");
    /**
     * End-side grouping for the personnel page query, grouping by ENDUSERID.
     */
    private final StringBuilder queryEndInte = new StringBuilder(" GROUP BY nh.ID, nh.HEADER, inte.ENDUSERID, inte.DURATION, " +
            "inte.COST, inte.ANSWERCODE, inte.LEGORDER, inte.STARTDATETIME, inte.ENDDATETIME, inte.ISFAULT, inte.CAUSECODE ");
    /**
     * Closes the source union as A and groups it by note, so rows of the same header from
     * outgoing, incoming and internal sources merge into one grid row. In the personnel builder,
     * this grouping is what COUNT(DISTINCT USERID) counts over.
     */
    private final StringBuilder queryEnd = new StringBuilder(") A GROUP BY A.NOTE, A.NOTEID ");

    /**
     * Closes the per-note level as B, which turns computed names such as answeredcallratio into
     * plain columns of B for the filter and ORDER BY appended after it.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" )B ");

    /**
     * setOrderAndSort output is appended right after "B.", so every key it returns has to be a
     * column of B. SQL Server accepts OFFSET and FETCH only after an ORDER BY, which is why every
     * sort path emits a key.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY B.");

    /**
     * Groups the plain page sources by header only, folding users together. The plain count
     * sources also group by user, but both reach the same per-note sums once the outer level
     * regroups.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("GROUP BY nh.HEADER, nh.ID ");

    /**
     * Outermost select of the personnel grand total, reading the per-note rows named tmp.
     * uniquePersonnelCount is a sum over notes, so a user who answered under two notes counts
     * twice here. avgDurationPersonnel divides total duration by that sum: 3600 s over a sum of 4
     * gives 900. Wait times are weighted back by count, as in countStart.
     */
    private final StringBuilder uniquePersonnelCountQuery = new StringBuilder("SELECT COUNT(*) AS rcount," +
            "SUM(uniquePersonnelCount) AS uniquePersonnelCount," +
            "SUM(LEGCOUNT) AS LEGCOUNT," +
            "SUM(CALLCOUNT) AS CALLCOUNT," +
            "SUM(duration) AS duration," +
            "SUM(cost) AS cost," +
            "SUM(shortAnsweredCount) AS shortAnsweredCount," +
            "SUM(missedcount) AS missedcount," + "" +
            "SUM(answeredcount) AS answeredcount," +
            "SUM(notansweredcount) AS notansweredcount," +
            "SUM(faultcount) AS faultcount," +
            "SUM(busycount) AS busycount," +
            "SUM(usermissedcount) AS usermissedcount," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS shortAnsweredRatio," +
            "CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) END " + "" +
            "AS avgDurationPersonnel," +
            "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END " +
            "AS avgduration," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS faultratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " + "" +
            "AS busyratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS usermissedcallratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END " +
            "AS avgcost," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS missedcallratio," +
            "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM * answeredcount) AS float) / CAST(SUM(answeredcount) AS float) end " +
            "AS ANSWER10CALLSUM," +
            "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM * notansweredcount) AS float) / CAST(SUM(notansweredcount) AS float) end AS NOTANSWER10CALLSUM ");

    /**
     * Per-note level shared by both personnel builders, reading one row per leg. The source
     * fragments give unanswered legs a NULL USERID, and COUNT(DISTINCT) skips NULLs, so only
     * answering users are counted. Example: user 5 answers twice and user 7 misses once, giving 1.
     * avgDurationPersonnel divides the note's duration by that count.
     */
    private final StringBuilder uniquePersonnelQueryStart = new StringBuilder("  NOTE, " +
            "NOTEID, " +
            "COUNT(DISTINCT USERID) AS uniquePersonnelCount," +
            "SUM(LEGCOUNT) AS LEGCOUNT," +
            "SUM(CALLCOUNT) AS CALLCOUNT," +
            "SUM(duration) AS duration," +
            "SUM(cost) AS cost," +
            "SUM(shortAnsweredCount) AS shortAnsweredCount," +
            "SUM(missedcount) AS missedcount," +
            "SUM(answeredcount) AS answeredcount," +
            "SUM(notansweredcount) AS notansweredcount," +
            "SUM(faultcount) AS faultcount," +
            "SUM(busycount) AS busycount," +
            "SUM(usermissedcount) AS usermissedcount," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            " AS answeredcallratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS shortAnsweredRatio," +
            "CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END " +
            "AS avgDurationPersonnel," +
            "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END " +
            "AS avgduration," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS faultratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS busyratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS usermissedcallratio," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END " +
            "AS avgcost," +
            "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
            "AS missedcallratio," +
            "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end " +
            "AS ANSWER10CALLSUM," +
            "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end " +
            "AS NOTANSWER10CALLSUM ");

    /**
     * Personnel outgoing source emitting one row per leg: LEGCOUNT is the literal 1 and each
     * category is a 0/1 flag, so the outer SUMs count legs. CALLCOUNT is the only aggregate, which
     * is why every other selected column must appear in countEndOutgoing or queryEndOutgoing.
     */
    private final StringBuilder uniquePersonnelOutgoingQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' " +
            "ELSE nh.HEADER END AS NOTE, " +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, " +
            "CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                 " +
            " AS USERID," +
            "1                                                               " +
            " AS LEGCOUNT," +
            "SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END)                " +
            "AS CALLCOUNT," +
            " oc.DURATION                                                     " +
            " AS duration," +
            "oc.COST                                                         " +
            "AS cost," +
            "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
            " AS shortAnsweredCount," +
            "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
            " AS missedcount," +
            "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                 " +
            " AS answeredcount," +
            "CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 " +
            "   ELSE 0 END                                                   AS notansweredcount," +
            "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
            " AS faultcount," +
            "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
            " AS busycount," +
            "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR " +
            "CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1    " +
            " ELSE 0 END                                                   AS usermissedcount," +
            "CASE WHEN (oc.ANSWERCODE = 10) THEN     (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION   " +
            " ELSE 0 END                                                   AS ANSWER10CALLSUM," +
            "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION    " +
            "ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Incoming personnel source. USERID is kept only for answered legs (ANSWERCODE 10), so a user
     * who merely missed a leg adds nothing to uniquePersonnelCount.
     */
    private final StringBuilder uniquePersonnelIncomingQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN " +
            "'without_call_note' ELSE nh.HEADER END AS NOTE," +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, " +
            "CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                 " +
            " AS USERID," +
            "1                                                               " +
            " AS LEGCOUNT," +
            "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END)                " +
            "AS CALLCOUNT," +
            " ic.DURATION                                                     " +
            " AS duration," +
            "ic.COST                                                         " +
            "AS cost," +
            "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
            " AS shortAnsweredCount," +
            "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
            " AS missedcount," +
            "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                 " +
            " AS answeredcount," +
            "CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 " +
            "   ELSE 0 END                                                   AS notansweredcount," +
            "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
            " AS faultcount," +
            "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
            " AS busycount," +
            "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR " +
            "CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1    " +
            " ELSE 0 END                                                   AS usermissedcount," +
            "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION   " +
            " ELSE 0 END                                                   AS ANSWER10CALLSUM," +
            "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION    " +
            "ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Starter-side personnel source. CALLCOUNT is the literal 0, so internal legs never raise the
     * call count in personnel reports, unlike intsQuery, which counts LEGORDER 1 legs. The user
     * comes from STARTERUSERID.
     */
    private final StringBuilder uniquePersonnelInternalStarterQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID " +
            "= 0 THEN " +
            "'without_call_note' ELSE nh.HEADER END AS NOTE," +
            " CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, " +
            "CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END        " +
            " AS USERID," +
            "1                                                               " +
            " AS LEGCOUNT," +
            "0                                                               " +
            " AS CALLCOUNT," +
            "ints.DURATION                                                    " +
            " AS duration," +
            "ints.COST                                                       " +
            " AS cost," +
            "CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
            " AS shortAnsweredCount," +
            "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
            " AS missedcount," +
            "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                 " +
            " AS answeredcount," +
            "CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 " +
            "   ELSE 0 END                                                   AS notansweredcount," +
            "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
            " AS faultcount," +
            "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
            " AS busycount," +
            "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN " +
            "(:busyCode) OR " +
            "CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1    " +
            " ELSE 0 END                                                   AS usermissedcount," +
            "CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION   " +
            " ELSE 0 END                                                   AS ANSWER10CALLSUM," +
            "CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION    " +
            "ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = ints.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * End-side personnel source taking ENDUSERID. Within one note, COUNT(DISTINCT USERID) merges
     * equal IDs across all unioned sources, so a user seen as both starter and receiver counts
     * once.
     */
    private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN " +
            "'without_call_note' ELSE nh.HEADER END AS NOTE," +
            " CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END        AS NOTEID, " +
            "CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END               " +
            " AS USERID," +
            "1                                                               " +
            " AS LEGCOUNT," +
            "0                                                               " +
            " AS CALLCOUNT," +
            "inte.DURATION                                                    " +
            " AS duration," +
            "inte.COST                                                       " +
            " AS cost," +
            "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
            " AS shortAnsweredCount," +
            "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
            " AS missedcount," +
            "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                 " +
            " AS answeredcount," +
            "CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 " +
            "   ELSE 0 END                                                   AS notansweredcount," +
            "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
            " AS faultcount," +
            "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
            " AS busycount," +
            "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN " +
            "(:busyCode) OR " +
            "CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1    " +
            " ELSE 0 END                                                   AS usermissedcount," +
            "CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION   " +
            " ELSE 0 END                                                   AS ANSWER10CALLSUM," +
            "CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION    " +
            "ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = inte.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");

    /**
     * Returns one page of per-note grid rows. A true flag uses the plain builder, which has no
     * personnel columns; false uses the personnel builder. The context user's locale selects the
     * "messages" bundle, which must contain without_call_note or getString throws
     * MissingResourceException when that marker appears.
     */
    @Override
    public List<DetailedNoteCallEntity> getCallNotesDetails(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        // The flag's meaning is inverted against the builder name: true selects
        // reportNotesQueryDelegator, and false selects uniquePersonnelQueryBuilder.
        StringBuilder query = isUniquePersonnelHidden ? reportNotesQueryDelegator(request) : uniquePersonnelQueryBuilder(request);
        User user = ContextManager.get().getUser();
        // Loaded once per call, outside the mapper, so every row reuses the same bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        return jdbcTemplate.query(query.toString(), (RowMapper<DetailedNoteCallEntity>) (resultSet, rowNum) -> {
            // getInt returns 0 for SQL NULL, so getObject is checked first to keep a missing ID as
            // null.
            Integer noteId = resultSet.getObject("NOTEID") == null ? null : resultSet.getInt("NOTEID");
            // The marker is matched ignoring case and swapped for the localized label. Other
            // headers pass through unchanged, and a NULL note stays null.
            String note = resultSet.getObject("NOTE") == null ? null : resultSet.getString("NOTE").equalsIgnoreCase("without_call_note")
                    ? bundle.getString("without_call_note") : resultSet.getString("NOTE");
            // Capped at five because the entity has five optional slots. For example, 7
            // definitions give 5, and the flag being off gives 0, leaving every optional slot
            // null.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            // A fresh model per row, so one row's optional values never carry over to the next.
            ReportModel tmp = new ReportModel();
            // With a last argument of false, this fills the row-level collector read below;
            // getTotal passes true and reads the grand-total collector instead.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);
            // callCount is forced to 0 whenever internal calls are shown. The personnel fields are
            // read only when the personnel builder ran, because the plain query has no
            // uniquePersonnelCount or avgDurationPersonnel column and reading one would throw
            // SQLException. duration is read as a long before becoming text.
            return DetailedNoteCallEntity.builder().note(ActionableData.builder().text(note).values(ReportUtility.buildActionableDataValue("content", "noteHeader", noteId)).build()).legCount(resultSet.getInt("LEGCOUNT"))
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getInt("CALLCOUNT"))
                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : resultSet.getInt("uniquePersonnelCount")).avgDurationPerPersonnel(isUniquePersonnelHidden ? 0f : resultSet.getFloat("avgDurationPersonnel")).duration(String.valueOf(resultSet.getLong("duration"))).cost(resultSet.getString("cost")).avgCost(resultSet.getString("avgcost"))
                    .avgDurationDb(resultSet.getFloat("avgduration")).missedCallRatios(resultSet.getFloat("missedcallratio"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .shortDurationCallCount(resultSet.getInt("shortAnsweredCount"))
                    .shortDurationCallRatios(resultSet.getFloat("shortAnsweredRatio"))
                    .answeredCallCount(resultSet.getInt("answeredcount"))
                    .answeredCallRatios(resultSet.getFloat("answeredcallratio"))
                    .unansweredCallCount(resultSet.getInt("usermissedcount"))
                    .unansweredCallRatios(resultSet.getFloat("usermissedcallratio"))
                    .faultCount(resultSet.getInt("faultcount")).faultRatios(resultSet.getFloat("faultratio"))
                    .busyCount(resultSet.getInt("busycount")).busyRatios(resultSet.getFloat("busyratio"))
                    .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM")).averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null).build();
        });
    }

    /**
     * Returns the single grand-total row. The outer select aggregates without GROUP BY, so it
     * yields exactly one row even with no matching legs, which satisfies queryForObject. In that
     * case getLong and getFloat read the NULL sums as 0, while the faultcount and busycount
     * strings come back null.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        // Uses the same flag convention as getCallNotesDetails: true builds the plain totals
        // query, and false builds the personnel totals query with uniquePersonnel columns.
        StringBuilder query = isUniquePersonnelHidden ? reportCountNotesQueryDelegator(request) : uniquePersonnelCountQueryBuilder(request);
        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> {
            // Same five-slot cap as the page mapper, applied to the grand-total optional values.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // true asks for grand-total values, which are read from
            // getGrandTotalOptionalValueCollector below.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet,
                    false, true);
            // Long.parseLong("0") yields 0, so the call count is blanked whenever internal calls
            // are shown, matching the page rows.
            return CountsOfReports
                    .builder()
                    .callCount(request.isShowInternalCalls() ? Long.parseLong("0") : resultSet.getLong("CALLCOUNT"))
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
                    .shortDurationCount(resultSet.getLong("shortAnsweredCount"))
                    .shortDurationRatio(resultSet.getFloat("shortAnsweredRatio"))
                    .unansweredCallCount(resultSet.getLong("usermissedcount"))
                    .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                    .faultCounts(resultSet.getString("faultcount"))
                    .faultRatio(resultSet.getFloat("faultratio"))
                    .busyCount(resultSet.getString("busycount"))
                    .busyRatio(resultSet.getFloat("busyratio"))
                    .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : resultSet.getInt("uniquePersonnelCount"))
                    .avgDurationPersonnel(isUniquePersonnelHidden ? 0f : resultSet.getFloat("avgDurationPersonnel"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });
    }

    /**
     * Builds the personnel grand-total query as three levels. One row per leg from each selected
     * source is unioned as tmp2. tmp2 is grouped into per-note rows named tmp. tmp is collapsed
     * into one row by uniquePersonnelCountQuery. Grand-total custom formulas go in the outermost
     * select, and per-note custom formulas in the middle one.
     */
    private StringBuilder uniquePersonnelCountQueryBuilder(CallListReportNuxtRequest request) {
        // Internal legs join in only when the request shows internal calls and ReportHelper also
        // allows them for this entry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // One clauses object supplies the leading WITH text, each source's filter text and the
        // hide flag, so all parts of the query share the same filters.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        // The flag is 0 or 1 and later replaces :hidecallcount, where 1 zeroes CALLCOUNT.
        int isHide = BigDecimal.ZERO.intValue();
        if (clauses.getHideCallCount()) isHide = BigDecimal.ONE.intValue();
        // Definition i appends ", formula placeholder" to the per-note select and ", grandFormula
        // GRANDTOTALplaceholder" to the total select, in list order. For example, placeholder P
        // gives the columns P and GRANDTOTALP.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula());
                customColumnFormulasAndNames.append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula());
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Order matters: the WITH text first, then the outer total select and its custom totals,
        // then "FROM (", the per-note select and its custom columns, then "FROM (" opening the leg
        // union.
        countQuery
                .append(clauses.getWithData())
                .append(uniquePersonnelCountQuery)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(select)
                .append(uniquePersonnelQueryStart)
                .append(customColumnFormulasAndNames)
                .append(from);
        // Each branch writes the union of sources for one direction and relies on the shared tail
        // below to close it.
        switch (request.getDirection()) {
            case ALL:
                countQuery
                        .append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(countEndOutgoing)
                        .append(union)
                        .append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming())
                        .append(countEndIncoming);
                // ALL with internal calls adds both internal sides, each with its own filter text
                // and GROUP BY list.
                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter())
                            .append(countEndInts)
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd())
                            .append(countEndInte);
                }
                break;
            // Outgoing legs pair only with the internal starter side.
            case OUTGOING:
                countQuery
                        .append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(countEndOutgoing);
                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter())
                            .append(countEndInts);
                }
                break;
            // Incoming legs pair only with the internal end side.
            case INCOMING:
                countQuery
                        .append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming())
                        .append(countEndIncoming);
                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd())
                            .append(countEndInte);
                }
                break;
            default:
                countQuery = new StringBuilder();
                break;
        }

        // Closes the leg union as tmp2, groups it into per-note rows closed as tmp, and then adds
        // the org value filter built with true for the totals query.
        countQuery.append(countEnd)
                .append(groupBy)
                .append(" NOTE, NOTEID) tmp ")
                .append(NotesCallReportsUtility.callDetailsOrgValueFilterWhereClause(request, true));

        // Inline the call count flag and busy cause codes into the named placeholders
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode",
                busyCodeList(request.getBusyArrayStr())));
        // Replacement happens before this call, so turnQueryIntoArchive receives text with no
        // placeholders left.
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        // The logged text includes the inlined busy codes and flag exactly as executed.
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds one page of personnel rows: one row per leg is grouped per note as A, wrapped as B,
     * then filtered, sorted and paged with OFFSET and FETCH.
     */
    private StringBuilder uniquePersonnelQueryBuilder(CallListReportNuxtRequest request) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // Strips a leading "-" so the key can be matched. "-cost" becomes "cost", and
        // setOrderAndSort later reads the original sort to choose DESC.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        String offset = String.valueOf((request.getPage() - 1) * request.getPerPage());
        int isHide = BigDecimal.ZERO.intValue();
        if (clauses.getHideCallCount()) isHide = BigDecimal.ONE.intValue();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula());
                customColumnFormulasAndNames.append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula());
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Opens SELECT * FROM ( personnel per-note select and custom columns FROM ( ; the leg
        // union follows, and queryEnd then queryEnd2 close both levels.
        query
                .append(clauses.getWithData())
                .append(select)
                .append(all)
                .append(from)
                .append(select)
                .append(uniquePersonnelQueryStart)
                .append(customColumnFormulasAndNames)
                .append(from);
        // Each direction branch closes A and B itself, unlike the count builder, which shares one
        // tail.
        switch (request.getDirection()) {
            case ALL:
                query
                        .append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(queryEndOutgoing)
                        .append(union)
                        .append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming())
                        .append(queryEndIncoming);
                if (includeInternal) {
                    query
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter())
                            .append(queryEndInts)
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd())
                            .append(queryEndInte);
                }
                // queryEnd groups A per note and queryEnd2 names the result B for the tail below.
                query
                        .append(queryEnd)
                        .append(queryEnd2);
                break;
            case OUTGOING:
                query
                        .append(select)
                        .append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(queryEndOutgoing);
                if (includeInternal) {
                    query
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter())
                            .append(queryEndInts);
                }
                // Same closing as the ALL branch.
                query.append(queryEnd).append(queryEnd2);
                break;
            case INCOMING:
                query
                        .append(select)
                        .append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming())
                        .append(queryEndIncoming);
                if (includeInternal) {
                    query
                            .append(union)
                            .append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd())
                            .append(queryEndInte);
                }
                query.append(queryEnd).append(queryEnd2);
                break;
            default:
                query = new StringBuilder();
                break;
        }
        var sizeOfReports = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(BigDecimal.ONE.intValue()) && Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop();
        // The org filter built with false applies to B rows. The sort key follows "ORDER BY B.",
        // and ReportHelper.resolveOffset and resolveFetch supply the row counts for paging.
        query.append(NotesCallReportsUtility.callDetailsOrgValueFilterWhereClause(request, false))
                .append(queryEnd3)
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Placeholders occur in several fragments, so they are replaced only after the full text
        // exists. String.replace swaps every occurrence.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode",
                busyCodeList(request.getBusyArrayStr())));
        // Archive conversion runs last, on the fully inlined and paged text.
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the plain grand total. Each source is aggregated per header and user, unioned as
     * tmp2, regrouped per NOTEID as tmp by countThen, and collapsed into one row by countStart.
     */
    private StringBuilder reportCountNotesQueryDelegator(CallListReportNuxtRequest request) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        int isHide = BigDecimal.ZERO.intValue();
        if (clauses.getHideCallCount()) isHide = BigDecimal.ONE.intValue();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula());
                customColumnFormulasAndNames.append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula());
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Same opening order as the personnel count builder, but with the countStart and countThen
        // fragments.
        countQuery
                .append(clauses.getWithData())
                .append(countStart)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(countThen)
                .append(customColumnFormulasAndNames)
                .append(from);
        // The per-source GROUP BY text is written inline here, not taken from the countEnd fields,
        // because these sources are already aggregates.
        switch (request.getDirection()) {
            case ALL:
                // The filter text sits between the joins and GROUP BY, so it restricts legs before
                // they are summed.
                countQuery.append(countOutgoing).append(clauses.getOutgoing()).append(groupBy).append(" nh.ID, nh.HEADER, USERID");
                countQuery.append(union).append(countIncoming).append(clauses.getIncoming()).append(groupBy).append(" nh.ID, nh.HEADER, USERID");
                // Internal sides group by STARTERUSERID and ENDUSERID, the user columns of each
                // side.
                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append(" nh.ID, nh.HEADER, STARTERUSERID")
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append(" nh.ID, nh.HEADER,  ENDUSERID");
                }
                // Every branch closes tmp2, groups per NOTEID into tmp, and adds the totals org
                // filter.
                countQuery.append(countEnd).append(countEnd2)
                        .append(NotesCallReportsUtility.callDetailsOrgValueFilterWhereClause(request, true));
                break;
            case OUTGOING:
                // Outgoing legs plus, when allowed, internal starter legs.
                countQuery.append(countOutgoing).append(clauses.getOutgoing()).append(groupBy).append(" nh.ID, nh.HEADER,  USERID");
                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append(" nh.ID, nh.HEADER,  STARTERUSERID");
                }
                countQuery.append(countEnd).append(countEnd2)
                        .append(NotesCallReportsUtility.callDetailsOrgValueFilterWhereClause(request, true));
                break;
            case INCOMING:
                // Incoming legs plus, when allowed, internal end legs.
                countQuery.append(countIncoming).append(clauses.getIncoming()).append(groupBy).append(" nh.ID, nh.HEADER, USERID");
                if (includeInternal) {
                    countQuery
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append(" nh.ID, nh.HEADER,  ENDUSERID");
                }
                countQuery.append(countEnd).append(countEnd2)
                        .append(NotesCallReportsUtility.callDetailsOrgValueFilterWhereClause(request, true));
                break;
            default:
                countQuery = new StringBuilder();
                break;
        }

        // Same text replacement as the other builders, so the :busyCode lists in every source get
        // the same codes.
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode",
                busyCodeList(request.getBusyArrayStr())));
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds one page of plain per-note rows: per-header aggregates of each source are unioned as
     * A, summed per note, wrapped as B, then filtered, sorted and paged.
     */
    private StringBuilder reportNotesQueryDelegator(CallListReportNuxtRequest request) {
        // The sign is removed only for matching the key; the direction is still read from
        // request.getSort() in setOrderAndSort.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        // Uses the same internal-call gate as the other builders, so pages and totals cover the
        // same legs.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = BigDecimal.ZERO.intValue();
        if (clauses.getHideCallCount()) isHide = BigDecimal.ONE.intValue();
        String offset = String.valueOf((request.getPage() - 1) * request.getPerPage());
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula());
                customColumnFormulasAndNames.append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula());
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        // Opens SELECT * FROM ( queryStart and custom columns FROM ( ; the per-source selects come
        // next.
        query
                .append(clauses.getWithData())
                .append(select)
                .append(all)
                .append(from)
                .append(select)
                .append(queryStart)
                .append(customColumnFormulasAndNames)
                .append(from);
        // Each branch unions per-header source rows grouped by innerGroupBy, then closes A and B.
        switch (request.getDirection()) {
            case ALL:
                query.append(select);
                // One row per header for the outgoing source; queryStart later sums these rows per
                // note.
                query.append(outgoingQuery).append(clauses.getOutgoing()).append(innerGroupBy);
                query.append(union).append(select);
                query.append(incomingQuery).append(clauses.getIncoming()).append(innerGroupBy);
                // Both internal sides are added only in ALL, each with its own filter text.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery).append(clauses.getInternalStarter()).append(innerGroupBy);
                    query.append(union).append(select);
                    query.append(inteQuery).append(clauses.getInternalEnd()).append(innerGroupBy);
                }
                // queryEnd merges the source rows per note, and queryEnd2 exposes them as B.
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            case OUTGOING:
                query.append(select);
                query.append(outgoingQuery).append(clauses.getOutgoing()).append(innerGroupBy);
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery).append(clauses.getInternalStarter()).append(innerGroupBy);
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            case INCOMING:
                query.append(select);
                query.append(incomingQuery).append(clauses.getIncoming()).append(innerGroupBy);
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(inteQuery).append(clauses.getInternalEnd()).append(innerGroupBy);
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            default:
                query = new StringBuilder();
                break;
        }
        var sizeOfReports = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(BigDecimal.ONE.intValue()) && Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop();
        // Same tail as the personnel page query, so the two page builders filter, sort and page
        // alike.
        query.append(NotesCallReportsUtility.callDetailsOrgValueFilterWhereClause(request, false))
                .append(queryEnd3)
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Replaces :hidecallcount in queryStart and every :busyCode in the sources.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode",
                busyCodeList(request.getBusyArrayStr())));
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Turns the request's comma-separated busy codes into the body of an SQL IN list. " 17, 21"
     * becomes "17,21" and "007" becomes "7". A trailing comma is harmless because split drops
     * trailing empty strings. An empty middle entry or non-numeric text makes Long.parseLong throw
     * NumberFormatException, so no query is built.
     */
    private static String busyCodeList(String busyArrayStr) {
        // With 0.5, busycount is 0 for every leg, and NOT IN (0.5) holds for every non-null cause.
        // User-missed legs then depend only on the answer code and fault flag.
        if (busyArrayStr == null || busyArrayStr.isBlank()) {
            // a non-integer value that no cause code can equal
            return "0.5";
        }
        // Each entry is written back from its parsed long, so only digits and a minus sign reach
        // the SQL text.
        StringJoiner joiner = new StringJoiner(",");
        for (String code : busyArrayStr.split(",")) {
            // trim allows spaces around commas; any other character fails the parse.
            joiner.add(String.valueOf(Long.parseLong(code.trim())));
        }
        return joiner.toString();
    }

    // Maps the requested sort key to a column of the outer "B" result set; unknown keys fall back to NOTE
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
        // The result is appended directly after "ORDER BY B.", so it must start with a column of
        // B.
        StringBuilder orderKey = new StringBuilder();
        // A null sort becomes the empty string and falls into the default branch. The case
        // branches can call request.getSort() because a matched key came from a non-null sort.
        switch (Objects.toString(tempSort, "")) {
            // Each case maps a grid key to its column and reads the sign of the original sort:
            // "-callCount" gives "CALLCOUNT DESC" and "callCount" gives "CALLCOUNT ASC".
            case "callCount":
                orderKey.append("CALLCOUNT")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append("LEGCOUNT")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallCount":
                orderKey.append("answeredcount")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallRatio":
                orderKey.append("answeredcallratio")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgResponseTime":
                orderKey.append("ANSWER10CALLSUM")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCount":
                orderKey.append("missedcount")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallRatio":
                orderKey.append("missedcallratio")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallCount":
                orderKey.append("usermissedcount")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallRatio":
                orderKey.append("usermissedcallratio")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgUnansweredTime":
                orderKey.append("NOTANSWER10CALLSUM")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallCount":
                orderKey.append("shortAnsweredCount")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallRatio":
                orderKey.append("shortAnsweredRatio")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyCount":
                orderKey.append("busycount")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyRatio":
                orderKey.append("busyratio")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultCount":
                orderKey.append("faultcount")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultRatio":
                orderKey.append("faultratio")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderKey.append("duration")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDuration":
                orderKey.append("avgduration")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderKey.append("cost")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgCost":
                orderKey.append("avgcost")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "uniquePersonnelCount":
                orderKey.append("uniquePersonnelCount")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDurationPerPerson":
                orderKey.append("avgDurationPersonnel")
                        .append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Keys optional1 to optional5 are honoured only when the request has custom column
            // definitions; any other key sorts by NOTE ascending.
            default:
                // Only exact matches of optional1 to optional5 pick a custom column; any other key
                // leaves orderKey empty.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort)) {
                        orderKey.append("optional1")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(tempSort)) {
                        orderKey.append("optional2")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(tempSort)) {
                        orderKey.append("optional3")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(tempSort)) {
                        orderKey.append("optional4")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(tempSort)) {
                        orderKey.append("optional5")
                                .append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    // An unknown key with custom columns present falls back to NOTE ascending, so
                    // OFFSET and FETCH still follow an ORDER BY.
                    if (orderKey.isEmpty()) {
                        orderKey.append(" NOTE ASC");
                    }
                    break;
                } else {
                    // Without custom columns, every unrecognized key sorts by NOTE ascending.
                    orderKey.append(" NOTE ").append("asc");
                }
        }
        // A new builder per call, so nothing from one request's sort carries into the next.
        return orderKey;
    }
}
