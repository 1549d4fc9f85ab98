/*
 * Declares one query that turns a call list report request into a list of department call summary
 * rows for the cost dashboard chart.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.costs;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDepartmentCostReportRepository {
    List<SummaryDepartmentCallEntity> getDepartmentCosts(CallListReportRequest request);
}
