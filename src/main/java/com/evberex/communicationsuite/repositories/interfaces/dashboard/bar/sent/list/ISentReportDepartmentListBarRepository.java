/*
 * Declares one bar query that takes a CallListReportRequest and an int, here named limit rather
 * than autoNun, and returns a list of BarChartReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISentReportDepartmentListBarRepository {
    List<BarChartReportEntity> getBarChart(CallListReportRequest request, int limit);
}
