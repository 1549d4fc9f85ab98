/*
 * Declares an internal-caller grouped report contract returning HuntCalleeEntity rows and one
 * CountsOfHuntGroupReport total for each CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntInternalCallerAllGroupRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	/**
	 * The totals object is the hunt-specific CountsOfHuntGroupReport, not the CountsOfReports type
	 * the meeting interfaces use.
	 */
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
