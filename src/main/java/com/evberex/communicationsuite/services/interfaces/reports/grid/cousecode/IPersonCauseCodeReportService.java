/*
 * Declares a person-level report contract. getPersonCalls returns a ReportResponse for a request,
 * user and export flag, and getExcelColumnFormat yields an Integer-to-Integer map for that
 * request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IPersonCauseCodeReportService {
	ReportResponse getPersonCalls(CallListReportRequest request, User user, boolean isExport);
	/**
	 * Receives the same request type as getPersonCalls, so a caller can pass one request object to
	 * both calls.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
