package com.evberex.communicationsuite.repositories.reports.grid.detailed;

import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.web.bind.annotation.RestController;

// SQL fragment builders used to assemble the detailed person call report: user, incoming,
// internal and grouping clauses, plus the grand-total, ranking and limit parts of the query.
@RestController
public class DetailedPersonCallNuxtRepository implements IDetailedPersonCallNuxtRepository, LoggerSupport {

    /**
     * Gives one all-zero row per user, with empty department and extension and names defaulted to
     * ''. Column order and aliases must match the three call fragments because queryEnd groups by
     * these aliases. There is no filter, but the INNER JOIN drops users whose DEFAULTSITEID has no
     * Sites row.
     */
    final private StringBuilder userQueryForNonContact = new StringBuilder("" +

            // zero-valued row for users without any call
            "  0 AS LEGCOUNT, 0 AS duration, 0 AS avgduration, 0 AS cost, 0 AS avgcost, 0 AS missedcallratio,0 AS missedcount, 0 AS answeredcount, 0 AS notansweredcount, 0 AS faultcount, 0 AS busycount, 0 AS scount, 0  AS usermissedcount, u.USERID AS userid, " +
            "ISNULL(u.FIRSTNAME,'') AS firstname, " +
            "ISNULL(u.LASTNAME,'') AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site,  " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "'' AS department, " +
            "'' AS ext, " +
            " 0 AS ANSWER10CALLSUM,  " +
            "0 AS NOTANSWER10CALLSUM FROM  Users u  " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            "");

    /**
     * Starts at the column list with no SELECT and ends after the joins, so the caller adds
     * SELECT, filters and grouping. Binds :busyCode as a list, plus :startDate and :endDate. An
     * ANSWERCODE of 20 or more counts as missed. avgduration divides by answered legs and is 0
     * when every leg missed: 5 legs, 2 missed and 300 duration give 300 / 3. missedcallratio is
     * then 2 / 5.0 = 0.4. usermissedcount needs the IS NULL branch because NOT IN yields unknown
     * for a null cause code, which would drop those rows. ANSWER10CALLSUM is start-to-end seconds
     * minus DURATION, so 40 s elapsed with 30 s duration adds 10.
     */
    final private StringBuilder incomingQuery = new StringBuilder("" +

            " COUNT(*) AS LEGCOUNT, " +
            "SUM(ic.DURATION) AS duration, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ic.DURATION)/(COUNT(*)-(SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, SUM(ic.COST) AS cost, AVG(ic.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE " +
            "CASE WHEN SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN ic.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ic.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ic.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ic.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ic.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ic.ANSWERCODE >= 20 AND ic.ANSWERCODE < 30 AND ic.ISFAULT != 1 AND (CAST(ic.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ic.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "ic.USERID AS userid, " +
            "u.FIRSTNAME AS firstname, " +
            "u.LASTNAME AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site,  " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "dbo.getDepartmentsOfExtension(ic.EXT,ic.USERID, :startDate, :endDate) AS department, " +
            "ic.EXT AS ext, " +
            " SUM(CASE WHEN (ic.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM,  " +
            "SUM(CASE WHEN (ic.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ic.STARTDATETIME, ic.ENDDATETIME)) - ic.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +

            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "INNER JOIN Users u ON ic.USERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +


            "");

    /**
     * Same columns as incomingQuery over Internalcalls, credited to the starting side
     * (STARTERUSERID, STARTEREXT). LEGCOUNT counts non-null ints.ID, while the ratios divide by
     * COUNT(*).
     */
    final private StringBuilder intsQuery = new StringBuilder("" +

            " COUNT(ints.ID) AS LEGCOUNT, " +
            "SUM(ints.DURATION) AS duration, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(ints.DURATION)/(COUNT(*)-(SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, SUM(ints.COST) AS cost, AVG(ints.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE " +
            "CASE WHEN SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN ints.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN ints.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN ints.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(ints.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN ints.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (ints.ANSWERCODE >= 20 AND ints.ANSWERCODE < 30 AND ints.ISFAULT != 1 AND (CAST(ints.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(ints.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "ints.STARTERUSERID AS userid, " +

            "u.FIRSTNAME AS firstname, " +
            "u.LASTNAME AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site, " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber," +
            "dbo.getDepartmentsOfExtension(ints.STARTEREXT,ints.STARTERUSERID, :startDate, :endDate) AS department, " +
            "ints.STARTEREXT AS ext, " +
            " SUM(CASE WHEN (ints.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (ints.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, ints.STARTDATETIME, ints.ENDDATETIME)) - ints.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +

            "FROM Internalcalls ints WITH (NOLOCK) " +
            "INNER JOIN Users u ON ints.STARTERUSERID = u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +

            "");

