/*
 * Builds SQL Server report text that totals call legs per company per date bucket, runs it through
 * JdbcTemplate and maps each row into a DateCompanyCallReportEntity. getCallList picks one of two
 * builders. reportDirectionQueryDelegator produces counts and ratios. uniquePersonnelQueryBuilder
 * also counts distinct answering users through a leading AA table expression. Both builders work
 * through the request in the same order: split the dates, derive the day difference that sets the
 * bucket granularity, fetch the filter clauses, then stitch the shared fragment fields together
 * with arranger's granularity columns for outgoing, incoming and optional internal legs. The
 * fragment fields are only ever read, and each call writes into its own local builder.
 */
package com.evberex.communicationsuite.repositories.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DateCompanyCallReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateCompanyCallReportRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The Class DateCompanyCallReportRepository
 */
@Repository
public class DateCompanyCallReportRepository implements IDateCompanyCallReportRepository, LoggerSupport {

	/** The date time utility. */
	private DateTimeUtility dateTimeUtility;

	/** The date report utility. */
	private DateReportUtility dateReportUtility;

	/** The Constant ALL. */
	private static final int ALL = 0;

	/** The Constant OUTGOING. */
	private static final int OUTGOING = 1;

	/** The Constant INCOMING. */
	private static final int INCOMING = 2;

	/**
	 * Written with a space on each side so it can follow any fragment without gluing tokens
	 * together. These fragment builders are shared by every request served by this repository
	 * instance. The code only ever appends them into a local builder and never edits one in place,
	 * so changing a field's text changes every later query.
	 */
	private final StringBuilder select = new StringBuilder(" SELECT ");
	/**
	 * UNION ALL keeps duplicate rows, so branch rows from different call sources are stacked and
	 * all summed later. A plain UNION would collapse two branches that happen to produce identical
	 * rows, for example an outgoing and an internal branch that both report the same company,
	 * bucket and counts, and that bucket's totals would then be halved.
	 */
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	/**
	 * Appended with explicit column lists, both inside the internal AA branches and around the
	 * closing groups of the unique-personnel query.
	 */
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

	// @formatter:off
	private final StringBuilder queryBegin = new StringBuilder(" com.companyname AS companyname, com.date AS date, sum(ISNULL(com.callLeg,0)) AS callLeg,"
			+ " sum(ISNULL(com.unansweredCalls,0)) AS unansweredCalls, sum(ISNULL(com.callCount,0)) AS callCount, sum(ISNULL(com.duration,0)) AS duration,"
			+ " sum(ISNULL(com.cost,0)) AS cost, com.companyid AS companyid, "
			+ " SUM(com.answeredcount)   AS answeredcount, "
			+ " SUM(com.shortDurationCalls)   AS shortDurationCalls, "
			+ " SUM(com.isfault)         AS faultcount, "
			+ " SUM(com.bcount)          AS busycount, "
			+ " SUM(com.usermissedcount) AS usermissedcount, "
			+ " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(shortDurationCalls) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END AS shortDurationRatio,"
			+ " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredcount) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END   AS answeredcallratio, "
			+ " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END         AS faultratio, "
			+ " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(bcount) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END          AS busyratio, "
			+ " CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) / CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END AS usermissedcallratio, "
			+ " case when sum(ISNULL(com.callLeg, 0))=0 then 0 " // avoid divide by zero
			+ " else cast(sum(ISNULL(com.unansweredCalls, 0))/sum(ISNULL(cast(com.callLeg as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as missedcallratio, "
			+ " case when sum(ISNULL(com.callLeg, 0))=0 then 0 " // avoid divide by zero
			+ " else cast(sum(ISNULL(com.cost, 0))/sum(ISNULL(cast(com.callLeg as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as avgcost, "
			+ " case when sum(ISNULL(com.callLeg-com.unansweredCalls, 0))=0 then 0 " // avoid divide by zero
			+ " else cast(sum(ISNULL(com.duration, 0))/sum(ISNULL(cast(com.callLeg-com.unansweredCalls as DECIMAL(19,4)), 0)) as DECIMAL(19,4)) end as avgduration, "
			+ " CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) END as ANSWER10CALLSUM,"
			+ " CASE WHEN SUM(unansweredCalls) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALLSUM) AS float) / CAST(SUM(unansweredCalls) AS float) end as NOTANSWER10CALLSUM"
			+ " FROM (");
	// @formatter:on

