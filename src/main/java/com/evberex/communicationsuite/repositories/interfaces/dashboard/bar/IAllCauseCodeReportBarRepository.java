/*
 * Declares one query that takes a CallListReportRequest and an int autoNun and returns a list of
 * BarChartReportEntity rows for a bar chart.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IAllCauseCodeReportBarRepository {
    List<BarChartReportEntity> getBarChart(CallListReportRequest request, int autoNun);
}
