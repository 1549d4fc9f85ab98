/*
 * Exercises the executive summary feature against the database and in memory. The controller's
 * insert turns a form into an ExecutiveSummaries row, its ExecutiveSummaryRows in form order, and
 * a linking FavouriteReport; getExecutive reads a summary back. Other tests feed hand-built data
 * straight to the Excel export and to the block total helper, without the database. Each database
 * test first signs in a user through JobTestSupport. Where a favourite is needed, it inserts one
 * with favourite() and puts the new id into the form's report[] JSON.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.summary.ExecutiveSummaryController;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponseNuxt;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.reports.ExecutiveSummaryUtility;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An executive summary of two favourite rows created from the form, with the favourite
 * that links to it. (Its list and detail join FavouriteReport through OPENJSON: SQL Server only.)
 */
class ExecutiveSummaryJobTest extends JobTestSupport {

    /**
     * Injected as the Spring proxy; the tests call it through AopTestUtils.getTargetObject, so the
     * underlying controller runs without any advice wrapped around it.
     */
    @Autowired
    private ExecutiveSummaryController controller;

    @Autowired
    private ExportDelegatorService exportDelegatorService;

    @Test
    void createsASummaryOfTwoRows() {
        // The signed-in user's id must come back as CREATEUSERID, and grant gives that same id
        // access to report.summary before insert runs.
        User user = signIn("executive", 3501);
        grant(3501, "report.summary", 6, 6);
        int calls = favourite("Outgoing calls", user);
        int costs = favourite("Costs by site", user);
        // Each report[] value is a JSON object for one summary row, and the rows are expected back
        // in the order they are added here.
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", "Board summary");
        form.add("description", "Monthly figures");
        form.add("headers", "[\"Total\",\"Cost\"]");
        // The string "true" is expected to land as 1 in SHOWDETAILS, while HIDEEMPTYLINES, never
        // sent, comes back as 0.
        form.add("show_details", "true");
        // "description" becomes the row's ROWNAME and "override_description" its DESCRIPTION, as
        // the assertions on the first and second rows show.
        form.add("report[]", "{\"description\":\"Calls\",\"column\":\"total,cost\",\"favourite_id\":" + calls + ",\"format\":\"number\"}");
        form.add("report[]", "{\"description\":\"Costs\",\"column\":\"total,cost\",\"favourite_id\":" + costs + ",\"override_description\":\"By site\"}");

        ResponseEntity<?> response = AopTestUtils.<ExecutiveSummaryController>getTargetObject(controller).insert(form);

        assertEquals(200, response.getStatusCodeValue());
        Map<String, Object> summary = jdbcTemplate.queryForMap("SELECT ID, DESCRIPTION, TITLES, SHOWDETAILS, HIDEEMPTYLINES, APP, CREATEUSERID FROM ExecutiveSummaries WHERE NAME = 'Board summary'");
        assertEquals("Monthly figures", summary.get("DESCRIPTION"));
        assertEquals(1, summary.get("SHOWDETAILS"));
        assertEquals(0, summary.get("HIDEEMPTYLINES"));
        assertEquals(user.getUserId(), summary.get("CREATEUSERID"));
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT ROWNAME, FAVOURITEREPORTID, COLUMNS, DESCRIPTION, FORMAT FROM ExecutiveSummaryRows WHERE EXECUTIVESUMMARYID = ? ORDER BY ID", summary.get("ID"));
        assertEquals(2, rows.size());
        assertEquals("Calls", rows.get(0).get("ROWNAME"));
        assertEquals(calls, rows.get(0).get("FAVOURITEREPORTID"));
        assertEquals("number", rows.get(0).get("FORMAT"));
        assertEquals("By site", rows.get(1).get("DESCRIPTION"));
        // Insert also adds a favourite at report/executive named after the summary, whose PARAMS
        // carry the new summary id, e.g. {"executive_id":42} for summary 42.
        assertEquals("{\"executive_id\":" + summary.get("ID") + "}",
                jdbcTemplate.queryForObject("SELECT PARAMS FROM FavouriteReport WHERE URL = 'report/executive' AND NAME = 'Board summary'", String.class));
    }

