/*
 * Builds and runs the per-site performance report: one SQL Server batch collects the users who had
 * relevant calls, counts their incoming, internal and callback activity into table variables, sums
 * the counts per default site and returns one page of site rows. getCallList asks queryCreator for
 * the batch text, then runs it twice with the same bound values: once as the page query, and once
 * with everything from the last "SELECT *" onward replaced by countQuery, which totals the whole
 * filtered result. addFilterValuesToQuery and filterValueParameters must stay in step, because the
 * first writes "?" markers and the second supplies their values in the same filter order. The SQL
 * fragments are fixed fields that queryCreator joins in a fixed order with the request's where
 * clauses, switching optional fragments on or off by three flags.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.SitePerformanceReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ISitePerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok builds the constructor from the four dependency fields only, because it leaves out final
 * fields that already have an initializer, so every fragment below keeps its literal text.
 */
@Repository
@AllArgsConstructor
public class SitePerformanceReportRepository implements ISitePerformanceReportRepository, LoggerSupport {

    /**
     * Runs both the page query and the count query. Each call sends the whole batch, so the table
     * variables are declared and filled again on every call.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Decides from the request whether group calls and same-unit calls are counted, which switches
     * fragments on or off in queryCreator.
     */
    private ContactReportUtil contactReportUtil;
    /**
     * Read on every query build for the WillAggregateWorkForPersonal setting, which decides
     * whether the internal-call section of the user list is added.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Applies the leave-day handling as the last step of queryCreator. The :removeLeave markers in
     * the fragments are not replaced anywhere in this class.
     */
    private PerformanceReportUtil performanceReportUtil;

