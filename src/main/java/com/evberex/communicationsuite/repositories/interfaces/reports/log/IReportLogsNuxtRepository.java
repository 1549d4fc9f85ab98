/*
 * Declares log queries over a ReportLogsReportNuxtRequest that return ReportLogsReport. Unlike the
 * company, department, person, site and URL variants, it has no detail query.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.entities.reports.grid.log.ReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;

import java.util.List;

public interface IReportLogsNuxtRepository {

    public List<ReportLogsReport> getLogList(ReportLogsReportNuxtRequest logsReportRequest);

    public ReportLogsReport getCount(ReportLogsReportNuxtRequest logsReportRequest);

}
