/*
 * Each build method assembles a Block Kit blocks array from the header, fields and section
 * helpers, then passes it with a fallback title to bodies. bodies wraps the blocks in one JSON
 * object per channel and serializes each object to a string. The only shared state is the channels
 * array, which is read when bodies runs, so setChannels must be called before any build method.
 * Every text passes through limit. Values shown under labels pass through escapeMrkdwn first, so
 * truncation counts the escaped length.
 */
package com.evberex.communicationsuite.drivers.slack;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.slack.SlackCheckMethods;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds Slack message bodies (JSON with a "text" fallback and Block Kit "blocks"), one body per
 * channel set with setChannels. Each body names its channel; a blank channel name leaves the
 * "channel" key out, so Slack posts to the URL's default channel.
 */
public class SlackMessageBuilder {
    // Slack's limits: header text 150 characters, section field 2000, section text 3000.
    private static final int HEADER_LIMIT = 150;
    private static final int FIELD_LIMIT = 2000;
    private static final int TEXT_LIMIT = 3000;

    /**
     * Stored as the caller's array, so changing its entries before a build changes the targets.
     */
    private String[] channels;

    public void setChannels(String[] channels) {
        this.channels = channels;
    }

    /**
     * Context, user and request may each be null and then show as "-"; the option lookups and the
     * exception's cause, class and message are delegated to SlackCheckMethods.
     */
    public List<String> buildInternalServerErrorMessage(ResourceBundle options, HashMap<String, Object> parameters) {
        Context context = ContextManager.get();
        User user = Objects.nonNull(context) ? context.getUser() : null;
        // A missing key gives null here; a value of another type throws ClassCastException before
        // any block is built.
        Exception exception = (Exception) parameters.get("exception");
        HttpServletRequest request = (HttpServletRequest) parameters.get("request");
        // getRequestURI is the path part of the URL without the query string.
        String requestUrl = Objects.nonNull(request) ? request.getRequestURI() : "-";

        SlackCheckMethods checkMethods = new SlackCheckMethods();

        ArrayNode blocks = JsonNodeFactory.instance.arrayNode();
        blocks.add(header("Internal Server Error"));
        blocks.add(fields(
                "Server Name", checkMethods.checkIfNullParameter(options, "server.name"),
                "User", Objects.nonNull(user) ? user.getUserName() : "-",
                "Profile", checkMethods.checkIfNullParameter(options, "spring.profiles.active"),
                "Request Url", requestUrl,
                "Cause", checkMethods.checkIfNullException(exception, "cause"),
                "Exception Class", checkMethods.checkIfNullException(exception, "class")));
        // The message gets its own section so it may run to the 3000-character text limit rather
        // than the 2000 of a field.
        blocks.add(section("Error Message", checkMethods.checkIfNullException(exception, "message")));
        return bodies("Internal Server Error", blocks);
    }

    /**
     * String.valueOf turns a missing key into the text "null", which limit does not replace, so
     * the field shows null rather than "-".
     */
    public List<String> buildCrashEngineInformationMessage(HashMap<String, Object> parameters) {
        String title = "The server of the running engine has changed";
        ArrayNode blocks = JsonNodeFactory.instance.arrayNode();
        blocks.add(header(title));
        blocks.add(fields(
                "Old Server", String.valueOf(parameters.get("oldServer")),
                "New Server", String.valueOf(parameters.get("serverName")),
                "Engine Id", String.valueOf(parameters.get("engineId")),
                "Engine Name", String.valueOf(parameters.get("engineName"))));
        return bodies(title, blocks);
    }

    public List<String> buildDashboardAlertMessage(HashMap<String, Object> parameters) {
        String title = String.valueOf(parameters.get("messageHeader"));
        ArrayNode blocks = JsonNodeFactory.instance.arrayNode();
        blocks.add(header(title));
        // A null label makes the section just the escaped body text.
        blocks.add(section(null, String.valueOf(parameters.get("messageBody"))));
        return bodies(title, blocks);
    }

