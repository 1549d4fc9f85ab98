/*
 * Declares the person performance lookup that returns a ReportResponse for a
 * CallListReportRequest, plus a cache-clearing operation.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import javax.servlet.http.HttpServletRequest;

/**
 * Service that retrieves data for creating the person performance report
 */
public interface IPersonPerformanceReportService {
    /**
     * Takes the servlet request together with the report criteria and the User.
     */
    ReportResponse getPersonPerformance(HttpServletRequest request, CallListReportRequest requestNuxt, User user);
    /**
     * Takes no arguments and returns nothing, so it works only on state the implementation keeps.
     */
    void deleteAllPerformanceReportCache() ;
}
