/*
 * Tests the meeting list reports in two ways. Two tests insert meetings, each with an internal
 * call and a link row, map a form through the request mapper and read the grand totals from the
 * all-meetings service. The other tests build requests with listRequest and run the all, company,
 * department, person and site repositories on a JdbcTemplate that records each query's SQL into
 * the sql list and returns no rows. They then check that recorded SQL as text, usually after flat
 * has collapsed its whitespace. Tests that read sql.get(0) rely on the list holding only the
 * batches their own calls produced.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.reports.grid.meetings.MeetingListReportAllRepository;
import com.evberex.communicationsuite.repositories.reports.grid.meetings.MeetingListReportCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.meetings.MeetingListReportDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.meetings.MeetingListReportPersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.meetings.MeetingListReportSiteRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.meetings.IMeetingListReportAllService;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Meeting reports. The totals of the meeting list come from the stand-in; the meeting
 * rows themselves are read by a batch that first runs two UPDATE ... FROM statements, which only
 * SQL Server runs, so the call asks for the totals only (length 0). The form is mapped with no
 * user in the context (the mapper's company-name-trim lookup is a DECLARE batch) and the
 * service under MeetingListReportAllController.indexAll is called.
 */
class MeetingReportJobTest extends JobTestSupport {

    /**
     * Used only through map, which runs it with the context cleared.
     */
    @Autowired
    private CallListReportRequestMapper mapper;

    @Autowired
    private IMeetingListReportAllService meetingListReportAllService;

    @Autowired
    private ReportUtility reportUtility;

    @Autowired
    private DateTimeUtility dateTimeUtility;

    @Autowired
    private DateReportUtility dateReportUtility;

    /** The SQL text each list read was given; the reads themselves return no rows. */
    private final List<String> sql = new ArrayList<>();

    @Test
    void totalsOfTheMeetingsInTheRange() throws Exception {
        User user = signIn("meeting-organiser", 1);
        // Two meetings fall inside December: 600 + 300 seconds and 3 + 2 attendees. The November
        // one is excluded by the date range.
        insertMeeting(user, "2026-12-01 10:00:00", 600, 3);
        insertMeeting(user, "2026-12-02 11:00:00", 300, 2);
        insertMeeting(user, "2026-11-01 09:00:00", 999, 9); // outside the range
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01 00:00:00");
        form.add("date_end", "2026-12-31 23:59:59");
        form.add("duration_format", "3");
        form.add("length", "0");
        CallListReportRequest reportRequest = map(form);
        // The viewer id is set after mapping, because the mapping runs without a signed-in user.
        reportRequest.setViewerUserId(user.getUserId());

        ReportResponse report = meetingListReportAllService.getMeetingList(reportRequest, user, false, false);

        // Two records: the meeting on 2026-11-01 lies outside the range and is not counted.
        assertEquals(2L, report.getRecordsTotal());
        List<String> totals = report.getGrandTotals();
        // Index 2 holds the duration total in format 3: 900 seconds gives 00:15:00. Index 4 holds
        // the attendee total, 3 + 2 = 5.
        assertEquals("00:15:00", totals.get(2));
        assertEquals("5", totals.get(4));
    }

    @Test
    void totalsOfAMeetingListWithoutAnyFilter() throws Exception {
        User user = signIn("meeting-unfiltered", 1);
        insertMeeting(user, "2026-12-01 10:00:00", 600, 3);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("duration_format", "3");
        form.add("length", "0");
        CallListReportRequest reportRequest = map(form);

        // No dates are given, and unlike the test above no viewer id is set. The single 600-second
        // meeting totals 00:10:00.
        ReportResponse report = meetingListReportAllService.getMeetingList(reportRequest, user, false, false);

        assertEquals(1L, report.getRecordsTotal());
        assertEquals("00:10:00", report.getGrandTotals().get(2));
    }

