/*
 * Declares a meeting-list contract over CallListReportRequest alone, giving
 * MeetingListReportEntity rows and totals as a List of CountsOfReports.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IMeetingListReportSiteRepository {
	public List<MeetingListReportEntity>getMeetingList(CallListReportRequest request);
	/**
	 * Same signature as the company, department and person meeting interfaces, yet a distinct type
	 * that each implementer must declare.
	 */
	public List<CountsOfReports> getTotal(CallListReportRequest request);
}
