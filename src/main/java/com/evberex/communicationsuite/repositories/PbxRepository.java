/*
 * Reads PBX data with named-parameter SQL through the injected template: which PBX serves a site,
 * a PBX's name, whether a site or department belongs to a PBX, and a user's current extension row.
 * Each method builds its parameter map, logs the query and parameters at debug level, then runs
 * one query. The single-row lookups turn an empty result into null, while the validity checks rely
 * on COUNT always yielding exactly one row.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.repositories.interfaces.IPbxRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import lombok.AllArgsConstructor;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Lombok generates a constructor taking the template, so Spring injects it through that
 * constructor.
 */
@AllArgsConstructor
@Repository
public class PbxRepository implements IPbxRepository, LoggerSupport{

    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Named-parameter key matching :pbxId in the queries below.
     */
    private static final String PBX_ID = "pbxId";

    @Override
    public Integer getPbxIdForUserExtension(Integer siteId) {
        // MIN over the site's PBXs with TYPE above 0 picks the lowest ID. Example: a site linked
        // to PBXs 7 (TYPE 0), 9 and 12 gives 9. With no match MIN yields NULL, so the method
        // returns null rather than throwing.
        final String query = "SELECT MIN(ID) FROM Pbxs WHERE ID IN (SELECT PBXID FROM Pbxsites WHERE SITEID = :siteId) AND TYPE > 0";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("siteId", siteId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return jdbcTemplate.queryForObject(query, parameters, Integer.class);
    
    }

    @Override
    public String getPbxNameById(Integer pbxId) {
        final String query = "SELECT NAME FROM Pbxs WHERE ID = :pbxId";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(PBX_ID, pbxId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        // More than one row with this ID would still throw, since queryForObject expects at most
        // one row; only the empty case becomes null.
        try{
            return jdbcTemplate.queryForObject(query, parameters, String.class);
        }catch(EmptyResultDataAccessException e){
            return null;
        }
    }

    @Override
    public boolean checkSiteValidity(Integer pbxId, Integer siteId) {
        final String query = "SELECT COUNT(*) FROM Pbxsites WHERE PBXID = :pbxId AND SITEID = :siteId";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(PBX_ID, pbxId);
        parameters.addValue("siteId", siteId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        // COUNT(*) always returns one row, so queryForObject never sees an empty result here; any
        // link between the PBX and the site gives true.
        return (jdbcTemplate.queryForObject(query, parameters, Integer.class) > 0);
    }

    @Override
    public boolean checkDepartmentValidity(Integer pbxId, Integer departmentId) {
        // A department is valid when it belongs to any company owning a site linked to the PBX;
        // the GROUP BY only deduplicates company IDs for the IN list.
        final String query = "SELECT COUNT(*) FROM Department WHERE COMPANYID IN ("
                + "SELECT si.COMPANYID AS companyId FROM Pbxsites pbxs INNER JOIN Sites si ON pbxs.SITEID = si.SITEID "
                + "WHERE pbxs.PBXID = :pbxId GROUP BY si.COMPANYID) AND DEPARTMENTID = :departmentId";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(PBX_ID, pbxId);
        parameters.addValue("departmentId", departmentId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        return jdbcTemplate.queryForObject(query, parameters, Integer.class) > 0;
    }

    @Override
    public UserExtension getExtensionInfoByExtensionAndUserId(String extension, Long userId) {
        // Only rows with STATUS 1 and ENDDATE equal to the fixed literal qualify. TOP 1 with
        // STARTDATE DESC keeps the latest-starting one, so queryForObject never gets more than one
        // row.
        final String query = "SELECT TOP 1 * FROM Userextension WHERE EXTENSION = :extension AND USERID = :userId AND ENDDATE = '2999-12-31 23:59:59.000' AND STATUS = 1 ORDER BY STARTDATE DESC";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);
        mapParams.addValue("userId", userId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        try {
            // getInt, getShort and getDouble turn SQL NULL into 0, so absent IDs, flags or limits
            // appear as 0 in the built entity, while the date columns stay strings.
            return jdbcTemplate.queryForObject(query, mapParams,
                    (rs, rowNum) -> UserExtension.builder()
                            .userId(rs.getInt("USERID"))
                            .extension(rs.getString("EXTENSION"))
                            .departmentId(rs.getInt("DEPARTMENTID"))
                            .siteId(rs.getInt("SITEID"))
                            .bossId(rs.getInt("BOSSID"))
                            .askUser(rs.getInt("ASKUSER"))
                            .askBoss(rs.getInt("ASKBOSS"))
                            .status(rs.getInt("STATUS"))
                            .type(rs.getShort("TYPE"))
                            .startDate(rs.getString("STARTDATE"))
                            .endDate(rs.getString("ENDDATE"))
                            .extensionTag(rs.getString("EXTENSIONTAG"))
                            .extensionLimit(rs.getDouble("EXTENSIONLIMIT"))
                            .pbxId(rs.getInt("PBXID"))
                    .build()
            );

        }catch (EmptyResultDataAccessException e){
            return null;
        }
    }
}
