/*
 * Runs the dashboard chart controllers and repositories against call rows inserted into the test
 * database, and checks the slices, table rows and leg counts they return. The controller tests
 * need their steps in a fixed order: sign in, insert calls, grant report.chart.content, seed the
 * companyTrimWithPageId cache, install a fresh signing key in JWTUtil, then bind a request
 * carrying a chart-token header to RequestContextHolder before calling the unproxied controller.
 * The repository tests skip the controllers and check that one outgoing and one incoming call,
 * asked for with direction 0, come back as one row of 2 legs. The key and the thread-bound request
 * are shared state, so they are reset after each test.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.dashboard.charts.CallTypeReportController;
import com.evberex.communicationsuite.controllers.dashboard.charts.DirectionReportController;
import com.evberex.communicationsuite.models.entities.reports.LocationReportEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CallTypeCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.charts.cost.DirectionCost;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallTypeReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICallTypeReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICityReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICityReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICountryReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ICountryReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.IDirectionReportRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportNuxtRepository;
import com.evberex.communicationsuite.utilities.JWTUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Dashboard charts, through the call direction pie: the outgoing calls of the period
 * grouped by direction, each slice labelled with its share of the call legs. The controllers
 * answer only with a chart token of the signed-in user, checked with the signing key setting. The
 * sign-in service that issues it is not rebuilt: the test sets a random signing key of its own for
 * the test only and signs the chart token for the signed-in user. The request mapper's company name
 * trimming is a DECLARE batch that only SQL Server runs, so its answer is given in the program's cache.
 */
class DashboardChartJobTest extends JobTestSupport {

    /**
     * Each test unwraps this bean with AopTestUtils.getTargetObject, so the method runs on the
     * target object rather than through its Spring proxy.
     */
    @Autowired
    private DirectionReportController directionReportController;

    /**
     * A shared Spring bean whose signing key the tests overwrite; restoreTheSigningKeySetting puts
     * the configured key back, or later tests would verify tokens against a random key.
     */
    @Autowired
    private JWTUtil jwtUtil;

    /**
     * The trailing colon gives the placeholder a default, so the field is injected even when
     * jwt.signing-key is not set.
     */
    @Value("${jwt.signing-key:}")
    private String configuredSigningKey;

    /**
     * Holds the companyTrimWithPageId cache that the tests write into; a key must be spelled as
     * userId_<id>_pageId_<page>, or the cached answer is not found.
     */
    @Autowired
    @Qualifier("Guava10MinCacheManager")
    private CacheManager cacheManager;

