/*
 * Reads and updates notification rows in the EmailQueue table for one user, through a single
 * named-parameter JDBC template injected by the generated constructor. The NOTIFY column carries
 * each row's state: getNotificationCount counts only rows where it is NULL, updateTypeByUserId
 * turns those NULLs into 0, update sets one row to 1, and delete or deleteAll set 2, which hides
 * rows from index. With standard SQL NULL comparison, a NULL NOTIFY fails the NOTIFY != 2 test in
 * index. A row therefore shows in the list only after one of the update methods has given it a
 * value. Every method runs exactly one statement and keeps no state between calls.
 */
package com.evberex.communicationsuite.repositories.notifications;

import com.evberex.communicationsuite.models.entities.notifications.NotificationEntity;
import com.evberex.communicationsuite.repositories.interfaces.notifications.INotificationRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Picked up by Spring as a data-access bean; Lombok's all-args constructor lets Spring inject the
 * template.
 */
@Repository
@AllArgsConstructor
public class NotificationRepository implements INotificationRepository, LoggerSupport {

        /**
         * Shared by all methods; every query binds its values as named parameters rather than
         * building them into the SQL text.
         */
        private NamedParameterJdbcTemplate jdbcTemplate;

        /**
         * Moves all of a user's still-NULL notifications to NOTIFY 0, which drops them from
         * getNotificationCount and lets index match them; rows already at 1 or 2 are untouched.
         */
        @Override
        public void updateTypeByUserId(Integer userId) {
                // The NOTIFY IS NULL guard keeps rows already set to 1 or 2 from being reset to 0.
                String query = "UPDATE EmailQueue SET NOTIFY = 0 WHERE USERID = :userId AND NOTIFY IS NULL";
                MapSqlParameterSource mapParams = new MapSqlParameterSource();
                mapParams.addValue("userId", userId);
                jdbcTemplate.update(query, mapParams);
        }

        /**
         * Returns at most the 50 newest (by QUEUTIME) visible notifications of the user, each with
         * a computed ACTION string.
         */
        @Override
        public List<NotificationEntity> index(Integer userId) {
                // ACTION is '' when TYPE is 20 or more. For TYPE below 20 it is 'EXPORT' unless
                // the row has a scheduled report that is not deleted. In that case it is the
                // linked FavouriteReport URL plus '/' plus its ID, e.g. URL 'r/list' and ID 7 give
                // 'r/list/7'. Rows with TYPE 0 or NOTIFY 2 are excluded, and TYPE below 20 also
                // needs STATUS 3 or a REPORTEXPORTID.
                String query = "SELECT TOP 50 e.ID, e.NOTIFY, e.TYPE, e.SUBJECT, e.QUEUTIME, e.STATUS, CASE WHEN TYPE < 20 THEN CASE WHEN (e.SCHEDULEDREPORTID IS NOT NULL AND sr.DELETEDATETIME IS NULL) THEN (SELECT CASE WHEN URL IS NOT NULL AND DELETEDATETIME IS NULL THEN URL + '/' + CAST(ID AS  NVARCHAR) ELSE '' END FROM FavouriteReport WHERE DELETEDATETIME IS NULL AND ID = (SELECT TOP 1 FAVOURITEREPORTID FROM ScheduledFavouriteReport sfr WHERE sfr.SCHEDULEDREPORTID = e.SCHEDULEDREPORTID)) ELSE 'EXPORT' END ELSE '' END AS ACTION FROM EmailQueue e LEFT JOIN ScheduledReport sr ON e.SCHEDULEDREPORTID = sr.ID WHERE USERID = :userId AND NOTIFY != 2 AND TYPE != 0 AND ((TYPE < 20 AND e.STATUS = 3) OR (TYPE < 20 AND e.REPORTEXPORTID IS NOT NULL) OR (TYPE >= 20 AND (e.STATUS != 7 OR e.STATUS IS NULL))) ORDER BY QUEUTIME DESC";
                MapSqlParameterSource mapParams = new MapSqlParameterSource();
                mapParams.addValue("userId", userId);
                // JDBC getters return 0 for SQL NULL, so a NULL NOTIFY, TYPE or STATUS maps to 0.
                // A NULL SUBJECT is replaced by an empty string so callers never see null there.
                return jdbcTemplate.query(query, mapParams,
                                (resultSet, rowNum) -> NotificationEntity.builder()
                                                .id(resultSet.getLong("ID"))
                                                .read(resultSet.getShort("NOTIFY"))
                                                .type(resultSet.getShort("TYPE"))
                                                .subject(Objects.isNull(resultSet.getString("SUBJECT")) ? ""
                                                                : resultSet.getString("SUBJECT"))
                                                .action(resultSet.getString("ACTION"))
                                                .dateTime(resultSet.getString("QUEUTIME"))
                                                .status(resultSet.getInt("STATUS"))
                                                .build());
        }

