/*
 * Declares one query for company cost bars that takes a CallListReportNuxtRequest narrowed by an
 * organizationUuid string and returns a list of BarChartReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICompanyBarBreakdownReportRepository {
    List<BarChartReportEntity> getCompanyCosts(CallListReportNuxtRequest request, String organizationUuid);
}
