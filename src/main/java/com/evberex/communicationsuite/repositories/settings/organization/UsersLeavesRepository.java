/*
 * Lists, bulk-inserts and deletes employee leave records in SQL Server. Listing joins leave rows
 * to users, sites and departments and applies a WHERE clause produced by UserLeavesFilter. Saving
 * sends one text batch that creates a temporary table, inserts every leave as a literal VALUES
 * row, copies the rows that resolve to active users into EmployeeLeaveRecords, selects the
 * inserted row count and drops the table. Deleting removes records whose end date falls in a given
 * range.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.models.UserLeave;
import com.evberex.communicationsuite.models.entities.UserLeaves;
import com.evberex.communicationsuite.models.filters.reports.UserLeavesFilter;
import com.evberex.communicationsuite.models.reports.requests.UsersLeavesReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.IUsersLeavesRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class UsersLeavesRepository implements IUsersLeavesRepository {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;


    /**
     * LEAVEPERIOD is always returned as the constant 0 here, and the status is aliased
     * APPRIVALSTATUS, the exact name the row mapper reads.
     */
    private static final String SELECT_QUERY_BEGIN =
            "SELECT FIRSTNAME, TITLE, SITENAME, DEPARTMENTNAME, le.STARTDATETIME AS LEAVESTARTDATETIME, " +
                    "le.ENDDATETIME AS  LEAVEENDDATETIME, 0 AS LEAVEPERIOD , le.STATUS AS APPRIVALSTATUS " +
                    "FROM EmployeeLeaveRecords LE " +
                    "LEFT JOIN Users U ON LE.USERID = U.USERID " +
                    "LEFT JOIN Sites S ON U.DEFAULTSITEID = S.SITEID " +
                    "LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID = D.DEPARTMENTID ";
    /**
     * EMPLOYEERECORDNUMBER is staged as text so a row can be matched either by user id or by
     * record number.
     */
    private static final String SAVE_QUERY_START =
            "CREATE TABLE #TempUserLeaves (" +
                    "USERID INT, " +
                    "EMPLOYEERECORDNUMBER VARCHAR(MAX), " +
                    "REQUESTDATETIME DATETIME, " +
                    "STARTDATETIME DATETIME, " +
                    "ENDDATETIME DATETIME," +
                    "LEAVETYPE INT, " +
                    "LEAVEREASON VARCHAR(255), " +
                    "APPROVERUSERID INT, " +
                    "APPROVERDATETIME DATETIME, " +
                    "[STATUS] INT, " +
                    "NOTES VARCHAR(MAX), " +
                    "LEAVEPERIOD INT);" +
                    "INSERT INTO #TempUserLeaves (" +
                    "USERID, EMPLOYEERECORDNUMBER, REQUESTDATETIME, STARTDATETIME, ENDDATETIME, LEAVETYPE, LEAVEREASON, APPROVERUSERID, APPROVERDATETIME, [STATUS], NOTES, LEAVEPERIOD) VALUES ";

    // Resolves each staged row to an active user by user id or employee record number
    private static final String SAVE_QUERY_END =
            "INSERT INTO EmployeeLeaveRecords (USERID, REQUESTDATETIME, STARTDATETIME, ENDDATETIME, LEAVETYPE, LEAVEREASON, APPROVERUSERID, APPROVERDATETIME, [STATUS], NOTES, LEAVEPERIOD) " +
                    "SELECT COALESCE(tmp.USERID, Users.USERID) AS USERID, REQUESTDATETIME, STARTDATETIME, ENDDATETIME, LEAVETYPE, LEAVEREASON, APPROVERUSERID, APPROVERDATETIME, tmp.[STATUS], tmp.NOTES, LEAVEPERIOD " +
                    "FROM #TempUserLeaves tmp " +
                    "JOIN Users ON (tmp.USERID = Users.USERID) " +
                    "OR (tmp.EMPLOYEERECORDNUMBER = Users.EMPLOYEERECORDNUMBER COLLATE SQL_Latin1_General_CP1_CI_AS) " +
                    "OR (ISNUMERIC(tmp.EMPLOYEERECORDNUMBER) = 1 AND ISNUMERIC(Users.EMPLOYEERECORDNUMBER) = 1 AND TRY_CAST(tmp.EMPLOYEERECORDNUMBER AS INT) = TRY_CAST(Users.EMPLOYEERECORDNUMBER AS INT)) " +
                    "WHERE Users.[STATUS] = 1 AND Users.USERTYPE NOT IN (2, 3, 4) AND Users.USERID IS NOT NULL; " +
                    "SELECT @@ROWCOUNT AS RowsInserted; " +
                    "DROP TABLE #TempUserLeaves; ";
    @Override
    public List<UserLeaves> getUserLeavesList(UsersLeavesReportRequest usersLeavesReportRequest) {
        StringBuilder query = new StringBuilder();
        UserLeavesFilter filterSelector = new UserLeavesFilter();
        StringBuilder filters = filterSelector.getWhereClause(usersLeavesReportRequest);
        query.append(SELECT_QUERY_BEGIN);
        // The filter is appended as raw SQL and no named parameters are bound, so any values it
        // compares against must already be inside the returned clause; an empty filter lists every
        // record.
        if(StringUtils.hasLength(filters)){
            query.append(" WHERE ").append(filters);
        }
        // Every column, the dates included, is read as a string.
        return parameterJdbcTemplate.query(query.toString(),new MapSqlParameterSource(), ((resultSet, rowNum) -> UserLeaves.builder()
                .name(resultSet.getString("FIRSTNAME"))
                .title(resultSet.getString("TITLE"))
                .site(resultSet.getString("SITENAME"))
                .department(resultSet.getString("DEPARTMENTNAME"))
                .leaveStart(resultSet.getString("LEAVESTARTDATETIME"))
                .leaveEnd(resultSet.getString("LEAVEENDDATETIME"))
                .leavePeriod(resultSet.getString("LEAVEPERIOD"))
                .approval(resultSet.getString("APPRIVALSTATUS"))
                .build()));

    }

    @Override
    public int saveUserLeaves(List<UserLeave> userLeaveList) {
        // SET NOCOUNT ON suppresses the row counts of the CREATE and INSERT statements, so the
        // first result returned is the single RowsInserted value that queryForObject reads as an
        // Integer.
        String query = "SET NOCOUNT ON; " + userLeaveSaveQueryBuilder(userLeaveList);
        return parameterJdbcTemplate.queryForObject(query, new MapSqlParameterSource(), Integer.class);
    }

    @Override
    public int deleteUserLeaves(LocalDateTime fromDate, LocalDateTime toDate) {
        // BETWEEN includes both bounds and only ENDDATETIME is compared, so a leave that started
        // before fromDate but ends inside the range is still deleted.
        String query = "DELETE FROM EmployeeLeaveRecords WHERE ENDDATETIME BETWEEN :fromDate AND :toDate";
        MapSqlParameterSource parameters = new MapSqlParameterSource()
                .addValue("fromDate", fromDate)
                .addValue("toDate", toDate);
        return parameterJdbcTemplate.update(query, parameters);
    }

    private String userLeaveSaveQueryBuilder(List<UserLeave> userLeaveList)
    {
        StringBuilder query = new StringBuilder();
        query.append(SAVE_QUERY_START);
        // One timestamp is taken before the loop and used as both the request time and the
        // approver time of every row in the batch.
        String now =  LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        for(UserLeave userLeave : userLeaveList)
        {
            query.append("(");
            // A null user id is appended as the text null, which SQL reads as NULL, so the join
            // has to match that row by record number.
            query.append(userLeave.getUserId()).append(",");
            // A null or empty record number becomes SQL NULL; any other value is quoted and
            // escaped, so AB'12 is written as 'AB''12'.
            if(Objects.isNull(userLeave.getEmployeeRecordNumber()) || userLeave.getEmployeeRecordNumber().isEmpty())
            {
                query.append("NULL").append(",");
            } else {
                query.append("'").append(escapeSqlLiteral(userLeave.getEmployeeRecordNumber())).append("'").append(",");
            }
            query.append("'").append(now).append("'").append(",");
            // String.valueOf turns a null start or end time into the quoted text 'null'; otherwise
            // the value's toString becomes the datetime literal.
            query.append("'").append(escapeSqlLiteral(String.valueOf(userLeave.getLeaveStartDateTime()))).append("'").append(",");
            query.append("'").append(escapeSqlLiteral(String.valueOf(userLeave.getLeaveEndDateTime()))).append("'").append(",");
            query.append(userLeave.getLeaveType()).append(",");
            // A missing leave reason is stored as an empty string rather than NULL.
            query.append("'").append(Objects.isNull(userLeave.getLeaveReason())?"":escapeSqlLiteral(userLeave.getLeaveReason())).append("'").append(",");
            query.append(userLeave.getApproverUserId()).append(",");
            query.append("'").append(now).append("'").append(",");
            // Every new record gets status 2 here and, at the end of the tuple, leave period 0.
            query.append("2,");
            if(Objects.nonNull(userLeave.getNotes()))
            {
                query.append("'").append(escapeSqlLiteral(userLeave.getNotes())).append("'").append(",");
            } else {
                // Only reached when notes are null; appending a null String writes the text null,
                // which SQL reads as NULL.
                query.append(userLeave.getNotes()).append(",");
            }
            query.append("0").append(")").append(",");
        }
        // Every tuple ends with a comma, so the last one is removed to close the VALUES list
        // before the second half of the batch is appended.
        if (query.length() > 0 && query.charAt(query.length() - 1) == ',') {
            query.setLength(query.length() - 1);
        }
        query.append(SAVE_QUERY_END);
        return query.toString();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value)
    {
        return value.replace("'", "''");
    }

    public UsersLeavesRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
