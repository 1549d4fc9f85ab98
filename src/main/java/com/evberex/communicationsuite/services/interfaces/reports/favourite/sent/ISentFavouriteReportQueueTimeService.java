/*
 * Declares two operations for the queue-time report: getQueueTimeList turns a request, a User and
 * a boolean active flag into a ReportResponse, and getExcelColumnFormat maps integers from the
 * request only.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportQueueTimeService {
    ReportResponse getQueueTimeList(CallListReportRequest request, User user, boolean active);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
