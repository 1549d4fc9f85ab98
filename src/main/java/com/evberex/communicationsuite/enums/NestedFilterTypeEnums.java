/*
 * Organisation levels for nested filters, keyed by codes 11 to 14 rather than starting from 0 or
 * 1.
 */
package com.evberex.communicationsuite.enums;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;

import java.util.Arrays;

public enum NestedFilterTypeEnums {
    ORG_COMPANY(11),
    ORG_SITE(12),
    ORG_DEPARTMENT(13),
    ORG_USER(14);

    private int value;

    /**
     * Scans the constants for a matching code, so 12 gives ORG_SITE. Codes outside 11 to 14 throw
     * GeneralServiceException, and null throws NullPointerException.
     */
    public static NestedFilterTypeEnums valueOf(Integer value) {
        return Arrays.stream(NestedFilterTypeEnums.values()).filter(nestedFilterTypeEnums -> value.equals(nestedFilterTypeEnums.value)).findFirst().orElseThrow(() -> new GeneralServiceException(String.format("Exception occurred while trying to parse %s to NestedFilterTypeEnums enum.", value)));
    }

    NestedFilterTypeEnums(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
