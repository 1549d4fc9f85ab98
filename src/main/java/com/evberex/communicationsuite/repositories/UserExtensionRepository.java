/*
 * Reads and writes rows of the Userextension table, each linking a user id and extension to a
 * site, department and PBX, with a status flag and a start and end date. Most methods build a SQL
 * string with named parameters, log it and its parameters at debug level, and run it through the
 * NamedParameterJdbcTemplate. The one exception is addExtension with a modifier id, which calls
 * the StoreExtension procedure through the plain JdbcTemplate. Active rows carry STATUS 1 and an
 * open end date of 2999-12-31 23:59:59.000. Ending a row sets STATUS 0 and a real end date, so
 * past assignments stay in the table. The deprecated addExtension chains the private helpers in a
 * fixed order: it reads other users' inactive rows, inserts or reactivates the requested row, then
 * deletes or ends the rows that conflict with it.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean whose three collaborators arrive through the constructor at the end of
 * the class and are not reassigned afterwards.
 */
@Repository
public class UserExtensionRepository implements IUserExtensionRepository, LoggerSupport {

    /**
     * Runs every query and update in this class except the stored procedure call.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * Used only by the deprecated addExtension, to supply the user's own department and site when
     * the request leaves them out.
     */
    private IUserRepository userRepository;
    /**
     * Used only to build the SimpleJdbcCall for the StoreExtension procedure.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * These names serve both as named parameter keys and as column labels read in row mappers;
     * JDBC matches column labels without regard to case, so "siteId" reads the SITEID column.
     */
    private static final String PBX_ID = "pbxId";
    private static final String EXTENSION = "extension";
    private static final String SITE_ID = "siteId";
    private static final String DEPT_ID = "departmentId";
    private static final String USERID = "userId";


