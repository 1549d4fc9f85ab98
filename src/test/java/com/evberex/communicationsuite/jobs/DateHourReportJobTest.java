/*
 * Checks the SQL text that the date, time-interval and hour report repositories build from a
 * call-list request, and some private helpers of the matching report services. Each repository
 * check unwraps the Spring bean, calls a private builder by name through build, collapses
 * whitespace and then asserts on fragments of the query or on how often they occur. Each service
 * check calls value filtering, detail sorting or a whole report method on the unwrapped service,
 * and for whole reports runs it on a Mockito spy whose repositories are replaced by mocks. Tests
 * that need unit ids first call signIn from the support class. Private methods are reached only by
 * name strings, so renaming one fails here at run time, not at compile time.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateCompanyCallReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateDepartmentCallReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDateSiteCallReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalAllCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalCompanyCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalDepartmentCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalPersonCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.ITimeIntervalSiteCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportPersonRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.hour.IHourReportSiteRepository;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DateCompanyCallReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DateDepartmentCallReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DatePersonCallReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.date.DateSiteCallReportEntity;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateCompanyCallReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateDepartmentCallReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDatePersonCallReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.IDateSiteCallReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalCompanyCallService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalDepartmentCallService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalPersonCallService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.date.ITimeIntervalSiteCallService;
import com.evberex.communicationsuite.repositories.interfaces.ITimeDistributionUtilityRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.date.IDatePersonCallReportRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import org.mockito.Mockito;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Date reports (company by day). The query joins the SQL Server calendar table Dim_Date
 * (Dim_Date_Hour under a day), which the stand-in does not hold, so the test checks the query the
 * repository builds from the request: day or hour buckets, the company filter on each leg, the
 * direction and the busy cause codes.
 */
class DateHourReportJobTest extends JobTestSupport {

    /**
     * Injected beans may be proxies; every test passes them through build or AopTestUtils so that
     * private methods of the real class can be invoked.
     */
    @Autowired
    private IDateCompanyCallReportRepository repository;

    @Autowired
    private IDateDepartmentCallReportRepository departmentRepository;

    @Autowired
    private IDateSiteCallReportRepository siteRepository;

    @Autowired
    private ITimeIntervalAllCallRepository intervalAllRepository;

    @Autowired
    private ITimeIntervalPersonCallRepository intervalPersonRepository;

    @Autowired
    private ITimeIntervalDepartmentCallRepository intervalDepartmentRepository;

    @Autowired
    private ITimeIntervalSiteCallRepository intervalSiteRepository;

    @Autowired
    private ITimeIntervalCompanyCallRepository intervalCompanyRepository;

    @Autowired
    private IHourReportCompanyRepository hourCompanyRepository;

    @Autowired
    private IHourReportDepartmentRepository hourDepartmentRepository;

    @Autowired
    private IHourReportPersonRepository hourPersonRepository;

    @Autowired
    private IHourReportSiteRepository hourSiteRepository;

    /**
     * Always targets the company date repository's direction delegator; other repositories go
     * through build directly.
     */
    private String query(CallListReportRequest request) {
        return build(repository, "reportDirectionQueryDelegator", request);
    }

