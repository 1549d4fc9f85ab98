/*
 * Covers the mobile endpoints against the test database. The device token and the keepalive both
 * go through store, with different request types, and must change only the MobileToken row of the
 * signed-in user's extension. The QR code answer is built from the user's Telnumbers row. A CDR
 * uploader error mail must be queued for the user whose site owns the named PBX. The mobile status
 * filter is checked as query text only.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.mobiles.MobileCDRSenderController;
import com.evberex.communicationsuite.controllers.mobiles.MobileQRCodeController;
import com.evberex.communicationsuite.models.ErrorMessage;
import com.evberex.communicationsuite.models.mobiles.MobileCDRSenderResponse;
import com.evberex.communicationsuite.models.mobiles.MobileKeepAliveRequest;
import com.evberex.communicationsuite.models.mobiles.MobileSaveTokenRequest;
import com.evberex.communicationsuite.models.settings.MobileStatusFilterSelector;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.cdruploader.ICdrUploaderService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mobile app stores its device token and reports its state with the keepalive; the
 * answer carries the keepalive period. The QR code carries the user's corporate mobile number.
 */
class MobileJobTest extends JobTestSupport {

    @Autowired
    private MobileCDRSenderController mobileCDRSenderController;

    @Autowired
    private MobileQRCodeController mobileQRCodeController;

    @Test
    void savesTheTokenAndRecordsTheKeepAlive() {
        User user = signIn("mobileDevice", 2);
        // The context token carries the same number as the extension sent in the save request
        // below.
        ContextManager.get().setToken("Bearer +905321234567");
        // The row is deleted before it is inserted, so exactly one keepalive period row exists,
        // holding 300, whatever the seed data holds.
        jdbcTemplate.update("DELETE FROM Properties WHERE PKEY = 'MobileKeepAlivePeriod'");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE) VALUES ('MobileKeepAlivePeriod', '300')");
        jdbcTemplate.update("INSERT INTO Userextension (USERID, EXTENSION, STATUS, TYPE) VALUES (?, '5321234567', 1, 2)", user.getUserId());
        // Two token rows for the user: the one for 5321234567 should be overwritten, while
        // 5329876543 is a control row that must stay as it is.
        jdbcTemplate.update("INSERT INTO MobileToken (EXTENSION, TOKEN, STATUS, USERID) VALUES (5321234567, 'old', 1, ?)", user.getUserId());
        jdbcTemplate.update("INSERT INTO MobileToken (EXTENSION, TOKEN, STATUS, USERID) VALUES (5329876543, 'other', 1, ?)", user.getUserId());
        MobileCDRSenderController controller = AopTestUtils.getTargetObject(mobileCDRSenderController);
        MockHttpServletRequest request = new MockHttpServletRequest();

        // The token is sent with spaces and the extension with a +90 prefix. It is stored as
        // "fcm-token" under extension 5321234567.
        ResponseEntity<MobileCDRSenderResponse> token = controller.store(request,
                MobileSaveTokenRequest.builder().token(" fcm-token ").extension("+905321234567").build());
        ResponseEntity<MobileCDRSenderResponse> keepAlive = controller.store(request,
                MobileKeepAliveRequest.builder().phoneNumber("5321234567").battery(80).ringLevel(3).version("4.2")
                        .backgroundEnabled(true).build());

