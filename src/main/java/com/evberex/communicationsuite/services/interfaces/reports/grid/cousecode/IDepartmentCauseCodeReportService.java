/*
 * Declares a department-level report contract. getDepartmentCalls turns a request, user and export
 * flag into a ReportResponse, and getExcelColumnFormat maps Integer keys to Integer values.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDepartmentCauseCodeReportService {
	ReportResponse getDepartmentCalls(CallListReportRequest request, User user, boolean isExport);
	/**
	 * Needs no user argument, so the column map can vary only with the request passed in.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
