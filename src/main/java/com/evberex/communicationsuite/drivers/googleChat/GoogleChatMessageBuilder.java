/*
 * Produces Google Chat cardsV2 JSON bodies by string concatenation, with one method per alert
 * type. Every dynamic value passes through escapeJson, so quotes, backslashes and control
 * characters in server names, URLs or exception text are escaped inside their string literals. The
 * internal-server-error card reads the current user from ContextManager and gets its option and
 * exception fields from SlackCheckMethods. The crash-engine card reads its four fields straight
 * from the parameter map. Callers receive finished JSON text, ready to send as a request body.
 */
package com.evberex.communicationsuite.drivers.googleChat;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.slack.SlackCheckMethods;

import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class GoogleChatMessageBuilder {
    /**
     * Builds a card with seven sections: server name, user, active profile, request URI, exception
     * cause, exception class, and a closing paragraph with the exception message. It needs a user
     * in ContextManager's current context and an HttpServletRequest stored under "request";
     * without them it throws before any JSON is built.
     */
    public String buildInternalServerErrorMessage(ResourceBundle options, HashMap<String, Object> parameters) {
        User user = ContextManager.get().getUser();
        // The exception is passed unchanged to SlackCheckMethods, which supplies the text for its
        // cause, class and message by key.
        Exception exception = (Exception) parameters.get("exception");
        // getRequestURI gives the request path without the query string, so a request to
        // /api/items?id=3 is reported as /api/items.
        String requestUrl = ((HttpServletRequest) parameters.get("request")).getRequestURI();

        // Reads configuration and exception fields by key, for example "server.name" from options
        // or "message" from the exception.
        SlackCheckMethods checkMethods = new SlackCheckMethods();

        // Each value is spliced between escaped quote pairs, so it must already be JSON-escaped; a
        // message reading bad "id" appears as bad \"id\" in the label. The HTML in the text fields
        // is passed to Chat as card formatting.
        String messageBody = "{" +
                "    \"cardsV2\": [" +
                "        {" +
                "\"cardId\": \"Internal Server Error\"," +
                "            \"card\": {" +
                "                \"header\": {" +
                "                    \"title\": \"Internal Server Error\"," +
                "                    \"imageUrl\": \"https://uploads.sitepoint.com/wp-content/uploads/2015/12/1450973046wordpress-errors.png\"," +
                "                    \"imageType\": \"CIRCLE\"" +
                "                }," +
                "                \"sections\": [" +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Server Name</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(checkMethods.checkIfNullParameter(options, "server.name")) + "\"" +
                "                                }}]" +
                "                    }," +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>User</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(user.getUserName()) + "\"" +
                "                                }}]" +
                "                    }," +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Profile</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(checkMethods.checkIfNullParameter(options, "spring.profiles.active")) + "\"" +
                "                                }}]" +
                "                    }," +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Request Url</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(requestUrl) + "\"" +
                "                                }}]" +
                "                    }," +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Cause</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(checkMethods.checkIfNullException(exception, "cause")) + "\"" +
                "                                }}]" +
                "                    }, " +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Exception Class</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(checkMethods.checkIfNullException(exception, "class")) + "\"" +
                "                                }}]" +
                "                    }," +
                "                    {" +
                "                        \"widgets\": [" +
                "                            {" +
                "                                \"textParagraph\": {" +
                "                                    \"text\": \"ERROR MESSAGE :: " + escapeJson(checkMethods.checkIfNullException(exception, "message")) + " \"" +
                "                                }}]" +
                "                    }" +
                "                ]" +
                "            }" +
                "        }" +
                "    ]" +
                "}";
        return messageBody;
    }

    /**
     * Builds a card with two sections of two decoratedText widgets each: old and new server first,
     * then engine id and engine name. The values come from the parameters keys oldServer,
     * serverName, engineId and engineName. A missing key is not an error, because escapeJson
     * renders it as the text null.
     */
    public String buildCrashEngineInformationMessage(HashMap<String, Object> parameters) {
        String messageBody = "{" +
                "\"cardsV2\": [" +
                "        {" +
                "\"cardId\": \"Crash Engine\"," +
                "            \"card\": {" +
                "                \"header\": {" +
                "                    \"title\": \"The server of the running engine has changed\"," +
                "                    \"imageUrl\": \"https://marshallautomationamerica.com/wp-content/uploads/2017/02/icon-closed-loop.png\"," +
                "                    \"imageType\": \"CIRCLE\"" +
                "                }," +
                "                \"sections\": [" +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Old Server</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(parameters.get("oldServer")) + "\"" +
                "                                }}," +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>New Server</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(parameters.get("serverName")) + "\"" +
                "                                }}]" +
                "                    }," +
                "                    {" +
                "\"widgets\": [" +
                "                            {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Engine Id</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(parameters.get("engineId")) + "\"" +
                "                                }}," +
                "                             {" +
                "\"decoratedText\": {" +
                "                                    \"text\": \"<h2><b>Engine Name</b></h2></font>\"," +
                "                                    \"bottomLabel\": \"" + escapeJson(parameters.get("engineName")) + "\"" +
                "                                }}]" +
                "                    }" +
                "                ]" +
                "            }" +
                "        }" +
                "    ]" +
                "}";

        return messageBody;
    }

    // Escapes a value so it can be placed inside a JSON string literal
    private static String escapeJson(Object value) {
        // String.valueOf turns null into "null" and any other object into its toString text.
        // quoteAsString then escapes the text for use inside a JSON string without adding the
        // surrounding quotes, so a"b followed by a newline becomes a\"b\n.
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }
}
