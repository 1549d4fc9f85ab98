/*
 * Builds one large T-SQL batch that gathers users with matching calls or callback records into a
 * table variable, sums their incoming, internal, callback and Kazanilan counts into further table
 * variables, and derives per-user counts and rates into @userDataListForPerformanceReport.
 * getCallList asks queryCreator for the batch text. queryCreator joins the fixed SQL fragments
 * held in fields with the request's where-clause fragments, the value filter from
 * addFilterValuesToQuery, an ORDER BY from orderByClauseForListReport and an OFFSET/FETCH tail,
 * and the result is run for one page of rows. The same batch, cut before its final select and
 * finished with countQuery, gives totals over every filtered row. Positional values come from
 * filterValueArguments, so the ? markers and the values bound to them must stay in step.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PersonPerformanceReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPersonPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * As a Spring repository this is a single instance serving every request; the SQL fragment fields
 * below are only read, and each call appends them into a fresh StringBuilder, so every batch
 * starts from the same text.
 */
@Repository
@AllArgsConstructor
public class PersonPerformanceReportRepository implements IPersonPerformanceReportRepository, LoggerSupport {
    /**
     * Runs both the list batch and the count batch; each is a multi-statement T-SQL text whose
     * last statement is the SELECT the row mappers read.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Its doesIncludeSameUnit and doesIncludeGroupCalls answers decide which optional fragments
     * queryCreator appends, and each answer is asked several times while one batch is built.
     */
    private ContactReportUtil contactReportUtil;
    /**
     * Read in queryCreator for the WillAggregateWorkForPersonal setting, which decides whether the
     * internalQuery fragments join the user list.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Gets the finished batch and the leave-day flag as the last step of queryCreator, while the
     * :removeLeave1 to :removeLeave3 markers are still in the text.
     */
    private PerformanceReportUtil performanceReportUtil;


    /**
     * LİSTE KISMI QUERY PARÇALARI
     */

    private final StringBuilder query1 = new StringBuilder(
            "DECLARE @userListForPersonPerformanceReport table ( " +
                    "USERID bigint) " +
                    "INSERT INTO @userListForPersonPerformanceReport " +
                    "SELECT USERID  FROM( ");

