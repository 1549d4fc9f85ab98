/*
 * Declares a company-level report contract with two calls. getCompanyCalls builds a ReportResponse
 * from the request, user and export flag, and getExcelColumnFormat returns an Integer-keyed map.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ICompanyCauseCodeReportService {
	ReportResponse getCompanyCalls(CallListReportRequest request, User user, boolean isExport);
	/**
	 * Takes only the request, not the user, so any map an implementation returns can depend on
	 * request contents alone.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
