/*
 * Declares a person-level trunk list returning a ReportResponse, and an integer-to-integer Excel
 * column format map.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IPortGroupsDetailsPersonService {
    ReportResponse getTrunkList(CallListReportRequest callListRequest, User user);
    /**
     * Its format map depends on the request argument; no User is supplied.
     */
    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest selectObject);
}
