/*
 * Declares a date-grouped site report contract. getSiteCalls may throw the checked ParseException
 * and returns a ReportResponse, and getExcelColumnFormat takes only the request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface IDateSiteCallReportService {
	/**
	 * Receives the export flag from the caller and lists ParseException, so callers must handle
	 * it.
	 */
	ReportResponse getSiteCalls(CallListReportRequest request, User user, boolean isExport) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
