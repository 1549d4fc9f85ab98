/*
 * Declares one lookup that maps a CallListReportRequest to a list of SummaryDepartmentCallEntity
 * rows; the Nuxt variant keeps the name and result but takes CallListReportNuxtRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDepartmentReportRepository
{
    List<SummaryDepartmentCallEntity> getDepartmentCosts(CallListReportRequest request);
}