    /**
     * Opens the optional internal-work branch of the user list; the incoming where clause, with
     * its ic. prefix removed because this subquery uses bare column names, goes right after it.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * Keeps incoming calls of type 3 or 5 only, the opposite of query3, then unions the end users
     * of internal calls; the internal where clause is placed between this and internalQuery3, and
     * UNION drops duplicate ids across branches.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) " +
                    "GROUP BY USERID UNION SELECT ENDUSERID FROM Internalcalls WITH(NOLOCK) ");
    /**
     * An internal call adds its end user only when that user and its department are non-zero and
     * the user is not also the caller, so a call to oneself never adds anyone.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(
            " AND ENDUSERID != 0 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0  ");

    /**
     * Appended only when the request excludes the same unit: an internal call then qualifies only
     * if caller and callee differ in site or in department.
     */
    private final StringBuilder withoutGroup1 = new StringBuilder(
            " AND ( STARTERSITEID !=  ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Closes the internal-call select and opens the callback branch; the inner select over
     * WaitingForCallBack takes the callback where clause before internalQuery4 closes it as the
     * derived table tb.
     */
    private final StringBuilder internalQuery3After =
            new StringBuilder("GROUP BY ENDUSERID, STARTERUSERID UNION " +
                    "SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");
    /**
     * Limits the callback branch to UnitType 1 records with call type 3 or 5 and ends in UNION, so
     * query2 continues the same select.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
                    "AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
                    "GROUP BY WaitingForCallBack.UnitID UNION ");
    /**
     * Main branch of the user list, present in every batch; it takes the incoming where clause
     * with ic. stripped.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");
    /**
     * Call types 3 and 5 are left out here, so with the internal branch on, incoming calls of
     * every type except 6 and 7 add users across the two branches; the callback subquery then
     * opens for its where clause.
     */
    private final StringBuilder query3 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND CALLTYPE != 3 AND CALLTYPE != 5 " +
                    "GROUP BY USERID UNION SELECT WaitingForCallBack.UnitID " +
                    "FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");
    /**
     * Same callback conditions as internalQuery4 but without a trailing UNION; when both run,
     * UNION keeps one copy of each id.
     */
    private final StringBuilder query4 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
                    "AND UnitType = 1 ) tb INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
                    "GROUP BY WaitingForCallBack.UnitID ");

    /**
     * Group-call branch, appended only when doesIncludeGroupCalls is true; adds users who placed
     * outgoing calls, filtered by the outgoing where clause without its oc. prefix.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" UNION SELECT USERID FROM Outgoingcalls ");
    /**
     * An outgoing caller counts only if its default department also holds a user with SHAREDINDEX
     * 2, or its default site holds one with SHAREDINDEX 3; internal-call starters under the same
     * rule follow after the internal where clause.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND USERID IN (SELECT USERID FROM Users " +
                    "WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) " +
                    "OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) " +
                    "AND DEPARTMENTID != 0 GROUP BY Outgoingcalls.USERID UNION SELECT STARTERUSERID FROM Internalcalls ");
    /**
     * Internal starters also need a non-zero user id and non-zero departments at both ends.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(
            " AND STARTERUSERID IN (SELECT USERID FROM Users " +
                    "WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) " +
                    "OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND STARTERUSERID != 0 " +
                    "AND ENDDEPTID != 0 AND STARTERDEPTID != 0 AND ENDDEPTID != 0 GROUP BY Internalcalls.STARTERUSERID ");

    /**
     * Appended in every batch: users owning callback records with ISDIFFERENTCOMMUNICATION = 1,
     * after the callback where clause.
     */
    private final StringBuilder query5 = new StringBuilder(" UNION SELECT UnitID FROM WaitingForCallBack ");
    private final StringBuilder query6 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
                    "AND ISDIFFERENTCOMMUNICATION = 1 GROUP BY WaitingForCallBack.UnitID) tablo " +
                    " :removeHunt1 " +
                    "   DECLARE @extusers table ( extUSERID bigint,USERID bigint) " +
                    " INSERT INTO @extusers SELECT DISTINCT extUSERID, USERID " +
                    " FROM( SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) " +
                    "JOIN Users u (NOLOCK) ON ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
                    "JOIN @userListForPersonPerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
                    "WHERE u.SHAREDINDEX = 2 UNION ALL SELECT u.USERID extUSERID, t.USERID FROM Userextension ue (NOLOCK) " +
                    "JOIN Users u (NOLOCK) ON ue.SITEID = u.DEFAULTSITEID " +
                    "JOIN @userListForPersonPerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
                    "WHERE u.SHAREDINDEX = 3 ) A ");

    private final StringBuilder withoutGroupCall1 = new StringBuilder(" DELETE FROM @extusers ");

    private final StringBuilder query7 = new StringBuilder(
            " :removeHunt2 DECLARE @incomingForPersPerf table (USERID bigint,incALL int, inc10 int) " +
                    "INSERT INTO @incomingForPersPerf SELECT USERID, SUM(incALL) incALL, SUM(inc10) inc10 " +
                    " FROM (SELECT t.USERID , COUNT(*) incALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) inc10 " +
                    "FROM Incomingcalls inc WITH (NOLOCK) JOIN @userListForPersonPerformanceReport t ON inc.USERID = t.USERID ");
    /**
     * Only calls with a non-zero group and department add to the incoming totals.
     */
    private final StringBuilder query8 = new StringBuilder(" AND GROUPID != 0 AND DEPARTMENTID != 0 ");
    /**
     * Without group calls, only incoming calls of users with SHAREDINDEX 1 are counted.
     */
    private final StringBuilder withoutGroupCall2 = new StringBuilder(
            " AND inc.USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
    private final StringBuilder query9 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) :removeLeave1 GROUP BY t.USERID) A GROUP BY A.USERID " +
                    " :removeHunt3 DECLARE @internalForPersPerf table (USERID bigint,intrALL int, intr10 int) " +
                    "INSERT INTO @internalForPersPerf  SELECT USERID, SUM(intrALL) intrALL, SUM(intr10) intr10 " +
                    " FROM (SELECT t.USERID , COUNT(*) intrALL , SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) intr10 " +
                    "FROM Internalcalls inc WITH (NOLOCK) JOIN @userListForPersonPerformanceReport t ON inc.ENDUSERID = t.USERID ");
    /**
     * Internal calls need a non-zero end user and end department; :removeLeave2 stays in the text
     * for addLeaveExclusionIfRequired.
     */
    private final StringBuilder query10 = new StringBuilder(" AND ENDUSERID != 0 AND ENDDEPTID != 0 :removeLeave2");
    /**
     * Appended when the same unit is excluded, and reads the IncludeUsersFromSameUnit property
     * inside SQL: with PVALUE 0 an internal call must cross site or department, with any other
     * value every internal call passes. Also limits end users to SHAREDINDEX 1.
     */
    private final StringBuilder withoutGroupCall3 = new StringBuilder(
            " AND (((SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') = 0  " +
                    " AND  (inc.STARTERSITEID != inc.ENDSITEID OR inc.STARTERDEPTID != inc.ENDDEPTID)) " +
                    "  OR (SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') != 0) " +
                    "AND inc.ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
    private final StringBuilder query11 = new StringBuilder(" GROUP BY t.USERID) A GROUP BY A.USERID ");
    private final StringBuilder query12 = new StringBuilder(
            " :removeHunt4 DECLARE @w4cbForPersPerf table (USERID bigint,w4cbALL int, W4CBCB int," +
                    " W4CBSuccessCB int, gainedUnanswerd int, unsuccessfullCallBack int, shortCallBack int) " +
                    " INSERT INTO @w4cbForPersPerf SELECT USERID, SUM(w4cbALL) w4cbALL, SUM(W4CBCB) W4CBCB, " +
                    "SUM(W4CBSuccessCB) W4CBSuccessCB, SUM(gainedUnanswerd),SUM(unsuccessfullCallBack) unsuccessfullCallBack, " +
                    "SUM(shortCallBack) shortCallBack " +
                    "FROM (" +
                    " SELECT t.USERID , COUNT(*) w4cbALL " +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL " +
                    "OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB " +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL " +
                    "THEN 1 ELSE 0 END) W4CBSuccessCB" +
                    ", SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 " +
                    "AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd" +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL " +
                    "AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack" +
                    ", SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL " +
                    "AND wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack" +
                    " FROM WaitingForCallBack wcb WITH (NOLOCK) " +
                    "JOIN @userListForPersonPerformanceReport t ON wcb.UnitID = t.USERID ");
    /**
     * Keeps UnitType 1 records of units with SHAREDINDEX 1 whose ISDIFFERENTCOMMUNICATION is 0 or
     * NULL; :removeLeave3 stays in the text. The derived table A is left open so groupCallQuery4
     * can add rows to it.
     */
    private final StringBuilder query13 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) " +
                    "AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) " +
                    ":removeLeave3 GROUP BY t.USERID ");
    private final StringBuilder groupCallQuery4 = new StringBuilder(
            " UNION ALL SELECT eu.USERID , COUNT(*) w4cbALL , " +
                    "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) W4CBCB, " +
                    "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, " +
                    "SUM(CASE WHEN CallBackID != UnitID AND UnitType = 1 " +
                    "AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, " +
                    "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL " +
                    "AND wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, " +
                    "SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND wcb.OutUnsuccess IS NULL " +
                    "AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
                    "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
                    "JOIN @extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID ");
    /**
     * Only UnitType 1 records and call types other than 6 and 7 qualify; no
     * ISDIFFERENTCOMMUNICATION or SHAREDINDEX condition applies to these rows.
     */
    private final StringBuilder groupCallQuery5 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY eu.USERID ");
    private final StringBuilder query14 = new StringBuilder(
            " ) A GROUP BY A.USERID " +
                    " :removeHunt5 DECLARE @w4cbForPersPerf2 table ( USERID bigint, Kazanilan int" +
                    " ) INSERT INTO @w4cbForPersPerf2 " +
                    " SELECT USERID, SUM(Kazanilan) Kazanilan FROM " +
                    "(SELECT t.USERID , COUNT(*) Kazanilan " +
                    "FROM WaitingForCallBack wcb WITH (NOLOCK) " +
                    "JOIN @userListForPersonPerformanceReport t ON wcb.CallBackID = t.USERID ");
    /**
     * Only records with a SuccessfulCallBackTime on UnitType 1 units with SHAREDINDEX 1 count.
     */
    private final StringBuilder query15 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND SuccessfulCallBackTime IS NOT NULL " +
                    "AND wcb.UnitType = 1 AND wcb.UnitID IN " +
                    "(SELECT USERID FROM Users WHERE SHAREDINDEX = 1) GROUP BY t.USERID");
    /**
     * Needs the same two columns in the same order as the query14 select, since UNION ALL pairs
     * them by position.
     */
    private final StringBuilder groupCallQuery6 = new StringBuilder(
            " UNION ALL SELECT wcb.UnitID , COUNT(*) Kazanilan FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @userListForPersonPerformanceReport t ON wcb.CallBackID = t.USERID");
    /**
     * Unlike query15, these rows have no SuccessfulCallBackTime or SHAREDINDEX condition.
     */
    private final StringBuilder groupCallQuery7 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND wcb.UnitType = 1 GROUP BY wcb.UnitID");
    /**
     * LEFT JOIN and COALESCE give every listed user a 0 in any aggregate table that lacks it.
     * IletisimSayisi is W4CBAll + Inc10 + Intr10, and a zero base gives 100 for most rates but 0
     * for IlkAndaCevaplanamayanOrani. Example: Inc10 20, Intr10 5, W4CBAll 10, W4CBSuccessCB 4,
     * Kazanilan 2 give IletisimSayisi 35, CevaplamaOrani 71.43, IletisimBasariOrani 82.86 and
     * genelBasariOrani 31 / 35 × 100 = 88.57. Rows with a null FIRSTNAME (Kisi), or with
     * IletisimSayisi and Kazanilan both 0, are not stored.
     */
    private final StringBuilder query16 = new StringBuilder(
            " ) A GROUP BY A.USERID " +
                    "DECLARE @userDataListForPerformanceReport table  " +
                    "  ( " +
                    "  W4CBAll      bigint, " +
                    "  DEPARTMENTNAME   NVARCHAR(MAX), " +
                    "DEPARTMENTCODE   NVARCHAR(MAX), " +
                    "  TITLE NVARCHAR(MAX), " +
                    "EMPLOYEERECORDNUMBER NVARCHAR(MAX), " +
                    "  DEFAULTSITEID    bigint, " +
                    "  DEFAULTCOMPANYID bigint, " +
                    "  Kisi         NVARCHAR(MAX), " +
                    "  Notes NVARCHAR(MAX), " +
                    "  GelenCagriSayisi bigint, " +
                    "  GelenBasarisiz   bigint, " +
                    "  DEFAULTDEPARTMENTID        bigint, " +
                    "  IletisimSayisi   bigint, " +
                    "  CevaplamaSayisi  bigint, " +
                    "  CevaplamaOrani   float, " +
                    "  ToplamBasarisizIletisimSayisi    bigint, " +
                    "  ToplamBasarisizIletisimOrani     float, " +
                    "  IlkAndaCevaplanamayanOrani float, " +
                    "  IlkAndaCevaplanamayan      bigint, " +
                    "  GeriDonusSayisi  bigint, " +
                    "  GeriDonusOrani   float, " +
                    "  IletisimBasariSayisi       bigint, " +
                    "  IletisimBasariOrani        float, " +
                    "  USERID       bigint, " +
                    "  Kazanilan    bigint, " +
                    "   [SITEID] [int] , " +
                    "   [SITENAME] [nvarchar](150) NULL, " +
                    "   [DESCRIPTION] [ntext] NULL, " +
                    "   [USTSITEID] [int] NULL, " +
                    "   [COMPANYID] [int] NULL, " +
                    "   [STATUS] [char](1) NULL, " +
                    "   [PBXID] [int] NULL, " +
                    "   [EXTSTART] [nvarchar](10) NULL, " +
                    "   [EXTEND] [nvarchar](10) NULL, " +
                    "   [SUPPORTNAME] [nvarchar](50) NULL, " +
                    "   [SUPPORTTEL] [nvarchar](15) NULL, " +
                    "   [PERSONINCHARGE] [nvarchar](25) NULL, " +
                    "   [PERSONGSM] [nvarchar](15) NULL, " +
                    "   [DEFAULTPRICEGROUP] [int] NULL, " +
                    "   [SITETAG] [nvarchar](50) NULL, " +
                    "   [SITECODE] [nvarchar](50) NULL, " +
                    "   [SITECOUNTRYCODE] [int] NULL, " +
                    "   [SITEAREACODE] [int] NULL, " +
                    "   [UNIFIEDUNDEFINEDUSERS] [bit] NULL, " +
                    "   [UNIFIEDUNDEFINEDUSERID] [bigint] NULL, " +
                    "   [WORKDAYS] [varchar](20) NULL, " +
                    "   [STARTWORKHOUR] [time](7) NULL, " +
                    "   [ENDWORKHOUR] [time](7) NULL, " +
                    "   [TIMEOUT] [int] NULL, " +
                    "  genelBasariOrani float, " +
                    "  KisaSureliGeriDunus int, " +
                    "  BasarisizGeriDonusSayisi int, " +
                    "  EtkilesimOrani float " +
                    "   )" +
                    "INSERT INTO @userDataListForPerformanceReport " +
                    "(W4CBAll, DEPARTMENTNAME, DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, DEFAULTSITEID, SITENAME, DEFAULTCOMPANYID, " +
                    "Kisi, Notes, GelenCagriSayisi, GelenBasarisiz, " +
                    "DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, ToplamBasarisizIletisimSayisi, " +
                    "ToplamBasarisizIletisimOrani, IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan, " +
                    "GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan," +
                    " genelBasariOrani, KisaSureliGeriDunus, BasarisizGeriDonusSayisi,EtkilesimOrani) " +
                    "SELECT W4CBAll, DEPARTMENTNAME, DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, DEFAULTSITEID, " +
                    "SITENAME, DEFAULTCOMPANYID, Kisi, Notes, GelenCagriSayisi, GelenBasarisiz, " +
                    "DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, ToplamBasarisizIletisimSayisi, " +
                    "ToplamBasarisizIletisimOrani, IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan," +
                    " GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, " +
                    "CASE WHEN IletisimSayisi != 0 THEN ((CAST((IletisimBasariSayisi + Kazanilan) AS float) / CAST(IletisimSayisi " +
                    "AS float)) * 100) ELSE CASE WHEN (IletisimBasariSayisi + Kazanilan) != 0 THEN 100 ELSE 0 END END AS genelBasariOrani" +
                    ", KisaSureliGeriDunus, BasarisizGeriDonusSayisi,EtkilesimOrani " +
                    " FROM ( " +
                    "SELECT W4CBAll, DEPARTMENTNAME, DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, Notes, GelenCagriSayisi, GelenBasarisiz, " +
                    "DEFAULTDEPARTMENTID, IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, ToplamBasarisizIletisimSayisi, " +
                    "ToplamBasarisizIletisimOrani, CASE WHEN IletisimSayisi != 0 THEN (CAST(IlkAndaCevaplanamayan " +
                    "AS float) / CAST(IletisimSayisi AS float)) * 100 ELSE 0 END AS IlkAndaCevaplanamayanOrani " +
                    ", IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan," +
                    " KisaSureliGeriDunus, BasarisizGeriDonusSayisi,EtkilesimOrani " +
                    "FROM ( " +
                    "SELECT FIRSTNAME AS Kisi, Users.NOTES AS Notes, TITLE, EMPLOYEERECORDNUMBER, W4CBAll, Users.USERID, Kazanilan, DEFAULTDEPARTMENTID, DEFAULTSITEID, " +
                    "(SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, (IncAll + IntrAll) AS GelenCagriSayisi, (W4CBAll + Inc10 + Intr10) AS IletisimSayisi, " +
                    "(Inc10 + Intr10) AS CevaplamaSayisi, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) " +
                    "AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS CevaplamaOrani, " +
                    "CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE W4CBUnsuccess END AS ToplamBasarisizIletisimSayisi," +
                    " unsuccessfullCallBack AS BasarisizGeriDonusSayisi," +
                    "CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10 + W4CBSuccessCB + unsuccessfullCallBack + Kazanilan) AS float) / " +
                    "CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS EtkilesimOrani, shortCallBack AS KisaSureliGeriDunus, W4CBAll AS IlkAndaCevaplanamayan, " +
                    "(IncUnsuccess + IntrUnsuccess) AS GelenBasarisiz, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / " +
                    "CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS ToplamBasarisizIletisimOrani, " +
                    "W4CBCB AS GeriDonusSayisi, CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS float) / CAST(W4CBAll " +
                    "AS float)) * 100 ELSE 100 END AS GeriDonusOrani, (Inc10 + W4CBSuccessCB + Intr10) AS IletisimBasariSayisi, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) " +
                    "AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS IletisimBasariOrani " +
                    "FROM ( " +
                    "SELECT *, (IntrAll - Intr10) AS IntrUnsuccess, (W4CBAll - W4CBSuccessCB) AS W4CBUnsuccess, (IncAll - Inc10) AS IncUnsuccess FROM ( " +
                    "SELECT t.USERID, COALESCE(inc.incALL,0) IncAll, COALESCE(inc.inc10, 0) Inc10, COALESCE(intr.intrALL, 0) IntrAll, " +
                    "COALESCE(intr.intr10,0 ) Intr10 , COALESCE(w.w4cbALL, 0) w4cbALL, COALESCE(w.W4CBCB, 0) W4CBCB," +
                    " COALESCE(w.W4CBSuccessCB, 0) W4CBSuccessCB, COALESCE(w.gainedUnanswerd, 0) gainedUnanswerd, COALESCE(w2.Kazanilan, 0) Kazanilan," +
                    " COALESCE(w.unsuccessfullCallBack, 0) unsuccessfullCallBack, COALESCE(w.shortCallBack, 0) shortCallBack FROM @userListForPersonPerformanceReport " +
                    "t JOIN Users u WITH (NOLOCK) ON t.USERID = u.USERID LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID " +
                    "LEFT JOIN @incomingForPersPerf " +
                    "inc ON t.USERID = inc.USERID LEFT JOIN @internalForPersPerf intr ON t.USERID = intr.USERID LEFT JOIN " +
                    "@w4cbForPersPerf w ON t.USERID = w.USERID LEFT JOIN @w4cbForPersPerf2 w2 ON t.USERID = w2.USERID) " +
                    "tablo) tablo4 LEFT JOIN Users WITH(NOLOCK) ON tablo4.USERID = Users.USERID" +
                    ") " +
                    "tablo2 LEFT JOIN Department WITH(NOLOCK) ON tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID" +
                    ") tablo3 LEFT JOIN Sites WITH(NOLOCK) ON SITEID = tablo3.DEFAULTSITEID WHERE Kisi IS NOT NULL " +
                    "AND (IletisimSayisi != 0 OR Kazanilan != 0) " +
                    "SELECT * FROM (SELECT Kisi, Notes, GelenBasarisiz, USERID, DEFAULTDEPARTMENTID, DEPARTMENTNAME," +
                    "DEPARTMENTCODE, TITLE, EMPLOYEERECORDNUMBER, DEFAULTSITEID, SITENAME, DEFAULTCOMPANYID, GelenCagriSayisi, IletisimSayisi, CevaplamaSayisi, IlkAndaCevaplanamayan, " +
                    "Kazanilan, genelBasariOrani, IlkAndaCevaplanamayanOrani, CevaplamaOrani, ToplamBasarisizIletisimSayisi, ToplamBasarisizIletisimOrani, BasarisizGeriDonusSayisi," +
                    " KisaSureliGeriDunus, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, EtkilesimOrani " +
                    "FROM @userDataListForPerformanceReport) tablo ");

    private final StringBuilder countQuery =
            new StringBuilder("SELECT COUNT(*) AS count, SUM(GelenCagriSayisi) AS GelenCagriSayisi, " +
                    "SUM(IletisimSayisi) AS IletisimSayisi, SUM(CevaplamaSayisi) AS CevaplamaSayisi, " +
                    "CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(CevaplamaSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS CevaplananIletisimOrani, " +
                    "SUM(IlkAndaCevaplanamayan) AS IlkAndaCevaplanamayan, " +
                    "SUM(KisaSureliGeriDunus) AS KisaSureliGeriDunus, " +
                    "SUM(BasarisizGeriDonusSayisi) AS BasarisizGeriDonusSayisi, " +
                    "CASE WHEN SUM(IletisimSayisi) = 0 THEN 0 ELSE ((CAST(SUM(CevaplamaSayisi + GeriDonusSayisi + Kazanilan) AS FLOAT) / SUM(IletisimSayisi)) * 100 ) END AS EtkilesimOrani, " +
                    "CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IlkAndaCevaplanamayan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS IlkAndaCevaplanamayanOrani, " +
                    "SUM(GeriDonusSayisi) AS GeriDonusSayisi, " +
                    "CASE WHEN SUM(IlkAndaCevaplanamayan)=0 THEN 0 ELSE ((CAST(SUM(GeriDonusSayisi) AS FLOAT)/SUM(IlkAndaCevaplanamayan)) * 100 ) END AS GeriDonusOrani, " +
                    "SUM(ToplamBasarisizIletisimSayisi) AS ToplamBasarisizIletisimSayisi, " +
                    "CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(ToplamBasarisizIletisimSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS ToplamBasarisizIletisimOrani, " +
                    "SUM(IletisimBasariSayisi) AS IletisimBasariSayisi,SUM(Kazanilan) AS Kazanilan,  " +
                    "CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS IletisimBasariOrani, " +
                    "CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi+Kazanilan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS GenelBasariOrani " +
                    "FROM @userDataListForPerformanceReport "
            );

    /**
     * Puts the requested page of rows under "list" and the totals under "count". The batch runs
     * twice, once as built and once cut short with countQuery, so the database fills every table
     * variable on each run. Numeric columns read with getInt, getLong or getDouble come back as 0
     * for SQL NULL, for example DEFAULTCOMPANYID for a user without a site.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request, Boolean isLeaveDaysExcluded) {
        Map<String, Object> result = new HashMap<>();

        // Built once; the count batch is cut from this same text, so both runs share the filters,
        // the group-call choice and the leave handling.
        StringBuilder query = queryCreator(request, isLeaveDaysExcluded);

        // Two values per recognised value filter, in filter order, matching the ? pairs from
        // addFilterValuesToQuery; no ? may appear earlier in the batch, or these values would bind
        // to the wrong markers.
        List<Object> filterArgs = filterValueArguments(request);
        // Paging values go last because OFFSET ? ROWS FETCH NEXT ? ROWS ONLY closes the batch;
        // start 20 and length 10 return rows 21 to 30 in the chosen order.
        List<Object> listArgs = new ArrayList<>(filterArgs);
        listArgs.add(request.getStart());
        listArgs.add(request.getLength());

        // With company-name trimming on, everything up to the first comma is dropped, so "Head,
        // Sales" becomes "Sales". A name without a comma gives indexOf -1, and the whole trimmed
        // name is kept. A null DEPARTMENTNAME or SITENAME stays null. Null notes become an empty
        // string.
        List<PersonPerformanceReportEntity> list = jdbcTemplate.query(query.toString(), ((resultSet, rowNum) ->
                PersonPerformanceReportEntity
                        .builder()
                        .name(resultSet.getString("Kisi"))
                        .departmentName(request.getCompanyNameTrim() && resultSet.getString("DEPARTMENTNAME") != null ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME"))
                        .departmentCode(resultSet.getObject("DEPARTMENTCODE") == null ? null : resultSet.getString("DEPARTMENTCODE"))
                        .siteName(request.getCompanyNameTrim() && resultSet.getString("SITENAME") != null ? resultSet.getString("SITENAME").substring(resultSet.getString("SITENAME").indexOf(",") + 1).trim() : resultSet.getString("SITENAME"))
                        .userId(resultSet.getInt("USERID"))
                        .departmentId(resultSet.getLong("DEFAULTDEPARTMENTID"))
                        .siteId(resultSet.getLong("DEFAULTSITEID"))
                        .companyId(resultSet.getLong("DEFAULTCOMPANYID"))
                        .incomingCallCount(resultSet.getInt("GelenCagriSayisi"))
                        .contactCount(resultSet.getInt("IletisimSayisi"))
                        .answeredCallCount(resultSet.getInt("CevaplamaSayisi"))
                        .answeredCallRate(resultSet.getDouble("CevaplamaOrani"))
                        .missedCallCount(resultSet.getInt("IlkAndaCevaplanamayan"))
                        .missedCallRate(resultSet.getDouble("IlkAndaCevaplanamayanOrani"))
                        .callbackCount(resultSet.getInt("GeriDonusSayisi"))
                        .callbackRate(resultSet.getDouble("GeriDonusOrani"))
                        .unsuccessContactCount(resultSet.getInt("ToplamBasarisizIletisimSayisi"))
                        .unsuccessContactRate(resultSet.getDouble("ToplamBasarisizIletisimOrani"))
                        .unsuccessfullCallBack(resultSet.getInt("BasarisizGeriDonusSayisi"))
                        .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                        .shortCallBack(resultSet.getInt("KisaSureliGeriDunus"))
                        .successContactCount(resultSet.getInt("IletisimBasariSayisi"))
                        .earnedCommunication(resultSet.getInt("Kazanilan"))
                        .successContactRate(resultSet.getDouble("IletisimBasariOrani"))
                        .generalSuccessRate(resultSet.getDouble("genelBasariOrani"))
                        .title(resultSet.getObject("TITLE") == null ? null : resultSet.getString("TITLE"))
                        .recordNo(resultSet.getObject("EMPLOYEERECORDNUMBER") == null ? null : resultSet.getString("EMPLOYEERECORDNUMBER"))
                        .notes(resultSet.getString("Notes") == null ? "" : resultSet.getString("Notes"))
                        .build()

        ), listArgs.toArray());
        // lastIndexOf finds the closing SELECT * FROM (...) tablo of query16, since the earlier
        // SELECT *, with a comma, comes before it. Everything from there, including the value
        // filter, ORDER BY and OFFSET tail, is dropped and replaced by countQuery with its own
        // copy of the filter. Adding any later SELECT * would move this cut.
        String countQueryToExecute = query.substring(0, query.lastIndexOf("SELECT *")) + countQueryBuilder(request);

        // Logged at trace level, while queryCreator logs the list batch at debug.
        getLogger().trace("QUERY:: {}", countQueryToExecute);

        // queryForObject needs exactly one row, and an aggregate without GROUP BY always returns
        // one: when no user passes the filters, count is 0 and each SUM is NULL, which getInt and
        // getDouble read as 0. Only filterArgs are bound, as the count batch has no paging
        // markers.
        PerformanceReportCounts counts = jdbcTemplate.queryForObject(countQueryToExecute, (resultSet, rowNum) ->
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
                        .unsuccessfulContactCount(resultSet.getInt("ToplamBasarisizIletisimSayisi"))
                        .unsuccessfulContactRatio(resultSet.getDouble("ToplamBasarisizIletisimOrani"))
                        .successfulContactCount(resultSet.getInt("IletisimBasariSayisi"))
                        .earnedCount(resultSet.getInt("Kazanilan"))
                        .successfulContactRatio(resultSet.getDouble("IletisimBasariOrani"))
                        .totalSuccessRatio(resultSet.getDouble("GenelBasariOrani"))
                        .shortCallBack(resultSet.getInt("KisaSureliGeriDunus"))
                        .unsuccessfullCallBack(resultSet.getInt("BasarisizGeriDonusSayisi"))
                        .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                        .build(),
                filterArgs.toArray()
        );
        result.put("list", list);
        result.put("count", counts);

        return result;
    }

    /**
     * Appends a fresh value-filter WHERE to countQuery so the totals see the same filters as the
     * list; since countQuery holds no ? markers, filterArgs bind in the same order as in the list
     * batch.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();
        query.append(countQuery)
                .append(addFilterValuesToQuery(request));

        getLogger().debug("QUERY::  " + query);
        return query;
    }


    /**
     * Assembles the batch in a fixed order: user list, user pairs, incoming, internal, callback
     * and Kazanilan tables, then the result table and the paged select. Each T-SQL statement reads
     * table variables declared and filled before it, so fragments cannot be reordered. After
     * assembly the text is rewritten for the :removeHunt markers, for hideGainedInUnanswered and
     * last for leave days.
     */
    private StringBuilder queryCreator(CallListReportRequest request, Boolean isLeaveDaysExcluded) {

        // Only the exact text "1" turns on the internal branch; any other value, such as "true",
        // leaves it off.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");

        // One set of where-clause fragments serves every subquery; prefixes such as ic., inte.,
        // oc., ints. and WaitingForCallback. are stripped before use because the subqueries name
        // columns without those aliases.
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();
        // Built here but appended only after query16; countQueryBuilder builds its own copy.
        StringBuilder valueFilterString = addFilterValuesToQuery(request);
        // query1 declares the user table and opens the union that query6 closes.
        query.append(query1);
        // With internal work aggregated, the union gains incoming calls of type 3 or 5, received
        // internal calls and callbacks of type 3 or 5; internalQuery4 ends in UNION so query2
        // continues the same select.
        if (includeInternal) {
            query.append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3);
            // Same condition as the one guarding withoutGroupCall3 further down.
            if (!contactReportUtil.doesIncludeSameUnit(request)) {
                query.append(withoutGroup1);
            }
            query.append(internalQuery3After)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery4);
        }
        // query4 ends its select without UNION, so any later branch must start with its own UNION,
        // as groupCallQuery1 and query5 do.
        query.append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4);

        // Group calls add outgoing callers and internal starters tied to departments or sites that
        // hold users with SHAREDINDEX 2 or 3.
        if (contactReportUtil.doesIncludeGroupCalls(request)) {

            query.append(groupCallQuery1)
                    .append(clause.getOutgoing().toString().replace("oc.", ""))
                    .append(groupCallQuery2)
                    .append(clause.getInts().toString().replace("ints.", ""))
                    .append(groupCallQuery3);

        }

        // Closes the union; query6 then fills @userListForPersonPerformanceReport and builds
        // @extusers from it.
        query.append(query5)
                .append(clause.getW4cb().toString()
                        .replace("WaitingForCallback.", ""))
                .append(query6);


        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(withoutGroupCall1);
        }

        // Incoming counts take the callback date fragment, not the incoming one. The direction
        // fragment is added only when longer than one character, with WaitingForCallback. stripped
        // and its WHERE turned into AND so it extends the date condition.
        query.append(query7)
                .append(clause.getW4cbDate())
                .append((clause.getDirection().length() > 1 ? clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND") : ""))
                .append(query8);

        // Without group calls, incoming totals keep only users with SHAREDINDEX 1.
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            query.append(withoutGroupCall2);
        }

        // Internal totals use the internal where clause with inte. stripped.
        query.append(query9)
                .append(clause.getInte().toString().replace("inte.", ""))
                .append(query10);

        // Excluding the same unit adds the property-driven site or department check and the
        // SHAREDINDEX 1 limit to internal counts.
        if (!contactReportUtil.doesIncludeSameUnit(request)) {
            query.append(withoutGroupCall3);
        }

        query.append(query11);


        // A directory list holding neither 2 nor 3 empties the internal counts, so they add 0 to
        // every total: [1] empties them, [1, 2] keeps them, an empty list empties them and null
        // keeps them.
        if (!Objects.isNull(request.getDirectories()) && !(request.getDirectories().contains(2) || request.getDirectories().contains(3))) {
            query.append("DELETE FROM @internalForPersPerf");
        }


        // Callback totals take the contact date fragment and the direction fragment, both with
        // WaitingForCallback. removed and the direction's WHERE turned into AND.
        query.append(query12)
                .append(clause.getW4cbDateContact().toString()
                        .replace("WaitingForCallback.", ""))
                .append(clause.getDirection().toString()
                        .replace("WaitingForCallback.", "")
                        .replace("WHERE", "AND"))
                .append(query13);

        if (contactReportUtil.doesIncludeGroupCalls(request)) {

            // Callback records waiting on a shared user (UnitID) and called back by a listed user
            // paired with it in @extusers are credited to that user. UNION ALL keeps these rows
            // next to the user's own counts, and the outer GROUP BY sums them.
            query.append(groupCallQuery4)
                    .append(clause.getW4cbDateContact().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(clause.getDirection().toString()
                            .replace("WaitingForCallback.", "")
                            .replace("WHERE", "AND"))
                    .append(groupCallQuery5);

        }

        // Kazanilan rows use the same contact date and direction fragments as the callback totals.
        query.append(query14)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                .append(query15);

        if (contactReportUtil.doesIncludeGroupCalls(request)) {

            // With group calls, groupCallQuery6 adds Kazanilan rows keyed by UnitID. UNION ALL keeps
            // every row, and the outer GROUP BY sums them.
            query.append(groupCallQuery6)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.", "").replace("WHERE", "AND"))
                    .append(groupCallQuery7);

        }

        // The value filter applies to the derived table tablo, so it can test computed columns
        // such as genelBasariOrani. ORDER BY is never empty, which SQL Server requires for OFFSET
        // ... FETCH.
        query.append(query16)
                .append(valueFilterString)
                .append(" ORDER BY ")
                .append(orderByClauseForListReport(request.getOrderColumnIndex(),
                        request.getOrderSortKeyword()))
                .append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");

        // :removeHuntN placeholders drop shared users (SHAREDINDEX = 2) when group calls are excluded
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            // Each marker sits right after the INSERT of the table its DELETE targets: 1 after the
            // user list, 2 after @extusers, 3 after incoming, 4 after internal and 5 after the
            // first callback table; @w4cbForPersPerf2 gets no such DELETE.
            String myQuery = query.toString();

            // Removing these users before @extusers and the aggregate tables are built keeps them
            // out of every later table that joins on the user list.
            String userListForPersonPerformanceReport = "DELETE FROM @userListForPersonPerformanceReport WHERE USERID IN ( SELECT US.USERID " +
                    " FROM @userListForPersonPerformanceReport  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String extusers = "DELETE FROM @extusers WHERE USERID IN ( SELECT US.USERID " +
                    " FROM @extusers  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String incomingForPersPerf = "DELETE FROM @incomingForPersPerf WHERE USERID IN ( SELECT US.USERID " +
                    " FROM @incomingForPersPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String internalForPersPerf = "DELETE FROM @internalForPersPerf WHERE USERID IN ( SELECT US.USERID " +
                    " FROM @internalForPersPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String w4cbForPersPerf = "DELETE FROM @w4cbForPersPerf WHERE USERID IN ( SELECT US.USERID " +
                    " FROM @w4cbForPersPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";


            // replaceAll treats the marker as a regex and the replacement as a template; neither
            // holds characters such as $ or a backslash, so the text goes in as written.
            myQuery = myQuery.replaceAll(":removeHunt1", userListForPersonPerformanceReport);
            myQuery = myQuery.replaceAll(":removeHunt2", extusers);
            myQuery = myQuery.replaceAll(":removeHunt3", incomingForPersPerf);
            myQuery = myQuery.replaceAll(":removeHunt4", internalForPersPerf);
            myQuery = myQuery.replaceAll(":removeHunt5", w4cbForPersPerf);

            query = new StringBuilder(myQuery);
        } else {
            // With group calls, every marker is removed, so users with SHAREDINDEX 2 stay in all
            // tables.
            String myQuery = query.toString();

            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            myQuery = myQuery.replaceAll(":removeHunt3", "");
            myQuery = myQuery.replaceAll(":removeHunt4", "");
            myQuery = myQuery.replaceAll(":removeHunt5", "");

            query = new StringBuilder(myQuery);
        }


        // Any non-zero hideGainedInUnanswered takes gainedUnanswerd out of IletisimSayisi,
        // IlkAndaCevaplanamayan and ToplamBasarisizIletisimSayisi and moves the rates to the
        // reduced base. Pattern.quote matches each expression literally, so these strings must
        // stay character for character equal to the text in query16, or the replacement silently
        // does nothing. Example: W4CBAll 10, Inc10 20, Intr10 5, gainedUnanswerd 3 give
        // IletisimSayisi 32 instead of 35 and IlkAndaCevaplanamayan 7 instead of 10.
        if (Objects.nonNull(request.getHideGainedInUnanswered()) && request.getHideGainedInUnanswered() != 0) {
            String myQuery = query.toString();
            myQuery = myQuery.replaceAll(Pattern.quote("(W4CBAll + Inc10 + Intr10) AS IletisimSayisi"), "(W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS IletisimSayisi");
            // The rewritten rate gives 0 instead of 100 when the reduced base is 0; with the
            // numbers above CevaplamaOrani becomes 25 / 32 × 100 = 78.125 instead of 71.43.
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS CevaplamaOrani"),
                    "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 " +
                            "ELSE (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END AS CevaplamaOrani");
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS IletisimBasariOrani"),
                    "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END AS IletisimBasariOrani");
            // The subtraction sits in the ELSE branch only; a negative W4CBUnsuccess still gives
            // 0.
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE W4CBUnsuccess END AS ToplamBasarisizIletisimSayisi"),
                    "CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE (W4CBUnsuccess - gainedUnanswerd) END AS ToplamBasarisizIletisimSayisi");
            // IlkAndaCevaplanamayanOrani and genelBasariOrani are computed in outer layers from
            // these columns, so they pick up the reduced values without a replacement of their
            // own.
            myQuery = myQuery.replaceAll(Pattern.quote("W4CBAll AS IlkAndaCevaplanamayan"),
                    "W4CBAll - gainedUnanswerd AS IlkAndaCevaplanamayan");
            // Both numerator and base drop gainedUnanswerd, and 0 replaces 100 for an empty base.
            myQuery = myQuery.replaceAll(Pattern.quote("CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / " +
                            "CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS ToplamBasarisizIletisimOrani"),
                    "CASE WHEN (W4CBAll + Inc10 + Intr10 - gainedUnanswerd) = 0 THEN 0 ELSE (" +
                            "CAST((W4CBUnsuccess - gainedUnanswerd) AS float) / CAST((W4CBAll + Inc10 + Intr10 - gainedUnanswerd) AS float)) * 100 END " +
                            "AS ToplamBasarisizIletisimOrani"
            );
            query = new StringBuilder(myQuery);
        }
        // Runs last so it receives the final text, with :removeLeave1 to :removeLeave3 still in
        // it.
        query = performanceReportUtil.addLeaveExclusionIfRequired(query, isLeaveDaysExcluded);

        getLogger().debug("Query::" + query);
        return query;

    }

    /**
     * Maps a grid column index to a result column for ORDER BY. Only the words asc or desc, in any
     * case, are copied from the caller, and column names come from the fixed list below, so no
     * other caller text reaches the SQL. A null index sorts by Kisi ascending. Example: (7,
     * "DESC") gives " CevaplamaOrani DESC".
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" ")
                    .append("Kisi")
                    .append(" ")
                    .append(" asc");
        } else if ((Objects.nonNull(orderSortKeyword)) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            // Each name must be a column of the final select in query16, which is the table ORDER
            // BY runs against.
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" ")
                            .append("Kisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" ")
                            .append("Notes")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" ")
                            .append("DEPARTMENTNAME")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" ")
                            .append("SITENAME")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" ")
                            .append("GelenCagriSayisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append(" ")
                            .append("IletisimSayisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append(" ")
                            .append("CevaplamaSayisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append(" ")
                            .append("CevaplamaOrani")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append(" ")
                            .append("IlkAndaCevaplanamayan")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 9:
                    orderByBuild.append(" ")
                            .append("IlkAndaCevaplanamayanOrani")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 10:
                    orderByBuild.append(" ")
                            .append("GeriDonusSayisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 11:
                    orderByBuild.append(" ")
                            .append("GeriDonusOrani")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 12:
                    orderByBuild.append(" ")
                            .append("BasarisizGeriDonusSayisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 13:
                    orderByBuild.append(" ")
                            .append("KisaSureliGeriDunus")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 14:
                    orderByBuild.append(" ")
                            .append("ToplamBasarisizIletisimSayisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 15:
                    orderByBuild.append(" ")
                            .append("ToplamBasarisizIletisimOrani")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 16:
                    orderByBuild.append(" ")
                            .append("IletisimBasariSayisi")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 17:
                    orderByBuild.append(" ")
                            .append("Kazanilan")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 18:
                    orderByBuild.append(" ")
                            .append("IletisimBasariOrani")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 19:
                    orderByBuild.append(" ")
                            .append("genelBasariOrani")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                case 20:
                    orderByBuild.append(" ")
                            .append("EtkilesimOrani")
                            .append(" ")
                            .append(orderSortKeyword);
                    break;
                // Any index outside 0 to 20 lands here, with desc regardless of the given keyword.
                default:
                    orderByBuild.append(" ")
                            .append("Kisi")
                            .append(" ")
                            .append("desc");
            }
        } else {
            // Reached for a null, empty or unrecognised keyword such as "up", whatever the index.
            orderByBuild.append(" ")
                    .append("Kisi")
                    .append(" ")
                    .append("desc");
        }
        return orderByBuild;

    }


    /**
     * Builds a WHERE clause from the request's value range filters.
     */
    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        // A null or empty filter list returns an empty builder, so no WHERE is added.
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                // Ids 1 to 14 each test one column with BETWEEN, inclusive at both ends; other ids
                // append nothing, and filterValueArguments skips them too, so markers and values
                // stay paired. A repeated id gives two clauses that must both hold.
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (GelenCagriSayisi BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    // An AND follows every clause except the list's last entry; if only unknown
                    // ids come after, the trailing AND is trimmed below. Example: ids [1, 99] give
                    // WHERE (GelenCagriSayisi BETWEEN ? AND ?).
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (IletisimSayisi BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (CevaplamaSayisi BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    // Rate columns are cast to FLOAT before comparing, while count columns compare
                    // as stored.
                    result.append(" (CAST(CevaplamaOrani AS FLOAT) BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (IlkAndaCevaplanamayan BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (CAST(IlkAndaCevaplanamayanOrani AS FLOAT) BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (GeriDonusSayisi BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (CAST(GeriDonusOrani AS FLOAT) BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (ToplamBasarisizIletisimSayisi BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (CAST(ToplamBasarisizIletisimOrani AS FLOAT) BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (IletisimBasariSayisi BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (Kazanilan BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (CAST(IletisimBasariOrani AS FLOAT) BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    result.append(" (CAST(genelBasariOrani AS FLOAT) BETWEEN ")
                            .append("? AND ?")
                            .append(") ");
                    if (request.getValueFilters().size() - 1 > i) {
                        result.append(" AND ");
                    }
                }
            }
        }
        // Removes the joiner left when the last recognised filter is followed only by unknown ids.
        if (result.toString().endsWith(" AND ")) {
            result.setLength(result.length() - " AND ".length());
        }
        // A list of only unknown ids leaves a bare WHERE, which is cleared so the batch stays
        // valid.
        if (result.toString().trim().equals("WHERE")) {
            result.setLength(0);
        }
        return result;
    }

    /**
     * Collects min then max for each id from 1 to 14, in list order, giving exactly the values for
     * the ? pairs addFilterValuesToQuery writes; both methods must accept the same ids. Example:
     * filters [2 (5 to 10), 99, 4 (50 to 100)] give [5, 10, 50, 100].
     */
    private List<Object> filterValueArguments(CallListReportRequest request) {
        List<Object> args = new ArrayList<>();
        // A null list gives no values, as does an empty one.
        if (request.getValueFilters() != null) {
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() >= 1 && request.getValueFilters().get(i).getId() <= 14) {
                    args.add(request.getValueFilters().get(i).getMin());
                    args.add(request.getValueFilters().get(i).getMax());
                }
            }
        }
        return args;
    }
}
