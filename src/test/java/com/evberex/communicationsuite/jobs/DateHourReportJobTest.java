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

/**
 * Job 20: date reports (company by day). The query joins the SQL Server calendar table Dim_Date
 * (Dim_Date_Hour under a day), which the stand-in does not hold, so the test checks the query the
 * repository builds from the request: day or hour buckets, the company filter on each leg, the
 * direction and the busy cause codes.
 */
class DateHourReportJobTest extends JobTestSupport {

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

    private String query(CallListReportRequest request) {
        return build(repository, "reportDirectionQueryDelegator", request);
    }

    private static String build(Object repository, String method, Object... arguments) {
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, method, arguments)).replaceAll("\\s+", " ");
    }

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** A week of all directions with internal calls, one page of ten rows. */
    private static CallListReportRequest weekRequest() {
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

        String outgoing = query(request);

        assertTrue(outgoing.contains("FROM Dim_Date d JOIN company cp ON 1=1"), outgoing);
        assertTrue(outgoing.contains("WHERE (d.[Date] BETWEEN '2026-12-01' AND '2026-12-07')"), outgoing);
        assertTrue(outgoing.contains("oc.COMPANYID IN (" + companyId + ")"), outgoing);
        assertTrue(outgoing.contains("IN (17,21)") && !outgoing.contains(":busyCode"), outgoing);
        assertFalse(outgoing.contains("Incomingcalls"), outgoing);

        request.setDirection(0);
        request.setDateEnd("2026-12-01 18:00:00");
        String both = query(request);

        assertTrue(both.contains("FROM Dim_Date_Hour d") && both.contains("DATEADD(HOUR, 1, d.[Date])"), both);
        assertTrue(both.contains("ic.COMPANYID IN (" + companyId + ")") && both.contains("oc.COMPANYID IN (" + companyId + ")"), both);
    }

    @Test
    void uniquePersonnelDateReportsLimitGroupedRowsNotSingleCalls() {
        User user = signIn("dateunique", 1);
        CallListReportRequest request = weekRequest();
        // One page of ten units over seven days: at most 70 grouped rows, however many calls.
        String top = "TOP " + 10 * 7;

        request.setCompanies(List.of(user.getCompanyId()));
        String company = build(repository, "uniquePersonnelQueryBuilder", request);
        request.setCompanies(null);
        request.setDepartments(List.of(user.getDepartmentId()));
        String department = build(departmentRepository, "uniquePersonnelQueryBuilder", request);
        request.setDepartments(null);
        request.setSites(List.of(user.getSiteId()));
        String site = build(siteRepository, "uniquePersonnelQueryBuilder", request);

        for (String built : List.of(company, department, site)) {
            assertTrue(built.contains(") SELECT " + top + " date,"), built);
            assertEquals(1, count(built, "TOP "), built);
        }
    }

    @Test
    void uniquePersonnelDateReportsCountCallsByTheirOwnUnit() {
        User user = signIn("datefirst", 1);
        CallListReportRequest request = weekRequest();

        request.setDepartments(List.of(user.getDepartmentId()));
        String department = build(departmentRepository, "uniquePersonnelQueryBuilder", request);
        request.setDepartments(null);
        request.setSites(List.of(user.getSiteId()));
        String site = build(siteRepository, "uniquePersonnelQueryBuilder", request);

        // Outgoing and incoming legs each count a call once, on the first leg of the unit shown.
        assertEquals(2, count(department, "CASE WHEN DEPARTMENT1ST = 1 THEN 1 ELSE 0 END AS callCount"), department);
        assertEquals(2, count(site, "CASE WHEN SITE1ST = 1 THEN 1 ELSE 0 END AS callCount"), site);
        assertFalse(department.contains("COMPANY1ST") || site.contains("COMPANY1ST"), department + site);
    }

    @Test
    void siteByDateCountsReceivedInternalCallsAtTheReceivingSite() {
        User user = signIn("datesite", 1);
        CallListReportRequest request = weekRequest();
        request.setDirection(2);
        request.setSites(List.of(user.getSiteId()));

        String incoming = build(siteRepository, "reportDirectionQueryDelegator", request);

        assertTrue(incoming.contains("JOIN (SELECT DISTINCT ENDSITEID FROM Internalcalls inte1 WHERE"), incoming);
        assertTrue(incoming.contains(") intes ON si.SITEID = intes.ENDSITEID"), incoming);
        assertTrue(incoming.contains(" AND si.SITEID = inte.ENDSITEID"), incoming);
        assertFalse(incoming.contains("inte.STARTERSITEID") || incoming.contains("intes.STARTERSITEID"), incoming);
    }

    /** Daily buckets from 10 November to 10 December, so day 10 occurs in both months. */
    private static CallListReportRequest monthCrossingRequest() {
        CallListReportRequest request = weekRequest();
        request.setDateStart("2026-11-10 00:00:00");
        request.setDateEnd("2026-12-10 23:59:59");
        return request;
    }

    private List<String> timeIntervalQueries(CallListReportRequest request, int flag) {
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

        for (String built : timeIntervalQueries(monthCrossingRequest(), 2)) {
            // Every window sum and ranking runs per date (YYYYMMDD) as well as per day number.
            assertTrue(built.contains("PARTITION BY YYYYMMDD, PREFIX"), built);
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
            assertFalse(built.contains("ORDER BY TOTALDURATION) AS ROWNO"), built);
        }
    }

    @Test
    void monthlyTimeIntervalReportsListEmptyMonthsInCalendarOrder() {
        signIn("intervalmonths", 1);
        CallListReportRequest request = weekRequest();
        request.setDateStart("2026-01-15 00:00:00");
        request.setDateEnd("2026-12-14 23:59:59");

        List<String> queries = timeIntervalQueries(request, 3);

        // A month without calls has no PERIOD in the report's rows, so the month comes from the calendar.
        for (String built : List.of(queries.get(0), queries.get(2), queries.get(3), queries.get(4))) {
            assertTrue(built.contains("SELECT DISTINCT Year, MonthName, DH.Month AS PERIOD,"), built);
            assertTrue(built.endsWith("ORDER BY Year asc, PERIOD asc"), built);
        }
        String person = queries.get(1);
        assertTrue(person.contains("SELECT DISTINCT Year, Month, MonthName, PERIOD,"), person);
        assertTrue(person.endsWith("ORDER BY Year asc, Month asc"), person);
    }

    /** An hourly grid of the week in three columns, first page of ten units. */
    private static CallListReportRequest hourRequest(String displayType) {
        CallListReportRequest request = weekRequest();
        request.setDisplayType(displayType);
        request.setHourList(List.of(8, 18, 23));
        return request;
    }

    @Test
    void hourAnswerStatusFaultRowsStayOnTheUnitsOfThePage() {
        User user = signIn("houranswer", 1);
        CallListReportRequest request = hourRequest("answer_status");
        request.setCompanies(List.of(user.getCompanyId()));

        String company = build(hourCompanyRepository, "reportDirectionQueryAnswerCodeDelegator", request);
        String department = build(hourDepartmentRepository, "reportDirectionQueryAnswerCodeDelegator", request);
        String person = build(hourPersonRepository, "reportDirectionQueryAnswerCodeDelegator", request);
        String site = build(hourSiteRepository, "reportDirectionQueryAnswerCodeDelegator", request);

        assertTrue(Pattern.compile("WHERE \\(co\\.COMPANYID in \\(SELECT COMPANYID FROM #COMPANYR\\d+\\) AND ISFAULT = 1 AND ").matcher(company).find(), company);
        assertTrue(Pattern.compile("WHERE \\(co\\.DEPARTMENTID in \\(SELECT DEPARTMENTID FROM #DEPARTMENTR\\d+\\) AND ISFAULT = 1 AND ").matcher(department).find(), department);
        assertTrue(Pattern.compile("WHERE \\(co\\.USERID in \\(SELECT USERID FROM #USERR\\d+\\) AND ISFAULT = 1 AND ").matcher(person).find(), person);
        assertTrue(Pattern.compile("WHERE \\(co\\.SITEID in \\(SELECT SITEID FROM #SITER\\d+\\) AND ISFAULT = 1 AND ").matcher(site).find(), site);
        for (String built : List.of(company, department, person, site)) {
            assertFalse(built.contains("WHERE ( ISFAULT = 1 AND"), built);
        }
    }

    @Test
    void hourDepartmentDurationGridAppliesValueFilters() {
        User user = signIn("hourfilter", 1);
        CallListReportRequest request = hourRequest("duration");
        request.setDepartments(List.of(user.getDepartmentId()));
        request.setValueFilters(List.of(ValueFilters.builder().id(1).min("60").max("600").build()));

        for (int direction = 0; direction <= 2; direction++) {
            request.setDirection(direction);
            String built = build(hourDepartmentRepository, "reportDirectionQueryDurationDelegator", request);

            assertTrue(Pattern.compile("\\) X WHERE \\(\\S+ BETWEEN 60 AND 600 \\) ORDER BY").matcher(built).find(), built);
        }
    }
}
