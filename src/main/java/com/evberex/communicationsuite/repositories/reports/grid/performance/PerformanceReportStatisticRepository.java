/*
 * Lists the individual calls and callback records behind one cell of a performance report, one
 * page at a time, and maps each row to a PerformanceReportStatisticEntity. getCallList asks
 * queryCreator for the SQL and then runs it through JdbcTemplate. queryCreator picks a statement
 * shape from the selected column (0 to 9) and limits it to one unit with column names from
 * getColumnNameForUnitType and id lists from queryByUnitType. It may add
 * getLeaveDatesExclusionClause, then wraps the result in a ROW_NUMBER window for paging. The only
 * state is the four collaborators, which the constructor sets once.
 */
package com.evberex.communicationsuite.repositories.reports.grid.performance;

import com.evberex.communicationsuite.models.DecryptedPerformanceReportUtilEntity;
import com.evberex.communicationsuite.models.entities.PerformanceReportStatisticEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.ContactAndPerformanceReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance.IPerformanceReportStatisticRepository;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.reports.PerformanceReportUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring creates this repository and supplies the four collaborators through the single
 * constructor at the end of the class.
 */
@Repository
public class PerformanceReportStatisticRepository implements IPerformanceReportStatisticRepository, LoggerSupport {

    /**
     * Runs the finished SQL string and maps each result row through the lambdas in getCallList.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Reads three flags from the request: include group calls, include same unit, and hide gained
     * in unanswered. These flags decide which SQL fragments queryCreator appends.
     */
    private ContactReportUtil contactReportUtil;
    /**
     * Masks group ids that look numeric, based on the read flag and phone-book permission passed
     * into getCallList.
     */
    private PhoneNumberFormat phoneNumberFormat;
    /**
     * Its cache-eligibility check is one of the two conditions that turn on the leave-day
     * exclusion clause.
     */
    private PerformanceReportUtil performanceReportUtil;

