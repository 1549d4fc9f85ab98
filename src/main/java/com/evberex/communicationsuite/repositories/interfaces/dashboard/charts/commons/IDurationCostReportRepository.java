/*
 * Declares one lookup returning DurationCost rows for a CallListReportRequest alone; unlike the
 * other commons cost contracts it takes no currency argument.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons;

import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDurationCostReportRepository
{
    List<DurationCost> getDurationCosts(CallListReportRequest request);
}
