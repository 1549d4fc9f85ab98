/*
 * Builds and runs the company-level performance report as one SQL Server batch of table variables.
 * It returns one page of per-company rows plus totals over every company that passes the value
 * filters. queryCreator joins the constant SQL fragments held in the fields with filter fragments
 * taken from the request, and picks optional blocks by the group-call, same-unit and
 * internal-aggregation settings. It then fills the :removeHunt markers and passes the text on for
 * leave handling. getCallList runs that batch for the page, then reuses its text up to the last
 * SELECT * together with the totals query, so both reads see the same temp-table pipeline and the
 * same filters. The order of fragments is fixed: most end mid-statement and the next one completes
 * it.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.CompanyPerformanceReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportCounts;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.ICompanyPerformanceReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose four collaborators come in through the Lombok all-args constructor. The
 * StringBuilder fields are only ever read, because append copies their contents into a new
 * builder, so the text of each fragment stays the same from call to call.
 */
@Repository
@AllArgsConstructor
public class CompanyPerformanceReportRepository implements ICompanyPerformanceReportRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    /**
     * Decides the group-call and same-unit flags from the request; queryCreator asks it about
     * group calls twice, with the same request.
     */
    private ContactReportUtil contactReportUtil;
    /**
     * Read once per query build, for the WillAggregateWorkForPersonal property that switches the
     * internal block on or off.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Receives the finished query with its :removeLeave markers still in it, together with the
     * leave flag.
     */
    private PerformanceReportUtil performanceReportUtil;

    /**
     * Opens the batch: declares the user-list table variable and starts an INSERT fed by a derived
     * table, which stays open until query6 closes it as tablo. Everything appended in between must
     * be single-column SELECTs joined by UNION. UNION also drops repeated ids, so a user found by
     * several sources is listed once.
     */
    private final StringBuilder query1 = new StringBuilder()
            .append("DECLARE @userListForCompPerformanceReport table ( USERID bigint ) ")
            .append("INSERT INTO @userListForCompPerformanceReport ")
            .append(" SELECT USERID ")
            .append(" FROM( ");

    /**
     * First source of the optional internal block, used only when WillAggregateWorkForPersonal is
     * 1: incoming-call users. The fragment after the filter text starts with AND, so the filter
     * text appended between them has to open the WHERE.
     */
    private final StringBuilder internalQuery1 = new StringBuilder()
            .append(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * Keeps only incoming rows with CALLTYPE 3 or 5. query3 takes the other CALLTYPE values, so
     * with this block on, incoming users of every type except 6 and 7 reach the list. The UNION
     * then adds receivers of internal calls.
     */
    private final StringBuilder internalQuery2 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) " +
                    " GROUP BY USERID " +
                    " UNION " +
                    " SELECT ENDUSERID FROM Internalcalls WITH(NOLOCK) ");

    /**
     * Internal-call receivers are listed only when ENDUSERID and ENDDEPTID are non-zero and the
     * call is not to oneself. withoutGroup1 may narrow this further to calls between different
     * sites or departments.
     */
    private final StringBuilder internalQuery3 = new StringBuilder()
            .append(" AND ENDUSERID != 0 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0 ");

    // appended when calls within the same unit are excluded
    private final StringBuilder withoutGroup1 = new StringBuilder()
            .append(" AND ( STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Adds callback units. The filtered derived table tb is joined back to WaitingForCallBack, and
     * the GROUP BY collapses the result to one row per UnitID.
     */
    private final StringBuilder internalQuery4 = new StringBuilder()
            .append(" GROUP BY ENDUSERID " +
                    " UNION " +
                    " SELECT WaitingForCallBack.UnitID  " +
                    " FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");

    /**
     * Ends the optional block with a trailing UNION. That is why query2 can follow it directly,
     * and can also stand alone when the block is skipped.
     */
    private final StringBuilder internalQuery5 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
                    " AND UnitType = 1 ) tb " +
                    " INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
                    " GROUP BY WaitingForCallBack.UnitID UNION ");

    /**
     * The sources that are always present start here: incoming-call users, followed in query3 by
     * callback units.
     */
    private final StringBuilder query2 = new StringBuilder()
            .append(" SELECT USERID FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * Incoming rows here exclude CALLTYPE 3 and 5, so those types count toward the list only when
     * the internal block is on.
     */
    private final StringBuilder query3 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND CALLTYPE != 3 AND CALLTYPE != 5 " +
            " GROUP BY USERID " +
            " UNION SELECT WaitingForCallBack.UnitID FROM (SELECT UnitID FROM WaitingForCallBack WITH(NOLOCK) ");

    /**
     * Callback units of CALLTYPE 3 or 5 with UnitType 1 are listed even when the internal block is
     * off. This is the last SELECT before the optional group-call sources and query5.
     */
    private final StringBuilder query4 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
                    " AND UnitType = 1 ) tb " +
                    " INNER JOIN WaitingForCallBack ON WaitingForCallBack.UnitId = tb.UnitID " +
                    " GROUP BY WaitingForCallBack.UnitID ");

    /**
     * Group-call sources, appended only when group calls are included. First come outgoing-call
     * users, limited in groupCallQuery2 to users whose default department holds a SHAREDINDEX = 2
     * user, or whose default site holds a SHAREDINDEX = 3 user.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder()
            .append(" UNION SELECT USERID FROM Outgoingcalls ");

    private final StringBuilder groupCallQuery2 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) " +
                    " AND USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) " +
                    " OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND DEPARTMENTID != 0 " +
                    " GROUP BY Outgoingcalls.USERID " +
                    " UNION SELECT STARTERUSERID FROM Internalcalls ");

    /**
     * Adds starters of internal calls under the same department-or-site test, requiring non-zero
     * starter and department ids.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder()
            .append(" AND STARTERUSERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE SHAREDINDEX = 2) " +
                    " OR DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE SHAREDINDEX = 3)) AND STARTERUSERID != 0 AND ENDDEPTID != 0 AND STARTERDEPTID != 0 AND ENDDEPTID != 0 " +
                    " GROUP BY Internalcalls.STARTERUSERID ");

    /**
     * Adds callback units with ISDIFFERENTCOMMUNICATION = 1; this source is present whether group
     * calls are on or off.
     */
    private final StringBuilder query5 = new StringBuilder()
            .append(" UNION SELECT UnitID FROM WaitingForCallBack ");

    private final StringBuilder query6 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND ISDIFFERENTCOMMUNICATION = 1 GROUP BY WaitingForCallBack.UnitID) tablo " +
                    " :removeHunt1 " +
                    " DECLARE @extusers table ( extUSERID bigint,USERID bigint) " +
                    " INSERT INTO @extusers  " +
                    " SELECT DISTINCT extUSERID, USERID " +
                    " FROM (SELECT u.USERID extUSERID, t.USERID " +
                    " FROM Userextension ue (NOLOCK) JOIN Users u (NOLOCK) ON ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
                    " JOIN @userListForCompPerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
                    " WHERE u.SHAREDINDEX = 2 " +
                    " UNION ALL SELECT u.USERID extUSERID, t.USERID " +
                    " FROM Userextension ue (NOLOCK) JOIN Users u (NOLOCK) ON ue.SITEID = u.DEFAULTSITEID " +
                    " JOIN @userListForCompPerformanceReport t ON ue.USERID = t.USERID AND u.USERID != t.USERID " +
                    " WHERE u.SHAREDINDEX = 3 " +
                    ") A ");

    // appended when group calls are excluded
    private final StringBuilder withoutGroup2 = new StringBuilder()
            .append(" DELETE FROM @extusers ");

    /**
     * After :removeHunt2, starts the per-user incoming counts. incALL counts every joined call and
     * inc10 counts those with ANSWERCODE = 10, and the outer SUM re-aggregates the inner per-user
     * grouping. The date and direction fragments appended before query8 must supply the WHERE.
     */
    private final StringBuilder query7 = new StringBuilder()
            .append(" :removeHunt2 " +
                    " DECLARE @incomingForCompPerf table (USERID bigint,incALL int, inc10 int) " +
                    " INSERT INTO @incomingForCompPerf  " +
                    " SELECT USERID, SUM(incALL) incALL, SUM(inc10) inc10 " +
                    " FROM (SELECT t.USERID , COUNT(*) incALL , " +
                    " SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) inc10 " +
                    " FROM Incomingcalls inc WITH (NOLOCK) JOIN @userListForCompPerformanceReport t ON inc.USERID = t.USERID ");

    /**
     * Counting keeps every CALLTYPE except 6 and 7, including 3 and 5, whatever the internal
     * setting. Only rows with non-zero GROUPID and DEPARTMENTID are counted.
     */
    private final StringBuilder query8 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 ");

    // appended when group calls are excluded
    private final StringBuilder withoutGroup3 = new StringBuilder()
            .append(" AND inc.USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");

    /**
     * :removeLeave1 sits inside the inner query, just before its GROUP BY. This class never fills
     * it and hands it on to addLeaveExclusionIfRequired. After the incoming insert come
     * :removeHunt3 and then the internal-call table, which is counted by ENDUSERID, with intr10
     * for ANSWERCODE = 10.
     */
    private final StringBuilder query9 = new StringBuilder()
            .append(" :removeLeave1 GROUP BY t.USERID) A GROUP BY A.USERID " +
                    " :removeHunt3 " +
                    " DECLARE @internalForCompPerf table " +
                    "     ( " +
                    "         USERID  bigint, " +
                    "         intrALL int, " +
                    "         intr10  int " +
                    "     ) " +
                    " INSERT INTO @internalForCompPerf  " +
                    " SELECT USERID, " +
                    " SUM(intrALL) intrALL, " +
                    " SUM(intr10) intr10 " +
                    " FROM (SELECT t.USERID , " +
                    " COUNT(*) intrALL , " +
                    " SUM(CASE WHEN inc.ANSWERCODE = 10 THEN 1 ELSE 0 END) intr10 " +
                    " FROM Internalcalls inc WITH (NOLOCK) JOIN @userListForCompPerformanceReport t ON inc.ENDUSERID = t.USERID ");

    /**
     * Internal calls are counted only with a non-zero receiver and receiving department.
     * withoutGroup4 follows directly when same-unit calls are excluded.
     */
    private final StringBuilder query10 = new StringBuilder()
            .append(" AND ENDUSERID != 0 AND ENDDEPTID != 0 ");

    // appended when calls within the same unit are excluded
    private final StringBuilder withoutGroup4 = new StringBuilder()
            .append("AND (((SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') = 0 " +
                    "       AND  (inc.STARTERSITEID != inc.ENDSITEID OR inc.STARTERDEPTID != inc.ENDDEPTID)) " +
                    "       OR (SELECT PVALUE FROM Properties WHERE PKEY = 'IncludeUsersFromSameUnit') != 0) " +
                    "AND inc.ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) " +
                    "");

    /**
     * Closes the internal insert; :removeLeave2 is the second marker left for
     * addLeaveExclusionIfRequired.
     */
    private final StringBuilder query11 = new StringBuilder()
            .append(" :removeLeave2 GROUP BY t.USERID) A GROUP BY A.USERID ");

    /**
     * After :removeHunt4, computes callback statistics per listed unit (wcb.UnitID). w4cbALL
     * counts rows, W4CBCB counts rows with SuccessfulCallBackTime or OutUnsuccess, W4CBSuccessCB
     * counts those with SuccessfulCallBackTime, unsuccessfullCallBack counts OutUnsuccess without
     * success, and shortCallBack counts FraudTime with neither. Example: rows with success, with
     * OutUnsuccess, and with only FraudTime give w4cbALL 3, W4CBCB 2, W4CBSuccessCB 1,
     * unsuccessfullCallBack 1 and shortCallBack 1.
     */
    private final StringBuilder query12 = new StringBuilder()
            .append(" :removeHunt4 " +
                    " DECLARE @w4cbForCompPerf table " +
                    " (USERID bigint, w4cbALL int, W4CBCB int, W4CBSuccessCB int, gainedUnanswerd int, unsuccessfullCallBack int, shortCallBack int) " +
                    " INSERT INTO @w4cbForCompPerf " +
                    " SELECT USERID, SUM(w4cbALL) w4cbALL, SUM(W4CBCB) W4CBCB, SUM(W4CBSuccessCB) W4CBSuccessCB, " +
                    " SUM(gainedUnanswerd) gainedUnanswerd, SUM(unsuccessfullCallBack) unsuccessfullCallBack, SUM(shortCallBack) shortCallBack " +
                    " FROM ( " +
                    " SELECT t.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL then 1 else 0 END) W4CBCB , " +
                    " SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, SUM(CASE " +
                    " WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND " +
                    " wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND " +
                    " wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
                    " FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @userListForCompPerformanceReport t ON wcb.UnitID = t.USERID ");

    /**
     * A unit's own callbacks count only when ISDIFFERENTCOMMUNICATION is 0 or NULL, UnitType is 1
     * and the unit is a SHAREDINDEX = 1 user; :removeLeave3 is the third marker. The inner SELECT
     * stays open so groupCallQuery4 can add rows before query14 closes it.
     */
    private final StringBuilder query13 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) " +
                    " AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) " +
                    ":removeLeave3 GROUP BY t.USERID");

    /**
     * With group calls on, adds callbacks waiting on a shared user's unit (UnitID = extUSERID)
     * that the listed user called back (CallBackID = USERID), credited to the listed user. UNION
     * ALL keeps both rows for that user and the outer SUM adds them: 4 own callbacks plus 2 taken
     * for a shared unit give w4cbALL 6.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder()
            .append(" UNION ALL SELECT eu.USERID , COUNT(*) w4cbALL , SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL OR wcb.OutUnsuccess IS NOT NULL then 1 else 0 END) W4CBCB , " +
                    " SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NOT NULL THEN 1 ELSE 0 END) W4CBSuccessCB, SUM(CASE " +
                    " WHEN CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL THEN 1 ELSE 0 END) gainedUnanswerd, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND " +
                    " wcb.OutUnsuccess IS NOT NULL THEN 1 ELSE 0 END) unsuccessfullCallBack, SUM(CASE WHEN wcb.SuccessfulCallBackTime IS NULL AND " +
                    " wcb.OutUnsuccess IS NULL AND wcb.FraudTime IS NOT NULL THEN 1 ELSE 0 END) shortCallBack " +
                    " FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @extusers eu ON wcb.CallBackID = eu.USERID AND wcb.UnitID = eu.extUSERID ");

    /**
     * These rows exclude CALLTYPE 6 and 7 and require UnitType 1, but do not apply the SHAREDINDEX
     * and ISDIFFERENTCOMMUNICATION tests of query13.
     */
    private final StringBuilder groupCallQuery5 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6, 7) AND wcb.UnitType = 1 GROUP BY eu.USERID ");

    private final StringBuilder query14 = new StringBuilder()
            .append(") A GROUP BY A.USERID " +
                    " :removeHunt5 " +
                    " DECLARE @w4cbForCompPerf2 table " +
                    "   ( " +
                    "       USERID    bigint, " +
                    "       Kazanilan int " +
                    "   ) " +
                    " INSERT INTO @w4cbForCompPerf2 " +
                    " SELECT USERID, SUM(Kazanilan) Kazanilan " +
                    " FROM (SELECT t.USERID , COUNT(*) Kazanilan " +
                    " FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @userListForCompPerformanceReport t ON wcb.CallBackID = t.USERID ");

    /**
     * Only successful callbacks count toward Kazanilan here, and only for units that are
     * SHAREDINDEX = 1 users. The inner SELECT stays open for groupCallQuery6.
     */
    private final StringBuilder query15 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6,7) AND SuccessfulCallBackTime IS NOT NULL AND wcb.UnitType = 1 AND wcb.UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) " +
                    " GROUP BY t.USERID ");

    /**
     * With group calls on, adds rows over callbacks made by listed users, grouped by wcb.UnitID.
     * The count is credited to the unit's id and summed with any own Kazanilan row for that id.
     */
    private final StringBuilder groupCallQuery6 = new StringBuilder()
            .append("UNION ALL SELECT wcb.UnitID, COUNT(*) Kazanilan " +
                    "FROM WaitingForCallBack wcb WITH (NOLOCK) JOIN @userListForCompPerformanceReport t ON wcb.CallBackID = t.USERID ");

    /**
     * Unlike query15, this part has no SuccessfulCallBackTime or SHAREDINDEX condition; only
     * CALLTYPE and UnitType limit it.
     */
    private final StringBuilder groupCallQuery7 = new StringBuilder()
            .append(" AND CALLTYPE NOT IN (6, 7) AND wcb.UnitType = 1 GROUP BY wcb.UnitID ");

    private final StringBuilder query16 = new StringBuilder()
            .append(" ) A GROUP BY A.USERID " +
                    " DECLARE @compPerformanceTempTable2 table " +
                    "            ( " +
                    " W4CBAll      bigint, " +
                    " DEPARTMENTNAME             NVARCHAR(MAX), " +
                    " DEFAULTSITEID              bigint, " +
                    " DEFAULTCOMPANYID           bigint, " +
                    " Kisi         NVARCHAR(MAX), " +
                    " GelenCagriSayisi           bigint, " +
                    " GelenBasarisiz             bigint, " +
                    " DEFAULTDEPARTMENTID        bigint, " +
                    " IletisimSayisi             bigint, " +
                    " CevaplamaSayisi            bigint, " +
                    " CevaplamaOrani             float, " +
                    " BasarisizIletisimSayisi    bigint, " +
                    " BasarisizIletisimOrani     float, " +
                    " IlkAndaCevaplanamayanOrani float, " +
                    " IlkAndaCevaplanamayan      bigint, " +
                    " GeriDonusSayisi            bigint, " +
                    " GeriDonusOrani             float, " +
                    " IletisimBasariSayisi       bigint, " +
                    " IletisimBasariOrani        float, " +
                    " USERID       bigint, " +
                    " Kazanilan    bigint, " +
                    " [SITEID]     [int], " +
                    " [SITENAME]   [nvarchar](150) NULL, " +
                    " [DESCRIPTION]              [ntext]         NULL, " +
                    " [USTSITEID]  [int]           NULL, " +
                    " [COMPANYID]  [int]           NULL, " +
                    " [STATUS]     [char](1)       NULL, " +
                    " [PBXID]      [int]           NULL, " +
                    " [EXTSTART]   [nvarchar](10)  NULL, " +
                    " [EXTEND]     [nvarchar](10)  NULL, " +
                    " [SUPPORTNAME]              [nvarchar](50)  NULL, " +
                    " [SUPPORTTEL] [nvarchar](15)  NULL, " +
                    " [PERSONINCHARGE]           [nvarchar](25)  NULL, " +
                    " [PERSONGSM]  [nvarchar](15)  NULL, " +
                    " [DEFAULTPRICEGROUP]        [int]           NULL, " +
                    " [SITETAG]    [nvarchar](50)  NULL, " +
                    " [SITECODE]   [nvarchar](50)  NULL, " +
                    " [SITECOUNTRYCODE]          [int]           NULL, " +
                    " [SITEAREACODE]             [int]           NULL, " +
                    " [UNIFIEDUNDEFINEDUSERS]    [bit]           NULL, " +
                    " [UNIFIEDUNDEFINEDUSERID]   [bigint]        NULL, " +
                    " [WORKDAYS]   [varchar](20)   NULL, " +
                    " [STARTWORKHOUR]            [time](7)       NULL, " +
                    " [ENDWORKHOUR]              [time](7)       NULL, " +
                    " [TIMEOUT]    [int]           NULL, " +
                    " genelBasariOrani           float, KisaSureliGeriDunus int " +
                    " ) " +
                    " INSERT INTO @compPerformanceTempTable2 " +
                    " (W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, GelenBasarisiz, DEFAULTDEPARTMENTID, " +
                    " IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, BasarisizIletisimSayisi, BasarisizIletisimOrani, " +
                    " IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, " +
                    " genelBasariOrani, KisaSureliGeriDunus) " +
                    " SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, GelenBasarisiz, DEFAULTDEPARTMENTID, " +
                    " IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, BasarisizIletisimSayisi, BasarisizIletisimOrani, " +
                    " IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan, GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, " +
                    " CASE WHEN IletisimSayisi != 0 THEN ((CAST((IletisimBasariSayisi + Kazanilan) AS float) / CAST(IletisimSayisi AS float)) * 100) " +
                    " ELSE CASE WHEN (IletisimBasariSayisi + Kazanilan) != 0 THEN 100 ELSE 0 END END AS genelBasariOrani, KisaSureliGeriDunus " +
                    " FROM ( SELECT W4CBAll, DEPARTMENTNAME, DEFAULTSITEID, DEFAULTCOMPANYID, Kisi, GelenCagriSayisi, GelenBasarisiz, DEFAULTDEPARTMENTID, " +
                    " IletisimSayisi, CevaplamaSayisi, CevaplamaOrani, BasarisizIletisimSayisi, BasarisizIletisimOrani, CASE WHEN IletisimSayisi != 0 THEN (CAST(IlkAndaCevaplanamayan AS float) / CAST(IletisimSayisi AS float)) * 100 ELSE 0 END AS IlkAndaCevaplanamayanOrani, IlkAndaCevaplanamayan, " +
                    " GeriDonusSayisi, GeriDonusOrani, IletisimBasariSayisi, IletisimBasariOrani, USERID, Kazanilan, " +
                    " KisaSureliGeriDunus " +
                    " FROM ( SELECT FIRSTNAME AS Kisi, W4CBAll, Users.USERID, Kazanilan, DEFAULTDEPARTMENTID, DEFAULTSITEID, " +
                    " (SELECT COMPANYID FROM Sites WITH(NOLOCK) WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, " +
                    " (IncAll + IntrAll) AS GelenCagriSayisi, (W4CBAll + Inc10 + Intr10) AS IletisimSayisi, " +
                    " (Inc10 + Intr10) AS CevaplamaSayisi, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 " +
                    " ELSE 100 END AS CevaplamaOrani, CASE WHEN W4CBUnsuccess < 0 THEN 0 ELSE W4CBUnsuccess END AS BasarisizIletisimSayisi, W4CBAll AS IlkAndaCevaplanamayan, " +
                    " (IncUnsuccess + IntrUnsuccess) AS GelenBasarisiz, CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST(W4CBUnsuccess AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END " +
                    " AS BasarisizIletisimOrani, W4CBCB AS GeriDonusSayisi, CASE WHEN W4CBAll != 0 THEN (CAST(W4CBCB AS float) / CAST(W4CBAll AS float)) * 100 ELSE 100 END AS GeriDonusOrani, (Inc10 + W4CBSuccessCB + Intr10) AS IletisimBasariSayisi, " +
                    " CASE WHEN (W4CBAll + Inc10 + Intr10) != 0 THEN (CAST((Inc10 + W4CBSuccessCB + Intr10) AS float) / CAST((W4CBAll + Inc10 + Intr10) AS float)) * 100 ELSE 100 END AS IletisimBasariOrani, " +
                    " shortCallBack AS KisaSureliGeriDunus " +
                    " FROM (SELECT *, (IntrAll - Intr10) AS IntrUnsuccess, (W4CBAll - W4CBSuccessCB) AS W4CBUnsuccess, (IncAll - Inc10) AS IncUnsuccess FROM (SELECT t.USERID, " +
                    " COALESCE(inc.incALL,0) IncAll, COALESCE(inc.inc10, 0) Inc10, COALESCE(intr.intrALL, 0) IntrAll, " +
                    " COALESCE(intr.intr10,0 ) Intr10 , COALESCE(w.w4cbALL, 0) w4cbALL, COALESCE(w.W4CBCB, 0) W4CBCB, COALESCE(w.W4CBSuccessCB, 0) W4CBSuccessCB, " +
                    " COALESCE(w2.Kazanilan, 0) Kazanilan, COALESCE(w.gainedUnanswerd, 0) gainedUnanswerd, " +
                    " COALESCE(w.unsuccessfullCallBack, 0) unsuccessfullCallBack, COALESCE(w.shortCallBack, 0) shortCallBack FROM @userListForCompPerformanceReport t " +
                    " JOIN Users u WITH (NOLOCK) ON t.USERID = u.USERID LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID LEFT JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID  LEFT JOIN " +
                    " @incomingForCompPerf inc " +
                    " ON t.USERID = inc.USERID LEFT JOIN @internalForCompPerf intr ON t.USERID = intr.USERID " +
                    " LEFT JOIN @w4cbForCompPerf w ON t.USERID = w.USERID LEFT JOIN @w4cbForCompPerf2 w2 ON t.USERID = w2.USERID) tablo) tablo4 left join Users WITH(NOLOCK) ON tablo4.USERID = Users.USERID) tablo2 " +
                    " LEFT JOIN Department WITH(NOLOCK) ON tablo2.DEFAULTDEPARTMENTID = Department.DEPARTMENTID) tablo3 LEFT JOIN Sites WITH(NOLOCK) ON SITEID = tablo3.DEFAULTSITEID WHERE Kisi IS NOT NULL and (IletisimSayisi != 0 OR Kazanilan != 0) " +
                    " DECLARE @resultForCompPerf table " + // also read by the totals query
                    "   ( " +
                    " genelBasariOrani           float, " +
                    " CevaplananCagriOrani       float, " +
                    " IletisimBasariOrani        float, " +
                    " BasarisizIletisimOrani     float, " +
                    " IlkAndaCevaplanamayanOrani float, " +
                    " GeriDonusOrani        FLOAT, " +
                    " IlkAndaCevaplanamayan      int, " +
                    " COMPANYNAME     NVARCHAR(MAX), " +
                    " GelenBasarisiz             int, " +
                    " GelenCagriSayisi           int, " +
                    " IletisimSayisi             int, " +
                    " BasarisizIletisimSayisi    int, " +
                    " GeriDonusSayisi            int, " +
                    " Kazanilan    int, " +
                    " IletisimBasariSayisi       int, " +
                    " CevaplamaSayisi            int, " +
                    " COMPANYID    int, EtkilesimOrani float, KisaSureliGeriDunus int " +
                    "     ) " +
                    " INSERT INTO @resultForCompPerf " +
                    " SELECT genelBasariOrani, CevaplananCagriOrani, IletisimBasariOrani, BasarisizIletisimOrani, " +
                    " IlkAndaCevaplanamayanOrani, " +
                    " GeriDonusOrani, IlkAndaCevaplanamayan," +
                    "COMPANYNAME, GelenBasarisiz, GelenCagriSayisi, IletisimSayisi, BasarisizIletisimSayisi, GeriDonusSayisi, Kazanilan, IletisimBasariSayisi, " +
                    " CevaplamaSayisi, COMPANYID, EtkilesimOrani, KisaSureliGeriDunus FROM " +
                    " (SELECT * FROM (SELECT COMPANYNAME, COMPANYID, GelenBasarisiz, " +
                    " CASE WHEN IletisimSayisi != 0 THEN ((CAST((IletisimBasariSayisi + Kazanilan) AS float) / CAST(IletisimSayisi AS float)) * 100) " +
                    " ELSE CASE WHEN (IletisimBasariSayisi + Kazanilan) > 0 THEN 100 ELSE 0 END END AS genelBasariOrani, GelenCagriSayisi, IletisimSayisi, " +
                    " BasarisizIletisimSayisi, GeriDonusSayisi, IletisimBasariSayisi, CevaplamaSayisi, Kazanilan, CASE WHEN IletisimSayisi != 0 THEN " +
                    " (CAST(GelenCagriSayisi AS float) - CAST(GelenBasarisiz AS float)) / CAST(IletisimSayisi AS float) * 100 ELSE 0 END AS CevaplananCagriOrani, " +
                    " CASE WHEN IletisimSayisi != 0 THEN (CAST(IletisimBasariSayisi AS float) / CAST(IletisimSayisi AS float)) * 100 ELSE 0 END AS IletisimBasariOrani, " +
                    " CASE WHEN IletisimSayisi != 0 THEN (CAST(BasarisizIletisimSayisi AS float)  / CAST(IletisimSayisi AS float) ) * 100 ELSE 0 END " +
                    " AS BasarisizIletisimOrani, CASE WHEN IlkAndaCevaplanamayan != 0 THEN (CAST(GeriDonusSayisi AS float) / CAST(IlkAndaCevaplanamayan AS float)) * 100 " +
                    " ELSE 0 END AS GeriDonusOrani, IlkAndaCevaplanamayan, CASE WHEN IletisimSayisi != 0 THEN (CAST(IlkAndaCevaplanamayan AS float) / CAST(IletisimSayisi AS float) ) * 100 " +
                    " ELSE 0 END AS IlkAndaCevaplanamayanOrani, CASE WHEN (IletisimSayisi) = 0 THEN 0 ELSE ( (CAST((CevaplamaSayisi + (GeriDonusSayisi - KisaSureliGeriDunus) + Kazanilan) AS FLOAT) / IletisimSayisi) * 100 ) END AS EtkilesimOrani, " +
                    " KisaSureliGeriDunus FROM(SELECT DEFAULTCOMPANYID, SUM(IlkAndaCevaplanamayan) AS IlkAndaCevaplanamayan, SUM(GelenCagriSayisi) " +
                    " AS GelenCagriSayisi, SUM(GelenBasarisiz) AS GelenBasarisiz, SUM(IletisimSayisi) AS IletisimSayisi, SUM(BasarisizIletisimSayisi) " +
                    " AS BasarisizIletisimSayisi,SUM(GeriDonusSayisi) AS GeriDonusSayisi, SUM(CevaplamaSayisi) AS CevaplamaSayisi, " +
                    " SUM(IletisimBasariSayisi) AS IletisimBasariSayisi, SUM(Kazanilan) AS Kazanilan, SUM(KisaSureliGeriDunus) AS KisaSureliGeriDunus FROM (SELECT * FROM @compPerformanceTempTable2 WHERE (IletisimSayisi > 0 OR Kazanilan > 0)) tb3 GROUP BY DEFAULTCOMPANYID) tb INNER JOIN Company ON Company.COMPANYID = tb.DEFAULTCOMPANYID WHERE COMPANYID > 0) tb )tb2 SELECT * FROM @resultForCompPerf");
    private final StringBuilder countQuery = new StringBuilder()
            .append("SELECT COUNT(*) AS count, SUM(GelenCagriSayisi) AS GelenCagriSayisi, SUM(IletisimSayisi) AS IletisimSayisi, " +
                    "SUM(CevaplamaSayisi) AS CevaplamaSayisi, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(CevaplamaSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END AS CevaplananIletisimOrani, " +
                    "SUM(IlkAndaCevaplanamayan) AS IlkAndaCevaplanamayan, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IlkAndaCevaplanamayan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END " +
                    "AS IlkAndaCevaplanamayanOrani, SUM(GeriDonusSayisi) AS GeriDonusSayisi, CASE WHEN SUM(IlkAndaCevaplanamayan)=0 THEN 0 ELSE ((CAST(SUM(GeriDonusSayisi) AS FLOAT)/SUM(IlkAndaCevaplanamayan)) * 100 ) END " +
                    "AS GeriDonusOrani, SUM(BasarisizIletisimSayisi) AS BasarisizIletisimSayisi, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(BasarisizIletisimSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END " +
                    "AS BasarisizIletisimOrani, SUM(IletisimBasariSayisi) AS IletisimBasariSayisi,SUM(Kazanilan) AS Kazanilan,  CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END " +
                    "AS IletisimBasariOrani, CASE WHEN SUM(IletisimSayisi)=0 THEN 0 ELSE ((CAST(SUM(IletisimBasariSayisi+Kazanilan) AS FLOAT)/SUM(IletisimSayisi)) * 100 ) END " +
                    "AS GenelBasariOrani, CASE WHEN SUM(IletisimSayisi) = 0 THEN 0 ELSE ( (CAST(SUM(CevaplamaSayisi + (GeriDonusSayisi - KisaSureliGeriDunus) + Kazanilan) AS FLOAT) / SUM(IletisimSayisi)) * 100 ) END AS EtkilesimOrani " +
                    "FROM @resultForCompPerf ");

    /**
     * Runs the page query and the totals query and returns them under "list" and "count". Both
     * come from one generated batch, so the totals cover every filtered company even though the
     * list holds only one page.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request, Boolean isLeaveDaysExcluded) {
        Map<String, Object> result = new HashMap<>();
        // Built once. Both reads come from this text, so the leave handling and the :removeHunt
        // substitutions apply to the list and to the totals alike.
        StringBuilder query = queryCreator(request, isLeaveDaysExcluded);
        // Maps each company row. getInt and getDouble return 0 when a column is SQL NULL.
        List<CompanyPerformanceReportEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> CompanyPerformanceReportEntity.builder()
                .genelBasariOrani(resultSet.getDouble("genelBasariOrani"))
                .cevaplananCagriOrani(resultSet.getDouble("CevaplananCagriOrani"))
                .iletisimBasariOrani(resultSet.getDouble("IletisimBasariOrani"))
                .basarisizIletisimOrani(resultSet.getDouble("BasarisizIletisimOrani"))
                .ilkAndaCevaplanamayanOrani(resultSet.getDouble("IlkAndaCevaplanamayanOrani"))
                .geriDonusOrani(resultSet.getDouble("GeriDonusOrani"))
                .ilkAndaCevaplanamayan(resultSet.getInt("IlkAndaCevaplanamayan"))
                .companyName(resultSet.getString("COMPANYNAME"))
                .gelenBasarisiz(resultSet.getInt("GelenBasarisiz"))
                .gelenCagriSayisi(resultSet.getInt("GelenCagriSayisi"))
                .iletisimSayisi(resultSet.getInt("IletisimSayisi"))
                .kazanilan(resultSet.getInt("Kazanilan"))
                .basarisizIletisimSayisi(resultSet.getInt("BasarisizIletisimSayisi"))
                .geriDonusSayisi(resultSet.getInt("GeriDonusSayisi"))
                .iletisimBasariSayisi(resultSet.getInt("IletisimBasariSayisi"))
                .cevaplamaSayisi(resultSet.getInt("CevaplamaSayisi"))
                .companyId(resultSet.getInt("COMPANYID"))
                .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                .build());
        // Keeps the batch up to the last "SELECT *", the final SELECT * FROM @resultForCompPerf.
        // That drops its filters, ORDER BY and OFFSET/FETCH, and the totals query with the same
        // filters takes their place. If the text held no "SELECT *", lastIndexOf would return -1
        // and substring would throw StringIndexOutOfBoundsException.
        String countQueryToExecute = query.substring(0, query.lastIndexOf("SELECT *")) + countQueryBuilder(request);
        getLogger().trace("QUERY:: {}", countQueryToExecute);
        // queryForObject needs exactly one row. An aggregate without GROUP BY always yields one:
        // when no company qualifies, COUNT is 0 and the sums are NULL, which are read as 0.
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
                .unsuccessfulContactCount(resultSet.getInt("BasarisizIletisimSayisi"))
                .unsuccessfulContactRatio(resultSet.getDouble("BasarisizIletisimOrani"))
                .successfulContactCount(resultSet.getInt("IletisimBasariSayisi"))
                .earnedCount(resultSet.getInt("Kazanilan"))
                .successfulContactRatio(resultSet.getDouble("IletisimBasariOrani"))
                .totalSuccessRatio(resultSet.getDouble("GenelBasariOrani"))
                .interactionRate(resultSet.getDouble("EtkilesimOrani"))
                .build());
        result.put("list", list);
        result.put("count", counts);
        return result;
    }

    /**
     * Appends the same value filters as the page query, so the totals cover the same companies.
     * The new builder leaves the countQuery field unchanged.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {
        StringBuilder query = new StringBuilder();
        return query.append(countQuery).append(addFilterValuesToQuery(request));
    }

    private StringBuilder queryCreator(CallListReportRequest request, Boolean isLeaveDaysExcluded) {
        // Only the exact value "1" turns on the internal block; any other value leaves it off.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // Built first because query16 ends with the final SELECT that these conditions must
        // follow.
        StringBuilder valueFilterString = addFilterValuesToQuery(request);

        boolean includeGroupCalls = contactReportUtil.doesIncludeGroupCalls(request);
        boolean includeSameUnit = contactReportUtil.doesIncludeSameUnit(request);
        // Holds the per-table filter fragments. Each is placed directly after a FROM and the next
        // fragment continues with AND, so each must start the WHERE.
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);
        FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        query.append(query1);
        if (includeInternal) {
            // The fragments are written for aliased tables (ic., inte., WaitingForCallback.). The
            // prefixes are removed because these sub-selects name their tables without aliases.
            query.append(internalQuery1).append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2).append(clause.getInte().toString().replace("inte.", "")).append(internalQuery3);
            // Internal receivers are limited to calls between different sites or departments only
            // when same-unit calls are excluded.
            if (!includeSameUnit) {
                query.append(withoutGroup1);
            }
            query.append(internalQuery4).append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery5);
        }

        // Always appended, and always ends the list sources with query4. When the internal block
        // ran, its trailing UNION joins onto this.
        query.append(query2).append(clause.getIncoming().toString().replace("ic.", "")).append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(query4);
        // Outgoing and internal-starter sources begin with UNION, so they can follow query4
        // directly.
        if (includeGroupCalls) {
            query.append(groupCallQuery1).append(clause.getOutgoing().toString().replace("oc.", "")).append(groupCallQuery2)
                    .append(clause.getInts().toString().replace("ints.","")).append(groupCallQuery3);
        }
        // query6 closes the user list and fills @extusers whatever the group-call flag.
        query.append(query5).append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(query6);
        // With group calls off, @extusers is emptied right after it is filled, and
        // groupCallQuery4, which joins it, is not appended.
        if (!includeGroupCalls) {
            query.append(withoutGroup2);
        }
        // The date and direction fragments go in front of query8. The direction fragment's WHERE
        // becomes AND so that it continues the condition the date fragment opened.
        query.append(query7).append(clause.getW4cbDate().toString().replace("ic.", "")).
                append(clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE","AND"))
                .append(query8);
        // With group calls off, incoming counts are kept only for SHAREDINDEX = 1 users.
        if (!includeGroupCalls) {
            query.append(withoutGroup3);
        }
        // Internal counts use only the date fragment, with no direction condition.
        query.append(query9).append(clause.getW4cbDate().toString().replace("WaitingForCallback.", "")).append(query10);
        // withoutGroup4 also reads IncludeUsersFromSameUnit from Properties inside the SQL. The
        // cross-unit test applies only when that property is 0, even when the request excludes
        // same-unit calls.
        if (!includeSameUnit) {
            query.append(withoutGroup4);
        }

        // When the request's directories include 0, the internal counts are emptied just after
        // they are filled, so the Intr values become 0 through COALESCE. A null list skips this
        // step.
        query.append(query11).append(request.getDirectories() != null && request.getDirectories().contains(0) ? " DELETE FROM @internalForCompPerf" : "");

        // Callback statistics use the contact-date fragment together with the direction fragment.
        query.append(query12)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", "")).append(
                clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE","AND"))
                .append(query13);

        // Shared-unit callback rows go into the inner select that is still open, before query14
        // closes it with ") A".
        if (includeGroupCalls) {
            query.append(groupCallQuery4)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", "")).append(
                    clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE","AND"))
                    .append(groupCallQuery5);
        }

        query.append(query14)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", "")).append(
                        clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE","AND")
                ).append(query15);
        if (includeGroupCalls) {
            query.append(groupCallQuery6).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(clause.getDirection().toString().replace("WaitingForCallback.","").replace("WHERE","AND")).
                    append(groupCallQuery7);
        }
        // query16 finishes by grouping the per-user rows by DEFAULTCOMPANYID into
        // @resultForCompPerf. It keeps companies with COMPANYID > 0 that match Company and
        // recomputes each rate from summed counts. The filters, ORDER BY and paging apply only to
        // the final select. Example: start 20 and length 10 give OFFSET 20 ROWS FETCH NEXT 10 ROWS
        // ONLY, the third page of ten.
        query.append(query16).append(valueFilterString)
                .append(" ORDER BY ").append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength())
                .append(" ROWS ONLY");

        // the :removeHunt placeholders drop shared (SHAREDINDEX = 2) users from each temp table unless group calls are included
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            // Each marker becomes a DELETE for the table filled just before it: removeHunt1 for
            // the user list, 2 for @extusers, 3 for incoming, 4 for internal and 5 for the
            // callback table. Later tables join on the user list, so a user removed at removeHunt1
            // is missing from the whole report.
            String myQuery = query.toString();
            String userListForCompPerformanceReport = "DELETE FROM @userListForCompPerformanceReport WHERE USERID IN ( SELECT US.USERID  FROM @userListForCompPerformanceReport  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String extusers = "DELETE FROM @extusers WHERE USERID IN ( SELECT US.USERID  FROM @extusers  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String incomingForCompPerf = "DELETE FROM @incomingForCompPerf WHERE USERID IN ( SELECT US.USERID  FROM @incomingForCompPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String internalForCompPerf = "DELETE FROM @internalForCompPerf WHERE USERID IN ( SELECT US.USERID  FROM @internalForCompPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";
            String w4cbForCompPerf = "DELETE FROM @w4cbForCompPerf WHERE USERID IN ( SELECT US.USERID  FROM @w4cbForCompPerf  US JOIN USERS U ON U.USERID = US.USERID WHERE U.SHAREDINDEX = 2)";

            // replaceAll reads its first argument as a regex and its second as a replacement
            // pattern. These markers and DELETE texts hold no metacharacters, $ or backslash, so
            // they are taken literally and every occurrence is replaced.
            myQuery = myQuery.replaceAll(":removeHunt1", userListForCompPerformanceReport);
            myQuery = myQuery.replaceAll(":removeHunt2", extusers);
            myQuery = myQuery.replaceAll(":removeHunt3", incomingForCompPerf);
            myQuery = myQuery.replaceAll(":removeHunt4", internalForCompPerf);
            myQuery = myQuery.replaceAll(":removeHunt5", w4cbForCompPerf);
            query = new StringBuilder(myQuery);
        } else {
            // With group calls on, the markers are blanked so the batch stays valid SQL and shared
            // users stay in every table.
            String myQuery = query.toString();
            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            myQuery = myQuery.replaceAll(":removeHunt3", "");
            myQuery = myQuery.replaceAll(":removeHunt4", "");
            myQuery = myQuery.replaceAll(":removeHunt5", "");
            query = new StringBuilder(myQuery);
        }
        // The text still carries :removeLeave1 to :removeLeave3 at this point.
        // addLeaveExclusionIfRequired receives it with the flag, and the builder it returns is
        // what both the page and the totals queries use.
        query = performanceReportUtil.addLeaveExclusionIfRequired(query, isLeaveDaysExcluded);
        getLogger().trace("QUERY:: {}",query);
        return query;
    }

    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" COMPANYNAME ").append(" asc");
            return orderByBuild;
        }
        if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            switch (orderColumnIndex) {
                case 0: orderByBuild.append(" COMPANYNAME ").append(orderSortKeyword); break;
                case 1: orderByBuild.append(" GelenCagriSayisi ").append(orderSortKeyword); break;
                case 2: orderByBuild.append(" IletisimSayisi ").append(orderSortKeyword);break;
                case 3: orderByBuild.append(" CevaplamaSayisi ").append(orderSortKeyword); break;
                case 4: orderByBuild.append(" CevaplananCagriOrani ").append(orderSortKeyword); break;
                case 5: orderByBuild.append(" IlkAndaCevaplanamayan ").append(orderSortKeyword); break;
                case 6: orderByBuild.append(" IlkAndaCevaplanamayanOrani ").append(orderSortKeyword); break;
                case 7: orderByBuild.append(" GeriDonusSayisi ").append(orderSortKeyword); break;
                case 8: orderByBuild.append(" GeriDonusOrani ").append(orderSortKeyword); break;
                case 9: orderByBuild.append(" BasarisizIletisimSayisi ").append(orderSortKeyword); break;
                case 10: orderByBuild.append(" BasarisizIletisimOrani ").append(orderSortKeyword); break;
                case 11: orderByBuild.append(" IletisimBasariSayisi ").append(orderSortKeyword); break;
                case 12: orderByBuild.append(" Kazanilan ").append(orderSortKeyword); break;
                case 13: orderByBuild.append(" IletisimBasariOrani ").append(orderSortKeyword); break;
                case 14: orderByBuild.append(" genelBasariOrani ").append(orderSortKeyword); break;
                case 15: orderByBuild.append(" EtkilesimOrani ").append(orderSortKeyword); break;
                default:
                    orderByBuild.append(" COMPANYNAME ").append("desc"); break;
            }
        } else {
            orderByBuild.append(" COMPANYNAME ").append("desc");
        }
        return orderByBuild;
    }

    private StringBuilder addFilterValuesToQuery(CallListReportRequest request) {
        StringBuilder result = new StringBuilder();
        if (request.getValueFilters() != null && request.getValueFilters().size() != 0) {
            result.append(" WHERE ");
            for (int i = 0; i < request.getValueFilters().size(); i++) {
                if (request.getValueFilters().get(i).getId() == 1) {
                    result.append(" (GelenCagriSayisi BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    // The AND is added before the next filter is looked at, so an unknown id in
                    // last place leaves a trailing AND that the cleanup below removes.
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 2) {
                    result.append(" (IletisimSayisi BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 3) {
                    result.append(" (CevaplamaSayisi BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 4) {
                    result.append(" (CAST(CevaplananCagriOrani AS FLOAT) BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 5) {
                    result.append(" (IlkAndaCevaplanamayan BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 6) {
                    result.append(" (CAST(IlkAndaCevaplanamayanOrani AS FLOAT) BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 7) {
                    result.append(" (GeriDonusSayisi BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 8) {
                    result.append(" (CAST(GeriDonusOrani AS FLOAT) BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 9) {
                    result.append(" (BasarisizIletisimSayisi BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 10) {
                    result.append(" (CAST(BasarisizIletisimOrani AS FLOAT) BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 11) {
                    result.append(" (IletisimBasariSayisi BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 12) {
                    result.append(" (Kazanilan BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 13) {
                    result.append(" (CAST(IletisimBasariOrani AS FLOAT) BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                } else if (request.getValueFilters().get(i).getId() == 14) {
                    result.append(" (CAST(genelBasariOrani AS FLOAT) BETWEEN ").append(request.getValueFilters().get(i).getMin()).append(" AND ").
                            append(request.getValueFilters().get(i).getMax()).append(") ");
                    if (request.getValueFilters().size()-1 > i){
                        result.append(" AND ");
                    }
                }
            }
        }
        // Example: id 1 with 5 to 10, then id 99, gives " WHERE  (GelenCagriSayisi BETWEEN 5 AND
        // 10)  AND ", and this step cuts the final " AND ".
        if (result.toString().endsWith(" AND ")) {
            result.setLength(result.length() - " AND ".length());
        }
        // When every id was unknown only " WHERE " remains, and it is cleared so that no bare
        // WHERE reaches the SQL.
        if (result.toString().trim().equals("WHERE")) {
            result.setLength(0);
        }
        return result;

    }


}
