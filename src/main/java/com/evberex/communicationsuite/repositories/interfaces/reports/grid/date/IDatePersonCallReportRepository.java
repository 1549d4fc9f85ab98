/*
 * Declares a single lookup that returns DatePersonCallReportEntity rows for a
 * CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DatePersonCallReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDatePersonCallReportRepository {

	/**
	 * Unlike the company, department and site date lookups, this one takes no dailyReport flag.
	 */
	List<DatePersonCallReportEntity> getCallList(CallListReportRequest request);
	
}
