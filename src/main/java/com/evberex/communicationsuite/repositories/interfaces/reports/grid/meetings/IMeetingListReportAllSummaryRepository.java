/*
 * Declares a meeting-list contract identical in shape to the all-meetings interface: rows depend
 * on request, User and isSummaryEmpty, and there are a Long count and one CountsOfReports total.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

public interface IMeetingListReportAllSummaryRepository {
	public List<MeetingListReportEntity>getMeetingList(CallListReportRequest request, User user, Boolean isSummaryEmpty);
	/**
	 * Returns a boxed Long, so null is a possible result as far as the signature shows; takes no
	 * isSummaryEmpty flag.
	 */
	public Long getMeetingCount(CallListReportRequest request, User user);
	public CountsOfReports getTotal(CallListReportRequest request, Boolean isSummaryEmpty);
}
