/*
 * Builds and runs SQL Server batches that report call performance per department from incoming,
 * internal and waiting-for-callback call records, along with totals. For the paged list,
 * getCallList takes a batch from queryCreator and reads its final SELECT. That batch joins fixed
 * SQL fragments, where-clause text from FilterSelector and value filters, and fills table
 * variables first per user and then per department. getCallList then runs the same batch again,
 * with that final SELECT replaced by a totals query. The aggregation path builds a chain of CTEs
 * whose ROLLUP adds a total row, and it renames filter and sort columns to that query's aliases.
 * The fragment fields are only read and never appended to, so each call builds its SQL in a fresh
 * StringBuilder.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.DepartmentPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IDepartmentPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean that gets its four collaborators through the constructor. It keeps no
 * state for a request, because every method builds its SQL in local variables.
 */
@Repository
public class DepartmentPerformanceReportRepository implements IDepartmentPerformanceReportRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    /**
     * Reports whether a request includes same-unit calls and group calls. queryCreator asks it
     * several times per build, and each answer turns a fragment on or off.
     */
    private ContactReportUtil contactReportUtil;
    /**
     * Read on every queryCreator call for WillAggregateWorkForPersonal. It is also read once for
     * each value filter with id 12 or 14, for WillAggregateWorkForDepartment.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * In the aggregation path it decides cache eligibility, which turns on leave exclusion. In
     * queryCreator it receives the finished list batch together with the leave flag.
     */
    private PerformanceReportUtil performanceReportUtil;


    private final StringBuilder query1 = new StringBuilder(
            "DECLARE @userListForDeptPerf table ( USERID bigint ) INSERT INTO @userListForDeptPerf   SELECT USERID FROM( ");


    /**
     * Starts the block used when WillAggregateWorkForPersonal is 1. The incoming where clause is
     * appended right after it, and internalQuery2 continues with AND, so that clause has to open
     * its own WHERE.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(
            " SELECT USERID FROM Incomingcalls WITH(NOLOCK)");


    /**
     * Takes incoming users whose calls have CALLTYPE 3 or 5, then unions the end users of internal
     * calls. The internal where clause follows.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) GROUP BY USERID UNION SELECT ENDUSERID FROM Internalcalls WITH(NOLOCK)");


    /**
     * Leaves out internal calls with no end user, calls a user made to themselves, and calls
     * without an end department.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(
            " AND ENDUSERID != 0 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0");


    /**
     * Appended only when same-unit calls are left out. It keeps only internal calls that cross a
     * site or department boundary.
     */
    private final StringBuilder withoutGroup1 = new StringBuilder(
            " AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");


    /**
     * Groups the internal end users and opens the waiting-for-callback branch. The W4CB where
     * clause is placed before internalQuery5.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(
            " GROUP BY ENDUSERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK)");


    /**
     * Keeps user-level (UnitType 1) callback rows of CALLTYPE 3 or 5 and joins back to collect
     * distinct UnitIDs. It ends with UNION so that query2 can continue the same union.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID GROUP BY WaitingForCallBack.UnitID UNION");


    /**
     * The user union branch that is always present, in both settings of
     * WillAggregateWorkForPersonal.
     */
    private final StringBuilder query2 = new StringBuilder(
            " SELECT USERID FROM Incomingcalls WITH(NOLOCK)"
    );  // give clause after this part


    /**
     * Complements internalQuery2 by taking incoming users whose CALLTYPE is neither 3 nor 5. When
     * the personal block is present, incoming users of every CALLTYPE except 6 and 7 end up in the
     * list.
     */
    private final StringBuilder query3 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND CALLTYPE != 3 AND CALLTYPE != 5" +
                    " GROUP BY USERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK)"
    ); // give clause after this part

            
    /**
     * Repeats the CALLTYPE 3 or 5, UnitType 1 callback branch of internalQuery5, without the
     * trailing UNION. When both branches are present, UNION removes the duplicate ids.
     */
    private final StringBuilder query4 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 " +
                    ") tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID GROUP BY WaitingForCallBack.UnitID"
    );                


    /**
     * Group-call branch, added only when doesIncludeGroupCalls is true. The outgoing where clause
     * goes between this fragment and groupCallQuery3.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(" UNION SELECT USERID FROM Outgoingcalls");

    /**
     * Keeps outgoing users in a default department shared with a SHAREDINDEX 2 user, or in a
     * default site shared with a SHAREDINDEX 3 user. It then opens the branch for the starter
     * users of internal calls.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND DEPARTMENTID != 0 GROUP BY Outgoingcalls.USERID UNION SELECT STARTERUSERID FROM Internalcalls");

    /**
     * Applies the same shared department or site test to the starters of internal calls, leaving
     * out zero user ids and zero department ids.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder(" AND STARTERUSERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND STARTERUSERID != 0 AND ENDDEPTID != 0 AND STARTERDEPTID != 0 AND ENDDEPTID != 0 GROUP BY Internalcalls.STARTERUSERID");

    /**
     * Adds callback units to the user list. query6 limits them to rows with
     * ISDIFFERENTCOMMUNICATION = 1.
     */
    private final StringBuilder query5 = new StringBuilder(" UNION SELECT UnitID FROM WaitingForCallBack");


    private final StringBuilder query6=new StringBuilder("" +
            " AND CALLTYPE NOT IN (6,7) AND ISDIFFERENTCOMMUNICATION = 1 GROUP BY WaitingForCallBack.UnitID) tablo " +
            " :removeHunt1 " +
            "DECLARE @extusers table ( extUSERID bigint, USERID    bigint ) " +
            "INSERT INTO @extusers " +
            "                        SELECT DISTINCT extUSERID, USERID " +
            "                        FROM                    (SELECT u.USERID extUSERID, t.USERID " +
            "                                                FROM            Userextension ue (NOLOCK)                                JOIN Users u (NOLOCK)  ON ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID                                JOIN @userListForDeptPerf t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
            "                                                WHERE           u.SHAREDINDEX = 2 " +
            "                                                UNION ALL " +
            "                                                SELECT u.USERID extUSERID, t.USERID " +
            "                                                FROM Userextension ue (NOLOCK)                                JOIN Users u (NOLOCK)  ON ue.SITEID = u.DEFAULTSITEID                                JOIN @userListForDeptPerf t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
            "                                                WHERE u.SHAREDINDEX = 3) A "
    );


    private final StringBuilder query7=new StringBuilder(
                " :removeHunt2 " +
            "DECLARE @incomingForDeptPerf table  (    USERID bigint,    incALL int,    inc10  int ) " +
            "INSERT INTO @incomingForDeptPerf " +
            " SELECT USERID, SUM(incALL) incALL, SUM(inc10) inc10  FROM (" +
            "SELECT t.USERID , COUNT(*) incALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) inc10 " +
            "FROM Incomingcalls inc WITH (NOLOCK) " +
            "JOIN @userListForDeptPerf t ON inc.USERID = t.USERID ");


    /**
     * Keeps incoming calls that carry a group and a department, excluding CALLTYPE 6 and 7.
     */
    private final StringBuilder query8=new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 ");

    /**
     * Used when group calls are left out, so that only calls of SHAREDINDEX 1 users are counted.
     */
    private final StringBuilder withoutGroupCall2=new StringBuilder(
            " AND inc.USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");

    /**
     * Places :removeLeave1 before the GROUP BY, and queryCreator leaves that marker in the text.
     * It closes the incoming totals, places :removeHunt3, and opens the internal-call totals,
     * which are keyed by the call's end user.
     */
    private final StringBuilder query9=new StringBuilder(
                " :removeLeave1 " +
            "GROUP BY t.USERID) A GROUP BY A.USERID :removeHunt3 " +
            "DECLARE @internalForDeptPerf table  (    USERID  bigint,    intrALL int,    intr10  int  ) " +
            "INSERT INTO @internalForDeptPerf  " +
            "SELECT USERID, SUM(intrALL) intrALL, SUM(intr10) intr10  " +
            "FROM ( " +
            "SELECT t.USERID , COUNT(*) intrALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) intr10 " +
            "FROM Internalcalls inc WITH (NOLOCK) " +
            "JOIN @userListForDeptPerf t ON inc.ENDUSERID = t.USERID ");


    /**
     * Added when doesIncludeSameUnit is false. The database reads the IncludeUsersFromSameUnit
     * property when the batch runs. At 0, only internal calls that cross a site or department are
     * counted; at any other value, all of them are.
     */
    private final StringBuilder groupCallQuery5=new StringBuilder(
            "AND (" +
                   "((SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') = 0  " +
                   "AND  " +
                           "(inc.STARTERSITEID != inc.ENDSITEID OR inc.STARTERDEPTID != inc.ENDDEPTID)" +
                          ")" +
                   " OR (SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') != 0" +
            ")");

    /**
     * When group calls are left out, only end users with SHAREDINDEX 1 are counted.
     */
    private final StringBuilder withoutGroupCall3=new StringBuilder(
            " AND inc.ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1)");

    private final StringBuilder query10=new StringBuilder(
            " AND ENDUSERID != 0 AND ENDDEPTID != 0 :removeLeave2 GROUP BY t.USERID) A GROUP BY A.USERID"
    );

    /**
     * Places :removeHunt4 after the internal totals, then counts callback rows per user unit.
     * W4CBCB counts rows with a success time or an OutUnsuccess value, and W4CBSuccessCB counts
     * only rows with a success time. gainedUnanswerd counts rows called back by an id other than
     * the unit without success. unsuccessfullCallBack counts rows with OutUnsuccess but no
     * success. shortCallBack counts rows with neither but a FraudTime. Example: a row with a
     * success time counts only in w4cbALL, W4CBCB and W4CBSuccessCB.
     */
    private final StringBuilder query11=new StringBuilder(

            " :removeHunt4 " +
            "DECLARE @w4cbForDeptPerf table (USERID bigint, w4cbALL int, W4CBCB int,  W4CBSuccessCB int, gainedUnanswerd int, " +
                                  "unsuccessfullCallBack int, shortCallBack int)  INSERT INTO @w4cbForDeptPerf " +
            "SELECT USERID, SUM(w4cbALL) w4cbALL, SUM(W4CBCB) W4CBCB, SUM(W4CBSuccessCB) W4CBSuccessCB, SUM(gainedUnanswerd) gainedUnanswerd," +
                 " SUM(unsuccessfullCallBack) unsuccessfullCallBack, SUM(shortCallBack) shortCallBack " +
            "FROM (" +
            "SELECT t.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB " +
            ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, " +
             "SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, " +
             "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, " +
             "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
            "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
            "JOIN @userListForDeptPerf t ON wcb.UnitID = t.USERID " );

    /**
     * Counts only rows not marked as different communication (0 or null) whose units are
     * SHAREDINDEX 1 users. The :removeLeave3 marker sits before the GROUP BY.
     */
    private final StringBuilder query12=new StringBuilder(
            " AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS null) AND CALLTYPE NOT IN (6,7) " +
            "AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) " +
            " :removeLeave3 " +
            "GROUP BY t.USERID");

    /**
     * Group-call addition. It credits the listed user eu.USERID with callback rows whose unit is a
     * paired shared user and whose CallBackID is the listed user. UNION ALL keeps these rows
     * apart, and the outer SUM per user in query13 adds them to the user's own counts.
     */
    private final StringBuilder groupCallQuery6=new StringBuilder(
             " UNION ALL " +
             "SELECT eu.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB " +
             ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, " +
             "SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, " +
             "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, " +
             "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
             "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
             "JOIN @extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID "
    );

    /**
     * Closes the shared-unit branch. Unlike query12, it has no SHAREDINDEX filter, no
     * different-communication filter and no leave marker.
     */
    private final StringBuilder afterGroupCallQuery6=new StringBuilder(
            " AND wcb.UnitType = 1 " +
                    " GROUP BY eu.USERID"
    );

    private final StringBuilder query13 = new StringBuilder(
            ") A GROUP BY A.USERID :removeHunt5 " +
                    "DECLARE @w4cbForDeptPerf2 table (USERID bigint, Kazanilan int)  INSERT INTO @w4cbForDeptPerf2 " +
                    " SELECT USERID, SUM(Kazanilan) Kazanilan " +
                    "FROM (" +
                    "SELECT t.USERID , COUNT(*) Kazanilan " +
                    "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
                    "JOIN @userListForDeptPerf t ON wcb.CallBackID = t.USERID  ");

    /**
     * Counts only successful callbacks whose units are SHAREDINDEX 1 users.
     */
    private final StringBuilder query14 = new StringBuilder(
            " AND SuccessfulCallBackTime IS NOT NULL AND CALLTYPE NOT IN (6,7) " +
            "AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) GROUP BY t.USERID");

    /**
     * Group-call addition that counts rows per wcb.UnitID when a listed user made the callback.
     * These rows carry no condition on SuccessfulCallBackTime.
     */
    private final StringBuilder groupCallQuery7=new StringBuilder(
                    " UNION ALL SELECT wcb.UnitID, COUNT(*) Kazanilan " +
                    "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
                    "JOIN @userListForDeptPerf t ON wcb.CallBackID = t.USERID "
    );


    /**
     * Closes the group branch. query15 begins by summing these rows per user.
     */
    private final StringBuilder groupCallQuery8=new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY wcb.UnitID"
    );




    private final StringBuilder query15=new StringBuilder( " ) A GROUP BY A.USERID DECLARE @performanceDeptTempTable2 table " +
            "     (" +
            " W4CBAll                    bigint, " +
            " DEPARTMENTNAME             NVARCHAR(MAX), " +
            " DEFAULTSITEID              bigint, " +
            " DEFAULTCOMPANYID           bigint, " +
            " Kisi                       NVARCHAR(MAX), " +
            " GelenCagriSayisi           bigint, " +
            " GelenBasarisiz             bigint, " +
            " DEFAULTDEPARTMENTID        bigint, " +
            " IletisimSayisi             bigint, " +
            " CevaplamaSayisi            bigint, " +
            " CevaplamaOrani             float, " +
            " ToplamBasarisizIletisimSayisi    bigint, " +
            " ToplamBasarisizIletisimOrani     float, " +
            " IlkAndaCevaplanamayanOrani float, " +
            " IlkAndaCevaplanamayan      bigint, " +
            " GeriDonusSayisi            bigint, " +
            " GeriDonusOrani             float, " +
            " IletisimBasariSayisi       bigint, " +
            " IletisimBasariOrani        float, " +
            " USERID                     bigint, " +
            " Kazanilan                  bigint, " +
            " [SITEID]                   [int], " +
            " [SITENAME]                 [nvarchar](150) NULL, " +
            " [DESCRIPTION]              [ntext]         NULL, " +
            " [USTSITEID]                [int]           NULL, " +
            " [COMPANYID]                [int]           NULL, " +
            " [STATUS]                   [char](1)       NULL, " +
            " [PBXID]                    [int]           NULL, " +
            " [EXTSTART]                 [nvarchar](10)  NULL, " +
            " [EXTEND]                   [nvarchar](10)  NULL, " +
            " [SUPPORTNAME]              [nvarchar](50)  NULL, " +
            " [SUPPORTTEL]               [nvarchar](15)  NULL, " +
            " [PERSONINCHARGE]           [nvarchar](25)  NULL, " +
            " [PERSONGSM]                [nvarchar](15)  NULL, " +
            " [DEFAULTPRICEGROUP]        [int]           NULL, " +
            " [SITETAG]                  [nvarchar](50)  NULL, " +
            " [SITECODE]                 [nvarchar](50)  NULL, " +
            " [SITECOUNTRYCODE]          [int]           NULL, " +
            " [SITEAREACODE]             [int]           NULL, " +
            " [UNIFIEDUNDEFINEDUSERS]    [bit]           NULL, " +
            " [UNIFIEDUNDEFINEDUSERID]   [bigint]        NULL, " +
            " [WORKDAYS]                 [varchar](20)   NULL, " +
            " [STARTWORKHOUR]            [time](7)       NULL, " +
            " [ENDWORKHOUR]              [time](7)       NULL, " +
            " [TIMEOUT]                  [int]           NULL, " +
            " genelBasariOrani           float, " +
            "  KisaSureliGeriDunus int,  " +
            "  BasarisizGeriDonusSayisi int " +
            "    )" +
            " INSERT INTO @performanceDeptTempTable2 " +
            " (W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, GelenBasarisiz, DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi," +
            " CevaplamaOrani, ToplamBasarisizIletisimSayisi, ToplamBasarisizIletisimOrani, IlkAndaCevaplanamayanOrani," +
            " IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, genelBasariOrani, " +
            "KisaSureliGeriDunus, BasarisizGeriDonusSayisi) " +
            "SELECT " +
            " W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, " +
            "GelenBasarisiz, DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi," +
            " CevaplamaOrani, ToplamBasarisizIletisimSayisi, ToplamBasarisizIletisimOrani, IlkAndaCevaplanamayanOrani," +
            " IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi," +
            " IletisimBasariOrani, USERID, Kazanilan,  " +
            "CASE WHEN IletisimSayisi != 0 THEN ((CAST((IletisimBasariSayisi + Kazanilan) AS float) / CAST(IletisimSayisi AS float)) * 100) ELSE CASE WHEN (IletisimBasariSayisi + Kazanilan) != 0 THEN 100 ELSE 0 END END AS genelBasariOrani, " +
            "KisaSureliGeriDunus, BasarisizGeriDonusSayisi " +
            " FROM (" +
            " SELECT  " +
            "W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, " +
            "GelenBasarisiz, DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi,CevaplamaOrani," +
            "ToplamBasarisizIletisimSayisi, ToplamBasarisizIletisimOrani," +
            " CASE WHEN IletisimSayisi != 0 THEN (CAST(IlkAndaCevaplanamayan AS float) / CAST(IletisimSayisi AS float)) * 100 ELSE 0 END AS IlkAndaCevaplanamayanOrani , " +
            "IlkAndaCevaplanamayan,GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, " +
            "USERID, Kazanilan, KisaSureliGeriDunus, BasarisizGeriDonusSayisi " +
            " FROM (" +
            " SELECT FIRSTNAME AS Kisi, W4CBAll, Users.USERID, Kazanilan, " +
            "DEFAULTDEPARTMENTID, DEFAULTSITEID, " +
            "(SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID," +
            " (IncAll + IntrAll) AS GelenCagriSayisi, " +
            "(W4CBAll + Inc10 + Intr10) AS IletisimSayisi, (Inc10 + Intr10) AS CevaplamaSayisi, " +
            "CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS CevaplamaOrani," +
            " CASE WHEN W4CBUnsuccess < 0 THEN 0 else W4CBUnsuccess END AS ToplamBasarisizIletisimSayisi," +
            "unsuccessfullCallBack AS BasarisizGeriDonusSayisi, shortCallBack AS KisaSureliGeriDunus," +
            " W4CBAll AS IlkAndaCevaplanamayan, (IncUnsuccess + IntrUnsuccess) AS GelenBasarisiz," +
            "CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS ToplamBasarisizIletisimOrani," +
            " W4CBCB AS GeriDonusSayisi, CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS float) / CAST(W4CBAll AS float)) * 100 ELSE 100 END AS GeriDonusOrani," +
            " (Inc10 + W4CBSuccessCB + Intr10) AS IletisimBasariSayisi," +
            "CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS IletisimBasariOrani" +
            " FROM (" +
            " SELECT *, (IntrAll - Intr10) AS IntrUnsuccess, (W4CBAll - W4CBSuccessCB) AS W4CBUnsuccess," +
            " (IncAll - Inc10) AS IncUnsuccess" +
            " FROM (" +
            " SELECT t.USERID, COALESCE(inc.incALL,0) IncAll, COALESCE(inc.inc10, 0) Inc10, COALESCE(intr.intrALL, 0) IntrAll, COALESCE(intr.intr10,0 ) Intr10 ," +
            " COALESCE(w.w4cbALL, 0) w4cbALL, COALESCE(w.W4CBCB, 0) W4CBCB, COALESCE(w.W4CBSuccessCB, 0) W4CBSuccessCB, COALESCE(w2.Kazanilan, 0) Kazanilan, " +
            "COALESCE(w.unsuccessfullCallBack, 0) unsuccessfullCallBack, COALESCE(w.shortCallBack, 0) shortCallBack, COALESCE(w.gainedUnanswerd, 0) gainedUnanswerd" +
            " FROM " +
            "@userListForDeptPerf t" +
            " JOIN Users u WITH (NOLOCK) ON t.USERID = u.USERID" +
            " LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID" +
            " LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID" +
            " LEFT JOIN @incomingForDeptPerf inc ON t.USERID = inc.USERID " +
            "LEFT JOIN @internalForDeptPerf intr ON t.USERID = intr.USERID " +
            "LEFT JOIN @w4cbForDeptPerf w ON t.USERID = w.USERID " +
            "LEFT JOIN @w4cbForDeptPerf2 w2 ON t.USERID = w2.USERID" +
            ") tablo ) tablo4  LEFT JOIN Users WITH(NOLOCK) ON tablo4.USERID = Users.USERID " +
            ") tablo2 LEFT JOIN Department WITH(NOLOCK) ON tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID" +
            ") tablo3 LEFT JOIN Sites WITH(NOLOCK) ON SITEID = tablo3.DEFAULTSITEID " +
            "WHERE Kisi IS NOT NULL AND (IletisimSayisi != 0 OR Kazanilan != 0)" +
            "DECLARE @resultForDeptPerf table ( " +
            " genelBasariOrani           float, " +
            " CevaplananCagriOrani       float, " +
            " IletisimBasariOrani        float, " +
            " ToplamBasarisizIletisimOrani     float, " +
            " IlkAndaCevaplanamayanOrani float, " +
            " GeriDonusOrani        FLOAT, " +
            " IlkAndaCevaplanamayan      int, " +
            " DEPARTMENTNAME                   NVARCHAR(MAX), " +
            " GelenBasarisiz             int, " +
            " GelenCagriSayisi           int, " +
            " IletisimSayisi             int, " +
            " Kazanilan                  int, " +
            " ToplamBasarisizIletisimSayisi    int, " +
            " GeriDonusSayisi            int, " +
            " IletisimBasariSayisi       int, " +
            " CevaplamaSayisi            int, " +
            " DEPARTMENTID                     int, " +
            " COMPANYID                  int," +
            " BasarisizGeriDonusSayisi int, KisaSureliGeriDunus int, EtkilesimOrani float)" +
            " INSERT INTO @resultForDeptPerf " +
            "  SELECT  genelBasariOrani, CevaplananCagriOrani, IletisimBasariOrani, ToplamBasarisizIletisimOrani, IlkAndaCevaplanamayanOrani, " +
            " GeriDonusOrani, IlkAndaCevaplanamayan,DEPARTMENTNAME, GelenBasarisiz, GelenCagriSayisi, IletisimSayisi, Kazanilan, ToplamBasarisizIletisimSayisi, GeriDonusSayisi, IletisimBasariSayisi, CevaplamaSayisi, DEPARTMENTID," +
            "(SELECT COMPANYID FROM Department WITH(NOLOCK) WHERE Department.DEPARTMENTID = tb2.DEPARTMENTID) AS COMPANYID, " +
            " BasarisizGeriDonusSayisi, KisaSureliGeriDunus, EtkilesimOrani " +
            " FROM (SELECT * FROM (SELECT DEPARTMENTNAME, DEPARTMENTID, GelenBasarisiz," +
            "CASE WHEN IletisimSayisi != 0 THEN ((CAST((IletisimBasariSayisi + Kazanilan) AS float) / CAST(IletisimSayisi AS float)) * 100) ELSE  CASE WHEN (IletisimBasariSayisi + Kazanilan) > 0 THEN 100 ELSE 0 END END AS genelBasariOrani, " +
            "GelenCagriSayisi, IletisimSayisi, ToplamBasarisizIletisimSayisi, GeriDonusSayisi, Kazanilan, IletisimBasariSayisi, CevaplamaSayisi, " +
            "CASE WHEN IletisimSayisi != 0 THEN (CAST(GelenCagriSayisi AS float) - CAST(GelenBasarisiz AS float)) / CAST(IletisimSayisi AS float) * 100 ELSE 0 END AS CevaplananCagriOrani, " +
            "CASE WHEN IletisimSayisi != 0 THEN (CAST(IletisimBasariSayisi AS float) / CAST(IletisimSayisi AS float)) * 100 ELSE 0 END AS IletisimBasariOrani, " +
            "CASE WHEN IletisimSayisi != 0 THEN (CAST(ToplamBasarisizIletisimSayisi AS float)  / CAST(IletisimSayisi AS float) ) * 100 ELSE 0 END AS ToplamBasarisizIletisimOrani, " +
            "CASE WHEN IlkAndaCevaplanamayan != 0 THEN (CAST(GeriDonusSayisi AS float) / CAST(IlkAndaCevaplanamayan AS float)) * 100 ELSE 0 END AS GeriDonusOrani, " +
            "CASE WHEN (IletisimSayisi) = 0 THEN 0 ELSE ((CAST((CevaplamaSayisi + (GeriDonusSayisi - KisaSureliGeriDunus) + Kazanilan) AS FLOAT) / IletisimSayisi) * 100 ) END AS EtkilesimOrani, " +
            "IlkAndaCevaplanamayan, " +
            "CASE WHEN IletisimSayisi != 0 THEN (CAST(IlkAndaCevaplanamayan AS float) / CAST(IletisimSayisi AS float) ) * 100 ELSE 0 END AS IlkAndaCevaplanamayanOrani, " +
            "BasarisizGeriDonusSayisi, KisaSureliGeriDunus " +
            "FROM(SELECT DEFAULTDEPARTMENTID, SUM(IlkAndaCevaplanamayan) AS IlkAndaCevaplanamayan, SUM(GelenCagriSayisi) AS GelenCagriSayisi, SUM(GelenBasarisiz) AS GelenBasarisiz, " +
            "SUM(IletisimSayisi) AS IletisimSayisi, SUM(ToplamBasarisizIletisimSayisi) AS ToplamBasarisizIletisimSayisi, SUM(GeriDonusSayisi) AS GeriDonusSayisi, " +
            "SUM(CevaplamaSayisi) AS CevaplamaSayisi, SUM(IletisimBasariSayisi) AS IletisimBasariSayisi, SUM(Kazanilan) AS Kazanilan, " +
            "SUM(BasarisizGeriDonusSayisi) AS BasarisizGeriDonusSayisi, SUM(KisaSureliGeriDunus) AS KisaSureliGeriDunus " +
            "FROM (SELECT * FROM @performanceDeptTempTable2 WHERE (IletisimSayisi > 0 OR Kazanilan > 0)) tb3 GROUP BY DEFAULTDEPARTMENTID) tb " +
            "INNER JOIN Department ON Department.DEPARTMENTID = tb.DEFAULTDEPARTMENTID WHERE DEPARTMENTID > 0) tb )tb2 " +
            "SELECT * FROM @resultForDeptPerf ");

    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS count, SUM(GelenCagriSayisi) AS GelenCagriSayisi, SUM(IletisimSayisi) AS IletisimSayisi"
            + ", SUM(CevaplamaSayisi) AS CevaplamaSayisi, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(CevaplamaSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS CevaplananIletisimOrani, SUM(IlkAndaCevaplanamayan) AS IlkAndaCevaplanamayan, "
            + "SUM(KisaSureliGeriDunus) AS KisaSureliGeriDunus, SUM(BasarisizGeriDonusSayisi) AS BasarisizGeriDonusSayisi, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IlkAndaCevaplanamayan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS IlkAndaCevaplanamayanOrani, SUM(GeriDonusSayisi) AS GeriDonusSayisi, "
            + "CASE WHEN SUM(IlkAndaCevaplanamayan)=0 THEN 0 ELSE ((CAST(SUM(GeriDonusSayisi) AS FLOAT)/SUM(IlkAndaCevaplanamayan)) * 100 ) END AS GeriDonusOrani, SUM(ToplamBasarisizIletisimSayisi) AS ToplamBasarisizIletisimSayisi, "
            + "CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(ToplamBasarisizIletisimSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS ToplamBasarisizIletisimOrani, SUM(IletisimBasariSayisi) AS IletisimBasariSayisi,"
            + "SUM(Kazanilan) AS Kazanilan,  CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS IletisimBasariOrani, "
            + "CASE WHEN SUM(IletisimSayisi) = 0 THEN 0 ELSE ((CAST(SUM(CevaplamaSayisi + (GeriDonusSayisi - KisaSureliGeriDunus) + Kazanilan) AS FLOAT) / SUM(IletisimSayisi)) * 100 ) END AS EtkilesimOrani, "
            +"CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi+Kazanilan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS GenelBasariOrani "
            + "FROM @resultForDeptPerf "
    );

    /**
     * Starts the CTE chain, and internalCallsData follows it with no separator.
     */
    private final String with = "WITH ";

    /**
     * First CTE: internal calls keyed by their end department. Its WHERE is left open so that the
     * rewritten where clause and the leave clause can be appended before the closing parenthesis.
     */
    private final StringBuilder internalCallsData = new StringBuilder("""
    InternalCallsData AS (SELECT ENDDEPTID AS DEPARTMENTID, ANSWERCODE, ID
    FROM Internalcalls 
    WHERE ENDUSERID != 0 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0 
""");

    /**
     * Drops internal calls whose end user was on leave at the call's start time. It names
     * Internalcalls directly, so the CTE must not alias that table.
     */
    private final StringBuilder internalCallsExcludeLeavesClause = new StringBuilder("""            
     AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = Internalcalls.ENDUSERID AND elr.STARTDATETIME <= Internalcalls.STARTDATETIME AND elr.ENDDATETIME >= Internalcalls.STARTDATETIME) 
""");

    /**
     * Incoming calls keyed by their own DEPARTMENTID, with the same open WHERE as
     * internalCallsData.
     */
    private final StringBuilder incomingCallsData = new StringBuilder("""
    IncomingCallsData AS (SELECT DEPARTMENTID, ANSWERCODE, ID
    FROM Incomingcalls 
    WHERE CALLTYPE NOT IN (6, 7) AND GROUPID != 0 AND DEPARTMENTID != 0 
""");

    /**
     * Incoming counterpart of the leave clause, matched on the call's USERID.
     */
    private final StringBuilder incomingCallsExcludeLeavesClause = new StringBuilder("""
 AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = Incomingcalls.USERID AND elr.STARTDATETIME <= Incomingcalls.STARTDATETIME AND elr.ENDDATETIME >= Incomingcalls.STARTDATETIME) 
""");

    /**
     * Callback rows of department units (UnitType 2). UnitID becomes DEPARTMENTID so these counts
     * line up with the call CTEs.
     */
    private final StringBuilder w4CBData = new StringBuilder("""
    W4CBData AS (SELECT UnitID AS DEPARTMENTID, SuccessfulCallBackTime, OutUnsuccess, CallBackID, UnitType, FraudTime
    FROM WaitingForCallBack 
    WHERE CALLTYPE NOT IN (6, 7) AND UnitType = 2 
""");

    /**
     * Drops a callback row when any user whose default department is the unit has a leave covering
     * its first or last date time. A leave that lies strictly between FirstDateTime and
     * LastDateTime still keeps the row.
     */
    private final StringBuilder w4CBExcludeLeavesClause = new StringBuilder("""
 AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID IN (SELECT USERID from Users WHERE DEFAULTDEPARTMENTID = WaitingForCallBack.UnitID) AND ((WaitingForCallBack.FirstDateTime >= elr.STARTDATETIME AND WaitingForCallBack.FirstDateTime <= elr.ENDDATETIME) OR (WaitingForCallBack.LastDateTime >= elr.STARTDATETIME AND WaitingForCallBack.LastDateTime <= elr.ENDDATETIME))) 
""");

    /**
     * Counts per end department: every internal call counts as incoming, calls with ANSWERCODE 10
     * count as answered, and the callback columns are zero. The nine columns match the other count
     * CTEs in name and order, which the UNION ALL SELECT * in combinedCallCounts relies on.
     */
    private final StringBuilder internalCallCounts = new StringBuilder("""
    InternalCallCounts AS (SELECT DEPARTMENTID, COUNT(ID) AS incomingCallCount,0 AS missedCallCount, COUNT(CASE WHEN ANSWERCODE = 10 THEN 1 END) AS answeredCallCount, 0 AS successContactCount, 0 AS unsuccessContactCount, 0 AS gainedUnanswerd, 0 AS unsuccessfullCallBack, 0 AS shortCallBack from InternalCallsData GROUP BY DEPARTMENTID), 
""");

    /**
     * Has the same column shape as internalCallCounts, but for incoming calls.
     */
    private final StringBuilder incomingCallCounts = new StringBuilder("""
    IncomingCallCounts AS (SELECT DEPARTMENTID, COUNT(ID) AS incomingCallCount,0 AS missedCallCount, COUNT(CASE WHEN ANSWERCODE = 10 THEN 1 END) AS answeredCallCount, 0 AS successContactCount, 0 AS unsuccessContactCount, 0 AS gainedUnanswerd, 0 AS unsuccessfullCallBack, 0 AS shortCallBack from IncomingCallsData GROUP BY DEPARTMENTID), 
""");

    /**
     * Callback counts per department, where every row counts as missed. successContactCount counts
     * rows with a success time or OutUnsuccess, and unsuccessContactCount counts rows with no
     * success time. gainedUnanswerd counts rows called back by another id without success.
     */
    private final StringBuilder w4CBCallCounts = new StringBuilder("""
    W4CBCallCounts AS (SELECT DEPARTMENTID,0 AS incomingCallCount, COUNT(*) AS missedCallCount,0 AS answeredCallCount, COUNT(CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL THEN 1 END) AS successContactCount, COUNT(CASE WHEN SuccessfulCallBackTime IS NULL THEN 1 END) AS unsuccessContactCount, SUM(CASE WHEN CallBackID IS NOT NULL AND CallBackID != DEPARTMENTID AND UnitType = 2 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd,SUM(CASE WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack,SUM(CASE WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack from W4CBData GROUP BY DEPARTMENTID), 
""");

    /**
     * Sums the three count sets per department. WITH ROLLUP adds one row with DEPARTMENTID null
     * that holds the grand totals. There is no trailing comma because the main SELECT follows
     * directly.
     */
    private final StringBuilder combinedCallCounts = new StringBuilder("""
    CombinedCallCounts AS (SELECT 
    DEPARTMENTID, 
    SUM(incomingCallCount) AS incomingCallCount,SUM(missedCallCount) AS missedCallCount, SUM(answeredCallCount) AS answeredCallCount, SUM(successContactCount) AS successContactCount, SUM(unsuccessContactCount) AS unsuccessContactCount, SUM(gainedUnanswerd) AS gainedUnanswerd, SUM(unsuccessfullCallBack) AS unsuccessfullCallBack, SUM(shortCallBack) AS shortCallBack
    FROM (SELECT * FROM InternalCallCounts UNION ALL SELECT * FROM IncomingCallCounts UNION ALL SELECT * FROM W4CBCallCounts ) AS combinedData 
    GROUP BY DEPARTMENTID WITH ROLLUP) 
""");

    /**
     * Computes the report columns per department and for the rollup row, which becomes 'TOTAL'
     * with DEPARTMENTID -1 and, lacking a Department match, COMPANYID -1. Example: answered 30,
     * missed 10, callbacks 6, unsuccessful 4, short 1 and gained 2 give ContactCount 40,
     * AnsweredCallRate 75, CallbackRate 60, UnsuccessContactRate 10, SuccessContactRate 90 and
     * InteractionRate (30 + 5 + 2) / 40 * 100 = 92.5. Wrapping the select as report lets the
     * appended WHERE use these aliases.
     */
    private final StringBuilder departmetAggrigationMainSelect = new StringBuilder("""
SELECT * FROM(
SELECT 
CASE WHEN COMPANYID IS NULL THEN -1 ELSE COMPANYID END AS COMPANYID, 
CASE WHEN CombinedCallCounts.DEPARTMENTID IS NULL THEN 'TOTAL' ELSE DEPARTMENTNAME END AS DEPARTMENTNAME,
CASE WHEN CombinedCallCounts.DEPARTMENTID IS NULL THEN -1 ELSE CombinedCallCounts.DEPARTMENTID END AS DEPARTMENTID, 
incomingCallCount AS IncomingCallCount, 
(answeredCallCount + missedCallCount) AS ContactCount, 
answeredCallCount AS AnseredLeg, 
CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (CAST(answeredCallCount AS DECIMAL(10, 2)) / (answeredCallCount + missedCallCount)) * 100 END AS AnsweredCallRate, 
missedCallCount AS Missed, 
CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (CAST(missedCallCount AS DECIMAL(10,2)) / (answeredCallCount + missedCallCount)) * 100 END AS missedCallRate,
successContactCount AS CallbackCount,
CASE WHEN missedCallCount = 0 THEN 0 ELSE (CAST(successContactCount AS DECIMAL(10,2)) / missedCallCount) * 100 END AS CallbackRate,
unsuccessContactCount AS UnsuccessContactCount,
CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (CAST(unsuccessContactCount AS DECIMAL(10,2)) / (answeredCallCount + missedCallCount)) * 100 END AS UnsuccessContactRate, 
(answeredCallCount + missedCallCount - unsuccessContactCount) AS SuccessContactCount, 
CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (1 - (CAST(unsuccessContactCount AS DECIMAL(10,2)) / (answeredCallCount + missedCallCount))) * 100 END AS SuccessContactRate,
CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE ((CAST((answeredCallCount + (successContactCount - shortCallBack) + gainedUnanswerd) AS FLOAT) / (answeredCallCount + missedCallCount)) * 100 ) END AS InteractionRate, 
gainedUnanswerd, 
unsuccessfullCallBack, 
shortCallBack 
FROM CombinedCallCounts 
LEFT JOIN Department ON CombinedCallCounts.DEPARTMENTID = Department.DEPARTMENTID
) report""");


    /**
     * Runs the aggregation query and maps each row, including the TOTAL row, with no paging. When
     * getCompanyNameTrim is set and the name is not null, only the text after the first comma is
     * kept, trimmed. For example, 'North, Sales' becomes 'Sales'. A name without a comma is only
     * trimmed, because indexOf returns -1. The entity's kazanilan receives gainedUnanswerd.
     */
    @Override
    public List<DepartmentPerformanceReportEntity> getCallListForDepartmentAggregation(CallListReportRequest request) {
        StringBuilder query = queryCreatorForDepartmentAggregation(request);
        List<DepartmentPerformanceReportEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> DepartmentPerformanceReportEntity.builder()
                .companyId(resultSet.getInt("COMPANYID"))
                .departmentId(resultSet.getInt("DEPARTMENTID"))
                .departmentName(request.getCompanyNameTrim() && resultSet.getString("DEPARTMENTNAME") != null ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME"))
                .gelenCagriSayisi(resultSet.getInt("IncomingCallCount"))
                .iletisimSayisi(resultSet.getInt("ContactCount"))
                .cevaplamaSayisi(resultSet.getInt("AnseredLeg"))
                .cevaplananCagriOrani(resultSet.getDouble("AnsweredCallRate"))
                .ilkAndaCevaplanamayan(resultSet.getInt("Missed"))
                .ilkAndaCevaplanamayanOrani(resultSet.getDouble("missedCallRate"))
                .geriDonusSayisi(resultSet.getInt("CallbackCount"))
                .geriDonusOrani(resultSet.getDouble("CallbackRate"))
                .basarisizIletisimSayisi(resultSet.getInt("UnsuccessContactCount"))
                .basarisizIletisimOrani(resultSet.getDouble("UnsuccessContactRate"))
                .iletisimBasariSayisi(resultSet.getInt("SuccessContactCount"))
                .iletisimBasariOrani(resultSet.getDouble("SuccessContactRate"))
                .shortCallBack(resultSet.getInt("shortCallBack"))
                .unsuccessfullCallBack(resultSet.getInt("unsuccessfullCallBack"))
                .kazanilan(resultSet.getInt("gainedUnanswerd"))
                .interactionRate(resultSet.getDouble("interactionRate"))
                .build());
        return list;
    }

    /**
     * Returns a map in which 'list' holds the requested page of departments and 'count' holds
     * totals over all filtered departments. Both come from the batch built by queryCreator, which
     * therefore runs twice.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request, Boolean isLeaveDaysExcluded) {

        Map<String, Object> result = new HashMap<>();
        StringBuilder query = queryCreator(request, isLeaveDaysExcluded);

        // The mapper reads the columns of @resultForDeptPerf. When getCompanyNameTrim is set, the
        // department name is cut after its first comma.
        List<DepartmentPerformanceReportEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> DepartmentPerformanceReportEntity.builder()
                .genelBasariOrani(resultSet.getDouble("genelBasariOrani"))
                .cevaplananCagriOrani(resultSet.getDouble("CevaplananCagriOrani"))
                .iletisimBasariOrani(resultSet.getDouble("IletisimBasariOrani"))
                .basarisizIletisimOrani(resultSet.getDouble("ToplamBasarisizIletisimOrani"))
                .ilkAndaCevaplanamayanOrani(resultSet.getDouble("IlkAndaCevaplanamayanOrani"))
                .geriDonusOrani(resultSet.getDouble("GeriDonusOrani"))
                .unsuccessfullCallBack(resultSet.getInt("BasarisizGeriDonusSayisi"))
                .shortCallBack(resultSet.getInt("KisaSureliGeriDunus"))
                .ilkAndaCevaplanamayan(resultSet.getInt("IlkAndaCevaplanamayan"))
                .departmentName(request.getCompanyNameTrim() ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME"))
                .gelenBasarisiz(resultSet.getInt("GelenBasarisiz"))
                .gelenCagriSayisi(resultSet.getInt("GelenCagriSayisi"))
                .iletisimSayisi(resultSet.getInt("IletisimSayisi"))
                .kazanilan(resultSet.getInt("Kazanilan"))
                .basarisizIletisimSayisi(resultSet.getInt("ToplamBasarisizIletisimSayisi"))
                .geriDonusSayisi(resultSet.getInt("GeriDonusSayisi"))
                .iletisimBasariSayisi(resultSet.getInt("IletisimBasariSayisi"))
                .cevaplamaSayisi(resultSet.getInt("CevaplamaSayisi"))
                .departmentId(resultSet.getInt("DEPARTMENTID"))
                .companyId(resultSet.getInt("COMPANYID"))
                .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                .build());

        // Cuts the batch at its last 'SELECT *', which drops the final SELECT with its filter,
        // ORDER BY and OFFSET/FETCH, and appends the totals query with the same filters. The
        // totals therefore cover every filtered department, not just the page. This works only
        // while that SELECT is the last 'SELECT *' in the text.
        String countQueryToExecute = query.substring(0, query.lastIndexOf("SELECT *")) + countQueryBuilder(request);
        getLogger().trace("QUERY:: {}", countQueryToExecute);
        // The totals query aggregates with no GROUP BY, so it returns exactly one row, which
        // queryForObject requires.
        PerformanceReportCounts counts = jdbcTemplate.queryForObject(countQueryToExecute, (resultSet, rowNum) -> PerformanceReportCounts.builder()
                .rowCount(resultSet.getLong("count"))
                .incomingCallCount(resultSet.getInt("GelenCagriSayisi"))
                .contactCount(resultSet.getInt("IletisimSayisi"))
                .answeredContactCount(resultSet.getInt("CevaplamaSayisi"))
                .answeredContactRatio(resultSet.getDouble("CevaplananIletisimOrani"))
                .missedCount(resultSet.getInt("IlkAndaCevaplanamayan"))
                .missedRatio(resultSet.getDouble("IlkAndaCevaplanamayanOrani"))
                .callBackCount(resultSet.getInt("GeriDonusSayisi"))
                .callBackRatio(resultSet.getDouble("GeriDonusOrani"))
                .unsuccessfulContactCount(resultSet.getInt("ToplamBasarisizIletisimSayisi"))
                .unsuccessfulContactRatio(resultSet.getDouble("ToplamBasarisizIletisimOrani"))
                .successfulContactCount(resultSet.getInt("IletisimBasariSayisi"))
                .earnedCount(resultSet.getInt("Kazanilan"))
                .successfulContactRatio(resultSet.getDouble("IletisimBasariOrani"))
                .totalSuccessRatio(resultSet.getDouble("GenelBasariOrani"))
                .shortCallBack(resultSet.getInt("KisaSureliGeriDunus"))
                .unsuccessfullCallBack(resultSet.getInt("BasarisizGeriDonusSayisi"))
                .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                .build());

        result.put("list", list);
        result.put("count", counts);
        return result;
    }


    /**
     * Appends the value-filter WHERE after countQuery so that the totals honour the same filters
     * as the list.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();

        query.append(countQuery)
                .append(addFilterValuesToQuery(request));
        getLogger().debug("QUERY::  " + query);
        return query;
    }


    // Renames a leading column name to its alias in the department aggregation query
    private String  rearrangeColumnNamesForDepartmentAgg(String queryPart) {
        // Looks up only the first space-separated word of the trimmed text and keeps the rest.
        // Example: ' GeriDonusOrani desc' becomes 'CallbackRate desc'. Text whose first word has
        // no entry, such as the ' DEPARTMENTNAME  asc' default, comes back untrimmed, and blank
        // text returns at once.
        if (queryPart.isBlank()) {
            return queryPart;
        }

        // Map of replacements
        Map<String, String> replacements = new HashMap<>();
        // Keys are matched as exact words, so IlkAndaCevaplanamayanOrani and IlkAndaCevaplanamayan
        // do not clash even though one is a prefix of the other.
        replacements.put("IlkAndaCevaplanamayanOrani", "missedCallRate");
        replacements.put("IlkAndaCevaplanamayan", "Missed");
        replacements.put("GelenCagriSayisi", "IncomingCallCount");
        replacements.put("IletisimSayisi", "ContactCount");
        replacements.put("CevaplamaSayisi", "AnseredLeg");
        replacements.put("CevaplananCagriOrani", "AnsweredCallRate");
        replacements.put("GeriDonusSayisi", "CallbackCount");
        replacements.put("GeriDonusOrani", "CallbackRate");
        replacements.put("ToplamBasarisizIletisimSayisi", "UnsuccessContactCount");
        replacements.put("ToplamBasarisizIletisimOrani", "UnsuccessContactRate");
        replacements.put("IletisimBasariSayisi", "SuccessContactCount");
        replacements.put("IletisimBasariOrani", "SuccessContactRate");
        replacements.put("BasarisizGeriDonusSayisi", "unsuccessfullCallBack");
        replacements.put("Kazanilan", "gainedUnanswerd");
        // The aggregation select has no genelBasariOrani column. With this entry, order index 16
        // sorts the aggregation by DEPARTMENTNAME.
        replacements.put("genelBasariOrani", "DEPARTMENTNAME");
        replacements.put("KisaSureliGeriDunus", "shortCallBack");
        replacements.put("EtkilesimOrani", "InteractionRate");

        // Split queryPart by space to separate the first word
        String[] parts = queryPart.trim().split(" ", 2);
        String key = parts[0]; // The part before the first space
        String suffix = parts.length > 1 ? " " + parts[1] : ""; // The rest of the string, if any

        // Check if the first word exists in the replacements map
        if (replacements.containsKey(key)) {
            return replacements.get(key) + suffix;
        }

        return queryPart; // Return the original queryPart if no replacement is found
    }


    // Renames every column name in a filter clause to its alias in the department aggregation query
    private String rearrangeFilterColumnNamesForDepartmentAgg(String queryPart) {
        // Passes every run of word characters through the single-word lookup, so only mapped names
        // change while keywords and numbers stay as they are. Example: '(CAST(GeriDonusOrani AS
        // FLOAT) BETWEEN 10 AND 50)' becomes the same text with CallbackRate. quoteReplacement
        // keeps each mapped word literal in appendReplacement.
        Matcher matcher = Pattern.compile("\\w+").matcher(queryPart);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(rearrangeColumnNamesForDepartmentAgg(matcher.group())));
        }
        // Copies the text after the last match, such as closing parentheses and spaces.
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Builds one WITH statement made of three filtered data CTEs, three count CTEs, the ROLLUP
     * combination, the main select, the renamed value filter and ORDER BY.
     */
    private StringBuilder queryCreatorForDepartmentAggregation(CallListReportRequest request){

        // Leave exclusion is derived from the request here, not passed in. It turns on for cache
        // eligibility or date type 9, and it adds the leave clause of each data CTE.
        boolean isLeaveDaysExcluded = performanceReportUtil.isEligibleForCache(request) || (request.getDateType() != null && request.getDateType().equals(9));
        // Value filters use the column names of @resultForDeptPerf, so each name is rewritten to
        // the main select's alias.
        String valueFilterString = rearrangeFilterColumnNamesForDepartmentAgg(addFilterValuesToQuery(request).toString());
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();
        // Stays empty unless the directory rule below excludes internal calls.
        String internalInc = "";


        // Internal calls are left out when directories are given and none of them is 2
        if (!CollectionUtils.isEmpty(request.getDirectories()) && request.getDirectories().stream().noneMatch(directory -> directory == 2)) {
            // Leaves InternalCallsData with no rows, so each department gets only incoming and
            // callback counts.
            internalInc = " AND CALLTYPE = -1"; //means always be false
        }

        //Fill internal Calls data
        query.append(with);
        // Rewrites every WHERE in the clause to AND and removes the alias prefix, because the
        // clause extends a CTE WHERE over an unaliased table. Each data CTE closes with a
        // parenthesis and a comma, because more CTEs follow.
        query.append(internalCallsData).append(clause.getInte().toString().replace("WHERE", "AND").replace("inte.","")).append(internalInc).append(isLeaveDaysExcluded ? internalCallsExcludeLeavesClause : "").append("),");
        //fill Data from Incoming Calls
        query.append(incomingCallsData).append(clause.getIncoming().toString().replace("WHERE", "AND").replace("ic.","")).append(isLeaveDaysExcluded ? incomingCallsExcludeLeavesClause : "").append("), ");
        // fill W4CB
        query.append(w4CBData).append(clause.getW4cb().toString().replace("WHERE", "AND").replace("WaitingForCallback.","")).append(isLeaveDaysExcluded ? w4CBExcludeLeavesClause:"").append("), ");

        // The order matters, because each count CTE reads a data CTE defined earlier and
        // combinedCallCounts reads all three.
        query.append(internalCallCounts).append(incomingCallCounts).append(w4CBCallCounts);
        query.append(combinedCallCounts);

        // main select
        query.append(departmetAggrigationMainSelect).append(valueFilterString);

        // The sort column is passed through the leading-word rename. With no order index, the
        // default ' DEPARTMENTNAME  asc' passes through unchanged.
        query.append(" ORDER BY ").append(rearrangeColumnNamesForDepartmentAgg(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()).toString()));
        return query;
    }

    /**
     * Builds the list batch: the user list, then per-user incoming, internal and callback totals,
     * then per-user metrics and per-department results. Answers from contactReportUtil turn
     * fragments on or off. Each :removeHunt marker becomes a DELETE statement or nothing.
     * hideGainedInUnanswered rewrites some formulas, and performanceReportUtil finishes the text.
     */
    private StringBuilder queryCreator(CallListReportRequest request, Boolean isLeaveDaysExcluded){
        Boolean includeInternal;
        // Only the exact value '1' turns on the personal block; any other value leaves it out.
        includeInternal= propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1") ? true : false;
        // Built once here and appended after the final SELECT of query15.
        StringBuilder valueFilterString = addFilterValuesToQuery(request);
        // Supplies the where clauses placed between the fragments. Each clause loses its alias
        // prefix, because the fragments name their tables without aliases.
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();

        // Must come first, because it declares the table variable that every later statement
        // joins.
        query.append(query1);

        if(includeInternal){
            // Personal block: incoming users of CALLTYPE 3 or 5 plus the end users of internal
            // calls. Its last fragment ends with a UNION that query2 continues.
            query.append(internalQuery1).append(clause.getIncoming().toString().replace("ic.","")).append(internalQuery2).append(clause.getInte().toString().replace("inte.","")).append(internalQuery3);
            // When same-unit calls are excluded, only internal calls that cross a site or
            // department are kept.
            if(!contactReportUtil.doesIncludeSameUnit(request))
                query.append(withoutGroup1);
            query.append(internalQuery4).append(clause.getW4cb().toString().replace("WaitingForCallback.","")).append(internalQuery5);
        }
        // Always appended: the other incoming users and the user-level callback units.
        query.append(query2).append(clause.getIncoming().toString().replace("ic.","")).append(query3).append(clause.getW4cb().toString().replace("WaitingForCallback.","")).append(query4);

        // When group calls are included, users of shared departments and sites are added from
        // outgoing and internal calls.
        if(contactReportUtil.doesIncludeGroupCalls(request)){
            query.append(groupCallQuery2).append(clause.getOutgoing().toString().replace("oc.","")).append(groupCallQuery3).append(clause.getInts().toString().replace("ints.","")).append(groupCallQuery4);
        }
        // Adds the different-communication callback units, closes the user list and fills
        // @extusers.
        query.append(query5).append(clause.getW4cb().toString().replace("WaitingForCallback.","")).append(query6);


        // Incoming totals take the W4CB date clause as it is and the direction clause with WHERE
        // turned into AND, so the date clause supplies the WHERE.
        query.append(query7).append(clause.getW4cbDate()).append(clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE", "AND")).append(query8);
        // Without group calls, the incoming totals keep only SHAREDINDEX 1 users.
        if(!contactReportUtil.doesIncludeGroupCalls(request))
            query.append(withoutGroupCall2);
        // Internal totals reuse the same date clause, without the direction clause.
        query.append(query9).append(clause.getW4cbDate());
        // Adds the IncludeUsersFromSameUnit check, which the database evaluates when the batch
        // runs.
        if(!contactReportUtil.doesIncludeSameUnit(request))
            query.append(groupCallQuery5);
        if(!contactReportUtil.doesIncludeGroupCalls(request))
            query.append(withoutGroupCall3);
        // When directories include 0, the internal totals are deleted right after they are filled,
        // so Intr counts become 0 through COALESCE. A null list adds nothing.
        query.append(query10).append(request.getDirectories() != null && request.getDirectories().contains(0) ?  " DELETE FROM @internalForDeptPerf" : "");
        // Callback totals use the contact date clause instead of the date clause used for calls.
        query.append(query11).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE","AND")).append(query12);

        // When group calls are included, listed users are credited with callbacks on their paired
        // shared units.
        if(contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(groupCallQuery6).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                    .append(afterGroupCallQuery6);
        }

        // Kazanilan totals are filtered by the same contact date and direction clauses.
        query.append(query13).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE", "AND"))
                .append(query14);

        // When group calls are included, callbacks made by listed users are also counted per unit.
        if(contactReportUtil.doesIncludeGroupCalls(request)){
            query.append(groupCallQuery7).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE", "AND"))
                    .append(groupCallQuery8);
        }
        // Value filters and ORDER BY apply to the final SELECT * FROM @resultForDeptPerf. The sort
        // comes before paging because OFFSET needs an ORDER BY.
        query.append(query15).append(valueFilterString).append(" ORDER BY ").append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()));
        // Skips start rows and fetches length rows. The count query cuts this part away.
        query.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

        // Without group calls, each :removeHunt marker becomes a DELETE of SHAREDINDEX 2 users
        // from the table filled just before it: the user list, @extusers, and then the incoming,
        // internal and callback totals. With group calls, every marker is removed, so those users
        // stay.
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            String myQuery = query.toString();

            String userListForDeptPerf = "DELETE FROM @userListForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM @userListForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            String extusers = "DELETE FROM @extusers WHERE USERID IN (SELECT US.USERID  FROM @extusers  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            String incomingForDeptPerf = "DELETE FROM @incomingForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM @incomingForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            String internalForDeptPerf = "DELETE FROM @internalForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM @internalForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            String w4cbForDeptPerf = "DELETE FROM @w4cbForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM @w4cbForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";



            // replaceAll reads its second argument as replacement syntax, so replacement text here
            // must stay free of $ and backslash.
            myQuery = myQuery.replaceAll(":removeHunt1", userListForDeptPerf);
            myQuery = myQuery.replaceAll(":removeHunt2", extusers);
            myQuery = myQuery.replaceAll(":removeHunt3", incomingForDeptPerf);
            myQuery = myQuery.replaceAll(":removeHunt4", internalForDeptPerf);
            myQuery = myQuery.replaceAll(":removeHunt5", w4cbForDeptPerf);

            query = new StringBuilder(myQuery);
        }else{
            String myQuery = query.toString();

            // Removing a marker lets the statements on either side of it run back to back.
            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            myQuery = myQuery.replaceAll(":removeHunt3", "");
            myQuery = myQuery.replaceAll(":removeHunt4", "");
            myQuery = myQuery.replaceAll(":removeHunt5", "");

            query = new StringBuilder(myQuery);
        }

        //If the Hide Gained from Un-answered is given though request
        if(Objects.nonNull(request.getHideGainedInUnanswered()) && request.getHideGainedInUnanswered() != 0){
            String myquery = query.toString();

            // Each pattern must match the text of query15 character for character through
            // Pattern.quote. If that wording changes, nothing is matched and the old formula stays
            // in place. Example: W4CBAll 2, Inc10 5, Intr10 3 and gainedUnanswerd 1 give
            // IletisimSayisi 9 instead of 10.
            myquery = myquery.replaceAll(Pattern.quote("(W4CBAll + Inc10 + Intr10) AS IletisimSayisi"), "(W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS IletisimSayisi");

            // Subtracts gainedUnanswerd from the denominator, and a zero denominator now gives 0
            // instead of 100.
            myquery = myquery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS CevaplamaOrani"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END AS CevaplamaOrani");

            myquery = myquery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS IletisimBasariOrani"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END AS IletisimBasariOrani");

            // The lowercase 'else' is part of the searched text and must match query15 exactly.
            myquery = myquery.replaceAll(Pattern.quote("CASE WHEN W4CBUnsuccess < 0 THEN 0 else W4CBUnsuccess END AS ToplamBasarisizIletisimSayisi"), "CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE (W4CBUnsuccess - gainedUnanswerd) END AS ToplamBasarisizIletisimSayisi");

            // The gained rows leave this count too, so W4CBAll 2 with gainedUnanswerd 1 gives 1.
            myquery = myquery.replaceAll(Pattern.quote("W4CBAll AS IlkAndaCevaplanamayan"), "W4CBAll - gainedUnanswerd AS IlkAndaCevaplanamayan");

            // Divides W4CBUnsuccess minus gainedUnanswerd by the reduced contact count, giving 0
            // when that count is zero.
            myquery = myquery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS ToplamBasarisizIletisimOrani"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (CAST((W4CBUnsuccess - gainedUnanswerd) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END AS ToplamBasarisizIletisimOrani");

            query = new StringBuilder(myquery);
        }

        // Runs last, after every :removeHunt replacement, while the text still holds the
        // :removeLeave markers.
        query = performanceReportUtil.addLeaveExclusionIfRequired(query, isLeaveDaysExcluded);

        getLogger().debug("QUERY::  " + query.toString());

        return query;
    }

    //最后的排序
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        // A null index sorts by DEPARTMENTNAME ascending. An index from 0 to 17 with 'asc' or
        // 'desc' in any case sorts by that column, and the keyword is kept as given. Any other
        // index, or a null or different keyword, sorts by DEPARTMENTNAME descending. Example: (4,
        // 'DESC') gives ' CevaplananCagriOrani DESC'. The names are columns of @resultForDeptPerf.
        StringBuilder orderByBuild = new StringBuilder();
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" DEPARTMENTNAME ").append(" asc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" DEPARTMENTNAME ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" GelenCagriSayisi ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" IletisimSayisi ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" CevaplamaSayisi ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" CevaplananCagriOrani ").append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append(" IlkAndaCevaplanamayan ").append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append(" IlkAndaCevaplanamayanOrani ").append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append(" GeriDonusSayisi ").append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append(" GeriDonusOrani ").append(orderSortKeyword);
                    break;
                case 9:
                    orderByBuild.append(" BasarisizGeriDonusSayisi ").append(orderSortKeyword);
                    break;
                case 10:
                    orderByBuild.append(" KisaSureliGeriDunus ").append(orderSortKeyword);
                    break;
                case 11:
                    orderByBuild.append(" ToplamBasarisizIletisimSayisi ").append(orderSortKeyword);
                    break;
                case 12:
                    orderByBuild.append(" ToplamBasarisizIletisimOrani ").append(orderSortKeyword);
                    break;
                case 13:
                    orderByBuild.append(" IletisimBasariSayisi ").append(orderSortKeyword);
                    break;
                case 14:
                    orderByBuild.append(" Kazanilan ").append(orderSortKeyword);
                    break;
                case 15:
                    orderByBuild.append(" IletisimBasariOrani ").append(orderSortKeyword);
                    break;
                case 16:
                    orderByBuild.append(" genelBasariOrani ").append(orderSortKeyword);
                    break;
                case 17:
                    orderByBuild.append(" EtkilesimOrani ").append(orderSortKeyword);
                    break;
                default:
                    orderByBuild.append(" DEPARTMENTNAME ").append("desc");
            }
        } else {
            orderByBuild.append(" DEPARTMENTNAME ").append("desc");
        }
        return orderByBuild;
    }

    /**
     * Each recognised filter id from 1 to 14 adds '(column BETWEEN min AND max)', and the pieces
     * are joined by AND, with rate columns cast to FLOAT. Unknown ids add nothing. Ids 12 and 14
     * are added only when WillAggregateWorkForDepartment is '0'.
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() == null || request.getValueFilters().size() == 0) {
            //Do Nothing
        } else {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (").append("GelenCagriSayisi BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    // The AND is written before it is known whether a later filter adds text,
                    // which is why a trailing AND is cut after the loop.
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {

                    result.append(" (").append("IletisimSayisi BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (").append("CevaplamaSayisi BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (").append("CAST(CevaplananCagriOrani AS FLOAT) BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (").append("IlkAndaCevaplanamayan BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {

                    result.append(" (").append("CAST(IlkAndaCevaplanamayanOrani AS FLOAT) BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (").append("GeriDonusSayisi BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (").append("CAST(GeriDonusOrani AS FLOAT) BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (").append("ToplamBasarisizIletisimSayisi BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (").append("CAST(ToplamBasarisizIletisimOrani AS FLOAT) BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (").append("IletisimBasariSayisi BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    // If the property is anything other than '0', this filter is dropped without
                    // an error.
                    if (propertiesRepository.findByKey("WillAggregateWorkForDepartment").getValue().equals("0")) {
                        result.append(" (").append("Kazanilan BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (").append("CAST(IletisimBasariOrani AS FLOAT) BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                            .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    if (propertiesRepository.findByKey("WillAggregateWorkForDepartment").getValue().equals("0")) {
                        result.append(" (").append("CAST(genelBasariOrani AS FLOAT) BETWEEN ").append(numericFilterValue(request.getValueFilters().get(i).getMin()))
                                .append(" AND ").append(numericFilterValue(request.getValueFilters().get(i).getMax())).append(") ");
                        if (request.getValueFilters().size() - 1 > i) {
                            result.append(" AND ");
                        }
                    }
                }
            }
        }
        // Example: filter 1 (10 to 50) with a skipped filter 12 leaves ' WHERE  (GelenCagriSayisi
        // BETWEEN 10 AND 50)  AND ', and the trailing ' AND ' is cut here.
        if (result.toString().endsWith(" AND ")) {
            result.setLength(result.length() - " AND ".length());
        }
        // If every filter was skipped, only ' WHERE ' remains, so the result is emptied and no
        // bare WHERE reaches the SQL.
        if (result.toString().trim().equals("WHERE")) {
            result.setLength(0);
        }
        return result;
    }

    // Renders a filter bound as a numeric SQL literal
    private static String numericFilterValue(Object value) {
        // A null bound becomes the SQL literal null, and a BETWEEN with null matches no row.
        if (value == null) {
            return "null";
        }
        String text = String.valueOf(value).trim();
        // The parsed value is discarded. The parse throws NumberFormatException for text that is
        // not a number, such as 'abc', before any SQL runs, while '1e3' passes and is written as
        // given.
        new BigDecimal(text);
        return text;
    }
    
    /**
     * Spring uses this sole constructor for injection, and it only stores the four collaborators.
     */
    public DepartmentPerformanceReportRepository(final JdbcTemplate jdbcTemplate, final ContactReportUtil contactReportUtil, final IPropertiesRepository propertiesRepository, final PerformanceReportUtil performanceReportUtil) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
        this.performanceReportUtil = performanceReportUtil;
    }
}
