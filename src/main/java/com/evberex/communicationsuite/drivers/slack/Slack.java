/*
 * Builds the URL, destination channels and message body for one Slack notification from a
 * parameter map. The constructor loads the resource bundle named by "environment", reads
 * "slack.url" and the comma-separated notification channels from it, then picks a message builder
 * inherited from SlackMessageBuilder according to "slackMessageInfo". Callers read the results
 * through getUri and getBodyList after construction; nothing is sent here.
 */
package com.evberex.communicationsuite.drivers.slack;

import com.evberex.communicationsuite.utilities.helpers.FileHelper;
import com.evberex.communicationsuite.utilities.slack.SlackCheckMethods;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

public class Slack extends SlackMessageBuilder {
    private String uri;
    private List<String> bodyList;

    public Slack(HashMap<String, Object> parameters) {
        Path file = Paths.get(parameters.get("environment").toString());
        ResourceBundle resource = FileHelper.getResourceFile(file);
        SlackCheckMethods checkMethods = new SlackCheckMethods();
        uri = checkMethods.checkIfNullParameter(resource, "slack.url");
        String channelNotification = checkMethods.checkIfNullParameter(resource, "slack.channel.notification");
        // A missing "alertMessageTo" becomes "-", so the dashboardAlert split yields the single
        // channel "-", while "ops,dev" would yield two channels.
        String channelAlert = Objects.nonNull(parameters.get("alertMessageTo")) ? parameters.get("alertMessageTo").toString() : "-";
        // Only dashboardAlert uses the caller-supplied channels; the other named cases use the
        // configured notification list, and any other value builds an error body without setting
        // channels here. A null "slackMessageInfo" throws NullPointerException.
        switch (parameters.get("slackMessageInfo").toString()) {
            case "internalServerError":
                setChannels(channelNotification.split(","));
                bodyList = buildInternalServerErrorMessage(resource, parameters);
                break;
            case "crashEngineInformation":
                setChannels(channelNotification.split(","));
                bodyList = buildCrashEngineInformationMessage(parameters);
                break;
            case "dashboardAlert":
                setChannels(channelAlert.split(","));
                bodyList = buildDashboardAlertMessage(parameters);
                break;
            case "permissionError":
                setChannels(channelNotification.split(","));
                bodyList = buildPermissionErrorMessage(parameters);
                break;
            default:
                bodyList = buildErrorMessage();
        }
    }

    public String getUri() {
        return uri;
    }

    public List<String> getBodyList() {
        return bodyList;
    }
}
