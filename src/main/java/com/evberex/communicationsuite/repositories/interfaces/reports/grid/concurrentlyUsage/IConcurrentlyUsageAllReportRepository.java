/*
 * Defines concurrent usage queries over all calls, with separate methods for incoming, outgoing
 * and total figures. Each method returns ConcurrentlyUsage rows for the same CallListReportRequest
 * type.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IConcurrentlyUsageAllReportRepository {

	public List<ConcurrentlyUsage> getConcurrentlyUsageAllIncoming(CallListReportRequest reportRequest);
	public List<ConcurrentlyUsage> getConcurrentlyUsageAllOutgoing(CallListReportRequest reportRequest);
	public List<ConcurrentlyUsage> getConcurrentlyUsageAllTotal(CallListReportRequest reportRequest);

}
