/*
 * Unchecked exception that the shared handler answers with HTTP 428 and a timeout body.
 */
package com.evberex.communicationsuite.exceptions;

public class ReportTimeoutException extends RuntimeException {

    public ReportTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
