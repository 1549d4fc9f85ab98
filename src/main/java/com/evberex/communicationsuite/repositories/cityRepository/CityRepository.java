/*
 * Lists cities from the City table as City objects built from each name and numeric code.
 */
package com.evberex.communicationsuite.repositories.cityRepository;

import com.evberex.communicationsuite.models.options.City;
import com.evberex.communicationsuite.repositories.interfaces.city.ICityRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CityRepository implements ICityRepository, LoggerSupport {
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    public CityRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }

    @Override
    public List<City> getAllCity() {
        // Rows whose CITYCODE is an empty string are left out; only CITYNAME and CITYCODE are
        // mapped.
        final String query = "SELECT * FROM City WHERE CITYCODE != '' ";
        // No parameters are bound, so an empty MapSqlParameterSource is passed; getInt turns a
        // null CITYCODE into 0.
        return namedParameterJdbcTemplate.query(query, new MapSqlParameterSource(), (rs, rowNum) ->
                City.builder()
                        .cityName(rs.getString("CITYNAME"))
                        .cityCodeAsInteger(rs.getInt("CITYCODE"))
                        .build()
        );
    }
}
