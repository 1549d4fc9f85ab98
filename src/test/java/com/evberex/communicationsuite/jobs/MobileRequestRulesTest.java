/*
 * Tests how the mobile CDR sender service, the mobile notes controller and the CDR repository
 * check incoming mobile requests, using the database that JobTestSupport prepares. Before each
 * test a user is signed in, and a bearer value holding the device's own number is put into the
 * shared ContextManager context. Service results are checked by status code. The notes controller
 * is called on the object behind its Spring AOP proxy. Rows seeded with jdbcTemplate are read back
 * afterwards to show that a refused call left them as they were.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.mobiles.MobileNotesController;
import com.evberex.communicationsuite.models.mobiles.MobileKeepAliveRequest;
import com.evberex.communicationsuite.models.mobiles.MobileNoteRequest;
import com.evberex.communicationsuite.models.mobiles.MobileSaveTokenRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileCDRRepository;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileCDRSenderService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The checks of the mobile requests: a device acts only on its own number (its bearer value),
 * required fields, unknown extensions, and the number and direction of a mobile call note.
 */
class MobileRequestRulesTest extends JobTestSupport {

    /**
     * The device's own number with its +90 prefix; the seeded extension rows hold the same digits
     * without the prefix.
     */
    private static final String OWN = "+905321234567";

    @Autowired
    private IMobileCDRSenderService mobileCDRSenderService;

    @Autowired
    private MobileNotesController mobileNotesController;

    private User user;

    /**
     * Runs before every test, so each call acts as this device: a freshly signed-in user, and the
     * context token set to the own number.
     */
    @BeforeEach
    void device() {
        user = signIn("mobileRules", 2);
        ContextManager.get().setToken("Bearer " + OWN);
    }

    @Test
    void anotherDevicesNumberIsForbidden() {
        // getCDRForNumber receives this header directly, while saveToken and keepalive receive
        // only their request objects and rely on the token set in device().
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer " + OWN);

        assertEquals(HttpStatus.FORBIDDEN, mobileCDRSenderService.getCDRForNumber(request, "+905329999999").getStatus());
        // This number has no +90 prefix, and its digits differ from the own number, so it is still
        // another device's number.
        assertEquals(HttpStatus.FORBIDDEN, mobileCDRSenderService.saveToken(new MobileSaveTokenRequest("tk", "5329999999")).getStatus());
        assertEquals(HttpStatus.FORBIDDEN, mobileCDRSenderService.keepalive(MobileKeepAliveRequest.builder().phoneNumber("+905329999999").build()).getStatus());
    }

    @Test
    void missingTokenOrNumberIsABadRequest() {
        // A token of a single space counts as missing, so whitespace-only tokens are refused like
        // empty ones.
        assertEquals(HttpStatus.BAD_REQUEST, mobileCDRSenderService.saveToken(new MobileSaveTokenRequest(" ", OWN)).getStatus());
        // A keepalive that carries only a battery level and no phone number.
        assertEquals(HttpStatus.BAD_REQUEST, mobileCDRSenderService.keepalive(MobileKeepAliveRequest.builder().battery(50).build()).getStatus());
    }

    @Test
    void tokenOfAnUnknownOrInactiveExtensionIsNotFound() {
        // First attempt, with no extension row for the number at all.
        assertEquals(HttpStatus.NOT_FOUND, mobileCDRSenderService.saveToken(new MobileSaveTokenRequest("tk", OWN)).getStatus());

        // Registers the own number as an extension of the signed-in user before the second
        // attempt.
        jdbcTemplate.update("INSERT INTO Userextension (USERID, EXTENSION, STATUS, TYPE) VALUES (?, '5321234567', 1, 2)", user.getUserId());
        jdbcTemplate.update("INSERT INTO MobileToken (EXTENSION, TOKEN, STATUS, USERID) VALUES (5321234567, 'old', 0, ?)", user.getUserId());

        // The second attempt, with the extension and a token of status 0 present, is still
        // NOT_FOUND, and the query below shows the stored token stays 'old'.
        assertEquals(HttpStatus.NOT_FOUND, mobileCDRSenderService.saveToken(new MobileSaveTokenRequest("tk", OWN)).getStatus());
        assertEquals("old", jdbcTemplate.queryForObject("SELECT TOKEN FROM MobileToken WHERE EXTENSION = 5321234567", String.class));
    }

    @Test
    void noteNeedsAValidNumberAndAKnownDirection() {
        // The target object bypasses any advice on the controller bean, so saveNote runs as plain
        // Java.
        MobileNotesController controller = AopTestUtils.getTargetObject(mobileNotesController);

        ResponseEntity<Map<String, Object>> badNumber = controller.saveNote(new MockHttpServletRequest(),
                note("0532 ABC 4567", 1));
        // A number with digits and spaces only, so here the direction 3 is the only thing that can
        // fail.
        ResponseEntity<Map<String, Object>> badDirection = controller.saveNote(new MockHttpServletRequest(),
                note("0532 123 45 67", 3));

        assertEquals(HttpStatus.BAD_REQUEST, badNumber.getStatusCode());
        // The messages are compared exactly as the controller returns them.
        assertEquals("Valid number", badNumber.getBody().get("message"));
        assertEquals(HttpStatus.BAD_REQUEST, badDirection.getStatusCode());
        assertEquals("Call not fount", badDirection.getBody().get("message"));
    }

    /**
     * Builds a note with a fixed start time in the "yyyy-MM-dd--HH:mm:ss" form and a fixed body,
     * so only the number and the direction differ between the cases.
     */
    private static MobileNoteRequest note(String extension, int direction) {
        return MobileNoteRequest.builder().extension(extension).callDirection(direction)
                .startDateTime("2026-12-14--10:00:00").body("Call back").build();
    }

    @Autowired
    private IMobileCDRRepository mobileCDRRepository;

    @Test
    void anotherUsersPersonalNumberIsNotTheCalledNumber() {
        // Seeds a personal number (TYPE 6) owned by the next user id, not by the signed-in user.
        jdbcTemplate.update("INSERT INTO Telnumbers (COUNTRYCODE, AREACODE, TELNO, USERID, COMPANYID, TYPE) VALUES (90, '532', '7654321', ?, 0, 6)",
                user.getUserId() + 1);

        // Looks the number up by its number, country code and area code as numbers; null shows
        // that another user's personal number is not matched for this user.
        assertNull(mobileCDRRepository.getTelnumberProperties(7654321L, 90, 532, user.getUserId(), 0, 0));
    }
}
