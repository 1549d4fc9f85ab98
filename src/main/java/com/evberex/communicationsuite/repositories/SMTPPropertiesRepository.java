/*
 * Reads SMTP mail settings from the Properties key/value table, either all together into a map or
 * one value per call. The bulk read gathers every row whose key starts with Smtp and swallows
 * failures. Each single-value getter returns its PVALUE as a string and lets data-access
 * exceptions reach the caller.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.repositories.interfaces.ISMTPPropertiesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SMTPPropertiesRepository implements ISMTPPropertiesRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    /**
     * Each row's PKEY becomes a map key; the row callback is used only to fill the map. Any
     * exception is printed and the map is still returned, empty or holding whatever rows were read
     * before the failure.
     */
    @Override
    public HashMap<String, Object> getSmtpSettings() {
        HashMap<String, Object> map = new HashMap<>();
        try {
            final String QUERY = "SELECT PKEY, PVALUE FROM Properties WHERE PKEY LIKE 'Smtp%'";
            getLogger().debug("QUERY:: " + QUERY);
            jdbcTemplate.query(QUERY, (rs, rowNum) -> map.put(rs.getString("PKEY"), rs.getString("PVALUE")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public String getSMTPPort() {
        // queryForObject needs exactly one row. A missing SmtpPort entry therefore raises
        // EmptyResultDataAccessException instead of returning null, and the same holds for the
        // other single-key getters below.
        final String QUERY = "SELECT PVALUE FROM Properties WHERE PKEY = 'SmtpPort'";
        getLogger().debug("QUERY:: " + QUERY);
        return jdbcTemplate.queryForObject(QUERY, String.class);
    }

    @Override
    public String getSmtpHost() {
        final String QUERY = "SELECT PVALUE FROM Properties WHERE PKEY = 'SmtpHost'";
        getLogger().debug("QUERY:: " + QUERY);
        return jdbcTemplate.queryForObject(QUERY, String.class);
    }

    @Override
    public String getSmtpFrom() {
        final String QUERY = "SELECT PVALUE FROM Properties WHERE PKEY = 'SmtpFrom'";
        getLogger().debug("QUERY:: " + QUERY);
        return jdbcTemplate.queryForObject(QUERY, String.class);
    }

    @Override
    public String getSmtpUsername() {
        final String QUERY = "SELECT PVALUE FROM Properties WHERE PKEY = 'SmtpUser'";
        getLogger().debug("QUERY:: " + QUERY);
        return jdbcTemplate.queryForObject(QUERY, String.class);
    }

    @Override
    public String getSmtpPassword() {
        final String QUERY = "SELECT PVALUE FROM Properties WHERE PKEY = 'SmtpPass'";
        getLogger().debug("QUERY:: " + QUERY);
        return jdbcTemplate.queryForObject(QUERY, String.class);
    }

    @Override
    public String getSmtpAuthorization() {
        final String QUERY = "SELECT PVALUE FROM Properties WHERE PKEY = 'SmtpUseAuthorization'";
        getLogger().debug("QUERY:: " + QUERY);
        return jdbcTemplate.queryForObject(QUERY, String.class);
    }

    @Override
    public String getSmtpUseSsl() {
        final String QUERY = "SELECT PVALUE FROM Properties WHERE PKEY = 'SmtpUseSsl'";
        getLogger().debug("QUERY:: " + QUERY);
        return jdbcTemplate.queryForObject(QUERY, String.class);
    }

    public SMTPPropertiesRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

}
