package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Site-by-subject report. Like company and department, getSiteList has no withDetails flag, unlike
 * its type-grouped counterpart.
 */
public interface ISentFavouriteReportSiteSubjectService {

	/**
	 * Get Site ReportModel
	 * @param request
	 * @param user
	 * @return
	 */
	ReportResponse getSiteList(CallListReportRequest request, User user);

	/**
	 * Get Column Format for Excel
	 * @param billListReportRequest
	 * @return
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest billListReportRequest);
}
