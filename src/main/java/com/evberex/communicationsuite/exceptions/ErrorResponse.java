/*
 * Plain mutable holder that pairs a message with a map from field names to their messages. It has
 * the same shape as BaseExceptionResponse's errors, without a status or exception behaviour.
 */
package com.evberex.communicationsuite.exceptions;

import java.util.List;
import java.util.Map;

public class ErrorResponse {

    private String message;
    private Map<String, List<String>> errors;

    public ErrorResponse(final String messageToSet, final Map<String, List<String>> errorsToSet) {
        message = messageToSet;
        errors = errorsToSet;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String messageToSet) {
        this.message = messageToSet;
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }

    public void setErrors(Map<String, List<String>> errorsToSet) {
        this.errors = errorsToSet;
    }
}
