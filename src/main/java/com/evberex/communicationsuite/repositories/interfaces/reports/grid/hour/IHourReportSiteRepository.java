/*
 * Declares one query, getHourList, that turns a CallListReportRequest into a list of
 * HourReportEntity rows, with the same signature as the other hour repositories.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour;

import com.evberex.communicationsuite.models.entities.reports.grid.hour.HourReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHourReportSiteRepository {
    List<HourReportEntity> getHourList(CallListReportRequest request);
}
