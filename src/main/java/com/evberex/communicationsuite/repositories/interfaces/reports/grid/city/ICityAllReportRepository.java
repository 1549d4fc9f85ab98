/*
 * Defines city cost reports over all calls from one CallListReportRequest. getTopCityCostsTotal
 * returns a single CityCostsTotal, and getTopCityCosts returns a list of CityCost entries.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.charts.cost.CityCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCostsTotal;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;

public interface ICityAllReportRepository {

	public CityCostsTotal getTopCityCostsTotal(CallListReportRequest reportRequest);

	public ArrayList<CityCost> getTopCityCosts(CallListReportRequest reportRequest);
}
