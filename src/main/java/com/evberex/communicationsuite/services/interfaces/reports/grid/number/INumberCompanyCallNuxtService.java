/*
 * Grid report contract for company number calls, taking a Nuxt request, a user and a timezone
 * string and returning a GridResponse of ReportModel rows.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.number;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface INumberCompanyCallNuxtService {

	/**
	 * Declares UnprocessableEntityException, so callers must be ready for the request to be
	 * rejected.
	 */
	GridResponse<ReportModel> getCompanyNumberCalls(CallListReportNuxtRequest callListReportRequest, User user, String timezone) throws UnprocessableEntityException;

}
