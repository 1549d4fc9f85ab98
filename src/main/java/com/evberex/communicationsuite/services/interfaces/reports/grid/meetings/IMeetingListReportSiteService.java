/*
 * Meeting list report contract exposing one report query and one lookup of Excel column formats
 * for the same request type.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IMeetingListReportSiteService {

	ReportResponse getMeetingList(CallListReportRequest request, User user);
	/**
	 * Only the request is passed, so any user-specific choice of formats cannot be made here.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
