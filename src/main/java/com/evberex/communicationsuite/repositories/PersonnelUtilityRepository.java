/*
 * Answers validation questions about personnel with read-only SQL through one named-parameter
 * template. It checks whether an employee record number, full name, e-mail or user name is free
 * among active users, whether a site and a department belong to the same company, and whether a
 * user type fits a user's company. Each check builds its own parameter map and returns a boolean,
 * so the checks can be called in any order. When an existing user is being edited, its id keeps
 * that user's own row out of the duplicate checks.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PersonnelUtilityRepository implements LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * Appended to the duplicate counts only when a user id is present, so an edited user is not
     * counted against itself. The surrounding spaces keep it from fusing with the neighbouring SQL
     * text.
     */
    private final String notThisUser = " AND (not USERID = :userId) ";

    /**
     * Record numbers must be unique per company, not globally. The site's company is looked up
     * first, then the companies of active users holding the same number, found through their
     * default site. The number is free only if the site's company is not among those companies.
     * Example: site in company 3 with matches in companies [2, 3] gives false, and matches only in
     * [2] gives true. A site whose company id is null gives false.
     */
    public boolean isRecordNoUnique(Long userId, Integer siteId, String recordNo) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("siteId", siteId);
        String query = " SELECT COMPANYID FROM Sites WHERE SITEID = :siteId ";
        Integer companyIdOfSite = parameterJdbcTemplate.queryForObject(query, map, Integer.class);

        map = new MapSqlParameterSource();
        map.addValue("recordNo", recordNo);
        // The LEFT JOIN keeps users whose default site has no Sites row; they contribute a null
        // company id, which never equals the site's company.
        query = "SELECT DISTINCT Sites.COMPANYID FROM (SELECT DEFAULTSITEID AS SITEID FROM USERS u WITH (NOLOCK)  WHERE EMPLOYEERECORDNUMBER = :recordNo AND [Status] = 1) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID";

        if (Objects.nonNull(userId)) {
            map.addValue("userId", userId);
            query = "SELECT DISTINCT Sites.COMPANYID FROM (SELECT DEFAULTSITEID AS SITEID FROM USERS u WITH (NOLOCK)  WHERE EMPLOYEERECORDNUMBER = :recordNo AND (NOT USERID = :userId) AND [Status] = 1) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID";
        }

        List<Integer> companyIdOfUserWithRecordNo;
        try {
            companyIdOfUserWithRecordNo = parameterJdbcTemplate.queryForList(query, map, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return true;
        }
        return Objects.nonNull(companyIdOfSite) && !companyIdOfUserWithRecordNo.contains(companyIdOfSite);
    }

    public boolean isFullNameUnique(UserProfileResponse userModel) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("fullName", userModel.getFullName());
        map.addValue("userId", userModel.getUserId());

        // The CI_AI collation compares case- and accent-insensitively, so names that differ only
        // in letter case or accents count as duplicates. Only active users (STATUS = 1) are
        // counted, and a null count is treated as not unique.
        Integer count = parameterJdbcTemplate.queryForObject("SELECT COUNT ( * ) FROM Users WHERE FIRSTNAME COLLATE SQL_Latin1_General_CP1_CI_AI = :fullName " +
                " AND STATUS = 1 " + (Objects.isNull(userModel.getUserId()) ? "" : notThisUser), map, Integer.class);

        return Objects.nonNull(count) && count == 0;
    }

    public boolean isEmailUnique(UserProfileResponse userModel) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("email", userModel.getEmail());
        map.addValue("userId", userModel.getUserId());

        // E-mail is compared the same insensitive way, under a different collation.
        Integer count = parameterJdbcTemplate.queryForObject("SELECT COUNT ( * ) FROM Users WHERE EMAIL COLLATE Turkish_CI_AI = :email AND STATUS = 1 " + (Objects.isNull(userModel.getUserId()) ? "" : notThisUser), map, Integer.class);

        return Objects.nonNull(count) && count == 0;
    }

    public boolean isUserNameUnique(UserProfileResponse userModel) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userName", userModel.getUserName());
        map.addValue("userId", userModel.getUserId());


        Integer count = parameterJdbcTemplate.queryForObject("SELECT COUNT ( * ) FROM Users WHERE USERNAME COLLATE Turkish_CI_AI = :userName " +
                " AND STATUS = 1 " + (Objects.isNull(userModel.getUserId()) ? "" : notThisUser), map, Integer.class);

        return Objects.nonNull(count) && count == 0;

    }

    /**
     * Both lookups share one map that holds both ids. A missing department or site row makes
     * queryForObject throw EmptyResultDataAccessException, which is reported as false. A
     * department with a null company id also gives false.
     */
    public boolean belongToTheSameCompany(Integer siteId, Integer deptId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("siteId", siteId);
        map.addValue("deptId", deptId);
        Integer deptComId;
        Integer siteComId;

        try {
            deptComId = parameterJdbcTemplate.queryForObject(
                    "SELECT COMPANYID FROM Department WHERE DEPARTMENTID = :deptId",
                    map, Integer.class);

            siteComId = parameterJdbcTemplate.queryForObject(
                    "SELECT COMPANYID FROM Sites WHERE SITEID = :siteId",
                    map, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return false;
        }

        return Objects.nonNull(deptComId) && deptComId.equals(siteComId);
    }

    /**
     * Unknown type ids are rejected first by a count. The type row is then loaded and its company
     * compared with the user's company. That company comes from the given site id or, when it is
     * null, from the stored user's default site.
     */
    public boolean isUserTypeValid(UserProfileResponse userModel){
        MapSqlParameterSource map = new MapSqlParameterSource();

        map.addValue("userType", userModel.getUserType());

        boolean doesTypeExists = parameterJdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM UserTypes WHERE ID= :userType",map,Integer.class) > 0;
        if (!doesTypeExists) return false;

        // getInt turns a NULL COMPANYID into 0, which the final check treats as a type open to
        // every company.
        UserTypeEntity userType = parameterJdbcTemplate.queryForObject(
                "SELECT * FROM UserTypes WHERE ID=:userType"
                ,map,(resultSet, rowNum) ->
                        UserTypeEntity.builder()
                                .id(resultSet.getShort("ID"))
                                .typeName(resultSet.getString("TYPENAME"))
                                .companyId(resultSet.getInt("COMPANYID"))
                                .viewType(resultSet.getShort("VIEWTYPE"))
                                .build());

        Integer companyId;

        if (Objects.nonNull(userModel.getSiteId())){
            map.addValue("siteId", userModel.getSiteId());

            companyId = parameterJdbcTemplate.queryForObject(
                    "SELECT COMPANYID FROM Sites WHERE SITEID = :siteId"
                    , map, Integer.class);
        } else{
            map.addValue("userId", userModel.getUserId());

            companyId = parameterJdbcTemplate.queryForObject(
                    "SELECT COMPANYID FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID=:userId)"
                    , map, Integer.class);
        }

        // A company id of 0 marks a user type shared by all companies
        return (userType.getCompanyId() == 0 || userType.getCompanyId().equals(companyId));

    }

    public PersonnelUtilityRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
