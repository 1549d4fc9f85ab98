package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Site summary as ReportResponse plus an Excel column format. Unlike the site grid, it takes no
 * isTotalLink flag.
 */
public interface ISummarySiteCallService {


    /**
     * Gets all the site logs for summary Report
     * @param _request
     * @param _user - User Object
     * @param isLinkClicked - If link clicked, true else false
     * @return ReportResponse
     */
    ReportResponse getSiteCalls(CallListReportRequest _request, User _user, boolean isLinkClicked);


    /**
     * Gets column format for SummarySiteCallService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
