/*
 * Service contract whose one method, getCallList, maps a call list request and a user to a report
 * response, and which declares nothing else.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntExternalCallerCallTypeGroupService {

	ReportResponse getCallList(CallListReportRequest request, User user);

}
