package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository for the detailed site call report. The report queries are
 * assembled from the SQL fragment builders declared in this class.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements
		IDetailedSiteCallNuxtRepository, LoggerSupport {

	private static final int OUTGOING = 1;
	private static final int INCOMING = 2;

	private static final int ALL = 0;

	private JdbcTemplate jdbcTemplate;
	private ReportUtility utility;
	private DateTimeUtility dateTimeUtility;
	private DateReportUtility dateReportUtility;

	/**
	 * These builders belong to a singleton repository bean and are shared by every request.
	 * Appending to one changes it for all later queries, so read or copy them rather than append
	 * to them.
	 */
	private final StringBuilder select = new StringBuilder(" SELECT ");
	private final StringBuilder all = new StringBuilder(" * ");
	private final StringBuilder union = new StringBuilder(" UNION ALL ");
	private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
	private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");

	/**
	 * This is the outermost SELECT over the per-site derived table tmp, so rcount is the number of
	 * site rows. Each ratio is guarded by a CASE so that an empty range yields 0 instead of a
	 * division by zero. The counts are cast to float or DECIMAL before dividing because integer
	 * division would truncate: 3 missed out of 8 gives 0.375 rather than 0.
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
					+ " SUM(tmp.CALLCOUNT) AS CALLCOUNT, SUM(tmp.ANSWER10CALLSUM)  AS ANSWER10CALLSUM, "
					+ "SUM(tmp.NOTANSWER10CALLSUM)  AS NOTANSWER10CALLSUM ");

	/**
	 * This step sums the branch rows per site. countEnd closes the tmp2 derived table, and
	 * countEnd2 adds the GROUP BY and closes tmp. ANSWER10CALLSUM leaves here as an average per
	 * answered leg. For example, two answered legs with 30 and 10 extra seconds give 20.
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
	 * All four branches below are combined with UNION ALL, which matches columns by position. The
	 * column list and its order must therefore stay identical in every branch. Each branch stops
	 * after its FROM clause. Because siteid is selected beside aggregates, a GROUP BY on the site
	 * column has to follow any filters.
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
	 * The busy code and the hidecallcount test are written literally here, while the other
	 * branches use :busyCode and :hidecallcount. This branch's result therefore does not depend on
	 * those parameters.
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
					+ " SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (17) THEN 1 ELSE 0 END)         AS busycount,"
					+ " SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1"
					+ " AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (17) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END) AS usermissedcount,"
					+ " SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END)                          AS scount,"
					+ " CASE WHEN 1 = 0 THEN 0 ELSE SUM(CAST(ic.SITE1ST AS int)) END                  AS CALLCOUNT,"
					+ " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS ANSWER10CALLSUM,"
					+ " SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION ELSE 0 END) AS NOTANSWER10CALLSUM"
					+ " FROM Incomingcalls ic WITH (NOLOCK) LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID ");
	/**
	 * This branch groups internal calls under the starting site. CALLCOUNT is always 0 here.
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
	 * This branch reads the same Internalcalls table as countInts but groups by ENDSITEID. As a
	 * result, an internal call also counts toward its receiving site. CALLCOUNT is always 0 here
	 * as well.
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
	 * These two closers must come in this order: the first ends the tmp2 derived table, and the
	 * second groups it per site and ends tmp.
	 */
	private final StringBuilder countEnd = new StringBuilder(" ) tmp2 ");
	private final StringBuilder countEnd2 = new StringBuilder(
			" GROUP BY tmp2.siteid) tmp");

	/**
	 * This text has no leading SELECT; it is meant to follow the select builder. It reads from a
	 * source aliased sit, and any non-aggregated site columns need a matching GROUP BY. Each ratio
	 * is rounded to four decimals, so 1 of 3 becomes 0.3333.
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
	 * This is the single-direction form: outgoing calls per site, without the union layers. The
	 * LEFT JOIN keeps calls whose STARTERSITEID has no row in Sites; those rows come out with null
	 * site columns. The site name, id and code are selected beside aggregates, so a GROUP BY on
	 * them must follow.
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

}
