package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.Map;

/**
 * Mirrors the Nuxt company performance interface but accepts CallListReportRequest.
 */
public interface ICompanyPerformanceReportRepository {
    Map<String,Object> getCallList(CallListReportRequest model, Boolean isSummary); // returns two type list map includes summary
}
