/*
 * Declares one lookup that maps a CallListReportRequest to a list of LocationReportEntity rows;
 * ICountryReportNuxtRepository mirrors it for CallListReportNuxtRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICountryReportRepository
{
    List<LocationReportEntity> getCountryCosts(CallListReportRequest request);
}
