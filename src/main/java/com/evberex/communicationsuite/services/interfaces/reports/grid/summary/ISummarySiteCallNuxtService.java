package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Site summary grid. It uses the same parameter order as the all-calls grid: request, user,
 * isLinkClicked, isTotalLink, then language.
 */
public interface ISummarySiteCallNuxtService {

    /**
     * Gets all the site logs for summary report
     * @param request
     * @param _user
     * @param isLinkClicked
     * @param isTotalLink
     * @param _language
     * @return GridResponse<ReportModel>
     * @throws UnprocessableEntityException
     */
    GridResponse<ReportModel>getSiteCalls(CallListReportNuxtRequest request, User _user, boolean isLinkClicked, boolean isTotalLink, String _language) throws UnprocessableEntityException;

   }
