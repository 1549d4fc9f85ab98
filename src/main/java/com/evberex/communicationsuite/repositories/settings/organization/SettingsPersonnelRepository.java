/*
 * Reads, pages, charts, saves and deactivates personnel rows in a SQL Server database through
 * Spring JDBC, building most SQL as text from shared StringBuilder fragments plus a filter clause
 * from the injected filter selector. The paged list and count queries pick their joins and
 * active-user filter from the login type held in the thread's context, where only 'bill' turns on
 * the billing variants, and bind localized source labels and an isExport flag as named parameters.
 * Saving a person writes the Users row, then extensions and phone numbers through helpers that
 * share one parameter map, then moves GSM line, bill, usage and tariff data for office numbers to
 * that person. The save usually ends with one combined statement of queued call updates and stored
 * procedure calls. The other methods serve bulk authorization, bulk deactivation, import status,
 * login and activity-history lookups with one or a few statements each.
 */
package com.evberex.communicationsuite.repositories.settings.organization;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsGsmRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.repositories.joborders.JobOrderRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.TelNumberTmpTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.settings.AuthorizationUpdateEntity;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationPersonnelResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.PersonnelLoginEntity;
import com.evberex.communicationsuite.models.settings.SummaryPersonPieEntity;
import com.evberex.communicationsuite.models.settings.UserHistory;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import lombok.AllArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Personnel settings repository: it holds the injected collaborators and
 * the SQL fragments used to read and update users.
 *
 * Builds and runs the personnel list SQL with named parameters. The static SQL fragments below are
 * shared by every call, and the methods here only append them.
 *
 * Builds the SQL text for the personnel list and pie chart. Every list query is assembled in a
 * fixed order: select head, joins, active-user WHERE, optional AND filters, request filter clause,
 * ORDER BY, then OFFSET/FETCH. Each later fragment relies on the ones before it.
 *
 * Saves personnel rows with named-parameter JDBC. Phone numbers, extensions and GSM line data are
 * written by helper methods of the same class before the final combined statement runs.
 *
 * Builds SQL text for a single user's activity lists: calls, mail queue entries, page access and
 * login sessions. Each query binds the :userId parameter and narrows results by site, company,
 * department and user filters.
 */
