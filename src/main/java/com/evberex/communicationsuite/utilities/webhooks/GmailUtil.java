package com.evberex.communicationsuite.utilities.webhooks;

import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.evberex.communicationsuite.models.entities.Alarm.TravelFormEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.entities.webhooks.InboxRule;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Utility class for processing Gmail webhooks as per the inbox rule filters.
 * Can get attachments, extract text, and map data to travel requests.
 * After processing the attachments, the attachments can be cleaned up as needed.
 * See {@link com.evberex.communicationsuite.models.entities.webhooks.InboxRule} model for rules on email.
 */
@Component
public class GmailUtil {

    /**
     * Download attachments from a Gmail message.
     *
     * @param gmail     the Gmail service instance
     * @param inboxRule the matched inbox rule whose file patterns select the attachments, or null for all
     * @param message   the Gmail message containing attachments
     * @param targetDir the directory path where attachments will be saved
     * @throws IOException if an I/O error occurs during file operations
     */
    public static void downloadAttachments(Gmail gmail, InboxRule inboxRule,
                                           Message message, Path targetDir) throws IOException {
        if (message.getPayload().getParts() == null) return; // No parts to check

        for (MessagePart part : message.getPayload().getParts()) {
            if (part.getFilename() != null && !part.getFilename().isEmpty()) {
                String attId = part.getBody().getAttachmentId();
                MessagePartBody body = gmail.users().messages().attachments()
                        .get("me", message.getId(), attId)
                        .execute();
                // A null rule means every attachment matches. Otherwise the semicolon-separated
                // patterns are tried in turn, with "*" meaning any run of characters and "?"
                // meaning zero or one character.
                List<String> regexes = inboxRule == null ? Collections.singletonList("*") : Arrays.stream(inboxRule.getFilePattern()
                        .split(";")).map(String::strip).collect(Collectors.toCollection(ArrayList::new));
                for (String regex : regexes){
                    // Match filename against regex
                    Pattern pattern = Pattern.compile(regex.replace("?", ".?").replace("*", ".*"),
                            Pattern.CASE_INSENSITIVE);
                    if (pattern.matcher(part.getFilename()).matches()) {
                        // The Gmail API returns attachment data as URL-safe Base64, so the URL
                        // decoder is required here.
                        byte[] fileBytes = Base64.getUrlDecoder().decode(body.getData());
                        String originalFilename = part.getFilename();
                        // "report.pdf" becomes "report_1700000000000.pdf". A leading-dot name like
                        // ".env" or a trailing-dot name like "name." gets the suffix appended at
                        // the end instead.
                        String filenameWithTimestamp = addTimestampToFilename(originalFilename);
                        Path filePath = targetDir.resolve(filenameWithTimestamp).normalize();
                        // Attachment names come from the sender; never write outside the target directory
                        if (!filePath.startsWith(targetDir.normalize())) {
                            LoggerSupport.getLogger("GmailUtil").warn("Skipped attachment '{}' with unsafe file name", originalFilename);
                            continue;
                        }
                        Files.write(filePath, fileBytes);
                        LoggerSupport.getLogger("GmailUtil").info("Downloaded attachment '{}' as '{}'", originalFilename, filenameWithTimestamp);
                    }
                }
            }
        }
    }

