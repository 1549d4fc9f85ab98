/*
 * Declares one method that returns a company-level duration BarReportResponse from a
 * CallListReportRequest and the requesting User, with no state held.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.durations;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ICompanyDurationBarReportService {
	
	public BarReportResponse getCompanyDurationData(CallListReportRequest callListReportRequest, User user);

}
