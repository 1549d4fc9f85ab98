/*
 * Turns Gmail push notifications for one authorized mailbox into inbox-rule actions. The OAuth
 * helpers get a token, and registerWatch saves a starting history id for each mailbox. Each
 * notification then reaches handleHistoryUpdate, which lists history since that id, or lists the
 * last day of inbox mail if history is unavailable. Every new inbox message passes through a
 * dedupe gate in the repository, then through handleMessageIfFiltered, and is then starred.
 * Matched rules can download attachments, register a travel request, reply and forward; outgoing
 * mail is recorded as EmailQueueEntity rows, or queued there for later sending when a direct send
 * fails.
 */
package com.evberex.communicationsuite.services.webhooks;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.History;
import com.google.api.services.gmail.model.HistoryMessageAdded;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.api.services.gmail.model.Profile;
import com.google.api.services.gmail.model.WatchRequest;
import com.google.api.services.gmail.model.WatchResponse;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.UserCredentials;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.Alarm.TravelFormEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.entities.webhooks.GoogleClientProperties;
import com.evberex.communicationsuite.models.entities.webhooks.InboxRule;
import com.evberex.communicationsuite.models.entities.webhooks.OauthToken;
import com.evberex.communicationsuite.models.entities.webhooks.WatchMetadata;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.options.Country;
import com.evberex.communicationsuite.models.users.UserFat;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.repositories.reports.tavels.TravelsNoTokenRepository;
import com.evberex.communicationsuite.repositories.webhooks.GmailWebhookRepository;
import com.evberex.communicationsuite.services.TravelInfoParserService;
import com.evberex.communicationsuite.services.reports.travels.TravelsNoTokenService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.evberex.communicationsuite.utilities.webhooks.GmailUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton built by constructor injection; the persisted state it reads and writes
 * (tokens, watch metadata, processed message ids and inbox rules) goes through
 * GmailWebhookRepository, so concurrent notifications share it only through that repository.
 */
@Service
public class GmailWebhookService implements LoggerSupport {
    /**
     * "me" is the Gmail API alias for the account that owns the credentials, so every call acts on
     * whichever mailbox the client was built for.
     */
    public static final String GMAIL_USER = "me";
    /**
     * Pub/Sub topic path that registerWatch asks Gmail to publish mailbox changes to; it must use
     * the projects/<project>/topics/<name> form.
     */
    private static final String TOPIC_NAME = "projects/example-project/topics" +
            "/watch-topic";
    /**
     * Requested in authorize(): read access for history and messages, modify for the STARRED label
     * that starMessage adds, and send for sendReply and forwardEmail.
     */
    private static final List<String> SCOPES =
            Arrays.asList("https://www.googleapis.com/auth/gmail.readonly", "https://www.googleapis.com/auth/gmail" +
                    ".modify" , "https://www.googleapis.com/auth/gmail.send");
    /**
     * Supplies client id, secret and redirect uri; the same redirect uri is sent in authorize()
     * and in the code exchange in createToken, and Google rejects the exchange if they differ.
     */
    private final GoogleClientProperties googleClientProperties; // must create google auth credential with redirect
    // uri
    private final GmailWebhookRepository gmailWebhookRepository;
    private final TravelInfoParserService travelInfoParserService;
    /**
     * Used by travelDelegator to take the domain from the sender address and to register the
     * parsed travel request through addTravels.
     */
    private final TravelsNoTokenService travelsNoTokenService;
    private final MailUtility mailUtility;
    /**
     * Receives every EmailQueueEntity row: fallback rows when a direct Gmail send fails, rows for
     * admins and managers, and status-3 rows that record sends that succeeded.
     */
    private final IExportReportRepository exportReportRepository;
    /**
     * Maps addresses to users, both to build the exclusion set in travelDelegator and to fill
     * userId on queue rows through resolveUserId.
     */
    private final IUsersRepository usersRepository;
    private final TravelsNoTokenRepository travelsNoTokenRepository;
    /**
     * Resolves which users hold the travel report page permission, either as system admins or as
     * company managers.
     */
    private final IPermissionsRepository permissionsRepository;

    /**
     * Address used as the From of replies and forwards, and removed from the To list when
     * travelDelegator collects the people to notify.
     */
    @Value("${gmail.app.account:mailbox@company.example}")
    private String emailAddress;

    @Value("${gmail.ignore.accounts:mailbox@company.example}")
    private String ignoredSender;

    public String getClientId() {
        return googleClientProperties.getId();
    }

    public String getClientSecret() {
        return googleClientProperties.getSecret();
    }

    /**
     * Builds the consent URL the user is sent to; Google later calls the redirect uri with a code
     * that createToken exchanges.
     */
    public GoogleAuthorizationCodeRequestUrl authorize() {

        // Offline access asks Google for a refresh token, and prompt=consent shows the consent
        // screen again so a refresh token is issued even on repeat authorization.
        return new GoogleAuthorizationCodeRequestUrl(
                googleClientProperties.getId(),
                googleClientProperties.getRedirectUri(),
                SCOPES
        ).setAccessType("offline").set("prompt", "consent");
    }

