/*
 * Declares one query, named getSiteCosts, that turns a call list report request into site call
 * summary rows for the duration dashboard charts.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.durations;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISiteDurationReportRepository {
    List<SummarySiteCallEntity> getSiteCosts(CallListReportRequest request);
}
