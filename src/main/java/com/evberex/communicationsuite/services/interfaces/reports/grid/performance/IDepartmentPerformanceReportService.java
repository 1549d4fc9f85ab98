/*
 * Declares the department performance lookup that answers a CallListReportRequest and User with a
 * ReportResponse instead of a grid. No checked exception is declared.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import javax.servlet.http.HttpServletRequest;

/**
 * Service that retrieves data for creating the department performance report
 */
public interface IDepartmentPerformanceReportService {
    /**
     * Takes the servlet request as well as the report criteria and the User.
     */
    ReportResponse getDepartmentPerformance(HttpServletRequest request, CallListReportRequest requestNuxt, User user);

}
