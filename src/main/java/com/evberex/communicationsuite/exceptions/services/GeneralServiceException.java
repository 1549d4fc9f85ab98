/*
 * Error response exception fixed to HTTP 500: both constructors hand BaseExceptionResponse status
 * 500 and either the caller's message or a generic default text.
 */
package com.evberex.communicationsuite.exceptions.services;

import com.evberex.communicationsuite.exceptions.BaseExceptionResponse;

import org.springframework.http.HttpStatus;

public class GeneralServiceException extends BaseExceptionResponse {

    private static final long serialVersionUID = -4746493383408386747L;

    public GeneralServiceException() {
        super("You get general error", HttpStatus.INTERNAL_SERVER_ERROR.value());
    }

    public GeneralServiceException(String message) {
        super(message, HttpStatus.INTERNAL_SERVER_ERROR.value());
    }

}
