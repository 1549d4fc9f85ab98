/*
 * Declares the per-site bar report contract for Nuxt requests: eleven methods, each taking a
 * CallListReportNuxtRequest and the requesting User and returning a BarReportResponse. The methods
 * share one signature and differ only in the metric their names select. The interface declares no
 * state and no required call order, so each query stands alone.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ISiteBarReportNuxtService {
	
	/**
	 * The request and the user are passed on every call rather than held by the service.
	 */
	public BarReportResponse getSiteCountData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteCallCountData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteDurationData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteCostData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteAnsweredCountData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteUnansweredCountData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteMissedCountData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteShortAnsweredCountData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteBusyCountData(CallListReportNuxtRequest callListReportRequest, User user);
	public BarReportResponse getSiteFaultCountData(CallListReportNuxtRequest callListReportRequest, User user);
	/**
	 * The name getSitePersonnalData is used as it stands, so callers and implementations must
	 * match that spelling exactly.
	 */
	public BarReportResponse getSitePersonnalData(CallListReportNuxtRequest callListReportRequest, User user);
}
