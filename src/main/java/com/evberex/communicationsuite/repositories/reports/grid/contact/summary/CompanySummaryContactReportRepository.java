/*
 * Builds and runs a paged, filtered SQL Server report giving, per company and group, the latest
 * contact and its callback status. queryCreator glues fixed SQL fragments, filter clauses from
 * FilterSelector, an ORDER BY key and paging bounds into one batch. The batch fills
 * #summaryUserIdListCompany from a UNION of call sources, derives #summaryUserListCompany from it,
 * and then selects one page. getCallList runs that batch, then a COUNT over
 * #summaryUserListCompany, so the count has to follow the list query. deleteTempTables drops both
 * temp tables.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.CompanyContactReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportRepository;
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
public class CompanySummaryContactReportRepository implements ICompanySummaryContactReportRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    private IPropertiesRepository propertiesRepository;

    /**
     * Opens the batch. It drops any existing #summaryUserIdListCompany, then SELECT DISTINCT ...
     * INTO it from a derived table. That derived table is the UNION of the branches appended after
     * this fragment, and query4 closes it as tablo.
     */
    private final StringBuilder query1 = new StringBuilder("" +
            "IF OBJECT_ID('tempdb.dbo.#summaryUserIdListCompany', 'U') IS NOT NULL DROP TABLE #summaryUserIdListCompany  SELECT DISTINCT COMPANYID, GROUPID, tmp, " +
            "flag, USERID, CallType INTO #summaryUserIdListCompany FROM (SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE  ");

    /**
     * First branch, used only when internal calls are included. It takes the latest answered
     * Incomingcalls row per company and group and tags it with flag 1. The fragment ends right
     * after the table, so the appended clause must supply the WHERE that the following " AND"
     * continues.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" FROM " +
            "(SELECT COMPANYID, GROUPID, max(STARTDATETIME) AS tmp, 1 AS flag FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Ends the incoming branch and joins back on STARTDATETIME and GROUPID to recover USERID and
     * CALLTYPE. It then opens the Internalcalls branch with flag 3, keyed by ENDCOMPANYID and
     * STARTERUSERID.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND GROUPID != 0 AND COMPANYID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 " +
            "GROUP BY COMPANYID, GROUPID) tb " +
            "INNER JOIN Incomingcalls " +
            "ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +

            "UNION SELECT tb.ENDCOMPANYID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE " +
            "FROM (SELECT ENDCOMPANYID, STARTERUSERID, max(STARTDATETIME) AS tmp, 3 AS flag FROM Internalcalls WITH(NOLOCK)");

    /**
     * The outer WHERE keeps rows with a nonzero ENDDEPTID and drops calls whose starter and end
     * user are the same. Because it ends in a WHERE, groupCallQuery1 can be appended after it with
     * AND.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDCOMPANYID != 0 AND STARTERCOMPANYID != 0 " +
            "AND ANSWERCODE = 10 GROUP BY ENDCOMPANYID, STARTERUSERID) tb " +
            "INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp " +
            "AND Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDCOMPANYID = tb.ENDCOMPANYID " +
            "WHERE Internalcalls.ENDDEPTID != 0 AND Internalcalls.STARTERUSERID != Internalcalls.ENDUSERID");

    /**
     * Opens a WaitingForCallBack branch with flag 4, limited to UnitType 4. It takes the latest
     * LastDateTime per UnitID and GroupID.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, " +
            "USERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Joins the flag 4 branch to Incomingcalls on GroupID and time, and opens a second flag 4
     * branch. LEFT JOIN keeps a waiting entry even when no call row matches, in which case USERID
     * and CALLTYPE come back null.
     */
    private final StringBuilder internalQuery5 = new StringBuilder("" +
            " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 4 " +
            "GROUP BY UnitID, GroupID) tb " +
            "LEFT JOIN Incomingcalls " +
            "ON tb.GroupID = Incomingcalls.GroupID " +
            "AND tb.tmp = Incomingcalls.STARTDATETIME " +
            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE " +
            "FROM (SELECT UnitID, GroupID, max(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)"
    );
    /**
     * The second flag 4 branch matches GroupID against Internalcalls.ENDUSERID rather than
     * GroupID. This fragment then opens a flag 5 branch for call types outside 3, 5, 6 and 7.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 4 " +
            "GROUP BY UnitID, GroupID) tb " +
            "LEFT JOIN Internalcalls " +
            "ON tb.GroupID = Internalcalls.ENDUSERID AND tb.tmp = Internalcalls.STARTDATETIME " +
            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE " +
            "FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Closes the flag 5 internal branch and starts the SELECT list of the incoming flag 2 branch,
     * whose FROM is query2. This lets the internal path continue with the same query2 to query4
     * tail as the plain path.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 " +
            "GROUP BY UnitID, GroupID) tb " +
            "LEFT JOIN Internalcalls " +
            "ON tb.GroupID = Internalcalls.GroupID " +
            "AND tb.tmp = Internalcalls.STARTDATETIME " +
            "UNION SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE"
    );

    /**
     * Flag 2 branch: the latest answered Incomingcalls row per company and group, for call types
     * other than 3, 5, 6 and 7. In the plain path query1 is followed directly by this fragment, so
     * this becomes the first branch of the UNION.
     */
    private final StringBuilder query2 = new StringBuilder(" FROM (SELECT COMPANYID, GROUPID, max(STARTDATETIME) AS tmp," +
            " 2 AS flag FROM Incomingcalls WITH(NOLOCK)");
    /**
     * Ends the flag 2 branch, then opens a flag 5 WaitingForCallBack branch for the same call-type
     * exclusion.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND GROUPID != 0 AND COMPANYID != 0 " +
            "AND ANSWERCODE = 10 " +
            "GROUP BY COMPANYID, GROUPID) tb " +
            "INNER JOIN Incomingcalls " +
            "ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
            "UNION SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) " +
            "AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Closes the UNION and builds #summaryUserListCompany. Only rows whose tmp equals the maximum
     * for their COMPANYID and GROUPID survive, and they are joined to Users, Company and the
     * WaitingForCallBack row with the same unit, group and time. CallStatus is 1 when there is no
     * waiting row. Otherwise it is chosen from which of the callback timestamps are set and
     * whether SYSDATETIME is past Timeout. CallBackTime prefers SuccessfulCallBackTime, then
     * OutUnsuccess, then FraudTime, and only for statuses 3, 4 and 5. The fragment ends inside
     * ORDER BY tb. so the sort column is appended next.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 " +
            "GROUP BY UnitID,GroupID) tb " +
            "LEFT JOIN Incomingcalls " +
            "ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo " +
            "IF OBJECT_ID('tempdb..#summaryUserListCompany') IS NOT NULL " +
            "BEGIN " +
            "DROP TABLE #summaryUserListCompany " +
            "END " +
            "SELECT * INTO #summaryUserListCompany FROM (SELECT flag, Arayan, COMPANYNAME, LastDateTime, tablo6.COMPANYID, CALLTYPE, " +
            "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime ELSE " +
            "CASE WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess ELSE FraudTime END END ELSE NULL END AS CallBackTime, CallStatus, CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR " +
            "CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran, " +
            "CASE WHEN CallStatus = 1 THEN 'Cevaplandı' WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' " +
            "WHEN CallStatus = 6 THEN 'Başarısız' WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' " +
            "WHEN CallStatus = 4 THEN 'Kısa Süreli Geri Dönüş' END " +
            "AS CallStatusString FROM (SELECT tablo5.*, CallBackID, SuccessfulCallBackTime, FraudTime, OutUnsuccess, " +
            "CASE WHEN FirstDateTime IS NULL THEN 1 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 " +
            "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 "+
            "END AS CallStatus " +
            "FROM (SELECT tablo4.COMPANYID, GROUPID, tmp AS LastDateTime, flag, Arayan, COMPANYNAME, USERID, CALLTYPE " +
            "FROM (SELECT tablo3.*, tablo3.USERID AS Aranan FROM (SELECT #summaryUserIdListCompany.COMPANYID, #summaryUserIdListCompany.GROUPID, " +
            "tmp, flag, #summaryUserIdListCompany.USERID, #summaryUserIdListCompany.GROUPID AS Arayan, CALLTYPE " +
            "FROM #summaryUserIdListCompany INNER JOIN " +
            "(SELECT tbl.*,  #summaryUserIdListCompany.USERID FROM (SELECT COMPANYID, GROUPID, MAX(tmp) AS MAXVALUE FROM #summaryUserIdListCompany " +
            "GROUP BY COMPANYID, GROUPID) tbl " +
            "INNER JOIN #summaryUserIdListCompany ON tbl.COMPANYID = #summaryUserIdListCompany.COMPANYID AND tbl.maxValue = #summaryUserIdListCompany.tmp) tablo " +
            "ON #summaryUserIdListCompany.COMPANYID = tablo.COMPANYID AND #summaryUserIdListCompany.GROUPID = tablo.GROUPID AND #summaryUserIdListCompany.tmp = " +
            "tablo.maxValue AND tablo.USERID = #summaryUserIdListCompany.USERID) tablo3 " +
            "LEFT JOIN " +
            "Users " +
            "ON Users.USERID = tablo3.USERID) tablo4 " +
            "LEFT JOIN Company ON tablo4.COMPANYID = Company.COMPANYID) tablo5 " +
            "LEFT JOIN WaitingForCallBack " +
            "ON tablo5.COMPANYID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6) tablo " +
            "SELECT * FROM (SELECT *, ROW_NUMBER() OVER ( ORDER BY tb."
    );

    /**
     * Closes ROW_NUMBER and selects the page columns. isClickable is 1 when the stored Arayan
     * starts with '-', and is computed before Arayan is replaced by the
     * dbo.getUserDefinitionString result. The status filter is appended directly after the table
     * name.
     */
    private final StringBuilder query5 = new StringBuilder(" ) AS ROW " +
            "FROM (SELECT " +
            "CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, " +
            "dbo.getUserDefinitionString(Arayan, CALLTYPE) AS Arayan, " +
            "LastDateTime, " +
            "CallStatusString, " +
            "CallBackTime, " +
            "CallStatus, " +
            "YenidenTemasKuran, " +
            "COMPANYNAME AS Aranan " +
            "FROM #summaryUserListCompany"
    );

    /**
     * Paging is 1-based over ROW. For example, start 20 and length 10 give ROW >= 21 AND ROW <=30.
     */
    private final StringBuilder query6 = new StringBuilder(" ) tb)tb2 WHERE ROW >= ");

    /**
     * Appended only when same-unit calls are excluded. It keeps internal calls that cross a site
     * or a department.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

    /**
     * Counts every filtered row of #summaryUserListCompany, not just the page. It only works after
     * the list batch has created that table.
     */
    private final StringBuilder countQuery = new StringBuilder(" SELECT COUNT(*) AS COUNT FROM #summaryUserListCompany");

    @Override
    public Map<String, Object> getCallList(CallListReportRequest request) {
        final StringBuilder query = this.queryCreator(request);
        final Map<String, Object> result = new HashMap<>();

        // The mapper reads Arayan and Aranan as lower-case labels; JDBC column labels are matched
        // case-insensitively. LastDateTime and CallBackTime are read as strings.
        final List<CompanyContactReportEntity> list = jdbcTemplate.query(
                query.toString(),
                (resultSet, rowNum) -> CompanyContactReportEntity
                        .builder()
                        .caller(resultSet.getString("arayan"))
                        .callee(resultSet.getString("aranan"))
                        .lastDatetime(resultSet.getString("LastDateTime"))
                        .callbackTime(resultSet.getString("CallBackTime"))
                        .callStatus(resultSet.getInt("CallStatus"))
                        .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                        .isClickable(resultSet.getInt("isClickable"))
                        .build()
        );

        // Runs after the list query because it reads the temp table that query created.
        final Integer count = jdbcTemplate.queryForObject(this.countQueryBuilder(request).toString(), Integer.class);

        result.put("list", list);
        result.put("count", count);

        return result;
    }

    /**
     * Drops both temp tables in one batch, in the order they were created.
     */
    @Override
    public void deleteTempTables() {
        jdbcTemplate.update("DROP TABLE #summaryUserIdListCompany; DROP TABLE #summaryUserListCompany;");
    }

    private StringBuilder queryCreator(final CallListReportRequest request) {
        // Internal call sources are added only when this property's value is exactly "1" and
        // directory 2 is requested (the condition used below).
        final boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        final boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);
        // A null directory list counts as not requesting directory 2.
        final boolean isIncludePersonnelNumbers = Objects.nonNull(request.getDirectories())
                && request.getDirectories().contains(2);

        // clauses supplies the status filter used on the final select and on the count. clause
        // supplies the per-source WHERE text for incoming calls, internal calls and
        // WaitingForCallBack.
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        final ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);

        final StringBuilder query = new StringBuilder();

        // Both branches end with the same query2 to query6 tail. They differ only in whether the
        // internal call and extra WaitingForCallBack branches are placed in front of it.
        if (includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers)) {
            query
                    .append(query1)
                    .append(internalQuery1)
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(internalQuery3);

            // Appended after internalQuery3, whose WHERE lets this AND clause attach.
            if (!includeGroupCalls) query.append(groupCallQuery1);

            // The same W4CB text goes into every WaitingForCallBack branch, with its
            // WaitingForCallback. prefix stripped because those selects also use the bare table
            // name.
            query
                    .append(internalQuery4)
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
                    .append(request.getStart() + 1)
                    .append(" AND ROW <=")
                    .append(request.getStart() + request.getLength())
            ;
        } else {
            // Without internal sources, the UNION holds only the flag 2 incoming branch and the
            // flag 5 WaitingForCallBack branch.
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
                    .append(request.getStart() + 1)
                    .append(" AND ROW <=")
                    .append(request.getStart() + request.getLength())
            ;
        }

        getLogger().debug("QUERY:: " + query.toString());
        return query;
    }

    /**
     * Rebuilds the same status filter the list query used, so the count covers the same rows.
     */
    private StringBuilder countQueryBuilder(final CallListReportRequest request) {
        final CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        final StringBuilder query = new StringBuilder();
        query
                .append(countQuery)
        ;
        // A filter text of a single space means there is no status filter, and then the bare COUNT
        // is used. Any other text is appended after a space.
        if (!clauses.getWaitingForCallbackStatus().toString().equals(" ")) {
            query
                    .append(" ")
                    .append(clauses.getWaitingForCallbackStatus());
        }
        return query;
    }

    /**
     * Returns the text placed after ORDER BY tb. in the list query. For example, index 3 with
     * "ASC" gives " CallStatus ASC".
     */
    public static StringBuilder orderByClauseForListReport(final Integer orderColumnIndex, final String orderSortKeyword) {
        final StringBuilder orderByBuild = new StringBuilder();

        // A null column index falls back to the newest LastDateTime first.
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" LastDateTime  desc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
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
                // Indexes outside 0 to 5 use the same default as a missing index.
                default:
                    orderByBuild.append(" LastDateTime desc");
                    break;
            }
        } else {
            orderByBuild.append(" LastDateTime desc");
        }

        return orderByBuild;
    }

    /**
     * All three collaborators come in through this single constructor and are never reassigned.
     */
    public CompanySummaryContactReportRepository(final JdbcTemplate jdbcTemplate,
                                                 final ContactReportUtil contactReportUtil,
                                                 final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
    }

}
