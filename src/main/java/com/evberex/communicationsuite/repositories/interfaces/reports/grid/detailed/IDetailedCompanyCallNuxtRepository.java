/*
 * Groups five queries over CallListReportNuxtRequest. Four return DetailedCompanyCallNuxtEntity
 * lists, and getTotal returns CountsOfReports. Only getCallList and getTotal take the
 * selectedCheckBox flag.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDetailedCompanyCallNuxtRepository {

	/**
	 * selectedCheckBox is a primitive boolean, so it cannot be null; getTotal takes the same pair
	 * of arguments.
	 */
	List<DetailedCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest request, boolean selectedCheckBox);

	CountsOfReports getTotal(CallListReportNuxtRequest request, boolean selectedCheckBox);

	/**
	 * Takes only the request; no selectedCheckBox flag reaches the pie chart, detail or breakdown
	 * queries.
	 */
	List<DetailedCompanyCallNuxtEntity> getPersonnelPieChart(CallListReportNuxtRequest request);

	List<DetailedCompanyCallNuxtEntity> getDetailList(CallListReportNuxtRequest request);

	List<DetailedCompanyCallNuxtEntity> getPersonnelPieChartBreakdown(CallListReportNuxtRequest request);
	
}
