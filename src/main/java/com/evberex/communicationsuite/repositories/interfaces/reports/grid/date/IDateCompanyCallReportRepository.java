/*
 * Declares one query that turns a CallListReportRequest into a list of DateCompanyCallReportEntity
 * rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.date;

import com.evberex.communicationsuite.models.entities.reports.grid.date.DateCompanyCallReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDateCompanyCallReportRepository {

	/**
	 * dailyReport is a primitive boolean, so a caller cannot pass null here.
	 */
	List<DateCompanyCallReportEntity> getCallList(CallListReportRequest request, boolean dailyReport);
	
}
