package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

// SQL text fragments for department call statistics: the per-call-type select lists,
// the group-by and ordering clauses, and the unique personnel query pieces.
@Repository
public class DetailedDepartmentCallNuxtRepository implements
        IDetailedDepartmentCallNuxtRepository, LoggerSupport {

	/**
	 * There is no leading SELECT, so the text starts with a space and can follow a keyword the
	 * caller supplies. A WHERE clause and innerGroupBy must come after the closing LEFT JOIN.
	 * Because of the LEFT JOIN, calls with no matching department still count, in a group whose
	 * department columns are NULL. usermissedcount needs the IS NULL branch, since NOT IN on a
	 * NULL cause code is unknown and would drop the leg. When :hidecallcount is bound to 1,
	 * CALLCOUNT is 0. ANSWER10CALLSUM per leg is the seconds from start to end minus DURATION: 75
	 * s elapsed with 60 s duration adds 15. These builders are fields of a singleton bean, so
	 * appending to them changes the text for every later query.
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
	 * Same columns, in the same order, as incomingQuery, with CALLCOUNT fixed at 0. It joins on
	 * STARTERDEPTID, so an internal call counts toward the department that started it. The missed
	 * ratio is missed legs over all legs: 3 of 10 legs with ANSWERCODE >= 20 gives 0.3.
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
	 * Same as intsQuery but joined on ENDDEPTID, so the same internal call also counts toward the
	 * receiving department. Keep the columns aligned with the other two select lists when any of
	 * them changes.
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
	 * Closes a derived table named dep and regroups it by the three department aliases. The inner
	 * select lists must keep those alias names.
	 */
	private final StringBuilder queryEnd=new StringBuilder(") dep GROUP BY dep.departmentname, dep.departmentid, dep.departmentcode ");
	/**
	 * Closes a second derived table named deps around the grouped result.
	 */
	private final StringBuilder queryEnd2=new StringBuilder(" )deps ");
	/**
	 * The caller appends the sort column after this keyword.
	 */
	private final StringBuilder queryEnd3=new StringBuilder(" ORDER BY ");
	/**
	 * Must follow the FROM/JOIN and any WHERE clause of the inner select. It groups by the same
	 * three department columns that queryEnd regroups on.
	 */
	private final StringBuilder innerGroupBy=new StringBuilder("GROUP BY dp.DEPARTMENTNAME, dp.DEPARTMENTID, dp.DEPARTMENTCODE ");

	/**
	 * Totals over the per-department rows. rcount is the number of department rows, and a user who
	 * answered for two departments is counted once in each. Ratios are rebuilt from the summed
	 * counts rather than averaged. For example, department A has 1 missed of 2 legs and B has 0 of
	 * 8, so the result is 1/10 = 0.1, not 0.25.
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
		    + "ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end"
		    + "                                                 AS ANSWER10CALLSUM,"
		    + "SUM(ANSWER10CALLSUM) AS ANSWER10CALLSUM,"
		    + "SUM(NOTANSWER10CALLSUM) AS NOTANSWER10CALLSUM ");

	/**
	 * Aggregates the per-leg rows by department. It reads columns by their bare aliases, so the
	 * inner select must keep departmentname, departmentid, departmentcode, USERID and the count
	 * columns. Each ratio returns 0 when its divisor is 0 and is cast to DECIMAL(19, 4), so 1/3
	 * becomes 0.3333. avgDurationPersonnel with 3600 seconds and 4 distinct users gives 900.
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
	 * One row per outgoing leg with no grouping. USERID is set only when ANSWERCODE is 10 and is
	 * NULL otherwise, so COUNT(DISTINCT USERID) in uniquePersonnelQueryStart counts only users who
	 * answered. Here missedcount counts every leg whose code is not 10, which is broader than the
	 * ANSWERCODE >= 20 rule in incomingQuery.
	 */
	private final StringBuilder uniquePersonnelOutgoingQuery=new StringBuilder(
		      " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode,"
		    + " CASE WHEN oc.ANSWERCODE = 10 THEN oc.USERID END                  AS USERID,"
		    + "1                                                                AS LEGCOUNT,"
		    + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(oc.COMPANY1ST AS int) END AS CALLCOUNT, "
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
	 * Same per-leg shape as uniquePersonnelOutgoingQuery but over Incomingcalls. The columns must
	 * keep the same names and order as that query so both can feed uniquePersonnelQueryStart.
	 * LEGCOUNT is the literal 1, so the outer SUM gives the number of legs.
	 */
	private final StringBuilder uniquePersonnelIncomingQuery=new StringBuilder(
		      " dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode,"
		    + " CASE WHEN ic.ANSWERCODE = 10 THEN ic.USERID END                  AS USERID,"
		    + "1                                                                AS LEGCOUNT,"
		    + "CASE WHEN 1 = :hidecallcount THEN 0 ELSE CAST(ic.COMPANY1ST AS int) END AS CALLCOUNT, "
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

}
