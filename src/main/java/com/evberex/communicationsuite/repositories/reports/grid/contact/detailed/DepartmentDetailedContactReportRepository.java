/*
 * Builds and runs one long SQL Server batch that fills a chain of session temp tables and returns
 * one page of a per-department contact report, plus its total row count. getCallList has
 * queryCreator join the fixed SQL fragments held in the StringBuilder fields with filter text from
 * FilterSelector. A stored property and ContactReportUtil decide whether the internal-call and
 * group-call fragments are included, and the paged rows are mapped into
 * DepartmentContactReportEntity objects. The count query reads the
 * #userDataListForDepartmentDetailed table that the list batch created, so it must run after it on
 * the same session, and deleteTempTables drops the tables afterwards.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DepartmentDetailedContactReportRepository implements IDepartmentDetailedContactReportRepository, LoggerSupport {
    /**
     * Read only in queryCreator, where the value stored under the key WillAggregateWorkForPersonal
     * decides whether the Internalcalls branches are part of the batch.
     */
    private IPropertiesRepository propertiesRepository;
    /**
     * Runs both the list batch and the count query; the count reads temp tables the list batch
     * left behind, so both calls depend on the session they run in.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Decides, per request, whether the group-call restriction fragments are left out of the
     * internal-call branches.
     */
    private ContactReportUtil contactReportUtil;

    /**
     * Opens the batch by recreating #userListForDepartmentDetailed and starting an INSERT ...
     * SELECT DISTINCT over a derived table; the parenthesis opened here is closed by the ") tablo"
     * in query4, so every branch appended in between must be one SELECT of the UNION.
     */
    private final StringBuilder query1 = new StringBuilder("IF OBJECT_ID('tempdb.dbo.#userListForDepartmentDetailed', 'U') IS NOT NULL " +
                    "DROP TABLE #userListForDepartmentDetailed " +
                    " CREATE table #userListForDepartmentDetailed (DEPARTMENTID int, GROUPID bigint, tmp datetime2, flag int, USERID bigint, CALLTYPE int) INSERT INTO #userListForDepartmentDetailed (DEPARTMENTID, GROUPID, tmp, flag, USERID, CALLTYPE) " +
                    "SELECT DISTINCT DEPARTMENTID, GROUPID, tmp, flag, USERID, CALLTYPE FROM(");

    /**
     * First internal branch, flag 1: the latest Incomingcalls STARTDATETIME per (DEPARTMENTID,
     * GROUPID); the incoming filter text is appended right after this, and internalQuery2
     * continues its WHERE with AND, so that text must supply the WHERE keyword.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT tb.DEPARTMENTID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM ( " +
                                                                                                "SELECT DEPARTMENTID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Restricts flag 1 to answered calls (ANSWERCODE 10) of CALLTYPE 3 or 5 with non-zero group
     * and department, joins back to Incomingcalls on the max time to fetch USERID and CALLTYPE,
     * then starts the flag 3 branch over Internalcalls keyed by ENDDEPTID and STARTERUSERID.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) " +
                                                                                                "AND GROUPID != 0 " +
                                                                                                "AND DEPARTMENTID != 0  " +
                                                                                                "AND (CALLTYPE = 3 OR CALLTYPE = 5) " +
                                                                                                "AND ANSWERCODE = 10 " +
                                                                                                "GROUP BY DEPARTMENTID, GROUPID" +
                                                                                                ") tb INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID" +
                                                                                                " UNION " +
                                                                                                "SELECT tb.ENDDEPTID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE FROM " +
                                            "(SELECT ENDDEPTID, STARTERUSERID, max(STARTDATETIME) AS tmp, 3 AS flag FROM Internalcalls WITH(NOLOCK)");

    /**
     * Ends the flag 3 branch; rows where the starter is also the end user are dropped, and the
     * join back on time, starter and end department recovers CALLTYPE for the latest call.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND Internalcalls.ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID AND ANSWERCODE = 10 " +
                         "GROUP BY ENDDEPTID, STARTERUSERID) tb INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp AND Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDDEPTID = tb.ENDDEPTID " +
                            "WHERE Internalcalls.ENDDEPTID != 0 ");

    /**
     * Appended only when group calls are excluded; keeps just internal calls that cross a site or
     * a department boundary.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

    /**
     * Starts a flag 4 branch over WaitingForCallBack rows, taking the latest LastDateTime per
     * (UnitID, GroupID) before the callback filter text is inserted.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" UNION " +
                                      "SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, max(LastDateTime) AS tmp,  4 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Keeps callback rows of CALLTYPE 3 or 5 with UnitType 2 and LEFT JOINs Incomingcalls on group
     * and time, so USERID and CALLTYPE are NULL when no incoming call matches; then opens a second
     * flag 4 branch that matches the same callback rows against Internalcalls instead.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 2 GROUP BY UnitID, GroupID" +
                                ") tb LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME " +
                                "UNION " +
                                "SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Here the WHERE on ENDDEPTID drops rows where the LEFT JOIN found no internal call, since a
     * NULL ENDDEPTID fails the != 0 test.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 2 GROUP BY UnitID, GroupID" +
                                ") tb LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME " +
                                "WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Same cross-site or cross-department restriction as groupCallQuery1, written without the
     * table prefix for the flag 4 internal branch.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Opens the flag 5 internal branch: callback rows whose CALLTYPE is outside 3, 5, 6 and 7,
     * matched to Internalcalls.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(" UNION " +
                                "SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE " +
                                "FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * As with internalQuery6, requiring ENDDEPTID != 0 discards callback rows that have no
     * matching internal call.
     */
    private final StringBuilder internalQuery8 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 2 GROUP BY UnitID, GroupID" +
                                ") tb LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Cross-site or cross-department restriction for the flag 5 internal branch, appended only
     * when group calls are excluded.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Trailing UNION that links the internal branches to the incoming branches that query2 always
     * appends.
     */
    private final StringBuilder internalQuery9 = new StringBuilder(" UNION");


    /**
     * Always-present flag 2 branch: latest Incomingcalls time per (DEPARTMENTID, GROUPID) for call
     * types not covered by flag 1.
     */
    private final StringBuilder query2 =new StringBuilder(" SELECT tb.DEPARTMENTID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM ( " +
                    "SELECT DEPARTMENTID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Finishes flag 2 with answered calls of CALLTYPE outside 3, 5, 6 and 7, then opens a flag 5
     * branch over WaitingForCallBack for the same call types.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE not in (3,5,6,7)  " +
                    "AND GROUPID != 0 " +
                    "AND DEPARTMENTID != 0 AND ANSWERCODE = 10 " +
                    "GROUP BY DEPARTMENTID, GROUPID) tb INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
                    "UNION " +
                    "SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Closes the UNION with ") tablo", which completes the INSERT into
     * #userListForDepartmentDetailed, then recreates #InCountForDeptDetCon. It counts all incoming
     * calls and the non-10 answer codes per department and group pair listed in the user list. The
     * department id lands in the column named USERID, which later joins rely on.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) " +
                    "AND UnitType = 2 GROUP BY UnitID, GroupID) tb " +
                    "LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo " +
                    "IF OBJECT_ID('tempdb..#InCountForDeptDetCon') IS NOT NULL BEGIN DROP TABLE #InCountForDeptDetCon END " +
                    "CREATE TABLE #InCountForDeptDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) INSERT INTO #InCountForDeptDetCon (unsuccess, total, USERID, GROUPID) " +
                    "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.DEPARTMENTID, tablo.GROUPID FROM Incomingcalls WITH(NOLOCK) " +
                    "INNER JOIN (SELECT DEPARTMENTID, GROUPID, MAX(tmp) AS lastdate FROM #userListForDepartmentDetailed GROUP BY DEPARTMENTID, GROUPID) tablo " +
                    "ON tablo.DEPARTMENTID = Incomingcalls.DEPARTMENTID AND tablo.GROUPID = Incomingcalls.GROUPID");

    /**
     * Closes the incoming counts; the incoming filter text appended before this must end its own
     * WHERE so this AND attaches to it.
     */
    private final StringBuilder query5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) GROUP BY tablo.DEPARTMENTID, tablo.GROUPID");

    /**
     * Built only when internal calls are included: the same total and unsuccess counts taken from
     * Internalcalls, matched on ENDDEPTID and STARTERUSERID against the user list pairs.
     * #IntCountForDeptDetCon therefore exists only in that mode.
     */
    private final StringBuilder internalQuery10 = new StringBuilder(" IF OBJECT_ID('tempdb..#IntCountForDeptDetCon') IS NOT NULL " +
                      "BEGIN DROP TABLE #IntCountForDeptDetCon END " +
                      "CREATE TABLE #IntCountForDeptDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) INSERT INTO #IntCountForDeptDetCon (unsuccess, total, USERID, GROUPID) " +
                      "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.DEPARTMENTID, tablo.GROUPID FROM Internalcalls WITH(NOLOCK) " +
                      "INNER JOIN (SELECT DEPARTMENTID, GROUPID, MAX(tmp) AS lastdate FROM #userListForDepartmentDetailed GROUP BY DEPARTMENTID, GROUPID ) tablo " +
                      "ON tablo.DEPARTMENTID = Internalcalls.ENDDEPTID AND tablo.GROUPID = Internalcalls.STARTERUSERID ");

    /**
     * Same exclusions as the flag 3 branch: no zero end department and no calls where starter and
     * end user coincide.
     */
    private final StringBuilder internalQuery11 = new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID");

    /**
     * Group-call restriction for the internal counts, kept in step with groupCallQuery1 so counts
     * and listed rows use the same rule.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Groups the internal counts by the same department and group pair used as the join key in
     * internalQuery14.
     */
    private final StringBuilder internalQuery12 = new StringBuilder(" GROUP BY tablo.DEPARTMENTID, tablo.GROUPID");

    /**
     * Adds a clustered index on #IntCountForDeptDetCon only when that table exists, then recreates
     * #userDataListForDepartmentDetailed and starts its SELECT. CallBackTime is filled only for
     * CallStatus 3, 4 or 5, trying SuccessfulCallBackTime, then OutUnsuccess, then FraudTime.
     * YenidenTemasKuran is '-' unless a CallBackID exists and the status is 2 to 5. Statuses map
     * to fixed labels, e.g. 2 becomes 'Waiting For Call Back'.
     */
    private final StringBuilder query6 = new StringBuilder(" IF OBJECT_ID('tempdb..#IntCountForDeptDetCon') IS NOT NULL " +
                                "BEGIN CREATE clustered INDEX ix_siteid_groupid ON #IntCountForDeptDetCon (USERID, GROUPID) END " +
                                "IF OBJECT_ID('tempdb..#userDataListForDepartmentDetailed') IS NOT NULL " + "BEGIN DROP TABLE #userDataListForDepartmentDetailed END " +
                                "CREATE TABLE #userDataListForDepartmentDetailed (" +
                                "flag int, tempUSERID bigint, DEPARTMENTID int, LastDateTime datetime2, Arayan bigint, DEPARTMENTNAME varchar(250), CallBackDuration varchar(250), CallBackTime datetime2, " +
                                "YenidenTemasKuran varchar(250), CallStatus int, CallStatusString varchar(250), total int, unsuccess int, CALLTYPE int) INSERT INTO #userDataListForDepartmentDetailed (flag, tempUSERID, DEPARTMENTID, " +
                                "LastDateTime, Arayan, DEPARTMENTNAME, CallBackDuration, CallBackTime, YenidenTemasKuran, CallStatus, CallStatusString, total, unsuccess, CALLTYPE) " +
                                "SELECT * FROM (SELECT flag, tempUSERID, tablo6.DEPARTMENTID, LastDateTime, Arayan, DEPARTMENTNAME, CallBackDuration, CASE WHEN CallStatus = 3 " +
                                "OR CallStatus = 5 OR CallStatus = 4 THEN CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime " +
                                "END END ELSE NULL END AS CallBackTime, CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) " +
                                "ELSE '-' END AS YenidenTemasKuran, CallStatus, CASE WHEN CallStatus = 1 THEN 'Answered' WHEN CallStatus = 2 THEN 'Waiting For Call Back' " +
                                "WHEN CallStatus = 6 THEN 'Unsuccessful' WHEN CallStatus = 5 THEN 'Unsuccessful Call Back' WHEN CallStatus = 3 THEN 'Called Back' " +
                                "WHEN CallStatus = 4 THEN 'Fraud Call Back' END AS CallStatusString");

    /**
     * Used when internal calls are excluded: total and unsuccess come straight from the incoming
     * counts, NULL when the LEFT JOIN finds no count row.
     */
    private final StringBuilder withoutInternal1 = new StringBuilder(", #InCountForDeptDetCon.total AS total, #InCountForDeptDetCon.unsuccess " +
            "AS unsuccess, CALLTYPE " +
            "FROM (");

    /**
     * Adds incoming and internal counts, falling back to whichever side is not NULL: incoming
     * total 4 with no internal row gives 4, and 4 plus internal 2 gives 6. When both are NULL the
     * result stays NULL.
     */
    private final StringBuilder internalQuery13 = new StringBuilder(", CASE WHEN #InCountForDeptDetCon.total IS NULL THEN #IntCountForDeptDetCon.total " +
                      "WHEN #IntCountForDeptDetCon.total IS NULL THEN #InCountForDeptDetCon.total ELSE #InCountForDeptDetCon.total + #IntCountForDeptDetCon.total END AS total, " +
                      "CASE WHEN #InCountForDeptDetCon.unsuccess IS NULL THEN #IntCountForDeptDetCon.unsuccess WHEN #IntCountForDeptDetCon.unsuccess IS NULL " +
                      "THEN #InCountForDeptDetCon.unsuccess ELSE #InCountForDeptDetCon.unsuccess + #IntCountForDeptDetCon.unsuccess END AS unsuccess, CALLTYPE " +
                      "FROM ( ");

    /**
     * Derives CallStatus from the LEFT JOINed WaitingForCallBack row; the first matching WHEN
     * wins. With no matching row FirstDateTime is NULL and the status is 1. With no success,
     * out-unsuccess or fraud time, it is 2 before Timeout and 6 after it. No ELSE is given, so a
     * row matching no branch, for example SYSDATETIME() exactly equal to Timeout, gets a NULL
     * status. The innermost joins keep only user-list rows whose tmp equals the latest tmp of
     * their (department, group) pair.
     */
    private final StringBuilder query7 = new StringBuilder(" SELECT tablo5.*, FraudTime, CallBackID, dbo.CalculateCallBackDuration(SuccessfulCallBackTime, " +
                                        "FirstDateTime, OutUnsuccess, DEPARTMENTID, 2) AS CallBackDuration, SuccessfulCallBackTime, OutUnsuccess, CASE " +
                                        "WHEN FirstDateTime IS NULL THEN 1 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 " +
                                        "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +
                                        "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 " +
                                        "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 " +
                                        "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 " +
                                        "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) " +
                                        "THEN 3 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 " +
                                        "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 " +
                                        "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 " +
                                        "END AS CallStatus " +
                                        "FROM (SELECT tablo4.DEPARTMENTID, tempUSERID, GROUPID, tmp AS LastDateTime, flag, Arayan, DEPARTMENTNAME, USERID, CALLTYPE FROM " +
                                        "(SELECT tablo3.*, tablo3.USERID AS tempUSERID, tablo3.USERID AS Aranan FROM " +
                                        "(SELECT #userListForDepartmentDetailed.DEPARTMENTID, #userListForDepartmentDetailed.GROUPID, tmp, flag, #userListForDepartmentDetailed.USERID, #userListForDepartmentDetailed.GROUPID AS Arayan, CALLTYPE FROM #userListForDepartmentDetailed " +
                                        "INNER JOIN (SELECT tbl.*, #userListForDepartmentDetailed.USERID FROM (SELECT DEPARTMENTID, GROUPID, MAX(tmp) AS MAXVALUE FROM #userListForDepartmentDetailed GROUP BY DEPARTMENTID, GROUPID) tbl " +
                                        "INNER JOIN #userListForDepartmentDetailed ON tbl.DEPARTMENTID = #userListForDepartmentDetailed.DEPARTMENTID AND tbl.maxValue = #userListForDepartmentDetailed.tmp) tablo " +
                                        "ON #userListForDepartmentDetailed.DEPARTMENTID = tablo.DEPARTMENTID AND #userListForDepartmentDetailed.GROUPID = tablo.GROUPID AND #userListForDepartmentDetailed.tmp = tablo.maxValue AND tablo.USERID = #userListForDepartmentDetailed.USERID) tablo3 " +
                                        "LEFT JOIN Users ON Users.USERID = tablo3.USERID) tablo4 LEFT JOIN Department ON tablo4.DEPARTMENTID = Department.DEPARTMENTID) tablo5 LEFT JOIN WaitingForCallBack " +
                                        "ON tablo5.DEPARTMENTID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6 LEFT JOIN #InCountForDeptDetCon " +
                                        "ON tablo6.DEPARTMENTID = #InCountForDeptDetCon.USERID AND tablo6.GROUPID = #InCountForDeptDetCon.GROUPID");

    /**
     * Appended only in internal mode, because #IntCountForDeptDetCon is not created otherwise and
     * internalQuery13 refers to it.
     */
    private final StringBuilder internalQuery14 = new StringBuilder(" LEFT JOIN #IntCountForDeptDetCon ON tablo6.DEPARTMENTID = #IntCountForDeptDetCon.USERID AND tablo6.GROUPID = #IntCountForDeptDetCon.GROUPID");

    /**
     * Closes the INSERT into #userDataListForDepartmentDetailed and opens the paged outer SELECT,
     * whose ROW_NUMBER ordering comes from orderByClauseForListReport.
     */
    private final StringBuilder query8 = new StringBuilder(" ) tablo SELECT * FROM (SELECT *, ROW_NUMBER() OVER ( ORDER BY ");

    /**
     * Inner select of the page: Arayan starts as the GROUPID, isClickable is 1 when that value
     * begins with a minus sign, and the shown Arayan and Aranan are replaced by the function
     * result and the department name. The ORDER BY names therefore refer to these output aliases.
     */
    private final StringBuilder query9 = new StringBuilder(" ) AS ROW FROM " +
            "(SELECT Arayan AS grid, CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, " +
            "CallStatus, dbo.getUserDefinitionString(Arayan, CALLTYPE) AS Arayan, LastDateTime, CallStatusString, unsuccess, total, " +
            "CallBackTime, CallBackDuration, YenidenTemasKuran, DEPARTMENTNAME AS Aranan FROM #userDataListForDepartmentDetailed LEFT JOIN Users ON Users.USERID = #userDataListForDepartmentDetailed.tempUSERID");

    /**
     * Closes both derived tables; queryCreator appends the 1-based bounds that cut out one page.
     */
    private final StringBuilder query10 = new StringBuilder(" ) tb)tb2 WHERE ROW >= ");

    /**
     * Counts the whole filled data table, not one page; countQueryBuilder may append the callback
     * status filter text.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS COUNT FROM #userDataListForDepartmentDetailed");

    @Override
    public Map<String, Object> getCallList(CallListReportRequest request) {
        // Returned map has exactly two keys, "list" for the page rows and "count" for the total.
        Map<String, Object> result = new HashMap<>();
        StringBuilder query = queryCreator(request);
        // Column labels are matched case-insensitively by JDBC, so "arayan" finds the Arayan
        // alias. With company-name trimming, "Site1, Support" becomes "Support": the text after
        // the first comma, trimmed. Without a comma indexOf gives -1, so the whole name is kept,
        // trimmed. getInt returns 0 for SQL NULL, so a NULL CallStatus or count arrives as 0.
        List<DepartmentContactReportEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->  DepartmentContactReportEntity.builder()
                                                                                                        .caller(resultSet.getString("arayan"))
                                                                                                        .callee(request.getCompanyNameTrim() && resultSet.getString("aranan") != null ?
                                                                                                                resultSet.getString("aranan").substring(resultSet.getString("aranan").indexOf(",") + 1).trim()
                                                                                                                : resultSet.getString("aranan"))
                                                                                                        .lastDatetime(resultSet.getString("LastDateTime"))
                                                                                                        .callbackTime(resultSet.getString("CallBackTime"))
                                                                                                        .callStatus(resultSet.getInt("CallStatus"))
                                                                                                        .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                                                                                                        .isClickable(resultSet.getInt("isClickable"))
                                                                                                        .total(resultSet.getInt("total"))
                                                                                                        .unsuccess(resultSet.getInt("unsuccess"))
                                                                                                        .callbackDuration(resultSet.getString("CallBackDuration"))
                                                                                                        .build());

        // Must follow the list query, since it selects from the temp table that batch created.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);

        result.put("list", list);
        result.put("count", count);
        return result;
    }

    /**
     * Drops the temp tables left by getCallList; only the internal count table is guarded by an
     * existence check, so the other three drops expect getCallList to have run first on this
     * session.
     */
    @Override
    public void deleteTempTables() {
        jdbcTemplate.update("DROP TABLE #userListForDepartmentDetailed; " +
                "IF OBJECT_ID('tempdb..#IntCountForDeptDetCon') IS NOT NULL DROP TABLE #IntCountForDeptDetCon; " +
                "DROP TABLE #InCountForDeptDetCon; " +
                "DROP TABLE #userDataListForDepartmentDetailed;");
    }

    /**
     * Appends fragments in a fixed order that mirrors the SQL nesting; reordering or dropping one
     * mismatches the parentheses, UNIONs or temp table references built by the others.
     */
    private StringBuilder queryCreator(CallListReportRequest request) {
        // Only the exact value "1" turns internal calls on; any other stored value leaves them
        // out.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // When this is false, each of the four groupCallQuery fragments is appended to its
        // internal branch.
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // Provides the incoming, internal and callback filter text; the alias prefixes are
        // stripped below because the fragments use the tables without aliases.
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);
        // Only its callback-status filter is used, after the inner data select and in the count
        // query.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // The temp table INSERT is opened first, so both optional internal branches and the
        // always-present incoming branches land inside it.
        query.append(query1);

        // Internal branches go first and end with the UNION that joins them to query2.
        if (includeInternal) {
            query.append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3);
            if (!includeGroupCalls) {
                query.append(groupCallQuery1);
            }
            query.append(internalQuery4)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery5)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery6);
            if (!includeGroupCalls) {
                query.append(groupCallQuery2);
            }
            query.append(internalQuery7)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery8);
            if (!includeGroupCalls) {
                query.append(groupCallQuery3);
            }
            query.append(internalQuery9);
        }

        // The incoming filter is inserted twice: once to pick the flag 2 rows and again to limit
        // the incoming counts in #InCountForDeptDetCon.
        query.append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query5);

        // Internal counts are built only in the mode that also listed internal rows, so the two
        // stay aligned.
        if (includeInternal) {
            query.append(internalQuery10)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery11);
            if (!includeGroupCalls) {
                query.append(groupCallQuery4);
            }
            query.append(internalQuery12);
        }

        // query6 checks for #IntCountForDeptDetCon itself, so it is appended in both modes.
        query.append(query6);

        // Count expression must match the joins: internalQuery13 reads #IntCountForDeptDetCon,
        // which internalQuery14 joins only in this mode.
        if(includeInternal) {
            query.append(internalQuery13);
        } else {
            query.append(withoutInternal1);
        }

        // Supplies the inner FROM for the select opened by query6 and the count fragment just
        // appended.
        query.append(query7);
        if(includeInternal) {
            query.append(internalQuery14);
        }

        // paging over the ROW_NUMBER column
        query.append(query8)
                .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(query9)
                .append(clauses.getWaitingForCallbackStatus())
                .append(query10)
                .append(request.getStart()+1)
                .append(" AND ROW <= ")
                .append(request.getStart() + request.getLength());

        // Logs the full batch text at debug level, filters included.
        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Builds the count query with the same status filter text the list query uses, so the total
     * matches the filtered rows rather than the page.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        query.append(countQuery);
        // A filter string of a single space means no filter; anything else is appended after a
        // separating space.
        if(!clauses.getWaitingForCallbackStatus().toString().equals(" ")){
            query.append(" ").append(clauses.getWaitingForCallbackStatus());
        }
        return query;
    }

    //order by clause query builder.
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        // Produces only the ORDER BY body; the caller wraps it in ROW_NUMBER() OVER (ORDER BY
        // ...).
        StringBuilder orderByBuild = new StringBuilder();
        // No column index means the default order, newest LastDateTime first.
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" LastDateTime").append(" ").append(" desc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") ||
                orderSortKeyword.equalsIgnoreCase("desc"))) {
            // The keyword is checked against asc and desc ignoring case before it is appended
            // as-is, so index 3 with "ASC" gives " CallStatus ASC".
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" arayan ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" aranan ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" LastDateTime ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" CallStatus ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" total ").append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append(" unsuccess ").append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append(" CallBackTime ").append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append(" CallBackDuration ").append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append(" YenidenTemasKuran ").append(orderSortKeyword);
                    break;
                // Indexes outside 0 to 8, e.g. 9, fall back to LastDateTime desc.
                default:
                    orderByBuild.append(" LastDateTime").append(" ").append("desc");
                    break;
            }
        } else {
            // A null or unrecognised keyword, e.g. "up", falls back to LastDateTime desc even when
            // a valid index is given.
            orderByBuild.append(" LastDateTime").append(" ").append("desc");
        }
        return orderByBuild;
    }
    /**
     * Dependencies arrive through the constructor; none is checked for null here.
     */
    public DepartmentDetailedContactReportRepository(final IPropertiesRepository propertiesRepository, final JdbcTemplate jdbcTemplate, final ContactReportUtil contactReportUtil) {
        this.propertiesRepository = propertiesRepository;
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
    }
}
