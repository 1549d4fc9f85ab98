/*
 * Declares one method that returns a site-level cost BarReportResponse from a
 * CallListReportRequest and the requesting User, with no state held.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.costs;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ISiteCostBarReportService {
	
	public BarReportResponse getSiteCostData(CallListReportRequest callListReportRequest, User user);

}
