/*
 * Builds and runs one long SQL Server batch that yields a paged contact report: for each
 * Arayan/Aranan pair it shows the latest contact, its callback status, call counts and a
 * recent-note flag, and a separate query counts the same rows. getCallList asks queryCreator for
 * the batch, maps each returned row into a ContactReportNuxtEntity, then runs the count built by
 * countQueryBuilder. queryCreator joins the constant SQL fragments held in the fields in a fixed
 * order. It picks optional fragments by three flags (internal-call aggregation, personnel
 * directories, group calls) and splices in filter fragments produced by
 * CallListFilterSelectorNuxt. The batch fills temp tables in sequence, each reading the one
 * before, and the count query reads the last of them. orderByClauseForListReport turns the
 * request's sort keyword into a column and direction, used for both row numbering and paging.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring builds this bean through the Lombok constructor, which takes only the three fields
 * without initialisers. The StringBuilder fields are only read: every call appends them into a new
 * builder, so their contents stay the same across calls.
 */
@Repository
@AllArgsConstructor
public class PersonDetailedContactReportNuxtRepository implements IPersonDetailedContactReportNuxtRepository, LoggerSupport {

    /**
     * Supplies the WillAggregateWorkForPersonal setting that switches on the internal-call
     * fragments.
     */
    private IPropertiesRepository propertiesRepository;
    private JdbcTemplate jdbcTemplate;

    /**
     * Decides whether group calls are included, renders the viewer's authorised department and
     * site lists, and turns numeric CallStatus values into localized labels.
     */
    private ContactReportUtil contactReportUtil;

    /**
     * Batch start: drops and recreates #userListForDetailedPersonCon, then opens a derived table
     * whose UNION branches fill it; query4 closes the branch list and names the derived table
     * tablo. Each row holds a USERID/GROUPID pair, its latest time, a flag naming the branch that
     * produced it, and the call type.
     */
    private final StringBuilder query=new StringBuilder("IF OBJECT_ID('tempdb.dbo.#userListForDetailedPersonCon', 'U') IS NOT NULL DROP TABLE #userListForDetailedPersonCon "+
            " CREATE TABLE #userListForDetailedPersonCon(USERID bigint, GROUPID bigint, tmp datetime, flag int, calltype int)" +
            " INSERT INTO #userListForDetailedPersonCon (USERID, GROUPID, tmp, flag, calltype) SELECT * FROM(");

