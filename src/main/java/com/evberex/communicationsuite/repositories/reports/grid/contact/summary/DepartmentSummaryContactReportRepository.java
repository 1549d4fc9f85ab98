/*
 * Builds and runs one T-SQL batch for a paged list of each department's latest contact per caller,
 * then a total count. The first temp table collects the newest row per department and caller from
 * incoming calls, call-back records and, optionally, internal calls; a second temp table adds
 * names, a derived call status and a call-back time. getCallList runs the list batch before the
 * count query, because the count reads the temp table that batch fills. Both tables stay in the
 * session until deleteTempTables drops them.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.IDepartmentSummaryContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class DepartmentSummaryContactReportRepository implements IDepartmentSummaryContactReportRepository, LoggerSupport {

    /**
     * Runs the generated batches; the count query reads a temp table, so it only works while the
     * session that ran the list batch still sees that table.
     */
    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    /**
     * Supplies the "WillAggregateWorkForPersonal" setting that chooses whether internal-call
     * fragments are spliced in.
     */
    private IPropertiesRepository propertiesRepository;

    /**
     * Batch head: drops and recreates #deptSummaryContact, then opens a DISTINCT insert over a
     * UNION. It ends just after "AS tmp,", so the next fragment must begin with the flag column:
     * internalQuery1 or query2.
     */
    private final StringBuilder query1 = new StringBuilder("IF OBJECT_ID('tempdb.dbo.#deptSummaryContact', 'U') IS NOT NULL DROP TABLE #deptSummaryContact " +
            " CREATE TABLE #deptSummaryContact(DEPARTMENTID bigint, GROUPID bigint, tmp datetime2, flag int, USERID bigint) " +
            "INSERT INTO #deptSummaryContact (DEPARTMENTID, GROUPID, tmp, flag, USERID) SELECT DISTINCT DEPARTMENTID, GROUPID, tmp, flag, USERID FROM ( " +
            "SELECT tb.DEPARTMENTID, tb.GROUPID, tmp, flag, USERID FROM " +
            "(SELECT DEPARTMENTID, GROUPID, MAX(STARTDATETIME) AS tmp,");


    /**
     * Flag 1 rows come from Incomingcalls; the appended incoming filter must leave an open WHERE,
     * because internalQuery2 continues with AND.
     */
    private final StringBuilder internalQuery1 =
            new StringBuilder("1 AS flag FROM Incomingcalls ic WITH(NOLOCK)");
    /**
     * Keeps answered incoming calls of types 3 and 5 at their newest start per department and
     * group, joined back to recover USERID. It then starts the internal-call branch, which puts
     * STARTERUSERID in the GROUPID position, so the caller is the starting user.
     */
    private final StringBuilder internalQuery2 =
            new StringBuilder(" AND ic.CALLTYPE NOT IN (6,7) AND ic.GROUPID != 0 AND ic.DEPARTMENTID != 0 AND ic.CALLTYPE IN(3,5) AND ic.ANSWERCODE = 10 GROUP BY DEPARTMENTID, GROUPID) " +
            "tb INNER JOIN Incomingcalls ic ON ic.STARTDATETIME = tb.tmp AND ic.GROUPID = tb.GROUPID " +
            "UNION " +
            "SELECT tb.ENDDEPTID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID FROM (SELECT ENDDEPTID, STARTERUSERID, max(STARTDATETIME) AS tmp, 3 AS flag FROM Internalcalls inte WITH(NOLOCK) ");
    /**
     * Internal calls that left a department are grouped by target department and starter; the join
     * back on time, starter and department picks the newest one. It ends in an open WHERE so
     * groupCallQuery1 can add another AND.
     */
    private final StringBuilder internalQuery3 =
            new StringBuilder("AND inte.ENDDEPTID != 0 AND inte.STARTERUSERID != inte.ENDUSERID AND inte.STARTERDEPTID != 0 "
                    + "AND inte.ANSWERCODE = 10 GROUP BY ENDDEPTID, STARTERUSERID) tb "
                    + "INNER JOIN Internalcalls  ON Internalcalls.STARTDATETIME = tb.tmp AND Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDDEPTID = tb.ENDDEPTID "
                    + "WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Flag 4 call-back rows for department units (UnitType = 2), newest LastDateTime per unit and
     * group; the call-back filter follows.
     */
    private final StringBuilder internalQuery4 =
            new StringBuilder(
                    " UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID FROM " +
                            "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Closes the types 3/5 call-back branch with a LEFT JOIN to Incomingcalls, so a call-back with
     * no matching call still yields a row with a null USERID. It then opens a second flag 4
     * branch.
     */
    private final StringBuilder internalQuery5 =
            new StringBuilder(
                    " AND CALLTYPE NOT IN (6,7) AND CALLTYPE IN (3,5) AND UnitType = 2 GROUP BY UnitID, GroupID) tb " +
                            "LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME " +
                            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID  FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag " +
                            "FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * The same call-back rows matched against Internalcalls by starter; it opens the flag 5 branch
     * for call types other than 3, 5, 6 and 7.
     */
    private final StringBuilder internalQuery6 =
            new StringBuilder(
                    " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 2 GROUP BY UnitID, GroupID) tb " +
                            "LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.STARTERUSERID  AND tb.tmp = Internalcalls.STARTDATETIME " +
                            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag " +
                            "FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Closes the flag 5 internal branch and ends at "AS tmp," so query2 supplies flag 2, just as
     * it does after query1 on the short path.
     */
    private final StringBuilder internalQuery7 =
            new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 2 GROUP BY UnitID, GroupID) tb " +
                    "LEFT JOIN Internalcalls " +
                    "ON tb.GroupID = Internalcalls.STARTERUSERID AND tb.tmp = Internalcalls.STARTDATETIME " +
                    "UNION SELECT tb.DEPARTMENTID, tb.GROUPID, tmp, flag, USERID FROM (SELECT DEPARTMENTID,  GROUPID, MAX(STARTDATETIME) AS tmp,");

    /**
     * Shared by both paths: flag 2 marks incoming calls outside types 3, 5, 6 and 7.
     */
    private final StringBuilder query2 =
            new StringBuilder("2 AS flag FROM Incomingcalls ic WITH(NOLOCK)");

    /**
     * Closes the flag 2 incoming branch and opens the flag 5 call-back branch that both paths
     * share.
     */
    private final StringBuilder query3 =
            new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND GROUPID !=0 AND DEPARTMENTID != 0" +
                    "AND ANSWERCODE = 10 GROUP BY DEPARTMENTID, GROUPID) tb " +
                    "INNER JOIN Incomingcalls " +
                    "ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
                    "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Ends the UNION, then builds #deptSummaryContactData. It keeps, per department and caller,
     * only rows at the newest tmp, and adds user, department and call-back details. CallStatus is
     * derived: 1 when FirstDateTime is null; 2 or 6 when no outcome time exists, by whether now is
     * before Timeout; 3 on a successful call-back; 4 or 5 when fraud or an unsuccessful attempt
     * comes after LastDateTime. CallBackTime is set only for 3, 4 and 5. It ends inside "ORDER BY
     * tb.", so the sort column must come next.
     */
    private final StringBuilder query4 =
            new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 2 GROUP BY UnitID, GroupID) tb " +
                    "LEFT JOIN Incomingcalls " +
                    "ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo " +
                    "IF OBJECT_ID('tempdb.dbo.#deptSummaryContactData', 'U') IS NOT NULL DROP TABLE #deptSummaryContactData " +
                    " CREATE TABLE #deptSummaryContactData (" +
                    "DEPARTMENTID bigint, flag int, LastDateTime datetime2, Arayan bigint," +
                    "DEPARTMENTNAME varchar(250),CallBackTime datetime2,CallStatus int, YenidenTemasKuran varchar(100), CallStatusString varchar(50), Calltype int" +
                    ") " +
                    "INSERT INTO #deptSummaryContactData(" +
                    "DEPARTMENTID, flag, LastDateTime, Arayan, DEPARTMENTNAME, CallBackTime, CallStatus, YenidenTemasKuran, CallStatusString, Calltype" +
                    ") " +
                    "SELECT * FROM (" +
                    "SELECT tablo6.DEPARTMENTID, flag, LastDateTime, Arayan, DEPARTMENTNAME, " +
                    "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END ELSE NULL END " +
                    "AS CallBackTime, " + // başarılı ve başarısız tıklamadaki saat kondu
                    "CallStatus, " +
                    "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN dbo.getUserDefinitionString(CallBackID, CallType) ELSE '-' END AS YenidenTemasKuran, " +
                    "CASE WHEN CallStatus = 1 THEN 'Answered'" +
                    " WHEN CallStatus = 2 THEN 'Waiting For Call Back' " +
                    "WHEN CallStatus = 6 THEN 'Unsuccessful' " +
                    "WHEN CallStatus = 5 THEN 'Unsuccessful Call Back' " +
                    "WHEN CallStatus = 3 THEN 'Called Back' " +
                    "WHEN CallStatus = 4 THEN 'Fraud Call Back' END AS CallStatusString, " +
                    "CallType FROM (" +
                    "SELECT tablo5.*, CallBackID, CallType, SuccessfulCallBackTime, FraudTime, OutUnsuccess, " + // calltypeları almak için
                    "CASE WHEN FirstDateTime IS NULL THEN 1 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 " +
                    "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 " +
                    "END AS CallStatus FROM (" +
                    "SELECT tablo4.DEPARTMENTID, GROUPID, tmp AS LastDateTime, flag, Arayan, DEPARTMENTNAME, USERID FROM (" +
                    "SELECT tablo3.*, tablo3.USERID AS Aranan FROM (" +
                    "SELECT #deptSummaryContact.DEPARTMENTID, #deptSummaryContact.GROUPID, tmp, flag, #deptSummaryContact.USERID, #deptSummaryContact.GROUPID AS Arayan " +
                    "FROM #deptSummaryContact " +
                    "INNER JOIN (" +
                    "SELECT tbl.*, #deptSummaryContact.USERID FROM (" +
                    "SELECT DEPARTMENTID, GROUPID, MAX(tmp) AS MAXVALUE FROM #deptSummaryContact " +
                    "GROUP BY DEPARTMENTID, GROUPID" +
                    ") tbl INNER JOIN #deptSummaryContact ON tbl.DEPARTMENTID = #deptSummaryContact.DEPARTMENTID AND tbl.maxValue = #deptSummaryContact.tmp" +
                    ") tablo ON #deptSummaryContact.DEPARTMENTID = tablo.DEPARTMENTID AND #deptSummaryContact.GROUPID = tablo.GROUPID AND #deptSummaryContact.tmp = tablo.maxValue AND tablo.USERID = #deptSummaryContact.USERID" +
                    ") tablo3 " +
                    "LEFT JOIN Users ON Users.USERID = tablo3.USERID" +
                    ") tablo4 " +
                    "LEFT JOIN Department ON tablo4.DEPARTMENTID = Department.DEPARTMENTID" +
                    ") tablo5 " +
                    "LEFT JOIN WaitingForCallBack ON tablo5.DEPARTMENTID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime" +
                    ") tablo6" +
                    ") tablo" +
                    " SELECT * FROM (SELECT *, ROW_NUMBER() OVER ( ORDER BY tb.");

    /**
     * Projects the page columns. isClickable is 1 when the caller id text starts with '-', so -42
     * gives 1 and 42 gives 0. The status filter follows the FROM clause.
     */
    private final StringBuilder query5 =
            new StringBuilder(" ) AS ROW FROM " +
                    "(SELECT " +
                    "CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, " +
                    "dbo.getUserDefinitionString(Arayan, CallType) AS Arayan, " +
                    "LastDateTime, CallStatusString, CallBackTime, CallStatus, " +
                    "YenidenTemasKuran, " +
                    "DEPARTMENTNAME AS Aranan " +
                    "FROM #deptSummaryContactData");
    /**
     * Closes the ROW_NUMBER wrapper so the caller can filter on ROW.
     */
    private final StringBuilder query6 =
            new StringBuilder(" ) tb)tb2 ");


    /**
     * Counts every row of the data table regardless of paging, giving the total for the pager.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS count FROM #deptSummaryContactData ");
    /**
     * Appended only when same-unit calls are excluded: it keeps internal calls whose site or
     * department changed from start to end.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

    /**
     * Returns a map with "list" (one page of entities) and "count" (the total across all pages).
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request) {
        // The list query must run first, since it creates and fills the temp table that the count
        // reads.
        StringBuilder query = queryCreator(request);
        Map<String, Object> result = new HashMap<>();
        // When getCompanyNameTrim is true, the callee keeps only the trimmed text after the first
        // comma, so "A, B" becomes "B". With no comma, indexOf gives -1 and the whole value is
        // kept, trimmed.
        List<DepartmentContactReportEntity> list = jdbcTemplate.query(query.toString(),
                (resultSet, rowNum) -> DepartmentContactReportEntity.builder()
                        .caller(resultSet.getString("arayan"))
                        .callee(request.getCompanyNameTrim() && resultSet.getString("aranan") != null
                                ? resultSet.getString("aranan").substring(resultSet.getString("aranan").indexOf(",") + 1).trim() :
                                resultSet.getString("aranan"))
                        .lastDatetime(resultSet.getString("LastDateTime"))
                        .callbackTime(resultSet.getString("CallBackTime"))
                        .callStatus(resultSet.getInt("CallStatus"))
                        .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                        .isClickable(resultSet.getInt("isClickable"))
                        .build()

        );

        // May be null if the query returns no value, and it is stored as is.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);

        result.put("list", list);
        result.put("count", count);
        return result;
    }

    @Override
    public void deleteTempTables() {
        // Assumes both temp tables exist in this session, which means getCallList has already run.
        jdbcTemplate.update("DROP TABLE #deptSummaryContactData;" + " DROP TABLE #deptSummaryContact;");
    }

    /**
     * Concatenates the fixed fragments with the filter text in a fixed order; each fragment ends
     * mid-statement, where the next piece must continue it.
     */
    private StringBuilder queryCreator(CallListReportRequest request) {
        // Only the exact string "1" turns this on; any other value chooses the short path.
        boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // When false, groupCallQuery1 removes internal calls that stayed in the same site and
        // department.
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // Directory code 2 must be requested along with the setting for internal calls to be
        // included.
        boolean isIncludePersonnelNumbers = Objects.nonNull(request.getDirectories()) && request.getDirectories().contains(2);

        // The call-back-aware clauses give the incoming, internal and call-back filters; the alias
        // prefixes are removed so the conditions use unqualified columns inside each single-table
        // subquery.
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);
        // Gives only the call-status filter used on the final page query and on the count.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // Include internal calls when personnel numbers are requested
        if (includeInternal && isIncludePersonnelNumbers == Boolean.TRUE) {
            // Internal path: flag 1 incoming, flag 3 internal, then the flag 4 and flag 5
            // call-back branches, before joining the fragments shared with the short path.
            query
                    .append(query1)
                    .append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3)
                    ;
            // Must come directly after internalQuery3, whose WHERE this extends, and before
            // internalQuery4 opens the next UNION member.
            if(!includeGroupCalls){
                query.append(groupCallQuery1);
            }
                    // The call-back filter is inserted four times, once per WaitingForCallBack
                    // subquery. ROW is 1-based, so start 20 and length 10 select rows 21 to 30.
                    query.append(internalQuery4)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery5)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery6)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(internalQuery7)
                    .append(query2)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(query3)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(query4)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(query5)
                    .append(clauses.getWaitingForCallbackStatus())
                    .append(query6)
                    .append(" WHERE ROW >= ").append(request.getStart() + 1)
                    .append(" AND ROW <= ")
                    .append(request.getStart() + request.getLength());
        }
        // Incoming calls and call-back records only
        else {
            // Short path: query1 runs straight into query2, so flag 2 incoming rows and flag 5
            // call-back rows are the only sources.
            query
                    .append(query1)
                    .append(query2)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(query3)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(query4)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                    .append(query5)
                    .append(clauses.getWaitingForCallbackStatus())
                    .append(query6)
                    .append(" WHERE ROW >= ").append(request.getStart() + 1)
                    .append(" AND ROW <= ")
                    .append(request.getStart() + request.getLength());
        }

        // Logs the full SQL, filter values included, at debug level.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Must run after getCallList in the same session, as it reads #deptSummaryContactData.
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        query.append(countQuery);
        // A status clause of exactly one space adds nothing, so the count stays unfiltered; the
        // list query always appends the clause.
        if (!(clauses.getWaitingForCallbackStatus().toString().equals(" ")))
            query.append(" ").append(clauses.getWaitingForCallbackStatus());
        return query;
    }

    /**
     * Builds the ORDER BY text placed right after "tb." in query4. Only fixed column names are
     * emitted, and the keyword is used only when it is "asc" or "desc" in any case, so index 3
     * with "ASC" gives " CallStatus ASC".
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        // A null index means no column was chosen: newest contacts first.
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" LastDateTime  desc");
        } else {
            // A null or unknown keyword falls back to the default sort instead of being appended.
            if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
                // Indexes 0 to 5 follow the grid columns, and index 3 sorts by the numeric
                // CallStatus, not its text.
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
                        orderByBuild.append(" CallBackTime ").append(orderSortKeyword);
                        break;
                    case 5:
                        orderByBuild.append(" YenidenTemasKuran ").append(orderSortKeyword);
                        break;
                    default:
                        // Out-of-range indexes, such as 6 or -1, fall back to the default order.
                        orderByBuild.append(" LastDateTime desc");
                        break;
                }
            } else orderByBuild.append(" LastDateTime desc");
        }
        return orderByBuild;
    }
}
