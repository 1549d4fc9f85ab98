/*
 * Defines company-level concurrent usage queries, split into incoming, outgoing and total methods.
 * All three return ConcurrentlyUsage rows for a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IConcurrentlyUsageCompanyReportRepository {

	public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyIncoming(CallListReportRequest reportRequest);
	public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyOutgoing(CallListReportRequest reportRequest);
	public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyTotal(CallListReportRequest reportRequest);

}
