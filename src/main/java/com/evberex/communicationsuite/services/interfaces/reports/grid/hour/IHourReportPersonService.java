/*
 * Contract for a person-level hour report returned as a ReportResponse for a request, user and
 * isFirst flag.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hour;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHourReportPersonService {

    ReportResponse getHourList(CallListReportRequest request, User user, boolean isFirst);
}
