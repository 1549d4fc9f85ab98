/*
 * Declares one method that returns a department-level count BarReportResponse from a
 * CallListReportRequest and the requesting User, with no state held.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.counts;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IDepartmentCountBarReportService {
	
	public BarReportResponse getDepartmentCountData(CallListReportRequest callListReportRequest, User user);

}
