/*
 * Builds and runs SQL Server report queries that total call legs per department from
 * Outgoingcalls, Incomingcalls and Internalcalls. It serves a paged list, a one-row grand total, a
 * paged per-detail breakdown and two unique-personnel chart queries. Each public method picks a
 * private builder. The builder joins the shared StringBuilder fragments in a fixed nesting order,
 * adds filter text from CallListFilterSelectorNuxt and swaps :hidecallcount and :busyCode by plain
 * text. The list, total and detail builders then pass the text through turnQueryIntoArchive before
 * JdbcTemplate runs it. Row mappers read columns by the aliases the fragments define, so a renamed
 * alias must be renamed in its mapper too.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// SQL text fragments for department call statistics: the per-call-type select lists,
// the group-by and ordering clauses, and the unique personnel query pieces.
/**
 * Builds SQL Server report queries over outgoing, incoming and internal call legs, all read WITH
 * (NOLOCK), so totals can include uncommitted rows. The :busyCode list and the :hidecallcount flag
 * must be bound on every query that uses these fragments. :hidecallcount = 1 forces CALLCOUNT to
 * 0.
 *
 * Holds the SQL fragment builders used to assemble the detailed department call report queries.
 *
 * This repository runs the department call report queries for the Nuxt request. The SQL fragment
 * fields are shared by every call on this instance.
 *
 * Spring registers this class as a repository bean. The shown part builds the sort clause for the
 * detailed department call report.
 */
@Repository
public class DetailedDepartmentCallNuxtRepository implements IDetailedDepartmentCallNuxtRepository, LoggerSupport {

    /**
     * Values of request.getDirection() matched by every builder's switch. ALL unions the outgoing
     * and incoming sources, plus both internal sides when internal calls are included. Any value
     * other than these three takes the default branch, which leaves or resets the builder to empty
     * text.
     */
    private static final int ALL = 0;
    /**
     * OUTGOING reads Outgoingcalls. When internal calls are included it adds only the starter side
     * of Internalcalls (alias ints, department STARTERDEPTID).
     */
    private static final int OUTGOING = 1;
    /**
     * INCOMING reads Incomingcalls. When internal calls are included it adds only the end side of
     * Internalcalls (alias inte, department ENDDEPTID).
     */
    private static final int INCOMING = 2;

    /**
     * Runs each built query as plain SQL text with no bind arguments. Every placeholder is
     * substituted into the string before execution, so nothing named :x may be left in the text.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Closes the per-source union aliased dep that follows detailsContinue. It groups those rows
     * by department, DETAIL and YEAR, then closes derived table B. It is the month and quarter
     * variant of groupByDetailsCom, and its YEAR column comes from yearQuery, which those
     * breakdowns prepend to every source select.
     */
    private final StringBuilder groupByDetailsComYear = new StringBuilder(" ) dep GROUP BY DEPARTMENTID, DEPARTMENTNAME," +
            "DEPARTMENTCODE, DETAIL,YEAR) B ");

    /**
     * Second closing fragment of the detail query. First comes the GROUP BY for the SELECT
     * DISTINCT level opened by detailMainQuery1; it lists every plain column so SUM(USERIDCOUNT)
     * can sit beside the window sums. Then it closes C, D and E, LEFT JOINs HUNT for
     * UNIQUEPERSONCOUNTBYORGANIZATION and opens the GROUP BY of the detail-start level. It ends in
     * a comma because a detail expression fragment is appended next.
     */
    private final StringBuilder groupByDetails = new StringBuilder( "GROUP BY DEPARTMENTNAME,DEPARTMENTCODE," +
            "DEPARTMENTID,DETAIL,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount,answeredcallratio,ANSWER10CALLSUM," +
            "missedcount,missedcallratio,usermissedcount,usermissedcallratio, NOTANSWER10CALLSUM,shortAnsweredCount," +
            "shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
            "LEFT JOIN HUNT hunt on hunt.HDEPARTMENTID = E.DEPARTMENTID GROUP BY DEPARTMENTNAME,DEPARTMENTCODE, " +
            "E.DEPARTMENTID, LEGCOUNT, MISSEDCOUNT, DURATION, LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, " +
            "AVGANSWERCALL, USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    /**
     * Same closing sequence as groupByDetails, with YEAR in both GROUP BY lists. It is used for
     * month and quarter breakdowns, whose inner selects carry YEAR. Without YEAR here, SQL Server
     * would reject the YEAR column selected by detailStartYear and detailMainQueryYear.
     */
    private final StringBuilder groupByDetailsYears = new StringBuilder("GROUP BY DEPARTMENTNAME,DEPARTMENTCODE," +
            "DEPARTMENTID,DETAIL,YEAR,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount,answeredcallratio,ANSWER10CALLSUM," +
            "missedcount,missedcallratio,usermissedcount,usermissedcallratio, NOTANSWER10CALLSUM,shortAnsweredCount," +
            "shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
            "LEFT JOIN HUNT hunt on hunt.HDEPARTMENTID = E.DEPARTMENTID GROUP BY DEPARTMENTNAME, DEPARTMENTCODE," +
            "E.DEPARTMENTID, LEGCOUNT,YEAR, MISSEDCOUNT, DURATION, LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, " +
            "CALLCOUNT, AVGANSWERCALL, USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    private final StringBuilder groupByDetailsDetail = new StringBuilder("CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE " +
            "DETAIL END ");

    /**
     * Paired with detailStartQueryWithoutDiger for the days and hours breakdowns. Details are
     * grouped as they are there, so no rows are merged.
     */
    private final StringBuilder groupByDetailsDetailWithoutDiger = new StringBuilder(" DETAIL ");

    /**
     * Paired with detailStartYear for month and quarter breakdowns, so each detail stays separate
     * per YEAR.
     */
    private final StringBuilder groupByDetailsYear = new StringBuilder(" DETAIL,YEAR ");

    /**
     * Finishes the detail-start GROUP BY with DISTINCTCOUNT, the HUNT count and RROWNO, and closes
     * G. Next comes a GROUP BY over every column of the ratioDetail level, which closes F. Then it
     * joins HUNT again and joins GRANDTOTAL ON 1=1. GRANDTOTAL is an aggregate with no GROUP BY
     * and holds exactly one row, so each result row gains GRANDTOTALPERSONNELCOUNT without any row
     * being duplicated.
     */
    private final StringBuilder groupByDetails2 = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY DEPARTMENTID,DEPARTMENTNAME,DEPARTMENTCODE,DETAIL,USERIDCOUNT,AVGDURATIONPERSONNEL," +
            "AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT," +
            "ANSWEREDCOUNTDETAIL, SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL," +
            "MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO, NOTANSWERCALLDETAIL," +
            "NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT," +
            "SUMBUSYRATIO,FAULTCOUNTDETAIL, FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION," +
            "COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F LEFT JOIN HUNT hunt ON hunt.HDEPARTMENTID = " +
            "F.DEPARTMENTID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * Year variant of groupByDetails2, with YEAR in its GROUP BY. It is picked by the same month
     * or quarter test as groupByDetailsYears, so both halves of the closing sequence agree.
     */
    private final StringBuilder groupByDetails2Year = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY DEPARTMENTID,DEPARTMENTNAME,DEPARTMENTCODE,DETAIL,YEAR,USERIDCOUNT,AVGDURATIONPERSONNEL," +
            "AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT," +
            "ANSWEREDCOUNTDETAIL, SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL," +
            "MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO, NOTANSWERCALLDETAIL," +
            "NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT," +
            "SUMBUSYRATIO,FAULTCOUNTDETAIL, FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION," +
            "COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F LEFT JOIN HUNT hunt ON hunt.HDEPARTMENTID = " +
            "F.DEPARTMENTID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * Closes the two SELECT * wrappers, aliased H and I, that carry the custom column formulas and
     * their grand totals. It is appended only when no user columns are requested, because the
     * user-column branch never opens those wrappers.
     */
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I ");

    /**
     * Used by month and quarter breakdowns to LEFT JOIN outgoing legs onto each Dim_Date row. A
     * leg belongs to date d when its STARTDATETIME is at or after d.[Date] and before the bound
     * appended right after this text. The LEFT JOIN keeps dates without legs, and those then give
     * LEGCOUNT 0 through COUNT(oc.ID).
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON" +
            " oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");

    /**
     * Incoming counterpart of outgoingJoinQuery, under alias ic so detailsIncomingQuery's columns
     * resolve.
     */
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON " +
            "ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");

    /**
     * Date join for internal legs credited to the starting department. The alias ints matches the
     * columns of detailsintsQuery.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON " +
            "ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");

    /**
     * Date join for internal legs credited to the receiving department. The separate alias inte
     * lets Internalcalls be read a second time for the other side.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON " +
            "inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    /**
     * CTE named UserList, appended after a WITH or after a comma. It holds one row per active user
     * (STATUS = 1) for each department the user belongs to, through the default department or
     * through UserExtension, so a user in two departments yields two rows. The user-column
     * subqueries count and list FIRSTNAME values from it per department.
     */
    private final StringBuilder userColumns = new StringBuilder(" UserList AS (SELECT U.FIRSTNAME, D.DEPARTMENTID, " +
            "U.TITLE, U.USERTYPE, U.PROFILEID  FROM Users U LEFT JOIN UserExtension UE ON U.USERID = UE.USERID JOIN " +
            "Department D ON U.DEFAULTDEPARTMENTID = D.DEPARTMENTID or UE.DEPARTMENTID = D.DEPARTMENTID WHERE U.STATUS = 1 ) ");
    /**
     * Its turnQueryIntoArchive is the last step of the list, total and detail builders. The
     * builder it returns, not the one passed in, is the one logged and run.
     */
    private ReportUtility utility;
    /**
     * Gives the day difference between the start and end dates, which the month and quarter
     * calendar joins need.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Strips the date condition from filter text and produces the three date-bound texts used by
     * the Dim_Date joins.
     */
    private DateReportUtility dateReportUtility;

