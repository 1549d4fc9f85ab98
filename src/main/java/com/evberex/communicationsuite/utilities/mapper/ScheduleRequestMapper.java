/*
 * Copies the first value of each known form key into a new ScheduledReport, validating three of
 * them. status, report_type and schedule_type are checked against fixed allowed values and
 * rejected with a localized BadRequestException. Text fields are copied unchanged. A key that is
 * absent or whose first value is empty leaves its field unset.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class ScheduleRequestMapper implements Mapper<ScheduledReport, MultiValueMap<String, String>>, LoggerSupport {

    /**
     * Allowed schedule_type codes; only membership is checked, so the order of the entries does
     * not matter.
     */
    private static final ArrayList<Integer> SCHEDULE_TYPES = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 8, 5, 6, 7));
    /**
     * Allowed report_type codes, checked by membership in the same way.
     */
    private static final ArrayList<Integer> REPORT_TYPES = new ArrayList<>(Arrays.asList(1, 2, 3, 6, 5, 24));

    @Override
    public ScheduledReport map(MultiValueMap<String, String> mapForm) throws BadRequestException {
        ScheduledReport scheduledReport = new ScheduledReport();
        ArrayList<Object> report = new ArrayList<>();

        // Requires a request context with a user, whose locale selects the message bundle.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Only the first value of a multi-valued key is read; any later values are ignored.
        if(Objects.nonNull(mapForm.get("name")) && !StringUtils.isEmpty(mapForm.get("name").get(0))){
            scheduledReport.setName(mapForm.get("name").get(0));
        }
        if(Objects.nonNull(mapForm.get("status")) && !StringUtils.isEmpty(mapForm.get("status").get(0))){
            // A non-numeric status such as "on" throws NumberFormatException, which is not caught
            // here and so does not become a BadRequestException. The same applies to report_type
            // and schedule_type.
            int status = Integer.parseInt(mapForm.get("status").get(0));
            if(status==0 || status==1) {
                scheduledReport.setStatus(status);
            }
            else {
                throw new BadRequestException(bundle.getString("Invalid_status"));
            }
        }
        if(Objects.nonNull(mapForm.get("subject")) && !StringUtils.isEmpty(mapForm.get("subject").get(0))){
            scheduledReport.setSubject(mapForm.get("subject").get(0));
        }
        if(Objects.nonNull(mapForm.get("report_type")) && !StringUtils.isEmpty(mapForm.get("report_type").get(0))){
            Integer reportType = Integer.parseInt(mapForm.get("report_type").get(0));
            // For example "24" is accepted and "4" is rejected with Invalid_report_type.
            boolean isValidReportType = REPORT_TYPES.stream().anyMatch(r -> Objects.equals(r, reportType));
            if (isValidReportType) {
                scheduledReport.setReportType(Integer.parseInt(mapForm.get("report_type").get(0)));
            }
            else {
                throw new BadRequestException(bundle.getString("Invalid_report_type"));
            }
        }
        if(Objects.nonNull(mapForm.get("receiver")) && !StringUtils.isEmpty(mapForm.get("receiver").get(0))){
            scheduledReport.setReceiver(mapForm.get("receiver").get(0));
        }
        if(Objects.nonNull(mapForm.get("schedule_type")) && !StringUtils.isEmpty(mapForm.get("schedule_type").get(0))){
            Integer scheduleType = Integer.parseInt(mapForm.get("schedule_type").get(0));
            // For example "8" is accepted and "9" is rejected with Invalid_schedule_type.
            boolean isValidReportType = SCHEDULE_TYPES.stream().anyMatch(r -> Objects.equals(r, scheduleType));
            if(isValidReportType) {
                scheduledReport.setScheduleType(Integer.parseInt(mapForm.get("schedule_type").get(0)));
            }
            else {
                throw new BadRequestException(bundle.getString("Invalid_schedule_type"));
            }
        }
        if(Objects.nonNull(mapForm.get("created_by")) && !StringUtils.isEmpty(mapForm.get("created_by").get(0))){
            // The created_by value is stored as the creator's first name.
            scheduledReport.setCreatorFirstName(mapForm.get("created_by").get(0));
        }
        return scheduledReport;
    }
}
