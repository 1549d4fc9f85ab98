/*
 * Declares a time-interval site report contract. getSiteCallList takes a request and user, may
 * throw ParseException, and returns a ReportResponse, and getExcelColumnFormat needs only the
 * request.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface ITimeIntervalSiteCallService {
	/**
	 * Declares ParseException and has no export parameter, matching the other time-interval
	 * services.
	 */
	ReportResponse getSiteCallList(CallListReportRequest request, User user) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
