/*
 * Contract for the Company variant of the port group details report. Given one
 * CallListReportRequest, it returns PortGroupsReportEntity rows through getTrunkList and
 * CountsOfReports totals through getTotal.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPortGroupsDetailsCompanyRepository {
    List<PortGroupsReportEntity> getTrunkList(CallListReportRequest callListReportRequest);
    CountsOfReports getTotal(CallListReportRequest callListReportRequest);
}
