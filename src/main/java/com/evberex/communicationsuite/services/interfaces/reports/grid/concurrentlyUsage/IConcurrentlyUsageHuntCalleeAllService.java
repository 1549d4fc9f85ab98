package com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

/**
 * Hunt data for the all report; this declares the checked BadRequestException, like the all-list
 * service, and returns a ReportResponse rather than a grid.
 */
public interface IConcurrentlyUsageHuntCalleeAllService {
    /**
     * Returns the hunt data for 'Concurrently Usage - All' report.
     *
     * @param callListReportRequest The request object.
     * @param user                  The user who is the owner of the
     *                              request.
     * @return A {@link ReportResponse} object.
     * @throws BadRequestException
     */
    ReportResponse getConcurrentHuntData(CallListReportRequest callListReportRequest, User user) throws BadRequestException;
}
