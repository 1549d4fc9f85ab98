package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Person summary grid. isLinkClicked and isTotalRequest are adjacent booleans with the language
 * last, so a swap compiles without error.
 */
public interface ISummaryPersonCallNuxtService {

    /**
     * Gets all the Person call logs
     * @param request
     * @param _user - User Object
     * @param isLinkClicked - If link clicked, true else false
     * @return GridResponse<ReportModel>
     */
    GridResponse<ReportModel> getPersonCalls(CallListReportNuxtRequest request, User _user, boolean isLinkClicked, boolean isTotalRequest, String _language) throws UnprocessableEntityException;
}
