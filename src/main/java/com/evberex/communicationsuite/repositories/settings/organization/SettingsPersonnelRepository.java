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

/**
 * Personnel settings repository: it holds the injected collaborators and
 * the SQL fragments used to read and update users.
 */
@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    private IPermissionsRepository permissionsRepository;

    private PersonnelListFilterSelector filterSelector;

    private IUserExtensionRepository userExtensionRepository;

    private ISettingsCompanyRepository companyRepository;

    private ISettingsGsmRepository gsmRepository;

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
    /**
     * Users are not removed here: STATUS '0' and PROFILEID 0 mark them deleted, and UPDATETYPE 1
     * shows them as changed through :ui. Because STATUS is no longer '1', later bulk authorization
     * returns them as NO_UPDATE.
     */
    private static final String DELETE_USERS = " UPDATE Users " +
                                               "SET STATUS = '0',  " +
                                               "PROFILEID = 0, " +
                                               "UPDATEDBY = :userId, " +
                                               "UPDATEDON = GETDATE(), " +
                                               "UPDATETYPE =1 " +
                                               "WHERE USERID IN (:userIds) ";
    /**
     * Only active tokens (STATUS 1) change, so tokens that are already inactive keep their current
     * row values.
     */
    private static final String DELETE_MOBILE_TOKEN = " UPDATE MobileToken " +
                                                      "SET STATUS = 0 " +
                                                      "WHERE STATUS = 1 " +
                                                      "AND USERID IN (:userIds) ";
    /**
     * DETAIL_JOINS reads only TYPE 3 numbers, so when :type is not 3 the moved numbers drop out of
     * the list's number columns.
     */
    private static final String DELETE_TEL_NUMS = " UPDATE Telnumbers " +
                                                  "SET TYPE = :type " +
                                                  "WHERE TYPE = 3 " +
                                                  "AND USERID IN ( :userIds ) ";
    /**
     * COMMON_JOINS aggregates only STATUS 1 extensions, so ended extensions disappear from the
     * EXTENSIONS column.
     */
    private static final String DELETE_USER_EXT = " UPDATE Userextension " +
                                                  "SET STATUS= '0', " +
                                                  "ENDDATE = GETDATE() " +
                                                  "WHERE USERID IN ( :userIds ) ";
    public static final StringBuilder QUERY_BEGIN_ONLY_USER_IDS = new StringBuilder("SELECT DISTINCT U.USERID ");
    private static final StringBuilder SELECT = new StringBuilder(" SELECT ");
    /**
     * For DATASOURCE, UPDATETYPE 0 maps to :system and 1 maps to :ui. For 2, it is the auto
     * updater job name when one is set, otherwise :unknown if the user has more than one update
     * source, otherwise the single sync source's name.
     */
    public static final StringBuilder QUERY_BEGIN = new StringBuilder("SELECT U.USERID, U.CREATEDATETIME, U.DEFAULTSITEID, U.DEFAULTDEPARTMENTID, S.COMPANYID AS COMPANYID, U.FIRSTNAME, U.EMPLOYEERECORDNUMBER, U.TITLE, U.EMAIL, S.SITENAME AS SITE, D.DEPARTMENTNAME AS DEPARTMENT, U.NOTES, CASE WHEN P.PROFILEID IS NULL OR P.PROFILEID=0 THEN '' ELSE P.PROFILENAME END AS PROFILE, CASE WHEN U.UPDATETYPE = 0 THEN :system WHEN U.UPDATETYPE = 1 THEN :ui WHEN U.UPDATETYPE = 2 THEN CASE WHEN U.AUTOUPDATERJOBID IS NOT NULL THEN AUJ.NAME ELSE CASE WHEN (SELECT COUNT(*) FROM Updatesourcesperson up WHERE up.USERID = U.USERID) > 1 THEN :unknown ELSE (SELECT SYNCSOURCENAME FROM Syncsources WHERE SOURCEID IN (SELECT SOURCEID FROM Updatesourcesperson WHERE Updatesourcesperson.USERID=U.USERID)) END END END AS DATASOURCE, U.UPDATETYPE AS UPDATETYPE, UE.EXTENSIONS ");
    /**
     * This is the same column list as QUERY_BEGIN without PROFILE and DATASOURCE, so it never
     * needs the :system, :ui and :unknown parameters.
     */
    public static final StringBuilder QUERY_BEGIN_DO_NOT_SHOW_DETAIL = new StringBuilder("SELECT U.USERID, U.CREATEDATETIME, U.DEFAULTSITEID, U.DEFAULTDEPARTMENTID, S.COMPANYID AS COMPANYID, U.FIRSTNAME, U.EMPLOYEERECORDNUMBER, U.TITLE, U.EMAIL, S.SITENAME AS SITE, D.DEPARTMENTNAME AS DEPARTMENT, U.NOTES, U.UPDATETYPE AS UPDATETYPE, UE.EXTENSIONS ");
    // Outside exports the hunt column shows at most the first two hunt names, followed by ".." when there are two.
    public static final StringBuilder DETAIL_QUERY_PART = new StringBuilder(" ,CASE WHEN :isExport = 0 AND (SELECT  FIRSTTWO.SECONDHUNT FROM (SELECT COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[1]', 'varchar(128)')), '')  AS FIRSTHUNT, COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[2]', 'varchar(128)')), '-') AS SECONDHUNT) FIRSTTWO) = '-' THEN (SELECT  FIRSTTWO.FIRSTHUNT FROM (SELECT COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[1]', 'varchar(128)')), '')  AS FIRSTHUNT, COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[2]', 'varchar(128)')), '-') AS SECONDHUNT) FIRSTTWO) WHEN :isExport = 0 THEN CONCAT((SELECT CONCAT(CONCAT(FIRSTTWO.FIRSTHUNT, ','), FIRSTTWO.SECONDHUNT)  FROM (SELECT COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[1]', 'varchar(128)')), '')  AS FIRSTHUNT, COALESCE( LTRIM(CAST(('<X>' + REPLACE(COALESCE(HUNTNAME, '-'), ',', '</X><X>') + '</X>') AS XML).value( '(/X)[2]', 'varchar(128)')), '-') AS SECONDHUNT) FIRSTTWO), '..')  ELSE HUNTNAME END AS HUNT, BUSSINESSNUMBERS AS BUSSINESSNUMBERS, HOMENUMBERS      AS HOMENUMBERS, OTHERNUMBERS     AS OTHERNUMBERS, PERSONALNUMBERS  AS PERSONALNUMBERS, DIRECTNUMBERS    AS DIRECTNUMBERS, U.LOCALE, MAXLOGINDATETIME AS LOGINDATE, CASE WHEN LOGINCOUNT > 0 THEN 1 ELSE 0 END  AS ISLOGGEDIN, U.UPDATEDON, UT.TYPENAME      AS USERTYPE, CASE WHEN BOSS.USERID = 0 OR BOSS.USERID IS NULL THEN '' ELSE BOSS.FIRSTNAME END  AS BOSS ");
    /**
     * This joins only UserTypes (alias UT) and none of Sites, Department, Profiles or the
     * extension aggregate.
     */
    public static final StringBuilder FROM_USERS = new StringBuilder(" FROM Users U LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ");
    /**
     * EXTENSIONS is a comma-joined list of active extensions with TYPE below 2, leaving out the
     * values '-1' and '-2'. Users without any such extension get NULL.
     */
    public static final StringBuilder COMMON_JOINS = new StringBuilder(" FROM Users U LEFT JOIN Sites S ON U.DEFAULTSITEID=S.SITEID LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID=D.DEPARTMENTID LEFT JOIN Profiles P ON U.PROFILEID=P.PROFILEID LEFT JOIN AutoUpdaterJobs AUJ ON U.AUTOUPDATERJOBID=AUJ.ID LEFT JOIN (select USERID,string_agg(EXTENSION,',') AS EXTENSIONS from Userextension WHERE TYPE < 2 AND Userextension.EXTENSION != '-1' AND Userextension.EXTENSION != '-2' AND Userextension.STATUS = 1 GROUP BY USERID) as UE ON U.USERID=UE.USERID ");
    /**
     * This text is identical to COMMON_JOINS.
     */
    public static final StringBuilder COMMON_JOINS_DO_NOT_SHOW_DETAIL = new StringBuilder(" FROM Users U LEFT JOIN Sites S ON U.DEFAULTSITEID=S.SITEID LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID=D.DEPARTMENTID LEFT JOIN Profiles P ON U.PROFILEID=P.PROFILEID LEFT JOIN AutoUpdaterJobs AUJ ON U.AUTOUPDATERJOBID=AUJ.ID LEFT JOIN (select USERID,string_agg(EXTENSION,',') AS EXTENSIONS from Userextension WHERE TYPE < 2 AND Userextension.EXTENSION != '-1' AND Userextension.EXTENSION != '-2' AND Userextension.STATUS = 1 GROUP BY USERID) as UE ON U.USERID=UE.USERID ");
    /**
     * The inner query makes one row per user and TMPTYPE, with the other number columns NULL. The
     * outer MAX folds these into one row per user: 10 business, 11 home, 12 other, 14 personal, 15
     * direct.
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

}
