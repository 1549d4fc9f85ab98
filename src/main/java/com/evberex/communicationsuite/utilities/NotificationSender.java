package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.Firebase;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Pushes a message to the user's mobile application through Firebase Cloud Messaging (the legacy
 * HTTP endpoint the Firebase object is bound to).
 */
@Component
public class NotificationSender implements LoggerSupport {

    /**
     * Sends a data message to one device token. With a number, the app is asked to dial it
     * ("number" in the data part); without one, an empty data message only wakes the app. Returns
     * true only when FCM answers 200 and reports at least one delivered message. A blank token
     * sends nothing and returns false.
     */
    public Boolean sendNotificationToMobileApp(final Firebase firebase, final String token, final String number) {
        if (StringUtils.isBlank(token)) {
            getLogger().info("[NotificationSender] No mobile token, nothing sent.");
            return false;
        }

        final JSONObject data = new JSONObject();
        if (number != null) {
            data.put("number", number);
        }
        final JSONObject body = new JSONObject();
        body.put("to", token);
        body.put("priority", "high");
        body.put("data", data);

        try {
            final ClientResponse response = firebase.getWebResource()
                    .header("Authorization", firebase.getFirebaseApiKey())
                    .type("application/json")
                    .accept("application/json")
                    .post(ClientResponse.class, body.toString());
            final int status = response.getStatus();
            final String answer = response.hasEntity() ? response.getEntity(String.class) : "";
            if (status != 200) {
                getLogger().warn("[NotificationSender] FCM answered {}: {}", status, answer);
                return false;
            }
            return new JSONObject(answer).optInt("success", 0) > 0;
        } catch (ClientHandlerException | UniformInterfaceException | JSONException exception) {
            getLogger().warn("[NotificationSender] Push notification could not be sent.", exception);
            return false;
        }
    }
}
