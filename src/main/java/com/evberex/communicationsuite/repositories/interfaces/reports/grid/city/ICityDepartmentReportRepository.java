/*
 * Defines one query that returns department-level city costs as a list of CityCustomCost for a
 * CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.city;

import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;

public interface ICityDepartmentReportRepository {

	public ArrayList<CityCustomCost> getTopCityDepartmentCosts(CallListReportRequest reportRequest);

}
