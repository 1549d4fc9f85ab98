/*
 * Declares one method that returns a site-level count BarReportResponse from a
 * CallListReportRequest and the requesting User, with no state held.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.counts;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ISiteCountBarReportService {
	
	public BarReportResponse getSiteCountData(CallListReportRequest callListReportRequest, User user);

}
