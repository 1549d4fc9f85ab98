/*
 * Contract for listing sent-favourite report rows per department as a grid. It uses a
 * SentFavouriteReportRequest and a filter string rather than the CallListReportRequest used by its
 * sibling in this package.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * This interface has no Excel column-format method, unlike the sibling service. Implementations
 * may reject input with the checked UnprocessableEntityException.
 */
public interface ISentFavouriteReportDepartmentSubjectNuxtService {

    /**
     * Get Department ReportModel
     *
     * @param request
     * @param user
     * @return
     * @throws UnprocessableEntityException
     */
    GridResponse getDepartmentList(SentFavouriteReportRequest request, User user, String filter) throws UnprocessableEntityException;
}
