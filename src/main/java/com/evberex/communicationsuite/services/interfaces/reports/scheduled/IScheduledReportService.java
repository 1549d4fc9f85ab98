/*
 * Declares scheduled-report management: listing reports for a user and role, reading one as JSON,
 * storing and updating from form-style multi-value maps, deleting, triggering a run, and clearing
 * cached values. It also turns stored parameter strings into display text or a receiver.
 */
package com.evberex.communicationsuite.services.interfaces.reports.scheduled;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ScheduledReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.springframework.util.MultiValueMap;

public interface IScheduledReportService {

    List<ScheduledReportResponse> index(ScheduledReport scheduledReportIndex, String userRole, CallListReportRequest callListReportRequest, User loggedUser, Integer timezone);

    /**
     * Takes the report id as a String, while indexById and deleteById take an Integer, and returns
     * a String or throws a bad-request or unprocessable error.
     */
    String triggerScheduleReport(String id) throws BadRequestException, UnprocessableEntityException;

    void update(MultiValueMap<String, String> scheduledReportUpdate, String id) throws Exception;

    JSONObject indexById(Integer id, Integer timezone);

    void deleteById(Integer id, CallListReportRequest callListReportRequest) throws UnprocessableEntityException;

    /**
     * Returns a StringBuilder built from a parameter string, a ResourceBundle and a Long timezone
     * offset, unlike the Integer timezone taken by index and indexById.
     */
    StringBuilder getScheduledFromParameters(String param, ResourceBundle rb, Long timezoneOffset);

    void store(MultiValueMap<String, String> scheduledReportUpdate) throws Exception;

    /**
     * Takes no arguments and so clears cached values for every scheduled report, not for one id.
     */
    void deleteAllScheduledReportCacheValues();

    String getReceiverFromScheduledParameters(String parameters);
}
