/*
 * Declares a report contract with two operations: building a ReportResponse from a
 * CallListReportRequest and the requesting User, and deriving an Integer-to-Integer column format
 * map from the request alone.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportAllService {
    ReportResponse getAllList(CallListReportRequest request, User user);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
