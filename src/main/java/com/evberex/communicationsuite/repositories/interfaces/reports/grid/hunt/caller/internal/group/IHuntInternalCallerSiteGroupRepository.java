/*
 * Declares an internal-caller grouped report contract returning a HuntCalleeEntity row list and a
 * single CountsOfHuntGroupReport for a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntInternalCallerSiteGroupRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	/**
	 * Takes no paging or user argument; anything like that must come through the request.
	 */
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
