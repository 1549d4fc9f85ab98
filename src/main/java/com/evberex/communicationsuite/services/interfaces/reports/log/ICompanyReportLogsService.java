/*
 * Declares the company-level report-log lookup that turns a report-logs request into a
 * ReportResponse, with no checked exceptions.
 */
package com.evberex.communicationsuite.services.interfaces.reports.log;

import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;

public interface ICompanyReportLogsService {

    ReportResponse getReportLogs(ReportLogsReportRequest reportLogsReportRequest);
}
