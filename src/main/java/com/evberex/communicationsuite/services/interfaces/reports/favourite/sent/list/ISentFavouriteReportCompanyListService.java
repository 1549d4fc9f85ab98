/*
 * Declares getCompanyList, which builds a ReportResponse from a CallListReportRequest, the User
 * and a boolean active flag, and getExcelColumnFormat, which derives an Integer-to-Integer map
 * using only the request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportCompanyListService {
    ReportResponse getCompanyList(CallListReportRequest request, User user, boolean active);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
