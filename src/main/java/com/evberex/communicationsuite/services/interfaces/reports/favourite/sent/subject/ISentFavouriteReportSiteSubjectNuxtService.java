/*
 * Declares a site-level grid listing of sent-favourite report rows, built from a report request,
 * the acting user and a filter string.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * The method throws the checked UnprocessableEntityException, which every caller must handle or
 * propagate.
 */
public interface ISentFavouriteReportSiteSubjectNuxtService {

    /**
     * Get Site ReportModel
     * @param request
     * @param user
     * @return
     */
    GridResponse getSiteList(SentFavouriteReportRequest request, User user, String filter) throws UnprocessableEntityException;
}
