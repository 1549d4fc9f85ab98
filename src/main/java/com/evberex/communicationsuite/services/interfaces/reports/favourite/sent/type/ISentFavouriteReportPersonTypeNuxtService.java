/*
 * Contract for a per-person grid of sent-favourite report rows under the type package. It takes
 * the request, the user and a filter string.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * The withDetails flag of the sibling interface is absent here. The method returns a GridResponse
 * and may throw UnprocessableEntityException.
 */
public interface ISentFavouriteReportPersonTypeNuxtService {

    /**
     * Get Person ReportModel
     *
     * @param request
     * @param user
     * @return
     */
    GridResponse getPersonList(SentFavouriteReportRequest request, User user, String filter) throws UnprocessableEntityException;
}
