/*
 * Error response exception fixed to HTTP 415: constructors pass status 415 with a default or given
 * message to BaseExceptionResponse, and the static helper throws a new instance with a fixed
 * message instead of returning one.
 */
package com.evberex.communicationsuite.exceptions.services;

import com.evberex.communicationsuite.exceptions.BaseExceptionResponse;

import org.springframework.http.HttpStatus;

public class UnsupportedMediaTypeException extends BaseExceptionResponse {
    private static final long serialVersionUID = -8069417667402385245L;

    public UnsupportedMediaTypeException() {
        super("Media Type", HttpStatus.UNSUPPORTED_MEDIA_TYPE.value());
    }

    public UnsupportedMediaTypeException(String message) {
        super(message, HttpStatus.UNSUPPORTED_MEDIA_TYPE.value());
    }

    public static UnsupportedMediaTypeException throwUnsupportedMediaTypeException() {
        throw new UnsupportedMediaTypeException("Unsupported Media Type");
    }
}
