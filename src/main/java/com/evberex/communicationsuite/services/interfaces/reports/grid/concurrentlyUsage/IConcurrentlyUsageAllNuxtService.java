/*
 * Declares one operation that builds a ReportModel grid from a CallListReportNuxtRequest, the
 * requesting User and a language string; unlike the ReportResponse-based interface beside it, it
 * returns a GridResponse and may throw UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IConcurrentlyUsageAllNuxtService {

    GridResponse<ReportModel> getAllListData(CallListReportNuxtRequest callListReportRequest, User user, String language) throws UnprocessableEntityException;
}
