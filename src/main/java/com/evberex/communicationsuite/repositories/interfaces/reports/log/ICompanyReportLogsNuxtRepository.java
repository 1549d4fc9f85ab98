/*
 * Declares company-level log queries over a ReportLogsReportNuxtRequest: a list query and a detail
 * query both return CompanyReportLogsReport rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.entities.reports.grid.log.CompanyReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;

import java.util.List;

public interface ICompanyReportLogsNuxtRepository {

    public List<CompanyReportLogsReport> getLogList(ReportLogsReportNuxtRequest logsReportRequest);

    public List<CompanyReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest logsReportRequest);

    /**
     * The count comes back as one report entity, not as a list.
     */
    public CompanyReportLogsReport getCount(ReportLogsReportNuxtRequest logsReportRequest);

}
