/*
 * Answers four kinds of request for per-company call figures: a paged company list, a one-row
 * total, a paged breakdown of each company by a detail value such as month or number range, and
 * counts of distinct answering users for pie charts. Each public method passes the request to a
 * private builder. That builder takes where clauses, WITH data and the call-count switch from
 * CallListFilterSelectorNuxt, then stitches the fragment fields around them by call direction and
 * the internal-call flag. The list, total and breakdown builders then write in the :hidecallcount
 * and :busyCode values and pass the text through turnQueryIntoArchive. The fragment fields are
 * only read, never changed.
 */
package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallNuxtEntity;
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

// SQL text fragments that the detailed company call report queries are assembled from.
// Builds the SQL text for the company call report: the count queries and the paged list queries,
// chosen by call direction.
/**
 * Builds SQL Server text for per-company call reports from fixed fragments. The fragments bind the
 * named parameters :busyCode and :hidecallcount, and use T-SQL syntax such as DATEDIFF and WITH
 * (NOLOCK).
 *
 * Holds the SQL fragments that build the detailed company call report queries:
 * the per-call-type select lists, the grouping and ordering suffixes, and the
 * unique personnel count and outgoing, incoming and internal variants.
 *
 * SQL text fragments (held in string builders) used to assemble detailed company
 * call report queries.
 *
 * Builds and runs the detailed per-company call report queries and maps each result row onto
 * DetailedCompanyCallNuxtEntity or CountsOfReports. All SQL is assembled from string fragments, so
 * the column aliases read back in the row mappers must match the aliases the builders emit.
 */
