/*
 * Declares a detailed company grid call. It takes a CallListReportNuxtRequest, user, export flag
 * and timezone, returns a GridResponse of ReportModel rows, and may throw
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IDetailedCompanyCallNuxtService {

	/**
	 * Any caller must catch or declare UnprocessableEntityException, because it is part of this
	 * signature.
	 */
	GridResponse<ReportModel> getCompanyCalls(CallListReportNuxtRequest request, User user, boolean isExport, String timezone) throws UnprocessableEntityException;
}
