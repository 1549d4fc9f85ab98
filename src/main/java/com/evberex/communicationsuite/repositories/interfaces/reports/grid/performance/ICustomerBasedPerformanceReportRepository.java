/*
 * Pairs a map-returning getCallList, which takes no isSummary flag, with a no-argument void
 * deleteTempTables call.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.Map;

public interface ICustomerBasedPerformanceReportRepository {
    Map<String,Object> getCallList(CallListReportRequest model);
    public void deleteTempTables();
}
