/*
 * Drives the favourite report and folder controllers against seeded tables. Folder listing is
 * expected to keep only the signed-in user's folders for the cs application, sorted by ROWORDER.
 * Showing a favourite turns its stored JSON parameters into a map and adds its owner's name.
 * Store, update and folder moves go through form maps or a builder entity, and the outcome is read
 * back from FavouriteReport or from the response status and body.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.favourite.FavouriteReportController;
import com.evberex.communicationsuite.controllers.reports.favourite.FavouriteReportFolderController;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportFolderEntity;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import com.evberex.communicationsuite.models.entities.reports.favourite.FavouriteReportUserGroupsEntity;

/**
 * A user's favourite report folders listed in their order, one favourite shown with its
 * parameters, and a saved favourite updated. (The favourite list itself reads VIEWAUTHORISATION
 * with OPENJSON: SQL Server only.)
 */
class FavouriteReportJobTest extends JobTestSupport {

    @Autowired
    private FavouriteReportController favouriteReportController;

    @Autowired
    private FavouriteReportFolderController folderController;

    @Test
    void listsTheFoldersAndShowsAFavourite() {
        User user = signIn("fav_owner", 3101);
        grant(3101, "report.favourite", 6, 6);
        // PARAMS is a JSON object of strings that show is expected to return as a map;
        // VIEWPARAMETERS comes back unchanged.
        jdbcTemplate.update("INSERT INTO FavouriteReport (NAME, URL, PARAMS, DESCRIPTION, ADDUSERID, ADDDATETIME, GLOBALREPORT, SCHEDULEDREPORT, VIEWPARAMETERS, APPLICATION) "
                + "VALUES ('Daily outgoing', 'report/summary', '{\"direction\":\"1\",\"top\":\"10\"}', 'Calls of the day', ?, '2026-12-01 09:30:00', 0, 0, 'direction=1', 'cs')", user.getUserId());
        // MAX(ID) taken right after the insert gives this favourite's id, before the second
        // favourite is added.
        Integer favouriteId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Integer.class);
        jdbcTemplate.update("INSERT INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, GLOBALREPORT, SCHEDULEDREPORT, APPLICATION) VALUES ('Weekly costs', 'report/bill', '{}', ?, 0, 0, 'cs')", user.getUserId());
        jdbcTemplate.update("INSERT INTO FavouriteReportFolders (GROUPNAME, USERID, ROWORDER, APPLICATION, HIDE) VALUES ('Second', ?, 2, 'cs', 0)", user.getUserId());
        // First has ROWORDER 1 but is inserted after Second, so the listed order proves sorting
        // rather than insertion order.
        jdbcTemplate.update("INSERT INTO FavouriteReportFolders (GROUPNAME, USERID, ROWORDER, APPLICATION, HIDE) VALUES ('First', ?, 1, 'cs', 1)", user.getUserId());
        // This cc folder and the folder of user id plus 1000 must both be left out of the list.
        jdbcTemplate.update("INSERT INTO FavouriteReportFolders (GROUPNAME, USERID, ROWORDER, APPLICATION, HIDE) VALUES ('Call centre', ?, 3, 'cc', 0)", user.getUserId());
        jdbcTemplate.update("INSERT INTO FavouriteReportFolders (GROUPNAME, USERID, ROWORDER, APPLICATION, HIDE) VALUES ('Not mine', ?, 1, 'cs', 0)", user.getUserId() + 1000);

        ResponseEntity<List<FavouriteReportFolderEntity>> folders = AopTestUtils.<FavouriteReportFolderController>getTargetObject(folderController).index();
        ResponseEntity<FavouriteReport> shown = AopTestUtils.<FavouriteReportController>getTargetObject(favouriteReportController)
                .show(String.valueOf(favouriteId), true, null, null);

