package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.comparison.ComparisonReportController;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportContentRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 34: a comparison report of two favourites created, with its contents and the favourite that
 * links to it. (The comparison list and detail join FavouriteReport through OPENJSON: SQL Server
 * only.)
 */
class ComparisonReportJobTest extends JobTestSupport {

    @Autowired
    private ComparisonReportController controller;

    @Test
    void createsAComparisonOfTwoFavourites() {
        User user = signIn("comparer", 3401);
        grant(3401, "report.comparison", 6, 6);
        int january = favourite("January bills", user);
        int february = favourite("February bills", user);
        ComparisonReportRequest request = ComparisonReportRequest.builder()
                .reportName("January against February").description("Bills by month").reportUrl("report/bill/list/person")
                .combinationMethod(1)
                .selectedReports(List.of(
                        ComparisonReportContentRequest.builder().favouriteReportId(january).favouriteReportUrl("report/bill/list/person").description("Jan").build(),
                        ComparisonReportContentRequest.builder().favouriteReportId(february).favouriteReportUrl("report/bill/list/person").description("Feb").build()))
                .build();
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("POST", "/report/comparison");
        httpRequest.setServletPath("/report/comparison");

        ResponseEntity<?> response = AopTestUtils.<ComparisonReportController>getTargetObject(controller).add(request, httpRequest);

        assertEquals(200, response.getStatusCodeValue());
        Map<String, Object> report = jdbcTemplate.queryForMap("SELECT ID, NAME, PAGE, TYPE, APP, CREATEUSERID FROM ComparisonReports WHERE NAME = 'January against February'");
        assertEquals("report/bill/list/person", report.get("PAGE"));
        assertEquals(1, report.get("TYPE"));
        assertEquals("cs", report.get("APP"));
        assertEquals(user.getUserId(), report.get("CREATEUSERID"));
        assertEquals(List.of(Map.of("FAVOURITEREPORTID", january, "DESCRIPTION", "Jan"), Map.of("FAVOURITEREPORTID", february, "DESCRIPTION", "Feb")),
                jdbcTemplate.queryForList("SELECT FAVOURITEREPORTID, DESCRIPTION FROM ComparisonReportContents WHERE COMPARISONREPORTID = ? ORDER BY ID", report.get("ID")));
        assertEquals("{\"comparison_id\":" + report.get("ID") + "}",
                jdbcTemplate.queryForObject("SELECT PARAMS FROM FavouriteReport WHERE URL = 'report/comparison' AND NAME = 'January against February'", String.class));
    }

    private int favourite(String name, User user) {
        jdbcTemplate.update("INSERT INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, GLOBALREPORT, SCHEDULEDREPORT, APPLICATION) VALUES (?, 'report/bill/list/person', '{}', ?, 0, 0, 'cs')", name, user.getUserId());
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Integer.class);
    }
}
