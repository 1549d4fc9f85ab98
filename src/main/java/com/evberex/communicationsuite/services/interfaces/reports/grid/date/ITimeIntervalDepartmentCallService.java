/*
 * Declares a time-interval department report contract. getDepartmentCallList takes a request and
 * user, may throw ParseException, and returns a ReportResponse, while getExcelColumnFormat needs
 * only the request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface ITimeIntervalDepartmentCallService {
	/**
	 * Takes no export flag, so any export choice cannot come through a parameter of this method.
	 */
	ReportResponse getDepartmentCallList(CallListReportRequest request, User user) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
