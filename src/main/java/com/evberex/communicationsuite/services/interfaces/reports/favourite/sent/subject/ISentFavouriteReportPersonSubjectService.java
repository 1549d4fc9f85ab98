package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Among the subject-grouped report services, only the person report takes withDetails. There is no
 * overload without it, so callers always choose.
 */
public interface ISentFavouriteReportPersonSubjectService {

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
