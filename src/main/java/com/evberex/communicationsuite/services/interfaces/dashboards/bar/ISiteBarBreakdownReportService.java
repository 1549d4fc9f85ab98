/*
 * Declares eleven site-level bar reports, each taking a CallListReportNuxtRequest filter and a
 * User and returning a BarReportResponse. Methods differ only in the measure charted: counts,
 * cost, duration, Personnal data and the outcome counts. Its method names follow the company
 * interfaces with Site in place of Company, in the same order.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ISiteBarBreakdownReportService {
	public BarReportResponse getSiteCountData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteCallCountData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteCostData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteDurationData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteAnsweredCountData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteUnansweredCountData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteShortAnsweredCountData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteFaultCountData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteBusyCountData(CallListReportNuxtRequest filter, User user);
    public BarReportResponse getSiteMissedCountData(CallListReportNuxtRequest filter, User user);
    /**
     * Personnal data shares the BarReportResponse return type with the numeric measures.
     */
    public BarReportResponse getSitePersonnalData(CallListReportNuxtRequest filter,User user);
}
