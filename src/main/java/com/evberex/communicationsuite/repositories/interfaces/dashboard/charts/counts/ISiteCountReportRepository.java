/*
 * Declares one query, named getSiteCosts, that turns a call list report request into site call
 * summary rows for the count dashboard charts.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.counts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISiteCountReportRepository {
    List<SummarySiteCallEntity> getSiteCosts(CallListReportRequest request);
}
