package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * CallListReportRequest version of the company cost report. getCompanyData declares the checked
 * BadRequestException, which callers must catch or propagate.
 */
public interface ICompanyReportService {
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
	CostReportResponse getCompanyData(CallListReportRequest request, User user)
			throws BadRequestException;
}
