/*
 * Declares one export call that turns a CallListReportNuxtRequest and a plain map of header
 * strings into a ChartReportResponse, declaring the checked BadRequestException.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;

import java.util.Map;

public interface IDashboardChartExportNuxtService {
    ChartReportResponse exportBarAndCharts(CallListReportNuxtRequest callListReportRequest, Map<String, String> headerRequest) throws BadRequestException;
}
