/*
 * Declares one contract for a contact statistic report: given a call-list request, the requesting
 * User and a statisticType string, an implementation returns a ContactReportStatisticResponse.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.contact;

import com.evberex.communicationsuite.models.entities.reports.ContactReportStatisticResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IContactReportStatisticReportService {
    ContactReportStatisticResponse getCallList(CallListReportRequest callReportRequest, User user, String statisticType);
}
