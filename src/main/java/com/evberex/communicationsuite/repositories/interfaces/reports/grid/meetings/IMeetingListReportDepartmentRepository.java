/*
 * Declares a meeting-list contract that takes only a CallListReportRequest, yielding
 * MeetingListReportEntity rows and a list of CountsOfReports totals.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IMeetingListReportDepartmentRepository {
	public List<MeetingListReportEntity>getMeetingList(CallListReportRequest request);
	/**
	 * Returns a List, unlike the single CountsOfReports of the all-meetings interfaces.
	 */
	public List<CountsOfReports> getTotal(CallListReportRequest request);
}
