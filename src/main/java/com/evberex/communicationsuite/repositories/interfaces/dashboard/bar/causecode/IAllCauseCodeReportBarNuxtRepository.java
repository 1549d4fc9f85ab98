/*
 * Declares one bar query with the same shape as the all-cause-code contract, except that it takes
 * a CauseCodeReportRequest in place of a CallListReportRequest, plus an int autoNun.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;

import java.util.List;

public interface IAllCauseCodeReportBarNuxtRepository {
    List<BarChartReportEntity> getBarChart(CauseCodeReportRequest request, int autoNun);
}
