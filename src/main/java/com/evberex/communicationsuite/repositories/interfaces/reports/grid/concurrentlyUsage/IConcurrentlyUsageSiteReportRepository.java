/*
 * Defines site-level concurrent usage queries, split into incoming, outgoing and total methods.
 * All three return ConcurrentlyUsage rows built from a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IConcurrentlyUsageSiteReportRepository {

	public List<ConcurrentlyUsage> getConcurrentlyUsageSiteIncoming(CallListReportRequest reportRequest);
	public List<ConcurrentlyUsage> getConcurrentlyUsageSiteOutgoing(CallListReportRequest reportRequest);
	public List<ConcurrentlyUsage> getConcurrentlyUsageSiteTotal(CallListReportRequest reportRequest);

}
