package com.evberex.communicationsuite.services.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

/**
 * Service that returns statistics of a list of calls.
 */
public interface IPerformanceReportStatisticService {

    /**
     * Returns the same Object-to-Object map shape, built from a CallListReportRequest without any
     * servlet request.
     */
    Map<Object, Object> getRelatedCalls(CallListReportRequest callListRequest, User user);

}
