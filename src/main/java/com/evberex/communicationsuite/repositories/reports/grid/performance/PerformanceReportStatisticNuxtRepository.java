/*
 * Builds and runs one paged SQL query that lists the individual call or callback records behind a
 * single performance report cell, and maps each row to a PerformanceReportStatisticEntity.
 * getCallList asks queryCreator for the SQL, and queryCreator picks SELECT blocks over
 * Incomingcalls, Internalcalls, Outgoingcalls and WaitingForCallBack according to the decrypted
 * report column. getUserClausesByTableName and getLeaveDatesExclusionClause supply the unit filter
 * and the leave-day filter fragments, which are appended after the where clauses from
 * CallListFilterSelectorNuxt. The result is wrapped in a ROW_NUMBER window so that only the
 * requested page comes back, newest first.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.DecryptedPerformanceReportUtilNuxtEntity;
import com.evberex.communicationsuite.models.entities.PerformanceReportStatisticEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPerformanceReportStatisticNuxtRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportNuxtUtil;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository with no mutable state of its own: every call builds its SQL from scratch from
 * the request and the decrypted unit data, so concurrent calls share only the injected
 * collaborators.
 */
@Repository
public class PerformanceReportStatisticNuxtRepository implements IPerformanceReportStatisticNuxtRepository, LoggerSupport {

    /**
     * Runs the assembled SQL string and hands each row to the row-mapping lambdas in getCallList.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the request-derived flags for same-unit internal calls, hiding gained calls, and
     * including group (shared) users.
     */
    private ContactReportUtil contactReportUtil;

    /**
     * Masks groupId values that look numeric, using the read flag and phone book permission passed
     * into getCallList.
     */
    private PhoneNumberFormat phoneNumberFormat;

    /**
     * Gives the sorted request parameter string and the cache-eligibility check that together
     * decide whether leave days are excluded.
     */
    private PerformanceReportNuxtUtil performanceReportUtil;

