package com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

/**
 * Returns a ReportResponse and declares no checked exception; the User passed is the one who owns
 * the request.
 */
public interface IConcurrentlyUsageSiteReportService {
    /**
     * Returns the data for 'Concurrently Usage - Site' report.
     *
     * @param callListReportRequest The request object.
     * @param user                  The user who is the owner of the
     *                              request.
     * @return A {@link ReportResponse} object.
     */
    ReportResponse getSiteListData(CallListReportRequest callListReportRequest, User user);
}
