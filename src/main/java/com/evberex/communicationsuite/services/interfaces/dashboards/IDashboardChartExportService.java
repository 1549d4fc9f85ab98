/*
 * Declares one export call that turns a CallListReportRequest and Spring MultiValueMap headers,
 * where a key can hold several values, into a ChartReportResponse, declaring the checked
 * BadRequestException.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;

import org.springframework.util.MultiValueMap;

public interface IDashboardChartExportService {
    ChartReportResponse exportBarAndCharts(CallListReportRequest callListReportRequest, MultiValueMap<String, String> headerRequest) throws BadRequestException;
}
