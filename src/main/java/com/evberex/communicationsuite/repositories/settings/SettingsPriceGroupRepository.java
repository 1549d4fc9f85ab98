/*
 * Finds the price groups whose comma-separated VALIDAREA list contains the given area and whose
 * country code matches. It runs one bound query and maps each row to a PriceGroups with id and
 * name.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.settings.PriceGroups;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPriceGroupRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class SettingsPriceGroupRepository implements ISettingsPriceGroupRepository, LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * For example, area 212 gives the pattern "%,212,%". That matches VALIDAREA "211,212,213" once
     * it is wrapped as ",211,212,213,", but it does not match "2120".
     */
    @Override
    public List<PriceGroups> getPriceGroupsByArea(Integer area, Integer country) {

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("countryCode", country);
        // VALIDAREA holds a comma-separated list; wrapping both sides in commas matches whole entries only
        map.addValue("areaCode", "%," + area + ",%");

        try {
            String query = "SELECT PRICEGROUPID, PRICEGROUPNAME FROM PriceGroups WHERE concat(',', VALIDAREA, ',') LIKE :areaCode AND COUNTRYCODE = :countryCode";
            getLogger().debug("QUERY::" + query);
            // Logs the bound country and area values, which the query text above shows only as
            // placeholders.
            getLogger().debug(getParameterString(map));
            return parameterJdbcTemplate.query(query, map,
                    (rs, rowNum) -> PriceGroups.builder()
                            .priceGroupId(rs.getInt("PRICEGROUPID"))
                            .priceGroupName(rs.getString("PRICEGROUPNAME"))
                            .build());

        } catch (EmptyResultDataAccessException e) {
            // If this exception is raised, the caller still gets an empty list, never null.
            return new ArrayList<>();
        }
    }
}
