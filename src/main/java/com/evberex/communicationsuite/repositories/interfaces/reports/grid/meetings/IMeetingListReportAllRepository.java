/*
 * Declares meeting-list report access that, unlike the per-entity meeting interfaces, also takes
 * the requesting User and an isSummaryEmpty flag, and adds a separate Long meeting count.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IMeetingListReportAllRepository {
	/**
	 * isSummaryEmpty is a boxed Boolean, so as far as the signature goes null may be passed
	 * alongside true or false.
	 */
	public List<MeetingListReportEntity>getMeetingList(CallListReportRequest request, User user, Boolean isSummaryEmpty);
	public Long getMeetingCount(CallListReportRequest request, User user);
	/**
	 * getTotal takes the flag but not the User, and returns a single CountsOfReports rather than a
	 * list.
	 */
	public CountsOfReports getTotal(CallListReportRequest request, Boolean isSummaryEmpty);
}
