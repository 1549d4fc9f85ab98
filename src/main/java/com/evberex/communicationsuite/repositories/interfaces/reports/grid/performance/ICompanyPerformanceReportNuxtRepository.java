/*
 * Declares one query taking a CallListReportNuxtRequest plus a Boolean isSummary flag and
 * returning untyped results in a String-keyed map.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.Map;

public interface ICompanyPerformanceReportNuxtRepository {
    Map<String,Object> getCallList(CallListReportNuxtRequest model, Boolean isSummary);
}
