/*
 * Declares getGlobalDirectionCosts returning DirectionCost rows for a CallListReportRequest plus a
 * currency string, whereas IDirectionReportRepository's version takes only the request.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons;

import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDirectionCostReportRepository
{
    List<DirectionCost> getGlobalDirectionCosts(CallListReportRequest request, String currency);
}
