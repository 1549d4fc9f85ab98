/*
 * Declares one detailed grid call over all calls. It takes a CallListReportNuxtRequest, user,
 * export flag and timezone string, returns a GridResponse of ReportModel rows, and may throw
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IDetailedAllCallNuxtService {
	/**
	 * Puts the export flag before the timezone, while the cause-code grid call takes timezone
	 * first.
	 */
	GridResponse<ReportModel> getAllDetailCalls(CallListReportNuxtRequest request, User user, boolean isExport, String timezone) throws UnprocessableEntityException;

}
