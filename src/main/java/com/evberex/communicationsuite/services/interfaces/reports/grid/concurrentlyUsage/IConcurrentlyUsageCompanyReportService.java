package com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

/**
 * Declares no checked exception, unlike the all-list variant, which throws BadRequestException;
 * the User passed is the owner of the request.
 */
public interface IConcurrentlyUsageCompanyReportService {
    /**
     * Returns the data for 'Concurrently Usage - Company' report.
     *
     * @param callListReportRequest The request object.
     * @param user                  The user who is the owner of the
     *                              request.
     * @return A {@link ReportResponse} object.
     */
    ReportResponse getCompanyListData(CallListReportRequest callListReportRequest, User user);
}
