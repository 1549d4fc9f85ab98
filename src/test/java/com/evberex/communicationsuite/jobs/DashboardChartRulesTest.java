/*
 * Checks dashboard chart rules, mostly without running full reports. It covers the chart-token
 * gate of DirectionReportController, the sort column guard, the time buckets BarChartUtility
 * labels, and the text of statements that private query builders return when called through
 * ReflectionTestUtils. Most bar services are built by hand around Mockito repositories that answer
 * fixed rows, so the tests see how rows become series, labels and shares. A few unit chart tests
 * insert calls and run the repository queries themselves. One test swaps JWTUtil's signing key,
 * and @AfterEach puts the configured key back.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.dashboard.charts.DirectionReportController;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDirectionBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.ICompanyCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IDepartmentCauseCodeBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentFavouriteReportDateBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentFavouriteReportServerBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportCompanyListBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportDepartmentListBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportPersonListBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.sent.list.ISentReportSiteListBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallTypeReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICityReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICompanyReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDepartmentReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDirectionReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IPersonReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ISiteReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.JWTUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.repositories.dashboards.bar.DirectionBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IAllCauseCodeReportBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDepartmentBarBreakdownReportRepository;
import com.evberex.communicationsuite.services.dashboards.bar.AllCauseCodeReportBarService;
import com.evberex.communicationsuite.services.dashboards.bar.CompanyBarReportNuxtService;
import com.evberex.communicationsuite.services.dashboards.bar.CompanyBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.DepartmentBarBreakdownReportService;
import com.evberex.communicationsuite.services.dashboards.bar.DirectionBarReportService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsageResponse;
import com.evberex.communicationsuite.models.reports.charts.cost.CallNumberCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.repositories.dashboards.bar.bill.list.BillCompanyBreakdownBarReportRepository;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallNumberReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallNumberReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDurationReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDurationReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsSiteRepository;
import com.evberex.communicationsuite.services.dashboards.DashboardChartExportNuxtService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.CurrentUsageBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.bill.list.BillCompanyBreakdownBarReportService;
import com.evberex.communicationsuite.services.dashboards.bar.sent.list.SentFavoriteBarDateService;
import com.evberex.communicationsuite.services.dashboards.bar.sent.list.SentReportDepartmentListBarService;
import com.evberex.communicationsuite.services.dashboards.bar.travel.TravelSiteBarReportService;
import com.evberex.communicationsuite.services.dashboards.charts.CallNumberReportNuxtService;
import com.evberex.communicationsuite.services.dashboards.charts.CallNumberReportService;
import com.evberex.communicationsuite.services.dashboards.charts.DurationReportNuxtService;
import com.evberex.communicationsuite.services.dashboards.charts.DurationReportService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.ReportUtility;
import java.lang.reflect.Constructor;
import java.time.LocalDate;
import java.util.ArrayList;
import org.mockito.Mockito;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.causecode.IAllCauseCodeReportBarNuxtRepository;
import com.evberex.communicationsuite.services.dashboards.bar.causecode.AllCauseCodeReportBarNuxtService;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import org.mockito.ArgumentCaptor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Rules of the dashboard charts: the chart token gate, the sort column guard and the buckets a
 * custom period is drawn in.
 */
class DashboardChartRulesTest extends JobTestSupport {

    /**
     * The English messages bundle; expected labels and messages are looked up here rather than
     * written out.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

    @Autowired
    private DirectionReportController directionReportController;

    @Autowired
    private IDirectionReportRepository directionReportRepository;

    /**
     * The shared label builder; the hand-built services below are also given this instance.
     */
    @Autowired
    private BarChartUtility barChartUtility;

    /**
     * A request with no chart-token header must be answered with status 400 and a one-entry map
     * holding the token message, though the form holds nothing but unit_type.
     */
    @Test
    void aChartWithoutItsTokenIsRefused() {
        signIn("tokenless", 1);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("unit_type", "1");

        // A bare request with no header and no servlet path; nothing is bound to
        // RequestContextHolder in this test.
        ResponseEntity<?> response = AopTestUtils.<DirectionReportController>getTargetObject(directionReportController)
                .getGlobalDirectionData(form, new MockHttpServletRequest());

        assertEquals(400, response.getStatusCodeValue());
        assertEquals(Map.of("message", bundle.getString("Token_is_missing_or_expired")), response.getBody());
    }

