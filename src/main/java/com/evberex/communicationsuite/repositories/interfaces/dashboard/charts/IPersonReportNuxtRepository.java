/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of SummaryPersonCallEntity
 * rows; IPersonReportRepository offers the same call over CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IPersonReportNuxtRepository
{
    List<SummaryPersonCallEntity> getPersonCosts(CallListReportNuxtRequest request);
}
