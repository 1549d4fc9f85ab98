/*
 * Declares one operation that returns a GridResponse for a SentFavouriteReportRequest, the User
 * and a language string; callers must handle or declare the checked UnprocessableEntityException
 * it may throw.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

public interface ISentFavouriteReportAllNuxtService {
    GridResponse getAllList(SentFavouriteReportRequest request, User user, String language) throws UnprocessableEntityException;
}
