/*
 * Declares a time-interval company report contract. getCompanyCallList may throw ParseException
 * and takes no export flag, and getExcelColumnFormat returns an Integer-to-Integer map.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface ITimeIntervalCompanyCallService {
	/**
	 * Any caller must catch or declare ParseException, because it is part of this signature.
	 */
	ReportResponse getCompanyCallList(CallListReportRequest request, User user) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
