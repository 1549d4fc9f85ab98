/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of DurationCost rows;
 * IDurationReportRepository mirrors it for CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDurationReportNuxtRepository
{
    List<DurationCost> getDurationCosts(CallListReportNuxtRequest request);
}
