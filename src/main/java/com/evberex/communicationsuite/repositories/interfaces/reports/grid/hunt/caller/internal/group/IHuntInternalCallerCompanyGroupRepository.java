/*
 * Declares an internal-caller report contract: getCallList returns HuntCalleeEntity rows and
 * getTotal returns a single CountsOfHuntGroupReport, both for a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

/**
 * Shares its exact signatures with the other internal group interfaces while staying a separate
 * type.
 */
public interface IHuntInternalCallerCompanyGroupRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
