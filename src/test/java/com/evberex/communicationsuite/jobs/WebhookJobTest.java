/*
 * Drives the Gmail push endpoint with hand-built bodies. The push helper base64-encodes a JSON
 * payload into message.data, and the GmailWatchMetadata rows hold the last history id stored for
 * each address. One test expects an older history id to be answered "Received" with the stored id
 * unchanged, and a body with no data or with non-JSON data to get 400. The other expects 400 for a
 * payload without historyId.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.webhooks.GmailWebhookController;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The Gmail push webhook. Gmail itself is an outside service: the test follows the push up
 * to the outside call; a push that is not newer than the stored history is taken without a
 * change, and pushes without or with unreadable data are refused.
 */
class WebhookJobTest extends JobTestSupport {

    @Autowired
    private GmailWebhookController gmailWebhookController;

    @Test
    void takesStalePushAndRefusesBadOnes() {
        jdbcTemplate.update("INSERT INTO GmailWatchMetadata (EMAIL, HISTORYID, EXPIRY) VALUES ('inbox44@company.example', '500', '2027-01-01 00:00:00')");
        jdbcTemplate.update("INSERT INTO GmailWatchMetadata (EMAIL, HISTORYID, EXPIRY) VALUES ('other44@company.example', '100', '2027-01-01 00:00:00')");

        // 400 is below the stored 500, so this push is stale and must leave the row as it is.
        ResponseEntity<String> stale = gmailWebhookController.handlePush(push("{\"emailAddress\":\"inbox44@company.example\",\"historyId\":400}"));
        // The message map has no data key, which is expected to be refused as "Invalid message".
        ResponseEntity<String> noData = gmailWebhookController.handlePush(Map.of("message", Map.of("messageId", "1")));
        // The text is valid base64 once encoded, so only the JSON reading can fail.
        ResponseEntity<String> notJson = gmailWebhookController.handlePush(push("not json"));

        assertEquals("Received", stale.getBody());
        // The stored history id is still 500 after the stale push.
        assertEquals("500", jdbcTemplate.queryForObject("SELECT HISTORYID FROM GmailWatchMetadata WHERE EMAIL = 'inbox44@company.example'", String.class));
        assertEquals(400, noData.getStatusCodeValue());
        assertEquals("Invalid message", noData.getBody());
        assertEquals(400, notJson.getStatusCodeValue());
    }

    private static Map<String, Object> push(String payload) {
        // The standard base64 alphabet is used for the payload's UTF-8 bytes; the result goes
        // under message.data.
        String data = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return Map.of("message", Map.of("data", data));
    }

    @Test
    void refusesAPushWithoutHistoryId() {
        ResponseEntity<String> noHistory = gmailWebhookController.handlePush(push("{\"emailAddress\":\"inbox44@company.example\"}"));

        assertEquals(400, noHistory.getStatusCodeValue());
        assertEquals("Invalid message", noHistory.getBody());
    }
}
