package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Report variant of the all-calls summary returning ReportResponse. isLinkClicked and isTotalLink
 * are adjacent booleans, so swapping them still compiles and argument order matters.
 */
public interface ISummaryAllCallService {


    /**
     * Gets all the call logs
     * @param callListReportRequest
     * @param user - User Object
     * @param isLinkClicked - If link clicked, true else false
     * @return ReportResponse
     */
    ReportResponse getAllCalls(CallListReportRequest callListReportRequest, User user, boolean isLinkClicked, boolean isTotalLink);


    /**
     * Gets column format for SummaryAllCallService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
