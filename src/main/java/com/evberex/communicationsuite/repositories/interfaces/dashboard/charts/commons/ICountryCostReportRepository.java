/*
 * Declares one lookup returning LocationReportEntity rows for a CallListReportRequest plus a
 * currency string, the second argument ICountryReportRepository's version omits.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICountryCostReportRepository
{
    List<LocationReportEntity> getCountryCosts(CallListReportRequest request, String currency);
}
