/*
 * Declares eleven company-level bar reports that share one shape: a CallListReportNuxtRequest
 * filter and a User in, a BarReportResponse out. Methods differ only in the measure charted:
 * count, call count, cost, duration, Personnal data, and counts for answered, unanswered, short
 * answered, fault, busy and missed. Adding a measure means adding another method of the same shape
 * here and in each implementation.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ICompanyBarBreakdownReportService {
	
	/**
	 * The public modifier is implicit on interface methods, so dropping it changes nothing.
	 */
	public BarReportResponse getCompanyCountData(CallListReportNuxtRequest filter, User user);	
	public BarReportResponse getCompanyCallCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyCostData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyDurationData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyAnsweredCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyUnansweredCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyShortAnsweredCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyFaultCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyBusyCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyMissedCountData(CallListReportNuxtRequest filter, User user);
	public BarReportResponse getCompanyPersonnalData(CallListReportNuxtRequest filter,User user);
}
