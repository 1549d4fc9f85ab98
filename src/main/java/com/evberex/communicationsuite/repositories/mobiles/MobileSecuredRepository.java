package com.evberex.communicationsuite.repositories.mobiles;

import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileSecuredRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * MobileSecuredRepository implementation of DAO layer.
 */
@Repository
@AllArgsConstructor
public class MobileSecuredRepository implements IMobileSecuredRepository, LoggerSupport {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Check if the user is Authorized to access the mobile area.
     *
     * @param extension for the Authorization.
     * @return True or False based on the Authorization of the user to access the mobile area.
     */
    @Override
    public Boolean checkMobileAuthorization(String extension) {
        // Only active extensions of type 2 or 3 count.
        String query = "SELECT COUNT(*) " +
                "FROM Userextension WHERE EXTENSION = :extension " +
                "AND TYPE IN (2,3) " +
                "AND STATUS = 1";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // COUNT always returns one row, so the unboxing never sees null.
        int count = namedParameterJdbcTemplate.queryForObject(query, mapParams, Integer.class);

        return count > 0;
    }

    /**
     * Check user Token.
     *
     * @param extension of Authorization.
     * @return the token string.
     */
    @Override
    public String checkMobileTokenAuthorization(String extension) {
        String query = "SELECT TOKEN FROM MobileToken WHERE EXTENSION = :extension AND STATUS = 1";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The extension must be numeric; it is bound as a number, and a non-numeric value throws
        // NumberFormatException before the query runs.
        mapParams.addValue("extension", Long.parseLong(extension));
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // This throws unless exactly one active token exists for the extension. A NULL token comes
        // back as null.
        return namedParameterJdbcTemplate.queryForObject(query, mapParams, String.class);
    }
}
