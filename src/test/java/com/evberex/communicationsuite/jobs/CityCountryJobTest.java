/*
 * Checks the country and city reports in three ways. Country repository queries run against rows
 * that the insert helpers put into Country, Outgoingcalls and Incomingcalls, and their totals and
 * rows are compared with sums worked out by hand. The city list is checked as query text. Service
 * steps (value filters on city sums, the ordering of country details) are called reflectively on
 * unproxied beans with hand-built rows. The unit and value WHERE clauses of the city and country
 * utilities are run against small in-line tables.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.city.ICityAllReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryAllRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.charts.cost.CityCustomCost;
import com.evberex.communicationsuite.models.reports.charts.cost.CountryCustomCost;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityCompanyReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityDepartmentReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityPersonReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICitySiteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryCompanyService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountryPersonService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.country.ICountrySiteService;
import java.util.ArrayList;
import java.util.Map;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.utilities.reports.CityCallReportsUtility;
import com.evberex.communicationsuite.utilities.reports.CountryCallReportsUtility;

/**
 * City and country reports. The outgoing calls of a month per country, with the totals
 * the grid's count and grand total row come from, as the service under the country controller
 * reads them.
 */
class CityCountryJobTest extends JobTestSupport {

    @Autowired
    private ICountryAllRepository countryAllRepository;

    @Autowired
    private ICityAllReportRepository cityAllRepository;

    /**
     * Worked sums: the call of the previous month falls outside the range. That leaves Germany
     * with three legs, two of them with leg order 1 against a call count of 2, at a cost of 2.5 +
     * 1.5 + 0 = 4.0, and France with one leg costing 5.0. Durations total 120 + 60 + 0 + 30 = 210
     * over four legs in two countries.
     */
    @Test
    void sumsTheOutgoingCallsOfTheMonthPerCountry() {
        signIn("countryreader", 1);
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME) VALUES (9049, 'Germany test'), (9033, 'France test')");
        insertCall(9049, "2026-11-03 10:00:00", 120, 2.5, 1, 16);
        insertCall(9049, "2026-11-04 10:00:00", 60, 1.5, 2, 16);
        // This zero-length call with answer code 21 is the one behind Germany's unanswered count
        // of 1.
        insertCall(9049, "2026-11-05 10:00:00", 0, 0, 1, 21);
        insertCall(9033, "2026-11-06 10:00:00", 30, 5.0, 1, 16);
        insertCall(9033, "2026-10-06 10:00:00", 999, 99.0, 1, 16);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(0);
        request.setLength(10);
        // Order column 5 with "desc" sorts by cost, so France (5.0) comes before Germany (4.0).
        request.setOrderColumnIndex(5);
        request.setOrderSortKeyword("desc");

        var total = countryAllRepository.getTopIntCountryCostsTotal(request);
        var rows = countryAllRepository.getTopIntCountryCosts(request);

