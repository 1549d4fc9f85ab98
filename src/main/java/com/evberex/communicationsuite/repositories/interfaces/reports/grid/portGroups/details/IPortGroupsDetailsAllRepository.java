/*
 * Contract for the All variant of the port group details report. For one CallListReportRequest,
 * getTrunkList yields the PortGroupsReportEntity rows and getTotal yields the CountsOfReports
 * totals.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.details;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPortGroupsDetailsAllRepository {
    List<PortGroupsReportEntity> getTrunkList(CallListReportRequest callListReportRequest);
    CountsOfReports getTotal(CallListReportRequest callListReportRequest);
}