    /**
     * Clean up downloaded attachments from the specified directory.
     *
     * @param attachmentsDir the directory containing the attachments to be deleted
     * @param deleteParent   whether to delete the parent directory itself
     */
    public static void cleanDownloadedAttachments(Path attachmentsDir, boolean deleteParent) {
        // Only direct entries are deleted. A non-empty subdirectory makes deleteIfExists throw.
        // That ends the loop, skips parent deletion and is only logged.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(attachmentsDir)) {
            for (Path file : stream) {
                Files.deleteIfExists(file);
            }
            if (deleteParent) {
                Files.deleteIfExists(attachmentsDir);
            }
        } catch (IOException cleanupEx) {
            LoggerSupport.getLogger("GmailUtil").warn("Failed to clean up attachment files: {}", cleanupEx.getMessage(), cleanupEx);
        }
    }

    /**
     * Extract the value of a specific header from a Gmail message.
     *
     * @param message    the Gmail message
     * @param headerName the name of the header to extract
     * @return the value of the header, or null if not found
     */
    public static String extractHeader(Message message, String headerName) {
        if (message.getPayload() == null || message.getPayload().getHeaders() == null) {
            return null;
        }
        // Header names compare case-insensitively. If a header repeats, only its first value is
        // returned.
        return message.getPayload().getHeaders().stream()
                .filter(h -> h.getName().equalsIgnoreCase(headerName))
                .map(MessagePartHeader::getValue)
                .findFirst()
                .orElse(null);
    }

    /**
     * Determine if an inbox rule matches the given received inbox email subject and sender.
     *
     * @param inboxRules   the list of inbox rules
     * @param receivedSubj the subject of the received email
     * @param receivedFrom the sender of the received email
     * @return the first matching inbox rule, or null if no match is found
     */
    public static InboxRule matchesFilters(List<InboxRule> inboxRules, String receivedSubj, String receivedFrom) {
        // Without a subject or sender, no rule is returned, even one whose patterns are "*".
        if (CollectionUtils.isEmpty(inboxRules) || receivedSubj == null || receivedFrom == null) {
            return null;
        }

        // Rules are checked in list order, and the first rule matching both subject and sender
        // wins.
        for (InboxRule inboxRule : inboxRules) {
            boolean subjectOk = isSubjectMatches(inboxRule, receivedSubj);
            boolean senderOk = isFromMatches(inboxRule, receivedFrom);

            LoggerSupport.getLogger("GmailUtil").debug("Gmail Received Inbox with Subject '{}' from '{}'. Subject matching rule found: {}. Sender matching rule found: {}",
                    receivedSubj, receivedFrom, subjectOk, senderOk);

            if (subjectOk && senderOk) {
                LoggerSupport.getLogger("GmailUtil").info("Inbox rule matched with '{}'({})", inboxRule.getName(), inboxRule.getId());
                return inboxRule;
            }
        }

        LoggerSupport.getLogger("GmailUtil").info("No matching inbox rules found.");
        return null;
    }

    /**
     * Match the sender against no-reply rules.
     *
     * @param inboxRules the list of inbox rules
     * @param from       the sender's email address
     * @return the matching inbox rule, or null if no match is found
     */
    public static InboxRule matchNoReplyRule(List<InboxRule> inboxRules, String from) {
        if (CollectionUtils.isEmpty(inboxRules) || from == null) {
            return null;
        }

        // Only the sender is checked here, and the subject is ignored. The first matching rule
        // wins.
        for (InboxRule inboxRule : inboxRules) {
            boolean senderOk = isFromMatches(inboxRule, from);

            LoggerSupport.getLogger("GmailUtil").debug("Gmail Received Inbox from '{}'. Sender no-reply matching rule found: {}", from, senderOk);

            if (senderOk) {
                LoggerSupport.getLogger("GmailUtil").info("No reply inbox rule matched with '{}'({})", inboxRule.getName(), inboxRule.getId());
                return inboxRule;
            }
        }

        LoggerSupport.getLogger("GmailUtil").info("No matching no-reply inbox rules found.");
        return null;
    }

    /**
     * Check if the email subject matches the subject rule.
     */
    private static boolean isSubjectMatches(InboxRule inboxRule, String emailSubject) {
        // Subject rules keep their punctuation, but the subject is stripped of ASCII punctuation
        // by normalizeText before matching. A rule only matches if it is written without
        // punctuation. For example, the rule "re travel*" matches the subject "Re: Travel-Form!",
        // which becomes "re travelform".
        List<String> subjRules = Arrays.stream(inboxRule.getSubject().split(";")).map(String::strip)
                .collect(Collectors.toCollection(ArrayList::new));
        for (String rule : subjRules){
            String regex = wildcardToRegex(rule);
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            String cleanedSubject = normalizeText(emailSubject);
            if (pattern.matcher(cleanedSubject).matches()) return true;
        }
        return false;
    }

    /**
     * Check if the email sender matches the sender rule.
     */
    private static boolean isFromMatches(InboxRule inboxRule, String fromHeader) {
        List<String> fromRules = Arrays.stream(inboxRule.getFrom().split(";")).map(String::strip)
                .collect(Collectors.toCollection(ArrayList::new));
        for (String rule : fromRules){
            String regex = wildcardToRegex(rule);
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            String emailOnly = extractEmail(fromHeader).toLowerCase().strip();
            if (pattern.matcher(emailOnly).matches()) return true;
        }
        return false;
    }

    /**
     * Extract plain text from a Gmail message.
     */
    public static String extractPlainText(Message message) {
        if (message.getPayload() == null) return "";
        return getPlainTextFromParts(message.getPayload());
    }

    private static String getPlainTextFromParts(MessagePart part) {
        String mimeType = part.getMimeType();
        // A text part without data does not end the search. The search falls through to its
        // children.
        if ((mimeType.equalsIgnoreCase("text/plain") || mimeType.equalsIgnoreCase("text/html"))
                && part.getBody() != null) {
            String data = part.getBody().getData();
            if (data != null) {
                byte[] decodedBytes = Base64.getUrlDecoder().decode(data);
                String content = new String(decodedBytes, StandardCharsets.UTF_8);

                // If HTML, clean it
                if (mimeType.equalsIgnoreCase("text/html")) {
                    // Using Jsoup to parse HTML and extract text
                    return Jsoup.parse(content).text();
                }

                return content;
            }
        }
        // The search is depth-first, so whichever text/plain or text/html part comes first is
        // returned. Blank sub-results are skipped in favour of later siblings.
        if (part.getParts() != null) {
            for (MessagePart subPart : part.getParts()) {
                String result = getPlainTextFromParts(subPart);
                if (!result.isBlank()) return result;
            }
        }
        return "";
    }

    public static String extractHtml(Message message) {
        if (message == null || message.getPayload() == null) {
            return null;
        }
        return getHtmlFromParts(message.getPayload());
    }

    private static String getHtmlFromParts(MessagePart part) {
        if (part == null) {
            return null;
        }

        // If this part IS the HTML
        if ("text/html".equalsIgnoreCase(part.getMimeType())
                && part.getBody() != null) {
            // A text/html part with no data yields "" rather than null, so the search stops at it.
            // Callers treat a blank result as absent.
            return decodeBody(part.getBody().getData());
        }

        // Otherwise recurse
        if (part.getParts() != null) {
            for (MessagePart subPart : part.getParts()) {
                String result = getHtmlFromParts(subPart);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    private static String decodeBody(String bodyData) {
        if (bodyData == null) {
            return "";
        }
        byte[] decodedBytes =
                Base64.getUrlDecoder().decode(bodyData);

        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Normalizes text by stripping diacritics, removing punctuation, collapsing whitespace, trimming and lowercasing.
     */
    public static String normalizeText(String text) {
        // \p{Punct} covers ASCII punctuation only, so non-ASCII punctuation survives. For example,
        // "Résumé, Final!" becomes "resume final".
        return Normalizer.normalize(text, Normalizer.Form.NFD) // decompose accents and Turkish diacritics
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "") // strip diacritical marks
                .replaceAll("\\p{Punct}", "")            // remove punctuation
                .replaceAll("\\s+", " ")                 // normalize whitespace
                .trim()
                .toLowerCase();
    }

    /**
     * Converts wildcard pattern to regex manually.
     * Handles:
     *   `*` → .*
     *   `?` → .?
     *   Escapes other regex special characters.
     */
    public static String wildcardToRegex(String wildcardRule) {
        // Diacritics are stripped here as they are from the subject, so "Çalışma*" can match
        // "calisma plani". Punctuation and surrounding spaces are kept.
        String normalizedRule = Normalizer.normalize(wildcardRule, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "") // strip diacritics
                .replaceAll("\\s+", " ")                               // normalize whitespace
                .toLowerCase();
        StringBuilder regex = new StringBuilder("^");

        // For example, "travel*.pdf" becomes "^travel.*\.pdf$" and "a?b" becomes "^a.?b$". An
        // empty rule becomes "^$", which matches only an empty string.
        for (char c : normalizedRule.toCharArray()) {
            switch (c) {
                case '*' -> regex.append(".*");       // zero or more chars
                case '?' -> regex.append(".?");       // zero or one char
                case '.', '\\', '[', ']', '{', '}', '(', ')', '+', '-', '^', '$', '|' ->
                        regex.append("\\").append(c);  // escape regex special characters
                default -> regex.append(c);
            }
        }

        regex.append("$");
        return regex.toString();
    }

    public static String extractEmail(String fullSender) {
        Pattern pattern = Pattern.compile("<([^>]+)>");
        Matcher matcher = pattern.matcher(fullSender);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return fullSender; // no <> then it's already an email
    }

    /**
     * Helper: Extract all email addresses from a header value (From, To, CC, BCC)
     */
    public static List<String> extractAllEmails(String headerValue) {
        if (headerValue == null || headerValue.isBlank()) {
            return Collections.emptyList();
        }

        Pattern pattern = Pattern.compile("<([^>]+)>");
        Matcher matcher = pattern.matcher(headerValue);

        List<String> emails = new ArrayList<>();

        // Once any <...> address is found, only bracketed addresses are collected. Comma splitting
        // is used only when no brackets are present.
        while (matcher.find()) {
            emails.add(matcher.group(1));
        }

        // If no <> then support raw plain emails too
        if (emails.isEmpty()) {
            Arrays.stream(headerValue.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .forEach(emails::add);
        }

        return emails;
    }

    /**
     * Maps the TravelFormEntity to a TravelsNoTokenEntity request.
     *
     * @param formEntity The TravelFormEntity containing the form data.
     * @param locale     The locale whose language is set on the request.
     * @return A TravelsNoTokenEntity mapped from the provided TravelFormEntity, or null if it is null.
     */
    public static TravelsNoTokenEntity mapToRequest(TravelFormEntity formEntity, Locale locale) {
        if (formEntity == null) {
            return null;
        }

        TravelsNoTokenEntity request = new TravelsNoTokenEntity();
        // Dates are passed on as their toString() form. A missing date stays null instead of
        // failing.
        request.setStartDate(formEntity.getStartDate() != null ? formEntity.getStartDate().toString() : null);
        request.setEndDate(formEntity.getEndDate() != null ? formEntity.getEndDate().toString() : null);
        request.setCountryCode(formEntity.getCountryCode());
        request.setCountryName(formEntity.getCountryName());
        request.setGsm(formEntity.getGsmNo());
        request.setEmail(formEntity.getEmail());
        // locale must not be null, and only its language is kept, so Locale("tr", "TR") sends
        // "tr".
        request.setLocale(locale.getLanguage());
        return request;
    }

    private static String addTimestampToFilename(String filename) {
        long timestamp = Instant.now().toEpochMilli();
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < filename.length() - 1) {
            String name = filename.substring(0, dotIndex);
            String extension = filename.substring(dotIndex);
            return name + "_" + timestamp + extension;
        } else {
            return filename + "_" + timestamp;
        }
    }

    /**
     * Extract plain text content from a Gmail message, preferring HTML over plain text.
     */
    public static String extractPlainTextFromHtmlPreferred(Message message) {
        // HTML is preferred here, while extractPlainText returns the first text part in part
        // order.
        String html = extractHtml(message);
        if (html != null && !html.isBlank()) {
            // Use Jsoup to convert HTML to clean plain text
            return Jsoup.parse(html).text();
        }
        return extractPlainText(message);
    }

    /**
     * Extract HTML from Gmail message, falling back to plain text if HTML is not available.
     * The backup plain text will have line breaks preserved as <br> tags.
     */
    public static String extractHtmlFallbackPlainText(Message message) {
        String htmlBody = extractHtml(message);
        if (htmlBody != null && !htmlBody.isBlank()) {
            return htmlBody;
        }
        // Escaping has to happen before the newline replacement, or the inserted <br> tags would
        // be escaped too.
        htmlBody = Entities.escape(extractPlainText(message));
        // Preserve line breaks in plain text when converting to HTML
        return htmlBody.replace("\n", "<br>");
    }

    /**
     * Builds the quoted original message block.
     */
    public static String buildOriginalMessageBlock(String dateHeader, String senderEmail, String htmlBody, Locale locale, boolean blockquote) {
        // The "messages" bundle for this locale must define "on_date_email_wrote". Placeholder {0}
        // receives the date and {1} receives the sender.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", locale);
        // Format date like Gmail does
        String formattedDate = formatDateHeader(dateHeader, locale);
        String onDateWrote = MessageFormat.format(bundle.getString("on_date_email_wrote"),
                Entities.escape(formattedDate), senderEmail == null ? null : Entities.escape(senderEmail));
        // The body is passed through the relaxed safelist before being embedded. The date and
        // sender are HTML-escaped for the same reason.
        String trimmedBody = trimLeadingBlanks(htmlBody == null ? null : Jsoup.clean(htmlBody, Safelist.relaxed()));

        // Build the original email block
        StringBuilder sb = new StringBuilder();
        if (blockquote) {
            // Gmail-style quoted structure
            sb.append("<div class=\"gmail_quote\">")
                    .append("<div dir=\"ltr\" class=\"gmail_attr\">")
                    .append(onDateWrote)
                    .append("<br></div>")
                    .append("<blockquote class=\"gmail_quote\" style=\"margin:0px 0px 0px 0.8ex;border-left:1px solid rgb(204,204,204);padding-left:1ex\">")
                    .append(trimmedBody)
                    .append("</blockquote>")
                    .append("</div>");

        } else {
            sb.append(onDateWrote);
            sb.append("<br><br>");
            sb.append(trimmedBody);
        }
        return sb.toString();
    }

    /**
     * Formats the date header to a readable format.
     * Handles parsing errors gracefully.
     *
     * @param dateHeader The raw date header string.
     * @param locale The locale to use for formatting.
     * @return Formatted date, an empty string for a blank header, or the original header on failure.
     */
    private static String formatDateHeader(String dateHeader, Locale locale) {
        if (dateHeader == null || dateHeader.isBlank()) {
            return "";
        }

        try {
            // Parse as RFC 1123 (email header format)
            ZonedDateTime zdt = ZonedDateTime.parse(dateHeader,
                    DateTimeFormatter.RFC_1123_DATE_TIME);

            // Gmail-style readable format
            String pattern = "tr".equals(locale.getLanguage())
                    ? "d MMM yyyy EEE, HH:mm"
                    : "EEE, MMM d, yyyy 'at' h:mm a";
            DateTimeFormatter gmailStyle =
                    DateTimeFormatter.ofPattern(pattern, locale);

            return zdt.format(gmailStyle);

        } catch (DateTimeParseException e) {
            // Fall back to the raw header value
            LoggerSupport.getLogger("GmailUtil")
                    .warn("Failed to parse date header '{}', using raw value", dateHeader);
            return dateHeader;
        }
    }

    /**
     * Remove leading <br> tags to avoid blank title and odd gaps.
     *
     * @param html The HTML string to trim leading line breaks from.
     * @return The HTML string without leading line breaks.
     */
    private static String trimLeadingBlanks(String html) {
        if (html == null) return "";
        // Only breaks at the very start are removed. For example, "  <br/> <br>Hi<br>" becomes
        // "Hi<br>".
        return html.replaceFirst("^(\\s*<br\\s*/?>\\s*)*", "");
    }
}
