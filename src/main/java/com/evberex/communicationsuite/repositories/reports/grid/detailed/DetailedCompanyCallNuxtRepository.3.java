package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedCompanyCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

// SQL text fragments that the detailed company call report queries are assembled from.
@Repository
public class DetailedCompanyCallNuxtRepository implements IDetailedCompanyCallNuxtRepository, LoggerSupport
{
	/**
	 * Select list for one row per internal-call leg, keyed to the company on the ENDCOMPANYID
	 * side. It has no SELECT keyword, so one must be written before it. Each row is counted as one
	 * leg (LEGCOUNT 1, CALLCOUNT 0). USERID is set only when ANSWERCODE = 10, so COUNT(DISTINCT
	 * USERID) over these rows counts only people on that code. The :busyCode named parameter must
	 * be bound, and it appears in two places. In usermissedcount the IS NULL branch is needed
	 * because NOT IN yields unknown for a NULL CAUSECODE, which would drop those legs.
	 * ANSWER10CALLSUM is the span minus DURATION: a 90 second span with DURATION 60 gives 30. WITH
	 * (NOLOCK) reads without shared locks, so totals can include uncommitted rows. With the LEFT
	 * JOIN, the company columns are NULL when ENDCOMPANYID has no match.
	 */
	private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder(" co.COMPANYNAME AS companyname,co.COMPANYCODE AS COMPANYCODE, co.COMPANYID                                                     AS companyid," +
                                                                                    "CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID," +
                                                                                    "1                                                                AS LEGCOUNT," +
                                                                                    "0                                                                AS CALLCOUNT," +
                                                                                    "inte.DURATION                                                      AS duration," +
                                                                                    "inte.COST                                                          AS cost," +
                                                                                    "CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount," +
                                                                                    "CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount," +
                                                                                    "CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount," +
                                                                                    "CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount," +
                                                                                    "CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount," +
                                                                                    "CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount," +
                                                                                    "CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount," +
                                                                                    "CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM," +
                                                                                    "CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 1 END                                                       AS NOTANSWER10CALLSUM " +
                                                                                    "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN company co ON inte.ENDCOMPANYID = co.COMPANYID ");
    /**
     * Opening of the per-company pie query. The inner select written after it must expose USERID
     * and COMPANYID, and is closed by piePersonnelChartContinue and then piePersonnelChartFinal.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.COMPANYID, C.COMPANYNAME AS COMPANYNAMES FROM ( SELECT ");
    /**
     * Breakdown variant of the pie query. The inner select must expose USERID and DETAIL, because
     * the outer level reads both.
     */
    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION,DETAIL FROM ( SELECT ");
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY COMPANYID, ANSWERCODE, USERID ");
    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");
    /**
     * COMPANYNAMES comes from a LEFT JOIN, so it is NULL for a COMPANYID with no Company row.
     */
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Company AS C ON B.COMPANYID = C.COMPANYID GROUP BY B.COMPANYID, C.COMPANYNAME ");
    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") AS B GROUP BY DETAIL ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");

    /**
     * Starts the WITH list. The inner select keeps USERID only for ANSWERCODE = 10, and
     * COUNT(DISTINCT) skips the NULLs, so UNIQUEPERSONCOUNTBYORGANIZATION counts only those
     * people. A FROM fragment, uniquePersonnalCountGroupBy and uniquePersonnalCountFinal must
     * follow it.
     */
    private final StringBuilder withUniqueCountAs = new StringBuilder("WITH HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID AS HCOMPANYID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID ");
    /**
     * Same HUNT definition, but with a leading comma. Use it only when another CTE is already
     * declared; two WITH keywords are a syntax error.
     */
    private final StringBuilder withUniqueCountAswithdata = new StringBuilder(" ,HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, COMPANYID AS HCOMPANYID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, COMPANYID ");
    /**
     * Each FROM fragment carries its table alias, so any condition written after it must use that
     * same alias.
     */
    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");
    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");

    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");
    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");

