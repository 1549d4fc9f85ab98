/*
 * Declares a bar-then-pie flow for date listing charts. getBarChartListDate returns a
 * BarReportResponse for a request, a user and an int modeType. Both pie methods take that response
 * back with the same kinds of request and modeType plus a ResourceBundle.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar.sent.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.ResourceBundle;

/**
 * The two pie variants share one signature and return a Map<String,Object>, and the modeType is
 * passed on each call rather than stored.
 */
public interface ISentFavoriteBarDateService {
	
	/**
	 * Get Bar chart data.
	 */
	public BarReportResponse getBarChartListDate(CallListReportRequest callListReportRequest, User user, int modeType);

	/**
	 * Get Pie chart data.
	 */
	public Map<String,Object> getPieChartListDate(CallListReportRequest callListReportRequest, BarReportResponse barReportResponse, ResourceBundle messages,  int modeType);
	
	/**
	 * Get Pie chart data for the NUXT client.
	 */
	public Map<String,Object> getPieChartListDateNuxt(CallListReportRequest callListReportRequest, BarReportResponse barReportResponse, ResourceBundle messages,  int modeType);

}
