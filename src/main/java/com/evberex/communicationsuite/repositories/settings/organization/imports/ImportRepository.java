/*
 * Reads and adjusts column-match and import-history rows through named-parameter SQL statements.
 * Each method builds its own parameter map and runs one statement on the injected template, which
 * is the only shared state and is set once by the constructor. The permission check reads the
 * current user from ContextManager, so a context holding a user must be in place before it is
 * called.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.entities.table.ColumnMatchEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ImportRepository implements IImportRepository, LoggerSupport {

    /**
     * Set only by the constructor; every method runs its single statement through it.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Gets column match by id.
     *
     * @param matchId the match id
     * @return the column match by id
     */
    @Override
    public ColumnMatchEntity getColumnMatchById( Integer matchId) {
        String query = "SELECT * FROM ColumnMatch " +
                "WHERE ID = :id";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", matchId);
        getLogger().debug("QUERY:: " + query);
        // queryForObject needs exactly one row, so an unknown id raises a Spring data-access
        // exception instead of returning null; getLong yields 0 for a NULL column such as
        // AUTOUPDATERSOURCESID.
        ColumnMatchEntity columnMatchEntity = namedParameterJdbcTemplate.queryForObject(query,
                map,
                (resultSet, rowNum) -> ColumnMatchEntity.builder()
                        .id(resultSet.getLong("ID"))
                        .type(resultSet.getLong("TYPE"))
                        .userId(resultSet.getLong("USERID"))
                        .createDateTime(resultSet.getString("CREATEDDATETIME"))
                        .lastUsedDateTime(resultSet.getString("LASTUSEDDATETIME"))
                        .companyId(resultSet.getLong("COMPANYID"))
                        .matchJson(resultSet.getString("MATCHJSON"))
                        .hashColumn(resultSet.getLong("HASHCOLUMN"))
                        .autoUpdaterSourceId(resultSet.getLong("AUTOUPDATERSOURCESID"))
                        .build());
        return columnMatchEntity;
    }

    @Override
    public boolean userHasPermissionAutoUpdateCompany( Integer importId) {
        User user = ContextManager.get().getUser();
        // Splits the import's comma-separated COMPANIES list and removes every company the user
        // reaches through an active default site or active user-extension site. If any listed
        // company is left over the batch selects 1, otherwise 2. Example: COMPANIES "4,7" and the
        // user reaches only 4, so 7 remains and the method returns true. If COMPANIES is NULL the
        // split yields no rows and the result is 2.
        String query = "IF EXISTS ( " +
                "SELECT value FROM STRING_SPLIT((SELECT COMPANIES FROM ImportHistory WHERE IMPORTID = :importId), ',') " +
                "EXCEPT " +
                "SELECT DISTINCT COMPANYID FROM (" +
                "  SELECT s.COMPANYID " +
                "  FROM Users u " +
                "  JOIN Sites s ON s.SITEID = u.DEFAULTSITEID " +
                "  WHERE USERID = :userid AND u.STATUS = 1 " +
                "UNION ALL " +
                "SELECT s.COMPANYID " +
                "FROM Userextension ue " +
                "JOIN Sites s ON s.SITEID = ue.SITEID " +
                "WHERE USERID = :userid and ue.STATUS = 1 )A " +
                ") " +
                "SELECT 1 " +
                "ELSE " +
                "SELECT 2";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("importId", importId);
        map.addValue("userid", user.getUserId());
        // The IF/ELSE batch always selects one value, so queryForObject always gets a single row.
        Integer flag = namedParameterJdbcTemplate.queryForObject(query,
                map,
                Integer.class);
        // True only when the batch selected 1, meaning at least one listed company is outside the
        // user's reach.
        return flag == 1;
    }

    @Override
    public String getUpdateTimeById(Integer importId) {
        String query = "SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID = :importId";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("importId", importId);
        // An unknown import id has no row and raises EmptyResultDataAccessException.
        return namedParameterJdbcTemplate.queryForObject(query,
                map,
                String.class);
    }

    @Override
    public void removeChecksumForOrganizationUpdate() {
        // A NULL checksum never equals a given value, so isFileSeen no longer counts rows of types
        // 1, 2 and 3 after this runs.
        String query = "UPDATE ImportHistory SET FILECHECKSUM = NULL WHERE TYPE IN (1,2,3);";
        namedParameterJdbcTemplate.update(query, new MapSqlParameterSource());
    }

    /**
     * Instantiates a new Import repository.
     *
     * @param namedParameterJdbcTemplate the named parameter jdbc template
     */
    public ImportRepository( final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
