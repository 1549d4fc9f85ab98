package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedDepartmentCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

/**
 * Declares a list query, a CountsOfReports total and a pie-chart query over CallListReportRequest,
 * with DetailedDepartmentCallEntity as the row type.
 */
public interface IDetailedDepartmentCallRepository {

	/**
	 * selectedCheckBox is a primitive boolean, so it cannot be null, unlike the boxed flag in the
	 * company variant; getTotal takes the same pair.
	 */
	List<DetailedDepartmentCallEntity> getCallList(CallListReportRequest request, boolean selectedCheckBox);
	
	CountsOfReports getTotal(CallListReportRequest request, boolean selectedCheckBox);
	
	List<DetailedDepartmentCallEntity> getPersonnelPieChart(CallListReportRequest request);
	
}
