/*
 * The report-log services and repositories run against NewReportingLogs rows that insertLog
 * writes. Storing StarlingReportLogs goes through insertStarlingLogs and StarlingLogsController.
 * Tests driven by a form build their request with ReportLogsRequestMapper.map while the context
 * has no user, restore the saved context straight after, and then set the tab name, user list and
 * viewer on the mapped request. That request goes to IReportLogsService, IUrlReportLogsService or
 * IPersonReportLogsService. Parts that need SQL Server are checked as SQL text: the clause from
 * ReportLogsFilter, and detailQueryBuilder on each Nuxt repository reached through reflection. The
 * Starling batch test wraps NamedParameterJdbcTemplate so it can count the parameters of each
 * statement.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.log.StarlingLogsController;
import com.evberex.communicationsuite.models.filters.reports.ReportLogsFilter;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.log.CompanyReportLogsNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.log.DepartmentReportLogsNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.log.PersonReportLogsNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.log.ReportLogsRepository;
import com.evberex.communicationsuite.repositories.reports.log.SiteReportLogsNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.log.UrlReportLogsNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.log.IPersonReportLogsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IUrlReportLogsService;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestMapper;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.StarlingReportLogs;
import com.evberex.communicationsuite.models.reports.ValueFilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The report logs of the signed-in user's calls to the service, and the logs Starling
 * posts. The form is mapped with no user in the context, because the mappers' company-name-trim
 * lookup (PermissionsRepository.getCompanyTrimValue) is a DECLARE batch that only SQL Server runs;
 * the list then comes from the service under ReportLogsController.show.
 */
class ReportLogsJobTest extends JobTestSupport {

    @Autowired
    private ReportLogsRequestMapper reportLogsRequestMapper;

    @Autowired
    private StarlingLogsController starlingLogsController;

    @Autowired
    private IReportLogsService reportLogsService;

    @Autowired
    private IUrlReportLogsService urlReportLogsService;

    @Autowired
    private IPersonReportLogsService personReportLogsService;

    @Test
    void listsTheLogsOfTheRangeWithTheirTotals() throws Exception {
        User user = signIn("log-reader", 1);
        // Two logs fall inside the requested range and one outside it; the inside ones add up to
        // 120 + 30 = 150 duration and 2048 + 512 = 2560 length.
        insertLog(user, "report.grid.number.all", "POST", "2026-12-01 10:00:00", 120, 2048);
        insertLog(user, "settings.personnel.list", "GET", "2026-12-02 10:00:00", 30, 512);
        insertLog(user, "report.grid.number.all", "POST", "2026-10-01 10:00:00", 999, 999); // outside
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("start", "0");
        form.add("length", "10");
        // Column 7 is where the duration lands in each row, as the row assertion below shows, so
        // sorting it descending must put the 120 log first.
        form.add("order[0][column]", "7");
        form.add("order[0][dir]", "desc");
        // The context is saved, cleared for the mapper and restored straight after, because the
        // tests that follow read the signed-in user from it.
        Context context = ContextManager.get();
        ContextManager.clear();
        ReportLogsReportRequest logsRequest = reportLogsRequestMapper.map(form);
        ContextManager.set(context);
        // The mapper fills only what the form holds, so the tab, the users to report on and the
        // viewer are set on its result.
        logsRequest.setTabName("all");
        logsRequest.setUsers(List.of(user.getUserId()));
        logsRequest.setViewerUserId(user.getUserId());

        ReportResponse report = reportLogsService.getReportLogs(logsRequest);

        // The total of 2 leaves out the log outside the range, and grand-total indexes 7 and 8
        // hold the duration and length sums.
        assertEquals(2L, report.getRecordsTotal());
        assertEquals("150", report.getGrandTotals().get(7));
        assertEquals("2560", report.getGrandTotals().get(8));
        List<ArrayList<String>> rows = report.getData();
        assertEquals(2, rows.size());
        // Column 2 holds the URL of each log row.
        assertEquals("report.grid.number.all", rows.get(0).get(2));
        assertEquals("120", rows.get(0).get(7));
    }

