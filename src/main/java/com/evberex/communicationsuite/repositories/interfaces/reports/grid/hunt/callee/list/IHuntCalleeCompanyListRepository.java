/*
 * Declares a hunt-group callee report contract with two queries over the same
 * CallListReportRequest: the HuntCalleeEntity rows of the list and one CountsOfHuntGroupReport of
 * totals.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntCalleeCompanyListRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	/**
	 * Returns a single totals object rather than a list, so callers get one summary per request.
	 */
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
