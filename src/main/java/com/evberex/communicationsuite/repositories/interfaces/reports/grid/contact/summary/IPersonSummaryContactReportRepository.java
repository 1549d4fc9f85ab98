/*
 * Declares only a person summary contact report read from a CallListReportRequest, returned as a
 * string-keyed map, with no deleteTempTables method.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.Map;

public interface IPersonSummaryContactReportRepository {
    Map<String, Object> getCallList(CallListReportRequest request);
}
