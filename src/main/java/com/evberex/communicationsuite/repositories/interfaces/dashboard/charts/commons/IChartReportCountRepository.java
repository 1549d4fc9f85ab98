/*
 * Declares two lookups over the same CallListReportRequest, each returning a single
 * CountsOfReports object rather than a list: one general total and one city-specific total.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

public interface IChartReportCountRepository
{
    CountsOfReports getTotal(CallListReportRequest request);
    CountsOfReports getTotalForCity(CallListReportRequest request);
}
