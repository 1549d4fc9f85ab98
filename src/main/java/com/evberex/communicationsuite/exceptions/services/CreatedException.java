/*
 * Checked exception with a serial version, built with no message or with a given message.
 */
package com.evberex.communicationsuite.exceptions.services;

public class CreatedException extends Exception {
    private static final long serialVersionUID = 687920838342600208L;

    public CreatedException() {
        super();
    }

    public CreatedException(String message) {
        super(message);
    }
}
