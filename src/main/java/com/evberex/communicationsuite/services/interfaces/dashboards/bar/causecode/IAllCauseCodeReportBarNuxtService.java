/*
 * Declares a two-step cause-code chart flow: getCauseCodeTotalData returns a BarReportResponse for
 * a request, user and int dateType, and getPieChart turns that response and a ResourceBundle into
 * a map.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.causecode;

import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.ResourceBundle;

public interface IAllCauseCodeReportBarNuxtService {
	
	public BarReportResponse getCauseCodeTotalData(CauseCodeReportRequest causeCodeReportRequest, User user, int dateType);
	/**
	 * Takes no request or user, so a caller needs a BarReportResponse in hand before calling it.
	 */
	public Map<String,Object> getPieChart(BarReportResponse barReportResponse, ResourceBundle messages);

}
