/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of CallTypeCost rows; it
 * mirrors ICallTypeReportRepository except for the request type.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICallTypeReportNuxtRepository
{
    List<CallTypeCost> getCallTypeCosts(CallListReportNuxtRequest request);
}
