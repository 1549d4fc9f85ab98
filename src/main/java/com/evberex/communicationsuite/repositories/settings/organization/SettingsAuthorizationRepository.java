/*
 * Reads, reorders and deletes rows of the BulkAuthorization table through the
 * NamedParameterJdbcTemplate passed to the constructor. Rows come back sorted by their ORDER
 * column, and updateOrder writes new ORDER values back one row at a time, so a later getBulkAuths
 * returns the rows in their most recently saved positions.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsAuthorizationRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SettingsAuthorizationRepository implements ISettingsAuthorizationRepository {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    @Override
    public List<BulkAuthorizationEntity> getBulkAuths() {
        try {
            // ORDER is bracketed because it is a reserved SQL word; each row is mapped column by
            // column through the entity builder, and an empty table yields an empty list.
            return parameterJdbcTemplate.query("SELECT * FROM BulkAuthorization ORDER BY [ORDER]",new MapSqlParameterSource(),((rs, rowNum) -> BulkAuthorizationEntity.builder()
                    .id(rs.getLong("ID"))
                    .name(rs.getString("NAME"))
                    .filterParams(rs.getString("FILTERPARAMS"))
                    .usernameType(rs.getInt("USERNAMETYPE"))
                    .createPw(rs.getInt("CREATEPASSWORD"))
                    .profileId(rs.getInt("PROFILEID"))
                    .order(rs.getInt("ORDER"))
                    .build()));
        } catch (EmptyResultDataAccessException ex) {
            return new ArrayList<>();
        }

    }

    @Override
    public void updateOrder(List<BulkAuthorizationEntity> bulkAuthorizationEntities) {

        // One parameter source serves every entity; addValue replaces the previous id and order,
        // so each UPDATE sees only the current entity's values.
        MapSqlParameterSource map = new MapSqlParameterSource();
        for(BulkAuthorizationEntity entity:bulkAuthorizationEntities)
        {
            map.addValue("id", entity.getId());
            map.addValue("order", entity.getOrder());
            // Each entity runs its own UPDATE, so a list of three entities issues three statements
            // and an empty list issues none.
            parameterJdbcTemplate.update("UPDATE BulkAuthorization SET [ORDER] = :order WHERE ID = :id", map);
        }
    }

    @Override
    public void deleteBulkAuths(Long id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        // Deletes by ID; an id that matches no row changes nothing and the update count is simply
        // zero.
        parameterJdbcTemplate.update("DELETE FROM BulkAuthorization WHERE ID = :id", map);
    }

    public SettingsAuthorizationRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
