/*
 * Reads and edits rows of the DeviceModels table through the Spring JDBC templates given to the
 * constructor. getDevices maps every row to an entity with id, name and group. updateDeviceModel
 * builds a partial UPDATE from reusable SQL fragments held in fields. isDeviceModelAvailable
 * checks by count whether an ID exists.
 */
package com.evberex.communicationsuite.repositories.settings.devices;

import com.evberex.communicationsuite.models.entities.DeviceModelEntity;
import com.evberex.communicationsuite.repositories.interfaces.settings.devices.IDeviceModelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DeviceModelRepository implements IDeviceModelRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * These are fixed SQL fragments shared across calls. Appending one StringBuilder to another
     * copies its characters, so these fields are never altered.
     */
    private final StringBuilder updateDeviceName = new StringBuilder(" DEVICEMODELNAME = :name ");
    private final StringBuilder updateDeviceGroup = new StringBuilder(" DEVICEMODELGROUP = :group ");
    private final StringBuilder update = new StringBuilder(" UPDATE DeviceModels SET  ");
    private final StringBuilder where = new StringBuilder(" WHERE ID=:id ");

    @Override
    public List<DeviceModelEntity> getDevices() {
        String query = "SELECT * FROM DeviceModels";
        getLogger().debug("QUERY:: " + query);
        // Every row is read with no filter and no ORDER BY, so the database decides the row order.
        return jdbcTemplate.query(query, (rs, rowNum) -> DeviceModelEntity.builder().id(rs.getInt("ID"))
                .group(rs.getString("DEVICEMODELGROUP"))
                .name(rs.getString("DEVICEMODELNAME")).build());
    }

    @Override
    public Integer updateDeviceModel(DeviceModelEntity deviceModel) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        boolean nameSet = false;
        query.append(update);
        // A null, empty or whitespace-only name leaves the column unchanged, and the same rule
        // applies to the group below.
        if (Objects.nonNull(deviceModel.getName()) && !deviceModel.getName().trim().equals("")) {
            params.addValue("name", deviceModel.getName());
            query.append(updateDeviceName);
            nameSet = true;
        }
        if (Objects.nonNull(deviceModel.getGroup()) && !deviceModel.getGroup().trim().equals("")) {
            params.addValue("group", deviceModel.getGroup());
            // The comma is needed only when both columns are set. For example, name "X" and group
            // "Y" give "SET DEVICEMODELNAME = :name , DEVICEMODELGROUP = :group WHERE ID=:id".
            if (nameSet) {
                query.append(", ");
            }
            query.append(updateDeviceGroup);
        }
        params.addValue("id", deviceModel.getId());
        query.append(where);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        // Returns the number of rows the update touched, which is 0 when no row has the given ID.
        return parameterJdbcTemplate.update(query.toString(), params);
    }

    @Override
    public boolean isDeviceModelAvailable(Integer id) {
        String query = "SELECT COUNT(*) FROM DeviceModels WHERE ID = :id";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("id", id);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        // Any row with the ID counts, because this table's check has no status filter.
        return parameterJdbcTemplate.queryForObject(query, params, Integer.class) > 0 ? true : false;
    }

    public DeviceModelRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
