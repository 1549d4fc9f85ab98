/*
 * Declares two queries that both read a CallListReportRequest: a direction cost bar query that
 * also takes graphType, and a pie-chart query that does not.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDirectionBarReportRepository {
    List<BarChartReportEntity> getDirectionCosts(CallListReportRequest request, String graphType);
    /**
     * Returns CallDirectionEntity rows, not BarChartReportEntity, so callers cannot treat its
     * result like the bar query's.
     */
    List<CallDirectionEntity> getPersonnelPieChart(CallListReportRequest request);
}
