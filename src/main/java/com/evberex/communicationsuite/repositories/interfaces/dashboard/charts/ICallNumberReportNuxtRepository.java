/*
 * Declares one lookup that turns a CallListReportNuxtRequest into a list of CallNumberCost rows;
 * ICallNumberReportRepository offers the same call for CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICallNumberReportNuxtRepository
{
    List<CallNumberCost> getNumberCosts(CallListReportNuxtRequest request);
}
