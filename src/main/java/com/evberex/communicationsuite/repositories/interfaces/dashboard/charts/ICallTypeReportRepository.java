/*
 * Declares one lookup that maps a CallListReportRequest to a list of CallTypeCost rows;
 * ICallTypeReportNuxtRepository mirrors it with a CallListReportNuxtRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallTypeReportRepository
{
    List<CallTypeCost> getCallTypeCosts(CallListReportRequest request);
}