    /**
     * A sort column holding a statement separator and more SQL must make the repository throw
     * IllegalArgumentException instead of returning rows.
     */
    @Test
    void aSortColumnThatIsNotANameNeverReachesTheSql() {
        signIn("sorter", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setUnitType(1);
        request.setSortCol("cost; DROP TABLE Users");

        assertThrows(IllegalArgumentException.class, () -> directionReportRepository.getGlobalDirectionCosts(request));
    }

    @Test
    void aCustomPeriodIsDrawnInHoursDaysMonthsOrYears() {
        signIn("bucketer", 1);

        // A span of two and a half hours is drawn in hours from the start hour: 10, 11, 12, 13.
        // The row at hour 12 therefore gets hour order 2, read after labels() has filled it in.
        BarChartReportEntity lateCall = entity(2026, 11, 3, 12);
        assertEquals(Arrays.asList(" 10:00", "11:00", "12:00", "13:00"), labels("2026-11-03 10:30:00", "2026-11-03 13:00:00", lateCall));
        assertEquals(2, lateCall.getHourOrder());

        // A span of nineteen days is drawn in days. The expected labels list only the two days
        // that have rows, and the row on the second of them gets day order 1.
        BarChartReportEntity secondDay = entity(2026, 11, 4, 9);
        assertEquals(Arrays.asList("3 November 2026", "4 November 2026"), labels("2026-11-01 00:00:00", "2026-11-20 00:00:00", entity(2026, 11, 3, 8), secondDay));
        assertEquals(1, secondDay.getOrderDays());

        // A span of about three and a half months is drawn in months. The row in the fourth month
        // gets month order 3, and its label is the only one with a day number.
        BarChartReportEntity february = entity(2026, 2, 10, 9);
        assertEquals(Arrays.asList(" November 2025", " December 2025", " January 2026", "14 February 2026"),
                labels("2025-11-01 00:00:00", "2026-02-15 00:00:00", february));
        assertEquals(3, february.getMonthOrder());

        // A span over two years is drawn in years, and the row in the third year gets year order
        // 2.
        BarChartReportEntity lastYear = entity(2026, 1, 1, 0);
        assertEquals(Arrays.asList("2024", "2025", "2026"), labels("2024-01-01 00:00:00", "2026-06-01 00:00:00", entity(2024, 5, 1, 0), lastYear));
        assertEquals(2, lastYear.getYearOrder());
    }

    @Autowired
    private IDirectionBarReportRepository directionBarReportRepository;

    @Autowired
    private IPersonBarReportNuxtRepository personBarReportNuxtRepository;

    /**
     * This repository and the two above are called only through their private queryBuilder, by way
     * of build().
     */
    @Autowired
    private ICompanyBarReportRepository companyBarReportRepository;

    /**
     * The bar chart statements are T-SQL that the stand-in can't run (ORDER BY in UNION ALL
     * members of derived tables with TOP), so these look at the SQL built from plain requests.
     */
    @Test
    void theBarChartsOfBothDirectionsOrOfValueFiltersBuildWholeStatements() {
        // The built text is passed as each assertion's message, so a failure prints the whole
        // statement.
        signIn("barbuilder", 1);

        // Both directions with details shown: the built statement must not mention
        // uniquePersonnalCountByOrg at all.
        CallListReportRequest directions = new CallListReportRequest();
        directions.setDirection(0);
        directions.setShowDetails(1);
        directions.setDateType(9);
        directions.setDateStart("2026-11-01 00:00:00");
        directions.setDateEnd("2026-11-30 23:59:59");
        String directionSql = build(directionBarReportRepository, directions);
        assertFalse(directionSql.contains("uniquePersonnalCountByOrg"), directionSql);

        CallListReportNuxtRequest people = new CallListReportNuxtRequest();
        people.setDirection(0);
        people.setDateType(9);
        people.setDateStart("2026-11-01 00:00:00");
        people.setDateEnd("2026-11-30 23:59:59");
        // (?s) lets .* cross line breaks. No member may end in DESC right before UNION ALL, nor
        // right before the derived table that is grouped.
        String peopleSql = build(personBarReportNuxtRepository, people);
        assertFalse(peopleSql.matches("(?s).*DESC\\s+UNION ALL.*"), peopleSql);
        assertFalse(peopleSql.matches("(?s).*DESC\\s+\\) A GROUP BY.*"), peopleSql);

        CallListReportRequest filtered = new CallListReportRequest();
        filtered.setDirection(1);
        filtered.setDateType(9);
        filtered.setDateStart("2026-11-01 00:00:00");
        filtered.setDateEnd("2026-11-30 23:59:59");
        filtered.setValueFilters(List.of(ValueFilters.builder().id(1).min("1").max("100").build()));
        // indexOf returns -1 when the text is absent, so the >= 0 check comes first. The
        // uniquePersonnalCountByOrg definition must precede addvaluefilter, and the summed alias
        // must not appear.
        String companySql = build(companyBarReportRepository, filtered);
        assertTrue(companySql.indexOf("uniquePersonnalCountByOrg AS") >= 0
                && companySql.indexOf("uniquePersonnalCountByOrg AS") < companySql.indexOf("addvaluefilter as"), companySql);
        assertFalse(companySql.contains("SUM(UNIQUEPERSONCOUNTBYORGANIZATION)   AS"), companySql);
    }

    /**
     * dateType 1 gives hourly bars and a thirty-day custom span gives daily bars. The window sum
     * must partition by year, month and day (plus the hour when hourly), so bars of the same hour
     * or day number on different dates are summed apart.
     */
    @Test
    void anHourOrDayBarSumsOnlyTheCallsOfItsOwnDate() {
        signIn("barbuilder", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setDateType(1);
        String hourly = build(companyBarReportRepository, request);
        assertTrue(hourly.contains("SUM(COUNT) OVER (PARTITION BY companyname, YEAR,MONTH,DAY,hours) COUNT"), hourly);

        request.setDateType(9);
        request.setDateStart("2026-11-15 00:00:00");
        request.setDateEnd("2026-12-14 23:59:59");
        String daily = build(companyBarReportRepository, request);
        assertTrue(daily.contains("SUM(COUNT) OVER (PARTITION BY companyname, YEAR,MONTH,DAY) COUNT"), daily);
    }

    /**
     * Calls the private queryBuilder on the unproxied repository with the arguments "COUNT", 0L
     * and false, and turns the returned StringBuilder into text for the string checks.
     */
    private static String build(Object repository, Object request) {
        return ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "queryBuilder",
                request, "COUNT", 0L, false).toString();
    }

    /**
     * Puts all rows into one group under the key "calls" and asks BarChartUtility for the labels
     * of a custom period; the utility also writes each row's hour, day, month or year order onto
     * it.
     */
    private List<String> labels(String start, String end, BarChartReportEntity... entities) {
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(9);
        request.setDateStart(start);
        request.setDateEnd(end);
        Map<Object, List<BarChartReportEntity>> grouped = new HashMap<>();
        grouped.put("calls", Arrays.asList(entities));
        return barChartUtility.prepareLabelList(request, bundle, grouped);
    }

    /**
     * Month, day and hour are shorts on the entity, hence the casts; minutes are left unset.
     */
    private static BarChartReportEntity entity(int year, int month, int day, int hour) {
        BarChartReportEntity entity = new BarChartReportEntity();
        entity.setYear(year);
        entity.setMonth((short) month);
        entity.setDay((short) day);
        entity.setHour((short) hour);
        return entity;
    }

    @Autowired
    private JWTUtil jwtUtil;

    /**
     * The trailing colon gives a default, so the field is injected even without the property.
     */
    @Value("${jwt.signing-key:}")
    private String configuredSigningKey;

    /**
     * Each token fails exactly one check: the first is signed with a separate random key, the
     * second expired a minute ago, and the third names a user other than the signed-in
     * tokenholder. Every one must get 400 and the token message.
     */
    @Test
    void aChartTokenOfAnotherKeyExpiredOrOfAnotherUserIsRefused() {
        signIn("tokenholder", 1);
        // The controller verifies with this key; the first token below is signed with a second,
        // unrelated key from another call.
        String signingKey = DashboardChartJobTest.testSigningKey();
        jwtUtil.setSigningKey(signingKey);
        List<String> tokens = List.of(
                DashboardChartJobTest.chartToken("tokenholder", 60_000, DashboardChartJobTest.testSigningKey()),
                DashboardChartJobTest.chartToken("tokenholder", -60_000, signingKey),
                DashboardChartJobTest.chartToken("someoneelse", 60_000, signingKey));
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("unit_type", "1");

        // A new request per token, so the header of one token never carries over into the next
        // check.
        for (String token : tokens) {
            MockHttpServletRequest httpRequest = new MockHttpServletRequest();
            httpRequest.addHeader("chart-token", token);
            ResponseEntity<?> response = AopTestUtils.<DirectionReportController>getTargetObject(directionReportController)
                    .getGlobalDirectionData(form, httpRequest);

            assertEquals(400, response.getStatusCodeValue());
            assertEquals(Map.of("message", bundle.getString("Token_is_missing_or_expired")), response.getBody());
        }
    }

    /**
     * Runs after every test; this class binds no request to RequestContextHolder, so only the key
     * needs restoring.
     */
    @AfterEach
    void restoreTheSigningKeySetting() {
        jwtUtil.setSigningKey(configuredSigningKey);
    }

    @Autowired
    private ICompanyCauseCodeBarRepository companyCauseCodeBarRepository;

    @Autowired
    private IDepartmentCauseCodeBarRepository departmentCauseCodeBarRepository;

    @Autowired
    private ISentReportDepartmentListBarRepository sentReportDepartmentListBarRepository;

    @Autowired
    private ISentFavouriteReportDateBarRepository sentFavouriteReportDateBarRepository;

    /**
     * The five repositories above are reached only through their private builders, by way of
     * ReflectionTestUtils.
     */
    @Autowired
    private ISentFavouriteReportServerBarRepository sentFavouriteReportServerBarRepository;

    /**
     * Value filter ids 1, 3 and 2 map to the incoming leg total, the outgoing leg total and a
     * share. The outgoing maximum is expected as 10000000, not the Integer.MAX_VALUE that was
     * sent.
     */
    @Test
    void aCauseCodeBarKeepsTheValueFilterRangeAndNeverDividesByZero() {
        signIn("causecoder", 1);
        CallListReportRequest request = causeCodeRequest(1);
        request.setValueFilters(List.of(ValueFilters.builder().id(1).min("10").max("50").build(),
                ValueFilters.builder().id(3).min("20").max(String.valueOf(Integer.MAX_VALUE)).build(),
                ValueFilters.builder().id(2).min("-10000000").max("40").build()));
        // Each pair holds a repository and the name of its private builder; both builders get the
        // same request.
        for (Object[] built : List.of(new Object[] {companyCauseCodeBarRepository, "reportBuilderBarChartCompany"},
                new Object[] {departmentCauseCodeBarRepository, "reportBuilderBarChartDepartment"})) {
            String sql = causeCodeSql(built[0], (String) built[1], request);
            assertTrue(sql.contains("INCOMINGTOTALLEGCOUNT >= 10 AND INCOMINGTOTALLEGCOUNT <= 50"), sql);
            assertTrue(sql.contains("OUTGOINGTOTALLEGCOUNT >= 20 AND OUTGOINGTOTALLEGCOUNT <= 10000000"), sql);
            // The share's denominator must go through the CASE on TOTALING. A bare cast of
            // TOTALING, which would divide by zero when it is 0, must not appear.
            assertTrue(sql.contains("cast(CASE WHEN TOTALING != 0 THEN TOTALING ELSE 1000 END as float) * 100 <= 40"), sql);
            assertFalse(sql.contains("cast(TOTALING as float)"), sql);
        }
    }

    /**
     * Order column index 8 with hourly bars: the incoming leg sum must partition by unit name,
     * year, month, day and hour, so the same hour on different days is summed apart.
     */
    @Test
    void aCauseCodeBarSortedByTheTotalShareSumsEachHourOfItsOwnDate() {
        signIn("causecoder", 1);
        CallListReportRequest request = causeCodeRequest(8);
        String company = causeCodeSql(companyCauseCodeBarRepository, "reportBuilderBarChartCompany", request);
        assertTrue(company.contains("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  COMPANYNAME, YEAR, MONTH, DAY, HOUR )"), company);
        String department = causeCodeSql(departmentCauseCodeBarRepository, "reportBuilderBarChartDepartment", request);
        assertTrue(department.contains("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY  DEPARTMENTNAME, YEAR, MONTH, DAY, HOUR )"), department);
    }

    /**
     * dateType 8 over a whole year: the department list bar must rank rows per year with
     * ROW_NUMBER and filter the summed total count, value filter id 8, with BETWEEN.
     */
    @Test
    void aSentReportBarOfAYearOrFilteredByTotalsBuildsAWholeStatement() {
        signIn("sentbarbuilder", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(8);
        request.setDateStart("2026-01-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setValueFilters(List.of(ValueFilters.builder().id(8).min("1").max("9").build()));
        String yearly = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(sentReportDepartmentListBarRepository),
                "reportBarChartBuilder", request, 0);
        assertTrue(yearly.contains("FROM ( SELECT *, ROW_NUMBER() OVER (PARTITION BY YEAR"), yearly);
        assertTrue(yearly.contains("(SUMOFTOTALCOUNT BETWEEN"), yearly);

        // With filter id 2, the date status builder's statement is split at each ")P " alias. 8
        // parts are expected, and every part but the last must mention SUMOFTOTALPENDING after its
        // last "SELECT * FROM", so the filter reaches each status subquery.
        request.setValueFilters(List.of(ValueFilters.builder().id(2).min("1").max("9").build()));
        String statuses = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(sentFavouriteReportDateBarRepository),
                "reportBuilderBarChartListDateStatusGroup", request).toString();
        String[] parts = statuses.split("\\)P ");
        assertEquals(8, parts.length, statuses);
        for (int i = 0; i < parts.length - 1; i++) {
            String inner = parts[i].substring(parts[i].lastIndexOf("SELECT * FROM"));
            assertTrue(inner.contains("SUMOFTOTALPENDING"), inner);
        }
    }

    /**
     * Filters id 2 (pending) and id 8 (error) must share one WHERE after the PPP alias, joined by
     * AND. The expected text keeps the builder's exact blanks, so changing the spacing there
     * breaks this check.
     */
    @Test
    void aSentReportStatusBarWithTwoValueFiltersJoinsThemUnderOneWhere() {
        signIn("statusbarfilters", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(8);
        request.setDateStart("2026-01-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setValueFilters(List.of(ValueFilters.builder().id(2).min("1").max("9").build(),
                ValueFilters.builder().id(8).min("0").max("3").build()));
        String statuses = ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(sentFavouriteReportServerBarRepository),
                "reportBuilderBarChartStatusGroup", request).toString();
        assertTrue(statuses.contains(")PPP  WHERE  (TOTALPENDING BETWEEN 1 AND 9)  AND  (TOTALERROR BETWEEN 0 AND 3) "), statuses);
    }

