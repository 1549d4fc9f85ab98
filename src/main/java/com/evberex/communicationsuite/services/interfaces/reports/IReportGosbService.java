/*
 * Declares two operations on a CallListReportRequest: a column-format map keyed and valued by
 * integers, and a cost report built for a given user with an enabledBackup flag.
 */
package com.evberex.communicationsuite.services.interfaces.reports;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

public interface IReportGosbService {

    Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest reportRequest);

    ReportResponse getCostReport(CallListReportRequest reportRequest, User user, boolean enabledBackup);
}
