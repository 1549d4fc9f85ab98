/*
 * Validates scheduled-report timing settings and returns a map from field name to a list of
 * localized messages, with an empty map meaning no errors. Messages come from the "messages"
 * bundle in the locale of the user held by ContextManager, so a user must be in context before
 * either method runs. check works on an already-built ScheduledReport, while checkFromMap parses
 * raw form fields and adds rules that link fields together. Both require frequency and
 * dont_send_before, when present, to be non-negative multiples of 15, for example 0, 15 or 90.
 */
package com.evberex.communicationsuite.utilities.validator;

import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

@Service
public class ScheduledReportRequestValidator {

    public Map<Object, Object> check(ScheduledReport scheduled) {

        Map<Object, Object> result = new HashMap<>();

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A null field is not checked. Otherwise 30 passes, 20 fails because the remainder is 5,
        // and -15 fails because its minus sign is not a digit for isNumeric. Both fields report
        // the same message key here.
        if (Objects.nonNull(scheduled.getFrequency())) {
            if (!StringUtils.isNumeric(scheduled.getFrequency().toString())
                    || scheduled.getFrequency() < 0 || scheduled.getFrequency() % 15 != 0) {
                ArrayList<String> frequencyError = new ArrayList<>();
                frequencyError.add(bundle.getString("Frequency_valid_format_error"));
                result.put("frequency", frequencyError);
            }
        }

        if (Objects.nonNull(scheduled.getDontSendBefore())) {
            if (!StringUtils.isNumeric(scheduled.getDontSendBefore().toString())
                    || scheduled.getDontSendBefore() < 0 || scheduled.getDontSendBefore() % 15 != 0) {
                ArrayList<String> dontSendBeforeError = new ArrayList<>();
                dontSendBeforeError.add(bundle.getString("Frequency_valid_format_error"));
                result.put("dont_send_before", dontSendBeforeError);
            }
        }

        return result;
    }

    public Map<Object, Object> checkFromMap(MultiValueMap<String, String> form) {

        Map<Object, Object> result = new HashMap<>();

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer frequency = null;
        Integer dontSendBefore = null;
        Boolean waitForSendAgain = null;

        // Only the first value of each multi-valued key is read. Non-digit text makes parseInt
        // throw a NumberFormatException instead of adding a message, so callers must send digits
        // or nothing.
        if (Objects.nonNull(form.get("frequency")) && !org.springframework.util.StringUtils.isEmpty(form.get("frequency").get(0))) {
            frequency = Integer.parseInt(form.get("frequency").get(0));
        }

        if (Objects.nonNull(form.get("dont_send_before")) && !org.springframework.util.StringUtils.isEmpty(form.get("dont_send_before").get(0))) {
            dontSendBefore = Integer.parseInt(form.get("dont_send_before").get(0));
        }

        if (Objects.nonNull(form.get("wait_for_send_again")) && !org.springframework.util.StringUtils.isEmpty(form.get("wait_for_send_again").get(0))) {
            // parseBoolean gives true only for "true" in any letter case; any other text means
            // false.
            waitForSendAgain = Boolean.parseBoolean(form.get("wait_for_send_again").get(0));
        }

        // Waiting before sending again needs a dont_send_before value. This message is never
        // overwritten, because the format check below only runs when dontSendBefore is set.
        if (Boolean.TRUE.equals(waitForSendAgain) && Objects.isNull(dontSendBefore)) {
            ArrayList<String> dontSendBeforeError = new ArrayList<>();
            dontSendBeforeError.add(bundle.getString("DontSendBefore_null_error"));
            result.put("dont_send_before", dontSendBeforeError);
        }

        // A last_time value needs a frequency. This tests the raw form fields, and it can only
        // fire when frequency stayed null, so it never clashes with the format check below.
        if (Objects.nonNull(form.get("last_time")) && !org.springframework.util.StringUtils.isEmpty(form.get("last_time").get(0))
                && (Objects.isNull(form.get("frequency")) || org.springframework.util.StringUtils.isEmpty(form.get("frequency").get(0)))) {
            ArrayList<String> frequencyError = new ArrayList<>();
            frequencyError.add(bundle.getString("Frequency_null_error"));
            result.put("frequency", frequencyError);
        }

        // Runs only on a parsed value. Example: 45 passes because 45 % 15 is 0, while 50 gets
        // Frequency_valid_format_error.
        if (Objects.nonNull(frequency)) {
            if (!StringUtils.isNumeric(frequency.toString())
                    || frequency < 0 || frequency % 15 != 0) {
                ArrayList<String> frequencyError = new ArrayList<>();
                frequencyError.add(bundle.getString("Frequency_valid_format_error"));
                result.put("frequency", frequencyError);
            }
        }

        // Same rule as for frequency, but here it has its own message key,
        // DontSendBefore_valid_format_error.
        if (Objects.nonNull(dontSendBefore)) {
            if (!StringUtils.isNumeric(dontSendBefore.toString())
                    || dontSendBefore < 0 || dontSendBefore % 15 != 0) {
                ArrayList<String> dontSendBeforeError = new ArrayList<>();
                dontSendBeforeError.add(bundle.getString("DontSendBefore_valid_format_error"));
                result.put("dont_send_before", dontSendBeforeError);
            }
        }
        return result;
    }
}