        /**
         * Loads the full detail of one notification by its ID, without checking which user owns
         * it.
         */
        @Override
        public NotificationEntity indexByNotificationId(Long notificationId) {
                String query = "SELECT USERID, SUBJECT, TITLE, QUEUTIME, SENTTIME, STATUS, PARAMS, REPORTEXPORTID, TYPE FROM EmailQueue WHERE ID = :notificationId";
                MapSqlParameterSource mapParams = new MapSqlParameterSource();
                mapParams.addValue("notificationId", notificationId);
                this.getLogger().debug("QUERY:: " + query);
                this.getLogger().debug(getParameterString(mapParams));
                // Pre-filled so that a missing ID yields this no-argument instance rather than
                // null.
                NotificationEntity entity = new NotificationEntity();
                try {
                        // queryForObject throws EmptyResultDataAccessException when no row
                        // matches, which the catch below absorbs; NULL SUBJECT and TITLE become
                        // empty strings.
                        entity = jdbcTemplate.queryForObject(query, mapParams,
                                        (resultSet, rowNum) -> NotificationEntity.builder()
                                                        .userId(resultSet.getLong("USERID"))
                                                        .subject(Objects.isNull(resultSet.getString("SUBJECT")) ? ""
                                                                        : resultSet.getString("SUBJECT"))
                                                        .title(Objects.isNull(resultSet.getString("TITLE")) ? ""
                                                                        : resultSet.getString("TITLE"))
                                                        .dateTime(resultSet.getString("QUEUTIME"))
                                                        .sentTime(resultSet.getString("SENTTIME"))
                                                        .status(resultSet.getInt("STATUS"))
                                                        .params(resultSet.getString("PARAMS"))
                                                        .export(resultSet.getString("REPORTEXPORTID"))
                                                        .type(resultSet.getShort("TYPE"))
                                                        .build());
                } catch (EmptyResultDataAccessException e) {
                        // no such notification: the empty entity is returned
                }
                // Either the mapped row or, for an unknown ID, the default instance created above.
                return entity;
        }

        /**
         * Marks a single notification with NOTIFY 1; true only when a row with that ID existed and
         * was changed.
         */
        @Override
        public Boolean update(Long notificationId) {
                String query = "UPDATE EmailQueue SET NOTIFY = 1 WHERE ID = :id";
                MapSqlParameterSource mapParams = new MapSqlParameterSource();
                mapParams.addValue("id", notificationId);
                this.getLogger().debug("QUERY:: " + query);
                this.getLogger().debug(this.getParameterString(mapParams));
                // The affected-row count turns into the Boolean, so a nonexistent ID returns false
                // instead of throwing.
                return jdbcTemplate.update(query, mapParams) > 0;
        }

        /**
         * Soft delete: the row stays in EmailQueue but NOTIFY 2 excludes it from index.
         */
        @Override
        public Boolean delete(Long notificationId) {
                // Unlike updateTypeByUserId this has no NOTIFY guard, so a row at 0 or 1 is
                // overwritten too.
                String query = "UPDATE EmailQueue SET NOTIFY = 2 WHERE ID = :id";
                MapSqlParameterSource mapParams = new MapSqlParameterSource();
                mapParams.addValue("id", notificationId);
                this.getLogger().debug("QUERY:: " + query);
                this.getLogger().debug(this.getParameterString(mapParams));
                return jdbcTemplate.update(query, mapParams) > 0;
        }

        /**
         * Hides every notification of the user in one statement; false when the user has no rows
         * at all.
         */
        @Override
        public Boolean deleteAll(Integer userId) {
                // Applies to all of the user's rows whatever their current NOTIFY value, including
                // NULL ones, which also removes them from getNotificationCount.
                String query = "UPDATE EmailQueue SET NOTIFY = 2 WHERE USERID = :id";
                MapSqlParameterSource mapParams = new MapSqlParameterSource();
                mapParams.addValue("id", userId);
                this.getLogger().debug("QUERY:: " + query);
                this.getLogger().debug(this.getParameterString(mapParams));
                return jdbcTemplate.update(query, mapParams) > 0;
        }

        /**
         * Counts the user's notifications that are still NOTIFY NULL, for use as an unread counter
         * that updateTypeByUserId resets.
         */
        @Override
        public Integer getNotificationCount(Integer userId) {
                MapSqlParameterSource mapParams = new MapSqlParameterSource();
                mapParams.addValue("userId", userId);
                // Uses the same TYPE and STATUS rules as index but without the REPORTEXPORTID
                // branch. It also drops rows whose scheduled report carries a DELETEDATETIME, so
                // the count and the list can differ for the same rows. COUNT(*) always returns a
                // row, so the result is never null.
                return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM EmailQueue e LEFT JOIN ScheduledReport sr ON e.SCHEDULEDREPORTID = sr.ID WHERE "
                                + "USERID=:userId  AND TYPE != 0 AND NOTIFY IS NULL AND ((TYPE < 20 AND e.STATUS = 3) OR "
                                + "(TYPE >= 20 AND (e.STATUS != 7 OR e.STATUS IS NULL))) AND (SCHEDULEDREPORTID IS NULL OR (SCHEDULEDREPORTID IS NOT NULL AND sr.DELETEDATETIME IS NULL))",
                                mapParams, Integer.class);
        }

}
