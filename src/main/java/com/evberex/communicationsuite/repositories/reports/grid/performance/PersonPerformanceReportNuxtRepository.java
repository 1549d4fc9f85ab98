/*
 * Builds and runs one multi-statement SQL Server batch that yields a per-user performance report
 * on calls and callback requests, plus one row of grand totals. queryCreator concatenates the
 * fixed SQL fragments held in the fields in a fixed order, splicing in filter text from
 * CallListFilterSelectorNuxt, custom column definitions and optional branches chosen from the
 * request and a property, then rewrites placeholders in the finished text. The batch fills a
 * user-list temp table, per-user count temp tables and a table variable, then reads one page from
 * the table variable. getCallList maps each row to an entity, then runs the same batch again with
 * its final SELECT replaced by countQueryBuilder's totals. Each fragment ends mid-statement where
 * the next one continues, so fragments cannot be reordered or dropped independently.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PersonPerformanceReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.TimeoutReportsUtility;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportNuxtUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose five collaborators arrive through the Lombok-generated constructor. The
 * SQL fragment fields are shared by every call but only read: each request builds a fresh
 * StringBuilder, and appending a field copies its content without changing the field.
 */
@Repository
@AllArgsConstructor
public class PersonPerformanceReportNuxtRepository implements IPersonPerformanceReportNuxtRepository, LoggerSupport {

    /**
     * propertiesRepository is read once per query build for WillAggregateWorkForPersonal, and
     * timeoutReportsUtility wraps the list query run in getCallList.
     */
    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    private IPropertiesRepository propertiesRepository;
    private PerformanceReportNuxtUtil performanceReportUtil;
    private TimeoutReportsUtility timeoutReportsUtility;


    /**
     * Drops each of the six temp tables if an earlier batch on the same connection left it behind,
     * so the CREATE TABLE statements later in the batch do not fail on an existing name; any temp
     * table added to the batch needs a matching drop here.
     */
    private final StringBuilder cleanupTempTables = new StringBuilder(
            " IF OBJECT_ID('tempdb..#userListForPersonPerformanceReport') IS NOT NULL " +
            "DROP TABLE #userListForPersonPerformanceReport; " +
            "IF OBJECT_ID('tempdb..#extusers') IS NOT NULL " +
            "DROP TABLE #extusers; " +
            "IF OBJECT_ID('tempdb..#incomingForPersPerf') IS NOT NULL " +
            "DROP TABLE #incomingForPersPerf; " +
            "IF OBJECT_ID('tempdb..#internalForPersPerf') IS NOT NULL " +
            "DROP TABLE #internalForPersPerf; " +
            "IF OBJECT_ID('tempdb..#w4cbForPersPerf') IS NOT NULL " +
            "DROP TABLE #w4cbForPersPerf; " +
            "IF OBJECT_ID('tempdb..#w4cbForPersPerf2') IS NOT NULL " +
            "DROP TABLE #w4cbForPersPerf2; ");
    /**
     * Opens the user list: the INSERT takes USERID from a derived table whose UNIONed branches
     * follow and which query6 closes with the alias tablo. Every later temp table joins to this
     * list, so a user missing here gets no row in the report.
     */
    private final StringBuilder query1 = new StringBuilder(
            "CREATE TABLE #userListForPersonPerformanceReport (USERID bigint); " +
            "INSERT INTO #userListForPersonPerformanceReport " +
            "SELECT USERID FROM (");


