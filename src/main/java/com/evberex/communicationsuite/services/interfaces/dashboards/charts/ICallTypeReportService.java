package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Same contract as ICallTypeReportNuxtService but over CallListReportRequest. The checked
 * BadRequestException means every caller of getCallTypeData must handle or declare it.
 */
public interface ICallTypeReportService {
	/**
	 * Gets the call type data based on specified filter.  Organizes data into
	 * a sorted series.
	 *
	 * @param request Report Request to Filter Based Upon.
	 * @return Series of Data to populate a chart with.  Previous data is as follows:
	 * | Series         | Call Type Cost |
	 * | -------------- | -------------- |
	 * | Date 1         | 0.00           |
	 * | Date 2         | 0.00           |
	 * | Date 3         | 0.00           |
	 */
	CostReportResponse getCallTypeData(CallListReportRequest request, User user)
			throws BadRequestException;


}
