/*
 * Declares a detailed person report contract. getPersonCalls returns a ReportResponse and takes
 * both an export flag and a summary flag, and getExcelColumnFormat needs only the request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDetailedPersonCallService {
	/**
	 * Is the only getter in these interfaces that takes an isSummary flag, so callers must supply
	 * both booleans.
	 */
	ReportResponse getPersonCalls(CallListReportRequest request, User user, boolean isExport, boolean isSummary);
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);

}
