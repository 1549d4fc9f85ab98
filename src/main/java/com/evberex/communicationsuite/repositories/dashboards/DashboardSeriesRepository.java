/*
 * Removes a dashboard series together with its alert state and stored values, or clears only its
 * values. A full delete stamps the open alert logs with a reset time, soft-deletes the series'
 * alert definitions, hard-deletes its DashboardValues rows and then soft-deletes the series row.
 * deleteData closes the open logs and removes the values but keeps the series. Each time is
 * written as a "yyyy-MM-dd HH:mm:ss" string from the local clock.
 */
package com.evberex.communicationsuite.repositories.dashboards;

import com.evberex.communicationsuite.models.dashboards.Log;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IDashboardSeriesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardSeriesRepository implements IDashboardSeriesRepository, LoggerSupport {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public Boolean deleteDashboardSerial(Long id, Integer userId) {
        // A single time string is shared by every step, so the logs, definitions and series all
        // carry the same stamp.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String deleteTime = LocalDateTime.now().format(formatter);

        // Logs must be reset before the definitions are soft-deleted, because resetAlertLogs only
        // selects definitions with STATUS = 1; in the reverse order the logs would stay open.
        this.resetAlertLogs(id, deleteTime);
        this.deleteDashboardSerialAlarm(id, userId, deleteTime);
        // The result of this call is ignored, and any failure inside it is caught and turned into
        // false.
        this.deleteDashboardSerialData(id);


        // Rows are matched on SERIESID. The method returns true only when exactly one row changed,
        // so it gives false when no series has this id.
        String query = "UPDATE DashboardSeries  SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteTime WHERE SERIESID = :seriesId";

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", userId);
        map.addValue("deleteTime", deleteTime);
        map.addValue("seriesId", id);

        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));

        Integer validation = namedParameterJdbcTemplate.update(query, map);
        return validation == 1;
    }

    @Override
    public Boolean deleteDashboardSerialData(Long id) {
        // Returns true even when no rows were deleted; any exception is caught and reported as
        // false.
        String query = "DELETE FROM DashboardValues WHERE SERIESID = :seriesId";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("seriesId", id);
        try {
            this.getLogger().debug("QUERY:: " + query);
            this.getLogger().debug(this.getParameterString(map));
            namedParameterJdbcTemplate.update(query, map);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Boolean deleteData(Long id) {
        // Open logs are closed first and the values are removed afterwards. The result is true
        // only when at least one value row was deleted, so a series with no values returns false
        // even when logs were reset.
        String query = "DELETE FROM DashboardValues WHERE SERIESID = :seriesId";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("seriesId", id);

        this.resetSeriesAlert(id);

        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));
        Integer validation = namedParameterJdbcTemplate.update(query, map);
        return validation > 0;
    }

    private void resetAlertLogs(Long seriesId, String resetTime) {
        // Stamps the open logs of the active definitions; logs already reset keep their time.
        String query = "UPDATE AlertLogs SET RESETTIME = :resetTime WHERE ALERTDEFINITIONID IN (SELECT ID FROM AlertDefinitions WHERE DASHBOARDSERIESID = :seriesId AND STATUS = 1) AND RESETTIME IS NULL";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("resetTime", resetTime);
        map.addValue("seriesId", seriesId);

        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));

        namedParameterJdbcTemplate.update(query, map);
    }

    private Boolean deleteDashboardSerialAlarm(Long seriesId, Integer userId, String deleteTime) {
        // There is no STATUS filter, so definitions that were already deleted are stamped again.
        // The Boolean result is true only for exactly one row, and the caller ignores it.
        String query = "UPDATE AlertDefinitions SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteTime WHERE DASHBOARDSERIESID = :seriesId";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("deleteTime", deleteTime);
        map.addValue("seriesId", seriesId);
        map.addValue("userId", userId);


        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));

        Integer validation = namedParameterJdbcTemplate.update(query, map);
        return validation == 1;
    }

    private Boolean resetSeriesAlert(Long id) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        Boolean result = false;

        // Unlike resetAlertLogs, this join takes in all definitions of the series whatever their
        // STATUS, and it returns one row per log.
        String query = "SELECT * FROM AlertDefinitions alert INNER JOIN AlertLogs logList ON alert.ID = logList.ALERTDEFINITIONID WHERE alert.DASHBOARDSERIESID = :seriesId";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("seriesId", id);

        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));

        List<Log> logList = namedParameterJdbcTemplate.query(query, map,
                (RowMapper<Log>) (resultSet, rowNum) -> Log.builder()
                        .resetTime(resultSet.getString("RESETTIME") != null ? resultSet.getString("RESETTIME") : "-")
                        .alertDefinitionId(resultSet.getLong("ALERTDEFINITIONID"))
                        .build());

        // One time is computed for all definitions reset in this call.
        String date = LocalDateTime.now().format(formatter);

        for (Log log : logList) {
            if (log.getResetTime().equals("-")) {
                this.getLogger().info("Series Alert Reset : " + log.getResetTime());
                // Each call stamps the open logs of that definition. result keeps only the outcome of
                // the last call, which is true only when exactly one log row was updated.
                result = this.setResetTime(log.getAlertDefinitionId(), date);
            }
        }

        return result;
    }

    /**
     * Stamps every open log of one definition. A definition with two open logs is reached twice
     * from the loop: the first call updates 2 rows and returns false, and the second updates 0
     * rows and also returns false.
     */
    private Boolean setResetTime(Long id, String currentDate) {
        String query = "UPDATE AlertLogs  SET RESETTIME = :currentDate WHERE ALERTDEFINITIONID = :alertDefinitionId AND RESETTIME IS NULL ";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("currentDate", currentDate);
        map.addValue("alertDefinitionId", id);

        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(map));

        Integer validation = namedParameterJdbcTemplate.update(query, map);
        return validation == 1;
    }

    public DashboardSeriesRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
