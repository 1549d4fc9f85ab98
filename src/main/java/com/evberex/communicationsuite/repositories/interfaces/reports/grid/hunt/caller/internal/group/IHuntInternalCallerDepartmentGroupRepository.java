/*
 * Declares an internal-caller grouped report contract over CallListReportRequest, with list rows
 * typed as HuntCalleeEntity and totals as one CountsOfHuntGroupReport.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntInternalCallerDepartmentGroupRepository {
	/**
	 * The request is the only input, so any filtering has to travel inside CallListReportRequest.
	 */
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
