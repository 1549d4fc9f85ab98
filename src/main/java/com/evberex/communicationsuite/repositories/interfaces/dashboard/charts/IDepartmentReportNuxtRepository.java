/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of
 * SummaryDepartmentCallEntity rows; IDepartmentReportRepository declares the same method over
 * CallListReportRequest instead.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDepartmentReportNuxtRepository
{
    List<SummaryDepartmentCallEntity> getDepartmentCosts(CallListReportNuxtRequest request);
}
