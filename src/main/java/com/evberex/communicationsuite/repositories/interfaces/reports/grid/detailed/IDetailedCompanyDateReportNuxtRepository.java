/*
 * Declares two operations on one CallListReportNuxtRequest: resolveDColumns, which returns nothing
 * and may throw UnprocessableEntityException, and getCallList, which returns
 * DetailedCompanyCallNuxtEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedCompanyCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDetailedCompanyDateReportNuxtRepository {

	/**
	 * Returns void, so its only effects are changes to the request or implementation state, or the
	 * checked exception.
	 */
	void resolveDColumns(CallListReportNuxtRequest request) throws UnprocessableEntityException;

	List<DetailedCompanyCallNuxtEntity> getCallList(CallListReportNuxtRequest request);

}
