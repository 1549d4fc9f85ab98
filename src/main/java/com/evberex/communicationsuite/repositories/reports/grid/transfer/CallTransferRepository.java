/*
 * Builds and runs SQL Server batches for the call transfer report: a paged list of transferred
 * calls, a count of calls per leg count, and a split of calls into single-leg, same-site and
 * cross-site counts. Each public method asks a private builder for one batch string, logs it and
 * maps the rows through JdbcTemplate. Every batch runs three steps in order: fill
 * #tmpUserGroupIdDefinition with a display name per group id, fill #REC with one row per call leg,
 * then run a report SELECT that groups #REC by PBX call id. The StringBuilder fields are fixed SQL
 * fragments that are only read; builders copy them into new builders, so requests never change
 * them. Filter text from CallTransferFilter is pasted in between the fragments.
 */
package com.evberex.communicationsuite.repositories.reports.grid.transfer;

import com.evberex.communicationsuite.models.entities.reports.grid.transfer.CallTransferEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferCallPieChartEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.transfer.TransferOrganizationPieChartEntity;
import com.evberex.communicationsuite.models.filters.reports.CallTransferFilter;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer.ICallTransferRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository bean whose only fields are the injected JdbcTemplate and constant SQL fragments, so
 * nothing is carried from one request to the next.
 */
@Repository
public class CallTransferRepository implements ICallTransferRepository, LoggerSupport {

    /**
     * Set once by the constructor and used by all three query methods.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * internalQueryBuilder puts a literal direction value right after this keyword.
     */
    private final StringBuilder select = new StringBuilder(" SELECT ");
    /**
     * UNION ALL keeps both copies when a leg matches both the plain select and the hunt-group
     * select.
     */
    private final StringBuilder union = new StringBuilder(" UNION ALL ");

    /**
     * Maps each GROUPID to one display name. User ids contribute first name plus optional last
     * name with priority 2. Telnumbers contributes the description, or a '+CC (AREA) NUMBER' text
     * when DESCRIPTION is null, with priority 1. ROW_NUMBER ordered by PRIORITY and the ROWNO = 1
     * filter keep one row per id, so when a user id equals a telephone group id the telephone name
     * wins. Dropping the table first keeps SELECT INTO from failing when a table of that name
     * already exists for the session.
     */
    private final StringBuilder userGroupIdDefinition = new StringBuilder(" IF OBJECT_ID(N'tempdb..#tmpUserGroupIdDefinition') IS NOT NULL BEGIN DROP TABLE #tmpUserGroupIdDefinition END "
            + "SELECT * INTO #tmpUserGroupIdDefinition FROM ( "
            + "SELECT GROUPID, ROW_NUMBER() OVER (PARTITION BY GROUPID ORDER BY PRIORITY) ROWNO, CALLER FROM ( "
            + "SELECT USERID GROUPID, 2 PRIORITY, FIRSTNAME+CASE WHEN LASTNAME IS NOT NULL THEN ' '+LASTNAME ELSE '' END CALLER FROM USERS "
            + "UNION ALL SELECT GROUPID, 1 PRIORITY, MAX(ISNULL(DESCRIPTION, CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO))) CALLER "
            + "FROM Telnumbers WHERE GROUPID IS NOT NULL GROUP BY GROUPID) A) B WHERE ROWNO = 1 ");

    /**
     * Opens the derived table that feeds #REC. The parenthesis stays open until ') counts' is
     * appended, either by internalQueryBuilder or by the callers right after the incoming or
     * outgoing part. #REC is dropped first for the same reason as the group-name table.
     */
    private final StringBuilder with = new StringBuilder( " IF OBJECT_ID(N'tempdb..#REC') IS NOT NULL BEGIN DROP TABLE #REC END SELECT * INTO #REC FROM ( ");

    /**
     * Incoming legs are tagged direction 2. The username expression from getTransferListPattern
     * goes between this text and incomingColumns.
     */
    private final StringBuilder incomingSelect =
            new StringBuilder(" SELECT 2 AS direction, ic.PBXCALLID AS pbxcid, ");

    /**
     * Every leg source yields the same columns in the same order, which UNION ALL and SELECT *
     * INTO #REC need. caller takes the name from #tmpUserGroupIdDefinition. Failing that, it
     * formats the GROUPID text from characters 2-3, 4-6 and 7-13, so '0123456789012' becomes '+12
     * (345) 6789012', and '-' gives the fixed label.
     */
    private final StringBuilder incomingColumns =
            new StringBuilder("  ic.EXT AS EXT,  ic.HUNTGROUPID AS HUNTGROUPID, " +
                    "ic.USERID AS USERID, ic.DEPARTMENTID AS DEPARTMENTID, " +
                    "ic.STARTERSITEID AS SITEID, ic.COMPANYID AS COMPANYID, " +
                    "ic.STARTDATETIME AS startdate, ic.ENDDATETIME AS enddate, ic.DURATION AS duration, " +
                    "ic.PBXCALLID AS transfercount, ic.LEGORDER, ic.SITE1ST, ic.LEGCOUNT, " +
                    "ISNULL(C.CALLER, CASE WHEN ic.GROUPID != '-' THEN " +
                    "CONCAT('+',  SUBSTRING(cast(ic.GROUPID as varchar), 2, 2), " +
                    " ' (',  SUBSTRING(cast(ic.GROUPID as varchar), 4, 3), " +
                    " ') ',  SUBSTRING(cast(ic.GROUPID as varchar), 7, 7)) ELSE 'Tanımsız' END) caller, ic.CALLTYPE " +
                    "FROM Incomingcalls ic WITH (NOLOCK) ");

