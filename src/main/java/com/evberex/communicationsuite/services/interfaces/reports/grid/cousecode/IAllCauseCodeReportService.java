/*
 * Declares two calls over the same CallListReportRequest type: getAllCalls returns a
 * ReportResponse for a user and export flag, and getExcelColumnFormat returns an
 * Integer-to-Integer map.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IAllCauseCodeReportService {
	ReportResponse getAllCalls(CallListReportRequest request, User user, boolean isExport);
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