    /**
     * Flag 1 branch, present only when internal aggregation applies: latest answered Incomingcalls
     * per user, group and call type, limited by internalWhereClauseLastPart to call types 3 and 5.
     */
    private final StringBuilder internalQuery1=new StringBuilder(" SELECT USERID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag, calltype");
    /**
     * Shared by the optional flag 1 branch and the always-present flag 2 branch. The filter
     * fragment appended after it must open the WHERE clause, because the constant that follows
     * starts with AND.
     */
    private final StringBuilder internalCallLogTable=new StringBuilder(" FROM Incomingcalls WITH(NOLOCK) ");
    private final StringBuilder internalWhereClauseLastPart=new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 " +
            " AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10");
    /**
     * Ends with UNION, so another SELECT must always be appended after it.
     */
    private final StringBuilder internalGroupBy1=new StringBuilder(" GROUP BY USERID, GROUPID, calltype UNION");

    /**
     * Flag 3 branch from Internalcalls: ENDUSERID becomes USERID and STARTERUSERID becomes
     * GROUPID, and the call type is fixed to 3 so these rows line up with the flag 1 rows.
     */
    private final StringBuilder internalQuery2=new StringBuilder(" SELECT ENDUSERID AS USERID, STARTERUSERID AS GROUPID, MAX(STARTDATETIME) AS tmp, 3 AS flag, 3 AS CALLTYPE ");
    private final StringBuilder internalCallLogTable2=new StringBuilder(" FROM Internalcalls WITH(NOLOCK) ");
    private final StringBuilder internalWhereClauseLastPart2=new StringBuilder(" AND ENDUSERID != 0 AND ANSWERCODE = 10 AND STARTERUSERID != ENDUSERID AND ENDDEPTID != 0");
    /**
     * Added only when group calls are excluded; keeps only internal calls whose two ends differ in
     * site or department.
     */
    private final StringBuilder withoutGroupCalls1=new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Groups by the two user columns and calltype, which is the constant 3 here, so one row
     * remains per starter and end user pair.
     */
    private final StringBuilder internalGroupBy2=new StringBuilder(" GROUP BY STARTERUSERID, ENDUSERID, calltype UNION");

    /**
     * Flag 4 branch: latest WaitingForCallBack entry per unit, group and call type, for users with
     * SHAREDINDEX 1 and call type 3 or 5.
     */
    private final StringBuilder internalQuery3=new StringBuilder(" SELECT WaitingForCallBack.UnitID AS USERID, GroupID AS GROUPID, MAX(LastDateTime) AS tmp, 4 AS flag, calltype");
    private final StringBuilder internalCallLogTable3=new StringBuilder(" FROM WaitingForCallBack WITH(NOLOCK) INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID ");
    private final StringBuilder internalWhereClauseLastPart3=new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
            "AND Users.SHAREDINDEX = 1 AND UnitType = 1");
    private final StringBuilder internalGroupBy3=new StringBuilder(" GROUP BY WaitingForCallBack.UnitID, GroupID, calltype UNION");

    /**
     * Always-present flag 2 branch over Incomingcalls. query3 limits it to answered calls whose
     * type is not 3, 5, 6 or 7, so it never overlaps the flag 1 branch.
     */
    private final StringBuilder query2=new StringBuilder(" SELECT USERID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag, calltype");
    /**
     * Finishes the flag 2 branch, then starts the flag 5 branch over WaitingForCallBack; the W4CB
     * filter appended next supplies that branch's WHERE.
     */
    private final StringBuilder query3=new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND GROUPID != 0 AND DEPARTMENTID != 0 AND ANSWERCODE = 10 " +
            "GROUP BY USERID, GROUPID, calltype UNION SELECT WaitingForCallBack.UnitID AS USERID, GroupID AS GROUPID, MAX(LastDateTime) AS tmp, 5 AS flag, calltype " +
            "FROM WaitingForCallBack WITH(NOLOCK) INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID ");
    /**
     * Closes the flag 5 branch (call types other than 3, 5, 6 and 7) and the tablo derived table,
     * then builds #InCountForPersDetCon. For each pair already in the user list it counts all
     * Incomingcalls as total, and those with ANSWERCODE other than 10 as unsuccess. The date
     * filter appended after this is rewritten onto Incomingcalls, because here that table is
     * joined with tablo.
     */
    private final StringBuilder query4=new StringBuilder(" AND CALLTYPE NOT IN(6,7) AND Users.SHAREDINDEX = 1 AND WaitingForCallBack.CALLTYPE != 3 AND " +
            "WaitingForCallBack.CALLTYPE != 5 AND UnitType = 1 GROUP BY WaitingForCallBack.UnitID, WaitingForCallBack.GroupID, calltype) tablo " +
            "IF OBJECT_ID('tempdb.dbo.#InCountForPersDetCon', 'U') IS NOT NULL DROP TABLE #InCountForPersDetCon " +
            "CREATE TABLE #InCountForPersDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) INSERT INTO #InCountForPersDetCon " +
            "(unsuccess, total, USERID, GROUPID) SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, " +
            "tablo.USERID, tablo.GROUPID FROM Incomingcalls WITH(NOLOCK) INNER JOIN " +
            "(SELECT USERID, GROUPID, MAX(tmp) AS lastdate FROM #userListForDetailedPersonCon GROUP BY USERID, GROUPID) tablo " +
            "ON tablo.USERID = Incomingcalls.USERID AND tablo.GROUPID = Incomingcalls.GROUPID ");
    /**
     * Closes the incoming count. Pairs with no matching Incomingcalls get no row here, which the
     * later LEFT JOINs turn into NULL totals.
     */
    private final StringBuilder query5=new StringBuilder(" AND Incomingcalls.DEPARTMENTID!=0 GROUP BY tablo.USERID, tablo.GROUPID");

    /**
     * Optional internal counterpart of the incoming count: counts Internalcalls per pair with the
     * same ENDUSERID-as-USERID, STARTERUSERID-as-GROUPID mapping as the flag 3 branch. The inte
     * filter appended after it must open the WHERE clause, because withoutGroupCalls2 and
     * internalGroupBy4 both start with AND.
     */
    private final StringBuilder internalQuery4=new StringBuilder(" IF OBJECT_ID('tempdb.dbo.#IntCountForPersDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForPersDetCon  " +
            "CREATE TABLE #IntCountForPersDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) " +
            "INSERT INTO #IntCountForPersDetCon (unsuccess, total, USERID, GROUPID) " +
            "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.USERID, " +
            "tablo.GROUPID FROM Internalcalls WITH(NOLOCK) INNER JOIN " +
            "(SELECT USERID, GROUPID, MAX(tmp) AS lastdate FROM #userListForDetailedPersonCon GROUP BY USERID, GROUPID) tablo " +
            "ON tablo.USERID = Internalcalls.ENDUSERID AND tablo.GROUPID = Internalcalls.STARTERUSERID");
    private final StringBuilder withoutGroupCalls2=new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Appended whether or not group calls are excluded, so the count keeps the end-department and
     * distinct-user rules of the flag 3 branch.
     */
    private final StringBuilder internalGroupBy4=new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID GROUP BY tablo.USERID, tablo.GROUPID");

    /**
     * Builds #userDataListForDetailed from the latest rows joined to users, departments, callback
     * entries and counts. CallBackTime is filled only for statuses 3, 4 and 5, taking
     * SuccessfulCallBackTime, else OutUnsuccess, else FraudTime. The callback person is resolved
     * only for statuses 2 to 5 that have a CallBackID, and is '-' otherwise. The select list
     * continues with one of the two total/unsuccess fragments below.
     */
    private final StringBuilder query6=new StringBuilder(" IF OBJECT_ID('tempdb..#userDataListForDetailed') IS NOT NULL BEGIN DROP TABLE #userDataListForDetailed END" +
            " CREATE TABLE #userDataListForDetailed (USERID bigint, flag int, LastDateTime datetime, Arayan bigint, Aranan bigint, DEFAULTDEPARTMENTID int," +
            " DEPARTMENTNAME varchar(200), CallBackDuration varchar(50), CallBackTime datetime, CallStatus int, CallStatusString varchar(50), YenidenTemasKuran" +
            " varchar(250), total int, unsuccess int, calltype int) INSERT INTO #userDataListForDetailed (USERID, flag, LastDateTime, Arayan, Aranan, " +
            "DEFAULTDEPARTMENTID, DEPARTMENTNAME, CallBackDuration, CallBackTime, CallStatus, CallStatusString, YenidenTemasKuran, total, unsuccess, calltype)" +
            " SELECT DISTINCT * FROM (SELECT tablo6.USERID, flag, LastDateTime, Arayan, Aranan, DEFAULTDEPARTMENTID, DEPARTMENTNAME, CallBackDuration, " +
            "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE " +
            "CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END ELSE NULL END AS CallBackTime, CallStatus, " +
            "CASE WHEN CallStatus = 1 THEN 'Cevaplandı' WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' WHEN CallStatus = 7 THEN 'Kazanılan' WHEN CallStatus = 6 THEN 'Başarısız' " +
            "WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' END AS CallStatusString, " +
            "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN " +
            "dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran");

    /**
     * Used when internal calls are not aggregated: totals come only from the incoming count table,
     * which query10 joins.
     */
    private final StringBuilder withoutInternal1=new StringBuilder(", #InCountForPersDetCon.total AS total, #InCountForPersDetCon.unsuccess AS unsuccess, calltype ");

    /**
     * Used with internal aggregation: adds the incoming and internal counts, falling back to
     * whichever side is present. Example: incoming 4 and internal NULL gives 4; 4 and 2 gives 6;
     * both NULL stays NULL, and query11 later defaults it.
     */
    private final StringBuilder internalQuery5=new StringBuilder(", CASE WHEN #InCountForPersDetCon.total IS NULL THEN #IntCountForPersDetCon.total WHEN #IntCountForPersDetCon.total IS NULL THEN #InCountForPersDetCon.total" +
            " ELSE #InCountForPersDetCon.total + #IntCountForPersDetCon.total END AS total, CASE WHEN #InCountForPersDetCon.unsuccess IS NULL THEN #IntCountForPersDetCon.unsuccess " +
            "WHEN #IntCountForPersDetCon.unsuccess IS NULL THEN #InCountForPersDetCon.unsuccess ELSE #InCountForPersDetCon.unsuccess + #IntCountForPersDetCon.unsuccess END AS unsuccess, calltype ");

    /**
     * Derives CallStatus from the matched WaitingForCallBack row; CASE takes the first matching
     * branch, so the order matters. 1 when FirstDateTime is NULL (also when no entry matched); 2
     * while waiting before Timeout and 6 after it; 5 for an OutUnsuccess later than the entry's
     * LastDateTime before Timeout; 3 or 7 for a success, by ISDIFFERENTCOMMUNICATION; 4 for a
     * later FraudTime. Example: no success, with OutUnsuccess and FraudTime both later and Timeout
     * ahead, gives 5. Combinations no branch covers leave NULL.
     */
    private final StringBuilder query7=new StringBuilder(" FROM (SELECT tablo5.*, FraudTime, CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess IS NOT NULL " +
            "THEN dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, USERID, 1) ELSE '-' END AS CallBackDuration, " +
            "SuccessfulCallBackTime, OutUnsuccess, CallBackID, CASE WHEN FirstDateTime IS NULL THEN 1 WHEN SuccessfulCallBackTime IS NULL AND " +
            "OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess " +
            "IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess " +
            "IS NOT NULL AND w4cb.LastDateTime < OutUnsuccess AND SYSDATETIME() < Timeout THEN 5 WHEN SuccessfulCallBackTime IS NULL AND " +
            "OutUnsuccess IS NOT NULL AND w4cb.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS " +
            "NULL AND OutUnsuccess IS NOT NULL AND w4cb.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 WHEN SuccessfulCallBackTime " +
            "IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 WHEN SuccessfulCallBackTime IS NOT NULL AND " +
            "(ISDIFFERENTCOMMUNICATION = 1 OR ISDIFFERENTCOMMUNICATION = 2) THEN 7 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL " +
            "AND w4cb.LastDateTime < FraudTime AND SYSDATETIME() < Timeout THEN 4 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND " +
            "w4cb.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL " +
            "AND w4cb.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 END AS CallStatus FROM (SELECT tablo4.USERID, GROUPID, tmp AS LastDateTime, flag, " +
            "Aranan, DEFAULTDEPARTMENTID, DEPARTMENTNAME, Arayan, DEFAULTCOMPANYID, calltype FROM (SELECT tablo3.*, (SELECT COMPANYID FROM Sites " +
            "WHERE Sites.SITEID = DEFAULTSITEID)");

    /**
     * Keeps, for each USERID/GROUPID pair, only the user-list rows at the pair's latest time;
     * GROUPID is exposed as Arayan and USERID as Aranan. Equal latest times across call types or
     * flags keep more than one row.
     */
    private final StringBuilder query8=new StringBuilder(" AS DEFAULTCOMPANYID, DEFAULTSITEID, DEFAULTDEPARTMENTID, tablo3.USERID AS Aranan FROM (SELECT " +
            "#userListForDetailedPersonCon.USERID, #userListForDetailedPersonCon.GROUPID, tmp, flag, #userListForDetailedPersonCon.GROUPID AS Arayan, calltype FROM " +
            "#userListForDetailedPersonCon INNER JOIN (SELECT USERID, GROUPID, MAX(tmp) AS MAXVALUE FROM #userListForDetailedPersonCon " +
            "GROUP BY USERID, GROUPID) tablo ON #userListForDetailedPersonCon.USERID = tablo.USERID AND " +
            "#userListForDetailedPersonCon.GROUPID = tablo.GROUPID AND #userListForDetailedPersonCon.tmp = tablo.maxValue");

    /**
     * Appended only when group calls are excluded; limits the personal part to users with
     * SHAREDINDEX 1.
     */
    private final StringBuilder groupCallFalseQuery=new StringBuilder(" WHERE #userListForDetailedPersonCon.USERID IN " +
            "(SELECT USERID FROM Users WITH (nolock) WHERE SHAREDINDEX = 1)");

    /**
     * Joins users and their default departments, then left-joins callback entries. The date filter
     * appended next must open that subquery's WHERE, because query10 starts with AND.
     */
    private final StringBuilder query9=new StringBuilder(" ) tablo3 INNER JOIN Users ON Users.USERID = tablo3.USERID) tablo4 LEFT JOIN Department ON " +
            "DEFAULTDEPARTMENTID = Department.DEPARTMENTID) tablo5 LEFT JOIN (SELECT UnitID, GroupID, CallBackID, FirstDateTime, LastDateTime, " +
            "SuccessfulCallBackTime, OutUnsuccess, Timeout, FraudTime, ISDIFFERENTCOMMUNICATION FROM WaitingForCallBack");
    /**
     * A callback entry matches only on the same unit, group and LastDateTime, so an entry
     * belonging to an older contact leaves status 1. Incoming counts are attached afterwards.
     */
    private final StringBuilder query10=new StringBuilder(" AND UnitType=1) w4cb ON tablo5.USERID = w4cb.UnitID AND tablo5.GROUPID = w4cb.GroupID AND " +
            "tablo5.LastDateTime = w4cb.LastDateTime) tablo6 LEFT JOIN #InCountForPersDetCon ON tablo6.USERID = #InCountForPersDetCon.USERID and " +
            "tablo6.GROUPID = #InCountForPersDetCon.GROUPID");

    /**
     * Joined only with internal aggregation, so it pairs with the internalQuery5 select fragment
     * that reads it.
     */
    private final StringBuilder internalQuery6=new StringBuilder(" LEFT JOIN #IntCountForPersDetCon ON tablo6.USERID = #IntCountForPersDetCon.USERID and " +
            "tablo6.GROUPID = #IntCountForPersDetCon.GROUPID");

    /**
     * Closes the data-table insert and creates #detailedPersonResult through SELECT INTO. An
     * Arayan whose first character is '-' is kept as text and marked clickable; otherwise its
     * display name comes from getUserDefinitionString. A missing total becomes 1 and a missing
     * unsuccess becomes 0. The status filter appended after this applies to the personal part
     * only.
     */
    private final StringBuilder query11=new StringBuilder(" ) tablo"+
            " IF OBJECT_ID('tempdb..#detailedPersonResult') IS NOT NULL BEGIN DROP TABLE #detailedPersonResult END" +
            " SELECT * INTO #detailedPersonResult FROM ( SELECT dbo.getExtension(Aranan)" +
            " AS extension, cast(Arayan AS varchar) AS grid, CASE WHEN LEFT(Arayan, 1) = '-' THEN 1" +
            " ELSE 0 END AS isClickable, CallStatus, CASE WHEN LEFT(Arayan, 1) != '-' THEN" +
            " dbo.getUserDefinitionString(Arayan, CALLTYPE)" +
            " ELSE CAST(Arayan AS varchar) END AS Arayan, YenidenTemasKuran, Department.DEPARTMENTNAME," +
            " FIRSTNAME AS Aranan, Users.USERID AS USERID, LastDateTime, CallBackDuration, CallBackTime," +
            " CallStatusString, CASE WHEN total IS NOT NULL THEN total ELSE 1 END AS total," +
            " CASE WHEN unsuccess IS NOT NULL THEN unsuccess ELSE 0 END AS unsuccess, CallType" +
            "  FROM #userDataListForDetailed"+
            " LEFT JOIN Users ON Users.USERID = #userDataListForDetailed.Aranan LEFT JOIN" +
            " Department ON Department.DEPARTMENTID = #userDataListForDetailed.DEFAULTDEPARTMENTID ");
    /////////////GROUP CALLS SQL BLOCK
    private final StringBuilder groupCallBlock1=new StringBuilder(" UNION SELECT extension, grid, isClickable," +
            " CallStatus, CAST(Arayan AS varchar) AS Arayan, YenidenTemasKuran, DEPARTMENTNAME, Aranan," +
            " USERID, LastDateTime, CallBackDuration, CallBackTime, CASE WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor'" +
            " ELSE 'Başarısız' END AS CallStatusString, CASE WHEN total IS NOT NULL THEN total ELSE 1 END" +
            " AS total, CASE WHEN unsuccess IS NOT NULL THEN unsuccess ELSE 1 END AS unsuccess," +
            " CallType FROM (SELECT dbo.getExtension(WaitingForCallBack.UnitID) AS extension," +
            " WaitingForCallBack.GroupID AS grid, CASE WHEN SYSDATETIME() < Timeout THEN 2" +
            " ELSE 6 END AS CallStatus, CALLTYPE, CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) != '-'" +
            " THEN dbo.getUserDefinitionString(WaitingForCallBack.GroupID, CALLTYPE)" +
            " ELSE CAST(WaitingForCallBack.GroupID AS varchar) END AS Arayan," +
            " (SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID," +
            " DEPARTMENTNAME, FIRSTNAME AS Aranan, Users.USERID,WaitingForCallBack.LastDateTime," +
            " CASE WHEN CallBackID IS NOT NULL THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE)" +
            " ELSE '-' END AS YenidenTemasKuran, CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess" +
            " IS NOT NULL THEN dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime," +
            " OutUnsuccess, WaitingForCallBack.UnitID, 1) ELSE '-' END AS CallBackDuration," +
            " CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE OutUnsuccess END" +
            " AS CallBackTime, CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) = '-'THEN 1 ELSE 0 END AS isClickable ");

    /**
     * Select-list tail of the first group-call branch under internal aggregation; it reads
     * #IntCountForPersDetCon, which joinIntCount attaches.
     */
    private final StringBuilder groupCallBlock2withInternal = new StringBuilder(" ,CASE WHEN #InCountForPersDetCon.total IS NULL THEN #IntCountForPersDetCon.total" +
            " WHEN #IntCountForPersDetCon.total IS NULL THEN #InCountForPersDetCon.total ELSE #InCountForPersDetCon.total + #IntCountForPersDetCon.total" +
            " END AS total, CASE WHEN #InCountForPersDetCon.unsuccess IS NULL THEN #IntCountForPersDetCon.unsuccess" +
            " WHEN #IntCountForPersDetCon.unsuccess IS NULL THEN #InCountForPersDetCon.unsuccess" +
            " ELSE #InCountForPersDetCon.unsuccess + #IntCountForPersDetCon.unsuccess END AS unsuccess ");//FOR WITH INTERNAL PART

    private final StringBuilder groupCallBlock2WithoutInternal = new StringBuilder(" ,#InCountForPersDetCon.total AS total" +
            ",#InCountForPersDetCon.unsuccess AS unsuccess ");//FOR WITHOUT INTERNAL PART

    /**
     * Joins counts on UnitID and GroupID. The W4CB filter appended after this, or after
     * joinIntCount, supplies the branch's WHERE.
     */
    private final StringBuilder groupCallBlock3 = new StringBuilder(" FROM WaitingForCallBack" +
            " INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID" +
            " LEFT JOIN Department ON Department.DEPARTMENTID = Users.DEFAULTDEPARTMENTID" +
            " LEFT JOIN #InCountForPersDetCon ON #InCountForPersDetCon.USERID = WaitingForCallBack.UnitID" +
            " AND #InCountForPersDetCon.GROUPID = WaitingForCallBack.GroupID ");

    private final StringBuilder joinIntCount = new StringBuilder(" LEFT JOIN #IntCountForPersDetCon ON #IntCountForPersDetCon.USERID = WaitingForCallBack.UnitID" +
            " AND #IntCountForPersDetCon.GROUPID = WaitingForCallBack.GroupID"); //FOR WITH INTERNAL PART

    /**
     * First group branch: callback entries for users with SHAREDINDEX 2 whose default department
     * is in the viewer's authorised departments and whose default site is in the authorised sites.
     * Both lists are spliced in as the contents of an IN list.
     */
    private final StringBuilder groupCallBlock4 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND UnitType = 1 AND UnitID IN (SELECT USERID" +
            " FROM Users WHERE SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (");//FOR FIRST PART DEPT PERSON in (DEPTS)

    private final StringBuilder groupCallBlock5 = new StringBuilder(" ) AND DEFAULTSITEID IN ( ");//FOR SECOND PART DEPT PERSON in (DEPTS) (SITES)
    /**
     * Closes the first group branch and starts the second. Group rows get CallStatus 2 before
     * Timeout and 6 after it, and a missing unsuccess defaults to 1 here, unlike 0 in the personal
     * part.
     */
    private final StringBuilder groupCallBlock6 = new StringBuilder(" ))) tb" +
            " UNION SELECT extension, grid, isClickable," +
            " CallStatus, cast(Arayan AS varchar) AS Arayan, YenidenTemasKuran, DEPARTMENTNAME, Aranan," +
            " USERID, LastDateTime, CallBackDuration, CallBackTime, CASE WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor'" +
            " ELSE 'Başarısız' END AS CallStatusString, CASE WHEN total IS NOT NULL THEN total ELSE 1 END" +
            " AS total, CASE WHEN unsuccess IS NOT NULL THEN unsuccess ELSE 1 END AS unsuccess," +
            " CallType FROM (SELECT dbo.getExtension(WaitingForCallBack.UnitID) AS extension," +
            " WaitingForCallBack.GroupID AS grid, CASE WHEN SYSDATETIME() < Timeout THEN 2" +
            " ELSE 6 END AS CallStatus, CALLTYPE, (SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID," +
            " CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) != '-'" +
            " THEN dbo.getUserDefinitionString(WaitingForCallBack.GroupID, CALLTYPE) ELSE" +
            " CAST(WaitingForCallBack.GroupID AS varchar) END AS Arayan, DEPARTMENTNAME, FIRSTNAME" +
            " AS Aranan, Users.USERID, CASE WHEN CallBackID IS NOT NULL THEN" +
            " dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran," +
            " WaitingForCallBack.LastDateTime, CASE WHEN SuccessfulCallBackTime IS NOT NULL OR OutUnsuccess" +
            " IS NOT NULL THEN dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime," +
            " OutUnsuccess, WaitingForCallBack.UnitID, 1) ELSE '-' END AS CallBackDuration," +
            " CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE OutUnsuccess END" +
            " AS CallBackTime, CASE WHEN LEFT(WaitingForCallBack.GroupID, 1) = '-' THEN 1 ELSE 0 END" +
            " AS isClickable");

    /**
     * Same merge as groupCallBlock2withInternal, for the second group branch.
     */
    private final StringBuilder groupCallBlock7withInternal = new StringBuilder(" ,CASE WHEN #InCountForPersDetCon.total IS NULL THEN #IntCountForPersDetCon.total" +
            " WHEN #IntCountForPersDetCon.total IS NULL THEN #InCountForPersDetCon.total" +
            " ELSE #InCountForPersDetCon.total + #IntCountForPersDetCon.total" +
            " END AS total, CASE WHEN #InCountForPersDetCon.unsuccess IS NULL" +
            " THEN #IntCountForPersDetCon.unsuccess WHEN #IntCountForPersDetCon.unsuccess IS NULL" +
            " THEN #InCountForPersDetCon.unsuccess ELSE #InCountForPersDetCon.unsuccess +" +
            " #IntCountForPersDetCon.unsuccess END AS unsuccess ");//FOR WITH INTERNAL PART

    private final StringBuilder groupCallBlock7WithoutInternal = new StringBuilder(" ,#InCountForPersDetCon.total AS total" +
            ",#InCountForPersDetCon.unsuccess AS unsuccess ");//FOR WITHOUT INTERNAL PART

    private final StringBuilder groupCallBlock8 = new StringBuilder(" FROM WaitingForCallBack" +
            " INNER JOIN Users ON Users.USERID =WaitingForCallBack.UnitID" +
            " LEFT JOIN Department ON Department.DEPARTMENTID = Users.DEFAULTDEPARTMENTID" +
            " LEFT JOIN #InCountForPersDetCon ON #InCountForPersDetCon.USERID = WaitingForCallBack.UnitID" +
            " AND #InCountForPersDetCon.GROUPID = WaitingForCallBack.GroupID ");

    /**
     * Second group branch: users with SHAREDINDEX 3, filtered by authorised sites first and
     * departments second. The status filter is appended after groupCallBlock11.
     */
    private final StringBuilder groupCallBlock9 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND UnitType = 1 AND UnitID IN (SELECT USERID" +
            " FROM Users WHERE SHAREDINDEX = 3 AND DEFAULTSITEID IN (" +
            " ");

    private final StringBuilder groupCallBlock10 = new StringBuilder(" ) AND DEFAULTDEPARTMENTID IN ( ");//FOR SECOND PART SITE PERSON in (SITES)(DEPT)
    private final StringBuilder groupCallBlock11 = new StringBuilder(" ))) tb");

    //////////// END GROUP CALLS SQL BLOCK
    private final StringBuilder query12=new StringBuilder(" ) tb2;");
    /**
     * query12 ends the SELECT INTO statement. The final select sets doesNoteExists to 1 when
     * NewNotes holds a row with INTERVIEWED equal to grid and UNITTYPE 1, left within the last two
     * days, where the viewer is UNITID or NOTETAKERID.
     */
    private final StringBuilder query13=new StringBuilder(" SELECT *, "+
            "CASE WHEN (SELECT COUNT(*) FROM NewNotes WHERE INTERVIEWED = grid AND UNITTYPE = 1 " +
            "AND NOTELEAVETIME > DATEADD(DAY, -2, SYSDATETIME()) AND (UNITID = ");

    private final StringBuilder query14=new StringBuilder(" OR NOTETAKERID = ");

    /**
     * The row number uses the same sort clause as the final ORDER BY, so the row values follow the
     * page order.
     */
    private final StringBuilder query15=new StringBuilder(" )) > 0 THEN 1 ELSE 0 END AS doesNoteExists " +
            "FROM (SELECT #detailedPersonResult.*, row_number() over (ORDER BY #detailedPersonResult.");
    /**
     * Keeps only each Arayan/Aranan pair's rows at its latest LastDateTime; ties keep several
     * rows.
     */
    private final StringBuilder query16=new StringBuilder(" ) AS row FROM (SELECT MAX(LastDateTime)" +
            " maxTime, Arayan, Aranan FROM #detailedPersonResult GROUP BY Arayan, Aranan) tb INNER JOIN" +
            " #detailedPersonResult ON #detailedPersonResult.Aranan = tb.Aranan" +
            " AND #detailedPersonResult.Arayan = tb.Arayan AND #detailedPersonResult.LastDateTime =" +
            " tb.maxTime ) tb2 ");

    /**
     * Repeats query16's latest-per-pair join, so the count covers the same rows the page is cut
     * from. It reads #detailedPersonResult, so the list batch has to run first.
     */
    private final StringBuilder countQuery=new StringBuilder("SELECT COUNT(*) AS count FROM (SELECT MAX(LastDateTime)" +
            " maxTime, Arayan, Aranan FROM #detailedPersonResult GROUP BY Arayan, Aranan) tb INNER JOIN" +
            " #detailedPersonResult ON #detailedPersonResult.Aranan = tb.Aranan" +
            " AND #detailedPersonResult.Arayan = tb.Arayan AND #detailedPersonResult.LastDateTime =" +
            " tb.maxTime ");

    /**
     * Runs the list batch and maps its rows, then runs the count; returns a map with the keys list
     * and count.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request) {

        // Status labels come from the messages bundle, in the locale of the user held by
        // ContextManager.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        Map<String, Object> result = new HashMap<>();
        StringBuilder query = queryCreator(request);
        // JDBC getInt returns 0 for SQL NULL, so a NULL CallStatus is looked up as 0. With
        // company-name trimming on, the department keeps the trimmed text after the first comma:
        // "X, Sales" becomes "Sales", and a name without a comma is only trimmed, since indexOf
        // gives -1. A CallBackDuration of "-" becomes "0"; other durations are converted by
        // DateTimeUtility in the requested duration type.
        List<ContactReportNuxtEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> ContactReportNuxtEntity.builder()
                .caller(resultSet.getString("arayan"))
                .callee(resultSet.getString("aranan"))
                .userId(resultSet.getInt("USERID"))
                .lastDateTime(resultSet.getString("LastDateTime"))
                .callbackTime(Objects.isNull(resultSet.getString("CallBackTime")) ? "-" : resultSet.getString("CallBackTime"))
                .callStatus(contactReportUtil.getStatusString(bundle, resultSet.getInt("CallStatus")))
                .groupId(resultSet.getString("grid"))
                .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                .extension(resultSet.getString("extension"))
                .isClickable(resultSet.getInt("isClickable"))
                .contactDepartment(request.getCompanyNameTrim() && Objects.nonNull(resultSet.getString("DEPARTMENTNAME")) ? resultSet.getString("DEPARTMENTNAME").substring(resultSet.getString("DEPARTMENTNAME").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENTNAME"))
                .callbackDuration(resultSet.getString("CallBackDuration").equals("-") ? "0" : DateTimeUtility.setDurationOfReports(resultSet.getString("CallBackDuration"), request.getDurationType()))
                .contactTotalIncoming(resultSet.getInt("total"))
                .contactUnsuccessIncoming(resultSet.getInt("unsuccess"))
                .doesNoteExist(resultSet.getInt("doesNoteExists"))
                .build());

        // Must follow the list query, because the count reads the temp table the list batch
        // created.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);
        result.put("list", list);
        result.put("count", count);
        return result;
    }


    /**
     * Builds the count query: the fixed latest-per-pair join plus the status filter, unless that
     * filter is a single space.
     */
    private StringBuilder countQueryBuilder(CallListReportNuxtRequest request) {
        // Rebuilt from the same request, so the status filter matches the one queryCreator used.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();

        query.append(countQuery);
        if (!clause.getW4cbStatus().toString().equals(" ")) {
            query.append(" " ).append( clause.getW4cbStatus() );
        }

        return  query;
    }

    /**
     * Assembles the batch in statement order. Each optional fragment must agree with its partners:
     * for example, internalQuery5 and internalQuery6 read #IntCountForPersDetCon, so they appear
     * only when internalQuery4 created it, under the same condition.
     */
    private StringBuilder queryCreator(CallListReportNuxtRequest request) {
        // Internal calls are aggregated only when the property value is exactly "1".
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // Personnel numbers count as included when no directory filter is given, or when the
        // filter contains 2.
        boolean isIncludePersonnelNumbers = Objects.isNull(request.getDirectories()) || request.getDirectories().contains(2);

        // Copies the field template, which the local builder's name shadows.
        query.append(this.query);
        if(includeInternal && isIncludePersonnelNumbers) {
            // Filter fragments are written with the prefixes ic., inte. and WaitingForCallback.;
            // these subqueries use bare column names, so the prefixes are stripped.
            query.append(internalQuery1)
                    .append(internalCallLogTable)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalWhereClauseLastPart)
                    .append(internalGroupBy1)

                    .append(internalQuery2).append(internalCallLogTable2).append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalWhereClauseLastPart2);

            if(!includeGroupCalls)
                query.append(withoutGroupCalls1);

            query.append(internalGroupBy2)
                    .append(internalQuery3).append(internalCallLogTable3).append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalWhereClauseLastPart3)
                    .append(internalGroupBy3);
        }

        // Always-present branches. The date filter is rewritten from the WaitingForCallback.
        // prefix to Incomingcalls., because the incoming count reads Incomingcalls.
        query.append(query2).append(internalCallLogTable)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3).append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4).append(clause.getW4cbDate().toString().replace("WaitingForCallback.", "Incomingcalls.")).append(query5);
        if(includeInternal && isIncludePersonnelNumbers) {
            query.append(internalQuery4).append(clause.getInte().toString().replace("inte.", ""));
            if(!includeGroupCalls)
                query.append(withoutGroupCalls2);
            query.append(internalGroupBy4);
        }

        // Opens the data-table statement; the fragment chosen next completes its select list with
        // total and unsuccess.
        query.append(query6);
        if(includeInternal && isIncludePersonnelNumbers)
            query.append(internalQuery5);
        else
            query.append(withoutInternal1);

        query.append(query7);
        query.append(query8);
        // Must sit between query8 and query9, because it is the WHERE clause of the innermost
        // user-list join.
        if(!includeGroupCalls)
            query.append(groupCallFalseQuery);
        query.append(query9).append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(query10);
        if(includeInternal && isIncludePersonnelNumbers)
            query.append(internalQuery6);
        // The status filter lands after the personal part's Department join and before any
        // group-call UNION.
        query.append(query11)
                .append(clause.getW4cbStatus());
        // Group branches reuse the W4CB filter and splice in the viewer's authorised departments
        // and sites, each branch with its own count join.
        if(includeGroupCalls) {
            //Group calls filter for Users
            query.append(groupCallBlock1);
            if (includeInternal && isIncludePersonnelNumbers)
                query.append(groupCallBlock2withInternal);
            else
                query.append(groupCallBlock2WithoutInternal);
            query.append(groupCallBlock3);
            if (includeInternal && isIncludePersonnelNumbers)
                query.append(joinIntCount);
            query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
            query.append(groupCallBlock4).append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId())).append(groupCallBlock5).append(contactReportUtil.getAuthorisedSites(request.getViewerUserId())).append(groupCallBlock6);
            if (includeInternal && isIncludePersonnelNumbers)
                query.append(groupCallBlock7withInternal);
            else
                query.append(groupCallBlock7WithoutInternal);
            query.append(groupCallBlock8);
            if (includeInternal && isIncludePersonnelNumbers)
                query.append(joinIntCount);
            query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
            query.append(groupCallBlock9).append(contactReportUtil.getAuthorisedSites(request.getViewerUserId())).append(groupCallBlock10)
                                         .append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId())).append(groupCallBlock11).append(clause.getW4cbStatus());

        }

        // The viewer id is appended twice, once for UNITID and once for NOTETAKERID.
        query.append(query12)
                .append(query13)
                .append(request.getViewerUserId())
                .append(query14)
                .append(request.getViewerUserId())
                .append(query15)
                .append(orderByClauseForListReport(request.getSort()))
                .append(query16);

        long delegateTopValue = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && (Objects.nonNull(request.getTop())
                && request.getPerPage() * request.getPage() > request.getTop());

        // SQL Server requires ORDER BY for OFFSET/FETCH. The same clause as the row numbering is
        // used, and ReportHelper computes the offset and fetch size from the request.
        query.append(" ORDER BY ").append(orderByClauseForListReport(request.getSort()))
                .append(" OFFSET "). append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");
        // Logs the full SQL at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    // A leading '-' in the sort keyword selects descending order
    public static StringBuilder orderByClauseForListReport(String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        // isDescendingOrder sets the direction; sortColumn is the keyword with its leading marker
        // removed.
        boolean isDescendingOrder = orderSortKeyword.startsWith("-");

        // Example: "-caller" gives caller and then " arayan DESC"; "callee" gives " aranan ASC".
        String sortColumn = orderSortKeyword.startsWith("-") ? orderSortKeyword.substring(orderSortKeyword.indexOf("-") + 1) : orderSortKeyword;

        // Keywords are the request's field names, mapped to the result columns of
        // #detailedPersonResult.
        switch (sortColumn) {
            case "caller":
                orderByBuild.append(" arayan ")
                        .append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callee":
                orderByBuild.append(" aranan ")
                        .append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "lastDateTime":
                orderByBuild.append(" LastDateTime ")
                        .append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callStatus":
                orderByBuild.append(" CallStatusString ")
                        .append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callbackTime":
                orderByBuild.append(" CallBackTime ")
                        .append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callbackPerson":
                orderByBuild.append(" YenidenTemasKuran ")
                        .append(isDescendingOrder ? "DESC" : "ASC");
                break;
            // Any unlisted keyword falls back to newest first, ignoring the direction marker.
            default:
                orderByBuild.append(" LastDateTime desc");
                break;
        }

        return orderByBuild;
    }


}
