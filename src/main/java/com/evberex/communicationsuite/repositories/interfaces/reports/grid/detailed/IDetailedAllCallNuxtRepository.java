/*
 * Declares a detail-row query and a matching total, both over CallListReportNuxtRequest; only the
 * row query also receives a User.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IDetailedAllCallNuxtRepository {

	/**
	 * The User argument is absent from getTotalCallDetail, so the total cannot depend on it.
	 */
	List<DetailedAllCallNuxtEntity> getCallDetail(CallListReportNuxtRequest request, User user);
	
	/**
	 * Returns CountOfDetailReports, not the CountsOfReports type used by the other totals here.
	 */
	CountOfDetailReports getTotalCallDetail(CallListReportNuxtRequest request);
	
}
