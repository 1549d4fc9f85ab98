/*
 * Declares two reads driven by the same CallListReportRequest: one returns an ArrayList of
 * CountryCustomCost rows, the other a single CountryCostsTotal value.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.country;

import com.evberex.communicationsuite.models.reports.charts.cost.CountryCostsTotal;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.ArrayList;

public interface ICountryAllRepository {
    ArrayList<CountryCustomCost> getTopIntCountryCosts(CallListReportRequest request);
    /**
     * Kept apart from the list read, so a caller wanting both rows and total makes two calls.
     */
    CountryCostsTotal getTopIntCountryCostsTotal(CallListReportRequest request);
}
