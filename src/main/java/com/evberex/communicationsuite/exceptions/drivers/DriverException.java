/*
 * Checked exception whose two constructors pass nothing or a message to Exception.
 */
package com.evberex.communicationsuite.exceptions.drivers;

public class DriverException extends Exception {
    public DriverException() {
        super();
    }

    public DriverException(String message) {
        super(message);
    }
}
