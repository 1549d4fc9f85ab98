/*
 * Pairs a DetailedPersonCallEntity list query with a CountsOfReports total, both taking only a
 * CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDetailedPersonCallRepository {
	
	/**
	 * No selectedCheckBox flag here, unlike the company, department and site counterparts.
	 */
	List<DetailedPersonCallEntity> getCallList(CallListReportRequest request);
	
	CountsOfReports getTotal(CallListReportRequest request);
	
}
