package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Person summary as ReportResponse plus an Excel column format. It takes both flags, while the
 * column format depends on the request alone.
 */
public interface ISummaryPersonCallService {

    /**
     * Gets all the Person call logs
     * @param _request
     * @param _user - User Object
     * @param isLinkClicked - If link clicked, true else false
     * @return ReportResponse
     */
    ReportResponse getPersonCalls(CallListReportRequest _request, User _user, boolean isLinkClicked, boolean isTotalRequest);


    /**
     * Gets column format for SummaryPersonCallService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
