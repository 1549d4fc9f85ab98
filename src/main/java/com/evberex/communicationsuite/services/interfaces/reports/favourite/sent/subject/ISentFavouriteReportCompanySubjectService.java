package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Company-by-subject report over a CallListReportRequest. Unlike the grid variant, it has no
 * filter argument and declares no checked exception.
 */
public interface ISentFavouriteReportCompanySubjectService {

	/**
	 * Get Company ReportModel
	 *
	 * @param request
	 * @param user
	 * @return
	 */
	ReportResponse getCompanyList(CallListReportRequest request, User user);

	/**
	 * Get Column Format for Excel
	 * @param billListReportRequest
	 * @return
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest billListReportRequest);

}
