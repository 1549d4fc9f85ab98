/*
 * Checked exception holding a request's error payload, either as a JSONObject read through
 * getError or, for one constructor, as a plain map read through getErrorAsMap, with the other
 * field left null. The three map-taking constructors read the current user from ContextManager,
 * pick a locale for the "messages" resource bundle and overwrite each value of the caller's map in
 * place with its translation, keeping the original text when the lookup fails. The payload then
 * carries the translated map under "errors" and the given message under "message".
 */
package com.evberex.communicationsuite.exceptions.services;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.Getter;
import org.json.JSONObject;

public class RequestErrorResponse extends Exception {

    private static final long serialVersionUID = -9222266008413188732L;
    private JSONObject error;
    @Getter
    private Map<String, Object> errorAsMap;

    public RequestErrorResponse(Map<String, String> errorMap, String message) {
        // Without a context or a user, a placeholder user with locale "tr" is used, so lookups go
        // to the Turkish bundle.
        User user = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getUser()) ? ContextManager.get().getUser() : User.builder().locale("tr").build();
        // Users whose name contains the updater marker always get English, whatever locale their
        // own account has.
        boolean isClient = Objects.nonNull(user.getUserName()) && user.getUserName().contains("(Organization Updater)");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en" : user.getLocale()));
        JSONObject errorJson = new JSONObject();
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            try {
                // A missing key makes getString throw; the catch leaves the value as it was, so an
                // entry whose text is not a bundle key stays unchanged.
                entry.setValue(resourceBundle.getString(entry.getValue()));
            } catch (Exception e) {
                entry.setValue(entry.getValue());
            }
        }
        errorJson.put("errors", errorMap);
        errorJson.put("message", message);
        this.error = errorJson;
    }

    public RequestErrorResponse(Map<String, String> errorMap, String message, boolean isMap) {
        User user = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getUser()) ? ContextManager.get().getUser() : User.builder().locale("tr").build();
        boolean isClient = Objects.isNull(user) || Objects.nonNull(user.getUserName()) && user.getUserName().contains("(Organization Updater)");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en" : user.getLocale()));
        Map<String, Object> errorJson = new HashMap<>();
        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
            try {
                entry.setValue(resourceBundle.getString(entry.getValue()));
            } catch (Exception e) {
                entry.setValue(entry.getValue());
            }
        }
        errorJson.put("errors", errorMap);
        errorJson.put("message", message);
        this.errorAsMap = errorJson;
    }

    public RequestErrorResponse(String message, Map<String, List<String>> errorMap) {
        User user = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getUser()) ? ContextManager.get().getUser() : User.builder().locale("tr").build();
        boolean isClient = Objects.nonNull(user.getUserName()) && user.getUserName().contains("(Organization Updater)");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en" : user.getLocale()));
        JSONObject errorJson = new JSONObject();
        for (Map.Entry<String, List<String>> entry : errorMap.entrySet()) {
            try {
                // Each list is translated as a whole: if any one key is missing, the stream throws
                // before setValue and the whole list keeps its original strings.
                entry.setValue(entry.getValue().stream().map(resourceBundle::getString).toList());
            } catch (Exception ignored) {
            }
        }
        errorJson.put("errors", errorMap);
        errorJson.put("message", message);
        this.error = errorJson;
    }


    public RequestErrorResponse(JSONObject errorMap) {
        // The given object is stored as is, without translation or the errors/message wrapping the
        // other constructors add.
        error = errorMap;
    }

    public JSONObject getError() {
        return error;
    }
}
