/*
 * Declares five constants, EMERGENCY through WARNING, with no attached values or methods.
 */
package com.evberex.communicationsuite.enums;

public enum Alerts {
    EMERGENCY,
    ALERT,
    CRITICAL,
    ERROR,
    WARNING
}
