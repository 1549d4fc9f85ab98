package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Duration cost report over CallListReportRequest. It shares the method name, return type and
 * checked exception with IDurationReportNuxtService, so keep both in step.
 */
public interface IDurationReportService {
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
	CostReportResponse getCallDurationData(CallListReportRequest request, User user)
			throws BadRequestException;
}
