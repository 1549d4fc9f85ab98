/*
 * Declares a customer-based performance report for a CallListReportRequest and User. It also
 * declares an Excel column format map, keyed and valued by integers, that is built from a request
 * alone without a User.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ICustomerBasedPerformanceReportService {

    ReportResponse getCustomerBased(CallListReportRequest callListRequest, User user);
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest selectObject);
}
