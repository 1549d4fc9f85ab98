/*
 * Declares a detailed company report contract. getCompanyCalls returns a ReportResponse for a
 * request, user and export flag without checked exceptions, and getExcelColumnFormat needs only
 * the request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDetailedCompanyCallService {
	ReportResponse getCompanyCalls(CallListReportRequest request, User user, boolean isExport);
	/**
	 * Takes only the request, so the returned Integer-to-Integer map cannot depend on the user.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);

}
