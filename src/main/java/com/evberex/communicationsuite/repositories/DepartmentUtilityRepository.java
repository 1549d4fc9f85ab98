/*
 * Reads a department's company id or name from the Department table by id. Both methods run a
 * one-value query through the named-parameter template passed to the constructor. They treat a
 * missing department differently: the name lookup falls back to an empty string, while the company
 * lookup lets the exception through.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.repositories.interfaces.IDepartmentUtilityRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DepartmentUtilityRepository implements IDepartmentUtilityRepository, LoggerSupport {
    /**
     * Set once by the constructor and shared by both lookups.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Get Company Id of the department
     */

    @Override
    public Long getCompanyIdOfDepartment(Integer id) {
        String query = "SELECT COMPANYID FROM Department where DEPARTMENTID= :id";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id",id);
        // queryForObject throws EmptyResultDataAccessException when no department matches. Unlike
        // in getDepartmentName, that exception is not caught here, so callers must handle an
        // unknown id.
        return namedParameterJdbcTemplate.queryForObject(query,mapParams,Long.class);
    }

    @Override
    public String getDepartmentName(Integer id) {
        try {
            String query = "SELECT DEPARTMENTNAME FROM Department where DEPARTMENTID= :id";
            MapSqlParameterSource mapParams = new MapSqlParameterSource();
            mapParams.addValue("id", id);
            return namedParameterJdbcTemplate.queryForObject(query, mapParams, String.class);
        } catch (EmptyResultDataAccessException err){
            return "";
        }
    }


    /**
     * Spring supplies the template through this constructor.
     */
    public DepartmentUtilityRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
