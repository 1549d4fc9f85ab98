/*
 * Declares a list query, a CountsOfReports total and a pie-chart query, all over
 * CallListReportRequest and returning DetailedCompanyCallEntity where a list is returned.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDetailedCompanyCallRepository {

	/**
	 * selectedCheckBox is a boxed Boolean and may be null, unlike the primitive flag in the Nuxt
	 * variant; getTotal takes the same pair.
	 */
	List<DetailedCompanyCallEntity> getCallList(CallListReportRequest request, Boolean selectedCheckBox);
	
	CountsOfReports getTotal(CallListReportRequest request, Boolean selectedCheckBox);
	
	List<DetailedCompanyCallEntity> getPersonnelPieChart(CallListReportRequest request);
	
}