    /**
     * Same columns as incomingQuery over Internalcalls, credited to the receiving side (ENDUSERID,
     * ENDEXT). Together with intsQuery, an internal call between two users counts once for each
     * side.
     */
    final private StringBuilder inteQuery = new StringBuilder("" +

            " COUNT(inte.ID) AS LEGCOUNT, " +
            "SUM(inte.DURATION) AS duration, " +
            "CASE WHEN (COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END))) = 0 THEN 0 ELSE (SUM(inte.DURATION)/(COUNT(*)-(SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END)))) END AS avgduration, SUM(inte.COST) AS cost, AVG(inte.COST) AS avgcost, " +
            "CASE WHEN COUNT(*) = 0 THEN 0 ELSE " +
            "CASE WHEN SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE " +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) / CAST(COUNT(*) AS float) " +
            "END " +
            "END AS missedcallratio," +
            "SUM(CASE WHEN inte.ANSWERCODE >=20 THEN 1 ELSE 0 END) AS missedcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE = 10 THEN 1 ELSE 0 END) AS answeredcount, " +
            "SUM(CASE WHEN inte.ANSWERCODE != 10  AND STARTDATETIME!=ENDDATETIME THEN 1 ELSE 0 END) AS notansweredcount, " +
            "SUM(CASE WHEN inte.ISFAULT = 1 THEN 1 ELSE 0 END) AS faultcount, " +
            "SUM(CASE WHEN CAST(inte.CAUSECODE AS BIGINT) IN (:busyCode) THEN 1 ELSE 0 END) AS busycount, " +
            "SUM(CASE WHEN inte.ANSWERCODE >= 30 THEN 1 ELSE 0 END) AS scount, " +
            "SUM(CASE WHEN (inte.ANSWERCODE >= 20 AND inte.ANSWERCODE < 30 AND inte.ISFAULT != 1 AND (CAST(inte.CAUSECODE AS BIGINT) NOT IN (:busyCode) OR CAST(inte.CAUSECODE AS BIGINT) IS NULL)) THEN 1 ELSE 0 END)  AS usermissedcount, " +
            "inte.ENDUSERID AS userid, " +
            "u.FIRSTNAME AS firstname, " +
            "u.LASTNAME AS lastname, " +
            "u.DEFAULTDEPARTMENTID AS defaultdepartmentid, " +
            "s.SITENAME AS site, " +
            "u.TITLE AS usertitle, " +
            "u.EMPLOYEERECORDNUMBER AS employeerecordnumber, " +
            "dbo.getDepartmentsOfExtension(inte.ENDEXT,inte.ENDUSERID, :startDate, :endDate) AS department, " +
            "inte.ENDEXT AS ext, " +
            " SUM(CASE WHEN (inte.ANSWERCODE = 10) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS ANSWER10CALLSUM, " +
            " SUM(CASE WHEN (inte.ANSWERCODE != 10 AND STARTDATETIME != ENDDATETIME) THEN (DATEDIFF(SECOND, inte.STARTDATETIME, inte.ENDDATETIME)) - inte.DURATION  ELSE 0 END ) AS NOTANSWER10CALLSUM " +

