/*
 * Exposes exactly one operation, getCallList, through which callers obtain a report response for a
 * call list request and a given user.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntExternalCallerContactGroupService {

	ReportResponse getCallList(CallListReportRequest request, User user);
}
