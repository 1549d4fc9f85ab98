/*
 * Turns a CurrentUsageReportRequest into CurrentUsage rows, reading field names from a
 * ResourceBundle that the caller picks; marking that parameter final does not bind
 * implementations.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.bill.currentUsage;

import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsage;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;

import java.util.List;
import java.util.ResourceBundle;

public interface ICurrentUsageCompanyReportRepository {
    List<CurrentUsage> getCurrentUsageCompany(final ResourceBundle fieldNames, CurrentUsageReportRequest request);

}
