/*
 * Declares two queries, getDepartmentCallList and getInternalPieChart. Each turns a
 * CallListReportNuxtRequest into a list of CallDirectionNuxtEntity rows, and neither returns a
 * single aggregate.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICallDirectionDepartmentNuxtRepository {
    List<CallDirectionNuxtEntity> getDepartmentCallList(CallListReportNuxtRequest request);
    List<CallDirectionNuxtEntity> getInternalPieChart(CallListReportNuxtRequest request);
}
