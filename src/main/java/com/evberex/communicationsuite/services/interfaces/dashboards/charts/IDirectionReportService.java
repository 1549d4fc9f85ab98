package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Direction cost report over CallListReportRequest. It mirrors IDirectionReportNuxtService, and
 * the checked BadRequestException must be handled by every caller of getGlobalDirectionData.
 */
public interface IDirectionReportService {
	/**
	 * Gets the global direction data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Direction Cost |
	 * | -------------- | -------------- |
	 * | Date 1         | 0.00           |
	 * | Date 2         | 0.00           |
	 * | Date 3         | 0.00           |
	 */
	CostReportResponse getGlobalDirectionData(CallListReportRequest request, User user)
			throws BadRequestException;

}
