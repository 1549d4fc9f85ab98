/*
 * Reads engine run records to flag engines whose last successful run is overdue, and checks the
 * email queue so that the same health alert is not queued twice in one day. Both queries go
 * through the named-parameter JDBC template, and the two methods share no state.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.models.entities.Engine.EngineRunningEntity;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IEngineHealthRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class EngineHealthRepository implements IEngineHealthRepository, LoggerSupport {
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * It will fetch health checkup data for engines from database
     *
     * @return engine checkup data
     */
    @Override
    public List<EngineRunningEntity> runEngineHealthCheckups() {
        // ISLATE is 1 when the newest EngineRunTime row with TYPE2 = 0 for the engine is older
        // than STARTDATETIME minus (FREQUENCY + 30) minutes. With frequency 60 and start 12:00 the
        // cut-off is 10:30, so a last time of 10:00 is late. With no such row, DATETIME is NULL
        // and ISLATE is 0.
        String query = "SELECT *, CASE WHEN DATEADD(MINUTE, -(FREQUENCY + 30), STARTDATETIME) > DATETIME THEN 1 ELSE 0 END ISLATE FROM (" +
                "SELECT ENGINEID, STARTDATETIME, FREQUENCY, (SELECT TOP (1) DATETIME AS DATETIME " +
                " FROM EngineRunTime WHERE TYPE1 = er.ENGINEID AND TYPE2 = 0 ORDER BY EngineRunTime.DATETIME DESC) AS DATETIME, STATUS FROM EngineRunning er GROUP BY ENGINEID, FREQUENCY, STARTDATETIME, STATUS) A ";
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.query(query, (resultSet, rowNum) -> EngineRunningEntity.builder()
                .engineId(resultSet.getInt("ENGINEID"))
                .startDateTime(resultSet.getString("STARTDATETIME"))
                .frequency(resultSet.getInt("FREQUENCY"))
                .status(resultSet.getInt("ISLATE"))
                .successDateTime(resultSet.getString("DATETIME"))
                .build());
    }

    /**
     * it will lookup email queue table to avoid dublicate alert for a day
     *
     * @param subject subject for matching
     * @return whether a matching mail was queued within the last day
     */
    @Override
    public boolean isNotified(String subject) {
        // The subject is wrapped in % for a substring match, so any % or _ inside it also acts as
        // a wildcard.
        SqlParameterSource in = new MapSqlParameterSource().addValue("subject", "%" + subject + "%");
        // The one-day window is measured against the database clock, not the application's.
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM EmailQueue WHERE SUBJECT LIKE :subject AND QUEUTIME > DATEADD(DAY, -1, GETDATE())", in, Integer.class);
        if (count > 0) {
            return true;
        }
        return false;
    }
}
