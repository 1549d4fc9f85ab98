/*
 * Declares the department cost query for a CallListReportRequest rather than the Nuxt request
 * type; it also takes a graphType string and returns BarChartReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDepartmentBarReportRepository {
    List<BarChartReportEntity> getDepartmentCosts(CallListReportRequest request, String graphType);
}