    /**
     * Exchanges an authorization code for tokens, finds which mailbox granted them and saves them
     * under that address.
     */
    public OauthToken createToken(String code) {
        try {
            // Synchronous POST to Google's token endpoint; the code can be used only once, so a
            // replayed callback fails here and ends in the catch below.
            GoogleTokenResponse tokenResponse = new GoogleAuthorizationCodeTokenRequest(
                    new NetHttpTransport(),
                    GsonFactory.getDefaultInstance(), "https://oauth2.googleapis.com/token",
                    googleClientProperties.getId(),
                    googleClientProperties.getSecret(),
                    code,
                    googleClientProperties.getRedirectUri()
            ).execute();

            String accessToken = tokenResponse.getAccessToken();
            String refreshToken = tokenResponse.getRefreshToken();
            // Lifetime of the access token in seconds, counted from now; it is used only to
            // compute the stored expiry string.
            long expiresIn = tokenResponse.getExpiresInSeconds();
            // Built from the refresh token rather than the access token, so the library can mint
            // access tokens itself; here it is used only to read the profile.
            Gmail gmail = new Gmail.Builder(
                    GoogleNetHttpTransport.newTrustedTransport(),
                    GsonFactory.getDefaultInstance(),
                    new HttpCredentialsAdapter(
                            UserCredentials.newBuilder()
                                    .setClientId(googleClientProperties.getId())
                                    .setClientSecret(googleClientProperties.getSecret())
                                    .setRefreshToken(refreshToken).build()))
                    .build();

            // The profile's address becomes the key of the token record, so the mailbox is
            // identified by what Google reports and not by any caller input.
            Profile profile = gmail.users().getProfile(GMAIL_USER).execute();
            String email = profile.getEmailAddress();
            OauthToken token = new OauthToken(
                    email,
                    accessToken,
                    refreshToken,
                    Instant.now().plusSeconds(expiresIn)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDateTime()
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            // Persisted through saveOrUpdateTokens before logging, so a token object is returned
            // only after the save call has returned.
            gmailWebhookRepository.saveOrUpdateTokens(token);
            getLogger().info("Google call back accepted. New token created.");
            return token;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Starts a Gmail watch on the inbox and saves the history id Gmail returns, which becomes the
     * baseline that handleHistoryUpdate diffs from.
     */
    public void registerWatch(String accessToken, String email) throws IOException, GeneralSecurityException {
        // The client sends the given access token as a fixed bearer header with no refresh, so the
        // token must still be valid when this runs.
        Gmail gmail = new Gmail.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(), request -> {
            request.getHeaders()
                    .setAuthorization("Bearer " + accessToken);
        }).setApplicationName("Gmail API Subscriber").build();

        // Only changes touching the INBOX label are published, which matches the INBOX check
        // applied to added messages in handleHistoryUpdate.
        WatchRequest watchRequest = new WatchRequest()
                .setTopicName(TOPIC_NAME)
                .setLabelIds(Collections.singletonList("INBOX"))
                .setLabelFilterAction("include");
        WatchResponse response = gmail.users().watch(GMAIL_USER, watchRequest).execute();
        getLogger().info("Watch response: {}", response.toPrettyString());
        // Both fields are required: the history id seeds later syncs, and the expiration (epoch
        // milliseconds) tells when the watch must be renewed.
        if (response.getHistoryId() != null && response.getExpiration() != null) {
            WatchMetadata metadata = new WatchMetadata();
            metadata.setEmail(email);
            metadata.setHistoryId(String.valueOf(response.getHistoryId()));
            // Converted to the server's zone and formatted without millis, in the same layout as
            // the token expiry in createToken.
            metadata.setExpiration(Instant.ofEpochMilli(response.getExpiration())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            gmailWebhookRepository.saveWatchMetaData(metadata);
            getLogger().info("Gmail watch registered.");
        } else {
            // Nothing is saved in this case, so any previously stored history id stays in place.
            throw new IllegalStateException("Watch registration may have failed, missing response fields.");
        }
    }

    /**
     * Stops the mailbox's current watch using a raw bearer token; an already missing watch counts
     * as success.
     */
    public void stopWatch(String accessToken) {
        try {
            Gmail gmail = new Gmail.Builder(GoogleNetHttpTransport.newTrustedTransport(), GsonFactory.getDefaultInstance(), request -> {
                request.getHeaders().setAuthorization("Bearer " + accessToken);
            }).setApplicationName("Gmail API Subscriber").build();
            gmail.users().stop(GMAIL_USER).execute();
            getLogger().info("Successfully stopped existing Gmail watch.");

        } catch (IOException e) {
            // A stop on a mailbox with no watch is tolerated by matching "Not Found" or "already
            // stopped" in the error text; any other I/O error is rethrown unchecked.
            if (e.getMessage().contains("Not Found") || e.getMessage().contains("already stopped")) {
                getLogger().warn("Watch stop attempted but no active watch found (possibly already stopped). " +
                        "Continuing...");
            } else {
                getLogger().error("Error occurred while stopping watch", e);
                throw new RuntimeException(e);
            }
        } catch (GeneralSecurityException e) {
            // Raised only while building the trusted transport, before any request is sent.
            getLogger().error("Security configuration issue while stopping watch", e);
            throw new RuntimeException(e);
        }

    }


    /**
     * Entry point for a Pub/Sub notification: syncs everything added since the stored history id,
     * then stores the notified id. It never throws, because the outer catch logs every failure.
     */
    public void handleHistoryUpdate(String email, String pubSubHistoryId) {
        try {
            // A mailbox without a saved watch raises BadRequestException, which the outer catch
            // below only logs.
            WatchMetadata metadata = gmailWebhookRepository.findWatchMetaDataByEmail(email).orElseThrow(() -> new BadRequestException("No watch metadata found for: " + email));
            String lastStoredHistoryId = metadata.getHistoryId();
            // The Gmail client types history ids as BigInteger, so both ids are parsed that way
            // before they are compared and passed on.
            BigInteger startHistoryId = new BigInteger(lastStoredHistoryId);
            BigInteger latestHistoryId = new BigInteger(pubSubHistoryId);
            // compareTo < 1 means the notified id is not newer: stored 1000 with notified 1000
            // returns at once, while notified 1001 continues. Repeated or out-of-order
            // notifications therefore do nothing.
            if (latestHistoryId.compareTo(startHistoryId) < 1) {
                return;
            }
            Gmail gmail;
            try {
                // A GmailSyncService is built for each notification from the repository and this
                // service; it supplies the authorized client for this mailbox.
                gmail = new GmailSyncService(gmailWebhookRepository, this).getGmailService(email);
            } catch (Exception ex) {
                getLogger().error("Failed to initialize Gmail service for email: {}", email, ex);
                throw ex;
            }
            List<History> histories;
            try {
                // Asks for every history record after the stored id; the response's history list
                // can be null when nothing changed.
                ListHistoryResponse historyResponse =
                        gmail.users().history().list(GMAIL_USER)
                                .setStartHistoryId(startHistoryId)
                                .execute();
                histories = historyResponse.getHistory();
            } catch (GoogleJsonResponseException e) {
                // A 404, or an error whose text mentions History, means the start id is too old to
                // diff from, so the code falls back to listing recent inbox mail.
                if (e.getStatusCode() == 404 || e.getDetails().getMessage().contains(
                        "History")) {
                    getLogger().warn("History expired for user {}. Switching to fallback sync.", email);
                    ListMessagesResponse messagesResponse;
                    try {
                        // The fallback covers only inbox mail from the last day; changes older
                        // than that between the stored id and now are not recovered.
                        messagesResponse = gmail.users().messages().list(GMAIL_USER)
                                .setQ("newer_than:1d label:inbox")
                                .execute();
                    } catch (IOException ex) {
                        getLogger().error("Failed to fetch messages during fallback for email: {}", email, ex);
                        throw ex;
                    }
                    if (messagesResponse.getMessages() != null) {
                        for (Message message : messagesResponse.getMessages()) {
                            // tryMarkProcessed acts as the dedupe gate: a message that already
                            // passed through here (for example, seen by the normal path before
                            // history expired) is only logged.
                            if (gmailWebhookRepository.tryMarkProcessed(message.getId())) {
                                handleMessageIfFiltered(gmail, message.getId());
                                starMessage(gmail, message.getId());
                            } else {
                                getLogger().info("Message in fallback with [{}] already processed.",
                                        message.getId());
                            }
                        }
                    }
                    // The fallback also moves the baseline to the notified id, so the next
                    // notification diffs from a fresh point instead of failing again.
                    metadata.setHistoryId(pubSubHistoryId);
                    try {
                        gmailWebhookRepository.saveWatchMetaData(metadata);
                    } catch (Exception ex) {
                        getLogger().error("Failed to save updated historyId [{}] for user: {}",
                                pubSubHistoryId, email, ex);
                        throw ex;
                    }
                    return;
                }
                getLogger().error("Unexpected error during history sync: {}", e.getMessage(), e);
                throw e;
            }
            // An empty or null history still falls through to the id update below, so the baseline
            // advances.
            if (histories == null || histories.isEmpty()) {
                getLogger().info("No new history found.");
            } else {
                for (History history : histories) {
                    // Records with no added messages, such as label changes or deletions, carry
                    // nothing to process.
                    if (history.getMessagesAdded() == null) continue;
                    for (HistoryMessageAdded added : history.getMessagesAdded()) {
                        Message msg = added.getMessage();
                        // Only additions that carry the INBOX label are handled; sent mail and
                        // other labels show up in history too and are skipped here.
                        if (msg.getLabelIds() != null && msg.getLabelIds().contains("INBOX")) {
                            // The mark happens before handling, so a message whose handling throws
                            // is not retried by later notifications; the throw also exits the loop
                            // and leaves the stored history id unchanged.
                            if (gmailWebhookRepository.tryMarkProcessed(msg.getId())) {
                                handleMessageIfFiltered(gmail, msg.getId());
                                starMessage(gmail, msg.getId());
                            } else {
                                getLogger().info("Message [{}] already processed.", msg.getId());
                            }
                        }
                    }
                }
            }
            // Runs only after every added message was handled without an exception.
            metadata.setHistoryId(pubSubHistoryId);
            gmailWebhookRepository.saveWatchMetaData(metadata);
            getLogger().info("History ID successfully updated to: {}", pubSubHistoryId);
        } catch (Exception e) {
            // Swallows every failure, including missing metadata and rethrown Gmail errors, so the
            // notification caller always sees success.
            getLogger().error("Error while handling history update", e);
        }
    }


    /**
     * Applies the first matching inbox rule to one message: it may ignore it, download
     * attachments, register travel, reply, and forward, in that order.
     */
    public void handleMessageIfFiltered(Gmail gmail, String messageId) throws IOException {
        // Rules are read fresh for each message, so rule edits apply to the next message without a
        // restart.
        List<InboxRule> inboxRules = gmailWebhookRepository.getInboxRules();
        Message metadataMsg;
        try {
            // The metadata format returns headers only; the full body is fetched later, and only
            // when a rule matches.
            metadataMsg = gmail.users().messages().get(GMAIL_USER, messageId).setFormat("metadata").execute();
        } catch (IOException ex) {
            getLogger().error("Failed to fetch metadata for messageId: {}", messageId, ex);
            throw ex;
        }
        // Each header is read by name through GmailUtil; the Message-ID and Date values are kept
        // for reply threading and for the quoted original.
        String subject = GmailUtil.extractHeader(metadataMsg, "Subject");
        String from = GmailUtil.extractHeader(metadataMsg, "From");
        String cc = GmailUtil.extractHeader(metadataMsg, "Cc");
        String to = GmailUtil.extractHeader(metadataMsg, "To");
        String messageIdHeader = GmailUtil.extractHeader(metadataMsg, "Message-ID");
        String dateHeader = GmailUtil.extractHeader(metadataMsg, "Date");
        getLogger().info("Inbox received from {}: {}. Rule matching...", from, subject);

        // Checked before rule matching, so an ignored sender is never matched, replied to or
        // forwarded, even if a rule targets it.
        String[] ignored = ignoredSender.split(";");
        if (StringUtils.hasLength(from) && Arrays.stream(ignored).toList().stream().anyMatch(from::contains)) {
            getLogger().info("Ignored email from [{}] based on ignored sender rules.", from);
            return;
        }
        InboxRule inboxRule;
        try {
            // A null result means no rule applies, and the message is left untouched apart from
            // the star added by the caller.
            inboxRule = GmailUtil.matchesFilters(inboxRules, subject, from);
        } catch (Exception ex) {
            getLogger().error("Error matching filters for messageId: {}", messageId, ex);
            throw ex;
        }
        if (inboxRule != null) {
            // "ignore" is compared after strip and ignoring case, while the download, travel and
            // noreply checks below use exact equals, so an action of " Travel" would not trigger
            // travel handling.
            if (inboxRule.getAction().strip().equalsIgnoreCase("ignore")) {
                return;
            }
            Message fullMsg;
            try {
                fullMsg = gmail.users().messages().get(GMAIL_USER, messageId).setFormat("full").execute();
            } catch (IOException ex) {
                getLogger().error("Failed to fetch full message for messageId: {}", messageId, ex);
                throw ex;
            }

            // Downloading needs a target path, a file pattern and the exact action "download"; the
            // files stay on disk, unlike forwarded attachments.
            if (StringUtils.hasLength(inboxRule.getPath()) && StringUtils.hasLength(inboxRule.getFilePattern())
                    && StringUtils.hasLength(inboxRule.getAction()) && inboxRule.getAction().equals("download")) {
                // Resolves to attachments/<rule path> under the process working directory, and is
                // created if missing.
                Path attachmentsDir = Path.of(".//.//.//.//.//.//.//.//.//.//attachments", inboxRule.getPath());
                Files.createDirectories(attachmentsDir);
                try {
                    GmailUtil.downloadAttachments(gmail, inboxRule, fullMsg, attachmentsDir);
                } catch (Exception ex) {
                    getLogger().error("Attachment download failed for messageId: {}", messageId, ex);
                }
            }

            // Collected from all rules, not just the matched one; isNoReply is true when the
            // sender matches any noreply rule, and it stops the direct reply to the sender.
            var noReplyRules = inboxRules.stream().filter(rule -> rule.getAction().equals("noreply")).toList();
            var isNoReply = Objects.nonNull(GmailUtil.matchNoReplyRule(noReplyRules, from));

            if (StringUtils.hasLength(inboxRule.getAction()) && inboxRule.getAction().equals("travel")) {
                String textMessage;
                String htmlMessage;
                try {
                    // Two renderings: plain text feeds the travel parser and the locale choice,
                    // and the HTML is quoted back in notifications.
                    textMessage = GmailUtil.extractPlainTextFromHtmlPreferred(fullMsg);
                    htmlMessage = GmailUtil.extractHtmlFallbackPlainText(fullMsg);
                } catch (Exception ex) {
                    getLogger().error("Failed to extract plain text from messageId: {}", messageId, ex);
                    // If extraction fails, the whole message handling ends here, so neither the
                    // rule reply nor the forward is sent.
                    return;
                }
                travelDelegator(gmail, subject, textMessage, htmlMessage, from, cc, to, isNoReply, noReplyRules,
                        messageIdHeader, dateHeader);
            }

            // The rule's reply text goes to the sender with the original HTML quoted under it; an
            // IOException here propagates and skips the forward below.
            if (Objects.nonNull(inboxRule.getReply()) && !isNoReply) {
                sendReply(gmail, GmailUtil.extractEmail(from), null, subject, GmailUtil.extractHtml(fullMsg),
                        inboxRule.getReply(), messageIdHeader);
            }

            // Runs for every matched rule that is not ignored; forwardEmail returns at once when
            // the rule has no forward address.
            forwardEmail(gmail, inboxRule, GmailUtil.extractEmail(from), subject, fullMsg);
        }
    }

    /**
     * Generic method to process travel-related requests from emails.
     * Performs parsing, user and permission validation, adds travel request,
     * and prepares and queues notification emails to senders, CCs, admins, and managers.
     *
     * @param gmail          Gmail instance used for sending reply emails
     * @param subject        The subject of the email
     * @param textMessage    The plain text body of the email
     * @param from           The sender's email address
     * @param cc             CC email addresses as a string
     * @param to             Primary "to" email addresses as a string
     * @param isNoReply      Whether the sender is part of the no-reply list
     * @param noReplyRules   List of rules defining no-reply addresses
     * @param messageIdHeader The original Message-ID header for reply threading
     * @param dateHeader     The original Date header, shown in the quoted original message
     */
    private void travelDelegator(Gmail gmail,
                                 String subject,
                                 String textMessage,
                                 String htmlMessage,
                                 String from,
                                 String cc,
                                 String to,
                                 boolean isNoReply,
                                 List<InboxRule> noReplyRules,
                                 String messageIdHeader,
                                 String dateHeader) {
        // Chooses English when the plain text mentions "date" or "country" in any case, otherwise
        // Turkish: "Country: France" gives English, and a body with neither word gives Turkish.
        Locale selectedLocale = !textMessage.toLowerCase().contains("date")
                && !textMessage.toLowerCase().contains("country") ? new Locale("tr") : Locale.ENGLISH;
        // Every visible label, title and error heading below comes from this bundle, so each key
        // used must exist in both the English and Turkish messages files.
        ResourceBundle bundleForSend = ResourceBundle.getBundle("messages", selectedLocale);

        // Extract sender email and build quoted original message block for reply emails
        String senderAddress = GmailUtil.extractEmail(from);
        // The last argument true builds the version used under direct replies; queued copies below
        // are built with false.
        String originalMessageForReply = GmailUtil.buildOriginalMessageBlock(dateHeader, senderAddress, htmlMessage, selectedLocale, true);

        // Collect CC and To email addresses, excluding system email
        List<String> allCcEmails = new ArrayList<>(GmailUtil.extractAllEmails(cc));
        // To addresses are merged into the CC list, leaving out this mailbox and duplicates: Cc
        // "b@x", To "me, b@x, c@x" gives [b@x, c@x]. Cc entries are not filtered this way.
        GmailUtil.extractAllEmails(to)
                .stream()
                .filter(e -> !e.equalsIgnoreCase(emailAddress))
                .filter(e -> !allCcEmails.contains(e))
                .forEach(allCcEmails::add);

        // Look up user by sender's email address
        UserFat mailUser = usersRepository.getUserByEmail(senderAddress);

        // Get related company by sender's email domain
        List<Integer> companyList =
                travelsNoTokenRepository.getCompanyIdsByEmailDomain(travelsNoTokenService.extractDomain(senderAddress));

        // Prepare excluded user IDs set (sender + cc)
        Set<Integer> excludedUserIds = new HashSet<>();
        // The sender and every registered CC user are excluded from admin and manager lists, so
        // nobody gets both a direct reply and a queued admin copy.
        if (mailUser != null && mailUser.getUserID() != null) {
            excludedUserIds.add(mailUser.getUserID().intValue());
        }

        // Exclude registered CC users from admin and manager notifications
        for (String ccEmail : allCcEmails) {
            // One user lookup per CC address; unregistered addresses add nothing to the exclusion
            // set.
            UserFat ccUser = usersRepository.getUserByEmail(ccEmail);
            if (ccUser != null && ccUser.getUserID() != null) {
                excludedUserIds.add(ccUser.getUserID().intValue());
            }
        }

        // Get admin users with permission (excluding sender and CCs)
        List<Integer> admins = new ArrayList<>();
        // Admins are looked up only for no-reply senders; for other senders the list stays empty
        // and no admin rows are written.
        if (isNoReply) {
            // Get users with system admin permission for writing by page id, excluding already cc or to users
            // and map to ids
            admins = permissionsRepository.getUsersWithSystemAdminPermissionForWritingByPageId("report.travels.all")
                    .stream()
                    .filter(id -> !excludedUserIds.contains(id))
                    .collect(Collectors.toList());
        }

        // Extract travel-related info from the email text
        List<Country> counties = travelInfoParserService.matchCountryFromLocationRepo(textMessage);
        // Country, date and GSM values are extracted up front only to fill the failure summary
        // when full parsing throws.
        List<LocalDate> dates = travelInfoParserService.extractDates(textMessage);
        String gsm = travelInfoParserService.extractGsmNumber(textMessage);

        // Timestamp for export queue
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // One timestamp is shared by every admin and manager row written for this message.
        String queueTime = dtf.format(LocalDateTime.now());

        // If sender is a registered user, or the sender's domain has related company ids,
        // proceed with travel parsing and validation
        if (mailUser != null && mailUser.getUserID() != null || !companyList.isEmpty()) {

            // Sender domain name related company ids, find matching permission for corporate company managers
            List<Integer> managers = permissionsRepository.getUsersWithPageIdAndPermission("report.travels.all",
                    PermissionTypeEnums.COMPANY.getValue(), false, companyList).stream()
                    .filter(id -> !excludedUserIds.contains(id))
                    .collect(Collectors.toList());
            // Attempt to parse travel info from text
            TravelFormEntity travelFormEntity;
            // Runs when the sender is a registered user or the sender's domain maps to companies;
            // managers of those companies were resolved just above, minus excluded users. A
            // validation failure surfaces as RequestErrorResponse with messages under "errors".
            try {
                travelFormEntity = travelInfoParserService.travelInfoparse(textMessage, companyList);
                getLogger().info("Travel request from {} is parsed.", senderAddress);
            } catch (RequestErrorResponse e) {
                // Parsing failed due to validation errors
                Map<String, String> errors = (Map<String, String>) e.getErrorAsMap().get("errors");

                // Format fallback travel details
                String countryName = counties.isEmpty() ? "-" :
                        counties.stream().map(Country::getCountryName).collect(Collectors.joining(", "));
                // A single date is not a range, so fewer than two dates show "-"; two dates show
                // as "2024-05-01 - 2024-05-03".
                String dateStr = dates.size() < 2 ? "-" :
                        dates.stream().map(LocalDate::toString).collect(Collectors.joining(" - "));
                // A null or blank GSM shows as "-", as do empty countries and dates above.
                String gsmStr = (gsm != null && !gsm.isBlank()) ? gsm : "-";

                // Build email body for failure notification
                StringBuilder bodyBuilder = new StringBuilder();
                // The summary is an HTML fragment of localized labels joined by <br>, later
                // wrapped by mailUtility.buildContent.
                bodyBuilder.append(bundleForSend.getString("travel_dates")).append(": ").append(dateStr).append(
                        "<br>");
                bodyBuilder.append(bundleForSend.getString("gsm_number")).append(": ").append(gsmStr).append("<br>");
                bodyBuilder.append(bundleForSend.getString("travel_country")).append(": ").append(countryName).append(
                        "<br><br>");
                bodyBuilder.append(bundleForSend.getString("error_reason")).append(": <br>");
                // Only the map values, the localized messages, are listed; the field keys are not
                // shown.
                for (Map.Entry<String, String> entry : errors.entrySet()) {
                    bodyBuilder.append("- ").append(entry.getValue()).append("<br>");
                }

                // A no-reply sender gets no mail; admins and managers are queued instead, and the
                // CC addresses not on the no-reply list get a direct reply.
                if (isNoReply) {

                    // Prepare CC reply content (no original quote)
                    String contentForCcReply = mailUtility.buildContent(Mail.builder()
                            .header(bundleForSend.getString("travel_registration_failed_title"))
                            .contentHeader("")
                            .contentBody(bodyBuilder.toString())
                            .build());

                    // Build full content for queue export with original message quoted
                    String originalBlock = GmailUtil.buildOriginalMessageBlock(dateHeader, senderAddress, htmlMessage,
                            selectedLocale, false);
                    // Appended after contentForCcReply was built, so the CC reply has no quoted
                    // original while the queued copy for admins and managers has it; reversing the
                    // order would put the quote in both.
                    bodyBuilder.append("<br><br>").append(bundleForSend.getString("this_travel_plan_made_by_email"))
                            .append("<br><br>")
                            .append(bundleForSend.getString("original_message"))
                            .append("<br>")
                            .append(bundleForSend.getString("Subject"))
                            .append(": ")
                            .append(subject)
                            .append("<br>")
                            .append(originalBlock);

                    // The queued copy for admins and managers, holding the summary, the origin
                    // note, the subject and the flat quoted original.
                    String content = mailUtility.buildContent(Mail.builder()
                            .header(bundleForSend.getString("travel_registration_failed_title"))
                            .contentHeader("")
                            .contentBody(bodyBuilder.toString())
                            .build());

                    // Queue email notification to admins and managers
                    admins.forEach(admin -> exportReportRepository.insert(EmailQueueEntity.builder()
                            .userId(Long.valueOf(admin))
                            .queueTime(queueTime)
                            .subject(bundleForSend.getString("travel_registration_failed_title"))
                            .title(bundleForSend.getString("travel_registration_failed_title"))
                            .params(content)
                            .reportType(20)
                            .build()));

                    // Managers get the same content as admins; both loops write one row per user
                    // with no address, relying on userId.
                    managers.forEach(manager -> exportReportRepository.insert(EmailQueueEntity.builder()
                            .userId(Long.valueOf(manager))
                            .queueTime(queueTime)
                            .subject(bundleForSend.getString("travel_registration_failed_title"))
                            .title(bundleForSend.getString("travel_registration_failed_title"))
                            .params(content)
                            .reportType(20)
                            .build()));

                    // Send reply to CC addresses excluding no-reply entries and queue if sending fails
                    sendReplyToNonNoReplyCc(gmail, noReplyRules, allCcEmails, subject, contentForCcReply, content,
                            bundleForSend.getString("travel_registration_failed_title"),
                            bundleForSend.getString("travel_registration_failed_title"), messageIdHeader,
                            originalMessageForReply);
                    // The return keeps the no-reply case from falling through to the sender reply
                    // built below.
                    getLogger().info("Travel request from {} encountered a parsing error and queued email " +
                            "notification for admins and managers.", senderAddress);
                    return;
                }
                // Build user-friendly failure content for reply
                bodyBuilder.append("<br>").append(bundleForSend.getString("resend_request"));
                // The resend hint goes only into the version sent to the sender, not to admins.
                String contentForReply = mailUtility.buildContent(Mail.builder()
                        .header(bundleForSend.getString("travel_registration_failed_title"))
                        .contentHeader("")
                        .contentBody(bodyBuilder.toString())
                        .build());

                // Build full content for queue export with original message quoted
                String originalBlockFlat = GmailUtil.buildOriginalMessageBlock(dateHeader, senderAddress, htmlMessage,
                        selectedLocale, false);
                // As above, the quote is appended after contentForReply was built, so only the
                // queued copy contains it.
                bodyBuilder.append("<br><br>").append(
                                bundleForSend.getString("sent_from_message"))
                        .append("<br>")
                        .append(bundleForSend.getString("Subject"))
                        .append(": ")
                        .append(subject)
                        .append("<br>")
                        .append(originalBlockFlat);
                String contentForQueue = mailUtility.buildContent(Mail.builder()
                        .header(bundleForSend.getString("travel_registration_failed_title"))
                        .contentHeader("")
                        .contentBody(bodyBuilder.toString())
                        .build());

                // Send notification to sender and cc
                List<String> allEmails = new ArrayList<>();
                // The sender comes first and then the CCs; on a successful send each address gets
                // its own record row.
                allEmails.add(senderAddress);
                allEmails.addAll(allCcEmails);

                // One reply goes to the sender with the CCs copied; if it fails, a single queue
                // row covers them all.
                sendTravelNotification(gmail, senderAddress, allCcEmails, subject, contentForReply, contentForQueue,
                        bundleForSend.getString("travel_registration_failed_title"),
                        bundleForSend.getString("travel_registration_failed_title"), allEmails, messageIdHeader,
                        originalMessageForReply);
                getLogger().info("Travel request from {} encountered a parsing error and queued email " + "notification.", senderAddress);
                return;
            }

            // Set sender email and map to repository-ready request
            travelFormEntity.setEmail(senderAddress);
            // A null mapping result ends handling silently: nothing is registered and nobody is
            // notified.
            TravelsNoTokenEntity travelsNoTokenEntity = GmailUtil.mapToRequest(travelFormEntity, selectedLocale);

            if (travelsNoTokenEntity != null) {
                // The note keeps the whole plain-text body, prefixed by a fixed label.
                travelsNoTokenEntity.setNote("Orjinal Mesaj: " + textMessage);

                // addTravels gets the exclusion set and the no-reply flag to decide its own
                // notifications, and returns reply and queue content; a null result registers but
                // sends nothing from here.
                try {
                    // Add travel request using the generic method
                    TravelsNoTokenService.TravelEmailResult result = travelsNoTokenService.addTravels(travelsNoTokenEntity, htmlMessage, isNoReply, excludedUserIds, dateHeader, senderAddress, subject);

                    getLogger().info("Travel request from {} registered.", senderAddress);

                    // Send success notifications
                    if (result != null) {
                        // Success follows the same split as failure: no-reply senders are skipped
                        // and only eligible CCs are answered; otherwise the sender and CCs get one
                        // reply.
                        if (isNoReply) {
                            sendReplyToNonNoReplyCc(gmail, noReplyRules, allCcEmails, subject, result.getContentWithoutOriginal(),
                                    result.getContentWithOriginal(), result.getEmailSubject(),
                                    result.getEmailTitle(), messageIdHeader, result.getOriginalMessageBlockquote());
                        } else {
                            List<String> allEmails = new ArrayList<>();
                            allEmails.add(senderAddress);
                            allEmails.addAll(allCcEmails);
                            sendTravelNotification(gmail, senderAddress, allCcEmails, subject, result.getContentWithoutOriginal(),
                                    result.getContentWithOriginal(), result.getEmailSubject(),
                                    result.getEmailTitle(), allEmails, messageIdHeader, result.getOriginalMessageBlockquote());
                        }
                    }
                } catch (RequestErrorResponse e) {
                    // This second failure comes after parsing succeeded, so the summary uses the
                    // parsed entity's values instead of the raw extraction above.
                    Map<String, String> errors = (Map<String, String>) e.getErrorAsMap().get("errors");

                    // Build error notification content
                    String countryName = travelFormEntity.getCountryName() != null ? travelFormEntity.getCountryName() : "-";
                    // Dates show only when both ends exist, for example "2024-05-01 - 2024-05-03";
                    // otherwise "-".
                    String dateStr = (travelFormEntity.getStartDate() != null && travelFormEntity.getEndDate() != null)
                            ? travelFormEntity.getStartDate() + " - " + travelFormEntity.getEndDate() : "-";
                    String gsmStr = (travelFormEntity.getGsmNo() != null && !travelFormEntity.getGsmNo().isBlank()) ? travelFormEntity.getGsmNo() : "-";

                    StringBuilder bodyBuilder = new StringBuilder();
                    bodyBuilder.append(bundleForSend.getString("travel_dates")).append(": ").append(dateStr).append("<br>");
                    bodyBuilder.append(bundleForSend.getString("gsm_number")).append(": ").append(gsmStr).append("<br>");
                    bodyBuilder.append(bundleForSend.getString("travel_country")).append(": ").append(countryName).append("<br><br>");
                    bodyBuilder.append(bundleForSend.getString("error_reason")).append(": <br>");

                    for (Map.Entry<String, String> entry : errors.entrySet()) {
                        bodyBuilder.append("- ").append(entry.getValue());
                        // When the error is the localized GSM-not-allowed message, the rejected
                        // number is added after it; the match is by exact text from the selected
                        // bundle.
                        if (entry.getValue().equals(bundleForSend.getString("can_not_operate_gsm"))) {
                            bodyBuilder.append(": ").append(gsmStr);
                        }
                        bodyBuilder.append("<br>");
                    }

                    // Same no-reply handling as the parse-failure branch: admins and managers are
                    // queued and eligible CCs get a reply without the quote.
                    if (isNoReply) {
                        String contentForCcReply = mailUtility.buildContent(Mail.builder()
                                .header(bundleForSend.getString("travel_registration_failed_title"))
                                .contentHeader("")
                                .contentBody(bodyBuilder.toString())
                                .build());

                        String originalBlock = GmailUtil.buildOriginalMessageBlock(dateHeader, senderAddress,
                                htmlMessage, selectedLocale, false);
                        // The quote is appended only after contentForCcReply was built, keeping it
                        // out of the CC reply.
                        bodyBuilder.append("<br>")
                                .append(bundleForSend.getString("this_travel_plan_made_by_email"))
                                .append("<br><br>")
                                .append(bundleForSend.getString("original_message"))
                                .append("<br>")
                                .append(bundleForSend.getString("Subject"))
                                .append(": ")
                                .append(subject)
                                .append("<br>")
                                .append(originalBlock);

                        String content = mailUtility.buildContent(Mail.builder()
                                .header(bundleForSend.getString("travel_registration_failed_title"))
                                .contentHeader("")
                                .contentBody(bodyBuilder.toString())
                                .build());

                        // Queue email notification to admins and managers
                        admins.forEach(admin -> exportReportRepository.insert(EmailQueueEntity.builder()
                                .userId(Long.valueOf(admin))
                                .queueTime(queueTime)
                                .subject(bundleForSend.getString("travel_registration_failed_title"))
                                .title(bundleForSend.getString("travel_registration_failed_title"))
                                .params(content)
                                .reportType(20)
                                .build()));

                        // Admin and manager rows share one content and timestamp and carry only
                        // userId, no address.
                        managers.forEach(manager -> exportReportRepository.insert(EmailQueueEntity.builder()
                                .userId(Long.valueOf(manager))
                                .queueTime(queueTime)
                                .subject(bundleForSend.getString("travel_registration_failed_title"))
                                .title(bundleForSend.getString("travel_registration_failed_title"))
                                .params(content)
                                .reportType(20)
                                .build()));

                        sendReplyToNonNoReplyCc(gmail, noReplyRules, allCcEmails, subject, contentForCcReply,
                                content, bundleForSend.getString("travel_registration_failed_title"),
                                bundleForSend.getString("travel_registration_failed_title"), messageIdHeader,
                                originalMessageForReply);
                        getLogger().info("Travel request from {} encountered a travel validation error and queued " +
                                "email notification for admins and managers.", senderAddress);
                        return;
                    }

                    // Unlike the parse-failure branch, no resend hint is added here.
                    String contentForReply = mailUtility.buildContent(Mail.builder()
                            .header(bundleForSend.getString("travel_registration_failed_title"))
                            .contentHeader("")
                            .contentBody(bodyBuilder.toString())
                            .build());

                    String originalBlockFlat = GmailUtil.buildOriginalMessageBlock(dateHeader, senderAddress, htmlMessage,
                            selectedLocale, false);
                    bodyBuilder.append("<br>")
                            .append(bundleForSend.getString("sent_from_message"))
                            .append("<br>")
                            .append(bundleForSend.getString("Subject"))
                            .append(": ")
                            .append(subject)
                            .append("<br>")
                            .append(originalBlockFlat);

                    // The queued copy includes the quoted original that the reply version leaves
                    // out.
                    String contentForQueue = mailUtility.buildContent(Mail.builder()
                            .header(bundleForSend.getString("travel_registration_failed_title"))
                            .contentHeader("")
                            .contentBody(bodyBuilder.toString())
                            .build());

                    // Send notification to sender and cc
                    List<String> allEmails = new ArrayList<>();
                    allEmails.add(senderAddress);
                    allEmails.addAll(allCcEmails);
                    // On success each of allEmails gets a sent record; on failure one fallback row
                    // lists the sender and CCs.
                    sendTravelNotification(gmail, senderAddress, allCcEmails, subject, contentForReply, contentForQueue,
                            bundleForSend.getString("travel_registration_failed_title"),
                            bundleForSend.getString("travel_registration_failed_title"), allEmails, messageIdHeader,
                            originalMessageForReply);
                    getLogger().info("Travel request from {} encountered a travel validation error and queued email " +
                            "notification.", senderAddress);
                }
            }
        } else {
            // Sender is not a registered user and no company matches the sender's domain: skip parsing and send
            // notification
            StringBuilder bodyBuilder = new StringBuilder();
            // Reached when the sender is unregistered and the domain maps to no company; the body
            // names the rejected address and asks for a valid one, and no parsing is attempted.
            bodyBuilder.append(bundleForSend.getString("unauthorized_email_addres"))
                    .append(senderAddress)
                    .append("<br>");
            bodyBuilder.append(bundleForSend.getString("input_valid_email"));

            // No managers exist in this branch (no company matched), so only admins are queued.
            if (isNoReply) {
                // Prepare CC reply content (no original quote)
                String contentForCcReply = mailUtility.buildContent(Mail.builder()
                        .header(bundleForSend.getString("travel_registration_failed_title"))
                        .contentHeader("")
                        .contentBody(bodyBuilder.toString())
                        .build());

                // Build full content for queue export with original message quoted
                String originalBlock = GmailUtil.buildOriginalMessageBlock(dateHeader, senderAddress, htmlMessage, selectedLocale, false);
                bodyBuilder.append("<br><br>")
                        .append(bundleForSend.getString("this_travel_plan_made_by_email"))
                        .append("<br><br>")
                        .append(bundleForSend.getString("original_message"))
                        .append("<br>")
                        .append(bundleForSend.getString("Subject"))
                        .append(": ")
                        .append(subject)
                        .append("<br>")
                        .append(originalBlock);

                String content = mailUtility.buildContent(Mail.builder()
                        .header(bundleForSend.getString("travel_registration_failed_title"))
                        .contentHeader("")
                        .contentBody(bodyBuilder.toString())
                        .build());

                // Queue email notification to admins
                admins.forEach(admin -> exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId(Long.valueOf(admin))
                        .queueTime(queueTime)
                        .subject(bundleForSend.getString("travel_registration_failed_title"))
                        .title(bundleForSend.getString("travel_registration_failed_title"))
                        .params(content)
                        .reportType(20)
                        .build()));

                // Send reply to CC addresses excluding no-reply entries and queue if sending fails
                sendReplyToNonNoReplyCc(gmail, noReplyRules, allCcEmails, subject, contentForCcReply, content,
                        bundleForSend.getString("travel_registration_failed_title"),
                        bundleForSend.getString("travel_registration_failed_title"), messageIdHeader,
                        originalMessageForReply);
                // Ends the no-reply case so the sender gets no reply.
                getLogger().info("Unauthorized email {} detected and blocked before processing. The senders email is" +
                        " on no-reply list, sending notification to admins.", senderAddress);
                return;

            }
            // Build user-friendly failure content for reply
            String contentForReply = mailUtility.buildContent(Mail.builder()
                    .header(bundleForSend.getString("travel_registration_failed_title"))
                    .contentHeader("")
                    .contentBody(bodyBuilder.toString())
                    .build());

            // Build full content for queue export with original message quoted
            String originalBlockFlat = GmailUtil.buildOriginalMessageBlock(dateHeader, senderAddress, htmlMessage, selectedLocale, false);
            // The quote is added after contentForReply was built, so only the queued copy carries
            // it.
            bodyBuilder.append("<br><br>")
                    .append(bundleForSend.getString("sent_from_message"))
                    .append("<br>")
                    .append(bundleForSend.getString("Subject"))
                    .append(": ")
                    .append(subject)
                    .append("<br>")
                    .append(originalBlockFlat);

            String contentForQueue = mailUtility.buildContent(Mail.builder()
                    .header(bundleForSend.getString("travel_registration_failed_title"))
                    .contentHeader("")
                    .contentBody(bodyBuilder.toString())
                    .build());

            // Send notification to sender and cc
            List<String> allEmails = new ArrayList<>();
            allEmails.add(senderAddress);
            allEmails.addAll(allCcEmails);

            sendTravelNotification(gmail, senderAddress, allCcEmails, subject, contentForReply, contentForQueue,
                    bundleForSend.getString("travel_registration_failed_title"),
                    bundleForSend.getString("travel_registration_failed_title"), allEmails, messageIdHeader, originalMessageForReply);
            // The sender and CCs are told the address is not authorized; nothing is registered.
            getLogger().info("Unauthorized email {} detected and blocked before processing.", senderAddress);
        }
    }

    /**
     * Sends a travel notification to the sender and CCs with original message quoted,
     * and logs the email to the export queue.
     *
     * @param gmail              Gmail instance used for sending the reply
     * @param senderAddress      The sender's email address
     * @param ccAddresses        List of CC email addresses
     * @param subject            The subject of the email
     * @param contentForReply    The content to send in the reply email (without original message quote)
     * @param contentForQueue    The content to queue (includes quoted original message and full info)
     * @param emailSubject       The subject used in the email queue record
     * @param emailTitle         The title used in the email queue record
     * @param allEmails          List of all email addresses to be noted in the queue record
     * @param messageIdHeader    Original Message-ID header for reply threading
     */
    private void sendTravelNotification(Gmail gmail,
                                        String senderAddress,
                                        List<String> ccAddresses,
                                        String subject,
                                        String contentForReply,
                                        String contentForQueue,
                                        String emailSubject,
                                        String emailTitle,
                                        List<String> allEmails,
                                        String messageIdHeader,
                                        String originalMessageForReply) {
        // Its own timestamp, separate from travelDelegator's, used as both queue and sent time on
        // the rows below.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());
        try {
            // One message to the sender with the CCs copied; sendReply wraps MessagingException in
            // IOException, so this catch covers every build or send failure.
            sendReply(gmail, senderAddress, ccAddresses, subject, originalMessageForReply, contentForReply, messageIdHeader);
        } catch (IOException e) {
            getLogger().error("Failed to send Gmail reply to {}, falling back to queue", senderAddress, e);

            // Fallback rows pack every recipient into one email field: sender a@x with CCs b@x and
            // c@x gives "a@x&b@x,c@x", and no CCs gives just "a@x".
            String emailField = senderAddress + (ccAddresses.isEmpty() ? ""
                    : "&" + String.join(",", ccAddresses));

            // The sender's user id is set only when there are no CCs; with CCs the row is
            // addressed only through the packed email field and userId is 0.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(ccAddresses.isEmpty() ? resolveUserId(senderAddress) : 0L)
                    .queueTime(queueTime)
                    .subject(emailSubject)
                    .title(emailTitle)
                    .params(contentForQueue)
                    .reportType(20)
                    .email(emailField)
                    .build());

            // Returning here skips the sent records, so a failed send leaves exactly one pending
            // row.
            return;
        }

        // After a successful send, every address gets a row with sentTime and status 3, unlike
        // fallback rows, which leave both unset.
        for (String email : allEmails) {
            Long resolvedUserId = resolveUserId(email);

            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(resolvedUserId)
                    .queueTime(queueTime)
                    .sentTime(queueTime)
                    .subject(emailSubject)
                    .title(emailTitle)
                    .params(contentForQueue)
                    .reportType(20)
                    .email(email)
                    .status(3)
                    .build());
        }
    }

