/*
 * Builds and runs a multi-statement SQL Server batch that lists, for each site and group, the
 * latest contact and its callback outcome as one page of a grid. queryCreator joins fixed SQL
 * pieces with filter fragments from FilterSelector, the sort from orderByClauseForListReport and
 * the row bounds. The batch first fills the temp table #summaryContactSiteList, then derives
 * #summaryContactSiteCommunicationList2 with status columns, then selects one page. getCallList
 * maps that page to entities and then counts rows in the second temp table, so the list batch must
 * run first; deleteTempTables drops both tables. A stored property and the request's directories
 * decide whether internal calls and extra callback sources join the union.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.SiteContactReportEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ISiteSummaryContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Site Grid Contact Report Summary Repository
 */
@Repository
public class SiteSummaryContactReportRepository implements ISiteSummaryContactReportRepository, LoggerSupport {

    /**
     * Shared template for the list batch, the count and deleteTempTables; the count works only
     * while the temp tables from the list batch are visible, and SQL Server temp tables are scoped
     * to the session.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Site Grid Contact query for Http Request
     */
    private final StringBuilder query1 = new StringBuilder(
            "IF OBJECT_ID('tempdb..#summaryContactSiteList') IS NOT NULL " +
                    "BEGIN DROP TABLE #summaryContactSiteList END " +
                    "SELECT DISTINCT STARTERSITEID, GROUPID, tmp, flag, " +
                    "USERID, CALLTYPE " +
                    "INTO #summaryContactSiteList " +
                    "FROM (SELECT tb.STARTERSITEID, tb.GROUPID, tmp, flag, USERID, CALLTYPE");
    /**
     * Starts the flag 1 source: the latest incoming call per site and group. The incoming filter
     * fragment is appended right after this FROM, and internalQuery2 continues with " AND ...", so
     * the fragment must leave the SQL where a condition can follow.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(" FROM (SELECT STARTERSITEID, GROUPID, MAX(STARTDATETIME) AS tmp, 1 AS flag " +
            "FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Closes flag 1 by grouping, then joins back to Incomingcalls on the maximum start time and
     * group to recover that call's USERID and CALLTYPE. It then opens the flag 3 source: the
     * latest internal call per end site and starting user, with the starting user standing in as
     * the group.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(" AND CALLTYPE NOT IN (6,7)  AND " +
            "GROUPID != 0 AND STARTERSITEID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) AND " +
            "ANSWERCODE = 10 AND DEPARTMENTID != 0 " +
            "GROUP BY STARTERSITEID, GROUPID) tb " +
            "INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
            "UNION SELECT tb.ENDSITEID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE FROM " +
            "(SELECT ENDSITEID, STARTERUSERID, max(STARTDATETIME) AS tmp, 3 AS flag " +
            "FROM Internalcalls WITH(NOLOCK)");
    /**
     * Finishes flag 3 with the same join-back on start time, starting user and end site. It ends
     * in a WHERE, so groupCallQuery1 can be appended as one more AND condition.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(" AND ENDSITEID != 0 AND " +
            "STARTERSITEID != 0 AND STARTERUSERID != ENDUSERID AND ANSWERCODE = 10 AND ENDDEPTID != 0 AND " +
            "STARTERUSERID != 0 " +
            "GROUP BY ENDSITEID, STARTERUSERID) " +
            "tb INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp AND " +
            "Internalcalls.STARTERUSERID = tb.STARTERUSERID AND " +
            "Internalcalls.ENDSITEID = tb.ENDSITEID WHERE Internalcalls.ENDDEPTID != 0");

    /**
     * Opens the first flag 4 source, taking the latest LastDateTime per unit and group from
     * WaitingForCallBack; the callback filter fragment follows.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(" UNION " +
            "SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM " +
            "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag " +
            "FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Flag 4 rows for unit type 3 with call type 3 or 5 are left-joined to Incomingcalls on group
     * and time, so a callback row with no matching call still appears, with null USERID and
     * CALLTYPE. It then opens a second flag 4 select over the same table.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CallType = 3 OR CallType = 5) AND UnitType = 3 " +
            "GROUP BY UnitID, GroupID) tb " +
            "LEFT JOIN " +
            "Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME " +
            "UNION " +
            "SELECT tb.UnitID, tb.GroupID, tmp, flag, " +
            "STARTERUSERID, CALLTYPE " +
            "FROM " +
            "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag " +
            "FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * This second flag 4 part matches Internalcalls by ENDUSERID rather than by group, then opens
     * a flag 5 select over WaitingForCallBack.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(" AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 3 " +
            "GROUP BY UnitID, GroupID) tb " +
            "LEFT JOIN " +
            "Internalcalls ON tb.GroupID = Internalcalls.ENDUSERID AND tb.tmp = Internalcalls.STARTDATETIME " +
            "UNION " +
            "SELECT tb.UnitID, tb.GroupID, tmp, flag, " +
            "STARTERUSERID, CALLTYPE " +
            "FROM " +
            "(SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag " +
            "FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Flag 5 here covers callback rows whose call type is none of 3, 5, 6 or 7, left-joined to
     * Internalcalls. The piece ends with the column list of the flag 2 incoming select, whose FROM
     * comes from query2.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) " +
            "GROUP BY UnitID, " +
            "GroupID) tb " +
            "LEFT JOIN " +
            "Internalcalls ON tb.GroupID = Internalcalls.GroupID AND tb.tmp = Internalcalls.STARTDATETIME " +
            "UNION " +
            "SELECT tb.STARTERSITEID, tb.GROUPID, tmp, flag, " +
            "USERID, CALLTYPE");
    /**
     * Shared by both branches: the latest incoming call per site and group, as flag 2. In the
     * branch without internal data, query1's column list leads straight into this FROM.
     */
    private final StringBuilder query2 = new StringBuilder(" FROM (SELECT STARTERSITEID, GROUPID, MAX(STARTDATETIME) AS tmp, 2 AS flag " +
            "FROM Incomingcalls WITH(NOLOCK)");