    /**
     * Four calls fall in the period: three of direction 3 (60 + 120 + 30 = 210 seconds, cost 1.5 +
     * 3.0 + 0.5 = 5.00) and one of direction 4. The slices are therefore 3 of 4 legs = 75% and 1
     * of 4 = 25%.
     */
    @Test
    void buildsTheDirectionPieFromTheCallsOfThePeriod() throws Exception {
        User user = signIn("chartviewer", 1);
        insertCall(user, 3, "2026-11-02 09:00:00", 60, 1.5);
        insertCall(user, 3, "2026-11-03 10:00:00", 120, 3.0);
        insertCall(user, 3, "2026-11-04 11:00:00", 30, 0.5);
        insertCall(user, 4, "2026-11-05 12:00:00", 600, 20.0);
        // Dated after date_end, so the period filter must leave it out; if it were counted, the
        // International slice would hold 2 legs.
        insertCall(user, 4, "2026-12-05 12:00:00", 600, 20.0);
        // decimal 2 is what makes the cost read "5.00"; sort_col callleg orders the slices by leg
        // count.
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("direction", "1");
        form.add("unit_type", "1");
        form.add("sort_col", "callleg");
        form.add("duration_format", "1");
        form.add("decimal", "2");
        form.add("date_start", "2026-11-01 00:00:00");
        form.add("date_end", "2026-11-30 23:59:59");
        grant(user.getProfileId(), "report.chart.content", 1, 0);
        // The page id is the servlet path without its leading slash and with each slash turned
        // into a dot, the same rule chartRequest applies to any path.
        cacheManager.getCache("companyTrimWithPageId").put("userId_" + user.getUserId() + "_pageId_report.chart.direction.get", false);
        // A new key for this test, installed before the token is signed so that the controller
        // verifies with the same key.
        String signingKey = testSigningKey();
        jwtUtil.setSigningKey(signingKey);
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("POST", "/report/chart/direction/get");
        // MockHttpServletRequest does not derive the servlet path from the URI, so it is set to
        // match the page id seeded above.
        httpRequest.setServletPath("/report/chart/direction/get");
        // 60_000 ms makes the token valid for one minute from now, long enough for the call below.
        httpRequest.addHeader("chart-token", chartToken(user.getUserName(), 60_000, signingKey));
        // Binds the request to the current thread so that code reading RequestContextHolder sees
        // the same header as the parameter; it is cleared in @AfterEach.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(httpRequest));

        // getBody is cast because the response body is not typed as CostReportResponse at this
        // call site.
        CostReportResponse response = (CostReportResponse) AopTestUtils.<DirectionReportController>getTargetObject(directionReportController)
                .getGlobalDirectionData(form, httpRequest).getBody();

        // Labels are localised, so the expected text is read from the English messages bundle
        // instead of being written out.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        // The Other slice is still listed, with 0 legs and 0%, even though no call falls in it.
        assertEquals(Arrays.asList(
                Arrays.asList(bundle.getString("GSM") + " - 75%", 3L),
                Arrays.asList(bundle.getString("International") + " - 25%", 1L),
                Arrays.asList(bundle.getString("Other") + " - 0%", 0L)), response.getChartData());
        // Columns of the first table row: the label, the leg count, the total duration as text (60
        // + 120 + 30 = 210 with duration_format 1), then the cost summed to 5.0 and printed with
        // two decimals.
        List<?> gsmRow = (List<?>) response.getTableData().get(0);
        assertEquals(Arrays.asList(bundle.getString("GSM"), 3L, "210"), gsmRow.subList(0, 3));
        assertEquals("5.00", gsmRow.get(3));
        assertNull(response.getOtherTable());
    }

    /**
     * Fills the user's company, site and department so that unit filters find the call; STATUS,
     * LEGORDER and USER1ST are set to 1 on every inserted row.
     */
    private void insertCall(User user, int direction, String start, long duration, double cost) {
        jdbcTemplate.update("INSERT INTO Outgoingcalls (USERID, COMPANYID, SITEID, DEPARTMENTID, CALLDIRTYPE, STARTDATETIME, DURATION, COST, STATUS, LEGORDER, USER1ST) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, 1, 1)", user.getUserId(), user.getCompanyId(), user.getSiteId(), user.getDepartmentId(), direction, start, duration, cost);
    }

