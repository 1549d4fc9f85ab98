/*
 * Declares one grid lookup, getTrunkList, that turns a CallListReportNuxtRequest, the User and a
 * language string into a GridResponse of ReportModel rows.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

/**
 * Service that returns a list of calls based on a TrunkID
 */
public interface IDetailedGatewayGroupCallService {
    /**
     * Takes no HttpServletRequest and may throw UnprocessableEntityException, as the other grid
     * services above also do.
     */
    GridResponse<ReportModel> getTrunkList(CallListReportNuxtRequest callListRequest, User user, String language) throws UnprocessableEntityException;
}
