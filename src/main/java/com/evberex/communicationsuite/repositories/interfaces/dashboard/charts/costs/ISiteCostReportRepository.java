/*
 * Declares one query that turns a call list report request into a list of site call summary rows
 * for the cost dashboard chart.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.costs;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISiteCostReportRepository {
    List<SummarySiteCallEntity> getSiteCosts(CallListReportRequest request);
}