    /** A random signing key in the Base64 form of jwt.signing-key, for one test only. */
    static String testSigningKey() {
        // 32 random bytes give the 256-bit key that HS256 takes; each call yields a different key,
        // so a token signed with one call's key fails against another's.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** A chart token as the sign-in service signs it, with the claims ChartReportsUtil verifies: user name and expiry. */
    static String chartToken(String userName, long validForMillis, String signingKey) {
        Date now = new Date();
        // The expiry is the issued-at time plus validForMillis, so a negative value gives a token
        // that has already expired. This jjwt signWith overload takes the key as Base64 text, the
        // form testSigningKey returns.
        return Jwts.builder().claim("username", userName).setIssuedAt(now).setExpiration(new Date(now.getTime() + validForMillis))
                .signWith(SignatureAlgorithm.HS256, signingKey).compact();
    }

    /**
     * Runs after every test, failed ones included, so neither the swapped key nor the thread-bound
     * request reaches a later test.
     */
    @AfterEach
    void restoreTheSigningKeySetting() {
        jwtUtil.setSigningKey(configuredSigningKey);
        RequestContextHolder.resetRequestAttributes();
    }

    @Autowired
    private CallTypeReportController callTypeReportController;

    /**
     * With unit_type 0, a single call must fill 100% of both the direction pie and the call type
     * pie. insertCall writes no CALLTYPE, and the call type slice is expected under Undefined.
     */
    @Test
    void chartsTheAllUnitTypeWithoutACallCount() throws Exception {
        User user = signIn("allunitviewer", 1);
        insertCall(user, 3, "2026-11-02 09:00:00", 60, 1.5);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("direction", "1");
        form.add("unit_type", "0");
        form.add("sort_col", "callleg");
        form.add("duration_format", "1");
        form.add("decimal", "2");
        form.add("date_start", "2026-11-01 00:00:00");
        form.add("date_end", "2026-11-30 23:59:59");
        grant(user.getProfileId(), "report.chart.content", 1, 0);
        String signingKey = testSigningKey();
        jwtUtil.setSigningKey(signingKey);

        // Each controller gets its own request from chartRequest, which also rebinds
        // RequestContextHolder, so the second call replaces the first binding.
        CostReportResponse direction = (CostReportResponse) AopTestUtils.<DirectionReportController>getTargetObject(directionReportController)
                .getGlobalDirectionData(form, chartRequest(user, "/report/chart/direction/get", signingKey)).getBody();
        CostReportResponse callType = (CostReportResponse) AopTestUtils.<CallTypeReportController>getTargetObject(callTypeReportController)
                .getCallCostData(form, chartRequest(user, "/report/chart/call/type/get", signingKey)).getBody();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        assertEquals(Arrays.asList(bundle.getString("GSM") + " - 100%", 1L), direction.getChartData().get(0));
        assertEquals(Arrays.asList(bundle.getString("Undefined") + " - 100%", 1L), callType.getChartData().get(0));
    }

    /**
     * Does the setup of the first test for any chart path: it seeds the cache under the page id
     * (/report/chart/call/type/get becomes report.chart.call.type.get), sets the servlet path,
     * adds a token valid for a minute and binds the request to the thread.
     */
    private MockHttpServletRequest chartRequest(User user, String path, String signingKey) {
        cacheManager.getCache("companyTrimWithPageId").put("userId_" + user.getUserId() + "_pageId_" + path.substring(1).replace('/', '.'), false);
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("POST", path);
        httpRequest.setServletPath(path);
        httpRequest.addHeader("chart-token", chartToken(user.getUserName(), 60_000, signingKey));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(httpRequest));
        return httpRequest;
    }

    @Autowired
    private ICityReportRepository cityReportRepository;

    /**
     * One call to the same city in each table, with direction 0, must come back as one city row of
     * 2 legs and 60 + 60 = 120 seconds.
     */
    @Test
    void chartsTheCitiesOfBothDirectionsTogether() {
        User user = signIn("citybothways", 1);
        // Points the user's site at the calls' country code; the City row below then names the
        // calls' country and area code pair.
        jdbcTemplate.update("UPDATE Sites SET SITECOUNTRYCODE = '90' WHERE SITEID = ?", user.getSiteId());
        jdbcTemplate.update("INSERT INTO City (COUNTRYCODE, CITYCODE, CITYNAME) VALUES (90, '212', 'Istanbul')");
        for (String table : Arrays.asList("Outgoingcalls", "Incomingcalls")) {
            jdbcTemplate.update("INSERT INTO " + table + " (USERID, CALLDIRTYPE, COUNTRYCODE, AREACODE, STARTDATETIME, DURATION, COST) "
                    + "VALUES (?, 1, 90, '212', '2026-11-10 10:00:00', 60, 2)", user.getUserId());
        }
        // Direction 0 takes both tables; dateType 9 with an explicit start and end is the custom
        // period that every dated request in these tests uses.
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(0);
        request.setUnitType(1);
        request.setSortCol("cost");
        request.setDateType(9);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setViewerUserId(user.getUserId());

        LocationReportEntity city = cityReportRepository.getCityCosts(request).get(0);
        assertEquals(Arrays.asList("Istanbul", 2L, 120L), Arrays.asList(city.getCityName(), city.getCount(), city.getDuration()));
    }

    @Autowired
    private IDirectionReportNuxtRepository directionReportNuxtRepository;

    /**
     * One outgoing and one incoming call of direction 3 must merge into a single slice of 2 legs
     * and 60 + 30 = 90 seconds; this request carries no date range.
     */
    @Test
    void chartsADirectionOfBothTablesAsOneSlice() {
        User user = signIn("directionbothways", 1);
        insertCall(user, 3, "2026-11-02 09:00:00", 60, 1.5);
        jdbcTemplate.update("INSERT INTO Incomingcalls (USERID, CALLDIRTYPE, STARTDATETIME, DURATION, COST) VALUES (?, 3, '2026-11-03 10:00:00', 30, 0)", user.getUserId());
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDirection(0);
        request.setUnitType(1);
        request.setSortCol("callleg");

        // Each row is reduced to direction type, leg count and duration so that the whole result
        // is compared at once; a second row for either table would fail the check.
        List<List<Number>> slices = directionReportNuxtRepository.getGlobalDirectionCosts(request).stream()
                .map(row -> Arrays.<Number>asList(row.getDirectionType(), row.getCount(), row.getDuration())).collect(Collectors.toList());
        assertEquals(Arrays.asList(Arrays.<Number>asList(3, 2L, 90L)), slices);
    }

