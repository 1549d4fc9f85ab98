/*
 * Unchecked exception that the shared handler turns into an HTTP 200 response carrying its
 * message.
 */
package com.evberex.communicationsuite.exceptions;

public class AcceptedRequestException extends RuntimeException {

    private static final long serialVersionUID = 687929838342600208L;

    public AcceptedRequestException() {
    }

    public AcceptedRequestException(String message) {
        super(message);
    }
}
