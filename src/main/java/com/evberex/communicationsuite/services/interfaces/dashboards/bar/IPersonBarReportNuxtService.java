/*
 * Declares the same nine person bar reports as IPersonBarBreakdownReportService, each taking a
 * CallListReportNuxtRequest filter and a User and returning a BarReportResponse. Declaration order
 * differs, with duration before cost, which does not matter to callers or implementations. Neither
 * interface extends the other here, so an implementation of one is not usable where the other is
 * expected.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IPersonBarReportNuxtService {
	public BarReportResponse getPersonCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getPersonDurationData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getPersonCostData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getPersonAnsweredCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getPersonUnansweredCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getPersonShortAnsweredCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getPersonFaultCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getPersonBusyCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getPersonMissedCountData(CallListReportNuxtRequest filter ,User user);
}
