/*
 * Declares the same eleven department bar reports as IDepartmentBarBreakdownReportService, with
 * identical names, parameters and return types: a CallListReportNuxtRequest filter and a User in,
 * a BarReportResponse out. Neither interface extends the other here, so code typed to one cannot
 * accept an implementation of only the other.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IDepartmentBarReportNuxtService {
	/**
	 * Interface methods are implicitly public, so the explicit modifier has no effect.
	 */
	public BarReportResponse getDepartmentCostData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getDepartmentCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getDepartmentCallCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getDepartmentDurationData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getDepartmentAnsweredCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getDepartmentUnansweredCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getDepartmentShortAnsweredCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getDepartmentFaultCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getDepartmentBusyCountData(CallListReportNuxtRequest filter,User user);
	public BarReportResponse getDepartmentMissedCountData(CallListReportNuxtRequest filter ,User user);
	public BarReportResponse getDepartmentPersonnalData(CallListReportNuxtRequest filter,User user);
}
