/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of LocationReportEntity
 * rows, sharing its result type with the city cost lookups.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICountryReportNuxtRepository
{
    List<LocationReportEntity> getCountryCosts(CallListReportNuxtRequest request);
}