    /**
     * Added only when timeType is 1 or 2. The INNER JOIN drops legs whose USERID has no WorkTimes
     * row of UnitType 1, and it supplies the wt.WORKDAYS that checkCallDays reads.
     */
    private final StringBuilder checkWorkTimeForIncoming =
            new StringBuilder(" INNER JOIN (SELECT * FROM WorkTimes WHERE UnitType = 1) wt " +
                    "on wt.UnitType = 1 AND wt.UNITID = ic.USERID ");

    /**
     * Joins users, departments and sites of the leg itself. The text ends with WHERE, so the
     * incoming where clause appended next must be a complete, non-empty condition.
     */
    private final StringBuilder joinTablesForIncoming =
            new StringBuilder(" LEFT JOIN Users us " +
                    "ON ic.USERID = us.USERID " +
                    "LEFT JOIN Department dept " +
                    "ON ic.DEPARTMENTID = dept.DEPARTMENTID " +
                    "LEFT JOIN Sites si " +
                    "ON ic.STARTERSITEID = si.SITEID " +
                    "LEFT JOIN #tmpUserGroupIdDefinition C ON ic.GROUPID = C.GROUPID " +
                    "WHERE ");

    /**
     * Turns the DATEPART weekday number into a digit and looks for it in wt.WORKDAYS: dw 2 gives
     * ((2+5)%7)+1 = 1, and dw 1 gives 7. CHARINDEX returns the digit's position or 0, so builders
     * append '> 0' for timeType 1 (day listed) and '= 0' for timeType 2 (day not listed). This
     * text relies on the wt join, which is added under the same condition.
     */
    private final StringBuilder checkCallDays =
            new StringBuilder(" AND CHARINDEX(CAST((((DATEPART(dw, STARTDATETIME) + 5) % 7) + 1) AS varchar), wt.WORKDAYS, 0) ");

    /**
     * Hunt-group variant: person, department and site come from the HuntGroups row rather than
     * from the leg. The WHERE already holds HUNTGROUPID > 0 followed by AND, so the appended
     * clause is combined with that test.
     */
    private final StringBuilder joinHuntTableForIncoming =
            new StringBuilder(" JOIN HuntGroups hg " +
                    "ON ic.HUNTGROUPID = hg.HUNTGROUPID " +
                    "LEFT JOIN Users us ON hg.USERID = us.USERID " +
                    "LEFT JOIN Department dept ON hg.DEPARTMENTID = dept.DEPARTMENTID " +
                    "LEFT JOIN Sites si ON hg.SITEID = si.SITEID " +
                    "LEFT JOIN #tmpUserGroupIdDefinition C ON ic.GROUPID = C.GROUPID " +
                    "WHERE ic.HUNTGROUPID > 0 AND ");

    /**
     * Outgoing legs are tagged direction 1, the same value a request uses to select outgoing
     * calls.
     */
    private final StringBuilder outgoingSelect =
            new StringBuilder(" SELECT 1 AS direction, oc.PBXCALLID AS pbxcid, ");

    /**
     * Must stay column for column aligned with incomingColumns and internalColumns, because
     * internal rows are unioned after these into the one #REC table.
     */
    private final StringBuilder outgoingColumns =
            new StringBuilder("  oc.EXT AS EXT,  oc.HUNTGROUPID AS HUNTGROUPID, " +
                    "oc.USERID AS USERID, oc.DEPARTMENTID AS DEPARTMENTID, " +
                    " oc.STARTERSITEID AS SITEID,  oc.COMPANYID AS COMPANYID, " +
                    " oc.STARTDATETIME AS startdate,  oc.ENDDATETIME AS enddate, " +
                    " oc.DURATION AS duration,  oc.PBXCALLID AS transfercount, " +
                    " oc.LEGORDER, oc.SITE1ST, oc.LEGCOUNT, " +
                    "ISNULL(C.CALLER, CASE WHEN oc.GROUPID != '-' THEN " +
                    "CONCAT('+',  SUBSTRING(cast(oc.GROUPID as varchar), 2, 2), " +
                    " ' (',  SUBSTRING(cast(oc.GROUPID as varchar), 4, 3), " +
                    " ') ',  SUBSTRING(cast(oc.GROUPID as varchar), 7, 7)) ELSE 'Tanımsız' END) caller, oc.CALLTYPE " +
                    " FROM Outgoingcalls oc WITH (NOLOCK) ");