    /**
     * getTargetObject unwraps a Spring proxy, because the private method exists only on the target
     * class. String.valueOf turns a null result into the text "null" rather than throwing. Every
     * run of whitespace becomes one space, so a query spread as "SELECT\n    TOP 70" is matched as
     * "SELECT TOP 70" and assertions need not follow the builder's layout.
     */
    private static String build(Object repository, String method, Object... arguments) {
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, method, arguments)).replaceAll("\\s+", " ");
    }

    /**
     * Counts literal, non-overlapping occurrences. Pattern.quote stops brackets and parentheses in
     * part from acting as regex syntax. The limit -1 keeps trailing empty pieces, so a match at
     * the very end still counts: "xAyA" split on "A" gives x, y and an empty piece, so 3 - 1 = 2,
     * whereas the default split would drop the empty piece and return 1.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** A week of all directions with internal calls, one page of ten rows. */
    private static CallListReportRequest weekRequest() {
        // A fresh request on every call, because tests mutate it (unit lists, dates, direction)
        // and must not leak those changes into each other. Start 0 and length 10 give the ten-row
        // page that the TOP limit test multiplies by seven days.
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setStart(0);
        request.setLength(10);
        request.setDirection(0);
        request.setShowInternalCalls(true);
        request.setBusyArrayStr("17,21");
        return request;
    }

    @Test
    void companyByDateBuildsDayOrHourBucketsPerDirection() {
        User user = signIn("datejob", 1);
        // The company id comes from the Sites table through the signed-in user's site, so the
        // assertions below can name the exact id the builder must inline.
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setStart(0);
        request.setLength(50);
        request.setDirection(1);
        request.setBusyArrayStr("17,21");

        // Direction 1 builds only the leg the variable names outgoing; the assertion below checks
        // that the incoming calls table never appears.
        String outgoing = query(request);

        // ON 1=1 pairs every calendar row with every company row, so the day axis comes from the
        // calendar table rather than from the calls.
        assertTrue(outgoing.contains("FROM Dim_Date d JOIN company cp ON 1=1"), outgoing);
        // Only the date parts of the start and end reach the BETWEEN; the time of day is dropped
        // for daily buckets.
        assertTrue(outgoing.contains("WHERE (d.[Date] BETWEEN '2026-12-01' AND '2026-12-07')"), outgoing);
        assertTrue(outgoing.contains("oc.COMPANYID IN (" + companyId + ")"), outgoing);
        // The busy codes must be written into the SQL as a literal list; a leftover :busyCode
        // placeholder would mean the text was never substituted.
        assertTrue(outgoing.contains("IN (17,21)") && !outgoing.contains(":busyCode"), outgoing);
        assertFalse(outgoing.contains("Incomingcalls"), outgoing);

        // Switching to direction 0 and pulling the end into the start day makes the range shorter
        // than a day, which must switch the builder to hourly calendar rows.
        request.setDirection(0);
        request.setDateEnd("2026-12-01 18:00:00");
        String both = query(request);

        assertTrue(both.contains("FROM Dim_Date_Hour d") && both.contains("DATEADD(HOUR, 1, d.[Date])"), both);
        // With both directions, the company filter has to appear on the incoming alias and on the
        // outgoing alias, not on just one leg.
        assertTrue(both.contains("ic.COMPANYID IN (" + companyId + ")") && both.contains("oc.COMPANYID IN (" + companyId + ")"), both);
    }

    @Test
    void uniquePersonnelDateReportsLimitGroupedRowsNotSingleCalls() {
        User user = signIn("dateunique", 1);
        CallListReportRequest request = weekRequest();
        // One page of ten units over seven days: at most 70 grouped rows, however many calls.
        String top = "TOP " + 10 * 7;

        // Only one unit list is set at a time; each one is cleared before the next builder runs,
        // so every builder sees only its own filter.
        request.setCompanies(List.of(user.getCompanyId()));
        String company = build(repository, "uniquePersonnelQueryBuilder", request);
        request.setCompanies(null);
        request.setDepartments(List.of(user.getDepartmentId()));
        String department = build(departmentRepository, "uniquePersonnelQueryBuilder", request);
        request.setDepartments(null);
        request.setSites(List.of(user.getSiteId()));
        String site = build(siteRepository, "uniquePersonnelQueryBuilder", request);

        for (String built : List.of(company, department, site)) {
            // The limit must sit on the outer SELECT that follows the closing parenthesis of the
            // grouped subquery, where it caps grouped rows.
            assertTrue(built.contains(") SELECT " + top + " date,"), built);
            // Exactly one TOP means that no inner subquery limits individual calls before
            // grouping.
            assertEquals(1, count(built, "TOP "), built);
        }
    }

    @Test
    void uniquePersonnelDateReportsCountCallsByTheirOwnUnit() {
        User user = signIn("datefirst", 1);
        CallListReportRequest request = weekRequest();

        // The department and site builders get the same week request, each with only its own unit
        // filter.
        request.setDepartments(List.of(user.getDepartmentId()));
        String department = build(departmentRepository, "uniquePersonnelQueryBuilder", request);
        request.setDepartments(null);
        request.setSites(List.of(user.getSiteId()));
        String site = build(siteRepository, "uniquePersonnelQueryBuilder", request);

        // Outgoing and incoming legs each count a call once, on the first leg of the unit shown.
        assertEquals(2, count(department, "CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END AS callCount"), department);
        // Two occurrences means one per leg, and each leg reads the first-leg flag of the unit the
        // report groups by.
        assertEquals(2, count(site, "CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END AS callCount"), site);
        // Neither builder may fall back to the company flag, which would count a call under the
        // wrong unit.
        assertFalse(department.contains("COMPANY1ST") || site.contains("COMPANY1ST"), department + site);
    }

    @Test
    void siteByDateCountsReceivedInternalCallsAtTheReceivingSite() {
        User user = signIn("datesite", 1);
        CallListReportRequest request = weekRequest();
        // Direction 2 is the receiving side here; the assertions require the site join to run
        // through the end site of internal calls.
        request.setDirection(2);
        request.setSites(List.of(user.getSiteId()));

        String incoming = build(siteRepository, "reportDirectionQueryDelegator", request);

        assertTrue(incoming.contains("JOIN (SELECT DISTINCT ENDSITEID FROM Internalcalls inte1 WHERE"), incoming);
        // The distinct end sites from the subquery are joined to the site alias, so a site appears
        // when it received internal calls.
        assertTrue(incoming.contains(") intes ON si.SITEID = intes.ENDSITEID"), incoming);
        assertTrue(incoming.contains(" AND si.SITEID = inte.ENDSITEID"), incoming);
        // The starting site must never be referenced, on the subquery alias or on the row alias.
        assertFalse(incoming.contains("inte.STARTERSITEID") || incoming.contains("intes.STARTERSITEID"), incoming);
    }

    /** Daily buckets from 10 November to 10 December, so day 10 occurs in both months. */
    private static CallListReportRequest monthCrossingRequest() {
        // Reuses the week request with its page and filters and only widens the range, so that one
        // day number occurs in two months.
        CallListReportRequest request = weekRequest();
        request.setDateStart("2026-11-10 00:00:00");
        request.setDateEnd("2026-12-10 23:59:59");
        return request;
    }

    private List<String> timeIntervalQueries(CallListReportRequest request, int flag) {
        // The list order is fixed (all calls, person, department, site, company) because tests
        // pick queries by index. The flag goes to every reportBuilder as its second argument.
        return List.of(
                build(intervalAllRepository, "reportBuilder", request, flag),
                build(intervalPersonRepository, "reportBuilder", request, flag),
                build(intervalDepartmentRepository, "reportBuilder", request, flag),
                build(intervalSiteRepository, "reportBuilder", request, flag),
                build(intervalCompanyRepository, "reportBuilder", request, flag));
    }

    @Test
    void timeIntervalReportsKeepEqualDayNumbersOfDifferentMonthsApart() {
        signIn("intervaldays", 1);

        // Flag 2 is the one this test pairs with the daily, month-crossing request.
        for (String built : timeIntervalQueries(monthCrossingRequest(), 2)) {
            // Every window sum and ranking runs per date (YYYYMMDD) as well as per day number.
            assertTrue(built.contains("PARTITION BY YYYYMMDD, PREFIX"), built);
            // The text "PARTITION BY PREFIX" cannot match inside "PARTITION BY YYYYMMDD, PREFIX",
            // so a count of zero proves that no window partitions by day number alone.
            assertEquals(0, count(built, "PARTITION BY PREFIX"), built);
        }
    }

    @Test
    void timeIntervalTopListsNameTheLongestUnitsAndGroupTheRest() {
        signIn("intervaltop", 1);

        List<String> queries = timeIntervalQueries(monthCrossingRequest(), 2);
        // The report of all calls lists no units; the unit reports rank them by duration.
        for (String built : queries.subList(1, queries.size())) {
            assertTrue(built.contains("ORDER BY TOTALDURATION DESC) AS ROWNO"), built);
            // An ascending ranking would put the shortest units on top of the list; the check
            // rules it out explicitly.
            assertFalse(built.contains("ORDER BY TOTALDURATION) AS ROWNO"), built);
        }
    }

    @Test
    void monthlyTimeIntervalReportsListEmptyMonthsInCalendarOrder() {
        signIn("intervalmonths", 1);
        CallListReportRequest request = weekRequest();
        request.setDateStart("2026-01-15 00:00:00");
        // A range of nearly a year, built with flag 3, which this test uses for monthly buckets.
        request.setDateEnd("2026-12-14 23:59:59");

        List<String> queries = timeIntervalQueries(request, 3);

        // A month without calls has no PERIOD in the report's rows, so the month comes from the calendar.
        for (String built : List.of(queries.get(0), queries.get(2), queries.get(3), queries.get(4))) {
            // PERIOD is taken from the calendar's month column, so a month with no call rows still
            // gets its number.
            assertTrue(built.contains("SELECT DISTINCT Year, MonthName, DH.Month AS PERIOD,"), built);
            // endsWith requires the ORDER BY to close the query with nothing after it; trailing
            // whitespace would have become a space and failed this check.
            assertTrue(built.endsWith("ORDER BY Year asc, PERIOD asc"), built);
        }
        String person = queries.get(1);
        assertTrue(person.contains("SELECT DISTINCT Year, Month, MonthName, PERIOD,"), person);
        // The person query keeps Month and PERIOD as separate columns and orders by Month.
        assertTrue(person.endsWith("ORDER BY Year asc, Month asc"), person);
    }

    /** An hourly grid of the week in three columns, first page of ten units. */
    private static CallListReportRequest hourRequest(String displayType) {
        // Built on the week request, so the page size of ten and the other filters stay the same;
        // the display type picks which grid the delegators produce.
        CallListReportRequest request = weekRequest();
        request.setDisplayType(displayType);
        request.setHourList(List.of(8, 18, 23));
        return request;
    }

    @Test
    void hourAnswerStatusFaultRowsStayOnTheUnitsOfThePage() {
        User user = signIn("houranswer", 1);
        CallListReportRequest request = hourRequest("answer_status");
        // Only a company filter is set, yet all four hour repositories build from this request;
        // each is expected to restrict fault rows to its own unit table.
        request.setCompanies(List.of(user.getCompanyId()));

        String company = build(hourCompanyRepository, "reportDirectionQueryAnswerCodeDelegator", request);
        String department = build(hourDepartmentRepository, "reportDirectionQueryAnswerCodeDelegator", request);
        String person = build(hourPersonRepository, "reportDirectionQueryAnswerCodeDelegator", request);
        String site = build(hourSiteRepository, "reportDirectionQueryAnswerCodeDelegator", request);

        // \d+ accepts any numeric suffix on the temporary table name, so the check does not depend
        // on how that suffix is generated.
        assertTrue(Pattern.compile("WHERE \\(co\\.COMPANYID in \\(SELECT COMPANYID FROM #COMPANYR\\d+\\) AND ISFAULT = 1 AND ").matcher(company).find(), company);
        assertTrue(Pattern.compile("WHERE \\(co\\.DEPARTMENTID in \\(SELECT DEPARTMENTID FROM #DEPARTMENTR\\d+\\) AND ISFAULT = 1 AND ").matcher(department).find(), department);
        assertTrue(Pattern.compile("WHERE \\(co\\.USERID in \\(SELECT USERID FROM #USERR\\d+\\) AND ISFAULT = 1 AND ").matcher(person).find(), person);
        assertTrue(Pattern.compile("WHERE \\(co\\.SITEID in \\(SELECT SITEID FROM #SITER\\d+\\) AND ISFAULT = 1 AND ").matcher(site).find(), site);
        for (String built : List.of(company, department, person, site)) {
            // A fault condition opening the WHERE clause with no unit restriction before it would
            // count fault rows of every unit.
            assertFalse(built.contains("WHERE ( ISFAULT = 1 AND"), built);
        }
    }

    @Test
    void hourDepartmentDurationGridAppliesValueFilters() {
        User user = signIn("hourfilter", 1);
        CallListReportRequest request = hourRequest("duration");
        request.setDepartments(List.of(user.getDepartmentId()));
        // One value filter with bounds 60 and 600, given as strings as the builder expects. The
        // loop below builds the query for directions 0, 1 and 2.
        request.setValueFilters(List.of(ValueFilters.builder().id(1).min("60").max("600").build()));

        for (int direction = 0; direction <= 2; direction++) {
            request.setDirection(direction);
            String built = build(hourDepartmentRepository, "reportDirectionQueryDurationDelegator", request);

            // \S+ accepts whichever column the filter targets. The bounds must appear unquoted and
            // be applied to the outer derived table X before ORDER BY, so filtering acts on the
            // aggregated values.
            assertTrue(Pattern.compile("\\) X WHERE \\(\\S+ BETWEEN 60 AND 600 \\) ORDER BY").matcher(built).find(), built);
        }
    }

    /**
     * Service beans used by the filtering, sorting and whole-report checks; each is unwrapped
     * before reflective calls.
     */
    @Autowired private IDateCompanyCallReportService dateCompanyService;
    @Autowired private IDateDepartmentCallReportService dateDepartmentService;
    @Autowired private IDatePersonCallReportService datePersonService;
    @Autowired private IDateSiteCallReportService dateSiteService;
    @Autowired private ITimeIntervalCompanyCallService intervalCompanyService;
    @Autowired private ITimeIntervalDepartmentCallService intervalDepartmentService;
    @Autowired private ITimeIntervalPersonCallService intervalPersonService;
    @Autowired private ITimeIntervalSiteCallService intervalSiteService;

    /** The names of the units that a cost value filter of 0.5 to 1.5 keeps, of one cost 1.0 unit and one cost 2.0 unit. */
    private static List<Object> keptByCostFilter(Object service, int filterId, Object cheap, Object dear) {
        // Only the value filter is set on this request. Its bounds 0.5 and 1.5 are decimal
        // strings.
        CallListReportRequest request = new CallListReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().id(filterId).min("0.5").max("1.5").build()));
        // The entries sit in a mutable ArrayList in case applyValueFilters changes the list in
        // place. Each key names a unit and its value holds that unit's row.
        List<Map.Entry<Object, List<Object>>> entries = new ArrayList<>(List.of(Map.entry("cheap", List.of(cheap)), Map.entry("dear", List.of(dear))));
        List<Map.Entry<Object, List<Object>>> kept = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(service), "applyValueFilters", request, entries);
        // Keys come back in the order the filter keeps them. Cost 1.0 lies between 0.5 and 1.5 and
        // is kept; cost 2.0 lies above 1.5 and is dropped, so the expected result is only "cheap".
        return kept.stream().map(Map.Entry::getKey).toList();
    }

    @Test
    void dateReportsFilterCostByDecimalBounds() {
        // The filter id differs from service to service; each call passes the id this test pairs
        // with that service.
        assertEquals(List.of("cheap"), keptByCostFilter(dateCompanyService, 21,
                DateCompanyCallReportEntity.builder().sumCost(1.0).build(), DateCompanyCallReportEntity.builder().sumCost(2.0).build()));
        assertEquals(List.of("cheap"), keptByCostFilter(dateDepartmentService, 21,
                DateDepartmentCallReportEntity.builder().sumCost(1.0).build(), DateDepartmentCallReportEntity.builder().sumCost(2.0).build()));
        assertEquals(List.of("cheap"), keptByCostFilter(datePersonService, 18,
                DatePersonCallReportEntity.builder().sumCost(1.0).build(), DatePersonCallReportEntity.builder().sumCost(2.0).build()));
        assertEquals(List.of("cheap"), keptByCostFilter(dateSiteService, 20,
                DateSiteCallReportEntity.builder().sumCost(1.0).build(), DateSiteCallReportEntity.builder().sumCost(2.0).build()));
    }

    /** The first cell of each detail line after an ascending sort on the column. */
    private static List<String> sortedNames(Object service, int column, String... values) {
        // Each detail line has thirteen cells of "0". Cell 0 and the sort column both get the
        // value, so cell 0 shows where each line ended up after sorting.
        ArrayList<ArrayList<String>> lines = new ArrayList<>();
        for (String value : values) {
            ArrayList<String> line = new ArrayList<>(Collections.nCopies(13, "0"));
            line.set(0, value);
            line.set(column, value);
            lines.add(line);
        }
        // The sort runs on the unwrapped service, ascending, on the given column index.
        ArrayList<ArrayList<String>> sorted = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(service), "orderAndSortDetails", lines, column, "asc");
        return sorted.stream().map(line -> line.get(0)).toList();
    }

    @Test
    void timeIntervalDetailsSortRatiosAndDurationsByTheirValue() {
        for (Object service : List.of(intervalCompanyService, intervalDepartmentService, intervalSiteService)) {
            // As text, "10%" would come before "9%" because '1' is less than '9', so the expected
            // order shows the ratio is compared by number. Likewise "20" before "100" for
            // durations.
            assertEquals(List.of("9%", "10%"), sortedNames(service, 4, "10%", "9%"), service.toString());
            assertEquals(List.of("20", "100"), sortedNames(service, 11, "100", "20"), service.toString());
        }
        // The person service sorts the same kinds of values one column further left: 3 and 10
        // instead of 4 and 11.
        assertEquals(List.of("9%", "10%"), sortedNames(intervalPersonService, 3, "10%", "9%"));
        assertEquals(List.of("20", "100"), sortedNames(intervalPersonService, 10, "100", "20"));
    }

    @Test
    void hourGridAveragesTheHoursAfterTheLastBoundByTheirOwnCount() {
        User user = signIn("hourtrail", 1);
        CallListReportRequest request = hourRequest("count");
        request.setDepartments(List.of(user.getDepartmentId()));
        // Two bounds with special hours turned on, so the grid has a trailing column after the
        // last bound, which is the column checked below.
        request.setHourList(List.of(8, 18));
        request.setSpecialHours(true);

        // The count delegator builds the count grid, the one that holds the averaged column.
        String built = build(hourDepartmentRepository, "reportDirectionQueryCountDelegator", request);

        // [18-23] holds six hours.
        assertTrue(built.contains("AS FLOAT ) /6 as [18-23]"), built);
    }

    /** The grand totals of a date report of one unit with two periods, its rows served by the given repository. */
    private List<String> oneUnitTotals(Object service, String field, Object repository, String method, User user) {
        // A spy on the unwrapped target runs the real report code, while the fields set below
        // replace its collaborators.
        Object report = Mockito.spy((Object) AopTestUtils.getTargetObject(service));
        ITimeDistributionUtilityRepository dates = Mockito.mock(ITimeDistributionUtilityRepository.class);
        // The oldest and newest record dates enclose the week request, so the report sees the
        // whole range as covered by data.
        Mockito.when(dates.getOldestRecordDate(Mockito.any())).thenReturn("2026-12-01 00:00:00");
        Mockito.when(dates.getNewestRecordDate(Mockito.any())).thenReturn("2026-12-07 23:59:59");
        ReflectionTestUtils.setField(report, field, repository);
        ReflectionTestUtils.setField(report, "timeDistributionUtilityRepository", dates);
        // The call-table update service is a bare mock, so the report makes no real update calls.
        ReflectionTestUtils.setField(report, "updateCallTablesService", Mockito.mock(IUpdateCallTablesService.class));
        CallListReportRequest request = weekRequest();
        // The page length is set to zero and two decimal places are asked for, so totals print as
        // whole numbers like "25".
        request.setLength(0);
        request.setDigitsAfterFloatPoint(2);
        // Calls the private report method with the signed-in user and false, and returns only the
        // grand totals row.
        ReportResponse response = ReflectionTestUtils.invokeMethod(report, method, request, user, false);
        return response.getGrandTotals();
    }

    @Test
    void dateGrandTotalsAverageTheResponseAndUnansweredTimesOfThePeriods() {
        User user = signIn("avgunanswered", 1);
        // On one day one answered and one unanswered call averaging 10 seconds, on the next three of each
        // averaging 30: 100 seconds over 4 calls of each kind.
        IDatePersonCallReportRepository persons = Mockito.mock(IDatePersonCallReportRepository.class);
        // A plain mean of the two period averages, 10 and 30, would give 20. The expected 25 is
        // weighted by call count: (1×10 + 3×30) / 4 = 25.
        Mockito.when(persons.getCallList(Mockito.any())).thenReturn(List.of(period(1L, 10F), period(3L, 30F)));
        List<String> person = oneUnitTotals(datePersonService, "datePersonCallReportRepository", persons, "getPersonCalls", user);
        // In the person totals the answered average sits at index 8 and the unanswered average at
        // index 13.
        assertEquals(List.of("25", "25"), List.of(person.get(8), person.get(13)));

        IDateCompanyCallReportRepository companies = Mockito.mock(IDateCompanyCallReportRepository.class);
        // The company repository's getCallList takes a request and a boolean; the department and
        // site versions below take two arguments of any kind.
        Mockito.when(companies.getCallList(Mockito.any(), Mockito.anyBoolean())).thenReturn(List.of(companyPeriod(1L, 10D), companyPeriod(3L, 30D)));
        List<String> company = oneUnitTotals(dateCompanyService, "dateCompanyCallRepository", companies, "getCompanyCalls", user);
        // Company and department totals hold the two averages at indices 5 and 10.
        assertEquals(List.of("25", "25"), List.of(company.get(5), company.get(10)));

        IDateDepartmentCallReportRepository departments = Mockito.mock(IDateDepartmentCallReportRepository.class);
        Mockito.when(departments.getCallList(Mockito.any(), Mockito.any())).thenReturn(List.of(departmentPeriod(1L, 10D), departmentPeriod(3L, 30D)));
        List<String> department = oneUnitTotals(dateDepartmentService, "dateDepartmentCallRepository", departments, "getDepartmentCalls", user);
        assertEquals(List.of("25", "25"), List.of(department.get(5), department.get(10)));

        IDateSiteCallReportRepository sites = Mockito.mock(IDateSiteCallReportRepository.class);
        Mockito.when(sites.getCallList(Mockito.any(), Mockito.any())).thenReturn(List.of(sitePeriod(1L, 10L), sitePeriod(3L, 30L)));
        // Only index 5 is checked for sites, because the site entity built below carries no
        // unanswered average.
        assertEquals("25", oneUnitTotals(dateSiteService, "dateSiteCallRepository", sites, "getSiteCalls", user).get(5));
    }

    /**
     * One person period: callCount is twice calls, answered and unanswered each equal calls, and
     * the average fills both the answered and unanswered average fields. Every other count is
     * zero, so it cannot move the totals.
     */
    private static DatePersonCallReportEntity period(long calls, float average) {
        return DatePersonCallReportEntity.builder().name("Ayse").cost(0.0).duration(0L).callCount(2 * calls).unansweredCall(calls)
                .answer10CallSum((double) average).avgUnansweredDuration(average).answeredCall(calls).userUnansweredCall(0L).shortDurationCount(0L)
                .faultCount(0L).busyCount(0L).build();
    }

    /**
     * The company version also sets the call legs to twice calls and counts one unique person, so
     * both averages are weighted by calls as in the person case.
     */
    private static DateCompanyCallReportEntity companyPeriod(long calls, double average) {
        return DateCompanyCallReportEntity.builder().name("Acme").cost(0.0).duration(0L).callCount(2 * calls).callLeg(2 * calls).unansweredCall(calls)
                .answeredCall(calls).avgAnsweredTime(average).avgUnansweredTime(average).shortDurationCall(0L).userUnansweredCall(0L)
                .faultCount(0L).busyCount(0L).uniquePersonnelCountByCompany(1L).build();
    }

    /**
     * The department version keeps its averages in answer10CallSum and averageUnansweredTimeSum,
     * the fields its service reads.
     */
    private static DateDepartmentCallReportEntity departmentPeriod(long calls, double average) {
        return DateDepartmentCallReportEntity.builder().name("Sales").cost(0.0).duration(0L).callCount(2 * calls).callLeg(2 * calls).unansweredCall(calls)
                .answeredCall(calls).answer10CallSum(average).averageUnansweredTimeSum(average).shortDurationCount(0L).userUnansweredCall(0L)
                .faultCount(0L).busyCount(0L).uniquePersonnelCountByDepartment(1L).build();
    }

    /**
     * The site version has only the answered average, as a long, which matches the single total
     * checked for sites.
     */
    private static DateSiteCallReportEntity sitePeriod(long calls, long average) {
        return DateSiteCallReportEntity.builder().name("Ankara").cost(0.0).duration(0L).callCount(2 * calls).callLeg(2 * calls).unansweredCall(calls)
                .answeredCall(calls).answer10CallSum(average).shortDurationCount(0L).userUnansweredCall(0L)
                .faultCount(0L).busyCount(0L).uniquePersonnelCountBySite(1L).build();
    }

    /** A row of one unit for one month (or year) bucket, every count zero. */
    private static <T> T bucket(Class<T> type, String month, int year, int date) {
        // instantiateClass needs a no-argument constructor on the entity type.
        T row = org.springframework.beans.BeanUtils.instantiateClass(type);
        // doWithFields also visits superclass fields. Every field whose type is a Number subclass
        // gets that type's own static valueOf("0"), called by reflection, so Long fields get a
        // Long and Double fields get a Double. Primitive fields are not Number subclasses and keep
        // their default of zero.
        org.springframework.util.ReflectionUtils.doWithFields(type, field -> {
            if (Number.class.isAssignableFrom(field.getType()))
                ReflectionTestUtils.setField(row, field.getName(), ReflectionTestUtils.invokeMethod(field.getType(), "valueOf", "0"));
        });
        // Name, month, year and date are set after the zeroing. The year is stored as text and the
        // date as an int; year buckets pass the year itself as the date.
        ReflectionTestUtils.setField(row, "name", "Unit");
        ReflectionTestUtils.setField(row, "month", month);
        ReflectionTestUtils.setField(row, "year", String.valueOf(year));
        ReflectionTestUtils.setField(row, "date", date);
        return row;
    }

    /** The period labels of the detail rows of a Mondays-only date report over the range, its rows served as given. */
    private List<String> periodLabels(Object service, String field, Class<?> repository, String method, User user, String start, String end, List<?> rows) {
        // Same spy and mock setup as oneUnitTotals, with record dates wide enough to cover every
        // range used in the test.
        Object report = Mockito.spy((Object) AopTestUtils.getTargetObject(service));
        ITimeDistributionUtilityRepository dates = Mockito.mock(ITimeDistributionUtilityRepository.class);
        Mockito.when(dates.getOldestRecordDate(Mockito.any())).thenReturn("2025-01-01 00:00:00");
        Mockito.when(dates.getNewestRecordDate(Mockito.any())).thenReturn("2027-12-31 23:59:59");
        // A default Answer makes every repository method return the given rows whatever its
        // signature, so one helper serves all four repository interfaces.
        ReflectionTestUtils.setField(report, field, Mockito.mock(repository, invocation -> rows));
        ReflectionTestUtils.setField(report, "timeDistributionUtilityRepository", dates);
        ReflectionTestUtils.setField(report, "updateCallTablesService", Mockito.mock(IUpdateCallTablesService.class));
        CallListReportRequest request = weekRequest();
        request.setDateStart(start);
        request.setDateEnd(end);
        // Days set to 1 keeps the Mondays-only selection that the test's comment relies on.
        request.setDays(List.of(1));
        request.setDigitsAfterFloatPoint(2);
        ReportResponse response = ReflectionTestUtils.invokeMethod(report, method, request, user, false);
        // Reads the first row-detail group and takes cell 0, the period label, of each row; the
        // cast is unchecked.
        return ((List<List<String>>) response.getRowDetail().get(0)).stream().map(row -> row.get(0)).toList();
    }

    @Test
    void dateReportsLabelEachPeriodByItsOwnMonthOrYear() {
        User user = signIn("periodlabels", 1);
        // Mondays only: 29-30 November 2025 and 30-31 December 2025 hold none, so those periods have no row.
        List<Object[]> reports = List.of(
                new Object[] {dateCompanyService, "dateCompanyCallRepository", IDateCompanyCallReportRepository.class, "getCompanyCalls", DateCompanyCallReportEntity.class},
                new Object[] {dateDepartmentService, "dateDepartmentCallRepository", IDateDepartmentCallReportRepository.class, "getDepartmentCalls", DateDepartmentCallReportEntity.class},
                new Object[] {datePersonService, "datePersonCallReportRepository", IDatePersonCallReportRepository.class, "getPersonCalls", DatePersonCallReportEntity.class},
                new Object[] {dateSiteService, "dateSiteCallRepository", IDateSiteCallReportRepository.class, "getSiteCalls", DateSiteCallReportEntity.class});
        // Each entry holds the service, its repository field name, repository interface, report
        // method and entity type, in the order periodLabels and bucket take them.
        for (Object[] r : reports) {
            Class<?> type = (Class<?>) r[4];
            // The first bucket must be labelled with its own month name, not the month the range
            // starts in. With no day span its label begins with a space. The last bucket, cut
            // short by the range end, carries a day span before the month.
            assertEquals(List.of(" December, 2025", "1-10 January, 2026"), periodLabels(r[0], (String) r[1], (Class<?>) r[2], (String) r[3], user,
                    "2025-11-29 00:00:00", "2026-01-10 23:59:59", List.of(bucket(type, "December", 2025, 12), bucket(type, "January", 2026, 1))), type.getSimpleName());
            // Same check where the range starts late in a month; these labels have no comma
            // between month and year.
            assertEquals(List.of(" January 2026", "1-10 February 2026"), periodLabels(r[0], (String) r[1], (Class<?>) r[2], (String) r[3], user,
                    "2025-12-30 00:00:00", "2026-02-10 23:59:59", List.of(bucket(type, "January", 2026, 1), bucket(type, "February", 2026, 2))), type.getSimpleName());
            // A range of more than a year gives year buckets, built with "-" as the month; the
            // first shows only its year, and the last shows a month span before its year.
            assertEquals(List.of(" 2026", "January-March 2027"), periodLabels(r[0], (String) r[1], (Class<?>) r[2], (String) r[3], user,
                    "2025-12-30 00:00:00", "2027-03-10 23:59:59", List.of(bucket(type, "-", 2026, 2026), bucket(type, "-", 2027, 2027))), type.getSimpleName());
        }
    }

    @Test
    void timeIntervalDetailsSortDurationsOfAHundredHoursAndMoreByTheirValue() {
        for (Object service : List.of(intervalCompanyService, intervalDepartmentService, intervalSiteService)) {
            // As text, "100:00:00" would sort before "99:00:00" because '1' is less than '9', so
            // the expected order shows the hours are compared by value even with three digits. The
            // bare "0" must still sort first.
            assertEquals(List.of("0", "99:00:00", "100:00:00"), sortedNames(service, 11, "100:00:00", "0", "99:00:00"), service.toString());
        }
    }
}