    /**
     * Returns one page of records for the report column held in the decrypted entity, already
     * masked and with durations formatted. Both mappers strip every character other than letters,
     * digits and underscore from groupid before the parsability test, so "+90 555" becomes
     * "90555", is parsable, and the original raw value is then masked. Non-numeric names pass
     * through unchanged. A NULL duration stays null; otherwise the text is parsed as a double and
     * truncated, for example "125.7" becomes 125, and then formatted with the request's duration
     * type and decimal digits.
     */
    @Override
    public List<PerformanceReportStatisticEntity> getCallList(HttpServletRequest httpRequest, CallListReportNuxtRequest request, DecryptedPerformanceReportUtilNuxtEntity decryptedPerformanceReportUtilEntity, Integer readF, Integer phoneBookPermission) {
        // The SQL already contains the paging bounds, so the database returns at most perPage
        // rows.
        StringBuilder query = this.queryCreator(httpRequest, request, decryptedPerformanceReportUtilEntity);

        // Only the callBackCount SELECT produces a callback column, so only this mapper reads it.
        // JDBC column lookup is case-insensitive, which lets the "groupid" and "groupId" aliases
        // used by different cases both resolve.
        if (decryptedPerformanceReportUtilEntity.getColumn().equals("callBackCount")) {
            return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                    PerformanceReportStatisticEntity.builder()
                            .groupId(NumberUtils.isParsable(resultSet.getString("groupid").replaceAll("[^a-zA-Z0-9_]", "")) ? this.phoneNumberFormat.maskNumber(resultSet.getString("groupid"), readF, phoneBookPermission) : resultSet.getString("groupid"))
                            .datetime(resultSet.getString("datetime"))
                            .callback(resultSet.getString("callback"))
                            .duration(Objects.isNull(resultSet.getObject("duration")) ? null : DateTimeUtility.setDurationOfReports(Double.valueOf(resultSet.getString("duration")).longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                            .build());
        }
        // Used for every other column. Reading "callback" here would fail because those SELECTs
        // have no such column.
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) ->
                PerformanceReportStatisticEntity.builder()
                        .groupId(NumberUtils.isParsable(resultSet.getString("groupid").replaceAll("[^a-zA-Z0-9_]", "")) ? this.phoneNumberFormat.maskNumber(resultSet.getString("groupid"), readF, phoneBookPermission) : resultSet.getString("groupid"))
                        .datetime(resultSet.getString("datetime"))
                        .duration(Objects.isNull(resultSet.getObject("duration")) ? null : DateTimeUtility.setDurationOfReports(Double.valueOf(resultSet.getString("duration")).longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                        .build());
    }

    /**
     * Creates a query for call lists
     *
     * @param httpRequest                      is incoming request
     * @param request                          is request payload
     * @param decryptedPerformanceReportUtilEntity is utils
     * @return a SQL statement with raw type
     */
    private StringBuilder queryCreator(HttpServletRequest httpRequest, CallListReportNuxtRequest request, DecryptedPerformanceReportUtilNuxtEntity decryptedPerformanceReportUtilEntity) {
        // query collects the inner UNION/EXCEPT body for the chosen column, and result wraps it
        // with the paging window at the end.
        StringBuilder query = new StringBuilder();
        StringBuilder result = new StringBuilder();
        // Two where-clause sets are built from the same request: clauses feeds only the
        // incomingCallCount internal-call branch, while clause supplies the incoming, internal and
        // WaitingForCallback filters used everywhere else.
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        ContactAndPerformanceReportWhereClauses clause = CallListFilterSelectorNuxt.createWhereClauseW4CB(request);
        // includeSameUnit controls the internal-call site/department exclusion.
        // hideGainedInUnanswered is consulted only by the contactCount case; missed and
        // unsuccessfulContactCount read the raw request field instead.
        boolean includeSameUnit = this.contactReportUtil.doesIncludeSameUnit(request);
        boolean hideGainedInUnanswered = this.contactReportUtil.doesHideGainedInUnanswered(request);
        String parameters = this.performanceReportUtil.sortParameters(httpRequest, request);
        // Leave days are filtered out when the sorted parameters make the request cache-eligible,
        // or when dateType equals 9. Either condition alone is enough.
        boolean isLeaveDaysExcluded = this.performanceReportUtil.isEligibleForCache(request, parameters) || (Objects.nonNull(request.getDateType()) && request.getDateType().equals(9));
        // These three decrypted values drive every unit filter below. unitType is compared with
        // ==, which unboxes it against int literals.
        Integer unitType = decryptedPerformanceReportUtilEntity.getUnitType(), unitId = decryptedPerformanceReportUtilEntity.getUnitId(), departmentAgg = decryptedPerformanceReportUtilEntity.getDepartmentAgg();
        String actionColumn = decryptedPerformanceReportUtilEntity.getColumn();
        // Group (shared-user) calls are honoured only for the missed and contactCount columns. For
        // every other column the flag is false, even when the request asks for them.
        boolean includeGroupCalls = contactReportUtil.doesIncludeGroupCalls(request) && (Objects.equals(actionColumn, "missed") || Objects.equals(actionColumn, "contactCount"));
        // Decides which WaitingForCallBack UnitType the callback cases filter on. For example,
        // unitType 2 with departmentAgg 0 gives true and filters UnitType = 1, while unitType 2
        // with departmentAgg 1 gives false and filters UnitType = 2. Types 3 and 4 always resolve
        // to 1.
        boolean isUnitTypeMustBePerson = ((decryptedPerformanceReportUtilEntity.getUnitType() == 2 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) || decryptedPerformanceReportUtilEntity.getUnitType() == 3 || decryptedPerformanceReportUtilEntity.getUnitType() == 4);


        // Each case must yield rows with the same three columns (groupid, datetime, duration, plus
        // callback for callBackCount), because the outer wrapper orders by datetime and the
        // mappers read them by name.
        switch (actionColumn) {
            case "incomingCallCount":
                // The FROM names the bare table with no alias, so the "ic." prefix is removed from
                // the prebuilt incoming where clause to let its column references bind.
                query.append("SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Incomingcalls ")
                        .append(clause.getIncoming().toString().replace("ic.", ""))
                        .append(" AND CALLTYPE NOT IN (6,7) ");
                // The unit fragment starts with AND, so it must follow a where clause, and it
                // filters on USERID for Incomingcalls.
                query.append(getUserClausesByTableName("Incomingcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                // Internal calls are credited to the starter user through STARTERUSERID with type
                // 3. This case takes its internal filter from getInternalEnd of the first clause
                // set, not from getInte.
                query.append(" UNION SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Internalcalls ")
                        .append(clauses.getInternalEnd().toString().replace("inte.", ""));
                query.append(getUserClausesByTableName("Internalcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                // Unless same-unit calls are wanted, internal calls whose starter and end share
                // both site and department are dropped.
                if (!includeSameUnit) {
                    query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID = ENDDEPTID) ");
                }
                break;
            case "contactCount":
                // Same incoming and internal selection as answeredCallCount, plus a third UNION
                // block over WaitingForCallBack records.
                query.append(" SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Incomingcalls ")
                        .append(clause.getIncoming().toString().replace("ic.", ""))
                        .append(" AND CALLTYPE NOT IN (6,7) AND ANSWERCODE = 10 ");
                query.append(getUserClausesByTableName("Incomingcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                query.append(" UNION SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Internalcalls")
                        .append(clause.getInte().toString().replace("inte.", ""))
                        .append(" AND ANSWERCODE = 10 ");
                query.append(getUserClausesByTableName("Internalcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                if (!includeSameUnit) {
                    query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID = ENDDEPTID) ");
                }
                // For WaitingForCallBack rows, duration is taken from the incoming call that
                // starts at LastDateTime within the same unit, or else from the matching internal
                // call. Rows whose Source is not 1 get -1, which is non-null and therefore still
                // reaches the duration formatter.
                query.append(" UNION SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupId, LastDateTime AS datetime, ")
                        .append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime ")
                        .append(getUserClausesByTableName("Incomingcalls", unitType, unitId, includeGroupCalls, departmentAgg))
                        .append("),")
                        .append("(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime ")
                        .append(getUserClausesByTableName("Internalcalls", unitType, unitId, includeGroupCalls, departmentAgg))
                        .append("))").append("ELSE -1 END AS duration FROM WaitingForCallBack ");
                // The WaitingForCallback table prefix is removed here for the same reason as the
                // ic. prefix above.
                query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                // The leave clause refers to WaitingForCallBack by name, so it is only ever
                // appended inside SELECTs over that table.
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg));
                // With group calls, a NULL ISDIFFERENTCOMMUNICATION also counts; without them,
                // only 0 matches.
                if (includeGroupCalls) {
                    query.append("  AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                }
                // SQL Server evaluates UNION and EXCEPT left to right, so this EXCEPT removes
                // matching rows from the whole union built so far, not only from the
                // WaitingForCallBack block.
                if (hideGainedInUnanswered) {
                    query.append(" EXCEPT SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupId, LastDateTime AS datetime, ")
                            .append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime ").append(getUserClausesByTableName("Incomingcalls", unitType, unitId, includeGroupCalls, departmentAgg))
                            .append("),")
                            .append("(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime ")
                            .append(getUserClausesByTableName("Internalcalls", unitType, unitId, includeGroupCalls, departmentAgg))
                            .append("))").append("ELSE -1 END AS duration FROM WaitingForCallBack ");
                    query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                    // The subtracted set is the same callback selection, narrowed to person-level
                    // rows whose CallBackID differs from UnitID and that have no successful
                    // callback time. It always requires ISDIFFERENTCOMMUNICATION = 0, whatever the
                    // group-call flag says.
                    query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg))
                            .append(" AND ISDIFFERENTCOMMUNICATION = 0 ")
                            .append(" AND CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL ");
                }
                break;
            case "answeredCallCount":
                // Answered calls are incoming calls with CALLTYPE outside 6 and 7 and ANSWERCODE
                // 10, united with internal calls with ANSWERCODE 10.
                query.append("SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Incomingcalls ")
                        .append(clause.getIncoming().toString().replace("ic.", ""))
                        .append(" AND CALLTYPE NOT IN (6,7) AND ANSWERCODE = 10 ");
                query.append(getUserClausesByTableName("Incomingcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                query.append(" UNION SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Internalcalls ")
                        .append(clause.getInte().toString().replace("inte.", ""))
                        .append(" AND ANSWERCODE = 10 ");
                query.append(getUserClausesByTableName("Internalcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                if (!includeSameUnit) {
                    query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID = ENDDEPTID) ");
                }
                break;
            case "missed":
                // Missed calls come only from WaitingForCallBack. Their duration is looked up the
                // same way as in the contactCount callback block.
                query.append("SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, " +
                        "CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime ");
                query.append(getUserClausesByTableName("Incomingcalls", unitType, unitId, includeGroupCalls, departmentAgg)).append(" ), ").append("(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime ")
                        .append(getUserClausesByTableName("Internalcalls", unitType, unitId, includeGroupCalls, departmentAgg)).append(" )) ").append("ELSE -1 END AS duration FROM WaitingForCallBack");
                query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg));
                if (includeGroupCalls) {
                    query.append("  AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                }
                // The condition is read straight from the request: null or any value other than 1
                // leaves the query unchanged.
                if (Objects.nonNull(request.getHideGainedInUnanswered()) && request.getHideGainedInUnanswered() == 1) {
                    // The EXCEPT operand is a copy of the query text built so far plus extra
                    // conditions. For example, "SELECT ... WHERE A" becomes "SELECT ... WHERE A
                    // EXCEPT SELECT ... WHERE A AND CallBackID != UnitID AND UnitType = 1 AND
                    // SuccessfulCallBackTime IS NULL". The copy is taken before appending, so the
                    // text that follows EXCEPT does not contain itself.
                    String exceptQuery = " EXCEPT " + query + " AND CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL ";
                    query.append(exceptQuery);
                }
                break;
            case "callBackCount":
                // datetime is the latest of FraudTime, OutUnsuccess and SuccessfulCallBackTime,
                // with NULLs skipped. For example, FraudTime NULL, OutUnsuccess 10:00 and Success
                // 11:00 fail both WHENs (10:00 >= 11:00 is false) and yield 11:00. callback is the
                // success time when present, otherwise OutUnsuccess.
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, " +
                        "CASE WHEN (FraudTime >= OutUnsuccess OR OutUnsuccess IS NULL) AND (FraudTime >= SuccessfulCallBackTime OR SuccessfulCallBackTime IS NULL) THEN FraudTime " +
                        "WHEN (OutUnsuccess >= FraudTime OR FraudTime IS NULL) AND (OutUnsuccess >= SuccessfulCallBackTime OR SuccessfulCallBackTime IS NULL) " +
                        "THEN OutUnsuccess " +
                        "ELSE SuccessfulCallBackTime END AS datetime,CASE WHEN SuccessfulCallBackTime IS NULL THEN OutUnsuccess ELSE SuccessfulCallBackTime END AS callback, ");
                // For department aggregation the callback's outgoing call is matched on
                // DEPARTMENTID or STARTERDEPTID against UnitID. Otherwise it is matched on the
                // user columns, with the Outgoingcalls row tried first and the Internalcalls row
                // used only when ISNULL finds no outgoing duration.
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 2 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() == 1) {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION FROM Outgoingcalls WHERE (SuccessfulCallBackTime = STARTDATETIME OR OutUnsuccess = STARTDATETIME) AND UnitID = DEPARTMENTID), " +
                            "(SELECT TOP 1 DURATION FROM Internalcalls WHERE (SuccessfulCallBackTime = STARTDATETIME OR OutUnsuccess = STARTDATETIME) AND STARTERDEPTID = UnitID)) ");
                } else {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION FROM Outgoingcalls WHERE (SuccessfulCallBackTime = STARTDATETIME OR OutUnsuccess = STARTDATETIME) AND UnitID = USERID), " +
                            "(SELECT TOP 1 DURATION FROM Internalcalls WHERE (SuccessfulCallBackTime = STARTDATETIME OR OutUnsuccess = STARTDATETIME) AND STARTERUSERID = UnitID)) ");
                }
                query.append(" ELSE -1 END AS duration FROM WaitingForCallBack  ");
                query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg));
                // Only rows that already had a callback attempt (successful or unsuccessful) and
                // have no CallBackID are listed.
                query.append(" AND ((SuccessfulCallBackTime is not null OR OutUnsuccess IS NOT NULL) AND CallBackID is null) ");
                // The UnitType value comes from isUnitTypeMustBePerson. This can repeat a UnitType
                // condition that the unit fragment already appended, which is harmless when both
                // agree.
                query.append("  AND UnitType = ").append(isUnitTypeMustBePerson ? 1 : decryptedPerformanceReportUtilEntity.getUnitType());
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                }
                break;
            case "unsuccessfulCallBack":
                // Unsuccessful callbacks are dated by OutUnsuccess, and their duration comes from
                // the outgoing or internal call that started at that moment and belongs to either
                // the callback user or the unit.
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, OutUnsuccess AS datetime, ");
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 2 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() == 1) {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = OutUnsuccess AND (USERID = CallBackID OR DEPARTMENTID = UnitID)), " +
                            "(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = OutUnsuccess AND (STARTERDEPTID = UnitID OR STARTERUSERID = CallBackID))) ");
                } else {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = OutUnsuccess AND (USERID = CallBackID OR USERID = UnitID)), " +
                            "(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = OutUnsuccess AND (STARTERUSERID = UnitID OR STARTERUSERID = CallBackID))) ");
                }
                query.append("ELSE -1 END AS duration FROM WaitingForCallBack");
                query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg));
                // Requires an unsuccessful attempt with no later success, so a row that eventually
                // succeeded is counted elsewhere.
                query.append(" AND SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL ").append(" AND UnitType = ").append(isUnitTypeMustBePerson ? 1 : decryptedPerformanceReportUtilEntity.getUnitType());
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0");
                }
                break;
            case "fraudCallBack":
                // Same shape as unsuccessfulCallBack, but keyed on FraudTime instead of
                // OutUnsuccess.
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, FraudTime AS datetime, ");
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 2 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() == 1) {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = FraudTime AND (USERID = CallBackID OR DEPARTMENTID = UnitID)), " +
                            "(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = FraudTime AND (STARTERDEPTID = UnitID OR STARTERUSERID = CallBackID))) ");
                } else {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = FraudTime AND (USERID = CallBackID OR USERID = UnitID)), " +
                            "(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = FraudTime AND (STARTERUSERID = UnitID OR STARTERUSERID = CallBackID))) ");
                }
                query.append("ELSE -1 END AS duration FROM WaitingForCallBack");
                query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg));
                // A fraud row is listed only when neither a successful nor an unsuccessful
                // callback time is recorded.
                query.append(" AND SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NOT NULL ").append(" AND UnitType = ").append(isUnitTypeMustBePerson ? 1 : decryptedPerformanceReportUtilEntity.getUnitType());
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0");
                }
                break;
            case "unsuccessfulContactCount":
                // Unsuccessful contacts are WaitingForCallBack rows dated by LastDateTime.
                // Duration comes from the incoming call, or the internal call ended by the unit,
                // that started at that time.
                query.append("SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime,");
                // Under department aggregation the lookup matches DEPARTMENTID or ENDDEPTID
                // against UnitID; otherwise it matches USERID or ENDUSERID.
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 2 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() == 1) {
                    query.append(" CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime AND DEPARTMENTID = UnitID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime AND ENDDEPTID = UnitID)) ");
                } else {
                    query.append(" CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime AND USERID = UnitID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime AND ENDUSERID = UnitID)) ");
                }
                query.append("ELSE -1 END AS duration FROM WaitingForCallBack ");
                query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg));
                // Any row without a successful callback time qualifies, whether or not an
                // unsuccessful attempt was made.
                query.append(" AND UnitType = ").append((isUnitTypeMustBePerson ? 1 : decryptedPerformanceReportUtilEntity.getUnitType())).append(" AND SuccessfulCallBackTime IS NULL ");
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                }
                // Same copy-and-subtract step as in the missed case, driven by the raw request
                // field.
                if (Objects.nonNull(request.getHideGainedInUnanswered()) && request.getHideGainedInUnanswered() == 1) {
                    String exceptQuery = " EXCEPT " + query + " AND CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL ";
                    query.append(exceptQuery);
                }
                break;
            case "successfulContactCount":
                // Successful contacts are answered incoming and internal calls united with
                // WaitingForCallBack rows that have a successful callback. This UNION has no
                // explicit duplicate handling beyond what UNION itself removes.
                query.append("SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Incomingcalls")
                        .append(clause.getIncoming().toString().replace("ic.", ""))
                        .append(" AND CALLTYPE NOT IN (6,7) AND ANSWERCODE = 10 ");
                query.append(getUserClausesByTableName("Incomingcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                query.append(" UNION SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration FROM Internalcalls")
                        .append(clause.getInte().toString().replace("inte.", "")).append(" AND ANSWERCODE = 10 ");
                query.append(getUserClausesByTableName("Internalcalls", unitType, unitId, includeGroupCalls, departmentAgg));
                if (!includeSameUnit) {
                    query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID = ENDDEPTID) ");
                }
                // The callback block keeps LastDateTime as datetime but takes its duration from
                // the call that started at SuccessfulCallBackTime.
                query.append("UNION SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, ");
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 2 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() == 1) {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND (USERID = CallBackID OR DEPARTMENTID = UnitID)), " +
                            "(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND (STARTERDEPTID = UnitID OR STARTERUSERID = CallBackID))) ");
                } else {
                    query.append("CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND (USERID = CallBackID OR USERID = UnitID)), " +
                            "(SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND (STARTERUSERID = UnitID OR STARTERUSERID = CallBackID))) ");
                }
                query.append("ELSE -1 END AS duration FROM WaitingForCallBack");
                query.append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                // Only callback rows with a recorded success are kept.
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg))
                        .append(" AND SuccessfulCallBackTime IS NOT NULL ");
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0");
                }
                break;
            // Earned communications are successful callbacks attributed to the calling-back user.
            // The first block takes rows with ISDIFFERENTCOMMUNICATION = 0, and the second UNION
            // block takes rows with any other non-NULL value.
            case "earnedCommunication":
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = SuccessfulCallBackTime " +
                        "AND USERID = CallBackID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND STARTERUSERID = CallBackID)) ELSE -1 END AS duration " +
                        "FROM WaitingForCallBack ").append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(" AND UnitType = ").append(isUnitTypeMustBePerson ? 1 : decryptedPerformanceReportUtilEntity.getUnitType());
                // The unit fragment normally filters WaitingForCallBack on UnitID. Rewriting "AND
                // (UnitID IN (" to CallBackID makes the unit's members match as the ones who
                // called back, for example "AND (UnitID IN (5))" becomes " AND (CallBackID IN (
                // 5))".
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg).toString()
                        .replace("AND (UnitID IN (", " AND (CallBackID IN ( ")
                        .replace("AND (UnitID = ", " AND (CallBackID IN ( "));
                query.append("  AND SuccessfulCallBackTime IS NOT NULL AND ISDIFFERENTCOMMUNICATION = 0");
                // The second block repeats the first one's SELECT and filters, and applies the
                // same UnitID-to-CallBackID rewrite to its unit fragment.
                query.append(" UNION SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = SuccessfulCallBackTime " +
                                "AND USERID = CallBackID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND STARTERUSERID = CallBackID)) ELSE -1 END AS duration " +
                                "FROM WaitingForCallBack").append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType(), departmentAgg) : "");
                query.append(" AND UnitType = ").append(isUnitTypeMustBePerson ? 1 : decryptedPerformanceReportUtilEntity.getUnitType());
                query.append(getUserClausesByTableName("WaitingForCallBack", unitType, unitId, includeGroupCalls, departmentAgg)
                        .toString().replace("AND (UnitID IN (", " AND (CallBackID IN ( "));
                // Without ISNULL, a NULL ISDIFFERENTCOMMUNICATION satisfies neither block, so such
                // rows never appear in this column.
                query.append(" AND ISDIFFERENTCOMMUNICATION != 0 ");
                break;
            default:
                break;
        }
        // ROW_NUMBER numbers the combined rows newest first, and the inclusive BETWEEN picks one
        // page. For example, page 3 with perPage 20 gives rows 41 to 60, and page 1 gives rows 1
        // to perPage. Page 0 or lower yields a range below 1, so no rows come back.
        result.append(" SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY datetime DESC) AS row, tb.* FROM ( ")
                .append(query)
                .append(" ) tb) tb2 WHERE row BETWEEN ")
                .append((request.getPage() - 1) * request.getPerPage() + 1)
                .append(" AND ").append(request.getPage() * request.getPerPage());
        // The full SQL, including the paging bounds, is written at debug level.
        this.getLogger().debug("Query:: {}", result);
        return result;
    }

    /**
     * If employee to be approached (in the context of day-off exclusion) is a department
     * then the related query should also condition the leave record by department also
     *
     * @param unitType   is request unit type
     * @param departmentAgg is the department aggregation
     * @return is the SQL clause part to exclude leave days by departments
     */
    private String getLeaveDatesExclusionClause(Integer unitType, Integer departmentAgg) {
        // Under department aggregation, a WaitingForCallBack row is dropped when any user whose
        // default department is the row's UnitID has a leave record covering that row's
        // FirstDateTime or LastDateTime, with both leave bounds inclusive.
        if (unitType == 2 && departmentAgg == 1) {
            return " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID = WaitingForCallBack.UnitID) " +
                    "AND ((WaitingForCallBack.FirstDateTime >= elr.STARTDATETIME AND WaitingForCallBack.FirstDateTime <= elr.ENDDATETIME) " +
                    "OR (WaitingForCallBack.LastDateTime >= elr.STARTDATETIME AND WaitingForCallBack.LastDateTime <= elr.ENDDATETIME))) ";
        }
        // Otherwise UnitID is taken as a user id. For example, leave 10:00 to 18:00 with
        // FirstDateTime 09:00 and LastDateTime 12:00 excludes the row, because LastDateTime lies
        // inside the leave. Only these two endpoints are tested against each leave interval.
        return " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = WaitingForCallBack.UnitID " +
                "AND ((WaitingForCallBack.FirstDateTime >= elr.STARTDATETIME AND WaitingForCallBack.FirstDateTime <= elr.ENDDATETIME) " +
                "OR (WaitingForCallBack.LastDateTime >= elr.STARTDATETIME AND WaitingForCallBack.LastDateTime <= elr.ENDDATETIME))) ";
    }

    /**
     * Builds the user restriction clause for the given table and unit
     *
     * @param table             is the table the clause is built for
     * @param unitType          is request unit type
     * @param unitId            is request unit id
     * @param includeGroupCalls whether shared (group) users are included
     * @param departmentAgg     is the department aggregation
     * @return is the SQL clause part restricting the users
     */
    private StringBuilder getUserClausesByTableName(String table, Integer unitType, Integer unitId, Boolean includeGroupCalls, Integer departmentAgg) {
        // Each returned fragment starts with AND and is meant to follow an existing where clause.
        // An unmatched table, or a unit type with no branch, returns this empty builder and so
        // adds no unit restriction.
        StringBuilder queryBuilder = new StringBuilder();
        // an unmatched unit type falls through to the clauses of the next table
        switch (table) {
            case "Incomingcalls":
                // For a single user, the non-group form is an exact USERID match. The group form
                // also admits active shared users (SHAREDINDEX 2) who have the same default
                // department and site as that user.
                if (unitType == 1) {
                    if (includeGroupCalls) {
                        return queryBuilder.append(" AND USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 ")
                                .append(" AND (USERID = ").append(unitId)
                                .append(" OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = ")
                                .append(unitId)
                                .append(") AND DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                                .append(unitId).append("))))");
                    }
                    return queryBuilder.append(" AND (USERID = ").append(unitId).append(")");
                }
                // For a department, members have that DEFAULTDEPARTMENTID. Shared users are
                // excluded only when neither group calls nor department aggregation apply;
                // otherwise the department's shared users are added instead.
                if (unitType == 2) {
                    return queryBuilder.append(" AND (USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTDEPARTMENTID = ").append(unitId)
                            .append(!includeGroupCalls && departmentAgg != 1 ? ") AND SHAREDINDEX != 2))" :
                                    " OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID = " + unitId + "))))");
                }
                // For unitType 3, members are users whose DEFAULTSITEID equals unitId. With group
                // calls, shared users from any department that has a user on that site are added.
                if (unitType == 3) {
                    return queryBuilder.append(" AND (USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTSITEID = ").append(unitId)
                            .append(includeGroupCalls ? ") OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE DEFAULTSITEID = " + unitId + "))))" :
                                    ") AND SHAREDINDEX != 2))");
                }
                // For unitType 4, members are users on any site whose COMPANYID equals unitId.
                // With group calls, shared users whose department and site both belong to that
                // company are added.
                if (unitType == 4) {
                    return queryBuilder.append(" AND (USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID = ").append(unitId).append(")")
                            .append(includeGroupCalls ? " OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID = " + unitId +
                                    ") AND DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID = " + unitId + ")))))" :
                                    ") AND SHAREDINDEX != 2))");
                }
            // Internal-call fragments mirror the incoming ones but filter ENDUSERID, so an
            // internal call counts for the unit that received it.
            case "Internalcalls":
                if (unitType == 1) {
                    if (includeGroupCalls) {
                        return queryBuilder.append(" AND ENDUSERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 ")
                                .append(" AND (USERID = ").append(unitId)
                                .append(" OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = ")
                                .append(unitId)
                                .append(") AND DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                                .append(unitId).append("))))");
                    }
                    return queryBuilder.append(" AND (ENDUSERID = ").append(unitId).append(")");
                }
                if (unitType == 2) {
                    return queryBuilder.append(" AND (ENDUSERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTDEPARTMENTID = ").append(unitId)
                            .append(!includeGroupCalls && departmentAgg != 1 ? ") AND SHAREDINDEX != 2))" :
                                    " OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID = " + unitId + "))))");
                }
                if (unitType == 3) {
                    return queryBuilder.append(" AND (ENDUSERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTSITEID = ").append(unitId)
                            .append(includeGroupCalls ? ") OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE DEFAULTSITEID = " + unitId + "))))" :
                                    ") AND SHAREDINDEX != 2))");
                }
                if (unitType == 4) {
                    return queryBuilder.append(" AND (ENDUSERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID = ").append(unitId).append(")")
                            .append(includeGroupCalls ? " OR USERID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID = " + unitId +
                                    ") AND DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID = " + unitId + ")))))" :
                                    ") AND SHAREDINDEX != 2))");
                }
            // WaitingForCallBack fragments filter UnitID together with an explicit UnitType. Every
            // case except department aggregation targets person rows (UnitType 1).
            case "WaitingForCallBack":
                if (unitType == 1) {
                    return queryBuilder.append("AND UnitType = 1 AND (UnitID IN (").append(unitId)
                            .append(includeGroupCalls ? ") OR UnitID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = " + unitId +
                                    ") AND DEFAULTSITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = " + unitId + ")))" :
                                    "))");
                }
                // This test must come before the plain unitType 2 branch below; otherwise
                // aggregated departments would be matched as individual member users instead of
                // UnitType 2 rows.
                if (unitType == 2 && departmentAgg == 1) {
                    return queryBuilder.append("AND UnitType = 2 AND (UnitID IN (").append(unitId).append("))");
                }
                // For unitType 3, person rows whose unit is a user on the site are kept, plus,
                // with group calls, shared users of departments present on that site.
                if (unitType == 3) {
                    return queryBuilder.append(" AND UnitType = 1 AND (UnitID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTSITEID = ").append(unitId)
                            .append(includeGroupCalls ? ") OR UnitID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE DEFAULTSITEID = " + unitId + "))))" :
                                    ") AND SHAREDINDEX != 2))");
                }
                // Reached only when departmentAgg is not 1. It keeps person rows for department
                // members, and with group calls it adds the department's shared users.
                if (unitType == 2) {
                    return queryBuilder.append(" AND UnitType = 1 AND (UnitID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTDEPARTMENTID = ").append(unitId)
                            .append(includeGroupCalls ? " OR UnitID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID = " + unitId + "))))" :
                                    ") AND SHAREDINDEX != 2))");
                }
                // For unitType 4, person rows for users on any site of that company are kept,
                // plus, with group calls, the company's shared users.
                if (unitType == 4) {
                    return queryBuilder.append(" AND UnitType = 1 AND (UnitID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND (DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID = ").append(unitId).append(")")
                            .append(includeGroupCalls ? " OR UnitID IN (SELECT USERID FROM Users WHERE USERTYPE > 0 AND SHAREDINDEX = 2 AND DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID = " + unitId +
                                    ") AND DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID = " + unitId + ")))))" :
                                    ") AND SHAREDINDEX != 2))");
                }
                // A WaitingForCallBack request whose unit type matches no branch ends here and
                // gets the empty builder.
                break;
            default:
                break;
        }
        return queryBuilder;
    }


    /**
     * Constructor injection sets all four collaborators once. The class never reassigns them, so
     * each call works with the same instances.
     */
    public PerformanceReportStatisticNuxtRepository(final JdbcTemplate jdbcTemplate, final ContactReportUtil contactReportUtil, final PhoneNumberFormat phoneNumberFormat, final PerformanceReportNuxtUtil performanceReportUtil) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.phoneNumberFormat = phoneNumberFormat;
        this.performanceReportUtil = performanceReportUtil;
    }
}
