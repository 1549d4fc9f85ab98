/*
 * Declares one lookup that maps a CallListReportRequest to a list of CallNumberCost rows; the Nuxt
 * variant takes CallListReportNuxtRequest with the same return type.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallNumberReportRepository
{
    List<CallNumberCost> getNumberCosts(CallListReportRequest request);
}
