/*
 * Tests what the travel requests refuse and what SQL the travel report code builds. The clipboard
 * controller and the no-token controller are called on their unwrapped targets, and the tests
 * check their status codes and error maps. For the repositories, the JdbcTemplate or
 * NamedParameterJdbcTemplate is a Mockito mock. The SQL handed to it is captured and either
 * compared as text or partly replayed on the test database. The service test swaps the service's
 * repositories for mocks through ReflectionTestUtils, so the batches it would send can be recorded
 * instead of run.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.travels.TravelsNoTokenController;
import com.evberex.communicationsuite.controllers.reports.travels.TravelsParseClipboardController;
import com.evberex.communicationsuite.models.filters.reports.TravelsReportFilterSelector;
import com.evberex.communicationsuite.models.reports.TariffeValue;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.tavels.TravelsAllRepository;
import com.evberex.communicationsuite.repositories.reports.tavels.TravelsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsAllRepository;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsAllService;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsNoTokenRepository;
import com.evberex.communicationsuite.services.interfaces.ITravelsNoTokenService;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.services.reports.travels.TravelsAllService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What a travel request lacks: the clipboard text and the no-token form name each missing
 * part, and the form's confirmation refuses an unknown token; and the travel list's job filters.
 */
class TravelsRulesTest extends JobTestSupport {

    @Autowired
    private TravelsParseClipboardController controller;

    @Autowired
    private TravelsNoTokenController noTokenController;

    @Test
    void namesWhatTheClipboardTextLacks() {
        signIn("traveller_rules", 3611);
        // Only Germany is seeded, and the text below names no country anyway.
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (49, 'Almanya', 'almanya, germany', 'Germany')");

        // The text has a header line but no dates, GSM or country.
        ResponseEntity<?> response = AopTestUtils.<TravelsParseClipboardController>getTargetObject(controller)
                .parseClipboard("Travel request\nPlease arrange a hotel near the fair");

        assertEquals(422, response.getStatusCodeValue());
        Map<?, ?> parsed = (Map<?, ?>) response.getBody();
        // A part that was not found is left out of the result, so start is null.
        assertNull(parsed.get("start"));
        // One error per missing part; the date error sits under start and covers both dates, so
        // there is no end key.
        assertEquals(Map.of("start", "Invalid start or end date", "gsmNo", "Not found GSM no", "country", "Invalid country"), parsed.get("errors"));
    }

    @Test
    void refusesAnIncompleteFormAndAnUnknownToken() {
        // The form is filled in without signing in.
        TravelsNoTokenController form = AopTestUtils.getTargetObject(noTokenController);
        // The email is not an address, end and country are absent, and the GSM keeps its leading
        // 0.
        Map<String, Object> params = new HashMap<>(Map.of("email", "not-an-address", "start", "2020-01-01", "gsm", "05321234567", "locale", "en"));

        // A bare mock request with no attributes or headers stands in for the HTTP call.
        ResponseEntity<?> added = form.addTravels(params, new MockHttpServletRequest());
        // No travel was ever stored under this token.
        ResponseEntity<?> confirmed = form.confirmTravels(Map.of("token", "unknown-token"), new MockHttpServletRequest());

        assertEquals(400, added.getStatusCodeValue());
        Map<?, ?> body = (Map<?, ?>) added.getBody();
        assertEquals("Travels failed", body.get("message"));
        // The start date is present but still rejected. End and gsm get no entry, so only email,
        // start and country are named.
        assertEquals(Map.of("email", "Invalid email", "start", "Invalid start date", "country", "Invalid country code"), body.get("errors"));
        assertEquals(400, confirmed.getStatusCodeValue());
        // The body is a map holding only the message.
        assertEquals(Map.of("message", "Expired link"), confirmed.getBody());
    }