    /**
     * USERID and ANSWERCODE are grouped because the CASE in the inner select uses both.
     */
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY COMPANYID, USERID, ANSWERCODE ");
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B GROUP BY COMPANYID) ");
    /**
     * Continues a WITH list and needs a CTE before it. GRANDTOTALPERSONNELCOUNT adds up the
     * distinct-user counts of the middle level, so it is a single value that other levels can join
     * to.
     */
    private final StringBuilder withGrandTotalUniquePersonnel = new StringBuilder(",GRANDTOTAL AS (SELECT SUM(UNIQUEPERSONCOUNTBYORGANIZATION) GRANDTOTALPERSONNELCOUNT  FROM(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID ");
    /**
     * The leading space lets this follow a WHERE condition directly.
     */
    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");

    private final StringBuilder detailGrandTotalQuery = new StringBuilder(" ,  MAX(DENSERANK) OVER ()           RCOUNT, " +
                                                                          "SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT," +
                                                                          "SUM(CALLCOUNTDETAIL) OVER ()      GRANDTOTALCALLCOUNT, " +
                                                            " SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, " +
                                                            "SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, " +
                                                            "SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, " +
                                                            "SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, " +
                                                            "SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL, " +
                                                            " SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION, " +
                                                            " SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT, " +
                                                            " SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT, " +
                                                            " SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION, " +
                                                            " SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, " +
                                                            "SUM(SUMAVGDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGDURATION, " +
                                                            "SUM(SUMAVGCOST / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGCOST, " +
                                                            "SUM(AVGDURATIONPERSONNELMAIN / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()       GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");
    /**
     * Per-detail ratios and averages computed over legs. Each CAST to float avoids integer
     * division: 3 / 4 would give 0, while the cast gives 0.7500. A zero divisor yields 0 instead
     * of a divide-by-zero error. AVGDURATION divides only over answered legs: DURATIONDETAIL 300
     * with 10 legs and 4 missed gives 50.0000. AVGCOST divides over all legs.
     */
    private final StringBuilder ratioDetail = new StringBuilder("SELECT *," +
                                                                "CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END   AS ANSWEREDCALLRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(FAULTCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS FAULTRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS BUSYRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(SHORTDURATIONDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(USERMISSEDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS USERMISSEDCALLRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END     AS MISSEDCALLRATIO, " +
                                                                " CASE WHEN LEGCOUNTDETAIL - MISSEDCOUNTDETAIL = 0 THEN 0 ELSE DURATIONDETAIL / CAST(LEGCOUNTDETAIL - MISSEDCOUNTDETAIL AS DECIMAL(19, 4)) END  AS AVGDURATION, " +
                                                                " CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE COSTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END AS AVGCOST ");

    /**
     * Used where details are not folded. The derived table opened later must be aliased E, because
     * of E.COMPANYID.
     */
    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder(" FROM (SELECT E.COMPANYID, COMPANYNAME, COMPANYCODE,  DETAIL ");
    /**
     * Year variant; each (DETAIL, YEAR) pair stays its own row. The same alias E is required.
     */
    private final StringBuilder detailStartYear = new StringBuilder(" FROM (SELECT E.COMPANYID, COMPANYNAME,COMPANYCODE,DETAIL,YEAR ");
    // Rows past the limit are grouped under a single 'DIGER' detail
    private final StringBuilder detailStartQuery1 = new StringBuilder(" FROM (SELECT E.COMPANYID, COMPANYNAME,COMPANYCODE, " +
                                                             " CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL ");
    private final StringBuilder detailStartQuery = new StringBuilder(" ,CASE WHEN RROWNO = @limit THEN NULL ELSE  SUM(ISNULL(USERIDCOUNT,0)) END USERIDCOUNT, " +
                                                                     "CASE WHEN RROWNO = @limit THEN NULL ELSE " +
                                                                     "(CASE WHEN SUM(ISNULL(USERIDCOUNT,0)) = 0  " +
                                                                     "THEN 0 ELSE CAST(CAST(SUM(DURATIONDETAIL) AS float) / CAST(SUM(USERIDCOUNT) AS float) AS DECIMAL(19, 4)) END  " +
                                                                     ") END  AS AVGDURATIONPERSONNEL," +
                                                                     "CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 THEN 0 ELSE CAST(CAST(DURATION AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END AS AVGDURATIONPERSONNELMAIN, " +
                                                                     " SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, SUM(CALLCOUNTDETAIL)  CALLCOUNTDETAIL, CALLCOUNT, " +
                                                                     " SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, " +
                                                                     "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMANSWEREDCALLRATIO, " +
                                                                     "SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL,  SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT, " +
                                                                     " SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, CASE WHEN LEGCOUNT = 0 THEN " +
                                                                     "0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END   AS SUMMISSEDCALLRATIO, " +
                                                                     "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMUSERMISSEDRATIO, " +
                                                                     " SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL, SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL, SHORTDURATION," +
                                                                     " CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMSHORTDURATIONRATIO, " +
                                                                     " SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL,BUSYCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END     AS SUMBUSYRATIO, " +
                                                                     " SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, CASE WHEN LEGCOUNT = 0 THEN " +
                                                                     "0  ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMFAULTRATIO," +
                                                                     "  SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION, " +
                                                                     " CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) END  " +
                                                                     " AS SUMAVGDURATION,  SUM(COSTDETAIL) COSTDETAIL, COST, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END " +
                                                                     " AS SUMAVGCOST,  " +
                                                                     "DENSE_RANK() OVER ( ORDER BY COMPANYNAME ) DENSERANK,  DISTINCTCOUNT FROM ( ");

    /**
     * Year variant of detailMainQuery1. ROWNO numbers each distinct (DETAIL, YEAR) row within a
     * company.
     */
    private final StringBuilder detailMainQueryYear = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
                                                                        " MAX(ROWNO) OVER (PARTITION BY COMPANYID) AS DISTINCTCOUNT " +
                                                                        "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO  FROM (SELECT DISTINCT COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL,YEAR, ");
    private final StringBuilder detailMainQuery1 = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO, " +
                                                                     " MAX(ROWNO) OVER (PARTITION BY COMPANYID) AS DISTINCTCOUNT " +
                                                                     "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY COMPANYID ORDER BY COMPANYID) AS ROWNO  FROM (SELECT DISTINCT COMPANYID, COMPANYNAME,COMPANYCODE, DETAIL, ");
    /**
     * Same sums as detailMainQuery, but the detail partition also includes YEAR.
     */
    private final StringBuilder detailMainQueryYears = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT, " +
                                                                         " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)           LEGCOUNTDETAIL, " +
                                                                         " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID)                   LEGCOUNT, " +
                                                                         " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)          CALLCOUNTDETAIL, " +
                                                                         " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID)                  CALLCOUNT, " +
                                                                         " SUM(answeredcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)      ANSWEREDCOUNTDETAIL, " +
                                                                         " SUM(answeredcount) OVER (PARTITION BY COMPANYID)              ANSWEREDCOUNT, " +
                                                                         " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)    AVGANSWERCALLDETAIL, " +
                                                                         " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)            AVGANSWERCALL, " +
                                                                         " SUM(missedcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)        MISSEDCOUNTDETAIL, " +
                                                                         " SUM(missedcount) OVER (PARTITION BY COMPANYID)                MISSEDCOUNT, " +
                                                                         " SUM(missedcallratio) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)    MISSEDCALLRATIODETAIL, " +
                                                                         " SUM(usermissedcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)    USERMISSEDDETAIL, " +
                                                                         " SUM(usermissedcount) OVER (PARTITION BY COMPANYID)            USERMISSED, " +
                                                                         " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL,YEAR) NOTANSWERCALLDETAIL, " +
                                                                         " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)         NOTANSWERCALL, " +
                                                                         " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR) SHORTDURATIONDETAIL, " +
                                                                         " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID)         SHORTDURATION, " +
                                                                         " SUM(busycount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)          BUSYCOUNTDETAIL, " +
                                                                         " SUM(busycount) OVER (PARTITION BY COMPANYID)                  BUSYCOUNT, " +
                                                                         " SUM(faultcount) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)         FAULTCOUNTDETAIL, " +
                                                                         " SUM(faultcount) OVER (PARTITION BY COMPANYID)                 FAULTCOUNT, " +
                                                                         " SUM(duration) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)           DURATIONDETAIL, " +
                                                                         " SUM(duration) OVER (PARTITION BY COMPANYID)                   DURATION, " +
                                                                         " SUM(cost) OVER (PARTITION BY COMPANYID, DETAIL,YEAR)               COSTDETAIL, " +
                                                                         " SUM(cost) OVER (PARTITION BY COMPANYID)                       COST FROM ( ");


    /**
     * The *DETAIL columns sum per company and detail, and the plain columns sum per company.
     * Example: 3 legs on detail A and 2 on B give LEGCOUNTDETAIL 3 and 2, and LEGCOUNT 5 on both.
     * The inner query must supply USERIDCOUNT, missedcallratio and the per-leg columns. The plain
     * SUM(USERIDCOUNT) makes this a grouped select, so the GROUP BY written later must cover every
     * other column it uses.
     */
    private final StringBuilder detailMainQuery = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT, " +
                                                                    " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)           LEGCOUNTDETAIL, " +
                                                                    " SUM(LEGCOUNT) OVER (PARTITION BY COMPANYID)                   LEGCOUNT, " +
                                                                    " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID, DETAIL)          CALLCOUNTDETAIL, " +
                                                                    " SUM(CALLCOUNT) OVER (PARTITION BY COMPANYID)                  CALLCOUNT, " +
                                                                    " SUM(answeredcount) OVER (PARTITION BY COMPANYID, DETAIL)      ANSWEREDCOUNTDETAIL, " +
                                                                    " SUM(answeredcount) OVER (PARTITION BY COMPANYID)              ANSWEREDCOUNT, " +
                                                                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL)    AVGANSWERCALLDETAIL, " +
                                                                    " SUM(ANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)            AVGANSWERCALL, " +
                                                                    " SUM(missedcount) OVER (PARTITION BY COMPANYID, DETAIL)        MISSEDCOUNTDETAIL, " +
                                                                    " SUM(missedcount) OVER (PARTITION BY COMPANYID)                MISSEDCOUNT, " +
                                                                    " SUM(missedcallratio) OVER (PARTITION BY COMPANYID, DETAIL)    MISSEDCALLRATIODETAIL, " +
                                                                    " SUM(usermissedcount) OVER (PARTITION BY COMPANYID, DETAIL)    USERMISSEDDETAIL, " +
                                                                    " SUM(usermissedcount) OVER (PARTITION BY COMPANYID)            USERMISSED, " +
                                                                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID, DETAIL) NOTANSWERCALLDETAIL, " +
                                                                    " SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY COMPANYID)         NOTANSWERCALL, " +
                                                                    " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID, DETAIL) SHORTDURATIONDETAIL, " +
                                                                    " SUM(shortAnsweredCount) OVER (PARTITION BY COMPANYID)         SHORTDURATION, " +
                                                                    " SUM(busycount) OVER (PARTITION BY COMPANYID, DETAIL)          BUSYCOUNTDETAIL, " +
                                                                    " SUM(busycount) OVER (PARTITION BY COMPANYID)                  BUSYCOUNT, " +
                                                                    " SUM(faultcount) OVER (PARTITION BY COMPANYID, DETAIL)         FAULTCOUNTDETAIL, " +
                                                                    " SUM(faultcount) OVER (PARTITION BY COMPANYID)                 FAULTCOUNT, " +
                                                                    " SUM(duration) OVER (PARTITION BY COMPANYID, DETAIL)           DURATIONDETAIL, " +
                                                                    " SUM(duration) OVER (PARTITION BY COMPANYID)                   DURATION, " +
                                                                    " SUM(cost) OVER (PARTITION BY COMPANYID, DETAIL)               COSTDETAIL, " +
                                                                    " SUM(cost) OVER (PARTITION BY COMPANYID)                       COST FROM ( ");


}