    @Autowired private ICityReportNuxtRepository cityReportNuxtRepository;
    @Autowired private ICountryReportRepository countryReportRepository;
    @Autowired private ICountryReportNuxtRepository countryReportNuxtRepository;
    @Autowired private ICallTypeReportRepository callTypeReportRepository;
    @Autowired private ICallTypeReportNuxtRepository callTypeReportNuxtRepository;
    @Autowired private IDirectionReportRepository directionReportRepository;

    /**
     * One call in each table with the same country, city and call type must give every chart
     * repository exactly one row of 2 legs, in both the plain and the Nuxt request form.
     */
    @Test
    void chartsEachChartOfAllDirectionsAsTheSumOfBothTables() {
        User user = signIn("chartsbothways", 1);
        jdbcTemplate.update("UPDATE Sites SET SITECOUNTRYCODE = '90' WHERE SITEID = ?", user.getSiteId());
        jdbcTemplate.update("INSERT INTO City (COUNTRYCODE, CITYCODE, CITYNAME) VALUES (90, '212', 'Istanbul')");
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME) VALUES (90, 'Turkey')");
        for (String table : Arrays.asList("Outgoingcalls", "Incomingcalls")) {
            jdbcTemplate.update("INSERT INTO " + table + " (USERID, CALLDIRTYPE, CALLTYPE, COUNTRYCODE, AREACODE, STARTDATETIME, DURATION, COST) "
                    + "VALUES (?, 1, 2, 90, '212', '2026-11-10 10:00:00', 60, 2)", user.getUserId());
        }
        // The plain and Nuxt requests are separate classes with the same settings, so each is
        // filled field by field.
        CallListReportRequest request = new CallListReportRequest();
        CallListReportNuxtRequest nuxt = new CallListReportNuxtRequest();
        request.setDirection(0);
        request.setUnitType(1);
        request.setSortCol("callleg");
        request.setDateType(9);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setViewerUserId(user.getUserId());
        nuxt.setDirection(0);
        nuxt.setUnitType(1);
        nuxt.setSortCol("callleg");
        nuxt.setDateType(9);
        nuxt.setDateStart("2026-11-01 00:00:00");
        nuxt.setDateEnd("2026-11-30 23:59:59");
        nuxt.setViewerUserId(user.getUserId());

        // A single row holding both legs is expected; two rows of 1 leg each would mean the tables
        // were listed apart.
        List<Long> oneRowOfBoth = Arrays.asList(2L);
        // assertAll runs every check and reports all failures together instead of stopping at the
        // first.
        assertAll(
                () -> assertEquals(oneRowOfBoth, legs(cityReportNuxtRepository.getCityCosts(nuxt), LocationReportEntity::getCount)),
                () -> assertEquals(oneRowOfBoth, legs(countryReportRepository.getCountryCosts(request), LocationReportEntity::getCount)),
                () -> assertEquals(oneRowOfBoth, legs(countryReportNuxtRepository.getCountryCosts(nuxt), LocationReportEntity::getCount)),
                () -> assertEquals(oneRowOfBoth, legs(callTypeReportRepository.getCallTypeCosts(request), CallTypeCost::getCount)),
                () -> assertEquals(oneRowOfBoth, legs(callTypeReportNuxtRepository.getCallTypeCosts(nuxt), CallTypeCost::getCount)),
                () -> assertEquals(oneRowOfBoth, legs(directionReportRepository.getGlobalDirectionCosts(request), DirectionCost::getCount)));
    }

    /**
     * Maps each row to its leg count with the given getter and keeps the row order, so rows of
     * different types compare against the same list.
     */
    private static <T> List<Long> legs(List<T> rows, Function<T, Long> count) {
        return rows.stream().map(count).collect(Collectors.toList());
    }
}
