/*
 * Declares one lookup returning CallTypeCost rows for a CallListReportRequest plus a
 * currencyIsoCode string, the extra argument ICallTypeReportRepository's version lacks.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons;

import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallTypeCostReportRepository
{
    List<CallTypeCost> getCallTypeCosts(CallListReportRequest request, String currencyIsoCode);
}
