/*
 * Builds SQL Server call-report queries by joining fixed SQL fragments held in final fields. It
 * runs them through a named-parameter wrapper around the injected JdbcTemplate and maps each row
 * to CallDirectionNuxtEntity. getPersonCallList uses reportBuilder, whose query unions per-leg
 * rows from the outgoing, incoming and, when requested, internal call tables, then totals them per
 * user and call-direction type with per-user totals, ratios and grand totals. getInternalPieChart
 * uses incomingOutgoingQueryBuilder, which returns aggregate rows labelled External or Internal.
 * Both paths bind their values through queryParameters, and setOrderAndSort supplies the per-user
 * report's ORDER BY.
 */
package com.evberex.communicationsuite.repositories.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionPersonNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. Lombok generates its constructor, which receives the JdbcTemplate. The
 * fragment fields are only read after construction: each query is assembled in a fresh
 * StringBuilder that copies them in, so every call reuses them unchanged.
 */
@Repository
@AllArgsConstructor
public class CallDirectionPersonNuxtRepository implements ICallDirectionPersonNuxtRepository, LoggerSupport {

	/**
	 * Wrapped in a new NamedParameterJdbcTemplate on each query, so the :busyCode, :startDate and
	 * :endDate placeholders in the fragments are bound by name.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Direction codes compared with request.getDirection(). Any other value leaves reportBuilder
	 * with an empty query, and incomingOutgoingQueryBuilder appends nothing.
	 */
	private static final int ALL = 0;
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;
	/**
	 * UNION ALL rather than UNION, so identical rows from different branches are not merged before
	 * they are counted. With UNION, two legs that match in every selected column would add one to
	 * LEGCOUNT instead of two, and two equal External aggregates in the pie chart would collapse
	 * into one.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ALL ");

	private final StringBuilder usersCountLimit = new StringBuilder("DECLARE @limit int = 99; ");

	/**
	 * Every union branch is beginInnerSelect, then one CALLDIRTYPE fragment ending in a comma,
	 * then a body such as outgoingSelect. USERNAME falls back to the user id as text when
	 * FIRSTNAME is null. All later windows partition by this name and USERID, so users with the
	 * same first name keep apart.
	 */
	private final StringBuilder beginInnerSelect = new StringBuilder(
		" SELECT COALESCE(u.FIRSTNAME, CAST(u.USERID AS VARCHAR)) AS USERNAME, ");

	/**
	 * Plain labels. The internal branches fall back to them when showDetails is neither 1 nor 2,
	 * so internal starter legs then share the Outgoing totals with external legs, and end legs
	 * share the Incoming totals.
	 */
	private final StringBuilder outgoingNoDetailShow = new StringBuilder(" 'Outgoing' AS CALLDIRTYPE, ");

	private final StringBuilder incomingNoDetailShow = new StringBuilder(" 'Incoming' AS CALLDIRTYPE, ");

	/**
	 * Used when showDetails is 1. The external branches take these labels only when internal calls
	 * are shown, and the internal branches always do, so external and internal legs become
	 * separate CALLDIRTYPE rows instead of one Outgoing or Incoming row.
	 */
	private final StringBuilder outgoingDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_external' AS CALLDIRTYPE, ");

	private final StringBuilder incomingDetailRowShowDetail1 = new StringBuilder(" 'Incoming_external' AS CALLDIRTYPE, ");

	private final StringBuilder internalStartDetailRowShowDetail1 = new StringBuilder(" 'Outgoing_Internal' AS CALLDIRTYPE, ");

	private final StringBuilder internalEndDetailRowShowDetail1 = new StringBuilder(" 'Incoming_Internal' AS CALLDIRTYPE, ");

	/**
	 * For showDetails 2, the label comes from each leg's own CALLDIRTYPE column cast to text with
	 * a suffix. A stored value v gives 'v Outgoing', so legs are split by their stored value as
	 * well as by direction.
	 */
	private final StringBuilder outgoingDetailRowShowDetail2 = new StringBuilder(
		" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Outgoing') AS CALLDIRTYPE, ");

	private final StringBuilder incomingDetailRowShowDetail2 = new StringBuilder(
		" CONCAT(CAST(CALLDIRTYPE AS VARCHAR), ' Incoming') AS CALLDIRTYPE, ");

	/**
	 * For showDetails 2, the internal branches use these fixed literals instead of a value taken
	 * from the leg.
	 */
	private final StringBuilder internalStartDetailRowShowDetail2 = new StringBuilder(" '6' AS CALLDIRTYPE, ");

	private final StringBuilder internalEndDetailRowShowDetail2 = new StringBuilder(" '7' AS CALLDIRTYPE, ");

	/**
	 * Closes combineSelect's derived table as pers and sums its rows per label. Only the ALL
	 * direction of the pie chart uses it, which merges the incoming and outgoing aggregates into
	 * one External row and both internal sides into one Internal row.
	 */
	private final StringBuilder groupBy = new StringBuilder(" )pers GROUP BY CALLDIRTYPE ");

	/**
	 * Aggregates without GROUP BY, so this branch yields exactly one row even when no leg matches.
	 * COUNT is then 0 and the SUMs are NULL, which rs.getLong and rs.getDouble read as 0.
	 * missedcount covers ANSWERCODE 20 to 29 that is neither a fault nor busy. The explicit IS
	 * NULL test is needed because NOT IN on a NULL cause code is unknown rather than true.
	 * answeredinduration is the start-to-end span minus DURATION: a 40-second span with DURATION
	 * 30 adds 10.
	 */
	private final StringBuilder outgoingSelectInt = new StringBuilder(
		"SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
			"SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
			"SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
			"SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
			"SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
			"SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
			"OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
			"SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, " +
			"SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration FROM Outgoingcalls oc ");

	/**
	 * Same aggregates as outgoingSelectInt, over Incomingcalls. Also labelled External, so the two
	 * directions merge under combineSelect. Its WHERE clause comes from clauses.getIncoming().
	 */
	private final StringBuilder incomingSelectInt = new StringBuilder(
		"SELECT 'External' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount, " +
			"SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
			"SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
			"SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
			"SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
			"SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
			"OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
			"SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, " +
			"SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration FROM Incomingcalls ic ");