    public List<String> buildPermissionErrorMessage(HashMap<String, Object> parameters) {
        String title = "Permission Error";
        ArrayNode blocks = JsonNodeFactory.instance.arrayNode();
        blocks.add(header(title));
        blocks.add(section(null, "The permission list read for the user has 20 entries or fewer."));
        blocks.add(fields("User Id", String.valueOf(parameters.get("userId"))));
        return bodies(title, blocks);
    }

    public List<String> buildErrorMessage() {
        String title = "Slack Message Error";
        ArrayNode blocks = JsonNodeFactory.instance.arrayNode();
        blocks.add(header(title));
        blocks.add(section(null, "The Slack message could not be built: the message type is unknown."));
        return bodies(title, blocks);
    }

    // One body per channel; without channels a single body without a "channel" key.
    private List<String> bodies(String text, ArrayNode blocks) {
        List<String> bodyList = new ArrayList<>();
        // The one-element fallback of "" makes the loop run once, and the blank check below then
        // leaves the channel key out.
        String[] targets = Objects.nonNull(channels) && channels.length > 0 ? channels : new String[]{""};
        for (String channel : targets) {
            ObjectNode body = JsonNodeFactory.instance.objectNode();
            // Null and whitespace-only entries count as blank; others are trimmed, so " #ops " is
            // sent as "#ops".
            if (Objects.nonNull(channel) && !channel.trim().isEmpty()) {
                body.put("channel", channel.trim());
            }
            body.put("text", limit(text, TEXT_LIMIT));
            // Every body shares this one blocks node; each body is serialized at once, so all the
            // strings carry identical blocks.
            body.set("blocks", blocks);
            bodyList.add(body.toString());
        }
        return bodyList;
    }

    private static ObjectNode header(String title) {
        ObjectNode block = JsonNodeFactory.instance.objectNode();
        block.put("type", "header");
        ObjectNode text = block.putObject("text");
        text.put("type", "plain_text");
        text.put("text", limit(title, HEADER_LIMIT));
        return block;
    }

    // A section of one mrkdwn text, bold label on its own line when given.
    private static ObjectNode section(String label, String value) {
        ObjectNode block = JsonNodeFactory.instance.objectNode();
        block.put("type", "section");
        ObjectNode text = block.putObject("text");
        text.put("type", "mrkdwn");
        // Only the value is escaped; the label goes in as given between asterisks, which Slack
        // mrkdwn shows as bold.
        String content = Objects.nonNull(label) ? "*" + label + "*\n" + escapeMrkdwn(value) : escapeMrkdwn(value);
        text.put("text", limit(content, TEXT_LIMIT));
        return block;
    }

    // A section of label/value pairs shown as two-column fields.
    private static ObjectNode fields(String... labelsAndValues) {
        ObjectNode block = JsonNodeFactory.instance.objectNode();
        block.put("type", "section");
        ArrayNode fields = block.putArray("fields");
        // The condition i + 1 < length keeps only complete pairs: with three arguments one field
        // is made and the trailing label is dropped.
        for (int i = 0; i + 1 < labelsAndValues.length; i += 2) {
            ObjectNode field = fields.addObject();
            field.put("type", "mrkdwn");
            field.put("text", limit("*" + labelsAndValues[i] + "*\n" + escapeMrkdwn(labelsAndValues[i + 1]), FIELD_LIMIT));
        }
        return block;
    }

    // Slack reads &, < and > as markup, so they are sent as HTML entities.
    private static String escapeMrkdwn(String value) {
        String text = Objects.nonNull(value) ? value : "-";
        // & is replaced first; doing it last would turn the & of each new &lt; or &gt; into &amp;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String limit(String value, int max) {
        String text = Objects.nonNull(value) && !value.isEmpty() ? value : "-";
        // A 160-character header with max 150 becomes its first 147 characters plus "...", exactly
        // 150.
        return text.length() > max ? text.substring(0, max - 3) + "..." : text;
    }
}