        assertEquals(2L, total.getRowCount());
        assertEquals(4L, total.getCallLegCount());
        assertEquals(210L, total.getDuration());
        assertEquals(List.of("France test", "Germany test"), rows.stream().map(row -> row.getName()).toList());
        assertEquals(1L, rows.get(0).getCallLegCount());
        assertEquals(3L, rows.get(1).getCallLegCount());
        assertEquals(2L, rows.get(1).getCallCount());
        assertEquals(1L, rows.get(1).getUnansweredCallsCount());
        assertEquals(4.0, rows.get(1).getCost());
    }

    /**
     * Direction 0 takes both tables: Germany costs 10 + 1 = 11 and France 5 + 8 = 13, each with
     * two legs, and length 1 keeps only the dearer France.
     */
    @Test
    void listOfAllDirectionsRanksCountriesByBothLegs() {
        signIn("countryall", 1);
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME) VALUES (9049, 'Germany test'), (9033, 'France test')");
        insertCall(9049, "2026-11-03 10:00:00", 60, 10.0, 1, 16);
        insertIncomingCall(9049, null, "2026-11-03 11:00:00", 1.0);
        insertCall(9033, "2026-11-04 10:00:00", 60, 5.0, 1, 16);
        insertIncomingCall(9033, null, "2026-11-04 11:00:00", 8.0);
        CallListReportRequest request = request(0, 5, "desc");
        request.setLength(1);

        var rows = countryAllRepository.getTopIntCountryCosts(request);

        assertEquals(List.of("France test"), rows.stream().map(row -> row.getName()).toList());
        assertEquals(13.0, rows.get(0).getCost());
        assertEquals(2L, rows.get(0).getCallLegCount());
    }

    /**
     * Column 1 with "desc" sorts by name in reverse, so Germany leads even though France costs
     * more.
     */
    @Test
    void listSortedByTheCountryColumnComesInNameOrder() {
        signIn("countryname", 1);
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME) VALUES (9049, 'Germany test'), (9033, 'France test')");
        insertCall(9049, "2026-11-03 10:00:00", 60, 1.0, 1, 16);
        insertCall(9033, "2026-11-04 10:00:00", 60, 2.0, 1, 16);

        var rows = countryAllRepository.getTopIntCountryCosts(request(1, 0, "desc"));

        assertEquals(List.of("Germany test", "France test"), rows.stream().map(row -> row.getName()).toList());
    }

    /**
     * The company id is read from the signed-in user's site, so the incoming call belongs to the
     * company filtered on. Under that filter the leg is counted, while the call count reads 0 in
     * both the row and the total.
     */
    @Test
    void incomingListHidesTheCallCountUnderALegFilter() {
        User user = signIn("countryhide", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME) VALUES (9049, 'Germany test')");
        insertIncomingCall(9049, companyId, "2026-11-03 11:00:00", 1.0);
        CallListReportRequest request = request(2, 5, "desc");
        request.setCompanies(List.of(companyId));

        var rows = countryAllRepository.getTopIntCountryCosts(request);

        assertEquals(1L, rows.get(0).getCallLegCount());
        assertEquals(0L, rows.get(0).getCallCount());
        assertEquals(0L, countryAllRepository.getTopIntCountryCostsTotal(request).getCallCount());
    }

    /**
     * Direction 0 with length 1: the union of both directions must carry no TOP or ORDER BY, so
     * TOP 1 applies only to the outer grouped select, after the legs are summed.
     */
    @Test
    void cityListOfAllDirectionsSumsBothLegsBeforeTheTop() {
        signIn("cityall", 1);
        CallListReportRequest request = request(0, 5, "desc");
        request.setCountries(List.of("90"));
        request.setLength(1);

        // SELECT DISTINCT TOP is past the stand-in's grammar, so the test reads the query.
        String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(cityAllRepository), "costsQueryDelegator", request).toString();
        // The slice runs from the union's opening to the grouping of alias cit. If either marker
        // were absent, indexOf would give -1 and substring would throw, failing the test.
        String legs = sql.substring(sql.indexOf("FROM   ("), sql.indexOf(") cit GROUP BY"));

        assertTrue(sql.contains(" SELECT  DISTINCT TOP 1 cit.cityname AS cityname"), sql);
        assertTrue(legs.contains(" UNION ALL ") && !legs.contains("TOP ") && !legs.contains("ORDER BY"), legs);
    }

    /**
     * Builds a request covering the month, paged from start 0 with length 10; direction, order
     * column and keyword come from the arguments.
     */
    private CallListReportRequest request(int direction, int orderColumn, String order) {
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(direction);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(0);
        request.setLength(10);
        request.setOrderColumnIndex(orderColumn);
        request.setOrderSortKeyword(order);
        return request;
    }

    /**
     * Inserts one outgoing leg with call type and status fixed at 1.
     */
    private void insertCall(int countryCode, String start, int duration, double cost, int legOrder, int answerCode) {
        jdbcTemplate.update("INSERT INTO Outgoingcalls (COUNTRYCODE, STARTDATETIME, DURATION, COST, LEGORDER, ANSWERCODE, CALLTYPE, STATUS) "
                + "VALUES (?, ?, ?, ?, ?, ?, 1, 1)", countryCode, start, duration, cost, legOrder, answerCode);
    }

    /**
     * Inserts one incoming leg of 60 seconds with leg order 1, answer code 10, and call type and
     * status 1; a null company id leaves the leg without a company.
     */
    private void insertIncomingCall(int countryCode, Integer companyId, String start, double cost) {
        jdbcTemplate.update("INSERT INTO Incomingcalls (COUNTRYCODE, COMPANYID, STARTDATETIME, DURATION, COST, LEGORDER, ANSWERCODE, CALLTYPE, STATUS) "
                + "VALUES (?, ?, ?, 60, ?, 1, 10, 1, 1)", countryCode, companyId, start, cost);
    }

    @Test
    void cityValueFiltersReadTheColumnTokensFromEachCitysOwnSums(@Autowired ICityCompanyReportService company,
            @Autowired ICityDepartmentReportService department, @Autowired ICitySiteReportService site, @Autowired ICityPersonReportService person) {
        // filter 2 at most token [1]: legs at most calls in the company, department and site lists, unanswered at most legs in the person list
        CallListReportRequest request = request(1, 1, "desc");
        request.setValueFilters(List.of(ValueFilters.builder().id(2).min("0").max("[1]").build()));

        // Each service gets its own list of the same two cities. Izmir passes both forms of the
        // filter (5 legs ≤ 10 calls, 3 unanswered ≤ 5 legs), and Bursa fails both (4 > 2, 5 > 4);
        // the service's class name labels a failing assertion.
        for (Object service : List.of(company, department, site, person)) {
            List<Map.Entry<Object, List<CityCustomCost>>> cities = new ArrayList<>();
            cities.add(Map.entry("Izmir", List.of(CityCustomCost.builder().sumCallCount(10).sumCallLegCount(5).sumUnansweredCallsCount(3).build())));
            cities.add(Map.entry("Bursa", List.of(CityCustomCost.builder().sumCallCount(2).sumCallLegCount(4).sumUnansweredCallsCount(5).build())));

            List<Map.Entry<Object, List<CityCustomCost>>> kept = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(service), "applyValueFilters", request, cities);

            assertEquals(List.of("Izmir"), kept.stream().map(Map.Entry::getKey).toList(), service.getClass().getSimpleName());
        }
    }

    @Test
    void countryDetailRowsAreSortedWithoutASortKeywordAndOnTheChartColumn(@Autowired ICountryCompanyService company,
            @Autowired ICountrySiteService site, @Autowired ICountryPersonService person) {
        // Column 0 with a null keyword is expected to sort by name ascending, and the chart column
        // with "desc" by cost descending. The rows come as Beta (1.0) then Alfa (2.0), so both
        // orders must put Alfa first.
        Map.Entry<Object, List<CountryCustomCost>> country = Map.entry("Germany", List.of(
                CountryCustomCost.builder().name("Beta").cost(1.0).build(), CountryCustomCost.builder().name("Alfa").cost(2.0).build()));

        // the chart column is the last one: 6 in the company and site lists, 5 in the person list
        for (Map.Entry<Object, Integer> chart : List.of(Map.<Object, Integer>entry(company, 6), Map.<Object, Integer>entry(site, 6), Map.<Object, Integer>entry(person, 5))) {
            Object target = AopTestUtils.getTargetObject(chart.getKey());
            List<CountryCustomCost> byName = ReflectionTestUtils.invokeMethod(target, "orderDetails", country, 0, null);
            List<CountryCustomCost> byChart = ReflectionTestUtils.invokeMethod(target, "orderDetails", country, chart.getValue(), "desc");

            assertEquals(List.of("Alfa", "Beta"), byName.stream().map(CountryCustomCost::getName).toList(), target.getClass().getSimpleName());
            assertEquals(List.of("Alfa", "Beta"), byChart.stream().map(CountryCustomCost::getName).toList(), target.getClass().getSimpleName());
        }
    }

    /**
     * Unit range 2 to 5 with notPattern set. The row's DISTINCTCOUNT of 9 lies outside 2 to 5 and
     * its cost of 100 lies outside 10 to 20; a count of 0 shows the cost filter is part of the
     * clause alongside the unit range.
     */
    @Test
    void aUnitRangeLeftOutKeepsTheValueFiltersOfTheCityAndCountryDetails() {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDetail("city");
        request.setValueFilters(List.of(ValueFilters.builder().column("cost").min("10").max("20").build()));
        request.setUnitMin("2");
        request.setUnitMax("5");
        request.setNotPattern(true);

        // One row outside the unit range whose cost is outside the value filter.
        for (StringBuilder where : List.of(CityCallReportsUtility.unitMinMaxValueFilterWhereClause(request),
                CountryCallReportsUtility.unitMinMaxValueFilterWhereClause(request))) {
            assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (SELECT 100 AS COST, 9 AS DISTINCTCOUNT) T" + where, Integer.class), where.toString());
        }
    }

    @Test
    void aLoneUnitMinimumKeepsTheCityAndCountryDetailsFromItUp() {
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDetail("city");
        request.setUnitMin("2");

        for (StringBuilder where : List.of(CityCallReportsUtility.unitMinMaxValueFilterWhereClause(request),
                CountryCallReportsUtility.unitMinMaxValueFilterWhereClause(request))) {
            // The clause is followed by " AND ...", so it must already open with WHERE. Of 1, 2
            // and 9, a lone minimum of 2 keeps 2 and 9, the bound itself included.
            assertEquals(List.of(2, 9), jdbcTemplate.queryForList("SELECT DISTINCTCOUNT FROM (SELECT X AS DISTINCTCOUNT FROM SYSTEM_RANGE(1, 9)) T"
                    + where + " AND DISTINCTCOUNT IN (1, 2, 9) ORDER BY DISTINCTCOUNT", Integer.class), where.toString());
        }
    }

    /**
     * A cost minimum of 1.5 with an empty maximum drops Ankara, whose cost is exactly 1.5, and
     * keeps Izmir at 4.0, so the total's row count is 1.
     */
    @Test
    void cityListWithACostMinimumAndNoMaximumLeavesOutTheCitiesOfThatCost() {
        signIn("cityminimum", 1);
        jdbcTemplate.update("INSERT INTO City (COUNTRYCODE, CITYCODE, CITYNAME) VALUES (9090, '312', 'Ankara test'), (9090, '232', 'Izmir test')");
        // Each pair fills the area code and cost placeholders; the area codes equal the city codes
        // inserted above.
        for (Object[] call : new Object[][] {{"312", 1.5}, {"232", 4.0}}) {
            jdbcTemplate.update("INSERT INTO Outgoingcalls (COUNTRYCODE, AREACODE, STARTDATETIME, DURATION, COST, LEGORDER, ANSWERCODE, CALLTYPE, CALLDIRTYPE, STATUS) "
                    + "VALUES (9090, ?, '2026-11-03 10:00:00', 60, ?, 1, 10, 1, 1, 1)", call);
        }
        CallListReportRequest request = request(1, 5, "desc");
        request.setCountries(List.of("9090"));
        request.setValueFilters(List.of(ValueFilters.builder().id(5).min("1.5").max("").build()));

        assertEquals(1, cityAllRepository.getTopCityCostsTotal(request).getRowCount());
        assertEquals(List.of("Izmir test"), cityAllRepository.getTopCityCosts(request).stream().map(row -> row.getName()).toList());
    }
}