    @Test
    void lastWeekJobFilterKeepsTheJobTypeAndEmptyOrderedTariffsAddNothing() {
        OrganizationGsm request = new OrganizationGsm();
        // A tariff entry with empty lists and a null third value.
        request.setOrderedTariffs(List.of(new TariffeValue(List.of(), List.of(), null)));
        request.setProcessType(List.of(1));
        request.setJobType(List.of(1));
        request.setJobDate(List.of(-7));

        // The whole WHERE is the one EXISTS over GsmLogs, and -7 goes straight into DATEADD. The
        // empty tariff entry adds no condition of its own.
        assertEquals(" WHERE (( EXISTS (SELECT 1 FROM GsmLogs GL WITH (NOLOCK) WHERE GL.GSMNO = T.GSMNO AND (GL.PROCESSTIME IS NULL OR GL.PROCESSTIME = 0) "
                        + " AND GL.OPERATIONCODE IN ('setOnline') AND GL.DATETIME BETWEEN DATEADD(DAY, -7, CAST(GETDATE() AS DATETIME)) AND GETDATE()) ))",
                new TravelsReportFilterSelector().getClauseString(request, false).toString());
    }

    @Test
    void departuresSinceTheBillDayCutLastMonthsDayToItsLength() {
        // Bill day 31 on 15 Dec: last month's date is built with the day cut to 30 Nov.
        OrganizationGsm request = new OrganizationGsm();
        // Only the date type is set, so the clause holds just the STARTDATE condition.
        request.setT3DateType(21);

        // The THEN branch is this month's bill date, used once today has reached it. Otherwise the
        // previous month's date is used, and IIF cuts the bill day to that month's last day. For
        // example, on 15 Dec with bill day 31, today is before 31 Dec, so the ELSE branch runs;
        // November ends on day 30, and 31 > 30, so the date is 30 Nov.
        assertEquals(" WHERE ( STARTDATE >= (CASE WHEN CAST(GETDATE() AS DATE)  >= DATEFROMPARTS(YEAR(GETDATE()),  MONTH(GETDATE()),  C.TCELLBILLDAY) THEN "
                        + "DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()), C.TCELLBILLDAY)  ELSE DATEFROMPARTS(YEAR(DATEADD(MONTH, -1, GETDATE())), MONTH(DATEADD(MONTH, -1, GETDATE())), "
                        + "IIF(C.TCELLBILLDAY > DAY(EOMONTH(GETDATE(), -1)), DAY(EOMONTH(GETDATE(), -1)), C.TCELLBILLDAY))END) ) ",
                new TravelsReportFilterSelector().getClauseString(request, false).toString());
    }

    @Test
    void addingTravelsRemindsOnlyOfTheTravelsItAdds() {
        User planner = signIn("travel_planner", 3612);
        // An earlier travel of the planner, and the travel this request adds (the batch that adds it
        // reads a #temp table, so it runs on SQL Server only; its reminder inserts run here).
        jdbcTemplate.update("INSERT INTO Travels (GSMNO, STARTDATE, ENDDATE, COUNTRYCODE, CREATUSERID, CREATEDATETIME, STATUS) "
                + "VALUES ('5321230002', '2027-01-04', '2027-01-08', 33, ?, CURRENT_TIMESTAMP, 4)", planner.getUserId());
        // The travel that the request below describes, inserted directly because the repository's
        // batch is not run here.
        jdbcTemplate.update("INSERT INTO Travels (GSMNO, STARTDATE, ENDDATE, COUNTRYCODE, CREATUSERID, CREATEDATETIME, STATUS) "
                + "VALUES ('5321230003', '2027-03-01', '2027-03-05', 49, ?, CURRENT_TIMESTAMP, 4)", planner.getUserId());
        // Both reminder rows are expected to point at this ID and not at the earlier travel's.
        Integer added = jdbcTemplate.queryForObject("SELECT ID FROM Travels WHERE GSMNO = '5321230003'", Integer.class);
        OrganizationGsm request = new OrganizationGsm();
        // Same number, dates and country as the row just inserted, so the reminder inserts resolve
        // to that row.
        request.setNumbers(List.of("5321230003"));
        request.setStart("2027-03-01");
        request.setEnd("2027-03-05");
        request.setCountryCode(49);
        request.setEditEntities(List.of());
        // The mock accepts the update and keeps the SQL and parameters for the checks below.
        NamedParameterJdbcTemplate sqlServer = Mockito.mock(NamedParameterJdbcTemplate.class);

        new TravelsAllRepository(sqlServer, new TravelsReportFilterSelector(), null).addTravels(request, 4);

        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<SqlParameterSource> params = ArgumentCaptor.forClass(SqlParameterSource.class);
        // verify with no count requires exactly one update call, so the whole batch is sent in a
        // single statement.
        Mockito.verify(sqlServer).update(sql.capture(), params.capture());
        String batch = sql.getValue();
        // Takes the text from the first reminder insert to the end, then splits it with a
        // lookahead so that each piece still starts with INSERT INTO Reminders.
        for (String reminders : batch.substring(batch.indexOf("INSERT INTO Reminders")).split("(?=INSERT INTO Reminders)")) {
            // Each reminder insert runs on the test database with the parameters captured from the
            // mocked call.
            new NamedParameterJdbcTemplate(jdbcTemplate).update(reminders, params.getValue());
        }
        // Two rows, both for the added travel and none for the earlier one, ordered by OPERATION.
        assertEquals(List.of(added, added), jdbcTemplate.queryForList("SELECT OBJECT_ID FROM Reminders WHERE CREATUSERID = ? ORDER BY OPERATION",
                Integer.class, planner.getUserId()));
    }

