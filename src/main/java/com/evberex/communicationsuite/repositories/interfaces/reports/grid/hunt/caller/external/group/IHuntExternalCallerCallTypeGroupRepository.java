/*
 * Declares an external-caller grouped report contract that returns HuntCalleeEntity rows and one
 * CountsOfHuntGroupReport total, both for a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

/**
 * Same signatures as the sibling external group interfaces, but as a distinct type it needs its
 * own implementation or an explicit implements clause.
 */
public interface IHuntExternalCallerCallTypeGroupRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
