/*
 * Builds and runs one large SQL Server query that ranks departments by a caller-chosen column and
 * returns their call statistics as bar-chart rows split into time buckets. getDepartmentCosts
 * picks the bucket unit from the request's date type, or from the span computed for relative date
 * types, then calls queryBuilder and maps each row with a mapper that reads only the bucket
 * columns that unit projects. queryBuilder writes a CTE of answered-user counts per department and
 * opens the outer windowed SELECT. It then hands off, by direction and internal-call setting, to a
 * *QueryBuilder method, which adds the top-5 ranking subquery, the window columns from
 * combineCallTableColumns and the per-bucket detail rows from a *TimeDistributor method. Every
 * helper appends to the one StringBuilder it is given, so call order fixes the SQL text, and all
 * of them must test the same date-type conditions so the projected columns line up.
 */
package com.evberex.communicationsuite.repositories.dashboards.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * The SQL fragments below are instance fields that no method here ever modifies: each call appends
 * their text into a new per-call builder, so repeated calls always start from the same fragments.
 */
@Repository
public class DepartmentBarReportNuxtRepository implements IDepartmentBarReportNuxtRepository, LoggerSupport {

	/**
	 * Used only for relative date types, to turn the request's start and end into the span held in
	 * minDiff.
	 */
	private DateTimeUtility dateTimeUtility;

	/**
	 * Read on every query build for the "BusyCauseCodes" value, which replaces each :busyCode
	 * placeholder in the finished SQL.
	 */
	private IPropertiesRepository propertiesRepository;
	/**
	 * Receives the finished query through turnQueryIntoArchive, and the builder it returns
	 * replaces the one built here.
	 */
	private ReportUtility utility;

	/**
	 * Matched against request.getDirection() in queryBuilder; any value other than these two takes
	 * the default path, which combines incoming and outgoing calls.
	 */
	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;

	/**
	 * Runs the finished SQL with an empty argument array, so every value the query needs must
	 * already be written into its text.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * UNION ALL keeps identical rows from different branches; a plain UNION would drop them and
	 * lower the sums taken over the combined rows.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ALL ");

	/**
	 * Opens the CTE of answered users per department. The CASE yields NULL for any row whose
	 * ANSWERCODE is not 10 and COUNT(DISTINCT) skips NULLs, so a department with user 7 answering
	 * twice and user 9 never answering counts 1.
	 */
	private final StringBuilder uniquePersonnalCount = new StringBuilder(
			" WITH uniquePersonnalCountByOrg AS "
					+ " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID FROM ( "
					+ "SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID FROM ");

	/**
	 * Same CTE start, but led by a comma so it joins the WITH list that the where-clause prefix
	 * has already opened instead of starting a second WITH.
	 */
	private final StringBuilder uniquePersonnalCountWithData = new StringBuilder(
			" ,uniquePersonnalCountByOrg AS "
					+ " (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID FROM ( "
					+ "SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID FROM ");

	/**
	 * Table and alias placed after the CTE's FROM; the same getIncoming() text follows this,
	 * incomingStart and incomingFrom, so all three must keep the alias ic.
	 */
	private final StringBuilder uniquePersonnalIncoming = new StringBuilder(
			" Incomingcalls ic ");

	/**
	 * Alias oc must match outgoingStart and outgoingFrom, since getOutgoing() text is appended
	 * after each of them.
	 */
	private final StringBuilder uniquePersonnalOutgoing = new StringBuilder(
			" Outgoingcalls oc ");

	/**
	 * End-side alias inte, shared with internalEndStart and internalEndFrom, which are all
	 * followed by getInternalEnd() text.
	 */
	private final StringBuilder uniquePersonnalInternalEnd = new StringBuilder(
			" Internalcalls inte ");

	/**
	 * Starter-side alias ints, shared with internalStarterStart and internalStarterFrom, which are
	 * all followed by getInternalStarter() text.
	 */
	private final StringBuilder uniquePersonnalInternalStart = new StringBuilder(
			" Internalcalls ints ");

	/**
	 * Ends each inner CTE branch; grouping by ANSWERCODE keeps answered and unanswered rows of one
	 * user apart, and the outer COUNT(DISTINCT) still counts that user once.
	 */
	private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder(
			"GROUP BY DEPARTMENTID,USERID, "
					+ "ANSWERCODE ");

	/**
	 * Closes derived table B and the CTE itself; the outer SELECT from combineStart must come
	 * straight after it.
	 */
	private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(
			") B group by DEPARTMENTID) ");

	/**
	 * Collapses each ranking branch to one row per department, so its TOP 5 picks five departments
	 * rather than five calls.
	 */
	private final StringBuilder subQueryGroupBy = new StringBuilder(
			" GROUP BY department.DEPARTMENTNAME,department.DEPARTMENTCODE, department.DEPARTMENTID ");

	/**
	 * Closes the union of ranking branches as dep and groups again by department, so a department
	 * found in several branches (say incoming and outgoing) is summed before the second TOP 5; the
	 * caller appends the ORDER BY for that TOP 5.
	 */
	private final StringBuilder subSubQueryOrder = new StringBuilder(
			") dep GROUP BY dep.departmentname,dep.DEPARTMENTCODE, dep.departmentid ");

	/**
	 * Closes the re-grouped ranking as deps, from which only departmentid is taken for the IN
	 * test.
	 */
	private final StringBuilder subQueryOrder = new StringBuilder(" )deps ");

	/**
	 * OFFSET 0 ROWS lets the preceding ORDER BY stand inside the IN subquery, since SQL Server
	 * accepts ORDER BY in a subquery only with TOP, OFFSET or FOR XML. The CASE ends here: top-5
	 * departments keep their id and all others get -1; a NULL id never matches IN, so calls
	 * without a department also get -1.
	 */
	private final StringBuilder subQueryAfterOrder = new StringBuilder(
			" OFFSET 0 ROWS ) THEN departmentid ELSE -1 END) AS departmentid,");
	/**
	 * Ranking columns for outgoing calls, placed after "SELECT TOP 5 ". The column order must
	 * match the other three *Start fragments because UNION ALL pairs columns by position. bcount
	 * counts cause codes in the busy list; missedcount needs ANSWERCODE from 20 up to but not
	 * including 30, no fault, and a cause code outside that list or NULL. answeredinduration adds
	 * wall time minus DURATION: start 10:00:00, end 10:02:30, DURATION 120 gives 30.
	 */
	private final StringBuilder outgoingStart = new StringBuilder(
			" department.DEPARTMENTNAME AS departmentname,department.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "COUNT(*)                                                              AS COUNT, "
					+ "SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, "
					+ "SUM(oc.DURATION)                                                      AS duration, "
					+ "SUM(oc.COST)                                                          AS cost, "
					+ "SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, "
					+ "SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, "
					+ "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
					+ "SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, "
					+ "SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, "
					+ "SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
					+ "SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN "
					+ "(:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, "
					+ "SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS answeredinduration, "
					+ "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END)                                                   AS unansweredinduration, "
					+ "department.DEPARTMENTID                                                     AS departmentid"
					+ " FROM outgoingcalls oc WITH (NOLOCK)" +
					" LEFT JOIN Department department ON oc.DEPARTMENTID = department.DEPARTMENTID ");

	/**
	 * Incoming twin of outgoingStart with alias ic; keeps the same column order so the two can be
	 * joined by UNION ALL in the ranking.
	 */
	private final StringBuilder incomingStart = new StringBuilder(
			" department.DEPARTMENTNAME AS departmentname,department.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "COUNT(*)                                                              AS COUNT, "
					+ "SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END)                       AS callCount, "
					+ "SUM(ic.DURATION)                                                      AS duration, "
					+ "SUM(ic.COST)                                                          AS cost, "
					+ "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, "
					+ "SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, "
					+ "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
					+ "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, "
					+ "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, "
					+ "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
					+ "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN "
					+ "(:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                   AS missedcount, "
					+ "SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS answeredinduration, "
					+ "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END)                                                   AS unansweredinduration, "
					+ "department.DEPARTMENTID                                                     AS departmentid"
					+ " FROM Incomingcalls ic WITH (NOLOCK)" +
					" LEFT JOIN Department department ON ic.DEPARTMENTID = department.DEPARTMENTID ");

