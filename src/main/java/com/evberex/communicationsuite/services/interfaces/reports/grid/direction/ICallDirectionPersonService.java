/*
 * Contract for a person-level call list returned as a ReportResponse, plus the column formatting
 * for its Excel export.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface ICallDirectionPersonService {

    /**
     * Takes isFirst as a boxed Boolean, unlike the primitive boolean in the sibling contracts, so
     * null can be passed here.
     */
    ReportResponse getPersonCallList(CallListReportRequest request, User user, Boolean isFirst);

    public Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest request);
}
