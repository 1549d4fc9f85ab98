/*
 * Declares the contract for a company-level grid of sent-favourite report rows. Callers pass the
 * report request, the acting user and a filter string, and get back a GridResponse.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * The method throws the checked UnprocessableEntityException, so every caller must catch it or
 * declare it.
 */
public interface ISentFavouriteReportCompanySubjectNuxtService {

    /**
     * Get Company ReportModel
     *
     * @param request
     * @param user
     * @return
     * @throws UnprocessableEntityException
     */
    GridResponse getCompanyList(SentFavouriteReportRequest request, User user, String filter) throws UnprocessableEntityException;
}
