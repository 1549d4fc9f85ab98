package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.stereotype.Repository;

/**
 * Holds the SQL fragment builders used to assemble the detailed department call report queries.
 */
@Repository
public class DetailedDepartmentCallNuxtRepository implements IDetailedDepartmentCallNuxtRepository, LoggerSupport {
    /**
     * Starter side of internal calls, joined to the department on STARTERDEPTID. USERID is NULL
     * unless ANSWERCODE is 10, so COUNT(DISTINCT) counts only answering users. Each leg adds 1 to
     * LEGCOUNT and 0 to CALLCOUNT. The explicit IS NULL test keeps rows whose cause code is NULL,
     * because NOT IN on NULL is not true. ANSWER10CALLSUM is elapsed seconds minus talk duration:
     * 50 s elapsed and 40 s duration gives 10. The fragment has no SELECT keyword, and :busyCode
     * must be bound.
     */
    private final StringBuilder uniquePersonnelInternalStarterQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, CASE WHEN ints.ANSWERCODE = 10 THEN ints.STARTERUSERID END         AS USERID,1                                                                AS LEGCOUNT,0                                                                AS CALLCOUNT,ints.DURATION                                                      AS duration,ints.COST                                                          AS cost,CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,CASE WHEN ints.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,CASE WHEN ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount,CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount,CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN department dp ON ints.STARTERDEPTID = dp.DEPARTMENTID");
    /**
     * End side of the same calls, joined on ENDDEPTID, with the same column list as the starter
     * fragment. Both must keep identical column order if they are combined.
     */
    private final StringBuilder uniquePersonnelInternalEndQuery = new StringBuilder(" dp.DEPARTMENTNAME AS departmentname, dp.DEPARTMENTID AS departmentid, dp.DEPARTMENTCODE AS departmentcode, CASE WHEN inte.ANSWERCODE = 10 THEN inte.ENDUSERID END             AS USERID,1                                                                AS LEGCOUNT,0                                                                AS CALLCOUNT,inte.DURATION                                                      AS duration,inte.COST                                                          AS cost,CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END                  AS shortAnsweredCount,CASE WHEN inte.ANSWERCODE != 10 THEN 1 ELSE 0 END                  AS missedcount,CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END                   AS answeredcount,CASE WHEN inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME THEN 1    ELSE 0 END                                                   AS notansweredcount,CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END                       AS faultcount,CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END AS busycount,CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1     ELSE 0 END                                                   AS usermissedcount,CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION    ELSE 0 END                                                   AS ANSWER10CALLSUM,CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION ELSE 0 END                                                       AS NOTANSWER10CALLSUM FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN department dp ON inte.ENDDEPTID = dp.DEPARTMENTID");
    /**
     * Opens a derived table. The caller supplies columns and FROM, then closes it with
     * piePersonnelChartFinal.
     */
    private final StringBuilder piePersonnelChart = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, B.DEPARTMENTID, D.DEPARTMENTNAME AS DEPARTMENTNAMES FROM ( SELECT ");
    /**
     * Breakdown variant grouped by DETAIL. It is closed by piePersonnelChartFinalBreakdown.
     */
    private final StringBuilder piePersonnelChartBreakdown = new StringBuilder("SELECT COUNT(DISTINCT B.USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION,DETAIL FROM ( SELECT ");
    private final StringBuilder piePersonnelChartContinue = new StringBuilder("GROUP BY DEPARTMENTID, ANSWERCODE, USERID ");
    private final StringBuilder piePersonnelChartContinueBreakdown = new StringBuilder("GROUP BY ANSWERCODE ");
    private final StringBuilder piePersonnelChartFinalBreakdown = new StringBuilder(") AS B GROUP BY DETAIL ");
    private final StringBuilder piePersonnelChartFinal = new StringBuilder(") AS B LEFT JOIN Department AS D ON B.DEPARTMENTID = D.DEPARTMENTID GROUP BY B.DEPARTMENTID, D.DEPARTMENTNAME ");
    private final StringBuilder declareLimit = new StringBuilder(" DECLARE @limit int = ");
    /**
     * Opens the HUNT CTE as the first item after WITH. It is closed by uniquePersonnalCountFinal.
     */
    private final StringBuilder withUniqueCountAs = new StringBuilder("WITH HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID AS HDEPARTMENTID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID ");
    /**
     * Same CTE as withUniqueCountAs but led by a comma, for use after an earlier CTE.
     */
    private final StringBuilder withUniqueCountAswithdata = new StringBuilder(" ,HUNT AS (SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION, DEPARTMENTID AS HDEPARTMENTID FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID, DEPARTMENTID ");
    /**
     * Table aliases here must match those used in the column fragments (oc, ic, inte, ints).
     */
    private final StringBuilder fromOutgoingcalls = new StringBuilder("FROM Outgoingcalls oc ");
    private final StringBuilder fromIncomingcalls = new StringBuilder("FROM Incomingcalls ic ");
    private final StringBuilder fromInternalEnd = new StringBuilder("FROM Internalcalls inte ");
    private final StringBuilder fromInternalStarter = new StringBuilder("FROM Internalcalls ints ");
    private final StringBuilder uniquePersonnalCountGroupBy = new StringBuilder("GROUP BY DEPARTMENTID, USERID, ANSWERCODE ");
    /**
     * Closes the inner derived table and the HUNT CTE, giving one distinct-user count per
     * department.
     */
    private final StringBuilder uniquePersonnalCountFinal = new StringBuilder(") B GROUP BY DEPARTMENTID) ");
    /**
     * Opens a GRANDTOTAL CTE that adds up per-group distinct user counts. Only answered legs give
     * a non-NULL USERID.
     */
    private final StringBuilder withGrandTotalUniquePersonnel = new StringBuilder(",GRANDTOTAL AS (SELECT SUM(UNIQUEPERSONCOUNTBYORGANIZATION) GRANDTOTALPERSONNELCOUNT  FROM(SELECT COUNT(DISTINCT USERID) UNIQUEPERSONCOUNTBYORGANIZATION FROM (SELECT CASE WHEN ANSWERCODE = 10 THEN USERID END AS USERID ");
    private final StringBuilder groupByGrandTotal = new StringBuilder(" GROUP BY USERID, ANSWERCODE ");
    private final StringBuilder detailGrandTotalQuery = new StringBuilder(" ,  MAX(DENSERANK) OVER ()           RCOUNT, SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT,SUM(CALLCOUNTDETAIL) OVER ()      GRANDTOTALCALLCOUNT,  SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL,  SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION,  SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT,  SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT,  SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION,  SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, SUM(SUMAVGDURATION / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGDURATION, SUM(SUMAVGCOST / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER () GRANDTOTALAVGCOST, SUM(AVGDURATIONPERSONNELMAIN / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER ()       GRANDTOTALAVGDURATIONPERSONNEL  FROM ( ");
    /**
     * Each ratio casts to float before dividing to avoid integer division and returns 0 when the
     * leg count is 0. AVGDURATION divides by legs not missed: 300 s over 20 legs with 5 missed
     * gives 300 / 15 = 20.
     */
    private final StringBuilder ratioDetail = new StringBuilder("SELECT *,CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END   AS ANSWEREDCALLRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(FAULTCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS FAULTRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS BUSYRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(SHORTDURATIONDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS SHORTDURATIONRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(USERMISSEDDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END AS USERMISSEDCALLRATIO,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNTDETAIL AS float) / CAST(LEGCOUNTDETAIL AS float) AS DECIMAL(19, 4)) END     AS MISSEDCALLRATIO,  CASE WHEN LEGCOUNTDETAIL - MISSEDCOUNTDETAIL = 0 THEN 0 ELSE DURATIONDETAIL / CAST(LEGCOUNTDETAIL - MISSEDCOUNTDETAIL AS DECIMAL(19, 4)) END  AS AVGDURATION,  CASE WHEN LEGCOUNTDETAIL = 0 THEN 0 ELSE COSTDETAIL / CAST(LEGCOUNTDETAIL AS DECIMAL(19, 4)) END AS AVGCOST ");
    /**
     * Variant without the 'DIGER' overflow row, keeping every detail as its own row.
     */
    private final StringBuilder detailStartQueryWithoutDiger = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,  DETAIL ");
    /**
     * As the variant without the overflow row, with YEAR added to the selected columns.
     */
    private final StringBuilder detailStartYear = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,DETAIL,YEAR ");
    private final StringBuilder detailStartQuery1 = new StringBuilder(" FROM (SELECT E.DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,  CASE WHEN RROWNO = @limit THEN 'DIGER' ELSE DETAIL END DETAIL ");
    /**
     * On the overflow row, USERIDCOUNT and AVGDURATIONPERSONNEL are NULL because a per-person
     * figure across merged details is not shown. The SUM calls need a GROUP BY that includes the
     * unaggregated department totals such as LEGCOUNT. DENSERANK numbers departments by name, and
     * its MAX gives RCOUNT.
     */
    private final StringBuilder detailStartQuery = new StringBuilder(" ,CASE WHEN RROWNO = @limit THEN NULL ELSE  SUM(ISNULL(USERIDCOUNT,0)) END USERIDCOUNT, CASE WHEN RROWNO = @limit THEN NULL ELSE (CASE WHEN SUM(ISNULL(USERIDCOUNT,0)) = 0  THEN 0 ELSE CAST(CAST(SUM(DURATIONDETAIL) AS float) / CAST(SUM(USERIDCOUNT) AS float) AS DECIMAL(19, 4)) END  ) END  AS AVGDURATIONPERSONNEL,CASE WHEN UNIQUEPERSONCOUNTBYORGANIZATION = 0 THEN 0 ELSE CAST(CAST(DURATION AS float) / CAST(UNIQUEPERSONCOUNTBYORGANIZATION AS float) AS DECIMAL(19, 4)) END AS AVGDURATIONPERSONNELMAIN,  SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, SUM(CALLCOUNTDETAIL)  CALLCOUNTDETAIL, CALLCOUNT,  SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMANSWEREDCALLRATIO, SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL,  SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT,  SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END   AS SUMMISSEDCALLRATIO, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMUSERMISSEDRATIO,  SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL, SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL, SHORTDURATION, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END AS SUMSHORTDURATIONRATIO,  SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL,BUSYCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END     AS SUMBUSYRATIO,  SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, CASE WHEN LEGCOUNT = 0 THEN 0  ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) END    AS SUMFAULTRATIO,  SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION,  CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) END   AS SUMAVGDURATION,  SUM(COSTDETAIL) COSTDETAIL, COST, CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END  AS SUMAVGCOST,  DENSE_RANK() OVER ( ORDER BY DEPARTMENTNAME ) DENSERANK,  DISTINCTCOUNT FROM ( ");
    private final StringBuilder detailMainQueryYear = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,  MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY DEPARTMENTID) AS ROWNO  FROM (SELECT DISTINCT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, DETAIL,YEAR, ");
    /**
     * Same numbering as the YEAR variant, without the YEAR column.
     */
    private final StringBuilder detailMainQuery1 = new StringBuilder("SELECT *, CASE WHEN ROWNO > @limit - 1 THEN @limit ELSE ROWNO END AS RROWNO,  MAX(ROWNO) OVER (PARTITION BY DEPARTMENTID) AS DISTINCTCOUNT FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY DEPARTMENTID ORDER BY DEPARTMENTID) AS ROWNO  FROM (SELECT DISTINCT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE, DETAIL, ");
    /**
     * Each measure is summed twice, once per department and detail and once per department. The
     * enclosing SELECT DISTINCT then reduces per-leg rows to one row per department and detail.
     */
    private final StringBuilder detailMainQuery = new StringBuilder(" SUM(USERIDCOUNT) USERIDCOUNT,  SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)           LEGCOUNTDETAIL,  SUM(LEGCOUNT) OVER (PARTITION BY DEPARTMENTID)                   LEGCOUNT,  SUM(CALLCOUNT) OVER (PARTITION BY DEPARTMENTID, DETAIL)          CALLCOUNTDETAIL,  SUM(CALLCOUNT) OVER (PARTITION BY DEPARTMENTID)                  CALLCOUNT,  SUM(answeredcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)      ANSWEREDCOUNTDETAIL,  SUM(answeredcount) OVER (PARTITION BY DEPARTMENTID)              ANSWEREDCOUNT,  SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID, DETAIL)    AVGANSWERCALLDETAIL,  SUM(ANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID)            AVGANSWERCALL,  SUM(missedcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)        MISSEDCOUNTDETAIL,  SUM(missedcount) OVER (PARTITION BY DEPARTMENTID)                MISSEDCOUNT,  SUM(missedcallratio) OVER (PARTITION BY DEPARTMENTID, DETAIL)    MISSEDCALLRATIODETAIL,  SUM(usermissedcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)    USERMISSEDDETAIL,  SUM(usermissedcount) OVER (PARTITION BY DEPARTMENTID)            USERMISSED,  SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID, DETAIL) NOTANSWERCALLDETAIL,  SUM(NOTANSWER10CALLSUM) OVER (PARTITION BY DEPARTMENTID)         NOTANSWERCALL,  SUM(shortAnsweredCount) OVER (PARTITION BY DEPARTMENTID, DETAIL) SHORTDURATIONDETAIL,  SUM(shortAnsweredCount) OVER (PARTITION BY DEPARTMENTID)         SHORTDURATION,  SUM(busycount) OVER (PARTITION BY DEPARTMENTID, DETAIL)          BUSYCOUNTDETAIL,  SUM(busycount) OVER (PARTITION BY DEPARTMENTID)                  BUSYCOUNT,  SUM(faultcount) OVER (PARTITION BY DEPARTMENTID, DETAIL)         FAULTCOUNTDETAIL,  SUM(faultcount) OVER (PARTITION BY DEPARTMENTID)                 FAULTCOUNT,  SUM(duration) OVER (PARTITION BY DEPARTMENTID, DETAIL)           DURATIONDETAIL,  SUM(duration) OVER (PARTITION BY DEPARTMENTID)                   DURATION,  SUM(cost) OVER (PARTITION BY DEPARTMENTID, DETAIL)               COSTDETAIL,  SUM(cost) OVER (PARTITION BY DEPARTMENTID)                       COST FROM ( ");
}
