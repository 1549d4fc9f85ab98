/*
 * Defines one query that returns company-level city costs as a list of CityCustomCost for a
 * CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;

public interface ICityCompanyReportRepository {

	public ArrayList<CityCustomCost> getTopCityCompanyCosts(CallListReportRequest reportRequest);
}
