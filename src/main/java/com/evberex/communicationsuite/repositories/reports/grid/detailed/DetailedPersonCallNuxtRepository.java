/*
 * Builds SQL Server report queries for per-person call statistics by joining fixed StringBuilder
 * fragments with filter text taken from a CallListReportNuxtRequest, runs them through
 * JdbcTemplate and maps the rows into DetailedPersonCallNuxtEntity or CountsOfReports objects.
 * getCallList returns one paged row per user and extension. getDetailList splits those rows
 * further by a requested detail such as months, quarters, days, hours or call type, and adds
 * window-function grand totals. getTotal returns a single totals row. Each of the three private
 * delegators picks branches by direction, joins outgoing, incoming and optionally internal starter
 * and end legs with UNION ALL, can add zero rows for users without calls, then substitutes
 * :busyCode and passes the text to turnQueryIntoArchive. The fragment fields are shared by all
 * calls and are only read; the delegators may write dateStart and dateEnd back into the request
 * when only date ranges were given.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RestController;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.List;
import java.util.Objects;

// Holds the call-type constants, the helpers and the SQL fragment builders
// used to assemble detailed person call reports.
// SQL fragment builders used to assemble the detailed person call report: user, incoming,
// internal and grouping clauses, plus the grand-total, ranking and limit parts of the query.
/**
 * Holds the SQL pieces for the per-person call report and maps the result rows into
 * DetailedPersonCallNuxtEntity.
 *
 * Repository that builds the detailed per-person call report query. The SQL text
 * is chosen by call direction and breakdown, then paging and archiving are applied.
 *
 * Repository for the detailed per-person call grid. The part shown here builds the sort clause and
 * holds the collaborators passed in through its single constructor.
 */
