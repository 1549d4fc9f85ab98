/*
 * Builds and runs one long SQL Server batch that lists, per company and calling group, the most
 * recent answered contact with its call-back outcome, and pages the result for a report grid. The
 * SQL is held as fixed StringBuilder fragments that queryCreator joins in a fixed order. It
 * inserts filter text from CallListFilterSelectorNuxt and switches the internal-call and same-unit
 * branches on a stored property and on the request. The batch fills session temp tables in stages:
 * a latest-contact list, incoming and internal counts, then a communication list that both the
 * paged SELECT and the separate count query read.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportNuxtRepository;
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

/**
 * The fragment fields are only read, never appended to. Each call copies them into a new builder,
 * so the instance keeps no per-request state.
 */
@Repository
public class CompanyDetailedContactReportNuxtRepository implements ICompanyDetailedContactReportNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    private IPropertiesRepository propertiesRepository;
    /**
     * Stage one drops any leftover #detailedContactCompanyList, then fills it with DISTINCT rows
     * from a UNION of branches. Each branch is tagged with a flag: 1 is incoming types 3 or 5, 2
     * is other incoming, 3 is internal, 4 is waiting call-backs of types 3 or 5, and 5 is other
     * waiting call-backs. The open parenthesis is closed by the tablo alias at the start of
     * query4.
     */
    private final StringBuilder query1 = new StringBuilder("IF OBJECT_ID('tempdb.dbo.#detailedContactCompanyList', 'U') IS NOT NULL DROP TABLE #detailedContactCompanyList " +
            " SELECT DISTINCT COMPANYID, GROUPID, tmp, flag, USERID, CallType INTO #detailedContactCompanyList FROM (");
    /**
     * This is the incoming branch for call types 3 and 5. It takes MAX(STARTDATETIME) per
     * COMPANYID and GROUPID, then joins back to Incomingcalls on that time and GROUPID to recover
     * USERID and CALLTYPE. Filter text is appended right after WITH(NOLOCK), and the next fragment
     * continues with AND, so that text must open the WHERE clause.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE FROM (" +
            " SELECT COMPANYID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag FROM Incomingcalls WITH(NOLOCK)");
    /**
     * Keeps only answered calls (ANSWERCODE 10) with a non-zero group and company. It then opens
     * the internal branch, where ENDCOMPANYID plays the company and STARTERUSERID fills both the
     * GROUPID and USERID slots of the union.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7)" +
            " AND GROUPID != 0 AND COMPANYID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5)" +
            " AND ANSWERCODE = 10 GROUP BY COMPANYID, GROUPID" +
            ") tb INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
            "UNION SELECT tb.ENDCOMPANYID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE FROM " +
            "(SELECT ENDCOMPANYID, STARTERUSERID, MAX(STARTDATETIME) AS tmp, 3 AS flag FROM Internalcalls WITH(NOLOCK)");
    /**
     * The internal branch drops self-calls and calls with a zero starter company, keeps only
     * answered calls, and joins back on time, starter and end company to bring CALLTYPE.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDCOMPANYID != 0 AND STARTERUSERID != ENDUSERID " +
            "AND STARTERCOMPANYID != 0 AND ANSWERCODE = 10" +
            " GROUP BY ENDCOMPANYID, STARTERUSERID) tb INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp " +
            "AND Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDCOMPANYID = tb.ENDCOMPANYID " +
            "WHERE ENDDEPTID != 0");
    /**
     * Appended only when same-unit calls are excluded: the call must cross a site or department
     * boundary. It follows a WHERE, so it starts with AND.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");
    /**
     * Flag-4 branch: takes the latest LastDateTime per UnitID and GroupID for waiting call-backs;
     * the call-back filter text is appended right after it.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * The LEFT JOIN on group and time picks up USERID from a matching incoming call. A second
     * flag-4 branch then repeats the grouping for the internal-call side. Only UnitType 4 rows are
     * used.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 4 GROUP BY UnitID, GroupID) " +
            "tb LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME " +
            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM " +
            "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Matches the waiting entry to an internal call by GroupID = STARTERUSERID and time. The WHERE
     * on ENDDEPTID also drops rows the LEFT JOIN left unmatched, since NULL != 0 is not true.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 4 GROUP BY UnitID, GroupID) " +
            "tb LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME WHERE Internalcalls.ENDDEPTID != 0");
    /**
     * Same-unit exclusion for the flag-4 internal branch.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Flag-5 internal branch: waiting entries of every call type except 3, 5, 6 and 7, matched to
     * internal calls.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(" UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    private final StringBuilder internalQuery8 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 GROUP BY UnitID, GroupID) tb LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID " +
            "AND tb.tmp = Internalcalls.STARTDATETIME WHERE Internalcalls.ENDDEPTID != 0");
    /**
     * Same-unit exclusion for the flag-5 internal branch.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Joins the internal block to the incoming branch that query2 starts. Without it, the two
     * SELECTs would run together.
     */
    private final StringBuilder internalQuery9 = new StringBuilder(" UNION ");
    /**
     * Flag-2 branch for incoming calls whose type is not 3, 5, 6 or 7. It is always present, with
     * or without internal calls.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE  FROM (" +
            " SELECT COMPANYID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag FROM Incomingcalls WITH(NOLOCK)");
    /**
     * Ends the flag-2 branch, then opens the flag-5 waiting call-back branch that is matched to
     * incoming calls.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7)" +
            " AND GROUPID != 0 AND COMPANYID != 0 " +
            " AND ANSWERCODE = 10" +
            " GROUP BY COMPANYID, GROUPID) tb INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp " +
            "AND Incomingcalls.GROUPID = tb.GROUPID " +
            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM " +
            "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Closes the union as tablo, so #detailedContactCompanyList is complete before stage two.
     * #InCountForCompDetCon then counts, per company and group, all incoming calls and those whose
     * ANSWERCODE is not 10; COMPANYID is stored in its USERID column. Incomingcalls is aliased ic
     * here, so the filter appended after this fragment keeps its ic. prefix.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 GROUP BY UnitID, GroupID) tb LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo " +
            "IF OBJECT_ID('tempdb.dbo.#InCountForCompDetCon', 'U') IS NOT NULL DROP TABLE #InCountForCompDetCon " +
            " CREATE TABLE #InCountForCompDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) INSERT INTO #InCountForCompDetCon (unsuccess, total, USERID, GROUPID) " +
            "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.COMPANYID, tablo.GROUPID FROM Incomingcalls ic WITH(NOLOCK) INNER JOIN (SELECT COMPANYID, GROUPID, " +
            "MAX(tmp) AS lastdate FROM #detailedContactCompanyList GROUP BY COMPANYID, GROUPID) tablo ON " +
            "tablo.COMPANYID = ic.COMPANYID AND tablo.GROUPID = ic.GROUPID");
    /**
     * Excludes types 6 and 7 and groups per key. For example, four incoming calls for a key, one
     * unanswered, give total 4 and unsuccess 1.
     */
    private final StringBuilder query5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) GROUP BY tablo.COMPANYID, tablo.GROUPID");
    /**
     * Does the same counting for internal calls into #IntCountForCompDetCon. It matches company to
     * ENDCOMPANYID and group to STARTERUSERID, as the internal list branch does.
     */
    private final StringBuilder internalQuery10 = new StringBuilder(" IF OBJECT_ID('tempdb.dbo.#IntCountForCompDetCon', 'U') IS NOT NULL DROP TABLE #IntCountForCompDetCon " +
            " CREATE TABLE #IntCountForCompDetCon (total int, unsuccess int, USERID bigint, GROUPID bigint) INSERT INTO #IntCountForCompDetCon (unsuccess, total, USERID, GROUPID) " +
            "SELECT SUM(CASE WHEN ANSWERCODE != 10 THEN 1 ELSE 0 END) AS unsuccess, COUNT(*) AS total, tablo.COMPANYID, tablo.GROUPID FROM Internalcalls WITH(NOLOCK) INNER JOIN (SELECT COMPANYID, GROUPID, " +
            "MAX(tmp) AS lastdate FROM #detailedContactCompanyList GROUP BY COMPANYID, GROUPID) tablo ON " +
            "tablo.COMPANYID = Internalcalls.ENDCOMPANYID AND tablo.GROUPID = Internalcalls.STARTERUSERID");
    /**
     * Applies the same ENDDEPTID and self-call rules as the internal list branch.
     */
    private final StringBuilder internalQuery11 = new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID != ENDUSERID");
    /**
     * Same-unit exclusion for the internal counts.
     */
    private final StringBuilder groupCallQuery4 = new StringBuilder(" AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID)");
    /**
     * Groups the internal counts and indexes them on (USERID, GROUPID), the columns the later LEFT
     * JOIN compares.
     */
    private final StringBuilder internalQuery12 = new StringBuilder(" GROUP BY tablo.COMPANYID, tablo.GROUPID " +
            "CREATE clustered INDEX ix_userid_groupid ON #IntCountForCompDetCon (USERID, GROUPID)");
    /**
     * Indexes the incoming counts the same way, then opens stage three,
     * #detailedContactCompanyCommunicationList2. CallBackTime takes the first non-null of
     * SuccessfulCallBackTime, OutUnsuccess and FraudTime, but only for CallStatus 3, 4 or 5.
     * YenidenTemasKuran is filled only for statuses 2 to 5 when a CallBackID exists, and is '-'
     * otherwise. CallStatusString is fixed text per status and is the column used for sorting.
     */
    private final StringBuilder query6 = new StringBuilder(" CREATE clustered INDEX ix_userid_groupid ON #InCountForCompDetCon (USERID, GROUPID) " +
            "IF OBJECT_ID('tempdb.dbo.#detailedContactCompanyCommunicationList2', 'U') IS NOT NULL DROP TABLE #detailedContactCompanyCommunicationList2 " +
            " SELECT * INTO #detailedContactCompanyCommunicationList2 FROM " +
            "(SELECT flag, Arayan, Aranan, COMPANYNAME, CallBackDuration, tempUSERID, LastDateTime, " +
            "tablo6.COMPANYID, CALLTYPE, CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN " +
            "CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE CASE WHEN OutUnsuccess " +
            "IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END ELSE NULL END AS CallBackTime, " +
            "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran, CallStatus, " +
            "CASE WHEN CallStatus = 1 THEN 'Cevaplandı' WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' " +
            "WHEN CallStatus = 6 THEN 'Başarısız' WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' WHEN CallStatus = 3 THEN " +
            "'Başarılı Geri Dönüş' WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' END AS CallStatusString,");
    /**
     * Used with internal calls. Each of total and unsuccess falls back to whichever side is not
     * NULL and sums both when both exist. For example, incoming 4 plus internal 2 gives 6;
     * incoming 4 with no internal row gives 4; no row on either side gives NULL.
     */
    private final StringBuilder internalQuery13 = new StringBuilder(" CASE WHEN #InCountForCompDetCon.total IS NULL THEN #IntCountForCompDetCon.total WHEN #IntCountForCompDetCon.total IS NULL THEN " +
            "#InCountForCompDetCon.total ELSE #InCountForCompDetCon.total + #IntCountForCompDetCon.total END AS total, CASE WHEN " +
            "#InCountForCompDetCon.unsuccess IS NULL THEN #IntCountForCompDetCon.unsuccess WHEN #IntCountForCompDetCon.unsuccess IS NULL THEN #InCountForCompDetCon.unsuccess ELSE " +
            "#InCountForCompDetCon.unsuccess + #IntCountForCompDetCon.unsuccess END AS unsuccess from ( ");
    /**
     * Used without internal calls. Total and unsuccess come from the incoming counts only, and
     * stay NULL for keys that have no incoming calls.
     */
    private final StringBuilder withoutInternal1 = new StringBuilder(" #InCountForCompDetCon.total AS total, #InCountForCompDetCon.unsuccess AS unsuccess from ( ");
    /**
     * Builds tablo6: for each company and group it keeps the rows at the latest tmp and adds the
     * user and COMPANYNAME, with Arayan set to GROUPID and Aranan to USERID. It then LEFT JOINs
     * WaitingForCallBack on unit, group and time. CallStatus is tested in order: 1 when
     * FirstDateTime is NULL, which includes no WaitingForCallBack match; 2 while nothing happened
     * and SYSDATETIME() is before Timeout, and 6 after it; 5 when OutUnsuccess follows the last
     * contact; 3 on a successful call-back without ISDIFFERENTCOMMUNICATION; 4 when FraudTime
     * follows it.
     */
    private final StringBuilder query7 = new StringBuilder(" SELECT tablo5.*, FraudTime, CallBackID, dbo.CalculateCallBackDuration(SuccessfulCallBackTime, FirstDateTime, OutUnsuccess, COMPANYID, 4) AS CallBackDuration," +
            " SuccessfulCallBackTime, OutUnsuccess, CASE WHEN " +
            "FirstDateTime IS NULL THEN 1 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL " +
            "AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout " +
            "THEN 6 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess " +
            "THEN 5 WHEN SuccessfulCallBackTime IS NULL " +
            "AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL " +
            "AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 WHEN " +
            "SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND " +
            "WaitingForCallBack.LastDateTime < FraudTime THEN 4 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() < Timeout " +
            "THEN 2 WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 END AS CallStatus" +
            " FROM (SELECT tablo4.COMPANYID, GROUPID, tempUSERID, tmp AS LastDateTime, flag, Arayan, Aranan, COMPANYNAME, " +
            "USERID, CALLTYPE FROM (SELECT " +
            "tablo3.*, tablo3.USERID AS tempUSERID, tablo3.USERID AS Aranan FROM (" +
            "SELECT #detailedContactCompanyList.COMPANYID, " +
            "#detailedContactCompanyList.GROUPID, tmp, flag, #detailedContactCompanyList.USERID, #detailedContactCompanyList.GROUPID " +
            "AS Arayan, CALLTYPE " +
            "FROM #detailedContactCompanyList INNER JOIN (SELECT tbl.*, #detailedContactCompanyList.USERID " +
            "FROM (SELECT COMPANYID, GROUPID, MAX(tmp) AS MAXVALUE FROM #detailedContactCompanyList " +
            "GROUP BY COMPANYID, GROUPID) tbl INNER JOIN " +
            "#detailedContactCompanyList ON " +
            "tbl.COMPANYID = #detailedContactCompanyList.COMPANYID AND " +
            "tbl.maxValue = #detailedContactCompanyList.tmp) tablo " +
            "ON #detailedContactCompanyList.COMPANYID = tablo.COMPANYID AND " +
            "#detailedContactCompanyList.GROUPID = tablo.GROUPID AND #detailedContactCompanyList.tmp = " +
            "tablo.maxValue AND tablo.USERID = #detailedContactCompanyList.USERID) tablo3 LEFT " +
            "JOIN Users ON Users.USERID = tablo3.USERID) tablo4 LEFT JOIN Company ON tablo4.COMPANYID = Company.COMPANYID) tablo5 LEFT " +
            "JOIN WaitingForCallBack ON tablo5.COMPANYID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6 LEFT " +
            "JOIN #InCountForCompDetCon ON tablo6.COMPANYID = #InCountForCompDetCon.USERID and tablo6.GROUPID = #InCountForCompDetCon.GROUPID ");
    /**
     * Added only with internal calls, so the #IntCountForCompDetCon columns used in
     * internalQuery13 can resolve.
     */
    private final StringBuilder internalQuery14 = new StringBuilder(" LEFT JOIN #IntCountForCompDetCon ON tablo6.COMPANYID = #IntCountForCompDetCon.USERID AND tablo6.GROUPID = " +
            "#IntCountForCompDetCon.GROUPID");
    /**
     * Closes the SELECT * INTO opened in query6 and starts the paged read. ROW_NUMBER uses the
     * same sort clause as the final ORDER BY.
     */
    private final StringBuilder query8 = new StringBuilder(" ) tablo SELECT * FROM (SELECT *, ROW_NUMBER() " +
            "OVER ( ORDER BY ");
    /**
     * grid keeps the raw Arayan, and isClickable is 1 when that raw value begins with '-'. Arayan
     * and Aranan become display text: a user definition and COMPANYNAME. The request's call-back
     * status filter is appended right after this join.
     */
    private final StringBuilder query9 = new StringBuilder(" ) AS ROW FROM (SELECT Arayan AS grid, CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, CallStatus," +
            " dbo.getUserDefinitionString(Arayan, CALLTYPE) AS Arayan, LastDateTime, CallStatusString, unsuccess, total, CallBackTime, CallBackDuration, YenidenTemasKuran," +
            " COMPANYNAME AS Aranan FROM #detailedContactCompanyCommunicationList2 LEFT JOIN Users ON Users.USERID = #detailedContactCompanyCommunicationList2.tempUSERID");
    /**
     * Closes the derived tables, so the ORDER BY and OFFSET added in queryCreator apply to the
     * numbered rows.
     */
    private final StringBuilder query10 = new StringBuilder(" ) tb)tb2 ");
    /**
     * Reads the stage-three temp table, so it can only run after the list batch has created it.
     * The status filter is added in countQueryBuilder.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS COUNT FROM #detailedContactCompanyCommunicationList2");

    /**
     * Runs the list batch and maps each row, then runs the count query. The order matters because
     * the count reads a temp table the batch creates. Returns a map with the keys list and count.
     */
    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request) {
        // Status labels come from the messages bundle in the current user's locale, not from the
        // SQL CallStatusString.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        Map<String, Object> result = new HashMap<>();

        StringBuilder query = queryCreator(request);
        // A NULL CallBackTime becomes '-', and a CallBackDuration of '-' becomes "0"; other
        // durations are formatted in the request's duration type. getInt returns 0 for SQL NULL,
        // so keys with no counts show 0.
        List<ContactReportNuxtEntity> list = jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> ContactReportNuxtEntity.builder()
                .caller(resultSet.getString("arayan")).callee(resultSet.getString("aranan"))
                .lastDateTime(resultSet.getString("LastDateTime"))
                .callbackTime(Objects.isNull(resultSet.getString("CallBackTime")) ? "-" : resultSet.getString("CallBackTime"))
                .callStatus(contactReportUtil.getStatusString(bundle, resultSet.getInt("CallStatus")))
                .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                .isClickable(resultSet.getInt("isClickable"))
                .contactTotalIncoming(resultSet.getInt("total"))
                .contactUnsuccessIncoming(resultSet.getInt("unsuccess"))
                .callbackDuration(resultSet.getString("CallBackDuration").equals("-") ? "0" : DateTimeUtility.setDurationOfReports(resultSet.getString("CallBackDuration"), request.getDurationType()))
                .build());

        // Built from a freshly created where clause for the same request, so it applies the same
        // status filter as the list.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);
        result.put("list", list);
        result.put("count", count);

        return result;
    }

    /**
     * Assembles the batch in stage order. internalQuery9's UNION must precede query2, and
     * internalQuery13 needs the join in internalQuery14. All internal fragments must therefore
     * switch on the same includeInternal value.
     */
    private StringBuilder queryCreator(CallListReportNuxtRequest request) {
        // Internal calls are merged only when the stored WillAggregateWorkForPersonal value is
        // exactly "1".
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // When this is false, every internal fragment gets a site-or-department crossing
        // condition.
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // One clause set feeds every stage. Each filter's table prefix is stripped where the
        // fragment uses no such alias.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();

        query.append(query1);

        if (includeInternal) {
            query.append(internalQuery1).append(clause.getIncoming().toString().replace("ic.", "")).append(internalQuery2).
                    append(clause.getInte().toString().replace("inte.", "")).append(internalQuery3);

            if (!includeGroupCalls) {
                query.append(groupCallQuery1);
            }

            // The call-back filter goes in twice, once for each flag-4 branch, because each branch
            // has its own FROM WaitingForCallBack.
            query.append(internalQuery4).
                    append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(internalQuery5).
                    append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(internalQuery6);

            if (!includeGroupCalls) {
                query.append(groupCallQuery2);
            }

            query.append(internalQuery7).
                    append(clause.getW4cb().toString().replace("WaitingForCallback.", "")).append(internalQuery8);

            if (!includeGroupCalls) {
                query.append(groupCallQuery3);
            }

            query.append(internalQuery9);
        }

        // Only the filter after query4 keeps its ic. prefix, because that counting query aliases
        // Incomingcalls as ic.
        query.append(query2).append(clause.getIncoming().toString().replace("ic.", "")).append(query3).
                append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4).append(clause.getIncoming().toString()).append(query5);


        if (includeInternal) {
            query.append(internalQuery10).append(clause.getInte().toString().replace("inte.", "")).append(internalQuery11);

            if (!includeGroupCalls) {
                query.append(groupCallQuery4);
            }

            query.append(internalQuery12);
        }

        query.append(query6);

        // The combined total and unsuccess expression is used only when the internal count table
        // exists.
        if (includeInternal) {
            query.append(internalQuery13);
        } else {
            query.append(withoutInternal1);
        }

        query.append(query7);

        if (includeInternal) {
            query.append(internalQuery14);
        }

        // The sort clause is inserted twice: once inside ROW_NUMBER and once in the outer ORDER BY
        // below.
        query.append(query8).append(orderByClauseForListReport(request.getSort())).append(query9).append(clause.getW4cbStatus()).append(query10);

        long size = ReportHelper.delegateSizeOfReports(Long.valueOf(request.getPerPage()), request.getTop());
        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                request.getPerPage() * request.getPage() > request.getTop();


        // The OFFSET and FETCH sizes are computed by ReportHelper from the request.
        query.append(" ORDER BY ")
                .append(orderByClauseForListReport(request.getSort()))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Logs the full SQL at debug level.
        getLogger().debug("QUERY:: " + query);

        return query;
    }

    /**
     * Skips the status clause when it is exactly one space; otherwise appends it after a
     * separating space.
     */
    private StringBuilder countQueryBuilder(CallListReportNuxtRequest request) {
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();
        query.append( countQuery );
        if(!clause.getW4cbStatus().toString().equals(" ")) {
            query.append(" ").append(clause.getW4cbStatus());
        }

        return query;
    }

    /**
     * Maps a grid sort key to a fixed column, where a leading '-' means descending. For example,
     * "-caller" gives " arayan DESC", "lastDateTime" gives " LastDateTime ASC", and an unknown key
     * falls back to newest first. Only these fixed names reach the SQL.
     */
    public static StringBuilder orderByClauseForListReport(String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        boolean isDescendingOrder = orderSortKeyword.startsWith("-");
        // Drops everything up to the first '-'; together with the startsWith check, that is the
        // leading one.
        String sortColumn = orderSortKeyword.startsWith("-") ? orderSortKeyword.substring(orderSortKeyword.indexOf("-") + 1) : orderSortKeyword;

        switch (sortColumn) {
            case "caller":
                orderByBuild.append(" arayan ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callee":
                orderByBuild.append(" aranan ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "lastDateTime":
                 orderByBuild.append(" LastDateTime ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callStatus":
                orderByBuild.append(" CallStatusString ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callbackTime":
                orderByBuild.append(" CallBackTime ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            case "callbackPerson":
                orderByBuild.append(" YenidenTemasKuran ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            default:
                orderByBuild.append(" LastDateTime desc");
        }
        return orderByBuild;
    }



    /**
     * jdbcTemplate runs both queries. propertiesRepository supplies the internal-call switch, and
     * contactReportUtil supplies the group-call rule and the status labels.
     */
    public CompanyDetailedContactReportNuxtRepository(final JdbcTemplate jdbcTemplate,
                                               final ContactReportUtil contactReportUtil,
                                               final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
    }
}
