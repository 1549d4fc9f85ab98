package com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Department trunk list and its Excel column format. Only getTrunkList sees the User; the column
 * format is computed from the request alone.
 */
public interface IPortGroupsDepartmentService {

    /**
     * Gets Trunk list for Department
     * @param _callListReportRequest, _user
     * @return ReportResponse
     */
    ReportResponse getTrunkList(CallListReportRequest _callListReportRequest, User _user);

    /**
     * Gets column format for PortGroupsDepartmentService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
