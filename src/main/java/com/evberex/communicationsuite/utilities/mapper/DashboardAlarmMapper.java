/*
 * Turns a submitted form, held as a multi-valued string map, into a DashboardAlarm. map reads only
 * the first value of each known key and skips keys that are absent or empty. Bad limits and bad
 * recipients are stored as messages in the alarm's error map. Non-integer numeric fields throw
 * from Integer.parseInt. Channel entries are parsed as JSON objects, checked per channel by
 * checkChannel, and rebuilt into one JSON-like recipient string. Messages come from the "messages"
 * bundle in the locale of the user held by ContextManager, so that context must be set before map
 * runs.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.models.Channel;
import com.evberex.communicationsuite.models.dashboards.DashboardAlarm;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class DashboardAlarmMapper implements Mapper<DashboardAlarm, MultiValueMap<String, String>>, LoggerSupport {
    /**
     * Each field is filled only when its key exists and its first value is non-empty, so missing
     * fields keep the DashboardAlarm defaults.
     */
    @Override
    public DashboardAlarm map(MultiValueMap<String, String> mapForm) {
        DashboardAlarm request = new DashboardAlarm();

        // Numeric values are trimmed before parsing, so " 12 " becomes 12, but "12a" throws
        // NumberFormatException out of map.
        if (Objects.nonNull(mapForm.get("seriesId"))
                && !StringUtils.isEmpty(mapForm.get("seriesId").get(0))) {
            request.setDashboardSeriesId(Integer.parseInt(mapForm.get("seriesId").get(0).trim()));
        }

        if (Objects.nonNull(mapForm.get("email"))
                && !StringUtils.isEmpty(mapForm.get("email").get(0))) {
            request.setEmail(mapForm.get("email").get(0));
        }

        if (Objects.nonNull(mapForm.get("level"))
                && !StringUtils.isEmpty(mapForm.get("level").get(0))) {
            request.setLevel(Integer.parseInt(mapForm.get("level").get(0).trim()));
        }

        if (Objects.nonNull(mapForm.get("limit"))
                && !StringUtils.isEmpty(mapForm.get("limit").get(0))) {
            String limit = mapForm.get("limit").get(0);
            // A limit must start with a comparison operator
            if (!limit.startsWith("<") && !limit.startsWith(">")) {
                // The bundle is loaded only on this error path, which is the only point where the
                // user's locale is needed here.
                ResourceBundle bundle = ResourceBundle.getBundle("messages",
                        new Locale(ContextManager.get().getUser().getLocale()));
                ArrayList<String> limitError = new ArrayList<>();
                limitError.add(bundle.getString("limit_is_not_valid"));
                // A rejected limit is never stored, and the error list replaces any earlier
                // "limit" entry.
                request.getErrors().put("limit", limitError);
            } else {
                request.setLimitValue(limit);
            }
        }

        if (Objects.nonNull(mapForm.get("create_alarm"))
                && !StringUtils.isEmpty(mapForm.get("create_alarm").get(0))) {
            // Form key names differ from the property names: create_alarm feeds the wait period
            // and exit_alarm the reset period.
            request.setWaitPeriod(Integer.parseInt(mapForm.get("create_alarm").get(0).trim()));
        }

        if (Objects.nonNull(mapForm.get("exit_alarm"))
                && !StringUtils.isEmpty(mapForm.get("exit_alarm").get(0))) {
            request.setResetPeriod(Integer.parseInt(mapForm.get("exit_alarm").get(0).trim()));
        }

        if (Objects.nonNull(mapForm.get("title"))
                && !StringUtils.isEmpty(mapForm.get("title").get(0))) {
            request.setMessageSubject(mapForm.get("title").get(0));
        }

        if (Objects.nonNull(mapForm.get("message"))
                && !StringUtils.isEmpty(mapForm.get("message").get(0))) {
            request.setMessageBody(mapForm.get("message").get(0));
        }

        if (Objects.nonNull(mapForm.get("alarm_inspection"))
                && !StringUtils.isEmpty(mapForm.get("alarm_inspection").get(0))) {
            request.setAlarmInspectionTime(Integer.parseInt(mapForm.get("alarm_inspection").get(0).trim()));
        }

        if (Objects.nonNull(mapForm.get("control_start_time"))
                && !StringUtils.isEmpty(mapForm.get("control_start_time").get(0))) {
            request.setControlStartTime(mapForm.get("control_start_time").get(0));
        }

        if (Objects.nonNull(mapForm.get("control_end_time"))
                && !StringUtils.isEmpty(mapForm.get("control_end_time").get(0))) {
            request.setControlEndTime(mapForm.get("control_end_time").get(0));
        }

        if (Objects.nonNull(mapForm.get("control_days"))
                && !StringUtils.isEmpty(mapForm.get("control_days").get(0))) {
            request.setControlDays(mapForm.get("control_days").get(0));
        }

        if (Objects.nonNull(mapForm.get("channels[]"))
                && !StringUtils.isEmpty(mapForm.get("channels[]").get(0))) {
            String toInfo = "[";

            JSONArray receiversList = new JSONArray(mapForm.get("channels[]"));
            ArrayList<Channel> channelInfo = new ArrayList<>();

            receiversList.forEach(k -> {
                JSONObject temp = new JSONObject(k.toString());
                // Only one key per object is read, so extra keys are ignored, and an empty object
                // makes next() throw.
                String key = temp.keys().next();
                channelInfo.add(Channel.builder()
                        .channelId(key)
                        .notificationToInfo(temp.get(key).toString())
                        .build());
            });

            for (Channel channel : channelInfo) {
                toInfo = toInfo.concat("{\"" + channel.getChannelId() + "\":\"");
                String[] toInfoList = channel.getNotificationToInfo().split("[\\s,;]+");
                // Validation failures only add errors. The recipient string is still built and set
                // on the request.
                checkChannel(channel.getChannelId(), toInfoList, request);
                // Recipients joined as a comma separated list without the array brackets
                toInfo = toInfo.concat((Arrays.toString(channel
                        .getNotificationToInfo()
                        .split("[\\s,;]+"))
                        .replace("]", "")
                        .replace("[", "")));
                toInfo = toInfo.concat("\"},");
            }

            // Drops the comma after the last channel. At least one channel exists here, because
            // the guard above required a non-empty first value.
            toInfo = toInfo
                    .substring(0, toInfo.length() - 1)
                    .concat("]");

            request.setNotificationToInfo(toInfo);
        }

        return request;
    }

    /**
     * Checks recipients for the "mail" and "infobib" channel keys only; any other key passes
     * unchecked. Each call stops at the first bad recipient and stores one message under that
     * channel key, replacing any earlier entry for the same key.
     */
    private void checkChannel(String channelKey, String[] toInfoList, DashboardAlarm request) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(ContextManager.get().getUser().getLocale()));
        ArrayList<String> mailError = new ArrayList<>();
        ArrayList<String> smsError = new ArrayList<>();
        if (channelKey.equals("mail")) {
            for (int i = 0; i < toInfoList.length; i++) {
                final String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\."
                        + "[a-zA-Z0-9_+&*-]+)*@"
                        + "(?:[a-zA-Z0-9-]+\\.)+[a-z"
                        + "A-Z]{2,7}$";

                Pattern pat = Pattern.compile(emailRegex);

                if (Boolean.FALSE.equals(pat.matcher(toInfoList[i]).matches())) {
                    mailError.add(bundle.getString("mail_is_not_valid"));
                    request.getErrors().put("mail", mailError);
                    return;
                }
            }
        } else if (channelKey.equals("infobib")) {
            for (int i = 0; i < toInfoList.length; i++) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber swissNumberProto = null;
                try {
                    // Numbers without a leading + are read as Turkish ("TR"); numbers with + use
                    // their own country code. Unparseable input is reported as an invalid number.
                    swissNumberProto = phoneUtil.parse(toInfoList[i], "TR");
                } catch (NumberParseException e) {
                    smsError.add(bundle.getString("number_is_not_valid"));
                    request.getErrors().put("infobib", smsError);
                    return;
                }

                // A successful parse only gives the number a structure; isValidNumber also checks
                // its length and prefix against the region's numbering plan.
                if (Boolean.FALSE.equals(phoneUtil.isValidNumber(swissNumberProto))) {
                    smsError.add(bundle.getString("number_is_not_valid"));
                    request.getErrors().put("infobib", smsError);
                    return;
                } else {
                    // A last check allows only digits, spaces and * # + ( ) -, which rejects
                    // characters such as letters or dots that parsing may tolerate.
                    String regex = "[0-9*#+() -]*";

                    // Compile the ReGex
                    Pattern pattern = Pattern.compile(regex);

                    // Pattern class contains matcher() method
                    // to find matching between given number
                    // and regular expression
                    Matcher matcher = pattern.matcher(toInfoList[i]);

                    if (Boolean.FALSE.equals(matcher.matches())) {
                        smsError.add(bundle.getString("number_is_not_valid"));
                        request.getErrors().put("infobib", smsError);
                        return;
                    }
                }
            }
        }
    }
}
