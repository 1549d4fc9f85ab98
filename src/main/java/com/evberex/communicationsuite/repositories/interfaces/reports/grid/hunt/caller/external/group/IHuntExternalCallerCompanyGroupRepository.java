/*
 * Declares an external-caller report contract over a CallListReportRequest, yielding
 * HuntCalleeEntity rows from getCallList and a single CountsOfHuntGroupReport from getTotal.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntExternalCallerCompanyGroupRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	/**
	 * Returns one aggregate object per request, in contrast to the row list above.
	 */
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
