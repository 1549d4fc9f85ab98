/*
 * Declares a site-level report contract. getSiteCalls produces a ReportResponse from the request,
 * user and export flag, and getExcelColumnFormat returns an Integer-to-Integer map.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISiteCauseCodeReportService {
	ReportResponse getSiteCalls(CallListReportRequest request, User user, boolean isExport);
	/**
	 * Depends on the request alone, with no user, so implementations cannot base the map on who is
	 * asking.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
