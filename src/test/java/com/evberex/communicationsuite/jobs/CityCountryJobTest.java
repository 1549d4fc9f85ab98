package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.country.ICountryAllRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 17: city and country reports. The outgoing calls of a month per country, with the totals
 * the grid's count and grand total row come from, as the service under the country controller
 * reads them.
 */
class CityCountryJobTest extends JobTestSupport {

    @Autowired
    private ICountryAllRepository countryAllRepository;

    @Test
    void sumsTheOutgoingCallsOfTheMonthPerCountry() {
        signIn("countryreader", 1);
        jdbcTemplate.update("INSERT INTO Country (COUNTRYCODE, COUNTRYNAME) VALUES (9049, 'Germany test'), (9033, 'France test')");
        insertCall(9049, "2026-11-03 10:00:00", 120, 2.5, 1, 16);
        insertCall(9049, "2026-11-04 10:00:00", 60, 1.5, 2, 16);
        insertCall(9049, "2026-11-05 10:00:00", 0, 0, 1, 21);
        insertCall(9033, "2026-11-06 10:00:00", 30, 5.0, 1, 16);
        insertCall(9033, "2026-10-06 10:00:00", 999, 99.0, 1, 16);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(0);
        request.setLength(10);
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

    private void insertCall(int countryCode, String start, int duration, double cost, int legOrder, int answerCode) {
        jdbcTemplate.update("INSERT INTO Outgoingcalls (COUNTRYCODE, STARTDATETIME, DURATION, COST, LEGORDER, ANSWERCODE, CALLTYPE, STATUS) "
                + "VALUES (?, ?, ?, ?, ?, ?, 1, 1)", countryCode, start, duration, cost, legOrder, answerCode);
    }
}
