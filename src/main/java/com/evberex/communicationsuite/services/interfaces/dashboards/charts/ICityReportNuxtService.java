package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Pairs with ICityReportService. The method name, the User argument and BadRequestException match;
 * only the request type is CallListReportNuxtRequest, so keep the two signatures in step.
 */
public interface ICityReportNuxtService {
	/**
	 * Gets the city data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | City Cost |
	 * | -------------- | --------- |
	 * | Date 1         | 0.00      |
	 * | Date 2         | 0.00      |
	 * | Date 3         | 0.00      |
	 */
	CostReportResponse getCityData(CallListReportNuxtRequest request, User user)
			throws BadRequestException;

}
