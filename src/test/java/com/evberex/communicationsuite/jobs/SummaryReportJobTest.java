/*
 * Exercises the summary report services and repositories in two ways: by running them against a
 * test database, and by checking the SQL text they generate when that SQL only runs on SQL Server.
 * Row-level tests sign in a user, insert call legs through insertCall or raw updates, and build a
 * request with map, listRequest or detailRequest. They then check the counts, totals and cell
 * positions that come back. Query-text tests reach non-public builders through build and assert on
 * fragments of the whitespace-collapsed result. The resolveDColumns tests give the repository a
 * Mockito NamedParameterJdbcTemplate and capture every SQL string sent to it.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryDepartmentCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.Breakdown;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCityCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryCompanyCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDateCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDepartmentCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryDepartmentCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteCallNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummarySiteCallRepository;
import com.evberex.communicationsuite.repositories.reports.grid.summary.SummaryAllCallNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.summary.SummaryCompanyDateReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.summary.SummaryDepartmentDateReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.summary.SummaryPersonCallNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.summary.SummaryPersonDateReportNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryAllCallService;
import com.evberex.communicationsuite.services.reports.grid.summary.SummaryCompanyCallNuxtService;
import com.evberex.communicationsuite.utilities.DateReportUtility;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;

import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Summary reports, the list of all calls with their totals. The form is mapped with no
 * user in the context (the mapper's company-name-trim lookup is a DECLARE batch that only SQL
 * Server runs) and the service under SummaryAllCallController is called. Outgoing calls are
 * listed: for direction 0 the list query puts ORDER BY inside each UNION ALL member, which H2
 * (and, as far as the grammar goes, SQL Server) rejects.
 */
class SummaryReportJobTest extends JobTestSupport {

    /**
     * Only used through map(), so it always runs with an empty context.
     */
    @Autowired
    private CallListReportRequestMapper mapper;

    @Autowired
    private ISummaryAllCallService summaryAllCallService;

    @Autowired
    private ISummaryCompanyCallNuxtRepository summaryCompanyCallNuxtRepository;

    @Autowired
    private ISummaryDepartmentCallRepository summaryDepartmentCallRepository;

    @Autowired
    private ISummaryDepartmentCallNuxtRepository summaryDepartmentCallNuxtRepository;

    @Autowired
    private ISummaryCityCallRepository summaryCityCallRepository;

    @Autowired
    private ISummaryDateCallRepository summaryDateCallRepository;

    @Autowired
    private ISummarySiteCallNuxtRepository summarySiteCallNuxtRepository;

    @Autowired
    private DateTimeUtility dateTimeUtility;

    @Autowired
    private DateReportUtility dateReportUtility;

    @Autowired
    private ReportUtility reportUtility;

    @Test
    void listsTheCallsOfTheRangeWithTheirTotals() throws Exception {
        // The user's company, site and department ids are copied into every leg by insertCall, so
        // request filters on these ids match the inserted rows.
        User user = signIn("summary-reader", 1);
        grant(user.getProfileId(), "phonebook", 7, 7);
        grant(user.getProfileId(), "call.note", 7, 7);
        // Only the two outgoing legs inside the range count. The durations are 65 + 55 = 120
        // seconds, which the assertion expects as "00:02:00" under duration_format 3. The costs
        // are 1.25 + 0.50 = 1.75.
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 65, "1.25");
        insertCall("Outgoingcalls", user, "2026-12-02 10:00:00", 55, "0.50");
        insertCall("Incomingcalls", user, "2026-12-02 11:00:00", 40, "0"); // other direction
        insertCall("Outgoingcalls", user, "2026-11-01 09:00:00", 999, "9"); // outside the range
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("direction", "1");
        form.add("duration_format", "3");
        form.add("start", "0");
        form.add("length", "10");
        // Users and viewer are set after mapping because the mapper only sees the form, not the
        // signed-in user.
        CallListReportRequest request = map(form);
        request.setUsers(java.util.List.of(user.getUserId()));
        request.setViewerUserId(user.getUserId());

        // Both boolean flags are false here and in the unknown-number test, so only this path of
        // getAllCalls is covered.
        ReportResponse report = summaryAllCallService.getAllCalls(request, user, false, false);

