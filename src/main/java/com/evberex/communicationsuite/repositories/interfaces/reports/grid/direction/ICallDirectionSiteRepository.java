/*
 * Declares three queries that each map one CallListReportRequest to a list of CallDirectionEntity
 * rows. It has the same shape as the company and department variants: a call list plus two
 * pie-chart queries.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallDirectionSiteRepository {
    List<CallDirectionEntity> getSiteCallList(CallListReportRequest request);
    List<CallDirectionEntity> getInternalPieChart(CallListReportRequest request);

    List<CallDirectionEntity> getPersonnelPieChart(CallListReportRequest request);
}
