/*
 * Defines one query that lists trunk concurrent usage as ConcurrentlyUsage rows. It takes a
 * CallListReportNuxtRequest and has no incoming, outgoing or total split.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IConcurrentlyUsageTrunkReportRepository {

	public List<ConcurrentlyUsage> getConcurrentlyUsageTrunkList(CallListReportNuxtRequest reportRequest);

}
