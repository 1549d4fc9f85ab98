/*
 * Declares a person-level log contract over ReportLogsReportRequest that returns the shared
 * ReportLogs model.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface IPersonReportLogsRepository {

    /**
     * The ResourceBundle passed here supplies localized messages for the rows; getCount takes no
     * bundle.
     */
    public List<ReportLogs> getLogList(ReportLogsReportRequest apiRequest, ResourceBundle messageSite);

    public ReportLogs getCount(ReportLogsReportRequest apiRequest);

}
