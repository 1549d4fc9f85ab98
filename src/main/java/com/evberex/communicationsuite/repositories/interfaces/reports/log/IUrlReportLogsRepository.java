/*
 * Declares a URL-level log contract over ReportLogsReportRequest that returns the shared
 * ReportLogs model.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IUrlReportLogsRepository {

    /**
     * The ResourceBundle supplies localized text for the list; getCount needs only the request.
     */
    public List<ReportLogs> getLogList(ReportLogsReportRequest apiRequest, ResourceBundle messageSite);

    public ReportLogs getCount(ReportLogsReportRequest apiRequest);

}
