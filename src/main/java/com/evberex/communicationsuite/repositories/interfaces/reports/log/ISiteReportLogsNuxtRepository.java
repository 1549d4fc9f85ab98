/*
 * Declares site-level log queries over a ReportLogsReportNuxtRequest, with list, count and detail
 * typed as SiteReportLogsReport.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.entities.reports.grid.log.SiteReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;

import java.util.List;

public interface ISiteReportLogsNuxtRepository {

    public List<SiteReportLogsReport> getLogList(ReportLogsReportNuxtRequest logsReportRequest);

    /**
     * Returns the count as a single SiteReportLogsReport, not as a list.
     */
    public SiteReportLogsReport getCount(ReportLogsReportNuxtRequest logsReportRequest);

    public List<SiteReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest logsReportRequest);
}
