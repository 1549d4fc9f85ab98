/*
 * Defines one query that returns hunt total concurrent usage as ConcurrentlyUsage rows for a
 * CallListReportRequest. It has no incoming or outgoing variant.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IConcurrentlyUsageHuntCalleeAllRepository {

	public List<ConcurrentlyUsage> getConcurrentlyUsageHuntTotal(CallListReportRequest reportRequest);

}
