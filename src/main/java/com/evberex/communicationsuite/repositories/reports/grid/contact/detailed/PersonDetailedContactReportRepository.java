/*
 * Builds one long SQL Server batch from fixed text fragments, runs it with JdbcTemplate and maps
 * one sorted page of rows into PersonContactReportEntity objects. The batch keeps the latest
 * activity per (USERID, GROUPID) pair in #userListForDetailedPersonCon, per-pair call counts in
 * #InCountForPersDetCon and, in internal mode, #IntCountForPersDetCon, enriched rows in
 * #userDataListForDetailed and display rows in #detailedPersonResult. queryCreator picks fragments
 * using three switches: the WillAggregateWorkForPersonal property, whether group calls are
 * included, and whether directory 2 is requested. The count query reads #detailedPersonResult, so
 * it runs after the list batch, and deleteTempTables drops the temp tables afterwards.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.PersonContactReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose only changing state is the three injected collaborators. Lombok's
 * all-args constructor takes just those, because final fields that already have initialisers are
 * left out of it. Every other field is a SQL fragment that is only read: queryCreator appends it
 * into a fresh builder on each call, so the fragments stay the same between requests.
 */
@Repository
@SuppressWarnings("SqlSourceToSinkFlow")
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class PersonDetailedContactReportRepository implements IPersonDetailedContactReportRepository, LoggerSupport {

    /**
     * Supplies the WillAggregateWorkForPersonal setting. Only a value of exactly "1" turns on the
     * internal-call parts of the batch.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Runs both the multi-statement list batch and the count query. The count query depends on the
     * #detailedPersonResult table that the list batch creates.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Decides whether group calls are included. It also supplies the viewer's authorised
     * department and site lists, which are written inside the IN ( ... ) lists of the group-call
     * blocks.
     */
    private ContactReportUtil contactReportUtil;

    /**
     * Recreates the candidate table and opens the derived table whose UNION branches fill it. Each
     * branch writes USERID, GROUPID, its latest time as tmp, a flag naming the branch, and
     * calltype. The matching ") tablo" is at the start of query4, so every branch must sit between
     * this fragment and query4.
     */
    private final StringBuilder query1 = new StringBuilder("IF OBJECT_ID('tempdb.dbo.#userListForDetailedPersonCon', 'U') IS NOT NULL " +
                                                           "DROP TABLE #userListForDetailedPersonCon  " +
                                                           "CREATE TABLE #userListForDetailedPersonCon(USERID bigint, GROUPID bigint, tmp datetime, flag int, calltype int) " +
                                                           "INSERT INTO #userListForDetailedPersonCon (USERID, GROUPID, tmp, flag, calltype) " +
                                                           "SELECT * FROM(" );
    /**
     * First internal-mode branch (flag 1): the latest answered Incomingcalls time per user, group
     * and calltype. The request's incoming clause is appended right after this FROM, and
     * internalQuery2 continues with AND conditions.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT USERID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag, calltype FROM Incomingcalls WITH(NOLOCK) ");
    /**
     * Limits branch 1 to CALLTYPE 3 or 5 with ANSWERCODE 10 and a non-zero group and department,
     * then starts branch 3 over Internalcalls. Branch 3 stores ENDUSERID as USERID and
     * STARTERUSERID as GROUPID, so the starting user later appears in the GROUPID-based Arayan
     * column.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0  AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 " +
                                                                   "GROUP BY USERID, GROUPID, calltype " +
                                                                   "UNION " +
                                                                   "SELECT ENDUSERID AS USERID, STARTERUSERID AS GROUPID, MAX(STARTDATETIME) AS tmp, 3 AS flag, 3 AS CALLTYPE  " +
                                                                   "FROM Internalcalls WITH(NOLOCK) ");
    /**
     * Branch 3 keeps answered internal calls that have a non-zero end user and end department, and
     * drops calls whose starter and end user are the same.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDUSERID != 0 AND ANSWERCODE = 10 AND STARTERUSERID != ENDUSERID " +
                                                                   "AND ENDDEPTID != 0");
    /**
     * Appended only when group calls are excluded. It keeps internal calls whose two ends differ
     * in site or department, so calls within one site and department are left out.
     */
    private final StringBuilder withoutGroup1 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Closes branch 3 and opens branch 4 (flag 4). Branch 4 takes the latest WaitingForCallBack
     * time per unit, group and calltype, joined to Users; the request's callback clause follows.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" GROUP BY STARTERUSERID, ENDUSERID, calltype " +
                                                                   "UNION " +
                                                                   "SELECT WaitingForCallBack.UnitID AS USERID, GroupID AS GROUPID, MAX(LastDateTime) AS tmp, 4 AS flag, calltype " +
                                                                   "FROM WaitingForCallBack WITH(NOLOCK) " +
                                                                   "INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID ");
    /**
     * Branch 4 keeps CALLTYPE 3 or 5 records of units with UnitType 1 whose user has SHAREDINDEX
     * 1. The trailing UNION chains into query2, so internalQuery5 must always be followed by
     * query2.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) AND " +
                                                                   "Users.SHAREDINDEX = 1 AND UnitType = 1 " +
                                                                   "GROUP BY WaitingForCallBack.UnitID, GroupID, calltype " +
                                                                   "UNION");
    /**
     * Branch 2 (flag 2) is present in every mode: the latest Incomingcalls time per user, group
     * and calltype, filtered by the incoming clause appended next.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT USERID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag, calltype " +
                                                           "FROM Incomingcalls WITH(NOLOCK) ");
    /**
     * Branch 2 takes answered calls of any call type other than 3, 5, 6 and 7, which excludes the
     * types branch 1 covers. Then branch 5 (flag 5) starts over WaitingForCallBack joined to
     * Users.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND ANSWERCODE = 10 " +
                                                           "GROUP BY USERID, GROUPID, calltype " +
                                                           "UNION " +
                                                           "SELECT WaitingForCallBack.UnitID AS USERID, GroupID AS GROUPID, MAX(LastDateTime) AS tmp, 5 AS flag, calltype " +
                                                           "FROM WaitingForCallBack WITH(NOLOCK) " +
                                                           "INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID ");
    /**
     * Branch 5 takes callback records of SHAREDINDEX 1 users whose CALLTYPE is not 3, 5, 6 or 7,
     * then closes the derived table so the INSERT fills the candidate table. Next it builds
     * #InCountForPersDetCon: for each pair it counts all Incomingcalls rows, and separately those
     * whose ANSWERCODE is not 10. For example, 5 calls with 2 unanswered give total 5 and
     * unsuccess 2. The INSERT column list starts with unsuccess to match the SELECT order.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN(6,7) AND Users.SHAREDINDEX = 1 AND WaitingForCallBack.CALLTYPE != 3 AND WaitingForCallBack.CALLTYPE != 5 AND UnitType = 1 " +
                                                           "GROUP BY WaitingForCallBack.UnitID, WaitingForCallBack.GroupID, calltype) tablo " +
                                                           "IF OBJECT_ID('tempdb.dbo.#InCountForPersDetCon', 'U') IS NOT NULL DROP TABLE #InCountForPersDetCon " +
                                                           "CREATE TABLE #InCountForPersDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) " +
                                                           "INSERT INTO #InCountForPersDetCon (unsuccess, total, USERID, GROUPID) " +
                                                           "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.USERID, tablo.GROUPID " +
                                                           "FROM Incomingcalls WITH(NOLOCK) " +
                                                           "INNER JOIN (SELECT USERID, GROUPID, MAX(tmp) AS lastdate FROM #userListForDetailedPersonCon GROUP BY USERID, GROUPID) tablo " +
                                                           "ON tablo.USERID = Incomingcalls.USERID AND tablo.GROUPID = Incomingcalls.GROUPID ");
    /**
     * Closes the incoming count. Only calls with a non-zero department are counted, grouped per
     * pair.
     */
    private final StringBuilder query5 = new StringBuilder(" AND Incomingcalls.DEPARTMENTID!=0 GROUP BY tablo.USERID, tablo.GROUPID");
    /**
     * Internal mode only: builds #IntCountForPersDetCon the same way from Internalcalls. A pair
     * matches on ENDUSERID as USERID and STARTERUSERID as GROUPID, the same way branch 3 stored
     * them.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(" IF OBJECT_ID('tempdb.dbo.#IntCountForPersDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForPersDetCon  " +
                                                                   "CREATE TABLE #IntCountForPersDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) " +
                                                                   "INSERT INTO #IntCountForPersDetCon (unsuccess, total, USERID, GROUPID) " +
                                                                   "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.USERID, tablo.GROUPID " +
                                                                   "FROM Internalcalls WITH(NOLOCK) " +
                                                                   "INNER JOIN (SELECT USERID, GROUPID, MAX(tmp) AS lastdate FROM #userListForDetailedPersonCon GROUP BY USERID, GROUPID) tablo " +
                                                                   "ON tablo.USERID = Internalcalls.ENDUSERID AND tablo.GROUPID = Internalcalls.STARTERUSERID");
    /**
     * Same site-or-department filter as withoutGroup1, applied to the internal counts when group
     * calls are excluded. This keeps the counts to the same calls as the candidate rows.
     */
    private final StringBuilder withoutGroup2 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Drops self-calls and calls with a zero end department from the internal counts before
     * grouping per pair.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID " +
                                                                   "GROUP BY tablo.USERID, tablo.GROUPID");
    /**
     * Recreates #userDataListForDetailed and fills it with DISTINCT enriched rows. CallBackTime is
     * set only for statuses 3, 4 and 5, taking the first non-null of SuccessfulCallBackTime,
     * OutUnsuccess and FraudTime. CallStatusString maps each status number to a fixed label.
     * YenidenTemasKuran is resolved only when a CallBackID exists and the status is 2, 3, 4 or 5;
     * otherwise it is '-'. The total and unsuccess columns come from one of the two fragments that
     * follow.
     */
    private final StringBuilder query6 = new StringBuilder(" IF OBJECT_ID('tempdb..#userDataListForDetailed') IS NOT NULL " +
                                                           "BEGIN " +
                                                           "DROP TABLE #userDataListForDetailed " +
                                                           "END " +
                                                           "CREATE TABLE #userDataListForDetailed (USERID bigint, flag int, LastDateTime datetime, Arayan bigint, Aranan bigint, DEFAULTDEPARTMENTID int, DEPARTMENTNAME varchar(200), CallBackDuration varchar(50), CallBackTime datetime, CallStatus int, CallStatusString varchar(50), YenidenTemasKuran varchar(250), total int, unsuccess int, calltype int) " +
                                                           "INSERT INTO #userDataListForDetailed (USERID, flag, LastDateTime, Arayan, Aranan, DEFAULTDEPARTMENTID, DEPARTMENTNAME, CallBackDuration, CallBackTime, CallStatus, CallStatusString, YenidenTemasKuran, total, unsuccess, calltype) " +
                                                           "SELECT DISTINCT * " +
                                                           "FROM " +
                                                           "(SELECT tablo6.USERID, flag, LastDateTime, Arayan, Aranan, DEFAULTDEPARTMENTID, DEPARTMENTNAME, CallBackDuration, " +
                                                           "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN " +
                                                           "CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END " +
                                                           "ELSE NULL END AS CallBackTime, " +
                                                           "CallStatus, " +
                                                           "CASE " +
                                                           "WHEN CallStatus = 1 THEN 'Cevaplandı' " +
                                                           "WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' " +
                                                           "WHEN CallStatus = 7 THEN 'Kazanılan' " +
                                                           "WHEN CallStatus = 6 THEN 'Başarısız' " +
                                                           "WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' " +
                                                           "WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' " +
                                                           "WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' " +
                                                           "END AS CallStatusString, " +
                                                           "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran");
    /**
     * Used when internal calls are off. Total and unsuccess come only from the incoming counts,
     * and they are NULL for pairs with no incoming rows.
     */
    private final StringBuilder withoutInternal1 = new StringBuilder(", #InCountForPersDetCon.total AS total, #InCountForPersDetCon.unsuccess AS unsuccess, calltype ");
    /**
     * Used in internal mode. It adds the incoming and internal counts, and takes the other side
     * when one is NULL, because in SQL a NULL plus a number is NULL. For example, an incoming
     * total of 4 with no internal row gives 4, while 4 and 3 give 7.
     */
    private final StringBuilder internalQuery8 = new StringBuilder(", CASE WHEN #InCountForPersDetCon.total IS NULL THEN #IntCountForPersDetCon.total " +
                                                                   "WHEN #IntCountForPersDetCon.total IS NULL THEN #InCountForPersDetCon.total " +
                                                                   "ELSE #InCountForPersDetCon.total + #IntCountForPersDetCon.total " +
                                                                   "END AS total, " +
                                                                   "CASE WHEN #InCountForPersDetCon.unsuccess IS NULL THEN #IntCountForPersDetCon.unsuccess " +
                                                                   "WHEN #IntCountForPersDetCon.unsuccess IS NULL THEN #InCountForPersDetCon.unsuccess " +
                                                                   "ELSE #InCountForPersDetCon.unsuccess + #IntCountForPersDetCon.unsuccess " +
                                                                   "END AS unsuccess, calltype ");
    /**
     * Derives the per-pair callback fields from the joined WaitingForCallBack row; the first
     * matching WHEN sets CallStatus. Because w4cb is LEFT JOINed, a pair with no matching record
     * has a NULL FirstDateTime and gets status 1. A record that matches no WHEN gets a NULL
     * CallStatus. The innermost select keeps only candidate rows whose tmp equals the pair's
     * maximum, so each pair keeps its latest rows. Rows from different flags with the same time
     * all survive.
     */
    private final StringBuilder query7 = new StringBuilder(" FROM (SELECT tablo5.*, FraudTime, CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL THEN " +
                                                           "dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, USERID, 1) " +
                                                           "ELSE '-' END AS CallBackDuration, " +
                                                           "SuccessfulCallBackTime, " +
                                                           "OutUnsuccess, " +
                                                           "CallBackID, " +
                                                           "CASE " +
                                                           "WHEN FirstDateTime IS NULL THEN 1 " +  // answered
                                                           "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 " +   // waiting for callback
                                                           "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +   // has failed
                                                           "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND w4cb.LastDateTime < OutUnsuccess AND SYSDATETIME() < Timeout THEN 5 " + // call back failed waiting for a new callback
                                                           "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND w4cb.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 " + // a new call has been made
                                                           "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND w4cb.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 " + // has failed
                                                           "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 " + // successfully called back
                                                           "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 1 OR ISDIFFERENTCOMMUNICATION = 2) THEN 7 " + // reached through a different communication
                                                           "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND w4cb.LastDateTime < FraudTime AND SYSDATETIME() < Timeout THEN 4 " + // short callback, new callback planned
                                                           "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND w4cb.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 " + // after short lasting conversation, another callback is made
                                                           "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND w4cb.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 " + // has failed
                                                           "END AS CallStatus FROM (SELECT tablo4.USERID, GROUPID, tmp AS LastDateTime, flag, Aranan, DEFAULTDEPARTMENTID, DEPARTMENTNAME, Arayan, DEFAULTCOMPANYID, calltype " +
                                                           "FROM " +
                                                           "(SELECT tablo3.*, (SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, DEFAULTSITEID, DEFAULTDEPARTMENTID, tablo3.USERID AS Aranan " +
                                                           "FROM (SELECT #userListForDetailedPersonCon.USERID, #userListForDetailedPersonCon.GROUPID, tmp, flag, #userListForDetailedPersonCon.GROUPID AS Arayan, calltype FROM #userListForDetailedPersonCon INNER JOIN (SELECT USERID, GROUPID, MAX(tmp) AS MAXVALUE FROM #userListForDetailedPersonCon GROUP BY USERID, GROUPID) tablo ON #userListForDetailedPersonCon.USERID = tablo.USERID AND #userListForDetailedPersonCon.GROUPID = tablo.GROUPID AND #userListForDetailedPersonCon.tmp = tablo.maxValue");
    /**
     * Appended only when group calls are excluded: limits the latest candidate rows to users with
     * SHAREDINDEX 1.
     */
    private final StringBuilder groupCallFalseQuery = new StringBuilder(" WHERE #userListForDetailedPersonCon.USERID IN (SELECT USERID FROM Users WITH (nolock) WHERE SHAREDINDEX = 1)");
    /**
     * Adds user data, DEFAULTCOMPANYID through Sites, and the department name. Department is LEFT
     * JOINed, so a missing department leaves DEPARTMENTNAME NULL. Then it opens the
     * WaitingForCallBack subselect that the contact date clause filters.
     */
    private final StringBuilder query8 = new StringBuilder(" ) tablo3 INNER JOIN Users " +
                                                           "ON Users.USERID = tablo3.USERID) tablo4 LEFT JOIN Department ON DEFAULTDEPARTMENTID = Department.DEPARTMENTID) tablo5 " +
                                                           "LEFT JOIN (SELECT UnitID, GroupID, CallBackID, FirstDateTime, LastDateTime, SuccessfulCallBackTime, OutUnsuccess, Timeout, FraudTime, ISDIFFERENTCOMMUNICATION FROM WaitingForCallBack");
    /**
     * Joins each pair only to the callback record whose LastDateTime equals the pair's latest
     * time. It then LEFT JOINs the incoming counts, so pairs without incoming calls keep NULL
     * counts.
     */
    private final StringBuilder query9 = new StringBuilder(" AND UnitType=1) w4cb ON tablo5.USERID = w4cb.UnitID AND tablo5.GROUPID = w4cb.GroupID AND tablo5.LastDateTime = w4cb.LastDateTime) tablo6 " +
                                                           "LEFT JOIN #InCountForPersDetCon ON tablo6.USERID = #InCountForPersDetCon.USERID and tablo6.GROUPID = #InCountForPersDetCon.GROUPID");
    /**
     * Internal mode only: LEFT JOINs the internal counts that internalQuery8 refers to. Without
     * this join those column references would not resolve.
     */
    private final StringBuilder internalQuery9 = new StringBuilder(" LEFT JOIN #IntCountForPersDetCon ON tablo6.USERID = #IntCountForPersDetCon.USERID and tablo6.GROUPID = #IntCountForPersDetCon.GROUPID");
    /**
     * Closes the outer derived table that SELECT DISTINCT * reads.
     */
    private final StringBuilder query10 = new StringBuilder(" ) tablo");
    /**
     * Recreates #detailedPersonResult with SELECT INTO from the display rows. grid holds Arayan as
     * text. isClickable is 1 when that text starts with '-', and only otherwise is Arayan resolved
     * through dbo.getUserDefinitionString. Missing counts become total 1 and unsuccess 0. The
     * status filter appended after the joins applies to this first branch, and query12 closes the
     * derived table.
     */
    private final StringBuilder query11 = new StringBuilder(" IF OBJECT_ID('tempdb..#detailedPersonResult') IS NOT NULL " +
                                                            "BEGIN " +
                                                            "DROP TABLE #detailedPersonResult " +
                                                            "END " +
                                                            "SELECT * INTO #detailedPersonResult FROM ( " +
                                                            "SELECT dbo.getExtension(Aranan) AS extension, cast(Arayan AS varchar) AS grid, " +
                                                            "CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, CallStatus, " +
                                                            "CASE WHEN LEFT(Arayan, 1) != '-' THEN dbo.getUserDefinitionString(Arayan, CALLTYPE) ELSE CAST(Arayan AS varchar) " +
                                                            "END AS Arayan, YenidenTemasKuran, Department.DEPARTMENTNAME, FIRSTNAME AS Aranan, Users.USERID AS USERID, LastDateTime, " +
                                                            "CallBackDuration, CallBackTime, CallStatusString, " +
                                                            "CASE WHEN total IS NOT NULL THEN total ELSE 1 END AS total, " +
                                                            "CASE WHEN unsuccess IS NOT NULL THEN unsuccess ELSE 0 END AS unsuccess, " +
                                                            "CallType  " +
                                                            "FROM #userDataListForDetailed " +
                                                            "LEFT JOIN Users ON Users.USERID = #userDataListForDetailed.Aranan " +
                                                            "LEFT JOIN Department ON Department.DEPARTMENTID = #userDataListForDetailed.DEFAULTDEPARTMENTID ");
    /**
     * Group mode only: a UNION branch that lists callback records directly from WaitingForCallBack
     * for SHAREDINDEX 2 users. Status is 2 before Timeout and 6 after, with the label chosen to
     * match. Here a missing unsuccess defaults to 1, not 0 as in the first branch. UNION removes
     * rows that are identical across branches.
     */
    private final StringBuilder groupCallBlock1 = new StringBuilder(" UNION " +
                                                                    "SELECT extension, grid, isClickable, CallStatus, CAST(Arayan AS varchar) AS Arayan, " +
                                                                    "YenidenTemasKuran, DEPARTMENTNAME, Aranan, USERID, LastDateTime, CallBackDuration, " +
                                                                    "CallBackTime, CASE WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' ELSE 'Başarısız' END AS CallStatusString, " +
                                                                    "CASE WHEN total IS NOT NULL THEN total ELSE 1 END AS total, " +
                                                                    "CASE WHEN unsuccess IS NOT NULL THEN unsuccess ELSE 1 END AS unsuccess, CallType " +
                                                                    "FROM (" +
                                                                    "SELECT dbo.getExtension(WaitingForCallBack.UnitID) AS extension, WaitingForCallBack.GroupID AS grid, " +
                                                                    "CASE WHEN SYSDATETIME() < Timeout THEN 2 ELSE 6 END AS CallStatus, CALLTYPE, " +
                                                                    "CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) != '-' THEN dbo.getUserDefinitionString(WaitingForCallBack.GroupID, CALLTYPE) " +
                                                                    "ELSE CAST(WaitingForCallBack.GroupID AS varchar) END AS Arayan, " +
                                                                    "(SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, " +
                                                                    "DEPARTMENTNAME, FIRSTNAME AS Aranan, Users.USERID,WaitingForCallBack.LastDateTime, " +
                                                                    "CASE WHEN CallBackID IS NOT NULL THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran, " +
                                                                    "CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL THEN " +
                                                                    "dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, WaitingForCallBack.UnitID, 1) " +
                                                                    "ELSE '-' END AS CallBackDuration, " +
                                                                    "CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE OutUnsuccess END AS CallBackTime, " +
                                                                    "CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) = '-'THEN 1 ELSE 0 END AS isClickable ");
    /**
     * Internal mode: combines the incoming and internal counts for the SHAREDINDEX 2 branch, with
     * the same NULL handling as internalQuery8.
     */
    private final StringBuilder groupCallBlock2withInternal = new StringBuilder(" ,CASE WHEN #InCountForPersDetCon.total IS NULL THEN #IntCountForPersDetCon.total " +
                                                                                "WHEN #IntCountForPersDetCon.total IS NULL THEN #InCountForPersDetCon.total " +
                                                                                "ELSE #InCountForPersDetCon.total + #IntCountForPersDetCon.total END AS total, " +
                                                                                "CASE WHEN #InCountForPersDetCon.unsuccess IS NULL THEN #IntCountForPersDetCon.unsuccess " +
                                                                                "WHEN #IntCountForPersDetCon.unsuccess IS NULL THEN #InCountForPersDetCon.unsuccess " +
                                                                                "ELSE #InCountForPersDetCon.unsuccess + #IntCountForPersDetCon.unsuccess END AS unsuccess ");
    /**
     * Without internal calls, the SHAREDINDEX 2 branch takes only the incoming counts.
     */
    private final StringBuilder groupCallBlock2WithoutInternal = new StringBuilder(" ,#InCountForPersDetCon.total AS total,#InCountForPersDetCon.unsuccess AS unsuccess ");
    /**
     * Joins users, departments and incoming counts to each callback record by unit and group. The
     * callback clause follows, and groupCallBlock4 continues with AND.
     */
    private final StringBuilder groupCallBlock3 = new StringBuilder(" FROM WaitingForCallBack " +
                                                                    "INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID " +
                                                                    "LEFT JOIN Department ON Department.DEPARTMENTID = Users.DEFAULTDEPARTMENTID " +
                                                                    "LEFT JOIN #InCountForPersDetCon ON #InCountForPersDetCon.USERID = WaitingForCallBack.UnitID " +
                                                                    "AND #InCountForPersDetCon.GROUPID = WaitingForCallBack.GroupID ");
    /**
     * Shared by both group branches in internal mode. It must be appended whenever the
     * WithInternal count fragment is, because those expressions name #IntCountForPersDetCon.
     */
    private final StringBuilder joinIntCount = new StringBuilder(" LEFT JOIN #IntCountForPersDetCon ON #IntCountForPersDetCon.USERID = WaitingForCallBack.UnitID AND #IntCountForPersDetCon.GROUPID = WaitingForCallBack.GroupID");
    /**
     * Restricts the branch to units of SHAREDINDEX 2 users whose default department is in the
     * viewer's authorised departments. That list is appended between this fragment and
     * groupCallBlock5.
     */
    private final StringBuilder groupCallBlock4 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND UnitType = 1 " +
                                                                    "AND UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (");
    /**
     * Opens the authorised sites list, so departments and then sites must be appended in that
     * order.
     */
    private final StringBuilder groupCallBlock5 = new StringBuilder(" ) AND DEFAULTSITEID IN ( ");
    /**
     * Closes the SHAREDINDEX 2 branch and opens the second group UNION branch, built like the
     * first, for SHAREDINDEX 3 users.
     */
    private final StringBuilder groupCallBlock6 = new StringBuilder(" ))) tb " +
                                                                    "UNION " +
                                                                    "SELECT extension, grid, isClickable, CallStatus, cast(Arayan AS varchar) AS Arayan, YenidenTemasKuran, " +
                                                                    "DEPARTMENTNAME, Aranan, USERID, LastDateTime, CallBackDuration, CallBackTime, " +
                                                                    "CASE WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' ELSE 'Başarısız' END AS CallStatusString, " +
                                                                    "CASE WHEN total IS NOT NULL THEN total ELSE 1 END AS total, " +
                                                                    "CASE WHEN unsuccess IS NOT NULL THEN unsuccess ELSE 1 END AS unsuccess, CallType " +
                                                                    "FROM (SELECT dbo.getExtension(WaitingForCallBack.UnitID) AS extension, WaitingForCallBack.GroupID AS grid, " +
                                                                    "CASE WHEN SYSDATETIME() < Timeout THEN 2 ELSE 6 END AS CallStatus, CALLTYPE, " +
                                                                    "(SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, " +
                                                                    "CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) != '-' " +
                                                                    "THEN dbo.getUserDefinitionString(WaitingForCallBack.GroupID, CALLTYPE) " +
                                                                    "ELSE CAST(WaitingForCallBack.GroupID AS varchar) END AS Arayan, DEPARTMENTNAME, " +
                                                                    "FIRSTNAME AS Aranan, Users.USERID, CASE WHEN CallBackID IS NOT NULL " +
                                                                    "THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) " +
                                                                    "ELSE '-' END AS YenidenTemasKuran, WaitingForCallBack.LastDateTime, " +
                                                                    "CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL THEN " +
                                                                    "dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, WaitingForCallBack.UnitID, 1) ELSE '-' END AS CallBackDuration, " +
                                                                    "CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE OutUnsuccess END AS CallBackTime, " +
                                                                    "CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) = '-' THEN 1 ELSE 0 END AS isClickable");
    /**
     * Internal-mode count expressions for the SHAREDINDEX 3 branch, with the same NULL rules as
     * groupCallBlock2withInternal.
     */
    private final StringBuilder groupCallBlock7withInternal = new StringBuilder(" ,CASE WHEN #InCountForPersDetCon.total IS NULL THEN #IntCountForPersDetCon.total " +
                                                                                "WHEN #IntCountForPersDetCon.total IS NULL THEN #InCountForPersDetCon.total " +
                                                                                "ELSE #InCountForPersDetCon.total + #IntCountForPersDetCon.total END AS total, " +
                                                                                "CASE WHEN #InCountForPersDetCon.unsuccess IS NULL THEN #IntCountForPersDetCon.unsuccess " +
                                                                                "WHEN #IntCountForPersDetCon.unsuccess IS NULL THEN #InCountForPersDetCon.unsuccess " +
                                                                                "ELSE #InCountForPersDetCon.unsuccess + #IntCountForPersDetCon.unsuccess END AS unsuccess ");
    /**
     * Incoming-only counts for the SHAREDINDEX 3 branch.
     */
    private final StringBuilder groupCallBlock7WithoutInternal = new StringBuilder(" ,#InCountForPersDetCon.total AS total,#InCountForPersDetCon.unsuccess AS unsuccess ");
    /**
     * Same joins as groupCallBlock3, for the SHAREDINDEX 3 branch.
     */
    private final StringBuilder groupCallBlock8 = new StringBuilder(" FROM WaitingForCallBack " +
                                                                    "INNER JOIN Users ON Users.USERID =WaitingForCallBack.UnitID " +
                                                                    "LEFT JOIN Department ON Department.DEPARTMENTID = Users.DEFAULTDEPARTMENTID " +
                                                                    "LEFT JOIN #InCountForPersDetCon ON #InCountForPersDetCon.USERID = WaitingForCallBack.UnitID " +
                                                                    "AND #InCountForPersDetCon.GROUPID = WaitingForCallBack.GroupID ");
    /**
     * SHAREDINDEX 3 users are filtered on site first. Unlike groupCallBlock4, the authorised sites
     * list comes before the departments list.
     */
    private final StringBuilder groupCallBlock9 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND UnitType = 1 AND UnitID IN (" +
                                                                    "SELECT USERID FROM Users WHERE SHAREDINDEX = 3 AND DEFAULTSITEID IN ( ");
    /**
     * Opens the department list, which is filled with the authorised departments.
     */
    private final StringBuilder groupCallBlock10 = new StringBuilder(" ) AND DEFAULTDEPARTMENTID IN ( ");
    /**
     * Closes the SHAREDINDEX 3 branch. The status filter appended after it applies to this branch.
     */
    private final StringBuilder groupCallBlock11 = new StringBuilder(" ))) tb");
    /**
     * Closes the derived table opened by SELECT * INTO #detailedPersonResult FROM ( and ends that
     * statement.
     */
    private final StringBuilder query12 = new StringBuilder(" ) tb2;");
    /**
     * Starts the final page select. doesNoteExists is 1 when a NewNotes row exists for the row's
     * grid with UNITTYPE 1, left within the last two days, whose UNITID or NOTETAKERID is the
     * viewer. The viewer id is appended before and after query14.
     */
    private final StringBuilder query13 = new StringBuilder(" SELECT *, CASE WHEN " +
                                                            "(SELECT COUNT(*) FROM NewNotes WHERE INTERVIEWED = grid AND UNITTYPE = 1 AND NOTELEAVETIME > DATEADD(DAY, -2, SYSDATETIME()) AND (UNITID = ");
    /**
     * Second comparison against the same viewer id.
     */
    private final StringBuilder query14 = new StringBuilder(" OR NOTETAKERID = ");
    /**
     * Numbers the rows with row_number over the chosen sort. The ORDER BY text is appended right
     * after the "#detailedPersonResult." prefix, so its first word must be a column of that table.
     */
    private final StringBuilder query15 = new StringBuilder(" )) > 0 " +
                                                            "THEN 1 ELSE 0 END AS doesNoteExists " +
                                                            "FROM (" +
                                                            "SELECT #detailedPersonResult.*, row_number() over (ORDER BY #detailedPersonResult.");
    /**
     * Before numbering, keeps only each (Arayan, Aranan) pair's row at its latest LastDateTime,
     * then opens the page bounds. Row numbers start at 1, so the lower bound is start + 1.
     */
    private final StringBuilder query16 = new StringBuilder(" ) AS row " +
                                                            "FROM " +
                                                            "(SELECT MAX(LastDateTime) maxTime, Arayan, Aranan FROM #detailedPersonResult GROUP BY Arayan, Aranan) tb " +
                                                            "INNER JOIN #detailedPersonResult ON #detailedPersonResult.Aranan = tb.Aranan AND #detailedPersonResult.Arayan = tb.Arayan " +
                                                            "AND #detailedPersonResult.LastDateTime = tb.maxTime " +
                                                            ") tb2 " +
                                                            "WHERE row >= ");

    /**
     * Counts the same latest-per-(Arayan, Aranan) rows as query16 but without paging, so the count
     * matches the rows that can be paged through. It reads #detailedPersonResult and works only
     * after the list batch has run.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS count FROM " +
                                                               "(SELECT MAX(LastDateTime) maxTime, Arayan, Aranan FROM #detailedPersonResult GROUP BY Arayan, Aranan) tb " +
                                                               "INNER JOIN #detailedPersonResult ON #detailedPersonResult.Aranan = tb.Aranan AND #detailedPersonResult.Arayan = tb.Arayan " +
                                                               "AND #detailedPersonResult.LastDateTime = tb.maxTime ");

    /**
     * Runs the list batch and maps each row of the page, then runs the count query. It returns
     * both under the keys "list" and "count".
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request) {
        Map<String, Object> result = new HashMap<>();
        StringBuilder query = queryCreator(request);

        // JDBC matches column labels case-insensitively, so "arayan" reads the Arayan column.
        // getInt returns 0 for SQL NULL, so a NULL CallStatus maps to 0. With company name
        // trimming on, the department keeps only the text after the first comma, trimmed: "X,
        // Sales" becomes "Sales". A name without a comma is kept whole, because indexOf gives -1
        // and the substring starts at 0.
        List<PersonContactReportEntity> list = jdbcTemplate.query(query.toString(), (rs, rowNum) ->
            PersonContactReportEntity.builder()
                .caller(rs.getString("arayan"))
                .callee(rs.getString("aranan"))
                .userId(rs.getInt("USERID"))
                .lastCallTime(rs.getString("LastDateTime"))
                .callbackTime(rs.getString("CallBackTime"))
                .callStatus(rs.getInt("CallStatus"))
                .groupId(rs.getString("grid"))
                .callbackPerson(rs.getString("YenidenTemasKuran"))
                .extension(rs.getString("extension"))
                .isClickable(rs.getInt("isClickable"))
                .contactDepartment(request.getCompanyNameTrim() && rs.getString("DEPARTMENTNAME") != null ?
                    rs.getString("DEPARTMENTNAME").substring(rs.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() :
                    rs.getString("DEPARTMENTNAME"))
                .callbackDuration(rs.getString("CallBackDuration"))
                .contactTotalIncoming(rs.getInt("total"))
                .contactUnsuccessIncoming(rs.getInt("unsuccess"))
                .doesNoteExist(rs.getInt("doesNoteExists"))
                .build()
        );
        // Runs after the list batch because it reads the #detailedPersonResult table created
        // there. queryForObject expects exactly one row, which COUNT(*) provides.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);
        result.put("list", list);
        result.put("count", count);

        return result;
    }

    /**
     * Drops the temp tables the list batch creates. Only #IntCountForPersDetCon has an existence
     * check, because the batch creates it only in internal mode; every batch creates the other
     * four.
     */
    @Override
    public void deleteTempTables() {
        jdbcTemplate.update("DROP TABLE #userListForDetailedPersonCon; " +
            "IF OBJECT_ID('tempdb.dbo.#IntCountForPersDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForPersDetCon; " +
            "DROP TABLE #InCountForPersDetCon; " +
            "DROP TABLE #userDataListForDetailed; " +
            "DROP TABLE #detailedPersonResult;");
    }

    /**
     * Builds the count SQL from countQuery plus the status filter of the callback clause set.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {
        ContactAndPerformanceReportWhereClauses clauses = FilterSelector.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();

        query.append(countQuery);

        // The filter is appended only when its text is not exactly a single space.
        if (!clauses.getW4cbStatus().toString().equals(" "))
            query.append(" ").append(clauses.getW4cbStatus());

        return query;
    }

    /**
     * Assembles the full list batch. Fragment order matters: each fragment closes parentheses or
     * continues conditions opened by the one before, and each request clause goes where the
     * preceding fragment leaves off. Table prefixes in the shared clauses are rewritten to fit the
     * unaliased tables here. The three switches control the internal-call parts, the group-call
     * branches and the SHAREDINDEX 1 filter.
     */
    private StringBuilder queryCreator(CallListReportRequest request) {
        // The internal-call parts need this property to be exactly "1".
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        // Two clause sets are built. clauses supplies the status filters and the group-branch
        // callback filter; clause supplies the date filters for each table.
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // Personnel numbers are included when no directories are given or when directory 2 is
        // among them. Together with the property, this forms the internal-mode condition tested
        // throughout.
        boolean isIncludePersonnelNumbers = Objects.isNull(request.getDirectories()) ||
                                            (Objects.nonNull(request.getDirectories()) && request.getDirectories().contains(2));

        query.append(query1);

        // Internal mode adds branches 1, 3 and 4 to the candidate UNION. Removing the "ic." and
        // "inte." prefixes lets the shared clauses refer to the unaliased Incomingcalls and
        // Internalcalls columns.
        if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers)) {
            query
                .append(internalQuery1)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(internalQuery2)
                .append(clause.getInte().toString().replace("inte.", ""))
                .append(internalQuery3);
            if (!includeGroupCalls)
                query.append(withoutGroup1);
            query
                .append(internalQuery4)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(internalQuery5);
        }
        // Branches 2 and 5 and the incoming counts are always present. The callback date clause is
        // rewritten to Incomingcalls columns because it filters the incoming-count query that
        // follows the candidate insert.
        query
            .append(query2)
            .append(clause.getIncoming().toString().replace("ic.", ""))
            .append(query3)
            .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
            .append(query4)
            .append(clause.getW4cbDate().toString().replace("WaitingForCallback.", "Incomingcalls."))
            .append(query5);
        // The internal counts are built only in internal mode. The later fragments that read
        // #IntCountForPersDetCon are guarded by the same condition.
        if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers)) {
            query
                .append(internalQuery6)
                .append(clause.getInte().toString().replace("inte.", ""));
            if (!includeGroupCalls)
                query.append(withoutGroup2);
            query.append(internalQuery7);
        }
        query
            .append(query6);
        // Chooses how total and unsuccess are derived, matching whether #IntCountForPersDetCon
        // exists.
        if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers))
            query.append(internalQuery8);
        else
            query.append(withoutInternal1);
        query
            .append(query7);
        // Without group calls, only SHAREDINDEX 1 users remain. With group calls, SHAREDINDEX 2
        // and 3 records come from the group branches below.
        if (!includeGroupCalls)
            query.append(groupCallFalseQuery);
        // The contact date clause, with its table prefix removed, filters the joined
        // WaitingForCallBack records.
        query
            .append(query8)
            .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
            .append(query9);
        if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers))
            query.append(internalQuery9);
        // The status filter restricts the first branch of #detailedPersonResult.
        query
            .append(query10)
            .append(query11)
            .append(clauses.getWaitingForCallbackStatus());
        // Group mode adds two UNION branches: SHAREDINDEX 2 users filtered by authorised
        // departments then sites, and SHAREDINDEX 3 users filtered by sites then departments. Each
        // branch's count expression and its join to #IntCountForPersDetCon are chosen together.
        if(includeGroupCalls) {
            query.append(groupCallBlock1);
            if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers))
                query.append(groupCallBlock2withInternal);
            else
                query.append(groupCallBlock2WithoutInternal);
            query
                .append(groupCallBlock3);
            if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers))
                query.append(joinIntCount);
            // The callback clause filters the SHAREDINDEX 2 branch. The authorised lists follow in
            // department-then-site order to match groupCallBlock4 and groupCallBlock5.
            query
                .append(clauses.getWaitingForCallback().toString().replace("WaitingForCallback.", ""))
                .append(groupCallBlock4)
                .append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId()))
                .append(groupCallBlock5)
                .append(contactReportUtil.getAuthorisedSites(request.getViewerUserId()))
                .append(groupCallBlock6);
            if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers))
                query.append(groupCallBlock7withInternal);
            else
                query.append(groupCallBlock7WithoutInternal);
            query
                .append(groupCallBlock8);
            if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers))
                query.append(joinIntCount);
            // Sites come before departments here to match groupCallBlock9 and groupCallBlock10.
            // The trailing status filter applies only to this last branch.
            query
                .append(clauses.getWaitingForCallback().toString().replace("WaitingForCallback.", ""))
                .append(groupCallBlock9)
                .append(contactReportUtil.getAuthorisedSites(request.getViewerUserId()))
                .append(groupCallBlock10)
                .append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId()))
                .append(groupCallBlock11)
                .append(clauses.getWaitingForCallbackStatus());
        }
        // Finishes the batch with the page select, writing the viewer id twice for the notes
        // check. Paging uses start and length: start 20 and length 10 give row >= 21 AND row <=
        // 30.
        query
            .append(query12)
            .append(query13)
            .append(request.getViewerUserId())
            .append(query14)
            .append(request.getViewerUserId())
            .append(query15)
            .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
            .append(query16)
            .append(request.getStart() + 1)
            .append(" AND ROW <=")
            .append(request.getStart() + request.getLength());

        // Logs the whole batch at debug level.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Maps a column index and sort keyword to the ORDER BY text used by row_number. Only "asc" or
     * "desc", in any letter case, reaches the SQL. A null index, any other keyword, or an index
     * outside 0 to 9 falls back to LastDateTime descending. For example, index 3 with "ASC" gives
     * "DEPARTMENTNAME ASC", and index 12 with "desc" gives "LastDateTime desc".
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        if(Objects.isNull(orderColumnIndex))
            orderByBuild.append("LastDateTime  desc");
        else if(Objects.nonNull(orderSortKeyword) &&
                (orderSortKeyword.equalsIgnoreCase("asc") ||
                 orderSortKeyword.equalsIgnoreCase("desc")) ) {
            // The index picks one #detailedPersonResult column. The keyword is appended as given,
            // so its letter case is kept.
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append("arayan ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append("aranan ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append("extension ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append("DEPARTMENTNAME ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append("LastDateTime ").append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append("CallStatus ").append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append("total ").append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append("unsuccess ").append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append("CallBackTime ").append(orderSortKeyword);
                    break;
                case 9:
                    orderByBuild.append("CallBackDuration ").append(orderSortKeyword);
                    break;
                default:
                    orderByBuild.append("LastDateTime desc");
            }
        }
        else
            orderByBuild.append("LastDateTime desc");
        return orderByBuild;
    }
}
