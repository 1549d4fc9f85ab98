package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Person-by-type report. The signatures match the subject-grouped person service, so only the
 * interface type distinguishes the two.
 */
public interface ISentFavouriteReportPersonTypeService {

	/**
	 * Get Person ReportModel
	 *
	 * @param request
	 * @param user
	 * @return
	 */
	ReportResponse getPersonList(CallListReportRequest request, User user, boolean withDetails);

	/**
	 * Get Column Format for Excel
	 *
	 * @param billListReportRequest
	 * @return
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest billListReportRequest);
}
