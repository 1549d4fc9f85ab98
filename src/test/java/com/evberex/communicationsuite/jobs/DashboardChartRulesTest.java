package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.dashboard.charts.DirectionReportController;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.ICompanyBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDirectionBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IPersonBarReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDirectionReportRepository;
import com.evberex.communicationsuite.utilities.BarChartUtility;
import com.evberex.communicationsuite.utilities.JWTUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the dashboard charts: the chart token gate, the sort column guard and the buckets a
 * custom period is drawn in.
 */
class DashboardChartRulesTest extends JobTestSupport {

    private final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));

    @Autowired
    private DirectionReportController directionReportController;

    @Autowired
    private IDirectionReportRepository directionReportRepository;

    @Autowired
    private BarChartUtility barChartUtility;

    @Test
    void aChartWithoutItsTokenIsRefused() {
        signIn("tokenless", 1);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("unit_type", "1");

        ResponseEntity<?> response = AopTestUtils.<DirectionReportController>getTargetObject(directionReportController)
                .getGlobalDirectionData(form, new MockHttpServletRequest());

        assertEquals(400, response.getStatusCodeValue());
        assertEquals(Map.of("message", bundle.getString("Token_is_missing_or_expired")), response.getBody());
    }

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

        BarChartReportEntity lateCall = entity(2026, 11, 3, 12);
        assertEquals(Arrays.asList(" 10:00", "11:00", "12:00", "13:00"), labels("2026-11-03 10:30:00", "2026-11-03 13:00:00", lateCall));
        assertEquals(2, lateCall.getHourOrder());

        BarChartReportEntity secondDay = entity(2026, 11, 4, 9);
        assertEquals(Arrays.asList("3 November 2026", "4 November 2026"), labels("2026-11-01 00:00:00", "2026-11-20 00:00:00", entity(2026, 11, 3, 8), secondDay));
        assertEquals(1, secondDay.getOrderDays());

        BarChartReportEntity february = entity(2026, 2, 10, 9);
        assertEquals(Arrays.asList(" November 2025", " December 2025", " January 2026", "14 February 2026"),
                labels("2025-11-01 00:00:00", "2026-02-15 00:00:00", february));
        assertEquals(3, february.getMonthOrder());

        BarChartReportEntity lastYear = entity(2026, 1, 1, 0);
        assertEquals(Arrays.asList("2024", "2025", "2026"), labels("2024-01-01 00:00:00", "2026-06-01 00:00:00", entity(2024, 5, 1, 0), lastYear));
        assertEquals(2, lastYear.getYearOrder());
    }

    @Autowired
    private IDirectionBarReportRepository directionBarReportRepository;

    @Autowired
    private IPersonBarReportNuxtRepository personBarReportNuxtRepository;

    @Autowired
    private ICompanyBarReportRepository companyBarReportRepository;

    /**
     * The bar chart statements are T-SQL that the stand-in can't run (ORDER BY in UNION ALL
     * members of derived tables with TOP), so these look at the SQL built from plain requests.
     */
    @Test
    void theBarChartsOfBothDirectionsOrOfValueFiltersBuildWholeStatements() {
        signIn("barbuilder", 1);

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
        String peopleSql = build(personBarReportNuxtRepository, people);
        assertFalse(peopleSql.matches("(?s).*DESC\\s+UNION ALL.*"), peopleSql);
        assertFalse(peopleSql.matches("(?s).*DESC\\s+\\) A GROUP BY.*"), peopleSql);

        CallListReportRequest filtered = new CallListReportRequest();
        filtered.setDirection(1);
        filtered.setDateType(9);
        filtered.setDateStart("2026-11-01 00:00:00");
        filtered.setDateEnd("2026-11-30 23:59:59");
        filtered.setValueFilters(List.of(ValueFilters.builder().id(1).min("1").max("100").build()));
        String companySql = build(companyBarReportRepository, filtered);
        assertTrue(companySql.indexOf("uniquePersonnalCountByOrg AS") >= 0
                && companySql.indexOf("uniquePersonnalCountByOrg AS") < companySql.indexOf("addvaluefilter as"), companySql);
        assertFalse(companySql.contains("SUM(UNIQUEPERSONCOUNTBYORGANIZATION)   AS"), companySql);
    }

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

    private static String build(Object repository, Object request) {
        return ReflectionTestUtils.<StringBuilder>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "queryBuilder",
                request, "COUNT", 0L, false).toString();
    }

    private List<String> labels(String start, String end, BarChartReportEntity... entities) {
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(9);
        request.setDateStart(start);
        request.setDateEnd(end);
        Map<Object, List<BarChartReportEntity>> grouped = new HashMap<>();
        grouped.put("calls", Arrays.asList(entities));
        return barChartUtility.prepareLabelList(request, bundle, grouped);
    }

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

    @Value("${jwt.signing-key:}")
    private String configuredSigningKey;

    @Test
    void aChartTokenOfAnotherKeyExpiredOrOfAnotherUserIsRefused() {
        signIn("tokenholder", 1);
        String signingKey = DashboardChartJobTest.testSigningKey();
        jwtUtil.setSigningKey(signingKey);
        List<String> tokens = List.of(
                DashboardChartJobTest.chartToken("tokenholder", 60_000, DashboardChartJobTest.testSigningKey()),
                DashboardChartJobTest.chartToken("tokenholder", -60_000, signingKey),
                DashboardChartJobTest.chartToken("someoneelse", 60_000, signingKey));
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("unit_type", "1");

        for (String token : tokens) {
            MockHttpServletRequest httpRequest = new MockHttpServletRequest();
            httpRequest.addHeader("chart-token", token);
            ResponseEntity<?> response = AopTestUtils.<DirectionReportController>getTargetObject(directionReportController)
                    .getGlobalDirectionData(form, httpRequest);

            assertEquals(400, response.getStatusCodeValue());
            assertEquals(Map.of("message", bundle.getString("Token_is_missing_or_expired")), response.getBody());
        }
    }

    @AfterEach
    void restoreTheSigningKeySetting() {
        jwtUtil.setSigningKey(configuredSigningKey);
    }
}
