/*
 * Declares a single query: a CallListReportNuxtRequest and a Boolean isSummary go in, and a
 * String-keyed map of Object values comes out.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.Map;

public interface IPersonPerformanceReportNuxtRepository {
    Map<String,Object> getCallList(CallListReportNuxtRequest model, Boolean isSummary); // returns two type list map includes summary
}
