package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Pairs with IDepartmentReportService. Both return CostReportResponse and throw
 * BadRequestException; only the request type, CallListReportNuxtRequest here, tells the two apart.
 */
public interface IDepartmentReportNuxtService {
	/**
	 * Gets the department data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Department Cost |
	 * | -------------- | --------------- |
	 * | Date 1         | 0.00            |
	 * | Date 2         | 0.00            |
	 * | Date 3         | 0.00            |
	 */
	CostReportResponse getDepartmentData(CallListReportNuxtRequest request, User user)
			throws BadRequestException;

}
