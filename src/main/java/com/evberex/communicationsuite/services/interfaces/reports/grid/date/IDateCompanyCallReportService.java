/*
 * Declares a date-grouped company report contract with two calls. getCompanyCalls returns a
 * ReportResponse but may throw the checked ParseException, which every caller must catch or
 * declare.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.text.ParseException;
import java.util.Map;

public interface IDateCompanyCallReportService {
	/**
	 * Takes the export flag from the caller, so one method serves both the on-screen report and
	 * the export.
	 */
	ReportResponse getCompanyCalls(CallListReportRequest request, User user, boolean isExport) throws ParseException;
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
