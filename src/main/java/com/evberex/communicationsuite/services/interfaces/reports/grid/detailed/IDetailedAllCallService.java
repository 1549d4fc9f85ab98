/*
 * Declares a detailed all-calls report contract with three calls. getCount needs no export flag,
 * getAllDetailCalls adds one and may throw ParseException, and getExcelColumnFormat needs only the
 * request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface IDetailedAllCallService {
	/**
	 * Declares no checked exception, unlike getAllDetailCalls, so callers need no ParseException
	 * handling here.
	 */
	ReportResponse getCount(CallListReportRequest request, User user);
	ReportResponse getAllDetailCalls(CallListReportRequest request, User user, boolean isExport) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
