/*
 * Exercises the call-note controllers and the mobile notes repository against rows the tests
 * insert through jdbcTemplate, then reads NewNotes back so each test checks the stored state as
 * well as the HTTP answer. Every test signs in a user through the JobTestSupport helpers and seeds
 * headers or notes. It then unwraps the injected bean with AopTestUtils so calls go to the target
 * object rather than any Spring proxy around it. The note helper returns the newest NOTEID, which
 * the edit test passes to update as an int.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.calls.note.CallNotesController;
import com.evberex.communicationsuite.controllers.mobiles.MobileNotesController;
import com.evberex.communicationsuite.models.CallNoteHeaderEntity;
import com.evberex.communicationsuite.models.CallNoteHeaderResponse;
import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.models.mobiles.MobileNoteRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileNotesRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Call notes. The web edits a note (only the taker's own, within two days); the mobile
 * app lists the note titles the user's companies offer.
 */
class CallNoteJobTest extends JobTestSupport {

    @Autowired
    private CallNotesController callNotesController;

    @Autowired
    private MobileNotesController mobileNotesController;

    /**
     * Used without a controller, to look up the note a mobile request refers to.
     */
    @Autowired
    private IMobileNotesRepository mobileNotesRepository;

    @Test
    void editsOnlyTheTakersRecentNote() {
        User user = signIn("noteTaker", 601);
        grant(601, "call.note", 1, 1);
        // One hour back and five days back fall on either side of the edit window, so the same
        // taker gets one accepted and one refused edit; the leave time goes into the SQL as an
        // expression, not as a bound value.
        long recent = note(user.getUserId(), "DATEADD(HOUR, -1, GETDATE())");
        long old = note(user.getUserId(), "DATEADD(DAY, -5, GETDATE())");
        CallNotesController controller = AopTestUtils.getTargetObject(callNotesController);

        // The note id was read as a long and is narrowed to the int the controller takes; each
        // call gets its own empty servlet request.
        ResponseEntity<?> edited = controller.update(request("Call back on Monday"), (int) recent, new MockHttpServletRequest());
        ResponseEntity<?> refused = controller.update(request("Too late"), (int) old, new MockHttpServletRequest());

        assertEquals(HttpStatus.OK, edited.getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, refused.getStatusCode());
        assertThat(refused.getBody().toString()).contains("Call note cannot edit old notes");
        // The accepted edit replaced the text, while the refused one kept the 'first text' the
        // helper inserted, so a refusal writes nothing.
        assertEquals("Call back on Monday", jdbcTemplate.queryForObject("SELECT NOTE FROM NewNotes WHERE NOTEID = ?", String.class, recent));
        assertEquals("first text", jdbcTemplate.queryForObject("SELECT NOTE FROM NewNotes WHERE NOTEID = ?", String.class, old));
    }

    @Test
    void listsTheNoteTitlesOfTheUsersCompanies() {
        User user = signIn("mobileNoteTaker", 602);
        grant(602, "call.note", 5, 1);
        // The company is found through the user's default site, so the headers below belong to the
        // company whose titles the listing must return.
        Integer companyId = jdbcTemplate.queryForObject(
                "SELECT s.COMPANYID FROM Sites s JOIN Users u ON u.DEFAULTSITEID = s.SITEID WHERE u.USERID = ?", Integer.class, user.getUserId());
        // Two type 1 headers for the company; the type 2 header and the header of companyId + 1000
        // are there only to be left out.
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Offer', 1, ?)", companyId);
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Complaint', 1, ?)", companyId);
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Other type', 2, ?)", companyId);
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Another company', 1, ?)", companyId + 1000);
        MobileNotesController controller = AopTestUtils.getTargetObject(mobileNotesController);

        // Type 1 is asked for; the third argument is null.
        ResponseEntity<CallNoteHeaderResponse> headers = controller.getHeadersList(new MockHttpServletRequest(), 1, null);

        List<?> list = headers.getBody().getList();
        // containsExactly checks both the members and the order, so the list comes back sorted by
        // name: Complaint before Offer although Offer was inserted first, and neither excluded
        // header appears.
        assertThat(list).extracting(h -> ((CallNoteHeaderEntity) h).getNoteName()).containsExactly("Complaint", "Offer");
    }

    @Test
    void aNoteOnACallThatIsNotThereIsNotReportedAsSaved() {
        User user = signIn("lostNoteTaker", 603);
        grant(603, "call.note", 1, 1);
        // A header with COMPANYID 0; its id is read back as the largest ID and sent as the header
        // field.
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Offer', 1, 0)");
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("header", String.valueOf(jdbcTemplate.queryForObject("SELECT MAX(ID) FROM CallNoteHeaders", Integer.class)));
        form.add("notes", "Call back on Monday");
        form.add("flag", "2");
        // No call with this id is inserted, so the note has no call to be tied to.
        form.add("call_id", "987654321");

        ResponseEntity<?> response = AopTestUtils.<CallNotesController>getTargetObject(callNotesController)
                .setNote(new MockHttpServletRequest(), form);

        // Instead of reporting success the controller answers 422, and the taker has no note row
        // afterwards.
        assertEquals(HttpStatus.UNPROCESSABLE_ENTITY, response.getStatusCode());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM NewNotes WHERE NOTETAKERID = ?", Integer.class, user.getUserId()));
    }