        assertEquals(HttpStatus.OK, token.getStatusCode());
        assertEquals(HttpStatus.OK, keepAlive.getStatusCode());
        // The keepalive answer's first settings map carries the period from Properties, as text.
        assertEquals("300", keepAlive.getBody().getSettings().get(0).get("keep_alive_period"));
        Map<String, Object> device = jdbcTemplate.queryForMap("SELECT * FROM MobileToken WHERE EXTENSION = 5321234567");
        assertEquals("fcm-token", device.get("TOKEN"));
        assertEquals(80, device.get("BATTERY"));
        assertEquals(3, device.get("RINGLEVEL"));
        assertEquals("4.2", device.get("VERSION"));
        assertEquals(true, device.get("BACKGROUNDENABLED"));
        // CDRENABLED is not set in the keepalive request, yet it reads false afterwards.
        assertEquals(false, device.get("CDRENABLED"));
        assertNotNull(device.get("LASTSEENDATE"));
        Map<String, Object> other = jdbcTemplate.queryForMap("SELECT * FROM MobileToken WHERE EXTENSION = 5329876543");
        assertEquals("other", other.get("TOKEN"));
        // The control row keeps its token, and its BATTERY stays null, so neither call touched it.
        assertNull(other.get("BATTERY"));
    }

    @Test
    void showsTheQrCodeOfTheUsersCorporateMobileNumber() {
        User user = signIn("mobileQr", 2);
        // Country 90, area 532 and number 1234567, stored with TYPE 3 and TMPTYPE 10, make up the
        // number expected below.
        jdbcTemplate.update("INSERT INTO Telnumbers (COUNTRYCODE, AREACODE, TELNO, USERID, TYPE, TMPTYPE) VALUES (90, '532', '1234567', ?, 3, 10)", user.getUserId());

        ResponseEntity<Map<String, Object>> qrCode = AopTestUtils.<MobileQRCodeController>getTargetObject(mobileQRCodeController)
                .index(new MockHttpServletRequest());

        assertEquals(HttpStatus.OK, qrCode.getStatusCode());
        // The parts are joined as "+country (area) number".
        assertEquals("+90 (532) 1234567", qrCode.getBody().get("phone_number"));
        // "localhost" is also the default server name of a MockHttpServletRequest.
        assertEquals("localhost", qrCode.getBody().get("gateway"));
    }

    @Autowired
    private ICdrUploaderService cdrUploaderService;

    @Test
    void cdrUploaderErrorMailIsQueuedForTheAdministratorOfItsPbx() throws Exception {
        User user = signIn("cdrUploaderAdmin", 701);
        // Grants permission on settings.pbx.list to the same id 701 that was used to sign in.
        grant(701, "settings.pbx.list", 5, 5);
        jdbcTemplate.update("INSERT INTO Pbxs (NAME, STATUS) VALUES ('Uploader PBX', 1)");
        // Links the PBX just inserted (MAX(ID)) to the signed-in user's site, which is how the
        // mail finds its recipient.
        jdbcTemplate.update("INSERT INTO Pbxsites (PBXID, SITEID) SELECT MAX(ID), ? FROM Pbxs", user.getSiteId());

        cdrUploaderService.sendErrorMails(ErrorMessage.builder().subject("Upload failed").errormessage("No CDR file").build(), "Uploader PBX");

        // Exactly one mail is queued for this user, carrying the subject given in the
        // ErrorMessage.
        assertEquals(List.of("Upload failed"), jdbcTemplate.queryForList("SELECT SUBJECT FROM EmailQueue WHERE USERID = ?", String.class, user.getUserId()));
    }

    /**
     * The mobile status list reads LASTSEENDATE through a T-SQL style of CONVERT that H2 refuses,
     * so the query built from a request without paging and with an empty phone number list is
     * checked as text.
     */
    @Test
    void mobileStatusQueryWithoutPagingOrPhoneNumbersKeepsOnlyTheRequestedFilters() {
        MobileStatusRequest request = new MobileStatusRequest();
        request.setLength(10);
        // An empty phone number list must add no extension clause, while the user list must add
        // one.
        request.setGsmNo(List.of());
        request.setUsers(List.of(3));

        String query = MobileStatusFilterSelector.createQuery(request).toString();

        // With users [3], the query ends in a subquery on active users with id 3.
        assertTrue(query.endsWith(" AND  MobileToken.USERID in (  (select USERID from Users where STATUS = 1 and USERID in (3)) )"), query);
        assertFalse(query.contains("Userextension where STATUS = 1 and EXTENSION in"), query);
    }
}
