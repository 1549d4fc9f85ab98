package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.Map;

/**
 * Counterpart of the Nuxt person interface, taking CallListReportRequest instead.
 */
public interface IPersonPerformanceReportRepository {
    Map<String,Object> getCallList(CallListReportRequest model, Boolean isSummary); // returns two type list map includes summary
}
