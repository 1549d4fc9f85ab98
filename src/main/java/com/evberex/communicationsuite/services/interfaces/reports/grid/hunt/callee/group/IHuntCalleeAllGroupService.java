/*
 * Contract for a hunt-group callee call list across all groups, returned as a ReportResponse for a
 * request and user; it offers no Excel format method.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntCalleeAllGroupService {

    public ReportResponse getCallList(CallListReportRequest request, User user);

}
