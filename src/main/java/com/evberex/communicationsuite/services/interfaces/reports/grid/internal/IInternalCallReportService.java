/*
 * Service contract with a single getCallList method that maps a call list request and a user to a
 * report response.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.internal;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IInternalCallReportService {

	ReportResponse getCallList(CallListReportRequest request, User user);
	
}
