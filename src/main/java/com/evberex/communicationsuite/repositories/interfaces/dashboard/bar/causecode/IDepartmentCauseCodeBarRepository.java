/*
 * Declares two queries scoped by a causeCodeUuid string over a CallListReportRequest; the bar
 * query also receives the User, while the status pie query does not.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IDepartmentCauseCodeBarRepository {
    List<BarChartReportEntity> getBarChart(CallListReportRequest request, User user, String causeCodeUuid);
    /**
     * Returns the same BarChartReportEntity type as getBarChart, so pie slices share the row shape
     * used for bars.
     */
    List<BarChartReportEntity> getStatusPieChart(CallListReportRequest request, String causeCodeUuid);
}