	/**
	 * Internal calls by starter department: callCount is summed from constant 0, so these rows add
	 * calls to COUNT but never to callCount, and unique personnel is counted from STARTERUSERID.
	 */
	private final StringBuilder internalStarterStart = new StringBuilder(
			" department.DEPARTMENTNAME AS departmentname,department.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "COUNT(*)                                                                AS COUNT, "
					+ "SUM(CAST(0 AS int))                                                     AS callCount, "
					+ "SUM(ints.DURATION)                                                      AS duration, "
					+ "SUM(ints.COST)                                                          AS cost, "
					+ "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, "
					+ "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, "
					+ "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
					+ "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, "
					+ "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, "
					+ "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
					+ "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN "
					+ "(:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, "
					+ "SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS answeredinduration, "
					+ "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END)                                                     AS unansweredinduration, "
					+ "department.DEPARTMENTID                                                     AS departmentid"
					+ " FROM Internalcalls ints WITH (NOLOCK)" +
					" LEFT JOIN Department department ON ints.STARTERDEPTID = department.DEPARTMENTID ");

	/**
	 * Internal calls by end department, joined on ENDDEPTID and counting distinct ENDUSERID;
	 * otherwise shaped like internalStarterStart.
	 */
	private final StringBuilder internalEndStart = new StringBuilder(
			" department.DEPARTMENTNAME AS departmentname,department.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "COUNT(*)                                                                AS COUNT, "
					+ "SUM(CAST(0 AS int))                                                     AS callCount, "
					+ "SUM(inte.DURATION)                                                      AS duration, "
					+ "SUM(inte.COST)                                                          AS cost, "
					+ "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                   AS answeredcount, "
					+ "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                  AS unansweredcount, "
					+ "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, "
					+ "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                  AS shortansweredcount, "
					+ "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                       AS isfault, "
					+ "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
					+ "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN "
					+ "(:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)                                                     AS missedcount, "
					+ "SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS answeredinduration, "
					+ "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END)                                                     AS unansweredinduration, "
					+ "department.DEPARTMENTID                                                     AS departmentid"
					+ " FROM Internalcalls inte WITH (NOLOCK)" +
					" LEFT JOIN Department department ON inte.ENDDEPTID = department.DEPARTMENTID ");

	/**
	 * Detail-row columns for outgoing calls, one row per department and time bucket. Here
	 * departmentid is the fourth column; the four *Select fragments share this order so their
	 * UNION ALL lines up. YEAR ends the list, and the time distributor appends any further bucket
	 * columns, the FROM and the GROUP BY.
	 */
	private final StringBuilder outgoingSelect = new StringBuilder(
			" SELECT d.DEPARTMENTNAME AS departmentname,d.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "d.DEPARTMENTID AS departmentid, count(*) AS COUNT, "
					+ "SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount, "
					+ "SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost, SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
					+ "SUM(CASE WHEN oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault,"
					+ " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) "
					+ "NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS answeredinduration, "
					+ "SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, oc.STARTDATETIME) AS YEAR ");

	/**
	 * Incoming detail-row columns in the same order as outgoingSelect, ending with YEAR for the
	 * time distributor to extend.
	 */
	private final StringBuilder incomingSelect = new StringBuilder(
			" SELECT d.DEPARTMENTNAME AS departmentname,d.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT USERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "d.DEPARTMENTID AS departmentid, count(*) AS COUNT, "
					+ "SUM(CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END) AS callCount, "
					+ "SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost, SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
					+ "SUM(CASE WHEN ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault,"
					+ " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) "
					+ "NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS answeredinduration, "
					+ "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ic.STARTDATETIME) AS YEAR ");

	/**
	 * Detail-row columns for internal calls by starter side; callCount is always 0 and personnel
	 * comes from STARTERUSERID.
	 */
	private final StringBuilder internalStarterSelect = new StringBuilder(
			" SELECT d.DEPARTMENTNAME AS departmentname,d.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT STARTERUSERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "d.DEPARTMENTID AS departmentid, count(*) AS COUNT, "
					+ "SUM(CAST( 0 AS int)) AS callCount, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost, SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
					+ "SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
					+ "SUM(CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
					+ "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault,"
					+ " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) "
					+ "NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS answeredinduration, "
					+ "SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, ints.STARTDATETIME) AS YEAR ");

	/**
	 * Detail-row columns for internal calls by end side; callCount is always 0 and personnel comes
	 * from ENDUSERID.
	 */
	private final StringBuilder internalEndSelect = new StringBuilder(
			" SELECT d.DEPARTMENTNAME AS departmentname,d.DEPARTMENTCODE AS DEPARTMENTCODE, "
					+ "COUNT(DISTINCT ENDUSERID) AS                                             UNIQUEPERSONNELCOUNT, "
					+ "d.DEPARTMENTID AS departmentid, count(*) AS COUNT, "
					+ "SUM(CAST( 0 AS int)) AS callCount, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost, SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END)                                   AS answeredcount, "
					+ "SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END)                                  AS unansweredcount, "
					+ "SUM(CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                                  AS shortansweredcount, "
					+ "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END)                                       AS isfault,"
					+ " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END)                 AS bcount, SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) "
					+ "NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL))THEN 1 ELSE 0 END) AS missedcount, SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS answeredinduration, "
					+ "SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) AS unansweredinduration, DATEPART(yy, inte.STARTDATETIME) AS YEAR ");

	/**
	 * Opens the outer SELECT DISTINCT and the nested ranking. orderKey is pasted unquoted into
	 * three ORDER BY clauses, at the branch, dep and deps levels, so it must name a column present
	 * at all three, such as cost or COUNT. Summing UNIQUEPERSONNELCOUNT across branches adds the
	 * per-branch distinct counts, so one person in two branches counts twice there.
	 */
	private final StringBuilder combineStart = new StringBuilder(
			"SELECT DISTINCT departmentname, DEPARTMENTCODE, " +
					"(CASE WHEN departmentid IN (SELECT deps.departmentid FROM" +
					" (SELECT TOP 5 dep" +
					".departmentname          AS departmentname,dep.DEPARTMENTCODE AS DEPARTMENTCODE , " +
					"SUM(dep.count)           AS COUNT, SUM(dep.callCount)       AS callCount, " +
					"SUM(dep.duration)        AS duration, SUM(dep.cost)            AS cost, " +
					"SUM(answeredcount)        AS answeredcount, SUM(unansweredcount)      AS unansweredcount, " +
					"SUM(notansweredcount)      AS notansweredcount, SUM(shortansweredcount)   AS shortansweredcount," +
					" SUM(isfault)              AS isfault, SUM(bcount)               AS bcount, " +
					"SUM(missedcount)          AS missedcount, SUM(answeredinduration)   AS answeredinduration, SUM" +
					"(unansweredinduration) AS unansweredinduration, dep.departmentid            AS departmentid, SUM" +
					"(UNIQUEPERSONNELCOUNT) AS UNIQUEPERSONNELCOUNT FROM ( ");

