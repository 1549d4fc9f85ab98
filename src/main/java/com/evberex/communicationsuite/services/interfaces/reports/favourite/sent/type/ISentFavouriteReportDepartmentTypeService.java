package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Department-by-type report with a withDetails flag. getExcelColumnFormat takes only the request,
 * not the user or the flag.
 */
public interface ISentFavouriteReportDepartmentTypeService {

	/**
	 * Get Department ReportModel
	 * 
	 * @param request
	 * @param user
	 * @return
	 */
	ReportResponse getDepartmentList(CallListReportRequest request, User user, boolean withDetails);

	/**
	 * Get Column Format for Excel
	 * @param billListReportRequest
	 * @return
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest billListReportRequest);
}