	/**
	 * Internal-call aggregate for the starter side. callCount is a constant 0 here, so the
	 * COMPANY1ST count comes only from the external branches. The row filter is appended from
	 * clauses.getInternalStarter().
	 */
	private final StringBuilder internalStarterSelectInt = new StringBuilder(
		"SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, " +
			"SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
			"SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
			"SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
			"SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
			"SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
			"OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
			"SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, " +
			"SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration FROM Internalcalls ints ");

	/**
	 * Same aggregate for the end side of internal calls, over the alias inte, filtered by
	 * clauses.getInternalEnd().
	 */
	private final StringBuilder internalEndSelectInt = new StringBuilder(
		"SELECT 'Internal' AS CALLDIRTYPE, count(*) AS COUNT, SUM(CAST( 0 AS int)) AS callCount, " +
			"SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, " +
			"SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, " +
			"SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault, " +
			"SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, " +
			"SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) " +
			"OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, " +
			"SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, " +
			"SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration FROM Internalcalls inte ");

	/**
	 * Outer select for the ALL pie chart. It re-sums the branch rows so that each label yields one
	 * row; the derived table opened here is closed by groupBy.
	 */
	private final StringBuilder combineSelect = new StringBuilder(
		"SELECT CALLDIRTYPE, SUM(pers.count)           AS COUNT, SUM(pers.callCount)       AS callCount, SUM(pers.duration)        AS duration, SUM(pers.cost)            AS cost, SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, " +
			"SUM(shortansweredcount)   AS shortansweredcount, SUM(isfault)              AS isfault, SUM(bcount)               AS bcount,SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM(unansweredinduration) " +
			"AS unansweredinduration FROM ( ");

