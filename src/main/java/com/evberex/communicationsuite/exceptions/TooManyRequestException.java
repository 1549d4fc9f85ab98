/*
 * Exception body fixed to status 429, answered by the shared handler's too-many-requests method
 * with its message.
 */
package com.evberex.communicationsuite.exceptions;

import org.springframework.http.HttpStatus;

public class TooManyRequestException extends BaseExceptionResponse{
    private static final long serialVersionUID = 8315076708781810713L;

    public TooManyRequestException() {
        super("Too Many Requests", HttpStatus.TOO_MANY_REQUESTS.value());
    }

    public TooManyRequestException(String message) {
        super(message, HttpStatus.TOO_MANY_REQUESTS.value());
    }

    /**
     * Always throws and never returns; the return type only lets callers use it inside
     * expressions.
     */
    public static TooManyRequestException throwTooManyRequestException() {
        throw new TooManyRequestException("Too Many Requests");
    }
}
