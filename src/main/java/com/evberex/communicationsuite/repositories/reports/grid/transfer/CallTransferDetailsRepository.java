/*
 * Builds and runs one SQL Server batch that lists the legs of transferred calls, sorted and paged,
 * from either the incoming or the outgoing call table. getCallTransfer has
 * transferCallsQueryBuilder join the fixed SQL pieces held in the fields with where clauses from
 * CallTransferFilter. It then gives the temp tables names unique to the request, runs the batch
 * through JdbcTemplate, maps each row to a CallTransferEntity and drops the temp tables. Inside
 * the batch, a caller-name lookup table is filled first, then the matching calls are copied into
 * #REC, and then #REC is grouped and windowed to compute per-call totals and the row number used
 * for paging.
 */
package com.evberex.communicationsuite.repositories.reports.grid.transfer;

import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.filters.reports.CallTransferFilter;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer.ICallTransferDetailsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CallTransferDetailsRepository implements ICallTransferDetailsRepository, LoggerSupport {

    /**
     * Set once by the constructor and used both for the report query and for the follow-up
     * temp-table drops.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Fills a lookup of display name per GROUPID. It is dropped first, so a leftover table of the
     * same name cannot make SELECT INTO fail. Telnumbers rows get PRIORITY 1 and users get 2, and
     * only ROWNO = 1 is kept. So when a GROUPID matches both a phone-number group and a USERID,
     * the number's description or formatted number wins over the person's name.
     */
    private final StringBuilder userGroupIdDefinition = new StringBuilder(" IF OBJECT_ID(N'tempdb..#tmpUserGroupIdDefinition') IS NOT NULL BEGIN DROP TABLE #tmpUserGroupIdDefinition END " +
            "SELECT * " +
            "INTO #tmpUserGroupIdDefinition " +
            "FROM ( " +
            "SELECT GROUPID, ROW_NUMBER() OVER (PARTITION BY GROUPID ORDER BY PRIORITY) ROWNO, CALLER " +
            "FROM " +
            "( SELECT USERID GROUPID, 2 PRIORITY, FIRSTNAME+CASE WHEN LASTNAME IS NOT NULL THEN ' '+LASTNAME ELSE '' END CALLER " +
            "FROM USERS " +
            "UNION ALL " +
            "SELECT GROUPID, 1 PRIORITY, MAX(ISNULL(DESCRIPTION, CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO))) CALLER " +
            "FROM Telnumbers WHERE GROUPID IS NOT NULL " +
            "GROUP BY GROUPID) A) B WHERE ROWNO = 1 ");

    /**
     * Guarded by OBJECT_ID, so it is harmless both before #REC exists and after it has already
     * been dropped.
     */
    private final StringBuilder dropRecTmpT = new StringBuilder(" IF OBJECT_ID(N'tempdb..#REC') IS NOT NULL BEGIN DROP TABLE #REC END ");

    private final StringBuilder dropUserGroupIdDefinitionTmpT =  new StringBuilder(" IF OBJECT_ID(N'tempdb..#tmpUserGroupIdDefinition') IS NOT NULL BEGIN DROP TABLE #tmpUserGroupIdDefinition END ");

    /**
     * Copies matching incoming calls into #REC with direction 2. When no lookup name exists and
     * GROUPID is not '-', the caller is built from character ranges of GROUPID: characters 2–3,
     * then 4–6 in parentheses, then 7–13, prefixed with '+'. The opening "FROM (" is closed later
     * by " ) counts ".
     */
    private final StringBuilder incomingSelect =
            new StringBuilder(" SELECT * " +
            "INTO #REC " +
            "FROM ( SELECT 2 AS direction, ic.PBXCALLID AS pbxcid, ic.EXT AS EXT, "+
            " us.FIRSTNAME AS username, " +
            "dept.DEPARTMENTNAME AS departmentname, " +
            "si.SITENAME AS sitename, " +
            "ic.HUNTGROUPID AS HUNTGROUPID, " +
            "ic.USERID AS USERID, " +
            "ic.DEPARTMENTID AS DEPARTMENTID, " +
            "ic.STARTERSITEID AS SITEID, " +
            "ic.COMPANYID AS COMPANYID, " +
            "ic.STARTDATETIME AS startdate, " +
            "ic.ENDDATETIME AS enddate, " +
            "ic.DURATION AS duration, " +
            "ic.LEGORDER, " +
            "ic.SITE1ST, " +
            "ic.LEGCOUNT, " +
                    "ISNULL(C.CALLER, CASE WHEN ic.GROUPID != '-' THEN CONCAT('+', " +
                            " SUBSTRING(cast(ic.GROUPID as varchar), 2, 2), " +
                            " ' (', " +
                            " SUBSTRING(cast(ic.GROUPID as varchar), 4, 3), " +
                            " ') ', " +
                            " SUBSTRING(cast(ic.GROUPID as varchar), 7, 7)) ELSE 'Tanımsız' END) caller, " +
                    "ic.CALLTYPE " +
            "FROM Incomingcalls ic WITH (NOLOCK) ");

    /**
     * Ends with "WHERE ", so the filter text appended after it must begin with a condition, not a
     * keyword. The lookup join uses the unsuffixed temp name, which is renamed together with the
     * rest of the batch.
     */
    private final StringBuilder joinTablesForIncoming =
            new StringBuilder(" LEFT JOIN Users us ON ic.USERID = us.USERID " +
            "LEFT JOIN Department dept ON ic.DEPARTMENTID = dept.DEPARTMENTID " +
            "LEFT JOIN Sites si ON ic.STARTERSITEID = si.SITEID " +
                    "LEFT JOIN #tmpUserGroupIdDefinition C ON ic.GROUPID = C.GROUPID " +
                    "WHERE ");

    /**
     * Same shape as incomingSelect but reads Outgoingcalls and tags the rows with direction 1.
     * Both must keep identical column lists, because the grouping query reads #REC by those names.
     */
    private final StringBuilder outgoingSelect  =
            new StringBuilder(" SELECT * " +
            "INTO #REC " +
            "FROM ( " +
            "SELECT 1 AS direction, oc.PBXCALLID AS pbxcid, oc.EXT AS EXT, " +
            " us.FIRSTNAME AS username, " +
            "dept.DEPARTMENTNAME AS departmentname, " +
            "si.SITENAME AS sitename, " +
            "oc.HUNTGROUPID AS HUNTGROUPID, " +
            "oc.USERID AS USERID, " +
            "oc.DEPARTMENTID AS DEPARTMENTID, " +
            " oc.STARTERSITEID AS SITEID, " +
            " oc.COMPANYID AS COMPANYID, " +
            " oc.STARTDATETIME AS startdate, " +
            " oc.ENDDATETIME AS enddate, " +
            " oc.DURATION AS duration, " +
            " oc.LEGORDER, " +
            "oc.SITE1ST, " +
            "oc.LEGCOUNT, " +
                    "ISNULL(C.CALLER, CASE WHEN oc.GROUPID != '-' THEN CONCAT('+', " +
                    " SUBSTRING(cast(oc.GROUPID as varchar), 2, 2), " +
                    " ' (', " +
                    " SUBSTRING(cast(oc.GROUPID as varchar), 4, 3), " +
                    " ') ', " +
                    " SUBSTRING(cast(oc.GROUPID as varchar), 7, 7)) ELSE 'Tanımsız' END) caller, " +
                    "oc.CALLTYPE " +
            " FROM Outgoingcalls oc WITH (NOLOCK) ");

    private final StringBuilder joinTablesForOutgoing = new StringBuilder(
            " LEFT JOIN Users us " +
            " ON oc.USERID = us.USERID " +
            " LEFT JOIN Department dept " +
            " ON oc.DEPARTMENTID = dept.DEPARTMENTID " +
            " LEFT JOIN Sites si " +
            " ON oc.STARTERSITEID = si.SITEID " +
            " LEFT JOIN #tmpUserGroupIdDefinition C ON oc.GROUPID = C.GROUPID " +
            "WHERE ");

    /**
     * Opens the paged outer query. COUNT(*) OVER () gives every returned row the total number of
     * filtered rows before paging, which is mapped to rowCount.
     */
    private final StringBuilder callTransferSelect = new StringBuilder(
            " SELECT  *  FROM (" +
            "SELECT COUNT(*) OVER () AS count, " +
            " ROW_NUMBER() OVER ");

    private final StringBuilder orderBy = new StringBuilder("  (ORDER BY ");

    /**
     * Windowed values are partitioned by pbxcid, so they cover all legs of one call. For example,
     * legs from 10:00:00–10:01:00 and 10:01:05–10:03:00 give a rootstartdate of 10:00:00 and a
     * totalduration of 180 seconds, while totallegduration sums the stored leg durations.
     */
    private final StringBuilder callTransferFrom = new StringBuilder("  A.*  FROM (" +
            "SELECT direction, p.pbxcid, p.LEGORDER, p.LEGCOUNT, username AS users, p.departmentname, p.sitename, EXT, MIN(p.startdate) OVER (PARTITION BY pbxcid) AS rootstartdate, " +
            "MIN(p.startdate) AS startdate, MAX(p.enddate) AS enddate, SUM(p.duration) AS duration, " +
            "SUM(duration) OVER (PARTITION BY pbxcid) AS totallegduration, " +
            "DATEDIFF(SS, MIN(p.startdate) OVER (PARTITION BY pbxcid), MAX(p.enddate) OVER (PARTITION BY pbxcid))  AS totalduration, " +
                    "MAX(p.caller) AS caller " +
            "FROM #REC p " +
            "GROUP BY p.pbxcid, direction, p.LEGCOUNT, p.LEGORDER, username, departmentname, sitename, EXT, p.startdate, p.enddate, p.duration ");

    /**
     * Returns an empty list instead of throwing when the batch fails; the failing SQL is logged at
     * error level.
     */
    @Override
    public List<CallTransferEntity> getCallTransfer(CallTransferReportRequest callTransferRequest) {

        StringBuilder queryBuilder = transferCallsQueryBuilder(callTransferRequest);
        // Temp table names get a timestamp suffix so concurrent requests do not collide
        String currentTimeStamp = Long.toString(System.currentTimeMillis());
        // The suffix must be applied to the whole batch at once, because the create, join and read
        // statements all refer to the same names.
        String query = queryBuilder.toString().replace("#REC", "#REC".concat(currentTimeStamp))
                .replace("#tmpUserGroupIdDefinition", "#tmpUserGroupIdDefinition".concat(currentTimeStamp));
        getLogger().debug("QUERY:: ".concat(query));
        try {
            List<CallTransferEntity> callTransferEntities = jdbcTemplate.query(query, (resultSet, rowNum) -> CallTransferEntity.builder().direction(resultSet.getInt("direction"))
                    .telNo(resultSet.getString("caller")).legCount(resultSet.getLong("LEGCOUNT")).legOrder(resultSet.getLong("LEGORDER"))
                    .startDate(resultSet.getString("startdate")).endDate(resultSet.getString("enddate")).duration(resultSet.getLong("duration"))
                    .userDiagram(resultSet.getString("users")).siteName(resultSet.getString("sitename")).departmentName(resultSet.getString("departmentname"))
                    .extension(resultSet.getString("EXT")).totalLegDuration(resultSet.getLong("totallegduration"))
                    .totalDuration(resultSet.getLong("totalduration")).pbxCallId(resultSet.getString("pbxcid"))
                    .rowCount(resultSet.getInt("count")).build());
            // Drops run on both paths because the temp tables live on past the query. The drop
            // statements get the same suffix so they target this request's tables.
            dropTmpTs(currentTimeStamp);
            return callTransferEntities;
        } catch (Exception e) {
            dropTmpTs(currentTimeStamp);
            getLogger().error("Unexpected Exception Occured While Running the QUERY:: ".concat(query));
            return new ArrayList<>();
        }

    }

    /**
     * Each drop is its own update call and is guarded by OBJECT_ID, so tables that were never
     * created do not raise an error.
     */
    private void dropTmpTs(String currentTimeStamp) {
        this.jdbcTemplate.update(dropRecTmpT.toString().replace("#REC", "#REC".concat(currentTimeStamp)));
        this.jdbcTemplate.update(dropUserGroupIdDefinitionTmpT.toString().replace("#tmpUserGroupIdDefinition", "#tmpUserGroupIdDefinition".concat(currentTimeStamp)));
    }

    /**
     * Order matters in the batch: the lookup table must exist before #REC joins it, and #REC must
     * be filled before the grouping query reads it.
     */
    private StringBuilder transferCallsQueryBuilder(CallTransferReportRequest callTransferRequest) {

        // Copies the field, so appending never changes the shared template used by later requests.
        StringBuilder groupIdDefinition = new StringBuilder(userGroupIdDefinition);
        // Only direction 1 selects outgoing calls; any other value, including 0, selects incoming
        // ones.
        if (callTransferRequest.getDirection() == 1) {
            StringBuilder outgoing = outgoingQueryBuilder(callTransferRequest, CallTransferFilter.createWhereClause(callTransferRequest, "oc"));
            StringBuilder transfer = callTransferQueryBuilder(callTransferRequest, CallTransferFilter.transferReportWhereClause(callTransferRequest));
            // " ) counts " closes the derived table opened in outgoingSelect and gives it the
            // alias SQL Server requires.
            return groupIdDefinition.append(outgoing).append(" ) counts ").append(transfer);
        } else {
            StringBuilder incoming = incomingQueryBuilder(callTransferRequest, CallTransferFilter.createWhereClause(callTransferRequest, "ic"));
            StringBuilder transfer = callTransferQueryBuilder(callTransferRequest, CallTransferFilter.transferReportWhereClause(callTransferRequest));
            incoming.append(" ) counts ").append(transfer);
            return groupIdDefinition.append(incoming);
        }
    }

    /**
     * Starts with the #REC drop, so a leftover #REC of the same name does not block SELECT INTO;
     * the appended where text comes from getIncoming.
     */
    private StringBuilder incomingQueryBuilder(CallTransferReportRequest callTransferRequest, CallReportWhereClauses callReportWhereClauses) {
        StringBuilder incomingQuery = new StringBuilder(dropRecTmpT);
        incomingQuery.append(incomingSelect)
                .append(joinTablesForIncoming)
                .append(callReportWhereClauses.getIncoming());
        return incomingQuery;
    }

    /**
     * Mirror of incomingQueryBuilder, using getOutgoing with the "oc" alias.
     */
    private StringBuilder outgoingQueryBuilder(CallTransferReportRequest callTransferRequest, CallReportWhereClauses callReportWhereClauses) {
        StringBuilder outgoingQuery = new StringBuilder(dropRecTmpT);
        outgoingQuery.append(outgoingSelect)
                .append(joinTablesForOutgoing)
                .append(callReportWhereClauses.getOutgoing());
        return outgoingQuery;
    }


    /**
     * Wraps the grouped #REC rows twice. The inner alias A lets transferWhereClause filter on
     * computed columns such as totalduration, and the outer alias B lets paging filter on ROWNO.
     */
    private StringBuilder callTransferQueryBuilder(CallTransferReportRequest callTransferRequest, StringBuilder transferWhereClause) {
        // Exclusive upper bound of the page. For example, start 20 and length 10 select ROWNO 21
        // through 30.
        int rowNo = callTransferRequest.getStart() + callTransferRequest.getLength();
        StringBuilder callTransfer = new StringBuilder(callTransferSelect);
        callTransfer.append(orderBy)
                .append(orderByClause(callTransferRequest.getOrderColumnIndex(), callTransferRequest.getOrderSortKeyword()))
                .append(") AS ROWNO, ")
                .append("  ")
                .append(callTransferFrom)
                .append(" ) A ")
                .append(transferWhereClause)
                .append(") B  ")
                .append("WHERE B.ROWNO > ").append(callTransferRequest.getStart())
                .append(" AND B.ROWNO <= ").append(rowNo).append(" ");
        return callTransfer;
    }

    /**
     * Allows the sort keyword into the SQL only after it matches asc or desc, ignoring case;
     * otherwise it falls back to newest call first. Every branch ends with pbxcid and LEGORDER, so
     * legs of one call stay together and in leg order.
     */
    public static StringBuilder orderByClause(Integer orderColumnIndex, String orderSortKeyword){
        StringBuilder orderByBuild = new StringBuilder();
        // A missing column index means the default sort, whatever keyword was sent.
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" rootstartdate desc ").append(", pbxcid, LEGORDER ");
        } else {
            if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
                // Indexes 1 to 4 map to caller, totalduration, totallegduration and LEGCOUNT.
                switch (orderColumnIndex) {
                    case 1:
                        orderByBuild.append(" caller ").append(orderSortKeyword).append(", pbxcid, LEGORDER ");
                        break;
                    case 2:
                        orderByBuild.append(" totalduration ").append(orderSortKeyword).append(", pbxcid, LEGORDER ");
                        break;
                    case 3:
                        orderByBuild.append(" totallegduration ").append(orderSortKeyword).append(", pbxcid, LEGORDER ");
                        break;
                    case 4:
                        orderByBuild.append(" LEGCOUNT ").append(orderSortKeyword).append(", pbxcid, LEGORDER ");
                        break;
                    // Any other index, such as 0 or 7, sorts by rootstartdate in the requested
                    // direction.
                    default:
                        orderByBuild.append(" rootstartdate ").append(orderSortKeyword).append(", pbxcid, LEGORDER ");
                }
            } else {
                // An invalid or missing keyword ignores the column index and uses the default
                // sort.
                orderByBuild.append(" rootstartdate desc ").append(", pbxcid, LEGORDER ");
            }
        }
        return orderByBuild;
    }

    /**
     * Receives JdbcTemplate by constructor injection.
     */
    public CallTransferDetailsRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
