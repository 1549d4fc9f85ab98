/*
 * Error response exception for HTTP 401 Unauthorized, passing a message and status 401 to
 * BaseExceptionResponse, with an optional numeric error code in the three-value constructor. Each
 * static helper builds an instance with a fixed message and throws it at once, so none of them
 * ever returns. Only the session-expiry helper attaches error code 190; the others use the
 * constructor without a code.
 */
package com.evberex.communicationsuite.exceptions.services;

import com.evberex.communicationsuite.exceptions.BaseExceptionResponse;

import org.springframework.http.HttpStatus;

public class AuthorizedException extends BaseExceptionResponse {

    private static final long serialVersionUID = 1400303328623488966L;

    public AuthorizedException() {
        super("No Authorization", HttpStatus.UNAUTHORIZED.value());
    }

    public AuthorizedException(String message) {
        super(message, HttpStatus.UNAUTHORIZED.value());
    }

    public AuthorizedException(String message, Long errorCode) {
        super(message, errorCode, HttpStatus.UNAUTHORIZED.value());
    }

    public static AuthorizedException throwNotAuthorized() {
        throw new AuthorizedException("You are not authorized");
    }

    public static AuthorizedException throwNotAllowed() {
        throw new AuthorizedException("You are not allowed");
    }

    public static AuthorizedException throwLoginTimeOut() {
        throw new AuthorizedException("Session expired", 190L);
    }

    public static AuthorizedException throwLicenseNotFound() {
        throw new AuthorizedException("No License Info Found");
    }
}
