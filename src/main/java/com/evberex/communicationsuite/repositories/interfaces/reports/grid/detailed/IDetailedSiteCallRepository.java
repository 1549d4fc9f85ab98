/*
 * Declares a list query, a CountsOfReports total and a pie-chart query over CallListReportRequest,
 * with DetailedSiteCallEntity as the row type.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedSiteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDetailedSiteCallRepository {

	/**
	 * selectedCheckBox is a primitive boolean, so it cannot be null; getTotal takes the same pair,
	 * while the pie-chart query takes only the request.
	 */
	List<DetailedSiteCallEntity> getCallList(CallListReportRequest request, boolean selectedCheckBox);

	CountsOfReports getTotal(CallListReportRequest request, boolean selectedCheckBox);

	List<DetailedSiteCallEntity> getPersonnelPieChart(CallListReportRequest request);
	
}