    @Test
    void theTitlesOfTheUsersSitesAreOfTheTypeAskedFor() {
        User user = signIn("siteNoteTaker", 604);
        grant(604, "call.note", 1, 1);
        Integer companyId = jdbcTemplate.queryForObject(
                "SELECT s.COMPANYID FROM Sites s JOIN Users u ON u.DEFAULTSITEID = s.SITEID WHERE u.USERID = ?", Integer.class, user.getUserId());
        // A second site in the same company, linked to the user through an Userextension row that
        // reuses the user's department.
        jdbcTemplate.update("INSERT INTO Sites (SITENAME, COMPANYID, STATUS) VALUES ('Second site', ?, 1)", companyId);
        Integer secondSite = jdbcTemplate.queryForObject("SELECT MAX(SITEID) FROM Sites", Integer.class);
        jdbcTemplate.update("INSERT INTO Userextension (USERID, EXTENSION, SITEID, DEPARTMENTID, STATUS) VALUES (?, '100', ?, ?, 1)",
                user.getUserId(), secondSite, user.getDepartmentId());
        for (Integer site : List.of(user.getSiteId(), secondSite)) {
            // SITEID holds the site id wrapped in commas, as in ",12,", and DEPARTMENTID is empty;
            // each site gets one header of type 1 and one of type 2.
            jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, SITEID, DEPARTMENTID) VALUES (?, 1, ?, '')", "Asked " + site, "," + site + ",");
            jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, SITEID, DEPARTMENTID) VALUES (?, 2, ?, '')", "Other type " + site, "," + site + ",");
        }

        ResponseEntity<CallNoteHeaderResponse> headers = AopTestUtils.<CallNotesController>getTargetObject(callNotesController)
                .getHeadersList(new MockHttpServletRequest(), 1, 1);

        List<String> names = headers.getBody().getList().stream().map(h -> ((CallNoteHeaderEntity) h).getNoteName()).toList();
        // contains rather than containsExactly, since other headers may also match; what is
        // checked is that the titles of both sites come back and no type 2 title does.
        assertThat(names).contains("Asked " + user.getSiteId(), "Asked " + secondSite)
                .doesNotContain("Other type " + user.getSiteId(), "Other type " + secondSite);
    }

    @Test
    void mobileNoteSavedAgainIsFoundAsTheNewestNote() {
        User user = signIn("mobileNoteSaver", 603);
        jdbcTemplate.update("INSERT INTO CallNoteHeaders (HEADER, TYPE, COMPANYID) VALUES ('Offer', 1, 0)");
        Integer header = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM CallNoteHeaders", Integer.class);
        // Two notes identical in text, unit 42 and taker, so only their ids tell them apart.
        jdbcTemplate.update("INSERT INTO NewNotes (TITLE, NOTE, NOTELEAVETIME, UNITID, UNITTYPE, NOTETAKERID, CALLID) VALUES (?, 'Call back', GETDATE(), 42, 1, ?, 0)", header, user.getUserId());
        jdbcTemplate.update("INSERT INTO NewNotes (TITLE, NOTE, NOTELEAVETIME, UNITID, UNITTYPE, NOTETAKERID, CALLID) VALUES (?, 'Call back', GETDATE(), 42, 1, ?, 0)", header, user.getUserId());
        Long newest = jdbcTemplate.queryForObject("SELECT MAX(NOTEID) FROM NewNotes", Long.class);
        // The request matches the notes by its to value against UNITID 42 and by its body against
        // the note text.
        MobileNoteRequest request = MobileNoteRequest.builder().to("42").body("Call back").build();

        // The repository returns the id as a string under "noteId", and it must be the later of
        // the two equal notes.
        assertEquals(newest.toString(), mobileNotesRepository.getNewNoteInfo(request).get("noteId"));
    }

    /**
     * Only the note text is set; the note id travels as a separate argument to update.
     */
    private CallNotesRequest request(String text) {
        CallNotesRequest request = new CallNotesRequest();
        request.setNote(text);
        return request;
    }

    /**
     * The taker id fills both UNITID and NOTETAKERID, and leaveTime is spliced into the SQL text,
     * so callers pass an SQL expression such as a DATEADD call.
     */
    private long note(Integer takerId, String leaveTime) {
        jdbcTemplate.update("INSERT INTO NewNotes (TITLE, NOTE, NOTELEAVETIME, UNITID, UNITTYPE, NOTETAKERID, CALLID) VALUES (1, 'first text', "
                + leaveTime + ", ?, 1, ?, 0)", takerId, takerId);
        // The note just inserted is read back as the largest NOTEID.
        return jdbcTemplate.queryForObject("SELECT MAX(NOTEID) FROM NewNotes", Long.class);
    }
}
