/*
 * Declares getCallList taking a CallListReportNuxtRequest and a Boolean isSummary, returning
 * untyped values in a String-keyed map.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.Map;

public interface ISitePerformanceReportNuxtRepository {
    Map<String,Object> getCallList(CallListReportNuxtRequest model, Boolean isSummary);
}
