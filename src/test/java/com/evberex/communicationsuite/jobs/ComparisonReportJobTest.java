/*
 * Drives the comparison report controller by calling its create and update methods directly on the
 * unproxied bean with a MockHttpServletRequest. The results are then read back from
 * ComparisonReports, ComparisonReportContents and FavouriteReport through jdbcTemplate. A bill
 * person generator is also called reflectively to check the totals of a main row. The controller
 * tests call signIn and grant for report.comparison first.
 */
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
import com.evberex.communicationsuite.enums.ComparisonReportCombinationMethod;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.BillListPersonReport;
import com.evberex.communicationsuite.services.reports.comparison.grid.bill.list.BillPersonListComparisonReportGenerator;
import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.servlet.HandlerMapping;

/**
 * A comparison report of two favourites created, with its contents and the favourite that
 * links to it. (The comparison list and detail join FavouriteReport through OPENJSON: SQL Server
 * only.)
 */
class ComparisonReportJobTest extends JobTestSupport {

    @Autowired
    private ComparisonReportController controller;

    /**
     * Expected results: PAGE comes from reportUrl, TYPE from combination method 1, APP is "cs",
     * and the creator is the signed-in user. The contents keep the order and descriptions of
     * selectedReports. A favourite at report/comparison stores the new id as comparison_id in its
     * PARAMS JSON.
     */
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
        // The servlet path is set to the same path as the request URI.
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("POST", "/report/comparison");
        httpRequest.setServletPath("/report/comparison");

        // getTargetObject unwraps the proxy so that add runs on the controller itself.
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

    /**
     * Inserts a favourite for the bill person list page and takes MAX(ID) as its id, which holds
     * while ids grow and no other insert comes in between.
     */
    private int favourite(String name, User user) {
        jdbcTemplate.update("INSERT INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, GLOBALREPORT, SCHEDULEDREPORT, APPLICATION) VALUES (?, 'report/bill/list/person', '{}', ?, 0, 0, 'cs')", name, user.getUserId());
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Integer.class);
    }

    @Autowired
    private BillPersonListComparisonReportGenerator billPersonListComparisonReportGenerator;

    /**
     * Both reports share one number, so one main row results. Its costs are the sums 10.50 + 4.25
     * = 14.75 and 8.40 + 4.25 = 12.65, and a domestic limit of "-" adds nothing to 30.00.
     */
    @Test
    void theMainRowOfANumberTotalsTheCostsOfItsReports() {
        BillListPersonReport january = BillListPersonReport.builder().gsmNo(Map.of("text", "5321112233")).firstName(Map.of("text", "Ayse"))
                .rowName("Jan").cost("10.50").calculatedCost("8.40").domesticCostLimit("30.00").itemCost("10.50").itemDiscountedCost("8.40").build();
        BillListPersonReport february = BillListPersonReport.builder().gsmNo(Map.of("text", "5321112233")).firstName(Map.of("text", "Ayse"))
                .rowName("Feb").cost("4.25").calculatedCost("4.25").domesticCostLimit("-").itemCost("4.25").itemDiscountedCost("4.25").build();
        // Twelve visible headers are given to each row name.
        List<Attribute> headers = IntStream.range(0, 12).mapToObj(i -> Attribute.builder().visible(1).build()).collect(Collectors.toList());
        List<BillListPersonReport> mainRows = new ArrayList<>();

        // The arguments are the rows grouped by number, the headers per row name, an empty list,
        // and mainRows, which the method fills; the combination method asks for column totals in
        // the main row.
        ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(billPersonListComparisonReportGenerator), "prepareResponseData", Map.of("5321112233", List.of(january, february)),
                Map.of("Jan", headers, "Feb", headers), new ArrayList<>(), mainRows,
                ComparisonReportCombinationMethod.REPORTS_AS_SUB_DETAILS_AND_SHOW_COLUMN_TOTALS_IN_MAIN_ROW.getValue());

        assertEquals(1, mainRows.size());
        assertEquals(14.75, Double.parseDouble(mainRows.get(0).getCost()));
        assertEquals(12.65, Double.parseDouble(mainRows.get(0).getCalculatedCost()));
        assertEquals(30.0, Double.parseDouble(mainRows.get(0).getDomesticCostLimit()));
        assertEquals(14.75, Double.parseDouble(mainRows.get(0).getItemCost()));
        assertEquals(12.65, Double.parseDouble(mainRows.get(0).getItemDiscountedCost()));
    }

    /**
     * An existing report is inserted first and its id taken with MAX(ID), so the lookup succeeds.
     * The path id is also put in the URI template variables attribute, as Spring MVC would set it.
     */
    @Test
    void updatesTheReportNamedInThePath() {
        User user = signIn("comparison_editor", 3402);
        grant(3402, "report.comparison", 6, 6);
        jdbcTemplate.update("INSERT INTO ComparisonReports (NAME, PAGE, TYPE, APP, CREATEUSERID) VALUES ('Old name', 'report/bill/list/person', 1, 'cs', ?)", user.getUserId());
        Integer id = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM ComparisonReports", Integer.class);
        // The body names no report; its unknown combination method is refused once the report is found.
        ComparisonReportRequest request = ComparisonReportRequest.builder().reportName("New name").reportUrl("report/bill/list/person")
                .combinationMethod(99).selectedReports(List.of()).build();
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("PUT", "/report/comparison/" + id);
        httpRequest.setServletPath("/report/comparison/" + id);
        httpRequest.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, Map.of("id", String.valueOf(id)));

        ResponseEntity<?> response = AopTestUtils.<ComparisonReportController>getTargetObject(controller).update(request, id, httpRequest);

        // The refusal comes back as status 400 with a one-entry message map as the body.
        assertEquals(400, response.getStatusCodeValue());
        assertEquals(Map.of("message", "Invalid combination method"), response.getBody());
    }
}