    @Test
    void meetingStartersAreRepairedBeforeTheDevicesThatPointToThem() {
        CallListReportRequest request = listRequest();
        // With showOrganization 0, the all repository is called with a null second argument and
        // false.
        request.setShowOrganization(0);

        new MeetingListReportAllRepository(recording(), reportUtility).getMeetingList(request, null, false);
        new MeetingListReportDepartmentRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(listRequest());

        // Both the all and department batches must run the repair of meeting starters before the
        // repair of device last users; only their order is compared.
        for (String batch : sql) {
            String text = flat(batch);
            assertTrue(text.indexOf("UPDATE Meetings SET STARTERUSERID") < text.indexOf("UPDATE Devices SET LASTUSERID"), text);
        }
    }

    @Test
    void excludedUsersOfAGroupedListAreFilteredBeforeItsGroupBy() {
        CallListReportRequest request = listRequest();
        request.setExcludeUsersId(List.of(9));

        String list = flat(companyList(request));

        // In the flattened company SQL, the user exclusion must not follow the cp.COMPANYID join
        // condition directly.
        assertFalse(list.contains("cp.COMPANYID AND"), list);
    }

    @Test
    void excludedSitesOfADepartmentListUseTheMeetingsOfItsQuery() {
        CallListReportRequest request = listRequest();
        request.setExcludeSitesId(List.of(4));

        new MeetingListReportDepartmentRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(request);

        // The first recorded batch, the department list, may not use the alias meet. anywhere.
        assertFalse(sql.get(0).contains("meet."), sql.get(0));
    }

    @Test
    void theSameSiteOptionOfASiteListIsNotAlsoAppliedReversed() {
        CallListReportRequest request = listRequest();
        request.setSameSite(1);

        new MeetingListReportSiteRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(request);

        String list = flat(sql.get(0));
        // With sameSite 1, the site list keeps type-2 meetings whose starter sites are counted in
        // an EXISTS subquery, and it has no negated NOT EXISTS form of the same check.
        assertTrue(list.contains("tmpMeetingSite.TYPE = 2 AND EXISTS(SELECT * FROM (SELECT COUNT(DISTINCT inte1.STARTERSITEID)"), list);
        assertFalse(list.contains("NOT EXISTS(SELECT * FROM (SELECT COUNT(DISTINCT"), list);
    }

    @Test
    void aMinimumDurationThatIsNoNumberIsRefused() {
        CallListReportRequest request = listRequest();
        request.setCallDurationMin("ten");

        // The text "ten" is not a number, so the NumberFormatException escapes from the company
        // repository call.
        assertThrows(NumberFormatException.class, () -> companyList(request));
    }

    @Test
    void aNegatedUserSearchOfAPersonListDropsTheMark() {
        CallListReportRequest request = listRequest();
        request.setUserSrc(List.of("!Ann"));

        new MeetingListReportPersonRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(request);

        // The leading "!" turns the search into NOT LIKE on the first name and is itself dropped
        // from the pattern.
        assertTrue(sql.get(0).contains("us.FIRSTNAME NOT LIKE 'Ann'"), sql.get(0));
    }

    /** A week of meetings, the first page of ten rows. */
    /** Maps the form as the controller does, outside the signed-in context. */
    private CallListReportRequest map(LinkedMultiValueMap<String, String> form) throws Exception {
        // The current context is kept, cleared for the mapping and then put back, so the later
        // service call still sees the signed-in user.
        Context context = ContextManager.get();
        ContextManager.clear();
        CallListReportRequest reportRequest = mapper.map(form);
        ContextManager.set(context);
        return reportRequest;
    }

    private static CallListReportRequest listRequest() {
        CallListReportRequest request = new CallListReportRequest();
        // One December week, time type -1, first row 0 and length 10, with company-name trimming
        // off so the mapper's lookup is never needed.
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setStart(0);
        request.setLength(10);
        request.setCompanyNameTrim(false);
        return request;
    }

