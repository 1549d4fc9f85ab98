/*
 * Declares one query, getBarChartListDate, that takes a CallListReportRequest, the requesting User
 * and an int autoNum, and returns a list of BarChartReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface ISentFavouriteReportDateBarRepository {
    List<BarChartReportEntity> getBarChartListDate(CallListReportRequest request, User user, int autoNum);
}
