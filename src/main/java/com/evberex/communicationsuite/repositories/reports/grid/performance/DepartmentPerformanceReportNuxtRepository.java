/*
 * Builds and runs the SQL Server batches behind a per-department performance report and maps their
 * rows into PerformanceReportNuxtEntity objects. getCallList uses queryCreator's temp-table batch.
 * That batch collects the users involved and counts their incoming, internal and
 * waiting-for-callback records per user. It rolls those counts up per department into a table
 * variable and pages over it, then reruns the same batch prefix with countQueryBuilder's totals.
 * getCallListForDepartmentAggregation uses a single CTE query grouped WITH ROLLUP, so a TOTAL row
 * travels with the page. Both splice CallListFilterSelectorNuxt filter text into fixed field
 * fragments and share setOrderAndSort.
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
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IDepartmentPerformanceReportNuxtRepository;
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring keeps one instance of this repository for all requests. The StringBuilder fragment fields
 * are therefore only read and appended into a fresh builder per call. Appending to a field itself
 * would leak text into every later query.
 */
@Repository
public class DepartmentPerformanceReportNuxtRepository implements IDepartmentPerformanceReportNuxtRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    private IPropertiesRepository propertiesRepository;
    private PerformanceReportNuxtUtil performanceReportUtil;
    private TimeoutReportsUtility timeoutReportsUtility;
    /**
     * Drops every temp table the batch creates, if present, so a second run on the same connection
     * does not fail at CREATE TABLE. Any new temp table added to the fragments needs an entry here
     * as well.
     */
    private final StringBuilder clearTemps = new StringBuilder("IF OBJECT_ID('tempdb..#userListForDeptPerf') IS NOT NULL DROP TABLE #userListForDeptPerf; IF OBJECT_ID('tempdb..#extusers') IS NOT NULL DROP TABLE #extusers; IF OBJECT_ID('tempdb..#incomingForDeptPerf') IS NOT NULL DROP TABLE #incomingForDeptPerf; IF OBJECT_ID('tempdb..#internalForDeptPerf') IS NOT NULL DROP TABLE #internalForDeptPerf; IF OBJECT_ID('tempdb..#w4cbForDeptPerf') IS NOT NULL DROP TABLE #w4cbForDeptPerf; IF OBJECT_ID('tempdb..#w4cbForDeptPerf2') IS NOT NULL DROP TABLE #w4cbForDeptPerf2; IF OBJECT_ID('tempdb..#performanceDeptTempTable2') IS NOT NULL DROP TABLE #performanceDeptTempTable2; IF OBJECT_ID('tempdb..#resultForDeptPerf') IS NOT NULL DROP TABLE #resultForDeptPerf;");
    /**
     * Creates #userListForDeptPerf and opens the derived table whose UNION branches, appended in
     * order by queryCreator, supply the USERIDs. query6 closes it under the alias tablo. UNION
     * rather than UNION ALL keeps each user once.
     */
    private final StringBuilder query1 = new StringBuilder("CREATE TABLE #userListForDeptPerf ( USERID bigint ); INSERT INTO #userListForDeptPerf SELECT USERID FROM( ");
    /**
     * First branch, used only when the WillAggregateWorkForPersonal property is "1". The request's
     * incoming filter, with its ic. prefix stripped, is inserted right after this fragment.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK)");
    /**
     * Keeps incoming users with CALLTYPE 3 or 5 (after excluding 6 and 7) and a nonzero group and
     * department. It then starts a UNION over internal-call end users, whose filter is inserted
     * next.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) GROUP BY USERID UNION SELECT ENDUSERID FROM Internalcalls WITH(NOLOCK)");
    /**
     * Limits internal calls to a nonzero end user other than the starter, with a nonzero end
     * department.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDUSERID != 0 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0");
    /**
     * Added only when contactReportUtil.doesIncludeSameUnit is false; it drops internal calls
     * whose starter and end share both site and department.
     */
    private final StringBuilder withoutGroup1 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Closes the internal-call branch and opens a WaitingForCallBack branch on UnitID; the W4CB
     * filter goes between this and internalQuery5.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" GROUP BY ENDUSERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Keeps callback rows with CALLTYPE 3 or 5 and UnitType 1, joins back to WaitingForCallBack
     * and groups by UnitID so each unit appears once. It ends with UNION so query2 can follow
     * directly.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID GROUP BY WaitingForCallBack.UnitID UNION");
    /**
     * Branch that is always present, over incoming users; the incoming filter is inserted after
     * it.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK)");
    /**
     * Keeps incoming rows whose CALLTYPE is neither 3 nor 5, the complement of internalQuery2,
     * then opens another WaitingForCallBack branch for the W4CB filter.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND CALLTYPE != 3 AND CALLTYPE != 5 GROUP BY USERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Same UnitType 1, CALLTYPE 3 or 5 callback selection as internalQuery5 but without a trailing
     * UNION, because both possible next fragments, groupCallQuery2 and query5, start with their
     * own.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID GROUP BY WaitingForCallBack.UnitID");
    //for include group calls
    private final StringBuilder groupCallQuery2 = new StringBuilder(" UNION SELECT USERID FROM Outgoingcalls");
    /**
     * Group-call branch for outgoing calls. It keeps only users whose department has a SHAREDINDEX
     * 2 user or whose site has a SHAREDINDEX 3 user, then starts a UNION of internal-call starters
     * whose filter follows.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND DEPARTMENTID != 0 GROUP BY Outgoingcalls.USERID UNION SELECT STARTERUSERID FROM Internalcalls");
    /**
     * Applies the same shared department or site membership to internal-call starters and requires
     * nonzero starter, starter department and end department.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder(" AND STARTERUSERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND STARTERUSERID != 0 AND ENDDEPTID != 0 AND STARTERDEPTID != 0 AND ENDDEPTID != 0 GROUP BY Internalcalls.STARTERUSERID");
    /**
     * Last UNION branch, always present, over callback units; the W4CB filter is inserted after
     * it.
     */
    private final StringBuilder query5 = new StringBuilder(" UNION SELECT UnitID FROM WaitingForCallBack");
    /**
     * Keeps callbacks with ISDIFFERENTCOMMUNICATION = 1, closes the user list as tablo and leaves
     * the :removeHunt1 marker. It then builds #extusers: for each listed user, every other user
     * with SHAREDINDEX 2 whose default department is that of one of the listed user's extensions,
     * or with SHAREDINDEX 3 in that extension's site. DISTINCT collapses pairs found through both
     * paths.
     */
    private final StringBuilder query6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND ISDIFFERENTCOMMUNICATION = 1 GROUP BY WaitingForCallBack.UnitID) tablo  :removeHunt1 CREATE TABLE #extusers (extUSERID bigint, USERID bigint); INSERT INTO #extusers SELECT DISTINCT extUSERID, USERID FROM (SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) JOIN Users u (NOLOCK) ON ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID JOIN #userListForDeptPerf t ON ue.USERID = t.USERID AND u.USERID != t.USERID WHERE u.SHAREDINDEX = 2 UNION ALL SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) JOIN Users u (NOLOCK) ON ue.SITEID = u.DEFAULTSITEID JOIN #userListForDeptPerf t ON ue.USERID = t.USERID AND u.USERID != t.USERID WHERE u.SHAREDINDEX = 3) A ");
    /**
     * After the :removeHunt2 marker, creates #incomingForDeptPerf with, per listed user, all
     * incoming rows (incALL) and those with ANSWERCODE 10 (inc10). The date and direction filters
     * are inserted after the JOIN.
     */
    private final StringBuilder query7 = new StringBuilder(" :removeHunt2 CREATE TABLE #incomingForDeptPerf (USERID bigint, incALL int, inc10 int); INSERT INTO #incomingForDeptPerf SELECT USERID, SUM(incALL) incALL, SUM(inc10) inc10  FROM (SELECT t.USERID , COUNT(*) incALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) inc10 FROM Incomingcalls inc WITH (NOLOCK) JOIN #userListForDeptPerf t ON inc.USERID = t.USERID ");
    /**
     * Same CALLTYPE, group and department conditions as the user-list branches, so the counted
     * calls line up with the users that were collected.
     */
    private final StringBuilder query8 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 ");
    /**
     * Used only without group calls; restricts counted incoming calls to users with SHAREDINDEX 1.
     */
    private final StringBuilder withoutGroupCall2 = new StringBuilder(" AND inc.USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
    /**
     * Closes the incoming aggregation, where the inner GROUP BY yields one row per user and the
     * outer SUM keeps that shape. It leaves :removeLeave1 and :removeHunt3. It then opens
     * #internalForDeptPerf, which counts internal calls per end user in the same all versus
     * ANSWERCODE 10 pattern.
     */
    private final StringBuilder query9 = new StringBuilder(" :removeLeave1 GROUP BY t.USERID) A GROUP BY A.USERID :removeHunt3 CREATE TABLE #internalForDeptPerf (USERID bigint, intrALL int, intr10 int); INSERT INTO #internalForDeptPerf SELECT USERID, SUM(intrALL) intrALL, SUM(intr10) intr10 FROM ( SELECT t.USERID , COUNT(*) intrALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) intr10 FROM Internalcalls inc WITH (NOLOCK) JOIN #userListForDeptPerf t ON inc.ENDUSERID = t.USERID ");
    /**
     * Appended when same-unit calls are not included, and reads IncludeUsersFromSameUnit from
     * Properties inside the SQL. When that value is 0, starter and end must differ in site or
     * department. Any other value imposes no restriction.
     */
    private final StringBuilder groupCallQuery5 = new StringBuilder("AND (((SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') = 0  AND  (inc.STARTERSITEID != inc.ENDSITEID OR inc.STARTERDEPTID != inc.ENDDEPTID)) OR (SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') != 0)");
    /**
     * Without group calls, counts only internal calls that end at SHAREDINDEX 1 users.
     */
    private final StringBuilder withoutGroupCall3 = new StringBuilder(" AND inc.ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1)");
    /**
     * Requires a nonzero end user and department, leaves :removeLeave2 and closes
     * #internalForDeptPerf with the same per-user SUM wrapper as the incoming table.
     */
    private final StringBuilder query10 = new StringBuilder(" AND ENDUSERID != 0 AND ENDDEPTID != 0 :removeLeave2 GROUP BY t.USERID) A GROUP BY A.USERID");
    /**
     * After :removeHunt4, creates #w4cbForDeptPerf per unit user. w4cbALL counts all rows, W4CBCB
     * rows with a success time or an OutUnsuccess mark, and W4CBSuccessCB only the successful
     * ones. UNSUCCESSFULLCALLBACK counts rows with only OutUnsuccess, and FRAUDCALLBACK rows with
     * neither but a FraudTime. Example: a row with OutUnsuccess set and no success time adds 1 to
     * w4cbALL, W4CBCB and UNSUCCESSFULLCALLBACK. query15 takes EARNEDCOMMUNICATION from
     * #w4cbForDeptPerf2, not from this table.
     */
    private final StringBuilder query11 = new StringBuilder(" :removeHunt4 CREATE TABLE #w4cbForDeptPerf (USERID bigint, w4cbALL int, W4CBCB int,  W4CBSuccessCB int, EARNEDCOMMUNICATION int, UNSUCCESSFULLCALLBACK int, FRAUDCALLBACK int); INSERT INTO #w4cbForDeptPerf SELECT USERID, SUM(w4cbALL) w4cbALL, SUM(W4CBCB) W4CBCB, SUM(W4CBSuccessCB) W4CBSuccessCB, SUM(EARNEDCOMMUNICATION) EARNEDCOMMUNICATION, SUM(UNSUCCESSFULLCALLBACK) UNSUCCESSFULLCALLBACK, SUM(FRAUDCALLBACK) FRAUDCALLBACK FROM (SELECT t.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) EARNEDCOMMUNICATION, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) UNSUCCESSFULLCALLBACK, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) FRAUDCALLBACK FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN #userListForDeptPerf t ON wcb.UnitID = t.USERID ");
    /**
     * Skips rows with ISDIFFERENTCOMMUNICATION = 1 (null counts as 0) and keeps UnitType 1 units
     * with SHAREDINDEX 1. It leaves :removeLeave3 and groups per user.
     */
    private final StringBuilder query12 = new StringBuilder(" AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS null) AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) :removeLeave3 GROUP BY t.USERID");
    /**
     * With group calls, adds a second row per listed user for callbacks whose CallBackID is that
     * user and whose unit is one of its #extusers partners. EARNEDCOMMUNICATION is fixed at 0
     * here, and the outer SUM in query13 merges both rows per USERID.
     */
    private final StringBuilder groupCallQuery6 = new StringBuilder(" UNION ALL SELECT eu.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, 0 EARNEDCOMMUNICATION, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) UNSUCCESSFULLCALLBACK, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) FRAUDCALLBACK FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN #extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID ");
    /**
     * Closes the #extusers branch; its filters are inserted just before this fragment.
     */
    private final StringBuilder afterGroupCallQuery6 = new StringBuilder(" AND wcb.UnitType = 1  GROUP BY eu.USERID");
    /**
     * Closes #w4cbForDeptPerf and leaves :removeHunt5. It then creates #w4cbForDeptPerf2, counting
     * per listed user the callback rows where that user is the CallBackID.
     */
    private final StringBuilder query13 = new StringBuilder(") A GROUP BY A.USERID :removeHunt5 CREATE TABLE #w4cbForDeptPerf2 (USERID bigint, EARNEDCOMMUNICATION int); INSERT INTO #w4cbForDeptPerf2  SELECT USERID, SUM(EARNEDCOMMUNICATION) EARNEDCOMMUNICATION FROM (SELECT t.USERID , COUNT(*) EARNEDCOMMUNICATION FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN #userListForDeptPerf t ON wcb.CallBackID = t.USERID  ");
    /**
     * Counts only rows with a successful callback time on UnitType 1 units whose user has
     * SHAREDINDEX 1.
     */
    private final StringBuilder query14 = new StringBuilder(" AND SuccessfulCallBackTime IS NOT NULL AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) GROUP BY t.USERID");
    /**
     * With group calls, also credits rows called back by a listed user to the unit (UnitID)
     * itself, with no success-time condition. These rows join the same outer SUM.
     */
    private final StringBuilder groupCallQuery7 = new StringBuilder(" UNION ALL SELECT wcb.UnitID, COUNT(*) EARNEDCOMMUNICATION FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN #userListForDeptPerf t ON wcb.CallBackID = t.USERID ");
    private final StringBuilder groupCallQuery8 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY wcb.UnitID");
    private final StringBuilder query15 = new StringBuilder(" ) A GROUP BY A.USERID CREATE TABLE #performanceDeptTempTable2      (  W4CBAll                    bigint,  DEPARTMENTNAME             NVARCHAR(MAX),  DEFAULTSITEID              bigint,  DEFAULTCOMPANYID           bigint,  Kisi                       NVARCHAR(MAX),  INCOMINGCALLCOUNT           bigint,  TOTALUNANSWEREDCALLCOUNT             bigint,  DEFAULTDEPARTMENTID        bigint,  CONTACTCOUNT             bigint,  ANSWEREDCOUNT            bigint,  CevaplamaOrani             float,  UNSUCCESSFULCONTACTCOUNT    bigint,  UNSUCCESSFULCONTACTRATE     float,  MISSEDRATE float,  MISSEDCOUNT      bigint,  CALLBACKCOUNT            bigint,  CALLBACKRATE             float,  SUCCESSFULCONTACTCOUNT       bigint,  SUCCESSFULCONTACTRATE        float,  USERID                     bigint,  EARNEDCOMMUNICATION                  bigint,  [SITEID]                   [int],  [SITENAME]                 [nvarchar](150) NULL,  [DESCRIPTION]              [ntext]         NULL,  [USTSITEID]                [int]           NULL,  [COMPANYID]                [int]           NULL,  [STATUS]                   [char](1)       NULL,  [PBXID]                    [int]           NULL,  [EXTSTART]                 [nvarchar](10)  NULL,  [EXTEND]                   [nvarchar](10)  NULL,  [SUPPORTNAME]              [nvarchar](50)  NULL,  [SUPPORTTEL]               [nvarchar](15)  NULL,  [PERSONINCHARGE]           [nvarchar](25)  NULL,  [PERSONGSM]                [nvarchar](15)  NULL,  [DEFAULTPRICEGROUP]        [int]           NULL,  [SITETAG]                  [nvarchar](50)  NULL,  [SITECODE]                 [nvarchar](50)  NULL,  [SITECOUNTRYCODE]          [int]           NULL,  [SITEAREACODE]             [int]           NULL,  [UNIFIEDUNDEFINEDUSERS]    [bit]           NULL,  [UNIFIEDUNDEFINEDUSERID]   [bigint]        NULL,  [WORKDAYS]                 [varchar](20)   NULL,  [STARTWORKHOUR]            [time](7)       NULL,  [ENDWORKHOUR]              [time](7)       NULL,  [TIMEOUT]                  [int]           NULL,  GENERALSUCCESSRATE           float,   FRAUDCALLBACK int,   UNSUCCESSFULLCALLBACK int     ) INSERT INTO #performanceDeptTempTable2 (W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, INCOMINGCALLCOUNT, TOTALUNANSWEREDCALLCOUNT, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, CevaplamaOrani, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, MISSEDRATE, MISSEDCOUNT, CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, GENERALSUCCESSRATE, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK) SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, INCOMINGCALLCOUNT, TOTALUNANSWEREDCALLCOUNT, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, CevaplamaOrani, UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, MISSEDRATE, MISSEDCOUNT, CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, CASE WHEN CONTACTCOUNT != 0 THEN ((CAST((SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) AS float) / CAST(CONTACTCOUNT AS float)) * 100) ELSE CASE WHEN (SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) != 0 THEN 100 ELSE 0 END END AS GENERALSUCCESSRATE, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK  FROM ( SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, INCOMINGCALLCOUNT, TOTALUNANSWEREDCALLCOUNT, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, CevaplamaOrani,UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, CASE WHEN CONTACTCOUNT != 0 THEN (CAST(MISSEDCOUNT AS float) / CAST(CONTACTCOUNT AS float)) * 100 ELSE 0 END AS MISSEDRATE , MISSEDCOUNT,CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK FROM ( SELECT FIRSTNAME AS Kisi, W4CBAll, Users.USERID, EARNEDCOMMUNICATION, DEFAULTDEPARTMENTID, DEFAULTSITEID, (SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, (IncAll + IntrAll) AS INCOMINGCALLCOUNT, (W4CBAll + Inc10 + Intr10) AS CONTACTCOUNT, (Inc10 + Intr10) AS ANSWEREDCOUNT, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS CevaplamaOrani, CASE WHEN W4CBUnsuccess < 0 THEN 0 else W4CBUnsuccess END AS UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULLCALLBACK AS UNSUCCESSFULLCALLBACK, FRAUDCALLBACK AS FRAUDCALLBACK, W4CBAll AS MISSEDCOUNT, (IncUnsuccess + IntrUnsuccess) AS TOTALUNANSWEREDCALLCOUNT,CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS UNSUCCESSFULCONTACTRATE, W4CBCB AS CALLBACKCOUNT, CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS float) / CAST(W4CBAll AS float)) * 100 ELSE 100 END AS CALLBACKRATE, (Inc10 + W4CBSuccessCB + Intr10) AS SUCCESSFULCONTACTCOUNT, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS SUCCESSFULCONTACTRATE FROM ( SELECT *, (IntrAll - Intr10) AS IntrUnsuccess, (W4CBAll - W4CBSuccessCB) AS W4CBUnsuccess, (IncAll - Inc10) AS IncUnsuccess FROM ( SELECT t.USERID, COALESCE(inc.incALL,0) IncAll, COALESCE(inc.inc10, 0) Inc10, COALESCE(intr.intrALL, 0) IntrAll, COALESCE(intr.intr10,0 ) Intr10 , COALESCE(w.w4cbALL, 0) w4cbALL, COALESCE(w.W4CBCB, 0) W4CBCB, COALESCE(w.W4CBSuccessCB, 0) W4CBSuccessCB, COALESCE(w2.EARNEDCOMMUNICATION, 0) EARNEDCOMMUNICATION,  COALESCE(w.UNSUCCESSFULLCALLBACK, 0) UNSUCCESSFULLCALLBACK, COALESCE(w.FRAUDCALLBACK, 0) FRAUDCALLBACK FROM #userListForDeptPerf t JOIN Users u WITH (NOLOCK) ON t.USERID = u.USERID LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID LEFT JOIN #incomingForDeptPerf inc ON t.USERID = inc.USERID LEFT JOIN #internalForDeptPerf intr ON t.USERID = intr.USERID LEFT JOIN #w4cbForDeptPerf w ON t.USERID = w.USERID LEFT JOIN #w4cbForDeptPerf2 w2 ON t.USERID = w2.USERID) tablo) tablo4 LEFT JOIN Users WITH(NOLOCK) ON tablo4.USERID = Users.USERID) tablo2 LEFT JOIN Department WITH(NOLOCK) ON tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID) tablo3 LEFT JOIN Sites WITH(NOLOCK) ON SITEID = tablo3.DEFAULTSITEID WHERE Kisi IS NOT NULL AND (CONTACTCOUNT != 0 OR EARNEDCOMMUNICATION != 0)DECLARE @resultForDeptPerf TABLE (  GENERALSUCCESSRATE           float,  ANSWEREDRATE       float,  SUCCESSFULCONTACTRATE        float,  UNSUCCESSFULCONTACTRATE     float,  MISSEDRATE float,  CALLBACKRATE        FLOAT,  MISSEDCOUNT      int,  DEPARTMENTNAME                   NVARCHAR(MAX),  TOTALUNANSWEREDCALLCOUNT             int,  INCOMINGCALLCOUNT           int,  CONTACTCOUNT             int,  EARNEDCOMMUNICATION                  int,  UNSUCCESSFULCONTACTCOUNT    int,  CALLBACKCOUNT            int,  SUCCESSFULCONTACTCOUNT       int,  ANSWEREDCOUNT            int,  DEPARTMENTID                     int,  COMPANYID                  int, UNSUCCESSFULLCALLBACK int, FRAUDCALLBACK int, INTERACTIONRATE float ");
    /**
     * Closes the table-variable declaration and starts its INSERT. That INSERT has no column list,
     * so it matches by position. The custom formulas appended after this fragment must come in the
     * same order as the custom columns declared before it, which holds because one loop builds
     * both.
     */
    private final StringBuilder query16 = new StringBuilder(") INSERT INTO @resultForDeptPerf SELECT  GENERALSUCCESSRATE, ANSWEREDRATE, SUCCESSFULCONTACTRATE, UNSUCCESSFULCONTACTRATE, MISSEDRATE,  CALLBACKRATE, MISSEDCOUNT,DEPARTMENTNAME, TOTALUNANSWEREDCALLCOUNT, INCOMINGCALLCOUNT, CONTACTCOUNT, EARNEDCOMMUNICATION, UNSUCCESSFULCONTACTCOUNT, CALLBACKCOUNT, SUCCESSFULCONTACTCOUNT, ANSWEREDCOUNT, DEPARTMENTID,(SELECT COMPANYID FROM Department WITH(NOLOCK) WHERE Department.DEPARTMENTID = tb2.DEPARTMENTID) AS COMPANYID,  UNSUCCESSFULLCALLBACK, FRAUDCALLBACK, INTERACTIONRATE  ");
    private final StringBuilder query17 = new StringBuilder(" FROM (SELECT * FROM (SELECT DEPARTMENTNAME, DEPARTMENTID, TOTALUNANSWEREDCALLCOUNT,CASE WHEN CONTACTCOUNT != 0 THEN ((CAST((SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) AS float) / CAST(CONTACTCOUNT AS float)) * 100) ELSE  CASE WHEN (SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) > 0 THEN 100 ELSE 0 END END AS GENERALSUCCESSRATE, INCOMINGCALLCOUNT, CONTACTCOUNT, UNSUCCESSFULCONTACTCOUNT, CALLBACKCOUNT, EARNEDCOMMUNICATION, SUCCESSFULCONTACTCOUNT, ANSWEREDCOUNT, CASE WHEN CONTACTCOUNT != 0 THEN (CAST(INCOMINGCALLCOUNT AS float) - CAST(TOTALUNANSWEREDCALLCOUNT AS float)) / CAST(CONTACTCOUNT AS float) * 100 ELSE 0 END AS ANSWEREDRATE, CASE WHEN CONTACTCOUNT != 0 THEN (CAST(SUCCESSFULCONTACTCOUNT AS float) / CAST(CONTACTCOUNT AS float)) * 100 ELSE 0 END AS SUCCESSFULCONTACTRATE, CASE WHEN CONTACTCOUNT != 0 THEN (CAST(UNSUCCESSFULCONTACTCOUNT AS float)  / CAST(CONTACTCOUNT AS float) ) * 100 ELSE 0 END AS UNSUCCESSFULCONTACTRATE, CASE WHEN MISSEDCOUNT != 0 THEN (CAST(CALLBACKCOUNT AS float) / CAST(MISSEDCOUNT AS float)) * 100 ELSE 0 END AS CALLBACKRATE, CASE WHEN (CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST((ANSWEREDCOUNT + (CALLBACKCOUNT - FRAUDCALLBACK) + EARNEDCOMMUNICATION) AS FLOAT) / CONTACTCOUNT) * 100 ) END AS INTERACTIONRATE, MISSEDCOUNT, CASE WHEN CONTACTCOUNT != 0 THEN (CAST(MISSEDCOUNT AS float) / CAST(CONTACTCOUNT AS float) ) * 100 ELSE 0 END AS MISSEDRATE, UNSUCCESSFULLCALLBACK, FRAUDCALLBACK FROM(SELECT DEFAULTDEPARTMENTID, SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(TOTALUNANSWEREDCALLCOUNT) AS TOTALUNANSWEREDCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK FROM (SELECT * FROM #performanceDeptTempTable2 WHERE (CONTACTCOUNT > 0 OR EARNEDCOMMUNICATION > 0)) tb3 GROUP BY DEFAULTDEPARTMENTID) tb INNER JOIN Department ON Department.DEPARTMENTID = tb.DEFAULTDEPARTMENTID WHERE DEPARTMENTID > 0) tb )tb2 SELECT * FROM @resultForDeptPerf ");
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS count, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS ANSWEREDRATE, SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(MISSEDCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS MISSEDRATE, SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT)=0 THEN 0 ELSE ((CAST(SUM(CALLBACKCOUNT) AS FLOAT)/SUM(MISSEDCOUNT)) * 100 ) END AS CALLBACKRATE, SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS UNSUCCESSFULCONTACTRATE, SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT,SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION,  CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS SUCCESSFULCONTACTRATE, CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + (CALLBACKCOUNT - FRAUDCALLBACK) + EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT+EARNEDCOMMUNICATION) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS GENERALSUCCESSRATE ");
    /**
     * Ends the totals select; the value filter and department list are appended after it, so the
     * totals use the same rows as the list.
     */
    private final StringBuilder closeCount = new StringBuilder(" FROM @resultForDeptPerf ");

    /**
     * Opens the CTE chain of queryCreatorForDepartmentAggregation. Every CTE but the last is
     * followed by a comma, and the final SELECT follows CombinedCallCounts without one.
     */
    private final String with = "WITH ";
    /**
     * Internal calls credited to their end department. The request's internal filter is appended
     * with its first WHERE turned into AND, so this CTE's own WHERE is left open.
     */
    private final StringBuilder internalCallsData = new StringBuilder("InternalCallsData AS (SELECT ENDDEPTID AS DEPARTMENTID, ANSWERCODE, ID FROM Internalcalls WHERE ENDUSERID != 0 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0 ");
    /**
     * Skips an internal call when its end user has a leave record whose interval contains the
     * call's start time.
     */
    private final StringBuilder internalCallsExcludeLeavesClause = new StringBuilder(" AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = Internalcalls.ENDUSERID AND elr.STARTDATETIME <= Internalcalls.STARTDATETIME AND elr.ENDDATETIME >= Internalcalls.STARTDATETIME) ");
    /**
     * Incoming calls credited to their own DEPARTMENTID, with the same CALLTYPE, group and
     * department conditions as the temp-table path.
     */
    private final StringBuilder incomingCallsData = new StringBuilder("IncomingCallsData AS (SELECT DEPARTMENTID, ANSWERCODE, ID FROM Incomingcalls WHERE CALLTYPE NOT IN (6, 7) AND GROUPID != 0 AND DEPARTMENTID != 0 ");
    /**
     * Same leave exclusion as for internal calls, keyed on the incoming call's USERID.
     */
    private final StringBuilder incomingCallsExcludeLeavesClause = new StringBuilder(" AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = Incomingcalls.USERID AND elr.STARTDATETIME <= Incomingcalls.STARTDATETIME AND elr.ENDDATETIME >= Incomingcalls.STARTDATETIME) ");
    /**
     * Callback rows whose unit is a department (UnitType 2), exposed as DEPARTMENTID so they group
     * alongside the call CTEs.
     */
    private final StringBuilder w4CBData = new StringBuilder("W4CBData AS (SELECT UnitID AS DEPARTMENTID, SuccessfulCallBackTime, OutUnsuccess, CallBackID, UnitType, FraudTime FROM WaitingForCallBack WHERE CALLTYPE NOT IN (6, 7) AND UnitType = 2 ");
    /**
     * Skips a callback row when any user whose default department is the unit has a leave interval
     * containing either its FirstDateTime or its LastDateTime.
     */
    private final StringBuilder w4CBExcludeLeavesClause = new StringBuilder(" AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID IN (SELECT USERID from Users WHERE DEFAULTDEPARTMENTID = WaitingForCallBack.UnitID) AND ((WaitingForCallBack.FirstDateTime >= elr.STARTDATETIME AND WaitingForCallBack.FirstDateTime <= elr.ENDDATETIME) OR (WaitingForCallBack.LastDateTime >= elr.STARTDATETIME AND WaitingForCallBack.LastDateTime <= elr.ENDDATETIME))) ");

    /**
     * Per-department internal totals in the shared nine-column layout, with zeros for the callback
     * measures. All three count CTEs must keep the same column order, because CombinedCallCounts
     * unions them with SELECT *, which matches by position.
     */
    private final StringBuilder internalCallCounts = new StringBuilder("InternalCallCounts AS (SELECT DEPARTMENTID, COUNT(ID) AS incomingCallCount,0 AS missedCallCount, COUNT(CASE WHEN ANSWERCODE = 10 THEN 1 END) AS answeredCallCount, 0 AS successContactCount, 0 AS unsuccessContactCount, 0 AS EARNEDCOMMUNICATION, 0 AS UNSUCCESSFULLCALLBACK, 0 AS FRAUDCALLBACK from InternalCallsData GROUP BY DEPARTMENTID), ");
    private final StringBuilder incomingCallCounts = new StringBuilder("IncomingCallCounts AS (SELECT DEPARTMENTID, COUNT(ID) AS incomingCallCount,0 AS missedCallCount, COUNT(CASE WHEN ANSWERCODE = 10 THEN 1 END) AS answeredCallCount, 0 AS successContactCount, 0 AS unsuccessContactCount, 0 AS EARNEDCOMMUNICATION, 0 AS UNSUCCESSFULLCALLBACK, 0 AS FRAUDCALLBACK from IncomingCallsData GROUP BY DEPARTMENTID), ");
    /**
     * Per-department callback totals, with the call counts left at 0. missedCallCount counts every
     * row, successContactCount rows with a success time or OutUnsuccess, and unsuccessContactCount
     * rows without a success time. EARNEDCOMMUNICATION counts rows called back by another id that
     * still have no success time.
     */
    private final StringBuilder w4CBCallCounts = new StringBuilder("W4CBCallCounts AS (SELECT DEPARTMENTID,0 AS incomingCallCount, COUNT(*) AS missedCallCount,0 AS answeredCallCount, COUNT(CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL THEN 1 END) AS successContactCount, COUNT(CASE WHEN SuccessfulCallBackTime IS NULL THEN 1 END) AS unsuccessContactCount, SUM(CASE WHEN CallBackID IS NOT NULL AND CallBackID != DEPARTMENTID AND UnitType = 2 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) EARNEDCOMMUNICATION,SUM(CASE WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) UNSUCCESSFULLCALLBACK,SUM(CASE WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NOT NULL THEN 1 ELSE 0 END) FRAUDCALLBACK from W4CBData GROUP BY DEPARTMENTID), ");

    /**
     * Adds up the three sources per department. WITH ROLLUP appends one extra row, with a NULL
     * DEPARTMENTID, holding the sums over all departments.
     */
    private final StringBuilder combinedCallCounts = new StringBuilder("CombinedCallCounts AS (SELECT DEPARTMENTID, SUM(incomingCallCount) AS incomingCallCount,SUM(missedCallCount) AS missedCallCount, SUM(answeredCallCount) AS answeredCallCount, SUM(successContactCount) AS successContactCount, SUM(unsuccessContactCount) AS unsuccessContactCount, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK FROM (SELECT * FROM InternalCallCounts UNION ALL SELECT * FROM IncomingCallCounts UNION ALL SELECT * FROM W4CBCallCounts ) AS combinedData GROUP BY DEPARTMENTID WITH ROLLUP) ");
    private final StringBuilder selectAll = new StringBuilder(" SELECT * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    /**
     * Turns the rollup row into DEPARTMENTNAME TOTAL with DEPARTMENTID -1. COMPANYID becomes -1
     * whenever the joined Department gives none, which includes the rollup row. CONTACTCOUNT is
     * answered plus missed. Example: 30 answered, 10 missed, 6 callbacks and 4 unsuccessful give
     * CONTACTCOUNT 40, ANSWEREDRATE 75, MISSEDRATE 25, CALLBACKRATE 60, SUCCESSFULCONTACTCOUNT 36
     * and SUCCESSFULCONTACTRATE 90. Department ids missing from Department keep a NULL name and
     * are dropped by the final WHERE, while TOTAL stays.
     */
    private final StringBuilder departmetAggrigationMainSelect = new StringBuilder(" FROM(SELECT CASE WHEN COMPANYID IS NULL THEN -1 ELSE COMPANYID END AS COMPANYID,  CASE WHEN CombinedCallCounts.DEPARTMENTID IS NULL THEN 'TOTAL' ELSE DEPARTMENTNAME END AS DEPARTMENTNAME, CASE WHEN CombinedCallCounts.DEPARTMENTID IS NULL THEN -1 ELSE CombinedCallCounts.DEPARTMENTID END AS DEPARTMENTID, incomingCallCount AS INCOMINGCALLCOUNT, (answeredCallCount + missedCallCount) AS CONTACTCOUNT, answeredCallCount AS ANSWEREDCOUNT, CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (CAST(answeredCallCount AS DECIMAL(10, 2)) / (answeredCallCount + missedCallCount)) * 100 END AS ANSWEREDRATE, missedCallCount AS MISSEDCOUNT, CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (CAST(missedCallCount AS DECIMAL(10,2)) / (answeredCallCount + missedCallCount)) * 100 END AS MISSEDRATE, successContactCount AS CALLBACKCOUNT, CASE WHEN missedCallCount = 0 THEN 0 ELSE (CAST(successContactCount AS DECIMAL(10,2)) / missedCallCount) * 100 END AS CALLBACKRATE, unsuccessContactCount AS UNSUCCESSFULCONTACTCOUNT, CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (CAST(unsuccessContactCount AS DECIMAL(10,2)) / (answeredCallCount + missedCallCount)) * 100 END AS UNSUCCESSFULCONTACTRATE, (answeredCallCount + missedCallCount - unsuccessContactCount) AS SUCCESSFULCONTACTCOUNT, CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE (1 - (CAST(unsuccessContactCount AS DECIMAL(10,2)) / (answeredCallCount + missedCallCount))) * 100 END AS SUCCESSFULCONTACTRATE, CASE WHEN (answeredCallCount + missedCallCount) = 0 THEN 0 ELSE ((CAST((answeredCallCount + (successContactCount - FRAUDCALLBACK) + EARNEDCOMMUNICATION) AS FLOAT) / (answeredCallCount + missedCallCount)) * 100 ) END AS InteractionRate, EARNEDCOMMUNICATION, UNSUCCESSFULLCALLBACK, FRAUDCALLBACK FROM CombinedCallCounts LEFT JOIN Department ON CombinedCallCounts.DEPARTMENTID = Department.DEPARTMENTID) tmp ) report WHERE DEPARTMENTNAME IS NOT NULL");

    /**
     * Collaborators are only assigned here, so the instance holds no per-request state.
     */
    public DepartmentPerformanceReportNuxtRepository(final JdbcTemplate jdbcTemplate,
            final ContactReportUtil contactReportUtil, final IPropertiesRepository propertiesRepository,
            final PerformanceReportNuxtUtil performanceReportUtil, final TimeoutReportsUtility timeoutReportsUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
        this.performanceReportUtil = performanceReportUtil;
        this.timeoutReportsUtility = timeoutReportsUtility;
    }

    /**
     * Runs the CTE department query and maps each row, including the rollup TOTAL row, to an
     * entity. Unlike getCallList it returns only the page and issues no separate totals query.
     */
    @Override
    public List<PerformanceReportNuxtEntity> getCallListForDepartmentAggregation(CallListReportNuxtRequest request, String parameters) {
        final StringBuilder query = queryCreatorForDepartmentAggregation(request, parameters);
        // The request decides whether the timeout is skipped; the flag goes to runWithTimeout
        // together with the query supplier.
        boolean noTimeout = timeoutReportsUtility.isNoTimeoutEnabled(request);
        List<PerformanceReportNuxtEntity> list = timeoutReportsUtility.runWithTimeout(() -> jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
        {
            // At most five custom columns are surfaced; with seven definitions, optional1 to
            // optional5 are filled and the remaining two are ignored.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // Fills tmp's optional value collector from the current row; the optionalN setters
            // below read it by index.
            PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);

            String departmentName = resultSet.getString("DEPARTMENTNAME");
            // With company-name trimming on, everything up to and including the first comma is
            // cut, so "A, Sales" becomes "Sales". The name is never null here, because the query
            // keeps only rows with a DEPARTMENTNAME.
            String organization = request.getCompanyNameTrim() && departmentName.contains(",")
                    ? departmentName.substring(departmentName.indexOf(",") + 1).trim()
                    : departmentName;

            // The CASE in the main select maps the rollup NULL to -1, so this query yields -1
            // rather than null for TOTAL. The null check still keeps getLong's 0 for SQL NULL from
            // being used as an id.
            Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");

            // Each rate shows "-" when it is exactly 0. Otherwise it is the value formatted by
            // Formatter with the requested number of decimals, followed by a percent sign. The
            // TOTAL row's organization is a plain string, while other rows carry actionable data
            // for their department.
            return PerformanceReportNuxtEntity.builder()
                    .companyId(resultSet.getLong("COMPANYID"))
                    .id(resultSet.getLong("DEPARTMENTID"))
                    .organization(departmentName.equalsIgnoreCase("TOTAL") ? departmentName : ActionableData.builder()
                            .text(organization)
                            .values(ReportUtility.buildActionableDataValue("organization", "department", organization, value))
                            .build())
                    .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT"))
                    .contactCount(resultSet.getInt("CONTACTCOUNT"))
                    .answeredCallCount(resultSet.getInt("ANSWEREDCOUNT"))
                    .answeredCallRate(resultSet.getDouble("ANSWEREDRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("ANSWEREDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .missed(resultSet.getInt("MISSEDCOUNT"))
                    .missedRate(resultSet.getDouble("MISSEDRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("MISSEDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .callBackCount(resultSet.getInt("CALLBACKCOUNT"))
                    .callBackRate(resultSet.getDouble("CALLBACKRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("CALLBACKRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                    .unsuccessfulContactRate(resultSet.getDouble("UNSUCCESSFULCONTACTRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("UNSUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .unsuccessfulCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                    .fraudCallBack(resultSet.getInt("FRAUDCALLBACK"))
                    .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT"))
                    .earnedCommunication(resultSet.getInt("EARNEDCOMMUNICATION"))
                    .successfulContactRate(resultSet.getDouble("SUCCESSFULCONTACTRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("SUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .build();
        }), noTimeout);
        return list;
    }

    /**
     * Runs the temp-table batch for one page of departments, then reruns the same batch prefix
     * with the totals select. It returns the page under "list" and the totals under "count".
     */
    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request, Boolean isLeaveDaysExcluded) {
        Map<String, Object> result = new HashMap<>();
        final StringBuilder query = queryCreator(request, isLeaveDaysExcluded);
        boolean noTimeout = timeoutReportsUtility.isNoTimeoutEnabled(request);
        // Maps rows of the final SELECT * FROM @resultForDeptPerf. Unlike the aggregation mapper,
        // it also reads GENERALSUCCESSRATE, INTERACTIONRATE and TOTALUNANSWEREDCALLCOUNT, which
        // only the temp-table query produces.
        List<PerformanceReportNuxtEntity> list = timeoutReportsUtility.runWithTimeout(() -> jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
        {
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, false, false);

            String departmentName = resultSet.getString("DEPARTMENTNAME");
            // Same comma trimming as the aggregation mapper; the name comes from the INNER JOIN to
            // Department in query17.
            String organization = request.getCompanyNameTrim() && departmentName.contains(",")
                    ? departmentName.substring(departmentName.indexOf(",") + 1).trim()
                    : departmentName;

            Long value = resultSet.getObject("DEPARTMENTID") == null ? null : resultSet.getLong("DEPARTMENTID");

            // Rates follow the same zero-to-dash rule as the aggregation mapper, now including the
            // general success and interaction rates.
            return PerformanceReportNuxtEntity.builder()
                    .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT"))
                    .contactCount(resultSet.getInt("CONTACTCOUNT"))
                    .answeredCallCount(resultSet.getInt("ANSWEREDCOUNT"))
                    .answeredCallRate(resultSet.getDouble("ANSWEREDRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("ANSWEREDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .missed(resultSet.getInt("MISSEDCOUNT"))
                    .missedRate(resultSet.getDouble("MISSEDRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("MISSEDRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .callBackCount(resultSet.getInt("CALLBACKCOUNT"))
                    .callBackRate(resultSet.getDouble("CALLBACKRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("CALLBACKRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                    .unsuccessfulContactRate(resultSet.getDouble("UNSUCCESSFULCONTACTRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("UNSUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .unsuccessfulCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                    .fraudCallBack(resultSet.getInt("FRAUDCALLBACK"))
                    .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT"))
                    .earnedCommunication(resultSet.getInt("EARNEDCOMMUNICATION"))
                    .successfulContactRate(resultSet.getDouble("SUCCESSFULCONTACTRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("SUCCESSFULCONTACTRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .generalSuccessRate(resultSet.getDouble("GENERALSUCCESSRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("GENERALSUCCESSRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .interactionRate(resultSet.getDouble("INTERACTIONRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("INTERACTIONRATE")), request.getDigitsAfterFloatPoint()).concat("%"))
                    .organization(ActionableData.builder()
                            .text(organization)
                            .values(ReportUtility.buildActionableDataValue("organization", "department", organization, value))
                            .build())
                    .totalUnansweredCallCount(resultSet.getInt("TOTALUNANSWEREDCALLCOUNT"))
                    .id(resultSet.getLong("DEPARTMENTID"))
                    .companyId(resultSet.getLong("COMPANYID"))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .build();
        }), noTimeout);
        // Keeps everything before the last "SELECT *", the row-returning select at the end of
        // query17, and drops it with its filters, ORDER BY and OFFSET. The totals select takes its
        // place, so the whole temp-table batch runs a second time. Any text containing "SELECT *"
        // appended after query17 would move this split point.
        final String countQueryToExecute = query.substring(0, query.lastIndexOf("SELECT *")) + countQueryBuilder(request);
        getLogger().trace("QUERY:: {}", countQueryToExecute);
        // queryForObject expects exactly one row, and an aggregate without GROUP BY always returns
        // one. When @resultForDeptPerf is empty, count is 0 and the SUMs are NULL, which getInt
        // reads as 0.
        PerformanceReportCounts counts = jdbcTemplate.queryForObject(countQueryToExecute, (resultSet, rowNum) ->
        {
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // The last flag is true here, and the grand-total collector is read below instead of
            // the per-row one.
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
                    .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT"))
                    .earnedCount(resultSet.getInt("EARNEDCOMMUNICATION"))
                    .successfulContactRatio(resultSet.getDouble("SUCCESSFULCONTACTRATE"))
                    .totalSuccessRatio(resultSet.getDouble("GENERALSUCCESSRATE"))
                    .shortCallBack(resultSet.getInt("FRAUDCALLBACK"))
                    .unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                    .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .build();
        });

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

                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Built with the same arguments as in queryCreator; a non-empty result is treated as
        // already opening a WHERE clause, so further conditions are joined with AND.
        String valueFilterString = PerformanceReportNuxtUtil.unitMinMaxValueFilterWhereClause(request, true, true).toString();

        query.append(countQuery)
                .append(customGrandTotalColumnNames)
                .append(closeCount)
                .append(valueFilterString);

        // Limits totals to the requested department ids. Example: departments 3 and 8 with no
        // value filter append WHERE DEPARTMENTID IN (3, 8), while a null or empty list adds
        // nothing.
        if (Objects.nonNull(request.getDepartments()) && !request.getDepartments().isEmpty()) {
            if (valueFilterString.isEmpty()) {
                query.append(" WHERE");
            } else {
                query.append(" AND ");
            }

            query.append(" DEPARTMENTID IN (")
                    .append(request.getDepartments().stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(", ")))
                    .append(") ");
        }

        getLogger().debug("QUERY::  " + query);
        return query;
    }

    /**
     * Builds the one-statement CTE query for department aggregation: filtered data CTEs,
     * per-source counts, a rollup combination and a paged outer select. No temp tables are
     * involved, so no placeholder substitution follows.
     */
    private StringBuilder queryCreatorForDepartmentAggregation(CallListReportNuxtRequest request, String parameters) {
        // Leave days are excluded when the request is eligible for caching under the given
        // parameters, or when its date type is 9. This flag decides whether the NOT EXISTS leave
        // clauses are appended to each data CTE.
        boolean isLeaveDaysExcluded = performanceReportUtil.isEligibleForCache(request, parameters) || (request.getDateType() != null && request.getDateType().equals(9));

        StringBuilder valueFilterString = PerformanceReportNuxtUtil.unitMinMaxValueFilterWhereClause(request, true, true);
        // Supplies the per-table filter strings (incoming, internal, W4CB and others) used by both
        // query builders.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        // Strips the "OR UnitID IN (users of the departments)" part from the W4CB filter
        String regex = "(?i)\\s*or\\s+UnitID\\s+in\\s*\\(\\s*select\\s+USERID\\s+from\\s+Users\\s+where\\s+DEFAULTDEPARTMENTID\\s+in\\s*\\(.*?\\)\\)\\)";
        StringBuilder query = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customColumnNameAndDataTypes = new StringBuilder();
        // Each custom formula is aliased to its placeholder name and later placed in the outer
        // select, where it can refer to the computed report columns by name.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" AS ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                if (Objects.nonNull(customColumnDefinition.getBaseColumnDataType()) && customColumnDefinition.getBaseColumnDataType().equals("double")) {
                    customColumnNameAndDataTypes.append(", ")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append(" ")
                            .append("float").append(" ");
                } else {
                    customColumnNameAndDataTypes.append(", ")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append(" ")
                            .append("int").append(" ");
                }

            }
        }

        // When directories are given but none equals 2, internal calls are restricted to CALLTYPE
        // -1. A null or empty list leaves them unrestricted, and incoming and callback data are
        // never affected.
        String internalInc = "";
        if(!CollectionUtils.isEmpty(request.getDirectories()))
        {
            if(request.getDirectories().stream().noneMatch(directory -> directory == 2)){
                internalInc = " AND CALLTYPE = -1";
            }
        }

        query.append(with);

        // Only the first WHERE in the filter becomes AND, since the CTE already has its own WHERE;
        // any later WHERE, such as one inside a subquery, stays.
        StringBuilder sb = new StringBuilder(clause.getInte());
        int index = sb.indexOf("WHERE");
        if (index != -1) {
            sb.replace(index, index + "WHERE".length(), "AND");
        }

        // The inte. prefix is removed because the CTE reads Internalcalls without an alias.
        query.append(internalCallsData)
                .append(sb.toString().replace("inte.", ""))
                .append(internalInc)
                .append(isLeaveDaysExcluded ? internalCallsExcludeLeavesClause : "")
                .append("),");

        // Same first-WHERE rewrite for incoming calls, with the ic. prefix stripped below.
        sb = new StringBuilder(clause.getIncoming());
        index = sb.indexOf("WHERE");
        if (index != -1) {
            sb.replace(index, index + "WHERE".length(), "AND");
        }
        query.append(incomingCallsData)
                .append(sb.toString().replace("ic.", ""))
                .append(isLeaveDaysExcluded ? incomingCallsExcludeLeavesClause : "")
                .append("), ");

        sb = new StringBuilder(clause.getW4cb());
        index = sb.indexOf("WHERE");
        if (index != -1) {
            sb.replace(index, index + "WHERE".length(), "AND");
        }
        // The pattern consumes the department-membership subquery and the closing parenthesis of
        // its enclosing group, so ")" is put back. Example: "AND (UnitID IN (1,2) OR UnitID IN
        // (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (1,2)))" becomes "AND (UnitID IN
        // (1,2))".
        String condition = sb.toString().replaceAll(regex, ")");
        // The WaitingForCallback. prefix is removed only in this exact capitalization, as
        // String.replace is case-sensitive.
        query.append(w4CBData)
                .append(condition.replace("WaitingForCallback.", ""))
                .append(isLeaveDaysExcluded ? w4CBExcludeLeavesClause : "")
                .append("), ");

        // Count CTEs follow the data CTEs, each ending in a comma; CombinedCallCounts has none
        // because the main SELECT comes next.
        query.append(internalCallCounts)
                .append(incomingCallCounts)
                .append(w4CBCallCounts);

        query.append(combinedCallCounts);

        // Produces SELECT * FROM ( SELECT *, custom formulas FROM (...) tmp ) report. The custom
        // formulas see tmp's columns by name, and ORDER BY can use both report columns and
        // optionalN aliases.
        query.append(selectAll)
                .append(from)
                .append(selectAll)
                .append(customColumnFormulasAndNames)
                .append(departmetAggrigationMainSelect)
                .append(valueFilterString.toString());

        long sizeOfReport = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();
        // SQL Server accepts OFFSET and FETCH only after ORDER BY, so a sort term is always
        // emitted, and setOrderAndSort never returns an empty one. The TOTAL row is sorted and
        // paged together with the departments.
        query.append(" ORDER BY ")
                .append(setOrderAndSort(request))
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY ");

        getLogger().debug("QUERY::  {}", query);
        return query;
    }

    /**
     * Builds the temp-table batch for getCallList. Appends follow the SQL statement order: user
     * list, #extusers, incoming, internal, callback and earned counts, per-user metrics,
     * per-department table variable, final select. Then the :removeHunt markers are filled, the
     * hide-gained rewrites applied and leave exclusion handed to performanceReportUtil.
     */
    private StringBuilder queryCreator(CallListReportNuxtRequest request, Boolean isLeaveDaysExcluded) {
        // Only the exact property value "1" enables the internal-aggregation branches of the user
        // list.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        StringBuilder valueFilterString = PerformanceReportNuxtUtil.unitMinMaxValueFilterWhereClause(request, true, true);
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();

        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customColumnNameAndDataTypes = new StringBuilder();


        // Placeholder names and formulas are collected in the same order, keeping the declared
        // columns and the positional INSERT aligned. A base data type of "double" declares the
        // column as float; anything else, including null, declares it as int.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" AS ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                if (Objects.nonNull(customColumnDefinition.getBaseColumnDataType()) && customColumnDefinition.getBaseColumnDataType().equals("double")) {
                    customColumnNameAndDataTypes.append(", ")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append(" ")
                            .append("float").append(" ");
                } else {
                    customColumnNameAndDataTypes.append(", ")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append(" ")
                            .append("int").append(" ");
                }

            }
        }
        // The drops must precede query1 so CREATE TABLE #userListForDeptPerf always starts from a
        // clean session state.
        query.append(clearTemps).append(query1);

        // The internal branches must come before query2, because internalQuery5 ends with UNION
        // and query2 supplies the next branch. With includeInternal false, query2 is the first
        // branch.
        if (includeInternal) {
            query.append(internalQuery1).append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2).append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3);

            // The same-unit rule here is decided in Java; the later internal count decides it
            // again from the IncludeUsersFromSameUnit property inside the SQL.
            if (!contactReportUtil.doesIncludeSameUnit(request)) {
                query.append(withoutGroup1);
            }
            query.append(internalQuery4)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery5);
        }
        // The W4CB filter appears in several branches, each time with the WaitingForCallback.
        // prefix stripped because those FROM clauses name the table directly.
        query.append(query2).append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3).append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4);

        // Group-call branches add the starters of outgoing and internal calls from shared
        // departments or sites to the user list.
        if (contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(groupCallQuery2).append(clause.getOutgoing().toString().replace("oc.", ""))
                    .append(groupCallQuery3).append(clause.getInts().toString().replace("ints.", ""))
                    .append(groupCallQuery4);
        }
        // Closes the user list via query6, which also builds #extusers in the same step.
        query.append(query5).append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(query6);
        // The incoming count filter is the W4CB date clause plus the direction clause. Every WHERE
        // in the direction clause is turned into AND, and query8 continues with AND, so the date
        // clause is what opens the WHERE.
        query.append(query7).append(clause.getW4cbDate()).append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND")).append(query8);
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(withoutGroupCall2);
        }
        // The internal count reuses the W4CB date clause; the IncludeUsersFromSameUnit check and
        // the SHAREDINDEX 1 restriction follow when their conditions hold.
        query.append(query9).append(clause.getW4cbDate());
        if (!contactReportUtil.doesIncludeSameUnit(request)) {
            query.append(groupCallQuery5);
        }
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(withoutGroupCall3);
        }
        // When directories contain 0, a DELETE empties #internalForDeptPerf right after it is
        // filled, and COALESCE in query15 then turns internal counts into 0. The callback tables
        // use the contact-date clause instead of the plain date clause.
        query.append(query10)
                .append((request.getDirectories() != null && request.getDirectories().contains(0)) ? " DELETE FROM #internalForDeptPerf" : "")
                .append(query11).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                .append(query12);
        // With group calls, the #extusers callback rows get the same contact-date and direction
        // filters as the main callback rows.
        if (contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(groupCallQuery6).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                    .append(afterGroupCallQuery6);
        }
        // The earned-communication table uses the same filters in its main part and, below, in
        // groupCallQuery7.
        query.append(query13)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                .append(query14);
        if (contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(groupCallQuery7).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                    .append(groupCallQuery8);
        }

        long sizeOfReport = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();
        // query15 ends inside the DECLARE of @resultForDeptPerf, so the custom column definitions
        // land in its column list. query16 closes it, and the formulas follow in the INSERT
        // select. The value filter and department list then attach to the final SELECT.
        query.append(query15)
                .append(customColumnNameAndDataTypes)
                .append(query16)
                .append(customColumnFormulasAndNames)
                .append(query17)
                .append(valueFilterString.toString());
        // Same department-id restriction as in countQueryBuilder, so the list and the totals
        // agree.
        if (Objects.nonNull(request.getDepartments()) && !request.getDepartments().isEmpty()) {
            if (valueFilterString.isEmpty()) {
                query.append(" WHERE");
            } else {
                query.append(" AND ");
            }

            query.append(" DEPARTMENTID IN (")
                    .append(request.getDepartments().stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(", ")))
                    .append(") ");
        }

        // Paging applies only to the final select; the temp tables and the table variable always
        // hold every department.
        query
                .append(" ORDER BY ")
                .append(setOrderAndSort(request))
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY ");
        // Fill the :removeHunt placeholders; without group calls, shared users (SHAREDINDEX = 2) are removed from the temp tables
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            // Each marker sits right after the table it cleans has been filled. :removeHunt1
            // follows the user list, :removeHunt2 the #extusers insert and :removeHunt3 the
            // incoming counts. :removeHunt4 follows the internal counts (after any directories
            // DELETE), and :removeHunt5 the callback counts. The replacement strings contain no $
            // or backslash, so replaceAll inserts them literally.
            String myQuery = query.toString();

            String userListForDeptPerf = "DELETE FROM #userListForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM #userListForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String extusers = "DELETE FROM #extusers WHERE USERID IN (SELECT US.USERID  FROM #extusers  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String incomingForDeptPerf = "DELETE FROM #incomingForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM #incomingForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String internalForDeptPerf = "DELETE FROM #internalForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM #internalForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String w4cbForDeptPerf = "DELETE FROM #w4cbForDeptPerf WHERE USERID IN (SELECT US.USERID  FROM #w4cbForDeptPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            myQuery = myQuery.replaceAll(":removeHunt1", userListForDeptPerf);
            myQuery = myQuery.replaceAll(":removeHunt2", extusers);
            myQuery = myQuery.replaceAll(":removeHunt3", incomingForDeptPerf);
            myQuery = myQuery.replaceAll(":removeHunt4", internalForDeptPerf);
            myQuery = myQuery.replaceAll(":removeHunt5", w4cbForDeptPerf);

            query = new StringBuilder(myQuery);
        } else {
            String myQuery = query.toString();

            // With group calls the markers are simply removed, so shared users stay in every
            // table.
            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            myQuery = myQuery.replaceAll(":removeHunt3", "");
            myQuery = myQuery.replaceAll(":removeHunt4", "");
            myQuery = myQuery.replaceAll(":removeHunt5", "");

            query = new StringBuilder(myQuery);
        }

        // A nonzero hideGainedInUnanswered subtracts EARNEDCOMMUNICATION from the per-user
        // contact, missed and unsuccessful figures by text substitution on query15. Each quoted
        // pattern must match query15 character for character. If one of those formulas is edited,
        // its rewrite stops applying without any error.
        if (Objects.nonNull(request.getHideGainedInUnanswered()) && request.getHideGainedInUnanswered() != 0) {
            String myQuery = query.toString();

            // Example: W4CBAll 10, Inc10 20, Intr10 5 and EARNEDCOMMUNICATION 3 give CONTACTCOUNT
            // 32 instead of 35.
            myQuery = myQuery.replaceAll(Pattern.quote("(W4CBAll + Inc10 + Intr10) AS CONTACTCOUNT"), "(W4CBAll + Inc10 + Intr10 - EARNEDCOMMUNICATION) AS CONTACTCOUNT");
            // The rewritten rates also change the zero-denominator result from 100 to 0.
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS CevaplamaOrani"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - EARNEDCOMMUNICATION) AS float)) * 100 END AS CevaplamaOrani");
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS SUCCESSFULCONTACTRATE"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - EARNEDCOMMUNICATION) AS float)) * 100 END AS SUCCESSFULCONTACTRATE");

            // The subtraction of earned rows is placed in the ELSE branch of the existing check on
            // W4CBUnsuccess.
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN W4CBUnsuccess < 0 THEN 0 else W4CBUnsuccess END AS UNSUCCESSFULCONTACTCOUNT"), "CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE (W4CBUnsuccess - EARNEDCOMMUNICATION) END AS UNSUCCESSFULCONTACTCOUNT");
            // MISSEDCOUNT also drops earned rows, which carries into MISSEDRATE and the department
            // sums.
            myQuery = myQuery.replaceAll(Pattern.quote("W4CBAll AS MISSEDCOUNT"), "W4CBAll - EARNEDCOMMUNICATION AS MISSEDCOUNT");
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS UNSUCCESSFULCONTACTRATE"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - EARNEDCOMMUNICATION) = 0 THEN 0 ELSE (CAST((W4CBUnsuccess - EARNEDCOMMUNICATION) AS float) / CAST((W4CBAll + Inc10 + Intr10 - EARNEDCOMMUNICATION) AS float)) * 100 END AS UNSUCCESSFULCONTACTRATE");

            query = new StringBuilder(myQuery);
        }

        // Runs last, on text that still carries the :removeLeave1 to :removeLeave3 markers, with
        // the caller's isLeaveDaysExcluded flag.
        query = performanceReportUtil.addLeaveExclusionIfRequired(query, isLeaveDaysExcluded);

        getLogger().debug("QUERY::  " + query.toString());
        return query;
    }

    /**
     * Translates the request's sort key into an ORDER BY term. Only these fixed column names, or
     * an optionalN placeholder declared in the custom definitions, ever reach the SQL. getSort
     * must be non-null.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request) {
        StringBuilder orderKey = new StringBuilder();
        // A leading minus means descending: "-missed" gives MISSEDCOUNT DESC and "missed" gives
        // MISSEDCOUNT ASC.
        boolean rev = request.getSort().startsWith("-");
        String sort = request.getSort().startsWith("-") ? request.getSort().substring(request.getSort().indexOf("-") + 1) : request.getSort();
        switch (sort) {
            case "organization":
                orderKey.append(" DEPARTMENTNAME ").append(rev ? "DESC" : "ASC");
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
                orderKey.append(" FRAUDCALLBACK ").append(rev ? "DESC" : "ASC");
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
            // Unknown keys fall back to DEPARTMENTNAME ASC, whatever the minus sign says.
            default:
                if (request.isHasCustomColumnDefinitions()) {
                    // optionalN is accepted only when some custom definition uses that
                    // placeholder, because otherwise the alias would not exist in the query.
                    if ("optional1".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey.append("optional1").append(rev ? " DESC" : " ASC");

                    } else if ("optional2".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append("optional2").append(rev ? " DESC" : " ASC");

                    } else if ("optional3".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append("optional3").append(rev ? " DESC" : " ASC");

                    } else if ("optional4".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append("optional4").append(rev ? " DESC" : " ASC");

                    } else if ("optional5".equals(sort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append("optional5").append(rev ? " DESC" : " ASC");

                    } else {
                        // An optionalN key without a matching definition also falls back to
                        // DEPARTMENTNAME ASC.
                        orderKey.append(" DEPARTMENTNAME ASC");
                    }
                } else {
                    orderKey.append(" DEPARTMENTNAME ").append("ASC");
                }
                break;
        }
        return orderKey;
    }
}
