package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Every type-grouped report method takes withDetails, whereas the subject-grouped company report
 * method does not.
 */
public interface ISentFavouriteReportCompanyTypeService {

	/**
	 * Get Company ReportModel
	 * @param request
	 * @param user
	 * @return
	 */
	ReportResponse getCompanyList(CallListReportRequest request, User user, boolean withDetails);

	/**
	 * Get Column Format for Excel
	 * @param billListReportRequest
	 * @return
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest billListReportRequest);
}
