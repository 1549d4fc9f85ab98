/*
 * Declares reading a user's series alarms as Alarms records and creating a dashboard alarm, with a
 * boolean result.
 */
package com.evberex.communicationsuite.repositories.interfaces.alarm;

import com.evberex.communicationsuite.models.entities.Alarm.Alarms;

import java.util.List;

public interface ICustomDashboardAlarmRepository {
    List<Alarms> getSeriesAlarm(Long userId);

    boolean createDashboardAlarm(Alarms obj);
}
