/*
 * Looks up the comma-separated RESULTS text stored for an api and type pair in ColumnOptions and
 * returns it split into a list.
 */
package com.evberex.communicationsuite.repositories.columnOption;

import com.evberex.communicationsuite.repositories.interfaces.columnOption.IColumnOptionRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ColumnOptionRepository implements IColumnOptionRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplateNamed;


    public ColumnOptionRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
    }


    @Override
    public List<String> getColumnOption(final String api, final String type) {
        final String query = "SELECT RESULTS FROM ColumnOptions WHERE API = :api AND TYPE = :type";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("api", api);
        mapParams.addValue("type", type);
        // queryForObject throws unless exactly one row matches, and a null RESULTS makes the split
        // throw NullPointerException.
        final String result = jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
        // Items are not trimmed and trailing empty items are dropped, so 'id, name,' gives 'id'
        // and ' name'; Arrays.asList gives a fixed-size list, so add and remove throw.
        return Arrays.asList(result.split(","));
    }
}
