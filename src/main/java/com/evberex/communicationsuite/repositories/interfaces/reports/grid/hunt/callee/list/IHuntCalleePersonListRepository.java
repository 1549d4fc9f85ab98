/*
 * Declares a hunt callee report pair over one CallListReportRequest, giving list rows as
 * HuntCalleeEntity and a single aggregate as CountsOfHuntGroupReport.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.hunt.callee.list;

import com.evberex.communicationsuite.models.entities.reports.grid.hunt.HuntCalleeEntity;
import com.evberex.communicationsuite.models.entities.reports.summary.CountsOfHuntGroupReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IHuntCalleePersonListRepository {
	/**
	 * Interface methods are implicitly public and abstract, so the explicit public modifier
	 * changes nothing.
	 */
	public List<HuntCalleeEntity>getCallList(CallListReportRequest request);
	public CountsOfHuntGroupReport getTotal(CallListReportRequest request);
}