    /**
     * Same work-time rule as for incoming legs, keyed on oc.USERID.
     */
    private final StringBuilder checkWorkTimeForOutgoing =
            new StringBuilder(" INNER JOIN (SELECT * FROM WorkTimes WITH (NOLOCK) WHERE UnitType = 1) wt " +
                    "on wt.UnitType = 1 AND wt.UNITID = oc.USERID ");

    /**
     * Ends with WHERE, so getOutgoing() must supply the whole condition.
     */
    private final StringBuilder joinTablesForOutgoing =
            new StringBuilder(" LEFT JOIN Users us " +
                    " ON oc.USERID = us.USERID " +
                    " LEFT JOIN Department dept " +
                    " ON oc.DEPARTMENTID = dept.DEPARTMENTID " +
                    " LEFT JOIN Sites si " +
                    " ON oc.STARTERSITEID = si.SITEID " +
                    " LEFT JOIN #tmpUserGroupIdDefinition C ON oc.GROUPID = C.GROUPID " +
                    "WHERE ");

    private final StringBuilder joinHuntTableForOutgoing =
            new StringBuilder(" JOIN HuntGroups hg " +
                    " ON oc.HUNTGROUPID = hg.HUNTGROUPID " +
                    "LEFT JOIN Users us ON hg.USERID = us.USERID " +
                    "LEFT JOIN Department dept ON hg.DEPARTMENTID = dept.DEPARTMENTID " +
                    "LEFT JOIN Sites si ON hg.SITEID = si.SITEID " +
                    "LEFT JOIN #tmpUserGroupIdDefinition C ON oc.GROUPID = C.GROUPID " +
                    "WHERE oc.HUNTGROUPID > 0 AND ");

    /**
     * Internal legs take the ending side of the call (ENDEXT, ENDUSERID, ENDDEPTID, ENDSITEID) and
     * fix SITE1ST at 0, so they never match the SITE1ST = 1 test of the cross-site count. LEGCOUNT
     * is not read from the table. It is a window count over PBXCALLID, which runs after WHERE, so
     * it counts only that call's internal rows that passed the filter; three matching rows for one
     * PBXCALLID give LEGCOUNT 3 on each.
     */
    private final StringBuilder internalColumns =
            new StringBuilder("  ints.ENDEXT AS EXT, ints.HUNTGROUPID AS HUNTGROUPID, " +
                    "ints.ENDUSERID AS USERID, ints.ENDDEPTID AS DEPARTMENTID, ints.ENDSITEID AS SITEID, " +
                    "ints.ENDCOMPANYID AS COMPANYID, ints.STARTDATETIME AS startdate, " +
                    "ints.ENDDATETIME AS enddate, ints.DURATION AS duration, " +
                    "ints.PBXCALLID AS transfercount, ints.LEGORDER, 0 AS SITE1ST, COUNT(*) OVER (PARTITION BY ints.PBXCALLID) AS LEGCOUNT, " +
                    "ISNULL(C.CALLER, CASE WHEN ints.GROUPID != '-' THEN " +
                    "CONCAT('+',  SUBSTRING(cast(ints.GROUPID as varchar), 2, 2), " +
                    " ' (',  SUBSTRING(cast(ints.GROUPID as varchar), 4, 3), " +
                    " ') ',  SUBSTRING(cast(ints.GROUPID as varchar), 7, 7)) ELSE 'Tanımsız' END) caller, ints.CALLTYPE " +
                    "FROM Internalcalls ints WITH (NOLOCK) ");

    /**
     * Work time for internal legs is matched on the ending user.
     */
    private final StringBuilder checkWorkTimeForInternal =
            new StringBuilder(" INNER JOIN (SELECT * FROM WorkTimes WITH (NOLOCK) WHERE UnitType = 1) wt " +
                    "on wt.UnitType = 1 AND wt.UNITID = ints.ENDUSERID ");

    /**
     * Ends with WHERE, so getInternalStarter() must supply the whole condition.
     */
    private final StringBuilder joinTablesForInternal =
            new StringBuilder(" LEFT JOIN Users us ON ints.ENDUSERID = us.USERID " +
                    "LEFT JOIN Department dept ON ints.ENDDEPTID = dept.DEPARTMENTID " +
                    "LEFT JOIN Sites si ON ints.ENDSITEID = si.SITEID " +
                    "LEFT JOIN #tmpUserGroupIdDefinition C ON ints.GROUPID = C.GROUPID " +
                    "WHERE ");

    private final StringBuilder joinHuntTableforInternal =
            new StringBuilder(" JOIN HuntGroups hg " +
                    " ON ints.HUNTGROUPID = hg.HUNTGROUPID " +
                    "LEFT JOIN Users us ON hg.USERID = us.USERID " +
                    "LEFT JOIN Department dept ON hg.DEPARTMENTID = dept.DEPARTMENTID " +
                    "LEFT JOIN Sites si ON hg.SITEID = si.SITEID " +
                    "LEFT JOIN #tmpUserGroupIdDefinition C ON ints.GROUPID = C.GROUPID " +
                    "WHERE ints.HUNTGROUPID > 0 AND ");

