/*
 * Declares the per-site bar report contract for CallListReportRequest input: eleven methods that
 * take the request and the requesting User and return a BarReportResponse. The method names match
 * ISiteBarReportNuxtService and only the request type differs. A class implementing both
 * interfaces would therefore hold overloads that Java tells apart by their first parameter type.
 * No state or call order is declared.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

/**
 * Each method is an independent query, so none depends on another having run first.
 */
public interface ISiteBarReportService {
	
	public BarReportResponse getSiteCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteCallCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteDurationData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteCostData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteAnsweredCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteUnansweredCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteMissedCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteShortAnsweredCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteBusyCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSiteFaultCountData(CallListReportRequest callListReportRequest, User user);
	public BarReportResponse getSitePersonnalData(CallListReportRequest callListReportRequest, User user);
}