    /**
     * First branch of the internal-work block, used only when WillAggregateWorkForPersonal is
     * exactly "1". The incoming filter text appended after it has its ic. prefix removed and has
     * to open the WHERE clause, since internalQuery2 continues with AND.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(
            " SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * Keeps incoming rows whose CALLTYPE is 3 or 5 with non-zero group and department, then starts
     * the Internalcalls branch, which lists the receiving user (ENDUSERID).
     */
    private final StringBuilder internalQuery2 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) " +
                    "GROUP BY USERID UNION SELECT ENDUSERID FROM Internalcalls WITH(NOLOCK) ");

    /**
     * Internal calls count only when they reach a non-zero user in a non-zero department and the
     * starter is not the same user as the receiver.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(
            " AND ENDUSERID != 0 " +
                    "AND STARTERUSERID != ENDUSERID " +
                    "AND ENDDEPTID != 0  ");

    /**
     * Appended only when contactReportUtil reports that same-unit calls are excluded: the call
     * then has to cross a site or a department boundary between starter and receiver.
     */
    private final StringBuilder withoutGroup1 = new StringBuilder(
            " AND ( STARTERSITEID !=  ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Closes the internal branch and opens a WaitingForCallBack branch: the inner select tb
     * applies the W4CB clause and the conditions in internalQuery4, and the join back to
     * WaitingForCallBack with GROUP BY reduces the result to distinct UnitIDs.
     */
    private final StringBuilder internalQuery3After = new StringBuilder(
            "GROUP BY ENDUSERID, STARTERUSERID UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");

    /**
     * Ends with UNION so the always-present query2 branch follows directly; without that trailing
     * UNION two SELECTs would meet with no operator between them.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
                    "AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
                    "GROUP BY WaitingForCallBack.UnitID UNION ");


    /**
     * Always-present incoming branch; the same incoming filter follows with its ic. prefix
     * stripped, and query3 continues it with AND.
     */
    private final StringBuilder query2 = new StringBuilder(
            " SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * This branch takes incoming rows whose CALLTYPE is neither 3 nor 5, so with the internal
     * block on, the two incoming branches together cover every CALLTYPE except 6 and 7. It then
     * opens a WaitingForCallBack branch built like the one in internalQuery3After.
     */
    private final StringBuilder query3 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
            "AND GROUPID != 0 " +
            "AND DEPARTMENTID != 0 " +
            "AND CALLTYPE != 3 " +
            "AND CALLTYPE != 5 " +
            "GROUP BY USERID " +
            "UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");

    /**
     * Same CALLTYPE 3 or 5 and UnitType = 1 unit filter as internalQuery4, but with no trailing
     * UNION, because the optional group-call branches and query5 each start with their own UNION.
     */
    private final StringBuilder query4 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
            "AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
            "AND UnitType = 1 ) tb " +
            "INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
            "GROUP BY WaitingForCallBack.UnitID ");


    /**
     * Appended only when group calls are included; lists users with outgoing calls, filtered by
     * the outgoing clause with oc. removed.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(
            " UNION SELECT USERID FROM Outgoingcalls ");

    /**
     * Restricts outgoing callers to users whose default department equals that of any user with
     * SHAREDINDEX = 2, or whose default site equals that of any user with SHAREDINDEX = 3, then
     * opens the Internalcalls branch listing call starters.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
                    "AND USERID IN (SELECT USERID FROM Users " +
                    "WHERE DEFAULTDEPARTMENTID IN " +
                    "(SELECT DEFAULTDEPARTMENTID FROM Users " +
                    "WHERE SHAREDINDEX = 2) " +
                    "OR DEFAULTSITEID IN " +
                    "(SELECT DEFAULTSITEID FROM Users " +
                    "WHERE SHAREDINDEX = 3)) " +
                    "AND DEPARTMENTID != 0 " +
                    "GROUP BY Outgoingcalls.USERID " +
                    "UNION SELECT STARTERUSERID FROM Internalcalls ");

    /**
     * Applies the same department-or-site membership test to internal call starters and requires a
     * non-zero starter and non-zero departments on both ends.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(
            " AND STARTERUSERID IN (SELECT USERID FROM Users " +
                    "WHERE DEFAULTDEPARTMENTID IN " +
                    "(SELECT DEFAULTDEPARTMENTID FROM Users " +
                    "WHERE SHAREDINDEX = 2) " +
                    "OR DEFAULTSITEID IN " +
                    "(SELECT DEFAULTSITEID FROM Users " +
                    "WHERE SHAREDINDEX = 3)) " +
                    "AND STARTERUSERID != 0 " +
                    "AND ENDDEPTID != 0 " +
                    "AND STARTERDEPTID != 0 " +
                    "AND ENDDEPTID != 0 " +
                    "GROUP BY Internalcalls.STARTERUSERID ");


    /**
     * Always-present last branch of the user list: units of WaitingForCallBack rows that pass the
     * W4CB clause.
     */
    private final StringBuilder query5 = new StringBuilder(" UNION SELECT UnitID FROM WaitingForCallBack ");

    /**
     * Keeps only ISDIFFERENTCOMMUNICATION = 1 rows and closes the derived table so the user-list
     * INSERT completes, then leaves :removeHunt1 for queryCreator. #extusers pairs each listed
     * user (USERID) with every other user (extUSERID) that has SHAREDINDEX = 2 and a default
     * department matching one of the listed user's Userextension departments, or SHAREDINDEX = 3
     * and a matching site. DISTINCT collapses pairs found by both halves of the UNION ALL.
     */
    private final StringBuilder query6 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
            "AND ISDIFFERENTCOMMUNICATION = 1 " +
            "GROUP BY WaitingForCallBack.UnitID) tablo  " +
            ":removeHunt1 " +
            "CREATE TABLE #extusers (extUSERID bigint, USERID bigint); " +
            "INSERT INTO #extusers " +
            "SELECT DISTINCT extUSERID, USERID " +
            "FROM (SELECT u.USERID extUSERID, t.USERID " +
            "FROM Userextension ue (NOLOCK) " +
            "JOIN Users u (NOLOCK) ON ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "JOIN #userListForPersonPerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
            "WHERE u.SHAREDINDEX = 2 " +
            "UNION ALL " +
            "SELECT u.USERID extUSERID, t.USERID " +
            "FROM Userextension ue (NOLOCK) " +
            "JOIN Users u (NOLOCK) ON ue.SITEID = u.DEFAULTSITEID " +
            "JOIN #userListForPersonPerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
            "WHERE u.SHAREDINDEX = 3 " +
            ") A ");

    /**
     * Appended when group calls are excluded, leaving #extusers empty; the callback rows credited
     * through #extusers in groupCallQuery4 are added only when group calls are included.
     */
    private final StringBuilder withoutGroupCall1 = new StringBuilder(
            " DELETE FROM #extusers ");


    /**
     * :removeHunt2 sits right after #extusers is created, so the delete it may turn into finds
     * that table. Then, per listed user, it counts all incoming calls (incALL) and those with
     * ANSWERCODE = 10 (inc10); the outer SUM and GROUP BY in query9 collapse the inner grouping to
     * one row per user.
     */
    private final StringBuilder query7 = new StringBuilder(
            " :removeHunt2 " +
            "CREATE TABLE #incomingForPersPerf (USERID bigint, incALL int, inc10 int); " +
            "INSERT INTO #incomingForPersPerf " +
            "SELECT USERID, SUM(incALL) incALL, SUM(inc10) inc10 " +
            "FROM (SELECT t.USERID , COUNT(*) incALL " +
            ", SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) inc10 " +
            "FROM Incomingcalls inc WITH (NOLOCK) " +
            "JOIN #userListForPersonPerformanceReport t " +
            "ON inc.USERID = t.USERID ");

    /**
     * Incoming rows with no group or department are left out of the counts.
     */
    private final StringBuilder query8 = new StringBuilder(
            " AND GROUPID != 0 " +
            "AND DEPARTMENTID != 0 ");

    /**
     * Appended when group calls are excluded: only calls of users with SHAREDINDEX = 1 are
     * counted.
     */
    private final StringBuilder withoutGroupCall2 = new StringBuilder(
            " AND inc.USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");

    /**
     * :removeLeave1 stays in the inner WHERE and is still in the text when
     * addLeaveExclusionIfRequired receives the query. :removeHunt3 follows the creation of
     * #incomingForPersPerf. Internal calls are then counted for the receiving user (ENDUSERID),
     * with intrALL and intr10 built the same way as the incoming pair.
     */
    private final StringBuilder query9 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) :removeLeave1 GROUP BY t.USERID) A GROUP BY A.USERID " +
            " :removeHunt3 " +
            "CREATE TABLE #internalForPersPerf (USERID bigint, intrALL int, intr10 int); " +
            "INSERT INTO #internalForPersPerf " +
            "SELECT USERID, SUM(intrALL) intrALL, SUM(intr10) intr10 " +
            "FROM ( SELECT t.USERID , COUNT(*) intrALL " +
            ", SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) intr10 " +
            "FROM Internalcalls inc WITH (NOLOCK) " +
            "JOIN #userListForPersonPerformanceReport t " +
            "ON inc.ENDUSERID = t.USERID ");

    /**
     * :removeLeave2 is the second leave placeholder; the internal filter just before it comes from
     * clause.getInte() with inte. removed.
     */
    private final StringBuilder query10 = new StringBuilder( " AND ENDUSERID != 0 " +
            "AND ENDDEPTID != 0 :removeLeave2" );

    /**
     * Appended when same-unit calls are excluded by the request. The Properties lookup runs inside
     * SQL: with IncludeUsersFromSameUnit = 0 a call must cross a site or department, with any
     * other value the check passes, and either way the receiver must have SHAREDINDEX = 1. If the
     * key has no row, both subqueries yield NULL, both comparisons are unknown and no internal row
     * passes.
     */
    private final StringBuilder withoutGroupCall3 = new StringBuilder(
            " AND (((SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') = 0 " +
                    "  AND  (inc.STARTERSITEID != inc.ENDSITEID OR inc.STARTERDEPTID != inc.ENDDEPTID)) " +
                    "  OR (SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') != 0)" +
                    " AND inc.ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");

    /**
     * Closes the internal count statement; queryCreator may append a DELETE on
     * #internalForPersPerf directly after it.
     */
    private final StringBuilder query11 = new StringBuilder(" GROUP BY t.USERID) A GROUP BY A.USERID ");

    /**
     * :removeHunt4 follows the creation of #internalForPersPerf. Per unit it counts all rows
     * (w4cbALL), rows with a successful callback time or OutUnsuccess (W4CBCB), successful ones,
     * rows with OutUnsuccess but no success, rows with neither but a FraudTime (shortCallBack),
     * and unsuccessful rows whose CallBackID differs from the unit (gainedUnanswerd). Because the
     * success and OutUnsuccess cases split cleanly, W4CBCB always equals W4CBSuccessCB plus
     * unsuccessfullCallBack: 4 successful rows and 2 OutUnsuccess-only rows give W4CBCB 6.
     */
    private final StringBuilder query12 = new StringBuilder(
            " :removeHunt4 " +
            "CREATE TABLE #w4cbForPersPerf (USERID bigint, w4cbALL int, W4CBCB int, W4CBSuccessCB int, gainedUnanswerd int, unsuccessfullCallBack int, shortCallBack int); " +
            "INSERT INTO #w4cbForPersPerf " +
            "SELECT USERID, SUM(w4cbALL) w4cbALL, SUM(W4CBCB) W4CBCB, SUM(W4CBSuccessCB) W4CBSuccessCB, SUM(gainedUnanswerd), SUM(unsuccessfullCallBack) unsuccessfullCallBack, SUM(shortCallBack) shortCallBack " +
            "FROM ( SELECT t.USERID , COUNT(*) w4cbALL " +
            ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB " +
            ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB" +
            ", SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd" +
            ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack" +
            ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
            "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
            "JOIN #userListForPersonPerformanceReport t " +
            "ON wcb.UnitID = t.USERID ");

    /**
     * Only unit rows with ISDIFFERENTCOMMUNICATION 0 or NULL whose unit has SHAREDINDEX = 1 count
     * here; :removeLeave3 is the third leave placeholder.
     */
    private final StringBuilder query13 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
                    "AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) " +
                    "AND wcb.UnitType = 1 " +
                    "AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) :removeLeave3 GROUP BY t.USERID ");

    /**
     * Appended only with group calls: the UNION ALL adds callback rows of shared units linked in
     * #extusers, credited to the listed user whose ID is the CallBackID. The outer SUM in query14
     * adds these to the user's own rows, so 3 own rows plus 2 such rows give w4cbALL 5.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder(
            " UNION ALL " +
                    "SELECT eu.USERID , COUNT(*) w4cbALL " +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB" +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB" +
                    ", SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd" +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack" +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
                    "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
                    "JOIN #extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID ");

    /**
     * This branch has no ISDIFFERENTCOMMUNICATION or SHAREDINDEX condition, only the CALLTYPE and
     * UnitType ones.
     */
    private final StringBuilder groupCallQuery5 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY eu.USERID ");


    /**
     * :removeHunt5 follows the creation of #w4cbForPersPerf. EARNEDCOMMUNICATION counts callback
     * rows where the listed user is the CallBackID, the callback succeeded and the unit has
     * SHAREDINDEX = 1.
     */
    private final StringBuilder query14 = new StringBuilder(
            " ) A GROUP BY A.USERID " +
            " :removeHunt5 " +
            "CREATE TABLE #w4cbForPersPerf2 (USERID bigint, EARNEDCOMMUNICATION int); " +
            "INSERT INTO #w4cbForPersPerf2 " +
            "SELECT USERID, SUM(EARNEDCOMMUNICATION) EARNEDCOMMUNICATION " +
            "FROM (SELECT t.USERID , COUNT(*) EARNEDCOMMUNICATION " +
            "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
            "JOIN #userListForPersonPerformanceReport t " +
            "ON wcb.CallBackID = t.USERID ");

    /**
     * Ends with no trailing space; groupCallQuery6 and query16 both begin with a space, so the
     * GROUP BY stays separate from whichever follows.
     */
    private final StringBuilder query15 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
            "AND SuccessfulCallBackTime IS NOT NULL " +
            "AND wcb.UnitType = 1 " +
            "AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) GROUP BY t.USERID");


    /**
     * With group calls, the UNION ALL credits the unit (wcb.UnitID) rather than the caller for
     * rows whose CallBackID is a listed user, with no success-time condition; these rows reach the
     * outer sum as USERID because the first SELECT of the union names that column.
     */
    private final StringBuilder groupCallQuery6 = new StringBuilder(
            " UNION ALL SELECT wcb.UnitID , COUNT(*) EARNEDCOMMUNICATION " +
                    "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
                    "JOIN #userListForPersonPerformanceReport t " +
                    "ON wcb.CallBackID = t.USERID");

    /**
     * Also ends without a space and relies on the leading space of query16.
     */
    private final StringBuilder groupCallQuery7 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY wcb.UnitID");


    /**
     * Closes the earned count and declares the table variable that holds one finished row per
     * user. The site detail columns are declared, but the INSERT in query17 fills only SITENAME
     * among them. INTERACTIONRATE comes last with no trailing comma, so each custom column
     * declaration appended after it starts with ", ".
     */
    private final StringBuilder query16 = new StringBuilder(
            " ) A GROUP BY A.USERID " +
            "DECLARE @userDataListForPerformanceReport TABLE " +
            "( W4CBAll bigint, DEPARTMENTNAME NVARCHAR(MAX), DEPARTMENTCODE NVARCHAR(MAX), TITLE NVARCHAR(MAX), " +
            "EMPLOYEERECORDNUMBER NVARCHAR(MAX), TYPENAME NVARCHAR(100), DEFAULTSITEID bigint, " +
            "DEFAULTCOMPANYID bigint, FIRSTNAME NVARCHAR(MAX), Notes NVARCHAR(MAX), INCOMINGCALLCOUNT bigint, GelenBasarisiz bigint, DEFAULTDEPARTMENTID bigint, " +
            "CONTACTCOUNT bigint, ANSWEREDCOUNT bigint, ANSWEREDRATE float, UNSUCCESSFULCONTACTCOUNT bigint, " +
            "UNSUCCESSFULCONTACTRATE float, MISSEDRATE float, MISSEDCOUNT bigint, CALLBACKCOUNT bigint, " +
            "CALLBACKRATE float, SUCCESSFULCONTACTCOUNT bigint, SUCCESSFULCONTACTRATE float, USERID bigint, EARNEDCOMMUNICATION bigint, " +

            "  SITEID int ," +
            "     SITENAME nvarchar(150) NULL," +
            "     DESCRIPTION ntext NULL," +
            "     USTSITEID int NULL," +
            "     COMPANYID int NULL," +
            "     STATUS char(1) NULL," +
            "     PBXID int NULL," +
            "     EXTSTART nvarchar(10) NULL," +
            "     EXTEND nvarchar(10) NULL," +
            "     SUPPORTNAME nvarchar(50) NULL," +
            "     SUPPORTTEL nvarchar(15) NULL," +
            "     PERSONINCHARGE nvarchar(25) NULL," +
            "     PERSONGSM nvarchar(15) NULL," +
            "     DEFAULTPRICEGROUP int NULL," +
            "     SITETAG nvarchar(50) NULL," +
            "     SITECODE nvarchar(50) NULL," +
            "     SITECOUNTRYCODE int NULL," +
            "     SITEAREACODE int NULL," +
            "     UNIFIEDUNDEFINEDUSERS bit NULL," +
            "     UNIFIEDUNDEFINEDUSERID bigint NULL," +
            "     WORKDAYS varchar(20) NULL," +
            "     STARTWORKHOUR time(7) NULL," +
            "     ENDWORKHOUR time(7) NULL," +
            "     TIMEOUT int NULL," +

            "     GENERALSUCCESSRATE float," +
            "     FRAUDCALLBACK int," +
            "     UNSUCCESSFULLCALLBACK int," +
            "     INTERACTIONRATE float ");


    /**
     * The INSERT column order must match the SELECT list of query18 position by position,
     * including the custom column names appended after INTERACTIONRATE on both sides.
     */
    private final StringBuilder query17 = new StringBuilder(" ) INSERT INTO @userDataListForPerformanceReport " +
            "(W4CBAll, DEPARTMENTNAME, DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, TYPENAME, " +
            "DEFAULTSITEID, SITENAME, DEFAULTCOMPANYID, FIRSTNAME,  Notes, INCOMINGCALLCOUNT, " +
            "GelenBasarisiz, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, ANSWEREDRATE, " +
            "UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, MISSEDRATE, MISSEDCOUNT, " +
            "CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, " +
            "GENERALSUCCESSRATE, FRAUDCALLBACK, UNSUCCESSFULLCALLBACK, INTERACTIONRATE ");

    /**
     * GENERALSUCCESSRATE adds earned communication to successful contacts and divides by
     * CONTACTCOUNT: 9 successful plus 1 earned over 10 contacts gives 100. With no contacts it is
     * 100 when anything was successful or earned, otherwise 0. Custom formulas are appended after
     * INTERACTIONRATE and work on the columns of the derived table built in query19.
     */
    private final StringBuilder query18 = new StringBuilder(
            ") SELECT W4CBAll, DEPARTMENTNAME, DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, TYPENAME, DEFAULTSITEID, SITENAME, " +
                    "DEFAULTCOMPANYID, FIRSTNAME, Notes, INCOMINGCALLCOUNT, GelenBasarisiz, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, ANSWEREDRATE, " +
                    "UNSUCCESSFULCONTACTCOUNT, UNSUCCESSFULCONTACTRATE, MISSEDRATE, MISSEDCOUNT, CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, " +
                    "SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION, " +
                    "CASE WHEN CONTACTCOUNT != 0 THEN ((CAST((SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) AS float) / CAST(CONTACTCOUNT AS float)) * 100) ELSE CASE WHEN (SUCCESSFULCONTACTCOUNT + EARNEDCOMMUNICATION) != 0 THEN 100 ELSE 0 END END AS GENERALSUCCESSRATE, " +
                    "FRAUDCALLBACK, UNSUCCESSFULLCALLBACK,INTERACTIONRATE ");

    /**
     * Builds each user's figures in layers: the innermost select joins listed users to the temp
     * tables with COALESCE, so a user missing from one gets 0; the next adds the unsuccessful
     * differences; the next derives counts and rates and joins Users, Department and Sites for
     * names. Inc10 5, Intr10 3, W4CBAll 2 and W4CBSuccessCB 1 give CONTACTCOUNT 10, ANSWEREDCOUNT
     * 8, ANSWEREDRATE 80, SUCCESSFULCONTACTCOUNT 9, SUCCESSFULCONTACTRATE 90 and MISSEDRATE 20.
     * Most rates fall back to 100 on zero contacts, MISSEDRATE to 0. Only named users with some
     * contact or earned count are inserted.
     */
    private final StringBuilder query19 = new StringBuilder(
            " FROM ( SELECT W4CBAll, DEPARTMENTNAME, DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, TYPENAME, DEFAULTSITEID, DEFAULTCOMPANYID, FIRSTNAME, " +
                    "Notes, INCOMINGCALLCOUNT, GelenBasarisiz, DEFAULTDEPARTMENTID, CONTACTCOUNT, ANSWEREDCOUNT, ANSWEREDRATE, UNSUCCESSFULCONTACTCOUNT, " +
                    "UNSUCCESSFULCONTACTRATE, CASE WHEN CONTACTCOUNT != 0 THEN (CAST(MISSEDCOUNT AS float) / CAST(CONTACTCOUNT AS float)) * 100 ELSE 0 END AS MISSEDRATE " +
                    ", MISSEDCOUNT, CALLBACKCOUNT, CALLBACKRATE, SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, USERID, EARNEDCOMMUNICATION" +
                    ", FRAUDCALLBACK, UNSUCCESSFULLCALLBACK,INTERACTIONRATE FROM " +
                    "( SELECT FIRSTNAME AS FIRSTNAME, Users.NOTES AS Notes, TITLE, EMPLOYEERECORDNUMBER, TYPENAME, W4CBAll, Users.USERID, EARNEDCOMMUNICATION" +
                    ", DEFAULTDEPARTMENTID, DEFAULTSITEID, (SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, (IncAll + IntrAll) AS INCOMINGCALLCOUNT" +
                    ", (W4CBAll + Inc10 + Intr10) AS CONTACTCOUNT, (Inc10 + Intr10) AS ANSWEREDCOUNT" +
                    ", CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS ANSWEREDRATE" +
                    ", CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE W4CBUnsuccess END AS UNSUCCESSFULCONTACTCOUNT, unsuccessfullCallBack AS UNSUCCESSFULLCALLBACK" +
                    ", CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10 + W4CBSuccessCB + unsuccessfullCallBack + EARNEDCOMMUNICATION) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS INTERACTIONRATE" +
                    ", shortCallBack AS FRAUDCALLBACK, W4CBAll AS MISSEDCOUNT, (IncUnsuccess + IntrUnsuccess) AS GelenBasarisiz" +
                    ", CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS UNSUCCESSFULCONTACTRATE" +
                    ", W4CBCB AS CALLBACKCOUNT, CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS float) / CAST(W4CBAll AS float)) * 100 ELSE 100 END AS CALLBACKRATE" +
                    ", (Inc10 + W4CBSuccessCB + Intr10) AS SUCCESSFULCONTACTCOUNT" +
                    ", CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS SUCCESSFULCONTACTRATE " +
                    "FROM ( SELECT *, (IntrAll - Intr10) AS IntrUnsuccess, (W4CBAll - W4CBSuccessCB) AS W4CBUnsuccess, (IncAll - Inc10) AS IncUnsuccess " +
                    "FROM ( SELECT t.USERID, COALESCE(ut.TYPENAME, '-') as TYPENAME, COALESCE(inc.incALL,0) IncAll, COALESCE(inc.inc10, 0) Inc10, COALESCE(intr.intrALL, 0) IntrAll" +
                    ", COALESCE(intr.intr10,0 ) Intr10 , COALESCE(w.w4cbALL, 0) w4cbALL, COALESCE(w.W4CBCB, 0) W4CBCB" +
                    ", COALESCE(w.W4CBSuccessCB, 0) W4CBSuccessCB, COALESCE(w.gainedUnanswerd, 0) gainedUnanswerd" +
                    ", COALESCE(w2.EARNEDCOMMUNICATION, 0) EARNEDCOMMUNICATION, COALESCE(w.unsuccessfullCallBack, 0) unsuccessfullCallBack" +
                    ", COALESCE(w.shortCallBack, 0) shortCallBack " +
                    "FROM #userListForPersonPerformanceReport t JOIN Users u WITH (NOLOCK) ON t.USERID = u.USERID " +
                    "LEFT JOIN UserTypes ut WITH (NOLOCK) ON ut.ID = u.USERTYPE " +
                    "LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID " +
                    "LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID " +
                    "LEFT JOIN #incomingForPersPerf inc ON t.USERID = inc.USERID " +
                    "LEFT JOIN #internalForPersPerf intr ON t.USERID = intr.USERID " +
                    "LEFT JOIN #w4cbForPersPerf w ON t.USERID = w.USERID " +
                    "LEFT JOIN #w4cbForPersPerf2 w2 ON t.USERID = w2.USERID) tablo) tablo4 " +
                    "LEFT JOIN Users WITH(NOLOCK) ON tablo4.USERID = Users.USERID" +
                    ") tablo2 LEFT JOIN Department WITH(NOLOCK) ON tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID) tablo3 " +
                    "LEFT JOIN Sites WITH(NOLOCK) ON SITEID = tablo3.DEFAULTSITEID " +
                    "WHERE FIRSTNAME IS NOT NULL AND (CONTACTCOUNT != 0 OR EARNEDCOMMUNICATION != 0) " +
                    "SELECT * FROM (SELECT FIRSTNAME, Notes, GelenBasarisiz, USERID, DEFAULTDEPARTMENTID, DEPARTMENTNAME," +
                    "DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, TYPENAME, DEFAULTSITEID, SITENAME, DEFAULTCOMPANYID, INCOMINGCALLCOUNT, " +
                    "CONTACTCOUNT, ANSWEREDCOUNT, MISSEDCOUNT, EARNEDCOMMUNICATION, GENERALSUCCESSRATE, MISSEDRATE, ANSWEREDRATE, UNSUCCESSFULCONTACTCOUNT, " +
                    "UNSUCCESSFULCONTACTRATE, UNSUCCESSFULLCALLBACK, FRAUDCALLBACK, CALLBACKCOUNT, CALLBACKRATE, " +
                    "SUCCESSFULCONTACTCOUNT, SUCCESSFULCONTACTRATE, INTERACTIONRATE ");

    /**
     * Closes the paged read over the table variable; queryCreator then appends the value filter,
     * the department filter, ORDER BY and OFFSET/FETCH.
     */
    private final StringBuilder close = new StringBuilder(" FROM @userDataListForPerformanceReport) tablo ");

    /**
     * Totals recompute every ratio from summed counts rather than averaging per-row rates, and
     * give 0 when the summed denominator is 0: rows with 8 answered in 10 contacts and 0 answered
     * in 10 give ANSWEREDRATE 40, not the average of the two row rates. INTERACTIONRATE here uses
     * ANSWEREDCOUNT plus CALLBACKCOUNT plus EARNEDCOMMUNICATION over CONTACTCOUNT.
     */
    private final StringBuilder countQuery = new StringBuilder(
            "SELECT COUNT(*) AS count, SUM(INCOMINGCALLCOUNT) AS INCOMINGCALLCOUNT, " +
                    "SUM(CONTACTCOUNT) AS CONTACTCOUNT, SUM(ANSWEREDCOUNT) AS ANSWEREDCOUNT, " +
                    "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS ANSWEREDRATE, " +
                    "SUM(MISSEDCOUNT) AS MISSEDCOUNT, SUM(FRAUDCALLBACK) AS FRAUDCALLBACK, SUM(UNSUCCESSFULLCALLBACK) AS UNSUCCESSFULLCALLBACK, " +
                    "CASE WHEN SUM(CONTACTCOUNT) = 0 THEN 0 ELSE ((CAST(SUM(ANSWEREDCOUNT + CALLBACKCOUNT + EARNEDCOMMUNICATION) AS FLOAT) / SUM(CONTACTCOUNT)) * 100 ) END AS INTERACTIONRATE, " +
                    "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(MISSEDCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS MISSEDRATE, " +
                    "SUM(CALLBACKCOUNT) AS CALLBACKCOUNT, CASE WHEN SUM(MISSEDCOUNT)=0 THEN 0 ELSE ((CAST(SUM(CALLBACKCOUNT) AS FLOAT)/SUM(MISSEDCOUNT)) * 100 ) END AS CALLBACKRATE, " +
                    "SUM(UNSUCCESSFULCONTACTCOUNT) AS UNSUCCESSFULCONTACTCOUNT, " +
                    "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(UNSUCCESSFULCONTACTCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS UNSUCCESSFULCONTACTRATE, " +
                    "SUM(SUCCESSFULCONTACTCOUNT) AS SUCCESSFULCONTACTCOUNT, SUM(EARNEDCOMMUNICATION) AS EARNEDCOMMUNICATION, " +
                    "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS SUCCESSFULCONTACTRATE, " +
                    "CASE WHEN SUM(CONTACTCOUNT)=0 THEN 0 ELSE ((CAST(SUM(SUCCESSFULCONTACTCOUNT+EARNEDCOMMUNICATION) AS FLOAT)/SUM(CONTACTCOUNT)) * 100 ) END AS GenelBasariOrani ");

    /**
     * Totals read the whole table variable under the same filters as the list but without paging,
     * so count covers every page.
     */
    private final StringBuilder closeCount = new StringBuilder(" FROM @userDataListForPerformanceReport ");


    /**
     * Runs the paged list query, then the totals query built from the same text, and returns both
     * in one map.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest requestParams, Boolean willExcludeLeaveDays) {
        Map<String, Object> result = new HashMap<>();

        // The same string feeds both the list and the count query, so every rewrite done in
        // queryCreator also shapes the totals.
        String query = PersonPerformanceReportNuxtRepository.this.queryCreator(requestParams, willExcludeLeaveDays).toString();

        getLogger().info("Query:: {}", query);

        // The flag from the request decides whether runWithTimeout applies its limit to the list
        // query.
        boolean noTimeout = timeoutReportsUtility.isNoTimeoutEnabled(requestParams);

        List<PersonPerformanceReportNuxtEntity> list = timeoutReportsUtility.runWithTimeout(() -> jdbcTemplate.query(
                query,
                (resultSet, rowNum) -> {
                    // Caps mapped custom columns at five, matching optional1 to optional5 on the
                    // entity; a sixth definition still adds SQL columns but no entity field reads
                    // them.
                    final int numOptionalColumns = !requestParams.isHasCustomColumnDefinitions()? 0 : Math.min(requestParams.getCustomColumnDefinitions().size(), 5);
                    final ReportModel tmp = new ReportModel();
                    // Fills tmp's optional value collector from this row; the count mapper passes
                    // true as the last argument and reads the grand-total collector instead.
                    PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(requestParams, tmp, resultSet, false, false);

                    final String departmentName = resultSet.getString("DEPARTMENTNAME");
                    final String siteName = resultSet.getString("SITENAME");

                    // With company name trimming on, only the text after the first comma is kept
                    // and trimmed, so "North, Support" becomes "Support"; null names and names
                    // without a comma pass through unchanged, and the site name follows the same
                    // rule.
                    final String organization = requestParams.getCompanyNameTrim() && departmentName != null && departmentName.contains(",") ? departmentName.substring(departmentName.indexOf(",") + 1).trim() : departmentName;
                    final String site = requestParams.getCompanyNameTrim() && siteName != null && siteName.contains(",") ? siteName.substring(siteName.indexOf(",") + 1).trim() : siteName;

                    // Rates equal to exactly 0 show as "-", others go through Formatter with the
                    // requested digits plus a "%" suffix; a row with earned communication but no
                    // contacts carries ANSWEREDRATE 100 from SQL and shows as a percentage. Null
                    // TITLE and record number become null, null Notes becomes "".
                    return PersonPerformanceReportNuxtEntity.builder()
                            .name(resultSet.getString("FIRSTNAME"))
                            .department(organization)
                            .departmentCode(Objects.isNull(resultSet.getObject("DEPARTMENTCODE")) ? null : resultSet.getString("DEPARTMENTCODE"))
                            .site(site)
                            .userId(resultSet.getInt("USERID"))
                            .typeName(resultSet.getString("TYPENAME"))
                            .departmentId(resultSet.getLong("DEFAULTDEPARTMENTID"))
                            .siteId(resultSet.getLong("DEFAULTSITEID"))
                            .companyId(resultSet.getLong("DEFAULTCOMPANYID"))

                            .incomingCallCount(resultSet.getInt("INCOMINGCALLCOUNT"))
                            .contactCount(resultSet.getInt("CONTACTCOUNT"))
                            .answeredCallCount(resultSet.getInt("ANSWEREDCOUNT"))
                            .answeredCallRate(resultSet.getDouble("ANSWEREDRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("ANSWEREDRATE")), requestParams.getDigitsAfterFloatPoint()).concat("%"))

                            .missed(resultSet.getInt("MISSEDCOUNT"))
                            .missedRate(resultSet.getDouble("MISSEDRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("MISSEDRATE")), requestParams.getDigitsAfterFloatPoint()).concat("%"))

                            .callBackCount(resultSet.getInt("CALLBACKCOUNT"))
                            .callBackRate(resultSet.getDouble("CALLBACKRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("CALLBACKRATE")), requestParams.getDigitsAfterFloatPoint()).concat("%"))

                            .unsuccessfulContactCount(resultSet.getInt("UNSUCCESSFULCONTACTCOUNT"))
                            .unsuccessfulContactRate(resultSet.getDouble("UNSUCCESSFULCONTACTRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("UNSUCCESSFULCONTACTRATE")), requestParams.getDigitsAfterFloatPoint()).concat("%"))

                            .unsuccessfulCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))
                            .interactionRate(resultSet.getDouble("INTERACTIONRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("INTERACTIONRATE")), requestParams.getDigitsAfterFloatPoint()).concat("%"))

                            .fraudCallBack(resultSet.getInt("FRAUDCALLBACK"))

                            .successfulContactCount(resultSet.getInt("SUCCESSFULCONTACTCOUNT"))
                            .earnedCommunication(resultSet.getInt("EARNEDCOMMUNICATION"))
                            .successfulContactRate(resultSet.getDouble("SUCCESSFULCONTACTRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("SUCCESSFULCONTACTRATE")), requestParams.getDigitsAfterFloatPoint()).concat("%"))
                            .generalSuccessRate(resultSet.getDouble("GENERALSUCCESSRATE") == 0 ? "-" : Formatter.formatFloatingPointPercentage(String.valueOf(resultSet.getDouble("GENERALSUCCESSRATE")), requestParams.getDigitsAfterFloatPoint()).concat("%"))

                            .title(Objects.isNull(resultSet.getObject("TITLE")) ? null : resultSet.getString("TITLE"))
                            .recordNo(Objects.isNull(resultSet.getObject("EMPLOYEERECORDNUMBER")) ? null : resultSet.getString("EMPLOYEERECORDNUMBER"))
                            .notes(Objects.isNull(resultSet.getString("Notes")) ? "" : resultSet.getString("Notes"))

                            .optional1(numOptionalColumns >= 1? tmp.getOptionalValueCollector()[0] : null)
                            .optional2(numOptionalColumns >= 2? tmp.getOptionalValueCollector()[1] : null)
                            .optional3(numOptionalColumns >= 3? tmp.getOptionalValueCollector()[2] : null)
                            .optional4(numOptionalColumns >= 4? tmp.getOptionalValueCollector()[3] : null)
                            .optional5(numOptionalColumns >= 5? tmp.getOptionalValueCollector()[4] : null)
                            .build();
                }), noTimeout);


        // Reuses the temp-table setup of the list query and swaps the final SELECT for the totals
        final String countQueryToExecute = query.substring(0, query.lastIndexOf("SELECT *")) + countQueryBuilder(requestParams);
        getLogger().trace("QUERY:: {}", countQueryToExecute);

        // An aggregate SELECT without GROUP BY always returns one row, so queryForObject gets a
        // row even when no user qualifies; the SUMs are then NULL, and getInt and getDouble read
        // them as 0.
        PerformanceReportCounts counts = jdbcTemplate.queryForObject(
                countQueryToExecute, (resultSet, rowNum) -> {
                    // Same five-column cap as the list mapper, applied to the grand-total values.
                    final int numOptionalColumns = !requestParams.isHasCustomColumnDefinitions()? 0 : Math.min(requestParams.getCustomColumnDefinitions().size(), 5);
                    final ReportModel tmp = new ReportModel();
                    // Passing true as the last argument makes the helper fill the grand-total
                    // collector read by the grandTotalOptional fields below.
                    PerformanceReportNuxtUtil.CustomColumnBuilder.resolveOptionalColumnValues(requestParams, tmp, resultSet, false, true);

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
                    .totalSuccessRatio(resultSet.getDouble("GenelBasariOrani"))

                    .shortCallBack(resultSet.getInt("FRAUDCALLBACK"))
                    .unsuccessfullCallBack(resultSet.getInt("UNSUCCESSFULLCALLBACK"))

                    .interactionRate(resultSet.getDouble("INTERACTIONRATE"))
                            .grandTotalOptional1(numOptionalColumns >= 1? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                            .grandTotalOptional2(numOptionalColumns >= 2? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                            .grandTotalOptional3(numOptionalColumns >= 3? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                            .grandTotalOptional4(numOptionalColumns >= 4? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                            .grandTotalOptional5(numOptionalColumns >= 5? tmp.getGrandTotalOptionalValueCollector()[4] : null)

                    .build();
                });


        // Callers find the page of entities under "list" and the totals object under "count".
        result.put("list", list);
        result.put("count", counts);

        return result;
    }

    /**
     * Builds the totals SELECT that replaces the paged read; it has to apply the same value and
     * department filters as the tail of queryCreator so the totals describe the same set of rows
     * as the list.
     */
    private StringBuilder countQueryBuilder(CallListReportNuxtRequest requestParams){
        StringBuilder query = new StringBuilder();
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(requestParams.isHasCustomColumnDefinitions()){
            for(CustomColumnDefinition customColumnDefinition : requestParams.getCustomColumnDefinitions()){
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                // Each definition adds ", <grand total formula> GRANDTOTAL<placeholder>", so
                // placeholder optional2 yields a column named GRANDTOTALoptional2.
                customGrandTotalColumnNames.append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // Uses the same flags as queryCreator so the WHERE text matches the list query.
        String valueFilterString = PerformanceReportNuxtUtil.unitMinMaxValueFilterWhereClause(requestParams, true, true).toString();

        query.append(countQuery)
                .append(customGrandTotalColumnNames)
                .append(closeCount)
                .append(valueFilterString);

        // Department IDs are joined with ", ", so departments 4 and 9 append " DEFAULTDEPARTMENTID
        // IN (4, 9) ", after WHERE when the value filter is empty and after AND when it already
        // opened a WHERE; a null or empty list adds nothing.
        if(Objects.nonNull(requestParams.getDepartments()) && !requestParams.getDepartments().isEmpty()){
            if(valueFilterString.isEmpty()){
                query.append(" WHERE");
            } else {
                query.append(" AND ");
            }
            query.append(" DEFAULTDEPARTMENTID IN (")
                    .append(requestParams.getDepartments().stream().map(Object::toString).collect(Collectors.joining(", ")))
                    .append(") ");
        }

        getLogger().debug("QUERY::  " + query);

        return query;
    }

    /**
     * Assembles the full batch in fragment order, with each optional piece chosen from the request
     * or the property, then applies three text rewrites in turn: hunt placeholders, the optional
     * gained-unanswered adjustment and the leave exclusion.
     */
    private StringBuilder queryCreator(CallListReportNuxtRequest requestParams, Boolean willExcludeLeaveDays){
        // Only the exact property value "1" turns on the internal-work branches of the user list;
        // any other value skips them.
        boolean includeInternal = this.propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");

        // The clause object holds filter text for each source table, written with table prefixes
        // (ic., inte., oc., ints., WaitingForCallback.); they are stripped before splicing because
        // the fragments here query those tables without those aliases.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(requestParams);

        StringBuilder query = new StringBuilder();
        StringBuilder valueFilterString = PerformanceReportNuxtUtil.unitMinMaxValueFilterWhereClause(requestParams, true, true);
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customColumnNameAndDataTypes = new StringBuilder();

        // Each custom definition feeds three lists: formula AS placeholder for the SELECT in
        // query18, placeholder names for the INSERT and the final read, and name with SQL type for
        // the table variable.
        if(requestParams.isHasCustomColumnDefinitions()){
            for(CustomColumnDefinition customColumnDefinition : requestParams.getCustomColumnDefinitions()){
                customColumnFormulasAndNames.append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" AS ")
                        .append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                // A base data type of "double" declares the column as float; any other value, null
                // included, declares it as int.
                if(Objects.nonNull(customColumnDefinition.getBaseColumnDataType()) && customColumnDefinition.getBaseColumnDataType().equals("double")){
                    customColumnNameAndDataTypes.append(", ")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append(" float ");
                } else {
                    customColumnNameAndDataTypes.append(", ")
                            .append(customColumnDefinition.getColumnPlaceholderName())
                            .append(" int ");
                }
            }
        }

        // Cleanup goes first so the CREATE TABLE statements that follow find no leftover tables.
        query
                .append(cleanupTempTables)
                .append(query1);

        // Internal-work branches go before the always-present ones, and internalQuery4 ends with
        // UNION to join them.
        if(includeInternal) {
            query
                    .append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3);

            // Same-unit calls excluded means internal calls must cross a site or department.
            if(!contactReportUtil.doesIncludeSameUnit(requestParams)) {
                query.append(withoutGroup1);
            }

            // Closes the internal branch with the unit branch filtered by the W4CB clause.
            query
                    .append(internalQuery3After)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.",""))
                    .append(internalQuery4);
        }
        // Always-present incoming and unit branches of the user list.
        query
                .append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.",""))
                .append(query4);

        // Group calls add outgoing callers and internal call starters to the user list.
        if(contactReportUtil.doesIncludeGroupCalls(requestParams)){
            query
                    .append(groupCallQuery1)
                    .append(clause.getOutgoing().toString().replace("oc.",""))
                    .append(groupCallQuery2)
                    .append(clause.getInts().toString().replace("ints.",""))
                    .append(groupCallQuery3);
        }

        // Always-present final unit branch; query6 also closes the user list and builds #extusers.
        query
                .append(query5)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.",""))
                .append(query6);

        // Without group calls #extusers is emptied right after it is filled.
        if(!contactReportUtil.doesIncludeGroupCalls(requestParams)){
            query.append(withoutGroupCall1);
        }

        // Direction text is spliced only when longer than one character, with WHERE turned into
        // AND because it follows the date filter; the later callback sections append it
        // unconditionally with the same conversion.
        query
                .append(query7)
                .append(clause.getW4cbDate())
                .append(clause.getDirection().length() > 1 ? clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE","AND") : "")
                .append(query8);

        // Without group calls only users with SHAREDINDEX = 1 keep incoming counts.
        if(!contactReportUtil.doesIncludeGroupCalls(requestParams)) {
            query.append(withoutGroupCall2);
        }
        query
                .append(query9)
                .append(clause.getInte().toString().replace("inte.", ""))
                .append(query10);

        // Appended when same-unit calls are excluded; the SQL itself then consults
        // IncludeUsersFromSameUnit.
        if(!contactReportUtil.doesIncludeSameUnit(requestParams)) {
            query.append(withoutGroupCall3);
        }

        query.append(query11);

        // When a directory list is given and contains neither 2 nor 3, the internal counts are
        // deleted right after being computed, and COALESCE then reports them as 0; a null list
        // keeps them.
        if(requestParams.getDirectories() != null && !requestParams.getDirectories().contains(2) && !requestParams.getDirectories().contains(3)) {
            query.append("DELETE FROM #internalForPersPerf");
        }

        // Callback counts use the contact date filter rather than the one used for incoming calls.
        query
                .append(query12)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE","AND"))
                .append(query13);

        // Group calls add callback rows of linked shared units to each user's callback counts.
        if(contactReportUtil.doesIncludeGroupCalls(requestParams)) {
            query
                    .append(groupCallQuery4)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE","AND"))
                    .append(groupCallQuery5);
        }

        // Earned communication counts use the same contact date and direction filters.
        query
                .append(query14)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE","AND"))
                .append(query15);

        // Group calls add unit-credited earned rows with the same filters.
        if(contactReportUtil.doesIncludeGroupCalls(requestParams)) {
            query
                    .append(groupCallQuery6)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.",""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE","AND"))
                    .append(groupCallQuery7);
        }

        final long reportFetchSize = ReportHelper.delegateSizeOfReports(requestParams.getPerPage().longValue(), requestParams.getTop());
        final boolean existsTop = !requestParams.getPage().equals(1) && Objects.nonNull(requestParams.getTop()) && (requestParams.getPerPage() * requestParams.getPage() > requestParams.getTop());

        // Custom pieces go in fixed slots: declarations after query16, names after query17,
        // formulas after query18 and names again after query19, keeping the table variable, the
        // INSERT and both SELECT lists aligned.
        query
                .append(query16)
                .append(customColumnNameAndDataTypes)
                .append(query17)
                .append(customColumnNames)
                .append(query18)
                .append(customColumnFormulasAndNames)
                .append(query19)
                .append(customColumnNames)
                .append(close)
                .append(valueFilterString);

        // Same department filter as countQueryBuilder, placed after the value filter.
        if(Objects.nonNull(requestParams.getDepartments()) && !requestParams.getDepartments().isEmpty()) {
            if (valueFilterString.isEmpty()) {
                query.append(" WHERE");
            } else {
                query.append(" AND ");
            }
            query.append(" DEFAULTDEPARTMENTID IN (")
                    .append(requestParams.getDepartments().stream().map(Object::toString).collect(Collectors.joining(", ")))
                    .append(") ");
        }

        // Paging comes last: the sort column from setOrderAndSort, then offset and fetch sizes
        // from ReportHelper.
        query
                .append(" ORDER BY ").append(setOrderAndSort(requestParams))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(requestParams))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(requestParams))
                .append(" ROWS ONLY");

        // Without group calls the :removeHunt placeholders drop hunt-group users (SHAREDINDEX = 2) from each temp table
        if(!contactReportUtil.doesIncludeGroupCalls(requestParams)){
            // The replacement strings hold no $ or backslash, so replaceAll inserts them
            // literally.
            String myQuery = query.toString();

            String userListForPersonPerformanceReport = "DELETE FROM #userListForPersonPerformanceReport WHERE USERID IN (" +
                    " SELECT US.USERID" +
                    "  FROM #userListForPersonPerformanceReport" +
                    "  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String extusers = "DELETE FROM #extusers WHERE USERID IN (" +
                    " SELECT US.USERID" +
                    "  FROM #extusers" +
                    "  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String incomingForPersPerf = "DELETE FROM #incomingForPersPerf WHERE USERID IN (" +
                    " SELECT US.USERID" +
                    "  FROM #incomingForPersPerf" +
                    "  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String internalForPersPerf = "DELETE FROM #internalForPersPerf WHERE USERID IN (" +
                    " SELECT US.USERID" +
                    "  FROM #internalForPersPerf" +
                    "  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String w4cbForPersPerf = "DELETE FROM #w4cbForPersPerf WHERE USERID IN (" +
                    " SELECT US.USERID" +
                    "  FROM #w4cbForPersPerf" +
                    "  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            // Each placeholder sits just after its table's CREATE and INSERT, so :removeHunt1
            // becomes the delete on the user list, :removeHunt2 the one on #extusers, and so on up
            // to :removeHunt5 on #w4cbForPersPerf.
            myQuery = myQuery.replaceAll(":removeHunt1", userListForPersonPerformanceReport);
            myQuery = myQuery.replaceAll(":removeHunt2", extusers);
            myQuery = myQuery.replaceAll(":removeHunt3", incomingForPersPerf);
            myQuery = myQuery.replaceAll(":removeHunt4", internalForPersPerf);
            myQuery = myQuery.replaceAll(":removeHunt5", w4cbForPersPerf);

            query = new StringBuilder(myQuery);
        } else {
            // With group calls the placeholder tokens are erased so they never reach SQL Server as
            // text.
            String myQuery = query.toString();

            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            myQuery = myQuery.replaceAll(":removeHunt3", "");
            myQuery = myQuery.replaceAll(":removeHunt4", "");
            myQuery = myQuery.replaceAll(":removeHunt5", "");

            query = new StringBuilder(myQuery);
        }

        // Subtracts calls gained by others while unanswered from the contact-based figures
        if(Objects.nonNull(requestParams.getHideGainedInUnanswered()) && requestParams.getHideGainedInUnanswered() != 0) {
            // The rewrite matches the exact text of query19, so changing spacing or wording in
            // those expressions stops the adjustment without any error. With W4CBAll 10, Inc10 5,
            // Intr10 3 and gainedUnanswerd 2, CONTACTCOUNT goes from 18 to 16, MISSEDCOUNT from 10
            // to 8, and the adjusted rates divide by 16 and give 0 when that total is 0.
            String myQuery = query.toString();

            // Pattern.quote is needed because parentheses, + and * are regex metacharacters in the
            // searched text.
            myQuery = myQuery.replaceAll(Pattern.quote("(W4CBAll + Inc10 + Intr10) AS CONTACTCOUNT"), "(W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS CONTACTCOUNT");
            // The match starts after THEN of the original CASE, so the replacement nests a second
            // CASE and adds one END to close it; the original ELSE 100 is consumed, so when the
            // unadjusted total is 0 the outer CASE yields NULL, which getDouble reads as 0.
            myQuery = myQuery.replaceAll(Pattern.quote("(CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS ANSWEREDRATE"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END END AS ANSWEREDRATE");
            myQuery = myQuery.replaceAll(Pattern.quote("(CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS SUCCESSFULCONTACTRATE"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END END AS SUCCESSFULCONTACTRATE");
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE W4CBUnsuccess END AS UNSUCCESSFULCONTACTCOUNT"), "CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE (W4CBUnsuccess - gainedUnanswerd) END AS UNSUCCESSFULCONTACTCOUNT");
            myQuery = myQuery.replaceAll(Pattern.quote("W4CBAll AS MISSEDCOUNT"), "W4CBAll - gainedUnanswerd AS MISSEDCOUNT");
            // This match takes the whole CASE from its start, so one END closes it, and the
            // numerator also subtracts gainedUnanswerd.
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS UNSUCCESSFULCONTACTRATE"), "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (CAST((W4CBUnsuccess - gainedUnanswerd) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END AS UNSUCCESSFULCONTACTRATE");

            query = new StringBuilder(myQuery);
        }

        // Runs last on the rebuilt builder, so it sees the :removeLeave placeholders with every
        // other rewrite already applied.
        query = this.performanceReportUtil.addLeaveExclusionIfRequired(query, willExcludeLeaveDays);

        return query;
    }

    /**
     * Turns the request's sort key into the ORDER BY expression used before OFFSET.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest requestParams){
        StringBuilder orderKey = new StringBuilder();
        // A leading "-" means descending and everything after the first "-" is the key, so
        // "-missed" gives " MISSEDCOUNT DESC" and "name" gives " FIRSTNAME ASC".
        boolean rev = requestParams.getSort().startsWith("-");
        String sort = requestParams.getSort().startsWith("-") ? requestParams.getSort().substring(requestParams.getSort().indexOf("-") + 1) : requestParams.getSort();

        // Only these keys map to columns; GENERALSUCCESSRATE and INTERACTIONRATE have no key and
        // fall to the default branch.
        switch (sort) {
            case "name" -> orderKey.append(" FIRSTNAME ").append(rev ? "DESC" : "ASC");
            case "title" -> orderKey.append(" TITLE ").append(rev ? "DESC" : "ASC");
            case "typeName" -> orderKey.append(" TYPENAME ").append(rev ? "DESC" : "ASC");
            case "notes" -> orderKey.append(" Notes ").append(rev ? "DESC" : "ASC");
            case "department" -> orderKey.append(" DEPARTMENTNAME ").append(rev ? "DESC" : "ASC");
            case "site" -> orderKey.append(" SITENAME ").append(rev ? "DESC" : "ASC");
            case "incomingCallCount" -> orderKey.append(" INCOMINGCALLCOUNT ").append(rev ? "DESC" : "ASC");
            case "contactCount" -> orderKey.append(" CONTACTCOUNT ").append(rev ? "DESC" : "ASC");
            case "answeredCallCount" -> orderKey.append(" ANSWEREDCOUNT ").append(rev ? "DESC" : "ASC");
            case "answeredCallRate" -> orderKey.append(" ANSWEREDRATE ").append(rev ? "DESC" : "ASC");
            case "missed" -> orderKey.append(" MISSEDCOUNT ").append(rev ? "DESC" : "ASC");
            case "missedRate" -> orderKey.append(" MISSEDRATE ").append(rev ? "DESC" : "ASC");
            case "callBackCount" -> orderKey.append(" CALLBACKCOUNT ").append(rev ? "DESC" : "ASC");
            case "callBackRate" -> orderKey.append(" CALLBACKRATE ").append(rev ? "DESC" : "ASC");
            case "unsuccessfulCallBack" -> orderKey.append(" UNSUCCESSFULLCALLBACK ").append(rev ? "DESC" : "ASC");
            case "fraudCallBack" -> orderKey.append(" FRAUDCALLBACK ").append(rev ? "DESC" : "ASC");
            case "unsuccessfulContactCount" -> orderKey.append(" UNSUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
            case "unsuccessfulContactRate" -> orderKey.append(" UNSUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");
            case "successfulContactCount" -> orderKey.append(" SUCCESSFULCONTACTCOUNT ").append(rev ? "DESC" : "ASC");
            case "earnedCommunication" -> orderKey.append(" EARNEDCOMMUNICATION ").append(rev ? "DESC" : "ASC");
            case "successfulContactRate" -> orderKey.append(" SUCCESSFULCONTACTRATE ").append(rev ? "DESC" : "ASC");

            // An optional key is accepted only when a custom definition of this request uses that
            // placeholder name, so ORDER BY only ever receives one of the fixed names listed here;
            // any other key sorts by FIRSTNAME ascending, ignoring the "-".
            default -> {
                if (requestParams.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(sort) && requestParams.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey.append("optional1").append(rev ? " DESC" : " ASC");
                    } else if ("optional2".equals(sort) && requestParams.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append("optional2").append(rev ? " DESC" : " ASC");
                    } else if ("optional3".equals(sort) && requestParams.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append("optional3").append(rev ? " DESC" : " ASC");
                    } else if ("optional4".equals(sort) && requestParams.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append("optional4").append(rev ? " DESC" : " ASC");
                    } else if ("optional5".equals(sort) && requestParams.getCustomColumnDefinitions().stream().map(CustomColumnDefinition::getColumnPlaceholderName).anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append("optional5").append(rev ? " DESC" : " ASC");
                    } else {
                        orderKey.append(" FIRSTNAME ASC");
                    }
                } else {
                    orderKey.append(" FIRSTNAME ").append("ASC");
                }
            }
        }

        return orderKey;
    }
}