    /**
     * Builds the SQL once and maps every row the same way, except for the callback field. Only
     * column 4 selects a "callback" column, so only that branch reads it. Reading it for other
     * columns would ask for a label the result set lacks. For groupid, characters other than
     * letters, digits and underscore are stripped before the NumberUtils.isParsable test. For
     * example, "+12 345" becomes "12345", which parses, so the original unstripped string is
     * masked. "Sales" does not parse and is returned as it is.
     */
    @Override
    public List<PerformanceReportStatisticEntity> getCallList(CallListReportRequest request, DecryptedPerformanceReportUtilEntity decryptedPerformanceReportUtilEntity, final Integer readF, final Integer phoneBookPermission) {
        StringBuilder query = queryCreator(request, decryptedPerformanceReportUtilEntity); 
        // The column must match the value queryCreator switched on, because the callback field
        // exists only in the column 4 statement.
        if (decryptedPerformanceReportUtilEntity.getColumn() == 4) {
            return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> PerformanceReportStatisticEntity.builder()
                    .groupId(NumberUtils.isParsable(resultSet.getString("groupid").replaceAll("[^a-zA-Z0-9_]", "")) ?  phoneNumberFormat.maskNumber(resultSet.getString("groupid"), readF, phoneBookPermission) : resultSet.getString("groupid"))
                    .datetime(resultSet.getString("datetime"))
                    .callback(resultSet.getString("callback"))
                    .duration(resultSet.getString("duration"))
                    .build());
        } else {
            return this.jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> PerformanceReportStatisticEntity.builder()
                    .groupId(NumberUtils.isParsable(resultSet.getString("groupid").replaceAll("[^a-zA-Z0-9_]", "")) ?  phoneNumberFormat.maskNumber(resultSet.getString("groupid"), readF, phoneBookPermission) : resultSet.getString("groupid"))
                    .datetime(resultSet.getString("datetime"))
                    .duration(resultSet.getString("duration"))
                    .build());
        }
    }

    /**
     * Returns the full paged statement for one report cell. The inner query is a union of
     * call-table and WaitingForCallBack selects, chosen by column. The unit filter is written with
     * literal unit ids, and its parentheses are closed step by step depending on unitType and
     * departmentAgg.
     */
    private StringBuilder queryCreator(CallListReportRequest request, DecryptedPerformanceReportUtilEntity decryptedPerformanceReportUtilEntity) {
        StringBuilder query = new StringBuilder();
        StringBuilder result = new StringBuilder();
        // Provides the "inc" column for Incomingcalls and the "int" end column for Internalcalls.
        // For a unitType outside 1 to 4, both are empty.
        Map<String, StringBuilder> columnNames = this.getColumnNameForUnitType(decryptedPerformanceReportUtilEntity.getUnitType());
        // The filter builders emit aliased column references, so each use below strips "ic.",
        // "inte." or "WaitingForCallback." because these selects read the tables without an alias.
        // Only case 0 uses the internal-end filter from clauses. Every other filter comes from
        // clause.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request); 
        ContactAndPerformanceReportWhereClauses clause = FilterSelector.createWhereClauseW4CB(request); 
        boolean includeGroupCalls = this.contactReportUtil.doesIncludeGroupCalls(request);
        boolean includeSameUnit = this.contactReportUtil.doesIncludeSameUnit(request);
        // Only case 1 reads this flag. Cases 3 and 7 check request.getHideGainedInUnanswered()
        // directly for the value 1.
        final boolean hideGainedInUnanswered = contactReportUtil.doesHideGainedInUnanswered(request);
        // Leave days are excluded when the request is cache-eligible or when its date type equals
        // 9. A null date type counts as false rather than throwing.
        Boolean isLeaveDaysExcluded = this.performanceReportUtil.isEligibleForCache(request) || ((request.getDateType() != null && request.getDateType().equals(9)) ? true : false);
        
        // The inner query depends on the selected statistic column
        switch (decryptedPerformanceReportUtilEntity.getColumn()) {
            // Column 0 unions incoming calls, excluding call types 6 and 7, with internal calls
            // ending at the unit. UNION drops rows whose group, time and duration are identical.
            case 0:
                query.append("SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Incomingcalls ")
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(" AND CALLTYPE NOT IN (6,7) AND ")
                    .append(columnNames.get("inc")).append(" = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
                // With group calls on, incoming calls count only when the receiving user has
                // SHAREDINDEX 1.
                if (includeGroupCalls) {
                    query.append(" AND USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
                }                    
                 // The internal branch selects the starting user as the group, passing a fixed
                 // type of 3 to dbo.getUserDefinitionString.
                 query.append(" UNION")
                    .append(" SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Internalcalls ")
                    .append(clauses.getInternalEnd().toString().replace("inte.", ""))
                    .append(" AND ").append(columnNames.get("int")).append(" = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
                    if (includeGroupCalls) {
                        query.append(" AND ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
                    } 
                // This is appended after the internal select, so it removes only internal calls
                // whose starter and end share both site and department.
                if (!includeSameUnit)
                    query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID=ENDDEPTID) ");

                break;
            // Column 1 unions three sources: answered incoming calls (ANSWERCODE 10), answered
            // internal calls, and WaitingForCallBack records for the unit.
            case 1:
                query.append(" SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Incomingcalls ")
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(" AND CALLTYPE NOT IN (6,7) AND ANSWERCODE = 10 AND  ")
                    .append(columnNames.get("inc")).append(" = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
                    if (includeGroupCalls) {
                        query.append(" AND USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
                    }
                 query.append(" UNION")
                    .append(" SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Internalcalls")
                    .append(clause.getInte().toString().replace("inte.", "")).append(" AND ANSWERCODE = 10 AND ")
                    .append(columnNames.get("int")).append(" = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
                    if (includeGroupCalls) {
                        query.append(" AND ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
                    }
                    if (!includeSameUnit)
                        query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID=ENDDEPTID) ");

                 // The duration of a callback record is looked up from the incoming or internal
                 // call that started at LastDateTime for that UnitID. It is -1 when Source is not
                 // 1.
                 query.append(" UNION")
                    .append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime AND USERID = UnitID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime AND ENDUSERID = UnitID)) ELSE -1 END AS duration FROM WaitingForCallBack ")
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    // The leave clause refers to WaitingForCallBack.UnitID and its times by table
                    // name, so it must follow a select FROM WaitingForCallBack.
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                    query.append(" AND (UnitID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity));
                    if (includeGroupCalls) {
                        // For a user with group calls, this adds rows of the SHAREDINDEX 2 user in
                        // the same default department and site. Those rows must be either not yet
                        // called back or called back by this user, and must have a GroupID
                        // different from the user's id. The trailing ") AND UnitType = 1" closes
                        // the outer parenthesis.
                        if (decryptedPerformanceReportUtilEntity.getUnitType() == 1)   {
                            query.append("  OR ( UnitID =   (SELECT u2.USERID FROM Users u1 JOIN Users u2 ON u1.DEFAULTDEPARTMENTID = u2.DEFAULTDEPARTMENTID AND u1.DEFAULTSITEID = u2.DEFAULTSITEID   WHERE u1.USERID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND U2.SHAREDINDEX = 2)   AND (CallBackID IS NULL OR (CallBackID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" ) ) AND GroupID !=").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(") ").append("  ) AND UnitType = 1 ");
                        } else {
                            query.append(")");
                        }
                    } else {
                        query.append(")");
                    }
                    // User units and aggregated departments are already balanced by this point.
                    // Every other unit still has the outer "(UnitID" open.
                    if (decryptedPerformanceReportUtilEntity.getUnitType() != 1 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) {
                        query.append(")");
                    } 
                    // With group calls on, records whose ISDIFFERENTCOMMUNICATION is NULL are kept
                    // as well. Otherwise only 0 passes.
                    if (includeGroupCalls) {
                        query.append("  AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                    } else {
                        query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                    }
                    // EXCEPT has the same precedence as UNION and is evaluated left to right. It
                    // therefore removes matching rows from the whole union above, not only from
                    // the callback branch. The rows removed are this unit's user-type records
                    // called back by someone else that have no successful callback time.
                    if(hideGainedInUnanswered) {
                        query.append(" EXCEPT SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime,")   
                        .append("CASE WHEN SOURCE = 1 THEN ISNULL( (SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime AND USERID = UnitID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime AND ENDUSERID = UnitID)) ELSE -1 END AS duration FROM WaitingForCallBack ")
                        .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                        query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                        query.append(" AND (UnitID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity)).append(")")
                        .append(" AND ISDIFFERENTCOMMUNICATION = 0 ").append(" AND CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL ");
                    }
                    // The company subquery from queryByUnitType opens one more parenthesis,
                    // through "DEPARTMENTID IN (SELECT", and this closes it.
                    if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) {
                        query.append(")");
                    }
                break;
            // Column 2 is the answered incoming and internal calls of column 1, without any
            // WaitingForCallBack records.
            case 2:
                query.append("SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Incomingcalls ")
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(" AND CALLTYPE NOT IN (6,7) AND ANSWERCODE = 10 AND ")
                    .append(columnNames.get("inc")).append(" = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
                    if (includeGroupCalls) {
                        query.append(" AND USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
                    }
                 query.append(" UNION")
                    .append(" SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Internalcalls ")
                    .append(clause.getInte().toString().replace("inte.", ""))
                    .append(" AND ANSWERCODE = 10 AND ")
                    .append(columnNames.get("int")).append(" = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
                    if (includeGroupCalls) {
                        query.append(" AND ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
                    }
                    if (!includeSameUnit)
                        query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID=ENDDEPTID) ");
                break;
            // Column 3 lists only WaitingForCallBack records. It uses the same unit filter,
            // parenthesis handling and duration lookup as the third branch of column 1.
            case 3:
                query.append("SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime AND USERID = UnitID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime AND ENDUSERID = UnitID)) ELSE -1 END AS duration FROM WaitingForCallBack")
                .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");  
                query.append(" AND (UnitID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity));
                if (includeGroupCalls) {
                    if (decryptedPerformanceReportUtilEntity.getUnitType() == 1)   {
                        query.append("  OR ( UnitID =   (SELECT u2.USERID FROM Users u1 JOIN Users u2 ON u1.DEFAULTDEPARTMENTID = u2.DEFAULTDEPARTMENTID AND u1.DEFAULTSITEID = u2.DEFAULTSITEID   WHERE u1.USERID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND U2.SHAREDINDEX = 2)   AND (CallBackID IS NULL OR (CallBackID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" ) ) AND GroupID !=").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(") ")
                        .append("  ) AND UnitType = 1 ");
                    } else {
                        query.append(")");
                    }
                } else {
                    query.append(")");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() != 1 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) {
                    query.append(")");
                }
                if (includeGroupCalls) {
                    query.append("  AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) {
                    query.append(")");
                }

                // The whole statement built so far is copied into the EXCEPT, with extra
                // conditions appended. String concatenation captures query before the append, so
                // the right side is the same select narrowed to CallBackID != UnitID, UnitType 1
                // and no successful callback.
                if (Objects.nonNull(request.getHideGainedInUnanswered()) && request.getHideGainedInUnanswered() == 1) {
                    String exceptQuery = " EXCEPT " + query + " AND CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL ";
                    query.append(exceptQuery);
                }
            break;
            // For column 4, datetime is the latest of FraudTime, OutUnsuccess and
            // SuccessfulCallBackTime, with NULLs skipped. Example: FraudTime NULL, OutUnsuccess
            // 10:00 and success 11:00. The first WHEN is unknown and the second fails because
            // 10:00 is before 11:00, so the ELSE gives 11:00. callback is the success time when
            // present, otherwise OutUnsuccess.
            case 4:
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, CASE WHEN (FraudTime >= OutUnsuccess OR OutUnsuccess IS NULL) AND (FraudTime >= SuccessfulCallBackTime OR SuccessfulCallBackTime IS NULL) THEN FraudTime WHEN (OutUnsuccess >= FraudTime OR FraudTime IS NULL) AND (OutUnsuccess >= SuccessfulCallBackTime OR SuccessfulCallBackTime IS NULL) THEN OutUnsuccess ELSE SuccessfulCallBackTime END AS datetime,")
                    .append("CASE WHEN SuccessfulCallBackTime IS NULL THEN OutUnsuccess ELSE SuccessfulCallBackTime END AS callback, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION FROM Outgoingcalls WHERE (SuccessfulCallBackTime = STARTDATETIME OR OutUnsuccess = STARTDATETIME) AND UnitID = USERID), (SELECT TOP 1 DURATION FROM Internalcalls WHERE (SuccessfulCallBackTime = STARTDATETIME OR OutUnsuccess = STARTDATETIME) AND STARTERUSERID = UnitID)) ELSE -1 END AS duration FROM WaitingForCallBack ")
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                // For a user with group calls, the filter keeps two kinds of rows. The first is
                // rows of the same-department-and-site SHAREDINDEX 2 user that this user called
                // back. The second is the user's own rows that had a callback attempt and no
                // CallBackID.
                if (includeGroupCalls && decryptedPerformanceReportUtilEntity.getUnitType() == 1) {
                    if (decryptedPerformanceReportUtilEntity.getUnitType() == 1)   {
                        query.append("  AND (( UnitID =   (SELECT u2.USERID FROM Users u1 JOIN Users u2 ON u1.DEFAULTDEPARTMENTID = u2.DEFAULTDEPARTMENTID AND u1.DEFAULTSITEID = u2.DEFAULTSITEID   WHERE u1.USERID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND U2.SHAREDINDEX = 2)   AND CallBackID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" ) OR (UnitID=").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" and ((SuccessfulCallBackTime is not null OR OutUnsuccess IS NOT NULL)  and CallBackID is null))) ");
                    }
                } else {
                    query.append(" AND (UnitID= ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" and ((SuccessfulCallBackTime is not null  OR OutUnsuccess IS NOT NULL) and CallBackID is null)) ");
                }
                query.append("  AND UnitType =  "+ decryptedPerformanceReportUtilEntity.getUnitType());
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                }
                break;
            // Column 5 lists failed callback attempts: OutUnsuccess is set and there is no
            // successful callback. The duration comes from the outgoing or internal call started
            // at OutUnsuccess by the unit or by the callback user.
            case 5:
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, OutUnsuccess AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = OutUnsuccess AND (USERID = CallBackID OR USERID = UnitID)), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = OutUnsuccess AND (STARTERUSERID = UnitID OR STARTERUSERID = CallBackID))) ELSE -1 END AS duration FROM WaitingForCallBack")
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                query.append(" AND (UnitID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity))
                    .append(" AND SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL ")
                    .append(" AND UnitType = ").append(decryptedPerformanceReportUtilEntity.getUnitType());
                // The group-call alternative adds rows of the shared SHAREDINDEX 2 user that this
                // user tried to call back without success. Its final ")" closes the outer
                // parenthesis, the same as the else branch.
                if (includeGroupCalls) {
                    query.append(" OR (UnitID IN ((SELECT u2.USERID FROM Users u1 JOIN Users u2 ON u1.DEFAULTDEPARTMENTID = u2.DEFAULTDEPARTMENTID AND u1.DEFAULTSITEID = u2.DEFAULTSITEID   WHERE u1.USERID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND U2.SHAREDINDEX = 2)) AND CallBackID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(") AND SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NOT NULL) ");
                } else {
                    query.append(")");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() != 1 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) {
                    query.append(")");
                }
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) {
                    query.append(")");
                }
                break;
            // Column 6 lists records that have only a FraudTime, with neither a failed nor a
            // successful callback. The duration is found by the call that started at FraudTime.
            case 6:
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, FraudTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = FraudTime AND (USERID = CallBackID OR USERID = UnitID)), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = FraudTime AND (STARTERUSERID = UnitID OR STARTERUSERID = CallBackID))) ELSE -1 END AS duration FROM WaitingForCallBack")
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                query.append(" AND (UnitID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity))
                    .append(" AND SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NOT NULL ")
                    .append(" AND UnitType = ").append(decryptedPerformanceReportUtilEntity.getUnitType());
                // This group-call branch has the same shape as column 5, but the conditions
                // require FraudTime to be set and OutUnsuccess to be empty.
                if (includeGroupCalls) {
                    query.append(" OR (UnitID IN ((SELECT u2.USERID FROM Users u1 JOIN Users u2 ON u1.DEFAULTDEPARTMENTID = u2.DEFAULTDEPARTMENTID AND u1.DEFAULTSITEID = u2.DEFAULTSITEID   WHERE u1.USERID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND U2.SHAREDINDEX = 2)) AND CallBackID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(") AND  SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL AND FraudTime IS NOT NULL) ");
                } else {
                    query.append(")");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() != 1 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) {
                    query.append(")");
                }
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) {
                    query.append(")");
                }
                break;
            // Column 7 lists WaitingForCallBack records that have no successful callback. Their
            // duration is taken from the call at LastDateTime.
            case 7:
               query.append("SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Incomingcalls WHERE STARTDATETIME = LastDateTime AND USERID = UnitID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = LastDateTime AND ENDUSERID = UnitID)) ELSE -1 END AS duration FROM WaitingForCallBack ")
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                query.append(" AND ( UnitID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity));
                // With group calls on, this also takes shared-user rows that nobody has called
                // back and whose GroupID is not the unit's id. The closing "))" ends both this OR
                // group and the outer parenthesis.
                if (includeGroupCalls) {
                    query.append(" OR (UnitID IN ((SELECT u2.USERID FROM Users u1 JOIN Users u2 ON u1.DEFAULTDEPARTMENTID = u2.DEFAULTDEPARTMENTID AND u1.DEFAULTSITEID = u2.DEFAULTSITEID   WHERE u1.USERID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND U2.SHAREDINDEX = 2)) AND CallBackID IS NULL AND GroupID != ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(")) ");
                } else {
                    query.append(")");
                }
                query.append("  AND UnitType = ").append(decryptedPerformanceReportUtilEntity.getUnitType())
                    .append(" AND SuccessfulCallBackTime IS NULL ");
                if (decryptedPerformanceReportUtilEntity.getUnitType() != 1 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) {
                    query.append(")");
                }
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                } else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0 ");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) {
                    query.append(")");
                }

                // This works as in column 3: the current statement is copied into an EXCEPT that
                // removes user-type rows called back by someone else with no successful callback.
                if (Objects.nonNull(request.getHideGainedInUnanswered()) && request.getHideGainedInUnanswered() == 1) {
                    String exceptQuery = " EXCEPT " + query + " AND CallBackID != UnitID AND UnitType = 1 AND SuccessfulCallBackTime IS NULL ";
                    query.append(exceptQuery);
                }
                break;
            // Column 8 unions answered incoming calls, answered internal calls, and callback
            // records with a successful callback. A callback record's duration is taken from the
            // outgoing or internal call started at SuccessfulCallBackTime.
            case 8:
               query.append("SELECT dbo.getUserDefinitionString(GROUPID, CALLTYPE) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Incomingcalls")
                    .append(clause.getIncoming().toString().replace("ic.", ""))
                    .append(" AND CALLTYPE NOT IN (6,7) AND ANSWERCODE = 10  AND ")
                    .append(columnNames.get("inc")).append(" = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
                    if (includeGroupCalls) {
                        query.append(" AND USERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) ");
                    }
                query.append(" UNION")
                    .append(" SELECT dbo.getUserDefinitionString(STARTERUSERID, 3) AS groupId, STARTDATETIME AS datetime, DURATION AS duration")
                    .append(" FROM Internalcalls")
                    .append(clause.getInte().toString().replace("inte.", "")).append(" AND ANSWERCODE = 10 AND ").append(columnNames.get("int")).append(" = ")
                    .append(decryptedPerformanceReportUtilEntity.getUnitId());
                    if (includeGroupCalls) {
                        query.append(" AND ENDUSERID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1)");
                    }
                    if (!includeSameUnit) {
                        query.append(" AND NOT (STARTERSITEID = ENDSITEID AND STARTERDEPTID=ENDDEPTID) ");
                    }
                 query.append("UNION")
                     .append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND (USERID = CallBackID OR USERID = UnitID)), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND (STARTERUSERID = UnitID OR STARTERUSERID = CallBackID))) ELSE -1 END AS duration FROM WaitingForCallBack")
                     .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                query.append(" AND (UnitID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity)).append(" AND  SuccessfulCallBackTime IS NOT NULL ");
                if (includeGroupCalls) {
                    query.append(" OR (UnitID IN ((SELECT u2.USERID FROM Users u1 JOIN Users u2 ON u1.DEFAULTDEPARTMENTID = u2.DEFAULTDEPARTMENTID AND u1.DEFAULTSITEID = u2.DEFAULTSITEID   WHERE u1.USERID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND U2.SHAREDINDEX = 2)) AND CallBackID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(") AND  SuccessfulCallBackTime IS NOT NULL ) ");
                } else {
                    query.append(")");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() != 1 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) {
                    query.append(")");
                }
                if (includeGroupCalls) {
                    query.append(" AND (ISDIFFERENTCOMMUNICATION IS NULL OR ISDIFFERENTCOMMUNICATION = 0) ");
                }  else {
                    query.append(" AND ISDIFFERENTCOMMUNICATION = 0");
                }
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) {
                    query.append(")");
                }
                break;
            // Column 9 matches records by CallBackID against the unit's ids, not by UnitID. It
            // unions two cases: records of SHAREDINDEX 1 users with a successful callback and
            // ISDIFFERENTCOMMUNICATION 0, and records where ISDIFFERENTCOMMUNICATION is not 0.
            case 9:
                query.append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND USERID = CallBackID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND STARTERUSERID = CallBackID)) ELSE -1 END AS duration FROM WaitingForCallBack ")
                     .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                query.append(" AND UnitType = ").append(decryptedPerformanceReportUtilEntity.getUnitType()).append(" AND CallBackID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity));
                if (decryptedPerformanceReportUtilEntity.getUnitType() != 1 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) {
                    query.append(")");
                }
                query.append("  AND SuccessfulCallBackTime IS NOT NULL AND UnitID IN (SELECT USERID FROM Users WHERE SHAREDINDEX = 1) AND ISDIFFERENTCOMMUNICATION = 0");
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) { //  Only for the company 
                    query.append(")");
                }

                query.append(" UNION")
                    .append(" SELECT dbo.getUserDefinitionString(GroupID, CALLTYPE) AS groupid, LastDateTime AS datetime, CASE WHEN Source = 1 THEN ISNULL((SELECT TOP 1 DURATION AS duration FROM Outgoingcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND USERID = CallBackID), (SELECT TOP 1 DURATION AS duration FROM Internalcalls WHERE STARTDATETIME = SuccessfulCallBackTime AND STARTERUSERID = CallBackID)) ELSE -1 END AS duration FROM WaitingForCallBack")
                    .append(clause.getW4cb().toString().replace("WaitingForCallback.", ""));
                    query.append(isLeaveDaysExcluded ? getLeaveDatesExclusionClause(decryptedPerformanceReportUtilEntity.getUnitType()) : "");
                query.append(" AND UnitType = " + decryptedPerformanceReportUtilEntity.getUnitType()).append(" AND CallBackID IN ( ").append(queryByUnitType(decryptedPerformanceReportUtilEntity));  
                if (decryptedPerformanceReportUtilEntity.getUnitType() == 4) { //  Only for the company 
                    query.append("))");
                }
                query.append("  AND  ISDIFFERENTCOMMUNICATION != 0  ");
                if ((decryptedPerformanceReportUtilEntity.getUnitType() == 2 && decryptedPerformanceReportUtilEntity.getDepartmentAgg() != 1) || (decryptedPerformanceReportUtilEntity.getUnitType() == 3)) {
                    query.append(")");
                }
                break;
            // Any other column leaves the inner query empty, and it is still wrapped by the paging
            // statement below.
            default:
                break;
        }
         // Rows are numbered newest first by datetime. request.getStart() is a zero-based offset.
         // For example, start 20 and length 10 keep rows 21 to 30. The added "row" column is
         // ignored by both mappers.
         result.append(" SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY datetime DESC) AS row, tb.* FROM ( ")
            .append(query)
            .append(" ) tb) tb2 WHERE row BETWEEN ")
            .append(request.getStart() + 1)
            .append(" AND ")
            .append(request.getStart() + request.getLength());
        // The whole statement, including the literal unit ids, is logged at debug level before it
        // is returned.
        getLogger().debug("Query:: " + result);
        return result;
    }

    /**
     * Return the query for the Unit Id
     * @param decryptedPerformanceReportUtilEntity
     * @return
     */
    private StringBuilder queryByUnitType(DecryptedPerformanceReportUtilEntity decryptedPerformanceReportUtilEntity) {
        // The fragment is always placed right after an "IN (" written by the caller. For a user or
        // an aggregated department it is the unit id plus ")", which closes that IN. For the other
        // unit types it is an unclosed subquery, and the caller closes it.
        StringBuilder query = new StringBuilder();
        if (decryptedPerformanceReportUtilEntity.getUnitType() == 1) {
            query.append(decryptedPerformanceReportUtilEntity.getUnitId()).append(")");
        } else if (decryptedPerformanceReportUtilEntity.getUnitType() == 2) {
            if (decryptedPerformanceReportUtilEntity.getDepartmentAgg() == 1) {
                query.append(decryptedPerformanceReportUtilEntity.getUnitId()).append(")");
            } else {
                // Department and site lists keep only users with STATUS 1 whose FIRSTNAME does not
                // start with '*'.
                query.append(" SELECT USERID FROM Users WHERE STATUS = 1 AND LEFT(FIRSTNAME, 1) != '*' AND DEFAULTDEPARTMENTID = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
            }
        } else if (decryptedPerformanceReportUtilEntity.getUnitType() == 3) {
            query.append(" SELECT USERID FROM Users WHERE STATUS = 1 AND LEFT(FIRSTNAME, 1) != '*' AND DEFAULTSITEID = ").append(decryptedPerformanceReportUtilEntity.getUnitId());
        } else {
            // Any unitType other than 1, 2 or 3 is treated as a company: the users whose default
            // department belongs to it. This leaves two parentheses open, the Department subquery
            // and the caller's IN, and the unitType 4 checks close the extra one.
            query.append(" SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID = ").append(decryptedPerformanceReportUtilEntity.getUnitId()).append(" AND STATUS = 1 ");
        }
        return query;
    }

    /**
     * Return the column name for the UnitType
     * @param unitType
     * @return
     */
    private Map<String, StringBuilder> getColumnNameForUnitType(Integer unitType) {
        // Returns the "inc" column compared against Incomingcalls and the "int" end column
        // compared against Internalcalls for the unit kind. Both builders stay empty for values
        // outside 1 to 4, so the SQL would then read " AND  = id".
        Map<String, StringBuilder> columnNames = new HashMap<>();
        StringBuilder incOutColumnName = new StringBuilder();
        StringBuilder intColumnNameEnd = new StringBuilder();

        switch (unitType) {
            case 1:
                incOutColumnName.append("USERID");
                intColumnNameEnd.append("ENDUSERID");
                break;
            case 2:
                incOutColumnName.append("DEPARTMENTID");
                intColumnNameEnd.append("ENDDEPTID");
                break;
            case 3:
                incOutColumnName.append("STARTERSITEID");
                intColumnNameEnd.append("ENDSITEID");
                break;
            case 4:
                incOutColumnName.append("COMPANYID");
                intColumnNameEnd.append("ENDCOMPANYID");
                break;
            default:
                break;
        }
        columnNames.put("inc", incOutColumnName);
        columnNames.put("int", intColumnNameEnd);
        return columnNames;
    }

    /**
     * Drops callback records whose FirstDateTime or LastDateTime falls inside a leave period, with
     * inclusive bounds. For a user, the leave must belong to that user. For a department, it can
     * belong to any user whose default department is the UnitID. Example: leave from the 1st to
     * the 3rd and LastDateTime on the 2nd means the record is excluded. Other unit types get no
     * clause.
     */
    private String getLeaveDatesExclusionClause(Integer unitType){
        if(unitType == 1){
            return " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID = WaitingForCallBack.UnitID AND ((WaitingForCallBack.FirstDateTime >= elr.STARTDATETIME AND WaitingForCallBack.FirstDateTime <= elr.ENDDATETIME) OR (WaitingForCallBack.LastDateTime >= elr.STARTDATETIME AND WaitingForCallBack.LastDateTime <= elr.ENDDATETIME))) ";
        } else if(unitType == 2){
            return " AND NOT EXISTS (SELECT 1 FROM EmployeeLeaveRecords elr WHERE elr.USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID = WaitingForCallBack.UnitID) AND ((WaitingForCallBack.FirstDateTime >= elr.STARTDATETIME AND WaitingForCallBack.FirstDateTime <= elr.ENDDATETIME) OR (WaitingForCallBack.LastDateTime >= elr.STARTDATETIME AND WaitingForCallBack.LastDateTime <= elr.ENDDATETIME))) ";
        } else {
            return "";
        }
    }

    /**
     * This is the only place the four collaborator fields are assigned.
     */
    public PerformanceReportStatisticRepository(final JdbcTemplate jdbcTemplate, final ContactReportUtil contactReportUtil, final PhoneNumberFormat phoneNumberFormat, final PerformanceReportUtil performanceReportUtil) {
        this.jdbcTemplate = jdbcTemplate;
        this.contactReportUtil = contactReportUtil;
        this.phoneNumberFormat = phoneNumberFormat;
        this.performanceReportUtil = performanceReportUtil;
    }
}
