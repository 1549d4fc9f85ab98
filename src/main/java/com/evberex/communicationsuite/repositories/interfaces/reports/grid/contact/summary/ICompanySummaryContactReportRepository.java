/*
 * Declares a company summary contact report read from a CallListReportRequest, returned as a
 * string-keyed map, plus a no-argument deleteTempTables call.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.Map;

public interface ICompanySummaryContactReportRepository {
    Map<String, Object> getCallList(CallListReportRequest request);

    void deleteTempTables();
}
