/*
 * Non-Nuxt department contract: a map-returning getCallList controlled by a Boolean flag, and an
 * aggregation query returning DepartmentPerformanceReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.DepartmentPerformanceReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;
import java.util.Map;

public interface IDepartmentPerformanceReportRepository {
    Map<String,Object> getCallList(CallListReportRequest model,Boolean isSummarry); // returns two type list map includes summary
    /**
     * Takes only the request, with no department argument, whereas the Nuxt version passes a
     * department string separately.
     */
    List<DepartmentPerformanceReportEntity> getCallListForDepartmentAggregation(CallListReportRequest model);
}
