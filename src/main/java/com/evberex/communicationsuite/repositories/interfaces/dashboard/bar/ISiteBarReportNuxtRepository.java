/*
 * Declares one query for site cost bars that takes a CallListReportNuxtRequest and a graphType
 * string and returns BarChartReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface ISiteBarReportNuxtRepository {
    List<BarChartReportEntity> getSiteCosts(CallListReportNuxtRequest request, String graphType);
}
