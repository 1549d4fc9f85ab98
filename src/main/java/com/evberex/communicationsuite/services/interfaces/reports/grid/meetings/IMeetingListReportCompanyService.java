/*
 * Meeting list report contract with a data query that takes a request and a user, plus a lookup of
 * Excel column formats.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IMeetingListReportCompanyService {

	ReportResponse getMeetingList(CallListReportRequest request, User user);
	/**
	 * Needs only the request; the result maps integer keys to integer values for the Excel export.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);

}
