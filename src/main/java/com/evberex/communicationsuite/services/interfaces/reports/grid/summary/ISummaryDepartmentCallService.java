package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Department summary as ReportResponse. This variant takes only isLinkClicked, with no total flag,
 * unlike its grid counterpart.
 */
public interface ISummaryDepartmentCallService {

    /**
     * Gets all the Dept logs for summary Report
     * @param _request
     * @param _user - User Object
     * @return ReportResponse
     */
    ReportResponse getDepartmentCalls(CallListReportRequest _request, User _user, boolean isLinkClicked);


    /**
     * Gets column format for SummaryDepartmentCallService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
