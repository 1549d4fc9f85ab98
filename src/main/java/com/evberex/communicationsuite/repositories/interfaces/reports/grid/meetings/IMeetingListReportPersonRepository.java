/*
 * Declares meeting-list report access driven only by CallListReportRequest, with
 * MeetingListReportEntity rows and a List of CountsOfReports for totals.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IMeetingListReportPersonRepository {
	public List<MeetingListReportEntity>getMeetingList(CallListReportRequest request);
	/**
	 * No User parameter here, so any per-user restriction must travel inside the request.
	 */
	public List<CountsOfReports> getTotal(CallListReportRequest request);
}