    @Test
    void companyRightKeepsItsSiteAlternativesInsideTheRightsFilter() {
        signIn("travel_viewer", 3613);
        OrganizationGsm request = new OrganizationGsm();
        // A single travel id is the only filter, so the rights part is the main bracketing in the
        // query.
        request.setTravelId(7);
        NamedParameterJdbcTemplate sqlServer = Mockito.mock(NamedParameterJdbcTemplate.class);

        new TravelsAllRepository(sqlServer, new TravelsReportFilterSelector(), null).getTravelInfo(request, 5, false);

        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        // Only the SQL text matters here; the parameters and row mapper are matched by type.
        Mockito.verify(sqlServer).query(sql.capture(), Mockito.any(SqlParameterSource.class), Mockito.any(RowMapper.class));
        // The OR of the user's extension sites must stand inside the bracket opened after READF = 5.
        String rights = sql.getValue().substring(sql.getValue().indexOf("AND READF = 5"), sql.getValue().indexOf(" OR UE.SITEID"));
        // One more opening than closing bracket means the OR falls inside a bracket that is still
        // open. The slice is shown if the check fails.
        assertEquals(1, rights.chars().filter(c -> c == '(').count() - rights.chars().filter(c -> c == ')').count(), rights);
    }

    @Test
    void departmentListWithoutASortIsOrderedByDepartment() {
        signIn("travel_reader", 3614);
        OrganizationGsm request = new OrganizationGsm();
        // Page 1 with 10 per page should give OFFSET 0 and FETCH NEXT 10 at the end of the query.
        request.setPage(1);
        request.setPerPage(10);
        JdbcTemplate sqlServer = Mockito.mock(JdbcTemplate.class);

        // No sort is passed, so the default order must be appended.
        new TravelsDepartmentRepository(new TravelsReportFilterSelector(), sqlServer).getTravelsList(request, null);

        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        Mockito.verify(sqlServer).query(sql.capture(), Mockito.any(RowMapper.class));
        // With no sort, the list is ordered by DEPARTMENT ascending before the paging clause.
        assertTrue(sql.getValue().endsWith(" ORDER BY  DEPARTMENT ASC OFFSET 0 ROWS FETCH NEXT 10 ROWS ONLY"), sql.getValue());
    }

    @Autowired
    private ITravelsAllService travelsAllService;

    @Autowired
    private ITravelsNoTokenService travelsNoTokenService;

    @Autowired
    private ITravelsNoTokenRepository travelsNoTokenRepository;

