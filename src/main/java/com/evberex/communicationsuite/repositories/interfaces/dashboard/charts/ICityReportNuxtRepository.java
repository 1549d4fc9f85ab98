/*
 * Declares one lookup that maps a CallListReportNuxtRequest to a list of LocationReportEntity
 * rows, the same entity type the country lookups return.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICityReportNuxtRepository
{
    List<LocationReportEntity> getCityCosts(CallListReportNuxtRequest request);
}
