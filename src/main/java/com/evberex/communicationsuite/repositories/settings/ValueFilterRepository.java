/*
 * Reads the stored VALUEJSON text for a page id from ReportFilterValues.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.repositories.interfaces.settings.IValueFilterRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ValueFilterRepository implements IValueFilterRepository, LoggerSupport {

    private NamedParameterJdbcTemplate namedJdbcTemplate;
    @Override
    public String getValueSet(String pageId) {
        String query = "SELECT TOP 1 VALUEJSON FROM ReportFilterValues WHERE PAGEID = :pageId";
        MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("pageId", pageId);
        // queryForObject throws EmptyResultDataAccessException when no row matches the page id.
        // When several rows match, TOP 1 without ORDER BY returns any one of them.
        return namedJdbcTemplate.queryForObject(query, sqlParam, String.class);
    }

    public ValueFilterRepository(final NamedParameterJdbcTemplate namedJdbcTemplate){
        this.namedJdbcTemplate = namedJdbcTemplate;
    }
}
