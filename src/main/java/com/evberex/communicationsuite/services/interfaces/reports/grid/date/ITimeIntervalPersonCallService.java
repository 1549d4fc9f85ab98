/*
 * Declares a time-interval person report contract. getPersonCallList may throw ParseException and
 * returns a ReportResponse, and getExcelColumnFormat maps Integer keys to Integer values.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface ITimeIntervalPersonCallService {
	/**
	 * Any caller must handle ParseException, and no export flag is passed in.
	 */
	ReportResponse getPersonCallList(CallListReportRequest request, User user) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
