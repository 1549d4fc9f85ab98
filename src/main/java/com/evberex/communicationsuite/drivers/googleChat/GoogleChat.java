/*
 * Builds a Google Chat webhook request from a parameter map. The "environment" entry is a path to
 * a resource file whose google.chat.url key becomes the target URI. The "googleChatMessageInfo"
 * entry picks which GoogleChatMessageBuilder method produces the JSON card body, and the sender
 * reads uri and body back through the getters.
 */
package com.evberex.communicationsuite.drivers.googleChat;

import com.evberex.communicationsuite.utilities.helpers.FileHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.ResourceBundle;

public class GoogleChat extends GoogleChatMessageBuilder {
    private String uri;
    private String body;

    public GoogleChat(HashMap<String, Object> parameters) {
        // The environment value is used as a filesystem path and loaded as a ResourceBundle by
        // FileHelper.
        Path path = Paths.get((parameters.get("environment")).toString());
        ResourceBundle options = FileHelper.getResourceFile(path);
        this.uri = options.getString("google.chat.url");

        // Only internalServerError and crashEngineInformation assign body. For every other value
        // the body stays null, although the uri is still set.
        switch (parameters.get("googleChatMessageInfo").toString()) {
            case "internalServerError":
                this.body = buildInternalServerErrorMessage(options, parameters);
                break;
            case "dashboardAlert":
                // TODO : to be implemented
                break;
            case "crashEngineInformation":
                this.body = buildCrashEngineInformationMessage(parameters);
                break;
            case "permissionError":
                // TODO : to be implemented
                break;
            default:
                break;
        }
    }

    public String getUri() {
        return uri;
    }

    public String getBody() {
        return body;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }

    public void setBody(final String body) {
        this.body = body;
    }
}
