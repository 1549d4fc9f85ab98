/*
 * Builds and runs one multi-statement SQL Server batch that reports, for each called user and
 * caller pair, the latest answered contact and the state of any callback for it, then returns one
 * page of rows and a total count. getCallList calls queryCreator for the page and
 * countQueryBuilder for the count. Both builders join the same fixed fragment fields with filter
 * text from CallListFilterSelectorNuxt and authorised site and department lists, and differ only
 * in the final SELECT. The batch fills @userListForPersSumCon, then @userDataListForPersSumCon,
 * then @summaryPersonConResult, and each statement reads the table before it, so the fragments
 * must keep their order.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.IPersonSummaryContactReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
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
 * Lombok's all-args constructor takes the three collaborator fields; the final fragment fields are
 * initialised inline, so they are not constructor parameters. The fragments are only ever appended
 * to new builders, never changed, so one instance can build many batches.
 */
@Repository
@AllArgsConstructor
public class PersonSummaryContactReportNuxtRepository
        implements IPersonSummaryContactReportNuxtRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    /**
     * Supplies the unit flags, the authorised department and site lists spliced into IN lists, and
     * the localized status labels.
     */
    private ContactReportUtil contactReportUtil;
    /**
     * Read on every build for the WillAggregateWorkForPersonal setting; only the exact value "1"
     * turns on the internal-call branch.
     */
    private IPropertiesRepository propertiesRepository;

    /**
     * Opens the batch by declaring the first table variable and starting an INSERT from a derived
     * table whose UNION branches follow; query4 closes that derived table as tablo. Each row holds
     * a USERID/GROUPID pair, its latest time in tmp, and a flag from 1 to 5 naming the branch that
     * produced it.
     */
    private final StringBuilder query1 = new StringBuilder("DECLARE @userListForPersSumCon TABLE" +
            " (USERID  bigint, GROUPID bigint, tmp datetime2, flag int, CallType int) " + "INSERT INTO " +
            "@userListForPersSumCon (USERID, GROUPID, tmp, flag, CallType) " +
            "SELECT USERID, GROUPID, tmp, flag, CALLTYPE FROM( ");

    /**
     * Flag 1 branch: the latest answered (ANSWERCODE 10) incoming call per user, group and type.
     * The fragment ends after FROM, so the spliced incoming filter must open the WHERE clause,
     * because internalQuery2 goes on with AND.
     */
    private final StringBuilder internalQuery1 = new StringBuilder("" +
            "SELECT USERID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag, CALLTYPE " +
            "FROM Incomingcalls WITH(NOLOCK) ");

    /**
     * Limits flag 1 to call types 3 and 5, then starts flag 3 from Internalcalls, with ENDUSERID
     * as USERID, STARTERUSERID as GROUPID and CALLTYPE fixed to 5.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND " +
            "CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND DEPARTMENTID != 0  AND " +
            "(CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 GROUP BY USERID, GROUPID, CALLTYPE " +
            "UNION " +
            "SELECT ENDUSERID AS USERID,  STARTERUSERID AS GROUPID, " +
            "MAX(STARTDATETIME) AS tmp, 3 AS flag, 5 AS CALLTYPE " +
            "FROM Internalcalls WITH(NOLOCK) ");

    /**
     * Drops self calls, calls with no end user, unanswered calls and calls with no end department.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND " +
            "STARTERUSERID != ENDUSERID AND ENDUSERID != 0 AND ANSWERCODE = 10 AND Internalcalls.ENDDEPTID != 0");

    /**
     * Appended only when doesIncludeSameUnit is false; it keeps only internal calls that cross a
     * site or department line.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" AND " +
            "(Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR " +
            "Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

    /**
     * Closes flag 3's grouping and starts flag 4 from WaitingForCallBack joined to Users; the W4cb
     * filter goes right after the join and must open the WHERE.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" GROUP BY STARTERUSERID, ENDUSERID, CALLTYPE " +
            "UNION " +
            "SELECT WaitingForCallBack.UnitID AS USERID, GroupID AS GROUPID, MAX(LastDateTime) AS tmp, 4 AS flag, CALLTYPE " +
            "FROM WaitingForCallBack WITH(NOLOCK) " +
            "INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID");

    /**
     * Limits flag 4 to types 3 and 5, UnitType 1 and SHAREDINDEX 1 users. The trailing UNION lets
     * query2's SELECT follow, so the whole internal branch is appended together or not at all.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" " +
            "AND CALLTYPE NOT IN (6,7) AND (WaitingForCallBack.CALLTYPE = 3 OR WaitingForCallBack.CALLTYPE = 5) " +
            "AND UnitType = 1 AND Users.SHAREDINDEX = 1 " +
            "GROUP BY WaitingForCallBack.UnitID, GroupID, CALLTYPE UNION");

    /**
     * Flag 2 branch, always present; it opens the derived table when the internal branch was
     * skipped.
     */
    private final StringBuilder query2 = new StringBuilder(" SELECT USERID, GROUPID, " +
            "MAX(STARTDATETIME) AS tmp, 2 AS flag, CALLTYPE " +
            "FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Flag 2 takes answered incoming calls of every type except 3 and 5, then flag 5 starts the
     * matching WaitingForCallBack branch for the same types.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND " +
            "CALLTYPE != 3 AND CALLTYPE != 5 AND GROUPID != 0 AND DEPARTMENTID != 0 AND ANSWERCODE = 10 " +
            "GROUP BY USERID, GROUPID, CALLTYPE UNION SELECT WaitingForCallBack.UnitID AS USERID, " +
            "GroupID AS GROUPID, MAX(LastDateTime) AS tmp, 5 AS flag, CALLTYPE FROM " +
            "WaitingForCallBack WITH(NOLOCK) INNER JOIN Users ON " +
            "Users.USERID = WaitingForCallBack.UnitID");

    /**
     * Closes the first INSERT, then leaves :removeHunt1 so a delete can run before the second
     * table is filled. The second INSERT keeps each pair's rows at its latest tmp, LEFT JOINs
     * WaitingForCallBack and derives CallStatus: 1 when no callback row matched, 6 once past
     * Timeout without success, 3 or 7 on success depending on ISDIFFERENTCOMMUNICATION, else 2, 4
     * or 5. Example: success null, OutUnsuccess later than the callback's LastDateTime, now before
     * Timeout, gives 5 with CallBackTime = OutUnsuccess.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE " +
            "NOT IN (6,7) AND Users.SHAREDINDEX = 1 AND WaitingForCallBack.CALLTYPE != 3 AND " +
            "WaitingForCallBack.CALLTYPE != 5 AND UnitType = 1 GROUP " +
            "BY WaitingForCallBack.UnitID, WaitingForCallBack.GroupID, WaitingForCallBack.CALLTYPE ) tablo; " +
            " :removeHunt1 DECLARE @userDataListForPersSumCon " +
            "TABLE (USERID bigint, flag int, LastDateTime datetime2, Arayan bigint, Aranan bigint, " +
            "DEFAULTDEPARTMENTID int, CallBackTime datetime2, CallStatus int,  CallStatusString varchar(50), " +
            "YenidenTemasKuran varchar(100), CallType int) " +
            "INSERT INTO @userDataListForPersSumCon(USERID, flag, LastDateTime, Arayan, Aranan, " +
            "DEFAULTDEPARTMENTID, CallBackTime, CallStatus, CallStatusString, YenidenTemasKuran, CallType) " +
            "SELECT DISTINCT * " +
            "FROM (SELECT tablo6.USERID, flag, LastDateTime, Arayan, Aranan, DEFAULTDEPARTMENTID, " +
            "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN " +
            "CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime " +
            "ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END " +
            "END " +
            "ELSE NULL END AS CallBackTime, CallStatus, " +
            "CASE " +
            "WHEN CallStatus = 1 THEN 'Cevaplandı' WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' " +
            "WHEN CallStatus = 7 THEN 'Kazanılan' WHEN CallStatus = 6 THEN 'Başarısız' " +
            "WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' " +
            "WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' " +
            "END AS CallStatusString, " +
            "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 2 OR CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5) " +
            "THEN dbo.getUserDefinitionString(CallBackID, CallType) " +
            "ELSE '-' " +
            "END AS YenidenTemasKuran, CallType " +
            "FROM " +
            "(SELECT tablo5.*, CallBackID, SuccessfulCallBackTime, FraudTime, OutUnsuccess, " +
            "CASE " +
            "WHEN FirstDateTime IS NULL THEN 1 " +
            "WHEN SYSDATETIME() > Timeout AND SuccessfulCallBackTime IS NULL THEN 6 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND w4cb.LastDateTime < OutUnsuccess AND SYSDATETIME() < Timeout THEN 5 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND w4cb.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 " +
            "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 1 OR ISDIFFERENTCOMMUNICATION = 2) THEN 7 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND w4cb.LastDateTime < FraudTime AND SYSDATETIME() < Timeout THEN 4 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND w4cb.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 " +
            "END AS CallStatus " +
            "FROM " +
            "(SELECT tablo4.USERID, GROUPID, tmp AS LastDateTime, flag, Aranan, DEFAULTDEPARTMENTID, Arayan, DEFAULTCOMPANYID, Calltype " +
            "FROM " +
            "(SELECT tablo3.*, (SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) AS DEFAULTCOMPANYID, DEFAULTSITEID, DEFAULTDEPARTMENTID , tablo3.USERID AS Aranan " +
            "FROM (SELECT ULFPSC.USERID, ULFPSC.GROUPID, tmp, flag, ULFPSC.GROUPID AS Arayan, Calltype " +
            "FROM @userListForPersSumCon ULFPSC " +
            "INNER JOIN " +
            "(SELECT USERID, GROUPID, MAX(tmp) AS maxValue " +
            "FROM @userListForPersSumCon ULFPSC ");

    /**
     * Appended only when doesIncludeSameUnit is false, inside the subquery that finds each pair's
     * latest tmp; the outer rows inner-join to that subquery, so only SHAREDINDEX 1 users remain.
     */
    private final StringBuilder withoutGroupCalls = new StringBuilder(" WHERE ULFPSC.USERID IN " +
            "(SELECT USERID FROM Users WHERE SHAREDINDEX = 1)");

    /**
     * Completes the latest-per-pair join as tablo3 and adds each user's default site, company and
     * department (tablo4, tablo5). It then opens the WaitingForCallBack subquery, whose spliced
     * W4cbDateContact filter must start the WHERE.
     */
    private final StringBuilder query5 = new StringBuilder("" +
            " GROUP BY USERID, GROUPID) tablo ON ULFPSC.USERID = tablo.USERID AND " +
            "ULFPSC.GROUPID = tablo.GROUPID AND ULFPSC.tmp = tablo.maxValue) tablo3 INNER JOIN Users ON " +
            "Users.USERID = tablo3.USERID) tablo4 LEFT JOIN Department ON " +
            "DEFAULTDEPARTMENTID = Department.DEPARTMENTID) tablo5 LEFT JOIN (SELECT UnitID, CallBackID, GroupID, FirstDateTime, " +
            "LastDateTime, SuccessfulCallBackTime, OutUnsuccess, Timeout, FraudTime, ISDIFFERENTCOMMUNICATION " +
            "FROM WaitingForCallBack ");

    private final StringBuilder query6 = new StringBuilder("" +
            " AND UnitType = 1) w4cb ON tablo5.USERID = w4cb.UnitID AND " +
            "tablo5.GROUPID = w4cb.GroupID AND tablo5.LastDateTime = " +
            "w4cb.LastDateTime) tablo6) tablo; " +
            " :removeHunt2 " +
            "DECLARE @summaryPersonConResult TABLE (isClickable bigint, Arayan nvarchar(100), " +
            "Aranan nvarchar(100), Userid bigint, LastDateTime datetime, YenidenTemasKuran nvarchar(100), " +
            "CallBackTime datetime, CallStatus int, CallStatusString nvarchar(50), arayanGrId nvarchar(100)) " +
            "INSERT INTO @summaryPersonConResult " +
            "SELECT * FROM (SELECT CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS " +
            "isClickable, CASE WHEN LEFT(Arayan,1) != '-' THEN " +
            "dbo.getUserDefinitionString(Arayan, CallType) " +
            "ELSE CAST(Arayan AS varchar) END AS Arayan, " +
            "FIRSTNAME AS Aranan, Users.USERID AS Userid, LastDateTime, YenidenTemasKuran, CallBackTime, " +
            "CallStatus, CallStatusString, Arayan AS arayanGrId " +
            "FROM (SELECT * FROM @userDataListForPersSumCon");

    /**
     * Closes the inner SELECT, where getW4cbStatus was spliced, as tb2 and resolves Aranan to
     * FIRSTNAME. The outer "SELECT * FROM (" opened in query6 stays open for the optional UNION
     * branches and is closed by " ) tb2; " in both builders.
     */
    private final StringBuilder query7 = new StringBuilder(" ) tb2 LEFT JOIN Users ON " +
            "Users.USERID = tb2.Aranan LEFT JOIN Department ON " +
            "Department.DEPARTMENTID = tb2.DEFAULTDEPARTMENTID");

    /**
     * List-only tail: doesNoteExists is 1 when NewNotes has a UNITTYPE 1 note on arayanGrId from
     * the last two days whose UNITID or NOTETAKERID is the viewer id spliced between query8,
     * query9 and query10.
     */
    private final StringBuilder query8 = new StringBuilder("  SELECT *, CASE WHEN (SELECT COUNT(*) FROM " +
            "NewNotes WHERE INTERVIEWED = arayanGrId AND UNITTYPE = 1 AND NOTELEAVETIME > " +
            "DATEADD(DAY, -2, SYSDATETIME()) AND " +
            "(UNITID = ");

    private final StringBuilder query9 = new StringBuilder(" OR NOTETAKERID =");
    /**
     * row_number is ordered by the same sort expression as the final ORDER BY; that expression is
     * appended straight after "SPCR.".
     */
    private final StringBuilder query10 = new StringBuilder(" )) > 0 THEN 1 ELSE 0 END AS doesNoteExists FROM " +
            "(SELECT SPCR.*, row_number() over (ORDER BY SPCR.");
    /**
     * Keeps one row per Arayan/Aranan pair, the one at the pair's latest LastDateTime; if several
     * rows share that time, all of them stay.
     */
    private final StringBuilder query11 = new StringBuilder(" ) AS row FROM " +
            "(SELECT MAX(LastDateTime) maxTime, Arayan, Aranan FROM @summaryPersonConResult " +
            "GROUP BY Arayan, Aranan) tb " +
            "INNER JOIN @summaryPersonConResult SPCR ON SPCR.Aranan = tb.Aranan AND " +
            "SPCR.Arayan = tb.Arayan AND SPCR.LastDateTime = tb.maxTime ) tb2 ");

    /**
     * Appended when doesIncludeSameUnit is true; it adds WaitingForCallBack rows for SHAREDINDEX 2
     * users in the viewer's authorised departments and sites. These rows skip the call tables, so
     * CallBackTime is null, CallStatus is only 2 (before Timeout) or 6, and the status text is set
     * here.
     */
    private final StringBuilder groupCallQuery2 = new StringBuilder(" UNION SELECT isClickable, Arayan,  " +
            "Aranan, tb.Userid  AS Userid, LastDateTime, YenidenTemasKuran, CallBackTime, CallStatus, " +
            "CASE WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' ELSE 'Başarısız' END AS CallStatusString, arayanGrId " +
            "FROM (SELECT " +
            "CASE WHEN LEFT(GroupID, 1) = '-' THEN 1 ELSE 0 END AS isClickable, CALLTYPE, " +
            "CASE WHEN LEFT(GroupID,1) != '-' THEN dbo.getUserDefinitionString(GroupID, CallType) " +
            "ELSE CAST(GroupID AS varchar) END AS " +
            "Arayan, FIRSTNAME AS Aranan, Users.USERID AS Userid, WaitingForCallBack.LastDateTime, " +
            "CASE WHEN CallBackID IS NOT NULL THEN dbo.getUserDefinitionString(CallBackID, CallType) " +
            "ELSE '-' END AS " +
            "YenidenTemasKuran, NULL AS CallBackTime, CASE WHEN SYSDATETIME() < Timeout THEN 2 ELSE 6 " +
            "END AS CallStatus, " +
            "GroupID AS arayanGrId, (SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) AS " +
            "DEFAULTCOMPANYID " +
            "FROM WaitingForCallBack " +
            "INNER JOIN Users ON Users.USERID = WaitingForCallBack.UnitID" );

    /**
     * The department list fills the first IN list and the site list the second.
     */
    private final StringBuilder groupCallQuery3 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND " +
            "UnitType = 1 AND UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 2 AND " +
            "DEFAULTDEPARTMENTID IN (");
    private final StringBuilder groupCallQuery4 = new StringBuilder(" ) AND DEFAULTSITEID IN (");
    /**
     * Closes the branch as tb; the W4cbStatus text that follows filters tb.
     */
    private final StringBuilder groupCallQuery5 = new StringBuilder(" ))) tb");

    /**
     * The same rows for SHAREDINDEX 3 users. The inner column order differs from groupCallQuery2,
     * but the outer SELECT names its columns, so both UNION members line up.
     */
    private final StringBuilder groupCallQuery6 = new StringBuilder(" UNION SELECT isClickable, Arayan, " +
            " Aranan, tb.Userid  AS Userid, LastDateTime, YenidenTemasKuran, CallBackTime, CallStatus, " +
            "CASE WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' ELSE 'Başarısız' END AS CallStatusString, arayanGrId " +
            "FROM (SELECT " +
            "CASE WHEN LEFT(GroupID, 1) = '-' THEN 1 ELSE 0 END AS isClickable, CALLTYPE, " +
            "CASE WHEN LEFT(GroupID,1) != '-' THEN dbo.getUserDefinitionString(GroupID, CallType) " +
            "ELSE CAST(GroupID AS varchar) " +
            "END AS Arayan, GroupID AS arayanGrId, FIRSTNAME AS Aranan, Users.USERID AS Userid, " +
            "WaitingForCallBack.LastDateTime, CASE WHEN CallBackID IS NOT NULL THEN " +
            "dbo.getUserDefinitionString(CallBackID, CallType) " +
            "ELSE '-' END AS " +
            "YenidenTemasKuran, NULL AS CallBackTime, CASE WHEN SYSDATETIME() < Timeout THEN 2 ELSE 6 " +
            "END AS CallStatus, (SELECT COMPANYID FROM Sites WHERE Sites.SITEID = DEFAULTSITEID) " +
            "AS DEFAULTCOMPANYID " +
            "FROM WaitingForCallBack " +
            "INNER JOIN Users ON " +
            "Users.USERID = WaitingForCallBack.UnitID");

    /**
     * Here the site list fills the first IN list and the department list the second, the reverse
     * of groupCallQuery3.
     */
    private final StringBuilder groupCallQuery7 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND " +
            "UnitType = 1 AND UnitID IN " +
            "(SELECT USERID FROM Users WHERE SHAREDINDEX = 3 AND " +
            "DEFAULTSITEID IN (");

    private final StringBuilder groupCallQuery8 = new StringBuilder(" ) AND DEFAULTDEPARTMENTID IN ( ");
    private final StringBuilder groupCallQuery9 = new StringBuilder(" ))) tb");

    /**
     * Count tail: the same latest-per-pair reduction as query11, with no notes check and no
     * paging, so the count covers rows the list would show across all pages.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS COUNT FROM " +
            "(SELECT MAX(LastDateTime) maxTime, Arayan, Aranan from @summaryPersonConResult " +
            "GROUP BY Arayan, Aranan) tb " +
            "INNER JOIN @summaryPersonConResult SPCR ON SPCR.Aranan = tb.Aranan AND " +
            "SPCR.Arayan = tb.Arayan AND SPCR.LastDateTime = tb.maxTime ");


    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request) {
        // Labels come from the current user's locale. The SQL CallStatusString text is used only
        // for sorting, not for display.
        ResourceBundle bundle =
                ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        // The list and the count run as two separate batches, and each rebuilds all three table
        // variables.
        final StringBuilder query = queryCreator(request);
        Map<String, Object> result = new HashMap<>();
        // caller reads column arayan and callee reads aranan; a null CallBackTime becomes "-";
        // callStatus is the localized label for the numeric CallStatus.
        List<ContactReportNuxtEntity> list = jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) ->
                        ContactReportNuxtEntity.builder()
                                .caller(resultSet.getString("arayan"))
                                .callee(resultSet.getString("aranan"))
                                .lastDateTime(resultSet.getString("LastDateTime"))
                                .callbackTime(Objects.isNull(resultSet.getString("CallBackTime")) ? "-" :
                                        resultSet.getString("CallBackTime"))
                                .callStatus(contactReportUtil.getStatusString(bundle, resultSet.getInt("CallStatus")))
                                .groupId(resultSet.getString("arayanGrId"))
                                .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                                .userId(resultSet.getInt("Userid"))
                                .build());
        // queryForObject expects the count batch to produce exactly one row with one column.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);
        result.put("list", list);
        result.put("count", count);
        return result;
    }

    /**
     * Must mirror queryCreator up to " ) tb2; ", so a fragment change in one belongs in the other,
     * or the count stops matching the list.
     */
    private StringBuilder countQueryBuilder(final CallListReportNuxtRequest request) {
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal")
                .getValue().equals("1");
        // doesIncludeSameUnit picks the unit filters (groupCallQuery1, withoutGroupCalls) and the
        // SHAREDINDEX 2 and 3 branches; doesIncludeGroupCalls separately picks the DELETE
        // statements below.
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // Null directories count as all; otherwise directory 2 must be requested for the internal
        // branch.
        boolean isIncludePersonnelNumbers = Objects.isNull(request.getDirectories()) ||
                request.getDirectories().contains(2);

        // One clause object supplies every filter fragment; the prefixes ic., inte. and
        // WaitingForCallback. are stripped because the fragments name their tables without those
        // aliases.
        ContactAndPerformanceReportWhereClauses clause =
                CallListFilterSelectorNuxt.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();
        query.append(query1);
        // Adds flags 1, 3 and 4 ahead of query2, and only when both the setting and the directory
        // check hold.
        if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers)) {
            query.append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.",""))
                    .append(internalQuery3);
            if (!includeGroupCalls) {
                query.append(groupCallQuery1);
            }
            query.append(internalQuery4)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery5);
        }

        // Flags 2 and 5 are always built; query4 then carries the rest of the first INSERT and the
        // start of the second.
        query.append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4);

        if (!includeGroupCalls) {
            query.append(withoutGroupCalls);
        }
        // Unlike the other splices, getW4cbStatus is appended here without removing the alias
        // prefix.
        query.append(query5)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(query6)
                .append(clause.getW4cbStatus())
                .append(query7);

        // When doesIncludeGroupCalls is false, each SHAREDINDEX 2 branch also gets " AND
        // Users.SHAREDINDEX != 2 " after its date filter.
        if (includeGroupCalls) {
            query
                    .append(groupCallQuery2)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(contactReportUtil.doesIncludeGroupCalls(request) ? "" :
                            " AND Users.SHAREDINDEX != 2 ")
                    .append(groupCallQuery3)
                    .append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId()))
                    .append(groupCallQuery4)
                    .append(contactReportUtil.getAuthorisedSites(request.getViewerUserId()))
                    .append(groupCallQuery5)
                    .append(clause.getW4cbStatus().toString().replace("WaitingForCallback.", ""))
                    .append(groupCallQuery6)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(groupCallQuery7)
                    .append(contactReportUtil.getAuthorisedSites(request.getViewerUserId()))
                    .append(groupCallQuery8)
                    .append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId()))
                    .append(groupCallQuery9)
                    .append(clause.getW4cbStatus().toString().replace("WaitingForCallback.", ""))
            ;
        }

        // Closes the outer SELECT opened in query6 and ends the third INSERT.
        query.append(" ) tb2; ");
        query.append(countQuery);

        // Status text that is exactly one space means no status filter; any other text goes after
        // the count join condition.
        if (!clause.getW4cbStatus().toString().equals(" ")) {
            query.append(" ").append(clause.getW4cbStatus());
        }

        // Without group calls, the placeholders become deletes of hunt-group (SHAREDINDEX = 2) users
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            String myQuery = query.toString();
            String userListQuery = "DELETE FROM @userListForPersSumCon WHERE USERID IN ( " +
                    "SELECT US.USERID  " +
                    "FROM @userListForPersSumCon  US " +
                    "JOIN USERS U ON U.USERID = US.USERID " +
                    "WHERE U.SHAREDINDEX = 2)";
            String userDataListQuery = "DELETE FROM @userDataListForPersSumCon WHERE USERID IN ( " +
                    "SELECT US.USERID  " +
                    "FROM @userDataListForPersSumCon  US " +
                    "JOIN USERS U ON U.USERID = US.USERID " +
                    "WHERE U.SHAREDINDEX = 2)";

            // replaceAll reads the placeholder as a regex and the DELETE text as a replacement;
            // neither holds special characters, so both match and insert literally.
            myQuery = myQuery.replaceAll(":removeHunt1", userListQuery);
            myQuery = myQuery.replaceAll(":removeHunt2", userDataListQuery);
            query = new StringBuilder(myQuery);
        } else {
            String myQuery = query.toString();
            // The placeholders must be removed even when unused, because the raw ":removeHunt1"
            // text is not valid T-SQL.
            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            query = new StringBuilder(myQuery);
        }

        return query;
    }

    /**
     * Builds the list batch: the same prefix as countQueryBuilder, then the notes check, the
     * per-pair reduction, the ordering and the paging.
     */
    private StringBuilder queryCreator(final CallListReportNuxtRequest request) {

        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal")
                .getValue().equals("1");
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        boolean isIncludePersonnelNumbers = Objects.isNull(request.getDirectories()) ||
                (Objects.nonNull(request.getDirectories()) && request.getDirectories().contains(2));

        ContactAndPerformanceReportWhereClauses clause =
                CallListFilterSelectorNuxt.createWhereClauseW4CB(request);

        StringBuilder query = new StringBuilder();
        query.append(query1);

        if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers)) {
            query.append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.",""))
                    .append(internalQuery3);
            if (!includeGroupCalls) {
                query.append(groupCallQuery1);
            }
            query.append(internalQuery4)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery5);
        }

        query.append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4);

        if (!includeGroupCalls) {
            query.append(withoutGroupCalls);
        }
        query.append(query5)
                .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                .append(query6)
                .append(clause.getW4cbStatus())
                .append(query7);
        if (includeGroupCalls) {
            query
                    .append(groupCallQuery2)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(contactReportUtil.doesIncludeGroupCalls(request) ? "" :
                            " AND Users.SHAREDINDEX != 2 ")
                    .append(groupCallQuery3)
                    .append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId()))
                    .append(groupCallQuery4)
                    .append(contactReportUtil.getAuthorisedSites(request.getViewerUserId()))
                    .append(groupCallQuery5)
                    .append(clause.getW4cbStatus().toString().replace("WaitingForCallback.", ""))
                    .append(groupCallQuery6)
                    .append(clause.getW4cbDateContact().toString().replace("WaitingForCallback.", ""))
                    .append(groupCallQuery7)
                    .append(contactReportUtil.getAuthorisedSites(request.getViewerUserId()))
                    .append(groupCallQuery8)
                    .append(contactReportUtil.getAuthorisedDepartments(request.getViewerUserId()))
                    .append(groupCallQuery9)
                    .append(clause.getW4cbStatus().toString().replace("WaitingForCallback.", ""))
            ;
        }

        // The sort expression is built twice, once for row_number and once for the final ORDER BY.
        query
                .append(" ) tb2; ")
                .append(query8).append(request.getViewerUserId()).append(query9).append(request.getViewerUserId())
                .append(query10)
                .append(orderByClauseForListReport(request.getSort()))
                .append(query11);

        long dynamicLimit =
                ReportHelper.delegateSizeOfReports((long) request.getPerPage().intValue(), request.getTop());

        boolean existsTop = !request.getPage().equals(1) &&
                Objects.nonNull(request.getTop()) &&
                request.getPerPage().intValue() * request.getPage().intValue() > request.getTop().intValue();

        // SQL Server accepts OFFSET/FETCH only after an ORDER BY, so the sort is repeated here.
        // ReportHelper works out the offset and fetch size from the request.
        query
                .append(" ORDER BY ").append(orderByClauseForListReport(request.getSort()))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY")
        ;

        // Without group calls, the placeholders become deletes of hunt-group (SHAREDINDEX = 2) users
        if (!contactReportUtil.doesIncludeGroupCalls(request)) {
            String myQuery = query.toString();
            String userListQuery = "DELETE FROM @userListForPersSumCon WHERE USERID IN ( " +
                    "SELECT US.USERID  " +
                    "FROM @userListForPersSumCon  US " +
                    "JOIN USERS U ON U.USERID = US.USERID " +
                    "WHERE U.SHAREDINDEX = 2)";
            String userDataListQuery = "DELETE FROM @userDataListForPersSumCon WHERE USERID IN ( " +
                    "SELECT US.USERID  " +
                    "FROM @userDataListForPersSumCon  US " +
                    "JOIN USERS U ON U.USERID = US.USERID " +
                    "WHERE U.SHAREDINDEX = 2)";

            myQuery = myQuery.replaceAll(":removeHunt1", userListQuery);
            myQuery = myQuery.replaceAll(":removeHunt2", userDataListQuery);
            query = new StringBuilder(myQuery);
        } else {
            String myQuery = query.toString();
            myQuery = myQuery.replaceAll(":removeHunt1", "");
            myQuery = myQuery.replaceAll(":removeHunt2", "");
            query = new StringBuilder(myQuery);
        }
        // Logs the full batch, after placeholder resolution, at debug level.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    /**
     * Maps a sort key to a column and direction, where a leading '-' means DESC. Example:
     * "-callee" gives " aranan DESC" and "lastDateTime" gives " LastDateTime ASC". The key must
     * not be null, because startsWith is called on it.
     */
    public static StringBuilder orderByClauseForListReport(String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        boolean isDescendingOrder = orderSortKeyword.startsWith("-");
        // When the key starts with '-', indexOf returns 0, so substring(1) strips only that one
        // sign: "-callStatus" becomes "callStatus".
        String sortColumn = orderSortKeyword.startsWith("-") ?
                orderSortKeyword.substring(orderSortKeyword.indexOf("-") + 1) :
                orderSortKeyword;
        switch (sortColumn) {
            case "caller":
                orderByBuild
                        .append(" arayan ")
                        .append(isDescendingOrder ?
                                "DESC" : "ASC");
                break;
            case "callee":
                orderByBuild
                        .append(" aranan ")
                        .append(isDescendingOrder ?
                                "DESC" : "ASC");
                break;
            case "lastDateTime":
                orderByBuild
                        .append(" LastDateTime ")
                        .append(isDescendingOrder ?
                                "DESC" : "ASC");
                break;
            // Sorts by the SQL status text, not by the localized label that getCallList shows.
            case "callStatus":
                orderByBuild
                        .append(" CallStatusString ")
                        .append(isDescendingOrder ?
                                "DESC" : "ASC");
                break;
            case "callbackTime":
                orderByBuild
                        .append(" CallBackTime ")
                        .append(isDescendingOrder ?
                                "DESC" : "ASC");
                break;
            case "callbackPerson":
                orderByBuild
                        .append(" YenidenTemasKuran ")
                        .append(isDescendingOrder ?
                                "DESC" : "ASC");
                break;
            // Any unknown key uses the default, and its sign is ignored: "-" leaves an empty
            // column name, so the result is still " LastDateTime desc".
            default:
                orderByBuild.append(" LastDateTime desc");
        }
        return orderByBuild;
    }
}