    /**
     * Sends a reply to non-no-reply CC addresses if they are not in the no-reply list.
     * If the reply fails, logs the email to the export queue instead.
     *
     * @param gmail              Gmail instance used to send replies
     * @param noReplyRules       List of inbox rules containing no-reply addresses
     * @param allCcEmails        List of all CC email addresses
     * @param subject            The subject of the email
     * @param replyContent       The reply content to send (without original message quote)
     * @param contentForQueue    The queue content (includes quoted original message and full info)
     * @param emailSubject       The subject for queue entry
     * @param emailTitle         The title for queue entry
     * @param messageIdHeader    The original Message-ID header for reply threading
     * @param originalMessageForReply Original message blockquote for reply footer
     */
    private void sendReplyToNonNoReplyCc(Gmail gmail,
                                         List<InboxRule> noReplyRules,
                                         List<String> allCcEmails,
                                         String subject,
                                         String replyContent,
                                         String contentForQueue,
                                         String emailSubject,
                                         String emailTitle,
                                         String messageIdHeader,
                                         String originalMessageForReply) {
        // No CCs means nothing to send and nothing to queue.
        if (allCcEmails == null || allCcEmails.isEmpty()) {
            return;
        }
        // A CC is eligible only if it matches no noreply rule; if none are eligible, nothing is
        // sent or queued.
        List<String> eligibleCcEmails = allCcEmails.stream()
                .filter(ccEmail -> Objects.isNull(GmailUtil.matchNoReplyRule(noReplyRules, ccEmail)))
                .toList();
        if (eligibleCcEmails.isEmpty()) {
            return;
        }

        // Used for both the fallback rows and the sent records below.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String queueTime = dtf.format(LocalDateTime.now());

        try {
            // No To recipient: the eligible CCs are the only recipients, so the message goes out
            // with CC headers only.
            sendReply(gmail, null, eligibleCcEmails, subject, originalMessageForReply, replyContent, messageIdHeader);
            getLogger().info("Sent direct reply to non-noReply CC addresses: {}", eligibleCcEmails);
        } catch (IOException e) {
            getLogger().error("Failed to send reply to CC addresses, falling back to queue: {}", e.getMessage());
            // On failure each eligible CC gets its own pending row, unlike sendTravelNotification,
            // which writes one packed row.
            eligibleCcEmails.forEach(email -> {
                Long resolvedUserId = resolveUserId(email);
                exportReportRepository.insert(EmailQueueEntity.builder()
                        .userId(resolvedUserId)
                        .queueTime(queueTime)
                        .subject(emailSubject)
                        .title(emailTitle)
                        .params(contentForQueue)
                        .reportType(20)
                        .email(email)
                        .build());
            });
            return;
        }
        // On success each eligible CC gets a sent record with status 3 and sentTime.
        eligibleCcEmails.forEach(email -> {
            Long resolvedUserId = resolveUserId(email);
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(resolvedUserId)
                    .queueTime(queueTime)
                    .sentTime(queueTime)
                    .subject(emailSubject)
                    .title(emailTitle)
                    .params(contentForQueue)
                    .reportType(20)
                    .email(email)
                    .status(3)
                    .build());
        });
    }

    /**
     * Sends an email reply to a given email address, including both the reply content
     * and the original message if provided.
     * <p>
     * The email is constructed as an HTML MIME message and sent via the Gmail API.
     * The reply includes proper threading headers to link it to the original message.
     *
     * @param gmail             The Gmail instance used to send the message
     * @param to                The recipient email address
     * @param originalSubject   The subject of the original message (used to set "RE: subject")
     * @param originalMessage   The HTML content of the original message to include
     * @param replyMsg          The reply content to be sent
     * @param originalMessageId The Message-ID header of the original message for thread tracking
     * @throws IOException If building or sending the email fails
     */
    private void sendReply(Gmail gmail,
                           String to,
                           List<String> ccAddresses,
                           String originalSubject,
                           String originalMessage,
                           String replyMsg,
                           String originalMessageId) throws IOException {
        try {
            // The mail session is used only to build and serialize the MIME message; delivery goes
            // through the Gmail API below, so no SMTP properties are needed.
            MimeMessage reply = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
            reply.setFrom(new InternetAddress(emailAddress));
            // to and ccAddresses are each optional, so callers can reply to the sender alone, the
            // CCs alone, or both.
            if (to != null) {
                reply.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
            }
            if (ccAddresses != null) {
                for (String cc : ccAddresses) {
                    // Each address must parse as an InternetAddress; a malformed one throws
                    // MessagingException, which becomes the IOException below.
                    reply.addRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(cc));
                }
            }
            // "RE: " is always prepended, so replying to "RE: Trip" gives "RE: RE: Trip".
            reply.setSubject("RE: " + originalSubject);
            // The original block goes under the reply after two line breaks; a null original sends
            // the reply text alone.
            var bodyBuilder = (originalMessage != null) ?
                    replyMsg + "<br><br>" + originalMessage
                    : replyMsg;
            reply.setContent(bodyBuilder, "text/html; charset=UTF-8");
            // In-Reply-To and References point at the original Message-ID, which lets mail clients
            // thread the reply under the incoming message.
            reply.setHeader("In-Reply-To", originalMessageId);
            reply.setHeader("References", originalMessageId);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            reply.writeTo(buffer);
            // Gmail's raw field expects the serialized RFC 822 message in URL-safe Base64.
            String raw = Base64.getUrlEncoder().encodeToString(buffer.toByteArray());
            Message message = new Message();
            message.setRaw(raw);
            gmail.users().messages().send(GMAIL_USER, message).execute();
            getLogger().debug("Reply email sent to: {}", to);
        } catch (MessagingException e) {
            // Wrapping keeps one checked exception type, which the queue fallbacks in the callers
            // catch.
            throw new IOException("Failed to send reply", e);
        }
    }

    /**
     * Forwards the original email to specified recipients with the forwarded header and attachments.
     * Downloads attachments from the original email and includes them in the forwarded message.
     *
     * @param gmail        Gmail instance used to send the forwarded email
     * @param inboxRule    InboxRule containing forwarding settings
     * @param originalFrom The sender's email address from the original email
     * @param originalSubject The subject of the original email
     * @param fullMsg      Full Gmail message object containing the email body and metadata
     * @throws IOException If building or sending the forwarded email fails
     */
    private void forwardEmail(Gmail gmail,
                              InboxRule inboxRule,
                              String originalFrom,
                              String originalSubject,
                              Message fullMsg) throws IOException {
        String forwardTo = inboxRule.getForwardTo();
        // No forward address means the rule does not forward.
        if (!StringUtils.hasLength(forwardTo)) return;
        try {
            MimeMessage forward = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
            forward.setFrom(new InternetAddress(emailAddress));
            // Semicolon-separated with spaces stripped: "a@x; b@y" gives [a@x, b@y], each added as
            // a To recipient.
            List<String> forwardEmails =
                    Arrays.stream(forwardTo.split(";")).map(String::strip).collect(Collectors.toCollection(ArrayList::new));
            for (String email : forwardEmails) {
                forward.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(email));
            }
            forward.setSubject("FWD: " + originalSubject);
            // The forwarded body uses the HTML part, with plain text as fallback, after a header
            // naming the original sender and subject.
            String htmlBody = GmailUtil.extractHtmlFallbackPlainText(fullMsg);
            String forwardHeader = "<br><br>---------- Forwarded message ----------<br>"
                    + "From: " + originalFrom + "<br>"
                    + "Subject: " + originalSubject + "<br><br>";
            var bodyBuilder = forwardHeader + htmlBody;
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(bodyBuilder, "text/html; charset=UTF-8");
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(htmlPart);
            String messageId = fullMsg.getId();
            // One directory per Gmail message id under attachments/forward, so concurrent forwards
            // of different messages do not share files.
            Path attachmentsDir = Path.of(".//.//.//.//.//.//.//.//.//.//attachments//forward", messageId);
            Files.createDirectories(attachmentsDir);

            // Attachments are saved to disk with no rule passed, unlike the download path in
            // handleMessageIfFiltered, which passes the matched rule.
            GmailUtil.downloadAttachments(gmail, null, fullMsg, attachmentsDir);
            // Every file in the directory is attached, so whatever sits there at send time goes
            // out with the forward.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(attachmentsDir)) {
                for (Path file : stream) {
                    MimeBodyPart attachmentPart = new MimeBodyPart();
                    attachmentPart.attachFile(file.toFile());
                    multipart.addBodyPart(attachmentPart);
                }
            }
            forward.setContent(multipart);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            forward.writeTo(buffer);
            String raw = Base64.getUrlEncoder().encodeToString(buffer.toByteArray());
            Message message = new Message();
            message.setRaw(raw);
            gmail.users().messages().send(GMAIL_USER, message).execute();
            getLogger().debug("Forward email sent.");
            // Cleanup runs only after the send call returns; a failure before this line leaves the
            // downloaded files in place.
            GmailUtil.cleanDownloadedAttachments(attachmentsDir, true);
        } catch (MessagingException e) {
            throw new IOException("Failed to forward message", e);
        }
    }

    /**
     * Resolves the user ID corresponding to an email address.
     *
     * @param email The user's email address
     * @return User ID if found, otherwise 0
     */
    private Long resolveUserId(String email) {
        UserFat user = usersRepository.getUserByEmail(email);
        // Returns 0 for an unknown address or a user without an id, so queue rows always have a
        // non-null userId.
        return (user != null && user.getUserID() != null) ? user.getUserID().longValue() : 0L;
    }

    /**
     * Stars the Gmail message in the user's mailbox.
     *
     * @param gmail     The Gmail client instance
     * @param messageId The ID of the Gmail message to star
     */
    public void starMessage(Gmail gmail, String messageId) {
        // Adds the STARRED label after processing; failures are only logged, so a star error never
        // undoes or blocks the handling already done.
        try {
            ModifyMessageRequest mods = new ModifyMessageRequest()
                    .setAddLabelIds(Collections.singletonList("STARRED"));
            gmail.users().messages().modify(GMAIL_USER, messageId, mods).execute();
            getLogger().info("Starred message [{}]", messageId);
        } catch (Exception ex) {
            getLogger().warn("Failed to star message [{}]: {}", messageId, ex.getMessage());
        }
    }

    /**
     * Extracts header-data pairs from an HTML table where the first row contains headers
     * and the second row contains the corresponding data.
     * <p>
     * Assumes the table structure is:
     * <table>
     *   <tr>
     *     <th>Header 1</th><th>Header 2</th>...
     *   </tr>
     *   <tr>
     *     <td>Data 1</td><td>Data 2</td>...
     *   </tr>
     * </table>
     *
     * @param table The Jsoup Element representing the HTML <table> whose headers are in the first <tr>
     *              and data in the second <tr>.
     * @return A Map mapping trimmed header names to their corresponding trimmed data values.
     * If the table has fewer than two rows, returns an empty map.
     */
    public Map<String, String> extractDataFromHtmlTable(Element table) {
        // LinkedHashMap keeps the column order of the table.
        Map<String, String> dataMap = new LinkedHashMap<>();

        Elements rows = table.select("tr");
        // Without both a header row and a data row there is nothing to pair, so an empty map is
        // returned.
        if (rows.size() < 2) {
            return dataMap;
        }

        Element headerRow = rows.get(0);
        Elements headers = headerRow.select("th");
        // Tables that use td for headers are accepted: the first row's td cells act as headers
        // when it has no th.
        if (headers.isEmpty()) headers = headerRow.select("td");

        Element dataRow = rows.get(1);
        Elements cells = dataRow.select("td");
        if (cells.isEmpty()) cells = dataRow.select("th");

        // Only as many pairs as the shorter row has: 3 headers and 2 cells give 2 entries, and the
        // third header is dropped.
        int minColumns = Math.min(headers.size(), cells.size());

        for (int i = 0; i < minColumns; i++) {
            String headerText = headers.get(i).text().trim();
            String cellText = cells.get(i).text().trim();

            // Blank headers are skipped, and a repeated header keeps the later value, since put
            // overwrites it.
            if (!headerText.isEmpty()) {
                dataMap.put(headerText, cellText);
            }
        }

        return dataMap;
    }

    public GmailWebhookService(final GoogleClientProperties googleClientProperties,
            final GmailWebhookRepository gmailWebhookRepository, final TravelInfoParserService travelInfoParserService,
            final TravelsNoTokenService travelsNoTokenService, final MailUtility mailUtility,
            final IExportReportRepository exportReportRepository, final IUsersRepository usersRepository,
            final TravelsNoTokenRepository travelsNoTokenRepository, final IPermissionsRepository permissionsRepository) {
        this.googleClientProperties = googleClientProperties;
        this.gmailWebhookRepository = gmailWebhookRepository;
        this.travelInfoParserService = travelInfoParserService;
        this.travelsNoTokenService = travelsNoTokenService;
        this.mailUtility = mailUtility;
        this.exportReportRepository = exportReportRepository;
        this.usersRepository = usersRepository;
        this.travelsNoTokenRepository = travelsNoTokenRepository;
        this.permissionsRepository = permissionsRepository;
    }
}
