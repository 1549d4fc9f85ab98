/*
 * Declares six call ratio reports that all take the same CallListReportNuxtRequest filter, User
 * and ordering string and return a BarReportResponse, so a caller can switch ratios without
 * changing arguments.
 */
package com.evberex.communicationsuite.services.interfaces.dashboards.bar;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;

public interface ICallOrganizationRatioBarReportService {
	BarReportResponse getAnsweredCallRatio(CallListReportNuxtRequest filter, User user, String OrderingOption);
	/**
	 * Parameter names vary in case across these methods, but the ordering string is always the
	 * third argument.
	 */
	BarReportResponse getShortAnsweredRatio(CallListReportNuxtRequest filter, User user, String orderingOption);
	BarReportResponse getFaultRatio(CallListReportNuxtRequest filter, User user , String OrderingOption);
	BarReportResponse getBusyRatio(CallListReportNuxtRequest filter, User user, String OrderingOption);
	BarReportResponse getUserMissedCallRatio(CallListReportNuxtRequest filter, User user , String OrderingOption);
	BarReportResponse getMissedCallRatio(CallListReportNuxtRequest filter, User user, String OrderingOption);
}