	/**
	 * Window sums per department and bucket; :partition is replaced on a copied string by
	 * combineCallTableColumns, so this field keeps its placeholder. Because each partition gets
	 * the same value on every row, an incoming and an outgoing row for one department and hour end
	 * up identical and SELECT DISTINCT keeps one. UNIQUEPERSONCOUNTBYORGANIZATION comes unsummed
	 * from the joined CTE.
	 */
	private final StringBuilder combineSelect = new StringBuilder(" SUM(COUNT) OVER (PARTITION BY departmentname, " +
			":partition) COUNT, SUM(callCount) OVER (PARTITION BY departmentname, :partition)            callCount, " +
			"SUM(duration) OVER (PARTITION BY departmentname, :partition)             duration, SUM(cost) OVER" +
			" (PARTITION BY departmentname, :partition)                 cost, " +
			"SUM(answeredcount) OVER (PARTITION BY departmentname, :partition)        " +
			"answeredcount, SUM(unansweredcount) OVER (PARTITION BY departmentname, :partition)      " +
			"unansweredcount, SUM(notansweredcount) OVER (PARTITION BY departmentname, :partition)      " +
			"notansweredcount, SUM(shortansweredcount) OVER (PARTITION BY departmentname, :partition)   " +
			"shortansweredcount, UNIQUEPERSONCOUNTBYORGANIZATION, SUM(isfault) OVER (PARTITION BY departmentname, " +
			":partition)              isfault, SUM(bcount) OVER (PARTITION BY departmentname, :partition)               " +
			"" +
			"bcount, SUM(missedcount) OVER (PARTITION BY departmentname, :partition)          missedcount, SUM" +
			"(answeredinduration) OVER (PARTITION BY departmentname, :partition)   " +
			"" +
			"answeredinduration, SUM(unansweredinduration) OVER (PARTITION BY departmentname, :partition) " +
			"" +
			"unansweredinduration, YEAR ");

	/**
	 * Totals per department across all buckets, since the partition is the department name alone:
	 * three hourly rows with COUNT 4, 5 and 6 each carry countsum 15. Only
	 * incomingOutgoingQueryBuilder appends these columns.
	 */
	private final StringBuilder combineSelectValueFilter = new StringBuilder(
			" ,SUM(COUNT) OVER (PARTITION BY departmentname) countsum,  " +
					"SUM(answeredcount) OVER (PARTITION BY departmentname)               " +
					"answeredsum,  SUM(callCount) OVER (PARTITION BY departmentname)               callcountsum,  " +
					" " +
					"SUM(answeredinduration) OVER (PARTITION BY departmentname)          " +
					"answeredindurationsum,  SUM(unansweredcount) OVER (PARTITION BY departmentname)             " +
					"unansweredcountsum,  SUM(notansweredcount) OVER (PARTITION BY departmentname)             " +
					"notansweredcountsum,  SUM(missedcount) OVER (PARTITION BY departmentname)                 " +
					"missedcountsum,  SUM(unansweredinduration) OVER (PARTITION BY departmentname)        " +
					"unansweredindurationsum,  SUM(shortansweredcount) OVER (PARTITION BY departmentname)          " +
					"shortansweredcountsum,  SUM(bcount) OVER (PARTITION BY departmentname)    bcountsum,  " +
					"" +
					"SUM(isfault) OVER (PARTITION BY departmentname)   isfaultsum,  " +
					" SUM(duration) OVER (PARTITION BY departmentname)  durationsum,  SUM(cost) OVER (PARTITION BY " +
					"departmentname)                        costsum ");

	/**
	 * Opens derived table d, which holds the per-bucket detail rows that the window sums read.
	 */
	private final StringBuilder from = new StringBuilder(" FROM ( ");

	/**
	 * LEFT JOIN keeps detail rows that have no CTE match, such as rows with a NULL department id;
	 * their unique count is NULL, which the row mapper reads as 0.
	 */
	private final StringBuilder closeCombineSelect = new StringBuilder(" ) d " +
			"LEFT JOIN uniquePersonnalCountByOrg UC on UC.DEPARTMENTID= d.departmentid ");

