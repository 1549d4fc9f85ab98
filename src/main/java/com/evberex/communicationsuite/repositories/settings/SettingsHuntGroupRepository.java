/*
 * Reads and writes hunt group rows, the user rows tied to them and the call rows of those users,
 * all through one injected NamedParameterJdbcTemplate with named parameters. Each method builds
 * its SQL, logs the query and its parameters at debug level, then runs it, mapping rows to User or
 * HuntGroup through their builders. Hunt groups are soft-deleted: deletion sets STATUS to 0, while
 * lookups, the duplicate check and updates only match STATUS 1, and the list query keeps STATUS
 * above 0. The class holds no state beyond the template, so the order of calls is left to its
 * callers.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.settings.HuntGroup;
import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsHuntGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Spring picks this up as a repository bean, and Lombok's constructor over the final field lets
 * the template be injected.
 */
@Repository
@RequiredArgsConstructor
public class SettingsHuntGroupRepository implements ISettingsHuntGroupRepository, LoggerSupport {

    private final NamedParameterJdbcTemplate parameterJdbcTemplate;

    private static final String
            DEPT_ID = "deptId",
            SITE_ID = "siteId",
            DESCRIPTION = "description",
            USERID = "userId",
            PBX_ID = "pbxId",
            NAME = "name",
            NUMBER = "number"
            ;

