/*
 * Reads and writes user, login-session, company and LDAP setting data with plain SQL through a
 * JdbcTemplate and a NamedParameterJdbcTemplate. The single-row user lookups filter on STATUS = 1,
 * map the row into User or UserFat, and return null when queryForObject finds no row. Login
 * tracking writes a UserLogin row whose LOGINDATETIME is the login time formatted to the second.
 * The logout methods find that row again by the same formatted value, so insertLogin must come
 * before its matching insertLogout. Other methods check for or create an API admin user, report
 * password-reset eligibility, and pick the users to notify about a refused login.
 */
package com.evberex.communicationsuite.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.users.LoginCheckModel;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserFat;
import com.evberex.communicationsuite.models.users.UserLoginModel;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class UsersRepository implements IUsersRepository, LoggerSupport {

    /**
     * The plain template serves the parameterless statements; the named one serves every statement
     * with :name placeholders.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;


    /**
     * PWDCOMPARE checks the given clear-text password against the stored PASSWORD hash and yields
     * 1 or 0, read here as true or false. The result is null when no active user has that
     * username. If several active rows match, queryForObject throws
     * IncorrectResultSizeDataAccessException, which is not caught.
     */
    @Override
    public Boolean passwordCheck(final String username, final String password) {
        final String query = "SELECT PWDCOMPARE(:password, PASSWORD, 0) AS PASSWORDCHECK FROM Users WHERE STATUS = 1 AND USERNAME = :username";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);
        parameters.addValue("password", password);
        getLogger().debug("QUERY:: " + query);
        try {
            return namedParameterJdbcTemplate.queryForObject(query, parameters, Boolean.class);
        } catch (EmptyResultDataAccessException exception) {
            return null;
        }
    }


    /**
     * The inner join to Sites means an active user whose DEFAULTSITEID has no Sites row is not
     * found. TOP 1 without ORDER BY takes whichever matching row comes first. getInt reads NULL
     * integer columns as 0.
     */
    @Override
    public UserFat getUserByUsername(final String username) {
        final String query = "SELECT TOP 1 u.*, s.COMPANYID FROM Users u join Sites s on s.SITEID=u.DEFAULTSITEID WHERE u.USERNAME = :username AND u.STATUS=1";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("username", username);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));

        try {
            // The constructor arguments are positional, so their order must follow UserFat's
            // constructor.
            return namedParameterJdbcTemplate.queryForObject(query, parameters,
                    (RowMapper<UserFat>) (resultSet, rowNum) -> new UserFat(
                            resultSet.getLong("USERID"),
                            resultSet.getString("FIRSTNAME"),
                            resultSet.getString("USERNAME"),
                            resultSet.getString("STATUS"),
                            resultSet.getString("EMAIL"),
                            resultSet.getInt("PROFILEID"),
                            resultSet.getString("LOCALE"),
                            resultSet.getString("EMPLOYEERECORDNUMBER"),
                            resultSet.getInt("DEFAULTSITEID"),
                            resultSet.getInt("DEFAULTDEPARTMENTID"),
                            resultSet.getInt("COMPANYID")
                    ));
        } catch (EmptyResultDataAccessException exception) {
            return null;
        }
    }


    /**
     * Fills only userID, firstName and locale. Without TOP 1, two active users sharing an email
     * make queryForObject throw rather than return null; only the no-row case is caught.
     */
    @Override
    public UserFat getUserByEmail(final String email) {
        final String query = "SELECT * FROM Users WHERE EMAIL = :email AND STATUS=1";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("email", email);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        try {
            return namedParameterJdbcTemplate.queryForObject(query, parameters,
                    (RowMapper<UserFat>) (resultSet, rowNum) -> UserFat.builder()
                            .userID(resultSet.getLong("USERID"))
                            .firstName(resultSet.getString("FIRSTNAME"))
                            .locale(resultSet.getString("LOCALE"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }


    /**
     * If no GSM line matches, the subquery yields NULL, the outer WHERE matches nothing, and the
     * method returns null.
     */
    @Override
    public String getCompanyByGsmNo(final String gsm) {
        final String query = "SELECT TOP 1 COMPANYNAME FROM Company WHERE COMPANYID = (SELECT TOP 1 COMPANYID FROM AllGSMLines WHERE GSMNO = :gsm)";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("gsm", gsm);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        try {
            return namedParameterJdbcTemplate.queryForObject(query, parameters, String.class);
        } catch (EmptyResultDataAccessException exception) {
            return null;
        }
    }

    /**
     * TOP 1 means duplicate emails give one arbitrary match instead of an exception. The inner
     * join drops users whose default site is missing.
     */
    @Override
    public User getUserByEmailAddress(final String email) {
        final String query = "SELECT TOP 1 u.*, s.COMPANYID FROM Users u join Sites s on s.SITEID=u.DEFAULTSITEID WHERE EMAIL = :email AND u.STATUS=1";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("email", email);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));

        try {
            return namedParameterJdbcTemplate.queryForObject(query, parameters,
                    (RowMapper<User>) (resultSet, rowNum) -> User.builder()
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .userName(resultSet.getString("USERNAME"))
                            .mail(resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE"))
                            .profileId(resultSet.getInt("PROFILEID"))
                            .locale(resultSet.getString("LOCALE"))
                            .siteId(resultSet.getInt("DEFAULTSITEID"))
                            .departmentId(resultSet.getInt("DEFAULTDEPARTMENTID"))
                            .companyId(resultSet.getInt("COMPANYID"))
                            .status(resultSet.getInt("STATUS"))
                            .build());
        } catch (EmptyResultDataAccessException exception) {
            return null;
        }
    }

    /**
     * Left joins keep the user even when site, company or department rows are missing. Their names
     * then map to null and COMPANYID to 0.
     */
    @Override
    public User getUserById(final String id) {
        final String query = "SELECT TOP 1 u.*, s.COMPANYID, c.COMPANYNAME, s.SITENAME, d.DEPARTMENTNAME FROM Users u left join Sites s on s.SITEID=u.DEFAULTSITEID left join Company c on c.COMPANYID = s.COMPANYID left join Department d on d.DEPARTMENTID = u.DEFAULTDEPARTMENTID WHERE u.USERID = :id AND u.STATUS=1";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));

        try {
            return namedParameterJdbcTemplate.queryForObject(query, parameters,
                    (RowMapper<User>) (resultSet, rowNum) -> User.builder()
                            .userId(resultSet.getInt("USERID"))
                            .name(resultSet.getString("FIRSTNAME"))
                            .userName(resultSet.getString("USERNAME"))
                            .mail(resultSet.getString("EMAIL"))
                            .title(resultSet.getString("TITLE"))
                            .profileId(resultSet.getInt("PROFILEID"))
                            .locale(resultSet.getString("LOCALE"))
                            .siteId(resultSet.getInt("DEFAULTSITEID"))
                            .departmentId(resultSet.getInt("DEFAULTDEPARTMENTID"))
                            .companyId(resultSet.getInt("COMPANYID"))
                            .companyName(resultSet.getString("COMPANYNAME"))
                            .siteName(resultSet.getString("SITENAME"))
                            .departmentName(resultSet.getString("DEPARTMENTNAME"))
                            .status(resultSet.getInt("STATUS"))
                            .build());
        } catch (EmptyResultDataAccessException exception) {
            return null;
        }
    }

    /**
     * The row mapper is used only for its side effect of putting each PKEY and PVALUE into the
     * shared map; the list that query returns is ignored. A repeated PKEY keeps the last value
     * read. The map is empty when no key starts with Ldap.
     */
    @Override
    public Map<String, String> setLdapContextSourceValues() {

        final Map<String, String> properties = new HashMap<>();
        final String query = "SELECT PKEY AS PKEY, PVALUE AS PVALUE FROM Properties WHERE PKEY LIKE 'Ldap%'";
        getLogger().debug(query);
        jdbcTemplate.query(query, (resultSet, i) -> {
            properties.put(resultSet.getString("PKEY"), resultSet.getString("PVALUE"));
            return properties;
        });

        return properties;
    }

    /**
     * Parses the company's LDAPPARAMS JSON and returns exactly five keys, each holding its JSON
     * value as text or an empty string when missing or null. Map.of rejects null values, so the
     * empty-string defaults are required. For example, {"LdapHost":"h","LdapTopDn":null} gives
     * LdapHost=h and empty strings for the other four. Every failure returns an empty immutable
     * map instead of throwing.
     */
    @Override
    public Map<String, String> setLdapContextSourceValues(final Integer companyId) {
        MapSqlParameterSource map = new MapSqlParameterSource("companyId", companyId);
        String query = "SELECT LDAPPARAMS FROM Company WHERE COMPANYID=:companyId";

        try {
            String ldapParamsJson = namedParameterJdbcTemplate.queryForObject(query, map, String.class);

            if (StringUtils.isBlank(ldapParamsJson)) {
                getLogger().warn("LDAPPARAMS is empty or null for company id: {}", companyId);
                return Collections.emptyMap();
            }

            ObjectMapper objectMapper = new ObjectMapper();
            // JSON that is not an object fails here with a JsonProcessingException subclass.
            Map<String, Object> ldapParams = objectMapper.readValue(ldapParamsJson, Map.class);

            return Map.of(
                    "LdapHost", Objects.toString(ldapParams.get("LdapHost"), ""),
                    "LdapLoginUserDn", Objects.toString(ldapParams.get("LdapLoginUserDn"), ""),
                    "LdapLoginPassword", Objects.toString(ldapParams.get("LdapLoginPassword"), ""),
                    "LdapTopDn", Objects.toString(ldapParams.get("LdapTopDn"), ""),
                    "LdapUsernameNode", Objects.toString(ldapParams.get("LdapUsernameNode"), "")
            );
        } catch (JsonProcessingException e) {
            getLogger().error("Invalid JSON format in LDAPPARAMS for company id: {}", companyId, e);
        } catch (Exception e) {
            // A missing company also ends here, since queryForObject then throws
            // EmptyResultDataAccessException.
            getLogger().error("Error fetching LDAP parameters from the database: ", e);
        }
        return Collections.emptyMap();
    }


    /**
     * The date is stored as yyyy-MM-dd HH:mm:ss text, dropping milliseconds and using the JVM
     * default time zone. insertLogout formats the same way to find this row.
     */
    @Override
    public void insertLogin(final Date loginDate, final Long userId, final String type) {
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loginDate);
        final String query = "INSERT INTO UserLogin (USERID, LOGINDATETIME,APPLICATION) VALUES (:userId, :loginDate, :type)";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);
        parameters.addValue("loginDate", formattedDate);
        parameters.addValue("type", type);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        namedParameterJdbcTemplate.update(query, parameters);
    }

    /**
     * Stamps now as the logout time on the UserLogin row whose LOGINDATETIME equals the login date
     * formatted to the second. Duration is whole minutes by integer division: a login 125,000 ms
     * ago gives 2. Returns the number of rows updated: 0 when none match, more than 1 when several
     * logins share that second.
     */
    @Override
    public Integer insertLogout(final Date loginDate) {
        final Date logoutDate = new Date(System.currentTimeMillis());
        Long durationInMinutes = (logoutDate.getTime() - loginDate.getTime()) / 60000;
        final String formattedLoginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loginDate);
        final String query = "UPDATE UserLogin SET LOGOUTDATETIME = :logoutDate, DURATION = :durationInMinutes WHERE LOGINDATETIME = :formattedLoginDate";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("logoutDate", logoutDate);
        parameters.addValue("durationInMinutes", durationInMinutes);
        parameters.addValue("formattedLoginDate", formattedLoginDate);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return namedParameterJdbcTemplate.update(query, parameters);
    }

    /**
     * The logout time comes from the caller as yyyy-MM-dd HH:mm:ss text. If it cannot be parsed,
     * the duration is measured to now, while LOGOUTDATETIME still receives the given string
     * unchanged.
     */
    @Override
    public Integer insertLogout(final Date loginDate, final String logoutDate) {
        final String formattedLoginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loginDate);
        Date logout;
        try {
            logout = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(logoutDate);
        } catch (ParseException e) {
            logout = new Date(System.currentTimeMillis());
        }
        Long durationInMinutes = (logout.getTime() - loginDate.getTime()) / 60000;
        final String query = "UPDATE UserLogin SET LOGOUTDATETIME = :logoutDate, DURATION = :durationInMinutes WHERE LOGINDATETIME = :formattedLoginDate";
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("logoutDate", logoutDate);
        parameters.addValue("durationInMinutes", durationInMinutes);
        parameters.addValue("formattedLoginDate", formattedLoginDate);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return namedParameterJdbcTemplate.update(query, parameters);
    }

    /**
     * Lists sessions with no logout time; the login time is read back as text, not as a date.
     */
    @Override
    public List<UserLoginModel> getLoggedInUsers() {
        String query = "SELECT LOGINDATETIME AS TokenIssueDate, USERID AS UserId FROM UserLogin WHERE LOGOUTDATETIME IS NULL";
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.query(query, (resultSet, rowNum) ->
                UserLoginModel.builder().tokenIssueDate(resultSet.getString("TokenIssueDate")).userId(resultSet.getLong("UserId")).build());
    }


    /**
     * Returns one code from the CASE, checked in order. More than one active user with the email
     * gives User_count_more_than_one; none gives User_not_found_with_email; exactly one with NULL
     * PASSWORD gives LDAP_user_error; otherwise the result is '1'. The PASSWORD subquery is
     * reached only when exactly one row matches. A SELECT without FROM yields one row, so
     * queryForObject always finds a result.
     */
    @Override
    public String getResetStatusOfPassword(final String email) {
        final String sql =
                "SELECT CASE WHEN "
                        + "(SELECT COUNT(USERID) FROM Users WHERE EMAIL= :email AND STATUS=1)>1 "
                        + "THEN  :multiple "
                        + "WHEN (SELECT COUNT(USERID) FROM Users WHERE EMAIL= :email AND STATUS=1)=0 "
                        + "THEN :notFound "
                        + "WHEN (SELECT [PASSWORD] FROM Users WHERE "
                        + "EMAIL= :email AND STATUS=1) IS NULL "
                        + "THEN :ldap "
                        + "ELSE '1' "
                        + "END AS RESULT";

        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("email", email);
        parameters.addValue("multiple", "User_count_more_than_one");
        parameters.addValue("notFound", "User_not_found_with_email");
        parameters.addValue("ldap", "LDAP_user_error");

        String resetResult = namedParameterJdbcTemplate.queryForObject(sql, parameters, String.class);

        return resetResult;
    }

    /**
     * Closes every open session at the database's current time, with DURATION in whole minutes
     * from seconds divided by 60.
     */
    @Override
    public void logoutAllUsers() {
        jdbcTemplate.update(
                "UPDATE Userlogin SET LOGOUTDATETIME = GETDATE(), DURATION = (DATEDIFF(SECOND, LOGINDATETIME, GETDATE())/60)"
                        + " WHERE LOGOUTDATETIME IS NULL "
        );
    }

    /**
     * Looks up the username name + " Admin", so Sales becomes "Sales Admin". name must not be
     * null, since concat is called on it.
     */
    @Override
    public boolean doesAPIUserExists(final String name) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("name", name.concat(" Admin"));
        final Integer count = namedParameterJdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM Users WHERE USERNAME=:name",
                parameters,
                Integer.class);
        return count > 0;
    }

    /**
     * Inserts an active user named name + " Admin", using the same text as FIRSTNAME, with
     * DEFAULTSITEID 0 and locale en.
     */
    @Override
    public void insertCompanyUser(final String name) {
        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("name", name.concat(" Admin"));

        namedParameterJdbcTemplate.update(
                "INSERT INTO Users(USERNAME,STATUS,DEFAULTSITEID,UPDATETYPE,UPDATEDBY,LOCALE,FIRSTNAME) "
                        + "VALUES (:name, 1,0,0,0,'en',:name)", parameters);
    }

    /**
     * If NewReportingLogs already holds the unauthorized-login response for this username within
     * the last day, the batch runs no SELECT. Otherwise it lists users whose profile holds the
     * right on page settings.personnel.users.list with WRITEF = 6, so repeat failures within a day
     * yield no recipients. An UncategorizedSQLException becomes an empty list.
     */
    @Override
    public List<LoginCheckModel> getUsersToNotifyIfNecessary(final String username) {
        final String query = "IF NOT EXISTS (SELECT * FROM NewReportingLogs WHERE USERNAME = :userName "
                + "AND LOGDATE > DATEADD(DAY, -1, GETDATE()) AND RESPONSE LIKE '%You are not authorized to login. Please contact the System Administrator.%') "
                + "BEGIN SELECT USERID, ISNULL(LOCALE, 'TR') AS LOCALE "
                + "FROM Rights AS r WITH (NOLOCK) "
                + "INNER JOIN "
                + "Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID "
                + "INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID "
                + "INNER JOIN "
                + "Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID "
                + "WHERE p.PAGEID = 'settings.personnel.users.list' AND WRITEF = 6 END";



        final MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userName", username);

        try {
            // ISNULL already turns a NULL LOCALE into TR; the mapper also turns an empty string
            // into TR.
            return namedParameterJdbcTemplate.query(query, parameters,
                    (RowMapper<LoginCheckModel>) (rs, rowNum) ->
                            LoginCheckModel.builder()
                                    .userId(rs.getLong("USERID"))
                                    .locale(rs.getString("LOCALE").isEmpty() ? "TR" : rs.getString("LOCALE"))
                                    .build()
            );
        } catch (UncategorizedSQLException e) {
            return new ArrayList<>();
        }
    }


}
