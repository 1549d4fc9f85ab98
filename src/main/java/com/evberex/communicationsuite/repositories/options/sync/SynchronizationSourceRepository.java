/*
 * Lists synchronization sources for selection lists as maps with the keys value, text and
 * validCompanies. One UNION query combines two kinds of row. Syncsources rows have plain numeric
 * IDs as text and no companies. Type-1 AutoUpdaterJobs have their IDs prefixed with "J" and take
 * the valid companies of their client, if any.
 */
package com.evberex.communicationsuite.repositories.options.sync;

import com.evberex.communicationsuite.repositories.interfaces.options.ISynchronizationSourceRepository;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SynchronizationSourceRepository implements ISynchronizationSourceRepository {

    private JdbcTemplate jdbcTemplate;

    @Override
    public List<Map<String, String>> getSyncSources() {
        try {
            // The UNION takes column names from its first SELECT, so the jobs' [NAME] is read as
            // SYNCSOURCENAME. ORDER BY sorts the text IDs descending, not numerically.
            return jdbcTemplate.query(
                    "SELECT CONCAT('',SOURCEID) AS ID, SYNCSOURCENAME,NULL AS VALIDCOMPANIES FROM Syncsources UNION SELECT CONCAT('J',AUJ.ID) AS ID, [NAME],AUC.VALIDCOMPANIES FROM AutoUpdaterJobs AUJ LEFT JOIN AutoUpdaterClients AUC ON AUJ.CLIENTID=AUC.ID WHERE [TYPE]=1 ORDER BY ID DESC",
                    (rs, rowNum) ->
                            Stream.of(new AbstractMap.SimpleEntry<>("value", rs.getString("ID")),
                                            new AbstractMap.SimpleEntry<>("text", rs.getString("SYNCSOURCENAME")),
                                            new AbstractMap.SimpleEntry<>("validCompanies", rs.getString("VALIDCOMPANIES") == null ? "" : rs.getString("VALIDCOMPANIES"))
                                    )
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        } catch (EmptyResultDataAccessException e) {
            // An empty-result exception from the data layer is turned into an empty list.
            return new ArrayList<>();
        }
    }

    public SynchronizationSourceRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
