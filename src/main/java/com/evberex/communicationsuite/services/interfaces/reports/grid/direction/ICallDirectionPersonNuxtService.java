/*
 * Contract for a person-level call list returned as a grid of ReportModel rows, built from a
 * request, the acting user, two flags and a view name.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface ICallDirectionPersonNuxtService {


    /**
     * Callers must handle the declared checked UnprocessableEntityException; the user and view
     * name are passed separately from the request.
     */
    public GridResponse<ReportModel> getPersonCallList(CallListReportNuxtRequest request, User user, boolean isFirst, boolean isSwitched, String viewName)throws UnprocessableEntityException;

}
