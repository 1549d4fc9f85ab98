/*
 * Serves the organization settings screens: it lists, counts and bulk-clears users, lists
 * managers, filters users for call notes and builds the per-day user login report. Each method
 * builds SQL Server text from the constant fragments below and the WHERE fragment from the filter
 * selector, runs it through one of the two JDBC templates, and maps the rows into response
 * builders. The user list, its count and the bulk clear share one base query and the same "bill"
 * login-type branch, so the rows counted and cleared match the rows listed. The login report joins
 * a CTE, date conditions, filters, localized text, ordering and paging in a fixed order that each
 * fragment's open and close text depends on.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.entities.settings.UserSettingsEntity;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.UserLoginsListResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserListNuxtResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserListResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.persistence.statements.settings.UserSettingSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsUserRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Stateless apart from the injected collaborators, so one Spring instance can serve every caller;
 * per-request data such as locale and login type is read from ContextManager on each call.
 */
@Repository
public class SettingsUserRepository implements ISettingsUserRepository, LoggerSupport {

    /**
     * Used for every query that carries named parameters such as :ui, :unknown, :userId or
     * :searchText.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Used only by the two count queries, whose text has no named parameters to bind.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Only the call-note filter uses this, to get each listed user's permission level relative to
     * the caller.
     */
    private IUserRepository userRepository;
    /**
     * Only the call-note filter uses this, to read the caller's write level on the "call.note"
     * page.
     */
    private IPermissionsRepository permissionsRepository;
    /**
     * Its clause text is appended right after each base query's WHERE conditions, so whatever it
     * returns must continue that condition list.
     */
    private PersonnelListFilterSelector filterSelector;

    /**
     * Rows are not removed: username and password are set to NULL, the profile is reset to 0 and
     * the updater is stamped. A NULL USERNAME fails the USERNAME != '' test in USER_LIST, so
     * cleared users leave the list. The parenthesis opened here is closed by the final ")" in
     * deleteUsersInBulk.
     */
    private static final StringBuilder DELETE_USERS = new StringBuilder(" UPDATE Users SET USERNAME=NULL, PASSWORD=NULL, PROFILEID=0, UPDATEDBY= :userId, UPDATEDON=GETDATE(), UPDATETYPE=1 WHERE USERID IN ( ");
    /**
     * Wraps the whole user list query as derived table "a" (SQL Server requires the alias) so that
     * only its distinct USERID column feeds the IN list; END_USER_IDS closes it.
     */
    private static final StringBuilder BEGIN_USER_IDS = new StringBuilder(" SELECT DISTINCT a.USERID FROM ( ");
    private static final StringBuilder END_USER_IDS = new StringBuilder(" ) a ");


    /**
     * Base user list query, ending inside the WHERE so filters and ORDER BY can follow.
     * DOESPASSWORDEXISTS is 1 only for a non-empty password; PROFILE is '' when the profile id is
     * NULL or 0. DATASOURCE gives the :ui text for UPDATETYPE 1. For UPDATETYPE 2 it gives the
     * updater job name, or :unknown when the user has more than one update-source row, or else the
     * single source name. Other types give NULL. Every caller must bind :ui and :unknown. DISTINCT
     * stops the HuntMembers join from repeating a user.
     */
    private static final StringBuilder USER_LIST = new StringBuilder(
            "SELECT DISTINCT U.USERID, U.CREATEDATETIME, FIRSTNAME, EMPLOYEERECORDNUMBER, CASE WHEN PASSWORD IS NULL OR PASSWORD = '' THEN 0 ELSE 1 END DOESPASSWORDEXISTS, USERNAME, TITLE, EMAIL, DEFAULTBOSSID, S.SITENAME AS SITE, D.DEPARTMENTNAME AS DEPARTMENT, U.PROFILEID, U.NOTES, CASE WHEN U.PROFILEID IS NULL OR U.PROFILEID=0 THEN '' ELSE P.PROFILENAME END AS PROFILE, CASE WHEN UPDATETYPE = 1 THEN :ui WHEN UPDATETYPE = 2 THEN CASE WHEN AUTOUPDATERJOBID IS NOT NULL THEN (SELECT [NAME] FROM AutoUpdaterJobs WHERE AutoUpdaterJobs.ID=AUTOUPDATERJOBID) ELSE CASE WHEN (SELECT COUNT(*) FROM Updatesourcesperson up WHERE up.USERID = U.USERID) > 1 THEN :unknown ELSE (SELECT SYNCSOURCENAME FROM Syncsources WHERE SOURCEID IN (SELECT SOURCEID FROM Updatesourcesperson WHERE Updatesourcesperson.USERID= U.USERID)) END END END AS DATASOURCE, UPDATEDON, (SELECT MAX(LOGINDATETIME) FROM UserLogin WHERE U.USERID = Userlogin.USERID) AS LOGINDATE FROM Users U LEFT JOIN Sites S ON U.DEFAULTSITEID=S.SITEID " +
                    "LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID=D.DEPARTMENTID LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID " +
                    " LEFT JOIN Profiles P ON U.PROFILEID=P.PROFILEID LEFT JOIN HuntMembers H ON H.USERID = U.USERID AND H.STATUS != 0 WHERE U.STATUS = 1 AND USERNAME != '' AND U.UPDATETYPE != 0 ");

    /**
     * Appended straight after USER_LIST for the "bill" login type; it depends on the UT alias that
     * USER_LIST joins.
     */
    private static final StringBuilder USER_TYPE_FOR_BILL = new StringBuilder(
            "AND UT.TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') "
    );

    /**
     * Counts distinct users under the same base conditions as USER_LIST, without the display joins
     * and subqueries, so getTotal can pair it with the same filter clause.
     */
    private static final StringBuilder USER_LIST_COUNT = new StringBuilder(
            "SELECT COUNT(DISTINCT U.USERID) FROM Users U LEFT JOIN HuntMembers H ON H.USERID = U.USERID WHERE U.STATUS = 1 AND USERNAME != '' AND U.UPDATETYPE != 0");
    /**
     * "bill" variant of the count; it adds the UserTypes join that the type exclusion needs, so
     * that the total matches the bill-filtered list.
     */
    private static final StringBuilder USER_LIST_COUNT_BILL = new StringBuilder(
            "SELECT COUNT(DISTINCT U.USERID) FROM Users U LEFT JOIN HuntMembers H ON H.USERID = U.USERID LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID WHERE U.STATUS = 1 AND USERNAME != '' AND U.UPDATETYPE != 0  AND UT.TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') ");

