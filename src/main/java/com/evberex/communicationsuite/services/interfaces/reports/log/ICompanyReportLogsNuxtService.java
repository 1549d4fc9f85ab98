/*
 * Declares the company-level report-log lookup for the Nuxt grid: a logs request and a company URL
 * id go in, and a grid of report models comes out, or UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.log;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;

public interface ICompanyReportLogsNuxtService {

    GridResponse<ReportModel> getReportLogs(ReportLogsReportNuxtRequest reportLogsReportRequest, String companyUrlId) throws UnprocessableEntityException;
}
