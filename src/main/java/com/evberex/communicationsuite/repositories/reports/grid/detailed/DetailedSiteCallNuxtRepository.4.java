package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Spring keeps one shared instance, so every caller shares these StringBuilder fields. Appending
 * to one changes the text for all later queries, and StringBuilder is not synchronized.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {
    /**
     * Outer select list. Each metric appears twice: partitioned by SITEID, DETAIL and YEAR for the
     * per-detail, per-year figure, and by SITEID alone for the site total repeated on every row of
     * that site. MISSEDCALLRATIO has only the detail form. AVGANSWERCALL sums ANSWER10CALLSUM,
     * which the sit level has already turned into a per-answered-leg average. The text ends in
     * "FROM ( ", so the derived table after it needs the extra closing parenthesis and alias B
     * from groupByDetailsComYear, which also supplies the YEAR grouping these partitions use.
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
     * Opens a derived table. The closing parenthesis and alias come from groupByDetailsCom or
     * groupByDetailsComYear.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    /**
     * The trailing comma means another select item must follow. The alias d exists only with one
     * of the FromDimDate fragments.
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
     * Outgoing inner select list. ANSWERCODE classes used here: 10 is answered, 20 and up is
     * missed, 30 and up is also counted as scount, and 20 to 29 with no fault and no busy cause is
     * user-missed, so a code-30 leg counts in both missedcount and scount. The IS NULL branch is
     * needed because NOT IN against a NULL CAUSECODE yields unknown and would leave that leg out
     * of usermissedcount. CAUSECODE is cast to BIGINT, so a non-numeric cause code makes SQL
     * Server fail the whole query. Passing 1 for :hidecallcount makes CALLCOUNT 0; any other value
     * sums SITE1ST as int.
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
     * LEFT JOIN keeps calls whose STARTERSITEID has no Sites row; their site columns come back
     * NULL and group together. WITH (NOLOCK) reads without shared locks, so totals can include
     * rows not yet committed.
     */
    private final StringBuilder detailOutgoingFrom = new StringBuilder(
            "FROM Outgoingcalls oc WITH (NOLOCK) LEFT JOIN Sites si ON"
                    + " oc.STARTERSITEID = si.SITEID ");

    /**
     * Same columns and rules as the outgoing list. ANSWER10CALLSUM adds, for each answered leg,
     * wall-clock seconds minus DURATION: start 10:00:00, end 10:02:00 and DURATION 90 give 120 -
     * 90 = 30. NOTANSWER10CALLSUM and notansweredcount share the STARTDATETIME != ENDDATETIME
     * filter, so the later division pairs matching legs.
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
     * Same join shape as detailOutgoingFrom, applied to the incoming table.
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
     * Internal legs counted on the starter's site; CALLCOUNT is always 0 for internal legs.
     * detailInteFrom reads the same Internalcalls table by ENDSITEID, so a leg between two sites
     * appears under each site when both fragments run.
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
     * Joins on ENDSITEID, so each leg is counted under the receiving site.
     */
    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites"
            + " si ON inte.ENDSITEID = si.SITEID ");

    /**
     * Sites is joined to Dim_Date ON 1=1, a cross product with one row per date and site. It is
     * then narrowed to sites found in the incoming calls subquery. The text stops after an open
     * WHERE inside an unclosed parenthesis, so the caller must append the filter, the closing
     * parenthesis, an alias and the join condition.
     */
    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" FROM Dim_Date d  JOIN Sites si ON 1=1 "
            + "JOIN "
            + "(SELECT DISTINCT STARTERSITEID FROM Incomingcalls ic1 WHERE ");

    /**
     * Outgoing counterpart of detailIncomingFromDimDate, with the same open WHERE and unclosed
     * parenthesis.
     */
    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 "
            + "JOIN (SELECT DISTINCT "
            + "STARTERSITEID FROM Outgoingcalls oc1 WHERE ");

    /**
     * Selects ENDSITEID to match the site column used by detailInteFrom.
     */
    private final StringBuilder detailInteFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 JOIN "
            + "(SELECT DISTINCT ENDSITEID FROM "
            + "Internalcalls inte1 WHERE ");

    /**
     * Selects STARTERSITEID to match the site column used by detailIntsFrom.
     */
    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" FROM Dim_Date d JOIN Sites si ON 1=1 JOIN "
            + "(SELECT DISTINCT STARTERSITEID FROM "
            + "Internalcalls ints1 WHERE ");

    /**
     * ANSWERCODE must be grouped because the select lists read it outside an aggregate in the
     * USERID CASE. This gives one inner row per site and answer code, which the sit level sums
     * back together.
     */
    private final StringBuilder groupByInner = new StringBuilder("GROUP BY si.SITENAME, si.SITEID, si.SITECODE,"
            + " ANSWERCODE ");

    /**
     * Closes two levels. The first parenthesis ends the per-ANSWERCODE rows aliased sit, which the
     * detailsContinue select folds into one row per site and detail. The second closes a table
     * opened by " FROM ( " and names it B. In that select every ratio returns 0 when its divisor
     * is 0, and the casts avoid integer division: 30 answered of 40 legs gives 0.7500. avgduration
     * divides by legs that were not missed, so 1200 seconds over 40 legs with 10 missed gives 40.
     */
    private final StringBuilder groupByDetailsCom = new StringBuilder(" ) sit GROUP BY SITENAME, siteid, sitecode, "
            + "DETAIL) B ");

    /**
     * Same closing as groupByDetailsCom, with YEAR added to the grouping for the path whose outer
     * windows partition by YEAR.
     */
    private final StringBuilder groupByDetailsComYear = new StringBuilder(" ) sit GROUP BY SITENAME, siteid, sitecode, "
            + "DETAIL,YEAR) B ");
}
