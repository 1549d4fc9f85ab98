/*
 * Declares two operations on one CallListReportNuxtRequest: resolveDColumns, which returns nothing
 * and may throw UnprocessableEntityException, and getCallList, which returns
 * DetailedPersonCallNuxtEntity rows.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedPersonCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDetailedPersonDateReportNuxtRepository {

	/**
	 * Returns void, so its only effects are changes to the request or implementation state, or the
	 * checked exception.
	 */
	void resolveDColumns(CallListReportNuxtRequest request) throws UnprocessableEntityException;

	List<DetailedPersonCallNuxtEntity> getCallList(CallListReportNuxtRequest request);

}
