package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Counterpart of ICountryReportService. The same method, return type and exception are used here
 * with CallListReportNuxtRequest in place of CallListReportRequest.
 */
public interface ICountryReportNuxtService {
	/**
	 * Gets the country data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Country Cost |
	 * | -------------- | ------------ |
	 * | Date 1         | 0.00         |
	 * | Date 2         | 0.00         |
	 * | Date 3         | 0.00         |
	 */
	CostReportResponse getCountryData(CallListReportNuxtRequest request, User user)
			throws BadRequestException;

}
