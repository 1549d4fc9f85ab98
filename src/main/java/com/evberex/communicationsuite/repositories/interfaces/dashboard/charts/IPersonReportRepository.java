/*
 * Declares one lookup that maps a CallListReportRequest to a list of SummaryPersonCallEntity rows;
 * its Nuxt twin takes a CallListReportNuxtRequest instead.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IPersonReportRepository
{
    List<SummaryPersonCallEntity> getPersonCosts(CallListReportRequest request);
}
