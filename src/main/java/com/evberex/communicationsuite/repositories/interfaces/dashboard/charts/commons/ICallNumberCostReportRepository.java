/*
 * Declares one lookup returning CallNumberCost rows for a CallListReportRequest plus a separate
 * currencyIsoCode string, unlike ICallNumberReportRepository, which takes only the request.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons;

import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallNumberCostReportRepository
{
    List<CallNumberCost> getNumberCosts(CallListReportRequest request, String currencyIsoCode);
}
