package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Company summary as ReportResponse plus an Excel column format. The format method receives only
 * the request, not the user or the link flag.
 */
public interface ISummaryCompanyCallService {

    /**
     * Gets all the Company call logs
     * @param callListReportRequest
     * @param user - User Object
     * @param isLinkClicked - If link clicked, true else false
     * @return ReportResponse
     */
    ReportResponse getCompanyCalls(CallListReportRequest callListReportRequest, User user, boolean isLinkClicked);


    /**
     * Gets column format for SummaryCompanyCallService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
