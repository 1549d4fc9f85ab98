/*
 * Declares one lookup that maps a CallListReportRequest to a list of SummarySiteCallEntity rows;
 * the Nuxt variant differs only in request type.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ISiteReportRepository
{
    List<SummarySiteCallEntity> getSiteCosts(CallListReportRequest request);
}
