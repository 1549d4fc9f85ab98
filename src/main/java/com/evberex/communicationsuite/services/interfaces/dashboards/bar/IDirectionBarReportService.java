/*
 * Declares eleven direction-level bar reports, each taking a CallListReportRequest filter and a
 * User and returning a BarReportResponse. Methods differ only in the measure charted: counts,
 * cost, duration, personnel data, and counts for answered, unanswered, short answered, fault, busy
 * and missed. Unlike the company, department, person and site interfaces, these methods carry no
 * explicit public modifier, which changes nothing since interface methods are implicitly public.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IDirectionBarReportService {
	BarReportResponse getDirectionCountData(CallListReportRequest filter, User user);
	BarReportResponse getDirectionCallCountData(CallListReportRequest filter, User user);
	BarReportResponse getDirectionCostData(CallListReportRequest filter, User user);
    BarReportResponse getDirectionDurationData(CallListReportRequest filter, User user);
    BarReportResponse getDirectionAnsweredCountData(CallListReportRequest filter, User user);
    BarReportResponse getDirectionUnansweredCountData(CallListReportRequest filter, User user);
    BarReportResponse getDirectionShortAnsweredCountData(CallListReportRequest filter, User user);
    BarReportResponse getDirectionFaultCountData(CallListReportRequest filter, User user);
    BarReportResponse getDirectionBusyCountData(CallListReportRequest filter, User user);
    BarReportResponse getDirectionMissedCountData(CallListReportRequest filter, User user);
    /**
     * This method alone drops the Direction prefix used by the other ten.
     */
    BarReportResponse getPersonnelData(CallListReportRequest filter, User user);

}
