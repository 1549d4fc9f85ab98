/*
 * Declares a company-level log contract that takes ReportLogsReportRequest and returns results in
 * the shared ReportLogs model.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.reports.ReportLogs;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface ICompanyReportLogsRepository {

    /**
     * The ResourceBundle lets the list query use localized messages; getCount takes none.
     */
    public List<ReportLogs> getLogList(ReportLogsReportRequest apiRequest, ResourceBundle messageSite);

    public ReportLogs getCount(ReportLogsReportRequest apiRequest);

}