	// @formatter:off
	private final StringBuilder incomingBaseQuery =  new StringBuilder(" cp.COMPANYNAME AS companyname, COUNT(ic.COMPANYID) AS callLeg,"
			+ " SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount,"
			+ " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                        AS shortDurationCalls,"
			+ " SUM(CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END) as unansweredCalls,"
			+ " SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
			+ " SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
			+ " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
			+ " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
			+ " AS usermissedcount, "
			+ " SUM(ic.DURATION) AS duration, "
			+ " SUM(ic.COST) AS cost, cp.COMPANYID AS companyid, "
			+ " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) "
			+ " AS ANSWER10CALLSUM, "
			+ " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) "
			+ " AS NOTANSWER10CALLSUM"
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT COMPANYID FROM Incomingcalls ic1 WHERE ");
	// @formatter:on

	private final StringBuilder outgoingBaseQuery = new StringBuilder(" cp.COMPANYNAME AS companyname, COUNT(oc.COMPANYID) AS callLeg,"
			+ " SUM(CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END) AS callCount,"
			+ " SUM(CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                        AS shortDurationCalls,"
			+ " SUM(CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END) as unansweredCalls,"
			+ " SUM(CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
			+ " SUM(CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
			+ " SUM(CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
			+ " SUM(CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND (CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
			+ " AS usermissedcount, "
			+ " SUM(oc.DURATION) AS duration, "
			+ " SUM(oc.COST) AS cost, cp.COMPANYID AS companyid, "
			+ " SUM(CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) "
			+ " AS ANSWER10CALLSUM,"
			+ " SUM(CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END) "
			+ " AS NOTANSWER10CALLSUM"
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT COMPANYID FROM Outgoingcalls oc1 WHERE ");

	// @formatter:on
	private final StringBuilder starterInternalBaseQuery =  new StringBuilder(" cp.COMPANYNAME AS companyname, COUNT(ints.STARTERCOMPANYID) AS callLeg,  "
			+ " COUNT(ints.STARTERCOMPANYID) AS callCount, "
			+ " SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                        AS shortDurationCalls, "
			+ " SUM(CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END) as unansweredCalls, "
			+ " SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
			+ " SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
			+ " SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
			+ " SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
			+ " AS usermissedcount, "
			+ " SUM(ints.DURATION) AS duration, "
			+ " SUM(ints.COST) AS cost, cp.COMPANYID AS companyid, "
			+ " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) "
			+ " AS ANSWER10CALLSUM, "
			+ " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END) "
			+ " AS NOTANSWER10CALLSUM "
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT STARTERCOMPANYID FROM Internalcalls ints1 WHERE ");
			// @formatter:on

			// @formatter:off
	private final StringBuilder endInternalBaseQuery =  new StringBuilder(" cp.COMPANYNAME AS companyname, COUNT(inte.ENDCOMPANYID) AS callLeg,  "
			+ " COUNT(inte.ENDCOMPANYID) AS callCount, "
			+ " SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                        AS shortDurationCalls, "
			+ " SUM(CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END) as unansweredCalls, "
			+ " SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, "
			+ " SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS isfault, "
			+ " SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS bcount, "
			+ " SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) "
			+ " AS usermissedcount, "
			+ " SUM(inte.DURATION) AS duration, "
			+ " SUM(inte.COST) AS cost, cp.COMPANYID AS companyid, "
			+ " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) "
			+ " AS ANSWER10CALLSUM, "
			+ " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END) "
			+ " AS NOTANSWER10CALLSUM "
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT ENDCOMPANYID FROM Internalcalls inte1 WHERE ");
	// @formatter:on

	private final StringBuilder outgoingJoinQuery = new StringBuilder(
			" LEFT JOIN Outgoingcalls oc WITH (NOLOCK) ON oc.STARTDATETIME >= d.[Date] AND oc.STARTDATETIME < ");

	/**
	 * Opens the incoming LEFT JOIN with the date row's start as the inclusive lower bound and
	 * stops after "< ". The caller completes the exclusive upper bound from
	 * getArrangedDateAddString mode 2. Being a LEFT JOIN, date rows with no calls survive with
	 * NULL call columns, so their counts come out as zero instead of the bucket disappearing.
	 */
	private final StringBuilder incomingJoinQuery = new StringBuilder(
			" LEFT JOIN Incomingcalls ic WITH (NOLOCK) ON ic.STARTDATETIME >= d.[Date] AND ic.STARTDATETIME < ");
	
	/**
	 * The internal table joined under alias ints and matched to the company on STARTERCOMPANYID,
	 * so each internal call counts toward the company that started it.
	 */
	private final StringBuilder internalStarterJoinQuery = new StringBuilder(
			" LEFT JOIN Internalcalls ints WITH (NOLOCK) ON ints.STARTDATETIME >= d.[Date] AND ints.STARTDATETIME < ");
	
	/**
	 * The same internal table joined again under alias inte and matched on ENDCOMPANYID. When both
	 * internal branches run, a call is counted once for its starting company and once for its
	 * ending company.
	 */
	private final StringBuilder internalEndJoinQuery = new StringBuilder(
			" LEFT JOIN Internalcalls inte WITH (NOLOCK) ON inte.STARTDATETIME >= d.[Date] AND inte.STARTDATETIME < ");

	/**
	 * Opens every per-branch GROUP BY with the company name. arranger's "innerGroupBy" then adds
	 * the granularity columns and the date expression, and innerGroupByEnd closes the list with
	 * the company id. Every non-aggregated column the branch selects has to be one of these keys.
	 */
	private final StringBuilder innerGroupByStart = new StringBuilder(" GROUP BY cp.COMPANYNAME,");
	/**
	 * Closing key of the per-branch GROUP BY. It has no trailing comma because arranger places it
	 * last.
	 */
	private final StringBuilder innerGroupByEnd = new StringBuilder(" cp.COMPANYID ");

	// UNIQUE PERSONNEL PARTS

	// @formatter:off
	private final StringBuilder uniquePersonnelOuterQueryStart =  new StringBuilder(" WITH AA AS (SELECT COUNT(Distinct USERID) uniquePersonnelCountByCompany, COMPANYID FROM("); 
	// @formatter:on
	
	private final StringBuilder uniquePersonnelOuterQueryOutgoing =  new StringBuilder("SELECT CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END AS USERID, COMPANYID FROM Outgoingcalls oc ");

	/**
	 * AA branch for incoming calls. USERID is the user only when ANSWERCODE is 10 and NULL
	 * otherwise, so unanswered calls add rows that COUNT(DISTINCT USERID) ignores. The appended
	 * filter supplies the WHERE that limits the rows.
	 */
	private final StringBuilder uniquePersonnelOuterQueryIncoming =  new StringBuilder("SELECT CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END AS USERID, COMPANYID FROM Incomingcalls ic ");
	
	/**
	 * Internal-starter AA branch. Its company column is STARTERCOMPANYID, but under UNION ALL the
	 * result column keeps the name of the first branch, COMPANYID. The outer GROUP BY COMPANYID of
	 * AA relies on that.
	 */
	private final StringBuilder uniquePersonnelOuterQueryInternalStarter =  new StringBuilder("SELECT CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END AS USERID, STARTERCOMPANYID FROM Internalcalls ints ");
	
	/**
	 * Internal-end AA branch, using the end user and end company. Like the starter branch, it is
	 * never the first branch of the AA union, so its column is read as COMPANYID.
	 */
	private final StringBuilder uniquePersonnelOuterQueryInternalEnd =  new StringBuilder("SELECT CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END AS USERID, ENDCOMPANYID FROM Internalcalls inte ");

	/**
	 * Reused two ways. Inside each incoming or outgoing AA branch it is followed by ", USERID,
	 * ANSWERCODE ". After the ") B " that closes the branch union it stands alone, so AA ends with
	 * one distinct-user count per company.
	 */
	private final StringBuilder uniquePersonnelOuterQueryGroupBy =  new StringBuilder("GROUP BY COMPANYID");

	
	// @formatter:off
	private final StringBuilder uniquePersonnelQueryBegin = new StringBuilder(" companyname, companyid, "
			+ "SUM(ISNULL(uniquePersonnelCount, 0)) AS uniquePersonnelCount, "
			+ "ISNULL(uniquePersonnelCountByCompany, 0) AS uniquePersonnelCountByCompany, "
			+ "SUM(ISNULL(callLeg, 0))  AS callLeg,"
			+ "SUM(ISNULL(callCount, 0))  AS callCount,"
			+ "SUM(ISNULL(duration, 0))  AS duration,"
			+ "SUM(ISNULL(cost, 0))  AS cost,"
			+ "SUM(shortDurationCalls)  AS shortDurationCalls,"
			+ "SUM(answeredCount)  AS answeredcount,"
			+ "SUM(unansweredCount)  AS unansweredCalls,"
			+ "SUM(isfault)  AS faultcount,"
			+ "SUM(busy)  AS busycount,"
			+ "SUM(usermissedcount)  AS usermissedcount,"
			+ "CASE WHEN SUM(uniquePersonnelCount) = 0 THEN 0 ELSE CAST(CAST(SUM(duration) AS float) /"
			+ "CAST(SUM(uniquePersonnelCount) AS float) AS DECIMAL(19, 4)) END"
			+ "                       AS avgDurationPerPersonnel,"
			+ "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(shortDurationCalls) AS float) /"
			+ "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END"
			+ "                                    AS shortDurationRatio,"
			+ "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(answeredCount) AS float) /"
			+ "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END AS answeredcallratio,"
			+ "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(isfault) AS float) /"
			+ "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END"
			+ "      AS faultratio,"
			+ "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(busy) AS float) /"
			+ "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END"
			+ "         AS busyratio,"
			+ "CASE WHEN SUM(callLeg) = 0 THEN 0 ELSE CAST(CAST(SUM(usermissedcount) AS float) /"
			+ "CAST(SUM(callLeg) AS float) AS DECIMAL(19, 4)) END"
			+ "   AS usermissedcallratio,"
			+ "CASE WHEN SUM(ISNULL(callLeg, 0)) = 0 THEN 0 ELSE CAST(SUM(ISNULL(unansweredCount, 0)) /"
			+ "SUM(ISNULL(cast(callLeg as DECIMAL(19, 4)), 0)) as DECIMAL(19, 4)) end"
			+ "                as missedcallratio,"
			+ "case when sum(ISNULL(callLeg, 0)) = 0 then 0 else cast(sum(ISNULL(cost, 0)) /"
			+ "sum(ISNULL(cast(callLeg as DECIMAL(19, 4)), 0)) as DECIMAL(19, 4)) end"
			+ "                as avgcost,"
			+ "case when sum(ISNULL(callLeg - unansweredCount, 0)) = 0 then 0 else cast(sum(ISNULL(duration, 0)) /"
			+ "sum(ISNULL(cast(callLeg - unansweredCount as DECIMAL(19, 4)), 0)) as DECIMAL(19, 4)) end as avgduration,"
			+ "CASE WHEN SUM(answeredCount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALL) AS float) /"
			+ "CAST(SUM(answeredCount) AS float) END"
			+ "                                            AS ANSWER10CALLSUM,"
			+ "CASE WHEN SUM(unansweredCount) = 0 THEN 0 ELSE CAST(SUM(NOTANSWER10CALL) AS float) /"
			+ "CAST(SUM(unansweredCount) AS float) end"
			+ "                                           as NOTANSWER10CALLSUM"
			+ " FROM("
			// inner query
			+ " SELECT date, ");
	// @formatter:on
			
		private final StringBuilder uniquePersonnelQueryCont = new StringBuilder(" companyname, " 
			+ " A.companyid as companyid,"
			+ "COUNT(callLeg)             as callLeg,"
			+ "SUM(callCount)             as callCount,"
			+ "SUM(shortdurationcall)             as shortdurationcalls,"
			+ "SUM(unansweredcall)             as unansweredCount,"
			+ "SUM(answeredcall)             as answeredCount,"
			+ "SUM(isfault)             as isfault,"
			+ "SUM(busy)             as busy,"
			+ "SUM(usermissed)             as usermissedcount,"
			+ "SUM(duration)             as duration,"
			+ "SUM(cost)             as cost,"
			+ "SUM(ANSWER10CALL)             as ANSWER10CALL,"
			+ "SUM(NOTANSWER10CALL)             as NOTANSWER10CALL,"
			+ "COUNT(DISTINCT A.USERID) AS uniquePersonnelCount,"
			+ "uniquePersonnelCountByCompany"
			+ " FROM( "
			);
	
			
	// @formatter:off
	private final StringBuilder uniquePersonnelOutgoingBaseQuery =  new StringBuilder(
			"cp.COMPANYNAME AS companyname,"
			+ "cp.COMPANYID   AS companyid,"
			+ "oc.ID AS callLeg,"
			+ "CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END                       AS callCount,"
			+ "CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID,"
			+ "CASE WHEN oc.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall,"
			+ "CASE WHEN oc.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"
			+ "CASE WHEN oc.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall,"
			+ "CASE WHEN oc.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
			+ "CASE WHEN CAST(oc.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy,"
			+ "CASE WHEN (oc.ANSWERCODE >= 20 AND oc.ANSWERCODE < 30 AND oc.ISFAULT != 1 AND "
			+ "(CAST(oc.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR "
			+ "CAST(oc.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   "
			+ "AS usermissed,"
			+ "oc.DURATION                                                      AS duration,"
			+ "oc.COST                                                          AS cost,"
			+ "CASE WHEN (oc.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) "
			+ "- oc.DURATION ELSE 0 END                                                   "
			+ "AS ANSWER10CALL,"
			+ "CASE WHEN (oc.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN "
			+ "(DATEDIFF(SECOND, oc.STARTDATETIME, oc.ENDDATETIME)) - oc.DURATION ELSE 0 END                                                   AS NOTANSWER10CALL"
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT COMPANYID FROM Outgoingcalls oc1 WHERE ");
	// @formatter:on

	// @formatter:off
	private final StringBuilder uniquePersonnelIncomingBaseQuery =  new StringBuilder(
			" companyname, "
			+ " cp.COMPANYID   AS companyid,"
			+ "ic.ID AS callLeg,"
			+ "CASE WHEN COMPANY1ST = 1 THEN 1 ELSE 0 END                       AS callCount,"
			+ "CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID,"
			+ "CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall,"
			+ "CASE WHEN ic.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"
			+ "CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall,"
			+ "CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
			+ "CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy,"
			+ "CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND "
			+ "(CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR "
			+ "CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   "
			+ "AS usermissed,"
			+ "ic.DURATION                                                      AS duration,"
			+ "ic.COST                                                          AS cost,"
			+ "CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) "
			+ "- ic.DURATION ELSE 0 END                                                   "
			+ "AS ANSWER10CALL,"
			+ "CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN "
			+ "(DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END                                                   AS NOTANSWER10CALL"
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT COMPANYID FROM Incomingcalls ic1 WHERE ");
	// @formatter:on

	// @formatter:off
	private final StringBuilder uniquePersonnelInternalStarterBaseQuery =  new StringBuilder(
			" companyname, "
			+ " cp.COMPANYID   AS companyid,"
			+ "ints.ID AS callLeg,"
			+ "CASE WHEN ints.ID IS NULL THEN null ELSE 1 END AS callCount,"
			+ "CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END         AS USERID,"
			+ "CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall,"
			+ "CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"
			+ "CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall,"
			+ "CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
			+ "CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy,"
			+ "CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND "
			+ "(CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR "
			+ "CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   "
			+ "AS usermissed,"
			+ "ints.DURATION                                                      AS duration,"
			+ "ints.COST                                                          AS cost,"
			+ "CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) "
			+ "- ints.DURATION ELSE 0 END                                                   "
			+ "AS ANSWER10CALL,"
			+ "CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN "
			+ "(DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END                                                   AS NOTANSWER10CALL"
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT STARTERCOMPANYID FROM Internalcalls ints1 WHERE ");
	// @formatter:on
	
	// @formatter:off
	private final StringBuilder uniquePersonnelInternalEndBaseQuery =  new StringBuilder(
			" companyname, "
			+ " cp.COMPANYID   AS companyid,"
			+ "inte.ID AS callLeg,"
			+ "CASE WHEN inte.ID IS NULL THEN null ELSE 1 END AS callCount,"
			+ "CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID,"
			+ "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortdurationcall,"
			+ "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS unansweredcall,"
			+ "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcall,"
			+ "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS isfault,"
			+ "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busy,"
			+ "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND "
			+ "(CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR "
			+ "CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END                                                   "
			+ "AS usermissed,"
			+ "inte.DURATION                                                      AS duration,"
			+ "inte.COST                                                          AS cost,"
			+ "CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) "
			+ "- inte.DURATION ELSE 0 END                                                   "
			+ "AS ANSWER10CALL,"
			+ "CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN "
			+ "(DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END                                                   AS NOTANSWER10CALL"
			+ " FROM Dim_Date d JOIN company cp ON 1=1 "
			+ " JOIN (SELECT DISTINCT ENDCOMPANYID FROM Internalcalls inte1 WHERE ");
	// @formatter:on

	// @formatter:off
	private final StringBuilder uniquePersonnelGroupBy = new StringBuilder("date, companyname, uniquePersonnelCountByCompany");
	// @formatter:on

	/**
	 * Constructor of DateCompanyCallReportRepository.
	 * 
	 * @param jdbcTemplate
	 * @param dateTimeUtility
	 * @param dateReportUtility
	 */
	public DateCompanyCallReportRepository(final JdbcTemplate jdbcTemplate, final DateTimeUtility dateTimeUtility,
			final DateReportUtility dateReportUtility) {

		// Collaborators arrive through the constructor. The date utilities shape every date
		// condition and bucket expression, and the template runs the finished text.
		this.jdbcTemplate = jdbcTemplate;
		this.dateTimeUtility = dateTimeUtility;
		this.dateReportUtility = dateReportUtility;
		
	}

	/** The jdbc template. */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Entry point. The flag chooses the query, and the same flag tells the row mapper which
	 * columns exist. Every value is inlined into the SQL text, so nothing is bound at execution.
	 */
	@Override
	public List<DateCompanyCallReportEntity> getCallList(CallListReportRequest request, boolean isUniquePersonnelHidden) {
		 // When unique personnel is hidden, the lighter aggregate query is built. That query
		 // selects no uniquePersonnelCount, uniquePersonnelCountByCompany or
		 // avgDurationPerPersonnel column, which is why the mapper below substitutes 1 for those
		 // three fields instead of reading them. Any change to either query must keep this pairing
		 // in step.
		 StringBuilder query = isUniquePersonnelHidden ? 
				 reportDirectionQueryDelegator(request) : uniquePersonnelQueryBuilder(request);

		// Only the text before the first space of each date string feeds the day difference. A
		// string with no space is used whole as element 0. The builders split the dates the same
		// way, so the value computed here matches the one that decided which columns were
		// selected.
		String[] start = request.getDateStart().split(" ");
		String[] end = request.getDateEnd().split(" ");

		// Must agree with arranger's granularity rule, because WeekDayName is selected only when
		// this value is between 1 and 31. For example, a value of 10 reads WeekDayName, while 0 or
		// 45 never touches that column and leaves the entity's weekday null rather than asking for
		// a column the query did not produce.
		Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

		// The mapper reads columns by alias. MonthName and Year always exist, because arranger's
		// "begin" part emits a constant '-' MonthName whenever month columns are not grouped. For
		// a day difference of 400, each entity therefore gets '-' as its month. Columns such as
		// faultcount and busycount carry the same aliases in both queries.
		return jdbcTemplate.query(query.toString(),
				(resultSet, rowNum) -> DateCompanyCallReportEntity.builder()
						.name(resultSet.getString("companyname"))
						.month(resultSet.getString("MonthName"))
						.year(resultSet.getString("Year"))
						.date(resultSet.getInt("date"))
						.weekDayName(dateDifference < 32 && dateDifference >= 1
								? resultSet.getString("WeekDayName") : null)
						.callLeg(resultSet.getLong("callLeg"))
						.callCount(resultSet.getLong("callCount"))
						.uniquePersonnelCountByCompany(
								Boolean.TRUE.equals(isUniquePersonnelHidden)
									? 1
									: resultSet.getLong("uniquePersonnelCountByCompany")) // uniquepersonnel
						.uniquePersonnelCount(
								Boolean.TRUE.equals(isUniquePersonnelHidden)
									? 1
									: resultSet.getLong("uniquePersonnelCount")) // uniquepersonnel
						.avgDurationPerPersonnel(
								Boolean.TRUE.equals(isUniquePersonnelHidden)
									? 1
									: resultSet.getFloat("avgDurationPerPersonnel")) // uniquepersonnel
						.unansweredCall(resultSet.getLong("unansweredCalls"))
						.shortDurationCall(resultSet.getLong("shortDurationCalls"))
						.shortDurationRatio(resultSet.getFloat("shortDurationRatio"))
						.duration(resultSet.getLong("duration"))
						.cost(resultSet.getDouble("cost"))
						.companyId(resultSet.getInt("companyid"))
						.avgCost(resultSet.getFloat("avgcost"))
						.avgDuration(resultSet.getFloat("avgduration"))
						.missedCallRatio(resultSet.getFloat("missedcallratio"))
						.answeredCall(resultSet.getLong("answeredcount"))
						.answeredRatio(resultSet.getFloat("answeredcallratio"))
						.userUnansweredCall(resultSet.getLong("usermissedcount"))
						.userMissedCallRatio(resultSet.getFloat("usermissedcallratio"))
						.faultCount(resultSet.getLong("faultcount"))
						.faultRatio(resultSet.getFloat("faultratio"))
						.busyCount(resultSet.getLong("busycount"))
						.busyRatio(resultSet.getFloat("busyratio"))
						.avgAnsweredTime(resultSet.getDouble("ANSWER10CALLSUM"))
						.avgUnansweredTime(resultSet.getDouble("NOTANSWER10CALLSUM"))
						.build());
	}

	/**
	 * Use for query unique personnel case. Inner query is built as a union
	 * according to the request direction.
	 * 
	 * @param request
	 * @return
	 */
	private StringBuilder uniquePersonnelQueryBuilder(CallListReportRequest request) {
		// Splits the dates exactly as getCallList does, so both places compute the same day
		// difference from the same strings.
		String[] start = request.getDateStart().split(" ");
		String[] end = request.getDateEnd().split(" ");

		// Date difference between dateStart and dateEnd
		Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
		// dateDifference drives every granularity choice: arranger's columns, the weekday column
		// and the hourly table swap. timeRange feeds only getTopNumber.
		Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

		// The bucket expression carries its own "AS date" alias. It follows each per-call SELECT
		// directly, ahead of arranger's columns, and the middle and outer levels refer to it as
		// date.
		String datePart = dateReportUtility.getDatePartString(dateDifference);
		// Select top
		StringBuilder topQuery = new StringBuilder("TOP ")
				.append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));

		// Internal legs are added only when the request asks to show them and ReportHelper also
		// allows them for this request. Otherwise internal rows are left out of both AA and the
		// per-call union.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

		// One filter per call source, plus the getWithData prefix. Each filter is used three ways:
		// as-is inside the AA branches, with WHERE turned into AND on the LEFT JOIN, and in the
		// alias-renamed form below inside the distinct-company subquery.
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

		// Local builder for this call only. The shared fragment fields are appended into it but
		// never modified.
		StringBuilder query = new StringBuilder();

		// The distinct-company subquery reads Incomingcalls under alias ic1, so filter references
		// to "ic." are renamed to match. The \b anchor leaves longer aliases that merely end in
		// those letters alone. For example, "WHERE ic.USERID = 5" becomes "WHERE ic1.USERID = 5",
		// while "pic.X" is untouched.
		String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString())
				.replaceAll("\\bic\\.", "ic1.");
		// Same renaming for the outgoing subquery alias, oc to oc1.
		String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString())
				.replaceAll("\\boc\\.", "oc1.");
		// Same renaming for the internal-starter subquery alias, ints to ints1.
		String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString())
				.replaceAll("\\bints\\.", "ints1.");
		// Same renaming for the internal-end subquery alias, inte to inte1.
		String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString())
				.replaceAll("\\binte\\.", "inte1.");
		
		// The getWithData text goes first because a WITH list has to open the statement. When it
		// is non-empty, AA is attached to that list below with a comma rather than a second WITH.
		query.append(clauses.getWithData());

		// Row limit applies to the grouped rows, not to the per-call rows
		String outerTopQuery = topQuery.toString();
		// After the text is copied, clearing the builder makes every later .append(topQuery) add
		// nothing, so the per-call SELECT keywords stay bare.
		topQuery.setLength(0);

		// Directions 0, 1 and 2 are ALL, OUTGOING and INCOMING. The direction shapes both the AA
		// branches and the per-call union. The internal starter side goes with outgoing and the
		// internal end side with incoming.
		switch (request.getDirection()) {
			// BOTH
			case ALL:
				// replace(0, 6, ",") overwrites the six characters " WITH " of a copy, so the
				// shared field becomes ",AA AS (" only in this query. Each branch groups by
				// company, user and answer code before AA's COUNT(DISTINCT USERID) per company.
				// Incoming comes first here, so the union's column is named COMPANYID.
				query.append(clauses.getWithData().length() > 0 
						? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") 
						: uniquePersonnelOuterQueryStart)
					.append(uniquePersonnelOuterQueryIncoming)
					.append(clauses.getIncoming())
					.append(uniquePersonnelOuterQueryGroupBy)
					.append(", USERID, ANSWERCODE "
					).append(union)
					.append(uniquePersonnelOuterQueryOutgoing)
					.append(clauses.getOutgoing())
					.append(uniquePersonnelOuterQueryGroupBy)
					.append(", USERID, ANSWERCODE ");
				
				// The internal AA branches group by their own column names, STARTERCOMPANYID or
				// ENDCOMPANYID, because each GROUP BY sees its branch's table. The union still
				// exposes the first branch's name, COMPANYID, to AA's outer grouping.
				if (includeInternal) {
					query
						.append(union)
						.append(uniquePersonnelOuterQueryInternalStarter)
						.append(clauses.getInternalStarter())
						.append(groupBy).append("STARTERCOMPANYID, STARTERUSERID, ANSWERCODE ")
						.append(union)
						.append(uniquePersonnelOuterQueryInternalEnd)
						.append(clauses.getInternalEnd())
						.append(groupBy).append("ENDCOMPANYID, ENDUSERID, ANSWERCODE ");
				}

				// Closes AA, then opens three nested levels. The outer SELECT applies the row
				// limit and derives totals and ratios from uniquePersonnelQueryBegin. The middle
				// SELECT sums per date, company and user through uniquePersonnelQueryCont. The
				// innermost level emits one row per call leg per date bucket, with callLeg holding
				// the call's ID. A bucket without calls yields a single row with a NULL ID, so
				// COUNT(callLeg) gives 0 there.
				query
					.append(") B ")
					.append(uniquePersonnelOuterQueryGroupBy)
					.append(") SELECT ").append(outerTopQuery).append(" date, ")
					.append(arranger(dateDifference, "begin", datePart))
					.append(uniquePersonnelQueryBegin)
					.append(arranger(dateDifference, "begin", datePart))
					.append(uniquePersonnelQueryCont)
					.append(select)
					.append(topQuery)
					.append(datePart)
					
					.append(arranger(dateDifference, "inner", datePart))
					.append(uniquePersonnelOutgoingBaseQuery)
					// Outgoing calls outer WHERE clause
					.append(dateReportUtility
							.getArrangedDateAddString(dateDifference, 1, start, end))
					.append(outgoingWhereClause.trim().startsWith("WHERE")
							? outgoingWhereClause.replace("WHERE", " AND ")
							: outgoingWhereClause)
					.append(") occ ON cp.COMPANYID = occ.COMPANYID")
					.append(outgoingJoinQuery)
					// JOIN where inner query
					.append(dateReportUtility
							.getArrangedDateAddString(dateDifference, 2, start, end))
					.append(" AND cp.COMPANYID = oc.COMPANYID")
					// Outgoing calls inner WHERE clause
					.append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
					// Date filter added for WHERE clause
					.append(dateReportUtility
							.getArrangedDateAddString(dateDifference, 3, start, end))
					.append(Objects.nonNull(request.getDays())
							? dateReportUtility.clauseDays(request, false)
							: "")
					
					.append(union)
					.append(select)
					.append(topQuery)
					.append(datePart)
					
					.append(arranger(dateDifference, "inner", datePart))
					.append(uniquePersonnelIncomingBaseQuery)
					// Incoming calls outer WHERE clause
					.append(dateReportUtility
							.getArrangedDateAddString(dateDifference, 1, start, end))
					.append(incomingWhereClause.trim().startsWith("WHERE")
							? incomingWhereClause.replace("WHERE", " AND ")
							: incomingWhereClause)
					.append(") icd ON cp.COMPANYID = icd.COMPANYID")
					.append(incomingJoinQuery)
					// JOIN where inner query
					.append(dateReportUtility
							.getArrangedDateAddString(dateDifference, 2, start, end))
					.append(" AND cp.COMPANYID = ic.COMPANYID")
					// Incoming calls inner WHERE clause
					.append(clauses.getIncoming().toString().replace("WHERE", " AND "))
					// Date filter added for WHERE clause
					.append(dateReportUtility
							.getArrangedDateAddString(dateDifference, 3, start, end))
					.append(Objects.nonNull(request.getDays())
							? dateReportUtility.clauseDays(request, false)
							: "");
					// Internal per-call rows are added on both sides: ints keyed on the starting
					// company and user, inte on the ending company and user. Their callCount is 1
					// whenever a call is present, rather than the COMPANY1ST flag the outgoing and
					// incoming fragments test. The distinct-company subqueries select
					// STARTERCOMPANYID or ENDCOMPANYID, which is why their ON clauses name those
					// columns.
					if (includeInternal) {
						query
							.append(union)
							.append(select).append(topQuery).append(datePart)
							.append(arranger(dateDifference, "inner", datePart))
							.append(uniquePersonnelInternalStarterBaseQuery)
							// Internal calls outer WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 1, start, end))
							.append(internalStartWhereClause.trim().startsWith("WHERE")
									? internalStartWhereClause.replace("WHERE", " AND ")
									: internalStartWhereClause)
							.append(") intsc ON cp.COMPANYID = intsc.STARTERCOMPANYID")
							.append(internalStarterJoinQuery)
							// JOIN where inner query
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 2, start, end))
							.append(" AND cp.COMPANYID = ints.STARTERCOMPANYID")
							// Internal calls inner WHERE clause
							.append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
							// Date filter added for WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 3, start, end))
							.append(Objects.nonNull(request.getDays())
									? dateReportUtility.clauseDays(request, false)
									: "")
							
							.append(union)
							.append(select)
							.append(topQuery)
							.append(datePart)
							
							.append(arranger(dateDifference, "inner", datePart))
							.append(uniquePersonnelInternalEndBaseQuery)
							// Internal calls outer WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 1, start, end))
							.append(internalEndWhereClause.trim().startsWith("WHERE")
									? internalEndWhereClause.replace("WHERE", " AND ")
									: internalEndWhereClause)
							.append(") intec ON cp.COMPANYID = intec.ENDCOMPANYID")
							.append(internalEndJoinQuery)
							// JOIN where inner query
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 2, start, end))
							.append(" AND cp.COMPANYID = inte.ENDCOMPANYID")
							// Internal calls inner WHERE clause
							.append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
							// Date filter added for WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 3, start, end))
							.append(Objects.nonNull(request.getDays())
									? dateReportUtility.clauseDays(request, false)
									: "");
						}
					
					// The per-call union, aliased A, is left-joined to AA by company, so a company
					// missing from AA keeps its rows, and the outer ISNULL turns its count into 0.
					// uniquePersonnelCountByCompany is a grouping key because it is not
					// aggregated. Example: answered calls by users 7, 7 and 9 plus one unanswered
					// call form groups 7→1, 9→1 and NULL→0, so uniquePersonnelCount is 2, and 600
					// seconds of duration gives 300 per person.
					query
					// unique personnel for companies A.companyid = AA.companyid
					.append(") A LEFT JOIN AA on AA.COMPANYID = A.companyid ")
					.append(groupBy)
					.append(arranger(dateDifference, "endUnique", datePart))
					.append(uniquePersonnelGroupBy)
					.append(", A.companyid, USERID) B")
					.append(groupBy)
					.append(arranger(dateDifference, "endUnique", datePart))
					.append(uniquePersonnelGroupBy).append(", companyid");
				// Leaves the switch with the full ALL statement. The ORDER BY, the hourly swap and
				// the busy-code substitution are applied after the switch.
				break;
			// OUT
			case OUTGOING:
				// For outgoing, AA covers outgoing users and, with internal calls, starter users
				// only. This mirrors the per-call union below, so the company-level count and the
				// per-bucket counts come from the same sources.
				query.append(clauses.getWithData().length() > 0 
						? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") 
						: uniquePersonnelOuterQueryStart)
					.append(uniquePersonnelOuterQueryOutgoing)
					.append(clauses.getOutgoing())
					.append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE ");
				
				// Only the starter side of internal calls joins the outgoing direction. The end
				// side belongs to the incoming direction.
				if (includeInternal) {
					query.append(union)
							.append(uniquePersonnelOuterQueryInternalStarter)
							.append(clauses.getInternalStarter())
							.append(groupBy).append("STARTERCOMPANYID, STARTERUSERID, ANSWERCODE ");
				}

				// The outer and middle levels are identical to the ALL case. Only the per-call
				// branches differ, starting here with outgoing rows.
				query.append(" ) B ")
						.append(uniquePersonnelOuterQueryGroupBy)
						.append(") SELECT ").append(outerTopQuery).append(" date, ")
						.append(arranger(dateDifference, "begin", datePart))
						.append(uniquePersonnelQueryBegin)
						.append(arranger(dateDifference, "begin", datePart))
						.append(uniquePersonnelQueryCont)
						.append(select)
						.append(topQuery)
						.append(datePart)
						
						.append(arranger(dateDifference, "inner", datePart))
						.append(uniquePersonnelOutgoingBaseQuery)
						// Outgoing calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(outgoingWhereClause.trim().startsWith("WHERE")
								? outgoingWhereClause.replace("WHERE", " AND ")
								: outgoingWhereClause)
						.append(") occ ON cp.COMPANYID = occ.COMPANYID")
						.append(outgoingJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = oc.COMPANYID")
						// Outgoing calls inner WHERE clause
						.append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "");
					// Internal starter per-call rows, aliased ints and matched on
					// STARTERCOMPANYID, with the starter user as USERID.
					if (includeInternal) {
						query
						.append(union)
						.append(select).append(topQuery).append(datePart)
						.append(arranger(dateDifference, "inner", datePart))
						.append(uniquePersonnelInternalStarterBaseQuery)
						// Internal calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(internalStartWhereClause.trim().startsWith("WHERE")
								? internalStartWhereClause.replace("WHERE", " AND ")
								: internalStartWhereClause)
						.append(") intsc ON cp.COMPANYID = intsc.STARTERCOMPANYID")
						.append(internalStarterJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = ints.STARTERCOMPANYID")
						// Internal calls inner WHERE clause
						.append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "");
					}
					// Closes A and the per-user and per-bucket groupings, exactly as in the ALL
					// case, so the outer aliases read by the row mapper are unchanged.
					query
						// unique personnel for companies A.companyid = AA.companyid
						.append(") A LEFT JOIN AA on AA.COMPANYID = A.companyid ")
						.append(groupBy)
						.append(arranger(dateDifference, "endUnique", datePart))
						.append(uniquePersonnelGroupBy)
						.append(", A.companyid, USERID) B")
						.append(groupBy)
						.append(arranger(dateDifference, "endUnique", datePart))
						.append(uniquePersonnelGroupBy).append(", companyid");
				// Leaves the switch with the outgoing statement.
				break;
			// IN
			case INCOMING:
				// For incoming, AA covers incoming users and, with internal calls, end users only,
				// matching the per-call branches built below.
				query.append(clauses.getWithData().length() > 0 
						? new StringBuilder(uniquePersonnelOuterQueryStart).replace(0, 6, ",") 
						: uniquePersonnelOuterQueryStart)
					.append(uniquePersonnelOuterQueryIncoming)
					.append(clauses.getIncoming())
					.append(uniquePersonnelOuterQueryGroupBy).append(", USERID, ANSWERCODE ");
				
				// Only the end side of internal calls joins the incoming direction, grouped by its
				// own end-company and end-user columns.
				if (includeInternal) {
					query.append(union)
							.append(uniquePersonnelOuterQueryInternalEnd)
							.append(clauses.getInternalEnd())
							.append(groupBy).append("ENDCOMPANYID, ENDUSERID, ANSWERCODE ");
				}

				// Same outer and middle levels as the other directions, followed by incoming
				// per-call rows.
				query.append(" ) B ")
						.append(uniquePersonnelOuterQueryGroupBy)
						.append(") SELECT ").append(outerTopQuery).append(" date, ")
						.append(arranger(dateDifference, "begin", datePart))
						.append(uniquePersonnelQueryBegin)
						.append(arranger(dateDifference, "begin", datePart))
						.append(uniquePersonnelQueryCont)
						.append(select)
						.append(topQuery)
						.append(datePart)
						
						.append(arranger(dateDifference, "inner", datePart))
						.append(uniquePersonnelIncomingBaseQuery)
						// Incoming calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(incomingWhereClause.trim().startsWith("WHERE")
								? incomingWhereClause.replace("WHERE", " AND ")
								: incomingWhereClause)
						.append(") icd ON cp.COMPANYID = icd.COMPANYID")
						.append(incomingJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = ic.COMPANYID")
						// Incoming calls inner WHERE clause
						.append(clauses.getIncoming().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "");
					// Internal end per-call rows, aliased inte and matched on ENDCOMPANYID, with
					// the end user as USERID.
					if (includeInternal) {
						query
						.append(union)
						.append(select).append(topQuery).append(datePart)
						.append(arranger(dateDifference, "inner", datePart))
						.append(uniquePersonnelInternalEndBaseQuery)
						// Internal calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(internalEndWhereClause.trim().startsWith("WHERE")
								? internalEndWhereClause.replace("WHERE", " AND ")
								: internalEndWhereClause)
						.append(") intec ON cp.COMPANYID = intec.ENDCOMPANYID")
						.append(internalEndJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = inte.ENDCOMPANYID")
						// Internal calls inner WHERE clause
						.append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "");
					}
					// Closes A and both groupings with the same keys as the other directions.
					query 
					// unique personnel for companies A.companyid = AA.companyid
					.append(") A LEFT JOIN AA on AA.COMPANYID = A.companyid ")
					.append(groupBy)
					.append(arranger(dateDifference, "endUnique", datePart))
					.append(uniquePersonnelGroupBy)
					.append(", A.companyid, USERID) B")
					.append(groupBy)
					.append(arranger(dateDifference, "endUnique", datePart))
					.append(uniquePersonnelGroupBy).append(", companyid");
				// Leaves the switch with the incoming statement.
				break;

			// Any direction other than 0, 1 or 2 lands here.
			default:
				// Replacing the builder also drops the WITH text appended earlier, so only the
				// ORDER BY appended below remains.
				query = new StringBuilder();
				break;
		}
		
		// Sorts by the outer aliases. Year is always among them because every arranger "begin"
		// variant selects it.
		query.append(" ORDER BY companyname, Year, date ");
		
		// Ranges shorter than a day use the hourly date table
		if (dateDifference < 1) {
			// String.replace swaps every occurrence, so each branch's "Dim_Date d" changes
			// together. For example, a day difference of 0 reads every branch from Dim_Date_Hour.
			String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
			// Writes the swapped text back into the same builder by replacing its whole content.
			query.replace(0, query.length(), tableChange);
		}
		
		// Every ":busyCode" marker is replaced with the text from getBusyArrayStr. Each per-call
		// fragment holds two markers: the busy IN list and the user-missed NOT IN list. The marker
		// sits inside parentheses, so that text has to read as a SQL value list. No bind parameter
		// is involved, because the template later runs the text with no arguments.
		query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));

		// Logged at debug level, with filters and busy codes already inlined into the text.
		getLogger().debug("QUERY:: " + query);
		// Returns the local builder; getCallList only reads its text.
		return query;
	}

	/**
	 * Delegate query according to direction parameter. Inner select have two part.
	 * First part is declared queryBegin constant. Second part is defined by
	 * direction(in,out,all)
	 * 
	 * @param request
	 * @return
	 */
	private StringBuilder reportDirectionQueryDelegator(CallListReportRequest request) {
		// Same date split as getCallList, so the granularity chosen here matches the columns the
		// row mapper reads.
		String[] start = request.getDateStart().split(" ");
		String[] end = request.getDateEnd().split(" ");

		// Date difference between dateStart and dateEnd
		Integer timeRange = dateTimeUtility.dateDiff(start[0], end[0]);
		// Drives arranger, the hourly table swap and, together with timeRange, the row limit from
		// getTopNumber.
		Integer dateDifference = dateTimeUtility.dayDiff(start[0], end[0]);

		// The bucket expression with its "AS date" alias. arranger strips that alias when it
		// reuses the expression as a GROUP BY key.
		String datePart = dateReportUtility.getDatePartString(dateDifference);
		// Select top
		StringBuilder topQuery = new StringBuilder("TOP ")
				.append(dateReportUtility.getTopNumber(request.getLength(), request.getStart(), dateDifference, timeRange));

		// Internal branches are added only when the request shows internal calls and ReportHelper
		// allows them for this request.
		boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

		// Filters per call source plus the getWithData prefix, used the same three ways as in the
		// unique-personnel builder.
		CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

		// Local builder for this call. The shared fragments are only appended into it.
		StringBuilder query = new StringBuilder();

		// Renames "ic." to the subquery alias ic1, so the filter reads from the distinct-company
		// subquery. The \b anchor skips longer aliases that merely end in those letters.
		String incomingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getIncoming().toString())
				.replaceAll("\\bic\\.", "ic1.");
		// Same renaming for the outgoing subquery alias, oc to oc1.
		String outgoingWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getOutgoing().toString())
				.replaceAll("\\boc\\.", "oc1.");
		// Same renaming for the internal-starter subquery alias, ints to ints1.
		String internalStartWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalStarter().toString())
				.replaceAll("\\bints\\.", "ints1.");
		// Same renaming for the internal-end subquery alias, inte to inte1.
		String internalEndWhereClause = dateReportUtility.getWhereClauseWithoutDate(clauses.getInternalEnd().toString())
				.replaceAll("\\binte\\.", "inte1.");

		// Opens the fixed layers: the WITH prefix, an outer "SELECT * FROM (", and the summing
		// SELECT with its row limit, arranger's "begin" columns and queryBegin, which ends with
		// "FROM (" for the branches. queryBegin guards every ratio: callLeg 4 with 3 answered
		// gives 0.7500, while callLeg 0 gives 0 instead of a division. avgduration divides by
		// answered legs: 900 seconds over 5 legs with 2 unanswered gives 300.0000.
		query.append(clauses.getWithData())
				.append(select).append("* FROM (")
				.append(select).append(topQuery).append(arranger(dateDifference, "begin", datePart))
				.append(queryBegin);

		// The direction picks which branch SELECTs fill the union inside com. The opening layers
		// above are the same for every direction.
		switch (request.getDirection()) {
			// BOTH
			case ALL:

				// Each branch cross joins Dim_Date with company (ON 1=1), keeps only the companies
				// the DISTINCT subquery finds among filtered calls, then LEFT JOINs the calls
				// inside each date row's window. A company with any matching call therefore gets a
				// row for every bucket, and COUNT over the call column yields 0 where no call
				// falls. arranger's "innerGroupBy" then groups the branch.
				query.append(select).append(topQuery).append(datePart)
						.append(arranger(dateDifference, "inner", datePart))
						.append(outgoingBaseQuery)
						// Outgoing calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(outgoingWhereClause.trim().startsWith("WHERE")
								? outgoingWhereClause.replace("WHERE", " AND ")
								: outgoingWhereClause)
						.append(") occ ON cp.COMPANYID = occ.COMPANYID")
						.append(outgoingJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = oc.COMPANYID")
						// Outgoing calls inner WHERE clause
						.append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "").append(arranger(dateDifference, "innerGroupBy", datePart))
						.append(union)
						.append(select)
						.append(topQuery)
						.append(datePart)
						
						.append(arranger(dateDifference, "inner", datePart))
						.append(incomingBaseQuery)
						// Incoming calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(incomingWhereClause.trim().startsWith("WHERE")
								? incomingWhereClause.replace("WHERE", " AND ")
								: incomingWhereClause)
						.append(") icd ON cp.COMPANYID = icd.COMPANYID")
						.append(incomingJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = ic.COMPANYID")
						// Incoming calls inner WHERE clause
						.append(clauses.getIncoming().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "")
						.append(arranger(dateDifference, "innerGroupBy", datePart));
						// In the ALL direction both internal branches are added: starter rows
						// keyed on STARTERCOMPANYID and end rows keyed on ENDCOMPANYID. Their
						// callCount equals callLeg, rather than testing COMPANY1ST as the outgoing
						// and incoming branches do.
						if (includeInternal) {
							query
								.append(union)
								.append(select).append(topQuery).append(datePart)
								.append(arranger(dateDifference, "inner", datePart))
								.append(starterInternalBaseQuery)
								// Internal calls outer WHERE clause
								.append(dateReportUtility
										.getArrangedDateAddString(dateDifference, 1, start, end))
								.append(internalStartWhereClause.trim().startsWith("WHERE")
										? internalStartWhereClause.replace("WHERE", " AND ")
										: internalStartWhereClause)
								.append(") intsc ON cp.COMPANYID = intsc.STARTERCOMPANYID")
								.append(internalStarterJoinQuery)
								// JOIN where inner query
								.append(dateReportUtility
										.getArrangedDateAddString(dateDifference, 2, start, end))
								.append(" AND cp.COMPANYID = ints.STARTERCOMPANYID")
								// Internal calls inner WHERE clause
								.append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
								// Date filter added for WHERE clause
								.append(dateReportUtility
										.getArrangedDateAddString(dateDifference, 3, start, end))
								.append(Objects.nonNull(request.getDays())
										? dateReportUtility.clauseDays(request, false)
										: "")
								.append(arranger(dateDifference, "innerGroupBy", datePart))
								.append(union)
								.append(select)
								.append(topQuery)
								.append(datePart)
								
								.append(arranger(dateDifference, "inner", datePart))
								.append(endInternalBaseQuery)
								// Internal calls outer WHERE clause
								.append(dateReportUtility
										.getArrangedDateAddString(dateDifference, 1, start, end))
								.append(internalEndWhereClause.trim().startsWith("WHERE")
										? internalEndWhereClause.replace("WHERE", " AND ")
										: internalEndWhereClause)
								.append(") intec ON cp.COMPANYID = intec.ENDCOMPANYID")
								.append(internalEndJoinQuery)
								// JOIN where inner query
								.append(dateReportUtility
										.getArrangedDateAddString(dateDifference, 2, start, end))
								.append(" AND cp.COMPANYID = inte.ENDCOMPANYID")
								// Internal calls inner WHERE clause
								.append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
								// Date filter added for WHERE clause
								.append(dateReportUtility
										.getArrangedDateAddString(dateDifference, 3, start, end))
								.append(Objects.nonNull(request.getDays())
										? dateReportUtility.clauseDays(request, false)
										: "")
								.append(arranger(dateDifference, "innerGroupBy", datePart));
						}
						// arranger's "end" part closes the union as com and groups across
						// branches, so rows for the same company and bucket merge. For example,
						// outgoing callLeg 3 and incoming callLeg 2 on the same date become 5. It
						// then closes coms and orders by company, year and date.
						query.append(arranger(dateDifference, "end", datePart));
				// Leaves the switch. The hourly swap and busy-code substitution follow.
				break;
			// OUT
			case OUTGOING:
				// getArrangedDateAddString fills three positions. Mode 1 comes right after the
				// subquery's "WHERE ", so its text starts the condition and the renamed filter
				// follows as AND. Mode 2 comes right after "STARTDATETIME < ", completing the
				// window's upper bound. Mode 3 comes after the join filter and is followed by the
				// optional day filter from clauseDays.
				query
						.append(select)
						.append(topQuery)
						.append(datePart)

						.append(arranger(dateDifference, "inner", datePart))
						.append(outgoingBaseQuery)
						// Outgoing calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(outgoingWhereClause.trim().startsWith("WHERE")
								? outgoingWhereClause.replace("WHERE", " AND ")
								: outgoingWhereClause)
						.append(") occ ON cp.COMPANYID = occ.COMPANYID")
						.append(outgoingJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = oc.COMPANYID")
						// Outgoing calls inner WHERE clause
						.append(clauses.getOutgoing().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "")
						.append(arranger(dateDifference, "innerGroupBy", datePart));
						// For the outgoing direction, only the internal starter branch is added
						// alongside the outgoing calls.
						if (includeInternal) {
							query
							.append(union)
							.append(select).append(topQuery).append(datePart)
							.append(arranger(dateDifference, "inner", datePart))
							.append(starterInternalBaseQuery)
							// Internal calls outer WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 1, start, end))
							.append(internalStartWhereClause.trim().startsWith("WHERE")
									? internalStartWhereClause.replace("WHERE", " AND ")
									: internalStartWhereClause)
							.append(") intsc ON cp.COMPANYID = intsc.STARTERCOMPANYID")
							.append(internalStarterJoinQuery)
							// JOIN where inner query
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 2, start, end))
							.append(" AND cp.COMPANYID = ints.STARTERCOMPANYID")
							// Internal calls inner WHERE clause
							.append(clauses.getInternalStarter().toString().replace("WHERE", " AND "))
							// Date filter added for WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 3, start, end))
							.append(Objects.nonNull(request.getDays())
									? dateReportUtility.clauseDays(request, false)
									: "")
							.append(arranger(dateDifference, "innerGroupBy", datePart));
						}
						// Same closing part as ALL. Only one or two branches feed com here.
						query.append(arranger(dateDifference, "end", datePart));
				// Leaves the switch with the outgoing statement.
				break;
			// IN
			case INCOMING:
				// ANSWER10CALLSUM adds, for each answered leg, the DATEDIFF seconds from start to
				// end minus DURATION. queryBegin then divides the total by answeredcount. Example:
				// legs spanning 40 and 50 seconds with durations 30 and 45 give 10 + 5 = 15,
				// averaged to 7.5. NOTANSWER10CALLSUM skips legs whose start equals their end.
				query.append(select)
						.append(topQuery)
						.append(datePart)

						.append(arranger(dateDifference, "inner", datePart))
						.append(incomingBaseQuery)
						// Incoming calls outer WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 1, start, end))
						.append(incomingWhereClause.trim().startsWith("WHERE")
								? incomingWhereClause.replace("WHERE", " AND ")
								: incomingWhereClause)
						.append(") icd ON cp.COMPANYID = icd.COMPANYID")
						.append(incomingJoinQuery)
						// JOIN where inner query
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 2, start, end))
						.append(" AND cp.COMPANYID = ic.COMPANYID")
						// Incoming calls inner WHERE clause
						.append(clauses.getIncoming().toString().replace("WHERE", " AND "))
						// Date filter added for WHERE clause
						.append(dateReportUtility
								.getArrangedDateAddString(dateDifference, 3, start, end))
						.append(Objects.nonNull(request.getDays())
								? dateReportUtility.clauseDays(request, false)
								: "")
						.append(arranger(dateDifference, "innerGroupBy", datePart));
						// For the incoming direction, only the internal end branch is added
						// alongside the incoming calls.
						if (includeInternal) {
							query
							.append(union)
							.append(select)
							.append(topQuery)
							.append(datePart)
							
							.append(arranger(dateDifference, "inner", datePart))
							.append(endInternalBaseQuery)
							// Internal calls outer WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 1, start, end))
							.append(internalEndWhereClause.trim().startsWith("WHERE")
									? internalEndWhereClause.replace("WHERE", " AND ")
									: internalEndWhereClause)
							.append(") intec ON cp.COMPANYID = intec.ENDCOMPANYID")
							.append(internalEndJoinQuery)
							// JOIN where inner query
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 2, start, end))
							.append(" AND cp.COMPANYID = inte.ENDCOMPANYID")
							// Internal calls inner WHERE clause
							.append(clauses.getInternalEnd().toString().replace("WHERE", " AND "))
							// Date filter added for WHERE clause
							.append(dateReportUtility
									.getArrangedDateAddString(dateDifference, 3, start, end))
							.append(Objects.nonNull(request.getDays())
									? dateReportUtility.clauseDays(request, false)
									: "")
							.append(arranger(dateDifference, "innerGroupBy", datePart));
						}
						// Same closing part, summing the incoming branch and, optionally, the
						// internal end branch.
						query.append(arranger(dateDifference, "end", datePart));
				// Leaves the switch with the incoming statement.
				break;

			// Any direction other than 0, 1 or 2 lands here.
			default:
				// Replacing the builder discards the opening layers already appended, leaving
				// empty text for the swaps below.
				query = new StringBuilder();
				break;
		}

		// Ranges shorter than a day use the hourly date table
		if (dateDifference < 1) {
			// Every "Dim_Date" in every branch becomes "Dim_Date_Hour" when the day difference is
			// below 1.
			String tableChange = query.toString().replace("Dim_Date", "Dim_Date_Hour");
			// Writes the swapped text back into the same builder by replacing its whole content.
			query.replace(0, query.length(), tableChange);
		}
		
		// Inlines the busy codes in place of every ":busyCode" marker, both in the busy IN list
		// and in the user-missed NOT IN list. The template runs the text without arguments.
		query = new StringBuilder(query.toString().replace(":busyCode", request.getBusyArrayStr()));

		// Debug log of the finished statement, with all filter values already inlined.
		getLogger().debug("QUERY:: " + query.toString());
		return query;
	}

	/**
	 * Arranging query by start and end date difference
	 * 
	 * @param dateDifference Different between start and end date
	 * @param query          Query part to build. One of "begin", "inner",
	 *                       "innerGroupBy", "innerGroupByCount", "outerGroupBy",
	 *                       "end", "endUnique"
	 * @param datePart       Date Part Filter. Daily grouping base date, Monthly grouping base only month, Yearly Grouping base only year.
	 * @return arranged query part
	 */
	private String arranger(Integer dateDifference, String query, String datePart) {
		// Used only by the group-by cases. The column-list cases return literals directly.
		StringBuilder arrangedQueryPart = new StringBuilder();

		switch (query) {

			// Granularity rule shared by all cases: a day difference from 1 to 31 adds weekday and
			// month columns, 32 to 366 adds month columns, and anything else keeps only Year with
			// a constant '-' MonthName. For example, 10 gives weekday rows, 100 monthly rows, and
			// 0 or 400 yearly rows. These are the outer column names the row mapper reads.
			case "begin":
				// between with a year
				if (dateDifference >= 1 && dateDifference < 367) {
					if (dateDifference < 32) {
						return " MonthName, Month, Year, WeekDayName, ";
					}
					return " MonthName, Month, Year, ";
				}
				return " '-' AS MonthName, Year, ";
			// Per-branch column list with explicit aliases, following the same three ranges as
			// "begin". Each column must also appear in that branch's "innerGroupBy" list, because
			// the branch query aggregates.
			case "inner":
				// between with a year
				if (dateDifference >= 1 && dateDifference < 367) {
					if (dateDifference < 32) {
						return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year, d.WeekDayName AS WeekDayName, ";
					}
					return " d.MonthName AS MonthName, d.Month AS Month, d.Year AS Year, ";
				}
				return " d.Year AS Year, ";
			// Builds the branch GROUP BY: the company name, the granularity columns, the date
			// expression with "AS date" removed so it is a plain expression, and finally the
			// company id. The weekday variant needs its own list because d.WeekDayName is selected
			// only in the 1 to 31 range.
			case "innerGroupBy":
				// between with a year
				if (dateDifference >= 1 && dateDifference < 367) {
					if (dateDifference < 32) {
						return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year,WeekDayName, ")
								.append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();
								
					}
					return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year, ")
							.append(datePart.replace("AS date", "")).append(innerGroupByEnd).toString();
							
				}
				return arrangedQueryPart.append(innerGroupByStart).append(" Year, ").append(datePart.replace("AS date", ""))
						.append(innerGroupByEnd).toString();
						
			// Same lists as "innerGroupBy", but without the closing company id key, for queries
			// that add their own trailing columns.
			case "innerGroupByCount":
				// between with a year
				if (dateDifference >= 1 && dateDifference < 367) {
					if (dateDifference < 32) {
						return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year,WeekDayName, ")
								.append(datePart.replace("AS date", "")).toString();
								
					}
					return arrangedQueryPart.append(innerGroupByStart).append(" Month, MonthName, Year, ")
							.append(datePart.replace("AS date", "")).toString();
									
				}
				return arrangedQueryPart.append(innerGroupByStart).append(" Year, ").append(datePart.replace("AS date", "")).toString();
						
			// Ordering fragment: month then date within a year range, date alone otherwise.
			case "outerGroupBy":
				// between with a year
				if (dateDifference >= 1 && dateDifference < 367) {
					return " Month, date ASC";
				}
				return " date ASC";
			// Closes com and coms. The GROUP BY must name exactly the granularity columns the
			// branches selected, since com.WeekDayName and com.MonthName exist only in the
			// matching ranges. The year-only variant orders by company, year and date without the
			// month.
			case "end":
				// between with a year
				if (dateDifference >= 1 && dateDifference < 367) {
					if (dateDifference < 32) {
						return ") com GROUP BY com.companyname, com.Month, com.Year, com.date, com.MonthName, com.WeekDayName, com.companyid ) coms order by coms.companyname,  coms.Year,  Month,coms.date ASC ";
					}
					return ") com GROUP BY com.companyname, com.Month, com.Year, com.date, com.MonthName, com.companyid ) coms order by coms.companyname,  coms.Year,  Month,coms.date ASC ";
				}
				return arrangedQueryPart.append(") com GROUP BY com.companyname, com.Year, com.date, com.companyid ) coms order by coms.companyname ASC, coms.Year, coms.date ASC ").toString();
			
			// GROUP BY lists for the unique-personnel levels. In the year-only case it returns
			// plain Year, because the '-' MonthName selected there is a constant and needs no
			// grouping key.
			case "endUnique":
				// between with a year
				if (dateDifference >= 1 && dateDifference < 367) {
					if (dateDifference < 32) {
						return " MonthName, Month, Year, WeekDayName, ";
					}
					return " MonthName, Month, Year, ";
				}
				return " Year, ";
			// Any other key adds nothing to the query.
			default:
				return "";
		}
	}
}
