/*
 * Telephone number types keyed by codes 10, 11, 12, 14 and 15; the code 13 is not assigned.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum TelNumberTmpTypeEnums {
    /**
     * Number definition
     */
    OFFICE(10),
    HOME(11),
    OTHER(12),
    PERSONNEL(14),
    DIRECT(15);

    private int value;

    /**
     * Scans the constants for a matching code, so 14 gives PERSONNEL. The gap code 13, or any
     * other unlisted number, throws GeneralServiceException, and a null argument throws
     * NullPointerException.
     */
    public static TelNumberTmpTypeEnums valueOf(Integer value) {
        return Arrays.stream(TelNumberTmpTypeEnums.values()).filter(numberType -> value.equals(numberType.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to TelNumberTmpType enum.", value)));
    }

    TelNumberTmpTypeEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