    @Test
    void onlyANumberBackFromAnotherTravelOnTheStartDateStartsTheNextDay() throws Exception {
        signIn("travel_batcher", 3615);
        grant(3615, "report.travels.all", 6, 6);
        // Two of the three numbers come back from another country on 1 March. The lookup, the batch
        // insert and the cache reset are T-SQL that only SQL Server runs: the batches are recorded.
        ITravelsNoTokenRepository travels = Mockito.mock(ITravelsNoTokenRepository.class);
        // Reports another travel on the start date for 5321230011 and 5321230012 on 2030-03-01
        // only; 5321230013 and every other date get false.
        Mockito.when(travels.hasTravelOnTheStartDate(Mockito.any())).thenAnswer(call -> {
            TravelsNoTokenEntity travel = call.getArgument(0);
            return !travel.getGsm().equals("5321230013") && travel.getStartDate().equals("2030-03-01");
        });
        List<String> batches = new ArrayList<>();
        ITravelsAllRepository repository = Mockito.mock(ITravelsAllRepository.class);
        Mockito.when(repository.getCountryName(49)).thenReturn("Germany");
        // Records each batch as its numbers and date range instead of running the insert, and
        // returns no ids.
        Mockito.when(repository.addTravels(Mockito.any(), Mockito.anyInt())).thenAnswer(call -> {
            OrganizationGsm batch = call.getArgument(0);
            batches.add(batch.getNumbers() + " " + batch.getStart() + " - " + batch.getEnd());
            return new ArrayList<Integer>();
        });
        // A spy of the unwrapped service, so the field swaps below reach the object whose method
        // is called.
        TravelsAllService service = Mockito.spy(AopTestUtils.<TravelsAllService>getTargetObject(travelsAllService));
        ReflectionTestUtils.setField(service, "travelsAllRepository", repository);
        ReflectionTestUtils.setField(service, "travelsNoTokenRepository", travels);
        // Replaced by a plain mock, so calls to it do nothing.
        ReflectionTestUtils.setField(service, "customDashboardService", Mockito.mock(ICustomDashboardService.class));

        // Three numbers for 1 to 5 March, two of which have another travel on 1 March.
        service.addTravels(OrganizationGsm.builder().numbers(List.of("5321230011", "5321230012", "5321230013"))
                .start("2030-03-01").end("2030-03-05").countryCode(49).build());
        // a one-day travel on the day of the return has no next day to move to
        service.addTravels(OrganizationGsm.builder().numbers(List.of("5321230011")).start("2030-03-01").end("2030-03-01").countryCode(49).build());

        // The number with no other travel keeps 1 March and comes first. The two others move to 2
        // March and keep the 5 March end. The one-day travel is sent unchanged on 1 March.
        assertEquals(List.of("[5321230013] 2030-03-01 - 2030-03-05", "[5321230011, 5321230012] 2030-03-02 - 2030-03-05",
                "[5321230011] 2030-03-01 - 2030-03-01"), batches);
    }

    @Test
    void formTravelOfOneDayOnTheDayOfAReturnIsRefusedAsAConflict() {
        User traveller = signIn("form_returner", 3616);
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME, ALIASES, EN) VALUES (49, 'Almanya', 'almanya, germany', 'Germany')");
        jdbcTemplate.update("INSERT INTO AllGSMLines (GSMNO, LINETYPE, USERID) VALUES ('5321230021', 1, ?)", traveller.getUserId());
        // A travel to France that ends on 1 March, the day the new request starts.
        jdbcTemplate.update("INSERT INTO Travels (GSMNO, STARTDATE, ENDDATE, COUNTRYCODE, CREATUSERID, CREATEDATETIME, STATUS) "
                + "VALUES ('5321230021', '2030-02-20', '2030-03-01', 33, ?, CURRENT_TIMESTAMP, 4)", traveller.getUserId());
        // The travel to France ends on the requested day (that lookup is T-SQL that only SQL Server runs).
        ITravelsNoTokenRepository travels = Mockito.spy(AopTestUtils.<ITravelsNoTokenRepository>getTargetObject(travelsNoTokenRepository));
        // doReturn stubs the spy without calling the real method, which when(...) would do while
        // stubbing.
        Mockito.doReturn(true).when(travels).hasTravelOnTheStartDate(Mockito.any());
        ITravelsNoTokenService service = Mockito.spy(AopTestUtils.<ITravelsNoTokenService>getTargetObject(travelsNoTokenService));
        // The service now sees the spied repository in place of the injected one.
        ReflectionTestUtils.setField(service, "travelsNoTokenRepository", travels);

        // A one-day form travel on the day the other travel ends.
        RequestErrorResponse refused = assertThrows(RequestErrorResponse.class, () -> service.addTravels(TravelsNoTokenEntity.builder()
                .email("form_returner@company.example").gsm("05321230021").startDate("2030-03-01").endDate("2030-03-01")
                .countryCode(49).locale("en").build()));

        // The conflict is reported under start, and end is present with an empty message.
        assertEquals(Map.of("start", "GSM has other travel plan on this date", "end", ""), refused.getErrorAsMap().get("errors"));
    }
}