    @Test
    void listsTheReportLogsOfTheReportTypeWithAnEmptyUrlList() throws Exception {
        User user = signIn("log-typer", 1);
        insertLog(user, "report.grid.number.all", "POST", "2026-12-01 10:00:00", 120, 2048);
        insertLog(user, "settings.personnel.list", "GET", "2026-12-02 10:00:00", 30, 512);
        // Three logs fall inside the range, and the log type filter below must leave only the
        // report.grid one.
        insertLog(user, "report.scheduled", "POST", "2026-12-03 10:00:00", 40, 256);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("start", "0");
        form.add("length", "10");
        Context context = ContextManager.get();
        ContextManager.clear();
        ReportLogsReportRequest logsRequest = reportLogsRequestMapper.map(form);
        ContextManager.set(context);
        logsRequest.setTabName("all");
        logsRequest.setUsers(List.of(user.getUserId()));
        logsRequest.setViewerUserId(user.getUserId());
        logsRequest.setLogType(new ArrayList<>(List.of(1)));
        // An empty URL list must not filter everything out; the report.grid log still comes back,
        // so it acts as no URL filter.
        logsRequest.setUrl(List.of());

        ReportResponse report = reportLogsService.getReportLogs(logsRequest);

        assertEquals(1L, report.getRecordsTotal());
        assertEquals("report.grid.number.all", report.getData().get(0).get(2));
    }

    @Test
    void userNameSearchClosesEachParenthesisItOpens() {
        // The name search compares with COLLATE, which only SQL Server runs, so the clause is checked as text.
        ReportLogsReportRequest logsRequest = new ReportLogsReportRequest();
        // A leading "!" turns the term into NOT LIKE with the mark dropped, while "%" is passed
        // into the pattern unchanged.
        logsRequest.setUserSrc(List.of("Ann%", "!Bob"));

        String clause = new ReportLogsFilter().getClauseString(logsRequest).toString();

        assertTrue(clause.contains("FIRSTNAME LIKE 'Ann%'") && clause.contains("FIRSTNAME NOT LIKE 'Bob'"), clause);
        // Equal counts of "(" and ")" show that every group the clause opens is closed.
        assertEquals(clause.chars().filter(c -> c == '(').count(), clause.chars().filter(c -> c == ')').count(), clause);
    }

    @Test
    void aLaterDetailPageTakesTheNextRanks() {
        // The detail queries open with DECLARE, which only SQL Server runs, so the rank window is checked as text.
        ReportLogsReportNuxtRequest logsRequest = new ReportLogsReportNuxtRequest();
        // Page 2 of 25 covers ranks (2 - 1) × 25 + 1 = 26 to 2 × 25 = 50.
        logsRequest.setPage(2);
        logsRequest.setPerPage(25);
        logsRequest.setSort("-totalCount");
        logsRequest.setDetail("httpStatus");
        NamedParameterJdbcTemplate named = new NamedParameterJdbcTemplate(jdbcTemplate);
        // All five Nuxt repositories must build the same rank window; each is made directly on the
        // test jdbcTemplate, without Spring.
        List<Object> repositories = List.of(new CompanyReportLogsNuxtRepository(jdbcTemplate, named), new SiteReportLogsNuxtRepository(jdbcTemplate, named),
                new DepartmentReportLogsNuxtRepository(jdbcTemplate, named), new PersonReportLogsNuxtRepository(jdbcTemplate, named),
                new UrlReportLogsNuxtRepository(jdbcTemplate, named));

        repositories.forEach(repository -> {
            // detailQueryBuilder is reached through ReflectionTestUtils; casting its generic
            // result to Object makes String.valueOf use its Object overload rather than the char[]
            // one.
            String query = String.valueOf((Object) ReflectionTestUtils.invokeMethod(repository, "detailQueryBuilder", logsRequest));
            assertTrue(query.contains(" WHERE DENSERANK BETWEEN 26 AND 50"), query);
        });
    }

