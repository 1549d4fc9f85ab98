/*
 * Declares getCompanyList for the status grouping, returning a GridResponse for a
 * SentFavouriteReportRequest, the User and a language string, with a checked
 * UnprocessableEntityException that callers must catch or declare.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

public interface ISentFavouriteReportCompanyStatusNuxtService {
    GridResponse getCompanyList(SentFavouriteReportRequest request, User user, String language) throws UnprocessableEntityException;
}
