/*
 * Contract for the Company variant of the port group list report. For one CallListReportRequest,
 * getTrunkList returns the PortGroupsReportEntity rows and getTotal returns the CountsOfReports
 * totals.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups.list;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPortGroupsCompanyRepository {
    List<PortGroupsReportEntity> getTrunkList(CallListReportRequest callListReportRequest);
    CountsOfReports getTotal(CallListReportRequest callListReportRequest);
}