    /**
     * Flag 2 keeps incoming calls outside types 3, 5, 6 and 7 with ANSWERCODE 10. It then opens
     * the flag 5 callback select that query4 joins to Incomingcalls.
     */
    private final StringBuilder query3 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) " +
            "AND DEPARTMENTID != 0 AND GROUPID != 0 " +
            "AND STARTERSITEID != 0 AND ANSWERCODE = 10 " +
            "GROUP BY STARTERSITEID, GROUPID) " +
            "tb INNER JOIN " +
            "Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
            "UNION " +
            "SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE " +
            "FROM " +
            "(SELECT UnitID, GroupID, max(LastDateTime) AS tmp, 5 AS flag " +
            "FROM WaitingForCallBack WITH(NOLOCK)");

    /**
     * Closes the union and builds the second temp table. For each site and group, only rows at the
     * latest time across all sources survive. Sites supplies SITENAME, and a left join to
     * WaitingForCallBack on unit, group and time adds the callback columns. CallStatus is 1 when
     * no callback row matched; otherwise it is 2 to 6, from which time is set and whether Timeout
     * has passed. For example, only OutUnsuccess being set and later than LastDateTime gives 5.
     * The piece stops at "ORDER BY tb." so the sort column comes next.
     */
    private final StringBuilder query4 = new StringBuilder(" AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 3 GROUP BY UnitID, GroupID) " +
            "tb LEFT JOIN " +
            "Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME" +
            ") tablo " +
            "IF OBJECT_ID('tempdb..#summaryContactSiteCommunicationList2') IS NOT NULL BEGIN DROP TABLE #summaryContactSiteCommunicationList2 END " +
            "SELECT * INTO #summaryContactSiteCommunicationList2 FROM (" +
            "SELECT flag, tablo6.STARTERSITEID, LastDateTime, Arayan, CALLTYPE, " +
            "SITENAME, " +
            "CASE " +
            "WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN " +
            "CASE " +
            "WHEN SuccessfulCallBackTime IS NOT NULL THEN SuccessfulCallBackTime " +
            "ELSE CASE " +
            "WHEN OutUnsuccess IS NOT NULL THEN OutUnsuccess " +
            "ELSE FraudTime END END " +
            "ELSE NULL END AS CallBackTime, CallStatus, " +
            "CASE " +
            "WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN dbo.getUserDefinitionString(CallBackID, CALLTYPE) " +
            "ELSE '-' END AS YenidenTemasKuran, " +
            "CASE " +
            "WHEN CallStatus = 1 THEN 'Answered' " +
            "WHEN CallStatus = 2 THEN 'Waiting For Call Back' " +
            "WHEN CallStatus = 6 THEN 'Unsuccessful' " +
            "WHEN CallStatus = 5 THEN 'Unsuccessful Call Back' " +
            "WHEN CallStatus = 3 THEN 'Called Back' " +
            "WHEN CallStatus = 4 THEN 'Fraud Call Back' " +
            "END AS CallStatusString FROM (" +
            "SELECT tablo5.*, CallBackID, FraudTime, SuccessfulCallBackTime, OutUnsuccess, " +
            "CASE " +
            "WHEN FirstDateTime IS NULL THEN 1 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 " +
            "WHEN SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 " +
            "WHEN SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 END AS CallStatus FROM (" +
            "SELECT tablo4.STARTERSITEID, GROUPID, tmp AS LastDateTime, flag, Arayan, SITENAME, USERID, CALLTYPE " +
            "FROM (" +
            "SELECT tablo3.*, tablo3.USERID AS Aranan FROM (" +
            "SELECT #summaryContactSiteList.STARTERSITEID, " +
            "#summaryContactSiteList.GROUPID, tmp, " +
            "flag, #summaryContactSiteList.USERID, " +
            "#summaryContactSiteList.GROUPID AS Arayan, CALLTYPE " +
            "FROM #summaryContactSiteList INNER JOIN " +
            "(SELECT tbl.*, #summaryContactSiteList.USERID " +
            "FROM (SELECT STARTERSITEID, GROUPID, MAX(tmp) AS MAXVALUE " +
            "FROM #summaryContactSiteList GROUP BY STARTERSITEID, GROUPID) tbl " +
            "INNER JOIN #summaryContactSiteList ON " +
            "tbl.STARTERSITEID = #summaryContactSiteList.STARTERSITEID AND " +
            "tbl.maxValue = #summaryContactSiteList.tmp) tablo ON " +
            "#summaryContactSiteList.STARTERSITEID = tablo.STARTERSITEID AND " +
            "#summaryContactSiteList.GROUPID = tablo.GROUPID AND " +
            "#summaryContactSiteList.tmp = tablo.maxValue AND tablo.USERID = #summaryContactSiteList.USERID) tablo3 " +
            "LEFT JOIN " +
            "Users ON Users.USERID = tablo3.USERID) tablo4 LEFT JOIN " +
            "Sites ON tablo4.STARTERSITEID = Sites.SITEID) tablo5 " +
            "LEFT JOIN WaitingForCallBack ON " +
            "tablo5.STARTERSITEID = WaitingForCallBack.UnitID AND " +
            "tablo5.GROUPID = WaitingForCallBack.GroupID AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6) " +
            "tablo SELECT * FROM (" +
            "SELECT *, " +
            "ROW_NUMBER() OVER ( " +
            "ORDER BY tb.");

    /**
     * Closes the ORDER BY and reads the second temp table. isClickable is 1 when Arayan begins
     * with '-'; that test runs on the raw value before dbo.getUserDefinitionString replaces it.
     * SITENAME is exposed as Aranan, and the status filter is appended after this FROM.
     */
    private final StringBuilder query5 = new StringBuilder(" )" +
            " AS ROW FROM " +
            "(SELECT CASE WHEN Left(Arayan, 1) = '-' THEN 1 ELSE 0 END AS" +
            " isClickable, dbo.getUserDefinitionString(Arayan, CALLTYPE) AS Arayan," +
            " LastDateTime, CallStatusString, CallBackTime, CallStatus, YenidenTemasKuran," +
            " SITENAME AS Aranan FROM #summaryContactSiteCommunicationList2");

    // Closes the paged subquery and opens the row range filter
    private final StringBuilder query6 = new StringBuilder(" ) tb)tb2 WHERE ROW >= ");

    // Excludes internal calls within the same site and department
    private final StringBuilder groupCallQuery1 = new StringBuilder(" AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)");

    /**
     * Counts the same temp table the page came from, so with the same status filter it gives the
     * total across all pages.
     */
    private final StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) AS COUNT FROM #summaryContactSiteCommunicationList2");

    /**
     * Supplies the WillAggregateWorkForPersonal setting, read on every list request.
     */
    private IPropertiesRepository propertiesRepository;

    /**
     * Decides per request whether same-unit internal calls are kept.
     */
    private ContactReportUtil contactReportUtil;


    /**
     * @param request contains request information such as filters, paging and ordering
     * @return Map<String, Object> with the paged "list" and the total "count"
     * Creates a query object with different contact types. Parameters given according to clauses
     */
    @Override
    public Map<String, Object> getCallList(CallListReportRequest request){

        // Builds the whole batch, including temp table creation, for this request's filters, sort
        // and page.
        StringBuilder query = queryCreator(request);

        Map<String, Object> result = new HashMap<String, Object>();

        // Columns are read by the aliases of the final select. When getCompanyNameTrim is true,
        // the callee keeps only the text after the first comma, trimmed, so "X, Site A" becomes
        // "Site A". A name without a comma is only trimmed, because indexOf returns -1 and the
        // substring then starts at 0.
        List<SiteContactReportEntity> list =
                jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                        SiteContactReportEntity
                                .builder()
                                .caller(resultSet.getString("arayan"))
                                .callee(request.getCompanyNameTrim() && resultSet.getString("aranan") != null ? resultSet.getString("aranan").substring(resultSet.getString("aranan").indexOf(",")+1).trim() : resultSet.getString("aranan"))
                                .lastDatetime(resultSet.getString("LastDateTime"))
                                .callbackTime(resultSet.getString("CallBackTime"))
                                .callStatus(resultSet.getInt("CallStatus"))
                                .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                                .isClickable(resultSet.getInt("isClickable"))
                                .build());

        // Must follow the list query because it reads #summaryContactSiteCommunicationList2, which
        // that batch created. COUNT(*) always returns the single row queryForObject expects.
        Integer count = jdbcTemplate.queryForObject(
                countQueryBuilder(request).toString(), Integer.class);

        result.put("list", list);
        result.put("count", count);

        return result;
    }

    @Override
    public void deleteTempTables(){
        // DROP TABLE fails when a table does not exist, so this succeeds only after getCallList
        // has created both tables in the same session.
        jdbcTemplate.update("DROP TABLE #summaryContactSiteList; " +
                "DROP TABLE #summaryContactSiteCommunicationList2;");
    }

    /**
     * Picks one of two batch layouts: the full union with internal calls and extra callback
     * sources, or only flags 2 and 5. It then fills in filters, sort and page bounds in the fixed
     * order the SQL pieces expect.
     */
    private StringBuilder queryCreator(CallListReportRequest request){
        /**
         * if WillAggregateWorkforPersonal is true, internal call information will be added to query
         */
        final boolean includeInternal = propertiesRepository.findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        /**
         * if calls within the same unit are not included, they are filtered out of the internal call part
         */
        final boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);

        // True only when directories is non-null and contains 2; a null list counts as false.
        final boolean isIncludePersonnelNumbers = (Objects.nonNull(request.getDirectories()) && request.getDirectories().contains(2));


        /**
         * clauses
         */
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request);

        // Two clause objects: clause gives per-table fragments for the source selects, and clauses
        // gives the status filter used by both the final select and the count.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // Internal data is added only when the property equals "1" and directory 2 is requested;
        // if either fails, the shorter batch is built.
        if(includeInternal && Boolean.TRUE.equals(isIncludePersonnelNumbers)){
            // Each fragment has its alias prefix (ic., inte., WaitingForCallback.) stripped,
            // because the source selects name their tables without aliases. The same callback
            // fragment is reused for every WaitingForCallBack source.
            query.append(query1)
                    .append(internalQuery1)
                    .append(clause.getIncoming().toString()
                            .replace("ic.", ""))
                    .append(internalQuery2)
                    .append(clause.getInte().toString()
                            .replace("inte.", ""))
                    .append(internalQuery3);
            // Must be appended before internalQuery4, because it extends the WHERE that closes the
            // flag 3 select and affects no other source.
            if(!includeGroupCalls){
                query.append(groupCallQuery1);
            }
            // Paging is one-based: start 20 with length 10 gives ROW >= 21 AND ROW <= 30. A null
            // start or length would fail on unboxing here.
            query.append(internalQuery4)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(internalQuery5)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(internalQuery6)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(internalQuery7)
                    .append(query2)
                    .append(clause.getIncoming().toString()
                            .replace("ic.", ""))
                    .append(query3)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(query4)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(),
                            request.getOrderSortKeyword()))
                    .append(query5)
                    .append(clauses.getWaitingForCallbackStatus())
                    .append(query6).append(request.getStart() + 1)
                    .append(" AND ROW <=")
                    .append(request.getStart() + request.getLength());
        }
        else{
            // Without internal data, query1 is followed directly by query2, so the union holds
            // only flag 2 incoming rows and flag 5 callback rows.
            query.append(query1)
                    .append(query2)
                    .append(clause.getIncoming().toString()
                            .replace("ic.", ""))
                    .append(query3)
                    .append(clause.getW4cb().toString()
                            .replace("WaitingForCallback.", ""))
                    .append(query4)
                    .append(orderByClauseForListReport(request.getOrderColumnIndex(),request.getOrderSortKeyword()))
                    .append(query5).append(clauses.getWaitingForCallbackStatus())
                    .append(query6).append(request.getStart() + 1)
                    .append(" AND ROW <=")
                    .append(request.getStart() +  request.getLength());
        }
        // Logs the complete SQL, filter values included, at debug level.
        getLogger().debug("QUERY:: "+ query.toString());
        return query;

    }

    /**
     * Generates a query to get counts from SiteCallListReport.
     * {@link #countQuery}
     * @param request contains request information such as filters
     * @return StringBuilder
     */
    private StringBuilder countQueryBuilder(CallListReportRequest request){

        //For contact reports filters except for direction value
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        query.append(countQuery);

        // A fragment that is exactly one space means no status filter. Anything else is appended
        // after the count's FROM, matching where the list batch places it.
        if(!clauses.getWaitingForCallbackStatus().toString().equals(" ")){
            query.append(" ")
                    .append(clauses.getWaitingForCallbackStatus());
        }

        return query;
    }

    /** Gives query part for order query with object query for list report
     *
     * @param orderColumnIndex is a request attribute to determine order column
     * @param orderSortKeyword is a request attribute to determine order type
     * @return the order by expression
     */
    public static StringBuilder orderByClauseForListReport(Integer orderColumnIndex, String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();

        // A null column index sorts newest first whatever the keyword is.
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append("LastDateTime  desc");
        } else if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
            // Only "asc" or "desc", in any case, reaches the SQL, and it is appended as given.
            // Index 3 with "ASC" yields "CallStatus ASC", which follows the "tb." prefix at the
            // end of query4.
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append("arayan ").append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append("aranan ").append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append("LastDateTime ").append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append("CallStatus ").append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append("CallBackTime ").append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append("YenidenTemasKuran ").append(orderSortKeyword);
                    break;
                // Indexes outside 0 to 5 fall back to newest first.
                default:
                    orderByBuild.append("LastDateTime desc");
                    break;
            }
        } else {
            // A null or unrecognised keyword also falls back to LastDateTime desc, ignoring a
            // valid index.
            orderByBuild.append("LastDateTime desc");
        }
        return orderByBuild;
    }

    /**
     * Constructor injection of the three collaborators used on every list request.
     */
    public SiteSummaryContactReportRepository(final JdbcTemplate jdbcTemplate,
            final ContactReportUtil contactReportUtil, final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
    }

}
