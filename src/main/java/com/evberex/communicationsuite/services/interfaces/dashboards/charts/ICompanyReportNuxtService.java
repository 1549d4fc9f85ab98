package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Pairs with ICompanyReportService. Only the request parameter differs, so one class can implement
 * both without a name clash between the getCompanyData overloads.
 */
public interface ICompanyReportNuxtService {
	/**
	 * Gets the company data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Company Cost |
	 * | -------------- | ------------ |
	 * | Date 1         | 0.00         |
	 * | Date 2         | 0.00         |
	 * | Date 3         | 0.00         |
	 */
	CostReportResponse getCompanyData(CallListReportNuxtRequest request, User user)
			throws BadRequestException;

}
