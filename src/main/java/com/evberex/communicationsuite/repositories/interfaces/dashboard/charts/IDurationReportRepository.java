/*
 * Declares one lookup that maps a CallListReportRequest to a list of DurationCost rows; the
 * commons duration contract has this same signature.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDurationReportRepository
{
    List<DurationCost> getDurationCosts(CallListReportRequest request);
}
