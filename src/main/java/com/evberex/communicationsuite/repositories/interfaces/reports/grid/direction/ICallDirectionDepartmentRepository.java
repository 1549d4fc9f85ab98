/*
 * Declares three queries that each take a CallListReportRequest and return a list of
 * CallDirectionEntity rows. Beside the Nuxt variant's two method names, it also declares
 * getPersonnelPieChart over the same request type.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction;

import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface ICallDirectionDepartmentRepository {
    List<CallDirectionEntity> getDepartmentCallList(CallListReportRequest request);
    List<CallDirectionEntity> getInternalPieChart(CallListReportRequest request);

    List<CallDirectionEntity> getPersonnelPieChart(CallListReportRequest request);
}
