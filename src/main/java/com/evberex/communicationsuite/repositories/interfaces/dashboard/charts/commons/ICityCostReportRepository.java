/*
 * Declares one lookup returning LocationReportEntity rows for a CallListReportRequest plus a
 * currency string, which ICityReportRepository's single-argument version does not take.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.commons;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICityCostReportRepository
{
    List<LocationReportEntity> getCityCosts(CallListReportRequest request, String currency);
}
