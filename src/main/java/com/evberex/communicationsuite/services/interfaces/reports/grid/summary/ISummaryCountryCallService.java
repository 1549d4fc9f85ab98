package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Country summary grid built from the request, the user and the language only. It declares
 * UnprocessableEntityException for failures.
 */
public interface ISummaryCountryCallService {

    /**
     * Gets all the country logs for summary Entry
     * @param request
     * @param user - User Object
     * @return GridResponse<ReportModel>
     */
    GridResponse<ReportModel> getAllCountryCalls(CallListReportNuxtRequest request, User user, String _language) throws UnprocessableEntityException;
}