    /**
     * Opens the DailyWorkingHoursInfo CTE with one row per user per login record. Dates use style
     * 23 (yyyy-mm-dd) and times use style 108 cut to HH:mm. A missing logout becomes the current
     * date and time. A session that crosses midnight is cut at the end of its login day: for a
     * login at 22:30, TotalTime = DATEDIFF to 23:59 = 89 minutes. Working start and end keep only
     * the hour, for example "9:00", or '-' when no WorkTimes row exists. The text ends on the
     * UserLogin join, so the date filter appended next becomes part of that ON condition.
     */
    private static final StringBuilder USER_LIST_REPORT = new StringBuilder(
            "WITH DailyWorkingHoursInfo AS ( SELECT DISTINCT U.FIRSTNAME, U.USERID, U.TITLE, " +
                    "S.SITENAME AS SITE, D.DEPARTMENTNAME AS DEPARTMENT, COALESCE(CONVERT(varchar, UL.LOGINDATETIME, 23), CONVERT(varchar, GETDATE(), 23)) AS LOGINDATE, CASE WHEN CONVERT(varchar, UL.LOGOUTDATETIME, 23) IS NULL THEN" +
                    " CONVERT(varchar, CURRENT_TIMESTAMP, 23) ELSE CONVERT(varchar, UL.LOGOUTDATETIME, 23) END AS LOGOUTDATE, CONVERT( varchar(5), UL.LOGINDATETIME, 108) AS LOGINTIME, CASE WHEN CONVERT(varchar, UL.LOGOUTDATETIME, 23) IS NULL THEN CONVERT(varchar(5), CURRENT_TIMESTAMP, 108)" +
                    " WHEN CONVERT(varchar, UL.LOGOUTDATETIME, 23) <> CONVERT(varchar, UL.LOGINDATETIME, 23) THEN CONVERT( varchar(5), '23:59:59.000', 108) WHEN CONVERT(varchar, UL.LOGOUTDATETIME, 23) = CONVERT(varchar, UL.LOGINDATETIME, 23) THEN CONVERT(varchar(5), UL.LOGOUTDATETIME, 108) END AS LOGOUTTIME, CASE WHEN CONVERT(varchar, UL.LOGOUTDATETIME, 23) <> CONVERT(varchar, UL.LOGINDATETIME, 23) THEN CONVERT(varchar, UL.LOGINDATETIME, 23)+ ' ' + CONVERT(varchar(5), '23:59:59.000', 108) " +
                    "WHEN CONVERT(varchar, UL.LOGOUTDATETIME, 23) = CONVERT(varchar, UL.LOGINDATETIME, 23) THEN UL.LOGOUTDATETIME END AS LOGOUT_DATETIME, UL.LOGINDATETIME AS LOGIN_DATETIME, CASE WHEN WT.WORKDAYS IS NULL THEN '-' ELSE CAST(DATEPART(HOUR, WT.STARTTIME) AS VARCHAR(2)) + ':00' END AS WorkingStartTime," +
                    " CASE WHEN CONVERT(varchar, UL.LOGOUTDATETIME, 23) <> CONVERT(varchar, UL.LOGINDATETIME, 23) THEN DATEDIFF(MINUTE, UL.LOGINDATETIME, CAST(CONVERT(date, UL.LOGINDATETIME) AS datetime)+ CAST('23:59:00' AS datetime) ) ELSE DATEDIFF(MINUTE, UL.LOGINDATETIME, UL.LOGOUTDATETIME) END AS TotalTime," +
                    " CASE WHEN WT.WORKDAYS IS NULL THEN '-' ELSE CAST(DATEPART(HOUR, WT.ENDTIME) AS VARCHAR(2)) + ':00' END AS WorkingEndTime FROM Users U " +
                    "LEFT JOIN Sites S ON U.DEFAULTSITEID = S.SITEID LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID = D.DEPARTMENTID " +
                    "LEFT JOIN WorkTimes WT ON U.USERID = WT.UNITID AND WT.UnitType = 1 LEFT JOIN Profiles P ON U.PROFILEID = P.PROFILEID LEFT JOIN HuntMembers H ON H.USERID = U.USERID AND H.STATUS != 0 LEFT JOIN UserLogin UL ON U.USERID = UL.USERID "

    );

    /**
     * Applied after the date conditions, so the date filter narrows which login rows join, while
     * these conditions and the appended filter clause decide which users appear. A user with no
     * login in range still appears, and LOGINDATE falls back to today through the COALESCE.
     */
    private static final StringBuilder USER_LIST_REPORT_CLAUSES = new StringBuilder(
            "WHERE U.STATUS = 1 AND U.USERNAME IS NOT NULL AND U.USERNAME != '' AND U.UPDATETYPE != 0 AND U.USERID > 1"
    );

    /**
     * Closes the CTE and starts the outer per-user-per-day aggregate. NumberOfLogins counts the
     * session rows and FirstLoginTime is the earliest login time, or '-' when there is none.
     * LastLogoutTime is '-' when there is no login or the logout falls on another day. The text
     * ends inside an open string literal, so the caller must append localized text next and then
     * USER_LIST_REPORT_SESSION2 to close it.
     */
    private static final StringBuilder USER_LIST_REPORT_SESSION = new StringBuilder(
            ") SELECT FIRSTNAME, USERID, TITLE, SITE, DEPARTMENT, LOGINDATE, LOGOUTDATE, WorkingHours, COUNT(*) AS NumberOfLogins, " +
                    "CASE WHEN MAX(LOGINTIME) IS NULL THEN '-' ELSE MIN(LOGINTIME) END AS FirstLoginTime, " +
                    "CASE WHEN (SELECT CASE WHEN MAX(LOGINTIME) IS NULL THEN '-' ELSE MIN(LOGINTIME) END ) = '-' THEN '-' " +
                    "WHEN LOGOUTDATE <> LOGINDATE THEN '-' WHEN MAX(LOGOUTTIME) IS NULL  AND MAX(LOGINTIME) IS NOT NULL THEN CASE WHEN CAST(MAX(LOGINTIME) AS DATE) = CAST(CURRENT_TIMESTAMP AS DATE) THEN '"
    );

