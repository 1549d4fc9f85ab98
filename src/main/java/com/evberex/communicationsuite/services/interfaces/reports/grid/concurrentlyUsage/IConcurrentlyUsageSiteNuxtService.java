/*
 * Declares getSiteListData over a CallListReportNuxtRequest, a User and a language string,
 * returning a ReportModel grid or throwing UnprocessableEntityException; the site interface of the
 * same method name instead returns a ReportResponse.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IConcurrentlyUsageSiteNuxtService {

    GridResponse<ReportModel> getSiteListData(CallListReportNuxtRequest callListReportRequest, User user, String language) throws UnprocessableEntityException;
}
