/*
 * Declares one query, named getPersonCosts, that turns a call list report request into person call
 * summary rows for the duration dashboard charts.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.durations;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPersonDurationReportRepository {
    List<SummaryPersonCallEntity> getPersonCosts(CallListReportRequest request);
}
