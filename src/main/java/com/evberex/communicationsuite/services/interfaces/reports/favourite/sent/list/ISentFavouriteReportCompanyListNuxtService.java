/*
 * Declares getCompanyList, which builds a GridResponse from a SentFavouriteReportRequest, the User
 * and a language string, and may throw the checked UnprocessableEntityException that every caller
 * has to handle or rethrow.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

public interface ISentFavouriteReportCompanyListNuxtService {
    GridResponse getCompanyList(SentFavouriteReportRequest request, User user, String language) throws UnprocessableEntityException;
}
