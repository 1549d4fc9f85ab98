/*
 * Contract for one report query: an implementation turns a call list request, together with the
 * given user, into a report response.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntExternalCallerAllGroupService {

	ReportResponse getCallList(CallListReportRequest request, User user);
}
