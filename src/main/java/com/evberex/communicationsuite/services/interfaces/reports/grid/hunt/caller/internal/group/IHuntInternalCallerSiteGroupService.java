/*
 * Single-method contract: getCallList receives a call list request and a user and returns a report
 * response built by the implementing service.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntInternalCallerSiteGroupService {

	ReportResponse getCallList(CallListReportRequest request, User user);
}
