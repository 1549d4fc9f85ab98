/*
 * Declares the site performance grid contract. Both of its operations take a
 * CallListReportNuxtRequest, the User and a language string, return a GridResponse of ReportModel
 * rows, and may throw UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

import javax.servlet.http.HttpServletRequest;

/**
 * Service that retrieves data for creating the site performance report
 */
public interface ISitePerformanceReportNuxtService {
    /**
     * This variant also receives the HttpServletRequest of the incoming call.
     */
    GridResponse<ReportModel> getSitePerformance(HttpServletRequest request, CallListReportNuxtRequest requestNuxt, User user, String language) throws UnprocessableEntityException;
    /**
     * Same result and exception as the method above, without the servlet request.
     */
    GridResponse<ReportModel> getReportModelGridResponse(CallListReportNuxtRequest callListRequest, User user, String language) throws UnprocessableEntityException;
}