        assertEquals(List.of("First", "Second"), folders.getBody().stream().map(FavouriteReportFolderEntity::getFolderName).toList());
        // HIDE 1 comes back as short 1, while HIDE 0 is expected as null, not 0.
        assertEquals((short) 1, folders.getBody().get(0).getHide());
        assertEquals(null, folders.getBody().get(1).getHide());
        FavouriteReport favourite = shown.getBody();
        assertEquals("Daily outgoing", favourite.getName());
        assertEquals(Map.of("direction", "1", "top", "10"), favourite.getParameters());
        assertEquals("direction=1", favourite.getViewParameters());
        // The add time is expected as a plain date-time string to the second.
        assertEquals("2026-12-01 09:30:00", favourite.getAddDateTime());
        // The owner's name comes from the signed-in user, whose id was stored in ADDUSERID.
        assertEquals("fav_owner", favourite.getAddUserName());
        // The owner may edit a favourite that no schedule uses.
        assertEquals(1, favourite.getEditable());
    }

    @Test
    void updatesASavedFavourite() {
        signIn("fav_editor", 3102);
        grant(3102, "report.favourite", 6, 6);
        FavouriteReportController controller = AopTestUtils.getTargetObject(favouriteReportController);
        // store inserts a new row, whose id is then read as the highest ID.
        controller.store(form("Daily outgoing"));
        Integer favouriteId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Integer.class);

        // update takes the same form fields plus the id as a string; only the name differs from
        // the stored one.
        ResponseEntity<?> updated = controller.update(form("Daily incoming"), favouriteId.toString());

        assertEquals(200, updated.getStatusCodeValue());
        assertEquals("Daily incoming", jdbcTemplate.queryForObject("SELECT NAME FROM FavouriteReport WHERE ID = ?", String.class, favouriteId));
    }

    /**
     * Builds a complete favourite form: empty description, not global, not scheduled, and an empty
     * view_authorisation object.
     */
    private MultiValueMap<String, String> form(String name) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", name);
        form.add("url", "report/summary");
        form.add("parameters", "{\"direction\":\"1\"}");
        form.add("description", "");
        form.add("global", "0");
        form.add("scheduled", "0");
        form.add("view_authorisation", "{}");
        return form;
    }

    @Test
    void storesAFavouriteWithoutViewAuthorisation() {
        User user = signIn("fav_plain", 3102);
        grant(3102, "report.favourite", 6, 6);
        // Same fields as form() but without view_authorisation, which store must accept when it is
        // absent.
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", "Plain calls");
        form.add("url", "report/summary");
        form.add("parameters", "{\"direction\":\"1\"}");
        form.add("description", "");
        form.add("global", "0");
        form.add("scheduled", "0");

        ResponseEntity<?> stored = AopTestUtils.<FavouriteReportController>getTargetObject(favouriteReportController).store(form);

        assertEquals(200, stored.getStatusCodeValue());
        // Exactly one row for this name and owner, so the form was stored once.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM FavouriteReport WHERE NAME = 'Plain calls' AND ADDUSERID = ?", Integer.class, user.getUserId()));
    }

    @Test
    void refusesToTakeOutOfItsFolderAFavouriteThatIsInNone() {
        User user = signIn("fav_unfiled", 3103);
        grant(3103, "report.favourite", 6, 6);
        // The favourite is added without any folder link.
        jdbcTemplate.update("INSERT INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, GLOBALREPORT, SCHEDULEDREPORT, APPLICATION) VALUES ('Unfiled calls', 'report/summary', '{}', ?, 0, 0, 'cs')", user.getUserId());
        Integer favouriteId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Integer.class);

        // folderId 0 for a favourite that belongs to no folder is refused with a 400 and a JSON
        // message body, not an exception.
        ResponseEntity<?> moved = AopTestUtils.<FavouriteReportFolderController>getTargetObject(folderController)
                .updateReportFolder(FavouriteReportUserGroupsEntity.builder().favouriteReportId(favouriteId).folderId(0).build());

        assertEquals(400, moved.getStatusCodeValue());
        assertEquals("{\"message\":\"Folder invalid\"}", moved.getBody());
    }
}
