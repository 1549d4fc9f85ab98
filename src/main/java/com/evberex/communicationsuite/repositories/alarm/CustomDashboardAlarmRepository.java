/*
 * Saves and reads alarm definitions in the AlertDefinitions table through a
 * NamedParameterJdbcTemplate. createDashboardAlarm binds an Alarms object's fields to named
 * parameters and inserts one row with status 1. getSeriesAlarm reads back only rows with status 1,
 * so newly created alarms show up there at once. Both methods log the SQL and its bound parameters
 * at debug level before running it.
 */
package com.evberex.communicationsuite.repositories.alarm;

import com.evberex.communicationsuite.models.entities.Alarm.Alarms;
import com.evberex.communicationsuite.repositories.interfaces.alarm.ICustomDashboardAlarmRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CustomDashboardAlarmRepository implements ICustomDashboardAlarmRepository, LoggerSupport {

    /**
     * Set once by the constructor and shared by both query methods.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;


    /**
     * This method is used to create alarm based on the parameter provided.
     *
     * @param alarm : alarm object
     * @return true if the alarm was stored, false otherwise
     */
    @Override
    public boolean createDashboardAlarm(Alarms alarm) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("dashboardSeriesId", alarm.getDashboardSeriesId());
        mapParams.addValue("alarmLevel", alarm.getLevel());
        mapParams.addValue("email", alarm.getToEmail());
        mapParams.addValue("limitValue", alarm.getLimitValue());
        mapParams.addValue("waitPeriod", alarm.getWaitPeriod());
        mapParams.addValue("inspectionTime", alarm.getAlarmInspectionTime());
        mapParams.addValue("resetPeriod", alarm.getResetPeriod());
        mapParams.addValue("subject", alarm.getMessageSubject());
        mapParams.addValue("message", alarm.getMessageBody());
        // The channel and status are fixed to 1 whatever the alarm holds, and status 1 is the
        // value getSeriesAlarm filters on.
        mapParams.addValue("alertChannel", 1);
        mapParams.addValue("status", 1);
        mapParams.addValue("controlStartTime", alarm.getControlStartTime());
        mapParams.addValue("controlEndTime", alarm.getControlEndTime());
        mapParams.addValue("controlDays", alarm.getControlDays());
        // Each :name placeholder must match a key added to mapParams above, and the column list
        // pairs with the placeholders by position.
        String query = "INSERT INTO AlertDefinitions("
                + "DASHBOARDSERIESID,ALERTLEVEL,EMAIL,LIMITVALUE,WAITPERIOD,ALARMINSPECTION,RESETPERIOD,SUBJECT,BODY,"
                + "ALERTCHANNEL,STATUS,CONTROLSTARTTIME,CONTROLENDTIME,CONTROLDAYS) VALUES("
                + ":dashboardSeriesId, :alarmLevel, :email, :limitValue, :waitPeriod, :inspectionTime, :resetPeriod, :subject, :message, "
                + ":alertChannel, :status, :controlStartTime, :controlEndTime, :controlDays)";
        getLogger().debug("QUERY::  " + query);
        // getParameterString comes from LoggerSupport, so the debug output includes bound values
        // such as the email address and message body.
        getLogger().debug(getParameterString(mapParams));
        try {
            // The affected row count is ignored, so success means only that no exception was
            // thrown.
            namedParameterJdbcTemplate.update(query, mapParams);
            return true;
        }
        catch (Exception e){
            // Any exception is discarded here, so callers see only false and not the cause.
            return false;
        }
    }

    /**
     * This method is used get all active alarms based on series id if its provided else get all active alarms.
     *
     * @param seriesId : series id
     * @return List of Alarm object
     */
    @Override
    public List<Alarms> getSeriesAlarm(Long seriesId) {
        // Starts empty because the unfiltered query has no placeholders.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        String query = "SELECT * FROM AlertDefinitions WHERE STATUS = 1 order by ALERTLEVEL asc";
        // For example, seriesId 5 returns only active rows with DASHBOARDSERIESID 5, while null
        // returns every active row; both are sorted with the lowest level first.
        if (seriesId != null) {
            query = "SELECT * FROM AlertDefinitions WHERE DASHBOARDSERIESID = :seriesId AND  STATUS = 1 order by ALERTLEVEL asc";
            mapParams.addValue("seriesId", seriesId);
        }
        getLogger().debug("QUERY::  " + query);
        getLogger().debug(getParameterString(mapParams));
        // The mapper reads ID but not DASHBOARDSERIESID, so the returned alarms have no series id
        // set. No matching rows gives an empty list.
        return namedParameterJdbcTemplate.query(query, mapParams, (rs, rowNum) -> Alarms.builder()
                .id(rs.getLong("ID"))
                .level(rs.getInt("ALERTLEVEL"))
                .toEmail(rs.getString("EMAIL"))
                .limitValue(rs.getString("LIMITVALUE"))
                .alarmInspectionTime(rs.getInt("ALARMINSPECTION"))
                .waitPeriod(rs.getInt("WAITPERIOD"))
                .resetPeriod(rs.getInt("RESETPERIOD"))
                .messageSubject(rs.getString("SUBJECT"))
                .messageBody(rs.getString("BODY"))
                .controlStartTime(rs.getString("CONTROLSTARTTIME"))
                .controlEndTime(rs.getString("CONTROLENDTIME"))
                .controlDays(rs.getString("CONTROLDAYS"))
                .build());
    }

    /**
     * Constructor injection supplies the template, so the field is set before either method runs.
     */
    public CustomDashboardAlarmRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
