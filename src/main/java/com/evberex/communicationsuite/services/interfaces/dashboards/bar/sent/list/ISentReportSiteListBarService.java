package com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * getPieChart takes no request here. The pie depends only on the bar response, the bundle and
 * modeType, so the bar data comes first.
 */
public interface ISentReportSiteListBarService {
	
	/**
	 * Get Bar chart data for Site listing.
	 */
	public BarReportResponse getBarChart(CallListReportRequest callListReportRequest,User user, int modeType);
	
	/**
	 * Get Pie chart data for Site listing.
	 */
	public Map<String,Object> getPieChart(BarReportResponse barReportResponse,ResourceBundle messages, int modeType);

}
