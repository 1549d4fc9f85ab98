/*
 * Declares the company detailed contact report: it takes a CallListReportRequest together with the
 * requesting User and returns a ReportResponse, declaring no checked exception.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ICompanyDetailedContactReportService {
    ReportResponse getCompanyContacts(CallListReportRequest callReportRequest, User user);
}
