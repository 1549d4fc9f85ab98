/*
 * Call direction filters keyed by codes 0 to 2, where 0 stands for incoming and outgoing together.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum DirectionEnums {
    INCOMING_OUTGOING(0),
    OUTGOING(1),
    INCOMING(2);

    private int value;

    /**
     * Scans the constants linearly, so 1 gives OUTGOING. Any other number throws
     * GeneralServiceException, and null throws NullPointerException.
     */
    public static DirectionEnums valueOf(Integer value) {
        return Arrays.stream(DirectionEnums.values()).filter(directionEnums -> value.equals(directionEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to Direction enum.", value)));
    }

    DirectionEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
