/*
 * Declares cause-code bar reporting for a chart id: getPieChart takes a BarReportResponse and a
 * ResourceBundle, so a caller needs a response, such as one from getCauseCodeTotalData, before
 * requesting the pie chart.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;
import java.util.ResourceBundle;

public interface IAllCauseCodeReportBarService {
    BarReportResponse getCauseCodeTotalData(CallListReportRequest callListReportRequest, User user, int chartId);
    Map<String,Object> getPieChart(CallListReportRequest callListReportRequest, BarReportResponse barReportResponse, ResourceBundle bundle, int chartId);
}
