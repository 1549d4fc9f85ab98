/*
 * Declares one lookup that maps a CallListReportRequest to a list of LocationReportEntity rows;
 * the city and country contracts share this entity type.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.charts;

import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICityReportRepository
{
    List<LocationReportEntity> getCityCosts(CallListReportRequest request);
}
