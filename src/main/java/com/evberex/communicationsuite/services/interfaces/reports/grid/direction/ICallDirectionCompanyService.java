/*
 * Contract for a company-level call list returned as a ReportResponse, plus the column formatting
 * used when exporting it to Excel.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ICallDirectionCompanyService {

    ReportResponse getCompanyCallList(CallListReportRequest request, User user, boolean isFirst);

    /**
     * Returns an Integer-to-Integer map for the Excel export; it needs only the request, not the
     * user.
     */
    public Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest request);
}