@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport {

    // Call type filter values
    private static final int ALL = 0;

    /**
     * These constants are compared with request.getDirection(): ALL is 0, this one is 1 and
     * INCOMING is 2. reportDetailQueryDelegator switches on the bare numbers 0, 1 and 2 instead,
     * so these values must not change unless those case labels change with them.
     */
    private static final int OUTGOING = 1;

    private static final int INCOMING = 2;


	/**
	 * Every assembled statement runs as plain SQL text with no bind arguments. All request values,
	 * including the :hidecallcount and :busyCode markers, must therefore already be written into
	 * the text before a query method is called.
	 */
	private JdbcTemplate jdbcTemplate;

    /**
     * Year variant of groupByDetails2, used for month and quarter breakdowns. It finishes the
     * GROUP BY list that groupByDetailsYears leaves open, after groupByDetailsYear has added
     * DETAIL and YEAR, and closes G. It then groups again with YEAR among the keys, closes F, and
     * left-joins HUNT and GRANDTOTAL to every row. The three fragments must be appended back to
     * back in that order.
     */
    private final StringBuilder groupByDetails2Year = new StringBuilder(" ,DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION,RROWNO ) G " +
            "GROUP BY COMPANYID,COMPANYNAME,COMPANYCODE,DETAIL,YEAR,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN," +
            "LEGCOUNTDETAIL,LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL," +
            " SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL,MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED," +
            "SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO, NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION," +
            "SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL,BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL," +
            " FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION,SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) " +
            "F LEFT JOIN HUNT hunt ON hunt.HCOMPANYID = F.COMPANYID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

    private final StringBuilder closeCustomColumns = new StringBuilder(" ) H) I " );
    /**
     * Left-joins outgoing legs to each Dim_Date row, with d.[Date] as the inclusive lower bound.
     * The caller appends the exclusive upper bound from getArrangedDateAddString, the company
     * match and the filter. Because it is a LEFT JOIN, a period with no matching leg still yields
     * one row whose oc columns are NULL.
     */
    private final StringBuilder outgoingJoinQuery = new StringBuilder(" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");
    private final StringBuilder incomingJoinQuery = new StringBuilder(" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
    /**
     * The starter and end sides of internal legs use different aliases, ints and inte, because the
     * breakdown matches them to the company through STARTERCOMPANYID and ENDCOMPANYID
     * respectively. Both sides therefore need their own join text.
     */
    private final StringBuilder internalStarterJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
    private final StringBuilder internalEndJoinQuery = new StringBuilder(" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");



    /**
     * Common table expression UserList, inserted after the filter's WITH block when user columns
     * are requested. It lists users with STATUS = 1 together with the company of each site they
     * are linked to, through either the default site or an extension site. One user can therefore
     * appear under several companies, and more than once under one company. The per-column
     * subqueries use COUNT(DISTINCT FIRSTNAME) and SELECT DISTINCT, so those repeats do not
     * inflate the result.
     */
    private final StringBuilder userColumns = new StringBuilder(" UserList AS (SELECT U.FIRSTNAME, S.COMPANYID, U.TITLE, U.USERTYPE, U.PROFILEID  "
            + "FROM Users U LEFT JOIN UserExtension UE ON U.USERID = UE.USERID "
            + "JOIN Sites S ON U.DEFAULTSITEID = S.SITEID OR UE.SITEID = S.SITEID "
            + "WHERE U.STATUS = 1 ) ");

    /**
     * Supplies turnQueryIntoArchive, the last rewrite each report builder applies. Its result, not
     * the assembled text, is what gets logged and run.
     */
    private ReportUtility utility;

    /**
     * Supplies dayDiff. The breakdown builder calls it on the date parts of the start and end of
     * the range, and passes the result to every getArrangedDateAddString call in the month and
     * quarter joins.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Supplies getWhereClauseWithoutDate and getArrangedDateAddString. The month and quarter
     * breakdowns use both to build their Dim_Date subqueries and join bounds.
     */
    private DateReportUtility dateReportUtility;

    private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder all = new StringBuilder(" * ");


/**
 * UNION ALL keeps identical rows, where UNION would merge them. The per-leg fragments can emit
 * identical rows, for example two unanswered legs of one company with the same duration and cost,
 * and each such row must still count once.
 */
private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

    /**
     * Outer level of the total query used when personnel is hidden. It reads tmp, which holds one
     * row per company, so rcount is the number of companies and every SUM adds company figures.
     * Averages are recomputed from the sums instead of averaged again. ANSWER10CALLSUM re-weights
     * each company's average by its answered legs. For example, company A averaging 10 over 4
     * answered legs and company B averaging 20 over 1 leg give (40 + 20) / 5 = 12.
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
        + " AS usermissedcallratio,SUM(tmp.CALLCOUNT) AS CALLCOUNT, "
        + "CASE WHEN SUM(tmp.answeredcount) = 0 THEN 0 ELSE SUM(tmp.ANSWER10CALLSUM * tmp.answeredcount) / CAST(SUM(tmp.answeredcount) AS float) END AS ANSWER10CALLSUM, "
        + "CASE WHEN SUM(tmp.notansweredcount) = 0 THEN 0 ELSE SUM(tmp.NOTANSWER10CALLSUM * tmp.notansweredcount) / CAST(SUM(tmp.notansweredcount) AS float) END AS NOTANSWER10CALLSUM ");

    /**
     * Middle level of the total query: groups the per-direction rows in tmp2 by companyid, turning
     * one row per company and user into one row per company. ANSWER10CALLSUM and
     * NOTANSWER10CALLSUM become averages here, because their sums are divided by answered and
     * not-answered legs; countStart multiplies them back by those counts. When hiding is on, the
     * CASE reads CASE WHEN 1 = 1 and CALLCOUNT is 0.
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
     * Inner level of the total query for outgoing legs. The caller appends the where clause and a
     * GROUP BY on company and USERID, so each row covers one user's legs in one company. companyid
     * is taken from the call row, so legs with no company row still form their own group. A leg
     * with ANSWERCODE 10 counts as answered, any other code counts as missed, and 30 or above
     * counts as short. A leg counts as user-missed when its code is 20 to 29 and it is neither a
     * fault nor busy. A NULL cause code counts as not busy through the explicit IS NULL check.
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
     * Same columns in the same order as countOutgoing, taken from Incomingcalls; the order matters
     * because UNION ALL pairs columns by position. CALLCOUNT sums COMPANY1ST cast to int, while
     * COUNT counts every leg. For example, three legs with COMPANY1ST values 1, 0 and 1 give
     * CALLCOUNT 2 and COUNT 3.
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
     * Internal legs counted for the starting company: companyid comes from STARTERCOMPANYID, and
     * the company join uses that column too. CALLCOUNT sums a literal 0, so internal legs add
     * nothing to the call count even when hiding is off. The caller groups these rows by
     * STARTERUSERID where the other parts use USERID.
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
     * End-side counterpart of countInts, keyed on ENDCOMPANYID and grouped by ENDUSERID by the
     * caller. With direction ALL and internal calls included, one internal leg is counted once
     * under its starting company and once under its ending company.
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
     * Closes the union of per-direction rows as tmp2. In uniquePersonnelCountQueryBuilder it is
     * followed by a GROUP BY on name, id and code that closes tmp. In
     * reportCountDirectionQueryDelegator, countEnd2 closes tmp instead, grouping by companyid
     * alone.
     */
    private final StringBuilder countEnd = new StringBuilder(" )tmp2 ");

    /**
     * Groups tmp2 by companyid and closes tmp, the one-row-per-company table that countStart
     * reads. The org value filter appended right after it acts on the outer select over tmp, so it
     * decides which companies the total adds up.
     */
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.companyid) tmp");

    /**
     * Outer select of the company list when personnel is hidden. The inner union yields one row
     * per company and direction, so a company can get up to four rows, which queryEnd's GROUP BY
     * sums back to one. Ratios are rounded to DECIMAL(19, 4) after float division; for example, 3
     * answered of 7 legs gives 0.4286. ANSWER10CALLSUM divides summed seconds by answered legs, so
     * 90 seconds over 6 answered legs gives 15.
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
     * One row per company for outgoing legs once innerGroupBy is appended. Name, code and id come
     * from the company table through a LEFT JOIN, so legs without a company row gather in one
     * group with NULL values there. avgduration divides duration by the legs whose ANSWERCODE is
     * below 20. For example, 10 legs with 3 at 20 or above and 700 seconds in all give 700 / 7 =
     * 100.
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



    /**
     * Incoming counterpart of outgoingQuery, with the columns in the same order so UNION ALL lines
     * them up. For answered legs only, ANSWER10CALLSUM adds the seconds between STARTDATETIME and
     * ENDDATETIME minus DURATION. For example, a leg lasting 45 seconds end to end with DURATION
     * 30 adds 15.
     */
    private final StringBuilder incomingQuery = new StringBuilder(
            " co.COMPANYNAME AS companyname," +
            "co.COMPANYCODE AS COMPANYCODE, " +
            "co.COMPANYID AS companyid, " +
            "COUNT(*) AS LEGCOUNT, " +
            "SUM(ic.DURATION) AS duration, " +
            "SUM(ic.COST) AS cost, " +
            "CASE " +
            "WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
            "ELSE " +
            "(SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
            "END AS avgduration, " +
            "AVG(ic.COST) AS avgcost, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount," +
            " CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(ic.COMPANY1ST AS int)) END AS CALLCOUNT, " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID ");


    /**
     * Internal legs grouped under the starting company through STARTERCOMPANYID. CALLCOUNT sums
     * the literal 0, so every company row from this part has a call count of 0.
     */
    private final StringBuilder intsQuery = new StringBuilder(
            " co.COMPANYNAME AS companyname," +
            "co.COMPANYCODE AS COMPANYCODE, " +
            "co.COMPANYID AS companyid, " +
            "COUNT(*) AS LEGCOUNT, " +
            "SUM(ints.DURATION) AS duration, " +
            "SUM(ints.COST) AS cost, " +
            "CASE " +
            "WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
            "ELSE " +
            "(SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
            "END AS avgduration, " +
            "AVG(ints.COST) AS avgcost, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount," +
            " SUM(CAST( 0 AS int)) AS CALLCOUNT, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID ");


    /**
     * Internal legs grouped under the ending company through ENDCOMPANYID. Otherwise it has the
     * same columns, in the same order, as intsQuery.
     */
    private final StringBuilder inteQuery = new StringBuilder(
            " co.COMPANYNAME AS companyname," +
            "co.COMPANYCODE AS COMPANYCODE, " +
            "co.COMPANYID AS companyid, " +
            "COUNT(*) AS LEGCOUNT, " +
            "SUM(inte.DURATION) AS duration, " +
            "SUM(inte.COST) AS cost, " +
            "CASE " +
            "WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 " +
            "ELSE " +
            "(SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) " +
            "END AS avgduration, " +
            "AVG(inte.COST) AS avgcost, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS shortAnsweredCount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount," +
            " SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount," +
            " SUM(CAST( 0 AS int)) AS CALLCOUNT, " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID ");


    /**
     * Closes the per-direction union as com and groups it by company, merging each company's
     * per-direction rows into the single row described by queryStart or uniquePersonnelQueryStart.
     */
    private final StringBuilder queryEnd = new StringBuilder(") com " +
            "GROUP BY com.companyname, com.companyid,com.COMPANYCODE ");

    /**
     * Closes the derived table comp. The user-column subqueries correlate on comp.companyid, and
     * the org value filter and ORDER BY appended after it act on comp's columns.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" )comp ");


    /**
     * Holds the same text as orderBy. The list builders append it right before the key list from
     * setOrderAndSort, which carries no keyword of its own.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY ");

    /**
     * Appended after each per-direction where clause, so each part of the union returns one row
     * per company. It must come after the where clause because GROUP BY follows WHERE in the
     * statement.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(
            "GROUP BY co.COMPANYNAME, co.COMPANYID,co.COMPANYCODE ");


    /**
     * Rolls the per-company rows into a single total row. rcount is the number of company rows.
     * uniquePersonnelCount is summed, so a user with answered legs in two companies is counted
     * twice. ANSWER10CALLSUM and NOTANSWER10CALLSUM weight each company's average by its answered
     * and not-answered legs, so the total is the average over all legs.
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
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE " +
                    "CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    " AS answeredcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE " +
                    "CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "                               AS shortAnsweredRatio," +
                    "CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(uniquePersonnelCount) AS DECIMAL(19, 4)) END " +
                    "                              AS avgDurationPersonnel," +
                    "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END " +
                    "                             AS avgduration," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "        AS faultratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "         AS busyratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "AS usermissedcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                         " +
                    " AS avgcost," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "    AS missedcallratio," +
                    "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM * answeredcount) AS float) / CAST(SUM(answeredcount) AS float) end " +
                    "                                                AS ANSWER10CALLSUM," +
                    "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM * notansweredcount) AS float) / CAST(SUM(notansweredcount) AS float) end AS NOTANSWER10CALLSUM  ");


    /**
     * Groups the per-leg rows by company. USERID is NULL on every leg that was not answered, and
     * COUNT(DISTINCT) skips NULLs, so uniquePersonnelCount counts users with at least one answered
     * leg; USERID values 7, 7, NULL and 9 give 2. avgDurationPersonnel divides the duration of all
     * legs by that count, so 600 seconds over 2 users gives 300. With no answered legs it is 0.
     */
    private final StringBuilder uniquePersonnelQueryStart = new StringBuilder(
            "  companyname, companyid,COMPANYCODE, COUNT(DISTINCT USERID) AS uniquePersonnelCount," +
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
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE " +
                    "CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    " AS answeredcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE " +
                    "CAST(CAST(SUM(shortAnsweredCount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "                               AS shortAnsweredRatio," +
                    "CASE WHEN COUNT(DISTINCT USERID) = 0 THEN 0 ELSE SUM(duration) / CAST(COUNT(DISTINCT USERID) AS DECIMAL(19, 4)) END " +
                    "                              AS avgDurationPersonnel," +
                    "CASE WHEN SUM(LEGCOUNT) - SUM(missedcount) = 0 THEN 0 ELSE SUM(duration) / CAST(SUM(LEGCOUNT) - SUM(missedcount) AS DECIMAL(19, 4)) END " +
                    "                             AS avgduration," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "        AS faultratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "         AS busyratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "AS usermissedcallratio," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END                                         " +
                    " AS avgcost," +
                    "CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END " +
                    "    AS missedcallratio," +
                    "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end " +
                    "                                                AS ANSWER10CALLSUM," +
                    "CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) end " +
                    "                                            AS NOTANSWER10CALLSUM  ");


    /**
     * One row per outgoing leg, with no GROUP BY, so the outer select can count distinct users.
     * Every count column is 0 or 1, and LEGCOUNT is the literal 1. USERID is filled only for
     * answered legs. The hide switch is applied per leg: with :hidecallcount replaced by 1, every
     * leg's CALLCOUNT is 0.
     */
    private final StringBuilder uniquePersonnelOutgoingQuery = new StringBuilder(
            " co.COMPANYNAME AS companyname," +
                    "co.COMPANYCODE AS COMPANYCODE, " +
                    "co.COMPANYID                                                     AS companyid," +
                    "CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID," +
                    "1                                                                AS LEGCOUNT," +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(oc.COMPANY1ST AS int) END AS CALLCOUNT, " +
                    "oc.DURATION                                                      AS duration," +
                    "oc.COST                                                          AS cost," +
                    "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount," +
                    "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount," +
                    "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount," +
                    "CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    " +
                    "ELSE 0 END                                                   AS notansweredcount," +
                    "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount," +
                    "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount," +
                    "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1     " +
                    "ELSE 0 END                                                   AS usermissedcount," +
                    "CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION    " +
                    "ELSE 0 END                                                   AS ANSWER10CALLSUM," +
                    "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION " +
                    "ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
                    "FROM Outgoingcalls oc WITH (NOLOCK) " +
                    "LEFT JOIN company co ON oc.COMPANYID = co.COMPANYID ");


    /**
     * Incoming counterpart of uniquePersonnelOutgoingQuery. The column order must match because
     * UNION ALL pairs columns by position, not by name.
     */
    private final StringBuilder uniquePersonnelIncomingQuery = new StringBuilder(
            " co.COMPANYNAME AS companyname," +
                    "co.COMPANYCODE AS COMPANYCODE, " +
                    "co.COMPANYID                                                     AS companyid," +
                    "CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID," +
                    "1                                                                AS LEGCOUNT," +
                    "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(ic.COMPANY1ST AS int) END AS CALLCOUNT, " +
                    "ic.DURATION                                                      AS duration," +
                    "ic.COST                                                          AS cost," +
                    "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount," +
                    "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount," +
                    "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount," +
                    "CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    " +
                    "ELSE 0 END                                                   AS notansweredcount," +
                    "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount," +
                    "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount," +
                    "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1     " +
                    "ELSE 0 END                                                   AS usermissedcount," +
                    "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION    " +
                    "ELSE 0 END                                                   AS ANSWER10CALLSUM," +
                    "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION " +
                    "ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
                    "FROM Incomingcalls ic WITH (NOLOCK) " +
                    "LEFT JOIN company co ON ic.COMPANYID = co.COMPANYID ");


    /**
     * Internal legs on the starting side: the user comes from STARTERUSERID and the company from
     * STARTERCOMPANYID. CALLCOUNT is the literal 0 here, with no hide switch needed.
     */
    private final StringBuilder uniquePersonnelInternalStarterQuery = new StringBuilder(
            " co.COMPANYNAME AS companyname," +
                    "co.COMPANYCODE AS COMPANYCODE, " +
                    "co.COMPANYID                                                     AS companyid," +
                    "CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END         AS USERID," +
                    "1                                                                AS LEGCOUNT," +
                    "0                                                                AS CALLCOUNT," +
                    "ints.DURATION                                                      AS duration," +
                    "ints.COST                                                          AS cost," +
                    "CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount," +
                    "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount," +
                    "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount," +
                    "CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    " +
                    "ELSE 0 END                                                   AS notansweredcount," +
                    "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount," +
                    "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount," +
                    "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1     " +
                    "ELSE 0 END                                                   AS usermissedcount," +
                    "CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION    " +
                    "ELSE 0 END                                                   AS ANSWER10CALLSUM," +
                    "CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
                    "ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
                    "FROM Internalcalls ints WITH (NOLOCK) " +
                    "LEFT JOIN company co ON ints.STARTERCOMPANYID = co.COMPANYID ");

	/**
	 * Internal legs on the ending side, using ENDUSERID and ENDCOMPANYID. A user id seen on both
	 * sides within one company still counts once there, because the outer distinct count compares
	 * user id values.
	 */
	private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder(" co.COMPANYNAME AS companyname,co.COMPANYCODE AS COMPANYCODE, co.COMPANYID                                                     AS companyid," +
                                                                                    "CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID," +
                                                                                    "1                                                                AS LEGCOUNT," +
                                                                                    "0                                                                AS CALLCOUNT," +
                                                                                    "inte.DURATION                                                      AS duration," +
                                                                                    "inte.COST                                                          AS cost," +
                                                                                    "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount," +
                                                                                    "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount," +
                                                                                    "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount," +
                                                                                    "CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount," +
                                                                                    "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount," +
                                                                                    "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount," +
                                                                                    "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount," +
                                                                                    "CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM," +
                                                                                    "CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM " +
                                                                                    "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID ");
    /**
     * Outer select of the company pie. It counts distinct answered users per company and takes the
     * name through a LEFT JOIN, so a company id with no Company row keeps a NULL name. The caller
     * appends per-direction selects whose second column is the company id, then
     * piePersonnelChartFinal.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.COMPANYID, C.COMPANYNAME AS COMPANYNAMES FROM ( SELECT ");
    /**
     * Outer select of the breakdown pie. It counts distinct answered users per DETAIL value across
     * all the directions asked for, so a user who answered in two detail values counts in both.
     */
    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION,DETAIL FROM ( SELECT ");
/**
 * Inner GROUP BY for each company pie part. Grouping by company, answer code and user only
 * collapses repeated legs before the distinct count; the count itself does not change.
 */
private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY COMPANYID, ANSWERCODE, USERID ");
    /**
     * Inner GROUP BY for each breakdown pie part. The caller appends the detail group columns from
     * getRowDetailGroupByClause directly after it.
     */
    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");
    /**
     * Closes B, joins Company for the name and groups by id and name. The caller adds ORDER BY
     * UNIQUEPERSONCOUNTBYORGANIZATION DESC, so the largest slice comes first.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Company AS C ON B.COMPANYID = C.COMPANYID GROUP BY B.COMPANYID, C.COMPANYNAME ");
    /**
     * Closes B for the breakdown pie and groups by DETAIL, giving one row per detail value.
     */
    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") AS B GROUP BY DETAIL ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    /**
     * Opens HUNT, which counts the distinct users with an answered leg per company, for the case
     * where the filter has no WITH block. The caller appends FROM and a where clause for each
     * direction, joined by UNION ALL, then uniquePersonnalCountFinal. HUNT is later left-joined on
     * HCOMPANYID to supply UNIQUEPERSONCOUNTBYORGANIZATION.
     */
    private final StringBuilder withUniqueCountAs = new StringBuilder("WITH HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID AS HCOMPANYID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID ");
    /**
     * Same as withUniqueCountAs, but it begins with a comma, for when the filter's WITH data is
     * already written and HUNT joins that list.
     */
    private final StringBuilder withUniqueCountAswithdata = new StringBuilder(" ,HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID AS HCOMPANYID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID ");
    /**
     * The HUNT, GRANDTOTAL and pie parts read the leg tables through these FROM fragments; the
     * where clause for the matching direction is appended straight after them.
     */
    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");
    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");

    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");
    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");

    /**
     * Groups each HUNT part by company, user and answer code, so the union carries one row per
     * combination rather than one per leg. The distinct count outside gives the same result either
     * way.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY COMPANYID, USERID, ANSWERCODE ");
    /**
     * Closes B, groups the HUNT rows by COMPANYID and closes the HUNT expression. The GRANDTOTAL
     * expression is appended directly after it.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B GROUP BY COMPANYID) ");
    /**
     * Opens GRANDTOTAL, which counts distinct answered users over all companies at once. The inner
     * count has no GROUP BY, so C is a single row and the outer SUM returns that value. Unlike
     * HUNT, a user who answered for two companies counts once here.
     */
    private final StringBuilder withGrandTotalUniquePersonnel = new StringBuilder(",GRANDTOTAL AS (SELECT SUM(UNIQUEPERSONCOUNTBYORGANIZATION) GRANDTOTALPERSONNELCOUNT  FROM(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID ");
    /**
     * Group keys for the GRANDTOTAL parts. The company is left out, so users are not split by
     * company before the overall distinct count.
     */
    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");

    private final StringBuilder detailGrandTotalQuery = new StringBuilder(" ,  MAX(DENSERANK) OVER ()           RCOUNT, " +
                                                                          "SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT," +
                                                                          "SUM(CALLCOUNTDETAIL) OVER ()      GRANDTOTALCALLCOUNT, " +
                                                            " SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, " +
                                                            "SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, " +
                                                            "SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, " +
                                                            "SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, " +
                                                            "SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL, " +
                                                            " SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION, " +
                                                            " SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT, " +
                                                            " SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT, " +
                                                            " SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION, " +
                                                            " SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, " +
                                                            "SUM(SUMAVGDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGDURATION, " +
                                                            "SUM(SUMAVGCOST / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGCOST, " +
                                                            "SUM(AVGDURATIONPERSONNELMAIN / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()       GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");
    /**
     * Adds per-detail ratios and averages to each row of G. Each ratio is a detail count over
     * LEGCOUNTDETAIL, rounded to DECIMAL(19, 4), and is 0 when the detail has no legs. AVGDURATION
     * divides by legs minus missed legs, so 500 seconds over 6 legs with 1 missed gives 100.
     * getDetailList reads these as ANSWEREDCALLRATIO, MISSEDCALLRATIO and the other detail ratios.
     */
    private final StringBuilder ratioDetail = new StringBuilder("SELECT *," +
                                                                "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END   AS ANSWEREDCALLRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(FAULTCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS FAULTRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS BUSYRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(SHORTDURATIONDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(USERMISSEDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS USERMISSEDCALLRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END     AS MISSEDCALLRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL - MISSEDCOUNTDETAIL = 0 THEN 0 ELSE DURATIONDETAIL / CAST(LEGCOUNTDETAIL - MISSEDCOUNTDETAIL AS DECIMAL(19, 4)) END  AS AVGDURATION, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE COSTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END AS AVGCOST ");

    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder(" FROM (SELECT E.COMPANYID, COMPANYNAME, COMPANYCODE,  DETAIL ");
    /**
     * Start of G for the month and quarter breakdowns. YEAR is kept next to DETAIL, so rows with
     * the same DETAIL in different years stay apart; groupByDetailsYear is the matching group key.
     */
    private final StringBuilder detailStartYear = new StringBuilder(" FROM (SELECT E.COMPANYID, COMPANYNAME,COMPANYCODE,DETAIL,YEAR ");
    // Rows past the limit are grouped under a single 'DIGER' detail
    private final StringBuilder detailStartQuery1 = new StringBuilder(" FROM (SELECT E.COMPANYID, COMPANYNAME,COMPANYCODE, " +
                                                             " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL ");
    private final StringBuilder detailStartQuery = new StringBuilder(" ,CASE WHEN RROWNO = @limit THEN NULL ELSE  SUM(ISNULL(USERIDCOUNT,0)) END USERIDCOUNT, " +
                                                                     "CASE WHEN RROWNO = @limit THEN NULL ELSE " +
                                                                     "(CASE WHEN SUM(ISNULL(USERIDCOUNT,0)) = 0  " +
                                                                     "THEN 0 ELSE CAST(CAST(SUM(DURATIONDETAIL) AS float) / CAST(SUM(USERIDCOUNT) AS float) AS DECIMAL(19, 4)) END  " +
                                                                     ") END  AS AVGDURATIONPERSONNEL," +
                                                                     "CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 THEN 0 ELSE CAST(CAST(DURATION AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END AS AVGDURATIONPERSONNELMAIN, " +
                                                                     " SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, SUM(CALLCOUNTDETAIL)  CALLCOUNTDETAIL, CALLCOUNT, " +
                                                                     " SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, " +
                                                                     "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMANSWEREDCALLRATIO, " +
                                                                     "SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL,  SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT, " +
                                                                     " SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, CASE WHEN LEGCOUNT = 0 THEN " +
                                                                     "0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END   AS SUMMISSEDCALLRATIO, " +
                                                                     "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMUSERMISSEDRATIO, " +
                                                                     " SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL, SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL, SHORTDURATION," +
                                                                     " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMSHORTDURATIONRATIO, " +
                                                                     " SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL,BUSYCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END     AS SUMBUSYRATIO, " +
                                                                     " SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, CASE WHEN LEGCOUNT = 0 THEN " +
                                                                     "0  ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMFAULTRATIO," +
                                                                     "  SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION, " +
                                                                     " CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) END  " +
                                                                     " AS SUMAVGDURATION,  SUM(COSTDETAIL) COSTDETAIL, COST, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END " +
                                                                     " AS SUMAVGCOST,  " +
                                                                     "DENSE_RANK() OVER ( ORDER BY COMPANYNAME ) DENSERANK,  DISTINCTCOUNT FROM ( ");

    private final StringBuilder detailMainQueryYear = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
                                                                        " MAX(ROWNO) OVER (PARTITION BY COMPANYID) AS DISTINCTCOUNT " +
                                                                        "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO  FROM (SELECT DISTINCT COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL,YEAR, ");
    private final StringBuilder detailMainQuery1 = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
                                                                     " MAX(ROWNO) OVER (PARTITION BY COMPANYID) AS DISTINCTCOUNT " +
                                                                     "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO  FROM (SELECT DISTINCT COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL, ");
    /**
     * Year variant of detailMainQuery. The detail-level window sums partition by company, DETAIL
     * and YEAR, while the company totals still partition by company alone.
     */
    private final StringBuilder detailMainQueryYears = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT, " +
                                                                         " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)           LEGCOUNTDETAIL, " +
                                                                         " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID)                   LEGCOUNT, " +
                                                                         " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)          CALLCOUNTDETAIL, " +
                                                                         " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID)                  CALLCOUNT, " +
                                                                         " SUM(answeredcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)      ANSWEREDCOUNTDETAIL, " +
                                                                         " SUM(answeredcount) OVER (PARTITION BY COMPANYID)              ANSWEREDCOUNT, " +
                                                                         " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)    AVGANSWERCALLDETAIL, " +
                                                                         " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)            AVGANSWERCALL, " +
                                                                         " SUM(missedcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)        MISSEDCOUNTDETAIL, " +
                                                                         " SUM(missedcount) OVER (PARTITION BY COMPANYID)                MISSEDCOUNT, " +
                                                                         " SUM(missedcallratio) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)    MISSEDCALLRATIODETAIL, " +
                                                                         " SUM(usermissedcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)    USERMISSEDDETAIL, " +
                                                                         " SUM(usermissedcount) OVER (PARTITION BY COMPANYID)            USERMISSED, " +
                                                                         " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL,YEAR) NOTANSWERCALLDETAIL, " +
                                                                         " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)         NOTANSWERCALL, " +
                                                                         " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR) SHORTDURATIONDETAIL, " +
                                                                         " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID)         SHORTDURATION, " +
                                                                         " SUM(busycount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)          BUSYCOUNTDETAIL, " +
                                                                         " SUM(busycount) OVER (PARTITION BY COMPANYID)                  BUSYCOUNT, " +
                                                                         " SUM(faultcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)         FAULTCOUNTDETAIL, " +
                                                                         " SUM(faultcount) OVER (PARTITION BY COMPANYID)                 FAULTCOUNT, " +
                                                                         " SUM(duration) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)           DURATIONDETAIL, " +
                                                                         " SUM(duration) OVER (PARTITION BY COMPANYID)                   DURATION, " +
                                                                         " SUM(cost) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)               COSTDETAIL, " +
                                                                         " SUM(cost) OVER (PARTITION BY COMPANYID)                       COST FROM ( ");


    /**
     * Pairs each detail-level window sum with its company-level counterpart. LEGCOUNTDETAIL
     * partitions by company and DETAIL, and LEGCOUNT by company only. A company with details of 3
     * and 5 legs therefore shows 3 and 5 in LEGCOUNTDETAIL and 8 in LEGCOUNT on both rows.
     * AVGANSWERCALL and NOTANSWERCALL add up the per-detail averages that detailsContinue
     * computes.
     */
    private final StringBuilder detailMainQuery = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT, " +
                                                                    " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)           LEGCOUNTDETAIL, " +
                                                                    " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID)                   LEGCOUNT, " +
                                                                    " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)          CALLCOUNTDETAIL, " +
                                                                    " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID)                  CALLCOUNT, " +
                                                                    " SUM(answeredcount) OVER (PARTITION BY COMPANYID, DETAIL)      ANSWEREDCOUNTDETAIL, " +
                                                                    " SUM(answeredcount) OVER (PARTITION BY COMPANYID)              ANSWEREDCOUNT, " +
                                                                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL)    AVGANSWERCALLDETAIL, " +
                                                                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)            AVGANSWERCALL, " +
                                                                    " SUM(missedcount) OVER (PARTITION BY COMPANYID, DETAIL)        MISSEDCOUNTDETAIL, " +
                                                                    " SUM(missedcount) OVER (PARTITION BY COMPANYID)                MISSEDCOUNT, " +
                                                                    " SUM(missedcallratio) OVER (PARTITION BY COMPANYID, DETAIL)    MISSEDCALLRATIODETAIL, " +
                                                                    " SUM(usermissedcount) OVER (PARTITION BY COMPANYID, DETAIL)    USERMISSEDDETAIL, " +
                                                                    " SUM(usermissedcount) OVER (PARTITION BY COMPANYID)            USERMISSED, " +
                                                                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL) NOTANSWERCALLDETAIL, " +
                                                                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)         NOTANSWERCALL, " +
                                                                    " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID, DETAIL) SHORTDURATIONDETAIL, " +
                                                                    " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID)         SHORTDURATION, " +
                                                                    " SUM(busycount) OVER (PARTITION BY COMPANYID, DETAIL)          BUSYCOUNTDETAIL, " +
                                                                    " SUM(busycount) OVER (PARTITION BY COMPANYID)                  BUSYCOUNT, " +
                                                                    " SUM(faultcount) OVER (PARTITION BY COMPANYID, DETAIL)         FAULTCOUNTDETAIL, " +
                                                                    " SUM(faultcount) OVER (PARTITION BY COMPANYID)                 FAULTCOUNT, " +
                                                                    " SUM(duration) OVER (PARTITION BY COMPANYID, DETAIL)           DURATIONDETAIL, " +
                                                                    " SUM(duration) OVER (PARTITION BY COMPANYID)                   DURATION, " +
                                                                    " SUM(cost) OVER (PARTITION BY COMPANYID, DETAIL)               COSTDETAIL, " +
                                                                    " SUM(cost) OVER (PARTITION BY COMPANYID)                       COST FROM ( ");


    /**
     * Groups the per-direction rows in com into one row per company and DETAIL, plus YEAR when the
     * caller appends it. USERIDCOUNT counts distinct users for each detail. ANSWER10CALLSUM and
     * NOTANSWER10CALLSUM become per-leg averages by dividing by answered and not-answered legs.
     * shortAnsweredCount is read from the scount column that the detail fragments emit.
     */
    private final StringBuilder detailsContinue = new StringBuilder("SELECT com.COMPANYID  AS COMPANYID, com.COMPANYNAME AS COMPANYNAME,com.COMPANYCODE as COMPANYCODE, " +
            " COUNT(DISTINCT USERID) AS USERIDCOUNT, " +
            " SUM(com.LEGCOUNT)     AS LEGCOUNT, SUM(com.duration)  AS duration, " +
            " CASE WHEN SUM(LEGCOUNT) - SUM(com.missedcount) = 0 THEN 0 ELSE SUM(duration) / " +
            " CAST(SUM(LEGCOUNT) - SUM(com.missedcount) AS DECIMAL(19, 4)) END  AS avgduration, " +
            " SUM(com.cost)   AS cost, CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE SUM(cost) / CAST(SUM(LEGCOUNT) AS DECIMAL(19, 4)) END" +
            "    AS avgcost, " +
            " SUM(com.missedcount)        AS missedcount, " +
            " SUM(com.answeredcount)      AS answeredcount, " +
            " SUM(com.faultcount)            AS faultcount, " +
            " SUM(com.busycount)             AS busycount, " +
            " SUM(com.scount)             AS shortAnsweredCount, " +
            " SUM(com.usermissedcount)    AS usermissedcount, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "   AS answeredcallratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(faultcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "         AS faultratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(busycount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "          AS busyratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(scount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "          AS shortdurationratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            " AS usermissedcallratio, " +
            " CASE WHEN SUM(LEGCOUNT) = 0 THEN 0 ELSE CAST(CAST(SUM(missedcount) AS float) / CAST(SUM(LEGCOUNT) AS float) AS DECIMAL(19, 4)) END" +
            "     AS missedcallratio, " +
            " CASE WHEN 1 = 0 THEN 0 ELSE SUM(com.CALLCOUNT) END AS CALLCOUNT, " +
            " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) END AS ANSWER10CALLSUM, " +
            " CASE WHEN SUM(notansweredcount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(notansweredcount) AS float) END AS NOTANSWER10CALLSUM, " +
            " DETAIL ");

    /**
     * Opens a derived table. Each use must be matched by a closing parenthesis and alias in a
     * later fragment; the breakdown nests several of them, so the open and close fragments must be
     * appended in step.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    /**
     * Put first in each per-direction select for month and quarter breakdowns, where FROM starts
     * at Dim_Date d. Every part of the union must get it, or the parts end up with different
     * column counts.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");

    /**
     * Outgoing part of the breakdown. The caller replaces :detail with the expression from
     * getRowDetailColumnName, which gives each row its DETAIL value. LEGCOUNT counts oc.ID, so a
     * Dim_Date period joined to no leg reports 0 legs. missedcount here counts ANSWERCODE 20 and
     * above. The column order must match the other parts, since UNION ALL pairs columns by
     * position.
     */
    private final StringBuilder detailsOutgoingQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, co.COMPANYID AS COMPANYID, " +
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
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST(oc.COMPANY1ST AS int)) END AS CALLCOUNT,  " +
            "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  " +
            "ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * FROM clause used when the breakdown is not by month or quarter. The caller then appends the
     * join from getRowDetailTableJoin and the outgoing where clause.
     */
    private final StringBuilder detailOutgoingFrom = new StringBuilder("FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN Company co ON oc.COMPANYID = co.COMPANYID ");

    /**
     * Incoming part of the breakdown, column for column like detailsOutgoingQuery. CALLCOUNT here
     * sums ic.SITE1ST cast to int.
     */
    private final StringBuilder detailsIncomingQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, co.COMPANYID AS COMPANYID, " +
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
            "CASE WHEN 1 = :hidecallcount THEN 0 ELSE SUM(CAST( ic.SITE1ST AS int)) END AS CALLCOUNT,  " +
            "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  " +
            "ELSE 0 END ) AS ANSWER10CALLSUM,  SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) " +
            "THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM ");

    /**
     * Joins the company table on the call row's COMPANYID; legs without a company row keep NULL
     * company columns.
     */
    private final StringBuilder detailIncomingFrom = new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Company co ON co.COMPANYID = ic.COMPANYID ");

    /**
     * Starter side of internal legs in the breakdown. The user id column is named STARTERUSERID
     * here, but it ends up under USERID because the union takes its column names from its first
     * part. CALLCOUNT is always 0.
     */
    private final StringBuilder detailsintsQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, co.COMPANYID AS COMPANYID, " +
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

    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN Company co ON co.COMPANYID = ints.STARTERCOMPANYID ");

    /**
     * End side of internal legs in the breakdown, with ENDUSERID and the ending company. Its
     * columns line up with the other parts by position, and CALLCOUNT is always 0.
     */
    private final StringBuilder detailsInteQuery = new StringBuilder(" co.COMPANYNAME AS COMPANYNAME,co.COMPANYCODE AS COMPANYCODE, co.COMPANYID AS COMPANYID, " +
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

    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Company co ON co.COMPANYID = inte.ENDCOMPANYID ");

    /**
     * Month and quarter source. Every Dim_Date row is crossed with every company by JOIN ON 1=1,
     * and only companies that have incoming legs matching the filter are kept, through the
     * subquery the caller completes and names icd. The legs are then left-joined per period, so
     * each kept company gets a row for every period, including periods without calls.
     */
    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            " JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT COMPANYID FROM Incomingcalls ic1 WHERE ");

    /**
     * Outgoing counterpart of detailIncomingFromDimDate; the caller completes the subquery and
     * names it occ.
     */
    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            "JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT COMPANYID FROM Outgoingcalls oc1 WHERE ");

    /**
     * The internal sources select the ending or starting company column in their subqueries, named
     * intec or intsc by the caller.
     */
    private final StringBuilder detailInteFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            "JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT ENDCOMPANYID FROM Internalcalls inte1 WHERE ");

    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            "JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT STARTERCOMPANYID FROM Internalcalls ints1 WHERE ");

    /**
     * Groups each breakdown part by company and ANSWERCODE; the caller then appends the detail
     * group columns from getRowDetailGroupByClause. Because ANSWERCODE is a key, one company and
     * detail can give several rows here, and detailsContinue adds them back together.
     */
    private final StringBuilder groupByInner = new StringBuilder("GROUP BY co.COMPANYNAME,co.COMPANYCODE, co.COMPANYID, ANSWERCODE ");
    /**
     * Closes com, groups it by company and DETAIL, and closes B, the table that detailMainQuery's
     * window sums read.
     */
    private final StringBuilder groupByDetailsCom = new StringBuilder(" ) com " +
            "GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL) B ");
    /**
     * Year variant of groupByDetailsCom, with YEAR added to the group keys for month and quarter
     * breakdowns.
     */
    private final StringBuilder groupByDetailsComYear = new StringBuilder(" ) com " +
            "GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL,YEAR) B ");

    /**
     * Closes three levels: the GROUP BY over the DISTINCT select ends C, then D is the ROW_NUMBER
     * level and E the RROWNO level. E is left-joined to HUNT, and the GROUP BY that follows
     * belongs to G's select. It lists the company totals and ends with a comma, because the caller
     * appends the detail key next.
     */
    private final StringBuilder groupByDetails = new StringBuilder("GROUP BY COMPANYNAME,COMPANYCODE,COMPANYID,DETAIL,LEGCOUNT,CALLCOUNT," +
            "USERIDCOUNT,answeredcount,answeredcallratio,ANSWER10CALLSUM,missedcount," +
            "missedcallratio,usermissedcount,usermissedcallratio, NOTANSWER10CALLSUM," +
            "shortAnsweredCount,shortdurationratio,busycount,busyratio,faultcount,faultratio,duration," +
            "avgduration,cost,avgcost) C) D) E LEFT JOIN HUNT hunt on hunt.HCOMPANYID = E.COMPANYID " +
            "GROUP BY COMPANYNAME,COMPANYCODE, E.COMPANYID, LEGCOUNT, MISSEDCOUNT, DURATION, LEGCOUNT, " +
            "MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, AVGANSWERCALL, USERMISSED, NOTANSWERCALL, SHORTDURATION," +
            " BUSYCOUNT, FAULTCOUNT, ");

    /**
     * Year variant of groupByDetails, with YEAR among the keys of both the C grouping and G's
     * grouping.
     */
    private final StringBuilder groupByDetailsYears = new StringBuilder("GROUP BY COMPANYNAME,COMPANYCODE,COMPANYID,DETAIL,YEAR,LEGCOUNT,CALLCOUNT," +
            "USERIDCOUNT,answeredcount,answeredcallratio,ANSWER10CALLSUM,missedcount," +
            "missedcallratio,usermissedcount,usermissedcallratio, NOTANSWER10CALLSUM," +
            "shortAnsweredCount,shortdurationratio,busycount,busyratio,faultcount,faultratio,duration," +
            "avgduration,cost,avgcost) C) D) E LEFT JOIN HUNT hunt on hunt.HCOMPANYID = E.COMPANYID " +
            "GROUP BY COMPANYNAME, COMPANYCODE,E.COMPANYID, LEGCOUNT, YEAR, MISSEDCOUNT, DURATION, LEGCOUNT, " +
            "MISSEDCOUNT, COST, ANSWEREDCOUNT, CALLCOUNT, AVGANSWERCALL, USERMISSED, NOTANSWERCALL, SHORTDURATION," +
            " BUSYCOUNT, FAULTCOUNT, ");

    private final StringBuilder groupByDetailsDetail = new StringBuilder("CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END ");

    /**
     * Group key for the days and hours breakdowns, matching detailStartQueryWithoutDiger.
     */
    private final StringBuilder groupByDetailsDetailWithoutDiger = new StringBuilder(" DETAIL ");

    /**
     * Group key for the month and quarter breakdowns, matching detailStartYear.
     */
    private final StringBuilder groupByDetailsYear = new StringBuilder(" DETAIL,YEAR ");

    /**
     * Ends G's GROUP BY with DISTINCTCOUNT, the HUNT count and RROWNO, then closes G. It groups
     * again by every column ratioDetail passes through, closes F, and joins HUNT and GRANDTOTAL
     * again so the outer select can read UNIQUEPERSONCOUNTBYORGANIZATION and
     * GRANDTOTALPERSONNELCOUNT. GRANDTOTAL is joined ON 1=1 because it holds a single row.
     */
    private final StringBuilder groupByDetails2 = new StringBuilder(" ,DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION,RROWNO ) G " +
            "GROUP BY COMPANYID,COMPANYNAME,COMPANYCODE,DETAIL,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL," +
            "LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL, SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL," +
            "MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO," +
            " NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL," +
            "BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL, FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION," +
            "SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F LEFT JOIN HUNT hunt ON hunt.HCOMPANYID = F.COMPANYID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

	/**
	 * Spring supplies the JDBC template and the three utilities through this constructor; no field
	 * is reassigned afterwards.
	 */
	public DetailedCompanyCallNuxtRepository(final JdbcTemplate jdbcTemplate, final ReportUtility utility,
                                             final DateTimeUtility dateTimeUtility, final DateReportUtility dateReportUtility) {
        this.jdbcTemplate = jdbcTemplate;
		this.utility = utility;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
    }

    /**
     * Builds only the body of an ORDER BY clause, with no keyword in front. The primary key and
     * its direction come from tempSort and request.getSort(). A secondary key is then chosen by
     * request.getDetail(). Cases match tempSort exactly and case-sensitively, so any value that
     * names no case lands in the default branch, including one that still carries a leading "-".
     * request.getDetail() must not be null, because every list check calls equals on it.
     * request.getSort() must not be null in every named case, because each one calls startsWith on
     * it. A null tempSort goes to the default branch.
     */
    private StringBuilder setDetailsOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
		StringBuilder orderKey = new StringBuilder();
		/// Order By
		switch (tempSort == null ? "" : tempSort) {
			// The primary key is COMPANYNAME, and the secondary key depends on the breakdown.
			// Number ranges and call types add DETAIL ascending; months and quarters add
			// COMPANYID, YEAR and DETAIL; call direction adds nothing. Any other detail adds
			// DETAIL in the primary key's direction. For example, "-organization" with a detail in
			// none of the lists gives "COMPANYNAME DESC, DETAIL DESC".
			case "organization":
				orderKey.append("COMPANYNAME ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// No direction is appended here, so DETAIL sorts ascending whatever the
					// primary direction is.
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// COMPANYID, then YEAR, then DETAIL, all ascending, break ties after the
					// primary key.
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// Reached only when the detail is in none of the lists above and is not a
					// call-direction detail.
					orderKey.append(", DETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// Same secondary-key rules as the organization case, with COMPANYCODE as the primary
			// key.
			case "organizationCode":
				orderKey.append("COMPANYCODE ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// From this case on, the last branch uses the detail's own column as the secondary key
			// instead of DETAIL. For example, "-callCount" with another detail gives "CALLCOUNT
			// DESC, CALLCOUNTDETAIL DESC".
			case "callCount":
				orderKey.append("CALLCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					// CALLCOUNTDETAIL is the detail's call count, so rows with equal company
					// CALLCOUNT are ordered by the same measure.
					orderKey.append(", CALLCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}

				break;
			// LEGCOUNT is the company total repeated on each of its rows, so it orders companies
			// first; LEGCOUNTDETAIL then orders rows with equal LEGCOUNT by their own leg count.
			case "legCount":
				orderKey.append("LEGCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", LEGCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// ANSWEREDCOUNT and ANSWEREDCOUNTDETAIL are the company and detail sums of legs with
			// ANSWERCODE 10.
			case "answeredCallCount":
				orderKey.append("ANSWEREDCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", ANSWEREDCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMANSWEREDCALLRATIO is the company-wide ratio from detailStartQuery.
			// ANSWEREDCALLRATIO, the secondary key, is the per-detail ratio from ratioDetail.
			case "answeredCallRatioStr":
				orderKey.append(" SUMANSWEREDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC ":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", ANSWEREDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// AVGANSWERCALL is the company sum of the per-detail ANSWER10CALLSUM averages;
			// AVGANSWERCALLDETAIL holds one detail's average.
			case "avgResponseTime":
				orderKey.append("AVGANSWERCALL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", AVGANSWERCALLDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// MISSEDCOUNT comes from the breakdown fragments, which count legs with ANSWERCODE 20
			// and above as missed.
			case "missedCallCount":
				orderKey.append("MISSEDCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", MISSEDCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMMISSEDCALLRATIO is MISSEDCOUNT over LEGCOUNT for the company; MISSEDCALLRATIO is
			// the same ratio for one detail, from ratioDetail.
			case "missedCallRatioStr":
				orderKey.append("SUMMISSEDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", MISSEDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// USERMISSED sums legs with ANSWERCODE 20 to 29 that are neither faults nor in the
			// busy cause code list.
			case "unansweredCallCount":
				orderKey.append("USERMISSED ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", USERMISSEDDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMUSERMISSEDRATIO divides USERMISSED by LEGCOUNT for the company;
			// USERMISSEDCALLRATIO does the same per detail.
			case "unansweredCallRatioStr":
				orderKey.append("SUMUSERMISSEDRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", USERMISSEDCALLRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// NOTANSWERCALL adds the company's per-detail NOTANSWER10CALLSUM averages;
			// NOTANSWERCALLDETAIL is one detail's average.
			case "avgUnansweredTime":
				orderKey.append("NOTANSWERCALL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", NOTANSWERCALLDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SHORTDURATION sums legs with ANSWERCODE 30 and above, taken from the scount column
			// of the breakdown fragments.
			case "shortDurationCallCount":
				orderKey.append("SHORTDURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", SHORTDURATIONDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMSHORTDURATIONRATIO divides SHORTDURATION by the company's LEGCOUNT;
			// SHORTDURATIONRATIO is the per-detail ratio.
			case "shortDurationCallRatioStr":
				orderKey.append("SUMSHORTDURATIONRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", SHORTDURATIONRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// BUSYCOUNT sums legs whose CAUSECODE, cast to BIGINT, is in the list written in place
			// of :busyCode.
			case "busyCount":
				orderKey.append("BUSYCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", BUSYCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMBUSYRATIO is BUSYCOUNT over LEGCOUNT for the company; BUSYRATIO is the per-detail
			// value.
			case "busyRatioStr":
				orderKey.append("SUMBUSYRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", BUSYRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// FAULTCOUNT sums legs with ISFAULT = 1; FAULTCOUNTDETAIL counts them for one detail.
			case "faultCount":
				orderKey.append("FAULTCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", FAULTCOUNTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMFAULTRATIO is company FAULTCOUNT over LEGCOUNT; FAULTRATIO is the per-detail
			// value from ratioDetail.
			case "faultRatioStr":
				orderKey.append("SUMFAULTRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", FAULTRATIO ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// DURATION is the company's summed leg duration; DURATIONDETAIL is the sum for one
			// detail.
			case "duration":
				orderKey.append("DURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DURATIONDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMAVGDURATION is company DURATION over legs minus missed legs, so 900 seconds over
			// 10 legs with 1 missed gives 100. AVGDURATION is the same measure for one detail.
			case "avgDuration":
				orderKey.append("SUMAVGDURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", AVGDURATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// COST is the company total; COSTDETAIL is the total for one detail.
			case "cost":
				orderKey.append("COST ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", COSTDETAIL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// SUMAVGCOST is company COST over LEGCOUNT, so 50 over 20 legs gives 2.5; AVGCOST is
			// the per-detail value.
			case "avgCost":
				orderKey.append("SUMAVGCOST ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(",COMPANYID,YEAR, DETAIL ");

				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", AVGCOST ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// UNIQUEPERSONCOUNTBYORGANIZATION comes from the HUNT join. USERIDCOUNT, the
			// per-detail distinct count, is NULL on rows with RROWNO equal to @limit, and SQL
			// Server sorts NULLs first in ascending order.
			case "uniquePersonnelCount":
				orderKey.append("UNIQUEPERSONCOUNTBYORGANIZATION ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))){
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(" ,USERIDCOUNT ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			// AVGDURATIONPERSONNELMAIN is company DURATION over the HUNT count.
			// AVGDURATIONPERSONNEL is detail duration over USERIDCOUNT, and is NULL on rows with
			// RROWNO equal to @limit.
			case "avgDurationPerPerson":
				orderKey.append("AVGDURATIONPERSONNELMAIN ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_CALL_DIRECTION.stream().
						noneMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(" ,AVGDURATIONPERSONNEL ").append((request.getSort().startsWith("-"))?"DESC":"ASC");
				}
				break;
			default:
				// Sort by a user-added column whose header, without whitespace, matches the sort key
				if(request.getUserColumns()!=null){
					for(UserColumns column: request.getUserColumns()){
						// A header matches only after all whitespace is removed, and tempSort must
						// consist only of letters, digits and underscores before it is written
						// into the SQL. For example, a header "Sales Team" with sort "-SalesTeam"
						// gives "SalesTeam DESC ".
						if(column.getHeader().replaceAll("\\s+", "").equals(tempSort)
								&& tempSort.matches("[\\p{L}\\p{N}_]+")){
							orderKey.append(column.getHeader().replaceAll("\\s+", "")).append((request.getSort().startsWith("-"))?" DESC ":" ASC ");
						}
					}
					if (orderKey.isEmpty()) {
						orderKey.append("COMPANYNAME ").append("ASC ");
					}
				} else {
					orderKey.append("COMPANYNAME ").append("ASC ");
				}
				// In the default branch no measure-specific secondary key is added; only DETAIL,
				// or COMPANYID, YEAR and DETAIL, can follow the primary key.
				if (CallListUtil.SUB_DETAILS_BY_NUMBER_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_CALL_TYPE.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(", DETAIL ");
				} else if (CallListUtil.SUB_DETAILS_BY_MONTH_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))
						|| CallListUtil.SUB_DETAILS_BY_QUARTERS_RANGES.stream().
						anyMatch(subDetail -> request.getDetail().equals(subDetail))) {
					orderKey.append(",COMPANYID,YEAR, DETAIL ");
				}
				break;
		}
		// A new builder is created on every call. When user columns are given and none match,
		// the primary key falls back to COMPANYNAME ascending.
		return orderKey;
	}

    /**
     * Picks the list query from the flag. When personnel is hidden it uses the grouped list from
     * reportDirectionQueryDelegator; otherwise it uses the per-leg list from
     * uniquePersonnelQueryBuilder. The personnel columns exist only in the second query, which is
     * why the mapper reads them only when the flag is false.
     */
    @Override
    public List<DetailedCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        StringBuilder query = isUniquePersonnelHidden ? reportDirectionQueryDelegator(request, true)
                : uniquePersonnelQueryBuilder(request, false);
        // Each result row becomes one entity. The fragments give the list columns lower-case
        // aliases such as companyname and answeredcount, and the getters name them that way.
        return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
            // companyname and companyid are NULL for legs with no company row, since the company
            // table is left-joined. getObject is checked first because getLong would turn NULL
            // into 0.
            String name = res.getObject("companyname") == null ? null : res.getString("companyname");
            Long value = res.getObject("companyid") == null ? null : res.getLong("companyid");
            // At most five custom columns are mapped, to optional1 to optional5. Extra definitions
            // still add formulas to the SQL but are not read here.
            int numOptionalColumns = (!request.isHasCustomColumnDefinitions()) ? 0
                    : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // Fills tmp's value collectors from the row. getTotal passes true as the second flag
            // and reads the grand-total collector; getDetailList passes true as the first and
            // reads the detail collector.
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, res, false, false);
            // callCount is set to 0 whenever internal calls are shown, whatever CALLCOUNT the
            // query returned. The personnel fields are 0 when the flag hides them.
            DetailedCompanyCallNuxtEntity entity = DetailedCompanyCallNuxtEntity.builder()
                    .organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "company", name, value)).build())
                    .organizationId(value)
                    .legCount(res.getLong("LEGCOUNT"))
                    .organizationCode(res.getObject("COMPANYCODE") == null ? "" : res.getString("COMPANYCODE"))
                    .callCount(request.isShowInternalCalls() ? 0 : res.getLong("CALLCOUNT"))
                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : res.getInt("uniquePersonnelCount"))
                    .avgDurationPerPersonnel(isUniquePersonnelHidden ? 0 : res.getFloat("avgDurationPersonnel"))
                    .duration(String.valueOf(res.getLong("duration")))
                    .cost(res.getString("cost"))
                    .companyId(res.getInt("companyid"))
                    .avgCost(res.getString("avgcost"))
                    .avgDurationDb(res.getFloat("avgduration"))
                    .missedCallRatio(res.getFloat("missedcallratio"))
                    .missedCount(res.getInt("missedcount"))
                    .shortDurationCallCount(res.getInt("shortAnsweredCount"))
                    .shortDurationCallRatio(res.getFloat("shortAnsweredRatio"))
                    .answeredCallCount(res.getInt("answeredcount"))
                    .answeredCallRatio(res.getFloat("answeredcallratio"))
                    .unansweredCallCount(res.getInt("usermissedcount"))
                    .unansweredCallRatio(res.getFloat("usermissedcallratio"))
                    .faultCount(res.getInt("faultcount"))
                    .faultRatio(res.getFloat("faultratio"))
                    .busyCount(res.getInt("busycount"))
                    .busyRatio(res.getFloat("busyratio"))
                    .answer10CallSum(res.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(res.getDouble("NOTANSWER10CALLSUM"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .build();

            // Reads one optionalN column per user column, in list order, matching the aliases
            // written by the user-column select; the LinkedHashMap keeps that order. An empty user
            // column list reads nothing.
            Map<String, Object> dynamicValues = new LinkedHashMap<>();
            if (Objects.nonNull(request.getUserColumns())) {
                for (int i = 1; i <= request.getUserColumns().size(); i++) {
                    String columnName = "optional" + i;
                    String columnValue = res.getString(columnName);
                    dynamicValues.put(columnName, columnValue);
                }
            }
            entity.setDynamicValues(dynamicValues);
            return entity;
        });
    }

    /**
     * Picks the count query from the same flag as getCallList. Both queries end in an outer
     * aggregate with no GROUP BY, so they return exactly one row, as queryForObject requires, even
     * when no leg matches. NULL sums are then read as 0.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        StringBuilder query = isUniquePersonnelHidden ? reportCountDirectionQueryDelegator(request) : uniquePersonnelCountQueryBuilder(request);

        // The personnel fields are read only when the per-leg count query ran, because countStart
        // has no such columns; otherwise they are set to 0.
        return jdbcTemplate.queryForObject(query.toString(), (res, rowNum) -> {
            int numOptionalColumns = (!request.isHasCustomColumnDefinitions()) ? 0
                    : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, res, false, true);
            // rCount is the number of company rows the total was built from; it is COUNT(*) in
            // countStart and in uniquePersonnelCountQuery alike.
            return CountsOfReports.builder()
                    .callCount(request.isShowInternalCalls() ? 0 : res.getLong("CALLCOUNT"))
                    .duration(res.getLong("duration"))
                    .cost(res.getDouble("cost"))
                    .rCount(res.getLong("rcount"))
                    .missedCallRatio(res.getFloat("missedcallratio"))
                    .avgCost(res.getDouble("avgcost"))
                    .avgDuration(res.getFloat("avgduration"))
                    .missedCount(res.getInt("missedcount"))
                    .legCount(res.getLong("LEGCOUNT"))
                    .answeredCallCount(res.getInt("answeredcount"))
                    .answeredCallRatio(res.getFloat("answeredcallratio"))
                    .shortDurationCount(res.getLong("shortAnsweredCount"))
                    .shortDurationRatio(res.getFloat("shortAnsweredRatio"))
                    .unansweredCallCount(res.getLong("usermissedcount"))
                    .unansweredCallRatio(res.getFloat("usermissedcallratio"))
                    .faultCounts(res.getString("faultcount"))
                    .faultRatio(res.getFloat("faultratio"))
                    .busyCount(res.getString("busycount"))
                    .busyRatio(res.getFloat("busyratio"))
                    .answer10CallSum(res.getDouble("ANSWER10CALLSUM"))
                    .averageUnansweredTimeSum(res.getDouble("NOTANSWER10CALLSUM"))
                    .uniquePersonnelCount(isUniquePersonnelHidden ? 0 : res.getInt("uniquePersonnelCount"))
                    .avgDurationPersonnel(isUniquePersonnelHidden ? 0 : res.getFloat("avgDurationPersonnel"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });
    }

    @Override
    public List<DetailedCompanyCallNuxtEntity> getDetailList(CallListReportNuxtRequest reportInput) {
        // Builds the breakdown query. The detail must not be null, because equals is called on it
        // here and in the builder.
        StringBuilder query = reportDetailQueryDelegator(reportInput);

    // YEAR is selected only for month and quarter breakdowns, so it is read only in those cases
    // and left null otherwise.
    boolean isMonthBreakdown = reportInput.getDetail().equals("months");
    boolean isQuarterBreakdown = reportInput.getDetail().equals("quarters");
    return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
        String name = res.getObject("COMPANYNAME") == null ? null : res.getString("COMPANYNAME");
        Long value = res.getObject("COMPANYID") == null ? null : res.getLong("COMPANYID");
        int numOptionalColumns = (!reportInput.isHasCustomColumnDefinitions()) ? 0
                : Math.min(reportInput.getCustomColumnDefinitions().size(), 5);
        ReportModel tmp = new ReportModel();
        CallListUtil.CustomColumnBuilder.resolveOptionalColumnValues(reportInput, tmp, res, true, false);
        // Each row carries three layers. Detail values are the *Detail fields, from the per-detail
        // window sums and ratioDetail. Company totals, such as the SUM* columns and LEGCOUNT,
        // repeat on each of the company's rows, and grand totals such as GRANDTOTAL* and RCOUNT
        // repeat on every row. userIdCount is read with getObject so that a NULL stays null.
        DetailedCompanyCallNuxtEntity entity = DetailedCompanyCallNuxtEntity.builder()
                .organization(ActionableData.builder().text(name).values(ReportUtility.buildActionableDataValue("organization", "company", name, value)).build())
                .organizationId(value)
                .detail(res.getString("DETAIL"))
                .organizationCode(res.getObject("COMPANYCODE") == null ? "" : res.getString("COMPANYCODE"))
                .year((isMonthBreakdown || isQuarterBreakdown) ? res.getInt("YEAR") : null)
                .legCountDetail(res.getLong("LEGCOUNTDETAIL"))
                .callCountDetail(res.getLong("CALLCOUNTDETAIL"))
                .answeredCountDetail(res.getInt("ANSWEREDCOUNTDETAIL"))
                .answeredCallRatioDetail(res.getFloat("ANSWEREDCALLRATIO"))
                .avgAnswerCallDetail(res.getDouble("AVGANSWERCALLDETAIL"))
                .missedCountDetail(res.getInt("MISSEDCOUNTDETAIL"))
                .missedCallRatioDetail(res.getFloat("MISSEDCALLRATIO"))
                .unansweredCallCountDetail(res.getInt("USERMISSEDDETAIL"))
                .unansweredCallRatioDetail(res.getFloat("USERMISSEDCALLRATIO"))
                .averageUnansweredTimeDetail(res.getDouble("NOTANSWERCALLDETAIL"))
                .shortDurationCountDetail(res.getInt("SHORTDURATIONDETAIL"))
                .shortDurationDetail(res.getFloat("SHORTDURATIONRATIO"))
                .busyCountDetail(res.getInt("BUSYCOUNTDETAIL"))
                .busyRatioDetail(res.getFloat("BUSYRATIO"))
                .faultCountDetail(res.getInt("FAULTCOUNTDETAIL"))
                .faultRatioDetail(res.getFloat("FAULTRATIO"))
                .durationDetail(res.getLong("DURATIONDETAIL"))
                .averageDuration(res.getDouble("AVGDURATION"))
                .costDetail(res.getDouble("COSTDETAIL"))
                .userIdCount(res.getObject("USERIDCOUNT"))
                .avgDurationPersonnelDetail(res.getLong("AVGDURATIONPERSONNEL"))
                .averageCost(res.getDouble("AVGCOST"))
                .optional1Detail(numOptionalColumns >= 1 ? tmp.getOptionalDetailValueCollector()[0] : null)
                .optional2Detail(numOptionalColumns >= 2 ? tmp.getOptionalDetailValueCollector()[1] : null)
                .optional3Detail(numOptionalColumns >= 3 ? tmp.getOptionalDetailValueCollector()[2] : null)
                .optional4Detail(numOptionalColumns >= 4 ? tmp.getOptionalDetailValueCollector()[3] : null)
                .optional5Detail(numOptionalColumns >= 5 ? tmp.getOptionalDetailValueCollector()[4] : null)
                .grandTotalCallCount(res.getLong("GRANDTOTALCALLCOUNT"))
                .grandTotalLegCount(res.getLong("GRANDTOTALLEGCOUNT"))
                .grandTotalAnsweredCount(res.getInt("GRANDTOTALANSWEREDCOUNT"))
                .grandTotalAvgAnsweredCall(res.getDouble("GRANDTOTALAVGANSWERCALL"))
                .grandTotalMissedCount(res.getInt("GRANDTOTALMISSEDCOUNT"))
                .grandTotalUnansweredCount(res.getInt("GRANDTOTALUSERMISSED"))
                .grandTotalAvgUnansweredTime(res.getDouble("GRANDTOTALNOTANSWERCALL"))
                .grandTotalShortDuration(res.getInt("GRANDTOTALSHORTDURATION"))
                .grandTotalBusyCount(res.getInt("GRANDTOTALBUSYCOUNT"))
                .grandTotalFaultCount(res.getInt("GRANDTOTALFAULTCOUNT"))
                .grandTotalDuration(res.getLong("GRANDTOTALDURATION"))
                .grandTotalCost(res.getString("GRANDTOTALCOST"))
                .grandTotalAvgCost(res.getString("GRANDTOTALAVGCOST"))
                .grandTotalAvgDuration(res.getLong("GRANDTOTALAVGDURATION"))
                .grandTotalPersonnelCount(res.getInt("GRANDTOTALPERSONNELCOUNT"))
                .grandTotalAvgPersonnelDuration(res.getLong("GRANDTOTALAVGDURATIONPERSONNEL"))
                .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                .avgDurationPerPersonnel(res.getFloat("AVGDURATIONPERSONNELMAIN"))
                .legCount(res.getLong("LEGCOUNT"))
                .callCount(res.getLong("CALLCOUNT"))
                .duration(res.getString("DURATION"))
                .durationL(res.getLong("DURATION"))
                .cost(res.getString("COST"))
                .avgCost(res.getString("SUMAVGCOST"))
                .avgDuration(res.getString("SUMAVGDURATION"))
                .missedCallRatio(res.getFloat("SUMMISSEDCALLRATIO"))
                .missedCount(res.getInt("MISSEDCOUNT"))
                .answeredCallCount(res.getInt("ANSWEREDCOUNT"))
                .answeredCallRatio(res.getFloat("SUMANSWEREDCALLRATIO"))
                .unansweredCallCount(res.getInt("USERMISSED"))
                .unansweredCallRatio(res.getFloat("SUMUSERMISSEDRATIO"))
                .shortDurationCallCount(res.getInt("SHORTDURATION"))
                .shortDurationCallRatio(res.getFloat("SUMSHORTDURATIONRATIO"))
                .faultCount(res.getInt("FAULTCOUNT"))
                .faultRatio(res.getFloat("SUMFAULTRATIO"))
                .busyCount(res.getInt("BUSYCOUNT"))
                .busyRatio(res.getFloat("SUMBUSYRATIO"))
                .answer10CallSum(res.getDouble("AVGANSWERCALL"))
                .averageUnansweredTimeSum(res.getDouble("NOTANSWERCALL"))
                .distinctCount(res.getInt("DISTINCTCOUNT"))
                .denseRank(res.getInt("DENSERANK"))
                .uniquePersonnelCount(res.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                .rCount(res.getLong("RCOUNT"))
                .build();

        // Reads the optionalN columns in the same way as getCallList. Here the aliases come from
        // the user-column select in reportDetailQueryDelegator, which writes them without quotes.
        Map<String, Object> dynamicValues = new LinkedHashMap<>();
        if (Objects.nonNull(reportInput.getUserColumns())) {
            for (int i = 1; i <= reportInput.getUserColumns().size(); i++) {
                String columnName = "optional" + i;
                String columnValue = res.getString(columnName);
                dynamicValues.put(columnName, columnValue);
            }
        }
        entity.setDynamicValues(dynamicValues);
        return entity;
    });
}

    /**
     * Company pie: one entity per company, holding its name, its id and its count of distinct
     * answered users, largest count first.
     */
    @Override
    public List<DetailedCompanyCallNuxtEntity> getPersonnelPieChart(CallListReportNuxtRequest request) {
        StringBuilder query = personnelPieChart(request);
        return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
            return DetailedCompanyCallNuxtEntity.builder()
                    .name(res.getString("COMPANYNAMES"))
                    .companyId(res.getInt("COMPANYID"))
                    .uniquePersonnelCount(res.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .build();
        });
    }

    /**
     * Breakdown pie: one entity per DETAIL value, with the detail in name and the distinct
     * answered-user count for that detail.
     */
    @Override
    public List<DetailedCompanyCallNuxtEntity> getPersonnelPieChartBreakdown(CallListReportNuxtRequest request) {
        StringBuilder query = personnelPieChartForBreakdown(request);

        return jdbcTemplate.query(query.toString(), (res, rowNum) -> {
            return DetailedCompanyCallNuxtEntity.builder()
                    .name(res.getString("DETAIL"))
                    .uniquePersonnelCount(res.getInt("UNIQUEPERSONCOUNTBYORGANIZATION"))
                    .build();
        });
    }
    /**
     * Builds the total used when personnel is shown. Per-leg rows are grouped by company with
     * distinct user counts, and uniquePersonnelCountQuery then rolls those company rows into one.
     * The text reads: WITH data, total select, FROM (company select FROM (leg rows) tmp2 GROUP BY
     * company) tmp, then the org filter.
     */
    private StringBuilder uniquePersonnelCountQueryBuilder(CallListReportNuxtRequest request) {
        // Internal legs are added only when the request shows internal calls and
        // ReportHelper.includeInternalForEntry also returns true for this request.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        // The where clause for each leg table, the filter's WITH data and the hide switch all come
        // from this object, built anew on each call.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder countQuery = new StringBuilder();
        // isHide is 1 when call counts are hidden. It is later written in place of :hidecallcount,
        // so each CASE WHEN 1 = :hidecallcount becomes CASE WHEN 1 = 1 and yields 0.
        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        // Each custom column adds its formula, named by its placeholder, to the company select,
        // and its grand-total formula, named GRANDTOTAL plus the placeholder, to the total select.
        // For example, placeholder P1 with grand-total formula SUM(P1) adds ", SUM(P1)
        // GRANDTOTALP1".
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Opens the two outer levels. The total select reads a derived table, and the company
        // select inside it reads the per-leg union built by the switch below.
        countQuery.append(clauses.getWithData())
                .append(uniquePersonnelCountQuery)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(select)
                .append(uniquePersonnelQueryStart)
                .append(customColumnFormulasAndNames)
                .append(from);

        // Direction 0 unions outgoing and incoming legs, plus both internal sides when included.
        // Direction 1 takes outgoing legs and the starter side, and direction 2 takes incoming
        // legs and the end side. An internal leg is therefore counted under the company on the
        // side that matches the direction.
        switch (request.getDirection()) {
            case ALL:
                // all are there
                countQuery.append(select).append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(select).append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());
                // With both internal sides present, one internal leg adds a row under its starting
                // company and another under its ending company.
                if (includeInternal) {
                    countQuery.append(union).append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(select).append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd());
                }
                break;
            case OUTGOING:
                // only outgoing
                countQuery.append(select).append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing());
                if (includeInternal) {
                    countQuery.append(union).append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter());
                }
                break;
            case INCOMING:
                // only incoming
                countQuery.append(select).append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());
                if ( includeInternal ) {
                    countQuery.append(union).append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd());
                }
                break;
            default:
                // unknown direction: no query
                countQuery = new StringBuilder();
                break;
        }
        // Closes the leg rows as tmp2, groups them per company and closes tmp. The org value
        // filter then limits which company rows the total adds up.
        countQuery.append(countEnd).append(groupBy).append(" companyname, companyid,COMPANYCODE) tmp ")
                .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));

        // Both markers are replaced as plain text across the whole statement, including the filter
        // clauses. :busyCode becomes the text from getBusyArrayStr inside IN ( ), so that text
        // must form a list SQL accepts there.
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", request.getBusyArrayStr()));
        // The finished text and the request go to turnQueryIntoArchive; the returned builder is
        // what gets logged and returned to getTotal.
        countQuery = utility.turnQueryIntoArchive(countQuery, request);

        this.getLogger().debug("QUERY:: " + countQuery.toString());

        return countQuery;
    }

    /**
     * Builds the paged company list when personnel is shown. The text reads: WITH data, then
     * either the UserList expression with a select over comp or a plain SELECT *, then FROM
     * (company select over per-leg rows grouped in com) comp. After that come the org filter,
     * ORDER BY from setOrderAndSort, and OFFSET/FETCH from ReportHelper.
     */
    private StringBuilder uniquePersonnelQueryBuilder(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        // A leading "-" marks descending order. It is stripped for the key lookup, while
        // setOrderAndSort still reads the sign from request.getSort().
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        String.valueOf((request.getPage().intValue() - 1) * request.getPerPage().intValue());

        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder userColumn = new StringBuilder();

        // UserList joins the filter's WITH list with a comma, or starts its own WITH when the
        // filter has none. The outer select then takes all of comp's columns plus one computed
        // column per user column.
        if (Objects.nonNull(request.getUserColumns())) {
            userColumn.append(clauses.getWithData().isEmpty() ? " WITH " : " , ").append(userColumns).append("SELECT comp.*,");

            if (Objects.nonNull(request.getUserColumns())) {
                int index = 1;
                for (UserColumns column : request.getUserColumns()) {
                    String columnName = "optional" + index++;
                    String filterCondition = "";
                    String countCondition = "";

                    // The first non-null of title, user type and profile id chooses the match. A
                    // title is compared with LIKE under an accent- and case-insensitive collation
                    // after CallListUtil.replaceParams; the other two are compared with equality.
                    if (column.getTitle() != null) {
                        filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"
                                + CallListUtil.replaceParams(column.getTitle()) + "'";
                        countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"
                                + CallListUtil.replaceParams(column.getTitle()) + "'";
                    } else if (column.getUserType() != null) {
                        filterCondition = "UL2.USERTYPE = " + column.getUserType();
                        countCondition = "UL.USERTYPE = " + column.getUserType();
                    } else if (column.getProfileId() != null) {
                        filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                        countCondition = "UL.PROFILEID = " + column.getProfileId();
                    }

                    // With three or fewer distinct matching first names, the column lists them
                    // sorted and comma-joined; STUFF drops the leading comma of the FOR XML PATH
                    // result. With more names it shows the count followed by the literal ' kişi'.
                    // For example, names Ada and Ben give "Ada,Ben", and five names give "5 kişi".
                    userColumn.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL WHERE UL.COMPANYID = comp.companyid AND ")
                            .append(countCondition)
                            .append(") <= 3 THEN ")
                            .append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
                            .append("WHERE UL2.COMPANYID = comp.companyid AND ")
                            .append(filterCondition)
                            .append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
                            .append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.COMPANYID = comp.companyid AND ")
                            .append(filterCondition)
                            .append(") AS NVARCHAR) + ' kişi' END AS '")
                            .append(columnName).append("',");
                }
            }
        }

        query.append(clauses.getWithData());
        if (Objects.nonNull(request.getUserColumns())) {
            // drop the trailing comma of the last column
            userColumn.setLength(userColumn.length() - 1);

            // The trailing comma after the last user column is cut just before this line. With an
            // empty user column list, the cut removes the comma after comp.*.
            query.append(userColumn).append(from);
        } else {
            query.append(select).append(all).append(from);
        }

        // Opens com's outer select: uniquePersonnelQueryStart over the per-leg rows. queryEnd and
        // queryEnd2, appended in each direction branch, close it as com and comp.
        query.append(select)
                .append(uniquePersonnelQueryStart)
                .append(customColumnFormulasAndNames)
                .append(from);

        // Same direction rules as the total builder, so the list and its total count the same legs
        // for a given request.
        switch (request.getDirection()) {
            case ALL:
                // all are there
                query.append(select).append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(union)
                        .append(select).append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());
                if (includeInternal) {
                    query.append(union).append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter())
                            .append(union)
                            .append(select).append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd());
                }
                query.append(queryEnd).append(queryEnd2);
                break;
            case OUTGOING:
                // only outgoing
                query.append(select).append(uniquePersonnelOutgoingQuery)
                        .append(clauses.getOutgoing());

                if (includeInternal) {
                    query.append(union).append(select)
                            .append(uniquePersonnelInternalStarterQuery)
                            .append(clauses.getInternalStarter());
                }
                query.append(queryEnd).append(queryEnd2);

                break;
            case INCOMING:
                // only incoming
                query.append(select).append(uniquePersonnelIncomingQuery)
                        .append(clauses.getIncoming());
                if ( includeInternal ) {
                    query.append(union).append(select)
                            .append(uniquePersonnelInternalEndQuery)
                            .append(clauses.getInternalEnd());
                }
                query.append(queryEnd).append(queryEnd2);

                break;
            default:
                // unknown direction: no query
                query = new StringBuilder();
                break;
        }

        long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) && ( Objects.nonNull(request.getTop()) && (request.getPage() * request.getPerPage()) > request.getTop());

        // The org value filter acts on comp. Paging uses ReportHelper.resolveOffset and
        // resolveFetch after the ORDER BY, which SQL Server requires before OFFSET.
        query.append( CallListUtil.callDetailsOrgValueFilterWhereClause(request, false) ).append(queryEnd3).append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Marker replacement and the archive step run last, after every fragment and clause is in
        // place, so they cover the whole text.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", request.getBusyArrayStr()));
        query = utility.turnQueryIntoArchive(query, request);

        this.getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Builds the total used when personnel is hidden: countStart over countThen over per-direction
     * rows grouped by company and user. The text reads: WITH data, countStart, FROM (countThen
     * FROM (parts) tmp2 GROUP BY tmp2.companyid) tmp, then the org filter.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();

        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Custom grand totals extend countStart's select, and custom formulas extend countThen's
        // select, at the levels where their names are used.
        countQuery.append(clauses.getWithData())
                .append(countStart)
                .append(customGrandTotalColumnNames)
                .append(from)
                .append(countThen)
                .append(customColumnFormulasAndNames)
                .append(from);

        // Each part is grouped by its company and user columns right after its where clause. The
        // internal parts group by STARTERUSERID or ENDUSERID, and the union lines those up with
        // USERID by position.
        switch (request.getDirection()) {
            case ALL:
                // all are there
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.COMPANYID, co.COMPANYID, USERID")
                        .append(union)
                        .append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.COMPANYID, co.COMPANYID, USERID") ;
                // The starter and end parts are both added under direction ALL, so one internal
                // leg contributes to two companies' rows.
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERCOMPANYID, co.COMPANYID, STARTERUSERID")
                            .append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDCOMPANYID, co.COMPANYID, ENDUSERID");
                }
                // Closes tmp2 and tmp and then appends the org filter, which acts on the outer
                // select over tmp.
                countQuery.append(countEnd).append(countEnd2)
                        .append( CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                break;
            case OUTGOING:
                // only outgoing
                countQuery.append(countOutgoing)
                        .append(clauses.getOutgoing())
                        .append(groupBy)
                        .append("oc.COMPANYID, co.COMPANYID, USERID");
                if (includeInternal) {
                    countQuery.append(union)
                            .append(countInts)
                            .append(clauses.getInternalStarter())
                            .append(groupBy)
                            .append("ints.STARTERCOMPANYID, co.COMPANYID, STARTERUSERID");
                }
                countQuery.append(countEnd).append(countEnd2)
                        .append( CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                break;
            case INCOMING:
                // only incoming
                countQuery.append(countIncoming)
                        .append(clauses.getIncoming())
                        .append(groupBy)
                        .append("ic.COMPANYID, co.COMPANYID, USERID");
                if ( includeInternal ) {
                    countQuery.append(union)
                            .append(countInte)
                            .append(clauses.getInternalEnd())
                            .append(groupBy)
                            .append("inte.ENDCOMPANYID, co.COMPANYID, ENDUSERID");
                }
                countQuery.append(countEnd).append(countEnd2)
                        .append( CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                break;
            default:
                // unknown direction: no query
                countQuery = new StringBuilder();
                break;
        }
        countQuery = new StringBuilder(countQuery.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", request.getBusyArrayStr()));
        countQuery = utility.turnQueryIntoArchive(countQuery, request);

        this.getLogger().debug("QUERY:: " + countQuery.toString());

        return countQuery;
    }

    /**
     * Builds the paged company list when personnel is hidden. Each direction part is already
     * grouped per company by innerGroupBy; queryStart adds the parts up per company inside com,
     * and comp wraps the result for user columns, filter, order and paging.
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {

        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = 0;
        if (clauses.getHideCallCount())
            isHide = 1;

        String.valueOf((request.getPage().intValue() - 1) * request.getPerPage().intValue());

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula()).append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        StringBuilder userColumn = new StringBuilder();

        if (Objects.nonNull(request.getUserColumns())) {
            // Same user-column construction as in uniquePersonnelQueryBuilder, correlated on
            // comp.companyid and aliased with quoted optionalN names.
            userColumn.append(clauses.getWithData().isEmpty() ? " WITH " : " , ").append(userColumns).append("SELECT comp.*,");
            if (Objects.nonNull(request.getUserColumns())) {
                int index = 1;
                for (UserColumns column : request.getUserColumns()) {
                    String columnName = "optional" + index++;
                    String filterCondition = "";
                    String countCondition = "";

                    if (column.getTitle() != null) {
                        filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"
                                + CallListUtil.replaceParams(column.getTitle()) + "'";
                        countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '"
                                + CallListUtil.replaceParams(column.getTitle()) + "'";
                    } else if (column.getUserType() != null) {
                        filterCondition = "UL2.USERTYPE = " + column.getUserType();
                        countCondition = "UL.USERTYPE = " + column.getUserType();
                    } else if (column.getProfileId() != null) {
                        filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                        countCondition = "UL.PROFILEID = " + column.getProfileId();
                    }

                    userColumn.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL WHERE UL.COMPANYID = comp.companyid AND ")
                            .append(countCondition)
                            .append(") <= 3 THEN ")
                            .append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
                            .append("WHERE UL2.COMPANYID = comp.companyid AND ")
                            .append(filterCondition)
                            .append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
                            .append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.COMPANYID = comp.companyid AND ")
                            .append(filterCondition)
                            .append(") AS NVARCHAR) + ' kişi' END AS '")
                            .append(columnName).append("',");
                }
            }
        }

        // The filter's WITH data comes first, so the UserList expression and the outer select can
        // follow it in the same statement.
        query.append(clauses.getWithData());
        if (Objects.nonNull(request.getUserColumns())) {
            // drop the trailing comma of the last column
            userColumn.setLength(userColumn.length() - 1);

            query.append(userColumn).append(from);
        } else {
            query.append(select).append(all).append(from);
        }

        query.append(select);
        // queryStart opens com's outer select. queryEnd closes the union as com and groups it per
        // company, and queryEnd2 closes comp.
        query.append(queryStart)
                .append(customColumnFormulasAndNames)
                .append(from);

        switch (request.getDirection()) {
            case ALL:
                // all are there
                query.append(select);
                // In each part the where clause must come between the FROM fragment and
                // innerGroupBy.
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(innerGroupBy);

                query.append(union).append(select);
                query.append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(innerGroupBy);

                // The internal starter and end parts are appended only when includeInternal is
                // true, each grouped per company like the external parts.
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

                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            case OUTGOING:
                // only outgoing
                query.append(select);
                query.append(outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(innerGroupBy);

                if (includeInternal) {
                    query.append(union).append(select);
                    query.append(intsQuery)
                            .append(clauses.getInternalStarter())
                            .append(innerGroupBy);
                }

                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            case INCOMING:
                // only incoming
                query.append(select);
                query.append(incomingQuery)
                        .append(clauses.getIncoming())
                        .append(innerGroupBy);
                if ( includeInternal ) {
                    query.append(union).append(select);
                    query.append(inteQuery)
                            .append(clauses.getInternalEnd())
                            .append(innerGroupBy);
                }

                query.append(queryEnd);
                query.append(queryEnd2);
                break;
            default:
                // unknown direction: no query
                query = new StringBuilder();
                break;
        }

        long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) && ( Objects.nonNull(request.getTop()) && (request.getPage() * request.getPerPage()) > request.getTop());

        // The hidden flag is passed on, so sorts on the personnel columns, which are absent from
        // this query, order by companyname instead.
        query.append( CallListUtil.callDetailsOrgValueFilterWhereClause(request, false) ).append(queryEnd3).append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide).replace(":busyCode", request.getBusyArrayStr()));
        query = utility.turnQueryIntoArchive(query, request);


        this.getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    private StringBuilder reportDetailQueryDelegator(CallListReportNuxtRequest request) {

        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        //filters
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        // Each date is split at spaces and only the first piece is used. When dateStart or dateEnd
        // is null, the first entry of getDateRanges supplies it, so that list must not be empty in
        // that case.
        String[] start = Objects.nonNull(request.getDateStart()) ? request.getDateStart().split(" ") : request.getDateRanges().get(0).getStartDate().split(" ");
        String[] end = Objects.nonNull(request.getDateEnd()) ? request.getDateEnd().split(" ") : request.getDateRanges().get(0).getEndDate().split(" ");
        // dateDifference and the start and end pieces are passed to every getArrangedDateAddString
        // call in the month and quarter joins.
        Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);
        boolean isMonthBreakdown = request.getDetail().equals("months");
        boolean isQuarterBreakdown = request.getDetail().equals("quarters");
        boolean isHoursBreakdown = request.getDetail().equals("hours");
        // Builds the filters for the Dim_Date subqueries. getWhereClauseWithoutDate rewrites each
        // direction's clause, and the regex moves its column prefix to the subquery alias. \b
        // stops names that merely end in ic from being changed, so "WHERE ic.SITEID = 3" becomes
        // "WHERE ic1.SITEID = 3".
        String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString()).replaceAll("\\bic\\.", "ic1.");
        String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString()).replaceAll("\\boc\\.", "oc1.");
        String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString()).replaceAll("\\bints\\.", "ints1.");
        String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString()).replaceAll("\\binte\\.", "inte1.");


        //custom column names
        StringBuilder customColumnFormulasAndDetailNames = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customDetailColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each custom column adds three things: a detail formula named placeholder plus DETAIL, a
        // company formula named by the placeholder, and a grand total named GRANDTOTAL plus the
        // placeholder.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndDetailNames.append(", ").append(customColumnDefinition.getColumnDetailFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula())
                        .append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customDetailColumnNames.append(", ").append("SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") ").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL");

                customGrandTotalColumnNames.append(", ");
                // customTotalType 1 makes the grand total the sum of the detail column over all
                // rows, wrapped in ISNULL so an empty result gives 0. Any other type, or none,
                // uses the definition's own grand-total formula. For example, placeholder P1 gives
                // "ISNULL (SUM(P1DETAIL) OVER () , 0)  GRANDTOTALP1".
                if (Objects.nonNull(customColumnDefinition.getCustomTotalType()) && customColumnDefinition.getCustomTotalType().equals(1)) {
                    customGrandTotalColumnNames.append("ISNULL (SUM(").append(customColumnDefinition.getColumnPlaceholderName()).append("DETAIL").append(") OVER () ").append(", 0) ");
                } else {
                    customGrandTotalColumnNames.append(customColumnDefinition.getGrandTotalColumnFormula());
                }
                customGrandTotalColumnNames.append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        //main query
        StringBuilder query = new StringBuilder();

        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }

        String limitOffset = String.valueOf((request.getPage() - 1) * request.getPerPage());

        // @limit is request.getRow(), or 5 when that is null. The callType and callDir breakdowns
        // use 20 instead. For example, a months breakdown with row 3 gives "DECLARE @limit int =
        // 3; ".
        query.append(declareLimit)
                .append(!request.getDetail().equals("callType") && !request.getDetail().equals("callDir") ? (Objects.nonNull(request.getRow()) ? request.getRow() : 5) : 20)
                .append("; ");

        StringBuilder userColumn = new StringBuilder();
        // user columns
        if (Objects.nonNull(request.getUserColumns())) {

            // The query here always starts with the HUNT expression, so UserList always joins the
            // WITH list with a comma. The select that follows keeps every column of F with SELECT
            // *.
            userColumn.append(" , ").append(userColumns).append(" SELECT *,");
            if (Objects.nonNull(request.getUserColumns())) {
                int index = 1;

                for (UserColumns column : request.getUserColumns()) {
                    String columnName = "optional" + (index++);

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


                    // The columns correlate on F.COMPANYID, because in this branch the user-column
                    // select is the one reading F. Their optionalN aliases are written without
                    // quotes.
                    userColumn.append(" CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL WHERE UL.COMPANYID = F.COMPANYID AND ")
                            .append(countCondition)
                            .append(") <= 3 THEN ")
                            .append("STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 ")
                            .append("WHERE UL2.COMPANYID = F.COMPANYID AND ")
                            .append(filterCondition)
                            .append(" ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') ")
                            .append("ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 WHERE UL2.COMPANYID = F.COMPANYID AND ")
                            .append(filterCondition)
                            .append(") AS NVARCHAR) + ' kişi' END AS ")
                            .append(columnName)
                            .append(",");
                }

            }
        }

        // Direction 0 takes incoming, outgoing and, when included, both internal sides; 1 takes
        // outgoing and the starter side; 2 takes incoming and the end side. The same choice is
        // made in HUNT, GRANDTOTAL and the main union, so all three count the same legs.
        switch (request.getDirection()) {
            case 0 -> {
                //GENEL
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData())
                            .append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }
                // In HUNT, the first select names the columns USERID and COMPANYID. The later
                // parts select their own user and company columns, and UNION ALL places them under
                // those names by position.
                query.append(fromIncomingcalls)
                        .append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy)
                        .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID, COMPANYID ").append(fromOutgoingcalls).append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERCOMPANYID ")
                            .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ")
                            .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDCOMPANYID ").append(fromInternalEnd)
                            .append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
                }
                // Closes HUNT and opens GRANDTOTAL over the same legs, grouped without the
                // company.
                query.append(uniquePersonnalCountFinal)
                        .append(withGrandTotalUniquePersonnel)
                        .append(fromIncomingcalls).append(clauses.getIncoming())
                        .append(groupByGrandTotal)
                        .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END  AS USERID ").append(fromOutgoingcalls).append(clauses.getOutgoing()).append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID ").append(fromInternalStarter)
                            .append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, ANSWERCODE ")
                            .append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ").append(fromInternalEnd)
                            .append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                // Closes B, then C, then the GRANDTOTAL expression, in that order.
                query.append(")")
                        .append(" B ").append(")C").append(" ")
                        .append(") ");
                // With user columns, their select becomes the outermost select over F, and no
                // custom column formulas are added. Without them, two SELECT * wrappers carry the
                // custom grand totals and formulas, and closeCustomColumns closes them at the end.
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select).append(all)
                            .append(customGrandTotalColumnNames)
                            .append(from)
                            .append(select).append(all).append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames)
                            .append(from)
                            .append(select).append(all);
                }

                // Chooses the G start, the numbering level and the window level by breakdown kind.
                // Days and hours keep DETAIL unmerged, months and quarters carry YEAR, and all
                // others merge details past @limit under 'DIGER'. The group-by fragments at the
                // end of the branch are chosen by the same tests, so the select keys and group
                // keys match.
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        //ANA QUERY PARCALARI
                        .append((request.getDetail().equals("days") || isHoursBreakdown) ? detailStartQueryWithoutDiger : (!isMonthBreakdown && !isQuarterBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append((!isMonthBreakdown && !isQuarterBreakdown) ? detailMainQuery1 : detailMainQueryYear).append((!isMonthBreakdown && !isQuarterBreakdown) ? detailMainQuery : detailMainQueryYears)
                        .append(detailsContinue).append((isMonthBreakdown || isQuarterBreakdown) ? ", YEAR " : "").append(from);


                //OUTGOING
                query.append(select)
                        .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                        .append(detailsOutgoingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append((isMonthBreakdown || isQuarterBreakdown) ? detailOutgoingFromDimDate : detailOutgoingFrom);
                // Other breakdowns read the leg table with the join from getRowDetailTableJoin and
                // the plain where clause. Months and quarters take the Dim_Date path instead: the
                // subquery date condition from part 1, the rewritten filter joined with AND, the
                // LEFT JOIN bounded by part 2 and matched to the company, the original clause with
                // WHERE turned into AND, then part 3.
                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                } else {
                    // A rewritten filter that starts with WHERE is turned to AND, so it continues
                    // the subquery's date condition. The original clause, still using the oc
                    // prefix, continues the LEFT JOIN's ON condition.
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON co.COMPANYID = occ.COMPANYID")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COMPANYID = oc.COMPANYID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }
                // groupByInner and the detail group columns close this part on both paths.
                query.append(groupByInner)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                //INCOMING
                query.append(union).append(select)
                        .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                        .append(detailsIncomingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append((isMonthBreakdown || isQuarterBreakdown) ? detailIncomingFromDimDate : detailIncomingFrom);

                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON co.COMPANYID = icd.COMPANYID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COMPANYID = ic.COMPANYID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }
                query.append(groupByInner)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                // Both internal sides follow the same two paths as the outgoing and incoming
                // parts, using their own aliases and company columns.
                if (includeInternal) {
                    //INTERNAL - STARTER
                    query.append(union)
                            .append(select)
                            .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                            .append(detailsintsQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append((isMonthBreakdown || isQuarterBreakdown) ? detailIntsFromDimDate : detailIntsFrom);

                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsc ON co.COMPANYID = intsc.STARTERCOMPANYID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND co.COMPANYID = ints.STARTERCOMPANYID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(groupByInner)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));


                    //INTERNALEND
                    query.append(union).append(select)
                            .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                            .append(detailsInteQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append((isMonthBreakdown || isQuarterBreakdown) ? detailInteFromDimDate : detailInteFrom);

                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intec ON co.COMPANYID = intec.ENDCOMPANYID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND co.COMPANYID = inte.ENDCOMPANYID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }

                    query.append(groupByInner)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }


                //GROUP BYS
                query.append(isMonthBreakdown || isQuarterBreakdown ? groupByDetailsComYear : groupByDetailsCom)
                        .append(isMonthBreakdown || isQuarterBreakdown ? groupByDetailsYears : groupByDetails)
                        .append((request.getDetail().equals("days") || isHoursBreakdown) ? groupByDetailsDetailWithoutDiger : (!isMonthBreakdown && !isQuarterBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isMonthBreakdown || isQuarterBreakdown ? groupByDetails2Year : groupByDetails2);

                //close custom columns
                query.append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);

            }
            // Outgoing only, plus the internal starter side when included. It is built like
            // direction 0, but without the incoming and end parts in HUNT, GRANDTOTAL and the main
            // union.
            case 1 -> {
                //GIDEN
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData())
                            .append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }

                // HUNT here counts only outgoing answered users and, when included, starter-side
                // internal users.
                query.append(fromOutgoingcalls)
                        .append(clauses.getOutgoing()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID, STARTERCOMPANYID ")
                            .append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal)
                        .append(withGrandTotalUniquePersonnel)
                        .append(fromOutgoingcalls).append(clauses.getOutgoing())
                        .append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END  AS STARTERUSERID ").append(fromInternalStarter).append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, ANSWERCODE ");
                }
                query.append(")")
                        .append(" B )C").append(" ")
                        .append(") ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select).append(all).append(customGrandTotalColumnNames).append(from).append(select).append(all).append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames).append(from)
                            .append(select).append(all);
                }
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append((request.getDetail().equals("days") || isHoursBreakdown) ? detailStartQueryWithoutDiger : (!isMonthBreakdown && !isQuarterBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append((!isMonthBreakdown && !isQuarterBreakdown) ? detailMainQuery1 : detailMainQueryYear).append((!isMonthBreakdown && !isQuarterBreakdown) ? detailMainQuery : detailMainQueryYears)
                        .append(detailsContinue).append((isMonthBreakdown || isQuarterBreakdown) ? ", YEAR " : "").append(from)


                        //OUTGOING
                        .append(select)
                        .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                        .append(detailsOutgoingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                        .append((isMonthBreakdown || isQuarterBreakdown) ? detailOutgoingFromDimDate : detailOutgoingFrom);

                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(outgoingWhereClause.trim().startsWith("WHERE") ? outgoingWhereClause.replace("WHERE", " AND ") : outgoingWhereClause)
                            .append(") occ ON co.COMPANYID = occ.COMPANYID")
                            .append(outgoingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COMPANYID = oc.COMPANYID")
                            .append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }
                query.append(groupByInner)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));

                if (includeInternal) {
                    //INTERNAL - STARTER
                    query.append(union).append(select)
                            .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                            .append(detailsintsQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                            .append((isMonthBreakdown || isQuarterBreakdown) ? detailIntsFromDimDate : detailIntsFrom);
                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalStartWhereClause.trim().startsWith("WHERE") ? internalStartWhereClause.replace("WHERE", " AND ") : internalStartWhereClause)
                                .append(") intsc ON co.COMPANYID = intsc.STARTERCOMPANYID")
                                .append(internalStarterJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND co.COMPANYID = ints.STARTERCOMPANYID")
                                .append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }
                    query.append(groupByInner)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
                }

                //GROUP BYS
                query.append(isMonthBreakdown || isQuarterBreakdown ? groupByDetailsComYear : groupByDetailsCom)
                        .append(isMonthBreakdown || isQuarterBreakdown ? groupByDetailsYears : groupByDetails)
                        .append((request.getDetail().equals("days") || isHoursBreakdown) ? groupByDetailsDetailWithoutDiger : (!isMonthBreakdown && !isQuarterBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isMonthBreakdown || isQuarterBreakdown ? groupByDetails2Year : groupByDetails2);

                //close custom columns
                query.append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);
            }
            // Incoming only, plus the internal end side when included. It is otherwise built like
            // direction 0.
            case 2 -> {
                //Gelen
                if (!clauses.getWithData().isEmpty()) {
                    query.append(clauses.getWithData())
                            .append(withUniqueCountAswithdata);
                } else {
                    query.append(withUniqueCountAs);
                }

                // HUNT here counts only incoming answered users and, when included, end-side
                // internal users.
                query.append(fromIncomingcalls)
                        .append(clauses.getIncoming()).append(uniquePersonnalCountGroupBy);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID, ENDCOMPANYID ")
                            .append(fromInternalEnd)
                            .append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
                }
                query.append(uniquePersonnalCountFinal)
                        .append(withGrandTotalUniquePersonnel)
                        .append(fromIncomingcalls).append(clauses.getIncoming())
                        .append(groupByGrandTotal);
                if (includeInternal) {
                    query.append(union).append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END  AS ENDUSERID ").append(fromInternalEnd).append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ANSWERCODE ");
                }
                query.append(")")
                        .append(" B )C").append(" ")
                        .append(") ");
                if (Objects.nonNull(request.getUserColumns())) {
                    userColumn.setLength(userColumn.length() - 1);
                    query.append(userColumn);
                } else {
                    query.append(select).append(all).append(customGrandTotalColumnNames)
                            .append(from).append(select).append(all).append(customColumnFormulasAndDetailNames).append(customColumnFormulasAndNames).append(from)
                            .append(select).append(all);
                }
                query.append(detailGrandTotalQuery)
                        .append(ratioDetail)
                        .append((request.getDetail().equals("days") || isHoursBreakdown) ? detailStartQueryWithoutDiger : (!isMonthBreakdown && !isQuarterBreakdown) ? detailStartQuery1 : detailStartYear)
                        .append(detailStartQuery)
                        .append((!isMonthBreakdown && !isQuarterBreakdown) ? detailMainQuery1 : detailMainQueryYear).append((!isMonthBreakdown && !isQuarterBreakdown) ? detailMainQuery : detailMainQueryYears)
                        .append(detailsContinue).append((isMonthBreakdown || isQuarterBreakdown) ? ", YEAR " : "").append(from)

                        //INCOMING
                        .append(select)
                        .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                        .append(detailsIncomingQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                        .append((isMonthBreakdown || isQuarterBreakdown) ? detailIncomingFromDimDate : detailIncomingFrom);

                if (!isMonthBreakdown && !isQuarterBreakdown) {
                    query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming());
                } else {
                    query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                            .append(incomingWhereClause.trim().startsWith("WHERE") ? incomingWhereClause.replace("WHERE", " AND ") : incomingWhereClause)
                            .append(") icd ON co.COMPANYID = icd.COMPANYID")
                            .append(incomingJoinQuery)
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                            .append(" AND co.COMPANYID = ic.COMPANYID")
                            .append(clauses.getIncoming().toString().replace("WHERE", " AND "))
                            .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                }
                query.append(groupByInner)
                        .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));

                if (includeInternal) {
                    //INTERNALEND
                    query.append(union).append(select)
                            .append((isMonthBreakdown || isQuarterBreakdown) ? yearQuery : "")
                            .append(detailsInteQuery.toString().replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                            .append((isMonthBreakdown || isQuarterBreakdown) ? detailInteFromDimDate : detailInteFrom);

                    if (!isMonthBreakdown && !isQuarterBreakdown) {
                        query.append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd());
                    } else {
                        query.append(dateReportUtility.getArrangedDateAddString(dateDifference, 1, start, end))
                                .append(internalEndWhereClause.trim().startsWith("WHERE") ? internalEndWhereClause.replace("WHERE", " AND ") : internalEndWhereClause)
                                .append(") intec ON co.COMPANYID = intec.ENDCOMPANYID")
                                .append(internalEndJoinQuery)
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 2, start, end))
                                .append(" AND co.COMPANYID = inte.ENDCOMPANYID")
                                .append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
                                .append(dateReportUtility.getArrangedDateAddString(dateDifference, 3, start, end));
                    }
                    query.append(groupByInner)
                            .append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
                }

                //GROUP BYS
                query.append(isMonthBreakdown || isQuarterBreakdown ? groupByDetailsComYear : groupByDetailsCom)
                        .append(isMonthBreakdown || isQuarterBreakdown ? groupByDetailsYears : groupByDetails)
                        .append((request.getDetail().equals("days") || isHoursBreakdown) ? groupByDetailsDetailWithoutDiger : (!isMonthBreakdown && !isQuarterBreakdown) ? groupByDetailsDetail : groupByDetailsYear)
                        .append(isMonthBreakdown || isQuarterBreakdown ? groupByDetails2Year : groupByDetails2);

                //close custom columns
                query.append(Objects.nonNull(request.getUserColumns()) ? "" : closeCustomColumns);
            }
            default -> query = new StringBuilder();
        }

        //FILTER
        long reportSize = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();


        // The text from setDetailsOrderAndSort has no ORDER BY of its own, so orderBy comes first.
        // OFFSET and FETCH count breakdown rows, not companies, so one company's rows can span two
        // pages.
        query.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                .append(orderBy).append(setDetailsOrderAndSort(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");


        // Replacement runs after all :detail substitutions and fragments are in place, so markers
        // from every fragment and clause are covered.
        query = new StringBuilder(query.toString().replace(":hidecallcount", ("" + isHide)).replace(":busyCode", request.getBusyArrayStr()));

        query = utility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

// Direction 0 is all calls, 1 outgoing and 2 incoming.
private StringBuilder personnelPieChart(CallListReportNuxtRequest request) {

    // Counts, per company, the distinct users with an answered leg over the requested directions.
    // The text is returned as assembled, without marker replacement or turnQueryIntoArchive.
    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    // Internal sides are added whenever the request shows internal calls.
    boolean isShowInternalCalls = request.isShowInternalCalls();
    switch (request.getDirection()) {
        case ALL:
            // Each part selects the answered user id and the company id, grouped by company,
            // answer code and user.
            query.append(piePersonnelChart).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID"
                            + ", COMPANYID FROM Incomingcalls ic ").append(clauses.getIncoming())
                    .append(piePersonnelChartContinue).append(union)
                    .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID"
                            + ", COMPANYID FROM Outgoingcalls oc ").append(clauses.getOutgoing())
                    .append(piePersonnelChartContinue);
            // The internal parts group by their own starter or end columns instead of using
            // piePersonnelChartContinue.
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID"
                                     + ", STARTERCOMPANYID FROM Internalcalls ints ")
                     .append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ")
                     .append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID"
                                     + ", ENDCOMPANYID FROM Internalcalls inte ")
                     .append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
            }
            // Ordering by the count, descending, puts the company with the most distinct answering
            // users first.
            query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case OUTGOING:
            query.append(piePersonnelChart).append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID"
                            + ", COMPANYID FROM  Outgoingcalls oc ").append(clauses.getOutgoing())
                    .append(piePersonnelChartContinue);
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID"
                                     + ", STARTERCOMPANYID FROM Internalcalls ints ")
                     .append(clauses.getInternalStarter()).append("GROUP BY STARTERUSERID, STARTERCOMPANYID, ANSWERCODE ");
            }
            query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case INCOMING:
            query.append(piePersonnelChart).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID"
                            + ", COMPANYID FROM Incomingcalls ic ").append(clauses.getIncoming())
                    .append(piePersonnelChartContinue);
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID"
                                     + ", ENDCOMPANYID FROM Internalcalls inte ")
                     .append(clauses.getInternalEnd()).append("GROUP BY ENDUSERID, ENDCOMPANYID, ANSWERCODE ");
            }
            query.append(piePersonnelChartFinal).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");

            break;
        default:
            query = new StringBuilder();
            break;
    }

    getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
    return query;
}

/**
 * Distinct answered users per DETAIL value. In each part, :detail is replaced with the direction's
 * expression, and the part gets the detail join and the detail group columns.
 */
private StringBuilder personnelPieChartForBreakdown(CallListReportNuxtRequest request) {

    CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
    StringBuilder query = new StringBuilder();
    boolean isShowInternalCalls = request.isShowInternalCalls();
    switch (request.getDirection()) {
        case ALL:
            // :detail is replaced inside the Java literal before it is appended, so each direction
            // uses its own expression from getRowDetailColumnName. Each part is grouped by
            // ANSWERCODE plus the detail group columns.
            query.append(piePersonnelChartBreakdown).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID , :detail AS DETAIL FROM Incomingcalls ic "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING")).append(union)
                    .append("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM Outgoingcalls oc "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
            // Both internal sides are added under direction ALL, each with its own detail
            // expression, join and group columns.
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"))
                     .append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
            }
            // Closes B and groups by DETAIL, then orders by the count, descending.
            query.append(piePersonnelChartFinalBreakdown).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case OUTGOING:
            query.append(piePersonnelChartBreakdown).append("CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, :detail AS DETAIL FROM  Outgoingcalls oc "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "OUTGOING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "OUTGOING")).append(clauses.getOutgoing())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "OUTGOING"));
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls ints "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "STARTERINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "STARTERINTERNAL")).append(clauses.getInternalStarter())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "STARTERINTERNAL"));
            }
            query.append(piePersonnelChartFinalBreakdown).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");
            break;

        case INCOMING:
            query.append(piePersonnelChartBreakdown).append("CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, :detail AS DETAIL FROM Incomingcalls ic "
                            .replace(":detail", CallListUtil.getRowDetailColumnName(request, "INCOMING")))
                    .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "INCOMING")).append(clauses.getIncoming())
                    .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "INCOMING"));
            if (isShowInternalCalls) {
                query.append(union)
                     .append("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, :detail AS DETAIL FROM Internalcalls inte "
                                     .replace(":detail", CallListUtil.getRowDetailColumnName(request, "ENDINTERNAL")))
                     .append(CallListUtil.getRowDetailTableJoin(request.getDetail(), "ENDINTERNAL")).append(clauses.getInternalEnd())
                     .append(piePersonnelChartContinueBreakdown).append(CallListUtil.getRowDetailGroupByClause(request.getDetail(), "ENDINTERNAL"));
            }
            query.append(piePersonnelChartFinalBreakdown).append(orderBy).append("UNIQUEPERSONCOUNTBYORGANIZATION DESC");

            break;
        default:
            query = new StringBuilder();
            break;
    }

    getLogger().debug("QUERYUNIQEPERSONNEL:: " + query.toString());
    query = new StringBuilder(query.toString());
    return query;
}

