/*
 * Contract for a company-scoped hunt-group callee call list returned as a ReportResponse, plus the
 * column formatting for its Excel export.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IHuntCalleeCompanyGroupService {

    /**
     * Takes no isFirst flag, unlike the call-direction and hour report contracts.
     */
    public ReportResponse getCallList(CallListReportRequest request, User user);

    public Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest request);
}
