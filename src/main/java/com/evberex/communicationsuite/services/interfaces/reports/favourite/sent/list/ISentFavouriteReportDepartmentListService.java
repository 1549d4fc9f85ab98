/*
 * Declares getDepartmentList, producing a ReportResponse from a CallListReportRequest, the User
 * and a boolean active flag, alongside getExcelColumnFormat, whose Integer-to-Integer map depends
 * only on the request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportDepartmentListService {
    ReportResponse getDepartmentList(CallListReportRequest request, User user, boolean active);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
