package com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

/**
 * Unlike the company and site variants, this declares the checked BadRequestException, so callers
 * must catch or rethrow it; the result is a ReportResponse.
 */
public interface IConcurrentlyUsageAllReportService {
    /**
     * Returns the data for 'Concurrently Usage - All' report.
     *
     * @param callListReportRequest The request object.
     * @param user                  The user who is the owner of the
     *                              request.
     * @return A {@link ReportResponse} object.
     * @throws BadRequestException
     */
    ReportResponse getAllListData(CallListReportRequest callListReportRequest, User user) throws BadRequestException;
}
