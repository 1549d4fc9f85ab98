/*
 * Exception body fixed to HTTP 406, serialized like any other BaseExceptionResponse.
 */
package com.evberex.communicationsuite.exceptions;

import org.springframework.http.HttpStatus;

public class NotAcceptableException extends BaseExceptionResponse{
    public NotAcceptableException() {
        super("Too Many Requests", HttpStatus.NOT_ACCEPTABLE.value());
    }

    public NotAcceptableException(String message) {
        super(message, HttpStatus.NOT_ACCEPTABLE.value());
    }

    /**
     * Always throws with the message "Another ip login" and never returns normally.
     */
    public static NotAcceptableException throwNotAcceptableException() {
        throw new NotAcceptableException("Another ip login");
    }
}