    @Test
    void storesStarlingLogsAndRefusesWrongCredentials() throws Exception {
        StarlingReportLogs first = new StarlingReportLogs();
        first.setUserName("starling-1");
        first.setUrl("starling.report");
        // The +03:00 offset means the stored LOGDATE must equal 07:00 UTC, three hours before the
        // local 10:00.
        first.setLogDate("2026-12-01T10:00:00+03:00");
        first.setResponse("{\"ok\":true}");
        first.setCompanyId(1);
        first.setSiteId(1);
        first.setDepartmentId(1);
        StarlingReportLogs second = new StarlingReportLogs();
        second.setUserName("starling-2");
        second.setUrl("starling.report");
        // This entry has no log date, and its response text is not JSON; the store must still
        // accept it.
        second.setResponse("not json");
        second.setCompanyId(1);
        second.setSiteId(1);
        second.setDepartmentId(1);

        // Both entries go in one call, and it must report success.
        assertTrue(reportLogsService.insertStarlingLogs(List.of(first, second)));

        List<java.util.Map<String, Object>> stored = jdbcTemplate.queryForList(
                "SELECT USERID, USERNAME, LOGDATE, RESPONSE, LENGTH FROM NewReportingLogs WHERE USERNAME LIKE 'starling-%' ORDER BY USERNAME");
        assertEquals(2, stored.size());
        // Valid JSON is stored as it came, while the non-JSON response of the second entry is
        // stored as null, and that entry's USERID is stored as 0.
        assertEquals("{\"ok\":true}", stored.get(0).get("RESPONSE"));
        assertEquals(java.sql.Timestamp.from(java.time.Instant.parse("2026-12-01T07:00:00Z")), stored.get(0).get("LOGDATE"));
        assertEquals(null, stored.get(1).get("RESPONSE"));
        assertEquals(0, ((Number) stored.get(1).get("USERID")).intValue());

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/report/get");
        request.addHeader("userName", "StarlingAdmin");
        request.addHeader("password", "wrong");
        // getStarlingLogs receives only the list, so the credential headers reach it through the
        // request bound to RequestContextHolder.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertEquals(400, starlingLogsController.getStarlingLogs(List.of(first)).getStatusCodeValue());
        // After the 400 the count stays at the two rows stored above, so refused credentials write
        // nothing.
        assertEquals(2, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM NewReportingLogs WHERE USERNAME LIKE 'starling-%'", Integer.class));
    }

    @Test
    void aValueFilterOnAnotherColumnLeavesTheLogListWorking() throws Exception {
        User user = signIn("log-filterer", 1);
        insertLog(user, "report.grid.number.all", "POST", "2026-12-01 10:00:00", 120, 2048);
        insertLog(user, "settings.personnel.list", "GET", "2026-12-02 10:00:00", 30, 512);
        ReportLogsReportRequest logsRequest = mapForm("all", user);
        // Filter 1 with 100 to 200 keeps only the 120 log, and adding a filter on column 3 must
        // not break the query, leaving one record.
        logsRequest.setValueFilters(List.of(ValueFilters.builder().id(1).min("100").max("200").build(),
                ValueFilters.builder().id(3).min("0").max("9").build()));

        ReportResponse report = reportLogsService.getReportLogs(logsRequest);

        assertEquals(1L, report.getRecordsTotal());
        assertEquals("report.grid.number.all", report.getData().get(0).get(2));
    }

    @Test
    void storesALargeStarlingBatchInStatementsWithinTheServersParameterLimit() {
        // SQL Server takes at most 2100 parameters a statement; H2 has no such limit, so the counts are checked.
        List<Integer> parameterCounts = new ArrayList<>();
        // The subclass records how many named parameters each update call binds, then lets the
        // real update run so the rows are still stored.
        NamedParameterJdbcTemplate counting = new NamedParameterJdbcTemplate(jdbcTemplate) {
            @Override
            public int update(String sql, SqlParameterSource parameters) {
                parameterCounts.add(parameters.getParameterNames().length);
                return super.update(sql, parameters);
            }
        };
        List<StarlingReportLogs> logs = new ArrayList<>();
        // The 130 rows are identical, so the check is only on how the repository splits them into
        // statements.
        for (int i = 0; i < 130; i++) {
            logs.add(StarlingReportLogs.builder().userName("starling-batch").url("starling.report").companyId(1).siteId(1).departmentId(1).build());
        }

        assertTrue(new ReportLogsRepository(jdbcTemplate, counting).insertStarlingLogs(logs));

        // Every statement must stay within 2100 parameters, and all 130 rows must be stored.
        assertTrue(parameterCounts.stream().allMatch(count -> count <= 2100), parameterCounts.toString());
        assertEquals(130, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM NewReportingLogs WHERE USERNAME = 'starling-batch'", Integer.class));
    }

    @Test
    void aUrlPageFilteredByOperationCountHoldsTheMatchingUrls() throws Exception {
        User user = signIn("url-pager", 1);
        insertLog(user, "a.once", "GET", "2026-12-01 10:00:00", 10, 10);
        // a.once is logged once and b.twice and c.twice twice each, so the count filter of 2 to 5
        // below keeps b and c.
        for (String url : List.of("b.twice", "b.twice", "c.twice", "c.twice")) {
            insertLog(user, url, "GET", "2026-12-02 10:00:00", 10, 10);
        }
        ReportLogsReportRequest logsRequest = mapForm("url", user);
        // With a page length of 1, sorted ascending on column 0, the page holds only b.twice,
        // while the record total must still count both matching URLs.
        logsRequest.setLength(1);
        logsRequest.setOrderColumnIndex(0);
        logsRequest.setOrderSortKeyword("asc");
        logsRequest.setValueFilters(List.of(ValueFilters.builder().id(2).min("2").max("5").build()));

        ReportResponse report = urlReportLogsService.getReportLogs(logsRequest);

        assertEquals(2L, report.getRecordsTotal());
        assertEquals(1, report.getData().size());
        assertEquals("b.twice", report.getData().get(0).get(0));
    }

    @Test
    void theUrlTotalsCountTheUsersOfTheUrlsAUserCountFilterKeeps() throws Exception {
        User first = signIn("url-user-1", 1);
        User second = signIn("url-user-2", 1);
        User third = signIn("url-user-3", 1);
        // shared.page has two users and single.page one, so a user-count filter of at least 2
        // keeps only shared.page, and its grand total at index 1 must be 2 users.
        insertLog(first, "shared.page", "GET", "2026-12-01 10:00:00", 10, 10);
        insertLog(second, "shared.page", "GET", "2026-12-01 11:00:00", 10, 10);
        insertLog(third, "single.page", "GET", "2026-12-01 12:00:00", 10, 10);
        ReportLogsReportRequest logsRequest = mapForm("url", first, second, third);
        logsRequest.setValueFilters(List.of(ValueFilters.builder().id(1).min("2").max("9").build()));

        ReportResponse report = urlReportLogsService.getReportLogs(logsRequest);

        assertEquals(1L, report.getRecordsTotal());
        assertEquals("2", report.getGrandTotals().get(1));
    }

    @Test
    void theShowAllPersonnelCountTakesTheUsersWithoutLogs() throws Exception {
        User idle = signIn("person-idle", 1);
        User active = signIn("person-active", 1);
        insertLog(active, "report.grid.number.all", "POST", "2026-12-01 10:00:00", 120, 2048);
        ReportLogsReportRequest logsRequest = mapForm("person", idle, active);
        // With showAllPersonnel on, the idle user with no logs must appear too, giving two rows
        // and a total of 2.
        logsRequest.setShowAllPersonnel(1);

        ReportResponse report = personReportLogsService.getReportLogs(logsRequest);

        assertEquals(2, report.getData().size());
        assertEquals(2L, report.getRecordsTotal());
    }

    /** Maps a plain December form with no user in the context (see the class comment) for these users. */
    private ReportLogsReportRequest mapForm(String tabName, User... users) throws Exception {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("start", "0");
        form.add("length", "10");
        Context context = ContextManager.get();
        ContextManager.clear();
        ReportLogsReportRequest logsRequest = reportLogsRequestMapper.map(form);
        ContextManager.set(context);
        logsRequest.setTabName(tabName);
        logsRequest.setUsers(Arrays.stream(users).map(User::getUserId).toList());
        // The viewer is taken from the saved context's user, the one signed in last, which need
        // not be among the listed users.
        logsRequest.setViewerUserId(context.getUser().getUserId());
        return logsRequest;
    }

    private void insertLog(User user, String url, String method, String logDate, int duration, int length) {
        // Every log gets the same fixed parameters, rights, status 200, API and timestamp, so only
        // user, URL, method, date, duration and length vary between rows; logDate is passed as
        // text for the database to convert.
        jdbcTemplate.update("INSERT INTO NewReportingLogs (USERID, USERNAME, PARAMETERS, URL, LOGDATE, RIGHTS, COMPANYID, SITEID, DEPARTMENTID, METHOD, URL_PARAM, DURATION, RESPONSE, HTTPSTATUS, IPADDRESS, LENGTH, API, TIMESTAMP) "
                + "VALUES (?, ?, '{\"top\":10}', ?, ?, '1 / 1', ?, ?, ?, ?, '', ?, '', '200', '10.0.0.1', ?, 'cs', 0)",
                user.getUserId(), user.getUserName(), url, logDate, user.getCompanyId(), user.getSiteId(), user.getDepartmentId(), method, duration, length);
    }
}
