/*
 * Declares an export contract whose getList takes a request, a User and a caller-supplied Class,
 * returning a ReportResponse, plus a column format map computed from the request alone.
 */
package com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.export;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ISentFavouriteReportExportService {
    ReportResponse getList(CallListReportRequest request, User user, Class classType);

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request);
}
