/*
 * Groups five queries over CallListReportNuxtRequest. Four return DetailedDepartmentCallNuxtEntity
 * lists, and getTotal returns CountsOfReports. Only getCallList and getTotal take the
 * selectedCheckBox flag.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDetailedDepartmentCallNuxtRepository {

	/**
	 * selectedCheckBox is a primitive boolean, so it cannot be null; getTotal takes the same pair
	 * of arguments.
	 */
	List<DetailedDepartmentCallNuxtEntity> getCallList(CallListReportNuxtRequest request, boolean selectedCheckBox);

	CountsOfReports getTotal(CallListReportNuxtRequest request, boolean selectedCheckBox);

	/**
	 * The detail, pie chart and breakdown queries take only the request, with no selectedCheckBox
	 * flag.
	 */
	List<DetailedDepartmentCallNuxtEntity> getDetailList(CallListReportNuxtRequest request);

	List<DetailedDepartmentCallNuxtEntity> getPersonnelPieChart(CallListReportNuxtRequest request);

	List<DetailedDepartmentCallNuxtEntity> getPersonnelPieChartBreakdown(CallListReportNuxtRequest request);

}
