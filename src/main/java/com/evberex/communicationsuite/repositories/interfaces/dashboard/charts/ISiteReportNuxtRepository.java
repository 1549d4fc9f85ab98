/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of SummarySiteCallEntity
 * rows; ISiteReportRepository declares the same method for CallListReportRequest instead.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISiteReportNuxtRepository
{
    List<SummarySiteCallEntity> getSiteCosts(CallListReportNuxtRequest request);
}