    /**
     * Keyword fragments shared by all builders. Each carries its own surrounding spaces, so it can
     * be placed next to other fragments without extra spacing.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    /**
     * The bare '*' after a SELECT. The wrappers that use it pass every inner column through, so
     * the mappers can read inner aliases by name.
     */
    private final StringBuilder all = new StringBuilder(" * ");
    /**
     * UNION ALL rather than UNION, because identical rows from different sources must both be
     * counted before the outer selects sum them. UNION would drop one of two equal per-source
     * rows.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    /**
     * Used by the detail and chart builders. The list builders use queryEnd3, which has the same
     * text.
     */
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Used by the count builders, with the grouping column appended directly after it.
     */
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outermost select of the total query; it collapses the per-department rows of tmp into one
     * row. rcount is the number of departments, and ratios divide by the summed leg count COUNT,
     * giving 0 when that is 0. ANSWER10CALLSUM and NOTANSWER10CALLSUM arrive as per-department
     * averages, so they are weighted back by their counts. Example: averages 4 over 10 answered
     * legs and 10 over 30 give (40 + 300) / 40 = 8.5, not the plain mean 7.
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
		"CASE WHEN SUM(tmp.answeredcount) = 0 THEN 0 ELSE SUM(tmp.ANSWER10CALLSUM * tmp.answeredcount) / CAST(SUM(tmp.answeredcount) AS float) END AS ANSWER10CALLSUM, " +
		"CASE WHEN SUM(tmp.notansweredcount) = 0 THEN 0 ELSE SUM(tmp.NOTANSWER10CALLSUM * tmp.notansweredcount) / CAST(SUM(tmp.notansweredcount) AS float) END AS NOTANSWER10CALLSUM ");


    /**
     * Middle level of the total query. It merges the per-source rows of tmp2 into one row per
     * department, so a department with both outgoing and incoming legs counts once in rcount. Its
     * ANSWER10CALLSUM and NOTANSWER10CALLSUM are averages over the department's answered and
     * not-answered legs, and countStart weights them back.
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
     * Per-department aggregate over Outgoingcalls for the total query; the caller groups it on
     * oc.DEPARTMENTID. Rules shared by all per-source fragments: answeredcount is ANSWERCODE 10,
     * missedcount is 20 and up, scount is 30 and up, and usermissedcount is 20 to 29 when not
     * faulty and not busy. The IS NULL test keeps legs with no CAUSECODE, which NOT IN alone would
     * drop as unknown. A leg with ANSWERCODE other than 10 and distinct start and end counts as
     * not answered.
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
     * Incoming version of countOutgoing, with the same columns in the same order. ANSWER10CALLSUM
     * sums, over legs with ANSWERCODE 10, the seconds from STARTDATETIME to ENDDATETIME minus
     * DURATION. Example: a leg from 10:00:00 to 10:02:00 with DURATION 100 adds 20.
     * NOTANSWER10CALLSUM does the same for not-answered legs.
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
     * Internal legs credited to STARTERDEPTID for the total query. CALLCOUNT is a constant 0, so
     * internal legs never add to the call count and need no :hidecallcount test.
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
     * Internal legs credited to ENDDEPTID. With ALL direction both countInts and countInte are
     * unioned. A leg that passes both filters therefore adds once to its starting and once to its
     * ending department, or twice when those are the same department.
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
     * Closes the union of per-source rows as tmp2. uniquePersonnelCountQueryBuilder reuses it and
     * then supplies its own GROUP BY.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    /**
     * Groups tmp2 per department and closes tmp, the rows that countStart sums. The organisation
     * where clause is appended after this alias.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.deptid) tmp");

    /**
     * Outer select of the paged list when unique personnel is hidden, written without its leading
     * SELECT. It re-sums the per-source rows of dep per department and recomputes every ratio from
     * those sums, rounded to DECIMAL(19,4) and 0 when LEGCOUNT is 0. Example: 40 outgoing legs
     * with 10 missed plus 60 incoming with 5 missed give LEGCOUNT 100, missedcallratio 0.15, and
     * avgduration equal to duration / 85 non-missed legs.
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
     * Per-department outgoing aggregate for the list, written without its leading SELECT; the
     * where clause and innerGroupBy follow it. outgoingQuery, incomingQuery, intsQuery and
     * inteQuery must keep the same column order. UNION ALL matches columns by position and names
     * them after the first branch.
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


	/**
	 * Incoming counterpart of outgoingQuery. CALLCOUNT sums DEPARTMENT1ST cast to int, unless
	 * :hidecallcount has been replaced by 1; then the CASE gives 0 for every department.
	 */
	private final StringBuilder incomingQuery=new StringBuilder(" dp.DEPARTMENTNAME AS departmentname"
		         + ", COUNT(*) AS LEGCOUNT"
		         + ", SUM(ic.DURATION) AS duration"
		         + ", CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration"
		         + ", SUM(ic.COST) AS cost"
		         + ", AVG(ic.COST)AS avgcost"
		         + ", CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio"
		         + ",dp.DEPARTMENTID AS departmentid"
		         + ", SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount"
		         + ", SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount"
		         + ", SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount"
		         + ", SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount"
		         + ", SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount"
		         + ", SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount"
		         + ", SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount,"
		          + " dp.DEPARTMENTCODE AS departmentcode,"
		 		  + " CASE "
		 		  + "WHEN 1 = :hidecallcount "
		 		  		+ "THEN 0 "
		 		  + "ELSE "
			      + "SUM(CAST(ic.DEPARTMENT1ST AS int)) "
		 		  + "END "
			      + "AS CALLCOUNT, "
		          + " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
		          + " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
		          +"FROM Incomingcalls ic WITH (NOLOCK)"
		          +" LEFT JOIN department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID");


	/**
	 * Internal legs credited to STARTERDEPTID. CALLCOUNT is a constant 0, so the hide flag has no
	 * effect on this branch.
	 */
	private final StringBuilder intsQuery=new StringBuilder(" dp.DEPARTMENTNAME AS departmentname"
		         + ", COUNT(*) AS LEGCOUNT"
		         + ", SUM(ints.DURATION) AS duration"
		         + ", CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration"
		         + ", SUM(ints.COST) AS cost"
		         + ", AVG(ints.COST) AS avgcost"
		         + ", CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio"
		         +",dp.DEPARTMENTID AS departmentid"
		         + ", SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount"
		         + ", SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount"
		         + ", SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount"
		         + ", SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount"
		         + ", SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount"
		         + ", SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount"
		         + ", SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount,"
		          +" dp.DEPARTMENTCODE AS departmentcode,"
			       + " SUM(CAST( 0 AS int)) AS CALLCOUNT, "
		          + " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
		          + " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
		          +"FROM Internalcalls ints WITH (NOLOCK)"
		          +" LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");


	/**
	 * Internal legs credited to ENDDEPTID, joined to department through inte.ENDDEPTID. With ALL
	 * direction this branch runs alongside intsQuery, so each internal leg can count for both of
	 * its departments.
	 */
	private final StringBuilder inteQuery=new StringBuilder(" dp.DEPARTMENTNAME AS departmentname"
		        		 + ", COUNT(*) AS LEGCOUNT"
		        		 + ", SUM(inte.DURATION) AS duration"
		        		 + ", CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration"
		        		 + ", SUM(inte.COST) AS cost"
		        		 + ", AVG(inte.COST) AS avgcost"
		        		 + ", CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio"
		        		 +",dp.DEPARTMENTID AS departmentid"
		        		 + ", SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount"
		        		 + ", SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount"
		        		 + ", SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount"
		        		 + ", SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount"
		        		 + ", SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount"
		        		 + ", SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount"
		        		 + ", SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount,"
		        		  +" dp.DEPARTMENTCODE AS departmentcode,"
				       + " SUM(CAST( 0 AS int)) AS CALLCOUNT, "
		        		  + " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
		        		  + " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
		        		  +"FROM Internalcalls inte WITH (NOLOCK)"
		        		  +" LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");

	/**
	 * Closes the per-source union as dep and groups it per department, merging rows that came from
	 * different sources. Both list builders use it, and both outer selects expose these three
	 * columns.
	 */
	private final StringBuilder queryEnd=new StringBuilder(") dep GROUP BY dep.departmentname, dep.departmentid, dep.departmentcode ");
	/**
	 * Closes the outer derived table as deps. The user-column subqueries read deps.departmentid,
	 * so this alias must stay deps.
	 */
	private final StringBuilder queryEnd2=new StringBuilder(" )deps ");
	/**
	 * Followed by the text from setOrderAndSort. The list builders append OFFSET and FETCH after
	 * it, and SQL Server accepts OFFSET only after an ORDER BY.
	 */
	private final StringBuilder queryEnd3=new StringBuilder(" ORDER BY ");
	/**
	 * Groups each list source per department. Through the LEFT JOIN, legs whose department has no
	 * Department row still form one group, with NULL name, id and code.
	 */
	private final StringBuilder innerGroupBy=new StringBuilder("GROUP BY dp.DEPARTMENTNAME, dp.DEPARTMENTID, dp.DEPARTMENTCODE ");
	
	/**
	 * Opens a derived table. Every use must be matched later by a closing alias fragment such as )
	 * dep, ) tmp2 or )deps.
	 */
	private final StringBuilder from = new StringBuilder(" FROM ( ");

    /**
     * Prepended to each detail source select for month and quarter breakdowns. It exposes the
     * Dim_Date year to groupByDetailsComYear and to the YEAR window partitions. It ends in a comma
     * because the source column list follows it.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");

    /**
     * Outer aggregate over the per-source rows aliased dep (closed by groupByDetailsCom or
     * groupByDetailsComYear). Ratios are recomputed from summed counts, each 0 when its denominator
     * is 0; the short-call ratio is named shortAnsweredRatio to match groupByDetails. COUNT(DISTINCT
     * USERID) skips the NULL USERIDs of unanswered rows. The text ends at DETAIL with no comma, so
     * ", YEAR " or the FROM follows directly.
     */
    private final StringBuilder detailsContinue = new StringBuilder("SELECT dep.DEPARTMENTID  AS DEPARTMENTID, dep.DEPARTMENTNAME AS DEPARTMENTNAME,dep.DEPARTMENTCODE as DEPARTMENTCODE, " +
            " COUNT(DISTINCT USERID) AS USERIDCOUNT, " +
            " SUM(dep.LEGCOUNT)     AS LEGCOUNT, SUM(dep.duration)  AS duration, " +
            " CASE WHEN SUM(LEGCOUNT) - SUM(dep.missedcount) = 0 THEN 0 ELSE SUM(duration) / " +
            " CAST(SUM(LEGCOUNT) - SUM(dep.missedcount) AS DECIMAL(19, 4)) END  AS avgduration, " +
            " SUM(dep.cost)   AS cost, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END" +
            "    AS avgcost, " +
            " SUM(dep.missedcount)        AS missedcount, " +
            " SUM(dep.answeredcount)      AS answeredcount, " +
            " SUM(dep.faultcount)            AS faultcount, " +
            " SUM(dep.busycount)             AS busycount, " +
            " SUM(dep.scount)             AS shortAnsweredCount, " +
            " SUM(dep.usermissedcount)    AS usermissedcount, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "   AS answeredcallratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "         AS faultratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "          AS busyratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "          AS shortAnsweredRatio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            " AS usermissedcallratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "     AS missedcallratio, " +
            " CASE WHEN 1 = 0 THEN 0 ELSE SUM(dep.CALLCOUNT) END AS CALLCOUNT, " +
            " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) END AS ANSWER10CALLSUM, " +
            " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) END AS NOTANSWER10CALLSUM, " +
            " DETAIL ");

    /**
     * Per-department outgoing legs with no leading SELECT; the caller supplies it, :detail,
     * :busyCode and :hidecallcount. CALLCOUNT sums DEPARTMENT1ST, as outgoingQuery does.
     */
    private final StringBuilder detailsOutgoingQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME, dp.DEPARTMENTCODE AS DEPARTMENTCODE, dp.DEPARTMENTID AS DEPARTMENTID, " +
            "COUNT(oc.ID) AS LEGCOUNT, SUM(oc.DURATION) AS duration,  :detail AS DETAIL, " +
            "CASE WHEN ANSWERCODE = 10 THEN oc.USERID END   AS USERID, SUM(oc.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(oc.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 " +
            "ELSE CASE WHEN SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 " +
            "THEN 0 " +
            "ELSE SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10 " +
            " AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 " +
            "AND oc.ISFAULT != 1 " +
            "AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.DEPARTMENT1ST AS int)) END AS CALLCOUNT,  " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  " +
            "ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Incoming counterpart of detailsOutgoingQuery, with the same columns in the same order.
     */
    private final StringBuilder detailsIncomingQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME, dp.DEPARTMENTCODE AS DEPARTMENTCODE, dp.DEPARTMENTID AS DEPARTMENTID, " +
            "COUNT(ic.ID) AS LEGCOUNT, SUM(ic.DURATION) AS duration,  :detail AS DETAIL, " +
            "CASE WHEN ANSWERCODE = 10 THEN ic.USERID END   AS USERID, SUM(ic.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(ic.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 " +
            "ELSE CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 " +
            "THEN 0 " +
            "ELSE SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 " +
            " AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 " +
            "AND ic.ISFAULT != 1 " +
            "AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.DEPARTMENT1ST AS int)) END AS CALLCOUNT,  " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  " +
            "ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Internal legs credited to the starting department (STARTERDEPTID). CALLCOUNT is always 0.
     */
    private final StringBuilder detailsintsQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME, dp.DEPARTMENTCODE AS DEPARTMENTCODE, dp.DEPARTMENTID AS DEPARTMENTID, " +
            "COUNT(ints.ID) AS LEGCOUNT, SUM(ints.DURATION) AS duration,  :detail AS DETAIL, " +
            "CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END   AS STARTERUSERID, SUM(ints.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(ints.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 " +
            "ELSE CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 " +
            "THEN 0 " +
            "ELSE SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 " +
            " AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 " +
            "AND ints.ISFAULT != 1 " +
            "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "SUM(CAST( 0 AS int)) AS CALLCOUNT,  " +
            "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  " +
            "ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Internal legs credited to the receiving department (ENDDEPTID). CALLCOUNT is always 0.
     */
    private final StringBuilder detailsInteQuery = new StringBuilder(" dp.DEPARTMENTNAME AS DEPARTMENTNAME, dp.DEPARTMENTCODE AS DEPARTMENTCODE, dp.DEPARTMENTID AS DEPARTMENTID, " +
            "COUNT(inte.ID) AS LEGCOUNT, SUM(inte.DURATION) AS duration,  :detail AS DETAIL, " +
            "CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END   AS ENDUSERID, SUM(inte.COST) AS cost, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "AVG(inte.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 " +
            "ELSE CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 " +
            "THEN 0 " +
            "ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 " +
            " AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 " +
            "AND inte.ISFAULT != 1 " +
            "AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
            "OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "SUM(CAST( 0 AS int)) AS CALLCOUNT,  " +
            "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  " +
            "ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * FROM clauses of the detail source selects for breakdowns other than months and quarters. The
     * caller appends CallListUtil's detail join and the source's where clause after them.
     */
    private final StringBuilder detailOutgoingFrom = new StringBuilder("FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID ");
    private final StringBuilder detailIncomingFrom = new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID ");
    /**
     * The two internal variants join Department on different columns, STARTERDEPTID and ENDDEPTID.
     * That is how one Internalcalls table credits a leg to each of its sides.
     */
    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");
    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");

    /**
     * Calendar form for month and quarter breakdowns. Every Dim_Date row is paired with every
     * department (ON 1=1), then an inner JOIN keeps only departments with at least one incoming
     * leg meeting the date-free filter. The subquery is left open. The caller appends the part-1
     * date text, the filter rewritten to alias ic1, and ") icd ON ...".
     */
    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" FROM Dim_Date d  JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT DEPARTMENTID FROM Incomingcalls ic1 WHERE ");
    /**
     * Outgoing calendar form, closed by the caller as occ. Its filter is rewritten to alias oc1.
     */
    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT DEPARTMENTID FROM Outgoingcalls oc1 WHERE ");
    /**
     * End-side internal calendar form. It selects DISTINCT ENDDEPTID under alias inte1 and is
     * closed by the caller as intec.
     */
    private final StringBuilder detailInteFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT ENDDEPTID FROM Internalcalls inte1 WHERE ");
    /**
     * Starter-side internal calendar form. It selects DISTINCT STARTERDEPTID under alias ints1 and
     * is closed by the caller as intsc.
     */
    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Department dp ON 1=1 JOIN (SELECT DISTINCT STARTERDEPTID FROM Internalcalls ints1 WHERE ");

    /**
     * Groups each detail source select per department and ANSWERCODE, so each group has a single
     * ANSWERCODE for the USERID CASE. The caller then appends the detail grouping from
     * CallListUtil. detailsContinue later re-sums these rows across answer codes.
     */
    private final StringBuilder groupByInner = new StringBuilder("GROUP BY dp.DEPARTMENTNAME, dp.DEPARTMENTCODE, dp.DEPARTMENTID, ANSWERCODE ");
    /**
     * Closes dep and groups its rows per department and DETAIL, summing across answer codes and
     * sources, then closes B. It is the non-year counterpart of groupByDetailsComYear.
     */
    private final StringBuilder groupByDetailsCom = new StringBuilder( " ) dep GROUP BY DEPARTMENTID, DEPARTMENTNAME, DEPARTMENTCODE,DETAIL) B ");

	/**
	 * Outermost select of the total when unique personnel is shown. uniquePersonnelCount is a sum
	 * of per-department distinct counts, so a user who answered in two departments adds 2 here,
	 * while the detail query's GRANDTOTAL counts that user once. avgDurationPersonnel divides
	 * total duration by that sum, and is 0 when the sum is 0. The answer-time columns are
	 * re-weighted by their counts, as in countStart.
	 */
	private final StringBuilder uniquePersonnelCountQuery=new StringBuilder(
		      "SELECT "
		    + "COUNT(*) AS rcount,"
		    + "SUM(uniquePersonnelCount) AS uniquePersonnelCount,"
		    + "SUM(LEGCOUNT) AS LEGCOUNT,"
		    + "SUM(CALLCOUNT) AS CALLCOUNT,"
		    + "SUM(duration) AS duration,"
		    + "SUM(cost) AS cost,"
		    + "SUM(shortAnsweredCount) AS shortAnsweredCount,"
		    + "SUM(missedcount) AS missedcount,"
		    + "SUM(answeredcount) AS answeredcount,"
		    + "SUM(notansweredcount) AS notansweredcount,"
		    + "SUM(faultcount) AS faultcount,"
		    + "SUM(busycount) AS busycount,"
		    + "SUM(usermissedcount) AS usermissedcount,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN "
		    + "0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END  AS answeredcallratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END                                AS shortAnsweredRatio,"
		    + "CASE WHEN SUM(uniquePersonnelCount) = 0 "
		    + "THEN 0 "
		    + "ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) "
		    + "END                               AS avgDurationPersonnel,"
		     + "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 "
	            + "THEN 0 "
	            + "ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END                              AS avgduration,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 "
		    + "ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END         AS faultratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 "
		    + "ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END          AS busyratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 "
		    + "ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END AS usermissedcallratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                          AS avgcost,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END     AS missedcallratio,"
		    + "CASE WHEN SUM(answeredcount) = 0 THEN 0 "
		    + "ELSE CAST(SUM(ANSWER10CALLSUM * answeredcount) AS float) / CAST(SUM(answeredcount) AS float) end"
		    + "                                                 AS ANSWER10CALLSUM,"
		    + "CASE WHEN SUM(notansweredcount) = 0 THEN 0 "
		    + "ELSE CAST(SUM(NOTANSWER10CALLSUM * notansweredcount) AS float) / CAST(SUM(notansweredcount) AS float) end AS NOTANSWER10CALLSUM ");

	/**
	 * Per-department select over single-leg rows, written without its leading SELECT.
	 * COUNT(DISTINCT USERID) counts users with at least one leg having ANSWERCODE 10, since only
	 * those legs carry a USERID and COUNT(DISTINCT) ignores NULL. Example: legs answered by users
	 * 4, 4 and 9 plus two unanswered legs give uniquePersonnelCount 2, LEGCOUNT 5, and
	 * avgDurationPersonnel of duration / 2.
	 */
	private final StringBuilder uniquePersonnelQueryStart=new StringBuilder(
		      " departmentname, departmentid, departmentcode,"
		    + "COUNT(DISTINCT USERID) AS uniquePersonnelCount,"
		    + "SUM(LEGCOUNT) AS LEGCOUNT,"
		    + "SUM(CALLCOUNT) AS CALLCOUNT,"
		    + "SUM(duration) AS duration,"
		    + "SUM(cost) AS cost,"
		    + "SUM(shortAnsweredCount) AS shortAnsweredCount,"
		    + "SUM(missedcount) AS missedcount,"
		    + "SUM(answeredcount) AS answeredcount,"
		    + "SUM(notansweredcount) AS notansweredcount,"
		    + "SUM(faultcount) AS faultcount,"
		    + "SUM(busycount) AS busycount,"
		    + "SUM(usermissedcount) AS usermissedcount,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END  AS answeredcallratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END                                AS shortAnsweredRatio,"
		    + "CASE WHEN COUNT(DISTINCT USERID) = 0 "
		    + "THEN 0 "
		    + "ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) "
		    + "END                               AS avgDurationPersonnel,"
		     + "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 "
	            + "THEN 0 "
	            + "ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END                              AS avgduration,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END         AS faultratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END          AS busyratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END AS usermissedcallratio,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                          AS avgcost,"
		    + "CASE WHEN SUM(LEGCOUNT) = 0 "
		    + "THEN 0 "
		    + "ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
		    + "END     AS missedcallratio,"
		    + "CASE WHEN SUM(answeredcount) = 0 THEN 0 "
		    + "ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end"
		    + "                                                 AS ANSWER10CALLSUM,"
		    + "CASE WHEN SUM(notansweredcount) = 0 THEN 0 "
		    + "ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end"
		    + "                                           AS NOTANSWER10CALLSUM ");

	/**
	 * One row per outgoing leg (LEGCOUNT 1) rather than a per-department aggregate. This lets the
	 * caller take COUNT(DISTINCT USERID) across every source at once, whereas adding per-source
	 * distinct counts would count a user twice. Unlike outgoingQuery, missedcount here is 1 for
	 * every ANSWERCODE other than 10.
	 */
	private final StringBuilder uniquePersonnelOutgoingQuery=new StringBuilder(
		      " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode,"
		    + " CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID,"
		    + "1                                                                AS LEGCOUNT,"
		    + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(oc.DEPARTMENT1ST AS int) END AS CALLCOUNT, "
		    + "oc.DURATION                                                      AS duration,"
		    + "oc.COST                                                          AS cost,"
		    + "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,"
		    + "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,"
		    + "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,"
		    + "CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,"
		    + "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount,"
		    + "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount,"
		    + "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,"
		    + "CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,"
		    + "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM "
		    + "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN department dp ON oc.DEPARTMENTID = dp.DEPARTMENTID");

	/**
	 * Incoming per-leg rows, with the same columns in the same order as
	 * uniquePersonnelOutgoingQuery, as UNION ALL requires.
	 */
	private final StringBuilder uniquePersonnelIncomingQuery=new StringBuilder(
		      " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode,"
		    + " CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID,"
		    + "1                                                                AS LEGCOUNT,"
		    + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(ic.DEPARTMENT1ST AS int) END AS CALLCOUNT, "
		    + "ic.DURATION                                                      AS duration,"
		    + "ic.COST                                                          AS cost,"
		    + "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,"
		    + "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,"
		    + "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,"
		    + "CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,"
		    + "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount,"
		    + "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount,"
		    + "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,"
		    + "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,"
		    + "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM "
		    + "FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN department dp ON ic.DEPARTMENTID = dp.DEPARTMENTID");

    /**
     * Per-leg rows for internal legs on the starter side. USERID comes from STARTERUSERID and the
     * department from STARTERDEPTID. CALLCOUNT is a literal 0 with no :hidecallcount placeholder.
     */
    private final StringBuilder uniquePersonnelInternalStarterQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END         AS USERID,1                                                                AS LEGCOUNT,0                                                                AS CALLCOUNT,ints.DURATION                                                      AS duration,ints.COST                                                          AS cost,CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount,CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount,CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");
    /**
     * Per-leg rows for internal legs on the end side. USERID comes from ENDUSERID and the
     * department from ENDDEPTID, and CALLCOUNT is a literal 0.
     */
    private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID,1                                                                AS LEGCOUNT,0                                                                AS CALLCOUNT,inte.DURATION                                                      AS duration,inte.COST                                                          AS cost,CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount,CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount,CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");


    /**
     * Head of the per-department personnel chart query. It counts distinct USERID per department
     * over the union opened by "( SELECT ". DEPARTMENTNAMES comes from the LEFT JOIN in
     * piePersonnelChartFinal. The caller writes the first branch's columns directly after the open
     * SELECT.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder(
            "SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, "
                    + "B.DEPARTMENTID, D.DEPARTMENTNAME AS DEPARTMENTNAMES "
                    + "FROM ( SELECT ");
    /**
     * Head of the breakdown chart query. It counts distinct USERID per DETAIL over the union that
     * follows, with no department column.
     */
    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION,DETAIL FROM ( SELECT ");
    /**
     * Groups each chart branch by department, answer code and user, so repeated legs of one user
     * become one row before the union. The outer COUNT(DISTINCT) gives the same count either way.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder(
            "GROUP BY DEPARTMENTID, ANSWERCODE, USERID ");
    /**
     * Grouping start for breakdown branches. CallListUtil's detail GROUP BY text for the source is
     * appended directly after it.
     */
    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");
    /**
     * Closes the breakdown union as B and counts distinct users per DETAIL. There is no Department
     * join, so each row carries only DETAIL and the count.
     */
    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") AS B GROUP BY DETAIL ");
    /**
     * The LEFT JOIN keeps departments absent from Department, with DEPARTMENTNAMES NULL.
     * getPersonnelPieChart leaves such names untrimmed.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(
            ") AS B LEFT JOIN Department AS D ON B.DEPARTMENTID = D.DEPARTMENTID "
                    + "GROUP BY B.DEPARTMENTID, D.DEPARTMENTNAME ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    /**
     * Opens the HUNT CTE when the filter supplies no CTEs of its own. HUNT holds distinct
     * answering users per department, with the department exposed as HDEPARTMENTID for the later
     * LEFT JOINs. The branch select stays open: the caller appends a FROM fragment, its where
     * clause and uniquePersonnalCountGroupBy.
     */
    private final StringBuilder withUniqueCountAs = new StringBuilder("WITH HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID AS HDEPARTMENTID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID ");
    /**
     * Same HUNT CTE led by a comma. It is used when clauses.getWithData() has already opened a
     * WITH list.
     */
    private final StringBuilder withUniqueCountAswithdata = new StringBuilder(" ,HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID AS HDEPARTMENTID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID ");
    /**
     * Bare FROM fragments for the HUNT and GRANDTOTAL branches. Unlike the list and detail
     * fragments, they carry no WITH (NOLOCK) hint.
     */
    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");
    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");
    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");
    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");
    /**
     * Groups the incoming and outgoing HUNT branches per department, user and answer code before
     * the distinct count. The internal branches write their own GROUP BY with STARTER or END
     * column names.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY DEPARTMENTID, USERID, ANSWERCODE ");
    /**
     * Closes HUNT's inner union as B, counts distinct users per DEPARTMENTID, and closes the CTE.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B GROUP BY DEPARTMENTID) ");
    /**
     * Second CTE, holding a single row. Its GRANDTOTALPERSONNELCOUNT counts distinct answering
     * users over all sources with no department grouping, so a user who answered for two
     * departments counts once. The outer SUM adds up the one row of C. The caller closes it with
     * ") B )C ) ".
     */
    private final StringBuilder withGrandTotalUniquePersonnel = new StringBuilder(",GRANDTOTAL AS (SELECT SUM(UNIQUEPERSONCOUNTBYORGANIZATION) GRANDTOTALPERSONNELCOUNT  FROM(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID ");
    /**
     * Groups the GRANDTOTAL branches only by user and answer code, since departments play no part
     * in this total.
     */
    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");
    private final StringBuilder detailGrandTotalQuery = new StringBuilder(" ,  MAX(DENSERANK) OVER ()           RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT,SUM(CALLCOUNTDETAIL) OVER ()      GRANDTOTALCALLCOUNT,  SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL,  SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION,  SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT,  SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT,  SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION,  SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, SUM(SUMAVGDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGDURATION, SUM(SUMAVGCOST / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGCOST, SUM(AVGDURATIONPERSONNELMAIN / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()       GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");
    /**
     * Per-detail ratios recomputed from the DETAIL sums, rounded to DECIMAL(19,4), and 0 when
     * LEGCOUNTDETAIL is 0. AVGDURATION divides by the non-missed legs. Example: LEGCOUNTDETAIL 20,
     * MISSEDCOUNTDETAIL 4 and DURATIONDETAIL 800 give MISSEDCALLRATIO 0.2 and AVGDURATION 50.
     */
    private final StringBuilder ratioDetail = new StringBuilder("SELECT *,CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END   AS ANSWEREDCALLRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(FAULTCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS FAULTRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS BUSYRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(SHORTDURATIONDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(USERMISSEDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS USERMISSEDCALLRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END     AS MISSEDCALLRATIO,  CASE WHEN LEGCOUNTDETAIL - MISSEDCOUNTDETAIL = 0 THEN 0 ELSE DURATIONDETAIL / CAST(LEGCOUNTDETAIL - MISSEDCOUNTDETAIL AS DECIMAL(19, 4)) END  AS AVGDURATION,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE COSTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END AS AVGCOST ");
    /**
     * Detail start for days and hours. DETAIL is kept as is, so no rows are merged under 'DIGER'.
     */
    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,  DETAIL ");
    /**
     * Detail start for months and quarters. It keeps YEAR, so each period of each year is its own
     * row.
     */
    private final StringBuilder detailStartYear = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,DETAIL,YEAR ");
    private final StringBuilder detailStartQuery1 = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,  CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL ");
    /**
     * Shared tail of the three detail starts. On the merged 'DIGER' row, USERIDCOUNT and
     * AVGDURATIONPERSONNEL are NULL, because adding distinct user counts of several details would
     * count shared users more than once. DETAIL columns are summed over merged rows, while
     * department totals pass through unchanged. AVGDURATIONPERSONNELMAIN divides the department
     * DURATION by the HUNT count. DENSERANK numbers departments by name.
     */
    private final StringBuilder detailStartQuery = new StringBuilder(" ,CASE WHEN RROWNO = @limit THEN NULL ELSE  SUM(ISNULL(USERIDCOUNT,0)) END USERIDCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE (CASE WHEN SUM(ISNULL(USERIDCOUNT,0)) = 0  THEN 0 ELSE CAST(CAST(SUM(DURATIONDETAIL) AS float) / CAST(SUM(USERIDCOUNT) AS float) AS DECIMAL(19, 4)) END  ) END  AS AVGDURATIONPERSONNEL,CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 THEN 0 ELSE CAST(CAST(DURATION AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END AS AVGDURATIONPERSONNELMAIN,  SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, SUM(CALLCOUNTDETAIL)  CALLCOUNTDETAIL, CALLCOUNT,  SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMANSWEREDCALLRATIO, SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL,  SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT,  SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END   AS SUMMISSEDCALLRATIO, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMUSERMISSEDRATIO,  SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL, SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL, SHORTDURATION, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMSHORTDURATIONRATIO,  SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL,BUSYCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END     AS SUMBUSYRATIO,  SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0  ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMFAULTRATIO,  SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION,  CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) END   AS SUMAVGDURATION,  SUM(COSTDETAIL) COSTDETAIL, COST, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END  AS SUMAVGCOST,  DENSE_RANK() OVER ( ORDER BY DEPARTMENTNAME ) DENSERANK,  DISTINCTCOUNT FROM ( ");
    private final StringBuilder detailMainQueryYear = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,  MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY DEPARTMENTID) AS ROWNO  FROM (SELECT DISTINCT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, DETAIL,YEAR, ");
    /**
     * Same numbering without YEAR. The ROW_NUMBER ORDER BY repeats the partition key, so it does
     * not rank the details within a department.
     */
    private final StringBuilder detailMainQuery1 = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,  MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY DEPARTMENTID) AS ROWNO  FROM (SELECT DISTINCT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, DETAIL, ");
    /**
     * Computes two levels of window sums. Partitions by DEPARTMENTID and DETAIL give the *DETAIL
     * columns; partitions by DEPARTMENTID alone give department totals, repeated on every row of
     * that department. B already holds one row per department and detail, so each DETAIL window
     * adds a single row. AVGANSWERCALL and NOTANSWERCALL therefore sum the per-detail averages.
     */
    private final StringBuilder detailMainQuery = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT,  SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)           LEGCOUNTDETAIL,  SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTID)                   LEGCOUNT,  SUM(CALLCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)          CALLCOUNTDETAIL,  SUM(CALLCOUNT) OVER (PARTITION BY DEPARTMENTID)                  CALLCOUNT,  SUM(answeredcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)      ANSWEREDCOUNTDETAIL,  SUM(answeredcount) OVER (PARTITION BY DEPARTMENTID)              ANSWEREDCOUNT,  SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID, DETAIL)    AVGANSWERCALLDETAIL,  SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID)            AVGANSWERCALL,  SUM(missedcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)        MISSEDCOUNTDETAIL,  SUM(missedcount) OVER (PARTITION BY DEPARTMENTID)                MISSEDCOUNT,  SUM(missedcallratio) OVER (PARTITION BY DEPARTMENTID, DETAIL)    MISSEDCALLRATIODETAIL,  SUM(usermissedcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)    USERMISSEDDETAIL,  SUM(usermissedcount) OVER (PARTITION BY DEPARTMENTID)            USERMISSED,  SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID, DETAIL) NOTANSWERCALLDETAIL,  SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID)         NOTANSWERCALL,  SUM(shortAnsweredCount) OVER (PARTITION BY DEPARTMENTID, DETAIL) SHORTDURATIONDETAIL,  SUM(shortAnsweredCount) OVER (PARTITION BY DEPARTMENTID)         SHORTDURATION,  SUM(busycount) OVER (PARTITION BY DEPARTMENTID, DETAIL)          BUSYCOUNTDETAIL,  SUM(busycount) OVER (PARTITION BY DEPARTMENTID)                  BUSYCOUNT,  SUM(faultcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)         FAULTCOUNTDETAIL,  SUM(faultcount) OVER (PARTITION BY DEPARTMENTID)                 FAULTCOUNT,  SUM(duration) OVER (PARTITION BY DEPARTMENTID, DETAIL)           DURATIONDETAIL,  SUM(duration) OVER (PARTITION BY DEPARTMENTID)                   DURATION,  SUM(cost) OVER (PARTITION BY DEPARTMENTID, DETAIL)               COSTDETAIL,  SUM(cost) OVER (PARTITION BY DEPARTMENTID)                       COST FROM ( ");
    /**
     * Year variant: the DETAIL windows also split by YEAR, while the department totals still span
     * all years.
     */
    private final StringBuilder detailMainQueryYears = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT,  SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)           LEGCOUNTDETAIL,  SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTID)                   LEGCOUNT,  SUM(CALLCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)          CALLCOUNTDETAIL,  SUM(CALLCOUNT) OVER (PARTITION BY DEPARTMENTID)                  CALLCOUNT,  SUM(answeredcount) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)      ANSWEREDCOUNTDETAIL,  SUM(answeredcount) OVER (PARTITION BY DEPARTMENTID)              ANSWEREDCOUNT,  SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)    AVGANSWERCALLDETAIL,  SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID)            AVGANSWERCALL,  SUM(missedcount) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)        MISSEDCOUNTDETAIL,  SUM(missedcount) OVER (PARTITION BY DEPARTMENTID)                MISSEDCOUNT,  SUM(missedcallratio) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)    MISSEDCALLRATIODETAIL,  SUM(usermissedcount) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)    USERMISSEDDETAIL,  SUM(usermissedcount) OVER (PARTITION BY DEPARTMENTID)            USERMISSED,  SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR) NOTANSWERCALLDETAIL,  SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID)         NOTANSWERCALL,  SUM(shortAnsweredCount) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR) SHORTDURATIONDETAIL,  SUM(shortAnsweredCount) OVER (PARTITION BY DEPARTMENTID)         SHORTDURATION,  SUM(busycount) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)          BUSYCOUNTDETAIL,  SUM(busycount) OVER (PARTITION BY DEPARTMENTID)                  BUSYCOUNT,  SUM(faultcount) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)         FAULTCOUNTDETAIL,  SUM(faultcount) OVER (PARTITION BY DEPARTMENTID)                 FAULTCOUNT,  SUM(duration) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)           DURATIONDETAIL,  SUM(duration) OVER (PARTITION BY DEPARTMENTID)                   DURATION,  SUM(cost) OVER (PARTITION BY DEPARTMENTID, DETAIL,YEAR)               COSTDETAIL,  SUM(cost) OVER (PARTITION BY DEPARTMENTID)                       COST FROM ( ");


    /**
     * Spring supplies these collaborators through the constructor, and nothing else in the class
     * assigns the fields afterwards.
     */
    public DetailedDepartmentCallNuxtRepository(
            final JdbcTemplate jdbcTemplate,
            final ReportUtility utility,
            final DateTimeUtility dateTimeUtility,
            final DateReportUtility dateReportUtility) {

        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }

    // Builds the ORDER BY columns for the detailed department report: the main column picked by the
    // sort key, followed by the ordering that fits the requested sub-detail.
    private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
        // Collects only the column list. reportDetailQueryDelegator writes the ORDER BY keyword
        // before it.
        StringBuilder sortNOrder = new StringBuilder();
        // A null tempSort, like any key not listed below, goes to default.
        switch (tempSort == null ? "" : tempSort) {
            // Every named case follows one pattern. First comes the department-level column in the
            // request's direction, then a secondary key set by the detail kind. Number-range and
            // call-type details add DETAIL ascending. Month and quarter details add DEPARTMENTID,
            // YEAR, DETAIL. Call-direction details add nothing. Any other detail adds the matching
            // per-detail column in the same direction. Example: '-legCount' with such a detail
            // gives 'LEGCOUNT DESC, LEGCOUNTDETAIL DESC'.
            case "organization":
                // getSort() still carries the leading '-' that tempSort lost, and the direction is
                // read from it. It must therefore be non-null whenever a named case is taken.
                sortNOrder.append(" DEPARTMENTNAME ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                // getDetail() must be non-null, since each stream check calls equals on it against
                // one of CallListUtil's lists.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    // DETAIL sorts ascending here, whatever the direction of the main column.
                    sortNOrder.append(", DETAIL ");
                } else {
                    // Checked only after the number-range and call-type lists, so a detail in
                    // several lists gets the first matching suffix.
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        // DEPARTMENTID comes before YEAR, so one department's periods stay
                        // together even when two departments tie on the main column.
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        // For details outside the call-direction list, DETAIL follows the name's
                        // own direction; call-direction details get no secondary key.
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", DETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }

                break;
            // Same pattern keyed on DEPARTMENTCODE; for other details the DETAIL tie-breaker also
            // follows the requested direction.
            case "organizationCode":
                sortNOrder.append(" DEPARTMENTCODE ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", DETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }

                break;
            // CALLCOUNT is the department total, repeated on each of its rows. For other details,
            // the secondary CALLCOUNTDETAIL orders a department's own rows in the same direction.
            case "callCount":
                sortNOrder.append("CALLCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", CALLCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Example: '-legCount' with a number-range detail gives 'LEGCOUNT DESC, DETAIL '.
            case "legCount":
                sortNOrder.append("LEGCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", LEGCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }

                break;
            // Sorts on ANSWEREDCOUNT, the department's legs with ANSWERCODE 10, then on the
            // per-detail ANSWEREDCOUNTDETAIL.
            case "answeredCallCount":
                sortNOrder.append("ANSWEREDCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", ANSWEREDCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Ratio keys sort on a department ratio, here SUMANSWEREDCALLRATIO, and then on the
            // per-detail ratio from ratioDetail. The "DESC " text carries a trailing space, which
            // SQL ignores.
            case "answeredCallRatioStr":
                sortNOrder.append(" SUMANSWEREDCALLRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC "
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", ANSWEREDCALLRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // avgResponseTime maps to AVGANSWERCALL, the department sum of per-detail
            // ANSWER10CALLSUM values, then to AVGANSWERCALLDETAIL.
            case "avgResponseTime":
                sortNOrder.append("AVGANSWERCALL ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"

                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", AVGANSWERCALLDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on MISSEDCOUNT, legs with ANSWERCODE 20 or more, then on MISSEDCOUNTDETAIL.
            case "missedCallCount":
                sortNOrder.append("MISSEDCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", MISSEDCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on the department ratio SUMMISSEDCALLRATIO, then on MISSEDCALLRATIO from
            // ratioDetail.
            case "missedCallRatioStr":
                sortNOrder.append("SUMMISSEDCALLRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", MISSEDCALLRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // The unanswered keys map to the usermissed columns: legs with ANSWERCODE 20 to 29
            // that are neither faulty nor busy.
            case "unansweredCallCount":
                sortNOrder.append("USERMISSED ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", USERMISSEDDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on SUMUSERMISSEDRATIO, then on the per-detail USERMISSEDCALLRATIO.
            case "unansweredCallRatioStr":
                sortNOrder.append("SUMUSERMISSEDRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", USERMISSEDCALLRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on the department COST, then on COSTDETAIL.
            case "cost":
                sortNOrder.append("COST ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", COSTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on the department DURATION, then on DURATIONDETAIL.
            case "duration":
                sortNOrder.append("DURATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", DURATIONDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on FAULTCOUNT, legs with ISFAULT 1, then on FAULTCOUNTDETAIL.
            case "faultCount":
                sortNOrder.append("FAULTCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", FAULTCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on SUMFAULTRATIO, then on the per-detail FAULTRATIO.
            case "faultRatioStr":
                sortNOrder.append("SUMFAULTRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", FAULTRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }

                }
                break;
            // Short-duration keys map to the SHORTDURATION columns, built from legs with
            // ANSWERCODE 30 or more.
            case "shortDurationCallCount":
                sortNOrder.append("SHORTDURATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", SHORTDURATIONDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }

                }
                break;
            // Sorts on SUMSHORTDURATIONRATIO, then on SHORTDURATIONRATIO from ratioDetail.
            case "shortDurationCallRatioStr":
                sortNOrder.append("SUMSHORTDURATIONRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", SHORTDURATIONRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on BUSYCOUNT, legs whose CAUSECODE is in the busy list, then on
            // BUSYCOUNTDETAIL.
            case "busyCount":
                sortNOrder.append("BUSYCOUNT ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", BUSYCOUNTDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on SUMBUSYRATIO, then on the per-detail BUSYRATIO.
            case "busyRatioStr":
                sortNOrder.append("SUMBUSYRATIO ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", BUSYRATIO ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMAVGDURATION is department duration over non-missed legs, and the secondary
            // AVGDURATION is the same measure per detail.
            case "avgDuration":
                sortNOrder.append("SUMAVGDURATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", AVGDURATION ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // SUMAVGCOST is department cost over all legs, and the secondary AVGCOST is the same
            // measure per detail.
            case "avgCost":
                sortNOrder.append("SUMAVGCOST ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {

                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", AVGCOST ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Sorts on the HUNT count. The secondary USERIDCOUNT is NULL on a merged 'DIGER' row,
            // and SQL Server places NULL first in ascending order.
            case "uniquePersonnelCount":
                sortNOrder.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(" ,USERIDCOUNT ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // AVGDURATIONPERSONNELMAIN is DURATION over the HUNT count. The secondary
            // AVGDURATIONPERSONNEL is NULL on the 'DIGER' row.
            case "avgDurationPerPerson":
                sortNOrder.append("AVGDURATIONPERSONNELMAIN ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(" ,AVGDURATIONPERSONNEL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // NOTANSWERCALL sums a department's per-detail not-answered averages, and
            // NOTANSWERCALLDETAIL holds the value for one detail.
            case "avgUnansweredTime":
                sortNOrder.append("NOTANSWERCALL ").append(
                        request.getSort().startsWith("-")
                                ? "DESC"
                                : "ASC"
                );
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    } else {
                        if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(number -> request.getDetail().equals(number)))
                            sortNOrder.append(", NOTANSWERCALLDETAIL ").append(
                                    request.getSort().startsWith("-")
                                            ? "DESC"
                                            : "ASC"
                            );
                    }
                }
                break;
            // Reached by null, empty and unlisted keys. Unlike the named cases, it never adds a
            // per-detail column, only the DETAIL or YEAR suffixes.
            default:
                // Sort keys that are not built-in columns are matched against the user's own column headers.
                if (request.getUserColumns() != null) {
                    // Each user column is checked in request order, so the order of
                    // getUserColumns() decides the order of any appended names.
                    for (UserColumns userColumn : request.getUserColumns()) {
                        // Whitespace is removed before comparing, so header 'Team Size' matches
                        // sort key 'TeamSize'. getHeader() must be non-null for every user column.
                        String currentHeader = userColumn.getHeader().replaceAll("\\s+", "");
                        // The identifier check decides whether the header may be appended as raw
                        // SQL: 'TeamSize' passes, while 'Team-Size' does not and falls through to
                        // DEPARTMENTNAME.
                        if (currentHeader.equals(tempSort) && isColumnIdentifier(currentHeader)) {
                            sortNOrder.append(currentHeader).append(
                                    request.getSort().startsWith("-")
                                            ? " DESC "
                                            : " ASC "
                            );
                        }
                    }
                }
                // No accepted header leaves the builder empty, so the sort falls back to
                // DEPARTMENTNAME ascending whatever the requested direction.
                if (sortNOrder.length() == 0)
                    sortNOrder.append(" DEPARTMENTNAME ").append("ASC ");

                // Same detail suffixes as the named cases, with no per-detail column.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(number -> request.getDetail().equals(number)) ||
                        CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(number -> request.getDetail().equals(number))) {
                    sortNOrder.append(", DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))
                            || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(number -> request.getDetail().equals(number))) {
                        sortNOrder.append(",DEPARTMENTID,YEAR, DETAIL ");
                    }
                }
                break;
        }
        // Never null and never empty.
        return sortNOrder;
    }

    // A user column header is only used in ORDER BY when it is a plain column name.
    private static boolean isColumnIdentifier(String name) {
        // Null or empty names are rejected, so the caller's DEPARTMENTNAME fallback applies.
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Character.isLetterOrDigit accepts any Unicode letter or digit, so 'Café1' passes.
        // Spaces, quotes, brackets, dots and hyphens fail.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The underscore is the only non-alphanumeric character let through.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the paged per-department list. With unique personnel hidden, the query comes from
     * reportDirectionQueryDelegator and has no uniquePersonnelCount or avgDurationPersonnel
     * columns. Otherwise uniquePersonnelQueryBuilder adds them. The mapper reads those two columns
     * only when the flag says they exist, so the flag must match the builder chosen.
     */
    @Override
    public List<DetailedDepartmentCallNuxtEntity> getCallList(CallListReportNuxtRequest callListReportNuxtRequest,
                                                            boolean isUniquePersonnelHidden) {
        StringBuilder query;
        // true is passed on, so setOrderAndSort maps the personnel sort keys to departmentname;
        // this query has no personnel columns.
        if (isUniquePersonnelHidden) {
            query = this.reportDirectionQueryDelegator(callListReportNuxtRequest, true);
        } else {
            query = uniquePersonnelQueryBuilder(callListReportNuxtRequest, false);
        }

        // The mapper runs once per row and builds its own ReportModel each time, so optional
        // values never carry over between rows.
        return jdbcTemplate.query(query.toString(),
                (rs, rowNum) -> {
                    String rDepartmentName = rs.getString("departmentname");
                    // getObject is checked first because getLong returns 0 for SQL NULL. Legs
                    // whose department is missing from Department keep a null id rather than 0.
                    Long rDepartmentId = rs.getObject("departmentid") == null ? null : rs.getLong("departmentid");

                    // at most five custom columns are mapped
                    int customColumnSize = !callListReportNuxtRequest.isHasCustomColumnDefinitions() ? 0 :
                            Math.min(callListReportNuxtRequest.getCustomColumnDefinitions().size(), 5);

                    // resolve optional columns
                    ReportModel tmp = new ReportModel();
                    // Fills tmp from the current row. Its optional value collector is then read
                    // for at most five custom columns, capped by customColumnSize, so no index
                    // past the request's definitions is read.
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(callListReportNuxtRequest,
                            tmp, rs, false, false);

                    // Maps the outer select's aliases. callCount is forced to 0 when internal
                    // calls are shown, whatever CALLCOUNT holds. departmentId uses getInt, which
                    // turns a NULL id into 0, while organizationId keeps null.
                    DetailedDepartmentCallNuxtEntity entity =
                            DetailedDepartmentCallNuxtEntity.builder()
                                    .organization(ActionableData.builder()
                                            .text(rDepartmentName)
                                            .values(ReportUtility.buildActionableDataValue("organization", "department", rDepartmentName, rDepartmentId))
                                            .build())
                                    .organizationId(rDepartmentId)
                                    .legCount(rs.getLong("LEGCOUNT"))
                                    .organizationCode(rs.getObject("DEPARTMENTCODE") == null ? "" : rs.getString("DEPARTMENTCODE"))
                                    .callCount(callListReportNuxtRequest.isShowInternalCalls() ? 0 : rs.getLong("CALLCOUNT"))
                                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : rs.getInt("uniquePersonnelCount"))
                                    .avgDurationPerPersonnel(isUniquePersonnelHidden ? 0 : rs.getFloat("avgDurationPersonnel"))
                                    .duration(String.valueOf(rs.getLong("duration")))
                                    .cost(rs.getString("cost"))
                                    .departmentId(rs.getInt("departmentid"))
                                    .avgCost(rs.getString("avgcost"))
                                    .avgDurationDb(rs.getFloat("avgduration"))
                                    .missedCallRatio(rs.getFloat("missedcallratio"))
                                    .missedCount(rs.getInt("missedcount"))
                                    .shortDurationCallCount(rs.getInt("shortAnsweredCount"))
                                    .shortDurationRatio(rs.getFloat("shortAnsweredRatio"))
                                    .answeredCallCount(rs.getInt("answeredcount"))
                                    .answeredCallRatio(rs.getFloat("answeredcallratio"))
                                    .unansweredCallCount(rs.getInt("usermissedcount"))
                                    .unansweredCallRatio(rs.getFloat("usermissedcallratio"))
                                    .faultCount(rs.getInt("faultcount"))
                                    .faultRatio(rs.getFloat("faultratio"))
                                    .busyCount(rs.getInt("busycount"))
                                    .busyRatio(rs.getFloat("busyratio"))
                                    .answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
                                    .averageUnansweredTimeSum(rs.getDouble("NOTANSWER10CALLSUM"))
                                    .optional1(customColumnSize >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                                    .optional2(customColumnSize >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                                    .optional3(customColumnSize >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                                    .optional4(customColumnSize >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                                    .optional5(customColumnSize >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                                    .build();

                    // User columns arrive as columns optional1 to optionalN in request order,
                    // built by the query's CASE expressions, and LinkedHashMap keeps that order.
                    // getString returns null for a NULL value.
                    Map<String,Object> dynamicValues = new LinkedHashMap<>();
                    if(Objects.nonNull(callListReportNuxtRequest.getUserColumns())) {
                        for (int i = 1; i <= callListReportNuxtRequest.getUserColumns().size(); i++){
                            String columnName = "optional"+i;
                            String columnValue = rs.getString(columnName);
                            dynamicValues.put(columnName,columnValue);
                        }
                    }

                    // Set after build() because the dynamic map is filled from the same row once
                    // the builder has finished.
                    entity.setDynamicValues(dynamicValues);

                    return entity;
                });
    }

    /**
     * Runs the one-row grand total. The query is an aggregate with no GROUP BY, so it returns a
     * row even when no leg matches, as queryForObject requires. SUM then gives NULL, which
     * getLong, getInt, getFloat and getDouble read as 0, while getString returns null for
     * faultcount and busycount.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest callListReportNuxtRequest, boolean isUniquePersonnelHidden) {
        StringBuilder query;

        // The flag must match the one getCallList receives, so the total's columns line up with
        // the list it sums.
        if (isUniquePersonnelHidden) {
            query = this.reportCountDirectionQueryDelegator(callListReportNuxtRequest);
        } else {
            query = uniquePersonnelCountQueryBuilder(callListReportNuxtRequest);
        }

        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> {
                    int customColumnSize = !callListReportNuxtRequest.isHasCustomColumnDefinitions() ? 0 :
                            Math.min(callListReportNuxtRequest.getCustomColumnDefinitions().size(), 5);
                    // resolve optional columns
                    ReportModel tmp = new ReportModel();
                    // Called with the last flag true here; only the grand-total collector of tmp
                    // is read below.
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(callListReportNuxtRequest,
                            tmp, rs, false, true);
                    // Forces callCount to 0 when internal calls are shown, the same rule
                    // getCallList applies per row.
                    return CountsOfReports.builder()
                            .callCount(callListReportNuxtRequest.isShowInternalCalls() ? 0 : rs.getLong("CALLCOUNT"))
                            .duration(rs.getLong("duration"))
                            .cost(rs.getDouble("cost"))
                            .rCount(rs.getLong("rcount"))
                            .missedCallRatio(rs.getFloat("missedcallratio"))
                            .avgCost(rs.getDouble("avgcost"))
                            .avgDuration(rs.getFloat("avgduration"))
                            .missedCount(rs.getInt("missedcount"))
                            .legCount(rs.getLong("LEGCOUNT"))
                            .answeredCallCount(rs.getInt("answeredcount"))
                            .answeredCallRatio(rs.getFloat("answeredcallratio"))
                            .shortDurationCount(rs.getLong("shortAnsweredCount"))
                            .shortDurationRatio(rs.getFloat("shortAnsweredRatio"))
                            .unansweredCallCount(rs.getLong("usermissedcount"))
                            .unansweredCallRatio(rs.getFloat("usermissedcallratio"))
                            .faultCounts(rs.getString("faultcount"))
                            .faultRatio(rs.getFloat("faultratio"))
                            .busyCount(rs.getString("busycount"))
                            .busyRatio(rs.getFloat("busyratio"))
                            .answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
                            .averageUnansweredTimeSum(rs.getDouble("NOTANSWER10CALLSUM"))
                            .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : rs.getInt("uniquePersonnelCount"))
                            .avgDurationPersonnel(isUniquePersonnelHidden ? 0 : rs.getFloat("avgDurationPersonnel"))
                            .grandTotalOptional1(customColumnSize >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(customColumnSize >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(customColumnSize >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(customColumnSize >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(customColumnSize >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .build();
                });
    }

    /**
     * Runs the paged breakdown. Each row is one department and detail, or department, year and
     * detail. It carries the detail values, the department totals repeated on each of that
     * department's rows, and the grand totals repeated on every row.
     */
    @Override
    public List<DetailedDepartmentCallNuxtEntity> getDetailList(final CallListReportNuxtRequest reportInput) {
        final StringBuilder query = reportDetailQueryDelegator(reportInput);
        // These tests must agree with those in reportDetailQueryDelegator. Only the 'months' and
        // 'quarters' queries select YEAR, so YEAR is read only then.
        final boolean isMonthBreakdown = reportInput.getDetail().equals("months");
        final boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");

        return this.jdbcTemplate
                .query(query.toString(), (rs, rowNum) -> {
                    final String name = rs.getString("DEPARTMENTNAME");
                    // getObject guards against getLong's 0 for NULL, so departments absent from
                    // Department keep a null id.
                    final Long value = (rs.getObject("DEPARTMENTID") == null) ? null : rs.getLong("DEPARTMENTID");
                    // Custom columns beyond the fifth are ignored, matching the five optional
                    // fields of the entity.
                    final int numOptionalColumns = (!reportInput.isHasCustomColumnDefinitions()) ? 0 : Math.min(reportInput.getCustomColumnDefinitions().size(), 5);

                    final ReportModel tmp = new ReportModel();
                    // Called with the detail flag set; both the detail and the grand-total
                    // collectors of tmp are read below.
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, rs, true, false);

                    // userIdCount uses getObject, so the NULL USERIDCOUNT of a merged 'DIGER' row
                    // stays null. avgDurationPersonnelDetail uses getLong, where the same NULL
                    // becomes 0. Detail ratios come from ratioDetail's columns, and department
                    // ratios from the SUM* columns.
                    final DetailedDepartmentCallNuxtEntity dpd = DetailedDepartmentCallNuxtEntity.builder()
                            .organization(
                                    ActionableData.builder()
                                            .text(name)
                                            .values(ReportUtility.buildActionableDataValue("organization", "department", name, value))
                                            .build()
                            )
                            .organizationId(value)
                            .detail(rs.getString("DETAIL"))
                            .organizationCode(
                                    (rs.getObject("DEPARTMENTCODE") == null) ? "" : rs.getString("DEPARTMENTCODE")
                            )
                            .legCountDetail(rs.getLong("LEGCOUNTDETAIL"))
                            .year((!isMonthBreakdown && !isQuarterBreakdown) ? null : rs.getInt("YEAR"))
                            .callCountDetail(rs.getLong("CALLCOUNTDETAIL"))
                            .answeredCountDetail(rs.getInt("ANSWEREDCOUNTDETAIL"))
                            .answeredCallRatioDetail(rs.getFloat("ANSWEREDCALLRATIO"))
                            .avgAnswerCallDetail(rs.getDouble("AVGANSWERCALLDETAIL"))
                            .missedCountDetail(rs.getInt("MISSEDCOUNTDETAIL"))
                            .missedCallRatioDetail(rs.getFloat("MISSEDCALLRATIO"))
                            .unansweredCallCountDetail(rs.getInt("USERMISSEDDETAIL"))
                            .unansweredCallRatioDetail(rs.getFloat("USERMISSEDCALLRATIO"))
                            .averageUnansweredTimeDetail(rs.getDouble("NOTANSWERCALLDETAIL"))
                            .shortDurationCountDetail(rs.getInt("SHORTDURATIONDETAIL"))
                            .shortDurationDetail(rs.getFloat("SHORTDURATIONRATIO"))
                            .busyCountDetail(rs.getInt("BUSYCOUNTDETAIL"))
                            .busyRatioDetail(rs.getFloat("BUSYRATIO"))
                            .faultCountDetail(rs.getInt("FAULTCOUNTDETAIL"))
                            .faultRatioDetail(rs.getFloat("FAULTRATIO"))
                            .durationDetail(rs.getLong("DURATIONDETAIL"))
                            .averageDuration(rs.getDouble("AVGDURATION"))
                            .costDetail(rs.getDouble("COSTDETAIL"))
                            .userIdCount(rs.getObject("USERIDCOUNT"))
                            .avgDurationPersonnelDetail(rs.getLong("AVGDURATIONPERSONNEL"))
                            .averageCost(rs.getDouble("AVGCOST"))
                            .optional1Detail((numOptionalColumns >= 1) ? tmp.getOptionalDetailValueCollector()[0] : null)
                            .optional2Detail((numOptionalColumns >= 2) ? tmp.getOptionalDetailValueCollector()[1] : null)
                            .optional3Detail((numOptionalColumns >= 3) ? tmp.getOptionalDetailValueCollector()[2] : null)
                            .optional4Detail((numOptionalColumns >= 4) ? tmp.getOptionalDetailValueCollector()[3] : null)
                            .optional5Detail((numOptionalColumns >= 5) ? tmp.getOptionalDetailValueCollector()[4] : null)
                            .grandTotalCallCount(rs.getLong("GRANDTOTALCALLCOUNT"))
                            .grandTotalLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
                            .grandTotalAnsweredCount(rs.getInt("GRANDTOTALANSWEREDCOUNT"))
                            .grandTotalAvgAnsweredCall(rs.getDouble("GRANDTOTALAVGANSWERCALL"))
                            .grandTotalMissedCount(rs.getInt("GRANDTOTALMISSEDCOUNT"))
                            .grandTotalUnansweredCount(rs.getInt("GRANDTOTALUSERMISSED"))
                            .grandTotalAvgUnansweredTime(rs.getDouble("GRANDTOTALNOTANSWERCALL"))
                            .grandTotalShortDuration(rs.getInt("GRANDTOTALSHORTDURATION"))
                            .grandTotalBusyCount(rs.getInt("GRANDTOTALBUSYCOUNT"))
                            .grandTotalFaultCount(rs.getInt("GRANDTOTALFAULTCOUNT"))
                            .grandTotalDuration(rs.getLong("GRANDTOTALDURATION"))
                            .grandTotalCost(rs.getString("GRANDTOTALCOST"))
                            .grandTotalAvgCost(rs.getString("GRANDTOTALAVGCOST"))
                            .grandTotalAvgDuration(rs.getLong("GRANDTOTALAVGDURATION"))
                            .grandTotalPersonnelCount(rs.getInt("GRANDTOTALPERSONNELCOUNT"))
                            .grandTotalAvgPersonnelDuration(rs.getLong("GRANDTOTALAVGDURATIONPERSONNEL"))
                            .grandTotalOptional1((numOptionalColumns >= 1) ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2((numOptionalColumns >= 2) ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3((numOptionalColumns >= 3) ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4((numOptionalColumns >= 4) ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5((numOptionalColumns >= 5) ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .avgDurationPerPersonnel(rs.getFloat("AVGDURATIONPERSONNELMAIN"))
                            .legCount(rs.getLong("LEGCOUNT"))
                            .durationL(rs.getLong("DURATION"))
                            .callCount(rs.getLong("CALLCOUNT"))
                            .duration(rs.getString("DURATION"))
                            .cost(rs.getString("COST"))
                            .avgCost(rs.getString("SUMAVGCOST"))
                            .avgDuration(rs.getString("SUMAVGDURATION"))
                            .missedCallRatio(rs.getFloat("SUMMISSEDCALLRATIO"))
                            .missedCount(rs.getInt("MISSEDCOUNT"))
                            .answeredCallCount(rs.getInt("ANSWEREDCOUNT"))
                            .answeredCallRatio(rs.getFloat("SUMANSWEREDCALLRATIO"))
                            .unansweredCallCount(rs.getInt("USERMISSED"))
                            .unansweredCallRatio(rs.getFloat("SUMUSERMISSEDRATIO"))
                            .shortDurationCallCount(rs.getInt("SHORTDURATION"))
                            .shortDurationRatio(rs.getFloat("SUMSHORTDURATIONRATIO"))
                            .faultCount(rs.getInt("FAULTCOUNT"))
                            .faultRatio(rs.getFloat("SUMFAULTRATIO"))
                            .busyCount(rs.getInt("BUSYCOUNT"))
                            .busyRatio(rs.getFloat("SUMBUSYRATIO"))
                            .answer10CallSum(rs.getDouble("AVGANSWERCALL"))
                            .averageUnansweredTimeSum(rs.getDouble("NOTANSWERCALL"))
                            .distinctCount(rs.getInt("DISTINCTCOUNT"))
                            .denseRank(rs.getInt("DENSERANK"))
                            .uniquePersonnelCount(rs.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                            .optional1((numOptionalColumns >= 1) ? tmp.getOptionalValueCollector()[0] : null)
                            .optional2((numOptionalColumns >= 2) ? tmp.getOptionalValueCollector()[1] : null)
                            .optional3((numOptionalColumns >= 3) ? tmp.getOptionalValueCollector()[2] : null)
                            .optional4((numOptionalColumns >= 4) ? tmp.getOptionalValueCollector()[3] : null)
                            .optional5((numOptionalColumns >= 5) ? tmp.getOptionalValueCollector()[4] : null)
                            .rCount(rs.getLong("RCOUNT"))
                            .build();

                    ////////////////////////////////////
                    // Custom query dynamic columns
                    ////////////////////////////////////
                    final Map<String, Object> dynamicValues = new LinkedHashMap<>();
                    // Same user-column read as getCallList: columns optional1 to optionalN in
                    // request order, here computed against F.DEPARTMENTID.
                    if (Objects.nonNull(reportInput.getUserColumns())) {
                        for (int i = 1; i <= reportInput.getUserColumns().size(); i++) {
                            final String columnName = "optional".concat(String.valueOf(i));
                            final String columnValue = rs.getString(columnName);
                            dynamicValues.put(columnName, columnValue);
                        }
                    }
                    dpd.setDynamicValues(dynamicValues);
                    return dpd;
                });
    }

    /**
     * Runs the per-department unique personnel query from personnelPieChart. Rows come ordered by
     * count, highest first, and are not paged.
     */
    @Override
    public List<DetailedDepartmentCallNuxtEntity> getPersonnelPieChart(final CallListReportNuxtRequest request){
        final StringBuilder query=personnelPieChart(request);
        // With company-name trimming on, a name keeps only the text after its first comma,
        // trimmed: 'Head Office, Sales' becomes 'Sales'. A name without a comma stays whole,
        // because indexOf returns -1 and substring(0) copies it. NULL names skip trimming.
        return this.jdbcTemplate.query(
                query.toString(),
                (rs,rowNum)-> DetailedDepartmentCallNuxtEntity.builder()
                        .name((request.getCompanyNameTrim() && rs.getString("DEPARTMENTNAMES") != null) ? rs.getString("DEPARTMENTNAMES").substring(rs.getString("DEPARTMENTNAMES").indexOf(",") + 1).trim(): rs.getString("DEPARTMENTNAMES"))
                        .departmentId(rs.getInt("DEPARTMENTID"))
                        .uniquePersonnelCount(rs.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build()
        );
    }

    /**
     * Runs the per-detail personnel counts. name holds the DETAIL value, and no department is set
     * on these entities.
     */
    @Override
    public List<DetailedDepartmentCallNuxtEntity> getPersonnelPieChartBreakdown(final CallListReportNuxtRequest request){
        // The breakdown text is built fresh for each call from the request's direction, detail and
        // filters.
        final StringBuilder query=personnelPieChartForBreakdown(request);
        return this.jdbcTemplate.query(
                query.toString(),
                (rs,rowNum)->{
                   final DetailedDepartmentCallNuxtEntity personnelEntity=DetailedDepartmentCallNuxtEntity.builder()
                           .name(rs.getString("DETAIL"))
                           .uniquePersonnelCount(rs.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                           .build();
                   return personnelEntity;
                }
        );

    }

    /**
     * Builds distinct answering users per DETAIL across the sources of the requested direction.
     * Each branch swaps :detail in its own select for that source's detail column, and adds that
     * source's detail join and where clause. Then come the fixed ANSWERCODE grouping and the
     * source's detail grouping.
     */
    private StringBuilder personnelPieChartForBreakdown(final CallListReportNuxtRequest request){
        // One set of where clauses serves every branch, keyed by source.
        final CallReportWhereClauses clauses= CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query= new StringBuilder();
        final boolean isShowInternalCalls=request.isShowInternalCalls();

        // An unlisted direction matches no case and leaves the builder empty.
        switch(request.getDirection()){
            case ALL:
                // The first branch names the union's columns USERID and DETAIL. Later branches,
                // including internal ones reading STARTERUSERID or ENDUSERID, are matched by
                // position.
                query.append(piePersonnelChartBreakdown)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID , :detail AS DETAIL FROM Incomingcalls ic ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"INCOMING"))
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"INCOMING"))
                        .append(union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM Outgoingcalls oc ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"OUTGOING"))
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"OUTGOING"));
                // INTERNAL COLS ARE ADDED
                if (isShowInternalCalls) {
                    // Internal branches are added on isShowInternalCalls alone, without
                    // ReportHelper.includeInternalForEntry. This text is also neither substituted
                    // for :busyCode nor passed through turnQueryIntoArchive.
                    query.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints ".replace(":detail", CallListUtil.getRowDetailColumnName(request,"STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"STARTERINTERNAL"))
                            .append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"ENDINTERNAL"));
                }
                // Closes the union, groups by DETAIL and orders by count, highest first. There is
                // no OFFSET, so every detail is returned.
                query.append(piePersonnelChartFinalBreakdown)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            // Outgoing is paired with the internal starter side, mirroring the list builders.
            case OUTGOING:
                query.append(piePersonnelChartBreakdown)
                        .append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM  Outgoingcalls oc ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"OUTGOING"))
                        .append(clauses.getOutgoing())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"OUTGOING"));
                // Only the starter side of internal legs belongs with outgoing.
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints ".replace(":detail", CallListUtil.getRowDetailColumnName(request,"STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"STARTERINTERNAL"));
                }
                query.append(piePersonnelChartFinalBreakdown)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            // Incoming is paired with the internal end side. It is the last case, so no break is
            // needed.
            case INCOMING:
                query.append(piePersonnelChartBreakdown)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, :detail AS DETAIL FROM Incomingcalls ic ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"INCOMING"))
                        .append(clauses.getIncoming())
                        .append(piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"INCOMING"));
                if (isShowInternalCalls) {
                    query.append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte ".replace(":detail",CallListUtil.getRowDetailColumnName(request,"ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(),"ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(),"ENDINTERNAL"));
                }
                query.append(piePersonnelChartFinalBreakdown)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
        }
        // Logs the full text before the copy below is returned.
        this.getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
        query = new StringBuilder(query.toString());
        return query;
    }
	
	/**
	 * Builds the one-row total when unique personnel is shown. It starts with the filter's CTE
	 * text, then uniquePersonnelCountQuery with custom grand-total formulas, then
	 * uniquePersonnelQueryStart with custom formulas over the union of per-leg rows. That union is
	 * closed as tmp2, grouped per department into tmp, and filtered by
	 * callDetailsOrgValueFilterWhereClause.
	 */
	private StringBuilder uniquePersonnelCountQueryBuilder(CallListReportNuxtRequest request) {
		// Internal legs are included only when the request shows them and
		// ReportHelper.includeInternalForEntry agrees.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
     	CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
     	StringBuilder countQuery = new StringBuilder();
		// Becomes the literal that replaces :hidecallcount. With 1, each CALLCOUNT CASE in the
		// per-leg fragments yields 0.
		int isHide = 0;
		if(clauses.getHideCallCount()){
			isHide = 1;
		}
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customColumnNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();
		
		if(request.isHasCustomColumnDefinitions()) {
			// Each custom definition adds its formula under its placeholder name to the department
			// select, and its grand-total formula under GRANDTOTAL plus the placeholder to the
			// outer select. Both lists start with ", " because they follow fixed column lists.
			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
				customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
				customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}
		
		// The filter's CTE text must come first, so the whole statement can follow its WITH list.
		countQuery.append(clauses.getWithData()).append(uniquePersonnelCountQuery).append(customGrandTotalColumnNames)
		.append(from).append(select).append(uniquePersonnelQueryStart).append(customColumnFormulasAndNames).append(from);
		switch(request.getDirection()) {
			case ALL:
				// ALL unions outgoing and incoming per-leg rows, and both internal sides when
				// enabled.
				countQuery.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing()).append(union)
				.append(select).append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
				if(includeInternal) {
					countQuery.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter())
					.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
				}
				break;
			// Outgoing adds only the internal starter side.
			case OUTGOING:
				countQuery.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing());
				if(includeInternal) {
					countQuery.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter());
				}
				break;
			// Incoming adds only the internal end side.
			case INCOMING:
				countQuery.append(select).append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
				if(includeInternal) {
					countQuery.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
				}
				break;
			default:
				countQuery = new StringBuilder();
				break;
		}
		// countEnd closes the union as tmp2, and this GROUP BY yields one row per department in
		// tmp, so rcount counts departments.
		countQuery.append(countEnd).append(groupBy).append(" departmentname, departmentid, departmentcode) tmp ")
		.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));


		// Placeholders are filled by plain text replacement over the whole statement, filter text
		// included. ":hidecallcount" becomes 0 or 1, and ":busyCode" becomes the string from
		// getBusyArrayStr(), which is written straight inside IN (...).
		countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", ""+isHide).replace(":busyCode", request.getBusyArrayStr()));
		
		// The returned builder replaces countQuery and is what getTotal runs.
		countQuery=utility.turnQueryIntoArchive(countQuery, request);
		getLogger().debug("QUERY:: "+countQuery.toString());
		return countQuery;
	}
	
	/**
	 * Builds the paged list with unique personnel. It starts with the optional CTEs and an
	 * optional user-column wrapper over deps. Then comes the per-department select over per-leg
	 * rows, the where clause from callDetailsOrgValueFilterWhereClause, ORDER BY from
	 * setOrderAndSort, and OFFSET and FETCH.
	 */
	private StringBuilder uniquePersonnelQueryBuilder(CallListReportNuxtRequest request,boolean isUniquePersonnelHidden){
    	// Same internal-inclusion rule as the other list and total builders.
    	boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
     	CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
     	StringBuilder query = new StringBuilder();
     	
     	// tempSort is the sort key without its leading '-': '-cost' becomes 'cost'.
     	// setOrderAndSort re-reads getSort() for the direction.
     	String tempSort = request.getSort();
		
		if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
			tempSort = request.getSort().substring(1);
		}
		String offset = String.valueOf((request.getPage()-1)*request.getPerPage());
		int isHide = 0;
		if(clauses.getHideCallCount()){
			isHide = 1;
		}
		
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customColumnNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();
		
		if(request.isHasCustomColumnDefinitions()) {
			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
				customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
				customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}
		
		// Wraps the department rows in SELECT deps.* plus one column per user column. When a
		// department has at most 3 matching FIRSTNAME values, they are comma-joined and sorted.
		// Otherwise the column shows their count followed by a fixed suffix. Example: names X, Y
		// and Z give 'X,Y,Z'; five names give '5' plus the suffix.
		StringBuilder userColumn = new StringBuilder();	
		if(Objects.nonNull(request.getUserColumns())) {	
				// Opens its own WITH only when the filter supplied no CTEs; otherwise it continues
				// that list with a comma.
				userColumn
				.append(clauses.getWithData().isEmpty() ? " WITH " : " , ")
				.append(userColumns)
				.append("SELECT deps.*,");
		
				if(Objects.nonNull(request.getUserColumns())) {
					int index = 1; 
					for(UserColumns column: request.getUserColumns()) {
						String columnName = "optional"+index++; 	
						String filterCondition = "";
						String countCondition = "";
						// One condition per user column, checked by priority: title first, then
						// user type, then profile id. The count condition reads alias UL and the
						// list condition reads UL2, matching their subqueries.
						if(column.getTitle() != null) {
							// The CI_AI collation makes the title LIKE ignore case and accents.
							// The title is passed through CallListUtil.replaceParams before being
							// quoted.
							filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"+ CallListUtil.replaceParams(column.getTitle())+ "'"; 	
							countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" + CallListUtil.replaceParams(column.getTitle()) + "'";
						} 	else if(column.getUserType() != null) {
							filterCondition = "UL2.USERTYPE = " + column.getUserType();
							countCondition = "UL.USERTYPE = " + column.getUserType();
						} 	else if(column.getProfileId() != null) {
							filterCondition = "UL2.PROFILEID = " + column.getProfileId();
							countCondition = "UL.PROFILEID = " + column.getProfileId();
						}
						// STUFF(..., 1, 1, '') drops the leading comma that each ',' + FIRSTNAME
						// entry brings. FOR XML PATH with TYPE and .value returns the joined text
						// with XML characters unescaped.
						userColumn
						.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL WHERE UL.DEPARTMENTID = deps.departmentid AND ")
						.append(countCondition)
						.append(") <= 3 THEN ")
						.append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
						.append("WHERE UL2.DEPARTMENTID = deps.departmentid AND ")
						.append(filterCondition)
						.append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
						.append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.DEPARTMENTID = deps.departmentid AND ")
						.append(filterCondition)
						.append(") AS NVARCHAR) + ' kişi' END AS '")
						.append(columnName)
						.append("',");
					}
				}
			}
			// The filter's CTE text always leads, even when empty, so the user-column text can
			// continue it.
			query.append(clauses.getWithData());
    	
			if(Objects.nonNull(request.getUserColumns())) {
				// Removes the trailing comma left after the last user column, before FROM is
				// appended.
				userColumn.setLength(userColumn.length() -1); 
				query.append(userColumn)
				.append(from);
			}else {
				// Without user columns a plain SELECT * over deps is used, so the mapper reads the
				// column names of uniquePersonnelQueryStart.
				query.append(select).append(all).append(from);
			}
    	
			// Custom column formulas follow the fixed department columns and are evaluated over
			// dep's per-leg rows.
			query.append(select).append(uniquePersonnelQueryStart).append(customColumnFormulasAndNames).append(from);
			// Each direction closes with queryEnd and queryEnd2, giving the deps table that the
			// ORDER BY sorts.
			switch(request.getDirection()) {
				case ALL:
					query.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing()).append(union)
					.append(select).append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
					if(includeInternal) {
						query.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter())
						.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
					}
					query.append(queryEnd).append(queryEnd2);
					break;
				case OUTGOING:
					query.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing());
					if(includeInternal) {
						query.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter());
					}
					query.append(queryEnd).append(queryEnd2);
					break;
				case INCOMING:
					query.append(select).append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
					if(includeInternal) {
						query.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
					}
					query.append(queryEnd).append(queryEnd2);
					break;
				default:
					query = new StringBuilder();
					break;
			}
			
		
		long sizeOfReport=ReportHelper.delegateSizeOfReports((long)request.getPerPage(), request.getTop());
		boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && 
				(request.getPerPage()*request.getPage() > request.getTop());
		// Paging comes from ReportHelper.resolveOffset and resolveFetch. OFFSET and FETCH rely on
		// the ORDER BY emitted just before them.
		query.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false)).append(queryEnd3).append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden)).append(" OFFSET ").append(ReportHelper.resolveOffset(request))
		.append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
		// Substitution runs on the finished text, so placeholders inside every fragment are
		// covered.
		query = new StringBuilder(query.toString().replace(":hidecallcount", ""+isHide).replace(":busyCode", request.getBusyArrayStr()));
		
		// The archive step comes last, after substitution, and its result is what getCallList
		// runs.
		query=utility.turnQueryIntoArchive(query, request);
		getLogger().debug("QUERY:: "+query.toString());
		return query;
    }
    
    /**
     * Builds the one-row total when unique personnel is hidden: countStart over tmp, countThen
     * over tmp2, and per-source aggregates each grouped by its own department column. Grouping
     * each source separately and then again in countThen makes a department with legs in several
     * sources a single row in tmp.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {
    	boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
		StringBuilder countQuery = new StringBuilder();
		int isHide = 0;
		if(clauses.getHideCallCount()){
			isHide = 1;
		}
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customColumnNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();
		
		if(request.isHasCustomColumnDefinitions()) {
			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
				customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
				customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}
		
		// Custom grand-total formulas go on the outer one-row select, and custom department
		// formulas on countThen's per-department select.
		countQuery.append(clauses.getWithData()).append(countStart).append(customGrandTotalColumnNames)
		.append(from).append(countThen).append(customColumnFormulasAndNames).append(from);
		// Same direction-to-source mapping as the list builders.
		switch(request.getDirection()) {
			case ALL:
				// Each source is grouped on the column that credits it: oc and ic on DEPARTMENTID,
				// ints on STARTERDEPTID, inte on ENDDEPTID.
				countQuery.append(countOutgoing).append(clauses.getOutgoing()).append(groupBy).append("oc.DEPARTMENTID")
				.append(union).append(countIncoming).append(clauses.getIncoming()).append(groupBy).append("ic.DEPARTMENTID");
				if(includeInternal) {
					countQuery.append(union).append(countInts).append(clauses.getInternalStarter()).append(groupBy).append("ints.STARTERDEPTID")
					.append(union).append(countInte).append(clauses.getInternalEnd()).append(groupBy).append("inte.ENDDEPTID");
				}
				// countEnd and countEnd2 close tmp2 and group it into tmp.
				// callDetailsOrgValueFilterWhereClause(request, true) follows the tmp alias.
				countQuery.append(countEnd).append(countEnd2).append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
				break;
			case OUTGOING:
				countQuery.append(countOutgoing).append(clauses.getOutgoing()).append(groupBy).append("oc.DEPARTMENTID");
				if(includeInternal) {
					countQuery.append(union).append(countInts).append(clauses.getInternalStarter()).append(groupBy).append("ints.STARTERDEPTID");
				}
				countQuery.append(countEnd).append(countEnd2).append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
				break;
			case INCOMING:
				countQuery.append(countIncoming).append(clauses.getIncoming()).append(groupBy).append("ic.DEPARTMENTID");
				if(includeInternal) {
					countQuery.append(union).append(countInte).append(clauses.getInternalEnd()).append(groupBy).append("inte.ENDDEPTID");
				}
				countQuery.append(countEnd).append(countEnd2).append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
				break;
			default:
				countQuery = new StringBuilder();
				break;
		}

		// Fills :hidecallcount and :busyCode across the whole text, then archives.
		countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", ""+isHide).replace(":busyCode", request.getBusyArrayStr()));
		
		countQuery=utility.turnQueryIntoArchive(countQuery, request);
		
		getLogger().debug("QUERY:: "+countQuery.toString());
    	return countQuery;
    }
    
    /**
     * Builds the paged list without unique personnel. queryStart re-aggregates the per-source
     * department aggregates (outgoingQuery, incomingQuery, intsQuery, inteQuery, each grouped by
     * innerGroupBy) into dep. That is wrapped as deps with optional user columns, then ordered and
     * paged.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
    	String tempSort = request.getSort();
		
		if(Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
			tempSort = request.getSort().substring(1);
		}
    	boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
		StringBuilder query = new StringBuilder();
		int isHide = 0;
		if(clauses.getHideCallCount()){
			isHide = 1;
		}
		StringBuilder customColumnFormulasAndNames = new StringBuilder();
		StringBuilder customColumnNames = new StringBuilder();
		StringBuilder customGrandTotalColumnNames = new StringBuilder();
		
		if(request.isHasCustomColumnDefinitions()) {
			for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
				customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
				customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
				customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
			}
		}
		
		String offset = String.valueOf((request.getPage()-1)*request.getPerPage());
		StringBuilder userColumn = new StringBuilder();	
		// Same user-column wrapper as uniquePersonnelQueryBuilder, reading deps.departmentid.
		if(Objects.nonNull(request.getUserColumns())) {	
			
				// Starts its own WITH only when the filter text is empty; otherwise it continues
				// the filter's list with a comma.
				userColumn.append(clauses.getWithData().isEmpty() ? " WITH " : " , ")
				.append(userColumns)
				.append("SELECT deps.*,");
		
				if(Objects.nonNull(request.getUserColumns())) {
					int index = 1; 
					for(UserColumns column: request.getUserColumns()) {
						String columnName = "optional"+index++; 	
						String filterCondition = "";
						String countCondition = "";
						if(column.getTitle() != null) {
							filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"+ CallListUtil.replaceParams(column.getTitle())+ "'"; 	
							countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" + CallListUtil.replaceParams(column.getTitle()) + "'";
						} 	else if(column.getUserType() != null) {
							filterCondition = "UL2.USERTYPE = " + column.getUserType();
							countCondition = "UL.USERTYPE = " + column.getUserType();
						} 	else if(column.getProfileId() != null) {
							filterCondition = "UL2.PROFILEID = " + column.getProfileId();
							countCondition = "UL.PROFILEID = " + column.getProfileId();
						}

						userColumn
						.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL WHERE UL.DEPARTMENTID = deps.departmentid AND ")
						.append(countCondition)
						.append(") <= 3 THEN ")
						.append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
						.append("WHERE UL2.DEPARTMENTID = deps.departmentid  AND ")
						.append(filterCondition)
						.append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
						.append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.DEPARTMENTID = deps.departmentid AND ")
						.append(filterCondition)
						.append(") AS NVARCHAR) + ' kişi' END AS '")
						.append(columnName)
						.append("',");
					}
				}
			}
			// The filter's CTE text leads, so the UserList CTE can continue it.
			query.append(clauses.getWithData());
    	
			if(Objects.nonNull(request.getUserColumns())) {
				userColumn.setLength(userColumn.length() -1); 
				query.append(userColumn)
				.append(from);
			}else {
				query.append(select).append(all).append(from);
			}
	
			// queryStart starts at its first column, so SELECT is appended here.
			query.append(select);
			query.append(queryStart).append(customColumnFormulasAndNames).append(from);
			
    	
			// An unknown direction resets the builder before the paging tail is appended.
			switch(request.getDirection()) {
				case ALL:
					// Each source select is followed by its where clause and then innerGroupBy, so
					// the clause text ends just where GROUP BY starts.
					query.append(select);
					query.append(outgoingQuery).append(clauses.getOutgoing()).append(innerGroupBy);
					query.append(union).append(select);
					query.append(incomingQuery).append(clauses.getIncoming()).append(innerGroupBy);
					if(includeInternal) {
						query.append(union).append(select);
						query.append(intsQuery).append(clauses.getInternalStarter()).append(innerGroupBy);
						query.append(union).append(select);
						query.append(inteQuery).append(clauses.getInternalEnd()).append(innerGroupBy);
					}
					query.append(queryEnd);
					query.append(queryEnd2);
					break;
				case OUTGOING:
					query.append(select);
					query.append(outgoingQuery).append(clauses.getOutgoing()).append(innerGroupBy);
					if(includeInternal) {
						query.append(union).append(select);
						query.append(intsQuery).append(clauses.getInternalStarter()).append(innerGroupBy);
					}
					query.append(queryEnd);
					query.append(queryEnd2);
					break;
				case INCOMING:
					query.append(select);
					query.append(incomingQuery).append(clauses.getIncoming()).append(innerGroupBy);
					if(includeInternal) {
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

		long sizeOfReport=ReportHelper.delegateSizeOfReports((long)request.getPerPage(), request.getTop());
		boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && 
				(request.getPerPage()*request.getPage() > request.getTop());
		// Same ORDER BY and paging tail as the unique personnel list. setOrderAndSort receives
		// this method's isUniquePersonnelHidden flag.
		query.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false)).append(queryEnd3).append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden)).append(" OFFSET ").append(ReportHelper.resolveOffset(request))
		.append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
		query = new StringBuilder(query.toString().replace(":hidecallcount", ""+isHide).replace(":busyCode", request.getBusyArrayStr()));

		query=utility.turnQueryIntoArchive(query, request);
		
		getLogger().debug("QUERY:: "+query.toString());
		return query;
    }

    // Builds the paged detailed department call query for the requested call direction.
    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {
        // Strips a leading '-' from the sort key; setDetailsOrderAndSort reads the direction from
        // getSort().
        String tempSort;
        tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-"))
            tempSort = request.getSort().substring(1);

        // Same internal-inclusion rule as the list builders.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        // The where clauses serve both the plain path and, once rewritten, the calendar path.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Dates arrive as '<date> <time>' text, and only the part before the first space is used.
        // When getDateStart() is null, the first entry of getDateRanges() supplies the start, and
        // likewise for the end.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        // The day difference feeds every getArrangedDateAddString call of the calendar joins.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

        // The breakdown kind picks fragments throughout. Months and quarters use Dim_Date joins
        // and YEAR columns; days and hours skip the 'DIGER' merge. Other details use the plain
        // FROM plus CallListUtil's detail join.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");
        // Date-free filters for the DISTINCT department subqueries, which read each table under a
        // second alias such as ic1. The \\b boundary limits the rename to a whole alias:
        // 'ic.ANSWERCODE' becomes 'ic1.ANSWERCODE', while 'topic.X' is left alone.
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");

        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each custom column gets a formula named with its placeholder plus DETAIL for the detail
        // level, and its plain formula for the department level.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnDetailFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                // customTotalType 1 makes the grand total the sum of that column's DETAIL values
                // over all rows, or 0 when none exist. Any other type uses the definition's own
                // grand-total formula.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        String offset = String.valueOf((request.getPage() - 1) * request.getPerPage());

        // @limit is 20 for callType and callDir details, and otherwise getRow(), defaulting to 5.
        // Example: getRow() 3 keeps the first two details of a department separate and merges the
        // rest under 'DIGER'.
        query.append(declareLimit)
             .append(
                 !request.getDetail().equals("callType") && !request.getDetail().equals("callDir")
                 ? Objects.nonNull(request.getRow())
                   ? request.getRow()
                   : 5
                 : 20
             )
             .append("; ");

        // Here the user-column select merges into detailGrandTotalQuery's select list and reads
        // F.DEPARTMENTID, the alias that level's FROM closes. It always continues with " , "
        // because HUNT and GRANDTOTAL have already opened the WITH.
        StringBuilder userColumn = new StringBuilder();
        if(Objects.nonNull(request.getUserColumns())) {
            userColumn.append(" , ")
                    .append(userColumns)
                    .append(" SELECT *,");
            if (Objects.nonNull(request.getUserColumns())) {
                int index = 1;
                for (UserColumns column : request.getUserColumns()) {
                    String columnName = "optional" + index++;
                    String filterCondition = "";
                    String countCondition = "";
                    if (column.getTitle() != null) {
                        filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" + CallListUtil.replaceParams(column.getTitle()) + "'";
                        countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" + CallListUtil.replaceParams(column.getTitle()) + "'";
                    } else if (column.getUserType() != null) {
                        filterCondition = "UL2.USERTYPE = " + column.getUserType();
                        countCondition = "UL.USERTYPE = " + column.getUserType();
                    } else if (column.getProfileId() != null) {
                        filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                        countCondition = "UL.PROFILEID = " + column.getProfileId();
                    }
                    // The same name-or-count CASE as the list builders, but per department of the
                    // F level.
                    userColumn.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL ")
                            .append("WHERE UL.DEPARTMENTID = F.DEPARTMENTID AND ")
                            .append(countCondition)
                            .append(") <= 3 THEN ")
                            .append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
                            .append("WHERE UL2.DEPARTMENTID = F.DEPARTMENTID AND ")
                            .append(filterCondition)
                            .append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
                            .append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.DEPARTMENTID = F.DEPARTMENTID AND ")
                            .append(filterCondition)
                            .append(") AS NVARCHAR) + ' kişi' END AS '")
                            .append(columnName).append("',");
                }
            }
        }
        // All three directions build the same nesting, differing only in which sources feed HUNT,
        // GRANDTOTAL and the detail union.
        switch (request.getDirection()) {
            case ALL: // all directions
                // with'li queryler
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }

                // HUNT branches list the answering user and department per source. Internal
                // branches use the STARTER or END columns, which take the first branch's names.
                query.append(fromIncomingcalls).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                     .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, DEPARTMENTID ")
                     .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                // Both internal sides join here, with their own GROUP BY on the side's user and
                // department columns.
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERDEPTID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERDEPTID, ANSWERCODE ")
                         .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDDEPTID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                // GRANDTOTAL repeats the same sources with grouping by user and answer code only.
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel).append(fromIncomingcalls)
                     .append(clauses.getIncoming()).append(groupByGrandTotal).append(union)
                     .append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID ")
                     .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, ANSWERCODE ")
                         .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                // Closes GRANDTOTAL's inner B, its count C and the CTE itself.
                query.append(") B )C ) ");
                // With user columns the select list runs straight into detailGrandTotalQuery and
                // no custom wrappers are opened.
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1); // remove the comma
                    query.append(userColumn);
                } else {
                    // Without user columns, two SELECT * levels carry the custom grand-total
                    // formulas and the custom detail and department formulas; closeCustomColumns
                    // closes them.
                    query.append(select).append(all).append(customGrandTotalColumnNames).append(from)
                            .append(select).append(all)
                            .append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                            .append(from).append(select).append(all);
                }
                // Nesting from outside in: grand totals, per-detail ratios, the detail start
                // (merging or not), numbering into RROWNO, window sums, then detailsContinue's
                // per-department, per-detail aggregate over the source union.
                query.append(detailGrandTotalQuery)
                     .append(ratioDetail)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                        ? (!isQuarterBreakdown && !isMonthBreakdown
                            ? detailStartQuery1
                            : detailStartYear
                        )
                        : detailStartQueryWithoutDiger)
                        .append(detailStartQuery)
                        .append((!isQuarterBreakdown&& !isMonthBreakdown ? detailMainQuery1 : detailMainQueryYear))
                        .append((!isMonthBreakdown&& !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears))
                        .append(detailsContinue)
                        .append(!isQuarterBreakdown && !isMonthBreakdown ? "" : ", YEAR ")
                        .append(from);

                // Outgoing detail source. :detail is swapped only in this fragment's text, for the
                // detail column expression CallListUtil gives for OUTGOING.
                query.append(select)
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? "" : yearQuery)
                     .append(detailsOutgoingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);

                // Non-calendar breakdowns add CallListUtil's detail join, then the original where
                // clause.
                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                         .append(clauses.getOutgoing());
                } else {
                    // Calendar path: part 1 dates the DISTINCT department subquery, whose
                    // date-free filter has WHERE turned into AND. The LEFT JOIN matches legs to
                    // each calendar date up to the part-2 bound, repeats the full filter as AND
                    // conditions, and ends with part 3. String.replace turns every WHERE in the
                    // filter text into AND, not only the first.
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                         .append(") occ ON dp.DEPARTMENTID = occ.DEPARTMENTID").append(outgoingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID")
                         .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                // Closes this source select with the per-department, per-answer-code grouping plus
                // the OUTGOING detail grouping.
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                // Incoming detail source, built the same way with alias ic and the icd subquery.
                query.append(union).append(select)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                     .append(detailsIncomingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);

                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                         .append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                         .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID").append(incomingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID")
                         .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                // Both internal sides join the detail union, each credited to its own department
                // column.
                if(includeInternal) {
                        query.append(union).append(select)
                             .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                             .append(detailsintsQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                             .append(!isMonthBreakdown&& !isQuarterBreakdown ?detailIntsFrom : detailIntsFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                             .append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                             .append(") intsc ON dp.DEPARTMENTID = intsc.STARTERDEPTID").append(internalStarterJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID")
                             .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));

                    query.append(union).append(select)
                         .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                         .append(detailsInteQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                         .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                             .append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                             .append(") intec ON dp.DEPARTMENTID = intec.ENDDEPTID").append(internalEndJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = inte.ENDDEPTID")
                             .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                // Closing fragments are chosen by the same tests as the opening ones. A mismatch
                // would leave SQL Server with a select expression missing from GROUP BY, or YEAR
                // selected but not grouped.
                query.append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetailsCom : groupByDetailsComYear)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails : groupByDetailsYears)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? groupByDetailsDetail
                                : groupByDetailsYear
                             )
                             : groupByDetailsDetailWithoutDiger)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails2 : groupByDetails2Year);
                query .append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);

                break;
            // Outgoing direction: same structure, with outgoing legs and, when enabled, the
            // internal starter side in HUNT, GRANDTOTAL and the detail union.
            case OUTGOING://outgoing

                // with'li queryler
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                // HUNT here holds only outgoing and starter-side users, so the personnel counts
                // follow the chosen direction.
                query.append(fromOutgoingcalls).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if(includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERDEPTID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERDEPTID, ANSWERCODE ");
                }
                // GRANDTOTAL mirrors HUNT's sources for this direction.
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel)
                     .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(groupByGrandTotal);
                if(includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID ")
                         .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1); // remove the comma
                    query.append(userColumn);
                } else {
                    query.append(select).append(all).append(customGrandTotalColumnNames).append(from)
                            .append(select).append(all)
                            .append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                            .append(from).append(select).append(all);
                }
                query.append(detailGrandTotalQuery)
                     .append(ratioDetail)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? detailStartQuery1
                                : detailStartYear
                             )
                             : detailStartQueryWithoutDiger)
                     .append(detailStartQuery)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? detailMainQuery1 : detailMainQueryYear)
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears)
                     .append(detailsContinue)
                     .append(!isQuarterBreakdown && !isMonthBreakdown ? "" : ", YEAR ")
                     .append(from);

                query.append(select)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                     .append(detailsOutgoingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);

                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                         .append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                         .append(") occ ON dp.DEPARTMENTID = occ.DEPARTMENTID").append(outgoingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = oc.DEPARTMENTID")
                         .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                if(includeInternal) {
                    query.append(union).append(select)
                         .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                         .append(detailsintsQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                         .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailIntsFrom : detailIntsFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                             .append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                             .append(") intsc ON dp.DEPARTMENTID = intsc.STARTERDEPTID").append(internalStarterJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ints.STARTERDEPTID")
                             .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }
                query.append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetailsCom : groupByDetailsComYear)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails : groupByDetailsYears)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? groupByDetailsDetail
                                : groupByDetailsYear
                             )
                             : groupByDetailsDetailWithoutDiger)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails2 : groupByDetails2Year);

                query .append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);
                break;

            // Incoming direction: incoming legs and, when enabled, the internal end side.
            case INCOMING: // incoming
                // with'li queryler
                if(!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }

                // HUNT holds only incoming and end-side users for this direction.
                query.append(fromIncomingcalls).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDDEPTID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDDEPTID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel).append(fromIncomingcalls)
                     .append(clauses.getIncoming()).append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ")
                         .append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1); // remove the comma
                    query.append(userColumn);
                } else {
                    query.append(select).append(all).append(customGrandTotalColumnNames).append(from)
                            .append(select).append(all)
                            .append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                            .append(from).append(select).append(all);
                }
                query.append(detailGrandTotalQuery)
                     .append(ratioDetail)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? detailStartQuery1
                                : detailStartYear
                             )
                             : detailStartQueryWithoutDiger)
                     .append(detailStartQuery)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? detailMainQuery1 : detailMainQueryYear)
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears)
                     .append(detailsContinue)
                     .append(!isQuarterBreakdown && !isMonthBreakdown ? "" : ", YEAR ")
                     .append(from);

                query.append(select)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                     .append(detailsIncomingQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                     .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);

                if (!isMonthBreakdown&& !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                         .append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                         .append( incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                         .append(") icd ON dp.DEPARTMENTID = icd.DEPARTMENTID").append(incomingJoinQuery)
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = ic.DEPARTMENTID")
                         .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                         .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                }
                query .append(groupByInner)
                      .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                if(includeInternal) {
                    query.append(union).append(select)
                         .append(!isQuarterBreakdown&& !isMonthBreakdown ? "" : yearQuery)
                         .append(detailsInteQuery.toString().replace(":detail",CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                         .append(!isMonthBreakdown&& !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);

                    if (!isMonthBreakdown&& !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                             .append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                             .append( internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                             .append(") intec ON dp.DEPARTMENTID = intec.ENDDEPTID").append(internalEndJoinQuery)
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end)).append(" AND dp.DEPARTMENTID = inte.ENDDEPTID")
                             .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                             .append(dateReportUtility.getArrangedDateAddString(dateDifference,3, start, end));
                    }
                    query .append(groupByInner)
                          .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                query.append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetailsCom : groupByDetailsComYear)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails : groupByDetailsYears)
                     .append(!request.getDetail().equals("days") && !isHoursBreakdown
                             ? (!isQuarterBreakdown && !isMonthBreakdown
                                ? groupByDetailsDetail
                                : groupByDetailsYear
                             )
                             : groupByDetailsDetailWithoutDiger)
                     .append(!isQuarterBreakdown&& !isMonthBreakdown ? groupByDetails2 : groupByDetails2Year);
                query .append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);

                break;
            default: query = new StringBuilder(); break;
        }

        long lastPage = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        // The where clause from callDetailsOrgValueFilterWhereClause comes next, then ORDER BY
        // from setDetailsOrderAndSort and paging from ReportHelper. OFFSET and FETCH count detail
        // rows, so one department's rows can span two pages.
        query.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                .append(orderBy)
                .append(setDetailsOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS ")
                .append("FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Runs after the per-fragment :detail swaps, so only :hidecallcount and :busyCode remain
        // to fill.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide)
                .replace(":busyCode", request.getBusyArrayStr()));

        // The archive step runs last, and getDetailList executes its result.
        query = utility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Builds the query counting unique personnel per department for the pie chart,
     * according to the requested call direction.
     *
     * @param callListReportRequest request body
     * @return the built query, empty for an unknown direction
     */
    private StringBuilder personnelPieChart(CallListReportNuxtRequest callListReportRequest) {
        // One set of where clauses serves every branch, keyed by source.
        CallReportWhereClauses fwhere = CallListFilterSelectorNuxt.createWhereClause(callListReportRequest);

        StringBuilder gitverQuery = new StringBuilder();

        // Internal legs join on this flag alone here; the list builders also require
        // ReportHelper.includeInternalForEntry.
        boolean isShowInternalCalls = callListReportRequest.isShowInternalCalls();

        // This text gets no placeholder substitution and no archive step, unlike the list
        // builders.
        switch (callListReportRequest.getDirection()) {
            case ALL:
                // Incoming is the first branch, so the union's columns are named USERID and
                // DEPARTMENTID. The internal branches' STARTERDEPTID and ENDDEPTID land in
                // DEPARTMENTID by position.
                gitverQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Incomingcalls ic ")
                        .append(fwhere.getIncoming())
                        .append(piePersonnelChartContinue)
                        .append(union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(fwhere.getOutgoing())
                        .append(piePersonnelChartContinue);

                // Internal branches write their own GROUP BY on the side's user and department
                // columns instead of using piePersonnelChartContinue.
                if (isShowInternalCalls) {
                    gitverQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END ")
                            .append("AS USERID, STARTERDEPTID ")
                            .append("FROM Internalcalls ints ")
                            .append(fwhere.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERDEPTID")
                            .append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END ")
                            .append("AS USERID, ENDDEPTID ")
                            .append("FROM Internalcalls inte ")
                            .append(fwhere.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDDEPTID");
                }

                // Closes B, names departments through the LEFT JOIN and orders by count, highest
                // first. There is no paging.
                gitverQuery.append(piePersonnelChartFinal)
                        .append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            // Outgoing is paired with the internal starter side.
            case OUTGOING:
                gitverQuery.append(piePersonnelChart)
                        .append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(fwhere.getOutgoing())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    gitverQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END ")
                            .append("AS USERID, STARTERDEPTID ")
                            .append("FROM Internalcalls ints ")
                            .append(fwhere.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERDEPTID");
                }

                gitverQuery.append(piePersonnelChartFinal)
                        .append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            // Incoming is paired with the internal end side.
            case INCOMING:
                gitverQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END ")
                        .append("AS USERID, DEPARTMENTID ")
                        .append("FROM Incomingcalls ic ")
                        .append(fwhere.getIncoming())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    gitverQuery.append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END ")
                            .append("AS USERID, ENDDEPTID ")
                            .append("FROM Internalcalls inte ")
                            .append(fwhere.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDDEPTID");
                }

                gitverQuery.append(piePersonnelChartFinal)
                        .append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            default:
                new StringBuilder();
                break;
        }

        getLogger().debug("QUERY:: " + gitverQuery);

        return gitverQuery;
    }

    /**
     * Builds only the column and direction part of an ORDER BY clause; the caller supplies the
     * keyword. realSort is the column key without its direction; a null one goes to the default
     * branch. The direction comes from the raw sort: "-callCount" with
     * realSort "callCount" gives "CALLCOUNT DESC", and "callCount" gives "CALLCOUNT ASC".
     * getSort() must be non-null for every branch except the default without custom columns.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest callListReportRequest, String realSort, boolean reverseCalculation) {
        StringBuilder orderByQuery = new StringBuilder();

        // A null key becomes "" and takes the default branch, so no string switch runs on null.
        switch (realSort == null ? "" : realSort) {
            // Each key maps to an alias of the outer list select. The direction comes from the raw
            // getSort(), which must be non-null in every named case.
            case "organization":
                orderByQuery.append("departmentname ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organizationCode":
                orderByQuery.append("DEPARTMENTCODE ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callCount":
                orderByQuery.append("CALLCOUNT ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderByQuery.append("LEGCOUNT ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallCount":
                orderByQuery.append("answeredcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallRatioStr":
                orderByQuery.append("answeredcallratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // avgResponseTime sorts by ANSWER10CALLSUM, the department's average over answered
            // legs of DATEDIFF minus DURATION.
            case "avgResponseTime":
                orderByQuery.append("ANSWER10CALLSUM ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallCount":
                orderByQuery.append("missedcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallRatioStr":
                orderByQuery.append("missedcallratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallCount":
                orderByQuery.append("usermissedcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallRatioStr":
                orderByQuery.append("usermissedcallratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // avgUnansweredTime sorts by NOTANSWER10CALLSUM, the same average over not-answered
            // legs.
            case "avgUnansweredTime":
                orderByQuery.append("NOTANSWER10CALLSUM ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallCount":
                // The short-duration keys map to shortAnsweredCount and shortAnsweredRatio, built
                // from legs with ANSWERCODE 30 or more.
                orderByQuery.append("shortAnsweredCount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallRatioStr":
                orderByQuery.append("shortAnsweredRatio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyCount":
                orderByQuery.append("busycount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyRatioStr":
                orderByQuery.append("busyratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultCount":
                orderByQuery.append("faultcount ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultRatioStr":
                orderByQuery.append("faultratio ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderByQuery.append("duration ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDuration":
                orderByQuery.append("avgduration ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderByQuery.append("cost ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgCost":
                orderByQuery.append("avgcost ").append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "uniquePersonnelCount":
                // When unique personnel is hidden the list query has no uniquePersonnelCount or
                // avgDurationPersonnel column, so these keys sort by departmentname in the
                // requested direction.
                orderByQuery.append((reverseCalculation ? "departmentname " : "uniquePersonnelCount ")).append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDurationPerPerson":
                orderByQuery.append((reverseCalculation ? "departmentname " : "avgDurationPersonnel ")).append(callListReportRequest.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                // With custom columns, only optional1 to optional5 can be sorted; any other key
                // falls back to departmentname ascending.
                if (callListReportRequest.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(realSort)) {
                        orderByQuery.append("optional1").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(realSort)) {
                        orderByQuery.append("optional2").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(realSort)) {
                        orderByQuery.append("optional3").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(realSort)) {
                        orderByQuery.append("optional4").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(realSort)) {
                        orderByQuery.append("optional5").append(callListReportRequest.getSort().startsWith("-") ? " DESC" : " ASC");
                    }

                    // Reached when the key named no optional column.
                    if (orderByQuery.isEmpty()) {
                        orderByQuery.append(" departmentname ASC");
                    }
                } else {
                    // Without custom columns, every unlisted or null key sorts by departmentname
                    // ascending without reading getSort().
                    orderByQuery.append("departmentname ").append("asc");
                }
                break;
        }

        // Never empty, so the ORDER BY the caller writes before it always has a column.
        return orderByQuery;
    }
}