    /**
     * Outer select for the leg-count pie: it counts grouped calls per LEGCOUNT. The ROW_NUMBER is
     * still built so the inner text can be shared with the list query.
     */
    private final StringBuilder callTransferSelectPie =
            new StringBuilder(" SELECT COUNT(LEGCOUNT) COUNTNUMBER, LEGCOUNT FROM " +
                    "(SELECT COUNT(*) OVER () AS count, " +
                    " ROW_NUMBER() OVER ");

    /**
     * Outer select of the list query. count is COUNT(*) OVER () across all filtered calls before
     * ROWNO paging, so every page row carries the full total.
     */
    private final StringBuilder callTransferSelect =
            new StringBuilder(" SELECT  *  FROM " +
                    "(SELECT COUNT(*) OVER () AS count, " +
                    " ROW_NUMBER() OVER ");

    /**
     * Opens the OVER clause; the builders close it after the column name and sort direction.
     */
    private final StringBuilder orderBy =
            new StringBuilder("  (ORDER BY ");

    /**
     * Collapses #REC into one row per call: legs that share pbxcid, direction and LEGCOUNT form
     * one group. users joins their usernames in startdate order with ' -> ', writing a null name
     * as '-'. The span runs from the first start to the last end, and duration is the sum over the
     * legs. Because direction is in the GROUP BY, a call's internal legs (12 or 22) form a row
     * apart from its incoming or outgoing legs. The derived table is left open for the caller to
     * close as A.
     */
    private final StringBuilder callTransferFrom =
            new StringBuilder(
                    "  A.*  FROM " +
                            "(SELECT direction, p.pbxcid, p.LEGCOUNT, " +
                            "STRING_AGG(ISNULL(username, '-'), ' -> ') WITHIN GROUP (ORDER BY startdate) users, " +
                            "MIN(p.startdate) AS startdate, MAX(p.enddate) AS enddate, " +
                            "SUM(p.duration) AS duration, MAX(p.caller) AS caller " +
                            "FROM #REC p " +
                            "GROUP BY p.pbxcid, direction, p.LEGCOUNT ");

    /**
     * Builds the list batch and maps each grouped call: users becomes the user diagram, caller the
     * telephone number, and count the total used for paging.
     */
    @Override
    public List<CallTransferEntity> getCallTransferForPerson(CallTransferReportRequest callTransferRequest) {

        StringBuilder query = transferCallsQueryBuilder(callTransferRequest);
        getLogger().debug("QUERY:: " + query.toString());
        // The batch holds several statements; the mapper reads only the columns of the final paged
        // SELECT.
        return jdbcTemplate.query(query.toString(),((resultSet, rowNum) -> {
            return CallTransferEntity.builder()
                    .direction(resultSet.getInt("direction"))
                    .telNo(resultSet.getString("caller"))
                    .legCount(resultSet.getLong("LEGCOUNT"))
                    .startDate(resultSet.getString("startdate"))
                    .endDate(resultSet.getString("enddate"))
                    .duration(resultSet.getLong("duration"))
                    .userDiagram(resultSet.getString("users"))
                    .pbxCallId(resultSet.getString("pbxcid"))
                    .rowCount(resultSet.getInt("count")).build();
           }));
    }

    /**
     * Returns one row per distinct LEGCOUNT with the number of calls that had that many legs;
     * forty single-leg calls and five three-leg calls give the rows (40, 1) and (5, 3).
     */
    @Override
    public List<TransferCallPieChartEntity> getCallTransferPieChart(CallTransferReportRequest callTransferRequest) {

        StringBuilder sql = transferPieQueryBuilder(callTransferRequest);
        getLogger().debug("QUERY:: " + sql);
        return jdbcTemplate.query(sql.toString(),((rs, rowNum) -> {
           return TransferCallPieChartEntity.builder()
                    .countLegCount(rs.getInt("COUNTNUMBER"))
                   .legCount(rs.getInt("LEGCOUNT")).build();
           }));
    }

    /**
     * Always yields a single row, because the query cross joins three aggregate subqueries that
     * each return one row even when no call matches. INSITE feeds inDepartmentCallCount.
     */
    @Override
    public List<TransferOrganizationPieChartEntity> getTransferOrganizationPieChart(CallTransferReportRequest callTransferRequest) {

        StringBuilder sql = transferOrganizationPieQueryBuilder(callTransferRequest);
        getLogger().debug("QUERY:: " + sql);
        return jdbcTemplate.query(sql.toString(), ((rs, rowNum) -> {
            return TransferOrganizationPieChartEntity.builder()
                    .singleCallCount(rs.getInt("SINGLECALL"))
                    .inDepartmentCallCount(rs.getInt("INSITE"))
                    .interSiteCallCount(rs.getInt("INTERSITE")).build();
        }));
    }

