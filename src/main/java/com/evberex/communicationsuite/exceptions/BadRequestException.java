/*
 * Checked exception that the shared handler maps to HTTP 400 with its message.
 */
package com.evberex.communicationsuite.exceptions;

public class BadRequestException extends Exception{

    public BadRequestException() {
    }

    public BadRequestException(String message) {
        super(message);
    }
}
