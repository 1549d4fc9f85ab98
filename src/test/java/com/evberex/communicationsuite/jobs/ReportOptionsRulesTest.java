/*
 * Exercises the report options kept per user in ReportOptions and NewReportOptions: the graph
 * switch, dropping a layout by sending no columns, moving columns through the controller and
 * through ReportOption, refusing a move when no layout is stored, and the company and profile
 * hidden-column lookups. Controller tests unwrap the Spring proxy with
 * AopTestUtils.getTargetObject and call the target directly. Each test signs in its own user and
 * reads rows back through jdbcTemplate by that user's id. Order matters inside tests: a visibility
 * update with a column list creates the stored layout that later moves read and rewrite.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.ReportOptionsController;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.reports.ReportOption;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportOptionsRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;
import org.springframework.web.server.ResponseStatusException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Rules of the report options: the graph switch is parsed, stored and read back, and a visibility
 * request without columns drops the user's stored layout.
 */
class ReportOptionsRulesTest extends JobTestSupport {

    @Autowired
    private ReportOptionsController reportOptionsController;

    @Test
    void theGraphSwitchIsParsedStoredAndReadBack() {
        User user = signIn("graphswitcher", 1);
        // getTargetObject returns the object behind the Spring proxy, so the calls below skip
        // whatever advice the proxy adds.
        ReportOptionsController controller = AopTestUtils.getTargetObject(reportOptionsController);

        // The surrounding spaces are expected to be trimmed before parsing, so 2 is stored and
        // echoed back.
        ResponseEntity<?> stored = controller.updateShowGraph(" 2 ");
        // A null value reads the stored switch instead of setting it.
        ResponseEntity<?> read = controller.updateShowGraph(null);
        // Text that does not parse as a number answers 422.
        ResponseEntity<?> unparsable = controller.updateShowGraph("yes");
        // Setting the id of the user returned by signIn to -1 makes the next call find no user, so
        // it answers 400.
        user.setUserId(-1);
        ResponseEntity<?> unknownUser = controller.updateShowGraph(null);

        assertEquals(Map.of("showGraph", 2), stored.getBody());
        assertEquals(Map.of("showGraph", 2), read.getBody());
        assertEquals(422, unparsable.getStatusCodeValue());
        assertEquals(Map.of("message", "Invalid Parameter."), unparsable.getBody());
        assertEquals(400, unknownUser.getStatusCodeValue());
        assertEquals(Map.of("message", "User not found."), unknownUser.getBody());
    }

    @Test
    void visibilityWithoutColumnsDropsTheStoredLayout() {
        User user = signIn("layoutdropper", 1);
        ReportOptionsController controller = AopTestUtils.getTargetObject(reportOptionsController);
        // Each update with a list stores a layout row for that report id, so two reports give two
        // rows.
        controller.update("report-detailed", new ArrayList<>(Arrays.asList(true, false)));
        controller.update("report-summary", new ArrayList<>(Arrays.asList(true, true)));

        // The cast picks the list overload of update for null, and a null list deletes the layout
        // of this report only.
        controller.update("report-detailed", (ArrayList<Boolean>) null);

        assertEquals(Arrays.asList("report-summary"), jdbcTemplate.queryForList("SELECT REPORTID FROM ReportOptions WHERE USERID = ?", String.class, user.getUserId()));
    }

    @Test
    void movingAColumnStoresTheMovedOrder() {
        User user = signIn("columnmover", 1);
        ReportOptionsController controller = AopTestUtils.getTargetObject(reportOptionsController);
        // Stores three columns; the assertions below show that the initial order is 0, 1, 2.
        controller.update("report-detailed", new ArrayList<>(Arrays.asList(true, false, true)));
        String query = "SELECT COLUMNORDER FROM ReportOptions WHERE USERID = ? AND REPORTID = 'report-detailed'";

        // Moving index 0 to index 2: taking 0 out of [0, 1, 2] leaves [1, 2], and inserting it at
        // 2 gives [1, 2, 0].
        controller.update("report-detailed", 0, 2);
        assertEquals("[1, 2, 0]", jdbcTemplate.queryForObject(query, String.class, user.getUserId()));
        // The next move starts from the stored order.
        controller.update("report-detailed", 1, 0);
        // Moving index 1 to 0 in [1, 2, 0]: taking 2 out leaves [1, 0], and inserting it at 0
        // gives [2, 1, 0].
        assertEquals("[2, 1, 0]", jdbcTemplate.queryForObject(query, String.class, user.getUserId()));
    }

