/*
 * Builds one long T-SQL script that turns incoming-call, internal-call and callback records into a
 * per-site performance report, runs it for one page of sites, and runs a second script for the
 * grand totals. queryCreator joins the fixed SQL fragments held in the fields with filter text
 * taken from the request, picks optional blocks by three flags, then fills or blanks the
 * :removeHunt markers and adds a department filter. The script fills a chain of session temp
 * tables in a fixed order: the user list first, then per-user incoming, internal, callback and
 * earned counts. These are joined into per-user rows and summed per site into a table variable,
 * which is paged. getCallList maps each page row to an entity. It then cuts the script before its
 * final SELECT * and appends countQueryBuilder's aggregate, so the totals cover every filtered
 * site rather than just the page.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.TimeoutReportsUtility;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ISitePerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportNuxtUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SitePerformanceReportNuxtRepository implements ISitePerformanceReportNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private ContactReportUtil contactReportUtil;
    /**
     * Read once per report, for the WillAggregateWorkForPersonal key that switches the
     * internal-call branch of the user list on or off.
     */
    private IPropertiesRepository propertiesRepository;

    /**
     * Its instance is used only for the final leave-exclusion step; the class's static helpers
     * supply the value filter and the custom column values.
     */
    private PerformanceReportNuxtUtil performanceReportUtil;

    /**
     * Decides, per request, whether the page query runs under a time limit and executes it; the
     * count query does not go through it.
     */
    private TimeoutReportsUtility timeoutReportsUtility;

    /**
     * Runs first in every script and drops each temp table that exists. Temp tables live as long
     * as the database session, so without this a pooled connection that already ran the report
     * would fail on the CREATE TABLE statements that follow.
     */
    private final StringBuilder clearTempTables = new StringBuilder("IF OBJECT_ID('tempdb..#userListForSitePerformanceReport') IS NOT NULL " +
            "DROP TABLE #userListForSitePerformanceReport; IF OBJECT_ID('tempdb..#extusers') IS NOT NULL " +
            "DROP TABLE #extusers; IF OBJECT_ID('tempdb..#incomingForSitePerf') IS NOT NULL DROP TABLE #incomingForSitePerf; " +
            "IF OBJECT_ID('tempdb..#internalForSitePerf') IS NOT NULL DROP TABLE #internalForSitePerf; " +
            "IF OBJECT_ID('tempdb..#w4cbForSitePerf') IS NOT NULL DROP TABLE #w4cbForSitePerf; " +
            "IF OBJECT_ID('tempdb..#w4cbForSitePerf2') IS NOT NULL DROP TABLE #w4cbForSitePerf2; " +
            "IF OBJECT_ID('tempdb..#sitePerformanceTempTable2') IS NOT NULL DROP TABLE #sitePerformanceTempTable2; " +
            "IF OBJECT_ID('tempdb..#resultForSitePerf') IS NOT NULL DROP TABLE #resultForSitePerf; ");

    /**
     * Opens the insert that fills the user list. The inner SELECT it starts is a chain of UNIONs
     * from the fragments below, and query6 closes it with the alias tablo. Every later temp table
     * joins to this list, so a user missing here gets no row in the report.
     */
    private final StringBuilder query1 = new StringBuilder(" CREATE TABLE #userListForSitePerformanceReport" +
            " ( USERID bigint); INSERT INTO #userListForSitePerformanceReport SELECT USERID " +
            "FROM( ");

    /**
     * First branch of the optional internal block, appended only when WillAggregateWorkForPersonal
     * is "1". The incoming-call filter follows it with the "ic." prefix removed, because this
     * SELECT uses the bare table name.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * Keeps only incoming calls of CALLTYPE 3 or 5 with non-zero group and department. It then
     * unions in the end users of internal calls, whose filter follows with the "inte." prefix
     * removed.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN " +
            "(6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) " +
            "GROUP BY USERID UNION " +
            "SELECT ENDUSERID FROM Internalcalls WITH(NOLOCK) ");

    /**
     * Excludes internal calls with no end user, with no end department, or where a user called
     * themselves.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDUSERID != 0 AND STARTERUSERID " +
            "!= ENDUSERID AND ENDDEPTID != 0 ");

    /**
     * Added only when same-unit calls are excluded. An internal call then brings its end user into
     * the list only if the two sides differ in site or in department.
     */
    private final StringBuilder withoutGroupCalls1 = new StringBuilder(" AND " +
            "( STARTERSITEID !=  ENDSITEID OR STARTERDEPTID != ENDDEPTID) ");

    /**
     * Unions in the callback units. The derived table tb selects the filtered UnitIDs, and the
     * join back plus GROUP BY turn them into one row per unit; the callback filter follows with
     * its table prefix removed.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" GROUP BY ENDUSERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");

    /**
     * Restricts the callback branch to CALLTYPE 3 or 5 and UnitType 1, and ends with UNION so the
     * always-present base branch in query2 continues the chain.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR " +
            "WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 ) tb " +
            "INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
            "GROUP BY WaitingForCallBack.UnitID UNION ");

    /**
     * Base branch, always present. It adds users from incoming calls and is followed by the same
     * incoming filter as the internal branch.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * Takes the CALLTYPE values other than 3 and 5, the complement of internalQuery2. An incoming
     * user with only type-3 or type-5 calls therefore enters the list only when the internal
     * branch is on. The callback SELECT that follows repeats the internalQuery4 pattern.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND CALLTYPE != 3 AND CALLTYPE != 5 " +
            "GROUP BY USERID UNION " +
            "SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");

    /**
     * Same callback restriction as internalQuery5 (CALLTYPE 3 or 5, UnitType 1). When both
     * branches are present, UNION removes the repeated UnitIDs.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR " +
            "WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 ) tb " +
            "INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
            "GROUP BY WaitingForCallBack.UnitID ");

    /**
     * Opens the group-call branch, used only when doesIncludeGroupCalls is true, by unioning in
     * callers of outgoing calls; the outgoing filter follows with "oc." removed.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" UNION SELECT USERID FROM Outgoingcalls ");

    /**
     * Keeps outgoing callers whose default department matches that of some SHAREDINDEX = 2 user,
     * or whose default site matches that of some SHAREDINDEX = 3 user. It then starts the
     * starter-user branch of internal calls, whose filter follows with "ints." removed.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND USERID IN " +
            "(SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2)" +
            " OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3))" +
            " AND DEPARTMENTID != 0 " +
            "GROUP BY Outgoingcalls.USERID UNION " +
            "SELECT STARTERUSERID FROM Internalcalls ");

    /**
     * Applies the same department-or-site match to internal-call starters and drops rows with a
     * zero starter, start department or end department.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND STARTERUSERID IN " +
            "(SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2)" +
            " OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3))" +
            " AND STARTERUSERID != 0 AND ENDDEPTID != 0 AND STARTERDEPTID != 0 AND ENDDEPTID != 0  " +
            "GROUP BY Internalcalls.STARTERUSERID ");

    /**
     * Final member of the user-list union, always present: callback units, with the callback
     * filter following it.
     */
    private final StringBuilder query5 = new StringBuilder(" UNION SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");

    /**
     * Keeps units with ISDIFFERENTCOMMUNICATION = 1 and closes the union as tablo. The
     * :removeHunt1 marker sits after the insert and becomes a DELETE or nothing. #extusers then
     * pairs each listed user with every other user (extUSERID) whose default department matches an
     * extension department with SHAREDINDEX = 2, or whose default site matches an extension site
     * with SHAREDINDEX = 3. UNION ALL joins the two halves and DISTINCT removes the overlap.
     */
    private final StringBuilder query6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND ISDIFFERENTCOMMUNICATION = 1 " +
            "GROUP BY WaitingForCallBack.UnitID) tablo :removeHunt1 " +
            "CREATE TABLE #extusers ( extUSERID bigint,USERID bigint);  " +
            "INSERT INTO #extusers " +
            "SELECT DISTINCT extUSERID, USERID FROM (SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) " +
            "JOIN Users u (NOLOCK) ON ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "JOIN #userListForSitePerformanceReport t ON ue.USERID = t.USERID " +
            "AND u.USERID != t.USERID " +
            "WHERE u.SHAREDINDEX = 2 " +
            "UNION ALL " +
            "SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) " +
            "JOIN Users u (NOLOCK) ON ue.SITEID = u.DEFAULTSITEID " +
            "JOIN #userListForSitePerformanceReport t ON ue.USERID = t.USERID " +
            "AND u.USERID != t.USERID " +
            "WHERE u.SHAREDINDEX = 3 ) A ");

    /**
     * Appended only without group calls. It empties #extusers, so no pair survives into later
     * steps.
     */
    private final StringBuilder withoutGroupCalls2 = new StringBuilder(" DELETE FROM #extusers ");

    /**
     * After the :removeHunt2 marker, builds #incomingForSitePerf: for each listed user, all
     * incoming calls (incALL) and those with ANSWERCODE 10 (inc10). The date and direction filters
     * are appended after the join. The inner query groups by t.USERID and the outer one sums again
     * by USERID.
     */
    private final StringBuilder query7 = new StringBuilder(" :removeHunt2 CREATE TABLE #incomingForSitePerf (USERID bigint," +
            "incALL int, inc10 int); INSERT INTO #incomingForSitePerf " +
            "SELECT USERID, SUM(incALL) incALL, SUM(inc10) inc10 " +
            "FROM ( " +
            "SELECT t.USERID , COUNT(*) incALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) inc10 " +
            "FROM Incomingcalls inc WITH (NOLOCK) JOIN #userListForSitePerformanceReport t ON inc.USERID = t.USERID ");

    /**
     * Excludes CALLTYPE 6 and 7 and calls without a group or department. It starts with AND, so
     * the appended date and direction fragments must already have opened the WHERE clause.
     */
    private final StringBuilder query8 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 ");

    /**
     * Only without group calls: counts incoming calls only for users with SHAREDINDEX = 1.
     */
    private final StringBuilder withoutGroupCalls3 = new StringBuilder(" AND inc.USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");

    /**
     * The :removeLeave1 marker sits between the incoming filters and the GROUP BY and is left for
     * the leave-exclusion step. After :removeHunt3, #internalForSitePerf counts, per listed end
     * user, all internal calls (intrALL) and those with ANSWERCODE 10 (intr10).
     */
    private final StringBuilder query9 = new StringBuilder(" :removeLeave1 GROUP BY t.USERID) A GROUP BY A.USERID" +
            " :removeHunt3 CREATE TABLE #internalForSitePerf (USERID bigint," +
            "intrALL int, intr10 int); INSERT INTO #internalForSitePerf  " +
            " SELECT USERID, SUM(intrALL) intrALL, SUM(intr10) intr10 " +
            " FROM ( " +
            "SELECT t.USERID , COUNT(*) intrALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) intr10 " +
            "FROM Internalcalls inc WITH (NOLOCK) JOIN #userListForSitePerformanceReport t ON inc.ENDUSERID = t.USERID ");

    /**
     * Drops internal calls without an end user or end department; the same-unit conditions may
     * follow.
     */
    private final StringBuilder query10 = new StringBuilder(" AND ENDUSERID != 0 AND ENDDEPTID != 0 ");

    /**
     * Appended when same-unit calls are excluded by the request. It also reads the
     * IncludeUsersFromSameUnit property inside SQL. If that value is 0, only calls that cross a
     * site or department boundary count. Any other value keeps all calls.
     */
    private final StringBuilder withoutGroupCalls4 = new StringBuilder("  " +
            "AND (((SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') = 0  " +
            " AND  (inc.STARTERSITEID != inc.ENDSITEID OR inc.STARTERDEPTID != inc.ENDDEPTID))  " +
            " OR (SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') != 0) ");

    /**
     * Appended together with withoutGroupCalls4: internal calls count only for end users with
     * SHAREDINDEX = 1.
     */
    private final StringBuilder withoutGroupCalls5 = new StringBuilder(" AND inc.ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");

    /**
     * Closes the internal counts. The :removeLeave2 marker again sits just before the inner GROUP
     * BY.
     */
    private final StringBuilder query11 = new StringBuilder(" :removeLeave2 GROUP BY t.USERID) A GROUP BY A.USERID ");

    /**
     * After :removeHunt4, builds #w4cbForSitePerf per listed unit. w4cbALL counts all rows. W4CBCB
     * counts rows with either a success time or an OutUnsuccess value. W4CBSuccessCB counts only
     * successes. gainedUnanswerd counts rows called back by another user without success.
     * unsuccessfullCallBack counts failures with no success. shortCallBack counts rows with
     * neither but with FraudTime set.
     */
    private final StringBuilder query12 = new StringBuilder(" :removeHunt4 CREATE TABLE #w4cbForSitePerf (USERID bigint," +
            "w4cbALL int, W4CBCB int, W4CBSuccessCB int, gainedUnanswerd int, unsuccessfullCallBack int, shortCallBack int);" +
            " INSERT INTO #w4cbForSitePerf " +
            "SELECT USERID, SUM(w4cbALL) w4cbALL, SUM(W4CBCB) W4CBCB, SUM(W4CBSuccessCB) W4CBSuccessCB, SUM(gainedUnanswerd), " +
            "SUM(unsuccessfullCallBack) unsuccessfullCallBack, SUM(shortCallBack) shortCallBack FROM " +
            "(SELECT t.USERID , COUNT(*) w4cbALL , " +
            "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB , " +
            "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
            "FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN #userListForSitePerformanceReport t ON wcb.UnitID = t.USERID ");

    /**
     * Limits the per-unit callback rows to records without ISDIFFERENTCOMMUNICATION, UnitType 1
     * and units with SHAREDINDEX = 1. :removeLeave3 comes before the GROUP BY.
     */
    private final StringBuilder query13 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) " +
            " AND wcb.UnitType = 1 " +
            "AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) :removeLeave3 GROUP BY t.USERID");

    /**
     * Only with group calls. It credits a listed user with callback rows of a paired extUSERID
     * that this user called back (CallBackID). It must return the same seven columns as the branch
     * above, so the last three are fixed to 0.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder(" UNION ALL " +
            "SELECT eu.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB , 0 AS gainedUnanswerd, 0 AS unsuccessfullCallBack, 0 AS shortCallBack  " +
            "FROM WaitingForCallBack  wcb WITH (NOLOCK) " +
            "JOIN #extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID ");

    /**
     * Closes the group-call callback branch with the CALLTYPE and UnitType limits and groups by
     * the listed user.
     */
    private final StringBuilder groupCallQuery5 = new StringBuilder("  AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 " +
            "GROUP BY eu.USERID");

    /**
     * Sums the per-user callback branches into one row per USERID, then, after :removeHunt5,
     * starts #w4cbForSitePerf2. There EARNEDCOMMUNICATION counts callback rows in which the listed
     * user is the CallBackID.
     */
    private final StringBuilder query14 = new StringBuilder(" ) A GROUP BY A.USERID :removeHunt5 CREATE TABLE #w4cbForSitePerf2 (USERID bigint," +
            "EARNEDCOMMUNICATION int); INSERT INTO #w4cbForSitePerf2 " +
            "SELECT USERID, SUM(EARNEDCOMMUNICATION) EARNEDCOMMUNICATION  " +
            "FROM ( " +
            "SELECT t.USERID , COUNT(*) EARNEDCOMMUNICATION " +
            "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
            "JOIN #userListForSitePerformanceReport t ON wcb.CallBackID = t.USERID  ");

    /**
     * Counts only successful callbacks (SuccessfulCallBackTime set) on UnitType 1 units whose unit
     * user has SHAREDINDEX = 1.
     */
    private final StringBuilder query15 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND SuccessfulCallBackTime IS NOT NULL AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) GROUP BY t.USERID ");

    /**
     * Only with group calls: a UNION ALL branch of the earned counts that groups by wcb.UnitID
     * instead of the caller.
     */
    private final StringBuilder groupCallQuery6 = new StringBuilder(" UNION ALL " +
            "SELECT wcb.UnitID , COUNT(*) EARNEDCOMMUNICATION " +
            "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
            "JOIN #userListForSitePerformanceReport t ON wcb.CallBackID = t.USERID ");

    /**
     * Closes that branch with the CALLTYPE and UnitType limits; the outer sum in query16 merges it
     * with the other rows per USERID.
     */
    private final StringBuilder groupCallQuery7 = new StringBuilder("  AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 " +
            "GROUP BY wcb.UnitID ");

    /**
     * LEFT JOINs from the user list, with COALESCE, give a 0 for every count table a user is
     * missing from. Per user: CONTACTCOUNT = W4CBAll + Inc10 + Intr10, ANSWEREDCOUNT = Inc10 +
     * Intr10, SUCCESSFULCONTACTCOUNT = Inc10 + W4CBSuccessCB + Intr10, UNSUCCESSFULCONTACTCOUNT =
     * W4CBAll − W4CBSuccessCB (never below 0). Example: 6, 2, 4 and 3 give 12, 8, 11 and 1.
     * Several rates default to 100 on a zero base. Rows need a Kisi and some contact or earned
     * count. The final DECLARE leaves its column list open for the custom columns.
     */
    private final StringBuilder query16 = new StringBuilder(" ) A GROUP BY A.USERID " +
            "CREATE TABLE #sitePerformanceTempTable2 (        W4CBAll                    bigint,        DEPARTMENTNAME             NVARCHAR(MAX),        DEFAULTSITEID              bigint,        DEFAULTCOMPANYID           bigint,        Kisi                       NVARCHAR(MAX),        INCOMINGCALLCOUNT           bigint,        TOTALUNANSWEREDCALLCOUNT             bigint,        DEFAULTDEPARTMENTID        bigint,        CONTACTCOUNT             bigint,        ANSWEREDCOUNT            bigint,        CevaplamaOrani             float,        UNSUCCESSFULCONTACTCOUNT    bigint,        UNSUCCESSFULCONTACTRATE     float,        MISSEDRATE float,        MISSEDCOUNT      bigint,        CALLBACKCOUNT            bigint,        CALLBACKRATE             float,        SUCCESSFULCONTACTCOUNT       bigint,        SUCCESSFULCONTACTRATE        float,        USERID                     bigint,        EARNEDCOMMUNICATION                  bigint," +
            "    [SITEID] [int] ," +
            "    [SITENAME] [nvarchar](150) NULL," +
            "    [DESCRIPTION] [ntext] NULL," +
            "    [USTSITEID] [int] NULL," +
            "    [COMPANYID] [int] NULL," +
            "    [STATUS] [char](1) NULL," +
            "    [PBXID] [int] NULL," +
            "    [EXTSTART] [nvarchar](10) NULL," +
            "    [EXTEND] [nvarchar](10) NULL," +
            "    [SUPPORTNAME] [nvarchar](50) NULL," +
            "    [SUPPORTTEL] [nvarchar](15) NULL," +
            "    [PERSONINCHARGE] [nvarchar](25) NULL," +
            "    [PERSONGSM] [nvarchar](15) NULL," +
            "    [DEFAULTPRICEGROUP] [int] NULL," +
            "    [SITETAG] [nvarchar](50) NULL," +
            "    [SITECODE] [nvarchar](50) NULL," +
            "    [SITECOUNTRYCODE] [int] NULL," +
            "    [SITEAREACODE] [int] NULL," +
            "    [UNIFIEDUNDEFINEDUSERS] [bit] NULL," +
            "    [UNIFIEDUNDEFINEDUSERID] [bigint] NULL," +
            "    [WORKDAYS] [varchar](20) NULL," +
            "    [STARTWORKHOUR] [time](7) NULL," +
            "    [ENDWORKHOUR] [time](7) NULL," +
            "    [TIMEOUT] [int] NULL," +
            "    GENERALSUCCESSRATE float," +
            "    KisaSureliGeriDunus int," +
            "    UNSUCCESSFULLCALLBACK int" +
            "    ) INSERT INTO #sitePerformanceTempTable2 (W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, INCOMINGCALLCOUNT, TOTALUNANSWEREDCALLCOUNT, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, CevaplamaOrani, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, MISSEDRATE, MISSEDCOUNT, CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, GENERALSUCCESSRATE, KisaSureliGeriDunus, UNSUCCESSFULLCALLBACK) SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, INCOMINGCALLCOUNT, TOTALUNANSWEREDCALLCOUNT, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, CevaplamaOrani, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, MISSEDRATE, MISSEDCOUNT, CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, CASE WHEN CONTACTCOUNT != 0 THEN ((CAST((SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) AS float) / CAST(CONTACTCOUNT AS float)) * 100) ELSE CASE WHEN (SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) != 0 THEN 100 ELSE 0 END END AS GENERALSUCCESSRATE, KisaSureliGeriDunus, unsuccessfullCallBack FROM ( " +
            "SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, INCOMINGCALLCOUNT, TOTALUNANSWEREDCALLCOUNT, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, CevaplamaOrani, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, " +
            "CASE WHEN CONTACTCOUNT != 0 THEN (CAST(MISSEDCOUNT AS float) / CAST(CONTACTCOUNT AS float)) * 100 " +
            "ELSE 0 END AS MISSEDRATE, MISSEDCOUNT, CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, KisaSureliGeriDunus, unsuccessfullCallBack FROM ( " +
            "SELECT FIRSTNAME AS Kisi, W4CBAll, Users.USERID, EARNEDCOMMUNICATION, DEFAULTDEPARTMENTID, DEFAULTSITEID, (SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, (IncAll + IntrAll) AS INCOMINGCALLCOUNT, " +
            "(W4CBAll + Inc10 + Intr10) AS CONTACTCOUNT, (Inc10 + Intr10) AS ANSWEREDCOUNT, " +
            "CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 " +
            "ELSE 100 END AS CevaplamaOrani, " +
            "CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE W4CBUnsuccess END AS UNSUCCESSFULCONTACTCOUNT, W4CBAll AS MISSEDCOUNT, (IncUnsuccess + IntrUnsuccess) AS TOTALUNANSWEREDCALLCOUNT, " +
            "CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 " +
            "ELSE 100 END AS UNSUCCESSFULCONTACTRATE, W4CBCB AS CALLBACKCOUNT, CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS float) / CAST(W4CBAll AS float)) * 100 " +
            "ELSE 100 END AS CALLBACKRATE, (Inc10 + W4CBSuccessCB + Intr10) AS SUCCESSFULCONTACTCOUNT, " +
            "CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 " +
            "ELSE 100 END AS SUCCESSFULCONTACTRATE, shortCallBack AS KisaSureliGeriDunus, unsuccessfullCallBack FROM ( " +
            "SELECT *, (IntrAll - Intr10) AS IntrUnsuccess, (W4CBAll - W4CBSuccessCB) AS W4CBUnsuccess, " +
            "(IncAll - Inc10) AS IncUnsuccess FROM ( SELECT t.USERID, " +
            "COALESCE(inc.incALL,0) IncAll, COALESCE(inc.inc10, 0) Inc10, COALESCE(intr.intrALL, 0) IntrAll, " +
            "COALESCE(intr.intr10,0 ) Intr10, COALESCE(w.w4cbALL, 0) w4cbALL, COALESCE(w.W4CBCB, 0) W4CBCB, " +
            "COALESCE(w.W4CBSuccessCB, 0) W4CBSuccessCB, COALESCE(w2.EARNEDCOMMUNICATION, 0) EARNEDCOMMUNICATION, COALESCE(w.gainedUnanswerd, 0) gainedUnanswerd, COALESCE(w.unsuccessfullCallBack, 0) unsuccessfullCallBack, COALESCE(w.shortCallBack, 0) shortCallBack " +
            "FROM #userListForSitePerformanceReport t " +
            "JOIN Users u WITH (NOLOCK) ON t.USERID = u.USERID " +
            "LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID " +
            "LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID " +
            "LEFT JOIN #incomingForSitePerf inc ON t.USERID = inc.USERID " +
            "LEFT JOIN #internalForSitePerf intr ON t.USERID = intr.USERID " +
            "LEFT JOIN #w4cbForSitePerf w ON t.USERID = w.USERID " +
            "LEFT JOIN #w4cbForSitePerf2 w2 ON t.USERID = w2.USERID" +
            ") tablo" +
            ") tablo4 LEFT JOIN Users WITH(NOLOCK) ON tablo4.USERID = Users.USERID" +
            ") tablo2 LEFT JOIN Department WITH(NOLOCK) ON tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID" +
            ") tablo3 LEFT JOIN Sites WITH(NOLOCK) ON SITEID = tablo3.DEFAULTSITEID WHERE Kisi IS NOT NULL AND " +
            "(CONTACTCOUNT != 0 OR EARNEDCOMMUNICATION != 0) " +
            "DECLARE @resultForSitePerf TABLE    ( GENERALSUCCESSRATE float, ANSWEREDRATE float, SUCCESSFULCONTACTRATE float, UNSUCCESSFULCONTACTRATE float, MISSEDRATE float ," +
            "    CALLBACKRATE FLOAT, MISSEDCOUNT int , SITENAME  NVARCHAR(MAX), TOTALUNANSWEREDCALLCOUNT int, INCOMINGCALLCOUNT int, CONTACTCOUNT int," +
            "    UNSUCCESSFULCONTACTCOUNT int, CALLBACKCOUNT int, EARNEDCOMMUNICATION int, SUCCESSFULCONTACTCOUNT int, ANSWEREDCOUNT int, SITEID int," +
            "    COMPANYID int, INTERACTIONRATE float, KisaSureliGeriDunus int, UNSUCCESSFULLCALLBACK int ");

    /**
     * Closes the table variable's column list after the custom columns. The INSERT has no column
     * list, so the select list must match the declared order exactly. That is why custom names and
     * formulas are appended in the same loop order right after UNSUCCESSFULLCALLBACK. COMPANYID is
     * looked up from Sites for each site row.
     */
    private final StringBuilder query17 = new StringBuilder(" ) INSERT INTO @resultForSitePerf " +
            "SELECT GENERALSUCCESSRATE, ANSWEREDRATE, SUCCESSFULCONTACTRATE, UNSUCCESSFULCONTACTRATE, MISSEDRATE, CALLBACKRATE, " +
            "MISSEDCOUNT, SITENAME, TOTALUNANSWEREDCALLCOUNT, INCOMINGCALLCOUNT, CONTACTCOUNT, UNSUCCESSFULCONTACTCOUNT, " +
            "CALLBACKCOUNT, EARNEDCOMMUNICATION, SUCCESSFULCONTACTCOUNT, ANSWEREDCOUNT, SITEID, (SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = tb2.SITEID) AS COMPANYID, INTERACTIONRATE, KisaSureliGeriDunus, UNSUCCESSFULLCALLBACK ");

    /**
     * Sums per-user rows by DEFAULTSITEID and inner-joins Sites with SITEID > 0, which drops users
     * without a valid site. Rates are recomputed from the site sums and are 0 on a zero base.
     * GENERALSUCCESSRATE is 100 when there are no contacts but successes or earned calls exist.
     * ANSWEREDRATE simplifies to ANSWEREDCOUNT / CONTACTCOUNT, for example 20 incoming, 8
     * unanswered and 16 contacts give 75. The closing SELECT * is where the value filter, ORDER BY
     * and paging attach.
     */
    private final StringBuilder query18 = new StringBuilder(" FROM (SELECT * FROM " +
            "(SELECT SITENAME, SITEID, TOTALUNANSWEREDCALLCOUNT, CASE WHEN CONTACTCOUNT != 0 " +
            "THEN ((CAST((SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) AS float) / CAST(CONTACTCOUNT AS float)) * 100) " +
            "ELSE CASE WHEN (SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) > 0 THEN 100 ELSE 0 END END AS GENERALSUCCESSRATE, " +
            "INCOMINGCALLCOUNT, CONTACTCOUNT, UNSUCCESSFULCONTACTCOUNT, CALLBACKCOUNT, SUCCESSFULCONTACTCOUNT, ANSWEREDCOUNT, EARNEDCOMMUNICATION, " +
            "CASE WHEN CONTACTCOUNT != 0 THEN (CAST(INCOMINGCALLCOUNT AS float) - CAST(TOTALUNANSWEREDCALLCOUNT AS float)) / CAST(CONTACTCOUNT AS float) * 100 " +
            "ELSE 0 END AS ANSWEREDRATE, " +
            "CASE WHEN CONTACTCOUNT != 0 THEN (CAST(SUCCESSFULCONTACTCOUNT AS float) / CAST(CONTACTCOUNT AS float)) * 100 " +
            "ELSE 0 END AS SUCCESSFULCONTACTRATE, " +
            "CASE WHEN CONTACTCOUNT != 0 THEN (CAST(UNSUCCESSFULCONTACTCOUNT AS float)  / CAST(CONTACTCOUNT AS float) ) * 100 " +
            "ELSE 0 END AS UNSUCCESSFULCONTACTRATE, " +
            "CASE WHEN MISSEDCOUNT != 0 THEN (CAST(CALLBACKCOUNT AS float) / CAST(MISSEDCOUNT AS float)) * 100 " +
            "ELSE 0 END AS CALLBACKRATE, " +
            "MISSEDCOUNT, CASE WHEN CONTACTCOUNT != 0 THEN (CAST(MISSEDCOUNT AS float) / CAST(CONTACTCOUNT AS float) ) * 100 " +
            "ELSE 0 END AS MISSEDRATE, " +
            "CASE WHEN (CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST((ANSWEREDCOUNT + (CALLBACKCOUNT - KisaSureliGeriDunus) + EARNEDCOMMUNICATION) AS FLOAT) / CONTACTCOUNT) * 100 ) END AS INTERACTIONRATE, KisaSureliGeriDunus, UNSUCCESSFULLCALLBACK FROM" +
            "(SELECT DEFAULTSITEID, SUM(MISSEDCOUNT) AS MISSEDCOUNT, " +
            "SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, SUM(TOTALUNANSWEREDCALLCOUNT) AS TOTALUNANSWEREDCALLCOUNT, " +
            "SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, " +
            "SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(KisaSureliGeriDunus) AS KisaSureliGeriDunus, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK " +
            "FROM (SELECT * FROM #sitePerformanceTempTable2 WHERE (CONTACTCOUNT > 0 OR EARNEDCOMMUNICATION > 0)) tb3 GROUP BY DEFAULTSITEID) " +
            "tb INNER JOIN Sites ON Sites.SITEID = tb.DEFAULTSITEID WHERE SITEID > 0) " +
            "tb " +
            ")tb2 SELECT * FROM @resultForSitePerf");


    /**
     * Grand totals over every site row left after the value filter. COUNT(*) is the row count for
     * paging. Rates are ratios of sums, not averages of site rates: sites answering 1 of 2 and 9
     * of 10 give 10/12 = 83.33, not 70. INTERACTIONRATE = (answered + callbacks −
     * KisaSureliGeriDunus + earned) / contacts × 100, for example (8 + 3 − 1 + 2) / 16 = 75.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS count, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, " +
            "SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 " +
            "ELSE ((CAST(SUM(ANSWEREDCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS ANSWEREDRATE, " +
            "SUM(MISSEDCOUNT) AS MISSEDCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 " +
            "ELSE ((CAST(SUM(MISSEDCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS MISSEDRATE, " +
            "SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, " +
            "CASE WHEN SUM(MISSEDCOUNT)=0 THEN 0 " +
            "ELSE ((CAST(SUM(CALLBACKCOUNT) AS FLOAT)/SUM(MISSEDCOUNT)) * 100 ) END AS CALLBACKRATE, " +
            "SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
            "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 " +
            "ELSE ((CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS UNSUCCESSFULCONTACTRATE, " +
            "SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT," +
            "SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
            " CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 " +
            "ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS SUCCESSFULCONTACTRATE," +
            " CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 " +
            "ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT+EARNEDCOMMUNICATION) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS GENERALSUCCESSRATE, CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + (CALLBACKCOUNT - KisaSureliGeriDunus) + EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, SUM(KisaSureliGeriDunus) AS KisaSureliGeriDunus ");

    /**
     * The totals read the same table variable the page reads, and countQueryBuilder appends the
     * same min/max value filter after it, so both queries see the same set of sites.
     */
    private final StringBuilder closeCount = new StringBuilder(" FROM @resultForSitePerf ");

    /**
     * Returns a map with "list", the page of site entities, and "count", a PerformanceReportCounts
     * with the grand totals. The page query runs first because the count script is derived from
     * the page script's text.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request, Boolean isLeaveDaysExcluded) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The script is built once here and is used for both queries.
        StringBuilder query = queryCreator(request, isLeaveDaysExcluded);
        boolean noTimeout = timeoutReportsUtility.isNoTimeoutEnabled(request);

        // Maps each site row of the page. runWithTimeout receives the noTimeout flag worked out
        // above, and the list is ready before the count query starts.
        final List<PerformanceReportNuxtEntity> list = timeoutReportsUtility.runWithTimeout(() -> jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            // At most five optional slots are mapped. With seven custom columns all five are
            // filled; with two, optional3 to optional5 stay null.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

            ReportModel tmp = new ReportModel();
            // Reads the custom column values of this row into tmp; the final flag is false here
            // and true for the grand-total row.
            PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);
            String siteName = resultSet.getString("SITENAME");
            // When name trimming is requested and the site name has a comma, only the text after
            // the first comma is kept, trimmed: "North, Branch 2" becomes "Branch 2".
            String organization = request.getCompanyNameTrim() && siteName.contains(",") ? siteName.substring(siteName.indexOf(",") + 1).trim() : siteName;
            // A null SITEID gives a null action value, while id below reads the same column with
            // getLong, which turns SQL NULL into 0.
            Long value = resultSet.getObject("SITEID") == null ? null : resultSet.getLong("SITEID");

            // Every rate that is exactly 0 is shown as "-". Other rates are formatted with the
            // requested number of decimals and get a "%" suffix. Counts pass through unchanged.
            return PerformanceReportNuxtEntity.builder()
                    .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT"))
                    .contactCount(resultSet.getInt("CONTACTCOUNT"))
                    .answeredCallCount(resultSet.getInt("ANSWEREDCOUNT"))
                    .answeredCallRate(resultSet.getDouble("ANSWEREDRATE") == 0 ? "-" : (Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("ANSWEREDRATE")), request.getDigitsAfterFloatPoint())).concat("%"))
                    .missed(resultSet.getInt("MISSEDCOUNT"))
                    .missedRate(resultSet.getDouble("MISSEDRATE") == 0 ? "-" : (Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("MISSEDRATE")), request.getDigitsAfterFloatPoint())).concat("%"))
                    .callBackCount(resultSet.getInt("CALLBACKCOUNT"))
                    .callBackRate(resultSet.getDouble("CALLBACKRATE") == 0 ? "-" : (Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("CALLBACKRATE")), request.getDigitsAfterFloatPoint())).concat("%"))
                    .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                    .unsuccessfulContactRate(resultSet.getDouble("UNSUCCESSFULCONTACTRATE") == 0 ? "-" : (Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("UNSUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint())).concat("%"))
                    .unsuccessfulCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                    .fraudCallBack(resultSet.getInt("KisaSureliGeriDunus"))
                    .totalUnansweredCallCount(resultSet.getInt("TOTALUNANSWEREDCALLCOUNT"))
                    .interactionRate(resultSet.getDouble("INTERACTIONRATE") == 0 ? "-" : (Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("INTERACTIONRATE")), request.getDigitsAfterFloatPoint())).concat("%"))
                    .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT"))
                    .earnedCommunication(resultSet.getInt("EARNEDCOMMUNICATION"))
                    .successfulContactRate(resultSet.getDouble("SUCCESSFULCONTACTRATE") == 0 ? "-" : (Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("SUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint())).concat("%"))
                    .generalSuccessRate(resultSet.getDouble("GENERALSUCCESSRATE") == 0 ? "-" : (Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("GENERALSUCCESSRATE")), request.getDigitsAfterFloatPoint())).concat("%"))
                    .organization(ActionableData.builder().text(organization).values(ReportUtility.buildActionableDataValue("organization", "site", organization, value)).build())
                    .id(resultSet.getLong("SITEID"))
                    .companyId(resultSet.getLong("COMPANYID"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .build();
        }), noTimeout);

        //COUNT QUERY
        String countQueryToExecute = query.substring(0, query.lastIndexOf("SELECT *")) + countQueryBuilder(request);
        // lastIndexOf finds the script's final SELECT * FROM @resultForSitePerf. Everything from
        // there on is dropped, including the value filter, ORDER BY and OFFSET/FETCH, and the
        // aggregate from countQueryBuilder replaces it. This works only while no later "SELECT *"
        // appears in the page script.
        getLogger().trace("QUERY:: {}", countQueryToExecute);

        // queryForObject expects exactly one row, which the aggregate without GROUP BY always
        // returns, even when no site remains.
        PerformanceReportCounts counts = jdbcTemplate.queryForObject(countQueryToExecute, (resultSet, rowNum) -> {
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);

            ReportModel tmp = new ReportModel();
            // Fills the grand-total collector rather than the per-row one; the slots are read with
            // the same five-column cap as in the page mapper.
            PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, true);

            return PerformanceReportCounts.builder()
                    .rowCount(resultSet.getLong("count"))
                    .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT"))
                    .contactCount(resultSet.getInt("CONTACTCOUNT"))
                    .answeredContactCount(resultSet.getInt("ANSWEREDCOUNT"))
                    .answeredContactRatio(resultSet.getDouble("ANSWEREDRATE"))
                    .missedCount(resultSet.getInt("MISSEDCOUNT"))
                    .missedRatio(resultSet.getDouble("MISSEDRATE"))
                    .callBackCount(resultSet.getInt("CALLBACKCOUNT"))
                    .callBackRatio(resultSet.getDouble("CALLBACKRATE"))
                    .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                    .unsuccessfulContactRatio(resultSet.getDouble("UNSUCCESSFULCONTACTRATE"))
                    .unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                    .shortCallBack(resultSet.getInt("KisaSureliGeriDunus"))
                    .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT"))
                    .earnedCount(resultSet.getInt("EARNEDCOMMUNICATION"))
                    .successfulContactRatio(resultSet.getDouble("SUCCESSFULCONTACTRATE"))
                    .totalSuccessRatio(resultSet.getDouble("GENERALSUCCESSRATE"))
                    .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });

        // Both entries are always set; the list may be empty while the totals row still exists.
        result.put("list", list);
        result.put("count", counts);

        return result;
    }

    private StringBuilder countQueryBuilder(CallListReportNuxtRequest request) {
        StringBuilder query = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                // Each custom column adds its grand-total formula under the alias GRANDTOTAL plus
                // its placeholder name; placeholder optional1 gives GRANDTOTALoptional1.
                customGrandTotalColumnNames
                        .append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // The value filter is built with the same arguments as in queryCreator, so the totals
        // filter the rows the page does.
        query.append(countQuery)
                .append(customGrandTotalColumnNames)
                .append(closeCount)
                .append(PerformanceReportNuxtUtil.unitMinMaxValueFilterWhereClause(request, true, false));
        getLogger().debug("QUERY::  " + query);
        return query;
    }

    /**
     * Assembles the whole page script in the order the temp tables depend on each other. Marker
     * replacement and the department filter run on the finished text, because they search it. The
     * leave step comes last.
     */
    private StringBuilder queryCreator(CallListReportNuxtRequest request, Boolean isLeaveDaysExcluded) {
        // The property value must be exactly "1" to add the internal branch of the user list; any
        // other value leaves it out.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // Controls four places: the group-call union members, emptying #extusers, the SHAREDINDEX
        // = 1 limits and the group-call callback branches.
        boolean includeGroupCalls = contactReportUtil.doesIncludeGroupCalls(request);
        boolean includeSameUnit = contactReportUtil.doesIncludeSameUnit(request);
        // Applied to the final result in both this script and the count tail, so page and totals
        // use the same filter.
        StringBuilder valueFilterString = PerformanceReportNuxtUtil.unitMinMaxValueFilterWhereClause(request, true, false);
        // Supplies the per-table filter fragments. Each fragment is written with a table prefix
        // that is stripped below wherever the target SELECT names the table without that alias.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customColumnNameAndDataTypes = new StringBuilder();

        // One loop builds three lists from the same definitions: the formulas with their aliases
        // for the INSERT, the plain names, and the names with SQL types for the table variable.
        // Their shared order keeps the INSERT columns aligned with the declared ones.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" AS ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());

                // A base type of "double" makes the column float. Any other value, including null,
                // makes it int, so fractional values of other custom columns are truncated when
                // stored.
                if (Objects.nonNull(customColumnDefinition.getBaseColumnDataType()) && customColumnDefinition.getBaseColumnDataType().equals("double"))
                    customColumnNameAndDataTypes.append(", ").append(customColumnDefinition.getColumnPlaceholderName()).append(" float ");
                else
                    customColumnNameAndDataTypes.append(", ").append(customColumnDefinition.getColumnPlaceholderName()).append(" int ");
            }
        }

        // The drops must come first so that each CREATE TABLE below starts from a fresh table in
        // the session.
        query.append(clearTempTables)
                .append(query1);

        // The internal branch must come before query2 because it ends with UNION and relies on
        // query2 to supply the next SELECT.
        if (includeInternal) {
            query.append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3);

            // The same-unit restriction here applies to the user list only; the internal counts
            // check it again further down.
            if (!includeSameUnit) {
                query.append(withoutGroupCalls1);
            }

            query.append(internalQuery4)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery5);
        }

        // The base union members are always appended; query3 and query4 each follow their filter
        // fragment, so the fragment order here must match the SQL text.
        query.append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4);

        // Appended after query4 because groupCallQuery1 starts with its own UNION.
        if (includeGroupCalls) {
            query.append(groupCallQuery1)
                    .append(clause.getOutgoing().toString().replace("oc.", ""))
                    .append(groupCallQuery2)
                    .append(clause.getInts().toString().replace("ints.", ""))
                    .append(groupCallQuery3);
        }

        // Always closes the union and builds #extusers, even when group calls are off.
        query.append(query5)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query6);

        // Placed right after query6 so that #extusers is emptied before any statement that could
        // read it.
        if (!includeGroupCalls) {
            query.append(withoutGroupCalls2);
        }

        // The incoming counts take the callback date filter with "ic." removed, and the direction
        // filter's WHERE becomes AND. Only one WHERE may open the clause that query8 then
        // continues with AND.
        query.append(query7)
                .append(clause.getW4cbDate().toString().replace("ic.", ""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                .append(query8);

        // Only without group calls, this adds the SHAREDINDEX = 1 condition to the incoming
        // counts, right after query8 and before the GROUP BY in query9.
        if (!includeGroupCalls) {
            query.append(withoutGroupCalls3);
        }

        // The internal counts use the same date fragment with the "WaitingForCallback." prefix
        // removed, and no direction filter.
        query.append(query9)
                .append(clause.getW4cbDate().toString().replace("WaitingForCallback.", ""))
                .append(query10);

        // Both extra internal-call conditions are added only when same-unit calls are excluded.
        if (!includeSameUnit) {
            query.append(withoutGroupCalls4).append(withoutGroupCalls5);
        }

        // If the directories list contains 0, a DELETE empties #internalForSitePerf right after it
        // is filled. Through COALESCE every user's IntrAll and Intr10 then become 0, and internal
        // calls drop out of every count.
        query.append(query11)
                .append(request.getDirectories() != null && request.getDirectories().contains(0) ? " DELETE FROM #internalForSitePerf" : "")
                .append(query12)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                .append(query13);

        // Group-call callback rows use the same contact date and direction filters as the main
        // callback branch, so both halves of the UNION ALL cover the same period.
        if (includeGroupCalls) {
            query.append(groupCallQuery4)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                    .append(groupCallQuery5);
        }

        // query14 must close the #w4cbForSitePerf union before the earned-count table starts; the
        // filters follow the same pattern as above.
        query.append(query14)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                .append(query15);

        // The earned-count group branch must come before query16, which opens with the ") A" that
        // closes the union.
        if (includeGroupCalls) {
            query.append(groupCallQuery6)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                    .append(groupCallQuery7);
        }

        long offset = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && (Objects.nonNull(request.getTop()) ? request.getPerPage() * request.getPage() > request.getTop() : false);

        // The page tail: custom column types go inside the open DECLARE, custom formulas go into
        // the INSERT select, and the value filter, ORDER BY and OFFSET/FETCH apply to the final
        // SELECT * of the table variable. SQL Server requires an ORDER BY for OFFSET/FETCH, which
        // setOrderAndSort always supplies.
        query.append(query16)
                .append(customColumnNameAndDataTypes)
                .append(query17)
                .append(customColumnFormulasAndNames)
                .append(query18)
                .append(valueFilterString)
                .append(" ORDER BY ")
                .append(setOrderAndSort(request))
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        // without group calls, users with SHAREDINDEX = 2 are removed from every temp table
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            // The markers are replaced on the finished text because query6 to query14 are fixed
            // strings. Each DELETE runs right after the insert into its table.
            String myQuery = query.toString();
            String userListForPerformanceReport = "DELETE FROM #userListForSitePerformanceReport WHERE USERID IN ( SELECT US.USERID  FROM #userListForSitePerformanceReport  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String extusers = "DELETE FROM #extusers WHERE USERID IN ( SELECT US.USERID  FROM #extusers  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String incomingForSitePerf = "DELETE FROM #incomingForSitePerf WHERE USERID IN ( SELECT US.USERID  FROM #incomingForSitePerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String internalForSitePerf = "DELETE FROM #internalForSitePerf WHERE USERID IN ( SELECT US.USERID  FROM #internalForSitePerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String w4cbForSitePerf = "DELETE FROM #w4cbForSitePerf WHERE USERID IN ( SELECT US.USERID  FROM #w4cbForSitePerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            // replaceAll takes a regular expression, but these marker names have no special
            // characters and no marker is a prefix of another, so each one matches only itself.
            myQuery = myQuery.replaceAll(":removeHunt1", userListForPerformanceReport);
            myQuery = myQuery.replaceAll(":removeHunt2", extusers);
            myQuery = myQuery.replaceAll(":removeHunt3", incomingForSitePerf);
            myQuery = myQuery.replaceAll(":removeHunt4", internalForSitePerf);
            myQuery = myQuery.replaceAll(":removeHunt5", w4cbForSitePerf);
            query = new StringBuilder(myQuery);
        } else {
            // With group calls every marker is replaced with an empty string. This must not be
            // skipped, because a leftover :removeHunt marker would reach the database as invalid
            // SQL.
            String myQuery = query.toString();
            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            myQuery = myQuery.replaceAll(":removeHunt3", "");
            myQuery = myQuery.replaceAll(":removeHunt4", "");
            myQuery = myQuery.replaceAll(":removeHunt5", "");
            query = new StringBuilder(myQuery);
        }

        // A non-empty department list restricts the per-user rows before the site sums: the WHERE
        // is attached to the join with Department inside the nested select of query16. A null or
        // empty list leaves every department in.
        if (Objects.nonNull(request.getDepartments()) && !request.getDepartments().isEmpty()) {
            String target = "tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID";
            int startIndex = query.indexOf(target);
            if (startIndex != -1) {
                // Example: departments [4, 9] give "WHERE DEPARTMENTID IN (4, 9)".
                String departmentIds = String.join(", ", request.getDepartments().stream().map(Object::toString).toList());
                String replacement = target + " WHERE DEPARTMENTID IN (" + departmentIds + ")";
                // Only the first occurrence of the join text is changed. If query16 stops
                // containing that exact text, the filter is silently skipped.
                query.replace(startIndex, startIndex + target.length(), replacement);
            }
        }

        // Receives the text that still contains the :removeLeave markers and returns the script
        // that is executed and logged.
        query = performanceReportUtil.addLeaveExclusionIfRequired(query, isLeaveDaysExcluded);

        getLogger().debug("QUERY::  " + query);
        return query;
    }

    /**
     * Turns the request's sort key into an ORDER BY term. A leading "-" means descending;
     * "-missedRate" becomes " MISSEDRATE DESC".
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request) {
        StringBuilder orderKey = new StringBuilder();
        boolean rev = request.getSort().startsWith("-");
        // indexOf("-") finds the leading dash at position 0, so only that first character is
        // removed.
        String sort = request.getSort().startsWith("-") ? request.getSort().substring(request.getSort().indexOf("-") + 1) : request.getSort();

        switch (sort) {
            case "organization":
                orderKey.append(" SITENAME ").append(rev ? "DESC" : "ASC");
                break;
            case "incomingCallCount":
                orderKey.append(" INCOMINGCALLCOUNT ").append(rev ? "DESC" : "ASC");
                break;
            case "contactCount":
                orderKey.append(" CONTACTCOUNT ").append(rev ? "DESC" : "ASC");
                break;
            case "answeredCallCount":
                orderKey.append(" ANSWEREDCOUNT ").append(rev ? "DESC" : "ASC");
                break;
            case "answeredCallRate":
                orderKey.append(" ANSWEREDRATE ").append(rev ? "DESC" : "ASC");
                break;
            case "missed":
                orderKey.append(" MISSEDCOUNT ").append(rev ? "DESC" : "ASC");
                break;
            case "missedRate":
                orderKey.append(" MISSEDRATE ").append(rev ? "DESC" : "ASC");
                break;
            case "callBackCount":
                orderKey.append(" CALLBACKCOUNT ").append(rev ? "DESC" : "ASC");
                break;
            case "callBackRate":
                orderKey.append(" CALLBACKRATE ").append(rev ? "DESC" : "ASC");
                break;
            case "unsuccessfulCallBack":
                orderKey.append(" UNSUCCESSFULLCALLBACK ").append(rev ? "DESC" : "ASC");
                break;
            case "fraudCallBack":
                orderKey.append(" KisaSureliGeriDunus ").append(rev ? "DESC" : "ASC");
                break;
            case "unsuccessfulContactCount":
                orderKey.append(" UNSUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
                break;
            case "unsuccessfulContactRate":
                orderKey.append(" UNSUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
                break;
            case "successfulContactCount":
                orderKey.append(" SUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
                break;
            case "earnedCommunication":
                orderKey.append(" EARNEDCOMMUNICATION ").append(rev ? "DESC" : "ASC");
                break;
            case "successfulContactRate":
                orderKey.append(" SUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
                break;
            default:
                // Unknown keys fall back to SITENAME ascending, so OFFSET/FETCH always has an
                // ORDER BY.
                if (request.isHasCustomColumnDefinitions()) {
                    // An optional key is used only if some custom column has that placeholder
                    // name, so the ORDER BY never names a column missing from the table variable.
                    // Otherwise the fallback applies.
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey.append("optional1").append(rev ? " DESC" : " ASC");
                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append("optional2").append(rev ? " DESC" : " ASC");
                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append("optional3").append(rev ? " DESC" : " ASC");
                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append("optional4").append(rev ? " DESC" : " ASC");
                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions().stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append("optional5").append(rev ? " DESC" : " ASC");
                    } else {
                        // A requested descending order is ignored on this fallback; the direction
                        // is always ASC.
                        orderKey.append(" SITENAME ").append("ASC");
                    }
                } else {
                    orderKey.append(" SITENAME ").append("ASC");
                }
        }

        return orderKey;
    }

    /**
     * All collaborators arrive through this single constructor, which Spring uses for injection;
     * none of them is replaced after construction.
     */
    public SitePerformanceReportNuxtRepository(final JdbcTemplate jdbcTemplate,
                                               final ContactReportUtil contactReportUtil,
                                               final IPropertiesRepository propertiesRepository,
                                               final PerformanceReportNuxtUtil performanceReportUtil,
                                               final TimeoutReportsUtility timeoutReportsUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
        this.performanceReportUtil = performanceReportUtil;
        this.timeoutReportsUtility = timeoutReportsUtility;
    }
}
