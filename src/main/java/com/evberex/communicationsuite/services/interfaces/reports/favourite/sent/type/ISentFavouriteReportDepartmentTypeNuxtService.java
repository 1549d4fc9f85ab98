/*
 * Declares a department-level grid listing of sent-favourite report rows under the type package.
 * Input is a SentFavouriteReportRequest, the acting user and a filter string.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * The method offers no detail toggle and no Excel format. Callers must handle the checked
 * UnprocessableEntityException.
 */
public interface ISentFavouriteReportDepartmentTypeNuxtService {

    /**
     * Get Department ReportModel
     * @param request
     * @param user
     * @return
     */
    GridResponse getDepartmentList(SentFavouriteReportRequest request, User user, String filter) throws UnprocessableEntityException;
}