    /**
     * Assembles the list batch. Direction 1 reads Outgoingcalls; any other value reads
     * Incomingcalls. With internal calls shown, the internal part is unioned into the #REC select
     * and closes it itself; otherwise ' ) counts ' is appended here. Every part receives the same
     * request, so time type and hunt-group choice apply to every leg source.
     */
    private StringBuilder transferCallsQueryBuilder(CallTransferReportRequest callTransferRequest) {

        // Copied so that appending never changes the shared field.
        StringBuilder groupIdDefinition = new StringBuilder(userGroupIdDefinition);

        if (callTransferRequest.getDirection() == 1){

            if (callTransferRequest.isShowInternalCalls()){
                StringBuilder outgoing = outgoingQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "oc"));

                StringBuilder internal = internalQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "ints"));

                StringBuilder transfer = callTransferQueryBuilder(callTransferRequest,
                        CallTransferFilter.transferReportWhereClause(callTransferRequest));

                // No closing text is needed here because internalQueryBuilder already ends with ')
                // counts '.
                return groupIdDefinition.append(outgoing).append(internal).append(transfer);
            }else{
                StringBuilder outgoing = outgoingQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "oc"));

                StringBuilder transfer = callTransferQueryBuilder(callTransferRequest,
                        CallTransferFilter.transferReportWhereClause(callTransferRequest));
                // Closes the derived table opened by the with fragment, under the alias counts,
                // before the report select reads #REC.
                return groupIdDefinition.append(outgoing).append(" ) counts ").append(transfer);
            }

        }else{
            if (callTransferRequest.isShowInternalCalls()){
                StringBuilder incoming = incomingQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "ic"));

                // Appended in place on incoming: internal legs join the same #REC select, and the
                // report select follows.
                incoming.append(internalQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "ints")))
                        .append(callTransferQueryBuilder(callTransferRequest,
                                        CallTransferFilter.transferReportWhereClause(callTransferRequest)));
                return groupIdDefinition.append(incoming);
            }else{
                StringBuilder incoming = incomingQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "ic"));

                StringBuilder transfer = callTransferQueryBuilder(callTransferRequest,
                        CallTransferFilter.transferReportWhereClause(callTransferRequest));
                incoming.append(" ) counts ").append(transfer);
                return groupIdDefinition.append(incoming);
            }
        }
    }

    /**
     * Leg-count pie batch. Unlike the list, it never adds internal legs, whatever
     * isShowInternalCalls says.
     */
    private StringBuilder transferPieQueryBuilder(CallTransferReportRequest callTransferRequest) {

        StringBuilder groupIdDefinition = new StringBuilder(userGroupIdDefinition);

        if (callTransferRequest.getDirection() == 1){

                StringBuilder outgoing = outgoingQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "oc"));

                StringBuilder transfer = callTransferCountPieQueryBuilder(callTransferRequest,
                        CallTransferFilter.transferReportWhereClause(callTransferRequest));
                // ' ) counts ' closes the #REC derived table, as in the list batch without
                // internal calls.
                return groupIdDefinition.append(outgoing).append(" ) counts ").append(transfer);

        }else{

                StringBuilder incoming = incomingQueryBuilder(callTransferRequest,
                        CallTransferFilter.createWhereClause(callTransferRequest, "ic"));

                StringBuilder transfer = callTransferCountPieQueryBuilder(callTransferRequest,
                        CallTransferFilter.transferReportWhereClause(callTransferRequest));
                incoming.append(" ) counts ").append(transfer);
                return groupIdDefinition.append(incoming);
            }
    }

    /**
     * Same #REC fill as the leg-count pie, followed by the three organization counts.
     */
    private StringBuilder transferOrganizationPieQueryBuilder(CallTransferReportRequest callTransferRequest) {

        StringBuilder groupIdDefinition = new StringBuilder(userGroupIdDefinition);

        if (callTransferRequest.getDirection() == 1){

            StringBuilder outgoing = outgoingQueryBuilder(callTransferRequest,
                    CallTransferFilter.createWhereClause(callTransferRequest, "oc"));

            StringBuilder transfer = callTransferOrganizationPieQueryBuilder(callTransferRequest,
                    CallTransferFilter.transferReportWhereClause(callTransferRequest));
            return groupIdDefinition.append(outgoing).append(" ) counts ").append(transfer);

        }else{

            StringBuilder incoming = incomingQueryBuilder(callTransferRequest,
                    CallTransferFilter.createWhereClause(callTransferRequest, "ic"));

            StringBuilder transfer = callTransferOrganizationPieQueryBuilder(callTransferRequest,
                    CallTransferFilter.transferReportWhereClause(callTransferRequest));
            incoming.append(" ) counts ").append(transfer);
            return groupIdDefinition.append(incoming);
        }
    }

    /**
     * Builds the incoming part of #REC: the with text, one SELECT over Incomingcalls and, when
     * hunt groups are shown, a UNION ALL with a second SELECT joined through HuntGroups. Both
     * SELECTs get the same where clause and work-time tests. The derived table is left open for
     * the caller or the internal part to close.
     */
    private StringBuilder incomingQueryBuilder(CallTransferReportRequest callTransferRequest,
                                               CallReportWhereClauses callReportWhereClauses){

        // Starts from a copy of with, so the fragment stays unchanged for later requests.
        StringBuilder incomingQuery = new StringBuilder(with);

        // A timeType of null, -1 or any value other than 1 and 2 adds neither the WorkTimes join
        // nor the day test. For timeType 2 the join is appended here and '... wt.WORKDAYS, 0) = 0'
        // follows the where clause, keeping legs on days not listed as work days.
        incomingQuery.append(incomingSelect)
                .append(getTransferListPattern(callTransferRequest,"ic.EXT"))
                .append(incomingColumns)
                .append(callTransferRequest.getTimeType() != null &&
                        callTransferRequest.getTimeType() != -1 &&
                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                        checkWorkTimeForIncoming : "")
                .append(joinTablesForIncoming)
                .append(callReportWhereClauses.getIncoming())
                .append((callTransferRequest.getTimeType() != null &&
                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                        checkCallDays + (callTransferRequest.getTimeType() == 1 ? ">" :
                                (callTransferRequest.getTimeType() == 2 ? "=" : ""))+ " 0   " : ""))

                .append(callTransferRequest.isShowHuntGroup() ?
                        new StringBuilder(union).append(incomingSelect).append(getTransferListPattern(callTransferRequest,"ic.EXT"))
                                .append(incomingColumns)
                                .append(callTransferRequest.getTimeType() != null &&
                                        callTransferRequest.getTimeType() != -1 &&
                                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                                        checkWorkTimeForIncoming : "")
                                .append(joinHuntTableForIncoming)
                                .append(callReportWhereClauses.getIncoming())
                                .append((callTransferRequest.getTimeType() != null &&
                                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                                        checkCallDays + (callTransferRequest.getTimeType() == 1 ? ">" :
                                                (callTransferRequest.getTimeType() == 2 ? "=" : ""))+ " 0   " : ""))
                        : "");
        return incomingQuery;
    }

    /**
     * Mirror of incomingQueryBuilder over Outgoingcalls, using the oc alias and getOutgoing() as
     * the where clause; keep the two in step when changing either.
     */
    private StringBuilder outgoingQueryBuilder(CallTransferReportRequest callTransferRequest,
                                               CallReportWhereClauses callReportWhereClauses){

        StringBuilder outgoingQuery = new StringBuilder(with);

        outgoingQuery.append(outgoingSelect)
                .append(getTransferListPattern(callTransferRequest,"oc.EXT"))
                .append(outgoingColumns)
                .append(callTransferRequest.getTimeType() != null &&
                        callTransferRequest.getTimeType() != -1 &&
                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                        checkWorkTimeForOutgoing : "")
                .append(joinTablesForOutgoing)
                .append(callReportWhereClauses.getOutgoing())
                .append((callTransferRequest.getTimeType() != null &&
                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                        checkCallDays + (callTransferRequest.getTimeType() == 1 ? ">" :
                                (callTransferRequest.getTimeType() == 2 ? "=" : ""))+ " 0   " : ""))

                .append(callTransferRequest.isShowHuntGroup() ?
                        new StringBuilder(union).append(outgoingSelect).append(getTransferListPattern(callTransferRequest,"oc.EXT"))
                                .append(outgoingColumns)
                                .append(callTransferRequest.getTimeType() != null &&
                                        callTransferRequest.getTimeType() != -1 &&
                                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                                        checkWorkTimeForOutgoing : "")
                                .append(joinHuntTableForOutgoing)
                                .append(callReportWhereClauses.getOutgoing())
                                .append((callTransferRequest.getTimeType() != null &&
                                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                                        checkCallDays + (callTransferRequest.getTimeType() == 1 ? ">" :
                                                (callTransferRequest.getTimeType() == 2 ? "=" : ""))+ " 0   " : ""))
                        : "");
        return outgoingQuery;
    }

    /**
     * Builds the internal part. It starts with UNION ALL, so it can only follow an incoming or
     * outgoing select. Internal legs are tagged 12 under outgoing requests and 22 otherwise, which
     * keeps them apart from direction 1 and 2 rows in the grouping. Both the plain and the
     * hunt-group branch end with ') counts ', closing the #REC derived table.
     */
    private StringBuilder internalQueryBuilder(CallTransferReportRequest callTransferRequest,
                                               CallReportWhereClauses callReportWhereClauses){

        StringBuilder internalQuery = new StringBuilder(union);

        // The username expression is built on ints.ENDEXT, so the extension shown is the ending
        // one.
        internalQuery.append(select)
                .append(callTransferRequest.getDirection() == 1 ? " 12 " : " 22 ")
                .append("  AS direction, ints.PBXCALLID AS pbxcid,  ")
                .append(getTransferListPattern(callTransferRequest,"ints.ENDEXT"))
                .append(internalColumns)

                .append(callTransferRequest.getTimeType() != null &&
                        callTransferRequest.getTimeType() != -1 &&
                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                        checkWorkTimeForInternal : "")
                .append(joinTablesForInternal)
                .append(callReportWhereClauses.getInternalStarter())
                .append((callTransferRequest.getTimeType() != null &&
                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                        checkCallDays + (callTransferRequest.getTimeType() == 1 ? ">" :
                                (callTransferRequest.getTimeType() == 2 ? "=" : ""))+ " 0   " : ""))

                .append(callTransferRequest.isShowHuntGroup() ?
                        new StringBuilder(union).append(select).append(callTransferRequest.getDirection() == 1 ? " 12 " : " 22 ")
                                .append("  AS direction, ints.PBXCALLID AS pbxcid,  ")
                                .append(getTransferListPattern(callTransferRequest,"ints.ENDEXT"))
                                .append(internalColumns)

                                .append(callTransferRequest.getTimeType() != null &&
                                        callTransferRequest.getTimeType() != -1 &&
                                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                                        checkWorkTimeForInternal : "")
                                .append(joinHuntTableforInternal)
                                .append(callReportWhereClauses.getInternalStarter())
                                .append((callTransferRequest.getTimeType() != null &&
                                        (callTransferRequest.getTimeType() == 1 || callTransferRequest.getTimeType() == 2) ?
                                        checkCallDays + (callTransferRequest.getTimeType() == 1 ? ">" :
                                                (callTransferRequest.getTimeType() == 2 ? "=" : ""))+ " 0   " : "")) + ") counts " : ") counts ");
        return internalQuery;
    }

    /**
     * Wraps the per-call grouping with a ROW_NUMBER and keeps one page. orderColumnIndex picks the
     * ORDER BY column from the list below, so it must be 0 to 6 or ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    private StringBuilder callTransferQueryBuilder(CallTransferReportRequest callTransferRequest,
                                                   StringBuilder transferWhereClause){

        // Positions are the indexes accepted for orderColumnIndex; the names are grouped columns
        // of callTransferFrom.
        ArrayList<String> columnNames = new ArrayList<>();
        columnNames.add("direction");
        columnNames.add("caller");
        columnNames.add("LEGCOUNT");
        columnNames.add("startdate");
        columnNames.add("enddate");
        columnNames.add("duration");
        columnNames.add("users");

        // Upper bound of the page: start 20 and length 10 give rowNo 30, so the WHERE keeps ROWNO
        // 21 to 30. Start 0 gives the first page, since ROWNO starts at 1.
        int rowNo = callTransferRequest.getStart() + callTransferRequest.getLength();

        StringBuilder callTransfer = new StringBuilder(callTransferSelect);
        // transferWhereClause filters the grouped calls of A before numbering, so ROWNO and count
        // reflect only matching calls.
        callTransfer.append(orderBy).append(columnNames.get(callTransferRequest.getOrderColumnIndex()))
                .append(" ").append(sortDirection(callTransferRequest)).append(") AS ROWNO,   ")
        .append(callTransferFrom).append(" ) A ").append(transferWhereClause).append(") B  ")
        .append("WHERE B.ROWNO > ").append(callTransferRequest.getStart())
        .append(" AND B.ROWNO <= ").append(rowNo).append(" ");
        return callTransfer;
    }

    /**
     * Same shape as callTransferQueryBuilder but without paging. Rows are grouped by LEGCOUNT
     * instead, so the order column only has to exist and does not change the counts.
     */
    private StringBuilder callTransferCountPieQueryBuilder(CallTransferReportRequest callTransferRequest,
                                                           StringBuilder transferWhereClause){

        // Kept identical to the list, so orderColumnIndex must also be 0 to 6 here.
        ArrayList<String> columnNames = new ArrayList<>();
        columnNames.add("direction");
        columnNames.add("caller");
        columnNames.add("LEGCOUNT");
        columnNames.add("startdate");
        columnNames.add("enddate");
        columnNames.add("duration");
        columnNames.add("users");

        StringBuilder callTransfer = new StringBuilder(callTransferSelectPie);
        callTransfer.append(orderBy).append(columnNames.get(callTransferRequest.getOrderColumnIndex()))
                .append(" ").append(sortDirection(callTransferRequest)).append(") AS ROWNO,   ")
                .append(callTransferFrom).append(" ) A ").append(transferWhereClause).append(") B GROUP BY LEGCOUNT ");
        return callTransfer;
    }

    // Only ASC or DESC may reach the ORDER BY clause
    private String sortDirection(CallTransferReportRequest callTransferRequest) {
        // String.valueOf turns a null keyword into the text null, so null and any value other than
        // desc, in any case, sort ascending; 'Desc' gives DESC.
        return "desc".equalsIgnoreCase(String.valueOf(callTransferRequest.getOrderSortKeyword())) ? "DESC" : "ASC";
    }

    /**
     * Counts calls three ways in one row. SINGLECALL counts grouped calls whose LEGCOUNT is 1.
     * INTERSITE counts calls that have some leg with LEGORDER > 1 and SITE1ST = 1. INSITE counts
     * all other calls, including single-leg ones. Each count applies transferWhereClause to the
     * grouped calls first.
     */
    private StringBuilder callTransferOrganizationPieQueryBuilder(CallTransferReportRequest callTransferRequest,
                                                                  StringBuilder transferWhereClause){

        ArrayList<String> columnNames = new ArrayList<>();
        columnNames.add("direction");
        columnNames.add("caller");
        columnNames.add("LEGCOUNT");
        columnNames.add("startdate");
        columnNames.add("enddate");
        columnNames.add("duration");
        columnNames.add("users");

        // Each of the three derived tables returns one aggregate row, so listing them in FROM
        // gives exactly one result row.
        StringBuilder callTransferSelectOrgPie = new StringBuilder(" SELECT SINGLECALL, INSITE, INTERSITE FROM ");

        // Shared grouping text; each use appends its own WHERE on #REC rows before the GROUP BY.
        StringBuilder callTransferInner = new StringBuilder(" FROM (SELECT direction, p.pbxcid, p.LEGCOUNT, " +
                "STRING_AGG(ISNULL(username, '-'), ' -> ') WITHIN GROUP (ORDER BY startdate) users, " +
                "MIN(p.startdate) AS startdate, MAX(p.enddate)   AS enddate, " +
                "SUM(p.duration)  AS duration, MAX(p.caller)    AS caller " +
                "FROM #REC p ");

        StringBuilder callTransfer = new StringBuilder(callTransferSelectOrgPie);

        // The pbxcid test uses a subquery over the whole #REC, so one qualifying leg moves every
        // row of that call into INTERSITE. A call whose second leg has SITE1ST 1 counts there even
        // if its other legs do not.
        callTransfer.append("(SELECT count(*) SINGLECALL ").append(callTransferInner)
                .append("WHERE LEGCOUNT = 1 GROUP BY p.pbxcid, direction, p.LEGCOUNT ) C ")
                .append(transferWhereClause).append(") SINGLECALL, ")
                .append("(SELECT count(*) INSITE ").append(callTransferInner)
                .append("WHERE pbxcid NOT IN (SELECT #REC.pbxcid FROM #REC WHERE LEGORDER > 1 AND SITE1ST = 1) GROUP BY p.pbxcid, direction, p.LEGCOUNT ) C ")
                .append(transferWhereClause).append(") INSITE, ")
                .append("(SELECT count(*) INTERSITE ").append(callTransferInner)
                .append("WHERE pbxcid IN (SELECT #REC.pbxcid FROM #REC WHERE LEGORDER > 1 AND SITE1ST = 1) GROUP BY p.pbxcid, direction, p.LEGCOUNT ) C ")
                .append(transferWhereClause).append(") INTERSITE ");

        return callTransfer;
    }

    /**
     * Returns the SELECT expression for the username column from the show flags, ending with ' AS
     * username,  ' so the next column list can follow. Parts are joined with ' / ' in the order
     * person, site, department. The extension, if shown, is added in brackets, or alone when it is
     * the only flag. Person plus extension gives FIRSTNAME + ' / ' + ' (' + ic.EXT + ')'.
     */
    private String getTransferListPattern(CallTransferReportRequest parameters, String extColumnName) {
        String transferListPattern = "";
        if (!parameters.isShowPerson() && !parameters.isShowDepartment() && !parameters.isShowSite()
                && !parameters.isShowExtension()) {
            // With no flag set, the first name alone is used and no extension appears.
            transferListPattern = " us.FIRSTNAME ";
        } else {
            if (parameters.isShowPerson()) {
                transferListPattern += " us.FIRSTNAME + ' / ' + ";
            }
            if (parameters.isShowSite()) {
                transferListPattern += " si.SITENAME + ' / ' + ";
            }
            if (parameters.isShowDepartment()) {
                // With site also shown, the department name is split on commas and every element
                // except the one numbered 1 is concatenated with no separator by FOR XML PATH. A
                // name split into A, B, C with A numbered first gives BC.
                if (parameters.isShowSite())
                    transferListPattern += " (SELECT value AS [text()] FROM (SELECT value FROM (SELECT ROW_NUMBER() OVER (ORDER BY (SELECT NULL) ) AS row, "
                            + "value FROM STRING_SPLIT(dept.DEPARTMENTNAME, ',')) tb WHERE row != 1) tb FOR xml PATH ('')) + ";
                else
                    transferListPattern += " dept.DEPARTMENTNAME + ";
            }

            // Without an extension the text ends in a dangling +. After a department that is '+ ',
            // trimmed by 2 characters; otherwise it is ' + ' / ' + ', trimmed by 10 of its 11
            // characters, leaving ' us.FIRSTNAME ' for person alone.
            if (parameters.isShowExtension()) {
                // Brackets are added only when something precedes the extension, because the
                // previous part ends in a + ready to take it.
                if (parameters.isShowPerson() || parameters.isShowDepartment() || parameters.isShowSite())
                    transferListPattern += " ' (' + " + extColumnName  + " + ')' ";
                else
                    transferListPattern += extColumnName;
            } else {
                // No extension follows, so cut off the trailing concatenation
                if (parameters.isShowDepartment())
                    transferListPattern = transferListPattern.substring(0, transferListPattern.length() - 2);
                else
                    transferListPattern = transferListPattern.substring(0, transferListPattern.length() - 10);
            }
        }

        transferListPattern += " AS username,  ";
        return transferListPattern;
    }

    /**
     * Spring supplies the JdbcTemplate here, as this is the bean's only constructor.
     */
    public CallTransferRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
