/*
 * Declares one bar query that takes a CallListReportRequest, the requesting User and an int
 * autoNun, and returns a list of BarChartReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface ISentFavouriteReportServerBarRepository {
    List<BarChartReportEntity> getBarChart(CallListReportRequest request, User user, int autoNun);
}
