/*
 * Meeting list report contract that pairs one data query with two lookups of column formats, one
 * for Excel output and one for PDF.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IMeetingListReportAllService {

	/**
	 * isDownloadExcel and showRates are passed straight through, so the same call serves both
	 * on-screen and spreadsheet requests.
	 */
	ReportResponse getMeetingList(CallListReportRequest request, User user, boolean isDownloadExcel, boolean showRates);
	/**
	 * Both format lookups take only the request, not the user, and return maps from integer keys
	 * to integer values.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
	Map<Integer, Integer> getPdfColumnFormat(CallListReportRequest request);
}
