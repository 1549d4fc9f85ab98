/*
 * Declares the callee list contract: rows come back as a List of HuntCalleeEntity and the summary
 * as one CountsOfHuntGroupReport, both driven by a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntCalleeSiteListRepository {
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	/**
	 * Takes the same request type as getCallList, so one request object can feed both calls.
	 */
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
