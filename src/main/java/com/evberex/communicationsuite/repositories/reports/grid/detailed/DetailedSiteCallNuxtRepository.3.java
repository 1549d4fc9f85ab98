package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds SQL fragments that callers join into one batch. The bean is a shared singleton, so
 * appending to a field changes it for every later query.
 */
@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {
    /**
     * Per-leg select list for internal calls, credited to the starter's site. It opens without
     * SELECT and carries its own FROM, so the caller must put the SELECT before it. USERID is NULL
     * unless ANSWERCODE is 10, so COUNT(DISTINCT USERID) counts only users who answered. Each row
     * adds 1 to LEGCOUNT and nothing to CALLCOUNT.
     */
    private final StringBuilder uniquePersonnelInternalStarterQuery = new StringBuilder("  si.SITENAME AS sitename,")
            .append("si.SITEID AS siteid, si.SITECODE AS sitecode, ")
            .append("CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END        " +
                    " AS USERID,")
            .append("1                                                                 " +
                    " AS LEGCOUNT,")
            .append("0                                                                 " +
                    " AS CALLCOUNT,")
            .append("ints.DURATION                                                     " +
                    " AS duration,")
            .append("ints.COST                                                         " +
                    " AS cost,")
            .append("CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
                    " AS shortAnsweredCount,")
            .append("CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
                    " AS missedcount,")
            .append("CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                  " +
                    "AS answeredcount,")
            .append("CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1   " +
                    " ELSE 0 END                                                  " +
                    " AS notansweredcount,")
            .append("CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
                    " AS faultcount,")
            .append("CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
                    " AS busycount,")
            .append("CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND " +
                    "ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1   " +
                    " ELSE 0 END                                                  " +
                    " AS usermissedcount,")
            .append("CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION   " +
                    " ELSE 0 END                                                  " +
                    " AS ANSWER10CALLSUM,")
            .append("CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION " +
                    "ELSE 0 END                                                   " +
                    "AS NOTANSWER10CALLSUM FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN Sites si ON ints.STARTERSITEID = si.SITEID");

    /**
     * Same select list for the receiving side: the user comes from ENDUSERID and the site joins on
     * ENDSITEID.
     */
    private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder("  si.SITENAME AS sitename,")
    .append("si.SITEID AS siteid, si.SITECODE AS sitecode, ")
                    .append("CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END            " +
                            "AS USERID,")
                    .append("1                                                                 " +
                            "AS LEGCOUNT,")
                    .append("0                                                                 " +
                            "AS CALLCOUNT,")
                    .append("inte.DURATION                                                     " +
                            "AS duration,")
                    .append("inte.COST                                                         " +
                            "AS cost,")
                    .append("CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                " +
                            "AS shortAnsweredCount,")
                    .append("CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                " +
                            "AS missedcount,")
                    .append("CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                  " +
                            "AS answeredcount,")
                    .append("CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1   " +
                            "ELSE 0 END                                                  " +
                            "AS notansweredcount,")
                    .append("CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                      " +
                            "AS faultcount,")
                    .append("CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END" +
                            " AS busycount,")
                    .append("CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND " +
                            "inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1   " +
                            "ELSE 0 END                                                  " +
                            "AS usermissedcount,")
                    .append("CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION   " +
                            "ELSE 0 END                                                  " +
                            "AS ANSWER10CALLSUM,")
                    .append("CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION " +
                            "ELSE 0 END                                                   " +
                            "AS NOTANSWER10CALLSUM FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN Sites si ON inte.ENDSITEID = si.SITEID");

    /**
     * The inner select must expose USERID and STARTERSITEID. Close it with the Continue and Final
     * fragments.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.STARTERSITEID AS SITEID, S.SITENAME AS SITENAMES FROM ( SELECT ");

    /**
     * The breakdown variant counts users per DETAIL, so the inner select must expose DETAIL.
     */
    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION," +
            "DETAIL " +
            "FROM ( " +
            "SELECT ");

    /**
     * Grouping by user makes the inner rows one per user, site and answer code.
     */
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY STARTERSITEID, ANSWERCODE, " +
            "USERID ");

    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");

    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") " +
            "AS B GROUP BY DETAIL ");

    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B " +
            "LEFT JOIN Sites AS S " +
            "ON B.STARTERSITEID = S.SITEID " +
            "GROUP BY B.STARTERSITEID, S.SITENAME ");


    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");


    /**
     * Opens the HUNT CTE, which counts distinct answering users per starter site. Use either this
     * or the comma form below, since both define HUNT.
     */
    private final StringBuilder withUniqueCountAs = new StringBuilder("WITH HUNT AS (SELECT COUNT(DISTINCT USERID) " +
            "UNIQUEPERSONCOUNTBYORGANIZATION, STARTERSITEID AS HSTARTERSITEID " +
            "FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, STARTERSITEID ");

    /**
     * Leading comma for when another CTE already opens the WITH.
     */
    private final StringBuilder withUniqueCountAswithdata
            = new StringBuilder(" ,HUNT AS (SELECT COUNT(DISTINCT USERID) " +
            "UNIQUEPERSONCOUNTBYORGANIZATION, STARTERSITEID AS HSTARTERSITEID " +
            "FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, STARTERSITEID ");


    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");

    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");

    /**
     * The aliases inte and ints must match the column prefixes used in the select lists.
     */
    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");

    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");

    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder(
            "GROUP BY STARTERSITEID, USERID, ANSWERCODE ");

    /**
     * Closes derived table B and the HUNT CTE, one row per starter site.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B group by STARTERSITEID) ");

    /**
     * Starts the GRANDTOTAL CTE, a sum of distinct-user counts across all sites.
     */
    private final StringBuilder withGrandTotalUniquePersonnel = new StringBuilder(",GRANDTOTAL AS " +
            "(SELECT SUM(UNIQUEPERSONCOUNTBYORGANIZATION) GRANDTOTALPERSONNELCOUNT  FROM(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION " +
            "FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID ");

    /**
     * Each group holds a single USERID, so each count is 1, or 0 for NULL. The sum then counts
     * answering users.
     */
    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");

    private final StringBuilder detailGrandTotalQuery = new StringBuilder(" ," +
            "  MAX(DENSERANK) OVER ()           RCOUNT, " +
            "SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT," +
            "SUM(CALLCOUNTDETAIL) OVER ()      GRANDTOTALCALLCOUNT,  " +
            "SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, " +
            "SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, " +
            "SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, " +
            "SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, " +
            "SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL,  " +
            "SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION,  " +
            "SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT,  " +
            "SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT,  " +
            "SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION,  " +
            "SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, " +
            "SUM(SUMAVGDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGDURATION, " +
            "SUM(SUMAVGCOST / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGCOST, " +
            "SUM(AVGDURATIONPERSONNELMAIN / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()       GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");

    /**
     * Counts are cast to float to avoid integer division, then rounded to four places. For
     * example, 3 answered of 8 legs gives 0.3750. A zero denominator yields 0 instead of an error,
     * and AVGDURATION divides by answered legs only.
     */
    private final StringBuilder ratioDetail = new StringBuilder("SELECT *," +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END   AS ANSWEREDCALLRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(FAULTCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS FAULTRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS BUSYRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(SHORTDURATIONDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(USERMISSEDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS USERMISSEDCALLRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END     AS MISSEDCALLRATIO,  " +
        "CASE WHEN LEGCOUNTDETAIL - MISSEDCOUNTDETAIL = 0 THEN 0 ELSE DURATIONDETAIL / CAST(LEGCOUNTDETAIL - MISSEDCOUNTDETAIL AS DECIMAL(19, 4)) END  AS AVGDURATION,  " +
        "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE COSTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END AS AVGCOST ");

    /**
     * Without the DIGER mapping, every detail value stays its own row.
     */
    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE, " +
            " DETAIL ");


    /**
     * Keeps YEAR so yearly rows stay apart.
     */
    private final StringBuilder detailStartYear = new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE, " +
        " DETAIL,YEAR ");

    /**
     * Rows ranked at the limit are merged into a single 'DIGER' detail bucket.
     */
    private final StringBuilder detailStartQuery1 = new StringBuilder(" FROM (SELECT SITENAME, SITEID,SITECODE, " +
        " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL ");

    /**
     * Merged DIGER rows get NULL user counts, because adding distinct-user counts across details
     * would count a user once per detail. Per-site columns such as LEGCOUNT are not summed since
     * every row of a site holds the same value. AVGDURATIONPERSONNELMAIN divides by the HUNT
     * count.
     */
    private final StringBuilder detailStartQuery = new StringBuilder(" ,CASE WHEN RROWNO = @limit THEN NULL ELSE " +
            " SUM(ISNULL(USERIDCOUNT,0)) END USERIDCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE (CASE " +
            "WHEN SUM(ISNULL(USERIDCOUNT,0)) = 0  THEN 0 ELSE CAST(CAST(SUM(DURATIONDETAIL) AS float) / CAST(SUM(USERIDCOUNT) AS float)" +
            " AS DECIMAL(19, 4)) END  ) END  AS AVGDURATIONPERSONNEL,CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 " +
            "THEN 0 ELSE CAST(CAST(DURATION AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END AS AVGDURATIONPERSONNELMAIN, " +
            " SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, SUM(CALLCOUNTDETAIL)  CALLCOUNTDETAIL, CALLCOUNT, " +
            " SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMANSWEREDCALLRATIO, " +
            "SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL, " +
            " SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT, " +
            " SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END   AS SUMMISSEDCALLRATIO, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMUSERMISSEDRATIO, " +
            " SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL," +
            " SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL,SHORTDURATION, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMSHORTDURATIONRATIO, " +
            " SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL, BUSYCOUNT, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END     AS SUMBUSYRATIO, " +
            " SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, " +
            "CASE WHEN LEGCOUNT = 0 THEN 0 " +
            " ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMFAULTRATIO, " +
            " SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION, " +
            " CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE   (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) END   AS SUMAVGDURATION, " +
            " SUM(COSTDETAIL)  COSTDETAIL, COST, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END  AS SUMAVGCOST, " +
            " DENSE_RANK() OVER ( ORDER BY SITENAME ) DENSERANK,  DISTINCTCOUNT  FROM ( ");



    private final StringBuilder detailMainQueryYear = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, "+
    " MAX(ROWNO) OVER (PARTITION BY SITEID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY SITEID) AS ROWNO "+
    " FROM (SELECT DISTINCT SITEID, SITENAME,SITECODE, DETAIL,YEAR, ");


    private final StringBuilder detailMainQuery1 = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, "+
            " MAX(ROWNO) OVER (PARTITION BY SITEID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY SITEID ORDER BY SITEID) AS ROWNO "+
            " FROM (SELECT DISTINCT SITEID, SITENAME,SITECODE, DETAIL, ");


    /**
     * A window partitioned by SITEID and DETAIL gives per-detail totals, and one partitioned by
     * SITEID alone gives per-site totals on every row. The SELECT DISTINCT in front of this
     * collapses the duplicates. LEGCOUNT minus MISSEDCOUNT equals answered legs.
     */
    private final StringBuilder detailMainQuery = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT,  " +
            "SUM(LEGCOUNT) OVER (PARTITION BY SITEID, DETAIL)           LEGCOUNTDETAIL, " +
            " SUM(LEGCOUNT) OVER (PARTITION BY SITEID)                   LEGCOUNT," +
            " SUM(CALLCOUNT) OVER (PARTITION BY SITEID, DETAIL)          CALLCOUNTDETAIL," +
            " SUM(CALLCOUNT) OVER (PARTITION BY SITEID)                  CALLCOUNT," +
            "  SUM(answeredcount) OVER (PARTITION BY SITEID, DETAIL)      ANSWEREDCOUNTDETAIL," +
            "  SUM(answeredcount) OVER (PARTITION BY SITEID)              ANSWEREDCOUNT," +
            "  SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITEID, DETAIL)    AVGANSWERCALLDETAIL," +
            "  SUM(ANSWER10CALLSUM) OVER (PARTITION BY SITEID)            AVGANSWERCALL," +
            " SUM(missedcount) OVER (PARTITION BY SITEID, DETAIL)        MISSEDCOUNTDETAIL," +
            " SUM(missedcount) OVER (PARTITION BY SITEID)                MISSEDCOUNT," +
            " SUM(missedcallratio) OVER (PARTITION BY SITEID, DETAIL)    MISSEDCALLRATIODETAIL," +
            "  SUM(usermissedcount) OVER (PARTITION BY SITEID, DETAIL)    USERMISSEDDETAIL," +
            "  SUM(usermissedcount) OVER (PARTITION BY SITEID)            USERMISSED," +
            " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY SITEID, DETAIL) NOTANSWERCALLDETAIL," +
            " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY SITEID)         NOTANSWERCALL," +
            "  SUM(shortAnsweredCount) OVER (PARTITION BY SITEID, DETAIL) SHORTDURATIONDETAIL," +
            "  SUM(shortAnsweredCount) OVER (PARTITION BY SITEID)         SHORTDURATION," +
            "  SUM(busycount) OVER (PARTITION BY SITEID, DETAIL)          BUSYCOUNTDETAIL," +
            "  SUM(busycount) OVER (PARTITION BY SITEID)                  BUSYCOUNT," +
            "  SUM(faultcount) OVER (PARTITION BY SITEID, DETAIL)         FAULTCOUNTDETAIL," +
            "  SUM(faultcount) OVER (PARTITION BY SITEID)                 FAULTCOUNT," +
            "  SUM(duration) OVER (PARTITION BY SITEID, DETAIL)           DURATIONDETAIL," +
            "  SUM(duration) OVER (PARTITION BY SITEID)                   DURATION," +
            "  SUM(cost) OVER (PARTITION BY SITEID, DETAIL)               COSTDETAIL," +
            " SUM(cost) OVER (PARTITION BY SITEID)                       COST FROM ( ");



}
