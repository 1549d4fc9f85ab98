/*
 * Interface with a single getCallList operation; any implementing service receives the call list
 * request and the user and must return a report response.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntExternalCallerCompanyGroupService {

	ReportResponse getCallList(CallListReportRequest request, User user);
}
