/*
 * Builds and runs one long T-SQL batch that yields a paged, sorted contact list per department and
 * group, then a separate row count. queryCreator joins the fixed SQL pieces held in the fields
 * with filter text from CallListFilterSelectorNuxt. A property flag decides whether internal-call
 * pieces go in, and the same-unit setting decides whether the cross-site or cross-department
 * conditions go in. The batch fills session temp tables in a fixed order: a candidate list,
 * incoming and optional internal counts, then the data table that the final paged SELECT reads.
 * getCallList maps the page into ContactReportNuxtEntity rows, then counts the data temp table
 * that the batch filled.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportNuxtRepository;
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

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DepartmentDetailedContactReportNuxtRepository
    implements IDepartmentDetailedContactReportNuxtRepository, LoggerSupport
{
    /**
     * Runs the list batch first and the count query second; set only by the constructor, like the
     * other two collaborators.
     */
    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    private IPropertiesRepository propertiesRepository;

    /**
     * Drops any leftover #userListForDepartmentDetailed and recreates it, then opens INSERT ...
     * SELECT DISTINCT FROM( which query4 closes as "tablo". Every UNION branch in between must
     * return DEPARTMENTID, GROUPID, tmp, flag, USERID, CALLTYPE in that order.
     */
    private final StringBuilder query1 =
        new StringBuilder(
            "IF OBJECT_ID('tempdb.dbo.#userListForDepartmentDetailed', 'U') IS NOT NULL "
                + "DROP TABLE #userListForDepartmentDetailed  CREATE table #userListForDepartmentDetailed (DEPARTMENTID int, GROUPID bigint, tmp datetime2, flag int, "
                + "USERID bigint, CALLTYPE int) INSERT INTO #userListForDepartmentDetailed (DEPARTMENTID, GROUPID, tmp, flag, USERID, CALLTYPE) SELECT DISTINCT "
                + "DEPARTMENTID, GROUPID, tmp, flag, USERID, CALLTYPE FROM(");

    /**
     * First internal branch, tagged flag 1: the latest STARTDATETIME per department and group. The
     * incoming filter is appended right after FROM and before internalQuery2's leading AND, so
     * that filter has to supply the WHERE part.
     */
    private final StringBuilder internalQuery1 =
        new StringBuilder(
            " SELECT tb.DEPARTMENTID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM ( "
                + "SELECT DEPARTMENTID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Joins back to Incomingcalls on the latest time and the group to recover USERID and CALLTYPE
     * of that call. It then opens the flag 3 branch over Internalcalls, where STARTERUSERID fills
     * both the GROUPID and USERID columns and ENDDEPTID fills DEPARTMENTID.
     */
    private final StringBuilder internalQuery2 =
        new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0  "
                + "AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 GROUP BY DEPARTMENTID, GROUPID) tb INNER JOIN Incomingcalls ON "
                + "Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID UNION SELECT tb.ENDDEPTID, "
                + "tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE FROM (SELECT ENDDEPTID, STARTERUSERID, max(STARTDATETIME) AS tmp, "
                + "3 AS flag FROM Internalcalls WITH(NOLOCK)");

    /**
     * Rejoins Internalcalls on time, starter and end department, so each row carries the CALLTYPE
     * of the latest internal call; calls whose starter and end user are the same are dropped.
     */
    private final StringBuilder internalQuery3 =
        new StringBuilder(
            " AND Internalcalls.ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID AND ANSWERCODE = 10 GROUP BY "
                + "ENDDEPTID, STARTERUSERID) tb INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp AND "
                + "Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDDEPTID = tb.ENDDEPTID WHERE Internalcalls.ENDDEPTID != 0 ");

    /**
     * Appended only when same-unit calls are excluded; it keeps internal calls that cross a site
     * or a department.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(
        " AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR "
            + "Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

    /**
     * Opens the first flag 4 branch: the latest WaitingForCallBack LastDateTime per UnitID and
     * GroupID.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(
        " UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, max(LastDateTime) AS tmp,  4 AS flag FROM "
            + "WaitingForCallBack WITH(NOLOCK)");

    /**
     * LEFT JOINs Incomingcalls on group and time to take USERID and CALLTYPE, then opens a second
     * flag 4 branch that gets the same waiting-list filter appended again.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(
        " AND CALLTYPE NOT IN (6,7) AND "
            + "(CALLTYPE = 3 OR CallType = 5) AND UnitType = 2 GROUP BY UnitID, GroupID) tb LEFT JOIN Incomingcalls ON "
            + "tb.GroupID = Incomingcalls.GroupID AND "
            + "tb.tmp = Incomingcalls.STARTDATETIME UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID,"
            + " CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Matches the waiting-list GroupID to Internalcalls.STARTERUSERID; the WHERE on ENDDEPTID
     * keeps only rows that found an internal call.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(
        " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 2 GROUP BY "
            + "UnitID, GroupID) tb LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = "
            + "Internalcalls.STARTDATETIME WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Same cross-site or cross-department condition as groupCallQuery1, applied to the second flag
     * 4 branch.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(
        " AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Flag 5 branch for waiting-list rows whose CALLTYPE is outside 3, 5, 6 and 7, matched to
     * internal calls.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(
        " UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM (SELECT "
            + "UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    private final StringBuilder internalQuery8 = new StringBuilder(
        " AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 2 GROUP BY UnitID, GroupID) tb LEFT JOIN "
            + "Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME "
            + "WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Same condition again, for the flag 5 internal branch.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(
        " AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Trailing UNION that links the internal branches to the query2 branch, so query2 must always
     * follow it.
     */
    private final StringBuilder internalQuery9 = new StringBuilder(" UNION");

    /**
     * Branch that is always present, tagged flag 2: the latest incoming call per department and
     * group for the remaining call types.
     */
    private final StringBuilder query2 = new StringBuilder(
        " SELECT tb.DEPARTMENTID, tb.GROUPID, tmp, flag, "
            + "USERID, CALLTYPE FROM ( SELECT DEPARTMENTID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Closes the flag 2 branch and opens a flag 5 branch over WaitingForCallBack that is matched
     * to incoming calls.
     */
    private final StringBuilder query3 = new StringBuilder(
        " AND CALLTYPE not in (3,5,6,7) "
            + " AND GROUPID != 0 AND DEPARTMENTID != 0 AND ANSWERCODE = 10 GROUP BY DEPARTMENTID, GROUPID) tb "
            + "INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID UNION "
            + "SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM "
            + "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Closes the candidate INSERT as "tablo", then builds #InCountForDeptDetCon. It counts
     * incoming calls per department and group as total, plus unsuccess for rows where ANSWERCODE
     * != 10. The INSERT column order (unsuccess, total, ...) matches the SELECT order, and the
     * USERID column receives DEPARTMENTID; later joins rely on that.
     */
    private final StringBuilder query4 = new StringBuilder(
        " AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 2 GROUP BY UnitID, GroupID) tb LEFT JOIN Incomingcalls ON tb.GroupID = "
            + "Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo IF OBJECT_ID('tempdb..#InCountForDeptDetCon') "
            + "IS NOT NULL BEGIN DROP TABLE #InCountForDeptDetCon END CREATE TABLE #InCountForDeptDetCon (total int, unsuccess int, "
            + "USERID bigint, GROUPID bigint) INSERT INTO #InCountForDeptDetCon (unsuccess, total, USERID, GROUPID) SELECT SUM(CASE "
            + "WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.DEPARTMENTID, tablo.GROUPID FROM "
            + "Incomingcalls WITH(NOLOCK) INNER JOIN (SELECT DEPARTMENTID, GROUPID, MAX(tmp) AS lastdate FROM #userListForDepartmentDetailed "
            + "GROUP BY DEPARTMENTID, GROUPID) tablo ON tablo.DEPARTMENTID = Incomingcalls.DEPARTMENTID AND "
            + "tablo.GROUPID = Incomingcalls.GROUPID");

    /**
     * Ends the incoming count with its GROUP BY; the filter placed before it is qualified with
     * Incomingcalls because DEPARTMENTID also exists in the joined "tablo".
     */
    private final StringBuilder query5 = new StringBuilder(
        " AND CALLTYPE NOT IN (6,7) "
            + "GROUP BY tablo.DEPARTMENTID, tablo.GROUPID");

    /**
     * Builds #IntCountForDeptDetCon the same way from Internalcalls, matching ENDDEPTID to the
     * department and STARTERUSERID to the group.
     */
    private final StringBuilder internalQuery10 = new StringBuilder(
        " IF OBJECT_ID('tempdb..#IntCountForDeptDetCon') IS NOT NULL BEGIN DROP TABLE #IntCountForDeptDetCon END CREATE TABLE #IntCountForDeptDetCon (total int, unsuccess "
            + "int, USERID bigint, GROUPID bigint) INSERT INTO #IntCountForDeptDetCon (unsuccess, total, USERID, GROUPID) SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN "
            + "1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.DEPARTMENTID, tablo.GROUPID FROM Internalcalls WITH(NOLOCK) INNER JOIN (SELECT DEPARTMENTID, "
            + "GROUPID, MAX(tmp) AS lastdate FROM #userListForDepartmentDetailed GROUP BY DEPARTMENTID, GROUPID ) tablo ON tablo.DEPARTMENTID = Internalcalls.ENDDEPTID AND "
            + "tablo.GROUPID = Internalcalls.STARTERUSERID ");

    /**
     * Applies the same end-department and self-call exclusions to the internal count as
     * internalQuery3 applies to the candidates.
     */
    private final StringBuilder internalQuery11 = new StringBuilder(
        " AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID");

    private final StringBuilder groupCallQuery4 = new StringBuilder(
        " AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");

    /**
     * Closes the internal count grouped by department and group, which is the key that
     * internalQuery14 joins on.
     */
    private final StringBuilder internalQuery12 = new StringBuilder(" GROUP BY tablo.DEPARTMENTID, tablo.GROUPID");

    /**
     * Indexes the internal count table on (USERID, GROUPID) when it exists, then builds
     * #userDataListForDepartmentDetailed. For CallStatus 3, 4 or 5, CallBackTime takes
     * SuccessfulCallBackTime, else OutUnsuccess, else FraudTime; for example status 5 with no
     * success time and OutUnsuccess set gives OutUnsuccess. YenidenTemasKuran is resolved only for
     * statuses 2–5, otherwise '-'.
     */
    private final StringBuilder query6 = new StringBuilder(
        " IF OBJECT_ID('tempdb..#IntCountForDeptDetCon') "
            + "IS NOT NULL BEGIN CREATE clustered INDEX ix_siteid_groupid ON #IntCountForDeptDetCon (USERID, GROUPID) END "
            + "IF OBJECT_ID('tempdb..#userDataListForDepartmentDetailed') IS NOT NULL BEGIN DROP TABLE #userDataListForDepartmentDetailed END "
            + "CREATE TABLE #userDataListForDepartmentDetailed (flag int, tempUSERID bigint, "
            + "DEPARTMENTID int, LastDateTime datetime2, Arayan bigint, DEPARTMENTNAME varchar(250), CallBackDuration varchar(250), "
            + "CallBackTime datetime2, YenidenTemasKuran varchar(250), CallStatus int, CallStatusString varchar(250), total int, unsuccess "
            + "int, CALLTYPE int) INSERT INTO #userDataListForDepartmentDetailed (flag, tempUSERID, DEPARTMENTID, LastDateTime, Arayan, "
            + "DEPARTMENTNAME, CallBackDuration, CallBackTime, YenidenTemasKuran, CallStatus, CallStatusString, total, unsuccess, CALLTYPE) "
            + "SELECT * FROM (SELECT flag, tempUSERID, tablo6.DEPARTMENTID, LastDateTime, Arayan, "
            + "DEPARTMENTNAME, CallBackDuration, CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN CASE WHEN SuccessfulCallBackTime "
            + "IS NOT NULL THEN SuccessfulCallBackTime ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END ELSE NULL END "
            + "AS CallBackTime, CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN "
            + "dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran, CallStatus, "
            + "CASE WHEN CallStatus = 1 THEN 'Answered' WHEN CallStatus = 2 THEN 'Waiting For Call Back' WHEN CallStatus = 6 THEN 'Unsuccessful' WHEN "
            + "CallStatus = 5 THEN 'Unsuccessful Call Back' WHEN CallStatus = 3 THEN 'Called Back' WHEN CallStatus = 4 THEN 'Fraud Call Back' END "
            + "AS CallStatusString");

    /**
     * Used when internal calls are off: total and unsuccess come only from the incoming counts.
     */
    private final StringBuilder withoutInternal1 = new StringBuilder(
        ", #InCountForDeptDetCon.total AS total, #InCountForDeptDetCon.unsuccess AS "
            + "unsuccess, CALLTYPE FROM (");

    /**
     * Adds the incoming and internal counts, using one side when the other is NULL. For example,
     * incoming total 4 with no internal row gives 4, while 4 and 2 give 6; when both are NULL the
     * result is NULL.
     */
    private final StringBuilder internalQuery13 = new StringBuilder(
        ", CASE WHEN #InCountForDeptDetCon.total IS NULL "
            + "THEN #IntCountForDeptDetCon.total WHEN #IntCountForDeptDetCon.total IS NULL THEN "
            + "#InCountForDeptDetCon.total ELSE #InCountForDeptDetCon.total + #IntCountForDeptDetCon.total "
            + "END AS total, CASE WHEN #InCountForDeptDetCon.unsuccess IS NULL THEN #IntCountForDeptDetCon.unsuccess "
            + "WHEN #IntCountForDeptDetCon.unsuccess IS NULL THEN "
            + "#InCountForDeptDetCon.unsuccess ELSE #InCountForDeptDetCon.unsuccess + #IntCountForDeptDetCon.unsuccess "
            + "END AS unsuccess, CALLTYPE FROM ( ");

    /**
     * Keeps, for each department and group, the candidate rows at the latest tmp, then joins
     * Users, Department and the WaitingForCallBack row with the same unit, group and time.
     * CallStatus takes the first WHEN that matches: no FirstDateTime gives 1; nothing recorded
     * gives 2 before Timeout and 6 after. For example, no success time with OutUnsuccess later
     * than LastDateTime gives 5. A row that matches no WHEN gets NULL. The incoming counts are
     * joined on their USERID column, which holds the department.
     */
    private final StringBuilder query7 = new StringBuilder(
        " SELECT tablo5.*, "
            + "FraudTime, CallBackID, dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, "
            + "DEPARTMENTID, 2) AS CallBackDuration, SuccessfulCallBackTime, OutUnsuccess, CASE WHEN FirstDateTime IS NULL THEN "
            + "1 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN "
            + "2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN "
            + "6 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess "
            + "THEN 5 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > "
            + "OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND "
            + "WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 WHEN SuccessfulCallBackTime IS NOT NULL AND "
            + "(ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT "
            + "NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND "
            + "WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND FraudTime "
            + "IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 END AS CallStatus FROM "
            + "(SELECT tablo4.DEPARTMENTID, tempUSERID, GROUPID, tmp AS LastDateTime, flag, Arayan, DEPARTMENTNAME, USERID, CALLTYPE "
            + "FROM (SELECT tablo3.*, tablo3.USERID AS tempUSERID, tablo3.USERID AS Aranan FROM (SELECT #userListForDepartmentDetailed."
            + "DEPARTMENTID, #userListForDepartmentDetailed.GROUPID, tmp, flag, #userListForDepartmentDetailed.USERID, #userListForDepartmentDetailed."
            + "GROUPID AS Arayan, CALLTYPE FROM #userListForDepartmentDetailed INNER JOIN (SELECT tbl.*, #userListForDepartmentDetailed.USERID FROM "
            + "(SELECT DEPARTMENTID, GROUPID, MAX(tmp) AS MAXVALUE FROM #userListForDepartmentDetailed GROUP BY DEPARTMENTID, GROUPID) tbl "
            + "INNER JOIN #userListForDepartmentDetailed ON tbl.DEPARTMENTID = #userListForDepartmentDetailed.DEPARTMENTID AND tbl.maxValue "
            + "= #userListForDepartmentDetailed.tmp) tablo ON #userListForDepartmentDetailed.DEPARTMENTID = tablo.DEPARTMENTID AND "
            + "#userListForDepartmentDetailed.GROUPID = tablo.GROUPID AND #userListForDepartmentDetailed.tmp = tablo.maxValue "
            + "AND tablo.USERID = #userListForDepartmentDetailed.USERID) tablo3 LEFT JOIN Users ON Users.USERID = tablo3.USERID) tablo4 LEFT "
            + "JOIN Department ON tablo4.DEPARTMENTID = Department.DEPARTMENTID) tablo5 LEFT JOIN WaitingForCallBack ON tablo5.DEPARTMENTID = "
            + "WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) "
            + "tablo6 LEFT JOIN #InCountForDeptDetCon ON tablo6.DEPARTMENTID = #InCountForDeptDetCon.USERID AND tablo6.GROUPID = #InCountForDeptDetCon.GROUPID");

    /**
     * Joined only when #IntCountForDeptDetCon was built in the same batch, because internalQuery13
     * references it.
     */
    private final StringBuilder internalQuery14 = new StringBuilder(
        " LEFT JOIN #IntCountForDeptDetCon ON tablo6.DEPARTMENTID = #IntCountForDeptDetCon.USERID AND "
            + "tablo6.GROUPID = #IntCountForDeptDetCon.GROUPID");

    /**
     * Closes the data-table INSERT and opens the final SELECT, numbering rows in the same order
     * that the caller appends for ORDER BY.
     */
    private final StringBuilder query8 = new StringBuilder(
        " ) tablo SELECT * FROM (SELECT *, ROW_NUMBER() "
            + "OVER (" + " ORDER BY ");

    /**
     * isClickable is 1 when the raw Arayan text starts with '-'. Arayan is then replaced by
     * dbo.getUserDefinitionString, and DEPARTMENTNAME is exposed as Aranan. The status filter is
     * appended directly after this FROM.
     */
    private final StringBuilder query9 = new StringBuilder(
        " ) AS ROW FROM (SELECT Arayan AS grid, CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, CallStatus, dbo.getUserDefinitionString(Arayan, "
            + "CALLTYPE) AS Arayan, LastDateTime, CallStatusString, unsuccess, total, CallBackTime, CallBackDuration, YenidenTemasKuran, DEPARTMENTNAME AS Aranan "
            + "FROM #userDataListForDepartmentDetailed LEFT JOIN Users ON Users.USERID = #userDataListForDepartmentDetailed.tempUSERID");

    private final StringBuilder query10 = new StringBuilder(" ) tb)tb2 ");

    /**
     * Reads the data temp table that the list batch filled, so it has to run after that batch.
     */
    private final StringBuilder countQuery = new StringBuilder(
        "SELECT COUNT(*) AS COUNT FROM #userDataListForDepartmentDetailed");

    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request)
    {
        // The bundle for the current user's locale lets contactReportUtil turn the numeric
        // CallStatus into localized text.
        ResourceBundle bundle =
            ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));

        Map<String, Object> result = new HashMap<>();
        StringBuilder query = queryCreator(request);

        // When getCompanyNameTrim is set, callee keeps only the text after the first comma,
        // trimmed; "X, Sales" becomes "Sales", and text without a comma stays whole because
        // indexOf gives -1 and the substring starts at 0. getInt yields 0 when total or unsuccess
        // is NULL. A CallBackDuration of "-" becomes "0", and any other value is formatted for the
        // requested duration type.
        List<ContactReportNuxtEntity> list = jdbcTemplate.query(query.toString(),
            (resultSet, rowNum) -> ContactReportNuxtEntity.builder()
                .caller(resultSet.getString("arayan"))
                .callee(request.getCompanyNameTrim() && Objects.nonNull(resultSet.getString("aranan")) ? resultSet.getString("aranan")
                    .substring(resultSet.getString("aranan").indexOf(",") + 1).trim()
                    : resultSet.getString("aranan"))
                .lastDateTime(resultSet.getString("LastDateTime"))
                .callbackTime(Objects.isNull(resultSet.getString("CallBackTime")) ? "-"
                    : resultSet.getString("CallBackTime"))
                .callStatus(
                    contactReportUtil.getStatusString(bundle, resultSet.getInt("CallStatus")))
                .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                .isClickable(resultSet.getInt("isClickable"))
                .contactTotalIncoming(resultSet.getInt("total"))
                .contactUnsuccessIncoming(resultSet.getInt("unsuccess"))
                .callbackDuration(resultSet.getString("CallBackDuration").equals("-") ? "0"
                    : DateTimeUtility.setDurationOfReports(resultSet.getString("CallBackDuration"),
                        request.getDurationType()))
                .build());

        // The count uses only the status filter on the data table, so it covers the whole filtered
        // set rather than the current page.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);

        // Callers read the page under "list" and the total under "count".
        result.put("list", list);
        result.put("count", count);

        return result;
    }

    private StringBuilder queryCreator(CallListReportNuxtRequest request)
    {
        // Only the property value "1" adds the internal-call branches and counts; any other value
        // leaves them out.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // When false, each groupCallQuery fragment is appended so that same-unit internal calls
        // are dropped.
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // One clause object supplies the incoming, internal, waiting-list and status filters. The
        // fragments query their tables without aliases, so the "ic.", "inte." and
        // "WaitingForCallback." prefixes are stripped.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();
        // The pieces must follow the declared order, because each one closes parentheses or
        // subqueries that the previous piece opened.
        query.append(this.query1);

        if (includeInternal)
        {
            query.append(this.internalQuery1).append(clause.getIncoming().toString().replace("ic.", ""))
                .append(this.internalQuery2).append(clause.getInte().toString().replace("inte.", ""))
                .append(this.internalQuery3);

            if (!includeGroupCalls)
            {
                query.append(this.groupCallQuery1);
            }

            // The waiting-list filter goes in twice, once for each flag 4 branch.
            query.append(this.internalQuery4)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(this.internalQuery5)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(this.internalQuery6);

            if (!includeGroupCalls)
            {
                query.append(this.groupCallQuery2);
            }

            query.append(this.internalQuery7)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(this.internalQuery8);

            if (!includeGroupCalls)
            {
                query.append(this.groupCallQuery3);
            }

            query.append(this.internalQuery9);
        }

        // The incoming filter appears twice: with the prefix stripped inside the candidate branch,
        // and rewritten to "Incomingcalls." inside the count, where bare column names would be
        // ambiguous.
        query.append(this.query2).append(clause.getIncoming().toString().replace("ic.", ""))
            .append(this.query3)
            .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
            .append(this.query4)
            .append(clause.getIncoming().toString().replace("ic.", "Incomingcalls."))
            .append(this.query5);

        if (includeInternal)
        {
            query.append(this.internalQuery10).append(clause.getInte().toString().replace("inte.", ""))
                .append(this.internalQuery11);

            if (!includeGroupCalls)
            {
                query.append(this.groupCallQuery4);
            }

            query.append(this.internalQuery12);
        }

        // The total and unsuccess expressions must match the count tables that were actually built
        // above.
        query.append(this.query6);

        if (includeInternal)
        {
            query.append(this.internalQuery13);
        }
        else
        {
            query.append(this.withoutInternal1);
        }

        query.append(this.query7);

        if (includeInternal)
        {
            query.append(this.internalQuery14);
        }

        // The same sort drives ROW_NUMBER and the outer ORDER BY, so the numbering and the page
        // order agree.
        query.append(this.query8).append(orderByClauseForListReport(request.getSort()))
            .append(this.query9).append(clause.getW4cbStatus()).append(this.query10);

        ReportHelper.delegateSizeOfReports(request.getPerPage(), request.getTop());
        boolean existsTop = !request.getPage().equals(1)
            && Objects.nonNull(request.getTop()) && (request.getPerPage() * request.getPage()) > request.getTop();
        // Paging is applied with OFFSET and FETCH, using values that ReportHelper resolves from
        // the request.
        query.append(" ORDER BY ").append(orderByClauseForListReport(request.getSort()))
            .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ")
            .append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Logs the full assembled SQL at debug level.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    private StringBuilder countQueryBuilder(CallListReportNuxtRequest request)
    {
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();
        query.append(this.countQuery);

        // A status filter of exactly one space means no filter and is left off. Any other text is
        // appended after a separating space.
        if (!clause.getW4cbStatus().toString().equals(" "))
        {
            query.append(" ").append(clause.getW4cbStatus());
        }

        return query;
    }

    /**
     * A leading '-' selects DESC. For example, "-callStatus" gives " CallStatusString DESC", and
     * any unknown key falls back to " LastDateTime desc", so only the listed column names ever
     * reach ORDER BY.
     */
    public static StringBuilder orderByClauseForListReport(String orderSortKeyword)
    {
        StringBuilder orderByBuild = new StringBuilder();
        boolean isDescendingOrder = orderSortKeyword.startsWith("-");
        // Takes the text after the first '-'; for example, "-caller" becomes "caller".
        String sortColumn = orderSortKeyword.startsWith("-") ? orderSortKeyword.substring(orderSortKeyword.indexOf("-") + 1) : orderSortKeyword;

        switch (sortColumn)
        {
            case "caller": orderByBuild.append(" arayan ").append(isDescendingOrder ? "DESC" : "ASC"); break;
            case "callee": orderByBuild.append(" aranan ").append(isDescendingOrder ? "DESC" : "ASC"); break;
            case "lastDateTime": orderByBuild.append(" LastDateTime ").append(isDescendingOrder ? "DESC" : "ASC"); break;
            case "callStatus": orderByBuild.append(" CallStatusString ").append(isDescendingOrder ? "DESC" : "ASC"); break;
            case "callbackTime": orderByBuild.append(" CallBackTime ").append(isDescendingOrder ? "DESC" : "ASC"); break;
            case "callbackPerson": orderByBuild.append(" YenidenTemasKuran ").append(isDescendingOrder ? "DESC" : "ASC"); break;
            default: orderByBuild.append(" LastDateTime desc");
        }

        return orderByBuild;
    }

    /**
     * Spring injects all three collaborators here; none of them change afterwards.
     */
    public DepartmentDetailedContactReportNuxtRepository(
        final JdbcTemplate jdbcTemplate,
        final ContactReportUtil contactReportUtil,
        final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
    }
}
