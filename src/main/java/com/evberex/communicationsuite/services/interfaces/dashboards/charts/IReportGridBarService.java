package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Uses CallListReportRequest only. Unlike the cost-report services, none of its methods declares a
 * checked exception, and results come as BarReportResponse or plain maps.
 */
public interface IReportGridBarService {

	/**
	 * Gets bar-chart data based on the filter.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart
	 */
	public BarReportResponse getBarChart(CallListReportRequest request,
			User user, String bargraphselect);

	/**
	 * Builds from a BarReportResponse rather than a request, so callers run getBarChart first. The
	 * ResourceBundle is passed in on each call.
	 */
	public Map<String, Object> getPieChart(BarReportResponse barchartresult, ResourceBundle resouceBundle);

	/**
	 * Works from a list of BarChartReportEntity rows instead of a BarReportResponse. The map's
	 * keys and value types are set by the implementation.
	 */
	public Map<String, Object> getPieChartStatus(List<BarChartReportEntity> listHistory, ResourceBundle resourceBundle);
}