    /**
     * Lists users of USERTYPE 2 whose default site belongs to a company, reading the company id
     * through the Sites join.
     */
    @Override
    public List<User> getHuntGroupUsers(String name, boolean hideDeleted) {
        // Parameters are only added when a name filter applies, so an empty map is passed when no
        // name is given.
        MapSqlParameterSource map = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder("SELECT Users.USERID, Users.FIRSTNAME, Users.USERNAME, Users.EMAIL, " +
                "Users.TITLE, Users.PROFILEID, Users.LOCALE, Users.DIALCODE, Users.DEFAULTSITEID, Users.DEFAULTDEPARTMENTID, " +
                "Users.STATUS, Company.COMPANYID FROM Company,Users,Sites WHERE USERTYPE = 2  AND Users.DEFAULTSITEID = Sites.SITEID " +
                "AND Company.COMPANYID = Sites.COMPANYID ");
        // With hideDeleted false, users of any status are returned.
        if (hideDeleted) {
            query.append(" AND Users.STATUS=1 ");
        }
        // A null or empty name skips the filter; a name such as "ana" becomes "%ana%", a substring
        // match that the CI_AI collation makes case- and accent-insensitive.
        if (StringUtils.hasLength(name)) {
            map.addValue(NAME, "%".concat(name).concat("%"));
            query.append(" AND FIRSTNAME LIKE :name COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        // The query and its bound parameters are logged before each run, a pattern repeated in
        // every method below.
        this.getLogger().debug(String.format("QUERY:: %s", query));
        this.getLogger().debug(this.getParameterString(map));
        return parameterJdbcTemplate.query(query.toString(), map, (resultSet, rowNum) ->
                User.builder()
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
                        .build());
    }

    /**
     * Returns hunt groups with HUNTGROUPID above 0 and STATUS above 0, optionally filtered by one
     * search term.
     */
    @Override
    public List<HuntGroup> getHuntGroups(HuntGroupRequest request) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder(" SELECT * FROM HuntGroups hunt ");
        // A null search, the value "-1" or a blank string all mean no filter; only the blank check
        // trims, so " sales " is matched as "% sales %".
        if (Objects.nonNull(request.getSearch())
                && !"-1".equals(request.getSearch())
                && !"".equals(request.getSearch().trim())
        ) {
            map.addValue("search", "%".concat(request.getSearch()).concat("%"));
            // The inner joins to Pbxs and Users exist only in the search branch, so while
            // searching, a hunt group without a matching PBX or user row is left out, but it is
            // listed when no search is given.
            query.append(" INNER JOIN Pbxs p ON hunt.PBXID = p.ID INNER JOIN Users us ON us.USERID = hunt.USERID ")
                    .append(" WHERE (hunt.NAME LIKE :search COLLATE SQL_Latin1_General_CP1_CI_AI OR hunt.DESCRIPTION LIKE :search COLLATE SQL_Latin1_General_CP1_CI_AI ")
                    .append(" OR hunt.NUMBER LIKE :search COLLATE SQL_Latin1_General_CP1_CI_AI OR p.NAME LIKE :search COLLATE SQL_Latin1_General_CP1_CI_AI OR hunt.CREATEDATE LIKE :search COLLATE SQL_Latin1_General_CP1_CI_AI OR us.FIRSTNAME LIKE :search COLLATE SQL_Latin1_General_CP1_CI_AI) ")
                    .append(" AND hunt.HUNTGROUPID > 0 AND hunt.STATUS > 0");
        } else {
            // Without a search no join is made and the map stays empty.
            query.append(" WHERE hunt.HUNTGROUPID > 0 AND hunt.STATUS > 0");
        }
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        return parameterJdbcTemplate.query(query.toString(), map, (rs, rowNum) ->
                HuntGroup.builder()
                        .id(rs.getLong("HUNTGROUPID"))
                        .name(rs.getString("NAME"))
                        .number(rs.getString("NUMBER"))
                        .status(rs.getString("STATUS"))
                        .description(rs.getString("DESCRIPTION"))
                        .userId(rs.getInt("USERID"))
                        .pbxId(rs.getInt("PBXID"))
                        .createDate(rs.getString("CREATEDATE"))
                        .build());
    }

    /**
     * Loads one active hunt group, including its department and site ids, which the list query
     * does not map.
     */
    @Override
    public HuntGroup getHuntGroupById(Integer id) {
        // STATUS = 1 means a soft-deleted group is not found.
        final String query =  "SELECT * FROM HuntGroups WHERE HUNTGROUPID = :id AND STATUS = 1";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        try {
            this.getLogger().debug("QUERY:: " + query);
            this.getLogger().debug(this.getParameterString(map));
            return parameterJdbcTemplate.queryForObject(query, map, (rs, rowNum) ->
                    HuntGroup.builder()
                            .id(rs.getLong("HUNTGROUPID"))
                            .name(rs.getString("NAME"))
                            .number(rs.getString("NUMBER"))
                            .status(rs.getString("STATUS"))
                            .description(rs.getString("DESCRIPTION"))
                            .userId(rs.getInt("USERID"))
                            .pbxId(rs.getInt("PBXID"))
                            .createDate(rs.getString("CREATEDATE"))
                            .departmentId(rs.getLong("DEPARTMENTID"))
                            .siteId(rs.getLong("SITEID"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            return new HuntGroup();
        }
    }

    /**
     * Inserts a hunt group and returns the affected row count from update, not the new id.
     */
    @Override
    public Integer storeHuntGroup(HuntGroupRequest request) {
        final String query = "INSERT INTO HUNTGROUPS(NUMBER,[NAME],[DESCRIPTION],PBXID,USERID,DEPARTMENTID,SITEID,[STATUS])" +
                " VALUES(:number,:name,:description,:pbxId,:userId,:deptId,:siteId,:status)";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("number", request.getNumber());
        map.addValue("name", request.getName());
        // A null description is stored as an empty string; the same rule holds in updateHuntGroup.
        map.addValue("description", Objects.nonNull(request.getDescription()) ? request.getDescription() : "");
        map.addValue("pbxId", request.getPbxId());
        map.addValue("userId", request.getUserId());
        map.addValue("deptId", request.getDepartmentId());
        map.addValue("siteId", request.getSiteId());
        map.addValue("status", request.getStatus());
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        return parameterJdbcTemplate.update(query, map);
    }

    /**
     * Only name and description change; the returned count is 0 when the id does not exist or the
     * group is not active.
     */
    @Override
    public Integer updateHuntGroup(HuntGroupRequest request) {
        final String query = "UPDATE HuntGroups SET name = :name, DESCRIPTION = :description WHERE HUNTGROUPID = :id AND status = 1";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", request.getId());
        map.addValue("name", request.getName());
        map.addValue("description", Objects.nonNull(request.getDescription()) ? request.getDescription() : "");
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        return parameterJdbcTemplate.update(query, map);
    }

    /**
     * Soft delete: the row stays and STATUS becomes 0, whatever its current status, and the count
     * of changed rows is returned.
     */
    @Override
    public Integer deleteHuntGroup(Integer id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        final String query = "UPDATE HuntGroups SET STATUS = 0 " +
                "WHERE HUNTGROUPID = :id";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        return parameterJdbcTemplate.update(query, map);
    }

    /**
     * A number counts as taken only among active groups on the same PBX, so the same number on
     * another PBX, or on a deleted group, is not a duplicate.
     */
    @Override
    public boolean isHuntGroupDuplicate(HuntGroupRequest request) {
        final String query = "SELECT COUNT(*) FROM HuntGroups WHERE NUMBER = :number AND PBXID = :pbxId AND STATUS = 1";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("number", request.getNumber());
        map.addValue("pbxId", request.getPbxId());
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        // COUNT(*) always yields one row, and the Integer is unboxed before comparing with 0.
        return parameterJdbcTemplate.queryForObject(query, map, Integer.class) > 0;
    }

    /**
     * Inserts a user row named after the hunt group, with SHAREDINDEX 2, UPDATETYPE 1 and STATUS
     * 1, and records the requesting user in UPDATEDBY.
     */
    @Override
    public Integer createUserByHuntGroup(HuntGroupRequest request) {
        final String query = "INSERT INTO Users(FIRSTNAME, SHAREDINDEX, DEFAULTDEPARTMENTID, DEFAULTSITEID, UPDATETYPE, STATUS, UPDATEDBY) " +
                " VALUES(:name, :index, :deptId, :siteId, :type, :status, :userId)";
        MapSqlParameterSource map = new MapSqlParameterSource();
        // The key holder receives the identity value the insert generates, which becomes the
        // method's result.
        KeyHolder id = new GeneratedKeyHolder();
        map.addValue("name", request.getName());
        map.addValue("index", 2);
        map.addValue("userId", request.getUserId());
        map.addValue("deptId", request.getDepartmentId());
        map.addValue("siteId", request.getSiteId());
        map.addValue("type", 1);
        map.addValue("status", 1);
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        parameterJdbcTemplate.update(query, map, id);
        Number key = id.getKey();
        // If the driver returns no key the method gives 0 rather than null.
        return Objects.nonNull(key) ? key.intValue() : 0;
    }

    @Override
    public void updateUserByHuntGroup(HuntGroupRequest request, Long userId) {
        // FIRSTNAME is bound from the request name here, and the user's STATUS is left
        // unchanged.
        final String query = "UPDATE Users SET FIRSTNAME = :name, SHAREDINDEX = :index, UPDATETYPE = :type, " +
                "DEFAULTSITEID = :siteId, DEFAULTDEPARTMENTID = :deptId WHERE USERID = :userId";
        // The userId argument selects the user row, and the same constant SHAREDINDEX 2 and
        // UPDATETYPE 1 used at creation are written again.
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("name", request.getName());
        map.addValue("index", 2);
        map.addValue("deptId", request.getDepartmentId());
        map.addValue("siteId", request.getSiteId());
        map.addValue("type", 1);
        map.addValue("userId", userId);
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        parameterJdbcTemplate.update(query, map);
    }

    /**
     * Checks that the request's department and site belong to the same company.
     */
    @Override
    public boolean belongToTheSameCompany(HuntGroupRequest request) {
        // One map holds both ids and serves both queries, each of which binds only the parameter
        // it names.
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("siteId", request.getSiteId());
        map.addValue("deptId", request.getDepartmentId());
        Integer deptComId;
        Integer siteComId;
        // A missing department or site raises EmptyResultDataAccessException, which is turned into
        // false.
        try {
            deptComId = parameterJdbcTemplate.queryForObject("SELECT COMPANYID FROM Department WHERE DEPARTMENTID = :deptId", map, Integer.class);
            siteComId = parameterJdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = :siteId", map, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return false;
        }
        // A null department company gives false; otherwise the two Integer values are compared by
        // equals, so ids 5 and 5 give true and 5 and 7 give false.
        return  Objects.nonNull(deptComId) && deptComId.equals(siteComId) ;
    }

    /**
     * Rewrites the site, department and company recorded on all call rows of one user, using the
     * ids from the request.
     */
    @Override
    public void updateCallTables(HuntGroupRequest request, Long userId) {
        // The four updates below share this map, and each binds the same site, department, company
        // and user values.
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("deptId", request.getDepartmentId());
        map.addValue("siteId", request.getSiteId());
        map.addValue("companyId", request.getCompanyId());
        map.addValue("userId", userId) ;
        String query = "UPDATE Incomingcalls SET STARTERSITEID = :siteId, DEPARTMENTID = :deptId, COMPANYID = :companyId " +
                "WHERE USERID = :userId";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        parameterJdbcTemplate.update(query, map);
        // Outgoing calls use the same column names as incoming calls.
        query = "UPDATE Outgoingcalls SET STARTERSITEID = :siteId, DEPARTMENTID = :deptId, COMPANYID = :companyId " +
                "WHERE USERID = :userId";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        parameterJdbcTemplate.update(query, map);
        // Internal calls keep separate starter and end columns, so the user is matched first as
        // the starter side.
        query = "UPDATE Internalcalls SET STARTERSITEID = :siteId, STARTERDEPTID = :deptId, STARTERCOMPANYID = :companyId " +
                "WHERE STARTERUSERID = :userId";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        parameterJdbcTemplate.update(query, map);
        // A second pass then updates rows where the user is the end side, so a call with the user
        // at both ends gets both sets of columns rewritten.
        query = "UPDATE Internalcalls SET ENDSITEID = :siteId, ENDDEPTID = :deptId, ENDCOMPANYID = :companyId " +
                "WHERE ENDUSERID = :userId";
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        parameterJdbcTemplate.update(query, map);
    }

}
