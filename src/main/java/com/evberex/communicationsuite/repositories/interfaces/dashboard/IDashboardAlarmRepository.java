/*
 * Declares list, create, read, update and delete for dashboard alarms. The writes return boxed
 * Boolean results.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard;

import com.evberex.communicationsuite.models.dashboards.DashboardAlarm;

import java.util.List;

public interface IDashboardAlarmRepository {
    /**
     * Lists by an Integer item id, while the single-alarm calls use Long ids.
     */
    List<DashboardAlarm> getAlarmList(Integer itemId);
    Boolean createDashboardAlarm(DashboardAlarm postData);
    DashboardAlarm getSingleAlarm(Long itemId);
    Boolean updateSingleAlarm(DashboardAlarm postData, Long itemId);
    Boolean deleteSingleAlarm(Long itemId);
}
