/*
 * Builds one ScheduledReport from form data and returns it wrapped in a one-element list. Fields
 * are set in a fixed order, so later steps overwrite earlier ones. The JSON in parameters sets the
 * time, schedule type and days, and for report types other than 5 it also sets the name and
 * description from its email settings. A first_time key then replaces the time. Any exception
 * inside the main block is reported as an Insufficient_Parameters BadRequestException in the
 * user's locale.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class ScheduledReportRequestMapper implements Mapper<ArrayList<Object>, MultiValueMap<String, String>>, LoggerSupport {
    @Override
    public ArrayList<Object> map(MultiValueMap<String, String> mapForm) throws Exception {
        // On success the returned list holds exactly the one report built below.
        ArrayList<Object> report = new ArrayList<>();
        ScheduledReport scheduledReport = new ScheduledReport();

        // This runs before the try block, so a missing context or user is not converted into
        // Insufficient_Parameters.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            if(Objects.nonNull(mapForm.get("name")) && !StringUtils.isEmpty(mapForm.get("name").get(0))){
                // The builder is used only when a name is present; otherwise the empty report
                // created above is kept. The description is null when it is absent or empty.
                scheduledReport = ScheduledReport.builder()
                        .description(Objects.nonNull(mapForm.get("description")) && !StringUtils.isEmpty(mapForm.get("description").get(0)) ? mapForm.get("description").get(0) : null)
                        .name(mapForm.get("name").get(0))
                        .build();
            }
            if(Objects.nonNull(mapForm.get("report_type")) && !StringUtils.isEmpty(mapForm.get("report_type").get(0))){
                scheduledReport.setReportType(Integer.parseInt(mapForm.get("report_type").get(0)));
            }
            if (Objects.nonNull(mapForm.get("parameters")) && !StringUtils.isEmpty(mapForm.get("parameters").get(0))) {
                scheduledReport.setParameters(mapForm.get("parameters").get(0));
                // The raw string is stored first and then parsed as a JSON object. That object
                // needs report_time, date_type and days, or a JSONException ends in
                // Insufficient_Parameters. For example
                // {"report_time":"09:30","date_type":2,"days":"..."} sets the time to 09:30 and
                // the schedule type to 2.
                JSONObject scheduleOptionsObject = new JSONObject(mapForm.get("parameters").get(0));
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                scheduledReport.setTime(LocalTime.parse(scheduleOptionsObject.getString("report_time"), formatter));
                scheduledReport.setScheduleType(scheduleOptionsObject.getLong("date_type"));
                scheduledReport.setScheduleDays(scheduleOptionsObject.getString("days"));
                // For report types other than 5, the email subject and content overwrite the name
                // and description taken from the form.
                if (!(scheduledReport.getReportType() == 5)) {
                    try {
                        JSONObject emailSettings = Formatter.getValue(scheduleOptionsObject.get("email_settings").toString());
                        scheduledReport.setName(emailSettings.getString("subject"));
                        scheduledReport.setDescription(emailSettings.getString("content"));
                    } catch (JSONException ignore) {
                        getLogger().warn("SUBJECT OR CONTENT NOT FOUND UNDER email_settings");
                    }
                }
            }
            if(Objects.nonNull(mapForm.get("frequency")) && !StringUtils.isEmpty(mapForm.get("frequency").get(0))){
                scheduledReport.setFrequency(Integer.parseInt(mapForm.get("frequency").get(0)));
            }
            if (Objects.nonNull(mapForm.get("wait_for_send_again")) && !StringUtils.isEmpty(mapForm.get("wait_for_send_again").get(0))) {
                scheduledReport.setWaitForSendAgain(Boolean.parseBoolean(mapForm.get("wait_for_send_again").get(0)));
            }
            if (Objects.nonNull(mapForm.get("dont_send_before")) && !StringUtils.isEmpty(mapForm.get("dont_send_before").get(0))) {
                scheduledReport.setDontSendBefore(Integer.parseInt(mapForm.get("dont_send_before").get(0)));
            }
            if(Objects.nonNull(mapForm.get("first_time")) && !StringUtils.isEmpty(mapForm.get("first_time").get(0))){
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
                // Because this runs after parameters are read, first_time replaces the time taken
                // from report_time. "HH:mm" needs a two-digit hour, so "9:30" fails.
                scheduledReport.setTime(LocalTime.parse(mapForm.get("first_time").get(0), formatter));
            }
            if(Objects.nonNull(mapForm.get("last_time")) && !StringUtils.isEmpty(mapForm.get("last_time").get(0))){
                scheduledReport.setLastTime(mapForm.get("last_time").get(0));
            }
            if(Objects.nonNull(mapForm.get("favorite_report_ids[]")) && !StringUtils.isEmpty(mapForm.get("favorite_report_ids[]").get(0))){
                // All values of this key are copied, not only the first one.
                scheduledReport.setFavoriteReportIds(new ArrayList<>(mapForm.get("favorite_report_ids[]")));
            }
            if(Objects.nonNull(mapForm.get("status")) && !StringUtils.isEmpty(mapForm.get("status").get(0))){
                scheduledReport.setStatus(Integer.parseInt(mapForm.get("status").get(0)));
            }
            else {
                // Status defaults to 1 when it is not given.
                scheduledReport.setStatus(1);
            }
            report.add(scheduledReport);
            return report;
        }
        catch (Exception e) {
            throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
        }
    }
}
