/*
 * Keeps one configured Gmail account working: it maintains its OAuth access token, renews its push
 * watch, and polls for messages the webhook may have missed. getGmailService loads or creates the
 * stored token, refreshes it when it expires within five minutes, writes it back and returns a
 * Gmail client. The daily job calls getGmailService so the stored token is fresh, then stops and
 * re-registers the watch when it expires within a day. The five-minute job lists unstarred inbox
 * mail from the last day. It claims each message through the repository's processed marker,
 * handles it, and stars it so later queries skip it.
 */
package com.evberex.communicationsuite.services.webhooks;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.UserCredentials;
import com.evberex.communicationsuite.models.entities.webhooks.OauthToken;
import com.evberex.communicationsuite.models.entities.webhooks.WatchMetadata;
import com.evberex.communicationsuite.repositories.webhooks.GmailWebhookRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.webhooks.GmailUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class GmailSyncService implements LoggerSupport {

    private final GmailWebhookRepository gmailWebhookRepository;

    private final GmailWebhookService gmailWebhookService;

    /**
     * The mailbox address comes from gmail.app.account, with the given address as the fallback
     * when the property is unset.
     */
    @Value("${gmail.app.account:inbox@mail.example}")
    private String email;

    public Gmail getGmailService(String email) throws IOException, GeneralSecurityException {
        // 1. Get token entity from database, or create one if none is stored
        OauthToken tokenEntity = gmailWebhookRepository.findTokensByEmail(email).orElseGet(() -> gmailWebhookService.createToken(email) );

        // Returns null when no token is stored and the token service creates none, so callers must
        // expect a null client.
        if (tokenEntity == null) {
            return null;
        }

        // 2. Create UserCredentials with all necessary info
        UserCredentials credentials = UserCredentials.newBuilder()
                        .setClientId(gmailWebhookService.getClientId())
                        .setClientSecret(gmailWebhookService.getClientSecret())
                        .setRefreshToken(tokenEntity.getRefreshToken())
                        .build();

        // Stored expiry is a "yyyy-MM-dd HH:mm:ss" string in system local time once milliseconds
        // are removed. An unparseable value becomes LocalDateTime.MIN, which forces the refresh
        // branch.
        LocalDateTime expiry;
        try {
            expiry = LocalDateTime.parse(
                            ReportHelper.removeMillis(tokenEntity.getExpiryTime()),
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            );
        } catch (DateTimeParseException e) {
            expiry = LocalDateTime.MIN;
        }

        // Refreshing happens within a five-minute margin. A token stored as expiring at 12:03 is
        // refreshed by a check at 12:00, because 12:03 is before 12:05.
        if (expiry.isBefore(LocalDateTime.now().plusMinutes(5))) {
            credentials.refreshIfExpired();
            AccessToken newToken = credentials.getAccessToken();

            tokenEntity.setAccessToken(newToken.getTokenValue());
            // The new expiry is converted to system local time and stored in the same pattern that
            // the parse above expects.
            LocalDateTime newExpiry = newToken.getExpirationTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            tokenEntity.setExpiryTime(newExpiry.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            gmailWebhookRepository.saveOrUpdateTokens(tokenEntity);

            getLogger().info("Gmail Token Refreshed.");
        }

        return new Gmail.Builder(
                        GoogleNetHttpTransport.newTrustedTransport(),
                        GsonFactory.getDefaultInstance(),
                        new HttpCredentialsAdapter(credentials)
        )
                        .setApplicationName("Gmail API Subscriber")
                        .build();
    }

    /**
     * Runs at midnight server time. Any exception, including an unparseable stored expiration, is
     * caught and logged so the scheduler keeps running.
     */
    @Scheduled(cron = "0 0 0 * * *") // daily at 00:00 AM
    public void renewWatchIfNeeded() {
        try {
            // Fetch existing metadata
            Optional<WatchMetadata> metaOpt = gmailWebhookRepository.findWatchMetaDataByEmail(email);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            // Renewal is needed only when watch metadata exists and its expiration falls within
            // the next 24 hours. With no metadata nothing is registered here.
            boolean needsRenewal = metaOpt.isPresent() &&
                            LocalDateTime.parse(
                                            ReportHelper.removeMillis(metaOpt.get().getExpiration()), formatter)
                                            .atZone(ZoneId.systemDefault())
                                            .toInstant()
                                            .isBefore(Instant.now().plus(1, ChronoUnit.DAYS));

            if (needsRenewal) {
                // Refresh the stored token if it is about to expire
                getGmailService(email);
                OauthToken token = gmailWebhookRepository.findTokensByEmail(email).orElse(null);

                if (token == null) {
                    getLogger().error("Gmail Watch Renewal Failed. No registered tokens found for email: {}", email);
                    return; // exit cleanly
                }

                getLogger().info("Gmail Watch Renewal Triggered. Registering...");

                // The old watch is stopped before the new one is registered with the same access
                // token.
                gmailWebhookService.stopWatch(token.getAccessToken());
                gmailWebhookService.registerWatch(token.getAccessToken(), email);
            }

            getLogger().info("Gmail watch renewal check completed.");
        } catch (Exception e) {
            getLogger().error("Failed to renew Gmail watch", e);
        }
    }

    /**
     * fixedDelay counts 300000 ms, five minutes, from the end of the previous run, so runs never
     * overlap.
     */
    @Scheduled(fixedDelay = 300000) // every 5 minutes
    public void periodicFallbackSync() {
        // Check if a registered watch exists for this email

        Optional<WatchMetadata> metaOpt = gmailWebhookRepository.findWatchMetaDataByEmail(email);

        // Polling runs only while a watch is registered for the account.
        if (metaOpt.isEmpty()) {
            getLogger().info("Gmail periodic fallback sync ignored. No registered watches found for email: {}", email);
            return; // exit cleanly
        }

        try {
            Gmail gmail = getGmailService(email);
            // Gmail search syntax: messages in the inbox, not starred, and no older than one day.
            // Starring a handled message keeps it out of later runs.
            String query = "in:inbox -is:starred newer_than:1d";

            String pageToken = null;

            // Pages are followed until the response has no next page token. A null token on the
            // first request asks for the first page.
            do {
                ListMessagesResponse response = gmail.users().messages()
                            .list("me")
                            .setQ(query)
                            .setPageToken(pageToken)
                            .execute();

                if (response.getMessages() != null && !response.getMessages().isEmpty()) {

                    getLogger().info("Gmail fallback sync run. {} missed messages found. Processing...", response.getMessages().size());
                    for (Message msg : response.getMessages()) {
                        // The repository marker must succeed before handling, so a message already
                        // marked is not handled twice. Starring follows handling, so if handling
                        // throws, the message stays marked but unstarred. The rest of the run is
                        // then aborted by the outer catch.
                        if (gmailWebhookRepository.tryMarkProcessed(msg.getId())) {
                            gmailWebhookService.handleMessageIfFiltered(gmail, msg.getId());
                            gmailWebhookService.starMessage(gmail, msg.getId());
                        } else {
                            getLogger().warn("Gmail message {} was found to be already marked as \"Processed\" but somehow matches \"not starred inbox\" filter. It must have encountered a runtime error while handling...", msg.getId());
                            // Only for logging: a metadata-format fetch returns headers without
                            // the body. A failure here is logged per message and does not stop the
                            // loop.
                            try {
                                // Fetch minimal metadata (subject, from, date)
                                Message fullMsg = gmail.users().messages()
                                                .get("me", msg.getId())
                                                .setFormat("metadata")
                                                .execute();

                                String subject = GmailUtil.extractHeader(fullMsg, "Subject");
                                String from = GmailUtil.extractHeader(fullMsg, "From");
                                // internalDate is epoch milliseconds. It is shown in system local
                                // time to the minute.
                                String date = Instant.ofEpochMilli(fullMsg.getInternalDate())
                                                .atZone(ZoneId.systemDefault())
                                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));

                                getLogger().info("This marked \"Processed\" Message without a Star label was received from {}: with subject: {} at {}.", from, subject, date);

                            } catch (IOException e) {
                                getLogger().error("Failed to fetch metadata for messageId: {}", msg.getId(), e);
                            }
                        }
                    }
                } else {
                    getLogger().info("Gmail fallback sync run. No missed messages found.");
                }

                pageToken = response.getNextPageToken();

            } while (pageToken != null);

        } catch (Exception e) {
            getLogger().error("Fallback sync failed with error: ", e);
        }
    }

    public GmailSyncService(final GmailWebhookRepository gmailWebhookRepository, final GmailWebhookService gmailWebhookService) {
        this.gmailWebhookRepository = gmailWebhookRepository;
        this.gmailWebhookService = gmailWebhookService;
    }
}
