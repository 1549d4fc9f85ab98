/*
 * Each test feeds a report-definition controller input that breaks one validation rule, then
 * checks both the refusal it returns and that the database is unchanged. A test signs in its own
 * user through JobTestSupport and seeds rows with jdbcTemplate where the rule needs them. It then
 * unwraps the controller with AopTestUtils, so the handler runs on the target bean without the
 * advice of its Spring proxy. It asserts the status and message body, then reads a row count or
 * row order back to prove nothing was written.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.comparison.ComparisonReportController;
import com.evberex.communicationsuite.controllers.reports.favourite.FavouriteReportFolderController;
import com.evberex.communicationsuite.controllers.reports.summary.ExecutiveSummaryController;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportFolderEntity;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportContentRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The checks a favourite folder, a comparison report and an executive summary
 * must pass before anything is written.
 */
class ReportDefinitionRulesTest extends JobTestSupport {

    @Autowired
    private FavouriteReportFolderController folderController;

    @Autowired
    private ComparisonReportController comparisonController;

    @Autowired
    private ExecutiveSummaryController summaryController;

    @Test
    void refusesALongOrDuplicateFolderNameAndAReorderThatLeavesOutAFolder() {
        User user = signIn("folder_rules", 3111);
        // The user gets two folders with row orders 1 and 2, so a reorder that names only one of
        // them leaves a folder out.
        jdbcTemplate.update("INSERT INTO FavouriteReportFolders (GROUPNAME, USERID, ROWORDER, APPLICATION) VALUES ('Daily', ?, 1, 'cs')", user.getUserId());
        jdbcTemplate.update("INSERT INTO FavouriteReportFolders (GROUPNAME, USERID, ROWORDER, APPLICATION) VALUES ('Weekly', ?, 2, 'cs')", user.getUserId());
        // MAX(ID) right after the two inserts is taken as the id of the later one, the Weekly
        // folder, and it is the only id the reorder below sends.
        Integer weekly = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReportFolders", Integer.class);
        FavouriteReportFolderController folders = AopTestUtils.getTargetObject(folderController);

        // A name of 51 characters must be refused with a 400 and the too-long message.
        ResponseEntity<?> tooLong = folders.store(FavouriteReportFolderEntity.builder().folderName("x".repeat(51)).build());
        // "Weekly" already exists for this user from the seeded row, so the store must report a
        // duplicate; only the message is checked here, not the status.
        ResponseEntity<?> duplicate = folders.store(FavouriteReportFolderEntity.builder().folderName("Weekly").build());
        // The reorder list holds one of the user's two folder ids and must be refused as invalid
        // rather than renumbering that one folder.
        ResponseEntity<?> reorder = folders.orderFavouriteFolder(FavouriteReportFolderEntity.builder().folderIdList(new ArrayList<>(List.of(weekly))).build());

        assertEquals(400, tooLong.getStatusCodeValue());
        assertEquals("{\"message\":\"Folder name too long\"}", tooLong.getBody());
        assertEquals("{\"message\":\"Folder name duplicate\"}", duplicate.getBody());
        assertEquals(400, reorder.getStatusCodeValue());
        assertEquals("{\"message\":\"Folder invalid\"}", reorder.getBody());
        // Reading ROWORDER back in ID order must still give 1 then 2, which proves the refused
        // reorder wrote nothing.
        assertEquals(List.of(1, 2), jdbcTemplate.queryForList("SELECT ROWORDER FROM FavouriteReportFolders WHERE USERID = ? ORDER BY ID", Integer.class, user.getUserId()));
    }

    @Test
    void refusesAComparisonOfReportsOfDifferentPages() {
        signIn("comparison_rules", 3411);
        grant(3411, "report.comparison", 6, 6);
        // The two selected reports carry different favourite report URLs, a bill list and a
        // summary, so combining them must be refused.
        ComparisonReportRequest request = ComparisonReportRequest.builder()
                .reportName("Bills against calls").reportUrl("report/bill/list/person").combinationMethod(1)
                .selectedReports(List.of(
                        ComparisonReportContentRequest.builder().favouriteReportId(1).favouriteReportUrl("report/bill/list/person").build(),
                        ComparisonReportContentRequest.builder().favouriteReportId(2).favouriteReportUrl("report/summary").build()))
                .build();
        // add takes the HTTP request as well as the body, so a POST to the comparison path is
        // built for it with a matching servlet path.
        MockHttpServletRequest httpRequest = new MockHttpServletRequest("POST", "/report/comparison");
        httpRequest.setServletPath("/report/comparison");

        ResponseEntity<?> response = AopTestUtils.<ComparisonReportController>getTargetObject(comparisonController).add(request, httpRequest);

        assertEquals(422, response.getStatusCodeValue());
        // Unlike the folder responses, which are JSON text, this body is a map, and only its
        // message entry is compared.
        assertEquals("Invalid parameter set", ((Map<?, ?>) response.getBody()).get("message"));
        // No ComparisonReports row with the report name may exist after the refusal.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ComparisonReports WHERE NAME = 'Bills against calls'", Integer.class));
    }

    @Test
    void refusesASummaryOfOneRow() {
        signIn("summary_rules", 3511);
        grant(3511, "report.summary", 6, 6);
        // The form matches what a browser posts: a name and a "report[]" entry holding one report
        // row as JSON, and a summary with only that one row must be refused.
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", "Single row");
        form.add("report[]", "{\"description\":\"Calls\",\"column\":\"total\",\"favourite_id\":1}");

        ResponseEntity<?> response = AopTestUtils.<ExecutiveSummaryController>getTargetObject(summaryController).insert(form);

        assertEquals(400, response.getStatusCodeValue());
        // The whole body must be a map with a single error entry.
        assertEquals(Map.of("error", "Summary report required"), response.getBody());
        // No ExecutiveSummaries row with the summary name may exist after the refusal.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ExecutiveSummaries WHERE NAME = 'Single row'", Integer.class));
    }
}
