/*
 * Declares one query that turns a CallListReportRequest into a list of DateSiteCallReportEntity
 * rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DateSiteCallReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDateSiteCallReportRepository {

	/**
	 * dailyReport is a boxed Boolean and may be null, so implementations need a rule for that
	 * case.
	 */
	List<DateSiteCallReportEntity> getCallList(CallListReportRequest request, Boolean dailyReport);
	
}