	/**
	 * Body of one per-leg union branch. LEGCOUNT is 1 and the outcome columns are 0/1 flags, so
	 * the window SUMs in select turn them into counts. Users and their default site are LEFT
	 * JOINed, so a leg with no matching user keeps a NULL USERID. UNANSWEREDDURATION needs
	 * STARTDATETIME before ENDDATETIME, so a zero-length unanswered leg adds 0. DEPARTMENT calls a
	 * database function per leg with the bound report dates. NOLOCK reads the table without taking
	 * shared locks.
	 */
	private final StringBuilder outgoingSelect = new StringBuilder(
		" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST  AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) " +
			"THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END       AS ISFAULT, " +
			"CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND ANSWERCODE<30 AND ISFAULT != 1 AND " +
			"(CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s.SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u" +
			".USERID, :startDate, :endDate) AS DEPARTMENT FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Users u ON oc.USERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

	/**
	 * Incoming counterpart of outgoingSelect; the user comes from ic.USERID.
	 */
	private final StringBuilder incomingSelect = new StringBuilder(
		" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) " +
			"THEN (DATEDIFF(SECOND, " +
			"STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END " +
			"      AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND " +
			"ANSWERCODE<30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s" +
			".SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u.USERID, :startDate, :endDate) AS DEPARTMENT FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Users u " +
			"ON ic.USERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

	/**
	 * Internal legs attributed to the user who started them, through STARTERUSERID.
	 */
	private final StringBuilder innerSelectForStarterInternal = new StringBuilder(
		" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN " +
			"(DATEDIFF(SECOND, " +
			"STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END " +
			"      AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND " +
			"ANSWERCODE<30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s" +
			".SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u.USERID, :startDate, :endDate) AS DEPARTMENT FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN " +
			"Users u ON ints.STARTERUSERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

	/**
	 * Internal legs attributed to the user at the other end, through ENDUSERID. When both internal
	 * branches are unioned, an internal call between two users can be counted once for each of
	 * them.
	 */
	private final StringBuilder innerSelectForEndInternal = new StringBuilder(
		" 1 AS LEGCOUNT, CASE WHEN (ANSWERCODE != 10) THEN 1 ELSE 0 END AS UNANSWERED, DURATION AS DURATION, COST AS COST, CASE WHEN ANSWERCODE = 10 THEN 1 ELSE 0 END  AS ANSWEREDCOUNT, CASE WHEN (ANSWERCODE = 10) THEN " +
			"(DATEDIFF(SECOND, " +
			"STARTDATETIME, ENDDATETIME)) - DURATION  ELSE 0 END AS ANSWER10CALL, CASE WHEN (ANSWERCODE != 10 AND STARTDATETIME < ENDDATETIME) THEN (DATEDIFF(SECOND, STARTDATETIME, ENDDATETIME)) - DURATION ELSE 0 END AS UNANSWEREDDURATION, CASE WHEN ISFAULT = 1 THEN 1 ELSE 0 END " +
			"      AS ISFAULT, CASE WHEN CAST(CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END  AS BCOUNT, CASE WHEN ANSWERCODE >= 30 THEN 1 ELSE 0 END  AS SHORTDURATIONCOUNT, CASE WHEN (ANSWERCODE >= 20 AND " +
			"ANSWERCODE<30 AND ISFAULT != 1 AND (CAST(CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END  AS USERMISSEDCOUNT, u.USERID AS USERID, u.TITLE as TITLE, s" +
			".SITENAME AS SITE, u.EMPLOYEERECORDNUMBER as EMPLOYEERECORDNUMBER, dbo.users_departments_with_time_with_user_id(u.USERID, :startDate, :endDate) AS DEPARTMENT FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Users " +
			"u ON inte.ENDUSERID = u.USERID LEFT JOIN Sites s ON u.DEFAULTSITEID= s.SITEID ");

	/**
	 * Opens six nested SELECTs, innermost last. In order: per-leg window totals by user and type,
	 * kept DISTINCT; a projection of those totals; ROW_NUMBER per user; CALLDIRROWNO and
	 * DISTINCTCALLDIRCOUNT (the user's highest ROWNO); per-user totals partitioned by that count,
	 * which is constant per user, plus per-row ratios; and the outer grouping with averages.
	 * Ratios fall to 1 when the count equals the legs: 7 answered of 10 gives 0.7000, 10 of 10
	 * takes ELSE 1, and 0 of 10 gives 0.
	 */
	private final StringBuilder select = new StringBuilder(
		" SELECT USERNAME AS USERNAMES, USERID AS USERID,  TITLE AS TITLE, EMPLOYEERECORDNUMBER AS EMPLOYEERECORDNUMBER, SITE AS SITE, DEPARTMENT AS DEPARTMENT,  " +
			"CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END CALLDIRTYPE,  SUM(TOTALLEGCOUNT)      TOTALLEGCOUNT,  CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALDURATION) / " +
			"(SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATION,  SUM(TOTALDURATION)      TOTALDURATION,  CASE WHEN SUM(TOTALANSWEREDCOUNT) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) " +
			"/ CAST(SUM(TOTALANSWEREDCOUNT) AS float)  END AS ANSWER10CALLSUM, CASE WHEN SUM(TOTALUNANSWERED) = 0 THEN 0 ELSE CAST(SUM(TOTALUNANSWEREDDURATION) AS float) / CAST(SUM(TOTALUNANSWERED) AS " +
			"float) END AS TOTALAVGUNANSWEREDDURATION,  CASE WHEN (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) > 0 THEN CAST(SUM(TOTALCOST) / (SUM(TOTALLEGCOUNT) - SUM(TOTALUNANSWERED)) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGCOST,  SUM(TOTALCOST)          TOTALCOST, SUM(TOTALANSWEREDCOUNT) " +
			"TOTALANSWEREDCOUNT, SUM(TOTALUSERMISSEDCOUNT)      TOTALUSERMISSEDCOUNT, SUM(TOTALSHORTDURATIONCOUNT)      TOTALSHORTDURATIONCOUNT, SUM(TOTALBUSYCOUNT)      TOTALBUSYCOUNT, SUM(TOTALFAULTCOUNT)      TOTALFAULTCOUNT, SUM(TOTALUNANSWERED)    " +
			"TOTALUNANSWERED,  DISTINCTCALLDIRCOUNT,  TOTALLEGS,  CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALDURATIONS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) ELSE 0 END AS TOTALAVGDURATIONS,  " +
			"TOTALDURATIONS,  CASE WHEN TOTALANSWEREDCOUNTS = 0 THEN 0 ELSE CAST(TOTALANSWER10CALLSUM AS float) / CAST(TOTALANSWEREDCOUNTS AS float)  END AS TOTALANSWER10CALLSUM, CASE WHEN TOTALUNANSWEREDCALLS = 0 THEN 0 ELSE CAST(TOTALUNANSWEREDDURATIONS AS float) " +
			"/ CAST(TOTALUNANSWEREDCALLS AS float) END AS TOTALAVGUNANSWEREDDURATIONS, CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALCOSTS / (TOTALLEGS - TOTALUNANSWEREDCALLS) AS DECIMAL(19, 4)) " +
			"ELSE 0 END AS TOTALAVGCOSTS,  TOTALCOSTS,  TOTALUNANSWEREDCALLS,  CASE WHEN (TOTALLEGS - TOTALUNANSWEREDCALLS) > 0 THEN CAST(TOTALUNANSWEREDCALLS/cast(TOTALLEGS as DECIMAL(19,4))  AS DECIMAL(19, " +
			"4)) ELSE 1 END AS SUMMISSEDCALLRATIO, MISSEDCALLRATIO as MISSEDCALLRATIO," +
			"TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, " +
			"TOTALBUSYCOUNTS, TOTALSHORTDURATIONCOUNTS, " +
			"TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGS - TOTALANSWEREDCOUNTS) > 0 THEN CAST(TOTALANSWEREDCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) " +
			"ELSE 1 END AS SUMANSWEREDCALLRATIO, " +
			"ANSWEREDCALLRATIO          as         " +
			"ANSWEREDCALLRATIO, " +
			"CASE WHEN (TOTALLEGS - TOTALFAULTCOUNTS) > 0 THEN CAST(TOTALFAULTCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4))" +
			" ELSE 1 END AS SUMFAULTRATIO, FAULTRATIO          as          FAULTRATIO, " +
			"CASE WHEN (TOTALLEGS - TOTALBUSYCOUNTS) > 0 THEN CAST(TOTALBUSYCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMBUSYRATIO, BUSYRATIO          as          BUSYRATIO, " +
			"CASE WHEN (TOTALLEGS - TOTALSHORTDURATIONCOUNTS) > 0 THEN CAST(TOTALSHORTDURATIONCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMSHORTDURATIONRATIO, SHORTDURATIONRATIO          as          SHORTDURATIONRATIO, " +
			"CASE WHEN (TOTALLEGS - TOTALUSERMISSEDCOUNTS) > 0 THEN CAST(TOTALUSERMISSEDCOUNTS / cast(TOTALLEGS as DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SUMUSERMISSEDCALLRATIO, " +
			"USERMISSEDCALLRATIO          as          USERMISSEDCALLRATIO, "
			+ "DENSE_RANK() OVER (ORDER BY USERNAME, USERID) AS DENSERANK " +
			"FROM (SELECT *,         SUM(TOTALLEGCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)     TOTALLEGS,         SUM(TOTALDURATION) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)     TOTALDURATIONS,         " +
			"SUM(TOTALCOST) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)         TOTALCOSTS,         SUM(ANSWER10CALLSUM) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)         TOTALANSWER10CALLSUM, " +
			"SUM(TOTALUNANSWEREDDURATION) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)      TOTALUNANSWEREDDURATIONS,         SUM(TOTALUNANSWERED) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)   TOTALUNANSWEREDCALLS, " +
			"SUM(TOTALANSWEREDCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALANSWEREDCOUNTS, SUM(TOTALFAULTCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALFAULTCOUNTS, SUM(TOTALBUSYCOUNT) OVER (PARTITION BY USERNAME, USERID, " +
			"DISTINCTCALLDIRCOUNT)       TOTALBUSYCOUNTS, SUM(TOTALSHORTDURATIONCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALSHORTDURATIONCOUNTS, SUM(TOTALUSERMISSEDCOUNT) OVER (PARTITION BY USERNAME, USERID, DISTINCTCALLDIRCOUNT)       TOTALUSERMISSEDCOUNTS, CASE WHEN (TOTALLEGCOUNT - TOTALANSWEREDCOUNT) > 0 THEN CAST(TOTALANSWEREDCOUNT / cast" +
			"(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  ANSWEREDCALLRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALFAULTCOUNT) > 0 THEN CAST(TOTALFAULTCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL" +
			"(19, 4)) ELSE 1 END AS  FAULTRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALBUSYCOUNT) > 0 THEN CAST(TOTALBUSYCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS BUSYRATIO, CASE WHEN (TOTALLEGCOUNT " +
			"- TOTALSHORTDURATIONCOUNT) > 0 THEN CAST(TOTALSHORTDURATIONCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS SHORTDURATIONRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALUSERMISSEDCOUNT) > 0 THEN " +
			"CAST(TOTALUSERMISSEDCOUNT / cast(TOTALLEGCOUNT AS DECIMAL(19, 4)) AS DECIMAL(19, 4)) ELSE 1 END AS  USERMISSEDCALLRATIO, CASE WHEN (TOTALLEGCOUNT - TOTALUNANSWERED) > 0 THEN CAST" +
			"(TOTALUNANSWERED/cast(TOTALLEGCOUNT AS DECIMAL(19, 4))  AS DECIMAL(19, 4)) ELSE 1 END AS MISSEDCALLRATIO " +
			"FROM (SELECT *,         CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS CALLDIRROWNO,         MAX(ROWNO) OVER (PARTITION BY USERNAME, USERID)          AS DISTINCTCALLDIRCOUNT  FROM (SELECT *, " +
			"ROW_NUMBER() OVER (PARTITION BY USERNAME, USERID ORDER BY USERNAME) AS ROWNO  FROM (SELECT USERNAME, USERID,   CALLDIRTYPE,   TOTALLEGCOUNT,   TOTALDURATION,   ANSWER10CALLSUM, TOTALUNANSWEREDDURATION,   TOTALCOST,   " +
			" TOTALANSWEREDCOUNT,    TOTALFAULTCOUNT,    TOTALBUSYCOUNT,    TOTALSHORTDURATIONCOUNT,    TOTALUSERMISSEDCOUNT,  TOTALUNANSWERED, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT " +
			" FROM (SELECT DISTINCT *,    SUM(LEGCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)   AS TOTALLEGCOUNT,    SUM(DURATION) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)   AS TOTALDURATION,    SUM(ANSWER10CALL) " +
			"OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)   AS ANSWER10CALLSUM, SUM(UNANSWEREDDURATION) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE) AS TOTALUNANSWEREDDURATION,    SUM(COST) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)   " +
			"    AS TOTALCOST, SUM(ANSWEREDCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)                     AS TOTALANSWEREDCOUNT, SUM(ISFAULT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)       AS TOTALFAULTCOUNT, SUM(BCOUNT) OVER " +
			"(PARTITION BY USERNAME, USERID, CALLDIRTYPE)       AS TOTALBUSYCOUNT, SUM(SHORTDURATIONCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)       AS TOTALSHORTDURATIONCOUNT, SUM" +
			"(USERMISSEDCOUNT) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE)         AS TOTALUSERMISSEDCOUNT,    SUM(UNANSWERED) OVER (PARTITION BY USERNAME, USERID, CALLDIRTYPE) " +
			"AS TOTALUNANSWERED    FROM ( ");

	/**
	 * Outermost wrapper, closed by closeSelectAll as G. It adds grand totals as window SUMs over
	 * every returned row. Averages are summed too, so GRANDTOTALAVGDURATION is the sum of the
	 * rows' TOTALAVGDURATION values: two rows averaging 100 and 50 give 150, not 75.
	 */
	private final StringBuilder selectAll = new StringBuilder(
		" SELECT *,  SUM(TOTALLEGCOUNT) OVER () as GRANDTOTALLEGCOUNT,  SUM(TOTALDURATION) OVER () as GRANDTOTALDURATION,  SUM(ANSWER10CALLSUM) OVER () as GRANDANSWER10CALLSUM,  " +
			"SUM(TOTALAVGUNANSWEREDDURATION) " +
			"OVER () as GRANDTOTALUNANSWEREDDURATION,  SUM(TOTALCOST) OVER () as GRANDTOTALCOST,  SUM(TOTALAVGCOST) OVER () as GRANDTOTALAVGCOST,  SUM(TOTALANSWEREDCOUNT) " +
			"OVER () as GRANDTOTALANSWEREDCOUNT,  SUM(TOTALFAULTCOUNT) OVER () as GRANDTOTALFAULTCOUNT,  SUM(TOTALBUSYCOUNT) OVER () as GRANDTOTALBUSYCOUNT,  SUM(TOTALUSERMISSEDCOUNT) " +
			"OVER () as GRANDTOTALUSERMISSEDCOUNT,  SUM(TOTALUNANSWERED) OVER () as GRANDTOTALUNANSWERED,  SUM(TOTALAVGDURATION) OVER () AS GRANDTOTALAVGDURATION,  SUM(TOTALSHORTDURATIONCOUNT) OVER () as GRANDTOTALSHORTANSWEREDCOUNT FROM ( ");

	/**
	 * Closes the union as A and the SELECT DISTINCT window level as B. The CallListUtil fragment
	 * is appended right after B, before the first GROUP BY.
	 */
	private final StringBuilder closeSelect = new StringBuilder(" ) A) B ");

	/**
	 * The first GROUP BY collapses the DISTINCT leg rows, which carry the same window totals, into
	 * one row per user, attributes and type, closed as C. D is the ROW_NUMBER level. The second
	 * GROUP BY lists every column of D, ROWNO included, because the level above selects * while
	 * grouping. E and F then close the CALLDIRROWNO level and the per-user-total level.
	 */
	private final StringBuilder closeGroupByDetails = new StringBuilder(
		" GROUP BY USERNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT, CALLDIRTYPE, TOTALLEGCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, TOTALUNANSWERED, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) C) D GROUP BY USERNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT, CALLDIRTYPE, TOTALLEGCOUNT, TOTALDURATION, ANSWER10CALLSUM, TOTALUNANSWEREDDURATION, TOTALCOST, ROWNO, TOTALUNANSWERED, TOTALANSWEREDCOUNT, TOTALFAULTCOUNT, TOTALBUSYCOUNT, TOTALSHORTDURATIONCOUNT, TOTALUSERMISSEDCOUNT) E) F ");

	private final StringBuilder closeSelectAndGroupByTotals = new StringBuilder(
		" GROUP BY USERNAME, USERID, TITLE, EMPLOYEERECORDNUMBER, SITE, DEPARTMENT, CASE WHEN CALLDIRROWNO = @limit THEN '-1' ELSE CALLDIRTYPE END, DISTINCTCALLDIRCOUNT, TOTALLEGS, TOTALDURATIONS, TOTALANSWER10CALLSUM, TOTALUNANSWEREDDURATIONS, TOTALCOSTS, TOTALUNANSWEREDCALLS, MISSEDCALLRATIO, TOTALANSWEREDCOUNTS, TOTALFAULTCOUNTS, TOTALBUSYCOUNTS, TOTALSHORTDURATIONCOUNTS, TOTALUSERMISSEDCOUNTS, ANSWEREDCALLRATIO, FAULTRATIO, BUSYRATIO, SHORTDURATIONRATIO, USERMISSEDCALLRATIO ");

	/**
	 * Closes the selectAll wrapper. ORDER BY is appended after it, so the keys from
	 * setOrderAndSort must be column names of the outermost select, such as USERNAMES or
	 * TOTALLEGS.
	 */
	private final StringBuilder closeSelectAll = new StringBuilder(" ) G ");

	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

	/**
	 * Per-user call-direction report. Builds the query with reportBuilder, binds queryParameters,
	 * and maps each row (one per user and direction type) to an entity. Each entity carries that
	 * row's values, the user's totals across types, and the grand totals, in the order set by
	 * setOrderAndSort.
	 */
	@Override
	public List<CallDirectionNuxtEntity> getPersonCallList(CallListReportNuxtRequest reportInput) {

		StringBuilder query = reportBuilder(reportInput);

		// A new named-parameter wrapper is built on each call around the shared JdbcTemplate. The
		// query string runs as built, with only the busy codes and the two dates bound.
		List<CallDirectionNuxtEntity> resultList = new NamedParameterJdbcTemplate(jdbcTemplate).query(query.toString(),
			queryParameters(reportInput),
			(rs, rowNum) -> {

				// USERNAMES is the alias that the outermost select gives to USERNAME; USERID keeps
				// its own name.
				String userName = rs.getString("USERNAMES");

				// rs.getLong returns 0 for SQL NULL, so getObject is checked first. This keeps a
				// row with no matching user as null rather than id 0.
				Long value = (rs.getObject("USERID") == null) ? null : rs.getLong("USERID");

				// Numeric getters read NULL as 0. TITLE and EMPLOYEERECORDNUMBER map NULL to an
				// empty string, while SITE passes NULL through. When getCompanyNameTrim() is true,
				// DEPARTMENT keeps only the trimmed text after its first comma, so 'Head Office,
				// Sales' becomes 'Sales'. With no comma, indexOf gives -1 and the whole value is
				// kept, trimmed.
				return CallDirectionNuxtEntity.builder()
					.organization(ActionableData.builder()
						.text(userName)
						.values(ReportUtility.buildActionableDataValue("organization", "site", userName, value))
						.build())
					.organizationId(value)
					.grandLegCount(rs.getLong("GRANDTOTALLEGCOUNT"))
					.grandAnsweredCall(rs.getLong("GRANDTOTALANSWEREDCOUNT"))
					.grandAnswer10Call(rs.getLong("GRANDANSWER10CALLSUM"))
					.grandUnanswered(rs.getLong("GRANDTOTALUNANSWERED"))
					.grandDuration(rs.getLong("GRANDTOTALDURATION"))
					.grandAvgDuration(rs.getLong("GRANDTOTALAVGDURATION"))
					.grandUserUnanswered(rs.getLong("GRANDTOTALUSERMISSEDCOUNT"))
					.grandAvgUnansweredDuration(rs.getLong("GRANDTOTALUNANSWEREDDURATION"))
					.grandBusyCount(rs.getLong("GRANDTOTALBUSYCOUNT"))
					.grandFaultCount(rs.getLong("GRANDTOTALFAULTCOUNT"))
					.grandShortAnsweredCount(rs.getLong("GRANDTOTALSHORTANSWEREDCOUNT"))
					.grandCost(rs.getLong("GRANDTOTALCOST"))
					.grandAvgCost(rs.getString("GRANDTOTALAVGCOST"))
					.callDirection(rs.getString("CALLDIRTYPE"))
					.legCount(rs.getLong("TOTALLEGCOUNT"))
					.duration(rs.getString("TOTALDURATION"))
					.cost(rs.getDouble("TOTALCOST"))
					.unansweredCall(rs.getLong("TOTALUNANSWERED"))
					.answeredCall(rs.getLong("TOTALANSWEREDCOUNT"))
					.faultCount(rs.getLong("TOTALFAULTCOUNT"))
					.busyCount(rs.getLong("TOTALBUSYCOUNT"))
					.shortDurationCount(rs.getLong("TOTALSHORTDURATIONCOUNT"))
					.userUnansweredCall(rs.getLong("TOTALUSERMISSEDCOUNT"))
					.distinctEntityCount(rs.getInt("DISTINCTCALLDIRCOUNT"))
					.totalLegCount(rs.getLong("TOTALLEGS"))
					.totalDuration(rs.getLong("TOTALDURATIONS"))
					.totalCost(rs.getDouble("TOTALCOSTS"))
					.totalUnansweredCall(rs.getLong("TOTALUNANSWEREDCALLS"))
					.totalAnsweredCall(rs.getLong("TOTALANSWEREDCOUNTS"))
					.totalFaultCount(rs.getLong("TOTALFAULTCOUNTS"))
					.totalBusyCount(rs.getLong("TOTALBUSYCOUNTS"))
					.totalShortDurationCount(rs.getLong("TOTALSHORTDURATIONCOUNTS"))
					.totalUserUnansweredCall(rs.getLong("TOTALUSERMISSEDCOUNTS"))
					.averageDuration(rs.getDouble("TOTALAVGDURATION"))
					.totalAvgDuration(rs.getLong("TOTALAVGDURATIONS"))
					.answer10CallSum(rs.getDouble("ANSWER10CALLSUM"))
					.sumAnswer10CallSum(rs.getDouble("TOTALANSWER10CALLSUM"))
					.avgUnansweredDuration(rs.getDouble("TOTALAVGUNANSWEREDDURATION"))
					.totalAvgUnansweredDuration(rs.getFloat("TOTALAVGUNANSWEREDDURATIONS"))
					.averageCost(rs.getDouble("TOTALAVGCOST"))
					.totalAvgCost(rs.getDouble("TOTALAVGCOSTS"))
					.missedCallRatio(rs.getFloat("MISSEDCALLRATIO"))
					.answeredRatio(rs.getFloat("ANSWEREDCALLRATIO"))
					.faultRatio(rs.getFloat("FAULTRATIO"))
					.busyRatio(rs.getFloat("BUSYRATIO"))
					.shortDurationRatio(rs.getFloat("SHORTDURATIONRATIO"))
					.userMissedCallRatio(rs.getFloat("USERMISSEDCALLRATIO"))
					.sumMissedCallRatio(rs.getFloat("SUMMISSEDCALLRATIO"))
					.sumAnsweredRatio(rs.getFloat("SUMANSWEREDCALLRATIO"))
					.sumFaultRatio(rs.getFloat("SUMFAULTRATIO"))
					.sumBusyRatio(rs.getFloat("SUMBUSYRATIO"))
					.sumShortDurationRatio(rs.getFloat("SUMSHORTDURATIONRATIO"))
					.sumUserMissedCallRatio(rs.getFloat("SUMUSERMISSEDCALLRATIO"))
					.title(rs.getObject("TITLE") == null ? "" : rs.getString("TITLE"))
					.employeeRecordNo(rs.getObject("EMPLOYEERECORDNUMBER") == null ? "" : rs.getString("EMPLOYEERECORDNUMBER"))
					.site(rs.getString("SITE"))
					.department(rs.getObject("DEPARTMENT") == null ? "" : reportInput.getCompanyNameTrim() ? rs.getString("DEPARTMENT").substring(rs.getString("DEPARTMENT").indexOf(",") + 1).trim() : rs.getString("DEPARTMENT"))
					.denseRank(rs.getLong("DENSERANK"))
					.build();

			});

		return resultList;
	}

	/**
	 * Builds the pie-chart query. OUTGOING and INCOMING union one external and one internal
	 * aggregate, giving two rows. ALL wraps all four branches in combineSelect and groupBy. For
	 * any other direction, or when includeInternal is false, nothing is appended and the returned
	 * builder is empty.
	 */
	private StringBuilder incomingOutgoingQueryBuilder(CallListReportNuxtRequest request) {
		// Supplies the WHERE fragment for each branch. Each fragment is appended directly after
		// its select body and continues that body's FROM clause.
		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

		StringBuilder query = new StringBuilder();

		// Internal branches are built only when the request shows internal calls and
		// ReportHelper.includeInternalForEntry also returns true.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

		// Outgoing legs plus the starter side of internal calls. Each SELECT aggregates without
		// GROUP BY, so this yields two rows, neither split by user.
		if (request.getDirection() == OUTGOING && includeInternal) {
			query.append(outgoingSelectInt)
				.append(clauses.getOutgoing())
				.append(union)
				.append(internalStarterSelectInt)
				.append(clauses.getInternalStarter());
		} else if (request.getDirection() == INCOMING && includeInternal) {
			query.append(incomingSelectInt)
				.append(clauses.getIncoming())
				.append(union)
				.append(internalEndSelectInt)
				.append(clauses.getInternalEnd());
		} else if (request.getDirection() == ALL && includeInternal) {
			// Each side is aggregated per branch, then combineSelect sums the branches that share
			// a label, so this gives one External row and one Internal row.
			query.append(combineSelect)
				.append(incomingSelectInt)
				.append(clauses.getIncoming())
				.append(union)
				.append(outgoingSelectInt)
				.append(clauses.getOutgoing())
				.append(union)
				.append(internalEndSelectInt)
				.append(clauses.getInternalEnd())
				.append(union)
				.append(internalStarterSelectInt)
				.append(clauses.getInternalStarter())
				.append(groupBy);
		}

		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * Binds the named parameters used by both queries. busyCode is bound as a list, which
	 * NamedParameterJdbcTemplate expands into one placeholder per element inside the IN lists.
	 */
	private MapSqlParameterSource queryParameters(CallListReportNuxtRequest request) {
		List<Long> busyCodes = new ArrayList<>();
		// getBusyArrayStr() must not be null. Blank pieces are skipped, so ' 17, 21,,' yields [17,
		// 21]. A piece that is not a whole number makes Long.valueOf throw NumberFormatException.
		for (String code : request.getBusyArrayStr().split(",")) {
			if (!code.trim().isEmpty()) {
				busyCodes.add(Long.valueOf(code.trim()));
			}
		}
		// Within this class's fragments, startDate and endDate appear only as arguments of the
		// DEPARTMENT function; the pie-chart aggregates do not reference them.
		return new MapSqlParameterSource()
			.addValue("busyCode", busyCodes)
			.addValue("startDate", request.getDateStart())
			.addValue("endDate", request.getDateEnd());
	}

	/**
	 * Call-direction pie chart. Runs incomingOutgoingQueryBuilder's query and maps each aggregate
	 * row to an entity holding only counts, durations and cost. The column names read here are the
	 * lower-case aliases of the aggregate fragments.
	 */
	@Override
	public List<CallDirectionNuxtEntity> getInternalPieChart(CallListReportNuxtRequest request) {

		StringBuilder query = incomingOutgoingQueryBuilder(request);

		List<CallDirectionNuxtEntity> resultList = new NamedParameterJdbcTemplate(jdbcTemplate).query(query.toString(),
			queryParameters(request),
			(rs, rowNum) -> CallDirectionNuxtEntity.builder()
				.callDirection(rs.getString("CALLDIRTYPE"))
				.legCount(rs.getLong("COUNT"))
				.callCount(rs.getLong("callCount"))
				.duration(rs.getString("duration"))
				.answeredCall(rs.getLong("answeredcount"))
				.unansweredCall(rs.getLong("unansweredcount"))
				.shortDurationCount(rs.getLong("shortansweredcount"))
				.faultCount(rs.getLong("isfault"))
				.busyCount(rs.getLong("bcount"))
				.userUnansweredCall(rs.getLong("missedcount"))
				.answeredDuration(rs.getLong("answeredinduration"))
				.unansweredDuration(rs.getLong("unansweredinduration"))
				.cost(rs.getDouble("cost"))
				.build());

		return resultList;
	}

	private StringBuilder reportBuilder(CallListReportNuxtRequest request) {

		CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

		// tempSort is the sort key without a leading '-'; a null sort stays null. setOrderAndSort
		// still reads the original sort to choose DESC for '-' and ASC otherwise, so '-cost' sorts
		// costs descending.
		String tempSort = request.getSort();

		if (Objects.nonNull(request.getSort()) && request.getSort().startsWith(("-"))) {
			tempSort = request.getSort().substring(1);
		}

		StringBuilder query = new StringBuilder();

		boolean isShowInternalCalls = request.isShowInternalCalls();

		// showDetails chooses the label fragments: 2 for labels built from the stored type, 1 for
		// external and internal labels, and any other value for plain labels.
		int showDetails = request.getShowDetails();

		int isHide = 0;

		if (clauses.getHideCallCount()) {
			isHide = 1;
		}

		// ALL unions the outgoing and incoming legs, plus both internal sides when internal calls
		// are shown; OUTGOING and INCOMING take only their own side.
		switch (request.getDirection()) {

			case ALL:

				// Every direction uses this same five-part opening, with clauses.getWithData()
				// placed between the variable declaration and the outer select.
				query.append(usersCountLimit)
					.append(clauses.getWithData())
					.append(selectAll)
					.append(select)
					.append(beginInnerSelect);

				// External legs take the detail-1 label only when internal calls are also shown;
				// otherwise they keep the plain label even with showDetails 1.
				if (showDetails == 2) {
					query.append(outgoingDetailRowShowDetail2);
				} else if (showDetails == 1 && isShowInternalCalls) {
					query.append(outgoingDetailRowShowDetail1);
				} else {
					query.append(outgoingNoDetailShow);
				}

				// Each branch ends with its where-clause fragment directly after the body, because
				// the body ends inside its FROM clause. union then starts the next branch.
				query.append(outgoingSelect)
					.append(clauses.getOutgoing())
					.append(union)
					.append(beginInnerSelect);

				if (showDetails == 2) {
					query.append(incomingDetailRowShowDetail2);
				} else if (showDetails == 1 && isShowInternalCalls) {
					query.append(incomingDetailRowShowDetail1);
				} else {
					query.append(incomingNoDetailShow);
				}

				query.append(incomingSelect)
					.append(clauses.getIncoming());

				// internal calls: starter side counts as outgoing, end side as incoming
				if (isShowInternalCalls) {
					query.append(union)
						.append(beginInnerSelect);

					// These label choices need no isShowInternalCalls test because the block only
					// runs when internal calls are shown, so showDetails 1 always gives the
					// internal label here.
					if (showDetails == 2) {
						query.append(internalStartDetailRowShowDetail2);
					} else if (showDetails == 1) {
						query.append(internalStartDetailRowShowDetail1);
					} else {
						query.append(outgoingNoDetailShow);
					}

					query.append(innerSelectForStarterInternal)
						.append(clauses.getInternalStarter())
						.append(union)
						.append(beginInnerSelect);

					if (showDetails == 2) {
						query.append(internalEndDetailRowShowDetail2);
					} else if (showDetails == 1) {
						query.append(internalEndDetailRowShowDetail1);
					} else {
						query.append(incomingNoDetailShow);
					}

					query.append(innerSelectForEndInternal)
						.append(clauses.getInternalEnd());
				}

				// Closing sequence shared by all three directions. The CallListUtil fragment,
				// built with false as its second argument, falls between alias B and the first
				// GROUP BY.
				query.append(closeSelect)
					.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
					.append(closeGroupByDetails)
					.append(closeSelectAndGroupByTotals)
					.append(closeSelectAll)
					.append(orderBy)
					.append(setOrderAndSort(request, tempSort));

				break;

			// Same opening and closing as ALL, with only the outgoing branches between them.
			case OUTGOING:

				query.append(usersCountLimit)
					.append(clauses.getWithData())
					.append(selectAll)
					.append(select)
					.append(beginInnerSelect);

				if (showDetails == 2) {
					query.append(outgoingDetailRowShowDetail2);
				} else if (showDetails == 1 && isShowInternalCalls) {
					query.append(outgoingDetailRowShowDetail1);
				} else {
					query.append(outgoingNoDetailShow);
				}

				query.append(outgoingSelect)
					.append(clauses.getOutgoing());

				// internal calls started by the user
				if (isShowInternalCalls) {
					query.append(union)
						.append(beginInnerSelect);

					if (showDetails == 2) {
						query.append(internalStartDetailRowShowDetail2);
					} else if (showDetails == 1) {
						query.append(internalStartDetailRowShowDetail1);
					} else {
						query.append(outgoingNoDetailShow);
					}

					query.append(innerSelectForStarterInternal)
						.append(clauses.getInternalStarter());
				}

				query.append(closeSelect)
					.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
					.append(closeGroupByDetails)
					.append(closeSelectAndGroupByTotals)
					.append(closeSelectAll)
					.append(orderBy)
					.append(setOrderAndSort(request, tempSort));
				break;

			// Mirror of OUTGOING, using the incoming branch and the end side of internal calls.
			case INCOMING:

				query.append(usersCountLimit)
					.append(clauses.getWithData())
					.append(selectAll)
					.append(select)
					.append(beginInnerSelect);
				if (showDetails == 2) {
					query.append(incomingDetailRowShowDetail2);
				} else if (showDetails == 1 && isShowInternalCalls) {
					query.append(incomingDetailRowShowDetail1);
				} else {
					query.append(incomingNoDetailShow);
				}

				query.append(incomingSelect)
					.append(clauses.getIncoming());

				// internal calls ended by the user
				if (isShowInternalCalls) {
					query.append(union)
						.append(beginInnerSelect);

					if (showDetails == 2) {
						query.append(internalEndDetailRowShowDetail2);
					} else if (showDetails == 1) {
						query.append(internalEndDetailRowShowDetail1);
					} else {
						query.append(incomingNoDetailShow);
					}

					query.append(innerSelectForEndInternal)
						.append(clauses.getInternalEnd());
				}

				query.append(closeSelect)
					.append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
					.append(closeGroupByDetails)
					.append(closeSelectAndGroupByTotals)
					.append(closeSelectAll)
					.append(orderBy)
					.append(setOrderAndSort(request, tempSort));
				break;
			// Any other direction yields an empty query string, which the debug log and the caller
			// both receive.
			default:
				query = new StringBuilder();
				break;
		}

		getLogger().debug("QUERY:: " + query.toString());

		return query;
	}

	/**
	 * Maps the sort key to ORDER BY columns of the outermost select. Metric keys order first by
	 * the per-user total across types, then by the per-row value, so '-legCount' gives 'TOTALLEGS
	 * DESC, TOTALLEGCOUNT DESC'. request.getSort() is non-null in every named case, because a null
	 * sort maps to the empty key and reaches default.
	 */
	private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
		StringBuilder orderKey = new StringBuilder();
		// no sort given falls through to the default ordering
		switch (tempSort == null ? "" : tempSort) {
			// USERID follows the name so that rows of users sharing a USERNAMES value are ordered
			// by id. It has no direction keyword, so it sorts ascending.
			case "organization": {
				orderKey.append("USERNAMES ").append(request.getSort().startsWith(("-")) ? "DESC, USERID " : "ASC, USERID ");
				break;
			}
			case "employeeRecordNo": {
				orderKey.append("EMPLOYEERECORDNUMBER ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "title": {
				orderKey.append("TITLE ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "site": {
				orderKey.append("SITE ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "department": {
				orderKey.append("DEPARTMENT ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "legCount": {
				orderKey.append("TOTALLEGS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALLEGCOUNT ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "answeredCallCount": {
				orderKey.append("TOTALANSWEREDCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALANSWEREDCOUNT ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			// Ratio keys pair the per-user count total with the per-row ratio.
			// shortDurationCallRatioStr instead uses SUMSHORTDURATIONRATIO, the per-user ratio, as
			// its second key.
			case "answeredCallRatioStr": {
				orderKey.append("TOTALANSWEREDCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("ANSWEREDCALLRATIO ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "avgResponseTime": {
				orderKey.append("TOTALANSWER10CALLSUM ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("ANSWER10CALLSUM ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "missedCallCount": {
				orderKey.append("TOTALUNANSWEREDCALLS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALUNANSWERED ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "missedCallRatioStr": {
				orderKey.append("TOTALUNANSWEREDCALLS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("MISSEDCALLRATIO ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "unansweredCallCount": {
				orderKey.append("TOTALUSERMISSEDCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALUSERMISSEDCOUNT ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "unansweredCallRatioStr": {
				orderKey.append("TOTALUSERMISSEDCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("USERMISSEDCALLRATIO ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			// Ordered by the per-user average first, then by the per-row average.
			case "avgUnansweredTime": {
				orderKey.append("TOTALAVGUNANSWEREDDURATIONS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALAVGUNANSWEREDDURATION ").append(request.getSort().startsWith(("-")) ? "DESC" : "ASC");
				break;
			}
			case "shortDurationCallCount": {
				orderKey.append("TOTALSHORTDURATIONCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALSHORTDURATIONCOUNT ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "shortDurationCallRatioStr": {
				orderKey.append("TOTALSHORTDURATIONCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("SUMSHORTDURATIONRATIO ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "busyCount": {
				orderKey.append("TOTALBUSYCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALBUSYCOUNT ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "busyRatioStr": {
				orderKey.append("TOTALBUSYCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("BUSYRATIO ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "faultCount": {
				orderKey.append("TOTALFAULTCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALFAULTCOUNT ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "faultRatioStr": {
				orderKey.append("TOTALFAULTCOUNTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("FAULTRATIO ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "duration": {
				orderKey.append("TOTALDURATIONS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALDURATION ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "avgDuration": {
				orderKey.append("TOTALAVGDURATIONS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALAVGDURATION ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "cost": {
				orderKey.append("TOTALCOSTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALCOST ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			case "avgCost": {
				orderKey.append("TOTALAVGCOSTS ").append(request.getSort().startsWith(("-")) ? "DESC, " : "ASC, ");
				orderKey.append("TOTALAVGCOST ").append(request.getSort().startsWith(("-")) ? "DESC " : "ASC ");
				break;
			}
			// Unknown, empty or null keys sort by user name ascending, then by USERID.
			default:
				orderKey.append(" USERNAMES ").append(" asc, USERID ");
				break;
		}
		return orderKey;
	}
}
