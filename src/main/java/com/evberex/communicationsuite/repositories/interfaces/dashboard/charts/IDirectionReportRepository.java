/*
 * Declares one lookup, getGlobalDirectionCosts, that maps a CallListReportRequest to a list of
 * DirectionCost rows, with no currency argument.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDirectionReportRepository
{
    List<DirectionCost> getGlobalDirectionCosts(CallListReportRequest request);
}
