/*
 * Reads and writes the UserTypes table through Spring named-parameter JDBC templates, scoping
 * lookups by company and by the caller's login type held in ContextManager. The listing methods
 * map the same four columns into UserTypeEntity rows. They include types stored under company 0
 * alongside the caller's company types, and they hide the Hunt Group and Auto Attendant types when
 * the login type is "bill". The existence checks compare names within one company, ignoring case
 * and accents. New types are created with view type 1, which is the only view type updateUsers
 * will modify.
 */
package com.evberex.communicationsuite.repositories.users;

import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.users.IOptionsUsersRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserOptionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class OptionsUsersRepository implements IOptionsUsersRepository, IUserOptionsRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private IUserRepository userRepository;

    /**
     * @return list of usertypes
     */
    @Override
    public List<UserTypeEntity> findAll(final PermissionEntity permissionEntity, final Integer usercount) {
        final User user = ContextManager.get().getUser();
        // Default query for any readF other than 5 or 6; its :id placeholder is filled by the text
        // replacement near the end, leaving only company 0's types.
        String query = "SELECT * FROM UserTypes WHERE COMPANYID IN (:id) ORDER BY TYPENAME ASC";
        // The company id is looked up on every call, although only the readF 5 branch puts it into
        // the filter.
        final Integer companyId = userRepository.getCompanyIdOfGivenUserId(user.getUserId());
        List<Integer> companyIdList = new ArrayList<>();
        // Company 0 is always in the list, so its types are returned together with the caller's
        // company types; for company 42 the list holds 0 and 42.
        companyIdList.add(0);
        // readF 5 limits results to company 0 and the caller's company, writing the id list
        // straight into the SQL instead of using :id.
        if (permissionEntity.getReadF() == 5) {
            companyIdList.add(companyId);
            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType())
                    && ContextManager.get().getLoginType().equals("bill")) {
                query = " SELECT * FROM UserTypes WHERE TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') AND COMPANYID IN ( "
                        + ReportUtility.separatedCommaValueInListInt(companyIdList) + ")  ORDER BY TYPENAME ASC ";
            } else
                query = " SELECT * FROM UserTypes WHERE COMPANYID IN ( "
                        + ReportUtility.separatedCommaValueInListInt(companyIdList) + ")  ORDER BY TYPENAME ASC ";
        }
        // readF 6 drops the company filter and returns the types of every company.
        if (permissionEntity.getReadF() == 6) {
            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType())
                    && ContextManager.get().getLoginType().equals("bill"))
                query = "SELECT * FROM UserTypes WHERE TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') ORDER BY TYPENAME ASC";
            else
                query = "SELECT * FROM UserTypes ORDER BY TYPENAME ASC";
        }

        //In the case of billCentral, it only exists when usercount is not null, and it will display the count for usertypes so that we only want to remove Hunt Group and Auto Attendant.
        if (permissionEntity.getReadF() == 6
                && Objects.nonNull(usercount) && usercount.intValue() == 1) {
            // With readF 6 and usercount 1, this count query replaces the readF 6 query. The LEFT
            // JOIN keeps types that have no active (STATUS = 1) users, so they show as e.g. 'Admin
            // (0)'. The count is folded into TYPENAME so the row mapper below works unchanged.
            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType())
                    && ContextManager.get().getLoginType().equals("bill")) {
                query = "SELECT ut.ID, ut.COMPANYID, ut.VIEWTYPE, CONCAT(ut.TYPENAME, ' (', COUNT(u.USERTYPE), ')') AS TYPENAME FROM UserTypes ut LEFT JOIN users u ON ut.ID = u.USERTYPE AND u.STATUS = 1 WHERE ut.TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') GROUP BY ut.ID, ut.COMPANYID, ut.VIEWTYPE, ut.TYPENAME ORDER BY ut.TYPENAME ASC; ";
            } else {
                query = "SELECT ut.ID, ut.COMPANYID, ut.VIEWTYPE, CONCAT(ut.TYPENAME, ' (', COUNT(u.USERTYPE), ')') AS TYPENAME FROM UserTypes ut LEFT JOIN users u ON ut.ID = u.USERTYPE AND u.STATUS = 1 GROUP BY ut.ID, ut.COMPANYID, ut.VIEWTYPE, ut.TYPENAME ORDER BY ut.TYPENAME ASC; ";
            }
        }
        // Replaces any :id token with the inlined company list; only the default query still
        // contains one, so the other variants pass through unchanged.
        query =
                query.replaceAll(":id", ReportUtility.separatedCommaValueInListInt(companyIdList));
        getLogger().debug("QUERY:: " + query);
        // Every query variant must return ID, TYPENAME, COMPANYID and VIEWTYPE, since this single
        // mapper reads those four columns.
        return jdbcTemplate.query(query, (resultSet, rowNum) ->
                UserTypeEntity.builder()
                        .id(resultSet.getShort("ID"))
                        .typeName(resultSet.getString("TYPENAME"))
                        .companyId(resultSet.getInt("COMPANYID"))
                        .viewType(resultSet.getShort("VIEWTYPE"))
                        .build());
    }

    @Override
    public List<UserTypeEntity> findAllWithSiteId(final Integer siteId) {
        // The site's company is resolved inside SQL, so no separate lookup is needed; company 0's
        // types are always included and the site id is bound as a parameter.
        final StringBuilder query = new StringBuilder(" SELECT * FROM UserTypes WHERE COMPANYID IN " +
                "(0" + ",(SELECT COMPANYID FROM Sites WHERE SITEID = :siteId))");
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("siteId", siteId);

        final boolean isBillLogin = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType())
                && ContextManager.get().getLoginType().equals("bill");
        if (isBillLogin) {
            // Appended before ORDER BY so the filter lands in the WHERE clause.
            query.append(" AND TYPENAME NOT IN ('Hunt Group', 'Auto Attendant')");
        }
        query.append(" ORDER BY TYPENAME ASC ");
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.query(query.toString(), map, (resultSet, rowNum) ->
                UserTypeEntity.builder()
                        .id(resultSet.getShort("ID"))
                        .typeName(resultSet.getString("TYPENAME"))
                        .companyId(resultSet.getInt("COMPANYID"))
                        .viewType(resultSet.getShort("VIEWTYPE"))
                        .build());
    }

    /**
     * @param companyId
     * @param typeName
     * @return true if given type name exists with company id
     */
    @Override
    public boolean doesUserExists(final Integer companyId, final String typeName) {
        // The collation makes the name comparison ignore case and accents, so 'Sales' matches
        // 'sales' within the same company.
        final String query = "SELECT COUNT (*) FROM UserTypes WHERE COMPANYID = :companyId AND TYPENAME COLLATE SQL_Latin1_General_CP1_CI_AI  = :typeName";
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("companyId", companyId);
        param.addValue("typeName", typeName);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        final Integer count = namedParameterJdbcTemplate.queryForObject(query, param, Integer.class);
        final boolean isExist;
        if (count == 1)
            isExist = true;
        else
            isExist = false;
        return isExist;
    }

    /**
     * @param userType
     * @return true if another user type with the given name exists in the company under a different id
     */
    @Override
    public boolean doesUserExistsExceptGivenId(final UserTypeEntity userType) {
        boolean isExist = false;
        // Excluding the row's own id lets a type keep its current name on update without matching
        // itself.
        final String query = "SELECT COUNT (*) FROM UserTypes WHERE COMPANYID = :companyId AND TYPENAME COLLATE " +
                "SQL_Latin1_General_CP1_CI_AI = :typeName AND ID != :id";
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("companyId", userType.getCompanyId());
        param.addValue("typeName", userType.getTypeName());
        param.addValue("id", userType.getId());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        final Integer count = namedParameterJdbcTemplate.queryForObject(query, param, Integer.class);
        if (count == 1)
            isExist = true;
        return isExist;
    }

    /**
     * @param id
     * @return view type for usertypes
     */
    @Override
    public Integer getViewType(final Short id) {
        final String query = "SELECT VIEWTYPE FROM UserTypes WHERE ID = :id";
        final MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("id", id);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(sqlParam));
        // Spring's queryForObject throws EmptyResultDataAccessException when no type has this id,
        // rather than returning null.
        return namedParameterJdbcTemplate.queryForObject(query, sqlParam, Integer.class);
    }

    @Override
    public void addUser(final UserTypeEntity user) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        // The INSERT lists no columns, so values follow the table's column order: name, company,
        // then view type 1, the view type updateUsers requires.
        String sql = "INSERT INTO UserTypes VALUES(:typeName,:companyId,1 )";
        // A company id of -1 stores the type under company 0, and the bound companyId parameter
        // then goes unused. The company id must be non-null here.
        if (user.getCompanyId().equals(-1))
            sql = "INSERT INTO UserTypes VALUES(:typeName,0,1 )";
        param.addValue("typeName", user.getTypeName());
        param.addValue("companyId", user.getCompanyId());
        parameterJdbcTemplate.update(sql, param);
    }

    @Override
    public void updateUsers(final UserTypeEntity userType) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder();
        // Records whether a SET clause was written, both to place the comma between clauses and to
        // skip the statement when neither field is given.
        boolean updateFlag = false;
        query.append("UPDATE UserTypes SET ");
        if (Objects.nonNull(userType.getCompanyId())) {
            query.append("COMPANYID = :companyId ");
            param.addValue("companyId", userType.getCompanyId());
            updateFlag = true;
        }
        if (Objects.nonNull(userType.getTypeName())) {
            query.append(updateFlag ? " , " : "");
            query.append("TYPENAME = :typeName ");
            param.addValue("typeName", userType.getTypeName());
            updateFlag = true;
        }
        if (updateFlag) {
            // Only view type 1 rows are updated, so a type with any other view type stays
            // unchanged even when the id matches.
            query.append(" WHERE ID = :id AND VIEWTYPE = 1 ");
            param.addValue("id", userType.getId());
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(param));
            parameterJdbcTemplate.update(query.toString(), param);
        }
    }

    /**
     * The three templates are injected separately. The listing queries use the first, addUser and
     * updateUsers the second, and the existence and view-type lookups the third.
     */
    public OptionsUsersRepository(final NamedParameterJdbcTemplate jdbcTemplate,
                                  final NamedParameterJdbcTemplate parameterJdbcTemplate,
                                  final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                  final IUserRepository userRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.userRepository = userRepository;
    }
}