        // recordsTotal is 2, not 4: the incoming leg and the leg outside the range must both be
        // filtered out before counting.
        assertEquals(2L, report.getRecordsTotal());
        assertEquals("00:02:00", report.getGrandTotals().get(7));
        assertEquals("1.75", report.getGrandTotals().get(8));
        assertEquals(2, report.getData().size());
        // Column 2 of a data row carries the user name, so the single user's name appears in the
        // first row.
        assertEquals("summary-reader", report.getData().get(0).get(2));
    }

    /**
     * Restoring in finally puts the signed-in context back even if mapping throws. Without it,
     * later signIn-based steps in the same test would run with no context.
     */
    private CallListReportRequest map(LinkedMultiValueMap<String, String> form) throws Exception {
        Context context = ContextManager.get();
        ContextManager.clear();
        try {
            return mapper.map(form);
        } finally {
            ContextManager.set(context);
        }
    }

    private void insertCall(String table, User user, String start, int duration, String cost) {
        // Every column except the table, ids, start, duration and cost is a fixed literal. So
        // tests that need an unknown number or department change the row afterwards with an UPDATE
        // on USERID.
        jdbcTemplate.update("INSERT INTO " + table + " (USERID, COMPANYID, SITEID, DEPARTMENTID, EXT, TELNO, COUNTRYCODE, AREACODE, STARTDATETIME, DURATION, COST, CALLTYPE, CALLDIRTYPE, STATUS, LEGORDER, GROUPID, NOTEID) "
                + "VALUES (?, ?, ?, ?, '200', '5551234', 90, '212', ?, ?, ?, 2, 1, 1, 1, 0, 0)",
                user.getUserId(), user.getCompanyId(), user.getSiteId(), user.getDepartmentId(), start, duration, new java.math.BigDecimal(cost));
    }

    /** A mapped list request for the user's calls of December 2026 in one direction. */
    private CallListReportRequest listRequest(User user, String direction) throws Exception {
        // Unlike the first test's form, no duration_format is sent, so the mapper's default
        // applies.
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("date_start", "2026-12-01");
        form.add("date_end", "2026-12-31");
        form.add("direction", direction);
        form.add("start", "0");
        form.add("length", "10");
        CallListReportRequest request = map(form);
        request.setUsers(List.of(user.getUserId()));
        // The flag is forced off after mapping; the two trimming tests switch it back on after
        // calling this helper.
        request.setCompanyNameTrim(false);
        return request;
    }

    /** A Nuxt detail request for the user's company over the last quarter of 2026. */
    private static CallListReportNuxtRequest detailRequest(User user, int direction, String detail) {
        // sort is an empty string and not null, and only the first page of ten rows is asked for.
        // Callers may pass a null detail, as the unknown-site test does.
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-10-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setDateType(1);
        request.setTimeType(-1);
        request.setDirection(direction);
        request.setCompanies(List.of(user.getCompanyId()));
        request.setDetail(detail);
        request.setSort("");
        request.setPage(1);
        request.setPerPage(10);
        return request;
    }

    private static String build(Object repository, String method, Object... arguments) {
        // Spring may hand out a proxy around the repository. Unwrapping it lets
        // ReflectionTestUtils find the non-public builder method on the real object by name.
        Object target = AopTestUtils.getTargetObject(repository);
        // String.valueOf turns a null result into the text "null". Collapsing every run of
        // whitespace to one space lets contains() match fragments that span lines in the generated
        // SQL, for example "FROM Outgoingcalls oc1 WHERE".
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, method, arguments)).replaceAll("\\s+", " ");
    }

    @Test
    void customRateColumnOfTheCompanyTotalsIsAPercentage() throws Exception {
        User user = signIn("summary-rates", 1);
        // One leg costing 0.125 gives [cost]/[legCount] = 0.125 / 1 = 0.125, which the assertion
        // expects shown as "12.50%".
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 60, "0.125");
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setTimeType(-1);
        request.setDirection(1);
        request.setCompanies(List.of(user.getCompanyId()));
        request.setDigitsAfterFloatPoint(4);
        request.setCustomColumnNames(List.of("Cost per leg %"));
        request.setCustomFormulas(List.of("[cost]/[legCount]"));
        request.setCustomTotals(List.of(1));
        // The custom column filters must be transmuted before getTotal is called, since getTotal
        // reads the request they rewrite.
        new CallListUtil.CustomColumnBuilder(request, SummaryCompanyCallNuxtService.class).transmuteCustomColumnFilters();

        // Only the first optional grand total is checked, matching the single entry in
        // customTotals.
        assertEquals("12.50%", summaryCompanyCallNuxtRepository.getTotal(request).getGrandTotalOptional1());
    }

    @Test
    void callListWithoutASortKeepsTheDefaultOrder() {
        // The request is empty and the second argument null, so no sort key is present. The
        // expected clause keeps its leading space so it can follow other SQL text directly.
        assertEquals(" startdatetime desc", SummaryAllCallNuxtRepository.orderByClauseForListReport(new CallListReportNuxtRequest(), null).toString());
    }

    @Test
    void departmentTotalsOfAllDirectionsAddUpBothDirections() throws Exception {
        User user = signIn("summary-departments", 1);
        // Direction "0" in listRequest takes both tables: legs 65 + 40 = 105 seconds and 2 legs,
        // all in the user's single department.
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 65, "1.25");
        insertCall("Incomingcalls", user, "2026-12-02 11:00:00", 40, "0");

        List<SummaryDepartmentCallEntity> rows = summaryDepartmentCallRepository.getCallList(listRequest(user, "0"));

        assertEquals(1, rows.size());
        assertEquals(2L, rows.get(0).getLegCount());
        assertEquals(105L, rows.get(0).getDuration());
    }

    @Test
    void callsOfAnUnknownDepartmentAreListedWhenNamesAreTrimmed() throws Exception {
        User user = signIn("summary-trimmed", 1);
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 65, "1.25");
        // DEPARTMENTID -1 leaves the leg without a matching department. With trimming on, the row
        // must still come back, with a null name rather than being dropped.
        jdbcTemplate.update("UPDATE Outgoingcalls SET DEPARTMENTID = -1 WHERE USERID = ?", user.getUserId());
        CallListReportRequest request = listRequest(user, "1");
        request.setCompanyNameTrim(true);

        List<SummaryDepartmentCallEntity> rows = summaryDepartmentCallRepository.getCallList(request);

        assertEquals(1, rows.size());
        assertNull(rows.get(0).getName());
    }

    @Test
    void monthDetailOfCitiesCountsCallsByLegOrder() {
        User user = signIn("summary-city-calls", 1);
        // Only the generated text is checked; no rows are inserted, so the query is never run.
        String query = build(summaryCityCallRepository, "reportDetailQueryDelegator", detailRequest(user, 1, "months"));

        assertFalse(query.contains("LEGCOUNT = 1"), query);
    }

    @Test
    void monthDetailKeepsTheFilterValuesOfTheDistinctCitySubquery() {
        User user = signIn("summary-city-filter", 1);
        CallListReportNuxtRequest request = detailRequest(user, 1, "months");
        // The filter value has to reach the subquery aliased oc1, not only the outer query, or the
        // distinct city list would ignore it.
        request.setPbxCallId("local-7");

        String query = build(summaryCityCallRepository, "reportDetailQueryDelegator", request);

        assertTrue(query.contains("FROM Outgoingcalls oc1 WHERE") && query.contains("oc1.PBXCALLID LIKE 'local-7'"), query);
    }

    @Test
    void monthDetailCountsTheInternalLegsOfEachDepartment() {
        User user = signIn("summary-internal-legs", 1);
        // Direction 0 with internal calls shown makes the builder produce one internal branch
        // aliased ints and one aliased inte, and each must count its legs.
        CallListReportNuxtRequest request = detailRequest(user, 0, "months");
        request.setShowInternalCalls(true);

        String query = build(summaryDepartmentCallNuxtRepository, "reportDetailQueryDelegator", request);

        assertTrue(query.contains("COUNT(ints.ID) AS LEGCOUNT") && query.contains("COUNT(inte.ID) AS LEGCOUNT"), query);
    }

    @Test
    void quarterDetailGroupsOnlyBySelectedColumns() {
        User user = signIn("summary-quarters", 1);
        CallListReportNuxtRequest request = detailRequest(user, 1, "title");
        request.setDatePeriod("quarters");
        // busyArrayStr is set because the builder reads it for this detail, and "title" as detail
        // is combined with a quarters period.
        request.setBusyArrayStr("17");

        String query = build(summaryDateCallRepository, "reportBuilderForDatePeriodDetail", request);

        // the year is not selected for quarters, so no GROUP BY may name it
        assertFalse(query.contains(",YEAR "), query);
    }

    @Test
    void hourLabelsFollowTheOrderOfTheHourColumns() throws Exception {
        // Every queryForObject call returns "1, 2", the column list that the second query labels.
        // No database is touched.
        NamedParameterJdbcTemplate jdbc = Mockito.mock(NamedParameterJdbcTemplate.class);
        Mockito.when(jdbc.queryForObject(Mockito.anyString(), Mockito.any(SqlParameterSource.class), Mockito.eq(String.class))).thenReturn("1, 2");
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01");
        request.setDateEnd("2026-12-31");
        request.setDetail("hours");
        request.setCustomDateColumn("duration");
        // Index 1 ends at 12 and index 2 at 24. Hours past the last max fall outside both blocks.
        request.setBreakdownList(List.of(Breakdown.builder().index(1).max("12").title("Morning").build(),
                Breakdown.builder().index(2).max("24").title("Afternoon").build()));

        // resolveDColumns must send exactly two String queries. The second one, index 1, is the
        // label query checked below.
        new SummaryCompanyDateReportNuxtRepository(jdbc).resolveDColumns(request);

        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        Mockito.verify(jdbc, Mockito.times(2)).queryForObject(sql.capture(), Mockito.any(SqlParameterSource.class), Mockito.eq(String.class));
        String display = sql.getAllValues().get(1);
        // the raw columns come ordered by breakdown index, so the labels must be too
        assertTrue(display.contains("THEN '2' ELSE 'Other' END AS SortKey") && display.contains("WITHIN GROUP (ORDER BY SortKey)"), display);
    }

    @Test
    void callsOfAnUnknownSiteAreListedWhenNamesAreTrimmed() {
        User user = signIn("summary-unknown-site", 1);
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 65, "1.25"); // no starter site
        CallListReportNuxtRequest request = detailRequest(user, 1, null);
        request.setCompanyNameTrim(true);

        List<SummarySiteCallNuxtEntity> rows = summarySiteCallNuxtRepository.getCallList(request);

        assertEquals(1, rows.size());
        assertNull(rows.get(0).getOrganization().getText());
    }

    @Test
    void monthPivotKeepsPeriodsWithEqualTotalsApart() {
        User user = signIn("summary-pivot-rows", 1);
        CallListReportNuxtRequest request = detailRequest(user, 1, "months");
        request.setCustomDateColumn("callCount");

        // A null template is enough here too, since reportDirectionQueryDelegator only returns
        // text.
        String query = build(new SummaryDepartmentDateReportNuxtRepository(null), "reportDirectionQueryDelegator", request);

        // two months with the same duration, cost and legs must stay two rows for the department sums
        assertTrue(query.contains("ROW_NUMBER() OVER (ORDER BY (SELECT NULL)) AS PIVOTROWKEY ,CallMonth")
                && query.contains("LEGCOUNT, PIVOTROWKEY, ' + @Columns"), query);
    }

    @Test
    void weekdayColumnsAreNumberedLikeTheCalls() throws Exception {
        NamedParameterJdbcTemplate jdbc = Mockito.mock(NamedParameterJdbcTemplate.class);
        // Each of the two queries resolveDColumns sends is answered with the same "1, 2" list.
        Mockito.when(jdbc.queryForObject(Mockito.anyString(), Mockito.any(SqlParameterSource.class), Mockito.eq(String.class))).thenReturn("1, 2");
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01");
        request.setDateEnd("2026-12-31");
        request.setDetail("days");
        request.setCustomDateColumn("duration");

        new SummaryPersonDateReportNuxtRepository(jdbc).resolveDColumns(request);

        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        Mockito.verify(jdbc, Mockito.times(2)).queryForObject(sql.capture(), Mockito.any(SqlParameterSource.class), Mockito.eq(String.class));
        // the calls are numbered Monday first whatever the session's first weekday is
        sql.getAllValues().forEach(query -> assertTrue(query.contains("((DATEPART(WEEKDAY, Date) + @@DATEFIRST - 2) % 7 + 1)"), query));
    }

    @Test
    void outgoingCallsAfterTheLastHourBlockFallIntoOther() {
        User user = signIn("summary-late-hours", 1);
        CallListReportNuxtRequest request = detailRequest(user, 1, "hours");
        request.setCustomDateColumn("duration");
        // The single block ends at 18, so a leg at a later hour takes the ELSE branch and is
        // labelled 'Other'.
        request.setBreakdownList(List.of(Breakdown.builder().index(1).max("18").title("Day").build()));

        // The repository gets a null template because only the SQL text is built. Quotes appear
        // doubled in the expected fragment because the labels sit inside a string that is run as
        // dynamic SQL.
        String query = build(new SummaryPersonDateReportNuxtRepository(null), "reportDirectionQueryDelegator", request);

        assertTrue(query.contains("THEN ''1'' ELSE ''Other'' END AS CallHourOfDay"), query);
    }

    @Test
    void personDetailKeepsLegsWithoutAUser() {
        User user = signIn("summary-no-user", 1);
        JdbcTemplate jdbc = Mockito.mock(JdbcTemplate.class);
        // A Mockito mock returns null for object getters, 0 for numeric ones and false for
        // booleans, so the row mapper sees an all-empty leg.
        ResultSet row = Mockito.mock(ResultSet.class); // a leg whose USERID found no user: every column NULL
        // The stubbed query runs the mapper given as argument 1 once on the mocked row, so exactly
        // one mapped row reaches getCallDetail.
        Mockito.when(jdbc.query(Mockito.anyString(), Mockito.<RowMapper<Object>>any()))
                .thenAnswer(call -> List.of(call.<RowMapper<Object>>getArgument(1).mapRow(row, 0)));
        CallListReportNuxtRequest request = detailRequest(user, 1, "title");
        request.setDurationType(1);

        List<?> rows = new SummaryPersonCallNuxtRepository(jdbc, dateTimeUtility, dateReportUtility, reportUtility).getCallDetail(request);

        // One row back means the empty leg was neither dropped nor made the mapping fail.
        assertEquals(1, rows.size());
    }

    @Test
    void aCallOfAnUnknownNumberKeepsItsCellsUnderTheirHeaders() throws Exception {
        User user = signIn("summary-unknown-number", 1);
        grant(user.getProfileId(), "phonebook", 7, 7);
        grant(user.getProfileId(), "call.note", 7, 7);
        insertCall("Outgoingcalls", user, "2026-12-01 09:00:00", 65, "1.25");
        // The number parts are blanked after the insert, so the leg has no resolvable number.
        jdbcTemplate.update("UPDATE Outgoingcalls SET TELNO = '', COUNTRYCODE = 0, AREACODE = '0' WHERE USERID = ?", user.getUserId());
        CallListReportRequest request = listRequest(user, "1");
        request.setViewerUserId(user.getUserId());

        ReportResponse report = summaryAllCallService.getAllCalls(request, user, false, false);

        // the number cell stays in place, so call type, duration and cost stay under their headers
        List<String> row = report.getData().get(0);
        // A missing number cell would shift the row left and make it shorter than the header list.
        assertEquals(report.getHeaders().size(), row.size());
        // Cells 5 and 6 carry the unknown-number placeholders, and cell 8 stays the cost.
        assertEquals(List.of("Unknown telno", "Unknown"), row.subList(5, 7));
        assertEquals("1.25", row.get(8));
    }

    @Autowired
    private ISummarySiteCallRepository summarySiteCallRepository;

    @Test
    void siteListSortedByCostStartsWithTheCostliestSite() {
        User cheap = signIn("summary-site-a", 1);
        User dear = signIn("summary-site-b", 1);
        // Only five columns are filled, with costs 1 and 5 on the two users' sites and no USERID.
        // A site-level list therefore has to group on STARTERSITEID alone.
        jdbcTemplate.update("INSERT INTO Outgoingcalls (STARTERSITEID, STARTDATETIME, DURATION, COST, STATUS) VALUES (?, '2026-12-01 09:00:00', 60, 1, 1), (?, '2026-12-01 09:00:00', 60, 5, 1)",
                cheap.getSiteId(), dear.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(1);
        request.setStart(0);
        // A page length of 1 with order column 4 descending returns just the top row, so the list
        // must hold only the site whose cost is 5.
        request.setLength(1);
        request.setOrderColumnIndex(4);
        request.setOrderSortKeyword("desc");
        request.setCompanyNameTrim(false);

        assertEquals(List.of(dear.getSiteId()), summarySiteCallRepository.getCallList(request).stream().map(SummarySiteCallEntity::getSiteId).toList());
    }
}
