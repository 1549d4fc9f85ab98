package com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Person trunk list and its Excel column format. The column format has no User parameter, so it
 * cannot vary by caller, only by request.
 */
public interface IPortGroupsPersonService {

    /**
     * Gets Person Trunks Info
     * @param _callListReportRequest, _user
     * @return ReportResponse
     */
    ReportResponse getTrunkList(CallListReportRequest _callListReportRequest, User _user);

    /**
     * Gets column format for PortGroupsPersonService
     * @param _callListReportRequest
     * @return Map
     */
    Map<Integer,Integer> getExcelColumnFormat(CallListReportRequest _callListReportRequest);
}
