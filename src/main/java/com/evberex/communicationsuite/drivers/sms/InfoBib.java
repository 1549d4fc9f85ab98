/*
 * Prepares an SMS send request for the Infobip HTTP API. The constructor reads the key, base URL
 * and sender from the resource bundle named by "environment", then assembles the authorization
 * value, the endpoint URI and a JSON body by string concatenation. The getters expose the finished
 * pieces; the object makes no network call itself.
 */
package com.evberex.communicationsuite.drivers.sms;

import com.evberex.communicationsuite.utilities.helpers.FileHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.ResourceBundle;

public class InfoBib {
    private final String host = "api.infobip.com";
    private String apiKey;
    private String uri;
    private String body;

    public InfoBib(HashMap<String, Object> parameters) {
        Path file = Paths.get(parameters.get("environment").toString());
        ResourceBundle resource = FileHelper.getResourceFile(file);
        apiKey = "App " + resource.getString("infobib.key");
        uri = resource.getString("infobib.url") + "/sms/2/text/advanced";
        String from = resource.getString("infobib.from");
        String to = "";
        // Each number gets the "90" prefix; the trailing comma is dropped afterwards
        for (String smsNumber : parameters.get("sms").toString().split(",")) {
            // For "111,222" the loop leaves {"to":"90111"},{"to":"90222"}, before the last
            // character is cut.
            to = to + "{\"to\":\"90" + smsNumber + "\"},";
        }
        // An empty "sms" value still leaves one entry here, because splitting "" yields one empty
        // element, so the string is never empty at this point.
        to = to.substring(0, to.length() - 1);
        // Only the message text passes through escapeJson; the sender and numbers are inserted
        // exactly as read.
        body = "{\"messages\":[{\"from\":\"" + from + "\",\"destinations\":[" + to + "],\"text\":\"" + escapeJson(parameters.get("smsBody").toString()) + "\",\"language\":{\"languageCode\":\"TR\"}}]}";
    }

    private static String escapeJson(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public String getHost() {
        return host;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUri() {
        return uri;
    }

    public String getBody() {
        return body;
    }
}
