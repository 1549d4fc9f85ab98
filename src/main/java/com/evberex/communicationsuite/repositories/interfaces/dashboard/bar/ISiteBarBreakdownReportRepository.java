/*
 * Declares a site cost breakdown query over a CallListReportNuxtRequest; like the department
 * breakdown contract, its second argument is graphType, not organizationUuid.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISiteBarBreakdownReportRepository {
    List<BarChartReportEntity> getSiteCosts(CallListReportNuxtRequest request, String graphType);
}
