/*
 * Serves dashboard alarm definitions. The create, update and delete calls pass straight to the
 * alarm repository, while the read paths wrap their payload in a map under the key "data".
 * getAlarmList gives each alarm a level name and a channel list, built from its stored
 * notification JSON or, failing that, its e-mail. getChannels returns a fixed catalog of three
 * notification channels.
 */
package com.evberex.communicationsuite.services.dashboards;

import com.evberex.communicationsuite.enums.Alerts;
import com.evberex.communicationsuite.models.dashboards.DashboardAlarm;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.IDashboardAlarmRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardAlarmService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class DashboardAlarmService implements IDashboardAlarmService {

    private IDashboardAlarmRepository dashboardAlarmRepository;

    @Override
    public HashMap<Object, Object> getAlarmList(Integer seriesId) {
        List<DashboardAlarm> alarmList = dashboardAlarmRepository.getAlarmList(seriesId);
        HashMap<Object, Object> result = new HashMap<>();

        for (DashboardAlarm alarm : alarmList) {
            // Level text comes from Alerts ordinals, so reordering that enum changes the labels. A
            // level matching none of the five keeps whatever level text it already had.
            if (alarm.getLevel() == Alerts.EMERGENCY.ordinal()) {
                alarm.setLevelText("EMERGENCY");
            }

            if (alarm.getLevel() == Alerts.ALERT.ordinal()) {
                alarm.setLevelText("ALERT");
            }

            if (alarm.getLevel() == Alerts.CRITICAL.ordinal()) {
                alarm.setLevelText("CRITICAL");
            }

            if (alarm.getLevel() == Alerts.ERROR.ordinal()) {
                alarm.setLevelText("ERROR");
            }

            if (alarm.getLevel() == Alerts.WARNING.ordinal()) {
                alarm.setLevelText("WARNING");
            }
        }

        for (DashboardAlarm alarm : alarmList) {
            // Each alarm gets a list with exactly one map, and that map holds all of its channels.
            ArrayList<Map<String, String>> channels = new ArrayList<>();
            Map<String, String> channel = new HashMap<>();
            if (Objects.nonNull(alarm.getNotificationToInfo())) {
                // notificationToInfo is read as a JSON array of objects; only the first key of
                // each object is used, and its value is stringified. For example,
                // [{"mail":"a"},{"slack":"b"}] gives one map {mail=a, slack=b}. A repeated key
                // keeps its last value, and an empty object makes keys().next() throw.
                JSONArray receiversList = new JSONArray(alarm.getNotificationToInfo());
                receiversList.forEach(k -> {
                    JSONObject temp = new JSONObject(k.toString());
                    String key = temp.keys().next();
                    channel.put(key, temp.get(key).toString());
                });
                channels.add(channel);
            } else {
                // Without notification JSON, the alarm falls back to its e-mail field under the
                // key "mail", which is the same id that getChannels lists.
                channel.put("mail", alarm.getEmail());
                channels.add(channel);
            }
            alarm.setChannelList(channels);
        }

        result.put("data", alarmList);
        return result;
    }

    @Override
    public Boolean createAlarm(DashboardAlarm request) {
        return dashboardAlarmRepository.createDashboardAlarm(request);
    }

    @Override
    public HashMap<Object, Object> getSingleAlarm(Long id) {
        DashboardAlarm dashboardAlarm = dashboardAlarmRepository.getSingleAlarm(id);
        HashMap<Object, Object> result = new HashMap<>();
        result.put("data", dashboardAlarm);

        return result;
    }

    @Override
    public Boolean updateAlarm(DashboardAlarm request, Long id) {
        return dashboardAlarmRepository.updateSingleAlarm(request, id);
    }

    @Override
    public Boolean deleteAlarm(Long id) {
        return dashboardAlarmRepository.deleteSingleAlarm(id);
    }

    @Override
    public HashMap<Object, Object> getChannels() {
        HashMap<Object, Object> result = new HashMap<>();

        List<HashMap<String, String>> channelList = new ArrayList<>();

        HashMap<String, String> channel = new HashMap<>();
        channel.put("id", "mail");
        channel.put("name", "E-mail");
        channel.put("display_title", "E-mail");
        channelList.add(channel);

        // A new map is created before each entry; reusing one map would add the same object three
        // times, all showing the last values.
        channel = new HashMap<>();
        channel.put("id", "slack");
        channel.put("name", "Slack");
        channel.put("display_title", "Slack Channel");
        channelList.add(channel);

        channel = new HashMap<>();
        channel.put("id", "infobib");
        channel.put("name", "Infobib SMS");
        channel.put("display_title", "GSM No");
        channelList.add(channel);

        result.put("data", channelList);
        return result;
    }

    public DashboardAlarmService(final IDashboardAlarmRepository dashboardAlarmRepository) {
        this.dashboardAlarmRepository = dashboardAlarmRepository;
    }
}
