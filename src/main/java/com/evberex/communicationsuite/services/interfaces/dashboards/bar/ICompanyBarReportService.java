/*
 * Declares eleven company bar reports that each take a CallListReportRequest filter and a User and
 * return a BarReportResponse. The method names and their order match ICompanyBarReportNuxtService;
 * only the filter type differs.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ICompanyBarReportService {
	/**
	 * Count and call count come from separate methods, so an implementation must supply both.
	 */
	public BarReportResponse getCompanyCountData(CallListReportRequest filter, User user);	
	public BarReportResponse getCompanyCallCountData(CallListReportRequest filter, User user);
	public BarReportResponse getCompanyCostData(CallListReportRequest filter, User user);
	public BarReportResponse getCompanyDurationData(CallListReportRequest filter, User user);
	public BarReportResponse getCompanyAnsweredCountData(CallListReportRequest filter, User user);
	public BarReportResponse getCompanyUnansweredCountData(CallListReportRequest filter, User user);
	public BarReportResponse getCompanyShortAnsweredCountData(CallListReportRequest filter, User user);
    public BarReportResponse getCompanyFaultCountData(CallListReportRequest filter, User user);
	public BarReportResponse getCompanyBusyCountData(CallListReportRequest filter, User user);
	public BarReportResponse getCompanyMissedCountData(CallListReportRequest filter, User user);
	/**
	 * Personnal data shares the BarReportResponse return type with the numeric measures.
	 */
	public BarReportResponse getCompanyPersonnalData(CallListReportRequest filter,User user);
}
