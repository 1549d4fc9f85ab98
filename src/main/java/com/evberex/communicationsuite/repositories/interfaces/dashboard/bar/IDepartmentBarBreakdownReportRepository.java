/*
 * Declares a department cost breakdown query over a CallListReportNuxtRequest; unlike the company
 * and person breakdown contracts, its second argument is graphType, not organizationUuid.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDepartmentBarBreakdownReportRepository {
    List<BarChartReportEntity> getDepartmentCosts(CallListReportNuxtRequest request, String graphType);
}
