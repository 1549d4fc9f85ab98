/*
 * Grid report contract for person number calls, accepting a Nuxt request, a user and a timezone
 * string and returning a GridResponse of ReportModel rows.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface INumberPersonCallNuxtService {

	/**
	 * The declared UnprocessableEntityException gives implementations a way to reject the request
	 * outright.
	 */
	GridResponse<ReportModel> getPersonNumberCalls(CallListReportNuxtRequest callListReportRequest, User user, String timezone) throws UnprocessableEntityException;
}