    /** A template that keeps the SQL of each list read and returns no rows. */
    private JdbcTemplate recording() {
        // The new template shares the test DataSource, but only query(String, RowMapper) is
        // overridden. Any other JdbcTemplate call still reaches the database.
        return new JdbcTemplate(jdbcTemplate.getDataSource()) {
            @Override
            public <T> List<T> query(String text, RowMapper<T> rowMapper) {
                sql.add(text);
                return List.of();
            }
        };
    }

    /**
     * The company repository's batch is the last one recorded, so it is the one returned.
     */
    private String companyList(CallListReportRequest request) {
        new MeetingListReportCompanyRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(request);
        return sql.get(sql.size() - 1);
    }

    private static String flat(String text) {
        // Runs of spaces, tabs and line breaks become one space, so multi-line SQL can be matched
        // against single-spaced text.
        return text.replaceAll("\\s+", " ");
    }

    private void insertMeeting(User user, String start, int duration, int attendees) {
        // Each meeting is type 2, started by the given user at the user's site and department, and
        // ends on extension 201.
        jdbcTemplate.update("INSERT INTO Meetings (TYPE, STARTDATETIME, TOTALDURATION, NUMOFATTENDEE, STARTERUSERID, STARTERSITEID, STARTERDEPTID, ENDEXT, ENDDEVICE) "
                + "VALUES (2, ?, ?, ?, ?, ?, ?, '201', 'SEP201')", start, duration, attendees, user.getUserId(), user.getSiteId(), user.getDepartmentId());
        // MAX(ID) assumes the row just inserted has the highest id; the call and link rows rely on
        // the same assumption.
        Long meetingId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Meetings", Long.class);
        jdbcTemplate.update("INSERT INTO Internalcalls (STARTDATETIME, DURATION, STARTERUSERID, STARTERSITEID, STARTERDEPTID, STARTEREXT, ENDEXT) VALUES (?, ?, ?, ?, ?, '200', '201')",
                start, duration, user.getUserId(), user.getSiteId(), user.getDepartmentId());
        Long callId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Internalcalls", Long.class);
        jdbcTemplate.update("INSERT INTO Meetingxcalls (MEETINGID, XXCALLSID) VALUES (?, ?)", meetingId, callId);
    }

    @Test
    void anAttendeeCountFilterReadsAColumnTheMeetingTableSelects() {
        CallListReportRequest request = listRequest();
        // Attendee range 3 to 5. The four repositories below produce exactly four batches, and
        // each is checked for the lower bound.
        request.setUnitMin("3");
        request.setUnitMax("5");

        new MeetingListReportDepartmentRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(request);
        new MeetingListReportPersonRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(request);
        new MeetingListReportSiteRepository(recording(), dateTimeUtility, dateReportUtility, reportUtility).getMeetingList(request);
        companyList(request);

        // the stand-in runs none of these batches (UPDATE ... FROM, DATEPART), so their SQL is read
        java.util.regex.Pattern table = java.util.regex.Pattern.compile("WITH\\s+(tmpMeeting\\w+) AS\\s*\\((.*?)\\(SELECT ([^()]*) from Meetings\\) Meetings");
        assertEquals(4, sql.size());
        for (String batch : sql) {
            String text = flat(batch);
            java.util.regex.Matcher cte = table.matcher(text);
            assertTrue(cte.find(), text);
            // The filter must read NUMOFATTENDEE through the CTE's own name, for example
            // tmpMeetingSite.NUMOFATTENDEE >= 3.
            assertTrue(text.contains(cte.group(1) + ".NUMOFATTENDEE >= 3"), text);
            // the meeting table the filter reads selects the attendee count from Meetings
            assertTrue(java.util.regex.Pattern.compile("(?i)\\bas NUMOFATTENDEE\\b").matcher(cte.group(2)).find(), text);
            assertTrue(cte.group(3).contains("NUMOFATTENDEE"), text);
        }
    }
}
