/*
 * Reads and writes user rows and the data around them (extensions, phone numbers, mobile tokens,
 * hunt-group memberships, sessions, dialing locks) with hand-written SQL Server statements run
 * through Spring's JDBC templates. Nearly every method follows the same path: bind named
 * parameters in a MapSqlParameterSource, log the SQL and parameters at debug level, run the
 * statement, and map rows with a lambda or turn an empty result into null, zero, false or an empty
 * list. The permission methods combine the user's page rights from the permissions repository with
 * the site, department and company lists from the organization repositories. Several methods read
 * the signed-in user and locale from ContextManager, so they need a request context to be set
 * first. The class holds no mutable state beyond its injected collaborators.
 */
package com.evberex.communicationsuite.repositories.users;

import com.evberex.communicationsuite.enums.Language;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.HuntMembers;
import com.evberex.communicationsuite.models.entities.settings.ProfileDefinitionEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.users.ExtensionEntity;
import com.evberex.communicationsuite.models.entities.users.NowDialingEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.users.AuthorizeUserRequest;
import com.evberex.communicationsuite.models.users.Extension;
import com.evberex.communicationsuite.models.users.LoginCheckModel;
import com.evberex.communicationsuite.models.users.TelNumber;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserProfile;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.ISiteUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IProfilesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class UserRepository implements IUserRepository, LoggerSupport {

    /**
     * Plain JDBC template, used here only by getMaxLocalTelLength, whose query takes no
     * parameters.
     */
    private JdbcTemplate jdbcTemplate;
    private ISettingsSiteRepository siteRepository;
    /**
     * Named-parameter template behind most queries; the ":name" placeholders in the SQL are filled
     * from the MapSqlParameterSource passed with each call.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    private ISettingsCompanyRepository companyRepository;
    private ISiteUtilityRepository siteUtilityRepository;
    private IPermissionsRepository permissionsRepository;
    private ISettingsDepartmentRepository departmentRepository;
    /**
     * Second named-parameter template, used by several hunt-member and logging methods; which bean
     * it receives is decided by the constructor injection.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    private IProfilesRepository profilesRepository;

    @Override
    public String getPassword(final Integer userId) {
        // Returns the stored PASSWORD column as a String, or null when no user has this id. NOLOCK
        // lets the read skip shared locks, so it may see uncommitted data.
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        final String query = "SELECT PASSWORD FROM Users WITH (NOLOCK) WHERE USERID = :userId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Optional<UserProfile> getById(final Integer userId) {
        // LEFT JOINs keep the user row even when its site, department or profile is missing; those
        // names then come back null, and getInt maps a null DEFAULTSITEID or DEFAULTDEPARTMENTID
        // to 0.
        final String query = "SELECT u.FIRSTNAME, EMAIL, TITLE, PROFILENAME, DEPARTMENTNAME, LOCALE, s.SITENAME, DEFAULTSITEID, DEFAULTDEPARTMENTID, u.STATUS FROM Users u LEFT JOIN Sites s on s.SITEID=u.DEFAULTSITEID LEFT JOIN Department D on D.DEPARTMENTID=u.DEFAULTDEPARTMENTID LEFT JOIN  Profiles p on p.PROFILEID=u.PROFILEID WHERE  USERID = :userId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        try {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            return  jdbcTemplateNamed.queryForObject(query,
                            mapParams,
                            (resultSet, rowNum) -> Optional.of(
                                UserProfile.builder()
                                        .full_name(resultSet.getString("FIRSTNAME"))
                                        .email(resultSet.getString("EMAIL"))
                                        .title(resultSet.getString("TITLE"))
                                        .profile_name(resultSet.getString("PROFILENAME"))
                                        .departmentName(resultSet.getString("DEPARTMENTNAME"))
                                        .siteName(resultSet.getString("SITENAME"))
                                        .defaultSiteId(resultSet.getInt("DEFAULTSITEID"))
                                        .defaultDepartmentId(resultSet.getInt("DEFAULTDEPARTMENTID"))
                                        .organization(null)
                                        .locale(resultSet.getString("LOCALE"))
                                        .status(resultSet.getInt("STATUS"))
                                        .build()
                    )
            );
        }
        catch (final Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public List<Extension> getByUserExtensions(final Integer userId) {
        // Returns at most four active extensions of TYPE 1 that have both a department and a site
        // (inner joins); with no ORDER BY, which four rows come back is up to the database.
        final String query = "SELECT TOP 4 Userextension.EXTENSION,Department.DEPARTMENTNAME,  Sites.SITENAME,Userextension.SITEID,Userextension.DEPARTMENTID  FROM Userextension,Department,Sites  WHERE Department.DEPARTMENTID = Userextension.DEPARTMENTID  AND Userextension.STATUS = 1 AND TYPE = 1 AND Sites.SITEID = Userextension.SITEID AND USERID = :userId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                    (resultSet, rowNum) -> new Extension(
                            resultSet.getString("EXTENSION"),
                            resultSet.getString("DEPARTMENTNAME"),
                            resultSet.getString("SITENAME"),
                            resultSet.getInt("SITEID"),
                            resultSet.getInt("DEPARTMENTID"),
                            null
                )
        );
    }

    @Override
    public List<TelNumber> getByUserTelNumbers(final Integer userId) {
        // Keeps numbers of TYPE 3 that carry a TMPTYPE, plus numbers of TYPE 6 that have none;
        // getInt turns the null TMPTYPE of the TYPE 6 rows into 0 in the mapped object.
        final String query = "SELECT COUNTRYCODE,AREACODE,TELNO,TYPE,TMPTYPE,DESCRIPTION  FROM Telnumbers WHERE USERID = :userId AND ((TYPE = 3 AND TMPTYPE IS NOT NULL)  OR (TYPE = 6 AND TMPTYPE IS NULL))";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                    (resultSet, rowNum) -> new TelNumber(
                            resultSet.getString("TELNO"),
                            resultSet.getInt("COUNTRYCODE"),
                            resultSet.getInt("AREACODE"),
                            resultSet.getString("DESCRIPTION"),
                            resultSet.getInt("TYPE"),
                            resultSet.getInt("TMPTYPE")
                )
        );
    }

    @Override
    public User getUserInfo(final String userName) {
        // Only active users whose site, department and company all exist are matched, because
        // these are inner joins. SITENAME and DEPARTMENTNAME keep only the text after the first
        // comma: "North, Main" becomes "Main"; with no comma PATINDEX gives 0 and the whole name
        // is kept. PASSWORDCHECK is 0 for a null or empty password and 1 otherwise.
        final String query = " SELECT Users.USERID, Users.FIRSTNAME, Users.USERNAME, Users.EMAIL, Users.TITLE, Users.PROFILEID, Users.LOCALE, Users.DIALCODE, Users.DEFAULTSITEID, Users.DEFAULTDEPARTMENTID, Users.STATUS, Users.SHOWGRAPH, Company.COMPANYID, Company.COMPANYNAME, TRIM(SUBSTRING(Sites.SITENAME, PATINDEX('%,%', Sites.SITENAME) + 1, LEN(Sites.SITENAME) + 1)) AS SITENAME, TRIM(SUBSTRING(Department.DEPARTMENTNAME, PATINDEX('%,%', Department.DEPARTMENTNAME) + 1, LEN(Department.DEPARTMENTNAME) + 1)) AS  DEPARTMENTNAME, CASE WHEN PASSWORD IS NULL OR PASSWORD = '' THEN 0 ELSE 1 END AS PASSWORDCHECK FROM Company, Users, Sites, Department WHERE (USERNAME = :userName OR USERNAME LIKE :userNameDomain)  AND Users.DEFAULTSITEID = Sites.SITEID AND Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID AND Company.COMPANYID = Sites.COMPANYID AND Users.STATUS = 1";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userName", userName);
        // The Java literal "%\\" is the two characters percent and backslash, so the LIKE pattern
        // matches a name stored with a domain prefix: for "jdoe" it matches "CORP\jdoe" as well as
        // the exact "jdoe".
        mapParams.addValue("userNameDomain", "%\\" + userName);
        try {
            // queryForObject needs exactly one row: no match returns null below, while two
            // matching users make Spring throw an IncorrectResultSizeDataAccessException that is
            // not caught.
            return jdbcTemplateNamed.queryForObject(query,
                    mapParams,
                    (resultSet, rowNum) -> User.builder()
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .userName(resultSet.getString("USERNAME"))
                            .mail(resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE"))
                            .profileId(resultSet.getInt("PROFILEID"))
                            .locale(resultSet.getString("LOCALE"))
                            .dialCode(resultSet.getInt("DIALCODE"))
                            .siteId(resultSet.getInt("DEFAULTSITEID"))
                            .siteName(resultSet.getString("SITENAME"))
                            .departmentId(resultSet.getInt("DEFAULTDEPARTMENTID"))
                            .departmentName(resultSet.getString("DEPARTMENTNAME"))
                            .companyId(resultSet.getInt("COMPANYID"))
                            .status(resultSet.getInt("STATUS"))
                            .showGraph(resultSet.getInt("SHOWGRAPH"))
                            .companyName(resultSet.getString("COMPANYNAME"))
                            .isPasswordExist(resultSet.getBoolean("PASSWORDCHECK"))
                            .build()
            );
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<User> getUserByUsernameOrDomain(final String username) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);
        parameters.addValue("domainUsername", "%\\" + username);
        // Same exact-or-domain-suffix matching as getUserInfo, but returns every active match with
        // only id, first name and user name filled.
        final String query = "SELECT * " +
                "FROM Users u " +
                "WHERE (u.USERNAME = :username or u.USERNAME like :domainUsername) " +
                "AND u.STATUS=1 " +
                "AND u.STATUS = 1";
        try {
            return this.jdbcTemplateNamed.query(query,
                    parameters,
                    (resultSet, rowNum) -> User.builder()
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .userName(resultSet.getString("USERNAME"))
                            .build()
            );
        } catch (final EmptyResultDataAccessException e) {
            // query() returns an empty list rather than throwing when nothing matches, so this
            // branch is a fallback only.
            return new ArrayList<>();
        }
    }

    @Override
    public Boolean doesUserExists(final Integer userId) {
        // COUNT(*) always yields one row; the catch covers a null result, which would fail while
        // unboxing for the comparison.
        final String query = "SELECT COUNT(*) FROM Users WHERE USERID = :userId";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        try {
            return this.jdbcTemplateNamed.queryForObject(query, parameters, Integer.class) > 0;
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public User getUserInfoById(final String userId) {
        // Inner joins to Sites and Company, so a user whose default site or company row is missing
        // yields null; the first row is taken if several come back.
        final String query = "SELECT Users.USERID, Users.FIRSTNAME, Users.USERNAME, Users.EMAIL, Users.TITLE, Users.PROFILEID, Users.LOCALE, Users.DIALCODE, Users.DEFAULTSITEID, Users.DEFAULTDEPARTMENTID, Users.STATUS, Users.SHOWGRAPH, Company.COMPANYID FROM Company, Users, Sites WHERE USERID = :userId  AND Users.DEFAULTSITEID = Sites.SITEID AND Company.COMPANYID = Sites.COMPANYID";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        final List<User> users = jdbcTemplateNamed.query(query,
                mapParams,
                    (resultSet, rowNum) -> User.builder()
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .userName(resultSet.getString("USERNAME"))
                            .mail(resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE"))
                            .profileId(resultSet.getInt("PROFILEID"))
                            .locale(resultSet.getString("LOCALE"))
                            .dialCode(resultSet.getInt("DIALCODE"))
                            .siteId(resultSet.getInt("DEFAULTSITEID"))
                            .departmentId(resultSet.getInt("DEFAULTDEPARTMENTID"))
                            .companyId(resultSet.getInt("COMPANYID"))
                            .status(resultSet.getInt("STATUS"))
                            .showGraph(resultSet.getInt("SHOWGRAPH"))
                            .build()
        );
        return users.stream().findFirst().orElse(null);
    }

    @Override
    public User getUserInfoByExtension(final String extension) {
        // Looks up the owner of an active extension; locale falls back to "tr" when the column is
        // null, and the first owner is returned if several users share the extension.
        final String query = "SELECT Users.USERID, Users.FIRSTNAME, Users.USERNAME, Users.EMAIL, Users.TITLE, Users.PROFILEID, Users.LOCALE, Users.DIALCODE, Users.DEFAULTSITEID, Users.DEFAULTDEPARTMENTID, Users.STATUS, Company.COMPANYID FROM Company,Users,Sites, Userextension WHERE EXTENSION = :extension AND Users.DEFAULTSITEID = Sites.SITEID AND Company.COMPANYID = Sites.COMPANYID AND Users.USERID = Userextension.USERID AND Userextension.STATUS = 1";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        final List<User> users = jdbcTemplateNamed.query(query,
                mapParams,
                    (resultSet, rowNum) -> User.builder()
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .userName(resultSet.getString("USERNAME"))
                            .mail(resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE"))
                            .profileId(resultSet.getInt("PROFILEID"))
                            .locale(resultSet.getString("LOCALE") == null ? "tr" : resultSet.getString("LOCALE"))
                            .dialCode(resultSet.getInt("DIALCODE"))
                            .siteId(resultSet.getInt("DEFAULTSITEID"))
                            .departmentId(resultSet.getInt("DEFAULTDEPARTMENTID"))
                            .companyId(resultSet.getInt("COMPANYID"))
                            .status(resultSet.getInt("STATUS"))
                            .build()
        );
        return users.stream().findFirst().orElse(null);
    }

    @Override
    public Integer update(final Integer userId, final String password) {
        // The password is hashed inside the database by pwdencrypt and stored as varbinary(255);
        // the plain text only travels as a bound parameter and is not written to the parameter
        // log. Returns the number of rows changed.
        final String query = "UPDATE Users SET PASSWORD = CONVERT(varbinary(255),pwdencrypt(:password)) where USERID = :userId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        mapParams.addValue("password", password);
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.update(query, mapParams);
    }

    @Override
    public Integer updateUserName(final String userName, final Integer userId) {
        // Only active users are renamed, so the returned count is 0 for an unknown or inactive id.
        final String query = "UPDATE Users SET USERNAME = :userName WHERE USERID = :userId AND STATUS = '1'";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        mapParams.addValue("userName", userName);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.update(query, mapParams);
    }

    @Override
    public Integer updateLocale(final Integer userId, final Language language) {
        final String query = "UPDATE Users SET LOCALE = :locale WHERE USERID = :userId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        // Stores the enum's own value string rather than its name.
        mapParams.addValue("locale", language.getValueOfEnum());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.update(query, mapParams);
    }

    @Override
    public void changeCompanyNameUsers(final Company company, final Integer companyId) {
        // Rewrites FIRSTNAME by swapping the old company prefix: Len(old)+2 skips the leading star
        // and the old name. Example with old name "Abc" and new "Xyz": "*Abc - 100" keeps " - 100"
        // from position 5 and becomes "*Xyz - 100". Only active users with UPDATETYPE 0 whose
        // default department or site belongs to the company are touched. The old name is read from
        // Company when the statement runs, so this must be called before the Company row itself is
        // renamed.
        final String query = "DECLARE @oldCompanyName VARCHAR(100) = (SELECT companyname FROM company  WHERE COMPANYID = :companyId); DECLARE @newCompanyName VARCHAR(100) = :companyName; UPDATE Users SET FIRSTNAME = @newCompanyName+ Substring(FIRSTNAME, Len(@oldCompanyName)+2, Len(FIRSTNAME)) WHERE FIRSTNAME IN (SELECT FIRSTNAME FROM (SELECT Users.FIRSTNAME, Company.COMPANYID, Users.STATUS, Users.UPDATETYPE FROM Users JOIN Department ON Department.DEPARTMENTID = Users.DEFAULTDEPARTMENTID JOIN Company ON Company.COMPANYID = Department.COMPANYID UNION SELECT Users.FIRSTNAME, Company.COMPANYID, Users.STATUS, Users.UPDATETYPE FROM Users JOIN Sites ON Sites.SITEID = Users.DEFAULTSITEID JOIN Company ON Company.COMPANYID = Sites.COMPANYID) RESULT WHERE RESULT.COMPANYID IN (:companyId) AND RESULT.STATUS = '1' AND RESULT.UPDATETYPE = 0)";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The star is added here so the new prefix matches the "*name" form the substring
        // arithmetic expects.
        mapParams.addValue("companyName", "*".concat(company.getName()));
        mapParams.addValue("companyId", companyId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query, mapParams);
    }

    @Override
    public UserEntity getUserProfileByUserId(final Integer userId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        // ISNULL turns missing values into empty strings (or the column type's equivalent) so the
        // unguarded trim() calls on SITENAME and the default ids below never see null. BOSS is the
        // first name of the user referenced by DEFAULTBOSSID and JOBNAME the name of the linked
        // auto-updater job.
        final String query = "SELECT Users.USERID, Users.NOTES,Users.USERNAME, ISNULL(Users.FIRSTNAME, '') AS FIRSTNAME, ISNULL(EMAIL, '') AS EMAIL, ISNULL(TITLE, '')TITLE, EMPLOYEERECORDNUMBER AS RECORDNUMBER, ISNULL(DEPARTMENTNAME, '') AS DEPARTMENTNAME, ISNULL(LOCALE, '') AS LOCALE, ISNULL(Sites.SITENAME, '') AS SITENAME, ISNULL(Sites.COMPANYID, '') AS DEFAULTCOMPANYID,ISNULL(DEFAULTSITEID, '') AS DEFAULTSITEID, ISNULL(DEFAULTDEPARTMENTID, '') AS DEFAULTDEPARTMENTID, ISNULL(Users.PROFILEID, '') AS PROFILEID, Users.DEFAULTBOSSID, Users.UPDATETYPE, Users.USERTYPE, UT.TYPENAME, Users.STATUS, (SELECT [NAME] FROM AutoUpdaterJobs WHERE ID = (SELECT AUTOUPDATERJOBID FROM Users WHERE USERID= :userId)) AS JOBNAME, CASE WHEN Users.PROFILEID IS NOT NULL AND Users.PROFILEID != 0 THEN Profiles.PROFILENAME ELSE  '' END AS PROFILENAME, (SELECT FIRSTNAME FROM Users where USERID IN (SELECT DEFAULTBOSSID FROM Users WHERE USERID =:userId )) AS BOSS, Company.PROFILENOTE FROM Users LEFT JOIN Profiles ON (Users.PROFILEID = Profiles.PROFILEID) LEFT JOIN Department ON (Department.DEPARTMENTID = Users.DEFAULTDEPARTMENTID ) LEFT JOIN Sites ON (Sites.SITEID = Users.DEFAULTSITEID) LEFT JOIN UserTypes UT on (Users.USERTYPE = UT.ID)LEFT JOIN Company ON (Sites.COMPANYID = Company.COMPANYID) WHERE USERID = :userId ";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // Trims the text fields, lower-cases the locale and defaults it to "tr" when null, and
        // leaves boss id and boss name null when DEFAULTBOSSID is null or 0.
        final List<UserEntity> userEntities = jdbcTemplateNamed.query(
                query,
                mapParams,
                (resultSet, rowNum) -> UserEntity.builder()
                        .userId(resultSet.getInt("USERID"))
                        .firstName(Objects.nonNull(resultSet.getString("FIRSTNAME"))
                                ? resultSet.getString("FIRSTNAME").trim()
                                : "")
                        .userName(Objects.nonNull(resultSet.getString("USERNAME"))
                                ? resultSet.getString("USERNAME").trim()
                                : "")
                        .email(
                                Objects.nonNull(resultSet.getString("EMAIL")) ? resultSet.getString("EMAIL").trim() : "")
                        .title(
                                Objects.nonNull(resultSet.getString("TITLE")) ? resultSet.getString("TITLE").trim() : "")
                        .profileName(
                                Objects.nonNull(resultSet.getString("PROFILENAME"))
                                        ? resultSet.getString("PROFILENAME").trim()
                                        : "")
                        .departmentName(resultSet.getString("DEPARTMENTNAME"))
                        .locale(
                                Objects.nonNull(resultSet.getString("LOCALE"))
                                        ? resultSet.getString("LOCALE").toLowerCase().trim()
                                        : "tr")
                        .siteName(resultSet.getString("SITENAME").trim())
                        .defaultSiteId(resultSet.getString("DEFAULTSITEID").trim())
                        .defaultDepartmentId(resultSet.getString("DEFAULTDEPARTMENTID").trim())
                        .defaultCompanyId(resultSet.getString("DEFAULTCOMPANYID").trim())
                        .profileId(Objects.nonNull(resultSet.getString("PROFILEID"))
                                ? resultSet.getString("PROFILEID").trim()
                                : "")
                        .recordNumber(resultSet.getString("RECORDNUMBER"))
                        .defaultBossId((resultSet.getObject("DEFAULTBOSSID") != null)
                                && (resultSet.getLong("DEFAULTBOSSID") != 0)
                                ? resultSet.getLong("DEFAULTBOSSID")
                                : null)
                        .updateType(resultSet.getInt("UPDATETYPE"))
                        .bossName((resultSet.getObject("DEFAULTBOSSID") != null)
                                && (resultSet.getLong("DEFAULTBOSSID") != 0)
                                ? resultSet.getString("BOSS")
                                : null)
                        .jobName(
                                resultSet.getObject("JOBNAME") == null ? null : resultSet.getString("JOBNAME"))
                        .userType(resultSet.getShort("USERTYPE"))
                        .userTypeName(resultSet.getString("TYPENAME"))
                        .status(resultSet.getShort("STATUS"))
                        .notes(resultSet.getString("NOTES"))
                        .profileNote(resultSet.getString("PROFILENOTE") == null
                                ? null
                                : resultSet.getString("PROFILENOTE"))
                        .build());

        // Only the first row is used; an unknown id returns null and skips the token count.
        final UserEntity user = userEntities.stream().findFirst().orElse(null);
        if (user != null) {
            // Counts active, non-empty mobile tokens for the user and stores the count as a string
            // in dialChannel; the same parameter map is reused because it already holds userId.
            final String countQuery = "SELECT COUNT (*) FROM MobileToken WHERE STATUS = 1 AND TOKEN != '' AND USERID = :userId";
            getLogger().debug("QUERY:: " + countQuery);
            getLogger().debug("PARAMETER:: UserId = " + userId);
            try {
                final Integer dialNumber = jdbcTemplateNamed.queryForObject(countQuery, mapParams, Integer.class);
                // A null count or a missing row both become "0".
                user.setDialChannel(Objects.isNull(dialNumber) ? "0" : dialNumber.toString());
            } catch (final EmptyResultDataAccessException e) {
                user.setDialChannel("0");
            }
        }
        return user;
    }

    @Override
    public List<ExtensionEntity> getExtensionsByUserId(final Integer userId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        // Returns up to four active extensions, lowest extension value first, leaving out the "-1"
        // and "-2" placeholders and TYPE 2 rows. Pbxsites is joined on both site and PBX, so the
        // PBX name is filled only when the extension's PBX is linked to its site.
        final String query = "SELECT TOP 4 ue.EXTENSION, d.DEPARTMENTNAME, s.SITENAME, ue.SITEID, ue.DEPARTMENTID, p.NAME, ue.PBXID uePbxId, ps.PBXID psPbxId, p.ID pbxId FROM Userextension AS ue WITH (NOLOCK) LEFT JOIN Department AS d WITH (NOLOCK) ON d.DEPARTMENTID=ue.DEPARTMENTID LEFT JOIN Sites AS s WITH (NOLOCK) ON s.SITEID=ue.SITEID LEFT JOIN Pbxsites ps on s.SITEID = ps.SITEID AND ps.PBXID=ue.PBXID LEFT JOIN Pbxs p on ps.PBXID = p.ID WHERE ue.STATUS = 1 AND ue.USERID = :userId AND EXTENSION != '-1' AND EXTENSION != '-2' AND ue.TYPE != 2 ORDER BY ue.EXTENSION";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (resultSet, rowNum) -> ExtensionEntity.builder()
                        .extension(Objects.nonNull(resultSet.getString("EXTENSION"))
                                ? resultSet.getString("EXTENSION").trim()
                                : "")
                        .departmentName(Objects.nonNull(resultSet.getString("DEPARTMENTNAME"))
                                ? resultSet.getString("DEPARTMENTNAME").trim()
                                : "")
                        .siteName(
                                Objects.nonNull(resultSet.getString("SITENAME"))
                                        ? resultSet.getString("SITENAME").trim()
                                        : "")
                        .siteId(resultSet.getInt("SITEID"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .pbxName(resultSet.getString("NAME"))
                        .build());
    }

    @Override
    public List<ExtensionEntity> getAllExtensionsByUserId(final Integer userId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        // Same filter and order as getExtensionsByUserId but with no row limit, and it also maps
        // the three PBX ids.
        final String query = "SELECT ue.EXTENSION, d.DEPARTMENTNAME, s.SITENAME, ue.SITEID, ue.DEPARTMENTID, p.NAME, ue.PBXID uePbxId, ps.PBXID psPbxId, p.ID pbxId FROM Userextension AS ue WITH (NOLOCK) LEFT JOIN Department AS d WITH (NOLOCK) ON d.DEPARTMENTID=ue.DEPARTMENTID LEFT JOIN Sites AS s WITH (NOLOCK) ON s.SITEID=ue.SITEID LEFT JOIN Pbxsites ps on s.SITEID = ps.SITEID AND ps.PBXID=ue.PBXID LEFT JOIN Pbxs p on ps.PBXID = p.ID WHERE ue.STATUS = 1 AND ue.USERID = :userId AND EXTENSION != '-1' AND EXTENSION != '-2' AND ue.TYPE != 2 ORDER BY ue.EXTENSION";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (resultSet, rowNum) -> ExtensionEntity.builder()
                        .extension(Objects.nonNull(resultSet.getString("EXTENSION"))
                                ? resultSet.getString("EXTENSION").trim()
                                : "")
                        .departmentName(Objects.nonNull(resultSet.getString("DEPARTMENTNAME"))
                                ? resultSet.getString("DEPARTMENTNAME").trim()
                                : "")
                        .siteName(
                                Objects.nonNull(resultSet.getString("SITENAME"))
                                        ? resultSet.getString("SITENAME").trim()
                                        : "")
                        .siteId(resultSet.getInt("SITEID"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .pbxName(resultSet.getString("NAME"))
                        .psPbxId(Objects.isNull(resultSet.getObject("psPbxId")) ? null : resultSet.getLong("psPbxId"))
                        .uePbxId(Objects.isNull(resultSet.getObject("uePbxId")) ? null : resultSet.getLong("uePbxId"))
                        .pbxId(Objects.isNull(resultSet.getObject("pbxId")) ? null : resultSet.getLong("pbxId"))
                        .build());
    }

    @Override
    public List<TelNumberEntity> getTelNumbersByUserId(final Integer userId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        // Same TYPE and TMPTYPE filter as getByUserTelNumbers, read with NOLOCK and mapped to the
        // entity with a trimmed description.
        final String query = "SELECT COUNTRYCODE, AREACODE, TELNO, [TYPE], TMPTYPE, [DESCRIPTION] FROM Telnumbers WITH (NOLOCK) WHERE USERID = :userId AND (([TYPE] = 3 AND TMPTYPE IS NOT NULL) OR ([TYPE] = 6 AND TMPTYPE IS NULL))";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (resultSet, rowNum) -> TelNumberEntity.builder()
                        .countryCode(resultSet.getInt("COUNTRYCODE"))
                        .areaCode(resultSet.getInt("AREACODE"))
                        .telNo(resultSet.getLong("TELNO"))
                        .type(resultSet.getInt("TYPE"))
                        .tmpType(resultSet.getInt("TMPTYPE"))
                        .description(
                                Objects.nonNull(resultSet.getString("DESCRIPTION"))
                                        ? resultSet.getString("DESCRIPTION").trim()
                                        : "")
                        .build());
    }

    @Override
    public boolean checkUser(final Integer userId) {
        // Counts active mobile tokens of the user; unlike getUserToken it does not skip empty
        // tokens.
        final String query = "SELECT COUNT (*) FROM Mobiletoken WHERE USERID = :userId AND STATUS = 1 ";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        int count = 0;
        try {
            count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            // A null or missing count is treated as "no token", so the method answers true.
            return true;
        }
        // True only when the user has no active token; a count of 2 gives false.
        return Boolean.FALSE.equals(count > 0);
    }

    @Override
    public boolean checkUserActiveness(final Integer userId) {
        // True when the user exists with STATUS 1; a null count gives false.
        final String query = "SELECT COUNT (*) FROM Users WHERE USERID = :userId AND STATUS = 1 ";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        int count = 0;
        try {
            count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return false;
        }
        return Boolean.TRUE.equals(count > 0);
    }

    @Override
    public boolean checkUserNameAvailability(final String userName) {
        // Despite the name, returns true when the user name is already taken by an active user,
        // and false when it is free.
        final String query = "SELECT COUNT(*) FROM Users WHERE USERNAME = :userName AND STATUS = 1 ";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userName", userName);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        int count = 0;
        try {
            count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return false;
        }
        return Boolean.TRUE.equals(count > 0);
    }

    @Override
    public boolean checkUserNameAvailabilityExceptGivenId(final String userName, final Integer id) {
        // Same check as checkUserNameAvailability while ignoring the user with the given id, so a
        // user keeping their own name is not counted.
        final String query = "SELECT COUNT (*) FROM Users WHERE USERNAME = :userName AND STATUS = 1 AND USERID NOT IN (:userId)";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userName", userName);
        mapParams.addValue("userId", id);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        int count = 0;
        try {
            count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return false;
        }
        return Boolean.TRUE.equals(count > 0);
    }

    @Override
    public boolean checkUserByExtension(final Long extension) {
        // True when no active, non-empty mobile token is registered for the extension, and also
        // when the count comes back null.
        final String query = "SELECT COUNT (*) FROM Mobiletoken WHERE EXTENSION = :extension AND STATUS = 1 AND TOKEN != ''";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        int count = 0;
        try {
            count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return true;
        }
        return Boolean.FALSE.equals(count > 0);
    }

    @Override
    public String getUserEmail(final Integer userId) {
        // Returns the e-mail of an active user, or null when the user is unknown or inactive.
        final String query = "SELECT EMAIL FROM Users WHERE USERID = :userId AND STATUS = '1'";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public String getUserToken(final Integer userId) {
        // queryForObject needs a single row: two active tokens for one user raise an
        // IncorrectResultSizeDataAccessException, which is not caught.
        final String query = "SELECT TOKEN FROM MobileToken WHERE USERID = :userId AND STATUS = 1 AND TOKEN != ''";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public String getMobileTokenByExtension(final Long extension) {
        // Same single-row rule as getUserToken, keyed by extension instead of user id.
        final String query = "SELECT TOKEN FROM MobileToken WHERE EXTENSION = :extension AND STATUS = 1 AND TOKEN != ''";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<TelNumberEntity> getPersonalTelNumbers(final Integer userId, final Boolean isBillApp) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        // A null isBillApp fails here while unboxing.
        if(isBillApp){
            // Line-type keys returned by the query are translated with the "messages" bundle for
            // the signed-in user's locale, so a request context with a user must be set.
            final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
            // GSMNO is rebuilt from area code and number; for country code 90 and a number shorter
            // than 7 digits the number is left-padded to 7 with zeros: area 212 and number 12345
            // give "2120012345", otherwise the two are simply concatenated. Lines contributes the
            // row with the latest BILLDATE for that number and user. PERMINENTTARIFFS is trimmed
            // of outer commas, split, joined to Tariffs and the names re-joined: ",4,7," gives
            // TARIFFID "4,7" and the two tariff names joined by a comma.
            final String billQuery = "SELECT distinct Telnumbers.USERID, COUNTRYCODE, AREACODE, TELNO, [TYPE], TMPTYPE, [DESCRIPTION], CASE WHEN Lines.LINETYPE = 1 THEN 'Voice' WHEN Lines.LINETYPE = 2 THEN 'Data_Line' WHEN Lines.LINETYPE = 3 THEN 'M2M' WHEN Lines.LINETYPE = 4 THEN 'Pos_Line'  WHEN Lines.LINETYPE = 5 THEN 'FCT_Line' ELSE CASE WHEN TMPTYPE = 10 THEN 'No_Bill' ELSE NULL END END AS LINETYPE, BILLDATE, MINDATA, MAXDATA, a.DATALIMIT, a.VOICELIMIT, a.DOMESTICCOSTLIMIT, TRIM(',' FROM PERMINENTTARIFFS) TARIFFID, TariffAgg.TARIFFNAMES, a.NOTES FROM Telnumbers WITH (NOLOCK) LEFT JOIN Lines ON ID IN (SELECT TOP 1 ID FROM Lines WHERE Lines.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = USERID ORDER BY BILLDATE DESC) LEFT JOIN AllGSMLines a ON a.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = a.USERID OUTER APPLY (SELECT STRING_AGG(T.NAME, ',') AS TARIFFNAMES FROM STRING_SPLIT(TRIM(',' FROM PERMINENTTARIFFS), ',') AS ss          LEFT JOIN Tariffs T ON CAST(T.ID AS NVARCHAR(100)) = ss.value) AS TariffAgg WHERE Telnumbers.USERID = :userId AND (([TYPE] = 3 AND TMPTYPE IS NOT NULL))";
            getLogger().debug("QUERY:: " + billQuery);
            getLogger().debug(getParameterString(mapParams));
            return jdbcTemplateNamed.query(billQuery,
                    mapParams,
                    (resultSet, rowNum) -> TelNumberEntity.builder()
                            .countryCode(resultSet.getInt("COUNTRYCODE"))
                            .areaCode(resultSet.getInt("AREACODE"))
                            .telNo(resultSet.getLong("TELNO"))
                            .type(resultSet.getInt("TYPE"))
                            .tmpType(resultSet.getInt("TMPTYPE"))
                            .description(
                                    Objects.nonNull(resultSet.getString("DESCRIPTION"))
                                            ? resultSet.getString("DESCRIPTION").trim()
                                            : "")
                            .lineType(
                                    Objects.nonNull(resultSet.getString("LINETYPE"))
                                            ? bundle.getString(resultSet.getString("LINETYPE"))
                                            : null)
                            .billDate(
                                    resultSet.getString("BILLDATE"))
                            .minData(resultSet.getObject("MINDATA") == null ? null : resultSet.getInt("MINDATA"))
                            .maxData(resultSet.getObject("MAXDATA") == null ? null : resultSet.getInt("MAXDATA"))
                            .dataLimit(resultSet.getObject("DATALIMIT") == null ? null : resultSet.getInt("DATALIMIT"))
                            .voiceLimit(resultSet.getObject("VOICELIMIT") == null ? null : resultSet.getInt("VOICELIMIT"))
                            .domesticCostLimit(resultSet.getObject("DOMESTICCOSTLIMIT") == null ? null : resultSet.getInt("DOMESTICCOSTLIMIT"))
                            .tariffId(resultSet.getString("TARIFFID"))
                            .tariffName(resultSet.getString("TARIFFNAMES"))
                            .notes(resultSet.getString("NOTES"))
                            .build());
        }
        // Without the billing flag only TYPE 3 numbers with a TMPTYPE are returned; the TYPE 6
        // numbers included by getTelNumbersByUserId are not.
        final String query = "SELECT COUNTRYCODE, AREACODE, TELNO, [TYPE], TMPTYPE, [DESCRIPTION] FROM Telnumbers WITH (NOLOCK) WHERE USERID = :userId AND (([TYPE] = 3 AND TMPTYPE IS NOT NULL))";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (resultSet, rowNum) -> TelNumberEntity.builder()
                        .countryCode(resultSet.getInt("COUNTRYCODE"))
                        .areaCode(resultSet.getInt("AREACODE"))
                        .telNo(resultSet.getLong("TELNO"))
                        .type(resultSet.getInt("TYPE"))
                        .tmpType(resultSet.getInt("TMPTYPE"))
                        .description(
                                Objects.nonNull(resultSet.getString("DESCRIPTION"))
                                        ? resultSet.getString("DESCRIPTION").trim()
                                        : "")
                        .build());
    }

    @Override
    public String getUserNameById(final Integer userId) {
        // Returns the user's FIRSTNAME whatever their status, or an empty string when the id is
        // unknown.
        final String query = "SELECT FIRSTNAME FROM Users WHERE USERID = :userId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
        } catch (final EmptyResultDataAccessException e) {
            return "";
        }
    }

    @Override
    public Integer getMaxLocalTelLength() {
        // Reads the 'TelnoLocalMaxLen' setting from the Properties table; a missing key gives 0,
        // and a value that cannot be read as an integer raises an exception.
        final String query = "SELECT PVALUE FROM Properties WHERE PKEY = 'TelnoLocalMaxLen'";
        getLogger().debug("QUERY:: " + query);
        try {
            return jdbcTemplate.queryForObject(query, Integer.class);
        } catch (final EmptyResultDataAccessException e) {
            return 0;
        }
    }

    @Override
    public boolean addNowDialing(final Long number, final Integer userId, final Integer companyId,
            final Date dialDateTime) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("number", number);
        mapParams.addValue("userId", userId);
        mapParams.addValue("companyId", companyId);
        mapParams.addValue("dialDateTime", dialDateTime);
        // Inserts only when no other user dialed the same number in the last five minutes
        final String query = "IF NOT EXISTS ( SELECT * FROM NowDialing WHERE NUMBER = :number AND USERID <> :userId AND DATEDIFF(MINUTE, DIALDATETIME ,GETDATE()) < 5 ) INSERT INTO NowDialing (NUMBER, USERID, COMPANYID, DIALDATETIME ) VALUES ( :number, :userId, :companyId, :dialDateTime) ";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // update returns the number of inserted rows: 1 when the insert ran, 0 when another user's
        // recent entry blocked it, which becomes false.
        final Integer validation = jdbcTemplateNamed.update(query, mapParams);
        return Boolean.TRUE.equals(validation > 0);
    }

    @Override
    public NowDialingEntity getNowDialing(final Long number, final Integer userId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("number", number);
        mapParams.addValue("userId", userId);
        // Returns the most recent entry for the number made by a different user within the last
        // five minutes, the same window addNowDialing checks, or null when there is none.
        final String query = "SELECT top 1 * FROM NowDialing WHERE NUMBER = :number AND USERID <> :userId AND DATEDIFF(MINUTE, DIALDATETIME ,GETDATE()) < 5 ORDER BY DIALDATETIME DESC";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            return jdbcTemplateNamed.queryForObject(
                    query,
                    mapParams,
                    (resultSet, rowNum) -> NowDialingEntity.builder()
                            .companyId(resultSet.getInt("COMPANYID"))
                            .number(resultSet.getInt("NUMBER"))
                            .userId(resultSet.getInt("USERID"))
                            .dialDateTime(resultSet.getTime("DIALDATETIME"))
                            .build());
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public boolean doesAuthenticatedUserHasPermission(final String pageId,
            final Integer viewerUserId, final Integer siteId) {
        boolean result = false;
        // The viewer's write level for the page decides the check: level 3 needs the site among
        // the viewer's authorized sites, level 5 needs the site's company among the authorized
        // companies, level 6 is always allowed, and any other level is refused.
        final Integer write = permissionsRepository.getUserPermissionByUserIdAndPageId(viewerUserId, pageId).getWriteF();
        if (write == 3) {
            if (siteRepository.getUserAuthorizedSites(viewerUserId).contains(siteId)) {
                result = true;
            }
        } else if (write == 5) {
            if (companyRepository.getUserAuthorizedCompanies(viewerUserId)
                    .contains(siteUtilityRepository.getCompanyIdOfSite(siteId).intValue())) {
                result = true;
            }
        } else if (write == 6) {
            result = true;
        }
        return result;
    }

    @Override
    public List<UserEntity> getUserByPageIdAndWriteF(final String pageId, final int permission) {
        // Returns active users whose profile has a right on the given page with exactly this
        // WRITEF value; SELECT * spans all joined tables, but only name, e-mail and title are
        // mapped.
        final String query = "SELECT * FROM Rights AS r WITH (NOLOCK) INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID WHERE  p.PAGEID = :pageId and r.WRITEF = :permission and u.STATUS = '1'";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("pageId", pageId);
        mapParams.addValue("permission", permission);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                    (resultSet, rowNum) -> UserEntity.builder()
                            .firstName(resultSet.getString("FIRSTNAME")
                                    .trim())
                            .email(resultSet.getString("EMAIL") != null
                                    ? resultSet.getString("EMAIL").trim()
                                    : resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE") != null
                                    ? resultSet.getString("TITLE").trim()
                                    : resultSet.getString("TITLE"))
                            .build());
    }

    @Override
    public List<UserEntity> getUserByPageIdAndReadF(final String pageId, final int permission) {
        // Same join as getUserByPageIdAndWriteF but matches on READF, and also maps locale and
        // user id; null text columns stay null instead of being trimmed.
        final String query = "SELECT * FROM Rights AS r WITH (NOLOCK) INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID WHERE  p.PAGEID = :pageId and r.READF = :permission and u.STATUS = '1'";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("pageId", pageId);
        mapParams.addValue("permission", permission);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                    (resultSet, rowNum) -> UserEntity.builder()
                            .firstName(resultSet.getString("FIRSTNAME") != null
                                    ? resultSet.getString("FIRSTNAME").trim()
                                    : resultSet.getString("FIRSTNAME"))
                            .email(resultSet.getString("EMAIL") != null
                                    ? resultSet.getString("EMAIL").trim()
                                    : resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE") != null
                                    ? resultSet.getString("TITLE").trim()
                                    : resultSet.getString("TITLE"))
                            .locale(resultSet.getString("LOCALE") != null
                                    ? resultSet.getString("LOCALE").trim()
                                    : resultSet.getString("LOCALE"))
                            .userId(resultSet.getInt("USERID"))
                            .build());
    }

    @Override
    public int deleteUserById(final int userId) {
        // The signed-in user from the request context is recorded as the one who made the change.
        final User user = ContextManager.get().getUser();
        // Returns 0 when the user is not active. Otherwise it deactivates the user, closes their
        // active extensions, sets their TYPE 3 numbers to -1, deactivates mobile tokens and hunt
        // memberships, and runs SP_CONCATALLOFCOLUMNS. A cursor then walks the user's GSM lines:
        // each is copied to GSMLinesHistory, then kept with USERID 0 if its LASTSEEN equals the
        // company's latest CurrentTariffs date, else deleted, and a 'terminate' entry is written
        // to GSMLogs. The final SELECT returns 1.
        final String query = "DECLARE @saver bigint; DECLARE @deletedUserId bigint; SET @saver = :saver; SET @deletedUserId = :deleteUserId; IF NOT EXISTS (SELECT * FROM Users WHERE USERID = @deletedUserId AND STATUS = 1) BEGIN SELECT 0 AS RESULT END ELSE BEGIN UPDATE Users SET STATUS = 0,UPDATEDBY = @saver,UPDATEDON = GETDATE() WHERE USERID = @deletedUserId AND STATUS = 1 UPDATE Userextension SET ENDDATE = GETDATE(), STATUS = 0 WHERE USERID = @deletedUserId AND STATUS = 1 UPDATE Telnumbers SET TYPE = -1 WHERE USERID = @deletedUserId AND TYPE = 3 UPDATE Mobiletoken SET STATUS = 0 WHERE USERID = @deletedUserId AND STATUS = 1 UPDATE HuntMembers SET STATUS = 0, DELETEUSERID = @saver, DELETEDATETIME = GETDATE() WHERE USERID = @deletedUserId AND STATUS = 1 EXEC SP_CONCATALLOFCOLUMNS @deletedUserId; DECLARE gsm_cursor CURSOR FOR SELECT GSMNO FROM AllGSMLines WHERE USERID = @deletedUserId; OPEN gsm_cursor; DECLARE @gsmno varchar(50); FETCH NEXT FROM gsm_cursor INTO @gsmno; WHILE @@FETCH_STATUS = 0 BEGIN IF EXISTS (SELECT 1 FROM AllGSMLines WHERE GSMNO = @gsmno AND USERID = @deletedUserId) BEGIN INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)  SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, GETDATE(),LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,GETDATE() FROM AllGSMLines WHERE GSMNO = @gsmno AND USERID = @deletedUserId; DECLARE @companyid INT = (SELECT COMPANYID FROM AllGSMLines WITH(NOLOCK) WHERE GSMNO = @gsmno AND USERID = @deletedUserId); DECLARE @lastSeen DATETIME = (SELECT LASTSEEN FROM AllGSMLines WITH(NOLOCK) WHERE GSMNO = @gsmno AND USERID = @deletedUserId); DECLARE @lastCurrentDate DATETIME = (SELECT MAX(DATE) FROM CurrentTariffs WITH(NOLOCK) WHERE COMPANYID = @companyid); IF @lastSeen = @lastCurrentDate BEGIN UPDATE AllGSMLines SET USERID = 0, FIRSTSEEN = GETDATE() WHERE GSMNO = @gsmno AND USERID = @deletedUserId; END ELSE BEGIN DELETE FROM AllGSMLines WHERE GSMNO = @gsmno AND USERID = @deletedUserId; END END INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) VALUES (@gsmno, GETDATE(), @saver, 'terminate', 'phonebook'); FETCH NEXT FROM gsm_cursor INTO @gsmno; END; CLOSE gsm_cursor; DEALLOCATE gsm_cursor; SELECT 1 AS RESULT END;";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("deleteUserId", userId);
        mapParams.addValue("saver", user.getUserId());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            // The single RESULT value from the batch is read as the return; no row or a null value
            // falls back to 0.
            return jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return 0;
        }
    }

    @Override
    public boolean isUsernameEmpty(final Integer userId) {
        final String query = "SELECT USERNAME FROM Users WHERE USERID= :userId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        Object userName;
        try {
            // Reading as Object avoids a conversion step, so a null USERNAME arrives as null and
            // is handled below.
            userName = jdbcTemplateNamed.queryForObject(query, mapParams, Object.class);
        } catch (final EmptyResultDataAccessException e) {
            return false;
        }
        // True when the stored name is null or only whitespace; an unknown user gives false, not
        // true.
        return (userName == null) || userName.toString().trim().equals("");
    }

    @Override
    public void giveAuthorizationToUser(final AuthorizeUserRequest request,
            final String password, final Integer viewerUserId) {
        // Sets login name, profile and a database-hashed password in one statement and stamps the
        // viewer as the updater; the number of rows changed is not returned.
        final String query = "UPDATE Users SET USERNAME = :userName , PROFILEID = :profileId , PASSWORD = CONVERT(varbinary(255), pwdencrypt(:password)), UPDATEDON = getdate() , UPDATEDBY = :updatedBy WHERE USERID = :userId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userName", request.getUserName());
        mapParams.addValue("profileId", request.getProfileId());
        mapParams.addValue("password", password);
        mapParams.addValue("updatedBy", viewerUserId);
        mapParams.addValue("userId", request.getUserId());
        getLogger().debug("QUERY:: " + query);
        jdbcTemplateNamed.update(query, mapParams);
    }

    @Override
    public User getUserInfoByIdWithoutOrganization(final Integer userId) {
        // Reads only the Users table, so unlike getUserInfoById it returns users whose site or
        // company rows are missing; companyId is left unset.
        final String query = "SELECT Users.USERID, Users.FIRSTNAME, Users.USERNAME, Users.EMAIL, Users.TITLE, Users.PROFILEID, Users.LOCALE, Users.DIALCODE, Users.DEFAULTSITEID, Users.DEFAULTDEPARTMENTID, Users.STATUS FROM Users WHERE USERID = :userId ";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        final List<User> users = jdbcTemplateNamed.query(query,
                mapParams,
                    (resultSet, rowNum) -> User.builder()
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .userName(resultSet.getString("USERNAME"))
                            .mail(resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE"))
                            .profileId(resultSet.getInt("PROFILEID"))
                            .locale(resultSet.getString("LOCALE"))
                            .dialCode(resultSet.getInt("DIALCODE"))
                            .siteId(resultSet.getInt("DEFAULTSITEID"))
                            .departmentId(resultSet.getInt("DEFAULTDEPARTMENTID"))
                            .status(resultSet.getInt("STATUS"))
                            .build()
        );
        return users.stream().findFirst().orElse(null);
    }

    @Override
    public Integer getPermissionLevelToExecuteOverUser(final String pageId,
            final Integer operatingUserId, final Integer operandUserId, final boolean isWrite) {

        // The operating user's level for the page comes from the read or write flag, chosen by
        // isWrite.
        final Integer permissionLevel = getPermissionLevel(pageId, operatingUserId, isWrite);
        // The operand is loaded without joins so its site and department ids are available even
        // when organization rows are missing.
        final User operandUser = getUserInfoByIdWithoutOrganization(operandUserId);
        // Each branch returns its own level only when the scope check passes; every failed check,
        // and any level not listed, falls through to UNAUTHORIZED.
        if (permissionLevel.equals(PermissionTypeEnums.USER.getValue())) {
            // At user level the operator may act only on their own record.
            if (operatingUserId.equals(operandUserId)) {
                return PermissionTypeEnums.USER.getValue();
            }
        } else if (permissionLevel.equals(PermissionTypeEnums.DEPARTMENT.getValue())) {
            if (departmentRepository.getUserAuthorizedDepartments(operatingUserId)
                    .contains(operandUser.getDepartmentId())) {
                return PermissionTypeEnums.DEPARTMENT.getValue();
            }
        } else if (permissionLevel.equals(PermissionTypeEnums.SITE.getValue())) {
            if (siteRepository.getUserAuthorizedSites(operatingUserId).contains(operandUser.getSiteId())) {
                return PermissionTypeEnums.SITE.getValue();
            }
        } else if (permissionLevel.equals(PermissionTypeEnums.UNIT.getValue())) {
            // The unit level needs the operand inside both an authorized site and an authorized
            // department.
            if (siteRepository.getUserAuthorizedSites(operatingUserId).contains(operandUser.getSiteId())) {
                if (departmentRepository.getUserAuthorizedDepartments(operatingUserId)
                        .contains(operandUser.getDepartmentId())) {
                    return PermissionTypeEnums.UNIT.getValue();
                }
            }
        } else if (permissionLevel.equals(PermissionTypeEnums.COMPANY.getValue())) {
            // Company level compares the company owning the operand's default site with the
            // operator's authorized companies.
            if (companyRepository.getUserAuthorizedCompanies(operatingUserId)
                    .contains(siteUtilityRepository.getCompanyIdOfSite(operandUser.getSiteId()).intValue())) {
                return PermissionTypeEnums.COMPANY.getValue();
            }
        } else {
            if (permissionLevel.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())) {
                return PermissionTypeEnums.ADMINISTRATOR.getValue();
            }
        }
        return PermissionTypeEnums.UNAUTHORIZED.getValue();
    }

    @Override
    public boolean getPermissionLevelToExecuteOverUser(final int permission, final User user, final List<Integer> authorizedCompanyList, final List<Integer> authorizedSiteList, final List<Integer> authorizedDepartmentList) {
        // Levels 2 to 5 test the user's department, site, both, or company against the given
        // lists, 6 always passes, and every other value, including 1, is refused. Example: level 4
        // with the user's site authorized but department not gives false.
        switch (permission) {
            case 2:
                return authorizedDepartmentList.contains(user.getDepartmentId());
            case 3:
                return authorizedSiteList.contains(user.getSiteId());
            case 4:
                return authorizedSiteList.contains(user.getSiteId()) && authorizedDepartmentList.contains(user.getDepartmentId());
            case 5:
                return authorizedCompanyList.contains(user.getCompanyId());
            case 6:
                return true;
        }
        return false;
    }

    @Override
    public boolean getPermissionLevelToExecute(final int permission, final User user, final List<Integer> authorizedCompanyList, final List<Integer> authorizedSiteList, final List<Integer> authorizedDepartmentList, final Integer userId) {
        // Same mapping as the overload above, plus level 1, which passes only when userId equals
        // the user's own id.
        switch (permission) {
            case 1:
                return userId.equals(user.getUserId());
            case 2:
                return authorizedDepartmentList.contains(user.getDepartmentId());
            case 3:
                return authorizedSiteList.contains(user.getSiteId());
            case 4:
                return authorizedSiteList.contains(user.getSiteId()) && authorizedDepartmentList.contains(user.getDepartmentId());
            case 5:
                return authorizedCompanyList.contains(user.getCompanyId());
            case 6:
                return true;
        }
        return false;
    }

    private Integer getPermissionLevel(final String pageId, final Integer operatingUserId, final boolean isWrite) {
        // Both branches fetch the same permission record; only the flag read from it differs.
        return isWrite ? permissionsRepository.getUserPermissionByUserIdAndPageId(operatingUserId, pageId).getWriteF()
                : permissionsRepository.getUserPermissionByUserIdAndPageId(operatingUserId, pageId).getReadF();
    }

    @Override
    public void insertUnifiedUndefinedUser(final String siteName, final Integer siteId, final String undefinedString,
            final Integer viewerUserId) {
        // OUTPUT Inserted.USERID makes the INSERT return the new id as a row, which queryForObject
        // reads. The user is active with department 0, profile 0 and UPDATETYPE 0.
        final String query = "INSERT INTO Users (FIRSTNAME,STATUS,DEFAULTSITEID,DEFAULTDEPARTMENTID, SHAREDINDEX,PROFILEID,UPDATEDON,UPDATEDBY,UPDATETYPE) OUTPUT Inserted.USERID VALUES (:userName,1,:siteId,0,1,0,getdate(),:viewerUserId,0)";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        // The name takes the form "*" + site name + " - " + given text, for example "*North -
        // Undefined", the same star-prefixed form other methods rewrite.
        mapParams.addValue("userName", "*".concat(siteName).concat(" - ").concat(
            undefinedString));
        mapParams.addValue("viewerUserId", viewerUserId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        final Long id = jdbcTemplateNamed.queryForObject(query, mapParams, Long.class);
        // Runs after the insert because it needs the generated id; the site then points at this
        // user as its unified undefined user.
        final String query2 = "UPDATE Sites SET UNIFIEDUNDEFINEDUSERID = :userId WHERE SITEID = :siteId";
        mapParams.addValue("userId", id);
        getLogger().debug("QUERY:: " + query2);
        getLogger().debug(getParameterString(mapParams));
        jdbcTemplateNamed.update(query2, mapParams);
    }

    @Override
    public void setExtensionsOnSiteInsert(final SiteEntity site, final Integer siteId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extEnd", site.getExtEnd());
        mapParams.addValue("extStart", site.getExtStart());
        mapParams.addValue("siteId", siteId);
        mapParams.addValue("siteName", site.getSiteName());
        // The star-prefixed site name is used for renaming users in the non-unified branch; the
        // PBX id list is expanded by Spring into the IN clause.
        mapParams.addValue("starredSiteName", "*" + site.getSiteName());
        mapParams.addValue("pbxs", site.getPbxIDList());
        if (site.getUnifiedUnDefinedUser()) {
            // try_parse turns non-numeric extensions into NULL, so they never fall inside BETWEEN.
            // Users owning TYPE 0 extensions in the range on the listed PBXs are deactivated
            // first, then those extensions are reassigned to the site's unified undefined user and
            // moved to the site.
            final String query = "UPDATE Users SET STATUS = 0 , UPDATEDON = GETDATE() WHERE USERID IN (SELECT USERID FROM Userextension WHERE TYPE = 0 AND PBXID IN (:pbxs) AND (try_parse(Userextension.EXTENSION AS bigint)) BETWEEN :extStart AND :extEnd); UPDATE Userextension SET USERID = (SELECT TOP 1 UNIFIEDUNDEFINEDUSERID FROM Sites WHERE SITEID = :siteId ), SITEID = :siteId WHERE USERID IN (SELECT USERID FROM Userextension WHERE TYPE = 0 AND PBXID IN (:pbxs) AND (try_parse(Userextension.EXTENSION AS bigint)) BETWEEN :extStart AND :extEnd)";
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            jdbcTemplateNamed.update(query, mapParams);
        } else {
            // Moves matching TYPE 0 extensions to the site, then renames their users by replacing
            // the text before the first '-' with the starred site name: with site "New", "*Old -
            // 120" keeps "- 120" and becomes "*New- 120".
            final String query = "UPDATE Userextension SET SITEID=:siteId WHERE USERID IN (SELECT USERID FROM Userextension WHERE TYPE = 0 AND PBXID IN (:pbxs) AND (try_parse(Userextension.EXTENSION AS bigint)) BETWEEN :extStart AND :extEnd); UPDATE Users SET DEFAULTSITEID = :siteId, FIRSTNAME = :starredSiteName  + (SUBSTRING(FIRSTNAME,charindex('-',FIRSTNAME),LEN(FIRSTNAME))) WHERE USERID IN (SELECT USERID FROM Userextension WHERE TYPE = 0 AND PBXID IN (:pbxs) AND (try_parse(Userextension.EXTENSION AS bigint)) BETWEEN :extStart AND :extEnd)";
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            jdbcTemplateNamed.update(query, mapParams);
        }
    }

    @Override
    public void changeUnifiedUsername(final String currentName, final String desiredName, final Long siteId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("currentName", currentName);
        mapParams.addValue("desiredName", desiredName);
        mapParams.addValue("siteId", siteId);
        // Replaces the "*current" prefix with "*desired" inside FIRSTNAME for UPDATETYPE 0 users
        // whose default site is this one; other text in the name is kept.
        jdbcTemplateNamed.update("UPDATE Users SET FIRSTNAME = REPLACE( FIRSTNAME,'*' + :currentName,'*' + :desiredName), UPDATEDON = getdate() where FIRSTNAME like '%*' + :currentName + '%' and UPDATETYPE=0 and DEFAULTSITEID=:siteId", mapParams);
    }

    @Override
    public void setInactiveUnifiedUndefined(final SiteEntity site) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", site.getSiteId());
        // ISNULL makes the lookup return 0 when the site has no UPDATETYPE 0 user, so the updates
        // below then match USERID 0.
        final Integer userId = jdbcTemplateNamed.queryForObject("SELECT ISNULL((SELECT USERID FROM Users WHERE UPDATETYPE=0 and DEFAULTSITEID=:siteId),0)", mapParams, Integer.class);
        mapParams.addValue("userId", userId);
        // Deactivates the user and all of their extensions in one batch.
        jdbcTemplateNamed.update("UPDATE Users SET STATUS= 0 , UPDATEDON=getdate() WHERE USERID=:userId; UPDATE Userextension SET STATUS=0 WHERE USERID=:userId", mapParams);
    }

    @Override
    public void setActiveUnifiedUndefined(final String pbxs, final String extStart, final String extEnd,
            final Long siteId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        mapParams.addValue("extStart", extStart);
        mapParams.addValue("extEnd", extEnd);
        mapParams.addValue("pbxs", pbxs);
        // Same two statements as the unified branch of setExtensionsOnSiteInsert: deactivate the
        // current owners of TYPE 0 extensions in range, then hand those extensions to the site's
        // unified undefined user.
        jdbcTemplateNamed.update("Update Users SET STATUS=0 , UPDATEDON=GETDATE() where USERID in (select USERID from Userextension  where TYPE=0 and PBXID in (:pbxs) and (try_parse(Userextension.EXTENSION as bigint)) between :extStart and :extEnd);Update Userextension SET USERID=(Select TOP 1 UNIFIEDUNDEFINEDUSERID from Sites where SITEID= :siteId ) , SITEID= :siteId where USERID in (select USERID from Userextension  where TYPE=0 and PBXID in (:pbxs) and (try_parse(Userextension.EXTENSION as bigint)) between :extStart and :extEnd)", mapParams);
    }

    @Override
    public Integer getCompanyIdOfGivenUserId(final Integer userId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        try {
            // The company comes from the user's default site; any failure, including no row,
            // becomes -1.
            return jdbcTemplateNamed.queryForObject("select COMPANYID from Sites s inner join Users u on u.DEFAULTSITEID=s.SITEID where USERID=:userId", mapParams, Integer.class);
        } catch (final Exception e) {
            return -1;
        }
    }

    @Override
    public void editUndefinedUsersAndExtensions(final SiteEntity site, final Integer viewerUserId, final Integer siteId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("viewerUserId", viewerUserId);
        mapParams.addValue("pbxId", site.getPbxIDList());
        mapParams.addValue("siteId", siteId);
        // The range bounds are parsed here, so a non-numeric start or end throws
        // NumberFormatException before any SQL runs.
        mapParams.addValue("extStart", Integer.parseInt(site.getExtStart()));
        mapParams.addValue("extEnd", Integer.parseInt(site.getExtEnd()));
        mapParams.addValue("firstName", "*".concat(site.getSiteName()).concat(" - "));
        // Moves TYPE 0 extensions in range on the listed PBXs to the site, then renames their
        // UPDATETYPE 0 users to "*" + site name + " - " + one of their extensions: site "North"
        // and extension 120 give "*North - 120". The second statement also stamps the viewer and
        // the new default site.
        final String sql = "UPDATE Userextension SET SITEID = :siteId WHERE PBXID in (:pbxId) and TRY_PARSE(EXTENSION AS BIGINT) BETWEEN :extStart AND :extEnd AND TYPE= 0; UPDATE Users SET UPDATEDBY = :viewerUserId , UPDATEDON = GETDATE() , DEFAULTSITEID = :siteId , FIRSTNAME = CONCAT(:firstName, (SELECT TOP 1 EXTENSION FROM Userextension where Userextension.USERID=Users.USERID)) WHERE USERID IN (SELECT USERID FROM Users WHERE USERID IN (SELECT USERID FROM Userextension WHERE PBXID in (:pbxId) and TRY_PARSE(EXTENSION AS BIGINT) BETWEEN :extStart AND :extEnd) AND UPDATETYPE=0)";
        jdbcTemplateNamed.update(sql, mapParams);
    }

    @Override
    public Integer getProfileIdById(final Integer userId) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", userId);
        try {
            // Returns the user's PROFILEID, or null when the id is unknown.
            return jdbcTemplateNamed.queryForObject("SELECT PROFILEID FROM Users WHERE USERID=:userId", map, Integer.class);
        } catch (final EmptyResultDataAccessException e) {
            return null;
        }

    }

    @Override
    public boolean getSubordinates(final Integer userId) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", userId);
        try {
            // True when at least one active user names this user as DEFAULTBOSSID.
            return jdbcTemplateNamed.queryForObject("Select count(*) from Users where STATUS=1 AND DEFAULTBOSSID = :userId", map, Integer.class) > 0;
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return false;
        }

    }

    @Override
    public List<LoginCheckModel> checkUserSession(final String userName) {
        // Counts open sessions (no LOGOUTDATETIME) per application for the active users with this
        // user name; an unknown name gives an empty list.
        final String query = "SELECT [APPLICATION], COUNT([APPLICATION]) AS SESSIONCOUNT " +
                "FROM UserLogin " +
                "WHERE USERID IN (SELECT USERID FROM Users WHERE USERNAME = :userName AND STATUS = 1) AND LOGOUTDATETIME IS NULL " +
                "GROUP BY [APPLICATION]";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userName", userName);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        try {
            return jdbcTemplateNamed.query(query, parameters, (resultSet, rowNum) ->
                    LoginCheckModel.builder()
                            .application(resultSet.getString("APPLICATION"))
                            .sessionCount(resultSet.getInt("SESSIONCOUNT"))
                            .build()
            );
        } catch (final EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Turns the id lists under "huntMemberFiltered" into extra AND clauses for getHuntMembersById:
     * site ids [3, 5] become " AND ux.SITEID IN (3,5 ) ", and likewise for company, department and
     * user. The ids are Integers joined as text, and the aliases ux, s and HM must exist in the
     * caller's query.
     */
    private StringBuilder getFilteredOrgs(final Map<String, Map<String, List<Integer>>> orgFiltered) {
        final StringBuilder filterSite = new StringBuilder();
        final StringBuilder filterCompany = new StringBuilder();
        final StringBuilder filterDepartment = new StringBuilder();
        final StringBuilder filterUser = new StringBuilder();
        final StringBuilder filterQuery = new StringBuilder();

        // When the outer entry exists, all four keys "site", "company", "department" and "user"
        // must be present, since size() is called on each list; an absent outer entry yields an
        // empty fragment.
        if (Objects.nonNull(orgFiltered.get("huntMemberFiltered"))) {
            if (orgFiltered.get("huntMemberFiltered").get("site").size() > 0) {
                final List<Integer> ids = orgFiltered.get("huntMemberFiltered").get("site");

                if (ids.size() > 0) {
                    // Writes a comma before every id except the first, so one id gives "7" and
                    // three give "7,8,9".
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > 0) {
                            filterSite.append(",");
                        }
                        filterSite.append(ids.get(i).toString());
                    }
                }
            }
            if (orgFiltered.get("huntMemberFiltered").get("company").size() > 0) {
                final List<Integer> ids = orgFiltered.get("huntMemberFiltered").get("company");

                if (ids.size() > 0) {
                    for (int i = 0; i < ids.size(); i++) {

                        if (i > 0) {
                            filterCompany.append(",");
                        }
                        filterCompany.append(ids.get(i).toString());
                    }
                }
            }
            if (orgFiltered.get("huntMemberFiltered").get("department").size() > 0) {
                final List<Integer> ids = orgFiltered.get("huntMemberFiltered").get("department");
                if (ids.size() > 0) {
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > 0) {
                            filterDepartment.append(",");
                        }
                        filterDepartment.append(ids.get(i).toString());
                    }
                }
            }

            if (orgFiltered.get("huntMemberFiltered").get("user").size() > 0) {
                final List<Integer> ids = orgFiltered.get("huntMemberFiltered").get("user");

                if (ids.size() > 0) {
                    for (int i = 0; i < ids.size(); i++) {

                        if (i > 0) {
                            filterUser.append(",");
                        }
                        filterUser.append(ids.get(i).toString());
                    }
                }
            }
        }
        // Each clause is added only when its builder is non-empty, so an empty list adds no
        // filter.
        filterQuery.append((Objects.nonNull(filterSite) && !filterSite.isEmpty())
                        ? (" AND ux.SITEID IN (" + filterSite + " ) ") : "")
                .append((Objects.nonNull(filterCompany) && !filterCompany.isEmpty())
                        ? (" AND s.COMPANYID IN (" + filterCompany + " ) ") : "")
                .append((Objects.nonNull(filterDepartment) && !filterDepartment.isEmpty())
                        ? (" AND ux.DEPARTMENTID IN (" + filterDepartment + " ) ") : "")
                .append((Objects.nonNull(filterUser) && !filterUser.isEmpty())
                        ? (" AND HM.USERID IN ( " + filterUser + " ) ") : "");
        return filterQuery;
    }

    @Override
    public List<HuntMembers> getHuntMembersById(final Long huntId, final Map<String, Map<String, List<Integer>>> orgFiltered) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("huntId", huntId);
        // The filter fragment is spliced into the SQL text, not bound as a parameter.
        final String filters = getFilteredOrgs(orgFiltered).toString();

        // Userextension is joined per member, which can repeat rows; ROW_NUMBER over user and
        // extension keeps only the newest membership row per pair. LAST24, LAST30 and TODAY add
        // incoming and internal call counts for this hunt group over the last 24 hours, 30 days
        // and since midnight. LOGINSTATUS is 1 with any open session, and MANAGEMEMBERS is 1 when
        // the hunt's PBX has address, user name and password set. Rows are sorted by LAST30,
        // busiest first.
        final String query = "SELECT * FROM (SELECT U.USERID, U.FIRSTNAME, HM.EXTENSION, HM.CREATEUSERID, HM.CREATEDATETIME, ISNULL(TITLE,'') AS TITLE, (SELECT SITENAME FROM Sites WITH (NOLOCK) WHERE SITEID IN (SELECT DEFAULTSITEID FROM USERS WHERE USERID = U.USERID)) AS SITE, (SELECT COMPANYID FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM USERS WHERE USERID = U.USERID)) as COMPANYID, (SELECT DISTINCT SITEID FROM Userextension WITH (NOLOCK) WHERE SITEID IN( SELECT DEFAULTSITEID FROM USERS WHERE USERID = U.USERID )) AS SITEID, (SELECT DEPARTMENTNAME FROM  Department WITH (NOLOCK) WHERE DEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM USERS WHERE USERID = U.USERID)) AS DEPARTMENT, ((SELECT COUNT(*) FROM Incomingcalls INC WITH (NOLOCK) WHERE INC.USERID = U.USERID AND HUNTGROUPID=HM.HUNTID AND STARTDATETIME> DATEADD(HH, -24, GETDATE())) + (SELECT COUNT(*) FROM Internalcalls INTE WITH (NOLOCK) WHERE INTE.ENDUSERID = U.USERID AND HUNTGROUPID=HM.HUNTID AND STARTDATETIME> DATEADD(HH, -24, GETDATE()))) AS LAST24, ((SELECT COUNT(*) FROM Incomingcalls INC WITH (NOLOCK) WHERE INC.USERID = U.USERID AND HUNTGROUPID=HM.HUNTID AND STARTDATETIME> DATEADD(DD, -30, GETDATE())) + (SELECT COUNT(*) FROM Internalcalls INTE WITH (NOLOCK) WHERE INTE.ENDUSERID = U.USERID AND HUNTGROUPID=HM.HUNTID AND STARTDATETIME> DATEADD(DD, -30, GETDATE()))) AS LAST30, ((SELECT COUNT(*) FROM Incomingcalls INC WITH (NOLOCK) WHERE INC.USERID = U.USERID AND HUNTGROUPID=HM.HUNTID AND STARTDATETIME> CAST(GETDATE() AS DATE)) + (SELECT COUNT(*) FROM Internalcalls INTE WITH (NOLOCK) WHERE INTE.ENDUSERID = U.USERID AND HUNTGROUPID=HM.HUNTID AND STARTDATETIME> CAST(GETDATE() AS DATE))) AS TODAY, CASE WHEN (SELECT COUNT(*) FROM UserLogin UL WHERE UL.USERID = HM.USERID AND UL.LOGOUTDATETIME IS NULL) > 0 THEN 1 ELSE 0 END AS LOGINSTATUS, (SELECT CASE WHEN ADDRESS IS NOT NULL AND USERNAME IS NOT NULL AND PASSWORD IS NOT NULL THEN 1 ELSE 0 END NULLCONTROL FROM Pbxs where ID = (Select top 1 PBXID FROM Userextension WHERE USERID = :huntId)) AS MANAGEMEMBERS, HM.STATUS, HM.LASTSUSPENDDATETIME, HM.LASTSUSPENDUSERID, HM.REACTIVATEAT, ROW_NUMBER() OVER (PARTITION BY HM.USERID,HM.EXTENSION " +
                "ORDER BY HM.CREATEDATETIME DESC) " +
                "AS ROWNUMBER FROM HuntMembers HM WITH (NOLOCK) LEFT JOIN USERS U ON HM.USERID=U.USERID LEFT JOIN Userextension ux ON HM.USERID = ux.USERID LEFT JOIN Sites s on s.SITEID = ux.SITEID WHERE U.STATUS = 1 AND HM.STATUS > 0 AND HUNTID = :huntId "
                + filters + "  ) A WHERE ROWNUMBER = 1 ORDER BY LAST30 DESC ";
        try {
            getLogger().debug("QUERY::" + query);
            return jdbcTemplateNamed.query(query, parameters, (resultSet, rowNum) ->
                    HuntMembers.builder()
                            .loginStatus(resultSet.getShort("LOGINSTATUS"))
                            .userId(resultSet.getLong("USERID"))
                            .firstName(resultSet.getString("FIRSTNAME"))
                            .extension(resultSet.getString("EXTENSION"))
                            .title(resultSet.getString("TITLE"))
                            .siteName(resultSet.getString("SITE"))
                            .siteId(resultSet.getInt("SITEID"))
                            .companyId(resultSet.getInt("COMPANYID"))
                            .departmentName(resultSet.getString("DEPARTMENT"))
                            .createdBy(resultSet.getShort("CREATEUSERID"))
                            .createDate(resultSet.getTimestamp("CREATEDATETIME").toLocalDateTime())
                            .last24Hours(resultSet.getInt("LAST24"))
                            .last30Days(resultSet.getLong("LAST30"))
                            .today(resultSet.getInt("TODAY"))
                            .status(resultSet.getShort("STATUS"))
                            .manageMembers(resultSet.getShort("MANAGEMEMBERS"))
                            .editDate(resultSet.getObject("LASTSUSPENDDATETIME") == null ? null : resultSet.getTimestamp("LASTSUSPENDDATETIME").toLocalDateTime())
                            .editedBy(resultSet.getObject("LASTSUSPENDUSERID") == null ? null : resultSet.getInt("LASTSUSPENDUSERID"))
                            .reactivateAt(resultSet.getObject("REACTIVATEAT") == null ? null : resultSet.getTimestamp("REACTIVATEAT").toLocalDateTime())
                            .build()
            );
        } catch (final EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public void deleteFromPbxByhuntId(final Long huntId) {
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("huntId", huntId);
        // Hard-deletes the hunt's member rows whose PBX is null or differs from the PBX of the
        // hunt's first active extension.
        namedParameterJdbcTemplate.update("DELETE FROM HuntMembers WHERE " +
                        "HUNTID = :huntId AND (PBXID != (SELECT TOP 1 PBXID FROM Userextension WHERE USERID=:huntId AND STATUS=1) OR PBXID IS NULL) ",
                mapParams);
    }

    @Override
    public Map<String, Integer> getHuntMemberOrganizationInfo(final HuntMember request) {
        final MapSqlParameterSource myParams = new MapSqlParameterSource();
        myParams.addValue("huntId", request.getHuntId());
        myParams.addValue("huntExtension", request.getExtension());
        // Finds the site of the newest (by STARTDATE) extension row matching the member's
        // extension among users in this hunt, then that site's company.
        final String sql = "SELECT COMPANYID, SITEID FROM Sites WHERE " +
                "SITEID = (SELECT TOP 1 SITEID FROM Userextension WHERE EXTENSION = :huntExtension AND " +
                "USERID IN (SELECT USERID FROM HuntMembers WHERE EXTENSION = :huntExtension AND HUNTID= :huntId) ORDER BY STARTDATE DESC)";
        final Map<String, Integer> organization = new HashMap<>();
        // The row callback fills the map; with no match the map stays empty, so callers must
        // handle missing "SITEID" and "COMPANYID" keys.
        jdbcTemplateNamed.query(sql, myParams, rs -> {
            organization.put("SITEID", rs.getInt("SITEID"));
            organization.put("COMPANYID", rs.getInt("COMPANYID"));
        });
        return organization;
    }

    @Override
    public Boolean updateHunterStatus(final HuntMember request) throws UnprocessableEntityException {
        final LocalDateTime dateTime = LocalDateTime.now();
        final LocalDate date = LocalDate.now();
        // The locale for the error message comes from the signed-in user in the request context.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        final MapSqlParameterSource myParams = new MapSqlParameterSource();
        myParams.addValue("huntId", request.getHuntId());
        myParams.addValue("status", request.getStatus());
        myParams.addValue("huntExtension", request.getExtension());
        final StringBuilder query = new StringBuilder();
        query.append("UPDATE HuntMembers SET STATUS = :status ");

        // Status 2 also records who suspended the member and when.
        if(request.getStatus() == (short) 2){
            query.append(", LASTSUSPENDDATETIME = :lastSuspendDateTime, LASTSUSPENDUSERID = :lastSuspendUserId ");
            myParams.addValue("lastSuspendUserId", request.getLastSuspendUserId());
            myParams.addValue("lastSuspendDateTime", request.getLastSuspendDateTime());
        }

        // No suspend duration clears REACTIVATEAT; a value not matching any branch below leaves
        // REACTIVATEAT unchanged.
        if (Objects.isNull(request.getSuspendFor())) {
            query.append(" ,REACTIVATEAT = NULL " );
        }
        else if (request.getSuspendFor().contains("m")) {
            final String[] suspend = request.getSuspendFor().split(" ");
            final LocalDateTime suspendMin = dateTime.plusMinutes(Long.parseLong(suspend[0])).withNano(0);
            query.append(", REACTIVATEAT = :suspendMin ");
            myParams.addValue("suspendMin", suspendMin);
        }
        else if (request.getSuspendFor().contains("h")) {
            final String[] suspend = request.getSuspendFor().split(" ");
            // "2 h" sets REACTIVATEAT two hours from now.
            final LocalDateTime suspendHour = dateTime.plusHours(Long.parseLong(suspend[0])).withNano(0);
            query.append(", REACTIVATEAT = :suspendHour ");
            myParams.addValue("suspendHour", suspendHour);
        }
        else if (request.getSuspendFor().equals("nextday")) {
            // Reactivate at the start time of the member's next working day
            myParams.addValue("huntExtension", request.getExtension());
            final String worktimes = "SELECT STARTTIME, WORKDAYS FROM WorkTimes WHERE " +
                    "UnitType=1 AND UNITID in (SELECT USERID FROM Userextension WHERE EXTENSION= :huntExtension) ";
            // Each work-time row becomes a map with "value" holding STARTTIME and "text" holding
            // the comma-separated WORKDAYS list; only the first row is used.
            final List<Map<String, Object>> working = jdbcTemplateNamed.query(worktimes, myParams, (rs, rowNO)->
                    Stream.of(
                            new AbstractMap.SimpleEntry<>("value", rs.getString("STARTTIME")),
                            new AbstractMap.SimpleEntry<>("text", rs.getString("WORKDAYS"))
                    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
            );
            if (working.isEmpty()) {
                // An extension with no work-time row cannot be given a next working day, so the
                // update is refused with a localized message.
                throw new UnprocessableEntityException(bundle.getString("Invalid_extension"));
            }
            // WORKDAYS holds day numbers that are compared with DayOfWeek values, Monday 1 to
            // Sunday 7, and are expected in ascending order.
            final String[] workingDay =  working.get(0).get("text").toString().split(",");
            String time = working.get(0).get("value").toString();
            // STARTTIME is cut at its first '.', dropping the fractional part; a value without '.'
            // gives index -1 and substring throws.
            final int index = time.indexOf(".");
            time = time.substring(0, index);
            // When a later working day exists this week the loop finds it; otherwise the else
            // branch wraps to the first working day of next week.
            if(Integer.parseInt(workingDay[workingDay.length-1]) > dateTime.getDayOfWeek().getValue()) {
                final int value = dateTime.getDayOfWeek().getValue();
                // If today is a working day the next list entry is taken, which exists because the
                // last entry is later than today. Example with "1,2,3,4,5" on Wednesday (3): entry
                // 3 matches and entry 4 gives one day ahead. Entries before today are skipped; the
                // first later entry is used when today is not a working day.
                for (int i = 0; i < workingDay.length; i++) {
                    if (Integer.parseInt(workingDay[i]) == value) {
                        final int dif = Integer.parseInt(workingDay[i+1]) - dateTime.getDayOfWeek().getValue();
                        final LocalDate dated = date.plusDays(dif);
                        myParams.addValue("date", dated);
                        myParams.addValue("time", time);
                        // SQL Server adds the two datetimes, so the date with its midnight time
                        // plus the time cast onto the base date gives the date at that start time.
                        query.append(" ,REACTIVATEAT = CAST(:date as DATETIME) + CAST(:time as DATETIME) ");
                        query.append("WHERE HUNTID = :huntId AND EXTENSION = :huntExtension AND STATUS != 0 ");
                        // These branches finish the statement and run it themselves, so the shared
                        // WHERE appended at the end is not reached.
                        return jdbcTemplateNamed.update(query.toString(), myParams) > 0;
                    }
                    else if (Integer.parseInt(workingDay[i]) != value) {
                        if (Integer.parseInt(workingDay[i]) > value) {
                            final int dif = Integer.parseInt(workingDay[i]) - dateTime.getDayOfWeek().getValue();
                            final LocalDate dated = date.plusDays(dif);
                            myParams.addValue("date", dated);
                            myParams.addValue("time", time);
                            query.append(" ,REACTIVATEAT = CAST(:date as DATETIME) + CAST(:time as DATETIME) ");
                            query.append("WHERE HUNTID = :huntId AND EXTENSION = :huntExtension AND STATUS != 0 ");
                            return (jdbcTemplateNamed.update(query.toString(), myParams) > 0) ? true : false;
                        }
                    }
                }
            } else {
                // Counts the days to the first working day of next week: on Saturday (6) with
                // "1,2,3,4,5", 7 - 6 + 1 = 2 days ahead, Monday; on Friday (5) it gives 3.
                final int dif = 7 - dateTime.getDayOfWeek().getValue() + Integer.parseInt(workingDay[0]);
                final LocalDate dated = date.plusDays(dif);
                myParams.addValue("date", dated);
                myParams.addValue("time", time);
                query.append(" ,REACTIVATEAT = CAST(:date as DATETIME) + CAST(:time as DATETIME) ");
            }
        }
        // Only non-deleted memberships (STATUS not 0) of this hunt and extension are updated; true
        // when at least one row changed.
        query.append("WHERE HUNTID = :huntId AND EXTENSION = :huntExtension AND STATUS != 0 ");
        return jdbcTemplateNamed.update(query.toString(), myParams) > 0;
    }

    public String getHuntPilotPatternByHuntMember(final Long huntId) {
        final MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("huntId", huntId);
        try{
            // Returns the hunt's first active extension, or an empty string when it has none.
            return jdbcTemplateNamed.queryForObject("SELECT TOP 1 EXTENSION FROM Userextension WHERE USERID = :huntId AND STATUS = 1", parameterSource, String.class);
        } catch (final EmptyResultDataAccessException e) {
            return "";
        }
    }

    @Override
    public Boolean resetPasswordToLDAP(final Integer userId) {
        final MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("userId", userId);
        // Clears the stored password of an active user; true only when exactly one row changed.
        return jdbcTemplateNamed.update("UPDATE Users SET PASSWORD = NULL " +
                "WHERE USERID = :userId " +
                "AND STATUS = '1'", parameterSource) == 1;
    }

    @Override
    public Integer doesAddressExists(final Long huntId) {
        // Returns the TYPE of the PBX behind the hunt's first active extension when that PBX has
        // an address, or -1 when there is no such PBX or the address is null.
        final String query = "SELECT TYPE FROM Pbxs WHERE ID = (SELECT TOP 1 PBXID FROM Userextension WHERE USERID= :huntId AND STATUS = 1) AND ADDRESS IS NOT NULL";
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("huntId", huntId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        try {
            return namedParameterJdbcTemplate.queryForObject(query, param, Integer.class);
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return -1;
        }
    }

    @Override
    public boolean doesExtensionExists(final Long huntId, final String extension) {
        // Checks whether an active extension with this value exists on the same PBX as the hunt's
        // first active extension.
        final String query = "SELECT COUNT(*) FROM Userextension " +
                "WHERE  STATUS=1 AND EXTENSION = :extension " +
                "AND PBXID=(SELECT TOP 1 PBXID FROM Userextension WHERE STATUS=1 AND USERID = :huntId) ";
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("huntId", huntId);
        param.addValue("extension", extension);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        try {
            return namedParameterJdbcTemplate.queryForObject(query, param, Integer.class) > 0;
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public void addExtension(final Long huntId, final String extension) {
        final User user = ContextManager.get().getUser();
        // Positional insert, so the values must follow the HuntMembers column order: hunt id,
        // owner of the active extension on the hunt's PBX, status 1, now, creating user,
        // extension, PBX id, then five nulls. The creator is the signed-in user from the context.
        final String query = "INSERT INTO HuntMembers VALUES " +
                "(:huntId, (SELECT TOP 1 USERID FROM Userextension WHERE " +
                "EXTENSION = :extension AND STATUS = 1 AND " +
                "PBXID IN (SELECT TOP 1 PBXID FROM Userextension WHERE USERID= :huntId AND STATUS=1)), " +
                "1, getdate(), :userId , " +
                " :extension, (SELECT TOP 1 PBXID FROM Userextension WHERE USERID= :huntId AND STATUS=1), null,null,null,null,null) ";
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("huntId", huntId);
        param.addValue("extension", extension);
        param.addValue("userId", user.getUserId());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        namedParameterJdbcTemplate.update(query, param);
    }

    @Override
    public List<Integer> checkPrerequisite(final List<Integer> userIdList) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        // Returns the ids from the list whose profile has AUTOSUSPEND = 1 and who belong to at
        // least one hunt whose active extension sits on an active PBX with a non-empty address;
        // the LEFT JOINs plus the count let users with none drop out.
        final String query = "SELECT USERID FROM (SELECT Users.USERID, COUNT(Pbxs.ID) AS AVAIABLEPBXS," +
                " Profiles.AUTOSUSPEND" +
                " from Users" +
                " LEFT JOIN Profiles ON Users.PROFILEID = Profiles.PROFILEID" +
                " LEFT JOIN HuntMembers ON HuntMembers.USERID = Users.USERID" +
                " LEFT JOIN Userextension ON HuntMembers.HUNTID = Userextension.USERID AND Userextension.STATUS = 1" +
                " LEFT JOIN Pbxs ON Pbxs.ID = Userextension.PBXID AND Pbxs.STATUS = 1 AND Pbxs.ADDRESS != ''" +
                " WHERE Users.USERID IN (:userIdList) AND Profiles.AUTOSUSPEND = 1" +
                " GROUP BY Users.USERID, Profiles.AUTOSUSPEND) INNERQUERY" +
                " WHERE AVAIABLEPBXS > 0 ";
        param.addValue("userIdList", userIdList);
        getLogger().debug("QUERY ::" + query);
        return jdbcTemplateNamed.query(query,
                param,
                (resultSet, rowNum) -> resultSet.getInt("USERID")
        );
    }

    @Override
    public Integer suspendUserInApp(final List<Integer> userIdList) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final LocalDateTime logoutDate = LocalDateTime.now();
        param.addValue("userIdList", userIdList);
        param.addValue("logoutDate", logoutDate);
        // Suspends every hunt membership of the listed users, whatever its current status, and
        // records each member as their own suspender; returns the number of rows changed.
        final String query =" UPDATE HuntMembers SET STATUS = 2, " +
                "LASTSUSPENDDATETIME = :logoutDate, LASTSUSPENDUSERID = USERID " +
                " WHERE USERID IN (:userIdList); ";
        return jdbcTemplateNamed.update(query, param);
    }

    @Override
    public List<HuntMember> getHuntIdAndExtension(final List<Integer> userIdList) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userIdList", userIdList);
        // Returns every membership of the listed users, including deleted and suspended ones.
        final String query =" SELECT HUNTID, EXTENSION FROM HuntMembers " +
                "WHERE USERID IN (:userIdList) ";
        return jdbcTemplateNamed.query(query,
                param,
                (resultSet, rowNum) -> HuntMember.builder()
                        .huntId(resultSet.getLong("HUNTID"))
                        .extension(resultSet.getString("EXTENSION"))
                        .build()
        );
    }

    @Override
    public Integer deleteExtension(final HuntMember request) {
        final User user = ContextManager.get().getUser();
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", user.getUserId());
        param.addValue("extension", request.getExtension());
        param.addValue("huntId", request.getHuntId());
        // Soft-deletes only an active membership, stamping the signed-in user and the time;
        // returns the number of rows changed.
        final String query = "UPDATE HuntMembers SET STATUS = 0 , DELETEDATETIME = GETDATE(), " +
                "DELETEUSERID = :userId " +
                "WHERE EXTENSION = :extension AND HUNTID = :huntId AND STATUS = 1 ";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        return namedParameterJdbcTemplate.update(query, param);
    }

    @Override
    public Integer reportResultToNewReportLogsTable(final Map<String, Object> logParameters) {
        // Positional insert, so the named values must follow the NewReportingLogs column order;
        // the request time column is filled by getdate().
        final String query = "INSERT INTO NewReportingLogs VALUES(:userId, :userName, :parameters, :url," +
                "getdate(), :rights, :companyId, :siteId, :departmentId, :method, :urlParameters, :duration," +
                " :response, :httpStatus, :pbxName, :length, :api, :timestamp)";
        // The response is wrapped as a JSON object under the key "response"; an empty response is
        // stored as an empty string instead.
        final JSONObject response = new JSONObject();
        response.put("response", logParameters.get("response"));
        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("userId", logParameters.get("userId"));
        params.addValue("userName", logParameters.get("userName"));
        // "parameters" and "response" are read with toString(), so both map entries must be
        // present.
        params.addValue("parameters", logParameters.get("parameters").toString());
        params.addValue("url", logParameters.get("url"));
        params.addValue("rights", logParameters.get("rights"));
        params.addValue("companyId", logParameters.get("companyId"));
        params.addValue("siteId", logParameters.get("siteId"));
        params.addValue("departmentId", logParameters.get("departmentId"));
        params.addValue("urlParameters", "");
        params.addValue("response", logParameters.get("response").toString().isEmpty() ? "" : response.toString());
        params.addValue("httpStatus", logParameters.get("statusCodeFromCisco"));
        // The stored length is that of the raw response text, not of the JSON wrapper.
        params.addValue("length", logParameters.get("response").toString().length());
        params.addValue("api", 1);
        // API flag, method, empty URL parameters and an epoch-millisecond timestamp are fixed here
        // rather than taken from the map.
        params.addValue("timestamp", Instant.now().toEpochMilli());
        params.addValue("method", "POST");
        params.addValue("duration", logParameters.get("duration"));
        params.addValue("pbxName", logParameters.get("pbxName"));
        return namedParameterJdbcTemplate.update(query, params);
    }

    @Override
    public Integer checkPrerequisiteLogout(final User user) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", user.getUserId());
        // PERM is 1 only when all three hold: a hunt of the user has an active extension on an
        // active PBX with a non-empty address, the user's profile has AUTOSUSPEND = 1, and the
        // user has fewer than two open sessions. Otherwise 0.
        final String query = "SELECT CASE WHEN ((SELECT COUNT(ID) FROM Pbxs WHERE ID IN " +
                " (SELECT PBXID FROM Userextension WHERE STATUS = 1 AND USERID IN " +
                " (SELECT HUNTID FROM HuntMembers WHERE USERID = :userId )) " +
                " AND STATUS = 1 AND ADDRESS != '' ) > 0 )" +
                " AND ((SELECT AUTOSUSPEND FROM  Profiles WHERE PROFILEID = (SELECT PROFILEID FROM Users " +
                "WHERE USERID = :userId )) = 1)AND ((SELECT COUNT(USERID) FROM UserLogin " +
                "WHERE USERID = :userId  AND LOGOUTDATETIME IS NULL) < 2) THEN 1 ELSE 0 END AS 'PERM' ";
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.queryForObject(query,
                param,
                (resultSet, rowNum) -> resultSet.getInt("PERM"));
    }

    @Override
    public Integer suspendLogoutUserInApp(final Integer userId, final String extension, final Long huntId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final LocalDateTime logoutDate = LocalDateTime.now();
        param.addValue("userId", userId);
        param.addValue("logoutDate", logoutDate);
        param.addValue("extension", extension);
        param.addValue("huntId", huntId);
        // Suspends only the active membership for this hunt and extension and records the user as
        // the suspender; returns the rows changed.
        final String query =" UPDATE HuntMembers SET STATUS = 2, LASTSUSPENDDATETIME = :logoutDate," +
                " LASTSUSPENDUSERID = :userId " +
                " WHERE USERID = :userId AND [STATUS] = 1 AND EXTENSION = :extension AND HUNTID = :huntId; ";
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.update(query, param);
    }

    @Override
    public Integer addReactivateToLoginUser(final Long userId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final LocalDateTime reactivateTime = LocalDateTime.now();
        param.addValue("userId", userId);
        param.addValue("reactivateTime", reactivateTime);
        // Sets REACTIVATEAT to now on every suspended membership of the user.
        final String query =" UPDATE HuntMembers SET REACTIVATEAT = :reactivateTime " +
                "WHERE USERID = :userId AND STATUS = 2; ";
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.update(query, param);
    }

    @Override
    public Integer removeReactivateToLogoutUser(final Integer userId, final Date issueDate) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        param.addValue("issueDate", issueDate);
        // Clears a reactivation time only when it falls within two minutes after issueDate: with
        // issueDate 10:00:00, a REACTIVATEAT of 10:01:30 is cleared and 10:03:00 is kept.
        final String query =" UPDATE HuntMembers SET REACTIVATEAT = NULL " +
                "WHERE USERID = :userId AND STATUS = 2 AND REACTIVATEAT > :issueDate " +
                "AND REACTIVATEAT < DATEADD(MINUTE, 2, :issueDate); ";
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.update(query, param);
    }

    @Override
    public Integer checkPrerequisiteLogin(final String username) {
        final StringBuilder query = new StringBuilder();
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userName", username);
        // Same PBX and AUTOSUSPEND conditions as checkPrerequisiteLogout, keyed by user name, but
        // PERM is 1 only when exactly one open session exists for users with that name.
        query.append("SELECT CASE WHEN ((SELECT COUNT(ID) FROM Pbxs WHERE ID IN ");
        query.append(" (SELECT PBXID FROM Userextension WHERE STATUS = 1 AND USERID IN ");
        query.append(" (SELECT HUNTID FROM HuntMembers JOIN Users on HuntMembers.USERID = Users.USERID WHERE USERNAME = :userName ");
        query.append(" AND Users.STATUS = 1)) AND STATUS = 1 AND ADDRESS != '' ) > 0 ) AND ((SELECT AUTOSUSPEND " +
                "FROM  Profiles WHERE PROFILEID = (SELECT PROFILEID FROM Users WHERE USERNAME = :userName AND STATUS = 1)) = 1) ");
        query.append(" AND ((SELECT COUNT(USERID) FROM UserLogin WHERE USERID IN (SELECT USERID FROM Users " +
                "WHERE USERNAME = :userName) AND LOGOUTDATETIME IS NULL) = 1) THEN 1 ");
        query.append(" ELSE 0 END AS 'PERM' ");
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.queryForObject(query.toString(),
                param,
                (resultSet, rownum) -> resultSet.getInt("PERM"));
    }

    @Override
    public List<HuntMember> getHuntMemberOfGivenUsername(final String username) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userName", username);
        // The Users table is joined twice: us1 filters members by user name, us2 supplies the
        // hunt's own FIRSTNAME as the hunt name. Deleted memberships are left out.
        final String query = "SELECT us2.FIRSTNAME AS HUNTNAME, HUNTID, EXTENSION, us1.USERID FROM HuntMembers " +
                "INNER JOIN Users us1 ON HuntMembers.USERID = us1.USERID AND HuntMembers.STATUS != 0" +
                " AND USERNAME = :userName " +
                "INNER JOIN Users us2 ON HuntMembers.HUNTID = us2.USERID AND HuntMembers.STATUS != 0 ;";
        try{
            return jdbcTemplateNamed.query(query, param, (rs, rn) ->
                    HuntMember.builder()
                            .huntId(rs.getLong("HUNTID"))
                            .extension(rs.getString("EXTENSION"))
                            .huntName(rs.getString("HUNTNAME"))
                            .userId(rs.getLong("USERID"))
                            .build()
            );
        } catch (final EmptyResultDataAccessException | NullPointerException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public Integer addExtensionToAppWhenLogin(final Long userId, final String extension, final Long huntId) {
        final StringBuilder query = new StringBuilder();
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        param.addValue("extension", extension);
        param.addValue("huntId", huntId);
        // Reverses a suspension: only a status 2 membership for this hunt and extension goes back
        // to 1 with its suspend fields cleared.
        query.append("UPDATE HuntMembers SET STATUS = 1, LASTSUSPENDDATETIME = NULL, LASTSUSPENDUSERID = NULL ");
        query.append(" WHERE USERID = :userId AND [STATUS] = 2 AND EXTENSION = :extension AND HUNTID = :huntId");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        return namedParameterJdbcTemplate.update(query.toString(),param);
    }

    @Override
    public List<ProfileDefinitionEntity> getPageList(final String profileId) {
        // The login type from the request context decides the extra page condition added by the
        // profiles repository.
        final String loginType = ContextManager.get().getLoginType();
        final StringBuilder query = new StringBuilder();
        // Returns the distinct READF values the profile holds on pages that have a PAGEID; the
        // appended condition must continue the WHERE clause.
        query.append("SELECT DISTINCT r.READF AS readf FROM Pages p " +
                "LEFT JOIN NewURLGroup n ON p.GROUPID = n.ID " +
                "INNER JOIN Rights r ON r.URLID = p.URLID " +
                "INNER JOIN Profileright pr ON pr.RIGHTID = r.RIGHTID " +
                "WHERE pr.PROFILEID = :profileId AND p.PAGEID IS NOT NULL ");
        query.append(profilesRepository.addLoginTypeCondition(loginType));
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId", profileId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query.toString(), mapParams,
                (resultSet, rowNum) -> ProfileDefinitionEntity.builder()
                        .read(resultSet.getShort("readf"))
                        .build());
    }

    /**
     * All collaborators are supplied through this constructor; the two NamedParameterJdbcTemplate
     * parameters are kept in separate fields.
     */
    public UserRepository(final JdbcTemplate jdbcTemplate,
            final ISettingsSiteRepository siteRepository,
            final NamedParameterJdbcTemplate jdbcTemplateNamed,
            final ISettingsCompanyRepository companyRepository,
            final ISiteUtilityRepository siteUtilityRepository,
            final IPermissionsRepository permissionsRepository,
            final ISettingsDepartmentRepository departmentRepository,
            final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            final IProfilesRepository profilesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.siteRepository = siteRepository;
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.companyRepository = companyRepository;
        this.siteUtilityRepository = siteUtilityRepository;
        this.permissionsRepository = permissionsRepository;
        this.departmentRepository = departmentRepository;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.profilesRepository = profilesRepository;
    }

}
