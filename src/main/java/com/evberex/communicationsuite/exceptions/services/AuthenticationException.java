/*
 * Error response exception tied to HTTP 403 Forbidden: both constructors pass a message,
 * defaulting to "Authentication", and status 403 to BaseExceptionResponse, while the static helper
 * throws a new instance and never returns.
 */
package com.evberex.communicationsuite.exceptions.services;

import com.evberex.communicationsuite.exceptions.BaseExceptionResponse;

import org.springframework.http.HttpStatus;

public class AuthenticationException extends BaseExceptionResponse {
    private static final long serialVersionUID = 2784131745209739710L;

    public AuthenticationException() {
        super("Authentication", HttpStatus.FORBIDDEN.value());
    }

    public AuthenticationException(String message) {
        super(message, HttpStatus.FORBIDDEN.value());
    }

    public static AuthenticationException throwNotAuthentication() {
        throw new AuthenticationException("You are not Authentication");
    }
}
