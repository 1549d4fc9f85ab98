/*
 * Declares eleven department-level bar reports, each taking a CallListReportNuxtRequest filter and
 * a User and returning a BarReportResponse. Methods differ only in the measure charted: cost,
 * count, call count, duration, Personnal data, and counts for answered, unanswered, short
 * answered, fault, busy and missed. Its method list and order match
 * IDepartmentBarReportNuxtService exactly.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IDepartmentBarBreakdownReportService {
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
	/**
	 * Personnal data shares the BarReportResponse return type with the numeric measures.
	 */
	public BarReportResponse getDepartmentPersonnalData(CallListReportNuxtRequest filter,User user);
}
