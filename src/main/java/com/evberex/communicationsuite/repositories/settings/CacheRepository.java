/*
 * Checks a plaintext password for the current request's user against the USERS table, using SQL
 * Server's PWDCOMPARE on the stored PASSWORD value.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.repositories.interfaces.settings.ICacheRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CacheRepository implements ICacheRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    public CacheRepository(final NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * The user id comes from ContextManager, so a user must be set in the current context. The
     * method returns true only when exactly one row has that USERID, STATUS 1 and a PASSWORD that
     * PWDCOMPARE accepts for the given text.
     */
    @Override
    public Boolean checkPassword(String password) {
        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("password", password);
        params.addValue("userId", ContextManager.get().getUser().getUserId());
        final String query = "SELECT COUNT(USERID) FROM USERS WHERE USERID = :userId" +
                " AND PWDCOMPARE(:password,PASSWORD,0) = 1 AND STATUS = 1";
        final Integer validation = jdbcTemplate.queryForObject(query, params, Integer.class);
        return Boolean.TRUE.equals(validation.equals(1));
    }
}