    /**
     * Closes the first localized literal and opens the second. When the latest logout minute
     * equals the current minute, the session is treated as still open, because the CTE put the
     * current time in place of a missing logout, and the localized text is shown.
     */
    private static final StringBuilder USER_LIST_REPORT_SESSION2 = new StringBuilder(
            "' ELSE '-' END WHEN CAST(MAX(LOGOUTTIME) AS DATETIME) IS NOT NULL AND FORMAT(CAST(MAX(LOGOUTTIME) AS DATETIME), 'HH:mm') = FORMAT(CURRENT_TIMESTAMP, 'HH:mm') THEN '"
    );

    /**
     * Closes the second literal and finishes the aggregate. The inner derived table splits each
     * session into minutes inside and outside working hours. For hours 9:00-18:00 and a session
     * from 8:00 to 10:00, inside is 9:00→10:00 = 60 and outside is 8:00→9:00 = 60.
     * OfflineInWorkingHours is the average scheduled hours × 60 minus the summed inside minutes:
     * (18+0−9−0) = 9, then 9 × 60 = 540, minus 400 online gives 140. Rows group per user, day and
     * working hours.
     */
    private static final StringBuilder USER_LIST_REPORT_GROUP_BY = new StringBuilder(
            "' WHEN MAX(LOGOUTTIME) IS NULL THEN '-' ELSE MAX(LOGOUTTIME) " +
                    "END AS LastLogoutTime, CASE WHEN WorkingHours = '-' AND (CASE WHEN LOGOUTDATE <> LOGINDATE THEN '-' ELSE MAX(LOGOUTTIME) END) = '-' THEN DATEDIFF(MINUTE, MIN(LOGINTIME), CAST('23:59' AS TIME)) " +
                    "ELSE SUM(TotalTime) END AS TotalTime, SUM(CASE WHEN WorkingHours <> '-' THEN [Online Time Within Working Hours] ELSE 0 END ) AS [OnlineTimeInWorkingHours], SUM(CASE WHEN WorkingHours <> '-' THEN " +
                    "[Online Time Outside Working Hours] ELSE TotalTime END ) AS [OnlineTimeOutsideWorkingHours], CASE WHEN WorkingHours = '-' THEN 0 ELSE ((SUM(CASE " +
                    "WHEN WorkingHours <> '-' THEN ((CAST(LEFT(WorkingEndTime, CHARINDEX(':', WorkingEndTime) -1) AS INT ) + CAST( RIGHT(WorkingEndTime, LEN(WorkingEndTime) - CHARINDEX(':', WorkingEndTime)) AS INT) - CAST(LEFT(WorkingStartTime, CHARINDEX(':', WorkingStartTime) " +
                    "-1) AS INT ) - CAST( RIGHT(WorkingStartTime, LEN(WorkingStartTime) - CHARINDEX(':', WorkingStartTime)) AS INT)) ) END) / COUNT(*) ) * 60) - SUM(CASE " +
                    "WHEN WorkingHours <> '-' THEN [Online Time Within Working Hours] ELSE 0 END ) END AS OfflineInWorkingHours FROM ( " +
                    "SELECT DISTINCT FIRSTNAME,USERID, TITLE, SITE, DEPARTMENT, LOGINDATE, LOGOUTDATE, LOGINTIME, LOGOUTTIME, TotalTime, " +
                    "WorkingStartTime, WorkingEndTime, CASE WHEN WorkingStartTime <> '-' AND WorkingEndTime <> '-' THEN CASE WHEN CONVERT(time, LOGOUT_DATETIME) <= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGIN_DATETIME) <= CONVERT(time, WorkingStartTime) THEN 0" +
                    " WHEN CONVERT(time, LOGOUT_DATETIME) >= CONVERT(time, WorkingEndTime) AND CONVERT(time, LOGIN_DATETIME) >= CONVERT(time, WorkingEndTime) THEN 0 " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) >= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) <= CONVERT(time, WorkingEndTime) THEN DATEDIFF(MINUTE, CONVERT(time, LOGIN_DATETIME), CONVERT(time, LOGOUT_DATETIME)) " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) <= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) >= CONVERT(time, WorkingEndTime) THEN DATEDIFF(MINUTE, CONVERT(time, WorkingStartTime), CONVERT(time, WorkingEndTime) ) " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) >= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) >= CONVERT(time, WorkingEndTime) THEN DATEDIFF(MINUTE, CONVERT(time, LOGIN_DATETIME), CONVERT(time, WorkingEndTime) ) " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) <= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) <= CONVERT(time, WorkingEndTime) THEN DATEDIFF(MINUTE, CONVERT(time, WorkingStartTime), CONVERT(time, LOGOUT_DATETIME) ) ELSE 0 END ELSE 0" +
                    " END AS [Online Time Within Working Hours], CASE WHEN WorkingStartTime <> '-' AND WorkingEndTime <> '-' THEN " +
                    "CASE WHEN CONVERT(time, LOGOUT_DATETIME) <= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGIN_DATETIME) <= CONVERT(time, WorkingStartTime) THEN DATEDIFF(MINUTE, CONVERT(time, LOGIN_DATETIME), CONVERT(time, LOGOUT_DATETIME) ) " +
                    "WHEN CONVERT(time, LOGOUT_DATETIME) >= CONVERT(time, WorkingEndTime) AND CONVERT(time, LOGIN_DATETIME) >= CONVERT(time, WorkingEndTime) THEN DATEDIFF(MINUTE, CONVERT(time, LOGIN_DATETIME), CONVERT(time, LOGOUT_DATETIME) ) " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) >= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) <= CONVERT(time, WorkingEndTime) THEN 0 " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) <= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) >= CONVERT(time, WorkingEndTime) THEN " +
                    "DATEDIFF(MINUTE, CONVERT(time, LOGIN_DATETIME), CONVERT(time, WorkingStartTime)) + DATEDIFF( MINUTE, CONVERT(time, WorkingEndTime), CONVERT(time, LOGOUT_DATETIME)) " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) >= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) >= CONVERT(time, WorkingEndTime) THEN DATEDIFF(MINUTE, CONVERT(time, WorkingEndTime), CONVERT(time, LOGOUT_DATETIME) ) " +
                    "WHEN CONVERT(time, LOGIN_DATETIME) <= CONVERT(time, WorkingStartTime) AND CONVERT(time, LOGOUT_DATETIME) <= CONVERT(time, WorkingEndTime) THEN DATEDIFF(MINUTE, CONVERT(time, LOGIN_DATETIME), CONVERT(time, WorkingStartTime) )" +
                    " ELSE 0 END ELSE 0 END AS [Online Time Outside Working Hours], CASE WHEN WorkingStartTime = '-' OR WorkingEndTime = '-' THEN '-' ELSE WorkingStartTime + '-' + WorkingEndTime END AS [WorkingHours]" +
                    " FROM DailyWorkingHoursInfo ) AS GroupedWorkingHoursInfo GROUP BY FIRSTNAME,USERID, TITLE, SITE, DEPARTMENT, LOGINDATE, LOGOUTDATE, WorkingHours, WorkingEndTime, WorkingStartTime "
    );

    /**
     * Count-only ending for the same CTE. It counts the distinct groups of name, title, site,
     * department, login and logout dates and working hours, with no ordering or paging.
     */
    private static final StringBuilder USER_LOGINS_LIST_COUNT_GROUP_BY = new StringBuilder(
            " ) SELECT COUNT(*) AS NumberOfRecords " +
                    "    FROM ( SELECT DISTINCT  FIRSTNAME,TITLE,SITE,DEPARTMENT,LOGINDATE,LOGOUTDATE,WorkingStartTime, WorkingEndTime, " +
                    "        CASE WHEN WorkingStartTime = '-' OR WorkingEndTime = '-'  THEN '-'" +
                    "  ELSE WorkingStartTime + '-' + WorkingEndTime " +
                    "        END AS [WorkingHours] " +
                    " FROM DailyWorkingHoursInfo " +
                    " GROUP BY  " +
                    "  FIRSTNAME,TITLE,SITE,DEPARTMENT,LOGINDATE, LOGOUTDATE, WorkingEndTime, WorkingStartTime) AS GroupedWorkingHoursInfo"
    );

    /**
     * Returns one page of the user list with localized data-source labels. In "bill" mode it adds
     * the user-type exclusion. It must build the same filter as getTotal so that page and total
     * agree.
     */
    @Override
    public List<UserListResponse> getUserList(PersonnelListReportRequest request) {
        User contextUser = ContextManager.get().getUser();
        // The bundle comes from the context user's locale. ResourceBundle.getString throws
        // MissingResourceException if either key is absent.
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(contextUser.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();
        // These fill :ui and :unknown in USER_LIST's DATASOURCE CASE; the query fails unless both
        // are bound.
        params.addValue("ui", rb.getString("Created_By_UI"));
        params.addValue("unknown", rb.getString("Unknown_Source"));
        StringBuilder query = new StringBuilder();
        // The login type is null-checked before equals so that a missing context or type falls
        // through to the plain list.
        if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill") ){
            query.append(USER_LIST)
                    .append(USER_TYPE_FOR_BILL);
        } else{
            query.append(USER_LIST);
        }
       
        // SQL Server needs ORDER BY before OFFSET/FETCH. Start is the number of rows skipped and
        // length the number returned: start 20 and length 10 give rows 21 to 30. The ordering text
        // comes only from the fixed column names in setOrderForUserList.
        query.append(filterSelector.getClauseString(request))
                .append(" ORDER BY ")
                .append(setOrderForUserList(request))
                .append(" OFFSET ")
                .append(request.getStart())
                .append(" ROWS FETCH NEXT ")
                .append(request.getLength())
                .append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + query);
        // With companyNameTrim true, site and department keep only the text after their first
        // comma, trimmed: "North, Sales" becomes "Sales". Names without a comma, or NULLs, pass
        // through unchanged. A NULL LOGINDATE, for a user who never logged in, becomes "".
        return jdbcTemplateNamed.query(query.toString(), params, (resultSet, i) -> UserListResponse.builder()
                .userId(resultSet.getString("USERID"))
                .nameSurname(resultSet.getString("FIRSTNAME"))
                .recordNumber(resultSet.getString("EMPLOYEERECORDNUMBER"))
                .userName(resultSet.getString("USERNAME"))
                .doesPasswordExists(resultSet.getBoolean("DOESPASSWORDEXISTS"))
                .title(resultSet.getString("TITLE"))
                .eMail(resultSet.getString("EMAIL"))
                .site(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("SITE") != null && resultSet.getString("SITE").contains(",") ? resultSet.getString("SITE").substring(resultSet.getString("SITE").indexOf(",") + 1).trim() : resultSet.getString("SITE"))
                .department(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("DEPARTMENT") != null && resultSet.getString("DEPARTMENT").contains(",") ? resultSet.getString("DEPARTMENT").substring(resultSet.getString("DEPARTMENT").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENT"))
                .profileId(resultSet.getString("PROFILEID"))
                .profileName(resultSet.getString("PROFILE"))
                .dataSource(resultSet.getString("DATASOURCE"))
                .createDateTime(resultSet.getString("CREATEDATETIME"))
                .updateDate(resultSet.getString("UPDATEDON"))
                .loginDate(Objects.isNull(resultSet.getObject("LOGINDATE")) ? "" : resultSet.getString("LOGINDATE"))
                .notes(resultSet.getString("NOTES"))
                .build());
    }

    /**
     * Same page query as getUserList but with no "bill" branch. For export every cell is a plain
     * string. Otherwise username and profile become maps that carry the display text plus the ids
     * the client needs, such as user id, email or profile id.
     */
    @Override
    public List<UserListNuxtResponse> getUserNuxtList(PersonnelListReportRequest request, Boolean isExport) {
        User contextUser = ContextManager.get().getUser();
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(contextUser.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ui", rb.getString("Created_By_UI"));
        params.addValue("unknown", rb.getString("Unknown_Source"));
        StringBuilder query = new StringBuilder();
        query.append(USER_LIST)
                .append(filterSelector.getClauseString(request))
                .append(" ORDER BY ")
                .append(setOrderForUserList(request))
                .append(" OFFSET ")
                .append(request.getStart())
                .append(" ROWS FETCH NEXT ")
                .append(request.getLength())
                .append(" ROWS ONLY");
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.query(query.toString(), params, (resultSet, i) -> UserListNuxtResponse.builder()
                .userId(resultSet.getString("USERID"))
                .nameSurname(resultSet.getString("FIRSTNAME"))
                .recordNumber(resultSet.getString("EMPLOYEERECORDNUMBER"))
                .userName(isExport ? resultSet.getString("USERNAME") : Map.of("text", resultSet.getString("USERNAME"), "userId", resultSet.getString("USERID"), "email", Objects.nonNull(resultSet.getObject("EMAIL")) ? resultSet.getString("EMAIL") : ""))
                .doesPasswordExists(resultSet.getBoolean("DOESPASSWORDEXISTS"))
                .title(resultSet.getString("TITLE"))
                .email(resultSet.getString("EMAIL"))
                .site(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("SITE") != null && resultSet.getString("SITE").contains(",") ? resultSet.getString("SITE").substring(resultSet.getString("SITE").indexOf(",") + 1).trim() : resultSet.getString("SITE"))
                .department(Boolean.TRUE.equals(request.getCompanyNameTrim()) && resultSet.getString("DEPARTMENT") != null && resultSet.getString("DEPARTMENT").contains(",") ? resultSet.getString("DEPARTMENT").substring(resultSet.getString("DEPARTMENT").indexOf(",") + 1).trim() : resultSet.getString("DEPARTMENT"))
                .profileId(resultSet.getString("PROFILEID"))
                .profile(isExport ? resultSet.getString("PROFILE") : Map.of("text", resultSet.getString("PROFILE"), "userId", resultSet.getString("USERID"), "profileId", Objects.toString(resultSet.getString("PROFILEID"), "")))
                .dataSource(resultSet.getString("DATASOURCE"))
                .createDateTime(resultSet.getString("CREATEDATETIME"))
                .updateDate(resultSet.getString("UPDATEDON"))
                .loginDate(Objects.isNull(resultSet.getObject("LOGINDATE")) ? "" : resultSet.getString("LOGINDATE"))

                .notes(resultSet.getString("NOTES"))
                .build());
    }

    /**
     * Total row count for getUserList's paging. It uses the same "bill" branch and filter clause
     * but no ordering or offset, and runs on the plain template because the count text binds no
     * named parameters.
     */
    @Override
    public Long getTotal(PersonnelListReportRequest request) {
        StringBuilder query = new StringBuilder();
        if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill") ){
            query.append(USER_LIST_COUNT_BILL);
        } else {
            query.append(USER_LIST_COUNT);
        }
        query.append(filterSelector.getClauseString(request));
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.queryForObject(query.toString(), Long.class);
    }

    /**
     * Clears every user matched by the list query and filter, not just one page, since no ORDER BY
     * or OFFSET is added. userId is stamped as UPDATEDBY. Returns the number of rows the UPDATE
     * affected.
     */
    @Override
    public Integer deleteUsersInBulk(PersonnelListReportRequest request, Integer userId) {
        StringBuilder query = new StringBuilder();
        query.append(DELETE_USERS).append(BEGIN_USER_IDS);
        if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill") ){
            query.append(USER_LIST)
                    .append(USER_TYPE_FOR_BILL);
        } else{
            query.append(USER_LIST);
        }
        // END_USER_IDS closes the derived table and the extra ")" closes the IN list opened by
        // DELETE_USERS.
        query.append(filterSelector.getClauseString(request)).append(END_USER_IDS)
                .append(")");
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("userId", userId);
        // ui and unknown only feed the DATASOURCE column of the inner user list
        params.addValue("ui", "");
        params.addValue("unknown", "");
        return jdbcTemplateNamed.update(query.toString(), params);
    }

    /**
     * The SQL comes from UserSettingSqlStatements for the request. Only :userId is bound, so that
     * text may use no other named parameter. GSMNO is read only when the request's gsm flag equals
     * "1"; otherwise the entity's gsmNo stays null.
     */
    @Override
    public List<UserSettingsEntity> getUserListByFilter(Integer userId, OrganizationFilterRequest request) {
        boolean includeGsm = (Objects.nonNull(request.getGsm()) && request.getGsm().equals("1"));
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        StringBuilder sqlQuery = UserSettingSqlStatements.createSqlStatement(request);
        getLogger().debug("QUERY:: " + sqlQuery);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(sqlQuery.toString(), mapParams,
                (resultSet, i) -> UserSettingsEntity.builder()
                        .userId(resultSet.getString("USERID"))
                        .firstName(resultSet.getString("FIRSTNAME"))
                        .lastName(resultSet.getString("LASTNAME"))
                        .status(resultSet.getString("STATUS"))
                        .employeeRecordNumber(resultSet.getString("EMPLOYEERECORDNUMBER"))
                        .email(resultSet.getString("EMAIL"))
                        .gsmNo(includeGsm ? resultSet.getString("GSMNO") : null)
                        .organization(resultSet.getString("ORGANIZATION"))
                        .organizationWithoutCompany(resultSet.getString("organizationWithoutCompany"))
                        .build());
    }

    /**
     * Lists candidate users for call notes, then trims the list by permission. The statement binds
     * the caller's site, department and user ids.
     */
    @Override
    public List<UserSettingsEntity> getUserListByFilterForCallNote(User user, OrganizationFilterRequest request) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", user.getSiteId());
        mapParams.addValue("deptId", user.getDepartmentId());
        mapParams.addValue("userId", user.getUserId());
        StringBuilder sqlQuery = UserSettingSqlStatements.createUserSqlStatementForCallNote(request);

        List<UserSettingsEntity> userSettingsEntities = jdbcTemplateNamed.query(sqlQuery.toString(), mapParams,
                (resultSet, i) -> UserSettingsEntity.builder()
                        .userId(resultSet.getString("userId"))
                        .firstName(resultSet.getString("firstName"))
                        .build());
        // A caller whose "call.note" write level equals ADMINISTRATOR gets the full list without
        // per-user checks.
        Integer permissionLevel = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "call.note").getWriteF();
        if (Objects.nonNull(permissionLevel) && permissionLevel.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
            return userSettingsEntities;
        }
        // Otherwise, every user whose level for the caller on "call.note" is below DEPARTMENT is
        // removed. This costs one repository call per row. It relies on the list from query being
        // mutable, and on every userId parsing as an int; a non-numeric one throws
        // NumberFormatException.
        userSettingsEntities.removeIf(userEntity -> userRepository.getPermissionLevelToExecuteOverUser("call.note", user.getUserId(), Integer.parseInt(userEntity.getUserId()), true) < PermissionTypeEnums.DEPARTMENT.getValue());

        return userSettingsEntities;
    }

    /**
     * Counts the rows that getUserListByFilter would return by reusing its SQL. Everything from
     * the first " FROM " onward is kept, the select list is swapped for DISTINCT us.USERID and the
     * result is wrapped in a COUNT.
     */
    @Override
    public Integer getCountUserListByFilter(User user, OrganizationFilterRequest request) {

        StringBuilder sqlQuery = UserSettingSqlStatements.createSqlStatement(request);
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", user.getUserId());
        String countSql;
        // The ORDER BY text removed must match, character for character, what
        // UserSettingSqlStatements emits with and without search text. Otherwise it stays inside
        // the derived table, which SQL Server rejects without TOP or OFFSET. The appended GROUP BY
        // must follow directly after the remaining conditions.
        if(Objects.isNull(request.getSearchText()))
            countSql = " SELECT COUNT(*) AS COUNT FROM (SELECT DISTINCT us.USERID " + sqlQuery.substring(sqlQuery.indexOf(" FROM ")).replace("ORDER BY us.FIRSTNAME ASC", " ").concat("GROUP BY us.USERID) a");
        else
            countSql = " SELECT COUNT(*) AS COUNT FROM (SELECT DISTINCT us.USERID " + sqlQuery.substring(sqlQuery.indexOf(" FROM ")).replace("ORDER BY utype desc,us.FIRSTNAME ASC", " ").concat("GROUP BY us.USERID) a");
        getLogger().debug("QUERY:: " + countSql);
        return jdbcTemplateNamed.queryForObject(countSql, mapParams, Integer.class);
    }

    /**
     * Lists active users who are the default boss of at least one active user and who have a real
     * extension, excluding extensions -1 and -2 and type 0. They are ordered by closeness to the
     * request and then by first name.
     */
    @Override
    public List<UserSettingsEntity> getManagerList(Integer userId, OrganizationFilterRequest request, Integer permission) {
        StringBuilder sqlQuery = new StringBuilder(
                " select * from ( " +
                        " select DISTINCT us.*, " +
                        " case when us.DEFAULTDEPARTMENTID = :orderDep then 1 " +
                        " else case when us.DEFAULTSITEID = :orderSite then 2 else 3 end " +
                        " end as orders " +
                        " from users us " +
                        "         LEFT JOIN (userextension ue LEFT JOIN sites si ON ue.SITEID = si.SITEID) ON ue.USERID = us.USERID " +
                        " JOIN users us2 ON us2.DEFAULTBOSSID = us.USERID " +
                        " WHERE ue.EXTENSION != '-2' and ue.EXTENSION != '-1' " +
                        "   AND us.STATUS = '1' " +
                        "   AND us2.STATUS = '1' " +
                        "   AND ue.TYPE != 0 "
        );
        if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
            // A contains match that is insensitive to case and accents through the collation; the
            // text is bound as :searchText, never concatenated.
            sqlQuery.append("AND (us.FIRSTNAME LIKE ('%' + :searchText + '%') COLLATE SQL_Latin1_General_CP1_CI_AI ) ");
        }
        // For any permission other than 6, only managers whose extension site belongs to the
        // caller's company (found through the caller's default site) are kept.
        if (permission != 6)
            sqlQuery.append(" and si.COMPANYID = " + "(select si.COMPANYID from Users us join Sites si on si.SITEID = us.DEFAULTSITEID where USERID = :userId) ");
        sqlQuery.append(")a " +
                "ORDER BY orders asc, FIRSTNAME ASC ");
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        mapParams.addValue("siteId", request.getSiteId());
        mapParams.addValue("departmentId", request.getDepartmentId());
        mapParams.addValue("searchText", request.getSearchText());
        // Null ids become 0 so the CASE comparisons still run, and no manager ranks 1 or 2 by a
        // missing id.
        mapParams.addValue("orderDep", request.getDepartmentId() != null ? request.getDepartmentId() : 0);
        mapParams.addValue("orderSite", request.getSiteId() != null ? request.getSiteId() : 0);

        getLogger().debug("QUERY:: " + sqlQuery);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(sqlQuery.toString(), mapParams,
                (resultSet, i) -> UserSettingsEntity.builder()
                        .userId(resultSet.getString("USERID"))
                        .firstName(resultSet.getString("FIRSTNAME"))
                        .lastName(resultSet.getString("LASTNAME"))
                        .status(resultSet.getString("STATUS"))
                        .employeeRecordNumber(resultSet.getString("EMPLOYEERECORDNUMBER"))
                        .email(resultSet.getString("EMAIL"))
                        .build());
    }

    /**
     * Maps the request's sort choice to an ORDER BY fragment made only of fixed column names, so
     * no client text reaches the SQL. A column index wins over a column name. An unknown index or
     * name, or a missing direction, gives FIRSTNAME DESC. For example, index 6 with "desc " gives
     * " SITE DESC".
     */
    private static String setOrderForUserList(PersonnelListReportRequest request) {
        StringBuilder orderByBuild = new StringBuilder();
        Integer orderColumnIndex = request.getOrderColumnIndex();
        // Direction is normalized here: anything but a trimmed, case-insensitive "DESC" becomes
        // ASC, so "random" sorts ascending.
        String orderSortKeyword = Objects.nonNull(request.getOrderSortKeyword()) ? sortDirection(request.getOrderSortKeyword()) : null;
        String orderColumnName = request.getOrderColumnName();
        // Sort by column index when one is given, otherwise by column name.
        if (Objects.nonNull(orderColumnIndex) && Objects.nonNull(orderSortKeyword)) {
            // An index with no direction never reaches this switch; it falls to the name branch,
            // which also needs a direction, and so ends at the default.
            switch (orderColumnIndex) {
                case 0:
                    orderByBuild.append(" FIRSTNAME ")
                            .append(orderSortKeyword);
                    break;
                case 1:
                    orderByBuild.append(" EMPLOYEERECORDNUMBER ")
                            .append(orderSortKeyword);
                    break;
                case 2:
                    orderByBuild.append(" USERNAME ")
                            .append(orderSortKeyword);
                    break;
                case 3:
                    orderByBuild.append(" DOESPASSWORDEXISTS ")
                            .append(orderSortKeyword);
                    break;
                case 4:
                    orderByBuild.append(" TITLE ")
                            .append(orderSortKeyword);
                    break;
                case 5:
                    orderByBuild.append(" EMAIL ")
                            .append(orderSortKeyword);
                    break;
                case 6:
                    orderByBuild.append(" SITE ")
                            .append(orderSortKeyword);
                    break;
                case 7:
                    orderByBuild.append(" DEPARTMENT ")
                            .append(orderSortKeyword);
                    break;
                case 8:
                    orderByBuild.append(" PROFILE ")
                            .append(orderSortKeyword);
                    break;
                case 9:
                    orderByBuild.append(" DATASOURCE ")
                            .append(orderSortKeyword);
                    break;
                case 10:
                    orderByBuild.append(" CREATEDATETIME ")
                            .append(orderSortKeyword);
                    break;
                case 11:
                    orderByBuild.append(" UPDATEDON ")
                            .append(orderSortKeyword);
                    break;
                case 12:
                    orderByBuild.append(" LOGINDATE ")
                            .append(orderSortKeyword);
                    break;
                // Indexes outside 0 to 12 fall back to the default order.
                default:
                    orderByBuild.append(" FIRSTNAME ").append("DESC");
                    break;

            }
        } else {
            if (Objects.nonNull(orderColumnName) && Objects.nonNull(orderSortKeyword)) {
                // The names match the UserListResponse field names that the table columns bind to.
                switch (orderColumnName) {
                    case "nameSurname":
                        orderByBuild.append(" FIRSTNAME ")
                                .append(orderSortKeyword);
                        break;
                    case "recordNumber":
                        orderByBuild.append(" EMPLOYEERECORDNUMBER ")
                                .append(orderSortKeyword);
                        break;
                    case "userName":
                        orderByBuild.append(" USERNAME ")
                                .append(orderSortKeyword);
                        break;
                    case "authentication":
                        orderByBuild.append(" DOESPASSWORDEXISTS ")
                                .append(orderSortKeyword);
                        break;
                    case "title":
                        orderByBuild.append(" TITLE ")
                                .append(orderSortKeyword);
                        break;
                    case "email":
                        orderByBuild.append(" EMAIL ")
                                .append(orderSortKeyword);
                        break;
                    case "site":
                        orderByBuild.append(" SITE ")
                                .append(orderSortKeyword);
                        break;
                    case "department":
                        orderByBuild.append(" DEPARTMENT ")
                                .append(orderSortKeyword);
                        break;
                    case "profile":
                        orderByBuild.append(" PROFILE ")
                                .append(orderSortKeyword);
                        break;
                    case "dataSource":
                        orderByBuild.append(" DATASOURCE ")
                                .append(orderSortKeyword);
                        break;
                    case "createDateTime":
                        orderByBuild.append(" CREATEDATETIME ")
                                .append(orderSortKeyword);
                        break;
                    case "updateDate":
                        orderByBuild.append(" UPDATEDON ")
                                .append(orderSortKeyword);
                        break;
                    case "loginDate":
                        orderByBuild.append(" LOGINDATE ")
                                .append(orderSortKeyword);
                        break;
                    default:
                        orderByBuild.append(" FIRSTNAME ").append("DESC");
                        break;
                }
            } else {
                // Reached when no usable index or name is present.
                orderByBuild.append(" FIRSTNAME ").append("DESC");
            }
        }
        return orderByBuild.toString();
    }


    /**
     * True only when a PROPERTiES row with key LdapHost exists and its value is non-blank after
     * trimming; a missing key and an all-space value both give false. The empty parameter source
     * is needed because the named template's queryForObject requires one.
     */
    @Override
    public Boolean doesLDAPPropertyExists() {
        return jdbcTemplateNamed.queryForObject("IF EXISTS (SELECT PVALUE FROM PROPERTiES WHERE PKEY = 'LdapHost') " +
                "BEGIN " +
                "IF (SELECT LEN(LTRIM(RTRIM(PVALUE))) FROM PROPERTiES WHERE PKEY = 'LdapHost')>0 " +
                "BEGIN SELECT 1 END " +
                "ELSE BEGIN " +
                "SELECT 0 END " +
                "END " +
                "ELSE BEGIN " +
                "SELECT 0 END", new MapSqlParameterSource(), Integer.class) == 1;

    }

    /**
     * Callers must null-check the keyword first; trim is called on it directly.
     */
    private static String sortDirection(String keyword) {
        return "DESC".equalsIgnoreCase(keyword.trim()) ? "DESC" : "ASC";
    }

    /**
     * Doubles single quotes so that the value stays inside its '...' literal: O'Neil becomes
     * O''Neil. A null value becomes the text "null".
     */
    private static String quoteLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * ORDER BY for the login report. Every named column adds USERID as a tiebreak so that rows
     * with equal keys keep a fixed order between pages. An unknown name gets FIRSTNAME ASC without
     * a tiebreak, and so does a missing name or direction.
     */
    private static StringBuilder createOrderByClause(PersonnelListReportRequest form) {
        StringBuilder condition = new StringBuilder();
        if (form.getOrderSortKeyword() != null && form.getOrderColumnName() != null) {
            String sortKeyword = sortDirection(form.getOrderSortKeyword());
            // The column name is trimmed before matching, so " title" still sorts by TITLE.
            switch (form.getOrderColumnName().trim()) {
                case "nameSurname":
                    condition.append(" ORDER BY FIRSTNAME ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "title":
                    condition.append(" ORDER BY TITLE ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "site":
                    condition.append(" ORDER BY SITE ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "department":
                    condition.append(" ORDER BY DEPARTMENT ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "loginDate":
                    condition.append(" ORDER BY LOGINDATE ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "firstLoginTime":
                    condition.append(" ORDER BY FirstLoginTime ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "lastLogoutTime":
                    condition.append(" ORDER BY LastLogoutTime ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "totalTime":
                    condition.append(" ORDER BY TotalTime ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "workingOnlineTime":
                    condition.append(" ORDER BY OnlineTimeInWorkingHours ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "offHoursOnlineTime":
                    condition.append(" ORDER BY OnlineTimeOutsideWorkingHours ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "workingHours":
                    condition.append(" ORDER BY WorkingHours ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "workingInOffline":
                    condition.append(" ORDER BY OfflineInWorkingHours ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                case "randomsort":
                    condition.append(" ORDER BY RAND() ")
                            .append(sortKeyword)
                            .append(",USERID");
                    break;
                default:
                    condition.append(" ORDER BY FIRSTNAME ")
                            .append("ASC");
                    break;
            }
        } else {
            condition.append(" ORDER BY FIRSTNAME ")
                    .append("ASC ");
        }
        return condition;
    }

    /**
     * Returns one page of the per-user daily login report. Pieces are appended in the order the
     * fragments open and close: the CTE, the date conditions on the login join, the WHERE, the
     * filters, then the aggregate. Localized text is inserted twice between quotes as-is, so it
     * must not contain a single quote. No parameters are bound because the text has no named
     * markers.
     */
    @Override
    public List<UserLoginsListResponse> getUserListReport(PersonnelListReportRequest request) {
        User contextUser = ContextManager.get().getUser();
        ResourceBundle rb = ResourceBundle.getBundle("messages", new Locale(contextUser.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        StringBuilder filters = filterSelector.getClauseString(request);
        StringBuilder filtersDate = getClauseDateString(request);

        query.append(USER_LIST_REPORT)
                .append(filtersDate)
                .append(USER_LIST_REPORT_CLAUSES)
                .append(filters)
                .append(USER_LIST_REPORT_SESSION)
                .append(rb.getString("settings_personnel_user-logins_list_session"))
                .append(USER_LIST_REPORT_SESSION2)
                .append(rb.getString("settings_personnel_user-logins_list_session"))
                .append(USER_LIST_REPORT_GROUP_BY)
                .append(createOrderByClause(request))
                .append(" OFFSET ").append((request.getPage() - 1) * request.getPerPage()).append(" ROWS FETCH NEXT ")
                .append(request.getPerPage()).append(" ROWS ONLY");

        getLogger().debug("QUERY:: " + query);
        // NULL aggregate columns become "" for the client. USERID is read as an int, unlike the
        // other lists that read it as a string.
        return jdbcTemplateNamed.query(query.toString(), params, (resultSet, i) -> UserLoginsListResponse.builder()
                .name(resultSet.getString("FIRSTNAME"))
                .title(resultSet.getString("TITLE"))
                .site(resultSet.getString("SITE"))
                .department(resultSet.getString("DEPARTMENT"))
                .loginDate(resultSet.getString("LOGINDATE"))
                .workingHours(Objects.isNull(resultSet.getObject("WorkingHours")) ? "" : resultSet.getString("WorkingHours"))
                .firstLoginTime(Objects.isNull(resultSet.getObject("FirstLoginTime")) ? "" : resultSet.getString("FirstLoginTime"))
                .lastLogoutTime(Objects.isNull(resultSet.getObject("LastLogoutTime")) ? "" : resultSet.getString("LastLogoutTime"))
                .totalTime(Objects.isNull(resultSet.getObject("TotalTime")) ? "" : resultSet.getString("TotalTime"))
                .workingOnlineTime(Objects.isNull(resultSet.getObject("OnlineTimeInWorkingHours")) ? "" : resultSet.getString("OnlineTimeInWorkingHours"))
                .offHoursOnlineTime(Objects.isNull(resultSet.getObject("OnlineTimeOutsideWorkingHours")) ? "" : resultSet.getString("OnlineTimeOutsideWorkingHours"))
                .workingInOffline(Objects.isNull(resultSet.getObject("OfflineInWorkingHours")) ? "" : resultSet.getString("OfflineInWorkingHours"))
                .userId(resultSet.getInt("USERID"))
                .build());
    }

    /**
     * Total group count for the login report's paging. It reuses the same CTE, date conditions,
     * WHERE and filters, then ends with the count fragment instead of the aggregate, ordering and
     * paging.
     */
    @Override
    public Long getTotalForUserLoginsList(PersonnelListReportRequest request) {
        StringBuilder query = new StringBuilder();
        StringBuilder filters = filterSelector.getClauseString(request);
        StringBuilder filtersDate = getClauseDateString(request);
        query.append(USER_LIST_REPORT).append(filtersDate).append(USER_LIST_REPORT_CLAUSES).append(filters)
                .append(USER_LOGINS_LIST_COUNT_GROUP_BY);
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.queryForObject(query.toString(), Long.class);
    }

    /**
     * Returns a fresh builder so that the caller can append the date conditions as one unit.
     */
    public StringBuilder getClauseDateString(PersonnelListReportRequest request) {
        StringBuilder condition = new StringBuilder();
        addDateFilter(request, condition);
        return condition;
    }

    /**
     * Appends date conditions on UL.LOGINDATETIME. They land in the UserLogin join, so they limit
     * which logins are counted, not which users are shown.
     */
    public void addDateFilter(PersonnelListReportRequest request, StringBuilder condition) {
        // Date type 9 means an explicit list of ranges. An empty or null list appends nothing,
        // which leaves logins unrestricted by date.
        if (request.getDateType() == 9) {
            if (!CollectionUtils.isEmpty(request.getDateRanges())) {
                for (int i = 0; i < request.getDateRanges().size(); i++) {
                    // The first range opens " AND (" and later ones join with OR, so two ranges
                    // give AND (x BETWEEN a AND b OR x BETWEEN c AND d). Each bound is escaped
                    // through quoteLiteral.
                    condition.append(i == 0 ? " AND (" : " OR ")
                            .append(" UL.LOGINDATETIME BETWEEN '")
                            .append(quoteLiteral(request.getDateRanges().get(i).getStartDate()))
                            .append("' AND '")
                            .append(quoteLiteral(request.getDateRanges().get(i).getEndDate()))
                            .append("'");
                }
                // Closes the parenthesis opened by the first range; it is only reached when at
                // least one range was written.
                condition.append(")");
            }
        } else {
            // Other date types are resolved into concrete start and end strings by ReportHelper
            // from the request's relative-date settings.
            DateRangeParams params = new DateRangeParams(request.getDateType(),
                    request.getDateStart(),
                    request.getDateEnd(),
                    request.getDeltaParameter(),
                    request.getTimeUnit(),
                    request.getStartType(),
                    request.getEndType(),
                    request.getStartDelta(),
                    request.getEndDelta(),
                    request.getStartUnit(),
                    request.getEndUnit(),
                    request.getAlignStart(),
                    request.getExcludeLastPeriod(),
                    false, false);
            String startDate = ReportHelper.getStartAndEndDatesByDateTypes(params).getStartDate();
            String endDate = ReportHelper.getStartAndEndDatesByDateTypes(params).getEndDate();
            // BETWEEN includes both bounds.
            condition.append(" AND ").append("UL.LOGINDATETIME BETWEEN ' ")
                    .append(startDate)
                    .append("' AND ' ")
                    .append(endDate)
                    .append("'");
        }
    }

    /**
     * Spring passes every collaborator through this single constructor; none is replaced after
     * construction.
     */
    public SettingsUserRepository(
            final NamedParameterJdbcTemplate jdbcTemplateNamed, final JdbcTemplate jdbcTemplate,
            final IUserRepository userRepository, final IPermissionsRepository permissionsRepository,
            final PersonnelListFilterSelector filterSelector) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.jdbcTemplate = jdbcTemplate;
        this.userRepository = userRepository;
        this.permissionsRepository = permissionsRepository;
        this.filterSelector = filterSelector;
    }
}
