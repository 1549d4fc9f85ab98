/*
 * Checks the refusals of the call-note controller one rule at a time, each from a freshly
 * signed-in user. It also checks the conversation window that CallNotesRequestMapper derives from
 * a note time, which needs neither a database nor a sign-in. The note helper always leaves its
 * note an hour back, so a refused edit here comes from the owner, comment or rights rule rather
 * than from the age of the note.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.calls.note.CallNotesController;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.mapper.CallNotesRequestMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Rules of the call notes: who may edit a note, the rights the endpoints need, the checked form
 * fields, and the time window of the conversations a note can be tied to.
 */
class CallNoteRulesTest extends JobTestSupport {

    @Autowired
    private CallNotesController callNotesController;

    @Test
    void onlyTheTakerEditsAnUncommentedNote() {
        User user = signIn("noteRules", 611);
        grant(611, "call.note", 1, 1);
        // A taker id 1000 above the user's makes this note someone else's; the second note is the
        // user's own but already carries a comment.
        long othersNote = note(user.getUserId() + 1000, null);
        long commented = note(user.getUserId(), "Done, thanks");
        CallNotesController controller = controller();

        ResponseEntity<?> others = controller.update(text("mine now"), (int) othersNote, new MockHttpServletRequest());
        ResponseEntity<?> answered = controller.update(text("changed"), (int) commented, new MockHttpServletRequest());

        assertEquals(HttpStatus.BAD_REQUEST, others.getStatusCode());
        assertThat(others.getBody().toString()).contains("Call note cannot edit created by someone else");
        assertEquals(HttpStatus.BAD_REQUEST, answered.getStatusCode());
        assertThat(answered.getBody().toString()).contains("Call note cannot edit commented on");
        // Neither refused note lost its 'first text'.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM NewNotes WHERE NOTE <> 'first text' AND NOTEID IN (?, ?)",
                Integer.class, othersNote, commented));
    }

    @Test
    void writingAndReadingNeedTheirRights() {
        User user = signIn("noteReadOnly", 612);
        // With zeros for both granted values, the write endpoints throw and the read endpoint
        // refuses.
        grant(612, "call.note", 0, 0);
        long own = note(user.getUserId(), null);
        CallNotesController controller = controller();

        assertThrows(AuthorizedException.class, () -> controller.update(text("x"), (int) own, new MockHttpServletRequest()));
        // setNote throws even with an empty form, so the rights check comes before any check of
        // the form fields.
        assertThrows(AuthorizedException.class, () -> controller.setNote(new MockHttpServletRequest(), new LinkedMultiValueMap<>()));
        @SuppressWarnings("unchecked")
        Map<String, Object> related = (Map<String, Object>) controller.getRelatedNotes(String.valueOf(own), null).getBody();
        assertEquals(401, related.get("status"));
    }

    @Test
    void refusesAnUnreadableNoteTimeAndAnAssignmentWithoutCall() {
        signIn("noteForms", 613);
        CallNotesController controller = controller();
        LinkedMultiValueMap<String, String> list = new LinkedMultiValueMap<>();
        // "yesterday" is not a time the controller can read, so the call list is refused with 422.
        list.add("note_time", "yesterday");
        LinkedMultiValueMap<String, String> assign = new LinkedMultiValueMap<>();
        // A note id and a flag but no call id, so the assignment has nothing to tie the note to.
        assign.add("note_id", "5");
        assign.add("flag", "1");

        ResponseEntity<?> refused = controller.getCallList(list);
        String notAssigned = controller.assignSingleCallToNote(assign).getBody().toString();

        assertEquals(HttpStatus.UNPROCESSABLE_ENTITY, refused.getStatusCode());
        assertThat(refused.getBody().toString()).contains("Invalid parameter set");
        assertThat(notAssigned).contains("\"result\":false").contains("Note could not assigned because of missing parameters");
    }

    @Test
    void conversationWindowRunsFromADayBeforeToTheNextHourAndMinute() {
        // Seconds are dropped, the start is the same minute a day earlier, and the end adds one to
        // the hour and one to the minute: 10:30:45 gives 10:30:00 the day before and 11:31:00.
        assertWindow("2026-12-14 10:30:45", "2026-12-13 10:30:00", "2026-12-14 11:31:00");
        // Hour 23 plus one rolls into the next day, giving an end of 00:31:00.
        assertWindow("2026-12-14 23:30:00", "2026-12-13 23:30:00", "2026-12-15 00:31:00");
        // Minute 59 wraps to 00 without adding a second hour, so 10:59:30 ends at 11:00:00, not
        // 12:00:00.
        assertWindow("2026-12-14 10:59:30", "2026-12-13 10:59:00", "2026-12-14 11:00:00");
        // A date with no time reads as midnight, so the window runs from midnight the day before
        // to 01:01:00.
        assertWindow("2026-12-14", "2026-12-13 00:00:00", "2026-12-14 01:01:00");
    }

    /**
     * Builds a form holding note_time alone and maps it with a mapper created directly, not taken
     * from Spring; both bounds are compared as exact strings.
     */
    private static void assertWindow(String noteTime, String start, String end) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("note_time", noteTime);
        CallNotesRequest request = new CallNotesRequestMapper().map(form);
        assertEquals(start, request.getNoteStartTime());
        assertEquals(end, request.getNoteEndTime());
    }

    private CallNotesController controller() {
        return AopTestUtils.getTargetObject(callNotesController);
    }

    private static CallNotesRequest text(String text) {
        CallNotesRequest request = new CallNotesRequest();
        request.setNote(text);
        return request;
    }

    private long note(Integer takerId, String comments) {
        jdbcTemplate.update("INSERT INTO NewNotes (TITLE, NOTE, NOTELEAVETIME, UNITID, UNITTYPE, NOTETAKERID, CALLID, COMMENTS) "
                + "VALUES (1, 'first text', DATEADD(HOUR, -1, GETDATE()), ?, 1, ?, 0, ?)", takerId, takerId, comments);
        return jdbcTemplate.queryForObject("SELECT MAX(NOTEID) FROM NewNotes", Long.class);
    }
}
