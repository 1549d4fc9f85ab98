/*
 * Declares department-level log queries over a ReportLogsReportNuxtRequest: list, count and detail
 * all use DepartmentReportLogsReport.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.entities.reports.grid.log.DepartmentReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;

import java.util.List;

public interface IDepartmentReportLogsNuxtRepository {

    public List<DepartmentReportLogsReport> getLogList(ReportLogsReportNuxtRequest logsReportRequest);

    /**
     * The count is returned as a single DepartmentReportLogsReport, while list and detail return
     * lists.
     */
    public DepartmentReportLogsReport getCount(ReportLogsReportNuxtRequest logsReportRequest);

    public List<DepartmentReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest logsReportRequest);
}
