/*
 * Combines the getCallList signature shared by the Nuxt performance interfaces with a second query
 * returning typed PerformanceReportNuxtEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.performance;

import com.evberex.communicationsuite.models.entities.reports.grid.performance.PerformanceReportNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;
import java.util.Map;

public interface IDepartmentPerformanceReportNuxtRepository {
    Map<String,Object> getCallList(CallListReportNuxtRequest model, Boolean isSummary);
    /**
     * Unlike the non-Nuxt counterpart, this takes an extra department string beside the request.
     */
    List<PerformanceReportNuxtEntity> getCallListForDepartmentAggregation(CallListReportNuxtRequest model, String department);
}
