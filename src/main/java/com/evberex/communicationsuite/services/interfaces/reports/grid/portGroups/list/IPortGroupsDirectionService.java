package com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Direction trunk list and its Excel column format. Both methods share one request type, and only
 * the list call also takes the User.
 */
public interface IPortGroupsDirectionService {

    /**
     * Gets Trunk list for a PortGroup
     * @param _callListReportRequest, _user
     * @return ReportResponse
     */
    ReportResponse getTrunkList(CallListReportRequest _callListReportRequest, User _user);

    /**
     * Gets column format for PortGroupsDirectionService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
