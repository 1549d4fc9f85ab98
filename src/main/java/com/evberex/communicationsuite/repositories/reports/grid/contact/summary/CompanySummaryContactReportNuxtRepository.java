/*
 * Builds and runs one T-SQL batch that lists, per company and group, the latest call and its
 * callback outcome, then pages that list and counts it. getCallList asks queryCreator for the
 * batch, maps each row to a ContactReportNuxtEntity, and then runs a count query against the
 * #summaryUserListCompany temp table that the batch fills, so the list query has to run first.
 * queryCreator chooses one of two paths from a stored property and the request's directories: a
 * base path over incoming calls and callback entries, or a wider path built by internalizeQuery1
 * that also unions internal calls. The SQL text lives in fixed StringBuilder fields that are
 * stitched together with filter fragments from CallListFilterSelectorNuxt. Their order matters
 * because each piece continues the text of the piece before it.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportNuxtEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportNuxtRepository;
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

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompanySummaryContactReportNuxtRepository implements ICompanySummaryContactReportNuxtRepository, LoggerSupport {

    /**
     * Collaborators are set once by the constructor. jdbcTemplate runs both queries,
     * contactReportUtil supplies the group-call switch and localized status labels, and
     * propertiesRepository holds the flag that turns on the internal-call path.
     */
    private JdbcTemplate jdbcTemplate;
    private ContactReportUtil contactReportUtil;
    private IPropertiesRepository propertiesRepository;

    @Override
    public Map<String, Object> getCallList(CallListReportNuxtRequest request) {
        // Labels come from the messages bundle for the current user's locale, taken from
        // ContextManager, so the status text follows the user's language rather than the
        // CallStatusString column the SQL also computes.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));

        StringBuilder query = queryCreator(request);

        Map<String, Object> result = new HashMap<>();
        // Each row becomes one entity. callee holds the company name, because the final SELECT
        // aliases COMPANYNAME as Aranan, and caller holds the group value after
        // dbo.getUserDefinitionString has converted it. A null CallBackTime is shown as "-", and
        // callStatus turns the numeric code computed in SQL into a label through the bundle.
        List<ContactReportNuxtEntity> list =
                jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> ContactReportNuxtEntity.builder()
                        .caller(resultSet.getString("arayan"))
                        .callee(resultSet.getString("aranan"))
                        .lastDateTime(resultSet.getString("LastDateTime"))
                        .callbackTime(Objects.isNull(resultSet.getString("CallBackTime")) ? "-" : resultSet.getString("CallBackTime"))
                        .callStatus(contactReportUtil.getStatusString(bundle, resultSet.getInt("CallStatus")))
                        .callbackPerson(resultSet.getString("YenidenTemasKuran"))
                        .isClickable(resultSet.getInt("isClickable"))
                        .build());

        // The count query only selects from #summaryUserListCompany, which the list batch creates,
        // so it must run after that batch. It counts every filtered row, not just the current
        // page, and the caller gets both results under the keys list and count.
        Integer count = jdbcTemplate.queryForObject(countQueryBuilder(request).toString(), Integer.class);
        result.put("list", list);
        result.put("count", count);
        return result;
    }

    private StringBuilder queryCreator(CallListReportNuxtRequest request) {
        // The internal-call path is on only when the stored WillAggregateWorkForPersonal property
        // is exactly "1". findByKey must return a property with a non-null value for this line to
        // complete.
        boolean includeInternal = propertiesRepository
                .findByKey("WillAggregateWorkForPersonal").getValue().equals("1");
        // When this is false, groupCallQuery1 is added so that internal calls within the same site
        // and department are left out.
        boolean includeGroupCalls = contactReportUtil.doesIncludeSameUnit(request);

        // Directory id 2 in the request selects personnel numbers. A null directory list counts as
        // not selected.
        boolean isIncludePersonnelNumbers = Objects.nonNull(request.getDirectories()) &&
                request.getDirectories().contains(2);

        // The where-clause fragments carry table prefixes (ic., inte., WaitingForCallback.). These
        // are stripped before use because the fixed SQL pieces select from the bare tables.
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();
        // Both paths end the same way. The sort column goes right after the "ORDER BY tb." that
        // closes query4, query5 adds the final projection, the status filter then applies to
        // #summaryUserListCompany, and query6 closes the derived tables.
        if (includeInternal && isIncludePersonnelNumbers) {
            query.append(internalizeQuery1(clause,includeGroupCalls));
            query.append(orderByClauseForListReport(request.getSort()))
                    .append(query5)
                    .append(clause.getW4cbStatus())
                    .append(query6);

            long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop()).longValue();
            boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                    request.getPerPage() * request.getPage() > request.getTop();
            // In SQL Server, OFFSET ... FETCH is only valid after an ORDER BY, so the sort is
            // repeated here on the outer query. The offset and page size come from ReportHelper
            // for this request.
            query
                    .append(" ORDER BY ").append(orderByClauseForListReport(request.getSort()))
                    .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                    .append(" ROWS ONLY");
        } else {
            // In the base path, query1 and query2 open the union with a flag 2 branch over
            // incoming calls, and query3 adds a flag 5 branch over waiting-for-callback entries.
            // Each filter fragment lands right after a FROM ... WITH(NOLOCK), so it has to open a
            // WHERE that the following AND can continue.
            query.append(query1).append(query2);
            query.append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(query3)
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                    .append(query4)
                    .append(orderByClauseForListReport(request.getSort()))
                    .append(query5)
                    .append(clause.getW4cbStatus())
                    .append(query6);

            long size = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop()).longValue();
            boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                    request.getPerPage() * request.getPage() > request.getTop();
            query
                    .append(" ORDER BY ").append(orderByClauseForListReport(request.getSort()))
                    .append(" OFFSET ").append(ReportHelper.resolveOffset(request))
                    .append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request))
                    .append(" ROWS ONLY");
        }
        // The whole batch is logged at debug level, including the filter values embedded in it.
        getLogger().debug("QUERY:: " + query);
        return query;
    }

    // Builds the temp-table part of the query that also covers internal (personnel) calls
    private StringBuilder internalizeQuery1(ContactAndPerformanceReportWhereClauses clause, boolean includeGroupCalls) {
        // The pieces interleave fixed SQL with filters in union order: flag 1 incoming calls of
        // type 3 or 5, then flag 3 internal calls, then two flag 4 callback branches and one flag
        // 5 callback branch. After those come the same flag 2 and flag 5 branches as the base
        // path. As a result, the callback filter is inserted four times and the incoming filter
        // twice.
        StringBuilder newQuery = new StringBuilder();
        newQuery.append(query1)
                .append(this.internalQuery1)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(this.internalQuery2)
                .append(clause.getInte().toString().replace("inte.", ""))
                .append(this.internalQuery3);
        // groupCallQuery1 extends the WHERE that internalQuery3 ends with. It must come directly
        // after that piece and before the UNION in internalQuery4.
        if (!includeGroupCalls) {
            newQuery.append(this.groupCallQuery1);
        }
        newQuery.append(this.internalQuery4)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(this.internalQuery5)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(this.internalQuery6)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(this.internalQuery7)
                .append(query2)
                .append(clause.getIncoming().toString().replace("ic.", ""))
                .append(query3)
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""))
                .append(query4);
        return newQuery;
    }

    /**
     * The where clause is rebuilt from the request so that the count uses the same status filter
     * as the list.
     */
    private StringBuilder countQueryBuilder(CallListReportNuxtRequest request) {
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        StringBuilder query = new StringBuilder();
        query.append(countQuery);
        // A status clause that is exactly one space means no status filter. In that case nothing
        // is appended and every row of the temp table is counted.
        if (!clause.getW4cbStatus().toString().equals(" ")) {
            query.append(" ").append(clause.getW4cbStatus());
        }
        return query;
    }

    /**
     * Maps an API sort key to a column alias of the final SELECT, and a leading "-" means
     * descending. For example, "-callee" gives " aranan DESC" and "caller" gives " arayan ASC".
     * Any unknown key falls back to LastDateTime descending. The keyword must not be null.
     */
    public static StringBuilder orderByClauseForListReport(String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        boolean isDescendingOrder = orderSortKeyword.startsWith("-");

        // Only the text after the first "-" is kept, so "-lastDateTime" becomes "lastDateTime".
        String sortColumn = orderSortKeyword.startsWith("-") ?
                orderSortKeyword
                        .substring(orderSortKeyword.indexOf("-") + 1) : orderSortKeyword;

        switch (sortColumn) {
            case "caller": {
                orderByBuild.append(" arayan ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            }
            case "callee": {
                orderByBuild.append(" aranan ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            }
            case "lastDateTime": {
                orderByBuild.append(" LastDateTime ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            }
            // Sorting by status uses the CallStatusString label text, so the order is alphabetical
            // by label, not by status code.
            case "callStatus": {
                orderByBuild.append(" CallStatusString ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            }
            case "callbackTime": {
                orderByBuild.append(" CallBackTime ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            }
            case "callbackPerson": {
                orderByBuild.append(" YenidenTemasKuran ").append(isDescendingOrder ? "DESC" : "ASC");
                break;
            }
            // The fallback ignores any "-" prefix and always sorts newest first.
            default: {
                orderByBuild.append(" LastDateTime desc");
                break;
            }
        }
        return orderByBuild;
    }


    /**
     * Drops both temp tables if they are left over from an earlier run, then opens a SELECT
     * DISTINCT ... INTO #summaryUserIdListCompany over a union. The first branch's FROM comes from
     * internalQuery1 or from query2.
     */
    private final StringBuilder query1 = new StringBuilder(
            "IF OBJECT_ID('tempdb.dbo.#summaryUserIdListCompany', 'U') IS NOT NULL " +
                    "DROP TABLE #summaryUserIdListCompany " +
                    "IF OBJECT_ID('tempdb.dbo.#summaryUserListCompany', 'U') IS NOT NULL " +
                    "DROP TABLE #summaryUserListCompany " +
                    "SELECT DISTINCT COMPANYID, GROUPID, tmp, flag, USERID, CallType INTO #summaryUserIdListCompany FROM " +
                    "(SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE  "
    );
    /**
     * Flag 1 branch: takes the latest STARTDATETIME per company and group of incoming calls. The
     * incoming filter fragment follows directly.
     */
    private final StringBuilder internalQuery1 = new StringBuilder(
            " FROM (SELECT COMPANYID, GROUPID, max(STARTDATETIME) AS tmp, 1 AS flag FROM Incomingcalls WITH(NOLOCK)"
    );
    /**
     * Keeps incoming calls of type 3 or 5 with ANSWERCODE 10 and a non-zero group and company,
     * then joins back on the latest timestamp and group to fetch the full row. It then starts the
     * flag 3 branch over internal calls grouped by ENDCOMPANYID and STARTERUSERID; STARTERUSERID
     * fills both the group and the user column.
     */
    private final StringBuilder internalQuery2 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) " +
                    "AND GROUPID != 0 AND COMPANYID != 0 AND (CALLTYPE = 3 OR CALLTYPE = 5) AND ANSWERCODE = 10 " +
                    "GROUP BY COMPANYID, GROUPID) tb " +
                    "INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
                    "UNION " +
                    "SELECT tb.ENDCOMPANYID, tb.STARTERUSERID, tmp, flag, tb.STARTERUSERID, CALLTYPE " +
                    "FROM (SELECT ENDCOMPANYID, STARTERUSERID, max(STARTDATETIME) AS tmp, 3 AS flag FROM Internalcalls WITH(NOLOCK)"

    );
    /**
     * Joins internal calls back on timestamp, starter user and end company. It drops rows where
     * ENDDEPTID is 0 or where the starter and end user are the same. The piece ends inside a WHERE
     * so that groupCallQuery1 can extend it.
     */
    private final StringBuilder internalQuery3 = new StringBuilder(
            " AND ENDCOMPANYID != 0 AND STARTERCOMPANYID != 0 AND ANSWERCODE = 10 " +
                    "GROUP BY ENDCOMPANYID, STARTERUSERID) tb " +
                    "INNER JOIN Internalcalls ON Internalcalls.STARTDATETIME = tb.tmp AND Internalcalls.STARTERUSERID = tb.STARTERUSERID AND Internalcalls.ENDCOMPANYID = tb.ENDCOMPANYID " +
                    "WHERE Internalcalls.ENDDEPTID != 0 AND Internalcalls.STARTERUSERID != Internalcalls.ENDUSERID"
    );
    /**
     * Keeps only internal calls that cross sites or departments.
     */
    private final StringBuilder groupCallQuery1 = new StringBuilder(
            " AND (Internalcalls.STARTERSITEID != Internalcalls.ENDSITEID OR Internalcalls.STARTERDEPTID != Internalcalls.ENDDEPTID)"
    );
    /**
     * Starts the first flag 4 callback branch, taking the latest LastDateTime per UnitID and
     * GroupID of WaitingForCallBack.
     */
    private final StringBuilder internalQuery4 = new StringBuilder(
            " UNION " +
                    "SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)"
    );
    /**
     * Limits the branch to call types 3 or 5 with UnitType 4. User and call type come from the
     * incoming call at that time and group through a LEFT JOIN, so callback entries without a
     * matching call still appear with a null user. It then starts a second flag 4 branch.
     */
    private final StringBuilder internalQuery5 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 4 " +
                    "GROUP BY UnitID, GroupID) tb " +
                    "LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME " +
                    "UNION " +
                    "SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE " +
                    "FROM (SELECT UnitID, GroupID, max(LastDateTime) AS tmp, 4 AS flag FROM WaitingForCallBack WITH(NOLOCK)"
    );
    /**
     * The second flag 4 branch matches internal calls whose ENDUSERID equals the callback GroupID.
     * It then starts a flag 5 branch.
     */
    private final StringBuilder internalQuery6 = new StringBuilder(
            " AND CALLTYPE NOT IN (6,7) AND (CALLTYPE = 3 OR CallType = 5) AND UnitType = 4 " +
                    "GROUP BY UnitID, GroupID) tb " +
                    "LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.ENDUSERID AND tb.tmp = Internalcalls.STARTDATETIME " +
                    "UNION " +
                    "SELECT tb.UnitID, tb.GroupID, tmp, flag, STARTERUSERID, CALLTYPE " +
                    "FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)"
    );
    /**
     * This flag 5 branch covers the other call types and matches internal calls on GroupID. It
     * then opens the flag 2 SELECT that query2 completes.
     */
    private final StringBuilder internalQuery7 = new StringBuilder(
            " AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 " +
                    "GROUP BY UnitID, GroupID) tb " +
                    "LEFT JOIN Internalcalls ON tb.GroupID = Internalcalls.GroupID AND tb.tmp = Internalcalls.STARTDATETIME " +
                    "UNION " +
                    "SELECT tb.COMPANYID, tb.GROUPID, tmp, flag, USERID, CALLTYPE "
    );
    /**
     * Flag 2 branch: takes the latest incoming call per company and group, and is shared by both
     * paths.
     */
    private final StringBuilder query2 = new StringBuilder(
            " FROM (SELECT COMPANYID, GROUPID, max(STARTDATETIME) AS tmp, 2 AS flag FROM Incomingcalls WITH(NOLOCK)");
    /**
     * Keeps incoming calls with ANSWERCODE 10 whose types are other than 3, 5, 6 and 7. It then
     * opens the flag 5 callback branch that query4 closes.
     */
    private final StringBuilder query3 = new StringBuilder(
            " AND CALLTYPE NOT IN (3,5,6,7) " +
                    "AND GROUPID != 0 AND COMPANYID != 0 AND ANSWERCODE = 10 " +
                    "GROUP BY COMPANYID, GROUPID) tb " +
                    "INNER JOIN Incomingcalls ON Incomingcalls.STARTDATETIME = tb.tmp AND Incomingcalls.GROUPID = tb.GROUPID " +
                    "UNION " +
                    "SELECT tb.UnitID, tb.GroupID, tmp, flag, USERID, CALLTYPE " +
                    "FROM (SELECT UnitID, GroupID, MAX(LastDateTime) AS tmp, 5 AS flag FROM WaitingForCallBack WITH(NOLOCK)");
    /**
     * Closes the union into #summaryUserIdListCompany, then fills #summaryUserListCompany. It
     * keeps rows at the latest timestamp per company and group and adds the user, the company name
     * and the matching WaitingForCallBack row. CallStatus is derived as follows: 1 when there is
     * no FirstDateTime, 2 or 6 depending on Timeout while no newer outcome exists, 3 for a
     * successful callback with ISDIFFERENTCOMMUNICATION 0 or null, and 5 or 4 when OutUnsuccess or
     * FraudTime is later than LastDateTime. CallBackTime is set only for codes 3, 4 and 5. The
     * piece ends with "ORDER BY tb." awaiting the sort column.
     */
    private final StringBuilder query4 = new StringBuilder(
            " AND CALLTYPE NOT IN (3,5,6,7) AND UnitType = 4 GROUP BY UnitID,GroupID) tb " +
                    "LEFT JOIN Incomingcalls ON tb.GroupID = Incomingcalls.GroupID AND tb.tmp = Incomingcalls.STARTDATETIME) tablo " +
                    "IF OBJECT_ID('tempdb..#summaryUserListCompany') " +
                    "IS NOT NULL BEGIN DROP TABLE #summaryUserListCompany " +
                    "END " +
                    "SELECT * INTO #summaryUserListCompany FROM " +
                    "(SELECT flag, Arayan, COMPANYNAME, LastDateTime, tablo6.COMPANYID, CALLTYPE, " +
                    "CASE WHEN CallStatus = 3 OR CallStatus = 5 OR CallStatus = 4 THEN " +
                    "CASE WHEN SuccessfulCallBackTime IS NOT NULL THEN " +
                    "SuccessfulCallBackTime ELSE CASE WHEN OutUnsuccess IS NOT NULL THEN " +
                    "OutUnsuccess ELSE FraudTime END END ELSE NULL END AS CallBackTime, " +
                    "CallStatus, " +
                    "CASE WHEN CallBackID IS NOT NULL AND (CallStatus = 3 OR CallStatus = 4 OR CallStatus = 5 OR CallStatus = 2) THEN " +
                    "dbo.getUserDefinitionString(CallBackID, CALLTYPE) ELSE '-' END AS YenidenTemasKuran, " +
                    "CASE WHEN CallStatus = 1 THEN 'Cevaplandı' WHEN CallStatus = 2 THEN 'Aranmayı Bekliyor' WHEN CallStatus = 6 THEN 'Başarısız' " +
                    "WHEN CallStatus = 5 THEN 'Başarısız Geri Dönüş' WHEN CallStatus = 3 THEN 'Başarılı Geri Dönüş' WHEN CallStatus = 4 THEN " +
                    "'Kısa Süreli Geri Dönüş' END AS CallStatusString FROM (SELECT tablo5.*, CallBackID, SuccessfulCallBackTime, FraudTime, " +
                    "OutUnsuccess, " +
                    "CASE WHEN FirstDateTime IS NULL THEN 1 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND " +
                    "SYSDATETIME() < Timeout THEN 2 WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NULL AND SYSDATETIME() > Timeout THEN 6 " +
                    "WHEN SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime < OutUnsuccess THEN 5 WHEN " +
                    "SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() < Timeout THEN 2 WHEN " +
                    "SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL AND WaitingForCallBack.LastDateTime > OutUnsuccess AND SYSDATETIME() > Timeout THEN 6 WHEN " +
                    "SuccessfulCallBackTime IS NOT NULL AND (ISDIFFERENTCOMMUNICATION = 0 OR ISDIFFERENTCOMMUNICATION IS NULL) THEN 3 WHEN " +
                    "SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime < FraudTime THEN 4 WHEN SuccessfulCallBackTime IS NULL AND FraudTime " +
                    "IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() < Timeout THEN 2 WHEN " +
                    "SuccessfulCallBackTime IS NULL AND FraudTime IS NOT NULL AND WaitingForCallBack.LastDateTime > FraudTime AND SYSDATETIME() > Timeout THEN 6 END AS CallStatus FROM " +
                    "(SELECT tablo4.COMPANYID, GROUPID, tmp AS LastDateTime, flag, Arayan, COMPANYNAME, USERID, CALLTYPE FROM " +
                    "(SELECT tablo3.*, tablo3.USERID AS Aranan FROM " +
                    "(SELECT #summaryUserIdListCompany.COMPANYID, #summaryUserIdListCompany.GROUPID, tmp, flag, #summaryUserIdListCompany.USERID, #summaryUserIdListCompany.GROUPID AS Arayan, CALLTYPE " +
                    "FROM #summaryUserIdListCompany INNER JOIN " +
                    "(SELECT tbl.*,  #summaryUserIdListCompany.USERID " +
                    "FROM " +
                    "(SELECT COMPANYID, GROUPID, MAX(tmp) AS MAXVALUE " +
                    "FROM #summaryUserIdListCompany " +
                    "GROUP BY COMPANYID, GROUPID) tbl " +
                    "INNER JOIN #summaryUserIdListCompany ON tbl.COMPANYID = #summaryUserIdListCompany.COMPANYID AND tbl.maxValue = #summaryUserIdListCompany.tmp) tablo ON " +
                    "#summaryUserIdListCompany.COMPANYID = tablo.COMPANYID AND #summaryUserIdListCompany.GROUPID = tablo.GROUPID AND #summaryUserIdListCompany.tmp = tablo.maxValue AND " +
                    "tablo.USERID = #summaryUserIdListCompany.USERID) tablo3 LEFT JOIN Users ON Users.USERID = tablo3.USERID) tablo4 " +
                    "LEFT JOIN Company ON tablo4.COMPANYID = Company.COMPANYID) tablo5 LEFT JOIN WaitingForCallBack ON " +
                    "tablo5.COMPANYID = WaitingForCallBack.UnitID AND tablo5.GROUPID = WaitingForCallBack.GroupID AND tablo5.LastDateTime = WaitingForCallBack.LastDateTime) tablo6) tablo " +
                    "SELECT * FROM " +
                    "(SELECT *, ROW_NUMBER() OVER ( ORDER BY tb."
    );
    /**
     * Final projection: isClickable is 1 when Arayan starts with "-", and Arayan is then converted
     * by dbo.getUserDefinitionString. CallBackTime becomes a 19-character style 120 string or "-",
     * and COMPANYNAME is exposed as Aranan. The status filter is appended after this FROM.
     */
    private final StringBuilder query5 = new StringBuilder(
            " ) AS ROW FROM (SELECT " +
                    "CASE WHEN LEFT(Arayan, 1) = '-' THEN 1 ELSE 0 END AS isClickable, dbo.getUserDefinitionString(Arayan, CALLTYPE) AS Arayan, LastDateTime, " +
                    "CallStatusString, ISNULL(CONVERT(varchar(19), CallBackTime, 120), '-') AS CallBackTime, CallStatus, YenidenTemasKuran, COMPANYNAME AS " +
                    "Aranan FROM #summaryUserListCompany");
    /**
     * Closes the row-numbered derived tables as tb and tb2, and the paging ORDER BY and OFFSET
     * then apply to them.
     */
    private final StringBuilder query6 = new StringBuilder(
            " ) tb)tb2 ");
    /**
     * Counts the rows of the temp table left by the list batch. The optional status filter
     * follows.
     */
    private final StringBuilder countQuery = new StringBuilder(
            " SELECT COUNT(*) AS COUNT FROM #summaryUserListCompany");

    /**
     * Spring passes in all three collaborators through this constructor.
     */
    public CompanySummaryContactReportNuxtRepository(final JdbcTemplate jdbcTemplate,
                                                     final ContactReportUtil contactReportUtil,
                                                     final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.propertiesRepository = propertiesRepository;
    }


}