    /**
     * Adds a favourite for the user and returns its id, taken as the highest ID in
     * FavouriteReport, so no other favourite may be inserted between the two statements.
     */
    private int favourite(String name, User user) {
        jdbcTemplate.update("INSERT INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, GLOBALREPORT, SCHEDULEDREPORT, APPLICATION) VALUES (?, 'report/summary', '{}', ?, 0, 0, 'cs')", name, user.getUserId());
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Integer.class);
    }

    @Test
    void storesTheAppendixOfANewSummarysRow() {
        User user = signIn("appendixer", 3502);
        grant(3502, "report.summary", 6, 6);
        int calls = favourite("Incoming calls", user);
        int costs = favourite("Costs by company", user);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", "Cost summary");
        form.add("headers", "[\"Total\",\"Cost\"]");
        form.add("report[]", "{\"description\":\"Calls\",\"column\":\"total,cost\",\"favourite_id\":" + calls + ",\"appendix\":[[\"\",\" calls\"],[\"$\",\"\"]]}");
        form.add("report[]", "{\"description\":\"Costs\",\"column\":\"total,cost\",\"favourite_id\":" + costs + "}");

        ResponseEntity<?> response = AopTestUtils.<ExecutiveSummaryController>getTargetObject(controller).insert(form);

        assertEquals(200, response.getStatusCodeValue());
        // The appendix JSON is stored as the exact text sent, and the row sent without one stores
        // NULL rather than an empty array.
        assertEquals(Arrays.asList("[[\"\",\" calls\"],[\"$\",\"\"]]", null), jdbcTemplate.queryForList("SELECT r.APPENDIX FROM ExecutiveSummaryRows r "
                + "JOIN ExecutiveSummaries s ON s.ID = r.EXECUTIVESUMMARYID WHERE s.NAME = 'Cost summary' ORDER BY r.ID", String.class));
    }

    @Test
    void writesEqualValuesOfARowToExcelInTheirOwnColumns() throws Exception {
        signIn("executive_excel", 3503);
        ContextManager.get().setRequestVersion("5");
        ExecutiveSummaryResponseNuxt summary = new ExecutiveSummaryResponseNuxt();
        summary.setReportTitle("Board summary");
        summary.setHeaders(List.of("", "Monday", "Tuesday"));
        // One data row: a label cell given as a map with "text", then two equal percentage strings
        // under Monday and Tuesday.
        summary.setData(List.of(new ArrayList<>(List.of(Map.of("text", "Answered"), "24%", "24%"))));

        byte[] out = exportDelegatorService.getExecutiveExportResponse("1", "excel", new MockHttpServletRequest(), summary).toByteArray();

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(out))) {
            // Sheet row index 3 holds the data row; the two equal values must each keep their own
            // cell, 1 and 2, rather than being merged.
            Row row = workbook.getSheetAt(0).getRow(3);
            assertEquals("24%", row.getCell(1).getStringCellValue());
            assertEquals("24%", row.getCell(2).getStringCellValue());
        }
    }

    @Test
    void twoTotalsOfOneBlockSumItsRowsOnce() {
        // A block opened by a "-1" row, with rows worth 10 and 5 and two "-3" rows that receive
        // the totals.
        List<List<Object>> data = new ArrayList<>(List.of(List.of("-1", "Calls"), List.of("Outgoing", Map.of("value", "10")),
                List.of("-3", "Total"), List.of("Incoming", Map.of("value", "5")), List.of("-3", "Total")));

        ExecutiveSummaryUtility.BlockHandler.injectTotals(data);

        // Both totals read 15 = 10 + 5; had the first total been summed again as a row, the second
        // would read 30.
        assertEquals("15", ((Map<?, ?>) data.get(2).get(1)).get("value"));
        assertEquals("15", ((Map<?, ?>) data.get(4).get(1)).get("value"));
    }

    @Test
    void showsASummaryThatOpensWithALine() {
        User user = signIn("executive_lines", 3504);
        // Only CREATEUSERID ties the summary to the signed-in user, and its id is taken as the
        // highest in the table.
        jdbcTemplate.update("INSERT INTO ExecutiveSummaries (NAME, TITLES, CREATEUSERID, SHOWDETAILS, HIDEEMPTYLINES, APP) VALUES ('Lined summary', '{\"headers\":[\"Total\"]}', ?, 0, 0, 'cs')", user.getUserId());
        Integer summaryId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM ExecutiveSummaries", Integer.class);
        // Both rows point to favourite ids -1 and -2 with empty COLUMNS, so no favourite report
        // supplies any figures.
        jdbcTemplate.update("INSERT INTO ExecutiveSummaryRows (ROWNAME, EXECUTIVESUMMARYID, FAVOURITEREPORTID, COLUMNS) VALUES ('Calls', ?, -1, ''), ('Costs', ?, -2, '')", summaryId, summaryId);

        ResponseEntity<?> response = AopTestUtils.<ExecutiveSummaryController>getTargetObject(controller).getExecutive(summaryId.toString(), null);

        assertEquals(200, response.getStatusCodeValue());
        // Such a summary still answers 200, with an empty data list rather than an error.
        assertTrue(((ExecutiveSummaryResponse) response.getBody()).getData().isEmpty());
    }
}
