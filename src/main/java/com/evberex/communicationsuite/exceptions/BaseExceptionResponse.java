/*
 * Serves as both a throwable and the JSON error body. Jackson writes status and message, plus the
 * field-to-messages errors map and the numeric-code error map when they are non-null. The listed
 * Throwable properties are ignored, so causes and stack traces stay out of the JSON.
 */
package com.evberex.communicationsuite.exceptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

@JsonIgnoreProperties({"cause", "stackTrace", "localizedMessage", "suppressed"})
public class BaseExceptionResponse extends RuntimeException {
    private static final long serialVersionUID = -3169904022243735203L;

    private int status;

    private String message;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, List<String>> errors;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, Long> error;


    // Constructors that take no status use 500.
    public BaseExceptionResponse() {
        message = "internal server error";
        status = HttpStatus.INTERNAL_SERVER_ERROR.value();
    }

    public BaseExceptionResponse(final String messageParam) {
        message = messageParam;
        status = HttpStatus.INTERNAL_SERVER_ERROR.value();
    }

    public BaseExceptionResponse(final String messageParam, final int statusParam) {
        message = messageParam;
        status = statusParam;
    }

    // Wraps the code in a one-entry map under the key code. For example, ("x", 42L, 400) gives
    // error {code: 42} and status 400. Here the code comes before the status, unlike the other
    // overloads.
    public BaseExceptionResponse(final String messageParam, final long errorCode, final int statusToSet) {
        final Map<String, Long> errorToSet = new HashMap<>();
        errorToSet.put("code", errorCode);

        message = messageParam;
        error = errorToSet;
        status = statusToSet;
    }

    public BaseExceptionResponse(final String messageParam, final int statusParam, final Map<String, List<String>> errorParams) {
        message = messageParam;
        status = statusParam;
        errors = errorParams;
    }

    public BaseExceptionResponse(final String messageParam, final int statusParam, final Map<String, List<String>> errorParams, final Map<String, Long> errorToSet) {
        message = messageParam;
        status = statusParam;
        errors = errorParams;
        error = errorToSet;
    }

    public int getStatus() {
        return status;
    }

    // Returns this class's own field rather than Throwable's message, because no constructor
    // passes the text to the superclass.
    @Override
    public String getMessage() {
        return message;
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }

    public Map<String, Long> getError() {
        return error;
    }
}
