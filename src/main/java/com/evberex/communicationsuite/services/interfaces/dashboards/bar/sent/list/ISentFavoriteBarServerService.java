/*
 * Declares a bar-then-pie flow for server listing charts. getBarChart returns a BarReportResponse
 * for a request, a user and an int modeType. getPieChart and getPieChartNuxt then take that
 * response back with the request, a ResourceBundle and the modeType.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * The two pie methods have identical parameters, so the choice between them rests only on which
 * method the caller names.
 */
public interface ISentFavoriteBarServerService {
	
	/**
	 * Get Bar chart data.
	 */
	public BarReportResponse getBarChart(CallListReportRequest callListReportRequest, User user, int modeType);
	/**
	 * Get Pie chart data.
	 */
	public Map<String,Object> getPieChart(CallListReportRequest callListReportRequest, BarReportResponse barReportResponse,ResourceBundle messages, int modeType);
	/**
	 * Get Pie chart data for the NUXT client.
	 */
	public Map<String,Object> getPieChartNuxt(CallListReportRequest callListReportRequest, BarReportResponse barReportResponse,ResourceBundle messages, int modeType);

}
