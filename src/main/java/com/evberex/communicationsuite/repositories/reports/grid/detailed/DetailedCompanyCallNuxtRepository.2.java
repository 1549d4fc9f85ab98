package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL fragments that build the detailed company call report queries:
 * the per-call-type select lists, the grouping and ordering suffixes, and the
 * unique personnel count and outgoing, incoming and internal variants.
 */
@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport {


    /**
     * Begins with the column list and no SELECT keyword, so the builder must come after a SELECT.
     * avgduration divides total duration by the number of legs whose ANSWERCODE is below 20 or
     * null, and returns 0 when every leg is 20 or above. For example, 10 legs with 4 at 20 or
     * above and 600 seconds total give 600 / 6 = 100. Since the columns mix aggregates with
     * company columns, innerGroupBy has to follow the FROM and WHERE text.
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
     * Internal calls are charged here to the starting company through STARTERCOMPANYID. inteQuery
     * reads the same table by ENDCOMPANYID, so a call between two companies shows up once for
     * each. CALLCOUNT is always 0 for internal calls, whatever :hidecallcount is.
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
     * This mirrors intsQuery but joins on ENDCOMPANYID, so the receiving company gets the row. The
     * two fragments differ only in the alias and the join column, and any change to one column
     * list has to be made in both.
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
     * Closes the derived table as com and groups it by the same three company columns that
     * uniquePersonnelQueryStart selects without aggregation. Adding a plain column there means
     * adding it here as well.
     */
    private final StringBuilder queryEnd = new StringBuilder(") com " +
            "GROUP BY com.companyname, com.companyid,com.COMPANYCODE ");

    /**
     * Closes a further derived table under the alias comp, so the outer text has to refer to comp.
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" )comp ");


    /**
     * Carries only the keyword, so a sort expression must be appended after it.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY ");

    /**
     * Groups the aggregate fragments by the joined company columns. Because the join is a LEFT
     * JOIN, calls with no matching company have null company columns and fall together into one
     * null group.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(
            "GROUP BY co.COMPANYNAME, co.COMPANYID,co.COMPANYCODE ");


    /**
     * Rolls the per-company rows into a single total row. rcount is the number of company rows.
     * uniquePersonnelCount is summed, so a user with answered legs in two companies is counted
     * twice. Two columns share the ANSWER10CALLSUM name: first the average per answered leg, then
     * the raw sum. NOTANSWER10CALLSUM here is a raw sum, while uniquePersonnelQueryStart gives it
     * as an average.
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
                    "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end " +
                    "                                                AS ANSWER10CALLSUM," +
                    "SUM(ANSWER10CALLSUM) AS ANSWER10CALLSUM," +
                    "SUM(NOTANSWER10CALLSUM) AS NOTANSWER10CALLSUM  ");


    /**
     * Returns one row per company once queryEnd closes and groups the derived table. USERID is
     * non-null only on answered legs, and COUNT(DISTINCT) skips nulls, so uniquePersonnelCount
     * counts users with at least one answered leg. avgDurationPersonnel is total duration over
     * those users: 900 seconds across 3 users gives 300.0000.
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
     * Produces one row per outgoing leg so that the outer query can count distinct users. LEGCOUNT
     * is the literal 1, so its SUM is the leg count. The column names and their order must match
     * the incoming and internal per-leg fragments. ANSWER10CALLSUM is the seconds between start
     * and end minus DURATION: a 90-second span with 60 seconds of duration gives 30.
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
     * The incoming per-leg counterpart of uniquePersonnelOutgoingQuery, with the same columns in
     * the same order. When :hidecallcount is 1, CALLCOUNT is 0 on every row.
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
     * Per-leg internal rows charged to the starting company, with STARTERUSERID standing in as
     * USERID. CALLCOUNT is the constant 0.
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


}
