package com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Company trunk list and its Excel column format. The format method receives only the request, so
 * every user gets the same columns for it.
 */
public interface IPortGroupsCompanyService {

    /**
     * Gets company Trunks
     * @param _callListReportRequest, _user
     * @return ReportResponse
     */
    ReportResponse getTrunkList(CallListReportRequest _callListReportRequest, User _user);

    /**
     * Gets column format for PortGroupsCompanyService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
