/*
 * Declares an internal-caller report contract that maps a CallListReportRequest to
 * HuntCalleeEntity rows and to one CountsOfHuntGroupReport summary.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntInternalCallerPersonGroupRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	/**
	 * Yields one summary object, not a list, matching every other hunt interface shown.
	 */
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
