/*
 * Contract for a department-level call list returned as a ReportResponse, with an Excel column
 * format lookup keyed by the same request type.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ICallDirectionDepartmentService {

    /**
     * Unlike the grid variant, neither method in this contract declares a checked exception.
     */
    ReportResponse getDepartmentCallList(CallListReportRequest request, User user, boolean isFirst);

    public Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest request);
}
