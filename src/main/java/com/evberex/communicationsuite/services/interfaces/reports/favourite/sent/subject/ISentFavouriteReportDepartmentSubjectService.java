package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Department-by-subject report. Unlike the type-grouped department service, getDepartmentList here
 * takes no withDetails flag.
 */
public interface ISentFavouriteReportDepartmentSubjectService {

	/**
	 * Get Department ReportModel
	 *
	 * @param request
	 * @param user
	 * @return
	 */
	ReportResponse getDepartmentList(CallListReportRequest request, User user);

	/**
	 * Get Column Format for Excel
	 * @param billListReportRequest
	 * @return
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest billListReportRequest);

}
