/*
 * Receives Gmail push notifications posted to webhooks/gmail and hands the mailbox address and
 * history id inside them to GmailWebhookService. The JSON body carries a Base64 string under
 * message.data, and that string decodes to a JSON object. The method answers 200 "Received" only
 * when the service call returns normally. A parse or service exception becomes a 400 carrying the
 * exception message, and a body with no message.data, or a payload with no historyId, gets 400
 * "Invalid message".
 */
package com.evberex.communicationsuite.controllers.webhooks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.services.webhooks.GmailWebhookService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("webhooks/gmail")
public class GmailWebhookController {

    /**
     * Set once through the constructor and used for every request.
     */
    private GmailWebhookService gmailWebhookService;

    @PostMapping
    public ResponseEntity<String> handlePush(@RequestBody Map<String, Object> body) {
        // The push envelope nests the notification under "message", and the cast expects a JSON
        // object there.
        Map<String, Object> message = (Map<String, Object>) body.get("message");
        if (message != null && message.containsKey("data")) {
            String base64Data = (String) message.get("data");
            // The basic Base64 alphabet is used, and the decoded bytes are read as UTF-8 text
            // holding a JSON object with emailAddress and historyId keys.
            String decoded = new String(Base64.getDecoder().decode(base64Data), StandardCharsets.UTF_8);

            try {
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> payload = objectMapper.readValue(decoded, new TypeReference<Map<String, Object>>() {});

                String emailAddress = String.valueOf(payload.get("emailAddress"));
                // String.valueOf turns a numeric historyId such as 1234 into "1234", so the
                // service always receives text whatever JSON type was sent.
                String historyId = String.valueOf(payload.get("historyId"));

                // When the payload has no historyId, the service call is skipped and control falls
                // through to the 400 "Invalid message" response.
                if (emailAddress != null && payload.get("historyId") != null) {
                    gmailWebhookService.handleHistoryUpdate(emailAddress, historyId);
                    return ResponseEntity.ok("Received");
                }
            } catch (Exception e) {
                // Parse failures and exceptions thrown by the service both surface here as a 400
                // with their message.
                return ResponseEntity.badRequest().body("Error: " + e.getMessage());
            }
        }

        return ResponseEntity.badRequest().body("Invalid message");
    }

    public GmailWebhookController(final GmailWebhookService gmailWebhookService) {
        this.gmailWebhookService = gmailWebhookService;
    }
}
