/*
 * Declares an external-caller grouped report contract whose rows still use HuntCalleeEntity, with
 * totals returned as one CountsOfHuntGroupReport for a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntExternalCallerAllGroupRepository {
	/**
	 * The row type is HuntCalleeEntity even on this caller-side interface, so caller and callee
	 * reports share one entity shape.
	 */
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