	/**
	 * Grouping by oc.DEPARTMENTID as well as the joined d columns keeps calls whose department id
	 * has no Department row apart per id instead of merging them into one NULL group. Bucket
	 * group-by fragments follow, each starting with a comma.
	 */
	private final StringBuilder outgoingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, oc.STARTDATETIME) " +
			",oc.DEPARTMENTID,d.DEPARTMENTID,d.DEPARTMENTNAME,d.DEPARTMENTCODE ");

	private final StringBuilder incomingGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ic.STARTDATETIME) " +
			",ic.DEPARTMENTID,d.DEPARTMENTID,d.DEPARTMENTNAME,d.DEPARTMENTCODE  ");

	private final StringBuilder internalStarterGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, ints" +
			".STARTDATETIME) " +
			",ints.STARTERDEPTID,d.DEPARTMENTID,d.DEPARTMENTNAME,d.DEPARTMENTCODE  ");

	private final StringBuilder internalEndGroupBy = new StringBuilder(" GROUP BY DATEPART(yy, inte.STARTDATETIME) " +
			",inte.ENDDEPTID,d.DEPARTMENTID,d.DEPARTMENTNAME,d.DEPARTMENTCODE  ");

	/**
	 * Each bucket GROUP BY fragment must be appended exactly when its matching select fragment is,
	 * or SQL Server rejects the selected expression as not grouped.
	 */
	private final StringBuilder outgoingDayOfWeekGroupBy = new StringBuilder(
			", DATEPART(dw, oc.STARTDATETIME)");

	private final StringBuilder incomingDayOfWeekGroupBy = new StringBuilder(
			", DATEPART(dw, ic.STARTDATETIME)");

	private final StringBuilder internalStarterDayOfWeekGroupBy = new StringBuilder(
			", DATEPART(dw, ints.STARTDATETIME)");

	private final StringBuilder internalEndDayOfWeekGroupBy = new StringBuilder(
			", DATEPART(dw, inte.STARTDATETIME)");

	/**
	 * Emits DAYOFWEEK in the detail rows; the outer query names it through the dayOfWeek fragment.
	 */
	private final StringBuilder outgoingSelectDayOfWeek = new StringBuilder(
			" ,DATEPART(dw, oc.STARTDATETIME) AS DAYOFWEEK ");

	private final StringBuilder incomingSelectDayOfWeek = new StringBuilder(
			", DATEPART(dw, ic.STARTDATETIME) AS DAYOFWEEK ");

	private final StringBuilder internalStarterSelectDayOfWeek = new StringBuilder(
			" ,DATEPART(dw, ints.STARTDATETIME) AS DAYOFWEEK ");

	private final StringBuilder internalEndSelectDayOfWeek = new StringBuilder(
			" ,DATEPART(dw, inte.STARTDATETIME) AS DAYOFWEEK ");

	/**
	 * Outer-level column, appended after combineSelect's trailing YEAR; valid only when the detail
	 * rows project DAYOFWEEK.
	 */
	private final StringBuilder dayOfWeek = new StringBuilder(" ,DAYOFWEEK ");

	/**
	 * Month grouping for outgoing rows, paired with outgoingSelectMonth.
	 */
	private final StringBuilder outgoingMonthGroupBy = new StringBuilder(
			", DATEPART(mm, oc.STARTDATETIME)");

	private final StringBuilder incomingMonthGroupBy = new StringBuilder(
			", DATEPART(mm, ic.STARTDATETIME)");

	private final StringBuilder internalStarterMonthGroupBy = new StringBuilder(
			", DATEPART(mm, ints.STARTDATETIME)");

	private final StringBuilder internalEndMonthGroupBy = new StringBuilder(
			", DATEPART(mm, inte.STARTDATETIME)");

	/**
	 * Emits MONTH in the detail rows; the outer month fragment re-selects it and the row mapper
	 * reads it.
	 */
	private final StringBuilder outgoingSelectMonth = new StringBuilder(
			" ,DATEPART(mm, oc.STARTDATETIME) AS MONTH ");

	private final StringBuilder incomingSelectMonth = new StringBuilder(
			", DATEPART(mm, ic.STARTDATETIME) AS MONTH ");

	private final StringBuilder internalStarterSelectMonth = new StringBuilder(
			" ,DATEPART(mm, ints.STARTDATETIME) AS MONTH ");

	private final StringBuilder internalEndSelectMonth = new StringBuilder(
			" ,DATEPART(mm, inte.STARTDATETIME) AS MONTH ");

	/**
	 * Outer-level MONTH column, used only in branches whose detail rows project MONTH.
	 */
	private final StringBuilder month = new StringBuilder(" ,MONTH ");

	/**
	 * Day-of-month grouping for outgoing rows, paired with outgoingSelectDay.
	 */
	private final StringBuilder outgoingDayGroupBy = new StringBuilder(
			", DATEPART(dd, oc.STARTDATETIME)");

	private final StringBuilder incomingDayGroupBy = new StringBuilder(
			", DATEPART(dd, ic.STARTDATETIME)");

	private final StringBuilder internalStarterDayGroupBy = new StringBuilder(
			", DATEPART(dd, ints.STARTDATETIME)");

	private final StringBuilder internalEndDayGroupBy = new StringBuilder(
			", DATEPART(dd, inte.STARTDATETIME)");

	/**
	 * Emits DAY in the detail rows, read by the hourly and daily row mappers.
	 */
	private final StringBuilder outgoingSelectDay = new StringBuilder(
			" ,DATEPART(dd, oc.STARTDATETIME) AS DAY ");

	private final StringBuilder incomingSelectDay = new StringBuilder(
			", DATEPART(dd, ic.STARTDATETIME) AS DAY ");

	private final StringBuilder internalStarterSelectDay = new StringBuilder(
			" ,DATEPART(dd, ints.STARTDATETIME) AS DAY ");

	private final StringBuilder internalEndSelectDay = new StringBuilder(
			" ,DATEPART(dd, inte.STARTDATETIME) AS DAY ");

	/**
	 * Outer-level DAY column, used only where the detail rows project DAY.
	 */
	private final StringBuilder day = new StringBuilder(" ,DAY ");

	/**
	 * Hour grouping for incoming rows, paired with incomingSelectHour in the hourly branch.
	 */
	private final StringBuilder incomingHourGroupBy = new StringBuilder(
			", DATEPART(hh, ic.STARTDATETIME)");

	private final StringBuilder outgoingHourGroupBy = new StringBuilder(
			" ,DATEPART(hh, oc.STARTDATETIME) ");

	private final StringBuilder internalStarterHourGroupBy = new StringBuilder(
			", DATEPART(hh, ints.STARTDATETIME)");

	private final StringBuilder internalEndHourGroupBy = new StringBuilder(
			", DATEPART(hh, inte.STARTDATETIME)");

	/**
	 * Emits the hour as hours, the name the outer hour fragment and the hourly row mapper use.
	 */
	private final StringBuilder outgoingSelectHour = new StringBuilder(
			" ,DATEPART(hh, oc.STARTDATETIME) AS hours ");

	private final StringBuilder incomingSelectHour = new StringBuilder(
			", DATEPART(hh, ic.STARTDATETIME) AS hours ");

	private final StringBuilder internalStarterSelectHour = new StringBuilder(
			" ,DATEPART(hh, ints.STARTDATETIME) AS hours ");

	private final StringBuilder internalEndSelectHour = new StringBuilder(
			" ,DATEPART(hh, inte.STARTDATETIME) AS hours ");

	/**
	 * Outer-level hours column, appended only in the hourly branch of combineCallTableColumns.
	 */
	private final StringBuilder hour = new StringBuilder(" ,hours ");

	/**
	 * Detail-row source for incoming calls; Department is aliased d here, matching the d. columns
	 * in incomingSelect and incomingGroupBy, and the where text comes right after.
	 */
	private final StringBuilder incomingFrom = new StringBuilder(
			" FROM Incomingcalls ic WITH (NOLOCK) " +
					"LEFT JOIN Department d ON ic.DEPARTMENTID=d.DEPARTMENTID ");

	/**
	 * Detail-row source for outgoing calls, joined to Department as d for outgoingSelect's
	 * columns.
	 */
	private final StringBuilder outgoingFrom = new StringBuilder(
			" FROM Outgoingcalls oc WITH (NOLOCK) " +
					"LEFT JOIN Department d ON oc.DEPARTMENTID=d.DEPARTMENTID ");

	/**
	 * Internal calls joined on the starter department, matching internalStarterSelect and
	 * internalStarterGroupBy.
	 */
	private final StringBuilder internalStarterFrom = new StringBuilder(
			" FROM Internalcalls ints WITH (NOLOCK) " +
					"LEFT JOIN Department d ON ints.STARTERDEPTID=d.DEPARTMENTID ");

	/**
	 * Internal calls joined on the end department, matching internalEndSelect and
	 * internalEndGroupBy.
	 */
	private final StringBuilder internalEndFrom = new StringBuilder(
			" FROM Internalcalls inte WITH (NOLOCK) " +
					"LEFT JOIN Department d ON inte.ENDDEPTID=d.DEPARTMENTID ");

	/**
	 * Sorts by the first output column, departmentname, descending; reordering the outer select
	 * list changes this sort.
	 */
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY 1 desc");

	/**
	 * Returns the top departments' call statistics, bucketed by the time unit
	 * that fits the requested date type or range.
	 */
	@Override
	public List<BarChartReportEntity> getDepartmentCosts(CallListReportNuxtRequest request,
			String orderKey) {
		// True when the date type is one of Constants.Headers.RELATIVE_DATE_TYPES; only then do
		// the span thresholds below take part in choosing a branch.
		final boolean isRelativeType = Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType());
		// Stays 0 for other date types; every threshold test is guarded by isRelativeType, so a 0
		// here never selects a branch.
		Long minDiff = 0L;
		if (Constants.Headers.RELATIVE_DATE_TYPES.contains(request.getDateType())) {
			// One is added to the utility's result, so a result of 1440 gives 1441, still inside
			// the first branch, while 1441 gives 1442 and moves past it.
			minDiff = dateTimeUtility.minDfiff(request.getDateStart(), request.getDateEnd()) + 1L;
		}
		// The query is built once; the branch tests below repeat those in combineCallTableColumns
		// and the time distributors so that each mapper reads only columns the query projects.
		StringBuilder query = queryBuilder(request, orderKey, minDiff, isRelativeType);

		// Hourly buckets for date types 1 and 2, or relative spans up to 1441 (a span of 1000,
		// say). getDateType() must not return null, since intValue() is called on it in every
		// branch.
		if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2
				|| (isRelativeType && minDiff <= 1441L)) {
			// The empty argument array means no bind parameters: busy codes, orderKey and filters
			// are already part of the SQL text.
			return jdbcTemplate.query(query.toString(), new Object[] {},
					(rs, rowNum) -> {
						// Calls with no Department match come back with a NULL name from the LEFT
						// JOIN, and the name stays null instead of becoming an empty string.
						String name = rs.getObject("departmentname") == null ? null
								: rs.getString("departmentname");
						// With showUnitCode set and a non-empty code, name "Sales" and code "S01"
						// become "Sales (S01)"; a null name stays null even when a code exists.
						if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("DEPARTMENTCODE"))) {
							name = name != null ? name.concat(" (").concat(rs.getString("DEPARTMENTCODE")).concat(")") : null;
						}
						// rs.getInt and getLong return 0 for SQL NULL, so missing sums map to 0;
						// every column read here must be in the query or the driver throws.
						return BarChartReportEntity
								.builder()
								.departmentId(rs.getInt("departmentid"))
								.departmentName(name)
								.count(rs.getInt("COUNT"))
								.callCount(rs.getInt("callCount"))
								.duration(rs.getLong("duration"))
								.answeredCount(rs.getInt("answeredcount"))
								.unansweredCount(rs.getInt("unansweredcount"))
								.notAnsweredCount(rs.getInt("notansweredcount"))
								.shortAnsweredCount(rs.getInt("shortansweredcount"))
								.faultCount(rs.getInt("isfault"))
								.busyCount(rs.getInt("bcount"))
								.missedCount(rs.getInt("missedcount"))
								.answeredDuration(rs.getLong("answeredinduration"))
								.unansweredDuration(rs.getLong("unansweredinduration"))
								.uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
								.year(rs.getInt("YEAR"))
								.month(rs.getShort("MONTH"))
								.cost(rs.getString("cost"))
								.day(rs.getShort("DAY"))
								.hour(rs.getShort("hours"))
								.build();
					});
		} else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
			// Day-of-week buckets for date types 3 and 4; the query also projects MONTH and DAY
			// here, but this mapper reads only YEAR and DAYOFWEEK.
			return jdbcTemplate.query(query.toString(), new Object[] {},
					(rs, rowNum) -> {
						String name = rs.getObject("departmentname") == null ? null
								: rs.getString("departmentname");
						if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("DEPARTMENTCODE"))) {
							name = name != null ? name.concat(" (").concat(rs.getString("DEPARTMENTCODE")).concat(")") : null;
						}
						return BarChartReportEntity
								.builder()
								.departmentId(rs.getInt("departmentid"))
								.departmentName(name)
								.count(rs.getInt("COUNT"))
								.callCount(rs.getInt("callCount"))
								.duration(rs.getLong("duration"))
								.answeredCount(rs.getInt("answeredcount"))
								.unansweredCount(rs.getInt("unansweredcount"))
								.notAnsweredCount(rs.getInt("notansweredcount"))
								.shortAnsweredCount(rs.getInt("shortansweredcount"))
								.faultCount(rs.getInt("isfault"))
								.busyCount(rs.getInt("bcount"))
								.missedCount(rs.getInt("missedcount"))
								.answeredDuration(
										rs.getLong("answeredinduration"))
								.uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
								.unansweredDuration(
										rs.getLong("unansweredinduration"))
								.cost(rs.getString("cost"))
								.year(rs.getInt("YEAR"))
								// SQL Server counts Sunday as 1; shift so Monday is 1 and Sunday 7
								.dayOfWeek((short) (rs.getShort("DAYOFWEEK") == 1 ? 7
										: rs.getShort("DAYOFWEEK") - 1))
								.build();
					});
		} else if (request.getDateType().intValue() == 7
				|| (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
			// Monthly buckets for date type 7, or relative spans above 44641 up to 527041 (100000,
			// say). A span such as 526000 also meets the yearly test below, but this branch is
			// checked first, as it is in the builders.
			return jdbcTemplate.query(query.toString(), new Object[] {},
					(rs, rowNum) -> {
						String name = rs.getObject("departmentname") == null ? null
								: rs.getString("departmentname");
						if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("DEPARTMENTCODE"))) {
							name = name != null ? name.concat(" (").concat(rs.getString("DEPARTMENTCODE")).concat(")") : null;
						}
						return BarChartReportEntity
								.builder()
								.departmentId(rs.getInt("departmentid"))
								.departmentName(name)
								.count(rs.getInt("COUNT"))
								.callCount(rs.getInt("callCount"))
								.duration(rs.getLong("duration"))
								.answeredCount(rs.getInt("answeredcount"))
								.unansweredCount(rs.getInt("unansweredcount"))
								.notAnsweredCount(rs.getInt("notansweredcount"))
								.shortAnsweredCount(rs.getInt("shortansweredcount"))
								.faultCount(rs.getInt("isfault"))
								.busyCount(rs.getInt("bcount"))
								.missedCount(rs.getInt("missedcount"))
								.answeredDuration(
										rs.getLong("answeredinduration"))
								.uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
								.unansweredDuration(
										rs.getLong("unansweredinduration"))
								.cost(rs.getString("cost"))
								.year(rs.getInt("YEAR"))
								.month(rs.getShort("MONTH"))
								.build();
					});
		} else if (request.getDateType().intValue() == 8
				|| (isRelativeType && minDiff >= 525600L)) {
			// Yearly buckets for date type 8, or relative spans of at least 525600 not already
			// taken by the monthly branch (600000, say); only YEAR is read.
			return jdbcTemplate.query(query.toString(), new Object[] {},
					(rs, rowNum) -> {
						String name = rs.getObject("departmentname") == null ? null
								: rs.getString("departmentname");
						if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("DEPARTMENTCODE"))) {
							name = name != null ? name.concat(" (").concat(rs.getString("DEPARTMENTCODE")).concat(")") : null;
						}
						return BarChartReportEntity
								.builder()
								.departmentId(rs.getInt("departmentid"))
								.departmentName(name)
								.count(rs.getInt("COUNT"))
								.callCount(rs.getInt("callCount"))
								.duration(rs.getLong("duration"))
								.answeredCount(rs.getInt("answeredcount"))
								.unansweredCount(rs.getInt("unansweredcount"))
								.notAnsweredCount(rs.getInt("notansweredcount"))
								.shortAnsweredCount(rs.getInt("shortansweredcount"))
								.faultCount(rs.getInt("isfault"))
								.busyCount(rs.getInt("bcount"))
								.missedCount(rs.getInt("missedcount"))
								.answeredDuration(
										rs.getLong("answeredinduration"))
								.uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
								.unansweredDuration(
										rs.getLong("unansweredinduration"))
								.cost(rs.getString("cost"))
								.year(rs.getInt("YEAR"))
								.build();
					});
		} else {
			// Daily buckets for any other date type, and for relative spans from 1442 through
			// 44641 (10000, say); reads YEAR, MONTH and DAY.
			return jdbcTemplate.query(query.toString(), new Object[] {},
					(rs, rowNum) -> {
						String name = rs.getObject("departmentname") == null ? null
								: rs.getString("departmentname");
						if (Objects.nonNull(request.getShowUnitCode()) && request.getShowUnitCode() && !StringUtils.isEmpty(rs.getString("DEPARTMENTCODE"))) {
							name = name != null ? name.concat(" (").concat(rs.getString("DEPARTMENTCODE")).concat(")") : null;
						}
						return BarChartReportEntity
								.builder()
								.departmentId(rs.getInt("departmentid"))
								.departmentName(name)
								.count(rs.getInt("COUNT"))
								.callCount(rs.getInt("callCount"))
								.duration(rs.getLong("duration"))
								.answeredCount(rs.getInt("answeredcount"))
								.unansweredCount(rs.getInt("unansweredcount"))
								.notAnsweredCount(rs.getInt("notansweredcount"))
								.shortAnsweredCount(rs.getInt("shortansweredcount"))
								.faultCount(rs.getInt("isfault"))
								.busyCount(rs.getInt("bcount"))
								.missedCount(rs.getInt("missedcount"))
								.answeredDuration(rs.getLong("answeredinduration"))
								.uniquePersonnalCount(rs.getLong("UNIQUEPERSONCOUNTBYORGANIZATION"))
								.unansweredDuration(rs.getLong("unansweredinduration"))
								.cost(rs.getString("cost"))
								.year(rs.getInt("YEAR"))
								.month(rs.getShort("MONTH"))
								.day(rs.getShort("DAY"))
								.build();
					});
		}

	}

	/**
	 * Builds the full report query for the requested call direction, with the
	 * busy cause codes filled in and turned into an archive query when needed.
	 */
	private StringBuilder queryBuilder(CallListReportNuxtRequest request, String orderKey,
			Long minDiff, boolean isRelativeType) {
		// Filters are computed once and reused for the CTE, the ranking branches and the detail
		// rows, each getter's text appended right after its table alias.
		final CallReportWhereClauses callReportWhereClauses = CallListFilterSelectorNuxt.createWhereClause(request);
		// Internal calls are added only when the request asks for them and
		// ReportHelper.includeInternalForEntry also agrees.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
		// The property value is pasted verbatim into every IN (:busyCode) list, so it must read as
		// a list of values that compare with BIGINT.
		final String busyCode = propertiesRepository.findByKey("BusyCauseCodes")
				.getValue();
		// A new builder per call, so the shared fragments are only read, never changed.
		StringBuilder query = new StringBuilder();

		// OUTGOING and INCOMING pick one call table; any other direction combines both.
		switch (request.getDirection()) {
		case OUTGOING:
			// When the filters bring their own WITH block, the CTE is added to it with the
			// comma-led fragment; otherwise uniquePersonnalCount opens a WITH of its own.
			if (!callReportWhereClauses.getWithData().isEmpty())
				query.append(callReportWhereClauses.getWithData())
						.append(uniquePersonnalCountWithData);
			else
				query.append(uniquePersonnalCount);
			query.append(uniquePersonnalOutgoing)
					.append(callReportWhereClauses.getOutgoing())
					.append(uniquePersonnalCountGroupBy);
			// The UNION ALL branch's columns take the first branch's names by position, so
			// STARTERUSERID counts as USERID and STARTERDEPTID as DEPARTMENTID; outgoing reports
			// pair with the starter side of internal calls.
			if(includeInternal){
				query.append(union)
						.append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERDEPTID FROM ")
						.append(uniquePersonnalInternalStart)
						.append(callReportWhereClauses.getInternalStarter())
						.append("GROUP BY STARTERUSERID, STARTERDEPTID,ANSWERCODE ");
			}
			// The CTE must be closed before the outer SELECT begins.
			query.append(uniquePersonnalCountFinal);
			// Opens the outer SELECT and the ranking subquery that the chosen builder continues.
			query.append(combineStart);
			// The internal variant adds a starter-side ranking branch and detail rows around the
			// plain outgoing builder.
			if(includeInternal)
				internalStarterOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
			else
				outgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
			// Closes the detail rows, joins the CTE and appends the value-filter text from
			// CallListUtil ahead of the ORDER BY.
			query.append(closeCombineSelect)
					.append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
			query.append(orderBy);

			// Replacement runs only after every fragment is in place, because :busyCode appears in
			// each *Start and *Select fragment; a value such as 17,21 turns IN (:busyCode) into IN
			// (17,21).
			query = new StringBuilder(query.toString().replace(":busyCode",
					busyCode));
			// The archive conversion gets the fully substituted SQL, and its result replaces the
			// query.
			query = utility.turnQueryIntoArchive(query, request);
			break;
		// Mirrors the outgoing case using the incoming table and filters.
		case INCOMING:
			if (!callReportWhereClauses.getWithData().isEmpty())
				query.append(callReportWhereClauses.getWithData())
						.append(uniquePersonnalCountWithData);
			else
				query.append(uniquePersonnalCount);

			query.append(uniquePersonnalIncoming)
					.append(callReportWhereClauses.getIncoming())
					.append(uniquePersonnalCountGroupBy);
			// Incoming reports pair with the end side of internal calls, so ENDUSERID and
			// ENDDEPTID fill the USERID and DEPARTMENTID positions.
			if(includeInternal){
				query.append(union)
						.append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDDEPTID FROM ")
						.append(uniquePersonnalInternalEnd)
						.append(callReportWhereClauses.getInternalEnd())
						.append("GROUP BY ENDUSERID, ENDDEPTID,ANSWERCODE ");
			}
			query.append(uniquePersonnalCountFinal);
			query.append(combineStart);

			// The internal variant adds an end-side ranking branch and detail rows around the
			// plain incoming builder.
			if(includeInternal)
				internalEndIncomingQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
			else
				incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
			query.append(closeCombineSelect)
					.append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
			query.append(orderBy);
			query = new StringBuilder(query.toString().replace(":busyCode",
					busyCode));
			query = utility.turnQueryIntoArchive(query, request);
			break;
		// Both directions: the CTE unions incoming and outgoing users, so a user with answered
		// calls in both tables and one department counts once.
		default:
			if (!callReportWhereClauses.getWithData().isEmpty())
				query.append(callReportWhereClauses.getWithData())
						.append(uniquePersonnalCountWithData);
			else
				query.append(uniquePersonnalCount);

			query.append(uniquePersonnalIncoming)
					.append(callReportWhereClauses.getIncoming())
					.append(uniquePersonnalCountGroupBy)
					.append(union)
					.append("SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID FROM ")
					.append(uniquePersonnalOutgoing)
					.append(callReportWhereClauses.getOutgoing())
					.append(uniquePersonnalCountGroupBy);
			// With internal calls, both starter and end sides are added, so one internal call
			// counts toward the starting and the ending department.
			if(includeInternal){
				query
					.append(union)
					.append("SELECT CASE WHEN ANSWERCODE = 10 THEN STARTERUSERID END AS STARTERUSERID, STARTERDEPTID FROM ")
					.append(uniquePersonnalInternalStart)
					.append(callReportWhereClauses.getInternalStarter())
					.append("GROUP BY STARTERUSERID, STARTERDEPTID,ANSWERCODE ")
					.append(union)
					.append("SELECT CASE WHEN ANSWERCODE = 10 THEN ENDUSERID END AS ENDUSERID, ENDDEPTID FROM ")
					.append(uniquePersonnalInternalEnd)
					.append(callReportWhereClauses.getInternalEnd())
					.append("GROUP BY ENDUSERID, ENDDEPTID,ANSWERCODE ");
			}
			query.append(uniquePersonnalCountFinal);
			query.append(combineStart);
			// Chooses the four-table builder when internal calls are included, else the
			// incoming-plus-outgoing one.
			if(includeInternal)
				incomingOutgoingInternalQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
			else
				incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
			query.append(closeCombineSelect)
					.append(CallListUtil.callDetailsGraphsValueFilterWhereClause(request));
			query.append(orderBy);
			query = new StringBuilder(query.toString().replace(":busyCode",
					busyCode));
			query = utility.turnQueryIntoArchive(query, request);
			break;
		}
		// Logs the final SQL, after substitution and archive conversion, at debug level.
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * This method is used to select columns based on the filter selected.
	 */
	private void combineCallTableColumns(CallListReportNuxtRequest request,
			final Long minDiff, final boolean isRelativeType, StringBuilder query) {
		// Hourly rows: the window partitions by department and YEAR, MONTH, DAY, hours, then the
		// month, day and hour columns are added to the outer select.
		if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2
				|| (isRelativeType && minDiff <= 1441L)) {
			query.append(combineSelect.toString().replace(":partition", "YEAR,MONTH,DAY,hours"))
					.append(month).append(day).append(hour);
		} else if (request.getDateType().intValue() == 7
				|| (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
			// Monthly rows: partitions by MONTH and YEAR within each department and adds only the
			// month column.
			query.append(combineSelect.toString().replace(
					":partition", "MONTH,YEAR")).append(month);
		} else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
			// Day-of-week rows partition by department and DAYOFWEEK only, so two Mondays with 3
			// and 4 calls both show 7; rows still differ by MONTH and DAY, so DISTINCT keeps both.
			query.append(combineSelect.toString().replace(
					":partition", "DAYOFWEEK")).append(month).append(day)
					.append(dayOfWeek);
		} else if (request.getDateType().intValue() == 8
				|| (isRelativeType && minDiff >= 525600L)) {
			// Yearly rows partition by YEAR alone and add no further bucket columns.
			query.append(combineSelect.toString().replace(":partition", "YEAR"))
					.append("");
		} else {
			// Daily rows partition by YEAR, MONTH and DAY and add the month and day columns.
			query.append(combineSelect.toString().replace(
					":partition", "YEAR,MONTH,DAY")).append(month).append(day);
		}
	}

	/**
	 * Must run right after combineStart, or after another branch and a UNION ALL: it adds the
	 * outgoing top-5 branch, closes dep and deps, and then writes the window columns and outgoing
	 * detail rows.
	 */
	private void outgoingQueryBuilder(CallListReportNuxtRequest request,
			final String orderKey, final Long minDiff,
			final boolean isRelativeType,
			final CallReportWhereClauses callReportWhereClauses,
			StringBuilder query) {
		// TOP 5 here caps the outgoing branch before the re-grouping and its own TOP 5.
		query.append("SELECT TOP 5 ");
		query.append(outgoingStart)
				.append(callReportWhereClauses.getOutgoing())
				.append(subQueryGroupBy);
		// Ranks this branch; orderKey must name one of its output columns.
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// Closes the ranking union, then orders the re-grouped departments for the second TOP 5.
		query.append(subSubQueryOrder);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// Closes deps; its ORDER BY is followed by OFFSET 0 ROWS inside subQueryAfterOrder.
		query.append(subQueryOrder);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ")
				.append(subQueryAfterOrder);

		// Window columns must be added before FROM opens the detail rows.
		combineCallTableColumns(request, minDiff, isRelativeType,
				query);
		query.append(from);
		query.append(outgoingSelect);
		// The distributor adds the bucket columns, table, filters and GROUP BY to the outgoing
		// detail rows.
		outgoingTimeDistributor(request, minDiff, isRelativeType,
				callReportWhereClauses, query);
	}

	/**
	 * Incoming twin of outgoingQueryBuilder, with the same call-order needs.
	 */
	private void incomingQueryBuilder(CallListReportNuxtRequest request,
			final String orderKey, final Long minDiff,
			final boolean isRelativeType,
			final CallReportWhereClauses callReportWhereClauses,
			StringBuilder query) {
		// Caps the incoming ranking branch at five departments.
		query.append("SELECT TOP 5 ");
		query.append(incomingStart)
				.append(callReportWhereClauses.getIncoming())
				.append(subQueryGroupBy);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		query.append(subSubQueryOrder);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// Closes deps and finishes the CASE that sets non-top departments to -1.
		query.append(subQueryOrder);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ")
				.append(subQueryAfterOrder);

		// Window columns are chosen by the same date-type tests as the detail rows added below.
		combineCallTableColumns(request, minDiff, isRelativeType,
				query);
		query.append(from);
		query.append(incomingSelect);
		incomingTimeDistributor(request, minDiff, isRelativeType,
				callReportWhereClauses, query);
	}

	/**
	 * Adds an internal-starter ranking branch ahead of the outgoing one, then an internal-starter
	 * detail branch after the outgoing detail rows.
	 */
	private void internalStarterOutgoingQueryBuilder(CallListReportNuxtRequest request,
											 final String orderKey, final Long minDiff,
											 final boolean isRelativeType,
											 final CallReportWhereClauses callReportWhereClauses,
											 StringBuilder query) {
		query.append("SELECT TOP 5 ");
		query.append(internalStarterStart)
				.append(callReportWhereClauses.getInternalStarter())
				.append(subQueryGroupBy);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// The UNION ALL makes the outgoing TOP 5, added by outgoingQueryBuilder, the second branch
		// of the dep union.
		query.append(union);
		outgoingQueryBuilder(request, orderKey,minDiff, isRelativeType, callReportWhereClauses, query);
		// After outgoingQueryBuilder has ended the outgoing detail rows, starter-side detail rows
		// join the same derived table d.
		query.append(union).append(internalStarterSelect);
		internalStarterTimeDistributor(request, minDiff, isRelativeType, callReportWhereClauses, query);
	}

	/**
	 * End-side twin of internalStarterOutgoingQueryBuilder, built around incomingQueryBuilder.
	 */
	private void internalEndIncomingQueryBuilder(CallListReportNuxtRequest request,
			final String orderKey, final Long minDiff,
			final boolean isRelativeType,
			final CallReportWhereClauses callReportWhereClauses,
			StringBuilder query) {
		query.append("SELECT TOP 5 ");
		query.append(internalEndStart)
				.append(callReportWhereClauses.getInternalEnd())
				.append(subQueryGroupBy);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// The incoming TOP 5 becomes the second branch of the ranking union.
		query.append(union);
		incomingQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
		// End-side detail rows join the incoming detail rows inside d.
		query.append(union).append(internalEndSelect);
		internalEndTimeDistributor(request, minDiff, isRelativeType, callReportWhereClauses, query);
	}

	/**
	 * Ranks incoming and outgoing branches together, so a department can appear in both and is
	 * summed by the dep grouping before the final TOP 5.
	 */
	private void incomingOutgoingQueryBuilder(CallListReportNuxtRequest request,
			final String orderKey, final Long minDiff,
			final boolean isRelativeType,
			final CallReportWhereClauses callReportWhereClauses,
			StringBuilder query) {
		query.append("SELECT TOP 5 ");
		query.append(incomingStart)
				.append(callReportWhereClauses.getIncoming())
				.append(subQueryGroupBy);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// Separates the incoming and outgoing ranking branches.
		query.append(union);
		query.append("SELECT TOP 5 ");
		query.append(outgoingStart)
				.append(callReportWhereClauses.getOutgoing())
				.append(subQueryGroupBy);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		query.append(subSubQueryOrder);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		query.append(subQueryOrder);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ")
				.append(subQueryAfterOrder);

		combineCallTableColumns(request, minDiff, isRelativeType,
				query);
		// Per-department totals go after the window columns and before FROM, so they are part of
		// the outer select list.
		query.append(combineSelectValueFilter);
		query.append(from);
		// Outgoing detail rows come first; the incoming rows are added with UNION ALL below.
		query.append(outgoingSelect);
		outgoingTimeDistributor(request, minDiff, isRelativeType,
				callReportWhereClauses, query);
		// Incoming detail rows share outgoingSelect's column order, so the union lines up.
		query.append(union).append(incomingSelect);
		incomingTimeDistributor(request, minDiff, isRelativeType,
				callReportWhereClauses, query);
	}

	/**
	 * Four ranking branches (internal starter, internal end, incoming, outgoing) and four detail
	 * branches; the internal ones wrap incomingOutgoingQueryBuilder.
	 */
	private void incomingOutgoingInternalQueryBuilder(CallListReportNuxtRequest request,
											final String orderKey, final Long minDiff,
											final boolean isRelativeType,
											final CallReportWhereClauses callReportWhereClauses,
											StringBuilder query) {
		query.append("SELECT TOP 5 ");
		query.append(internalStarterStart)
				.append(callReportWhereClauses.getInternalStarter())
				.append(subQueryGroupBy);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// The union continues into the end-side branch.
		query.append(union);
		query.append("SELECT TOP 5 ");
		query.append(internalEndStart)
				.append(callReportWhereClauses.getInternalEnd())
				.append(subQueryGroupBy);
		query.append(" ORDER BY ")
				.append(orderKey)
				.append(" DESC ");
		// incomingOutgoingQueryBuilder adds the incoming and outgoing ranking branches as the
		// third and fourth parts of the union.
		query.append(union);
		incomingOutgoingQueryBuilder(request, orderKey, minDiff, isRelativeType, callReportWhereClauses, query);
		// Internal detail rows join after the incoming and outgoing ones, starter side first, then
		// end side.
		query.append(union).append(internalStarterSelect);
		internalStarterTimeDistributor(request, minDiff, isRelativeType, callReportWhereClauses, query);
		query.append(union).append(internalEndSelect);
		internalEndTimeDistributor(request, minDiff, isRelativeType, callReportWhereClauses, query);
	}

	/**
	 * Finishes one outgoing detail SELECT: the bucket columns, FROM with the Department join,
	 * filters and GROUP BY. The branch tests must match combineCallTableColumns so that the outer
	 * query's MONTH, DAY, DAYOFWEEK or hours columns exist.
	 */
	private void outgoingTimeDistributor(CallListReportNuxtRequest request,
			final Long minDiff, final boolean isRelativeType,
			final CallReportWhereClauses callReportWhereClauses,
			StringBuilder query) {
		if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2
				|| (isRelativeType && minDiff <= 1441L)) {
			// Hourly: month, day and hour are selected and grouped.
			query.append(outgoingSelectMonth).append(outgoingSelectDay)
					.append(outgoingSelectHour).append(outgoingFrom)
					.append(callReportWhereClauses.getOutgoing())
					.append(outgoingGroupBy).append(outgoingMonthGroupBy)
					.append(outgoingDayGroupBy).append(outgoingHourGroupBy);
		} else if (request.getDateType().intValue() == 7
				|| (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
			// Monthly: only month is added beyond YEAR.
			query.append(outgoingSelectMonth)
					.append(outgoingFrom)
					.append(callReportWhereClauses.getOutgoing())
					.append(outgoingGroupBy).append(outgoingMonthGroupBy);
		} else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
			// Day-of-week: month, day and DAYOFWEEK are all selected and grouped.
			query.append(outgoingSelectMonth).append(outgoingSelectDay)
					.append(outgoingSelectDayOfWeek).append(outgoingFrom)
					.append(callReportWhereClauses.getOutgoing())
					.append(outgoingGroupBy).append(outgoingMonthGroupBy)
					.append(outgoingDayGroupBy)
					.append(outgoingDayOfWeekGroupBy);
		} else if (request.getDateType().intValue() == 8
				|| (isRelativeType && minDiff >= 525600L)) {
			// Yearly: no columns beyond YEAR.
			query.append(outgoingFrom)
					.append(callReportWhereClauses.getOutgoing())
					.append(outgoingGroupBy);
		} else {
			// Daily: month and day.
			query.append(outgoingSelectMonth).append(outgoingSelectDay)
					.append(outgoingFrom)
					.append(callReportWhereClauses.getOutgoing())
					.append(outgoingGroupBy).append(outgoingMonthGroupBy)
					.append(outgoingDayGroupBy);
		}
	}

	/**
	 * Same branch structure as outgoingTimeDistributor, using the incoming fragments and filters.
	 */
	private void incomingTimeDistributor(CallListReportNuxtRequest request,
			final Long minDiff, final boolean isRelativeType,
			final CallReportWhereClauses callReportWhereClauses,
			StringBuilder query) {
		if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2
				|| (isRelativeType && minDiff <= 1441L)) {
			query.append(incomingSelectMonth).append(incomingSelectDay)
					.append(incomingSelectHour).append(incomingFrom)
					.append(callReportWhereClauses.getIncoming())
					.append(incomingGroupBy)
					.append(incomingMonthGroupBy).append(incomingDayGroupBy)
					.append(incomingHourGroupBy);
		} else if (request.getDateType().intValue() == 7
				|| (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
			query.append(incomingSelectMonth)
					.append(incomingFrom)
					.append(callReportWhereClauses.getIncoming())
					.append(incomingGroupBy).append(incomingMonthGroupBy);
		} else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
			query.append(incomingSelectMonth).append(incomingSelectDay)
					.append(incomingSelectDayOfWeek).append(incomingFrom)
					.append(callReportWhereClauses.getIncoming())
					.append(incomingGroupBy).append(incomingMonthGroupBy)
					.append(incomingDayGroupBy)
					.append(incomingDayOfWeekGroupBy);
		} else if (request.getDateType().intValue() == 8
				|| (isRelativeType && minDiff >= 525600L)) {
			query.append(incomingFrom)
					.append(callReportWhereClauses.getIncoming())
					.append(incomingGroupBy);
		} else {
			query.append(incomingSelectMonth).append(incomingSelectDay)
					.append(incomingFrom)
					.append(callReportWhereClauses.getIncoming())
					.append(incomingGroupBy)
					.append(incomingMonthGroupBy)
					.append(incomingDayGroupBy);
		}
	}
	
	/**
	 * Same branch structure, using the starter-side internal fragments and getInternalStarter()
	 * filters.
	 */
	private void internalStarterTimeDistributor(CallListReportNuxtRequest request,
													  final Long minDiff, final boolean isRelativeType,
													  final CallReportWhereClauses callReportWhereClauses,
													  StringBuilder query) {
		if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2
				|| (isRelativeType && minDiff <= 1441L)) {
			query.append(internalStarterSelectMonth).append(internalStarterSelectDay)
					.append(internalStarterSelectHour).append(internalStarterFrom)
					.append(callReportWhereClauses.getInternalStarter())
					.append(internalStarterGroupBy).append(internalStarterMonthGroupBy)
					.append(internalStarterDayGroupBy).append(internalStarterHourGroupBy);
		} else if (request.getDateType().intValue() == 7
				|| (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
			query.append(internalStarterSelectMonth)
					.append(internalStarterFrom)
					.append(callReportWhereClauses.getInternalStarter())
					.append(internalStarterGroupBy).append(internalStarterMonthGroupBy);
		} else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
			query.append(internalStarterSelectMonth).append(internalStarterSelectDay)
					.append(internalStarterSelectDayOfWeek).append(internalStarterFrom)
					.append(callReportWhereClauses.getInternalStarter())
					.append(internalStarterGroupBy).append(internalStarterMonthGroupBy)
					.append(internalStarterDayGroupBy)
					.append(internalStarterDayOfWeekGroupBy);
		} else if (request.getDateType().intValue() == 8
				|| (isRelativeType && minDiff >= 525600L)) {
			query.append(internalStarterFrom)
					.append(callReportWhereClauses.getInternalStarter())
					.append(internalStarterGroupBy);
		} else {
			query.append(internalStarterSelectMonth).append(internalStarterSelectDay)
					.append(internalStarterFrom)
					.append(callReportWhereClauses.getInternalStarter())
					.append(internalStarterGroupBy).append(internalStarterMonthGroupBy)
					.append(internalStarterDayGroupBy);
		}
	}

	/**
	 * Same branch structure, using the end-side internal fragments and getInternalEnd() filters.
	 */
	private void internalEndTimeDistributor(CallListReportNuxtRequest request,
												final Long minDiff, final boolean isRelativeType,
												final CallReportWhereClauses callReportWhereClauses,
												StringBuilder query) {
		if (request.getDateType().intValue() == 1 || request.getDateType().intValue() == 2
				|| (isRelativeType && minDiff <= 1441L)) {
			query.append(internalEndSelectMonth).append(internalEndSelectDay)
					.append(internalEndSelectHour).append(internalEndFrom)
					.append(callReportWhereClauses.getInternalEnd())
					.append(internalEndGroupBy).append(internalEndMonthGroupBy)
					.append(internalEndDayGroupBy).append(internalEndHourGroupBy);
		} else if (request.getDateType().intValue() == 7
				|| (isRelativeType && minDiff <= 527041L && minDiff > 44641L)) {
			query.append(internalEndSelectMonth)
					.append(internalEndFrom)
					.append(callReportWhereClauses.getInternalEnd())
					.append(internalEndGroupBy).append(internalEndMonthGroupBy);
		} else if (request.getDateType().intValue() == 3 || request.getDateType().intValue() == 4) {
			query.append(internalEndSelectMonth).append(internalEndSelectDay)
					.append(internalEndSelectDayOfWeek).append(internalEndFrom)
					.append(callReportWhereClauses.getInternalEnd())
					.append(internalEndGroupBy).append(internalEndMonthGroupBy)
					.append(internalEndDayGroupBy)
					.append(internalEndDayOfWeekGroupBy);
		} else if (request.getDateType().intValue() == 8
				|| (isRelativeType && minDiff >= 525600L)) {
			query.append(internalEndFrom)
					.append(callReportWhereClauses.getInternalEnd())
					.append(internalEndGroupBy);
		} else {
			query.append(internalEndSelectMonth).append(internalEndSelectDay)
					.append(internalEndFrom)
					.append(callReportWhereClauses.getInternalEnd())
					.append(internalEndGroupBy).append(internalEndMonthGroupBy)
					.append(internalEndDayGroupBy);
		}
	}
	/**
	 * Spring supplies all four collaborators through this constructor; they are assigned once here
	 * and never reassigned.
	 */
	public DepartmentBarReportNuxtRepository(final DateTimeUtility dateTimeUtility,
							  final IPropertiesRepository propertiesRepository,
							  final ReportUtility utility, final JdbcTemplate jdbcTemplate) {
		this.dateTimeUtility = dateTimeUtility;
		this.propertiesRepository = propertiesRepository;
		this.utility = utility;
		this.jdbcTemplate = jdbcTemplate;
	}

}
