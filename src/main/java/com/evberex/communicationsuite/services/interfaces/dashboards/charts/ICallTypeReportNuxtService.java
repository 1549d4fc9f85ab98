package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Counterpart of ICallTypeReportService. Both declare getCallTypeData returning CostReportResponse
 * and differ only in taking CallListReportNuxtRequest, so a change to one contract usually belongs
 * in both.
 */
public interface ICallTypeReportNuxtService {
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
	CostReportResponse getCallTypeData(CallListReportNuxtRequest request, User user)
			throws BadRequestException;


}