    /**
     * A direction 1, hourly (dateType 1) request over one day; the cause code tests differ only in
     * the order column index.
     */
    private static CallListReportRequest causeCodeRequest(int orderColumnIndex) {
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setDateType(1);
        request.setDateStart("2026-11-03 00:00:00");
        request.setDateEnd("2026-11-03 23:59:59");
        request.setOrderColumnIndex(orderColumnIndex);
        return request;
    }

    /**
     * Calls the named private builder on the unproxied repository with "company" as the second
     * argument for both repositories, and returns the built text.
     */
    private static String causeCodeSql(Object repository, String builder, CallListReportRequest request) {
        return ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(repository), builder,
                request, "company").toString();
    }

    @Autowired
    private ICompanyReportRepository companyReportRepository;

    @Autowired
    private IDepartmentReportRepository departmentReportRepository;

    @Autowired
    private IPersonReportRepository personReportRepository;

    @Autowired
    private ISiteReportRepository siteReportRepository;

    @Autowired
    private ICallTypeReportRepository callTypeReportRepository;

    /**
     * The unit repositories above run their queries on the test database; they are not called
     * through private builders.
     */
    @Autowired
    private ICityReportRepository cityReportRepository;

    /**
     * One call in each table for the same company, site, department and user. With direction 0,
     * unit type 4 and a cost sort, each unit chart must report 2 legs for that unit; the filters
     * pick this unit's row out of any others the chart lists.
     */
    @Test
    void aUnitChartOfBothDirectionsSumsTheOutgoingAndIncomingCallsOfEachUnit() {
        User user = signIn("bothways", 1);
        // The ids are read from the database so that the calls land on the user's default site and
        // department, and on the company that owns that site.
        Map<String, Object> unit = jdbcTemplate.queryForMap("SELECT s.COMPANYID, u.DEFAULTSITEID, u.DEFAULTDEPARTMENTID "
                + "FROM Users u JOIN Sites s ON s.SITEID = u.DEFAULTSITEID WHERE u.USERID = ?", user.getUserId());
        for (String table : List.of("Outgoingcalls", "Incomingcalls")) {
            jdbcTemplate.update("INSERT INTO " + table + " (USERID, COMPANYID, SITEID, STARTERSITEID, DEPARTMENTID, COST, DURATION, "
                    + "CALLTYPE, CALLDIRTYPE, COUNTRYCODE, AREACODE, STARTDATETIME, COMPANY1ST) VALUES (?, ?, ?, ?, ?, 2, 60, 1, 1, 90, '212', '2026-11-10 10:00:00', 1)",
                    user.getUserId(), unit.get("COMPANYID"), unit.get("DEFAULTSITEID"), unit.get("DEFAULTSITEID"), unit.get("DEFAULTDEPARTMENTID"));
        }
        CallListReportRequest request = chartRequest(0, 4, "cost");

        assertEquals(List.of(2L), companyReportRepository.getCompanyCosts(request).stream()
                .filter(row -> row.getCompanyId().equals(unit.get("COMPANYID"))).map(row -> row.getLegCount()).collect(Collectors.toList()));
        assertEquals(List.of(2L), departmentReportRepository.getDepartmentCosts(request).stream()
                .filter(row -> row.getDepartmentId().equals(unit.get("DEFAULTDEPARTMENTID"))).map(row -> row.getLegCount()).collect(Collectors.toList()));
        assertEquals(List.of(2L), siteReportRepository.getSiteCosts(request).stream()
                .filter(row -> row.getSiteId().equals(unit.get("DEFAULTSITEID"))).map(row -> row.getLegCount()).collect(Collectors.toList()));
        assertEquals(List.of(2L), personReportRepository.getPersonCosts(request).stream()
                .filter(row -> row.getUserId().equals(user.getUserId())).map(row -> row.getLegCount()).collect(Collectors.toList()));
    }

    /**
     * There are no assertions: each query must simply run without an exception for an unfiltered
     * unit type 0, a null unit type, and a callcount sort of direction 2 with unit type 1.
     */
    @Test
    void aChartOfAllUnitsOrOfAPersonSortedByCallCountRunsItsQuery() {
        User user = signIn("allunits", 1);
        for (CallListReportRequest request : List.of(chartRequest(1, 0, "cost"), chartRequest(1, null, "cost"), chartRequest(2, 1, "callcount"))) {
            request.setViewerUserId(user.getUserId());
            callTypeReportRepository.getCallTypeCosts(request);
            cityReportRepository.getCityCosts(request);
            directionReportRepository.getGlobalDirectionCosts(request);
        }
    }

    /**
     * A month-long custom period (dateType 9); direction and unit type may be null, as the
     * all-units test passes them.
     */
    private static CallListReportRequest chartRequest(Integer direction, Integer unitType, String sortCol) {
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(direction);
        request.setUnitType(unitType);
        request.setSortCol(sortCol);
        request.setDateType(9);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        return request;
    }

    @Autowired
    private DateTimeUtility dateTimeUtility;

    /**
     * The bar chart statements run on SQL Server only, so the rows a repository returns are handed
     * to the services here.
     */
    @Test
    void theOtherBarOfADurationChartSumsItsRawDurationsAndKeepsANamedRowWithoutACost() {
        User user = signIn("durationbars", 1);
        // Two Other rows (companyId -1) of 90 seconds each on the same day, and one named row of
        // 120 seconds on the next day, none of them with a cost.
        BarChartReportEntity firstOther = bar(entity(2026, 11, 3, 9), -1, null, 90L);
        BarChartReportEntity secondOther = bar(entity(2026, 11, 3, 15), -1, null, 90L);
        BarChartReportEntity named = bar(entity(2026, 11, 4, 9), 5, null, 120L);
        named.setCompanyName("Named");
        ICompanyBarReportRepository repository = Mockito.mock(ICompanyBarReportRepository.class);
        // Only the "duration" query is stubbed; any other call to this Mockito repository returns
        // Mockito's default answers.
        Mockito.when(repository.getCompanyCosts(Mockito.any(), Mockito.eq("duration"))).thenReturn(List.of(firstOther, secondOther, named));
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(9);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-20 00:00:00");
        // In the expected values, Other's bar is (90 + 90) / 60 = 3 minutes and the named row's
        // bar is 120 / 60 = 2, shown with two decimals.
        request.setDurationType(2);
        request.setDigitsAfterFloatPoint(2);

        // The plain service returns numbers, so Other's first bar is 3.0, while the Nuxt service
        // below returns text such as "3.00".
        BarReportResponse company = new CompanyBarReportService(barChartUtility, dateTimeUtility, repository).getCompanyDurationData(request, user);
        assertEquals(3.0, series(company, bundle.getString("Other")).getData().get(0));

        ICompanyBarReportNuxtRepository nuxtRepository = Mockito.mock(ICompanyBarReportNuxtRepository.class);
        Mockito.when(nuxtRepository.getCompanyCosts(Mockito.any(), Mockito.eq("duration"))).thenReturn(List.of(firstOther, secondOther, named));
        CallListReportNuxtRequest nuxtRequest = new CallListReportNuxtRequest();
        nuxtRequest.setDateType(9);
        nuxtRequest.setDateStart("2026-11-01 00:00:00");
        nuxtRequest.setDateEnd("2026-11-20 00:00:00");
        nuxtRequest.setDurationType(2);
        nuxtRequest.setDigitsAfterFloatPoint(2);
        BarReportResponse nuxt = new CompanyBarReportNuxtService(barChartUtility, dateTimeUtility, nuxtRepository).getCompanyDurationData(nuxtRequest, user);
        assertEquals("3.00", series(nuxt, bundle.getString("Other")).getData().get(0));
        // The named row has no cost and still gets its bar, on the second label, its own day.
        assertEquals("2.00", series(nuxt, "Named").getData().get(1));
    }

    /**
     * A custom span of a year and half a day must be drawn in months. Counting from the span's
     * first month, the row four months in lands at index 3 with its count of 4.
     */
    @Test
    void aCountBarOfARelativeSpanBetweenAYearAndALeapYearIsDrawnInMonths() {
        User user = signIn("yearcounter", 1);
        BarChartReportEntity february = bar(entity(2026, 2, 10, 9), 5, null, 0L);
        february.setCompanyName("Named");
        february.setCount(4);
        ICompanyBarReportRepository repository = Mockito.mock(ICompanyBarReportRepository.class);
        Mockito.when(repository.getCompanyCosts(Mockito.any(), Mockito.eq("COUNT"))).thenReturn(List.of(february));
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(9);
        request.setDateStart("2025-11-01 00:00:00");
        request.setDateEnd("2026-11-01 12:00:00");

        BarReportResponse response = new CompanyBarReportService(barChartUtility, dateTimeUtility, repository).getCompanyCountData(request, user);

        assertEquals(4, series(response, "Named").getData().get(3));
    }

    @Test
    void anOtherCostWithoutAValueAndARowWithoutADirectionStillDrawTheirBars() {
        User user = signIn("nullbars", 1);
        // Both Other rows fall on the same day of a nineteen-day span, so they share one daily
        // bar: the null cost adds nothing and the expected value is 2.5, not a failure.
        BarChartReportEntity costless = bar(entity(2026, 11, 3, 9), null, null, 0L);
        costless.setType("Other");
        BarChartReportEntity priced = bar(entity(2026, 11, 3, 10), null, "2.5", 0L);
        priced.setType("Other");
        IDepartmentBarBreakdownReportRepository breakdownRepository = Mockito.mock(IDepartmentBarBreakdownReportRepository.class);
        Mockito.when(breakdownRepository.getDepartmentCosts(Mockito.any(), Mockito.any())).thenReturn(List.of(costless, priced));
        CallListReportNuxtRequest nuxtRequest = new CallListReportNuxtRequest();
        nuxtRequest.setDateType(9);
        nuxtRequest.setDateStart("2026-11-01 00:00:00");
        nuxtRequest.setDateEnd("2026-11-20 00:00:00");
        nuxtRequest.setDigitsAfterFloatPoint(2);
        BarReportResponse breakdown = new DepartmentBarBreakdownReportService(barChartUtility, dateTimeUtility, breakdownRepository)
                .getDepartmentCostData(nuxtRequest, user);
        assertEquals(2.5, series(breakdown, bundle.getString("Other")).getData().get(0));

        // The same hour as firstOther, with a cost but no call direction; only the cost query
        // returns it, and it must still give one series.
        BarChartReportEntity directionless = bar(entity(2026, 11, 3, 9), null, "1.5", 0L);
        BarChartReportEntity firstOther = bar(entity(2026, 11, 3, 9), null, null, 0L);
        firstOther.setCallDirection("-1");
        firstOther.setCallCount(2);
        BarChartReportEntity secondOther = bar(entity(2026, 11, 4, 9), null, null, 0L);
        secondOther.setCallDirection("-1");
        secondOther.setCallCount(3);
        // DirectionBarReportRepository is a concrete class, so Mockito subclasses it. Each stubbed
        // column name answers its own rows, and the two Other rows keep their call counts 2 and 3
        // on their own days.
        DirectionBarReportRepository directionRepository = Mockito.mock(DirectionBarReportRepository.class);
        Mockito.when(directionRepository.getDirectionCosts(Mockito.any(), Mockito.eq("cost"))).thenReturn(List.of(directionless));
        Mockito.when(directionRepository.getDirectionCosts(Mockito.any(), Mockito.eq("callCount"))).thenReturn(List.of(firstOther, secondOther));
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(9);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-20 00:00:00");
        request.setDigitsAfterFloatPoint(2);
        DirectionBarReportService direction = new DirectionBarReportService(barChartUtility, dateTimeUtility, directionRepository);
        assertEquals(1, direction.getDirectionCostData(request, user).getSeries().size());
        assertEquals(Arrays.asList(2, 3), series(direction.getDirectionCallCountData(request, user), bundle.getString("Other")).getData());
    }

    /**
     * A to E have 3 calls each in hour 9, while Z has 1 in hour 9 and 10 in hour 10, a total of
     * 11. Z must lead, and the sixth series must be Other, after five named codes.
     */
    @Test
    void theCauseCodesOfACauseCodeBarAreRankedByTheirTotals() {
        User user = signIn("causeranker", 1);
        java.util.ArrayList<BarChartReportEntity> rows = new java.util.ArrayList<>();
        for (String code : List.of("A", "B", "C", "D", "E")) {
            rows.add(cause(code, 9, 3));
        }
        rows.add(cause("Z", 9, 1));
        rows.add(cause("Z", 10, 10));
        IAllCauseCodeReportBarRepository repository = Mockito.mock(IAllCauseCodeReportBarRepository.class);
        // The column index 1 stubbed here is the one passed to getCauseCodeTotalData below.
        Mockito.when(repository.getBarChart(Mockito.any(), Mockito.eq(1))).thenReturn(rows);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(9);
        request.setDateStart("2026-11-03 09:00:00");
        request.setDateEnd("2026-11-03 12:00:00");

        BarReportResponse response = new AllCauseCodeReportBarService(barChartUtility, dateTimeUtility, repository).getCauseCodeTotalData(request, user, 1);

        assertEquals("Z", response.getSeries().get(0).getName());
        assertEquals(bundle.getString("Other"), response.getSeries().get(5).getName());
    }

    /**
     * Sets company id, cost text and duration on a row from entity(); companyId -1 gives the rows
     * that the duration test expects under Other.
     */
    private static BarChartReportEntity bar(BarChartReportEntity entity, Integer companyId, String cost, Long duration) {
        entity.setCompanyId(companyId);
        entity.setCost(cost);
        entity.setDuration(duration);
        return entity;
    }

    /**
     * A cause code row on one fixed day at the given hour, with the given count.
     */
    private static BarChartReportEntity cause(String code, int hour, int count) {
        BarChartReportEntity entity = entity(2026, 11, 3, hour);
        entity.setCauseCodeWithFormat(code);
        entity.setCount(count);
        return entity;
    }

    /**
     * Returns the first series with the given name; orElseThrow fails the test with
     * NoSuchElementException when no series has it.
     */
    private static BarChartSeriesEntity series(BarReportResponse response, String name) {
        return response.getSeries().stream().filter(series -> name.equals(series.getName())).findFirst().orElseThrow();
    }

    @Autowired
    private ReportUtility reportUtility;

    @Autowired
    private PhoneNumberFormat phoneNumberFormat;

    @Autowired
    private IPermissionsRepository permissionsRepository;

    /**
     * The Spring-built service is used as it is; its line usage method is given the rows directly.
     */
    @Autowired
    private CurrentUsageBarReportService currentUsageBarReportService;

    /** A repository stand-in whose query answers the given rows. */
    private static <T> T answering(Class<T> repository, List<?> rows) {
        // The default answer returns the same list for every method and any arguments, so a
        // service that runs several queries sees the same rows each time.
        return Mockito.mock(repository, invocation -> rows);
    }

    /**
     * The service is built through its first public constructor, with a RETURNS_MOCKS mock for
     * each parameter type so that chained calls give mocks instead of null. A callcount sort must
     * make the export highlight sort column 1.
     */
    @Test
    void anExportSortedByCallCountHighlightsTheCallCountColumn() throws Exception {
        signIn("callcountexporter", 1);
        Constructor<?> constructor = DashboardChartExportNuxtService.class.getConstructors()[0];
        DashboardChartExportNuxtService export = (DashboardChartExportNuxtService) constructor.newInstance(
                Arrays.stream(constructor.getParameterTypes()).map(type -> Mockito.mock(type, Mockito.RETURNS_MOCKS)).toArray());
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDirection(1);
        request.setUnitType(2);
        request.setSortCol("callcount");
        request.setDateType(1);

        assertEquals(1, export.exportBarAndCharts(request, new HashMap<>()).getSortColumn());
    }

    /**
     * Office costs 3.0 of 4.0 and Lobby 1.0 of 4.0, so the labels must read 75% and 25% by cost
     * even though Lobby has three times the calls; the plain and Nuxt services must agree.
     */
    @Test
    void aPersonCostChartLabelsEachNumberWithItsShareOfTheCost() throws Exception {
        User user = signIn("numbercoster", 1);
        CallListReportNuxtRequest nuxtRequest = new CallListReportNuxtRequest();
        nuxtRequest.setDirection(1);
        nuxtRequest.setUnitType(1);
        nuxtRequest.setSortCol("cost");
        // The plain-request form of the same direction, unit type and sort as the Nuxt request.
        CallListReportRequest request = chartRequest(1, 1, "cost");

        List<Object> nuxtChart = new CallNumberReportNuxtService(reportUtility, phoneNumberFormat, permissionsRepository,
                answering(ICallNumberReportNuxtRepository.class, numberCosts())).getNumberData(nuxtRequest, user).getChartData();
        List<Object> chart = new CallNumberReportService(reportUtility, phoneNumberFormat, permissionsRepository,
                answering(ICallNumberReportRepository.class, numberCosts())).getNumberData(request, user).getChartData();

        for (List<Object> built : List.of(nuxtChart, chart)) {
            assertEquals("Office - 75%", ((List<?>) built.get(0)).get(0));
            assertEquals("Lobby - 25%", ((List<?>) built.get(1)).get(0));
        }
    }

    /**
     * Counts and costs are in opposite proportions (1:3 against 3:1), so labels built from counts
     * would read 25% and 75% instead.
     */
    private static List<CallNumberCost> numberCosts() {
        return List.of(CallNumberCost.builder().groupId("Office").count(1L).callCount(1L).duration(60L).cost(3.0).build(),
                CallNumberCost.builder().groupId("Lobby").count(3L).callCount(3L).duration(60L).cost(1.0).build());
    }

    /**
     * Two 20-minute calls differ only in answer code. The fifth table row, the open 9+ range, must
     * count 1 of them in both services, and the Nuxt page title must end with the Incoming label.
     */
    @Test
    void aDurationChartCountsMissedCallsOnlyInTheMissedRowAndTitlesIncomingCallsIncoming() throws Exception {
        User user = signIn("durationer", 1);
        CallListReportNuxtRequest nuxtRequest = new CallListReportNuxtRequest();
        nuxtRequest.setDirection(2);
        nuxtRequest.setUnitType(2);
        nuxtRequest.setSortCol("callleg");

        CostReportResponse nuxt = new DurationReportNuxtService(answering(IDurationReportNuxtRepository.class, durationCosts()), reportUtility)
                .getCallDurationData(nuxtRequest, user);
        CostReportResponse plain = new DurationReportService(answering(IDurationReportRepository.class, durationCosts()), reportUtility)
                .getCallDurationData(chartRequest(2, 2, "callleg"), user);

        for (CostReportResponse response : List.of(nuxt, plain)) {
            // Index 4 is the fifth table row; only its label and count are compared.
            List<?> openRange = (List<?>) response.getTableData().get(4);
            assertEquals(List.of("9+", 1L), openRange.subList(0, 2));
        }
        assertEquals(bundle.getString("Distribution_by_duration") + " - " + bundle.getString("Incoming"), nuxt.getPageTitle());
    }

    /**
     * Minute 0 with 30 seconds, plus two 20-minute rows of 1200 seconds each that differ only in
     * answer code.
     */
    private static List<DurationCost> durationCosts() {
        return List.of(DurationCost.builder().minute(0).count(1L).duration(30L).cost(0.0).answerCode(10).build(),
                DurationCost.builder().minute(20).count(1L).duration(1200L).cost(0.0).answerCode(10).build(),
                DurationCost.builder().minute(20).count(1L).duration(1200L).cost(0.0).answerCode(20).build());
    }

    /**
     * Values are placed by date. The two past dates fill the first series (5, and -1 shown as 0),
     * and the date three days ahead fills the second; each series holds null at the other dates.
     */
    @Test
    void aLineUsageChartKeepsEachValueUnderItsOwnDate() {
        signIn("lineuser", 1);
        // LocalDate.now() plus three days keeps the third date in the future whenever the test
        // runs.
        List<CurrentUsageResponse> usages = List.of(CurrentUsageResponse.builder().date("2026-01-05").domesticInternet(5).build(),
                CurrentUsageResponse.builder().date("2026-01-06").domesticInternet(-1).build(),
                CurrentUsageResponse.builder().date(LocalDate.now().plusDays(3).toString()).domesticInternet(8).build());

        BarReportResponse chart = currentUsageBarReportService.getLinesUsageInternet(BarReportResponse.builder().series(new ArrayList<>()).build(), usages);

        assertEquals(Arrays.asList(5, 0, null), chart.getSeries().get(0).getData());
        assertEquals(Arrays.asList(null, null, 8), chart.getSeries().get(1).getData());
    }

    /**
     * Three services get rows with missing fields and must still build. A sent row with no user
     * name gets the e-mail series, a line with no type is left out so only Other with 3 remains,
     * and a travel bar with no rows still gets its title.
     */
    @Test
    void aBarWithoutAUserNameALineTypeOrASortColumnStillBuilds() {
        User user = signIn("nullbarbuilder", 1);
        CallListReportRequest sent = new CallListReportRequest();
        sent.setDateType(9);
        sent.setDateStart("2026-11-03 10:30:00");
        sent.setDateEnd("2026-11-03 13:00:00");
        BarChartReportEntity unnamed = entity(2026, 11, 3, 12);
        unnamed.setCount(3);
        BarReportResponse sentBar = new SentFavoriteBarDateService(barChartUtility, dateTimeUtility,
                answering(ISentFavouriteReportDateBarRepository.class, List.of(unnamed))).getBarChartListDate(sent, user, 1);
        assertEquals("e-mail", sentBar.getSeries().get(0).getName());

        List<BarChartReportEntity> lines = List.of(BarChartReportEntity.builder().count(2).build(), BarChartReportEntity.builder().type("Other").count(3).build());
        List<CostReportResponse> lineCount = new BillCompanyBreakdownBarReportService(barChartUtility, dateTimeUtility,
                answering(BillCompanyBreakdownBarReportRepository.class, lines)).getLineCountBar(new BillListReportRequest(), user);
        assertEquals(List.of(List.of(bundle.getString("Other"), 3)), lineCount.get(0).getChartData());

        OrganizationGsm travels = new OrganizationGsm();
        travels.setDateType(5);
        BarReportResponse travelBar = new TravelSiteBarReportService(barChartUtility, answering(ITravelsSiteRepository.class, List.of()))
                .getTravelCountBar(travels, user);
        assertEquals(bundle.getString("travels_person_header_travel_count"), travelBar.getReportTitle());
    }

    /**
     * A custom span of a year and half a day for a sent department bar must keep a single series
     * named after the row's user name, with its count of 4 among the values.
     */
    @Test
    void aSentReportBarOfAYearAndHalfADayKeepsItsSeries() {
        User user = signIn("yearandhalfaday", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(9);
        request.setDateStart("2025-11-01 00:00:00");
        request.setDateEnd("2026-11-01 12:00:00");
        BarChartReportEntity sales = entity(2026, 2, 10, 9);
        sales.setUserName("Sales");
        sales.setCount(4);

        BarReportResponse bar = new SentReportDepartmentListBarService(barChartUtility, dateTimeUtility,
                answering(ISentReportDepartmentListBarRepository.class, List.of(sales))).getBarChart(request, user, 0);

        assertEquals(1, bar.getSeries().size());
        assertEquals("Sales", bar.getSeries().get(0).getName());
        assertTrue(bar.getSeries().get(0).getData().contains(4));
    }

    /**
     * BUSY has 1 call in hour 10 and 90 in hour 11, a total of 91, while C1 to C5 have 10 each in
     * hour 11. Ranking by the first hour alone would not put BUSY ahead, so BUSY leading shows the
     * ranking is by total.
     */
    @Test
    void aCauseCodeBarRanksTheCodesByTheirTotalNotByTheirFirstHour() {
        User user = signIn("causeranker", 1);
        CauseCodeReportRequest request = new CauseCodeReportRequest();
        request.setDateType(9);
        request.setDateStart("2026-11-03 10:30:00");
        request.setDateEnd("2026-11-03 13:00:00");
        List<BarChartReportEntity> rows = new ArrayList<>();
        for (String code : List.of("BUSY", "BUSY", "C1", "C2", "C3", "C4", "C5")) {
            // rows.isEmpty() is checked before the add, so only the first BUSY row goes to hour 10
            // with a count of 1.
            BarChartReportEntity row = entity(2026, 11, 3, rows.isEmpty() ? 10 : 11);
            row.setCauseCodeWithFormat(code);
            row.setCount(rows.isEmpty() ? 1 : code.equals("BUSY") ? 90 : 10);
            rows.add(row);
        }

        BarReportResponse bar = new AllCauseCodeReportBarNuxtService(barChartUtility, dateTimeUtility,
                answering(IAllCauseCodeReportBarNuxtRepository.class, rows)).getCauseCodeTotalData(request, user, 1);

        assertEquals("BUSY", bar.getSeries().get(0).getName());
    }

    @Autowired
    private ISentReportCompanyListBarRepository sentReportCompanyListBarRepository;

    @Autowired
    private ISentReportPersonListBarRepository sentReportPersonListBarRepository;

    @Autowired
    private ISentReportSiteListBarRepository sentReportSiteListBarRepository;

    /**
     * All four sent list bars, with a unit minimum, are built both without and with a total count
     * filter. The statement must close its derived tables straight after the last condition, so no
     * WHERE or AND is left with nothing after it.
     */
    @Test
    void aSentReportListBarWithAUnitBoundLeavesNoBareWhereOrAnd() {
        signIn("sentbarunit", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(8);
        request.setDateStart("2026-01-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setUnitMin("2");
        for (Object repository : List.of(sentReportCompanyListBarRepository, sentReportPersonListBarRepository, sentReportSiteListBarRepository, sentReportDepartmentListBarRepository)) {
            for (List<ValueFilters> filters : List.of(List.<ValueFilters>of(), List.of(ValueFilters.builder().id(8).min("1").max("9").build()))) {
                request.setValueFilters(filters);
                // The department bar binds the filter values under these names.
                String sql = ReflectionTestUtils.<String>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBarChartBuilder", request, 0)
                        .replace(":valueFilterMin0", "1").replace(":valueFilterMax0", "9");
                // Unfiltered, the C, D and E aliases must close with nothing between them;
                // filtered, the BETWEEN must sit just before E closes.
                assertTrue(sql.contains(filters.isEmpty() ? ")C)D  )E" : "(SUMOFTOTALCOUNT BETWEEN  1 AND 9)  )E"), sql);
            }
        }
    }

    @Autowired
    private IPropertiesRepository propertiesRepository;

    @Test
    @SuppressWarnings("unchecked")
    void anOutgoingDirectionBarReadsTheColumnsItsStatementSelectsAndKeepsItsDirection() {
        signIn("outgoingbar", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setShowDetails(0);
        request.setDateType(9);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        // A Mockito JdbcTemplate records the statement and the row mapper instead of running the
        // query.
        JdbcTemplate statements = Mockito.mock(JdbcTemplate.class);
        // Built by hand so that the repository gets the recording JdbcTemplate.
        new DirectionBarReportRepository(dateTimeUtility, propertiesRepository, statements).getDirectionCosts(request, "COUNT");
        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        // The double cast turns RowMapper.class into a Class of the generic type; it is unchecked,
        // hence the SuppressWarnings on the method.
        ArgumentCaptor<RowMapper<BarChartReportEntity>> mapper = ArgumentCaptor.forClass((Class<RowMapper<BarChartReportEntity>>) (Class<?>) RowMapper.class);
        // verify passes only if this query overload was called exactly once, and it captures that
        // call's SQL and mapper.
        Mockito.verify(statements).query(sql.capture(), Mockito.any(Object[].class), mapper.capture());

        // The stand-in can't run this T-SQL, so a row with just the columns of its outer select goes through the row mapper.
        String outer = sql.getValue().substring(sql.getValue().indexOf("END) AS CALLDIRTYPE,") + "END) AS CALLDIRTYPE,".length());
        // Keeps only the outer select list, up to its " FROM (".
        outer = outer.substring(0, outer.indexOf(" FROM ("));
        while (outer.contains("(")) {
            // Each pass removes the innermost parenthesised groups, so commas inside calls no
            // longer split columns: SUM(ISNULL(A,0)) AS X becomes SUM(ISNULL) AS X, then SUM AS X.
            outer = outer.replaceAll("\\([^()]*\\)", "");
        }
        // Every alias, the last word of its column, is given the constant 3, and CALLDIRTYPE is
        // given Outgoing. Quoting keeps each alias's case, so the mapper reads exactly the names
        // the statement selects.
        StringBuilder row = new StringBuilder("SELECT 'Outgoing' AS \"CALLDIRTYPE\"");
        for (String column : outer.split(",")) {
            String[] words = column.trim().split("\\s+");
            row.append(", 3 AS \"").append(words[words.length - 1]).append('"');
        }
        // Runs the constant row on the test database through the captured mapper.
        BarChartReportEntity bar = jdbcTemplate.query(row.toString(), mapper.getValue()).get(0);

        assertEquals("Outgoing", bar.getCallDirection());
        // The value 3 is expected from getUniquePersonnalCount, so the mapper must read one of the
        // aliases the statement actually selects into that field.
        assertEquals(Long.valueOf(3), bar.getUniquePersonnalCount());
        // The ranked and the dated selects give the persons column that the sums above them read,
        // and the ranked one, ordered inside a derived table, takes a TOP as SQL Server asks.
        assertTrue(sql.getValue().contains(" SELECT TOP 5  'Outgoing' AS CALLDIRTYPE, COUNT(DISTINCT USERID) AS UNIQUEPERSONCOUNTBYORGANIZATION, "), sql.getValue());
        assertTrue(sql.getValue().contains(" SELECT  'Outgoing' AS CALLDIRTYPE, COUNT(DISTINCT USERID) AS UNIQUEPERSONNELCOUNT, "), sql.getValue());
    }
}
