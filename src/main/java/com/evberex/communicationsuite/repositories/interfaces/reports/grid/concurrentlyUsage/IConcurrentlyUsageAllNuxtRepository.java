/*
 * Defines one query that returns total concurrent usage over all calls as ConcurrentlyUsage rows.
 * It takes a CallListReportNuxtRequest, not a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IConcurrentlyUsageAllNuxtRepository {

	public List<ConcurrentlyUsage> getConcurrentlyUsageAllTotal(CallListReportNuxtRequest reportRequest);

}
