package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * CallListReportRequest version of the city cost report. It shares getCityData and
 * CostReportResponse with ICityReportNuxtService, so the two must be edited together.
 */
public interface ICityReportService {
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
	CostReportResponse getCityData(CallListReportRequest request, User user)
			throws BadRequestException;
}
