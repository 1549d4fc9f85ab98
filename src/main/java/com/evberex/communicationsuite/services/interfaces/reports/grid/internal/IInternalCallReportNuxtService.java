/*
 * Grid report contract whose one method takes a Nuxt call list request, a user and a timezone
 * string and returns a GridResponse.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.internal;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IInternalCallReportNuxtService {

	/**
	 * The declared UnprocessableEntityException lets an implementation fail the request instead of
	 * returning a grid.
	 */
	GridResponse getCallList(CallListReportNuxtRequest request, User user, String timezone) throws UnprocessableEntityException;
	
}
