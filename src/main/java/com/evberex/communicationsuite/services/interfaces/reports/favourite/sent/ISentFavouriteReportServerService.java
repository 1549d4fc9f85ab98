/*
 * Declares two operations for the server report: getServerList turns a request, a User and a
 * boolean active flag into a ReportResponse, while getExcelColumnFormat derives an
 * Integer-to-Integer map without the user.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportServerService {
    ReportResponse getServerList(CallListReportRequest request, User user, boolean active);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
