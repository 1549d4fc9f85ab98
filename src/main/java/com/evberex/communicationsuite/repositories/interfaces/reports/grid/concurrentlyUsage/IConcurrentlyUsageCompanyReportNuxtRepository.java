/*
 * Defines one query that returns company-level total concurrent usage as ConcurrentlyUsage rows.
 * It takes a CallListReportNuxtRequest rather than a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IConcurrentlyUsageCompanyReportNuxtRepository {

	public List<ConcurrentlyUsage> getConcurrentlyUsageCompanyTotal(CallListReportNuxtRequest reportRequest);

}