    @Autowired
    private IReportOptionsRepository reportOptionsRepository;

    @Test
    void movingAColumnThroughTheReportOptionStoresTheMovedOrder() {
        User user = signIn("optionmover", 1);
        // Creates the three-column layout row through the repository, with no controller involved.
        reportOptionsRepository.createIfNotExist(user.getUserId(), "report-detailed", 3);
        ReportOptionEntity loaded = reportOptionsRepository.getByUserId(user.getUserId(), "report-detailed");
        // ReportOption starts from the loaded order and writes through the repository it is given.
        ReportOption option = ReportOption.builder().reportOptionsRepository(reportOptionsRepository).columnOrder(loaded.getColumnOrder()).build();

        option.setReportOrder(loaded, 0, 2);

        // This path stores the order without spaces, while the controller path stores [1, 2, 0]
        // with them.
        assertEquals("[1,2,0]", reportOptionsRepository.getByUserId(user.getUserId(), "report-detailed").getColumnOrder());
    }

    @Test
    void movingAColumnKeepsEveryColumnsVisibility() {
        User user = signIn("visibilitykeeper", 1);
        ReportOptionsController controller = AopTestUtils.getTargetObject(reportOptionsController);
        controller.update("report-detailed", new ArrayList<>(Arrays.asList(true, false, false)));
        String query = "SELECT COLUMNSTATUS FROM ReportOptions WHERE USERID = ? AND REPORTID = 'report-detailed'";
        // Visibility is keyed by the column's index as a string and must not change after moves,
        // so it follows the column and not its position.
        Map<String, Object> visibility = Map.of("0", true, "1", false, "2", false);

        // Moving 2 to 0 turns [0, 1, 2] into [2, 0, 1]; column 2 stays hidden even though it now
        // comes first.
        controller.update("report-detailed", 2, 0);
        assertEquals(visibility, new JSONObject(jdbcTemplate.queryForObject(query, String.class, user.getUserId())).toMap());
        // The next move starts from the moved order [2, 0, 1].
        controller.update("report-detailed", 1, 0);
        // After moving 1 to 0, [2, 0, 1] becomes [0, 2, 1], and the map still matches.
        assertEquals(visibility, new JSONObject(jdbcTemplate.queryForObject(query, String.class, user.getUserId())).toMap());
    }

    @Test
    void movingAColumnWithoutAStoredLayoutAnswersNotFound() {
        User user = signIn("layoutlessmover", 1);
        ReportOptionsController controller = AopTestUtils.getTargetObject(reportOptionsController);

        // No update with a list was made, so there is no layout to move and the controller throws
        // 404.
        ResponseStatusException refused = assertThrows(ResponseStatusException.class, () -> controller.update("report-detailed", 0, 1));

        assertEquals(404, refused.getRawStatusCode());
        // The refused move must not create a row.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ReportOptions WHERE USERID = ?", Integer.class, user.getUserId()));
    }

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Test
    void theCompanysAndTheProfilesOwnHiddenColumnsWinOverTheDefaults() {
        User user = signIn("columnhider", 1901);
        // Inserts, for TYPE 1 and for TYPE 3, one row with ID 0 and one with the user's company or
        // profile id; each lookup is expected to return the row with the user's own id.
        jdbcTemplate.update("INSERT INTO NewReportOptions (ID, TYPE, COLUMNLIST) VALUES (0, 1, 'cost'), (?, 1, 'duration'), (0, 3, 'cost'), (?, 3, 'count')",
                user.getCompanyId(), user.getProfileId());

        // As the expected column lists show, the company lookup reads TYPE 1 rows and the profile
        // lookup reads TYPE 3 rows.
        assertEquals("duration", reportOptionsService.getByCompanyIdNewReportOptions(user.getCompanyId()).getColumnList());
        assertEquals("count", reportOptionsService.getByProfileIdNewReportOptions(user.getProfileId()).getColumnList());
    }
}
