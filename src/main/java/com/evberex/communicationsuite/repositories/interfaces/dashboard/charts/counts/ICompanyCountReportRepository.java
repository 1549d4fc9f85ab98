/*
 * Declares one query, named getCompanyCosts, that turns a call list report request into company
 * call summary rows for the count dashboard charts.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.counts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICompanyCountReportRepository {
    List<SummaryCompanyCallEntity> getCompanyCosts(CallListReportRequest request);
}
