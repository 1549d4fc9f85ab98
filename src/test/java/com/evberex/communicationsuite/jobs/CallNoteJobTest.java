package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.calls.note.CallNotesController;
import com.evberex.communicationsuite.controllers.mobiles.MobileNotesController;
import com.evberex.communicationsuite.models.CallNoteHeaderEntity;
import com.evberex.communicationsuite.models.CallNoteHeaderResponse;
import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 6: call notes. The web edits a note (only the taker's own, within two days); the mobile
 * app lists the note titles the user's companies offer.
 */
class CallNoteJobTest extends JobTestSupport {

    @Autowired
    private CallNotesController callNotesController;

    @Autowired
    private MobileNotesController mobileNotesController;

    @Test
    void editsOnlyTheTakersRecentNote() {
        User user = signIn("noteTaker", 601);
        grant(601, "call.note", 1, 1);
        long recent = note(user.getUserId(), "DATEADD(HOUR, -1, GETDATE())");
        long old = note(user.getUserId(), "DATEADD(DAY, -5, GETDATE())");
        CallNotesController controller = AopTestUtils.getTargetObject(callNotesController);

        ResponseEntity<?> edited = controller.update(request("Call back on Monday"), (int) recent, new MockHttpServletRequest());
        ResponseEntity<?> refused = controller.update(request("Too late"), (int) old, new MockHttpServletRequest());

        assertEquals(HttpStatus.OK, edited.getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
        assertThat(refused.getBody().toString()).contains("Call note cannot edit old notes");
        assertEquals("Call back on Monday", jdbcTemplate.queryForObject("SELECT NOTE FROM NewNotes WHERE NOTEID = ?", String.class, recent));
        assertEquals("first text", jdbcTemplate.queryForObject("SELECT NOTE FROM NewNotes WHERE NOTEID = ?", String.class, old));
    }

    @Test
    void listsTheNoteTitlesOfTheUsersCompanies() {
        User user = signIn("mobileNoteTaker", 602);
        grant(602, "call.note", 5, 1);
        Integer companyId = jdbcTemplate.queryForObject(
                "SELECT s.COMPANYID FROM Sites s JOIN Users u ON u.DEFAULTSITEID = s.SITEID WHERE u.USERID = ?", Integer.class, user.getUserId());
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Offer', 1, ?)", companyId);
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Complaint', 1, ?)", companyId);
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Other type', 2, ?)", companyId);
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Another company', 1, ?)", companyId + 1000);
        MobileNotesController controller = AopTestUtils.getTargetObject(mobileNotesController);

        ResponseEntity<CallNoteHeaderResponse> headers = controller.getHeadersList(new MockHttpServletRequest(), 1, null);

        List<?> list = headers.getBody().getList();
        assertThat(list).extracting(h -> ((CallNoteHeaderEntity) h).getNoteName()).containsExactly("Complaint", "Offer");
    }

    private CallNotesRequest request(String text) {
        CallNotesRequest request = new CallNotesRequest();
        request.setNote(text);
        return request;
    }

    private long note(Integer takerId, String leaveTime) {
        jdbcTemplate.update("INSERT INTO NewNotes (TITLE, NOTE, NOTELEAVETIME, UNITID, UNITTYPE, NOTETAKERID, CALLID) VALUES (1, 'first text', "
                + leaveTime + ", ?, 1, ?, 0)", takerId, takerId);
        return jdbcTemplate.queryForObject("SELECT MAX(NOTEID) FROM NewNotes", Long.class);
    }
}
