/*
 * Number call report contract with a data query that carries an isDownloadExcel flag, plus a
 * lookup of Excel column formats.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.number;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface INumberAllCallService {

	ReportResponse getAllNumberCalls(CallListReportRequest request, User user, boolean isDownloadExcel);
	/**
	 * Depends on the request only and returns a map from integer keys to integer values.
	 */
	Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
