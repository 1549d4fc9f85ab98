/*
 * Reads and writes AlertDefinitions rows for dashboard series using named-parameter SQL. Every
 * read and update filters on STATUS = 1. Deletion is soft: it sets STATUS to 0 and stamps the
 * current context user and the time. Each method logs its query and its parameters at debug level
 * before running it, and each Boolean result comes from the affected row count.
 */
package com.evberex.communicationsuite.repositories.dashboards;

import com.evberex.communicationsuite.models.dashboards.DashboardAlarm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IDashboardAlarmRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardAlarmRepository implements IDashboardAlarmRepository, LoggerSupport {
    /**
     * The only data access object; every query binds its values by name through a
     * MapSqlParameterSource.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<DashboardAlarm> getAlarmList(Integer seriesId) {
        // Deleted definitions are excluded, and the lowest alert level comes first in the result.
        String query = "SELECT * FROM AlertDefinitions WHERE DASHBOARDSERIESID = :seriesId AND STATUS = 1 ORDER BY ALERTLEVEL ASC";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("seriesId", seriesId);

        this.getLogger().debug("QUERY:: " + query);
        getLogger().debug(this.getParameterString(parameters));


        // This mapper does not set dashboardSeriesId, so that field stays unset on every returned
        // alarm.
        return namedParameterJdbcTemplate.query(query, parameters,
                (RowMapper<DashboardAlarm>) (resultSet, rowNo) ->
                        DashboardAlarm.builder()
                                .id(resultSet.getLong("ID"))
                                .level(resultSet.getInt("ALERTLEVEL"))
                                .email(resultSet.getString("EMAIL"))
                                .limitValue(resultSet.getString("LIMITVALUE"))
                                .alarmInspectionTime(resultSet.getInt("ALARMINSPECTION"))
                                .waitPeriod(resultSet.getInt("WAITPERIOD"))
                                .resetPeriod(resultSet.getInt("RESETPERIOD"))
                                .messageSubject(resultSet.getString("SUBJECT"))
                                .messageBody(resultSet.getString("BODY"))
                                .controlStartTime(resultSet.getString("CONTROLSTARTTIME"))
                                .controlEndTime(resultSet.getString("CONTROLENDTIME"))
                                .controlDays(resultSet.getString("CONTROLDAYS"))
                                .notificationToInfo(resultSet.getString("RECEIVERS"))
                                .build());
    }

    @Override
    public Boolean createDashboardAlarm(DashboardAlarm request) {
        // Columns and placeholders pair by position, so adding a column means adding a placeholder
        // at the same place and a matching addValue below.
        String query = "INSERT INTO AlertDefinitions(" +
                "DASHBOARDSERIESID," +
                "ALERTLEVEL," +
                "EMAIL," +
                "LIMITVALUE," +
                "WAITPERIOD," +
                "ALARMINSPECTION," +
                "RESETPERIOD," +
                "SUBJECT," +
                "BODY, " +
                "ALERTCHANNEL, " +
                "STATUS, " +
                "CONTROLSTARTTIME, " +
                "CONTROLENDTIME, " +
                "CONTROLDAYS, " +
                                "RECEIVERS) VALUES(" +
                " :seriesId "+
                ",:alertLevel " +
                ",:email " +
                ",:limitValue " +
                ",:waitPeriod " +
                ",:inspectionTime " +
                ",:resetPeriod" +
                ",  :messageSubject" +
                ", :messageBody" +
                ", :alertChannel" +
                ", :status" +
                ", :controlStartTime" +
                ", :controlEndTime" +
                ", :controlDays" +
                ", :notificationToInfo" +
                ")";

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue("seriesId", request.getDashboardSeriesId());
        parameters.addValue("alertLevel", request.getLevel());
        parameters.addValue("email", request.getEmail());
        parameters.addValue("limitValue", request.getLimitValue());
        parameters.addValue("waitPeriod", request.getWaitPeriod());
        parameters.addValue("inspectionTime", request.getAlarmInspectionTime());
        parameters.addValue("resetPeriod", request.getResetPeriod());
        parameters.addValue("messageSubject",request.getMessageSubject());
        parameters.addValue("messageBody", request.getMessageBody());
        // Channel and status are fixed to 1 whatever the request holds, so every new definition
        // starts active.
        parameters.addValue("alertChannel", 1);
        parameters.addValue("status", 1);
        parameters.addValue("controlStartTime", request.getControlStartTime());
        parameters.addValue("controlEndTime", request.getControlEndTime());
        parameters.addValue("controlDays", request.getControlDays());
        parameters.addValue("notificationToInfo", request.getNotificationToInfo());


        this.getLogger().debug("QUERY::" + query);
        this.getLogger().debug(this.getParameterString(parameters));

        // Returns true when at least one row was inserted.
        final Integer validation = namedParameterJdbcTemplate.update(query, parameters);
        return validation > 0;

    }

    @Override
    public DashboardAlarm getSingleAlarm(Long id) {
        // A soft-deleted definition is not found here, just as if it did not exist.
        String query = "SELECT * FROM AlertDefinitions WHERE ID = :id AND STATUS = 1";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("id", id);

        this.getLogger().debug("QUERY::" + query);
        getLogger().debug(this.getParameterString(parameters));


        // Unlike getAlarmList, this mapper reads the series id but not the control times, control
        // days or receivers, so those fields stay unset.
        List<DashboardAlarm> alarms = namedParameterJdbcTemplate.query(query, parameters,
                (RowMapper<DashboardAlarm>) (resultSet, rowNo) ->
                        DashboardAlarm.builder()
                                .id(resultSet.getLong("ID"))
                                .dashboardSeriesId(resultSet.getInt("DASHBOARDSERIESID"))
                                .level(resultSet.getInt("ALERTLEVEL"))
                                .email(resultSet.getString("EMAIL"))
                                .limitValue(resultSet.getString("LIMITVALUE"))
                                .alarmInspectionTime(resultSet.getInt("ALARMINSPECTION"))
                                .waitPeriod(resultSet.getInt("WAITPERIOD"))
                                .resetPeriod(resultSet.getInt("RESETPERIOD"))
                                .messageSubject(resultSet.getString("SUBJECT"))
                                .messageBody(resultSet.getString("BODY"))
                                .build());

        // When no row matches, callers get an empty DashboardAlarm rather than null.
        return alarms.stream().findFirst().orElse(new DashboardAlarm());
    }

    @Override
    public Boolean updateSingleAlarm(DashboardAlarm request, Long id) {

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        // The SET list is built from the request: only non-null, non-empty strings overwrite their
        // column, and every other column keeps its stored value.
        StringBuilder query = new StringBuilder();
        query.append("UPDATE AlertDefinitions SET ");

        // Boolean.FALSE.equals(isEmpty()) reads as "is not empty".
        if (Objects.nonNull(request.getEmail()) && Boolean.FALSE.equals(request.getEmail().isEmpty())) {
            query.append(" EMAIL = :mail,");
            parameters.addValue("mail", request.getEmail());
        }

        if (Objects.nonNull(request.getMessageSubject()) && Boolean.FALSE.equals(request.getMessageSubject().isEmpty())) {
            query.append(" SUBJECT = :messageSubject,");
            parameters.addValue("messageSubject",request.getMessageSubject());
        }

        if (Objects.nonNull(request.getMessageBody()) && Boolean.FALSE.equals(request.getMessageBody().isEmpty())) {
            query.append(" BODY = :messageBody,");
            parameters.addValue("messageBody", request.getMessageBody());
        }

        if (Objects.nonNull(request.getNotificationToInfo()) && Boolean.FALSE.equals(request.getNotificationToInfo().isEmpty())) {
            query.append(" RECEIVERS = :notificationToInfo,");
            parameters.addValue("notificationToInfo", request.getNotificationToInfo());
        }

        // Drops the comma after the last clause, so " EMAIL = :mail, SUBJECT = :messageSubject,"
        // ends with ":messageSubject".
        query.setLength(query.length() - 1);
        // A definition that was already deleted is not touched, and the method then returns false.
        query.append(" WHERE ID = :id AND STATUS = 1");
        parameters.addValue("id", id);

        this.getLogger().debug("QUERY::" + query.toString());
        this.getLogger().debug(this.getParameterString(parameters));

        final Integer validation = namedParameterJdbcTemplate.update(query.toString(), parameters);
        return validation > 0;
    }

    @Override
    public Boolean deleteSingleAlarm(Long id) {
        // Needs a user in the current context because its id is stored as the deleting user.
        User user = ContextManager.get().getUser();

        // The formatted time carries seconds plus one fraction digit.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
        LocalDateTime dateTime = LocalDateTime.now();
        String timeString = dateTime.format(formatter);

        // There is no STATUS filter here, so deleting an already deleted definition stamps the
        // user and time again and still returns true.
        String query = "UPDATE AlertDefinitions SET STATUS = 0, DELETEUSERID = :userId, DELETEDATETIME = :deleteTime WHERE ID = :alarmId";


        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", user.getUserId());
        parameters.addValue("alarmId",id);
        parameters.addValue("deleteTime", timeString);

        this.getLogger().debug("QUERY::" + query);
        this.getLogger().debug(this.getParameterString(parameters));

        final Integer validation = this.namedParameterJdbcTemplate.update(query, parameters);
        return validation > 0;
    }

    public DashboardAlarmRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
