/*
 * Declares a detailed department report contract. getDepartmentCalls returns a ReportResponse from
 * a request, user and export flag, and getExcelColumnFormat maps Integer keys to Integer values.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IDetailedDepartmentCallService {
	ReportResponse getDepartmentCalls(CallListReportRequest request, User user, boolean isExport);
	/**
	 * Takes only the request, with no user, so the map depends on request contents alone.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);

}
