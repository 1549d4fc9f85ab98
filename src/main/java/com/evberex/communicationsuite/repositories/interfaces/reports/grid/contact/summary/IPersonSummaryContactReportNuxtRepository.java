/*
 * Declares one read that turns a CallListReportNuxtRequest into a person summary contact report,
 * returned as a string-keyed map.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.Map;

public interface IPersonSummaryContactReportNuxtRepository {
    Map<String, Object> getCallList(CallListReportNuxtRequest request);
}
