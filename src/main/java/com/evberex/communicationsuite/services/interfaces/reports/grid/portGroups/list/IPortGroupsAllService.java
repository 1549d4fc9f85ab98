package com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Trunk list and Excel column format for the all-port-groups grid. The column format takes no
 * User, so it depends only on the request.
 */
public interface IPortGroupsAllService {

    /**
     * Gets PortGroups Trunk List
     * @param _callListReportRequest, _user
     * @return ReportResponse
     */
    ReportResponse getTrunkList(CallListReportRequest _callListReportRequest, User _user);

    /**
     * Gets column format for PortGroupsAllService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
