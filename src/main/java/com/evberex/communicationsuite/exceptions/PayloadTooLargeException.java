/*
 * Checked exception with an optional message and no extra state of its own.
 */
package com.evberex.communicationsuite.exceptions;

public class PayloadTooLargeException extends Exception{

    public PayloadTooLargeException() {
    }

    public PayloadTooLargeException(String message) {
        super(message);
    }
}
