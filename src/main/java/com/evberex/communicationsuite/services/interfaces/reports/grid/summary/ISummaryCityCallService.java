package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * City summary grid. Unlike the all-calls and person variants, it takes no link or total flags,
 * only the request, the user and the language.
 */
public interface ISummaryCityCallService {

    /**
     * Gets all the cities logs for summary
     * @param request
     * @param user - User Object
     * @return GridResponse<ReportModel>
     */
    GridResponse<ReportModel> getAllCityCalls(CallListReportNuxtRequest request, User user, String _language) throws UnprocessableEntityException;

}
