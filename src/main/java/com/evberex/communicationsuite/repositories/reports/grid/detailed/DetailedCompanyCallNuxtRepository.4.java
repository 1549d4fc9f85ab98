package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * SQL text fragments (held in string builders) used to assemble detailed company
 * call report queries.
 */
@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport {

    /**
     * Outer aggregate over the per-source rows aliased com. Ratios are recomputed from summed
     * counts, and each one yields 0 when its denominator is 0. Example: answeredcount 30 of
     * LEGCOUNT 40 gives answeredcallratio 0.7500. With duration 900 and 10 missed, avgduration =
     * 900 / (40 - 10) = 30.0000. COUNT(DISTINCT USERID) skips the NULL USERIDs of unanswered rows.
     * The text ends at DETAIL with no comma, so the FROM must follow directly.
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
     * Opens the derived table that groupByDetailsCom or groupByDetailsComYear closes as com.
     */
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    /**
     * Refers to alias d, so it only fits queries built on the FromDimDate fragments. Its trailing
     * comma means another select item must follow. Pair it with the YEAR group-by fragments.
     */
    private final StringBuilder yearQuery = new StringBuilder(" d.YEAR  AS YEAR,");

    /**
     * Per-company aggregates for outgoing legs, with no leading SELECT. The caller supplies that,
     * plus :detail, :busyCode (a list compared with CAUSECODE cast to BIGINT) and :hidecallcount.
     * ANSWERCODE 10 counts as answered, 20 and up as missed, and 30 and up as short, so short
     * calls are also counted as missed.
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
     * NOLOCK reads uncommitted rows. The LEFT JOIN keeps calls with no matching company, leaving
     * the company columns null.
     */
    private final StringBuilder detailOutgoingFrom = new StringBuilder("FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN Company co ON oc.COMPANYID = co.COMPANYID ");

    /**
     * Same metrics as the outgoing fragment, except that CALLCOUNT sums SITE1ST. ANSWER10CALLSUM
     * is the seconds between start and end beyond DURATION, for example 45 - 30 = 15.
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
     * NOLOCK reads uncommitted rows. The LEFT JOIN keeps incoming calls with no matching company.
     */
    private final StringBuilder detailIncomingFrom = new StringBuilder("FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN Company co ON co.COMPANYID = ic.COMPANYID ");

    /**
     * Internal legs credited to the starting company. CALLCOUNT is always 0 here, so
     * :hidecallcount has no effect.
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

    /**
     * Joins on STARTERCOMPANYID, so each internal call appears under its originating company.
     */
    private final StringBuilder detailIntsFrom = new StringBuilder("FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN Company co ON co.COMPANYID = ints.STARTERCOMPANYID ");

    /**
     * Internal legs credited to the receiving company. CALLCOUNT is always 0 here.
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

    /**
     * Joins on ENDCOMPANYID, so the same internal call appears under the receiving company.
     */
    private final StringBuilder detailInteFrom = new StringBuilder("FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN Company co ON co.COMPANYID = inte.ENDCOMPANYID ");

    /**
     * Pairs every Dim_Date row with every company (ON 1=1). The trailing WHERE is left open, so
     * the caller must add the predicate and close the subquery with its alias and join condition.
     */
    private final StringBuilder detailIncomingFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            " JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT COMPANYID FROM Incomingcalls ic1 WHERE ");

    /**
     * Same date-company cross product as the incoming variant, restricted to companies found in
     * Outgoingcalls.
     */
    private final StringBuilder detailOutgoingFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            "JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT COMPANYID FROM Outgoingcalls oc1 WHERE ");

    /**
     * The subquery exposes ENDCOMPANYID rather than COMPANYID, so the join condition the caller
     * appends must use that name.
     */
    private final StringBuilder detailInteFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            "JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT ENDCOMPANYID FROM Internalcalls inte1 WHERE ");

    /**
     * The subquery exposes STARTERCOMPANYID rather than COMPANYID, so the join condition must use
     * that name.
     */
    private final StringBuilder detailIntsFromDimDate = new StringBuilder(" FROM Dim_Date d " +
            "JOIN company co ON 1=1 " +
            "JOIN (SELECT DISTINCT STARTERCOMPANYID FROM Internalcalls ints1 WHERE ");

    /**
     * ANSWERCODE is grouped because the select lists test it in CASE, so inner rows are per
     * company and answer code. The outer query then merges them.
     */
    private final StringBuilder groupByInner = new StringBuilder("GROUP BY co.COMPANYNAME,co.COMPANYCODE, co.COMPANYID, ANSWERCODE ");
    /**
     * Besides com, the trailing ") B" closes an enclosing derived table, so the parentheses stay
     * balanced only when this is used in sequence.
     */
    private final StringBuilder groupByDetailsCom = new StringBuilder(" ) com " +
            "GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL) B ");
    /**
     * Year variant that also groups by YEAR. It needs yearQuery in the inner select list.
     */
    private final StringBuilder groupByDetailsComYear = new StringBuilder(" ) com " +
            "GROUP BY COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL,YEAR) B ");

    /**
     * Closes derived tables C, D and E and joins HUNT per company. The second GROUP BY ends with a
     * comma, so groupByDetailsDetail or groupByDetailsDetailWithoutDiger must be appended next.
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
     * Year variant of groupByDetails. Follow it with groupByDetailsYear.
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
     * Keeps DETAIL unchanged, with no relabelling by RROWNO.
     */
    private final StringBuilder groupByDetailsDetailWithoutDiger = new StringBuilder(" DETAIL ");

    /**
     * Year variant of the detail group-by expression.
     */
    private final StringBuilder groupByDetailsYear = new StringBuilder(" DETAIL,YEAR ");

    /**
     * Starts with a comma, so it must follow one of the detail group-by expressions. GRANDTOTAL is
     * joined ON 1=1, which repeats its rows against every company row, so it must already be in
     * scope.
     */
    private final StringBuilder groupByDetails2 = new StringBuilder(" ,DISTINCTCOUNT,UNIQUEPERSONCOUNTBYORGANIZATION,RROWNO ) G " +
            "GROUP BY COMPANYID,COMPANYNAME,COMPANYCODE,DETAIL,USERIDCOUNT,AVGDURATIONPERSONNEL,AVGDURATIONPERSONNELMAIN,LEGCOUNTDETAIL," +
            "LEGCOUNT,CALLCOUNTDETAIL,CALLCOUNT,ANSWEREDCOUNT,ANSWEREDCOUNTDETAIL, SUMANSWEREDCALLRATIO,AVGANSWERCALLDETAIL,AVGANSWERCALL," +
            "MISSEDCOUNTDETAIL,MISSEDCOUNT,USERMISSEDDETAIL,USERMISSED,SUMMISSEDCALLRATIO,SUMUSERMISSEDRATIO," +
            " NOTANSWERCALLDETAIL,NOTANSWERCALL,SHORTDURATIONDETAIL,SHORTDURATION,SUMSHORTDURATIONRATIO,BUSYCOUNTDETAIL," +
            "BUSYCOUNT,SUMBUSYRATIO,FAULTCOUNTDETAIL, FAULTCOUNT,SUMFAULTRATIO,DURATIONDETAIL,DURATION," +
            "SUMAVGDURATION,COSTDETAIL,cost,SUMAVGCOST,DENSERANK,DISTINCTCOUNT ) F LEFT JOIN HUNT hunt ON hunt.HCOMPANYID = F.COMPANYID  LEFT JOIN GRANDTOTAL grand ON 1=1 ");

}
