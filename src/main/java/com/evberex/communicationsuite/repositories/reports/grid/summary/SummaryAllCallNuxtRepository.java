/*
 * Builds and runs the SQL for a paged list of calls and for that list's totals (count, duration
 * and cost), drawing on outgoing, incoming and, optionally, internal call tables. getCallList and
 * getTotal each pass the request to a private builder. The builder takes the WHERE fragments from
 * CallListFilterSelectorNuxt.createWhereClause and chooses branches by request.getDirection(). It
 * joins them with UNION ALL, hands the finished text to ReportUtility.turnQueryIntoArchive, and
 * the result is run through JdbcTemplate. The constant fragments are final StringBuilder fields
 * that are only ever passed to append, which copies their characters, so every call starts from
 * the same text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryAllCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryAllCallNuxtRepository;
import com.evberex.communicationsuite.services.BaseService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository that extends BaseService for its logger; all SQL is assembled as text from the
 * fields below plus the filter's WHERE fragments.
 */
@Repository
public class
SummaryAllCallNuxtRepository extends BaseService implements ISummaryAllCallNuxtRepository, LoggerSupport {
    /**
     * Runs both the list query and the count query.
     */
    private JdbcTemplate jdbcTemplate;

    private IPropertiesService propertiesService;

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Rewrites each finished query (list or count) as the last step before it is logged and
     * returned.
     */
    private ReportUtility utility;

    private final StringBuilder select = new StringBuilder(" SELECT ");

    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");

    /**
     * Closes the inner derived table aliased CALL and the outer one aliased c; the order column
     * from orderByClauseForListReport is appended right after "c.".
     */
    private final StringBuilder queryEndAndOrderBy = new StringBuilder(" ) CALL ) c ORDER BY c.");

    /**
     * Closes the two derived tables, tmp2 and tmp, that countQueryBegin opens, so every count
     * query must end with this.
     */
    private final StringBuilder countQueryEnd = new StringBuilder(") tmp2) tmp");

    // ============ LIST REPORT QUERY ============
    private final StringBuilder queryBegin = new StringBuilder(" call.firstname AS firstname, call.startdate AS startdate, call.duration AS duration, call.cost AS cost, call.countrycode AS countrycode, call.areacode AS areacode, call.telno AS telno, call.description AS description, call.calltype AS calltype, call.calltypeStr as calltypeStr," + "call.calldirtype AS calldirtype, call.direction AS direction, call.startdatetime AS startdatetime, call.userid AS userid, call.groupid AS groupid, call.id AS id, call.telnote AS telnote, call.noteid AS noteid FROM ( ");

    /**
     * One outgoing-call row per Outgoingcalls record, with columns in the order queryBegin reads
     * them. A GROUPID or NOTEID of 0 or NULL comes out as -1, and direction is the literal 'oc'.
     */
    private final StringBuilder outgoingBaseQuery = new StringBuilder(" ISNULL(us.FIRSTNAME, '') AS firstname, oc.STARTDATETIME AS startdate, oc.DURATION AS duration, oc.COST AS cost, oc.COUNTRYCODE AS countrycode," + " oc.AREACODE AS areacode, CAST(oc.TELNO AS varchar) AS telno, ISNULL(tn.DESCRIPTION, '') AS description, oc.CALLTYPE AS calltype, " +
            "case when oc.CALLTYPE = 0 then 'Undefined' when oc.CALLTYPE = 1 then 'Business_Numbers' when oc.CALLTYPE = 2 then 'Site_Number' when oc.CALLTYPE = 3 " +
            "then 'Personel_Number'when oc.CALLTYPE = 4 then 'Group_Company' when oc.CALLTYPE = 5 then 'Group_Employee'when oc.CALLTYPE = 6 then 'Private_Number' " +
            "when oc.CALLTYPE = 7 then 'Banned_Number'when oc.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr," + "oc.CALLDIRTYPE AS calldirtype, 'oc' AS direction," +
            " oc.STARTDATETIME AS startdatetime, oc.USERID AS userid, CASE WHEN oc.GROUPID != 0 THEN ISNULL(oc.GROUPID, -1) ELSE -1 END AS groupid, oc.ID AS id, ISNULL(CN.HEADER, '') AS telnote, CASE WHEN oc.NOTEID != 0 THEN ISNULL(oc.NOTEID, -1) ELSE -1 END  as noteid FROM Outgoingcalls oc WITH (NOLOCK)" +
            " LEFT JOIN telnumbers tn ON oc.TELNUMBERSID = tn.TELNUMBERSID LEFT JOIN users us ON oc.USERID = us.USERID LEFT JOIN NewNotes nn ON oc.NOTEID = nn.NOTEID LEFT JOIN CallNoteHeaders CN ON CN.ID=nn.TITLE ");

    /**
     * Mirror of the outgoing branch over Incomingcalls with direction 'ic'; it must keep the same
     * column count and order, because UNION ALL matches columns by position.
     */
    private final StringBuilder incomingBaseQuery = new StringBuilder(" ISNULL(us.FIRSTNAME, '') AS firstname, ic.STARTDATETIME AS startdate, ic.DURATION AS duration, ic.COST AS cost, ic.COUNTRYCODE AS countrycode," + "" +
            " ic.AREACODE AS areacode, CAST(ic.TELNO AS varchar) AS telno, ISNULL(tn.DESCRIPTION, '') AS description, ic.CALLTYPE AS calltype," +
            " case when ic.CALLTYPE = 0 then 'Undefined' when ic.CALLTYPE = 1 then 'Business_Numbers'when ic.CALLTYPE = 2 then 'Site_Number' when ic.CALLTYPE = 3 then 'Personel_Number'when ic.CALLTYPE = 4 then 'Group_Company' when ic.CALLTYPE = 5 then 'Group_Employee'when ic.CALLTYPE = 6 then 'Private_Number' when ic.CALLTYPE = 7 then 'Banned_Number'when ic.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr," + "" +
            "ic.CALLDIRTYPE AS calldirtype, 'ic' AS direction, ic.STARTDATETIME AS startdatetime, ic.USERID AS userid, CASE WHEN ic.GROUPID != 0 THEN ISNULL(ic.GROUPID, -1) ELSE -1 END AS groupid, ic.ID AS id, ISNULL(CN.HEADER, '') AS telnote, CASE WHEN ic.NOTEID != 0 THEN ISNULL(ic.NOTEID, -1) ELSE -1 END  as noteid FROM Incomingcalls ic WITH (NOLOCK)" +
            " LEFT JOIN telnumbers tn ON ic.TELNUMBERSID = tn.TELNUMBERSID LEFT JOIN users us ON ic.USERID = us.USERID LEFT JOIN NewNotes nn ON ic.NOTEID = nn.NOTEID LEFT JOIN CallNoteHeaders CN ON CN.ID=nn.TITLE ");

    /**
     * Internal calls seen from the caller's side: userid is STARTERUSERID, telno is the trimmed
     * ending extension, description is the other party's full name, and countrycode and areacode
     * are fixed at 0 because internal calls have none.
     */
    private final StringBuilder starterInternalBaseQuery = new StringBuilder(" ISNULL(us.FIRSTNAME, '') AS firstname, ints.STARTDATETIME AS startdate, ints.DURATION AS duration," + "" +
            " ints.COST AS cost, 0 AS countrycode, 0 AS areacode, RTRIM(ints.ENDEXT) AS telno, RTRIM(us2.FIRSTNAME+' '+ISNULL(us2.LASTNAME, '')) AS description, " +
            "ints.CALLTYPE AS calltype, case when ints.CALLTYPE = 0 then 'Undefined' when ints.CALLTYPE = 1 then 'Business_Numbers'when ints.CALLTYPE = 2 then 'Site_Number' when ints.CALLTYPE = 3 then 'Personel_Number'when ints.CALLTYPE = 4 then 'Group_Company' when ints.CALLTYPE = 5 then 'Group_Employee'when ints.CALLTYPE = 6 then 'Private_Number' when ints.CALLTYPE = 7 then 'Banned_Number'when ints.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr,ints.CALLDIRTYPE AS calldirtype, 'Outgoing_Internal_Call' AS direction, ints.STARTDATETIME AS startdatetime, ints.STARTERUSERID AS userid, CASE WHEN ints.GROUPID != 0 THEN ISNULL(ints.GROUPID, -1) ELSE -1 END AS groupid, ints.ID AS id, ISNULL(CN.HEADER, '') AS telnote, CASE WHEN ints.NOTEID != 0 THEN ISNULL(ints.NOTEID, -1) ELSE -1 END  as noteid " +
            "FROM Internalcalls ints WITH (NOLOCK) LEFT JOIN users us ON ints.STARTERUSERID=us.USERID LEFT JOIN users us2 ON ints.ENDUSERID=us2.USERID LEFT JOIN NewNotes nn ON ints.NOTEID = nn.NOTEID LEFT JOIN CallNoteHeaders CN ON CN.ID=nn.TITLE ");

    /**
     * Same Internalcalls table seen from the receiver's side: userid is ENDUSERID, telno is the
     * starter's extension, and description is the starter's name, so one internal call can show up
     * once per side.
     */
    private final StringBuilder endInternalBaseQuery = new StringBuilder(" ISNULL(us.FIRSTNAME, '') AS firstname, inte.STARTDATETIME AS startdate, inte.DURATION AS duration," + "" +
            " inte.COST AS cost, 0 AS countrycode,0 AS areacode,inte.STARTEREXT AS telno,RTRIM(us2.FIRSTNAME+' '+ISNULL(us2.LASTNAME, '')) AS description, " +
            "inte.CALLTYPE AS calltype, case when inte.CALLTYPE = 0 then 'Undefined' when inte.CALLTYPE = 1 then 'Business_Numbers'when inte.CALLTYPE = 2 then 'Site_Number' when inte.CALLTYPE = 3 then 'Personel_Number'when inte.CALLTYPE = 4 then 'Group_Company' when inte.CALLTYPE = 5 then 'Group_Employee'when inte.CALLTYPE = 6 then 'Private_Number' when inte.CALLTYPE = 7 then 'Banned_Number'when inte.CALLTYPE = 8 then 'Unknown' else 'Undefined' end as calltypeStr," + "" +
            "inte.CALLDIRTYPE AS calldirtype, 'Incoming_Internal_Call' AS direction, inte.STARTDATETIME AS startdatetime, inte.ENDUSERID AS userid, CASE WHEN inte.GROUPID != 0 THEN ISNULL(inte.GROUPID, -1) ELSE -1 END AS groupid, inte.ID AS id, ISNULL(CN.HEADER, '') AS telnote, CASE WHEN inte.NOTEID != 0 THEN ISNULL(inte.NOTEID, -1) ELSE -1 END  as noteid " +
            "FROM Internalcalls inte WITH (NOLOCK) LEFT JOIN users us ON inte.ENDUSERID=us.USERID LEFT JOIN users us2 ON inte.STARTERUSERID=us2.USERID LEFT JOIN NewNotes nn ON inte.NOTEID = nn.NOTEID LEFT JOIN CallNoteHeaders CN ON CN.ID=nn.TITLE ");

    // ============ COUNT REPORT SECTIONS ============
    private final StringBuilder countQueryBegin = new StringBuilder("SELECT SUM(tmp.count) AS COUNT, SUM(tmp.duration) AS duration, SUM(tmp.cost) AS cost FROM (SELECT SUM(tmp2.count) AS COUNT, SUM(tmp2.duration) AS duration, SUM(tmp2.cost) AS cost FROM ( ");

    /**
     * Each count branch yields one row (COUNT, duration, cost) for its table and filter, and
     * countQueryBegin's outer SUMs add the branches together.
     */
    private final StringBuilder countOutgoingBaseQuery = new StringBuilder("SELECT COUNT(*) AS COUNT, SUM(oc.DURATION) AS duration, SUM(oc.COST) AS cost FROM Outgoingcalls oc WITH (NOLOCK) ");

    private final StringBuilder countIncomingBaseQuery = new StringBuilder("SELECT COUNT(*) AS COUNT, SUM(ic.DURATION) AS duration, SUM(ic.COST) AS cost FROM Incomingcalls ic WITH (NOLOCK) ");


    /**
     * Counts internal calls from the starter side; it is paired with getInternalStarter() so it
     * matches starterInternalBaseQuery.
     */
    private final StringBuilder countInternalStarterBaseQuery = new StringBuilder("SELECT COUNT(*) AS COUNT, SUM(ints.DURATION) AS duration, SUM(ints.COST) AS cost FROM Internalcalls ints WITH (NOLOCK) ");

    /**
     * Receiver-side count, paired with getInternalEnd() to match endInternalBaseQuery.
     */
    private final StringBuilder countInternalEndBaseQuery = new StringBuilder("SELECT COUNT(*) AS COUNT, SUM(inte.DURATION) AS duration, SUM(inte.COST) AS cost FROM Internalcalls inte WITH (NOLOCK) ");

    /**
     * Returns one page of calls: builds the list SQL and maps every row into a
     * SummaryAllCallEntity.
     */
    @Override
    public List<SummaryAllCallEntity> getCallList(CallListReportNuxtRequest request) {


        StringBuilder query = this.reportDirectionQueryDelegator(request);

        // startDate and startDateTime are both read from the startdatetime column, and callNote is
        // always set to "". groupId becomes a string, so a missing group shows as "-1".
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> SummaryAllCallEntity.builder()
                .firstName(resultSet.getString("firstname"))
                .startDate(resultSet.getString("startdatetime"))
                .duration(resultSet.getString("duration"))
                .cost(resultSet.getString("cost"))
                .countryCode(resultSet.getString("countrycode"))
                .areaCode(resultSet.getString("areacode"))
                .telNo(resultSet.getString("telno"))
                .telNote(resultSet.getString("telnote"))
                .description(resultSet.getString("description"))
                .callType(resultSet.getInt("calltype"))
                .callDirType(resultSet.getInt("calldirtype"))
                .direction(resultSet.getString("direction"))
                .callNote("")
                .startDateTime(resultSet.getString("startdatetime"))
                .userId(resultSet.getLong("userid"))
                .groupId(String.valueOf(resultSet.getInt("groupid")))
                .callId(resultSet.getInt("id"))
                .noteId(resultSet.getInt("noteid"))
                .build());
    }

    /**
     * Returns the totals for the same filter and direction as getCallList, with no TOP, ORDER BY
     * or paging.
     */
    @Override
    public CountsOfReports getTotal(CallListReportNuxtRequest request) {

        StringBuilder query = this.reportCountDirectionQueryDelegator(request);

        // queryForObject needs exactly one row, and the outer SUM always returns one. When no
        // calls match, SUM is NULL and getLong/getDouble turn SQL NULL into 0, so totals come back
        // as 0 rather than null.
        return jdbcTemplate.queryForObject(query.toString(), (resultSet, rowNum) ->
                CountsOfReports.builder()
                        .callCount(resultSet.getLong("COUNT"))
                        .duration(resultSet.getLong("duration"))
                        .cost(resultSet.getDouble("cost"))
                        .build());
    }

    /**
     * Count query builder; its direction and internal-call rules must stay in step with
     * reportDirectionQueryDelegator, or the totals will not match the listed rows.
     */
    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {

        // Internal calls are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also agrees.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        switch (request.getDirection()) {
            case 0:
                // Direction 0 adds incoming and outgoing, plus both internal sides if enabled,
                // before closing the tmp tables.
                countQuery.append(clauses.getWithData()).append(countQueryBegin)
                        .append(countIncomingBaseQuery).append(clauses.getIncoming())
                        .append(union).append(countOutgoingBaseQuery).append(clauses.getOutgoing());
                if (includeInternal) {
                    countQuery.append(union).append(countInternalStarterBaseQuery).append(clauses.getInternalStarter())
                            .append(union).append(countInternalEndBaseQuery).append(clauses.getInternalEnd());
                }
                countQuery.append(countQueryEnd);
                break;
            case 1:
                // Direction 1 pairs outgoing calls with the starter side of internal calls, so
                // calls the user started count as outgoing.
                countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countOutgoingBaseQuery).append(clauses.getOutgoing());
                if (includeInternal) {
                    countQuery.append(union).append(countInternalStarterBaseQuery).append(clauses.getInternalStarter());
                }
                countQuery.append(countQueryEnd);
                break;
            case 2:
                // Direction 2 pairs incoming calls with the receiver side of internal calls.
                countQuery.append(clauses.getWithData()).append(countQueryBegin).append(countIncomingBaseQuery).append(clauses.getIncoming());
                if (includeInternal) {
                    countQuery.append(union).append(countInternalEndBaseQuery).append(clauses.getInternalEnd());
                }countQuery.append(countQueryEnd);
                break;
            default:
                // Any other direction leaves the query empty, with no opening or closing
                // fragments.
                countQuery = new StringBuilder();
                break;
        }
        // Archive rewriting runs on the complete text, after countQueryEnd has been appended.
        countQuery = utility.turnQueryIntoArchive(countQuery, request);
        getLogger().debug("QUERY:: " + countQuery.toString());

        return countQuery;
    }

    /**
     * Create ListReport queryBase depending on Direction and limit params.
     *
     * @param request ListReportRequest parameters
     * @return StringBuilder full sql query
     */
    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request) {

        // Each branch must return enough rows to cover every page up to the one requested. With no
        // top, perPage 20 and page 3 give TOP 60, so each branch keeps its best 60 rows and the
        // union holds all candidates for rows 41 to 60. A non-null top replaces this value.
        int topNumber = Objects.nonNull(request.getTop()) ? request.getTop() : request.getPerPage() * request.getPage();


        StringBuilder topQuery = new StringBuilder("TOP ").append(topNumber);

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        StringBuilder query = new StringBuilder();

        // The sort value may carry a leading "-" for descending. tempSort drops it so the switch
        // in orderByClauseForListReport can match the bare field name, while the ASC/DESC choice
        // is read again from request.getSort(); for example, "-cost" gives " cost DESC".
        String tempSort = request.getSort();

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        String rn = String.valueOf(((request.getPage() - 1) * request.getPerPage()));
        //Outside Query Beginning
        query.append(clauses.getWithData());
        // The outer layer is SELECT * FROM ( SELECT <queryBegin columns> FROM ( followed by the
        // branches; queryEndAndOrderBy later closes both levels.
        query.append(select).append("* FROM (").append(select).append(queryBegin);
        //Inside Query Beginning
        switch (request.getDirection()) {
            case 0://Rapor bütün aramların listesini getirecek. Hem Incoming Hemde Outgoing
                // Each branch has its own TOP and an ORDER BY using the same sort as the outer
                // query, so TOP keeps the rows that rank first under that sort and the outer
                // OFFSET/FETCH picks the right slice from their union.
                query.append(select).append(topQuery).append(incomingBaseQuery).append(clauses.getIncoming()).append(orderBy).append(orderByClauseForListReport(request, tempSort))
                        .append(union).append(select).append(topQuery).append(outgoingBaseQuery).append(clauses.getOutgoing()).append(orderBy).append(orderByClauseForListReport(request, tempSort));
                if (includeInternal) {
                    query.append(union).append(select).append(topQuery).append(starterInternalBaseQuery).append(clauses.getInternalStarter()).append(orderBy).append(orderByClauseForListReport(request, tempSort))
                            .append(union).append(select).append(topQuery).append(endInternalBaseQuery).append(clauses.getInternalEnd()).append(orderBy).append(orderByClauseForListReport(request, tempSort));
                }
                //If Internal query exist on request.
                break;
            case 1://Rapor giden aramaları getirecek.
                // Direction 1 lists outgoing calls plus, if enabled, internal calls from the
                // starter side, the same pairing the count query uses.
                query.append(select).append(topQuery).append(outgoingBaseQuery).append(clauses.getOutgoing()).append(orderBy).append(orderByClauseForListReport(request, tempSort));
                if (includeInternal) {
                    query.append(union).append(select).append(topQuery).append(starterInternalBaseQuery).append(clauses.getInternalStarter()).append(orderBy).append(orderByClauseForListReport(request, tempSort));
                }
                break;
            case 2://Rapor gelen aramaları getirecek.
                // Direction 2 lists incoming calls plus, if enabled, internal calls from the
                // receiver side.
                query.append(select).append(topQuery).append(incomingBaseQuery).append(clauses.getIncoming()).append(orderBy).append(orderByClauseForListReport(request, tempSort));
                if (includeInternal) {
                    query.append(union).append(select).append(topQuery).append(endInternalBaseQuery).append(clauses.getInternalEnd()).append(orderBy).append(orderByClauseForListReport(request, tempSort));
                }
                break;
            default://check request paramater.
                // Any other direction throws away the outer prefix already appended, so the text
                // that follows starts without its SELECT.
                query = new StringBuilder();
                break;
        }
        Long reportConst = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());


        //(sorgu sonu) SORT

        boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) && request.getPerPage() * request.getPage() > request.getTop();
        // The final sort runs over the unioned rows, and ReportHelper decides how many rows to
        // skip and return.
        query.append(queryEndAndOrderBy).append(this.orderByClauseForListReport(request, tempSort))
                .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

        // Archive rewriting comes after paging has been appended, so it works on the full
        // statement.
        query = utility.turnQueryIntoArchive(query, request);

        getLogger().debug("QUERYMAIN:: " + query.toString());

        return query;
    }

    /**
     * Maps a UI sort field to ORDER BY columns and direction, using columns that exist both in the
     * inner branches and in the outer alias. A null sort becomes "" and falls to the default
     * without reading request.getSort(). Every named case calls request.getSort().startsWith, so
     * it relies on the request still holding the original sort string.
     */
    public static StringBuilder orderByClauseForListReport(CallListReportNuxtRequest request, String sort) {

        StringBuilder orderByBuild = new StringBuilder();
        switch (Objects.toString(sort, "")) {
            case "callDirection":
                orderByBuild.append(" direction ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callDate":
                orderByBuild.append(" startdatetime ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "note":
                orderByBuild.append("telnote ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "nameSurname":
                orderByBuild.append(" firstname ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "description":
                orderByBuild.append(" description ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "number":
                // The direction keyword attaches only to telno, so countrycode and areacode always
                // sort in ascending order.
                orderByBuild.append(" countrycode, areacode, telno ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callTypeString":
                orderByBuild.append(" calltypeStr ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderByBuild.append(" duration ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderByBuild.append(" cost ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;

            // Unknown or missing fields sort newest first, whatever the "-" prefix.
            default:
                orderByBuild.append(" startdatetime desc");
                break;
        }
        return orderByBuild;
    }


    /**
     * Spring fills these dependencies through the constructor; they are kept in plain fields for
     * the query methods above.
     */
    public SummaryAllCallNuxtRepository(final JdbcTemplate jdbcTemplate, final IPropertiesService propertiesService,
                                        final NamedParameterJdbcTemplate namedParameterJdbcTemplate, final ReportUtility utility) {
        this.jdbcTemplate = jdbcTemplate;
        this.propertiesService = propertiesService;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.utility = utility;
    }
}
