package com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * Unlike the favorite services, getPieChart here takes no request. The pie is built from the bar
 * response, the bundle and modeType alone.
 */
public interface ISentReportCompanyListBarService {
	
	/**
	 * Get Bar chart data for Company listing.
	 */
	public BarReportResponse getBarChart(CallListReportRequest callListReportRequest, User user, int modeType);
	
	/**
	 * Get Pie chart data for Company listing.
	 */
	public Map<String,Object> getPieChart(BarReportResponse barReportResponse, ResourceBundle messages, int modeType); 

}
