/*
 * Declares the company performance lookup that answers a CallListReportRequest with a
 * ReportResponse rather than a grid. It declares no checked exception.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import javax.servlet.http.HttpServletRequest;

/**
 * Service that retrieves data for creating the company performance report
 */
public interface ICompanyPerformanceReportService {
    /**
     * Receives the servlet request together with the report criteria and the requesting User.
     */
    ReportResponse getCompanyPerformance(HttpServletRequest request, CallListReportRequest requestNuxt, User user);
}
