/*
 * Declares getServerList, which returns a GridResponse for a SentFavouriteReportRequest, the User
 * and a language string, and may throw the checked UnprocessableEntityException that callers must
 * catch or declare.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

public interface ISentFavouriteReportServerNuxtService {
    GridResponse getServerList(SentFavouriteReportRequest request, User user, String language) throws UnprocessableEntityException;
}
