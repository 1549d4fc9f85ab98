/*
 * Declares getDepartmentList for the status grouping, producing a ReportResponse from a
 * CallListReportRequest, the User and a boolean active flag, plus getExcelColumnFormat, which maps
 * integers from the request only.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportDepartmentStatusService {
    ReportResponse getDepartmentList(CallListReportRequest request, User user, boolean active);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
