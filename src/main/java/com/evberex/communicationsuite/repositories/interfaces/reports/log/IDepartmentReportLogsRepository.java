/*
 * Declares a department-level log contract over ReportLogsReportRequest that returns the shared
 * ReportLogs model.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IDepartmentReportLogsRepository {

    /**
     * Only the list query receives the ResourceBundle for localized text; the count is built from
     * the request alone.
     */
    public List<ReportLogs> getLogList(ReportLogsReportRequest apiRequest, ResourceBundle messageSite);

    public ReportLogs getCount(ReportLogsReportRequest apiRequest);

}
