/*
 * Contract for a company-level grid of sent-favourite report rows under the type package. It takes
 * the request, the acting user and a filter string.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * The withDetails flag of the sibling type service is absent here. The method returns a
 * GridResponse and may throw UnprocessableEntityException.
 */
public interface ISentFavouriteReportCompanyTypeNuxtService {

    /**
     * Get Company ReportModel
     * @param request
     * @param user
     * @return
     */
    GridResponse getCompanyList(SentFavouriteReportRequest request, User user, String filter) throws UnprocessableEntityException;
}
