package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Grid variant of the all-calls summary. It takes the Nuxt request and a language, returns a
 * GridResponse, and has no Excel column format method.
 */
public interface ISummaryAllCallNuxtService {

    /**
     * Gets all the call logs
     * @param callListReportRequest
     * @param user - User Object
     * @param isLinkClicked - If link clicked, true else false
     * @return GridResponse<ReportModel>
     */
    GridResponse<ReportModel> getAllCalls(CallListReportNuxtRequest callListReportRequest, User user, boolean isLinkClicked, boolean isTotalLink, String _language) throws UnprocessableEntityException;

}
