package com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * getPieChart takes no request here. Any filtering must already be reflected in the
 * BarReportResponse passed in, so the bar data comes first.
 */
public interface ISentReportDepartmentListBarService {
	
	/**
	 * Get Bar chart data for Department listing.
	 */
	public BarReportResponse getBarChart(CallListReportRequest callListReportRequest, User user, int modeType);
	
	/**
	 * Get Pie chart data for Department listing.
	 */
	public Map<String,Object> getPieChart(BarReportResponse barReportResponse, ResourceBundle messages, int modeType); 

}