            "FROM Internalcalls inte WITH (NOLOCK) " +
            "INNER JOIN Users u ON inte.ENDUSERID=u.USERID " +
            "INNER JOIN Sites s ON u.DEFAULTSITEID= s.SITEID " +
            ""

    );



    /**
     * Closes the derived table as usr. Every non-aggregated column must appear in this GROUP BY.
     * Grouping by ext and department gives a user with several extensions one row per extension.
     */
    final private StringBuilder queryEnd = new StringBuilder(
            ")" +
                    " usr " +
                    "GROUP BY " +
                    "usr.userid, " +
                    "usr.firstname, " +
                    "usr.defaultdepartmentid, " +
                    "usr.lastname, " +
                    "usr.department, " +
                    "usr.site, " +
                    "usr.usertitle, " +
                    "usr.EMPLOYEERECORDNUMBER, " +
                    "usr.ext " +
                    "");

    /**
     * Closes the derived table that queryEnd3 refers to as person.
     */
    final private StringBuilder queryEnd2 = new StringBuilder(
            " )person " +
                    "");

    /**
     * Ends with "person." and no trailing space, so the caller must append a column name straight
     * after it.
     */
    final private StringBuilder queryEnd3 = new StringBuilder(
            " ORDER BY person.");

    final private StringBuilder declareLimit = new StringBuilder(
            " DECLARE @limit int = ");

    /**
     * Window sums with OVER () span the whole result, so every row carries the same grand totals.
     * RCOUNT is the highest DENSERANK, i.e. the number of distinct FIRSTNAME and EXTENSION pairs.
     * Each person's SUMAVGDURATION and SUMAVGCOST repeat on all DISTINCTCOUNT detail rows, so
     * dividing by DISTINCTCOUNT counts each person once: three rows of 120 give 40 + 40 + 40 =
     * 120. The trailing "FROM ( " is left open for the caller to close.
     */
    final private StringBuilder detailGrandTotalQuery = new StringBuilder(
            " SELECT *, " +
                    " MAX(DENSERANK) OVER ()           RCOUNT, " +
                    "SUM(LEGCOUNTDETAIL) OVER ()      GRANDTOTALLEGCOUNT, " +

                    "SUM(ANSWEREDCOUNTDETAIL) OVER () GRANDTOTALANSWEREDCOUNT, " +
                    "SUM(AVGANSWERCALLDETAIL) OVER () GRANDTOTALAVGANSWERCALL, " +
                    "SUM(MISSEDCOUNTDETAIL) OVER ()   GRANDTOTALMISSEDCOUNT, " +
                    "SUM(USERMISSEDDETAIL) OVER ()    GRANDTOTALUSERMISSED, " +
                    "SUM(NOTANSWERCALLDETAIL) OVER () GRANDTOTALNOTANSWERCALL, " +

                    " SUM(SHORTDURATIONDETAIL) OVER () GRANDTOTALSHORTDURATION, " +
                    " SUM(BUSYCOUNTDETAIL) OVER ()     GRANDTOTALBUSYCOUNT, " +
                    " SUM(FAULTCOUNTDETAIL) OVER ()    GRANDTOTALFAULTCOUNT, " +
                    " SUM(DURATIONDETAIL) OVER ()      GRANDTOTALDURATION, " +
                    " SUM(COSTDETAIL) OVER ()          GRANDTOTALCOST, " +
                    "SUM(SUMAVGDURATION / DISTINCTCOUNT) OVER () GRANDTOTALAVGDURATION, " +
                    "SUM(SUMAVGCOST / DISTINCTCOUNT) OVER () GRANDTOTALAVGCOST  " +

                    "FROM ( " +
                    "");

    final private StringBuilder detailStartQuery1 = new StringBuilder(
            "SELECT * FROM " +
                    "(" +
                    "SELECT " +
                    "USERID, " +
                    "FIRSTNAME, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "USERTITLE, " +
                    "SITE, " +
                    "DEPARTMENT, " +
                    "EXTENSION, " +
                    " CASE WHEN RROWNO = @limit THEN 'DIGER' " +
                    "ELSE DETAIL END DETAIL, " +
                    ""
    );

    /**
     * Every detail keeps its own label, with no row cap applied.
     */
    final private StringBuilder detailStartQueryWithoutDiger = new StringBuilder(
            "SELECT * FROM " +
                    "(" +
                    "SELECT " +
                    "USERID, " +
                    "FIRSTNAME, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "USERTITLE, " +
                    "SITE, " +
                    "DEPARTMENT, " +
                    "EXTENSION, " +
                    "DETAIL, " +
                    "");
    /**
     * Adds YEAR to the select list. Pair it with detailMainQueryYear so YEAR exists in the inner
     * rows.
     */
    final private StringBuilder detailStartQueryYear = new StringBuilder(
            "SELECT * FROM " +
                    "(" +
                    "SELECT " +
                    "USERID, " +
                    "FIRSTNAME, " +
                    "EMPLOYEERECORDNUMBER, " +
                    "USERTITLE, " +
                    "SITE, " +
                    "DEPARTMENT, " +
                    "EXTENSION, " +
                    "DETAIL," +
                    "YEAR, " +
                    "");



    /**
     * Continues whichever select-list starter came first. Each ratio is 0 when LEGCOUNT is 0 and
     * otherwise DECIMAL(19,4), so 3 answered of 8 gives 0.3750. SUMAVGDURATION divides by answered
     * legs (LEGCOUNT - MISSEDCOUNT) and is 0 when all legs missed. The plain columns LEGCOUNT,
     * ANSWEREDCOUNT and the like sit beside SUMs, so the caller's GROUP BY must list them.
     * DENSERANK orders by FIRSTNAME and EXTENSION only, so different users with the same first
     * name and extension share a rank.
     */
    final private StringBuilder detailStartQuery = new StringBuilder(

            " SUM(LEGCOUNTDETAIL) LEGCOUNTDETAIL, LEGCOUNT, " +
                    " SUM(ANSWEREDCOUNTDETAIL)  ANSWEREDCOUNTDETAIL, ANSWEREDCOUNT, " +
                    " SUM(ANSWEREDCALLRATIO) ANSWEREDCALLRATIO " +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(ANSWEREDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END AS SUMANSWEREDCALLRATIO, " +
                    "SUM(AVGANSWERCALLDETAIL)  AVGANSWERCALLDETAIL,AVGANSWERCALL, " +
                    " SUM(MISSEDCOUNTDETAIL) MISSEDCOUNTDETAIL,MISSEDCOUNT, " +
                    "SUM(MISSEDCALLRATIO) MISSEDCALLRATIO " +

                    ",  SUM(USERMISSEDDETAIL)  USERMISSEDDETAIL,USERMISSED, " +
                    "SUM(USERMISSEDCALLRATIO) USERMISSEDCALLRATIO " +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(MISSEDCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END   AS SUMMISSEDCALLRATIO, " +
                    "CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(USERMISSED AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END    AS SUMUSERMISSEDRATIO, " +
                    " SUM(NOTANSWERCALLDETAIL) NOTANSWERCALLDETAIL, NOTANSWERCALL" +

                    ", SUM(SHORTDURATIONDETAIL)  SHORTDURATIONDETAIL, SHORTDURATION, " +
                    "SUM(SHORTDURATIONRATIO) SHORTDURATIONRATIO " +

                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(SHORTDURATION AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END AS SUMSHORTDURATIONRATIO, " +
                    " SUM(BUSYCOUNTDETAIL) BUSYCOUNTDETAIL,BUSYCOUNT, " +
                    "SUM(BUSYRATIO) BUSYRATIO " +

                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE CAST(CAST(BUSYCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END     AS SUMBUSYRATIO, " +
                    " SUM(FAULTCOUNTDETAIL)  FAULTCOUNTDETAIL,FAULTCOUNT, " +
                    "SUM(FAULTRATIO) FAULTRATIO " +

                    ", CASE WHEN LEGCOUNT = 0 THEN 0  " +
                    "ELSE CAST(CAST(FAULTCOUNT AS float) / CAST(LEGCOUNT AS float) AS DECIMAL(19, 4)) " +
                    "END    AS SUMFAULTRATIO, " +
                    " SUM(DURATIONDETAIL)  DURATIONDETAIL, DURATION, " +
                    " CASE WHEN (LEGCOUNT) - (MISSEDCOUNT) = 0 THEN 0 ELSE (DURATION) / CAST(LEGCOUNT - MISSEDCOUNT AS DECIMAL(19, 4)) " +
                    "END   AS SUMAVGDURATION, " +
                    " SUM(AVGDURATION) AVGDURATION, SUM(COSTDETAIL) COSTDETAIL, COST, SUM(AVGCOST) AVGCOST " +
                    ", CASE WHEN LEGCOUNT = 0 THEN 0 ELSE COST / CAST(LEGCOUNT AS DECIMAL(19, 4)) END  AS SUMAVGCOST," +
                    "  DENSE_RANK() OVER ( ORDER BY FIRSTNAME,EXTENSION ) DENSERANK," +
                    "  DISTINCTCOUNT " +
                    "FROM ( " +
                    "");

    final private StringBuilder detailMainQueryYear = new StringBuilder(
            "SELECT *, " +
                    "CASE WHEN ROWNO > @limit - 1 THEN @limit " +
                    "ELSE ROWNO END AS RROWNO, " +
                    " MAX(ROWNO) OVER (PARTITION BY USERID,EXTENSION) AS DISTINCTCOUNT " +
                    "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID,EXTENSION ORDER BY USERID,EXTENSION) AS ROWNO  " +
                    "FROM (SELECT DISTINCT YEAR, " +
                    "");
    /**
     * Same as detailMainQueryYear without the YEAR column. Ends inside "SELECT DISTINCT " for the
     * caller to finish.
     */
    final private StringBuilder detailMainQuery1 = new StringBuilder(
            "SELECT *, " +
                    "CASE WHEN ROWNO > @limit - 1 THEN @limit " +
                    "ELSE ROWNO END AS RROWNO, " +
                    " MAX(ROWNO) OVER (PARTITION BY USERID,EXTENSION) AS DISTINCTCOUNT " +
                    "FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY USERID,EXTENSION ORDER BY USERID,EXTENSION) AS ROWNO  " +
                    "FROM (SELECT DISTINCT " +
                    "");

}