    /**
     * These fragments are only read and appended, never changed, so one instance serves every
     * request. queryCreator fixes their order of use. This one opens the batch with the table
     * variable that holds the report's user ids. It is filled from a UNION whose members follow,
     * and query6 closes that UNION as "tablo".
     */
    private final StringBuilder query1 = new StringBuilder(" DECLARE @userListForSitePerformanceReport table ( USERID bigint) INSERT INTO @userListForSitePerformanceReport SELECT USERID FROM( ");
    /**
     * Start of the optional internal section of the user list. The incoming where clause is
     * appended directly after this text, and internalQuery2 continues with AND.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");
    /**
     * Takes incoming users with CALLTYPE 3 or 5, then starts the member for end users of internal
     * calls.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) GROUP BY USERID UNION SELECT ENDUSERID FROM Internalcalls WITH(NOLOCK) ");
    /**
     * An internal call counts only when it has an end user and an end department, and the end user
     * differs from the starter.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDUSERID != 0 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0 ");
    /**
     * Appended only when same-unit calls are excluded: the internal call must cross sites or
     * departments.
     */
    private final StringBuilder withoutGroupCalls1 = new StringBuilder(" AND ( STARTERSITEID !=  ENDSITEID OR STARTERDEPTID != ENDDEPTID) ");
    /**
     * Closes the internal-call member and starts the callback member. The inner select picks the
     * units, and the join back to WaitingForCallBack groups them by UnitID.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" GROUP BY ENDUSERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");
    /**
     * Ends with UNION, so the query2 member, which is always present, follows directly.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID GROUP BY WaitingForCallBack.UnitID UNION ");
    /**
     * This member is always present, so the UNION list always has at least one member, even with
     * the internal and group sections switched off.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");
    /**
     * Takes incoming users whose call type is neither 3 nor 5. Together with internalQuery2, each
     * incoming call type is taken by exactly one member when the internal section is on. When it
     * is off, incoming users with types 3 or 5 are not taken here.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND CALLTYPE != 3 AND CALLTYPE != 5 GROUP BY USERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");
    /**
     * Takes the units of callback records with call types 3 or 5 and UnitType 1, grouped once per
     * unit.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID GROUP BY WaitingForCallBack.UnitID ");
    /**
     * Group-call member, appended only when group calls are included.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" UNION SELECT USERID FROM Outgoingcalls ");
    /**
     * Takes the callers of outgoing calls, and then the starters of internal calls, whose default
     * department holds a SHAREDINDEX 2 user or whose default site holds a SHAREDINDEX 3 user.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND DEPARTMENTID != 0 GROUP BY Outgoingcalls.USERID UNION SELECT STARTERUSERID FROM Internalcalls ");
    /**
     * Repeats the shared department or site test for internal-call starters and requires a nonzero
     * starter and nonzero departments.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND STARTERUSERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND STARTERUSERID != 0 AND ENDDEPTID != 0 AND STARTERDEPTID != 0 AND ENDDEPTID != 0  GROUP BY Internalcalls.STARTERUSERID ");
    /**
     * Last UNION member: callback units flagged with ISDIFFERENTCOMMUNICATION = 1.
     */
    private final StringBuilder query5 = new StringBuilder(" UNION SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");
    private final StringBuilder query6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND ISDIFFERENTCOMMUNICATION = 1 GROUP BY WaitingForCallBack.UnitID) tablo :removeHunt1 DECLARE @extusers table ( extUSERID bigint,USERID bigint)  INSERT INTO @extusers SELECT DISTINCT extUSERID, USERID FROM (SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) JOIN Users u (NOLOCK) ON ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID JOIN @userListForSitePerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID WHERE u.SHAREDINDEX = 2 UNION ALL SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) JOIN Users u (NOLOCK) ON ue.SITEID = u.DEFAULTSITEID JOIN @userListForSitePerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID WHERE u.SHAREDINDEX = 3 ) A ");
    private final StringBuilder withoutGroupCalls2 = new StringBuilder( " DELETE FROM @extusers ");
    private final StringBuilder query7 = new StringBuilder(" :removeHunt2 DECLARE @incomingForSitePerf table (USERID bigint,incALL int, inc10 int) INSERT INTO @incomingForSitePerf SELECT USERID, SUM(incALL) incALL, SUM(inc10) inc10 FROM ( SELECT t.USERID , COUNT(*) incALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) inc10 FROM Incomingcalls inc WITH (NOLOCK) JOIN @userListForSitePerformanceReport t ON inc.USERID = t.USERID ");
    /**
     * Uses the same incoming conditions as the user list, so tallies cover only calls of the kind
     * that put a user on the list.
     */
    private final StringBuilder query8 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 ");
    /**
     * Appended only without group calls: incoming calls count only for users whose SHAREDINDEX is
     * 1.
     */
    private final StringBuilder withoutGroupCalls3 = new StringBuilder(" AND inc.USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
    /**
     * Closes the incoming tally, places :removeHunt3 to clean it, then starts the internal tally,
     * keyed by the call's end user.
     */
    private final StringBuilder query9 = new StringBuilder(" :removeLeave1 GROUP BY t.USERID) A GROUP BY A.USERID :removeHunt3 DECLARE @internalForSitePerf table (USERID bigint,intrALL int, intr10 int) INSERT INTO @internalForSitePerf   SELECT USERID, SUM(intrALL) intrALL, SUM(intr10) intr10  FROM ( SELECT t.USERID , COUNT(*) intrALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) intr10 FROM Internalcalls inc WITH (NOLOCK) JOIN @userListForSitePerformanceReport t ON inc.ENDUSERID = t.USERID ");
    /**
     * An internal call counts only when it has an end user and an end department.
     */
    private final StringBuilder query10 = new StringBuilder(" AND ENDUSERID != 0 AND ENDDEPTID != 0 ");
    /**
     * Appended only when same-unit calls are excluded. The IncludeUsersFromSameUnit property is
     * read inside the SQL. With a value of 0 only calls that cross sites or departments count, and
     * any other value lets all calls through.
     */
    private final StringBuilder withoutGroupCalls4 = new StringBuilder("  AND (((SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') = 0   AND  (inc.STARTERSITEID != inc.ENDSITEID OR inc.STARTERDEPTID != inc.ENDDEPTID))   OR (SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') != 0) ");
    /**
     * Appended together with the same-unit test: internal calls count only when the end user's
     * SHAREDINDEX is 1.
     */
    private final StringBuilder withoutGroupCalls5 = new StringBuilder(" AND inc.ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
    /**
     * Closes the internal tally. queryCreator may append, right after this, a DELETE that empties
     * the internal tally.
     */
    private final StringBuilder query11 = new StringBuilder(" :removeLeave2 GROUP BY t.USERID) A GROUP BY A.USERID ");
    /**
     * Per-user callback tallies: all waiting records; records with a callback attempt (success
     * time or OutUnsuccess set); successful ones; unsuccessful records of UnitType 1 whose
     * CallBackID differs from UnitID; failed attempts; and records with only FraudTime set.
     * :removeHunt4 comes first and cleans the internal tally.
     */
    private final StringBuilder query12 = new StringBuilder(" :removeHunt4 DECLARE @w4cbForSitePerf table (USERID bigint,w4cbALL int, W4CBCB int, W4CBSuccessCB int, gainedUnanswerd int, unsuccessfullCallBack int, shortCallBack int) INSERT INTO @w4cbForSitePerf SELECT USERID, SUM(w4cbALL) w4cbALL, SUM(W4CBCB) W4CBCB, SUM(W4CBSuccessCB) W4CBSuccessCB, SUM(gainedUnanswerd), SUM(unsuccessfullCallBack) unsuccessfullCallBack, SUM(shortCallBack) shortCallBack FROM (SELECT t.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @userListForSitePerformanceReport t ON wcb.UnitID = t.USERID ");
    /**
     * Keeps callback records whose ISDIFFERENTCOMMUNICATION is 0 or null, with UnitType 1 and a
     * unit whose SHAREDINDEX is 1, so the flagged records that put a unit on the list in query6
     * are not counted here.
     */
    private final StringBuilder query13 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL)  AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) :removeLeave3 GROUP BY t.USERID");
    private final StringBuilder groupCallQuery4 = new StringBuilder(" UNION ALL SELECT eu.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, SUM(CASE WHEN wcb.CallBackID != wcb.UnitID AND wcb.UnitType = 1 AND wcb.SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID ");
    /**
     * Closes the group-call callback member, grouped by the listed user of each pair.
     */
    private final StringBuilder groupCallQuery5 = new StringBuilder("  AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY eu.USERID");

    /**
     * Closes the callback tally, places :removeHunt5 to clean it, then starts Kazanilan: per user,
     * the successful callbacks that user made, found through CallBackID.
     */
    private final StringBuilder query14 = new StringBuilder(" ) A GROUP BY A.USERID :removeHunt5 DECLARE @w4cbForSitePerf2 table (USERID bigint,Kazanilan int) INSERT INTO @w4cbForSitePerf2 SELECT USERID, SUM(Kazanilan) Kazanilan  FROM ( SELECT t.USERID , COUNT(*) Kazanilan FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @userListForSitePerformanceReport t ON wcb.CallBackID = t.USERID  ");
    /**
     * Counts only successful callbacks on UnitType 1 records whose unit has SHAREDINDEX 1.
     */
    private final StringBuilder query15 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND SuccessfulCallBackTime IS NOT NULL AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) GROUP BY t.USERID ");
    /**
     * With group calls, also counts the callback records on which a listed user made the callback,
     * keyed by wcb.UnitID. These rows feed the same per-user Kazanilan sum.
     */
    private final StringBuilder groupCallQuery6 = new StringBuilder(" UNION ALL SELECT wcb.UnitID , COUNT(*) Kazanilan FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @userListForSitePerformanceReport t ON wcb.CallBackID = t.USERID ");
    /**
     * This member has no success test, so every matching record counts toward Kazanilan.
     */
    private final StringBuilder groupCallQuery7 = new StringBuilder("  AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY wcb.UnitID ");
    /**
     * Builds per-user rows, then per-site rows, and ends with the final SELECT * where getCallList
     * cuts the text. Per user, IletisimSayisi = W4CBAll + Inc10 + Intr10 and CevaplamaSayisi =
     * Inc10 + Intr10. W4CBAll 4, Inc10 10 and Intr10 6 give 20 and 16, so CevaplamaOrani is 80.
     * Users with no FIRSTNAME, or with both IletisimSayisi and Kazanilan at 0, are dropped. Site
     * rows sum the counts by DEFAULTSITEID for SITEID > 0 and recompute every ratio from the sums.
     * genelBasariOrani adds Kazanilan to successes, so 18 plus 3 over 20 gives 105.
     */
    private final StringBuilder query16 = new StringBuilder(" ) A GROUP BY A.USERID DECLARE @sitePerformanceTempTable2 table    (        W4CBAll                    bigint,        DEPARTMENTNAME             NVARCHAR(MAX),        DEFAULTSITEID              bigint,        DEFAULTCOMPANYID           bigint,        Kisi                       NVARCHAR(MAX),        GelenCagriSayisi           bigint,        GelenBasarisiz             bigint,        DEFAULTDEPARTMENTID        bigint,        IletisimSayisi             bigint,        CevaplamaSayisi            bigint,        CevaplamaOrani             float,        BasarisizIletisimSayisi    bigint,        BasarisizIletisimOrani     float,        IlkAndaCevaplanamayanOrani float,        IlkAndaCevaplanamayan      bigint,        GeriDonusSayisi            bigint,        GeriDonusOrani             float,        IletisimBasariSayisi       bigint,        IletisimBasariOrani        float,        USERID                     bigint,        Kazanilan                  bigint,    [SITEID] [int] ,    [SITENAME] [nvarchar](150) NULL,    [DESCRIPTION] [ntext] NULL,    [USTSITEID] [int] NULL,    [COMPANYID] [int] NULL,    [STATUS] [char](1) NULL,    [PBXID] [int] NULL,    [EXTSTART] [nvarchar](10) NULL,    [EXTEND] [nvarchar](10) NULL,    [SUPPORTNAME] [nvarchar](50) NULL,    [SUPPORTTEL] [nvarchar](15) NULL,    [PERSONINCHARGE] [nvarchar](25) NULL,    [PERSONGSM] [nvarchar](15) NULL,    [DEFAULTPRICEGROUP] [int] NULL,    [SITETAG] [nvarchar](50) NULL,    [SITECODE] [nvarchar](50) NULL,    [SITECOUNTRYCODE] [int] NULL,    [SITEAREACODE] [int] NULL,    [UNIFIEDUNDEFINEDUSERS] [bit] NULL,    [UNIFIEDUNDEFINEDUSERID] [bigint] NULL,    [WORKDAYS] [varchar](20) NULL,    [STARTWORKHOUR] [time](7) NULL,    [ENDWORKHOUR] [time](7) NULL,    [TIMEOUT] [int] NULL,    genelBasariOrani float,    KisaSureliGeriDunus int    ) INSERT INTO @sitePerformanceTempTable2 (W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, GelenBasarisiz, DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, BasarisizIletisimSayisi, BasarisizIletisimOrani, IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, genelBasariOrani, KisaSureliGeriDunus) SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, GelenBasarisiz, DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, BasarisizIletisimSayisi, BasarisizIletisimOrani, IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, CASE WHEN IletisimSayisi != 0 THEN ((CAST((IletisimBasariSayisi + Kazanilan) AS float) / CAST(IletisimSayisi AS float)) * 100) ELSE CASE WHEN (IletisimBasariSayisi + Kazanilan) != 0 THEN 100 ELSE 0 END END AS genelBasariOrani, KisaSureliGeriDunus FROM ( SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, GelenBasarisiz, DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, BasarisizIletisimSayisi, BasarisizIletisimOrani, CASE WHEN IletisimSayisi != 0 THEN (CAST(IlkAndaCevaplanamayan AS float) / CAST(IletisimSayisi AS float)) * 100 ELSE 0 END AS IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, KisaSureliGeriDunus FROM ( SELECT FIRSTNAME AS Kisi, W4CBAll, Users.USERID, Kazanilan, DEFAULTDEPARTMENTID, DEFAULTSITEID, (SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, (IncAll + IntrAll) AS GelenCagriSayisi, (W4CBAll + Inc10 + Intr10) AS IletisimSayisi, (Inc10 + Intr10) AS CevaplamaSayisi, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS CevaplamaOrani, CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE W4CBUnsuccess END AS BasarisizIletisimSayisi, W4CBAll AS IlkAndaCevaplanamayan, (IncUnsuccess + IntrUnsuccess) AS GelenBasarisiz, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS BasarisizIletisimOrani, W4CBCB AS GeriDonusSayisi, CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS float) / CAST(W4CBAll AS float)) * 100 ELSE 100 END AS GeriDonusOrani, (Inc10 + W4CBSuccessCB + Intr10) AS IletisimBasariSayisi, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS IletisimBasariOrani, shortCallBack AS KisaSureliGeriDunus FROM ( SELECT *, (IntrAll - Intr10) AS IntrUnsuccess, (W4CBAll - W4CBSuccessCB) AS W4CBUnsuccess, (IncAll - Inc10) AS IncUnsuccess FROM ( SELECT t.USERID, COALESCE(inc.incALL,0) IncAll, COALESCE(inc.inc10, 0) Inc10, COALESCE(intr.intrALL, 0) IntrAll, COALESCE(intr.intr10,0 ) Intr10 , COALESCE(w.w4cbALL, 0) w4cbALL, COALESCE(w.W4CBCB, 0) W4CBCB, COALESCE(w.W4CBSuccessCB, 0) W4CBSuccessCB, COALESCE(w2.Kazanilan, 0) Kazanilan, COALESCE(w.gainedUnanswerd, 0) gainedUnanswerd, COALESCE(w.unsuccessfullCallBack, 0) unsuccessfullCallBack, COALESCE(w.shortCallBack, 0) shortCallBack FROM @userListForSitePerformanceReport t JOIN Users u WITH (NOLOCK) ON t.USERID = u.USERID LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID LEFT JOIN @incomingForSitePerf inc ON t.USERID = inc.USERID LEFT JOIN @internalForSitePerf intr ON t.USERID = intr.USERID LEFT JOIN @w4cbForSitePerf w ON t.USERID = w.USERID LEFT JOIN @w4cbForSitePerf2 w2 ON t.USERID = w2.USERID) tablo) tablo4 LEFT JOIN Users WITH(NOLOCK) ON tablo4.USERID = Users.USERID) tablo2 LEFT JOIN Department WITH(NOLOCK) ON tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID) tablo3 LEFT JOIN Sites WITH(NOLOCK) ON SITEID = tablo3.DEFAULTSITEID WHERE Kisi IS NOT NULL AND (IletisimSayisi != 0 OR Kazanilan != 0) DECLARE @resultForSitePerf table    (    genelBasariOrani float,    CevaplananCagriOrani float,    IletisimBasariOrani float,    BasarisizIletisimOrani float,    IlkAndaCevaplanamayanOrani float ,    GeriDonusOrani FLOAT,    IlkAndaCevaplanamayan int ,    SITENAME  NVARCHAR(MAX),    GelenBasarisiz int,    GelenCagriSayisi int,    IletisimSayisi int,    BasarisizIletisimSayisi int,    GeriDonusSayisi int,    Kazanilan int,    IletisimBasariSayisi int,    CevaplamaSayisi int,    SITEID int,    COMPANYID int, EtkilesimOrani float, KisaSureliGeriDunus int    )  INSERT INTO @resultForSitePerf SELECT genelBasariOrani, CevaplananCagriOrani, IletisimBasariOrani, BasarisizIletisimOrani, IlkAndaCevaplanamayanOrani, GeriDonusOrani, IlkAndaCevaplanamayan,SITENAME, GelenBasarisiz, GelenCagriSayisi, IletisimSayisi, BasarisizIletisimSayisi, GeriDonusSayisi, Kazanilan, IletisimBasariSayisi, CevaplamaSayisi, SITEID,(SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = tb2.SITEID) AS COMPANYID, EtkilesimOrani, KisaSureliGeriDunus FROM (SELECT * FROM (SELECT SITENAME, SITEID, GelenBasarisiz, CASE WHEN IletisimSayisi != 0 THEN ((CAST((IletisimBasariSayisi + Kazanilan) AS float) / CAST(IletisimSayisi AS float)) * 100) ELSE CASE WHEN (IletisimBasariSayisi + Kazanilan) > 0 THEN 100 ELSE 0 END END AS genelBasariOrani, GelenCagriSayisi, IletisimSayisi, BasarisizIletisimSayisi, GeriDonusSayisi, IletisimBasariSayisi, CevaplamaSayisi, Kazanilan, CASE WHEN IletisimSayisi != 0 THEN (CAST(GelenCagriSayisi AS float) - CAST(GelenBasarisiz AS float)) / CAST(IletisimSayisi AS float) * 100 ELSE 0 END AS CevaplananCagriOrani, CASE WHEN IletisimSayisi != 0 THEN (CAST(IletisimBasariSayisi AS float) / CAST(IletisimSayisi AS float)) * 100 ELSE 0 END AS IletisimBasariOrani, CASE WHEN IletisimSayisi != 0 THEN (CAST(BasarisizIletisimSayisi AS float)  / CAST(IletisimSayisi AS float) ) * 100 ELSE 0 END AS BasarisizIletisimOrani, CASE WHEN IlkAndaCevaplanamayan != 0 THEN (CAST(GeriDonusSayisi AS float) / CAST(IlkAndaCevaplanamayan AS float)) * 100 ELSE 0 END AS GeriDonusOrani, IlkAndaCevaplanamayan, CASE WHEN IletisimSayisi != 0 THEN (CAST(IlkAndaCevaplanamayan AS float) / CAST(IletisimSayisi AS float) ) * 100 ELSE 0 END AS IlkAndaCevaplanamayanOrani, CASE WHEN (IletisimSayisi) = 0 THEN 0 ELSE ((CAST((CevaplamaSayisi + (GeriDonusSayisi - KisaSureliGeriDunus) + Kazanilan) AS FLOAT) / IletisimSayisi) * 100 ) END AS EtkilesimOrani, KisaSureliGeriDunus FROM(SELECT DEFAULTSITEID, SUM(IlkAndaCevaplanamayan) AS IlkAndaCevaplanamayan, SUM(GelenCagriSayisi) AS GelenCagriSayisi, SUM(Kazanilan) AS Kazanilan, SUM(GelenBasarisiz) AS GelenBasarisiz, SUM(IletisimSayisi) AS IletisimSayisi, SUM(BasarisizIletisimSayisi) AS BasarisizIletisimSayisi, SUM(GeriDonusSayisi) AS GeriDonusSayisi, SUM(CevaplamaSayisi) AS CevaplamaSayisi, SUM(IletisimBasariSayisi) AS IletisimBasariSayisi, SUM(KisaSureliGeriDunus) AS KisaSureliGeriDunus FROM (SELECT * FROM @sitePerformanceTempTable2 WHERE (IletisimSayisi > 0 OR Kazanilan > 0)) tb3 GROUP BY DEFAULTSITEID) tb INNER JOIN Sites ON Sites.SITEID = tb.DEFAULTSITEID WHERE SITEID > 0) tb )tb2 SELECT * FROM @resultForSitePerf ");
    /**
     * Runs in place of the final page select, so the totals cover every filtered site row, not
     * just the current page. Ratios come from the summed counts: two sites answering 10 of 20 and
     * 30 of 40 give 40 / 60 = 66.7, not the mean of 62.5. EtkilesimOrani counts answered calls
     * plus callbacks minus short callbacks, plus Kazanilan, over contacts.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS count, SUM(GelenCagriSayisi) AS GelenCagriSayisi, SUM(IletisimSayisi) AS IletisimSayisi, SUM(CevaplamaSayisi) AS CevaplamaSayisi, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(CevaplamaSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS CevaplananIletisimOrani, SUM(IlkAndaCevaplanamayan) AS IlkAndaCevaplanamayan, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IlkAndaCevaplanamayan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS IlkAndaCevaplanamayanOrani, SUM(GeriDonusSayisi) AS GeriDonusSayisi, CASE WHEN SUM(IlkAndaCevaplanamayan)=0 THEN 0 ELSE ((CAST(SUM(GeriDonusSayisi) AS FLOAT)/SUM(IlkAndaCevaplanamayan)) * 100 ) END AS GeriDonusOrani, SUM(BasarisizIletisimSayisi) AS BasarisizIletisimSayisi, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(BasarisizIletisimSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS BasarisizIletisimOrani, SUM(IletisimBasariSayisi) AS IletisimBasariSayisi,SUM(Kazanilan) AS Kazanilan,  CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS IletisimBasariOrani, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi+Kazanilan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS GenelBasariOrani, CASE WHEN SUM(IletisimSayisi) = 0 THEN 0 ELSE ((CAST(SUM(CevaplamaSayisi + (GeriDonusSayisi - KisaSureliGeriDunus) + Kazanilan) AS FLOAT) / SUM(IletisimSayisi)) * 100 ) END AS EtkilesimOrani FROM @resultForSitePerf ");


    /**
     * Returns a map in which "list" holds the requested page of site rows and "count" holds the
     * totals over all rows that pass the value filters.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request, Boolean isLeaveDaysExcluded) {
        Map<String, Object> result = new HashMap<>();
        // The text is built once and reused for both statements, so both use the same flags,
        // clauses and property values.
        StringBuilder query = queryCreator(request, isLeaveDaysExcluded);
        // Both statements take this array, because each carries exactly one copy of the
        // value-filter WHERE.
        Object[] filterParameters = filterValueParameters(request);

        // When getCompanyNameTrim is set, the site name keeps only the text after its first comma,
        // trimmed, so "North, Site A" becomes "Site A". With no comma, indexOf gives -1, so the
        // whole name is kept, trimmed.
        List<SitePerformanceReportEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                SitePerformanceReportEntity.builder()
                        .genelBasariOrani(resultSet.getDouble("genelBasariOrani"))
                        .cevaplananCagriOrani(resultSet.getDouble("CevaplananCagriOrani"))
                        .iletisimBasariOrani(resultSet.getDouble("IletisimBasariOrani"))
                        .basarisizIletisimOrani(resultSet.getDouble("BasarisizIletisimOrani"))
                        .ilkAndaCevaplanamayanOrani(resultSet.getDouble("IlkAndaCevaplanamayanOrani"))
                        .geriDonusOrani(resultSet.getDouble("GeriDonusOrani"))
                        .ilkAndaCevaplanamayan(resultSet.getInt("IlkAndaCevaplanamayan"))
                        .siteName(request.getCompanyNameTrim() ? resultSet.getString("SITENAME").substring(resultSet.getString("SITENAME").indexOf(",") + 1).trim() : resultSet.getString("SITENAME"))
                        .gelenBasarisiz(resultSet.getInt("GelenBasarisiz"))
                        .gelenCagriSayisi(resultSet.getInt("GelenCagriSayisi"))
                        .iletisimSayisi(resultSet.getInt("IletisimSayisi"))
                        .kazanilan(resultSet.getInt("Kazanilan"))
                        .basarisizIletisimSayisi(resultSet.getInt("BasarisizIletisimSayisi"))
                        .geriDonusSayisi(resultSet.getInt("GeriDonusSayisi"))
                        .iletisimBasariSayisi(resultSet.getInt("IletisimBasariSayisi"))
                        .cevaplamaSayisi(resultSet.getInt("CevaplamaSayisi"))
                        .siteId(resultSet.getInt("SITEID"))
                        .companyId(resultSet.getInt("COMPANYID"))
                        .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                        .build(),
                filterParameters
        );

        // Cuts the batch at the last "SELECT *", the final select over @resultForSitePerf. This
        // drops that select's filter, ORDER BY and OFFSET/FETCH, while the rest still declares and
        // fills every table variable. The cut works only while that final select stays the last
        // "SELECT *" in the text.
        var countQueryToExecute = query.substring(0, query.lastIndexOf("SELECT *"))+ countQueryBuilder(request);

        // Logged at trace level. The page query is logged at debug level inside queryCreator.
        getLogger().trace( "QUERY:: {}", countQueryToExecute);

        // queryForObject needs exactly one row. An aggregate select without GROUP BY returns one
        // row even when no site passes, with COUNT 0 and null sums, which getInt and getDouble
        // read as 0.
        var counts = jdbcTemplate.queryForObject(countQueryToExecute, (resultSet, rowNum) ->
                PerformanceReportCounts.builder()
                        .rowCount(resultSet.getLong("count"))
                        .incomingCallCount(resultSet.getInt("GelenCagriSayisi"))
                        .contactCount(resultSet.getInt("IletisimSayisi"))
                        .answeredContactCount(resultSet.getInt("CevaplamaSayisi"))
                        .answeredContactRatio(resultSet.getDouble("CevaplananIletisimOrani"))
                        .missedCount(resultSet.getInt("IlkAndaCevaplanamayan"))
                        .missedRatio(resultSet.getDouble("IlkAndaCevaplanamayanOrani"))
                        .callBackCount(resultSet.getInt("GeriDonusSayisi"))
                        .callBackRatio(resultSet.getDouble("GeriDonusOrani"))
                        .unsuccessfulContactCount(resultSet.getInt("BasarisizIletisimSayisi"))
                        .unsuccessfulContactRatio(resultSet.getDouble("BasarisizIletisimOrani"))
                        .successfulContactCount(resultSet.getInt("IletisimBasariSayisi"))
                        .earnedCount(resultSet.getInt("Kazanilan"))
                        .successfulContactRatio(resultSet.getDouble("IletisimBasariOrani"))
                        .totalSuccessRatio(resultSet.getDouble("GenelBasariOrani"))
                        .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                        .build(),
                filterParameters
        );

        result.put("list", list);
        result.put("count", counts);
        return result;
    }

    /**
     * Collects two values, min then max, in list order, for each filter whose id is 1 to 14. These
     * match the two "?" markers that addFilterValuesToQuery writes for each such filter. Null
     * filters give an empty array.
     */
    private Object[] filterValueParameters(CallListReportRequest request) {
        List<Object> parameters = new ArrayList<>();
        if (request.getValueFilters() != null) {
            for (var filter : request.getValueFilters()) {
                // This range must match the ids that addFilterValuesToQuery accepts, or the number
                // of markers and the number of values would differ.
                if (filter.getId() >= 1 && filter.getId() <= 14) {
                    parameters.add(filter.getMin());
                    parameters.add(filter.getMax());
                }
            }
        }
        return parameters.toArray();
    }

    /**
     * Appends the same value-filter WHERE to countQuery, so the totals see the same site rows as
     * the page.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();
        query.append(countQuery).append(addFilterValuesToQuery(request));
        getLogger().debug( "QUERY::  " + query);
        return query;
    }

    private StringBuilder queryCreator(CallListReportRequest request, Boolean isLeaveDaysExcluded) {

        // Only the exact value "1" switches the internal section on.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        boolean includeGroupCalls = contactReportUtil.doesIncludeGroupCalls(request);
        boolean includeSameUnit = contactReportUtil.doesIncludeSameUnit(request);


        // Built once here for the final select. countQueryBuilder builds the same text again for
        // the totals.
        StringBuilder valueFilterString = addFilterValuesToQuery(request);
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();
        query.append(query1);
        if (includeInternal) {
            // Removing "ic." and "inte." lets the clauses run against the unaliased Incomingcalls
            // and Internalcalls tables.
            query.append(internalQuery1).append(clause.getIncoming().toString().replace("ic.", "")).append(internalQuery2).append(clause.getInte().toString().replace("inte.", "")).append(internalQuery3);
            if (!includeSameUnit) {
                query.append(withoutGroupCalls1);
            }
            query.append(internalQuery4).append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(internalQuery5);
        }
        // query2 to query4 are always appended, so the UNION always has this member.
        query.append(query2).append(clause.getIncoming().toString().replace("ic.", "")).append(query3).append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(query4);
        if (includeGroupCalls) {
            query.append(groupCallQuery1).append(clause.getOutgoing().toString().replace("oc.", "")).append(groupCallQuery2).append(clause.getInts().toString().replace("ints.", "")).append(groupCallQuery3);
        }
        // query6 closes the user list and places :removeHunt1, so the user list is complete before
        // any tally joins to it.
        query.append(query5).append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(query6);
        // Without group calls, @extusers is emptied.
        if (!includeGroupCalls) {
            query.append(withoutGroupCalls2);
        }
        // The direction clause has its WHERE turned into AND so it can follow the date clause that
        // is already appended after the join.
        query.append(query7).append(clause.getW4cbDate().toString().replace("ic.", "")).append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND")).append(query8);
        if (!includeGroupCalls) {
            query.append(withoutGroupCalls3);
        }
        // The internal tally has no direction clause, only the date clause, followed by the
        // end-user and end-department checks.
        query.append(query9).append(clause.getW4cbDate().toString().replace("WaitingForCallback.", "")).append(query10);
        if (!includeSameUnit) {
            query.append(withoutGroupCalls4).append(withoutGroupCalls5);
        }
        // A directories list that contains 0 empties @internalForSitePerf, so every user's
        // internal counts become 0 through the COALESCE in query16.
        query.append(query11).append(request.getDirectories() != null && request.getDirectories().contains(0) ? " DELETE FROM @internalForSitePerf" : "").append(query12).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", "")).append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND")).append(query13);
        // Group-call rows use the same date and direction clauses as the main callback tally, so
        // both rows for a user cover the same window.
        if (includeGroupCalls) {
            query.append(groupCallQuery4).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", "")).append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND")).append(groupCallQuery5);
        }
        // Kazanilan uses the same date and direction clauses as the callback tally.
        query.append(query14).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", "")).append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND")).append(query15);
        if (includeGroupCalls) {
            query.append(groupCallQuery6).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", "")).append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND")).append(groupCallQuery7);
        }
        // The value filter applies to the final select of site rows. ORDER BY is always written,
        // as OFFSET/FETCH requires, and start and length go into the text as numbers.
        query.append(query16).append(valueFilterString).append(" ORDER BY ").append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword())).append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");

        // Fill the :removeHunt placeholders; without group calls, shared users (SHAREDINDEX = 2) are removed from the temp tables
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            // Each marker sits right after the table it cleans has been filled: :removeHunt1 after
            // the user list, 2 after @extusers, 3 after incoming, 4 after internal, and 5 after
            // the callback tally.
            String myQuery = query.toString();
            String userListForPerformanceReport = "DELETE FROM @userListForSitePerformanceReport WHERE USERID IN ( SELECT US.USERID  FROM @userListForSitePerformanceReport  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String extusers = "DELETE FROM @extusers WHERE USERID IN ( SELECT US.USERID  FROM @extusers  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String incomingForSitePerf = "DELETE FROM @incomingForSitePerf WHERE USERID IN ( SELECT US.USERID  FROM @incomingForSitePerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String internalForSitePerf = "DELETE FROM @internalForSitePerf WHERE USERID IN ( SELECT US.USERID  FROM @internalForSitePerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String w4cbForSitePerf = "DELETE FROM @w4cbForSitePerf WHERE USERID IN ( SELECT US.USERID  FROM @w4cbForSitePerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            // replaceAll reads the marker as a regex and the DELETE as replacement text. Neither
            // contains special characters, so both are used literally.
            myQuery = myQuery.replaceAll(":removeHunt1", userListForPerformanceReport);
            myQuery = myQuery.replaceAll(":removeHunt2", extusers);
            myQuery = myQuery.replaceAll(":removeHunt3", incomingForSitePerf);
            myQuery = myQuery.replaceAll(":removeHunt4", internalForSitePerf);
            myQuery = myQuery.replaceAll(":removeHunt5", w4cbForSitePerf);


            query = new StringBuilder(myQuery);
        } else {
            // With group calls, every marker becomes empty, so shared users stay in all tables.
            String myQuery = query.toString();
            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            myQuery = myQuery.replaceAll(":removeHunt3", "");
            myQuery = myQuery.replaceAll(":removeHunt4", "");
            myQuery = myQuery.replaceAll(":removeHunt5", "");

            query = new StringBuilder(myQuery);
        }
        // Runs after the :removeHunt markers are filled. The :removeLeave markers are still in the
        // text when it is passed on with the flag.
        query = performanceReportUtil.addLeaveExclusionIfRequired(query, isLeaveDaysExcluded);
        getLogger().debug( "QUERY::  " + query);
        return query;
    }

    /**
     * Maps a column index from the request to a sort expression. No index sorts by SITENAME
     * ascending. An index from 0 to 15 with a keyword of asc or desc, in any case, sorts by that
     * column. An unknown index, or any other keyword, falls back to SITENAME descending, so only
     * asc or desc from the keyword ever reaches the SQL.
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();

        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" SITENAME ").append(" asc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            // Indexes follow the report's column order: for example, 4 sorts by
            // CevaplananCagriOrani and 15 by EtkilesimOrani.
            switch (orderColumnIndex) {
                case 0: {
                    orderByBuild.append(" SITENAME ").append(orderSortKeyword);
                    break;
                }
                case 1: {
                    orderByBuild.append(" GelenCagriSayisi ").append(orderSortKeyword);
                    break;
                }
                case 2: {
                    orderByBuild.append(" IletisimSayisi ").append(orderSortKeyword);
                    break;
                }
                case 3: {
                    orderByBuild.append(" CevaplamaSayisi ").append(orderSortKeyword);
                    break;
                }
                case 4: {
                    orderByBuild.append(" CevaplananCagriOrani ").append(orderSortKeyword);
                    break;
                }
                case 5: {
                    orderByBuild.append(" IlkAndaCevaplanamayan ").append(orderSortKeyword);
                    break;
                }
                case 6: {
                    orderByBuild.append(" IlkAndaCevaplanamayanOrani ").append(orderSortKeyword);
                    break;
                }
                case 7: {
                    orderByBuild.append(" GeriDonusSayisi ").append(orderSortKeyword);
                    break;
                }
                case 8: {
                    orderByBuild.append(" GeriDonusOrani ").append(orderSortKeyword);
                    break;
                }
                case 9: {
                    orderByBuild.append(" BasarisizIletisimSayisi ").append(orderSortKeyword);
                    break;
                }
                case 10: {
                    orderByBuild.append(" BasarisizIletisimOrani ").append(orderSortKeyword);
                    break;
                }
                case 11: {
                    orderByBuild.append(" IletisimBasariSayisi ").append(orderSortKeyword);
                    break;
                }
                case 12: {
                    orderByBuild.append(" Kazanilan ").append(orderSortKeyword);
                    break;
                }
                case 13: {
                    orderByBuild.append(" IletisimBasariOrani ").append(orderSortKeyword);
                    break;
                }
                case 14: {
                    orderByBuild.append(" genelBasariOrani ").append(orderSortKeyword);
                    break;
                }
                case 15: {orderByBuild.append(" EtkilesimOrani ").append(orderSortKeyword);
                    break;
                }
                default: {
                    orderByBuild.append(" SITENAME ").append("desc");
                    break;
                }
            }
        } else {
            orderByBuild.append(" SITENAME ").append("desc");
        }
        return orderByBuild;
    }

    /**
     * Writes one "BETWEEN ? AND ?" test for each filter id from 1 to 14, joined with AND. Other
     * ids write nothing. A test appends AND whenever later filters remain, even unknown ones, so a
     * trailing AND is cut afterwards and a WHERE left with no tests is dropped.
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        // Null or empty filters give an empty builder, so the final select and the count query run
        // unfiltered.
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (GelenCagriSayisi BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (IletisimSayisi BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (CevaplamaSayisi BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    // Ratio columns are cast to FLOAT before the comparison. Count columns are
                    // compared as stored.
                    result.append(" (CAST(CevaplananCagriOrani AS FLOAT) BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (IlkAndaCevaplanamayan BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (CAST(IlkAndaCevaplanamayanOrani AS FLOAT) BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (GeriDonusSayisi BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (CAST(GeriDonusOrani AS FLOAT) BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (BasarisizIletisimSayisi BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (CAST(BasarisizIletisimOrani AS FLOAT) BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (IletisimBasariSayisi BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (Kazanilan BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (CAST(IletisimBasariOrani AS FLOAT) BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    result.append(" (CAST(genelBasariOrani AS FLOAT) BETWEEN ").append("?").append(" AND ").append("?").append(") ");
                    if ((request.getValueFilters().size() - 1) > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        // With ids [1, 99], the id 1 test is written with AND and nothing is written for 99, so
        // that AND is cut here.
        if (result.toString().endsWith(" AND ")) {
            result.setLength(result.length() - " AND ".length());
        }
        // With ids [99], only " WHERE " remains, which trims to WHERE and is cleared.
        if (result.toString().trim().equals("WHERE")) {
            result.setLength(0);
        }
        return result;
    }


}
