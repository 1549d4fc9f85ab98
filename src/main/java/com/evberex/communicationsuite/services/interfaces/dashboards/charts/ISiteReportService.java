package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Site cost report over CallListReportRequest. It mirrors ISiteReportNuxtService except for the
 * request type, so contract changes belong in both.
 */
public interface ISiteReportService {
	/**
	 * Gets the site data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Site Cost |
	 * | -------------- | --------- |
	 * | Date 1         | 0.00      |
	 * | Date 2         | 0.00      |
	 * | Date 3         | 0.00      |
	 */
	CostReportResponse getSiteData(CallListReportRequest request, User user)
			throws BadRequestException;
}
