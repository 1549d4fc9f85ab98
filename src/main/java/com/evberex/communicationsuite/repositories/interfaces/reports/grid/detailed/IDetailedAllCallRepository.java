/*
 * Declares a detail-row query and a matching total, both taking only a CallListReportRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IDetailedAllCallRepository {

	List<DetailedAllCallEntity> getCallDetail(CallListReportRequest request);
	
	/**
	 * Returns CountOfDetailReports rather than CountsOfReports, so callers read a different count
	 * type than the grid totals.
	 */
	CountOfDetailReports getTotalCallDetail(CallListReportRequest request);
	
}
