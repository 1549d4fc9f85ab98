/*
 * Declares a detailed department grid call. It takes a CallListReportNuxtRequest, user and
 * timezone, returns a GridResponse of ReportModel rows, and may throw
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IDetailedDepartmentCallNuxtService {

	/**
	 * Has no export flag parameter, unlike the company, person and site detailed grid calls.
	 */
	GridResponse<ReportModel> getDepartmentCalls(CallListReportNuxtRequest request, User user, String timezone) throws UnprocessableEntityException;
}
