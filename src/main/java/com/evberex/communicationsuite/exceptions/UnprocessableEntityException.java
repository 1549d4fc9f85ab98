/*
 * Checked exception with an optional message; it adds no state beyond Exception.
 */
package com.evberex.communicationsuite.exceptions;

public class UnprocessableEntityException extends Exception{

    public UnprocessableEntityException() {
    }

    public UnprocessableEntityException(String message) {
        super(message);
    }
}
