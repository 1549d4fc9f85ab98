/*
 * Declares dashboard alarm operations: reads return untyped HashMaps, writes report success as a
 * Boolean, single alarms are keyed by Long id and listings by Integer dashboard id.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards;

import com.evberex.communicationsuite.models.dashboards.DashboardAlarm;

import java.util.HashMap;

public interface IDashboardAlarmService {
    HashMap<Object,Object> getAlarmList(Integer dashboardId);
    Boolean createAlarm(DashboardAlarm dashboardAlarm);
    HashMap<Object,Object> getSingleAlarm(Long id);
    Boolean updateAlarm(DashboardAlarm dashboardAlarm,Long id);
    Boolean deleteAlarm(Long id);
    HashMap<Object, Object> getChannels();
}
