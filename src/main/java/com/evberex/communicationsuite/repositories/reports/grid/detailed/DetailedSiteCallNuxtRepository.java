/*
 * Builds SQL Server text for per-site call statistics and runs it through JdbcTemplate, mapping
 * rows to DetailedSiteCallNuxtEntity or, for totals, CountsOfReports. Each public method calls one
 * private builder. The builder copies the fixed fragments below into a local StringBuilder, adds
 * where-clause text from CallListFilterSelectorNuxt, and unions one select per call table chosen
 * by direction. The grid, total and detail builders then replace :hidecallcount and :busyCode as
 * literal text and apply turnQueryIntoArchive. The detail builder also opens its batch with
 * DECLARE @limit and CTEs for unique personnel and grand totals.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedSiteCallNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Repository for the detailed site call report. The report queries are
 * assembled from the SQL fragment builders declared in this class.
 *
 * Holds the SQL fragments for the per-site detailed call report. Spring creates one shared
 * instance for all callers, so these StringBuilder fields must be copied before anything is
 * appended. Appending in place would change the text for every later query.
 *
 * Holds SQL fragments that callers join into one batch. The bean is a shared singleton, so
 * appending to a field changes it for every later query.
 *
 * Spring keeps one shared instance, so every caller shares these StringBuilder fields. Appending
 * to one changes the text for all later queries, and StringBuilder is not synchronized.
 *
 * Loads call list rows and totals from the database and holds the fixed SQL
 * fragments used to build those queries.
 *
 * Builds the SQL text for the per-site unique personnel pie chart and the ORDER BY expression for
 * the site call grid. The query is assembled from fixed fragments plus the where-clause text from
 * CallListFilterSelectorNuxt.
 *
 * Spring repository bean for the detailed per-site call report. It builds the sort-key list that
 * goes after ORDER BY for the grid, from the requested sort key and the chosen detail grouping.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements
		IDetailedSiteCallNuxtRepository, LoggerSupport {

	/**
	 * Direction codes matched against request.getDirection() in the switch statements below.
	 * OUTGOING builds the Outgoingcalls branch, plus the Internalcalls branch keyed by starter
	 * site when internal calls are included. INCOMING builds the Incomingcalls branch, plus the
	 * Internalcalls branch keyed by end site. The breakdown pie-chart builder uses the literals 1
	 * and 2 with the same meaning.
	 */
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;

	/**
	 * Code 0 unions the outgoing and incoming branches, and adds both internal branches when
	 * internal calls are included. Any direction other than 0, 1 or 2 goes to a default branch,
	 * which leaves the builder empty or replaces it with an empty one.
	 */
	private static final int ALL = 0;


    /**
     * Assigned only by the constructor. Every query is sent as one finished string with no bind
     * arguments. All request values, including the :hidecallcount and :busyCode markers, are
     * written into the text before execution.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Closes the C, D and E derived tables of the detail query and groups twice. The first
     * grouping is on the per-detail metric columns. The second comes after the HUNT CTE is joined
     * on the site id to bring in the unique personnel count, and is on the site-level totals. The
     * text ends in a comma so that the next fragment (groupByDetailsDetail,
     * groupByDetailsDetailWithoutDiger or groupByDetailsYear) supplies the last grouping key.
     */
    private final StringBuilder groupByDetails = new StringBuilder(
            "GROUP BY SITENAME,SITECODE,SITEID,DETAIL,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount," +
                    "answeredcallratio,ANSWER10CALLSUM,missedcount," +
                    "missedcallratio,usermissedcount,usermissedcallratio, " +
                    "NOTANSWER10CALLSUM," +
                    "shortAnsweredCount,shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
                    "LEFT JOIN HUNT hunt on hunt.HSTARTERSITEID = E.SITEID GROUP BY SITENAME, SITECODE," +
                    "SITEID, LEGCOUNT, MISSEDCOUNT, DURATION, " +
                    "LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, AVGANSWERCALL, " +
                    "USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    /**
     * Same role as groupByDetails, with YEAR added to both GROUP BY lists. The detail builder
     * picks it for the months and quarters breakdowns. There every branch row carries d.YEAR from
     * Dim_Date, so the same month number from two different years stays in two separate rows.
     */
    private final StringBuilder groupByDetailsYears = new StringBuilder(
            "GROUP BY SITENAME,SITECODE,SITEID,DETAIL,YEAR,LEGCOUNT,CALLCOUNT,USERIDCOUNT,answeredcount," +
                    "answeredcallratio,ANSWER10CALLSUM,missedcount," +
                    "missedcallratio,usermissedcount,usermissedcallratio, " +
                    "NOTANSWER10CALLSUM," +
                    "shortAnsweredCount,shortAnsweredRatio,busycount,busyratio,faultcount,faultratio,duration,avgduration,cost,avgcost) C) D) E " +
                    "LEFT JOIN HUNT hunt on hunt.HSTARTERSITEID = E.SITEID " +
                    "GROUP BY SITENAME,SITECODE, SITEID, LEGCOUNT,YEAR, " +
                    "MISSEDCOUNT, DURATION, " +
                    "LEGCOUNT, MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, AVGANSWERCALL, " +
                    "USERMISSED, NOTANSWERCALL, SHORTDURATION, BUSYCOUNT, FAULTCOUNT, ");

    private final StringBuilder groupByDetailsDetail = new StringBuilder(
            "CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END ");

    private final StringBuilder groupByDetailsDetailWithoutDiger = new StringBuilder(
            " DETAIL ");

    /**
     * Final grouping key for months and quarters: DETAIL together with YEAR, matching the columns
     * opened by detailStartYear.
     */
    private final StringBuilder groupByDetailsYear = new StringBuilder(
            " DETAIL,YEAR ");

    /**
     * Finishes the per-site grouping after the detail key. It adds the rank columns and closes G,
     * then groups again at the F level on every selected column so the window-derived site totals
     * pass through unchanged. Finally it joins HUNT on the site id and GRANDTOTAL with ON 1=1.
     * GRANDTOTAL has exactly one row, so that join adds its total personnel count to every row
     * without changing the row count.
     */
    private final StringBuilder groupByDetails2 = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY " +
            "SITEID,SITENAME,SITECODE,DETAIL,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL," +
            " SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO," +
            "SUMUSERMISSEDRATIO, " +
            "NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL, " +
            "FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F " +
            "LEFT JOIN HUNT hunt ON hunt.HSTARTERSITEID = F.SITEID  " +
            "LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * Year variant of groupByDetails2 for months and quarters. YEAR is the only extra key in the
     * F-level GROUP BY, so rows for the same month in different years stay apart.
     */
    private final StringBuilder groupByDetails2Year = new StringBuilder(" , DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION," +
            "RROWNO ) G GROUP BY " +
            "SITEID,SITENAME,SITECODE,DETAIL,YEAR,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL," +
            " SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO," +
            "SUMUSERMISSEDRATIO, " +
            "NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL, " +
            "FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F " +
            "LEFT JOIN HUNT hunt ON hunt.HSTARTERSITEID = F.SITEID  " +
            "LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    /**
     * Closes the two SELECT * wrappers, aliased H and I, that carry the custom column formulas.
     * The detail builder appends it only when getUserColumns() is null, because only that path
     * opens those wrappers.
     */
    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I ");

    /**
     * Used in the months and quarters branches: LEFT JOINs the call table to each Dim_Date row d,
     * starting at d.[Date] inclusive. The text stops after the '<' so the caller can append the
     * exclusive upper bound from getArrangedDateAddString step 2, then the site match and the
     * filter. WITH (NOLOCK) is a SQL Server table hint that reads without taking shared locks.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) " +
            "ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");

    /**
     * Incoming counterpart of outgoingJoinQuery, aliased ic. The caller appends the exclusive
     * upper bound of the date window and the STARTERSITEID match.
     */
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) " +
            "ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");

    /**
     * Internalcalls joined as ints for the branch keyed by the starting site. The caller appends
     * the upper date bound and the STARTERSITEID match.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) " +
            "ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");

    /**
     * Internalcalls joined as inte for the branch keyed by the ending site. The caller appends the
     * upper date bound and the ENDSITEID match, so these rows report under the receiving site.
     */
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) " +
            "ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

    /**
     * Text of a UserList CTE: active users (STATUS = 1), each paired with every site that is their
     * default site or a site from UserExtension, so one user can appear under several sites. The
     * text starts with the CTE name only. Callers prefix ' WITH ' when no WITH is open yet and ' ,
     * ' otherwise. The user-column subqueries read it under the aliases UL and UL2.
     */
    private final StringBuilder userColumns = new StringBuilder(
            " UserList AS (" +
                    "SELECT U.FIRSTNAME, S.SITEID, U.TITLE, U.USERTYPE, U.PROFILEID " +
                    " FROM Users U LEFT JOIN UserExtension UE ON U.USERID = UE.USERID JOIN Sites S ON U.DEFAULTSITEID = S.SITEID OR UE.SITEID = S.SITEID " +
                    "WHERE U.STATUS = 1 ) ");
	/**
	 * Its turnQueryIntoArchive is applied to every finished grid, total and detail query; the
	 * personnel pie-chart queries are returned without it.
	 */
	private ReportUtility utility;
	/**
	 * Provides dayDiff, the day count between the report's start and end dates. The detail builder
	 * passes that count to each getArrangedDateAddString call.
	 */
	private DateTimeUtility dateTimeUtility;
	/**
	 * Supplies getWhereClauseWithoutDate, used to copy a filter into the Dim_Date distinct-site
	 * subqueries. It also supplies getArrangedDateAddString, which writes the date window text at
	 * steps 1, 2 and 3 of each months or quarters branch.
	 */
	private DateReportUtility dateReportUtility;

	/**
	 * Keyword fragments keep a space on each side, so chains such as select, fragment, from never
	 * join two tokens into one word.
	 */
	private final StringBuilder select = new StringBuilder(" SELECT ");
	/**
	 * Used as 'SELECT * FROM (' to wrap the inner query when no user columns are requested. The
	 * outer ORDER BY, organization filter and paging can then refer to every inner column by its
	 * alias.
	 */
	private final StringBuilder all = new StringBuilder(" * ");


    /**
     * UNION ALL keeps duplicate rows. The unique personnel branches emit one row per call leg with
     * LEGCOUNT 1, and a plain UNION would collapse two identical legs and undercount. For the
     * grouped branches it also avoids a duplicate-removal pass over rows that differ by table
     * anyway.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
	/**
	 * Follows the pie-chart unions before their fixed descending count order. It also follows the
	 * detail query, where setDetailsOrderAndSort supplies the keys.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	/**
	 * Used by the count builders. The grouping columns are appended right after it as literal
	 * text, such as 'oc.STARTERSITEID '.
	 */
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

	/**
	 * Outer layer of the total query when unique personnel are hidden: collapses the per-site rows
	 * of tmp into one row, with rcount as the number of sites. ANSWER10CALLSUM and
	 * NOTANSWER10CALLSUM arrive as per-site averages, so each is weighted by its site's count
	 * before dividing. For example, averages of 4 over 10 answered and 10 over 5 answered give (40
	 * + 50) / 15 = 6. Every division is guarded, so a zero denominator yields 0.
	 */
	private final StringBuilder countStart = new StringBuilder(
			"SELECT COUNT(*) AS rcount, SUM(tmp.count) AS LEGCOUNT, SUM(tmp.duration) AS duration,"
					+ " SUM(tmp.cost) AS cost, SUM(tmp.missedcount) AS missedcount, CASE"
					+ " WHEN CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) = 0"
					+ " THEN 0 ELSE SUM(tmp.duration) / CAST(SUM(tmp.count)-SUM(tmp.missedcount) AS DECIMAL(19, 4)) END AS avgduration,"
					+ "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(COUNT) AS DECIMAL(19, 4)) END AS avgcost,"
					+ "CASE wHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.missedcount) / CAST(SUM(COUNT) AS float) END AS missedcallratio,"
					+ "SUM(tmp.answeredcount) AS answeredcount, SUM(tmp.faultcount) AS faultcount,"
					+ " SUM(tmp.busycount) AS busycount, SUM(tmp.usermissedcount) AS usermissedcount,"
					+ " SUM(tmp.shortAnsweredCount) AS shortAnsweredCount,"
					+ " CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.answeredcount) / CAST(SUM(COUNT) AS float) END     AS answeredcallratio,"
					+ " CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.faultcount) / CAST(SUM(COUNT) AS float) END     AS faultratio,"
					+ " CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.busycount) / CAST(SUM(COUNT) AS float) END     AS busyratio,"
					+ " CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.usermissedcount) / CAST(SUM(COUNT) AS float) END     AS usermissedcallratio,"
					+ "CASE WHEN SUM(COUNT) = 0 THEN 0 ELSE SUM(tmp.shortAnsweredCount) / CAST(SUM(COUNT) AS float) END     AS shortAnsweredRatio,"
					+ " SUM(tmp.CALLCOUNT) AS CALLCOUNT, CASE WHEN SUM(tmp.answeredcount) = 0 THEN 0 ELSE SUM(tmp.ANSWER10CALLSUM * tmp.answeredcount) / CAST(SUM(tmp.answeredcount) AS float) END AS ANSWER10CALLSUM, "
					+ "CASE WHEN SUM(tmp.notansweredcount) = 0 THEN 0 ELSE SUM(tmp.NOTANSWER10CALLSUM * tmp.notansweredcount) / CAST(SUM(tmp.notansweredcount) AS float) END AS NOTANSWER10CALLSUM ");

	/**
	 * Middle layer of the total query: sums the per-table rows of tmp2 into one row per site,
	 * grouped by countEnd2, so a site found in both the outgoing and incoming branches yields one
	 * row. The two *CALLSUM columns become per-site averages here: raw seconds divided by answered
	 * or not-answered legs. countStart then weights them back. CALLCOUNT becomes 0 when
	 * :hidecallcount is replaced by 1.
	 */
	private final StringBuilder countThen = new StringBuilder(
			" SELECT tmp2.siteid, SUM(tmp2.count) AS COUNT, SUM(tmp2.duration) AS duration, "
					+ "SUM(tmp2.cost) AS cost, SUM(tmp2.missedcount) AS missedcount, "
					+ "SUM(tmp2.answeredcount) AS answeredcount, SUM(tmp2.notansweredcount)  AS notansweredcount, "
					+ "SUM(tmp2.faultcount) AS faultcount, SUM(tmp2.busycount) AS busycount, "
					+ "SUM(tmp2.scount) AS shortAnsweredCount, "
					+ "SUM(tmp2.usermissedcount) AS usermissedcount, "
					+ "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(tmp2.CALLCOUNT) END AS CALLCOUNT,   "
					+ "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM, "
					+ " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM ");

	/**
	 * Per-site aggregate over Outgoingcalls keyed by STARTERSITEID; the caller appends the filter
	 * and GROUP BY oc.STARTERSITEID. Answer code classes used throughout: 10 is answered, 20 and
	 * above is missed, 30 and above is short. Codes 20 to 29 count as user-missed unless the row
	 * is a fault or its CAUSECODE is in :busyCode. ANSWER10CALLSUM adds, for each answered leg,
	 * the seconds from STARTDATETIME to ENDDATETIME minus DURATION; a 120 second span with
	 * DURATION 100 adds 20.
	 */
	private final StringBuilder countOutgoing = new StringBuilder(
			"SELECT oc.STARTERSITEID AS siteid,"
					+ " SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
					+ " COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration,"
					+ " CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))=0 then 0 else (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration,"
					+ " SUM(oc.COST) AS cost, AVG(oc.COST) AS avgcost,"
					+ " SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
					+ " SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
					+ " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount,"
					+ " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount,"
					+ " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1"
					+ " AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))"
					+ " THEN 1 ELSE 0 END)  AS usermissedcount,"
					+ " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount,"
					+ " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.SITE1ST AS int)) END AS CALLCOUNT,  "
					+ "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  "
					+ "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"
					+ " FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID ");
	/**
	 * The hidecallcount test is written literally here, while the other branches use
	 * :hidecallcount. This branch's CALLCOUNT therefore does not depend on that parameter.
	 */
	private final StringBuilder countIncoming = new StringBuilder(
			"SELECT ic.STARTERSITEID AS siteid,"
					+ " SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END) AS missedcount,"
					+ " COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration,"
					+ " CASE WHEN (COUNT(*) - (SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END))) = 0 then 0 else (SUM(ic.DURATION) / (COUNT(*) - (SUM(CASE WHEN ic.ANSWERCODE >= 20 THEN 1 ELSE 0 END)))) END    AS avgduration,"
					+ " SUM(ic.COST) AS cost, AVG(ic.COST) AS avgcost,"
					+ " SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                           AS answeredcount,"
					+ " SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
					+ " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                               AS faultcount,"
					+ " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)         AS busycount,"
					+ " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1"
					+ " AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) AS usermissedcount,"
					+ " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                          AS scount,"
					+ " CASE WHEN 1 = 0 THEN 0 ELSE SUM(CAST(ic.SITE1ST AS int)) END                  AS CALLCOUNT,"
					+ " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS ANSWER10CALLSUM,"
					+ " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS NOTANSWER10CALLSUM"
					+ " FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID ");
	/**
	 * Internal calls attributed to the starting site. CALLCOUNT is SUM(CAST(0 AS int)), so it is 0
	 * whatever :hidecallcount becomes; only outgoing and incoming legs contribute call counts. The
	 * caller groups by ints.STARTERSITEID.
	 */
	private final StringBuilder countInts = new StringBuilder(
			"SELECT ints.STARTERSITEID AS siteid, SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
					+ " COUNT(*) AS COUNT, SUM(ints.DURATION) AS duration, CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))=0 then 0 else (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration,"
					+ " SUM(ints.COST) AS cost, AVG(ints.COST) AS avgcost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
					+ " SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
					+ " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount,"
					+ " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount,"
					+ " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1"
					+ " AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount,"
					+ " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount,"
					+ " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(0 AS int)) END AS CALLCOUNT,  "
					+ "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  "
					+ "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"
					+ " FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID ");

	/**
	 * Internal calls attributed to the receiving site: siteid comes from ENDSITEID and Sites is
	 * joined on it. In the ALL direction the same internal call can therefore count once for its
	 * starting site through countInts and once for its ending site here. The caller groups by
	 * inte.ENDSITEID.
	 */
	private final StringBuilder countInte = new StringBuilder(
			"SELECT inte.ENDSITEID AS siteid, SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
					+ " COUNT(*) AS COUNT, SUM(inte.DURATION) AS duration, CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))=0 then 0 else (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration,"
					+ " SUM(inte.COST) AS cost, AVG(inte.COST) AS avgcost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
					+ " SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
					+ " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount,"
					+ " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount,"
					+ " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1"
					+ " AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount,"
					+ " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount,"
					+ " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(0 AS int)) END AS CALLCOUNT,  "
					+ "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  "
					+ "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM"
					+ " FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID ");

	/**
	 * Closes the UNION ALL of per-table rows as tmp2. In the unique personnel total query an
	 * inline per-site GROUP BY follows it instead of countEnd2.
	 */
	private final StringBuilder countEnd = new StringBuilder(" ) tmp2 ");
	/**
	 * Groups tmp2 by site id and names the result tmp, which countStart reads. The organization
	 * filter WHERE from CallListUtil is appended after it and therefore filters whole site rows.
	 */
	private final StringBuilder countEnd2 = new StringBuilder(
			" GROUP BY tmp2.siteid) tmp");

	/**
	 * Per-site select of the site grid when unique personnel are hidden. The branch rows in sit
	 * are already grouped per site and table; these sums merge the tables per site under
	 * queryEnd's GROUP BY. Ratios are rounded to DECIMAL(19, 4), so 30 answered legs out of 40
	 * gives 0.7500. avgduration divides by the legs with an answer code below 20, LEGCOUNT minus
	 * missedcount, and is 0 when every leg is missed.
	 */
	private final StringBuilder queryStart = new StringBuilder(
			" sit.sitename AS sitename, sit.siteid AS siteid,"
					+ " sit.sitecode AS sitecode, SUM(sit.LEGCOUNT) AS LEGCOUNT, SUM(sit.duration) AS duration,"
					+ " CASE WHEN SUM(LEGCOUNT)-SUM(sit.missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT)-SUM(sit.missedcount) AS DECIMAL(19, 4)) END AS avgduration,"
					+ " SUM(sit.cost) AS cost, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END AS avgcost,"
					+ " SUM(sit.missedcount) AS missedcount, SUM(sit.answeredcount) AS answeredcount,"
					+ " SUM(sit.faultcount) AS faultcount, SUM(sit.busycount) AS busycount,"
					+ " SUM(sit.scount) AS shortAnsweredCount,"
					+ " SUM(sit.usermissedcount) AS usermissedcount,"
					+ "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio,"
					+ " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS faultratio,"
					+ " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS busyratio,"
					+ " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS shortAnsweredRatio,"
					+ " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS usermissedcallratio,"
					+ " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS missedcallratio,"
					+ " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(sit.CALLCOUNT) END AS CALLCOUNT,"
					+ " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float)  end   as ANSWER10CALLSUM,"
					+ " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float)    end as NOTANSWER10CALLSUM ");

	/**
	 * Outgoing branch of the site grid; it becomes one row per site once the caller appends the
	 * filter and innerGroupBy. Column names and order match incomingQuery, intsQuery and
	 * inteQuery, which UNION ALL needs because it pairs columns by position.
	 */
	private final StringBuilder outgoingQuery = new StringBuilder(
			" si.SITENAME AS sitename, si.SITEID AS siteid, si.SITECODE AS sitecode, COUNT(*) AS LEGCOUNT, SUM(oc.DURATION) AS duration,"
					+ " SUM(oc.COST) AS cost,"
					+ " CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0"
					+ " ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration,"
					+ " AVG(oc.COST) AS avgcost,"
					+ " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE"
					+ " WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)"
					+ " / CAST(COUNT(*) AS float) END END AS missedcallratio,"
					+ "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount,"
					+ " SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount,"
					+ " SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount,"
					+ " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount,"
					+ " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount,"
					+ " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount,"
					+ " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1"
					+ " AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount,"
					+ " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.SITE1ST AS int)) END AS CALLCOUNT, "
					+ " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, "
					+ " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM "
					+ "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID");


    /**
     * Incoming branch of the site grid, aliased ic and keyed by STARTERSITEID, with the same
     * column list and order as outgoingQuery.
     */
    private final StringBuilder incomingQuery = new StringBuilder(" si.SITENAME AS sitename, si.SITEID AS siteid, si.SITECODE AS sitecode," +
            " COUNT(*) AS LEGCOUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost," +
            " CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration," +
            " AVG(ic.COST) AS avgcost," +
            " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount," +
            " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount," +
            " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount," +
            " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)  AS usermissedcount," +
            " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int)) END AS CALLCOUNT, " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM" +
            " FROM " + "Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID");

    /**
     * Internal branch keyed by the starting site. CALLCOUNT is a plain SUM of 0 with no
     * :hidecallcount switch, so internal legs add to LEGCOUNT, duration and cost but never to
     * CALLCOUNT.
     */
    private final StringBuilder intsQuery = new StringBuilder(" si.SITENAME AS sitename, si.SITEID AS siteid, si.SITECODE AS sitecode," +
            " COUNT(*) AS LEGCOUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost," +
            " CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration," +
            " AVG(ints.COST) AS avgcost," +
            " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount," +
            " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount," +
            " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount," +
            " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)  AS usermissedcount," +
            " SUM(CAST( 0 AS int)) AS CALLCOUNT, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM" +
            " FROM " + "Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID");

    /**
     * Internal branch keyed by the ending site. Sites is joined on ENDSITEID, so the site name and
     * code describe the receiving site.
     */
    private final StringBuilder inteQuery = new StringBuilder(" si.SITENAME AS sitename, si.SITEID AS siteid, si.SITECODE AS sitecode," +
            " COUNT(*) AS LEGCOUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost," +
            " CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration," +
            " AVG(inte.COST) AS avgcost," +
            " CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio," +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount," +
            " SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount," +
            " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount," +
            " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount," +
            " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount," +
            " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))" +
            " THEN 1 ELSE 0 END)  AS usermissedcount," +
            " SUM(CAST( 0 AS int)) AS CALLCOUNT, " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM" +
            " FROM " + "Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID");

    /**
     * Closes the branch union as sit and merges its rows per site, so a site seen in several
     * tables becomes one row.
     */
    private final StringBuilder queryEnd = new StringBuilder(") sit GROUP BY sit.sitename, sit.siteid, sit.sitecode ");
    /**
     * Closes the derived table sites, which the opening 'SELECT * FROM (' or the user-column
     * select reads. The organization filter WHERE comes right after it.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" )sites ");
    /**
     * Opens the site grid ORDER BY. setOrderAndSort supplies the key and direction, and OFFSET ...
     * FETCH follows; SQL Server accepts that paging clause only after an ORDER BY.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY ");
    /**
     * Groups each aggregated grid branch per site before the branches are unioned, so each table
     * contributes at most one row per site.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("GROUP BY si.SITENAME, si.SITEID, si.SITECODE ");

    /**
     * Outer layer of the total query when unique personnel are shown: collapses the per-site rows
     * of tmp into one row, with rcount as the number of sites. uniquePersonnelCount is the sum of
     * the per-site distinct counts, so a user who answered at two sites is counted once for each.
     * The *CALLSUM columns arrive as per-site averages and are weighted by their counts, as in
     * countStart.
     */
    private final StringBuilder uniquePersonnelCountQuery = new StringBuilder(
            "SELECT COUNT(*) AS rcount," +
                    "SUM(uniquePersonnelCount) AS uniquePersonnelCount," +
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
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END                                AS shortAnsweredRatio," +
                    "CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) END                               AS avgDurationPersonnel," +
                    "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END                              AS avgduration," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END         AS faultratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END          AS busyratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                          AS avgcost," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END     AS missedcallratio," +
                    "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM * answeredcount) AS float) / CAST(SUM(answeredcount) AS float) end                                                 AS ANSWER10CALLSUM," +
                    "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM * notansweredcount) AS float) / CAST(SUM(notansweredcount) AS float) end AS NOTANSWER10CALLSUM ");

    /**
     * Per-site select over the per-leg rows. The branches emit USERID only on answered legs and
     * NULL otherwise, and COUNT(DISTINCT) skips NULLs. A site with answered legs from users 7, 7
     * and 9 plus one missed leg therefore gets uniquePersonnelCount 2. avgDurationPersonnel
     * divides total duration by that count, so 600 seconds gives 300.
     */
    private final StringBuilder uniquePersonnelQueryStart = new StringBuilder(
            " sitename, siteid, sitecode," +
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
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END  AS answeredcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END                                AS shortAnsweredRatio," +
                    "CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END                               AS avgDurationPersonnel," +
                    "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END                              AS avgduration," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END         AS faultratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END          AS busyratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                          AS avgcost," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END     AS missedcallratio," +
                    "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end                                                 AS ANSWER10CALLSUM," +
                    "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end                                           AS NOTANSWER10CALLSUM ");

    /**
     * Outgoing per-leg rows for the unique personnel queries. There is no GROUP BY: each row is
     * one leg with LEGCOUNT 1 and 0/1 flags that the per-site query sums. In these per-leg rows
     * missedcount flags every answer code other than 10, while the grouped fragments count only
     * codes 20 and above.
     */
    private final StringBuilder uniquePersonnelOutgoingQuery = new StringBuilder(
            " si.SITENAME AS sitename," +
                    "si.SITEID AS siteid, si.SITECODE AS sitecode," +
                    " CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID," +
                    "1                                                                AS LEGCOUNT," +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(oc.SITE1ST AS int) END AS CALLCOUNT," +
                    " oc.DURATION                                                      AS duration," +
                    "oc.COST                                                          AS cost," +
                    "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount," +
                    "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount," +
                    "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount," +
                    "CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount," +
                    "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount," +
                    "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount," +
                    "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))" +
                    " THEN 1     ELSE 0 END                                                   AS usermissedcount," +
                    "CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM," +
                    "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM" +
                    " FROM " + "Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON oc.STARTERSITEID = si.SITEID");

    /**
     * Incoming per-leg rows, with the same columns as the outgoing ones; the user id comes from
     * ic.USERID on answered legs.
     */
    private final StringBuilder uniquePersonnelIncomingQuery = new StringBuilder(
            "  si.SITENAME AS sitename," +
                    "si.SITEID AS siteid, si.SITECODE AS sitecode," +
                    " CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID," +
                    "1                                                                AS LEGCOUNT," +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(ic.SITE1ST AS int) END AS CALLCOUNT," +
                    " ic.DURATION                                                      AS duration," +
                    "ic.COST                                                          AS cost," +
                    "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount," +
                    "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount," +
                    "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount," +
                    "CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount," +
                    "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount," +
                    "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount," +
                    "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))" +
                    " THEN 1     ELSE 0 END                                                   AS usermissedcount," +
                    "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM," +
                    "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM" +
                    " FROM " + "Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID");

    /**
     * Internal per-leg rows attributed to the starting site. The answering user is STARTERUSERID
     * and CALLCOUNT is a constant 0. The text is built with chained appends; each part keeps its
     * trailing comma, and the last part carries the FROM clause.
     */
    private final StringBuilder uniquePersonnelInternalStarterQuery = new StringBuilder("  si.SITENAME AS sitename,")
            .append("si.SITEID AS siteid, si.SITECODE AS sitecode, ")
            .append("CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END        " +
                    " AS USERID,")
            .append("1                                                                 " +
                    " AS LEGCOUNT,")
            .append("0                                                                 " +
                    " AS CALLCOUNT,")
            .append("ints.DURATION                                                     " +
                    " AS duration,")
            .append("ints.COST                                                         " +
                    " AS cost,")
            .append("CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
                    " AS shortAnsweredCount,")
            .append("CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
                    " AS missedcount,")
            .append("CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                  " +
                    "AS answeredcount,")
            .append("CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1   " +
                    " ELSE 0 END                                                  " +
                    " AS notansweredcount,")
            .append("CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
                    " AS faultcount,")
            .append("CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
                    " AS busycount,")
            .append("CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND " +
                    "ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1   " +
                    " ELSE 0 END                                                  " +
                    " AS usermissedcount,")
            .append("CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION   " +
                    " ELSE 0 END                                                  " +
                    " AS ANSWER10CALLSUM,")
            .append("CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
                    "ELSE 0 END                                                   " +
                    "AS NOTANSWER10CALLSUM FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID");

    /**
     * Internal per-leg rows attributed to the ending site. They take ENDUSERID as the user and
     * join Sites on ENDSITEID.
     */
    private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder("  si.SITENAME AS sitename,")
    .append("si.SITEID AS siteid, si.SITECODE AS sitecode, ")
                    .append("CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END            " +
                            "AS USERID,")
                    .append("1                                                                 " +
                            "AS LEGCOUNT,")
                    .append("0                                                                 " +
                            "AS CALLCOUNT,")
                    .append("inte.DURATION                                                     " +
                            "AS duration,")
                    .append("inte.COST                                                         " +
                            "AS cost,")
                    .append("CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
                            "AS shortAnsweredCount,")
                    .append("CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
                            "AS missedcount,")
                    .append("CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                  " +
                            "AS answeredcount,")
                    .append("CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1   " +
                            "ELSE 0 END                                                  " +
                            "AS notansweredcount,")
                    .append("CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
                            "AS faultcount,")
                    .append("CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
                            " AS busycount,")
                    .append("CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND " +
                            "inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1   " +
                            "ELSE 0 END                                                  " +
                            "AS usermissedcount,")
                    .append("CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION   " +
                            "ELSE 0 END                                                  " +
                            "AS ANSWER10CALLSUM,")
                    .append("CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
                            "ELSE 0 END                                                   " +
                            "AS NOTANSWER10CALLSUM FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID");

    /**
     * Outer select of the per-site personnel pie chart: counts distinct non-null user ids per
     * STARTERSITEID over the union opened by the trailing 'FROM ( SELECT '. The first branch's
     * column list follows directly, with no second SELECT keyword.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.STARTERSITEID AS SITEID, S.SITENAME AS SITENAMES FROM ( SELECT ");

    /**
     * Outer select of the breakdown pie chart: counts distinct user ids per DETAIL value. The
     * first branch's columns are appended right after the trailing SELECT.
     */
    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION," +
            "DETAIL " +
            "FROM ( " +
            "SELECT ");

    /**
     * Inner grouping of the pie-chart outgoing and incoming branches: one row per site, answer
     * code and user. This only thins the rows before the outer COUNT(DISTINCT), which gives the
     * same result either way.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY STARTERSITEID, ANSWERCODE, " +
            "USERID ");

    /**
     * Inner grouping of the breakdown branches. The caller appends the detail grouping from
     * CallListUtil after the answer code.
     */
    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");

    /**
     * Closes the breakdown union as B and groups by DETAIL. The caller appends the descending
     * count order.
     */
    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") " +
            "AS B GROUP BY DETAIL ");

    /**
     * Closes the pie-chart union as B and names each site through a LEFT JOIN to Sites. A site id
     * with no Sites row still appears, with a NULL name.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B " +
            "LEFT JOIN Sites AS S " +
            "ON B.STARTERSITEID = S.SITEID " +
            "GROUP BY B.STARTERSITEID, S.SITENAME ");


    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");


    /**
     * Opens the HUNT CTE, which counts distinct answering users per starting site. The caller
     * appends the first FROM clause right after 'STARTERSITEID '. Used when the where-clause data
     * has not opened a WITH of its own.
     */
    private final StringBuilder withUniqueCountAs = new StringBuilder("WITH HUNT AS (SELECT COUNT(DISTINCT USERID) " +
            "UNIQUEPERSONCOUNTBYORGANIZATION, STARTERSITEID AS HSTARTERSITEID " +
            "FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, STARTERSITEID ");

    /**
     * Same HUNT CTE with a leading comma. It is appended right after clauses.getWithData() when
     * that text is not empty, in which case that text already holds the WITH and the earlier CTEs.
     */
    private final StringBuilder withUniqueCountAswithdata
            = new StringBuilder(" ,HUNT AS (SELECT COUNT(DISTINCT USERID) " +
            "UNIQUEPERSONCOUNTBYORGANIZATION, STARTERSITEID AS HSTARTERSITEID " +
            "FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, STARTERSITEID ");


    /**
     * Plain table references for the HUNT and GRANDTOTAL branches. Unlike the report branches,
     * they carry no NOLOCK hint and no Sites join.
     */
    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");

    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");

    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");

    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");

    /**
     * Groups the HUNT branches per site, user and answer code before the outer distinct count per
     * site.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder(
            "GROUP BY STARTERSITEID, USERID, ANSWERCODE ");

    /**
     * Closes B, counts distinct users per STARTERSITEID as HSTARTERSITEID's personnel count, and
     * closes the HUNT CTE.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by STARTERSITEID) ");

    /**
     * Opens the GRANDTOTAL CTE: one distinct count of answering users across all sites and
     * branches. It is wrapped in a SUM so the CTE has exactly one row and one column,
     * GRANDTOTALPERSONNELCOUNT. The builder closes it with ') B )C ) '.
     */
    private final StringBuilder withGrandTotalUniquePersonnel = new StringBuilder(",GRANDTOTAL AS " +
            "(SELECT SUM(UNIQUEPERSONCOUNTBYORGANIZATION) GRANDTOTALPERSONNELCOUNT  FROM(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION " +
            "FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID ");

    /**
     * Groups the GRANDTOTAL branches by user and answer code only, with no site. A user who
     * answered at several sites therefore counts once in the grand total but once per site in
     * HUNT.
     */
    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");

    private final StringBuilder detailGrandTotalQuery = new StringBuilder(" ," +
            "  MAX(DENSERANK) OVER ()           RCOUNT, " +
            "SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT," +
            "SUM(CALLCOUNTDETAIL) OVER ()      GRANDTOTALCALLCOUNT,  " +
            "SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, " +
            "SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, " +
            "SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, " +
            "SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, " +
            "SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL,  " +
            "SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION,  " +
            "SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT,  " +
            "SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT,  " +
            "SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION,  " +
            "SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, " +
            "SUM(SUMAVGDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGDURATION, " +
            "SUM(SUMAVGCOST / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGCOST, " +
            "SUM(AVGDURATIONPERSONNELMAIN / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()       GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");

    /**
     * Per-detail ratios computed from the *DETAIL sums of the row and rounded to DECIMAL(19, 4). 3
     * busy legs out of 12 gives BUSYRATIO 0.2500, and zero legs gives 0. AVGDURATION divides
     * detail duration by the legs with codes below 20, and is 0 when there are none.
     */
    private final StringBuilder ratioDetail = new StringBuilder("SELECT *," +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END   AS ANSWEREDCALLRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(FAULTCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS FAULTRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS BUSYRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(SHORTDURATIONDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(USERMISSEDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS USERMISSEDCALLRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END     AS MISSEDCALLRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL - MISSEDCOUNTDETAIL = 0 THEN 0 ELSE DURATIONDETAIL / CAST(LEGCOUNTDETAIL - MISSEDCOUNTDETAIL AS DECIMAL(19, 4)) END  AS AVGDURATION,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE COSTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END AS AVGCOST ");

    /**
     * Opening of the F-level select for days and hours. It keeps the raw DETAIL value, matching
     * groupByDetailsDetailWithoutDiger.
     */
    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE, " +
            " DETAIL ");


    /**
     * Opening of the F-level select for months and quarters. It keeps DETAIL and YEAR, matching
     * groupByDetailsYear.
     */
    private final StringBuilder detailStartYear = new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE, " +
        " DETAIL,YEAR ");

    /**
     * Rows ranked at the limit are merged into a single 'DIGER' detail bucket.
     */
    private final StringBuilder detailStartQuery1 = new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE, " +
        " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL ");

    private final StringBuilder detailStartQuery = new StringBuilder(" ,CASE WHEN RROWNO = @limit THEN NULL ELSE " +
            " SUM(ISNULL(USERIDCOUNT,0)) END USERIDCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE (CASE " +
            "WHEN SUM(ISNULL(USERIDCOUNT,0)) = 0  THEN 0 ELSE CAST(CAST(SUM(DURATIONDETAIL) AS float) / CAST(SUM(USERIDCOUNT) AS float)" +
            " AS DECIMAL(19, 4)) END  ) END  AS AVGDURATIONPERSONNEL,CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 " +
            "THEN 0 ELSE CAST(CAST(DURATION AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END AS AVGDURATIONPERSONNELMAIN, " +
            " SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, SUM(CALLCOUNTDETAIL)  CALLCOUNTDETAIL, CALLCOUNT, " +
            " SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMANSWEREDCALLRATIO, " +
            "SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL, " +
            " SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT, " +
            " SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END   AS SUMMISSEDCALLRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMUSERMISSEDRATIO, " +
            " SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL," +
            " SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL,SHORTDURATION, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMSHORTDURATIONRATIO, " +
            " SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL, BUSYCOUNT, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END     AS SUMBUSYRATIO, " +
            " SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 " +
            " ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMFAULTRATIO, " +
            " SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION, " +
            " CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE   (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) END   AS SUMAVGDURATION, " +
            " SUM(COSTDETAIL)  COSTDETAIL, COST, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END  AS SUMAVGCOST, " +
            " DENSE_RANK() OVER ( ORDER BY SITENAME ) DENSERANK,  DISTINCTCOUNT  FROM ( ");



    private final StringBuilder detailMainQueryYear = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, "+
    " MAX(ROWNO) OVER (PARTITION BY SITEID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY SITEID) AS ROWNO "+
    " FROM (SELECT DISTINCT SITEID, SITENAME,SITECODE, DETAIL,YEAR, ");


    /**
     * Same ranking as detailMainQueryYear without YEAR. SELECT DISTINCT drops repeated rows before
     * the numbering.
     */
    private final StringBuilder detailMainQuery1 = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, "+
            " MAX(ROWNO) OVER (PARTITION BY SITEID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY SITEID) AS ROWNO "+
            " FROM (SELECT DISTINCT SITEID, SITENAME,SITECODE, DETAIL, ");


    /**
     * Window sums over the rows of B. Each metric appears twice: partitioned by site and detail
     * for the *DETAIL column, and by site alone for the site total. SUM(USERIDCOUNT) is an
     * ordinary aggregate whose grouping is the groupByDetails text appended near the end of the
     * query.
     */
    private final StringBuilder detailMainQuery = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT,  " +
            "SUM(LEGCOUNT) OVER (PARTITION BY SITEID, DETAIL)           LEGCOUNTDETAIL, " +
            " SUM(LEGCOUNT) OVER (PARTITION BY SITEID)                   LEGCOUNT," +
            " SUM(CALLCOUNT) OVER (PARTITION BY SITEID, DETAIL)          CALLCOUNTDETAIL," +
            " SUM(CALLCOUNT) OVER (PARTITION BY SITEID)                  CALLCOUNT," +
            "  SUM(answeredcount) OVER (PARTITION BY SITEID, DETAIL)      ANSWEREDCOUNTDETAIL," +
            "  SUM(answeredcount) OVER (PARTITION BY SITEID)              ANSWEREDCOUNT," +
            "  SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITEID, DETAIL)    AVGANSWERCALLDETAIL," +
            "  SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITEID)            AVGANSWERCALL," +
            " SUM(missedcount) OVER (PARTITION BY SITEID, DETAIL)        MISSEDCOUNTDETAIL," +
            " SUM(missedcount) OVER (PARTITION BY SITEID)                MISSEDCOUNT," +
            " SUM(missedcallratio) OVER (PARTITION BY SITEID, DETAIL)    MISSEDCALLRATIODETAIL," +
            "  SUM(usermissedcount) OVER (PARTITION BY SITEID, DETAIL)    USERMISSEDDETAIL," +
            "  SUM(usermissedcount) OVER (PARTITION BY SITEID)            USERMISSED," +
            " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY SITEID, DETAIL) NOTANSWERCALLDETAIL," +
            " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY SITEID)         NOTANSWERCALL," +
            "  SUM(shortAnsweredCount) OVER (PARTITION BY SITEID, DETAIL) SHORTDURATIONDETAIL," +
            "  SUM(shortAnsweredCount) OVER (PARTITION BY SITEID)         SHORTDURATION," +
            "  SUM(busycount) OVER (PARTITION BY SITEID, DETAIL)          BUSYCOUNTDETAIL," +
            "  SUM(busycount) OVER (PARTITION BY SITEID)                  BUSYCOUNT," +
            "  SUM(faultcount) OVER (PARTITION BY SITEID, DETAIL)         FAULTCOUNTDETAIL," +
            "  SUM(faultcount) OVER (PARTITION BY SITEID)                 FAULTCOUNT," +
            "  SUM(duration) OVER (PARTITION BY SITEID, DETAIL)           DURATIONDETAIL," +
            "  SUM(duration) OVER (PARTITION BY SITEID)                   DURATION," +
            "  SUM(cost) OVER (PARTITION BY SITEID, DETAIL)               COSTDETAIL," +
            " SUM(cost) OVER (PARTITION BY SITEID)                       COST FROM ( ");

    /**
     * Years variant. Detail columns are partitioned by site, DETAIL and YEAR, while site totals
     * stay partitioned by site only, so a site total covers every year in the range.
     */
    private final StringBuilder detailMainQueryYears = new StringBuilder(
            " SUM(USERIDCOUNT) USERIDCOUNT, "
                    + " SUM(LEGCOUNT) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "          LEGCOUNTDETAIL, "
                    + " SUM(LEGCOUNT) OVER (PARTITION BY SITEID) "
                    + "                  LEGCOUNT, "
                    + " SUM(CALLCOUNT) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "         CALLCOUNTDETAIL, "
                    + " SUM(CALLCOUNT) OVER (PARTITION BY SITEID) "
                    + "                 CALLCOUNT, "
                    + " SUM(answeredcount) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "     ANSWEREDCOUNTDETAIL, "
                    + " SUM(answeredcount) OVER (PARTITION BY SITEID) "
                    + "             ANSWEREDCOUNT, "
                    + " SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "   AVGANSWERCALLDETAIL, "
                    + " SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITEID) "
                    + "           AVGANSWERCALL, "
                    + " SUM(missedcount) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "       MISSEDCOUNTDETAIL, "
                    + " SUM(missedcount) OVER (PARTITION BY SITEID) "
                    + "               MISSEDCOUNT, "
                    + " SUM(missedcallratio) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "   MISSEDCALLRATIODETAIL, "
                    + " SUM(usermissedcount) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "   USERMISSEDDETAIL, "
                    + " SUM(usermissedcount) OVER (PARTITION BY SITEID) "
                    + "           USERMISSED, "
                    + " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "NOTANSWERCALLDETAIL, "
                    + " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY SITEID) "
                    + "        NOTANSWERCALL, "
                    + " SUM(shortAnsweredCount) OVER (PARTITION BY SITEID, "
                    + "DETAIL,YEAR) SHORTDURATIONDETAIL, "
                    + " SUM(shortAnsweredCount) OVER (PARTITION BY SITEID) "
                    + "        SHORTDURATION, "
                    + " SUM(busycount) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "         BUSYCOUNTDETAIL, "
                    + " SUM(busycount) OVER (PARTITION BY SITEID) "
                    + "                 BUSYCOUNT, "
                    + " SUM(faultcount) OVER (PARTITION BY SITEID, DETAIL,YEAR)"
                    + "         FAULTCOUNTDETAIL, "
                    + " SUM(faultcount) OVER (PARTITION BY SITEID) "
                    + "                FAULTCOUNT, "
                    + " SUM(duration) OVER (PARTITION BY SITEID, DETAIL,YEAR) "
                    + "          DURATIONDETAIL, "
                    + " SUM(duration) OVER (PARTITION BY SITEID) "
                    + "                  DURATION, "
                    + " SUM(cost) OVER (PARTITION BY SITEID, DETAIL,YEAR)"
                    + "               COSTDETAIL, "
                    + " SUM(cost) OVER (PARTITION BY SITEID) "
                    + "                      COST FROM ( ");

    /**
     * Opens a derived table. Each nesting level of the builders opens with it and closes with a
     * fragment that also names the table.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    /**
     * Selected first in each months or quarters branch. It takes YEAR from the Dim_Date row d that
     * the call row was joined to, so a date with no calls still carries its year.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");

    // Details query
    private final StringBuilder detailsContinue = new StringBuilder("SELECT "
            + "sit.SITENAME  AS SITENAME, "
            + "sit.siteid AS SITEID, "
            + "sit.sitecode AS SITECODE,  "
            + "COUNT(DISTINCT USERID) AS USERIDCOUNT,  "
            + "SUM(sit.LEGCOUNT)     AS LEGCOUNT, "
            + "SUM(sit.duration)  AS duration,  "
            + "CASE WHEN SUM(LEGCOUNT) - SUM(sit.missedcount) = 0 THEN 0 "
            + "ELSE SUM(duration) /  CAST(SUM(LEGCOUNT) - SUM(sit.missedcount) "
            + "AS DECIMAL(19, 4)) END  AS avgduration,  "
            + "SUM(sit.cost)   AS cost, "
            + "CASE "
            + "WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS "
            + "DECIMAL(19, 4)) END    AS avgcost,  "
            + "SUM(sit.missedcount)   "
            + "     AS missedcount,  "
            + "SUM(sit.answeredcount)   "
            + "   AS answeredcount,  "
            + "SUM(sit.faultcount)   "
            + "         AS faultcount,  "
            + "SUM(sit.busycount)     "
            + "        AS busycount,  "
            + "SUM(sit.scount)    "
            + "         AS shortAnsweredCount,  "
            + "SUM(sit.usermissedcount) "
            + "   AS usermissedcount,  "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) "
            + "AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END   "
            + "AS answeredcallratio,  "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) "
            + "AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END    "
            + "     AS faultratio,  "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) "
            + "AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END    "
            + "      AS busyratio,  "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS "
            + "float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END    "
            + "      AS shortAnsweredRatio,  "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) "
            + "AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) "
            + "END AS usermissedcallratio,  "
            + "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) "
            + "AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END   "
            + "  AS missedcallratio,  "
            + "CASE WHEN 1 = 0 THEN 0 ELSE SUM(sit.CALLCOUNT) END AS CALLCOUNT,  "
            + "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) "
            + "AS float) / CAST(SUM(answeredcount) AS float) END AS ANSWER10CALLSUM,  "
            + "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CA"
            + "LLSUM) AS float) / CAST(SUM(notansweredcount) AS float) END AS NOTANSW"
            + "ER10CALLSUM,  "
            + "DETAIL  ");

    /**
     * Outgoing branch of the detail query. The builder replaces the :detail marker with the column
     * expression from CallListUtil.getRowDetailColumnName before appending, so each row covers one
     * site and one detail value. LEGCOUNT uses COUNT(oc.ID) rather than COUNT(*), so on the
     * Dim_Date path a date with no matching call gives 0 legs. USERID is kept only on answered
     * rows, for the COUNT(DISTINCT USERID) one level up.
     */
    private final StringBuilder detailsOutgoingQuery = new StringBuilder(" si.SITENAME AS SITENAME, si.SITEID AS siteid,"
            + " si.SITECODE "
            + "AS sitecode, "
            + "COUNT(oc.ID) "
            + "AS LEGCOUNT, "
            + "SUM(oc.DURATION) "
            + "AS duration,  "
            + ":detail AS DETAIL, "
            + "CASE WHEN ANSWERCODE = 10 THEN oc.USERID END   AS USERID, "
            + "SUM(oc.COST) AS cost, "
            + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END)))"
            + " = 0 " +
            "THEN 0 ELSE (SUM(oc.DURATION)/(COUNT(*)-(SUM(CASE WHEN oc.ANSWERCODE "
            + ">=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
            + "AVG(oc.COST) "
            + "AS avgcost, "
            + "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN oc.ANSWERCODE"
            + " >=20 "
            + "THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN oc.ANSWERCODE >=20 THEN"
            + " 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END AS missedcallratio,"
            + "SUM(CASE WHEN oc.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + "SUM(CASE WHEN oc.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN "
            + "1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, "
            + "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0"
            + " END) AS busycount, "
            + "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT "
            + "!= 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR "
            + "CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissed"
            + "count, "
            + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.SITE1ST AS int)) EN"
            + "D AS CALLCOUNT,  "
            + "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETI"
            + "ME, oc.ENDDATETIME)) - oc.DURATION  "
            + "ELSE 0 END ) AS ANSWER10CALLSUM,  "
            + "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN"
            + " (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  "
            + "ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * FROM clause for breakdowns that read calls directly, without Dim_Date. The caller appends
     * the detail table join and the filter.
     */
    private final StringBuilder detailOutgoingFrom = new StringBuilder(
            "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON"
                    + " oc.STARTERSITEID = si.SITEID ");

    /**
     * Incoming branch of the detail query, aliased ic. It has the same columns in the same order
     * as the outgoing branch so the UNION ALL pairs them correctly.
     */
    private final StringBuilder detailsIncomingQuery = new StringBuilder(" si.SITENAME AS SITENAME, si.SITEID AS siteid,"
            + " si.SITECODE "
            + "AS sitecode, "
            + "COUNT(ic.ID) "
            + "AS LEGCOUNT, "
            + "SUM(ic.DURATION) "
            + "AS duration,  "
            + ":detail AS DETAIL, "
            + "CASE WHEN ANSWERCODE = 10 THEN ic.USERID END   AS USERID, "
            + "SUM(ic.COST) AS cost, "
            + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 "
            + "END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN "
            + "ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
            + "AVG(ic.COST) AS avgcost, "
            + "CASE WHEN COUNT(*) = 0 THEN 0 ELSE "
            + "CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 "
            + "ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN "
            + "ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) "
            + "END END AS missedcallratio,"
            + "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + "SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN "
            + "1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, "
            + "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 "
            + "END) AS busycount, "
            + "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND "
            + "ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR "
            + "CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 "
            + "END)  AS usermissedcount, "
            + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int)) "
            + "END AS CALLCOUNT,  "
            + "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, "
            + "ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  "
            + "ELSE 0 END ) AS ANSWER10CALLSUM,  "
            + "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) "
            + "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  "
            + "ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Incoming FROM clause for breakdowns that do not go through Dim_Date.
     */
    private final StringBuilder detailIncomingFrom = new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN"
            + " Sites si ON ic.STARTERSITEID = si.SITEID ");

    //    Internal location query
    private final StringBuilder detailsintsQuery = new StringBuilder(" si.SITENAME AS SITENAME, si.SITEID AS siteid,"
            + " si.SITECODE AS "
            + "sitecode, COUNT(ints.ID) AS LEGCOUNT, "
            + "SUM(ints.DURATION) AS duration,  "
            + ":detail AS DETAIL, "
            + "CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END   AS STARTERUSERID, "
            + "SUM(ints.COST) AS cost, "
            + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 "
            + "ELSE 0 END))) = 0 "
            + "THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE "
            + ">=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
            + "AVG(ints.COST) AS avgcost, "
            + "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN ints.ANSWERCODE"
            + " >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN ints.ANSWERCODE >="
            + "20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) END END "
            + "AS missedcallratio,"
            + "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
            + "SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN "
            + "1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, "
            + "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 "
            + "ELSE 0 END) AS busycount, "
            + "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, "
            + "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints."
            + "ISFAULT != 1 "
            + "AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) "
            + "OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 "
            + "END)  AS usermissedcount, "
            + "SUM(CAST( 0 AS int)) "
                + "AS CALLCOUNT,  "
            + "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, "
            + "ints.STARTDATETIME, ints.ENDDATETIME)) - "
            + "ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  "
            + "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) "
            + "THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - "
            + "ints.DURATION  "
            + "ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Internal starter-site FROM clause for breakdowns that do not go through Dim_Date.
     */
    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN"
            + " Sites si ON ints"
            + ".STARTERSITEID = si.SITEID ");

    //    Internal END query
    private final StringBuilder detailsInteQuery = new StringBuilder(" si.SITENAME AS SITENAME, si.SITEID AS siteid,"
            + " si.SITECODE AS "
            + "sitecode, COUNT(inte.ID) AS LEGCOUNT, "
            + "SUM(inte.DURATION) AS duration,  "
            + ":detail AS DETAIL, "
            + "CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END   AS ENDUSERID, "
            + "SUM(inte.COST) AS cost, "
            + "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 "
            + "END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte"
            + ".ANSWERCODE "
            + ">=20 THEN 1 ELSE 0 END)))) END AS avgduration, "
            + "AVG(inte.COST) AS avgcost, "
            + "CASE WHEN COUNT(*) = 0 THEN 0 ELSE CASE WHEN SUM(CASE WHEN inte"
            + ".ANSWERCODE >=20 THEN "
            + "1 ELSE 0 END) = 0 THEN 0 ELSE SUM(CASE WHEN inte.ANSWERCODE >=20 "
            + "THEN 1 ELSE 0 END) / "
            + "CAST(COUNT(*) AS float) END END AS missedcallratio,"
            + "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS "
            + "missedcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE"
            + " 0 END) AS answeredcount, "
            + "SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME"
            + " THEN 1 ELSE 0 END) AS notansweredcount, "
            + "SUM(CASE WHEN inte"
            + ".ISFAULT "
            + "= 1 THEN 1 ELSE 0 END) AS faultcount, "
            + "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 "
            + "ELSE 0 END) AS busycount, "
            + "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS "
            + "scount, "
            + "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 "
            + "AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:bus"
            + "yCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 "
            + "END)  AS usermissedcount, "
            + "SUM(CAST( 0 AS int)) "
                + "AS CALLCOUNT,  "
            + "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, "
            + "inte"
            + ".STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS"
            + " ANSWER10CALLSUM,  "
            + "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != "
            + "ENDDATETIME)"
            + " THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - "
            + "inte.DURATION  ELSE 0 END ) "
            + "AS NOTANSWER10CALLSUM ");

    /**
     * Internal end-site FROM clause; Sites is joined on ENDSITEID, so the row's site is the
     * receiving one.
     */
    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites"
            + " si ON inte.ENDSITEID = si.SITEID ");

    /**
     * Months and quarters FROM clause: every Dim_Date row crossed with every site, then
     * inner-joined to the distinct sites that have incoming calls matching the filters. Each such
     * site gets a row for every date, even without calls. The caller completes the subquery WHERE
     * with the date window text and the filter rewritten to the ic1 alias.
     */
    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" FROM Dim_Date d  JOIN Sites si ON 1=1 "
            + "JOIN "
            + "(SELECT DISTINCT STARTERSITEID FROM Incomingcalls ic1 WHERE ");

    /**
     * Outgoing counterpart of detailIncomingFromDimDate; its distinct-site subquery reads
     * Outgoingcalls as oc1.
     */
    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 "
            + "JOIN (SELECT DISTINCT "
            + "STARTERSITEID FROM Outgoingcalls oc1 WHERE ");

    /**
     * Internal end-site counterpart; its subquery lists ENDSITEID values from Internalcalls read
     * as inte1.
     */
    private final StringBuilder detailInteFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 JOIN "
            + "(SELECT DISTINCT ENDSITEID FROM "
            + "Internalcalls inte1 WHERE ");

    /**
     * Internal starter-site counterpart; its subquery lists STARTERSITEID values from
     * Internalcalls read as ints1.
     */
    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 JOIN "
            + "(SELECT DISTINCT STARTERSITEID FROM "
            + "Internalcalls ints1 WHERE ");

    /**
     * Groups each detail branch by site and answer code. The detail grouping from
     * CallListUtil.getRowDetailGroupByClause follows it.
     */
    private final StringBuilder groupByInner = new StringBuilder("GROUP BY si.SITENAME, si.SITEID, si.SITECODE,"
            + " ANSWERCODE ");

    /**
     * Closes the branch union as sit and merges branch rows per site and DETAIL into B, which the
     * ranking query reads.
     */
    private final StringBuilder groupByDetailsCom = new StringBuilder(" ) sit GROUP BY SITENAME, siteid, sitecode, "
            + "DETAIL) B ");

    /**
     * Same as groupByDetailsCom with YEAR in the grouping, for months and quarters.
     */
    private final StringBuilder groupByDetailsComYear = new StringBuilder(" ) sit GROUP BY SITENAME, siteid, sitecode, "
            + "DETAIL,YEAR) B ");

    /*Set order and sort end*/

    /*Construct Parameterized Constructors begin*/
    public DetailedSiteCallNuxtRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility, final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
        this.dateTimeUtility = dateTimeUtility;
        this.dateReportUtility = dateReportUtility;
    }

    /**
     * Returns one page of the per-site grid. With isUniquePersonnelHidden, the aggregated-branch
     * builder runs and the two personnel values are set to 0. Otherwise the per-leg builder runs
     * and the mapper also reads uniquePersonnelCount and avgDurationPersonnel. Each row also
     * carries up to five custom column values and, when user columns are requested, their text
     * under optional1, optional2 and so on.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getCallList(final CallListReportNuxtRequest request,
                                                        final boolean isUniquePersonnelHidden) {
        // The flag passed on tells setOrderAndSort whether personnel sort keys may name real
        // columns. true makes them fall back to sitename, because the aggregated query has no
        // personnel columns.
        StringBuilder query = isUniquePersonnelHidden ?
                reportDirectionQueryDelegator(request, true) :
                uniquePersonnelQueryBuilder(request, false);
        boolean companyNameTrim = request.getCompanyNameTrim();
        // When trimming, 'North, Depot 4' becomes 'Depot 4'. A name with no comma has indexOf -1,
        // so substring(0) keeps it whole and only trims spaces. A NULL name is passed through as
        // null.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            // When trimming, keep only the part of the site name after the first comma
            String name = companyNameTrim && resultSet.getString("sitename") != null ? resultSet.getString("sitename")
                    .substring(resultSet.getString("sitename").indexOf(",") + 1).trim()
                    : resultSet.getString("sitename");
            // getLong returns 0 for SQL NULL, so the getObject check keeps a missing site id as
            // null, rather than 0, for the organization values and organizationId.
            Long value = resultSet.getObject("siteid") == null ? null : resultSet.getLong("siteid");
            // The entity has only the slots optional1 to optional5, so at most five custom values
            // are mapped; with 7 definitions only the first 5 reach the entity.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);
            // Scratch model that resolveOptionalColumnValues fills from the current row. With the
            // false, false flags used here, only getOptionalValueCollector is read back.
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);
            // uniquePersonnelCount and avgDurationPerPersonnel are read only when the per-leg
            // query ran. The aggregated query has no such columns, and reading a missing column
            // label throws. callCount is 0 whenever internal calls are shown.
            DetailedSiteCallNuxtEntity entity = DetailedSiteCallNuxtEntity.builder()
                    .organization(ActionableData.builder()
                            .text(name)
                            .values(ReportUtility.buildActionableDataValue(
                                    "organization", "site", name, value)).build())
                    .organizationId(value)
                    .organizationCode(resultSet.getObject("SITECODE") == null ? "" : resultSet.getString("SITECODE"))
                    .uniquePersonnelCount(
                            isUniquePersonnelHidden ? 0 : resultSet.getInt("uniquePersonnelCount"))
                    .avgDurationPerPersonnel(
                            isUniquePersonnelHidden ? 0.0f : resultSet.getFloat("avgDurationPersonnel"))
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
                    .duration(String.valueOf(resultSet.getLong("duration")))
                    .cost(resultSet.getString("cost"))
                    .siteId(resultSet.getInt("siteid"))
                    .avgCost(resultSet.getString("avgcost"))
                    .avgDurationDb(resultSet.getFloat("avgduration"))
                    .missedCallRatio(resultSet.getFloat("missedcallratio"))
                    .missedCount(resultSet.getInt("missedcount"))
                    .shortDurationCallCount(resultSet.getInt("shortAnsweredCount"))
                    .shortDurationRatio(resultSet.getFloat("shortAnsweredRatio"))
                    .answeredCallCount(resultSet.getInt("answeredcount"))
                    .answeredCallRatio(resultSet.getFloat("answeredcallratio"))
                    .unansweredCallCount(resultSet.getInt("usermissedcount"))
                    .unansweredCallRatio(resultSet.getFloat("usermissedcallratio"))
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
            // LinkedHashMap keeps optional1, optional2 and so on in request order. The names match
            // the aliases written by the user-column CASE fragments, one per entry of
            // getUserColumns, so the loop reads exactly the columns the builder emitted.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            if (Objects.nonNull(request.getUserColumns())) {
                for (int i = 1; i <= request.getUserColumns().size(); i++) {
                    String columnName = "optional" + i;
                    String columnValue = resultSet.getString(columnName);
                    dynamicValues.put(columnName, columnValue);
                }
            }
            entity.setDynamicValues(dynamicValues);
            return entity;
        });
    }

    /**
     * Runs the single-row total query. Its outer select aggregates with no GROUP BY, so it returns
     * one row even when no call matches. In that case rcount is 0 and the sums are NULL, which
     * getLong, getInt and getDouble read as 0, while getString gives null for faultcount and
     * busycount.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        // Same choice as getCallList. With personnel hidden the totals come from the aggregated
        // branches; otherwise they come from the per-leg rows and include uniquePersonnelCount.
        StringBuilder query = isUniquePersonnelHidden ?
                reportCountDirectionQueryDelegator(request) :
                uniquePersonnelCountQueryBuilder(request);
        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) -> {
            // Same five-slot cap as in the site grid.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 :
                    Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // The false, true flags go with the grand total values, which are read back through
            // getGrandTotalOptionalValueCollector.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, true);
            return CountsOfReports.builder()
                    .callCount(request.isShowInternalCalls() ? 0 : resultSet.getLong("CALLCOUNT"))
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
                    .avgDurationPersonnel(isUniquePersonnelHidden ? 0.0f : resultSet.getFloat("avgDurationPersonnel"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });
    }

    /**
     * Retrieves detailed information about specific site-related calls based on the provided {@link CallListReportNuxtRequest}.
     * This method queries the database using a dynamically constructed SQL query based on the input parameters,
     * and maps the result set to a list of {@link DetailedSiteCallNuxtEntity} objects.
     * Each entity encapsulates details about the site, call metrics, durations, costs, and other related information
     *
     * @param reportInput The request input containing details necessary to construct the report query.
     * @return A list of {@link DetailedSiteCallNuxtEntity} objects containing detailed call information for the specified site.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getDetailList(CallListReportNuxtRequest reportInput) {
        // Builds the detail query. Each row is one site and detail value, and carries the site
        // totals and the grand totals repeated on it.
        StringBuilder query = reportDetailQueryDelegator(reportInput);

        boolean companyNameTrim = reportInput.getCompanyNameTrim();
        // YEAR is selected only for the months and quarters breakdowns, so only those two read it;
        // in other modes year stays null. getDetail() must not be null here.
        boolean isMonthBreakdown = reportInput.getDetail().equals("months");
        boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");

        return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {

            String name = companyNameTrim && resultSet.getString("sitename") != null ? resultSet.getString("sitename").substring(resultSet.getString("sitename").indexOf(",") + 1).trim() : resultSet.getString("sitename");                    /*site fields*/
            // A null site id stays null, as in getCallList.
            Long value = resultSet.getObject("siteid") == null ? null : resultSet.getLong("siteid");

            // at most five optional columns are mapped
            int numOptionalColumns = !reportInput.isHasCustomColumnDefinitions() ? 0 : Math.min(reportInput.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // With the true, false flags the mapper reads detail values through
            // getOptionalDetailValueCollector and site values through getOptionalValueCollector.
            // It reads grand totals through getGrandTotalOptionalValueCollector.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, resultSet, true, false);

            // *DETAIL columns and the ratioDetail ratios describe one detail value. LEGCOUNT,
            // DURATION, the SUM* ratios and UNIQUEPERSONCOUNTBYORGANIZATION describe the whole
            // site and repeat on each of its rows, and GRANDTOTAL* columns repeat on every row. On
            // the merged row ranked @limit, USERIDCOUNT is NULL and stays null through getObject,
            // while AVGDURATIONPERSONNEL reads as 0 through getLong.
            DetailedSiteCallNuxtEntity entity = DetailedSiteCallNuxtEntity.builder().organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "site", name, value)).build()).organizationId(value).detail(resultSet.getString("DETAIL")).organizationCode(resultSet.getObject("SITECODE") == null ? "" : resultSet.getString("SITECODE")).year(isMonthBreakdown || isQuarterBreakdown ? resultSet.getInt("YEAR") : null).legCountDetail(resultSet.getLong("LEGCOUNTDETAIL")).callCountDetail(resultSet.getLong("CALLCOUNTDETAIL")).answeredCountDetail(resultSet.getInt("ANSWEREDCOUNTDETAIL")).answeredCallRatioDetail(resultSet.getFloat("ANSWEREDCALLRATIO")).avgAnswerCallDetail(resultSet.getDouble("AVGANSWERCALLDETAIL")).missedCountDetail(resultSet.getInt("MISSEDCOUNTDETAIL")).missedCallRatioDetail(resultSet.getFloat("MISSEDCALLRATIO")).unansweredCallCountDetail(resultSet.getInt("USERMISSEDDETAIL")).unansweredCallRatioDetail(resultSet.getFloat("USERMISSEDCALLRATIO")).averageUnansweredTimeDetail(resultSet.getDouble("NOTANSWERCALLDETAIL")).shortDurationCountDetail(resultSet.getInt("SHORTDURATIONDETAIL")).shortDurationRatioDetail(resultSet.getFloat("SHORTDURATIONRATIO")).busyCountDetail(resultSet.getInt("BUSYCOUNTDETAIL")).busyRatioDetail(resultSet.getFloat("BUSYRATIO")).faultCountDetail(resultSet.getInt("FAULTCOUNTDETAIL")).faultRatioDetail(resultSet.getFloat("FAULTRATIO")).durationDetail(resultSet.getLong("DURATIONDETAIL")).averageDuration(resultSet.getDouble("AVGDURATION")).costDetail(resultSet.getDouble("COSTDETAIL")).userIdCount(resultSet.getObject("USERIDCOUNT")).avgDurationPersonnelDetail(resultSet.getLong("AVGDURATIONPERSONNEL")).averageCost(resultSet.getDouble("AVGCOST")).siteId(resultSet.getInt("SITEID")).optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null).optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null).optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null).optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null).optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null).grandTotalCallCount(resultSet.getLong("GRANDTOTALCALLCOUNT")).grandTotalLegCount(resultSet.getLong("GRANDTOTALLEGCOUNT")).grandTotalAnsweredCount(resultSet.getInt("GRANDTOTALANSWEREDCOUNT")).grandTotalAvgAnsweredCall(resultSet.getDouble("GRANDTOTALAVGANSWERCALL")).grandTotalMissedCount(resultSet.getInt("GRANDTOTALMISSEDCOUNT")).grandTotalUnansweredCount(resultSet.getInt("GRANDTOTALUSERMISSED")).grandTotalAvgUnansweredTime(resultSet.getDouble("GRANDTOTALNOTANSWERCALL")).grandTotalShortDuration(resultSet.getInt("GRANDTOTALSHORTDURATION")).grandTotalBusyCount(resultSet.getInt("GRANDTOTALBUSYCOUNT")).grandTotalFaultCount(resultSet.getInt("GRANDTOTALFAULTCOUNT")).grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION")).grandTotalCost(resultSet.getString("GRANDTOTALCOST")).grandTotalAvgCost(resultSet.getString("GRANDTOTALAVGCOST")).grandTotalAvgDuration(resultSet.getLong("GRANDTOTALAVGDURATION")).grandTotalPersonnelCount(resultSet.getInt("GRANDTOTALPERSONNELCOUNT")).grandTotalAvgPersonnelDuration(resultSet.getLong("GRANDTOTALAVGDURATIONPERSONNEL")).
                    grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null).
                    grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null).
                    grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null).
                    grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null).
                    grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null).
                    avgDurationPerPersonnel(resultSet.getFloat("AVGDURATIONPERSONNELMAIN")).legCount(resultSet.getLong("LEGCOUNT")).callCount(resultSet.getLong("CALLCOUNT")).duration(resultSet.getString("DURATION")).durationL(resultSet.getLong("DURATION")).cost(resultSet.getString("COST")).avgCost(resultSet.getString("SUMAVGCOST")).avgDuration(resultSet.getString("SUMAVGDURATION")).missedCallRatio(resultSet.getFloat("SUMMISSEDCALLRATIO")).missedCount(resultSet.getInt("MISSEDCOUNT")).answeredCallCount(resultSet.getInt("ANSWEREDCOUNT")).answeredCallRatio(resultSet.getFloat("SUMANSWEREDCALLRATIO")).unansweredCallCount(resultSet.getInt("USERMISSED")).unansweredCallRatio(resultSet.getFloat("SUMUSERMISSEDRATIO")).shortDurationCount(resultSet.getInt("SHORTDURATION")).shortDurationRatio(resultSet.getFloat("SUMSHORTDURATIONRATIO")).faultCount(resultSet.getInt("FAULTCOUNT")).faultRatio(resultSet.getFloat("SUMFAULTRATIO")).busyCount(resultSet.getInt("BUSYCOUNT")).busyRatio(resultSet.getFloat("SUMBUSYRATIO")).answer10CallSum(resultSet.getDouble("AVGANSWERCALL")).averageUnansweredTimeSum(resultSet.getDouble("NOTANSWERCALL")).distinctCount(resultSet.getInt("DISTINCTCOUNT")).denseRank(resultSet.getInt("DENSERANK")).uniquePersonnelCount(resultSet.getInt("UNIQUEPERSONCOUNTBYORGANIZATION")).optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null).optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null).optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null).optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null).optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null).rCount(resultSet.getLong("RCOUNT")).build();

            // Same user-column copy as in getCallList; here the aliases come from the UserList
            // subqueries correlated on F.SITEID.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            if (Objects.nonNull(reportInput.getUserColumns())) {
                for (int i = 1; i <= reportInput.getUserColumns().size(); i++) {
                    String columnName = "optional" + i;
                    String columnValue = resultSet.getString(columnName);
                    dynamicValues.put(columnName, columnValue);
                }
            }
            entity.setDynamicValues(dynamicValues);
            return entity;
        });
    }

    /**
     * Retrieves the distinct user count from the database for a given report input by personnel pie chart.
     * Each row returned from the query is mapped to a {@link DetailedSiteCallNuxtEntity}, containing the
     * site name, site id and unique personnel count.
     *
     * @param request The request input containing filter criteria to construct the query.
     * @return A list of {@link DetailedSiteCallNuxtEntity} representing distinct personnel used in site details for a specified report input.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getPersonnelPieChart(CallListReportNuxtRequest request) {
        // The query is built without the archive rewrite, and its grouping and order are fixed by
        // personnelPieChart.
        StringBuilder query = personnelPieChart(request);

        // Only SITENAMES, SITEID and the distinct count are read. The name is cut after its first
        // comma when trimming is requested, as in the grids.
        return this.jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> DetailedSiteCallNuxtEntity.builder()
                        .name(
                                request.getCompanyNameTrim() && resultSet.getString("SITENAMES") != null ?
                                        resultSet.getString("SITENAMES").substring(
                                                        resultSet.getString("SITENAMES").indexOf(",") + 1)
                                                .trim() : resultSet.getString("SITENAMES")
                        )
                        .siteId(resultSet.getInt("SITEID"))
                        .uniquePersonnelCount(resultSet.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * This method queries the database to obtain the unique personnel count for each detail (e.g., month, quarter).
     *
     * @param request Object containing call list report parameters.
     * @return A list of DetailedSiteCallNuxtEntity with unique personnel counts by detail.
     */
    @Override
    public List<DetailedSiteCallNuxtEntity> getPersonnelPieChartBreakdown(CallListReportNuxtRequest request) {
        // Breakdown query: one row per DETAIL value, largest personnel count first.
        StringBuilder query = personnelPieChartForBreakdown(request);

        // DETAIL goes into name, so each slice is labelled by its detail value rather than by a
        // site.
        return this.jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> DetailedSiteCallNuxtEntity.builder()
                        .name(resultSet.getString("DETAIL"))
                        .uniquePersonnelCount(resultSet.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                        .build());
    }

    /**
     * Builds the query that counts unique personnel with answered calls per detail, depending on the call direction.
     *
     * @param request the request input containing filter criteria and report specifications
     * @return StringBuilder query to get sum of unique person count data for breakdown
     */
    private StringBuilder personnelPieChartForBreakdown(CallListReportNuxtRequest request) {
        // Filter text for each call table. Each branch appends it right after its FROM clause and
        // detail join, and before its grouping.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // Internal branches here depend only on isShowInternalCalls; the grid builders also
        // require ReportHelper.includeInternalForEntry.
        boolean isShowInternalCalls = request.isShowInternalCalls();

        // The literal cases 0, 1 and 2 mean the same as ALL, OUTGOING and INCOMING. Each branch
        // replaces :detail in Java with the detail column expression for its table, then adds that
        // table's detail join, filter, answer code grouping and detail grouping.
        switch (request.getDirection()) {
            // incoming and outgoing calls
            case 0 -> {
                // The first branch follows piePersonnelChartBreakdown, which already ends in
                // SELECT, so its text starts at CASE. Every later branch writes its own SELECT
                // after UNION ALL.
                query.append(this.piePersonnelChartBreakdown)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID , :detail AS DETAIL FROM Incomingcalls ic "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(this.union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM Outgoingcalls oc "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                // With internal calls shown, both internal branches join the union. The starter
                // branch reads STARTERUSERID and the end branch reads ENDUSERID, both under the
                // alias USERID.
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                            .append(this.union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                // Closes the union, groups by DETAIL and lists the largest personnel count first.
                query.append(this.piePersonnelChartFinalBreakdown).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            }
            // outgoing calls
            case 1 -> {
                // Outgoing only: the outgoing branch plus, with internal calls shown, the starter
                // side of internal calls.
                query.append(this.piePersonnelChartBreakdown).append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM  Outgoingcalls oc "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                        .append(clauses.getOutgoing())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }
                query.append(this.piePersonnelChartFinalBreakdown).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            }
            // incoming calls
            case 2 -> {
                // Incoming only: the incoming branch plus, with internal calls shown, the end side
                // of internal calls.
                query.append(this.piePersonnelChartBreakdown).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, :detail AS DETAIL FROM Incomingcalls ic "
                                .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                        .append(clauses.getIncoming())
                        .append(this.piePersonnelChartContinueBreakdown)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
                if (isShowInternalCalls) {
                    query.append(this.union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                    .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                            .append(clauses.getInternalEnd())
                            .append(this.piePersonnelChartContinueBreakdown)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                query.append(this.piePersonnelChartFinalBreakdown).append(this.orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            }
            // Any other direction leaves query empty; the new builder created here is not assigned
            // to anything.
            default -> new StringBuilder();
        }

        getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
        // Returns a fresh builder holding the same text.
        query = new StringBuilder(query.toString());

        return query;
    }

    /**
     * Builds the single-row totals of the per-leg site grid. Per-leg branch rows are grouped per
     * site into tmp and then collapsed by uniquePersonnelCountQuery, so personnel counts are
     * distinct within a site and summed across sites. Only the custom grand total formulas reach
     * the outer select; the per-site formulas sit one level inside.
     */
    private StringBuilder uniquePersonnelCountQueryBuilder(CallListReportNuxtRequest request) {

        // Internal branches require both isShowInternalCalls and
        // ReportHelper.includeInternalForEntry.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // Filter text per call table, plus getWithData, a prefix that already opens a WITH when it
        // is not empty, and getHideCallCount.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        // 1 hides call counts: after replacement each 'CASE WHEN 1 = :hidecallcount' reads '1 = 1'
        // and returns 0. With 0 the sum is kept.
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        // Custom column text in three shapes, filled by the loop below.
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // For a definition with placeholder P, formula F and grand total formula G, the loop
        // appends ', F P' to the per-site list and ', G GRANDTOTALP' to the grand total list. Two
        // definitions therefore give two comma-led items in each list, which follow the fixed
        // columns directly.
        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }


        // build query that counts unique personnel at site level.
        {
            // Layer order: getWithData, the outer totals with grand total formulas, then FROM (
            // SELECT the per-site columns with custom formulas, then FROM ( the branch union.
            // getWithData comes first, so any CTEs it defines are visible at every level.
            countQuery
                    .append(clauses.getWithData())
                    .append(uniquePersonnelCountQuery)
                    .append(customGrandTotalColumnNames)
                    .append(from)
                    .append(select)
                    .append(uniquePersonnelQueryStart)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            // One per-leg branch per table chosen by direction. Each branch carries its own
            // filter, and the branches are joined with UNION ALL.
            switch (request.getDirection()) {
                case OUTGOING:
                    countQuery.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing());
                    if(includeInternal) {
                        // The starter-side internal branch is added only when includeInternal is
                        // true.
                        countQuery.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter());
                    }
                    break;
                case INCOMING:
                    countQuery.append(select).append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        countQuery.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    break;
                case ALL:
                    // ALL always unions outgoing and incoming. The two internal branches are added
                    // together, and only when included.
                    countQuery.append(select)
                            .append(uniquePersonnelOutgoingQuery)
                            .append(clauses.getOutgoing())
                            .append(union).append(select)
                            .append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        countQuery.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter())
                                .append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    break;
                default:
                    // Any other direction starts over with an empty builder, and the closing text
                    // below is still appended to it.
                    countQuery = new StringBuilder();
            }

            // Closes the union as tmp2 and groups it per site into tmp. Then it appends the
            // organization filter from CallListUtil, which applies to whole site rows.
            countQuery
                    .append(countEnd)
                    .append(groupBy).append(" sitename, siteid, sitecode) tmp ")
                    .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));

            // Markers are replaced as plain text. :hidecallcount becomes 1 or 0, and :busyCode
            // becomes getBusyArrayStr, which lands inside IN (...). The busy string must therefore
            // already be SQL list text, such as '17,21'.
            countQuery = new StringBuilder(countQuery
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            // The archive rewrite runs after marker replacement, on the final text.
            countQuery = utility.turnQueryIntoArchive(countQuery, request);

            getLogger().debug("QUERY:: " + countQuery.toString());
        }

        return countQuery;
    }

    /**
     * Builds one page of the site grid with per-site unique personnel. Per-leg branch rows are
     * grouped per site as sit and wrapped as sites, then user-column subqueries may extend them,
     * and the result is filtered, ordered and paged. isUniquePersonnelHidden only affects
     * setOrderAndSort.
     */
    private StringBuilder uniquePersonnelQueryBuilder(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // The sort key may carry a leading '-' for descending. tempSort holds the bare key, so
        // '-cost' becomes 'cost', while request.getSort() still tells the direction.
        String tempSort = request.getSort();
        String tempOffset;

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        tempOffset = String.valueOf((request.getPage() - 1) * request.getPerPage());
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // Same three custom column lists as in the count builder; only
        // customColumnFormulasAndNames is appended here.
        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // build query that selects unique personnel at site level.
        {
            // Outer select with one computed column per user column. It stays empty when
            // getUserColumns() is null.
            StringBuilder userColumn = new StringBuilder();

            // UserList joins the CTE list. ' WITH ' starts the list when the where-clause data
            // opened none, and ' , ' adds to it otherwise. The select after it reads sites.* plus
            // the optional columns.
            if(Objects.nonNull(request.getUserColumns())) {
                userColumn
                        .append(clauses.getWithData().isEmpty() ? " WITH " : " , ")
                        .append(userColumns)
                        .append("SELECT sites.*,");

                if(Objects.nonNull(request.getUserColumns())) {
                    int index = 1;

                    // index numbers the aliases optional1, optional2 and so on in list order.
                    // These are the names the row mappers read back.
                    for (UserColumns column : request.getUserColumns()) {
                        String columnName = "optional" + index++;
                        String filterCondition = "";
                        String countCondition = "";

                        // The first non-null of title, user type and profile id decides the
                        // condition. A title match uses LIKE under the
                        // SQL_Latin1_General_CP1_CI_AI collation, which ignores case and accents.
                        // User type and profile id are compared for equality. countCondition uses
                        // the alias UL and filterCondition uses UL2, matching the two subqueries.
                        if(column.getTitle() != null) {
                            filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                            countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                        } else if(column.getUserType() != null) {
                            filterCondition = "UL2.USERTYPE = " + column.getUserType();
                            countCondition = "UL.USERTYPE = " + column.getUserType();
                        } else if(column.getProfileId() != null) {
                            filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                            countCondition = "UL.PROFILEID = " + column.getProfileId();
                        }

                        // Per site, when at most 3 distinct first names match, the value lists
                        // them sorted and comma-joined: FOR XML PATH builds ',A,B' and STUFF
                        // removes the leading comma, giving 'A,B'. With more matches the value is
                        // the count followed by ' kişi', such as '5 kişi'. Each entry ends in a
                        // comma, which is removed after the loop.
                        userColumn.append(
                                " CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL " +
                                        "WHERE UL.SITEID = sites.siteid AND " + countCondition + ") <= 3 THEN " +
                                        "STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + " " +
                                        "ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') " +
                                        "ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + ") AS NVARCHAR) + ' kişi' END AS '" +
                                        columnName + "',"
                        );

                    }
                }
            }

            // getWithData goes first, so its CTEs come before UserList and the main select.
            query
                    .append(clauses.getWithData());

            // setLength drops the comma left by the last user column before ' FROM ( ' opens the
            // inner query. Without user columns the inner query is wrapped in 'SELECT * FROM ('.
            if(Objects.nonNull(request.getUserColumns())) {
                userColumn.setLength(userColumn.length() - 1);
                query.append(userColumn).append(from);
            } else {
                query.append(select).append(all).append(from);
            }

            // Per-site aggregation over the per-leg rows, with the custom formulas appended as
            // extra columns.
            query
                    .append(select).append(uniquePersonnelQueryStart)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            // Branch choice is the same as in the count builder. Each case then closes the union
            // with queryEnd, grouped per site as sit, and queryEnd2, named sites.
            switch (request.getDirection()) {
                case OUTGOING:
                    query.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing());
                    if(includeInternal) {
                        query.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter());
                    }
                    query
                            .append(queryEnd)
                            .append(queryEnd2);
                    break;
                case INCOMING:
                    query
                            .append(select)
                            .append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        query.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    query
                            .append(queryEnd)
                            .append(queryEnd2);
                    break;
                case ALL:
                    query.append(select)
                            .append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing())
                            .append(union).append(select)
                            .append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        query.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter())
                                .append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    query
                            .append(queryEnd)
                            .append(queryEnd2);
                    break;
                default:
                    // For an unknown direction the builder restarts empty, and only the tail below
                    // is appended.
                    query = new StringBuilder();
            }

            long sizeOfReports = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
            boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                    (request.getPerPage() * request.getPage()) > request.getTop();

            // Appends the filter, ORDER BY, then paging, with resolveOffset and resolveFetch
            // giving the row counts. SQL Server accepts OFFSET ... FETCH only after an ORDER BY,
            // and setOrderAndSort always returns a key, falling back to sitename.
            query
                    .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                    .append(queryEnd3)
                    .append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden))
                    .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS")
                    .append(" FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

            // Marker replacement runs once on the whole text and covers every branch.
            query = new StringBuilder(query
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            query = utility.turnQueryIntoArchive(query, request);

            getLogger().debug("QUERY:: " + query.toString());
        }

        return query;
    }



    /**
     * Builds the single-row totals when personnel columns are hidden. Each table branch is grouped
     * per site, countThen merges them per site as tmp, and countStart collapses the sites into one
     * row.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }


        // build query that counts call report rows at site level.
        {
            // Layer order: getWithData, countStart with grand total formulas, FROM ( countThen
            // with custom formulas, FROM ( the grouped branches.
            countQuery
                    .append(clauses.getWithData())
                    .append(countStart)
                    .append(customGrandTotalColumnNames)
                    .append(from)
                    .append(countThen)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            // Each branch groups by its own site key before the union, so tmp2 holds at most one
            // row per site per table. For example, 10 outgoing and 4 incoming legs of site 7 give
            // two tmp2 rows, which countThen sums to 14.
            switch (request.getDirection()) {
                case OUTGOING:
                    countQuery
                            .append(countOutgoing)
                            .append(clauses.getOutgoing())
                            .append(groupBy).append("oc.STARTERSITEID ");
                    if(includeInternal) {
                        countQuery
                                .append(union)
                                .append(countInts)
                                .append(clauses.getInternalStarter())
                                .append(groupBy).append("ints.STARTERSITEID ");
                    }
                    // Closes tmp2, groups it per site into tmp and applies the organization filter
                    // to the site rows.
                    countQuery
                            .append(countEnd)
                            .append(countEnd2)
                            .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                    break;
                case INCOMING:
                    countQuery
                            .append(countIncoming)
                            .append(clauses.getIncoming())
                            .append(groupBy).append("ic.STARTERSITEID ");
                    // The end-side internal branch groups by ENDSITEID, the site it reports under.
                    if(includeInternal) {
                        countQuery
                                .append(union)
                                .append(countInte)
                                .append(clauses.getInternalEnd())
                                .append(groupBy).append("inte.ENDSITEID ");
                    }
                    countQuery
                            .append(countEnd)
                            .append(countEnd2)
                            .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                    break;
                case ALL:
                    countQuery
                            .append(countOutgoing)
                            .append(clauses.getOutgoing())
                            .append(groupBy).append("oc.STARTERSITEID ")
                            .append(union)
                            .append(countIncoming)
                            .append(clauses.getIncoming())
                            .append(groupBy).append("ic.STARTERSITEID ");
                    // Both internal branches join only when includeInternal is true. The starter
                    // branch groups by STARTERSITEID and the end branch by ENDSITEID.
                    if(includeInternal) {
                        countQuery
                                .append(union)
                                .append(countInts)
                                .append(clauses.getInternalStarter())
                                .append(groupBy).append("ints.STARTERSITEID ")
                                .append(union)
                                .append(countInte)
                                .append(clauses.getInternalEnd())
                                .append(groupBy).append("inte.ENDSITEID ");
                    }
                    countQuery
                            .append(countEnd)
                            .append(countEnd2)
                            .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                    break;
                default:
                    // An unknown direction yields an empty builder before the marker replacement
                    // below.
                    countQuery = new StringBuilder();
            }

            // Replaces the markers in every branch in one pass.
            countQuery = new StringBuilder(countQuery
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            countQuery = utility.turnQueryIntoArchive(countQuery, request);

            getLogger().debug("QUERY:: " + countQuery.toString());
        }

        return countQuery;
    }

    /**
     * Builds one page of the site grid without personnel columns. Aggregated branches are grouped
     * per site and table, merged per site by queryStart and queryEnd, and wrapped as sites. The
     * result is then filtered, ordered and paged as in uniquePersonnelQueryBuilder.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {

        // tempSort loses any leading '-'; setOrderAndSort reads the direction from
        // request.getSort() again.
        String tempSort = request.getSort();
        String tempOffset;

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        tempOffset = String.valueOf((request.getPage() - 1) * request.getPerPage());

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }



        // build query that selects call report rows at site level.
        {
            // Same user-column text as in uniquePersonnelQueryBuilder, correlated on sites.siteid.
            StringBuilder userColumn = new StringBuilder();

            if(Objects.nonNull(request.getUserColumns())) {
                userColumn
                        .append(clauses.getWithData().isEmpty() ? " WITH " : " , ")
                        .append(userColumns)
                        .append("SELECT sites.*,");

                if(Objects.nonNull(request.getUserColumns())) {
                    int index = 1;

                    for (UserColumns column : request.getUserColumns()) {
                        String columnName = "optional" + index++;
                        String filterCondition = "";
                        String countCondition = "";

                        if(column.getTitle() != null) {
                            filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                            countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                        } else if(column.getUserType() != null) {
                            filterCondition = "UL2.USERTYPE = " + column.getUserType();
                            countCondition = "UL.USERTYPE = " + column.getUserType();
                        } else if(column.getProfileId() != null) {
                            filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                            countCondition = "UL.PROFILEID = " + column.getProfileId();
                        }

                        userColumn.append(
                                " CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL " +
                                        "WHERE UL.SITEID = sites.siteid AND " + countCondition + ") <= 3 THEN " +
                                        "STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + " " +
                                        "ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') " +
                                        "ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + ") AS NVARCHAR) + ' kişi' END AS '" +
                                        columnName + "',"
                        );

                    }
                }
            }

            query
                    .append(clauses.getWithData());

            // The trailing comma of the last user column is dropped before the inner query opens.
            if(Objects.nonNull(request.getUserColumns())) {
                userColumn.setLength(userColumn.length() - 1);
                query.append(userColumn).append(from);
            } else {
                query.append(select).append(all).append(from);
            }

            query
                    .append(select);

            // Per-site select over the grouped branch rows, with the custom formulas as extra
            // columns.
            query.append(queryStart)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            // innerGroupBy groups each branch per site before the union. queryEnd then groups the
            // union per site again, merging a site found in several tables into one row.
            switch (request.getDirection()) {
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
                case ALL:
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
                default:
                    // An unknown direction resets the builder to empty.
                    query = new StringBuilder();
            }

            long sizeOfReports = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
            boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                    (request.getPerPage() * request.getPage()) > request.getTop();

            // Appends the organization filter on the site rows, then ORDER BY with the mapped key,
            // then paging.
            query
                    .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                    .append(queryEnd3)
                    .append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden))
                    .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS")
                    .append(" FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

            // Markers are replaced in the finished text before the archive rewrite.
            query = new StringBuilder(query
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            query = utility.turnQueryIntoArchive(query, request);

            getLogger().debug("QUERY:: " + query.toString());
        }

        return query;
    }

    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {
        // Bare sort key without '-'; setDetailsOrderAndSort reads the direction from
        // request.getSort().
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean includeInternal = request.isShowInternalCalls() &&
                ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // Each bound of the report range comes from dateStart or dateEnd, or from the first entry
        // of getDateRanges when that value is null. Splitting on a space keeps the date part at
        // index 0, so a '<date> <time>' value passes only its date to dayDiff.
        String[] start = (Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") :
                request.getDateRanges().get(0).getStartDate().split(" ")) ;
        String[] end = (Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") :
                request.getDateRanges().get(0).getEndDate().split(" "));
        // Day count of the range, passed to every getArrangedDateAddString call in the months and
        // quarters branches.
        Integer dateDifference =
                dateTimeUtility.dayDiff(start[0], end[0]);
        // Breakdown flags from getDetail(), which must not be null. Months and quarters add YEAR
        // and read calls through Dim_Date. Hours and days use the path that keeps raw detail
        // values.
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");

        // Filters without their date conditions, for the distinct-site subqueries of the Dim_Date
        // path. The alias rewrite points them at the subquery alias. The \b word boundary leaves
        // longer names ending in the same letters, such as 'xic.', unchanged.
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString());
        incomingWhereClause = incomingWhereClause.replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString());
        outgoingWhereClause = outgoingWhereClause.replaceAll("\\boc\\.", "oc1.");
        // The internal filters move to ints1 and inte1 in the same way, matching their subquery
        // aliases.
        String internalStartWhereClause =
                dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString());
        internalStartWhereClause = internalStartWhereClause.replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString());
        internalEndWhereClause = internalEndWhereClause.replaceAll("\\binte\\.", "inte1.");


        // Five custom column lists, filled per definition by the loop below.
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // For placeholder P, detail formula D, formula F and grand total formula G, the lists
        // receive ', D PDETAIL', ', F P', ', P', ', SUM(PDETAIL) PDETAIL' and ', <total>
        // GRANDTOTALP'.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(
                        customColumnDefinition.getColumnDetailFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(
                        customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(")
                        .append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName())
                        .append("DETAIL");
                customGrandTotalColumnNames.append(", ");
                // customTotalType 1 makes the grand total the sum of PDETAIL over the whole
                // result, with ISNULL turning an all-NULL sum into 0. Any other value, or null,
                // uses the definition's grand total formula.
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType())) {
                    if (customColumnDefinition.getCustomTotalType().equals(1)) {
                        customGrandTotalColumnNames.append("ISNULL (SUM(")
                                .append(customColumnDefinition.getColumnPlaceholderName())
                                .append("DETAIL").append(") OVER () ").append(", 0) ");
                    } else {
                        customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                    }
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());

            }
        }


        // 1 makes every 'CASE WHEN 1 = :hidecallcount' return 0 after replacement.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        String offsetValue = String.valueOf((request.getPage() - 1) * request.getPerPage());

        // @limit is 20 for the callType and callDir breakdowns, whatever getRow() holds. For other
        // breakdowns it is getRow(), or 5 when that is null. The semicolon ends the DECLARE, which
        // T-SQL requires before a statement that begins with WITH.
        query.append(declareLimit)
                .append(!request.getDetail().equals("callType") && !request.getDetail().equals("callDir")  ?
                        (Objects.nonNull(request.getRow()) ? request.getRow() : 5) : 20)
                .append("; ");

        // In the detail query UserList is always added after a comma, because the HUNT and
        // GRANDTOTAL CTEs opened the WITH earlier. Its select starts with 'SELECT *,' and is
        // correlated on F.SITEID.
        StringBuilder userColumn = new StringBuilder();
        if (Objects.nonNull(request.getUserColumns())) {
            userColumn.append(" , ").append(userColumns).append(" SELECT *,");
            if (Objects.nonNull(request.getUserColumns())) {
                int index = 1;
                // Aliases optional1, optional2 and so on in list order, read back by
                // getDetailList.
                for (UserColumns column : request.getUserColumns()) {
                    String columnName = "optional" + index++;
                    String filterCondition = "";
                    String countCondition = "";

                    // Title first, then user type, then profile id, with the same conditions as in
                    // the grid builders.
                    if (column.getTitle() != null) {
                        filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"+
                                CallListUtil.replaceParams(column.getTitle())+ "'";
                        countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"+
                                CallListUtil.replaceParams(column.getTitle()) + "'";
                    } else if (column.getUserType() != null) {
                        filterCondition = "UL2.USERTYPE = " + column.getUserType();
                        countCondition = "UL.USERTYPE = " +  column.getUserType();
                    } else if (column.getProfileId() != null) {
                        filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                        countCondition = "UL.PROFILEID = " + column.getProfileId();
                    }
                    // Same list-or-count value as in the grid, correlated on F.SITEID. The
                    // trailing comma is dropped after the CTE chain is written.
                    userColumn.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL WHERE UL.SITEID = F.SITEID AND ")
                            .append(countCondition)
                            .append(") <= 3 THEN ")
                            .append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
                            .append("WHERE UL2.SITEID = F.SITEID AND ")
                            .append(filterCondition)
                            .append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
                            .append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.SITEID = F.SITEID AND ")
                            .append(filterCondition)
                            .append(") AS NVARCHAR) + ' ki\u015fi' END ")
                            .append("AS '").append(columnName).append("',");
                }
            }
        }

        // Each direction builds HUNT and GRANDTOTAL, the select wrappers, the ranked detail query
        // and the branch union for its own tables. The three cases differ only in which tables
        // they include.
        switch (request.getDirection()) {
            case ALL:
                // When getWithData is not empty it has already opened the WITH, so HUNT is added
                // after a comma.
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                // HUNT branches: incoming first, because withUniqueCountAs ends in the select
                // list, then outgoing. UNION ALL takes its column names from the first branch. The
                // internal branches' STARTERUSERID and ENDUSERID values therefore land in USERID,
                // and ENDSITEID lands in STARTERSITEID.
                query.append(fromIncomingcalls).append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                        .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, " +
                                "STARTERSITEID ")
                        .append(fromOutgoingcalls).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID, STARTERSITEID ").append(fromInternalStarter)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID, ANSWERCODE ")
                            .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDSITEID ")
                            .append(fromInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
                }
                // Closes HUNT and opens GRANDTOTAL over the same tables without a site column, so
                // each user counts once overall.
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel)
                        .append(fromIncomingcalls)
                        .append(clauses.getIncoming()).append(groupByGrandTotal)
                        .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID ")
                        .append(fromOutgoingcalls).append(clauses.getOutgoing())
                        .append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID ").append(fromInternalStarter).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE ")
                            .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ")
                            .append(fromInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                // Closes B, the distinct count C and the GRANDTOTAL CTE.
                query.append(") B )C ) ");
                // With user columns, UserList and its select follow directly, and the window
                // totals continue that select. Without them, two SELECT * wrappers carry the grand
                // total and custom formulas, and closeCustomColumns closes them later.
                if (Objects.nonNull(request.getUserColumns())) {
                    // drop the trailing comma of the last user column
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select)
                            .append(all)
                            .append(customGrandTotalColumnNames)
                            .append(from)
                            .append(select)
                            .append(all)
                            .append(customColumnFormulasAndDetailNames)
                            .append(customColumnFormulasAndNames)
                            .append(from)
                            .append(select)
                            .append(all);
                }
                // Fragment choice by breakdown. Days and hours keep the raw DETAIL. Months and
                // quarters keep DETAIL and YEAR, use the year ranking and window partitions, and
                // select d.YEAR in each branch. All others merge the rows ranked @limit into
                // 'DIGER'. The group-by fragments at the end must follow the same choice, or the
                // selected and grouped expressions no longer match.
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                        detailStartQueryWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append( isQuarterBreakdown || isMonthBreakdown ?  detailMainQueryYear : detailMainQuery1)
                        .append(isMonthBreakdown || isQuarterBreakdown ? detailMainQueryYears: detailMainQuery)
                        .append(detailsContinue)
                        .append(isQuarterBreakdown || isMonthBreakdown ? ", YEAR ": "")
                        .append(from)
                        .append(select)
                        .append(isMonthBreakdown || isQuarterBreakdown ? yearQuery : "")
                        .append(detailsOutgoingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "OUTGOING")))
                        .append(isMonthBreakdown || isQuarterBreakdown  ?
                        detailOutgoingFromDimDate: detailOutgoingFrom);

                        // Months and quarters read calls through Dim_Date. Step 1 of
                        // getArrangedDateAddString completes the distinct-site subquery, whose
                        // filter has WHERE turned into AND because the fragment already opened a
                        // WHERE. The join then bounds each call by its date row with step 2, ties
                        // it to the site, adds the full filter as AND conditions, and appends step
                        // 3.
                        if(isMonthBreakdown || isQuarterBreakdown) {
                            query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                            start, end))
                                    .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") :
                                                    outgoingWhereClause)
                                    .append(") occ ON si.SITEID = occ.STARTERSITEID")
                                    .append(outgoingJoinQuery)
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                    .append(" AND si.SITEID = oc.STARTERSITEID")
                                    .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                                    .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                        } else {
                            // Other breakdowns read calls directly, with the detail table join
                            // from CallListUtil and the filter.
                            query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                                    .append(clauses.getOutgoing());
                        }

                        // Groups the branch by site and answer code plus this table's detail
                        // grouping.
                        query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                // Incoming branch, built the same way with the ic1 and ic aliases.
                query.append(union)
                        .append(select)
                        .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                        .append(detailsIncomingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "INCOMING")))
                        .append(isMonthBreakdown || isQuarterBreakdown ?
                                detailIncomingFromDimDate: detailIncomingFrom);

                if(isMonthBreakdown || isQuarterBreakdown) {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                    incomingWhereClause)
                            .append(") icd ON si.SITEID = icd.STARTERSITEID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = ic.STARTERSITEID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }

                query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
                // With includeInternal, both internal branches are added: the starter side through
                // ints and STARTERSITEID, the end side through inte and ENDSITEID.
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsintsQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "STARTERINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailIntsFromDimDate: detailIntsFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                        internalStartWhereClause)
                                .append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = ints.STARTERSITEID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                                .append(clauses.getInternalStarter());
                    }

                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsInteQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "ENDINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailInteFromDimDate: detailInteFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                                        internalEndWhereClause)
                                .append(") intec ON si.SITEID = intec.ENDSITEID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = inte.ENDSITEID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }

                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));

                }
                // Closes the branch union, ranks and groups. The choice between YEAR, raw DETAIL
                // and the 'DIGER' expression mirrors the select choice above.
                query.append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsComYear :groupByDetailsCom)
                        .append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsYears : groupByDetails)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                groupByDetailsDetailWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isQuarterBreakdown || isMonthBreakdown ?groupByDetails2Year : groupByDetails2);

                query.append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);
                break;
            // Outgoing only: HUNT, GRANDTOTAL and the detail union read Outgoingcalls and, when
            // included, the starter side of Internalcalls.
            case OUTGOING:
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                query.append(fromOutgoingcalls).append(clauses.getOutgoing())
                        .append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID, STARTERSITEID ").append(fromInternalStarter)
                            .append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, STARTERSITEID, ANSWERCODE ");
                }
                // GRANDTOTAL covers the same outgoing and starter-side rows as HUNT.
                query.append(uniquePersonnalCountFinal).append(withGrandTotalUniquePersonnel)
                        .append(fromOutgoingcalls)
                        .append(clauses.getOutgoing()).append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS " +
                                    "STARTERUSERID ").append(fromInternalStarter).append(clauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE ");
                }
                // Closes B, C and GRANDTOTAL, as in the ALL case.
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select)
                            .append(all)
                            .append(customGrandTotalColumnNames)
                            .append(from)
                            .append(select)
                            .append(all)
                            .append(customColumnFormulasAndDetailNames)
                            .append(customColumnFormulasAndNames)
                            .append(from)
                            .append(select)
                            .append(all);
                }
                // Same select chain as the ALL case, starting with the outgoing branch.
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                detailStartQueryWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append( isQuarterBreakdown || isMonthBreakdown ?  detailMainQueryYear : detailMainQuery1)
                        .append(isMonthBreakdown || isQuarterBreakdown ? detailMainQueryYears : detailMainQuery)
                        .append(detailsContinue)
                        .append(isQuarterBreakdown || isMonthBreakdown ? ", YEAR ": "")
                        .append(from)
                        .append(select)
                        .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")
                        .append(detailsOutgoingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "OUTGOING")))
                        .append(isMonthBreakdown || isQuarterBreakdown  ?
                                detailOutgoingFromDimDate: detailOutgoingFrom);

                // Dim_Date path for months and quarters, through the oc1 subquery and the oc join.
                if(isMonthBreakdown || isQuarterBreakdown) {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ?
                                    outgoingWhereClause.replace("WHERE", " AND ") :
                                    outgoingWhereClause)
                            .append(") occ ON si.SITEID = occ.STARTERSITEID")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = oc.STARTERSITEID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING"))
                            .append(clauses.getOutgoing());
                }

                query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
                // Starter-side internal branch only; the end side belongs to the incoming
                // direction.
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsintsQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "STARTERINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailIntsFromDimDate: detailIntsFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") :
                                        internalStartWhereClause)
                                .append(") intsc ON si.SITEID = intsc.STARTERSITEID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = ints.STARTERSITEID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL"))
                            .append(clauses.getInternalStarter());
                    }

                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }
                // Closing and grouping text chosen in the same way as in the ALL case.
                query.append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsComYear :groupByDetailsCom)
                        .append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsYears : groupByDetails)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                groupByDetailsDetailWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isQuarterBreakdown || isMonthBreakdown ?groupByDetails2Year : groupByDetails2);
                query.append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);
                break;
            // Incoming only: the incoming table and, when included, the end side of Internalcalls.
            case INCOMING:
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData()).append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                // HUNT over incoming calls. The end-side branch reports ENDUSERID and ENDSITEID
                // under the first branch's names, USERID and STARTERSITEID.
                query.append(fromIncomingcalls).append(clauses.getIncoming())
                        .append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID," +
                                    " ENDSITEID ").append(fromInternalEnd)
                            .append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ENDSITEID, ANSWERCODE ");
                }
                // GRANDTOTAL covers the same incoming and end-side rows.
                query.append(uniquePersonnalCountFinal)
                        .append(withGrandTotalUniquePersonnel)
                        .append(fromIncomingcalls)
                        .append(clauses.getIncoming()).append(groupByGrandTotal);

                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID " +
                            "").append(fromInternalEnd).append(clauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                query.append(") B )C ) ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select)
                            .append(all)
                            .append(customGrandTotalColumnNames)
                            .append(from)
                            .append(select)
                            .append(all)
                            .append(customColumnFormulasAndDetailNames)
                            .append(customColumnFormulasAndNames)
                            .append(from)
                            .append(select)
                            .append(all);
                }
                // Same select chain, starting with the incoming branch.
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                detailStartQueryWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append( isQuarterBreakdown || isMonthBreakdown ?  detailMainQueryYear : detailMainQuery1)
                        .append(isMonthBreakdown || isQuarterBreakdown ? detailMainQueryYears : detailMainQuery)
                        .append(detailsContinue)
                        .append(isQuarterBreakdown || isMonthBreakdown ? ", YEAR ": "")
                        .append(from)
                        .append(select)
                        .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")
                        .append(detailsIncomingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                "INCOMING")))
                        .append(isMonthBreakdown || isQuarterBreakdown  ?
                                detailIncomingFromDimDate: detailIncomingFrom);

                // Dim_Date path through the icd subquery and the ic join.
                if(isMonthBreakdown || isQuarterBreakdown) {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                    start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") :
                                    incomingWhereClause)
                            .append(") icd ON si.SITEID = icd.STARTERSITEID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND si.SITEID = ic.STARTERSITEID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                } else {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING"))
                            .append(clauses.getIncoming());
                }

                query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
                // End-side internal branch, joined on ENDSITEID.
                if (includeInternal) {
                    query.append(union)
                            .append(select)
                            .append(isQuarterBreakdown || isMonthBreakdown ? yearQuery : "")

                            .append(detailsInteQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request,
                                    "ENDINTERNAL")))
                            .append(isMonthBreakdown || isQuarterBreakdown ?
                                    detailInteFromDimDate: detailInteFrom);

                    if(isMonthBreakdown || isQuarterBreakdown) {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1,
                                        start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") :
                                        internalEndWhereClause)
                                .append(") intec ON si.SITEID = intec.ENDSITEID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND si.SITEID = inte.ENDSITEID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    } else {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL"))
                                .append(clauses.getInternalEnd());
                    }
                    query.append(groupByInner).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }
                // Closing and grouping choice as in the other direction cases.
                query.append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsComYear :groupByDetailsCom )
                        .append(isQuarterBreakdown || isMonthBreakdown ? groupByDetailsYears : groupByDetails)
                        .append( request.getDetail().equals("days") || isHoursBreakdown ?
                                groupByDetailsDetailWithoutDiger: !(isQuarterBreakdown || isMonthBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isQuarterBreakdown || isMonthBreakdown ?groupByDetails2Year : groupByDetails2);
                query.append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);

                break;
            default:
                // For an unknown direction the builder is replaced by an empty one, which drops
                // the DECLARE written before the switch. Only the tail below is then appended.
                query = new StringBuilder();
        }
        long sizeOfData =
                ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop();
        // Appends the organization filter, ORDER BY with the keys from setDetailsOrderAndSort,
        // then paging. The window grand totals sit in an inner derived table, so paging does not
        // change them.
        query.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false)).append(orderBy).append(setDetailsOrderAndSort(request
                        , tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        // Integer.toString(isHide) puts 1 or 0 in place of each :hidecallcount, and
        // getBusyArrayStr goes inside every IN (:busyCode).
        query = new StringBuilder(query.toString().replace(":hidecallcount", Integer.toString(isHide))
                .replace(":busyCode", request.getBusyArrayStr()));
        query = utility.turnQueryIntoArchive(query, request);
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the per-site pie-chart query: distinct answering users per site over a union of call
     * tables chosen by direction. The caller reads SITENAMES, SITEID and the count.
     */
    private StringBuilder personnelPieChart(final CallListReportNuxtRequest callListReportNuxtRequest) {
        final CallReportWhereClauses callReportWhereClauses = CallListFilterSelectorNuxt.createWhereClause(callListReportNuxtRequest);
        final StringBuilder selectQuery = new StringBuilder();
        // Internal branches follow isShowInternalCalls alone, with no includeInternalForEntry
        // check.
        final boolean isShowInternalCalls = callListReportNuxtRequest.isShowInternalCalls();

        // direction: 0 = incoming and outgoing, 1 = outgoing only, 2 = incoming only
        switch (callListReportNuxtRequest.getDirection()) {
            // Incoming first, then outgoing. piePersonnelChartContinue thins both before the outer
            // distinct count.
            case ALL: {
                selectQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Incomingcalls ic ")
                        .append(callReportWhereClauses.getIncoming())
                        .append(piePersonnelChartContinue)
                        .append(union)
                        .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(callReportWhereClauses.getOutgoing())
                        .append(piePersonnelChartContinue);

                // The internal branches write their own GROUP BY. The end branch selects
                // ENDSITEID, which UNION ALL files under the first branch's STARTERSITEID name, so
                // those users count for the receiving site.
                if (isShowInternalCalls) {
                    selectQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERSITEID ")
                            .append("FROM Internalcalls ints ")
                            .append(callReportWhereClauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERSITEID")
                            .append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDSITEID ")
                            .append("FROM Internalcalls inte ")
                            .append(callReportWhereClauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDSITEID");
                }
                // Closes the union, names the sites and puts the largest counts first.
                selectQuery.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            }
            // Outgoing plus, with internal calls shown, the starter side of internal calls.
            case OUTGOING: {
                selectQuery.append(piePersonnelChart)
                        .append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Outgoingcalls oc ")
                        .append(callReportWhereClauses.getOutgoing())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    selectQuery.append(union)
                            .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERSITEID ")
                            .append("FROM Internalcalls ints ")
                            .append(callReportWhereClauses.getInternalStarter())
                            .append("GROUP BY STARTERUSERID, ANSWERCODE, STARTERSITEID");
                }
                selectQuery.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            }
            // Incoming plus, with internal calls shown, the end side of internal calls, counted
            // under the ending site.
            case INCOMING: {
                selectQuery.append(piePersonnelChart)
                        .append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, STARTERSITEID ")
                        .append("FROM Incomingcalls ic ")
                        .append(callReportWhereClauses.getIncoming())
                        .append(piePersonnelChartContinue);

                if (isShowInternalCalls) {
                    selectQuery.append(union)
                            .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDSITEID ")
                            .append("FROM Internalcalls inte ")
                            .append(callReportWhereClauses.getInternalEnd())
                            .append("GROUP BY ENDUSERID, ANSWERCODE, ENDSITEID");
                }
                selectQuery.append(piePersonnelChartFinal)
                        .append(orderBy)
                        .append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
                break;
            }
            // Any other direction appends nothing, so the returned query is empty.
            default: {
                selectQuery.append(new StringBuilder());
                break;
            }
        }
        // The text is logged and returned as built, without the archive rewrite or marker
        // replacement that the grid builders apply.
        getLogger().debug("QUERY:: " + selectQuery);
        return selectQuery;
    }

    /**
     * Maps a grid sort key to a column alias of the outer select and appends ASC, or DESC when
     * request.getSort() starts with '-'. For example, '-legCount' arrives as tempSort 'legCount'
     * and yields 'LEGCOUNT DESC'. The result is never empty, because every path appends a key.
     */
    private StringBuilder setOrderAndSort(final CallListReportNuxtRequest request, final String tempSort, final boolean isUniquePersonnelChartHidden) {
        final StringBuilder stringBuilder = new StringBuilder();
        // A null tempSort goes to the default branch. request.getSort() must be non-null for the
        // startsWith checks of the named cases.
        switch (tempSort == null ? "" : tempSort) {
            // Keys map to aliases that queryStart and uniquePersonnelQueryStart both define, so
            // either grid query accepts them.
            case "organization":
                stringBuilder.append("sitename ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "organizationCode":
                stringBuilder.append("SITECODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callCount":
                stringBuilder.append("CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                stringBuilder.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "answeredCallCount":
                stringBuilder.append("answeredcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Keys ending in Str sort by the numeric ratio column, not by text.
            case "answeredCallRatioStr":
                stringBuilder.append("answeredcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // avgResponseTime orders by ANSWER10CALLSUM, the per-site average computed in the
            // select.
            case "avgResponseTime":
                stringBuilder.append("ANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallCount":
                stringBuilder.append("missedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "missedCallRatioStr":
                stringBuilder.append("missedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallCount":
                stringBuilder.append("usermissedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "unansweredCallRatioStr":
                stringBuilder.append("usermissedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // avgUnansweredTime orders by NOTANSWER10CALLSUM, the per-site average for legs that
            // were not answered.
            case "avgUnansweredTime":
                stringBuilder.append("NOTANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallCount":
                stringBuilder.append("shortAnsweredCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "shortDurationCallRatioStr":
                stringBuilder.append("shortAnsweredRatio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyCount":
                stringBuilder.append("busycount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "busyRatioStr":
                stringBuilder.append("busyratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultCount":
                stringBuilder.append("faultcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "faultRatioStr":
                stringBuilder.append("faultratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                stringBuilder.append("duration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgDuration":
                stringBuilder.append("avgduration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                stringBuilder.append("cost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "avgCost":
                stringBuilder.append("avgcost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // With personnel hidden, the aggregated query has no uniquePersonnelCount column. The
            // key falls back to sitename but keeps the requested direction.
            case "uniquePersonnelCount":
                stringBuilder.append(isUniquePersonnelChartHidden ? "sitename " : "uniquePersonnelCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // Same fallback for the personnel average.
            case "avgDurationPerPerson":
                stringBuilder.append(isUniquePersonnelChartHidden ? "sitename " : "avgDurationPersonnel ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            // For unknown keys with custom columns, optional1 to optional5 sort by that alias.
            // Anything else, or a request without custom columns, sorts by site name ascending and
            // ignores the requested direction.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort)) {
                        stringBuilder.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional2".equals(tempSort)) {
                        stringBuilder.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional3".equals(tempSort)) {
                        stringBuilder.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional4".equals(tempSort)) {
                        stringBuilder.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    } else if ("optional5".equals(tempSort)) {
                        stringBuilder.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                    }
                    // No optional key matched, so the site name default applies.
                    if (stringBuilder.isEmpty()) {
                        stringBuilder.append(" sitename ASC");
                    }
                } else {
                    stringBuilder.append("sitename ").append("asc");
                }
        }
        return stringBuilder;
    }

    /*Set order and sort begin*/
    private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest callListReportNuxtRequest, String sort) {
        // Returns only the comma-separated sort keys, without the ORDER BY keyword. The sort
        // argument chooses the primary column. The direction always comes from
        // callListReportNuxtRequest.getSort(): DESC when it starts with "-", ASC otherwise, so
        // getSort() must not be null in the named cases. A null sort, like any key not listed
        // below, falls through to the default branch.
        StringBuilder orderSortStringBuilder = new StringBuilder();

        // Every named case sorts first by a site-level column, which holds the same value on all
        // rows of a site, so a site's detail rows stay together; a secondary key then orders them.
        // Number-range and call-type details add DETAIL, and months and quarters add SITEID, YEAR
        // and DETAIL. Call-direction details add nothing. Any other detail adds the per-detail
        // column in the requested direction.
        switch (sort == null ? "" : sort) {
            // For '-organization' with months the keys read ' SITENAME DESC,SITEID,YEAR, DETAIL '.
            // With a detail outside every list they read ' SITENAME DESC, DETAIL DESC'.
            case "organization":
                orderSortStringBuilder.append(" SITENAME ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                // Number-range and call-type details sort DETAIL ascending whatever direction was
                // requested, since no direction is appended.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    // SITEID and YEAR come before DETAIL, so within a site the same month of two
                    // years is not interleaved.
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    // Call-direction details get no secondary key.
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("DETAIL ").append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // SITECODE first, then the same secondary rules as for organization.
            case "organizationCode":
                orderSortStringBuilder.append("SITECODE ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("DETAIL ").append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site CALLCOUNT first. The fallback secondary key is CALLCOUNTDETAIL, the count for
            // the detail value.
            case "callCount":
                orderSortStringBuilder.append("CALLCOUNT ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("CALLCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site LEGCOUNT first, with LEGCOUNTDETAIL as the fallback secondary key.
            case "legCount":
                orderSortStringBuilder.append("LEGCOUNT ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("LEGCOUNTDETAIL ")
                                .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site ANSWEREDCOUNT first, with ANSWEREDCOUNTDETAIL second in the fallback.
            case "answeredCallCount":
                orderSortStringBuilder.append("ANSWEREDCOUNT ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("ANSWEREDCOUNTDETAIL ")
                                .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // SUMANSWEREDCALLRATIO is the site ratio from detailStartQuery. The fallback second
            // key is ANSWEREDCALLRATIO, the per-detail ratio from ratioDetail. The extra space
            // after DESC only separates tokens.
            case "answeredCallRatioStr":

                orderSortStringBuilder.append(" SUMANSWEREDCALLRATIO ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" + " " : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("ANSWEREDCALLRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // AVGANSWERCALL is the site sum of ANSWER10CALLSUM from the window partitioned by
            // site; AVGANSWERCALLDETAIL is the per-detail sum.
            case "avgResponseTime":
                orderSortStringBuilder.append("AVGANSWERCALL ")
                        .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("AVGANSWERCALLDETAIL ")
                                .append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site MISSEDCOUNT, then MISSEDCOUNTDETAIL in the fallback.
            case "missedCallCount":
                orderSortStringBuilder.append("MISSEDCOUNT ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("MISSEDCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site SUMMISSEDCALLRATIO, then the per-detail MISSEDCALLRATIO from ratioDetail.
            case "missedCallRatioStr":
                orderSortStringBuilder.append("SUMMISSEDCALLRATIO ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("MISSEDCALLRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // USERMISSED is the site user-missed count; USERMISSEDDETAIL is the per-detail count.
            case "unansweredCallCount":
                orderSortStringBuilder.append("USERMISSED ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("USERMISSEDDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site SUMUSERMISSEDRATIO, then the per-detail USERMISSEDCALLRATIO.
            case "unansweredCallRatioStr":
                orderSortStringBuilder.append("SUMUSERMISSEDRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("USERMISSEDCALLRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // NOTANSWERCALL and NOTANSWERCALLDETAIL are window sums of NOTANSWER10CALLSUM by site
            // and by detail.
            case "avgUnansweredTime":
                orderSortStringBuilder.append("NOTANSWERCALL ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("NOTANSWERCALLDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // SHORTDURATION is the site count of legs with code 30 or more; SHORTDURATIONDETAIL is
            // the per-detail count.
            case "shortDurationCallCount":
                orderSortStringBuilder.append("SHORTDURATION ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("SHORTDURATIONDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site SUMSHORTDURATIONRATIO, then the per-detail SHORTDURATIONRATIO.
            case "shortDurationCallRatioStr":
                orderSortStringBuilder.append("SUMSHORTDURATIONRATIO ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("SHORTDURATIONRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site BUSYCOUNT, then BUSYCOUNTDETAIL.
            case "busyCount":
                orderSortStringBuilder.append("BUSYCOUNT ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("BUSYCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site SUMBUSYRATIO, then the per-detail BUSYRATIO.
            case "busyRatioStr":
                orderSortStringBuilder.append("SUMBUSYRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("BUSYRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site FAULTCOUNT, then FAULTCOUNTDETAIL.
            case "faultCount":
                orderSortStringBuilder.append("FAULTCOUNT ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("FAULTCOUNTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site SUMFAULTRATIO, then the per-detail FAULTRATIO.
            case "faultRatioStr":
                orderSortStringBuilder.append("SUMFAULTRATIO ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("FAULTRATIO ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site DURATION, then DURATIONDETAIL.
            case "duration":
                orderSortStringBuilder.append("DURATION ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("DURATIONDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // SUMAVGDURATION is site duration over legs with codes below 20. AVGDURATION is the
            // same figure per detail, from ratioDetail.
            case "avgDuration":
                orderSortStringBuilder.append("SUMAVGDURATION ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("AVGDURATION ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site COST, then COSTDETAIL.
            case "cost":
                orderSortStringBuilder.append("COST ").
                        append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("COSTDETAIL ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // Site SUMAVGCOST, the cost per leg, then the per-detail AVGCOST.
            case "avgCost":
                orderSortStringBuilder.append("SUMAVGCOST ").append((callListReportNuxtRequest.getSort().startsWith("-")) ?
                        "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(", ").append("AVGCOST ").
                                append((callListReportNuxtRequest.getSort().startsWith("-")) ? "DESC" : "ASC");
                    }
                }
                break;

            // UNIQUEPERSONCOUNTBYORGANIZATION comes from HUNT per site. The fallback second key,
            // USERIDCOUNT, is the distinct user count per detail and is NULL on the merged row.
            case "uniquePersonnelCount":
                orderSortStringBuilder.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                        ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(" ,").append("USERIDCOUNT ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                                ? "DESC" : "ASC");
                    }
                }
                break;

            // AVGDURATIONPERSONNELMAIN is site duration per unique person. AVGDURATIONPERSONNEL is
            // the per-detail figure and is NULL on the merged row.
            case "avgDurationPerPerson":
                orderSortStringBuilder.append("AVGDURATIONPERSONNELMAIN ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                        ? "DESC" : "ASC");

                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                } else {
                    if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().noneMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                        orderSortStringBuilder.append(" ,").append("AVGDURATIONPERSONNEL ").append((callListReportNuxtRequest.getSort().startsWith("-"))
                                ? "DESC" : "ASC");
                    }
                }
                break;
            // For unknown or null keys, a user column becomes the primary key when its header,
            // with whitespace removed, equals the key and is identifier-shaped. Otherwise the
            // primary key is SITENAME ASC. Afterwards only number-range, call-type, month and
            // quarter details get a secondary key.
            default:
                // Sorting by a user-defined column whose header (without whitespace) matches the sort key
                if(callListReportNuxtRequest.getUserColumns()!=null) {
                    for(UserColumns userColumn:callListReportNuxtRequest.getUserColumns()){
                        // The header 'Avg Wait' becomes 'AvgWait', so the sort key 'AvgWait'
                        // matches it. isColumnAlias admits only letters, digits, _, $ and #, so
                        // only identifier-shaped text reaches ORDER BY.
                        if(userColumn.getHeader().replaceAll("\\s+","").equals(sort)
                                && isColumnAlias(userColumn.getHeader().replaceAll("\\s+",""))) {
                            orderSortStringBuilder.append(userColumn.getHeader().replaceAll("\\s+",""))
                                    .append((callListReportNuxtRequest.getSort().startsWith("-")) ? " DESC " : " ASC ");
                        }
                    }
                    // No header matched the key, so the site name default applies.
                    if (orderSortStringBuilder.isEmpty()) {
                        orderSortStringBuilder.append(" SITENAME ").append("ASC ");
                    }
                }else{
                    orderSortStringBuilder.append(" SITENAME ").append("ASC ");
                }

                // Secondary keys as in the named cases, except that other details get no
                // per-detail column here.
                if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().anyMatch(subOrganization -> callListReportNuxtRequest.getDetail().equals(subOrganization))) {
                    orderSortStringBuilder.append(", ").append("DETAIL ");
                } else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))
                        || CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().anyMatch(details -> callListReportNuxtRequest.getDetail().equals(details))) {
                    orderSortStringBuilder.append(",SITEID,YEAR, ").append("DETAIL ");
                }

                break;
        }
        return orderSortStringBuilder;
    }

    /**
     * True when name is non-null and consists only of Unicode letters, digits, _, $ or #, with at
     * least one character. 'AvgWait' and 'Col_1' pass; 'Avg-Wait' and '' fail.
     */
    private static boolean isColumnAlias(String name) {
        return name != null && name.matches("[\\p{L}\\p{N}_$#]+");
    }
    /*Construct Parameterized Constructors end*/
}
