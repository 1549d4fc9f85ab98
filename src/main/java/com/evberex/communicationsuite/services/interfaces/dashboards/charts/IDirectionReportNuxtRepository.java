package com.evberex.communicationsuite.services.interfaces.dashboards.charts;

import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

/**
 * Unlike the direction services, this takes no User and declares no checked exception. It returns
 * DirectionCost rows directly.
 */
public interface IDirectionReportNuxtRepository {
	/**
	 * Gets the costs for the country based upon direction (options are
	 * origin and destination).
	 *
	 * @param callListReportNuxtRequest the request
	 * @return the global direction costs
	 */
	List<DirectionCost> getGlobalDirectionCosts(CallListReportNuxtRequest callListReportNuxtRequest);
}
