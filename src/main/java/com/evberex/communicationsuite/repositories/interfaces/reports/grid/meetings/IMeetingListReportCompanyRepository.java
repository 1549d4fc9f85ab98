/*
 * Declares meeting-list report access keyed only by CallListReportRequest, returning
 * MeetingListReportEntity rows and totals, with no User or summary flag.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.meetings;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.reports.meeting.MeetingListReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IMeetingListReportCompanyRepository {
	public List<MeetingListReportEntity>getMeetingList(CallListReportRequest request);
	/**
	 * Totals come back as a List of CountsOfReports rather than a single object, so callers must
	 * handle any number of entries.
	 */
	public List<CountsOfReports> getTotal(CallListReportRequest request);
}
