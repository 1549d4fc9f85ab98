/*
 * Supplies country and city reference lists. findCountries takes no input and runs on the plain
 * JDBC template, while findCities filters by country code and uses the named-parameter template.
 * Both map columns directly onto builder-based models and take their sort order from SQL.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.options.City;
import com.evberex.communicationsuite.models.options.Country;
import com.evberex.communicationsuite.repositories.interfaces.options.ILocationRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class LocationRepository implements ILocationRepository, LoggerSupport {
    /**
     * Used only by findCountries, which has no parameters.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Used only by findCities, which binds countryCode by name.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<Country> findCountries() {
        // Sorted by name so callers can show the list as is; EN and ALIASES are passed through
        // unchanged.
        String query = "SELECT COUNTRYCODE, COUNTRYNAME, ALIASES, EN FROM Country ORDER BY COUNTRYNAME ASC";
        this.getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.query(query,
                (resultSet, rowNum) -> Country.builder()
                        .countryCode(resultSet.getInt("COUNTRYCODE"))
                        .countryName(resultSet.getString("COUNTRYNAME"))
                        .aliases(resultSet.getString("ALIASES"))
                        .en(resultSet.getString("EN")).build());
    }

    @Override
    public List<City> findCities(Integer countryCode) {
        // Only CITYTYPE 1 rows are returned. Grouping by all four selected columns collapses
        // duplicate rows, so a city stored twice with identical values appears once.
        String query = "SELECT CITYNAME, CITYCODE, CITYTYPE, COUNTRYCODE FROM City WHERE COUNTRYCODE = :countryCode AND CITYTYPE = 1 GROUP BY COUNTRYCODE, CITYNAME , CITYCODE, CITYTYPE ORDER BY CITYTYPE ASC, CITYNAME ASC";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("countryCode", countryCode);
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(mapParams));
        // getInt yields 0 for a NULL COUNTRYCODE or CITYTYPE; CITYCODE is kept as a string.
        return namedParameterJdbcTemplate.query(query, mapParams,
                (resultSet, rowNum) -> City.builder()
                        .country(resultSet.getInt("COUNTRYCODE"))
                        .cityCode(resultSet.getString("CITYCODE"))
                        .cityName(resultSet.getString("CITYNAME"))
                        .type(resultSet.getInt("CITYTYPE"))
                        .build());
    }

}
