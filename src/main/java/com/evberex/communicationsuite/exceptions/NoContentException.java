/*
 * Checked exception with an optional message and no extra state.
 */
package com.evberex.communicationsuite.exceptions;

public class NoContentException extends Exception {

    public NoContentException() {
    }

    public NoContentException(String message) {
        super(message);
    }
}
