package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportAllService;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 25: meeting reports. The totals of the meeting list come from the stand-in; the meeting
 * rows themselves are read by a batch that first runs two UPDATE ... FROM statements, which only
 * SQL Server runs, so the call asks for the totals only (length 0). The form is mapped with no
 * user in the context (the mapper's company-name-trim lookup is a DECLARE batch) and the
 * service under MeetingListReportAllController.indexAll is called.
 */
class MeetingReportJobTest extends JobTestSupport {

    @Autowired
    private CallListReportRequestMapper mapper;

    @Autowired
    private IMeetingListReportAllService meetingListReportAllService;

    @Test
    void totalsOfTheMeetingsInTheRange() throws Exception {
        User user = signIn("meeting-organiser", 1);
        insertMeeting(user, "2026-12-01 10:00:00", 600, 3);
        insertMeeting(user, "2026-12-02 11:00:00", 300, 2);
        insertMeeting(user, "2026-11-01 09:00:00", 999, 9); // outside the range
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01 00:00:00");
        form.add("date_end", "2026-12-31 23:59:59");
        form.add("duration_format", "3");
        form.add("length", "0");
        Context context = ContextManager.get();
        ContextManager.clear();
        CallListReportRequest reportRequest = mapper.map(form);
        ContextManager.set(context);
        reportRequest.setViewerUserId(user.getUserId());

        ReportResponse report = meetingListReportAllService.getMeetingList(reportRequest, user, false, false);

        assertEquals(2L, report.getRecordsTotal());
        List<String> totals = report.getGrandTotals();
        assertEquals("00:15:00", totals.get(2));
        assertEquals("5", totals.get(4));
    }

    private void insertMeeting(User user, String start, int duration, int attendees) {
        jdbcTemplate.update("INSERT INTO Meetings (TYPE, STARTDATETIME, TOTALDURATION, NUMOFATTENDEE, STARTERUSERID, STARTERSITEID, STARTERDEPTID, ENDEXT, ENDDEVICE) "
                + "VALUES (2, ?, ?, ?, ?, ?, ?, '201', 'SEP201')", start, duration, attendees, user.getUserId(), user.getSiteId(), user.getDepartmentId());
        Long meetingId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Meetings", Long.class);
        jdbcTemplate.update("INSERT INTO Internalcalls (STARTDATETIME, DURATION, STARTERUSERID, STARTERSITEID, STARTERDEPTID, STARTEREXT, ENDEXT) VALUES (?, ?, ?, ?, ?, '200', '201')",
                start, duration, user.getUserId(), user.getSiteId(), user.getDepartmentId());
        Long callId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Internalcalls", Long.class);
        jdbcTemplate.update("INSERT INTO Meetingxcalls (MEETINGID, XXCALLSID) VALUES (?, ?)", meetingId, callId);
    }
}
