/*
 * Checked exception that wraps an underlying cause with a descriptive message.
 */
package com.evberex.communicationsuite.exceptions;

public class MissingFormInformationException extends Exception{

    public MissingFormInformationException(String errorMessage, Throwable err) {
        super(errorMessage, err);
    }

}
