/*
 * Declares a time-interval report over all calls. getAllCallList takes a request and user but no
 * export flag, may throw ParseException, and returns a ReportResponse.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface ITimeIntervalAllCallService {
	/**
	 * Has no export parameter, unlike the date-grouped services, so implementations have no export
	 * flag to branch on.
	 */
	ReportResponse getAllCallList(CallListReportRequest request, User user) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
