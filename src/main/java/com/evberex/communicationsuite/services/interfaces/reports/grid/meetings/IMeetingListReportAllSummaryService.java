/*
 * Meeting list summary contract offering a data query with two boolean flags and a lookup of Excel
 * column formats.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IMeetingListReportAllSummaryService {

	ReportResponse getMeetingList(CallListReportRequest request, User user, boolean isDownloadExcel, boolean showRates);
	/**
	 * The format map is derived from the request alone, with integer keys and integer values.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
