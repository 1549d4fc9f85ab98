/*
 * Declares URL-level log queries over a ReportLogsReportNuxtRequest, with list, detail and count
 * typed as UrlReportLogsReport.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.entities.reports.grid.log.UrlReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;

import java.util.List;

public interface IUrlReportLogsNuxtRepository {

    public List<UrlReportLogsReport> getLogList(ReportLogsReportNuxtRequest logsReportRequest);

    public List<UrlReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest logsReportRequest);

    /**
     * Returns the count as one UrlReportLogsReport rather than a list.
     */
    public UrlReportLogsReport getCount(ReportLogsReportNuxtRequest logsReportRequest);

}
