/*
 * Exercises the scheduled-report endpoints by calling the controllers' target objects, unwrapped
 * from their proxies with AopTestUtils, and checks the ScheduledReport table through jdbcTemplate.
 * The helper schedule inserts rows directly with STATUS 1 and returns the new id, which gives the
 * status update one row to change and one to leave alone. The insert tests go through the
 * controller to cover linking a schedule to a favourite and a row the database refuses. The last
 * test never touches the database: it captures the LIKE pattern the repository sends to a mocked
 * NamedParameterJdbcTemplate and replays it as a Java regular expression.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.favourite.FavouriteReportController;
import com.evberex.communicationsuite.controllers.reports.scheduled.ScheduledReportController;
import com.evberex.communicationsuite.models.reports.responses.ScheduledReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.ScheduledReportRepository;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A scheduled report suspended through the status-only update, the others left as they
 * are. (The list reads the current week from Dim_Date "AS day", a keyword on H2, and the detail
 * reads CONVERT(VARCHAR(5), LASTTIME, 108), a style H2 lacks: both SQL Server only.)
 */
class ScheduledReportJobTest extends JobTestSupport {

    /**
     * Both controllers are called through AopTestUtils.getTargetObject, so the calls skip whatever
     * advice their proxies add.
     */
    @Autowired
    private ScheduledReportController controller;

    @Autowired
    private FavouriteReportController favouriteReportController;

    @Test
    void suspendsOneScheduledReport() {
        User user = signIn("scheduler", 3301);
        // Two rows from the same user, so the update's effect on one can be told apart from the
        // other.
        int morning = schedule("Morning pack", user);
        int evening = schedule("Evening pack", user);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // A form holding only status makes this the status-only update; no other column is sent.
        form.add("status", "0");

        // The id is passed as a string, as the controller's update signature takes it.
        ResponseEntity<?> response = AopTestUtils.<ScheduledReportController>getTargetObject(controller).update(form, String.valueOf(morning));

        assertEquals(200, response.getStatusCodeValue());
        assertEquals(Map.of("message", "Scheduled report update"), response.getBody());
        Map<String, Object> suspended = jdbcTemplate.queryForMap("SELECT STATUS, EDITUSERID FROM ScheduledReport WHERE ID = ?", morning);
        assertEquals(0, suspended.get("STATUS"));
        // The update records the signed-in caller as EDITUSERID.
        assertEquals(user.getUserId(), suspended.get("EDITUSERID"));
        // The evening row keeps the STATUS 1 that schedule gave it.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT STATUS FROM ScheduledReport WHERE ID = ?", Integer.class, evening));
    }

    private int schedule(String name, User user) {
        // PARAMETERS is built as JSON with the same user as the only recipient and the name as the
        // mail subject.
        jdbcTemplate.update("INSERT INTO ScheduledReport (NAME, DESCRIPTION, TIME, PARAMETERS, ADDUSERID, ADDDATETIME, SCHEDULETYPE, SCHEDULEDAYS, REPORTTYPE, STATUS, LASTTIME, FREQUENCY, APPLICATION) "
                + "VALUES (?, 'Sent every day', '08:30', ?, ?, '2026-12-01 10:00:00', 2, '1,2,3,4,5', 2, 1, '18:00', 0, 'cs')",
                name, "{\"days\":\"1,2,3,4,5\",\"report_time\":\"08:30\",\"user\":[" + user.getUserId() + "],\"email_settings\":{\"subject\":\"" + name + "\"}}", user.getUserId());
        // MAX(ID) is the row just inserted only while nothing else writes to the table between the
        // two statements.
        return jdbcTemplate.queryForObject("SELECT MAX(ID) FROM ScheduledReport", Integer.class);
    }

