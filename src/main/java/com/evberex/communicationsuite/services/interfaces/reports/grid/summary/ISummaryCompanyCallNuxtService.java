package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Company summary grid. It takes isLinkClicked but no total flag, and the language is passed last,
 * after the flag.
 */
public interface ISummaryCompanyCallNuxtService {

    /**
     * Gets all the Company call logs
     * @param callListReportRequest
     * @param user - User Object
     * @param isLinkClicked - If link clicked, true else false
     * @return GridResponse<ReportModel>
     */
    GridResponse<ReportModel> getCompanyCalls(CallListReportNuxtRequest callListReportRequest, User user, boolean isLinkClicked, String _language) throws UnprocessableEntityException;

}
