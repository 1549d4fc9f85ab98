/*
 * Declares the callee list contract: getCallList yields HuntCalleeEntity rows for a
 * CallListReportRequest and getTotal yields one CountsOfHuntGroupReport for the same request.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

/**
 * It matches the other hunt interfaces method for method, but it is a separate type, so an
 * implementer of one does not satisfy another.
 */
public interface IHuntCalleeDepartmentListRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
