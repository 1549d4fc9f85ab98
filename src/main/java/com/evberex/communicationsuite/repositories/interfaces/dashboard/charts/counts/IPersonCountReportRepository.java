/*
 * Declares one query, named getPersonCosts, that turns a call list report request into person call
 * summary rows for the count dashboard charts.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.counts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPersonCountReportRepository {
    List<SummaryPersonCallEntity> getPersonCosts(CallListReportRequest request);
}
