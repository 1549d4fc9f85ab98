/*
 * Contract for a department-level hour report returned as a ReportResponse; it has no Excel format
 * method.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hour;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHourReportDepartmentService {

    ReportResponse getHourList(CallListReportRequest request, User user, boolean isFirst);
}
