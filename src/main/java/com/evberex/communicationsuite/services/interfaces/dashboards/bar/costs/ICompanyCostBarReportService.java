/*
 * Declares a single-method contract that returns a company-level cost BarReportResponse for a
 * CallListReportRequest and the requesting User, with no state.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.costs;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ICompanyCostBarReportService {
	
	public BarReportResponse getCompanyCostData(CallListReportRequest callListReportRequest, User user);

}
