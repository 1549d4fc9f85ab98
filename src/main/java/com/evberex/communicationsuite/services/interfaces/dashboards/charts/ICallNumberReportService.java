package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Takes CallListReportRequest, while ICallNumberReportNuxtService takes CallListReportNuxtRequest.
 * BadRequestException is declared on the method, so callers must catch or rethrow it.
 */
public interface ICallNumberReportService {

	/**
	 * Gets the call number cost data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Call Number Cost |
	 * | -------------- | ---------------- |
	 * | Date 1         | 0.00             |
	 * | Date 2         | 0.00             |
	 * | Date 3         | 0.00             |
	 */
	CostReportResponse getNumberData(CallListReportRequest request, User user)
			throws BadRequestException;
}
