/*
 * Declares nine person bar reports that take a CallListReportRequest filter and a User and return
 * a BarReportResponse, matching IPersonBarReportNuxtService in names and order but not in filter
 * type. There is no call-count or Personnal method, only count, duration, cost and six outcome
 * counts.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IPersonBarReportService {
	public BarReportResponse getPersonCountData(CallListReportRequest filter, User user);
	public BarReportResponse getPersonDurationData(CallListReportRequest filter, User user);
	public BarReportResponse getPersonCostData(CallListReportRequest filter, User user);
	public BarReportResponse getPersonAnsweredCountData(CallListReportRequest filter,User user);
	public BarReportResponse getPersonUnansweredCountData(CallListReportRequest filter,User user);
	public BarReportResponse getPersonShortAnsweredCountData(CallListReportRequest filter,User user);
	public BarReportResponse getPersonFaultCountData(CallListReportRequest filter, User user);
	public BarReportResponse getPersonBusyCountData(CallListReportRequest filter,User user);
	public BarReportResponse getPersonMissedCountData(CallListReportRequest filter ,User user);
}
