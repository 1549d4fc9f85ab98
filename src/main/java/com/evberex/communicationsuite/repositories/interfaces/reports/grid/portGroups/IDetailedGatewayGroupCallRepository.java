/*
 * Contract for the gateway group call report that works from a CallListReportNuxtRequest. Two
 * queries return PortGroupsReportEntity rows and one returns the CountsOfReports totals.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.portGroups;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.portGroups.PortGroupsReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDetailedGatewayGroupCallRepository {
    /**
     * All three methods take the same canceled-call flag and report type. reportType is a boxed
     * Integer, so callers can pass null here and in the other two methods.
     */
    List<PortGroupsReportEntity> getTrunkList(CallListReportNuxtRequest callListReportRequest, boolean filterCanceledCalls, Integer reportType);
    List<PortGroupsReportEntity> getTrunkDetailList(CallListReportNuxtRequest callListReportRequest, boolean filterCanceledCalls, Integer reportType);
    CountsOfReports getTotal(CallListReportNuxtRequest callListReportNuxtRequest, boolean filterCanceledCalls, Integer reportType);
}
