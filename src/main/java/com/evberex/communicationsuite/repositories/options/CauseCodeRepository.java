/*
 * Lists every row of the Causecodedescriptions table as a text/value option pair, with the code as
 * the value and the code joined to its description as the display text.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.options.CauseCode;
import com.evberex.communicationsuite.repositories.interfaces.options.ICauseCodeRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class CauseCodeRepository implements ICauseCodeRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<CauseCode> findAll() {
        String query = "SELECT * FROM Causecodedescriptions";
        this.getLogger().debug("QUERY:: ".concat(query));
        // Text is code, a space, then description, e.g. code 'A1' with description 'Desc' gives
        // 'A1 Desc'; SELECT * fetches all columns but only these two are read.
        return jdbcTemplate.query(query, (resultSet, rowNum) -> CauseCode.builder()
                .text(resultSet.getString("CAUSECODE").concat(" " + resultSet.getString("CAUSECODEDESCRIPTION")))
                .value(resultSet.getString("CAUSECODE"))
                .build());
    }

}
