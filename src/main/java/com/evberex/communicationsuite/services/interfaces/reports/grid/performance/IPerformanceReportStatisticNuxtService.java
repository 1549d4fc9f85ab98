/*
 * Declares one statistics lookup over a list of calls that takes the servlet request, a
 * CallListReportNuxtRequest and the User.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Service that returns statistics of a list of calls.
 */
public interface IPerformanceReportStatisticNuxtService {
    /**
     * Keys and values are typed as Object, so callers must know what the implementation stores in
     * the map.
     */
    Map<Object, Object> getRelatedCalls(HttpServletRequest request, CallListReportNuxtRequest callListRequest, User user);
}
