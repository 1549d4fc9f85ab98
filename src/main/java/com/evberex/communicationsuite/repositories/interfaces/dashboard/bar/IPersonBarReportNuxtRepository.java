/*
 * Declares one query for person cost bars that takes a CallListReportNuxtRequest and a graphType
 * string and returns a list of BarChartReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IPersonBarReportNuxtRepository {
    List<BarChartReportEntity> getPersonCosts(CallListReportNuxtRequest request, String graphType);
}