@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {

    /**
     * Direction codes compared with request.getDirection() in all three delegators. ALL unions the
     * outgoing and incoming branches, OUTGOING pairs outgoing legs with internal starter legs, and
     * INCOMING pairs incoming legs with internal end legs. Any other value reaches a default
     * branch that replaces the text built so far with an empty builder.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;


	/**
	 * Assigned only in the constructor and used to run every report query. The text is executed
	 * with no bind arguments, so every request value is already written into the SQL string by the
	 * time it arrives here.
	 */
	private JdbcTemplate jdbcTemplate;

    /**
     * FROM clause for the internal-starter branch when the breakdown is neither months nor
     * quarters. Joining Users on STARTERUSERID credits each internal leg to the user who started
     * it. The INNER JOINs drop legs whose user, or that user's default site, has no row. The
     * trailing space matters because the caller appends CallListUtil's join text and the WHERE
     * clause straight after it.
     */
    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) " +
            "INNER JOIN Users u ON ints.STARTERUSERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Same columns, in the same order, as internalEndSelect, so the branches can be joined with
     * UNION ALL. Outgoing legs are credited to the user's extension oc.EXT (the caller swaps it
     * for ocp.EXT in the month and quarter breakdowns).
     */
    private final StringBuilder outgoingSelect = new StringBuilder(" COUNT(oc.ID) AS LEGCOUNT, " +
            "SUM(oc.DURATION) AS duration, "+
            " :detail AS DETAIL, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0" +
            " THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "SUM(oc.COST) AS cost, " +
            "AVG(oc.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, u.LASTNAME AS LASTNAME, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS SITE, u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            " dbo.getDepartmentsOfExtension(oc.EXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, " +
            "oc.EXT AS EXTENSION," +
            " " +
            " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM," +
            " " +
            " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Incoming counterpart of outgoingSelect, keyed on ic.EXT (icp.EXT in the Dim_Date variant).
     */
    private final StringBuilder incomingSelect = new StringBuilder(" COUNT(ic.ID) AS LEGCOUNT, " +
            "SUM(ic.DURATION) AS duration, "+
            " :detail AS DETAIL, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0" +
            " THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "SUM(ic.COST) AS cost, " +
            "AVG(ic.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, u.LASTNAME AS LASTNAME, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS SITE, u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            " dbo.getDepartmentsOfExtension(ic.EXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, " +
            "ic.EXT AS EXTENSION," +
            " " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM," +
            " " +
            " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Internal legs credited to the starting side, keyed on ints.STARTEREXT (intsp.STARTEREXT in
     * the Dim_Date variant).
     */
    private final StringBuilder internalStarterSelect = new StringBuilder(" COUNT(ints.ID) AS LEGCOUNT, " +
            "SUM(ints.DURATION) AS duration, "+
            " :detail AS DETAIL, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0" +
            " THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "SUM(ints.COST) AS cost, " +
            "AVG(ints.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, u.LASTNAME AS LASTNAME, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS SITE, u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            " dbo.getDepartmentsOfExtension(ints.STARTEREXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, " +
            "ints.STARTEREXT AS EXTENSION," +
            " " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM," +
            " " +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Receiving-side counterpart of internalStarterSelect. The leg is credited to inte.ENDEXT,
     * which the caller swaps for intep.ENDEXT in month and quarter breakdowns; because the swap is
     * a plain text replace, it also changes the first argument of dbo.getDepartmentsOfExtension.
     * :detail, :startDate, :endDate and :busyCode are all replaced as text before execution.
     * avgduration divides by the legs that are not counted as missed: 3 legs, one with ANSWERCODE
     * 20 or more, and 120 s in total give 120 / 2 = 60.
     */
    private final StringBuilder internalEndSelect = new StringBuilder(" COUNT(inte.ID) AS LEGCOUNT, " +
            "SUM(inte.DURATION) AS duration, "+
            " :detail AS DETAIL, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0" +
            " THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, " +
            "SUM(inte.COST) AS cost, " +
            "AVG(inte.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "U.USERID AS USERID, u.FIRSTNAME AS FIRSTNAME, u.LASTNAME AS LASTNAME, u.DEFAULTDEPARTMENTID AS defaultdepartmentid, s.SITENAME AS SITE, u.TITLE AS USERTITLE, u.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER," +
            " dbo.getDepartmentsOfExtension(inte.ENDEXT,U.USERID, :startDate, :endDate) AS DEPARTMENT, " +
            "inte.ENDEXT AS EXTENSION," +
            " " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM," +
            " " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Month and quarter FROM clause for internal starter legs. Every Dim_Date row is paired with
     * every user (ON 1=1), the LEFT JOIN keeps users without a matching site, and the inner
     * DISTINCT subquery lists each starter user and extension once. The text stops right after
     * WHERE, so the caller must append the step-1 date text and the filter, then close it with ")
     * intsp ON u.USERID = intsp.STARTERUSERID". Because that subquery is inner-joined on the user,
     * only users with at least one matching internal start take part.
     */
    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT STARTERUSERID,STARTEREXT FROM Internalcalls ints1 WHERE");

    /**
     * The same Dim_Date frame for incoming legs. The DISTINCT subquery over Incomingcalls ic1
     * gives one row per USERID and EXT, and the caller closes it as icp. The caller rewrites
     * filter columns from ic. to ic1., so the subquery can reuse the incoming WHERE text without
     * clashing with the outer ic alias that is joined later.
     */
    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT USERID,EXT FROM Incomingcalls ic1 WHERE ");

    /**
     * Outgoing version of the Dim_Date frame, closed by the caller as ocp. ocp.EXT then replaces
     * oc.EXT in the select, so each date row keeps its extension even where the LEFT JOIN to
     * Outgoingcalls found no call and the oc columns are NULL.
     */
    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT USERID,EXT FROM Outgoingcalls oc1 WHERE");

    /**
     * FROM clause for the internal-end branch outside month and quarter breakdowns. Joining on
     * ENDUSERID credits each internal leg to the receiving user. When internal calls are included
     * in the all-direction report, one leg between two users is therefore counted for both of
     * them.
     */
    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) " +
            "INNER JOIN Users u ON inte.ENDUSERID=u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " );

    /**
     * Dim_Date frame for internal end legs. The DISTINCT subquery over Internalcalls inte1 lists
     * ENDUSERID and ENDEXT pairs and is closed as intep, whose ENDEXT takes the place of
     * inte.ENDEXT in the select.
     */
    private final StringBuilder detailInteFromDimDate = new StringBuilder(" " +
            "FROM Dim_Date d JOIN Users u ON 1=1 " +
            "LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "JOIN (SELECT DISTINCT ENDUSERID,ENDEXT FROM Internalcalls inte1 WHERE");

    /**
     * Start of each branch's GROUP BY in the detail query. The caller appends the branch's
     * extension column and U.USERID, then CallListUtil's detail group-by, so each branch returns
     * one row per user, extension and detail value. SQL Server requires every selected column
     * outside an aggregate to be covered by this combined list.
     */
    private final StringBuilder detailInnerGroupBy = new StringBuilder(" GROUP BY u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");

    /**
     * Closes the nested derived tables of the detail query in order. ") usr" ends the union read
     * by detailsContinue and groups it per user, extension and detail. B, C, D and E then close
     * the tables opened by detailMainQuery, the two levels of detailMainQuery1 and
     * detailStartQuery. The trailing GROUP BY list ends in a comma and is completed by
     * detailGroupingBy2 or detailGroupingByWithoutDiger. Its bare per-user totals have to be
     * grouped because detailStartQuery selects them outside aggregates.
     */
    private final StringBuilder detailsGroupingBy = new StringBuilder(" ) usr  GROUP BY usr.USERID, usr.FIRSTNAME, usr.DEPARTMENT, usr.SITE, usr.USERTITLE, usr.EMPLOYEERECORDNUMBER, usr.EXTENSION, usr.defaultdepartmentid, usr.DETAIL" +
            "  ) B) C) D) E  GROUP BY USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE,SITE,DEPARTMENT,EXTENSION," +
            "  LEGCOUNT,MISSEDCOUNT,DURATION,LEGCOUNT, MISSEDCOUNT,COST, ANSWEREDCOUNT,AVGANSWERCALL,USERMISSED,NOTANSWERCALL,SHORTDURATION,BUSYCOUNT,FAULTCOUNT, ");

    /**
     * Month and quarter version of detailsGroupingBy. YEAR is added to both GROUP BY lists, so the
     * same detail value in two different years stays in separate rows. It pairs with
     * detailGroupingByYear, which finishes the list.
     */
    private final StringBuilder detailsGroupingByYear = new StringBuilder(" ) usr  GROUP BY usr.USERID, usr.FIRSTNAME, usr.DEPARTMENT, usr.SITE,YEAR, usr.USERTITLE, usr.EMPLOYEERECORDNUMBER, usr.EXTENSION, usr.defaultdepartmentid, usr.DETAIL" +
            "  ) B) C) D) E  GROUP BY USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE,SITE,DEPARTMENT,EXTENSION,YEAR," +
            "  LEGCOUNT,MISSEDCOUNT,DURATION,LEGCOUNT, MISSEDCOUNT,COST, ANSWEREDCOUNT,AVGANSWERCALL,USERMISSED,NOTANSWERCALL,SHORTDURATION,BUSYCOUNT,FAULTCOUNT, ");

    private final StringBuilder detailGroupingBy2 = new StringBuilder(" CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END, DISTINCTCOUNT) G ) F ");

    /**
     * Used for days and hours. It groups by DETAIL as it stands, so no rows merge and each detail
     * value keeps its own row whatever RROWNO holds.
     */
    private final StringBuilder detailGroupingByWithoutDiger= new StringBuilder( " DETAIL, DISTINCTCOUNT) G ) F ");

    /**
     * Ending for months and quarters. It groups by DETAIL and YEAR without the 'DIGER' merge,
     * matching detailStartQueryYear.
     */
    private final StringBuilder detailGroupingByYear= new StringBuilder( " DETAIL,YEAR, DISTINCTCOUNT) G ) F ");

    /**
     * Closes the two derived tables that wrap the whole detail query, aliased H and I. They are
     * opened right after the DECLARE and WITH text by "SELECT * <grand-total custom columns> FROM
     * ( SELECT * <custom columns> FROM ( ", so the custom formulas can see every column of the
     * inner result.
     */
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I ");

    /**
     * LEFT JOIN of outgoing legs to each Dim_Date row, left open after "<". The caller supplies
     * the upper bound from getArrangedDateAddString step 2, then " AND u.USERID = oc.USERID", then
     * the filter with WHERE turned into AND. Because it is a LEFT JOIN, dates without calls still
     * produce rows, and COUNT(oc.ID) in outgoingSelect counts only non-NULL ids, so such rows get
     * a LEGCOUNT of 0.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    /**
     * Incoming version of outgoingJoinQuery, completed the same way and matched on ic.USERID after
     * the upper bound.
     */
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    /**
     * Internal starter version; the caller completes it and matches it on ints.STARTERUSERID.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    /**
     * Internal end version; the caller completes it and matches it on inte.ENDUSERID.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");
    /**
     * Rewrites the finished query through turnQueryIntoArchive together with the request; this is
     * the last step of every delegator.
     */
    private ReportUtility utility;
    /**
     * Supplies dayDiff, the day count between the start and end dates, which the month and quarter
     * branches pass to getArrangedDateAddString.
     */
    private DateTimeUtility dateTimeUtility;
    /**
     * Used only by the detail query. It removes the date condition from the per-direction filters
     * and produces the date fragments for steps 1 to 3 that frame the Dim_Date joins.
     */
    private DateReportUtility dateReportUtility;

    /**
     * Each shared keyword fragment is padded with spaces on both sides, so appending it never
     * fuses two tokens, whatever the previous fragment ended with.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    /**
     * UNION ALL keeps every branch row, identical ones included. The outer grouping then adds them
     * up, so two branches that happen to produce the same figures for one user and extension are
     * both counted.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer totals over tmp. Average duration divides by answered legs only (LEGCOUNT minus
     * missedcount): 300 s over 10 legs with 4 missed gives 50. Ratios are cast to float so 3 of 4
     * legs yields 0.75 rather than integer 0, and every divisor is checked for zero first. The two
     * ANSWER10CALLSUM columns here weight the per-row averages of countThen by their leg counts.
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
            + " CASE WHEN SUM(tmp.answeredcount) = 0 THEN 0 ELSE SUM(tmp.ANSWER10CALLSUM * tmp.answeredcount) / CAST(SUM(tmp.answeredcount) AS float) END "
            + " AS ANSWER10CALLSUM,"
            + " CASE WHEN SUM(tmp.notansweredcount) = 0 THEN 0 ELSE SUM(tmp.NOTANSWER10CALLSUM * tmp.notansweredcount) / CAST(SUM(tmp.notansweredcount) AS float) END "
            + " AS NOTANSWER10CALLSUM "
    );

    /**
     * Middle level of the totals query. It sums the unioned branch rows per user and extension,
     * with countEnd2 supplying the GROUP BY, and renames scount to shortAnsweredCount.
     * ANSWER10CALLSUM and NOTANSWER10CALLSUM become per-leg averages here: 40 over 4 answered legs
     * gives 10.0. The custom column formulas are appended right after this text, so they are
     * evaluated once per user and extension.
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
     * Outgoing branch of the totals query, giving one row per oc.USERID and oc.EXT once the caller
     * adds the filter and GROUP BY. It has no user or site join, so legs count even where the user
     * row is missing. Its column order is the one every other count branch must follow, because
     * UNION ALL matches columns by position.
     */
    private final StringBuilder countOutgoing = new StringBuilder("SELECT oc.USERID AS userid, oc.EXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(oc.DURATION) AS duration, SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(oc.COST) AS cost, "
            + " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"
            + " FROM Outgoingcalls oc WITH (NOLOCK)");

    /**
     * Zero-valued count branch with one row per user from Users and an empty extension; it is
     * added only when a show-all value is present. In countThen it forms its own (userid, '')
     * group. Unless the non-contact filter leaves out users who had calls, such a user therefore
     * adds an extra row to rcount.
     */
    private final StringBuilder countUserNonContact = new StringBuilder("SELECT u.USERID AS userid, '' AS ext, 0 AS LEGCOUNT, " +
            "0 AS avgduration, 0 AS duration, 0 AS missedcount, " +
            "0 AS answeredcount, 0 AS notansweredcount, 0 AS faultcount, 0 AS busycount, 0 AS scount, 0  " +
            "AS usermissedcount, 0 AS cost, " +
            " 0 AS ANSWER10CALLSUM, " +
            " 0 AS NOTANSWER10CALLSUM " +
            "FROM   Users u   ");

    /**
     * Incoming count branch keyed on ic.USERID and ic.EXT, in the same column order as
     * countOutgoing.
     */
    private final StringBuilder countIncoming = new StringBuilder("SELECT ic.USERID AS userid, ic.EXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(ic.DURATION) AS duration, SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(ic.COST) AS cost, "

            + " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"

            + " FROM Incomingcalls ic WITH (NOLOCK)");
    /**
     * Internal starter count branch; legs are credited to ints.STARTERUSERID and ints.STARTEREXT.
     */
    private final StringBuilder countInts = new StringBuilder("SELECT ints.STARTERUSERID AS userid, ints.STARTEREXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(ints.DURATION) AS duration, SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(ints.COST) AS cost, "

            + " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"

            + " FROM Internalcalls ints WITH (NOLOCK)");
    /**
     * Internal end count branch; the same internal legs are credited to inte.ENDUSERID and
     * inte.ENDEXT. When both internal branches are unioned, one leg between two users shows up
     * once for each of them.
     */
    private final StringBuilder countInte = new StringBuilder("SELECT inte.ENDUSERID AS userid, inte.ENDEXT ext, COUNT(*) AS LEGCOUNT, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 " +
            "THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END " +
            "AS avgduration, SUM(inte.DURATION) AS duration, SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, SUM(inte.COST) AS cost, "

            + " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
            + " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"

            + " FROM Internalcalls inte WITH (NOLOCK)");
    /**
     * Closes the union of count branches as tmp2, which countThen reads.
     */
    private final StringBuilder countEnd = new StringBuilder(") tmp2 ");
    /**
     * Groups tmp2 by user and extension and closes the result as tmp, which countStart aggregates.
     * COUNT(*) there is therefore the number of user and extension pairs: two extensions of one
     * user plus one extension of another give rcount 3.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.userid, tmp2.ext) tmp");

    /**
     * Column list of the list query's middle SELECT, applied to the unioned rows aliased usr and
     * grouped per user and extension by queryEnd. Ratios are cast to DECIMAL(19, 4), so 1 answered
     * leg out of 3 gives 0.3333. Any ratio or average whose divisor is 0 comes back as 0. ISNULL
     * turns a missing lastname, site, title or record number into an empty string, while firstname
     * and department pass through unchanged. These aliases are what getCallList reads and what
     * setOrderAndSort sorts on.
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
     * Outgoing branch of the list query; the caller groups it on oc.USERID, oc.EXT and every user
     * and site column it selects. The INNER JOINs drop legs whose user or default site has no row.
     * :startDate and :endDate are replaced by quoted literals before this text is appended, so
     * dbo.getDepartmentsOfExtension receives the report range as strings.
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


    /**
     * One zero row per user for the show-all case. Its 24 columns follow the order of
     * outgoingQuery, incomingQuery, intsQuery and inteQuery, which UNION ALL requires. The empty
     * department and ext make queryEnd keep it apart from the user's real extensions, and the
     * INNER JOIN to Sites leaves out users without a site row. The detail query reuses it through
     * nonContactDetailRow, which inserts the DETAIL column it lacks.
     */
    final private StringBuilder userQueryForNonContact = new StringBuilder("" +

            // zero-valued row for users without any call
            "  0 AS LEGCOUNT, 0 AS duration, 0 AS avgduration, 0 AS cost, 0 AS avgcost, 0 AS missedcallratio,0 AS missedcount, 0 AS answeredcount, 0 AS notansweredcount, 0 AS faultcount, 0 AS busycount, 0 AS scount, 0  AS usermissedcount, u.USERID AS userid, " +
            "ISNULL(u.FIRSTNAME,'') AS firstname, " +
            "ISNULL(u.LASTNAME,'') AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site,  " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "'' AS department, " +
            "'' AS ext, " +
            " 0 AS ANSWER10CALLSUM,  " +
            "0 AS NOTANSWER10CALLSUM FROM  Users u  " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "");

    /**
     * Incoming branch of the list query. It credits each leg to ic.USERID and ic.EXT and follows
     * the column order of outgoingQuery exactly.
     */
    final private StringBuilder incomingQuery = new StringBuilder("" +

            " COUNT(*) AS LEGCOUNT, " +
            "SUM(ic.DURATION) AS duration, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, SUM(ic.COST) AS cost, AVG(ic.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE " +
            "CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "ic.USERID AS userid, " +
            "u.FIRSTNAME AS firstname, " +
            "u.LASTNAME AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site,  " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "dbo.getDepartmentsOfExtension(ic.EXT,ic.USERID, :startDate, :endDate) AS department, " +
            "ic.EXT AS ext, " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +

            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "INNER JOIN Users u ON ic.USERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +


            "");

    /**
     * Internal starter branch of the list query. Legs are credited to the starting user and
     * STARTEREXT, and the branch is added only when includeInternal is true, in the all and
     * outgoing directions.
     */
    final private StringBuilder intsQuery = new StringBuilder("" +

            " COUNT(ints.ID) AS LEGCOUNT, " +
            "SUM(ints.DURATION) AS duration, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, SUM(ints.COST) AS cost, AVG(ints.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE " +
            "CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "ints.STARTERUSERID AS userid, " +

            "u.FIRSTNAME AS firstname, " +
            "u.LASTNAME AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site, " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "dbo.getDepartmentsOfExtension(ints.STARTEREXT,ints.STARTERUSERID, :startDate, :endDate) AS department, " +
            "ints.STARTEREXT AS ext, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +

            "FROM Internalcalls ints WITH (NOLOCK) " +
            "INNER JOIN Users u ON ints.STARTERUSERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +

            "");

    /**
     * Internal end branch of the list query. Legs are credited to the receiving user and ENDEXT,
     * and the branch is added only when includeInternal is true, in the all and incoming
     * directions.
     */
    final private StringBuilder inteQuery = new StringBuilder("" +

            " COUNT(inte.ID) AS LEGCOUNT, " +
            "SUM(inte.DURATION) AS duration, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, SUM(inte.COST) AS cost, AVG(inte.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE " +
            "CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "inte.ENDUSERID AS userid, " +
            "u.FIRSTNAME AS firstname, " +
            "u.LASTNAME AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site, " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber, " +
            "dbo.getDepartmentsOfExtension(inte.ENDEXT,inte.ENDUSERID, :startDate, :endDate) AS department, " +
            "inte.ENDEXT AS ext, " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +

            "FROM Internalcalls inte WITH (NOLOCK) " +
            "INNER JOIN Users u ON inte.ENDUSERID=u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            ""

    );



    /**
     * Closes the union as usr and groups it per user and extension. Because ext is part of the
     * key, a user with two extensions gets two report rows, and that user's zero row with ext ''
     * forms a third.
     */
    final private StringBuilder queryEnd = new StringBuilder(
            ")" +
                    " usr " +
                    "GROUP BY " +
                    "usr.userid, " +
                    "usr.firstname, " +
                    "usr.defaultdepartmentid, " +
                    "usr.lastname, " +
                    "usr.department, " +
                    "usr.site, " +
                    "usr.usertitle, " +
                    "usr.EMPLOYEERECORDNUMBER, " +
                    "usr.ext " +
                    "");

    /**
     * Closes the outer derived table as person. The value filter from CallListUtil and the ORDER
     * BY are appended after it, so both refer to person's columns.
     */
    final private StringBuilder queryEnd2 = new StringBuilder(
            " )person " +
                    "");

    /**
     * Ends in "person." with no space, so the key returned by setOrderAndSort must be a bare
     * column alias of person: "LEGCOUNT DESC" gives ORDER BY person.LEGCOUNT DESC.
     */
    final private StringBuilder queryEnd3 = new StringBuilder(
            " ORDER BY person.");
    /**
     * Opens a derived table. Each use has to be matched later by a closing parenthesis from
     * queryEnd, queryEnd2, countEnd, countEnd2, the detail grouping fragments or
     * closeCustomColumns.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    /**
     * Placed straight after SELECT in every month and quarter branch, so YEAR is the first column
     * of each branch; nonContactDetailRow puts NULL AS YEAR in the same position for the zero
     * rows.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");


    /**
     * FROM clause for outgoing legs outside month and quarter breakdowns. CallListUtil's detail
     * join and the outgoing filter are appended right after the trailing space.
     */
    private final StringBuilder detailOutgoingFrom = new StringBuilder("FROM Outgoingcalls oc WITH (NOLOCK) " +
            "INNER JOIN Users u ON oc.USERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * Incoming counterpart of detailOutgoingFrom, joined on ic.USERID.
     */
    private final StringBuilder detailIncomingFrom = new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) " +
            "INNER JOIN Users u ON ic.USERID = u.USERID INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

    /**
     * T-SQL variable read by detailStartQuery1, detailGroupingBy2, detailMainQuery1 and
     * detailMainQueryYear. The detail delegator appends the value and "; ", so the DECLARE is a
     * separate statement placed before the WITH text.
     */
    final private StringBuilder declareLimit = new StringBuilder(
            " DECLARE @limit int = ");

    /**
     * Adds grand totals as window aggregates with an empty OVER (). Each total is computed over
     * every row of the inner result before the outer OFFSET and FETCH cut the page, and every row
     * carries the same totals. RCOUNT is the highest DENSERANK, the number of distinct first name
     * and extension pairs. The average totals divide each row's per-user average by DISTINCTCOUNT.
     * When every detail row of a user stays its own row, as with days, three rows with
     * SUMAVGDURATION 60 add 20 each and give 60.
     */
    final private StringBuilder detailGrandTotalQuery = new StringBuilder(
            " SELECT *, " +
                    " MAX(DENSERANK) OVER ()           RCOUNT, " +
                    "SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT, " +

                    "SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, " +
                    "SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, " +
                    "SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, " +
                    "SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, " +
                    "SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL, " +

                    " SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION, " +
                    " SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT, " +
                    " SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT, " +
                    " SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION, " +
                    " SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, " +
                    "SUM(SUMAVGDURATION / DISTINCTCOUNT) OVER () GRANDTOTALAVGDURATION, " +
                    "SUM(SUMAVGCOST / DISTINCTCOUNT) OVER () GRANDTOTALAVGCOST  " +

                    "FROM ( " +
                    "");

    final private StringBuilder detailStartQuery1 = new StringBuilder(
            "SELECT * FROM " +
                    "(" +
                    "SELECT " +
                    "USERID, " +
                    "FIRSTNAME, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "USERTITLE, " +
                    "SITE, " +
                    "DEPARTMENT, " +
                    "EXTENSION, " +
                    " CASE WHEN RROWNO = @limit THEN 'DIGER' " +
                    "ELSE DETAIL END DETAIL, " +
                    ""
    );

    /**
     * Start of the detail rows for days and hours. DETAIL is taken as it is, matching
     * detailGroupingByWithoutDiger.
     */
    final private StringBuilder detailStartQueryWithoutDiger = new StringBuilder(
            "SELECT * FROM " +
                    "(" +
                    "SELECT " +
                    "USERID, " +
                    "FIRSTNAME, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "USERTITLE, " +
                    "SITE, " +
                    "DEPARTMENT, " +
                    "EXTENSION, " +
                    "DETAIL, " +
                    "");
    /**
     * Start of the detail rows for months and quarters. It adds YEAR after DETAIL, matching
     * detailGroupingByYear.
     */
    final private StringBuilder detailStartQueryYear = new StringBuilder(
            "SELECT * FROM " +
                    "(" +
                    "SELECT " +
                    "USERID, " +
                    "FIRSTNAME, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "USERTITLE, " +
                    "SITE, " +
                    "DEPARTMENT, " +
                    "EXTENSION, " +
                    "DETAIL," +
                    "YEAR, " +
                    "");



    /**
     * Second part of the detail SELECT, shared by all three starts. The *DETAIL measures are
     * summed, which changes values only where rows merge under 'DIGER'. The bare per-user totals
     * such as LEGCOUNT and COST are the same on every row of one user and extension, and they are
     * listed in the GROUP BY. The SUM* ratios are rebuilt from those totals, so 30 answered out of
     * 40 legs gives 0.7500. DENSE_RANK numbers each first name and extension pair, and all rows of
     * one pair share a rank.
     */
    final private StringBuilder detailStartQuery = new StringBuilder(

            " SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, " +
                    " SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, " +
                    " SUM(ANSWEREDCALLRATIO) ANSWEREDCALLRATIO " +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END AS SUMANSWEREDCALLRATIO, " +
                    "SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL, " +
                    " SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT, " +
                    "SUM(MISSEDCALLRATIO) MISSEDCALLRATIO " +

                    ",  SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, " +
                    "SUM(USERMISSEDCALLRATIO) USERMISSEDCALLRATIO " +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END   AS SUMMISSEDCALLRATIO, " +
                    "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END    AS SUMUSERMISSEDRATIO, " +
                    " SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL" +

                    ", SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL, SHORTDURATION, " +
                    "SUM(SHORTDURATIONRATIO) SHORTDURATIONRATIO " +

                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END AS SUMSHORTDURATIONRATIO, " +
                    " SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL,BUSYCOUNT, " +
                    "SUM(BUSYRATIO) BUSYRATIO " +

                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END     AS SUMBUSYRATIO, " +
                    " SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, " +
                    "SUM(FAULTRATIO) FAULTRATIO " +

                    ", CASE WHEN LEGCOUNT = 0 THEN 0  " +
                    "ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END    AS SUMFAULTRATIO, " +
                    " SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION, " +
                    " CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) " +
                    "END   AS SUMAVGDURATION, " +
                    " SUM(AVGDURATION) AVGDURATION, SUM(COSTDETAIL) COSTDETAIL, COST, SUM(AVGCOST) AVGCOST " +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END  AS SUMAVGCOST," +
                    "  DENSE_RANK() OVER ( ORDER BY FIRSTNAME,EXTENSION ) DENSERANK," +
                    "  DISTINCTCOUNT " +
                    "FROM ( " +
                    "");

    /**
     * Month and quarter version of detailMainQuery1. It keeps YEAR in the DISTINCT list and
     * numbers the rows the same way.
     */
    final private StringBuilder detailMainQueryYear = new StringBuilder(
            "SELECT *, " +
                    "CASE WHEN ROWNO > @limit - 1 THEN @limit " +
                    "ELSE ROWNO END AS RROWNO, " +
                    " MAX(ROWNO) OVER (PARTITION BY USERID,EXTENSION) AS DISTINCTCOUNT " +
                    "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID,EXTENSION ORDER BY USERID,EXTENSION) AS ROWNO  " +
                    "FROM (SELECT DISTINCT YEAR, " +
                    "");
    final private StringBuilder detailMainQuery1 = new StringBuilder(
            "SELECT *, " +
                    "CASE WHEN ROWNO > @limit - 1 THEN @limit " +
                    "ELSE ROWNO END AS RROWNO, " +
                    " MAX(ROWNO) OVER (PARTITION BY USERID,EXTENSION) AS DISTINCTCOUNT " +
                    "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID,EXTENSION ORDER BY USERID,EXTENSION) AS ROWNO  " +
                    "FROM (SELECT DISTINCT " +
                    "");

    /**
     * Continues detailMainQuery1 after "SELECT DISTINCT ": the person columns, then each measure
     * summed once per user, extension and detail (*DETAIL and the per-detail ratios) and once per
     * user and extension. The rows read here come from detailsContinue, one per user, extension
     * and detail, so the per-detail ratios are that row's own. Ends in "FROM ( ": the derived table
     * opened here is closed as B by detailsGroupingBy.
     */
    final private StringBuilder detailMainQuery = new StringBuilder(
            " " +
                    "USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE, SITE, DEPARTMENT, EXTENSION, DETAIL, " +
                    " SUM(LEGCOUNT) OVER (PARTITION BY USERID, EXTENSION, DETAIL) LEGCOUNTDETAIL, " +
                    " SUM(LEGCOUNT) OVER (PARTITION BY USERID, EXTENSION) LEGCOUNT, " +
                    " SUM(answeredcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL) ANSWEREDCOUNTDETAIL, " +
                    " SUM(answeredcount) OVER (PARTITION BY USERID, EXTENSION) ANSWEREDCOUNT, " +
                    " SUM(answeredcallratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL) ANSWEREDCALLRATIO, " +
                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION, DETAIL) AVGANSWERCALLDETAIL, " +
                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION) AVGANSWERCALL, " +
                    " SUM(missedcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL) MISSEDCOUNTDETAIL, " +
                    " SUM(missedcount) OVER (PARTITION BY USERID, EXTENSION) MISSEDCOUNT, " +
                    " SUM(missedcallratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL) MISSEDCALLRATIO, " +
                    " SUM(usermissedcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL) USERMISSEDDETAIL, " +
                    " SUM(usermissedcount) OVER (PARTITION BY USERID, EXTENSION) USERMISSED, " +
                    " SUM(usermissedcallratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL) USERMISSEDCALLRATIO, " +
                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION, DETAIL) NOTANSWERCALLDETAIL, " +
                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION) NOTANSWERCALL, " +
                    " SUM(shortAnsweredCount) OVER (PARTITION BY USERID, EXTENSION, DETAIL) SHORTDURATIONDETAIL, " +
                    " SUM(shortAnsweredCount) OVER (PARTITION BY USERID, EXTENSION) SHORTDURATION, " +
                    " SUM(shortdurationratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL) SHORTDURATIONRATIO, " +
                    " SUM(busycount) OVER (PARTITION BY USERID, EXTENSION, DETAIL) BUSYCOUNTDETAIL, " +
                    " SUM(busycount) OVER (PARTITION BY USERID, EXTENSION) BUSYCOUNT, " +
                    " SUM(busyratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL) BUSYRATIO, " +
                    " SUM(faultcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL) FAULTCOUNTDETAIL, " +
                    " SUM(faultcount) OVER (PARTITION BY USERID, EXTENSION) FAULTCOUNT, " +
                    " SUM(faultratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL) FAULTRATIO, " +
                    " SUM(duration) OVER (PARTITION BY USERID, EXTENSION, DETAIL) DURATIONDETAIL, " +
                    " SUM(duration) OVER (PARTITION BY USERID, EXTENSION) DURATION, " +
                    " SUM(avgduration) OVER (PARTITION BY USERID, EXTENSION, DETAIL) AVGDURATION, " +
                    " SUM(cost) OVER (PARTITION BY USERID, EXTENSION, DETAIL) COSTDETAIL, " +
                    " SUM(cost) OVER (PARTITION BY USERID, EXTENSION) COST, " +
                    " SUM(avgcost) OVER (PARTITION BY USERID, EXTENSION, DETAIL) AVGCOST FROM ( ");

    /**
     * Year variant of detailMainQuery; follows detailMainQueryYear ("SELECT DISTINCT YEAR, ") and
     * partitions the detail sums by YEAR as well.
     */
    final private StringBuilder detailMainQueryYears = new StringBuilder(
            " " +
                    "USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, USERTITLE, SITE, DEPARTMENT, EXTENSION, DETAIL, " +
                    " SUM(LEGCOUNT) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) LEGCOUNTDETAIL, " +
                    " SUM(LEGCOUNT) OVER (PARTITION BY USERID, EXTENSION) LEGCOUNT, " +
                    " SUM(answeredcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) ANSWEREDCOUNTDETAIL, " +
                    " SUM(answeredcount) OVER (PARTITION BY USERID, EXTENSION) ANSWEREDCOUNT, " +
                    " SUM(answeredcallratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) ANSWEREDCALLRATIO, " +
                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) AVGANSWERCALLDETAIL, " +
                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION) AVGANSWERCALL, " +
                    " SUM(missedcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) MISSEDCOUNTDETAIL, " +
                    " SUM(missedcount) OVER (PARTITION BY USERID, EXTENSION) MISSEDCOUNT, " +
                    " SUM(missedcallratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) MISSEDCALLRATIO, " +
                    " SUM(usermissedcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) USERMISSEDDETAIL, " +
                    " SUM(usermissedcount) OVER (PARTITION BY USERID, EXTENSION) USERMISSED, " +
                    " SUM(usermissedcallratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) USERMISSEDCALLRATIO, " +
                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) NOTANSWERCALLDETAIL, " +
                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY USERID, EXTENSION) NOTANSWERCALL, " +
                    " SUM(shortAnsweredCount) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) SHORTDURATIONDETAIL, " +
                    " SUM(shortAnsweredCount) OVER (PARTITION BY USERID, EXTENSION) SHORTDURATION, " +
                    " SUM(shortdurationratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) SHORTDURATIONRATIO, " +
                    " SUM(busycount) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) BUSYCOUNTDETAIL, " +
                    " SUM(busycount) OVER (PARTITION BY USERID, EXTENSION) BUSYCOUNT, " +
                    " SUM(busyratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) BUSYRATIO, " +
                    " SUM(faultcount) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) FAULTCOUNTDETAIL, " +
                    " SUM(faultcount) OVER (PARTITION BY USERID, EXTENSION) FAULTCOUNT, " +
                    " SUM(faultratio) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) FAULTRATIO, " +
                    " SUM(duration) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) DURATIONDETAIL, " +
                    " SUM(duration) OVER (PARTITION BY USERID, EXTENSION) DURATION, " +
                    " SUM(avgduration) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) AVGDURATION, " +
                    " SUM(cost) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) COSTDETAIL, " +
                    " SUM(cost) OVER (PARTITION BY USERID, EXTENSION) COST, " +
                    " SUM(avgcost) OVER (PARTITION BY USERID, EXTENSION, DETAIL, YEAR) AVGCOST FROM ( ");

    /**
     * Folds the unioned branches (alias usr) into one row per user, extension and detail, the
     * grouping detailsGroupingBy writes. Ratios are recomputed from the summed counts and are 0
     * when their divisor is 0; ANSWER10CALLSUM and NOTANSWER10CALLSUM become averages per answered
     * and per not-answered leg. The text ends at DETAIL with no comma, so ", YEAR " or the FROM
     * follows directly.
     */
    final private StringBuilder detailsContinue = new StringBuilder(
            "SELECT " +
                    "usr.USERID AS USERID, " +
                    "usr.FIRSTNAME AS FIRSTNAME, " +
                    "usr.EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER, " +
                    "usr.USERTITLE AS USERTITLE, " +
                    "usr.SITE AS SITE, " +
                    "usr.DEPARTMENT AS DEPARTMENT, " +
                    "usr.EXTENSION AS EXTENSION, " +
                    "usr.defaultdepartmentid AS defaultdepartmentid, " +
                    "SUM(usr.LEGCOUNT) AS LEGCOUNT, " +
                    "SUM(usr.duration) AS duration, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) - SUM(usr.missedcount) = 0 THEN 0 ELSE SUM(usr.duration) / " +
                    "CAST(SUM(usr.LEGCOUNT) - SUM(usr.missedcount) AS DECIMAL(19, 4)) END AS avgduration, " +
                    "SUM(usr.cost) AS cost, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) = 0 THEN 0 ELSE SUM(usr.cost) / CAST(SUM(usr.LEGCOUNT) AS DECIMAL(19, 4)) END AS avgcost, " +
                    "SUM(usr.missedcount) AS missedcount, " +
                    "SUM(usr.answeredcount) AS answeredcount, " +
                    "SUM(usr.faultcount) AS faultcount, " +
                    "SUM(usr.busycount) AS busycount, " +
                    "SUM(usr.scount) AS shortAnsweredCount, " +
                    "SUM(usr.usermissedcount) AS usermissedcount, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usr.answeredcount) AS float) / CAST(SUM(usr.LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS answeredcallratio, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usr.faultcount) AS float) / CAST(SUM(usr.LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS faultratio, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usr.busycount) AS float) / CAST(SUM(usr.LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS busyratio, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usr.scount) AS float) / CAST(SUM(usr.LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS shortdurationratio, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usr.usermissedcount) AS float) / CAST(SUM(usr.LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio, " +
                    "CASE WHEN SUM(usr.LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usr.missedcount) AS float) / CAST(SUM(usr.LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS missedcallratio, " +
                    "CASE WHEN SUM(usr.answeredcount) = 0 THEN 0 ELSE CAST(SUM(usr.ANSWER10CALLSUM) AS float) / CAST(SUM(usr.answeredcount) AS float) END AS ANSWER10CALLSUM, " +
                    "CASE WHEN SUM(usr.notansweredcount) = 0 THEN 0 ELSE CAST(SUM(usr.NOTANSWER10CALLSUM) AS float) / CAST(SUM(usr.notansweredcount) AS float) END AS NOTANSWER10CALLSUM, " +
                    "usr.DETAIL AS DETAIL ");

	public DetailedPersonCallNuxtRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility,
			final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
		this.jdbcTemplate = jdbcTemplate;
		this.utility = utility;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
	}

    /**
     * Fits the list query's zero row to the detail branches, whose third column is DETAIL. The
     * replace turns "0 AS avgduration" into "NULL AS DETAIL, 0 AS avgduration", so the zero row
     * lines up by position. In month and quarter breakdowns every branch starts with YEAR, so "
     * NULL AS YEAR," goes in front as well.
     */
    private String nonContactDetailRow(boolean withYear) {
        return (withYear ? " NULL AS YEAR," : "")
                + userQueryForNonContact.toString().replace("0 AS avgduration", "NULL AS DETAIL, 0 AS avgduration");
    }


    /**
     * Returns one entity per user and extension on the requested page. The query is built first by
     * reportDirectionQueryDelegator, which may copy the first date range into the request, and
     * each row is mapped by the column aliases from queryStart. When getCompanyNameTrim() is true,
     * the department keeps only the text after the first comma, trimmed: "HQ, Sales" becomes
     * "Sales". A value with no comma is kept whole, because indexOf returns -1 and the substring
     * then starts at 0.
     */
    @Override
    public List<DetailedPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest request) {

        StringBuilder query = reportDirectionQueryDelegator(request);

        // The RowMapper runs once per result row; an empty result gives an empty list.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            // firstname becomes the name text and userid the link value passed to
            // buildActionableDataValue with the "organization" and "user" arguments.
            String name = resultSet.getString("firstname");
            Long value = resultSet.getLong("userid");

            // At most five custom columns are mapped, because the entity has five optional slots.
            // When the request has no custom columns the count is 0 and every optional field is
            // null.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(),5);


            // A fresh ReportModel per row collects the custom column values. The flag pair (false,
            // false) is the one the list uses; getDetailList passes (true, false) and getTotal
            // passes (false, true), and each reads the matching collector.
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);

            // unansweredCallCount is read from usermissedcount, shortDurationCount from
            // shortAnsweredCount (which queryStart sums from scount), and departmentId from
            // departmentcode, the alias of defaultdepartmentid.
            return DetailedPersonCallNuxtEntity.builder()
                    .nameSurname(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                            .build())
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .duration(resultSet.getString("duration"))
                    .cost(resultSet.getString("cost"))
                    .departmentId(resultSet.getInt("departmentcode"))
                    .userId(resultSet.getInt("userid"))
                    .department(request.getCompanyNameTrim() ? resultSet.getString("department").substring(resultSet.getString("department").indexOf(",") + 1).trim() : resultSet.getString("department"))
                    .site(resultSet.getString("site"))
                    .title(resultSet.getString("usertitle"))
                    .employeeRecordNo(resultSet.getString("employeerecordnumber"))
                    .avgCost(resultSet.getString("avgcost"))
                    .avgDuration(resultSet.getString("avgduration"))
                    .missedCallRatio(resultSet.getFloat("missedcallratio"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .extension(resultSet.getString("ext"))
                    .answeredCallCount(resultSet.getInt("answeredcount"))
                    .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                    .unansweredCallCount(resultSet.getInt("usermissedcount"))
                    .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
                    .shortDurationCount(resultSet.getInt("shortAnsweredCount"))
                    .shortDurationRatio(resultSet.getFloat("shortdurationratio"))
                    .faultCount(resultSet.getInt("faultcount"))
                    .faultRatio(resultSet.getFloat("faultratio"))
                    .busyCount(resultSet.getInt("busycount"))
                    .busyRatio(resultSet.getFloat("busyratio"))
                    .answer10CallSum(resultSet.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWER10CALLSUM"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .build();
        });
    }


    /**
     * Returns the detail grid rows. Each row carries its own detail values, the totals of its user
     * and extension, and the grand totals over the whole result. The query is built before the
     * breakdown flags are read, and request.getDetail() must be non-null because it is compared
     * with equals.
     */
    @Override
    public List<DetailedPersonCallNuxtEntity> getDetailList(CallListReportNuxtRequest reportInput) {

        StringBuilder query = reportDetailQueryDelegator(reportInput);
        // Only month and quarter queries select a YEAR column, so YEAR is read only when one of
        // these flags is set; reading that label for any other breakdown would make the JDBC
        // driver report a missing column.
        boolean isMonthBreakdown = reportInput.getDetail().equals("months");
        boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");

        // Each row is one user, extension and detail combination, or a merged 'DIGER' row; an
        // empty result gives an empty list.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            // The first name and user id feed the actionable link, built the same way as in
            // getCallList.
            String name = resultSet.getString("FIRSTNAME");
            Long value = resultSet.getLong("USERID");

            // The same five-slot cap as in getCallList.
            int numOptionalColumns = !reportInput.isHasCustomColumnDefinitions() ? 0 : Math.min(reportInput.getCustomColumnDefinitions().size(),5);

            // (true, false) is the flag pair used for detail rows. The mapper below reads the
            // detail, plain and grand-total collectors from this ReportModel.
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, resultSet, true, false);

            // *DETAIL columns belong to this detail row. Bare columns such as LEGCOUNT and COST
            // are the user and extension totals, repeated on each of that pair's rows, and
            // GRANDTOTAL* columns repeat on every row. DURATION is read twice, once as text and
            // once as a long. answer10CallSum takes AVGANSWERCALL and averageUnansweredTimeSum
            // takes NOTANSWERCALL, which are the per-user sums of the per-detail averages.
            return DetailedPersonCallNuxtEntity.builder()
                    .nameSurname(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue("organization", "user", name, value))
                            .build())
                    .detail(resultSet.getString("DETAIL"))
                    .legCountDetail(resultSet.getLong("LEGCOUNTDETAIL"))
                    .answeredCountDetail(resultSet.getInt("ANSWEREDCOUNTDETAIL"))
                    .answeredCallRatio(resultSet.getFloat("ANSWEREDCALLRATIO"))
                    .avgAnswerCallDetail(resultSet.getDouble("AVGANSWERCALLDETAIL"))
                    .missedCountDetail(resultSet.getInt("MISSEDCOUNTDETAIL"))
                    .missedCallRatio(resultSet.getFloat("MISSEDCALLRATIO"))
                    .unansweredCallCountDetail(resultSet.getInt("USERMISSEDDETAIL"))
                    .unansweredCallRatio(resultSet.getFloat("USERMISSEDCALLRATIO"))
                    .averageUnansweredTimeDetail(resultSet.getDouble("NOTANSWERCALLDETAIL"))
                    .shortDurationCountDetail(resultSet.getInt("SHORTDURATIONDETAIL"))
                    .shortDurationRatio(resultSet.getFloat("SHORTDURATIONRATIO"))
                    .busyCountDetail(resultSet.getInt("BUSYCOUNTDETAIL"))
                    .year(isMonthBreakdown || isQuarterBreakdown ? resultSet.getInt("YEAR") : null)
                    .busyRatio(resultSet.getFloat("BUSYRATIO"))
                    .faultCountDetail(resultSet.getInt("FAULTCOUNTDETAIL"))
                    .faultRatio(resultSet.getFloat("FAULTRATIO"))
                    .durationDetail(resultSet.getLong("DURATIONDETAIL"))
                    .averageDuration(resultSet.getDouble("AVGDURATION"))
                    .costDetail(resultSet.getDouble("COSTDETAIL"))
                    .avgCostDetail(resultSet.getString("AVGCOST"))
                    .optional1Detail(numOptionalColumns >= 1? tmp.getOptionalDetailValueCollector()[0] : null)
                    .optional2Detail(numOptionalColumns >= 2? tmp.getOptionalDetailValueCollector()[1] : null)
                    .optional3Detail(numOptionalColumns >= 3? tmp.getOptionalDetailValueCollector()[2] : null)
                    .optional4Detail(numOptionalColumns >= 4? tmp.getOptionalDetailValueCollector()[3] : null)
                    .optional5Detail(numOptionalColumns >= 5? tmp.getOptionalDetailValueCollector()[4] : null)
                    .userId(resultSet.getInt("USERID"))
                    .department((reportInput.getCompanyNameTrim() ? resultSet.getString("DEPARTMENT").substring(resultSet.getString("DEPARTMENT").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENT")))
                    .site(resultSet.getString("SITE"))
                    .title(resultSet.getString("USERTITLE"))
                    .employeeRecordNo(resultSet.getString("EMPLOYEERECORDNUMBER"))
                    .extension(resultSet.getString("EXTENSION"))
                    .grandTotalLegCount(resultSet.getLong("GRANDTOTALLEGCOUNT"))
                    .grandTotalAnsweredCount(resultSet.getInt("GRANDTOTALANSWEREDCOUNT"))
                    .grandTotalAvgAnsweredCall(resultSet.getDouble("GRANDTOTALAVGANSWERCALL"))
                    .grandTotalMissedCount(resultSet.getInt("GRANDTOTALMISSEDCOUNT"))
                    .grandTotalUnansweredCount(resultSet.getInt("GRANDTOTALUSERMISSED"))
                    .grandTotalAvgUnansweredTime(resultSet.getDouble("GRANDTOTALNOTANSWERCALL"))
                    .grandTotalShortDuration(resultSet.getInt("GRANDTOTALSHORTDURATION"))
                    .grandTotalBusyCount(resultSet.getInt("GRANDTOTALBUSYCOUNT"))
                    .grandTotalFaultCount(resultSet.getInt("GRANDTOTALFAULTCOUNT"))
                    .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION"))
                    .grandTotalCost(resultSet.getString("GRANDTOTALCOST"))
                    .grandTotalAvgCost(resultSet.getString("GRANDTOTALAVGCOST"))
                    .grandTotalAvgDuration(resultSet.getLong("GRANDTOTALAVGDURATION"))
                    .grandTotalOptional1(numOptionalColumns >= 1? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .duration(resultSet.getString("DURATION"))
                    .durationL(resultSet.getLong("DURATION"))
                    .cost(resultSet.getString("COST"))
                    .avgCost(resultSet.getString("SUMAVGCOST"))
                    .avgDuration(resultSet.getString("SUMAVGDURATION"))
                    .sumMissedCallRatio(resultSet.getFloat("SUMMISSEDCALLRATIO"))
                    .missedCount(resultSet.getInt("MISSEDCOUNT"))
                    .answeredCallCount(resultSet.getInt("ANSWEREDCOUNT"))
                    .sumAnsweredCallRatio(resultSet.getFloat("SUMANSWEREDCALLRATIO"))
                    .unansweredCallCount(resultSet.getInt("USERMISSED"))
                    .sumUnansweredCallRatio(resultSet.getFloat("SUMUSERMISSEDRATIO"))
                    .shortDurationCount(resultSet.getInt("SHORTDURATION"))
                    .sumShortDurationRatio(resultSet.getFloat("SUMSHORTDURATIONRATIO"))
                    .faultCount(resultSet.getInt("FAULTCOUNT"))
                    .sumFaultRatio(resultSet.getFloat("SUMFAULTRATIO"))
                    .busyCount(resultSet.getInt("BUSYCOUNT"))
                    .sumBusyRatio(resultSet.getFloat("SUMBUSYRATIO"))
                    .answer10CallSum(resultSet.getDouble("AVGANSWERCALL"))
                    .averageUnansweredTimeSum(resultSet.getDouble("NOTANSWERCALL"))
                    .optional1(numOptionalColumns >= 1? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5? tmp.getOptionalValueCollector()[4] : null)
                    .distinctCount(resultSet.getInt("DISTINCTCOUNT"))
                    .denseRank(resultSet.getInt("DENSERANK"))
                    .rCount(resultSet.getLong("RCOUNT"))
                    .build();
        });
    }

    /**
     * Returns the totals row for the report. countStart aggregates without a GROUP BY of its own,
     * so it yields one row even when nothing matches, unless the appended value filter removes it.
     * In that case COUNT(*) is 0 and the SUM columns are NULL; getLong, getInt, getDouble and
     * getFloat read those as 0, while faultcount and busycount, read with getString, come back
     * null.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request) {
        StringBuilder query = reportCountDirectionQueryDelegator(request);
        // queryForObject needs exactly one row; zero rows or several rows make it throw.
        return jdbcTemplate.queryForObject(query.toString(),
                (rs, rowNum) -> {
                    int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0: Math.min(request.getCustomColumnDefinitions().size(), 5);

                    // A fresh collector for the single row; only its grand-total values are read
                    // below.
                    ReportModel tmp = new ReportModel();
                    CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, rs, false, true);

                    // The custom grand totals come from the collector filled with the flag pair
                    // (false, true), up to the five-slot cap.
                    return CountsOfReports.builder()
                            .legCount(rs.getLong("LEGCOUNT"))
                            .duration(rs.getLong("duration"))
                            .cost(rs.getDouble("cost"))
                            .rCount(rs.getLong("rcount"))
                            .missedCallRatio(rs.getFloat("missedcallratio"))
                            .avgCost(rs.getDouble("avgcost"))
                            .avgDuration(rs.getFloat("avgduration"))
                            .missedCount(rs.getInt("missedcount"))
                            .answeredCallCount(rs.getInt("answeredcount"))
                            .answeredCallRatio(rs.getFloat("answeredcallratio"))
                            .unansweredCallCount(rs.getLong("usermissedcount"))
                            .unansweredCallRatio(rs.getFloat("usermissedcallratio"))
                            .shortDurationCount((rs.getLong("shortAnsweredCount")))
                            .shortDurationRatio(rs.getFloat("shortdurationratio"))
                            .faultCounts(rs.getString("faultcount"))
                            .faultRatio(rs.getFloat("faultratio"))
                            .busyCount(rs.getString("busycount"))
                            .busyRatio(rs.getFloat("busyratio"))
                            .answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
                            .averageUnansweredTimeSum(rs.getDouble("NOTANSWER10CALLSUM"))
                            .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                            .build();
                }
        );
    }

    /**
     * Builds the totals query in three levels: countStart over countThen over the unioned count
     * branches, with the direction choosing the branches. Custom column formulas go in at the
     * countThen level, and their grand-total formulas at the countStart level.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {
        // Internal legs are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also allows it.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // clauses holds the WITH prefix and the WHERE text of each branch; clausesForNonContact
        // holds the filter for the zero-row branch.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);

        StringBuilder countQuery = new StringBuilder();

        // Each custom column adds ", <formula> <placeholder>" to the per-row list and ",
        // <grand-total formula> GRANDTOTAL<placeholder>" to the totals list. The leading comma
        // lets these follow fixed column lists that end without one. With no custom columns the
        // builders stay empty and append nothing.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ") .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ") .append(customColumnDefinition.getGrandTotalColumnFormula()) .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Order of the prefix: the WITH text has to open the statement, then countStart with the
        // custom grand totals, "FROM (", countThen with the per-row custom formulas, and a second
        // "FROM (" that the direction branches fill and countEnd and countEnd2 close.
        countQuery.append(clauses.getWithData()).append(countStart).append(customGrandTotalColumnNames).append(from).append(countThen).append(customColumnFormulasAndNames).append(from);
        // direction: 0 = all, 1 = outgoing, 2 = incoming
        switch (request.getDirection()) {
            // Outgoing and incoming legs are unioned here. Each branch gets its own filter and is
            // grouped by user and extension before the union.
            case ALL:
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.USERID")
                        .append(",oc.EXT")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.USERID")
                        .append(",ic.EXT");
                // Both internal branches are added in the all direction, so one internal leg
                // counts once for its starter and once for its end user.
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERUSERID")
                            .append(",ints.STARTEREXT")
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDUSERID")
                            .append(",inte.ENDEXT");
                }
                // A non-null value from either show-all getter, whatever it holds, adds the
                // zero-row branch.
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact).append(clausesForNonContact.getUser());
                }
                // Closes the branch union and the per-user grouping, then appends the value filter
                // with its flag set to true, the form used by the totals query.
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, true));
                break;
            // Outgoing totals use only the outgoing and internal starter branches, as in the
            // OUTGOING case of the list query.
            case OUTGOING:
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.USERID")
                        .append(",oc.EXT");
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERUSERID")
                            .append(",ints.STARTEREXT");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact).append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, true));
                break;
            // Incoming totals use only the incoming and internal end branches, as in the INCOMING
            // case of the list query.
            case INCOMING:
                countQuery.append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.USERID")
                        .append(",ic.EXT");
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDUSERID")
                            .append(",inte.ENDEXT");
                }
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    countQuery.append(union).append(countUserNonContact).append(clausesForNonContact.getUser());
                }
                countQuery.append(countEnd)
                        .append(countEnd2)
                        .append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, true));
                break;
            // Any other direction replaces the text built so far, WITH prefix included, with an
            // empty builder; the substitution and archive steps below still run on it.
            default:
                countQuery = new StringBuilder();
                break;
        }

        // :busyCode appears in several branch fragments, so it is replaced once here on the
        // complete text. getBusyArrayStr() ends up inside IN ( ): a value of "3,4" gives IN (3,4).
        countQuery = new StringBuilder(countQuery.toString().replace(":busyCode",request.getBusyArrayStr()));
        // This runs last, so turnQueryIntoArchive receives the finished text with every
        // placeholder already substituted.
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        // Logs the full SQL at debug level only.
        getLogger().debug("QUERY:: " + countQuery.toString());
        return countQuery;
    }

    /**
     * Builds the paged list query: a WITH prefix, SELECT * over person, the queryStart aggregation
     * over usr, and inside that the direction's branches joined with UNION ALL, followed by the
     * value filter, ORDER BY person.<key> and OFFSET/FETCH paging.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {
        // Only the key is stripped here, because the direction is read again later from
        // request.getSort(): "-cost" gives tempSort "cost" and a DESC order.
        String tempSort = request.getSort();
        // Objects.nonNull guards the startsWith call. A null sort leaves tempSort null, and
        // setOrderAndSort then uses its default key.
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);
        String limit = String.valueOf((request.getPage() - 1) * request.getPerPage());
        StringBuilder query = new StringBuilder();

        // When only date ranges are given, the first range is written into the request. The
        // :startDate and :endDate replacements below read these fields, and the change stays on
        // the request object after this call. Any further ranges are ignored, and an empty range
        // list would make get(0) throw.
        if (Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd()) && Objects.nonNull(request.getDateRanges())) {
            request.setDateStart(request.getDateRanges().get(0).getStartDate());
            request.setDateEnd(request.getDateRanges().get(0).getEndDate());
        }
        // The same custom column fragments as in the totals query; here the per-row formulas go
        // into queryStart's column list.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        if (request.isHasCustomColumnDefinitions()) {
            for(CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ") .append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ") .append(customColumnDefinition.getGrandTotalColumnFormula()) .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Prefix of the list query: the WITH text, then "SELECT * FROM ( SELECT ", then queryStart
        // with the custom formulas, then "FROM (", which the branches fill and queryEnd closes as
        // usr.
        query.append(clauses.getWithData()).append(select).append(all).append(from).append(select);
        query.append(queryStart).append(customColumnFormulasAndNames).append(from);
        // direction: 0 = all, 1 = outgoing, 2 = incoming
        switch (request.getDirection()) {
            case ALL:
                // :startDate and :endDate are replaced by the request dates in single quotes, so
                // dbo.getDepartmentsOfExtension receives them as string literals. The GROUP BY
                // that follows lists every non-aggregated user and site column of outgoingQuery.
                query.append(select);
                query.append(outgoingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID, oc.EXT ,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE");

                // The incoming branch follows the outgoing one in the same union; the first
                // branch's aliases name the columns of the union.
                query.append(union).append(select);
                query.append(incomingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID, ic.EXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                // Both internal branches, starter and end, are added in the all direction.
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID, ints.STARTEREXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                    query.append(union).append(select);
                    query.append(inteQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID, inte.ENDEXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE");
                }

                // Zero rows for users are added when either show-all value is non-null; the
                // non-contact clause decides which users get them.
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }
                // queryEnd closes the union as usr and groups it per user and extension; queryEnd2
                // then closes the outer table as person.
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            // Outgoing list: the outgoing branch, plus the internal starter branch when
            // includeInternal is true.
            case OUTGOING:
                query.append(select);
                query.append(outgoingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getOutgoing())
                        .append(groupBy).append("oc.USERID, oc.EXT ,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalStarter())
                            .append(groupBy).append("ints.STARTERUSERID, ints.STARTEREXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            // Incoming list: the incoming branch, plus the internal end branch when
            // includeInternal is true.
            case INCOMING:
                query.append(select);
                query.append(incomingQuery.toString()
                                .replace(":startDate","'"+request.getDateStart()+"'")
                                .replace(":endDate","'"+request.getDateEnd()+"'")
                        )
                        .append(clauses.getIncoming())
                        .append(groupBy).append("ic.USERID, ic.EXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(inteQuery.toString()
                                    .replace(":startDate","'"+request.getDateStart()+"'")
                                    .replace(":endDate","'"+request.getDateEnd()+"'")
                            )
                            .append(clauses.getInternalEnd())
                            .append(groupBy).append("inte.ENDUSERID, inte.ENDEXT,u.FIRSTNAME,u.LASTNAME,u.DEFAULTDEPARTMENTID,s.SITENAME,u.EMPLOYEERECORDNUMBER,u.TITLE ");
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(userQueryForNonContact).append(clausesForNonContact.getUser());
                }
                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            // An unknown direction discards the built text; the filter, ORDER BY and paging text
            // below are still appended to the empty builder.
            default:
                query = new StringBuilder();
                break;
        }

        Long totalReports = ReportHelper.delegateSizeOfReports((long)request.getPerPage(), request.getTop());
        boolean existsTop = !(request.getPage().equals(1)) && Objects.nonNull(request.getTop()) && (request.getPerPage()*request.getPage()) > request.getTop();
        // SQL Server accepts OFFSET and FETCH only after an ORDER BY, so a sort key is always
        // written here. ReportHelper supplies the offset and the row count from the request.
        query.append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, false))
            .append(queryEnd3)
            .append(setOrderAndSort(request, tempSort))
            .append(" OFFSET ")
            .append(ReportHelper.resolveOffset(request))
            .append(" ROWS FETCH NEXT ")
            .append(ReportHelper.resolveFetch(request))
            .append(" ROWS ONLY");
        // The same :busyCode substitution as in the totals query, done after all branches and the
        // ORDER BY are in place.
        query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));
        // Archive rewrite of the finished query, as in the totals query.
        query = utility.turnQueryIntoArchive(query, request);
        // Logs the final list SQL at debug level.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }


    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {

        // Strips a leading "-" as the list query does; a null sort stays null and leads to the
        // default order.
        String tempSort = Objects.nonNull(request.getSort()) && request.getSort().startsWith("-") ? request.getSort().substring(1) : request.getSort();

        // The same internal-leg condition as in the other two delegators.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        final CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        final CallReportWhereClauses clausesForNonContact = CallListFilterSelectorNuxt.createWhereClauseForNonContact(request);

        //Calculate date time range
        final String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        // The dates are split on a space and only element 0, the date part, is used: a value of
        // the form "<date> <time>" gives "<date>". The first date range stands in for a missing
        // start or end, without changing the request.
        final String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        // Day count between the two dates; the Dim_Date branches pass it to
        // getArrangedDateAddString together with each step number.
        final Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);


        // Breakdown flags. Months and quarters switch every fragment to its YEAR and Dim_Date
        // form; days and hours switch off the 'DIGER' merge.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");

        // For the Dim_Date subqueries, each filter loses its date condition and has its alias
        // renamed to the subquery's: "WHERE ic.USERID IN (...)" becomes "WHERE ic1.USERID IN
        // (...)". The \b keeps the rename off a longer alias that only ends in "ic.". These four
        // strings are built for every breakdown but read only by months and quarters.
        final String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        final String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        final String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        final String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");


        String.valueOf((request.getPage() - 1) * request.getPerPage());
        StringBuilder query = new StringBuilder();

        // The same first-range fallback as in the list query. It runs after start and end were
        // already taken from the range, and before the branches read the request dates for
        // :startDate and :endDate.
        if ((Objects.isNull(request.getDateStart()) && Objects.isNull(request.getDateEnd())) && Objects.nonNull(request.getDateRanges())) {

            request.setDateStart(request.getDateRanges().get(0).getStartDate());
            request.setDateEnd(request.getDateRanges().get(0).getEndDate());
        }

        // Builders for the custom columns: the detail formula aliased <placeholder>DETAIL, the
        // plain formula aliased <placeholder>, and the grand totals.
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // For a custom total type of 1, the grand total is the window sum of the column's detail
        // values over all rows, or 0 when that sum is NULL. Placeholder optional1, for example,
        // gives "ISNULL (SUM(optional1DETAIL) OVER () , 0)  GRANDTOTALoptional1". Any other type,
        // or none, uses the definition's own grand-total formula.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnDetailFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                // Objects.nonNull guards the Integer comparison, so a definition without a total
                // type takes the else branch.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Call type and call direction breakdowns are limited to 20 rows
        query.append(declareLimit).append(!request.getDetail().equals("callType")
                && !request.getDetail().equals("callDir") ?
                (Objects.nonNull(request.getRow())? request.getRow() : 5) : 20).append("; ")
                .append(clauses.getWithData()).append(select).append(all).append(customGrandTotalColumnNames)
                .append(from).append(select).append(all).append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                .append(from).append(detailGrandTotalQuery).append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailStartQuery1 : detailStartQueryYear)
                        : detailStartQueryWithoutDiger).append(detailStartQuery).append(!isMonthBreakdown && !isQuarterBreakdown ? detailMainQuery1 : detailMainQueryYear)
                .append(!isMonthBreakdown && !isQuarterBreakdown ? detailMainQuery : detailMainQueryYears).append(detailsContinue)
                .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : ", YEAR ")
                .append(from);

        // Before this switch the builder holds the DECLARE, the WITH text, the custom-column
        // wrappers, the grand-total layer, the chosen start, detailStartQuery, the numbering
        // layers, detailMainQuery or its YEAR form, detailsContinue with ", YEAR " for months and
        // quarters, and an open "FROM (" that the branches fill. @limit is 20 for callType and
        // callDir; otherwise it is the request's row value, or 5 when that is null.
        switch (request.getDirection()) {
            case ALL:
                // In months and quarters each branch begins with d.YEAR; other breakdowns add
                // nothing here.
                query.append(select).append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                // The select receives the quoted report dates and its DETAIL expression from
                // CallListUtil for outgoing legs. For months and quarters it also gets ocp.EXT in
                // place of oc.EXT, including inside the department function call.
                query.append(outgoingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'").replace(":endDate", "'" + request.getDateEnd() + "'")
                                .replace("oc.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "oc.EXT" : "ocp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);

                // Outside months and quarters the branch reads call rows directly: CallListUtil
                // adds the join the detail needs, and the full outgoing filter follows.
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") ocp ON u.USERID = ocp.USERID").append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = oc.USERID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                // Grouping for this branch: the user columns, the extension column used in the
                // select, U.USERID, and the outgoing detail grouping from CallListUtil.
                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", oc.EXT,U.USERID " : ", ocp.EXT,U.USERID ").append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                // Incoming branch, built the same way as the outgoing one, with ic, ic1 and icp in
                // place of oc, oc1 and ocp.
                query.append(union).append(select)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                query.append(incomingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                .replace(":endDate", "'" + request.getDateEnd() + "'").replace("ic.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "ic.EXT" : "icp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);

                // The incoming filter goes straight after CallListUtil's join with its WHERE
                // intact, because no other WHERE precedes it in this path.
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                } else {
                    // The three-step Dim_Date assembly, with the subquery closed as icp and the
                    // LEFT JOIN matched on ic.USERID.
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icp ON u.USERID = icp.USERID").append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = ic.USERID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                // The incoming branch is grouped on the same user columns, with ic.EXT or icp.EXT
                // to match what the select used.
                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ic.EXT,U.USERID " : ", icp.EXT,U.USERID ")
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                // The two internal branches: starter legs through ints, ints1 and intsp, and end
                // legs through inte, inte1 and intep, each grouped on its own extension column.
                if (includeInternal) {
                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    // ints.STARTEREXT becomes intsp.STARTEREXT in months and quarters, and the
                    // DETAIL expression comes from CallListUtil with the STARTERINTERNAL tag.
                    query.append(internalStarterSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("ints.STARTEREXT", !isMonthBreakdown && !isQuarterBreakdown ? "ints.STARTEREXT" : "intsp.STARTEREXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIntsFrom : detailIntsFromDimDate);

                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    } else {
                        // The same three-step Dim_Date assembly, with the subquery closed as intsp
                        // and the LEFT JOIN matched on STARTERUSERID.
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsp ON u.USERID = intsp.STARTERUSERID").append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = ints.STARTERUSERID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    // The grouping extension column has to be the one the select used, or SQL
                    // Server rejects the non-grouped column.
                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ints.STARTEREXT,U.USERID " : ", intsp.STARTEREXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));

                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    // End legs use inte.ENDEXT, or intep.ENDEXT in months and quarters, with the
                    // ENDINTERNAL tag for the DETAIL expression.
                    query.append(internalEndSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("inte.ENDEXT", !isMonthBreakdown && !isQuarterBreakdown ? "inte.ENDEXT" : "intep.ENDEXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    } else {
                        // The three-step Dim_Date assembly for end legs, with the subquery closed
                        // as intep and the LEFT JOIN matched on ENDUSERID.
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intep ON u.USERID = intep.ENDUSERID").append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = inte.ENDUSERID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", inte.ENDEXT,U.USERID " : ", intep.ENDEXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }

                // Zero rows for users, with DETAIL NULL and, in months and quarters, YEAR NULL, so
                // they line up with the branch columns.
                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(nonContactDetailRow(isMonthBreakdown || isQuarterBreakdown)).append(clausesForNonContact.getUser());
                }

                // The closing fragments must pair with those chosen before the switch:
                // detailsGroupingBy with detailMainQuery1, detailsGroupingByYear with
                // detailMainQueryYear, and detailGroupingBy2, detailGroupingByYear or
                // detailGroupingByWithoutDiger with detailStartQuery1, detailStartQueryYear or
                // detailStartQueryWithoutDiger. The conditions here repeat those of the prefix; if
                // one side changes without the other, the parentheses and GROUP BY lists no longer
                // match.
                query.append(!isMonthBreakdown && !isQuarterBreakdown ? detailsGroupingBy : detailsGroupingByYear)
                        .append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailGroupingBy2 : detailGroupingByYear) : detailGroupingByWithoutDiger);

                // Closes the two custom-column wrappers as H and I.
                query.append(closeCustomColumns);
                break;
            // Outgoing detail: the outgoing branch, plus the internal starter branch when
            // includeInternal is true.
            case OUTGOING:
                query.append(select)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                query.append(outgoingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'").replace(":endDate", "'" + request.getDateEnd() + "'")
                                .replace("oc.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "oc.EXT" : "ocp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailOutgoingFrom : detailOutgoingFromDimDate);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") ocp ON u.USERID = ocp.USERID").append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = oc.USERID").append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                // The grouping matches the all-direction case, so the outer layers receive the
                // same row shape whichever direction is chosen.
                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", oc.EXT,U.USERID " : ", ocp.EXT,U.USERID ").append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                if (includeInternal) {
                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    query.append(internalStarterSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("ints.STARTEREXT", !isMonthBreakdown && !isQuarterBreakdown ? "ints.STARTEREXT" : "intsp.STARTEREXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIntsFrom : detailIntsFromDimDate);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsp ON u.USERID = intsp.STARTERUSERID").append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = ints.STARTERUSERID").append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ints.STARTEREXT,U.USERID " : ", intsp.STARTEREXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(nonContactDetailRow(isMonthBreakdown || isQuarterBreakdown)).append(clausesForNonContact.getUser());
                }

                query.append(!isMonthBreakdown && !isQuarterBreakdown ? detailsGroupingBy : detailsGroupingByYear)
                        .append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailGroupingBy2 : detailGroupingByYear) : detailGroupingByWithoutDiger);

                query.append(closeCustomColumns);
                break;
            // Incoming detail: the incoming branch, plus the internal end branch when
            // includeInternal is true.
            case INCOMING:
                query.append(select)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                query.append(incomingSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'").replace(":endDate", "'" + request.getDateEnd() + "'")
                                .replace("ic.EXT", !isMonthBreakdown && !isQuarterBreakdown ? "ic.EXT" : "icp.EXT")
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? detailIncomingFrom : detailIncomingFromDimDate);
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icp ON u.USERID = icp.USERID").append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND u.USERID = ic.USERID").append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }

                // Same incoming grouping as in the all direction.
                query.append(detailInnerGroupBy)
                        .append(!isMonthBreakdown && !isQuarterBreakdown ? ", ic.EXT,U.USERID " : ", icp.EXT,U.USERID ").append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                if (includeInternal) {
                    query.append(union).append(select)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? "" : yearQuery);
                    query.append(internalEndSelect.toString().replace(":startDate", "'" + request.getDateStart() + "'")
                                    .replace(":endDate", "'" + request.getDateEnd() + "'").replace("inte.ENDEXT", !isMonthBreakdown && !isQuarterBreakdown ? "inte.ENDEXT" : "intep.ENDEXT")
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? detailInteFrom : detailInteFromDimDate);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intep ON u.USERID = intep.ENDUSERID").append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND u.USERID = inte.ENDUSERID").append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(detailInnerGroupBy)
                            .append(!isMonthBreakdown && !isQuarterBreakdown ? ", inte.ENDEXT,U.USERID " : ", intep.ENDEXT,U.USERID ")
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }

                if (request.getShowAllExtensions() != null || request.getShowAllPersonnel() != null) {
                    query.append(union).append(select);
                    query.append(nonContactDetailRow(isMonthBreakdown || isQuarterBreakdown)).append(clausesForNonContact.getUser());
                }

                query.append(!isMonthBreakdown && !isQuarterBreakdown ? detailsGroupingBy : detailsGroupingByYear)
                        .append(!request.getDetail().equals("days") && !isHoursBreakdown ? (!isMonthBreakdown && !isQuarterBreakdown ? detailGroupingBy2 : detailGroupingByYear) : detailGroupingByWithoutDiger);

                query.append(closeCustomColumns);
                break;
            // An unknown direction empties the builder; the ORDER BY and paging below are still
            // appended to it.
            default:
                query = new StringBuilder();
        }

        long result = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();

        // "ORDER BY " has no leading space; the space comes from the end of closeCustomColumns or
        // of the value filter. OFFSET and FETCH count detail rows, not users, so one user's rows
        // can fall on two pages.
        query.append(CallListUtil.callDetailsPersonValueFilterWhereClause(request, false))
                .append("ORDER BY ").append(setDetailsOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");
        // The same :busyCode substitution as the other two queries, applied to the finished text.
        query = new StringBuilder(query.toString().replace(":busyCode",request.getBusyArrayStr()));
        // Archive rewrite of the finished detail query.
        query = utility.turnQueryIntoArchive(query, request);

        // Logs the final detail SQL at debug level.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

  
  /*
   * Maps a requested sort key to an SQL ORDER BY fragment; a leading "-" in the
   * request's sort selects DESC. Unknown keys fall back to "firstname asc".
   */
  private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
    // Receives the column name and its direction; every branch of the switch appends to it.
    StringBuilder orderKey = new StringBuilder();
    // The direction is read from request.getSort(), not from tempSort, so tempSort is expected
    // without its "-" prefix. A key that still carries the "-" matches no case and falls to the
    // default. For example, sort "-legCount" with tempSort "legCount" yields "LEGCOUNT DESC". A
    // null tempSort goes to the default branch.
    switch (tempSort == null ? "" : tempSort) {
      // Sorts by first name only; lastname is not part of the key.
      case "nameSurname": {
        orderKey.append("firstname ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // Maps to ext, the extension alias selected by queryStart.
      case "extension": {
        orderKey.append("ext ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "employeeRecordNo": {
        orderKey.append("employeerecordnumber ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "title": {
        orderKey.append("usertitle ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "site": {
        orderKey.append("site ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "department": {
        orderKey.append("department ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // LEGCOUNT is the leg count summed per user and extension by queryStart.
      case "legCount": {
        orderKey.append("LEGCOUNT ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "answeredCallCount": {
        orderKey.append("answeredcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // Sorts on the numeric ratio column, so the Str suffix of the key does not lead to a text
      // sort.
      case "answeredCallRatioStr": {
        orderKey.append("answeredcallratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // avgResponseTime sorts on ANSWER10CALLSUM, which queryStart turns into an average per
      // answered leg.
      case "avgResponseTime": {
        orderKey.append("ANSWER10CALLSUM ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // missedcount sums the legs with ANSWERCODE 20 or more.
      case "missedCallCount": {
        orderKey.append("missedcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "missedCallRatioStr": {
        orderKey.append("missedcallratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // usermissedcount sums the legs with ANSWERCODE from 20 to below 30 that are not marked
      // ISFAULT and whose CAUSECODE is not in the busy code list.
      case "unansweredCallCount": {
        orderKey.append("usermissedcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "unansweredCallRatioStr": {
        orderKey.append("usermissedcallratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // NOTANSWER10CALLSUM is likewise an average, taken per leg counted as not answered.
      case "avgUnansweredTime": {
        orderKey.append("NOTANSWER10CALLSUM ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // shortDurationCallCount maps to shortAnsweredCount, the sum of scount, which counts legs
      // with ANSWERCODE 30 or more.
      case "shortDurationCallCount": {
        orderKey.append("shortAnsweredCount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "shortDurationCallRatioStr": {
        orderKey.append("shortdurationratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "busyCount": {
        orderKey.append("busycount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "busyRatioStr": {
        orderKey.append("busyratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "faultCount": {
        orderKey.append("faultcount ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "faultRatioStr": {
        orderKey.append("faultratio ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "duration": {
        orderKey.append("duration ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // avgduration is duration divided by the legs not counted as missed, so sorting on it is not
      // the same as sorting on duration.
      case "avgDuration": {
        orderKey.append("avgduration ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "cost": {
        orderKey.append("cost ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      case "avgCost": {
        orderKey.append("avgcost ")
                .append(request.getSort().startsWith("-") ? "DESC" : "ASC");
        break;
      }
      // The custom column keys optional1 to optional5 apply only when the request has custom
      // columns, and each works only if a custom column carries that placeholder name; any other
      // key sorts by first name, ascending.
      default: {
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
          // Reached when custom columns exist but the key names none of the five optional columns.
          if (orderKey.isEmpty()) {
            orderKey.append("firstname ")
                    .append("asc");
          }
        } else {
          orderKey.append("firstname ")
                  .append("asc");
        }
        break;
      }
    }
    return orderKey;
  }

	/**
	 * Builds the ORDER BY text from the requested sort key and the requested detail.
	 */
	private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest request, String tempSort) {

		StringBuilder orderKey = new StringBuilder();

		// Each case puts first a user and extension total, which is the same on every row of that
		// pair, then adds a tiebreak chosen by the detail type. Number range and call type details
		// order by DETAIL ascending, months and quarters by USERID, EXTENSION, YEAR and DETAIL,
		// and call direction gets no tiebreak. Every other detail gets the per-detail value in the
		// same direction: "-cost" with such a detail gives "COST DESC, COSTDETAIL DESC".
		switch (tempSort == null ? "" : tempSort) {
		// Name, extension, record number, title, site and department cases use DETAIL itself as
		// the final tiebreak, in the requested direction, for details outside the four named sets.
		case "nameSurname":

			orderKey.append("FIRSTNAME ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			// The membership tests compare request.getDetail() with CallListUtil's lists using
			// equals, so the detail string must match an entry exactly, case included.
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// USERID and EXTENSION come before YEAR, so a user's rows stay together and
					// are ordered by year and then by detail.
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					// noneMatch: call direction details get no tiebreak, and all remaining details
					// get the per-detail column.
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "extension":

			orderKey.append("EXTENSION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "employeeRecordNo":

			orderKey.append("EMPLOYEERECORDNUMBER ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "title":

			orderKey.append("USERTITLE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "site":

			orderKey.append("SITE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "department":

			orderKey.append("DEPARTMENT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// The tiebreak for other details is LEGCOUNTDETAIL, so in a descending sort the detail
		// with the most legs comes first within a user.
		case "legCount":

			orderKey.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", LEGCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "answeredCallCount":

			orderKey.append("ANSWEREDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", ANSWEREDCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Sorts on SUMANSWEREDCALLRATIO, the ratio per user and extension, and breaks ties with
		// the per-detail ANSWEREDCALLRATIO.
		case "answeredCallRatioStr":

			orderKey.append(" SUMANSWEREDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC " : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", ANSWEREDCALLRATIO ").append(request.getSort().startsWith("-")? "DESC": "ASC");
					}
				}
			}
			break;

		// AVGANSWERCALL is the per-user sum of the per-detail averages; AVGANSWERCALLDETAIL breaks
		// ties.
		case "avgResponseTime":

			orderKey.append("AVGANSWERCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", AVGANSWERCALLDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// MISSEDCOUNT per user and extension first, then MISSEDCOUNTDETAIL for other details.
		case "missedCallCount":

			orderKey.append("MISSEDCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", MISSEDCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// Uses the rebuilt SUMMISSEDCALLRATIO rather than a sum of the detail ratios, with the
		// per-detail MISSEDCALLRATIO as tiebreak.
		case "missedCallRatioStr":

			orderKey.append("SUMMISSEDCALLRATIO ").append(request.getSort().startsWith("-")? "DESC": "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", MISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// USERMISSED is the per-user total of usermissedcount; USERMISSEDDETAIL breaks ties.
		case "unansweredCallCount":

			orderKey.append("USERMISSED ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", USERMISSEDDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "unansweredCallRatioStr":

			orderKey.append("SUMUSERMISSEDRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", USERMISSEDCALLRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// NOTANSWERCALL is the per-user sum of the per-detail not-answered averages, with
		// NOTANSWERCALLDETAIL as tiebreak.
		case "avgUnansweredTime":

			orderKey.append("NOTANSWERCALL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", NOTANSWERCALLDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// SHORTDURATION totals shortAnsweredCount per user and extension; SHORTDURATIONDETAIL
		// breaks ties.
		case "shortDurationCallCount":

			orderKey.append("SHORTDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", SHORTDURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "shortDurationCallRatioStr":

			orderKey.append("SUMSHORTDURATIONRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", SHORTDURATIONRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// BUSYCOUNT counts legs whose CAUSECODE is in the busy code list, summed per user and
		// extension.
		case "busyCount":

			orderKey.append("BUSYCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", BUSYCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "busyRatioStr":

			orderKey.append("SUMBUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", BUSYRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// FAULTCOUNT counts legs with ISFAULT = 1, summed per user and extension.
		case "faultCount":

			orderKey.append("FAULTCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", FAULTCOUNTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "faultRatioStr":

			orderKey.append("SUMFAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", FAULTRATIO ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// DURATION is the per-user total and DURATIONDETAIL the per-detail total used as tiebreak.
		case "duration":

			orderKey.append("DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", DURATIONDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// SUMAVGDURATION is the per-user duration over legs not counted as missed; AVGDURATION,
		// the summed per-detail averages, breaks ties.
		case "avgDuration":

			orderKey.append("SUMAVGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", AVGDURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		case "cost":

			orderKey.append("COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", COSTDETAIL ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// SUMAVGCOST is cost over all legs of the user and extension; AVGCOST per detail breaks
		// ties.
		case "avgCost":

			orderKey.append("SUMAVGCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				} else {
					if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream()
							.noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
						orderKey.append(", AVGCOST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
					}
				}
			}
			break;

		// An unknown or null key sorts by FIRSTNAME ascending. Unlike the named cases, only number
		// range, call type, month and quarter details get a tiebreak here.
		default:
			orderKey.append("FIRSTNAME ").append("ASC ");
			if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream()
					.anyMatch(subDetail -> request.getDetail().equals(subDetail))
					|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream()
							.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
				orderKey.append(", DETAIL ");
			} else {
				if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream()
						.anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream()
								.anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",USERID,EXTENSION, YEAR, DETAIL ");
				}
			}
			break;
		}
		
		return orderKey;
	}
}
