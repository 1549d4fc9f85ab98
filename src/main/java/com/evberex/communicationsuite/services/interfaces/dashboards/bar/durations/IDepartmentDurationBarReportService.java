/*
 * Declares one method that returns a department-level duration BarReportResponse from a
 * CallListReportRequest and the requesting User, holding no state between calls.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.durations;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IDepartmentDurationBarReportService {
	
	public BarReportResponse getDepartmentDurationData(CallListReportRequest callListReportRequest, User user);

}
