/*
 * Declares one read that turns a CallListReportNuxtRequest into a site detailed contact report,
 * returned as a string-keyed map.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.Map;

public interface ISiteDetailedContactReportNuxtRepository {
    Map<String, Object> getCallList(CallListReportNuxtRequest request);
}
