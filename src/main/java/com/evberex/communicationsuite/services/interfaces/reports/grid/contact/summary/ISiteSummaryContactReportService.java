/*
 * Declares the site summary contact report: it takes a CallListReportRequest and the requesting
 * User and returns a ReportResponse, declaring no checked exception.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ISiteSummaryContactReportService {
    ReportResponse getSiteContacts(CallListReportRequest callReportRequest, User user);
}
