/*
 * Declares two DetailedPersonCallNuxtEntity list queries and a CountsOfReports total, each taking
 * only a CallListReportNuxtRequest.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDetailedPersonCallNuxtRepository {

	/**
	 * Unlike the company, department and site Nuxt variants, no selectedCheckBox flag is taken
	 * here or by getTotal.
	 */
	List<DetailedPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest request);

	List<DetailedPersonCallNuxtEntity> getDetailList(CallListReportNuxtRequest request);

	CountsOfReports getTotal(CallListReportNuxtRequest request);
	
}
