/*
 * Declares an external-caller grouped report contract: one CallListReportRequest yields a List of
 * HuntCalleeEntity rows and a separate CountsOfHuntGroupReport totals object.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntExternalCallerContactGroupRepository {
	/**
	 * Rows reuse the HuntCalleeEntity type shared with the callee list interfaces.
	 */
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
