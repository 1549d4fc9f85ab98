/*
 * Declares getCallList taking a CallListReportRequest and a Boolean isSummary, returning a
 * String-keyed map of Object values.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.Map;

public interface ISitePerformanceReportRepository {
    Map<String, Object> getCallList(CallListReportRequest model, Boolean isSummary);
}
