/*
 * Telephone number owner types keyed by codes 1, 2, 3 and 6, with gaps at 4 and 5.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum TelNumberType{
    /**
     * Number definition
     */
    COMPANY(1),
    SITE(2),
    PERSONNEL(3),
    PRIVATE(6);

    private int value;

    /**
     * Scans the constants for a matching code, so 6 gives PRIVATE. The gap codes 4 and 5 throw
     * GeneralServiceException like any other unlisted number, and null throws
     * NullPointerException.
     */
    public static TelNumberType valueOf(Integer value){
        return Arrays.stream(TelNumberType.values()).filter(numberType -> value.equals(numberType.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to TimeType enum.", value)));
    }

    TelNumberType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