    /**
     * This method gets the active extensions of the specified user on the user's default site and department,
     * optionally limited to the given extensions.
     *
     * @param userId        user id for which extensions are to be fetched
     * @param addExtensions extensions to limit the result to, or null for all
     * @return user extensions for the specified user id
    */
    @Override
    public List<UserExtension> getUserExtensionByUserDefaultSiteDept(Long userId,List<Object> addExtensions) {
        // Returns the rows the query finds, or an empty list when nothing matches.
        try {

                // The two subqueries look up the user's default site and department, so the same
                // :userId value is bound in three places. Only active rows of that exact site and
                // department pair qualify.
                String query = "SELECT USERID, EXTENSION, DEPARTMENTID, SITEID FROM Userextension " +
                        " WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId) " +
                        "AND DEPARTMENTID = (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = :userId) " +
                        "AND USERID=:userId AND STATUS = 1";

                // Null here means no extension filter is applied.
                List<String> extensions = null;
                if (Objects.nonNull(addExtensions)) {
                    // Each element is turned into its string form, and a null element stays null;
                    // for example [101, "102"] becomes ["101", "102"].
                    extensions = addExtensions.stream().map(object -> Objects.toString(object, null)).collect(Collectors.toList());
                    // The IN clause is added only when a list was supplied.
                    // NamedParameterJdbcTemplate expands a collection into one placeholder per
                    // element.
                    query = query.concat(" AND EXTENSION IN (:extensions)");
                }

                MapSqlParameterSource param = new MapSqlParameterSource();
                param.addValue("userId", userId);
                if (Objects.nonNull(extensions)) {
                    // an empty list is bound as a single null so that it matches nothing
                    param.addValue("extensions", extensions.isEmpty() ? Collections.singletonList(null) : extensions);
                }

                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(param));

                // getInt returns 0 for a SQL NULL, so a missing id arrives as 0 rather than null.
                return parameterJdbcTemplate.query(query, param, (RowMapper<UserExtension>) (rs, rowNum) ->
                        UserExtension.builder().extension(rs.getString(EXTENSION))
                                .userId(rs.getInt(USERID)).departmentId(rs.getInt(DEPT_ID))
                                .siteId(rs.getInt(SITE_ID)).build()
                );

        } catch (EmptyResultDataAccessException exp) {
            return new ArrayList<>();
        }

    }

    /**
     * Finds the active row for this extension on any site linked to the PBX through Pbxsites and
     * returns only its type and user id. Because queryForObject is used, more than one matching
     * row raises an exception instead of picking one of them.
     */
    @Override
    public UserExtension getUserExtensionBySitePbxId(Integer pbxId, String extension) {
        String query = "SELECT userextension.TYPE AS type, userextension.USERID AS userId FROM " +
        "Userextension userextension INNER JOIN Pbxsites pbxsites ON userextension.SITEID = pbxsites.SITEID WHERE " +
        "pbxsites.PBXID = :pbxId AND userextension.EXTENSION = :extension AND userextension.STATUS = 1";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue(PBX_ID, pbxId);
        param.addValue(EXTENSION, extension);
        try {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(param));
            return parameterJdbcTemplate.queryForObject(query, param,(rs, rowNum) ->
                    UserExtension.builder().userId(rs.getInt("userId"))
                            .type(rs.getShort("type")).build());
        } catch (EmptyResultDataAccessException exp) {
            // No match yields an empty UserExtension rather than null, so callers have to test its
            // fields instead of testing for null.
            return new UserExtension();
        }
    }

    /**
     * Fills in a missing PBXID on active rows with TYPE below 2. It takes the smallest id among
     * the PBXs of type above 0 that are linked to the row's site; for example, a site linked to
     * PBXs 3 and 7, both of type 1, gets 3. If no such PBX exists, the subquery yields NULL and
     * the row stays unfilled. Only NULL values are touched, so running it again changes nothing
     * already set.
     */
    @Override
    public void fillPbxIdOfExtensions() {
        String query = "UPDATE Userextension SET PBXID = " +
                "CASE " +
                "WHEN Userextension.TYPE = 2 THEN (SELECT MIN(ID) FROM Pbxs WHERE TYPE = -1) " +
                "WHEN Userextension.TYPE < 2 THEN (SELECT MIN(ID) FROM Pbxs WHERE ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID = Userextension.SITEID) AND TYPE > 0) END " +
                "WHERE Userextension.STATUS = 1 AND Userextension.PBXID IS NULL AND Userextension.TYPE < 2 ";
        getLogger().debug("QUERY:: " + query);
        // The statement has no named parameters, so an empty map is passed.
        parameterJdbcTemplate.update(query, new HashMap<>());
    }

    /**
     * Delegates the whole store to the StoreExtension procedure. Nothing is executed unless a user
     * id and at least one of site or department are present; otherwise the method returns without
     * error.
     */
    @Override
    public void addExtension(ExtensionRequest request, Integer modifierUserId) {

        Map<String, Object> inParamMap = new HashMap<>();
        if (Objects.nonNull(request.getUserId()) && (Objects.nonNull(request.getSiteId()) || Objects.nonNull(request.getDepartmentId()))) {
            inParamMap.put("extension", request.getExtension());
            inParamMap.put("modifierUserId", modifierUserId);
            // The start date is bound as null when the request has no date range or the range has
            // no start date.
            inParamMap.put("startDate", Objects.nonNull(request.getDateRange()) &&
                    Objects.nonNull(request.getDateRange().getStartDate()) ? request.getDateRange().getStartDate() : null);
            inParamMap.put("userId", request.getUserId());
            inParamMap.put("siteId", request.getSiteId());
            inParamMap.put("departmentId", request.getDepartmentId());

            // The map keys are the input names handed to the procedure call.
            SqlParameterSource in = new MapSqlParameterSource(inParamMap);
            getLogger().debug("DB PROCEDURE:: " + "StoreExtension");
            // The cast holds because the source was created as a MapSqlParameterSource on the line
            // above.
            getLogger().debug(getParameterString((MapSqlParameterSource) in));
            // An UncategorizedSQLException from the procedure is logged and passed on to the
            // caller, like every other data access exception, so a failed store is not taken for a
            // stored extension.
            try {
                // A new SimpleJdbcCall is built on every call, so procedure metadata is resolved
                // from the database each time it runs.
                new SimpleJdbcCall(jdbcTemplate).withProcedureName("StoreExtension").execute(in);

            } catch (UncategorizedSQLException uncategorizedSQLException) {
                // Logged at info level with the driver's message before the rethrow.
                getLogger().info("Error in DB PROCEDURE:: " + "StoreExtension" + " : " + uncategorizedSQLException.getMessage());
                throw uncategorizedSQLException;
            }
        }

    }

    /**
     * TODO :: To use the new implementation use the same api but the one with modifier id (Deprecated)
     *
     * This method assign an extension to provided user id.
     * @param request provide the extension details such as user id, extension etc.
     */
    @Override
    @Deprecated
    public void addExtension(ExtensionRequest request) {

        // request.getUserId() must be non-null here, because toString is called on it.
        User extensionUser = this.userRepository.getUserInfoById(request.getUserId().toString());

        // The helper returns a map holding the INSERT text under "query" and its parameter source
        // under "parameters".
        Map<String, Object> queryProperties = queryBuilder(request, extensionUser);
        String query = queryProperties.get("query").toString();
        // These parameters are used by both branches below: the UPDATE reads newStartDate, userId
        // and extension from them, and ignores the rest.
        MapSqlParameterSource params = (MapSqlParameterSource) queryProperties.get("parameters");


        // If the same user's last deactivated entry of this extension has the same site and department, it is
        // reactivated; otherwise a fresh entry is inserted.
        // Inactive entries of other users on the same PBX are deleted when they start after the requested start
        // date, and set inactive when the requested start date falls between their start and end date.

        //TODO: FIND PROPER LOCATION TO KEEP THIS LOGIC

        List<UserExtension> notActiveExtByPbxAndDiffUserIds = getInactiveExtByPbxAndDiffUserId(request);

        // Holds conflicting rows that will be deleted outright.
        List<UserExtension> extIsAfterReqStartDateTime = new ArrayList<>();
        // Holds conflicting rows that will be ended at the requested start date.
        List<UserExtension> extInRangeWithReqStartDateTime = new ArrayList<>();

        // Stored dates are parsed with this pattern once the milliseconds have been removed.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Classification happens before any write below, so it reflects the table as it stood
        // before the new row was inserted or reactivated.
        for (UserExtension userExtension : notActiveExtByPbxAndDiffUserIds) {
            // With no date range in the request, nothing is classified, so no other rows are
            // deleted or ended.
            if (Objects.nonNull(request.getDateRange())) {
                //strip milliseconds before parsing as yyyy-MM-dd HH:mm:ss
                LocalDateTime reqStartDateTime = LocalDateTime.parse(ReportHelper.removeMillis(request.getDateRange().getStartDate()), dateTimeFormatter);
                // A row is skipped when its user, site or department is missing, or when the
                // request lacks a site or department.
                if (Objects.nonNull(userExtension) && Objects.nonNull(userExtension.getUserId()) && Objects.nonNull(userExtension.getSiteId()) && Objects.nonNull(userExtension.getDepartmentId())
                        && Objects.nonNull(request.getSiteId()) && Objects.nonNull(request.getDepartmentId()) ) {
                    // A row starting exactly at the requested start is neither after nor before
                    // it, so it lands in neither list and is left alone. A row that started a day
                    // earlier and ends a day later goes into the second list.
                    if (LocalDateTime.parse(ReportHelper.removeMillis(userExtension.getStartDate()), dateTimeFormatter).isAfter(reqStartDateTime)) {
                        //case where the extension starts after the requested start date
                        extIsAfterReqStartDateTime.add(userExtension);
                    } else if (LocalDateTime.parse(ReportHelper.removeMillis(userExtension.getStartDate()), dateTimeFormatter).isBefore(reqStartDateTime)
                            && LocalDateTime.parse(ReportHelper.removeMillis(userExtension.getEndDate()), dateTimeFormatter).isAfter(reqStartDateTime)) {
                        //case where the requested start date lies between the extension's start date and end date
                        extInRangeWithReqStartDateTime.add(userExtension);
                    }
                }
            }
        }

        // This is the newest inactive row for the same user and extension, or null when there is
        // none.
        UserExtension lastDeactivatedExt = getPriorDeletedExtension(request.getExtension(), request.getUserId());
        // Reactivation needs an exact match on user, site and department. If the request omits
        // site or department, a fresh row is inserted even when an old row exists. The user id
        // from the request is narrowed with intValue because the row holds an Integer while the
        // request holds a Long.
        if (Objects.nonNull(lastDeactivatedExt) && Objects.nonNull(lastDeactivatedExt.getUserId()) && Objects.nonNull(lastDeactivatedExt.getSiteId())
                && Objects.nonNull(lastDeactivatedExt.getDepartmentId())
                && Objects.nonNull(request.getSiteId()) && Objects.nonNull(request.getDepartmentId())
                && lastDeactivatedExt.getUserId().equals(request.getUserId().intValue())
                && lastDeactivatedExt.getSiteId().equals(request.getSiteId())
                && lastDeactivatedExt.getDepartmentId().equals(request.getDepartmentId())
        ) {
            //update old entry
            params.addValue("oldStartDate", lastDeactivatedExt.getStartDate());
            // STARTDATE = :oldStartDate picks exactly the row found above, so older inactive rows
            // of the same pair stay inactive. The reactivated row is reopened to the open end date
            // and moved to the new start date.
            query = "UPDATE Userextension SET STATUS = '1', ENDDATE = '2999-12-31 23:59:59.000', STARTDATE = :newStartDate " +
                    "WHERE USERID=:userId AND EXTENSION=:extension AND STARTDATE=:oldStartDate";
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(params));
            parameterJdbcTemplate.update(query, params);
        } else {
            //create fresh entry
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(params));
            // Runs the INSERT from queryBuilder with STATUS 1 and the open end date.
            parameterJdbcTemplate.update(query, params);
        }

        //deleting extensions that start after the requested start date
        if (!CollectionUtils.isEmpty(extIsAfterReqStartDateTime)) {
            // deleteExtension matches on user and extension alone, so every row of that pair is
            // removed, whatever its status.
            extIsAfterReqStartDateTime.forEach(ext -> deleteExtension(ext.getUserId(), ext.getExtension()));
        }
        //deactivating extensions whose date range contains the requested start date
        if (!CollectionUtils.isEmpty(extInRangeWithReqStartDateTime)) {
            extInRangeWithReqStartDateTime.forEach(ext -> {
                // Only rows that differ from the request in user, site or department are ended.
                if (Objects.nonNull(ext) && Objects.nonNull(ext.getUserId()) && Objects.nonNull(ext.getSiteId()) && Objects.nonNull(ext.getDepartmentId())
                        && Objects.nonNull(request.getSiteId()) && Objects.nonNull(request.getDepartmentId())
                        && (
                        !ext.getUserId().equals(request.getUserId().intValue()) ||
                                !ext.getSiteId().equals(request.getSiteId()) ||
                                !ext.getDepartmentId().equals(request.getDepartmentId())
                )
                ) {
                    // The update matches on PBX and extension only, not on user, and ends the
                    // matching rows at the requested start date. The row added above starts at
                    // that date, so it stays active.
                    setInactiveGivenExtension(ExtensionRequest.builder()
                            .pbxId(ext.getPbxId())
                            .extension(ext.getExtension())
                            .dateRange(DateRange.builder().startDate(request.getDateRange().getStartDate()).build())
                            .build());
                }
            });
        }

    }


    /**
     * Returns the newest inactive row for this user and extension, using SQL Server's TOP (1) with
     * descending STARTDATE. The row's extension is not selected, so that field stays unset.
     * Returns null when no row exists.
     */
    private UserExtension getPriorDeletedExtension(String extension, Long userId) {

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("extension", extension);
        map.addValue("userId", userId);

        String query = "SELECT TOP (1) USERID, SITEID, DEPARTMENTID, PBXID, STARTDATE, ENDDATE FROM Userextension "
                + "WHERE EXTENSION=:extension AND USERID=:userId AND STATUS='0' ORDER BY STARTDATE DESC";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(map));
        try {
            return parameterJdbcTemplate.queryForObject(query, map,
                    (ResultSet resultSet, int rowNum) ->
                            UserExtension.builder()
                                    .userId(resultSet.getInt("USERID"))
                                    .departmentId(resultSet.getInt("DEPARTMENTID"))
                                    .siteId(resultSet.getInt("SITEID"))
                                    .pbxId(resultSet.getInt("PBXID"))
                                    .startDate(resultSet.getString("STARTDATE"))
                                    .endDate(resultSet.getString("ENDDATE"))
                                    .build()
            );
        } catch (EmptyResultDataAccessException e) {
            // Null is what the caller tests for to choose between inserting and reactivating.
            return null;
        }
    }

    /**
     * Returns inactive rows of the same extension on the request's PBX that belong to any other
     * user, newest first. The result feeds the delete-or-end classification in addExtension.
     */
    private List<UserExtension> getInactiveExtByPbxAndDiffUserId(ExtensionRequest request) {

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("extension", request.getExtension());
        map.addValue("pbxId", request.getPbxId());
        map.addValue("userId", request.getUserId());

        String query = "SELECT USERID, SITEID, DEPARTMENTID, PBXID, STARTDATE, ENDDATE, STATUS, EXTENSION FROM Userextension "
                + "WHERE EXTENSION=:extension AND STATUS = '0' AND PBXID=:pbxId AND USERID!=:userId ORDER BY STARTDATE DESC";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(map));
        try {
            return parameterJdbcTemplate.query(query, map,
                    (RowMapper<UserExtension>) (resultSet, rowNum) ->
                            UserExtension.builder()
                                    .userId(resultSet.getInt("USERID"))
                                    .departmentId(resultSet.getInt("DEPARTMENTID"))
                                    .siteId(resultSet.getInt("SITEID"))
                                    .pbxId(resultSet.getInt("PBXID"))
                                    .startDate(resultSet.getString("STARTDATE"))
                                    .endDate(resultSet.getString("ENDDATE"))
                                    .status(resultSet.getInt("STATUS"))
                                    .extension(resultSet.getString("EXTENSION"))
                                    .build()
            );
        } catch (EmptyResultDataAccessException e) {
            // An empty list means no conflicts to classify.
            return Collections.emptyList();
        }
    }

    /**
     * Builds the INSERT for a fresh active row with fixed values: boss and ask flags 0, STATUS 1,
     * TYPE 1, the open end date and EXTENSIONLIMIT 9999.
     */
    private Map<String, Object> queryBuilder(ExtensionRequest request, User extensionUser) {
        Map<String, Object> result = new HashMap<>();

        StringBuilder query = new StringBuilder("INSERT INTO Userextension" +
                "(USERID,EXTENSION,DEPARTMENTID,SITEID,BOSSID,ASKUSER, ASKBOSS,STATUS,TYPE,STARTDATE,ENDDATE,EXTENSIONLIMIT,PBXID)" +
                " VALUES (:userId,:extension,:departmentId,:siteId,0,0,0,1,1,:newStartDate,'2999-12-31 23:59:59.000',9999,:pbxId)");
        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue("userId", request.getUserId());
        parameters.addValue("extension", request.getExtension());
        // The start date comes from the request's date range, or is now when there is no range. A
        // range with a null start date binds null.
        parameters.addValue("newStartDate", Objects.nonNull(request.getDateRange()) ? request.getDateRange().getStartDate() : LocalDateTime.now());


        // A request without a department uses the user's department.
        if (request.getDepartmentId() != null) {
            parameters.addValue("departmentId", request.getDepartmentId());
        } else {
            parameters.addValue("departmentId", extensionUser.getDepartmentId());
        }

        // A request without a site uses the user's site.
        if (request.getSiteId() != null) {
            parameters.addValue("siteId", request.getSiteId());
        } else {
            parameters.addValue("siteId", extensionUser.getSiteId());
        }

        // The PBX id is taken from the request as given, which includes null.
        parameters.addValue("pbxId", request.getPbxId());

        // addExtension reads these two keys back by name.
        result.put("parameters", parameters);
        result.put("query", query.toString());

        return result;
    }

    /**
     * This method checks if the extension has already exists on specified PBX id.
     *
     * @param pbxId     the PBX id
     * @param extension the extension to look up
     * @return List of user extension
     */
    @Override
    public List<UserExtension> checkExtensionExistsOnPBX(Integer pbxId, String extension) {

        // Only active rows on this PBX count, matched by the PBXID column. The result is an empty
        // list when the extension is free.
        String query = "SELECT * FROM Userextension WHERE STATUS = 1 AND PBXID = :pbxId AND EXTENSION = :extension";
        MapSqlParameterSource params = new MapSqlParameterSource();

        params.addValue("pbxId", pbxId);
        params.addValue("extension", extension);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));

        // Every column is mapped by name, so the table must keep these column names for the mapper
        // to work.
        return parameterJdbcTemplate.query(query, params, (resultSet, rowNum) ->
                UserExtension.builder()
                        .userId(resultSet.getInt("USERID"))
                        .extension(resultSet.getString("EXTENSION"))
                        .departmentId(resultSet.getInt("DEPARTMENTID"))
                        .siteId(resultSet.getInt("SITEID"))
                        .bossId(resultSet.getInt("BOSSID"))
                        .askUser(resultSet.getInt("ASKUSER"))
                        .askBoss(resultSet.getInt("ASKBOSS"))
                        .status(resultSet.getInt("STATUS"))
                        .type(resultSet.getShort("TYPE"))
                        .startDate(resultSet.getString("STARTDATE"))
                        .endDate(resultSet.getString("ENDDATE"))
                        .extensionTag(resultSet.getString("EXTENSIONTAG"))
                        .extensionLimit(resultSet.getDouble("EXTENSIONLIMIT"))
                        .pbxId(resultSet.getInt("PBXID"))
                        .build()
        );

    }


    /**
     * This is a helper method to set Userextension as inactive
     *
     * @param request the extension request containing extension details and end date
     */
    @Override
    public void setInactiveGivenExtension(ExtensionRequest request) {

        // There is no user or status filter, so every row of this extension on the PBX is ended,
        // except rows that start at or after the end date. The end date is the request's start
        // date, or now when there is no date range.
        String query = "UPDATE Userextension SET STATUS = 0, ENDDATE = :endDate WHERE PBXID = :pbxId AND EXTENSION = :extension AND (STARTDATE IS NULL OR STARTDATE < :endDate)";

        // The PBX id and extension together pick the rows to end.
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("pbxId", request.getPbxId());
        parameters.addValue("extension", request.getExtension());
        // If a date range is present but has no start date, null is bound as the end date.
        parameters.addValue("endDate", Objects.nonNull(request.getDateRange()) ? request.getDateRange().getStartDate() : LocalDateTime.now());

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));

        // The number of affected rows is not checked, so a call that matches nothing passes
        // silently.
        parameterJdbcTemplate.update(query, parameters);

    }

    /**
     * This method deactivates the given extension of a user, along with its hunt group memberships.
     *
     * @param userId    the user id associated with this extension
     * @param extension the extension associated with this user
     * @return true if any row was updated
     */
    @Override
    public boolean deactivateExtension(Integer userId, String extension) {

        // Ends the user's active row for this extension now. It also marks the matching hunt group
        // membership deleted, stamped with the user from the current request context.
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);
        parameters.addValue("extension", extension);
        // ContextManager.get().getUser() must be available here, because the deleting user's id is
        // taken from it.
        parameters.addValue("deleteUserId", ContextManager.get().getUser().getUserId());
        // Two SQL Server statements are sent in one string. The HuntMembers update runs only when
        // a membership row exists for the same user and extension.
        String query = "UPDATE Userextension SET STATUS = 0 , ENDDATE = getdate() WHERE USERID = :userId AND EXTENSION = :extension AND STATUS = 1;" +
                "IF EXISTS (SELECT * FROM HuntMembers WHERE USERID = :userId AND EXTENSION= :extension) " +
                "BEGIN " +
                "UPDATE HuntMembers SET STATUS = 0, DELETEDATETIME = GETDATE(), DELETEUSERID = :deleteUserId WHERE USERID = :userId AND EXTENSION = :extension " +
                "END;";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));

        // Returns true when the update count reported by the driver is above zero.
        return parameterJdbcTemplate.update(query, parameters) > 0;
    }


    /**
     * Physically removes every row for this user and extension, active or not. The deprecated
     * addExtension uses it to clear rows that start after a new assignment.
     */
    public boolean deleteExtension(Integer userId, String extension) {

        String query = "DELETE FROM Userextension WHERE USERID = :userId AND EXTENSION = :extension";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);
        parameters.addValue("extension", extension);


        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return parameterJdbcTemplate.update(query, parameters) > 0;
    }

    /**
     * Removes only the user's placeholder rows, which are the ones with extension -1 that the two
     * insert methods below create.
     */
    public boolean deleteExtensionByUserId(Long userId) {

        String query = "DELETE FROM Userextension WHERE USERID = :userId AND EXTENSION = '-1' ";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);


        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return parameterJdbcTemplate.update(query, parameters) > 0;
    }

    /**
     * For each company id, takes one department and one site of that company and inserts an active
     * placeholder row with extension -1 and TYPE 2. A company lacking either a department or a
     * site is skipped; for example, companies [4, 9] where 9 has no site produce one row.
     */
    public void insertUserExtensionForCompanyIds(UserProfileResponse request, List<Integer> companyValues) {

        String query = "INSERT INTO Userextension" +
                "(USERID,EXTENSION,DEPARTMENTID,SITEID, STATUS,TYPE,STARTDATE,ENDDATE)" +
                " VALUES (:userId,-1,:departmentId,:siteId,1,2,:newStartDate,'2999-12-31 23:59:59.000')";
        for (Integer companyId : companyValues) {
            Integer departmentId = getDepartmentIdFromCompanyId(companyId);
            Integer siteId = getSiteIdFromCompanyId(companyId);

            if (departmentId != null && siteId != null) {
                MapSqlParameterSource parameters = new MapSqlParameterSource();
                parameters.addValue("userId", request.getUserId());
                parameters.addValue("departmentId", departmentId);
                parameters.addValue("siteId", siteId);

                // Each row starts at the request's start date, or at now when no range is given.
                parameters.addValue("newStartDate", Objects.nonNull(request.getDateRange()) ? request.getDateRange().getStartDate() : LocalDateTime.now());


                // Rows are inserted one statement per company, not as a batch.
                this.parameterJdbcTemplate.update(query, parameters);
            }
        }
    }

    /**
     * Inserts one placeholder row for every department and site pair. For example, sites [1, 2]
     * with no departments give the pairs (0, 1) and (0, 2), because a null or empty list becomes
     * [0].
     */
    public void insertUserExtension(UserProfileResponse request, List<Integer> siteValues, List<Integer> departmentValues) {
        // Base SQL query
        String query = "INSERT INTO Userextension(USERID, EXTENSION, DEPARTMENTID, SITEID, STATUS, TYPE, STARTDATE, ENDDATE) " +
                "VALUES (:userId, -1, :departmentId, :siteId, 1, 2, :newStartDate, '2999-12-31 23:59:59.000')";

        // Default values for single input handling
        List<Integer> safeSiteValues = (siteValues != null && !siteValues.isEmpty()) ? siteValues : List.of(0);
        // Without this default, an empty department list would make the loops produce no rows at
        // all.
        List<Integer> safeDepartmentValues = (departmentValues != null && !departmentValues.isEmpty()) ? departmentValues : List.of(0);

        // Create MapSqlParameterSource objects for each combination
        List<MapSqlParameterSource> batchParams = new ArrayList<>();
        // The outer loop runs over departments and the inner loop over sites, so the batch holds
        // departments × sites parameter sets.
        for (Integer departmentId : safeDepartmentValues) {
            for (Integer siteId : safeSiteValues) {
                MapSqlParameterSource parameters = new MapSqlParameterSource();
                parameters.addValue("userId", request.getUserId());
                parameters.addValue("departmentId", departmentId);
                parameters.addValue("siteId", siteId);
                // This is evaluated per row, so without a date range each row gets its own now()
                // value, and these may differ slightly.
                parameters.addValue("newStartDate",
                        Objects.nonNull(request.getDateRange()) ? request.getDateRange().getStartDate() : LocalDateTime.now());
                batchParams.add(parameters);
            }
        }

        // Perform batch update
        this.parameterJdbcTemplate.batchUpdate(query, batchParams.toArray(new MapSqlParameterSource[0]));
        
    }




    /**
     * Returns one DEPARTMENTID of the company, with no ordering applied, or null when the company
     * has no department.
     */
    public Integer getDepartmentIdFromCompanyId(Integer id) {
        String query = "SELECT TOP 1 DEPARTMENTID FROM Department WHERE COMPANYID = :id";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", id);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        try {
            return parameterJdbcTemplate.queryForObject(query, param, Integer.class);
        } catch (EmptyResultDataAccessException exp) {
            return null;
        }
    }

    /**
     * Returns one SITEID of the company, with no ordering applied, or null when the company has no
     * site.
     */
    public Integer getSiteIdFromCompanyId(Integer id) {
        String query = "SELECT TOP 1 SITEID FROM Sites WHERE COMPANYID = :id";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", id);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        try {
            return parameterJdbcTemplate.queryForObject(query, param, Integer.class);
        } catch (EmptyResultDataAccessException exp) {
            return null;
        }
    }


    /**
     * This method checks if the extension is active for the given user.
     *
     * @param userId    the user id
     * @param extension the extension to check
     * @return true if the extension is in active list else false
     */
    @Override
    public boolean checkExtensionExists(Integer userId, String extension) {

        // COUNT(*) always returns one row, so queryForObject here never meets an empty result.
        String query = "SELECT COUNT(*) FROM Userextension WHERE USERID= :userId AND EXTENSION = :extension AND STATUS = 1";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);
        parameters.addValue("extension", extension);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return parameterJdbcTemplate.queryForObject(query, parameters, Integer.class) > 0;
    }

    @Override
    public boolean checkExtensionByPbxSite(Integer pbxId, String extension) {
        // Unlike checkExtensionExistsOnPBX, this test uses the site-to-PBX link in Pbxsites rather
        // than the row's own PBXID column.
        String query = "SELECT COUNT(*) FROM Userextension usx INNER JOIN Pbxsites pbxs ON usx.SITEID = pbxs.SITEID " +
                "WHERE pbxs.PBXID = :pbxId AND EXTENSION = :extension AND usx.STATUS = 1";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("pbxId", pbxId);
        parameters.addValue("extension", extension);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return parameterJdbcTemplate.queryForObject(query, parameters, Integer.class) > 0;
    }

    /**
     * Marks rows of the hunt group number with TYPE 10. The organization mode moves active rows on
     * the PBX's sites to the request's site and department. The other mode hands TYPE 0 rows to
     * the given user.
     */
    @Override
    public void updateExtensionByHuntGroup(HuntGroupRequest request, Integer userId, boolean isOrganization) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("extension", request.getNumber());
        if (isOrganization) {
            //setting same department and site for Hunt Group extension
            String query = "UPDATE Userextension SET TYPE = 10, SITEID = :siteId, DEPARTMENTID = :departmentId WHERE EXTENSION = :extension AND STATUS = 1 AND SITEID IN (SELECT SITEID FROM Pbxsites WHERE PBXID = :pbxId)";
            parameters.addValue("siteId", request.getSiteId());
            parameters.addValue("departmentId", request.getDepartmentId());
            parameters.addValue("pbxId", request.getPbxId());
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(parameters));
            parameterJdbcTemplate.update(query, parameters);
        } else {
            //updated user Type to 10 that represents the hunt group
            String query = "UPDATE Userextension SET TYPE = 10, USERID = :userId WHERE EXTENSION = :extension AND TYPE = 0";
            parameters.addValue("userId", userId);
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(parameters));
            parameterJdbcTemplate.update(query, parameters);
        }
    }

    /**
     * Inserts an active TYPE 10 row for the hunt group number. STARTDATE, ENDDATE and PBXID are
     * not set in this statement.
     */
    @Override
    public void createExtensionByHuntGroup(HuntGroupRequest request, Integer userId) {

        //adding new extension and assigning user type as 10 that represents the hunt group
        String query = "INSERT INTO Userextension" +
                "(EXTENSION,DEPARTMENTID,USERID,SITEID,TYPE,STATUS)" +
                " VALUES(:extension, :departmentId, :userId, :siteId, 10, 1)";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("siteId", request.getSiteId());
        parameters.addValue("departmentId", request.getDepartmentId());
        parameters.addValue("userId", userId);
        parameters.addValue("extension", request.getNumber());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        parameterJdbcTemplate.update(query, parameters);
    }

    /**
     * Edits an assignment in two statements. First every row of the user and extension is ended
     * now; then a copy is inserted that carries the new site or department and the other settings
     * taken from currentExtensionInfo.
     */
    @Override
    public boolean editExtension(ExtensionRequest request, UserExtension currentExtensionInfo) {

        //making current extension inactive
        String updateQuery = "UPDATE Userextension SET ENDDATE = :endDate, STATUS = 0 WHERE USERID = :userId AND EXTENSION = :extension ";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // The old rows end at the present moment, even when the request's start date lies later.
        parameters.addValue("endDate", LocalDateTime.now());
        parameters.addValue("userId", request.getUserId());
        parameters.addValue("extension", request.getExtension());
        // There is no status filter, so rows that were already inactive also get their end date
        // overwritten.
        parameterJdbcTemplate.update(updateQuery, parameters);

        // A fresh source is used so that no key from the update carries over into the insert.
        parameters = new MapSqlParameterSource();

        //inserting a record with updated info (department, site id) in userextension table for given user id and extension
        StringBuilder query = new StringBuilder("INSERT INTO Userextension (USERID, EXTENSION, DEPARTMENTID, SITEID, BOSSID, ASKUSER, ASKBOSS, STATUS, TYPE, STARTDATE, ENDDATE, EXTENSIONTAG, EXTENSIONLIMIT, PBXID) ");
        query.append(" VALUES (:userId, :extension, :departmentId, :siteId, :bossId, :askUser, :askBoss, :status, :type, :startDate, :endDate, :extensionTag, :extensionLimit, :pbxId) ");

        parameters.addValue("userId", request.getUserId());
        parameters.addValue("extension", request.getExtension());
        // A null department or site in the request keeps the current value from
        // currentExtensionInfo.
        parameters.addValue("departmentId", Objects.nonNull(request.getDepartmentId()) ? request.getDepartmentId() : currentExtensionInfo.getDepartmentId());
        parameters.addValue("siteId", Objects.nonNull(request.getSiteId()) ? request.getSiteId() : currentExtensionInfo.getSiteId());
        parameters.addValue("bossId", currentExtensionInfo.getBossId());
        parameters.addValue("askUser", currentExtensionInfo.getAskUser());
        parameters.addValue("askBoss", currentExtensionInfo.getAskBoss());
        parameters.addValue("status", 1);
        parameters.addValue("type", currentExtensionInfo.getType());
        // The new row starts at the request's start date, or now when there is no range.
        parameters.addValue("startDate", Objects.nonNull(request.getDateRange()) ? request.getDateRange().getStartDate() : LocalDateTime.now());
        parameters.addValue("endDate", "2999-12-31 23:59:59.000");
        parameters.addValue("extensionTag", currentExtensionInfo.getExtensionTag());
        parameters.addValue("extensionLimit", currentExtensionInfo.getExtensionLimit());
        parameters.addValue("pbxId", currentExtensionInfo.getPbxId());

        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(parameters));

        // The result reflects only the insert; the count from the preceding update is discarded.
        return parameterJdbcTemplate.update(query.toString(), parameters) > 0;
    }

    /**
     * This is the only constructor, so Spring uses it to inject the three collaborators.
     */
    public UserExtensionRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate, final IUserRepository userRepository, final JdbcTemplate jdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.userRepository = userRepository;
        this.jdbcTemplate = jdbcTemplate;
    }
}