@Repository
@AllArgsConstructor
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    /**
     * Positional template for SQL with ? placeholders and for the raw extension batch text, which
     * carries no named parameters. Lombok's all-arguments constructor takes the eight instance
     * fields in declaration order, so reordering them reorders the generated constructor's
     * parameters.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Named-parameter template used wherever the SQL carries :name markers; a collection value
     * such as the :userIds list is expanded into a comma-separated placeholder list inside IN
     * (...).
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    /**
     * Supplies the caller's write level for a page id; the list mappers and doesImportContinue
     * branch on that level.
     */
    private IPermissionsRepository permissionsRepository;

    /**
     * Produces the request's filter clause, which is appended after the active-user WHERE, and
     * fills the site, company, department and user id builders that the history queries read.
     */
    private PersonnelListFilterSelector filterSelector;

    /**
     * Adds, lists and deactivates extension rows while a person is saved; the call records on
     * those extensions are re-pointed separately through queued BatchUpdates text.
     */
    private IUserExtensionRepository userExtensionRepository;

    /**
     * Resolves a department's company id for the extension requests built in editExtensions.
     */
    private ISettingsCompanyRepository companyRepository;

    /**
     * Checks requested permanent tariff ids against a GSM line before that line's limits are
     * written.
     */
    private ISettingsGsmRepository gsmRepository;

    /**
     * Stores the deactivate log entry for each suspended office number.
     */
    private JobOrderRepository jobOrderRepository;

    private static final String DECLARE_PASSWORD = "DECLARE @passwords TABLE " +
            "(PID INT NOT NULL PRIMARY KEY IDENTITY(1,1), " +
            "PASSWORD NVARCHAR(30)); ";
    private static final String INSERT_PASSWORD = "INSERT INTO @passwords VALUES (:passwords) ";
    // The leading marker is where the password table declaration and inserts get placed.
    private static final String BULK_AUTHORIZATION = "/*insert_passwords_here*/ " +
            "DECLARE @authorizingUserId INT = :authorizingUserId; " +
            "DECLARE @profileId INT = :profileId; " +
            "DECLARE @createPw INT = :createPw; " +
            "DECLARE @usernameType INT = :usernameType; " +
            "DECLARE @userIds TABLE (ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), USERID INT); " +
            "INSERT INTO @userIds (USERID) SELECT DISTINCT USERID FROM Users WHERE USERID IN (:userIds) " +
            "DECLARE @rowsToProcess INT = @@ROWCOUNT " +
            "DECLARE @return TABLE (" +
            "ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), " +
            "USERID INT NOT NULL, " +
            "ONLY_PROFILE_UPDATED BIT, " +
            "PROFILE_USERNAME_UPDATED BIT, " +
            "PROFILE_USERNAME_PASSWORD_UPDATED BIT, " +
            "NO_UPDATE BIT, " +
            "USERNAME NVARCHAR(500), " +
            "PASSWORD NVARCHAR(30), " +
            "EMAIL NVARCHAR(100), " +
            "LOCALE NVARCHAR(5), " +
            "FIRSTNAME NVARCHAR(100), " +
            "PROFILEID INT); " +
            "INSERT INTO @return (USERID) " +
            "SELECT DISTINCT USERID FROM Users WHERE USERID IN (:userIds) " +
            "AND (Users.PROFILEID != @profileId OR Users.PROFILEID IS NULL) " +
            "AND UPDATETYPE > 0 AND Users.STATUS='1' " +
            "DECLARE @currentRow INT = 0 " +
            "WHILE @currentRow < @rowsToProcess " +
            "BEGIN " +
            "SET @currentRow = @currentRow + 1 " +
            "DECLARE @userName NVARCHAR(500) = (SELECT USERNAME FROM Users WHERE USERID = (SELECT USERID FROM @userIds WHERE ID = @currentRow)) " +
            "DECLARE @userId INT = (SELECT USERID FROM @userIds WHERE ID = @currentRow) " +
            "IF EXISTS(SELECT USERID FROM @return WHERE USERID = @userId) " +
            "BEGIN " +
            "DECLARE @email NVARCHAR(100) = (SELECT EMAIL FROM Users WHERE USERID = @userId) " +
            "DECLARE @locale NVARCHAR(5) = (SELECT LOCALE FROM Users WHERE USERID = @userId) " +
            "DECLARE @firstname NVARCHAR(100) = (SELECT FIRSTNAME FROM Users WHERE USERID = @userId) " +
            "IF @userName IS NULL OR @userName = ''  /*Update username and profile (optionally password)*/ " +
            "BEGIN " +
            "DECLARE @employeeNo NVARCHAR(500) = (SELECT EMPLOYEERECORDNUMBER FROM Users WHERE USERID = @userId) " +
            "DECLARE @name NVARCHAR(500) = (SELECT FIRSTNAME FROM Users WHERE USERID = @userId) " +
            "EXEC @userName =  dbo.createUsername @name, @employeeNo, @email, @usernameType " +
            "IF @createPw = 1 " +
            "BEGIN " +
            "DECLARE @password NVARCHAR(30) = (SELECT PASSWORD FROM @passwords WHERE PID = @currentRow) " +
            "UPDATE Users SET Users.USERNAME =  @userName, Users.PASSWORD = CONVERT(VARBINARY(255), PWDENCRYPT(@password)), Users.PROFILEID = @profileId, Users.UPDATEDON = GETDATE(), Users.UPDATEDBY = @authorizingUserId WHERE USERID = @userId " +
            "UPDATE @return SET PROFILE_USERNAME_PASSWORD_UPDATED = 1, USERNAME = @userName, PASSWORD = @password, EMAIL = @email, LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; " +
            "END " +
            "ELSE " +
            "BEGIN " +
            "UPDATE Users SET Users.USERNAME =  @userName, Users.PROFILEID=@profileId, Users.UPDATEDON=GETDATE(), Users.UPDATEDBY=@authorizingUserId WHERE USERID = @userId " +
            "UPDATE @return SET PROFILE_USERNAME_UPDATED = 1, USERNAME = @userName, EMAIL = @email, LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; " +
            "END " +
            "END " +
            "ELSE  /*Update only profile*/ " +
            "BEGIN " +
            "UPDATE Users SET Users.PROFILEID=@profileId, Users.UPDATEDON=GETDATE(), Users.UPDATEDBY=@authorizingUserId WHERE USERID = @userId " +
            "UPDATE @return SET ONLY_PROFILE_UPDATED = 1, EMAIL = @email, LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; " +
            "END " +
            "END " +
            "ELSE  /*Users with no updates possible*/ " +
            "BEGIN " +
            "INSERT INTO @return VALUES (@userId, NULL, NULL, NULL, 1, NULL, NULL, NULL, NULL, NULL, NULL); " +
            "END " +
            "END " +
            "SELECT * FROM @return";
    private static final String DELETE_USERS = " UPDATE Users " +
                                               "SET STATUS = '0',  " +
                                               "PROFILEID = 0, " +
                                               "UPDATEDBY = :userId, " +
                                               "UPDATEDON = GETDATE(), " +
                                               "UPDATETYPE =1 " +
                                               "WHERE USERID IN (:userIds) ";
    private static final String DELETE_MOBILE_TOKEN = " UPDATE MobileToken " +
                                                      "SET STATUS = 0 " +
                                                      "WHERE STATUS = 1 " +
                                                      "AND USERID IN (:userIds) ";
    private static final String DELETE_TEL_NUMS = " UPDATE Telnumbers " +
                                                  "SET TYPE = :type " +
                                                  "WHERE TYPE = 3 " +
                                                  "AND USERID IN ( :userIds ) ";
    private static final String DELETE_USER_EXT = " UPDATE Userextension " +
                                                  "SET STATUS= '0', " +
                                                  "ENDDATE = GETDATE() " +
                                                  "WHERE USERID IN ( :userIds ) ";



    /**
     * These shared builders are mutable: appending one copies its current text, so no method may
     * append into a constant, or every later query would inherit the change. This head selects
     * only ids and is chosen by newUiQueryBuilder when onlyUserIds is set.
     */
    public static final StringBuilder QUERY_BEGIN_ONLY_USER_IDS = new StringBuilder("SELECT DISTINCT U.USERID ");
    /**
     * Head for the pie queries; each branch of queryBuilderPie appends its own column list and
     * FROM after it.
     */
    private static final StringBuilder SELECT = new StringBuilder(" SELECT ");
    /**
     * Needs :system, :ui and :unknown bound and the S, D, P, AUJ and UE aliases from COMMON_JOINS.
     * DATASOURCE follows UPDATETYPE: 0 gives the :system label, 1 the :ui label, and 2 gives the
     * auto-updater job name when AUTOUPDATERJOBID is set, otherwise :unknown when the person has
     * more than one Updatesourcesperson row, otherwise that single source's SYNCSOURCENAME. A
     * person with UPDATETYPE 2, no job and two source rows therefore shows the :unknown text.
     */
    public static final StringBuilder QUERY_BEGIN = new StringBuilder("SELECT U.USERID, U.CREATEDATETIME, U.DEFAULTSITEID, U.DEFAULTDEPARTMENTID, S.COMPANYID AS COMPANYID, U.FIRSTNAME, U.EMPLOYEERECORDNUMBER, U.TITLE, U.EMAIL, S.SITENAME AS SITE, D.DEPARTMENTNAME AS DEPARTMENT, U.NOTES, CASE WHEN P.PROFILEID IS NULL OR P.PROFILEID=0 THEN '' ELSE P.PROFILENAME END AS PROFILE, CASE WHEN U.UPDATETYPE = 0 THEN :system WHEN U.UPDATETYPE = 1 THEN :ui WHEN U.UPDATETYPE = 2 THEN CASE WHEN U.AUTOUPDATERJOBID IS NOT NULL THEN AUJ.NAME ELSE CASE WHEN (SELECT COUNT(*) FROM Updatesourcesperson up WHERE up.USERID = U.USERID) > 1 THEN :unknown ELSE (SELECT SYNCSOURCENAME FROM Syncsources WHERE SOURCEID IN (SELECT SOURCEID FROM Updatesourcesperson WHERE Updatesourcesperson.USERID=U.USERID)) END END END AS DATASOURCE, U.UPDATETYPE AS UPDATETYPE, UE.EXTENSIONS ");
    /**
     * Same leading columns as QUERY_BEGIN without PROFILE and DATASOURCE, so it binds no label
     * parameters and a mapper used with it must not read those two columns.
     */
    public static final StringBuilder QUERY_BEGIN_DO_NOT_SHOW_DETAIL = new StringBuilder("SELECT U.USERID, U.CREATEDATETIME, U.DEFAULTSITEID, U.DEFAULTDEPARTMENTID, S.COMPANYID AS COMPANYID, U.FIRSTNAME, U.EMPLOYEERECORDNUMBER, U.TITLE, U.EMAIL, S.SITENAME AS SITE, D.DEPARTMENTNAME AS DEPARTMENT, U.NOTES, U.UPDATETYPE AS UPDATETYPE, UE.EXTENSIONS ");
    // Outside exports the hunt column shows at most the first two hunt names, followed by ".." when there are two.
    public static final StringBuilder DETAIL_QUERY_PART = new StringBuilder(" ,CASE WHEN :isExport = 0 AND (SELECT  FIRSTTWO.SECONDHUNT FROM (SELECT COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[1]', 'varchar(128)')), '')  AS FIRSTHUNT, COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[2]', 'varchar(128)')), '-') AS SECONDHUNT) FIRSTTWO) = '-' THEN (SELECT  FIRSTTWO.FIRSTHUNT FROM (SELECT COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[1]', 'varchar(128)')), '')  AS FIRSTHUNT, COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[2]', 'varchar(128)')), '-') AS SECONDHUNT) FIRSTTWO) WHEN :isExport = 0 THEN CONCAT((SELECT CONCAT(CONCAT(FIRSTTWO.FIRSTHUNT, ','), FIRSTTWO.SECONDHUNT)  FROM (SELECT COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[1]', 'varchar(128)')), '')  AS FIRSTHUNT, COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[2]', 'varchar(128)')), '-') AS SECONDHUNT) FIRSTTWO), '..')  ELSE HUNTNAME END AS HUNT, BUSSINESSNUMBERS AS BUSSINESSNUMBERS, HOMENUMBERS      AS HOMENUMBERS, OTHERNUMBERS     AS OTHERNUMBERS, PERSONALNUMBERS  AS PERSONALNUMBERS, DIRECTNUMBERS    AS DIRECTNUMBERS, U.LOCALE, MAXLOGINDATETIME AS LOGINDATE, CASE WHEN LOGINCOUNT > 0 THEN 1 ELSE 0 END  AS ISLOGGEDIN, U.UPDATEDON, UT.TYPENAME      AS USERTYPE, CASE WHEN BOSS.USERID = 0 OR BOSS.USERID IS NULL THEN '' ELSE BOSS.FIRSTNAME END  AS BOSS ");
    /**
     * Minimal FROM for counts and most pie queries; it joins UserTypes as UT so
     * FILTER_ACTIVE_USERS_BILL, which tests UT.TYPENAME, can follow it.
     */
    public static final StringBuilder FROM_USERS = new StringBuilder(" FROM Users U LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ");
    /**
     * Billing variant of DETAIL_JOINS. Numbers are aggregated per user and temp type with
     * STRING_AGG, then MAX across types folds them into one row per user, since each CASE is
     * non-null only for its own type. Each business number (temp type 10) gets a suffix from
     * LINETYPE of the newest Lines row by BILLDATE for that user and GSM number, and ' (?)' when
     * no line matches. Short numbers under country code 90 are left-padded to seven digits for the
     * match: area 555 with number 12345 matches GSMNO '5550012345' and displays as '+90 (555)
     * 012345'.
     */
    public static final StringBuilder DETAIL_JOINS_BILL = new StringBuilder(
            " LEFT JOIN UserTypes UT ON U.USERTYPE=UT.ID LEFT JOIN (SELECT MAX(BUSSINESSNUMBERS) BUSSINESSNUMBERS, MAX(HOMENUMBERS) HOMENUMBERS, MAX(OTHERNUMBERS) OTHERNUMBERS, MAX(PERSONALNUMBERS) PERSONALNUMBERS, MAX(DIRECTNUMBERS) DIRECTNUMBERS, USERID FROM (SELECT CASE WHEN TMPTYPE = 10 THEN STRING_AGG(CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') 0', TELNO)  ELSE CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO) END + CASE WHEN LINETYPE = 1 THEN ' (S)' WHEN LINETYPE = 2 THEN ' (D)' WHEN LINETYPE = 3 THEN ' (M2M)' WHEN LINETYPE = 4 THEN ' (P)' WHEN LINETYPE = 5 THEN ' (FCT)' ELSE ' (?)' END, ',') END AS BUSSINESSNUMBERS, CASE WHEN TMPTYPE = 11 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS HOMENUMBERS, CASE WHEN TMPTYPE = 12 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS OTHERNUMBERS, CASE WHEN TMPTYPE = 14 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS PERSONALNUMBERS, CASE WHEN TMPTYPE = 15 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS DIRECTNUMBERS, Telnumbers.USERID FROM Telnumbers LEFT JOIN Lines ON ID IN (SELECT TOP 1 ID FROM Lines WHERE Lines.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = USERID ORDER BY BILLDATE DESC) WHERE TYPE = 3 GROUP BY Telnumbers.USERID, TMPTYPE) NUMS GROUP BY USERID) AS TELNUMBERS ON U.USERID = TELNUMBERS.USERID LEFT JOIN Users BOSS ON U.DEFAULTBOSSID=BOSS.USERID LEFT JOIN (SELECT MAX(LOGINDATETIME) MAXLOGINDATETIME, USERID FROM UserLogin GROUP BY USERID) AS LOGINDATETIME ON LOGINDATETIME.USERID = U.USERID LEFT JOIN (SELECT USERID, COUNT(*) LOGINCOUNT FROM UserLogin WHERE LOGOUTDATETIME IS NULL GROUP BY USERID) AS LOGGEDIN ON LOGGEDIN.USERID = U.USERID LEFT JOIN (SELECT STRING_AGG(CASE WHEN :isExport = 0 AND LEN(U2.FIRSTNAME) > 10 THEN CONCAT(LEFT(U2.FIRSTNAME, 10), '.') ELSE U2.FIRSTNAME END, ',') AS HUNTNAME, hm.USERID FROM HuntMembers hm LEFT JOIN Users U2 on hm.HUNTID = U2.USERID WHERE hm.STATUS != 0 GROUP BY hm.USERID) HMEMBER ON HMEMBER.USERID = U.USERID ");
    /**
     * Only the phone-number derived table of the billing joins, used when the new summary list
     * hides details but still shows BUSSINESSNUMBERS. Here the short-number GSM key inserts a
     * single zero: area 555 with number 12345 matches GSMNO '555012345'.
     */
    public static final StringBuilder TEL_NUMBERS_JOIN_BILL = new StringBuilder(
            " LEFT JOIN (SELECT MAX(BUSSINESSNUMBERS) BUSSINESSNUMBERS, MAX(HOMENUMBERS) HOMENUMBERS,MAX(OTHERNUMBERS) OTHERNUMBERS, MAX(PERSONALNUMBERS) PERSONALNUMBERS, MAX(DIRECTNUMBERS) DIRECTNUMBERS, USERID FROM (SELECT CASE WHEN TMPTYPE = 10 THEN STRING_AGG(CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') 0', TELNO)  ELSE CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO) END + CASE WHEN LINETYPE = 1 THEN ' (S)' WHEN LINETYPE = 2 THEN ' (D)' WHEN LINETYPE = 3 THEN ' (M2M)' WHEN LINETYPE = 4 THEN ' (P)' WHEN LINETYPE = 5 THEN ' (FCT)' ELSE ' (?)' END, ',') END AS BUSSINESSNUMBERS, CASE WHEN TMPTYPE = 11 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS HOMENUMBERS, CASE WHEN TMPTYPE = 12 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS OTHERNUMBERS, CASE WHEN TMPTYPE = 14 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS PERSONALNUMBERS, CASE WHEN TMPTYPE = 15 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS DIRECTNUMBERS, Telnumbers.USERID FROM Telnumbers LEFT JOIN Lines ON ID IN (SELECT TOP 1 ID FROM Lines WHERE Lines.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, '0', TELNO) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = USERID ORDER BY BILLDATE DESC) WHERE TYPE = 3 GROUP BY Telnumbers.USERID, TMPTYPE) NUMS GROUP BY USERID) AS TELNUMBERS ON U.USERID = TELNUMBERS.USERID ");
    /**
     * Opens the WHERE clause, so it must come after every join; fragments added after it, such as
     * EXCLUDE_AUTOMATICALLY_CREATED_USERS, begin with AND.
     */
    public static final StringBuilder FILTER_ACTIVE_USERS = new StringBuilder(" WHERE U.STATUS=1 ");
    /**
     * Billing variant of the active filter; it tests UT.TYPENAME, so UserTypes must already be
     * joined as UT earlier in the query.
     */
    public static final StringBuilder FILTER_ACTIVE_USERS_BILL = new StringBuilder(" WHERE U.STATUS=1 AND UT.TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') ");

    /**
     * Rows with UPDATETYPE 0 are the ones QUERY_BEGIN labels with :system; summary lists and
     * several pie charts leave them out with this condition.
     */
    public static final StringBuilder EXCLUDE_AUTOMATICALLY_CREATED_USERS = new StringBuilder(" AND U.UPDATETYPE != 0 ");
    /**
     * DISTINCT keeps the count at one per person even when a joined table returns several rows for
     * the same user.
     */
    public static final StringBuilder COUNT_QUERY = new StringBuilder("SELECT COUNT(DISTINCT U.USERID) ");
    private static final String UNION_ALL = " UNION ALL ";
    /**
     * LEFT JOINs keep people who lack a site, department, profile or job. The UE derived table
     * folds each person's extensions into one comma list, keeping only active rows with TYPE below
     * 2 and skipping the '-1' and '-2' values, so someone with extensions 101 and 102 shows
     * '101,102' and someone with none shows NULL.
     */
    public static final StringBuilder COMMON_JOINS = new StringBuilder(" FROM Users U LEFT JOIN Sites S ON U.DEFAULTSITEID=S.SITEID LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID=D.DEPARTMENTID LEFT JOIN Profiles P ON U.PROFILEID=P.PROFILEID LEFT JOIN AutoUpdaterJobs AUJ ON U.AUTOUPDATERJOBID=AUJ.ID LEFT JOIN (select USERID,string_agg(EXTENSION,',') AS EXTENSIONS from Userextension WHERE TYPE < 2 AND Userextension.EXTENSION != '-1' AND Userextension.EXTENSION != '-2' AND Userextension.STATUS = 1 GROUP BY USERID) as UE ON U.USERID=UE.USERID ");
    /**
     * Same text as COMMON_JOINS; it is the FROM paired with QUERY_BEGIN_DO_NOT_SHOW_DETAIL in
     * newUiQueryBuilder.
     */
    public static final StringBuilder COMMON_JOINS_DO_NOT_SHOW_DETAIL = new StringBuilder(" FROM Users U LEFT JOIN Sites S ON U.DEFAULTSITEID=S.SITEID LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID=D.DEPARTMENTID LEFT JOIN Profiles P ON U.PROFILEID=P.PROFILEID LEFT JOIN AutoUpdaterJobs AUJ ON U.AUTOUPDATERJOBID=AUJ.ID LEFT JOIN (select USERID,string_agg(EXTENSION,',') AS EXTENSIONS from Userextension WHERE TYPE < 2 AND Userextension.EXTENSION != '-1' AND Userextension.EXTENSION != '-2' AND Userextension.STATUS = 1 GROUP BY USERID) as UE ON U.USERID=UE.USERID ");
    /**
     * Non-billing detail joins: numbers carry no line-type suffix and need no Lines lookup. It
     * also brings the boss row, the latest login, a count of sessions with no logout, which
     * DETAIL_QUERY_PART turns into ISLOGGEDIN, and hunt names, where outside exports a first name
     * longer than 10 characters is cut to 10 plus a dot, so 'Christopher' becomes 'Christophe.'.
     * The hunt part needs :isExport bound.
     */
    public static final StringBuilder DETAIL_JOINS = new StringBuilder(" LEFT JOIN UserTypes UT ON U.USERTYPE=UT.ID " +
            "LEFT JOIN (SELECT MAX(BUSSINESSNUMBERS) BUSSINESSNUMBERS, MAX(HOMENUMBERS) HOMENUMBERS, MAX(OTHERNUMBERS) OTHERNUMBERS, " +
            "MAX(PERSONALNUMBERS) PERSONALNUMBERS, MAX(DIRECTNUMBERS) DIRECTNUMBERS, USERID FROM (SELECT CASE WHEN TMPTYPE = 10 THEN " +
            "STRING_AGG(CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') 0', TELNO) ELSE CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO) " +
            "END, ',') END AS BUSSINESSNUMBERS, CASE WHEN TMPTYPE = 11 THEN STRING_AGG" +
            "(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS HOMENUMBERS, CASE WHEN TMPTYPE = 12 THEN " +
            "STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS OTHERNUMBERS, CASE WHEN TMPTYPE = 14 THEN " +
            "STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS PERSONALNUMBERS, CASE WHEN TMPTYPE = 15 THEN " +
            "STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS DIRECTNUMBERS, USERID FROM Telnumbers WHERE TYPE = 3 GROUP BY USERID, TMPTYPE) " +
            "NUMS GROUP BY USERID) AS TELNUMBERS ON U.USERID = TELNUMBERS.USERID " +
            "LEFT JOIN Users BOSS ON U.DEFAULTBOSSID=BOSS.USERID  LEFT JOIN (SELECT MAX(LOGINDATETIME) MAXLOGINDATETIME, USERID FROM UserLogin GROUP BY USERID) AS LOGINDATETIME ON LOGINDATETIME.USERID = U.USERID " +
            "LEFT JOIN (SELECT USERID, COUNT(*) LOGINCOUNT FROM UserLogin WHERE LOGOUTDATETIME IS NULL GROUP BY USERID) AS LOGGEDIN ON LOGGEDIN.USERID = U.USERID " +
            "LEFT JOIN (SELECT STRING_AGG(CASE WHEN :isExport = 0 AND LEN(U2.FIRSTNAME) > 10 THEN CONCAT(LEFT(U2.FIRSTNAME, 10), '.') ELSE U2.FIRSTNAME END, ',') AS HUNTNAME, hm.USERID FROM HuntMembers hm " +
            "LEFT JOIN Users U2 on hm.HUNTID = U2.USERID WHERE hm.STATUS != 0 GROUP BY hm.USERID) HMEMBER ON HMEMBER.USERID = U.USERID ");

    /**
     * Counts distinct active people under the same login-type filter, optional automatic-user
     * exclusion and request filter clause as the lists, with no ORDER BY or paging, so the number
     * is the total behind all pages. Only :isExport is bound, because the count head uses none of
     * the label parameters.
     */
    @Override
    public Integer getRowCount(PersonnelListReportRequest request, boolean isSummary, int isExport) {
        // A fresh builder per call keeps the shared constants below unchanged.
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        query.append(COUNT_QUERY)
             .append(FROM_USERS);

        // With no context or no login type the non-billing filter is used; only the exact text
        // 'bill' selects the billing one.
        if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType())
                && ContextManager.get().getLoginType().equals("bill")) {
            query.append(FILTER_ACTIVE_USERS_BILL);
        } else {
            query.append(FILTER_ACTIVE_USERS);
        }

        // The cast gives both branches the type CharSequence, so the ternary can mix the
        // StringBuilder constant with an empty string.
        query.append(isSummary ? (CharSequence) EXCLUDE_AUTOMATICALLY_CREATED_USERS : "")
             .append(filterSelector.getClauseString(request));

        params.addValue("isExport", isExport);
        // A COUNT query always yields exactly one row, so queryForObject does not reach its
        // empty-result exception here.
        return jdbcTemplateNamed.queryForObject(query.toString(), params, Integer.class);
    }

    /**
     * Returns the ids on the requested page of the list, not the whole filtered set, because
     * queryBuilder keeps OFFSET and FETCH inside the wrapped query. With start 0 and length 25 at
     * most 25 distinct ids come back; deletePersonnelInBulk acts on exactly this list.
     */
    @Override
    public List<Integer> getFilteredPersonnelIds(PersonnelListReportRequest request, boolean isSummary) {
        User user = null;

        // Works without a context: the user stays null and the labels come from the English
        // bundle.
        if (Objects.nonNull(ContextManager.get())) {
            user = ContextManager.get().getUser();
        }

        // getString throws MissingResourceException when a key is absent, so the three keys below
        // must exist in every messages locale used.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",
                new Locale(Objects.nonNull(user) ? user.getLocale() : "en"));

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        // The wrapped query runs the detail branch, whose hunt columns read :isExport, so it must
        // be bound even though only ids are kept; 0 applies display truncation, which does not
        // change the ids.
        params.addValue("isExport", 0);

        // Arguments are isSummary, onlyUserIds true, showDetail true and isNuxt false, so this
        // always goes through the legacy builder's wrapped form.
        StringBuilder query = queryBuilder(request, isSummary, true, true, false);

        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.queryForList(query.toString(), params, Integer.class);
    }

    /**
     * Requires a context with a user: the user's locale picks the labels and the user id selects
     * the write level for the detail page.
     */
    @Override
    public List<OrganizationPersonnelResponse> getPersonnelDetailList(PersonnelListReportRequest request, int isExport) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        params.addValue("isExport", isExport);

        // isSummary false selects the detail branch, so every column the mapper reads below is
        // present in the query.
        StringBuilder query = queryBuilder(request, false, false, true, false);
        // The write level is taken from the permission row for the detail page; the mapper
        // compares it with the ADMINISTRATOR and COMPANY values.
        Integer write = this.permissionsRepository.getUserPermissionByUserIdAndPageId(
                user.getUserId(), "settings.personnel.details.list").getWriteF();

        getLogger().debug("QUERY:: " + query);

        // userId becomes a two-element list: the id, then the id again only when the person's
        // UPDATETYPE text is '1' and the caller's write level is ADMINISTRATOR or COMPANY,
        // otherwise null. When companyNameTrim is true, SITE and DEPARTMENT keep only the trimmed
        // text after the first comma, so 'North, Plant 2' becomes 'Plant 2'; a value without a
        // comma is kept. A NULL LOGINDATE becomes an empty string and LOCALE is upper-cased.
        List<OrganizationPersonnelResponse> list = jdbcTemplateNamed.query(query.toString(), params,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(Arrays.asList(
                                rs.getInt("USERID"),
                                (rs.getString("UPDATETYPE").equals("1")
                                        && (write.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                                        || write.equals(PermissionTypeEnums.COMPANY.getValue()))) ?
                                        rs.getInt("USERID") : null))
                        .name(rs.getString("FIRSTNAME"))
                        .recordNumber(rs.getString("EMPLOYEERECORDNUMBER"))
                        .title(rs.getString("TITLE"))
                        .email(rs.getString("EMAIL"))
                        .site(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && rs.getString("SITE") != null && rs.getString("SITE").contains(",") ?
                                rs.getString("SITE").substring(rs.getString("SITE").indexOf(",") + 1).trim() :
                                rs.getString("SITE"))
                        .department(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && rs.getString("DEPARTMENT") != null && rs.getString("DEPARTMENT").contains(",") ?
                                rs.getString("DEPARTMENT").substring(rs.getString("DEPARTMENT").indexOf(",") + 1).trim() :
                                rs.getString("DEPARTMENT"))
                        .profile(rs.getString("PROFILE"))
                        .extension(rs.getString("EXTENSIONS"))
                        .huntGroup(rs.getString("HUNT"))
                        .businessNumber(rs.getString("BUSSINESSNUMBERS"))
                        .personnelNumber(rs.getString("PERSONALNUMBERS"))
                        .directNumber(rs.getString("DIRECTNUMBERS"))
                        .homeNumber(rs.getString("HOMENUMBERS"))
                        .otherNumber(rs.getString("OTHERNUMBERS"))
                        .updateDate(rs.getString("UPDATEDON"))
                        .updateType(rs.getString("UPDATETYPE"))
                        .dataSource(rs.getString("DATASOURCE"))
                        .language(rs.getString("LOCALE") != null ? rs.getString("LOCALE").toUpperCase() : null)
                        .createdDateTime(rs.getString("CREATEDATETIME"))
                        .type(rs.getString("USERTYPE"))
                        .siteId(rs.getInt("DEFAULTSITEID"))
                        .departmentId(rs.getInt("DEFAULTDEPARTMENTID"))
                        .companyId(rs.getInt("COMPANYID"))
                        .boss(rs.getString("BOSS"))
                        .loginDate(Objects.isNull(rs.getObject("LOGINDATE")) ? "" :
                                rs.getString("LOGINDATE"))
                        .isLoogedIn(rs.getShort("ISLOGGEDIN"))
                        .notes(rs.getString("NOTES"))
                        .build());
        // Copies the rows into a new ArrayList before returning them.
        return new ArrayList<>(list);
    }

    /**
     * Serves both list front ends: isNuxt picks newUiQueryBuilder and the matching mapper, while
     * the legacy path always uses the summary branch of queryBuilder. The write level here comes
     * from the summary page id, not the detail one.
     */
    @Override
    public List<OrganizationPersonnelResponse> getPersonnelSummary(PersonnelListReportRequest request,
                                                                   boolean showDetail, int isExport, boolean isNuxt) {
        Context context = ContextManager.get();
        User user = context.getUser();
        // A missing login type counts as 'cs', so only 'bill' turns on the billing business-number
        // column in the mapper.
        String app = Objects.nonNull(context.getLoginType()) ? context.getLoginType() : "cs";
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        params.addValue("isExport", isExport);

        // isSummary is fixed true; showDetail and isNuxt come from the caller and decide which
        // head and joins are used.
        StringBuilder query = queryBuilder(request, true, false, showDetail, isNuxt);
        Integer write = this.permissionsRepository.getUserPermissionByUserIdAndPageId(
                user.getUserId(), "settings.personnel.summary.list").getWriteF();

        getLogger().debug("QUERY:: " + query);

        // In the new-UI mapper every detail column is read only when showDetail is true, because
        // QUERY_BEGIN_DO_NOT_SHOW_DETAIL does not select them; BUSSINESSNUMBERS is the exception
        // in billing mode, where newUiQueryBuilder adds that column even without detail. The
        // legacy mapper reads PROFILE and DATASOURCE unconditionally, which QUERY_BEGIN always
        // provides. Lombok builders keep the last value when a setter such as updateType or notes
        // is called twice.
        List<OrganizationPersonnelResponse> list = isNuxt
                ? jdbcTemplateNamed.query(query.toString(), params,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(Arrays.asList(
                                rs.getInt("USERID"),
                                (rs.getString("UPDATETYPE").equals("1")
                                        && (write.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                                        || write.equals(PermissionTypeEnums.COMPANY.getValue()))) ?
                                        rs.getInt("USERID") : null))
                        .name(rs.getString("FIRSTNAME"))
                        .updateType(rs.getString("UPDATETYPE"))
                        .recordNumber(rs.getString("EMPLOYEERECORDNUMBER"))
                        .title(rs.getString("TITLE"))
                        .email(rs.getString("EMAIL"))
                        .notes(rs.getString("NOTES"))
                        .site(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("SITE")) && rs.getString("SITE").contains(",") ?
                                rs.getString("SITE").substring(rs.getString("SITE").indexOf(",") + 1).trim() :
                                rs.getString("SITE"))
                        .department(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("DEPARTMENT"))
                                && rs.getString("DEPARTMENT").contains(",") ?
                                rs.getString("DEPARTMENT").substring(rs.getString("DEPARTMENT").indexOf(",") + 1).trim() :
                                rs.getString("DEPARTMENT"))
                        .profile(showDetail ? rs.getString("PROFILE") : null)
                        .extension(rs.getString("EXTENSIONS"))
                        .dataSource(showDetail ? rs.getString("DATASOURCE") : null)
                        .huntGroup(showDetail ? rs.getString("HUNT") : null)
                        .businessNumber(showDetail ? rs.getString("BUSSINESSNUMBERS") :
                                (app.equals("bill") ? rs.getString("BUSSINESSNUMBERS") : null))
                        .personnelNumber(showDetail ? rs.getString("PERSONALNUMBERS") : null)
                        .directNumber(showDetail ? rs.getString("DIRECTNUMBERS") : null)
                        .homeNumber(showDetail ? rs.getString("HOMENUMBERS") : null)
                        .otherNumber(showDetail ? rs.getString("OTHERNUMBERS") : null)
                        .updateDate(showDetail ? rs.getString("UPDATEDON") : null)
                        .updateType(rs.getString("UPDATETYPE"))
                        .dataSource(showDetail ? rs.getString("DATASOURCE") : null)
                        .language(showDetail ? rs.getString("LOCALE") != null ?
                                rs.getString("LOCALE").toUpperCase() : null : null)
                        .createdDateTime(showDetail ? rs.getString("CREATEDATETIME") : null)
                        .type(showDetail ? rs.getString("USERTYPE") : null)
                        .siteId(showDetail ? rs.getInt("DEFAULTSITEID") : null)
                        .departmentId(showDetail ? rs.getInt("DEFAULTDEPARTMENTID") : null)
                        .companyId(showDetail ? rs.getInt("COMPANYID") : null)
                        .boss(showDetail ? rs.getString("BOSS") : null)
                        .loginDate(showDetail ? (Objects.isNull(rs.getObject("LOGINDATE")) ? "" :
                                rs.getString("LOGINDATE")) : null)
                        .isLoogedIn(showDetail ? rs.getShort("ISLOGGEDIN") : null)
                        .notes(rs.getString("NOTES"))
                        .build())
                : jdbcTemplateNamed.query(query.toString(), params,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(Arrays.asList(
                                rs.getInt("USERID"),
                                (rs.getString("UPDATETYPE").equals("1")
                                        && (write.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                                        || write.equals(PermissionTypeEnums.COMPANY.getValue()))) ?
                                        rs.getInt("USERID") : null))
                        .name(rs.getString("FIRSTNAME"))
                        .updateType(rs.getString("UPDATETYPE"))
                        .recordNumber(rs.getString("EMPLOYEERECORDNUMBER"))
                        .title(rs.getString("TITLE"))
                        .email(rs.getString("EMAIL"))
                        .notes(rs.getString("NOTES"))
                        .site(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("SITE")) && rs.getString("SITE").contains(",") ?
                                rs.getString("SITE").substring(rs.getString("SITE").indexOf(",") + 1).trim() :
                                rs.getString("SITE"))
                        .department(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("DEPARTMENT"))
                                && rs.getString("DEPARTMENT").contains(",") ?
                                rs.getString("DEPARTMENT").substring(rs.getString("DEPARTMENT").indexOf(",") + 1).trim() :
                                rs.getString("DEPARTMENT"))
                        .profile(rs.getString("PROFILE"))
                        .extension(rs.getString("EXTENSIONS"))
                        .dataSource(rs.getString("DATASOURCE"))
                        .build());
        // Copies the rows into a new ArrayList before returning them.
        return new ArrayList<>(list);
    }


    /**
     * Counts people per value of one column for a chart, the column chosen by the request's column
     * index in queryBuilderPie. The three label parameters matter only to the data-source chart,
     * which groups on the DATASOURCE expression of QUERY_BEGIN, but are bound for every chart.
     */
    @Override
    public List<SummaryPersonPieEntity> getPersonnelPieChart(PersonnelListReportRequest request, boolean isSummary) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        StringBuilder sql = queryBuilderPie(request, isSummary);
        getLogger().debug(String.format("QUERY:: %s", sql));

        // Each result row is one slice: the grouped value as COLUMNNAME and its count.
        return jdbcTemplateNamed.query(sql.toString(), params,
                (RowMapper<SummaryPersonPieEntity>) (rs, rowNum) -> SummaryPersonPieEntity.builder()
                        .columnName(rs.getString("COLUMNNAME"))
                        .countColumnName(rs.getInt("COUNTCOLUMNNAME"))
                        .build());
    }


    /**
     * Legacy list builder keyed by column index. The onlyUserIds call recurses once with
     * onlyUserIds false and wraps the complete paged list. The summary branch uses the short head
     * with COMMON_JOINS and, in billing mode, joins UT itself because COMMON_JOINS does not; the
     * detail branch adds the detail columns and joins. Both end with the request filter, an ORDER
     * BY from index or name, and paging.
     */
    private StringBuilder queryBuilder(PersonnelListReportRequest request, boolean isSummary, boolean onlyUserIds, boolean showDetail, boolean isNuxt) {
        StringBuilder query = new StringBuilder();
        if (isNuxt) {
            return newUiQueryBuilder(request, isSummary, onlyUserIds, showDetail);
        }
        // ID lookups page the full list query and keep only its distinct user ids.
        if (onlyUserIds) {
            // SQL Server accepts an ORDER BY inside a derived table only together with OFFSET or
            // TOP; the inner query always ends with OFFSET/FETCH, and a derived table needs the
            // IDS alias.
            return new StringBuilder("SELECT DISTINCT USERID FROM (").append(queryBuilder(request, isSummary, false, showDetail, false)).append(") IDS");
        }
        query.append(onlyUserIds ? QUERY_BEGIN_ONLY_USER_IDS : QUERY_BEGIN);
        // Summary lists select only the base columns, so their sort must avoid detail-only columns
        // such as HUNT.
        if (isSummary) {
            query.append(COMMON_JOINS);
            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill"))
                query.append(" LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ").append(FILTER_ACTIVE_USERS_BILL);
            else
                query.append(FILTER_ACTIVE_USERS);
            // Summary lists always drop UPDATETYPE 0 people; the condition follows the WHERE that
            // the active filter opened.
            query.append(EXCLUDE_AUTOMATICALLY_CREATED_USERS);
        } else {
            // Appended before COMMON_JOINS because it continues the select list of QUERY_BEGIN
            // with a leading comma.
            query.append(DETAIL_QUERY_PART);
            query.append(COMMON_JOINS);
            // DETAIL_JOINS_BILL adds the Lines-based line-type suffix to business numbers; both
            // variants join UT, which the billing WHERE below needs.
            query.append(Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equalsIgnoreCase("bill") ? DETAIL_JOINS_BILL : DETAIL_JOINS);

            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill"))
                query.append(FILTER_ACTIVE_USERS_BILL);
            else
                query.append(FILTER_ACTIVE_USERS);
        }
        // Appended after the WHERE has been opened, so its conditions extend that WHERE.
        query.append(filterSelector.getClauseString(request));
        // Every branch of createOrderByClause emits an ORDER BY, which the OFFSET that follows
        // requires in SQL Server.
        query.append(createOrderByClause(request, isSummary));
        // start and length are written into the text as given; start 40 with length 20 returns
        // rows 41 to 60 of the sorted result.
        query.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
        return query;
    }

    /**
     * New-UI builder keyed by column name. It picks one of three heads: ids only, full columns, or
     * the reduced no-detail columns. In summary mode with detail it mirrors the legacy detail
     * assembly plus the automatic-user exclusion; without detail it adds only what billing needs,
     * the business-number column and its join.
     */
    private StringBuilder newUiQueryBuilder(PersonnelListReportRequest request, boolean isSummary, boolean onlyUserIds, boolean showDetail) {
        // The app is fixed once here and reused for joins, filters and the sort column; a missing
        // context or login type means 'cs'.
        String app = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill") ? "bill" : "cs";
        StringBuilder query = new StringBuilder();
        // The id-only head wins even when showDetail is true; otherwise showDetail picks between
        // the full and reduced heads.
        query.append(onlyUserIds ? QUERY_BEGIN_ONLY_USER_IDS : showDetail ? QUERY_BEGIN : QUERY_BEGIN_DO_NOT_SHOW_DETAIL);
        if (isSummary) {
            if (showDetail) {
                // Detail columns, common joins and the app's detail joins are appended in the
                // order the select list and FROM require.
                query.append(DETAIL_QUERY_PART).append(COMMON_JOINS).append(app.equals("bill") ? DETAIL_JOINS_BILL : DETAIL_JOINS);
            } else {
                // Continues the reduced head's select list, so it must come before the FROM in
                // COMMON_JOINS_DO_NOT_SHOW_DETAIL; the column itself comes from
                // TEL_NUMBERS_JOIN_BILL appended next.
                query.append(app.equals("bill") ? " ,BUSSINESSNUMBERS" : "");
                // The cast lets the ternary mix the StringBuilder join with an empty string for
                // non-billing apps.
                query.append(COMMON_JOINS_DO_NOT_SHOW_DETAIL).append(app.equals("bill") ? (CharSequence) TEL_NUMBERS_JOIN_BILL : "");
            }
            if (app.equals("bill")) {
                // With detail, the billing detail joins already brought UT, so only a space is
                // added; without detail, UT is joined here because FILTER_ACTIVE_USERS_BILL tests
                // UT.TYPENAME.
                query.append(showDetail ? " " : " LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ").append(FILTER_ACTIVE_USERS_BILL);
            } else
                query.append(FILTER_ACTIVE_USERS);
            query.append(EXCLUDE_AUTOMATICALLY_CREATED_USERS);
        } else {
            // Non-summary lists use the same detail assembly as the legacy builder and keep
            // UPDATETYPE 0 people.
            query.append(DETAIL_QUERY_PART);
            query.append(COMMON_JOINS);
            query.append(app.equals("bill") ? DETAIL_JOINS_BILL : DETAIL_JOINS);

            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill"))
                query.append(FILTER_ACTIVE_USERS_BILL);
            else
                query.append(FILTER_ACTIVE_USERS);
        }
        query.append(filterSelector.getClauseString(request));
        // Sorting on this path uses column names only; a column index in the request is not read
        // here.
        query.append(createOrderByClauseSummary(request, showDetail, app));
        query.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
        return query;
    }

    // Only ASC or DESC is ever written into the SQL text.
    private static String sortDirection(Object keyword) {
        // Anything other than 'desc' in any case, after trimming, becomes ASC: ' Desc ' gives
        // DESC, while null (read as the text 'null') and 'down' give ASC.
        return "desc".equalsIgnoreCase(String.valueOf(keyword).trim()) ? "DESC" : "ASC";
    }

    /**
     * Maps a lower-cased front-end column name to a sort column. Names in the first group are
     * columns present in both the full and reduced heads; the other names sort only when
     * showDetail is true, since only then are those columns selected, and otherwise fall back to
     * FIRSTNAME ASC. A missing keyword or name sorts by U.USERID in the database's default
     * ascending order.
     */
    private static StringBuilder createOrderByClauseSummary(PersonnelListReportRequest request, boolean showDetail, String app) {
        StringBuilder condition = new StringBuilder();
        if (request.getOrderSortKeyword() != null && request.getOrderColumnName() != null) {
            // Lower-casing lets 'FirstName'-style casing from the front end still match, for
            // example 'Email' matches 'email'.
            switch (request.getOrderColumnName().toLowerCase()) {
                case "name":
                    condition.append(" ORDER BY FIRSTNAME ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "recordnumber":
                    condition.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "title":
                    condition.append(" ORDER BY TITLE ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "email":
                    condition.append(" ORDER BY EMAIL ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "site":
                    condition.append(" ORDER BY SITE ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "department":
                    condition.append(" ORDER BY DEPARTMENT ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "extension":
                    condition.append(" ORDER BY EXTENSIONS ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "businessnumber":
                    // Business numbers are selected without detail only in billing mode, so other
                    // apps sort by U.USERID with the requested direction instead.
                    condition.append(app.equals("bill") ? " ORDER BY BUSSINESSNUMBERS " : " ORDER BY U.USERID ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                default:
                    // Only with detail are the profile, hunt, number, date, source, type, boss and
                    // notes columns selected, so only then may they be sort keys.
                    if (showDetail) {
                        switch (request.getOrderColumnName().toLowerCase()) {
                            case "profile":
                                condition.append(" ORDER BY PROFILE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "huntgroup":
                                condition.append(" ORDER BY HUNT ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "businessnumber":
                                condition.append(" ORDER BY BUSSINESSNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "personnelnumber":
                                condition.append(" ORDER BY PERSONALNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "directnumber":
                                condition.append(" ORDER BY DIRECTNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "homenumber":
                                condition.append(" ORDER BY HOMENUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "othernumber":
                                condition.append(" ORDER BY OTHERNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "language":
                                condition.append(" ORDER BY LOCALE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "createddatetime":
                                condition.append(" ORDER BY CREATEDATETIME ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "updatedate":
                                condition.append(" ORDER BY UPDATEDON ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "logindate":
                                condition.append(" ORDER BY LOGINDATE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "datasource":
                                condition.append(" ORDER BY DATASOURCE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "type":
                                condition.append(" ORDER BY USERTYPE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "boss":
                                condition.append(" ORDER BY BOSS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "notes":
                                condition.append(" ORDER BY NOTES ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            default:
                                // An unrecognised name sorts by name ascending and ignores the
                                // requested direction.
                                condition.append(" ORDER BY FIRSTNAME ASC");
                                break;
                        }
                    } else
                        condition.append(" ORDER BY FIRSTNAME ASC");
            }

        } else {
            // No trailing direction, so the order is ascending by id.
            condition.append(" ORDER BY U.USERID ");
        }
        return condition;
    }

    /**
     * Legacy sort: a non-null column index wins over a column name, and each index maps to a fixed
     * column, for example index 3 with 'desc' gives ORDER BY EMAIL DESC. Index 8, or the name
     * 'huntgroup', sorts by DATASOURCE in summary lists and by HUNT otherwise, since summary
     * queries select no HUNT column. Unknown indexes or names give FIRSTNAME ASC, and with no
     * keyword the order is U.USERID.
     */
    private static StringBuilder createOrderByClause(PersonnelListReportRequest form, boolean isSummary) {
        StringBuilder condition = new StringBuilder();
        if (form.getOrderSortKeyword() != null && form.getOrderColumnIndex() != null) {
            // The null check above keeps this Integer switch from unboxing null; arrow cases do
            // not fall through.
            switch (form.getOrderColumnIndex()) {

                case 0 -> condition.append(" ORDER BY FIRSTNAME ").append(sortDirection(form.getOrderSortKeyword()));
                case 1 -> condition.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(sortDirection(form.getOrderSortKeyword()));
                case 2 -> condition.append(" ORDER BY TITLE ").append(sortDirection(form.getOrderSortKeyword()));
                case 3 -> condition.append(" ORDER BY EMAIL ").append(sortDirection(form.getOrderSortKeyword()));
                case 4 -> condition.append(" ORDER BY SITE ").append(sortDirection(form.getOrderSortKeyword()));
                case 5 -> condition.append(" ORDER BY DEPARTMENT ").append(sortDirection(form.getOrderSortKeyword()));
                case 6 -> condition.append(" ORDER BY PROFILE ").append(sortDirection(form.getOrderSortKeyword()));
                case 7 -> condition.append(" ORDER BY EXTENSIONS ").append(sortDirection(form.getOrderSortKeyword()));
                case 8 -> {
                    if (isSummary) {
                        condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                    } else {
                        condition.append(" ORDER BY HUNT ").append(sortDirection(form.getOrderSortKeyword()));
                    }
                }
                case 9 -> condition.append(" ORDER BY BUSSINESSNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 10 -> condition.append(" ORDER BY PERSONALNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 11 -> condition.append(" ORDER BY DIRECTNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 12 -> condition.append(" ORDER BY HOMENUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 13 -> condition.append(" ORDER BY OTHERNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 14 -> condition.append(" ORDER BY LOCALE ").append(sortDirection(form.getOrderSortKeyword()));
                case 15 -> condition.append(" ORDER BY CREATEDATETIME ").append(sortDirection(form.getOrderSortKeyword()));
                case 16 -> condition.append(" ORDER BY UPDATEDON ").append(sortDirection(form.getOrderSortKeyword()));
                case 17 -> condition.append(" ORDER BY LOGINDATE ").append(sortDirection(form.getOrderSortKeyword()));
                case 18 -> condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                case 19 -> condition.append(" ORDER BY USERTYPE ").append(sortDirection(form.getOrderSortKeyword()));
                case 20 -> condition.append(" ORDER BY BOSS ").append(sortDirection(form.getOrderSortKeyword()));
                case 21 -> condition.append(" ORDER BY NOTES ").append(sortDirection(form.getOrderSortKeyword()));
                default -> condition.append(" ORDER BY FIRSTNAME ASC");
            }

        } else if (form.getOrderSortKeyword() != null && form.getOrderColumnName() != null) {
            // Reached only when the index is null; the name is lower-cased, so 'Email' and 'EMAIL'
            // both match 'email'.
            switch (form.getOrderColumnName().toLowerCase()) {
                case "name" -> condition.append(" ORDER BY FIRSTNAME ").append(sortDirection(form.getOrderSortKeyword()));
                case "recordnumber" ->
                        condition.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(sortDirection(form.getOrderSortKeyword()));
                case "title" -> condition.append(" ORDER BY TITLE ").append(sortDirection(form.getOrderSortKeyword()));
                case "email" -> condition.append(" ORDER BY EMAIL ").append(sortDirection(form.getOrderSortKeyword()));
                case "site" -> condition.append(" ORDER BY SITE ").append(sortDirection(form.getOrderSortKeyword()));
                case "department" -> condition.append(" ORDER BY DEPARTMENT ").append(sortDirection(form.getOrderSortKeyword()));
                case "profile" -> condition.append(" ORDER BY PROFILE ").append(sortDirection(form.getOrderSortKeyword()));
                case "extension" -> condition.append(" ORDER BY EXTENSIONS ").append(sortDirection(form.getOrderSortKeyword()));
                case "huntgroup" -> {
                    if (isSummary) {
                        condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                    } else {
                        condition.append(" ORDER BY HUNT ").append(sortDirection(form.getOrderSortKeyword()));
                    }
                }
                case "businessnumber" ->
                        condition.append(" ORDER BY BUSSINESSNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "personnelnumber" ->
                        condition.append(" ORDER BY PERSONALNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "directnumber" -> condition.append(" ORDER BY DIRECTNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "homenumber" -> condition.append(" ORDER BY HOMENUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "othernumber" -> condition.append(" ORDER BY OTHERNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "language" -> condition.append(" ORDER BY LOCALE ").append(sortDirection(form.getOrderSortKeyword()));
                case "createddatetime" ->
                        condition.append(" ORDER BY CREATEDATETIME ").append(sortDirection(form.getOrderSortKeyword()));
                case "updatedate" -> condition.append(" ORDER BY UPDATEDON ").append(sortDirection(form.getOrderSortKeyword()));
                case "logindate" -> condition.append(" ORDER BY LOGINDATE ").append(sortDirection(form.getOrderSortKeyword()));
                case "datasource" -> condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                case "type" -> condition.append(" ORDER BY USERTYPE ").append(sortDirection(form.getOrderSortKeyword()));
                case "boss" -> condition.append(" ORDER BY BOSS ").append(sortDirection(form.getOrderSortKeyword()));
                case "notes" -> condition.append(" ORDER BY NOTES ").append(sortDirection(form.getOrderSortKeyword()));
                default -> condition.append(" ORDER BY FIRSTNAME ASC");
            }

        } else {
            // Without a keyword no direction is written, so the order is ascending by id.
            condition.append(" ORDER BY U.USERID ");
        }
        return condition;
    }

    /**
     * Builds a grouped count for one chart column, picked by the request's column index, which
     * must not be null because it is unboxed in the comparison and in the switch. Most branches
     * group on a column of Users or one joined table; the data-source branch groups on a computed
     * column and so wraps the whole list query. A non-summary request for column 8 takes the
     * hunt-group form in the else branch.
     */
    private StringBuilder queryBuilderPie(PersonnelListReportRequest request, boolean isSummary) {
        StringBuilder query = new StringBuilder();
        // Column 8 reaches the switch only for summary charts; every other index always does.
        if (isSummary || request.getOrderColumnIndex() != 8) {
            query.append(SELECT);
            switch (request.getOrderColumnIndex()) {
                case 4:
                    // COUNT(SITEID) skips NULLs, so people without a matching site form one
                    // NULL-named slice whose count is 0; grouping by SITENAME merges sites that
                    // share a name.
                    query.append(" SITENAME AS COLUMNNAME, COUNT(SITEID) COUNTCOLUMNNAME ").append(FROM_USERS).append(" LEFT JOIN Sites S ON U.DEFAULTSITEID = S.SITEID ");
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    // The automatic-user exclusion is added only for summary charts, before the
                    // request filter and the grouping.
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request)).append(" GROUP BY SITENAME ");
                    break;
                case 5:
                    // Counting DEPARTMENTID gives people without a matching department a NULL
                    // slice with count 0, as for sites.
                    query.append(" DEPARTMENTNAME AS COLUMNNAME, COUNT(DEPARTMENTID) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS).append(" LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID = D.DEPARTMENTID ");
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request)).append(" GROUP BY DEPARTMENTNAME ");
                    break;
                case 6:
                    // Counting PROFILENAME gives people without a profile a NULL slice with count
                    // 0.
                    query.append(" PROFILENAME AS COLUMNNAME, COUNT(PROFILENAME) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS).append(" LEFT JOIN Profiles P ON U.PROFILEID = P.PROFILEID ");
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request)).append(" GROUP BY PROFILENAME ");
                    break;
                case 8:
                case 18:
                    // Computes DATASOURCE per person inside derived table A from the full list
                    // head and joins, then groups that text, so two jobs with the same name share
                    // a slice. Reached for column 18 always and for column 8 only in summary mode.
                    query.append(" DATASOURCE AS COLUMNNAME, COUNT(DATASOURCE) COUNTCOLUMNNAME FROM ( ")
                            .append(QUERY_BEGIN).append(COMMON_JOINS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        // COMMON_JOINS lacks UT, so billing mode joins it here for its filter.
                        query.append(" LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ")
                                .append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request))
                            .append(")A GROUP BY DATASOURCE ");
                    break;
                case 14:
                    // Charts people per stored LOCALE value.
                    query.append(" LOCALE AS COLUMNNAME, COUNT(LOCALE) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(filterSelector.getClauseString(request));
                    // The UPDATETYPE 0 exclusion is written directly after the filter clause and
                    // applies whether or not the chart is a summary one.
                    query.append(" AND UPDATETYPE != 0 GROUP BY LOCALE ");
                    break;
                case 15:
                    // Groups on the raw UPDATETYPE number, not the localized source label.
                    query.append(" UPDATETYPE AS COLUMNNAME, COUNT(UPDATETYPE) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(filterSelector.getClauseString(request));
                    // No exclusion here, so people created by the system appear as their own
                    // UPDATETYPE 0 slice.
                    query.append(" GROUP BY UPDATETYPE ");
                    break;
                case 19:
                    query.append(" TYPENAME AS COLUMNNAME, COUNT(TYPENAME) COUNTCOLUMNNAME ");
                    // UT is joined explicitly even though FROM_USERS already joins UserTypes under
                    // the same alias.
                    query.append(FROM_USERS).append(" LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ");
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(filterSelector.getClauseString(request));
                    // As for the language chart, UPDATETYPE 0 people are left out in every mode.
                    query.append(" AND UPDATETYPE != 0 GROUP BY TYPENAME ");
                    break;
                default:
                    // Any other index, such as 0 or 7, charts by TITLE.
                    query.append(" TITLE AS COLUMNNAME, COUNT(TITLE) COUNTCOLUMNNAME  ");
                    query.append(FROM_USERS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request))
                            .append(" GROUP BY TITLE ");
                    break;
            }
            // Largest slices come first.
            query.append(" ORDER BY COUNTCOLUMNNAME DESC ");
        } else {
            // Non-summary request on column 8: count members per hunt group
            query.append(" SELECT FIRSTNAME COLUMNNAME,  COUNT(HUNTID) COUNTCOLUMNNAME FROM (")
                    .append(" SELECT DISTINCT U.FIRSTNAME, h.USERID, HUNTID FROM Users U JOIN HuntMembers h ON h.HUNTID = u.USERID WHERE U.STATUS = 1 AND '1' = (SELECT STATUS FROM Users WHERE USERID = h.USERID) ");
            query.append(filterSelector.getClauseString(request));
            // UNION ALL adds one row labelled 'HH' counting active people who appear in no
            // HuntMembers row; the filter clause is appended to each half, and the final ORDER BY
            // sorts the combined rows.
            query.append(" GROUP BY HUNTID, U.FIRSTNAME, h.USERID ) A GROUP BY FIRSTNAME UNION ALL SELECT 'HH' AS COLUMNNAME, COUNT(USERID) COUNTCOLUMNNAME FROM Users U WHERE U.STATUS = 1 AND USERID NOT IN (SELECT USERID FROM HuntMembers) ");
            query.append(filterSelector.getClauseString(request));
            query.append(" ORDER BY COUNTCOLUMNNAME DESC ");
        }
        return query;
    }

    /**
     * Lists active people of one site, or of one department when no site id is given, selecting at
     * most rowCount rows.
     */
    @Override
    public List<OrganizationPersonnelResponse> getOrganizationPersonnelList(CallListReportRequest request) {
        // The row count defaults to 30; being an int, it is joined into the TOP clause as digits
        // only.
        final int rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 30;
        // The inner joins drop people whose site or department row does not exist, and missing
        // titles or e-mails show '-'.
        final String query = "  SELECT TOP " + rowCount + " FIRSTNAME, USERID, ISNULL(TITLE,'-') AS TITLE , ISNULL(EMAIL,'-') AS EMAIL,   SITENAME, DEPARTMENTNAME FROM Users join Sites on Users.DEFAULTSITEID = Sites.SITEID " +
                "join Department on Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID  WHERE  Users.status = 1 AND " + (request.getSiteOrganizationId() == null ? "DEFAULTDEPARTMENTID" : "DEFAULTSITEID") + " = :id ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The same null test picks both the column and the bound id, so the two always agree.
        mapParams.addValue("id", request.getSiteOrganizationId() == null ? request.getDepartmentOrganizationId() : request.getSiteOrganizationId());

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder().name(rs.getString("FIRSTNAME"))
                        .userId(List.of(rs.getInt("USERID"))).title(rs.getString("TITLE")).email(rs.getString("EMAIL")).siteName(rs.getString("SITENAME"))
                        .departmentName(rs.getString("DEPARTMENTNAME")).build());
    }

    /**
     * Lists active extensions of active people in the site, or else the department. TOP limits
     * extension rows, not people, so with rowCount 30 a person with three extensions takes three
     * of the 30 rows.
     */
    @Override
    public List<OrganizationPersonnelResponse> getUsersExtensionList(CallListReportRequest request) {
        final String organization = request.getSiteOrganizationId() == null ? " DEFAULTDEPARTMENTID" : "DEFAULTSITEID";
        final int rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 30;
        // The TYPE below 2 and '-1'/'-2' rules match the UE derived table used by the personnel
        // lists.
        final String query = "SELECT TOP " + rowCount + " USERID,EXTENSION FROM Userextension  WHERE USERID IN " +
                "(SELECT USERID FROM Users WHERE " + organization + " = :id AND status = 1) AND STATUS =1 AND TYPE < 2 AND EXTENSION != '-1' AND EXTENSION != '-2' ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", request.getSiteOrganizationId() == null ? request.getDepartmentOrganizationId() : request.getSiteOrganizationId());

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(List.of(rs.getInt("USERID")))
                        .extension(rs.getString("EXTENSION"))
                        .build());
    }

    /**
     * Writes the limit and tariff fields of every added and edited number to AllGSMLines. The GSM
     * key is the area code followed by the number, with one zero inserted for numbers shorter than
     * seven characters under country code 90: area 555 and number 12345 give '555012345', number
     * 1234567 gives '5551234567'.
     */
    private void validateAndUpdateAllGSMLinesFields(UserProfileResponse userModel) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Additions and edits are handled alike; either list may be null or empty.
        List<TelNumberEntity> inputList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(userModel.getParsedAddTelNumbers())) {
            inputList.addAll(userModel.getParsedAddTelNumbers());
        }
        if (!CollectionUtils.isEmpty(userModel.getParsedEditTelNumbers())) {
            inputList.addAll(userModel.getParsedEditTelNumbers());
        }
        for (TelNumberEntity telNumberEntity : inputList) {
            // A fresh entity carries only the fields updateAllGSMLinesFieldsByGsmNumber reads;
            // null values there leave their columns unchanged.
            TelNumberEntity lineEntity = new TelNumberEntity();
            Integer areaCode = telNumberEntity.getAreaCode();
            String telNo = telNumberEntity.getTelNo().toString();
            Integer countryCode = telNumberEntity.getCountryCode();
            String gsmKey;
            if (telNo.length() < 7 && countryCode == 90) {
                gsmKey = areaCode + "0" + telNo;
            } else {
                gsmKey =  areaCode + telNo;
            }
            // A non-empty tariff list that gsmRepository reports as invalid for this key stops the
            // loop with a localized BadRequestException naming the key.
            if (telNumberEntity.getPermanentTariffIds() != null && !telNumberEntity.getPermanentTariffIds().isEmpty()) {
                List<Integer> invalidTariffs = gsmRepository.findInvalidTariffIdsByLineType(telNumberEntity.getPermanentTariffIds(), gsmKey);
                if (!invalidTariffs.isEmpty()) {
                    throw new BadRequestException(MessageFormat.format(bundle.getString("invalid_tariffs_found_for_gsm"), gsmKey));
                }
            }
            lineEntity.setMinData(telNumberEntity.getMinData());
            lineEntity.setMaxData(telNumberEntity.getMaxData());
            lineEntity.setDataLimit(telNumberEntity.getDataLimit());
            lineEntity.setVoiceLimit(telNumberEntity.getVoiceLimit());
            lineEntity.setDomesticCostLimit(telNumberEntity.getDomesticCostLimit());
            lineEntity.setNotes(telNumberEntity.getNotes());
            lineEntity.setMaxDataForce(telNumberEntity.isMaxDataForce());
            lineEntity.setMinDataForce(telNumberEntity.isMinDataForce());
            lineEntity.setDataLimitForce(telNumberEntity.isDataLimitForce());
            lineEntity.setVoiceLimitForce(telNumberEntity.isVoiceLimitForce());
            lineEntity.setDomesticCostForce(telNumberEntity.isDomesticCostForce());
            lineEntity.setPermanentTariffIds(telNumberEntity.getPermanentTariffIds());
            // Each number gets its own UPDATE keyed by its GSM key.
            updateAllGSMLinesFieldsByGsmNumber(gsmKey, lineEntity);
        }
    }

    /**
     * Insert/Update personnel
     *
     * @param userModel personnel data to save
     * @param user the user performing the save
     * @param isAdd true to insert a new personnel, false to update an existing one
     * @return the new user id on insert (0 if none was generated), otherwise the update count (0 when nothing was updated)
     * @throws BadRequestException
     */
    @Override
    public Integer savePersonnel(UserProfileResponse userModel, User user, boolean isAdd) throws BadRequestException {

        // The saving user's locale drives both the number descriptions and the error texts.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // This one map is shared with the helpers below, which add indexed keys such as telNo0;
        // every later statement runs with all keys added so far.
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("fullName", userModel.getFullName());
        map.addValue("recordNumber", userModel.getRecordNumber());
        map.addValue("title", userModel.getTitle());
        map.addValue("username", userModel.getUserName());
        map.addValue("defaultSiteId", userModel.getSiteId());
        map.addValue("defaultDepartmentId", userModel.getDepartmentId());
        map.addValue("defaultCompanyId", userModel.getDefaultCompanyId());
        map.addValue("email", userModel.getEmail());
        map.addValue("profileId", userModel.getProfileId());
        map.addValue("saver", user.getUserId());
        map.addValue("dataSource", userModel.getDataSource());
        map.addValue("defaultBossId", userModel.getDefaultBossId());
        // Null and empty notes are both stored as an empty string.
        map.addValue("notes", (StringUtils.isEmpty(userModel.getNotes()) || userModel.getNotes().equalsIgnoreCase("")) ? "" : userModel.getNotes());
        // A missing user type defaults to 1, bound as a short.
        map.addValue("userType", userModel.getUserType() == null ? (short) 1 : userModel.getUserType().shortValue());

        if (isAdd) {
            GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
            // New rows start active with UPDATETYPE 1, the value the lists label with :ui, and
            // take their LOCALE from the lowest USERID that is 0 or above. The generated identity
            // is captured by the key holder.
            jdbcTemplateNamed
                    .update("INSERT INTO Users (FIRSTNAME,USERNAME,STATUS,EMAIL,TITLE,PROFILEID,LOCALE,EMPLOYEERECORDNUMBER,UPDATEDBY,UPDATETYPE,DEFAULTSITEID,DEFAULTDEPARTMENTID,DEFAULTBOSSID,SHAREDINDEX,USERTYPE,NOTES,CREATEDATETIME) " +
                            "VALUES (:fullName, :username, 1, :email, :title, :profileId, (SELECT TOP 1 LOCALE FROM USERS WHERE USERID >= 0 ORDER BY USERID ), :recordNumber, :saver, 1, :defaultSiteId, :defaultDepartmentId, :defaultBossId, 1, :userType, :notes, GETDATE()) ",
                            map, generatedKeyHolder);

            // 0 signals that no key came back; nothing else is written in that case and 0 is
            // returned.
            int userId = Objects.nonNull(generatedKeyHolder.getKey()) ? generatedKeyHolder.getKey().intValue() : 0;

            if (userId != 0) {
                // Numbers are inserted first so their generated ids and group ids can be written
                // into the BatchUpdates text below.
                List<TelNumbersEntity> addedTelNumbers = addPhoneToTelNumbers(userModel, bundle, map, userId);
                // Extensions are added and their call re-pointing queued with the new id.
                addExtensions(userModel, user, userId);
                StringBuilder batchUpdateTelNum = new StringBuilder();
                // The combined statement begins by running SP_CONCATALLOFCOLUMNS for the new id.
                batchUpdateTelNum.append("EXEC SP_CONCATALLOFCOLUMNS ").append(userId);
                // For each new number one BatchUpdates row is queued whose text re-points matching
                // incoming and outgoing calls to the number's TELNUMBERSID and GROUPID. CALLTYPE
                // becomes 3 when the call's company equals the company of the person's default
                // site, otherwise 5; calls whose CALLTYPE is 6 are left out.
                for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                    batchUpdateTelNum
                            .append(" INSERT INTO BatchUpdates (USERID, REQUESTDATETIME, REQUESTSOURCE, UPDATEQUERYSTRING) VALUES(:saver, GETDATE(), 'U.USER telno', 'UPDATE ic SET TELNUMBERSID = ")
                            .append(telNumberEntity.getTelNumbersId()).append(", GROUPID = ")
                            .append(telNumberEntity.getGroupId()).append(", CALLTYPE = ")
                            .append(" (IIF(ic.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                            .append(userId)
                            .append(" )), 3, 5)) FROM Incomingcalls ic ")
                            .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                            .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                            .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                            .append(" ;UPDATE oc SET TELNUMBERSID = ").append(telNumberEntity.getTelNumbersId())
                            .append(", GROUPID = ").append(telNumberEntity.getGroupId())
                            .append(", CALLTYPE = ")
                            .append(" (IIF(oc.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                            .append(userId)
                            .append(" )), 3, 5)) FROM Outgoingcalls oc ")
                            .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                            .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                            .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                            .append("' );");
                }
                // Clears the SEARCH column of the person's TYPE 3 numbers and then runs
                // SP_TELNUMBERSSEARCHCOLUMN with a NULL group id.
                batchUpdateTelNum.append(" UPDATE Telnumbers SET SEARCH = NULL WHERE USERID = ").append(userId).append(" AND TYPE = 3; EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL;");

                // tmpType here is the inserted TMPTYPE returned by addPhoneToTelNumbers; 10 is the
                // office number type the sync and GSM steps act on.
                boolean hasAddedOfficeMobile = addedTelNumbers.stream()
                        .anyMatch(t -> t.getTmpType() == 10);

                StringBuilder syncWithExtensionQuery = new StringBuilder(" ");
                if (hasAddedOfficeMobile) {
                    // @UPDATEDAY is today at 00:00: DATEDIFF counts whole days from the fixed base
                    // date and DATEADD adds them back, dropping the time, so a run at 14:30 yields
                    // midnight of the same day.
                    syncWithExtensionQuery.append(" DECLARE @UPDATEDAY DATETIME SET @UPDATEDAY = DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101')")
                            .append(" EXEC  syncOfficeTelWithExtension @USERID = ").append(userId)
                            .append(" ,@UPDATEDDATE = @UPDATEDAY;");

                    LocalDate today = LocalDate.now();
                    // A start date from the date range keeps only the text before its first space,
                    // dropping any time part; without one, today's ISO date is used.
                    String updateDate = (!Objects.isNull(userModel.getDateRange()) && !Objects.isNull(userModel.getDateRange().getStartDate())) ? userModel.getDateRange().getStartDate().split(" ")[0] : today.toString();
                    Integer newUserId = userId;
                    Integer insertedUserId = user.getUserId();
                    Integer newSiteId = userModel.getSiteId();
                    Integer newDepartmentId = userModel.getDepartmentId();
                    // Throws EmptyResultDataAccessException when the site has no row, before any
                    // GSM data is touched.
                    Integer defaultCompanyId = getDefaultCompanyIdForSite(newSiteId);
                    // Only added numbers of type 10 are processed here.
                    for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                        if (telNumberEntity.getTmpType() != 10) {
                            continue;
                        }
                        String telNoStr = telNumberEntity.getTelNo().toString();
                        // The GSM number left-pads short numbers under country code 90 to seven
                        // digits with zeros: area 555 and number 12345 give '5550012345'.
                        String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                        // Bills from the update date on are moved to the person, their site and
                        // department.
                        updateLines(gsmNumber, updateDate, newUserId, newSiteId, newDepartmentId);
                        // AllGSMLines is archived and re-owned, or created with the site's company
                        // when the line is new.
                        updateAllGSMLines(gsmNumber, updateDate, newUserId, defaultCompanyId);
                        // Logs terminate and then create at the update date; deleteOldGSMLogs next
                        // removes only create or terminate rows dated strictly after it, so these
                        // two stay while later ones go.
                        insertGSMLogs(gsmNumber, updateDate, insertedUserId);
                        deleteOldGSMLogs(gsmNumber, updateDate);
                        // Usage and tariff rows from the update date on are moved to the new
                        // owner.
                        updateCurrentUsageAndTariffs(gsmNumber, updateDate, newUserId);
                    }
                }
                // Runs after the GSM loop, so AllGSMLines rows created there can receive the
                // requested limits and tariffs.
                validateAndUpdateAllGSMLinesFields(userModel);
                StringBuilder query = new StringBuilder();
                query.append(batchUpdateTelNum)
                        .append(syncWithExtensionQuery);
                // One statement carries the procedure call, the BatchUpdates inserts, the search
                // rebuild and, for office numbers, the extension sync; it needs :saver from the
                // shared map.
                jdbcTemplateNamed.update(query.toString(), map);
            }
            return userId;
        } else {
            // Update path: only non-null model fields are written, so null means leave the column
            // as is.
            map.addValue("userId", userModel.getUserId());

            // A person with any Updatesourcesperson row counts as synced from an old source; this
            // decides below whether UPDATETYPE returns to 1.
            boolean isFromOldSync = jdbcTemplateNamed.queryForObject("SELECT COUNT(*) FROM Updatesourcesperson WHERE USERID=:userId", map, Integer.class) > 0;

            StringBuilder query = new StringBuilder();
            // Tracks whether any Users column was assigned; the final update runs only when it is
            // true.
            boolean updateFlag = false;

            // Each assignment ends with a comma; the UPDATEDON and UPDATEDBY pair appended last
            // closes the list without one.
            query.append("UPDATE Users SET ");

            if (Objects.nonNull(userModel.getFullName())) {
                query.append("FIRSTNAME = :fullName,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getNotes())) {
                query.append("NOTES = :notes,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getUserName())) {
                query.append("USERNAME = :username,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getEmail())) {
                query.append("EMAIL = :email,");
                updateFlag = true;
            }

            // A non-null cancel flag, even false, clears the job id, but it does not set
            // updateFlag, so on its own it does not cause the Users update to run.
            if (Objects.nonNull(userModel.getCancelAutoUpdate())) {
                query.append("AUTOUPDATERJOBID = 0,");
            }

            if (Objects.nonNull(userModel.getTitle())) {
                query.append("TITLE = :title ,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getProfileId())) {
                query.append("PROFILEID = :profileId,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getDataSource())) {
                // Choosing a data source binds the person to that job and marks UPDATETYPE 2.
                query.append("AUTOUPDATERJOBID = :dataSource, UPDATETYPE=2, ");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getRecordNumber())) {
                query.append("EMPLOYEERECORDNUMBER = :recordNumber,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getSiteId())) {
                query.append("DEFAULTSITEID = :defaultSiteId,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getDepartmentId())) {
                query.append("DEFAULTDEPARTMENTID = :defaultDepartmentId ,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getDefaultBossId())) {
                query.append("DEFAULTBOSSID = :defaultBossId ,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getUserType())) {
                query.append("USERTYPE = :userType ,");
                updateFlag = true;
            }

            // Extensions and numbers are written here, before and independently of the Users
            // update at the end.
            editExtensions(userModel, user);
            // Edits, deletions and suspensions are applied first, then additions; only the added
            // numbers come back.
            List<TelNumbersEntity> addedTelNumbers = editTelNumbers(userModel, bundle, map);
            StringBuilder batchUpdateTelNum = new StringBuilder();
            // Same queued call re-pointing as the insert path, keyed by the model's user id.
            for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                batchUpdateTelNum
                        .append("INSERT INTO BatchUpdates (USERID, REQUESTDATETIME, REQUESTSOURCE, UPDATEQUERYSTRING) VALUES(:saver, GETDATE(), 'U.USER telno', 'UPDATE ic SET TELNUMBERSID = ")
                        .append(telNumberEntity.getTelNumbersId()).append(", GROUPID = ")
                        .append(telNumberEntity.getGroupId()).append(", CALLTYPE = ")
                        .append(" (IIF(ic.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                        .append(userModel.getUserId())
                        .append(" )), 3, 5)) FROM Incomingcalls ic ")
                        .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                        .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                        .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                        .append(" ;UPDATE oc SET TELNUMBERSID = ").append(telNumberEntity.getTelNumbersId())
                        .append(", GROUPID = ").append(telNumberEntity.getGroupId())
                        .append(", CALLTYPE = ")
                        .append(" (IIF(oc.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                        .append(userModel.getUserId())
                        .append(" )), 3, 5)) FROM Outgoingcalls oc ")
                        .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                        .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                        .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                        .append("' )");
            }

            boolean hasAddedOfficeMobile = addedTelNumbers.stream()
                    .anyMatch(t -> t.getTmpType() == 10);

            // A null deleted or suspended list counts as holding no office numbers.
            boolean hasDeletedOfficeMobile = Objects.nonNull(userModel.getParsedDeleteTelNumbers()) && userModel.getParsedDeleteTelNumbers().stream()
                    .anyMatch(t -> t.getTmpType() == 10);

            boolean hasSuspendedOfficeMobile = Objects.nonNull(userModel.getParsedSuspendTelNumbers()) && userModel.getParsedSuspendTelNumbers().stream()
                    .anyMatch(t -> t.getTmpType() == 10);

            StringBuilder syncWithExtensionQuery = new StringBuilder();
            // The sync call is prepared when an office number was added, deleted or suspended.
            if (hasAddedOfficeMobile || hasDeletedOfficeMobile || hasSuspendedOfficeMobile) {
                syncWithExtensionQuery.append(" DECLARE @UPDATEDAY DATETIME SET @UPDATEDAY = DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101')")
                        .append(" EXEC  syncOfficeTelWithExtension @USERID = :userId, @UPDATEDDATE = @UPDATEDAY;");
            }

            // For each deleted office number the AllGSMLines row is archived and removed only
            // while this person still owns it, and a terminate log dated today is written either
            // way.
            if (hasDeletedOfficeMobile) {
                Long newUserId = userModel.getUserId();
                Integer insertedUserId = user.getUserId();
                for (TelNumberEntity telNumberEntity : userModel.getParsedDeleteTelNumbers()) {
                    String telNoStr = telNumberEntity.getTelNo().toString();
                    String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                    updateAllGSMLinesDelete(gsmNumber, newUserId);
                    deleteGSMLogs(gsmNumber, insertedUserId);
                }
            }

            // Suspended office numbers are archived and released only while owned by this person,
            // then a deactivate entry is stored through jobOrderRepository for each.
            if (hasSuspendedOfficeMobile) {
                Long newUserId = userModel.getUserId();
                for (TelNumberEntity telNumberEntity : userModel.getParsedSuspendTelNumbers()) {
                    String telNoStr = telNumberEntity.getTelNo().toString();
                    String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                    updateAllGSMLinesSuspend(gsmNumber, newUserId);
                    jobOrderRepository.storeGsmLogs(gsmNumber, user, "deactivate", "", "", "", null);
                }
            }

            // Added office numbers go through the same five GSM steps, in the same order, as on
            // insert.
            if (hasAddedOfficeMobile) {
                LocalDate today = LocalDate.now();
                String updateDate = (!Objects.isNull(userModel.getDateRange()) && !Objects.isNull(userModel.getDateRange().getStartDate())) ? userModel.getDateRange().getStartDate().split(" ")[0] : today.toString();

                Integer newUserId = userModel.getUserId().intValue();
                Integer insertedUserId = user.getUserId();
                Integer newSiteId = userModel.getSiteId();
                Integer newDepartmentId = userModel.getDepartmentId();
                // Throws EmptyResultDataAccessException for an unknown site before any added line
                // is moved.
                Integer defaultCompanyId = getDefaultCompanyIdForSite(newSiteId);
                for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                    if (telNumberEntity.getTmpType() != 10) {
                        continue;
                    }
                    String telNoStr = telNumberEntity.getTelNo().toString();
                    String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                    updateLines(gsmNumber, updateDate, newUserId, newSiteId, newDepartmentId);
                    updateAllGSMLines(gsmNumber, updateDate, newUserId, defaultCompanyId);
                    insertGSMLogs(gsmNumber, updateDate, insertedUserId);
                    deleteOldGSMLogs(gsmNumber, updateDate);
                    updateCurrentUsageAndTariffs(gsmNumber, updateDate, newUserId);
                }
            }
            // Limits and tariffs are written even when no Users field changed.
            validateAndUpdateAllGSMLinesFields(userModel);

            // The queued call re-pointing, the search rebuild and the sync call are sent only
            // inside this combined update, so they run only when at least one Users field changed;
            // otherwise 0 is returned.
            if (updateFlag) {
                query.append(" UPDATEDON = GETDATE(), UPDATEDBY= :saver ");
                // UPDATETYPE returns to 1 when the request asks for 1, when cancel is true, or
                // when a person from an old sync source is saved without choosing a new data
                // source; a synced person edited with only a new title therefore ends with
                // UPDATETYPE 1.
                if ((Objects.nonNull(userModel.getUpdateType()) && userModel.getUpdateType().intValue() == 1) || (Objects.nonNull(userModel.getCancelAutoUpdate()) && userModel.getCancelAutoUpdate()) || (isFromOldSync && Objects.isNull(userModel.getDataSource()))) {
                    query.append(", UPDATETYPE=1 ");
                }
                query.append("WHERE USERID = :userId; ");

                // With update type 1 the person's active extensions are marked TYPE 1 as well.
                if (Objects.nonNull(userModel.getUpdateType()) && userModel.getUpdateType() == 1) {
                    query.append(" UPDATE Userextension SET TYPE = 1 WHERE USERID = :userId AND STATUS = 1;");
                }
                // The procedure call follows the Users update within the same batch.
                query.append("EXEC SP_CONCATALLOFCOLUMNS :userId ;");
                batchUpdateTelNum.append(" UPDATE Telnumbers SET SEARCH = NULL WHERE USERID = :userId AND TYPE = 3; EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL;");
                query.append(batchUpdateTelNum);
                // The sync call is appended for added or deleted office numbers.
                if (hasAddedOfficeMobile || hasDeletedOfficeMobile) {
                    query.append(syncWithExtensionQuery);
                }
                // Returns the update count the driver reports for the combined statement.
                return jdbcTemplateNamed.update(query.toString(), map);
            } else {
                return 0;
            }
        }
    }

    /**
     * Applies extension changes in four steps: a site and department move, additions, edits and
     * deactivations.
     */
    private void editExtensions(UserProfileResponse userModel, User user) {
        StringBuilder extensionBatchUpdate = new StringBuilder();

        // A move needs both site and department. With a start date, each extension returned for
        // the person's default site and department is queued for call re-pointing to the new site,
        // department and the department's company.
        if (Objects.nonNull(userModel.getSiteId())
                && Objects.nonNull(userModel.getDepartmentId())) {
            if (Objects.nonNull(userModel.getDateRange())
                    && Objects.nonNull(userModel.getDateRange().getStartDate())) {

                List<UserExtension> toBeUpdatedExtList = this.userExtensionRepository.getUserExtensionByUserDefaultSiteDept(userModel.getUserId(), userModel.getAddExtensions());

                for (UserExtension ext : toBeUpdatedExtList) {
                    ExtensionRequest extensionRequest = ExtensionRequest
                            .builder()
                            .userId(userModel.getUserId())
                            .dateRange(userModel.getDateRange())
                            .companyId(companyRepository.getCompanyIdFromDepartmentId(userModel.getDepartmentId()))
                            .siteId(userModel.getSiteId())
                            .departmentId(userModel.getDepartmentId())
                            .extension(ext.getExtension())
                            .build();
                    // Each extension appends its own BatchUpdates insert to the shared builder,
                    // which is sent as one text afterwards.
                    batchUpdateCallExtensions(userModel.getUserId().intValue(), user.getUserId(), extensionBatchUpdate, extensionRequest);
                }

                if (!StringUtils.isEmpty(extensionBatchUpdate))
                    this.jdbcTemplate.update(extensionBatchUpdate.toString());


            }

            // This request carries no extension value; it is built for every move, with or without
            // a start date.
            ExtensionRequest extensionRequest = ExtensionRequest
                    .builder()
                    .userId(userModel.getUserId())
                    .dateRange(userModel.getDateRange())
                    .siteId(userModel.getSiteId())
                    .departmentId(userModel.getDepartmentId())
                    .build();

            //update extension's user, site and department in case of dept & site change
            userExtensionRepository.addExtension(extensionRequest, user.getUserId());
        }

        // New extensions are added on every save, whether or not site or department changed.
        addExtensions(userModel, user, userModel.getUserId().intValue());

        // Edited extensions are re-added and queued only when the site or the department differs
        // from the existing extension's: same site with a new department is processed, same site
        // and department is skipped, and a null site or department always counts as different.
        if (!CollectionUtils.isEmpty(userModel.getValidEditExtensions())) {
            extensionBatchUpdate = new StringBuilder();
            for (ExtensionRequest request : userModel.getValidEditExtensions()) {
                // The save's date range replaces each request's own, so re-pointing starts from
                // that date.
                request.setDateRange(userModel.getDateRange());

                if (Boolean.FALSE.equals(Objects.nonNull(request.getSiteId()) && Boolean.TRUE.equals(request.getSiteId().equals(request.getExtension2update().getSiteId())) && Objects.nonNull(request.getDepartmentId()) && Boolean.TRUE.equals(request.getDepartmentId().equals(request.getExtension2update().getDepartmentId())))) {

                    this.userExtensionRepository.addExtension(request, user.getUserId());
                    batchUpdateCallExtensions(userModel.getUserId().intValue(), user.getUserId(), extensionBatchUpdate, request);

                }

            }
            if (!StringUtils.isEmpty(extensionBatchUpdate))
                this.jdbcTemplate.update(extensionBatchUpdate.toString());
        }


        // Each listed extension value is deactivated for the person.
        if (!CollectionUtils.isEmpty(userModel.getValidDeleteExtensions())) {
            for (String tel : userModel.getValidDeleteExtensions()) {
                this.userExtensionRepository.deactivateExtension(userModel.getUserId().intValue(), tel);
            }
        }


    }

    /**
     * Sets the person's id and the save's date range on each request object, adds the extension
     * and queues its call re-pointing; the queued inserts run through the plain template as one
     * text.
     */
    private void addExtensions(UserProfileResponse userModel, User user, int userId) {
        if (!CollectionUtils.isEmpty(userModel.getValidAddExtensions())) {
            StringBuilder extensionBatchUpdate = new StringBuilder();
            for (ExtensionRequest request : userModel.getValidAddExtensions()) {
                request.setUserId((long) userId);
                request.setDateRange(userModel.getDateRange());
                userExtensionRepository.addExtension(request, userId);
                batchUpdateCallExtensions(userId, user.getUserId(), extensionBatchUpdate, request);
            }
            if (!StringUtils.isEmpty(extensionBatchUpdate)) {
                jdbcTemplate.update(extensionBatchUpdate.toString());
            }
        }
    }

    /**
     * Appends one BatchUpdates insert whose stored text holds four updates: incoming and outgoing
     * calls on the extension, and internal calls where it is the starter or the end party. Each
     * moves calls from the start date on, made through PBXs linked to the site with TYPE above 0,
     * to the given person, site, department and company. Nothing is queued without a start date.
     */
    private void batchUpdateCallExtensions(Integer updatedUser, Integer updaterUser, StringBuilder extensionBatchUpdate, ExtensionRequest request) {
        if (Objects.nonNull(request.getDateRange())
                && Objects.nonNull(request.getDateRange().getStartDate())) {
            // the extension and start date sit in a literal nested inside another literal, so each quote is doubled twice
            String extension = nestedLiteral(request.getExtension());
            // Extension 1001 appears as ''1001'' inside the stored text and reads as EXT = '1001'
            // once that text is executed.
            String startDate = nestedLiteral(request.getDateRange().getStartDate());
            extensionBatchUpdate.append(" INSERT INTO BatchUpdates (USERID, REQUESTDATETIME, REQUESTSOURCE, UPDATEQUERYSTRING) VALUES( ")
                    .append(updaterUser).append(", GETDATE(), 'U.USER ext/ui', ")
                    .append(" 'UPDATE Incomingcalls SET USERID = ")
                    .append(updatedUser).append(", STARTERSITEID = ")
                    .append(request.getSiteId()).append(", DEPARTMENTID = ")
                    .append(request.getDepartmentId()).append(", COMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE EXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" ;UPDATE Outgoingcalls SET USERID = ")
                    .append(updatedUser).append(", STARTERSITEID = ")
                    .append(request.getSiteId()).append(", DEPARTMENTID = ")
                    .append(request.getDepartmentId()).append(", COMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE EXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" ;UPDATE Internalcalls SET STARTERUSERID = ")
                    .append(updatedUser).append(", STARTERSITEID = ")
                    .append(request.getSiteId()).append(", STARTERDEPTID = ")
                    .append(request.getDepartmentId()).append(", STARTERCOMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE STARTEREXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" ;UPDATE Internalcalls SET ENDUSERID = ")
                    .append(updatedUser).append(", ENDSITEID = ")
                    .append(request.getSiteId()).append(", ENDDEPTID = ")
                    .append(request.getDepartmentId()).append(", ENDCOMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE ENDEXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" '); ");
        }


    }

    /**
     * A quote becomes four: O'Neil turns into O''''Neil, which the outer literal stores as O''Neil
     * and the stored statement then reads as O'Neil.
     */
    private static String nestedLiteral(Object value) {
        return String.valueOf(value).replace("'", "''''");
    }

    /**
     * Runs the per-number updates one statement at a time with the shared map, then inserts
     * additions and returns them.
     */
    private List<TelNumbersEntity> editTelNumbers(UserProfileResponse userModel, ResourceBundle bundle, MapSqlParameterSource map) {

        // Edits apply only when a site or a name is given, since only those change a number's row.
        if (!CollectionUtils.isEmpty(userModel.getParsedEditTelNumbers()) && (Objects.nonNull(userModel.getSiteId()) || Objects.nonNull(userModel.getFullName()))) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedEditTelNumbers()) {
                // HAT = 1 is always set, so the SET list is never empty.
                StringBuilder telQuery = new StringBuilder("UPDATE Telnumbers SET HAT = 1, ");
                // indexOf uses equals, so two equal entries resolve to the same index and
                // parameter names.
                int i = userModel.getParsedEditTelNumbers().indexOf(telNumberEntity);

                // The company comes from the model's defaultCompanyId that savePersonnel bound,
                // not from the site.
                if (Objects.nonNull(userModel.getSiteId())) {
                    telQuery
                            .append("SITEID  = :defaultSiteId, ");
                    telQuery.append("COMPANYID = :defaultCompanyId, ");
                }

                if (Objects.nonNull(userModel.getFullName())) {
                    // The description is the full name plus the localized label of the number's
                    // type, or just the name when the type is null.
                    String desc =
                            userModel.getParsedEditTelNumbers().get(i).getTmpType()
                                    != null ? userModel.getFullName() + " " +
                                    this.getTelDescription(userModel.getParsedEditTelNumbers().get(i).getTmpType(),
                                            bundle) : userModel.getFullName();
                    map
                            .addValue("description" + i, desc);
                    telQuery.append("DESCRIPTION = ").append(":description").append(i).append(", ");
                    telQuery.append("DESCCHECKSUM = ").append("CHECKSUM(:description").append(i).append(") ");
                }

                // Without a name part the text ends in ', ', so it is cut at the last comma: '...,
                // COMPANYID = :defaultCompanyId, ' loses its final comma.
                if (telQuery.toString().endsWith(", ")) {
                    telQuery = new StringBuilder(telQuery.substring(0, telQuery.lastIndexOf(",")));
                }

                map
                        .addValue("countryCode" + i, userModel.getParsedEditTelNumbers().get(i).getCountryCode());
                telQuery.append(" WHERE COUNTRYCODE = ").append(":countryCode").append(i).append(" AND ");
                map
                        .addValue("areaCode" + i, userModel.getParsedEditTelNumbers().get(i).getAreaCode());
                telQuery.append("AREACODE = ").append(":areaCode").append(i).append(" AND ");
                map
                        .addValue("telNo" + i, userModel.getParsedEditTelNumbers().get(i).getTelNo());
                telQuery.append("TELNO = ").append(":telNo").append(i);

                // Keys such as countryCode0 are reused by the delete, suspend and add loops, so
                // each statement runs at once, before a later loop overwrites its values in the
                // map.
                this.jdbcTemplateNamed.update(telQuery.toString(), map);
            }
        }

        if (!CollectionUtils.isEmpty(userModel.getParsedDeleteTelNumbers())) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedDeleteTelNumbers()) {
                // Deletion and suspension both retire the number by setting TYPE to -1.
                StringBuilder telQuery = new StringBuilder("UPDATE Telnumbers SET TYPE = -1 ");
                int i = userModel.getParsedDeleteTelNumbers().indexOf(telNumberEntity);
                map
                        .addValue("countryCode" + i, userModel.getParsedDeleteTelNumbers().get(i).getCountryCode());
                telQuery.append(" WHERE COUNTRYCODE = ").append(":countryCode").append(i).append(" AND ");
                map
                        .addValue("areaCode" + i, userModel.getParsedDeleteTelNumbers().get(i).getAreaCode());
                telQuery.append("AREACODE = ").append(":areaCode").append(i).append(" AND ");
                map
                        .addValue("telNo" + i, userModel.getParsedDeleteTelNumbers().get(i).getTelNo());
                telQuery.append("TELNO = ").append(":telNo").append(i);

                this.jdbcTemplateNamed.update(telQuery.toString(), map);
            }
        }

        if (!CollectionUtils.isEmpty(userModel.getParsedSuspendTelNumbers())) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedSuspendTelNumbers()) {
                // Same statement as for deletion; the GSM handling for suspension happens in
                // savePersonnel.
                StringBuilder telQuery = new StringBuilder("UPDATE Telnumbers SET TYPE = -1 ");
                int i = userModel.getParsedSuspendTelNumbers().indexOf(telNumberEntity);
                map
                        .addValue("countryCode" + i, userModel.getParsedSuspendTelNumbers().get(i).getCountryCode());
                telQuery.append(" WHERE COUNTRYCODE = ").append(":countryCode").append(i).append(" AND ");
                map
                        .addValue("areaCode" + i, userModel.getParsedSuspendTelNumbers().get(i).getAreaCode());
                telQuery.append("AREACODE = ").append(":areaCode").append(i).append(" AND ");
                map
                        .addValue("telNo" + i, userModel.getParsedSuspendTelNumbers().get(i).getTelNo());
                telQuery.append("TELNO = ").append(":telNo").append(i);

                this.jdbcTemplateNamed.update(telQuery.toString(), map);
            }
        }

        // Additions come last and reuse the same indexed keys.
        List<TelNumbersEntity> addedTelNumbers = addPhoneToTelNumbers(userModel, bundle, map, userModel.getUserId().intValue());

        return addedTelNumbers;
    }

    /**
     * Builds the SET list from the model: a force flag writes NULL to its column, a non-null value
     * writes that value, and permanent tariffs are set, cleared or left alone. Only the row whose
     * GSMNO equals the key is changed.
     */
    @Override
    public void updateAllGSMLinesFieldsByGsmNumber(String gsmKey, TelNumberEntity updateModel) {

        StringBuilder sql = new StringBuilder("UPDATE AllGSMLines SET ");
        MapSqlParameterSource params = new MapSqlParameterSource();

        List<String> updates = new ArrayList<>();

        if (updateModel.getPermanentTariffIds() != null) {
            if (!updateModel.getPermanentTariffIds().isEmpty()) {
                // Ids are stored with a comma on each side, so [4, 7] becomes ',4,7,'; an empty
                // list clears the column and a null list leaves it unchanged.
                String tariffIds = "," + updateModel.getPermanentTariffIds()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(","))
                        + ",";
                updates.add("PERMINENTTARIFFS = :tariffIds");
                params.addValue("tariffIds", tariffIds);
            } else {
                updates.add("PERMINENTTARIFFS = NULL");
            }
        }

        if (updateModel.isMinDataForce()) {
            updates.add("MINDATA = NULL");
        }

        if (updateModel.isMaxDataForce()) {
            updates.add("MAXDATA = NULL");
        }

        if (updateModel.isVoiceLimitForce()) {
            updates.add("VOICELIMIT = NULL");
        }

        if (updateModel.isDataLimitForce()) {
            updates.add("DATALIMIT = NULL");
        }

        if (updateModel.isDomesticCostForce()) {
            updates.add("DOMESTICCOSTLIMIT = NULL");
        }

        if (updateModel.getMinData() != null) {
            updates.add("MINDATA = :minData");
            params.addValue("minData", updateModel.getMinData());
        }

        if (updateModel.getMaxData() != null) {
            updates.add("MAXDATA = :maxData");
            params.addValue("maxData", updateModel.getMaxData());
        }

        if (updateModel.getDataLimit() != null) {
            updates.add("DATALIMIT = :dataLimit");
            params.addValue("dataLimit", updateModel.getDataLimit());
        }

        if (updateModel.getVoiceLimit() != null) {
            updates.add("VOICELIMIT = :voiceLimit");
            params.addValue("voiceLimit", updateModel.getVoiceLimit());
        }

        if (updateModel.getDomesticCostLimit() != null) {
            updates.add("DOMESTICCOSTLIMIT = :domesticCostLimit");
            params.addValue("domesticCostLimit", updateModel.getDomesticCostLimit());
        }

        if (updateModel.getNotes() != null) {
            updates.add("NOTES = :notes");
            params.addValue("notes", updateModel.getNotes());
        }

        // Without any assignment an UPDATE would be invalid, so the method returns without
        // touching the database.
        if (updates.isEmpty())
            return;

        sql.append(String.join(", ", updates));
        // The WHERE comes after the joined assignments, and the key is bound last.
        sql.append(" WHERE GSMNO = :gsmKey");

        params.addValue("gsmKey", gsmKey);

        jdbcTemplateNamed.update(sql.toString(), params);
    }


    /**
     * Inserts each added number as an active row (TYPE 3, HAT 1, not reserved) for the person,
     * with the site and company bound by savePersonnel, and collects the generated keys.
     */
    private List<TelNumbersEntity> addPhoneToTelNumbers(UserProfileResponse userModel, ResourceBundle bundle, MapSqlParameterSource map, int userId) {

        List<TelNumbersEntity> addedTelNumbersEntity = new ArrayList<>();

        if (!CollectionUtils.isEmpty(userModel.getParsedAddTelNumbers())) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedAddTelNumbers()) {
                int i = userModel.getParsedAddTelNumbers().indexOf(telNumberEntity);

                StringBuilder typeUpdateQuery = new StringBuilder();

                // Prepared before the insert but run after it: any TYPE 1 row for the same number
                // is set to -1, which leaves the TYPE 3 row just inserted untouched.
                typeUpdateQuery
                        .append(" UPDATE Telnumbers SET TYPE = -1 WHERE TYPE = 1 ")
                        .append(" AND COUNTRYCODE = :countryCode").append(i)
                        .append(" AND AREACODE = :areaCode").append(i)
                        .append(" AND TELNO = :telNo").append(i);

                // OUTPUT INTO a table variable returns the generated TELNUMBERSID and GROUPID; the
                // table's third column is named CALLTYPE but receives INSERTED.TMPTYPE, so the
                // mapper's tmpType holds the number's type.
                StringBuilder query = new StringBuilder("DECLARE @TmpTable table( TELNUMBERSID bigint, GROUPID bigint, CALLTYPE smallint, COUNTRYCODE bigint, AREACODE bigint, TELNO bigint) INSERT INTO Telnumbers(COUNTRYCODE, AREACODE, TELNO, TMPTYPE, DESCRIPTION, DESCCHECKSUM, HAT, TYPE, USERID, SITEID, COMPANYID,  CRT_DATE, CRT_USERID, ISRESERVED) OUTPUT INSERTED.TELNUMBERSID, INSERTED.GROUPID, INSERTED.TMPTYPE, INSERTED.COUNTRYCODE, INSERTED.AREACODE, INSERTED.TELNO INTO @TMPTABLE VALUES ( ");
                map
                        .addValue("countryCode" + i, userModel.getParsedAddTelNumbers().get(i).getCountryCode());
                query.append(":countryCode").append(i).append(", ");
                map
                        .addValue("areaCode" + i, userModel.getParsedAddTelNumbers().get(i).getAreaCode());
                query.append(":areaCode").append(i).append(", ");
                map
                        .addValue("telNo" + i, userModel.getParsedAddTelNumbers().get(i).getTelNo());
                query.append(":telNo").append(i).append(", ");
                map
                        .addValue("tmpType" + i, userModel.getParsedAddTelNumbers().get(i).getTmpType());
                query.append(":tmpType").append(i).append(", ");
                // The description is the full name plus the type label; CHECKSUM of the same text
                // fills DESCCHECKSUM.
                map
                        .addValue("description" + i, userModel.getFullName() + " " +
                                this.getTelDescription(userModel.getParsedAddTelNumbers().get(i).getTmpType(),
                                        bundle));
                query.append(":description").append(i).append(", ");
                query.append("CHECKSUM(:description").append(i).append(" ) ").append(", ");
                // :personnelUserId is added here, while :defaultSiteId, :defaultCompanyId and
                // :saver must already be in the map from savePersonnel.
                map.addValue("personnelUserId", userId);
                query.append(" 1, 3, :personnelUserId, :defaultSiteId, :defaultCompanyId, GETDATE(), :saver, 0 )");

                // The trailing SELECT makes the batch return the captured rows, which query maps
                // below.
                query.append(" select * from @TmpTable");

                addedTelNumbersEntity.addAll(this.jdbcTemplateNamed.query(query.toString(), map, (resultSet, rowNum) ->
                        TelNumbersEntity.builder().telNumbersId(resultSet.getInt("TELNUMBERSID"))
                                .groupId(resultSet.getLong("GROUPID"))
                                .tmpType(resultSet.getShort("CALLTYPE"))
                                .countryCode(resultSet.getInt("COUNTRYCODE"))
                                .areaCode(resultSet.getInt("AREACODE"))
                                .telNo(resultSet.getLong("TELNO")).build()));

                // Runs after the insert so the retirement of older TYPE 1 rows cannot hit the new
                // TYPE 3 row.
                this.jdbcTemplateNamed.update(typeUpdateQuery.toString(), map);

            }
        }
        return addedTelNumbersEntity;
    }
    
    /**
     * Matches the type against four enum values; any other value, including the office type, gets
     * the office phone label.
     */
    private String getTelDescription(Integer tmpType, ResourceBundle bundle) {
        if (tmpType.equals(TelNumberTmpTypeEnums.DIRECT.getValue())) return bundle.getString("DirectNumber");
        if (tmpType.equals(TelNumberTmpTypeEnums.HOME.getValue())) return bundle.getString("HomeNumber");
        if (tmpType.equals(TelNumberTmpTypeEnums.OTHER.getValue())) return bundle.getString("OtherNumber");
        if (tmpType.equals(TelNumberTmpTypeEnums.PERSONNEL.getValue())) return bundle.getString("PersonnelNumber");
        return bundle.getString("import_header_office_phone");
    }

    /**
     * Grants a profile to many people in one batch and reports the outcome per person. Eligible
     * people (profile differs, UPDATETYPE above 0, active) without a username get one from
     * dbo.createUsername and, with createPw 1, a password hashed by PWDENCRYPT; those with a
     * username get only the profile; everyone else gets a NO_UPDATE row.
     */
    @Override
    public List<AuthorizationUpdateEntity> bulkAuthorize(List<Integer> userIds, Integer usernameType, Integer createPw,
                                                         List<String> passwords, Integer profileId2Set, Integer authorizingUserId) {
        
        final MapSqlParameterSource map = new MapSqlParameterSource();
        // The id list is expanded into the IN lists of both the @userIds and @return inserts.
        map.addValue("userIds", userIds);
        
        map.addValue("profileId", profileId2Set);
        map.addValue("authorizingUserId", authorizingUserId);
        
        map.addValue("usernameType", usernameType);
        map.addValue("createPw", createPw);
        
        // Passwords fill a table variable whose identity PID starts at 1, and the loop reads the
        // PID equal to its row counter, so the password at list index 0 goes with the first
        // @userIds row.
        StringBuilder query = new StringBuilder("DECLARE @passwords TABLE (PID INT NOT NULL PRIMARY KEY IDENTITY(1,1), PASSWORD NVARCHAR(30)); ");
        int i = 0;
        for (String p : passwords) {
            map.addValue("password" + i, p);
            // Each insert gets its own key, so three passwords bind password0, password1 and
            // password2.
            query.append("INSERT INTO @passwords VALUES (:passwords) ".replace(":passwords", ":password" + i));
            i++;
        }
        // @rowsToProcess takes @@ROWCOUNT of the @userIds insert, so the loop runs once per
        // existing distinct id, whether or not it is eligible.
        query.append("/*insert_passwords_here*/ " +
        "DECLARE @authorizingUserId INT = :authorizingUserId; " +
        "DECLARE @profileId INT = :profileId; "+
        "DECLARE @createPw INT = :createPw; " +
        "DECLARE @usernameType INT = :usernameType; " +
        "DECLARE @userIds TABLE (ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), USERID INT); " +
        "INSERT INTO @userIds (USERID) SELECT DISTINCT USERID FROM Users WHERE USERID IN (:userIds) " +
        "DECLARE @rowsToProcess INT = @@ROWCOUNT "+
        "DECLARE @return TABLE (ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), USERID INT NOT NULL, ONLY_PROFILE_UPDATED BIT, "+
        "PROFILE_USERNAME_UPDATED BIT, PROFILE_USERNAME_PASSWORD_UPDATED BIT, NO_UPDATE BIT, USERNAME NVARCHAR(500), "+
        "PASSWORD NVARCHAR(30), EMAIL NVARCHAR(100), LOCALE NVARCHAR(5), FIRSTNAME NVARCHAR(100), PROFILEID INT); "+
        "INSERT INTO @return (USERID) SELECT DISTINCT USERID FROM Users WHERE USERID IN (:userIds) AND "+
        "(Users.PROFILEID != @profileId OR Users.PROFILEID IS NULL) AND UPDATETYPE > 0 AND Users.STATUS='1' " +
        "DECLARE @currentRow INT = 0 "+
        "WHILE @currentRow < @rowsToProcess BEGIN "+
            "SET @currentRow = @currentRow + 1 "+
            "DECLARE @userName NVARCHAR(500) = (SELECT USERNAME FROM Users WHERE USERID = (SELECT USERID FROM @userIds WHERE ID = @currentRow)) " +
            "DECLARE @userId INT = (SELECT USERID FROM @userIds WHERE ID = @currentRow) "+
            "IF EXISTS(SELECT USERID FROM @return WHERE USERID = @userId) "+
            "BEGIN "+
                "DECLARE @email NVARCHAR(100) = (SELECT EMAIL FROM Users WHERE USERID = @userId) "+
                "DECLARE @locale NVARCHAR(5) = (SELECT LOCALE FROM Users WHERE USERID = @userId) "+
                "DECLARE @firstname NVARCHAR(100) = (SELECT FIRSTNAME FROM Users WHERE USERID = @userId) "+
                "IF @userName IS NULL OR @userName = ''  /*Update username and profile (optionally password)*/ "+
                "BEGIN "+
                    "DECLARE @employeeNo NVARCHAR(500) = (SELECT EMPLOYEERECORDNUMBER FROM Users WHERE USERID = @userId) "+
                    "DECLARE @name NVARCHAR(500) = (SELECT FIRSTNAME FROM Users WHERE USERID = @userId) "+
                    "EXEC @userName =  dbo.createUsername @name, @employeeNo, @email, @usernameType "+
                    "IF @createPw = 1 "+
                    "BEGIN "+
                        "DECLARE @password NVARCHAR(30) = (SELECT PASSWORD FROM @passwords WHERE PID = @currentRow) "+
                        "UPDATE Users SET Users.USERNAME =  @userName, Users.PASSWORD = CONVERT(VARBINARY(255), PWDENCRYPT(@password)), " +
                        "Users.PROFILEID = @profileId, Users.UPDATEDON = GETDATE(), Users.UPDATEDBY = @authorizingUserId WHERE USERID = @userId " +
                        "UPDATE @return SET PROFILE_USERNAME_PASSWORD_UPDATED = 1, USERNAME = @userName, PASSWORD = @password, EMAIL = @email, " +
                        "LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; "+           
                    "END ELSE BEGIN "+
                        "UPDATE Users SET Users.USERNAME =  @userName, Users.PROFILEID=@profileId, Users.UPDATEDON=GETDATE(), Users.UPDATEDBY=@authorizingUserId "+ 
                            "WHERE USERID = @userId " +
                        "UPDATE @return SET PROFILE_USERNAME_UPDATED = 1, USERNAME = @userName, EMAIL = @email, " +
                        "LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; "+
                    "END "+
                "END ELSE  /*Update only profile*/ "+
                "BEGIN "+
                    "UPDATE Users SET Users.PROFILEID=@profileId, Users.UPDATEDON=GETDATE(), Users.UPDATEDBY=@authorizingUserId "+
                        "WHERE USERID = @userId " +
                    "UPDATE @return SET ONLY_PROFILE_UPDATED = 1, EMAIL = @email, LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; "+
                "END "+
            "END ELSE  /*Users with no updates possible*/ "+
            "BEGIN "+
                "INSERT INTO @return VALUES (@userId, NULL, NULL, NULL, 1, NULL, NULL, NULL, NULL, NULL, NULL); "+
            "END "+
            "END "+
            "SELECT * FROM @return");
        
        getLogger().debug("QUERY:: " + query);
        // NULL flag columns read as false and a NULL PROFILEID as 0, so a NO_UPDATE row shows only
        // that flag set.
        return  jdbcTemplateNamed.query(query.toString(), map, (rs, rowNum) -> 
            AuthorizationUpdateEntity.builder().userId(rs.getInt("USERID")).onlyProfileUpdated(rs.getBoolean("ONLY_PROFILE_UPDATED"))
                .profileUsernameUpdated(rs.getBoolean("PROFILE_USERNAME_UPDATED"))
                .profileUsernamePasswordUpdated(rs.getBoolean("PROFILE_USERNAME_PASSWORD_UPDATED"))
                .noUpdate(rs.getBoolean("NO_UPDATE")).username(rs.getString("USERNAME")).password(rs.getString("PASSWORD"))
                .email(rs.getString("EMAIL")).locale(rs.getString("LOCALE"))
                .fName(rs.getString("FIRSTNAME")).profileId(rs.getInt("PROFILEID")).build()
        );
    }

    /**
     * Inserts by column position, so the six values must match the BulkAuthorization column order;
     * the create-password flag is stored as text.
     */
    @Override
    public void addToBulkAuthorization(BulkAuthorizationEntity bulkAuthorizationEntity) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("name", bulkAuthorizationEntity.getName());
        map.addValue("filter", bulkAuthorizationEntity.getFilterParams());
        map.addValue("usernameType", bulkAuthorizationEntity.getUsernameType());
        map.addValue("creatPw", bulkAuthorizationEntity.getCreatePw().toString());
        map.addValue("profileId", bulkAuthorizationEntity.getProfileId());
        map.addValue("order", bulkAuthorizationEntity.getOrder());
        
        jdbcTemplateNamed.update("INSERT INTO BulkAuthorization VALUES(:name, :filter, :usernameType, :creatPw, :profileId, :order)", map);
    }

    /**
     * [ORDER] is bracketed because ORDER is a reserved word; on an empty table MAX gives NULL and
     * the method returns null.
     */
    @Override
    public Integer getMaxBulkAuthorizationOrder() {
        
        return jdbcTemplateNamed.queryForObject("SELECT MAX([ORDER]) FROM BulkAuthorization ", new MapSqlParameterSource(), 
                Integer.class);
        
    }

    /**
     * Deactivates the people on the current list page: extensions end today, their TYPE 3 numbers
     * become -1, active mobile tokens are switched off, and finally the Users rows are marked
     * inactive with profile 0 and UPDATETYPE 1. Returns the Users update count, or 0 with no
     * writes when the page is empty.
     */
    @Override
    public Integer deletePersonnelInBulk(PersonnelListReportRequest request, Integer userId) {
        MapSqlParameterSource mapParam = new MapSqlParameterSource();
        // The page id decides whether the summary or the detail list defines the ids.
        boolean isSummary = request.getRequestPageId().equalsIgnoreCase("settings.personnel.summary.list");
        List<Integer> userIds = getFilteredPersonnelIds(request, isSummary);
        // An empty id list would leave the IN lists with nothing to expand, so every write is
        // skipped.
        if (!userIds.isEmpty()) {
            // personnelExtension should set as inactive
            mapParam.addValue("userId", userId);
            mapParam.addValue("userIds", userIds);
            mapParam.addValue("type", -1);
            // The four updates share one map and run as separate statements in the order
            // extensions, numbers, tokens, people.
            jdbcTemplateNamed.update(" UPDATE Userextension SET STATUS= '0', ENDDATE = GETDATE() " +
                    "WHERE USERID IN ( :userIds ) ", mapParam);
            // updating Telnumbers if any available
            jdbcTemplateNamed.update(" UPDATE Telnumbers SET TYPE = :type WHERE TYPE = 3 AND USERID IN ( :userIds ) ", mapParam);

            // Update mobile token
            jdbcTemplateNamed.update(" UPDATE MobileToken SET STATUS = 0 WHERE STATUS = 1 AND USERID IN (:userIds) ", mapParam);
            // finally personnel should update
            return jdbcTemplateNamed.update(" UPDATE Users SET STATUS = '0',  PROFILEID = 0, UPDATEDBY = :userId, UPDATEDON = GETDATE(), UPDATETYPE =1 " +
                    "WHERE USERID IN (:userIds) ", mapParam);
        }
        return 0;
    }

    /**
     * Returns people to UPDATETYPE 1 in two cases: UPDATETYPE 2 active people with neither a
     * sync-source row nor a job, and UPDATETYPE 2 people whose job id points at no existing job,
     * whose job id is also cleared. NOLOCK reads do not wait on other transactions' locks.
     */
    @Override
    public void updateSyncSources() {
        final int count = jdbcTemplate.update("UPDATE Users SET UPDATETYPE = 1 WHERE UPDATETYPE = 2 AND STATUS = 1 AND USERID NOT IN (SELECT USERID FROM Updatesourcesperson WITH (NOLOCK)) AND AUTOUPDATERJOBID IS NULL " +
                "  UPDATE d  SET UPDATETYPE = 1, AUTOUPDATERJOBID = NULL " +
                "  FROM Users d " +
                "  JOIN (  " +
                "SELECT u.* FROM Users u WITH (NOLOCK) LEFT JOIN AutoUpdaterJobs AUJ WITH (NOLOCK) ON u.AUTOUPDATERJOBID = AUJ.ID " +
                " WHERE u.UPDATETYPE = 2 AND AUTOUPDATERJOBID IS NOT NULL AND AUJ.ID IS NULL) A ON A.USERID = d.USERID  ");
        // Logs only when the reported count is positive.
        if(count > 0)
            getLogger().info(count +" personels sync source is updated.");
    }

    /**
     * First marks imports still without a status after 15 minutes with STATUS 4, whatever the
     * caller's level. Then, for write level 6, any pending TYPE 1 import younger than 15 minutes
     * counts; for level 5, pending TYPE 3 imports count when their COMPANIES list names an
     * existing company the caller belongs to through an extension's site or the default site.
     * Other levels return false.
     */
    @Override
    public Boolean doesImportContinue() {
        final User user = ContextManager.get().getUser();
        final Integer write = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                "settings.personnel.summary.list").getWriteF();

        StringBuilder query2 = new StringBuilder();
        StringBuilder query = new StringBuilder("UPDATE ImportHistory SET STATUS = 4 WHERE CREATEDATETIME < (DATEADD(MINUTE,-15, GETDATE())) AND (STATUS IS NULL) ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        // The status update runs before the level check, so it happens even when false is
        // returned.
        jdbcTemplateNamed.update(query.toString(),param);
        if (write == 6) {
            query2.append(" SELECT COUNT(*) FROM ImportHistory WHERE TYPE = 1 AND (STATUS IS NULL) " +
                    " AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 ");
        } else if (write == 5) {
            // STRING_SPLIT turns '3,8' into rows '3' and '8'; each distinct company of the caller
            // named by a recent import adds one to the count. The caller's id is an integer joined
            // into the text.
            query2.append(" SELECT COUNT(*) FROM ( " +
                    "(SELECT DISTINCT value " +
                    "FROM ImportHistory " +
                    "CROSS APPLY STRING_SPLIT(COMPANIES, ',') " +
                    "WHERE TYPE = 3 AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 AND (STATUS IS NULL) AND VALUE IN (SELECT COMPANYID FROM Company)) " +
                    ")b " +
                    "WHERE value in (SELECT DISTINCT * FROM " +
                    "( SELECT COMPANYID " +
                    "from Users u " +
                    "JOIN Userextension us on us.USERID = u.USERID " +
                    "JOIN Sites s on us.SITEID = s.SITEID " +
                    "WHERE u.USERID = "+ user.getUserId() +
                    " UNION ALL " +
                    "SELECT COMPANYID " +
                    "from Users u " +
                    " JOIN Sites s on u.DEFAULTSITEID = s.SITEID " +
                    "WHERE u.USERID = "+ user.getUserId()+
                    " )A) ");
        } else {
            return false;
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        // Any positive count means an import is still running for the caller.
        return (jdbcTemplateNamed.queryForObject(query2.toString(),param,Integer.class)) > 0;
    }

    /**
     * Looks at TYPE 1 imports younger than 15 minutes with ISAVAIBLENOW 0; a NULL COMPANIES
     * becomes an empty string, which never matches a company id.
     */
    @Override
    public Boolean doesCompanyImportContinue(Integer companyId) {
        String query = "SELECT  ISNULL(COMPANIES,'')  FROM ImportHistory " +
                " where " +
                "TYPE = 1 " +
                " and  " +
                "DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 " +
                " AND ISAVAIBLENOW = 0";
        MapSqlParameterSource param = new MapSqlParameterSource();
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        List<String> result = jdbcTemplateNamed.queryForList(query, param, String.class);
        // COMPANIES is split at its commas, so '12' and '12,15' both match 12.
        return result.stream().anyMatch(companies -> Arrays.asList(companies.split(",")).contains(companyId.toString()));
    }

    /**
     * Returns the 50 newest sessions, mapping application codes to display labels and marking a
     * session logged in while it has no logout time.
     */
    @Override
    public List<PersonnelLoginEntity> getLoginHistory(Integer userId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        try {
            return jdbcTemplateNamed.query("SELECT TOP 50 ID,LOGINDATETIME, DURATION, CASE WHEN [APPLICATION] ='cs' THEN 'Communication Suite' WHEN [APPLICATION]='cc'" +
                            " THEN 'Care Center' WHEN [APPLICATION]= 'vcr' THEN 'Video Konferans Raporlama' WHEN [APPLICATION]='bill' " +
                            "THEN 'Fatura Yönetimi' ELSE '' END AS APPTYPE, CASE WHEN LOGOUTDATETIME IS NULL THEN 1 ELSE 0 END AS ISLOGGEDIN FROM UserLogin WHERE USERID = :userId " +
                            "ORDER BY LOGINDATETIME DESC",
                    param,
                    (resultSet, i) -> PersonnelLoginEntity.builder()
                            .id(resultSet.getInt("ID")).duration(resultSet.getLong("DURATION"))
                            .loginDate(resultSet.getString("LOGINDATETIME")).appType(resultSet.getString("APPTYPE"))
                            .isLoggedIn(resultSet.getShort("ISLOGGEDIN"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Gelen, giden ve dahili arama betiklerini oluşturur.
     *
     * @param orgFiltered organizasyon bilgileri
     * @param top istenilen liste boyutu
     * @return query
     */
    private StringBuilder cdrQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top) {

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterCdrSite = new StringBuilder();
        // Four builders are handed to prepareOrganizationFilters in the order site, company,
        // department, user, and each query arm reads them back in that order; an empty builder
        // adds no condition.
        StringBuilder filterCdrCompany = new StringBuilder();
        StringBuilder filterCdrDepartment = new StringBuilder();
        StringBuilder filterCdrUser = new StringBuilder();

        List<StringBuilder> filterCdr = new ArrayList<StringBuilder>();

        filterCdr.add(filterCdrSite);
        filterCdr.add(filterCdrCompany);
        filterCdr.add(filterCdrDepartment);
        filterCdr.add(filterCdrUser);

        filterSelector.prepareOrganizationFilters(orgFiltered, filterCdr, "cdrFiltered");

        StringBuilder cdrQuery = new StringBuilder("");

        // Each of the four arms keeps its own newest TOP n rows (50 when top is null) inside a
        // derived table, so up to four times n rows reach the outer query. ZAMAN1 keeps the raw
        // time for sorting and ZAMAN a text copy. The two internal arms mirror each other: the
        // first lists calls the person received and names the caller, the second calls the person
        // started and names the other party.
        cdrQuery.append(" SELECT DISTINCT * FROM ( ")
                .append("SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'INCOMING' as ISLEM, ")
                .append(" CAST(GROUPID AS varchar) AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) ZAMAN , ")
                .append("AREACODE, COUNTRYCODE, TELNO, DURATION ")
                .append(" FROM Incomingcalls i ")
                .append("LEFT JOIN Userextension ux ON i.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE i.USERID = :userId ")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND i.USERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY STARTDATETIME DESC )IC ")
                .append(" UNION ALL ")
                .append(" SELECT * FROM ( SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'OUTGOING' as ISLEM, ")
                .append("CAST(GROUPID AS varchar) AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) ZAMAN, ")
                .append("AREACODE, COUNTRYCODE, TELNO, DURATION ")
                .append(" FROM Outgoingcalls o ")
                .append("LEFT JOIN Userextension ux ON o.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE o.USERID = :userId ")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND o.USERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY STARTDATETIME DESC )OC ")
                .append(" UNION ALL ")
                .append(" SELECT * FROM ( SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'STARTERINTERNALL' AS ISLEM, ")
                .append(" Users.FIRSTNAME AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) AS ZAMAN , ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, DURATION ")
                .append("FROM Internalcalls int ")
                .append("LEFT JOIN Userextension ux ON int.ENDUSERID = ux.USERID ")
                .append(" LEFT JOIN Users on int.STARTERUSERID = Users.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append("WHERE int.ENDUSERID = :userId ")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND int.STARTERUSERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY STARTDATETIME DESC ) STINT  ")
                .append(" UNION ALL ")
                .append(" SELECT * FROM ( SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'ENDINTERNALL' AS ISLEM, ")
                .append("Users.FIRSTNAME AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) ZAMAN , ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, DURATION ")
                .append("FROM Internalcalls int ")
                .append("LEFT JOIN Userextension ux ON int.STARTERUSERID = ux.USERID ")
                .append(" LEFT JOIN Users on int.ENDUSERID = Users.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append("WHERE int.STARTERUSERID = :userId")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND int.ENDUSERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY ZAMAN1 DESC ) EINT ");
        return cdrQuery;
    }

    /**
     * E-posta kuyruğu betiklerini oluşturur.
     *
     * @param orgFiltered organizasyon filtreleri
     * @param top istenilen liste boyutu
     * @return query
     */
    private StringBuilder mailQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top) {

        //LOCALIZATION DEFINITIONS
        User user = ContextManager.get().getUser();
        // Status labels are written into the SQL as literal text from the caller's locale bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterMailSite = new StringBuilder();
        StringBuilder filterMailCompany = new StringBuilder();
        StringBuilder filterMailDepartment = new StringBuilder();
        StringBuilder filterMailUser = new StringBuilder();

        List<StringBuilder> filterMail = new ArrayList<StringBuilder>();

        filterMail.add(filterMailSite);
        filterMail.add(filterMailCompany);
        filterMail.add(filterMailDepartment);
        filterMail.add(filterMailUser);

        // The mail arm uses the same four-builder filter order as the call arms.
        filterSelector.prepareOrganizationFilters(orgFiltered, filterMail, "mailFiltered");

        StringBuilder mailQuery = new StringBuilder("");

        // ISLEM groups scheduled report ids: NULL gives '-1', ids 1 to 6 and 24 give '1', 10 to 12
        // give '10', 20 and 21 give '20', any other the report's SCHEDULETYPE. ACIKLAMA adds the
        // localized status in parentheses to the subject for statuses NULL, 1, 2, 4, 5 and the
        // group 6, 7, 8 and -1; other statuses show the bare subject.
        mailQuery.append(" SELECT * FROM ( ")
                .append("SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN '-1' ")
                .append("WHEN eq.SCHEDULEDREPORTID = 1  OR eq.SCHEDULEDREPORTID = 2 OR eq.SCHEDULEDREPORTID = 24 OR eq.SCHEDULEDREPORTID = 3 OR eq.SCHEDULEDREPORTID = 4 OR eq.SCHEDULEDREPORTID = 5 OR eq.SCHEDULEDREPORTID = 6 THEN '1' ")
                .append("WHEN eq.SCHEDULEDREPORTID = 10 OR eq.SCHEDULEDREPORTID = 11 OR eq.SCHEDULEDREPORTID = 12 THEN '10' ")
                .append("WHEN eq.SCHEDULEDREPORTID = 20  OR eq.SCHEDULEDREPORTID = 21 THEN '20' ")
                .append("ELSE CAST(sr.SCHEDULETYPE as varchar) END AS ISLEM, ")
                .append("(CASE")
                .append(" WHEN eq.STATUS IS NULL THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("Pending")).append(")").append("'")
                .append("WHEN eq.STATUS = 1 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("In_progress")).append(")").append("'")
                .append("WHEN eq.STATUS = 2 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("Try_again_later")).append(")").append("' ")
                .append("WHEN eq.STATUS = 4 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("No_data")).append(")").append("'")
                .append("WHEN eq.STATUS = 5 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("File_too_big")).append(")").append("'")
                .append("WHEN eq.STATUS = 6 OR eq.STATUS = 7 OR eq.STATUS = 8 OR eq.STATUS = -1 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("Error")).append(")").append("' ")
                .append("ELSE eq.SUBJECT END) as ACIKLAMA, ")
                .append("QUEUTIME ZAMAN1, CAST(QUEUTIME AS VARCHAR)  AS ZAMAN , NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append(" FROM EmailQueue eq ")
                .append("LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID ")
                .append("LEFT JOIN Userextension ux ON eq.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE  eq.USERID = :userId ")
                .append(Objects.nonNull(filterMailSite) && !filterMailSite.isEmpty() ? " AND ux.SITEID IN (" + filterMailSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterMailCompany) && !filterMailCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterMailCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterMailDepartment) && !filterMailDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterMailDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterMailUser) && !filterMailUser.isEmpty() ? " AND eq.USERID IN ( " + filterMailUser + " ) " : "")
                .append(" ORDER BY QUEUTIME DESC )E ");

        return mailQuery;
    }

    /**
     * Sayfa erişimi betiklerini oluşturur.
     *
     * @param orgFiltered organizasyon filtreleri
     * @param top istenilen liste boyutu
     * @return query
     */
    private StringBuilder pageQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top) {

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterPageSite = new StringBuilder();
        StringBuilder filterPageCompany = new StringBuilder();
        StringBuilder filterPageDepartment = new StringBuilder();
        StringBuilder filterPageUser = new StringBuilder();

        List<StringBuilder> filterPage = new ArrayList<StringBuilder>();

        filterPage.add(filterPageSite);
        filterPage.add(filterPageCompany);
        filterPage.add(filterPageDepartment);
        filterPage.add(filterPageUser);

        filterSelector.prepareOrganizationFilters(orgFiltered, filterPage, "pageFiltered");

        StringBuilder pageQuery = new StringBuilder("");

        // Lists the person's newest page-access URLs with the same organization filters; number
        // and duration columns are NULL so the arm fits the union.
        pageQuery.append(" SELECT DISTINCT * FROM ( ")
                .append("SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'SAYFA ERISIMI' AS ISLEM, ")
                .append("URL ACIKLAMA, ")
                .append(" LOGDATE ZAMAN1, CAST(LOGDATE AS VARCHAR) ZAMAN , ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append("FROM NewReportingLogs nw ")
                .append("LEFT JOIN Userextension ux ON nw.USERID = ux.USERID ")
                .append("   LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE nw.USERID = :userId ")
                .append(Objects.nonNull(filterPageSite) && !filterPageSite.isEmpty() ? " AND ux.SITEID IN (" + filterPageSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterPageCompany) && !filterPageCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterPageCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterPageDepartment) && !filterPageDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterPageDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterPageUser) && !filterPageUser.isEmpty() ? " AND nw.USERID IN ( " + filterPageUser + " ) " : "")
                .append("ORDER BY LOGDATE DESC )P ");

        return pageQuery;
    }

    /**
     * Oturum açma ve kapama betiklerini oluşturur.
     *
     * @param top istenilen liste boyutu
     * @param orgFiltered organizasyon filtreleri
     * @param date tarih
     * @return query
     */
    private StringBuilder loginQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top, String date) {

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterLoginSite = new StringBuilder();
        StringBuilder filterLoginCompany = new StringBuilder();
        StringBuilder filterLoginDepartment = new StringBuilder();
        StringBuilder filterLoginUser = new StringBuilder();

        List<StringBuilder> filterLogin = new ArrayList<StringBuilder>();

        filterLogin.add(filterLoginSite);
        filterLogin.add(filterLoginCompany);
        filterLogin.add(filterLoginDepartment);
        filterLogin.add(filterLoginUser);

        // The login arms use the same four-builder filter order as the other history queries.
        filterSelector.prepareOrganizationFilters(orgFiltered, filterLogin, "loginFiltered");

        StringBuilder loginQuery = new StringBuilder("");

        // With no date the arm takes the newest TOP n logins; with a date it takes every login of
        // that day and has no ORDER BY, since SQL Server refuses ORDER BY in a derived table
        // without TOP. An open session shows the application code followed by minutes since login,
        // so code 'cs' opened 42 minutes ago gives 'cs42'. Style 120 gives year-first text for
        // ZAMAN1.
        loginQuery.append(" SELECT * FROM ( SELECT ")
                .append(Objects.isNull(date) ? " TOP " : "").append(Objects.isNull(date) ? Objects.isNull(top) ? 50 : top : "").append(" ")
                .append("'OTAC' as ISLEM, ")
                .append(" CASE WHEN LOGOUTDATETIME IS NULL THEN CONCAT(APPLICATION,CAST(DATEDIFF(MINUTE,LOGINDATETIME,GETDATE()) AS varchar)) ELSE APPLICATION END AS 'ACIKLAMA', ")
                .append(" CONVERT(VARCHAR(30), LOGINDATETIME, 120) ZAMAN1 , CAST(LOGINDATETIME AS VARCHAR) AS ZAMAN, ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append("FROM UserLogin ul ")
                .append("LEFT JOIN Userextension ux ON ul.USERID = ux.USERID ")
                .append(" LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE ul.USERID = :userId ")
                .append(Objects.nonNull(filterLoginSite) && !filterLoginSite.isEmpty() ? " AND ux.SITEID IN (" + filterLoginSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginCompany) && !filterLoginCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterLoginCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginDepartment) && !filterLoginDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterLoginDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginUser) && !filterLoginUser.isEmpty() ? " AND ul.USERID IN ( " + filterLoginUser + " ) " : "");
        if (Objects.nonNull(date)) {
            // doubled quotes keep the date inside the SQL string literal
            String escapedDate = date.replace("'", "''");
            // The day runs from 00:00:00 to 23:59:59 inclusive.
            loginQuery.append(" AND LOGINDATETIME BETWEEN ").append("'" + escapedDate.concat(" ").concat("00:00:00") + "'")
                    .append(" AND ").append("'" + escapedDate.concat(" ").concat("23:59:59") + "'")
                    .append(" ");
        }

        // UNION removes identical rows across the login and logout arms. A closed session reads as
        // the code plus the duration, for example 'cs (30 dk)'.
        loginQuery.append(Objects.nonNull(date) ? " )LI " : " ORDER BY LOGINDATETIME DESC )LI ")
                .append(" UNION ")
                .append(" SELECT * FROM( SELECT ")
                .append(Objects.isNull(date) ? " TOP " : "").append(Objects.isNull(date) ? Objects.isNull(top) ? 50 : top : "").append(" ")
                .append("'OTKAP' AS ISLEM, ")
                .append("CONCAT(APPLICATION, ' (',CAST(DURATION AS varchar), ' dk)') AS ACIKLAMA ,  "
                        + "CONVERT(VARCHAR(30), LOGOUTDATETIME, 120) ZAMAN1, CAST(LOGOUTDATETIME AS VARCHAR) ZAMAN, ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append("FROM UserLogin ul ")
                .append("LEFT JOIN Userextension ux ON ul.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE ul.USERID = :userId ")
                .append(Objects.nonNull(filterLoginSite) && !filterLoginSite.isEmpty() ? " AND ux.SITEID IN (" + filterLoginSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginCompany) && !filterLoginCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterLoginCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginDepartment) && !filterLoginDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterLoginDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginUser) && !filterLoginUser.isEmpty() ? " AND ul.USERID IN ( " + filterLoginUser + " ) " : "");
        if (Objects.nonNull(date)) {
            // doubled quotes keep the date inside the SQL string literal
            String escapedDate = date.replace("'", "''");
            // Logout times use the same inclusive whole-day window as logins.
            loginQuery.append(" AND LOGOUTDATETIME BETWEEN ").append("'" + escapedDate.concat(" ").concat("00:00:00") + "'")
                    .append(" AND ").append("'" + escapedDate.concat(" ").concat("23:59:59") + "'")
                    .append(" ");
        }

        // Without a date the logout arm is sorted newest first to make its TOP meaningful.
        loginQuery.append(Objects.nonNull(date) ? " ) LO " : " ORDER BY LOGOUTDATETIME DESC )LO ");
        return loginQuery;
    }


    /**
     * type is matched by substring: containing 'all' gives all four arms in the order cdr, mail,
     * page, login; otherwise each of 'cdr', 'mail', 'login' and 'page' found in it is added in
     * that order, joined by UNION ALL, so 'page,cdr' gives the call arms followed by page access.
     * The result is sorted newest first on ZAMAN1.
     */
    private StringBuilder userHistoryReportBuilder(String type, Integer top, Map<String, Map<String, List<Integer>>> orgFiltered, String date) {
        StringBuilder query = new StringBuilder("");
        List<String> types = new ArrayList<>();
        types.add("cdr");
        types.add("mail");
        types.add("login");
        types.add("page");
        query.append(" SELECT ")
                .append(" * FROM ( ");
        int count = 0;
        if (type.contains("all")) {
            query
                    .append(cdrQuery(orgFiltered, top))
                    .append(" UNION ALL ")
                    .append(mailQuery(orgFiltered, top))
                    .append(" UNION ALL ")
                    .append(pageQuery(orgFiltered, top))
                    .append(" UNION ALL ")
                    .append(loginQuery(orgFiltered, top, date));
        } else {
            for (String s : types) {
                if (type.contains(s)) {
                    // count keeps the first arm from being preceded by UNION ALL.
                    if ((count > 0)) {
                        query.append(" UNION ALL ");
                    }
                    if (s.equals("cdr")) {
                        query.append(cdrQuery(orgFiltered, top));
                    } else if (s.equals("mail")) {
                        query.append(mailQuery(orgFiltered, top));
                    } else if (s.equals("page")) {
                        query.append(pageQuery(orgFiltered, top));
                    } else if (s.equals("login")) {
                        query.append(loginQuery(orgFiltered, top, date));
                    }
                    count++;
                }
            }
        }
        query.append(" )TOTAL ORDER BY  ZAMAN1 DESC");
        return query;
    }

    /**
     * Binds :userId, which every arm filters on, and maps each history row to operation, text,
     * time, number parts and duration.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<UserHistory> getUserHistory(Integer userId, String type, Integer top, Map<String, Map<String, List<Integer>>> orgFiltered, String date) {
        StringBuilder query = userHistoryReportBuilder(type, top, orgFiltered, date);
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        getLogger().debug("QUERYHISTORY :: " + query);
        try {
            return jdbcTemplateNamed.query(query.toString(), param, (RowMapper<UserHistory>) (resultSet, i) -> UserHistory
                    .builder()
                    .operation(resultSet.getString("ISLEM"))
                    .explanation(resultSet.getString("ACIKLAMA"))
                    .time(resultSet.getString("ZAMAN1"))
                    .areaCode(resultSet.getString("AREACODE"))
                    .countryCode(resultSet.getString("COUNTRYCODE"))
                    .telNo(resultSet.getString("TELNO"))
                    .duration(resultSet.getString("DURATION"))
                    .build());
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }


    /**
     * Matches on the number alone, across all country and area codes, and returns every matching
     * description.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getCallerName(String telNo) {

        StringBuilder query = new StringBuilder("");
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("telNo", telNo);
        query
                .append(" SELECT DESCRIPTION ")
                .append("FROM Telnumbers WHERE TELNO = :telNo ");
        return jdbcTemplateNamed
                .query(query.toString(), param,
                        (resultSet, rowNum) -> resultSet.getString("DESCRIPTION"));
    }

    /**
     * True when any Lines row for the GSM number, billed on or after the date, belongs to another
     * company.
     */
    @Override
    public boolean checkLinesConflict(String gsmNumber, String updateDate, Integer defaultCompanyId) {
        String sql = "SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FROM Lines WHERE GSMNO = ? AND BILLDATE >= ? AND COMPANYID != ?";

        return jdbcTemplate.queryForObject(
                sql,
                Boolean.class,
                new Object[]{gsmNumber, updateDate, defaultCompanyId}
        );
    }

    /**
     * Moves bills on or after the update date to the new person, site and department.
     */
    private void updateLines(String gsmNumber, String updateDate, Integer newUserId, Integer newSiteId, Integer newDepartmentId) {
        String sql = "UPDATE Lines SET USERID = ?, SITEID = ?, DEPARTMENTID = ? WHERE GSMNO = ? AND BILLDATE >= ?";
        jdbcTemplate.update(sql, newUserId, newSiteId, newDepartmentId, gsmNumber, updateDate);
    }

    /**
     * Reads the current owner of the GSM line, taking the first row if several. A different owner
     * is archived, then the row is re-owned; a missing row is inserted with the given company; the
     * same owner leaves it unchanged. USERID is compared as text, so '42' matches 42.
     */
    private void updateAllGSMLines(String gsmNumber, String updateDate, Integer newUserId, Integer defaultCompanyId) {
        String today = LocalDate.now().toString();

        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        List<String> results = jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        if (existingUserId != null && !existingUserId.equals(newUserId.toString())) {
            String insertHistorySql = "INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)" +
                    " SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, ?,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,? FROM AllGSMLines WHERE GSMNO = ? ";
            // The archived copy gets LASTSEEN set to the update date and ARCHIVEDATE set to today.
            jdbcTemplate.update(insertHistorySql, updateDate, today, gsmNumber);

            String updateAllGSMLinesSql = "UPDATE AllGSMLines SET STATUS=1, USERID = ?, FIRSTSEEN = ?, LASTSEEN = CASE WHEN LASTSEEN > ? THEN LASTSEEN ELSE ? END WHERE GSMNO = ?";
            // The row becomes active for the new person with FIRSTSEEN at the update date;
            // LASTSEEN keeps its value when it is later than the update date, else takes the
            // update date.
            jdbcTemplate.update(updateAllGSMLinesSql, newUserId, updateDate, updateDate, updateDate, gsmNumber);

        } else if (existingUserId == null) {

            String insertAllGSMLinesSql = "INSERT INTO AllGSMLines (GSMNO, COMPANYID, USERID, FIRSTSEEN, LASTSEEN) VALUES (?, ?, ?, ?, ?)";
            jdbcTemplate.update(insertAllGSMLinesSql, gsmNumber, defaultCompanyId, newUserId, updateDate, updateDate);
        }
    }

    /**
     * Writes terminate then create at the same update date, both with phonebook as detail.
     */
    private void insertGSMLogs(String gsmNumber, String updateDate, Integer userId) {
        String insertLogSql = "INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) VALUES (?, ?, ?, ?, ?)";
        jdbcTemplate.update(insertLogSql, gsmNumber, updateDate, userId, "terminate", "phonebook");
        jdbcTemplate.update(insertLogSql, gsmNumber, updateDate, userId, "create", "phonebook");
    }

    /**
     * Strictly later dates only, so entries exactly at the update date are kept.
     */
    private void deleteOldGSMLogs(String gsmNumber, String updateDate) {
        String deleteSql = "DELETE FROM GSMLogs WHERE GSMNO = ? AND DATETIME > ? AND OPERATIONCODE IN ('create', 'terminate')";
        jdbcTemplate.update(deleteSql, gsmNumber, updateDate);
    }

    /**
     * Rows dated on or after the update date move to the new person in both tables.
     */
    private void updateCurrentUsageAndTariffs(String gsmNumber, String updateDate, Integer newUserId) {
        String updateUsageSql = "UPDATE CurrentUsage SET USERID = ? WHERE GSMNO = ? AND DATE >= ?";
        String updateTariffsSql = "UPDATE CurrentTariffs SET USERID = ? WHERE GSMNO = ? AND DATE >= ?";
        jdbcTemplate.update(updateUsageSql, newUserId, gsmNumber, updateDate);
        jdbcTemplate.update(updateTariffsSql, newUserId, gsmNumber, updateDate);
    }

    /**
     * Acts only while the line belongs to this person: the row is archived with LASTSEEN and
     * ARCHIVEDATE set to today and then deleted.
     */
    private void updateAllGSMLinesDelete(String gsmNumber, Long newUserId) {
        String today = LocalDate.now().toString();

        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        List<String> results = jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        if (existingUserId != null && existingUserId.equals(newUserId.toString())) {

            String insertHistorySql = "INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)" +
                    "  SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, ?,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,? FROM AllGSMLines WHERE GSMNO = ? ";
            jdbcTemplate.update(insertHistorySql, today, today, gsmNumber);

            String updateAllGSMLinesSql = "DELETE FROM AllGSMLines WHERE GSMNO = ?";
            jdbcTemplate.update(updateAllGSMLinesSql, gsmNumber);

        }
    }

    /**
     * Acts only while the line belongs to this person: after archiving, the row keeps its number
     * but gets owner 0, STATUS 0 and LASTSEEN today, and today's CurrentTariffs rows for the
     * number are set to STATUS 0.
     */
    private void updateAllGSMLinesSuspend(String gsmNumber, Long newUserId) {
        String today = LocalDate.now().toString();

        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        List<String> results = jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        if (existingUserId != null && existingUserId.equals(newUserId.toString())) {

            String insertHistorySql = "INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)" +
                    "  SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, ?,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,? FROM AllGSMLines WHERE GSMNO = ? ";
            jdbcTemplate.update(insertHistorySql, today, today, gsmNumber);

            String updateAllGSMLinesSql = "UPDATE AllGSMLines SET USERID=0, STATUS=0, LASTSEEN=? WHERE GSMNO = ?";
            jdbcTemplate.update(updateAllGSMLinesSql, today,gsmNumber);
            jdbcTemplate.update("UPDATE CurrentTariffs SET STATUS=0 WHERE GSMNO=? AND DATE=CAST(GETDATE() AS DATE)",gsmNumber);


        }
    }


    /**
     * Like checkLinesConflict but also true when a CurrentTariffs row starting on or after the
     * date belongs to another company; EXISTS stops at the first match.
     */
    @Override
    public boolean checkLinesAndTariffsConflict(String gsmNumber, String updateDate, Integer defaultCompanyId) {
        String sql =
                "SELECT CASE WHEN EXISTS (" +
                        "SELECT 1 FROM Lines WHERE GSMNO = ? AND BILLDATE >= ? AND COMPANYID != ? " +
                        " UNION ALL " +
                        " SELECT 1 FROM CurrentTariffs WHERE GSMNO = ? AND STARTDATE >= ? AND COMPANYID != ?" +
                        ") THEN 1 ELSE 0 END ";
        return jdbcTemplate.queryForObject(sql, Boolean.class, gsmNumber, updateDate, defaultCompanyId, gsmNumber, updateDate, defaultCompanyId);
    }

    /**
     * Writes one terminate entry dated today; it deletes nothing.
     */
    private void deleteGSMLogs(String gsmNumber, Integer userId) {
        String insertLogSql = "INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) VALUES (?, ?, ?, ?, ?)";
        jdbcTemplate.update(insertLogSql, gsmNumber, LocalDate.now().toString(), userId, "terminate", "phonebook");
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when the site does not exist.
     */
    @Override
    public Integer getDefaultCompanyIdForSite(Integer siteId) {
        String sql = "SELECT COMPANYID FROM Sites WHERE SITEID = ?";
        return jdbcTemplate.queryForObject(sql, Integer.class, siteId);
    }

    /**
     * Throws EmptyResultDataAccessException for an unknown company id.
     */
    @Override
    public String getCompanyName(Integer companyId) {
        String sql = "SELECT COMPANYNAME FROM Company WHERE COMPANYID = ?";

        return jdbcTemplate.queryForObject(sql, String.class, companyId);
    }

    /**
     * Returns every temp type 10 row of the person, whatever its TYPE, filling only area code and
     * number.
     */
    @Override
    public List<TelNumberEntity> getBusinessTelNumbersByUserId(int userId) {
        String sql = "SELECT * FROM TelNumbers WHERE USERID = ? AND TMPTYPE = 10 ";
        return jdbcTemplate.query(sql, new Object[]{userId}, (rs, rowNum) -> {
            TelNumberEntity entity = new TelNumberEntity();
            entity.setAreaCode(rs.getInt("AREACODE"));
            entity.setTelNo(rs.getLong("TELNO"));
            return entity;
        });
    }

    /**
     * Same as the business lookup without the type filter, so rows of every type and status are
     * included.
     */
    @Override
    public List<TelNumberEntity> getTelNumbersByUserId(int userId) {
        String sql = "SELECT * FROM TelNumbers WHERE USERID = ? ";
        return jdbcTemplate.query(sql, new Object[]{userId}, (rs, rowNum) -> {
            TelNumberEntity entity = new TelNumberEntity();
            entity.setAreaCode(rs.getInt("AREACODE"));
            entity.setTelNo(rs.getLong("TELNO"));
            return entity;
        });
    }

    /**
     * Moves the line to another company only while it belongs to this person; otherwise nothing
     * changes.
     */
    @Override
    public void updateAllGSMLines(String gsmNumber, Long newUserId, Integer companyId) {
        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        List<String> results = jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        if (existingUserId != null && existingUserId.equals(newUserId.toString())) {
            String updateAllGsmLinesSql = " UPDATE AllGSMLines SET COMPANYID = ? WHERE GSMNO = ? ";
            jdbcTemplate.update(updateAllGsmLinesSql, companyId, gsmNumber);
        }
    }

    /**
     * Unlike the private overload, leaves the bills' owner untouched and changes only site and
     * department from the date on.
     */
    @Override
    public void updateLines(String gsmNumber, String updateDate, Integer newSiteId, Integer newDepartmentId) {
        String sql = "UPDATE Lines SET SITEID = ?, DEPARTMENTID = ? WHERE GSMNO = ? AND BILLDATE >= ?";
        jdbcTemplate.update(sql, newSiteId, newDepartmentId, gsmNumber, updateDate);
    }

    /**
     * Matches on area code and number only, so every row with them, for any country or person,
     * gets the model's site and company.
     */
    @Override
    public void updateTelNumbers(TelNumberEntity telNumberEntity, UserProfileResponse userModal) {
        String sql = "UPDATE Telnumbers SET SITEID = ?, COMPANYID = ? WHERE AREACODE = ? AND TELNO = ?";
        jdbcTemplate.update(sql, userModal.getSiteId(), userModal.getDefaultCompanyId(), telNumberEntity.getAreaCode(), telNumberEntity.getTelNo());
    }

}
