/*
 * Declares eleven department bar reports that take a CallListReportRequest filter and a User and
 * return a BarReportResponse. Names and order match IDepartmentBarReportNuxtService; only the
 * filter type differs. Methods vary by measure: cost, counts, duration, Personnal data and the
 * outcome counts.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IDepartmentBarReportService {
	public BarReportResponse getDepartmentCostData(CallListReportRequest filter, User user);
	public BarReportResponse getDepartmentCountData(CallListReportRequest filter, User user);
	public BarReportResponse getDepartmentCallCountData(CallListReportRequest filter, User user);
	public BarReportResponse getDepartmentDurationData(CallListReportRequest filter, User user);
	/**
	 * Each outcome count, answered through missed, has its own method rather than one method with
	 * an outcome parameter.
	 */
	public BarReportResponse getDepartmentAnsweredCountData(CallListReportRequest filter,User user);
	public BarReportResponse getDepartmentUnansweredCountData(CallListReportRequest filter,User user);
	public BarReportResponse getDepartmentShortAnsweredCountData(CallListReportRequest filter,User user);
	public BarReportResponse getDepartmentFaultCountData(CallListReportRequest filter, User user);
	public BarReportResponse getDepartmentBusyCountData(CallListReportRequest filter,User user);
	public BarReportResponse getDepartmentMissedCountData(CallListReportRequest filter ,User user);
	public BarReportResponse getDepartmentPersonnalData(CallListReportRequest filter,User user);
}
