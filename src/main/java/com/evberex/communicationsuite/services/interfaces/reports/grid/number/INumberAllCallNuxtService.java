/*
 * Grid report contract for number calls: one method takes a Nuxt call list request, a user and a
 * timezone string and returns a GridResponse of ReportModel rows.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface INumberAllCallNuxtService {

	/**
	 * Failure may be reported through the declared UnprocessableEntityException rather than
	 * through the returned grid.
	 */
	GridResponse<ReportModel> getAllNumberCalls(CallListReportNuxtRequest callListReportRequest, User user, String timezone) throws UnprocessableEntityException;

}