    @Test
    void listsAStoredScheduleUnderItsFavourite() {
        User user = signIn("fav_scheduler", 3302);
        // The favourite is stored with SCHEDULEDREPORT 0; the schedule is tied to it only through
        // favorite_report_ids[] in the form below.
        jdbcTemplate.update("INSERT INTO FavouriteReport (NAME, URL, PARAMS, ADDUSERID, GLOBALREPORT, SCHEDULEDREPORT, APPLICATION) VALUES ('Daily outgoing', 'report/summary', '{}', ?, 0, 0, 'cs')", user.getUserId());
        Long favouriteId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Long.class);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("report_type", "2");
        form.add("parameters", "{\"report_time\":\"08:30\",\"date_type\":1,\"days\":\"1,2,3,4,5\",\"recipients\":{\"users\":[" + user.getUserId() + "]},"
                + "\"email_settings\":{\"subject\":\"Morning pack\",\"content\":\"Sent every day\"}}");
        // The field name keeps its brackets, as a form-encoded array arrives.
        form.add("favorite_report_ids[]", favouriteId.toString());
        AopTestUtils.<ScheduledReportController>getTargetObject(controller).insert(form);

        List<ScheduledReportResponse> listed = AopTestUtils.<FavouriteReportController>getTargetObject(favouriteReportController).scheduledListByFavId(favouriteId).getBody();

        // The listed subject is the email subject from the parameters, returned as "Morning pack
        // (1)", and its add time must be filled in.
        assertEquals(List.of("Morning pack (1)"), listed.stream().map(ScheduledReportResponse::getSubject).toList());
        assertNotNull(listed.get(0).getAddDateTime());
    }

    @Test
    void aScheduleThatFailsToStoreIsNotReportedAsInserted() {
        User user = signIn("failing_scheduler", 3303);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("report_type", "2");
        // The subject is longer than the NAME column holds, so the database refuses the row.
        form.add("parameters", "{\"report_time\":\"08:30\",\"date_type\":1,\"days\":\"1,2,3,4,5\",\"recipients\":{\"users\":[" + user.getUserId() + "]},"
                + "\"email_settings\":{\"subject\":\"" + "Noon pack ".repeat(51) + "\",\"content\":\"Sent every day\"}}");

        // Called on the target object, so the answer is whatever the controller itself makes of
        // the database error.
        ResponseEntity<?> inserted = AopTestUtils.<ScheduledReportController>getTargetObject(controller).insert(form);

        // The 510-character subject (ten characters repeated 51 times) makes the controller answer
        // 500 and leaves no row stored for this user.
        assertEquals(500, inserted.getStatusCodeValue());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ScheduledReport WHERE ADDUSERID = ?", Integer.class, user.getUserId()));
    }

    /** The LIKE pattern is SQL Server's (H2 has no [^0-9]), so it is read here as SQL Server reads it. */
    @Test
    void theUsersOfFavouriteTwelveAreNotTheUsersOfFavouriteOneHundredTwenty() {
        // The repository gets this mock as its third constructor argument and null for the rest,
        // so the query under test must reach only the mock.
        NamedParameterJdbcTemplate sqlServer = Mockito.mock(NamedParameterJdbcTemplate.class);

        new ScheduledReportRepository(null, null, sqlServer, null).getFavouriteAndScheduledReportsWithFavouriteReportFilterById(12);

        ArgumentCaptor<SqlParameterSource> params = ArgumentCaptor.forClass(SqlParameterSource.class);
        // Captures the parameters of the single query call; the SQL text itself is not checked.
        Mockito.verify(sqlServer).query(Mockito.anyString(), params.capture(), Mockito.any(RowMapper.class));
        // Turning each % into .* makes the LIKE pattern a Java regex, and a bracket class such as
        // [^0-9] means the same in both, so a digit right after 12 stops the match.
        String like = ((String) params.getValue().getValue("id")).replace("%", ".*");
        // Here -12 is followed by a comma and matches, while in the next two cases -120 and -123
        // carry a digit after 12 and must not match.
        assertTrue("{\"recipients\":{\"users\":[-12,5]}}".matches(like), like);
        assertFalse("{\"recipients\":{\"users\":[-120,5]}}".matches(like), like);
        assertFalse("{\"recipients\":{\"users\":[-123]}}".matches(like), like);
    }
}
