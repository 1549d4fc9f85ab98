/*
 * Call direction categories, each paired with a label string returned by getValue; there is no
 * lookup from a label back to a constant.
 */
package com.evberex.communicationsuite.enums;

public enum CallDirection {
    UNDEFINED("Undefined"),
    SHORT_DISTANCE("Short_distance"),
    LONG_DISTANCE("Long_distance"),
    MOBILE("Mobile"),
    INTERNATIONAL("International"),
    SERVICE("Service"),
    UNKNOWN("Unknown");

    private final String value;

    CallDirection(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }
}
