/*
 * Declares one grid operation: from a CauseCodeReportRequest, the requesting user, a timezone
 * string and an export flag it builds a GridResponse of ReportModel rows, and it may throw the
 * checked UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IAllCauseCodeReportNuxtService {
	GridResponse<ReportModel> getAllCalls(CauseCodeReportRequest request, User user, String timezone, boolean isExport) throws UnprocessableEntityException;

}
