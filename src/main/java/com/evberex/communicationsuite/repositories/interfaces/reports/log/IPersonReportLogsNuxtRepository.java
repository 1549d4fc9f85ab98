/*
 * Declares person-level log queries over a ReportLogsReportNuxtRequest, with list, count and
 * detail all typed as PersonReportLogsReport.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.log;

import com.evberex.communicationsuite.models.entities.reports.grid.log.PersonReportLogsReport;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;

import java.util.List;

public interface IPersonReportLogsNuxtRepository {

    public List<PersonReportLogsReport> getLogList(ReportLogsReportNuxtRequest logsReportRequest);

    /**
     * Returns one PersonReportLogsReport holding the count instead of a list.
     */
    public PersonReportLogsReport getCount(ReportLogsReportNuxtRequest logsReportRequest);

    public List<PersonReportLogsReport> getLogDetail(ReportLogsReportNuxtRequest logsReportRequest);
}
