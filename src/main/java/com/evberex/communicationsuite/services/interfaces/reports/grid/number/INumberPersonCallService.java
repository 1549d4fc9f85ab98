/*
 * Number call report contract: one query builds a report response from a request and a user,
 * another gives Excel column formats.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface INumberPersonCallService {

	ReportResponse getPersonNumberCalls(CallListReportRequest request, User user);
	/**
	 * Takes only the request; keys and values of the returned map are both integers.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