/**
 * Maps a front-end sort field to an ORDER BY key. Only fixed column names from this switch enter
 * the SQL, never the raw sort text. The result has no "ORDER BY" keyword, so the caller must
 * supply it. A null tempSort falls back to companyname ascending.
 */
private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort, boolean isUniquePersonnelHidden) {
    StringBuilder orderKey = new StringBuilder();
    switch (tempSort == null ? "" : tempSort) {
        case "organization":
            // The direction is DESC when the raw sort starts with "-", and ASC otherwise, so
            // "-organization" gives "companyname DESC". getSort must not be null in any named
            // case, because each calls startsWith on it.
            orderKey.append("companyname ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "organizationCode":
            orderKey.append("COMPANYCODE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "callCount":
            orderKey.append("CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "legCount":
            orderKey.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "answeredCallCount":
            orderKey.append("answeredcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "answeredCallRatioStr":
            orderKey.append("answeredcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgResponseTime":
            // avgResponseTime orders by ANSWER10CALLSUM, the average per answered leg from
            // queryStart or uniquePersonnelQueryStart.
            orderKey.append("ANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "missedCallCount":
            orderKey.append("missedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "missedCallRatioStr":
            orderKey.append("missedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "unansweredCallCount":
            orderKey.append("usermissedcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "unansweredCallRatioStr":
            orderKey.append("usermissedcallratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgUnansweredTime":
            orderKey.append("NOTANSWER10CALLSUM ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "shortDurationCallCount":
            orderKey.append("shortAnsweredCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "shortDurationCallRatioStr":
            orderKey.append("shortAnsweredRatio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "busyCount":
            orderKey.append("busycount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "busyRatioStr":
            orderKey.append("busyratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "faultCount":
            orderKey.append("faultcount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "faultRatioStr":
            orderKey.append("faultratio ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "duration":
            orderKey.append("duration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgDuration":
            orderKey.append("avgduration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "cost":
            orderKey.append("cost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgCost":
            orderKey.append("avgcost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "uniquePersonnelCount":
            // When personnel is hidden, the list has no uniquePersonnelCount or
            // avgDurationPersonnel column, so these keys order by companyname in the requested
            // direction instead.
            orderKey.append(isUniquePersonnelHidden ? " companyname " : "uniquePersonnelCount ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        case "avgDurationPerPerson":
            orderKey.append(isUniquePersonnelHidden ? " companyname " : "avgDurationPersonnel ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
            break;
        default:
            // Custom columns can be sorted only by the names optional1 to optional5, and only when
            // the request has custom column definitions. Any other key here falls back to
            // companyname ascending.
            if (request.isHasCustomColumnDefinitions()) {
                if ("optional1".equals(tempSort)) {
                    orderKey.append("optional1").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional2".equals(tempSort)) {
                    orderKey.append("optional2").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional3".equals(tempSort)) {
                    orderKey.append("optional3").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional4".equals(tempSort)) {
                    orderKey.append("optional4").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                } else if ("optional5".equals(tempSort)) {
                    orderKey.append("optional5").append(request.getSort().startsWith("-") ? " DESC" : " ASC");
                }
                if (orderKey.isEmpty()) {
                    orderKey.append(" companyname ASC");
                }
            } else {
                // Without custom definitions, every unknown key, including optionalN, sorts by
                // companyname ascending.
                orderKey.append(" companyname ").append("asc");
            }
            break;

    }
    return orderKey;

}
}
