/*
 * Declares one query that turns a CallListReportRequest into a list of
 * DateDepartmentCallReportEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DateDepartmentCallReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDateDepartmentCallReportRepository {

	/**
	 * dailyReport is a boxed Boolean and may be null, so implementations need a rule for that
	 * case.
	 */
	List<DateDepartmentCallReportEntity> getCallList(CallListReportRequest request, Boolean dailyReport);
	
}
