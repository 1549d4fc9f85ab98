/*
 * Declares getTopIntSiteCosts, mapping a CallListReportRequest to an ArrayList of
 * CountryCustomCost rows; the concrete ArrayList type lets callers modify the result in place.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.country;

import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;

public interface ICountrySiteRepository {
    ArrayList<CountryCustomCost> getTopIntSiteCosts(CallListReportRequest request);
}
