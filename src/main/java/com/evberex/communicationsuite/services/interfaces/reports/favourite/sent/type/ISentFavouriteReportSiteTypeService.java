package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Site-by-type report. Unlike the subject-grouped site report, getSiteList here requires a
 * withDetails flag.
 */
public interface ISentFavouriteReportSiteTypeService {

	/**
	 * Get Site ReportModel
	 * @param request
	 * @param user
	 * @return
	 */
	ReportResponse getSiteList(CallListReportRequest request, User user, boolean withDetails);

	/**
	 * Get Column Format for Excel
	 * @param billListReportRequest
	 * @return
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest billListReportRequest);


}
