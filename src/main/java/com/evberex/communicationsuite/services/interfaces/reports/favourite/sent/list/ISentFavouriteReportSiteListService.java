/*
 * Declares getSiteList, producing a ReportResponse from a CallListReportRequest, the User and a
 * boolean active flag, plus getExcelColumnFormat, which maps integers from the request alone.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportSiteListService {
    ReportResponse getSiteList(CallListReportRequest request, User user, boolean active);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
