/*
 * Single-operation service contract: getCallList accepts a call list request and a user and yields
 * a report response, and nothing else is declared.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntInternalCallerAllGroupService {

	ReportResponse getCallList(CallListReportRequest request, User user);
}
