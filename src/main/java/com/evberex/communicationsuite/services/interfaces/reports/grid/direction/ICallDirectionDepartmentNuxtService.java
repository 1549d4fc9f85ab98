/*
 * Contract for a department-level call list returned as a grid of ReportModel rows, driven by a
 * request, the acting user, two flags and a view name.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface ICallDirectionDepartmentNuxtService {

    /**
     * Takes the same parameters and declares the same checked exception as the company, person and
     * site grid contracts in this package.
     */
    GridResponse<ReportModel> getDepartmentCallList(CallListReportNuxtRequest request, User user, boolean isFirst, boolean isSwitched, String viewName)throws UnprocessableEntityException;
}
