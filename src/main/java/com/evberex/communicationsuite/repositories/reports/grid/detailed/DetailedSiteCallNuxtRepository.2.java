package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL fragments for the per-site detailed call report. Spring creates one shared
 * instance for all callers, so these StringBuilder fields must be copied before anything is
 * appended. Appending in place would change the text for every later query.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {

    /**
     * Per-site totals for incoming legs. The fragment starts at the column list and has no SELECT
     * keyword. Because the si columns are selected next to aggregates, innerGroupBy must follow
     * it. A leg with no matching Sites row still counts, under a NULL site. NOLOCK may read
     * uncommitted rows, so totals can differ between runs. :busyCode sits inside IN lists and must
     * be bound to at least one value. Only when :hidecallcount is 1 is CALLCOUNT forced to 0.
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
     * Internal legs attributed to the site that started them (STARTERSITEID). CALLCOUNT is always
     * 0 here so all three fragments expose the same columns in the same order.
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
     * The same internal legs as intsQuery, but attributed to the end site (ENDSITEID). A leg
     * between two sites therefore appears once under each site.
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
     * Closes the derived table "sit" and regroups it by site. The inner fragments must therefore
     * alias their columns exactly sitename, siteid and sitecode.
     */
    private final StringBuilder queryEnd = new StringBuilder(") sit GROUP BY sit.sitename, sit.siteid, sit.sitecode ");
    /**
     * Closes a further derived table aliased "sites".
     */
    private final StringBuilder queryEnd2 = new StringBuilder(" )sites ");
    /**
     * Sort columns are appended after this keyword.
     */
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY ");
    /**
     * Matches the non-aggregated si columns of the grouped fragments. Without it SQL Server
     * rejects the select list.
     */
    private final StringBuilder innerGroupBy = new StringBuilder("GROUP BY si.SITENAME, si.SITEID, si.SITECODE ");

    /**
     * One summary row over the per-site rows. rcount is the number of site rows.
     * uniquePersonnelCount adds up per-site distinct counts, so a user seen at two sites counts
     * twice. Each ratio is computed in float, then rounded to four places: 1 answered of 3 legs
     * gives 0.3333. A zero divisor yields 0 instead of an error.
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
                    "CASE WHEN SUM(answeredcount) = 0 THEN 0 ELSE CAST(SUM(ANSWER10CALLSUM) AS float) / CAST(SUM(answeredcount) AS float) end                                                 AS ANSWER10CALLSUM," +
                    "SUM(ANSWER10CALLSUM) AS ANSWER10CALLSUM," +
                    "SUM(NOTANSWER10CALLSUM) AS NOTANSWER10CALLSUM ");

    /**
     * Per-site column list over the per-leg rows of uniquePersonnelOutgoingQuery and
     * uniquePersonnelIncomingQuery. USERID is NULL for every leg not answered with code 10, and
     * COUNT(DISTINCT) skips NULLs. Only users who answered at least one leg are therefore counted.
     * ANSWER10CALLSUM and NOTANSWER10CALLSUM are averages per answered and per not-answered leg,
     * not totals. Example: 90 seconds over 3 answered legs gives 30.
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
     * One row per outgoing leg, with no GROUP BY. LEGCOUNT is 1 and each count column is a 0/1
     * flag, so the enclosing query gets totals by summing. Here missedcount flags every ANSWERCODE
     * other than 10, unlike the >= 20 rule in the grouped fragments.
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
     * Incoming twin of uniquePersonnelOutgoingQuery. It is attributed by STARTERSITEID and
     * produces the same columns in the same order.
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

}
