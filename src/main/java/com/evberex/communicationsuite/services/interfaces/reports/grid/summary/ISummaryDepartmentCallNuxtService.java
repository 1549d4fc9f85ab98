/*
 * Declares a single operation that returns a department summary as a GridResponse of ReportModel
 * rows.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.summary;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface ISummaryDepartmentCallNuxtService {

    /**
     * Both boolean flags travel beside the request rather than inside it, and failure is signalled
     * by UnprocessableEntityException.
     */
    GridResponse<ReportModel> getDepartmentCalls(CallListReportNuxtRequest request, User _user, boolean isLinkClicked, boolean isTotalRequest, String _language) throws UnprocessableEntityException;

}
