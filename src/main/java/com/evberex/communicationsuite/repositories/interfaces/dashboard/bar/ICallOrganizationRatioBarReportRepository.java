/*
 * Declares two queries that take a CallListReportNuxtRequest and a pair of fromDate and toDate
 * strings, and both return lists of BarChartReportEntity.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ICallOrganizationRatioBarReportRepository {
    List<BarChartReportEntity> getOrganizationRatio(CallListReportNuxtRequest request, String fromDate, String toDate);
    /**
     * Takes exactly the same arguments as getOrganizationRatio and returns the same type, so
     * implementations are distinguished only by name.
     */
    List<BarChartReportEntity> getOrganizationRatioGauge(CallListReportNuxtRequest request, String fromDate, String toDate);
}
