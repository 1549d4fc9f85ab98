package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Pairs with IDurationReportService. The method is getCallDurationData, not getDurationData; only
 * the CallListReportNuxtRequest parameter separates the two contracts.
 */
public interface IDurationReportNuxtService {
	/**
	 * Gets the call duration data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Duration Cost |
	 * | -------------- | ------------- |
	 * | Date 1         | 0.00          |
	 * | Date 2         | 0.00          |
	 * | Date 3         | 0.00          |
	 */
	CostReportResponse getCallDurationData(CallListReportNuxtRequest request, User user)
			throws BadRequestException;

}
