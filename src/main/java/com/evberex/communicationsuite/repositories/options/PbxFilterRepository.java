/*
 * Lists every row of the Pbxs table as a text/value filter option, using the trimmed name as the
 * text and the ID as the value.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.options.PbxFilter;
import com.evberex.communicationsuite.repositories.interfaces.options.IPbxFilterRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class PbxFilterRepository implements IPbxFilterRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    @Override
    public List<PbxFilter> findAll() {
        String query = "SELECT ID,NAME FROM Pbxs";
        this.getLogger().debug("QUERY:: " + query);
        // trim removes surrounding whitespace from NAME; with no ORDER BY the list follows the
        // database's order.
        return jdbcTemplate.query(query,
                (resultSet, rowNum) -> PbxFilter.builder()
                        .text(resultSet.getString("NAME").trim())
                        .value(resultSet.getLong("ID"))
                        .build());
    }
}
